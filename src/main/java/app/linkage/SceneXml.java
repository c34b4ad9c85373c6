/*
 * Reads and writes scenes and single layers as XML. The readers parse a stream with external
 * entities turned off, check the root element, and fill each Entity2 through readLayerAttributes
 * and applyProperty; the writers build a DOM with writeLayer and writeProperty and serialize it
 * with a Transformer. Every tag name, attribute name and token the XML code uses comes at run time
 * from a decodeStringN method, each of which links a call site once in its own CallSiteLinker cell
 * and then invokes it with an int and a long. On first use that call site goes through
 * bootstrapCallSite and invokeBootstrap, which resolve a field or method from the long key via
 * resolveHandle, relink the site and finish the call. The resolvers share two five-slot static
 * arrays seeded by initTables, where decodeSlot turns encoded text into plain text and
 * resolveClass, resolveField and resolveMethod replace it with the reflected object.
 */
package app.linkage;

import app.Point2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SceneXml {
    /**
     * Per-slot state shared by the resolvers. A slot holds a String while it is unresolved, and
     * afterwards the Class, Field or Method that resolveClass, resolveField or resolveMethod
     * stored there. There are five slots, so any slot index taken from a key must be 0 to 4, or
     * the access throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for each slot, written once by decodeSlot and read by the resolvers; a non-null
     * entry makes decodeSlot return at once. For class slots it is the name given to
     * Class.forName; for member slots it is the separator-delimited description that resolveField
     * and resolveMethod split.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // Must run before any resolution. decodeSlot only decodes a slot whose cache entry is a
        // String, so every slot needs its initial string in place, and slot 1 needs its preset
        // class before anything asks for it.
        SceneXml.initTables();
    }

    // Resolves an encoded field reference, searching superclasses and interfaces.
    private static Field resolveField(long l) {
        // decodeSlot fills decodedNames for this slot on first use. Once the slot holds a Field,
        // the String branch is skipped and the cached Field is returned with no reflection work.
        int n = SceneXml.decodeSlot(l);
        Object object = resolvedCache[n];
        if (object instanceof String) {
            String string = decodedNames[n];
            // The description has three parts separated by char 8: the owner class key in base 36,
            // the field name, and the field type key in base 36, which runs to the end of the
            // string. Example: with separators at index 5 and 11, the owner key is characters 0 to
            // 4, the name is 6 to 10, and the type key starts at 12.
            int n2 = string.indexOf(8);
            Class clazz = SceneXml.resolveClass(Long.parseLong(string.substring(0, n2), 36));
            int n3 = n2 + 1;
            int n4 = string.indexOf(8, n3);
            String string2 = string.substring(n3, n4);
            Class clazz2 = SceneXml.resolveClass(Long.parseLong(string.substring(n4 + 1), 36));
            Class clazz3 = clazz;
            // Each round checks the current class's own fields, then each of its interfaces
            // depth-first, then moves up to the superclass. A field must match both the name and
            // the exact type. The first hit is cached in the slot so later calls skip the search.
            do {
                Field field;
                if ((field = SceneXml.findDeclaredField(clazz3, string2, clazz2)) != null) {
                    resolvedCache[n] = field;
                    return field;
                }
                Class[] classArray = clazz3.getInterfaces();
                if (classArray != null) {
                    for (int i = 0; i < classArray.length; ++i) {
                        field = SceneXml.findFieldRecursive(classArray[i], string2, clazz2);
                        if (field == null) continue;
                        resolvedCache[n] = field;
                        return field;
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, the type and the field. The check comes after
                // Object's own fields and interfaces were tried, so Object is searched too.
                if (clazz3.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string2);
                    throw new RuntimeException(stringBuffer.toString());
                }
                if ((clazz3 = clazz3.getSuperclass()) != null) continue;
                // getSuperclass returns null for interfaces and primitive types. Instead of
                // stopping, the walk continues from the class this fixed key resolves to.
                clazz3 = SceneXml.resolveClass(238973863877460L);
            } while (true);
        }
        // Cached case: the slot already holds the Field found by an earlier call.
        return (Field) object;
    }

    /**
     * Opens the file and reads a scene into a new Scene with no color. A missing file throws
     * FileNotFoundException in the stream constructor, before readScene runs, so that failure is
     * not logged by readScene.
     */
    public static Scene loadScene(File file, NameResolver nameResolver) throws IOException {
        return SceneXml.readScene(new FileInputStream(file), nameResolver, null, null);
    }

    /**
     * Depth-first search over a type and everything it extends through getInterfaces: its own
     * declared methods first, then each interface in declaration order. It returns the first match
     * or null. Superclasses are not visited here, which is why resolveMethod walks the superclass
     * chain itself.
     */
    private static Method findMethodRecursive(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
        Method method = SceneXml.findDeclaredMethod(clazz, string, clazz2, n, classArray);
        if (method != null) {
            return method;
        }
        Class[] classArray2 = clazz.getInterfaces();
        if (classArray2 != null) {
            int n2 = 0;
            while (n2 < classArray2.length) {
                method = SceneXml.findMethodRecursive(classArray2[n2], string, clazz2, n, classArray);
                if (method != null) {
                    return method;
                }
                ++n2;
            }
        }
        return null;
    }

    /**
     * Reads one layer from a file with the default resolver. As with loadScene, a missing file
     * fails in the FileInputStream constructor, outside readLayer's logging.
     */
    public static Entity2 loadLayer(File file) throws IOException {
        return SceneXml.readLayer(new FileInputStream(file), null);
    }

    /**
     * Same depth-first search as findMethodRecursive, but for fields: the type's declared fields,
     * then its interfaces in order. It returns null when nothing matches both the name and the
     * exact type.
     */
    private static Field findFieldRecursive(Class clazz, String string, Class clazz2) {
        Field field = SceneXml.findDeclaredField(clazz, string, clazz2);
        if (field != null) {
            return field;
        }
        Class[] classArray = clazz.getInterfaces();
        if (classArray != null) {
            int n = 0;
            while (n < classArray.length) {
                field = SceneXml.findFieldRecursive(classArray[n], string, clazz2);
                if (field != null) {
                    return field;
                }
                ++n;
            }
        }
        return null;
    }

    /**
     * Reads a scene from the stream ResourceRegistry returns for the path, with the default
     * resolver, a new Scene and no color.
     */
    public static Scene readScene(String string) throws IOException {
        return SceneXml.readScene(ResourceRegistry.getResourceStream(string), null, null, null);
    }

    public static Entity2 readLayer(InputStream inputStream, NameResolver nameResolver) throws IOException {
        // A null resolver falls back to a new SceneDefaultFactory, so resolveName below has an
        // object to call.
        if (nameResolver == null) {
            nameResolver = new SceneDefaultFactory();
        }
        try {
            // Parsing uses newParserFactory, which has external entities turned off. A stream read
            // error arrives as IOException; malformed XML arrives as another exception type and
            // takes the second catch.
            Document document = SceneXml.newParserFactory().newDocumentBuilder().parse(inputStream);
            // The root element's name must match the expected tag exactly. Any other root is
            // rejected with an IOException, which the first catch logs and rethrows unchanged.
            if (!document.getDocumentElement().getNodeName().equals(SceneXml.decodeString0(4803, 321383931466811L))) {
                throw new IOException(SceneXml.decodeString1(4804, 321383931466811L));
            }
            // The resolver creates the entity from a fixed name, and it is then filled from the
            // root element itself, because a single-layer document keeps the layer's attributes
            // and children on its root.
            Entity2 entity2 = nameResolver.resolveName(SceneXml.decodeString2(4805, 321383931466811L));
            SceneXml.readLayerAttributes(document.getDocumentElement(), entity2);
            return entity2;
        } catch (IOException iOException) {
            ErrorLog.logException(iOException);
            throw iOException;
        } catch (Exception exception) {
            ErrorLog.logException(exception);
            throw new IOException(SceneXml.decodeString3(4806, 321383931466811L));
        }
    }

    /**
     * Turns a class key into a Class. decodeSlot gives the slot; a slot still holding a String is
     * loaded with Class.forName on its decoded name and cached. Any loading failure becomes a
     * RuntimeException that carries only the original's toString. A slot that already holds a
     * Class, such as the preset slot 1, is returned without loading.
     */
    private static Class resolveClass(long l) {
        int n = decodeSlot(l);
        Object object = resolvedCache[n];
        Class clazz;
        try {
            if (object instanceof String) {
                clazz = Class.forName(decodedNames[n]);
                resolvedCache[n] = clazz;
                return clazz;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        // A slot holding a Field or Method would fail this cast with ClassCastException, so class
        // keys and member keys must point at different slots.
        clazz = (Class) object;
        return clazz;
    }

    /**
     * Reads a scene from a caller-supplied stream, with the default resolver, a new Scene and no
     * color.
     */
    public static Scene loadScene(InputStream inputStream) throws IOException {
        return SceneXml.readScene(inputStream, null, null, null);
    }

    /**
     * Resolves the path through ResourceRegistry and reads one layer with the given resolver; null
     * means the default factory.
     */
    public static Entity2 loadLayerFromPath(String string, NameResolver nameResolver) throws IOException {
        return SceneXml.readLayer(ResourceRegistry.getResourceStream(string), nameResolver);
    }

    /**
     * Passes a null resolver, so readLayer creates a SceneDefaultFactory.
     */
    public static Entity2 loadLayerFromPath(String string) throws IOException {
        return SceneXml.loadLayerFromPath(string, null);
    }

    // Resolves an encoded method reference: superclasses first, then interfaces.
    private static Method resolveMethod(long l) {
        // Same slot protocol as resolveField: decode on first use, then return the cached Method
        // on later calls.
        int n = SceneXml.decodeSlot(l);
        Object object = resolvedCache[n];
        if (object instanceof String) {
            int n2;
            String string = decodedNames[n];
            // The description is the owner key, the method name, then one base-36 key per
            // parameter and a final key for the return type. Every part after the name ends with
            // char 8, including the last one.
            int n3 = string.indexOf(8);
            Class clazz = SceneXml.resolveClass(Long.parseLong(string.substring(0, n3), 36));
            int n4 = n3 + 1;
            int n5 = string.indexOf(8, n4);
            String string2 = string.substring(n4, n5);
            // Counts the separators after the name, which equals the number of type keys. Example:
            // with three separators after the name, n6 is 3, n2 is 2 parameters, and the third key
            // is the return type.
            int n6 = -1;
            int n7 = n5;
            do {
                ++n6;
                ++n7;
            } while ((n7 = string.indexOf(8, n7)) > -1);
            Class[] classArray = new Class[n2 = n6 - 1];
            Class clazz2 = null;
            int n8 = n5 + 1;
            // Reads each type key in order. The first n2 keys fill the parameter array. The last
            // key stays in clazz2 and serves as the return type, both for matching and in the
            // error message.
            for (int i = 0; i < n6; ++i) {
                int n9 = string.indexOf(8, n8);
                clazz2 = SceneXml.resolveClass(Long.parseLong(string.substring(n8, n9), 36));
                if (i < n2) {
                    classArray[i] = clazz2;
                }
                n8 = n9 + 1;
            }
            // First pass: walk the class and its superclasses, matching declared methods by name,
            // exact return type and exact parameter types. The pass stops after java.lang.Object
            // has been checked.
            Class clazz3 = clazz;
            while (true) {
                Method method = SceneXml.findDeclaredMethod(clazz3, string2, clazz2, n2, classArray);
                if (method != null) {
                    resolvedCache[n] = method;
                    return method;
                }
                if (clazz3.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz3 = clazz3.getSuperclass()) == null) {
                    // When a type has no superclass the first pass ends. The class for this fixed
                    // key is resolved here, but its result is not used for searching.
                    SceneXml.resolveClass(238973863877460L);
                    break;
                }
            }
            // Second pass: revisit the same chain and search every interface of each class
            // depth-first through findMethodRecursive. Because the superclass chain was searched
            // first, a method declared in a class or superclass wins over one from an interface.
            Class clazz4 = clazz;
            while (true) {
                Class[] interfaces;
                if ((interfaces = clazz4.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = SceneXml.findMethodRecursive(interfaces[i], string2, clazz2, n2, classArray);
                        if (method != null) {
                            resolvedCache[n] = method;
                            return method;
                        }
                    }
                }
                if (clazz4.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz4 = clazz4.getSuperclass()) == null) {
                    // A null superclass is replaced by the class of this fixed key so the walk can
                    // continue. The loop ends at java.lang.Object or on a match.
                    clazz4 = SceneXml.resolveClass(238973863877460L);
                }
            }
            // No match anywhere. The message lists the owner, the return type, the name and the
            // parameter types separated by commas. Example: two parameters A and B give name(A,
            // B).
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string2).append('(');
            for (int i = 0; i < n2; ++i) {
                stringBuffer.append(classArray[i].getName());
                if (i + 1 >= n2) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) object;
    }

    /**
     * Loads one function-valued setting from its element. A null element means the child was
     * absent, and the setting is left unchanged.
     */
    private static void applyProperty(Element element, FloatFunction floatFunction) {
        if (element == null) {
            return;
        }
        // getAttribute returns empty text for a missing attribute. A missing type is therefore
        // handled by the fallback branch below, not by the null test.
        String type = element.getAttribute(SceneXml.decodeString4(4911, 321383931466811L));
        String value = element.getAttribute(SceneXml.decodeString5(4912, 321383931466811L));
        if (type != null && type.length() != 0) {
            // An explicit type token picks the setter. The cast assumes the setting object already
            // is that kind; a mismatch throws ClassCastException, which the readers report as an
            // IOException. The setting is updated in place and never replaced.
            if (type.equals(SceneXml.decodeString6(4914, 321383931466811L))) {
                ((FloatValue) floatFunction).setValue(Float.parseFloat(value));
            } else if (type.equals(SceneXml.decodeString7(4915, 321383931466811L))) {
                ((RandomScale) floatFunction).setScale(Float.parseFloat(value));
            } else if (type.equals(SceneXml.decodeString8(4916, 321383931466811L))) {
                // A curve stores its two bounds as integer text and its flag as text compared with
                // a fixed token. Integer.parseInt rejects text with a decimal point such as 1.0,
                // and empty text fails too.
                String string = element.getAttribute(SceneXml.decodeString9(4917, 321383931466811L));
                String string2 = element.getAttribute(SceneXml.decodeString10(4918, 321383931466811L));
                String string3 = element.getAttribute(SceneXml.decodeString11(4919, 321383931466811L));
                // The points are all descendants with the point tag, in document order; each gives
                // one Point2 from two float attributes. An empty point list is allowed and passed
                // on as it is.
                NodeList nodeList = element.getElementsByTagName(SceneXml.decodeString12(4920, 321383931466811L));
                ArrayList arrayList = new ArrayList();
                int n = 0;
                while (n < nodeList.getLength()) {
                    Element element2 = (Element) nodeList.item(n);
                    float f = Float.parseFloat(element2.getAttribute(SceneXml.decodeString13(4921, 321383931466811L)));
                    float f2 = Float.parseFloat(element2.getAttribute(SceneXml.decodeString14(4922, 321383931466811L)));
                    arrayList.add(new Point2(f, f2));
                    ++n;
                }
                ((PiecewiseCurve) floatFunction).setPoints(arrayList);
                ((PiecewiseCurve) floatFunction).setLowBound(Integer.parseInt(string));
                ((PiecewiseCurve) floatFunction).setHighBound(Integer.parseInt(string2));
                ((PiecewiseCurve) floatFunction).setReady(SceneXml.decodeString15(4923, 321383931466811L).equals(string3));
            } else {
                // An unknown type token is logged together with the token and otherwise ignored,
                // so loading continues with the setting's old value.
                ErrorLog.warn(SceneXml.decodeString16(4924, 321383931466811L) + type);
            }
        } else if (floatFunction instanceof FloatValue) {
            ((FloatValue) floatFunction).setValue(Float.parseFloat(value));
        } else if (floatFunction instanceof RandomScale) {
            ((RandomScale) floatFunction).setScale(Float.parseFloat(value));
        } else {
            // Without a type, only a plain value or a random scale can be filled from the value
            // attribute. Any other kind is logged with the element and left unchanged.
            ErrorLog.warn(SceneXml.decodeString17(4913, 321383931466811L) + element);
        }
    }

    // Decodes the name stored in the slot selected by the key, caching the result.
    private static int decodeSlot(long l) {
        // The slot index is the top 18 bits of the key (l >>> 46) and must be below 5 for the
        // arrays. A slot that already has decoded text, or whose cache entry is no longer a
        // String, is returned without further work.
        int n;
        int n2 = (int) (l >>> 46);
        if (decodedNames[n2] != null) {
            return n2;
        }
        Object object = resolvedCache[n2];
        if (!(object instanceof String)) {
            return n2;
        }
        // Bits 42 to 47 select one of 64 offsets from this fixed table, and selector 63 takes the
        // default. Example: selector 0 gives 28 and selector 1 gives 11.
        switch ((int) (l >>> 42 & 63L)) {
            case 0: {
                n = 28;
                break;
            }
            case 1: {
                n = 11;
                break;
            }
            case 2: {
                n = 6;
                break;
            }
            case 3: {
                n = 8;
                break;
            }
            case 4: {
                n = 46;
                break;
            }
            case 5: {
                n = 59;
                break;
            }
            case 6: {
                n = 49;
                break;
            }
            case 7: {
                n = 39;
                break;
            }
            case 8: {
                n = 63;
                break;
            }
            case 9: {
                n = 24;
                break;
            }
            case 10: {
                n = 30;
                break;
            }
            case 11: {
                n = 50;
                break;
            }
            case 12: {
                n = 3;
                break;
            }
            case 13: {
                n = 42;
                break;
            }
            case 14: {
                n = 58;
                break;
            }
            case 15: {
                n = 51;
                break;
            }
            case 16: {
                n = 19;
                break;
            }
            case 17: {
                n = 40;
                break;
            }
            case 18: {
                n = 18;
                break;
            }
            case 19: {
                n = 5;
                break;
            }
            case 20: {
                n = 9;
                break;
            }
            case 21: {
                n = 25;
                break;
            }
            case 22: {
                n = 44;
                break;
            }
            case 23: {
                n = 61;
                break;
            }
            case 24: {
                n = 56;
                break;
            }
            case 25: {
                n = 10;
                break;
            }
            case 26: {
                n = 52;
                break;
            }
            case 27: {
                n = 34;
                break;
            }
            case 28: {
                n = 29;
                break;
            }
            case 29: {
                n = 38;
                break;
            }
            case 30: {
                n = 23;
                break;
            }
            case 31: {
                n = 26;
                break;
            }
            case 32: {
                n = 2;
                break;
            }
            case 33: {
                n = 21;
                break;
            }
            case 34: {
                n = 7;
                break;
            }
            case 35: {
                n = 31;
                break;
            }
            case 36: {
                n = 15;
                break;
            }
            case 37: {
                n = 47;
                break;
            }
            case 38: {
                n = 48;
                break;
            }
            case 39: {
                n = 0;
                break;
            }
            case 40: {
                n = 33;
                break;
            }
            case 41: {
                n = 54;
                break;
            }
            case 42: {
                n = 37;
                break;
            }
            case 43: {
                n = 57;
                break;
            }
            case 44: {
                n = 1;
                break;
            }
            case 45: {
                n = 27;
                break;
            }
            case 46: {
                n = 14;
                break;
            }
            case 47: {
                n = 32;
                break;
            }
            case 48: {
                n = 16;
                break;
            }
            case 49: {
                n = 20;
                break;
            }
            case 50: {
                n = 60;
                break;
            }
            case 51: {
                n = 55;
                break;
            }
            case 52: {
                n = 35;
                break;
            }
            case 53: {
                n = 4;
                break;
            }
            case 54: {
                n = 36;
                break;
            }
            case 55: {
                n = 22;
                break;
            }
            case 56: {
                n = 45;
                break;
            }
            case 57: {
                n = 53;
                break;
            }
            case 58: {
                n = 62;
                break;
            }
            case 59: {
                n = 43;
                break;
            }
            case 60: {
                n = 13;
                break;
            }
            case 61: {
                n = 17;
                break;
            }
            case 62: {
                n = 41;
                break;
            }
            default: {
                n = 12;
            }
        }
        int n3 = n;
        // Builds six key values from six 7-bit groups of the key, highest group first: bits 35 to
        // 41 for the first value and bits 0 to 6 for the last. Each value is the group minus the
        // offset, modulo 128. Example: a group of 5 with offset 28 gives 5 - 28 = -23, and -23 +
        // 128 = 105.
        int[] nArray = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n4 = (int) (l >>> (5 - i) * 7 & 127L) - n3;
            if (n4 < 0) {
                n4 += 128;
            }
            nArray[i] = n4;
        }
        // Each character of the stored string is XORed with the key value at its position modulo
        // 6. Decoding stops at the first zero key value, and the rest of the string stays as
        // stored. Example: with key values 105 then 0, only the first character changes.
        char[] cArray = ((String) object).toCharArray();
        for (int i = 0; i < cArray.length; ++i) {
            int n5 = nArray[i % nArray.length];
            if (n5 == 0) break;
            int n6 = i;
            cArray[n6] = (char) (cArray[n6] ^ n5);
        }
        // The decoded text is kept separately. The cache entry stays the stored String until a
        // resolver replaces it with the reflected object.
        decodedNames[n2] = new String(cArray);
        return n2;
    }

    /**
     * Creates a call site of the requested type. Its first target gathers every argument into an
     * Object[] and hands it to the invoker handle, together with this lookup, the call site, the
     * name and the type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            // asCollector packs the call's N arguments into one array, insertArguments binds the
            // invoker's first four parameters, and explicitCastArguments adapts the boxing and the
            // Object return to the site type. Example: for (int, long)String, a call with 7 and 9L
            // reaches the invoker as {Integer 7, Long 9}, and the Object result is cast back to
            // String.
            MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, string, methodType), methodType);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception exception) {
            // A failure while building the target becomes a RuntimeException naming the call name
            // and type, with the original exception as cause.
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
    }

    /**
     * Loads a min/max/enabled setting; a null element leaves it unchanged. Both bounds must parse
     * as floats, so a missing bound attribute, which gives empty text, throws
     * NumberFormatException.
     */
    private static void applyProperty(Element element, Range range) {
        if (element == null) {
            return;
        }
        range.setMin(Float.parseFloat(element.getAttribute(SceneXml.decodeString18(4907, 321383931466811L))));
        range.setMax(Float.parseFloat(element.getAttribute(SceneXml.decodeString19(4908, 321383931466811L))));
        // Enabled is true only for the exact token. Any other text, including a missing attribute,
        // gives false.
        range.setEnabled(SceneXml.decodeString21(4909, 321383931466811L).equals(element.getAttribute(SceneXml.decodeString20(4910, 321383931466811L))));
    }

    /**
     * Writes one function-valued setting as an element with the name the caller gives. The type
     * token written here is what applyProperty reads back to choose the setter.
     */
    private static Element writeProperty(Document document, String string, FloatFunction floatFunction) {
        Element element = document.createElement(string);
        if (floatFunction instanceof FloatValue) {
            element.setAttribute(SceneXml.decodeString22(4892, 321383931466811L), SceneXml.decodeString23(4893, 321383931466811L));
            // A plain value is saved by evaluating it at 0. Floats are written as Float.toString
            // text, which Float.parseFloat reads back to the same value.
            element.setAttribute(SceneXml.decodeString24(4894, 321383931466811L), "" + floatFunction.apply(0.0F));
        } else if (floatFunction instanceof RandomScale) {
            element.setAttribute(SceneXml.decodeString25(4895, 321383931466811L), SceneXml.decodeString26(4896, 321383931466811L));
            element.setAttribute(SceneXml.decodeString27(4897, 321383931466811L), "" + ((RandomScale) floatFunction).getScale());
        } else if (floatFunction instanceof PiecewiseCurve) {
            // A curve writes its bounds, its flag and one child element per point in list order,
            // which is the order the reader collects them in.
            element.setAttribute(SceneXml.decodeString28(4898, 321383931466811L), SceneXml.decodeString29(4899, 321383931466811L));
            element.setAttribute(SceneXml.decodeString30(4900, 321383931466811L), "" + ((PiecewiseCurve) floatFunction).getLowBound());
            element.setAttribute(SceneXml.decodeString31(4901, 321383931466811L), "" + ((PiecewiseCurve) floatFunction).getHighBound());
            element.setAttribute(SceneXml.decodeString32(4902, 321383931466811L), "" + ((PiecewiseCurve) floatFunction).isReady());
            ArrayList arrayList = ((PiecewiseCurve) floatFunction).getPoints();
            for (int i = 0; i < arrayList.size(); i++) {
                Point2 vector2 = (Point2) arrayList.get(i);
                Element element2 = document.createElement(SceneXml.decodeString33(4903, 321383931466811L));
                element2.setAttribute(SceneXml.decodeString34(4904, 321383931466811L), "" + vector2.x);
                element2.setAttribute(SceneXml.decodeString35(4905, 321383931466811L), "" + vector2.y);
                element.appendChild(element2);
            }
        } else {
            // An unsupported kind is logged with its class and still returned, as an element
            // without attributes. Reading it back goes through the branch for elements without a
            // type.
            ErrorLog.warn(SceneXml.decodeString36(4906, 321383931466811L) + floatFunction.getClass());
        }
        return element;
    }

    /**
     * Matches only methods declared by this exact class, not inherited ones, by name, identical
     * return type and identical parameter types in order. The first match in getDeclaredMethods
     * order wins. Types are compared by identity, so int.class does not match Integer.class.
     */
    private static Method findDeclaredMethod(Class clazz, String string, Class clazz2, int n, Class[] classArray) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(string) && method.getReturnType() == clazz2) {
                Class[] classArray2 = method.getParameterTypes();
                if (classArray2.length == n) {
                    int n2 = 0;
                    while (true) {
                        if (n2 >= n) {
                            return method;
                        }
                        if (classArray2[n2] != classArray[n2]) {
                            break;
                        }
                        n2++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds a field declared by this class with the given name and exactly the given type.
     * Subtypes and boxed forms do not match, and null means the class does not declare such a
     * field.
     */
    private static Field findDeclaredField(Class clazz, String string, Class clazz2) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(string) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Maps the first character of the call name to a member kind, resolves the member from the
     * key, and asks the caller's lookup for a handle, so access checks follow that lookup's
     * rights.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        char c = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            // These four characters select field access; every other character selects a method.
            if (c != 'W' && c != '\u00fa' && c != '\u00f3' && c != '\u00ca') {
                method = resolveMethod(l);
                Class clazz = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // For methods, one character selects a virtual call and another a static call. Any
                // other character gives a special call with the declaring class as the special
                // caller, which the lookup must be allowed to use.
                if (c == '\u00b5') {
                    methodHandle = lookup.findVirtual(clazz, name, methodType2);
                } else if (c == 'k') {
                    methodHandle = lookup.findStatic(clazz, name, methodType2);
                } else {
                    methodHandle = lookup.findSpecial(clazz, name, methodType2, clazz);
                }
            } else {
                field = resolveField(l);
                Class clazz = field.getDeclaringClass();
                String name = field.getName();
                Class clazz2 = field.getType();
                // For fields the kinds are instance getter, instance setter, static getter, and
                // static setter for the remaining field character.
                if (c == 'W') {
                    methodHandle = lookup.findGetter(clazz, name, clazz2);
                } else if (c == '\u00fa') {
                    methodHandle = lookup.findSetter(clazz, name, clazz2);
                } else if (c == '\u00f3') {
                    methodHandle = lookup.findStaticGetter(clazz, name, clazz2);
                } else {
                    methodHandle = lookup.findStaticSetter(clazz, name, clazz2);
                }
            }
            // Adds an ignored long parameter at the end, because the call site passes the key as
            // its last argument. Example: a static (int)String member becomes (int, long)String.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            // The error message gives the exception class, the member resolved so far (or " null "
            // if none), and the exception's text. The original exception is not attached as cause.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ");
            stringBuilder.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
            stringBuilder.append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Runs on the first call through a call site. The last array element is the Long key; the
     * resolved handle becomes the site's new target, and the current call is finished by spreading
     * the array into that handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, string, methodType, ((Long) objectArray[objectArray.length - 1]).longValue());
            // From now on, calls go straight to the member without packing an array or resolving
            // again.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        } catch (Throwable throwable) {
            // Every Throwable, checked ones included, leaves unchanged through rethrow.
            throw SceneXml.rethrow(throwable);
        }
    }

    /**
     * Seeds every slot with a String so the resolvers treat it as not yet resolved. Slot 1 is then
     * preset to the int primitive class, with its text already filled in. Class.forName cannot
     * load primitive types, and decodeSlot returns early once the text exists.
     */
    private static void initTables() {
        int n = 0;
        while (n < 5) {
            SceneXml.resolvedCache[n] = "";
            ++n;
        }
        SceneXml.resolvedCache[1] = Integer.TYPE;
        SceneXml.decodedNames[1] = "java/lang/Integer";
    }

    // Parser factory with external entity resolution turned off.
    private static DocumentBuilderFactory newParserFactory() throws ParserConfigurationException {
        // setFeature throws ParserConfigurationException if the parser lacks a feature; the
        // readers catch it and report an IOException. The writers build their documents with a
        // plain factory, since these settings only affect parsing.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return documentBuilderFactory;
    }

    /**
     * Passes no scene and no color, so a new Scene is built with a null color.
     */
    public static Scene readScene(InputStream inputStream, NameResolver nameResolver) throws IOException {
        return SceneXml.readScene(inputStream, nameResolver, null, null);
    }

    /**
     * Central scene reader behind every scene entry point. When a Scene is passed in, the layers
     * are added to it and its mode and option are overwritten. Otherwise a new Scene is built with
     * the given color, which may be null.
     */
    public static Scene readScene(InputStream inputStream, NameResolver nameResolver, Scene scene, Color2 color2) throws IOException {
        nameResolver = nameResolver == null ? new SceneDefaultFactory() : nameResolver;
        try {
            // Only the root element is kept; the Document is not needed after this.
            Element element = SceneXml.newParserFactory().newDocumentBuilder().parse(inputStream).getDocumentElement();
            if (!element.getNodeName().equals(SceneXml.decodeString37(4785, 321383931466811L))) {
                throw new IOException(SceneXml.decodeString38(4786, 321383931466811L));
            }
            if (scene == null) {
                scene = new Scene(SceneXml.decodeString39(4787, 321383931466811L), 2000, color2);
            }
            // The mode becomes 1 when the attribute equals the token, and 2 for any other value,
            // including a missing attribute.
            scene.setMode(SceneXml.decodeString41(4788, 321383931466811L).equals(element.getAttribute(SceneXml.decodeString40(4789, 321383931466811L))) ? 1 : 2);
            scene.setOptionEnabled(SceneXml.decodeString43(4790, 321383931466811L).equals(element.getAttribute(SceneXml.decodeString42(4791, 321383931466811L))));
            // getElementsByTagName matches descendants at any depth, in document order, so layer
            // elements nested inside other elements are loaded as well.
            NodeList nodeList = element.getElementsByTagName(SceneXml.decodeString44(4792, 321383931466811L));
            int n = 0;
            while (n < nodeList.getLength()) {
                Element element2 = (Element) nodeList.item(n);
                // Each layer element gets a fresh entity from the resolver. The entity is filled
                // before it is added, so a layer that fails to load is never added to the scene.
                Entity2 entity2 = nameResolver.resolveName(SceneXml.decodeString45(4793, 321383931466811L));
                SceneXml.readLayerAttributes(element2, entity2);
                scene.add(entity2);
                ++n;
            }
            scene.setAutoRemove(false);
            return scene;
        } catch (IOException iOException) {
            ErrorLog.logException(iOException);
            throw iOException;
        } catch (Exception exception) {
            ErrorLog.logException(exception);
            // If loading fails part-way with a caller-supplied Scene, the layers added before the
            // failure stay in it.
            throw new IOException(SceneXml.decodeString46(4794, 321383931466811L));
        }
    }

    /**
     * Writes to a new or truncated file. A failure to open the file happens before writeScene runs
     * and is not logged by it.
     */
    public static void saveScene(File file, Scene scene) throws IOException {
        SceneXml.writeScene(new FileOutputStream(file), scene);
    }

    /**
     * Builds the whole document in memory before writing anything, so an unsupported item fails
     * before any output starts.
     */
    public static void writeScene(OutputStream outputStream, Scene scene) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElement(SceneXml.decodeString47(4795, 321383931466811L));
            // The mode is saved as the boolean text of getMode() == 1. Any mode other than 1 is
            // stored the same way as 2 and reloads as 2.
            element.setAttribute(SceneXml.decodeString48(4796, 321383931466811L), "" + (scene.getMode() == 1));
            element.setAttribute(SceneXml.decodeString49(4797, 321383931466811L), "" + scene.isOptionEnabled());
            document.appendChild(element);
            for (int i = 0; i < scene.getItemCount(); i++) {
                Item2 item2 = scene.getItem(i);
                // Only Entity2 items can be written. Any other item aborts the save with a
                // RuntimeException, which the catch turns into an IOException.
                if (!(item2 instanceof Entity2)) {
                    throw new RuntimeException(SceneXml.decodeString50(4798, 321383931466811L));
                }
                element.appendChild(SceneXml.writeLayer(document, (Entity2) item2));
            }
            // The writer's charset name comes from a decoded string. An unsupported name throws
            // here and is reported as an IOException.
            StreamResult streamResult = new StreamResult(new OutputStreamWriter(outputStream, SceneXml.decodeString51(4799, 321383931466811L)));
            DOMSource dOMSource = new DOMSource(document);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(SceneXml.decodeString52(4800, 321383931466811L), SceneXml.decodeString53(4801, 321383931466811L));
            transformer.transform(dOMSource, streamResult);
            return;
        } catch (Exception exception) {
            ErrorLog.logException(exception);
            throw new IOException(SceneXml.decodeString54(4802, 321383931466811L));
        }
    }

    /**
     * Reads the resource at the path into a new Scene built with the given color and the default
     * resolver.
     */
    public static Scene readScene(String string, Color2 color2) throws IOException {
        return SceneXml.readScene(ResourceRegistry.getResourceStream(string), null, null, color2);
    }

    /**
     * Same as loadScene(File, NameResolver) with a null resolver.
     */
    public static Scene loadScene(File file) throws IOException {
        return SceneXml.readScene(new FileInputStream(file), null, null, null);
    }

    /**
     * Reads a stream into a new Scene built with the given color and the default resolver.
     */
    public static Scene readScene(InputStream inputStream, Color2 color2) throws IOException {
        return SceneXml.readScene(inputStream, null, null, color2);
    }

    /**
     * Reads the resource at the path with the given resolver into a new Scene with no color.
     */
    public static Scene loadScene(String string, NameResolver nameResolver) throws IOException {
        return SceneXml.readScene(ResourceRegistry.getResourceStream(string), nameResolver, null, null);
    }

    /**
     * Returns the first element with the tag anywhere below the given one, in document order, or
     * null. A deeper match that appears earlier in the document wins over a later direct child.
     */
    private static Element findChild(Element element, String string) {
        NodeList nodeList = element.getElementsByTagName(string);
        if (nodeList.getLength() == 0) {
            return null;
        }
        return (Element) nodeList.item(0);
    }

    /**
     * Fills an entity from its element: name, resource, mode, two flags, twenty-one settings and
     * the colour stops, then calls reset once everything is set.
     */
    private static void readLayerAttributes(Element element, Entity2 entity2) {
        entity2.name = element.getAttribute(SceneXml.decodeString55(4811, 321383931466811L));
        entity2.setResource(element.getAttribute(SceneXml.decodeString56(4812, 321383931466811L)));
        String mode = element.getAttribute(SceneXml.decodeString57(4813, 321383931466811L));
        // The mode defaults to 1 and becomes 3 or 2 only for the matching tokens; any other value
        // keeps 1.
        entity2.mode = 1;
        if (mode.equals(SceneXml.decodeString58(4814, 321383931466811L))) {
            entity2.mode = 3;
        }
        if (mode.equals(SceneXml.decodeString59(4815, 321383931466811L))) {
            entity2.mode = 2;
        }
        String string = element.getAttribute(SceneXml.decodeString60(4816, 321383931466811L));
        // Each flag becomes true only for its exact token. A missing attribute gives empty text
        // and so false.
        if (string != null) {
            entity2.firstFlag = SceneXml.decodeString61(4817, 321383931466811L).equals(string);
        }
        String string2 = element.getAttribute(SceneXml.decodeString62(4818, 321383931466811L));
        if (string2 != null) {
            entity2.secondFlag = SceneXml.decodeString63(4819, 321383931466811L).equals(string2);
        }
        // Each setting is found by its own tag anywhere below the element, and a missing tag
        // leaves that setting as it was. Which applyProperty overload runs depends on each field's
        // declared type.
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString64(4820, 321383931466811L)), entity2.firstSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString65(4821, 321383931466811L)), entity2.secondSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString66(4822, 321383931466811L)), entity2.thirdSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString67(4823, 321383931466811L)), entity2.fourthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString68(4824, 321383931466811L)), entity2.fifthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString69(4825, 321383931466811L)), entity2.sixthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString70(4826, 321383931466811L)), entity2.seventhSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString71(4827, 321383931466811L)), entity2.eighthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString72(4828, 321383931466811L)), entity2.ninthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString73(4829, 321383931466811L)), entity2.tenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString74(4830, 321383931466811L)), entity2.eleventhSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString75(4831, 321383931466811L)), entity2.twelfthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString76(4832, 321383931466811L)), entity2.thirteenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString77(4833, 321383931466811L)), entity2.fourteenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString78(4834, 321383931466811L)), entity2.fifteenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString79(4835, 321383931466811L)), entity2.sixteenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString80(4836, 321383931466811L)), entity2.seventeenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString81(4837, 321383931466811L)), entity2.eighteenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString82(4838, 321383931466811L)), entity2.nineteenthSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString83(4839, 321383931466811L)), entity2.twentiethSetting);
        SceneXml.applyProperty(SceneXml.findChild(element, SceneXml.decodeString84(4840, 321383931466811L)), entity2.twentyFirstSetting);
        // The colour-stop container must exist. If it is missing, findChild returns null and this
        // call throws NullPointerException, which the readers report as an IOException.
        NodeList nodeList = SceneXml.findChild(element, SceneXml.decodeString86(4841, 321383931466811L))
                .getElementsByTagName(SceneXml.decodeString85(4842, 321383931466811L));
        // Existing stops are cleared first, so the file replaces them rather than adding to them.
        // Every stop gets alpha 1.0, because only red, green and blue are stored.
        entity2.colorStops.clear();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element element2 = (Element) nodeList.item(i);
            float f = Float.parseFloat(element2.getAttribute(SceneXml.decodeString87(4843, 321383931466811L)));
            float f2 = Float.parseFloat(element2.getAttribute(SceneXml.decodeString88(4844, 321383931466811L)));
            float f3 = Float.parseFloat(element2.getAttribute(SceneXml.decodeString89(4845, 321383931466811L)));
            float f4 = Float.parseFloat(element2.getAttribute(SceneXml.decodeString90(4846, 321383931466811L)));
            entity2.addColorStop(f, new Color2(f2, f3, f4, 1.0F));
        }
        entity2.reset();
    }

    /**
     * Mirror of readLayerAttributes: builds the layer element with the same attributes and
     * children so it can be read back.
     */
    private static Element writeLayer(Document document, Entity2 entity2) {
        Element element = document.createElement(SceneXml.decodeString91(4847, 321383931466811L));
        element.setAttribute(SceneXml.decodeString92(4848, 321383931466811L), entity2.name);
        // A null resource is written as empty text, which reads back as an empty resource, not as
        // null.
        element.setAttribute(SceneXml.decodeString93(4849, 321383931466811L), entity2.resource == null ? "" : entity2.resource);
        element.setAttribute(SceneXml.decodeString94(4850, 321383931466811L),
                entity2.firstFlag ? SceneXml.decodeString95(4851, 321383931466811L) : SceneXml.decodeString96(4852, 321383931466811L));
        element.setAttribute(SceneXml.decodeString97(4853, 321383931466811L),
                entity2.secondFlag ? SceneXml.decodeString98(4854, 321383931466811L) : SceneXml.decodeString99(4855, 321383931466811L));
        // Only modes 1, 2 and 3 write a mode attribute. Any other value writes none and loads back
        // as 1.
        if (entity2.mode == 1) {
            element.setAttribute(SceneXml.decodeString100(4856, 321383931466811L), SceneXml.decodeString101(4857, 321383931466811L));
        }
        if (entity2.mode == 2) {
            element.setAttribute(SceneXml.decodeString102(4858, 321383931466811L), SceneXml.decodeString103(4859, 321383931466811L));
        }
        if (entity2.mode == 3) {
            element.setAttribute(SceneXml.decodeString104(4860, 321383931466811L), SceneXml.decodeString105(4861, 321383931466811L));
        }
        // Settings are written in a fixed order. The reader finds each one by tag, so the order
        // does not matter when reading.
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString106(4862, 321383931466811L), entity2.firstSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString107(4863, 321383931466811L), entity2.secondSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString108(4864, 321383931466811L), entity2.thirdSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString109(4865, 321383931466811L), entity2.fourthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString110(4866, 321383931466811L), entity2.fifthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString111(4867, 321383931466811L), entity2.sixthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString112(4868, 321383931466811L), entity2.seventhSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString113(4869, 321383931466811L), entity2.eighthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString114(4870, 321383931466811L), entity2.ninthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString115(4871, 321383931466811L), entity2.tenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString116(4872, 321383931466811L), entity2.eleventhSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString117(4873, 321383931466811L), entity2.twelfthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString118(4874, 321383931466811L), entity2.thirteenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString119(4875, 321383931466811L), entity2.fourteenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString120(4876, 321383931466811L), entity2.fifteenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString121(4877, 321383931466811L), entity2.sixteenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString122(4878, 321383931466811L), entity2.seventeenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString123(4879, 321383931466811L), entity2.eighteenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString124(4880, 321383931466811L), entity2.nineteenthSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString125(4881, 321383931466811L), entity2.twentiethSetting));
        element.appendChild(SceneXml.writeProperty(document, SceneXml.decodeString126(4882, 321383931466811L), entity2.twentyFirstSetting));
        // Colour stops go into one container element, one child per stop in list order, with alpha
        // left out.
        Element element2 = document.createElement(SceneXml.decodeString127(4883, 321383931466811L));
        ArrayList colorStops = entity2.colorStops;
        for (int i = 0; i < colorStops.size(); i++) {
            ColorStop colorStop = (ColorStop) colorStops.get(i);
            Element element3 = document.createElement(SceneXml.decodeString128(4884, 321383931466811L));
            element3.setAttribute(SceneXml.decodeString129(4885, 321383931466811L), "" + colorStop.position);
            element3.setAttribute(SceneXml.decodeString130(4886, 321383931466811L), "" + colorStop.color.red);
            element3.setAttribute(SceneXml.decodeString131(4887, 321383931466811L), "" + colorStop.color.green);
            element3.setAttribute(SceneXml.decodeString132(4888, 321383931466811L), "" + colorStop.color.blue);
            element2.appendChild(element3);
        }
        element.appendChild(element2);
        return element;
    }

    /**
     * Writes min and max as Float text and enabled as Boolean text. applyProperty for Range parses
     * the bounds with Float.parseFloat.
     */
    private static Element writeProperty(Document document, String string, Range range) {
        Element element = document.createElement(string);
        element.setAttribute(SceneXml.decodeString133(4889, 321383931466811L), "" + range.getMin());
        element.setAttribute(SceneXml.decodeString134(4890, 321383931466811L), "" + range.getMax());
        element.setAttribute(SceneXml.decodeString135(4891, 321383931466811L), "" + range.isEnabled());
        return element;
    }

    /**
     * Reads one layer from the stream with the default resolver.
     */
    public static Entity2 readLayer(InputStream inputStream) throws IOException {
        return SceneXml.readLayer(inputStream, null);
    }

    /**
     * Opens the file and reads one layer with the given resolver, null meaning the default
     * factory.
     */
    public static Entity2 loadLayer(File file, NameResolver nameResolver) throws IOException {
        return SceneXml.readLayer(new FileInputStream(file), nameResolver);
    }

    /**
     * Writes one layer to a new or truncated file. A failure to open the file is not logged by
     * writeLayer.
     */
    public static void saveLayer(File file, Entity2 entity2) throws IOException {
        SceneXml.writeLayer(new FileOutputStream(file), entity2);
    }

    /**
     * Same writing steps as writeScene, but the layer element is the document root, which is the
     * layout readLayer expects.
     */
    public static void writeLayer(OutputStream outputStream, Entity2 entity2) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(SceneXml.writeLayer(document, entity2));
            StreamResult streamResult = new StreamResult(new OutputStreamWriter(outputStream, SceneXml.decodeString136(4807, 321383931466811L)));
            DOMSource dOMSource = new DOMSource(document);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(SceneXml.decodeString137(4808, 321383931466811L), SceneXml.decodeString138(4809, 321383931466811L));
            transformer.transform(dOMSource, streamResult);
            return;
        } catch (Exception exception) {
            ErrorLog.logException(exception);
            throw new IOException(SceneXml.decodeString139(4810, 321383931466811L));
        }
    }

    /**
     * Throws any Throwable without declaring it: T is erased, so the cast is unchecked and a
     * checked exception passes through. The RuntimeException return type lets callers write throw
     * rethrow(t), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Supplies the name that readLayer requires of the root element. Cell 0 holds either the
     * linked call site or the linkage error. The first caller links it through bootstrapHandle
     * with the type (int, long)String, and later callers reuse the cell. invokeExact needs exactly
     * that type, which site checks at link time.
     */
    private static String decodeString0(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError raised while linking, including one rethrown from
                // bootstrapHandle's cell, is stored in this cell, so later calls fail the same way
                // without trying to link again.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap method once: a static method of SceneXml with the type from
     * bootstrapCallSiteType, found by the name given here. Cell 1 caches the handle, or the
     * failure after failure() maps it to a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(SceneXml.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of the bootstrap method: a lookup, a name and a call type in, a CallSite out. It has
     * the same shape as bootstrapCallSite's parameters.
     */
    private static MethodType bootstrapCallSiteType() {
        Class<?>[] clazzArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clazzArray);
    }

    /**
     * Call-site type shared by every decodeStringN: (int, long) returning String. The long is the
     * key that linking consumes.
     */
    private static MethodType decodeType() {
        Class<?>[] clazzArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clazzArray);
    }

    /**
     * Text of the IOException readLayer throws for a wrong root element; linked through cell 2. It
     * is logged and reaches the caller unchanged.
     */
    private static String decodeString1(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Name handed to resolveName when readLayer creates its entity; cell 3. What the resolver does
     * with it depends on the resolver passed in.
     */
    private static String decodeString2(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Message of the IOException readLayer throws in place of any non-IO failure; cell 4. The
     * original exception is only logged.
     */
    private static String decodeString3(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read by applyProperty to pick a function kind; cell 5. A file reads back only if
     * this equals the type attribute names writeProperty writes through decodeString22, 25 and 28.
     */
    private static String decodeString4(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Value attribute for plain values and random scales in applyProperty; cell 6. It must equal
     * the names written through decodeString24 and decodeString27 for values to reload.
     */
    private static String decodeString5(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type token that makes applyProperty treat the setting as a FloatValue; cell 7. A file
     * reloads this kind only if it equals the token written through decodeString23.
     */
    private static String decodeString6(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type token for a RandomScale in applyProperty; cell 8. It must equal the token written
     * through decodeString26 for scales to reload.
     */
    private static String decodeString7(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type token for a PiecewiseCurve in applyProperty; cell 9. It must equal the token written
     * through decodeString29 for curves to reload.
     */
    private static String decodeString8(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a curve's lower bound, parsed with Integer.parseInt; cell 10. It pairs
     * with the name written through decodeString30.
     */
    private static String decodeString9(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a curve's upper bound, parsed with Integer.parseInt; cell 11. It pairs
     * with the name written through decodeString31.
     */
    private static String decodeString10(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a curve's ready flag; cell 12. It pairs with the name written through
     * decodeString32.
     */
    private static String decodeString11(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of the curve point elements collected from every depth below the setting element; cell
     * 13. It pairs with the tag written through decodeString33.
     */
    private static String decodeString12(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * First coordinate attribute of a curve point, parsed as a float; cell 14. It pairs with the x
     * attribute written through decodeString34.
     */
    private static String decodeString13(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Second coordinate attribute of a curve point, parsed as a float; cell 15. It pairs with the
     * y attribute written through decodeString35.
     */
    private static String decodeString14(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that sets a curve's ready flag; cell 16. writeProperty writes the Boolean text of
     * isReady, so a ready curve reloads as ready only if this equals the text of a true boolean.
     */
    private static String decodeString15(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Prefix of the warning logged for an unknown type token, followed by that token; cell 17.
     */
    private static String decodeString16(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Prefix of the warning logged when an untyped element targets a function that is neither a
     * value nor a scale, followed by the element; cell 18.
     */
    private static String decodeString17(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up, once, the static method with invokerType, which has the same shape as
     * invokeBootstrap's parameters. Cell 19 caches the handle or its LinkageError, just as cell 1
     * does for the bootstrap handle.
     */
    private static MethodHandle invokerHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, MethodHandles.lookup().findStatic(SceneXml.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(19, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Invoker type: lookup, call site, name, call type and the packed argument array in, Object
     * out. bootstrapCallSite binds the first four and collects the rest.
     */
    private static MethodType invokerType() {
        Class<?>[] clazzArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, clazzArray);
    }

    /**
     * Attribute holding a Range's minimum, parsed as a float; cell 20. It pairs with the name
     * written through decodeString133.
     */
    private static String decodeString18(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a Range's maximum, parsed as a float; cell 21. It pairs with the name
     * written through decodeString134.
     */
    private static String decodeString19(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a Range's enabled flag; cell 22. It pairs with the name written through
     * decodeString135.
     */
    private static String decodeString20(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that marks a Range as enabled; cell 23. Enabled is written as Boolean text, so it
     * reloads as enabled only if this equals the text of a true boolean.
     */
    private static String decodeString21(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type attribute name written for a FloatValue; cell 24. It must equal the name applyProperty
     * reads through decodeString4.
     */
    private static String decodeString22(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type token written for a FloatValue; cell 25. It must equal decodeString6's token for the
     * reader to pick the value setter.
     */
    private static String decodeString23(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Value attribute written for a FloatValue, holding its result at 0; cell 26. It pairs with
     * decodeString5.
     */
    private static String decodeString24(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type attribute name written for a RandomScale; cell 27. It pairs with decodeString4.
     */
    private static String decodeString25(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type token written for a RandomScale; cell 28. It must equal decodeString7's token.
     */
    private static String decodeString26(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute carrying the scale of a RandomScale; cell 29. The reader takes it from the
     * attribute named by decodeString5.
     */
    private static String decodeString27(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type attribute name written for a PiecewiseCurve; cell 30. It pairs with decodeString4.
     */
    private static String decodeString28(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Type token written for a PiecewiseCurve; cell 31. It must equal decodeString8's token.
     */
    private static String decodeString29(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a curve's lower bound; cell 32. It pairs with decodeString9 on the
     * reading side.
     */
    private static String decodeString30(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a curve's upper bound; cell 33. It pairs with decodeString10.
     */
    private static String decodeString31(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a curve's ready flag as Boolean text; cell 34. It pairs with
     * decodeString11.
     */
    private static String decodeString32(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of each written curve point element; cell 35. It must equal decodeString12 for the
     * points to be found again.
     */
    private static String decodeString33(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a point's x value; cell 36. It pairs with decodeString13.
     */
    private static String decodeString34(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a point's y value; cell 37. It pairs with decodeString14.
     */
    private static String decodeString35(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(37, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Prefix of the warning logged when writeProperty meets an unsupported function class,
     * followed by that class; cell 38.
     */
    private static String decodeString36(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(38, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Name readScene requires of the root element; cell 39. A scene file reloads only if this
     * equals the root tag written through decodeString47.
     */
    private static String decodeString37(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(39, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Text of the IOException readScene throws for a wrong root; cell 40. It is logged and passed
     * on unchanged.
     */
    private static String decodeString38(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(40, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Name given to a Scene that readScene creates, together with the literal 2000 and the
     * caller's color; cell 41.
     */
    private static String decodeString39(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(41, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read for the scene mode; cell 42. It pairs with the name written through
     * decodeString48.
     */
    private static String decodeString40(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(42, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that gives mode 1, with every other value giving 2; cell 43. Since writeScene writes
     * Boolean text, mode 1 survives a reload only if this equals the text of a true boolean.
     */
    private static String decodeString41(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(43, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read for the scene option; cell 44. It pairs with the name written through
     * decodeString49.
     */
    private static String decodeString42(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(44, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that turns the scene option on; cell 45. The option is written as Boolean text, so it
     * reloads as on only if this equals the text of a true boolean.
     */
    private static String decodeString43(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(45, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of the layer elements readScene collects at any depth; cell 46. It must equal the tag
     * writeLayer writes through decodeString91.
     */
    private static String decodeString44(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(46, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Name handed to resolveName for each layer in readScene; cell 47.
     */
    private static String decodeString45(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(47, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Message of the IOException readScene throws in place of non-IO failures; cell 48.
     */
    private static String decodeString46(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(48, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Root tag of a written scene; cell 49. It pairs with decodeString37.
     */
    private static String decodeString47(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(49, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving getMode() == 1 as Boolean text; cell 50. It pairs with decodeString40.
     */
    private static String decodeString48(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(50, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving isOptionEnabled as Boolean text; cell 51. It pairs with decodeString42.
     */
    private static String decodeString49(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(51, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Message of the RuntimeException thrown for a scene item that is not an Entity2; cell 52. The
     * catch in writeScene logs it and replaces it with an IOException.
     */
    private static String decodeString50(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(52, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Charset name for the scene writer; cell 53. An unsupported name throws
     * UnsupportedEncodingException, which is reported as an IOException.
     */
    private static String decodeString51(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(53, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Output property key set on the scene Transformer; cell 54. An unknown key makes
     * setOutputProperty throw, which is also reported as an IOException.
     */
    private static String decodeString52(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(54, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Value for that scene output property; cell 55.
     */
    private static String decodeString53(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(55, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Message of the IOException writeScene throws in place of any failure; cell 56.
     */
    private static String decodeString54(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(56, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read into the entity's name field; cell 57. It pairs with the name written through
     * decodeString92.
     */
    private static String decodeString55(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(57, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute passed to setResource; cell 58. It pairs with decodeString93. A missing attribute
     * gives empty text.
     */
    private static String decodeString56(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(58, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read for the entity mode; cell 59. It must equal the mode attribute writeLayer
     * writes through decodeString100, 102 and 104.
     */
    private static String decodeString57(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(59, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that sets entity mode 3; cell 60. It must equal the token written through
     * decodeString105 for mode 3 to survive a reload.
     */
    private static String decodeString58(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(60, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that sets entity mode 2; cell 61. It pairs with the token written through
     * decodeString103.
     */
    private static String decodeString59(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(61, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read for firstFlag; cell 62. It pairs with decodeString94.
     */
    private static String decodeString60(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(62, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that makes firstFlag true; cell 63. It must equal the true token written through
     * decodeString95.
     */
    private static String decodeString61(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(63);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(63, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute read for secondFlag; cell 64. It pairs with decodeString97.
     */
    private static String decodeString62(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(64, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token that makes secondFlag true; cell 65. It must equal the true token written through
     * decodeString98.
     */
    private static String decodeString63(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(65, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into firstSetting; cell 66. It must equal the tag written through
     * decodeString106, or the setting keeps its old value.
     */
    private static String decodeString64(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(66, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into secondSetting; cell 67. It pairs with decodeString107.
     */
    private static String decodeString65(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(67, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into thirdSetting; cell 68. It pairs with decodeString108.
     */
    private static String decodeString66(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(68, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into fourthSetting; cell 69. It pairs with decodeString109.
     */
    private static String decodeString67(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(69, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into fifthSetting; cell 70. It pairs with decodeString110.
     */
    private static String decodeString68(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(70, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into sixthSetting; cell 71. It pairs with decodeString111.
     */
    private static String decodeString69(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(71, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into seventhSetting; cell 72. It pairs with decodeString112.
     */
    private static String decodeString70(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(72);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(72, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into eighthSetting; cell 73. It pairs with decodeString113.
     */
    private static String decodeString71(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(73, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into ninthSetting; cell 74. It pairs with decodeString114.
     */
    private static String decodeString72(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(74, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into tenthSetting; cell 75. It pairs with decodeString115.
     */
    private static String decodeString73(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(75, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into eleventhSetting; cell 76. It pairs with decodeString116.
     */
    private static String decodeString74(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(76, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into twelfthSetting; cell 77. It pairs with decodeString117.
     */
    private static String decodeString75(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(77, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into thirteenthSetting; cell 78. It pairs with decodeString118.
     */
    private static String decodeString76(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(78, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into fourteenthSetting; cell 79. It pairs with decodeString119.
     */
    private static String decodeString77(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(79);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(79, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into fifteenthSetting; cell 80. It pairs with decodeString120.
     */
    private static String decodeString78(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(80);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(80, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into sixteenthSetting; cell 81. It pairs with decodeString121.
     */
    private static String decodeString79(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(81);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(81, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into seventeenthSetting; cell 82. It pairs with decodeString122.
     */
    private static String decodeString80(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(82);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(82, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into eighteenthSetting; cell 83. It pairs with decodeString123.
     */
    private static String decodeString81(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(83);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(83, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into nineteenthSetting; cell 84. It pairs with decodeString124.
     */
    private static String decodeString82(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(84);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(84, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into twentiethSetting; cell 85. It pairs with decodeString125.
     */
    private static String decodeString83(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(85);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(85, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Child tag read into twentyFirstSetting; cell 86. It pairs with decodeString126.
     */
    private static String decodeString84(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(86);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(86, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of the colour stop elements inside the container; cell 87. It must equal the tag written
     * through decodeString128.
     */
    private static String decodeString85(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(87);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(87, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of the colour-stop container, which must be present when reading; cell 88. It pairs with
     * decodeString127.
     */
    private static String decodeString86(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(88);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(88, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a stop's position; cell 89. It pairs with decodeString129.
     */
    private static String decodeString87(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(89);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(89, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a stop's red value; cell 90. It pairs with decodeString130.
     */
    private static String decodeString88(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(90);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(90, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a stop's green value; cell 91. It pairs with decodeString131.
     */
    private static String decodeString89(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(91);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(91, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute holding a stop's blue value; cell 92. It pairs with decodeString132.
     */
    private static String decodeString90(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(92);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(92, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of every written layer element; cell 93. It must equal decodeString44 for scenes and
     * decodeString0 for single-layer files to reload.
     */
    private static String decodeString91(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(93);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(93, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving the entity name; cell 94. It pairs with decodeString55.
     */
    private static String decodeString92(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(94);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(94, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving the resource, or empty text when it is null; cell 95. It pairs with
     * decodeString56.
     */
    private static String decodeString93(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(95);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(95, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving firstFlag; cell 96. It pairs with decodeString60.
     */
    private static String decodeString94(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(96);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(96, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written when firstFlag is true; cell 97. It must equal decodeString61 for true to
     * survive a reload.
     */
    private static String decodeString95(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(97);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(97, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written when firstFlag is false; cell 98. Any text other than the true token reads
     * back as false.
     */
    private static String decodeString96(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(98);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(98, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(98, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving secondFlag; cell 99. It pairs with decodeString62.
     */
    private static String decodeString97(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(99);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(99, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(99, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written when secondFlag is true; cell 100. It must equal decodeString63.
     */
    private static String decodeString98(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(100);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(100, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(100, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written when secondFlag is false; cell 101.
     */
    private static String decodeString99(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(101);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(101, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(101, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Mode attribute name used for mode 1; cell 102. It must equal decodeString57.
     */
    private static String decodeString100(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(102);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(102, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(102, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written for mode 1; cell 103. The reader has no check for it and yields 1 for any
     * unmatched token.
     */
    private static String decodeString101(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(103);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(103, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(103, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Mode attribute name used for mode 2; cell 104. It pairs with decodeString57.
     */
    private static String decodeString102(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(104);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(104, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(104, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written for mode 2; cell 105. It must equal decodeString59.
     */
    private static String decodeString103(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(105);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(105, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(105, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Mode attribute name used for mode 3; cell 106. It pairs with decodeString57.
     */
    private static String decodeString104(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(106);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(106, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(106, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Token written for mode 3; cell 107. It must equal decodeString58.
     */
    private static String decodeString105(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(107);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(107, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(107, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for firstSetting; cell 108. It pairs with decodeString64.
     */
    private static String decodeString106(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(108);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(108, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(108, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for secondSetting; cell 109. It pairs with decodeString65.
     */
    private static String decodeString107(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(109);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(109, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(109, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for thirdSetting; cell 110. It pairs with decodeString66.
     */
    private static String decodeString108(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(110);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(110, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(110, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for fourthSetting; cell 111. It pairs with decodeString67.
     */
    private static String decodeString109(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(111);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(111, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(111, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for fifthSetting; cell 112. It pairs with decodeString68.
     */
    private static String decodeString110(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(112);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(112, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(112, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for sixthSetting; cell 113. It pairs with decodeString69.
     */
    private static String decodeString111(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(113);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(113, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(113, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for seventhSetting; cell 114. It pairs with decodeString70.
     */
    private static String decodeString112(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(114);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(114, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(114, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for eighthSetting; cell 115. It pairs with decodeString71.
     */
    private static String decodeString113(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(115);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(115, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(115, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for ninthSetting; cell 116. It pairs with decodeString72.
     */
    private static String decodeString114(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(116);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(116, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(116, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for tenthSetting; cell 117. It pairs with decodeString73.
     */
    private static String decodeString115(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(117);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(117, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(117, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for eleventhSetting; cell 118. It pairs with decodeString74.
     */
    private static String decodeString116(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(118);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(118, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(118, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for twelfthSetting; cell 119. It pairs with decodeString75.
     */
    private static String decodeString117(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(119);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(119, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(119, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for thirteenthSetting; cell 120. It pairs with decodeString76.
     */
    private static String decodeString118(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(120);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(120, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(120, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for fourteenthSetting; cell 121. It pairs with decodeString77.
     */
    private static String decodeString119(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(121);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(121, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(121, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for fifteenthSetting; cell 122. It pairs with decodeString78.
     */
    private static String decodeString120(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(122);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(122, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(122, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for sixteenthSetting; cell 123. It pairs with decodeString79.
     */
    private static String decodeString121(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(123);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(123, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(123, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for seventeenthSetting; cell 124. It pairs with decodeString80.
     */
    private static String decodeString122(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(124);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(124, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(124, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for eighteenthSetting; cell 125. It pairs with decodeString81.
     */
    private static String decodeString123(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(125);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(125, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(125, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for nineteenthSetting; cell 126. It pairs with decodeString82.
     */
    private static String decodeString124(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(126);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(126, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(126, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for twentiethSetting; cell 127. It pairs with decodeString83.
     */
    private static String decodeString125(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(127);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(127, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(127, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Element name written for twentyFirstSetting; cell 128. It pairs with decodeString84.
     */
    private static String decodeString126(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(128);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(128, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(128, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of the written colour-stop container; cell 129. It must equal decodeString86, because
     * the reader requires the container.
     */
    private static String decodeString127(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(129);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(129, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(129, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Tag of each written colour stop; cell 130. It pairs with decodeString85.
     */
    private static String decodeString128(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(130);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(130, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(130, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a stop's position; cell 131. It pairs with decodeString87.
     */
    private static String decodeString129(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(131);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(131, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(131, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a stop's red value; cell 132. It pairs with decodeString88.
     */
    private static String decodeString130(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(132);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(132, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(132, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a stop's green value; cell 133. It pairs with decodeString89.
     */
    private static String decodeString131(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(133);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(133, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(133, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a stop's blue value; cell 134. It pairs with decodeString90.
     */
    private static String decodeString132(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(134);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(134, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(134, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a Range's minimum; cell 135. It pairs with decodeString18.
     */
    private static String decodeString133(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(135);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(135, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(135, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a Range's maximum; cell 136. It pairs with decodeString19.
     */
    private static String decodeString134(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(136);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(136, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(136, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Attribute receiving a Range's enabled flag as Boolean text; cell 137. It pairs with
     * decodeString20.
     */
    private static String decodeString135(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(137);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(137, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(137, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Charset name for the layer writer; cell 138. An unsupported name is reported as an
     * IOException.
     */
    private static String decodeString136(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(138);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(138, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(138, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Output property key set on the layer Transformer; cell 139.
     */
    private static String decodeString137(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(139);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(139, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(139, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Value for that layer output property; cell 140.
     */
    private static String decodeString138(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(140);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(140, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(140, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Message of the IOException writeLayer throws in place of any failure; cell 141.
     */
    private static String decodeString139(int n, long l) {
        CallSiteLinker linked = CallSiteLinker.cells.get(141);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(141, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(141, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One immutable record per lazily linked item, holding either the linked value or the
     * LinkageError from linking. Records live in the shared cells array and are never replaced
     * once stored.
     */
    private static final class CallSiteLinker {
        /**
         * 142 cells: cells 0, 2 to 18 and 20 to 141 belong to decodeString0 through
         * decodeString139 in order, cell 1 to the bootstrap handle, and cell 19 to the invoker
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(142);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Stores a record only if the cell is still empty. When threads race, the first record
         * wins, and each caller gets the stored record rather than its own.
         */
        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a failed link is never retried;
         * otherwise it returns the linked object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle with a lookup, a name and a type, then checks the result: it
         * must be a CallSite whose target type equals the requested type, which is the third
         * argument.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap handle that returns a plain value. The handle must take at least two
         * parameters with a Lookup first. The result is converted to the class given as third
         * argument through an identity handle, so a value of the wrong type throws and is wrapped
         * as in site.
         */
        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. If the cause already is a
         * LinkageError, that cause is returned as it is. Otherwise access, missing-method and
         * missing-field failures get their matching error, and anything else gets
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original's cause when it has one, else the original
            // itself. Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError
            // caused by that exception.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as SceneXml.rethrow, used by the decodeStringN methods so
         * exceptions from a linked target reach their callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
