/*
 * Empty package-private class with no fields or methods.
 */
package app.linkage;

class Placeholder7 {
}
