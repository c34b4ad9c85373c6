/*
 * Renders one atlas icon into a small offscreen framebuffer, then draws that framebuffer's texture
 * as a quad. renderSlot forwards to renderSlotContents. That method saves several GL bindings and
 * flags, binds a freshly allocated 18x18 framebuffer and clears it to transparent black. It then
 * sets up an orthographic projection and passes the chosen tile's atlas region to
 * PlayerState.getBoundingBox().setRegion, and afterwards puts the saved state back. drawQuad reads
 * the framebuffer field written by that pass, so it needs at least one earlier renderSlot call.
 */
package app.linkage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class IconRenderer {

	Framebuffer framebuffer;

	static void renderSlot(IconRenderer renderer, ColorHandle colorHandle) {
		renderer.renderSlotContents(colorHandle);
	}

	private void renderSlotContents(ColorHandle colorHandle) {
		int atlasIconSize = 18;
		int atlasTileSize = atlasIconSize;
		// The caller's framebuffer, texture binding and two flags are read first so the end of the
		// method can restore them exactly. Without this, the caller would be left drawing into the
		// icon framebuffer.
		int previousFramebufferID = GL11.glGetInteger(0x8CA6);
		int boundTextureID = GL11.glGetInteger(0x8069);
		boolean scissorTestWasEnabled = GL11.glIsEnabled(0xC11);
		boolean textureWasEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);

		if (scissorTestWasEnabled) {
			GL11.glDisable(0xC11);
		}
		if (!textureWasEnabled) {
			GlState.enableTexture();
		}

		// The 64 bytes hold 16 ints, room for the four values later passed to glViewport. A direct
		// buffer in native order is what LWJGL reads from.
		ByteBuffer viewportBuffer = ByteBuffer.allocateDirect(64);
		viewportBuffer.order(ByteOrder.nativeOrder());
		IntBuffer viewport = viewportBuffer.asIntBuffer();
		GL11.glGetInteger(0xBA2, viewport);
		GL11.glPushMatrix();

		// Each call replaces the field with a new framebuffer, so drawQuad always shows the latest
		// icon.
		framebuffer = new Framebuffer(atlasIconSize, atlasTileSize, true);
		framebuffer.allocate(atlasIconSize, atlasTileSize);
		framebuffer.bind(true);
		GlState.enableDepthTest();
		GlState.enableBlend();
		GL11.glEnable(0xB71);
		GlState.enableBlend();
		GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		// One unit maps to one pixel of the 18x18 target, with y growing downward. The later
		// translate of -2000 keeps depth inside -1000..3000.
		GL11.glOrtho(0.0, atlasIconSize, atlasIconSize, 0.0, -1000.0, 3000.0);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glTranslatef(0.0f, 0.0f, -2000.0f);
		Input.flushAll();
		GlState.disableLighting();
		GL11.glEnable(0x803A);
		GL11.glPushMatrix();
		GlState.disableBlend();
		PlayerState.getTexture().bind(Display2.getResolution());
		NodeInfo child = NodeInfo.child(colorHandle.getColor());
		// A disabled entry leaves the target only cleared, so the icon stays fully transparent.
		if (child.isEnabled()) {
			int atlasTileIndex = child.getIndex();
			GL11.glPushMatrix();
			GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			GlState.disableDepthTest();
			// Atlas holds 8 tiles of 18x18 per row, starting at y = 198.
			PlayerState.getBoundingBox().setRegion(0, 0, atlasIconSize * (atlasTileIndex % 8), 198 + atlasTileIndex / 8 * atlasIconSize, atlasIconSize, atlasIconSize);
			GL11.glPopMatrix();
		}
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		framebuffer.bindTexture();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		Input.initAll();
		GL11.glDisable(0x803A);
		framebuffer.bindTexture();
		framebuffer.unbindFramebuffer();
		GL11.glPopMatrix();
		// These restore steps run in reverse order of the setup, so the caller gets its viewport,
		// framebuffer and texture back.
		GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFramebufferID);
		GlState.bindTexture(boundTextureID);
		if (scissorTestWasEnabled) {
			GL11.glEnable(0xC11);
		}
		if (!textureWasEnabled) {
			GlState.disableTexture();
		}
	}

	/**
	 * Draws the stored icon texture over the area from (x, y) to (x + width, y + height),
	 * white-tinted with the given alpha. The previously bound texture is rebound afterwards.
	 */
	void drawQuad(float x, float y, int width, int height, float alpha) {
		GL11.glEnable(0xB57);
		boolean textureWasEnabled = GL11.glIsEnabled(3553);
		boolean lightingWasEnabled = GL11.glIsEnabled(2896);
		boolean alphaTestWasEnabled = GL11.glIsEnabled(3008);
		boolean blendWasEnabled = GL11.glIsEnabled(3042);
		if (!textureWasEnabled) {
			GlState.enableTexture();
		}
		if (lightingWasEnabled) {
			GlState.disableLighting();
		}
		if (lightingWasEnabled) {
			GlState.disableLighting();
		}
		if (!alphaTestWasEnabled) {
			GlState.enableAlphaTest();
		}
		if (!blendWasEnabled) {
			GlState.enableBlend();
		}
		int boundTextureID = GL11.glGetInteger(0x8069);
		framebuffer.bindTexture();
		GL11.glColor4f(1.0f, 1.0f, 1.0f, alpha);
		GL11.glPushMatrix();
		// Texture coordinates are flipped vertically: V = 1 at the top edge, V = 0 at the bottom edge.
		float originX = 0.0f;
		float topX = 1.0f;
		float topY = 1.0f;
		float otherY = 0.0f;
		GL11.glBegin(7);
		// The vertices go top-right, top-left, bottom-left, then bottom-right, with matching
		// corners of the texture.
		GL11.glTexCoord2f(topX, topY);
		GL11.glVertex2f(x + width, y);
		GL11.glTexCoord2f(originX, topY);
		GL11.glVertex2f(x, y);
		GL11.glTexCoord2f(originX, otherY);
		GL11.glVertex2f(x, y + height);
		GL11.glTexCoord2f(topX, otherY);
		GL11.glVertex2f(x + width, y + height);
		GL11.glEnd();
		GL11.glPopMatrix();
		framebuffer.unbindTexture();
		GlState.bindTexture(boundTextureID);
		if (!textureWasEnabled) {
			GlState.disableTexture();
		}
		if (lightingWasEnabled) {
			GlState.enableLighting();
		}
		if (alphaTestWasEnabled) {
			GlState.enableAlphaTest();
		}
		if (blendWasEnabled) {
			GlState.enableBlend();
		}
	}
}
