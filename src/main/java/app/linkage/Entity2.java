package app.linkage;

import app.Point2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * A particle emitter set up by its settings (the ones SceneXml reads and writes): how often and how many
 * particles start, where, how long they live, how they move, grow and change colour and alpha with age.
 * Ages run from 0 (birth) to 1 (death).
 */
public class Entity2 implements Item2 {
    public String name;
    /** The particle image, or null or "" for the system's image. */
    public String resource;
    /** How the particles are drawn: Particle.MODE_ROUND, MODE_STREAK or MODE_BOX. */
    public int mode = Particle.MODE_ROUND;
    /** The particles turn with their position. */
    public boolean firstFlag;
    /** The particles are drawn with additive blending. */
    public boolean secondFlag;

    /** Milliseconds between two bursts. */
    public Range firstSetting = new Range(100, 100);
    /** Particles per burst. */
    public Range secondSetting = new Range(5, 5);
    /** Life of a particle, in milliseconds. */
    public Range thirdSetting = new Range(1000, 1000);
    /** Size of a new particle. */
    public Range fourthSetting = new Range(10, 10);
    /** Offset of a new particle from the emitter, along x and along y. */
    public Range fifthSetting = new Range(0, 0);
    public Range sixthSetting = new Range(0, 0);
    /** Distance a new particle starts away from the emitter, along its direction. */
    public Range seventhSetting = new Range(0, 0);
    /** Speed of a new particle, in pixels per second. */
    public Range eighthSetting = new Range(50, 50);
    /** Milliseconds the emitter runs, when enabled (else it runs until stopped). */
    public Range ninthSetting = new Range(1000, 1000);
    /** Particles the emitter sends in all, when enabled (else no limit). */
    public Range tenthSetting = new Range(1000, 1000);
    /** Spread of the directions around the direction, in degrees. */
    public FloatFunction eleventhSetting = new FloatValue(this, 360, null);
    /** Direction, in degrees clockwise from up. */
    public FloatFunction twelfthSetting = new FloatValue(this, 0, null);
    /** Growth of the size, per second, at an age. */
    public FloatFunction thirteenthSetting = new FloatValue(this, 0, null);
    /** Gravity: downward acceleration in pixels per second per second, at an age. */
    public FloatFunction fourteenthSetting = new FloatValue(this, 0, null);
    /** Wind: rightward acceleration in pixels per second per second, at an age. */
    public FloatFunction fifteenthSetting = new FloatValue(this, 0, null);
    /** Alpha (0..255) at birth and at death, used while the alpha curve is not ready. */
    public FloatFunction sixteenthSetting = new FloatValue(this, 255, null);
    public FloatFunction seventeenthSetting = new FloatValue(this, 0, null);
    /** Curves over the age, each used when ready: alpha (0..255), size, speed (pixels per second), y scale. */
    public PiecewiseCurve eighteenthSetting = curve(255, 0, 0, 255);
    public PiecewiseCurve nineteenthSetting = curve(10, 10, 0, 255);
    public PiecewiseCurve twentiethSetting = curve(50, 50, 0, 255);
    public PiecewiseCurve twentyFirstSetting = curve(1, 1, 0, 1);
    /** Colours over the age (ColorStop), in order of position. */
    public ArrayList colorStops = new ArrayList();

    private final Random random = new Random();
    private float x;
    private float y;
    private Sprite image;
    private boolean imageLoaded = true;
    private int nextBurst;
    private int timeLeft;
    private int limit;
    private int sent;
    private boolean complete;

    public Entity2(String name) {
        this.name = name;
        addColorStop(0, new Color2(1f, 1f, 1f));
        addColorStop(1, new Color2(1f, 1f, 1f));
        reset();
    }

