package app.linkage;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class OrthoRenderer
{
  Framebuffer fbo;

  OrthoRenderer()
  {
  }

  // Renders the text once into an offscreen framebuffer sized to fit it
  void drawString(String text, int color)
  {
    int width = PlayerState.getInventory().measureText(text);
    int height = PlayerState.getInventory().getLineHeight();
    FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    GL11.glPushMatrix();
    GL11.glGetFloat(2983, matrix);
    GL11.glMatrixMode(5889);
    GL11.glLoadIdentity();
    GL11.glOrtho(0.0D, width, height, 0.0D, 1000.0D, 3000.0D);
    GL11.glMatrixMode(5888);
    GL11.glLoadIdentity();
    GL11.glPushMatrix();
    GL11.glTranslatef(0.0F, 0.0F, -2000.0F);
    int textureId = GL11.glGetInteger(32873);
    this.fbo = new Framebuffer(width, height, true);
    this.fbo.allocate(width, height);
    this.fbo.bind(true);
    PlayerState.getInventory().drawText(text, 0.0D, 0.0D, color);
    this.fbo.bindTexture();
    this.fbo.unbindFramebuffer();
    GlState.bindTexture(textureId);
    GL11.glPopMatrix();
    GL11.glMatrixMode(5889);
    GL11.glLoadIdentity();
    GL11.glLoadMatrix(matrix);
    GL11.glMatrixMode(5888);
    GL11.glLoadIdentity();
    GL11.glPopMatrix();
  }

  // Draws the previously rendered framebuffer texture as a quad
  void drawQuad(float x, float y, int width, int height)
  {
    GL11.glEnable(2903);
    boolean texture = GL11.glIsEnabled(3553);
    boolean lighting = GL11.glIsEnabled(2896);
    boolean alpha = GL11.glIsEnabled(3008);
    boolean blend = GL11.glIsEnabled(3042);
    if (!texture)
      GlState.enableTexture();
    if (lighting)
      GlState.disableLighting();
    if (lighting)
      GlState.disableLighting();
    if (!alpha)
      GlState.enableAlphaTest();
    if (!blend)
      GlState.enableBlend();
    GL11.glGetInteger(36006);
    int textureId = GL11.glGetInteger(32873);
    this.fbo.bindTexture();
    GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    GL11.glPushMatrix();
    float u_min = 0.0F;
    float v_max = 1.0F;
    float u_max = 1.0F;
    float v_min = 0.0F;
    GL11.glBegin(7);
    GL11.glTexCoord2f(u_max, v_max);
    GL11.glVertex2f(x + width, y);
    GL11.glTexCoord2f(u_min, v_max);
    GL11.glVertex2f(x, y);
    GL11.glTexCoord2f(u_min, v_min);
    GL11.glVertex2f(x, y + height);
    GL11.glTexCoord2f(u_max, v_min);
    GL11.glVertex2f(x + width, y + height);
    GL11.glEnd();
    GL11.glPopMatrix();
    this.fbo.unbindTexture();
    GlState.bindTexture(textureId);
    if (!texture)
      GlState.disableTexture();
    if (lighting)
      GlState.enableLighting();
    if (alpha)
      GlState.enableAlphaTest();
    if (blend)
      GlState.enableBlend();
  }
}
