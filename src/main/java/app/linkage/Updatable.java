/*
 * Interface for objects that carry out one update step each time update is called.
 */
package app.linkage;

public interface Updatable {
    void update();
}
