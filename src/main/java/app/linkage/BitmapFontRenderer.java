/*
 * Draws text from a bitmap font laid out as a grid of equal cells. Each encoded byte of the string
 * picks a cell, and glyphs advance by a fixed cell width. The class also holds static linkage
 * support. Packed ids are decoded into entries of a small string table. Those entries are resolved
 * reflectively to classes, fields or methods and turned into method handles installed on mutable
 * call sites. Results are cached in shared arrays and atomic slots, so each id and each call site
 * is resolved once and reused afterwards.
 */
package app.linkage;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Every glyph occupies one cell of the texture grid, so all metrics are uniform per font rather
 * than per character.
 */
public class BitmapFontRenderer implements TextRenderer {
    private int lineHeight;
    /**
     * The texture is split into a grid of sub-blocks, one per glyph, addressed by column and row.
     */
    private BlockMatrix texture;
    private int cellWidth;
    /**
     * Subtracted from each encoded byte, so the first cell of the texture corresponds to this
     * character code.
     */
    private char charOffset;
    private int glyphCount;
    /**
     * Number of glyph cells per texture row; glyph indices wrap to the next row after this many.
     */
    private int columns;

    /**
     * The grid shape comes from the texture: the column count is taken from rowCount() and the row
     * count from columnCount(). For example, a 256x128 texture with 16 columns and 8 rows gives
     * 16-pixel cells, 16-pixel lines and 128 glyphs.
     */
    public BitmapFontRenderer(BlockMatrix texture, char charOffset) {
        this.texture = texture;
        this.charOffset = charOffset;
        this.columns = texture.rowCount();
        int visibleRows = texture.columnCount();
        this.cellWidth = texture.totalWidth() / this.columns;
        this.lineHeight = texture.totalHeight() / visibleRows;
        this.glyphCount = this.columns * visibleRows;
    }

