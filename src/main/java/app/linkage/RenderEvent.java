package app.linkage;

public class RenderEvent
  extends Event2
{
  private final float ticks;
  
  public RenderEvent(int eventType, float ticks)
  {
    this.type = eventType;
    
    this.ticks = ticks;
  }
  
  public float getTicks()
  {
    return this.ticks;
  }
  
  @Override
public boolean fire()
  {
    for (Module mod : AppController2.instance.getModules().getModules())
    {
      if ((mod instanceof GameHud)) {
        if (getType() == IoMode.OFF) {
          GameHud hud = (GameHud)mod;
          hud.handleTick(this);
        }
      }
      if (mod.isEnabled()) {
        if (getType() == IoMode.OFF) {
          mod.onOverlayRender(this);
        } else {
          mod.onRender(this);
        }
      }
    }
    if (getType() == IoMode.OFF)
    {
      if (StatusOverlay.instance != null) {
        StatusOverlay.instance.refresh();
      }
    }
    else {
      Keyboard2.drawScreen(null, 0, 0, 0.0F);
    }
    return isCancelled();
  }
}
