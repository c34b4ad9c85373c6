/*
 * A fixed-size panel with two children: it lays them out from its current size and hooks a
 * callback onto one of them, and the strings for its constructor come from call sites built with
 * method handles. Two static arrays hold encoded entries that are decoded in place on first use
 * and then replaced by the resolved class, field or method, so each slot resolves once. A
 * bootstrap links each call site lazily: on the first call it resolves a member from a long key
 * passed as the last argument, rebinds the site to a handle for that member and invokes it. Lazily
 * built handles and sites are stored in an atomic array, so concurrent first calls agree on one
 * value.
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

public class LayoutPanel2 extends Component2 {
private CaptionedWidget bounds;
private DynamicLinker48 margins;

@Override
public void init(){}
public LayoutPanel2(){
// Both children get their text from the decode helpers. The callback is attached before the
// children are added.
bounds=new CaptionedWidget(decodeString(4138, 287568918259246L));
margins=new DynamicLinker48(decodeName(4139, 287568918259246L));
bounds.setCallback(new Callback2(this));
bounds.setLabel(decodeLabel(4140, 287568918259246L));
addChildren(margins,bounds);
}
/**
 * Fixed preferred size of 20 by 110, whatever the children hold.
 */
@Override
public double getWidth(){
return 20.0;
}
@Override
public double getHeight(){
return 110.0;
}
@Override
public void layout(){
double marginsWidth;
double mas;
// mas is one fifth of the width left after a 10-unit inset. For a current width of 60, mas = (60 -
// 10) / 5 = 10, so margins gets 60 - 10 - 7.5 = 42.5 and bounds gets 10 + 2.5 = 12.5.
mas=(getCurrentWidth()-10.0)/5.0;
marginsWidth=getCurrentWidth()-mas-7.5;
// margins takes its left from getGear() and its top from getRpm(), while bounds below uses
// getRpm() for x and getGear() for y; the two calls swap roles between the children.
margins.setLeft(getGear());
margins.setTop(getRpm());
margins.setWidth(marginsWidth);
margins.setHeight(getCurrentHeight());
bounds.setX(getRpm()+2.5);
// With mas = 10, bounds sits 4 * 10 + 2.5 = 42.5 past getGear(), and it is 5 units shorter than
// the panel.
bounds.setY(getGear()+4.0*mas+2.5);
bounds.setWidth(mas+2.5);
bounds.setHeight(getCurrentHeight()-5.0);
}
@Override
public void onEvent(Event2 event){
}
@Override
public void onOpen(){
}
@Override
public void onClose(){
}
/**
 * Two parallel arrays, indexed by the slot in a key's top bits. resolvedCache holds an encoded
 * String until the slot resolves, then the Class, Field or Method. stringTable holds the decoded
 * text.
 */
private static final String [] stringTable = new String [5];
private static final Object [] resolvedCache = new Object [5];
/**
 * Returns the cached Class if the slot has already resolved. Otherwise it loads the class named by
 * the decoded text and caches it. A loading failure becomes a RuntimeException carrying only the
 * message text.
 */
private static Class resolveClass(final long key) {
int index = decodeIndex(key);
Object entry = resolvedCache [index];
Class cls = null;
try {
if (entry instanceof String) {
cls = Class.forName(stringTable [index]);
resolvedCache [index] = cls;
return cls;
}
} catch(Exception e) {
throw new RuntimeException(e.toString());
}
return (Class) entry;
}
/**
 * The decoded entry has three parts split by char 8: a base-36 key for the declaring class, the
 * field name, and a base-36 key for the field type. For example, the first part "a" parses to key
 * 10, which then resolves through resolveClass.
 */
