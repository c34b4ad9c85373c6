/*
 * Thin static wrappers over GL11 for capability switches, the blend function, binding 2D textures,
 * the depth mask and the current colour. Nothing is cached, so each call goes straight to the
 * current GL context.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * Fixed-function GL state switches used by the client's drawing code.
 */
public final class GlState {

    /**
     * Private so that no instance is made; only the static methods are used.
     */
    private GlState() {
    }

    public static void enableBlend() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void setBlendFunc(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        // When the RGB and alpha factors match, a single glBlendFunc is enough; otherwise
        // glBlendFuncSeparate is called, which comes from GL14 and needs OpenGL 1.4.
        if (srcRgb == srcAlpha && dstRgb == dstAlpha) {
            GL11.glBlendFunc(srcRgb, dstRgb);
        } else {
            org.lwjgl.opengl.GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        }
    }

    public static void enableTexture() {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    public static void disableTexture() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /**
     * An id of 0 binds no texture to GL_TEXTURE_2D.
     */
    public static void bindTexture(int textureId) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
    }

    public static void enableAlphaTest() {
        GL11.glEnable(GL11.GL_ALPHA_TEST);
    }

    public static void disableAlphaTest() {
        GL11.glDisable(GL11.GL_ALPHA_TEST);
    }

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void setDepthMask(boolean write) {
        GL11.glDepthMask(write);
    }

    public static void enableLighting() {
        GL11.glEnable(GL11.GL_LIGHTING);
    }

    public static void disableLighting() {
        GL11.glDisable(GL11.GL_LIGHTING);
    }

    /**
     * Sets the GL current colour, which the vertices that follow take unless they set their own.
     */
    public static void setColor(float red, float green, float blue, float alpha) {
        GL11.glColor4f(red, green, blue, alpha);
    }
}
