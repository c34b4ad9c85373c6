/*
 * Keeps the ordered list of saved profiles and the current one. Each addition or removal is
 * mirrored into the profile menu, the profile switcher and the HUD widget, and the whole set is
 * then saved as JSON through the settings. Selecting a profile applies its state, shows its
 * location as the main view's title and saves; activating also refreshes slider controls in every
 * window's panel tree. The default profile's constructor arguments come from string sites that are
 * linked on first call through a bootstrap handle. The linked outcome, or its linkage error, is
 * cached in a shared atomic array, and reflective targets are resolved from keyed slots whose
 * decoded text is replaced by the resolved class, method or field.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ProfileManager {
    /**
     * Order matters: getOrCreateCurrent falls back to index 0, and toJson writes profiles in this
     * order.
     */
    private final List<SavedProfile> profiles = new ArrayList<SavedProfile>();
    /**
     * May be null, or may still point at a profile removed from the list; getOrCreateCurrent
     * detects both cases and picks a listed profile.
     */
    private SavedProfile current;

    /**
     * The argument is dereferenced before anything is saved, so a null profile throws
     * NullPointerException and leaves the settings untouched, though the field is already
     * overwritten.
     */
    public void setCurrent(SavedProfile current) {
        this.current = current;

        this.current.applyState();
        AppContext.instance.getMainView().titleLabel.setText(current.getLocation());
        // Every selection rewrites the full profile set, including the nested selections made
        // inside getOrCreateCurrent.
        AppController2.instance.getSettings().saveProfiles(toJson());
    }

    public List<SavedProfile> getProfiles() {
        return profiles;
    }

    /**
     * The outgoing profile is initialized first; getOrCreateCurrent may itself select or create
     * one here. Its second call returns the same profile because the first leaves current set to a
     * listed profile.
     */
    public void activate(SavedProfile profile) {
        if (getOrCreateCurrent() != null)
            getOrCreateCurrent().initialize();

        // Outside primary mode the new profile is applied before the sliders are refreshed, so
        // they read its values. setCurrent then runs again below in either mode, applying and
        // saving a second time.
        if (!GameHud.instance.isPrimaryMode()) {
            setCurrent(profile);

            // Only the direct children of each inner panel are checked here; updateNodes handles
            // deeper nesting.
            for (DraggableWindow w : AppContext.instance.getWindowManager().getWindows()) {
                for (BoardView comp : w.getInnerPanel().getAllNodes())
                    if (comp instanceof Widget2)
                        updateNodes((Widget2) comp);
            }
        }
        setCurrent(profile);
    }

    public SavedProfile getCurrent() {
        return current;
    }

    /**
     * Three outcomes: current is valid and is returned as is; otherwise the first listed profile
     * is selected; with an empty list a new profile is created, initialized, added (one save) and
     * selected (a second save). Membership uses the list's contains, so it follows SavedProfile's
     * equals.
     */
    public SavedProfile getOrCreateCurrent() {
        if (current == null || !getProfiles().contains(current)) {
            if (getProfiles().size() > 0) {
                setCurrent(getProfiles().get(0));
            } else {
                // Each argument comes from its own string site, linked lazily on its first call
                // and cached after that.
                SavedProfile profile = new SavedProfile(stringSite0(2667, 303398855997288L), stringSite1(2668, 303398855997288L));
                profile.initialize();

                addProfile(profile);
                setCurrent(profile);
            }
        }

        return current;
    }

    /**
     * No duplicate check is made: adding the same profile twice lists it twice, but toJson keys by
     * UUID, so the saved JSON holds a single entry for it.
     */
    public void addProfile(SavedProfile profile) {
        profiles.add(profile);
        ModuleManager.profileMenu.addProfile(profile);
        ModuleManager.profileSwitcher.addProfile(profile);
        GameHud.getWidget(ControlledEntity.class).addProfile(profile);

        AppController2.instance.getSettings().saveProfiles(toJson());
    }

    /**
     * Removing the current profile does not change current; the next getOrCreateCurrent call sees
     * it is no longer listed and picks another.
     */
    public void removeProfile(SavedProfile profile) {
        profiles.remove(profile);
        ModuleManager.profileMenu.removeProfile(profile);
        ModuleManager.profileSwitcher.removeProfile(profile);
        GameHud.getWidget(ControlledEntity.class).removeProfile(profile);

        AppController2.instance.getSettings().saveProfiles(toJson());
    }

    /**
     * Compares string forms ignoring case and returns the first match, or null when none matches;
     * a null argument throws NullPointerException.
     */
    public SavedProfile getProfileById(UUID uuid) {
        for (SavedProfile profile : profiles) {
            if (profile.getUuid().toString().equalsIgnoreCase(uuid.toString())) {
                return profile;
            }
        }
        return null;
    }


    /**
     * Matches against getLocation, the same value setCurrent shows as the title; the first
     * case-insensitive match wins, null if there is none.
     */
    public SavedProfile getProfileByName(String name) {
        for (SavedProfile profile : profiles) {
            if (profile.getLocation().equalsIgnoreCase(name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Unlike removeProfile, this neither updates the HUD widget nor saves, and current keeps its
     * value until getOrCreateCurrent finds it unlisted.
     */
    public void clearAll() {
        profiles.clear();

        ModuleManager.profileMenu.entryList.getContentPanel().getAllNodes().clear();
        ModuleManager.profileSwitcher.getEntryList().getContentPanel().getAllNodes().clear();
        ModuleManager.profileSwitcher.getOptionList().getContentPanel().getAllNodes().clear();
    }

    /**
     * Walks the node tree depth first, pushing each bound setting's stored value back into its
     * slider control.
     */
    private void updateNodes(Widget2 panel) {
        for (BoardView comp : panel.getAllNodes()) {
            if (comp instanceof Slider) {
                Slider slider = (Slider) comp;
                if (slider.getSetting() != null) {
                    // The stored setting value is cast to double before being set, and reset is
                    // called afterward.
                    slider.setValue((double) slider.getSetting().getValue());
                    slider.reset();
                }
            }

            if (comp instanceof Slider2) {
                Slider2 slider = (Slider2) comp;
                if (slider.getSetting() != null) {
                    // A Slider2 with any setting is assumed to hold a RangeValue; another setting
                    // type throws ClassCastException.
                    RangeValue value = (RangeValue) slider.getSetting();
                    // The range's min goes to the display value and its max to the selected value.
                    slider.setDisplayValue(value.getMin());
                    slider.setSelected(value.getMax());
                    slider.reset();
                }
            }

            // A node that is a Slider or Slider2 and also a Widget2 is updated itself and then
            // descended into.
            if (comp instanceof Widget2) {
                updateNodes((Widget2) comp);
            }
        }
    }

    /**
     * Counts profiles whose isActive is true; an empty list gives 0.
     */
    public int countEnabled() {
        int q = 0;
        for (SavedProfile p : profiles)
            if (p.isActive())
                q++;
        return q;
    }

    /**
     * Each profile is stored under its UUID string; two profiles sharing a UUID collapse into the
     * later one, because JsonObject.add replaces an existing key.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();

        for (SavedProfile p : getProfiles())
            obj.add(p.getUuid().toString(), p.toJson());

        return obj;
    }

    /**
     * Appends to the current list without clearing it and does not select a profile. A null
     * argument does nothing, and an empty object yields one default profile, which is saved.
     */
    public void loadFromJson(JsonObject object) {
        if (object == null)
            return;

        if (object.entrySet().size() == 0) {
            SavedProfile profile = new SavedProfile(stringSite2(2669, 303398855997288L), stringSite3(2670, 303398855997288L));
            profile.initialize();

            addProfile(profile);
            return;
        }

        // Entry keys are never read; each value must be a JSON object, or getAsJsonObject throws
        // IllegalStateException. Each addProfile saves, so loading three profiles saves three
        // times, and the earlier saves hold only the profiles loaded so far.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonObject profileObj = entry.getValue().getAsJsonObject();
            addProfile(new SavedProfile("", "", true).fromJson(profileObj));
        }
    }

    /**
     * Per-slot state: a String means not yet resolved, and after resolution the slot holds the
     * Class, Method or Field it names.
     */
    private static final Object[] cachedRefs = new Object[5];
    /**
     * A non-null entry means the slot's text is already decoded, so decodeIndex returns straight
     * away.
     */
    private static final String[] encodedNames = new String[5];

    static {
        initRefs();
    }

    /**
     * Slot 1 holds int.class with its name already set, so decodeIndex skips it and resolveClass
     * returns it without a Class.forName call. The other slots start as strings and are decoded on
     * first use.
     */
    private static void initRefs() {
        Object[] refs = cachedRefs;
        refs[0] = "";
        refs[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        refs[2] = "";
        refs[3] = "";
        refs[4] = "";
    }

    // The top bits of the key select the slot, the rest hold the XOR key for its name.
    private static int decodeIndex(long key) {
        // The slot index is the key shifted right by 46 bits.
        int index = (int) (key >>> 46);
        if (encodedNames[index] != null) {
            return index;
        }
        Object cached = cachedRefs[index];
        // A slot already resolved to a Class, Method or Field needs no decoding.
        if (!(cached instanceof String)) {
            return index;
        }
        int offset;
        // Six bits of the key, bits 42 to 47, pick one of 64 offsets from this table; the offset
        // is subtracted from every key group below.
        switch (63 & ((int) (key >>> 42))) {
            case 0:
                offset = 9;
                break;
            case 1:
                offset = 33;
                break;
            case 2:
                offset = 21;
                break;
            case 3:
                offset = 22;
                break;
            case 4:
                offset = 7;
                break;
            case 5:
                offset = 39;
                break;
            case 6:
                offset = 36;
                break;
            case 7:
                offset = 31;
                break;
            case 8:
                offset = 50;
                break;
            case 9:
                offset = 56;
                break;
            case 10:
                offset = 38;
                break;
            case 11:
                offset = 15;
                break;
            case 12:
                offset = 48;
                break;
            case 13:
                offset = 4;
                break;
            case 14:
                offset = 24;
                break;
            case 15:
                offset = 30;
                break;
            case 16:
                offset = 34;
                break;
            case 17:
                offset = 35;
                break;
            case 18:
                offset = 52;
                break;
            case 19:
                offset = 17;
                break;
            case 20:
                offset = 10;
                break;
            case 21:
                offset = 62;
                break;
            case 22:
                offset = 40;
                break;
            case 23:
                offset = 42;
                break;
            case 24:
                offset = 18;
                break;
            case 25:
                offset = 1;
                break;
            case 26:
                offset = 60;
                break;
            case 27:
                offset = 59;
                break;
            case 28:
                offset = 27;
                break;
            case 29:
                offset = 58;
                break;
            case 30:
                offset = 46;
                break;
            case 31:
                offset = 44;
                break;
            case 32:
                offset = 51;
                break;
            case 33:
                offset = 53;
                break;
            case 34:
                offset = 47;
                break;
            case 35:
                offset = 63;
                break;
            case 36:
                offset = 28;
                break;
            case 37:
                offset = 13;
                break;
            case 38:
                offset = 14;
                break;
            case 39:
                offset = 41;
                break;
            case 40:
                offset = 57;
                break;
            case 41:
                offset = 6;
                break;
            case 42:
                offset = 19;
                break;
            case 43:
                offset = 0;
                break;
            case 44:
                offset = 23;
                break;
            case 45:
                offset = 43;
                break;
            case 46:
                offset = 61;
                break;
            case 47:
                offset = 26;
                break;
            case 48:
                offset = 37;
                break;
            case 49:
                offset = 25;
                break;
            case 50:
                offset = 2;
                break;
            case 51:
                offset = 45;
                break;
            case 52:
                offset = 16;
                break;
            case 53:
                offset = 54;
                break;
            case 54:
                offset = 12;
                break;
            case 55:
                offset = 8;
                break;
            case 56:
                offset = 49;
                break;
            case 57:
                offset = 29;
                break;
            case 58:
                offset = 20;
                break;
            case 59:
                offset = 55;
                break;
            case 60:
                offset = 3;
                break;
            case 61:
                offset = 32;
                break;
            case 62:
                offset = 11;
                break;
            default:
                offset = 5;
                break;
        }
        int base = offset;
        int[] keys = new int[6];
        for (int j = 0; j < 6; j++) {
            // Reads six 7-bit groups from the low 42 bits, most significant first, and subtracts
            // the offset modulo 128. For example, a group of 5 with offset 9 gives -4, which wraps
            // to 124.
            int value = ((int) (key >>> (7 * (5 - j)))) & 0x7f;
            int v = value - base;
            if (v < 0) {
                v += 128;
            }
            keys[j] = v;
        }
        char[] chars = ((String) cached).toCharArray();
        // The six values repeat every six characters; the first zero value ends the loop, leaving
        // the remaining characters as they were. With values {3, 0, ...} only the first character
        // changes.
        for (int j = 0; j < chars.length; j++) {
            int value = keys[j % keys.length];
            if (value == 0)
                break;
            chars[j] ^= value;
        }
        // Caching the decoded text makes later calls for this slot return at the first check.
        encodedNames[index] = new String(chars);
        return index;
    }

    /**
     * Loads the class named by the slot's decoded text and stores it over the string, so each slot
     * is loaded only once.
     */
    private static Class resolveClass(long key) {
        Class cls;
        int index = decodeIndex(key);
        Object cached = cachedRefs[index];
        try {
            if (cached instanceof String) {
                cls = Class.forName(encodedNames[index]);
                cachedRefs[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's text is carried over; the original exception is not attached as
            // a cause.
            throw new RuntimeException(e.toString());
        }
        // The slot was resolved earlier, or was preset as int.class.
        cls = (Class) cached;
        return cls;
    }

    // Entry layout: owner class key, method name, parameter type keys, return type key.
    private static Method resolveMethod(long key) {
        // The decoded text separates parts with character code 8. Class keys are base-36 longs
        // that resolveClass turns into classes.
        int index = decodeIndex(key);
        Object cached = cachedRefs[index];
        if (cached instanceof String) {
            String encoded = encodedNames[index];
            int pos = encoded.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(encoded.substring(0, pos), 36));
            int nameStart = pos + 1;
            int nameEnd = encoded.indexOf(8, nameStart);
            String methodName = encoded.substring(nameStart, nameEnd);
            // Counts the separators after the name. Every type key, including the last, ends in a
            // separator, so n parameters give n+1 separators. For example, name then "a", "b", "c"
            // each followed by a separator gives count 3 and paraCount 2.
            int count = -1;
            int pos2 = nameEnd;
            do {
                count++;
                pos2++;
                pos2 = encoded.indexOf(8, pos2);
            } while (pos2 > -1);
            int paraCount = count - 1;
            Class[] parameterTypes = new Class[paraCount];
            int searchStart = nameEnd + 1;
            Class returnType = null;
            // Each key is resolved in order; the last one stays in returnType, and the earlier
            // ones fill parameterTypes.
            for (int j = 0; j < count; j++) {
                int pos3 = encoded.indexOf(8, searchStart);
                returnType = resolveClass(Long.parseLong(encoded.substring(searchStart, pos3), 36));
                if (j < paraCount) {
                    parameterTypes[j] = returnType;
                }
                searchStart = pos3 + 1;
            }
            Class cls = declaringClass;
            // First pass: methods declared directly on the class and then on each superclass up to
            // Object. The return type and every parameter type must be identical.
            while (true) {
                Method method = findDeclaredMethod(cls, methodName, returnType, paraCount, parameterTypes);
                if (method != null) {
                    cachedRefs[index] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(244829801099305L);
                    break;
                }
            }
            // Second pass: for the class and each superclass, search its interfaces and their
            // superinterfaces depth first.
            cls = declaringClass;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int j2 = 0; j2 < interfaces.length; j2++) {
                        Method method = findMethodInHierarchy(interfaces[j2], methodName, returnType, paraCount, parameterTypes);
                        if (method != null) {
                            cachedRefs[index] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                cls = cls.getSuperclass();
                // When a class has no superclass, the walk continues from the class stored under a
                // fixed key instead of ending at null.
                if (cls == null) {
                    cls = resolveClass(244829801099305L);
                }
            }
            // With no match in either pass, the message lists the owner, return type, name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int j3 = 0; j3 < paraCount; j3++) {
                sb.append(parameterTypes[j3].getName());
                if (j3 + 1 < paraCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    /**
     * Checks only methods the class itself declares, private ones included; the first method whose
     * name, return type and parameter list all match is returned.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int paTypeCount, Class[] paramTypes) {
        Class[] methods;
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType && (methods = method.getParameterTypes()).length == paTypeCount) {
                int j = 0;
                while (true) {
                    if (j < paTypeCount) {
                        if (methods[j] != paramTypes[j]) {
                            break;
                        }
                        j++;
                    } else {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries the interface itself, then each of its superinterfaces recursively, and returns the
     * first hit.
     */
    private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int paCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(cls, methodName, returnType, paCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                Method method2 = findMethodInHierarchy(interfaces[j], methodName, returnType, paCount, paramTypes);
                if (method2 != null) {
                    return method2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Both the name and the exact field type must match; inherited fields are not seen here.
     */
    private static Field findDeclaredField(Class cls, String fieldName, Class returnType) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == returnType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class or interface, then its superinterfaces recursively, as interface
     * constants are declared there.
     */
    private static Field findFieldInHierarchy(Class cls, String fieldName, Class returnType) {
        Field field = findDeclaredField(cls, fieldName, returnType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                Field field2 = findFieldInHierarchy(interfaces[j], fieldName, returnType);
                if (field2 != null) {
                    return field2;
                }
            }
            return null;
        }
        return null;
    }

    // Entry layout: owner class key, field name, field type key.
    private static Field resolveField(long key) {
        // Unlike a method entry, the field type key runs to the end of the text with no trailing
        // separator.
        int index = decodeIndex(key);
        Object cached = cachedRefs[index];
        if (cached instanceof String) {
            String encoded = encodedNames[index];
            int pos = encoded.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(encoded.substring(0, pos), 36));
            int pos2 = pos + 1;
            int pos3 = encoded.indexOf(8, pos2);
            String fieldName = encoded.substring(pos2, pos3);
            int pos4 = pos3 + 1;
            Class type = resolveClass(Long.parseLong(encoded.substring(pos4), 36));
            Class cls = declaringClass;
            // Each level of the walk checks declared fields first, then fields reachable through
            // interfaces, then moves up to the superclass.
            while (true) {
                Field field = findDeclaredField(cls, fieldName, type);
                if (field == null) {
                    Class[] interfaces = cls.getInterfaces();
                    if (interfaces != null) {
                        for (int j = 0; j < interfaces.length; j++) {
                            Field field2 = findFieldInHierarchy(interfaces[j], fieldName, type);
                            if (field2 != null) {
                                cachedRefs[index] = field2;
                                return field2;
                            }
                        }
                    }
                    if (cls.getName().equals("java.lang.Object")) {
                        break;
                    }
                    Class superclass = cls.getSuperclass();
                    cls = superclass;
                    if (superclass == null) {
                        cls = resolveClass(244829801099305L);
                    }
                } else {
                    cachedRefs[index] = field;
                    return field;
                }
            }
            // The message names the owner, the field type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cached;
    }

    // The first character of the site name selects field getter/setter or virtual/static/special method access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup cls, MutableCallSite callSite, String type, MethodType mType, long key) {
        MethodHandle handle;
        char c = type.charAt(0);
        Method method = null;
        Field field = null;
        try {
            if (c == 164 || c == 209 || c == 105 || c == 198) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class type2 = field.getType();
                if (c == 164) {
                    handle = cls.findGetter(declaringClass, fieldName, type2);
                } else if (c == 209) {
                    handle = cls.findSetter(declaringClass, fieldName, type2);
                } else if (c == 105) {
                    handle = cls.findStaticGetter(declaringClass, fieldName, type2);
                } else {
                    handle = cls.findStaticSetter(declaringClass, fieldName, type2);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass2 = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 111) {
                    handle = cls.findVirtual(declaringClass2, methodName, methodType);
                } else if (c == 186) {
                    handle = cls.findStatic(declaringClass2, methodName, methodType);
                } else {
                    // Any other character gives findSpecial with the declaring class as the
                    // caller, which needs a lookup with private access to that class.
                    handle = cls.findSpecial(declaringClass2, methodName, methodType, declaringClass2);
                }
            }
            // Adds an ignored trailing long parameter so the handle matches the call site, whose
            // last argument is the key.
            return MethodHandles.dropArguments(handle, mType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            if (field != null) {
                builder.append(field.toString());
            } else if (method != null) {
                builder.append(method.toString());
            } else {
                builder.append(" null ");
            }
            builder.append(" : ");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on a site's first call: the key is taken from the last argument, and the cast handle
     * becomes the site's target so later calls skip this method. The current arguments are then
     * spread into the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup cls, MutableCallSite mutableCallSite, String type, MethodType mType, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(cls, mutableCallSite, type, mType, ((Long) args[args.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, mType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The initial target collects all call arguments into an Object[] and prepends the lookup, the
     * site itself, its name and its type. The first invocation therefore reaches the handle from
     * bootstrapHandle1 with everything it needs to relink.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup $l, String lMethod, MethodType mT) {
        MutableCallSite mutable = new MutableCallSite(mT);
        try {
            mutable.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, mT.parameterCount()), 0, $l, mutable, lMethod, mT), mT));
            return mutable;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + lMethod + " : " + mT.toString(), e);
        }
    }

    /**
     * Cell 0 holds the site linked through bootstrapHandle0 with type (int, long) returning
     * String. A linkage error is stored instead, so every later call rethrows that same error.
     */
    private static String stringSite0(int siteIndex, long phase) {
        CallLinkage cs = CallLinkage.cells.get(0);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static signature, int and long in with a String cast on
            // the result, or it throws WrongMethodTypeException.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(siteIndex, phase);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; a ReflectiveOperationException from the lookup is stored
     * as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage cs = CallLinkage.cells.get(1);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ProfileManager.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                cs = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                cs = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Parameters are Lookup, String and MethodType, returning CallSite, the usual shape of a
     * call-site bootstrap.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] plist = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, plist);
    }

    private static MethodType stringSiteType() {
        Class<?>[] plist = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, plist);
    }

    /**
     * Same as stringSite0, but keeps its own linked site in cell 2.
     */
    private static String stringSite1(int siteIndex, long phase) {
        CallLinkage cs = CallLinkage.cells.get(2);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(siteIndex, phase);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 3 caches the handle used as the collecting target in bootstrapCallSite.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage cs = CallLinkage.cells.get(3);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(3, MethodHandles.lookup().findStatic(ProfileManager.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException e) {
                cs = CallLinkage.keep(3, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                cs = CallLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * The five parameters line up with the four values inserted in bootstrapCallSite plus the
     * collected argument array.
     */
    private static MethodType bootstrapType1() {
        Class<?>[] plist = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, plist);
    }

    /**
     * Same pattern as the other string sites, using cell 4.
     */
    private static String stringSite2(int siteIndex, long phase) {
        CallLinkage cs = CallLinkage.cells.get(4);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(siteIndex, phase);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern again, using cell 5.
     */
    private static String stringSite3(int siteIndex, long phase) {
        CallLinkage cs = CallLinkage.cells.get(5);
        if (cs == null) {
            try {
                cs = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cs = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(siteIndex, phase);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final class CallLinkage {
        /**
         * Six cells, indices 0 to 5, one per cached site or handle above.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins, because compareAndSet only replaces null. The method then returns
         * whatever is stored, so threads racing to link the same cell all end up with one shared
         * result.
         */
        static CallLinkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallLinkage(value, error));
            return cells.get(n);
        }

        /**
         * A stored error is thrown again on every call instead of a value being returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals the requested type in
         * args[2]. Otherwise the thrown WrongMethodTypeException or ClassCastException is wrapped
         * in BootstrapMethodError, while Errors escape unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object temp = bootstrap.invokeWithArguments(args);
                if (temp instanceof CallSite) {
                    if (!((CallSite) temp).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return temp;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and passes its
         * result through an identity handle of the type in args[2], which casts the value to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError already given as the cause is returned as it is. Otherwise the exception
         * kind picks the error: IllegalAccessException, NoSuchMethodException or
         * NoSuchFieldException map to their matching errors, and anything else gets
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the cause's own cause when there is one, otherwise the exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable is rethrown without being declared. The
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Same erased-cast rethrow, used by invokeBootstrap so checked exceptions from invoke
     * propagate as they are.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
