/*
 * Reads a point list from an XML element into a Polyline and adds a transformed, styled node to
 * the scene graph when it has more than three points. The marker tokens, attribute names and
 * delimiters it compares against come from decode helpers, and each helper calls the target of a
 * call site that is linked once and then kept. A reflective layer turns keyed descriptors into
 * Class, Field and Method objects and then into method handles. It shares two slot arrays: cache
 * holds a String placeholder until a slot is resolved, and names holds the slot's decoded
 * descriptor text. LinkCell keeps each lazily built handle or call site, or the error that
 * building it raised, so that every later call sees the same outcome.
 */
package app.linkage;

import java.lang.invoke.MethodHandles;

import org.w3c.dom.Element;

public class ReflectiveLinker5 implements ElementParser
{
	/**
	 * Per slot this holds either a String placeholder, meaning not yet resolved, or the resolved
	 * Class, Field or Method; a slot is overwritten at most once on success.
	 */
	private static final java.lang.Object[] cache = new java.lang.Object[5];
	/**
	 * Indexed in parallel with cache, this holds the decoded descriptor text; decodeIndex fills
	 * it, and a non-null entry means no further decoding is done.
	 */
	private static final String[] names = new String[5];

	static {
		// Must run before any resolve call, because decodeIndex and loadClass cast the cache cells
		// that initCache fills.
		initCache();
	}

