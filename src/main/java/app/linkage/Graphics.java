/*
 * A 2D drawing API built on fixed-function GL11. Drawing calls first run predraw(), which makes
 * this instance the static current one, restoring the context of the previous instance and calling
 * onContextLost() on this one. Shapes are flat float arrays of x, y pairs: outlines go through the
 * line renderer that ContextFactory supplies, and fills use a triangle fan, or a stencil mask plus
 * one quad over the bounding box. Colour, line width, clip and draw mode are kept in fields and
 * bound again after sprite, text and gradient drawing have changed the GL colour. save() and
 * restore() use GL's modelview matrix stack, counted in saved.
 */
package app.linkage;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * The 2D drawing surface handed to scenes: shapes, images and text drawn with GL11 in a y-down orthographic view
 * whose (0, 0) is the top-left corner. Subclasses draw into an image instead of the screen; they take over GL in
 * {@link #onContextLost()} and give it back in {@link #restoreContext()}.
 */
public class Graphics {

    /** Draw modes: plain alpha blending, writing the alpha channel only, blending by the alpha already drawn. */
    public static final int MODE_NORMAL = 1;
    public static final int MODE_ALPHA_MAP = 2;
    public static final int MODE_ALPHA_BLEND = 3;

    /** Hint: smooth (anti-aliased) lines. */
    public static final int SMOOTH = 1;

    public static final Color2 IMAGE_COLOR = Color2.WHITE;
    public static final Color2 TEXT_COLOR = Color2.TEXT_COLOR;

    /**
     * The number of points in an oval outline; a rounded rectangle uses a quarter of it for each
     * corner (50 / 4 = 12 steps, so 13 points per corner).
     */
    private static final int CURVE_SEGMENTS = 50;

    /** The graphics GL currently draws into. */
    private static Graphics current;
    /**
     * Built on first use and shared by every instance; it must be built while a GL context is
     * current, because its constructor creates a texture.
     */
    private static TextAtlas defaultFont;

    protected int width;
    protected int height;

    private Color2 color = new Color2(Color2.WHITE);
    private Color2 background = new Color2(Color2.BLACK);
    private float lineWidth = 1f;
    private boolean antiAlias;
    private boolean filled;
    private TextRenderer font;
    /**
     * The last rectangle given to setClip, in surface pixels, or null while the scissor test is
     * off; setFloatClip leaves it unchanged.
     */
    private Rectangle2 clip;
    private int drawMode = MODE_NORMAL;
    /**
     * The number of matrices pushed by save() that have not been popped yet; beginFrame sets it
     * back to 0 and loads the identity matrix.
     */
    private int saved;

    public Graphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Sets up viewport, y-down projection and blending; texturing starts off. */
    public void initGL() {
        predraw();
        GL11.glViewport(0, 0, width, height);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        // Passing bottom = height and top = 0 flips the y axis, so y grows downwards from the
        // top-left corner.
        GL11.glOrtho(0, width, height, 0, 1, -1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GlTexture.unbindCurrent();
        // Enables blending and sets the colour mask for the current draw mode.
        applyDrawMode();
    }

    /** Clears to the background colour and resets colour, transform and line width. */
    public void beginFrame() {
        predraw();
        GL11.glLoadIdentity();
        // The save count is reset together with the matrix loaded just above, so a restore() in
        // the new frame never pops a matrix from the old frame.
        saved = 0;
        setColor(Color2.WHITE);
        lineWidth = 1f;
        clear();
    }

    /**
     * Switches GL between instances. If A is current and B draws, A.restoreContext() runs, current
     * becomes B and then B.onContextLost() runs; if B draws again, nothing happens.
     */
    private void predraw() {
        if (current != this) {
            if (current != null) {
                current.restoreContext();
            }
            current = this;
            onContextLost();
        }
    }

    /** Makes this graphics the one GL draws into. */
    protected void onContextLost() {
        // The base pushState and popState do nothing; subclasses that draw into an image override
        // them.
        pushState();
    }

    protected void pushState() {
    }

    /** Gives GL back after drawing into this graphics. */
    protected void restoreContext() {
        popState();
    }

    protected void popState() {
    }

    /** Ends drawing into this graphics, so that what was drawn is in place. */
    public void flush() {
        onRefresh();
    }

    public void onRefresh() {
        refresh();
    }

    public void refresh() {
        // Only the current instance gives GL back. Clearing current first means the next drawing
        // call on any instance runs onContextLost() again.
        if (current == this) {
            current = null;
            restoreContext();
        }
    }

    public void dispose() {
        flush();
    }

    public void destroy() {
        dispose();
    }

    // colours and modes

    public void setColor(Color2 color) {
        this.color = new Color2(color);
        predraw();
        // Binds the colour at once so the GL colour matches the field from this point on.
        this.color.bind();
    }

    public Color2 getColor() {
        return new Color2(color);
    }

    public void setPenColor(Color2 color) {
        setColor(color);
    }

    public Color2 getPenColor() {
        return getColor();
    }

    public void setBackground(Color2 color) {
        background = new Color2(color);
    }

    /** Fills the whole surface (within the clip) with the background colour. */
    public void clear() {
        predraw();
        // glClear ignores the transform, but the scissor test and the colour mask both apply to
        // it.
        GL11.glClearColor(background.red, background.green, background.blue, background.alpha);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setStrokeWidth(float width) {
        setLineWidth(width);
    }

    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
    }

    public void setHint(int hints) {
        // Only the SMOOTH bit is read, so hints without it turn anti-aliasing off and any other
        // bits are ignored.
        setAntiAlias((hints & SMOOTH) != 0);
    }

    /** When on, {@link #draw(Shape2)} fills the shape as well as outlining it. */
    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setDrawMode(int mode) {
        drawMode = mode;
        predraw();
        applyDrawMode();
    }

    private void applyDrawMode() {
        GL11.glEnable(GL11.GL_BLEND);
        // MODE_ALPHA_MAP turns blending off and writes only alpha, so the drawn alpha replaces the
        // stored alpha and leaves RGB untouched.
        if (drawMode == MODE_ALPHA_MAP) {
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glColorMask(false, false, false, true);
        } else if (drawMode == MODE_ALPHA_BLEND) {
            // MODE_ALPHA_BLEND keeps the stored alpha and mixes colours by it: result = src * dstA
            // + dst * (1 - dstA). For example, where the map holds alpha 0.25, a quarter of the
            // new colour shows.
            GL11.glColorMask(true, true, true, false);
            GL11.glBlendFunc(GL11.GL_DST_ALPHA, GL11.GL_ONE_MINUS_DST_ALPHA);
        } else {
            GL11.glColorMask(true, true, true, true);
            // This is the usual "over" blend, weighted by the alpha of the colour being drawn.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /** Sets the alpha channel to 0 everywhere, so that nothing is drawn in {@link #MODE_ALPHA_BLEND} until a map is. */
    public void clearAlphaMap() {
        predraw();
        // With only the alpha channel writable, the clear sets alpha to 0 and keeps RGB.
        // applyDrawMode then puts back the mask that the mode uses.
        GL11.glColorMask(false, false, false, true);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        applyDrawMode();
    }

    // shapes

    public void draw(Shape2 shape) {
        draw(shape, null);
    }

    /** Outlines the shape, each vertex coloured by the gradient; fills it first when filling is on. */
    public void draw(Shape2 shape, LinearGradient gradient) {
        // The fill comes first so that the outline is drawn on top of it.
        if (filled) {
            fill(shape, gradient);
        }
        stroke(shape, shape.getPoints(), shape.closed(), gradient);
    }

    public void fill(Shape2 shape) {
        fill(shape, null);
    }

    public void fillShape(Shape2 shape) {
        fill(shape, null);
    }

    /**
     * Fills any polygon, concave or crossing itself: a triangle fan inverts the stencil, then one quad over the
     * bounding box is drawn where the stencil is set.
     */
    public void fill(Shape2 shape, LinearGradient gradient) {
        float[] points = shape.getPoints();
        // Fewer than three points (six floats) enclose no area.
        if (points.length < 6) {
            return;
        }
        predraw();
        // Unbinds any texture so that the fill is not textured by whatever was bound last.
        GlTexture.unbindCurrent();
        color.bind();
        // Without stencil bits the triangle fan from the first point is used directly, which
        // covers the polygon exactly when it is convex.
        if (maskShape(points)) {
            float[] box = bounds(points);
            GL11.glBegin(GL11.GL_QUADS);
            // box holds {minX, minY, maxX, maxY}. The gradient is evaluated at the four corners of
            // the box, and GL shades between them across the quad.
            vertex(shape, gradient, box[0], box[1]);
            vertex(shape, gradient, box[0], box[3]);
            vertex(shape, gradient, box[2], box[3]);
            vertex(shape, gradient, box[2], box[1]);
            GL11.glEnd();
            // Turns off the stencil test that maskShape left on.
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        } else {
            GL11.glBegin(GL11.GL_TRIANGLE_FAN);
            for (int i = 0; i < points.length; i += 2) {
                vertex(shape, gradient, points[i], points[i + 1]);
            }
            GL11.glEnd();
        }
        // Binds the pen colour again, because gradient vertices changed the GL colour.
        color.bind();
    }

    /** Fills the shape with the sprite repeated over it, tinted by the current colour. */
    public void drawTextured(Shape2 shape, Sprite sprite) {
        float[] points = shape.getPoints();
        if (points.length < 6) {
            return;
        }
        predraw();
        GlTexture.unbindCurrent();
        boolean masked = maskShape(points);
        float[] box = bounds(points);
        // Tiles start at the top-left corner of the bounding box; the stencil cuts away the parts
        // outside the shape, and without stencil bits the whole box is covered.
        for (float y = box[1]; y < box[3]; y += sprite.getHeight()) {
            for (float x = box[0]; x < box[2]; x += sprite.getWidth()) {
                sprite.draw(x, y, color);
            }
        }
        if (masked) {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        color.bind();
    }

    /**
     * Marks the inside of the polygon in the stencil (even-odd) and leaves the stencil test on for it; false when
     * the surface has no stencil bits.
     */
    private boolean maskShape(float[] points) {
        // A surface with no stencil bits cannot be masked, so the caller falls back to drawing
        // without a mask.
        if (GL11.glGetInteger(GL11.GL_STENCIL_BITS) == 0) {
            return false;
        }
        GL11.glClearStencil(0);
        GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        // Colour writes are off and every covered fragment inverts its stencil value. A pixel
        // covered by an odd number of fan triangles ends up nonzero (inside, by the even-odd
        // rule); a pixel in a concave notch is covered twice and goes 0 to 0xFF and back to 0.
        GL11.glColorMask(false, false, false, false);
        GL11.glStencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_INVERT);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        for (int i = 0; i < points.length; i += 2) {
            GL11.glVertex2f(points[i], points[i + 1]);
        }
        GL11.glEnd();
        // Restores the colour mask, which was turned off above, to the one the draw mode uses.
        applyDrawMode();
        // From here on, fragments pass only where the stencil is nonzero, that is inside the
        // polygon.
        GL11.glStencilFunc(GL11.GL_NOTEQUAL, 0, 0xFF);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        return true;
    }

    /**
     * Returns {minX, minY, maxX, maxY}; for the points (0,0), (4,1), (2,5) it gives {0, 0, 4, 5}.
     * At least one point is needed.
     */
    private static float[] bounds(float[] points) {
        float[] box = { points[0], points[1], points[0], points[1] };
        for (int i = 2; i < points.length; i += 2) {
            box[0] = Math.min(box[0], points[i]);
            box[1] = Math.min(box[1], points[i + 1]);
            box[2] = Math.max(box[2], points[i]);
            box[3] = Math.max(box[3], points[i + 1]);
        }
        return box;
    }

    private static void vertex(Shape2 shape, LinearGradient gradient, float x, float y) {
        if (gradient != null) {
            // Binding the gradient colour at each vertex lets smooth shading blend between the
            // vertices.
            gradient.colorAt(shape, x, y).bind();
        }
        GL11.glVertex2f(x, y);
    }

    /** Draws the line strip through the points with the line renderer, back to the first point when closed. */
    private void stroke(Shape2 shape, float[] points, boolean closed, LinearGradient gradient) {
        // At least two points (four floats) are needed for a segment.
        if (points.length < 4) {
            return;
        }
        predraw();
        GlTexture.unbindCurrent();
        color.bind();
        // The width and anti-alias settings are pushed to the renderer on every stroke from this
        // instance's fields.
        ValueControl lines = ContextFactory.getFactory();
        lines.setWidth(lineWidth);
        lines.setAntiAlias(antiAlias);
        lines.start();
        for (int i = 0; i < points.length; i += 2) {
            strokeVertex(lines, shape, gradient, points[i], points[i + 1]);
        }
        // Repeating the first point draws the closing segment back to the start.
        if (closed) {
            strokeVertex(lines, shape, gradient, points[0], points[1]);
        }
        lines.end();
        color.bind();
    }

    private void strokeVertex(ValueControl lines, Shape2 shape, LinearGradient gradient, float x, float y) {
        // The renderer is given a colour before each vertex: the pen colour, or the gradient's
        // colour at that point.
        Color2 c = gradient == null ? color : gradient.colorAt(shape, x, y);
        lines.color(c.red, c.green, c.blue, c.alpha);
        lines.vertex(x, y);
    }

    /**
     * A single fan with no stencil, used for rectangles, ovals and rounded rectangles, which are
     * all convex.
     */
    private void fillConvex(float[] points) {
        predraw();
        GlTexture.unbindCurrent();
        color.bind();
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        for (int i = 0; i < points.length; i += 2) {
            GL11.glVertex2f(points[i], points[i + 1]);
        }
        GL11.glEnd();
    }

    private static float[] rectPoints(float x, float y, float w, float h) {
        // The corners run top-left, top-right, bottom-right, bottom-left in the y-down view.
        return new float[] { x, y, x + w, y, x + w, y + h, x, y + h };
    }

    private static float[] ovalPoints(float x, float y, float w, float h) {
        // The last point is not a repeat of the first; stroke() closes the loop and the fan fills
        // it. Point 0 is the rightmost point, (x + w, cy).
        float[] points = new float[CURVE_SEGMENTS * 2];
        float cx = x + w / 2, cy = y + h / 2;
        for (int i = 0; i < CURVE_SEGMENTS; i++) {
            double a = 2 * Math.PI * i / CURVE_SEGMENTS;
            points[i * 2] = cx + (float) Math.cos(a) * w / 2;
            points[i * 2 + 1] = cy + (float) Math.sin(a) * h / 2;
        }
        return points;
    }

    private static float[] roundRectPoints(float x, float y, float w, float h, int radius) {
        // The radius is clamped to half the shorter side; for example, w = 40, h = 20 and radius
        // 15 give r = 10.
        float r = Math.min(radius, Math.min(w, h) / 2);
        int steps = CURVE_SEGMENTS / 4;
        // These are the corner centres, in order: top-right, bottom-right, bottom-left, top-left.
        float[] corners = { x + w - r, y + r, x + w - r, y + h - r, x + r, y + h - r, x + r, y + r };
        // 4 corners * 13 points * 2 floats = 104 floats.
        float[] points = new float[4 * (steps + 1) * 2];
        int n = 0;
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i <= steps; i++) {
                // Corner c sweeps from (c - 1) * 90 degrees to c * 90 degrees. The top-right
                // corner goes from -90 degrees (the top edge, since y is down) to 0 degrees (the
                // right edge), so the arcs join by straight sides.
                double a = Math.PI / 2 * (c - 1) + Math.PI / 2 * i / steps;
                points[n++] = corners[c * 2] + (float) Math.cos(a) * r;
                points[n++] = corners[c * 2 + 1] + (float) Math.sin(a) * r;
            }
        }
        return points;
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        // The shape is null here; stroke only passes it on to the gradient, which is also null.
        stroke(null, new float[] { x1, y1, x2, y2 }, false, null);
    }

    public void drawRect(float x, float y, float width, float height) {
        stroke(null, rectPoints(x, y, width, height), true, null);
    }

    public void fillRect(float x, float y, float width, float height) {
        fillConvex(rectPoints(x, y, width, height));
    }

    public void fill(float x, float y, float width, float height) {
        fillRect(x, y, width, height);
    }

    /**
     * Fills the rectangle with the pattern repeated over it, tinted by the current colour; the pattern's top-left
     * corner is offset by (offsetX, offsetY) from the rectangle's.
     */
    public void fillRect(float x, float y, float width, float height, Sprite pattern, float offsetX, float offsetY) {
        predraw();
        int w = pattern.getWidth();
        int h = pattern.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Binds the pattern's texture before the quads, and the pen colour tints it.
        pattern.bind();
        color.bind();
        float u = pattern.getOffsetX();
        float v = pattern.getOffsetY();
        // du and dv are texture units per pixel, taken from the part of the texture the sprite
        // spans.
        float du = pattern.getSpanX() / w;
        float dv = pattern.getSpanY() / h;
        // Moves the offset back by whole tiles so that the first tile starts at or before x. With
        // x = 0, offsetX = 10 and w = 32, ceil(10 / 32) = 1, so startX = -22 and tiles fall at
        // -22, 10, 42 and so on.
        float startX = x + offsetX - (float) Math.ceil(offsetX / w) * w;
        float startY = y + offsetY - (float) Math.ceil(offsetY / h) * h;
        GL11.glBegin(GL11.GL_QUADS);
        for (float ty = startY; ty < y + height; ty += h) {
            float top = Math.max(ty, y);
            float bottom = Math.min(ty + h, y + height);
            for (float tx = startX; tx < x + width; tx += w) {
                // Each tile is clipped to the rectangle, and the texture coordinates are cut to
                // match. The tile at tx = -22 with x = 0 gets left = 0 and s0 = u + 22 * du, so
                // the pattern does not stretch.
                float left = Math.max(tx, x);
                float right = Math.min(tx + w, x + width);
                float s0 = u + (left - tx) * du;
                float s1 = u + (right - tx) * du;
                float t0 = v + (top - ty) * dv;
                float t1 = v + (bottom - ty) * dv;
                GL11.glTexCoord2f(s0, t0);
                GL11.glVertex2f(left, top);
                GL11.glTexCoord2f(s0, t1);
                GL11.glVertex2f(left, bottom);
                GL11.glTexCoord2f(s1, t1);
                GL11.glVertex2f(right, bottom);
                GL11.glTexCoord2f(s1, t0);
                GL11.glVertex2f(right, top);
            }
        }
        GL11.glEnd();
        GlTexture.unbindCurrent();
        color.bind();
    }

    public void drawOval(float x, float y, float width, float height) {
        stroke(null, ovalPoints(x, y, width, height), true, null);
    }

    public void fillOval(float x, float y, float width, float height) {
        fillConvex(ovalPoints(x, y, width, height));
    }

    public void drawRoundRect(float x, float y, float width, float height, int radius) {
        stroke(null, roundRectPoints(x, y, width, height, radius), true, null);
    }

    public void fillRoundRect(float x, float y, float width, float height, int radius) {
        fillConvex(roundRectPoints(x, y, width, height, radius));
    }

    /** Outlines a size-by-size square at (x, y). */
    public void drawScaled(float x, float y, float size) {
        drawRect(x, y, size, size);
    }

    // images

    public void drawImage(Sprite sprite, float x, float y) {
        predraw();
        // The sprite is drawn with Color2.DEFAULT instead of the pen colour, and the pen colour is
        // bound again afterwards.
        sprite.draw(x, y, Color2.DEFAULT);
        color.bind();
    }

    public void drawSprite(Sprite sprite, float x, float y) {
        drawImage(sprite, x, y);
    }

    /** Copies the area of this surface at (x, y), as large as the sprite, into the sprite's texture. */
    public void copyArea(Sprite target, int x, int y) {
        predraw();
        target.getTexture().flush();
        int w = target.getWidth();
        // GL rows count from the bottom, so surface row y + row is GL row height - y - 1 - row.
        // Each copy writes one row into the texture bound to GL_TEXTURE_2D at (0, row), which puts
        // the top row at texture row 0. With height 100 and y = 10, row 0 is read from GL row 89.
        for (int row = 0; row < target.getHeight(); row++) {
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, row, x, height - y - 1 - row, w, 1);
        }
    }

    /** The colour drawn at (x, y). */
    public Color2 getPixel(int x, int y) {
        predraw();
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        // The y flip here matches the one in copyArea; with height 600, y = 0 reads GL row 599.
        GL11.glReadPixels(x, height - y - 1, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        // Masking with 0xFF turns the signed bytes into 0..255.
        return new Color2(pixel.get(0) & 0xFF, pixel.get(1) & 0xFF, pixel.get(2) & 0xFF, pixel.get(3) & 0xFF);
    }

    // text

    /** The font text is drawn with; null draws with the built-in font. */
    public void setFont(TextRenderer font) {
        this.font = font;
    }

    /** The font text is drawn with: the one set, else the built-in font. */
    public TextRenderer getFont() {
        if (font == null) {
            if (defaultFont == null) {
                defaultFont = new TextAtlas();
            }
            return defaultFont;
        }
        return font;
    }

    /** Draws the text with its top-left corner at (x, y); a null text draws nothing. */
    public void drawString(String text, float x, float y) {
        if (text == null) {
            return;
        }
        predraw();
        // A font that has been set is given the pen colour; the built-in font draws in the GL
        // colour that is bound just before it.
        if (font != null) {
            font.drawText(x, y, text, color);
        } else {
            if (defaultFont == null) {
                defaultFont = new TextAtlas();
            }
            color.bind();
            defaultFont.draw(text, x, y);
        }
        // Binds the pen colour again in case the font changed the GL colour.
        color.bind();
    }

    public void drawText(String text, float x, float y) {
        drawString(text, x, y);
    }

    // transform

    public void translate(float x, float y) {
        predraw();
        GL11.glTranslatef(x, y, 0);
    }

    /** Rotates by the angle in degrees around (x, y). */
    public void rotate(float x, float y, float angle) {
        predraw();
        // Translate, rotate, translate back: since GL multiplies onto the current matrix, this
        // turns points around (x, y) rather than around the origin.
        GL11.glTranslatef(x, y, 0);
        GL11.glRotatef(angle, 0, 0, 1);
        GL11.glTranslatef(-x, -y, 0);
    }

    public void scale(float x, float y) {
        predraw();
        GL11.glScalef(x, y, 1);
    }

    public void resetTransform() {
        predraw();
        GL11.glLoadIdentity();
    }

    /** Keeps the current transform for {@link #restore()}. */
    public void save() {
        predraw();
        GL11.glPushMatrix();
        saved++;
    }

    /** Goes back to the transform last saved, or to none if none is. */
    public void restore() {
        predraw();
        // When nothing is saved, the matrix is reset to the identity instead of popped, so save
        // and restore never pop past their own pushes.
        if (saved > 0) {
            GL11.glPopMatrix();
            saved--;
        } else {
            GL11.glLoadIdentity();
        }
    }

    // clip

    /** Limits drawing to the rectangle in surface coordinates (the transform does not apply). */
    public void setClip(int x, int y, int width, int height) {
        predraw();
        clip = new Rectangle2(x, y, width, height);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor counts from the bottom-left corner in window pixels, so the bottom edge is
        // height - y - h. With a surface height of 600, y = 100 and h = 50 give a scissor y of
        // 450.
        GL11.glScissor(x, this.height - y - height, width, height);
    }

    public void setClip(Rectangle2 rect) {
        if (rect == null) {
            clearClip();
        } else {
            // The coordinates are truncated to int, since the scissor works in whole pixels.
            setClip((int) rect.getX(), (int) rect.getY(), (int) rect.getWidth(), (int) rect.getHeight());
        }
    }

    public void setIntClip(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    public Rectangle2 getClip() {
        return clip;
    }

    /** Narrows the clip to its overlap with the rectangle. */
    public void clipRect(int x, int y, int width, int height) {
        if (clip == null) {
            setClip(x, y, width, height);
            return;
        }
        // Takes the intersection of the two rectangles; if they do not overlap, the width or
        // height clamps to 0, so nothing is drawn. Clip (0, 0, 100, 100) with (80, 80, 50, 50)
        // gives (80, 80, 20, 20).
        int left = Math.max(x, (int) clip.getX());
        int top = Math.max(y, (int) clip.getY());
        int right = Math.min(x + width, (int) (clip.getX() + clip.getWidth()));
        int bottom = Math.min(y + height, (int) (clip.getY() + clip.getHeight()));
        setClip(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    public void clearClip() {
        clip = null;
        predraw();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** Limits drawing to the rectangle in the current transform's coordinates (it turns and scales with them). */
    public void setFloatClip(float x, float y, float width, float height) {
        predraw();
        // A point is kept where a * x + b * y + d >= 0. Plane 0 keeps x >= left, plane 1 keeps x
        // <= left + width, and planes 2 and 3 do the same for y. GL transforms each equation by
        // the modelview matrix current at this call.
        clipPlane(GL11.GL_CLIP_PLANE0, 1, 0, -x);
        clipPlane(GL11.GL_CLIP_PLANE1, -1, 0, x + width);
        clipPlane(GL11.GL_CLIP_PLANE2, 0, 1, -y);
        clipPlane(GL11.GL_CLIP_PLANE3, 0, -1, y + height);
    }

    private static void clipPlane(int plane, double a, double b, double d) {
        DoubleBuffer equation = BufferUtils.createDoubleBuffer(4);
        // The z coefficient is 0, so depth never affects the clip.
        equation.put(a).put(b).put(0).put(d).flip();
        GL11.glClipPlane(plane, equation);
        GL11.glEnable(plane);
    }

    public void clearFloatClip() {
        predraw();
        GL11.glDisable(GL11.GL_CLIP_PLANE0);
        GL11.glDisable(GL11.GL_CLIP_PLANE1);
        GL11.glDisable(GL11.GL_CLIP_PLANE2);
        GL11.glDisable(GL11.GL_CLIP_PLANE3);
    }

    /** The built-in font: the printable ASCII glyphs of a java.awt font rendered once into one texture. */
    private static final class TextAtlas implements TextRenderer {
        /**
         * Covers the 95 printable ASCII codes from 32 to 126.
         */
        private static final char FIRST = 32;
        private static final char LAST = 126;

        private final int texture;
        private final int textureWidth;
        private final int textureHeight;
        private final int lineHeight;
        /**
         * These arrays hold the x of each glyph's cell in the texture and its advance width,
         * indexed by code - FIRST.
         */
        private final int[] offsets = new int[LAST - FIRST + 1];
        private final int[] widths = new int[LAST - FIRST + 1];

        TextAtlas() {
            Font awtFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
            // The 1 x 1 image exists only to get FontMetrics for the font.
            Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            FontMetrics metrics = probe.getFontMetrics(awtFont);
            probe.dispose();
            int total = 0;
            for (char c = FIRST; c <= LAST; c++) {
                offsets[c - FIRST] = total;
                widths[c - FIRST] = metrics.charWidth(c);
                // Cells are packed left to right in one row with a one-pixel gap; if the space is
                // 4 pixels wide, '!' starts at x = 5.
                total += widths[c - FIRST] + 1;
            }
            lineHeight = metrics.getHeight();
            // Both sizes are rounded up to powers of two, as textures in GL before 2.0 require; a
            // row 700 pixels wide gets a 1024-pixel texture.
            textureWidth = powerOfTwo(total);
            textureHeight = powerOfTwo(lineHeight);

            BufferedImage image = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(awtFont);
            g.setColor(java.awt.Color.WHITE);
            for (char c = FIRST; c <= LAST; c++) {
                // Drawing each glyph at y = ascent puts its baseline there, so a whole line fits
                // in the top lineHeight rows.
                g.drawString(String.valueOf(c), offsets[c - FIRST], metrics.getAscent());
            }
            g.dispose();

            ByteBuffer pixels = BufferUtils.createByteBuffer(textureWidth * textureHeight * 4);
            for (int y = 0; y < textureHeight; y++) {
                for (int x = 0; x < textureWidth; x++) {
                    int argb = image.getRGB(x, y);
                    // Converts packed ARGB to RGBA bytes: >> 16 gives red, >> 8 green, the low
                    // byte blue and >>> 24 alpha, and each cast keeps the low 8 bits.
                    pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            pixels.flip();
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            // Nearest filtering keeps glyph pixels sharp and stops neighbouring cells from
            // blending in.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, textureWidth, textureHeight, 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, pixels);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }

        private static int powerOfTwo(int n) {
            // Returns the smallest power of two that is at least n, and 1 for n <= 1.
            int p = 1;
            while (p < n) {
                p *= 2;
            }
            return p;
        }

        /** Draws in the current GL colour; newlines start a new line. */
        void draw(String text, float x, float y) {
            // For an empty text, end is -1, so nothing is drawn.
            draw(text, x, y, 0, text.length() - 1);
        }

        /** Draws the characters start to end of the text, each where it is in the whole text. */
        void draw(String text, float x, float y, int start, int end) {
            GlTexture.unbindCurrent();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glBegin(GL11.GL_QUADS);
            float cx = x;
            float cy = y;
            // v is the share of the texture height that one line uses; a lineHeight of 17 in a
            // 32-row texture gives about 0.53.
            float v = (float) lineHeight / textureHeight;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    cx = x;
                    cy += lineHeight;
                    continue;
                }
                // Any character outside 32..126, tab or non-ASCII for example, is drawn as '?'
                // with the width of '?'.
                if (c < FIRST || c > LAST) {
                    c = '?';
                }
                int w = widths[c - FIRST];
                // Characters outside start..end still advance the pen, so the drawn ones stay
                // where they are in the whole text.
                if (i < start || i > end) {
                    cx += w;
                    continue;
                }
                float u0 = (float) offsets[c - FIRST] / textureWidth;
                float u1 = (float) (offsets[c - FIRST] + w) / textureWidth;
                GL11.glTexCoord2f(u0, 0);
                GL11.glVertex2f(cx, cy);
                GL11.glTexCoord2f(u0, v);
                GL11.glVertex2f(cx, cy + lineHeight);
                GL11.glTexCoord2f(u1, v);
                GL11.glVertex2f(cx + w, cy + lineHeight);
                GL11.glTexCoord2f(u1, 0);
                GL11.glVertex2f(cx + w, cy);
                cx += w;
            }
            GL11.glEnd();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            // Leaves texturing off and no texture bound afterwards.
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }

        @Override
        public void drawPlainText(float x, float y, String text) {
            drawText(x, y, text, Color2.WHITE);
        }

        @Override
        public void drawText(float x, float y, String text, Color2 color) {
            drawTextBounded(x, y, text, color, 0, text.length() - 1);
        }

        @Override
        public void drawTextBounded(float x, float y, String text, Color2 color, int start, int end) {
            // Binds the colour first, because draw uses the current GL colour.
            color.bind();
            draw(text, x, y, start, end);
        }

        /** The width of the widest line. */
        @Override
        public int getTextWidth(String text) {
            int width = 0;
            int line = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    line = 0;
                    continue;
                }
                // Unknown characters are measured as '?', as in draw.
                line += widths[(c < FIRST || c > LAST ? '?' : c) - FIRST];
                width = Math.max(width, line);
            }
            return width;
        }

        @Override
        public int getTextHeight(String text) {
            // The line count is the number of newlines plus one, so an empty text is one line high
            // and a trailing newline adds one more line.
            int lines = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines++;
                }
            }
            return lines * lineHeight;
        }

        @Override
        public int getLineHeight() {
            return lineHeight;
        }
    }
}
