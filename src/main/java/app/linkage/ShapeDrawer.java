/*
 * Draws Shape2 outlines and fills through a shared RenderContext and a ValueControl line buffer,
 * both taken once from ContextFactory when the class loads. Each public method records the texture
 * from GlTexture.getCurrent, unbinds it or flushes the sprite's texture, emits vertices, then
 * restores: if nothing was recorded it unbinds again, otherwise it flushes the recorded source.
 * Most fill paths hand the shape's sampler to drawEdges with a CoordinateTransform that maps each
 * sampled point; the stroke paths walk the flat point array in x,y pairs instead.
 */
package app.linkage;

import app.Point2;

public final class ShapeDrawer {

    private static RenderContext canvas;
    private static ValueControl lineBuffer;

    static {
        ShapeDrawer.canvas = ContextFactory.getStrategy();
        ShapeDrawer.lineBuffer = ContextFactory.getFactory();
    }

    /**
     * Draws the sampled mesh with no texture bound, passing every point through a NullTransform.
     */
    public static final void fillShapeOutline(final Shape2 shape) {
        if (!hasShape(shape)) {
            return;
        }
        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        GlTexture.unbindCurrent();

        drawEdges(shape, new NullTransform());
        
        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    /**
     * Delegates with a scale of 0.01 on both axes, unlike fillShape, which uses 1.0.
     */
    public static final void strokeShape(final Shape2 shape, final Sprite gl) {
        strokeShapeScaled(shape, gl, 0.01f, 0.01f);
    }

    public static final void strokeShapeScaled(final Shape2 shape, final Sprite gl,
                                               final float scaleX, final float scaleY) {
        if (!hasShape(shape)) {
            return;
        }

        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        gl.getTexture().flush();

        drawEdges(shape, new PointScaler(scaleX, scaleY, gl));

        shape.getPoints();
        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    /**
     * Unlike the fill methods this does not check hasShape; points are read as x,y pairs, so an
     * odd-length array throws, and a closed shape with no points fails when its first vertex is
     * repeated.
     */
    public static final void strokeShapeVertices(final Shape2 shape) {
        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        GlTexture.unbindCurrent();
        final float[] vertices = shape.getPoints();
        lineBuffer.reset();

        for (int i = 0; i < vertices.length; i += 2) {
            lineBuffer.setPosition(vertices[i + 0], vertices[i + 1]);
        }

        // Repeating the first vertex closes the outline.
        if (shape.closed()) {
            lineBuffer.setPosition(vertices[0], vertices[1]);
        }
        lineBuffer.show();
        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    public static final void strokeShapeWithCallback(final Shape2 tag,
                                                     final LayoutFactory factory) {
        final float[] vertices = tag.getPoints();

		final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        GlTexture.unbindCurrent();
        tag.getPoints();

        canvas.beginPrimitive(3);

        // For each vertex the layout is applied before the vertex is emitted, and the offset from
        // createShape is added to its coordinates.
        for (int i = 0; i < vertices.length; i += 2) {
            factory.createLayout(tag, vertices[i + 0], vertices[i + 1]).apply();

            final Point2 offset = factory.createShape(tag, vertices[i + 0], vertices[i + 1]);
            canvas.vertex(vertices[i + 0] + offset.x, vertices[i + 1] + offset.y);
        }

        // The closing vertex goes through the same layout and offset steps as the first.
        if (tag.closed()) {
            factory.createLayout(tag, vertices[0], vertices[1]).apply();
            final Point2 closingOffset = factory.createShape(tag, vertices[0], vertices[1]);
            canvas.vertex(vertices[0] + closingOffset.x, vertices[1] + closingOffset.y);
        }

        canvas.endPrimitive();
        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    public static final void fillShapeWithCallback(Shape2 tag, final Sprite gl, final float scaleX,
                                                   final float scaleY, final LayoutFactory factory) {
        if (!hasShape(tag)) {
            return;
        }

        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        gl.getTexture().flush();

        final float[] vertices = tag.getPoints();

        drawEdges(tag, new ScreenMapper(factory, vertices, scaleX, scaleY, gl));


        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    /**
     * No hasShape check here, so a shape without a sampler fails inside drawEdges.
     */
    public static final void fillShapeWithHandler(final Shape2 tag, final Sprite gl, final Projector projector) {
        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        gl.getTexture().flush();

        tag.getPoints();

        drawEdges(tag, new CoordinateMapper(projector));

        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    public static final void fillShape(final Shape2 tag, final Sprite gl) {
        fillShapeScaled(tag,gl,1.0f,1.0f);
    }

    static RenderContext getCanvas() {
        return ShapeDrawer.canvas;
    }

    /**
     * Emits three sampled points per sampler element between one beginPrimitive(4) and
     * endPrimitive; a transform that returns null leaves the sampled point unmoved, otherwise its
     * first two values are used.
     */
    private static final void drawEdges(Shape2 tag, final CoordinateTransform handler) {
        final Sampler2 mesh = tag.getSampler();

        canvas.beginPrimitive(4);

        for (int i = 0; i < mesh.size(); i++) {
            for (int j = 0; j < 3; j++) {
				final float[] resolve = mesh.sample(i,j);
				final float[] transform = handler.transform(tag, resolve[0], resolve[1]);
				if (transform == null) {
					canvas.vertex(resolve[0],resolve[1]);
				} else {
					canvas.vertex(transform[0], transform[1]);
				}
            }
        }
        canvas.endPrimitive();
    }

    /**
     * A missing sampler or one with zero elements means there is nothing to draw; a null shape
     * throws NullPointerException.
     */
    public static boolean hasShape(final Shape2 shape) {
        if (shape.getSampler() == null) {
            return false;
        }
        return shape.getSampler().size() != 0;
    }

    public static final void fillShapeScaled(final Shape2 shape, final Sprite gl,
                                             final float scaleX, final float scaleY) {
        if (!hasShape(shape)) {
            return;
        }

        final float[] vertices = shape.getPoints();
        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        gl.getTexture().flush();

        final float absX = shape.getMinX();
        final float absY = shape.getMinY();
        final float relW = shape.getMaxX() - absX;
        final float relH = shape.getMaxY() - absY;

        drawEdges(shape, new PointScaler(scaleX, scaleY, gl));

        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

    /**
     * The texture is unbound, then each sampled point goes through a ProjectionMapper built on
     * factory.
     */
    public static final void fillShapeWithShader(final Shape2 tag, final LayoutFactory factory) {
        if (!hasShape(tag)) {
            return;
        }

        final DataSource currentlyBoundTexture = GlTexture.getCurrent();
        GlTexture.unbindCurrent();

        tag.getPoints();

        drawEdges(tag, new ProjectionMapper(factory));

        if (currentlyBoundTexture == null) {
            GlTexture.unbindCurrent();
        } else {
            currentlyBoundTexture.flush();
        }
    }

}
