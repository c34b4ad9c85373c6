/*
 * Resolves fields and methods from packed long keys and binds them to mutable call sites, and
 * passes object reads and writes to a delegate accessor. A key's high bits pick a slot in two
 * parallel caches. The slot's text is decoded once, split into owner, name and type keys, and
 * looked up by reflection, and the resulting Class, Field or Method is written back over the slot.
 * A call site built by bootstrap44 first sends its arguments to a linking step. That step reads
 * the key from the last argument, builds a matching MethodHandle, installs it as the site's target
 * and runs it once. CallLinkage holds three lazily created objects, or the LinkageError met while
 * creating each one.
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

public class IndyLinker4 extends AbstractBridge {
/**
 * Built once per instance from the String that callSiteString returns; apply and store only
 * forward to it.
 */
private final Accessor2 delegate= 
newTypedBinding(
(callSiteString(4926,345680503323569L)),
false,
(Constants.ACCESSOR_TYPE));

/**
 * Each slot holds encoded text as a String until it is resolved, then the Class, Field or Method
 * found for it. The index comes from a key's bits 46 and up, so it must be 0 to 4 or the array
 * access throws.
 */
private static final Object[] objectCache= new Object[5]; 
/**
 * Holds the decoded text for the same index; it stays null until decodeIndex fills it, and a
 * non-null entry stops any later decoding.
 */
private static final String[] nameCache= new String[5];
static { initNameCache(); };

public IndyLinker4(){super(Constants.BRIDGE_TYPE);}

/**
 * Looks only at fields the class itself declares, not inherited ones. It returns the first field
 * whose name matches and whose type is the identical Class object, or null.
 */
private static java.lang.reflect.Field findDeclaredField( 
Class cls, String fieldName, Class fieldType) { 
final java.lang.reflect.Field[] f= cls.getDeclaredFields(); 
for (int i=0; i<f.length; i++) { 
if (f[i].getName().equals(fieldName)) { 
if (fieldType!=f[i].getType()) continue; // different type, try next field 
return f[i]; 
} 
} 
return null; 
} 

/**
 * A match needs the same name, the identical return Class, the same parameter count and an
 * identical Class at each parameter position. params must hold at least paramCount entries.
 */
private static java.lang.reflect.Method findDeclaredMethod( 
Class cls, String methodName, Class returnType, 
int paramCount, Class[] params) { 
final java.lang.reflect.Method[] m= cls.getDeclaredMethods(); 
for (int i=0; i<m.length; i++) { 
if (m[i].getName().equals(methodName)) { 
if (returnType!=m[i].getReturnType()) continue; // different return type, try next method 
final Class[] ps= m[i].getParameterTypes(); 
if (ps.length!=paramCount) continue; 
int j=0; 
while (j<paramCount && ps[j]==params[j]) j++; 
if (j==paramCount) { 
return m[i]; 
} 
} 
} 
return null; 
} 

/**
 * The first character of the kind string picks the lookup style, and the key is resolved to a
 * Field or Method whose owner, name and type feed the Lookup. Any reflective or access failure
 * becomes a RuntimeException.
 */
private static java.lang.invoke.MethodHandle resolveHandle105(
MethodHandles.Lookup lookup, MutableCallSite callSite, String thisKind, MethodType type, long key) {
char kind= thisKind.charAt(0);
java.lang.invoke.MethodHandle target= null;
Field field1= null;
Method method1= null;
try {
// Four kind characters mean field access, giving getter, setter, static getter or static setter in
// that order; every other character means a method.
if (kind=='\u00e1'||kind=='l'||kind=='\u00aa'||kind=='\u00c5') { // field access
field1= (resolveField109(key));
Class clazz= field1.getDeclaringClass();
String fieldName= field1.getName();
Class fieldType= field1.getType();
if (kind=='\u00e1') {
target= lookup.findGetter(clazz, fieldName, fieldType);
} else if (kind=='l') {
target= lookup.findSetter(clazz, fieldName, fieldType);
} else if (kind=='\u00aa') {
target= lookup.findStaticGetter(clazz, fieldName, fieldType);
} else target= lookup.findStaticSetter(clazz, fieldName, fieldType);
} else { // method
method1= (resolveMethod89(key));
Class clazz= method1.getDeclaringClass();
String methodName= method1.getName();
MethodType methodType= MethodType.methodType(method1.getReturnType(), method1.getParameterTypes());
if (kind=='X') {
target= lookup.findVirtual(clazz, methodName, methodType);
} else if (kind=='\u00d6') {
target= lookup.findStatic(clazz, methodName, methodType);
} else target= lookup.findSpecial(clazz, methodName, methodType, clazz);
}
// Call sites pass the key as an extra trailing long that the member does not take, so an ignored
// long is inserted at the last position. For example, a getter handle (Owner)T becomes
// (Owner,long)T for a site typed (Owner,long).
return MethodHandles.
dropArguments(target, type.parameterCount()-1, long.class);
} catch(Exception ex) {
// The message names the exception class, then the member if it was already resolved, otherwise "
// null ".
StringBuilder sb = new StringBuilder().append(ex.getClass().getName()).append(" : ")
.append(field1!=null? field1.toString(): (method1!=null? method1.toString(): " null ")).append(" : ")
.append(ex.toString());
throw new RuntimeException(sb.toString());
}
}
/**
 * Creates a call site whose first target is the invokeType()-shaped handle, with the site name
 * bound as its String argument.
 */
