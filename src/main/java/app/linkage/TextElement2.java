package app.linkage;

/** A piece of a type signature that writes its text into a buffer. */
public abstract class TextElement2 {
    abstract void appendTo(StringBuffer buffer);
}
