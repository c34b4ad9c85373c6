/*
 * Resolves fields, methods and classes from packed long descriptors and links them lazily through
 * mutable call sites. decodeEntry() unmasks a string in the shared constants table using key bits
 * from the descriptor and caches it in names. resolveClass(), resolveField() and resolveMethod()
 * parse that string and replace the table slot with the reflective object. bootstrapCallSite()
 * builds a site whose first call goes through invokeBootstrap(), which makes a handle with
 * memberHandle(), installs it as the site's target and runs it once. LinkageCell keeps lazily
 * created handles and sites, or their linkage failures, in three shared slots.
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
  * constants and names are static, so every instance and thread shares one resolution cache; both
  * arrays have five slots selected by the top bits of a descriptor.
  */
 public class HandleAccessor extends AbstractBridge
{
    /**
     * Bound once in the constructor; readFloat() sends every read through it.
     */
    private final Accessor2 floatReader;

    public HandleAccessor() {
        super(Constants.HANDLE_ACCESSOR);
        // invokeSite() links call-site cell 0 on the first construction and reuses it afterwards;
        // its String result and the float primitive type are passed to newTypedBinding().
        this.floatReader = newTypedBinding(invokeSite(6360, 325531761125810L), false, Float.TYPE);
    }
    
    /**
     * Matches only fields declared directly on owner, and both the name and the exact type must
     * agree; returns null when none does, so callers walk supertypes themselves.
     */
    private static Field findField(final Class owner, String f, Class t)
    {
        final Field[] fields = owner.getDeclaredFields();
        
        for (int i = 0; i < fields.length; i++)
            if (fields[i].getName().equals(f)) {
                if (fields[i].getType() == t) return fields[i];
            }
        
        return null;
    }

