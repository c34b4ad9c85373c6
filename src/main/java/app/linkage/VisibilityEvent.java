package app.linkage;

public class VisibilityEvent
  extends Event2
{
  public VisibilityEvent(Object e) {}
  
  public VisibilityEvent() {}
  
  @Override
public boolean fire()
  {
    if (!GameClient2.instance.getModuleManager().isEnabled(XrayModule.class)) {
      return super.fire();
    }
    setCancelled(true);
    return super.fire();
  }
  
  public static Object getVisibility()
  {
    Toggle toggle = new Toggle(GameClient2.instance.getConfig().settings.visibility.get(new Object[0]));
    
    toggle.setMuted(true);
    return toggle.getValue();
  }
}