	/**
	 * A field descriptor is an owner class key, a separator, the field name, a separator and the
	 * field type key. The search covers the owner's declared fields, then its interfaces
	 * depth-first, then each superclass in turn, ending with java.lang.Object. The first match is
	 * cached in the slot, so later calls return it directly.
	 */
	private static java.lang.reflect.Field resolveField(long location) {
		int slot = decodeIndex(location);
		java.lang.Object cell = cache[slot];
		if(cell instanceof String) {
			String descriptor = names[slot];
			int firstSep = descriptor.indexOf('\b');
			// Class keys are base-36 text parsed back into the long keys that loadClass takes, so
			// one slot's descriptor points at other slots; for example, "1z" parses to 1*36+35 =
			// 71.
			Class owner = loadClass(Long.parseLong(descriptor.substring(0, firstSep), 36));
			int start = firstSep + 1;
			int end = descriptor.indexOf('\b', start);
			String fieldName = descriptor.substring(start, end);
			start = end + 1;
			Class fieldType = loadClass(Long.parseLong(descriptor.substring(start), 36));
			
			Class current = owner;
			do {
				java.lang.reflect.Field field = matchField(current, fieldName, fieldType);
				if(field!=null) {
					cache[slot] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if(interfaces!=null){
					for(int i=0; i<interfaces.length; i++){
						field = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
						if(field!=null) {
							cache[slot] = field;
							return field;
						}
					}
				}
				// The check comes after Object's own fields and interfaces have been searched, so
				// Object is included before the RuntimeException is thrown.
				if(current.getName().equals("java.lang.Object")){
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(message.toString());
				}
				current = current.getSuperclass();
				// A null superclass, as for an interface, continues the walk from the class in a
				// fixed slot instead of ending it.
				if(current==null) current=loadClass(249436269689109L); 
			}while(current!=null);
			return null;
		}
		return (java.lang.reflect.Field)cell;
	}

	/**
	 * Depth-first search through the interface graph; the first interface in getInterfaces order
	 * that declares a matching field wins.
	 */
	private static java.lang.reflect.Field findFieldInInterfaces(Class cls, String name, Class type){
		java.lang.reflect.Field field = matchField(cls, name, type);
		if(field!=null) return field;
		Class[] interfaces = cls.getInterfaces();
		if(interfaces!=null){
			for(int i=0; i<interfaces.length; i++){
				field = findFieldInInterfaces(interfaces[i], name, type);
				if(field!=null) return field;
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findFieldInInterfaces, using matchMethod's exact type comparison.
	 */
	private static java.lang.reflect.Method findMethodInInterfaces(Class cls, String name, Class returnType, int parCnt, Class[] parTypes){
		java.lang.reflect.Method method = matchMethod(cls, name, returnType, parCnt, parTypes);
		if(method!=null) return method;
		Class[] interfaces = cls.getInterfaces();
		if(interfaces!=null){
			for(int i=0; i<interfaces.length; i++){
				method = findMethodInInterfaces(interfaces[i], name, returnType, parCnt, parTypes);
				if(method!=null) return method;
			}
		}
		return null;
	}

	/**
	 * decodeIndex runs first so that names[slot] holds the class name before Class.forName uses
	 * it. Any failure becomes a RuntimeException that carries only the exception's toString. Cells
	 * that are already resolved, such as the preset primitive in slot 1, are returned as they are.
	 */
	private static Class loadClass(long location){
		Class cls = null;
		int slot = decodeIndex(location);
		java.lang.Object cell = cache[slot];
		try{
			if(cell instanceof String){
				cls = Class.forName(names[slot]);
				cache[slot] = cls;
				return cls;
			}
		}catch(Exception e){
			throw new RuntimeException(e.toString());
		}
		cls = (Class)cell;
		return cls;
	}

	/**
	 * A method descriptor is an owner key, a separator, the name, then one key per parameter and
	 * finally the return-type key. Each key must be followed by a separator, because the parsing
	 * loop reads up to the next one. Superclasses are searched before any interface, so a class
	 * method wins over an interface method with the same shape.
	 */
	private static java.lang.reflect.Method resolveMethod(long location){
		int slot = decodeIndex(location);
		java.lang.Object cell = cache[slot];
		if(cell instanceof String){
			String descriptor = names[slot];
			int firstSep = descriptor.indexOf('\b');
			Class owner = loadClass(Long.parseLong(descriptor.substring(0, firstSep), 36));
			int start = firstSep + 1;
			int end = descriptor.indexOf('\b', start);
			String methodName = descriptor.substring(start, end);
			
			// count the separated class keys: parameter types followed by the return type
			int count = -1;
			// This counts the separators after the name. For "O\bN\bA\bR\b" it finds two, giving
			// count 2, parCnt 1, parTypes {A} and returnType R.
			int pos = end;
			do {
				++count;
				++pos;
			}while((pos=descriptor.indexOf('\b',pos))>-1);
			int parCnt = count - 1;
			Class[] parTypes = new Class[parCnt];
			Class returnType = null;
			start = end+1;
			for(int i=0; i<count; ++i) {
				end = descriptor.indexOf('\b', start);
				// Each key is loaded into returnType; keys before the last are also copied into
				// parTypes, so after the loop returnType holds only the final key.
				returnType = loadClass(Long.parseLong(descriptor.substring(start, end), 36));
				if(i<parCnt) parTypes[i] = returnType;
				start = end+1;
			}
			
			Class current = owner;
			do {
				java.lang.reflect.Method method = matchMethod(current, methodName, returnType, parCnt, parTypes);
				if(method!=null) {
					cache[slot] = method;
					return method;
				}
				// Once Object has been checked the first pass stops; the second pass below throws
				// if the interfaces also have no match.
				if(current.getName().equals("java.lang.Object")) break;
				current = current.getSuperclass();
				if(current==null) {
					loadClass(249436269689109L);
					break;
				}
			}while(current!=null);
			// This second walk restarts at the owner and checks only interfaces at each level,
			// since the first walk has already covered the declared methods.
			current = owner;
			do {
				Class[] interfaces = current.getInterfaces();
				if(interfaces!=null){
					for(int i=0; i<interfaces.length; i++){
						java.lang.reflect.Method method = findMethodInInterfaces(interfaces[i], methodName, returnType, parCnt, parTypes);
						if(method!=null) {
							cache[slot] = method;
							return method;
						}
					}
				}
				if(current.getName().equals("java.lang.Object")){
					StringBuffer message = new StringBuffer();
					message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
					int i=0;
					while(i<parCnt){
						message.append(parTypes[i].getName());
						++i;
						if(i<parCnt) message.append(", ");
					}
					message.append(')');
					throw new RuntimeException(message.toString());
				}
				current = current.getSuperclass();
				if(current==null) current=loadClass(249436269689109L); 
			}while(current!=null);

			return null;
		}
		return (java.lang.reflect.Method)cell;
	}

	/**
	 * The first character of spec picks the handle kind. The four field kinds give an instance
	 * getter, an instance setter, a static getter or a static setter. For methods, 'Ô' gives a
	 * virtual handle, 'E' a static one, and any other character a special handle with the owner as
	 * the caller class.
	 */
	private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite site, String spec, java.lang.invoke.MethodType type, long location){
			char kind = spec.charAt(0);
			java.lang.reflect.Method method = null;
			java.lang.reflect.Field field = null;
			try{
				java.lang.invoke.MethodHandle mh = null;
				Class owner;
				String name;
				if(kind=='Ã' || kind=='å' || kind=='À' || kind=='ì') {
					field = resolveField(location);
					owner = field.getDeclaringClass();
					name = field.getName();
					Class fieldType = field.getType();
					if(kind=='Ã') mh = caller.findGetter(owner, name, fieldType);
					else if(kind=='å') mh = caller.findSetter(owner, name, fieldType);
					else if(kind=='À') mh = caller.findStaticGetter(owner, name, fieldType);
					else mh = caller.findStaticSetter(owner, name, fieldType);
				} else {
					method = resolveMethod(location);
					owner = method.getDeclaringClass();
					name = method.getName();
					java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
					if(kind=='Ô') mh = caller.findVirtual(owner, name, methodType);
					else if(kind=='E') mh = caller.findStatic(owner, name, methodType);
					else mh = caller.findSpecial(owner, name, methodType, owner);
				}
				// the trailing long argument only carries the lookup key
				int extraArgs = type.parameterCount() - 1;
				// For a call site type (Owner,long)T, extraArgs is 1, so a getter (Owner)T becomes
				// (Owner,long)T and fits the site's arity.
				mh = java.lang.invoke.MethodHandles.dropArguments(mh, extraArgs, long.class);
				return mh;
				
			}catch (Exception e){
				// The message joins the exception class, the resolved member (or " null " if
				// resolution itself threw) and the exception text.
				StringBuilder str = new StringBuilder();
				str.append(e.getClass().getName()).append(" : ")
				.append(field!=null ? field.toString() : (method!=null ? method.toString() : " null ")).append(" : ")
				.append(e.toString());
				throw new RuntimeException(str.toString());
			}

		}

	/**
	 * Holds either a value or a LinkageError. The shared cells array reserves slot 0 for the
	 * bootstrap handle, slot 2 for the site bootstrap, and slot 1 plus slots 3 to 16 for the call
	 * sites of decode0 to decode14.
	 */
	private static final class LinkCell
	{
		static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(17);
		final Object value;
		final LinkageError error;

		LinkCell(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static LinkCell keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet from null means the first writer wins, and the re-read returns the
			// winner's cell, so racing threads all share a single value or error.
			cells.compareAndSet(cell, null, new LinkCell(value, error));
			return (LinkCell)cells.get(cell);
		}

		Object get()
		{
			// A cached failure is thrown again on every call rather than retried.
			if(error != null) throw error;
			return value;
		}

		/**
		 * Runs a call-site bootstrap and enforces its result. It must be a CallSite whose target
		 * type equals args[2], the requested MethodType. Errors pass through unchanged and any
		 * other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(args);
				if(!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				if(!((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return made;
			}catch(Error fault){
				throw fault;
			}catch(Throwable fault){
				throw new BootstrapMethodError(fault);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args)
		{
			try
			{
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}catch(Error fault){
				throw fault;
			}catch(Throwable fault){
				throw new BootstrapMethodError(fault);
			}
		}

		/**
		 * The default is IncompatibleClassChangeError, and the instanceof checks below replace it
		 * with the matching subtype. A cause that is already a LinkageError is returned unwrapped.
		 */
		static LinkageError failure(ReflectiveOperationException failure)
		{
			if(failure.getCause() instanceof LinkageError) return (LinkageError)failure.getCause();
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if(failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
			if(failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
			if(failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return error;
		}

		/**
		 * The cast to the type variable is erased, so any throwable, checked or not, escapes
		 * without being declared. The RuntimeException return type lets callers write "throw
		 * pass(x)" to satisfy flow analysis.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable fault) throws T
		{
			throw (T)fault;
		}
	}

	/**
	 * Looks up, once, the static method of this class with bootstrapType's shape and keeps the
	 * handle or the failure in cell 0.
	 */
	private static final java.lang.invoke.MethodHandle bootstrapHandle()
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(0);
		if(cell == null)
		{
			try
			{
				java.lang.invoke.MethodHandle bootstrap = java.lang.invoke.MethodHandles.lookup().findStatic(ReflectiveLinker5.class, "", bootstrapType());
				cell = LinkCell.keep(0, bootstrap, null);
			}catch(ReflectiveOperationException failure){
				cell = LinkCell.keep(0, null, LinkCell.failure(failure));
			}catch(LinkageError failure){
				cell = LinkCell.keep(0, null, failure);
			}
		}
		return (java.lang.invoke.MethodHandle)cell.get();
	}

	/**
	 * This shape matches bootstrapCall's parameters: Lookup, MutableCallSite, String, MethodType,
	 * and the collected Object[] arguments, returning Object.
	 */
	private static final java.lang.invoke.MethodType bootstrapType()
	{
		Class<?>[] args = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
	}

	/**
	 * Same lazy pattern as bootstrapHandle, kept in cell 2, for a method shaped like linkSite.
	 */
	private static final java.lang.invoke.MethodHandle siteBootstrapHandle()
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(2);
		if(cell == null)
		{
			try
			{
				java.lang.invoke.MethodHandle bootstrap = java.lang.invoke.MethodHandles.lookup().findStatic(ReflectiveLinker5.class, "", siteBootstrapType());
				cell = LinkCell.keep(2, bootstrap, null);
			}catch(ReflectiveOperationException failure){
				cell = LinkCell.keep(2, null, LinkCell.failure(failure));
			}catch(LinkageError failure){
				cell = LinkCell.keep(2, null, failure);
			}
		}
		return (java.lang.invoke.MethodHandle)cell.get();
	}

	private static final java.lang.invoke.MethodType siteBootstrapType()
	{
		Class<?>[] args = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
	}

	/**
	 * Runs on a site's first call. The last argument must be the boxed long key. The resolved
	 * handle is installed as the site target, so later calls go straight to the member. This first
	 * call is completed by spreading the collected arguments, including the key that the handle
	 * ignores.
	 */
	private static java.lang.Object bootstrapCall(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite site, String spec, java.lang.invoke.MethodType type, java.lang.Object[] args)
	{
		try {
			java.lang.invoke.MethodHandle mh = resolveHandle(caller, site, spec, type, ((Long)args[args.length - 1]).longValue());
			site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, type));
			return (java.lang.Object)mh.asSpreader(java.lang.Object[].class, args.length).invoke(args);
		} catch(java.lang.Throwable undeclared$){
			// Any throwable, including a checked one from invoke, is rethrown unchanged.
			throw LinkCell.<RuntimeException>pass(undeclared$);
		}
	}

	/**
	 * Only methods declared directly on cls are considered, of any access. Return and parameter
	 * types must be identical Class objects, so no widening or subtype matches count.
	 */
	private static java.lang.reflect.Method matchMethod(Class cls, String name, Class returnType, int parCnt, Class[] parTypes){
		java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
		
		for(java.lang.reflect.Method method : methods){
			if(method.getName().equals(name) && method.getReturnType()==returnType){
				Class[] declaredTypes = method.getParameterTypes();
				if(declaredTypes.length==parCnt){
					int i=0;
					for(; i<parCnt; ++i){
						if(declaredTypes[i]!=parTypes[i]) break;
					}
					if(i==parCnt){
						return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The initial target is bootstrapHandle with caller, site, spec and type bound in front and
	 * the call's arguments collected into an Object[]. For type (Owner,long)int, two arguments are
	 * collected and the Object result is cast to int by explicitCastArguments.
	 */
	private static java.lang.invoke.CallSite linkSite(java.lang.invoke.MethodHandles.Lookup caller, String spec, java.lang.invoke.MethodType type)
	{
		java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
		try {
			site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles.insertArguments(bootstrapHandle()
					.asCollector(java.lang.Object[].class, type.parameterCount()), 0, caller, site, spec, type), type));
			return site;
		} catch(Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(spec).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	/**
	 * Matches a field declared directly on cls by name and by identical type; inherited fields are
	 * found by the callers' hierarchy walks.
	 */
	private static java.lang.reflect.Field matchField(Class cls, String name, Class type){
		java.lang.reflect.Field[] fields = cls.getDeclaredFields();
		
		for(java.lang.reflect.Field field : fields){
			if(field.getName().equals(name) && field.getType()==type){
				return field;
			}
		}
		
		return null;
	}

    /**
     * Reads the point list from one attribute, or from another attribute when the node name
     * matches a given value. It builds the combined transform and the style, and adds a node only
     * when enough points were read.
     */
    @Override
    public void parse(XmlLoader2 loader, Element element, SceneGraph graph, AffineTransform parentTransform) throws XmlConfigException {
        AffineTransform localTransform = SvgAttributes.getTransform(element);
		AffineTransform transform = new AffineTransform(parentTransform, localTransform);
		String attribute = element.getAttribute(decode6(6337, 284991878455254L));
		if(element.getNodeName().equals(decode7(6338, 284991878455254L))) attribute = element.getAttribute(decode8(6339, 284991878455254L));
		// The delimiter set is a decoded string, so separators depend on that text and not on a
		// literal here.
		java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(attribute, decode9(6340, 284991878455254L));
		Polyline polyline = new Polyline();
		int count = parsePoints(polyline, element, tokenizer);
		SvgStyle style = SvgAttributes.createNode(element);
		// More than three points are required. Lists of zero to three points, including the 0
		// returned when a marker rejects the list, add nothing, although the style has already
		// been created.
		if(count > 3) {
			Shape2 items = polyline.transform(transform);
			EventContext node = new EventContext(5, items, style, transform);
			graph.add(node);
		}
	}
	
	// Reads coordinate pairs into the polyline; returns the number of points, or 0 when a marker rejects the list.
	private static int parsePoints(Polyline polyline, Element element, java.util.StringTokenizer tokenizer) throws XmlConfigException {
		int count = 0;
		new java.util.ArrayList();
		int markerSeen = 0;
		boolean closed = false;
		
		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// Tokens equal to this decoded value are skipped without consuming a coordinate.
			if(token.equals(decode0(6331, 284991878455254L))) continue;
			// This token ends reading early and marks the polyline closed; any tokens after it are
			// ignored.
			if(token.equals(decode1(6332, 284991878455254L))) { closed = true; break; }
			// This marker is allowed once; a second occurrence rejects the whole list with 0.
			if(token.equals(decode2(6333, 284991878455254L))) {
				if(markerSeen==0) {
					markerSeen = 1;
					continue;
				}
				return 0;
			}
			// This token rejects the list immediately, and setClosed is not called on this path.
			if(token.equals(decode3(6334, 284991878455254L))) return 0;
			String xText = token;
			// The y value is the very next token. If x is the last token, nextToken throws
			// NoSuchElementException, which this method does not catch.
			String yText = tokenizer.nextToken();
			try{
				// Both floats are parsed before addPoint runs, so a bad y leaves no half point
				// behind. Points added earlier remain in the polyline when the exception
				// propagates.
				polyline.addPoint(Float.parseFloat(xText), Float.parseFloat(yText));
				++count;
			}catch(NumberFormatException e){
				throw new XmlConfigException(element.getAttribute(decode4(6335, 284991878455254L)), decode5(6336, 284991878455254L), e);
			}
		}
		polyline.setClosed(closed);

		return count;
	}

	/**
	 * True for one node name, or for a second node name whose namespaced attribute differs from a
	 * given value. Calling equals on the decoded string means a null attribute value counts as
	 * different.
	 */
	@Override
	public boolean accepts(Element element) {
		if(element.getNodeName().equals(decode10(6341, 284991878455254L))) return true;
		if(element.getNodeName().equals(decode11(6342, 284991878455254L)) && !decode14(6343, 284991878455254L).equals(element.getAttributeNS(decode12(6344, 284991878455254L), decode13(6345, 284991878455254L)))) return true;
		return false;
	}

	// Decodes the pooled name of the slot named by the key on first use and returns the slot.
	private static int decodeIndex(long key)
	{
		// The slot index is the bits above bit 46; for example, a key of 3L<<46 names slot 3.
		int slot = (int)(key >>> 46);
		if(names[slot] != null) return slot;
		java.lang.Object cell = cache[slot];
		// Slots that are already resolved or preset are not placeholders, so no decoding happens.
		if(!(cell instanceof String)) return slot;
		// Bits 42 to 47 select one of 64 cases, and the table maps each case to the base
		// subtracted from every key part.
		int generation = (int)(key >>> 42) & 63;
		int base = 0;
		switch(generation)
		{
			case 0: base = 46; break;
			case 1: base = 57; break;
			case 2: base = 41; break;
			case 3: base = 35; break;
			case 4: base = 16; break;
			case 5: base = 3; break;
			case 6: base = 43; break;
			case 7: base = 50; break;
			case 8: base = 39; break;
			case 9: base = 53; break;
			case 10: base = 21; break;
			case 11: base = 23; break;
			case 12: base = 49; break;
			case 13: base = 34; break;
			case 14: base = 36; break;
			case 15: base = 51; break;
			case 16: base = 55; break;
			case 17: base = 25; break;
			case 18: base = 58; break;
			case 19: base = 38; break;
			case 20: base = 1; break;
			case 21: base = 54; break;
			case 22: base = 27; break;
			case 23: base = 32; break;
			case 24: base = 29; break;
			case 25: base = 52; break;
			case 26: base = 24; break;
			case 27: base = 20; break;
			case 28: base = 28; break;
			case 29: base = 63; break;
			case 30: base = 56; break;
			case 31: base = 11; break;
			case 32: base = 45; break;
			case 33: base = 19; break;
			case 34: base = 2; break;
			case 35: base = 8; break;
			case 36: base = 7; break;
			case 37: base = 14; break;
			case 38: base = 40; break;
			case 39: base = 26; break;
			case 40: base = 42; break;
			case 41: base = 30; break;
			case 42: base = 47; break;
			case 43: base = 61; break;
			case 44: base = 59; break;
			case 45: base = 15; break;
			case 46: base = 60; break;
			case 47: base = 13; break;
			case 48: base = 22; break;
			case 49: base = 33; break;
			case 50: base = 5; break;
			case 51: base = 6; break;
			case 52: base = 62; break;
			case 53: base = 31; break;
			case 54: base = 4; break;
			case 55: base = 18; break;
			case 56: base = 10; break;
			case 57: base = 9; break;
			case 58: base = 17; break;
			case 59: base = 0; break;
			case 60: base = 48; break;
			case 61: base = 37; break;
			case 62: base = 12; break;
			default: base = 44; break;
		}
		int[] keys = new int[6];
		for(int i = 0; i < keys.length; i++)
		{
			// Six 7-bit groups are taken from bits 35 down to 0, each reduced by base modulo 128;
			// for example, part 10 with base 46 gives 10-46+128 = 92.
			int part = (int)(key >>> (7 * (5 - i))) & 127;
			int hand = part - base;
			if(hand < 0) hand += 128;
			keys[i] = hand;
		}
		char[] chars = ((String)cell).toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int hand = keys[i % keys.length];
			// A zero key part stops the loop, and the remaining characters are kept as stored.
			if(hand == 0) break;
			// Character i is XORed with keys[i % 6], so the six key parts repeat along the text.
			chars[i] ^= hand;
		}
		names[slot] = new String(chars);
		return slot;
	}

	private static void initCache()
	{
		// Slot 1 holds a primitive class, which Class.forName cannot load. Its non-null names
		// entry makes decodeIndex return early, so that entry is never used as a class name.
		cache[0] = "";
		cache[1] = java.lang.Integer.TYPE;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Links the call site once and keeps it, or the LinkageError, in cell 1. Later calls only
	 * invoke its current target.
	 */
	private static String decode0(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(1);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(1, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(1, null, failure);
			}
		}
		try
		{
			// The String cast and the (int,long) arguments must match stringSiteType exactly,
			// because invokeExact rejects any other call shape.
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * This is the type each decode helper asks its call site for, and site() checks it against the
	 * target's actual type.
	 */
	private static java.lang.invoke.MethodType stringSiteType()
	{
		Class<?>[] args = {java.lang.Integer.TYPE, java.lang.Long.TYPE};
		return java.lang.invoke.MethodType.methodType(java.lang.String.class, args);
	}

	/**
	 * Same pattern as decode0, with its own call site in cell 3.
	 */
	private static String decode1(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(3);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(3, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(3, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Same pattern as decode0, with its own call site in cell 4.
	 */
	private static String decode2(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(4);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(4, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(4, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode3(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(5);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(5, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(5, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode4(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(6);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(6, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(6, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Same pattern as decode0, with its own call site in cell 7.
	 */
	private static String decode5(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(7);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(7, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(7, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode6(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(8);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(8, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(8, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode7(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(9);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(9, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(9, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Same pattern as decode0, with its own call site in cell 10.
	 */
	private static String decode8(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(10);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(10, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(10, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode9(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(11);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(11, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(11, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode10(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(12);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(12, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(12, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Same pattern as decode0, with its own call site in cell 13.
	 */
	private static String decode11(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(13);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(13, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(13, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode12(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(14);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(14, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(14, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	private static String decode13(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(15);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(15, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(15, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

	/**
	 * Same pattern as decode0, with its own call site in cell 16, the last slot of LinkCell's
	 * 17-entry array.
	 */
	private static String decode14(int slot, long key)
	{
		LinkCell cell = (LinkCell)LinkCell.cells.get(16);
		if(cell == null)
		{
			try
			{
				cell = LinkCell.keep(16, LinkCell.site(siteBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
			}catch(LinkageError failure){
				cell = LinkCell.keep(16, null, failure);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(slot, key);
		}catch(java.lang.Throwable failure){
			throw LinkCell.<RuntimeException>pass(failure);
		}
	}

}
