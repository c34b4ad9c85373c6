/*
 * Builds a ToggleSwatch from a ModuleEditor and flags, keeping the editor in source.
 */
package app.linkage;

class BoundChild extends ToggleSwatch {
    final ModuleEditor source;

    BoundChild(ModuleEditor original, FlagAccessor2 flags2) {
        super(original, flags2);
        source = original;
    }

}
