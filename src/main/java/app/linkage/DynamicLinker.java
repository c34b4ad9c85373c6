/*
 * Resolves classes, fields and methods named by encoded long keys, and links call sites to those
 * members through method handles; the one instance method builds a range label from settings. Each
 * key selects a slot that the cache and strings tables share. On first use, decodeIndex writes the
 * slot's decoded text into strings, and resolveClass, resolveField or resolveMethod then replace
 * the cache entry with the loaded Class, Field or Method. bootstrap creates a MutableCallSite
 * whose first call runs invokeBootstrap, which turns the trailing key argument into a member
 * handle, relinks the site to it and forwards the call. stringSiteA and stringSiteB build their
 * call sites lazily through LinkCell and call them with an id and a key to get text.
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

/**
 * The constructor sets the three settings fields once, and only accept reads them. The static
 * tables serve only the resolution code, and the static initializer fills them before any static
 * method can run.
 */
class DynamicLinker implements Receiver {
    final TextLabel2 output;
    final ModuleConfig context;
    final MenuPanel settings;
    /**
     * For each slot this holds a String while the slot is pending, and later the resolved Class,
     * Field or Method. The resolve methods replace an entry only while it is still a String.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Holds the decoded text for each slot. An entry stays null until decodeIndex fills it, except
     * slot 1, which initTables fills directly.
     */
    private static final String[] strings = new String[5];

    static {
        // Runs before any lookup can happen. A slot left null here would count as already
        // resolved, and the resolve methods would return null for it.
        initTables();
    }

    DynamicLinker(MenuPanel panel, TextLabel2 label, ModuleConfig config) {
        this.settings = panel;
        this.output = label;
        this.context = config;
    }

    // Descriptor: owner, name and field type, separated by '\b'.
    private static Field resolveField(long encoded) {
        // Besides returning the slot, decodeIndex decodes the slot's string on first use, so
        // strings[index] is filled whenever cache[index] is still a String.
        int index = decodeIndex(encoded);
        Object entry = cache[index];
        // A String entry means the field is not resolved yet. After a match the slot holds the
        // Field, so later calls skip both the parsing and the hierarchy walk.
        if (entry instanceof String) {
            String descriptor = strings[index];
            String text = descriptor;
            int start = 0;
            int end = text.indexOf('\b');
            String ownerToken = text.substring(start, end);
            // The owner and type tokens are base-36 longs that serve as keys for resolveClass. For
            // example, descriptor "ab\bcount\bcd" gives owner key 10*36+11 = 371, name "count" and
            // type key 12*36+13 = 445.
            Class owner = resolveClass(Long.parseLong(ownerToken, 36));
            end++;
            int nameEnd = text.indexOf('\b', end);
            String name = text.substring(end, nameEnd);
            nameEnd++;
            String typeToken = text.substring(nameEnd);
            Class fieldType = resolveClass(Long.parseLong(typeToken, 36));
            // Walks from the owner up the superclass chain. At each class it checks that class's
            // own declared fields first, then each implemented interface and its super-interfaces
            // depth first, and only then moves on to the superclass.
            Class current = owner;

            do {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }

                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }

                // The loop stops once java.lang.Object has been searched, so the throw below is
                // reached only when no class or interface on the chain declares the field with
                // that exact type.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // A null superclass means current is an interface or a primitive type. The walk
                // then carries on from the class resolved for a fixed key.
                if (current == null) {
                    current = resolveClass(279866585106607L);
                }
            } while (true);

