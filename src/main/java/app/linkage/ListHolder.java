package app.linkage;

import java.util.List;

/**
 * A glyph effect whose settings can be read and set as a list of Session values (each a key and a value).
 */
public interface ListHolder extends ImageRenderer {

    /** The effect's settings, as Session values. */
    List getItems();

    /** Takes the values of the Sessions in items whose keys the effect knows. */
    void setItems(List items);
}
