/*
 * Hands a renderer, entity, block and partial value to every enabled module, together with a
 * density that modules may rewrite through setDensity. The caller reads getDensity after fire for
 * the final value; fire returns the cancelled state.
 */
package app.linkage;

public class ParticleRenderEvent extends ForgeWrapperEvent {
  private final Motion2 renderer;
  private final EntityHandle2 entity;
  private final Item block;
  private final double partial;
  /**
   * The only mutable field. It starts with the constructor's value, and the last enabled module to
   * set it wins.
   */
  private float density;

  public ParticleRenderEvent(ChatWrapper forgeEvent, Motion2 renderer, EntityHandle2 entity, Item block, double partial,
      float density) {
    super(forgeEvent);
    this.renderer = renderer;
    this.entity = entity;
    this.block = block;
    this.partial = partial;
    this.density = density;
  }

  public Item getBlock() {
    return block;
  }

  public EntityHandle2 getEntity() {
    return entity;
  }

  @Override
  public boolean fire() {
    for (Module module : AppController2.instance.getModules().getModules())
    {
      if (module.isEnabled())
        module.onEvent(this);
    }
    return isCancelled();
  }

  public Motion2 getRenderer() {
    return renderer;
  }

  public void setDensity(float density) {
    this.density = density;
  }

  public double getPartial() {
    return partial;
  }

  public float getDensity() {
    return density;
  }
}
