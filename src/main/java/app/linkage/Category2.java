/*
 * Defines a named value type with four predefined instances and a public list of them, each
 * instance's name coming from a string-producing call site that is linked on first use. Those call
 * sites are built by bootstrap, whose target sends the first call into dispatch. dispatch reads a
 * long key from the last argument and resolves a field or method through decodeIndex, resolveField
 * or resolveMethod and the shared cache and encodedStrings tables. It then relinks the site to a
 * direct handle from createHandle. CallLinkage keeps each linked site or handle, or the
 * LinkageError that linking raised, in a fixed cell so later calls reuse it. The static blocks
 * rely on their textual order: initTables fills the tables before the instances are built, and the
 * instances exist before values collects them.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance carries a display name, returned by both describe and toString, and a suffix given
 * by the two-argument constructor.
 */
public class Category2 implements Named {

    /*
     * BOOTSTRAP INTERNALS
     */
    private static final Object[] cache            = new Object[5];
    /**
     * Parallel to cache by index. A slot here is filled with the decoded text on that index's
     * first decodeIndex call, and is never decoded again after that. cache holds the encoded text
     * until resolveClass, resolveField or resolveMethod replaces it with the resolved Class, Field
     * or Method.
     */
    private static final String[] encodedStrings = new String[5];

    static {
        // Must come before the instance fields below, because static initializers run in textual
        // order and building the instances may resolve members through these tables.
        initTables();
    }

    /*
     * PREDEFINED INSTANCES
     */
    public static Category2 FIRST = new Category2(decodeString0(5656, 306382438998949L));
    public static Category2 SECOND = new Category2(decodeString1(5657, 306382438998949L));
    public static Category2 THIRD = new Category2(decodeString2(5658, 306382438998949L));
    public static Category2 FOURTH = new Category2(decodeString3(5659, 306382438998949L));

    /*
     * VALUES LIST
     */
    public static List<Category2> values = new ArrayList<>();

    static {
        // The four instances are assigned above, so none of the added elements is null here.
        values.add(FIRST);
        values.add(SECOND);
        values.add(THIRD);
        values.add(FOURTH);
    }

    private final String name;
    private final String suffix;

    public Category2(String _name, String _suffix) {
        this.name   = _name;
        this.suffix = _suffix;
    }

    public Category2(String _name) {
        // Delegates with an empty suffix, so instances built this way never have a null suffix.
        this(_name, "");
    }

    public String getSuffix() {
        return this.suffix;
    }

    @Override
    public String describe(){
        return this.name;
    }

    /**
     * Returns the shared list itself, so a caller's additions or removals are seen by every other
     * caller.
     */
    public static List<Category2> getValues() {
        return values;
    }

    public String toString(){
        return name;
    }

