/*
 * Wraps a group of member bindings behind pairs of static and private methods, each of which
 * reads, writes or invokes through one binding with a single receiver-like argument. The
 * constructor creates every binding from a name string returned by a constantStringN method. That
 * method lazily links a call site held in the shared Linkage cell table and invokes it with an
 * index and a key. The static half resolves classes, fields and methods from packed long keys.
 * decodeIndex turns a key into a slot of the parallel objectCache and nameCache arrays and decodes
 * that slot's string once; the resolvers then replace the string in objectCache with the
 * reflective object they find. resolveHandle, invokeSite and bootstrapCallSite turn those results
 * into method handles on a MutableCallSite. Which bindings exist depends on the running Java major
 * version and on Flags.enabled.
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
 * The binding factories newTypedBinding, newVarargsBinding and newStaticMethodBinding are called
 * unqualified and are not declared here, so they come from AbstractBridge or its supertypes. Every
 * instance binding field depends on them.
 */
public class HandleAccessor2 extends AbstractBridge {

    /**
     * objectCache and nameCache are parallel arrays indexed by the slot decodeIndex computes. An
     * objectCache entry starts as an encoded String and is replaced by the resolved Class, Field
     * or Method. The matching nameCache entry stays null until the string has been decoded. The
     * arrays have five slots, so a key whose top bits give 5 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * A non-null entry here marks its slot as already decoded. decodeIndex checks this first so
     * that it never decodes a string a second time.
     */
    private static final String[] nameCache = new String[5];
    static {
        // Runs before any static method, so the caches are filled before the first resolveClass,
        // resolveField or resolveMethod call reads them.
        initTables();
    }