    /**
     * Checks declared methods only. A method matches when its name, its return type and all y
     * parameter types are the identical classes, so a subtype or a boxed type never matches. a
     * must hold at least y entries.
     */
    private static Method findMethod(final Class owner, final String f, final Class r, final int y, final Class[] a)
    {
        final Method[] methods = owner.getDeclaredMethods();
        
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(f)) {
                if (methods[i].getReturnType() == r) {
                    Class[] p = methods[i].getParameterTypes();
       
                    // A wrong arity is skipped before the parameter loop, so a[j] is only read for
                    // j below y.
                    if (p.length != y) continue;
                        
                    int j = 0;
                     
                    while (j < y && p[j] == a[j]) j++;
                          
                    // j reaches y only when every parameter matched; with y equal to zero this
                    // holds at once.
                    if (j == y) return methods[i];
                           
                }
            }
        }
        
        return null;
    }

    /**
     * Each slot starts as a String and is replaced by the resolved Class, Field or Method, so the
     * instanceof String checks below tell pending slots from resolved ones.
     */
    private static Object[] constants;
    /**
     * Holds decoded strings by slot; a non-null entry means decodeEntry() has already run for that
     * slot.
     */
    private static String[] names = new String[5];
    static {
        initConstants();
    }
    
    /*
     * Resolves the field or method encoded in info and returns a handle for it. The first character of name
     * selects the kind of access.
     */
    private static MethodHandle memberHandle(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String name, final MethodType methodType, final long info) {
        // The letters a, Ï, Ê and Î select an instance getter, an instance setter, a static getter
        // and a static setter. í selects a virtual method and ª a static one. Any other first
        // character selects a special, non-virtual call with the declaring class as caller.
        final char bc = (name.charAt(0));
        Field field = null;
        Method method = null;
        MethodHandle mh = null;
        try {
            if (bc != 'a' && bc != '\u00cf' && bc != '\u00ca' && bc != '\u00ce') {
                method = resolveMethod(info);
                if (bc == '\u00ed') mh = lookup.findVirtual(method.getDeclaringClass(), method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
                else {
                    if (bc == '\u00aa') mh = lookup.findStatic(method.getDeclaringClass(), method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
                    else mh = lookup.findSpecial(method.getDeclaringClass(), method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()), method.getDeclaringClass());
                }
            } else {
                field = resolveField(info);
                if (bc == 'a') {
                    mh = lookup.findGetter(field.getDeclaringClass(), field.getName(), field.getType());
                } else {
                    if (bc == '\u00cf') mh = lookup.findSetter(field.getDeclaringClass(), field.getName(), field.getType());
                    else {
                        if (bc == '\u00ca') mh = lookup.findStaticGetter(field.getDeclaringClass(), field.getName(), field.getType());
                        else mh = lookup.findStaticSetter(field.getDeclaringClass(), field.getName(), field.getType());
                    }
                }
            }
            // The call site passes the descriptor as a trailing long that the member does not
            // take. Inserting an ignored long at the last position of methodType lets the handle
            // accept it. Example: a getter of type (Foo)int used at a site of type (Foo,long)int
            // gains its long at index 1.
            return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Every lookup failure becomes a RuntimeException. Its message names the exception
            // class and the member resolved before the failure, or " null " if resolution itself
            // failed.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
        }
    }
    
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        // A MutableCallSite is needed so invokeBootstrap() can later swap the placeholder target
        // for the resolved handle.
        MutableCallSite site = new MutableCallSite(type);
        try {
            
                /*
                 * Until its first call, the site's target collects the arguments and hands them to invokeBootstrap(),
                 * which installs the resolved handle as the new target.
                 */
                site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
                // The site is returned unlinked. The member is only resolved when the site is
                // first invoked, so a bad descriptor fails at that call, not here.
                return site;
            
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }
    
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup,
            final MutableCallSite mcs,
            final String name, final MethodType methodType, final Object[] info) {
        try {
            // The descriptor must be the last call argument, boxed to a Long by asCollector; any
            // other type in that position fails the cast.
            final MethodHandle mh = memberHandle(lookup, mcs, name, methodType, ((Long) info[info.length - 1]).longValue());
            // Setting the target first means later calls through this site reach the member
            // directly, without boxing their arguments into an array.
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            // The first call still has to return a result, so the handle is spread over the
            // collected arguments, including the trailing long that the dropped parameter absorbs.
            return mh.asSpreader(Object[].class, info.length).invoke(info);  
        } catch (final Throwable thrown) {
            // The original throwable propagates unchanged, checked or not, instead of being
            // wrapped.
            throw rethrow(thrown);
        }
    }
    
    private float readFloat(final Object b){ return floatReader.getFloat(b); }

    private static void initConstants() {
        // Slot 1 already holds a Class and names[1] is preset, so decodeEntry() returns early for
        // it. The other slots stay strings until they are resolved.
        constants = new Object[] { "", int.class, "", "", ""};
        names[1] = "java/lang/Integer";
    }

    /*
     * Decodes the masked string of the entry selected by info and caches it in names.
     */
    private static int decodeEntry(final long info) {
        // The top 18 bits choose the slot. Only values 0 through 4 fit the five-slot arrays;
        // larger ones throw ArrayIndexOutOfBoundsException.
        final int index = (int) (info >>> 46);
        if (names[index] != null) {
            return index;
        }
        
        final Object c = constants[index];
        // A slot that already holds a Class, Field or Method is returned without decoding.
        if (!(c instanceof String)) {
            return index;
        }
        
        int bias;
        // Six bits starting at bit 42 pick a bias from this fixed table, and selector 63 falls to
        // the default. The top two of these bits overlap the lowest two slot bits read above.
        switch ((int)(info >>> 42 & 0x3FL)) {
            case 0: {
                bias = 15;
                break;
            }
            case 1: {
                bias = 21;
                break;
            }
            case 2: {
                bias = 16;
                break;
            }
            case 3: {
                bias = 25;
                break;
            }
            case 4: {
                bias = 29;
                break;
            }
            case 5: {
                bias = 62;
                break;
            }
            case 6: {
                bias = 36;
                break;
            }
            case 7: {
                bias = 14;
                break;
            }
            case 8: {
                bias = 7;
                break;
            }
            case 9: {
                bias = 63;
                break;
            }
            case 10: {
                bias = 12;
                break;
            }
            case 11: {
                bias = 58;
                break;
            }
            case 12: {
                bias = 20;
                break;
            }
            case 13: {
                bias = 54;
                break;
            }
            case 14: {
                bias = 35;
                break;
            }
            case 15: {
                bias = 50;
                break;
            }
            case 16: {
                bias = 47;
                break;
            }
            case 17: {
                bias = 8;
                break;
            }
            case 18: {
                bias = 41;
                break;
            }
            case 19: {
                bias = 3;
                break;
            }
            case 20: {
                bias = 30;
                break;
            }
            case 21: {
                bias = 57;
                break;
            }
            case 22: {
                bias = 18;
                break;
            }
            case 23: {
                bias = 27;
                break;
            }
            case 24: {
                bias = 22;
                break;
            }
            case 25: {
                bias = 37;
                break;
            }
            case 26: {
                bias = 6;
                break;
            }
            case 27: {
                bias = 1;
                break;
            }
            case 28: {
                bias = 46;
                break;
            }
            case 29: {
                bias = 33;
                break;
            }
            case 30: {
                bias = 10;
                break;
            }
            case 31: {
                bias = 51;
                break;
            }
            case 32: {
                bias = 13;
                break;
            }
            case 33: {
                bias = 34;
                break;
            }
            case 34: {
                bias = 52;
                break;
            }
            case 35: {
                bias = 17;
                break;
            }
            case 36: {
                bias = 4;
                break;
            }
            case 37: {
                bias = 32;
                break;
            }
            case 38: {
                bias = 2;
                break;
            }
            case 39: {
                bias = 19;
                break;
            }
            case 40: {
                bias = 31;
                break;
            }
            case 41: {
                bias = 53;
                break;
            }
            case 42: {
                bias = 9;
                break;
            }
            case 43: {
                bias = 11;
                break;
            }
            case 44: {
                bias = 24;
                break;
            }
            case 45: {
                bias = 55;
                break;
            }
            case 46: {
                bias = 49;
                break;
            }
            case 47: {
                bias = 23;
                break;
            }
            case 48: {
                bias = 28;
                break;
            }
            case 49: {
                bias = 44;
                break;
            }
            case 50: {
                bias = 56;
                break;
            }
            case 51: {
                bias = 39;
                break;
            }
            case 52: {
                bias = 59;
                break;
            }
            case 53: {
                bias = 60;
                break;
            }
            case 54: {
                bias = 45;
                break;
            }
            case 55: {
                bias = 38;
                break;
            }
            case 56: {
                bias = 0;
                break;
            }
            case 57: {
                bias = 26;
                break;
            }
            case 58: {
                bias = 42;
                break;
            }
            case 59: {
                bias = 43;
                break;
            }
            case 60: {
                bias = 61;
                break;
            }
            case 61: {
                bias = 40;
                break;
            }
            case 62: {
                bias = 48;
                break;
            }
            default: {
                bias = 5;
            }
        }
        
        // Six 7-bit fields are read, from bits 35-41 down to bits 0-6. Each field minus the bias
        // is wrapped into 0..127. Example: field 10 with bias 15 gives -5, which becomes 123.
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int key1 = (int)(info >>> 7 * (5 - i) & 0x7FL) - bias;
            if (key1 < 0) {
                key1 += 128;
            }
            keys[i] = key1;
        }
        final char[] cs = ((String) c).toCharArray();
        // Characters are XORed with the keys, cycling every six positions. A zero key stops
        // decoding, and that character and every later one stay as stored.
        for (int k = 0; k < cs.length; ++k) {
            final int key = keys[k % keys.length];
            if (key == 0) {
                break;
            }
            final char[] array = cs;
            final int n = k;
            array[n] ^= key;
        }
        // The decoded text is cached here, while constants keeps the String until a resolve method
        // replaces it.
        names[index] = new String(cs);
        return index;
    }
    
    /*
     * Resolves the field encoded in info and caches it in constants.
     */
    private static Field resolveField(final long info) {
        final int index = decodeEntry(info);
        final Object c = constants[index];
        if (c instanceof String) {
            final String name = names[index];
            // The decoded string holds an owner code, a field name and a type code, separated by
            // char 8, with the codes in base 36. For example, a, 8, x, 8, b gives owner code 10,
            // name x and type code 11. Each code is itself a descriptor resolved by
            // resolveClass().
            final int pos = name.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(name.substring(0, pos), 36));
            final int ses = pos + 1;
            final int fds = name.indexOf(8, ses);
            final String f = name.substring(ses, fds);
            final int cds = fds + 1;
            final Class type = resolveClass(Long.parseLong(name.substring(cds), 36));
            Class restr = owner;
            
            // Walks from owner up the superclass chain. At each level the declared fields are
            // checked before that level's interfaces, which searchField() searches depth first.
            for (;;) {
                final Field key = findField(restr, f, type);
                
                if (key != null) {
                    // The Field replaces the String in its slot, so later calls return it directly
                    // from the final line.
                    constants[index] = key;
                    return key;
                }
                
                final Class[] i = restr.getInterfaces();
                
                if (i != null) {
                    for (int j = 0; j < i.length; ++j) {
                        final Field dkey = searchField(i[j], f, type);
                        if (dkey != null) {
                            constants[index] = dkey;
                            return dkey;
                        }
                    }
                }
                
                // Reaching Object without a match ends the walk with a RuntimeException naming the
                // owner, the type and the field.
                if (restr.getName().equals("java.lang.Object")) {
                    throw new RuntimeException((new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(f).toString());
                }
                
                restr = restr.getSuperclass();
                
                // getSuperclass() is null for interfaces and primitives; the walk then continues
                // from the class resolved from a fixed descriptor.
                if (restr == null) {
                    restr = resolveClass(218859602059278L);
                }
            }
        }
        return (Field) c;
    }
    
    /*
     * Resolves the method encoded in info and caches it in constants.
     */
    private static Method resolveMethod(final long info) {
        final int index = decodeEntry(info);
        final Object c = constants[index];
        if (c instanceof String) {
            final String name = names[index];
            // Here the string holds an owner code, the name, then one code per type, each ended by
            // char 8, with the return type last.
            int pos = name.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(name.substring(0, pos), 36));
            final int ac = pos + 1;
            final int cds = name.indexOf(8, ac);
            final String f = name.substring(ac, cds);
            int count = -1;
         
            int gds = cds;
            
            // Counts the separators after the name separator, one per type code. For owner, 8, m,
            // 8, b, 8, c, 8 the count is 2, which gives one argument type b and return type c.
            do {
                count++; gds++;
            } while ((gds = name.indexOf(8, gds)) > -1);
            
            final int fds = count - 1;
            final Class[] argTypes = new Class[fds];
            Class returnType = null;
            int bds = cds + 1;
            pos = 0;
            
            // the last type in the list is the return type
            while (pos < count) {
                gds = name.indexOf(8, bds);
                returnType = resolveClass(Long.parseLong(name.substring(bds, gds), 36));
              
                // Every code is resolved into returnType, but only the first fds are kept as
                // arguments, so after the loop returnType holds the last code.
                if (pos < fds) argTypes[pos] = returnType;
             
                bds = gds + 1;
                pos ++;
            }
            
            Class restr = owner;
            
            // First pass: declared methods of owner and its superclasses only, with exact
            // signature matching by findMethod().
            for (;;) {
                final Method key2 = findMethod(restr, f, returnType, fds, argTypes);
                if (key2 != null) {
                    constants[index] = key2;
                    return key2;
                }
                
                if (restr.getName().equals("java.lang.Object")) {
                    break;
                }
                
                restr = restr.getSuperclass();
                
                // When owner is an interface, this pass checks only the owner itself before moving
                // on to the interface pass.
                if (restr == null) {
                    restr = resolveClass(218859602059278L);
                    break;
                }
            }
            
            // Second pass: from owner upward, each level's interfaces and their superinterfaces
            // are searched through searchMethod(). This reaches methods declared only on
            // interfaces, which the first pass never inspects.
            Class dem = owner;
            
            while (true) {
                final Class[] i2;
                if ((i2 = dem.getInterfaces()) != null) {
                    for (pos = 0; pos < i2.length; ++pos) {
                        final Method dkey2 = searchMethod(i2[pos], f, returnType, fds, argTypes);
                      
                        if (dkey2 != null) {
                            constants[index] = dkey2;
                           
                            return dkey2;
                        }
                    }
                }
                
                if (dem.getName().equals("java.lang.Object")) {
                    break;
                }
                dem = dem.getSuperclass();
                
                // A class without a superclass continues the walk from the fixed fallback class,
                // as in resolveField().
                if (dem == null) {
                    dem = resolveClass(218859602059278L);
                }
            }
            
            // Neither pass found a match. The message lists the owner, the return type, the name
            // and the argument types, separated by commas.
            final StringBuffer sb = (new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(f).append('(');
            int l = 0;
            while (l < fds) {
                sb.append(argTypes[l].getName());
                if (++l < fds) {
                    sb.append(", ");
                }
            }
            
            throw new RuntimeException(sb.append(')').toString());
        }
        return (Method) c;
    }
    
    /**
     * Searches owner and then its superinterfaces depth first; the first match in declaration
     * order wins.
     */
    private static Method searchMethod(final Class owner, final String f, final Class r, final int y, final Class[] a) {
        Method key = findMethod(owner, f, r, y, a);
        
        if (key != null) {
            return key;
        }
        
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                key = searchMethod(interfaces[i], f, r, y, a);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first interface search as searchMethod(), applied to fields by name and exact
     * type.
     */
    private static Field searchField(final Class owner, final String f, final Class type) {
        Field key = findField(owner, f, type);
        if (key != null) {
            return key;
        }
        
        final Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                key = searchField(interfaces[i], f, type);
                if (key != null) {
                    return key;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Static entry point, so code holding only an instance can reach the private reader.
     */
    static float floatOf(final HandleAccessor accessor, final Object target)
    {
        return accessor.readFloat(target);
    }

    /**
     * The decoded name goes to Class.forName() using this class's defining loader. The Class then
     * replaces the String, so later calls skip loading. Any load failure becomes a
     * RuntimeException that carries only the message text.
     */
    private static Class resolveClass(final long info) {
        Object c = null;
        final int index = decodeEntry(info);
        c = constants[index];
        
        try {
            if (c instanceof String) {
                final Class cls = Class.forName(names[index]);
                constants[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        
        return (Class) c;
    }
    
    /**
     * Throws the given throwable without declaring it.
     *
     * @param  <T> The type to throw as.
     * @param  t A {@link Throwable}.
     *
     * @throws T This is always thrown.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast erases to Throwable, so t leaves unchanged. The RuntimeException
        // return type only lets callers write throw rethrow(t) as an ending statement.
        throw (T) t;
    }

    /*
     * Links the call site kept in cell 0 on first use and invokes its target.
     */
    private static String invokeSite(int n, long info) {
        // The first caller links the site. If linking fails with a LinkageError, that error is
        // cached, so every later call rethrows it instead of retrying.
        LinkageCell link = LinkageCell.cells.get(0);
        if (link == null) {
            try {
                link = LinkageCell.keep(0, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(), "", invokeSiteType()), null);
            } catch (LinkageError e) {
                link = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the argument types and the
            // String cast supply.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(n, info);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /*
     * Lazily looks up the bootstrap method handle and keeps it in cell 1.
     */
    private static MethodHandle siteBootstrap() {
        LinkageCell link = LinkageCell.cells.get(1);
        if (link == null) {
            try {
                // Looks up a static method of this class with the type from siteBootstrapType().
                // Reflective failures are converted by failure() and cached like linkage errors.
                link = LinkageCell.keep(1, MethodHandles.lookup().findStatic(HandleAccessor.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                link = LinkageCell.keep(1, null, LinkageCell.failure(t));
            } catch (LinkageError e) {
                link = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /*
     * The type of the bootstrap method looked up by siteBootstrap()
     */
    private static MethodType siteBootstrapType() {
        return (MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }));
    }

    /*
     * The type of the call site invoked by invokeSite()
     */
    private static MethodType invokeSiteType() {
        return (MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }));
    }

    /*
     * Lazily looks up the handle of the method that links each call site on its first call and keeps it in cell 2.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell link = LinkageCell.cells.get(2);
        if (link == null) {
            try {
                // Same lazy, cached lookup as siteBootstrap(), using the five-parameter type from
                // invokeBootstrapType().
                link = LinkageCell.keep(2, MethodHandles.lookup().findStatic(HandleAccessor.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                link = LinkageCell.keep(2, null, LinkageCell.failure(t));
            } catch (LinkageError e) {
                link = LinkageCell.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /*
     * The type of the method looked up by invokeBootstrapHandle()
     */
    private static MethodType invokeBootstrapType() {
        return (MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class }));
    }

    /**
     * Holds either a value or the LinkageError raised while producing it. Slot 0 keeps the call
     * site, slot 1 the site bootstrap handle and slot 2 the per-site linking handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet lets only the first of racing threads store its cell. The others get
            // the winner's cell back, so all threads share one value or one failure.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown as the same error object on every access.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Runs a bootstrap and checks that it returned a CallSite whose target type equals
         * parameters[2], the requested type. Errors pass through, and any other throwable becomes
         * a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                final Object site = bootstrap.invokeWithArguments(parameters);
                if (!CallSite.class.isInstance(site))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(parameters[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes a Lookup first and at least two parameters. Its result
         * goes through an identity handle for the class in parameters[2], so a result of the wrong
         * type fails conversion and becomes a BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException t) {
            // A LinkageError cause is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the error that matches the exception
            // type.
            if (t.getCause() instanceof LinkageError)
                return (LinkageError) t.getCause();
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException)
                e = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException)
                e = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException)
                e = new NoSuchFieldError(t.getMessage());
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        /**
         * Throws the given throwable without declaring it.
         *
         * @param  <T> The type to throw as.
         * @param  t A {@link Throwable}.
         *
         * @throws T This is always thrown.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Like rethrow(), this throws t unchanged; callers write throw pass(error) so the
            // compiler sees the path end.
            throw (T) t;
        }
    }
}
