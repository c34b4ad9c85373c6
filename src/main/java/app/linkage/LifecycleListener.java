package app.linkage;

/**
 * Told by a ListenerRegistry when a command starts (one of its inputs goes down while none was) and stops
 * (its last input held goes up).
 */
public interface LifecycleListener {

    void onStart(Marker4 command);

    void onStop(Marker4 command);
}
