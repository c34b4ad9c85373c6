package app.linkage;

/** How a queued inventory click moves an item: a plain click, a move, a shift-click or a hotbar swap. */
public enum ClickType {
    CLICK,
    MOVE,
    SHIFTCLICK,
    SWAP
}
