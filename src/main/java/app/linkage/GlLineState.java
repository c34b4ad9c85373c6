/*
 * Draws one immediate-mode line strip at a time: start() sets the width and line smoothing and
 * opens GL_LINE_STRIP, then color() and vertex() feed it, and end() closes it. While caps are on,
 * each vertex is also recorded with the colour current when it was given. end() then puts back the
 * smoothing state that start() found and draws the recorded vertices as smooth points as wide as
 * the line. The calls must come in the order start, color/vertex, end.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

/** Draws strips as GL_LINE_STRIP of the set width; round caps and joins are drawn as smooth points. */
public class GlLineState implements ValueControl {

    protected float width = 1;
    protected boolean caps;
    protected boolean antiAlias;
    /**
     * Holds the GL_LINE_SMOOTH state that start() found, so that end() can put it back.
     */
    private boolean wasSmooth;
    /** Vertices of the current strip as x, y, r, g, b, a, kept for the caps. */
    protected float[] vertices = new float[6 * 32];
    /**
     * The number of recorded vertices; the first count * 6 floats of vertices are in use.
     */
    protected int count;
    /**
     * Set only once color() has been called in this strip; while it is false, end() draws the caps
     * in whatever GL colour is current.
     */
    protected boolean colored;
    /**
     * These four fields hold the last colour given to color() and are stored with each recorded
     * vertex. They start as opaque white.
     */
    protected float r = 1;
    protected float g = 1;
    protected float b = 1;
    protected float a = 1;

    @Override
    public void setEnabled(boolean caps) {
        // Applies to vertices given after the call and to end(), so turning caps on in the middle
        // of a strip leaves the earlier points without caps.
        this.caps = caps;
    }

    @Override
    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    @Override
    public void start() {
        // Resets the count for each strip so that end() never draws the caps of a previous strip.
        count = 0;
        colored = false;
        GL11.glLineWidth(width);
        // Read before the override below, because end() restores exactly this state.
        wasSmooth = GL11.glIsEnabled(GL11.GL_LINE_SMOOTH);
        if (antiAlias) {
            GL11.glEnable(GL11.GL_LINE_SMOOTH);
        } else {
            GL11.glDisable(GL11.GL_LINE_SMOOTH);
        }
        GL11.glBegin(GL11.GL_LINE_STRIP);
    }

    @Override
    public void vertex(float x, float y) {
        GL11.glVertex2f(x, y);
        if (caps) {
            record(x, y);
        }
    }

    /** Keeps a point of the strip with the current colour. */
    protected void record(float x, float y) {
        // The buffer doubles when it is full: it starts at 32 vertices (192 floats), and the 33rd
        // vertex grows it to 384 floats.
        if (count * 6 == vertices.length) {
            float[] grown = new float[vertices.length * 2];
            System.arraycopy(vertices, 0, grown, 0, vertices.length);
            vertices = grown;
        }
        int i = count * 6;
        vertices[i] = x;
        vertices[i + 1] = y;
        vertices[i + 2] = r;
        vertices[i + 3] = g;
        vertices[i + 4] = b;
        vertices[i + 5] = a;
        count++;
    }

    @Override
    public void color(float r, float g, float b, float a) {
        GL11.glColor4f(r, g, b, a);
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        colored = true;
    }

    @Override
    public void end() {
        GL11.glEnd();
        if (wasSmooth) {
            GL11.glEnable(GL11.GL_LINE_SMOOTH);
        } else {
            GL11.glDisable(GL11.GL_LINE_SMOOTH);
        }
        // Caps are drawn after glEnd because GL_POINTS cannot be nested inside the strip's glBegin
        // and glEnd; the point size equals the line width, so each cap's diameter matches the
        // line.
        if (caps && count > 0) {
            GL11.glPointSize(width);
            GL11.glEnable(GL11.GL_POINT_SMOOTH);
            GL11.glBegin(GL11.GL_POINTS);
            for (int i = 0; i < count * 6; i += 6) {
                if (colored) {
                    GL11.glColor4f(vertices[i + 2], vertices[i + 3], vertices[i + 4], vertices[i + 5]);
                }
                GL11.glVertex2f(vertices[i], vertices[i + 1]);
            }
            GL11.glEnd();
            GL11.glDisable(GL11.GL_POINT_SMOOTH);
            // Point smoothing is left off and the point size is reset to 1, whatever they were
            // before.
            GL11.glPointSize(1);
        }
    }

    @Override
    public boolean applyGLLineFixes() {
        return true;
    }
}