private static Field resolveField(final long key) {
int index = decodeIndex(key);
Object entry = resolvedCache [index];
if (!(entry instanceof String)) return (Field) entry;
String tabEntry = stringTable [index];
int start = 0;
int end = tabEntry.indexOf(8,start);
String resolvedName ;
Class cls, memberType;
Class expectedClass = resolveClass(Long.parseLong(tabEntry.substring(start, end),36));
start = ++end;
end = tabEntry.indexOf(8,end) ;
resolvedName = tabEntry.substring(start,end) ;
cls = expectedClass;
start = ++end;
memberType = resolveClass(Long.parseLong(tabEntry.substring(start), 36));
// Checks the current class's declared fields, then its interfaces depth-first, then moves to the
// superclass. It stops with an exception once java.lang.Object has been checked.
for(;;) {
Field field = findDeclaredField(cls,resolvedName,memberType);
if (field != null) {
resolvedCache [index] = field;
return field;
}
Class interfaces [] = cls.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
field = findFieldInHierarchy (interfaces [i], resolvedName,memberType);
if (field != null) {
resolvedCache [index] = field;
return field;
}
}
}
if (cls.getName().equals("java.lang.Object")) {
StringBuffer sb = new StringBuffer();
sb.append("NoSuchFieldException in ").append(expectedClass.getName()).append(' ').append(memberType.getName()).append(' ').append(resolvedName);
throw new RuntimeException(sb.toString());
}
cls = cls.getSuperclass();
// A class without a superclass falls back to the class of a fixed key, so the walk can still reach
// java.lang.Object.
if (cls == null) {
cls = resolveClass(239240497397570L);
}
}
}
/**
 * Uses the same split as resolveField, except that one or more type keys follow the name, each
 * ending in a separator. The last key is the return type and the earlier ones are the parameters
 * in order.
 */