    /**
     * The minIndex and maxIndex bounds, and the horizontal position, are measured in bytes of the
     * encoded string, not in chars. An empty string draws nothing.
     */
    @Override
    public void drawTextBounded(float x, float y, String text, Color2 color, int minIndex, int maxIndex) {
        try {
            // The charset name passed to getBytes comes from the string call site. If that charset
            // is unsupported, the exception is logged and nothing is drawn.
            byte[] bytes = text.getBytes(lookupString(958, 284694758783006L));
            for (int i = 0; i < bytes.length; i++) {
                // Example: with a charOffset of 32, byte 65 gives glyph index 33.
                int glyphIndex = bytes[i] - this.charOffset;
                // Indices at or beyond the number of cells have no glyph and are skipped; the next
                // character still advances by its own byte position.
                if (glyphIndex < this.glyphCount) {
                    // Continuing the example with 16 columns, index 33 maps to column 1, row 2.
                    int col = glyphIndex % this.columns;
                    int row = glyphIndex / this.columns;
                    // only characters inside [minIndex, maxIndex] are drawn
                    if (i >= minIndex && i <= maxIndex) {
                        // Each glyph is placed cellWidth pixels per byte position to the right of
                        // x, on the same baseline y.
                        this.texture.subBlock(col, row).draw(x + i * this.cellWidth, y, color);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            ErrorLog.logException(e);
        }
    }

    /**
     * Passes the full char range 0 to length-1 as the bounds, so every byte up to that position is
     * drawn.
     */
    @Override
    public void drawText(float x, float y, String text, Color2 color) {
        this.drawTextBounded(x, y, text, color, 0, text.length() - 1);
    }

    @Override
    public void drawPlainText(float x, float y, String text) {
        this.drawText(x, y, text, Color2.DEFAULT);
    }

    @Override
    public int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Width is cellWidth times the char count, e.g. 5 chars with 16-pixel cells give 80. Every
     * glyph has the same advance.
     */
    @Override
    public int getTextWidth(String text) {
        return this.cellWidth * text.length();
    }

    /**
     * Text is always a single line here, so the height never depends on the string.
     */
    @Override
    public int getTextHeight(String text) {
        return this.lineHeight;
    }

    /**
     * Both arrays are indexed by the top bits of a string id. resolvedCache starts with the raw
     * String for each entry and is later replaced by the resolved Class, Field or Method.
     * stringTable keeps the decoded text.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] stringTable = new String[5];

    // Decodes the table entry selected by the top bits of the id and caches the decoded text.
    private static int decodeString(long stringId) {
        // The bits above 46 select the slot, so an id is only valid if this value is below the
        // array length of 5.
        int index = (int) (stringId >>> 46);
        if (stringTable[index] != null) {
            return index;
        }
        // A slot already holding a resolved object is returned as is; only raw String entries are
        // decoded.
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int keyOffset;

        // Bits 42 to 47 give a six-bit selector, and the switch maps each selector value to one
        // key offset.
        switch ((int) (stringId >>> 42 & 0x3FL)) {
            case 0: keyOffset = 43; break;
            case 1: keyOffset = 45; break;
            case 2: keyOffset = 34; break;
            case 3: keyOffset = 57; break;
            case 4: keyOffset = 42; break;
            case 5: keyOffset = 9; break;
            case 6: keyOffset = 25; break;
            case 7: keyOffset = 38; break;
            case 8: keyOffset = 49; break;
            case 9: keyOffset = 61; break;
            case 10: keyOffset = 58; break;
            case 11: keyOffset = 59; break;
            case 12: keyOffset = 7; break;
            case 13: keyOffset = 32; break;
            case 14: keyOffset = 14; break;
            case 15: keyOffset = 4; break;
            case 16: keyOffset = 51; break;
            case 17: keyOffset = 24; break;
            case 18: keyOffset = 29; break;
            case 19: keyOffset = 47; break;
            case 20: keyOffset = 41; break;
            case 21: keyOffset = 46; break;
            case 22: keyOffset = 10; break;
            case 23: keyOffset = 31; break;
            case 24: keyOffset = 8; break;
            case 25: keyOffset = 13; break;
            case 26: keyOffset = 55; break;
            case 27: keyOffset = 39; break;
            case 28: keyOffset = 17; break;
            case 29: keyOffset = 56; break;
            case 30: keyOffset = 18; break;
            case 31: keyOffset = 16; break;
            case 32: keyOffset = 35; break;
            case 33: keyOffset = 19; break;
            case 34: keyOffset = 40; break;
            case 35: keyOffset = 22; break;
            case 36: keyOffset = 12; break;
            case 37: keyOffset = 60; break;
            case 38: keyOffset = 2; break;
            case 39: keyOffset = 27; break;
            case 40: keyOffset = 15; break;
            case 41: keyOffset = 20; break;
            case 42: keyOffset = 53; break;
            case 43: keyOffset = 11; break;
            case 44: keyOffset = 3; break;
            case 45: keyOffset = 44; break;
            case 46: keyOffset = 21; break;
            case 47: keyOffset = 54; break;
            case 48: keyOffset = 5; break;
            case 49: keyOffset = 6; break;
            case 50: keyOffset = 37; break;
            case 51: keyOffset = 62; break;
            case 52: keyOffset = 63; break;
            case 53: keyOffset = 28; break;
            case 54: keyOffset = 0; break;
            case 55: keyOffset = 23; break;
            case 56: keyOffset = 52; break;
            case 57: keyOffset = 26; break;
            case 58: keyOffset = 33; break;
            case 59: keyOffset = 36; break;
            case 60: keyOffset = 1; break;
            case 61: keyOffset = 48; break;
            case 62: keyOffset = 50; break;
            default: keyOffset = 30; break;
        }

        // The low 42 bits are six 7-bit chunks, read from the most significant one. Each chunk
        // minus the key offset, wrapped into 0..127, becomes one XOR key.
        int[] deltas = new int[6];
        for(int i = 0; i < 6; i++) {
            int shift = 7 * (5 - i);
            int chunk = (int) (stringId >>> shift) & 0x7F;
            int delta = chunk - keyOffset;
            // Example: a chunk of 10 with a key offset of 43 gives -33, which wraps to 95.
            if(delta < 0) delta += 128;
            deltas[i] = delta;
        }

        char[] chars = ((String) cached).toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key = deltas[i % deltas.length];
            // A zero key ends decoding, so characters after that point stay unchanged. Otherwise
            // the six keys are reused cyclically over the string.
            if(key == 0) break;
            chars[i] ^= key;
        }

        // The raw String in resolvedCache is left in place; later calls return early because the
        // table entry is now non-null.
        stringTable[index] = new String(chars);
        return index;
    }

    /**
     * Loads the class named by the decoded entry and replaces the cached String with the Class, so
     * later calls skip Class.forName. Any loading failure becomes a RuntimeException carrying only
     * the exception text.
     */
    private static Class resolveClass(long stringId) {
        int index = decodeString(stringId);
        Object value = resolvedCache[index];
        Class clazz;
        try {
            if (value instanceof String) {
                clazz = Class.forName(stringTable[index]);
                resolvedCache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) value;
        return clazz;
    }

    /**
     * A decoded field entry is the owner class id in base 36, a char-8 separator, the field name,
     * another separator, then the field type id. The field is found by exact name and type.
     */
    private static Field resolveField(long stringId) {
        int index = decodeString(stringId);
        Object value = resolvedCache[index];
        if (value instanceof String) {
            String table = stringTable[index];
            int pos1 = table.indexOf(8);
            long id1 = Long.parseLong(table.substring(0, pos1), 36);
            Class<?> clazz = resolveClass(id1);
            int pos2 = pos1 + 1;
            int pos3 = table.indexOf(8, pos2);
            String name = table.substring(pos2, pos3);
            long id2 = Long.parseLong(table.substring(pos3 + 1), 36);
            Class<?> fieldClass = resolveClass(id2);

            // Walks the superclass chain, checking each class's own fields and then all of its
            // interfaces recursively. It stops with an exception once java.lang.Object has been
            // searched without a match.
            Class<?> current = clazz;
            while (true) {
                Field field = findDeclaredField(current, name, fieldClass);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, fieldClass);
                        if (field != null) {
                            resolvedCache[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ')
                            .append(fieldClass.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                current = current.getSuperclass();
                // A class with no superclass, such as an interface, continues the walk from the
                // class resolved by a fixed id.
                if (current == null) {
                    current = resolveClass(223939068637352L);
                }
            }
        }
        return (Field) value;
    }

    private static Field findFieldInHierarchy(Class<?> clazz, String name, Class<?> fieldClass) {
        Field field = findDeclaredField(clazz, name, fieldClass);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, fieldClass);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> fieldClass) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldClass) {
                return field;
            }
        }
        return null;
    }

    /**
     * A decoded method entry is the owner id, the name, then a list of type ids each followed by a
     * char-8 separator, with the return type last. Matching requires the exact name, return type
     * and parameter types.
     */
    private static Method resolveMethod(long stringId) {
        int index = decodeString(stringId);
        Object value = resolvedCache[index];
        if (value instanceof String) {
            String table = stringTable[index];
            int pos1 = table.indexOf(8);
            long id1 = Long.parseLong(table.substring(0, pos1), 36);
            Class<?> clazz = resolveClass(id1);
            int pos2 = pos1 + 1;
            int pos3 = table.indexOf(8, pos2);
            String name = table.substring(pos2, pos3);
            // Counts the separators after the name; each one closes one type id. For example,
            // owner, name, A, B and R with trailing separators give 3 types, so 2 parameters.
            int argCount = -1;
            int pos = pos3;
            do {
                argCount++;
                pos++;
            } while ((pos = table.indexOf(8, pos)) > -1);

            int paramCount = argCount - 1;
            Class<?>[] params = new Class[paramCount];
            Class<?> returnType = null;
            int nextPos = pos3 + 1;

            // the last listed type is the return type, the ones before it are the parameters
            for (int i = 0; i < argCount; i++) {
                int end = table.indexOf(8, nextPos);
                long id = Long.parseLong(table.substring(nextPos, end), 36);
                returnType = resolveClass(id);
                if (i < paramCount) params[i] = returnType;
                nextPos = end + 1;
            }

            // First pass: declared methods up the superclass chain. Reaching a class with no
            // superclass resolves the fixed fallback class and ends this pass.
            Class<?> current = clazz;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(223939068637352L);
                    break;
                }
            }

            // Second pass: recursive interface search from the same starting class, level by level
            // up the chain.
            current = clazz;
            while (true) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(223939068637352L);
                }
            }

