/*
 * Keeps no state of its own, so GL's rules apply directly: calls need a current GL context on the
 * calling thread, vertex and texCoord belong between begin and end, push and pop must pair, and
 * newList and endList bracket recorded commands.
 */
package app.linkage;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;

/**
 * Immediate mode: every call goes straight to GL11.
 */
public class DefaultRenderContext implements RenderContext {

    @Override
    public void begin(int mode) {
        GL11.glBegin(mode);
    }

    @Override
    public void end() {
        GL11.glEnd();
    }

    @Override
    public void vertex(float x, float y) {
        GL11.glVertex2f(x, y);
    }

    /**
     * GL attaches the current texture coordinate to the next vertex, so call this before vertex.
     */
    @Override
    public void texCoord(float u, float v) {
        GL11.glTexCoord2f(u, v);
    }

    @Override
    public void translate(float x, float y, float z) {
        GL11.glTranslatef(x, y, z);
    }

    @Override
    public void rotate(float angle, float x, float y, float z) {
        GL11.glRotatef(angle, x, y, z);
    }

    @Override
    public void scale(float x, float y, float z) {
        GL11.glScalef(x, y, z);
    }

    @Override
    public void push() {
        GL11.glPushMatrix();
    }

    @Override
    public void pop() {
        GL11.glPopMatrix();
    }

    @Override
    public void enable(int cap) {
        GL11.glEnable(cap);
    }

    @Override
    public void disable(int cap) {
        GL11.glDisable(cap);
    }

    @Override
    public void bindTexture(int target, int texture) {
        GL11.glBindTexture(target, texture);
    }

    @Override
    public void texParameteri(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }

    /**
     * Deletes the names from the buffer's position to its limit.
     */
    @Override
    public void deleteTextures(IntBuffer textures) {
        GL11.glDeleteTextures(textures);
    }

    /**
     * GL writes the whole level into pixels, so the buffer needs room for it in the given format
     * and type.
     */
    @Override
    public void getTexImage(int target, int level, int format, int type, ByteBuffer pixels) {
        GL11.glGetTexImage(target, level, format, type, pixels);
    }

    /**
     * Returns the first of range consecutive list names, or 0 when GL cannot allocate them.
     */
    @Override
    public int genLists(int range) {
        return GL11.glGenLists(range);
    }

    @Override
    public void newList(int list, int mode) {
        // Commands are recorded into list until endList.
        GL11.glNewList(list, mode);
    }

    @Override
    public void endList() {
        GL11.glEndList();
    }

    @Override
    public void callList(int list) {
        GL11.glCallList(list);
    }

    @Override
    public void deleteLists(int list, int range) {
        GL11.glDeleteLists(list, range);
    }

    @Override
    public void setPointSize(float size) {
        GL11.glPointSize(size);
    }
}
