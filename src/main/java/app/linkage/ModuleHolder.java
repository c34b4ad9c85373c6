package app.linkage;

/** Ties a sub-module to its parent module: registers it there and tells whether the parent lets it run. */
public class ModuleHolder {
    private final SubModule<?> module;

    public ModuleHolder(SubModule<?> module) {
        this.module = module;
        module.getParent().addSubModule(module);
    }

    /** Whether the parent module is switched on. */
    public boolean isEnabled() {
        return this.module.getParent().isEnabled();
    }
}