    /**
     * Index 1 is pre-resolved: cache[1] already holds the int class and encodedStrings[1] is set.
     * decodeIndex therefore returns 1 at once, and resolveClass returns int without calling
     * Class.forName. The other slots start as strings and are decoded on demand.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        encodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Holds the outcome of one linking attempt, either the linked value or the LinkageError. The
     * cells array keeps one outcome per slot: 0 and 2 to 4 for the string call sites, 1 for the
     * bootstrap handle and 5 for the dispatch handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only while the cell is still empty. When two threads link at once,
         * the first store wins, and the reread hands both threads that stored outcome.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if(error != null) {
                throw error;
            }

            return this.value;
        }

        /**
         * args[2] must be the expected MethodType, and the returned site is rejected unless its
         * target has exactly that type; this is what lets callers use invokeExact on it. Errors
         * pass through unchanged. Any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if(!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if(!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch(java.lang.Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. args[2] is
         * the expected Class, and passing the result through an identity handle of that class
         * converts it to that class, so a mismatching value fails and is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class type = (Class) args[2];
                MethodHandle identity = MethodHandles.identity(type);

                Object value = bootstrap.invokeWithArguments(args);

                return identity.invoke(value);
            } catch(java.lang.Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure onto a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError. The
         * new error's cause is the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if(error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException) {
                err = new IllegalAccessError(error.getMessage());
            }

            if(error instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(error.getMessage());
            }

            if(error instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(error.getMessage());
            }

            err.initCause(error.getCause() == null ? error : error.getCause());
            return err;
        }

        /**
         * Throws x unchanged without callers declaring checked exceptions, because the cast to T
         * is unchecked and erased. It never returns; the RuntimeException return type only lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    /**
     * Gets the slot from info. A slot still holding a string becomes a Class via Class.forName on
     * the decoded name and is cached, so later calls return the cached Class directly. Any failure
     * becomes a RuntimeException carrying only the original's text.
     */
    private static Class resolveClass(long info) {
        int idx = decodeIndex(info);
        Object val = cache[idx];

        try {
            if(val instanceof String) {
                String className = encodedStrings[idx];
                val = Class.forName(className);
                cache[idx] = val;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) val;
    }

    /**
     * Searches searchType's own declared methods first, then goes depth first through its
     * interfaces and their superinterfaces. Superclasses are not searched here, because
     * resolveMethod walks those itself.
     */
    private static Method findMethod(Class searchType, String name, Class retType, int numParams, Class[] paramTypes) {
        Method m = findDeclaredMethod(searchType, name, retType, numParams, paramTypes);
        if(m != null) {
            return m;
        }

        Class[] interfaces = searchType.getInterfaces();
        if(interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
                Class intf = interfaces[i];
                m = findMethod(intf, name, retType, numParams, paramTypes);

                if(m != null) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Same order as findMethod, but for fields: own declared fields first, then interfaces depth
     * first.
     */
    private static Field findField(Class searchType, String name, Class type) {
        Field f = findDeclaredField(searchType, name, type);
        if(f != null) {
            return f;
        }

        Class[] interfaces = searchType.getInterfaces();
        if(interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
                Class intf = interfaces[i];
                f = findField(intf, name, type);

                if(f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * On a cache hit, returns the stored Field. Otherwise it parses the decoded entry and checks
     * the owner, then its interfaces, then each superclass in turn up to java.lang.Object. The
     * first match is stored in cache, so the parse happens once per slot.
     */
    private static Field resolveField(long info) {
        int idx = decodeIndex(info);
        Object val = cache[idx];
        if(val instanceof String) {
            String s = encodedStrings[idx];

            String fieldName                = null;
            Class searchType                = null;
            Class type                      = null;

            // Entry layout: owner class key, field name, field type key, separated by char 8
            int state = s.indexOf(8);
            // Keys are base-36 longs (Character.MAX_RADIX), each passed back through resolveClass,
            // so a type key may itself trigger decoding and class loading.
            searchType = resolveClass(Long.parseLong(s.substring(0, state), Character.MAX_RADIX));
            ++state;
            int end = s.indexOf(8, state);
            fieldName = s.substring(state, end);
            ++end;
            // The type key runs to the end of the string, so no separator follows it.
            type = resolveClass(Long.parseLong(s.substring(end), Character.MAX_RADIX));

            Class cls = searchType;
            for(;;) {
                Field field = findDeclaredField(cls, fieldName, type);
                if(field != null) {
                    cache[idx] = field;
                    return field;
                }

                Class[] interfaces = cls.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], fieldName, type);
                        if(field != null) {
                            cache[idx] = field;
                            return field;
                        }
                    }
                }

                if(cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                // A null superclass, as for an interface, makes the walk continue from a class
                // resolved by a fixed key instead of stopping.
                if(cls == null) {
                    cls = resolveClass(261582408847426L);
                }
            }

            // Reached only after java.lang.Object has been searched without a match.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(searchType.getName())
                    .append(' ')
                    .append(type.getName())
                    .append(' ')
                    .append(fieldName);
            throw new RuntimeException(sb.toString());
        }

        return (Field) val;
    }

    /**
     * Uses the same cache-once scheme as resolveField, but the decoded entry ends with a variable
     * number of type keys: all but the last are parameters, and the last is the return type.
     * Declared methods are searched up the superclass chain first, then the interfaces of every
     * class in that chain.
     */
    private static Method resolveMethod(long info) {
        int idx = decodeIndex(info);
        Object val = cache[idx];
        if(val instanceof String) {
            String s = encodedStrings[idx];

            String methodName               = null;
            Class retType                 = null;
            Class searchType                = null;

            // Entry layout: owner class key, method name, parameter type keys, return type key, separated by char 8
            int state = s.indexOf(8);
            searchType = resolveClass(Long.parseLong(s.substring(0, state), Character.MAX_RADIX));
            ++state;
            int end = s.indexOf(8, state);
            methodName = s.substring(state, end);

            // Counts the separators after the name's own separator. Every type key, including the
            // last, is followed by char 8, so this equals the number of type keys. Example: owner,
            // name, one parameter key and a return key give sepCount 2 and numParams 1.
            int sepCount = -1;
            do {
                end++;
                sepCount++;
                end = s.indexOf(8, end);
            } while(end > -1);

            int numParams = sepCount - 1;
            Class[] paramTypes = new Class[numParams];

            // Rewinds to the separator after the name, so the loop below reads the type keys in
            // order.
            end = s.indexOf(8, state);
            state = end;
            ++state;

            for(int i=0; i < sepCount; i++)
            {
                end = s.indexOf(8, state);
                String className = s.substring(state, end);
                Class paramType = resolveClass(Long.parseLong(className, Character.MAX_RADIX));
                // Overwritten on each pass, so after the loop it holds the last key's class, the
                // return type.
                retType = paramType;
                if(i < numParams) {
                    paramTypes[i] = paramType;
                }
                state = end + 1;
            }

            Class cls = searchType;
            for(;;) {
                Method method = findDeclaredMethod(cls, methodName, retType, numParams, paramTypes);
                if(method != null) {
                    cache[idx] = method;
                    return method;
                }

                if(cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                // Unlike the interface walk below, a null superclass ends this walk, and the
                // resolveClass result is discarded.
                if(cls == null) {
                    resolveClass(261582408847426L);
                    break;
                }
            }

            // Second pass over the interfaces of searchType and of each superclass, each searched
            // depth first by findMethod.
            cls = searchType;
            for(;;) {
                Class[] interfaces = cls.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], methodName, retType, numParams, paramTypes);
                        if(method != null) {
                            cache[idx] = method;
                            return method;
                        }
                    }
                }

                if(cls.getName().equals("java.lang.Object")) {
                    break;
                }

                cls = cls.getSuperclass();
                if(cls == null) {
                    cls = resolveClass(261582408847426L);
                }
            }

            // The message lists owner, return type, name and parameter types; for example, a
            // missing method with an int and a long parameter ends in "(int, long)".
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(searchType.getName())
                    .append(' ')
                    .append(retType.getName())
                    .append(' ')
                    .append(methodName).append('(');
            for(int i=0; i < numParams; i++) {
                sb.append(paramTypes[i].getName());
                if(i + 1 < numParams) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) val;
    }

    /**
     * Links cell 0 on first use and keeps either the call site or its LinkageError. The target is
     * called with invokeExact, which works because CallLinkage.site has checked that its type is
     * exactly stringType. Throwables from the call pass on unchanged.
     */
    private static String decodeString0(int x, long y) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if(linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(Category2.bootstrapHandle(), MethodHandles.lookup(), "", Category2.stringType()), null);
            } catch(LinkageError err) {
                linkage = CallLinkage.keep(0, null, err);
            }
        }

        try {
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same as decodeString0, but keeps its call site in cell 2.
     */
    private static String decodeString1(int x, long y) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if(linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(Category2.bootstrapHandle(), MethodHandles.lookup(), "", Category2.stringType()), null);
            } catch(LinkageError err) {
                linkage = CallLinkage.keep(2, null, err);
            }
        }

        try {
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same as decodeString0, but keeps its call site in cell 3.
     */
    private static String decodeString2(int x, long y) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if(linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(Category2.bootstrapHandle(), MethodHandles.lookup(), "", Category2.stringType()), null);
            } catch(LinkageError err) {
                linkage = CallLinkage.keep(3, null, err);
            }
        }

        try {
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same as decodeString0, but keeps its call site in cell 4.
     */
    private static String decodeString3(int x, long y) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if(linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(Category2.bootstrapHandle(), MethodHandles.lookup(), "", Category2.stringType()), null);
            } catch(LinkageError err) {
                linkage = CallLinkage.keep(4, null, err);
            }
        }

        try {
            return (String) ((CallSite)linkage.get()).getTarget().invokeExact(x, y);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Looked up once and kept in cell 1. failure turns a ReflectiveOperationException into a
     * LinkageError, so every later call throws that same error from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if(linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Category2.class, "", Category2.bootstrapType()), null);
            } catch(ReflectiveOperationException err) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(err));
            } catch(LinkageError err) {
                linkage = CallLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Kept in cell 5 the same way; bootstrap calls this each time it builds a site.
     */
    private static MethodHandle dispatchHandle() {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if(linkage == null) {
            try {
                linkage = CallLinkage.keep(5, MethodHandles.lookup().findStatic(Category2.class, "", Category2.dispatchType()), null);
            } catch(ReflectiveOperationException err) {
                linkage = CallLinkage.keep(5, null, CallLinkage.failure(err));
            } catch(LinkageError err) {
                linkage = CallLinkage.keep(5, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The initial target collects every call argument into an Object[] and prefixes lookup, the
     * site itself, name and mt, so the first invocation lands in dispatch, which relinks the site.
     * explicitCastArguments gives the target exactly type mt, as setTarget requires. Example: for
     * mt (int, long)String, two arguments are collected into an array of length 2 and the Object
     * result is cast to String.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        MutableCallSite call = new MutableCallSite(mt);
        try {
            MethodHandle mh = MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, mt.parameterCount()), 0, lookup, call, name, mt);
            mh = MethodHandles.explicitCastArguments(mh, mt);
            call.setTarget(mh);
        } catch(Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ")
                    .append(name).append(" : ")
                    .append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }

        return call;
    }

    // The last argument of every call is the encoded member key
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite call, String name, MethodType mt, Object[] args) {
        try {
            // The key must arrive as a Long in the last slot; a site whose last parameter is not
            // long fails here with a cast error.
            long info = (long) args[args.length - 1];

            // Relinking before the call means later invocations go straight to the resolved handle
            // and skip dispatch. This first call is completed through a spreader over the same
            // array, key included, which the handle accepts and ignores.
            MethodHandle mh = createHandle(lookup, call, name, mt, info);
            call.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, args.length).invoke(args);

        } catch(Throwable t) {
            // Rethrown as is, so checked exceptions from the target reach the caller unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Matches exact name, the identical return class and identical parameter classes in order,
     * among methods declared by searchType only. No subtype or boxing match is made, and the first
     * declared match wins.
     */
    private static Method findDeclaredMethod(Class searchType, String name, Class retType, int numParams, Class[] paramTypes) {
        for (Method method: searchType.getDeclaredMethods()) {
            if(method.getName().equals(name)) {
                if(method.getReturnType() == retType) {
                    Class[] parameters = method.getParameterTypes();
                    if(parameters.length == numParams) {
                        boolean correct = true;
                        for (int i = 0; i < numParams; i++) {
                            if (parameters[i] != paramTypes[i]) {
                                correct = false;
                                break;
                            }
                        }

                        if(correct) {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches exact name and identical type only; inherited fields are left to the callers' walks.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field field: clazz.getDeclaredFields()) {
            if(field.getName().equals(name)) {
                if(field.getType() == type) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Builds (int, long)String, the exact type the decodeString methods rely on when calling
     * invokeExact.
     */
    private static MethodType stringType() {
        Class<?>[] stringParameters = {int.class, long.class};
        return MethodType.methodType(String.class, stringParameters);
    }

    /**
     * Matches bootstrap's own signature, so the static lookup in bootstrapHandle finds a method of
     * this shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapParameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, bootstrapParameters);
    }

    /**
     * Matches dispatch's signature; the trailing Object[] is the parameter bootstrap turns into a
     * collector.
     */
    private static MethodType dispatchType() {
        Class<?>[] dispatchParameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, dispatchParameters);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    // The first character of name selects the kind of member access
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType mt, long info) {
        MethodHandle mh = null;
        // An empty name throws here, before the try, so it escapes as
        // StringIndexOutOfBoundsException instead of the RuntimeException below.
        int op = name.charAt(0);

        Method m = null;
        Field f = null;

        try {
            // Any op outside these four field codes is taken as a method access. Among the field
            // codes, one that is not getter, setter or static getter becomes a static setter;
            // among method codes, one that is not virtual or static becomes a special call.
            if (op == 116 || op == 230 || op == 213 || op == 106) {
                f = resolveField(info);
                Class owner = f.getDeclaringClass();
                String fieldName = f.getName();
                Class fieldType = f.getType();
                if(op == 116) { //getter
                    mh = lookup.findGetter(owner, fieldName, fieldType);
                } else if(op == 230) { //setter
                    mh = lookup.findSetter(owner, fieldName, fieldType);
                } else if(op == 213) { //static getter
                    mh = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else { //static setter
                    mh = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                m = resolveMethod(info);
                Class owner = m.getDeclaringClass();
                String methodName = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if(op == 162) { //virtual
                    mh = lookup.findVirtual(owner, methodName, methodType);
                } else if(op == 114) { //static
                    mh = lookup.findStatic(owner, methodName, methodType);
                } else { //special
                    // The owner is passed as the special caller, so the lookup needs private
                    // access to owner for this to succeed.
                    mh = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }

            // Adds an ignored long parameter at mt's last position, so the handle takes the same
            // arguments as the site, trailing key included. Example: a static getter ()int at a
            // site (long)int becomes (long)int.
            mh = MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
        } catch(Exception e) {
            // The message names the exception class, the resolved member if any, and the exception
            // text; the original exception is not chained as a cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return mh;
    }

    // Returns the table index held in info, decoding that entry's string on first use
    private static int decodeIndex(long info) {
        // Bits 46 to 63 hold the slot index; an index past the five-slot tables throws
        // ArrayIndexOutOfBoundsException.
        int idx = (int)(info >>> 46);

        // A filled encodedStrings slot means the entry was already decoded, so no slot is decoded
        // twice.
        if(encodedStrings[idx] != null) {
            return idx;
        }

        Object o = cache[idx];
        // A slot whose cache entry is not a string, such as the pre-resolved int class, needs no
        // decoding.
        if(!(o instanceof String)) {
            return idx;
        }

        // Bits 42 to 47 select one of 64 masks; the upper two of these bits overlap the low bits
        // of the index.
        int seedIdx = (int)(info >>> 42 & 63);
        int mask = 0xFF;
        // Every selector value from 0 to 63 has a case, so the initial mask value is always
        // replaced.
        switch (seedIdx) {
            case 0:
                mask = 26;
                break;
            case 1:
                mask = 29;
                break;
            case 2:
                mask = 62;
                break;
            case 3:
                mask = 48;
                break;
            case 4:
                mask = 63;
                break;
            case 5:
                mask = 43;
                break;
            case 6:
                mask = 44;
                break;
            case 7:
                mask = 20;
                break;
            case 8:
                mask = 35;
                break;
            case 9:
                mask = 4;
                break;
            case 10:
                mask = 15;
                break;
            case 11:
                mask = 47;
                break;
            case 12:
                mask = 31;
                break;
            case 13:
                mask = 9;
                break;
            case 14:
                mask = 22;
                break;
            case 15:
                mask = 5;
                break;
            case 16:
                mask = 12;
                break;
            case 17:
                mask = 36;
                break;
            case 18:
                mask = 37;
                break;
            case 19:
                mask = 61;
                break;
            case 20:
                mask = 1;
                break;
            case 21:
                mask = 56;
                break;
            case 22:
                mask = 21;
                break;
            case 23:
                mask = 13;
                break;
            case 24:
                mask = 17;
                break;
            case 25:
                mask = 55;
                break;
            case 26:
                mask = 23;
                break;
            case 27:
                mask = 7;
                break;
            case 28:
                mask = 10;
                break;
            case 29:
                mask = 18;
                break;
            case 30:
                mask = 24;
                break;
            case 31:
                mask = 27;
                break;
            case 32:
                mask = 60;
                break;
            case 33:
                mask = 28;
                break;
            case 34:
                mask = 51;
                break;
            case 35:
                mask = 59;
                break;
            case 36:
                mask = 25;
                break;
            case 37:
                mask = 14;
                break;
            case 38:
                mask = 39;
                break;
            case 39:
                mask = 0;
                break;
            case 40:
                mask = 3;
                break;
            case 41:
                mask = 41;
                break;
            case 42:
                mask = 46;
                break;
            case 43:
                mask = 54;
                break;
            case 44:
                mask = 53;
                break;
            case 45:
                mask = 2;
                break;
            case 46:
                mask = 6;
                break;
            case 47:
                mask = 45;
                break;
            case 48:
                mask = 11;
                break;
            case 49:
                mask = 52;
                break;
            case 50:
                mask = 19;
                break;
            case 51:
                mask = 40;
                break;
            case 52:
                mask = 30;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 34;
                break;
            case 55:
                mask = 8;
                break;
            case 56:
                mask = 58;
                break;
            case 57:
                mask = 50;
                break;
            case 58:
                mask = 49;
                break;
            case 59:
                mask = 57;
                break;
            case 60:
                mask = 16;
                break;
            case 61:
                mask = 42;
                break;
            case 62:
                mask = 38;
                break;
            case 63:
                mask = 33;
        }

        int[] seedBytes = new int[6];
        for(int i=0; i < seedBytes.length; i++) {
            // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts
            // the mask modulo 128. Example: a group of 10 with mask 26 gives 10 - 26 = -16, raised
            // to 112.
            int offset = 7 * (5 - i);
            seedBytes[i] = (int)(info >>> offset & 127) - mask;
            if(seedBytes[i] < 0) {
                seedBytes[i] += 128;
            }
        }
        String str = (String) o;
        char[] chars = str.toCharArray();

        for(int i=0; i < chars.length; i++) {

            // Characters are XORed with the six values in turn, repeating after the sixth.
            int idx2 = i % seedBytes.length;
            int seed = seedBytes[idx2];
            // A zero value stops decoding at that character, leaving the rest of the string as
            // stored.
            if(seed == 0) {
                break;
            }

            chars[i] ^= seed;
        }

        // Stored only in encodedStrings; cache keeps the encoded string until a resolver replaces
        // it with the resolved member.
        encodedStrings[idx] = new String(chars);

        return idx;
    }

}
