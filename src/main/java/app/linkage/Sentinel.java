/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package app.linkage;

class Sentinel {
}
