package app.linkage;

/** A stream that knows its length and how far it has been read. */
public interface Countable {

    int size();

    boolean hasMore();

    int position();
}