private static Method resolveMethod(final long key) {
int index = decodeIndex(key);
Object entry = resolvedCache [index];
if (!(entry instanceof String)) return (Method) entry;
String tabEntry = stringTable [index];
int start = 0;
int end = tabEntry.indexOf(8,start);
String resolvedName;
Class cls, memberType;
Class expectedClass = resolveClass(Long.parseLong(tabEntry.substring(start, end),36));
start = ++end;
end = tabEntry.indexOf(8,end) ;
resolvedName = tabEntry.substring(start,end) ;
memberType = null;
start = end + 1;
// Each type after the name ends with a separator; the last one is the return type.
int slength = -1;
// Counts the separators after the name. For "C\bname\bP\bR\b", slength is 2, so there is one
// parameter and the loop below leaves memberType as R.
do {
++slength;
++end;
} while((end = tabEntry.indexOf(8,end)) > -1);
Class parameters [] = new Class[slength-1];
for (int i = 0; i < slength; i++) {
end = tabEntry.indexOf(8,start);
memberType = resolveClass(Long.parseLong(tabEntry.substring(start, end),36));
if (i < parameters.length) parameters[i]=memberType;
start = ++end;
}
Method m;
cls = expectedClass;
// The first pass looks at declared methods up the superclass chain. Interfaces wait for the second
// pass, so a class method wins over an interface method with the same signature.
while (true) {
m = findDeclaredMethod(cls,resolvedName,memberType,parameters.length,parameters);
if (m != null) {
resolvedCache [index] = m;
return m;
}
if (cls.getName().equals("java.lang.Object")) break;
cls = cls.getSuperclass();
if (cls == null) {
resolveClass(239240497397570L);
break;
}
}
// The second pass restarts at the declaring class and searches the interface tree of each class in
// the chain.
cls = expectedClass;
while ( true ) {
Class interfaces [] = cls.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
m = findMethodInHierarchy (interfaces [i], resolvedName,memberType,parameters.length,parameters);
if (m != null) {
resolvedCache [index] = m;
return m;
}
}
}
if (cls.getName().equals("java.lang.Object")) break;
cls = cls.getSuperclass();
if (cls == null) {
cls = resolveClass(239240497397570L);
}
}
// Reports the declaring class, return type, name and parameter list of the method that was not
// found.
StringBuffer sb = new StringBuffer();
sb.append("NoSuchMethodException in ").append(expectedClass.getName()).append(' ').append(memberType.getName()).append(' ').append(resolvedName);
sb.append('(');
for(int i=0;i<parameters.length;) {
sb.append(parameters [i].getName());
if (++i < parameters.length) sb.append(", ");
}
sb.append(')');
throw new RuntimeException(sb.toString());
}
// Decrypts the table entry selected by the key in place and returns its index.
private static int decodeIndex (final long key) {
// The top 18 bits pick the slot. If the slot already has decoded text or holds a resolved object,
// nothing is decoded again.
int index = (int) (key >>> 46);
if (stringTable[index] != null) return index;
if (!(resolvedCache [index] instanceof String)) return index;
// Bits 42 to 47 select, through the table below, an offset that is subtracted from each key byte.
long encryptedString = (key >>> 42) & 0x3fL;
int keysIndex = 0;
switch ((int)encryptedString) {
case 0:  keysIndex = 13; break;
case 1:  keysIndex = 29; break;
case 2:  keysIndex = 17; break;
case 3:  keysIndex = 2; break;
case 4:  keysIndex = 23; break;
case 5:  keysIndex = 35; break;
case 6:  keysIndex = 4; break;
case 7:  keysIndex = 20; break;
case 8:  keysIndex = 14; break;
case 9:  keysIndex = 52; break;
case 10:  keysIndex = 22; break;
case 11:  keysIndex = 61; break;
case 12:  keysIndex = 11; break;
case 13:  keysIndex = 46; break;
case 14:  keysIndex = 33; break;
case 15:  keysIndex = 39; break;
case 16:  keysIndex = 5; break;
case 17:  keysIndex = 53; break;
case 18:  keysIndex = 63; break;
case 19:  keysIndex = 1; break;
case 20:  keysIndex = 24; break;
case 21:  keysIndex = 50; break;
case 22:  keysIndex = 57; break;
case 23:  keysIndex = 9; break;
case 24:  keysIndex = 55; break;
case 25:  keysIndex = 58; break;
case 26:  keysIndex = 62; break;
case 27:  keysIndex = 30; break;
case 28:  keysIndex = 0; break;
case 29:  keysIndex = 37; break;
case 30:  keysIndex = 34; break;
case 31:  keysIndex = 27; break;
case 32:  keysIndex = 18; break;
case 33:  keysIndex = 21; break;
case 34:  keysIndex = 41; break;
case 35:  keysIndex = 26; break;
case 36:  keysIndex = 51; break;
case 37:  keysIndex = 43; break;
case 38:  keysIndex = 7; break;
case 39:  keysIndex = 60; break;
case 40:  keysIndex = 48; break;
case 41:  keysIndex = 40; break;
case 42:  keysIndex = 38; break;
case 43:  keysIndex = 28; break;
case 44:  keysIndex = 31; break;
case 45:  keysIndex = 36; break;
case 46:  keysIndex = 8; break;
case 47:  keysIndex = 12; break;
case 48:  keysIndex = 42; break;
case 49:  keysIndex = 16; break;
case 50:  keysIndex = 45; break;
case 51:  keysIndex = 54; break;
case 52:  keysIndex = 47; break;
case 53:  keysIndex = 49; break;
case 54:  keysIndex = 32; break;
case 55:  keysIndex = 44; break;
case 56:  keysIndex = 56; break;
case 57:  keysIndex = 3; break;
case 58:  keysIndex = 15; break;
case 59:  keysIndex = 10; break;
case 60:  keysIndex = 19; break;
case 61:  keysIndex = 59; break;
case 62:  keysIndex = 25; break;
default:  keysIndex = 6; break;
}
// Splits the low 42 bits into six 7-bit values and subtracts the offset modulo 128. For example, a
// 7-bit value of 5 with offset 13 gives 5 - 13 + 128 = 120.
int ks[] = new int[6];
for (int i = 0; i < 6; i++) {
int ix = (int) (key >>> (5-i) * 7) & 0x7f;
ix -= keysIndex;
if (ix < 0) ix+=128;
ks[i] = ix;
}
String cleartext = (String)resolvedCache [index] ;
char ca [] = cleartext.toCharArray();
// XORs each character with the six values in turn. The first zero value ends decoding, and later
// characters keep their encoded form.
for (int i = 0; i < ca.length; i++) {
int k = ks[i % ks.length];
if (k==0) break;
ca[i] = (char)(ca[i] ^ k);
}
// Only stringTable changes here. resolvedCache keeps the encoded String, which is how the resolve
// methods tell that the slot has not resolved yet.
stringTable[index] = new String (ca);
return index;
}
/**
 * Searches a type and then, depth-first, every interface it extends, returning the first match.
 */
