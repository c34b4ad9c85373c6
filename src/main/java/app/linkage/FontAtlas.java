/*
 * Builds a texture atlas from an AWT font and draws strings as textured quads through one shared
 * render context. The constructor renders every character code 0–255, plus any custom characters,
 * into its own small image, packs those images row by row into one ARGB image, and records each
 * glyph's atlas position and size before handing the image to a texture loader. The width, height
 * and drawing methods then look glyphs up in the 256-entry array or the extended map. A separate
 * group of static members resolves classes, fields and methods from keyed entries in a shared
 * cache and links mutable call sites to method handles for them. The static initializer fills that
 * cache before the tessellator is fetched.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GLContext;

public class FontAtlas implements TextRenderer {
    /**
     * Shared by every instance and assigned once in the static initializer; drawTextBounded
     * brackets each string with begin/end on it, and addGlyphQuad feeds it vertices in between.
     */
    private static final RenderContext tessellator;
    /**
     * Indexed directly by character code for codes below 256; buildAtlas fills all 256 slots, so
     * lookups for those codes find a glyph once construction has run.
     */
    private Glyph[] glyphs = new Glyph[256];
    /**
     * Keyed by Character for the custom characters only; if the custom array repeats a character,
     * the later put replaces the map entry, but the earlier glyph still takes its space in the
     * atlas.
     */
    private Map extendedGlyphs = new HashMap();
    private boolean antialias;
    private int fontSize = 0;
    /**
     * Height of the tallest glyph rendered by buildAtlas; getFontHeight, getTextHeight and
     * getLineHeight all return it unchanged.
     */
    private int lineHeight = 0;
    private DataSource texture;
    /**
     * Starts at 512 and is doubled to 1024 when custom characters are given; addGlyphQuad divides
     * by these sizes, so they must match the dimensions of the atlas image.
     */
    private int textureWidth = 512;
    private int textureHeight = 512;
    private Font font;
    private FontMetrics fontMetrics;
    /**
     * Each slot holds either a String, meaning not yet resolved, or the Class, Field or Method it
     * resolved to, which replaces the String on first use. cacheNames runs parallel to it and
     * holds the decoded descriptor for the same index.
     */
    private static final Object[] cache = new Object[5];
    private static final String[] cacheNames = new String[5];

    public FontAtlas(Font font, boolean antialias, char[] customCharArray) {
        // The return value is discarded; the call is made only for its effect on the current
        // thread's OpenGL context lookup, before any atlas work starts.
        GLContext.getCapabilities();
        this.font = font;
        // Kept as a fallback line height in renderGlyph when the font metrics report a height of
        // zero or less.
        this.fontSize = font.getSize();
        this.antialias = antialias;

        // Must run after font and antialias are set, because renderGlyph reads both for every
        // character.
        buildAtlas(customCharArray);
    }

    public FontAtlas(Font font, boolean antialias) {
        // A null custom array gives only the 256 base glyphs and keeps the texture 512 wide.
        this(font, antialias, null);
    }

    /**
     * Splits the decoded descriptor at '\b' into owner key, field name and type key, with both
     * keys parsed in radix 36 (the text "z" gives 35). It then searches the owner's declared
     * fields, the owner's interfaces recursively, and each superclass in turn. The first match is
     * stored over the String in the slot, so later calls return it straight from the cache.
     */
    private static Field resolveField(long nameOffset) {
        int cacheIndex = decodeString(nameOffset);
        Object cachedField = cache[cacheIndex];
        if (cachedField instanceof String) {
            String descriptor = cacheNames[cacheIndex];
            int sep1 = descriptor.indexOf('\b');
            Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, sep1), 36));
            int sep2 = descriptor.indexOf('\b', sep1 + 1);
            String fieldName = descriptor.substring(sep1 + 1, sep2);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(sep2 + 1), 36));
            Class keyClass = ownerClass;
            while (true) {
                Field found = findDeclaredField(keyClass, fieldName, fieldType);
                if (found != null) {
                    cache[cacheIndex] = found;
                    return found;
                } else {
                    Class[] interfaces = keyClass.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; ++i) {
                            found = findField(interfaces[i], fieldName, fieldType);
                            if (found != null) {
                                cache[cacheIndex] = found;
                                return found;
                            }
                        }
                    }
                    // The declared fields are checked at the top of the loop, so Object's own
                    // fields are searched before this stops the walk.
                    if (keyClass.getName().equals("java.lang.Object")) {
                        break;
                    }
                    keyClass = keyClass.getSuperclass();
                    if (keyClass == null) {
                        // A null superclass is replaced by the class resolved from a fixed cache
                        // key, so the walk continues from there instead of failing on null.
                        keyClass = resolveClass(250402225127264L);
                    }
                }
            }
            // Reached only after the walk reaches Object with no match; the message names the
            // owner, the field type and the field name.
            StringBuffer strbuffer = new StringBuffer();
            strbuffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(strbuffer.toString());
        } else {
            return (Field) cachedField;
        }
    }

    /**
     * Slot 1 is preset to int.class with a non-null name. As a result, decodeString returns index
     * 1 at once, and resolveClass finds a Class rather than a String, so it never calls
     * Class.forName for it. The other slots start as Strings and are resolved on demand.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = (Class) Integer.TYPE;
        cacheNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Searches only the given type's declared methods and then its superinterfaces, depth first;
     * superclasses are left to resolveMethod. Returns null when nothing matches.
     */
    private static Method findMethod(Class keyClass, String methodName, Class retType, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(keyClass, methodName, retType, paramCount, paramTypes);
        if (result != null) {
            return result;
        } else {
            Class[] interfaces = keyClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    result = findMethod(interfaces[i], methodName, retType, paramCount, paramTypes);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same depth-first search as findMethod, but for a field matched by exact name and type;
     * returns null when no declared field or superinterface field matches.
     */
    private static Field findField(Class ownerClass, String fieldName, Class fieldType) {
        Field result = findDeclaredField(ownerClass, fieldName, fieldType);
        if (result != null) {
            return result;
        } else {
            Class[] interfaces = ownerClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    result = findField(interfaces[i], fieldName, fieldType);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    /**
     * A slot still holding a String is loaded by the name in cacheNames and overwritten with the
     * Class, so each slot is loaded at most once. Any loading exception becomes a RuntimeException
     * carrying only its text. Callers must pass keys whose slots hold class entries, since
     * anything else is cast to Class.
     */
    private static Class resolveClass(long key) {
        Class resolvedClass = null;
        int cacheIndex = decodeString(key);
        Object cachedClass = cache[cacheIndex];
        try {
            if (cachedClass instanceof String) {
                resolvedClass = Class.forName(cacheNames[cacheIndex]);
                cache[cacheIndex] = resolvedClass;
                return resolvedClass;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        resolvedClass = (Class) cachedClass;
        return resolvedClass;
    }

    @Override
    public int getTextWidth(String text) {
        // Sums the pixel widths of the glyphs found; characters with no glyph add nothing. For
        // example, "ab" with widths 7 and 8 gives 15, and an empty string gives 0.
        int totalWidth = 0;
        Glyph glyph = null;
        int maxWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // char is unsigned, so every code below 256 is a valid array index.
            if (c < 256) {
                glyph = glyphs[c];
            } else {
                // Character equality compares values, so a freshly boxed key finds the entry
                // buildAtlas stored for the same character.
                glyph = (Glyph) extendedGlyphs.get(new Character((char) c));
            }
            if (glyph != null) {
                totalWidth += glyph.width;
            }
        }

        return totalWidth;
    }

    public int getFontHeight() {
        return lineHeight;
    }

    /**
     * Descriptors have the form owner\bname\bT1\b…\bR\b, with the return type last and a trailing
     * '\b'. The counting loop sets paramCount to the number of types after the name, return type
     * included. Tracing "O\bm\bA\bR\b": the loop finds the separators after A and after R, so
     * paramCount is 2, paramTypes gets length 1 holding A, and retType ends as R.
     */
    private static Method resolveMethod(long nameOffset) {
        int cacheIndex = decodeString(nameOffset);
        Object cachedMethod = cache[cacheIndex];
        if (cachedMethod instanceof String) {
            String descriptor = cacheNames[cacheIndex];
            int sep1 = descriptor.indexOf('\b');
            Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, sep1), 36));
            int sep2 = descriptor.indexOf('\b', sep1 + 1);
            String methodName = descriptor.substring(sep1 + 1, sep2);
            int paramCount = -1;
            Class retType = null;
            int searchFrom = sep2;
            do {
                ++paramCount;
            } while ((searchFrom = descriptor.indexOf('\b', searchFrom + 1)) > -1);
            Class[] paramTypes = new Class[(paramCount - 1)];
            int parseOffset = sep2 + 1;
            // the last type in the descriptor is the return type
            for (int k = 0; k < paramCount; ++k) {
                int nextSep = descriptor.indexOf('\b', parseOffset);
                retType = resolveClass(Long.parseLong(descriptor.substring(parseOffset, nextSep), 36));
                if (k < paramCount - 1) {
                    paramTypes[k] = retType;
                }
                parseOffset = nextSep + 1;
            }
            // The first pass looks only at declared methods, walking the owner and its
            // superclasses up to Object, so a method declared in a class is found before any
            // interface method.
            Class keyClass = ownerClass;
            while (true) {
                Method found = findDeclaredMethod(keyClass, methodName, retType, paramCount - 1, paramTypes);
                if (found != null) {
                    cache[cacheIndex] = found;
                    return found;
                }
                if (keyClass.getName().equals("java.lang.Object")) {
                    break;
                }
                keyClass = keyClass.getSuperclass();
                // A null superclass ends this class-only walk; the interface pass below still runs
                // from the owner again.
                if (keyClass == null) {
                    resolveClass(250402225127264L);
                    break;
                }
            }
            // The second pass restarts at the owner and searches each class's interfaces
            // recursively through findMethod, climbing one superclass at a time.
            keyClass = ownerClass;
            while (true) {
                Class[] interfaces = keyClass.getInterfaces();
                if (interfaces != null) {
                    Method found = null;
                    for (int j = 0; j < interfaces.length; ++j) {
                        found = findMethod(interfaces[j], methodName, retType, paramCount - 1, paramTypes);
                        if (found != null) {
                            cache[cacheIndex] = found;
                            return found;
                        }
                    }
                }
                if (keyClass.getName().equals("java.lang.Object")) {
                    break;
                }
                keyClass = keyClass.getSuperclass();
                // As in resolveField, a null superclass here is replaced by the class from a fixed
                // key so the interface walk can go on.
                if (keyClass == null) {
                    keyClass = resolveClass(250402225127264L);
                }
            }
            // Built only after both passes fail, in the form "R m(A, B)" with the owner's name in
            // front.
            StringBuffer strbuffer = new StringBuffer();
            strbuffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            for (int j = 0; j < paramCount - 1; ++j) {
                strbuffer.append(paramTypes[j].getName());
                if (j + 1 < paramCount - 1) {
                    strbuffer.append(", ");
                }
            }
            strbuffer.append(')');
            throw new RuntimeException(strbuffer.toString());
        } else {
            return (Method) cachedMethod;
        }
    }

    @Override
    public int getTextHeight(String text) {
        // The text is ignored: any string, even an empty one, reports the single-line height.
        return lineHeight;
    }

    // The first character of the descriptor selects field getter/setter or method invocation kind
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String descriptor, MethodType mType, long nameOffset) {
        char kind = descriptor.charAt(0);
        MethodType newType = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // 'I', 'ñ', 'q' and '£' select instance getter, instance setter, static getter and
            // static setter. The lookup uses the reflected field's declaring class, name and type,
            // so access is checked against the caller's lookup for that exact field.
            if (kind == 'I' || kind == 'ñ' || kind == 'q' || kind == '£') {
                field = resolveField(nameOffset);
                Class ownerClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'I') {
                    handle = caller.findGetter(ownerClass, fieldName, fieldType);
                } else if (kind == 'ñ') {
                    handle = caller.findSetter(ownerClass, fieldName, fieldType);
                } else if (kind == 'q') {
                    handle = caller.findStaticGetter(ownerClass, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(ownerClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(nameOffset);
                Class ownerClass = method.getDeclaringClass();
                String methodName = method.getName();
                // The type is rebuilt from the reflected method so it matches its return and
                // parameter types exactly. '$' gives a virtual handle, 'd' a static one, and any
                // other character falls through to findSpecial with the owner as the special
                // caller.
                newType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '$') {
                    handle = caller.findVirtual(ownerClass, methodName, newType);
                } else if (kind == 'd') {
                    handle = caller.findStatic(ownerClass, methodName, newType);
                } else {
                    handle = caller.findSpecial(ownerClass, methodName, newType, ownerClass);
                }
            }

            // Call sites pass the cache key as a trailing long, so the handle must take and ignore
            // it to fit the site type. For a getter site of type (Owner,long)Field, parameterCount
            // is 2, so the long is dropped at position 1.
            handle = MethodHandles.dropArguments(handle, mType.parameterCount() - 1, Long.TYPE);
            return handle;
        } catch (Exception ex) {
            // Any lookup failure is reported with the exception class, the member if one was
            // resolved (otherwise " null "), and the exception text; the cause itself is not
            // attached.
            StringBuilder strbuf = new StringBuilder();
            strbuf.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(strbuf.toString());
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup caller, String name, MethodType mType) {
        // The site's first target is a linker. The handle from bootstrapInvokeHandle, of type
        // (Lookup, MutableCallSite, String, MethodType, Object[])Object, has the site's arguments
        // collected into its array parameter and its first four arguments bound. It is then cast
        // to the site type, so the first call runs that static handle with the name as descriptor.
        MutableCallSite callSite = new MutableCallSite(mType);
        MethodHandle linkerMH;
        try {
            linkerMH = BootstrapMethodInvoker.bootstrapInvokeHandle();
            linkerMH = linkerMH.asCollector(Object[].class, mType.parameterCount());
            linkerMH = MethodHandles.insertArguments(linkerMH, 0, caller, callSite, name, mType);
            linkerMH = MethodHandles.explicitCastArguments(linkerMH, mType);
            callSite.setTarget(linkerMH);
        } catch (Exception ex) {
            // Unlike the other failure paths, this one keeps the original exception as the cause,
            // alongside the site name and type.
            StringBuilder strbuf = new StringBuilder();
            String sval = "";
            strbuf.append(sval);
            strbuf.append(" : ");
            strbuf.append(name);
            strbuf.append(" : ");
            strbuf.append(mType.toString());
            throw new RuntimeException(strbuf.toString(), ex);
        }
        return callSite;
    }

    private static Field findDeclaredField(Class ownerClass, String fieldName, Class fieldType) {
        // Only fields declared by this exact class are considered, matched on name and on
        // identical type.
        Field[] fields = ownerClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    // Resolves the real target on first call, relinks the call site and invokes it
    private static Object linkCallSite(MethodHandles.Lookup caller, MutableCallSite callSite, String descriptor, MethodType mType, Object[] arguments) {
        MethodHandle target = null;
        try {
            // The collector boxed the trailing long key, so it is read back as a Long from the
            // last array slot.
            Long nameOffset = (Long) arguments[arguments.length - 1];
            target = resolveHandle(caller, callSite, descriptor, mType, nameOffset);
            // After this, later calls on the site go straight to the resolved handle. The current
            // call is completed by spreading the same arguments, key included, which the dropped
            // long parameter absorbs.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, mType));
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw LinkageErrorHack.rethrow(t);
        }
    }

    private static Method findDeclaredMethod(Class ownerClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        // A method matches only on equal name, identical return type, equal parameter count and
        // identical parameter types in order; inherited members are not seen here.
        Method[] methods = ownerClass.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType)
                continue;

            Class[] methodParams = method.getParameterTypes();
            if (methodParams.length == paramCount) {
                boolean matched = true;
                for (int i = 0; i < paramCount; ++i) {
                    if (methodParams[i] != paramTypes[i]) {
                        matched = false;
                        break;
                    }
                }
                if (matched)
                    return method;
            }
        }
        return null;
    }

    @Override
    public void drawTextBounded(float x, float y, String text, Color2 color, int start, int end) {
        // Color and texture are set up before the batch begins, and every quad of the string goes
        // into one begin/end pair on the shared tessellator.
        color.apply();
        texture.flush();
        Glyph glyph = null;
        tessellator.begin(7);
        int totalWidth = 0;
        // Every character is walked from index 0 so the pen position accumulates even for
        // characters outside the range. With "abc" of widths 5, 6 and 7, start 1 and end 1, only
        // 'b' is emitted, at x + 5.
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c < 256) {
                glyph = glyphs[c];
            } else {
                glyph = (Glyph) extendedGlyphs.get(new Character((char) c));
            }
            // Characters without a glyph produce no quad and do not advance the pen.
            if (glyph != null) {
                if (i >= start && i <= end) {
                    // The quad's screen size equals the glyph's pixel size, and its atlas
                    // rectangle equals its packed position, so one atlas pixel maps to one unit.
                    float u1 = x + totalWidth;
                    float v1 = y;
                    float u2 = x + totalWidth + glyph.width;
                    float v2 = y + glyph.height;
                    float s1 = glyph.x;
                    float t1 = glyph.y;
                    float s2 = glyph.x + glyph.width;
                    float t2 = glyph.y + glyph.height;
                    addGlyphQuad(u1, v1, u2, v2, s1, t1, s2, t2);
                }
                totalWidth += glyph.width;
            }
        }
        tessellator.end();
    }

    @Override
    public void drawText(float x, float y, String text, Color2 color) {
        // The inclusive end of length − 1 covers the whole string; an empty string gives an end of
        // −1, so begin and end run with no quads between them.
        drawTextBounded(x, y, text, color, 0, text.length() - 1);
    }

    @Override
    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Converts the atlas pixel rectangle to normalized texture coordinates, where u2 and v2 are
     * spans, not corners. A glyph at x 64, 8 wide in a 512-wide atlas, gives u 0.125 and a span of
     * 0.015625. The vertices go top-left, bottom-left, bottom-right, top-right, with y growing
     * downward.
     */
    private void addGlyphQuad(float x1, float y1, float x2, float y2, float s1, float t1, float s2, float t2) {
        float w = x2 - x1;
        float h = y2 - y1;
        float u1 = s1 / textureWidth;
        float v1 = t1 / textureHeight;
        float sw = s2 - s1;
        float sh = t2 - t1;
        float u2 = sw / textureWidth;
        float v2 = sh / textureHeight;
        tessellator.texCoord(u1, v1);
        tessellator.vertex(x1, y1);
        tessellator.texCoord(u1, v1 + v2);
        tessellator.vertex(x1, y1 + h);
        tessellator.texCoord(u1 + u2, v1 + v2);
        tessellator.vertex(x1 + w, y1 + h);
        tessellator.texCoord(u1 + u2, v1);
        tessellator.vertex(x1 + w, y1);
    }

    // Packs the first 256 characters and any custom characters row by row into one texture
    private void buildAtlas(char[] customCharArray) {
        if (customCharArray != null && customCharArray.length > 0) {
            // Only the width doubles, to 1024; the height stays 512.
            textureWidth *= 2;
        }
        BufferedImage atlasImage;
        try {
            atlasImage = new BufferedImage(textureWidth, textureHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) atlasImage.getGraphics();
            // The background is white with alpha 1 of 255, so pixels outside glyphs are almost but
            // not fully transparent.
            g.setColor(new Color(255, 255, 255, 1));
            g.fillRect(0, 0, textureWidth, textureHeight);
            int rowHeight = 0;
            int currentX = 0;
            int currentY = 0;

            // Indices 0–255 are the character codes themselves; indices from 256 on walk the
            // custom array in order.
            int customLength = (customCharArray != null) ? customCharArray.length : 0;
            char c;
            Glyph glyph;
            BufferedImage gatlasImage;
            for (int i = 0; i < 256 + customLength; ++i) {
                c = (i < 256) ? (char) (i) : customCharArray[i - 256];
                gatlasImage = renderGlyph(c);
                glyph = new Glyph(this, null);
                glyph.width = gatlasImage.getWidth();
                glyph.height = gatlasImage.getHeight();
                // Uses >=, so a glyph that would end exactly at the edge also wraps. At x 500 a
                // 12-wide glyph reaches 512 and starts a new row, which begins below the tallest
                // glyph of the previous row.
                if (currentX + glyph.width >= textureWidth) {
                    currentX = 0;
                    currentY += rowHeight;
                    rowHeight = 0;
                }
                glyph.x = currentX;
                glyph.y = currentY;
                // Tracked across all glyphs, not per row, so one tall custom glyph raises the line
                // height used by every string.
                if (glyph.height > lineHeight) {
                    this.lineHeight = glyph.height;
                }
                if (glyph.height > rowHeight) {
                    rowHeight = glyph.height;
                }
                g.drawImage(gatlasImage, currentX, currentY, null);
                currentX += glyph.width;
                gatlasImage = null;
                if (i < 256) {
                    glyphs[i] = glyph;
                } else {
                    // A custom character below 256 is stored here too, but lookups for codes below
                    // 256 read only the array, so that map entry is never used.
                    extendedGlyphs.put(new Character(c), glyph);
                }
            }
            // The finished atlas image and font.toString() go to the loader. If it throws
            // IOException, the glyph tables are already filled but texture stays unset.
            texture = MathUtil2.getInstance().loadTexture(font.toString(), atlasImage);
        } catch (IOException e) {
            // The message printed before the stack trace comes from invokeSiteTarget.
            System.err.println(invokeSiteTarget(5585, 336194832522128L));
            e.printStackTrace();
        }
    }

    // Decodes the cached descriptor string at the index encoded in the key
    private static int decodeString(long key) {
        // The slot index comes from the top bits of the key. A slot already decoded, or one whose
        // entry is no longer a String, returns at once, so each descriptor is decoded at most
        // once.
        int index = (int) (key >>> 46);
        if (cacheNames[index] != null) {
            return index;
        } else {
            Object cached = cache[index];
            if (!(cached instanceof String)) {
                return index;
            }

            int offset = 0;
            // Bits 42–47 of the key select the offset subtracted from each mask part below.
            switch ((int) ((key >>> (42)) & 63L)) {
                case 0:
                    offset = 38;
                    break;
                case 1:
                    offset = 24;
                    break;
                case 2:
                    offset = 11;
                    break;
                case 3:
                    offset = 26;
                    break;
                case 4:
                    offset = 10;
                    break;
                case 5:
                    offset = 22;
                    break;
                case 6:
                    offset = 20;
                    break;
                case 7:
                    offset = 36;
                    break;
                case 8:
                    offset = 46;
                    break;
                case 9:
                    offset = 23;
                    break;
                case 10:
                    offset = 35;
                    break;
                case 11:
                    offset = 55;
                    break;
                case 12:
                    offset = 63;
                    break;
                case 13:
                    offset = 16;
                    break;
                case 14:
                    offset = 27;
                    break;
                case 15:
                    offset = 47;
                    break;
                case 16:
                    offset = 51;
                    break;
                case 17:
                    offset = 40;
                    break;
                case 18:
                    offset = 25;
                    break;
                case 19:
                    offset = 1;
                    break;
                case 20:
                    offset = 4;
                    break;
                case 21:
                    offset = 37;
                    break;
                case 22:
                    offset = 21;
                    break;
                case 23:
                    offset = 28;
                    break;
                case 24:
                    offset = 3;
                    break;
                case 25:
                    offset = 53;
                    break;
                case 26:
                    offset = 7;
                    break;
                case 27:
                    offset = 43;
                    break;
                case 28:
                    offset = 60;
                    break;
                case 29:
                    offset = 58;
                    break;
                case 30:
                    offset = 15;
                    break;
                case 31:
                    offset = 31;
                    break;
                case 32:
                    offset = 48;
                    break;
                case 33:
                    offset = 5;
                    break;
                case 34:
                    offset = 42;
                    break;
                case 35:
                    offset = 8;
                    break;
                case 36:
                    offset = 19;
                    break;
                case 37:
                    offset = 33;
                    break;
                case 38:
                    offset = 0;
                    break;
                case 39:
                    offset = 12;
                    break;
                case 40:
                    offset = 50;
                    break;
                case 41:
                    offset = 59;
                    break;
                case 42:
                    offset = 30;
                    break;
                case 43:
                    offset = 54;
                    break;
                case 44:
                    offset = 34;
                    break;
                case 45:
                    offset = 32;
                    break;
                case 46:
                    offset = 18;
                    break;
                case 47:
                    offset = 52;
                    break;
                case 48:
                    offset = 61;
                    break;
                case 49:
                    offset = 62;
                    break;
                case 50:
                    offset = 29;
                    break;
                case 51:
                    offset = 56;
                    break;
                case 52:
                    offset = 17;
                    break;
                case 53:
                    offset = 44;
                    break;
                case 54:
                    offset = 49;
                    break;
                case 55:
                    offset = 39;
                    break;
                case 56:
                    offset = 6;
                    break;
                case 57:
                    offset = 41;
                    break;
                case 58:
                    offset = 13;
                    break;
                case 59:
                    offset = 57;
                    break;
                case 60:
                    offset = 9;
                    break;
                case 61:
                    offset = 45;
                    break;
                case 62:
                    offset = 14;
                    break;
                default:
                    offset = 2;
                    break;
            }
            int[] mask = new int[6];
            // The low 42 bits give six 7-bit parts, the highest first. Each part is reduced by the
            // offset modulo 128; for example, a part of 10 with an offset of 38 becomes 100.
            for (int i = 0; i < 6; ++i) {
                int part = (int) ((key >>> (7 * (5 - i))) & 127L);
                part -= offset;
                if (part < 0) {
                    part += 128;
                }
                mask[i] = part;
            }
            String str = (String) cached;
            char[] chars = str.toCharArray();
            // Characters are XORed with the mask cyclically, and decoding stops at the first zero
            // mask entry, leaving the remaining characters as they were.
            for (int i = 0; i < chars.length; ++i) {
                int m = mask[i % mask.length];
                if (m == 0)
                    break;
                chars[i] ^= m;
            }
            cacheNames[index] = new String(chars);
        }
        return index;
    }

    private BufferedImage renderGlyph(char c) {
        // A 1×1 scratch image exists only to get a Graphics2D with the font and hint applied, so
        // the metrics can size the real image; the fontMetrics field is overwritten on every call.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        if (antialias) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        g.setFont(font);
        fontMetrics = g.getFontMetrics();
        int width = fontMetrics.charWidth(c);
        // Zero-width characters still get a 1-pixel image so the atlas packing and drawImage
        // receive a valid size.
        if (width <= 0) {
            width = 1;
        }
        int height = fontMetrics.getHeight();
        if (height <= 0) {
            height = fontSize;
        }
        img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = (Graphics2D) img.getGraphics();
        if (antialias) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        g.setFont(font);
        g.setColor(Color.WHITE);
        int y = 0;
        int x = 0;
        // Drawing at the ascent places the baseline so the glyph's top sits at the image's top
        // edge.
        g.drawString(String.valueOf(c), x, y + fontMetrics.getAscent());
        return img;
    }

    @Override
    public void drawPlainText(float x, float y, String text) {
        // Uses Color2.DEFAULT for the color and draws the whole string.
        drawText(x, y, text, Color2.DEFAULT);
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, leave a method that
     * declares none. The RuntimeException return type lets callers write "throw" so the compiler
     * sees the path end.
     */
    private static final class LinkageErrorHack {

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
        }
    }

    private static final class BootstrapMethodInvoker {

        /**
         * Memoized in cells slot 0. Either the handle or the LinkageError from the lookup is
         * stored, so after a failure every later call rethrows the same error.
         */
        static MethodHandle bootstrapInvokeHandle() {
            CallLinkage linkage = CallLinkage.cells.get(0);
            if (linkage == null) {
                try {
                    MethodHandle h = MethodHandles.lookup().findStatic(FontAtlas.class, "", bootstrapInvokeType());
                    linkage = CallLinkage.keep(0, h, null);
                } catch (ReflectiveOperationException ex) {
                    linkage = CallLinkage.keep(0, null, CallLinkage.failure(ex));
                } catch (LinkageError ex) {
                    linkage = CallLinkage.keep(0, null, ex);
                }
            }
            return (MethodHandle) linkage.get();
        }

        /**
         * Parameter shape the linker handle must have to be bound by createCallSite: lookup, site,
         * descriptor name, site type, and the collected arguments.
         */
        private static MethodType bootstrapInvokeType() {
            Class[] args = new Class[]{
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class,};
            return MethodType.methodType(Object.class, args);
        }
    }

    private static String invokeSiteTarget(int key, long nameOffset) {
        // Memoized in cells slot 1: the call site is created once by invoking the handle from
        // bootstrapSiteHandle with a (int,long)String type. Since site() returns only a site whose
        // target type equals that type, the invokeExact below matches it exactly.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle m = bootstrapSiteHandle();
                Object site = CallLinkage.site(m, MethodHandles.lookup(), "", invokeSiteType());
                linkage = CallLinkage.keep(1, site, null);
            } catch (LinkageError ex) {
                // BootstrapMethodError is a LinkageError, so the wrapped failures from site() are
                // also stored and rethrown on later calls; other Errors propagate and are not
                // cached.
                linkage = CallLinkage.keep(1, null, ex);
            }
        }
        CallSite site = (CallSite) linkage.get();
        try {
            return (String) site.getTarget().invokeExact(key, nameOffset);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapSiteHandle() {
        // Memoized in cells slot 2, under the same rule as slot 0: the first stored handle or
        // error wins.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(FontAtlas.class, "", bootstrapSiteType());
                linkage = CallLinkage.keep(2, h, null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(2, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameter shape of a call site bootstrap, the same as createCallSite's: lookup, name and
     * type, returning a CallSite.
     */
    private static MethodType bootstrapSiteType() {
        Class[] args = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType invokeSiteType() {
        Class[] args = new Class[]{
            int.class,
            long.class,};
        return MethodType.methodType(String.class, args);
    }

    private static final class CallLinkage {

        /**
         * Three slots, filled lazily: 0 holds the linker handle, 1 the message call site, and 2
         * the site bootstrap handle.
         */
        static final AtomicReferenceArray<FontAtlas.CallLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored value; racing threads each build a candidate
         * but all return whatever the slot finally holds.
         */
        static FontAtlas.CallLinkage keep(int index, Object value, LinkageError error) {
            FontAtlas.CallLinkage next = new FontAtlas.CallLinkage(value, error);
            cells.compareAndSet(index, null, next);
            return (FontAtlas.CallLinkage) cells.get(index);
        }

        /**
         * A stored error is thrown on every get, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals the requested type. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle m, Object lookup, String name, MethodType type) {
            try {
                Object site = m.invokeWithArguments(lookup, name, type);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite cs = (CallSite) site;
                    if (!cs.getTarget().type().equals(type)) {
                        throw new WrongMethodTypeException();
                    } else {
                        return site;
                    }
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle m, Object lookup, String name, Class type) {
            try {
                // Requires at least two parameters with a Lookup first; the result is then passed
                // through identity(type) so it is converted to the requested type.
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object value = m.invokeWithArguments(lookup, name, type);
                    return MethodHandles.identity(type).invoke(value);
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the error matching the exception kind,
            // with the original cause, or the exception itself, attached.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }
                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return err;
            }
        }

        /**
         * Same unchecked rethrow as LinkageErrorHack.rethrow: the throwable leaves unchanged and
         * the return type exists only for "throw" at the call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // Runs once at class initialization: the cache must hold its entries before any resolution
        // call, and the tessellator is then shared by all instances.
        initCache();
        tessellator = ContextFactory.getStrategy();
    }
}
