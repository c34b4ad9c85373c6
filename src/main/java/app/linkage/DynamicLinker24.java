/*
 * Resolves encoded class, field and method references at run time and caches them. A mutable call
 * site built by bootstrapCallSite first sends each call, with its arguments collected into an
 * array, to the invoker handle. bootstrapInvoke turns a trailing long key into a field or method
 * handle and retargets the site so later calls go straight to that handle. Keys select slots in
 * the parallel entries and decoded arrays. The resolvers parse the decoded text, search the
 * hierarchy reflectively and replace the slot with the resolved object. LinkageCell keeps the
 * first handle, call site or linkage error for all later callers.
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
 * Each instance passes Constants.LINKER_KIND to AbstractBridge, but the linking state (entries,
 * decoded, LinkageCell.cells) is static and shared by every instance.
 */
public class DynamicLinker24 extends AbstractBridge {

    /**
     * Built for each instance. The first construction also links the string call site in
     * LinkageCell slot 0; if that linking failed, the remembered error is thrown here on every
     * later construction.
     */
    private final Accessor2 accessor =
        newTypedBinding(siteString(1893, 290221136402273L), true, Constants.BINDING_KIND);
    private static int[] keys = null;
    
    /**
     * Looks only at methods declared directly on owner and returns the first one whose name,
     * return type and first pc parameter types match by identity. A subtype or a boxed type never
     * matches. params must hold at least pc entries. Returns null when nothing matches.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int pc, Class[] params) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class[] ptypes = method.getParameterTypes();
            if (ptypes.length != pc) {
                continue;
            }
            boolean same = true;
            for (int j = 0; j < pc; j++) {
                if (ptypes[j] != params[j]) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return method;
            }
        }
        return null;
    }

    /**
     * Uses the same exact match for fields declared directly on owner and returns null when none
     * match. Inherited fields are left to the callers' hierarchy walks.
     */
    private static Field findDeclaredField(Class owner, String name, Class returnType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == returnType) {
                return field;
            }
        }
        return null;
    }

    public Object getValue(Object o) {
        return accessor.getObject(o);
    }

    /**
     * The first char of k selects the kind of handle. 202, 244, 85 and 242 give instance getter,
     * instance setter, static getter and static setter handles for the field resolved from i. 226
     * gives a virtual method handle and 206 a static one. Any other value gives a special handle
     * with the declaring class as caller.
     */
    private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup l, java.lang.invoke.MutableCallSite cs, String k, java.lang.invoke.MethodType t, long i) {
        char op = k.charAt(0); Field f = null; Method m = null; 
        try { java.lang.invoke.MethodHandle h;
        if(op == 202 || op == 244 || op == 85 || op == 242){
            f = resolveField(i);
            Class c = f.getDeclaringClass();
            String n = f.getName();
            Class v = f.getType();
            if(op == 202) h = l.findGetter(c,n,v);
            else if(op == 244) h = l.findSetter(c,n,v);
            else if(op == 85) h = l.findStaticGetter(c,n,v);
            else h = l.findStaticSetter(c,n,v);
        } else {
            m = resolveMethod(i);
            Class c = m.getDeclaringClass();
            String n = m.getName();
            // The type is rebuilt from the reflected return and parameter types, so the lookup
            // asks for exactly the resolved overload.
            java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if(op == 226) h = l.findVirtual(c,n,mt);
            else if(op == 206) h = l.findStatic(c,n,mt);
            else { h = l.findSpecial(c,n,mt,c); }
        }
        // The site type t ends with the long key, so an ignored long is inserted at index
        // t.parameterCount()-1 to make the arity match. Failures are rethrown unchecked, with the
        // member in the message but without the original as cause.
        return MethodHandles.dropArguments(h, t.parameterCount()-1, long.class); }catch(Exception e){throw new RuntimeException(new StringBuilder().append(e.getClass().getName()).append(" : ").append(f!=null?f.toString():m!=null?m.toString():" null ").append(" : ").append(e.toString()).toString());}
    }

    /**
     * Runs on a site's first call with every call argument in a; the last element is the boxed
     * long key. It retargets cs to the resolved handle cast to t, so later calls skip this path.
     * It then completes the current call by spreading a into the handle. Any throwable leaves
     * unchanged through rethrow.
     */
    private static Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup l, java.lang.invoke.MutableCallSite cs, String k, java.lang.invoke.MethodType t, Object[] a) { try { Object i = a[a.length-1]; java.lang.invoke.MethodHandle h = resolveHandle(l, cs, k, t, (long)i); cs.setTarget(MethodHandles.explicitCastArguments(h, t)); return (Object)h.asSpreader(Object[].class, a.length).invoke(a); } catch (Throwable thrown) { throw rethrow(thrown); } }

    /**
     * The invoker's trailing Object[] collects all t.parameterCount() call arguments, and l, c, k
     * and t are bound in front. For a site of type (Object,long)int, two arguments fill a
     * two-element array and the returned Object is unboxed to int. A build failure keeps its
     * cause.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup l, String k, java.lang.invoke.MethodType t) { java.lang.invoke.MutableCallSite c = new MutableCallSite(t); try { c.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class,t.parameterCount()),0,l,c,k,t),t)); } catch(Exception quark){ throw new RuntimeException(new StringBuilder().append("").append(" : ").append(k).append(" : ").append(t.toString()).toString(), quark); } return (java.lang.invoke.CallSite)c; }
	
	/**
	 * The accessor field initializer runs after this super call, so AbstractBridge is set up
	 * before newTypedBinding is invoked.
	 */
	public DynamicLinker24() {
        super(Constants.LINKER_KIND);
    }
	
    /**
     * Parallel to decoded. A slot holds a String until it is resolved, then the Class, Field or
     * Method, so instanceof String means unresolved.
     */
    private static final Object[] entries = new Object[5];
    /**
     * Filled once per slot by decodeEntry; a non-null slot means decoding is done.
     */
    private static final String[] decoded = new String[5];

    static {
        // Must run before any resolver, because the resolvers read the slots filled here.
        initStrings();
        if (getKeys() != null) {
            setKeys(new int[2]);
        }
    }
    
    // Decodes the string stored for the key's entry in place and returns the entry index.
    private static int decodeEntry(long key) {
        // The top 18 bits of the key pick the slot; valid keys keep this below 5, the length of
        // both arrays.
        int index = (int)(key >>> 46);
        if (decoded[index] != null) {return index;}
        Object entry = entries[index];
        // Slots that no longer hold text, such as resolved reflective objects, are left as they
        // are.
        if (!(entry instanceof java.lang.String)) {return index;}
        int shift;
        // Bits 42 to 47 form a 6-bit selector that this table maps to an offset; any selector not
        // listed uses 33.
        switch ((int)(key >>> 42 & 63)) {
            case 10: shift = 1; break;
            case 28: shift = 2; break;
            case 12: shift = 0; break;
            case 61: shift = 12; break;
            case 48: shift = 14; break;
            case 27: shift = 41; break;
            case 0: shift = 43; break;
            case 51: shift = 27; break;
            case 17: shift = 42; break;
            case 46: shift = 23; break;
            case 62: shift = 46; break;
            case 13: shift = 13; break;
            case 59: shift = 54; break;
            case 14: shift = 17; break;
            case 58: shift = 58; break;
            case 37: shift = 8; break;
            case 18: shift = 56; break;
            case 45: shift = 38; break;
            case 7: shift = 34; break;
            case 9: shift = 11; break;
            case 4: shift = 39; break;
            case 49: shift = 60; break;
            case 16: shift = 10; break;
            case 41: shift = 21; break;
            case 19: shift = 44; break;
            case 42: shift = 49; break;
            case 22: shift = 45; break;
            case 38: shift = 4; break;
            case 43: shift = 61; break;
            case 24: shift = 24; break;
            case 29: shift = 63; break;
            case 57: shift = 31; break;
            case 36: shift = 29; break;
            case 5: shift = 55; break;
            case 40: shift = 57; break;
            case 35: shift = 20; break;
            case 26: shift = 9; break;
            case 6: shift = 6; break;
            case 44: shift = 51; break;
            case 32: shift = 25; break;
            case 53: shift = 3; break;
            case 60: shift = 32; break;
            case 1: shift = 15; break;
            case 15: shift = 16; break;
            case 56: shift = 19; break;
            case 23: shift = 48; break;
            case 11: shift = 52; break;
            case 47: shift = 22; break;
            case 21: shift = 47; break;
            case 33: shift = 18; break;
            case 3: shift = 59; break;
            case 8: shift = 28; break;
            case 30: shift = 7; break;
            case 54: shift = 30; break;
            case 55: shift = 53; break;
            case 34: shift = 40; break;
            case 31: shift = 62; break;
            case 39: shift = 26; break;
            case 2: shift = 50; break;
            case 20: shift = 37; break;
            case 50: shift = 36; break;
            case 25: shift = 35; break;
            case 52: shift = 5; break;
            default: shift = 33;
        } int offset = shift; int[] mask = new int[6];
        for (int a = 0; a < 6; a += 1) {
            int n = (int)(key >>> (7 * (5 - a)) & 127) - offset;
            if (n < 0) {n += 128;} mask[a] = n;} char[] chars = ((String)entry).toCharArray();
        // Char b is XORed with mask[b % 6]. A zero mask value stops early and leaves the remaining
        // chars as they are. Only decoded receives the result; entries keeps the stored text.
        for (int b = 0; b < chars.length; b += 1) {
            int p = mask[(b % mask.length)];
            if (p == 0) {break;} chars[b] ^= p;} decoded[index] = new String(chars);
        return index;
    }
    
    // Searches the owner's class hierarchy and interfaces for the encoded field and caches it.
    private static Field resolveField(long key) {
        java.lang.reflect.Field field;
        // Only a slot still holding text is parsed; otherwise the cached Field is returned at the
        // end.
        int index = decodeEntry(key); Object entry = entries[index];
        if (entry instanceof java.lang.String) {
            String spec = decoded[index];
            // Char 8 separates owner key, name and type key. Both keys are base-36 numbers passed
            // back to resolveClass; a token "z" parses to 35.
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36)); start += 1;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end); end += 1;
            Class type = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            // Each level checks the class's own fields, then searches its interfaces depth-first,
            // before moving to the superclass.
            while ((field=findDeclaredField(current, name, type)) == null) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i += 1) {
                        field = searchField(interfaces[i], name, type);
                        if (field != null) {
                            break;
                        }
                    }
                }
                if (field != null) {
                    break;
                }
                // Reaching java.lang.Object unmatched ends the walk with an unchecked error naming
                // owner, type and name. Object's own fields have already been checked.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                Class parent = current.getSuperclass();
                // A class with no superclass continues from the class resolved from a fixed key
                // instead of stopping.
                current = parent == null ? resolveClass(236828489651199L) : parent;
            }
            // Every later call for this key returns the cached Field without parsing or searching.
            entries[index] = field;
            return field;
        }
        return (java.lang.reflect.Field)entry;
    }
    
    // Searches superclasses, then interfaces, for the encoded method and caches it.
    private static Method resolveMethod(long key) {
        java.lang.reflect.Method method;
        int index = decodeEntry(key); Object entry = entries[index];
        if (entry instanceof java.lang.String) {
            String spec = decoded[index];
            // After the name come the parameter type keys and then the return type key, each
            // followed by char 8.
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36)); start += 1;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end); int count = -1;
            int pos = end;
            // Counts the separators after the name. With tokens A, B and R after the name, count
            // is 3, giving two parameters and R as the return type.
            do {
                count += 1;
                pos += 1;
            } while ((pos=spec.indexOf(8, pos)) > -1);
            Class[] params = new Class[count-1]; Class returnType = null;
            pos = end+1;
            // The final token overwrites returnType without being stored in params.
            for (int i = 0; i < count; i += 1) {
                int next = spec.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
                if (i < params.length) {params[i] = returnType;} pos = next+1;
            } Class[] interfaces = null;
            Class current = owner;
            // The first pass covers methods declared on owner and on each superclass up to
            // java.lang.Object.
            while ((method=findDeclaredMethod(current, name, returnType, params.length, params)) == null) {
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                Class parent = current.getSuperclass();
                if (parent == null) {resolveClass(236828489651199L); break;}
                current = parent;
            }
            if (method != null) {
                entries[index] = method;
                return method;
            }current = owner;
            // The second pass restarts at owner and, at each level of the chain, searches its
            // interfaces depth-first through searchMethod.
            while ((interfaces=current.getInterfaces()) != null || !current.getName().equals("java.lang.Object")) {
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j += 1) {
                        method = searchMethod(interfaces[j], name, returnType, params.length, params);
                        if (method != null) {
                            break;
                        }
                    }
                }
                if (method != null) {
                    break;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                Class parent = current.getSuperclass();
                current = parent == null ? resolveClass(236828489651199L) : parent;
            }
            if (method != null) {
                entries[index] = method;
                return method;
            }
            // Neither pass matched, so the error lists the full signature with its parameters
            // separated by commas.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < params.length) {
                message.append(params[i].getName());
                if (++i < params.length) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (java.lang.reflect.Method)entry;
    }
    
    /**
     * Checks the type's own fields, then each super-interface in declaration order, depth-first,
     * and returns the first match or null.
     */
    private static java.lang.reflect.Field searchField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i += 1) {
                field = searchField(interfaces[i], name, type);
                if (field != null) {
                    break;
                }
            }
        }
        return field;
    }
    
    /**
     * Uses the same depth-first order as searchField, with the exact name, return type and
     * parameter match.
     */
    private static java.lang.reflect.Method searchMethod(Class owner, String name, Class returnType, int count, Class[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, count, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i += 1) {
                method = searchMethod(interfaces[i], name, returnType, count, params);
                if (method != null) {
                    break;
                }
            }
        }
        return method;
    }

    public static int[] getKeys() {
        return keys;
    }
    
    public static void setKeys(int[] newKeys) {
        keys = newKeys;
    }
    
    /**
     * Slot 1 is preset to the primitive int class with its decoded text filled in. decodeEntry
     * therefore returns early, and resolveClass returns it without calling Class.forName.
     */
    private static void initStrings() {
        java.lang.Object[] table = entries;
        table[0] = "";
        table[1] = java.lang.Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }
    
    /**
     * Loads the decoded name with Class.forName and caches the Class. A load failure keeps only
     * the original's toString.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key); Class type = null; java.lang.Object entry = entries[index];
        try {
            if (entry instanceof String) {
                type = Class.forName(decoded[index]);
                entries[index] = type;
                return type;
            }
        } catch (java.lang.Exception ex) {
            throw new RuntimeException(ex.toString());
        } return (Class)entry;
    }

    /**
     * The cast to T is erased, so a checked throwable also leaves without a throws clause. The
     * return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Slot 0 holds the string call site, slot 1 the bootstrap handle and slot 2 the invoker
     * handle. Each cell keeps either a value or the LinkageError raised while computing it.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        LinkageCell(Object v, LinkageError e) {
            value = v; error = e;
        }
        static LinkageCell keep(int slot, Object v, LinkageError e) {
            // compareAndSet keeps the first cell stored in a slot, so racing threads all get the
            // same result, even when one of them failed.
            cells.compareAndSet(slot, null, new LinkageCell(v, e));
            return cells.get(slot);
        }
        Object get() {
            // A remembered failure is rethrown on every access, as the same error object.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * a[2] is the requested MethodType, and a site whose target type differs is rejected.
         * Errors pass through; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... a) {
            try {
                Object o = bsm.invokeWithArguments(a);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite)o).getTarget().type().equals(a[2]))) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {throw e;} catch (Throwable t) {throw new BootstrapMethodError(t);}
        }
        static Object constant(MethodHandle bsm, Object... a) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // is converted to the class in a[2] by invoke's type adaptation.
                return MethodHandles.identity((Class)a[2]).invoke(bsm.invokeWithArguments(a));
            } catch (Error e) {throw e;} catch (Throwable t) {throw new BootstrapMethodError(t);}
        }
        /**
         * A LinkageError cause is reused as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error that matches an access,
         * missing-method or missing-field exception. The cause is e's own cause if it has one,
         * else e.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Links slot 0 once with stringType as the site type, then calls the target with k and i.
     * invokeExact needs the exact types (int,long)String, which the arguments and the String cast
     * supply.
     */
    private static String siteString(int k, long i){
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0,
                    LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try { return(String)((CallSite)cell.get()).getTarget().invokeExact(k, i); }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    /**
     * The handle is looked up once; a reflective failure is converted by failure and remembered in
     * slot 1.
     */
    private static MethodHandle bootstrapHandle(){
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1,
                    MethodHandles.lookup().findStatic(DynamicLinker24.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType(){
        Class<?>[] _ary = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, _ary);
    }

    private static MethodType stringType(){
        Class<?>[] _ary = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, _ary);
    }

    /**
     * This is the slot 2 counterpart of bootstrapHandle, and bootstrapCallSite reads it whenever
     * it builds a site.
     */
    private static MethodHandle invokerHandle(){
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2,
                    MethodHandles.lookup().findStatic(DynamicLinker24.class, "", invokerType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Has the same parameter list as bootstrapInvoke; bootstrapCallSite turns the trailing
     * Object[] into a collector.
     */
    private static MethodType invokerType(){
        Class<?>[] _ary = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, _ary);
    }

}
