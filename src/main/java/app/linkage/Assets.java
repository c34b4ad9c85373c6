/*
 * Loads an XML document into a SceneGraph. parseStream reads two root attributes, strips trailing
 * letters from each, builds the SceneGraph from the two numbers, then load passes each child
 * element to every registered ElementParser that accepts it. The parser list is static and is
 * filled once in the static initializer, so register affects every later load. The attribute names
 * and the error text come from linked call sites cached in CallLinkage.cells. The rest resolves
 * classes, fields and methods from packed long keys through memberCache and memberSpecs, and
 * installs the resulting method handles into MutableCallSites on their first call.
 */
package app.linkage;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Assets implements XmlLoader2 {
	/**
	 * Set to 1 after initTables runs in the static initializer and before the handler list is
	 * created.
	 */
	public static int initialized;
	/**
	 * Ordered ElementParser list. Each element is offered to all of them in registration order, so
	 * more than one parser may handle the same element.
	 */
	private static ArrayList handlers;
	/**
	 * SceneGraph built by the current parseStream call and handed to every parser. Each loadStream
	 * call creates a new loader, so it holds one document's graph.
	 */
	private SceneGraph size;

	/**
	 * Per slot, either a String marking an unresolved entry or the resolved Class, Field or
	 * Method. The resolvers replace the String after the first successful lookup.
	 */
	private static final Object[] memberCache = new Object[5];
	/**
	 * Decoded text spec per slot, filled lazily by decodeIndex. A field spec is
	 * "ownerKey\bname\btypeKey", with each key a base-36 long.
	 */
	private static final String[] memberSpecs = new String[5];
	
	/**
	 * Private, so instances come only from loadStream.
	 */
	private Assets() {
	}
	
	/**
	 * Parses the spec on first use, resolves the owner and type keys through resolveClass, and
	 * walks the owner's class chain until it finds a field with that exact name and type. Later
	 * calls return the Field cached in memberCache.
	 */
	private static Field resolveField(long key) {
		int h16 = decodeIndex(key);
		Object entry = memberCache[h16];

		if (entry instanceof String) {
			String spec = memberSpecs[h16];
			
			// The spec needs two separators; with fewer, substring throws.
			int sep = spec.indexOf('\b');
			Class ownerClass = resolveClass(java.lang.Long.parseLong(spec.substring(0, sep), 36));
			
			int start = sep + 1;

			int end = spec.indexOf('\b', start);
			String fieldName = spec.substring(start, end);

			start = end + 1;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(start), 36));

			Field field;
			Class currentClass = ownerClass;

			// Each round checks the current class's own declared fields first, then its interfaces
			// depth-first, then moves up to the superclass.
			while (true) {
				field = findDeclaredField(currentClass, fieldName, fieldType);
				
				if (field != null) {
					memberCache[h16] = field;
					
					return field;
				}
				
				Class[] interfaceList = currentClass.getInterfaces();
				
				for (int i = 0; interfaceList != null && i < interfaceList.length; i++) {
					field = findFieldInHierarchy(interfaceList[i], fieldName, fieldType);
					
					if (field != null) {
						memberCache[h16] = field;
						
						return field;
					}
				}
				
				// The check comes after Object's own fields and interfaces were searched. The
				// message names the starting owner, not the class where the search stopped.
				if (currentClass.getName().equals("java.lang.Object")) {
					StringBuffer buf = new StringBuffer();
					buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(buf.toString());
				}

				currentClass = currentClass.getSuperclass();

				// getSuperclass gives null for interfaces and primitives; the walk then continues
				// from the class resolved for this fixed key.
				if (currentClass == null) {
					currentClass = resolveClass(226894686880641L);
				}
			}
		} else {
			return (Field)entry;
		}
	}
	
	/**
	 * Matches by exact name and an identical Class object, so a subtype or boxed type does not
	 * match. Returns the first match in getDeclaredFields order, or null.
	 */
	private static Field findDeclaredField(Class cls, String fieldName, Class fieldType) {
		Field[] declaredFields = cls.getDeclaredFields();
		
		for (int i = 0; i < declaredFields.length; i++) {
			Field field = declaredFields[i];

			if (field.getName().equals(fieldName) && field.getType() == fieldType) {
				return field;
			}
		}
		
		return null;
	}

	/**
	 * Searches the class's own declared fields, then each superinterface recursively in
	 * getInterfaces order. It does not walk superclasses, and returns null if nothing matches.
	 */
	private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
		Field field = findDeclaredField(cls, fieldName, fieldType);
		
		if (field != null) {
			return field;
		}
		
		Class[] interfaces = cls.getInterfaces();
		
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
			
			if (field != null) {
				return field;
			}
		}
		
		return null;
	}

	/**
	 * Same depth-first interface search as findFieldInHierarchy, applied to methods.
	 */
	private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
		
		if (method != null) {
			return method;
		}
		
		Class[] interfaces = cls.getInterfaces();
		
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
			
			if (method != null) {
				return method;
			}
		}
		
		return null;
	}

	/**
	 * A method matches only on name, identical return type, parameter count and identical
	 * parameter types. The first match in getDeclaredMethods order wins, and that order is not
	 * specified by reflection.
	 */
	private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] declaredMethods = cls.getDeclaredMethods();
		
		for (int i = 0; i < declaredMethods.length; i++) {
			Method method = declaredMethods[i];

			if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
				Class[] methodParamTypes = method.getParameterTypes();

				if (methodParamTypes.length == paramCount) {
					boolean match = true;

					for (int j = 0; j < paramCount; j++) {
						if (methodParamTypes[j] != paramTypes[j]) {
							match = false;
							break;
						}
					}

					if (match) {
						return method;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Any failure, including parser errors, number format errors and XmlConfigException from
	 * handlers, is wrapped by the catch below into a FlaggedException.
	 */
	private SceneGraph parseStream(InputStream inputStream, boolean zeroY) throws FlaggedException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			factory.setValidating(false);
			factory.setNamespaceAware(true);

			DocumentBuilder builder = factory.newDocumentBuilder();
			// Installed as the builder's EntityResolver, so entity references in the document are
			// resolved through it instead of the default.
			DtdIgnorer resolver = new DtdIgnorer(this);
		
			builder.setEntityResolver(resolver);

			Element root = builder.parse(inputStream).getDocumentElement();
			// getAttribute returns an empty string for a missing attribute; charAt(-1) then
			// throws, and so does a value made only of letters.
			String w = root.getAttribute(decodeFirstAttr(2153, 286515991631721L));
			
			// Strip trailing unit letters before parsing the number
			while (Character.isLetter(w.charAt(w.length() - 1))) {
				w = w.substring(0, w.length() - 1);
			}
			
			// Same stripping for the second attribute, whose name comes from a separate call site.
			String h = root.getAttribute(decodeSecondAttr(2154, 286515991631721L));
			
			while (Character.isLetter(h.charAt(h.length() - 1))) {
				h = h.substring(0, h.length() - 1);
			}

			float width = Float.parseFloat(w);
			float height = Float.parseFloat(h);

			// Must be set before load, because dispatchElement passes it to every handler.
			size = new SceneGraph(width, height);
			
			AffineTransform transform;

			// With height 600 the translation is (0, -600); otherwise the translation is zero.
			if (zeroY) {
				transform = AffineTransform.translation(0.0f, -height);
			} else {
				transform = AffineTransform.translation(0.0f, -0.0f);
			}
			
			load(root, transform);

			return size;
		} catch (Exception e) {
			throw new FlaggedException(decodeErrorText(2155, 286515991631721L), e);
		}
	}

	/**
	 * Same as parseStream(inputStream, false).
	 */
	private SceneGraph parseStream(InputStream inputStream) throws FlaggedException {
		return parseStream(inputStream, false);
	}
	
	/**
	 * Calls parse on each parser whose accepts returns true, so an element no parser accepts is
	 * dropped without error.
	 */
	private void dispatchElement(Element e, AffineTransform transform) throws XmlConfigException {
		for (int i = 0; i < handlers.size(); i++) {
			ElementParser parser = (ElementParser)handlers.get(i);
			
			if (parser.accepts(e)) {
				parser.parse(this, e, size, transform);
			}
		}
	}
	
	/**
	 * The stream comes from ResourceRegistry and goes straight to loadStream.
	 */
	public static SceneGraph loadResource(String resourcePath, boolean zeroY) throws FlaggedException {
		InputStream inputStream = ResourceRegistry.getResourceStream(resourcePath);
		
		return loadStream(inputStream, zeroY);
	}
	
	public static SceneGraph loadDefault(String resourcePath) throws FlaggedException {
		return Assets.loadResource(resourcePath, false);
	}
	
	/**
	 * A fresh loader per call keeps size separate between documents, while handlers stays shared.
	 */
	public static SceneGraph loadStream(InputStream inputStream, boolean zeroY) throws FlaggedException {
		Assets loader = new Assets();
		
		return loader.parseStream(inputStream, zeroY);
	}
	
	@Override
	public void load(Element root, AffineTransform transform) throws XmlConfigException {
		NodeList list = root.getChildNodes();
		
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i) instanceof Element) {
				Element e = (Element)list.item(i);
				
				dispatchElement(e, transform);
			}
		}
	}

	static {
		// Order matters: the tables must exist before any resolver runs, and the list must exist
		// before register adds to it.
		Assets.initTables();

		Assets.initialized = 1;
		Assets.handlers = new ArrayList();
		
		Assets.register(new RectParser());
		Assets.register(new ReflectionLinker5());
		Assets.register(new ReflectiveLinker5());
		Assets.register(new ReflectiveLinker12());
		Assets.register(new TransformElementReader());
		Assets.register(new LinkedLookup());
		Assets.register(new XmlPaletteParser());
		Assets.register(new TagBinder());
	}

	// Register Element Specific Parsers with Assets

	public static void register(ElementParser parser) {
		Assets.handlers.add(parser);
	}

	/**
	 * String entries mark unresolved slots whose specs are decoded later. Slot 1 holds a Class and
	 * already has a spec, so decodeIndex returns early and resolveClass returns Integer.TYPE
	 * directly.
	 */
	private static void initTables() {
		Object[] cache = memberCache;
		
		// Definition for ID 0
		cache[0] = "";

		// Definition for ID 1
		cache[1] = Integer.TYPE;
		memberSpecs[1] = "java/lang/Integer";

		// Definition for ID 2
		cache[2] = "";

		// Definition for ID 3
		cache[3] = "";

		// Definition for ID 4
		cache[4] = "";
	}

	/**
	 * For a String entry, loads the spec through Class.forName and caches the Class. A failure
	 * becomes a RuntimeException carrying only the text of the original exception.
	 */
	private static Class resolveClass(long key) {
		int slotIndex = decodeIndex(key);
		Object entry = memberCache[slotIndex];

		try {
			if (entry instanceof String) {
				Class resolvedClass = Class.forName(memberSpecs[slotIndex]);

				memberCache[slotIndex] = resolvedClass;

				return resolvedClass;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}

		return (Class)entry;
	}

	// The first character of the site name selects getter, setter or invocation kind
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String methodName, MethodType methodType, long key) {
		char kind = methodName.charAt(0);
		MethodHandle handle;
		Method method = null;
		Field field = null;

		try {
			// 'ä', 'n', 'Å' and 'Ê' select instance getter, instance setter, static getter and
			// static setter. For methods, 'Ð' selects findVirtual, 'à' selects findStatic, and any
			// other letter selects findSpecial with the owner as the special caller.
			if (kind == 'ä' || kind == 'n' || kind == 'Å' || kind == 'Ê') {
				field = resolveField(key);

				Class owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();

				if (kind == 'ä') {
					handle = lookup.findGetter(owner, fieldName, fieldType);
				} else if (kind == 'n') {
					handle = lookup.findSetter(owner, fieldName, fieldType);
				} else if (kind == 'Å') {
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(key);

				Class owner = method.getDeclaringClass();
				String methodNameResolved = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (kind == 'Ð') {
					handle = lookup.findVirtual(owner, methodNameResolved, type);
				} else if (kind == 'à') {
					handle = lookup.findStatic(owner, methodNameResolved, type);
				} else {
					handle = lookup.findSpecial(owner, methodNameResolved, type, owner);
				}
			}

			int parameterCount = methodType.parameterCount();
			
			// The call site passes the key as a trailing long. For a site type (int,long)String
			// there are 2 parameters, so index 1 is dropped and the handle accepts and ignores the
			// key.
			return MethodHandles.dropArguments(handle, parameterCount - 1, Long.TYPE);
		} catch (Exception e) {
			// The message names the member once it is resolved, or " null " if the failure came
			// before that.
			StringBuilder sb = new StringBuilder();
			
			sb.append(e.getClass().getName()).append(" : ");
			
			if (field != null) {
				sb.append(field.toString());
			} else if (method != null) {
				sb.append(method.toString());
			} else {
				sb.append(" null ");
			}
			
			sb.append(" : ").append(e.toString());
			
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Parses "ownerKey\bname\bt1\b...\btn\b", where every type key ends with a separator and the
	 * last one is the return type. Example: "O\bN\bA\bR\b" counts 2 type keys, giving one
	 * parameter A and return type R.
	 */
	private static Method resolveMethod(long key) {
		int slotIndex = decodeIndex(key);
		Object entry = memberCache[slotIndex];
		Method resolvedMethod;

		if (entry instanceof String) {
			String spec = memberSpecs[slotIndex];

			int index = spec.indexOf('\b');
			Class ownerClass = resolveClass(java.lang.Long.parseLong(spec.substring(0, index), 36));

			int start = index + 1;
			int newIndex = spec.indexOf('\b', start);
			String methodName = spec.substring(start, newIndex);

			int paramCount = -1;
			index = newIndex;

			// Counts the separators after the name; each one ends one type key.
			do {
				++paramCount;
			} while ((index = spec.indexOf('\b', ++index)) > -1);

			Class[] paramTypes = new Class[paramCount - 1];
			start = newIndex + 1;
			Class returnType = null;

			// The last listed type is the return type
			for (int i = 0; i < paramCount; i = i + 1) {
				index = spec.indexOf('\b', start);
				returnType = resolveClass(java.lang.Long.parseLong(spec.substring(start, index), 36));

				if (i < paramTypes.length) {
					paramTypes[i] = returnType;
				}

				start = index + 1;
			}

			// The first pass checks declared methods along the superclass chain only. The second
			// pass, below, searches the interfaces of each class in that chain.
			Class currentClass = ownerClass;

			while (true) {
				resolvedMethod = findDeclaredMethod(currentClass, methodName, returnType, paramTypes.length, paramTypes);

				if (resolvedMethod != null) {
					memberCache[slotIndex] = resolvedMethod;

					return resolvedMethod;
				}

				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}

				// A null superclass ends this pass. The fixed key is still resolved, but its class
				// is not used here.
				if ((currentClass = currentClass.getSuperclass()) == null) {
					resolveClass(226894686880641L);
					break;
				}
			}

			currentClass = ownerClass;

			while (true) {
				Class[] interfaces = currentClass.getInterfaces();

				for (int i = 0; interfaces != null && i < interfaces.length; i++) {
					resolvedMethod = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);

					if (resolvedMethod != null) {
						memberCache[slotIndex] = resolvedMethod;

						return resolvedMethod;
					}
				}

				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}

				// Unlike the first pass, this one continues from the class resolved for the fixed
				// key.
				if ((currentClass = currentClass.getSuperclass()) == null) {
					currentClass = resolveClass(226894686880641L);
				}
			}

			StringBuffer sb = new StringBuffer();

			sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

			for (int i = 0; i < paramTypes.length; i++) {
				sb.append(paramTypes[i].getName());

				if (i + 1 < paramTypes.length) {
					sb.append(", ");
				}
			}

			sb.append(')');

			throw new RuntimeException(sb.toString());
		} else {
			return (Method)entry;
		}
	}

	// Decodes the member spec of the key's slot on first use
	private static int decodeIndex(long key) {
		// The slot index is the bits above position 45 and must be below 5 for the arrays. The
		// spec is decoded only once; later calls return early.
		int idx = (int)(key >>> 46);

		if (memberSpecs[idx] != null) {
			return idx;
		}

		Object entry = memberCache[idx];

		if (!(entry instanceof String)) {
			return idx;
		}

		// Bits 42 to 47 pick a shift from the table below.
		int keyVal = (int)((key >>> 42) & 0b111111);
		int h16 = 0;

		switch (keyVal) {
			case 0:  h16 = 25; break;
			case 1:  h16 = 44; break;
			case 2:  h16 = 9; break;
			case 3:  h16 = 22; break;
			case 4:  h16 = 19; break;
			case 5:  h16 = 3; break;
			case 6:  h16 = 61; break;
			case 7:  h16 = 52; break;
			case 8:  h16 = 59; break;
			case 9:  h16 = 57; break;
			case 10:  h16 = 28; break;
			case 11:  h16 = 46; break;
			case 12:  h16 = 23; break;
			case 13:  h16 = 10; break;
			case 14:  h16 = 7; break;
			case 15:  h16 = 11; break;
			case 16:  h16 = 45; break;
			case 17:  h16 = 26; break;
			case 18:  h16 = 18; break;
			case 19:  h16 = 2; break;
			case 20:  h16 = 43; break;
			case 21:  h16 = 58; break;
			case 22:  h16 = 40; break;
			case 23:  h16 = 16; break;
			case 24:  h16 = 1; break;
			case 25:  h16 = 35; break;
			case 26:  h16 = 39; break;
			case 27:  h16 = 30; break;
			case 28:  h16 = 36; break;
			case 29:  h16 = 29; break;
			case 30:  h16 = 14; break;
			case 31:  h16 = 42; break;
			case 32:  h16 = 5; break;
			case 33:  h16 = 24; break;
			case 34:  h16 = 38; break;
			case 35:  h16 = 8; break;
			case 36:  h16 = 37; break;
			case 37:  h16 = 12; break;
			case 38:  h16 = 62; break;
			case 39:  h16 = 48; break;
			case 40:  h16 = 27; break;
			case 41:  h16 = 49; break;
			case 42:  h16 = 13; break;
			case 43:  h16 = 34; break;
			case 44:  h16 = 31; break;
			case 45:  h16 = 15; break;
			case 46:  h16 = 56; break;
			case 47:  h16 = 63; break;
			case 48:  h16 = 20; break;
			case 49:  h16 = 51; break;
			case 50:  h16 = 55; break;
			case 51:  h16 = 60; break;
			case 52:  h16 = 41; break;
			case 53:  h16 = 21; break;
			case 54:  h16 = 33; break;
			case 55:  h16 = 4; break;
			case 56:  h16 = 53; break;
			case 57:  h16 = 50; break;
			case 58:  h16 = 0; break;
			case 59:  h16 = 54; break;
			case 60:  h16 = 32; break;
			case 61:  h16 = 47; break;
			case 62:  h16 = 17; break;
			default:  h16 = 6; break;
		};

		// Six 7-bit groups from the low 42 bits, each reduced by the shift modulo 128, form a
		// repeating XOR key. Example: with shift 25, a group of 30 becomes 5 and a group of 10
		// becomes 113.
		int[] keyBytes = new int[6];

		for (int i = 0; i < 6; i++) {
			int part = (int)((key >>> ((5 - i) * 7)) & 0b1111111);
			part -= h16;

			if (part < 0) {
				part += 128;
			}

			keyBytes[i] = part;
		}

		char[] chars = ((String)entry).toCharArray();

		for (int i = 0; i < chars.length; i++) {
			int k = keyBytes[i % keyBytes.length];

			// A zero key byte stops decoding; any characters after it stay unchanged.
			if (k == 0) {
				break;
			}

			chars[i] ^= k;
		}

		memberSpecs[idx] = new String(chars);

		return idx;
	}

	/**
	 * Looks up a static method of Assets with bootstrapType's signature and stores the handle, or
	 * the failure, in cell 2. A stored failure is rethrown by get on every call.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);

		if (linkage == null) {
			try {
				Class selfClass = Assets.class;
				MethodHandles.Lookup selfLookup = MethodHandles.lookup();
				MethodHandle bootstrap = selfLookup.findStatic(selfClass, "", bootstrapType());

				linkage = CallLinkage.keep(2, bootstrap, null);
			} catch (ReflectiveOperationException e) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(2, null, e);
			}
		}

		return (MethodHandle)linkage.get();
	}

	/**
	 * Same parameter list as bootstrapCallSite: Lookup, String, MethodType, returning CallSite.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] params = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		};

		return MethodType.methodType(CallSite.class, params);
	}

	/**
	 * Same caching scheme in cell 0, for a method with callSiteType's signature, which matches
	 * invokeBootstrapped.
	 */
	private static MethodHandle callSiteHandle() {
		CallLinkage linkage = CallLinkage.cells.get(0);

		if (linkage == null) {
			try {
				Class selfClass = Assets.class;
				MethodHandles.Lookup selfLookup = MethodHandles.lookup();
				MethodHandle bootstrap = selfLookup.findStatic(selfClass, "", callSiteType());

				linkage = CallLinkage.keep(0, bootstrap, null);
			} catch (ReflectiveOperationException e) {
				linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(0, null, e);
			}
		}

		return (MethodHandle)linkage.get();
	}

	private static MethodType callSiteType() {
		Class<?>[] params = {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class
		};

		return MethodType.methodType(Object.class, params);
	}

	/**
	 * The site's first target collects all call arguments into an Object[] and calls the
	 * callSiteHandle target with lookup, cs, name and type put in front. explicitCastArguments
	 * adapts the Object result to the site's type, so the first call ends up in
	 * invokeBootstrapped.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		MutableCallSite cs = new MutableCallSite(methodType);

		try {
			MethodHandle spreader = callSiteHandle()
				.asCollector(Object[].class, methodType.parameterCount());
			MethodHandle bound = MethodHandles.insertArguments(spreader, 0, lookup, cs, methodName, methodType);
			MethodHandle casted = MethodHandles.explicitCastArguments(bound, methodType);

			cs.setTarget(casted);
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
		}

		return cs;
	}

	/**
	 * Takes the key from the last argument, resolves the member, and sets the cast handle as the
	 * site's new target so later calls skip this path. It then runs the current call through the
	 * uncast handle with the same arguments; the key is dropped by dropArguments.
	 */
	private static Object invokeBootstrapped(MethodHandles.Lookup lookup, MutableCallSite cs, String siteName, MethodType methodType, Object[] args) {
		try {
			long siteId = ((Long)args[args.length - 1]).longValue();
			MethodHandle resolved = resolveHandle(lookup, cs, siteName, methodType, siteId);
			MethodHandle casted = MethodHandles.explicitCastArguments(resolved, methodType);

			cs.setTarget(casted);

			MethodHandle spreader = resolved.asSpreader(Object[].class, args.length);

			return spreader.invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Rethrows any Throwable unchanged, checked ones included, because of generic erasure. The
	 * return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	/**
	 * Must match the invokeExact calls in the decode methods exactly, which is why those calls
	 * cast to int and to String.
	 */
	private static MethodType stringType() {
		Class<?>[] params = {
			Integer.TYPE,
			Long.TYPE
		};

		return MethodType.methodType(String.class, params);
	}

	/**
	 * Builds and caches the call site in cell 1 on first use, then invokes its current target.
	 * Failures inside site arrive as BootstrapMethodError, which is a LinkageError, so they are
	 * cached and rethrown too.
	 */
	private static String decodeFirstAttr(int siteIndex, long salt) {
		CallLinkage linkage = CallLinkage.cells.get(1);

		if (linkage == null) {
			try {
				MethodHandle bs = bootstrapHandle();
				MethodHandles.Lookup selfLookup = MethodHandles.lookup();

				linkage = CallLinkage.keep(1, CallLinkage.site(bs, selfLookup, "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(1, null, e);
			}
		}

		try {
			return ((java.lang.String)(((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact((int)siteIndex, salt));
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same scheme as decodeFirstAttr, using cell 3.
	 */
	private static String decodeSecondAttr(int siteIndex, long salt) {
		CallLinkage linkage = CallLinkage.cells.get(3);

		if (linkage == null) {
			try {
				MethodHandle bs = bootstrapHandle();
				MethodHandles.Lookup selfLookup = MethodHandles.lookup();

				linkage = CallLinkage.keep(3, CallLinkage.site(bs, selfLookup, "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(3, null, e);
			}
		}

		try {
			return ((java.lang.String)(((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact((int)siteIndex, salt));
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same scheme, using cell 4.
	 */
	private static String decodeErrorText(int siteIndex, long salt) {
		CallLinkage linkage = CallLinkage.cells.get(4);

		if (linkage == null) {
			try {
				MethodHandle bs = bootstrapHandle();
				MethodHandles.Lookup selfLookup = MethodHandles.lookup();

				linkage = CallLinkage.keep(4, CallLinkage.site(bs, selfLookup, "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(4, null, e);
			}
		}

		try {
			return ((java.lang.String)(((java.lang.invoke.CallSite)linkage.get()).getTarget()).invokeExact((int)siteIndex, salt));
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * One cell per linkage: 0 for callSiteHandle, 1 for the first attribute site, 2 for
	 * bootstrapHandle, 3 for the second attribute site and 4 for the error text site. Each cell
	 * holds either a value or an error.
	 */
	private static final class CallLinkage {

		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

		/**
		 * compareAndSet means the first writer wins. A thread that loses the race gets the
		 * winner's entry, not its own.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));

			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		/**
		 * Requires a Lookup as the first of at least two parameters and takes the expected type
		 * from args[2]. Passing the result through identity on that type forces a cast to it.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
					throw new BootstrapMethodError();
				Class<?> type = (Class<?>)args[2];

				return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Rejects a result that is not a CallSite, or whose target type differs from args[2]; for
		 * the decode methods that is stringType().
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);

				if (!(result instanceof CallSite))
					throw new ClassCastException();
				CallSite cs = (CallSite)result;
				Object expected = args[2];

				if (!cs.getTarget().type().equals(expected))
					throw new WrongMethodTypeException();

				return cs;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps each reflective exception to the matching LinkageError subtype, falling back to
		 * IncompatibleClassChangeError. A LinkageError already present as the cause is returned as
		 * is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}

			LinkageError result = new IncompatibleClassChangeError(e.getMessage());

			if (e instanceof IllegalAccessException)
				result = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				result = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				result = new NoSuchFieldError(e.getMessage());
			// Legal because the new error has no cause yet.
			result.initCause(e.getCause() == null ? e : e.getCause());

			return result;
		}

		/**
		 * Same unchecked rethrow as Assets.rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}