private static java.lang.invoke.CallSite bootstrap44(
MethodHandles.Lookup lookup, String dummy, MethodType type) {
MutableCallSite callSite= new MutableCallSite(type);
try {
java.lang.invoke.MethodHandle invokeHandle= invokeHandle();
// Gathers all of the site's arguments, the key included, into one Object[].
invokeHandle= invokeHandle.asCollector(Object[].class, type.parameterCount());
// Binds the first four parameters, leaving only the Object[] to be filled per call.
invokeHandle= MethodHandles.insertArguments(invokeHandle, 0, lookup, callSite, dummy, type);
// Casts the handle back to the site's exact type so setTarget accepts it.
invokeHandle= MethodHandles.explicitCastArguments(invokeHandle, type);
callSite.setTarget(invokeHandle);
return callSite;
} catch(Exception tx) {
StringBuilder sb= new StringBuilder()
.append("").append("")
.append(" : ")
.append(dummy).append(" : ").append(type.toString());
throw new RuntimeException(sb.toString(), tx);
}
}
/**
 * Runs on a site's first call. It resolves the member named by the key, relinks the site, then
 * completes this call with the same arguments.
 */
private static Object linkCallSite(MethodHandles.Lookup lookup,
MutableCallSite callSite, String kind, MethodType type,
Object[] oargs) {
try {
// The key is always the last argument and arrives boxed, so the cast unboxes a Long.
final long key= (long)oargs[oargs.length-1];
java.lang.invoke.MethodHandle target= resolveHandle105(lookup, callSite, kind, type, key);
// Later calls go straight to the resolved member and skip this linking step.
callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
target= target.asSpreader(Object[].class, oargs.length);
// The arguments came collected, so the handle is spread over the array to run this first call.
return target.invoke(oargs);
} catch(Throwable t) {// propagate linktime exceptions
throw rethrow(t);
}
}
public Object apply(Object obj){return delegate.getObject(obj);}
private static void initNameCache(){
(objectCache)[0]="";
(nameCache)[1]="java/lang/Integer";(objectCache)[1]=int.class;
(objectCache)[2]="";
(objectCache)[3]="";
(objectCache)[4]="";
}
// Decodes the cached name at the index held in the key's top bits, using a shift picked by the next six bits.
private static int decodeIndex(long encKey){
// Example: a key with top bits 3 selects slot 3.
final int idx=(int)(encKey>>>46);
// Already decoded, or the slot holds no text to decode, so the index is returned unchanged.
if(nameCache[idx]!=null)return idx;
final Object iv=objectCache[idx];
if(!(iv instanceof String))return idx;
final int ki=(int)((encKey>>>42)&0x3F);
// The six-bit value maps to a fixed offset between 0 and 63 through this table.
int key=
ki==0?0:
ki==1?47:
ki==2?10:
ki==3?8:
ki==4?56:
ki==5?18:
ki==6?34:
ki==7?23:
ki==8?21:
ki==9?42:
ki==10?55:
ki==11?25:
ki==12?4:
ki==13?61:
ki==14?14:
ki==15?32:
ki==16?36:
ki==17?50:
ki==18?48:
ki==19?28:
ki==20?60:
ki==21?19:
ki==22?9:
ki==23?63:
ki==24?20:
ki==25?24:
ki==26?33:
ki==27?6:
ki==28?52:
ki==29?31:
ki==30?39:
ki==31?13:
ki==32?7:
ki==33?40:
ki==34?54:
ki==35?16:
ki==36?17:
ki==37?12:
ki==38?41:
ki==39?62:
ki==40?1:
ki==41?3:
ki==42?43:
ki==43?37:
ki==44?29:
ki==45?44:
ki==46?2:
ki==47?53:
ki==48?22:
ki==49?58:
ki==50?57:
ki==51?45:
ki==52?38:
ki==53?51:
ki==54?5:
ki==55?49:
ki==56?35:
ki==57?26:
ki==58?46:
ki==59?27:
ki==60?11:
ki==61?30:
ki==62?15:
59;
final int kc=6;
final int[] kd=new int[kc];
// The low 42 bits form six 7-bit groups, read from the highest group (bits 35 to 41) down to the
// lowest. From each group the offset is subtracted modulo 128. Example: group 5 with offset 10
// gives -5, which wraps to 123.
for(int i=0;i<kc;++i){
final int s=7*(kc-1-i);
final int ks=(int)((encKey>>>s)&0x7F)-key;
kd[i]=ks<0?ks+128:ks;
}
final char[] cc=((String)iv).toCharArray();
// Each character is XORed with the per-group values in turn, cycling every six characters. A zero
// value ends decoding early and leaves the rest of the text unchanged.
for(int i=0;i<cc.length;++i){
final int xor=kd[i%kd.length];
if(xor==0)break;
cc[i]^=xor;
}
nameCache[idx]=new String(cc);
return idx;
}
/**
 * Returns a cached Field when the slot already holds one.
 */
