/*
 * Declares no members; implementing it only adds this type.
 */
package app.linkage;

public interface Marker2 {
}
