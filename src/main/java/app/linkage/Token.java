package app.linkage;

/** A token of source text. */
public class Token {
    private final String text;

    public Token(String text) {
        this.text = text;
    }

    /** The text the token was read from. */
    public String getText() {
        return text;
    }
}
