package app.linkage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The client's modules, in the order they were registered. */
public class ModuleManager {
    private final List<Module> modules = new CopyOnWriteArrayList<>();

    /** Adds a module; one that is on by default is switched on. */
    public void register(Module module) {
        this.modules.add(module);
        if (module.isDefaultEnabled()) {
            module.setEnabled(true);
        }
    }

    public List<Module> getModules() {
        return this.modules;
    }

    /** The modules switched on now. */
    public List<Module> getEnabled() {
        List<Module> enabled = new ArrayList<>();
        for (Module module : this.modules) {
            if (module.isEnabled()) {
                enabled.add(module);
            }
        }
        return enabled;
    }

    /** The registered module of that type, or null. */
    public <T> T getModule(Class<T> type) {
        for (Module module : this.modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    public boolean isModuleEnabled(Class<? extends Module> type) {
        Module module = this.getModule(type);
        return module != null && module.isEnabled();
    }
}
