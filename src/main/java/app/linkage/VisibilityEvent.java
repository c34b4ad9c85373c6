package app.linkage;

public class VisibilityEvent
  extends Event2
{
  public VisibilityEvent(Object e) {}
  
  public VisibilityEvent() {}
  
  @Override
public boolean fire()
  {
    if (!AppController2.instance.getModules().isModuleEnabled(XrayModule.class)) {
      return super.fire();
    }
    setCancelled(true);
    return super.fire();
  }
  
  public static Object getVisibility()
  {
    Toggle toggle = new Toggle(AppController2.instance.getConfig().settings.visibility.get(new Object[0]));
    
    toggle.setMuted(true);
    return toggle.getValue();
  }
}
