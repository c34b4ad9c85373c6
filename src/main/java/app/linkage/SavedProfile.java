/*
 * Holds one saved profile (location, title, a JSON data snapshot, entries, state, timestamp and
 * note), converts it to and from Gson JSON, and pushes its data into the modules reached through
 * AppController2.instance. initialize captures the modules' current output into data, toJson
 * writes the profile out, fromJson reads one back into this instance, and applyState loads data
 * into the modules again, so data must be set before toJson or applyState run. Every JSON key and
 * format string comes from a private static accessor that calls a lazily linked MutableCallSite
 * kept in one slot of CallSiteLinkage.cells. On its first call a site runs linkAndInvoke, which
 * turns the trailing long key into a reflected member through decodeIndex and the cache arrays and
 * then rebinds the site to that member's handle, so later calls go straight to it.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Subclass of Loader whose overrides tie the Loader operations to the profile list: isComplete
 * asks whether this instance is the current profile, reset activates it, and setIds drops very
 * negative ids before the base class stores them.
 */
public class SavedProfile extends Loader {

    /**
     * Starts as a fresh random UUID for every new instance; fromJson replaces it only when the key
     * is present and not JSON null, and toJson always writes it.
     */
    private UUID uuid = UUID.randomUUID();

    /**
     * Kept as plain text in memory; only the JSON form is base64 encoded behind a prefix, which
     * toJson adds and fromJson strips.
     */
    private String location;
    private String title;
    /**
     * Set only by the constructors and setEnabled; neither toJson nor fromJson touches it, so it
     * does not survive a save and reload.
     */
    private boolean enabled;
    /**
     * Stays null until fromJson finds an object, initialize builds a snapshot or setData is
     * called; toJson and applyState dereference it without a check, so one of those must run
     * first.
     */
    private JsonObject data;
    /**
     * Unlike enabled, this flag is part of the JSON form and is restored by fromJson.
     */
    private boolean active;
    /**
     * Milliseconds since the epoch; the constructors and initialize set it to the current time,
     * and fromJson overwrites it with the stored value.
     */
    private long timestamp;
    /**
     * Only reachable through getRank and setRank; it is not written to or read from JSON.
     */
    private int rank;
    /**
     * Optional; toJson writes it only when non-null, and both fromJson and applyState can replace
     * it.
     */
    private String note;

    /**
     * Starts as an empty object so pushEntries and getEntryList work on a profile that was never
     * loaded; fromJson and loadEntries replace the reference.
     */
    private JsonObject entries = new JsonObject();
    /**
     * Starts as an empty object so pushSettings has something to apply before fromJson or
     * loadSettings replaces it.
     */
    private JsonObject state = new JsonObject();

    /**
     * Static, so one flag is shared by all profiles; it is false until setVerbose changes it.
     */
    private static boolean verbose;

    /**
     * Each slot starts as a String (pending, not yet decoded) or an already known Class, and is
     * overwritten with the resolved Class, Field or Method the first time it is needed; slots are
     * picked by the top bits of a key (key >>> 46), so any key must map to 0..4.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Parallel to cache: holds the decoded text of each slot, filled by decodeIndex on first use,
     * except slot 1, which initCache fills directly.
     */
    private static final String[] cacheNames = new String[5];

    static {
        // Fills the two lookup arrays before any accessor can link a call site, since decodeIndex,
        // resolveClass, resolveField and resolveMethod all read them.
        initCache();

        if (isVerbose()) {
            setVerbose(true);
        }
    }

    /**
     * Delegates with enabled set to false; data is left null, so the new profile needs fromJson,
     * initialize or setData before it can be saved or applied.
     */
    public SavedProfile(String location, String title) {
        this(location, title, false);
    }

    /**
     * Stores the three given values and stamps the creation time; data, note and the other fields
     * keep their declared defaults.
     */
    public SavedProfile(String location, String title, boolean enabled) {
        this.location = location;
        this.title = title;
        this.enabled = enabled;

        this.resetTimestamp();
    }

    /**
     * Fills this instance from a stored profile object and returns this so the call can be chained
     * after construction; a key that is absent or holds JSON null leaves the matching field as it
     * was, except timestamp, which is checked only for presence.
     */
    public SavedProfile fromJson(JsonObject profile) {
        // Each read uses three key strings (presence, null check, value), each from its own
        // accessor and call site; a malformed UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        if (profile.get(readUuidKeyPresent(4589, 349671545163842L)) != null && !profile.get(readUuidKeyNull(4590, 349671545163842L)).isJsonNull()) {
            this.uuid = UUID.fromString(profile.get(readUuidKeyValue(4591, 349671545163842L)).getAsString());
        }

