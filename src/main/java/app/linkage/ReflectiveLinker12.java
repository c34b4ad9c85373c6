/*
 * Parses an XML element's path data into a curve and, when the curve has at least one segment,
 * adds the transformed shape with its style to a scene graph; accepts decides which elements
 * qualify. The command tokens, attribute names and delimiters used by parse, parsePath and accepts
 * come from accessor methods. Each accessor links a CallSite once through bootstrapHandle and
 * keeps it in a CallLinkage cell. bootstrap gives each site a first target that collects the call
 * arguments and hands them to relink. relink resolves the member named by the trailing long key
 * through resolveMethod or resolveField, then installs a direct handle as the new target. The
 * arrays resolved and descriptors form a per-slot cache shared by all resolvers.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Element;

/**
 * Element parser that builds curves from tokenized path data. Class and member
 * references are resolved reflectively from encoded descriptor tables.
 */
public class ReflectiveLinker12 implements ElementParser {

    /**
     * Per-slot cache: a slot holds a String while unresolved, then the resolved Class, Field or
     * Method; resolvers test instanceof String to decide whether to resolve or return the cached
     * object.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded descriptor text per slot, filled lazily by decodeDescriptor; a non-null entry tells
     * descriptorIndex the slot needs no decoding.
     */
    private static final String[] descriptors = new String[5];
    static {
        // Must run before any resolver reads the tables, since a null slot would fail both the
        // String test and the casts in the resolvers.
        initTables();
    }

