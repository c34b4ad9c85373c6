package app.linkage;

import java.util.ArrayList;

/**
 * A diagram whose figures morph through the matching figures (same label) of further diagrams, one step
 * per unit of time, wrapping round to the first.
 */
public class LinkedParameterSet extends SceneGraph {

    public LinkedParameterSet(SceneGraph base) {
        super(base.getWidth(), base.getHeight());
        for (int i = 0; i < base.getFigureCount(); i++) {
            EventContext figure = base.getFigure(i);
            add(new EventContext(figure.getPriority(), new MorphShape(figure.getSource()), figure.getTarget(),
                    figure.getContext()));
        }
    }

    /** Adds a diagram as the next step; each of its figures joins the figure with the same label. */
    public void assignFrom(SceneGraph step) {
        if (step.getFigureCount() != getFigureCount()) {
            throw new IllegalArgumentException(step.getFigureCount() + " != " + getFigureCount());
        }
        for (int i = 0; i < step.getFigureCount(); i++) {
            EventContext figure = step.getFigure(i);
            String label = figure.getTarget().getMetaData();
            for (int j = 0; j < getFigureCount(); j++) {
                EventContext existing = getFigure(j);
                if (existing.getTarget().getMetaData().equals(label)) {
                    ((MorphShape) existing.getSource()).addShape(figure.getSource());
                    break;
                }
            }
        }
    }

    /** Moves every figure on by delta steps. */
    public void setAllValues(float delta) {
        for (int i = 0; i < getFigureCount(); i++) {
            ((MorphShape) getFigure(i).getSource()).advance(delta);
        }
    }

    /** A shape between two of its steps: every point is blended between the two outlines. */
    private static class MorphShape extends Shape2 {
        private final ArrayList<Shape2> shapes = new ArrayList<Shape2>();
        private float offset;

        MorphShape(Shape2 base) {
            shapes.add(base);
        }

        void addShape(Shape2 shape) {
            if (shape.getPoints().length != shapes.get(0).getPoints().length) {
                throw new IllegalArgumentException(shape.getPoints().length + " != " + shapes.get(0).getPoints().length);
            }
            shapes.add(shape);
            pointsDirty = true;
        }

        void advance(float delta) {
            offset += delta;
            int count = shapes.size();
            offset %= count;
            if (offset < 0) {
                offset += count;
            }
            pointsDirty = true;
        }

        @Override
        public boolean closed() {
            return shapes.get(0).closed();
        }

        @Override
        protected void createPoints() {
            int count = shapes.size();
            int from = (int) offset % count;
            int to = (from + 1) % count;
            float t = offset - (int) offset;
            float[] a = shapes.get(from).getPoints();
            float[] b = shapes.get(to).getPoints();
            points = new float[a.length];
            for (int i = 0; i < a.length; i++) {
                points[i] = a[i] + (b[i] - a[i]) * t;
            }
        }
    }
}
