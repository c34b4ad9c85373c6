/*
 * Turns a parsed document tree into live objects by reflection, and carries its own lazily linked
 * machinery for the strings and members it uses. A build starts at buildInstance, loadFromStream,
 * buildNamed or buildFromStream, which parse a ValueNode and hand it to populateObject. That
 * method picks a class from the alias map or the package name and instantiates it, then feeds each
 * attribute through a matching one-argument method or a primitive or String field, and builds each
 * child element recursively and passes it to the setter named by setterName. The decodeText
 * helpers each keep one CallSiteCell, built once through bootstrap, while the static cache and
 * strings arrays, with resolveClass, resolveField and resolveMethod, turn key-numbered descriptors
 * into reflective members and cache each result in place. Alias, skip, package and setter-name
 * settings only affect builds started after they are set.
 */
package app.linkage;

import app.ValueNode;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Builds objects from parsed documents: each element becomes an instance of a
 * registered or package-resolved class, its attributes are applied through
 * one-argument methods or fields, and its child elements through a setter.
 */
public class ScriptHost {

    /**
     * Maps a tag name to the Class to instantiate. findClass checks it before the package lookup,
     * and a later registerAlias for the same tag replaces the earlier class.
     */
    private HashMap aliases = new HashMap();

    /**
     * Package prefix for tags with no alias. When it is null, findClass resolves only aliased
     * tags, and every other tag fails with a LoadException in populateObject.
     */
    private String packageName;

    /**
     * Tag names whose elements, with all their descendants, are dropped. populateObject returns
     * null for them, and a null child is never handed to a setter.
     */
    private ArrayList skippedNames = new ArrayList();

    /**
     * Name of the method that receives built child objects. findSetter matches it, ignoring case,
     * against the parent class's declared one-argument methods.
     */
    private String setterName;

    /**
     * Starts with no package, so only registered aliases resolve until setPackageName is called.
     * The default setter name comes from a decoded string.
     */
    public ScriptHost()
    {
        this.setterName = decodeText0(3900, 325638751646973L);
    }

    /**
     * Uses the same default setter name as the no-argument constructor, and also lets tags resolve
     * as classes in the given package.
     */
    public ScriptHost(String packageName)
    {
        this.setterName = decodeText1(3901, 325638751646973L);
        this.packageName = packageName;
    }

