package app.linkage;

/** A listener that is handed each line of text a command emits. */
public interface DynamicCallSites {
    void emit(String message);
}