            // The message gives the owner, the field type and the field name. The exception is
            // unchecked, so callers need no throws clause.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ");
            buffer.append(owner.getName());
            buffer.append(' ');
            buffer.append(fieldType.getName());
            buffer.append(' ');
            buffer.append(name);
            String message = buffer.toString();
            throw new RuntimeException(message);
        } else {
            // The slot is already resolved, so the cached Field is returned without touching the
            // descriptor.
            Field cached = (Field) entry;
            return cached;
        }
    }

    /**
     * Checks the given type's own declared methods first, then each super-interface recursively in
     * getInterfaces order, and returns the first exact match or null. Superclasses are never
     * visited, so resolveMethod walks them itself.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Works like findMethodInHierarchy but for fields. resolveField uses it for the interfaces it
     * reaches from each class on the superclass chain.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field declared = findDeclaredField(owner, name, type);
        if (declared != null) {
            return declared;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field field = findFieldInHierarchy(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * On first use, loads the slot's decoded name with Class.forName, which also initializes the
     * class, and caches the resulting Class. Any loading failure becomes a RuntimeException that
     * carries only the original exception's text.
     */
    private static Class resolveClass(long encoded) {
        Object placeholder = null;
        int index = decodeIndex(encoded);
        Object entry = cache[index];

        try {
            // decodeIndex has already placed the decoded name in strings[index] whenever
            // cache[index] is still a String.
            if (entry instanceof String) {
                Class loaded = Class.forName(strings[index]);
                cache[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A slot that already holds a Class returns it here. A slot that holds a Field or Method
        // would fail this cast with ClassCastException.
        Class cached = (Class) entry;
        return cached;
    }

    // Descriptor: owner, name, then the parameter types each ended by '\b'; the last type is the return type.
    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);
        Object entry = cache[index];
        // As in resolveField, a String entry means pending. On success the slot stores the Method,
        // so the descriptor is parsed only once per slot.
        if (entry instanceof String) {
            String descriptor = strings[index];
            String text = descriptor;
            int start = 0;
            int end = text.indexOf('\b');
            String token = text.substring(start, end);
            Class owner = resolveClass(Long.parseLong(token, 36));
            end++;
            int nameEnd = text.indexOf('\b', end);
            start = end;
            end = nameEnd;
            String name = text.substring(start, end);
            // typeCount counts the '\b'-terminated type tokens after the name. It starts at -1,
            // and each pass moves past the last separator found; the pass that finds none leaves
            // it equal to the number of tokens. Example: "o\bm\bA\bB\b" has separators at 1, 3, 5
            // and 7; the name is "m", the passes find 5 and 7 and then -1, so typeCount is 2.
            int typeCount = -1;

            while (true) {
                ++typeCount;
                ++end;
                if ((end = text.indexOf('\b', end)) <= -1) {
                    // The array is one shorter than the token count because the last token is the
                    // return type. In the example, paramTypes has length 1 with A as its only
                    // entry, and B becomes the return type.
                    Class[] paramTypes = new Class[typeCount - 1];
                    Class returnType = null;
                    start = nameEnd + 1;

                    for (int i = 0; i < typeCount; ++i) {
                        end = text.indexOf('\b', start);
                        token = text.substring(start, end);
                        // returnType is overwritten on every pass, so after the loop it holds the
                        // class of the last token.
                        returnType = resolveClass(Long.parseLong(token, 36));
                        if (i < paramTypes.length) {
                            paramTypes[i] = returnType;
                        }

                        start = ++end;
                    }

                    // The first pass checks only methods declared by the owner and its
                    // superclasses. A method must match the name, the return type and each
                    // parameter type exactly.
                    Class current = owner;

                    do {
                        Method method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }

                        if (current.getName().equals("java.lang.Object")) {
                            break;
                        }

                        current = current.getSuperclass();
                        // A null superclass, as for an interface owner, ends this pass. The class
                        // resolved here is not used.
                        if (current == null) {
                            resolveClass(279866585106607L);
                            break;
                        }
                    } while (true);

                    // The second pass walks the same chain again and searches each class's
                    // interfaces. This means a method declared on a class in the chain is
                    // preferred over an interface method with the same signature.
                    current = owner;

                    do {
                        Class[] interfaces;
                        if ((interfaces = current.getInterfaces()) != null) {
                            for (int i = 0; i < interfaces.length; ++i) {
                                Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                                if (method != null) {
                                    cache[index] = method;
                                    return method;
                                }
                            }
                        }

                        if (current.getName().equals("java.lang.Object")) {
                            break;
                        }

                        current = current.getSuperclass();
                        if (current == null) {
                            current = resolveClass(279866585106607L);
                        }
                    } while (true);

                    // The message gives the owner, the return type, the name and the
                    // comma-separated parameter types, like a Java signature.
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchMethodException in ");
                    buffer.append(owner.getName());
                    buffer.append(' ');
                    buffer.append(returnType.getName());
                    buffer.append(' ');
                    buffer.append(name);
                    buffer.append('(');

                    for (int j = 0; j < paramTypes.length; ) {
                        buffer.append(paramTypes[j].getName());
                        if (++j < paramTypes.length) {
                            buffer.append(", ");
                        }
                    }

                    buffer.append(')');
                    String message = buffer.toString();
                    throw new RuntimeException(message);
                }
            }
        } else {
            Method cached = (Method) entry;
            return cached;
        }
    }

    @Override
    public void accept(BoardView view) {
        // The text is built from two looked-up strings placed before the range setting's minimum
        // and maximum. Ids 3970 and 3971 share one key but go through the separate sites A and B.
        String text = stringSiteA(3970, 309998169730174L) + this.context.getRangeSetting().getMin() + stringSiteB(3971, 309998169730174L) + this.context.getRangeSetting().getMax();
        this.output.setText3(text);
        // On each call, the label's enabled state follows the toggle setting's getAngle value.
        this.output.setEnabled(this.context.getToggleSetting().getAngle());
    }

    // The first character of the info string selects the kind of member handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType type, long encoded) {
        char kind = info.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // The four codes tested here select field handles, and any other code is treated as a
            // method. For methods, 236 gives a virtual handle, 192 a static one, and every other
            // code a special handle whose caller class is the declaring class itself.
            if (kind != 69 && kind != 198 && kind != 102 && kind != 106) {
                method = resolveMethod(encoded);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The type is built from the resolved Method's own return and parameter types, so
                // the lookup repeats the exact signature that resolveMethod matched.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 236) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 192) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(encoded);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                // For fields, 69 and 198 give an instance getter and setter, 102 gives a static
                // getter, and the remaining code, 106, gives a static setter.
                if (kind == 69) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 198) {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 102) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            MethodHandle resolved = handle;
            // The call site passes the key as its trailing long argument, which the member does
            // not take. dropArguments adds an ignored long at the last position of the call-site
            // type. Example: for site type (Object,int,long)Object, parameterCount is 3, so the
            // long is dropped at index 2.
            int keyPosition = type.parameterCount() - 1;
            MethodHandle result = MethodHandles.dropArguments(resolved, keyPosition, Long.TYPE);
            return result;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");

            String member;
            if (field != null) {
                member = field.toString();
            } else {
                if (method != null) {
                    member = method.toString();
                } else {
                    member = " null ";
                }
            }

            builder.append(member);
            builder.append(" : ");
            builder.append(e.toString());
            String message = builder.toString();
            throw new RuntimeException(message);
        }
    }

    // Relinks the call site to the resolved member on its first call, then forwards that call.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType type, Object[] args) {
        try {
            // The key comes from the last call argument, boxed into the array by the collector
            // that bootstrap installed.
            MethodHandle handle = resolveHandle(lookup, callSite, info, type, (Long) args[args.length - 1]);
            // Adapts the member handle to the exact site type, so later calls through the site go
            // straight to the member and skip this method.
            MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
            callSite.setTarget(target);
            // This first call still arrives as an Object[]. asSpreader spreads exactly args.length
            // elements back into positional arguments, including the key, which the dropped
            // argument absorbs.
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return (Object) spreader.invoke(args);
        } catch (Throwable thrown) {
            // The original Throwable is thrown unchanged, so checked exceptions from the target
            // come out as themselves instead of wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a MutableCallSite of the requested type whose first target is invokeBootstrap, with
     * lookup, site, info and type bound in front. asCollector then gathers all call arguments into
     * one Object[]. Example: for type (Object,long)Object the collector takes two arguments, so a
     * call with an object and a key reaches invokeBootstrap with a two-element args array.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String info, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle handle = invokeBootstrapHandle();
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, info, type);
            handle = handle.asCollector(Object[].class, type.parameterCount());
            // A cast is needed because the collected handle takes Object arguments and returns
            // Object, while the site demands its exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        } catch (Exception e) {
            // The failure message gives the info string and the site type, and keeps the original
            // exception as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append("");
            builder.append(" : ");
            builder.append(info);
            builder.append(" : ");
            builder.append(type.toString());
            String message = builder.toString();
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Scans only fields declared by owner itself, at any access level. A field must match the name
     * and be exactly the given type (identity, not assignability). Returns the first match in
     * getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields;
        Field found = null;

        for (Field field : fields = owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                found = field;
                break;
            }
        }

        return found;
    }

    /**
     * Slot 1 starts resolved: cache holds int's Class and strings already holds text, so
     * decodeIndex returns at once and resolveClass returns the cached Class without loading
     * anything. Slots 0, 2, 3 and 4 get String entries with null text, which marks them pending
     * for decodeIndex.
     */
    private static void initTables() {
        String first = "";
        Class intClass = Integer.TYPE;
        String third = "";
        String intName = "java/lang/Integer";
        String fourth = "";
        String fifth = "";
        Object[] table = cache;
        Object[] alias = table;
        table[0] = first;
        alias[1] = intClass;
        // This is the only store into strings. Before it and after it, table and alias both point
        // to cache.
        table = strings;
        table[1] = intName;
        table = cache;
        alias = table;
        table[2] = third;
        alias[3] = fourth;
        table[4] = fifth;
    }

    // Decodes the slot's string in place on first use: the upper bits give the slot,
    // the next six bits pick a shift, and the low 42 bits hold six 7-bit XOR keys.
    private static int decodeIndex(long encoded) {
        // The top 18 bits give the slot, so a key must encode a slot from 0 to 4 or the table
        // reads throw ArrayIndexOutOfBoundsException.
        int index = (int) (encoded >>> 46);
        // Non-null text means the slot was already decoded or was filled in advance, so the work
        // below runs only while the text is still null.
        if (strings[index] != null) {
            return index;
        } else {
            Object entry = cache[index];
            // A slot that is resolved, or null, has no text to decode.
            if (!(entry instanceof String)) {
                return index;
            } else {
                // The default 41 is kept only when the six-bit selector is 63, which no case
                // covers. Example: selector 3 picks a shift of 31.
                int shift = 41;
                switch ((int) (encoded >>> 42 & 63L)) {
                    case 0:
                        shift = 10;
                        break;
                    case 1:
                        shift = 45;
                        break;
                    case 2:
                        shift = 22;
                        break;
                    case 3:
                        shift = 31;
                        break;
                    case 4:
                        shift = 26;
                        break;
                    case 5:
                        shift = 19;
                        break;
                    case 6:
                        shift = 54;
                        break;
                    case 7:
                        shift = 32;
                        break;
                    case 8:
                        shift = 48;
                        break;
                    case 9:
                        shift = 58;
                        break;
                    case 10:
                        shift = 12;
                        break;
                    case 11:
                        shift = 1;
                        break;
                    case 12:
                        shift = 24;
                        break;
                    case 13:
                        shift = 15;
                        break;
                    case 14:
                        shift = 2;
                        break;
                    case 15:
                        shift = 5;
                        break;
                    case 16:
                        shift = 17;
                        break;
                    case 17:
                        shift = 6;
                        break;
                    case 18:
                        shift = 55;
                        break;
                    case 19:
                        shift = 53;
                        break;
                    case 20:
                        shift = 37;
                        break;
                    case 21:
                        shift = 63;
                        break;
                    case 22:
                        shift = 40;
                        break;
                    case 23:
                        shift = 23;
                        break;
                    case 24:
                        shift = 27;
                        break;
                    case 25:
                        shift = 52;
                        break;
                    case 26:
                        shift = 11;
                        break;
                    case 27:
                        shift = 47;
                        break;
                    case 28:
                        shift = 60;
                        break;
                    case 29:
                        shift = 43;
                        break;
                    case 30:
                        shift = 62;
                        break;
                    case 31:
                        shift = 8;
                        break;
                    case 32:
                        shift = 44;
                        break;
                    case 33:
                        shift = 7;
                        break;
                    case 34:
                        shift = 13;
                        break;
                    case 35:
                        shift = 9;
                        break;
                    case 36:
                        shift = 4;
                        break;
                    case 37:
                        shift = 51;
                        break;
                    case 38:
                        shift = 21;
                        break;
                    case 39:
                        shift = 38;
                        break;
                    case 40:
                        shift = 57;
                        break;
                    case 41:
                        shift = 20;
                        break;
                    case 42:
                        shift = 50;
                        break;
                    case 43:
                        shift = 36;
                        break;
                    case 44:
                        shift = 0;
                        break;
                    case 45:
                        shift = 56;
                        break;
                    case 46:
                        shift = 39;
                        break;
                    case 47:
                        shift = 18;
                        break;
                    case 48:
                        shift = 29;
                        break;
                    case 49:
                        shift = 42;
                        break;
                    case 50:
                        shift = 16;
                        break;
                    case 51:
                        shift = 49;
                        break;
                    case 52:
                        shift = 46;
                        break;
                    case 53:
                        shift = 61;
                        break;
                    case 54:
                        shift = 34;
                        break;
                    case 55:
                        shift = 28;
                        break;
                    case 56:
                        shift = 14;
                        break;
                    case 57:
                        shift = 59;
                        break;
                    case 58:
                        shift = 33;
                        break;
                    case 59:
                        shift = 25;
                        break;
                    case 60:
                        shift = 30;
                        break;
                    case 61:
                        shift = 35;
                        break;
                    case 62:
                        shift = 3;
                }

                int offset = shift;
                int[] keys = new int[6];

                for (int i = 0; i < 6; ++i) {
                    // Keys are read from the most significant end: i = 0 takes bits 35 to 41 and i
                    // = 5 takes bits 0 to 6. Each key is reduced by the offset modulo 128. Offsets
                    // are at most 63, so adding 128 once is enough. Example: field 5 with offset
                    // 10 gives -5, which becomes 123.
                    int key = (int) (encoded >>> 7 * (5 - i) & 127L);
                    key -= offset;
                    if (key < 0) {
                        key += 128;
                    }

                    keys[i] = key;
                }

                // toCharArray returns a fresh copy, so the String held in cache is left as it is.
                // chars and source are the same array, edited in place.
                char[] chars = ((String) entry).toCharArray();
                char[] source = chars;

                for (int i = 0; i < chars.length; ++i) {
                    // Keys repeat every six characters, so character 7 uses keys[1].
                    int key = keys[i % keys.length];
                    // A zero key stops decoding at that point and leaves the remaining characters
                    // unchanged.
                    if (key == 0) {
                        break;
                    }

                    chars[i] = (char) (source[i] ^ key);
                }

                // Only strings is written. cache keeps its String, so the resolve methods still
                // see the slot as pending and resolve it next.
                strings[index] = new String(source);
                return index;
            }
        }
    }

    /**
     * Scans only methods declared by owner itself. A method must match the name, the exact return
     * type and the parameter count, and then each parameter type by identity. Returns the first
     * match in getDeclaredMethods order, or null. paramTypes must hold at least paramCount
     * entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods;
        Method found = null;

        for (Method method : (methods = owner.getDeclaredMethods())) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameters;
                if ((parameters = method.getParameterTypes()).length == paramCount) {
                    boolean matches = true;

                    for (int i = 0; i < paramCount; ++i) {
                        if (parameters[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        found = method;
                        break;
                    }
                }
            }
        }

        return found;
    }

    // Throws the given throwable unchanged, checked or not.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable is thrown without a throws clause. The
        // RuntimeException return type only lets callers write throw rethrow(...) so the compiler
        // sees that control ends there.
        throw (T) thrown;
    }

    /**
     * Builds its call site once in LinkCell slot 0, using the bootstrap handle, this class's
     * lookup, a name and the (int,long)String type. On a LinkageError the error itself is stored,
     * so this call and every later one rethrow it instead of retrying.
     */
    private static String stringSiteA(int id, long key) {
        LinkCell cell = (LinkCell) LinkCell.cells.get(0);
        if (cell == null) {
            Object missing = null;

            try {
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) missing);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, missing, error);
            }
        }

        try {
            // invokeExact needs an exact type match. The (String) cast and the int and long
            // arguments give the type (int,long)String, which site has already checked against the
            // target.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Caches in LinkCell slot 1 a handle to a static method of this class with type
     * (Lookup,String,MethodType)CallSite. failure turns a ReflectiveOperationException into a
     * matching LinkageError, and any stored error is thrown from get on this call and on later
     * ones.
     */
    private static MethodHandle bootstrapHandle() {
        Object missing = null;
        LinkCell cell = (LinkCell) LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker.class, "", bootstrapType()), (LinkageError) missing);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, missing, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, missing, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Builds the type (MethodHandles.Lookup, String, MethodType) returning CallSite, which matches
     * bootstrap's parameters and return type.
     */
    private static MethodType bootstrapType() {
        Class lookupClass = MethodHandles.Lookup.class;
        Class nameClass = String.class;
        Class typeClass = MethodType.class;
        Class siteClass = CallSite.class;
        Class returnClass = siteClass;
        Class thirdParam = typeClass;
        Class secondParam = nameClass;
        Class firstParam = lookupClass;
        Class[] parameters = new Class[]{firstParam, secondParam, thirdParam};
        return MethodType.methodType(returnClass, parameters);
    }

    /**
     * Builds the type (int, long) returning String, which both string call sites must have.
     */
    private static MethodType stringSiteType() {
        Class idClass = Integer.TYPE;
        Class keyClass = Long.TYPE;
        Class stringClass = String.class;
        Class returnClass = stringClass;
        Class secondParam = keyClass;
        Class firstParam = idClass;
        Class[] parameters = new Class[]{firstParam, secondParam};
        return MethodType.methodType(returnClass, parameters);
    }

    /**
     * Works like stringSiteA but uses its own slot 2, so the two keep separate call sites even
     * when called with the same id and key.
     */
    private static String stringSiteB(int id, long key) {
        LinkCell cell = (LinkCell) LinkCell.cells.get(2);
        if (cell == null) {
            Object missing = null;

            try {
                cell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) missing);
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, missing, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Caches in LinkCell slot 3 a handle to a static method of this class with invokeBootstrap's
     * type. bootstrap binds the first four arguments of this handle. Errors are stored and
     * rethrown the same way as in bootstrapHandle.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Object missing = null;
        LinkCell cell = (LinkCell) LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, MethodHandles.lookup().findStatic(DynamicLinker.class, "", invokeBootstrapType()), (LinkageError) missing);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(3, missing, LinkCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkCell.keep(3, missing, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Builds the type (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object,
     * which matches invokeBootstrap's signature.
     */
    private static MethodType invokeBootstrapType() {
        Class lookupClass = MethodHandles.Lookup.class;
        Class siteClass = MutableCallSite.class;
        Class infoClass = String.class;
        Class typeClass = MethodType.class;
        Class argsClass = Object[].class;
        Class objectClass = Object.class;
        Class returnClass = objectClass;
        Class fifthParam = argsClass;
        Class fourthParam = typeClass;
        Class thirdParam = infoClass;
        Class secondParam = siteClass;
        Class firstParam = lookupClass;
        Class[] parameters = new Class[]{firstParam, secondParam, thirdParam, fourthParam, fifthParam};
        return MethodType.methodType(returnClass, parameters);
    }


    /**
     * Holds either a value or the LinkageError raised while making it. cells has four slots,
     * indexes 0 to 3, one per lazily built item above.
     */
    private final static class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell stored win. A thread that lost the race gets the
         * winner's cell back, so all callers share one value or one error.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown as the same object on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2],
         * the requested MethodType. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstraps that take at least two parameters with a Lookup first. The
         * result passes through an identity handle for the class in arguments[2], so a value of
         * the wrong type fails and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class type = (Class)arguments[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other type becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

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

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
        }

        /**
         * Throws the given throwable unchanged, checked or not, the same way rethrow does.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