    private static void initTables() {
        objectCache[0] = "";
        // Slot 1 holds a Class from the start and already has a name. decodeIndex therefore
        // returns at once for it, and resolveClass returns int.class without calling
        // Class.forName, which cannot load primitive types.
        objectCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    // Decodes the cached entry selected by the key in place and returns its slot.
    private static int decodeIndex(long offset) {
        // The slot index is taken from bits 46 to 63 of the key, by an unsigned shift. For
        // example, a key with only bit 47 set gives slot 2.
        int position = (int) (offset >>> 46);
        // Once a slot has been decoded, later calls skip the work and only return its index. This
        // keeps the decode to one pass per slot.
        if (nameCache[position] != null) {
            return position;
        }
        Object cached = objectCache[position];
        // A slot whose cache already holds a resolved object, or a non-String preset such as
        // int.class, has nothing to decode.
        if (!(cached instanceof String)) {
            return position;
        }
        int mask;
        // Bits 42 to 47 of the key choose one of 64 cases of the switch below. The default branch
        // covers value 63. Bits 46 and 47 therefore feed both this selector and the slot index.
        int offset2 = (int) ((offset >>> 42) & ((1L << 6) - 1));
        switch (offset2) {
                case 0:
                mask = 27;
                break;
                case 1:
                mask = 39;
                break;
                case 2:
                mask = 8;
                break;
                case 3:
                mask = 16;
                break;
                case 4:
                mask = 5;
                break;
                case 5:
                mask = 12;
                break;
                case 6:
                mask = 38;
                break;
                case 7:
                mask = 60;
                break;
                case 8:
                mask = 10;
                break;
                case 9:
                mask = 37;
                break;
                case 10:
                mask = 50;
                break;
                case 11:
                mask = 43;
                break;
                case 12:
                mask = 48;
                break;
                case 13:
                mask = 21;
                break;
                case 14:
                mask = 47;
                break;
                case 15:
                mask = 31;
                break;
                case 16:
                mask = 28;
                break;
                case 17:
                mask = 24;
                break;
                case 18:
                mask = 57;
                break;
                case 19:
                mask = 63;
                break;
                case 20:
                mask = 14;
                break;
                case 21:
                mask = 32;
                break;
                case 22:
                mask = 15;
                break;
                case 23:
                mask = 13;
                break;
                case 24:
                mask = 53;
                break;
                case 25:
                mask = 59;
                break;
                case 26:
                mask = 41;
                break;
                case 27:
                mask = 17;
                break;
                case 28:
                mask = 46;
                break;
                case 29:
                mask = 35;
                break;
                case 30:
                mask = 1;
                break;
                case 31:
                mask = 49;
                break;
                case 32:
                mask = 62;
                break;
                case 33:
                mask = 6;
                break;
                case 34:
                mask = 54;
                break;
                case 35:
                mask = 23;
                break;
                case 36:
                mask = 56;
                break;
                case 37:
                mask = 3;
                break;
                case 38:
                mask = 25;
                break;
                case 39:
                mask = 20;
                break;
                case 40:
                mask = 42;
                break;
                case 41:
                mask = 58;
                break;
                case 42:
                mask = 2;
                break;
                case 43:
                mask = 51;
                break;
                case 44:
                mask = 4;
                break;
                case 45:
                mask = 0;
                break;
                case 46:
                mask = 22;
                break;
                case 47:
                mask = 30;
                break;
                case 48:
                mask = 52;
                break;
                case 49:
                mask = 26;
                break;
                case 50:
                mask = 61;
                break;
                case 51:
                mask = 29;
                break;
                case 52:
                mask = 44;
                break;
                case 53:
                mask = 11;
                break;
                case 54:
                mask = 36;
                break;
                case 55:
                mask = 34;
                break;
                case 56:
                mask = 7;
                break;
                case 57:
                mask = 18;
                break;
                case 58:
                mask = 55;
                break;
                case 59:
                mask = 9;
                break;
                case 60:
                mask = 19;
                break;
                case 61:
                mask = 33;
                break;
                case 62:
                mask = 45;
                break;
                default:
                mask = 40;
                break;
        }
            
        // Six shift values are built from the low 42 bits of the key, seven bits each, taken from
        // the highest group (i = 0, shift 35) down to the lowest (i = 5, shift 0).
        int[] decoded = new int[6];
        for (int i = 0; i < 6; i++) {
          // Each 7-bit group has mask subtracted from it, and a negative result is wrapped into
          // 0..127. For example, a group of 5 with mask 27 gives 5 - 27 = -22, and -22 + 128 =
          // 106.
          int offsetShift = (int) (offset >>> (7 * (5 - i)) & 0x7fL) - mask;
          if (offsetShift < 0) {
            offsetShift += 128;
          }
          decoded[i] = offsetShift;
        }
        // toCharArray gives a fresh copy, so the String held in objectCache is not changed by the
        // XOR loop.
        char[] value = ((String) cached).toCharArray();
        for (int i = 0; i < value.length; i++) {
          // The six shift values repeat over the characters. Character 7 uses decoded[1], because
          // 7 % 6 = 1.
          int offsetShift = decoded[i % decoded.length];
          // A zero shift stops the loop, so every character from that point on keeps its original
          // value. A key group equal to mask produces this zero.
          if (offsetShift == 0) {
            break;
          }
          value[i] = (char) (value[i] ^ offsetShift);
        }
        // Only nameCache is written. objectCache keeps its String, which is how the resolvers
        // recognise a slot they still have to look up.
        nameCache[position] = new String(value);
        return position;
    }

    /**
     * Like the other static methods that take an explicit HandleAccessor2, this forwards to the
     * private instance method of the same name. Each private method passes arg to exactly one
     * binding field and returns its result unchanged.
     */
    static boolean readFlag(HandleAccessor2 instance, Object arg) {
        return instance.readFlag(arg);
    }

    private boolean readFlag(Object arg) {
        // flagReader is a static-method binding on Java 23 and later, and a varargs binding on
        // earlier versions. Both kinds are used here through invokeBoolean.
        return flagReader.invokeBoolean(arg);
    }

    static boolean readSecondFlag(HandleAccessor2 instance, Object arg) {
        return instance.readSecondFlag(arg);
    }

    static Object readResult(HandleAccessor2 instance, Object arg) {
        return instance.readResult(arg);
    }

    /**
     * The private callOptional uses optionalCaller. The constructor assigns that field only when
     * Flags.enabled was false, so this is only usable on instances built in that state.
     */
    static void callOptional(HandleAccessor2 instance, Object arg) {
        instance.callOptional(arg);
    }

    static boolean checkFlag(HandleAccessor2 instance, Object arg) {
        return instance.checkFlag(arg);
    }

    static void callVoid(HandleAccessor2 instance, Object arg) {
        instance.callVoid(arg);
    }

    /**
     * The six double bindings are read with getDouble and written with setDouble. A getter-named
     * field is written by writeGetter in the same way that a setter-named field is read here.
     */
    static double readSetter(HandleAccessor2 instance, Object arg) {
        return instance.readSetter(arg);
    }

    private double readSetter(Object arg) {
        return setter.getDouble(arg);
    }

    static void writeSetter(HandleAccessor2 instance, Object arg, double dvalue) {
        instance.writeSetter(arg, dvalue);
    }

    /**
     * intReader, like flagReader, is built differently on either side of Java 23, but it is always
     * called through invokeInt.
     */
    private int readInt(Object arg) {
        return intReader.invokeInt(arg);
    }
    
    static int readInt(HandleAccessor2 instance, Object arg) {
        return instance.readInt(arg);
    }

    static Object readValue(HandleAccessor2 instance, Object arg) {
        return instance.readValue(arg);
    }

    static double readGetter3(HandleAccessor2 instance, Object arg) {
        return instance.readGetter3(arg);
    }

    static double readSetter2(HandleAccessor2 instance, Object arg) {
        return instance.readSetter2(arg);
    }

    static double readGetter2(HandleAccessor2 instance, Object arg) {
        return instance.readGetter2(arg);
    }

    private double readSetter3(Object arg) {
        return setter3.getDouble(arg);
    }

    static Object readObject(HandleAccessor2 instance, Object arg) {
        return instance.readObject(arg);
    }

    static void writeGetter3(HandleAccessor2 instance, Object arg, double dvalue) {
        instance.writeGetter3(arg, dvalue);
    }

    static Object readType(HandleAccessor2 instance, Object arg) {
        return instance.readType(arg);
    }

    private double readGetter(Object arg) {
        return getter.getDouble(arg);
    }

    private double readGetter2(Object arg) {
        return getter2.getDouble(arg);
    }

    static void writeSetter2(HandleAccessor2 instance, Object arg, double dvalue) {
         instance.writeSetter2(arg, dvalue);
    }

    static double readSetter3(HandleAccessor2 instance, Object arg) {
        return instance.readSetter3(arg);
    }

    /**
     * extraCaller is assigned only on Java 23 and later. On an instance built under an earlier
     * version this field is null.
     */
    private void callExtra(Object arg) {
        extraCaller.perform(arg);
    }

    static void callExtra(HandleAccessor2 instance, Object arg) {
        instance.callExtra(arg);
    }

    static double readGetter(HandleAccessor2 instance, Object arg) {
        return instance.readGetter(arg);
    }

    private void writeSetter2(Object arg, double dvalue) {
        this.setter2.setDouble(arg, dvalue);
    }

    private void writeSetter3(Object arg, double dvalue) {
        this.setter3.setDouble(arg, dvalue);
    }

    private Object readObject(Object arg) {
        return objectReader.getObject(arg);
    }

    private void writeSetter(Object arg, double dvalue) {
        this.setter.setDouble(arg, dvalue);
    }

    private void writeGetter(Object arg, double dvalue) {
        this.getter.setDouble(arg, dvalue);
    }

    /**
     * floatFunction is assigned only on Java 23 and later, where it is created with one float
     * parameter. The float value is passed after arg.
     */
    private float applyFloat(Object arg, float fvalue) {
        return floatFunction.invokeFloat(arg, fvalue);
    }

    /**
     * flagChecker is a typed binding created for boolean.class. It is read with getBoolean, not
     * invoked.
     */
    private boolean checkFlag(Object arg) {
        return flagChecker.getBoolean(arg);
    }

    /**
     * The two arguments are passed on together as one array to the pair binding. See the private
     * invokeWithPair for the call itself.
     */
    static Object invokeWithPair(HandleAccessor2 instance, Object arg, Object arg_inv) {
        return instance.invokeWithPair(arg, arg_inv);
    }

    /**
     * Cell 1 caches the bootstrap method handle. Every constantStringN method calls this while
     * linking its own cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup asks for a static method of this class with bootstrapType, that is,
                // the standard (Lookup, String, MethodType) to CallSite bootstrap shape.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(HandleAccessor2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into a LinkageError and stored. Later calls
                // then rethrow the same error from get() instead of repeating the lookup.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // If another thread stored the cell first, keep returns that thread's Linkage, so all
        // callers see one handle or one error.
        return (MethodHandle) linked.get();
    }

    /**
     * The returned type is the one Linkage.site relies on. Its three arguments are passed
     * positionally as lookup, name and type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    /**
     * The (int, long) to String type is both the call-site type requested from the bootstrap and
     * the exact type that invokeExact in constantStringN must match.
     */
    private static MethodType constantStringType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds, per cell, either a linked value or the LinkageError from linking it, never both.
     * Instances are immutable once stored.
     */
    private static final class Linkage {
        
        /**
         * Has 41 cells. Cell 0 serves constantString0, cells 2 to 39 serve constantString1 to
         * constantString38, cell 1 holds the bootstrap handle and cell 40 holds invokeHandle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(41);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only while the cell is null, so the first stored result wins.
            // A caller that loses the race drops its own Linkage and returns the winner's.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            // A stored error is thrown again on every call. A failed link is therefore never
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are expected in the order lookup, name, type, so args[2] is the MethodType the
         * caller asked for.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type exactly. Otherwise ClassCastException or WrongMethodTypeException is thrown
                // and then wrapped below.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first being Lookup. It returns the
         * handle's result passed through an identity handle of the Class in args[2], which
         * converts the result to that type.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError already present as the cause is returned as it is. No new error is built
         * in that case.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException are separate
            // subclasses, so at most one of these replacements applies. Any other subclass stays
            // an IncompatibleClassChangeError.
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's own cause when it has one, and otherwise the
            // exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * The unchecked cast to T is erased, so the throwable leaves unchanged, checked or not,
         * and is not wrapped. The RuntimeException return type only lets callers write throw
         * pass(x). That throw is never reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * These initializers run after super(Constants.ownerType) returns and before the constructor
     * body. Their bindings therefore exist whatever the Java version. Indices 2563 to 2569 go to
     * constantString0 to constantString6.
     */
    private final CallSiteHolder pairInvoker = newVarargsBinding(constantString0(2563, 318194975246606L), false,
            void.class, Constants.pairFirstType, Constants.linkedType);

    private final Accessor2 objectGetter = newTypedBinding(constantString1(2564, 318194975246606L), true,
            Constants.objectFieldType);

    private final Accessor2 typeGetter = newTypedBinding(constantString2(2565, 318194975246606L), true,
            Constants.sharedFieldType);

    private final Accessor2 objectReader = newTypedBinding(constantString3(2566, 318194975246606L), true,
            Constants.readerFieldType);

    private final Accessor2 valueGetter = newTypedBinding(constantString4(2567, 318194975246606L), true,
            Constants.sharedFieldType);

    private final Accessor2 otherGetter = newTypedBinding(constantString5(2568, 318194975246606L), true,
            Constants.otherFieldType);

    private final Accessor2 flagChecker = newTypedBinding(constantString6(2569, 318194975246606L), true,
            boolean.class);

    /**
     * The blank finals from here to floatReader are assigned in every constructor path except
     * indexedCaller's group. The non-final bindings below are assigned only on some paths.
     */
    private final Accessor2 setter2;

    private final Accessor2 setter;

    private final Accessor2 setter3;

    private final Accessor2 getter;

    private final Accessor2 getter2;

    private final Accessor2 getter3;

    private final CallSiteHolder voidCaller;

    private final CallSiteHolder argumentCaller;

    private final CallSiteHolder resultReader;

    private final CallSiteHolder elementReader;

    private final CallSiteHolder secondResultReader;

    private final CallSiteHolder linkedReader;

    private final CallSiteHolder flagReader;

    private final CallSiteHolder intReader;

    private final CallSiteHolder secondFlagReader;

    private final CallSiteHolder secondIntReader;

    private final CallSiteHolder floatReader;

    /**
     * Assigned only when Flags.enabled is false at construction.
     */
    private CallSiteHolder optionalCaller;

    /**
     * Assigned only below Java 23.
     */
    private CallSiteHolder indexedCaller;

    private CallSiteHolder spareBinding;

    /**
     * floatFunction and extraCaller are assigned only on Java 23 and later.
     */
    private CallSiteHolder floatFunction;

    private CallSiteHolder extraCaller;

    /**
     * Searches only the fields declared by cls itself, not inherited ones. Name and type must
     * match exactly, the type by identity. Returns null when nothing matches.
     */
    private static Field findField(Class cls, String name, Class type) { 
            for (Field f : cls.getDeclaredFields()) {
                if (f.getName().equals(name) && (f.getType() == type)) {
                    return f;
                }
            }
            return null;
        }

    /**
     * Matches a declared method by name, exact return type and each of the first ptypeslen
     * parameter types, all by identity. ptypes must have at least ptypeslen entries.
     */
    private static Method findMethod(Class cls, String name, Class retType, int ptypeslen, Class[] ptypes) {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name) && (m.getReturnType() == retType)) {
                    Class[] mptypes = m.getParameterTypes();
                    if (mptypes.length == ptypeslen) {
                        boolean matches = true;
                        for (int i = 0; i < ptypeslen; i++) {
                            if (mptypes[i] != ptypes[i]) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            return m;
                        }
                    }
                }
            }
            return null;
        }

    /**
     * Recurses depth-first through superinterfaces only, never superclasses, and returns the first
     * match found.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
            Field result = findField(cls, name, type);
            if (result != null) {
                return result;
            }
            Class<?>[] itfs = cls.getInterfaces();
            if (itfs != null) {
                int len = itfs.length;
                for (int i = 0; i < len; i++) {
                    result = findFieldInHierarchy(itfs[i], name, type);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
    /**
     * Follows the same depth-first interface walk as findFieldInHierarchy, using findMethod's
     * exact-signature test.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retType, int ptypeslen, Class[] ptypes) {
            Method result = findMethod(cls, name, retType, ptypeslen, ptypes);
            if (result != null) {
                return result;
            }
            Class<?>[] itfs = cls.getInterfaces();
            if (itfs != null) {
                int len = itfs.length;
                for (int i = 0; i < len; i++) {
                    result = findMethodInHierarchy(itfs[i], name, retType, ptypeslen, ptypes);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

    /**
     * Returns the cached Class when the slot is already resolved. Otherwise it loads the class by
     * its decoded name and caches it in objectCache for later calls.
     */
    private static Class resolveClass(long offset) {
        Class result = null;
        int position = decodeIndex(offset);
        Object cached = objectCache[position];
        try {
            if (cached instanceof String) {
                result = Class.forName(nameCache[position]);
                objectCache[position] = result;
                return result;
            }
        } catch (Exception e) {
          // Only the exception's text is kept in the RuntimeException. The original exception is
          // not attached as its cause.
          throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Field entries decode to three parts separated by char 8: an owner-class key in base 36, the
     * field name, and a field-type key in base 36. Both keys are resolved through resolveClass.
     */
    private static Field resolveField(long offset) {
        int position = decodeIndex(offset);
        Object cached = objectCache[position];
        if (cached instanceof String) {
          String encoded = nameCache[position];
          Field resolved = null;
          int pos0 = encoded.indexOf(8);
          // Long.parseLong with radix 36 reads digits 0 to 9 and letters a to z. For example, "1z"
          // parses to 1 * 36 + 35 = 71.
          Class ownerClass = resolveClass(Long.parseLong(
              encoded.substring(0, pos0), 36));
          // The assignment inside the call moves pos0 to the second separator. The type key is
          // then everything after it.
          String fieldName = encoded.substring(pos0 + 1, pos0 = encoded.indexOf(8, pos0 + 1));
          Class fieldType = resolveClass(Long.parseLong(encoded.substring(pos0 + 1), 36));
          Class searchClass = ownerClass;
          // At each class, the class's own fields are searched first and then its interfaces
          // recursively. After that the search moves to the superclass. The first match is cached
          // and returned.
          do {
            resolved = findField(searchClass, fieldName, fieldType);
            if (resolved != null) {
              objectCache[position] = resolved;
              return resolved;
            }
            
            Class<?>[] itfs = searchClass.getInterfaces();
            if (itfs != null) {
              int len = itfs.length;
              for (int i = 0; i < len; i++) {
                resolved = findFieldInHierarchy(itfs[i], fieldName, fieldType);
                if (resolved != null) {
                  objectCache[position] = resolved;
                  return resolved;
                }
              }
            }
            // The check is made after java.lang.Object itself has been searched, so reaching
            // Object with no match ends the search with a RuntimeException.
            if (searchClass.getName().equals("java.lang.Object")) {
              StringBuffer s = new StringBuffer();
              s.append("NoSuchFieldException in ")
                .append(ownerClass.getName())
                .append(' ').append(fieldType.getName()).append(' ')
                .append(fieldName);
              throw new RuntimeException(s.toString());
            }
            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
              // getSuperclass returns null for interfaces and primitives. In that case the search
              // continues from the class resolved by this fixed key.
              searchClass = resolveClass(241327709790851L);
            }
          } while (true);
        }
        return (Field) cached;
    }

    /**
     * Method entries decode to an owner key, the method name, and then type keys in base 36, each
     * followed by char 8. The last type key is the return type and the ones before it are
     * parameters.
     */
    private static Method resolveMethod(long offset) {
        int position = decodeIndex(offset);
        Object cached = objectCache[position];
        if (cached instanceof String) {
          String encoded = nameCache[position];
          Method resolved = null;
          int pos0 = encoded.indexOf(8);
          Class ownerClass = resolveClass(Long.parseLong(
              encoded.substring(0, pos0), 36));
          String methodName = encoded.substring(pos0 + 1, pos0 = encoded.indexOf(8, pos0 + 1));
          // Counts the separators after the name's separator. For "...name|A|R|", with | standing
          // for char 8, there are 2, so typeCount is 2 and paramCount is 1.
          int typeCount = -1;
          int pos1 = pos0;
          do {
            typeCount++;
            pos1++;
          } while ((pos1 = encoded.indexOf(8, pos1)) > -1);
          int paramCount = typeCount - 1;
          Class[] ptypes = new Class[paramCount];
          Class cret = null;
          pos1 = pos0 + 1;
          // Every type key needs a separator after it. Without one, indexOf returns -1 and
          // substring throws. cret ends up holding the last key's class, the return type.
          for (int i = 0; i < typeCount; i++) {
              pos0 = encoded.indexOf(8, pos1);
              cret = resolveClass(Long.parseLong(encoded.substring(pos1, pos0), 36));
              if (i < paramCount) {
                ptypes[i] = cret;
              }
              pos1 = pos0 + 1;
          }
          // The first pass checks only declared methods of the owner and each superclass up to and
          // including java.lang.Object.
          Class searchClass = ownerClass;
          do {
            resolved = findMethod(searchClass, methodName, cret, paramCount, ptypes);
            if (resolved != null) {
              objectCache[position] = resolved;
              return resolved;
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            searchClass = searchClass.getSuperclass();
            // Here the fallback class is resolved, which also caches it, but the first pass stops
            // instead of searching it.
            if (searchClass == null) {
              resolveClass(241327709790851L);
              break;
            }
          } while (true);
          // The second pass walks the same chain again, this time searching each class's
          // interfaces, so a superclass method is preferred over an interface method.
          searchClass = ownerClass;
          do {
            
            Class<?>[] itfs = searchClass.getInterfaces();
            if (itfs != null) {
              int len = itfs.length;
              for (int i = 0; i < len; i++) {
                resolved = findMethodInHierarchy(itfs[i], methodName, cret, paramCount, ptypes);
                if (resolved != null) {
                  objectCache[position] = resolved;
                  return resolved;
                }
              }
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            searchClass = searchClass.getSuperclass();
            // Unlike the first pass, this pass moves on to the fallback class and keeps searching
            // from there.
            if (searchClass == null) {
              searchClass = resolveClass(241327709790851L);
            }
          } while (true);
          // The message lists owner, return type, name and parameter types, so a failed lookup can
          // be traced to its decoded signature.
          StringBuffer s = new StringBuffer();
          s.append("NoSuchMethodException in ")
            .append(ownerClass.getName())
            .append(' ').append(cret.getName()).append(' ')
            .append(methodName).append('(');
          for (int i = 0; i < paramCount;) {
            s.append(ptypes[i].getName());
            if ((++i) < paramCount) {
              s.append(", ");
            }
          }
          s.append(')');
          throw new RuntimeException(s.toString());
        }
        return (Method) cached;
    }

    // The first character of the call-site name selects the kind of member handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long offset) {
        // The tag is the first character of the call-site name, so name must not be empty. Four
        // tags select field access and every other tag selects a method handle.
        char tag = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
          MethodHandle target;
          if ((tag == '\u00f8') || (tag == '\u00cf') ||
              (tag == '\u00f2') || (tag == '\u00da')) {
            field = resolveField(offset);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            // Instance getter, instance setter, static getter and static setter, in the order of
            // the four tags checked above.
            if (tag == '\u00f8') {
              target = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (tag == '\u00cf') {
              target = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (tag == '\u00f2') {
              target = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
              target = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
          } else {
            method = resolveMethod(offset);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(),
              method.getParameterTypes());
            // One tag gives a virtual handle and one gives a static handle. Any other tag gives
            // findSpecial with the declaring class as the caller, which the lookup must have
            // private access to.
            if (tag == 'y') {
              target = lookup.findVirtual(declaringClass, methodName, methodType);
            } else if (tag == '\u00e7') {
              target = lookup.findStatic(declaringClass, methodName, methodType);
            } else {
              target = lookup.findSpecial(declaringClass, methodName,
                  methodType, declaringClass);
            }
          }
          // The call site's last parameter is the long key, which the member handle does not take.
          // It is dropped, so the target must have exactly type.parameterCount() - 1 parameters.
          return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
          StringBuilder s = new StringBuilder();
          s.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString()
                : ((method != null ? method.toString() : " null ")))
            .append(" : ").append(e.toString());
          // The message names the exception class and the field or method being resolved, or "
          // null " when resolution failed before either was found.
          throw new RuntimeException(s.toString());
        }
      }

    /**
     * Runs on the first call through a site, with args holding every call argument and the long
     * key last.
     */
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite callSite,
            String name, MethodType type, Object[] args) {
            try {
                // The key must be boxed as a Long in the last position, or the cast throws
                // ClassCastException.
                MethodHandle target = resolveHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
                // After this line the site calls the resolved member handle directly. Later calls
                // therefore skip resolution, with argument types adjusted by
                // explicitCastArguments.
                callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
                // The current call is still completed here. Its arguments, including the key that
                // the handle drops, are spread from the array into the resolved handle.
                return target.asSpreader(Object[].class, args.length).invoke(args);
            } catch (Throwable e) {
                // rethrow passes any throwable out unchanged, checked exceptions included.
                throw rethrow(e);
            }
    }

    /**
     * Builds a MutableCallSite of the requested type whose first target is invokeHandle. The site,
     * its lookup, its name and its type are bound as the first four arguments.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
            MutableCallSite callSite = new MutableCallSite(type);
            try {
                // asCollector gathers every call argument into an Object[], matching the last
                // parameter of invokeSiteType. insertArguments then binds the first four
                // parameters.
                MethodHandle target = MethodHandles.insertArguments(invokeHandle()
                        .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
                callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
                return callSite;
            } catch (Exception e) {
                StringBuilder s = new StringBuilder();
                s.append("").append(" : ").append(name).append(" : ").append(type.toString());
                throw new RuntimeException(s.toString(), e);
            }
    }

    /**
     * Cell 40 caches the handle that bootstrapCallSite installs as a new site's first target. It
     * is looked up with invokeSiteType, and failures are stored the same way as in
     * bootstrapHandle.
     */
    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, MethodHandles.lookup().findStatic(HandleAccessor2.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(40, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter order must match what bootstrapCallSite binds: lookup, site, name, type, then
     * the collected argument array.
     */
    private static MethodType invokeSiteType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same technique as Linkage.pass. The erased cast lets a checked Throwable escape without
     * being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
    }

    /**
     * Every binding is created here or in the field initializers before the instance is returned.
     * Which ones exist is fixed for the instance's lifetime.
     */
    public HandleAccessor2() {
            super(Constants.ownerType);
            // Java 15 takes name indices 2570 to 2575 for the six double bindings, and every other
            // version takes 2576 to 2581. Both sets use the same field names and types.
            if (JavaVersion.getMajorVersion() == 15) {
                setter2 = newTypedBinding(constantString7(2570, 318194975246606L), true, double.class);
                setter = newTypedBinding(constantString8(2571, 318194975246606L), true, double.class);
                setter3 = newTypedBinding(constantString9(2572, 318194975246606L), true, double.class);
                getter = newTypedBinding(constantString10(2573, 318194975246606L), true, double.class);
                getter2 = newTypedBinding(constantString11(2574, 318194975246606L), true, double.class);
                getter3 = newTypedBinding(constantString12(2575, 318194975246606L), true, double.class);
            } else {
                setter2 = newTypedBinding(constantString13(2576, 318194975246606L), true, double.class);
                setter = newTypedBinding(constantString14(2577, 318194975246606L), true, double.class);
                setter3 = newTypedBinding(constantString15(2578, 318194975246606L), true, double.class);
                getter = newTypedBinding(constantString16(2579, 318194975246606L), true, double.class);
                getter2 = newTypedBinding(constantString17(2580, 318194975246606L), true, double.class);
                getter3 = newTypedBinding(constantString18(2581, 318194975246606L), true, double.class);
            }
            // From Java 23, elementReader, flagReader, intReader and secondIntReader are
            // static-method bindings on Constants.methodOwnerType, and secondFlagReader is one on
            // Constants.flagOwnerType. extraCaller and floatFunction exist only in this branch.
            if (JavaVersion.getMajorVersion() >= 23) {
                extraCaller = newVarargsBinding(constantString19(2582, 318194975246606L), true, void.class,
                        new Class[0]);
                floatFunction = newVarargsBinding(constantString20(2583, 318194975246606L), true, float.class, float.class);
                elementReader = newStaticMethodBinding(Constants.methodOwnerType, constantString21(2584, 318194975246606L), true,
                        Constants.elementType, new Class[0]);
                flagReader = newStaticMethodBinding(Constants.methodOwnerType, constantString22(2585, 318194975246606L), true,
                        boolean.class, new Class[0]);
                intReader = newStaticMethodBinding(Constants.methodOwnerType, constantString23(2586, 318194975246606L), true,
                        int.class, new Class[0]);
                secondFlagReader = newStaticMethodBinding(Constants.flagOwnerType, constantString24(2587, 318194975246606L), true,
                        boolean.class, new Class[0]);
                secondIntReader = newStaticMethodBinding(Constants.methodOwnerType, constantString25(2588, 318194975246606L), true,
                        int.class,
                        new Class[0]);
            } else {
                // Below Java 23 the same readers are varargs bindings, and indexedCaller is
                // created, with parameters of the element type and an int.
                elementReader = newVarargsBinding(constantString26(2589, 318194975246606L), true,
                        Constants.elementType, new Class[0]);
                flagReader = newVarargsBinding(constantString27(2590, 318194975246606L), true, boolean.class, new Class[0]);
                intReader = newVarargsBinding(constantString28(2591, 318194975246606L), true, int.class, new Class[0]);
                secondFlagReader = newVarargsBinding(constantString29(2592, 318194975246606L), true,
                        boolean.class,
                        new Class[0]);
                indexedCaller = newVarargsBinding(constantString30(2593, 318194975246606L), true,
                        void.class, Constants.elementType, int.class);
                secondIntReader = newVarargsBinding(constantString31(2594, 318194975246606L), true, int.class,
                        new Class[0]);
            }
            // The bindings from here on are created for every version, using indices 2595 to 2600.
            floatReader = newVarargsBinding(constantString32(2595, 318194975246606L), true,
                    float.class,
                    new Class[0]);
            voidCaller = newVarargsBinding(constantString33(2596, 318194975246606L), true,
                    void.class,
                    new Class[0]);
            argumentCaller = newVarargsBinding(constantString34(2597, 318194975246606L), true, void.class, Constants.argumentType);
            resultReader = newVarargsBinding(constantString35(2598, 318194975246606L), true,
                    Constants.resultType, new Class[0]);
            secondResultReader = newVarargsBinding(constantString36(2599, 318194975246606L), true,
                    Constants.secondResultType, new Class[0]);
            linkedReader = newVarargsBinding(constantString37(2600, 318194975246606L), true,
                    Constants.linkedType, new Class[0]);
            // Index 2601 is consumed only on this path. The boolean argument is false here, as it
            // is for pairInvoker.
            if (!Flags.enabled) {
                optionalCaller = newVarargsBinding(constantString38(2601, 318194975246606L), false,
                        void.class, new Class[0]);
            }
    }

    static void writeGetter2(HandleAccessor2 instance, Object arg, double dvalue) {
        instance.writeGetter2(arg, dvalue);
    }

    private void callVoid(Object arg) {
        voidCaller.perform(arg);
    }

    /**
     * indexedCaller exists only below Java 23, so on later versions this method has no binding to
     * call.
     */
    private void storeIndexed(Object arg, Object arg_inv, int arg2) {
        indexedCaller.perform(arg, arg_inv, arg2);
    }

    /**
     * Relies on optionalCaller, which exists only when Flags.enabled was false at construction.
     */
    private void callOptional(Object arg) {
        optionalCaller.perform(arg);
    }

    private void discard(Object arg) {
    }

    private void storePair(Object arg, Object arg_inv) {
        argumentCaller.perform(arg, arg_inv);
    }

    private Object readType(Object arg) {
        return typeGetter.getObject(arg);
    }

    private Object readOtherGetter(Object arg) {
        return otherGetter.getObject(arg);
    }

    /**
     * The reader bindings here and below are called with arg and an empty extra-argument array
     * through invokeGeneric, and their results are returned as Object.
     */
    private Object readElement(Object arg) {
        return elementReader.invokeGeneric(arg, new Object[0]);
    }

    static Object readOtherGetter(HandleAccessor2 instance, Object arg) {
        return instance.readOtherGetter(arg);
    }

    static Object readElement(HandleAccessor2 instance, Object arg) {
        return instance.readElement(arg);
    }

    static int readSecondInt(HandleAccessor2 instance, Object arg) {
        return instance.readSecondInt(arg);
    }

    static Object readSecondResult(HandleAccessor2 instance, Object arg) {
        return instance.readSecondResult(arg);
    }

    static Object readLinked(HandleAccessor2 instance, Object arg) {
        return instance.readLinked(arg);
    }

    /**
     * The only public accessor. It reads through objectGetter, which the field initializers create
     * for every instance.
     */
    public Object getObject(Object arg) {
        return objectGetter.getObject(arg);
    }

    private void writeGetter2(Object arg, double dvalue) {
        this.getter2.setDouble(arg, dvalue);
    }

    private void writeGetter3(Object arg, double dvalue) {
        this.getter3.setDouble(arg, dvalue);
    }

    private Object readValue(Object arg) {
        return valueGetter.getObject(arg);
    }

    private Object readSecondResult(Object arg) {
        return secondResultReader.invokeGeneric(arg, new Object[0]);
    }

    private Object readLinked(Object arg) {
        return linkedReader.invokeGeneric(arg, new Object[0]);
    }

    private Object invokeWithPair(Object arg, Object arg_inv) {
        // Passes both values in one array to invokeOnOwner. No separate receiver is given.
        return pairInvoker.invokeOnOwner(new Object[] { arg, arg_inv });
    }

    private Object readResult(Object arg) {
        return resultReader.invokeGeneric(arg, new Object[0]);
    }

    private boolean readSecondFlag(Object arg) {
        return secondFlagReader.invokeBoolean(arg);
    }

    private float readFloat(Object arg) {
        return floatReader.invokeFloat(arg);
    }

    private int readSecondInt(Object arg) {
        return secondIntReader.invokeInt(arg);
    }

    private double readSetter2(Object arg) {
        return setter2.getDouble(arg);
    }

    private double readGetter3(Object arg) {
        return getter3.getDouble(arg);
    }

    static void writeSetter3(HandleAccessor2 instance, Object arg, double dvalue) {
        instance.writeSetter3(arg, dvalue);
    }

    static void writeGetter(HandleAccessor2 instance, Object arg, double dvalue) {
        instance.writeGetter(arg, dvalue);
    }

    static void storePair(HandleAccessor2 instance, Object arg, Object arg_inv) {
        instance.storePair(arg, arg_inv);
    }

    static void storeIndexed(HandleAccessor2 instance, Object arg, Object arg_inv, int arg2) {
        instance.storeIndexed(arg, arg_inv, arg2);
    }

    static float applyFloat(HandleAccessor2 instance, Object arg, float fvalue) {
        return instance.applyFloat(arg, fvalue);
    }

    static float readFloat(HandleAccessor2 instance, Object arg) {
        return instance.readFloat(arg);
    }

    // Each of the following resolves an encoded string through a lazily linked call site.
    private static String constantString0(int index, long key) {
        // Cell 0 is linked on first use. If linking fails, the LinkageError is stored and is
        // thrown again from get() on every later call. An error stored in cell 1 by
        // bootstrapHandle is caught here and stored in this cell too.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site has already checked that the site's target type is exactly
                // constantStringType, which invokeExact below requires.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be (int, long) to String. The cast to
            // String and the int and long arguments supply exactly that.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass always throws, so the outer throw only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Links cell 2, not 1, because cell 1 holds the bootstrap handle. From here on,
     * constantStringN uses cell N + 1. Its result names objectGetter's binding.
     */
    private static String constantString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3. It supplies typeGetter's binding name.
     */
    private static String constantString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4. It supplies objectReader's binding name.
     */
    private static String constantString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5. It supplies valueGetter's binding name.
     */
    private static String constantString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6. It supplies otherGetter's binding name.
     */
    private static String constantString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7. It supplies flagChecker's binding name.
     */
    private static String constantString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8. It is used only on Java 15, for setter2.
     */
    private static String constantString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9. It is used only on Java 15, for setter.
     */
    private static String constantString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10. It is used only on Java 15, for setter3.
     */
    private static String constantString9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11. It is used only on Java 15, for getter.
     */
    private static String constantString10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12. It is used only on Java 15, for getter2.
     */
    private static String constantString11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13. It is used only on Java 15, for getter3.
     */
    private static String constantString12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14. It is used on every version except 15, for setter2.
     */
    private static String constantString13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15. It is used on every version except 15, for setter.
     */
    private static String constantString14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16. It is used on every version except 15, for setter3.
     */
    private static String constantString15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17. It is used on every version except 15, for getter.
     */
    private static String constantString16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18. It is used on every version except 15, for getter2.
     */
    private static String constantString17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19. It is used on every version except 15, for getter3.
     */
    private static String constantString18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20. It is used only from Java 23, for extraCaller.
     */
    private static String constantString19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21. It is used only from Java 23, for floatFunction.
     */
    private static String constantString20(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22. It is used only from Java 23, for the static-method elementReader.
     */
    private static String constantString21(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23. It is used only from Java 23, for the static-method flagReader.
     */
    private static String constantString22(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24. It is used only from Java 23, for the static-method intReader.
     */
    private static String constantString23(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25. It is used only from Java 23, for secondFlagReader on Constants.flagOwnerType.
     */
    private static String constantString24(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26. It is used only from Java 23, for the static-method secondIntReader.
     */
    private static String constantString25(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27. It is used only below Java 23, for the varargs elementReader.
     */
    private static String constantString26(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28. It is used only below Java 23, for the varargs flagReader.
     */
    private static String constantString27(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29. It is used only below Java 23, for the varargs intReader.
     */
    private static String constantString28(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30. It is used only below Java 23, for the varargs secondFlagReader.
     */
    private static String constantString29(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31. It is used only below Java 23, for indexedCaller.
     */
    private static String constantString30(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 32. It is used only below Java 23, for the varargs secondIntReader.
     */
    private static String constantString31(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33. It is used on every version, for floatReader.
     */
    private static String constantString32(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34. It is used on every version, for voidCaller.
     */
    private static String constantString33(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35. It is used on every version, for argumentCaller.
     */
    private static String constantString34(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36. It is used on every version, for resultReader.
     */
    private static String constantString35(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 37. It is used on every version, for secondResultReader.
     */
    private static String constantString36(int index, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 38. It is used on every version, for linkedReader.
     */
    private static String constantString37(int index, long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 39, the last string cell. It is linked only when Flags.enabled is false at
     * construction, for optionalCaller.
     */
    private static String constantString38(int index, long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", constantStringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
