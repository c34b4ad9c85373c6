/*
 * A row widget that draws a text string, an optional square icon to its left and a child gauge
 * near its right edge, and holds an action that package code reads through the static getListener.
 * The class also carries a member-linking layer. bootstrap installs a MutableCallSite whose first
 * call reaches bootstrapInvoke, which resolves a Field or Method from a numbered table slot,
 * builds a matching handle, retargets the site and completes the call. Table slots start as
 * encoded strings in objectCache, and decodeIndex writes readable descriptors into stringCache.
 * loadClass, resolveField and resolveMethod then replace each slot with the resolved object, and
 * Linkage cells publish lazily built handles and call sites once.
 */
package app.linkage;

import app.Request;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TextLabel6 extends BaseWidget {
    /**
     * Multiplier for the icon's drawn size. The icon square is 8 * scale on each side, so scale 1
     * gives 8 by 8 and scale 1.5 gives 12 by 12.
     */
    private float scale;
    /**
     * Texture name handed to TextureRenderer. When it is null, render draws only the text,
     * starting 5 past getGear().
     */
    private String icon;
    private String text;
    /**
     * Built during instance field initialisation, before the constructor body runs, so the
     * constructor can attach its click handler. Its first argument comes from decodeString, which
     * builds and caches the decoding call site the first time any instance is created.
     */
    private ProgressBar gauge = new ProgressBar(decodeString(5402, 289882508950754L), 1.5);
    /**
     * Written by setListener and read by the static getListener; no method in this class invokes
     * it.
     */
    private Action listener;
    /**
     * Static status flag. status reports 112 while it is 0 and 0 for any other value.
     */
    private static int state;
    /**
     * Slot table shared by the resolvers. Each slot holds either an encoded String awaiting
     * decoding or the Class, Field or Method already resolved from it. It has five slots, so every
     * index that decodeIndex extracts must fall in 0 to 4.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * Decoded descriptors, parallel to objectCache. A non-null entry means decodeIndex returns the
     * slot at once without decoding again.
     */
    private static final String[] stringCache = new String[5];

    /**
     * Stores the label settings and gives the gauge a ClickHandler built from this widget and the
     * request. It then registers the gauge as this widget's only child through addChildren.
     */
    public TextLabel6(Request request, String icon, String text, double scale) {
        super(request);
        // Narrowed to float because the icon size is computed in float arithmetic in render.
        this.scale = (float) scale;
        this.icon = icon;
        this.text = text;

        ProgressBar gauge = this.gauge;
        ClickHandler clickHandler = new ClickHandler(this, request);

        gauge.setClickHandler(clickHandler);

        addChildren(new Component2[]{
                gauge
        });
    }

    /**
     * Delegates with scale 1, so any icon is drawn 8 by 8.
     */
    public TextLabel6(Request request, String icon, String text) {
        this(request, icon, text, 1);
    }

    /**
     * Maps the static state to a code: 112 while state is 0, otherwise 0.
     */
    public static int status() {
        int currentState = getState();
        try {
            if (currentState == 0) {
                return 112;
            }
            return 0;
        } catch (InvocationException invocationException) {
            throw unwrap(invocationException);
        }
    }

    /**
     * Resolves the slot selected by info to a Field and caches it in objectCache. The decoded
     * descriptor has three parts separated by the character with code 8: the owner's table key,
     * the field name, and the field type's table key. Both keys are written in base 36, so a key
     * text of "1z" parses to 1 * 36 + 35 = 71. The search climbs the superclass chain, checking
     * declared fields at each level and then every superinterface depth-first.
     */
    private static Field resolveField(long info) {
        int index = decodeIndex(info);
        Object cacheEntry = objectCache[index];
        if (cacheEntry instanceof String) {
            String descriptor = stringCache[index];
            int separator = descriptor.indexOf(8);
            // The owner key is itself a table key, so loadClass decodes and caches the owner class
            // through the same slots.
            Class<?> owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            separator = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, separator);
            Class<?> type = loadClass(Long.parseLong(descriptor.substring(separator + 1), 36));
            Class<?> current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    objectCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((field = findFieldInInterfaces(interfaces[i], name, type)) == null) continue;
                        objectCache[index] = field;
                        return field;
                    }
                }
                // Reaching a class named java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, the field type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                // Interfaces and primitive types have no superclass, so the walk continues from
                // the class loaded under a fixed table key. The loop exits only by returning a
                // field or by the throw above.
                if (current == null) {
                    current = loadClass(233710432895094L);
                }
            }
        }
        // A slot that no longer holds a String was resolved earlier; the cast expects it to hold a
        // Field.
        return (Field) cacheEntry;
    }

    @Override
    public void update() {
    }

    public static void setState(int newState) {
        state = newState;
    }

    /**
     * Depth-first search that checks the given type's declared methods first, then each
     * superinterface recursively in getInterfaces order. It returns the first match or null, and
     * an interface reachable along two paths is searched twice.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method;
        method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) if ((method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null)
                return method;
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInInterfaces, applied to fields with an exact name and
     * type match.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field field;
        field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) if ((field = findFieldInInterfaces(interfaces[i], name, type)) != null)
                return field;
        }
        return null;
    }

    /**
     * Resolves a slot to a Class by calling Class.forName on its decoded name and caching the
     * result. A slot seeded with a Class, such as Integer.TYPE in slot 1, skips forName and is
     * returned directly. Any failure is rethrown as a RuntimeException that carries only the
     * original exception's text.
     */
    private static Class<?> loadClass(long info) {
        Object cacheEntry;
        Class<?> clazz;
        // decodeIndex must run first so that stringCache[index] holds the readable class name
        // before forName uses it.
        int index = decodeIndex(info);
        cacheEntry = objectCache[index];
        try {
            if (cacheEntry instanceof String) {
                clazz = Class.forName(stringCache[index]);
                objectCache[index] = clazz;
                return clazz;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class<?>) cacheEntry;
        return clazz;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void render() {
        // Text is drawn with a renderer scaled to 0.9. The y value is getRpm() plus half the
        // height minus half the measured string width: with getRpm() 100, height 20 and width 30,
        // y = 100 + 10 - 15 = 95.
        FontRenderer2 mh = createScaledRenderer(0.9);
        Color textColor = Palette2.textColor;
        double w = mh.getStringWidth(text);
        double y = getRpm() + getHeight() / 2.0 - w / 2.0;
        // With an icon, the text starts 18 past getGear() (a gap of 10 plus the 8-unit icon slot),
        // and the icon is drawn 5 past getGear(). The icon is centred on the height using its
        // scaled size, so with scale 1.5, y2 is getRpm() + height / 2 - 6.
        if (icon != null) {
            double y2 = getRpm() + getHeight() / 2.0 - 8.0F * scale / 2.0F;
            double x = getGear() + 10.0 + 8.0;
            mh.drawText(text, x, y, textColor);
            TextureRenderer.drawTextureScaled(textColor, (float) getGear() + 5.0F, (float) y2, icon, 8.0F * scale, 8.0F * scale, false);
        } else {
            mh.drawText(text, getGear() + 5.0, y, textColor);
        }
        // The gauge is placed 15.5 in from the right edge (7.5 + 8) and shares this widget's
        // getRpm() and height. These values are pushed on every render, so any change to this
        // widget's bounds reaches the gauge at the next draw.
        gauge.setThrottle(getGear() + getWidth() - 7.5 - 8.0);
        this.gauge.setBrake(getRpm());
        this.gauge.setSteering(getHeight());
    }

    @Override
    public void show() {
    }

    /**
     * Resolves the slot selected by info to a Method and caches it. The descriptor holds the owner
     * key and the name, followed by type keys, each ending with the character with code 8; the
     * last type key is the return type. Declared methods of the whole superclass chain are
     * searched before any interfaces, so a class method wins over an interface method with the
     * same signature.
     */
    private static Method resolveMethod(long info) {
        int index = decodeIndex(info);
        Object cacheEntry = objectCache[index];
        if (cacheEntry instanceof String) {
            String descriptor = stringCache[index];
            int separator = descriptor.indexOf(8);
            Class<?> owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int nameStart = separator + 1;
            separator = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, separator);
            // Counts the terminators after the name. With three type keys, the loop runs four
            // times and exits with typeCount 3, leaving two parameters.
            int typeCount = -1;
            int position = separator;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            // The last listed type is the return type, the ones before it are the parameters.
            int parameterCount = typeCount - 1;
            Class<?>[] parameterTypes = new Class[parameterCount];
            Class<?> returnType = null;
            int typeStart = separator + 1;
            for (int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                // Every type passes through returnType, so once the loop ends it holds the last
                // listed type.
                returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Method method;
            Class<?> current = owner;
            while (true) {
                if ((method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes)) != null) {
                    objectCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    loadClass(233710432895094L);
                    break;
                }
            }
            // Second pass over the same chain, searching each class's interfaces depth-first in
            // chain order.
            Class<?> searched = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null)
                            continue;
                        objectCache[index] = method;
                        return method;
                    }
                }
                if (searched.getName().equals("java.lang.Object")) break;
                if ((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(233710432895094L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            // The message lists the owner, the return type, the name and the comma-separated
            // parameter type names.
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterCount; ++i) {
                stringBuffer.append(parameterTypes[i].getName());
                if (i + 1 >= parameterCount) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) cacheEntry;
    }

    /**
     * Matches an exact name and the identical type Class, with no widening or subtype matching. It
     * returns the first hit in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * Handles a call site's first invocation. The last collected argument is the Long table key
     * used to build the member handle. The site is retargeted to that handle, cast to the site's
     * type, so later calls go straight to the member. This first call is then finished by
     * spreading all collected arguments, key included, into the handle, which ignores the trailing
     * key.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
        try {
            MethodHandle methodHandle = createHandle(lookup, mutableCallSite, name, methodType, (Long) arguments[arguments.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            // rethrow passes any Throwable on unchanged, checked ones included, instead of
            // wrapping it.
            throw rethrow(throwable);
        }
    }

    /**
     * Requires an exact name, the identical return type, the same parameter count and identical
     * parameter types in order. It returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != parameterCount) continue;
            int i = 0;
            while (true) {
                if (i >= parameterCount) {
                    return method;
                }
                if (declaredTypes[i] != parameterTypes[i]) {
                    break;
                }
                i++;
            }
        }
        return null;
    }

    // The first character of the call-site name selects which kind of member handle is built.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long info) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != 'c' && kind != 't' && kind != 'g' && kind != '\u00ca') {
                method = resolveMethod(info);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'f') {
                    methodHandle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00ed') {
                    methodHandle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    methodHandle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(info);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'c') {
                    methodHandle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 't') {
                    methodHandle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 'g') {
                    methodHandle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // The site's type carries one extra trailing long, the table key, which the member
            // handle does not take. dropArguments adds an ignored long there, so a getter typed
            // (Owner)int fits a site typed (Owner, long)int by dropping at index 1.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            // The message names the exception class, the member resolved so far (or " null " if
            // none) and the exception text.
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Returns this so that setting the listener can be chained.
     */
    public TextLabel6 setListener(Action action) {
        this.listener = action;
        return this;
    }

    @Override
    public void handleEvent(Event2 event) {
    }

    /**
     * Returns its argument unchanged.
     */
    private static InvocationException unwrap(InvocationException invocationException) {
        return invocationException;
    }

    /**
     * Static access to another instance's private listener, available to code in this package.
     */
    static Action getListener(TextLabel6 textLabel6) {
        return textLabel6.listener;
    }

    // Decodes the table entry selected by the key once and returns its index.
    private static int decodeIndex(long info) {
        int index;
        // The slot index is taken from bits 46 and up of the key.
        index = (int) (info >>> 46) & 0x3FFFF;
        // A slot already decoded returns at once. A slot whose objectCache entry is not a String,
        // such as a seeded Class, is returned without decoding.
        if (stringCache[index] != null) {
            return index;
        }
        Object cacheEntry = objectCache[index];
        if (cacheEntry instanceof String) {
            int offset;
            // The six bits starting at bit 42 select a shift amount from this table.
            switch ((int) (info >>> 42) & 0x3F) {
                case 0: {
                    offset = 39;
                    break;
                }
                case 1: {
                    offset = 58;
                    break;
                }
                case 2: {
                    offset = 63;
                    break;
                }
                case 3: {
                    offset = 29;
                    break;
                }
                case 4: {
                    offset = 33;
                    break;
                }
                case 5: {
                    offset = 19;
                    break;
                }
                case 6: {
                    offset = 36;
                    break;
                }
                case 7: {
                    offset = 13;
                    break;
                }
                case 8: {
                    offset = 40;
                    break;
                }
                case 9: {
                    offset = 49;
                    break;
                }
                case 10: {
                    offset = 44;
                    break;
                }
                case 11: {
                    offset = 53;
                    break;
                }
                case 12: {
                    offset = 6;
                    break;
                }
                case 13: {
                    offset = 17;
                    break;
                }
                case 14: {
                    offset = 30;
                    break;
                }
                case 15: {
                    offset = 31;
                    break;
                }
                case 16: {
                    offset = 9;
                    break;
                }
                case 17: {
                    offset = 22;
                    break;
                }
                case 18: {
                    offset = 50;
                    break;
                }
                case 19: {
                    offset = 52;
                    break;
                }
                case 20: {
                    offset = 54;
                    break;
                }
                case 21: {
                    offset = 24;
                    break;
                }
                case 22: {
                    offset = 3;
                    break;
                }
                case 23: {
                    offset = 7;
                    break;
                }
                case 24: {
                    offset = 20;
                    break;
                }
                case 25: {
                    offset = 45;
                    break;
                }
                case 26: {
                    offset = 48;
                    break;
                }
                case 27: {
                    offset = 43;
                    break;
                }
                case 28: {
                    offset = 55;
                    break;
                }
                case 29: {
                    offset = 26;
                    break;
                }
                case 30: {
                    offset = 56;
                    break;
                }
                case 31: {
                    offset = 60;
                    break;
                }
                case 32: {
                    offset = 10;
                    break;
                }
                case 33: {
                    offset = 35;
                    break;
                }
                case 34: {
                    offset = 59;
                    break;
                }
                case 35: {
                    offset = 1;
                    break;
                }
                case 36: {
                    offset = 37;
                    break;
                }
                case 37: {
                    offset = 34;
                    break;
                }
                case 38: {
                    offset = 57;
                    break;
                }
                case 39: {
                    offset = 8;
                    break;
                }
                case 40: {
                    offset = 2;
                    break;
                }
                case 41: {
                    offset = 18;
                    break;
                }
                case 42: {
                    offset = 25;
                    break;
                }
                case 43: {
                    offset = 0;
                    break;
                }
                case 44: {
                    offset = 5;
                    break;
                }
                case 45: {
                    offset = 47;
                    break;
                }
                case 46: {
                    offset = 15;
                    break;
                }
                case 47: {
                    offset = 12;
                    break;
                }
                case 48: {
                    offset = 23;
                    break;
                }
                case 49: {
                    offset = 62;
                    break;
                }
                case 50: {
                    offset = 21;
                    break;
                }
                case 51: {
                    offset = 27;
                    break;
                }
                case 52: {
                    offset = 51;
                    break;
                }
                case 53: {
                    offset = 28;
                    break;
                }
                case 54: {
                    offset = 4;
                    break;
                }
                case 55: {
                    offset = 16;
                    break;
                }
                case 56: {
                    offset = 42;
                    break;
                }
                case 57: {
                    offset = 61;
                    break;
                }
                case 58: {
                    offset = 14;
                    break;
                }
                case 59: {
                    offset = 11;
                    break;
                }
                case 60: {
                    offset = 32;
                    break;
                }
                case 61: {
                    offset = 41;
                    break;
                }
                case 62: {
                    offset = 38;
                    break;
                }
                default: {
                    offset = 46;
                }
            }
            int shift = offset;
            // Builds six 7-bit keys from the low 42 bits of info, most significant first (i = 0
            // reads bits 35 to 41). Each key is reduced by the shift modulo 128, so a group of 3
            // with a shift of 10 becomes 3 - 10 + 128 = 121.
            int[] keys = new int[6];
            int i;
            for (i = 0; i < 6; ++i) {
                int key = (int) (info >>> 7 * (5 - i)) & 0x7F;
                if ((key -= shift) < 0) {
                    key += 128;
                }
                keys[i] = key;
            }
            char[] chars = ((String) cacheEntry).toCharArray();
            // Each character is XORed with the keys, cycling every six characters. A key of 0
            // stops the loop and leaves the rest of the string unchanged.
            for (i = 0; i < chars.length; ++i) {
                int key;
                if ((key = keys[i % keys.length]) == 0) break;
                chars[i] = (char) (chars[i] ^ key);
            }
            // Only stringCache receives the decoded text; objectCache keeps the encoded string
            // until a resolver replaces it with the resolved object.
            stringCache[index] = new String(chars);
        }
        return index;
    }

    /**
     * Creates a MutableCallSite whose first target collects every call argument into an Object[].
     * It binds lookup, site, name and type in front and passes them to the invokerHandle handle,
     * whose type matches bootstrapInvoke's parameter list. explicitCastArguments adapts that
     * handle's Object result to the site's exact type. A failure is wrapped with the site name and
     * type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = invokerHandle().asCollector(Object[].class, methodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, name, methodType);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        } catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("").append(" : ").append(name).append(" : ").append(methodType.toString());
            throw new RuntimeException(stringBuilder.toString(), exception);
        }
    }

    public String getText() {
        return this.text;
    }

    public ProgressBar getGauge() {
        return this.gauge;
    }

    public static int getState() {
        return state;
    }

    @Override
    public void pause() {
    }

    /**
     * Seeds the five slots before any resolver runs. Slot 1 gets the primitive int class directly
     * plus a readable name in stringCache, so decodeIndex and loadClass return it without decoding
     * or calling forName.
     */
    private static void initTables() {
        Object[] entries = objectCache;
        entries[0] = "";
        entries[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds a call site on first use and caches it, or the LinkageError from building it, in cell
     * 0. It then invokes the site's current target with the id and key.
     */
    private static String decodeString(int id, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (int, long)String, which
            // Linkage.site has already checked against decodeType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up, once, a static handle with bootstrap's signature and caches it in cell 1. Lookup
     * failures are stored too, so every later call rethrows the same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TextLabel6.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same caching pattern as bootstrapHandle, using cell 2 and the signature of bootstrapInvoke.
     */
    private static MethodHandle invokerHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(TextLabel6.class, "", invokerType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    static {
        initTables();
        // state is read only after initTables has seeded the slot table.
        if (getState() != 0) {
            setState(36);
        }
    }

    /**
     * Holds either a resolved value or the error raised while resolving it. The static cells array
     * keeps one such holder per slot: 0 for the call site, 1 and 2 for the handles.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored holder win. A holder built by a racing thread
         * is discarded, and every caller gets the winner back.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A holder that stores an error rethrows that same error instance on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle and checks that the result is a CallSite whose target type
         * equals the requested type in arguments[2]. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error r) {
                throw r;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and has at least two parameters. The
         * bootstrap's result is passed through an identity handle of the class in arguments[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle target = MethodHandles.identity((Class<?>) arguments[2]);
                return target.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error r) {
                throw r;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise access, missing-method and missing-field failures get their
         * specific errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself.
            r.initCause((e.getCause() == null) ? e : e.getCause());
            return r;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable r) throws T {
            throw (T) r;
        }
    }
}
