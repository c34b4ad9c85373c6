package app.linkage;

/**
 * Declares no methods.
 */
public interface Callback {
}
