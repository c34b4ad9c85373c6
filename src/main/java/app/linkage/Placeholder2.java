/*
 * An empty package-private class with no fields, methods or behaviour.
 */
package app.linkage;

class Placeholder2{}