private static java.lang.reflect.Field resolveField109(long encKey){
final int idx=decodeIndex(encKey);
final Object rv=objectCache[idx];
if(!(rv instanceof String))return(java.lang.reflect.Field)rv;
final String s=nameCache[idx];
final Class[]ts=new Class[3];
long cV;
int tIdx=0,nS,nE;
// Expected text is ownerKey, char 8, name, char 8, typeKey, for example "K\bcount\bT", where both
// keys are base-36 longs that resolveClass112 turns into classes.
nS=s.indexOf((char)(8));
cV=Long.parseLong(s.substring(0,nS),36);
ts[tIdx++]=(resolveClass112(cV));
nE=s.indexOf((char)(8),nS+1);
final String fName=s.substring(nS+1,nE);
nS=nE+1;
cV=Long.parseLong(s.substring(nS),36);
final Class fType=(resolveClass112(cV));
Class cls=ts[0];
// Search order is the class's own fields, then each of its interfaces recursively, then the
// superclass. The loop ends after java.lang.Object has been checked.
for (;;) { 
final java.lang.reflect.Field f= findDeclaredField(cls, fName, fType); 
if (f!=null) { 
objectCache[idx]= f; 
return f; 
} 
final Class[] cifs= cls.getInterfaces(); 
if (cifs!=null) { 
for (int i= 0, I= cifs.length; i<I; i++) { 
final java.lang.reflect.Field g= findFieldInHierarchy(cifs[i], fName, fType); 
if (g!=null) { 
objectCache[idx]= g; 
return g; 
} 
} 
} 
if (!cls.getName().equals("java.lang.Object")) { 
cls= cls.getSuperclass(); 
// A null superclass is replaced by the class resolved from a fixed key, so the walk continues from
// there.
if (cls==null) cls= resolveClass112(264938185033755L); 
} else break; 
} 
StringBuffer msg= new StringBuffer(); 
msg.append("NoSuchFieldException in ")
.append(ts[0].getName()).append(' ').append(fType.getName()).append(' ').append(fName); 
throw new RuntimeException(msg.toString()); 
}
/**
 * The same as resolveField109, but for methods, with the lookup split into two passes.
 */
