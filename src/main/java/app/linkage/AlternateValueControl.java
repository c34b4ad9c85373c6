package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * Draws strips of any width as filled geometry: a triangle strip with mitred joins (a strip whose last point
 * repeats its first is joined all round), plus round discs at every point when caps are enabled, so that wide
 * paths look solid. With anti-aliasing the edges are traced with smooth 1 pixel lines.
 */
public class AlternateValueControl extends GlLineState {

    /** Longest mitre, in half widths, before it is cut short. */
    private static final float MITER_LIMIT = 4;

    @Override
    public void start() {
        count = 0;
        colored = false;
    }

    /** Records a point; a point equal to the one before it is dropped. */
    @Override
    public void vertex(float x, float y) {
        if (count > 0 && vertices[(count - 1) * 6] == x && vertices[(count - 1) * 6 + 1] == y) {
            return;
        }
        record(x, y);
    }

    @Override
    public void color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        colored = true;
    }

    @Override
    public void end() {
        int n = count;
        if (n == 0) {
            return;
        }
        float half = width / 2;
        boolean loop = n > 3 && vertices[0] == vertices[(n - 1) * 6] && vertices[1] == vertices[(n - 1) * 6 + 1];
        if (loop) {
            n--;
        }
        if (n > 1) {
            float[] offsets = offsets(n, loop, half);
            GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
            for (int k = 0; k <= n; k++) {
                if (k == n && !loop) {
                    break;
                }
                int i = k % n;
                float x = vertices[i * 6];
                float y = vertices[i * 6 + 1];
                applyColor(i);
                GL11.glVertex2f(x + offsets[i * 2], y + offsets[i * 2 + 1]);
                GL11.glVertex2f(x - offsets[i * 2], y - offsets[i * 2 + 1]);
            }
            GL11.glEnd();
            if (antiAlias) {
                GL11.glEnable(GL11.GL_LINE_SMOOTH);
                GL11.glLineWidth(1);
                for (int side = 1; side >= -1; side -= 2) {
                    GL11.glBegin(loop ? GL11.GL_LINE_LOOP : GL11.GL_LINE_STRIP);
                    for (int i = 0; i < n; i++) {
                        applyColor(i);
                        GL11.glVertex2f(vertices[i * 6] + side * offsets[i * 2], vertices[i * 6 + 1] + side * offsets[i * 2 + 1]);
                    }
                    GL11.glEnd();
                }
                GL11.glDisable(GL11.GL_LINE_SMOOTH);
            }
        }
        if (caps) {
            int segments = Math.max(8, Math.min(64, (int) (Math.PI * width / 3)));
            for (int i = 0; i < n; i++) {
                disc(i, half, segments);
            }
        }
    }

    @Override
    public boolean applyGLLineFixes() {
        return false;
    }

    /** For each point, the vector from the centre line to the left edge of the strip. */
    private float[] offsets(int n, boolean loop, float half) {
        float[] normals = new float[n * 2];
        int segmentsCount = loop ? n : n - 1;
        for (int s = 0; s < segmentsCount; s++) {
            int j = (s + 1) % n;
            float dx = vertices[j * 6] - vertices[s * 6];
            float dy = vertices[j * 6 + 1] - vertices[s * 6 + 1];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            normals[s * 2] = -dy / len;
            normals[s * 2 + 1] = dx / len;
        }
        float[] offsets = new float[n * 2];
        for (int i = 0; i < n; i++) {
            int in = i > 0 ? i - 1 : loop ? n - 1 : -1;
            int out = i < segmentsCount ? i : -1;
            if (in < 0 || out < 0) {
                int s = in < 0 ? out : in;
                offsets[i * 2] = normals[s * 2] * half;
                offsets[i * 2 + 1] = normals[s * 2 + 1] * half;
                continue;
            }
            float mx = normals[in * 2] + normals[out * 2];
            float my = normals[in * 2 + 1] + normals[out * 2 + 1];
            float mlen = (float) Math.sqrt(mx * mx + my * my);
            if (mlen < 1e-4f) {
                offsets[i * 2] = normals[out * 2] * half;
                offsets[i * 2 + 1] = normals[out * 2 + 1] * half;
                continue;
            }
            mx /= mlen;
            my /= mlen;
            float dot = mx * normals[in * 2] + my * normals[in * 2 + 1];
            float length = Math.min(half / dot, half * MITER_LIMIT);
            offsets[i * 2] = mx * length;
            offsets[i * 2 + 1] = my * length;
        }
        return offsets;
    }

    /** A filled circle of the given radius about point i, with a smooth rim when anti-aliasing. */
    private void disc(int i, float radius, int segments) {
        float cx = vertices[i * 6];
        float cy = vertices[i * 6 + 1];
        applyColor(i);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex2f(cx, cy);
        for (int k = 0; k <= segments; k++) {
            double angle = 2 * Math.PI * k / segments;
            GL11.glVertex2f(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle));
        }
        GL11.glEnd();
        if (antiAlias) {
            GL11.glEnable(GL11.GL_LINE_SMOOTH);
            GL11.glLineWidth(1);
            GL11.glBegin(GL11.GL_LINE_LOOP);
            for (int k = 0; k < segments; k++) {
                double angle = 2 * Math.PI * k / segments;
                GL11.glVertex2f(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle));
            }
            GL11.glEnd();
            GL11.glDisable(GL11.GL_LINE_SMOOTH);
        }
    }

    private void applyColor(int i) {
        if (colored) {
            GL11.glColor4f(vertices[i * 6 + 2], vertices[i * 6 + 3], vertices[i * 6 + 4], vertices[i * 6 + 5]);
        }
    }
}