private static Field findFieldInHierarchy(Class cls, String resolvedName, Class memberType) {
Field field = findDeclaredField(cls, resolvedName, memberType);
if (field != null) return field;
Class interfaces [] = cls.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
Field result = findFieldInHierarchy (interfaces [i], resolvedName, memberType);
if (result != null) return result;
}
}
return null;
}
private static Method findMethodInHierarchy(Class cls, String resolvedName, Class memberType, int parameterLength, Class parameters [] ) {
Method m = findDeclaredMethod(cls,resolvedName,memberType,parameterLength,parameters);
if (m != null) return m;
Class interfaces [] = cls.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
m = findMethodInHierarchy (interfaces [i], resolvedName,memberType,parameterLength,parameters);
if (m != null) return m;
}
}
return null;
}
/**
 * Matches the name exactly and the type by identity, so a subtype or a boxed type does not match.
 */
private static Field findDeclaredField(Class cls, String resolvedName, Class memberType) {
Field fields[] = cls.getDeclaredFields();
Field field;
for (int i = 0; i < fields.length; i++) {
field = fields[i];
if (field.getName().equals(resolvedName) && field.getType() == memberType) return field;
}
return null;
}
/**
 * Needs the same name, the identical return type and identical parameter classes in order. The
 * labelled continue skips to the next candidate on the first mismatch.
 */
private static Method findDeclaredMethod(Class cls, String resolvedName, Class memberType, int parameterLength, Class parameters [] ) {
Method m;
Method ms[] = cls.getDeclaredMethods();
nextMethod:
for (int i = 0; i < ms.length; i++) {
m = ms[i];
if (m.getName().equals(resolvedName) && m.getReturnType() == memberType) {
Class ps[] = m.getParameterTypes();
if (ps.length != parameterLength) continue;
for (int j = 0; j < parameterLength; j++) {
if (ps[j] != parameters [j]) continue nextMethod;
}
return m;
}
}
return null;
}
/**
 * The site's first target gathers the call's arguments into an Object[] and passes them to
 * bootstrapInvoke with the lookup, the site, the name and the type already bound.
 * explicitCastArguments fits that handle to the site's type.
 */
private static CallSite bootstrapCallSite (MethodHandles.Lookup lookup, String stackMapName, MethodType stackMapType) {
MutableCallSite cs = new MutableCallSite(stackMapType);
try {
MethodHandle self = MethodHandles.insertArguments(invokeBootstrapMethod().asCollector(Object[].class, stackMapType.parameterCount()), 0, lookup, cs, stackMapName, stackMapType);
cs.setTarget(MethodHandles.explicitCastArguments(self, stackMapType));
} catch (Exception e) {
throw new RuntimeException("" + " : " + stackMapName + " : " + stackMapType.toString(), e);
}
return cs;
}
private static MethodHandle createMethodHandle (MethodHandles.Lookup lookup, MutableCallSite cs, String stackMapName, MethodType stackMapType, long encoding) {
char stackMapCode = stackMapName.charAt(0);
Field field = null;
Method method = null;
try {
MethodHandle mh = null;
MethodType mt;
if ( (stackMapCode == 85) || (stackMapCode == '\u00ef') || (stackMapCode == '\u00e8') || (stackMapCode == '\u00ba') ) {
field = resolveField(encoding);
Class cls = field.getDeclaringClass();
String name = field.getName();
Class type = field.getType();
if (stackMapCode == 85) {
mh = lookup.findGetter(cls,name,type);
} else if (stackMapCode == '\u00ef') {
mh = lookup.findSetter(cls,name,type);
} else if (stackMapCode == '\u00e8') {
mh = lookup.findStaticGetter(cls,name,type);
} else {
mh = lookup.findStaticSetter(cls,name,type);
}
} else {
method = resolveMethod(encoding);
Class cls = method.getDeclaringClass();
String name = method.getName();
mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
if (stackMapCode == '$') {
mh = lookup.findVirtual(cls,name,mt);
} else if (stackMapCode == '\u00fd') {
mh = lookup.findStatic(cls,name,mt);
} else {
mh = lookup.findSpecial(cls,name,mt,cls);
}
}
// The site's last parameter is the long key. That parameter is dropped, so the member handle
// accepts the site's full argument list while ignoring the key.
mh = MethodHandles.dropArguments(mh, stackMapType.parameterCount()-1, long.class);
return mh;
} catch (Exception e) {
StringBuilder sb = new StringBuilder();
sb.append(e.getClass().getName()).append(" : ");
sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
sb.append(" : ");
sb.append(e.toString());
throw new RuntimeException(sb.toString());
}
}
/**
 * Runs on the first call through a site. It reads the key from the last boxed argument, rebinds
 * the site so later calls go straight to the member, and then runs this call through the new
 * handle.
 */
