/*
 * Batches drawing: begin resets the buffers, each vertex appends x, y and the current u, v, and
 * end submits them all through client-side arrays. Texture coordinates are stored for every vertex
 * but bound only when texCoord was called since begin.
 */
package app.linkage;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Collects the vertices between begin and end into arrays and draws them with one glDrawArrays call;
 * every other call goes to GL11 as in {@link DefaultRenderContext}.
 */
public class AlternateRenderContext extends DefaultRenderContext {

    /**
     * Direct buffers, as LWJGL's pointer calls need; 4096 floats hold 2048 vertices before the
     * first grow.
     */
    private FloatBuffer vertices = BufferUtils.createFloatBuffer(4096);
    private FloatBuffer texCoords = BufferUtils.createFloatBuffer(4096);
    private int mode;
    private int count;
    private boolean textured;
    private float u, v;

    @Override
    public void begin(int mode) {
        this.mode = mode;
        count = 0;
        textured = false;
        vertices.clear();
        texCoords.clear();
    }

    @Override
    public void texCoord(float u, float v) {
        this.u = u;
        this.v = v;
        textured = true;
    }

    @Override
    public void vertex(float x, float y) {
        // Both buffers take two floats per vertex, so they fill together and checking one is
        // enough.
        if (!vertices.hasRemaining()) {
            vertices = grow(vertices);
            texCoords = grow(texCoords);
        }
        vertices.put(x).put(y);
        texCoords.put(u).put(v);
        count++;
    }

    @Override
    public void end() {
        drawCollected();
        count = 0;
    }

    private static FloatBuffer grow(FloatBuffer full) {
        full.flip();
        // flip exposes the written floats and put copies them, leaving the position after them so
        // appending goes on; 4096 full floats become an 8192 buffer at position 4096.
        return BufferUtils.createFloatBuffer(full.capacity() * 2).put(full);
    }

    private void drawCollected() {
        if (count == 0) {
            return;
        }
        vertices.flip();
        texCoords.flip();
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glVertexPointer(2, 0, vertices);
        if (textured) {
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            GL11.glTexCoordPointer(2, 0, texCoords);
        }
        GL11.glDrawArrays(mode, 0, count);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        if (textured) {
            GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }
    }
}
