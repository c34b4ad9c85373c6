/*
 * Base widget whose accent colour alpha follows an animated range while hovered, and which calls
 * onActivate and onDeactivate as focus comes and goes. update polls mouse and focus on each call,
 * and the hovered and active flags make each transition fire once.
 */
package app.linkage;

import java.awt.Color;

public abstract class AnimatedColorModule extends BaseCommand
{
  private DoubleRange animation;
  private double phase;
  protected boolean hovered;
  protected boolean active;

  public AnimatedColorModule()
  {
    super("");

    this.animation = new DoubleRange(0.15D, 0.0D, 100.0D);
    this.phase = 0.0D;
  }

  public abstract void onActivate();

  @Override
  public void update()
  {
    if ((!isMouseOver()) && (this.hovered)) {
      this.hovered = false;
      this.animation.toggle();
    }

    if ((!isFocused()) && (this.active)) {
      this.active = false;
      onDeactivate();
    }

    // Activation needs focus while inactive; loss of focus was already handled above in this call.
    if ((!isFocused()) || (this.active)) return;
    this.active = true;
    onActivate();
  }

  public Color getColor2()
  {
    if (isFocused())
      return ColorUtils.withAlpha(Palette2.ACCENT, (int)this.animation.getMax());
    return ColorUtils.withAlpha(Palette2.ACCENT, this.animation.getValue().intValue());
  }

  @Override
  public double getPreferredHeight() {
    return 6.0D;
  }

  @Override
  public double getPreferredWidth() {
    return getInnerRight();
  }

  @Override
  public void onHover()
  {
    // Repeated hover events toggle the animation only once; update toggles it back when the mouse
    // leaves.
    if (this.hovered) return;
    this.hovered = true;
    this.animation.toggle();
  }

  @Override
  public double getInnerRight()
  {
    return 15.0D;
  }

  public boolean isActive()
  {
    return this.active;
  }
}
