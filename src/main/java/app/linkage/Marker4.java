package app.linkage;

/**
 * Something the player asks for (jump, run...), to which ListenerRegistry binds keys, mouse buttons and
 * controller inputs; it carries no behaviour of its own.
 */
public interface Marker4 {
}
