/*
 * An empty task type whose tick method does nothing when it is called.
 */
package app.linkage;

class IdleTask {
    void tick() {}
}
