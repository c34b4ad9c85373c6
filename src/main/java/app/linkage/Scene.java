package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.opengl.GL11;

/**
 * A particle system: emitters (Item2) take particles from a shared pool, update moves and ages them,
 * render draws them with the emitter's image or the system's.
 */
public class Scene {
    /** Blending modes: additive (particles light up what is behind them) or plain alpha blending. */
    public static final int BLEND_ADDITIVE = 1;
    public static final int BLEND_COMBINE = 2;

    private static final int DEFAULT_MAX_PARTICLES = 100;

    private final ArrayList items = new ArrayList();
    /** The live particles of each emitter. */
    private final HashMap live = new HashMap();
    /** Dead particles kept for reuse. */
    private final ArrayList pool = new ArrayList();
    private final int maxParticles;
    private final Sprite sprite;
    private int mode = BLEND_COMBINE;
    /** Round particles are drawn as GL points. */
    private boolean optionEnabled;
    /** Emitters that completed and have no live particles left are dropped. */
    private boolean autoRemove = true;
    private int count;

    public Scene(Sprite sprite) {
        this(sprite, DEFAULT_MAX_PARTICLES);
    }

    /** ref: the particle image; maxParticles: live particles per emitter at most; mask: colour made transparent, or null. */
    public Scene(String ref, int maxParticles, Color2 mask) throws GameException {
        this(new Sprite(ref, false, 1, mask), maxParticles);
    }

    private Scene(Sprite sprite, int maxParticles) {
        this.sprite = sprite;
        this.maxParticles = maxParticles;
    }

    public void add(Item2 item) {
        items.add(item);
        live.put(item, new ArrayList());
    }

    public int getItemCount() {
        return items.size();
    }

    public Item2 getItem(int index) {
        return (Item2) items.get(index);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setOptionEnabled(boolean enabled) {
        this.optionEnabled = enabled;
    }

    public boolean isOptionEnabled() {
        return optionEnabled;
    }

    public void setAutoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
    }

    /** The number of live particles. */
    public int getCount() {
        return count;
    }

    /**
     * A particle of item that lives for life milliseconds, reset to rest at (0, 0); null when item has its
     * maximum of live particles already.
     */
    public Particle spawn(Item2 item, float life) {
        ArrayList particles = (ArrayList) live.get(item);
        if (particles.size() >= maxParticles) {
            return null;
        }
        Particle particle = pool.isEmpty() ? new Particle(this) : (Particle) pool.remove(pool.size() - 1);
        particle.reset(item, life);
        particles.add(particle);
        count++;
        return particle;
    }

    /** Takes a particle whose life ran out back into the pool. */
    public void remove(Particle particle) {
        ArrayList particles = (ArrayList) live.get(particle.getLayer());
        if (particles.remove(particle)) {
            count--;
            pool.add(particle);
        }
    }

    /** Lets every emitter spawn, then moves and ages every particle by delta milliseconds. */
    public void update(int delta) {
        Object[] current = items.toArray();
        for (int i = 0; i < current.length; i++) {
            Item2 item = (Item2) current[i];
            item.update(this, delta);
            ArrayList particles = (ArrayList) live.get(item);
            Object[] moving = particles.toArray();
            for (int j = 0; j < moving.length; j++) {
                ((Particle) moving[j]).advance(delta);
            }
            if (autoRemove && item.isComplete() && particles.isEmpty()) {
                items.remove(item);
                live.remove(item);
            }
        }
    }

    /** Draws the particles of each emitter; textured quads are sent in one batch per run. */
    public void render() {
        if (mode == BLEND_ADDITIVE) {
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        }
        for (int i = 0; i < items.size(); i++) {
            Item2 item = (Item2) items.get(i);
            boolean additive = item.isAdditive() && mode != BLEND_ADDITIVE;
            if (additive) {
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            }
            Sprite image = item.getImage() != null ? item.getImage() : sprite;
            ArrayList particles = (ArrayList) live.get(item);
            boolean batch = false;
            for (int j = 0; j < particles.size(); j++) {
                Particle particle = (Particle) particles.get(j);
                boolean point = (optionEnabled && particle.mode == Particle.MODE_ROUND) || particle.mode == Particle.MODE_STREAK;
                boolean quad = !point && !particle.isRotating() && particle.getScale() == 1;
                if (quad && !batch) {
                    image.bind();
                    GL11.glBegin(GL11.GL_QUADS);
                } else if (!quad && batch) {
                    GL11.glEnd();
                }
                batch = quad;
                particle.setRenderer(image);
                particle.draw();
            }
            if (batch) {
                GL11.glEnd();
            }
            GlTexture.unbindCurrent();
            if (additive) {
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        if (mode == BLEND_ADDITIVE) {
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }
    }
}
