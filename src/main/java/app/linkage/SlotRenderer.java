/*
 * Keeps a slot's label in step with engine, sound and player state, and reads one flag through a
 * call site that is linked on first use. accept reads Engine2 and GameHud state to choose the
 * label's slot index and text color and whether the screen is active. The static part resolves
 * classes, fields and methods from packed long identifiers: decodeIndex maps an identifier to a
 * table slot and fills decodedNames, and the resolve methods parse that text and cache the
 * reflected member back into resolvedMembers. isFlagSet links through CallLinkage cells, and
 * invokeBootstrap retargets the site to the resolved handle.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

class SlotRenderer implements Receiver {

	final Module player;
	final Engine2 screen;
	final GameHud settings;
	
	/**
	 * All three collaborators are stored as given and used on every accept call.
	 */
	SlotRenderer(final Engine2 screen, final Module player, final GameHud settings ) {
		this.screen = screen;		
		this.player = player;	
		this.settings = settings;
	}
	
	/**
	 * The decoded entry has the form classId, name, typeId, split by backspace characters; both
	 * ids are base-36 longs that are themselves table identifiers for resolveClass. On a hit the
	 * String in resolvedMembers is replaced by the Field, so later calls skip parsing and take the
	 * cast at the end.
	 */
	private static Field resolveField(final long ident) {
		final int idx = decodeIndex(ident);
		final Object cached = resolvedMembers[idx];
		if (cached instanceof String) {
		    final String s = decodedNames[idx];		    
		    int pos = s.indexOf('\b'); // 8
		    final Class<?> cls = resolveClass(
		    		Long.parseLong(s.substring(0,pos),36));
		    final int start = ++pos;
		    pos = s.indexOf('\b', pos); // 8
		    final String fldName = s.substring(start, pos);
		    final Class<?> fldType = resolveClass(Long.parseLong(
		    		s.substring(++pos), 36));
		    Class<?> sup = cls;
		    // Walks up the superclass chain, checking the declared fields of each class and then
		    // its interfaces, until java.lang.Object is reached without a match.
		    while (true) {
		        final Field f = findDeclaredField(sup,fldName,fldType);
		        if (f != null) {
		            resolvedMembers[idx] = f;		            
		            return f;
		        }
		        final Class<?>[] intfs = sup.getInterfaces();
		        if (intfs != null) {
		            for (int i = 0; i < intfs.length; i++) {
		            	final Field fld = 
		            		findFieldInHierarchy(intfs[i],fldName,fldType);
		                if (fld != null) {
		                    resolvedMembers[idx] = fld;
		                    return fld;
		                }
		            }
		        }
		        if (sup.getName().equals("java.lang.Object")) {
		            final StringBuffer sb = new StringBuffer();
		            sb.append("NoSuchFieldException in ").append(
		            	cls.getName()).append(' ').append(
		            			fldType.getName()).append(' ').
		            		append(fldName);
		            throw new RuntimeException(sb.toString());
		        }
		        sup = sup.getSuperclass();
		        // A null superclass, as for an interface, switches the search to the class behind
		        // a fixed identifier instead of stopping.
		        if (sup == null) {
		            sup = resolveClass(154662604477450L);
		        }
		    }
		}
		return (Field) cached;
	}


	/**
	 * Depth-first search of a type and its superinterfaces; returns the first exact match or null,
	 * never throws.
	 */
	private static Method findMethodInHierarchy(final Class<?> cls,
			final String methodName, final Class<?> retType, 
			final int size, final Class<?>[] paramTypes) {
		final Method m = 
			findDeclaredMethod(cls,methodName,retType,size,paramTypes);
		if (m != null) {
		    return m;
		}
		final Class<?>[] intfs = cls.getInterfaces();
		if (intfs != null) {
		    for (int i = 0; i < intfs.length; i++) {
		    	final Method found = findMethodInHierarchy(
		    		intfs[i],methodName,retType,size,paramTypes);
		        if (found != null) {
		            return found;
		        }
		    }
		}
		return null;
	}
	
	
	/**
	 * Same depth-first search as findMethodInHierarchy, but for a field with an exact name and
	 * type.
	 */
	private static Field findFieldInHierarchy(final Class<?> cls, 
			final String name, final Class<?> fldType) {
		final Field f = findDeclaredField(cls,name,fldType);
		if (f != null) {
		    return f;
		}
		final Class<?>[] intfs = cls.getInterfaces();
		if (intfs != null) {
		    for (int i = 0; i < intfs.length; i++) {
		    	final Field fld = 
		    		findFieldInHierarchy(intfs[i],name,fldType);
		        if (fld != null) {
		            return fld;
		        }
		    }
		}
		return null;
	}
	
	
	/**
	 * The decoded entry must be a binary class name for Class.forName; any failure becomes a
	 * RuntimeException that keeps only the original message text.
	 */
	private static Class<?> resolveClass(final long l0) {
		final int idx = decodeIndex(l0);
		final Object obj = resolvedMembers[idx];
		try {
			if (obj instanceof String) {
			    final String cls = decodedNames[idx];
			    final Class<?> cls2 = Class.forName(cls);
			    resolvedMembers[idx] = cls2;
			    return cls2;
			}
		}catch (Exception e) {throw new RuntimeException(e.toString());}
		return (Class<?>)obj;
	}
	

	/**
	 * The decoded entry is classId, name, then one base-36 type id per item, each ending with a
	 * backspace; the last item is the return type. The Method found replaces the String in
	 * resolvedMembers.
	 */
	private static Method resolveMethod(final long l0) {
		final int idx = decodeIndex(l0);
		final Object cached = resolvedMembers[idx];
		if (cached instanceof String) {
		    final String s = decodedNames[idx];		    
		    int pos = s.indexOf('\b'); // 8
		    final Class<?> cls = resolveClass(Long.parseLong(s.substring(0,
		    		pos),36));
		    final int nameStart = ++pos;
		    pos = s.indexOf('\b', pos); // 8
		    final String mName = s.substring(nameStart,pos);
		    int size = -1;
		    int local = pos;
		    // Counts the separators after the one following the name, so size ends up equal to the
		    // number of type items.
		    do {++size;++local;}while ((local = s.indexOf('\b',local))>-1); // 8
		    // Example: three items A, B, R after the name give a size of three, two parameters A
		    // and B, and R left in retType by the loop below.
		    final Class<?>[] paramTypes = new Class<?>[--size];
		    // the last type in the list is the return type, the ones before it are parameters
		    Class<?> retType = null;
		    int start = ++pos;
		    for (int i = 0; i < size+1; i++) {
		    	local = s.indexOf('\b', start); // 8
		        retType = resolveClass(Long.parseLong(s.substring(start, local),36));
		        if (i<size) paramTypes[i] = retType;
		        start = local + 1;
		    }
		    Class<?> sup = cls;
		    // First pass checks declared methods up the superclass chain only; interfaces are left
		    // to the second pass.
		    while (true) {
		        final Method  m = findDeclaredMethod(sup,mName,retType,size,paramTypes);
		        if (m != null) {
		            resolvedMembers[idx] = m;		            
		            return m;
		        }
		        if (sup.getName().equals("java.lang.Object")) {		        
		            break;
		        }
		        sup = sup.getSuperclass();
		        // With no superclass, the fixed class is resolved here but not searched by this
		        // loop.
		        if (sup == null) {
		            sup = resolveClass(154662604477450L);
		            break;
		        }
		    }
		    Class<?> interfaces = cls;
		    // Second pass checks the interfaces of each class in the chain, recursing into their
		    // superinterfaces; the search ends with an exception if neither pass finds a match.
		    while (true) {
		    	final Class<?>[] intfs = interfaces.getInterfaces();
		        if (intfs != null) {
		            for (int i = 0; i < intfs.length; i++) {
		            	final Method mth = 
		            		findMethodInHierarchy(intfs[i],mName,retType,size,paramTypes);
		                if (mth != null) {
		                    resolvedMembers[idx] = mth;
		                    return mth;
		                }
		            }
		        }
		        if (interfaces.getName().equals("java.lang.Object")) {
		            break;
		        }
		        interfaces = interfaces.getSuperclass();
		        if (interfaces == null) {
		            interfaces = resolveClass(154662604477450L);
		        }
		    }
		    final StringBuffer sb = new StringBuffer();
		    sb.append("NoSuchMethodException in ").append(cls.getName()).
		    	append(' ').append(retType.getName()).append(' ').
		    		append(mName).append('(');
		    int i = 0;
		    while (i < size) {
		        sb.append(paramTypes[i].getName());
		        i++;
		        if (i < size) {
		            sb.append(", ");
		        }
		    }
		    sb.append(')');
		    throw new RuntimeException(sb.toString());
		}
		return (Method) cached;
	}


	/**
	 * The label's text color is set again by the selected, locked or plain branch below on every
	 * call, whatever the busy and playable checks chose.
	 */
	@Override
	public void accept(final BoardView board) {
		// Slot and running state change only while the screen's listeners are not busy.
		if (!Engine2.getListeners(screen).isBusy()) {
		    if (SoundGate.isPlayable(9)) {
		        if (!Engine2.isRunning(screen)) {
		            // Entering the running state clears the slot and applies the player's
		            // highlight color when it has one.
		            if (this.player.hasHighlightColor())
		            {
		                this.screen.getPanel().getLabel().setTextColor(this.player.getHighlightColor());
		                this.screen.getPanel().getLabel().setSlotIndex(SlotIndex.NONE);
		            }
		            Engine2.setRunning(screen, true);
		        }
		    }
		    else {
		        // A dirty screen gets slot NONE while settings are refreshing and ONE otherwise.
		        if (Engine2.isDirty(screen)) {
		            if (this.settings.isRefreshing()) {
		                this.screen.getPanel().getLabel().setSlotIndex(SlotIndex.NONE);
		            }
		            else {
		                this.screen.getPanel().getLabel().setSlotIndex(SlotIndex.ONE);
		            }
		        }
		        // Leaving the running state restores the player's text color and sets slot ONE,
		        // which replaces the slot chosen just above.
		        if (Engine2.isRunning(screen))
		        {
		            this.screen.getPanel().getLabel().setTextColor(this.player.getTextColor());

		            Engine2.setRunning(screen, false);
		            this.screen.getPanel().getLabel().setSlotIndex(SlotIndex.ONE);
		        }
		      }
		}

		if (this.screen.isSelected())
		{
		  // A selected screen derives its text color from the panel background.
		  this.screen.getPanel().getLabel().setTextColor(ColorUtils.pickTextColor(this.screen.getPanel().getBackgroundColor(), 45, 240));
		}
		else if (((this.player.isLocked()) && (!isFlagSet(218285324572151L))) || ((this.player.isContainer() && this.player.getChildren().isEmpty())))
		{
		  this.screen.getPanel().getLabel().setTextColor(Color.GRAY);
		}
		else
		{
		  this.screen.getPanel().getLabel().setTextColor(Color.WHITE);
		}

		// With a source present, the screen is active while settings are refreshing; otherwise it
		// follows the source's faulting state.
		if (Engine2.hasSource(screen))
		{
		  if (!this.settings.isRefreshing())
		    this.screen.setActive(Engine2.getSource(screen).isFaulting());
		  else
		    this.screen.setActive(true);
		}
	}
	
	/**
	 * Holds each linkage result once, whether a value or an error, so later calls reuse it or fail
	 * again the same way.
	 */
	private static final class CallLinkage {

		/**
		 * Cell 0 holds the flag call site, cell 1 the bootstrap handle and cell 2 the
		 * invoke-bootstrap handle.
		 */
		static final AtomicReferenceArray<CallLinkage> cells =
			new AtomicReferenceArray<CallLinkage>(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet keeps only the first stored result, so if two threads race, both
			// return the same cell content.
			cells.compareAndSet(slot, null, new CallLinkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Runs a bootstrap method and requires a CallSite whose target type equals args[2]; errors
		 * pass through unchanged and other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bm, Object... args) {
			try {
				Object value = bm.invokeWithArguments(args);
				if (!(value instanceof CallSite)) throw new ClassCastException();

				if (!((CallSite) value).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}

		}

		/**
		 * The bootstrap must take a Lookup first and at least two parameters; args[2] is the
		 * expected class, and identity(type) casts the produced value to it.
		 */
		static Object constant(MethodHandle bm, Object... args) {
			try {
				if (bm.type().parameterCount() < 2
						|| bm.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				Class<?> type = (Class<?>) args[2];
				return MethodHandles.identity(type)
						.invoke(bm.invokeWithArguments(args));

			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}

		}

		/**
		 * Turns a reflective exception into the matching LinkageError, preferring a LinkageError
		 * cause if one is present; unmatched kinds become IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError)
				return (LinkageError) ex.getCause();

			LinkageError le = new IncompatibleClassChangeError(ex.getMessage());

			if (ex instanceof IllegalAccessException)
				le = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException)
				le = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException)
				le = new NoSuchFieldError(ex.getMessage());

			le.initCause(ex.getCause() == null ? ex : ex.getCause());
			return le;
		}

		/**
		 * Rethrows any throwable unchecked through generic type erasure; the return type lets
		 * callers write throw in front of the call.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error)
				throws T {
			throw (T) error;
		}
	}

	/**
	 * Builds a handle for the resolved member and appends an ignored long parameter, so the handle
	 * accepts the identifier as its last argument like the call site type does.
	 */
	private static MethodHandle createMethodHandle(MethodHandles.Lookup l,
			MutableCallSite ms, String s, MethodType mt, long ident) {
		// the first character selects the kind of member access
		final char type = s.charAt(0);	    
		Method m = null;Field f = null;
		try {
			MethodHandle mh;
			// The four field codes select getter, setter, static getter and static setter in the
			// order checked below; other codes resolve a method, where y is virtual, v is static
			// and any other code is special with the declaring class as caller.
			if(!(type == '\u00db' || type == 'z' || type == '\u00e0' || type=='k')) {
				m = resolveMethod(ident);
				Class<?> c = m.getDeclaringClass();
				String n = m.getName();
				MethodType t = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (type == 'y') {
					mh = l.findVirtual(c, n, t);
				} else if (type == 'v') {
					mh = l.findStatic(c, n, t);
				} else {
					mh = l.findSpecial(c, n, t, c);
				}
			}else {
				f = resolveField(ident);
				Class<?> c = f.getDeclaringClass();
				String n = f.getName();
				Class<?> t = f.getType();			        

				if(type == '\u00db') {
					mh = l.findGetter(c, n, t);
				}else if(type == 'z') {
					mh = l.findSetter(c, n, t);
				}else if(type == '\u00e0'){
					mh = l.findStaticGetter(c, n, t);
				}else {
					mh = l.findStaticSetter(c, n, t);
				}
			}
			return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
		} catch (Exception ex) {
				// The message names the exception class, the member when one was resolved, and the
				// cause text.
				StringBuilder sb = new StringBuilder();    				    
				sb.append(ex.getClass().
						getName()).
						append(" : ").
						append(((f!=null)?f.toString():(m!=null)?m.toString():" null ")).
						append(" : ").
						append(ex.toString());
		throw new RuntimeException(sb.toString());
		}
	}
	
	/**
	 * Runs as the site's first target: it resolves the member, retargets the site so later calls
	 * go straight to the handle, and then completes the current call by spreading args, whose last
	 * element must be the long identifier.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup,
			MutableCallSite slot, String type, MethodType bootstrapType, Object[] args) {
		try {			
			long ident = (long)args[args.length - 1];
				MethodHandle handle = createMethodHandle(lookup, slot, type, bootstrapType, ident);
				slot.setTarget(MethodHandles.explicitCastArguments(handle,
						bootstrapType));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns a site whose initial target collects all call arguments into an array and feeds
	 * them, with lookup, site, type and bootstrapType bound in front, to the handle from
	 * invokeBootstrapHandle.
	 */
	private static CallSite bootstrapCallSite(
			MethodHandles.Lookup lookup, String type, MethodType bootstrapType) {
	  MutableCallSite slot = new MutableCallSite(bootstrapType);
	  try
	  {
	    MethodHandle spreaded = 
	      invokeBootstrapHandle().asCollector(Object[].class, 
	    		  bootstrapType.parameterCount());
	    MethodHandle bound = MethodHandles.insertArguments(spreaded, 0, 
	      new Object[] { lookup, slot, type, bootstrapType });
	    MethodHandle cast = 
	      MethodHandles.explicitCastArguments(bound, bootstrapType);
	    slot.setTarget(cast);
	  }
	  catch (Exception e) {
		  StringBuilder sb = new StringBuilder();
		  sb.append("").append(" : ").append(type).append(" : ").append(bootstrapType.toString());
		  throw new RuntimeException(sb.toString(), e);
	  }
	  return slot;
	}

	/**
	 * Matches name and exact field type among declared fields only; inherited fields are left to
	 * the callers' hierarchy walks.
	 */
	private static Field findDeclaredField(final Class<?> cls, 
			final String name, final Class<?> fldType) {
		for (final Field f : cls.getDeclaredFields()) {
				if (f.getName().equals(name) && f.getType() == fldType) {
					    return f;
		        }
		}
		return null;
	}
	
	/**
	 * Slot 1 starts already resolved and decoded, so decodeIndex returns for it without
	 * deciphering.
	 */
	private static void initTables() {
		Object[] rm = resolvedMembers;		
		rm[0]="";rm[1]=boolean.class;rm[2]="";rm[3]="";
		decodedNames[1]="java/lang/Boolean";
	}

	/**
	 * Each slot holds an undeciphered String until resolution replaces it with a Class, Field or
	 * Method; decodedNames holds the deciphered text for the same slot.
	 */
	private static final Object[] resolvedMembers = new Object[4];
	private static final String[] decodedNames = new String[resolvedMembers.length];

	static {
		initTables();
	}

	// Extracts the table slot from the identifier and deciphers its entry on first use.
	private static int decodeIndex(long l0) {
		// The top 18 bits give the slot; it returns at once once the slot is decoded or already
		// resolved.
		int idx = (int)(l0>>>46);
		if ((decodedNames[idx]!=null)||
				!(resolvedMembers[idx] instanceof String)) return idx;
		int k = 0;	
		int key;
		// Bits 42 to 47 choose a key offset from this table.
		switch ((int)(l0>>>42&0x3f)){
			case 0: key = 38; break;
			case 1: key = 61; break;
			case 2: key = 50; break;
			case 3: key = 10; break;
			case 4: key = 34; break;
			case 5: key = 51; break;
			case 6: key = 57; break;
			case 7: key = 5; break;
			case 8: key = 33; break;
			case 9: key = 53; break;
			case 10: key = 3; break;
			case 11: key = 11; break;
			case 12: key = 14; break;
			case 13: key = 52; break;
			case 14: key = 32; break;
			case 15: key = 49; break;
			case 16: key = 41; break;
			case 17: key = 46; break;
			case 18: key = 23; break;
			case 19: key = 22; break;
			case 20: key = 56; break;
			case 21: key = 20; break;
			case 22: key = 63; break;
			case 23: key = 27; break;
			case 24: key = 21; break;
			case 25: key = 42; break;
			case 26: key = 17; break;
			case 27: key = 0; break;
			case 28: key = 31; break;
			case 29: key = 36; break;
			case 30: key = 43; break;
			case 31: key = 48; break;
			case 32: key = 12; break;
			case 33: key = 7; break;
			case 34: key = 40; break;
			case 35: key = 25; break;
			case 36: key = 28; break;
			case 37: key = 60; break;
			case 38: key = 16; break;
			case 39: key = 6; break;
			case 40: key = 18; break;
			case 41: key = 45; break;
			case 42: key = 59; break;
			case 43: key = 29; break;
			case 44: key = 30; break;
			case 45: key = 1; break;
			case 46: key = 24; break;
			case 47: key = 19; break;
			case 48: key = 44; break;
			case 49: key = 9; break;
			case 50: key = 13; break;
			case 51: key = 35; break;
			case 52: key = 37; break;
			case 53: key = 2; break;
			case 54: key = 4; break;
			case 55: key = 8; break;
			case 56: key = 58; break;
			case 57: key = 47; break;
			case 58: key = 62; break;
			case 59: key = 54; break;
			case 60: key = 39; break;
			case 61: key = 26; break;
			case 62: key = 55; break;
			default: key = 15; break;
		}
		final int[] keys = new int[6];
		for (int i = 0; i < keys.length; i++) {
			// Six 7-bit groups from the low 42 bits, highest first, each minus the offset and
			// wrapped into 0 to 127; a group of 5 with key 10 gives -5 and so 123.
			int z = (int)(l0>>>7*(5-i)&0x7f)-key;
			keys[i] = z<0?128+z:z;
		}
		final char[] chars = ((String)resolvedMembers[idx]).toCharArray();		
		// Keys are applied by XOR in a repeating cycle of six, and a zero key leaves that
		// character and all after it unchanged.
		for (int i = 0; i < chars.length; i++) {
			int z  = (int)keys[i%keys.length];
			if (z!=0) chars[i]^=z;
			else break;
		}			
		decodedNames[idx] = new String(chars);			
		return idx;
	}
	
	/**
	 * Requires the same name, the identical return type and identical parameter types in order;
	 * size must equal the array's used length.
	 */
	private static Method findDeclaredMethod(final Class<?> cls, final String name, 
			final Class<?> retType, final int size, final Class<?>[] paramTypes) {		
		outer:for (final Method m : cls.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getReturnType() == retType) {
					    final Class<?>[] pts = m.getParameterTypes();
					    if (pts.length == size) {
					        for (int i = 0; i < size; i++) {
					            if (pts[i] != paramTypes[i]) continue outer;
					        }
					        return m;
					    }
				}
		}
		return null;
	}
	
	/**
	 * Lets invokeBootstrap throw whatever the handle threw without wrapping it or declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable bse)
			throws T {
		throw (T) bse;
	}

	/**
	 * Links the call site once through cell 0, then calls its target with type long to boolean; a
	 * linkage failure is stored and rethrown on every later call.
	 */
	private static boolean isFlagSet(long ident) {

		CallLinkage d00 = CallLinkage.cells.get(0);
		if (d00 == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				d00 = CallLinkage.keep(0, CallLinkage.site(bootstrap,
						MethodHandles.lookup(), "", flagType()), null);
			} catch (LinkageError error) {
				d00 = CallLinkage.keep(0, null, error);
			}
		}

		try {
			return (boolean) ((CallSite) d00.get()).getTarget().invokeExact(
					ident);
		} catch (Throwable th) {
			throw CallLinkage.pass(th);
		}

	}

	private static MethodType flagType() {
		return MethodType.methodType(boolean.class, long.class);
	}

	/**
	 * Looks up a static method of this class with the bootstrapType signature and caches the
	 * handle or the failure in cell 1.
	 */
	private static MethodHandle bootstrapHandle() {

		CallLinkage b0 = CallLinkage.cells.get(1);
		if (b0 == null) {
			try {
				MethodHandle bm = MethodHandles.lookup().findStatic(
						SlotRenderer.class, "", bootstrapType());
				b0 = CallLinkage.keep(1, bm, null);
			} catch (ReflectiveOperationException ex) {
				b0 = CallLinkage.keep(1, null, CallLinkage.failure(ex));
			} catch (LinkageError error) {
				b0 = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) b0.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, args);
	}

	/**
	 * Same caching as bootstrapHandle, in cell 2, for a static method whose signature matches the
	 * invokeBootstrap parameter list.
	 */
	private static MethodHandle invokeBootstrapHandle() {

		CallLinkage c00 = CallLinkage.cells.get(2);
		if (c00 == null) {
			try {
				MethodHandle bm = MethodHandles.lookup().findStatic(
						SlotRenderer.class, "", invokeBootstrapType());
				c00 = CallLinkage.keep(2, bm, null);
			} catch (ReflectiveOperationException ex) {
				c00 = CallLinkage.keep(2, null, CallLinkage.failure(ex));
			} catch (LinkageError error) {
				c00 = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) c00.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, args);
	}

}