private static java.lang.reflect.Method resolveMethod89(long encKey){
final int idx=decodeIndex(encKey);
final Object rv=objectCache[idx];
if(!(rv instanceof String))return(java.lang.reflect.Method)rv;
final String s=nameCache[idx];
final Class[]ts=new Class[1];
Class tRet=null;
final Class[]tArgs;
final int tArgsLemgth;
final String mName;
long cV;
int tIdx=0,nS,nE,sC=-1;
nS=s.indexOf((char)(8));
cV=Long.parseLong(s.substring(0,nS),36);
ts[tIdx++]=(resolveClass112(cV));
nE=s.indexOf((char)(8),nS+1);
mName=s.substring(nS+1,nE);
nS=nE;
// sC counts the separators after the name. In "K\brun\bA\bR\b" it is 2, giving one parameter A and
// return type R, since each type key is followed by a separator.
do{++sC;++nS;}while((nS=s.indexOf((char)(8),nS))>-1);
tArgs=new Class[tArgsLemgth=sC-1];
tIdx=nE+1;
// the last listed type is the return type
for(int j=0;j<sC;++j){
// Each pass overwrites tRet, so it ends holding the last listed type.
nE=s.indexOf((char)(8),tIdx);
cV=Long.parseLong(s.substring(tIdx,nE),36);
tRet=(resolveClass112(cV));
if (j<tArgsLemgth) tArgs[j]= tRet;
tIdx=nE+1;
}
Class cls=ts[0];
// The first pass walks only the superclass chain's own methods. It stops at java.lang.Object or at
// a null superclass.
for (;;) { 
final java.lang.reflect.Method m= findDeclaredMethod(cls, mName, tRet, tArgsLemgth, tArgs); 
if (m!=null) { 
objectCache[idx]= m; 
return m; 
} 
if (cls.getName().equals("java.lang.Object")) break; 
cls= cls.getSuperclass(); 
if (cls==null) { cls= resolveClass112(264938185033755L); break; } 
} 
cls= ts[0]; 
// The second pass restarts from the owner and searches every class's interfaces recursively on the
// way up.
for (;;) { 
final Class[] cifs= cls.getInterfaces(); 
if (cifs!=null) { 
for (int i= 0, I= cifs.length; i<I; i++) { 
final java.lang.reflect.Method m2= findMethodInHierarchy(cifs[i], mName, tRet, tArgsLemgth, tArgs); 
if (m2!=null) { 
objectCache[idx]= m2; 
return m2; 
} 
} 
} 
if (cls.getName().equals("java.lang.Object")) break; 
cls= cls.getSuperclass(); 
if (cls==null) cls= resolveClass112(264938185033755L); 
} 
StringBuffer msg= new StringBuffer(); 
msg.append("NoSuchMethodException in ")
.append(ts[0].getName()).append(' ').append(tRet.getName()).append(' ').append(mName).append('('); 
for (int i= 0; i<tArgsLemgth; i++) { 
msg.append(tArgs[i].getName()); if (i+1<tArgsLemgth) msg.append(", "); 
} 
msg.append(')'); 
throw new RuntimeException(msg.toString()); 
}
/**
 * Depth-first search: the interface's own methods, then each superinterface in declared order.
 */
private static java.lang.reflect.Method findMethodInHierarchy( 
Class cls, String nm, Class rtype, int nargs, Class[] args) { 
final java.lang.reflect.Method m= findDeclaredMethod(cls, nm, rtype, nargs, args); 
if (m!=null) return m; 
final Class[] cifs= cls.getInterfaces(); 
if (cifs!=null) { 
for (int i= 0, I= cifs.length; i<I; i++) { 
java.lang.reflect.Method f= findMethodInHierarchy(cifs[i], nm, rtype, nargs, args); 
if (f!=null) return f; 
} 
} 
return null; 
} 

/**
 * The field counterpart of findMethodInHierarchy, with the same depth-first order.
 */
private static java.lang.reflect.Field findFieldInHierarchy( 
Class cls, String nm, Class fType) { 
final java.lang.reflect.Field f= findDeclaredField(cls, nm, fType); 
if (f!=null) return f; 
final Class[] cifs= cls.getInterfaces(); 
if (cifs!=null) { 
for (int i= 0, I= cifs.length; i<I; i++) { 
java.lang.reflect.Field g= findFieldInHierarchy(cifs[i], nm, fType); 
if (g!=null) return g; 
} 
} 
return null; 
} 
public void store(Object obj,Object value){delegate.setObject(obj,value);}
/**
 * Loads the class named by the decoded text on first use and caches the Class. Slot 1 starts as
 * int.class, so resolving it returns that directly.
 */
private static Class resolveClass112(long encKey){
Class rv;final int idx=decodeIndex(encKey);
final Object iv=objectCache[idx];
try{
if(iv instanceof String){
rv=Class.forName(nameCache[idx]);
objectCache[idx]=rv;
return rv;
}
}catch(Exception ex){throw new RuntimeException(ex.toString());}
rv=(Class)iv;
return rv;
}
/**
 * Throws any Throwable without wrapping and never returns. The RuntimeException return type lets
 * callers write throw rethrow(t).
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable>
RuntimeException rethrow(Throwable x) throws T {
throw (T)x;
}
/**
 * Lazily links a call site of type (int,long)String in cell 0 and invokes its target. A stored
 * LinkageError is rethrown on every call.
 */
