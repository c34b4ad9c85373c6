package app.linkage;

/**
 * One setting of a glyph effect: a key, and a value kept as text that can be edited in a dialog.
 * (Not app.Session, the module panel: the files that mean that one import it.)
 */
public interface Session {

    /** The setting's name. */
    String getKey();

    /** The value, as the setting's type (a Color, a Float, ...). */
    Object getValue();

    /** Sets the value from its text form. */
    void setTitle(String text);

    /** The value in its text form. */
    String getTitle();

    /** Lets the user edit the value in a dialog. */
    void reset();
}
