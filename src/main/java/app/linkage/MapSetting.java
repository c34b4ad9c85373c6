package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A setting that maps names to names (e.g. a text to show in place of another). Saved as
 * {key=value, ...}.
 */
public class MapSetting extends ReflectiveNode<Map<String, String>, Event> {
    private final String description;
    private final String detail;
    private Map<String, String> entries = new LinkedHashMap<>();

    public MapSetting(Object target, String name, String description, String detail) {
        super(target, name, null);
        this.description = description;
        this.detail = detail;
        setKey(new LinkedHashMap<>());
    }

    public static MapSetting create(Object target, String name, String description, String detail) {
        return new MapSetting(target, name, description, detail);
    }

    @Override
    public Map<String, String> getAngle() {
        return entries;
    }

    @Override
    public void setValue(Map<String, String> entries) {
        this.entries = new LinkedHashMap<>(entries);
    }

    /** Reads key=value pairs separated by commas (braces allowed, as a saved map is written). */
    @Override
    public void setText(String text) {
        Map<String, String> read = new LinkedHashMap<>();
        for (String pair : text.replace("{", "").replace("}", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                read.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        setValue(read);
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }
}
