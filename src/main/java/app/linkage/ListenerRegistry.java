package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns input into commands: inputs (IntKey2, MouseBinding, Priority, ZeroPaddedPair) are bound to commands,
 * and the listeners hear when a command starts and stops. A command bound to several inputs starts when the
 * first of them goes down and stops when the last one held goes up.
 */
public class ListenerRegistry implements Listener5 {
    private static final int RIGHT = 1;
    private static final int DOWN = 3;

    private final HashMap<Object, Marker4> bindings = new HashMap<Object, Marker4>();
    private final HashMap<Marker4, Integer> held = new HashMap<Marker4, Integer>();
    private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    /** Listens to the input from now on. */
    public ListenerRegistry(InputEvent2 input) {
        input.addListener(this);
    }

    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    /** Binds the input to the command; an input is bound to one command at most. */
    public void attach(Object control, Marker4 command) {
        bindings.put(control, command);
    }

    /** An input went down. */
    void press(Object control) {
        Marker4 command = bindings.get(control);
        if (command == null) {
            return;
        }
        Integer count = held.get(command);
        int now = count == null ? 1 : count + 1;
        held.put(command, now);
        if (now == 1) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onStart(command);
            }
        }
    }

    /** An input went up. */
    void release(Object control) {
        Marker4 command = bindings.get(control);
        if (command == null) {
            return;
        }
        Integer count = held.get(command);
        if (count == null) {
            return;
        }
        if (count > 1) {
            held.put(command, count - 1);
            return;
        }
        held.remove(command);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStop(command);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onKeyHook(int key, char c) {
        press(new IntKey2(key));
    }

    @Override
    public void onCharHook(int key, char c) {
        release(new IntKey2(key));
    }

    @Override
    public void onScrollHook(int button, int x, int y) {
        press(new MouseBinding(button));
    }

    @Override
    public void onMoveHook(int button, int x, int y) {
        release(new MouseBinding(button));
    }

    @Override
    public void pressKey(int controller) {
        press(new Priority(controller, Priority.LOW));
    }

    @Override
    public void releaseKey(int controller) {
        release(new Priority(controller, Priority.LOW));
    }

    @Override
    public void setDown(int controller) {
        press(new Priority(controller, RIGHT));
    }

    @Override
    public void clearDown(int controller) {
        release(new Priority(controller, RIGHT));
    }

    @Override
    public void activate(int controller) {
        press(new Priority(controller, Priority.HIGH));
    }

    @Override
    public void deactivate(int controller) {
        release(new Priority(controller, Priority.HIGH));
    }

    @Override
    public void markNew(int controller) {
        press(new Priority(controller, DOWN));
    }

    @Override
    public void unmarkNew(int controller) {
        release(new Priority(controller, DOWN));
    }

    @Override
    public void markCell(int controller, int button) {
        press(new ZeroPaddedPair(controller, button));
    }

    @Override
    public void clearCell(int controller, int button) {
        release(new ZeroPaddedPair(controller, button));
    }
}
