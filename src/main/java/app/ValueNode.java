/*
 * Wraps one DOM element and reads its tag name, attributes, direct text and child elements,
 * turning attribute text into int, double and boolean values and raising LoadException when the
 * text does not parse. Fixed strings used in messages, comparisons and toString come from the
 * siteString methods, each of which links a method-handle call site once, keeps it in a
 * CallSiteLink cell and then invokes its target. Linking resolves a packed long reference:
 * decodeStringIndex XOR-decodes a slot of decodedStrings, resolveClass, resolveField and
 * resolveMethod turn the decoded text into reflective members, and resolveHandle builds the handle
 * that replaces the site's first target. Resolved members stay in resolvedCache and are reused by
 * later lookups.
 */
package app;

import app.linkage.*;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** Wraps an element of a DOM document and reads its tag name,
 *  attributes, text and child elements.
 */
public class ValueNode {
    /**
     * The wrapped element; attribute and text reads go to it on every call, so later DOM edits
     * show up there, but not in tagName or in an already built children list.
     */
    private Element element;
    /**
     * Null until getChildren first runs; after that it holds the list built at that moment and is
     * never rebuilt.
     */
    private ComponentList children;
    /**
     * Copied from the element once in the constructor.
     */
    private String tagName;
    
    /**
     * Shared by all instances; inside this class it is only read and written through
     * getCachedStrings and setCachedStrings.
     */
    private static String[] cachedStrings;
    
    /**
     * Each slot holds a String while its reference is unresolved, then the resolved Class, Field
     * or Method; the slot is picked by the top bits of a reference (metaIndex>>>46), so every
     * reference must yield an index from 0 to 4.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeStringIndex; a non-null entry means that slot
     * needs no further decoding.
     */
    private static final String[] decodedStrings = new String[5];
    
    static {
        // Must run before any resolution: with null slots decodeStringIndex sees nothing to decode
        // and resolveClass would hand back null.
        initTables();
        // The array is replaced by a one-slot array only when cachedStrings already holds an array
        // at this point of class initialization.
        if (getCachedStrings() != null) {
            setCachedStrings(new String[1]);
        }
    }

    /**
     * Construct a ValueNode that reads the data in the element of a DOM
     * document.
     * @param el The DOM element 
     */
    public ValueNode(Element el)
    {
        // el must not be null, because the next line reads its tag name immediately.
        element = el;
        tagName = element.getTagName();
    }
    
    /** Show a ValueNode in a formatted manner.
     *  @return a string representation of the ValueNode
     */
    @Override
    public String toString() {
        // Built by plain concatenation: a site string and the tag name, then for each attribute a
        // site string, the name, another site string and the value, then a closing site string;
        // two attributes add two such name and value groups.
        String s = siteString0(3460,313824245262559L)+getTagName();
        String[] attrs = getAttributeNames();
        for (int i=0; i<attrs.length; i++) {
            s = s + siteString1(3461,313824245262559L)+attrs[i]+siteString2(3462,313824245262559L)+getAttribute(attrs[i]);
        }
        s = s + siteString3(3463,313824245262559L);
        return s;
    }
    
    /**
     * Returns the shared array reference itself, so a caller writing into it changes what every
     * other caller sees.
     */
    public static String[] getCachedStrings() {
        return cachedStrings;
    }
    