        if (profile.get(readLocationKeyPresent(4592, 349671545163842L)) != null && !profile.get(readLocationKeyNull(4593, 349671545163842L)).isJsonNull()) {
            this.location = profile.get(readLocationKeyValue(4594, 349671545163842L)).getAsString();
            // Only values beginning with the prefix are decoded; any other value is kept as it is,
            // which also accepts plain stored locations.
            if (this.location.startsWith(locationPrefix(4595, 349671545163842L))) {
                // String.split treats the separator as a regular expression and element 1 is the
                // text after its first match; a prefixed value with no match leaves one element,
                // so index 1 throws ArrayIndexOutOfBoundsException.
                this.location = Codec.base64Decode(this.location.split(locationSeparator(4596, 349671545163842L))[1]);
            }
        }

        if (profile.get(readTitleKeyPresent(4597, 349671545163842L)) != null && !profile.get(readTitleKeyNull(4598, 349671545163842L)).isJsonNull()) {
            this.title = profile.get(readTitleKeyValue(4599, 349671545163842L)).getAsString();
        }

        if (profile.get(readActiveKeyPresent(4600, 349671545163842L)) != null && (!profile.get(readActiveKeyNull(4601, 349671545163842L)).isJsonNull())) {
            this.active = profile.get(readActiveKeyValue(4602, 349671545163842L)).getAsBoolean();
        }

        // Data is taken only when it is a JSON object; any other element type leaves the previous
        // data in place, and none of the nested reads below happen.
        if (profile.get(readDataKeyPresent(4603, 349671545163842L)) != null && !profile.get(readDataKeyNull(4604, 349671545163842L)).isJsonNull() && profile.get(readDataKeyObject(4605, 349671545163842L)).isJsonObject()) {
            // The parsed object itself becomes this.data, so the nested reads and writes below
            // change the same object the caller passed in.
            this.data = profile.get(readDataKeyValue(4606, 349671545163842L)).getAsJsonObject();

            // When the id array is present, the id module's convert output is stored back into
            // data under a second key, which may replace an existing value there.
            if (this.data.has(readIdKeyHas(4607, 349671545163842L))) {
                JsonArray ids = AppController2.instance.getIdModule().convert(this.data.get(readIdKeyValue(4608, 349671545163842L)).getAsJsonArray());
                this.data.add(readIdKeyStore(4609, 349671545163842L), ids);
            }

            if (this.data.get(readLoaderIdsKeyPresent(4610, 349671545163842L)) != null && !this.data.get(readLoaderIdsKeyNull(4611, 349671545163842L)).isJsonNull()) {
                // Hands the stored id array to Loader.loadIds with false as the second argument;
                // this runs only when that key holds a non-null value.
                this.loadIds(this.data.get(readLoaderIdsKeyValue(4612, 349671545163842L)).getAsJsonArray(), false);
            }

            if (this.data.has(readEntriesKeyHas(4613, 349671545163842L))) {
                // The entries object is taken from data itself, not copied, so later changes
                // through entries also show up inside data.
                this.entries = this.data.getAsJsonObject(readEntriesKeyValue(4614, 349671545163842L));
            }

            if (this.data.has(readStateKeyHas(4615, 349671545163842L))) {
                // Same aliasing as entries: state and data share one object after this line.
                this.state = this.data.getAsJsonObject(readStateKeyValue(4616, 349671545163842L));
            }
        }

        // Only presence is checked here, so a JSON null under this key reaches getAsLong, which
        // throws UnsupportedOperationException for a Gson JsonNull.
        if (profile.get(readTimestampKeyPresent(4617, 349671545163842L)) != null) {
            this.setTimestamp(profile.get(readTimestampKeyValue(4618, 349671545163842L)).getAsLong());
        }

        if (profile.get(readNoteKeyPresent(4619, 349671545163842L)) != null && !profile.get(readNoteKeyNull(4620, 349671545163842L)).isJsonNull()) {
            this.note = profile.get(readNoteKeyValue(4621, 349671545163842L)).getAsString();
        }

