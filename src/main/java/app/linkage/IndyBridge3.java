/*
 * A badge widget wraps an EventMessage: its text and toggle state follow the message's key, label
 * and enabled flag, and a click flips that flag. The static part links dynamic call sites lazily.
 * A site made by bootstrap first routes into bootstrapAndInvoke. That method takes the trailing
 * long argument and decodes a packed table entry into a class, a member name and types. It finds
 * the matching Method or Field by reflection, rebinds the site to a direct handle and runs this
 * first call. resolvedCache and decodedNames share slot indexes, and LinkageCells builds each
 * shared handle, or its linkage failure, once per index.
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

public class IndyBridge3 extends BadgeWidget {
    private EventMessage owner;
/**
 * A String in a slot means not yet resolved; after resolution the slot holds the Class, Method or
 * Field, and later lookups return it directly.
 */
private static final Object[] resolvedCache = new Object[5];
/**
 * A non-null entry makes decodeEntry return at once, so each slot's text is decoded at most once.
 */
private static final String[] decodedNames = new String[5];
static {
    initTables();
}

/**
 * Only the key is passed up here; start may later replace the text.
 */
public IndyBridge3(EventMessage eventMessage) {
        super(Palette2.b, eventMessage.getKey());
        this.owner = eventMessage;
    }

    public EventMessage getOwner() {
        return owner;
    }
/**
 * Matches only methods declared by this exact class, by name, identical return type, parameter
 * count and each parameter type compared by identity; the first match is returned, or null.
 * classArray must hold at least i entries.
 */
private static java.lang.reflect.Method findMethod(Class klass, String string, Class klass1, int i, Class[] classArray) {
java.lang.reflect.Method[] methodArray = klass.getDeclaredMethods();
outer:
for (int j = 0; j < methodArray.length; ++j) {
if (!methodArray[j].getName().equals(string) || methodArray[j].getReturnType() != klass1) continue;
Class[] classArray2 = methodArray[j].getParameterTypes();
if (classArray2.length != i) continue;
for (int k = 0; k < i; ++k) {
// The first mismatching parameter skips to the next candidate method.
if (classArray2[k] != classArray[k]) continue outer;
}
return methodArray[j];
}
return null;
}
/**
 * Declared fields only, matched by name and exact type; inherited fields are left to
 * resolveField's walk.
 */
private static Field findField(Class klass, String string, Class klass1) {
Field[] fieldArray = klass.getDeclaredFields();
for (int i = 0; i < fieldArray.length; ++i) {
if (!fieldArray[i].getName().equals(string) || fieldArray[i].getType() != klass1) continue;
return fieldArray[i];
}
return null;
}
// The first character of the call site name selects a method lookup or a field accessor.
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
char kind = string.charAt(0);
Field field = null;
Method method = null;
try {
MethodHandle methodHandle;
if (kind != 'x' && kind != 'M' && kind != '\u00f2' && kind != '\u00ce') {
method = IndyBridge3.resolveMethod(l);
Class klass = method.getDeclaringClass();
String string2 = method.getName();
MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
if (kind == 't') {
methodHandle = lookup.findVirtual(klass, string2, methodType2);
} else if (kind == 'e') {
methodHandle = lookup.findStatic(klass, string2, methodType2);
} else {
methodHandle = lookup.findSpecial(klass, string2, methodType2, klass);
}
} else {
field = IndyBridge3.resolveField(l);
Class klass4 = field.getDeclaringClass();
String string5 = field.getName();
Class klass5 = field.getType();
if (kind == 'x') {
methodHandle = lookup.findGetter(klass4, string5, klass5);
} else if (kind == 'M') {
methodHandle = lookup.findSetter(klass4, string5, klass5);
} else if (kind == '\u00f2') {
methodHandle = lookup.findStaticGetter(klass4, string5, klass5);
} else {
methodHandle = lookup.findStaticSetter(klass4, string5, klass5);
}
}
// The trailing long argument only identifies the entry and is not passed on.
return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
}
catch (Exception exception) {
// Only one of field and method is set before a failure, so the message names whichever member was
// being resolved.
StringBuilder stringBuilder = new StringBuilder();
stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
throw new RuntimeException(stringBuilder.toString());
}
}
/**
 * Runs on the first call of a site only: the last element of objectArray must be a Long naming the
 * entry, or the cast fails. After setTarget, later calls on the site go straight to the member.
 */
