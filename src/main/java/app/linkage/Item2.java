package app.linkage;

/**
 * A particle emitter: it spawns particles into a particle system (Scene) and changes each particle it spawned
 * as the particle ages.
 */
public interface Item2 {
    /** Spawns this step's particles into system; delta in milliseconds. */
    void update(Scene system, int delta);

    /** Changes one of this emitter's particles (speed, size, colour) for a step of delta milliseconds. */
    void update(Particle particle, int delta);

    /** True once the emitter sends no more particles. */
    boolean isComplete();

    /** The image of this emitter's particles, or null for the system's image. */
    Sprite getImage();

    /** True if this emitter's particles are drawn with additive blending. */
    boolean isAdditive();
}