    /**
     * Builds or fills one object from one element and returns it, or returns null when the tag is
     * skipped. With a null target, the class comes from findClass and a fresh instance is made.
     * With a target, its runtime class is used, no instance is created and no name or text hook is
     * called; only attributes and children are applied. Access failures during creation become a
     * LoadException naming the class and tag, and the helpers raise their own LoadExceptions for
     * attribute and child failures.
     */
    private Object populateObject(ValueNode tagValue, Object target) throws LoadException {
        String tagName = tagValue.getTagName();
        // The skip check comes before class lookup, so a skipped tag needs no alias or class of
        // its own.
        if (skippedNames.contains(tagName)) {
            return null;
        }
        Object targetInstance = target;
        Class classToCreate;
        // A supplied target overrides the tag. The tag name is then used only for the skip check
        // and in error messages.
        if (targetInstance == null) {
            classToCreate = findClass(tagName);
        } else {
            classToCreate = targetInstance.getClass();
        }
        // Reached only when no alias matches and either no package is set or the package lookup
        // found nothing.
        if (classToCreate == null) {
            throw new LoadException(decodeText4(3903,325638751646973L) + tagName + decodeText5(3904,325638751646973L));
        }

        try {
            // create the instance and hand it its tag name and text if it accepts them
            if (targetInstance == null) {
                // Class.newInstance needs an accessible no-argument constructor. An abstract
                // class, an interface or a missing constructor raises InstantiationException,
                // which is handled below, and any exception the constructor itself throws
                // propagates unchanged.
                targetInstance = classToCreate.newInstance();
                // getMethod sees only public methods taking one String, inherited ones included.
                // When no such method exists, the instance simply does not receive its tag name.
                Method m = findPublicMethod(classToCreate, decodeText6(3905,325638751646973L), new Class[]{String.class});
                if (m != null) {
                    invokeMethod(m, targetInstance, new Object[]{tagName});
                }
                // The same optional public hook lookup as above, this time receiving the element's
                // text content.
                Method m2 = findPublicMethod(classToCreate, decodeText7(3906,325638751646973L), new Class[]{String.class});
                if (m2 != null) {
                    invokeMethod(m2, targetInstance, new Object[]{tagValue.getText()});
                }
            }

            // Attributes are applied in the order getAttributeNames returns them. A method match
            // always wins over a field with the same name.
            String[] attNames = tagValue.getAttributeNames();
            for (int i = 0; i < attNames.length; i++) {
                // The method name is a decoded prefix followed by the attribute name, compared
                // ignoring case. Only methods declared directly on the class are searched, so
                // inherited methods are never used here.
                Method oneArgMethod = findOneArgMethod(classToCreate, decodeText8(3907,325638751646973L) + attNames[i]);
                if (oneArgMethod == null) {
                    // Falls back to a declared field whose name matches the attribute ignoring
                    // case. Only primitive and String fields qualify.
                    Field field = findFieldIgnoreCase(classToCreate, attNames[i]);
                    if (field != null) {
                        Object parameter = parseValue(tagValue.getAttribute(attNames[i]), field.getType());
                        setFieldValue(field, targetInstance, parameter);
                    }else{
                        // An attribute with neither a method nor a usable field is logged and
                        // skipped rather than failing the build.
                        ErrorLog.info(decodeText9(3908,325638751646973L) + classToCreate +decodeText10(3909,325638751646973L) +attNames[i]);
                    }
                } else {
                    // The attribute text is converted to the method's single parameter type. For
                    // example, "3.5" for a double parameter becomes a Double, which reflection
                    // unboxes on invoke.
                    Object parameter = parseValue(tagValue.getAttribute(attNames[i]), oneArgMethod.getParameterTypes()[0]);
                    invokeMethod(oneArgMethod, targetInstance, new Object[]{parameter});
                }
            }

            // Children are built depth-first: each child's whole subtree is finished before the
            // child is passed to this parent.
            ComponentList children = tagValue.getChildren();
            for (int i = 0; i < children.size(); i++) {
                // Always creates a new instance for the child, so a child element cannot fill an
                // existing object.
                Object child = createFrom(children.get(i));
                if (child != null) {
                    // The setter is looked up by the child's runtime class, so a setter declared
                    // for a supertype or interface of the child also matches. The first declared
                    // match is used.
                    Method m = findSetter(classToCreate, setterName, child.getClass());
                    if (m == null) {
                        // A child with no matching setter is logged and dropped, even though it
                        // was already fully built.
                        ErrorLog.info(decodeText11(3910,325638751646973L) + child + decodeText12(3911,325638751646973L) + classToCreate);
                    }else {
                        invokeMethod(m, targetInstance, new Object[]{child});
                    }
                }
            }
            return targetInstance;
        } catch (InstantiationException ex) {
            throw new LoadException(decodeText13(3912,325638751646973L) + classToCreate + decodeText14(3913,325638751646973L) + tagName + decodeText15(3914,325638751646973L), ex);
        } catch (IllegalAccessException ex) {
            throw new LoadException(decodeText16(3915,325638751646973L) + classToCreate + decodeText17(3916,325638751646973L) + tagName + decodeText18(3917,325638751646973L), ex);
        }
    }

    /**
     * Converts attribute text to the target type. String is returned as is; any other type goes
     * through the public one-String constructor of its wrapper class, so "42" with int.class
     * becomes new Integer("42"). Any failure is wrapped in a LoadException carrying the text and
     * type, including a number format error, a type that toWrapper rejects, or a missing
     * constructor.
     */
    private Object parseValue(String valueText, Class targetType) throws LoadException {
        if (targetType == String.class) {
            return valueText;
        } else {
            try {
                // Only primitive types are mapped. A non-String reference type makes toWrapper
                // throw, and the catch below converts that.
                targetType = toWrapper(targetType);
                Constructor c = targetType.getConstructor(new Class[]{String.class});
                return c.newInstance(new Object[]{valueText});
            } catch (Exception ex) {
                throw new LoadException(decodeText2(3918,325638751646973L) + valueText + decodeText3(3919,325638751646973L) + targetType, ex);
            }
        }
    }

    /**
     * Maps exactly five primitives to their wrappers: int, double, float, boolean and long. short,
     * byte, char and every reference type throw a RuntimeException with a decoded message, so
     * fields or parameters of those types fail in parseValue.
     */
    private Class toWrapper(Class type) {
        if (type == int.class) {
            return Integer.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == long.class) {
            return Long.class;
        } else {
            throw new RuntimeException(decodeText29(3920,325638751646973L) + type);
        }
    }

