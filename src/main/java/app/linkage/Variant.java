package app.linkage;

/**
 * Which font family the client's text is drawn with (the font settings' choice).
 */
public enum Variant {
    /** The bundled TrueType font. */
    EMBEDDED,
    /** A font installed on the system, by name. */
    SYSTEM,
    /** The bundled alternative TrueType font. */
    ALTERNATE
}
