package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import org.lwjgl.input.Keyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Something the user loads with a key: it has an identity ({@link #getKey()}) and the keys bound
 * to it (key codes; a mouse button b as -100 + b). A bound key pressed loads it ({@link #reset()}).
 */
public abstract class Loader {
    private final UUID key = UUID.randomUUID();
    private List<Integer> ids = new ArrayList<>();

    /** Identifies it among the entries of a list. */
    public UUID getKey() {
        return key;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = new ArrayList<>(ids);
    }

    /** Binds the one key. */
    public void setId(int id) {
        List<Integer> one = new ArrayList<>();
        one.add(id);
        setIds(one);
    }

    /** Loads it when the key is one of its keys; true then. */
    public boolean matches(int keyCode) {
        if (!ids.contains(keyCode)) {
            return false;
        }
        reset();
        return true;
    }

    /** Reads the keys from a JSON array of numbers, added to the keys it has or replacing them. */
    public void loadIds(JsonArray array, boolean append) {
        List<Integer> read = append ? new ArrayList<>(ids) : new ArrayList<>();
        for (JsonElement element : array) {
            read.add(element.getAsInt());
        }
        setIds(read);
    }

    public JsonArray toJsonArray() {
        JsonArray array = new JsonArray();
        for (Integer id : ids) {
            array.add(id);
        }
        return array;
    }

    /** The keys' names, separated by commas (a mouse button as MOUSE and its number). */
    public String toDisplayString() {
        StringBuilder text = new StringBuilder();
        for (Integer id : ids) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(id < 0 ? "MOUSE" + (id + 100) : Keyboard.getKeyName(id));
        }
        return text.toString();
    }

    /** Whether it is the one loaded now. */
    public abstract boolean isComplete();

    public abstract String getTitle();

    /** Loads it. */
    public abstract void reset();
}
