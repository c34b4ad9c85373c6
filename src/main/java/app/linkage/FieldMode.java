package app.linkage;

/**
 * Which end of a {@link RangeValue} a range slider's handle moves.
 */
public enum FieldMode {
    MINIMUM,
    MAXIMUM
}