    /**
     * Resolves a field from its encoded owner, name and type reference,
     * searching superclasses and interfaces, and caches the result.
     */
    private static Field resolveField(long metaIndex) {
        // Decoding happens first so decodedStrings[index] is ready; the type of the cache slot
        // then tells whether the lookup was already done.
        int index = decodeStringIndex(metaIndex);
        Object value = resolvedCache[index];
        if (value instanceof String) {
            String symbolicReference = decodedStrings[index];
            int p = 0;
            // The decoded reference has three parts split by the character with code 8: owner
            // class reference, field name, field type reference; with separators at positions 3
            // and 8 the owner is chars 0 to 2, the name chars 4 to 7 and the type everything from
            // 9 on.
            int q = symbolicReference.indexOf(8);
            // Class references are themselves packed longs written in radix 36 and go back through
            // resolveClass, so resolving one field can decode up to three slots.
            Class c = resolveClass(Long.parseLong(symbolicReference.substring(p, q),36));
            p = q + 1;
            q = symbolicReference.indexOf(8, p);
            String fieldName = symbolicReference.substring(p, q);
            p = q + 1;
            Class fieldType = resolveClass(Long.parseLong(symbolicReference.substring(p),36));
            Class currentClass = c;
            // Search order: fields declared on the current class, then its interfaces depth first,
            // then the superclass; the first match by name and identical type is cached and
            // returned.
            while (true) {
                Field ref = findDeclaredField(currentClass, fieldName, fieldType);
                if (ref != null) {
                    resolvedCache[index] = ref;
                    return ref;
                }
                Class[] superInterfaces = currentClass.getInterfaces();
                if (superInterfaces != null) {
                    for (int i=0; i<superInterfaces.length; i++) {
                        ref = findField(superInterfaces[i], fieldName, fieldType);
                        if (ref != null) {
                            resolvedCache[index] = ref;
                            return ref;
                        }
                    }
                }
                // Reaching Object with no match ends the search with a RuntimeException naming
                // owner, field type and field name.
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                currentClass = currentClass.getSuperclass();
                // Object was handled above, so a null superclass here means the current class is
                // an interface or primitive; the walk then goes on from the class given by a fixed
                // reference.
                if (currentClass == null) {
                    currentClass = resolveClass(269792287731305L);
                }
            }
        }
        else {
            // A slot already holding a Field is returned directly, with no parsing.
            return (Field)value;
        }
    }