        // Returns the same instance that was modified, not a new profile.
        return this;
    }

    /**
     * Builds a new object holding the save output of six modules, each under its own key;
     * initialize uses it as the starting data, and applyState later feeds the matching sections
     * back through each module's load.
     */
    public JsonObject snapshotConfig() {
        JsonObject config = new JsonObject();
        config.add(snapshotEntryKey(4580, 349671545163842L), AppController2.instance.getEntryModule().save());
        config.add(snapshotObjectKey(4581, 349671545163842L), AppController2.instance.getObjectModule().save());
        config.add(snapshotIdKey(4582, 349671545163842L), AppController2.instance.getIdModule().save());
        config.add(snapshotArrayKey(4583, 349671545163842L), AppController2.instance.getArrayModule().save());
        config.add(snapshotUuidKey(4584, 349671545163842L), AppController2.instance.getUuidModule().save());
        config.add(snapshotPlayerKey(4585, 349671545163842L), AppController2.instance.getPlayerModule().save());
        return config;
    }

    public void pushEntries() {
        // Passes the entries object to the entry module; applyState calls this only when the
        // entries option is enabled.
        AppController2.instance.getEntryModule().applyEntries(entries);
    }

    public void pushSettings() {
        // Applies the stored state object through the entry module; nothing in this class calls
        // it.
        AppController2.instance.getEntryModule().applyState(state);
    }

    public List<ProfileEntry> getEntryList() {
        // Converts the entries object into ProfileEntry values through the entry module without
        // changing entries.
        return AppController2.instance.getEntryModule().readEntries(entries);
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getFormattedTime() {
        // The pattern comes from an accessor and the instant is converted with the system default
        // zone, so one timestamp formats differently on machines in different zones; for example
        // timestamp 0 is midnight UTC on 1970-01-01, which becomes 02:00 local time in a UTC+2
        // zone before formatting.
        DateTimeFormatter format = DateTimeFormatter.ofPattern(timePattern(4631, 349671545163842L));
        LocalDateTime datetime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this.timestamp), ZoneId.systemDefault());
        return format.format(datetime);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    private void resetTimestamp() {
        // Uses wall-clock milliseconds, so the value can move backwards if the system clock is
        // changed.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Produces a new object, but writes the Loader id array into this.data itself before adding
     * data to the output, so data is changed by every call and the result shares the same data
     * object; enabled and rank are not written.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.addProperty(writeUuidKey(4622, 349671545163842L), this.uuid.toString());
        // Stores the prefix followed by the base64 form of the location; fromJson strips a leading
        // prefix and decodes the part after the separator.
        json.addProperty(writeLocationKey(4623, 349671545163842L), writeLocationPrefix(4624, 349671545163842L) + Codec.base64Encode(this.location));
        json.addProperty(writeTitleKey(4625, 349671545163842L), this.title);
        // Refreshes the id array from Loader.toJsonArray on each call, so repeated saves overwrite
        // that key instead of adding a new one.
        this.data.add(writeLoaderIdsKey(4626, 349671545163842L), this.toJsonArray());
        json.add(writeDataKey(4627, 349671545163842L), this.data);
        json.addProperty(writeActiveKey(4628, 349671545163842L), this.active);
        json.addProperty(writeTimestampKey(4629, 349671545163842L), this.timestamp);

        // The note key is left out entirely when note is null, which fromJson treats the same as
        // an absent note.
        if (this.note != null) {
            json.addProperty(writeNoteKey(4630, 349671545163842L), this.note);
        }

        return json;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public JsonObject getData() {
        return data;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns the raw stored title, while getTitle returns the formatted display line that Loader
     * callers see.
     */
    public String getTitle2() {
        return this.title;
    }

    @Override
    public boolean isComplete() {
        // True only when the profile list's current profile equals this one, so whether a profile
        // counts as complete depends on which profile is active.
        return AppController2.instance.getProfiles().getCurrent().equals(this);
    }

    @Override
    public String getTitle() {
        // Fills a six-argument format string: the accent style four times, the Loader display
        // string and the location, in that order; the order must match the placeholders in the
        // format string.
        return String.format(displayFormat(4632, 349671545163842L),
                ChatStyle.ACCENT, ChatStyle.ACCENT,
                this.toDisplayString(), ChatStyle.ACCENT,
                ChatStyle.ACCENT, this.getLocation());
    }

    @Override
    public void reset() {
        // Activates this profile through the profile list instead of clearing any fields.
        AppController2.instance.getProfiles().activate(this);
    }

    @Override
    public void setIds(List<Integer> ids) {
        // Drops every id at or below -99 and keeps all others in their original order; for -99,
        // -99 + 100 = 1, which is at most 1, so it is skipped, while -98 gives 2 and is kept, as
        // is any non-negative id; a null element would throw when unboxed.
        List<Integer> filteredIds = new ArrayList<>();
        for (Integer id : ids) {
            if (id < 0 && id + 100 <= 1) {
                continue;
            }

            filteredIds.add(id);
        }

        super.setIds(filteredIds);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }

    /**
     * Resets the profile to the modules' current live state: default title, current time, a new
     * module snapshot as data, then the entries and state captured and stored into data; data must
     * be assigned before the two add calls, which need it non-null.
     */
    public void initialize() {
        this.title = defaultTitle(4586, 349671545163842L);
        this.resetTimestamp();
        this.data = this.snapshotConfig();
        this.loadEntries();
        // Stores the same entries object in data that the field refers to, so the two stay linked
        // until one is replaced.
        this.data.add(initEntriesKey(4587, 349671545163842L), this.entries);
        this.loadSettings();
        this.data.add(initStateKey(4588, 349671545163842L), this.state);
    }

    public void loadEntries() {
        // Replaces the entries reference with the entry module's current output; called alone,
        // outside initialize, it does not update the copy already stored in data.
        this.entries = AppController2.instance.getEntryModule().saveEntries();
    }

    private void loadSettings() {
        // Replaces the state reference from the entry module; only initialize calls it, which then
        // stores the result into data.
        this.state = AppController2.instance.getEntryModule().saveState();
    }

    /**
     * Loads each stored section of data back into its module, skipping any key that is absent or
     * JSON null, then pushes entries, refreshes the entry module and all HUD widgets, loads
     * players and finally takes the note from data; data must be non-null.
     */
    public void applyState() {
        if (this.data.get(applyEntryKeyPresent(4559, 349671545163842L)) != null && !this.data.get(applyEntryKeyNull(4560, 349671545163842L)).isJsonNull()) {
            // The entry, id, array, uuid and player sections must be JSON arrays and the object
            // section a JSON object, or the getAs call throws.
            AppController2.instance.getEntryModule().load(this.data.get(applyEntryKeyRead(4561, 349671545163842L)).getAsJsonArray());
        }

        if (this.data.get(applyObjectKeyPresent(4562, 349671545163842L)) != null && !this.data.get(applyObjectKeyNull(4563, 349671545163842L)).isJsonNull()) {
            AppController2.instance.getObjectModule().load(this.data.get(applyObjectKeyRead(4564, 349671545163842L)).getAsJsonObject());
        }

        if (this.data.get(applyIdKeyPresent(4565, 349671545163842L)) != null && !this.data.get(applyIdKeyNull(4566, 349671545163842L)).isJsonNull()) {
            AppController2.instance.getIdModule().load(this.data.get(applyIdKeyRead(4567, 349671545163842L)).getAsJsonArray());
        }

        if (this.data.get(applyArrayKeyPresent(4568, 349671545163842L)) != null && !this.data.get(applyArrayKeyNull(4569, 349671545163842L)).isJsonNull()) {
            AppController2.instance.getArrayModule().load(this.data.get(applyArrayKeyRead(4570, 349671545163842L)).getAsJsonArray());
        }

        if (this.data.get(applyUuidKeyPresent(4571, 349671545163842L)) != null && !this.data.get(applyUuidKeyNull(4572, 349671545163842L)).isJsonNull()) {
            JsonArray uuids = this.data.get(applyUuidKeyRead(4573, 349671545163842L)).getAsJsonArray();
            AppController2.instance.getUuidModule().load(uuids);
        }

        // Entries are pushed only when the entries option is on; the refresh below runs either
        // way.
        if (AppController2.instance.getOptions().entriesToggle.isEnabled()) {
            this.pushEntries();
        }

        // Runs after all module loads and the entries push so the refresh and the widget redraw
        // see the new data, and before players, which are loaded afterwards.
        AppController2.instance.getEntryModule().refresh();
        GameHud.refreshAllWidgets();

        if (this.data.get(applyPlayerKeyPresent(4574, 349671545163842L)) != null && !this.data.get(applyPlayerKeyNull(4575, 349671545163842L)).isJsonNull()) {
            // Players are loaded only when the key holds a value and the players option is on;
            // otherwise the player module keeps its current contents.
            if (AppController2.instance.getOptions().playersToggle.isEnabled()) {
                JsonArray players = this.data.get(applyPlayerKeyRead(4576, 349671545163842L)).getAsJsonArray();
                // The stored array is wrapped as the single element of a new outer array, so the
                // player module receives a one-element array whose element is the saved player
                // list.
                JsonArray names = new JsonArray();
                names.add(players);
                AppController2.instance.getPlayerModule().load(names);
            }
        }

        if (this.data.get(applyNoteKeyPresent(4577, 349671545163842L)) != null && !this.data.get(applyNoteKeyNull(4578, 349671545163842L)).isJsonNull()) {
            // Overwrites the note field from data, so a note stored only at top level by toJson is
            // not what applyState uses.
            this.note = this.data.get(applyNoteKeyRead(4579, 349671545163842L)).getAsString();
        }
    }

    public static boolean isVerbose() {
        // Reads the static flag shared by every profile.
        return SavedProfile.verbose;
    }

    public static boolean isNotVerbose() {
        // Returns the inverse of isVerbose: true when the flag is false.
        boolean current = isVerbose();
        try {
            if (!current) {
                return true;
            }
            return false;
        } catch (ProfileException e) {
            throw passThrough(e);
        }
    }

    public static void setVerbose(boolean verbose) {
        // Changes the flag for all profiles at once, since it is static.
        SavedProfile.verbose = verbose;
    }

    private static ProfileException passThrough(ProfileException e) {
        // Returns its argument unchanged, so the caller's throw rethrows the same exception
        // object.
        return e;
    }

    private static void initCache() {
	    // Seeds the lookup table: slot 1 already holds the Class for int with its name recorded,
	    // and every other slot holds a String that decodeIndex turns into a member spec on first
	    // use.
	    final Object[] c = cache;
		c[0] = "";
		c[1] = int.class; cacheNames[1] = "java/lang/Integer";
		c[2] = "";
		c[3] = "";
		c[4] = "";

   }

    // Links a dynamic call site to a collector that resolves its target on first use.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts with a target built from the handle of linkAndInvoke's type: asCollector
        // packs all call arguments into one Object array, insertArguments puts lookup, the site,
        // the name and the type in front, and explicitCastArguments adapts the result to the
        // site's own type, so the first call on the site runs the linker.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // The failure message carries the site name and type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // The marker characters split the work in two: four of them pick a field accessor
        // (instance getter, instance setter, static getter, static setter) resolved with
        // resolveField, and any other character picks a method resolved with resolveMethod, found
        // as virtual for one marker, static for another and special for the rest.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00fa' && kind != '\u00d6' && kind != '\u00fd' && kind != '\u00d1') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00dd') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == 'a') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    // findSpecial uses the owner itself as the special caller, so the handle calls
                    // that exact implementation without virtual dispatch; the lookup must have
                    // private access to the owner for this to succeed.
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class memberType = field.getType();
                if (kind == '\u00fa') {
                    handle = lookup.findGetter(owner, memberName, memberType);
                } else if (kind == '\u00d6') {
                    handle = lookup.findSetter(owner, memberName, memberType);
                } else if (kind == '\u00fd') {
                    handle = lookup.findStaticGetter(owner, memberName, memberType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, memberType);
                }
            }
            // Adds an ignored long parameter in the last position so the handle accepts the
            // trailing key that every call site passes; for a site of type (int, long) to String
            // the member sees only the int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any lookup or access failure becomes a RuntimeException whose message names the
            // exception class, the field or method that was found, if any, and the original
            // message; the original exception is not attached as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // The last argument carries the key of the member to link.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The key is always the last call argument, boxed to Long by the collector; any other
            // last argument type makes this cast throw ClassCastException.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Rebinding the site means this linker runs once per site; every later call goes
            // straight to the resolved member handle.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call still needs a result, so the resolved handle is invoked here with the
            // collected arguments spread back out.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unchanged and unwrapped.
            throw rethrow(thrown);
        }
    }

    private static Class resolveClass(long key) {
        // decodeIndex runs first so cacheNames holds the class name before Class.forName reads it.
        int index = decodeIndex(key);
        Object cached = cache[index];
        Class type;
        try {
            // A String slot still needs loading; once loaded, the Class replaces the String so
            // later calls take the direct return below.
            if (cached instanceof String) {
                type = Class.forName(cacheNames[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the message of the loading failure is kept; the original exception is not
            // attached.
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    private static Field resolveField(long key) {
        // The decoded spec has three parts split by the char with code 8: the owner's key in base
        // 36, the field name, and the field type's key in base 36; both keys are resolved through
        // resolveClass, which can decode further slots.
        int index = decodeIndex(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = cacheNames[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String fieldName = spec.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            // Searches the owner first, then the interfaces of that class recursively, then each
            // superclass, stopping with a RuntimeException after java.lang.Object has been
            // searched.
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    // The found Field replaces the spec in the cache, so the search runs once per
                    // slot.
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Field inherited = findField(interfaces[n], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A class without a superclass (such as an interface) continues from the class
                // resolved by a fixed key, so the walk can still reach java.lang.Object and end.
                if (current == null) {
                    current = resolveClass(251344700337795L);
                }
            }
        }
        return (Field) cached;
    }

    private static Method resolveMethod(long key) {
        // The decoded spec is the owner key, the method name, then one or more type keys, each
        // ending with the char with code 8; every type but the last is a parameter and the last is
        // the return type.
        int index = decodeIndex(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = cacheNames[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String methodName = spec.substring(start, end);
            // Counts the type entries by counting separators after the name; for a spec ending in
            // two separator-terminated types the loop runs three times, leaving typeCount at 2 and
            // parameterCount at 1.
            int typeCount = -1;
            int position = end;
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // The last type in the spec is the return type.
            Class returnType = null;
            int next = end + 1;
            for (int n = 0; n < typeCount; n++) {
                int separator = spec.indexOf(8, next);
                // Each parsed class is written to returnType and, while n is below parameterCount,
                // also to the parameter array, so returnType ends up holding the last entry.
                returnType = resolveClass(Long.parseLong(spec.substring(next, separator), 36));
                if (n < parameterCount) {
                    parameterTypes[n] = returnType;
                }
                next = separator + 1;
            }
            Class current = owner;
            // First pass: declared methods of the owner and each superclass up to
            // java.lang.Object, matched by name, exact return type and exact parameter types.
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(251344700337795L);
                    break;
                }
            }
            // Second pass, reached only when the class chain had no match: the interfaces of the
            // owner and of each superclass, each searched recursively through findMethod.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Method method = findMethod(interfaces[n], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(251344700337795L);
                }
            }
            // The failure message lists owner, return type, name and parameter types separated by
            // commas, e.g. two parameters of int and long give (int, long).
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int n = 0;
            while (n < parameterCount) {
                buffer.append(parameterTypes[n].getName());
                if (++n < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        // Matches only fields declared directly on this class, of any access level, by name and by
        // identical type; inherited fields are left to the callers' walks.
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
        // Matches by name, identical return type, equal parameter count and identical type at each
        // position; the first declared method passing all checks wins, and null means none
        // matched.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == count) {
                    int n = 0;
                    while (true) {
                        if (n >= count) {
                            return method;
                        }
                        if (types[n] != parameterTypes[n]) {
                            break;
                        }
                        n++;
                    }
                }
            }
        }
        return null;
    }

    // Searches the type and, recursively, its interfaces.
    private static Field findField(Class owner, String name, Class type) {
        // Depth-first: the type's own declared fields are checked before any interface, and
        // interfaces are visited in getInterfaces order.
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Field inherited = findField(interfaces[n], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Searches the type and, recursively, its interfaces.
    private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
        // Same depth-first order as findField, applied to declared methods.
        Method method = findDeclaredMethod(owner, name, returnType, count, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Method inherited = findMethod(interfaces[n], name, returnType, count, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Decodes the cached member spec at the index carried in the key, once.
    private static int decodeIndex(long key) {
        // The slot index is the key shifted right by 46 bits.
        int index = (int) (key >>> 46);
        // A slot already decoded, or one that was never a pending String, is returned without
        // work, so each slot is decoded at most once.
        if (cacheNames[index] != null) {
            return index;
        }
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 of the key pick one of 64 shift values; the default covers the value 63.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 35;
                break;
            case 1:
                shift = 38;
                break;
            case 2:
                shift = 51;
                break;
            case 3:
                shift = 29;
                break;
            case 4:
                shift = 60;
                break;
            case 5:
                shift = 48;
                break;
            case 6:
                shift = 36;
                break;
            case 7:
                shift = 49;
                break;
            case 8:
                shift = 15;
                break;
            case 9:
                shift = 37;
                break;
            case 10:
                shift = 47;
                break;
            case 11:
                shift = 58;
                break;
            case 12:
                shift = 30;
                break;
            case 13:
                shift = 57;
                break;
            case 14:
                shift = 61;
                break;
            case 15:
                shift = 2;
                break;
            case 16:
                shift = 33;
                break;
            case 17:
                shift = 24;
                break;
            case 18:
                shift = 14;
                break;
            case 19:
                shift = 42;
                break;
            case 20:
                shift = 20;
                break;
            case 21:
                shift = 12;
                break;
            case 22:
                shift = 0;
                break;
            case 23:
                shift = 39;
                break;
            case 24:
                shift = 55;
                break;
            case 25:
                shift = 8;
                break;
            case 26:
                shift = 19;
                break;
            case 27:
                shift = 7;
                break;
            case 28:
                shift = 31;
                break;
            case 29:
                shift = 63;
                break;
            case 30:
                shift = 9;
                break;
            case 31:
                shift = 59;
                break;
            case 32:
                shift = 43;
                break;
            case 33:
                shift = 54;
                break;
            case 34:
                shift = 10;
                break;
            case 35:
                shift = 26;
                break;
            case 36:
                shift = 4;
                break;
            case 37:
                shift = 13;
                break;
            case 38:
                shift = 17;
                break;
            case 39:
                shift = 46;
                break;
            case 40:
                shift = 53;
                break;
            case 41:
                shift = 11;
                break;
            case 42:
                shift = 28;
                break;
            case 43:
                shift = 25;
                break;
            case 44:
                shift = 16;
                break;
            case 45:
                shift = 41;
                break;
            case 46:
                shift = 3;
                break;
            case 47:
                shift = 62;
                break;
            case 48:
                shift = 6;
                break;
            case 49:
                shift = 1;
                break;
            case 50:
                shift = 34;
                break;
            case 51:
                shift = 56;
                break;
            case 52:
                shift = 45;
                break;
            case 53:
                shift = 32;
                break;
            case 54:
                shift = 22;
                break;
            case 55:
                shift = 23;
                break;
            case 56:
                shift = 40;
                break;
            case 57:
                shift = 50;
                break;
            case 58:
                shift = 52;
                break;
            case 59:
                shift = 21;
                break;
            case 60:
                shift = 5;
                break;
            case 61:
                shift = 27;
                break;
            case 62:
                shift = 44;
                break;
            default:
                shift = 18;
                break;
        }
        int[] mask = new int[6];
        // Splits the low 42 bits into six 7-bit groups, taken from bit 35 down to bit 0, and
        // subtracts the shift from each, wrapping negative results into 0..127; for example a
        // group of 10 with shift 35 gives -25, then 103.
        for (int n = 0; n < 6; n++) {
            int value = (int) (key >>> 7 * (5 - n) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[n] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        // XORs each character with the six values in rotation, so character 6 reuses the first
        // value; the first value that is 0 stops the loop and leaves the remaining characters as
        // they are.
        for (int n = 0; n < chars.length; n++) {
            int value = mask[n % mask.length];
            if (value == 0) {
                break;
            }
            chars[n] ^= value;
        }
        // Only the decoded text is stored here; the String in cache stays until a resolver
        // replaces it with a Class, Field or Method.
        cacheNames[index] = new String(chars);
        return index;
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
        // Relies on the unchecked cast to a generic type parameter so any Throwable, checked or
        // not, is thrown as is; the declared return value only lets callers write throw
        // rethrow(...).
        throw (T)ex;
    }

    /**
     * Supplies the key under which snapshotConfig stores the entry module's save output. Like
     * every accessor below, it links a call site of type (int, long) to String the first time it
     * is called and then calls that site's target with both arguments.
     */
    private static String snapshotEntryKey(final int id, final long k) {
        // Cell 0 of the shared table belongs to this accessor; a null cell means no call has
        // linked the site yet.
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Builds the site through the bootstrap handle and publishes it with keep; if two
                // threads race, both build a site but keep returns the one that was stored first.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking error is stored in the cell as well, so every later call rethrows the
                // same error instead of trying again.
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly, which is why the
            // result is cast to String and the arguments stay int and long.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            // Passes any failure from the target through unchanged, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches the handle of the method with bootstrap's signature in cell 1; every string site is
     * built by invoking it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SavedProfile.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure, so the
                // cell only ever holds a LinkageError.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed, so each later request fails the same way.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters: a lookup, a name and the requested site type.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The type every key accessor's site has: an int id and a long key, returning a String.
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Key for the object module's section in snapshotConfig; cell 2.
     */
    private static String snapshotObjectKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the id module's section in snapshotConfig; cell 3.
     */
    private static String snapshotIdKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the array module's section in snapshotConfig; cell 4.
     */
    private static String snapshotArrayKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the uuid module's section in snapshotConfig; cell 5.
     */
    private static String snapshotUuidKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the player module's section in snapshotConfig; cell 6.
     */
    private static String snapshotPlayerKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose presence in data lets applyState load the entry module; cell 7.
     */
    private static String applyEntryKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key applyState checks for JSON null before loading entries; cell 8.
     */
    private static String applyEntryKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key applyState reads the entry array from; cell 9.
     */
    private static String applyEntryKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the object section in applyState; cell 10.
     */
    private static String applyObjectKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the object section; cell 11.
     */
    private static String applyObjectKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose value, a JSON object, goes to the object module's load; cell 12.
     */
    private static String applyObjectKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the id section in applyState; cell 13.
     */
    private static String applyIdKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the id section; cell 14.
     */
    private static String applyIdKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose array goes to the id module's load; cell 15.
     */
    private static String applyIdKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the array section in applyState; cell 16.
     */
    private static String applyArrayKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the array section; cell 17.
     */
    private static String applyArrayKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose array goes to the array module's load; cell 18.
     */
    private static String applyArrayKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the uuid section in applyState; cell 19.
     */
    private static String applyUuidKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the uuid section; cell 20.
     */
    private static String applyUuidKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose array goes to the uuid module's load; cell 21.
     */
    private static String applyUuidKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the player section in applyState; cell 22.
     */
    private static String applyPlayerKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the player section; cell 23.
     */
    private static String applyPlayerKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the player array that applyState wraps in an outer array; cell 24.
     */
    private static String applyPlayerKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the note stored inside data; cell 25.
     */
    private static String applyNoteKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for that note; cell 26.
     */
    private static String applyNoteKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key applyState reads the note string from; cell 27.
     */
    private static String applyNoteKeyRead(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the DateTimeFormatter pattern used by getFormattedTime; an invalid pattern makes
     * ofPattern throw IllegalArgumentException; cell 28.
     */
    private static String timePattern(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches, in cell 29, the handle of the method with linkAndInvoke's signature, which bootstrap
     * installs as each site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(29);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(29, MethodHandles.lookup().findStatic(SavedProfile.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteLinkage.keep(29, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(29, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeBootstrapType() {
        // Matches linkAndInvoke's parameters: lookup, the site to rebind, name, site type and the
        // collected call arguments.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Presence key for the UUID in fromJson; cell 30.
     */
    private static String readUuidKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(30);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the UUID; cell 31.
     */
    private static String readUuidKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(31);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose string fromJson parses with UUID.fromString; cell 32.
     */
    private static String readUuidKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(32);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the location in fromJson; cell 33.
     */
    private static String readLocationKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(33);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the location; cell 34.
     */
    private static String readLocationKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(34);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key fromJson reads the stored location string from; cell 35.
     */
    private static String readLocationKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(35);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Prefix that marks a stored location as encoded; only values starting with it are split and
     * decoded; cell 36.
     */
    private static String locationPrefix(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(36);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Regular expression handed to String.split when an encoded location is decoded; cell 37.
     */
    private static String locationSeparator(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(37);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the title in fromJson; cell 38.
     */
    private static String readTitleKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(38);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the title; cell 39.
     */
    private static String readTitleKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(39);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose string replaces the title; cell 40.
     */
    private static String readTitleKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(40);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the active flag in fromJson; cell 41.
     */
    private static String readActiveKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(41);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the active flag; cell 42.
     */
    private static String readActiveKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(42);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key read with getAsBoolean, so a non-boolean value throws; cell 43.
     */
    private static String readActiveKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(43);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the data object in fromJson; cell 44.
     */
    private static String readDataKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(44);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the data object; cell 45.
     */
    private static String readDataKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(45);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key checked with isJsonObject so only an object replaces data; cell 46.
     */
    private static String readDataKeyObject(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(46);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose object becomes this.data; cell 47.
     */
    private static String readDataKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(47);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose presence inside data triggers the id module's convert; cell 48.
     */
    private static String readIdKeyHas(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(48);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the array passed to convert; cell 49.
     */
    private static String readIdKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(49);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key the converted array is stored back under inside data; cell 50.
     */
    private static String readIdKeyStore(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(50);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the Loader id array inside data; cell 51.
     */
    private static String readLoaderIdsKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(51);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the Loader id array; cell 52.
     */
    private static String readLoaderIdsKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(52);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the array handed to loadIds; cell 53.
     */
    private static String readLoaderIdsKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(53);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose presence inside data replaces entries; cell 54.
     */
    private static String readEntriesKeyHas(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(54);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the entries object taken from data; cell 55.
     */
    private static String readEntriesKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(55);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose presence inside data replaces state; cell 56.
     */
    private static String readStateKeyHas(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(56);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key for the state object taken from data; cell 57.
     */
    private static String readStateKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(57);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the timestamp in fromJson; cell 58.
     */
    private static String readTimestampKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key read with getAsLong for the timestamp; cell 59.
     */
    private static String readTimestampKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Presence key for the top-level note in fromJson; cell 60.
     */
    private static String readNoteKeyPresent(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Null-check key for the top-level note; cell 61.
     */
    private static String readNoteKeyNull(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(61);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key whose string replaces the note; cell 62.
     */
    private static String readNoteKeyValue(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the UUID under; cell 63.
     */
    private static String writeUuidKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(63);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the encoded location under; cell 64.
     */
    private static String writeLocationKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Prefix toJson puts in front of the base64 location; cell 65.
     */
    private static String writeLocationPrefix(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(65);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the raw title under; cell 66.
     */
    private static String writeTitleKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(66);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(66, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key under which toJson stores the Loader id array inside data; cell 67.
     */
    private static String writeLoaderIdsKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(67);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(67, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the data object under; cell 68.
     */
    private static String writeDataKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(68);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(68, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the active flag under; cell 69.
     */
    private static String writeActiveKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(69);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(69, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the timestamp under; cell 70.
     */
    private static String writeTimestampKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(70);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(70, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key toJson writes the note under, used only when note is non-null; cell 71.
     */
    private static String writeNoteKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(71);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(71, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Title that initialize assigns to every profile it resets; cell 72.
     */
    private static String defaultTitle(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(72);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(72, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key under which initialize stores entries inside data; cell 73.
     */
    private static String initEntriesKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(73);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(73, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Key under which initialize stores state inside data; cell 74.
     */
    private static String initStateKey(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(74);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(74, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Six-argument format string used by getTitle; cell 75.
     */
    private static String displayFormat(final int id, final long k) {
        CallSiteLinkage cell = (CallSiteLinkage) CallSiteLinkage.cells.get(75);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(75, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One immutable cell per linked value: it holds either the value (a call site or method
     * handle) or the LinkageError from the attempt to create it, never both in the way get uses
     * them.
     */
    private static final class CallSiteLinkage {
        /**
         * One slot for each of the 76 accessors and handle getters in the outer class, indexed by
         * the numbers they pass to keep; the atomic array makes publishing a cell safe across
         * threads.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(76);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int site, final Object value, final LinkageError error) {
            // Stores the new cell only if the slot is still empty, then returns whatever the slot
            // holds, so a thread that loses a race gets the winner's cell and its own result is
            // dropped.
            cells.compareAndSet(site, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(site);
        }

        Object get() {
            // A failed link is replayed by throwing the same stored error on each call.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object ... args) {
            Object result;
            try {
                // Calls the bootstrap with the lookup, name and requested type; the result must be
                // a CallSite whose target type equals the requested type (args[2]), or linking
                // fails.
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals((Object)args[2])) throw new WrongMethodTypeException();
            }
            catch (Error e) {
                // Errors, including the two thrown just above, pass out unchanged; anything else
                // is wrapped in BootstrapMethodError.
                throw e;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        static Object constant(final MethodHandle bootstrap, final Object ... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a lookup, then
                // runs it and passes the result through an identity handle of the class given as
                // args[2], which casts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for any other kind.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            // Keeps the deepest known cause: the exception's own cause when it has one, otherwise
            // the exception itself.
            e.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return e;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable ex) throws T {
            // Same unchecked rethrow as the outer rethrow, used by every accessor's catch block so
            // failures from a call site's target keep their original type.
            throw (T)ex;
        }
    }
}
