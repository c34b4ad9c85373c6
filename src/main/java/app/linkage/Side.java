package app.linkage;

/** The mouse button (hand) a clicker works with. */
public enum Side {
    LEFT,
    RIGHT
}