private static Object bootstrapAndInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
try {
MethodHandle methodHandle = IndyBridge3.resolveHandle(lookup, mutableCallSite, string, methodType, (Long)objectArray[objectArray.length - 1]);
// explicitCastArguments adapts boxing and reference casts so the target matches the site's exact
// type, as setTarget requires.
mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
// The spreader takes every argument, including the trailing long, which the dropped parameter then
// discards.
MethodHandle methodHandle2 = methodHandle.asSpreader(Object[].class, objectArray.length);
return methodHandle2.invoke(objectArray);
}
catch (Throwable throwable) {
// Rethrows the original throwable unwrapped, checked or not.
throw IndyBridge3.sneakyThrow(throwable);
}
}
/**
 * The initial target collects all site arguments into one Object[] and binds the lookup, site,
 * name and type in front. The first invocation therefore reaches bootstrapAndInvoke with
 * everything it needs to relink the site.
 */
private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
MutableCallSite mutableCallSite = new MutableCallSite(methodType);
try {
MethodHandle methodHandle = IndyBridge3.bootstrapMethodHandle().asCollector(Object[].class, methodType.parameterCount());
methodHandle = MethodHandles.insertArguments(methodHandle, 0, new Object[]{lookup, mutableCallSite, string, methodType});
mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
return mutableCallSite;
}
catch (Exception exception) {
// The failing site's name and type go into the message, with the original exception kept as cause.
throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ").append(methodType.toString()).toString(), exception);
}
}
// Decodes the packed table entry once, using a key derived from the entry bits.
private static int decodeEntry(long entry) {
    // The slot comes from bits 46 and up, so with five-element tables an entry above slot 4 throws
    // ArrayIndexOutOfBoundsException.
    int slot = (int)(entry >>> 46);
    if (decodedNames[slot] != null) {
        return slot;
    }
    Object packed = resolvedCache[slot];
    // A resolved object has nothing left to decode.
    if (!(packed instanceof String)) {
        return slot;
    }
    int seed;
    // Bits 42 to 47 pick the seed; the value 63 falls to the default.
    switch ((int)(entry >>> 42 & 0x3FL)) {
        case 0:  seed = 6;  break;
        case 1:  seed = 44; break;
        case 2:  seed = 63; break;
        case 3:  seed = 47; break;
        case 4:  seed = 11; break;
        case 5:  seed = 34; break;
        case 6:  seed = 35; break;
        case 7:  seed = 45; break;
        case 8:  seed = 12; break;
        case 9:  seed = 14; break;
        case 10: seed = 19; break;
        case 11: seed = 24; break;
        case 12: seed = 18; break;
        case 13: seed = 21; break;
        case 14: seed = 5;  break;
        case 15: seed = 40; break;
        case 16: seed = 17; break;
        case 17: seed = 53; break;
        case 18: seed = 23; break;
        case 19: seed = 3;  break;
        case 20: seed = 52; break;
        case 21: seed = 46; break;
        case 22: seed = 26; break;
        case 23: seed = 60; break;
        case 24: seed = 15; break;
        case 25: seed = 58; break;
        case 26: seed = 30; break;
        case 27: seed = 59; break;
        case 28: seed = 16; break;
        case 29: seed = 61; break;
        case 30: seed = 56; break;
        case 31: seed = 62; break;
        case 32: seed = 0;  break;
        case 33: seed = 49; break;
        case 34: seed = 27; break;
        case 35: seed = 8;  break;
        case 36: seed = 31; break;
        case 37: seed = 33; break;
        case 38: seed = 51; break;
        case 39: seed = 22; break;
        case 40: seed = 55; break;
        case 41: seed = 9;  break;
        case 42: seed = 32; break;
        case 43: seed = 38; break;
        case 44: seed = 13; break;
        case 45: seed = 10; break;
        case 46: seed = 28; break;
        case 47: seed = 36; break;
        case 48: seed = 42; break;
        case 49: seed = 57; break;
        case 50: seed = 20; break;
        case 51: seed = 39; break;
        case 52: seed = 41; break;
        case 53: seed = 50; break;
        case 54: seed = 43; break;
        case 55: seed = 37; break;
        case 56: seed = 48; break;
        case 57: seed = 1;  break;
        case 58: seed = 54; break;
        case 59: seed = 2;  break;
        case 60: seed = 7;  break;
        case 61: seed = 29; break;
        case 62: seed = 25; break;
        default: seed = 4;  break;
    }
    // Six 7-bit groups from bits 0 to 41 each give one key after the seed is subtracted modulo
    // 128. For a group of 10 and seed 44, the key is 10 - 44 + 128 = 94.
    int klen = 6;
    int[] keys = new int[klen];
    for (int ki = 0; ki < klen; ki++) {
        // keys[0] comes from bits 35 to 41 and keys[5] from bits 0 to 6.
        int k = (int)(entry >>> 7 * (5 - ki) & 0x7FL) - seed;
        if (k < 0) k += 128;
        keys[ki] = k;
    }
    char[] data = ((String)packed).toCharArray();
    for (int ci = 0; ci < data.length; ci++) {
        // Keys repeat every six characters.
        int k = keys[ci % keys.length];
        // A zero key ends decoding, leaving the rest of the characters unchanged.
        if (k == 0) break;
        data[ci] = (char)(data[ci] ^ k);
    }
    // resolvedCache keeps its String until a resolve method replaces it, so resolution still runs
    // after decoding.
    decodedNames[slot] = new String(data);
    return slot;
}
/**
 * The decoded text holds three parts separated by char 8: the owner class entry in base 36, the
 * field name, and the field type entry in base 36. Each class entry is resolved through
 * resolveClass. The search covers the class's declared fields, then its interfaces depth-first,
 * then each superclass in turn. The found Field is cached in the slot, so later calls return at
 * the final line.
 */
