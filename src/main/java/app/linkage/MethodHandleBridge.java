/*
 * Resolves fields and methods at run time from packed long keys and binds them into mutable call
 * sites, so each site links to a concrete MethodHandle on its first call. A site built by
 * bootstrap15 first routes into invokeBootstrap. That method takes the key from the last argument,
 * resolves the member through resolveHandle67, retargets the site and invokes the handle once for
 * the current call. The static arrays slot and scot are shared by all resolvers: decodeIndex fills
 * scot with a decoded descriptor, and resolveClass72, resolveField69 and resolveMethod49 replace
 * the slot entry with the resolved Class, Field or Method, so repeat lookups skip decoding and
 * searching. LinkageCell caches three one-time linkage results, including failures, in an atomic
 * array.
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

/// Reads a float through an accessor. Fields and methods are resolved lazily from encoded
/// table entries and bound to mutable call sites through `MethodHandles`.
public class MethodHandleBridge extends AbstractBridge {

    public MethodHandleBridge() { super(BridgeKeys.METHOD_HANDLE); }
    
    /**
     * The key passed to newTypedBinding comes from siteString, which calls through the cached call
     * site in LinkageCell slot 0; readFloat reads through this accessor.
     */
    private final Accessor2 floatAccessor = newTypedBinding(siteString(2152, 326355601459896L), false, float.class);
	/**
	 * A String entry means unresolved; after resolution the entry holds the Class, Field or Method
	 * itself, and decodeIndex and the resolvers test this with instanceof.
	 */
	private static final Object[] slot=new Object[5];
	/**
	 * Holds the decoded descriptor for each slot index; a non-null entry tells decodeIndex the
	 * entry is already decoded.
	 */
	private static final String[] scot=new String[5];
    static {
    	// The tables must be seeded before any key is decoded, and class initialization guarantees
    	// this before any instance builds its accessor.
    	initTables();
    }
    /**
     * Searches only the fields declared by c, matching the name and the exact type by identity;
     * callers walk superclasses and interfaces themselves, and null means no match at this level.
     */
    private static java.lang.reflect.Field findField42(Class c, String name, Class type) {
    	java.lang.reflect.Field[] fs=c.getDeclaredFields();
    	for (java.lang.reflect.Field f:fs) {
    		if (f.getName().equals(name) && f.getType()==type) return f;
    	}
    	return null;
    }
    /**
     * A candidate must match the name, the exact return type and each parameter type in order; the
     * labelled continue drops it at the first differing parameter and moves on to the next
     * declared method.
     */
    private static java.lang.reflect.Method findMethod42(Class c, String name, Class rc, int psc, Class[] pc) {
    	java.lang.reflect.Method[] ms=c.getDeclaredMethods();
    	outer:
    	for (java.lang.reflect.Method m:ms) {
    		if (m.getName().equals(name) && m.getReturnType()==rc) {
    			Class[] p=m.getParameterTypes();
    			if (p.length==psc) {
    				for (int i=0; i<psc;i++) {
    					if (p[i]!=pc[i]) {
    						continue outer;
    					}
    				}
    				return m;
    			}
    		}
    	}
    	return null;
    }
    
    // The first character of the name selects the kind of handle: field getter/setter or method lookup.
    private static MethodHandle resolveHandle67(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, long idx){
    	// For fields, 'g' selects an instance getter, 'Ò' an instance setter, 'ï' a static getter
    	// and 'ª' a static setter; for methods, 'æ' selects virtual, 'À' static, and any other
    	// character a special lookup with the declaring class as caller.
    	char op=name.charAt(0);
    	Class ic=null; String fn=null; Class rc=null;
    	java.lang.reflect.Field f=null;
    	java.lang.reflect.Method m=null;
    	
    	try {
    		MethodHandle f2;
    		if (op=='g' || op=='ï' || op=='Ò'|| op=='ª'){
    			f=resolveField69(idx);
        		ic=f.getDeclaringClass();
        		fn=f.getName();
        		rc=f.getType();
        		if (op=='g'){
        			f2=lookup.findGetter(ic,  fn, rc);
        		} else if (op=='Ò'){
        			f2=lookup.findSetter(ic, fn, rc);
        		} else if (op=='ï') {
        			f2=lookup.findStaticGetter(ic, fn, rc);
        		} else {
        			f2=lookup.findStaticSetter(ic, fn, rc);
        		}
    		} else {
    			m=resolveMethod49(idx);
    			ic=m.getDeclaringClass();
    			fn=m.getName();
    			MethodType mt= MethodType.methodType(m.getReturnType(),m.getParameterTypes());
    			if (op=='æ') {
    				f2=lookup.findVirtual(ic, fn, mt);
    			} else if (op=='À'){
    				f2=lookup.findStatic(ic, fn, mt);
    			} else {
    				f2=lookup.findSpecial (ic, fn, mt, ic);
    			}
    		}
        	// The site type carries one extra trailing long, the table key, which the member does
        	// not take, so it is dropped; for example, a getter (Object)float becomes
        	// (Object,long)float for a site of that type.
        	return MethodHandles.dropArguments(f2, type.parameterCount()-1, long.class);
        	
    	} catch (Exception e) {
    		// The message names the failing exception and the member if one was resolved, or "
    		// null " if resolution itself failed; only the exception's text is kept, not the
    		// exception as cause.
    		StringBuilder sb=new StringBuilder();
    		sb.append(e.getClass().getName()).append(" : ").append(f!=null?f.toString():(m!=null?m.toString():" null ")).append(" : ").append(e.toString());
    		throw new RuntimeException(sb.toString());
    	}
    }
    /**
     * The initial target is invokeHandle with lookup, site, name and type bound in front and the
     * site's arguments collected into one Object[]; explicitCastArguments adapts the Object result
     * to the site's return type.
     */
    private static CallSite bootstrap15(MethodHandles.Lookup lookup, String name, MethodType type) {
    	MutableCallSite ncs=new MutableCallSite(type);
        try {
			ncs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, ncs, name, type), type));
			return ncs;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		}
    }
    // The last argument carries the encoded table key; the call site is relinked to the resolved handle.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite ncs, String name, MethodType type, Object[] param) {
    	MethodHandle mh;
		try {
			// The cast unboxes the trailing argument, so it must be a Long or a ClassCastException
			// is raised.
			mh = resolveHandle67(lookup, ncs,name, type, (long)param[param.length-1]);
			// After retargeting, later calls through the site go straight to the resolved handle;
			// the current call still needs its result, so the next line spreads the collected
			// arguments into the handle.
			ncs.setTarget(MethodHandles.explicitCastArguments(mh, type));
	    	return (Object) mh.asSpreader(Object[].class, param.length).invoke(param);
		} catch (Throwable t) {
			// rethrow passes checked throwables through unwrapped by relying on an unchecked
			// generic cast.
			throw rethrow(t);
		}
	}
    private float readFloat(Object o) {
        return floatAccessor.getFloat(o);
    }
	private static void initTables() {
    	slot[0]="";
    	slot[1]=int.class;
    	scot[1]="java/lang/Integer";
    	slot[2]="";
    	slot[3]="";
    	slot[4]="";
    }
	/**
	 * When the slot still holds a String, the class is loaded by the decoded name in scot and
	 * cached in slot, so Class.forName runs at most once per entry unless the same entry is
	 * resolved concurrently.
	 */
	private static Class  resolveClass72(long idx) {

		Class ret=null;
		int i=decodeIndex(idx);
		Object rc=slot[i];

        try {
        	if (rc instanceof String) {
        		ret= Class.forName(scot[i]);
        		slot[i]=ret;
        		return ret;
        	}
        } catch (Exception e) {
        	throw new RuntimeException(e.toString());
        }
		return (Class) rc;

	}
	
	// Decodes the table entry for the given key once and returns its index.
	private static int decodeIndex(long idx) {
		// The bits from 46 upward select the table index; the lower bits carry the selector and
		// key groups used below.
		int i=(int)(idx>>>46);
		if (scot[i]!=null) return i;
		Object rc=slot[i];
		if (!(rc instanceof String)) {
			return i;
		}
		int init=0;
		
	// Bits 42 to 47 form a six-bit selector that the switch maps to a starting offset from 0 to
	// 63, with 63 falling to the default case.
	loop:
		switch ((int)((idx>>>42)&63l)) {
case 0: 	init=37; 	break loop;
case 1: 	init=62; 	break loop;
case 2: 	init=5; 	break loop;
case 3: 	init=0; 	break loop;
case 4: 	init=44; 	break loop;
case 5: 	init=51; 	break loop;
case 6: 	init=26; 	break loop;
case 7: 	init=38; 	break loop;
case 8: 	init=6; 	break loop;
case 9: 	init=50; 	break loop;
case 10: 	init=55; 	break loop;
case 11: 	init=27; 	break loop;
case 12: 	init=33; 	break loop;
case 13: 	init=9; 	break loop;
case 14: 	init=19; 	break loop;
case 15: 	init=4; 	break loop;
case 16: 	init=14; 	break loop;
case 17: 	init=3; 	break loop;
case 18: 	init=12; 	break loop;
case 19: 	init=35; 	break loop;
case 20: 	init=58; 	break loop;
case 21: 	init=46; 	break loop;
case 22: 	init=40; 	break loop;
case 23: 	init=43; 	break loop;
case 24: 	init=13; 	break loop;
case 25: 	init=8; 	break loop;
case 26: 	init=17; 	break loop;
case 27: 	init=24; 	break loop;
case 28: 	init=41; 	break loop;
case 29: 	init=21; 	break loop;
case 30: 	init=15; 	break loop;
case 31: 	init=2; 	break loop;
case 32: 	init=32; 	break loop;
case 33: 	init=7; 	break loop;
case 34: 	init=45; 	break loop;
case 35: 	init=57; 	break loop;
case 36: 	init=16; 	break loop;
case 37: 	init=53; 	break loop;
case 38: 	init=31; 	break loop;
case 39: 	init=63; 	break loop;
case 40: 	init=34; 	break loop;
case 41: 	init=18; 	break loop;
case 42: 	init=20; 	break loop;
case 43: 	init=25; 	break loop;
case 44: 	init=28; 	break loop;
case 45: 	init=48; 	break loop;
case 46: 	init=60; 	break loop;
case 47: 	init=56; 	break loop;
case 48: 	init=59; 	break loop;
case 49: 	init=10; 	break loop;
case 50: 	init=11; 	break loop;
case 51: 	init=29; 	break loop;
case 52: 	init=36; 	break loop;
case 53: 	init=52; 	break loop;
case 54: 	init=1; 	break loop;
case 55: 	init=22; 	break loop;
case 56: 	init=47; 	break loop;
case 57: 	init=23; 	break loop;
case 58: 	init=30; 	break loop;
case 59: 	init=61; 	break loop;
case 60: 	init=42; 	break loop;
case 61: 	init=54; 	break loop;
case 62: 	init=39; 	break loop;
default: 	init=49; break loop;
		}
		
	// Bits 0 to 41 yield six 7-bit groups, highest first; each group minus the offset, wrapped
	// into 0..127, forms one key element, so a group of 10 with offset 37 gives 10-37 = -27, then
	// -27+128 = 101.
	int[] poss=new int[6];
	for (int i1=0;i1<6;i1++) {
		int i2=(int) ((idx>>>(7*(5-i1)))&127l)-init;
		if (i2<0) i2+=128;
		poss[i1]=i2;
	}
	
	// Each character is XORed with the key element at its position modulo 6; a zero element stops
	// decoding at that character and leaves the rest unchanged.
	char[] b=((String) rc).toCharArray();
	for (int i1=0;i1<b.length;i1++) {
		int i2=poss[i1%poss.length];
		if (i2==0) break;
		b[i1]=(char) (b[i1]^i2); 
	}
	scot[i]=new String(b);
	return i;
		

	}
	/**
	 * The descriptor holds the owner's class key in base 36 (Character.MAX_RADIX), '\b', the field
	 * name, '\b' and the type's class key. The owner is searched first, then its interfaces
	 * depth-first, then each superclass in turn, and the first match is cached in slot.
	 */
	private static Field resolveField69(long idx) {
		int ix=decodeIndex(idx);
		Object rc=slot[ix];
		if (rc instanceof String) {
			String s=scot[ix];
			
			int i=s.indexOf('\b');
			Class ic=MethodHandleBridge.resolveClass72(Long.parseLong(s.substring(0, i), Character.MAX_RADIX));
			i++;
			int i2=s.indexOf('\b', i);
			String fn=s.substring(i,i2);
			i2++;
			Class rc2=MethodHandleBridge.resolveClass72(Long.parseLong(s.substring(i2), Character.MAX_RADIX));
			
			Class c=ic;
			while (true) {
				Field f=MethodHandleBridge.findField42(c, fn, rc2);
				if (f!=null) {
					slot[ix]=f;
					return f;
				}
				Class[] cs=c.getInterfaces();
				if (cs!=null) {
					for (int i1=0; i1<cs.length; i1++) {
						Field f1=MethodHandleBridge.findFieldInInterfaces(cs[i1], fn, rc2);
						if (f1!=null) {
							slot[ix]=f1;
							return f1;
						}
					}
				}
				// The error is raised only after java.lang.Object itself has been searched without
				// a match.
				if (c.getName().equals("java.lang.Object")) {
					StringBuffer sb=new StringBuffer();
					sb.append("NoSuchFieldException in ").append(ic.getName()).append(' ').append(rc2.getName()).append(' ').append(fn);
					throw new RuntimeException(sb.toString());
				}
				c=c.getSuperclass();
				// getSuperclass returns null for an interface owner, so the search continues from
				// the class held under a fixed table key.
				if (c==null) {
					c=resolveClass72(237126965087730l);
				}
			}
		}
		return (Field) rc;
	}
	/**
	 * The descriptor holds the owner's class key, '\b', the method name, then class keys each
	 * followed by '\b'. The do-while counts these, so for name\bT1\bT2\bR\b it gives pc = 3,
	 * meaning two parameters and the return type R.
	 */
	private static Method resolveMethod49(long idx) {
		int ix=decodeIndex(idx);
		Object rc=slot[ix];
		if (rc instanceof String) {
			String s=scot[ix];
			
			int i=s.indexOf('\b');
			Class ic=MethodHandleBridge.resolveClass72(Long.parseLong(s.substring(0, i), Character.MAX_RADIX));
			i++;
			int i2=s.indexOf('\b', i);
			String fn=s.substring(i,i2);
			int pc=-1;
			int scan=i2;
			do {
				pc++;
				scan++;
			} while ((scan=s.indexOf('\b', scan))>-1);
			Class[] cs=new Class[pc-1];
			Class rc2=null;
			i2=i2+1;
			// The last type in the list is the return type; the ones before it are the parameters.
			for (int i1=0; i1<pc;i1++) {
				int i3=s.indexOf('\b', i2);
				rc2=MethodHandleBridge.resolveClass72(Long.parseLong(s.substring(i2, i3), Character.MAX_RADIX));
				if (i1<pc-1) cs[i1]=rc2;
				i2=i3+1;
			}


			// The first pass checks declared methods up the superclass chain; for an interface
			// owner it stops after the owner, since getSuperclass returns null.
			Class c=ic;
			while (true) {
				java.lang.reflect.Method m=findMethod42(c, fn, rc2, pc-1, cs);
				if (m!=null) {
					slot[ix]=m;
					return m;
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				} else {
					c=c.getSuperclass();
					if (c==null) {
						c=resolveClass72(237126965087730l);
						break;
					}
				}
			}
			// The second pass walks the owner's interfaces, and those of each superclass,
			// recursively through superinterfaces before giving up.
			c=ic;
			while (true) {
				Class[] dcs=c.getInterfaces();
				if (dcs!=null) {
					for (int i1=0; i1<dcs.length; i1++) {
						Method m1=MethodHandleBridge.findMethodInInterfaces(dcs[i1], fn, rc2, pc-1, cs);
						if (m1!=null) {
							slot[ix]=m1;
							return m1;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c=c.getSuperclass();
				if (c==null) {
					c=resolveClass72(237126965087730l);
				}
			}
			StringBuffer sb=new StringBuffer();
			sb.append("NoSuchMethodException in ").append(ic.getName()).append(' ').append(rc2.getName()).append(' ').append(fn).append('(');
			for (int i1=0;i1<pc-1;i1++) {
				sb.append(cs[i1].getName());
				if (i1+1<pc-1) sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) rc;
	}
	/**
	 * Depth-first over super-interfaces; the first match in getInterfaces order wins.
	 */
	private static Method findMethodInInterfaces(Class ic, String fn, Class rc2, int pc, Class[] cs) {
		Method m=findMethod42(ic, fn, rc2, pc, cs);
		if (m!=null)	return m;
		Class[] dcs=ic.getInterfaces();
		if (dcs!=null) {
			for (int i1=0; i1<dcs.length; i1++) {
				Method m1=findMethodInInterfaces(dcs[i1], fn, rc2, pc, cs);
				if (m1!=null) {
					return m1;
				}
			}
		}
		return null;
	}
	/**
	 * Same depth-first interface walk as findMethodInInterfaces, matching a field by name and
	 * exact type.
	 */
	private static Field findFieldInInterfaces(Class ic, String fn, Class rc) {
		Field f=findField42(ic, fn, rc);
		if (f!=null)	return f;
		Class[] dcs=ic.getInterfaces();
		if (dcs!=null) {
			for (int i1=0; i1<dcs.length; i1++) {
				Field f1=findFieldInInterfaces(dcs[i1], fn, rc);
				if (f1!=null) {
					return f1;
				}
			}
		}
		return null;
	}
	static float invokeReadFloat(MethodHandleBridge bridge, Object o){
        return bridge.readFloat(o);
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Cell 0 is linked once: bootstrapHandle is called with this class's lookup, the name "" and
     * type (int,long)String. A LinkageError is stored in the cell and rethrown on every later
     * call, and invokeExact needs the argument and return types to match that type exactly.
     */
    private static String siteString(int argc, long seed) {
        LinkageCell site = LinkageCell.cells.get(0);
        if (site == null) {
            try {
                site = LinkageCell.keep(
                        0,
                        LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(argc, seed);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    /**
     * Cell 1 caches the bootstrap handle; a failed findStatic is converted by failure into the
     * matching LinkageError, which is stored and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell holder = LinkageCell.cells.get(1);
        if (holder == null) {
            try {
                holder = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(MethodHandleBridge.class, "",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                holder = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                holder = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class,
                String.class, MethodType.class });
    }
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }
    /**
     * Cell 2 caches the handle that bootstrap15 binds as each call site's first target; its
     * failures are stored the same way as in bootstrapHandle.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell holder = LinkageCell.cells.get(2);
        if (holder == null) {
            try {
                holder = LinkageCell.keep(2,
                        MethodHandles.lookup().findStatic(MethodHandleBridge.class, "",
                                invokeType()), null);
            } catch (ReflectiveOperationException error) {
                holder = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                holder = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) holder.get();
    }
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class,
                        String.class, MethodType.class, Object[].class });
    }
    /**
     * Each cell holds either a value or the LinkageError raised while producing it, so a failed
     * linkage fails the same way on every access.
     */
    private static final class LinkageCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever cell was stored first, so concurrent callers all
            // return the same winner and the loser's result is discarded.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * The bootstrap result must be a CallSite whose target type equals the requested type in
         * incoming[2]; Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... incoming) {
            try {
                Object value = bootstrap.invokeWithArguments(incoming);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(incoming[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error threw) {
                throw threw;
            } catch (Throwable threw) {
                throw new BootstrapMethodError(threw);
            }
        }
        /**
         * The bootstrap needs at least two parameters with a Lookup first; its result is then
         * converted to the class in incoming[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... incoming) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) incoming[2])
                        .invoke(bootstrap.invokeWithArguments(incoming));
            } catch (Error threw) {
                throw threw;
            } catch (Throwable threw) {
                throw new BootstrapMethodError(threw);
            }
        }
        /**
         * The reflective exception maps to the matching LinkageError subtype, with
         * IncompatibleClassChangeError when none matches; a LinkageError cause is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflection.getMessage());
            }
            error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable threw) throws T {
            throw (T) threw;
        }
    }
}