private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String stackMapName, MethodType stackMapType, Object [] args) {
try {
MethodHandle mh = createMethodHandle (lookup,cs,stackMapName,stackMapType,((Long)args[args.length-1]).longValue());
cs.setTarget(MethodHandles.explicitCastArguments(mh, stackMapType));
return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
} catch (Throwable undeclared) {
throw rethrow(undeclared);
}
}
/**
 * Slot 1 starts already resolved to int.class with its text filled in, so resolveClass returns it
 * without decoding. The other slots start as encoded strings.
 */
private static void initStrings() {
int i = 0;
Object cached [] = resolvedCache ;
cached[i++] = "";
cached[i] = int.class;
stringTable[i++] = "java/lang/Integer";
cached[i++] = "";
cached[i++] = "";
cached[i++] = "";
}
/**
 * The unchecked generic cast lets a checked Throwable escape without a throws clause. The
 * RuntimeException return type lets callers write throw.
 */
private static <T extends Throwable> RuntimeException rethrow (Throwable ex) throws T { throw (T) ex; }
static { initStrings(); }
/**
 * Builds the call site for cell 0 once, or records its LinkageError, and reuses it on later calls.
 * invokeExact needs exactly the (int, long) String type, which the cast supplies.
 */
private static String decodeString(int cell, long encoding) {
CallLinkage result = CallLinkage.cells.get(0);
if (result == null) {
try {
MethodHandle bsm = bootstrapMethod();
result = CallLinkage.keep(0,CallLinkage.site(bsm, MethodHandles.lookup(), "", stringDecodeType()), null);
} catch (LinkageError e) {
result = CallLinkage.keep(0,null,e);
}
}
try {
return (String) ((CallSite)result.get()).getTarget().invokeExact(cell, encoding);
} catch (Throwable e) {
throw CallLinkage.pass(e);
}
}
/**
 * Works like decodeString but uses cell 2.
 */
private static String decodeName(int cell, long encoding) {
CallLinkage result = CallLinkage.cells.get(2);
if (result == null) {
try {
MethodHandle bsm = bootstrapMethod();
result = CallLinkage.keep(2,CallLinkage.site(bsm, MethodHandles.lookup(), "", stringDecodeType()), null);
} catch (LinkageError e) {
result = CallLinkage.keep(2,null,e);
}
}
try {
return (String) ((CallSite)result.get()).getTarget().invokeExact(cell, encoding);
} catch (Throwable e) {
throw CallLinkage.pass(e);
}
}
/**
 * Works like decodeString but uses cell 3.
 */
private static String decodeLabel(int cell, long encoding) {
CallLinkage result = CallLinkage.cells.get(3);
if (result == null) {
try {
MethodHandle bsm = bootstrapMethod();
result = CallLinkage.keep(3,CallLinkage.site(bsm, MethodHandles.lookup(), "", stringDecodeType()), null);
} catch (LinkageError e) {
result = CallLinkage.keep(3,null,e);
}
}
try {
return (String) ((CallSite)result.get()).getTarget().invokeExact(cell, encoding);
} catch (Throwable e) {
throw CallLinkage.pass(e);
}
}
/**
 * Holds either a linked value or the error that linking produced. Five cells are in use: three
 * call sites and two bootstrap handles.
 */
