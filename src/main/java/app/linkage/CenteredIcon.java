package app.linkage;

public class CenteredIcon extends Button {
   public CenteredIcon(String name) {
      super(name);
   }

   @Override
   public void paint() {
      float spanX = (float)TextureRenderer.getTextureHeight(this.getTextureName());
      float spanY = (float)TextureRenderer.getTextureWidth(this.getTextureName());
      float left = (float)(this.getGear() + this.getWidth() / 2.0) - spanX / 4.0F;
      float top = (float)(this.getRpm() + this.getHeight() / 2.0) - spanY / 4.0F;
      float x = (float)((int)left);
      float y = (float)((int)top);
      if (this.getIconColor() != null) {
         TextureRenderer.drawTextureScaled(this.getIconColor(), x, y, this.getTextureName(), spanX / 2.0F, spanY / 2.0F, false);
      } else {
         TextureRenderer.drawTextureScaled(this.hovered ? this.getActiveColor() : this.getDefaultColor(), x, y, this.getTextureName(), spanX / 2.0F, spanY / 2.0F, false);
      }

   }
}
