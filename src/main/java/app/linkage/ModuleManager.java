package app.linkage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The client's modules, in the order they were registered. */
public class ModuleManager {
    /** The client's modules (package app.linkage), in the order they are registered at start; sub-modules come with their parents. */
    private static final String[] MODULE_CLASSES = {
        "GameHud", "ToggleFeature", "DynamicLinker6", "ListOverlay", "StrafeAssist", "MovementModule",
        "AutoFisher", "AutoHotbar", "AutoPlayer", "AutoSorter", "InventorySorter", "SequenceTask",
        "BowAimRenderer", "EntityHighlighter", "EntityLabelRenderer", "EntityTracers", "HighlightOverlay",
        "ItemUseModule", "MethodLinker3", "PacketFilterModule", "PlayerEsp", "SphereOverlay", "SteeringAssist",
        "StepModule", "TracerModule", "TracerRenderer", "XrayModule"
    };

    private final List<Module> modules = new CopyOnWriteArrayList<>();

    /**
     * Constructs and registers each of the client's modules. A module class that is not in the build, or
     * whose construction stops (a hidden string), is left out; the result maps its name to the reason.
     */
    public Map<String, Throwable> registerAll() {
        Map<String, Throwable> failed = new LinkedHashMap<>();
        for (String name : MODULE_CLASSES) {
            try {
                Class<?> type = Class.forName(ModuleManager.class.getPackage().getName() + "." + name);
                this.register((Module) type.getDeclaredConstructor().newInstance());
            } catch (InvocationTargetException e) {
                failed.put(name, e.getCause());
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                failed.put(name, e);
            }
        }
        return failed;
    }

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