    /**
     * Descriptor layout is owner key in base 36, char 8, name, char 8, type key in base 36 to the
     * end of the string. The search climbs the owner's superclass chain; at each class it checks
     * declared fields, then that class's interfaces recursively. The first match is cached in
     * resolved. Reaching java.lang.Object without a match throws a RuntimeException naming owner,
     * type and field name.
     */
    private static Field resolveField(long key) {
        int id = descriptorIndex(key);
        Object cached = resolved[id];
        if (cached instanceof String) {
            String descriptor = descriptors[id];
            // indexOf with an int searches for the character whose code is 8, used here as the
            // field separator.
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int start = separator + 1;
            separator = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, separator);
            // The type key runs to the end of the descriptor, so unlike method descriptors it
            // needs no trailing separator.
            separator++;
            Class type = resolveClass(Long.parseLong(descriptor.substring(separator), 36));
            for (Class current = owner;;) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    // Caching the Field means the next call with any key of this slot takes the
                    // else branch without reparsing.
                    resolved[id] = field;
                    return field;
                }
                Class[] itfs = current.getInterfaces();
                if (itfs != null)
                    for (int i = 0; i < itfs.length; i++) {
                        Field f = searchField(itfs[i], name, type);
                        if (f != null) {
                            resolved[id] = f;
                            return f;
                        }
                    }
                // Object ends the walk; any field still unmatched after its check and its
                // interfaces raises the error.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName())
                            .append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then
                // continues from the class behind a fixed key instead of stopping.
                if (current == null)
                    current = resolveClass(271771830478568L);
            }
        } else
            return (Field) cached;
    }

    /**
     * Depth-first search through owner's declared methods, then each superinterface in
     * getInterfaces order. The first exact match wins; null means no match anywhere in that
     * interface tree.
     */
    private static Method searchMethod(Class owner, String name, Class returnType,
            int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (m != null)
            return m;
        Class[] itfs = owner.getInterfaces();
        if (itfs != null)
            for (int i = 0; i < itfs.length; i++) {
                m = searchMethod(itfs[i], name, returnType, paramCount, paramTypes);
                if (m != null)
                    return m;
            }
        return null;
    }

    /**
     * Same depth-first order as searchMethod, but matching a field by name and exact type.
     */
    private static Field searchField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null)
            return field;
        Class[] itfs = owner.getInterfaces();
        if (itfs != null)
            for (int i = 0; i < itfs.length; i++) {
                field = searchField(itfs[i], name, type);
                if (field != null)
                    return field;
            }
        return null;
    }

    /**
     * The slot's descriptor must be a name Class.forName accepts; the loaded Class replaces the
     * placeholder. Any failure is rethrown as a RuntimeException carrying only e.toString(), not
     * the original exception as cause.
     */
    private static Class resolveClass(long key) {
        Class result = null;
        int id = descriptorIndex(key);
        Object wrapped = resolved[id];
        try {
            if (wrapped instanceof String) {
                result = Class.forName(descriptors[id]);
                resolved[id] = result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Already-resolved slots land here; slot 1, preset to int.class, always does, which yields
        // the primitive type that Class.forName cannot load.
        if (result == null)
            result = (Class) wrapped;
        return result;
    }

    /**
     * Descriptor layout is owner key, char 8, name, char 8, then type keys, each followed by char
     * 8, with the last type being the return type. Declared methods along the superclass chain are
     * tried before any interface, so a class method shadows an interface method with the same
     * signature. The result is cached in resolved.
     */
    private static Method resolveMethod(long key) {
        int id = descriptorIndex(key);
        Object wrapped = resolved[id];
        if (wrapped instanceof String) {
            String descriptor = descriptors[id];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            int start = separator + 1;
            separator = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, separator);
            start = separator + 1;
            // Count the type entries that follow the name; the last one is the return type.
            int typeCount = -1, next = separator;
            // Example: after the name come A, B and R, each ended by char 8. Three separators are
            // found, so typeCount ends at 3 and paramCount at 2.
            do {
                typeCount++;
                next++;
            } while ((next = descriptor.indexOf(8, next)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            for (int i = 0; i < typeCount; i++) {
                next = descriptor.indexOf(8, start);
                // Every parsed type passes through returnType, so after the loop it holds the last
                // entry; earlier entries are also copied into paramTypes.
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, next), 36));
                if (i < paramCount)
                    paramTypes[i] = returnType;
                start = next + 1;
            }
            // First pass: declared methods only, climbing superclasses up to Object.
            for (Class current = owner;;) {
                Method m = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (m != null) {
                    resolved[id] = m;
                    return m;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // A missing superclass ends the first pass after resolving the fixed-key class;
                // interfaces are still searched below.
                if (current == null) {
                    resolveClass(271771830478568L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched recursively; only
            // this pass raises the not-found error.
            for (Class current = owner;;) {
                Class[] itfs = current.getInterfaces();
                if (itfs != null)
                    for (int i = 0; i < itfs.length; i++) {
                        Method m = searchMethod(itfs[i], name, returnType, paramCount, paramTypes);
                        if (m != null) {
                            resolved[id] = m;
                            return m;
                        }
                    }
                if (current.getName().equals("java.lang.Object")) {
                    // The message lists parameter types comma-separated, for example
                    // "NoSuchMethodException in Owner R m(A, B)".
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchMethodException in ").append(owner.getName())
                            .append(' ').append(returnType.getName()).append(' ').append(name)
                            .append('(');
                    for (int i = 0; i < paramCount; i++) {
                        message.append(paramTypes[i].getName());
                        if (i + 1 < paramCount)
                            message.append(", ");
                    }
                    message.append(')');
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(271771830478568L);
            }
        } else
            return (Method) wrapped;
    }

    private static MethodHandle findHandle(MethodHandles.Lookup lookup, MutableCallSite site,
            String kinds, MethodType type, long key) {
        MethodHandle handle = null;
        char kind = kinds.charAt(0);
        Field field = null;
        Method m = null;
        try {
            switch (kind) {
                case '\u00c2': {
                    m = resolveMethod(key);
                    Class owner = m.getDeclaringClass();
                    String name = m.getName();
                    handle = lookup.findVirtual(owner, name,
                            MethodType.methodType(m.getReturnType(), m.getParameterTypes()));
                    break;
                }
                case 'ã': {
                    m = resolveMethod(key);
                    Class owner = m.getDeclaringClass();
                    String name = m.getName();
                    handle = lookup.findStatic(owner, name,
                            MethodType.methodType(m.getReturnType(), m.getParameterTypes()));
                    break;
                }
                case 'i':
                case 'Z':
                case 'g':
                case 'v': {
                    field = resolveField(key);
                    Class owner = field.getDeclaringClass();
                    String name = field.getName();
                    Class fieldType = field.getType();
                    if (kind == 'v')
                        handle = lookup.findGetter(owner, name, fieldType);
                    else if (kind == 'g')
                        handle = lookup.findSetter(owner, name, fieldType);
                    else if (kind == 'Z')
                        handle = lookup.findStaticGetter(owner, name, fieldType);
                    else
                        handle = lookup.findStaticSetter(owner, name, fieldType);
                    break;
                }
                default: {
                    m = resolveMethod(key);
                    Class owner = m.getDeclaringClass();
                    String name = m.getName();
                    handle = lookup.findSpecial(owner, name,
                            MethodType.methodType(m.getReturnType(), m.getParameterTypes()), owner);
                    break;
                }
            }
            // The trailing long argument carries the descriptor key and is not passed on.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ");
            if (field != null)
                message.append(field.toString());
            else if (m != null)
                message.append(m.toString());
            else
                message.append(" null ");
            message.append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on a site's first invocation with all call arguments boxed in args, the last being a
     * Long key. The cast handle becomes the site target, so later calls skip this path. The
     * current call is answered by spreading args into the uncast handle, whose arity matches
     * args.length because findHandle added the trailing long.
     */
    private static Object relink(MethodHandles.Lookup lookup, MutableCallSite site,
            String kinds, MethodType type, Object[] args) {
        try {
            MethodHandle handle = findHandle(
                    lookup, site, kinds, type,
                    ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // Any Throwable from the target, checked ones included, reaches the caller unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Matches only on exact class identity for the return type and for each parameter, with no
     * widening or subtype matching. When several declared methods qualify, the first in
     * getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType,
            int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)
                    && methods[i].getReturnType() == returnType) {
                Class[] params = methods[i].getParameterTypes();
                if (params.length == paramCount) {
                    int p = 0;
                    // p reaches paramCount only when no parameter pair differed, which is the
                    // match test below; zero parameters match immediately.
                    for (; p < paramCount; p++)
                        if (params[p] != paramTypes[p]) break;
                    if (p >= paramCount) return methods[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field whose name and type class are identical; inherited fields
     * are the callers' job.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getName().equals(name) && fields[i].getType() == type)
                return fields[i];
        return null;
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The initial target binds lookup, site, kinds and type as the first four arguments of the
     * dispatch handle. asCollector gathers every call argument into the trailing Object[], and
     * explicitCastArguments adapts the Object result and boxed arguments to the site's exact type.
     * The first invocation therefore goes through the dispatch handle, which receives the site so
     * it can replace the target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kinds, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            dispatchHandle().asCollector(Object[].class, type.parameterCount()),
                            0, lookup, site, kinds, type),
                    type);
            site.setTarget(handle);
        } catch (Exception e) {
            throw new RuntimeException(
                    new StringBuilder().append("")
                            .append(" : ")
                            .append(kinds).append(" : ").append(type.toString()).toString(),
                    e);
        }
        return site;
    }

    /**
     * Commands are matched by exact token equality; tokens that match no command, including stray
     * numbers, are skipped. The first line token creates the curve at its point, and later line
     * tokens add segments. A move, close or curve token before that first line token finds curve
     * still null. Missing numbers surface as NoSuchElementException from nextToken, which is not
     * caught here.
     */
    private static Curve parsePath(Element element, StringTokenizer tokens) throws XmlConfigException {
        int tokenCount = 0;
        ArrayList points = new ArrayList();
        boolean init = false, hasSegments = false;
        Curve curve = null;
        while (tokens.hasMoreTokens()) {
            try {
                String token = tokens.nextToken();
                if (token.equals(moveToken(1167, 287807817659313L))) {
                    float x2 = Float.parseFloat(tokens.nextToken()),
                            y2 = Float.parseFloat(tokens.nextToken());
                    curve.moveTo(x2, y2);
                } else if (token.equals(closeToken(1168, 287807817659313L)))
                    curve.close();
                else if (token.equals(lineToken(1169, 287807817659313L))) {
                    if (!init) {
                        init = true;
                        float x2 = Float.parseFloat(tokens.nextToken()),
                                y2 = Float.parseFloat(tokens.nextToken());
                        curve = new Curve(x2, y2);
                    } else {
                        hasSegments = true;
                        float x2 = Float.parseFloat(tokens.nextToken()),
                                y2 = Float.parseFloat(tokens.nextToken());
                        curve.lineTo(x2, y2);
                    }
                } else if (token.equals(curveToken(1170, 287807817659313L))) {
                    hasSegments = true;
                    float cx1 = Float.parseFloat(tokens.nextToken()),
                            cy1 = Float.parseFloat(tokens.nextToken()),
                            cx2 = Float.parseFloat(tokens.nextToken()),
                            cy2 = Float.parseFloat(tokens.nextToken());
                    // The six numbers are read as two control points then the end point, but
                    // curveTo receives the end point first; e.g. "1 2 3 4 5 6" gives curveTo(5, 6,
                    // 1, 2, 3, 4).
                    float x2 = Float.parseFloat(tokens.nextToken()),
                            y2 = Float.parseFloat(tokens.nextToken());
                    curve.curveTo(x2, y2, cx1, cy1, cx2, cy2);
                }
            } catch (NumberFormatException e) {
                // Only malformed numbers are converted; the exception carries an attribute of the
                // element and a fixed message, with the parse error as cause.
                throw new XmlConfigException(
                        element.getAttribute(errorAttribute(1171, 287807817659313L)),
                        errorMessage(1172, 287807817659313L), e);
            }
        }
        // A path holding only its starting point, such as a single line token, has no segments and
        // yields null, so parse adds nothing.
        if (!hasSegments)
            return null;
        else
            return curve;
    }

    @Override
    public void parse(XmlLoader2 loader, Element element, SceneGraph graph,
            AffineTransform parentTransform) throws XmlConfigException {
        // The element's own transform is combined with the parent's, and the combined transform is
        // used both to map the curve and in the graph entry.
        AffineTransform ownTransform = SvgAttributes.getTransform(element);
        AffineTransform transform = new AffineTransform(parentTransform, ownTransform);
        String data = element.getAttribute(dataAttribute(1173, 287807817659313L));
        // Elements with the alternate node name take their path data from a different attribute,
        // replacing the one just read.
        if (element.getNodeName().equals(alternateNodeName(1174, 287807817659313L)))
            data = element.getAttribute(alternateAttribute(1175, 287807817659313L));
        Curve curve = parsePath(element, new StringTokenizer(data,
                tokenDelimiters(1176, 287807817659313L)));
        // The style is built even when the curve turns out empty and nothing is added.
        SvgStyle style = SvgAttributes.createNode(element);
        if (curve != null) {
            Shape2 shape = curve.transform(transform);
            {
                graph.add(new EventContext(4, shape, style, transform));
            }
        }
    }

    @Override
    public boolean accepts(Element element) {
        // Both tests must hold: the node name matches, and the namespaced attribute does not equal
        // the excluded value.
        if (element.getNodeName().equals(acceptedNodeName(1177, 287807817659313L))
                && !excludedValue(1178, 287807817659313L).equals(
                        element.getAttributeNS(excludedNamespace(1179, 287807817659313L),
                                excludedAttribute(1180, 287807817659313L))))
            return true;
        return false;
    }

    /**
     * The slot index is the top 18 bits of the key (key >>> 46), and it must fall in 0..4 to fit
     * both arrays. Decoding happens only while the descriptor is unset and the slot still holds
     * its String placeholder.
     */
    private static int descriptorIndex(long key) {
        int idx = (int) (key >>> 46);
        if (descriptors[idx] != null)
            return idx;
        Object encoded = resolved[idx];
        if (!(encoded instanceof String))
            return idx;
        return decodeDescriptor(key, idx, (String) encoded);
    }

    // Decodes the entry once with a six-part XOR key taken from the low bits of the key.
    private static int decodeDescriptor(long key, int idx, String encoded) {
        int shift;
        // Bits 42 to 47 of the key select one of 64 offsets; selector 63 falls to the default.
        switch ((int) ((key >>> 42) & 0x3fL)) {
            case 0: shift = 19; break;
            case 1: shift = 11; break;
            case 2: shift = 32; break;
            case 3: shift = 16; break;
            case 4: shift = 15; break;
            case 5: shift = 4; break;
            case 6: shift = 55; break;
            case 7: shift = 46; break;
            case 8: shift = 25; break;
            case 9: shift = 56; break;
            case 10: shift = 5; break;
            case 11: shift = 21; break;
            case 12: shift = 23; break;
            case 13: shift = 58; break;
            case 14: shift = 0; break;
            case 15: shift = 54; break;
            case 16: shift = 22; break;
            case 17: shift = 38; break;
            case 18: shift = 3; break;
            case 19: shift = 37; break;
            case 20: shift = 7; break;
            case 21: shift = 40; break;
            case 22: shift = 57; break;
            case 23: shift = 44; break;
            case 24: shift = 28; break;
            case 25: shift = 48; break;
            case 26: shift = 59; break;
            case 27: shift = 34; break;
            case 28: shift = 1; break;
            case 29: shift = 27; break;
            case 30: shift = 14; break;
            case 31: shift = 45; break;
            case 32: shift = 18; break;
            case 33: shift = 47; break;
            case 34: shift = 52; break;
            case 35: shift = 30; break;
            case 36: shift = 36; break;
            case 37: shift = 29; break;
            case 38: shift = 49; break;
            case 39: shift = 63; break;
            case 40: shift = 12; break;
            case 41: shift = 60; break;
            case 42: shift = 39; break;
            case 43: shift = 43; break;
            case 44: shift = 13; break;
            case 45: shift = 42; break;
            case 46: shift = 2; break;
            case 47: shift = 10; break;
            case 48: shift = 24; break;
            case 49: shift = 41; break;
            case 50: shift = 35; break;
            case 51: shift = 17; break;
            case 52: shift = 61; break;
            case 53: shift = 6; break;
            case 54: shift = 33; break;
            case 55: shift = 50; break;
            case 56: shift = 20; break;
            case 57: shift = 51; break;
            case 58: shift = 9; break;
            case 59: shift = 8; break;
            case 60: shift = 31; break;
            case 61: shift = 62; break;
            case 62: shift = 53; break;
            default: shift = 26;
        }
        int offset = shift;
        int[] keyParts = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each part is a 7-bit group of the key's low 42 bits minus the offset, wrapped into
            // 0..127. For example, group 5 with offset 19 gives -14, then 114. Part 0 comes from
            // bits 35 to 41, part 5 from bits 0 to 6.
            int part = (int) ((key >>> (7 * (5 - i))) & 0x7fL) - offset;
            if (part < 0)
                part += 128;
            keyParts[i] = part;
        }
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int part = keyParts[i % 6];
            // A zero part stops the loop, leaving every later character as stored.
            if (part == 0) break;
            chars[i] ^= part;
        }
        // Storing the result makes later descriptorIndex calls for this slot return at once.
        descriptors[idx] = new String(chars);
        return idx;
    }

    /**
     * Slots 0, 2, 3 and 4 start as String placeholders that the resolvers treat as unresolved.
     * Slot 1 is preset with a Class and a descriptor, so descriptorIndex skips decoding for it and
     * resolveClass returns it directly.
     */
    private static void initTables() {
        Object[] table = resolved;
        table[0] = "";
        table[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Cell 0 holds either the handle or the failure from finding it. A stored LinkageError is
     * rethrown by get() on every later call, so a failed lookup is never retried. Reflective
     * failures are first turned into the matching LinkageError by failure.
     */
    private static MethodHandle dispatchHandle() {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, MethodHandles.lookup().findStatic(
                        ReflectiveLinker12.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * This type has the same shape as relink: lookup, site, kinds, site type and the collected
     * arguments, returning Object, which bootstrap's collector and argument binding rely on.
     */
    private static MethodType dispatchType() {
        Class<?>[] ps = {
                MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, ps);
    }

    /**
     * Same one-shot pattern as dispatchHandle, using cell 2, for a handle shaped like bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, MethodHandles.lookup().findStatic(
                        ReflectiveLinker12.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                link = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches bootstrap's signature, which CallLinkage.site invokes with a lookup, a name and
     * stringSiteType().
     */
    private static MethodType bootstrapType() {
        Class<?>[] ps = {
                MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ps);
    }

    /**
     * All string accessors invoke with invokeExact(int, long) and cast to String, so their site
     * targets must have exactly this type; CallLinkage.site checks it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] ps = {int.class, long.class};
        return MethodType.methodType(String.class, ps);
    }

    /**
     * Links a CallSite once into cell 1 using the bootstrap handle; later calls reuse the same
     * site. Only LinkageError is caught, which is enough because CallLinkage.site wraps other
     * failures in BootstrapMethodError, itself a LinkageError. The stored site or error is shared
     * by every later call, and the token is compared against parsePath's move command.
     */
    private static String moveToken(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(1, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(1, null, error);
            }
        }
        try {
            // The (String) cast makes the call's static type (int, long)String, which invokeExact
            // requires to equal the target type exactly.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as moveToken with cell 3; the result is the close command token.
     */
    private static String closeToken(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(3, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 4; the result is the line command, whose first use starts the curve.
     */
    private static String lineToken(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(4, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 5; the result is the cubic curve command token.
     */
    private static String curveToken(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(5, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 6; the result names the element attribute quoted in a number-format
     * error.
     */
    private static String errorAttribute(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(6, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 7; the result is the message of that XmlConfigException.
     */
    private static String errorMessage(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(7, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 8; the result names the attribute holding the path data.
     */
    private static String dataAttribute(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(8, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 9; the result is the node name that switches parse to the alternate
     * attribute.
     */
    private static String alternateNodeName(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(9);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(9, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 10; the result names the attribute read for that alternate node.
     */
    private static String alternateAttribute(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(10);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(10, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 11; the result is the delimiter set given to StringTokenizer.
     */
    private static String tokenDelimiters(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(11);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(11, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 12; the result is the only node name accepts admits.
     */
    private static String acceptedNodeName(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(12);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(12, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 13; the result is the namespace of the attribute checked in accepts.
     */
    private static String excludedNamespace(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(13);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(13, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 14; the result is that attribute's local name.
     */
    private static String excludedAttribute(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(14);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(14, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 15; the result is the attribute value that makes accepts reject the
     * element.
     */
    private static String excludedValue(int index, long key) {
        CallLinkage link = CallLinkage.cells.get(15);
        if (link == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                link = CallLinkage.keep(15, CallLinkage.site(handle, MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * A write-once cell holding either a linked value or the LinkageError raised while linking.
     * Cell 0 holds the dispatch handle, cell 2 the bootstrap handle, and cells 1 and 3 to 15 one
     * call site per string accessor.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(16);

        final Object      value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race, the first stored
            // result wins and the losers return the winner's.
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        /**
         * A failed link is rethrown on every call, so callers see the same error each time.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args[2] must be the requested MethodType; a bootstrap that returns something other than
         * a CallSite, or a site whose target type differs, fails. Errors pass through, and any
         * other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bs, Object... args) {
            try {
                Object result = bs.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. Its result goes
         * through an identity handle of the class in args[2], so invoke casts or unboxes it to
         * that type.
         */
        static Object constant(MethodHandle bs, Object... args) {
            try {
                if (bs.type().parameterCount() < 2
                        || bs.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bs.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the reflective exception maps to its
         * linkage counterpart, with IncompatibleClassChangeError for any other kind. The new
         * error's cause is e's cause when present, else e itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
