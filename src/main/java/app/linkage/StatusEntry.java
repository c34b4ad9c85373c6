package app.linkage;

/**
 * One icon of a status bar: the icon's name, the module whose state it shows and the icon's width.
 */
public class StatusEntry {

    public final String label;
    public final Module module;
    public final int width;

    public StatusEntry(String label, Module module, int width) {
        this.label = label;
        this.module = module;
        this.width = width;
    }
}
