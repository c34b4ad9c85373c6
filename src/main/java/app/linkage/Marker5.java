/*
 * Declares an empty package-private class that has no members.
 */
package app.linkage;

class Marker5
{
}
