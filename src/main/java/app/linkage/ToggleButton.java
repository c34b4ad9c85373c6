/*
 * A checkable button that keeps its checked state in a field, mirrors it into setVisible2 whenever
 * it is set, and flips it through toggle. The constructor attaches a ScreenCallback handler and a
 * Flusher listener, both given this button. Drawing happens in setVisible when the button is
 * enabled: a translucent base, a one-colour or two-colour fill quad, a darker overlay while dirty,
 * and then each child.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ToggleButton extends ShadowPanel implements Toggleable {
   private boolean checked = false;
   /**
    * Null gives a single-colour fill from getFillColor; once set, the fill runs from getFillColor
    * to this colour.
    */
   private Color secondaryFillColor;

   public ToggleButton(String text, boolean flag) {
      super(text, flag);
      this.setHandler(new ScreenCallback(this));
      this.addListener(new Flusher(this));
      this.setVisible2(false);
      this.getLabel2().setVisible2(false);
      this.getLabel2().setColor(Color.WHITE);
   }

   @Override
   public boolean isChecked() {
      return this.checked;
   }

   @Override
   public void setBorderColor(Color color) {
      super.setBorderColor(color);
   }

   @Override
   public void setChecked(boolean checked) {
      this.checked = checked;
      // setVisible2 follows the new checked state, true after checking and false after unchecking.
      this.setVisible2(this.isChecked());
      if (this.getStyle() != null) {
         this.getStyle().getHoverColor();
      }

   }

   public void setFillColor(Color color) {
      this.secondaryFillColor = color;
   }

   @Override
   public void setVisible(boolean visible) {
      if (this.isEnabled()) {
         // Blending is switched off afterwards only if it was off on entry, but texturing is
         // switched back on in every case.
         boolean blendWasEnabled = GL11.glIsEnabled(3042);
         if (!blendWasEnabled) {
            GL11.glEnable(3042);
         }

         GL11.glDisable(3553);
         GL11.glBlendFunc(770, 771);
         float inset = 0.0F;
         // The ARGB value 540028976 is 0x20303030, a grey of (48, 48, 48) at alpha 32.
         RenderUtil.draw(new Color(540028976, true), inset, this, new Integer[]{4});
         if (this.secondaryFillColor == null) {
            // The eight values are four corners built from getScale, getAngle, getX and getHeight,
            // each pulled in by inset, which is 0 here.
            RenderUtil.draw(this.getFillColor(), this.getScale() + inset, this.getX() + this.getHeight() - inset, this.getScale() + this.getAngle() - inset, this.getX() + this.getHeight() - inset, this.getScale() + this.getAngle() - inset, this.getX() + inset, this.getScale() + inset, this.getX() + inset);
         } else {
            RenderUtil.draw(this.getFillColor(), this.secondaryFillColor, this.getScale() + inset, this.getX() + this.getHeight() - inset, this.getScale() + this.getAngle() - inset, this.getX() + this.getHeight() - inset, this.getScale() + this.getAngle() - inset, this.getX() + inset, this.getScale() + inset, this.getX() + inset);
         }

         if (this.isDirty()) {
            // 805306368 is 0x30000000, black at alpha 48, drawn over the fill while the button is
            // dirty.
            RenderUtil.draw(new Color(805306368, true), this.getScale() + inset, this.getX() + this.getHeight() - inset, this.getScale() + this.getAngle() - inset, this.getX() + this.getHeight() - inset, this.getScale() + this.getAngle() - inset, this.getX() + inset, this.getScale() + inset, this.getX() + inset);
         }

         GL11.glEnable(3553);
         if (!blendWasEnabled) {
            GL11.glDisable(3042);
         }

         // Children are drawn after the fill, so they appear on top; a disabled button forwards
         // nothing to them.
         for (BoardView child : this.getAllNodes()) {
            child.setVisible(visible);
         }
      }

   }

   @Override
   public void toggle() {
      this.setChecked(!this.isChecked());
   }
}
