package app.linkage;

import java.util.ArrayList;

/**
 * A linear or radial gradient of a vector diagram: its stops, its geometry (x1, y1 to x2, y2, radius
 * for radial ones) and a colour table sampled from the stops.
 */
public class Gradient {
    private static final int TABLE_SIZE = 128;

    private final String name;
    private final boolean radial;
    private final ArrayList<ColorStop> stops = new ArrayList<ColorStop>();
    private AffineTransform transform = new AffineTransform();
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float r;
    private String parentName;
    private Color2[] table;

    public Gradient(String name, boolean radial) {
        this.name = name;
        this.radial = radial;
    }

    public String getName() {
        return name;
    }

    public boolean isRadial() {
        return radial;
    }

    public void setCurve(AffineTransform transform) {
        this.transform = transform;
    }

    public AffineTransform getCurve() {
        return transform;
    }

    public void setStart(float x1) {
        this.x1 = x1;
    }

    public void setWeight(float y1) {
        this.y1 = y1;
    }

    public void setEnd(float x2) {
        this.x2 = x2;
    }

    public void setOffset(float y2) {
        this.y2 = y2;
    }

    public void setScale(float r) {
        this.r = r;
    }

    public float getStart() {
        return x1;
    }

    public float getWeight() {
        return y1;
    }

    public float getEnd() {
        return x2;
    }

    public float getOffset() {
        return y2;
    }

    public float getScale() {
        return r;
    }

    /** Names the gradient whose stops this one uses (see {@link #inheritStops}). */
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void addStop(float position, Color2 color) {
        stops.add(new ColorStop(position, color));
    }

    /** Copies the stops of the named parent gradient from the diagram. */
    public void inheritStops(SceneGraph diagram) {
        if (parentName == null) {
            return;
        }
        Gradient parent = diagram.getGradient(parentName);
        if (parent == null) {
            ErrorLog.warn(parentName);
            return;
        }
        parent.inheritStops(diagram);
        stops.clear();
        stops.addAll(parent.stops);
    }

    /** The colour at a position 0..1 between the stops. */
    public Color2 colorAt(float p) {
        if (stops.isEmpty()) {
            return new Color2(0, 0, 0, 0);
        }
        ColorStop first = stops.get(0);
        if (p <= first.position) {
            return new Color2(first.color);
        }
        for (int i = 1; i < stops.size(); i++) {
            ColorStop a = stops.get(i - 1);
            ColorStop b = stops.get(i);
            if (p <= b.position) {
                float span = b.position - a.position;
                float t = span <= 0.0F ? 1.0F : (p - a.position) / span;
                return new Color2(a.color.red + (b.color.red - a.color.red) * t,
                        a.color.green + (b.color.green - a.color.green) * t,
                        a.color.blue + (b.color.blue - a.color.blue) * t,
                        a.color.alpha + (b.color.alpha - a.color.alpha) * t);
            }
        }
        return new Color2(stops.get(stops.size() - 1).color);
    }

    /** Samples the stops into the colour table and returns it. */
    public Color2[] getTable() {
        table = new Color2[TABLE_SIZE];
        for (int i = 0; i < TABLE_SIZE; i++) {
            table[i] = colorAt(i / (float) (TABLE_SIZE - 1));
        }
        return table;
    }
}