            // The message lists the owner, the return type, the name and the parameter types in
            // order.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(params[i].getName());
                if (++i < paramCount) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) value;
    }

    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, params);
        if (method != null) return method;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * Parameter types are compared by identity, so a boxed type never matches its primitive type.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] mp = method.getParameterTypes();
                if (mp.length == paramCount) {
                    int i = 0;
                    while (i < paramCount) {
                        if (mp[i] != params[i]) break;
                        i++;
                    }
                    if (i >= paramCount) return method;
                }
            }
        }
        return null;
    }

    /**
     * The first character of opStr selects the handle kind. X, ò, µ and ß give instance getter,
     * instance setter, static getter and static setter. ï gives a virtual call, ö a static call,
     * and any other character a special call.
     */
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String opStr, MethodType type, long id) {
        char opType = opStr.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            if (opType != 'X' && opType != 'ò' && opType != 'µ' && opType != 'ß') {
                method = resolveMethod(id);
                Class<?> decl = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opType == 'ï') {
                    handle = lookup.findVirtual(decl, name, mt);
                } else if (opType == 'ö') {
                    handle = lookup.findStatic(decl, name, mt);
                } else {
                    // The declaring class itself is used as the special caller, so the lookup must
                    // have private access to it.
                    handle = lookup.findSpecial(decl, name, mt, decl);
                }
            } else {
                field = resolveField(id);
                Class<?> decl = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type2 = field.getType();
                if (opType == 'X') {
                    handle = lookup.findGetter(decl, name, type2);
                } else if (opType == 'ò') {
                    handle = lookup.findSetter(decl, name, type2);
                } else if (opType == 'µ') {
                    handle = lookup.findStaticGetter(decl, name, type2);
                } else {
                    handle = lookup.findStaticSetter(decl, name, type2);
                }
            }
            // The call site type ends with the long id. That trailing argument is dropped so the
            // resolved handle never sees it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The id is always the last argument of the call. After this first call, the site is relinked
     * to the direct handle, so resolution runs once per site.
     */
    private static Object invokeBootstrapTarget(Lookup lookup, MutableCallSite callSite, String opStr, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, opStr, type,  (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call still has to be answered, so the new handle is invoked with all
            // original arguments spread from the array.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The initial target collects every argument into an Object[] and prepends lookup, call site,
     * opStr and type. It then calls the handle whose signature comes from bootstrapType.
     */
    private static CallSite bootstrap(Lookup lookup, String opStr, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle targetHandle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, opStr, type}), type);
            callSite.setTarget(targetHandle);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(" : " + opStr + " : " + type.toString(), e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failure is reported
     * again on every later use.
     */
    private static final class CallLinkage {
        final Object value;
        final LinkageError error;

        CallLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * Slot 0 holds the bootstrap handle, slot 1 the string call site and slot 2 the site
         * bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells
            = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        /**
         * compareAndSet keeps only the first stored result when threads race. Each caller gets
         * back that stored result, not necessarily its own.
         */
        static CallLinkage keep(int cellIndex, Object v, LinkageError e) {
            cells.compareAndSet(cellIndex, null, new CallLinkage(v, e));
            return cells.get(cellIndex);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects a result that is not a CallSite, or one whose target type differs from the
         * requested type in args[2]. Errors pass through unchanged; other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object callSite = bootstrapHandle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2
                        || bootstrapHandle.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested class casts it to that
                // type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
         * illegal access, missing method, missing field, or IncompatibleClassChangeError by
         * default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }
            LinkageError link = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                link = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(e.getMessage());
            }
            link.initCause(cause == null ? e : cause);
            return link;
        }

        /**
         * Throws any throwable without declaring or wrapping it. The return type only lets callers
         * write it after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Links call site slot 1 on first use, then calls its target with the opcode and id.
     */
    private static String lookupString(int opcode, long stringIndex) {
        CallLinkage slot = CallLinkage.cells.get(1);
        if (slot == null) {
            try {
                slot = CallLinkage.keep(1, CallLinkage.site(siteHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError e) {
                slot = CallLinkage.keep(1, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape from stringSiteType, which
            // the cast and argument types provide.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(opcode, stringIndex);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Resolves the static handle once into slot 0. A lookup failure is stored and rethrown on
     * every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage slot = CallLinkage.cells.get(0);
        if (slot == null) {
            try {
                slot = CallLinkage.keep(0, MethodHandles.lookup().findStatic(BitmapFontRenderer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                slot = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                slot = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Same lazy pattern in slot 2 for the handle with the siteBootstrapType signature.
     */
    private static MethodHandle siteHandle() {
        CallLinkage slot = CallLinkage.cells.get(2);
        if (slot == null) {
            try {
                slot = CallLinkage.keep(2, MethodHandles.lookup().findStatic(BitmapFontRenderer.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                slot = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                slot = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] params = new Class<?>[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Slots 0, 2, 3 and 4 start as Strings, which decodeString treats as not yet decoded. Slot 1
     * is already resolved to int.class with its table text set, so it returns without decoding or
     * class loading.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";

    }

    static {
        // Runs after the array initializers above, so the arrays exist before they are seeded.
        initTables();
    }
}
