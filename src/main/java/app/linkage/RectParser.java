/*
 * Turns a DOM element into a rectangle node in a scene graph: accepts compares the element's node
 * name with a string obtained at runtime, and parse reads four numeric attributes, builds a
 * transformed shape and a style carrying the same values, and adds both to the graph. Every tag
 * name, attribute name and style key comes from a private helper that links a MutableCallSite on
 * first use and keeps it, or its LinkageError, in its own slot of CallSiteLinkage.cells. bootstrap
 * builds sites whose first target forwards to the handle from invokeBootstrapHandle, and
 * bootstrapInvoke resolves a field or method from the trailing long token, retargets the site at
 * it and runs it once. Resolution reads plain descriptors from stringTable, which decodeIndex
 * fills from encoded entries in resolvedCache, and resolved Class, Field and Method objects are
 * written back into resolvedCache. Both static arrays are shared by all calls and are filled by
 * initTables in the static initializer before any lookup runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Element;

// Parses rectangle elements into scene graph nodes
public class RectParser implements ElementParser
{

    /**
     * Per-slot cache: an entry that is a String is still pending (encoded, or awaiting
     * Class.forName); once resolved the slot holds the Class, Field or Method, which the resolve
     * methods then return directly on later calls.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Plain-text descriptors, indexed like resolvedCache; decodeIndex fills a slot the first time
     * it is needed, and a non-null entry is reused as is.
     */
    private static final String[] stringTable = new String[5];

    static {
        // Runs before any resolve call, so slot 1 already holds a primitive class and the other
        // slots hold pending String entries.
        initTables();
    }

    /**
     * Returns true only when the element's DOM node name equals the string from tagName exactly;
     * the comparison is case-sensitive and, for a namespaced element, the node name includes its
     * prefix, so a prefixed tag does not match.
     */
    @Override
    public boolean accepts(final Element e)
    {
            
//		this method should return true if this element should be handled by this parser
            if(e.getNodeName().equals(tagName(5538, 298079669851612L))) {
                return true;
            }
                
            return false;
    }

    /**
     * Builds one node per element from its transform and four numeric attributes and adds it to
     * sceneGraph; nothing is added if any step before the add throws.
     */
    @Override
    public void parse(final XmlLoader2 loader, final Element element, final SceneGraph sceneGraph, final AffineTransform parentTransform) throws XmlConfigException
    {
            
        // The element's own transform is read first and combined with the inherited one, so the
        // shape and the node use the same combined transform.
        final AffineTransform localTransform = SvgAttributes.getTransform(element);
        final AffineTransform at = new AffineTransform(parentTransform, localTransform);
            
        // getAttribute returns an empty string for an absent attribute, and Float.parseFloat then
        // throws NumberFormatException, which is unchecked and leaves parse without being turned
        // into an XmlConfigException.
        final float width = Float.parseFloat(element.getAttribute(widthAttribute(5530, 298079669851612L)));
        final float height = Float.parseFloat(element.getAttribute(heightAttribute(5531, 298079669851612L)));
        final float x = Float.parseFloat(element.getAttribute(xAttribute(5532, 298079669851612L)));
        final float y = Float.parseFloat(element.getAttribute(yAttribute(5533, 298079669851612L)));
            
        // The shape is one unit larger than the attributes in each dimension: width 10 and height
        // 4 give an 11 by 5 rectangle at (x, y), while the style below keeps 10 and 4.
        Shape2 sh = new Rectangle2(x,y,width+1,height+1);
        // transform returns a value that replaces sh, so the shape stored in the node is already
        // in the combined space rather than in local coordinates.
        sh = sh.transform(at);
        final SvgStyle s = SvgAttributes.createNode(element);
        // "" + width goes through Float.toString, so a width of 10 is stored as "10.0", not "10".
        s.setProperty(widthStyleKey(5534, 298079669851612L), "" + width);
        s.setProperty(heightStyleKey(5535, 298079669851612L), "" + height);
        s.setProperty(xStyleKey(5536, 298079669851612L), "" + x);
        s.setProperty(yStyleKey(5537, 298079669851612L), "" + y);
        // The combined transform is stored next to the already transformed shape, so both forms of
        // the geometry travel with the node.
        final EventContext node = new EventContext(3, sh, s, at);
        sceneGraph.add(node);
            
        
    }

    // descriptor: owner class, field name and field type, separated by char 8
    private static Field resolveField(final long token) {
        // decodeIndex makes sure stringTable holds the plain descriptor for this slot; a slot that
        // is already resolved skips all parsing at the check below.
        final int index = decodeIndex(token);
        final Object cached = resolvedCache[index];
        // A non-String entry means this slot was resolved earlier, and it is returned without
        // another search.
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        final String descriptor = stringTable[index];
        final int first = descriptor.indexOf((char) 8);
        // The class segments are base-36 numbers, parsed back into tokens and resolved through the
        // same cache, so the owner and type classes are loaded once per slot.
        final Class<?> type0 = resolveClass(Long.parseLong(descriptor.substring(0, first), 36));
        final int second = descriptor.indexOf((char) 8, first + 1);
        final String name = descriptor.substring(first + 1, second);
        final Class<?> type1 = resolveClass(Long.parseLong(descriptor.substring(second + 1), 36));
        // Search order at each level: fields declared by scan, then each interface scan implements
        // directly together with its superinterfaces depth-first, then the superclass; the first
        // field matching both name and exact type wins.
        Class<?> scan = type0;
        for (;;) {
            final Field found = findDeclaredField(scan, name, type1);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            final Class<?>[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    final Field in = findFieldInInterfaces(interfaces[i], name, type1);
                    if (in != null) {
                        resolvedCache[index] = in;
                        return in;
                    }
                }
            }
            // Reaching Object with no match ends the search with an unchecked RuntimeException
            // naming the owner class, field type and field name.
            if (scan.getName().equals("java.lang.Object")) {
                throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(type0.getName()).append(' ').append(type1.getName()).append(' ').append(name).toString());
            }
            scan = scan.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types; the walk then
            // continues from the class resolved from a fixed token instead of failing with a
            // NullPointerException.
            if (scan == null) {
                scan = resolveClass(229622775540972L);
            }
        }
    }

    private static Class<?> resolveClass(final long token) {
        // A String slot is loaded with Class.forName on the descriptor and replaced by the Class;
        // any failure, such as ClassNotFoundException, becomes a RuntimeException that carries
        // only the exception's text, not the exception as its cause.
        final int index = decodeIndex(token);
        final Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                final Class<?> type = Class.forName(stringTable[index]);
                resolvedCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cached;
    }

    /**
     * Depth-first: checks fields declared by this interface first, then recurses into each
     * superinterface in declaration order, returning null when the whole subtree has no match.
     */
    private static Field findFieldInInterfaces(final Class<?> clazz, final String name, final Class<?> type) {
        final Field found = findDeclaredField(clazz, name, type);
        if (found != null) {
            return found;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Field in = findFieldInInterfaces(interfaces[i], name, type);
                if (in != null) {
                    return in;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findFieldInInterfaces, matching methods by name, identical return
     * type and exact parameter list.
     */
    private static Method findMethodInInterfaces(final Class<?> clazz, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameters) {
        final Method found = findDeclaredMethod(clazz, name, returnType, parameterCount, parameters);
        if (found != null) {
            return found;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                final Method in = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameters);
                if (in != null) {
                    return in;
                }
            }
        }
        return null;
    }

    // descriptor: owner class, method name, parameter types and finally the return type, separated by char 8
    private static Method resolveMethod(final long token) {
        // Like resolveField, a non-String slot is a resolved Method returned at once; otherwise
        // the descriptor is decoded and parsed into owner, name, parameter types and return type.
        final int index = decodeIndex(token);
        final Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        final String descriptor = stringTable[index];
        final int receiverEnd = descriptor.indexOf((char) 8);
        final Class<?> receiver = resolveClass(Long.parseLong(descriptor.substring(0, receiverEnd), 36));
        final int nameEnd = descriptor.indexOf((char) 8, receiverEnd + 1);
        final String name = descriptor.substring(receiverEnd + 1, nameEnd);
        // Counts the char 8 separators after the name: with owner, name, two parameters and a
        // return type, each type followed by a separator, count is 3, giving 2 parameters with the
        // last segment as return type; the last type therefore needs a trailing separator too.
        int count = -1;
        int cursor = nameEnd;
        do {
            count++;
            cursor++;
        } while ((cursor = descriptor.indexOf((char) 8, cursor)) > -1);
        final Class<?>[] parameters = new Class<?>[count - 1];
        Class<?> returnType = null;
        int start = nameEnd + 1;
        // Each segment is resolved into returnType and the first count - 1 are also stored as
        // parameters, so after the loop returnType holds the last segment.
        for (int i = 0; i < count; i++) {
            final int end = descriptor.indexOf((char) 8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameters.length) {
                parameters[i] = returnType;
            }
            start = end + 1;
        }
        // First pass: methods declared along the superclass chain only, up to and including
        // Object.
        Class<?> scan = receiver;
        for (;;) {
            final Method found = findDeclaredMethod(scan, name, returnType, parameters.length, parameters);
            if (found != null) {
                resolvedCache[index] = found;
                return found;
            }
            if (scan.getName().equals("java.lang.Object")) {
                break;
            }
            scan = scan.getSuperclass();
            // When the receiver is an interface its superclass is null; this pass then stops after
            // resolving the fallback class and leaves the search to the interface pass below.
            if (scan == null) {
                scan = resolveClass(229622775540972L);
                break;
            }
        }
        // Second pass restarts at the receiver and, at each level of the superclass chain,
        // searches its direct interfaces depth-first, so a class method found in the first pass
        // always wins over an interface method with the same signature.
        scan = receiver;
        for (;;) {
            final Class<?>[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    final Method in = findMethodInInterfaces(interfaces[i], name, returnType, parameters.length, parameters);
                    if (in != null) {
                        resolvedCache[index] = in;
                        return in;
                    }
                }
            }
            if (scan.getName().equals("java.lang.Object")) {
                break;
            }
            scan = scan.getSuperclass();
            // Unlike the first pass, a null superclass here continues the walk from the fallback
            // class, so the loop can still reach Object and stop.
            if (scan == null) {
                scan = resolveClass(229622775540972L);
            }
        }
        // No match in either pass: the message lists the owner, return type, name and parameter
        // types before the RuntimeException is thrown.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(receiver.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < parameters.length; i++) {
            sb.append(parameters[i].getName());
            if (i + 1 < parameters.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * The first character of the call-site name selects the operation; field operations resolve a
     * Field from the token and method operations a Method, and the lookup then produces the
     * matching handle.
     */
    private static MethodHandle makeHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long token) {
        final char operation = name.charAt(0);
        MethodHandle command = null;
        Field field = null;
        Method method = null;
        try {
            Class<?> owner;
            String memberName;
            switch (operation) {
                // h, Î, ë and z give an instance getter, instance setter, static getter and static
                // setter, each typed by the field's declared type.
                case 'h':
                case 'Î':
                case 'ë':
                case 'z':
                    field = resolveField(token);
                    owner = field.getDeclaringClass();
                    memberName = field.getName();
                    final Class<?> fieldType = field.getType();
                    switch (operation) {
                        case 'h':
                            command = lookup.findGetter(owner, memberName, fieldType);
                            break;
                        case 'Î':
                            command = lookup.findSetter(owner, memberName, fieldType);
                            break;
                        case 'ë':
                            command = lookup.findStaticGetter(owner, memberName, fieldType);
                            break;
                        case 'z':
                            command = lookup.findStaticSetter(owner, memberName, fieldType);
                            break;
                    }
                    break;
                default:
                    method = resolveMethod(token);
                    owner = method.getDeclaringClass();
                    memberName = method.getName();
                    final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    // é gives a virtual handle, Ç a static one, and any other first character a
                    // special (non-virtual) handle with the owner as caller class, which the
                    // lookup must be allowed to use.
                    if (operation == 'é') {
                        command = lookup.findVirtual(owner, memberName, methodType);
                    } else if (operation == 'Ç') {
                        command = lookup.findStatic(owner, memberName, methodType);
                    } else {
                        command = lookup.findSpecial(owner, memberName, methodType, owner);
                    }
                    break;
            }
            // The site's last parameter is the long token, which the member does not take;
            // dropArguments adds an ignored long at that position, so a static (int)String target
            // becomes (int, long)String for an (int, long)String site.
            return MethodHandles.dropArguments(command, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Any resolution or lookup failure becomes a RuntimeException whose text holds the
            // exception class, the member being linked (or " null " if none was resolved) and the
            // original message.
            final StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site: the token is the last collected argument, the site is
     * retargeted so later calls go straight to the resolved member, and this call completes by
     * spreading args into the new handle.
     */
    private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] args) {
        try {
            MethodHandle command = makeHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments fits the handle to the exact site type, allowing casts and
            // primitive conversions that asType would reject; the target is set before invoking,
            // so the site stays linked even if this first call throws.
            callSite.setTarget(MethodHandles.explicitCastArguments(command, type));
            command = command.asSpreader(Object[].class, args.length);
            return command.invoke(args);
        } catch (Throwable e) {
            // sneakyThrow rethrows the Throwable unchanged, checked ones included, without
            // wrapping.
            throw sneakyThrow(e);
        }
    }

    /**
     * Pre-binds the lookup, the new site, the name and the type, and collects every site argument
     * into one Object[], so after explicitCastArguments the initial target has exactly the site's
     * type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle dispatch = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            dispatch = MethodHandles.explicitCastArguments(dispatch, type);
            callSite.setTarget(dispatch);
            return callSite;
        } catch (Exception e) {
            // A failure while building the initial target is reported with the site name and type,
            // keeping the original exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Slot 1 starts resolved as the primitive int class; the other slots start as String entries,
     * which the resolve methods treat as pending.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Scans only the fields declared by clazz itself; the type must be the identical Class, so a
     * subtype or boxed type does not match, and null means no field was found.
     */
    private static Field findDeclaredField(final Class<?> clazz, final String name, final Class<?> type) {
        final Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if ((fields[i].getName().equals(name)) && (fields[i].getType() == type)) {
                return fields[i];
            }
        }
        return null;
    }

    // Decodes the cached entry at the index in the token's top bits, using a key derived from the token's low bits
    private static int decodeIndex(final long token) {
        // The top 18 bits give the slot; a slot already present in stringTable, or whose cache
        // entry is not a String, is returned without decoding.
        final int index = (int) (token >>> 46);
        if (stringTable[index] != null) {
            return index;
        }
        final Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        final String encoded = (String) cached;
        int shift = 0;
        // Bits 42 to 47 select one of 64 shift amounts from the fixed table below; the default
        // branch covers selector 63.
        switch ((int) ((token >>> 42) & 63L)) {
            case 0:
                shift = 49;
                break;
            case 1:
                shift = 7;
                break;
            case 2:
                shift = 18;
                break;
            case 3:
                shift = 10;
                break;
            case 4:
                shift = 59;
                break;
            case 5:
                shift = 36;
                break;
            case 6:
                shift = 20;
                break;
            case 7:
                shift = 42;
                break;
            case 8:
                shift = 0;
                break;
            case 9:
                shift = 28;
                break;
            case 10:
                shift = 51;
                break;
            case 11:
                shift = 9;
                break;
            case 12:
                shift = 39;
                break;
            case 13:
                shift = 22;
                break;
            case 14:
                shift = 48;
                break;
            case 15:
                shift = 43;
                break;
            case 16:
                shift = 38;
                break;
            case 17:
                shift = 3;
                break;
            case 18:
                shift = 14;
                break;
            case 19:
                shift = 6;
                break;
            case 20:
                shift = 26;
                break;
            case 21:
                shift = 15;
                break;
            case 22:
                shift = 8;
                break;
            case 23:
                shift = 50;
                break;
            case 24:
                shift = 57;
                break;
            case 25:
                shift = 33;
                break;
            case 26:
                shift = 54;
                break;
            case 27:
                shift = 30;
                break;
            case 28:
                shift = 41;
                break;
            case 29:
                shift = 45;
                break;
            case 30:
                shift = 29;
                break;
            case 31:
                shift = 24;
                break;
            case 32:
                shift = 27;
                break;
            case 33:
                shift = 61;
                break;
            case 34:
                shift = 60;
                break;
            case 35:
                shift = 4;
                break;
            case 36:
                shift = 2;
                break;
            case 37:
                shift = 52;
                break;
            case 38:
                shift = 16;
                break;
            case 39:
                shift = 56;
                break;
            case 40:
                shift = 53;
                break;
            case 41:
                shift = 32;
                break;
            case 42:
                shift = 47;
                break;
            case 43:
                shift = 37;
                break;
            case 44:
                shift = 13;
                break;
            case 45:
                shift = 44;
                break;
            case 46:
                shift = 11;
                break;
            case 47:
                shift = 34;
                break;
            case 48:
                shift = 62;
                break;
            case 49:
                shift = 55;
                break;
            case 50:
                shift = 21;
                break;
            case 51:
                shift = 35;
                break;
            case 52:
                shift = 31;
                break;
            case 53:
                shift = 58;
                break;
            case 54:
                shift = 23;
                break;
            case 55:
                shift = 40;
                break;
            case 56:
                shift = 17;
                break;
            case 57:
                shift = 25;
                break;
            case 58:
                shift = 5;
                break;
            case 59:
                shift = 1;
                break;
            case 60:
                shift = 63;
                break;
            case 61:
                shift = 46;
                break;
            case 62:
                shift = 12;
                break;
            default:
                shift = 19;
                break;
        }
        // The low 42 bits form six 7-bit values, most significant first; each has the shift
        // subtracted and is wrapped into 0..127, so a value of 5 with shift 7 gives 5 - 7 = -2,
        // stored as 126.
        final int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            final int shifted = (int) ((token >>> (7 * (5 - i))) & 127L);
            key[i] = shifted - shift;
            if (key[i] < 0) {
                key[i] = 128 + key[i];
            }
        }
        final char[] chars = encoded.toCharArray();
        // The six key values repeat over the characters, with character i using key[i % 6]; a zero
        // key value stops decoding there and leaves the remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            final int k = key[i % key.length];
            if (k == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        // Storing the result lets later calls for this slot return at the first check.
        stringTable[index] = new String(chars);
        return index;
    }

    /**
     * Matches name and identical return type first, then parameter count and each parameter class
     * by identity; returns the first such method in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameters) {
        final Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if ((methods[i].getName().equals(name)) && (methods[i].getReturnType() == returnType)) {
                final Class<?>[] methodParameters = methods[i].getParameterTypes();
                if (methodParameters.length == parameterCount) {
                    int j = 0;
                    while (true) {
                        if (j >= parameterCount) {
                            return methods[i];
                        }
                        if (methodParameters[j] != parameters[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The unchecked cast to T lets the compiler treat the throw as unchecked, so checked
     * throwables leave callers without a throws clause; it never returns, and callers write throw
     * sneakyThrow(e) only for flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T

    {
        throw (T) e;
    }

    /**
     * Cell 0 holds this helper's call site, linked on first use from bootstrapHandle with type
     * (int, long)String; a LinkageError is kept too, so each later call rethrows it instead of
     * relinking, and any Throwable from the target is rethrown unchanged by pass.
     */
    private static String widthAttribute(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(0);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long argument types to match
            // stringSiteType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 holds a static method handle found on this class with type (Lookup, String,
     * MethodType)CallSite; a reflective failure is mapped by failure to the matching LinkageError
     * and kept, so get rethrows it on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(1);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RectParser.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared by every string helper; site checks that the linked target's type equals this type,
     * so the two must change together.
     */
    private static MethodType stringSiteType() {
			final Class<?>[] parameters =
					{ Integer.TYPE,
							Long.TYPE };
			return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as widthAttribute but linked into cell 2; each helper has its own cell and
     * therefore its own call site.
     */
    private static String heightAttribute(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(2);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same steps as widthAttribute, using cell 3.
     */
    private static String xAttribute(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(3);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same steps as widthAttribute, using cell 4.
     */
    private static String yAttribute(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(4);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same steps as widthAttribute, using cell 5.
     */
    private static String widthStyleKey(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(5);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same steps as widthAttribute, using cell 6.
     */
    private static String heightStyleKey(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(6);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same steps as widthAttribute, using cell 7.
     */
    private static String xStyleKey(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(7);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same steps as widthAttribute, using cell 8.
     */
    private static String yStyleKey(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(8);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable th) {
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Cell 9 holds a static handle on this class typed by invokeSiteType, the same layout
     * bootstrapInvoke takes: lookup, site, name, type and the collected arguments; failures are
     * kept as in bootstrapHandle.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage linkage;
        Object slot = CallSiteLinkage.cells.get(9);
        if (slot != null) {
            linkage = (CallSiteLinkage) slot;
        } else {
            try {
                linkage = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(RectParser.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeSiteType() {
			final Class<?>[] parameters =
					{ MethodHandles.Lookup.class,
							MutableCallSite.class,
							String.class,
							MethodType.class,
							Object[].class };
			return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same steps as widthAttribute, using cell 10, the last of the 11 cells.
     */
    private static String tagName(final int id, final long key) {
        CallSiteLinkage linkage;
        final Object existing = CallSiteLinkage.cells.get(10);
        if (existing != null) {
            linkage = (CallSiteLinkage) existing;
        } else {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; the static cells
     * array gives each helper above a fixed slot from 0 to 10.
     */
    private static final class CallSiteLinkage {
        /**
         * Raw array of 11 slots; a helper using index 11 or more would get
         * IndexOutOfBoundsException from get.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into a null cell, so when two threads link at once the first
         * store wins and both return that stored entry, even if the other thread produced a
         * different value or error.
         */
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed linkage fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the factory with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]; Errors pass through and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(final MethodHandle factory, final Object... args) {
            try {
                final Object result = factory.invokeWithArguments(args);
                if ((result instanceof CallSite) == false) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(args[2]) == false) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a factory with at least two parameters and a Lookup first, runs it, and passes
         * the result through an identity handle on the class in args[2], which casts it to that
         * class.
         */
        static Object constant(final MethodHandle factory, final Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind, and the original cause, or the
         * exception itself, is attached.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Same unchecked-cast rethrow as sneakyThrow; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }
}