private static final class CallLinkage {
static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);
final LinkageError error;
final Object value;
CallLinkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
/**
 * compareAndSet stores only the first holder for a cell. Every racing thread then returns that
 * stored holder, not necessarily its own.
 */
static CallLinkage keep(int cell, Object value, LinkageError error) {
cells.compareAndSet(cell, null, new CallLinkage(value, error));
return cells.get(cell);
}
/**
 * Throws the stored error again on each call, so a failed link fails the same way every time.
 */
Object get() {
if (error != null) throw error;
return value;
}
/**
 * Requires a CallSite whose target type equals args[2], the requested MethodType. Errors pass
 * through unchanged and other throwables are wrapped in BootstrapMethodError.
 */
static Object site(MethodHandle bsm, Object...args) {
Object result = null;
try {
result = bsm.invokeWithArguments(args);
if (!(result instanceof CallSite)) throw new ClassCastException();
if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
} catch (Error e) {
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}
return result;
}
/**
 * Requires a bootstrap whose first parameter is a Lookup and which takes at least two parameters.
 * The result is passed through an identity handle of the class in args[2], which casts it to that
 * class.
 */
static Object constant(MethodHandle bsm, Object...args) {
Object result = null;
try {
if (bsm.type().parameterCount() < 2) throw new BootstrapMethodError();
if (bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
result = MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
} catch (Error e) {
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}
return result;
}
/**
 * A LinkageError cause is returned as it is. Otherwise the checks run in order and each later
 * match overrides IncompatibleClassChangeError, and the new error's cause is the original cause or
 * the exception itself.
 */
static LinkageError failure(ReflectiveOperationException e) {
if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
LinkageError result = null;
result = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
result.initCause((e.getCause() == null ? e : e.getCause()));
return result;
}
static <T extends Throwable> RuntimeException pass (Throwable e) throws T { throw (T)e; }
}
/**
 * Looks up the bootstrap handle once and keeps it, or its lookup failure, in cell 1.
 */
private static MethodHandle bootstrapMethod() {
CallLinkage result = CallLinkage.cells.get(1);
if (result == null) {
try {
result = CallLinkage.keep(1,MethodHandles.lookup().findStatic(LayoutPanel2.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException e) {
result = CallLinkage.keep(1,null,CallLinkage.failure(e));
} catch (LinkageError e) {
result = CallLinkage.keep(1,null,e);
}
}
return (MethodHandle) result.get();
}
/**
 * The standard call-site bootstrap shape: Lookup, name and MethodType, returning a CallSite.
 */
private static MethodType bootstrapType() {
Class [] p = new Class[] {
MethodHandles.Lookup.class,
String.class,
MethodType.class
};
return MethodType.methodType(CallSite.class,p);
}
private static MethodType stringDecodeType() {
Class [] p = new Class[] {
int.class,
long.class
};
return MethodType.methodType(String.class,p);
}
/**
 * Looks up the handle that first calls go through once and keeps it, or its lookup failure, in
 * cell 4.
 */
private static MethodHandle invokeBootstrapMethod() {
CallLinkage result = CallLinkage.cells.get(4);
if (result == null) {
try {
result = CallLinkage.keep(4,MethodHandles.lookup().findStatic(LayoutPanel2.class, "", invokeType()), null);
} catch (ReflectiveOperationException e) {
result = CallLinkage.keep(4,null,CallLinkage.failure(e));
} catch (LinkageError e) {
result = CallLinkage.keep(4,null,e);
}
}
return (MethodHandle) result.get();
}
/**
 * Matches bootstrapInvoke's parameters, with the call's own arguments gathered into the trailing
 * Object[].
 */
private static MethodType invokeType() {
Class [] p = new Class[] {
MethodHandles.Lookup.class,
MutableCallSite.class,
String.class,
MethodType.class,
Object[].class
};
return MethodType.methodType(Object.class,p);
}
}
