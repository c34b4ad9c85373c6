package app.linkage;

/** A member (field or method) of a type, as code refers to it. */
public interface ByteCodeHandle {
    String getName();

    Attribute4 getOwner();
}