private static Field resolveField(long l) {
int n = IndyBridge3.decodeEntry(l);
Object object = resolvedCache[n];
if (object instanceof String) {
String string;
string = (String)IndyBridge3.decodedNames[n];
int n2 = string.indexOf(8);
Class klass = IndyBridge3.resolveClass(Long.parseLong(string.substring(0, n2), 36));
int n3 = n2 + 1;
n2 = string.indexOf(8, n3);
String string2 = string.substring(n3, n2);
int n4 = n2 + 1;
Class klass2 = IndyBridge3.resolveClass(Long.parseLong(string.substring(n4), 36));
Class klass3 = klass;
do {
Field field;
if ((field = IndyBridge3.findField(klass3, string2, klass2)) != null) {
IndyBridge3.resolvedCache[n] = field;
return field;
}
Class[] classArray = klass3.getInterfaces();
if (classArray != null) {
for (int i = 0; i < classArray.length; ++i) {
field = IndyBridge3.findFieldInInterfaces(classArray[i], string2, klass2);
if (field == null) continue;
IndyBridge3.resolvedCache[n] = field;
return field;
}
}
String string3 = klass3.getName();
// This check comes after Object's own fields and interfaces have been searched, so a field
// declared there is still found.
if (string3.equals("java.lang.Object")) {
StringBuffer stringBuffer = new StringBuffer();
stringBuffer.append("NoSuchFieldException in ").append(klass.getName()).append(' ').append(klass2.getName()).append(' ').append(string2);
throw new RuntimeException(stringBuffer.toString());
}
klass3 = klass3.getSuperclass();
// When a class has no superclass, the walk continues with the class named by the fixed entry.
if (klass3 == null) {
klass3 = IndyBridge3.resolveClass(268480052121626L);
}
} while (true);
}
return (Field)object;
}
/**
 * The text stays the key unless the display text differs from it and the widget is inactive; then
 * the text becomes the string from invokeSite followed by the label.
 */