    /**
     * Resolves a tag to a class: the alias map first, then the package prefix joined to the tag
     * name by a decoded separator. Returns null when there is no alias and either no package is
     * set or Class.forName cannot find the class.
     */
    private Class findClass(String tagName) {
        Class alias = (Class) aliases.get(tagName);
        if (alias != null) {
            return alias;
        }
        // Package resolution is tried only when a package was given, whether through the
        // constructor or setPackageName.
        if (packageName != null) {
            try {
                alias = Class.forName(packageName + decodeText30(3902,325638751646973L) + tagName);
                return alias;
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }
        return null;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Adds a tag to the skip list. Duplicates are kept but have no further effect.
     */
    public void skip(String tagName) {
        this.skippedNames.add(tagName);
    }

    /**
     * Replaces the child setter name for builds started afterwards.
     */
    public void setSetterName(String setter) {
        this.setterName = setter;
    }

    /**
     * Opens the named resource as a stream and builds a fresh root object from it.
     */
    public Object buildInstance(String resourcePath) throws LoadException {
        return loadFromStream(resourcePath, ResourceRegistry.getResourceStream(resourcePath));
    }

    /**
     * Parses the stream and applies the root element onto targetInstance. When targetInstance is
     * null, this creates the root, just as loadFromStream does.
     */
    public Object buildFromStream(String resourcePath, InputStream stream, Object targetInstance) throws LoadException {
        ValueNode node = new ValueFactory().parseDocument(resourcePath, stream);
        return populateObject(node, targetInstance);
    }

    /**
     * Entry point for recursive child creation. It always passes a null target, so a new instance
     * is made.
     */
    private Object createFrom(ValueNode tagValue) throws LoadException {
        return populateObject(tagValue, null);
    }

    /**
     * Like buildInstance, but fills the given target instead of creating the root.
     */
    public Object buildNamed(String resourcePath, Object targetInstance) throws LoadException {
        return buildFromStream(resourcePath, ResourceRegistry.getResourceStream(resourcePath), targetInstance);
    }

    /**
     * Parses the stream and creates a new root instance. The resource path goes to the parser
     * along with the stream.
     */
    public Object loadFromStream(String resourcePath, InputStream stream) throws LoadException {
        ValueNode node = new ValueFactory().parseDocument(resourcePath, stream);
        return createFrom(node);
    }

    /**
     * Binds a tag name to a class, which takes precedence over package resolution.
     */
    public void registerAlias(String tagName, Class aliasFor) {
        aliases.put(tagName, aliasFor);
    }

    /**
     * Returns the first declared method whose name equals methodName ignoring case and whose one
     * parameter accepts argType. Only getDeclaredMethods is consulted, so setters declared on
     * superclasses are never found, and the order getDeclaredMethods returns decides between
     * overloads.
     */
    private Method findSetter(Class javaClass, String methodName, Class argType) {
        Method[] methods = javaClass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase(methodName)) {
                Method m = methods[i];
                if (m.getParameterTypes().length == 1) {
                    // isAssignableFrom lets a method taking a supertype of the child's class
                    // match. A primitive parameter never matches, because argType comes from
                    // getClass and is never primitive.
                    if(m.getParameterTypes()[0].isAssignableFrom(argType))
                    {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like findSetter but with no type check: the first declared one-argument method with the name
     * wins, whatever its parameter type, and parseValue must then convert to that type.
     */
    private Method findOneArgMethod(Class javaClass, String methodName) {
        Method[] methods = javaClass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase(methodName)) {
                Method m = methods[i];
                if (m.getParameterTypes().length == 1) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Writes a field even when it is private, lifting access checks for the one set call. A value
     * of the wrong type surfaces as IllegalArgumentException and becomes a LoadException.
     */
    private void setFieldValue(Field f, Object targetInstance, Object parameterValue) throws LoadException {
        try {
            f.setAccessible(true);
            f.set(targetInstance, parameterValue);
        } catch (IllegalArgumentException ex) {
            throw new LoadException(decodeText19(3921,325638751646973L) + f + decodeText20(3922,325638751646973L), ex);
        } catch (IllegalAccessException ex) {
            throw new LoadException(decodeText21(3923,325638751646973L) + f + decodeText22(3924,325638751646973L), ex);
        } finally {
            // Access is reset in finally, so the Field object ends up non-accessible whether or
            // not the set succeeded.
            f.setAccessible(false);
        }
    }

    /**
     * Invokes a method with access checks lifted for the call and resets them afterwards. The
     * method's return value is discarded.
     */
    private void invokeMethod(Method m, Object instance, Object[] parms) throws LoadException {
        try {
            m.setAccessible(true);
            m.invoke(instance, parms);
        } catch (IllegalArgumentException ex) {
            throw new LoadException(decodeText23(3925,325638751646973L) + m + decodeText24(3926,325638751646973L), ex);
        } catch (IllegalAccessException ex) {
            throw new LoadException(decodeText25(3927,325638751646973L) + m + decodeText26(3928,325638751646973L), ex);
        } catch (InvocationTargetException ex) {
            // InvocationTargetException means the called method itself threw. The original
            // exception stays reachable through the cause chain of the LoadException.
            throw new LoadException(decodeText27(3929,325638751646973L) + m + decodeText28(3930,325638751646973L), ex);
        } finally {
            m.setAccessible(false);
        }
    }

    /**
     * Finds a public method, declared or inherited, with exactly these parameter types. Returns
     * null when no such method exists or the security check refuses.
     */
    private Method findPublicMethod(Class javaClass, String methodName, Class[] paramTypes) {
        try {
            return javaClass.getMethod(methodName, paramTypes);
        } catch(SecurityException ex) {
            return null;
        } catch(NoSuchMethodException ex) {
            return null;
        }
    }

    /**
     * Per-cell cache: an encoded descriptor string until resolved, then the class, field or method.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor strings, per cell.
     */
    private static final String[] strings = new String[5];

    /**
     * Decodes the string of the cell named by the key, if not done yet, and returns the cell index.
     */
    private static int decodeIndex(long shiftData) {
        // The cell index is the key's bits from 46 upward. It must be below 5 to fit the cache and
        // strings arrays.
        int cellIndex = (int)(shiftData >>> 46);
        // Decoded text is kept per cell, so each cell is decoded at most once. Cell 1 is preset
        // and returns here at once.
        if (strings[cellIndex] != null) {
            return cellIndex;
        }
        // Only a String cell is decoded. Once a resolver has replaced it with a Class, Field or
        // Method, the index is returned and no string is produced.
        Object datum = cache[cellIndex];
        if (datum instanceof String) {
            int shift = 0;
            char[] buffer = null;
            // Six key bits, 42 through 47, pick a shift from a fixed 64-entry table. Only the
            // value 63 falls to the default.
            switch ((int)(shiftData >>> 42 & 63)) {
                case 0: shift = 24; break;
                case 1: shift = 6; break;
                case 2: shift = 12; break;
                case 3: shift = 51; break;
                case 4: shift = 17; break;
                case 5: shift = 32; break;
                case 6: shift = 37; break;
                case 7: shift = 48; break;
                case 8: shift = 63; break;
                case 9: shift = 13; break;
                case 10: shift = 11; break;
                case 11: shift = 57; break;
                case 12: shift = 26; break;
                case 13: shift = 18; break;
                case 14: shift = 38; break;
                case 15: shift = 33; break;
                case 16: shift = 39; break;
                case 17: shift = 7; break;
                case 18: shift = 3; break;
                case 19: shift = 45; break;
                case 20: shift = 23; break;
                case 21: shift = 56; break;
                case 22: shift = 36; break;
                case 23: shift = 54; break;
                case 24: shift = 19; break;
                case 25: shift = 4; break;
                case 26: shift = 2; break;
                case 27: shift = 35; break;
                case 28: shift = 14; break;
                case 29: shift = 52; break;
                case 30: shift = 49; break;
                case 31: shift = 8; break;
                case 32: shift = 43; break;
                case 33: shift = 21; break;
                case 34: shift = 10; break;
                case 35: shift = 50; break;
                case 36: shift = 22; break;
                case 37: shift = 20; break;
                case 38: shift = 55; break;
                case 39: shift = 31; break;
                case 40: shift = 28; break;
                case 41: shift = 0; break;
                case 42: shift = 16; break;
                case 43: shift = 60; break;
                case 44: shift = 30; break;
                case 45: shift = 5; break;
                case 46: shift = 62; break;
                case 47: shift = 61; break;
                case 48: shift = 15; break;
                case 49: shift = 47; break;
                case 50: shift = 40; break;
                case 51: shift = 59; break;
                case 52: shift = 41; break;
                case 53: shift = 29; break;
                case 54: shift = 9; break;
                case 55: shift = 42; break;
                case 56: shift = 1; break;
                case 57: shift = 46; break;
                case 58: shift = 27; break;
                case 59: shift = 44; break;
                case 60: shift = 25; break;
                case 61: shift = 34; break;
                case 62: shift = 53; break;
                default: shift = 58; break;
            }
            // Six key values are taken from the low 42 bits of the key, seven bits each, most
            // significant group first.
            int[] encoded = new int[6];
            for (int i = 0; i < 6; i++) {
                // Each value is its seven-bit group minus the shift, wrapped into 0 to 127. For
                // example, a group of 5 with a shift of 24 gives 5 - 24 + 128 = 109.
                int num = (int)(shiftData >>> (7 * (5 - i)) & 127) - shift;
                if (num < 0) {
                    num += 128;
                }
                encoded[i] = num;
            }
            buffer = ((String) datum).toCharArray();
            for (int i = 0; i < buffer.length; i++) {
                // The six values repeat over the string, so character 6 uses the same value as
                // character 0.
                int num = encoded[i % encoded.length];
                // A zero value ends the pass. Characters from that position on keep their stored
                // form, so a key whose first value is zero leaves the whole string unchanged.
                if (num == 0) {
                    break;
                }
                buffer[i] ^= num;
            }
            // The result is stored for later calls. The cache cell keeps its String until a
            // resolver replaces it.
            strings[cellIndex] = new String(buffer);
            return cellIndex;
        }
        return cellIndex;
    }

    /**
     * Bootstrap that creates a call site which links itself on its first invocation.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String placeholder, MethodType methodType) {
        // The call site starts with the requested type. Its target is replaced once the first call
        // links the real member.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // Binds lookup, call site, placeholder and type as the first four arguments of
            // invokeLinked, and gathers the call arguments into an Object array, so a call site of
            // any arity funnels into one method.
            MethodHandle target = MethodHandles.insertArguments(
                    invokeLinkedHandle().asCollector(Object[].class, methodType.parameterCount()),
                    0, lookup, callSite, placeholder, methodType);
            // explicitCastArguments adapts the Object parameters and result to the call site's
            // exact types, boxing primitive arguments such as the trailing long key.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
        } catch (Exception ex) {
            StringBuilder buf = new StringBuilder();
            buf.append("").append(" : ").append(placeholder).append(" : ")
                    .append(methodType.toString());
            throw new RuntimeException(buf.toString(),ex);
        }
        return callSite;
    }

    /**
     * Finds a method declared directly on clazz with exactly this name, the exact return type
     * given as method, and exactly the first index parameter types from lookup. Subtype-compatible
     * types do not count.
     */
    private static Method matchMethod(Class clazz, String methodName, Class method, int index, Class[] lookup) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i=0; methods.length>i; i++) {
            if (methods[i].getName().equals(methodName)) {
                // The return type must be identical, so a method returning Object never matches a
                // wanted return type of String.
                if (methods[i].getReturnType() == method) {
                    Class[] types = methods[i].getParameterTypes();
                    if (types.length == index) {
                        boolean matchedAll = true;
                        for (int j=0; j<index; j++) {
                            if (types[j] != lookup[j]) {
                                matchedAll = false;
                                break;
                            }
                        }
                        if (matchedAll) {
                            return methods[i];
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches declared fields only, ignoring case, and only primitive or String fields, which
     * parseValue can convert from text. A same-named field of any other type is passed over and
     * the search continues.
     */
    private Field findFieldIgnoreCase(Class decl, String target) {
        Field[] collected = decl.getDeclaredFields();
        for (int i=0; i<collected.length; i++) {
            Field field = collected[i];
            if (field.getName().equalsIgnoreCase(target)) {
                Class _class = field.getType();
                if (_class.isPrimitive()) {
                    return field;
                }
                if (field.getType() == String.class) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Matches an exact name and an exact type among the fields declared on decl itself.
     */
    private static Field findDeclaredField(Class decl, String target, Class name) {
        Field[] collected = decl.getDeclaredFields();
        for (int i=0; i<collected.length; i++) {
            Field field = collected[i];
            if (field.getName().equals(target) && field.getType() == name) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches decl, then its interfaces depth-first, where interface constants live. Superclasses
     * are not walked here.
     */
    private static Field findField(Class decl, String target, Class name) {
        Field only = findDeclaredField(decl, target, name);
        if (only != null) {
            return only;
        }
        Class[] facets = decl.getInterfaces();
        if (facets != null) {
            for (int p=0; p<facets.length; p++) {
                only = findField(facets[p], target, name);
                if (only != null) {
                    return only;
                }
            }
        }
        return null;
    }

    /**
     * The method counterpart of findField: decl first, then each interface and its superinterfaces
     * in declaration order.
     */
    private static Method findMethod(Class decl, String target, Class name, int argId, Class[] argType) {
        Method only = matchMethod(decl, target, name, argId, argType);
        if (only != null) {
            return only;
        }
        Class[] facets = decl.getInterfaces();
        if (facets != null) {
            for (int p=0; p<facets.length; p++) {
                only = findMethod(facets[p], target, name, argId, argType);
                if (only != null) {
                    return only;
                }
            }
        }
        return null;
    }

    /**
     * Turns the member named by the key into a method handle shaped for the call site. The
     * placeholder's first character chooses the kind of access, and the key, resolved through
     * resolveField or resolveMethod, chooses the member.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String placeholder, MethodType methodType, long shiftData) {
        char code = placeholder.charAt(0);
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        try {
            // Codes 248, 122, 207 and 79 select, in that order, an instance getter, instance
            // setter, static getter and static setter for a field.
            if (code == 248 || code == 122 || code == 207 || code == 79) {
                field = resolveField(shiftData);
                Class decl = field.getDeclaringClass();
                String target = field.getName();
                Class name = field.getType();
                if (code == 248) {
                    // The Lookup finders check access from the lookup's class, so a member it
                    // cannot see throws here and becomes the RuntimeException below.
                    handle = lookup.findGetter(decl, target, name);
                } else if (code == 122) {
                    handle = lookup.findSetter(decl, target, name);
                } else if (code == 207) {
                    handle = lookup.findStaticGetter(decl, target, name);
                } else {
                    handle = lookup.findStaticSetter(decl, target, name);
                }
            } else {
                method = resolveMethod(shiftData);
                Class decl = method.getDeclaringClass();
                String target = method.getName();
                MethodType name = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Code 115 links an instance method with virtual dispatch and code 72 a static
                // method. Any other code links a non-virtual special call with decl as the caller
                // class.
                if (code == 115) {
                    handle = lookup.findVirtual(decl, target, name);
                } else if (code == 72) {
                    handle = lookup.findStatic(decl, target, name);
                } else {
                    handle = lookup.findSpecial(decl, target, name, decl);
                }
            }
            // Call sites pass the key as a trailing long, so an ignored long parameter is appended
            // to make the arities match. For example, a getter handle taking only the receiver
            // becomes (receiver, long) for a two-argument call site.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder buf = new StringBuilder();
            buf.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(buf.toString());
        }
    }

    /**
     * Links the call site to the field or method named by the trailing key argument and invokes it.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String placeholder, MethodType methodType, Object[] argument) {
        try {
            // The key is always the last collected argument, boxed as a Long by the cast made in
            // bootstrap.
            MethodHandle handle = linkHandle(lookup, callSite, placeholder, methodType, ((Long)argument[argument.length - 1]).longValue());
            // Once the call site is relinked, later calls through it go straight to the member and
            // skip this method.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The first call itself is completed here by spreading all collected arguments, key
            // included, into the handle, which discards the key.
            return handle.asSpreader(Object[].class, argument.length).invoke(argument);
        } catch (Throwable t) {
            // Rethrows whatever the member threw, checked or not, without wrapping.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Handle of the lazy linking method, cached in cell 5.
     */
    private static MethodHandle invokeLinkedHandle() {
        // Cell 5 caches the handle that bootstrap binds into every call site it builds.
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(5,MethodHandles.lookup().findStatic(ScriptHost.class, "", invokeLinkedType()),null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is turned into the matching LinkageError and cached,
                // so every later call rethrows that same error instead of retrying.
                cell = CallSiteCell.keep(5,null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5,null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match invokeLinked's signature exactly for findStatic, including the trailing Object
     * array that asCollector fills.
     */
    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /*
     * Initializes the cached string data.
     */
    static {
        // Fills the descriptor cells before any resolver or decodeIndex call can read them.
        initCache();
    }

    /**
     * Cells 0, 2, 3 and 4 start as String descriptors awaiting decoding. Cell 1 is preset to
     * int.class with its string already filled in, so decodeIndex returns early for it and
     * resolveClass returns int.class without calling Class.forName.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * A linked value or the linkage error it failed with, kept once per cell.
     */
    private static final class CallSiteCell {
        /**
         * Holds thirty-three slots: 0, 2 to 4 and 6 to 32 for the decodeText call sites, 1 for the
         * bootstrap handle and 5 for the invokeLinked handle. Once a slot is set, it never
         * changes.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(33);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Stores the first cell to arrive for an index and returns whatever is stored. If two
         * threads race, both get the same cell and the loser's value is discarded.
         */
        static CallSiteCell keep(int cellIndex, Object value, LinkageError error) {
            cells.compareAndSet(cellIndex, null, new CallSiteCell(value, error));
            return cells.get(cellIndex);
        }
        /**
         * Returns the linked value, or throws the stored error, so every caller sees the failure
         * from the first link attempt.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return this.value;
        }
        /**
         * Runs a bootstrap method and checks that it produced a CallSite whose target type equals
         * the type passed as the third bootstrap argument. Errors pass through unchanged; any
         * other throwable becomes a BootstrapMethodError, including the ClassCastException and
         * WrongMethodTypeException raised by these checks.
         */
        static Object site(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            Object value;
            MethodType methodType;
            try {
                value = bootstrapMethod.invokeWithArguments(bootstrapArguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                methodType = ((CallSite) value).getTarget().type();
                if (!methodType.equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return value;
        }
        /**
         * Runs a bootstrap method for a single value typed by the class in the third argument. A
         * bootstrap method with fewer than two parameters, or without a Lookup first parameter, is
         * refused.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            Object value;
            try {
                MethodType bootstrapType = bootstrapMethod.type();
                if (bootstrapType.parameterCount() < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constantType = (Class<?>)bootstrapArguments[2];
                value = bootstrapMethod.invokeWithArguments(bootstrapArguments);
                // identity(constantType).invoke casts the value to the requested class, and
                // unboxes it when that class is primitive, so a value of the wrong type fails
                // here.
                value = MethodHandles.identity(constantType).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return value;
        }
        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ex = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, or else the
            // exception itself.
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }
        /**
         * Throws any Throwable without declaring it: the cast to T is erased, so checked
         * exceptions escape too. The RuntimeException return type lets callers write throw
         * pass(t), so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves the field described by the cell the key names.
     */
    private static Field resolveField(long shiftData) {
        // Decodes the cell if needed. A cell that already holds a Field skips all the work and is
        // returned at the end.
        int cellIndex = decodeIndex(shiftData);
        Object datum = cache[cellIndex];
        if (datum instanceof String) {
            int first, second;
            String desc = strings[cellIndex];
            // The descriptor has three parts separated by backspace characters: a base-36 key for
            // the declaring class, the field name, and a base-36 key for the field type. For
            // example, the layout K, backspace, count, backspace, T gives class key K, name count
            // and type key T.
            first = desc.indexOf('\b');
            Class decl = resolveClass(Long.parseLong(desc.substring(0, first), 36));
            second = desc.indexOf('\b', ++first);
            String target = desc.substring(first, second);
            Class name = resolveClass(Long.parseLong(desc.substring(++second), 36));
            Class current = decl;
            Field field = null;
            // Walks from the declaring class up its superclasses. At each step it checks the
            // declared fields and then every interface tree, until it finds a field of exactly
            // this name and type.
            out:
            for (;;) {
                Field only = findDeclaredField(current, target, name);
                if (only != null) {
                    field = only;
                    break out;
                }
                Class[] facets = current.getInterfaces();
                if (facets != null) {
                    for (int p=0; p<facets.length; p++) {
                        only = findField(facets[p], target, name);
                        if (only != null) {
                            field = only;
                            break out;
                        }
                    }
                }
                // Reaching Object without a match ends the search with a RuntimeException naming
                // the class, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(decl.getName()).append(' ').append(name.getName()).append(' ').append(target);
                    throw new RuntimeException(buf.toString());
                }
                current = current.getSuperclass();
                // An interface has no superclass, so the walk continues from a class resolved by a
                // fixed key.
                if (null == current) {
                    current = resolveClass(250948796162367L);
                }
            }
            // The Field replaces the descriptor string, so later calls return it directly.
            cache[cellIndex] = field;
            return field;
        }
        return (Field) datum;
    }

    /**
     * Resolves the method described by the cell the key names.
     */
    private static Method resolveMethod(long shiftData) {
        int cellIndex = decodeIndex(shiftData);
        Object datum = cache[cellIndex];
        if (datum instanceof String) {
            int first, second;
            String desc = strings[cellIndex];
            first = desc.indexOf('\b');
            Class decl = resolveClass(Long.parseLong(desc.substring(0, first), 36));
            second = desc.indexOf('\b', ++first);
            String target = desc.substring(first, second);
            // Counts the backspace separators after the name; every type key, return type last,
            // ends in one. For example, name, A, B and R, each followed by a backspace, gives a
            // count of 3: A and B are the parameter types and R is the return type.
            int count = -1;
            int index = second;
            do {
                ++count;
                ++index;
            } while ((index = desc.indexOf('\b', index)) > -1);
            // One of the counted keys is the return type, which leaves count - 1 parameter slots.
            Class[] argTypes = new Class[count - 1];
            Class name = null;
            first = ++second;
            for (int i=0; i<count; i++) {
                second = desc.indexOf('\b', first);
                name = resolveClass(Long.parseLong(desc.substring(first, second), 36));
                // After the loop, name holds the last key's class, which is the return type used
                // for matching.
                if (i < argTypes.length) {
                    argTypes[i] = name;
                }
                first = ++second;
            }
            Class current = decl;
            Method method = null;
            out:
            for (;;) {
                // The first pass covers the class and its superclasses, matching name, return type
                // and parameter types exactly.
                Method only = matchMethod(current, target, name, argTypes.length, argTypes);
                if (only != null) {
                    method = only;
                    break out;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break out;
                }
                current = current.getSuperclass();
                // An interface's superclass is null, so the first pass ends there.
                if (null == current) {
                    resolveClass(250948796162367L);
                    break out;
                }
            }
            // The second pass covers the interfaces of the class and of each superclass, again
            // ending at Object.
            if (method == null) {
                Class owner = decl;
                scan:
                for (;;) {
                    Class[] facets = null;
                    if ((facets = owner.getInterfaces()) != null) {
                        for (int p=0; p<facets.length; p++) {
                            Method only = findMethod(facets[p], target, name, argTypes.length, argTypes);
                            if (only != null) {
                                method = only;
                                break scan;
                            }
                        }
                    }
                    if (owner.getName().equals("java.lang.Object")) {
                        break scan;
                    }
                    owner = owner.getSuperclass();
                    if (null == owner) {
                        owner = resolveClass(250948796162367L);
                    }
                }
                // No match in either pass ends in a RuntimeException listing the class, return
                // type, name and parameter types.
                if (method == null) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchMethodException in ").append(decl.getName()).append(' ').append(name.getName()).append(' ').append(target).append('(');
                    for (int i=0; i<argTypes.length; i++) {
                        buf.append(argTypes[i].getName());
                        if (i+1 < argTypes.length) {
                            buf.append(", ");
                        }
                    }
                    buf.append(')');
                    throw new RuntimeException(buf.toString());
                }
            }
            // Caches the Method, so later calls skip both the decoding and the two searches.
            cache[cellIndex] = method;
            return method;
        }
        return (Method) datum;
    }

    /**
     * Resolves the class described by the cell the key names.
     */
    private static Class resolveClass(long shiftData) {
        // Decodes the cell if needed, then loads the class by its decoded name on first use and
        // caches it in the cell.
        int cellIndex = decodeIndex(shiftData);
        Class _class = null;
        Object cached = cache[cellIndex];
        try {
            if (cached instanceof String) {
                _class = Class.forName(strings[cellIndex]);
                cache[cellIndex] = _class;
                return _class;
            }
        } catch (Exception ex) {
            // A load failure such as ClassNotFoundException becomes a RuntimeException that
            // carries only the original exception's text.
            throw new RuntimeException(ex.toString());
        }
        // A cell that already holds a Class is returned without loading, for example cell 1,
        // preset to int.class.
        _class = (Class)cached;
        return _class;
    }



    /**
     * Returns a string for the given number and key. The first call builds a call site through
     * bootstrap and caches it, or its linkage error, in cell 0. Every call then invokes the site's
     * current target with both arguments, and this string supplies the default setter name.
     */
    private static String decodeText0(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if(null == cell){
            try {
                // site() checks that the call site has exactly the (int, long) to String type from
                // decodeType, which the invokeExact call below relies on.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0,null,e);
            }
        }
        try {
            // invokeExact requires the cast to String and the exact argument types int and long.
            // Any other static type here would throw WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            // Whatever the target throws propagates unchanged through pass.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle of bootstrap, shared by every decodeText call site. A lookup
     * failure is stored and rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(1,MethodHandles.lookup().findStatic(ScriptHost.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1,null,CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape of bootstrap, which findStatic needs in
     * order to find it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The call-site type shared by every decodeText helper: an int and a long key in, a String
     * out.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }



    /**
     * Same pattern as decodeText0, with its call site in cell 2. This string is the setter name
     * set by the package constructor.
     */
    private static String decodeText1(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 3. It supplies the opening text of parseValue's
     * conversion error.
     */
    private static String decodeText2(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 4. It supplies the text between the value and the
     * type in parseValue's error.
     */
    private static String decodeText3(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 6. It supplies the text before the tag name when no
     * class is found.
     */
    private static String decodeText4(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 7. It supplies the text after the tag name when no
     * class is found.
     */
    private static String decodeText5(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 8. It names the public hook that receives the tag
     * name.
     */
    private static String decodeText6(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 9. It names the public hook that receives the
     * element text.
     */
    private static String decodeText7(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 10. It gives the prefix joined to an attribute name
     * to form the method name.
     */
    private static String decodeText8(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 11. It opens the log line for an attribute with no
     * method or field.
     */
    private static String decodeText9(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 12. It separates class and attribute in that log
     * line.
     */
    private static String decodeText10(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(12,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 13. It opens the log line for a child with no
     * setter.
     */
    private static String decodeText11(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(13,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 14. It separates child and class in that log line.
     */
    private static String decodeText12(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(14,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 15. It opens the InstantiationException message.
     */
    private static String decodeText13(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(15,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 16. It comes between class and tag in that message.
     */
    private static String decodeText14(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(16,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 17. It closes the InstantiationException message.
     */
    private static String decodeText15(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(17,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 18. It opens the creation IllegalAccessException
     * message.
     */
    private static String decodeText16(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(18,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 19. It comes between class and tag in that message.
     */
    private static String decodeText17(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(19,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 20. It closes the creation IllegalAccessException
     * message.
     */
    private static String decodeText18(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(20,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 21. It opens setFieldValue's
     * IllegalArgumentException message.
     */
    private static String decodeText19(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(21,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 22. It follows the field in that message.
     */
    private static String decodeText20(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(22,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 23. It opens setFieldValue's access failure
     * message.
     */
    private static String decodeText21(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(23,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 24. It follows the field in that message.
     */
    private static String decodeText22(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(24,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 25. It opens invokeMethod's argument error message.
     */
    private static String decodeText23(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(25,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 26. It follows the method in that message.
     */
    private static String decodeText24(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(26,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 27. It opens invokeMethod's access failure message.
     */
    private static String decodeText25(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(27,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 28. It follows the method in that message.
     */
    private static String decodeText26(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(28);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(28,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 29. It opens the message for an exception thrown by
     * an invoked method.
     */
    private static String decodeText27(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(29);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(29,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 30. It follows the method in that message.
     */
    private static String decodeText28(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(30);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(30,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 31. It is the message toWrapper uses for a type it
     * cannot map.
     */
    private static String decodeText29(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(31);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(31,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Same pattern, with its call site in cell 32. It is the separator findClass puts between the
     * package name and the tag name.
     */
    private static String decodeText30(int cellIndex, long shiftData) {
        CallSiteCell cell = CallSiteCell.cells.get(32);
        if(null == cell){
            try {
                cell = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(32,null,e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, shiftData);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }



    /**
     * Throws t unchecked, just as CallSiteCell.pass does, so invokeLinked can rethrow whatever the
     * linked member threw without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
