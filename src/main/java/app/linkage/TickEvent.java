package app.linkage;

public class TickEvent extends Event2
{
  private final float ticks;
  
  public TickEvent(float ticks)
  {
    this.ticks = ticks;
  }
  
  public float getTicks()
  {
    return this.ticks;
  }
  
  @Override
public boolean fire()
  {
    for (Module mod : AppController2.instance.getModules().getModules()) {
      if (mod.isEnabled()) {
        mod.onTick(this);
      }
    }
    return isCancelled();
  }
}
