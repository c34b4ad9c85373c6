/*
 * Sends a JSON POST request for the current session's account and parses the reply into a
 * caller-chosen response type. Two pieces of machinery sit behind it. The decodeText methods each
 * produce a string through a call site that is linked once and kept in a LinkCell slot. The
 * bootstrap, resolveHandle and resolve* methods turn packed long handles into classes, fields,
 * methods and method handles, caching each result in the resolved and descriptors tables. Field
 * and method descriptors name other classes by base-36 handles, so resolving one member can
 * resolve several classes on the way, and every result is stored for reuse.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;

public class ApiClient {

    /**
     * Built once per client and used both to write the payload and to read the reply, so only
     * fields marked with Gson's Expose annotation travel in either direction.
     */
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Holds the connection opened by the latest postJson call on this instance; the error path
     * reads its status from this field rather than from a local variable.
     */
    HttpsURLConnection connection;

    /**
     * Returns the parsed response on success, or the parsed error body on HTTP 403. In every other
     * failure it returns null, because response is assigned only right before the successful
     * return, and it never throws a checked exception.
     */
    public <T extends Response> T postJson(String url, Payload data, Class<T> clazz) {
        T response = null;

        try {
            // The full address is two decoded strings with the session account's id between them,
            // followed by the caller's relative url; no separator is added, so url must already
            // begin the way the decoded middle part expects.
            String urlStr = decodeText0(2503, 312926395636857L) + AppController2.instance.getSession().getAccount().getId() + decodeText1(2504, 312926395636857L) + url;
            URL obj = new URL(urlStr);
            // Serialised once and reused, so the declared length and the bytes written come from
            // the same string.
            String json = gson.toJson(data);
            connection = (HttpsURLConnection) obj.openConnection();
            connection.setRequestMethod(decodeText2(2505, 312926395636857L));
            connection.setRequestProperty(decodeText3(2506, 312926395636857L), decodeText4(2507, 312926395636857L));
            // The header value is the byte count of json.getBytes() in the platform default
            // charset, the same encoding used to write the body below, so the two always agree.
            connection.setRequestProperty(decodeText5(2508, 312926395636857L), "" + json.getBytes().length);
            connection.setRequestProperty(decodeText6(2509, 312926395636857L), decodeText7(2510, 312926395636857L));
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or the connection refuses
            // to supply a body stream.
            connection.setDoOutput(true);
            // Closing the writer ends the request body; reading getInputStream afterwards sends
            // the request and surfaces non-2xx statuses as an IOException that lands in the catch
            // below.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(json.getBytes());
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer responseStr = new StringBuffer();
            // readLine strips each line terminator, and the loop appends '\r' in its place, so a
            // two-line body "a", "b" becomes "a\rb\r"; Gson treats the '\r' as whitespace between
            // tokens.
            while ((inputLine = in.readLine()) != null) {
                responseStr.append(inputLine);
                responseStr.append('\r');
            }
            in.close();


            // fromJson returns null for an empty body, so a successful call can still yield null.
            response =  gson.fromJson(responseStr.toString(), clazz);

            return response;
        } catch (Exception e) {

            // getResponseCode can itself throw IOException, which is caught below and logged
            // alongside the original exception.
            try {
                // Only the first line of the error stream is parsed, so a 403 body must be a
                // single-line JSON document for the returned object to be complete.
                if (connection.getResponseCode() == 403) {
                    // a rejected request still carries a JSON body on the error stream
                    Scanner in = new Scanner(connection.getErrorStream());
                    String inputLine = in.nextLine();
                    return gson.fromJson(inputLine, clazz);
                } else {
                    // Any other status is printed together with the code, and the method falls
                    // through to log the original exception and return null.
                    System.out.println(decodeText8(2511, 312926395636857L)+connection.getResponseCode());
                }
            } catch (IOException e1) {
                AppController2.logException(e1);
            }

            AppController2.logException(e);

            // response is still null at this point, since an exception can only arrive before or
            // during the fromJson assignment.
            return response;

        }
    }

    // descriptor layout: owner class id, name, field type id, separated by '\b'
    private static Field resolveField(long handle) {
        // unpackSlot decodes the slot's descriptor on first use; if the slot already holds a Field
        // object it is returned directly from the else branch.
        int v = unpackSlot(handle);
        Object o = resolved[v];
        if (o instanceof String) {
            String desc = descriptors[v];
            int p = desc.indexOf('\b');
            // The owner and type ids are base-36 numbers naming other slots, so resolving a field
            // may resolve and cache two classes first.
            Class<?> struct = ApiClient.resolveClass(Long.parseLong(desc.substring(0, p), 36));
            int q = desc.indexOf('\b', ++p);
            String name = desc.substring(p, q);
            // The type id runs to the end of the descriptor, so no trailing separator is needed
            // here, unlike method descriptors.
            Class<?> type = ApiClient.resolveClass(Long.parseLong(desc.substring(q + 1), 36));
            Class<?> clazz = struct;
            // Search order per class: its own declared fields, then every interface it implements
            // (recursively), then its superclass. The first field matching both name and exact
            // type wins and is cached in resolved.
            while (true) {
                Field f = findDeclaredField(clazz, name, type);
                if (f != null) {
                    resolved[v] = f;
                    return f;
                }
                Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field f2 = findFieldInHierarchy(interfaces[i], name, type);
                        if (f2 != null) {
                            resolved[v] = f2;
                            return f2;
                        }
                    }
                }
                // Reaching Object with no match ends the search with a RuntimeException naming the
                // owner, the type and the field name.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(struct.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                clazz = clazz.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types, so the walk
                // continues from the class that a fixed handle resolves to.
                if (clazz == null) {
                    clazz = resolveClass(231468369959531L);
                }
            }
        } else {
            return (Field)o;
        }
    }

    /**
     * Depth-first: the class's own declared methods first, then each interface in declaration
     * order with their superinterfaces, returning the first match or null.
     */
    private static Method findMethodInHierarchy(java.lang.Class<?> c, String name, java.lang.Class<?> ret, int pc, java.lang.Class<?>[] p) {
        Method m = findDeclaredMethod(c, name, ret, pc, p);
        if (m != null) {
            return m;
        } else {
            Class<?>[] interfaces = c.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method m2 = findMethodInHierarchy(interfaces[i], name, ret, pc, p);
                    if (m2 != null) {
                        return m2;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same depth-first order as findMethodInHierarchy, applied to fields: the declared fields,
     * then each interface recursively; null when nothing matches.
     */
    private static Field findFieldInHierarchy(Class<?> clazz, String name, Class<?> type) {
        Field f = findDeclaredField(clazz, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * A slot still holding a String is loaded by name on first use and the Class is stored over
     * it, so later calls skip Class.forName.
     */
    private static Class resolveClass(long handle) {
        Class clazz = null;
        int v = unpackSlot(handle);
        Object o = null;
        try {
            o = resolved[v];
            if (o instanceof String) {
                // Class.forName uses the descriptor text as the binary class name and initialises
                // the class it loads.
                o = Class.forName(descriptors[v]);
                resolved[v] = o;
                clazz = (Class) o;
                return clazz;
            }
        } catch (Exception e) {
            // Any loading failure, including ClassNotFoundException, is rethrown as an unchecked
            // RuntimeException carrying only the original exception's text.
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) o;
        return clazz;

    }

    // descriptor layout: owner class id, name, parameter type ids, return type id, separated by '\b'
    private static Method resolveMethod(long handle) {
        // The descriptor after the name is a list of type ids, each followed by '\b'; all but the
        // last are parameter types and the last is the return type.
        int v = unpackSlot(handle);
        Object ref = resolved[v];
        if (ref instanceof String) {
            String desc = descriptors[v];
            int p = desc.indexOf('\b');
            java.lang.Class<?> struct = resolveClass(Long.parseLong(desc.substring(0, p), 36));
            int q = desc.indexOf('\b', ++p);
            String name = desc.substring(p, q);
            // Counting separators after the name gives the number of type ids. For "A\bn\bP\bR\b"
            // the loop finds two later separators, so pcount reaches 2 and drops to 1: one
            // parameter P, return type R.
            int pcount = -1;
            int x = q;
            do {
                pcount++;
                x++;
            } while ((x = desc.indexOf('\b', x)) > -1);
            --pcount;
            java.lang.Class<?>[] parameters = new java.lang.Class<?>[pcount];
            Class<?> ret = null;
            p = q + 1;
            // Runs pcount + 1 times; each id is resolved into ret, and the first pcount of them
            // are also copied into parameters, so ret ends as the return type.
            for (int i = 0; i < pcount + 1; i++) {
                q = desc.indexOf('\b', p);
                ret = resolveClass(Long.parseLong(desc.substring(p, q), 36));
                if (i < pcount) {
                    parameters[i] = ret;
                }
                p = q + 1;
            }
            java.lang.Class<?> clazz = struct;
            // First pass: the superclass chain from the owner up to Object, checking only each
            // class's own declared methods.
            do {
                Method m = findDeclaredMethod(clazz, name, ret, pcount, parameters);
                if (m != null) {
                    resolved[v] = m;
                    return m;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    resolveClass(231468369959531L);
                }
            } while (clazz != null);

            // Second pass: the same chain again, this time searching each class's interfaces
            // recursively, so a class method always wins over an interface method of the same
            // signature.
            Class<?> struct2 = struct;
            while (true) {
                Class<?>[] interfaces = struct2.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m2 = findMethodInHierarchy(interfaces[i], name, ret, pcount, parameters);
                        if (m2 != null) {
                            resolved[v] = m2;
                            return m2;
                        }
                    }
                }
                if (struct2.getName().equals("java.lang.Object")) {
                    break;
                }
                struct2 = struct2.getSuperclass();
                if (struct2 == null) {
                    struct2 = resolveClass(231468369959531L);
                }
            }
            // The message lists owner, return type, name and the comma-separated parameter types,
            // for example "NoSuchMethodException in C R m(P1, P2)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(struct.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < pcount) {
                sb.append(parameters[i].getName());
                i++;
                if (i < pcount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            // A slot holding a Method object was resolved earlier and is returned without touching
            // the descriptor.
            return (Method)ref;
        }
    }

    // the first character of the name selects the kind of member handle to build
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, long handle) {
        char operator = name.charAt(0);
        Class<?> c = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle result;
            // Character codes 227, 121, 234 and 229 take the field branch; every other code is
            // treated as a method reference.
            if (operator != 227 && operator != 121 && operator != 234 && operator != 229) {
                method = resolveMethod(handle);
                Class<?> c2 = method.getDeclaringClass();
                String name2 = method.getName();
                MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Among methods, 162 builds a virtual handle, 72 a static handle, and any other
                // code a special (non-virtual) handle.
                if (operator == 162) {
                    result = caller.findVirtual(c2, name2, type2);
                } else if (operator == 72) {
                    result = caller.findStatic(c2, name2, type2);
                } else {
                    // Uses the declaring class as the special caller, so the lookup must have
                    // private access to that class or findSpecial fails.
                    result = caller.findSpecial(c2, name2, type2, c2);
                }
            } else {
                // In the field branch, 227 yields an instance getter, 121 an instance setter, 234
                // a static getter, and any other field code a static setter.
                field = resolveField(handle);
                Class<?> c2 = field.getDeclaringClass();
                String name2 = field.getName();
                Class<?> type2 = field.getType();
                if (operator == 227) {
                    result = caller.findGetter(c2, name2, type2);
                } else if (operator == 121) {
                    result = caller.findSetter(c2, name2, type2);
                } else if (operator == 234) {
                    result = caller.findStaticGetter(c2, name2, type2);
                } else {
                    result = caller.findStaticSetter(c2, name2, type2);
                }
            }
            // The call site's last parameter is the packed long handle; inserting an ignored long
            // there makes the member handle take the site's full argument list.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            // The message joins the exception class, the member (or " null " when resolution
            // failed before one was found) and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(exception.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ")
                    .append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on a call site's first invocation with every argument boxed into parameters, the last
     * being the Long handle that names the target member.
     */
    private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite cs, String name, java.lang.invoke.MethodType type, Object[] parameters) {
        try {
            MethodHandle result = resolveHandle(caller, cs, name, type, (Long) parameters[parameters.length - 1]);
            // Relinks the site straight to the member handle, cast to the site's type, so later
            // calls go directly to the member without resolving again.
            cs.setTarget(MethodHandles.explicitCastArguments(result, type));
            // Completes this first call by spreading the boxed arguments into the resolved handle,
            // whose arity already includes the dropped long.
            return result.asSpreader(Object[].class, parameters.length).invoke(parameters);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, unchanged and unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates a MutableCallSite whose first target boxes all call arguments into an Object[] and
     * passes them, after the lookup, the site, the name and the type, to the handle from
     * linkHandle1.
     */
    private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = linkHandle1().asCollector(Object[].class, type.parameterCount());
            // Binding the site itself into the target lets the first invocation replace the target
            // with a direct member handle.
            target = MethodHandles.insertArguments(target, 0, caller, callSite, name, type);
            // Reconciles the collector's Object-typed parameters and return value with the site's
            // declared type.
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);

            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * Requires an exact name match and identical field type; returns the first declared match or
     * null, and never looks at superclasses.
     */
    private static Field findDeclaredField(Class<?> struct, String name, Class<?> type) {
        for (Field field : struct.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches name, the identical return type and the identical parameter types by position; a
     * mismatch at any index skips to the next declared method.
     */
    private static Method findDeclaredMethod(Class<?> struct, String name, Class<?> ret, int pcount, Class<?>[] parameters) {
        for (Method method : struct.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class<?>[] mparams = method.getParameterTypes();
                if (mparams.length == pcount) {
                    int i = 0;
                    // With pcount 0 the first check returns at once, so any method of that name
                    // and return type with no parameters matches.
                    while (true) {
                        if (i >= pcount) {
                            return method;
                        }
                        if (mparams[i] != parameters[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Slot 1 starts with a Class already stored, so resolveClass returns it directly; the other
     * slots start with strings, which every resolver treats as not yet resolved.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // the top bits of the handle give the slot; the rest carry the key that decodes its descriptor
    private static int unpackSlot(long handle) {
        // A slot with a cached descriptor, or one already resolved to a non-String object, is
        // returned without decoding.
        int v = (int)(handle >>> 46);
        if (descriptors[v] != null) {
            return v;
        }
        Object o = resolved[v];
        if (!(o instanceof String)) {
            return v;
        }
        // Six bits starting at bit 42 select a shift from the table below, with 63 falling to the
        // default case.
        int t = (int)(handle >>> 42 & 63L);
        int offset;
        switch (t) {
            case 0 -> {
                offset = 15;
            } case 1 -> {
                offset = 49;
            } case 2 -> {
                offset = 36;
            } case 3 -> {
                offset = 61;
            } case 4 -> {
                offset = 30;
            } case 5 -> {
                offset = 55;
            } case 6 -> {
                offset = 19;
            } case 7 -> {
                offset = 18;
            } case 8 -> {
                offset = 31;
            } case 9 -> {
                offset = 44;
            } case 10 -> {
                offset = 12;
            } case 11 -> {
                offset = 0;
            } case 12 -> {
                offset = 29;
            } case 13 -> {
                offset = 35;
            } case 14 -> {
                offset = 17;
            } case 15 -> {
                offset = 42;
            } case 16 -> {
                offset = 26;
            } case 17 -> {
                offset = 21;
            } case 18 -> {
                offset = 33;
            } case 19 -> {
                offset = 25;
            } case 20 -> {
                offset = 7;
            } case 21 -> {
                offset = 53;
            } case 22 -> {
                offset = 14;
            } case 23 -> {
                offset = 13;
            } case 24 -> {
                offset = 8;
            } case 25 -> {
                offset = 9;
            } case 26 -> {
                offset = 41;
            } case 27 -> {
                offset = 52;
            } case 28 -> {
                offset = 54;
            } case 29 -> {
                offset = 39;
            } case 30 -> {
                offset = 38;
            } case 31 -> {
                offset = 16;
            } case 32 -> {
                offset = 10;
            } case 33 -> {
                offset = 22;
            } case 34 -> {
                offset = 3;
            } case 35 -> {
                offset = 50;
            } case 36 -> {
                offset = 1;
            } case 37 -> {
                offset = 63;
            } case 38 -> {
                offset = 6;
            } case 39 -> {
                offset = 58;
            } case 40 -> {
                offset = 48;
            } case 41 -> {
                offset = 5;
            } case 42 -> {
                offset = 34;
            } case 43 -> {
                offset = 28;
            } case 44 -> {
                offset = 37;
            } case 45 -> {
                offset = 2;
            } case 46 -> {
                offset = 47;
            } case 47 -> {
                offset = 51;
            } case 48 -> {
                offset = 56;
            } case 49 -> {
                offset = 27;
            } case 50 -> {
                offset = 59;
            } case 51 -> {
                offset = 62;
            } case 52 -> {
                offset = 20;
            } case 53 -> {
                offset = 57;
            } case 54 -> {
                offset = 40;
            } case 55 -> {
                offset = 23;
            } case 56 -> {
                offset = 46;
            } case 57 -> {
                offset = 60;
            } case 58 -> {
                offset = 24;
            } case 59 -> {
                offset = 45;
            } case 60 -> {
                offset = 4;
            } case 61 -> {
                offset = 32;
            } case 62 -> {
                offset = 43;
            } default -> {
                offset = 11;
            }
        }
        int shift = offset;
        int[] raw = new int[6];
        // Six 7-bit groups are read from bit 35 down to bit 0, and each is lowered by the shift
        // modulo 128: a group of 20 with shift 15 gives 5, and a group of 3 gives 3 - 15 + 128 =
        // 116.
        for (int i = 0; i < 6; i++) {
            int b = (int)(handle >>> 7 * (5 - i) & 0x7fL);
            b -= shift;
            if (b < 0) {
                b += 128;
            }
            raw[i] = b;
        }
        char[] dv = ((String)o).toCharArray();
        // The six values are applied cyclically, so character 7 uses the value at index 1.
        for (int i = 0; i < dv.length; i++) {
            int idx = i % raw.length;
            idx = raw[idx];
            // A zero value ends decoding, leaving that character and every later one unchanged.
            if (idx == 0) {
                break;
            }
            dv[i] ^= idx;
        }
        // The decoded text is cached per slot, so each handle's slot is decoded at most once.
        descriptors[v] = new String(dv);
        return v;
    }



    /**
     * Throws t unchanged, even if it is checked; the RuntimeException return type lets callers
     * write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Per slot: a String while unresolved, then the Class, Field or Method it resolves to.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded descriptor text per slot, filled by unpackSlot; a non-null entry means decoding is
     * done.
     */
    private static final String[] descriptors = new String[5];

    static {
        // The static block follows the array declarations, so both arrays already exist when
        // initTables writes into them.
        initTables();
    }



    /**
     * Links a call site once, in LinkCell slot 0, through the handle from linkHandle0, then
     * invokes its target with (i, sh). A LinkageError raised while linking is stored, and every
     * later call rethrows it.
     */
    private static String decodeText0(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(0, null, se);
            }
        }
        try {
            // invokeExact needs the (int, long) to String shape exactly, which is the type that
            // LinkCell.site checked against linkType1.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Looks up, once, a static method of ApiClient with linkType0's signature and caches the
     * handle in slot 1. A failed lookup is cached as a LinkageError and rethrown on every call.
     */
    private static MethodHandle linkHandle0() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ApiClient.class, "", linkType0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted by LinkCell.failure into the matching
                // LinkageError subtype before being cached.
                cell = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (java.lang.LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning CallSite, used to find the handle that
     * builds the decodeText call sites.
     */
    private static java.lang.invoke.MethodType linkType0() {
        java.lang.Class<?>[] types = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }

    /**
     * The shape (int, long) returning String, shared by every decodeText call site.
     */
    private static java.lang.invoke.MethodType linkType1() {
        java.lang.Class<?>[] types = { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, types);
    }

    /**
     * Same as decodeText0, using LinkCell slot 2.
     */
    private static String decodeText1(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(2, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 3.
     */
    private static String decodeText2(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(3, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 4.
     */
    private static String decodeText3(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(4, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 5.
     */
    private static String decodeText4(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(5, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 6.
     */
    private static String decodeText5(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkCell.keep(6, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(6, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 7.
     */
    private static String decodeText6(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkCell.keep(7, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(7, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 8.
     */
    private static String decodeText7(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkCell.keep(8, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(8, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Same as decodeText0, using LinkCell slot 9.
     */
    private static String decodeText8(int i, long sh) {
        LinkCell cell = LinkCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkCell.keep(9, LinkCell.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (java.lang.LinkageError se) {
                cell = LinkCell.keep(9, null, se);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, sh);
        } catch (Throwable t) {
            throw LinkCell.<RuntimeException>pass(t);
        }
    }

    /**
     * Looks up, once, a static method of ApiClient with linkType2's signature, the same shape as
     * bootstrapInvoke, and caches it in slot 10 for bootstrap to build on.
     */
    private static MethodHandle linkHandle1() {
        LinkCell cell = LinkCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkCell.keep(10, MethodHandles.lookup().findStatic(ApiClient.class, "", linkType2()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkCell.keep(10, null, LinkCell.failure(error));
            } catch (java.lang.LinkageError error) {
                cell = LinkCell.keep(10, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * The shape (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object.
     */
    private static java.lang.invoke.MethodType linkType2() {
        java.lang.Class<?>[] types = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
    }

    // caches each linked call site or handle, or the linkage error it failed with
    private static final class LinkCell {
        /**
         * Eleven slots: 0 and 2 to 9 for the decodeText call sites, 1 and 10 for the two handles.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final java.lang.LinkageError error;

        LinkCell(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored, so when threads race each one returns the
         * same winning cell, even if its own result differs.
         */
        static LinkCell keep(int id, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the cached LinkageError on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments[2] is the MethodType passed by the caller; the built site must have exactly
         * that type, or a WrongMethodTypeException is raised and wrapped.
         */
        static Object site(MethodHandle bootstrapper, Object... arguments) {
            try {
                Object callSite = bootstrapper.invokeWithArguments(arguments);

                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrapper whose first parameter is a Lookup and which takes at least
         * two parameters, and returns its result checked against the class given as arguments[2].
         */
        static Object constant(MethodHandle bootstrapper, Object... arguments) {
            try {
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object shim = MethodHandles.identity((Class<?>)arguments[2]);
                Object result = bootstrapper.invokeWithArguments(arguments);
                return ((MethodHandle)shim).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise an IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException maps to its Error counterpart, and
         * anything else becomes an IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)ex.getCause();
            } else {
                java.lang.LinkageError e = new java.lang.IncompatibleClassChangeError(ex.getMessage());

                if (ex instanceof java.lang.IllegalAccessException) {
                    e = new java.lang.IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof java.lang.NoSuchMethodException) {
                    e = new java.lang.NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof java.lang.NoSuchFieldException) {
                    e = new java.lang.NoSuchFieldError(ex.getMessage());
                }

                // The new error's cause is the exception's own cause when there is one, otherwise
                // the exception itself.
                e.initCause((ex.getCause() == null) ? ex : ex.getCause());
                return e;
            }
        }

        /**
         * Throws t unchanged; the declared RuntimeException return type lets callers write "throw
         * pass(t)".
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T { throw (T)t; }
    }
}
