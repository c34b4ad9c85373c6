/*
 * Builds a black AWT panel that shows an exception's stack trace in a read-only text area, with
 * bold centered labels and two empty panels placed around it. Every string the constructor uses
 * comes from a textN method, which links a call site once through a bootstrap handle and caches it
 * in a CallSiteLinkage cell. The site's first invocation runs bootstrapInvoke, which turns the
 * trailing packed long into a Field or Method, builds a direct handle, retargets the site and
 * calls it. The constants and names arrays are shared slot tables: a slot holding a String is
 * unresolved, and resolution overwrites it with the Class, Field or Method.
 */
package app.linkage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CrashReportPanel extends Panel {
	TextArea report = new TextArea();
	final ErrorHost host;
	/**
	 * constants holds each slot's resolved value, or a String until resolved; names holds the
	 * decoded descriptor text for the same slot, filled by decodeNameIndex on first use.
	 */
	private static final Object[] constants = new Object[5];  private static final String[] names = new String[5];
	static { initConstants(); }


	/**
	 * The title label, text area and grid panel each go to a BorderLayout region named by a text
	 * call; adding twice to one region would replace the earlier component.
	 */
	public CrashReportPanel(ErrorHost errorHost, Exception e) {
		super();

		host = errorHost;

		setLayout(new BorderLayout());

		setBackground(Color.black);
		setForeground(Color.white);

		// Style 1 is Font.BOLD; this one font is reused for all three labels.
		Font f = new Font(text0(2305, 284696934200604L), 1, 14);
		// Alignment 1 is Label.CENTER, also used for l1 and l2.
		Label l = new Label(text1(2306, 284696934200604L), 1);
		l.setFont(f);
		add(l, text2(2307, 284696934200604L));
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		// printStackTrace writes through pw into w, so w.toString() holds the whole trace, causes
		// included.
		e.printStackTrace(pw);
		report.setText(w.toString());
		report.setEditable(false);
		add(report, text3(2308, 284696934200604L));

			add(new Panel(), text4(2309, 284696934200604L));
			add(new Panel(), text5(2310, 284696934200604L));

		Panel p = new Panel();
		// GridLayout(0, 1) stacks any number of rows in a single column, so l1 sits above l2.
		p.setLayout(new GridLayout(0, 1));
		Label l1 = new Label(text6(2311, 284696934200604L), 1);
		Label l2 = new Label(text7(2312, 284696934200604L), 1);

		l1.setFont(f);
		l2.setFont(f);

		p.add(l1);
		p.add(l2);

		add(p, text8(2313, 284696934200604L));
	}
	// Descriptor layout: owner class index, name and type class index, separated by '\b'
	private static Field resolveField(long info) {
		// Picks the slot and makes sure names[index] is decoded before the descriptor below is
		// parsed.
		int index = decodeNameIndex(info);
		Object constant = constants[index];

		// Only a String slot needs resolving; otherwise the cached Field is returned at the end.
		if (constant instanceof String) {
			String desc = names[index];
			int next = desc.indexOf('\b');
			// Class indexes are base-36 text passed back to resolveClass as packed longs; for
			// example "1z" parses to 1 * 36 + 35 = 71.
			long owner_index = Long.parseLong(desc.substring(0, next), 36);
			Class owner = resolveClass(owner_index);
			
			int mark = next + 1;
			next = desc.indexOf('\b', mark);
			String name = desc.substring(mark, next);
			mark = next + 1;
			// The type index runs to the end of the text, so a field descriptor has exactly two
			// separators and none trailing.
			long type_index = Long.parseLong(desc.substring(mark), 36);
			Class type = resolveClass(type_index);
			
			Field field;
			Class current = owner;
			// At each class from owner upward, its declared fields are checked first, then every
			// field reachable through its interfaces, and only then the superclass.
			while (true) {
				field = findDeclaredField(current, name, type);
				if (field != null) break;
				
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = resolveFieldInHierarchy(interfaces[i], name, type);
						if (field != null) {
							// Caching the Field lets later calls for this slot skip the search.
							constants[index] = field;
							return field;
						}
					}
				}
	
				// Reaching Object without a match ends the search with a RuntimeException naming
				// owner, type and field name.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer exceptionMsg = new StringBuffer();
					exceptionMsg.append("NoSuchFieldException in ").append(owner.getName())
							.append(' ').append(type.getName()).append(' ').append(name);
					
					throw new RuntimeException(exceptionMsg.toString());
				}
				
				current = current.getSuperclass();
				// getSuperclass gives null for interfaces and primitives; the walk then continues
				// from the class resolved at a fixed packed index.
				if(current == null) {
					current = resolveClass(275015501025565L);
				}
				
			}
			
			constants[index] = field;
			return field;
		}
		return (Field)constant;
	}
	/**
	 * Depth-first search of owner, then each superinterface in declaration order, returning the
	 * first exact match or null.
	 */
	private static Method resolveMethodInHierarchy(Class owner, String name, Class retCls, int paramLen, Class[] paramCls) {
		Method method = findDeclaredMethod(owner, name, retCls, paramLen, paramCls);
		if (method != null) return method;
		
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = resolveMethodInHierarchy(interfaces[i], name, retCls, paramLen, paramCls);
				if (method != null) return method;
			}
		}
		return null;
	}
	/**
	 * Loads the class named in names[index] with Class.forName on first use and caches it; any
	 * loading failure becomes a RuntimeException carrying only the original exception's text.
	 */
	private static Class resolveClass(long info) {
		Object constant = null;
		int index = decodeNameIndex(info);
		Object cached = constants[index];

		try {
			if (cached instanceof String) {
				constant = Class.forName(names[index]);
				constants[index] = constant;
				return (Class)constant;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}

		constant = (Class)cached;
		return (Class)constant;
	}
	/**
	 * Same depth-first order as resolveMethodInHierarchy, applied to fields.
	 */
	private static Field resolveFieldInHierarchy(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) return field;
		
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = resolveFieldInHierarchy(interfaces[i], name, type);
				if (field != null) return field;
			}
		}
		return null;
	}
	// Descriptor layout: owner class index, name, parameter class indexes and the return class index last
	private static Method resolveMethod(long info) {
		int index = decodeNameIndex(info);
		Object constant = constants[index];

		if (constant instanceof String) {
			String desc = names[index];
			int next = desc.indexOf('\b');
			long owner_index = Long.parseLong(desc.substring(0, next), 36);
			Class owner = resolveClass(owner_index);
			
			int mark = next + 1;
			next = desc.indexOf('\b', mark);
			String name = desc.substring(mark, next);
			mark = next + 1;
			int paramLen = -1;
			// Counts separators after the name; because every index is followed by a separator,
			// the count equals the number of class indexes. With owner, name, two parameter
			// indexes and a return index, three follow the name, so paramLen is 3 and paramCls has
			// length 2.
			int i = next;
			while (true) {
				paramLen++;
				i++;
				if ((i = desc.indexOf('\b', i)) <= -1) break;
			}
	
			Class retCls = null;
			Class[] paramCls = new Class[paramLen - 1];
	
			// Each pass resolves one index; all but the last go into paramCls, and retCls keeps
			// the last, the return type.
			for (int paramIndex = 0; paramIndex < paramLen; mark = next + 1) {
				next = desc.indexOf('\b', mark);
				long classIndex = Long.parseLong(desc.substring(mark, next), 36);
				retCls = resolveClass(classIndex); 
				if (paramIndex < paramCls.length) {
					paramCls[paramIndex] = retCls;
				}
				paramIndex++;
			}
			Method method;
			Class current = owner;
			// The first walk checks declared methods along the whole superclass chain, so a method
			// found there wins over any interface method.
			while (true) {
				method = findDeclaredMethod(current, name, retCls, paramCls.length, paramCls);
				if (method != null) break;
				
				if (current.getName().equals("java.lang.Object")) break;
				
				current = current.getSuperclass();
				// The fixed slot is resolved and cached before this walk stops.
				if(current == null) {
					resolveClass(275015501025565L);
					break;
				}
			}
			if(method != null) {
				constants[index] = method;
				return method;
			}
			
			Class[] interfaces;
			Class currentInterface = owner;
			// Second walk: at each superclass level, every direct interface is searched
			// depth-first, and the first match is cached and returned.
			while (true) {
				if ((interfaces = currentInterface.getInterfaces()) != null) {
					for (int j = 0; j < interfaces.length; j++) {
						method = resolveMethodInHierarchy(interfaces[j], name, retCls, paramCls.length, paramCls);
						if (method != null) {
							constants[index] = method;
							return method;
						}
					}
				}
	
				if (currentInterface.getName().equals("java.lang.Object")) {
					break;
				}
				
				currentInterface = currentInterface.getSuperclass();
				if(currentInterface == null) {
					currentInterface = resolveClass(275015501025565L);
				}
			}
			
			StringBuffer exceptionMsg = new StringBuffer();
			// The message lists owner, return type, name and parameter types in declaration order.
			exceptionMsg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retCls.getName()).append(' ').append(name).append('(');
			for (int j = 0; j < paramCls.length;) {
				exceptionMsg.append(paramCls[j].getName());
				if (++j < paramCls.length) exceptionMsg.append(", ");
			}
			exceptionMsg.append(')');
			
			throw new RuntimeException(exceptionMsg.toString());
		}
		return (Method)constant;
	}
	// The call site first targets bootstrapInvoke, which links the real member on first use
	private static CallSite bootstrap(Lookup lookup, String info, MethodType methodType) {
		MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			// asCollector packs every call argument into one Object[], matching the last parameter
			// of invokeType, so sites of any arity share this path.
			MethodHandle bootstraper = invokeHandle()
					.asCollector(Object[].class, methodType.parameterCount());
			// Binds bootstrapInvoke's first four parameters, leaving only the argument array open.
			MethodHandle handler = MethodHandles.insertArguments(bootstraper, 0, 
					lookup, 
					mutableCallSite, 
					info,
					methodType);
			// explicitCastArguments boxes or casts between the site's declared types and the
			// handle's Object-based form.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handler, methodType));
			return mutableCallSite;

		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(info)
					.append(" : ").append(methodType.toString()).toString(), e);
		}
	}
	private static MethodHandle createHandle(Lookup lookup, MutableCallSite mutableCallSite, String info, MethodType methodType,
			long packedInfo) {
		// The first character of info picks the member kind; the four field characters map in
		// order to instance getter, instance setter, static getter and static setter.
		char handleType = info.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle handle;

		try {
			MethodType type;
			Class aClass;
			if (handleType == 'Ï' || handleType == 'Ì' || handleType == 'À' || handleType == 'è') {
				field = resolveField(packedInfo);
				aClass = field.getDeclaringClass();
				// info is reused to hold the resolved member name given to the lookup.
				info = field.getName();
				Class fieldType = field.getType();
				if (handleType == 'Ï') {
					handle = lookup.findGetter(aClass, info, fieldType);
				} else if (handleType == 'Ì') {
					handle = lookup.findSetter(aClass, info, fieldType);
				} else if (handleType == 'À') {
					handle = lookup.findStaticGetter(aClass, info, fieldType);
				} else {
					handle = lookup.findStaticSetter(aClass, info, fieldType);
				}

			} else {
				method = resolveMethod(packedInfo);
				aClass = method.getDeclaringClass();
				info = method.getName();
				type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'S' links a virtual call, 'y' a static call, and any other character a special
				// call whose caller class is the declaring class itself.
				if (handleType == 'S') {
					handle = lookup.findVirtual(aClass, info, type);
				} else if (handleType == 'y') {
					handle = lookup.findStatic(aClass, info, type);
				} else {
					handle = lookup.findSpecial(aClass, info, type, aClass);
				}
			}

			// The trailing long argument only carries the packed descriptor
			return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
		} catch (Exception exception) {
			// The message holds the exception class, the member if one was resolved, and the
			// detail; the exception is not attached as cause.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(exception.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ").append(exception.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}
	/**
	 * Runs only while the site still targets the collector; the last argument must be a Long
	 * holding the packed descriptor.
	 */
	private static Object bootstrapInvoke(Lookup lookup, MutableCallSite mutableCallSite, String info, MethodType methodType,
			Object[] args) {
		try {
			MethodHandle handle = createHandle(lookup, mutableCallSite, info, methodType,
					((Long) args[args.length - 1]).longValue());
			// Retargeting first means later calls through this site go straight to the member
			// handle.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			// Spreading args across args.length parameters lets this first call reach the same
			// handle.
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			// rethrow lets checked throwables leave unwrapped.
			throw rethrow(thrown);
		}
	}
	/**
	 * Fills every slot before any lookup; slot 1 starts resolved and already has descriptor text,
	 * so decodeNameIndex leaves it alone.
	 */
	private static void initConstants() {
		constants[0] = "";
		constants[1] = int.class;
		names[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}
	/**
	 * Matches by name and identical type among owner's declared fields only, private ones
	 * included; inherited fields are left to the callers' walks.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		
		for (int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}
	// The top bits of info select the slot; the remaining bits form the XOR key for its encoded name
	private static int decodeNameIndex(long info) {
		// The top 18 bits give the slot, which must be below the arrays' length of 5.
		int index = (int) (info >>> 46);
		// A decoded descriptor stays in names, so later calls skip decoding.
		if (names[index] != null)
			return index;

		Object name = constants[index];
		// A slot already holding a resolved object has nothing to decode.
		if (!(name instanceof String)) {
			return index;
		}
		
		int key = 0;
		// Bits 42 to 47 choose one of 64 table values; the default branch covers selector 63.
		switch ((int) (info >>> 42 & 0x3FL)) {
		case 0:
			key = 47;
			break;
		case 1:
			key = 8;
			break;
		case 2:
			key = 46;
			break;
		case 3:
			key = 26;
			break;
		case 4:
			key = 60;
			break;
		case 5:
			key = 52;
			break;
		case 6:
			key = 19;
			break;
		case 7:
			key = 17;
			break;
		case 8:
			key = 28;
			break;
		case 9:
			key = 39;
			break;
		case 10:
			key = 20;
			break;
		case 11:
			key = 10;
			break;
		case 12:
			key = 7;
			break;
		case 13:
			key = 51;
			break;
		case 14:
			key = 0;
			break;
		case 15:
			key = 62;
			break;
		case 16:
			key = 56;
			break;
		case 17:
			key = 50;
			break;
		case 18:
			key = 1;
			break;
		case 19:
			key = 24;
			break;
		case 20:
			key = 37;
			break;
		case 21:
			key = 44;
			break;
		case 22:
			key = 63;
			break;
		case 23:
			key = 32;
			break;
		case 24:
			key = 59;
			break;
		case 25:
			key = 36;
			break;
		case 26:
			key = 40;
			break;
		case 27:
			key = 57;
			break;
		case 28:
			key = 38;
			break;
		case 29:
			key = 11;
			break;
		case 30:
			key = 23;
			break;
		case 31:
			key = 5;
			break;
		case 32:
			key = 12;
			break;
		case 33:
			key = 45;
			break;
		case 34:
			key = 35;
			break;
		case 35:
			key = 25;
			break;
		case 36:
			key = 41;
			break;
		case 37:
			key = 18;
			break;
		case 38:
			key = 58;
			break;
		case 39:
			key = 61;
			break;
		case 40:
			key = 54;
			break;
		case 41:
			key = 48;
			break;
		case 42:
			key = 42;
			break;
		case 43:
			key = 2;
			break;
		case 44:
			key = 43;
			break;
		case 45:
			key = 13;
			break;
		case 46:
			key = 15;
			break;
		case 47:
			key = 27;
			break;
		case 48:
			key = 3;
			break;
		case 49:
			key = 34;
			break;
		case 50:
			key = 49;
			break;
		case 51:
			key = 14;
			break;
		case 52:
			key = 29;
			break;
		case 53:
			key = 16;
			break;
		case 54:
			key = 4;
			break;
		case 55:
			key = 30;
			break;
		case 56:
			key = 53;
			break;
		case 57:
			key = 21;
			break;
		case 58:
			key = 6;
			break;
		case 59:
			key = 33;
			break;
		case 60:
			key = 31;
			break;
		case 61:
			key = 9;
			break;
		case 62:
			key = 55;
			break;
		default:
			key = 22;
			break;
		}
		
		int[] keybuff = new int[6];
		// Six 7-bit groups, from bits 35-41 down to bits 0-6, are each lowered by the table value
		// and wrapped into 0-127; a group of 10 with a table value of 20 gives 10 - 20 + 128 =
		// 118.
		for (int j = 0; j < 6; j++) {
			keybuff[j] = (int) (info >>> 7 * (5 - j) & 0x7FL) - key;
			if (keybuff[j] < 0) {
				keybuff[j] += 128;
			}
		}
		char[] code = ((String) name).toCharArray();
		// Characters are XORed with the six values in turn; a zero value stops decoding and leaves
		// the rest of the string unchanged.
		for (int i = 0; i < code.length; i++) {
			int keyword = keybuff[i % keybuff.length];
			if (keyword == 0) {
				break;
			}
			code[i] ^= keyword;
		}
		// constants keeps its String, so the slot still reads as unresolved to resolveClass,
		// resolveField and resolveMethod.
		names[index] = new String(code);
		return index;
	}
	/**
	 * Matches name, identical return type, equal parameter count and identical parameter types in
	 * order; paramCls needs at least paramLen entries.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class retCls, int paramLen, Class[] paramCls) {
		Method[] fields = owner.getDeclaredMethods();
		for (int i = 0; i < fields.length; i++) {
			Method method = fields[i];
			if (method.getName().equals(name) && method.getReturnType() == retCls) {
				Class[] params = method.getParameterTypes();
				if (params.length == paramLen) {
					int valueMatchCount = 0;
					for (int j = 0; j < paramLen; j++) {
						if (params[j] != paramCls[j]) break;
						
						valueMatchCount++;
					}
					if(valueMatchCount == paramLen) {
						return method;
					}
				}
			}
		}
		return null;
	}
	/**
	 * The unchecked cast to the type variable lets any Throwable, checked ones included, escape a
	 * method declaring none; the RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
	// Each text method links its own call site once and caches it in a fixed cell
	private static String text0(int cs, long info) {
		// text0 owns cell 0; bootstrapHandle uses cell 1, text1 to text8 use cells 2 to 9 and
		// invokeHandle cell 10.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				// Passes a lookup, an empty name and the (int, long) String type; site rejects a
				// call site whose target has any other type.
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				// A linkage failure is cached as well, so every later call rethrows that same
				// error instead of relinking.
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly the (int, long) String shape, which the two parameters and
			// the cast supply.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Finds a static method of this class with bootstrapType's signature and caches it in cell 1;
	 * a reflective failure is turned into the matching LinkageError by failure.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CrashReportPanel.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
				MethodType.class });
	}
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}
	/**
	 * Same linking pattern as text0, using cell 2.
	 */
	private static String text1(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 3.
	 */
	private static String text2(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 4.
	 */
	private static String text3(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 5.
	 */
	private static String text4(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 6.
	 */
	private static String text5(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 7.
	 */
	private static String text6(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 8.
	 */
	private static String text7(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Same pattern, cell 9.
	 */
	private static String text8(int cs, long info) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(cs, info);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}
	/**
	 * Cached in cell 10 like bootstrapHandle, but looked up with invokeType, the five-parameter
	 * shape of bootstrapInvoke.
	 */
	private static MethodHandle invokeHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, MethodHandles.lookup().findStatic(CrashReportPanel.class, "", invokeType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	private static MethodType invokeType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class });
	}
	/**
	 * Holds one linked value or the LinkageError that stopped linking; cells gives each caller a
	 * fixed slot out of 11.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result, so threads racing to link one cell all
			// get back the same object.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is thrown again on every call, never replaced by a value.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * args are lookup, name and requested type; the result must be a CallSite whose target
		 * type equals args[2]. Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters, the first a Lookup, and passes its
		 * result through an identity handle of the class in args[2], which casts it to that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type()
						.parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception's type picks the error,
		 * falling back to IncompatibleClassChangeError, with the cause chain kept.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if ((e.getCause() instanceof LinkageError)) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if ((e instanceof IllegalAccessException)) {
				error = new IllegalAccessError(e.getMessage());
			}
			if ((e instanceof NoSuchMethodException)) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if ((e instanceof NoSuchFieldException)) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause((e.getCause() == null) ? e : e.getCause());
			return error;
		}

		/**
		 * Same unchecked-cast throw as rethrow, for the textN methods.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}
}
