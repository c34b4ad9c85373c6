/*
 * Holds a row, a column and a MouseButton value, and renders them with a format pattern that it
 * gets through a dynamically linked call site. toString calls formatSite, which builds a
 * MutableCallSite once through bootstrapCallSite. The site's first call runs bootstrapInvoke,
 * which resolves a field or method from the shared cache and names tables, turns it into a
 * MethodHandle, makes that the site's new target and calls it. LinkageCell slots keep each lazily
 * made handle, or the LinkageError from making it, so later calls reuse or rethrow the same
 * outcome.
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

public class DynamicLinker10 {
	 private int row;
	 private int column;
	 private MouseButton payload;
	 
	 /**
	  * x is stored as row and y as column; nothing is checked, so a null service is kept as is.
	  */
	 public DynamicLinker10(int x, int y, MouseButton service) {
	
		row = x;
		column = y;
		payload = service;
	 }
	 
	/**
	 * The three values fill the pattern in the order row, column, payload; the pattern is linked
	 * on first use.
	 */
	@Override
	public String toString() { return String.format(formatSite(2495, 281696854577481L), getRow(), getColumn(), getPayload()); }

	 /**
	  * initState is a static int that only setInitState writes, so this returns 11 until
	  * setInitState stores a non-zero value, and 0 after that.
	  */
	 public static int getStatusCode() {
		  int count = getInitState();
		  try {
				if (count == 0) {
					 return 11;
				 } else {
					 return 0;
				 }
		 } catch (InvocationException e) { throw wrapThrowable(e); }
	 }
	 // Resolves and caches the field described by the decoded table entry (owner, name, type).
	 private static Field resolveFieldSite(/*        i64 */ long encoded) {
		  /*        i32 */int index = decodeEntry(encoded);
		  // A String in the cache slot means the entry is not resolved yet; any other value is the
		  // Field stored by an earlier call and is returned at once.
		  Object value = cache[index];
		  if (value instanceof String) {
			  String spec = names[index];
			  // The spec holds three parts split by the character with code 8: the owner's key in
			  // base 36, the field name, and the field type's key in base 36; each key is resolved
			  // through resolveClassSite.
			  int colonAt = spec.indexOf(8);
			  Class owner = resolveClassSite(Long.parseLong(spec.substring(0, colonAt), 36));
			  int next = colonAt + 1;
			  colonAt = spec.indexOf(8, next);
			  String fieldName = spec.substring(next, colonAt);
			  next = colonAt + 1;
			  Class fieldType = resolveClassSite(Long.parseLong(spec.substring(next), 36));
			  Class searchType = owner;
			  // Walks from the owner up through its superclasses; at each level the class's own
			  // declared fields are checked first, then its interfaces recursively, and the first
			  // match is cached.
			  while (true) {
				  Field field = findDeclaredField(searchType, fieldName, fieldType);
				  if (field != null) {
					  cache[index] = field;
					  return field;
				  } else {
					  Class[] candidates = searchType.getInterfaces();
					  if (candidates != null) {
						  for(/*        i32 */int i=0;i<candidates.length;i++) {
							  field = findFieldInHierarchy(candidates[i], fieldName, fieldType);
							  if (field != null) {
								  cache[index] = field;
								  return field;
							  }
						  }
					  }
					  // Stops after java.lang.Object has been searched; a null superclass is
					  // replaced by the class resolved from a fixed table key.
					  if (searchType.getName().equals("java.lang.Object")) break;
					  searchType = searchType.getSuperclass();
					  if (searchType == null) searchType = resolveClassSite(255553788324544L);
				  }
			  }
			  // Reached only when no class up to Object declares a field with that exact name and
			  // type.
			  StringBuffer error = new StringBuffer();
			  error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			  throw new RuntimeException(error.toString());
		  } else {
			  return (Field) value;
		  }
	  }
	 /**
	  * Depth first: the root's own declared methods, then each superinterface in getInterfaces
	  * order, recursing; superclasses are not visited, and null means no exact match.
	  */
	 private static Method findMethodInHierarchy(Class root, String name, Class returnType, int paramCount, Class[] params) {
		 Method method = findDeclaredMethod(root, name, returnType, paramCount, params);
		 if (method != null) return method;
		 Class[] candidates = root.getInterfaces();
		 if (candidates != null) {
			 for(/*        i32 */int i1=0;i1<candidates.length;i1++) {
				 method = findMethodInHierarchy(candidates[i1], name, returnType, paramCount, params);
				 if (method != null) return method;
			 }
		 }
		 return null;
	  }
	 /**
	  * Unresolved class entries hold a String in cache; Class.forName loads the decoded name from
	  * names, and the Class replaces the String so later calls skip loading. Any load failure
	  * becomes a RuntimeException that keeps only the message text.
	  */
	 private static Class resolveClassSite(/*        i64 */ long encoded) {
		 Class value;
		 /*        i32 */int index = decodeEntry(encoded);
		 Object cached = cache[index];
		 try {
			 if (cached instanceof String) {
				 value = Class.forName(names[index]);
				 cache[index] = value;
				 return value;
			 }
		 } catch (Exception error) { throw new RuntimeException(error.toString()); }
		 return (Class) cached;
	 }
	 /**
	  * Same search order as findMethodInHierarchy, but for fields: the root's own fields, then its
	  * interfaces recursively.
	  */
	 private static Field findFieldInHierarchy(Class root, String name, Class fieldType) {
		  Field field = findDeclaredField(root, name, fieldType);
		  if (field != null) return field;
		  Class[] candidates = root.getInterfaces();
		  if (candidates != null) {
			  for(/*        i32 */int i=0;i<candidates.length;i++) {
				  field = findFieldInHierarchy(candidates[i], name, fieldType);
				  if (field != null) return field;
			  }
		  }
		  return null;
	  }
	 public static int getInitState() { return initState; }	
	 public static void setInitState(int state) { initState = state; }
	 public int getColumn() { return column; }
	 // Resolves and caches the method described by the decoded table entry (owner, name, parameter types, return type).
	 private static Method resolveMethodSite(/*        i64 */ long encoded) {
		  /*        i32 */int index = decodeEntry(encoded);
		  Object _value_ = cache[index];
		  if (_value_ instanceof String) {
			  String spec = names[index];
			  // The spec layout is the owner key, the name, then one base-36 key per parameter and
			  // one for the return type, with a code-8 separator after every type key, the last
			  // one included.
			  int parse = spec.indexOf(8);
			  Class owner = resolveClassSite(Long.parseLong(spec.substring(0, parse), 36));
			  parse++;
			  int token = spec.indexOf(8, parse);
			  String name = spec.substring(parse, token);
			  /*        i32 */int tokenCount = -1;
			  int scan = token;
			  // Counts the separators after the name. For owner, name, P1, P2, R, with a separator
			  // after each, the loop runs three times before indexOf gives -1, so tokenCount is 3
			  // and paramCount is 2.
			  do {
				  tokenCount++;
				  scan++;
			  } while ((scan = spec.indexOf(8, scan)) > -1);
			  // the last type token is the return type, the ones before it are the parameters
			  /*        i32 */int paramCount = tokenCount - 1;
			  Class[] params = new Class[paramCount];
			  Class returnType = null;
			  int next = token+1;
			  // Reads every type key in order; each is stored in returnType, so after the loop
			  // only the last key, the return type, stays there.
			  for(/*        i32 */int i=0;i<paramCount+1;i++) {
				  token = spec.indexOf(8, next);
				  returnType = resolveClassSite(Long.parseLong(spec.substring(next, token), 36));
				  if (i < paramCount) {
					  params[i] = returnType;
				  }
				  next = token+1;
			  }
			  // First pass: only the declared methods of the owner and its superclasses up to
			  // Object, so a class method wins over an interface method.
			  Class cursor = owner;
			  while (true) {
				  Method _m = findDeclaredMethod(cursor, name, returnType, paramCount, params);
				  if (_m != null) {
					  cache[index] = _m;
					  return _m;
				  } else {
					  if (cursor.getName().equals("java.lang.Object")) break;
					  cursor = cursor.getSuperclass();
					  // With no superclass, the fixed entry is resolved, its result is not used,
					  // and the first pass ends.
					  if (cursor == null) {
						  resolveClassSite(255553788324544L);
						  break;
					  }
				  }
			  }
			  // Second pass: the interfaces of each class in the same superclass chain, searched
			  // recursively.
			  cursor = owner;
			  while (true) {
				  Class[] candidates = cursor.getInterfaces();
				  if (candidates != null) {
					  for(/*        i32 */int i=0;i<candidates.length;i++) {
						  Method _m = findMethodInHierarchy(candidates[i], name, returnType, paramCount, params);
						  if (_m != null) {
							  cache[index] = _m;
							  return _m;
						  }
					  }
				  }
				  if (cursor.getName().equals("java.lang.Object")) break;
				  cursor = cursor.getSuperclass();
				  if (cursor == null) {
					  cursor = resolveClassSite(255553788324544L);
				  }
			  }
			  // The message gives the owner, the return type, the name and the comma-separated
			  // parameter types.
			  StringBuffer error = new StringBuffer();
			  error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			  for(/*        i32 */int i=0;i<paramCount;i++) {
				  error.append(params[i].getName());
				  if (i+1 < paramCount) {
					  error.append(", ");
				  }
			  }
			  error.append(')');
			  throw new RuntimeException(error.toString());
		  } else {
			  return (Method) _value_;
		  }
	  }
	 public int getRow() { return row; }
	 /**
	  * Runs on the first call through a site. The trailing long argument is the table key; the
	  * handle built from it becomes the site's target, so later calls go straight to the resolved
	  * member. This call is finished by spreading the collected arguments into that handle.
	  */
	 private static Object bootstrapInvoke(MethodHandles.Lookup $lookup, MutableCallSite $site, String $spec, MethodType $type, Object[] $args) {
		  long _site_ = ((Long)$args[$args.length - 1]).longValue();
		  try {
			   MethodHandle delegate = createHandle($lookup, $site, $spec, $type, _site_);
			   $site.setTarget(MethodHandles.explicitCastArguments(delegate, $type));
			   return (Object) delegate.asSpreader(Object[].class, $args.length).invoke($args);
		  } catch (Throwable e) { throw rethrow(e); }
	  }
	 // The first character of the spec selects the kind of handle: field getter/setter (static or not) or virtual/static/special method.
	 private static MethodHandle createHandle(MethodHandles.Lookup $lookup, MutableCallSite $site, String $spec, MethodType $type, /*        i64 */ long encoded) {
		  /*        i32 */int opcode = ((int)$spec.charAt(0));
		  Field field = null;
		  Method method = null;
		  try {
			  MethodHandle bound;
			  // Codes 98, 236, 242 and 73 mean field access: getter, setter, static getter and
			  // static setter. Any other code means a method: 198 is virtual, 106 is static, and
			  // anything else is special, with the owner as the caller class.
			  if (opcode == 98 || opcode == 236 || opcode == 242 || opcode == 73) {
				  field = resolveFieldSite(encoded);
				  Class owner = field.getDeclaringClass();
				  String name = field.getName();
				  Class fieldType = field.getType();
				  if (opcode == 98) {
					  bound = $lookup.findGetter(owner, name, fieldType);
				  } else if (opcode == 236) {
					  bound = $lookup.findSetter(owner, name, fieldType);
				  } else if (opcode == 242) {
					  bound = $lookup.findStaticGetter(owner, name, fieldType);
				  } else {
					  bound = $lookup.findStaticSetter(owner, name, fieldType);
				  }
			  } else {
				  method = resolveMethodSite(encoded);
				  Class owner = method.getDeclaringClass();
				  String name = method.getName();
				  MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				  if (opcode == 198) {
					  bound = $lookup.findVirtual(owner, name, methodType);
				  } else if (opcode == 106) {
					  bound = $lookup.findStatic(owner, name, methodType);
				  } else {
					  bound = $lookup.findSpecial(owner, name, methodType, owner);
				  }
			  }
			  // The member's handle has no slot for the trailing long key, so a long parameter
			  // that is ignored is added at the last position to match the site's type.
			  return MethodHandles.dropArguments(bound, $type.parameterCount() - 1, long.class);
		  } catch(Exception e) {
			  StringBuilder error = new StringBuilder();
			  error.append(e.getClass().getName()).append(" : ");
			  error.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ");
			  error.append(e.toString());
			  throw new RuntimeException(error.toString());
		  }
	  }
	 /**
	  * Looks only at methods that owner declares itself, and needs the same name, the same return
	  * Class and the same parameter Classes in order, with no subtype or boxing match. The first
	  * hit in getDeclaredMethods order wins.
	  */
	 private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
		  Method[] candidates = owner.getDeclaredMethods();
		  for(/*        i32 */int i=0;i<candidates.length;i++) {
			  Method method = candidates[i];
			  if (!method.getName().equals(name)) continue;
			  if (method.getReturnType() != returnType) continue;
			  Class[] _parms_ = method.getParameterTypes();
			  if (_parms_.length != paramCount) continue;
			  /*        i32 */int j = 0;
			  while (true) {
				  if (j >= paramCount) break;
				  if (_parms_[j] != params[j]) break;
				  j++;
				  continue;
			  }
			  // j reaches paramCount only when every parameter matched; with no parameters the
			  // loop exits at once and the method matches.
			  if (j >= paramCount) return method;
		  }
		  return null;
	  }
	 public MouseButton getPayload() { return payload; }
	 /**
	  * Returns its argument unchanged.
	  */
	 private static InvocationException wrapThrowable(InvocationException t) {
		  return t;
	  }
	 // Decodes the table entry selected by the key in place (once) and returns its index.
	 private static /*        i32 */ int decodeEntry(/*        i64 */ long encoded) {
		  /*        i32 */int index = (int) (encoded >>> 46);
		  Object target = names[index];
		  // A non-null names slot means the entry was decoded before, so each entry is decoded at
		  // most once.
		  if (target != null) return index;
		  Object value = cache[index];
		  // Slots whose cache value is not a String, such as slot 1, which holds int.class, need
		  // no decoding.
		  if (!(value instanceof String)) return index;
		  /*        i32 */int shift = 0;
		  // Bits 42 to 47 pick an offset k from this fixed table; a selector of 63 falls to the
		  // default case.
		  switch ((int) ((encoded >>> 42) & 63L)) {
		      case 0 : { shift = 27; break; }
		      case 1 : { shift = 39; break; }
		      case 2 : { shift = 33; break; }
		      case 3 : { shift = 63; break; }
		      case 4 : { shift = 51; break; }
		      case 5 : { shift = 54; break; }
		      case 6 : { shift = 30; break; }
		      case 7 : { shift = 10; break; }
		      case 8 : { shift = 16; break; }
		      case 9 : { shift = 25; break; }
		      case 10 : { shift = 62; break; }
		      case 11 : { shift = 9; break; }
		      case 12 : { shift = 4; break; }
		      case 13 : { shift = 34; break; }
		      case 14 : { shift = 7; break; }
		      case 15 : { shift = 60; break; }
		      case 16 : { shift = 5; break; }
		      case 17 : { shift = 20; break; }
		      case 18 : { shift = 41; break; }
		      case 19 : { shift = 40; break; }
		      case 20 : { shift = 19; break; }
		      case 21 : { shift = 52; break; }
		      case 22 : { shift = 14; break; }
		      case 23 : { shift = 21; break; }
		      case 24 : { shift = 36; break; }
		      case 25 : { shift = 55; break; }
		      case 26 : { shift = 18; break; }
		      case 27 : { shift = 17; break; }
		      case 28 : { shift = 12; break; }
		      case 29 : { shift = 57; break; }
		      case 30 : { shift = 23; break; }
		      case 31 : { shift = 26; break; }
		      case 32 : { shift = 45; break; }
		      case 33 : { shift = 38; break; }
		      case 34 : { shift = 58; break; }
		      case 35 : { shift = 59; break; }
		      case 36 : { shift = 43; break; }
		      case 37 : { shift = 11; break; }
		      case 38 : { shift = 13; break; }
		      case 39 : { shift = 8; break; }
		      case 40 : { shift = 1; break; }
		      case 41 : { shift = 61; break; }
		      case 42 : { shift = 35; break; }
		      case 43 : { shift = 6; break; }
		      case 44 : { shift = 15; break; }
		      case 45 : { shift = 53; break; }
		      case 46 : { shift = 0; break; }
		      case 47 : { shift = 56; break; }
		      case 48 : { shift = 37; break; }
		      case 49 : { shift = 22; break; }
		      case 50 : { shift = 50; break; }
		      case 51 : { shift = 32; break; }
		      case 52 : { shift = 46; break; }
		      case 53 : { shift = 48; break; }
		      case 54 : { shift = 2; break; }
		      case 55 : { shift = 47; break; }
		      case 56 : { shift = 29; break; }
		      case 57 : { shift = 24; break; }
		      case 58 : { shift = 49; break; }
		      case 59 : { shift = 28; break; }
		      case 60 : { shift = 3; break; }
		      case 61 : { shift = 44; break; }
		      case 62 : { shift = 31; break; }
		      default : { shift = 42; break; }
		  }
		  /*        i32 */int k = shift;
		   int[] seq = new int[6];
		   // Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, are each reduced by k
		   // modulo 128; for example, a group of 5 with k equal to 9 gives 5 - 9 + 128 = 124.
		   for (/*        i32 */int i=0;i<6;i++) {
			   /*        i32 */int b = (int) ((encoded >>> ((5-i)*7)) & 127L);
			   b -= k;
			   if (b < 0) b += 128;
			   seq[i] = b;
		   }
		  char[] chars = ((String)value).toCharArray();
		  // Each character is XORed with the sequence, which repeats every six characters. A zero
		  // in the sequence stops the loop and leaves the remaining characters as they were.
		  for (/*        i32 */int i=0;i<chars.length;i++) {
			  int mask = seq[i%seq.length];
			  if (mask == 0) break;
			  chars[i] = (char) (chars[i] ^ mask);
		  }
		  // The decoded text goes only to names, and cache keeps its String, so the resolvers
		  // still treat the entry as unresolved.
		  names[index] = new String(chars);
		  return index;
	  }
	 /**
	  * The site starts out targeting bootstrapInvoke, with lookup, site, spec and type bound in
	  * front and the call's arguments gathered into an Object[]; the site itself is passed so that
	  * bootstrapInvoke can retarget it.
	  */
	 private static CallSite bootstrapCallSite(MethodHandles.Lookup $lookup, String $spec, MethodType $type) {
		  MutableCallSite site = new MutableCallSite($type);
		  try {
			   site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, $type.parameterCount()), 0, $lookup, site, $spec, $type), $type));
			   return site;
		  } catch (Exception e) {
			   throw new RuntimeException(""+" : "+$spec+" : "+$type.toString(), e);
		  }
	  }
	 /**
	  * Only fields declared by owner itself, matched by name and by exact type Class.
	  */
	 private static Field findDeclaredField(Class owner, String name, Class fieldType) {
		  Field[] candidates = owner.getDeclaredFields();
		  for(/*        i32 */int i=0;i<candidates.length;i++) {
			  Field field = candidates[i];
			  if (!field.getName().equals(name)) continue;
			  if (field.getType() != fieldType) continue;
			  return field;
		  }
		  return null;
	  }
	 /**
	  * A String in a cache slot marks it as unresolved. Slot 1 is already resolved to int.class
	  * and its names entry is set, so decodeEntry and resolveClassSite return it without work.
	  */
	 private static void initTable() {
		  Object[] __cache__ = cache;
		  String[] __names__ = names;
		  __cache__[0] = "";
		  __cache__[1] = int.class;
		  __names__[1] = "java/lang/Integer";
		  __cache__[2] = "";
		  __cache__[3] = "";
		  __cache__[4] = "";
	  }
	 /**
	  * Casting to the type variable lets a checked Throwable escape without being declared; the
	  * return type exists only so that callers can write throw rethrow(e).
	  */
	 private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		  throw (T)t;
	  }
	 private static int initState;
	 /**
	  * cache and names are parallel tables indexed by the decoded key. cache holds a String until
	  * the entry is resolved and then the Class, Field or Method; names holds the decoded spec
	  * text.
	  */
	 private static final Object[] cache = new Object[5];
	 private static final String[] names = new String[5];
	 static {
		  initTable();
		  if (getInitState() != 0) {
			   setInitState(37);
		  }
	  }
	 /**
	  * LinkageCell slot 0 holds this call site. invokeExact needs exactly (int, long) returning
	  * String, which matches formatSiteType; a LinkageError from building the site is stored and
	  * thrown again on every call.
	  */
	 private static java.lang.String formatSite(int arg0, long arg1) {
		  LinkageCell host = LinkageCell.cells.get(0);
		  if (host == null) {
			   try {
				    host = LinkageCell.keep(0, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", formatSiteType()), null);
			   } catch (LinkageError error) {
				    host = LinkageCell.keep(0, null, error);
			   }
		  }
		  try {
			   return (java.lang.String) ((CallSite)host.get()).getTarget().invokeExact(arg0, arg1);
		  } catch (Throwable __throwable) {
			   throw LinkageCell.pass(__throwable);
		  }
	  }
	 /**
	  * Slot 1 caches the bootstrapCallSite handle; a ReflectiveOperationException is turned into a
	  * matching LinkageError by failure before it is stored.
	  */
	 private static MethodHandle bootstrapCallSiteHandle() {
		  LinkageCell host = LinkageCell.cells.get(1);
		  if (host == null) {
			   try {
				    host = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker10.class, "", bootstrapCallSiteType()), null);
			   } catch (ReflectiveOperationException __error) {
				    host = LinkageCell.keep(1, null, LinkageCell.failure(__error));
			   } catch (LinkageError __linkage) {
				    host = LinkageCell.keep(1, null, __linkage);
			   }
		  }
		  return (MethodHandle)host.get();
	  }
	 /**
	  * Must match the parameters of bootstrapCallSite: Lookup, String, MethodType, returning
	  * CallSite.
	  */
	 private static MethodType bootstrapCallSiteType() {
		  Class<?>[] parms = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
			  return MethodType.methodType(CallSite.class, parms);
	  }
	 private static MethodType formatSiteType() {
		  Class<?>[] parms = new Class<?>[] {int.class, long.class};
			  return MethodType.methodType(String.class, parms);
	  }
	 /**
	  * Slot 2 caches the bootstrapInvoke handle, with the same failure handling as slot 1.
	  */
	 private static MethodHandle bootstrapInvokeHandle() {
		  LinkageCell host = LinkageCell.cells.get(2);
		  if (host == null) {
		  try {
			  host = LinkageCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker10.class, "", bootstrapInvokeType()), null);
			  } catch (ReflectiveOperationException __error) {
			  host = LinkageCell.keep(2, null, LinkageCell.failure(__error));
			  } catch (LinkageError __linkage) {
			  host = LinkageCell.keep(2, null, __linkage);
				  }
			  }
			  return (MethodHandle)host.get();
	  }
	 /**
	  * Must match the parameters of bootstrapInvoke, with the trailing Object[] that asCollector
	  * fills.
	  */
	 private static MethodType bootstrapInvokeType() {
			  Class<?>[] parms = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
			  return MethodType.methodType(Object.class, parms);
	  }
	/**
	 * Each cell is an immutable pair of a value and a LinkageError, with at most one of them set
	 * in the uses shown; the three static slots are filled lazily.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<DynamicLinker10.LinkageCell>(3);
		final Object value;
		final LinkageError error;
		LinkageCell(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
		}
		/**
		 * compareAndSet stores only into an empty slot, so when threads race the first cell wins
		 * and every caller gets that same cell back.
		 */
		static LinkageCell keep(int slot, Object value, LinkageError error) {
		cells.compareAndSet(slot, null, new LinkageCell(value, error));
		return cells.get(slot);
		}
		/**
		 * A stored error is thrown on every call instead of linking again.
		 */
		Object get() {
		if (error != null) {
		throw error;
		}
		return value;
		}
		/**
		 * args[2] must be the expected MethodType; the bootstrap's result has to be a CallSite
		 * whose target has exactly that type. Errors pass through, and any other Throwable is
		 * wrapped in a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
		try {
		Object value = bootstrap.invokeWithArguments(args);
		if (!(value instanceof CallSite)) {
		throw new ClassCastException();
		} else if (!((CallSite)value).getTarget().type().equals(args[2])) {
		throw new WrongMethodTypeException();
		} else {
		return value;
		}
		} catch (Error e) {
		throw e;
		} catch (Throwable t) {
		throw new BootstrapMethodError(t);
		}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
		try {
		if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
		throw new BootstrapMethodError();
		} else {
		return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
		}
		} catch (Error e) {
		throw e;
		} catch (Throwable t) {
		throw new BootstrapMethodError(t);
		}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise the default is
		 * IncompatibleClassChangeError, and later checks replace it: for example, a
		 * NoSuchFieldException becomes a NoSuchFieldError whose cause is the exception or its own
		 * cause.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
		if (ex.getCause() instanceof LinkageError) {
		return (LinkageError)ex.getCause();
		} else {
		LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
		if (ex instanceof IllegalAccessException) {
		error = new IllegalAccessError(ex.getMessage());
		}
		if (ex instanceof NoSuchMethodException) {
		error = new NoSuchMethodError(ex.getMessage());
		}
		if (ex instanceof NoSuchFieldException) {
		error = new NoSuchFieldError(ex.getMessage());
		}
		error.initCause(ex.getCause() == null ? ex : ex.getCause());
		return error;
		}
		}
		/**
		 * Throws t unchanged through the same unchecked generic cast as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T)t;
		}
		}
	}
