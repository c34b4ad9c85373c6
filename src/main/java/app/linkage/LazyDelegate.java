/*
 * Defers opening a GlTexture until first use, then forwards every texture call to it. The
 * constructor only stores the stream and loading arguments and adds the instance to Registry3.
 * Each forwarding override calls ensureLoaded, which runs release() to open the real texture
 * through MathUtil2's loader and then removes the instance from the registry. The static half
 * resolves classes, fields and methods from long keys by reflection, caching results per slot, and
 * builds method handles that relink MutableCallSites on their first call. loadString gets its text
 * through a call site kept in CallLinkage's cells.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wrapper that registers itself on creation and loads its delegate on first use,
 * forwarding calls to it.
 */
public class LazyDelegate extends GlTexture implements Identified {

    /**
     * Source for the deferred load; it is handed to the loader each time release() runs.
     */
    private InputStream stream;
    private String resourceName;
    private boolean cacheable;
    private int index;
    /**
     * Null until release() succeeds; ensureLoaded treats null as not yet loaded.
     */
    private GlTexture delegate;
    private int[] indices;

    public LazyDelegate(InputStream stream, String resourceName, boolean cacheable,
                        int index, int[] indices) {
        this.stream = stream;
        this.resourceName = resourceName;
        this.cacheable = cacheable;
        this.index = index;
        this.indices = indices;

        // Registration happens at construction and is undone only after a load succeeds, so
        // instances that are never used stay registered.
        Registry3.getInstance().add(this);
    }

    /**
     * Loads the delegate if it has not been loaded yet.
     */
    private void ensureLoaded() {
        // Once release() has set delegate, later calls skip the load and forward directly.
        if (delegate == null) {
            try {
                // The load comes before the removal, so if release() throws, the instance stays in
                // the registry and the error message carries resourceName.
                release();
                Registry3.getInstance().remove(this);
            } catch (IOException e) {
                throw new RuntimeException(loadString(595, 325015018171129L) + resourceName);
            }
        }
    }

    /**
     * Each override from here through setTextureName calls ensureLoaded first, so whichever one is
     * called first triggers the load.
     */
    @Override
    public String label() {
        ensureLoaded();
        return delegate.label();
    }

    @Override
    public int index() {
        ensureLoaded();
        return delegate.index();
    }

    @Override
    public int flags() {
        ensureLoaded();
        return delegate.flags();
    }

    @Override
    public boolean isEnabled() {
        ensureLoaded();
        return delegate.isEnabled();
    }

    @Override
    public void reset() {
        ensureLoaded();
        delegate.reset();
    }

    @Override
    public void flush() {
        ensureLoaded();
        delegate.flush();
    }

    @Override
    public void seek(int position) {
        ensureLoaded();
        delegate.seek(position);
    }

    @Override
    public float weight() {
        ensureLoaded();
        return delegate.weight();
    }

    @Override
    public float speed() {
        ensureLoaded();
        return delegate.speed();
    }

    @Override
    public int count() {
        ensureLoaded();
        return delegate.count();
    }

    @Override
    public void setAlpha(boolean alpha) {
        ensureLoaded();
        delegate.setAlpha(alpha);
    }

    @Override
    public void setImageWidth(int width) {
        ensureLoaded();
        delegate.setImageWidth(width);
    }

    @Override
    public int position() {
        ensureLoaded();
        return delegate.position();
    }

    @Override
    public byte[] payload() {
        ensureLoaded();
        return delegate.payload();
    }

    @Override
    public void setWidth(int width) {
        ensureLoaded();
        delegate.setWidth(width);
    }

    @Override
    public void setHeight(int height) {
        ensureLoaded();
        delegate.setHeight(height);
    }

    @Override
    public int height() {
        ensureLoaded();
        return delegate.height();
    }

    @Override
    public void setImageHeight(int height) {
        ensureLoaded();
        delegate.setImageHeight(height);
    }

    @Override
    public void setTextureName(int textureName) {
        ensureLoaded();
        delegate.setTextureName(textureName);
    }

    @Override
    public void release() throws IOException {
        // The loader's loading flag is saved, forced to false for the duration of openTexture,
        // then restored to its previous value.
        boolean wasLoading = MathUtil2.getLoader().isLoading();
        MathUtil2.getLoader().setLoading(false);
        // Calling release() directly opens the texture again and replaces any existing delegate.
        delegate = MathUtil2.getLoader().openTexture(stream, resourceName, cacheable, index, indices);
        MathUtil2.getLoader().setLoading(wasLoading);
    }

