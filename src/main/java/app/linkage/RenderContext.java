package app.linkage;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * The GL calls the engine draws with, under short names; {@link ContextFactory#getStrategy()} hands out the one in use.
 */
public interface RenderContext {

    void begin(int mode);

    void end();

    void vertex(float x, float y);

    void texCoord(float u, float v);

    void translate(float x, float y, float z);

    void rotate(float angle, float x, float y, float z);

    void scale(float x, float y, float z);

    void push();

    void pop();

    void enable(int cap);

    void disable(int cap);

    void bindTexture(int target, int texture);

    void texParameteri(int target, int name, int value);

    void deleteTextures(IntBuffer textures);

    void getTexImage(int target, int level, int format, int type, ByteBuffer pixels);

    int genLists(int range);

    void newList(int list, int mode);

    void endList();

    void callList(int list);

    void deleteLists(int list, int range);

    void setPointSize(float size);

    default void beginPrimitive(int mode) {
        begin(mode);
    }

    default void endPrimitive() {
        end();
    }

    /** Sets the texture coordinate of the next vertex. */
    default void moveTo(float u, float v) {
        texCoord(u, v);
    }

    /** Draws what was collected and not drawn yet; both contexts draw at end(), so nothing is left between calls. */
    default void flush() {
    }
}