@Override
    public void start() {
        String string = this.owner.getKey();
        if (!this.owner.getDisplayText().equals(this.owner.getKey()) &&
                !this.isActive()) {
            string = this.invokeSite(177, 317610084261428L) + this.owner.getLabel();
        }
        this.setText(string);
        super.start();
    }
/**
 * The decoded text is owner entry, char 8, name, then every type entry followed by its own char 8,
 * the last type being the return type. With two parameters and a return type, the counting loop
 * ends with n4 = 3, so n6 = 2. The parsing loop then fills classArray[0] and [1] and leaves the
 * return type in klass2. Without that trailing separator, substring would get -1 and throw.
 */
private static java.lang.reflect.Method resolveMethod(long l) {
int n = IndyBridge3.decodeEntry(l);
Object object = resolvedCache[n];
if (object instanceof String) {
String string;
string = (String)IndyBridge3.decodedNames[n];
int n2 = string.indexOf(8);
Class klass = IndyBridge3.resolveClass(Long.parseLong(string.substring(0, n2), 36));
int n3 = n2 + 1;
n2 = string.indexOf(8, n3);
String string2 = string.substring(n3, n2);
int n4 = -1;
int n5 = n2;
do {
++n4;
++n5;
n5 = string.indexOf(8, n5);
} while (n5 > -1);
int n6 = n4 - 1;
Class[] classArray = new Class[n6];
Class klass2 = null;
for (n4 = 0; n4 < n6 + 1; ++n4) {
n3 = n2 + 1;
n2 = string.indexOf(8, n3);
klass2 = IndyBridge3.resolveClass(Long.parseLong(string.substring(n3, n2), 36));
if (n4 >= n6) continue;
classArray[n4] = klass2;
}
Class klass3 = klass;
java.lang.reflect.Method method;
// The first pass checks declared methods up the superclass chain up to Object.
do {
if ((method = IndyBridge3.findMethod(klass3, string2, klass2, n6, classArray)) != null) {
IndyBridge3.resolvedCache[n] = method;
return method;
}
String string3 = klass3.getName();
if (string3.equals("java.lang.Object")) break;
if ((klass3 = klass3.getSuperclass()) != null) continue;
klass3 = IndyBridge3.resolveClass(268480052121626L);
break;
} while (true);
// The second pass restarts at the owner and searches each class's interfaces depth-first, climbing
// superclasses until Object is reached and the lookup throws.
klass3 = klass;
do {
Class[] classArray2;
if ((classArray2 = klass3.getInterfaces()) != null) {
for (n5 = 0; n5 < classArray2.length; ++n5) {
method = IndyBridge3.findMethodInInterfaces(classArray2[n5], string2, klass2, n6, classArray);
if (method == null) continue;
IndyBridge3.resolvedCache[n] = method;
return method;
}
}
String string4 = klass3.getName();
if (string4.equals("java.lang.Object")) {
StringBuffer stringBuffer = new StringBuffer();
stringBuffer.append("NoSuchMethodException in ").append(klass.getName()).append(' ').append(klass2.getName()).append(' ').append(string2).append('(');
n5 = 0;
while (n5 < n6) {
stringBuffer.append(classArray[n5].getName());
if (++n5 < n6) {
stringBuffer.append(", ");
}
}
stringBuffer.append(')');
throw new RuntimeException(stringBuffer.toString());
}
klass3 = klass3.getSuperclass();
if (klass3 == null) {
klass3 = IndyBridge3.resolveClass(268480052121626L);
}
} while (true);
}
return (java.lang.reflect.Method)object;
}
/**
 * Depth-first over the interface and its superinterfaces; the first match wins.
 */
