package app.linkage;

/** The group a module belongs to, which also picks the colour it is shown in. DEFAULT modules stay out of the module list. */
public enum Category {
    DEFAULT,
    NONE,
    ACCENT,
    SECONDARY,
    SUCCESS,
    WARNING,
    ERROR,
    COMBAT,
    RENDER
}
