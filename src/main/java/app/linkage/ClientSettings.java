package app.linkage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's own settings (those not held by a module) and the folder its profiles are saved in.
 * A setting whose target is neither a module nor a {@link Registry} adds itself here when created.
 */
public class ClientSettings {
    /** System property naming the profile folder; "profiles" under the working directory by default. */
    public static final String FOLDER_PROPERTY = "linkage.profiles";
    /** The file in the folder that holds every profile. */
    public static final String PROFILE_FILE = "profiles.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final List<ReflectiveNode> settings = new ArrayList<>();
    private File folder;

    public ClientSettings() {
        this(new File(System.getProperty(FOLDER_PROPERTY, "profiles")));
    }

    public ClientSettings(File folder) {
        this.folder = folder;
    }

    public void add(ReflectiveNode setting) {
        settings.add(setting);
    }

    public List<ReflectiveNode> getAll() {
        return settings;
    }

    /** The folder the profiles are saved in. */
    public File getFolder() {
        return folder;
    }

    public void setFolder(File folder) {
        this.folder = folder;
    }

    /** Every setting as its JSON object ({@link ReflectiveNode#toJson()}). */
    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (ReflectiveNode setting : settings) {
            array.add(setting.toJson());
        }
        return array;
    }

    /** Gives each setting the entry of its name, if the array holds one. */
    public void applyJson(JsonArray array) {
        for (JsonElement element : array) {
            JsonObject json = element.getAsJsonObject();
            for (ReflectiveNode setting : settings) {
                if (setting.applyJson(json)) {
                    break;
                }
            }
        }
    }

    /** Writes the profiles (ProfileManager.toJson()) to the profile file, making the folder if needed. */
    public void saveProfiles(JsonObject profiles) {
        File file = new File(folder, PROFILE_FILE);
        try {
            Files.createDirectories(folder.toPath());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(profiles, out);
            }
        } catch (IOException e) {
            throw new ProfileException(file.getPath(), e);
        }
    }

    /** The profiles read from the profile file; null when there is no file yet. */
    public JsonObject loadProfiles() {
        File file = new File(folder, PROFILE_FILE);
        if (!file.isFile()) {
            return null;
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, JsonObject.class);
        } catch (IOException | RuntimeException e) {
            throw new ProfileException(file.getPath(), e);
        }
    }
}
