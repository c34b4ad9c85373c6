/*
 * Carries a renderer, entity, block, partial value and an adjustable red, green and blue colour to
 * every enabled module. Modules may change the colour through the setters, callers read it back
 * after fire, and fire returns the cancelled state.
 */
package app.linkage;

public class ColorOverlayEvent extends ForgeWrapperEvent {
  private final Motion2 renderer;
  private final EntityHandle2 entity;
  private final Item block;
  /**
   * Fixed at construction; only the colour components can change afterwards.
   */
  private final double partial;
  private float red;
  private float green;
  private float blue;

  public ColorOverlayEvent(ChatWrapper forgeEvent, Motion2 renderer, EntityHandle2 entity, Item block,
      double partial, float red, float green, float blue) {
    super(forgeEvent);
    this.renderer = renderer;
    this.entity = entity;
    this.block = block;
    this.partial = partial;
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public Item getBlock() {
    return block;
  }

  public EntityHandle2 getEntity() {
    return entity;
  }

  @Override
  public boolean fire() {
    // Modules see the event in the order getModules returns them, so a later module sees, and can
    // override, colour changes made by an earlier one.
    for (Module module : AppController2.instance.getModules().getModules())
    {
      if (module.isEnabled())
        module.onEvent(this);
    }
    return isCancelled();
  }

  public float getBlue() {
    return blue;
  }

  public float getGreen() {
    return green;
  }

  public float getRed() {
    return red;
  }

  public Motion2 getRenderer() {
    return renderer;
  }

  public void setRed(float red) {
    this.red = red;
  }

  public void setGreen(float green) {
    this.green = green;
  }

  public void setBlue(float blue) {
    this.blue = blue;
  }

  public double getPartial() {
    return partial;
  }
}
