package app.linkage;

import java.io.File;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Starts the X server the window tests draw on (surefire sets DISPLAY=:97; the server is left running
 *  for the next run, as closing it under an open GL connection ends the test JVM) and reads back frames. */
final class TestDisplay {

	private static Process server;

	static synchronized void start() throws Exception {
		if (server != null || new File("/tmp/.X11-unix/X97").exists()) {
			return;
		}
		server = new ProcessBuilder("Xvfb", ":97", "-screen", "0", "1024x768x24").redirectErrorStream(true)
				.redirectOutput(new File("target/xvfb.log")).start();
		for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X97").exists(); i++) {
			Thread.sleep(50);
		}
	}

	/** The RGB of the pixel at (x, y), y counted from the top as the engine does. */
	static int[] pixel(GameContext context, int x, int y) {
		ByteBuffer rgb = BufferUtils.createByteBuffer(3);
		GL11.glReadPixels(x, context.getHeight() - 1 - y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
		return new int[] { rgb.get(0) & 0xFF, rgb.get(1) & 0xFF, rgb.get(2) & 0xFF };
	}

	/** How many pixels of the frame are not black. */
	static int litPixels(GameContext context) {
		int w = context.getWidth(), h = context.getHeight();
		ByteBuffer rgb = BufferUtils.createByteBuffer(w * h * 3);
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
		GL11.glReadPixels(0, 0, w, h, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
		int lit = 0;
		for (int i = 0; i < w * h * 3; i += 3) {
			if (rgb.get(i) != 0 || rgb.get(i + 1) != 0 || rgb.get(i + 2) != 0) {
				lit++;
			}
		}
		return lit;
	}
}
