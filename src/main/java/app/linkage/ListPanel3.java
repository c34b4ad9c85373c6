/*
 * A list screen reports a fixed default height of 55 and a content height that grows with its item
 * count, and it obtains its title text through a lazily linked call site rather than a literal.
 * getTitle calls siteString, which on first use gets a bootstrap handle, builds a call site
 * through CallSiteLinkage.site, and stores the outcome, success or LinkageError, in a slot of the
 * shared cells array that every later call reuses. The other path, bootstrap with bootstrapInvoke,
 * builds a MutableCallSite whose first call resolves a field or method from a long key through
 * resolveHandle and then retargets the site to that member. Member resolution uses decodeName to
 * decode entries of resolvedCache and resolvedNames, parses the owner, name and types from them,
 * searches superclasses and interfaces, and replaces the cache slot with the Field or Method
 * found. The static initializer must fill resolvedCache before any lookup runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/** lista de elementos cuya altura crece con su número */
public class ListPanel3 extends BaseScreen {
    /**
     * Throws any Throwable without declaring it by casting to the inferred type parameter; the
     * RuntimeException return type lets callers write "throw rethrow(x)" so the compiler treats
     * the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }



    /**
     * Returns the invoker handle cached in slot 0 of CallSiteLinkage.cells; the first stored
     * result wins, and a failed lookup is stored as a LinkageError that get() rethrows on this and
     * every later call.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        CallSiteLinkage linkage = ListPanel3.CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The lookup uses bootstrapInvokeType, so the target must be a static method of
                // this class with exactly that signature.
                MethodHandle created = MethodHandles.lookup().findStatic(ListPanel3.class, "", bootstrapInvokeType());
                linkage = ListPanel3.CallSiteLinkage.keep(0, created, null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into matching LinkageError subtypes so that the
                // cached failure behaves like a JVM linkage error.
                linkage = ListPanel3.CallSiteLinkage.keep(0, null, ListPanel3.CallSiteLinkage.failure(error));
            } catch (LinkageError link) {
                linkage = ListPanel3.CallSiteLinkage.keep(0, null, link);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Builds (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
     * bootstrapInvoke; bootstrap binds the first four and collects the call arguments into the
     * array.
     */
    private static MethodType bootstrapInvokeType() {
        Class<?>[] arguments = new Class<?>[5];
        arguments[0] = MethodHandles.Lookup.class;
        arguments[1] = MutableCallSite.class;
        arguments[2] = String.class;
        arguments[3] = MethodType.class;

        arguments[4] = Object[].class;
        return MethodType.methodType(Object.class, arguments);
    }

