/*
 * Reads values from SVG DOM elements: float attributes, labels, style properties, transforms, and
 * property nodes built from an element. The attribute names and namespaces these readers use come
 * from the linkedString helpers, not from literals. Each helper builds a call site once, caches it
 * in a CallLinkage cell and invokes it with an int id and a long key. bootstrap and invokeLinked
 * build sites whose first call resolves a field or method through createHandle and then relinks
 * the site, so later calls go straight to the member. That resolution reads descriptor text that
 * decodeIndex writes into stringCache and caches each resolved Class, Field or Method back into
 * objectCache.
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
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Element;

public class SvgAttributes {
	public static final String INKSCAPE_NAMESPACE = "http://www.inkscape.org/namespaces/inkscape";
	public static final String SODIPODI_NAMESPACE = "http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd";
	public static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";
	private static String[] nameTable;
	/**
	 * Slot array shared by every resolver. A slot holds a String while it is unresolved and is
	 * overwritten with the Class, Field or Method it resolves to, so a slot is resolved at most
	 * once per success. decodeIndex takes the slot from the key's top bits, so keys must select 0
	 * to 4.
	 */
	private static final Object objectCache[] = new Object[5];
	/**
	 * Decoded descriptor text for each slot, written by decodeIndex. A non-null entry marks the
	 * slot as already decoded, and it is the text that resolveClass, resolveField and
	 * resolveMethod parse.
	 */
	private static final String stringCache[] = new String[5];

	static {
// initTables has to fill objectCache here, before any resolver can read a slot.
initTables();
if (getNameTable() != null) { setNameTable(new String[4]); }

	}

	/**
	 * Reads the plain attribute first and, when it is empty, the same local name in the namespace
	 * returned by linkedString0. DOM getAttribute and getAttributeNS return an empty string for a
	 * missing attribute, so an attribute absent in both places reaches parseFloat as an empty
	 * string and fails.
	 */
	static float readFloatAttribute(Element element, String name)
			throws XmlConfigException {
		String string = element.getAttribute(name);
		if (string == null || string.equals("")) {
			string = element.getAttributeNS(linkedString0(34, 335352740119879L), name);
		}
		try {
			return Float.parseFloat(string);
		} catch (NumberFormatException ex) {
			// A NumberFormatException, for example from "12px", is rethrown as XmlConfigException
			// with the element, a message made of the linkedString1 text followed by the attribute
			// name, and the parse error as cause.
			throw new XmlConfigException(element, linkedString1(35, 335352740119879L) + name, ex);
		}
	}

	/**
	 * Builds an ElementPropertyWidget labelled by getLabel and copies nine string properties onto
	 * it. Each property key and each attribute name comes from a pair of consecutive linkedString
	 * calls.
	 */
	static SvgStyle createNode(Element element) {
		String label = getLabel(element);
		SvgStyle node = new ElementPropertyWidget(label, element);

		// Only this first property reads the attribute directly, so it never falls back to the
		// style-like attribute. The eight after it go through getInheritedAttribute and can fall
		// back.
		node.setProperty(linkedString2(4, 335352740119879L),
				element.getAttribute(linkedString3(5, 335352740119879L)));

		node.setProperty(linkedString4(6, 335352740119879L),
				getInheritedAttribute(element, linkedString5(7, 335352740119879L)));

		node.setProperty(linkedString6(8, 335352740119879L),
				getInheritedAttribute(element, linkedString7(9, 335352740119879L)));

		node.setProperty(linkedString8(10, 335352740119879L),
				getInheritedAttribute(element, linkedString9(11, 335352740119879L)));

		node.setProperty(linkedString10(12, 335352740119879L),
				getInheritedAttribute(element, linkedString11(13, 335352740119879L)));

		node.setProperty(linkedString12(14, 335352740119879L),
				getInheritedAttribute(element, linkedString13(15, 335352740119879L)));

		node.setProperty(linkedString14(16, 335352740119879L),
				getInheritedAttribute(element, linkedString15(17, 335352740119879L)));

		node.setProperty(linkedString16(18, 335352740119879L),
				getInheritedAttribute(element, linkedString17(19, 335352740119879L)));

		node.setProperty(linkedString18(20, 335352740119879L),
				getInheritedAttribute(element, linkedString19(21, 335352740119879L)));

		return node;
	}

	/*
	 * Resolves a field from an encoded "owner\bname\btype" descriptor
	 * and caches the result.
	 */
	private static Field resolveField(long operatorEnum) {
		// decodeIndex both picks the slot and, on first use, decodes its text into stringCache, so
		// it must run before stringCache[i] is read.
		int i = decodeIndex(operatorEnum);
		Object o = objectCache[i];
		// A String in the slot means the slot has not been resolved yet. Any other value is the
		// cached Field returned at the end.
		if (o instanceof String) {
			String s = stringCache[i];
			int thisJ = s.indexOf('\b');
			// The owner and the field type are class keys written in base 36 (the text "z" parses
			// to 35). They are resolved through resolveClass, which caches them in their own
			// slots.
			Class clzz = resolveClass(
					Long.parseLong(s.substring(0, thisJ), 36));
			int thisI = ++thisJ;

			thisJ = s.indexOf('\b', thisJ);
			String fieldName = s.substring(thisI, thisJ);

			thisI = thisJ + 1;
			Class fieldType = resolveClass(
					Long.parseLong(s.substring(thisI), 36));

			Field fl;
			Class thisClass = clzz;
			// At each level the search checks the class's own fields, then its interfaces
			// recursively, then moves to the superclass. A match needs the exact name and the
			// identical type Class.
			for (;;) {
				if ((fl = findDeclaredField(
						thisClass, fieldName, fieldType)) != null) {
					break; /* done */
				}
				/* none found check interfaces if any.
				 * first come first serve
				 */
				Class[] interfaces = thisClass.getInterfaces();
				if (interfaces != null) {
					for (int in = 0; in < interfaces.length; ++in) {
						if ((fl = findField(interfaces[in],
								fieldName, fieldType)) != null) {
							objectCache[i] = fl;
							return fl;
						}
					}
				}
				// Stopping at Object ends the walk for ordinary classes.
				if (thisClass.getName().equals("java.lang.Object")) {
					break;
				}
				// When getSuperclass returns null, as it does for interfaces and primitive types,
				// the walk continues from the class resolved from the fixed key instead.
				if ((thisClass = thisClass.getSuperclass()) == null) {
					thisClass = resolveClass(263863733536655L);
				}
			}
			if (fl != null) {
				objectCache[i] = fl;
				return fl;
			}
			// Reached only when no level matched. The slot keeps its String, so a later call
			// repeats the whole search and throws again.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(clzz.getName()).append(' ').
					append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field) o;
	}

	public static void setNameTable(String[] t) {
		nameTable = t;
	}

	public static String[] getNameTable() {
		return nameTable;
	}

	/**
	 * On first use the decoded text in stringCache goes to Class.forName, and the Class replaces
	 * the String in objectCache. Later calls return the cached Class without loading anything.
	 */
	private static Class resolveClass(long operatorEnum) {
		Class retval = null;
		int i = decodeIndex(operatorEnum);
		Object o = objectCache[i];
		try {
			if (o instanceof String) {
				retval = Class.forName(stringCache[i]);
				objectCache[i] = retval;
				return retval;
			}
		} catch (Exception ex) {
			// A loading failure such as ClassNotFoundException is rethrown unchecked with only the
			// exception's text; the original is not attached as cause.
			throw new RuntimeException(ex.toString());
		}
		// A slot that initTables preset to a Class, such as slot 1, reaches this line directly and
		// skips Class.forName.
		retval = (Class) o;
		return retval;
	}

	/**
	 * Matches a method declared on cls itself, then searches its interfaces depth-first and
	 * returns the first hit. Superclasses of cls are not visited here; resolveMethod walks them in
	 * its own loops.
	 */
	private static Method findMethod(Class cls, String method, Class rtype, int len, Class[] args) {
		Method mth;
		if ((mth = findDeclaredMethod(cls, method, rtype, len, args)) != null) {
			return mth;
		}
		/* check interfaces if any.
		 * first come first serve
		 */
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				if ((mth = findMethod(interfaces[i], method, rtype, len, args)) != null) {
					return mth;
				}
			}
		}
		return null;
	}

	/**
	 * Same search as findMethod, for fields: the fields declared on cls, then each interface
	 * depth-first, and the first match wins.
	 */
	private static Field findField(Class cls, String field, Class type) {
		Field fld;
		if ((fld = findDeclaredField(cls, field, type)) != null) {
			return fld;
		}
		/* check interfaces if any.
		 * first come first serve */
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				if ((fld = findField(interfaces[i], field, type)) != null) {
					return fld;
				}
			}
		}
		return null;
	}

	/**
	 * A non-empty attribute of that name wins. Otherwise attrName is looked up as a key inside the
	 * attribute named by linkedString20, which yields an empty string when neither source has the
	 * value.
	 */
	static String getInheritedAttribute(Element e, String attrName) {
		String str = e.getAttribute(attrName);
		if (str != null && str.length() > 0) {
			return str;
		}
		return getStyleValue(e.getAttribute(linkedString20(25, 335352740119879L)), attrName);
	}

	/**
	 * Splits styleString on the delimiter characters from linkedString21 and compares the text
	 * before each token's first colon with styleName exactly, with no trimming or case folding.
	 * The first match returns everything after that colon, so a token "k:v" gives "v" for key "k",
	 * while "K:v" does not match.
	 */
	static String getStyleValue(String styleString, String styleName) {
		if (styleString == null) { return ""; }
		StringTokenizer st = new StringTokenizer(styleString, linkedString21(26, 335352740119879L));
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			// Every token must contain a colon. Without one, indexOf returns -1 and substring
			// throws StringIndexOutOfBoundsException.
			String name = pair.substring(0, pair.indexOf(':'));
			if (name.equals(styleName)) {
				return pair.substring(pair.indexOf(':') + 1);
			}
		}
		// Null or empty input, or no matching key, returns the empty string rather than null.
		return "";
	}

	/**
	 * Parses the transform held in the attribute named by linkedString22, using the forms
	 * parseTransform accepts.
	 */
	static AffineTransform getTransform(Element element) {
		return parseTransform(element, linkedString22(27, 335352740119879L));
	}

	/**
	 * Strings of length 0 or 1 return an empty string; longer ones lose only their first char, so
	 * "#a1" becomes "a1". A null argument throws NullPointerException.
	 */
	public static String dropFirstChar(String s) {
		return s.length() < 2 ? "" : s.substring(1, s.length());
	}

	/*
	 * Resolves a method from an encoded "owner\bname\bargs...\breturn" descriptor.
	 * All superclasses are searched before any interface.
	 */
	private static Method resolveMethod(long operatorEnum) {
		int i = decodeIndex(operatorEnum);
		Object o = objectCache[i];
		Method retval;
		if (o instanceof String) {
			String s = stringCache[i];
			int thisJ = s.indexOf('\b');
			Class clzz = resolveClass(
					Long.parseLong(s.substring(0, thisJ), 36));
			int thisI = ++thisJ;

			thisJ = s.indexOf('\b', thisJ);
			String mthdName = s.substring(thisI, thisJ);

			// acount counts the separators after the name. That equals the number of type keys
			// because every key, the return type included, must end with a separator. For
			// "k\bm\bA\bB\bR\b" the loop finds three, so args gets two slots and R becomes the
			// return type.
			int acount = -1;
			int j = thisJ;
			for (;;) {
				++acount;
				++j;
				if ((j = s.indexOf('\b', j)) <= -1) {
					break;
				}
			}

			// A descriptor with no type key after the name leaves acount at 0, and this allocation
			// throws NegativeArraySizeException.
			Class[] args = new Class[acount - 1];
			Class returnType = null;
			j = thisJ + 1;
			// Each key is resolved in order. returnType ends up holding the last one, and only the
			// keys before it are stored in args.
			for (int k = 0; k < acount; ++k) {
				thisI = s.indexOf('\b', j);
				returnType = resolveClass(Long.parseLong(
						s.substring(j, thisI), 36));
				/* RT is last, exclude from args */
				if (k < acount - 1) {
					args[k] = returnType;
				}
				j = thisI + 1;
			}

			// First pass: the methods declared on the owner and on each superclass up to Object,
			// matched by exact name, return type and parameter types.
			Class cs = clzz;
			for (;;) {
				if ((retval = findDeclaredMethod(cs,
						mthdName, returnType, args.length, args)) != null) {
					objectCache[i] = retval;
					return retval;
				}
				if (cs.getName().equals("java.lang.Object")) {
					break;
				}
				// For a class with no superclass, the fixed-key class is resolved (which caches
				// its slot), but this pass ends there. The interface pass below does continue from
				// that class.
				if ((cs = cs.getSuperclass()) == null) {
					resolveClass(263863733536655L);
					break;
				}
			}
			/* no success, try interfaces if any. */
			cs = clzz;
			// Second pass: at each class level every interface is searched recursively through
			// findMethod before the walk moves to the superclass.
			for (;;) {
				Class[] interfaces = cs.getInterfaces();
				if (interfaces != null) {
					for (int in = 0; in < interfaces.length; ++in) {
						if ((retval = findMethod(interfaces[in],
								mthdName, returnType, args.length, args)) != null) {
							objectCache[i] = retval;
							return retval;
						}
					}
				}
				if (cs.getName().equals("java.lang.Object")) {
					break;
				}
				if ((cs = cs.getSuperclass()) == null) {
					cs = resolveClass(263863733536655L);
				}
			}
			// Nothing matched. The message lists the owner, return type, name and parameter types,
			// and the slot keeps its String, so the next call searches again.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clzz.getName()).append(' ').
					append(returnType.getName()).append(' ').append(mthdName).append('(');
			for (int k = 0; k < args.length; ++k) {
				sb.append(args[k].getName());
				if (k + 1 < args.length) { sb.append(", "); }
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) o;
	}

	/**
	 * Considers only methods declared directly on thisClass, matched by name, by an identical
	 * return Class and by an identical parameter Class at every position; len is args.length at
	 * each call here. A method whose return type is a subclass, or whose parameter differs at any
	 * position, does not match.
	 */
	private static Method findDeclaredMethod(Class thisClass, String method, Class rtype, int len, Class[] args) {
		Method[] methods = thisClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; ++i) {
			Method one = methods[i];
			if (one.getName().equals(method) &&
					one.getReturnType() == rtype) {
				Class[] params = one.getParameterTypes();
				if (params.length == len) {
					// The loop returns once k passes the last parameter, so a method with no
					// parameters matches at once. Any mismatch moves on to the next declared
					// method.
					for (int k = 0; ; ++k) {
						if (k >= len) {
							return one;
						}
						if (params[k] != args[k]) {
							break;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates a MutableCallSite of the requested type. Its first target packs every call argument
	 * into an Object[] and passes that, with the lookup, the site, the name and the type bound in
	 * front, to the static method found by invokerHandle.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type)  {
		MutableCallSite result = new MutableCallSite(type);
		try {
			MethodHandle thisMH = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, result, name, type);
			// setTarget only accepts a handle whose type equals the site's, so the collector's
			// Object-typed parameters and return are cast to the site's types, for example Object
			// to String.
			thisMH = MethodHandles.explicitCastArguments(thisMH, type);
			result.setTarget(thisMH);
		} catch (Exception e) {
			// Any failure while building the handle is rethrown with the name and type in the
			// message and the original as cause.
			throw new RuntimeException(" : " + name + " : " + type.toString(), e);
		}
		return result;
	}

	/**
	 * The first char of name chooses the handle kind. For fields: 0xfa is an instance getter, 0xc0
	 * an instance setter, 0xfe a static getter and 'z' a static setter. For methods: 'l' is
	 * virtual, 0xd3 static, and any other char special. The member comes from resolveField or
	 * resolveMethod with the long key, and the caller's lookup performs the access check.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long enumMode) {
		char typeChar = name.charAt(0);
		Method m = null;
		Field f = null;
		MethodHandle mh;
		try {
			if (typeChar == 0xfa || typeChar == 0xc0 ||
					typeChar == 0xfe || typeChar == 'z') {
				f = resolveField(enumMode);
				Class ownerClass = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();
				if (typeChar == 0xfa) {
					mh = caller.findGetter(ownerClass, fieldName, fieldType);
				} else
					if (typeChar == 0xc0) {
						mh = caller.findSetter(ownerClass, fieldName, fieldType);
					} else
						if (typeChar == 0xfe) {
							mh = caller.findStaticGetter(ownerClass, fieldName, fieldType);
						} else {
							mh = caller.findStaticSetter(ownerClass, fieldName, fieldType);
						}
			} else {
				m = resolveMethod(enumMode);
				Class ownerClass = m.getDeclaringClass();
				String methodName = m.getName();
				MethodType mType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (typeChar == 'l') {
					mh = caller.findVirtual(ownerClass, methodName, mType);
				} else
					if (typeChar == 0xd3) {
						mh = caller.findStatic(ownerClass, methodName, mType);
					} else {
						// findSpecial uses ownerClass as the special caller, so it succeeds only
						// when the lookup is allowed to act as that class.
						mh = caller.findSpecial(ownerClass, methodName, mType, ownerClass);
					}
			}
			// The site's last parameter is the long key, which the member itself does not take. A
			// long parameter is inserted at that position and ignored, so a member handle taking
			// (int) would be widened to (int,long) to match an (int,long)String site.
			mh = MethodHandles.dropArguments(mh,type.parameterCount() - 1, long.class); 
		} catch (Exception ex) {
			// The message records the exception type, whichever of the field or method was
			// resolved before the failure, and the exception text. The exception itself is not
			// kept as cause.
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ");
			if (f != null) { sb.append(f.toString()); } else
				if (m != null) { sb.append(m.toString()); } else {
					sb.append(" null ");
				}
			sb.append(" : ");
			sb.append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
		return mh;
	}

	/**
	 * Runs on a site's first call. The last argument is the long key; the handle built from it is
	 * cast to the site's type and installed as the new target, so later calls skip this method.
	 * This call is then completed by spreading args back into the handle.
	 */
	private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			MethodHandle mh = createHandle(
					caller, site, name, type,
					(Long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			// Any throwable, checked ones included, leaves through sneakyThrow unchanged rather
			// than wrapped.
			throw sneakyThrow(t);
		}

	}

	/**
	 * Prefers the namespaced attribute named by linkedString23 and linkedString24. When that is
	 * empty it falls back to the plain attribute named by linkedString25, and it returns an empty
	 * string when both are missing.
	 */
	static String getLabel(Element element) {
		String retval = element.getAttributeNS(linkedString23(22, 335352740119879L),
				linkedString24(23, 335352740119879L));
		if (retval == null || retval.equals("")) {
			retval = element.getAttribute(linkedString25(24, 335352740119879L));
		}
		return retval;
	}

	/**
	 * Accepts two forms, told apart by prefix: a two-number translation and a six-number matrix. A
	 * missing or empty attribute, or any other prefix, gives a default-constructed
	 * AffineTransform.
	 */
	static AffineTransform parseTransform(Element element, String attributeName) {
		String attribute = element.getAttribute(attributeName);
		if (attribute == null) { return new AffineTransform(); }
		if (attribute.equals("")) { return new AffineTransform(); }
		if (attribute.startsWith(linkedString26(28, 335352740119879L))) {
			// Drops the final char, then as many leading chars as the linkedString27 text has.
			// That leaves the numbers separated by the linkedString28 delimiters; only the first
			// two tokens are read and any extras are ignored.
			attribute = attribute.substring(0, attribute.length() - 1);
			attribute = attribute.substring(linkedString27(29, 335352740119879L).length());
			StringTokenizer st = new StringTokenizer(attribute, linkedString28(30, 335352740119879L));
			// Fewer than two tokens make nextToken throw NoSuchElementException, and a token that
			// is not a number makes parseFloat throw NumberFormatException. Neither is caught
			// here.
			float ax = Float.parseFloat(st.nextToken());
			float ay = Float.parseFloat(st.nextToken());
			return AffineTransform.translation(ax, ay);
		} else
			if (attribute.startsWith(linkedString29(31, 335352740119879L))) {
				float matrix[] = new float[6];
				attribute = attribute.substring(0, attribute.length() - 1);
				attribute = attribute.substring(linkedString30(32, 335352740119879L).length());
				StringTokenizer stringTokenizer = new StringTokenizer(attribute, linkedString31(33, 335352740119879L));
				// Exactly six tokens are read; a seventh is ignored and fewer than six throw
				// NoSuchElementException.
				float f[] = new float[6];
				for (int i = 0; i < f.length; ++i) {
					f[i] = Float.parseFloat(stringTokenizer.nextToken());
				}
				/* column-major input to row-major storage */
				matrix[0] = f[0];
				// Input 1 2 3 4 5 6 is stored as 1 3 5 2 4 6, so entries 0 to 2 hold the first row
				// and entries 3 to 5 the second.
				matrix[1] = f[2];
				matrix[2] = f[4];
				matrix[3] = f[1];
				matrix[4] = f[3];
				matrix[5] = f[5];
				return new AffineTransform(matrix);
			}
		return new AffineTransform();
	}

	/*
	 * The top bits of the key select the cache slot; the low 42 bits hold
	 * the XOR key used to decode the cached string once.
	 */
	private static int decodeIndex(long operatorEnum) {
		// Slots run from 0 to 4, so a key whose top bits give 5 or more throws
		// ArrayIndexOutOfBoundsException on the next line.
		int index = (int) (operatorEnum >>> 46);
		// A slot is decoded at most once. A filled stringCache entry, or a slot whose object is no
		// longer a String, returns immediately.
		if (stringCache[index] != null) { return index; }
		Object obj = objectCache[index];
		if (!(obj instanceof String)) { return index; }
		int hdrLen;
		// Bits 42 to 47 pick an offset from the table below. Value 63 has no case and takes the
		// default.
		switch ((int) ((operatorEnum >>> 42) & 0x3fL)) {
		case (0): {
			hdrLen = 21;
			break;
		}
		case (1): {
			hdrLen = 26;
			break;
		}
		case (2): {
			hdrLen = 35;
			break;
		}
		case (3): {
			hdrLen = 52;
			break;
		}
		case (4): {
			hdrLen = 54;
			break;
		}
		case (5): {
			hdrLen = 56;
			break;
		}
		case (6): {
			hdrLen = 3;
			break;
		}
		case (7): {
			hdrLen = 27;
			break;
		}
		case (8): {
			hdrLen = 29;
			break;
		}
		case (9): {
			hdrLen = 17;
			break;
		}
		case (10): {
			hdrLen = 60;
			break;
		}
		case (11): {
			hdrLen = 30;
			break;
		}
		case (12): {
			hdrLen = 31;
			break;
		}
		case (13): {
			hdrLen = 53;
			break;
		}
		case (14): {
			hdrLen = 14;
			break;
		}
		case (15): {
			hdrLen = 15;
			break;
		}
		case (16): {
			hdrLen = 40;
			break;
		}
		case (17): {
			hdrLen = 47;
			break;
		}
		case (18): {
			hdrLen = 43;
			break;
		}
		case (19): {
			hdrLen = 46;
			break;
		}
		case (20): {
			hdrLen = 33;
			break;
		}
		case (21): {
			hdrLen = 16;
			break;
		}
		case (22): {
			hdrLen = 55;
			break;
		}
		case (23): {
			hdrLen = 32;
			break;
		}
		case (24): {
			hdrLen = 22;
			break;
		}
		case (25): {
			hdrLen = 24;
			break;
		}
		case (26): {
			hdrLen = 58;
			break;
		}
		case (27): {
			hdrLen = 59;
			break;
		}
		case (28): {
			hdrLen = 37;
			break;
		}
		case (29): {
			hdrLen = 63;
			break;
		}
		case (30): {
			hdrLen = 19;
			break;
		}
		case (31): {
			hdrLen = 38;
			break;
		}
		case (32): {
			hdrLen = 44;
			break;
		}
		case (33): {
			hdrLen = 11;
			break;
		}
		case (34): {
			hdrLen = 1;
			break;
		}
		case (35): {
			hdrLen = 57;
			break;
		}
		case (36): {
			hdrLen = 25;
			break;
		}
		case (37): {
			hdrLen = 36;
			break;
		}
		case (38): {
			hdrLen = 51;
			break;
		}
		case (39): {
			hdrLen = 18;
			break;
		}
		case (40): {
			hdrLen = 48;
			break;
		}
		case (41): {
			hdrLen = 39;
			break;
		}
		case (42): {
			hdrLen = 50;
			break;
		}
		case (43): {
			hdrLen = 13;
			break;
		}
		case (44): {
			hdrLen = 34;
			break;
		}
		case (45): {
			hdrLen = 12;
			break;
		}
		case (46): {
			hdrLen = 49;
			break;
		}
		case (47): {
			hdrLen = 28;
			break;
		}
		case (48): {
			hdrLen = 20;
			break;
		}
		case (49): {
			hdrLen = 10;
			break;
		}
		case (50): {
			hdrLen = 9;
			break;
		}
		case (51): {
			hdrLen = 8;
			break;
		}
		case (52): {
			hdrLen = 7;
			break;
		}
		case (53): {
			hdrLen = 42;
			break;
		}
		case (54): {
			hdrLen = 23;
			break;
		}
		case (55): {
			hdrLen = 45;
			break;
		}
		case (56): {
			hdrLen = 6;
			break;
		}
		case (57): {
			hdrLen = 61;
			break;
		}
		case (58): {
			hdrLen = 5;
			break;
		}
		case (59): {
			hdrLen = 2;
			break;
		}
		case (60): {
			hdrLen = 62;
			break;
		}
		case (61): {
			hdrLen = 41;
			break;
		}
		case (62): {
			hdrLen = 0;
			break;
		}
		default: {
			hdrLen = 4;
		}
		}
		int[] keys = new int[6];
		for (int i = 0; i < keys.length; ++i) {
			// Six 7-bit fields, highest first, become keys by subtracting the offset modulo 128. A
			// field of 10 with offset 21 gives 10 - 21 = -11, which wraps to 117.
			keys[i] = (int) ((operatorEnum >>> (7 * (5 - i))) & 0x7fL) - hdrLen;
			if (keys[i] < 0) { keys[i] += 128; }
		}
		char[] chars = ((String) obj).toCharArray();
		// Keys repeat every six chars. The first key equal to 0 stops the loop, leaving that char
		// and every char after it unchanged.
		for (int i = 0; i < chars.length; ++i) {
			int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			chars[i] ^= key;
		}
		obj = new String(chars);
		stringCache[index] = (String) obj;
		return index;
	}

	/**
	 * Seeds every slot with a String so resolvers treat it as unresolved, except slot 1. Slot 1
	 * holds int.class directly and has its stringCache entry preset, so decodeIndex returns early
	 * for it and resolveClass returns int.class.
	 */
	private static void initTables() {
		objectCache[0] = "";
		objectCache[1] = int.class;
		stringCache[1] = "java/lang/Integer";
		objectCache[2] = "";
		objectCache[3] = "";
		objectCache[4] = "";
	}

	/**
	 * Considers only fields declared directly on thisClass. The type must be the identical Class,
	 * so a field typed as a subtype or supertype does not match.
	 */
	private static Field findDeclaredField(Class thisClass, String field, Class type) {
		Field[] fields = thisClass.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i) {
			Field one = fields[i];
			if (one.getName().equals(field) &&
					one.getType() == type) {
				return one;
			}
		}
		return null;
	}

	/**
	 * The generic cast erases to Throwable, so t is thrown as is without being declared. The
	 * RuntimeException return type only lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Every linkedString method follows this pattern, each with its own cell. The first call
	 * builds a call site by running bootstrapHandle's target with this class's lookup and the
	 * (int,long)String type, then stores the site, or the LinkageError from building it, in the
	 * cell. Each call then runs the site's current target with id and mask.
	 */
	private static String linkedString0(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(0);
		if (cl == null) {
			try {
				// keep stores only the first value to reach the cell, so threads that race here
				// all end up using one site.
				cl = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				// A cached LinkageError is rethrown by cl.get() on this call and every later one,
				// so a failed link is never retried.
				cl = CallLinkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs exactly the (int,long)String shape, which CallLinkage.site already
			// checked against the site's target type.
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Finds a static method of this class with the bootstrapType signature once and caches the
	 * handle in cell 1. A ReflectiveOperationException is turned into a LinkageError by failure
	 * and cached the same way as a direct LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage cl = CallLinkage.cells.get(1);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.SvgAttributes.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cl = CallLinkage.keep(1, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				cl = CallLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle) cl.get();
	}

	/**
	 * Same shape as bootstrap's parameter list: lookup, name and call site type, returning a
	 * CallSite.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	/**
	 * Type of every linkedString call site: an int id and a long key, returning String.
	 */
	private static MethodType linkedStringType() {
		return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
	}

	/**
	 * Same scheme as linkedString0, using cell 2. Each later helper takes the next cell in turn.
	 */
	private static String linkedString1(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(2);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString2(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(3);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString3(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(4);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString4(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(5);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString5(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(6);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString6(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(7);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString7(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(8);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString8(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(9);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString9(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(10);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString10(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(11);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(11, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString11(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(12);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(12, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString12(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(13);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(13, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString13(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(14);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(14, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString14(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(15);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(15, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString15(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(16);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(16, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString16(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(17);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(17, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString17(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(18);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(18, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString18(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(19);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(19, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString19(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(20);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(20, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Cell 21 backs the attribute name getInheritedAttribute falls back to.
	 */
	private static String linkedString20(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(21);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(21, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString21(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(22);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(22, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString22(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(23);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(23, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Resolved like bootstrapHandle but with invokerType and cached in cell 24. bootstrap binds
	 * the first four parameters of this handle and collects the call arguments into the last.
	 */
	private static MethodHandle invokerHandle() {
		CallLinkage cl = CallLinkage.cells.get(24);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(24, java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.SvgAttributes.class, "", invokerType()), null);
			} catch (ReflectiveOperationException e) {
				cl = CallLinkage.keep(24, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				cl = CallLinkage.keep(24, null, e);
			}
		}
		return (MethodHandle) cl.get();
	}

	/**
	 * Parameters match invokeLinked's: lookup, call site, name, type and the collected arguments.
	 */
	private static MethodType invokerType() {
		return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	}

	/**
	 * Cells 25 to 33 continue the linkedString scheme after cell 24, which invokerHandle uses.
	 */
	private static String linkedString23(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(25);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(25, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString24(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(26);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(26, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString25(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(27);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(27, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString26(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(28);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(28, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString27(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(29);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(29, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString28(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(30);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(30, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString29(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(31);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(31, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString30(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(32);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(32, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	private static String linkedString31(int id, long mask) {
		CallLinkage cl = CallLinkage.cells.get(33);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(33, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(id, mask);
		} catch (Throwable e) {
			throw CallLinkage.pass(e);
		}
	}

	/**
	 * Write-once cell holding either a linked value or the LinkageError from linking it. cells has
	 * 34 slots, one for each index the helpers above use (0 to 33).
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(34);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet from null publishes only the first value for a cell. A losing thread's
		 * result is discarded and the winner's is returned, so every caller sees the same object.
		 */
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Throws the stored error on every access, so a failed link fails the same way each time.
		 */
		Object get() {
			if (error != null) { throw error; }
			return value;
		}

		/**
		 * Runs the bootstrap with args as lookup, name and type, then requires a CallSite whose
		 * target type equals the requested type in args[2]. Errors pass through unchanged; any
		 * other throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) { throw new ClassCastException(); }
				if (!((CallSite) site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
		 * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
		 * as is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
		 * their Error counterparts, and anything else becomes IncompatibleClassChangeError. The
		 * cause is set to the original's cause, or to the exception itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if ((e.getCause()) instanceof LinkageError) { return (LinkageError) (e.getCause()); }
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
			if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
			if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
			error.initCause((e.getCause() == null) ? e : e.getCause());
			return error;
		}

		/**
		 * Rethrows t unchanged and undeclared, the same way sneakyThrow does.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

}
