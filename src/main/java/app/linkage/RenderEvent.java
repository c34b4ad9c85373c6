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
    for (Module mod : GameClient2.instance.getModuleManager().getModules())
    {
      if ((mod instanceof GameHud)) {
        if (getType() == MoveType.OFF) {
          GameHud hud = (GameHud)mod;
          hud.handleTick(this);
        }
      }
      if (mod.isEnabled()) {
        if (getType() == MoveType.OFF) {
          mod.onOverlayRender(this);
        } else {
          mod.onRender(this);
        }
      }
    }
    if (getType() == MoveType.OFF)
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