    @Override
    public String getName() {
        // Answers from the stored name without loading, so the instance can be identified while
        // still unloaded.
        return resourceName;
    }

    // Reflection and call-site helpers that resolve members and strings from encoded keys at run time.

    private static final Object[] cachedObjects = new Object[5];
    /**
     * Indexed by the same slot as cachedObjects. A slot in cachedObjects moves from a pending
     * string to the resolved Class, Field or Method; cachedNames holds the decoded text once
     * decodeSlot has run.
     */
    private static final String[] cachedNames = new String[5];

    static {
        initCache();
    }

    /**
     * Slot 1 starts already resolved to int.class with its name filled in, so decodeSlot and
     * findClassByKey return it without work. The other four slots hold strings that are decoded on
     * first use.
     */
    private static void initCache() {
        Object[] objects = cachedObjects;
        objects[0] = "";
        objects[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        objects[2] = "";
        objects[3] = "";
        objects[4] = "";
    }

    // Decodes the descriptor stored for the key's slot once and caches it.
    private static int decodeSlot(long encoded) {
        // The top 18 bits of the key pick the slot, so keys must encode 0 to 4 for this five-entry
        // cache.
        int slot = (int) (encoded >>> 46);
        // Decoding happens once per slot; a filled name or an already resolved object returns the
        // slot unchanged.
        if (cachedNames[slot] != null) return slot;
        Object cachedObj = cachedObjects[slot];
        if (!(cachedObj instanceof String)) return slot;
        // Bits 42 to 47 give a 6-bit seed, which the fixed table below turns into an offset
        // subtracted from each key group; 63 falls to the default.
        int seed = (int) (encoded >>> 42 & 63L);
        int key0;
        switch (seed) {
            case 0: key0 = 12; break;
            case 1: key0 = 29; break;
            case 2: key0 = 21; break;
            case 3: key0 = 61; break;
            case 4: key0 = 24; break;
            case 5: key0 = 18; break;
            case 6: key0 = 46; break;
            case 7: key0 = 11; break;
            case 8: key0 = 15; break;
            case 9: key0 = 41; break;
            case 10: key0 = 52; break;
            case 11: key0 = 17; break;
            case 12: key0 = 31; break;
            case 13: key0 = 22; break;
            case 14: key0 = 27; break;
            case 15: key0 = 54; break;
            case 16: key0 = 6; break;
            case 17: key0 = 58; break;
            case 18: key0 = 19; break;
            case 19: key0 = 36; break;
            case 20: key0 = 44; break;
            case 21: key0 = 48; break;
            case 22: key0 = 50; break;
            case 23: key0 = 30; break;
            case 24: key0 = 57; break;
            case 25: key0 = 60; break;
            case 26: key0 = 43; break;
            case 27: key0 = 13; break;
            case 28: key0 = 63; break;
            case 29: key0 = 32; break;
            case 30: key0 = 3; break;
            case 31: key0 = 34; break;
            case 32: key0 = 37; break;
            case 33: key0 = 38; break;
            case 34: key0 = 51; break;
            case 35: key0 = 25; break;
            case 36: key0 = 33; break;
            case 37: key0 = 1; break;
            case 38: key0 = 20; break;
            case 39: key0 = 14; break;
            case 40: key0 = 0; break;
            case 41: key0 = 2; break;
            case 42: key0 = 28; break;
            case 43: key0 = 23; break;
            case 44: key0 = 7; break;
            case 45: key0 = 9; break;
            case 46: key0 = 45; break;
            case 47: key0 = 26; break;
            case 48: key0 = 42; break;
            case 49: key0 = 5; break;
            case 50: key0 = 59; break;
            case 51: key0 = 35; break;
            case 52: key0 = 16; break;
            case 53: key0 = 8; break;
            case 54: key0 = 53; break;
            case 55: key0 = 62; break;
            case 56: key0 = 55; break;
            case 57: key0 = 4; break;
            case 58: key0 = 47; break;
            case 59: key0 = 39; break;
            case 60: key0 = 10; break;
            case 61: key0 = 40; break;
            case 62: key0 = 56; break;
            default: key0 = 49;
        }

        int[] keys = new int[6];
        // The low 42 bits hold six 7-bit groups, read from the highest (bits 35 to 41) downward.
        // Each group minus the offset wraps into 0 to 127; for example, group 5 with offset 10
        // gives -5 + 128 = 123.
        for (int i = 0; i < 6; ++i) {
            int shift = 5 - i;
            int key = (int) (encoded >>> 7 * shift & 127L) - key0;
            if (key < 0) key += 128;
            keys[i] = key;
        }

        char[] chars = ((String) cachedObj).toCharArray();
        // Characters are XORed with the six values in turn, cycling every six characters. A zero
        // value stops the loop and leaves the rest of the string as stored.
        for (int i = 0; i < chars.length; ++i) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] ^= key;
        }

