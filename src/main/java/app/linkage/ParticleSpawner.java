package app.linkage;

import java.util.Random;

/**
 * A small flame at (x, y): it keeps sending particles of the given size upwards, which turn from white to red,
 * shrink and fade over their one second of life.
 */
public class ParticleSpawner implements Item2 {
    private static final int INTERVAL = 20;
    private static final int LIFE = 1000;

    private final int x;
    private final int y;
    private final float size;
    private final Random random = new Random();
    private int timer;

    public ParticleSpawner(int x, int y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    @Override
    public void update(Scene system, int delta) {
        timer -= delta;
        while (timer <= 0) {
            timer += INTERVAL;
            Particle particle = system.spawn(this, LIFE);
            if (particle == null) {
                return;
            }
            particle.setColor(1, 1, 1, 0.5f);
            particle.setPosition(x, y);
            particle.setSize(size);
            particle.setVelocity(random.nextFloat() * 0.04f - 0.02f, -random.nextFloat() * 0.15f);
        }
    }

    @Override
    public void update(Particle particle, int delta) {
        float fade = delta / (float) LIFE;
        particle.addColor(0, -fade, -2 * fade, -0.5f * fade);
        particle.grow(-size * fade);
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public Sprite getImage() {
        return null;
    }

    @Override
    public boolean isAdditive() {
        return false;
    }
}
