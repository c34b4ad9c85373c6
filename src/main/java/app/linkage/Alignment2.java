package app.linkage;

/** A side or centre line of a box, for placing one box against another. */
enum Alignment2 {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    HORIZONTAL_CENTRE,
    VERTICAL_CENTRE
}