private static String callSiteString(int tPos, long tNS){
CallLinkage vo1= CallLinkage.cells.get(0);
if(vo1==null){
try{vo1= CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
} catch (LinkageError ex){vo1= CallLinkage.keep(0, null, ex);}
}
try{
// invokeExact needs the cast to String and the (int,long) arguments to match siteType() exactly.
return (String)((CallSite)vo1.get()).getTarget()
.invokeExact(tPos, tNS);
}catch(Throwable t){ throw CallLinkage.pass(t);
}
}
/**
 * Looks up a static handle of bootstrapType() shape once and caches it in cell 1, mapping
 * reflective failures to LinkageErrors.
 */
private static MethodHandle bootstrapHandle(){
CallLinkage vo= CallLinkage.cells.get(1);
if(vo==null){
try{vo= CallLinkage.keep(1, MethodHandles.lookup().findStatic(IndyLinker4.class, "", bootstrapType()), null);
}catch(ReflectiveOperationException ex){vo= CallLinkage.keep(1, null, CallLinkage.failure(ex));
}catch(LinkageError ex){vo= CallLinkage.keep(1, null, ex);}
}
return (MethodHandle)vo.get();
}
private static MethodType bootstrapType(){
return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
}
private static MethodType siteType(){
return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
}
/**
 * The same as bootstrapHandle, for the invokeType()-shaped handle kept in cell 2.
 */
private static MethodHandle invokeHandle(){
CallLinkage vo= CallLinkage.cells.get(2);
if(vo==null){
try{vo= CallLinkage.keep(2, MethodHandles.lookup().findStatic(IndyLinker4.class, "", invokeType()), null);
}catch(ReflectiveOperationException ex){vo= CallLinkage.keep(2, null, CallLinkage.failure(ex));
}catch(LinkageError ex){vo= CallLinkage.keep(2, null, ex);}
}
return (MethodHandle)vo.get();
}
private static MethodType invokeType(){
return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
}
/**
 * One immutable result per cell: either a value, or the LinkageError raised while producing it.
 */
private static final class CallLinkage {
static final AtomicReferenceArray< CallLinkage> cells= new AtomicReferenceArray<>(3);
final Object value;
final LinkageError error;
CallLinkage(Object vValue, LinkageError vError){
this.value = vValue;
this.error = vError;
}
/**
 * compareAndSet keeps the first stored result when threads race. The caller always gets that
 * winning entry, not necessarily its own.
 */
static CallLinkage keep(int tPos, Object vValue, LinkageError ex){
cells.compareAndSet(tPos, null, new CallLinkage(vValue, ex));
return cells.get(tPos);
}
Object get(){if(error!=null)throw error;return value;}
/**
 * Invokes a bootstrap and accepts only a CallSite whose target type equals the requested
 * MethodType in cArgs[2]. Other throwables become BootstrapMethodError, while Errors pass through.
 */
static Object site(MethodHandle thisBootstrap, Object... cArgs){
try{
Object o= thisBootstrap.invokeWithArguments(cArgs);
if(!(o instanceof CallSite)) throw new ClassCastException();
if(!((CallSite)o).getTarget().type().equals((MethodType)cArgs[2]))
throw new WrongMethodTypeException();
return o;
} catch(Error ex){throw ex;
} catch(Throwable ex){throw new BootstrapMethodError(ex);}
}
/**
 * Requires a bootstrap taking a Lookup first and at least two parameters. Its result goes through
 * an identity handle of class cArgs[2], which checks it against that class.
 */
static Object constant(MethodHandle thisBootstrap, Object... cArgs){
try{
if(thisBootstrap.type().parameterCount()<2 || thisBootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>)cArgs[2]).invoke(
thisBootstrap.invokeWithArguments(cArgs));
} catch(Error ex){throw ex;
} catch(Throwable ex){throw new BootstrapMethodError(ex);}
}
/**
 * A LinkageError cause is returned as is. Otherwise the exception type picks the matching error,
 * with IncompatibleClassChangeError as the default.
 */
static LinkageError failure(ReflectiveOperationException ex){
if(ex.getCause() instanceof LinkageError)
return (LinkageError)ex.getCause();
LinkageError e= new IncompatibleClassChangeError(ex.getMessage());
if(ex instanceof IllegalAccessException)
e= new IllegalAccessError(ex.getMessage());
if(ex instanceof NoSuchMethodException)
e= new NoSuchMethodError(ex.getMessage());
if(ex instanceof NoSuchFieldException)
e= new NoSuchFieldError(ex.getMessage());
// The new error's cause is the original's cause, or the original itself when it has none.
e.initCause(ex.getCause()==null?ex:ex.getCause());
return e;
}
static <T extends Throwable> RuntimeException pass(Throwable x) throws T{throw (T)x;}
}
}