    private PiecewiseCurve curve(float atBirth, float atDeath, int low, int high) {
        ArrayList points = new ArrayList();
        points.add(new Point2(0, atBirth));
        points.add(new Point2(1, atDeath));
        return new PiecewiseCurve(this, points, low, high);
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setResource(String resource) {
        this.resource = resource;
        image = null;
        imageLoaded = false;
    }

    public void addColorStop(float position, Color2 color) {
        colorStops.add(new ColorStop(position, color));
    }

    /** Starts the emitter over: its running time, its burst timer and its particle count. */
    public void reset() {
        complete = false;
        nextBurst = 0;
        sent = 0;
        timeLeft = (int) ninthSetting.random();
        limit = (int) tenthSetting.random();
    }

    /** A copy of this emitter through its particle file form; null if that cannot be written or read. */
    public Entity2 copy() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SceneXml.writeLayer(out, this);
            return SceneXml.readLayer(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void update(Scene system, int delta) {
        if (complete) {
            return;
        }
        if (ninthSetting.isEnabled()) {
            timeLeft -= delta;
            if (timeLeft <= 0) {
                complete = true;
                return;
            }
        }
        nextBurst -= delta;
        while (nextBurst <= 0) {
            nextBurst += Math.max(1, (int) firstSetting.random());
            int burst = (int) secondSetting.random();
            for (int i = 0; i < burst; i++) {
                if (tenthSetting.isEnabled() && sent >= limit) {
                    complete = true;
                    return;
                }
                Particle particle = system.spawn(this, thirdSetting.random());
                if (particle == null) {
                    nextBurst = Math.max(nextBurst, 1);
                    return;
                }
                sent++;
                start(particle);
            }
        }
    }

    private void start(Particle particle) {
        double angle = Math.toRadians(twelfthSetting.apply(0) + (random.nextFloat() - 0.5f) * eleventhSetting.apply(0));
        float dx = (float) Math.sin(angle);
        float dy = (float) -Math.cos(angle);
        float distance = seventhSetting.random();
        particle.setPosition(x + fifthSetting.random() + dx * distance, y + sixthSetting.random() + dy * distance);
        particle.scaleVelocity(dx, dy, eighthSetting.random() / 1000);
        particle.setSize(fourthSetting.random());
        particle.setMode(mode);
        particle.setRotating(firstFlag);
        update(particle, 0);
    }

    @Override
    public void update(Particle particle, int delta) {
        float age = 1 - particle.getLife() / particle.getMaxLife();
        float seconds = delta / 1000f;
        particle.grow(thirteenthSetting.apply(age) * seconds);
        particle.addVelocity(fifteenthSetting.apply(age) * seconds / 1000, fourteenthSetting.apply(age) * seconds / 1000);
        float alpha;
        if (eighteenthSetting.isReady()) {
            alpha = eighteenthSetting.apply(age);
        } else {
            float birth = sixteenthSetting.apply(age);
            alpha = birth + (seventeenthSetting.apply(age) - birth) * age;
        }
        setColor(particle, age, alpha / 255);
        if (nineteenthSetting.isReady()) {
            particle.setSize(nineteenthSetting.apply(age));
        }
        if (twentiethSetting.isReady()) {
            particle.setSpeed(twentiethSetting.apply(age) / 1000);
        }
        if (twentyFirstSetting.isReady()) {
            particle.setScale(twentyFirstSetting.apply(age));
        }
    }

    /** Gives the particle the colour of the colour stops at its age, mixed between the two stops around it. */
    private void setColor(Particle particle, float age, float alpha) {
        if (colorStops.isEmpty()) {
            particle.setColor(1, 1, 1, alpha);
            return;
        }
        ColorStop before = (ColorStop) colorStops.get(0);
        for (int i = 1; i < colorStops.size(); i++) {
            ColorStop after = (ColorStop) colorStops.get(i);
            if (age <= after.position) {
                float span = after.position - before.position;
                float f = span > 0 ? Math.max(0, age - before.position) / span : 1;
                particle.setColor(mix(before.color.red, after.color.red, f), mix(before.color.green, after.color.green, f),
                        mix(before.color.blue, after.color.blue, f), alpha);
                return;
            }
            before = after;
        }
        particle.setColor(before.color.red, before.color.green, before.color.blue, alpha);
    }

    private static float mix(float from, float to, float f) {
        return from + (to - from) * f;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public Sprite getImage() {
        if (!imageLoaded) {
            imageLoaded = true;
            if (resource != null && resource.length() > 0) {
                try {
                    image = new Sprite(resource);
                } catch (GameException e) {
                    ErrorLog.logException(e);
                }
            }
        }
        return image;
    }

    @Override
    public boolean isAdditive() {
        return secondFlag;
    }
}