private static Field findFieldInInterfaces(Class klass, String string, Class klass2) {
Field field = IndyBridge3.findField(klass, string, klass2);
if (field != null) {
return field;
}
Class[] classArray = klass.getInterfaces();
if (classArray != null) {
for (int i = 0; i < classArray.length; ++i) {
field = IndyBridge3.findFieldInInterfaces(classArray[i], string, klass2);
if (field == null) continue;
return field;
}
}
return null;
}
/**
 * Same depth-first order as findFieldInInterfaces, with the full method signature match of
 * findMethod.
 */
private static java.lang.reflect.Method findMethodInInterfaces(Class klass, String string, Class klass1, int i, Class[] classArray) {
java.lang.reflect.Method method = IndyBridge3.findMethod(klass, string, klass1, i, classArray);
if (method != null) {
return method;
}
Class[] classArray2 = klass.getInterfaces();
if (classArray2 != null) {
for (int j = 0; j < classArray2.length; ++j) {
method = IndyBridge3.findMethodInInterfaces(classArray2[j], string, klass1, i, classArray);
if (method == null) continue;
return method;
}
}
return null;
}
    /**
     * Each call flips the owner's enabled flag; the event itself is not read.
     */
    @Override
    public void addListener(Event2 event) {
        this.owner.setEnabled(!this.owner.getEnabled());
    }
/**
 * Slot 1 starts as the int primitive with its text already set, so decodeEntry skips it and
 * resolveClass returns the Class. The other slots start as Strings, still unresolved.
 */
private static void initTables() {
resolvedCache[0] = "";
resolvedCache[1] = Integer.TYPE;
decodedNames[1] = "java/lang/Integer";
resolvedCache[2] = "";
resolvedCache[3] = "";
resolvedCache[4] = "";
}
    /**
     * Shown as toggled when the owner is disabled, the inverse of getEnabled.
     */
    @Override
    public boolean isToggled() {
        return !this.owner.getEnabled();
    }
/**
 * Class.forName is called on the decoded text and the Class is cached in the slot. Any failure
 * becomes a RuntimeException carrying only the message, without the cause. A slot already holding
 * a Method or Field fails the Class cast.
 */
private static Class resolveClass(long l) {
Class clazz = null;
int n = IndyBridge3.decodeEntry(l);
Object object = resolvedCache[n];
try {
if (object instanceof String) {
clazz = Class.forName(decodedNames[n]);
IndyBridge3.resolvedCache[n] = clazz;
return clazz;
}
}
catch (Exception exception) {
throw new RuntimeException(exception.toString());
}
return (Class)object;
}
/**
 * Generic erasure lets a checked throwable escape undeclared; the return type only lets callers
 * write throw.
 */
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
throw (T)throwable;
}
/**
 * Cell 0 holds the handle built on first use; a lookup failure is stored as a LinkageError, so
 * every later call rethrows that same error.
 */
private static MethodHandle bootstrapMethodHandle() {
LinkageCells linkageCells = LinkageCells.cells.get(0);
if (linkageCells == null) {
try {
linkageCells = LinkageCells.keep(0, MethodHandles.lookup().findStatic((Class)IndyBridge3.class, (String)"", (MethodType)IndyBridge3.bootstrapType()), null);
}
catch (ReflectiveOperationException reflectiveOperationException) {
linkageCells = LinkageCells.keep(0, null, LinkageCells.failure(reflectiveOperationException));
}
catch (LinkageError linkageError) {
linkageCells = LinkageCells.keep(0, null, linkageError);
}
}
return (MethodHandle)linkageCells.get();
}
/**
 * This is the signature of bootstrapAndInvoke.
 */