    /**
     * Get all the text nodes.
     * @return A string with all the text nodes in this node
     */
    public String getText () {
        // Only direct Text children are joined, in child order (CDATA sections count, since they
        // are Text nodes); text inside nested elements is left out, and an element with no text
        // children gives an empty string.
        String s = "";
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Text) {
                s += nl.item(i).getNodeValue();
            }
        }
        return s;
    }
    
    /**
     * Stores the given reference as it is; null is accepted and later returned by
     * getCachedStrings.
     */
    public static void setCachedStrings(String[] strings) {
        cachedStrings = strings;
    }
    
    /**
     * Interface-only search: the class's own declared fields first, then each super-interface in
     * getInterfaces order, recursively; superclasses are not visited here because resolveField
     * walks them itself.
     */
    private static Field findField(Class currentClass, String fieldName, Class fieldType) {
        Field ref = findDeclaredField(currentClass, fieldName, fieldType);
        if (ref != null) {
            return ref;
        }
        Class[] superInterfaces = currentClass.getInterfaces();
        if (superInterfaces != null) {
            for (int i=0; i<superInterfaces.length; i++) {
                ref = findField(superInterfaces[i], fieldName, fieldType);
                if (ref != null) {
                    return ref;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first interface search as findField, matching name, return type and the exact
     * parameter list; null when nothing matches.
     */
    private static Method findMethod(Class currentClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method ref = findDeclaredMethod(currentClass, methodName, returnType, parameterCount, parameterTypes);
        if (ref != null) {
            return ref;
        }
        Class[] superInterfaces = currentClass.getInterfaces();
        if (superInterfaces != null) {
            for (int i=0; i<superInterfaces.length; i++) {
                ref = findMethod(superInterfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (ref != null) {
                    return ref;
                }
            }
        }
        return null;
    }
    
    /**
     * A slot holding a String is loaded with Class.forName on its decoded text and cached; a slot
     * holding a Class is returned as is; loading failures become a RuntimeException carrying only
     * the exception's text, not the exception as cause.
     */
    private static Class resolveClass(long metaIndex) {
        Object value = null;
        int index = decodeStringIndex(metaIndex);
        value = resolvedCache[index];
        try {
            if (value instanceof String) {
                Class c = Class.forName(decodedStrings[index]);
                resolvedCache[index] = c;
                return c;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)value;
    }

    /**
     * Get the integer data from an attribute, given a default value
     * @param name The attribute name
     * @param dflt The default value
     * @return The value of the attribute, or the default value if not found
     */
    public int getIntAttributeOr(String name, int dflt) throws LoadException {
        // The default is turned into decimal text so that a missing or empty attribute also ends
        // in parseInt: default -3 with no attribute gives "-3" and then -3, attribute "12" gives
        // 12, and "1.5" or " 12" raise LoadException because parseInt takes neither fractions nor
        // spaces.
        String n = getAttributeOr(name, ""+dflt);
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException nfe) {
            // The message re-reads the same value between two site strings, and the
            // NumberFormatException is kept as the cause.
            throw new LoadException(siteString4(3446,313824245262559L)+getAttributeOr(name, ""+dflt)+siteString5(3447,313824245262559L), nfe);
        }
    }

    /**
     * Get the string data from an attribute
     * @param name The attribute name
     * @return The string value of the attribute
     */
    public String getAttribute(String name)
    {
        // DOM getAttribute gives an empty string for a missing attribute, so callers cannot tell
        // missing from explicitly empty.
        return element.getAttribute(name);
    }

    /**
     * Get the string data from an attribute, given a default value
     * @param name The attribute name
     * @param dflt The default value
     * @return The value of the attribute, or the default value if it is missing or empty
     */
    public String getAttributeOr(String name, String dflt) {
        // Both null and empty count as absent, so an attribute written as an empty value also
        // yields dflt.
        String s = element.getAttribute(name);
        if (s == null || s.length() == 0) return dflt;
        else return s;
    }

    /**
     * Get the node's children which match a certain tag
     * @param name The tag to match
     * @return A list with the matching children
     */
    public ComponentList getChildrenNamed(String name)
    {
        // A new list is built on every call; matching uses equals, so it is exact and
        // case-sensitive, and the items are the same ValueNode objects held in the cached children
        // list, in the same order.
        ComponentList newc = new ComponentList();
        ComponentList oldc = getChildren();
        for (int i = 0; i < oldc.size(); i++)
            if (oldc.get(i).getTagName().equals(name))
                newc.add(oldc.get(i));
        return newc;
    }
    
    /**
     * Get the node's children
     * @return A list with all the child elements
     */
    public ComponentList getChildren()
    {
        // After the first call the same list object is returned, so DOM changes made later are not
        // seen, and anything a caller adds to or removes from the returned list changes what later
        // calls return.
        if(children!=null) return children;
        NodeList nl = element.getChildNodes();
        children = new ComponentList();
        // Only Element children become ValueNodes; text, comments and processing instructions are
        // skipped.
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element)
                children.add(new ValueNode((Element)nl.item(i)));
        return children;
    }

    /**
     * Get the integer data from an attribute
     * @param name The attribute name
     * @return The value of the attribute
     * @throws LoadException if the value is not an integer
     */
    public int getIntAttribute(String name) throws LoadException {
        // A missing attribute arrives as an empty string, which parseInt rejects, so it raises
        // LoadException rather than returning a default; "0x10" fails too because parsing is
        // decimal only.
        String n = getAttribute(name);
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException nfe) {
            throw new LoadException(siteString6(3444,313824245262559L)+getAttribute(name)+siteString7(3445,313824245262559L), nfe);
        }
    }

    /**
     * Get a list of the attribute names
     * @return The names
     */
    public String[] getAttributeNames() {
        // The array is sized from the attribute map and filled in the map's own order; an element
        // without attributes gives an empty array.
        NamedNodeMap nmp = element.getAttributes();
        String[] a = new String[nmp.getLength()];
        for (int i=0; i<a.length; i++)
            a[i] = nmp.item(i).getNodeName();
        return a;
    }
    
    /**
     * Resolves a method from its encoded owner, name, parameter and return
     * type reference, searching superclasses and interfaces, and caches the result.
     */
    private static Method resolveMethod(long metaIndex) {
        // Same decode-then-check-cache start as resolveField.
        int index = decodeStringIndex(metaIndex);
        Object value = resolvedCache[index];
        if (value instanceof String) {
            String symbolicReference = decodedStrings[index];
            int p = 0;
            // Method references hold the owner reference, the name, then one or more type
            // references each followed by a separator; all but the last are parameter types and
            // the last is the return type.
            int q = symbolicReference.indexOf(8);
            Class c = resolveClass(Long.parseLong(symbolicReference.substring(p, q),36));
            p = q + 1;
            q = symbolicReference.indexOf(8, p);
            String methodName = symbolicReference.substring(p, q);
            int nameEnd = q;
            int totalFields = -1;
            // Counts type references: the first pass sets totalFields to 0, and each further
            // separator found adds one. For owner, name, two parameter types and a return type,
            // each followed by a separator, the count ends at 3; with no parameters it ends at 1.
            do {
                p = q + 1;
                totalFields++;
            }
            while ((q = symbolicReference.indexOf(8, p)) > -1);
            // One less than the count, because the last reference is the return type; returnType
            // is overwritten on each pass of the loop below and so ends holding the last
            // reference.
            Class[] parameterTypes = new Class[totalFields - 1];
            Class returnType = null;
            q = nameEnd + 1;
            for (int i=0; i<totalFields; i++) {
                p = q;
                q = symbolicReference.indexOf(8, q);
                returnType = resolveClass(Long.parseLong(symbolicReference.substring(p, q),36));
                if (i<parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                q = q + 1;
            }
            // First pass: methods declared on the owner and each superclass up to Object, matched
            // by name, identical return type and identical parameter types.
            Class currentClass = c;
            while (true) {
                Method ref = findDeclaredMethod(currentClass, methodName, returnType, parameterTypes.length, parameterTypes);
                if (ref != null) {
                    resolvedCache[index] = ref;
                    return ref;
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                // A null superclass means the owner is an interface or primitive; the fixed class
                // reference is still resolved, its result is not used here, and the first pass
                // stops.
                if (currentClass == null) {
                    resolveClass(269792287731305L);
                    break;
                }
            }
            // Second pass restarts at the owner and searches the interfaces of each class in the
            // chain, so a method declared on any class in the chain is preferred over one found on
            // an interface.
            currentClass = c;
            while (true) {
                Class[] superInterfaces = currentClass.getInterfaces();
                if (superInterfaces != null) {
                    for (int i=0; i<superInterfaces.length; i++) {
                        Method ref = findMethod(superInterfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (ref != null) {
                            resolvedCache[index] = ref;
                            return ref;
                        }
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(269792287731305L);
                }
            }
            // With no match, the RuntimeException text lists owner, return type, method name and
            // the parameter type names joined by a comma and a space inside parentheses.
            StringBuffer _sb = new StringBuffer();
            _sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i=0; i<parameterTypes.length; i++) {
                _sb.append(parameterTypes[i].getName());
                if (i+1 < parameterTypes.length) {
                    _sb.append(", ");
                }
            }
            _sb.append(')');
            throw new RuntimeException(_sb.toString());
        }
        else {
            // A slot already holding a Method is returned without parsing.
            return (Method)value;
        }
    }

    /**
     * Get the double data from an attribute
     * @param name The attribute name
     * @return The value of the attribute
     * @throws LoadException if the value is not a number
     */
    public double getDoubleAttribute(String name) throws LoadException
    {
        // parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
        // "Infinity"; a missing attribute arrives as an empty string and raises LoadException.
        String n = getAttribute(name);
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException nfe) {
            throw new LoadException(siteString8(3448,313824245262559L)+getAttribute(name)+siteString9(3449,313824245262559L), nfe);
        }
    }

    /**
     * Looks only at methods declared directly on c, since getDeclaredMethods leaves out inherited
     * ones; every type is compared with ==, so no widening or subtype counts as a match, and the
     * first hit in array order is returned.
     */
    private static Method findDeclaredMethod(Class c, String methodName, Class returnType, int totalParameterTypes, Class[] parameterTypes) {
        Method[] refs = c.getDeclaredMethods();
        for (Method ref:refs) {
            if (ref.getName().equals(methodName) && ref.getReturnType() == returnType) {
                Class[] otherParameterTypes = ref.getParameterTypes();
                if (otherParameterTypes.length == totalParameterTypes) {
                    boolean found = true;
                    for (int i=0; i<totalParameterTypes; i++) {
                        if (otherParameterTypes[i] != parameterTypes[i]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return ref;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Get the tag name
     * @return The tag name
     */
    public String getTagName()
    {
        // Returns the name captured in the constructor, without asking the element again.
        return tagName;
    }

    /**
     * Has the (Lookup, String, MethodType) to CallSite shape that bootstrapType0 describes. The
     * new mutable site's first target gathers every call argument into an Object[], prefixes
     * caller, site, opcode and type, and passes them to the bindingType-shaped handle from
     * bootstrapHandle1, the shape of linkAndInvoke.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String opcode, MethodType invocationType) {
        MutableCallSite callSite = new MutableCallSite(invocationType);
        try {
            // asCollector packs the call's arguments into one array; for the (int, long) site type
            // this gives an Object[2] holding a boxed Integer and Long.
            MethodHandle target = bootstrapHandle1().asCollector(Object[].class, invocationType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, callSite, opcode, invocationType);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, invocationType));
            return callSite;
        }
        catch (Exception e) {
            // Any failure while building the target is reported with the opcode and the call type.
            throw new RuntimeException(""+" : "+opcode+" : "+invocationType.toString(), e);
        }
    }
    
    /**
     * Runs on the first call through a site: the trailing argument is read as the Long reference,
     * the resolved handle becomes the site's new target so later calls go straight to it, and this
     * first call is then carried out by spreading the collected arguments.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String opcode, MethodType invocationType, Object[] arguments) {
        try {
            long metaIndex = ((Long)arguments[arguments.length-1]).longValue();
            MethodHandle handle = resolveHandle(caller, callSite, opcode, invocationType, metaIndex);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, invocationType));
            return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable _t) {
            // Every Throwable, checked ones included, leaves unchanged through rethrow.
            throw rethrow(_t);
        }
    }
    
    /**
     * Builds a field accessor or method handle for the reference encoded in
     * metaIndex; the first character of the opcode selects the kind of access.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String opcode, MethodType invocationType, long metaIndex) {
        // The opcode's first character picks how the resolved member is accessed.
        MethodHandle ref = null;
        char mode = opcode.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // These four characters mean a field reference; any other first character is treated
            // as a method reference.
            if (mode == '\u00d1' || mode == 'A' || mode == '\u00f4' || mode == 'Q') {
                field = resolveField(metaIndex);
                Class c = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                // Instance getter, instance setter, static getter, and static setter for the
                // remaining field character, in that order.
                if (mode == '\u00d1') {
                    ref = caller.findGetter(c, name, type);
                }
                else if (mode == 'A') {
                    ref = caller.findSetter(c, name, type);
                }
                else if (mode == '\u00f4') {
                    ref = caller.findStaticGetter(c, name, type);
                }
                else {
                    ref = caller.findStaticSetter(c, name, type);
                }
            }
            else {
                method = resolveMethod(metaIndex);
                Class c = method.getDeclaringClass();
                String name = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // One character selects a virtual lookup, another a static lookup; any other
                // character uses findSpecial with the declaring class as the special caller.
                if (mode == '\u00e1') {
                    ref = caller.findVirtual(c, name, type);
                }
                else if (mode == '\u00ed') {
                    ref = caller.findStatic(c, name, type);
                }
                else {
                    ref = caller.findSpecial(c, name, type, c);
                }
            }
            // An ignored long is inserted before the last position so the handle takes the same
            // arguments as the call site: a member taking (int) for a site typed (int, long)
            // becomes (int, long).
            return MethodHandles.dropArguments(ref, invocationType.parameterCount()-1, long.class);
        }
        catch (Exception e) {
            // Errors are reported with the exception class name, the field or method resolved so
            // far (or the placeholder text), and the exception's message.
            StringBuilder _sb = new StringBuilder();
            _sb.append(e.getClass().getName()).append(" : ").append((field!=null)?field.toString():(method!=null)?method.toString():" null ").append(" : ").append(e.toString());
            throw new RuntimeException(_sb.toString());
        }
    }
    
    /** Same as getDoubleAttribute(), but return a default value if there
     * is no attribute with this name
     * @param name The attribute name
     * @param dflt The default value
     * @return The value of the attribute, or the default value if not found
     */
    public double getDoubleAttributeOr(String name, double dflt) throws LoadException {
        // The default goes through Double.toString, which reads back to the same value: 2.5
        // becomes "2.5" and then 2.5, and NaN becomes "NaN" and then NaN.
        String n = getAttributeOr(name, ""+dflt);
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException nfe) {
            throw new LoadException(siteString10(3450,313824245262559L)+getAttributeOr(name, ""+dflt)+siteString11(3451,313824245262559L), nfe);
        }
    }
    
    /**
     * Decodes the table entry selected by the upper bits of metaIndex, using
     * a key derived from its lower bits, and returns the entry's index.
     */
    private static int decodeStringIndex(long metaIndex) {
        // The top 18 bits pick the slot: a reference whose value lies from 2<<46 up to (3<<46)-1
        // uses slot 2, and anything giving an index above 4 falls outside the arrays.
        int index = (int)(metaIndex>>>46);
        String s = decodedStrings[index];
        // Already decoded slots return at once; so do slots that no longer hold a String, since
        // there is no text left to decode.
        if (s != null) {
            return index;
        }
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 pick one of 64 shift values; the top two of those bits are also the lowest
        // two bits of the slot index.
        switch ((int)((metaIndex>>>42)&63L)) {
            case 0:
                shift = 32;
                break;
            case 1:
                shift = 34;
                break;
            case 2:
                shift = 47;
                break;
            case 3:
                shift = 20;
                break;
            case 4:
                shift = 1;
                break;
            case 5:
                shift = 51;
                break;
            case 6:
                shift = 46;
                break;
            case 7:
                shift = 8;
                break;
            case 8:
                shift = 48;
                break;
            case 9:
                shift = 5;
                break;
            case 10:
                shift = 49;
                break;
            case 11:
                shift = 4;
                break;
            case 12:
                shift = 35;
                break;
            case 13:
                shift = 29;
                break;
            case 14:
                shift = 18;
                break;
            case 15:
                shift = 45;
                break;
            case 16:
                shift = 55;
                break;
            case 17:
                shift = 10;
                break;
            case 18:
                shift = 30;
                break;
            case 19:
                shift = 0;
                break;
            case 20:
                shift = 40;
                break;
            case 21:
                shift = 41;
                break;
            case 22:
                shift = 19;
                break;
            case 23:
                shift = 28;
                break;
            case 24:
                shift = 42;
                break;
            case 25:
                shift = 25;
                break;
            case 26:
                shift = 9;
                break;
            case 27:
                shift = 33;
                break;
            case 28:
                shift = 57;
                break;
            case 29:
                shift = 37;
                break;
            case 30:
                shift = 15;
                break;
            case 31:
                shift = 38;
                break;
            case 32:
                shift = 50;
                break;
            case 33:
                shift = 23;
                break;
            case 34:
                shift = 59;
                break;
            case 35:
                shift = 36;
                break;
            case 36:
                shift = 52;
                break;
            case 37:
                shift = 26;
                break;
            case 38:
                shift = 17;
                break;
            case 39:
                shift = 13;
                break;
            case 40:
                shift = 53;
                break;
            case 41:
                shift = 56;
                break;
            case 42:
                shift = 54;
                break;
            case 43:
                shift = 58;
                break;
            case 44:
                shift = 62;
                break;
            case 45:
                shift = 3;
                break;
            case 46:
                shift = 2;
                break;
            case 47:
                shift = 43;
                break;
            case 48:
                shift = 21;
                break;
            case 49:
                shift = 14;
                break;
            case 50:
                shift = 44;
                break;
            case 51:
                shift = 6;
                break;
            case 52:
                shift = 60;
                break;
            case 53:
                shift = 22;
                break;
            case 54:
                shift = 7;
                break;
            case 55:
                shift = 61;
                break;
            case 56:
                shift = 63;
                break;
            case 57:
                shift = 39;
                break;
            case 58:
                shift = 27;
                break;
            case 59:
                shift = 12;
                break;
            case 60:
                shift = 16;
                break;
            case 61:
                shift = 11;
                break;
            case 62:
                shift = 31;
                break;
            default:
                shift = 24;
                break;
        }
        int realShift = shift;
        // Six keys come from the low 42 bits taken as 7-bit groups, highest group first; each
        // group minus the shift is wrapped into 0 to 127 by adding 128 when negative: group 10
        // with shift 20 gives -10 and then 118, group 30 gives 10.
        int[] keys = new int[6];
        for (int i=0; i<keys.length; i++) {
            keys[i] = (int)(((metaIndex)>>>(7*(5-i)))&127L) - realShift;
            if (keys[i] < 0) {
                keys[i] = 128 + keys[i];
            }
        }
        char[] oldChars = ((String)value).toCharArray();
        // Characters are XORed with the keys in turn, repeating every six, so character 7 uses
        // keys[1]; a zero key stops the loop and leaves that character and all after it unchanged.
        for (int i=0; i<oldChars.length; i++) {
            int key = keys[i%keys.length];
            if (key != 0) {
                oldChars[i] = (char)(oldChars[i]^key);
            }
            else {
                break;
            }
        }
        // Storing the result makes the next call for this slot return at the first check;
        // resolvedCache keeps its String until a resolver replaces it.
        decodedStrings[index] = new String(oldChars);
        return index;
    }
    
    /**
     * Looks only at fields declared directly on c, matching the name exactly and the type with ==;
     * the first hit in array order wins.
     */
    private static Field findDeclaredField(Class c, String fieldName, Class fieldType) {
        Field[] refs = c.getDeclaredFields();
        for (Field ref:refs) {
            if (ref.getName().equals(fieldName) && ref.getType() == fieldType) {
                return ref;
            }
        }
        return null;
    }
    
    /**
     * The default is turned into text and goes through the same two case-insensitive comparisons
     * as a real value; text matching neither raises LoadException, with no cause attached.
     */
    public boolean getBooleanAttributeOr(String name, boolean dflt) throws LoadException {
        String n = getAttributeOr(name, ""+dflt);
        // The true comparison is checked first, so text matching it returns true without checking
        // the false word.
        if (n.equalsIgnoreCase(siteString12(3456,313824245262559L))) {
            return true;
        }
        else if (n.equalsIgnoreCase(siteString13(3457,313824245262559L))) {
            return false;
        }
        throw new LoadException(siteString14(3458,313824245262559L)+getAttributeOr(name, ""+dflt)+siteString15(3459,313824245262559L));
    }

    /**
     * Get the boolean data from an attribute
     * @param name The attribute name
     * @return True or false when the value matches one of the two accepted
     *      words (ignoring case), or an exception if the value is
     *      something else
     */
    public boolean getBooleanAttribute(String name) throws LoadException
    {
        // A missing attribute arrives as an empty string and goes through the same two comparisons
        // as any other text.
        String n = getAttribute(name);
        if (n.equalsIgnoreCase(siteString16(3452,313824245262559L)))
            return true;
        else if (n.equalsIgnoreCase(siteString17(3453,313824245262559L)))
            return false;
        // Unlike the numeric readers, this LoadException has no cause, because no parse exception
        // was thrown.
        throw new LoadException(siteString18(3454,313824245262559L)+getAttribute(name)+siteString19(3455,313824245262559L));
    }
    
    /**
     * A String in a slot marks it unresolved; slot 1 is preset to int.class because Class.forName
     * cannot load primitive types, and the filled decodedStrings[1] makes decodeStringIndex skip
     * that slot.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable _t) throws T {
        throw (T)_t;
    }

    /**
     * Cell 0; the leading piece of toString. The site is linked once through CallSiteLink.site
     * with bootstrapHandle0, a lookup of this class, an empty name and siteType, and is then
     * reused by every later call.
     */
    private static String siteString0(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(0);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static type, hence the String cast and the int and long
            // arguments matching siteType.
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            // The throwable passes on unchanged through pass.
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 1, shared by all twenty siteString methods: a static method of this class with the
     * bootstrapType0 shape; reflective failures are turned into LinkageErrors by failure and
     * cached like linking errors.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLink _handle = CallSiteLink.cells.get(1);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(
                    ValueNode.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException e) {
                _handle = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(1, null, e);
            }
        }
        // get throws the cached error instead of returning a handle when the lookup failed.
        return (MethodHandle)_handle.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite type that bootstrapCallSite has.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] _types = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, _types);
    }

    /**
     * (int, long) to String: every siteString call uses this type, and site checks the new site's
     * target against it.
     */
    private static MethodType siteType() {
        Class<?>[] _types = { int.class, long.class };
        return MethodType.methodType(String.class, _types);
    }

    /**
     * Cell 2; placed before each attribute name in toString.
     */
    private static String siteString1(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(2);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 3; placed between each attribute name and its value in toString.
     */
    private static String siteString2(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(3);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 4; appended last in toString.
     */
    private static String siteString3(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(4);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 5; leading piece of getIntAttributeOr's error message.
     */
    private static String siteString4(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(5);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 6; trailing piece of getIntAttributeOr's error message.
     */
    private static String siteString5(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(6);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 7; leading piece of getIntAttribute's error message.
     */
    private static String siteString6(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(7);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 8; trailing piece of getIntAttribute's error message.
     */
    private static String siteString7(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(8);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 9; leading piece of getDoubleAttribute's error message.
     */
    private static String siteString8(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(9);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(9, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 10; trailing piece of getDoubleAttribute's error message.
     */
    private static String siteString9(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(10);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(10, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 11: a static method of this class with the bindingType shape, used by bootstrapCallSite
     * as the target every new site calls first.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLink _handle = CallSiteLink.cells.get(11);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(11, MethodHandles.lookup().findStatic(
                    ValueNode.class, "", bindingType()), null);
            }
            catch (ReflectiveOperationException e) {
                _handle = CallSiteLink.keep(11, null, CallSiteLink.failure(e));
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(11, null, e);
            }
        }
        return (MethodHandle)_handle.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) to Object, the shape of
     * linkAndInvoke.
     */
    private static MethodType bindingType() {
        Class<?>[] _types = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
        return MethodType.methodType(java.lang.Object.class, _types);
    }

    /**
     * Cell 12; leading piece of getDoubleAttributeOr's error message.
     */
    private static String siteString10(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(12);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(12, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(12, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 13; trailing piece of getDoubleAttributeOr's error message.
     */
    private static String siteString11(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(13);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(13, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(13, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 14; the text getBooleanAttributeOr treats as true.
     */
    private static String siteString12(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(14);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(14, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(14, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 15; the text getBooleanAttributeOr treats as false.
     */
    private static String siteString13(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(15);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(15, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(15, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 16; leading piece of getBooleanAttributeOr's error message.
     */
    private static String siteString14(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(16);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(16, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(16, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 17; trailing piece of getBooleanAttributeOr's error message.
     */
    private static String siteString15(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(17);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(17, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(17, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 18; the text getBooleanAttribute treats as true.
     */
    private static String siteString16(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(18);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(18, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(18, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 19; the text getBooleanAttribute treats as false.
     */
    private static String siteString17(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(19);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(19, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(19, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 20; leading piece of getBooleanAttribute's error message.
     */
    private static String siteString18(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(20);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(20, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(20, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /**
     * Cell 21, the last cell; trailing piece of getBooleanAttribute's error message.
     */
    private static String siteString19(int _metaIndex, long _metaMagic) {
        CallSiteLink _handle = CallSiteLink.cells.get(21);
        if (_handle == null) {
            try {
                _handle = CallSiteLink.keep(21, CallSiteLink.site(bootstrapHandle0(),
                    MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e) {
                _handle = CallSiteLink.keep(21, null, e);
            }
        }
        try {
            return (String)((CallSite)_handle.get()).getTarget().invokeExact(_metaIndex, _metaMagic);
        }
        catch (Throwable _t) {
            throw CallSiteLink.pass(_t);
        }
    }

    /** Lazily linked call sites and handles, one cell per site. */
    private static final class CallSiteLink {

        /**
         * Twenty-two cells: 1 and 11 hold the bootstrap handles, the rest the siteString call
         * sites; a null cell means not yet linked.
         */
        final static AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<CallSiteLink>(22);

        /**
         * The linked CallSite or MethodHandle; null when linking failed.
         */
        final Object value;

        /**
         * The linking failure, if any; get throws it on every call.
         */
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so when two threads link at once both
         * return the entry that got there first, and a stored cell is never replaced.
         */
        static CallSiteLink keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error each time rather than returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then checks that the result is a CallSite
         * whose target type equals parameters[2]; Errors pass through, and anything else,
         * including the two exceptions thrown here, is wrapped in BootstrapMethodError, a
         * LinkageError, so callers cache it.
         */
        static Object site(MethodHandle target, Object... parameters) {
            try {
                Object _result = target.invokeWithArguments(parameters);
                if (!(_result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)_result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return _result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable _t) {
                throw new BootstrapMethodError(_t);
            }
        }

        /**
         * Needs a target with at least two parameters and Lookup first; the target's result is
         * passed through an identity handle for the class in parameters[2], which casts it to that
         * class, and a failed cast becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle target, Object... parameters) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)parameters[2]).invoke(target.invokeWithArguments(parameters));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable _t) {
                throw new BootstrapMethodError(_t);
            }
        }

        /**
         * Reflective failures become the matching LinkageError: an existing LinkageError cause is
         * returned as is, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError by
         * exception type, and IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError _error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                _error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                _error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                _error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            _error.initCause(e.getCause() == null ? e : e.getCause());
            return _error;
        }

        /**
         * Same unchecked rethrow as rethrow: the throwable leaves unchanged, and the return type
         * lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable _t) throws T {
            throw (T)_t;
        }
    }
}
