package app.linkage;

/**
 * A layout a widget hands its placement to: the widget joins it with add, and apply places the
 * widgets it holds (each frame, before or after the widget's children update).
 */
public interface Stats {

    /** Takes the widget into this layout. */
    void add(Widget2 widget);

    /** Places the widgets of this layout. */
    void apply();
}
