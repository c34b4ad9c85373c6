// Stand-in for the host game, which is not rebuilt: its start. It does the host's part of running the
// client: it creates the game and the client's central object, fires InitTrigger, then drives a few
// ticks, frames, a key press and a mouse click by constructing and firing the events the host would.
// It prints each step and what stops it.
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import app.linkage.AppController2;
import app.linkage.InitTrigger;
import app.linkage.IoMode;

import org.lwjgl.input.Keyboard;

public class HostStart {
    /** Ticks the host runs before it closes. */
    static final int TICKS = 3;
    /** Frames drawn per tick. */
    static final int FRAMES_PER_TICK = 2;
    /** The key the host presses and the mouse button it clicks (left). */
    static final int KEY = Keyboard.KEY_R;
    static final int BUTTON = 0;

    /**
     * The client's event classes are looked up by name, as the host's hooks name them, so the start
     * runs while some of them do not compile yet; those are reported and skipped.
     */
    static final String CLIENT_PACKAGE = "app.linkage.";

    /** Events whose first failure was printed in full; later failures print one line. */
    private final Set<String> reported = new HashSet<>();
    private int fired;
    private int stopped;

    public static void main(String[] args) {
        HostStart host = new HostStart();
        host.run();
        System.out.println("host: done: " + host.fired + " steps ran, " + host.stopped + " stopped; closing the game");
        System.exit(0);
    }

    void run() {
        System.out.println("host: creating the stand-in game");
        new HostGame();

        step("creating the client's central object (new AppController2())", () -> new AppController2());
        step("firing InitTrigger", () -> new InitTrigger(0.0F).fire());

        for (int tick = 1; tick <= TICKS; tick++) {
            System.out.println("host: tick " + tick);
            fire("PreMotionEvent", new Class<?>[0]);
            fire("PostUpdateEvent", new Class<?>[0]);
            if (tick == 2) {
                fire("KeyEvent", new Class<?>[] { int.class, boolean.class }, KEY, true);
                fire("KeyEvent", new Class<?>[] { int.class, boolean.class }, KEY, false);
            }
            if (tick == 3) {
                fire("MouseButtonEvent", new Class<?>[] { int.class, boolean.class }, BUTTON, true);
                fire("MouseButtonEvent", new Class<?>[] { int.class, boolean.class }, BUTTON, false);
            }
            for (int frame = 0; frame < FRAMES_PER_TICK; frame++) {
                float partialTicks = frame / (float) FRAMES_PER_TICK;
                System.out.println("host: tick " + tick + ", frame " + frame + " (partial ticks " + partialTicks + ")");
                fire("RenderTickEvent", new Class<?>[] { float.class }, partialTicks);
                fire("RenderEvent", new Class<?>[] { int.class, float.class }, IoMode.ON, partialTicks);
                fire("RenderEvent", new Class<?>[] { int.class, float.class }, IoMode.OFF, partialTicks);
            }
        }
    }

    /** Constructs the client's event of that name with those arguments and fires it. */
    void fire(String event, Class<?>[] parameters, Object... arguments) {
        String what = "firing " + event + describe(arguments);
        try {
            Class.forName(CLIENT_PACKAGE + event);
        } catch (ClassNotFoundException e) {
            if (reported.add(event)) {
                System.out.println("host: " + what + ": not fired, the event is not in this build (it does not compile yet)");
            }
            return;
        }
        step(what, () -> {
            Object instance = construct(event, parameters, arguments);
            return instance.getClass().getMethod("fire").invoke(instance);
        }, event);
    }

    static Object construct(String name, Class<?>[] parameters, Object... arguments) throws Exception {
        Constructor<?> constructor = Class.forName(CLIENT_PACKAGE + name).getConstructor(parameters);
        return constructor.newInstance(arguments);
    }

    <T> T step(String what, Callable<T> action) {
        return step(what, action, what);
    }

    /** Runs one step of the host, prints it and what it returned, or what stopped it. */
    <T> T step(String what, Callable<T> action, String key) {
        System.out.println("host: " + what);
        try {
            T result = action.call();
            fired++;
            if (result instanceof Boolean) {
                System.out.println("host:   done" + ((Boolean) result ? " (cancelled)" : ""));
            } else {
                System.out.println("host:   done");
            }
            return result;
        } catch (Throwable thrown) {
            stopped++;
            Throwable cause = rootCause(thrown);
            if (reported.add(key)) {
                System.out.println("host:   stopped by " + cause);
                System.out.println("host:   in the client at " + clientFrames(cause));
            } else {
                System.out.println("host:   stopped again by " + cause.getClass().getName());
            }
            return null;
        }
    }

    static Throwable rootCause(Throwable thrown) {
        Throwable cause = thrown;
        while (true) {
            Throwable next = cause instanceof InvocationTargetException
                    ? ((InvocationTargetException) cause).getTargetException()
                    : cause.getCause();
            if (next == null || next == cause) {
                return cause;
            }
            cause = next;
        }
    }

    /** The first frames of the client's own code in the stack of what was thrown. */
    static String clientFrames(Throwable thrown) {
        StringBuilder frames = new StringBuilder();
        int count = 0;
        for (StackTraceElement element : thrown.getStackTrace()) {
            if (element.getClassName().startsWith(CLIENT_PACKAGE) && count < 4) {
                if (count++ > 0) {
                    frames.append(" <- ");
                }
                frames.append(element.getClassName().substring(CLIENT_PACKAGE.length()))
                        .append('.').append(element.getMethodName())
                        .append('(').append(element.getFileName()).append(':').append(element.getLineNumber()).append(')');
            }
        }
        return count == 0 ? "(no frame of the client)" : frames.toString();
    }

    static String describe(Object... arguments) {
        if (arguments.length == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder("(");
        for (int i = 0; i < arguments.length; i++) {
            text.append(i > 0 ? ", " : "").append(arguments[i]);
        }
        return text.append(')').toString();
    }
}
