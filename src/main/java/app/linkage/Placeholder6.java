package app.linkage;

/**
 * Package-private class with no fields or methods of its own.
 */
class Placeholder6 {
}
