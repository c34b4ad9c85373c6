/*
 * Reads one component description from a DOM element: its name, integer width and height, an
 * optional block of name/value pairs that becomes a Properties object, and every matching
 * descendant element, each wrapped in an ElementConfig tagged with its position. No tag or
 * attribute name is written as a literal; each one comes from a stringSiteN method that links a
 * CallSite on first use, caches it in a CallLinkage cell and invokes it with an index and a shared
 * key. A second layer turns encoded table entries into descriptor strings (decode) and then into
 * classes, fields and methods (resolveClass, resolveField, resolveMethod), caching each result
 * back into the shared cache array. bootstrap, dispatch and resolveHandle then install a direct
 * method handle into a mutable call site the first time that site runs. The shared static state is
 * cache, decoded and CallLinkage.cells, and initTable has to fill the table before any lookup
 * runs.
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentConfig {

    /**
     * The constructor never sets this field; only the ElementConfig objects it builds get their
     * extra field assigned.
     */
    public int extra;

    public String name;

    public int width;

    public int height;

    /**
     * Stays null unless the nested properties element is found, so callers must check it for null
     * before reading from it.
     */
    public Properties properties;

    /**
     * Raw list of ElementConfig objects, kept in the order the matching elements appear in the
     * document.
     */
    public ArrayList entries;

    /**
     * The same owner is passed on to every ElementConfig built in the constructor.
     */
    final TileMap owner;

    /**
     * Reading happens in a fixed order: attributes first, then the optional properties block, then
     * the child entries. If width or height is not a decimal integer, Integer.parseInt throws
     * NumberFormatException and no object is built.
     */
    public ComponentConfig(TileMap owner, Element config)
            throws GameException {

        this.owner = owner;

        // Each stringSiteN call supplies one tag or attribute name. The index argument is
        // different at every site, while the key is the same at all of them.
        this.name = config.getAttribute(stringSite0(169, 351814103149163L));
        this.width = Integer.parseInt(config.getAttribute(stringSite1(170, 351814103149163L)));
        this.height = Integer.parseInt(config.getAttribute(stringSite2(171, 351814103149163L)));

        this.entries = new ArrayList();

        // getElementsByTagName searches all descendants, not only direct children, and item(0)
        // returns null when nothing matches, which is the case the null check below handles.
        Element properties = (Element) config
                .getElementsByTagName(stringSite3(172, 351814103149163L)).item(0);

        if (properties != null) {
            NodeList propList = properties
                    .getElementsByTagName(stringSite4(173, 351814103149163L));

            // The Properties object is created as soon as the block exists, so a block with no
            // entries gives an empty Properties rather than null.
            if (propList != null) {
                this.properties = new Properties();

                for (int i = 0; i < propList.getLength(); i++) {
                    Element property = (Element) propList.item(i);

                    String name = property
                            .getAttribute(stringSite5(174, 351814103149163L));

                    String value = property
                            .getAttribute(stringSite6(175, 351814103149163L));

                    // If two entries share a name, the later one in document order overwrites the
                    // earlier value.
                    this.properties.setProperty(name, value);
                }
            }
        }

        // This is also a descendant search, so a matching element nested anywhere under config is
        // included, not just one directly below it.
        NodeList children = config.getElementsByTagName(stringSite7(176, 351814103149163L));

        for (int i = 0; i < children.getLength(); i++) {
            Element element = (Element) children.item(i);

            ElementConfig elementConfig = new ElementConfig(owner, element);

            // Positions are zero-based in document order; for example, the third matching element
            // gets extra = 2.
            elementConfig.extra = i;

            entries.add(elementConfig);
        }

    }

    // Encoded descriptors, replaced by the resolved class, field or method once looked up
    private static final Object[] cache = new Object[5];

    // Decoded descriptors, filled lazily by decode
    private static final String[] decoded = new String[5];

    static {
        // This has to run before any decode or resolve call, because those read cache and decoded
        // by index.
        initTable();
    }

    /**
     * Entry 1 already holds a Class and a non-null decoded name, so decode returns at once for it
     * and resolveClass hands back Integer.TYPE without calling Class.forName.
     */
    private static void initTable() {
        cache[0] = "_![";
        cache[1] = Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the table entry addressed by the top bits of the key and returns its index
    private static int decode(long key) {
        // The top 18 bits pick the table slot, and it must fall in 0..4 or the array access
        // throws; for example, a key of 2L << 46 selects slot 2.
        int index = (int) (key >>> 46);
        // Once a slot is decoded, later calls do no work. A slot whose entry is no longer a String
        // has already been resolved and is skipped as well.
        if (decoded[index] != null)
            return index;
        Object entry = cache[index];
        if (!(entry instanceof String))
            return index;
        int offset = 0;
        // Bits 42 to 47 form a 6-bit selector from 0 to 63 that chooses one of 64 offsets;
        // selector 63 takes the default branch.
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                offset = 50;
                break;
            case 1:
                offset = 52;
                break;
            case 2:
                offset = 9;
                break;
            case 3:
                offset = 48;
                break;
            case 4:
                offset = 22;
                break;
            case 5:
                offset = 0;
                break;
            case 6:
                offset = 23;
                break;
            case 7:
                offset = 58;
                break;
            case 8:
                offset = 24;
                break;
            case 9:
                offset = 21;
                break;
            case 10:
                offset = 40;
                break;
            case 11:
                offset = 7;
                break;
            case 12:
                offset = 55;
                break;
            case 13:
                offset = 34;
                break;
            case 14:
                offset = 16;
                break;
            case 15:
                offset = 38;
                break;
            case 16:
                offset = 5;
                break;
            case 17:
                offset = 32;
                break;
            case 18:
                offset = 25;
                break;
            case 19:
                offset = 61;
                break;
            case 20:
                offset = 41;
                break;
            case 21:
                offset = 8;
                break;
            case 22:
                offset = 46;
                break;
            case 23:
                offset = 62;
                break;
            case 24:
                offset = 4;
                break;
            case 25:
                offset = 33;
                break;
            case 26:
                offset = 18;
                break;
            case 27:
                offset = 53;
                break;
            case 28:
                offset = 30;
                break;
            case 29:
                offset = 1;
                break;
            case 30:
                offset = 14;
                break;
            case 31:
                offset = 56;
                break;
            case 32:
                offset = 37;
                break;
            case 33:
                offset = 28;
                break;
            case 34:
                offset = 10;
                break;
            case 35:
                offset = 59;
                break;
            case 36:
                offset = 29;
                break;
            case 37:
                offset = 63;
                break;
            case 38:
                offset = 17;
                break;
            case 39:
                offset = 42;
                break;
            case 40:
                offset = 51;
                break;
            case 41:
                offset = 15;
                break;
            case 42:
                offset = 47;
                break;
            case 43:
                offset = 26;
                break;
            case 44:
                offset = 44;
                break;
            case 45:
                offset = 27;
                break;
            case 46:
                offset = 35;
                break;
            case 47:
                offset = 36;
                break;
            case 48:
                offset = 45;
                break;
            case 49:
                offset = 19;
                break;
            case 50:
                offset = 43;
                break;
            case 51:
                offset = 54;
                break;
            case 52:
                offset = 49;
                break;
            case 53:
                offset = 20;
                break;
            case 54:
                offset = 13;
                break;
            case 55:
                offset = 6;
                break;
            case 56:
                offset = 39;
                break;
            case 57:
                offset = 31;
                break;
            case 58:
                offset = 2;
                break;
            case 59:
                offset = 11;
                break;
            case 60:
                offset = 60;
                break;
            case 61:
                offset = 12;
                break;
            case 62:
                offset = 3;
                break;
            default:
                offset = 57;
                break;
        }
        // The low 42 bits are split into six 7-bit groups, high group first, so j = 0 reads bits
        // 35 to 41 and j = 5 reads bits 0 to 6. Each group has the offset subtracted and is
        // wrapped into 0..127; for example, group 10 with offset 50 gives -40, then 88.
        int shifts[] = new int[6];
        for (int j = 0; j < 6; j++) {
            int k = (int) (key >>> 7 * (5 - j) & 127L) - offset;
            if (k < 0)
                k += 128;
            shifts[j] = k;
        }
        char chars[] = ((String) entry).toCharArray();
        // The six values are XORed onto the characters in turn, repeating after six. A zero value
        // stops the loop, leaving every later character unchanged; with values {88, 0, ...}, only
        // the first character is altered.
        for (int j = 0; j < chars.length; j++) {
            int mask = shifts[j % shifts.length];
            if (mask == 0)
                break;
            chars[j] = (char) (chars[j] ^ mask);
        }

        // The String entry in cache is left as it is here; the resolve methods replace it with the
        // looked-up member.
        decoded[index] = new String(chars);
        return index;
    }

    /**
     * The first call for a slot loads the class with Class.forName and stores the Class in cache,
     * so later calls take the cast path. A load failure becomes a RuntimeException that carries
     * only the original exception's text.
     */
    private static Class resolveClass(long key) {
        int index = decode(key);
        Object entry = cache[index];
        Class resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(decoded[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        // If the slot already holds a resolved Field or Method rather than a Class, this cast
        // throws ClassCastException.
        resolved = (Class) entry;
        return resolved;
    }

    // Descriptor: owner class key, field name and field type key, separated by '\b'
    private static Field resolveField(long key) {
        // Both class keys are base-36 numbers; for example, a descriptor "ab\bcount\bc" gives an
        // owner key of 10*36+11 = 371, the field name "count" and a type key of 12.
        int index = decode(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = decoded[index];
            int start = descriptor.indexOf('\b');
            Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf('\b', start);
            String fieldName = descriptor.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = ownerClass;
            // For each class in the superclass chain, the search checks that class's declared
            // fields first and then each of its interfaces recursively. It fails with a
            // RuntimeException only after java.lang.Object has been checked.
            do {
                Field field = findDeclaredField(current, fieldName, fieldType);
                // A match needs the same name and exactly the same field type, so a field whose
                // type is a subtype or supertype is not found.
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class interfaces[] = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Field inherited = findInterfaceField(interfaces[j], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }

                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("NoSuchFieldException in ").append(ownerClass.getName())
                            .append(' ').append(fieldType.getName()).append(' ')
                            .append(fieldName);
                    throw new RuntimeException(stringbuffer.toString());
                }
                current = current.getSuperclass();
                // When getSuperclass returns null, as it does for an interface or a primitive
                // type, the walk continues from the class stored at a fixed table key.
                if (current == null)
                    current = resolveClass(280551831714500L);
            } while (true);
        } else {
            return (Field) entry;
        }
    }

    // Descriptor: owner class key, method name, then parameter type keys and the return type key,
    // each terminated by '\b'
    private static Method resolveMethod(long key) {
        // The name is followed by one or more keys, and the last key is the return type; for
        // example, "o\bm\ba\bb\br\b" gives parameter types a and b and return type r.
        int index = decode(key);
        Object entry = cache[index];
        if (entry instanceof String) {
            String descriptor = decoded[index];
            int start = descriptor.indexOf('\b');
            Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf('\b', start);
            String methodName = descriptor.substring(start, end);
            int count = -1;
            int position = end;
            // This loop counts the separators after the name. For the example above, it finds the
            // ones after a, b and r, so count ends at 3 and parameterCount at 2.
            do {
                count++;
                position++;
            } while ((position = descriptor.indexOf('\b', position)) > -1);
            // A descriptor with only a return-type key gives zero parameters and an empty array.
            int parameterCount = count - 1;
            Class parameterTypes[] = new Class[parameterCount];
            // ends up holding the last key, which is the return type
            Class type = null;
            int next = end + 1;
            // Keys are resolved in order, so after the loop, type holds the last key's class,
            // which is the return type.
            for (int j = 0; j < count; j++) {
                int separator = descriptor.indexOf('\b', next);
                type = resolveClass(Long.parseLong(descriptor.substring(next, separator), 36));
                if (j < parameterCount)
                    parameterTypes[j] = type;
                next = separator + 1;
            }

            // The first pass looks only at declared methods up the superclass chain, including
            // private ones, since getDeclaredMethods returns them.
            Class current = ownerClass;
            do {
                Method method = findDeclaredMethod(current, methodName, type, parameterCount,
                        parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                // A null superclass, as for an interface, ends the first pass without walking any
                // further.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(280551831714500L);
                    break;
                }
            } while (true);

            // The second pass starts again at the owner class and searches the full interface tree
            // of each class in the chain, so a match in a superclass always wins over one in an
            // interface.
            current = ownerClass;
            do {
                Class interfaces[] = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Method inherited = findInterfaceMethod(interfaces[j], methodName, type,
                                parameterCount, parameterTypes);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }

                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                if ((current = current.getSuperclass()) == null)
                    current = resolveClass(280551831714500L);
            } while (true);

            // The message lists the owner, the return type, the name and the parameter types, for
            // example "NoSuchMethodException in Foo int run(int, long)".
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("NoSuchMethodException in ").append(ownerClass
                    .getName()).append(' ').append(type.getName())
                    .append(' ').append(methodName).append('(');
            int k = 0;
            while (k < parameterCount) {
                stringbuffer.append(parameterTypes[k].getName());
                if (++k < parameterCount)
                    stringbuffer.append(", ");
            }
            stringbuffer.append(')');
            throw new RuntimeException(stringbuffer.toString());
        } else {
            return (Method) entry;
        }
    }

    // Links a call site to dispatch, which resolves the real target on first use
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodtype) {
        // The site starts out pointing at a handle of the invokeSiteType shape, so the first call
        // goes through the dispatching code, which then replaces the target.
        MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
        try {
            // asCollector packs all of the site's arguments into one Object[], so a single handle
            // can serve a site of any shape. insertArguments then binds the lookup, the site, the
            // name and the type in front of that array.
            MethodHandle methodhandle = invokeBootstrap().asCollector(
                    Object[].class, methodtype.parameterCount());
            methodhandle = MethodHandles.insertArguments(methodhandle, 0,
                    new Object[] { lookup, mutablecallsite, name,
                            methodtype });
            // Casting to the site's own type adds the boxing and return conversions that setTarget
            // needs for the types to match exactly.
            methodhandle = MethodHandles.explicitCastArguments(methodhandle,
                    methodtype);
            mutablecallsite.setTarget(methodhandle);
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : "
                    + methodtype.toString(), exception);
        }
        return mutablecallsite;
    }

    // The first character of the name selects the kind of member handle
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                              MutableCallSite mutablecallsite, String name, MethodType methodtype,
                                              long key) {
        MethodHandle methodhandle = null;
        Field field = null;
        Method method = null;
        // 'G' and 'v' select an instance getter and setter, character codes 232 and 'l' select a
        // static getter and setter, and any other first character is treated as a method.
        char kind = name.charAt(0);
        try {
            if (kind == 'G' || kind == 'v' || kind == 232 || kind == 'l') {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'G')
                    methodhandle = lookup.findGetter(declaringClass, memberName, fieldType);
                else if (kind == 'v')
                    methodhandle = lookup.findSetter(declaringClass, memberName, fieldType);
                else if (kind == 232)
                    methodhandle = lookup.findStaticGetter(declaringClass, memberName,
                            fieldType);
                else
                    methodhandle = lookup.findStaticSetter(declaringClass, memberName,
                            fieldType);
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(
                        method.getReturnType(),
                        method.getParameterTypes());
                // Code 227 selects a virtual lookup and 208 a static one. Any other code uses
                // findSpecial, with the declaring class as the caller, which avoids overriding.
                if (kind == 227)
                    methodhandle = lookup.findVirtual(declaringClass, memberName,
                            memberType);
                else if (kind == 208)
                    methodhandle = lookup.findStatic(declaringClass, memberName,
                            memberType);
                else
                    methodhandle = lookup.findSpecial(declaringClass, memberName,
                            memberType, declaringClass);
            }
            // Adds an ignored long as the last parameter so the handle accepts the trailing key
            // the site passes; for example, a getter of type (Foo)int becomes (Foo,long)int.
            methodhandle = MethodHandles.dropArguments(methodhandle,
                    methodtype.parameterCount() - 1,
                    new Class[] { Long.TYPE });
        } catch (Exception exception) {
            // The message names the field or method if it was resolved before the failure,
            // otherwise " null ".
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder
                    .append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString()
                            : method != null ? method
                            .toString() : " null ")
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(stringbuilder.toString());
        }
        return methodhandle;
    }

    // The last argument is the key of the member to call
    private static Object dispatch(MethodHandles.Lookup lookup,
                                   MutableCallSite mutablecallsite, String name, MethodType methodtype,
                                   Object arguments[]) {
        try {
            // The last argument must be a boxed Long key; any other type there throws
            // ClassCastException.
            MethodHandle methodhandle = resolveHandle(lookup, mutablecallsite,
                    name, methodtype, ((Long) arguments[arguments.length - 1])
                            .longValue());
            // After this, the site calls the member handle directly, so resolution happens only
            // once for each site.
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle,
                    methodtype));
            // The current call still has to be completed here. The spreader unpacks the array into
            // the handle's parameters, including the key, which the handle then drops.
            return methodhandle.asSpreader(
                    Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            // Checked exceptions from the target reach the caller unchanged rather than wrapped.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Returns the first declared field with both the same name and the same type, or null if there
     * is none; superclasses are not searched here.
     */
    private static Field findDeclaredField(Class type, String name,
                                           Class fieldType) {
        Field fields[] = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].getName().equals(name)
                    || fields[i].getType() != fieldType)
                continue;
            return fields[i];
        }

        return null;
    }

    /**
     * Searches the interface tree depth-first, checking each interface before the interfaces it
     * extends.
     */
    private static Field findInterfaceField(Class type, String name,
                                            Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null)
            return field;
        Class interfaces[] = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findInterfaceField(interfaces[i], name, fieldType);
                if (inherited != null)
                    return inherited;
            }
        }
        return null;
    }

    /**
     * The return type and each parameter type must match exactly, so a bridge or covariant
     * override with different types is skipped.
     */
    private static Method findDeclaredMethod(Class type, String name,
                                             Class returnType, int parameterCount, Class parameterTypes[]) {
        Method methods[] = type.getDeclaredMethods();
        // The label lets a parameter mismatch skip straight to the next candidate method.
        label0: for (int j = 0; j < methods.length; j++) {
            if (!methods[j].getName().equals(name)
                    || methods[j].getReturnType() != returnType)
                continue;
            Class declaredParameters[] = methods[j].getParameterTypes();
            if (declaredParameters.length != parameterCount)
                continue;
            for (int k = 0; k < parameterCount; k++) {
                if (declaredParameters[k] != parameterTypes[k]) {
                    continue label0;
                }
            }

            return methods[j];
        }

        return null;
    }

    /**
     * Depth-first like findInterfaceField, returning the first match found in declaration order.
     */
    private static Method findInterfaceMethod(Class type, String name,
                                              Class returnType, int parameterCount, Class parameterTypes[]) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null)
            return method;
        Class interfaces[] = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findInterfaceMethod(interfaces[i], name, returnType,
                        parameterCount, parameterTypes);
                if (inherited != null)
                    return inherited;
            }
        }
        return null;
    }

    /**
     * T is inferred as an unchecked type, so any Throwable can be thrown without being declared.
     * The RuntimeException return type only lets callers write "throw rethrowUnchecked(...)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 1 holds this bootstrap handle. A failed lookup is stored as a LinkageError, so every
     * later call rethrows the same error instead of retrying the lookup.
     */
    private static MethodHandle stringBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        1,
                        MethodHandles.lookup().findStatic(
                                ComponentConfig.class,
                                "",
                                stringBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveoperationexception) {
                linked = CallLinkage.store(1, null,
                        CallLinkage.toLinkageError(reflectiveoperationexception));
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(1, null, linkageerror);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape is (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType stringBootstrapType() {
        Class parameters[] = { MethodHandles.Lookup.class,
                String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every stringSiteN site has the type (int, long) returning String; createSite checks that the
     * linked target has exactly this type.
     */
    private static MethodType stringSiteType() {
        Class parameters[] = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each call reads the site's cell and links it on the first call; a link failure is stored, so
     * later calls rethrow it. The site's target is then invoked with the index and key, and any
     * throwable it raises goes back to the caller unchanged.
     */
    private static String stringSite0(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        0,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(0, null, linkageerror);
            }
        Throwable throwable;
        try {
            // invokeExact needs the static call type (int, long)String to match the target
            // exactly, which is why the result is cast to String and the arguments are passed
            // unboxed.
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same linking and calling as stringSite0, but using cell 2.
     */
    private static String stringSite1(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        2,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(2, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same pattern as stringSite0, using cell 3.
     */
    private static String stringSite2(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        3,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(3, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same pattern as stringSite0, using cell 4.
     */
    private static String stringSite3(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        4,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(4, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same pattern as stringSite0, using cell 5.
     */
    private static String stringSite4(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        5,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(5, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same pattern as stringSite0, using cell 6.
     */
    private static String stringSite5(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        6,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(6, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same pattern as stringSite0, using cell 7.
     */
    private static String stringSite6(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        7,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(7, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Same pattern as stringSite0, using cell 8.
     */
    private static String stringSite7(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        8,
                        CallLinkage.createSite(stringBootstrap(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()), null);
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(8, null, linkageerror);
            }
        Throwable throwable;
        try {
            return (String) ((CallSite) linked.get())
                    .getTarget().invokeExact(index, key);
        } catch (Throwable caught) {
            throwable = caught;
        }
        throw CallLinkage.rethrow(throwable);
    }

    /**
     * Cell 9 caches the handle that bootstrap collects arguments into; a lookup failure is stored
     * as a LinkageError just as in stringBootstrap.
     */
    private static MethodHandle invokeBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null)
            try {
                linked = CallLinkage.store(
                        9,
                        MethodHandles.lookup().findStatic(
                                ComponentConfig.class,
                                "",
                                invokeSiteType()), null);
            } catch (ReflectiveOperationException reflectiveoperationexception) {
                linked = CallLinkage.store(9, null,
                        CallLinkage.toLinkageError(reflectiveoperationexception));
            } catch (LinkageError linkageerror) {
                linked = CallLinkage.store(9, null, linkageerror);
            }
        return (MethodHandle) linked.get();
    }

    /**
     * Has the same parameter list as dispatch: lookup, site, name, type and the packed argument
     * array, returning Object.
     */
    private static MethodType invokeSiteType() {
        Class parameters[] = { MethodHandles.Lookup.class,
                MutableCallSite.class, String.class,
                MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call site targets, one cell per site
    private static final class CallLinkage {

        /**
         * Only one of value and error is used. A non-null error means the link failed, and value
         * is then null.
         */
        final Object value;

        final LinkageError error;

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time it
         * is used.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object createConstant(MethodHandle bootstrap,
                                     Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles
                        .identity((Class) arguments[2]);
                Object obj = bootstrap.invokeWithArguments(arguments);
                return identity.invoke(obj);
            } catch (Error error1) {
                throw error1;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The arguments are the lookup, the name and the expected type, in that order. The result
         * must be a CallSite whose target has exactly the type in arguments[2]. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap,
                                 Object... arguments) {
            try {
                Object obj = bootstrap.invokeWithArguments(arguments);
                if (!(obj instanceof CallSite))
                    throw new ClassCastException();
                CallSite callsite = (CallSite) obj;
                if (!callsite.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                else
                    return obj;
            } catch (Error error1) {
                throw error1;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * compareAndSet writes only to an empty cell, so when two threads race, both get back
         * whichever linkage was stored first.
         */
        static CallLinkage store(int cell, Object value, LinkageError linkageerror) {
            cells.compareAndSet(cell, null, new CallLinkage(value,
                    linkageerror));
            return cells.get(cell);
        }

        /**
         * Returns the cause directly if it is already a LinkageError; otherwise the exception type
         * picks the error class, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError toLinkageError(
                ReflectiveOperationException reflectiveoperationexception) {
            if (reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveoperationexception
                        .getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(
                    reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(
                        reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(
                        reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(
                        reflectiveoperationexception.getMessage());
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            linkageerror
                    .initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception
                            : reflectiveoperationexception.getCause());
            return linkageerror;
        }

        /**
         * Same undeclared rethrow as rethrowUnchecked, for use by the generated sites.
         */
        static <T extends Throwable> RuntimeException rethrow(
                Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * There are ten cells: 0 and 2 to 8 hold the string sites, 1 the string bootstrap handle
         * and 9 the dispatch handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(
                10);

    }

}
