/*
 * Wraps four bindings on a fixed owner class behind plain methods, and carries its own lazy
 * call-site linking. The constructor gets a string argument for each binding from one of four
 * decodeString methods. Each of these links a call site once through a shared bootstrap handle and
 * caches it in a CallSiteCell slot. Separately, bootstrap and linkAndInvoke build a
 * MutableCallSite that, on its first call, resolves a field or method from a long descriptor,
 * retargets itself to the direct handle and invokes it. Resolution runs through decodeSymbol,
 * which decodes a masked spec into symbols, then through resolveMethod, resolveField or
 * resolveClass. These replace the entry in resolved with the reflective object, so each slot is
 * parsed once.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Passes Constants.linkedOwnerClass to the AbstractBridge constructor; all linking state here is
 * static and shared by every instance.
 */
public class LinkedAccessor5 extends AbstractBridge {
    /**
     * Decoded spec text per slot; a non-null entry tells decodeSymbol that the slot is already
     * decoded, so later calls skip decoding.
     */
    private static final String[] symbols = new String[5];
    /**
     * Per slot, either the still-encoded spec as a String or, once resolved, the Class, Method or
     * Field; the instanceof String checks throughout use this to tell the two states apart.
     */
    private static final Object[] resolved = new Object[5];
    private final CallSiteHolder dispatcher;
    private final CallSiteHolder indexSetter;
    private final CallSiteHolder consumer;
    private final Accessor2 listReader;

    static {
        // Fills both tables before any static method can read them, since decodeSymbol and the
        // resolvers index into them directly.
        initTables();
    }

    public LinkedAccessor5() {
        super(Constants.linkedOwnerClass);
        // Each decodeStringN call uses its own CallSiteCell index (0, 2, 3, 4), so the four
        // strings link four separate call sites; index 1 holds the shared bootstrap handle and
        // index 5 the link handle.
        this.listReader = newTypedBinding(decodeString0(2635, 299808543528843L), true, List.class);
        this.dispatcher = newVarargsBinding(decodeString1(2636, 299808543528843L), false, Void.TYPE, Constants.dispatchFirstArgClass, Constants.dispatchSecondArgClass, Constants.dispatchThirdArgClass, Constants.dispatchFourthArgClass);
        this.indexSetter = newVarargsBinding(decodeString2(2637, 299808543528843L), true, Void.TYPE, Integer.TYPE, Integer.TYPE);
        this.consumer = newVarargsBinding(decodeString3(2638, 299808543528843L), true, Void.TYPE, new Class[0]);
    }

    public void consume(Object target) {
        this.consumer.perform(new Object[]{target});
    }

    public List readList(Object target) {
        // The cast throws ClassCastException if the binding yields a non-List value; a null result
        // passes through as null.
        return (List) this.listReader.getObject(target);
    }

