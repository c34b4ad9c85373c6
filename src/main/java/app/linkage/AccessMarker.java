package app.linkage;

/**
 * Marks the package-private constructors that stand in for a private one (callers pass null).
 */
final class AccessMarker {

    private AccessMarker() {
    }
}
