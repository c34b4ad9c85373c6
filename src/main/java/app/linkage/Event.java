package app.linkage;

/**
 * An element of the client's GUI; a setting names the element that edits it as its owner
 * ({@link ReflectiveNode#isEnabled()}).
 */
public interface Event {
}
