package app.linkage;

import java.util.HashMap;

/**
 * The non-geometric data of one figure of a vector diagram: its label and its style properties
 * (fill, stroke, opacity...) as text.
 */
public class SvgStyle {
    public static final String ID = "id";
    public static final String FILL = "fill";
    public static final String STROKE = "stroke";
    public static final String OPACITY = "opacity";
    public static final String STROKE_WIDTH = "stroke-width";
    public static final String NONE = "none";

    private final String metaData;
    private final HashMap<String, String> properties = new HashMap<String, String>();

    public SvgStyle(String metaData) {
        this.metaData = metaData;
    }

    /** The label given to the figure in the document. */
    public String getMetaData() {
        return metaData;
    }

    public void setProperty(String name, String value) {
        if (value == null) {
            value = "";
        }
        properties.put(name, value);
    }

    /** The property's text, or null when it was never set. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public boolean isValid(String name) {
        String value = getProperty(name);
        return value != null && value.length() > 0 && !value.equals(NONE);
    }

    /** True if the property is a colour written as #rrggbb. */
    public boolean isColor(String name) {
        String value = getProperty(name);
        return value != null && value.startsWith("#") && value.length() == 7;
    }

    /** The id a url(#id) property refers to, or null. */
    public String getAsReference(String name) {
        String value = getProperty(name);
        if (value == null || !value.startsWith("url(#") || !value.endsWith(")")) {
            return null;
        }
        return value.substring(5, value.length() - 1);
    }

    public Color2 getAsColor(String name) {
        return new Color2(Integer.parseInt(getProperty(name).substring(1), 16));
    }

    /** The property as a number; units after the number are ignored, 0 when it has none. */
    public float getAsFloat(String name) {
        String value = getProperty(name);
        if (value == null) {
            return 0.0F;
        }
        int end = 0;
        while (end < value.length() && "+-.0123456789eE".indexOf(value.charAt(end)) >= 0) {
            end++;
        }
        try {
            return Float.parseFloat(value.substring(0, end));
        } catch (NumberFormatException e) {
            return 0.0F;
        }
    }
}
