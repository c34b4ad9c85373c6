/*
 * Declares an empty package-private class with no members.
 */
package app.linkage;

class MarkerStub {
}
