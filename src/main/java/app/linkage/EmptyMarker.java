/*
 * An empty package-private class that declares no members of its own.
 */
package app.linkage;

class EmptyMarker {
}