    /**
     * Runs on the first call of a site built by bootstrap: values holds that call's arguments and
     * its last element must be a Long key, or the cast fails; it resolves the member, relinks the
     * site so later calls go straight to it, then performs this call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
                                         MethodType type, Object[] values) {
        try {
            MethodHandle target = ListPanel3.resolveHandle(lookup, callSite,
                name, type, ((Long) values[values.length - 1]).longValue());

            // explicitCastArguments adapts the resolved handle to the site's declared type,
            // because setTarget demands an exact type match.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            // asSpreader turns the array back into positional arguments, key included; the
            // trailing long parameter added by resolveHandle absorbs that key.
            return (Object) target.asSpreader(Object[].class, values.length).invoke(values);
        } catch (Throwable thrown) {

            // Checked exceptions from the invoked member escape unchanged instead of being
            // wrapped.
            throw ListPanel3.rethrow(thrown);
        }
    }

    // la primera letra del nombre indica el tipo de acceso: campos (255, 243, 87, 238) o métodos
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                             String name, MethodType type, long key) {

        // The name must be non-empty; charAt runs before the try, so an empty name throws
        // StringIndexOutOfBoundsException directly to the caller.
        char code = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        Class<?> owner = null;
        String memberName = null;



        try {

            if (code != (char) 255 && code != (char) 243 && code != (char) 87 && code != (char) 238) {
                // The reflected Method supplies the owner, name and exact parameter and return
                // types, so the rebuilt MethodType matches its signature.
                method = ListPanel3.resolveMethod(key);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(),
                                        method.getParameterTypes());

                // Code 224 selects findVirtual and 122 selects findStatic; every other non-field
                // code uses findSpecial with owner as the special caller, which needs private
                // access to owner.
                if (code == (char) 224) handle = lookup.findVirtual(owner, memberName, methodType);
                else if (code == (char) 122) handle = lookup.findStatic(owner, memberName, methodType);
                else handle = lookup.findSpecial(owner, memberName, methodType, owner);

            } else // field instruction

			{
			    field = ListPanel3.resolveField(key);
                owner = field.getDeclaringClass();
                memberName = field.getName();

                Class<?> fieldClass = field.getType();

                // 255 gives an instance getter, 243 an instance setter, 87 a static getter, and
                // the remaining code 238 a static setter.
                if (code == (char) 255) handle = lookup.findGetter(owner, memberName, fieldClass);
                else if (code == (char) 243) handle = lookup.findSetter(owner, memberName, fieldClass);
                else if (code == (char) 87) handle = lookup.findStaticGetter(owner, memberName, fieldClass);
                else handle = lookup.findStaticSetter(owner, memberName, fieldClass);
            }


            // Inserts an ignored long at the last parameter position so the handle accepts the
            // trailing key; for example, a static getter ()int under a site type (long)int has
            // parameterCount 1, so the long goes in at index 0, giving (long)int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

        } catch (Exception error) {
            // The message holds the exception class, the Field or Method reached (if any) and the
            // exception text; the exception is not chained as a cause.
            StringBuilder text = new StringBuilder();
            text.append(error.getClass().getName()).append(" : ").
                 append(field != null? field.toString() : (method != null? method.toString() : " null ")).
                 append(" : ").append(error.toString());
            throw new RuntimeException(text.toString());
        }
    }

    /**
     * Creates a MutableCallSite whose initial target binds lookup, the site, the name and the type
     * in front of bootstrapInvoke and collects the call arguments into its array, so the first
     * call resolves and relinks the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String originalName, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle target = ListPanel3.bootstrapInvokeHandle();

            // asCollector gathers exactly type.parameterCount() trailing arguments into the
            // Object[] parameter.
            MethodHandle collector = target.asCollector(Object[].class, type.parameterCount());

            // Once the first four arguments are bound, the handle takes only the collected
            // arguments, so after the cast it has the site's shape.
            target = MethodHandles.insertArguments(collector, 0, lookup, callSite, originalName, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception error) {
            // The error text carries the name and the call-site type, with the original failure
            // kept as its cause.
            StringBuilder text = new StringBuilder();
             text.append("").append(" : ").append(originalName).append(" : ").
                  append(type.toString());
            throw new RuntimeException(text.toString(), error);
        }

        return callSite;
    }

    /**
     * Holds either a linked value or the LinkageError from a failed attempt, one per slot of
     * cells, so each slot's outcome is fixed after the first attempt, as the JVM does for call
     * sites.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the invoker handle, slot 1 the title call site, and slot 2 the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<ListPanel3.CallSiteLinkage> cells =
                                                            new AtomicReferenceArray<>(3);
                 final Object value;
                 final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
             this.value = value;
             this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so racing threads all receive the first
         * stored result through the re-read.
         */
        static ListPanel3.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ListPanel3.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * The stored error is rethrown on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) throw error;

            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * expected MethodType; Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object returned = bootstrap.invokeWithArguments(arguments);

                if (!(returned instanceof CallSite)) throw new ClassCastException();
                else
                if (!((CallSite) returned).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return returned;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, runs it, and
         * converts the result to the class in arguments[2] through an identity handle, so a
         * mismatched value fails during that call.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                        throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).
                    invoke(bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError that is already the cause; otherwise it maps IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the cause set to the underlying cause or to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                 return (LinkageError) thrown.getCause();

             LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
             if (thrown instanceof IllegalAccessException)
                 error = new IllegalAccessError(thrown.getMessage());

             if (thrown instanceof NoSuchMethodException)
                 error = new NoSuchMethodError(thrown.getMessage());

             if (thrown instanceof NoSuchFieldException)
                 error = new NoSuchFieldError(thrown.getMessage());

             error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
             return error;
        }

        /**
         * The same unchecked rethrow as rethrow, used by siteString.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }



    private ArrayList<NullComponent> items = new ArrayList<NullComponent>();

    public ListPanel3() {
        super(ClassBoundEntry.class);
    }

    @Override
    public String getTitle() {
        // The two arguments are passed to the linked target, which produces the title.
        String result = ListPanel3.siteString(3653, 285243204298364L);
        return result;
    }

    @Override
    public void refresh() {
    }

    @Override
    public double defaultHeight() {
        // Matches the 55.0 that contentHeight returns for an empty list.
        return 55.0;
    }

    @Override
    public double contentHeight() {
        // Allows 25 plus 30 per item; 3 items give 25 + 90 = 115, while 1 item gives 55, the same
        // as the empty case, so height only grows from two items on.
        int count = items.size();

        if (count == 0) return 55.0;
        else return  25 + (count * 30);
    }

    /**
     * Links slot 1 once through site, using the bootstrap handle, an empty name and siteType, then
     * calls the target with invokeExact, so the argument types must exactly match (int,
     * long)String or a WrongMethodTypeException follows.
     */
    private static String siteString(int p0, long p1) {
        CallSiteLinkage linkage = ListPanel3.CallSiteLinkage.cells.get(1);
        if (linkage == null) {

        try { linkage = ListPanel3.CallSiteLinkage.keep(1, ListPanel3.CallSiteLinkage.site(
        ListPanel3.bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {

        // The failure is cached so later calls rethrow the same error without trying to link
        // again.
        linkage = ListPanel3.CallSiteLinkage.keep(1, null, error);
        }}

        try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
        // pass rethrows whatever the target threw, checked or not, without wrapping it.
        throw ListPanel3.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Must match the static types of the invokeExact call in siteString, since that call does not
     * convert.
     */
    private static MethodType siteType() {
    Class<?>[] arguments = new Class<?>[2];
    arguments[0] = int.class;
    arguments[1] = long.class;


    return MethodType.methodType(String.class, arguments);
    }

    /**
     * Works like bootstrapInvokeHandle but uses slot 2 and the standard bootstrap shape (Lookup,
     * String, MethodType)CallSite.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle created = MethodHandles.lookup().findStatic(ListPanel3.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(2, created, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError link) {
                linkage = CallSiteLinkage.keep(2, null, link);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arguments = new Class<?>[3];
        arguments[0] = MethodHandles.Lookup.class;
        arguments[1] = String.class;
        arguments[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, arguments);
    }


    /**
     * decodeName picks the slot; a String placeholder is replaced by the class loaded from its
     * decoded name, so loading happens once, and any other slot is cast straight to Class, as with
     * the int.class entry from fillCache.
     */
    private static java.lang.Class resolveClass(long key) {
        java.lang.Object cache = null;
        Class<?> foundClass = null;
        int cachePosition = decodeName(key);

        try {
            cache = resolvedCache[cachePosition];
            if (cache instanceof String) {
                                // Any failure becomes a RuntimeException carrying only the text of
                                // the original exception.
                                foundClass = Class.forName(resolvedNames[cachePosition]);
                resolvedCache[cachePosition] = foundClass;
                return foundClass;
            }

        } catch (Exception error) {
            throw new RuntimeException(error.toString());
        }


                return (Class) cache;
    }

    /**
     * Matches the exact name and the exact field type by identity, returning the first in
     * getDeclaredFields order.
     */
    private static Field findDeclaredField(java.lang.Class fClass, String fieldName, java.lang.Class fieldClass) {
              Field[] fields = fClass.getDeclaredFields();
              for (int i = 0; i < fields.length; i++)
                   if (fields[i].getName().equals(fieldName) && fields[i].getType() == fieldClass)
                       return fields[i];
              return null;
    }

    /**
     * Checks the class's own fields, then each interface recursively, depth-first in declaration
     * order; superclasses are left to resolveField.
     */
    private static Field findInheritedField(java.lang.Class itemClass, String itemName, java.lang.Class itemClass2) {
        Field result = findDeclaredField(itemClass, itemName, itemClass2);
        if (result != null) return result;

        Class<?> interfaces[] = itemClass.getInterfaces();
        if (interfaces != null)
            for (int t = 0; t < interfaces.length; t++) {
                result = findInheritedField(interfaces[t], itemName, itemClass2);
                if (result != null) return result;
            }
        return null;
    }

    /**
     * Each slot holds a String placeholder until it is resolved to a Class, Field or Method;
     * resolvedNames holds the decoded text per slot, filled lazily by decodeName.
     */
    private static final java.lang.Object[] resolvedCache = new java.lang.Object[5];
    private static final java.lang.String[] resolvedNames = new java.lang.String[5];

    static {
        // Must run before any resolver, because they all read these slots.
        fillCache();
    }

    private static void fillCache() {
        // Slot 1 is already a Class and its name entry is set, so decodeName returns at once for
        // it and resolveClass returns it without loading.
        java.lang.Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // descifra el nombre guardado en la posición que indica la clave y devuelve esa posición
    private static int decodeName(long x) {
        final byte[] UNBASE = {
                                 (byte) 38, (byte) 54, ( byte) 9, (byte)59, (byte) 37,
                                 (byte) 29, (byte) 2, (byte)43, (byte)39, (byte)13,
                                 (byte) 56, (byte) 26, (byte)60, (byte)32, (byte)20,
                                 (byte) 23, (byte) 33, (byte)18, (byte) 58, (byte)35,
                                 (byte) 1, (byte) 4, (byte) 17, (byte)46, (byte)31,
                                 (byte) 25, (byte) 21, (byte)47, (byte)49, (byte)63,
                                 (byte) 62, (byte) 61, (byte) 7, (byte) 0, (byte) 22,
                                 (byte) 36, (byte) 45, (byte) 19, (byte) 42, (byte)50,
                                 (byte) 12, (byte) 34, (byte) 44, (byte) 11, (byte)10,
                                 (byte) 40, (byte) 3, (byte) 57, (byte) 14, (byte)27,
                                 (byte) 28, (byte) 24, (byte) 55, (byte) 6, (byte)51,
                                 (byte) 5, (byte) 41, (byte) 30, (byte)48, (byte)16,
                                 (byte) 8, (byte) 52,  (byte)15, (byte) 53
                             };
        // The bits from 46 upward give the slot index, the six bits from bit 42 pick a UNBASE
        // entry, and the low 42 bits hold six 7-bit groups.
        int tag = (int) (x >>> 46), shift = (int) ((x >>> 42) & 63);
        // A slot whose name is already decoded returns at once, so decoding happens only on first
        // use.
        if (resolvedNames[tag] != null) return tag;
        Object cache = resolvedCache[tag];
        if (cache instanceof String) {
            int codedLength = 6, base = UNBASE[shift], shifts[] = new int[codedLength];
            for (int t = 0; t < codedLength; t++) {
                 // Each group, highest first, minus base and wrapped into 0..127, becomes an XOR
                 // value; for example, a group of 5 with a base of 9 gives -4, which wraps to 124.
                 int next = (int) ((x >>> (7 * ((codedLength - 1) - t))) & 127) - base;
                 shifts[t] = next < 0 ? (128 + next) : next;
            }
            char[] coded = ((String) cache).toCharArray();
            for (int t = 0; t < coded.length; t++) {
                 int next = shifts[t % shifts.length];
                 // XOR values repeat every six characters; a zero value stops the loop and leaves
                 // the remaining characters as stored.
                 if (next == 0) break;
                 coded[t] ^= next;
            }
            resolvedNames[tag] = new String(coded);
        }
        return tag;
    }

    /**
     * The decoded text has three parts separated by char 8: the base-36 key of the owner class,
     * the field name, and the base-36 key of the field type. The field is searched in the owner,
     * then its interfaces, then each superclass in turn, and the Field found is cached in the
     * slot.
     */
    private static java.lang.reflect.Field resolveField(long key) {
        java.lang.Object cache;
        java.lang.reflect.Field foundField;
        int cachePosition = decodeName(key);
        int fromPosition = 0, toPosition;
        java.lang.String cacheName = null, itemName = null;
        java.lang.Class itemClass = null, itemClass2 = null;

        

        cache = resolvedCache[cachePosition];
        if (cache instanceof String) {
            cacheName = resolvedNames[cachePosition];
            // indexOf with an int argument looks for the character whose code is 8, the separator.
            toPosition = cacheName.indexOf(8);
            itemClass = resolveClass(java.lang.Long.parseLong(cacheName.substring(fromPosition, toPosition), 36));
            fromPosition = toPosition + 1;
            toPosition = cacheName.indexOf(8, fromPosition);
            itemName = cacheName.substring(fromPosition, toPosition);
            toPosition++;

            
            itemClass2 = resolveClass(java.lang.Long.parseLong(cacheName.substring(toPosition), 36));
        } else return (java.lang.reflect.Field) cache;

        java.lang.Class parentClass = itemClass;
        while (true) {
                foundField = findDeclaredField(parentClass, itemName, itemClass2);
                if (foundField != null) {
                    resolvedCache[cachePosition] = foundField;
                    return foundField;
                }
                java.lang.Class interfaces[] = parentClass.getInterfaces();
                if (interfaces != null)
                    for (int t = 0; t < interfaces.length; t++) {
                        foundField = findInheritedField(interfaces[t], itemName, itemClass2);
                        if (foundField != null) {
                           resolvedCache[cachePosition] = foundField;
                           return foundField;
                        }
                    }

                // The check runs after Object itself has been searched, so reaching Object with no
                // match throws.
                if (parentClass.getName().equals("java.lang.Object")) {
                    java.lang.StringBuffer errorText = new java.lang.StringBuffer();
                    errorText.append("NoSuchFieldException in ").append(itemClass.getName()).append(' ').
                    append(itemClass2.getName()).append(' ').append(itemName);
                    throw new java.lang.RuntimeException(errorText.toString());
                }
                parentClass = parentClass.getSuperclass();
                // When there is no superclass, as for an interface, the search goes on in the
                // class stored under that fixed key.
                if (parentClass == null) parentClass = resolveClass(243100646169231L);
        }
    }

    /**
     * The decoded text is the owner key and the name, then one base-36 key per parameter and a
     * final return-type key, each followed by char 8; for owner␈name␈A␈B␈R␈ the count is 3, giving
     * parameters A and B and return type R.
     */
    private static java.lang.reflect.Method resolveMethod(long key) {
        java.lang.Object cache;
        java.lang.Class parentClass = null;
        java.lang.String itemName = null;
        java.lang.Class parameters2[] = null;
        int cachePosition = decodeName(key);

        int fromPosition = 0, toPosition;
        java.lang.String cacheName = null;
        java.lang.Class itemClass = null;
        java.lang.Class returnClass = null;
        java.lang.reflect.Method foundMethod;

        

        cache = resolvedCache[cachePosition];
        if (cache instanceof String) {
            cacheName = resolvedNames[cachePosition];
            toPosition = cacheName.indexOf(8);
            itemClass = resolveClass(java.lang.Long.parseLong(cacheName.substring(fromPosition, toPosition), 36));
            fromPosition = toPosition + 1;
            toPosition = cacheName.indexOf(8, fromPosition);
            itemName = cacheName.substring(fromPosition, toPosition);
            int nameEnd = toPosition;
            int count = -1;
            do { count++; toPosition++; }
            while ((toPosition = cacheName.indexOf(8, toPosition)) > -1);
            parameters2 = new java.lang.Class[count - 1];
            toPosition = nameEnd + 1;

            // primero vienen los tipos de los parámetros; el último es el tipo de retorno
            for (int t = 0; t < count; t++) {
                 fromPosition = cacheName.indexOf(8, toPosition);
                 returnClass = resolveClass(java.lang.Long.parseLong(cacheName.substring(toPosition, fromPosition), 36));
                 if (t < parameters2.length) parameters2[t] = returnClass;
                 toPosition = fromPosition + 1;
            }
        } else return (java.lang.reflect.Method) cache;

        parentClass = itemClass;
        while (true) {
               // The first pass looks only at methods declared along the superclass chain.
               foundMethod = findDeclaredMethod(parentClass, itemName, returnClass, parameters2.length, parameters2);
               if (foundMethod != null) {
                   resolvedCache[cachePosition] = foundMethod;
                   return foundMethod;
               }

            if (parentClass.getName().equals("java.lang.Object")) break;

            parentClass = parentClass.getSuperclass();
            if (parentClass == null) {
                resolveClass(243100646169231L);
                break;
            }
        }
        // The second pass walks the same chain again, searching each level's interfaces
        // recursively.
        parentClass = itemClass;
        while (true) {
                java.lang.Class interfaces[] = parentClass.getInterfaces();
                if (interfaces != null)
                    for (int t = 0; t < interfaces.length; t++) {
                         foundMethod = findInheritedMethod(interfaces[t], itemName, returnClass,
                                                                    parameters2.length, parameters2);
                         if (foundMethod != null) {
                             resolvedCache[cachePosition] = foundMethod;
                             return foundMethod;
                         }
                    }

                if (parentClass.getName().equals("java.lang.Object")) break;
                parentClass = parentClass.getSuperclass();
                if (parentClass == null) parentClass = resolveClass(243100646169231L);
        }
        // The message lists the owner, return type, name and parameter types of the method that
        // was not found.
        java.lang.StringBuffer errorText = new java.lang.StringBuffer();
        errorText.append("NoSuchMethodException in ").append(itemClass.getName()).append(' ').
        append(returnClass.getName()).append(' ').append(itemName).append('(');
        for (int t = 0; t < parameters2.length; t++) {
             errorText.append(parameters2[t].getName());
             if (t + 1 < parameters2.length) errorText.append(", ");
        }
        errorText.append(')');
        throw new java.lang.RuntimeException(errorText.toString());
    }

    /**
     * Matches by name, exact return class, parameter count, and each parameter class by identity
     * in order, returning the first match in getDeclaredMethods order.
     */
    private static java.lang.reflect.Method findDeclaredMethod(java.lang.Class itemClass, String methodName, java.lang.Class resultClass,
                                                               int count, java.lang.Class parameters[]) {

              java.lang.reflect.Method[] methods = itemClass.getDeclaredMethods();
              for (int i = 0; i < methods.length; i++) {
                   if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == resultClass) {
                       java.lang.Class methodParameters[] = methods[i].getParameterTypes();
                       if (methodParameters.length == count) {
                           boolean ok = true;
                           for (int t = 0; t < count; t++)
                                if (methodParameters[t] != parameters[t]) {
                                    ok = false;
                                    break;
                                }
                           if (ok) return methods[i];
                       }
                   }
           }
           return null;
    }

    /**
     * Checks the given type's own methods, then each superinterface recursively, depth-first in
     * declaration order.
     */
    private static java.lang.reflect.Method findInheritedMethod(java.lang.Class itemClass, String itemName, java.lang.Class itemClass2,
                                                               int count2, java.lang.Class parameters2[]) {
        java.lang.reflect.Method result = null;
        {
            result = findDeclaredMethod(itemClass, itemName, itemClass2, count2, parameters2);
            if (result != null) return result;

            java.lang.Class interfaces[] = itemClass.getInterfaces();
            if (interfaces != null)
                for (int t = 0; t < interfaces.length; t++) {
                     result = findInheritedMethod(interfaces[t], itemName, itemClass2, count2, parameters2);
                     if (result != null) return result;
                }

        return null;
        }
    }
}
