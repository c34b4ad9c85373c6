/*
 * Contract for objects that load their state from, and write it to, a Gson JsonObject.
 */
package app.linkage;

import com.google.gson.JsonObject;

public interface JsonSerializable {
    void readJson(JsonObject object);

    JsonObject toJson();
}