private static MethodType bootstrapType() {
Class[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
return MethodType.methodType(Object.class, classArray);
}
/**
 * Cell 1 holds a CallSite built once. invokeExact needs the exact (int,long)String type, which the
 * int and long parameters and the String cast supply.
 */
private static String invokeSite(int n, long l) {
LinkageCells linkageCells = LinkageCells.cells.get(1);
if (linkageCells == null) {
try {
MethodHandles.Lookup lookup = MethodHandles.lookup();
linkageCells = LinkageCells.keep(1, LinkageCells.site(IndyBridge3.siteBootstrapHandle(), lookup, "", IndyBridge3.siteTargetType()), null);
}
catch (LinkageError linkageError) {
linkageCells = LinkageCells.keep(1, null, linkageError);
}
}
try {
return (String)((CallSite)linkageCells.get()).getTarget().invokeExact(n, l);
}
catch (Throwable throwable) {
throw LinkageCells.pass(throwable);
}
}
/**
 * Cell 2 is filled the same way as cell 0, for the handle that builds the call site used by
 * invokeSite.
 */
private static MethodHandle siteBootstrapHandle() {
LinkageCells linkageCells = LinkageCells.cells.get(2);
if (linkageCells == null) {
try {
linkageCells = LinkageCells.keep(2, MethodHandles.lookup().findStatic((Class)IndyBridge3.class, (String)"", (MethodType)IndyBridge3.siteBootstrapType()), null);
}
catch (ReflectiveOperationException reflectiveOperationException) {
linkageCells = LinkageCells.keep(2, null, LinkageCells.failure(reflectiveOperationException));
}
catch (LinkageError linkageError) {
linkageCells = LinkageCells.keep(2, null, linkageError);
}
}
return (MethodHandle)linkageCells.get();
}
/**
 * This is the signature of bootstrap.
 */
private static MethodType siteBootstrapType() {
Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, classArray);
}
private static MethodType siteTargetType() {
Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
return MethodType.methodType(String.class, classArray);
}
/**
 * An immutable pair of a result or the error from producing it. Three cells back indexes 0 to 2.
 */
private static final class LinkageCells {
static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<>(3);
final Object value;
final LinkageError error;
LinkageCells(Object object, LinkageError linkageError) {
this.value = object;
this.error = linkageError;
}
/**
 * Only the first compareAndSet wins. The returned cell may come from another thread, so racing
 * callers all share one result.
 */
static LinkageCells keep(int indyIndex, Object object, LinkageError linkageError) {
cells.compareAndSet(indyIndex, null, new LinkageCells(object, linkageError));
return cells.get(indyIndex);
}
Object get() {
if (this.error != null) {
throw this.error;
}
return this.value;
}
/**
 * objectArray is lookup, name and type, so index 2 is the requested type that the new site's
 * target must match. Errors propagate unchanged; other throwables are wrapped in
 * BootstrapMethodError.
 */
static Object site(MethodHandle methodHandle, Object ... objectArray) {
try {
Object object = methodHandle.invokeWithArguments(objectArray);
if (!(object instanceof CallSite)) {
throw new ClassCastException();
}
if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
throw new WrongMethodTypeException();
}
return object;
}
catch (Error error) {
throw error;
}
catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}
static Object constant(MethodHandle methodHandle, Object ... objectArray) {
try {
if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class)((Class)objectArray[2])).invoke(methodHandle.invokeWithArguments(objectArray));
}
catch (Error error) {
throw error;
}
catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}
/**
 * A LinkageError cause is returned as is. Otherwise the exception maps to the matching error,
 * IncompatibleClassChangeError by default, with the original cause kept, or the exception itself
 * when there is none.
 */
static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
if (reflectiveOperationException.getCause() instanceof LinkageError) {
return (LinkageError)reflectiveOperationException.getCause();
}
LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
if (reflectiveOperationException instanceof java.lang.IllegalAccessException) {
linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
}
if (reflectiveOperationException instanceof NoSuchMethodException) {
linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
}
if (reflectiveOperationException instanceof NoSuchFieldException) {
linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
}
linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
return linkageError;
}
/**
 * Rethrows unchanged, like sneakyThrow.
 */
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T)throwable;
}
}
}