        cachedNames[slot] = new String(chars);
        return slot;
    }

    private static Class findClassByKey(long key) {
        // Resolution is cached: the first call replaces the slot's string with the Class from
        // Class.forName, and later calls return that object.
        int slot = decodeSlot(key);
        Object existing = cachedObjects[slot];
        Class typeObj;
        try {
            if (existing instanceof String) {
                typeObj = Class.forName(cachedNames[slot]);
                cachedObjects[slot] = typeObj;
                return typeObj;
            }
        } catch (Exception e) {
            // A failed lookup surfaces as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        typeObj = (Class) existing;
        return typeObj;
    }

    private static Field findFieldByKey(long key) {
        int slot = decodeSlot(key);
        Object existing = cachedObjects[slot];
        if (existing instanceof String) {
            // The decoded text has three parts split by character 8: a base-36 class key, the
            // field name, and a base-36 key for the field's type.
            String keyStr = cachedNames[slot];
            int nameStart = keyStr.indexOf(8);
            Class resolved = findClassByKey(Long.parseLong(keyStr.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = keyStr.indexOf(8, nameStart);
            String fieldName = keyStr.substring(nameStart, nameEnd);
            nameEnd++;
            Class fieldType = findClassByKey(Long.parseLong(keyStr.substring(nameEnd), 36));
            Class current = resolved;

            // Walks the superclass chain. At each class it checks declared fields, then searches
            // the interfaces recursively; the first match is cached in the slot.
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cachedObjects[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cachedObjects[slot] = inherited;
                            return inherited;
                        }
                    }
                }

                // Reaching Object without a match throws, naming the starting class, the field
                // type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer errorMsg = new StringBuffer();
                    errorMsg.append("NoSuchFieldException in ");
                    errorMsg.append(resolved.getName());
                    errorMsg.append(' ');
                    errorMsg.append(fieldType.getName());
                    errorMsg.append(' ');
                    errorMsg.append(fieldName);
                    throw new RuntimeException(errorMsg.toString());
                }

                current = current.getSuperclass();
                // With no superclass, as for an interface, the search continues from the class
                // resolved by a fixed key.
                if (current == null) {
                    current = findClassByKey(240307846917409L);
                }
            }
        }
        return (Field) existing;
    }

    private static Method findMethodByKey(long key) {
        int slot = decodeSlot(key);
        Object existing = cachedObjects[slot];
        if (existing instanceof String) {
            String keyStr = cachedNames[slot];
            // Same layout as for fields, except that after the name come one or more base-36 type
            // keys, each followed by character 8.
            int nameStart = keyStr.indexOf(8);
            Class resolved = findClassByKey(Long.parseLong(keyStr.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = keyStr.indexOf(8, nameStart);
            String methodName = keyStr.substring(nameStart, nameEnd);
            int parts = -1;
            int cursor = nameEnd;

            // Counts the type segments after the name. For class, name, A, B, R, each terminated
            // by character 8, the loop ends with parts 3, so paramCount is 2, with A and B as
            // parameters and R as return type.
            do {
                ++parts;
                ++cursor;
            } while ((cursor = keyStr.indexOf(8, cursor)) > -1);

            int paramCount = parts - 1;
            Class[] params = new Class[paramCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            // The last type listed is the return type.
            for (int j = 0; j < parts; ++j) {
                int typeEnd = keyStr.indexOf(8, typeStart);
                returnType = findClassByKey(Long.parseLong(keyStr.substring(typeStart, typeEnd), 36));
                if (j < paramCount) {
                    params[j] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class classToSearch = resolved;

            // First pass: declared methods only, up the superclass chain, stopping at Object or
            // when no superclass exists.
            while (true) {
                Method result = findDeclaredMethod(classToSearch, methodName, returnType, paramCount, params);
                if (result != null) {
                    cachedObjects[slot] = result;
                    return result;
                }

                if (classToSearch.getName().equals("java.lang.Object")) {
                    break;
                }

                classToSearch = classToSearch.getSuperclass();
                if (classToSearch == null) {
                    findClassByKey(240307846917409L);
                    break;
                }
            }

            // Second pass: starts again from the resolved class and searches the interfaces of
            // each class in the chain, recursing through their super-interfaces.
            classToSearch = resolved;

            while (true) {
                Class[] interfaces;
                if ((interfaces = classToSearch.getInterfaces()) != null) {
                    for (int i2 = 0; i2 < interfaces.length; ++i2) {
                        Method result = findMethodInHierarchy(interfaces[i2], methodName, returnType, paramCount, params);
                        if (result != null) {
                            cachedObjects[slot] = result;
                            return result;
                        }
                    }
                }

                if (classToSearch.getName().equals("java.lang.Object")) {
                    break;
                }

                classToSearch = classToSearch.getSuperclass();
                if (classToSearch == null) {
                    classToSearch = findClassByKey(240307846917409L);
                }
            }

            // No match in either pass throws with the full signature, for example
            // "NoSuchMethodException in a.B int run(long, java.lang.String)".
            StringBuffer errorMsg = new StringBuffer();
            errorMsg.append("NoSuchMethodException in ");
            errorMsg.append(resolved.getName());
            errorMsg.append(' ');
            errorMsg.append(returnType.getName());
            errorMsg.append(' ');
            errorMsg.append(methodName);
            errorMsg.append('(');

            for (int i2 = 0; i2 < paramCount; ++i2) {
                errorMsg.append(params[i2].getName());
                if (i2 + 1 < paramCount) {
                    errorMsg.append(", ");
                }
            }

            errorMsg.append(')');
            throw new RuntimeException(errorMsg.toString());
        }
        return (Method) existing;
    }

    /**
     * Depth-first search of an interface and its super-interfaces, returning the first match.
     */
    private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(clazz, methodName, returnType, paramCount, params);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, params);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Matches the name and the exact type only; a field whose type is a subtype or wrapper does
     * not match.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            Field current = fields[i];
            if (current.getName().equals(fieldName) && current.getType() == fieldType) {
                return current;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field field = findDeclaredField(clazz, fieldName, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The return type and every parameter type must be the identical Class. Overloads are told
     * apart exactly, and no widening or subtype match is tried.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] params) {
        Method[] methods = clazz.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            Method current = methods[i];
            if (current.getName().equals(methodName) && current.getReturnType() == returnType) {
                Class[] actualParams = current.getParameterTypes();
                if (actualParams.length == paramCount) {
                    boolean match = true;

                    for(int j = 0; j < paramCount; ++j) {
                        if (actualParams[j] != params[j]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return current;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Links a call site whose first target is the static handler from invokeHandle. The site's
     * arguments are gathered into an Object[], the lookup, site, name and type are bound in front,
     * and the result is cast to the site's type. The handler can later replace the target through
     * the bound site.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String callSignature, MethodType methodType) {
        MutableCallSite cs = new MutableCallSite(methodType);

        try {
            MethodHandle target;
            MethodHandle nullHandle = invokeHandle();
            MethodHandle inner = nullHandle.asCollector(Object[].class, methodType.parameterCount());
            nullHandle = MethodHandles.insertArguments(inner, 0, caller, cs, callSignature, methodType);
            target = MethodHandles.explicitCastArguments(nullHandle, methodType);
            cs.setTarget(target);
            return cs;
        } catch (Exception var6) {
            // Any failure while building the target is rethrown with the site name and type in the
            // message.
            throw new RuntimeException("" + " : " + callSignature + " : " + methodType.toString(), var6);
        }
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite site, String ptr, MethodType methodType, long idLong) {
        // The first character of the site name selects the kind of member handle.
        char flags = ptr.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle result;
            // Four marker characters select field access: instance getter, instance setter, static
            // getter or static setter, in the order tested below. Any other character means a
            // method.
            if (flags == '\u00d3' || flags == '\u00d1' || flags == '\u00c2' || flags == '\u00a5') {
                field = findFieldByKey(idLong);
                Class fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (flags == '\u00d3') {
                    result = caller.findGetter(fieldClass, fieldName, fieldType);
                } else if (flags == '\u00d1') {
                    result = caller.findSetter(fieldClass, fieldName, fieldType);
                } else if (flags == '\u00c2') {
                    result = caller.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    result = caller.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            } else {
                method = findMethodByKey(idLong);
                Class methodClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'c' gives a virtual call, 'p' a static one, and anything else a special call
                // bound to the declaring class.
                if (flags == 'c') {
                    result = caller.findVirtual(methodClass, methodName, mt);
                } else if (flags == 'p') {
                    result = caller.findStatic(methodClass, methodName, mt);
                } else {
                    result = caller.findSpecial(methodClass, methodName, mt, methodClass);
                }
            }

            // Call sites pass the member key as a trailing long. Dropping a long at the last
            // position makes the handle accept and ignore it; for a site typed (Object, int, long)
            // the position is 2.
            int insertPos = methodType.parameterCount() - 1;
            return MethodHandles.dropArguments(result, insertPos, Long.TYPE);
        } catch (Exception var16) {
            StringBuilder sb = new StringBuilder();
            sb.append(var16.getClass().getName());
            sb.append(" : ");
            // The message names the field or method resolved before the failure, or " null " if
            // none was.
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(var16.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapSelf(MethodHandles.Lookup caller, MutableCallSite site, String ptr, MethodType methodType, Object[] args) {
        try {
            // The trailing argument is the key identifying the member.
            long idLong = (Long) args[args.length - 1];
            MethodHandle target = createMethodHandle(caller, site, ptr, methodType, idLong);
            // Relinks the site so later calls go straight to the resolved member, then spreads the
            // collected arguments to complete this first call.
            site.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            target = target.asSpreader(Object[].class, args.length);
            return (Object) target.invoke(args);
        } catch (Throwable thrown) {
            // Throwables pass through unchanged, checked ones included, because
            // rethrowAsUnchecked's generic cast is erased.
            throw rethrowAsUnchecked(thrown);
        }
    }

    /**
     * Throws its argument as it is. The unchecked cast to T lets checked exceptions escape without
     * being declared, and the RuntimeException return type lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrowAsUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String loadString(int id, long key) {
        // Cell 0 holds the call site built once by invoking bootstrapHandle with this class's
        // lookup and an (int, long) to String type. A LinkageError during linking is stored
        // instead and rethrown by every later get().
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the cast and the
            // argument types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a static method of this class with bootstrapType's shape. Reflective
        // failures are converted to LinkageErrors and cached the same way.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LazyDelegate.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType returning CallSite, the same signature as
        // bootstrapCallSite.
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] ptypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    private static MethodHandle invokeHandle() {
        // Cell 2 caches the handler whose shape, from invokeType, matches bootstrapSelf.
        // bootstrapCallSite uses it as the first target of every site.
        CallLinkage lv = CallLinkage.cells.get(2);
        if (lv == null) {
            try {
                lv = CallLinkage.keep(2, MethodHandles.lookup().findStatic(LazyDelegate.class, "", invokeType()), null);
            } catch (ReflectiveOperationException var3) {
                lv = CallLinkage.keep(2, null, CallLinkage.toLinkageError(var3));
            } catch (LinkageError var2) {
                lv = CallLinkage.keep(2, null, var2);
            }
        }

        return (MethodHandle) lv.get();
    }

    private static MethodType invokeType() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, so a failed link is
     * reported again on each use instead of being retried.
     */
    private static final class CallLinkage {
        /**
         * Three cells: one each for the string call site, the bootstrap handle and the invoke
         * handler.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first stored result win when threads race.
            // Every caller gets back that winner, not necessarily its own value.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) arguments and checks that it returned a
         * CallSite whose target type equals the type at index 2.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, then casts its
         * result to the Class at index 2 through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows to the matching error for
            // access, missing method or missing field. These exception types are disjoint, so at
            // most one override applies.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowAsUnchecked, used for failures of the string call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
