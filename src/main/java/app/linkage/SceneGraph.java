package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A loaded vector diagram: its size, its figures in drawing order, its gradients and pattern links.
 */
public class SceneGraph {
    private final float width;
    private final float height;
    private final ArrayList<EventContext> figures = new ArrayList<EventContext>();
    private final HashMap<String, Gradient> gradients = new HashMap<String, Gradient>();
    private final HashMap<String, String> patterns = new HashMap<String, String>();

    public SceneGraph(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void add(EventContext figure) {
        figures.add(figure);
    }

    public int getFigureCount() {
        return figures.size();
    }

    public EventContext getFigure(int index) {
        return figures.get(index);
    }

    /** The figure whose id (or label) is the given one, or null. */
    public EventContext getEntry(String id) {
        for (int i = 0; i < figures.size(); i++) {
            SvgStyle style = figures.get(i).getTarget();
            if (id.equals(style.getProperty(SvgStyle.ID)) || id.equals(style.getMetaData())) {
                return figures.get(i);
            }
        }
        return null;
    }

    /** Records that the pattern with this id uses the image at href. */
    public void putString(String id, String href) {
        patterns.put(id, href);
    }

    public void putBounds(String name, Gradient gradient) {
        gradients.put(name, gradient);
    }

    public Gradient getGradient(String name) {
        return gradients.get(name);
    }

    /** Draws every figure: its fill (a colour or a gradient) and then its outline, as its style says. */
    public void render(Graphics g) {
        for (int i = 0; i < figures.size(); i++) {
            EventContext figure = figures.get(i);
            Shape2 shape = figure.getSource();
            SvgStyle style = figure.getTarget();
            float opacity = style.isValid(SvgStyle.OPACITY) ? style.getAsFloat(SvgStyle.OPACITY) : 1.0F;
            if (style.isColor(SvgStyle.FILL)) {
                Color2 color = style.getAsColor(SvgStyle.FILL);
                color.alpha = opacity;
                g.setColor(color);
                g.fill(shape);
            } else if (style.getAsReference(SvgStyle.FILL) != null) {
                Gradient gradient = gradients.get(style.getAsReference(SvgStyle.FILL));
                if (gradient != null) {
                    fillGradient(g, shape, gradient, figure.getContext());
                }
            }
            if (style.isColor(SvgStyle.STROKE)) {
                Color2 color = style.getAsColor(SvgStyle.STROKE);
                color.alpha = opacity;
                g.setColor(color);
                g.setLineWidth(style.isValid(SvgStyle.STROKE_WIDTH) ? style.getAsFloat(SvgStyle.STROKE_WIDTH) : 1.0F);
                g.draw(shape);
            }
        }
    }

    /** Linear gradients run from their first to their last point; radial ones along their radius. */
    private static void fillGradient(Graphics g, Shape2 shape, Gradient gradient, AffineTransform figureTransform) {
        float[] points;
        if (gradient.isRadial()) {
            points = new float[] {gradient.getStart(), gradient.getWeight(),
                    gradient.getStart() + gradient.getScale(), gradient.getWeight()};
        } else {
            points = new float[] {gradient.getStart(), gradient.getWeight(), gradient.getEnd(), gradient.getOffset()};
        }
        AffineTransform transform = new AffineTransform(figureTransform, gradient.getCurve());
        transform.transformPoints(points, 0, points, 0, 2);
        g.fill(shape, new LinearGradient(points[0], points[1], gradient.colorAt(0.0F),
                points[2], points[3], gradient.colorAt(1.0F), false));
    }
}
