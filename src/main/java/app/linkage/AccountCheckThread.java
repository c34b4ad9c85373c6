/*
 * Runs a license check off the calling thread and reports each step on the status label of the
 * options screen's button, and hides that button on every exit except a failure inside the catch
 * block itself. run() first asks the controller's named resource for the current license. If that
 * license is valid, it looks up a member link and shows it in the bonus panel; otherwise it checks
 * the typed key against the screen's pattern, fetches a license for it, marks the field accepted
 * and may store the key. Every status text comes from a textSiteN helper, which links a call site
 * once through LinkageCell. That site's target is a method handle built from a packed long, using
 * the static cache and names tables resolved by reflection.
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

class AccountCheckThread extends Thread {
	
	/**
	 * The action that started this thread; its own owner is the options screen, which run passes
	 * to OptionsScreen.buttonOf and reads inputField from.
	 */
	final AccountCheckSubmitAction owner;
	/**
	 * Text put back on the status label after each three-second failure pause, just before the
	 * button is hidden.
	 */
	final String label;

	AccountCheckThread(AccountCheckSubmitAction action, String label) {
		owner = action;
		this.label = label;
	}

	@Override
	public void run() {
		// Any exception thrown below lands in the catch at the end, which prints it, shows an
		// error text for 3000 ms and restores the label before the final hide.
		try {
			NamedResource ng = AppController2.instance.namedResource();
			
			LicenseInfo lr = ng.currentLicense();
			// A license already held and valid skips key entry; a null or invalid one sends
			// control to the typed-key branch.
			if (lr!=null && lr.isValid()) {
				OptionsScreen.buttonOf(owner.owner)
						.statusLabel().showMessage(textSite0(4364, 318360690222526L));

				MemberLink mr = ng.memberLink();
				// Without a member link the message stays for 3000 ms; with one, the bonus panel
				// is updated first and the name-suffixed message stays for 1500 ms.
				if (mr==null) {
					OptionsScreen.buttonOf(owner.owner)
					.statusLabel().showMessage(textSite1(4365, 318360690222526L));
					try {
						Thread.sleep(3000);
					} catch (Exception e) {}
				} else {
					MemberBonusPanel.instance.setMember(mr);
					OptionsScreen.buttonOf(owner.owner)
					.statusLabel().showMessage(textSite2(4366, 318360690222526L)+mr.displayName());
					try {
						Thread.sleep(1500);
					} catch (Exception e) {}
				}
				
				OptionsScreen.buttonOf(owner.owner)
				.statusLabel().showMessage(textSite3(4367, 318360690222526L));
			} else {
			
				// matches() needs the whole text to fit the pattern, so a partial match is
				// rejected the same way as null or empty text, before any license lookup.
				String s = this.owner.owner.inputField.content().text();
				if (s == null || s.equals("")	|| !OptionsScreen.patternOf(owner.owner).matcher(s).matches()) {
					OptionsScreen.buttonOf(owner.owner)
					.statusLabel().showMessage(textSite4(4360, 318360690222526L));
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
					OptionsScreen.buttonOf(owner.owner)
					.statusLabel().showMessage(this.label);
					OptionsScreen.buttonOf(owner.owner).setVisible(
							false);
					return;
				}
				// Reached only for a key that passed the pattern; a null result and an invalid
				// license each get their own message but the same pause, label restore, hide and
				// return.
				lr = ng.licenseFor(s);
				
				if (lr == null) {
					OptionsScreen.buttonOf(owner.owner)
							.statusLabel().showMessage(textSite5(4361, 318360690222526L));
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
					OptionsScreen.buttonOf(owner.owner)
							.statusLabel().showMessage(this.label);
					OptionsScreen.buttonOf(owner.owner).setVisible(
							false);
					return;
				}
				if (!lr.isValid()) {
					OptionsScreen.buttonOf(owner.owner).statusLabel()
							.showMessage(textSite6(4363, 318360690222526L));
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
					OptionsScreen.buttonOf(owner.owner)
							.statusLabel().showMessage(this.label);
					OptionsScreen.buttonOf(owner.owner).setVisible(
							false);
					return;
				}
				OptionsScreen.buttonOf(owner.owner).statusLabel()
						.showMessage(textSite7(4362, 318360690222526L));
				// The field is marked accepted only after a valid license, and the key is
				// persisted only when rememberKey is selected.
				owner.owner.inputField.setAccepted(true);

				if (AppController2.instance.config().rememberKey.isSelected()) {
					AppController2.instance.config().storage.storeKey(s);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			OptionsScreen.buttonOf(owner.owner)
					.statusLabel().showMessage(textSite8(4368, 318360690222526L));
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {
			}
			OptionsScreen.buttonOf(owner.owner)
					.statusLabel().showMessage(this.label);
		}
		// Reached after the valid-license branch, the accepted-key branch or the catch block; the
		// three early returns hide the button themselves.
		OptionsScreen.buttonOf(owner.owner).setVisible(false);
	}
	/**
	 * Each slot holds either a String, meaning not yet resolved, or the Class, Field or Method it
	 * resolved to; names holds the decoded text for the same slot.
	 */
	private static final Object[] cache = new Object[5];
	private static final String[] names = new String[5];
	static {
		initTables();
	}
	/**
	 * The decoded entry is split on the '\10' separator into a base-36 class id, the field name
	 * and a base-36 type id. The search checks the class's declared fields, then its interfaces
	 * depth-first, then moves up the superclass chain, and caches the hit in the slot.
	 */
	private static Field resolveField(long t) {
		int i = decodeName(t);
		Object q = null;
		// Only a String in the slot means unresolved; any other value is returned as the cached
		// Field.
		if ((q=cache[i]) instanceof String) {
			String k = names[i];
			int p = k.indexOf('\10');
			Class<?> ic = resolveClass(Long.parseLong(k.substring(0, p), 36));
			int o = k.indexOf('\10', ++p);
			String fieldName = k.substring(p, o);
			Class<?> ri = resolveClass(Long.parseLong(k.substring(++o), 36));
			Field field = null;
			Class<?> c = ic;
			for (;;) {
				if ( (field = findDeclaredField(c, fieldName, ri))!=null) {
					return (Field)(cache[i] = field);
				}
				Class<?>[] ics = c.getInterfaces();
				if (ics!=null) {
					for (int i2=0; i2<ics.length; i2++) {
						if ( (field = searchFieldInterfaces(ics[i2], fieldName, ri))!=null ) {
							return (Field)(cache[i] = field);
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				// An interface has no superclass, so the walk continues from the class resolved
				// from another table entry instead of stopping.
				if ((c = c.getSuperclass())==null) {
					c = resolveClass(260113099838670L);
				}
			}
			// Reached only after Object itself was searched without a match.
			StringBuffer nme = new StringBuffer();
			nme.append("NoSuchFieldException in ").append(ic.getName())
			.append(' ').append(ri.getName()).append(' ').append(fieldName);
			throw new RuntimeException(nme.toString());
		}
		return (Field)q;
	}
	/**
	 * Depth-first: the interface's own declared fields are checked before those of each
	 * superinterface, in getInterfaces order.
	 */
	private static Field searchFieldInterfaces(Class<?> ci, String name, Class<?> retType) {
		Field f = null;
		if ((f = findDeclaredField(ci, name, retType)) != null) {
			return f;
		}
		Class<?>[] ics = ci.getInterfaces();
		if (ics!=null) {
			for (int i2=0; i2<ics.length; i2++) {
				if ( (f = searchFieldInterfaces(ics[i2], name, retType))!=null ) {
					return f;
				}
			}
		}
		return null;
	}
	/**
	 * Same depth-first order as the field search, but a match also needs the parameter count and
	 * each parameter type.
	 */
	private static Method searchMethodInterfaces(Class<?> ci, String name, Class<?> retType, int pl, Class<?>[] pt) {
		Method m = null;
		if ((m = findDeclaredMethod(ci, name, retType, pl, pt)) != null) {
			return m;
		}
		Class<?>[] ics = ci.getInterfaces();
		if (ics!=null) {
			for (int i2=0; i2<ics.length; i2++) {
				if ( (m = searchMethodInterfaces(ics[i2], name, retType, pl, pt))!=null ) {
					return m;
				}
			}
		}
		return null;
	}
	/**
	 * Class.forName runs only while the slot still holds a String; any failure becomes a
	 * RuntimeException carrying the original exception text.
	 */
	private static Class<?> resolveClass(long t) {
		Class<?> ps = null;
		int i = decodeName(t);
		Object q = cache[i];
		try {
			if (q instanceof String) {
				ps = Class.forName(names[i]);
				return (Class<?>)(cache[i] = ps);
			}
		} 
		catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class<?>)q;
	}
	/**
	 * An entry has the form class id, method name, then a run of class ids each ended by '\10';
	 * the last id is the return type and the earlier ones are the parameter types.
	 */
	private static Method resolveMethod(long t) {
		Method m = null;
		int i = decodeName(t);
		Object q = null;
		if ((q=cache[i])instanceof String) {
			String k = names[i];
			int n = 0;
			int p = k.indexOf('\10');
			Class<?> ic = resolveClass(Long.parseLong(k.substring(n, p), 36));
			int o = k.indexOf('\10', ++p);
			String mn = k.substring(p, o);
			n = -1;
			Class<?>[] pt = null;
			p = o;
			// count the remaining separated class entries
			do
				n++;
			while ((p=k.indexOf('\10', p+1))>-1);
			Class<?> ri = null;
			// Example: for class, m, A, R each followed by the separator, the count loop gives n =
			// 2, so pt holds A and the final pass leaves R in ri.
			pt = new Class[n-1];
			p = o+1;
			for (int j=0; j<n; j++) {
				o = k.indexOf('\10', p);
				ri = resolveClass(Long.parseLong(k.substring(p, o), 36));
				if (j < pt.length) {
					pt[j] = ri;
				}
				p = o+1;
			}
			Class<?> c = ic;
			// First walk: declared methods of the class and then each superclass, up to and
			// including Object.
			for (;;) {
				if ( (m = findDeclaredMethod(c, mn, ri, pt.length, pt))!=null ) {
					return (Method)(cache[i] = m);
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				if ((c = c.getSuperclass())==null) {
					c = resolveClass(260113099838670L);
					break;
				}
			}
			// Second walk: restarts at the original class and searches the interfaces of each
			// class in the chain.
			c = ic;
			for (;;) {
				Class<?>[] ics = c.getInterfaces();
				if (ics!=null) {
					for (int i2=0; i2<ics.length; i2++) {
						if ( (m = searchMethodInterfaces(ics[i2], mn, ri, pt.length, pt))!=null ) {
							return (Method)(cache[i] = m);
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				if ((c = c.getSuperclass())==null) {
					c = resolveClass(260113099838670L);
				}
			}
			// Thrown only after both walks fail; the message lists class, return type, name and
			// parameter types.
			StringBuffer nme = new StringBuffer();
			nme.append("NoSuchMethodException in ").append(ic.getName())
			.append(' ').append(ri.getName()).append(' ').append(mn)
			.append('(');
			for (int j=0; j<pt.length; j++) {
				nme.append(pt[j].getName());
				if (j+1<pt.length) nme.append(", ");
			}
			nme.append(')');
			throw new RuntimeException(nme.toString());
		}
		return (Method)q;
	}
	private static MethodHandle makeHandle(MethodHandles.Lookup lk, MutableCallSite ms, String name, MethodType s, long t) {
	    char p = name.charAt(0);
	    Field f = null;
	    Method m = null;
	    try {
		    MethodHandle r = null;
		    if (p=='\u00c1' || p=='r' || p=='t' || p=='\u00cf') {
		    	f = resolveField(t);
			    Class<?> po = f.getDeclaringClass();
			    String fn = f.getName();
			    Class<?> ty = f.getType();
			    switch (p) {
			    case '\u00c1': 
			    	r = lk.findGetter(po, fn, ty);
			    	break;
			    case 'r':
			    	r = lk.findSetter(po, fn, ty);
			    	break;
			    case 't':
			    	r = lk.findStaticGetter(po, fn, ty);
			    	break;
			    case '\u00cf':
			    	r = lk.findStaticSetter(po, fn, ty);
			    	break;
			    }
		    }
		    else {
			    m = resolveMethod(t);
			    Class<?> pX = m.getDeclaringClass();
			    String nX = m.getName();
			    MethodType xd = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
			    if (p=='\u00f5') r = lk.findVirtual(pX, nX, xd);
			    else if (p=='C') r = lk.findStatic(pX, nX, xd);
			    else r = lk.findSpecial(pX, nX, xd, pX);
		    }
		    // The call-site type ends with the long key, which the resolved member does not take,
		    // so a long parameter is added at that last position and ignored.
		    return MethodHandles.dropArguments(r, s.parameterCount()-1, long.class);
	    }
	    catch (Exception e) {
	    	// The message names the exception class and whichever member was resolved before the
	    	// failure.
	    	StringBuilder b = new StringBuilder();
		    b.append(e.getClass().getName()).append(" : ")
                    .append((f != null) ? f.toString() : (m != null) ? m.toString() : " null ")
                    .append(" : ").append(e.toString());
	    	throw new RuntimeException(b.toString());
	    }
	}
	/**
	 * The first target collects all call arguments into an Object[] and passes them to the
	 * invoke-bootstrap handle, with the lookup, site, name and type bound in front;
	 * explicitCastArguments adapts its Object result to the site's type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup l, String n, MethodType s) {
		MutableCallSite ms = new MutableCallSite(s);
	    try {
	    	MethodHandle mh = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, s.parameterCount()), 0, l, ms, n, s);
	    	ms.setTarget(MethodHandles.explicitCastArguments(mh, s));
			return ms;
		} catch (Exception e) {
			StringBuilder b = new StringBuilder();
			b.append("").append(" : ").append(n).append(" : ").append(s.toString());
			throw new RuntimeException(b.toString(), e);
		}
	}
	/**
	 * The last argument is the boxed long key. The real handle replaces the site target, so later
	 * calls skip this path, and is then spread over args once to answer this first call. Any
	 * Throwable escapes unchecked through rethrow.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup  l, MutableCallSite ms, String n, MethodType s, Object[] args) {
		try {
		    Object o = args[args.length-1];
		    MethodHandle mh = makeHandle(l, ms, n, s, ((Long)o).longValue());
		    ms.setTarget(MethodHandles.explicitCastArguments(mh, s)); //priming
		    mh = mh.asSpreader(Object[].class, args.length);
		    return mh.invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	/**
	 * The type must be the identical Class object; a subtype or supertype field is not a match.
	 */
	private static Field findDeclaredField(Class<?> c, String n, Class<?> rt) {
		Field[] afl = c.getDeclaredFields();
		for (Field f : afl) {
			if ( f.getName().equals(n) && f.getType()==rt )
				return f;
		}	
		return null;
	}
	/**
	 * Slot 1 is preset with int.class, so resolveClass returns it without Class.forName, and its
	 * non-null names entry makes decodeName return at once.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	/**
	 * The name, the return type and each parameter are compared by identity; the j == pl check
	 * also accepts a method with no parameters.
	 */
	private static Method findDeclaredMethod(Class<?> c, String n, Class<?> rt, int pl, Class<?>[] pt) {
		Method[] aml = c.getDeclaredMethods();
		for (Method m : aml) {
			if ( m.getName().equals(n) && m.getReturnType()==rt ) {
				Class<?>[] mpt = m.getParameterTypes();
				if (mpt.length!=pl) continue;
				for (int j=0; ; j++) {
					if (j==pl) return m;
					if (mpt[j]!=pt[j]) break;
				}
			}
		}	
		return null;
	}
	// XOR-decodes the cached entry with six key values taken from t
	private static int decodeName(final long t) {
		// The slot index is the top 18 bits of t.
		int i = (int)(t>>>46);
		// An entry already decoded, or one whose slot no longer holds a String, is returned
		// unchanged, so decoding happens at most once per slot.
		if (names[i]!=null) return i;
		if (!((Object)cache[i] instanceof String)) return i;
		char[] ca;
		int z = -1;
		int w = -1;
		// Six bits starting at bit 42 select the offset w through this fixed permutation of 0 to
		// 63.
		switch (((int)(t>>>42))&63) {
			case 0: w=59; break;
			case 1: w=48; break;
			case 2: w=31; break;
			case 3: w=23; break;
			case 4: w=18; break;
			case 5: w= 0; break;
			case 6: w=55; break;
			case 7: w=25; break;
			case 8: w=10; break;
			case 9: w=38; break;
			case 10: w= 8; break;
			case 11: w=39; break;
			case 12: w=51; break;
			case 13: w=53; break;
			case 14: w=26; break;
			case 15: w=17; break;
			case 16: w=22; break;
			case 17: w=56; break;
			case 18: w=14; break;
			case 19: w=32; break;
			case 20: w=16; break;
			case 21: w=50; break;
			case 22: w= 5; break;
			case 23: w=44; break;
			case 24: w=49; break;
			case 25: w=60; break;
			case 26: w=63; break;
			case 27: w=11; break;
			case 28: w=52; break;
			case 29: w=27; break;
			case 30: w= 1; break;
			case 31: w=46; break;
			case 32: w=41; break;
			case 33: w=19; break;
			case 34: w=37; break;
			case 35: w=13; break;
			case 36: w= 2; break;
			case 37: w=43; break;
			case 38: w=34; break;
			case 39: w=58; break;
			case 40: w=36; break;
			case 41: w=47; break;
			case 42: w= 7; break;
			case 43: w=61; break;
			case 44: w=45; break;
			case 45: w=30; break;
			case 46: w=35; break;
			case 47: w= 9; break;
			case 48: w=20; break;
			case 49: w=40; break;
			case 50: w=12; break;
			case 51: w= 4; break;
			case 52: w=15; break;
			case 53: w=57; break;
			case 54: w=24; break;
			case 55: w=28; break;
			case 56: w= 3; break;
			case 57: w=21; break;
			case 58: w= 6; break;
			case 59: w=54; break;
			case 60: w=42; break;
			case 61: w=33; break;
			case 62: w=29; break;
			case 63: w=62; break;
		}
		int j = -1;
		int[] bi = new int[6];
		while (++j < 6) {
			// Six 7-bit fields are taken from bit 35 down to bit 0, and each is reduced by w
			// modulo 128; for example, a field of 5 with w = 10 gives 123.
			bi[j] = (int)((t>>>(7*(5-j)))&127);
			bi[j] -= w;
			if (bi[j]<0) bi[j] += 128;
		}
		ca = ((String)cache[i]).toCharArray();
		for (z = 0; z < ca.length; z++) {
			w = bi[z%bi.length];
			// A key value of zero ends the loop, leaving the remaining characters as they were.
			if (w==0) break;
			ca[z] ^= w;
		}
		// Storing the result makes later calls for this slot return early at the names check.
		names[i] = new String(ca);
		return i;
	}
	/**
	 * The unchecked generic cast lets a checked Throwable leave without a throws clause; the
	 * return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
	/**
	 * Cell 0 is linked once; a LinkageError is stored with it, so every later call rethrows the
	 * same error. invokeExact needs the exact (int, long)String type; the key drives the
	 * resolution and the index reaches the target.
	 */
	private static String textSite0(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 0);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 0, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Cached in cell 1; a reflective failure is turned into a LinkageError by failure, so it is
	 * kept and rethrown on each get.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell bootstrapSite = LinkageCell.cells.get(1);
		if (bootstrapSite == null) {
			try {
				MethodHandle bootstrapHandle = MethodHandles.lookup().findStatic( AccountCheckThread.class, "", bootstrapType());
				bootstrapSite = LinkageCell.keep(1, bootstrapHandle, null);
			} catch (ReflectiveOperationException reflectiveFailure) {
				bootstrapSite = LinkageCell.keep( 1, null, LinkageCell.failure(reflectiveFailure));
			} catch (LinkageError failure) {
				bootstrapSite = LinkageCell.keep( 1, null, failure);
			}
		}
		return (MethodHandle)bootstrapSite.get();
	}
	/**
	 * Matches the bootstrap parameter list LinkageCell.site passes: lookup, name and type.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] bootstrapPT = {MethodHandles.Lookup.class, String.class, MethodType.class};
		MethodType bootstrapType = MethodType.methodType(CallSite.class, bootstrapPT);
		return bootstrapType;
	}
	/**
	 * The shape of every text site: an int index and a long key in, a String out.
	 */
	private static MethodType textSiteType() {
		Class<?>[] injectPT = {int.class, long.class};
		MethodType injectType = MethodType.methodType(String.class, injectPT);
		return injectType;
	}
	/**
	 * Same lazy linking as textSite0, stored in cell 2.
	 */
	private static String textSite1(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 2);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 2, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 3.
	 */
	private static String textSite2(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 3);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 3, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 4.
	 */
	private static String textSite3(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 4);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 4, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 5.
	 */
	private static String textSite4(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 5);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 5, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 6.
	 */
	private static String textSite5(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 6);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 6, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 7.
	 */
	private static String textSite6(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 7);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 7, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 8.
	 */
	private static String textSite7(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 8);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 8, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Same pattern, stored in cell 9.
	 */
	private static String textSite8(int index, long key) {
		LinkageCell site = LinkageCell.cells.get( 9);
		if (site == null) {
			Object value = null;
			LinkageError error = null;
			try {
				MethodType type = textSiteType();
				MethodHandles.Lookup caller = MethodHandles.lookup();
				value = LinkageCell.site(bootstrapHandle(), caller, "", type);
			} catch (LinkageError linkage) {
				error = linkage;
			}
			site = LinkageCell.keep( 9, value, error);
		}
		try {
			String returnVal = (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
			return returnVal;
		} catch (Throwable a) {
			throw LinkageCell.pass(a);
		}
	}
	/**
	 * Cached in cell 10, with the same failure handling as bootstrapHandle; the type matches
	 * invokeBootstrap's parameter list, which bootstrap's collector relies on.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		LinkageCell bootstrapSite = LinkageCell.cells.get(10);
		if (bootstrapSite == null) {
			try {
				MethodHandle bootstrapHandle = MethodHandles.lookup().findStatic( AccountCheckThread.class, "", invokeBootstrapType());
				bootstrapSite = LinkageCell.keep(10, bootstrapHandle, null);
			} catch (ReflectiveOperationException reflectiveFailure) {
				bootstrapSite = LinkageCell.keep( 10, null, LinkageCell.failure(reflectiveFailure));
			} catch (LinkageError failure) {
				bootstrapSite = LinkageCell.keep( 10, null, failure);
			}
		}
		return (MethodHandle)bootstrapSite.get();
	}
	/**
	 * The trailing Object[] is what asCollector in bootstrap packs the call arguments into.
	 */
	private static MethodType invokeBootstrapType() {
		Class<?>[] invokePT = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		MethodType bootstrapType = MethodType.methodType(Object.class, invokePT);
		return bootstrapType;
	}
	/**
	 * One shared table of 11 cells: 0 and 2 to 9 for text sites, 1 for the bootstrap handle and 10
	 * for the invoke-bootstrap handle.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null means the first writer wins; a racing thread gets the stored
			// cell back and discards its own.
			cells.compareAndSet(cell, null, new LinkageCell(value, error));
			return (LinkageCell)cells.get(cell);
		}

		/**
		 * A stored error is thrown again on every access, so a failed link keeps failing the same
		 * way.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * args[2] is the expected MethodType; the result must be a CallSite whose target has
		 * exactly that type, and non-Error failures are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks
		 * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
		 * IncompatibleClassChangeError, and the cause is chained.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			LinkageError error;
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError)cause.getCause();
			}
			error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause((cause.getCause() == null) ? cause : cause.getCause());
			return error;
		}

		/**
		 * Same unchecked-rethrow technique as rethrow, used by the text-site helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
