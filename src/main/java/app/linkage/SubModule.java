package app.linkage;

public class SubModule<T extends Module> extends Module {
   private final Module parent;
   private boolean enabled;
   private final ModuleHolder manager;

   public SubModule(Module parent, String name, boolean enabled) {
      super(name);
      this.parent = parent;
      this.enabled = enabled;
      this.manager = new ModuleHolder(this);
   }

   public SubModule(Module parent, String name) {
      this(parent, name, false);
   }

   public T getParent() {
      return (T) this.parent;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public boolean isSelfEnabled() {
      return super.isActive();
   }

   public boolean isManagerEnabled() {
      return this.manager.isEnabled();
   }

   public ModuleHolder getManager() {
      return this.manager;
   }

   // Active only while both this module and its holder are enabled.
   @Override
   public boolean isActive() {
      return super.isActive() && this.isManagerEnabled();
   }
}
