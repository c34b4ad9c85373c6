package app.linkage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.Request;

/**
 * The HUD and click-GUI manager: a module that holds the on-screen widgets and draws them on the overlay pass,
 * runs their tick listeners, and keeps the GUI-wide state the widgets share (focus, the open drop-down, the
 * hover label, tooltips, a pending refresh).
 */
public class GameHud extends Module {

    public static GameHud instance;

    /** A change waiting to be pushed to every widget; null when there is none. */
    public static Boolean pending;
    /** The drop-down list open now, drawn above the rest. */
    public static ComboBox2 activeComboBox;
    /** The hover label shown now. */
    public static Object activeLabel;
    /** The component that has the keyboard focus. */
    public static Object focused;
    /** The widget being dragged. */
    public static Object focusedWidget;
    /** The value label of the nameplate being edited. */
    public static Object widgetLabel;

    private static final List<Request> widgets = new CopyOnWriteArrayList<>();
    private static final List<Object> tickListeners = new CopyOnWriteArrayList<>();
    private static final List<Object> tooltips = new CopyOnWriteArrayList<>();
    private static Object panel;
    private static Object entityManager;
    private static boolean stateFlag;

    /** The search field of the click-GUI. */
    public Object textField;
    /** Whether the target HUD hides its preview entries outside a game. */
    public boolean previewDisabled;
    /** Whether a world is loaded. */
    public boolean inGame;

    private final List<ReflectiveNode> listeners = new ArrayList<>();
    private boolean visible = true;
    private boolean refreshing;
    private boolean updating;
    private boolean primaryMode = true;
    private boolean capturing;

    public GameHud() {
        super(GameHud.class.getSimpleName());
        instance = this;
    }

    // ---- widgets

    public static List<Request> getWidgets() {
        return widgets;
    }

    /** Brings the widget to the front (drawn last, hit first) and gives it the focus. */
    public static void setActiveWidget(Request widget) {
        widgets.remove(widget);
        widgets.add(widget);
        focusedWidget = widget;
    }

    /** Shows the widget of that type if it is hidden, hides it if it is showing. */
    public static void toggleWidget(Class<?> type) {
        for (Request widget : widgets) {
            if (type.isInstance(widget)) {
                Object w = widget;
                widget.setVisible(!(w instanceof Component2 && ((Component2) w).isRunning()));
            }
        }
    }

    /** The registered widget of that type, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getWidget(Class<? super T> type) {
        for (Object widget : widgets) {
            if (type.isInstance(widget)) {
                return (T) widget;
            }
        }
        return null;
    }

    public static List<Object> getTickListeners() {
        return tickListeners;
    }

    /** The entity list the arena panel shows. */
    public static void attachEntityManager(Object manager) {
        entityManager = manager;
    }

    /** Resets every widget (and its children) so it picks up changed settings. */
    public static void refreshAllWidgets() {
        for (Object widget : widgets) {
            if (widget instanceof Component2) {
                ((Component2) widget).refreshAll();
            }
        }
    }

    /** Whether any widget is showing. */
    public static boolean anyWidgetVisible() {
        for (Object widget : widgets) {
            if (widget instanceof Component2 && ((Component2) widget).isRunning()) {
                return true;
            }
        }
        return false;
    }

    /** The profile whose widgets are shown. */
    public static void setPanel(Object profile) {
        panel = profile;
    }

    public static void setFocused(Object component) {
        focused = component;
    }

    public static boolean getStateFlag() {
        return stateFlag;
    }

    public static void showTooltip(Object tooltip) {
        if (!tooltips.contains(tooltip)) {
            tooltips.add(tooltip);
        }
    }

    public static void hideTooltip(Object tooltip) {
        tooltips.remove(tooltip);
    }

    // ---- state

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /** Whether the HUD shows its normal view (not the editor). */
    public boolean isPrimaryMode() {
        return primaryMode;
    }

    public void showPrimary() {
        primaryMode = true;
        visible = true;
    }

    public void hideOverlay() {
        visible = false;
        activeLabel = null;
        tooltips.clear();
    }

    /** Key binds reach the modules only while no text component has the keyboard focus. */
    public boolean isInputEnabled() {
        return focused == null;
    }

    /** Switches whether the editor holds the mouse. */
    public void toggleCapture() {
        capturing = !capturing;
        primaryMode = !capturing;
    }

    /** A text component took (or gave up) the keyboard focus. */
    public void onInputFocus(Object component, boolean hasFocus) {
        if (hasFocus) {
            focused = component;
        } else if (focused == component) {
            focused = null;
        }
    }

    public void setSelection(Object component) {
        focused = component;
    }

    /** The HUD's settings. */
    public List<ReflectiveNode> getListeners() {
        return listeners;
    }

    /** The topmost widget under the mouse, or null. */
    public Object getHoveredWidget() {
        double x = InputState2.getMouseX();
        double y = InputState2.getMouseY();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Object widget = widgets.get(i);
            if (widget instanceof Component2) {
                Component2 c = (Component2) widget;
                if (c.isRunning() && x >= c.getGear() && y >= c.getRpm() && x < c.getGear() + c.getWidth()
                        && y < c.getRpm() + c.getHeight()) {
                    return widget;
                }
            }
        }
        return null;
    }

    /** Lays the widgets out again from their settings. */
    public void layoutWidgets() {
        refreshAllWidgets();
    }

    // ---- events

    /** Draws every widget that is showing. */
    public void renderContent() {
        if (!visible) {
            return;
        }
        for (Object widget : widgets) {
            if (widget instanceof Component2 && ((Component2) widget).isRunning()) {
                ((Component2) widget).draw();
            }
        }
    }

    /** The overlay pass of a frame. */
    public void handleTick(RenderEvent event) {
        renderContent();
    }

    /** A game tick: runs the widgets' tick listeners and pushes a pending change. */
    public void handleEvent(GameTickEvent event) {
        for (Object listener : tickListeners) {
            if (listener instanceof Runnable) {
                ((Runnable) listener).run();
            }
        }
        if (Boolean.TRUE.equals(pending)) {
            pending = false;
            refreshAllWidgets();
        }
    }
}