    /**
     * Throws the given throwable unchanged, checked or not: the cast to T is erased, so the
     * compiler asks for no throws clause. The RuntimeException return type lets callers write
     * throw rethrow(x) so that control flow visibly ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int id, long key) {
        // On first use, invokes the bootstrap handle with this class's lookup and the (int, long)
        // -> String type, and stores the resulting CallSite or LinkageError in cell 0. Later calls
        // reuse the stored cell.
        CallSiteCell kv = CallSiteCell.cells.get(0);
        if (kv == null) {
            try {
                kv = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
            } catch (LinkageError ex) {
                // A failure is cached as well, so the link is not retried and every later call
                // rethrows the same error.
                kv = CallSiteCell.keep(0, (Object) null, ex);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) -> String to match the target exactly;
            // CallSiteCell.site has already checked that the target type equals decodeType.
            return (String) ((CallSite) kv.get()).getTarget().invokeExact(id, key);
        } catch (Throwable ex) {
            // Errors and checked exceptions from the target propagate unwrapped.
            throw CallSiteCell.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up a static method of this class with the bootstrapType signature once and caches
        // it in cell 1, where all four decodeString methods share it.
        CallSiteCell kv = CallSiteCell.cells.get(1);
        if (kv == null) {
            try {
                kv = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(LinkedAccessor5.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException ex) {
                // Reflective exceptions are turned into LinkageErrors by failure, so each stored
                // failure has the one type that CallSiteCell.get throws.
                kv = CallSiteCell.keep(1, (Object) null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                kv = CallSiteCell.keep(1, (Object) null, ex);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle) kv.get();
    }

    private static MethodType bootstrapType() {
        // Shape of a call-site bootstrap: lookup, name and requested type in, CallSite out.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        // Type of every decodeString call site; CallSiteCell.site rejects a site whose target type
        // differs from it.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String decodeString1(int id, long key) {
        // Same linking steps as decodeString0, on cell 2, so this method has a call site of its
        // own.
        CallSiteCell kv = CallSiteCell.cells.get(2);
        if (kv == null) {
            try {
                kv = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
            } catch (LinkageError ex) {
                kv = CallSiteCell.keep(2, (Object) null, ex);
            }
        }
        try {
            return (String) ((CallSite) kv.get()).getTarget().invokeExact(id, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static String decodeString2(int id, long key) {
        // Same linking steps as decodeString0, on cell 3.
        CallSiteCell kv = CallSiteCell.cells.get(3);
        if (kv == null) {
            try {
                kv = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
            } catch (LinkageError ex) {
                kv = CallSiteCell.keep(3, (Object) null, ex);
            }
        }
        try {
            return (String) ((CallSite) kv.get()).getTarget().invokeExact(id, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static String decodeString3(int id, long key) {
        // Same linking steps as decodeString0, on cell 4.
        CallSiteCell kv = CallSiteCell.cells.get(4);
        if (kv == null) {
            try {
                kv = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError) null);
            } catch (LinkageError ex) {
                kv = CallSiteCell.keep(4, (Object) null, ex);
            }
        }
        try {
            return (String) ((CallSite) kv.get()).getTarget().invokeExact(id, key);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    private static MethodHandle linkAndInvokeHandle() {
        // Cached in cell 5; bootstrap calls this each time it builds a site, but the lookup itself
        // runs once.
        CallSiteCell kv = CallSiteCell.cells.get(5);
        if (kv == null) {
            try {
                kv = CallSiteCell.keep(5, MethodHandles.lookup().findStatic(LinkedAccessor5.class, "", linkType()), (LinkageError) null);
            } catch (ReflectiveOperationException ex) {
                kv = CallSiteCell.keep(5, (Object) null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                kv = CallSiteCell.keep(5, (Object) null, ex);
            }
        }
        return (MethodHandle) kv.get();
    }

    private static MethodType linkType() {
        // Lookup, site, name and type come first, and the call site's own arguments follow, packed
        // in an Object[]; bootstrap builds exactly this layout with asCollector and
        // insertArguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    public void setIndexed(Object target, int first, int second) {
        this.indexSetter.perform(new Object[]{target, first, second});
    }

    public Object invoke4(Object first, Object second, Object third, Object fourth) {
        return this.dispatcher.invokeOnOwner(new Object[]{first, second, third, fourth});
    }

    private static final class CallSiteCell {
        /**
         * Six slots: 0 and 2 to 4 hold decodeString call sites, 1 the bootstrap handle, 5 the link
         * handle. A slot, once set, is never replaced.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
        /**
         * Only one of error and value counts: get throws error when it is set and otherwise
         * returns value.
         */
        final LinkageError error;
        final Object value;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first of racing threads store its cell; every caller
            // then reads back that stored cell, so all threads see one result even if several
            // linked at once.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the MethodType, given the (lookup, name, type) order that the
                // decode methods pass.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls a bootstrap that must take at least two parameters with a Lookup first, then
         * passes its result through an identity handle of the class in arguments[2], so the value
         * is checked against that class by invoke's conversions.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If reflection wrapped a LinkageError, that error is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                err = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause of the reflective exception, or the exception itself when it has none,
            // becomes the cause of the new error.
            err.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return err;
        }

        /**
         * The same unchecked rethrow as rethrow, with a RuntimeException return only so that
         * callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    // Resolves the real target on first call, relinks the call site to it and invokes it.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // The descriptor travels as the last call argument, so it must be a Long there or this
            // cast fails.
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // The site is retargeted first, so only this call goes through linkAndInvoke. Later
            // calls reach the resolved handle directly, and explicitCastArguments adapts boxing
            // and reference types to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still needs a result, so the same handle is invoked with the packed
            // arguments spread back out; the descriptor lands on the parameter that resolveHandle
            // dropped.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a site whose first target is linkAndInvoke with lookup, site, name and type bound in
     * front. asCollector packs all of the site's parameters into one Object[]. Example: for a site
     * of type (Object, long)Object, a call (x, 7L) reaches linkAndInvoke with arguments {x, 7L}.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            Object[] leading = {lookup, site, name, type};
            MethodHandle handle = linkAndInvokeHandle();
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle.asCollector(Object[].class, type.parameterCount()), 0, leading), type));
            return site;
        } catch (Exception ex) {
            // Only Exceptions are wrapped here; Errors from linking propagate as they are. The
            // message carries the site's name and type.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    // Decodes the XOR-masked symbol of the slot selected by the descriptor and caches it.
    private static int decodeSymbol(long descriptor) {
        // The top 18 bits give the slot; with five slots, only values 0 to 4 index the tables.
        int slot = (int) (descriptor >>> 46);
        // Already decoded, so the caller reads symbols[slot] as it is.
        if (symbols[slot] != null) {
            return slot;
        }
        Object entry = resolved[slot];
        // A resolved slot holds a reflective object instead of text, so there is nothing left to
        // decode.
        if (!(entry instanceof String)) {
            return slot;
        }
        int i = 0;

        int offset;
        // Bits 42 to 47 pick one of 64 offsets from this table; the value 63 falls to the default.
        switch ((int) (descriptor >>> 42 & 63)) {
            case 0:
                offset = 20;
                break;
            case 1:
                offset = 63;
                break;
            case 2:
                offset = 43;
                break;
            case 3:
                offset = 13;
                break;
            case 4:
                offset = 3;
                break;
            case 5:
                offset = 2;
                break;
            case 6:
                offset = 11;
                break;
            case 7:
                offset = 34;
                break;
            case 8:
                offset = 4;
                break;
            case 9:
                offset = 14;
                break;
            case 10:
                offset = 37;
                break;
            case 11:
                offset = 23;
                break;
            case 12:
                offset = 41;
                break;
            case 13:
                offset = 15;
                break;
            case 14:
                offset = 61;
                break;
            case 15:
                offset = 51;
                break;
            case 16:
                offset = 49;
                break;
            case 17:
                offset = 45;
                break;
            case 18:
                offset = 36;
                break;
            case 19:
                offset = 56;
                break;
            case 20:
                offset = 39;
                break;
            case 21:
                offset = 38;
                break;
            case 22:
                offset = 58;
                break;
            case 23:
                offset = 24;
                break;
            case 24:
                offset = 54;
                break;
            case 25:
                offset = 8;
                break;
            case 26:
                offset = 46;
                break;
            case 27:
                offset = 10;
                break;
            case 28:
                offset = 29;
                break;
            case 29:
                offset = 12;
                break;
            case 30:
                offset = 33;
                break;
            case 31:
                offset = 26;
                break;
            case 32:
                offset = 48;
                break;
            case 33:
                offset = 6;
                break;
            case 34:
                offset = 52;
                break;
            case 35:
                offset = 16;
                break;
            case 36:
                offset = 7;
                break;
            case 37:
                offset = 42;
                break;
            case 38:
                offset = 31;
                break;
            case 39:
                offset = 17;
                break;
            case 40:
                offset = 35;
                break;
            case 41:
                offset = 28;
                break;
            case 42:
                offset = 19;
                break;
            case 43:
                offset = 40;
                break;
            case 44:
                offset = 62;
                break;
            case 45:
                offset = 22;
                break;
            case 46:
                offset = 25;
                break;
            case 47:
                offset = 55;
                break;
            case 48:
                offset = 21;
                break;
            case 49:
                offset = 50;
                break;
            case 50:
                offset = 44;
                break;
            case 51:
                offset = 9;
                break;
            case 52:
                offset = 59;
                break;
            case 53:
                offset = 32;
                break;
            case 54:
                offset = 30;
                break;
            case 55:
                offset = 53;
                break;
            case 56:
                offset = 18;
                break;
            case 57:
                offset = 57;
                break;
            case 58:
                offset = 5;
                break;
            case 59:
                offset = 0;
                break;
            case 60:
                offset = 1;
                break;
            case 61:
                offset = 47;
                break;
            case 62:
                offset = 27;
                break;
            default:
                offset = 60;
                break;
        }
        int[] key = new int[6];
        while (i < key.length) {
            // Six 7-bit groups, from bits 35-41 down to bits 0-6, each give one key value, shifted
            // down by offset modulo 128. Example: a group value of 5 with offset 20 gives 5 - 20 =
            // -15, then -15 + 128 = 113.
            int part = (int) (descriptor >>> 7 * (5 - i) & 127) - offset;
            if (part < 0) {
                part += 128;
            }
            key[i] = part;
            i++;
        }
        char[] charArray = ((String) entry).toCharArray();
        // Key values repeat every six characters; a zero key value stops the loop and leaves the
        // rest of the text as stored.
        for (int pos = 0; pos < charArray.length; pos++) {
            int mask = key[pos % key.length];
            if (mask == 0) {
                break;
            }
            charArray[pos] = (char) (charArray[pos] ^ mask);
        }
        // Only the decoded text is cached here; resolved keeps the raw String until a resolver
        // replaces it.
        symbols[slot] = new String(charArray);
        return slot;
    }

    private static void initTables() {
        // Slot 1 is pre-resolved: its text is set, so decodeSymbol returns at once, and its entry
        // is already a Class, so resolveClass returns Integer.TYPE without Class.forName, which
        // cannot load primitive types.
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        symbols[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    // The first character of the call site name selects the kind of member lookup.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long descriptor) {
        // The name must be non-empty; charAt runs before the try, so its exception is not wrapped
        // by the catch below.
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four op characters select field access; every other character means a method.
            if (op != 254 && op != 204 && op != 111 && op != 119) {
                method = resolveMethod(descriptor);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 230 links a virtual call, 162 a static call, and any other character a special,
                // non-virtual call with the owner as the caller class.
                if (op == 230) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (op == 162) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(descriptor);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (op == 254) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (op == 204) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (op == 111) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // The site passes its descriptor as a trailing long; dropping that parameter lets the
            // handle take the site's full argument list. Example: a getter of type (Owner)Type
            // becomes (Owner, long)Type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names the exception class, the member when it was already found, and the
            // exception's text; the exception is not attached as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Decoded spec layout: owner descriptor in base 36, '\b', method name, '\b', then each type
     * descriptor in base 36 followed by '\b'. Class descriptors go back through resolveClass, so
     * one slot can refer to others.
     */
    private static Method resolveMethod(long descriptor) {
        int slot = decodeSymbol(descriptor);
        Object entry = resolved[slot];
        if (!(entry instanceof String)) {
            return (Method) entry;
        }
        String spec = symbols[slot];
        int ownerEnd = spec.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
        int nameStart = ownerEnd + 1;
        int nameEnd = spec.indexOf('\b', nameStart);
        String name = spec.substring(nameStart, nameEnd);
        int pos = nameEnd;
        int typeCount = -1;
        // Counts the '\b' terminators after the name. Example: with the tail "\bx\by\b" from
        // nameEnd, the loop finds two, so typeCount is 2, giving one parameter type x and return
        // type y; at least one type must follow the name.
        do {
            typeCount++;
            pos++;
        } while ((pos = spec.indexOf(8, pos)) > -1);
        // The last listed type is the return type, the ones before it are the parameter types.
        Class[] parameterTypes = new Class[typeCount - 1];
        Class returnType = null;
        int typeStart = nameEnd + 1;
        // returnType is overwritten at each step, so after the loop it holds the last type, while
        // each earlier type also fills parameterTypes.
        for (int t = 0; t < typeCount; t++) {
            int typeEnd = spec.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
            if (t < parameterTypes.length) {
                parameterTypes[t] = returnType;
            }
            typeStart = typeEnd + 1;
        }
        // The first pass walks the superclass chain up to java.lang.Object and matches declared
        // methods only, so the members of every class in the chain are candidates whatever their
        // access.
        Class current = owner;
        while (true) {
            Method method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                resolved[slot] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            // A null superclass (an interface or primitive owner) resolves one fixed class
            // descriptor and ends this pass.
            if (current == null) {
                resolveClass(251488538396286L);
                break;
            }
        }
        // The second pass checks the interfaces of each class in the chain, depth-first through
        // their superinterfaces, stopping after java.lang.Object.
        Class searched = owner;
        while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    Method method = findMethodInInterfaces(interfaces[k], name, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        resolved[slot] = method;
                        return method;
                    }
                }
            }
            if (searched.getName().equals("java.lang.Object")) {
                break;
            }
            searched = searched.getSuperclass();
            // Here a null superclass continues the walk from the class resolved by the fixed
            // descriptor.
            if (searched == null) {
                searched = resolveClass(251488538396286L);
            }
        }
        // No match in either pass, so the message lists the owner, return type, name and parameter
        // types.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int index = 0;
        while (index < parameterTypes.length) {
            buffer.append(parameterTypes[index].getName());
            index++;
            if (index < parameterTypes.length) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    /**
     * Same spec layout as for methods, but with one field type after the name, running to the end
     * of the text with no terminator.
     */
    private static Field resolveField(long descriptor) {
        int slot = decodeSymbol(descriptor);
        Object entry = resolved[slot];
        if (!(entry instanceof String)) {
            return (Field) entry;
        }
        String spec = symbols[slot];
        int ownerEnd = spec.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
        int nameStart = ownerEnd + 1;
        int nameEnd = spec.indexOf('\b', nameStart);
        String name = spec.substring(nameStart, nameEnd);
        Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
        Class current = owner;
        // Each level checks the class's own declared fields, then its interfaces recursively,
        // before it moves to the superclass; a found field is cached in resolved.
        while (true) {
            Field field = findField(current, name, fieldType);
            if (field != null) {
                resolved[slot] = field;
                return field;
            }
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    Field inherited = findFieldInInterfaces(interfaces[k], name, fieldType);
                    if (inherited != null) {
                        resolved[slot] = inherited;
                        return inherited;
                    }
                }
            }
            // java.lang.Object has already been searched when this check runs, so the error comes
            // only after it has also failed.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(251488538396286L);
            }
        }
    }

    /**
     * The decoded text goes straight to Class.forName, which uses this class's loader, and the
     * loaded class then replaces the text in resolved.
     */
    private static Class resolveClass(long descriptor) {
        Class cls;
        int slot = decodeSymbol(descriptor);
        Object entry = resolved[slot];
        try {
            if (entry instanceof String) {
                cls = Class.forName(symbols[slot]);
                resolved[slot] = cls;
                return cls;
            }
        } catch (Exception ex) {
            // Only the exception's text survives; the cause is not kept.
            throw new RuntimeException(ex.toString());
        }
        cls = (Class) entry;
        return cls;
    }

    /**
     * Matches the name and the exact type identity, so a subtype or boxed type does not match;
     * only fields declared on owner itself are searched.
     */
    private static Field findField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Needs the exact return and parameter types; the first declared method that matches is
     * returned.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int index = 0;
                    while (true) {
                        // All parameters matched, including the zero-parameter case, which returns
                        // at once.
                        if (index >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[index] != parameterTypes[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first: the interface's own declared methods, then each superinterface in declaration
     * order.
     */
    private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Same depth-first search as findMethodInInterfaces, for fields.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
            return null;
        }
        return null;
    }
}
