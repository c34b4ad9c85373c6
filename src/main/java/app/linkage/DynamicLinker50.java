/*
 * Resolves fields and methods from packed numeric ids at run time and binds them to mutable call
 * sites. bootstrap gives each site a first target that funnels through linkAndInvoke, which reads
 * the site's trailing long argument, decodes its slot with decodeCacheIndex, finds the member with
 * findField or findMethod, swaps in a direct handle and performs the first call. The static tables
 * vals and names are shared per-slot caches: a slot starts as a String, gets its decoded text in
 * names, and then holds the resolved Class, Field or Method in vals. CallLinkage memoizes three
 * lazily built handles and call sites, failures included. initialize registers a handler class
 * under a string produced through linkString.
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

public class DynamicLinker50 extends BaseLinker{
   
    /**
     * Per-slot cache: a String means the slot is unresolved; after lookup the slot holds the
     * resolved Class, Field or Method instead.
     */
    private static final Object[] vals = new Object[5];
    /**
     * Decoded text for each slot; a non-null entry means decodeCacheIndex has already run for that
     * slot and will not XOR it again.
     */
    private static final String[] names = new String[5];
   
    static
    {
        // The tables must be filled before any decodeCacheIndex, loadClass or find call reads
        // them.
        initTables();
    }
    public DynamicLinker50()
    {
        super(LinkerGroup.MAIN);
    }
    /**
     * Matches only fields declared directly on owner, by exact name and identical type, and
     * returns null when none match, so callers must walk supertypes themselves.
     */
    private static Field findDeclaredField(Class<?> owner,String name,Class<?> argumentType){
      Field []ds = owner.getDeclaredFields();
      for(Field method:ds){
          if(method.getName().equals(name) && method.getType() == argumentType){
             return method;
          }
      }
      return null;
    }
    /**
     * Returns the first declared method with the same name, the identical return type, and
     * parameter types identical position by position; argTypes must hold at least argCount
     * entries. Inherited methods are not seen here.
     */
    private static Method findDeclaredMethod(Class<?> owner,String name,Class<?> returnType,int argCount,Class<?>[] argTypes){
      Method []ms = owner.getDeclaredMethods();
         for(Method method:ms){
             if(method.getName().equals(name) && method.getReturnType() == returnType){
                Class<?> []types = method.getParameterTypes();
                if(types.length == argCount){
                   boolean match = true;
                      for(int i=0;i<argCount;i++){
                          if(types[i] != argTypes[i]){
                             match = false;
                             break;
                             }
                          }
                      if(!match){
                         continue;
                         }
                       return method;
                        }
                   }
            }
         return null;
      }
   
    private static MethodHandle createMemberHandle(MethodHandles.Lookup lookup,
            MutableCallSite callSite, String info, MethodType type,
            long encodedClassName) {
        // The first character of info selects the handle kind: 'j', 'e', 'í' and 'µ' give an
        // instance getter, instance setter, static getter and static setter; 'M' and 'q' give
        // virtual and static method handles; any other character gives a special handle.
        char type0 = info.charAt(0);
        Field field = null;
        Method method = null;
        try {
        MethodHandle methodHandle = null;
        if(type0 == 'j' || type0 == 'e' || type0 == 'í' || type0 == 'µ'){
           field = findField(encodedClassName);
           Class<?> locClass = field.getDeclaringClass();
           String fieldName = field.getName();
           Class<?> returnType = field.getType();
           if(type0=='j'){
              methodHandle = lookup.findGetter(locClass,fieldName,returnType);
              }
           else if(type0=='e'){
                   methodHandle = lookup.findSetter(locClass,fieldName,returnType);
                   }
           else if(type0=='í'){
                   methodHandle = lookup.findStaticGetter(locClass,fieldName,returnType);
                   }
            else{
                   methodHandle = lookup.findStaticSetter(locClass,fieldName,returnType);
                 }
          }
         else{
             method = findMethod(encodedClassName);
             Class<?> locClass = method.getDeclaringClass();
             String methodName = method.getName();
             MethodType methodType = MethodType.methodType(method.getReturnType(),method.getParameterTypes());
             if(type0=='M'){
                methodHandle = lookup.findVirtual(locClass,methodName,methodType);
                }
             else if(type0 == 'q'){
                 methodHandle = lookup.findStatic(locClass,methodName, methodType);
                 }
             else{
                // Uses the declaring class as the special caller, so the handle binds to that
                // class's own implementation rather than dispatching virtually.
                methodHandle = lookup.findSpecial(locClass,methodName,methodType,locClass);
                 }
            }
         // The call site's last parameter is the packed long id, which the member does not take;
         // dropping it there lets the handle accept the site's full argument list. For a site
         // (Object, long), a getter taking one Object becomes (Object, long).
         MethodHandle result = MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
         return (result);
         }
         catch (Exception ex) {
                 // The message names whichever of field or method was found before the failure, or
                 // " null " if neither was resolved.
                 StringBuilder message = new StringBuilder();
                 message.append(ex.getClass().getName()).append(" : ").append(field!=null?field.toString():(method!=null?method.toString():" null ")).append(" : ").append(ex.toString());
                 throw new java.lang.RuntimeException(message.toString());
          }
        }
   
    private static CallSite bootstrap(MethodHandles.Lookup lookup,
            String info, MethodType type) {
        // Each site starts with a generic target and is relinked on its first call, so the site
        // must be mutable.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
           // Gathers every site argument into one Object[] and prepends lookup, site, info and
           // type, matching invokeType's (Lookup, MutableCallSite, String, MethodType, Object[])
           // shape.
           MethodHandle base = invokeHandle().asCollector(Object[].class, type.parameterCount());
           MethodHandle target = MethodHandles.insertArguments(base,
                      0, lookup, callSite, info, type);
           // Casts the generic Object-typed handle to the exact site type so setTarget accepts it;
           // primitives are boxed and unboxed as needed.
           target = MethodHandles.explicitCastArguments(target, type);
           callSite.setTarget(target);
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append("").append(" : ").append(info).append(" : ").append(type.toString());
            throw new java.lang.RuntimeException(message.toString(), ex);
        }
        return callSite;
    }
    private static Object linkAndInvoke(MethodHandles.Lookup lookup,
            MutableCallSite callSite, String info, MethodType type, Object[] args) {
        try{
        // The packed id is always the last element of args, which is why createMemberHandle drops
        // the site's last parameter.
        MethodHandle methodHandle = createMemberHandle(lookup, callSite,  info, type,   ((Long) args[args.length -1]).longValue());
        // Later calls through this site go straight to the member handle and no longer reach this
        // method.
        callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
        // Spreads over all args, including the trailing long, because the dropped parameter still
        // has to be supplied for this first call.
        methodHandle = methodHandle.asSpreader(Object[].class, args.length);
        return methodHandle.invoke(args);
       }
        catch(Throwable th){
                // Passes the original throwable on unchanged, so checked exceptions from the
                // member reach the caller without wrapping.
                throw rethrow(th);
        }
       }
   
        @Override
        public void initialize() {
            linkSite();
            }
   
    private static int decodeCacheIndex(long encodedClassName){
        // The top 18 bits give the slot in vals and names.
        int val = (int)(encodedClassName>>>46L);//cache slot in the high bits
        if(names[val] != null){
           return val;//already parsed
          }
        Object ref = vals[val];
        if(!(ref instanceof String)){
           return val;//value cached
          }
        // Bits 42 to 47 choose one of 64 keys from the table below.
        int modify = (int)((encodedClassName>>>42L)&63);//xor mod 6bit
        int key = 0;
        switch(modify){
           case 0: key = 17;break;
           case 1: key = 51;break;
           case 2: key = 32;break;
           case 3: key = 54;break;
           case 4: key = 43;break;
           case 5: key = 29;break;
           case 6: key = 12;break;
           case 7: key = 28;break;
           case 8: key = 58;break;
           case 9: key = 5;break;
           case 10: key = 10;break;
           case 11: key = 7;break;
           case 12: key = 38;break;
           case 13: key = 56;break;
           case 14: key = 0;break;
           case 15: key = 18;break;
           case 16: key = 35;break;
           case 17: key = 24;break;
           case 18: key = 31;break;
           case 19: key = 57;break;
           case 20: key = 9;break;
           case 21: key = 55;break;
           case 22: key = 1;break;
           case 23: key = 50;break;
           case 24: key = 53;break;
           case 25: key = 22;break;
           case 26: key = 4;break;
           case 27: key = 48;break;
           case 28: key = 47;break;
           case 29: key = 33;break;
           case 30: key = 40;break;
           case 31: key = 61;break;
           case 32: key = 13;break;
           case 33: key = 46;break;
           case 34: key = 52;break;
           case 35: key = 16;break;
           case 36: key = 6;break;
           case 37: key = 15;break;
           case 38: key = 49;break;
           case 39: key = 11;break;
           case 40: key = 14;break;
           case 41: key = 27;break;
           case 42: key = 20;break;
           case 43: key = 42;break;
           case 44: key = 19;break;
           case 45: key = 3;break;
           case 46: key = 60;break;
           case 47: key = 21;break;
           case 48: key = 59;break;
           case 49: key = 62;break;
           case 50: key = 30;break;
           case 51: key = 39;break;
           case 52: key = 8;break;
           case 53: key = 44;break;
           case 54: key = 2;break;
           case 55: key = 25;break;
           case 56: key = 26;break;
           case 57: key = 23;break;
           case 58: key = 63;break;
           case 59: key = 36;break;
           case 60: key = 41;break;
           case 61: key = 34;break;
           case 62: key = 45;break;
           default: key = 37;break;
           }
        // Six 7-bit groups from the low 42 bits, highest group first, each reduced by key and
        // wrapped into 0..127. A group of 10 with key 17 gives 10-17 = -7, then -7+128 = 121.
        int index = 0;
        int []keyArray = new int[6];
        for(int i=0;i<6;i++){
            index = (int)((encodedClassName>>>(7*(5-i)))&127)-key;
            if(index<0){
               index +=128;//wrap into 0..127
               }
            keyArray[i] = index;
            }
        char []chars = ((String) ref).toCharArray();
        // The six values are applied in rotation, so char 6 reuses the first value; a zero value
        // stops the XOR there and leaves the remaining chars as stored.
        for(int i=0;i<chars.length;i++){
             int k = keyArray[i%keyArray.length];
             if(k==0){
                break;
                }
             chars[i] ^= k;//decrypt char
            }
            // Caching the decoded text makes later calls return early through the names check
            // above.
            names[val] = new String(chars);
            return val;
        }
   
    /**
     * Resolves a field for a packed id; the result is cached in vals, so later calls return the
     * Field without parsing or searching.
     */
    private static Field findField(long encodedClassName){
        int index = decodeCacheIndex(encodedClassName);
        Object ref = vals[index];
        if(!(ref instanceof String)){
           return (Field)(ref);
           }
        // owner, name and type separated by '\b'; class ids in base 36
        String info = names[index];
        // Layout is owner id, '\b', field name, '\b', type id; both ids are base-36 packed longs
        // resolved through loadClass.
        int startNum = info.indexOf(8);
        long endNum = Long.parseLong(info.substring(0,startNum),36);
        Class<?> owner = loadClass(endNum);
        int endIndex = info.indexOf(8,startNum+1);
        String name = info.substring(startNum+1,endIndex);
        startNum = endIndex;
        endNum = Long.parseLong(info.substring(startNum+1),36);
        Class<?> argumentType = loadClass(endNum);
        Class<?> curClass = owner;
        Field method = null;
        // At each level of the class chain the class's own fields are checked first, then each
        // interface and its super-interfaces, depth-first.
        while(true){
              method = findDeclaredField(curClass,name,argumentType);
              if(method != null){
                 vals[index] = method;
                 return method;
                }
              Class<?> []is = curClass.getInterfaces();
              if(is != null){
                 for(int i=0;i<is.length;i++){
                     method = findFieldInInterfaces(is[i],name,argumentType);
                     if(method != null){
                        vals[index] = method;
                        return method;
                       }
                   }
                }
              // The walk stops only once java.lang.Object has been searched, after which the
              // lookup fails with a RuntimeException.
              if(curClass.getName().equals("java.lang.Object")){
                 break;
                 }
              curClass = curClass.getSuperclass();
              // An owner with no superclass, such as an interface, continues from a class loaded
              // for a fixed id rather than ending the walk.
              if(curClass == null){
                 curClass = loadClass(216393813686347L);
                 }
          }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ");
        sb.append(owner.getName()).append(' ');
        sb.append(argumentType.getName()).append(' ').append(name);
        throw new java.lang.RuntimeException(sb.toString());
        }
   
    /**
     * Resolves a method for a packed id in two passes: the class chain's declared methods, then
     * the interfaces of each class in the chain; the Method is cached in vals.
     */
    private static Method findMethod(long encodedClassName){
        int index = decodeCacheIndex(encodedClassName);
        Object ref = vals[index];
        if(!(ref instanceof String)){
           return (Method)(ref);
          }
        // owner, name, parameter types and return type separated by '\b'
        String info = names[index];
        int startNum = info.indexOf(8);
        long endNum = Long.parseLong(info.substring(0,startNum),36);
        Class<?> owner = loadClass(endNum);
        int endIndex = info.indexOf(8,startNum+1);
        String name = info.substring(startNum+1,endIndex);
        startNum = endIndex;
        endIndex = startNum+1;
        int c = 0;
        // Counts the delimiters after the name, one for each type entry, including the return
        // type.
        while((endIndex=info.indexOf(8,endIndex))>-1){
                c++;//count type entries
                endIndex++;
              }
        int argCount = c-1;
        Class<?>[] argTypes = new Class<?>[argCount];
        Class<?> returnType = null;
        startNum = startNum+1;
        // Every entry is loaded into returnType; only the first argCount are also kept as
        // parameters, so the last one loaded stays as the return type.
        for(int i=0;i<c;i++){
            endIndex = info.indexOf(8,startNum);
            endNum = Long.parseLong(info.substring(startNum,endIndex),36);
            returnType = loadClass(endNum);
            if(i<argCount){
               argTypes[i] = returnType;
               }
            startNum = endIndex+1;
         }
        Class<?> curClass = owner;
        Method method = null;
        while(true){
              method = findDeclaredMethod(curClass,name,returnType,argCount,argTypes);
              if(method != null){
                 vals[index] = method;
                 return method;
               }
              if(curClass.getName().equals("java.lang.Object")){
                 break;
                 }
              curClass = curClass.getSuperclass();
              // In the first pass a missing superclass ends the search after loading a class for a
              // fixed id, without searching that class's methods.
              if(curClass == null){
                 curClass = loadClass(216393813686347L);
                 break;
               }
          }
        // The second pass restarts at owner and searches interfaces recursively at each level,
        // reaching methods that are declared only on interfaces.
        curClass = owner;
        Class<?>[]is = null;
        while(true){
              is = curClass.getInterfaces();
              if(is != null){
                 for(int i=0;i<is.length;i++){
                  method = findMethodInInterfaces(is[i],name,returnType,argCount,argTypes);
                  if(method != null){
                     vals[index] = method;
                     return method;
                     }
                  }
                }
              if(curClass.getName().equals("java.lang.Object")){
                 break;
                 }
              curClass = curClass.getSuperclass();
              if(curClass == null){
                 // In this pass the walk carries on from the class loaded for the fixed id until
                 // java.lang.Object is reached.
                 curClass = loadClass(216393813686347L);
                 }
          }
        // The failure message lists the owner, return type, name and parameter types, comma
        // separated.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ");
        sb.append(owner.getName()).append(' ');
        sb.append(returnType.getName()).append(' ').append(name).append('(');
        for(int i=0;i<argCount;i++){
            sb.append(argTypes[i].getName());
            if(1+i<argCount){
               sb.append(", ");
               }
           }
        sb.append(')');
        throw new java.lang.RuntimeException(sb.toString());
        }
   
        /**
         * Depth-first search of an interface and its super-interfaces; the first match wins and
         * null means none matched anywhere below owner.
         */
        private static Field findFieldInInterfaces(Class<?> owner,String name,Class<?> argumentType){
                Field field = findDeclaredField(owner,name,argumentType);
               if(field != null){
                    return field;
                      }
                Class<?> []is = owner.getInterfaces();
                    if(is != null){
                         for(int i=0;i<is.length;i++){
                              field = findFieldInInterfaces(is[i],name,argumentType);
                              if(field != null){
                                     return field;
                                 }
                              }
                       }
                    return null;
                   }
        /**
         * Same depth-first order as findFieldInInterfaces, with findDeclaredMethod's exact
         * signature match at each interface.
         */
        private static Method findMethodInInterfaces(Class<?> owner,String name,Class<?> returnType,int argCount,Class<?>[] argTypes){ 
                Method method = findDeclaredMethod(owner,name,returnType,argCount,argTypes);
                if(method != null){
                    return method;
                  }
               Class<?> []is = owner.getInterfaces();
                    if(is != null){
                       for(int i=0;i<is.length;i++){
                              method = findMethodInInterfaces(is[i],name,returnType,argCount,argTypes);
                              if(method != null){
                                    return method;
                              }
                        }
                   }
                return null;
                }
        void linkSite(){
            // Passes the registry target, the handler class and a string built by linkString from
            // two packed numbers to the inherited register.
            register(AppController2.instance.getContext().registry.target, GroupPriorityHandler.class, linkString(6328, 340853429811010L));
        }
        /**
         * Slot 1 is prefilled as resolved, with both a Class and a names entry, so
         * decodeCacheIndex and loadClass return it without decoding; the other slots hold Strings
         * and resolve on first use.
         */
        private static final void initTables(){
                vals[0] = "";
                vals[1] = int.class;names[1] = "java/lang/Integer";
                vals[2] = "";
                vals[3] = "";
                vals[4] = "";
        }
    /**
     * Decodes the slot, then either returns a Class already cached there or loads one by its
     * decoded name and caches it.
     */
    private static Class<?> loadClass(long encodedClassName){
        int index = decodeCacheIndex(encodedClassName);
        Object obj = vals[index];
        Class<?> value = null;
        try{   
        if(obj instanceof String){
            value = Class.forName(names[index]);
            vals[index] = value;
            return value;
        }
        }
        catch(Exception ex){
               // Loading failures are rethrown as an unchecked RuntimeException carrying only the
               // original exception's text.
               throw new RuntimeException(ex.toString());
         }
        value = ((Class<?>)obj);
        return value;
        }
        /**
         * The unchecked cast lets a checked Throwable escape without being declared; the
         * RuntimeException return type lets callers write throw rethrow(x).
         */
        static private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
            throw (T) x;
          }

/**
 * A memo cell holding either a value or the LinkageError raised while producing it.
 */
private static final class CallLinkage {
/**
 * Slot 0 caches the invoke handle, slot 1 the linkString call site and slot 2 the bootstrap
 * handle.
 */
static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

final Object value;

final LinkageError error;

CallLinkage(final Object value, final LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * Only the first stored cell wins; racing threads that also computed one get the winner back, so
 * every caller sees the same value or error.
 */
static CallLinkage keep(int cursor, Object value, LinkageError error) {
cells.compareAndSet(cursor, null, new CallLinkage(value, error));
return cells.get(cursor);
}

/**
 * A cached failure is thrown again on every access instead of being retried.
 */
Object get() {
if (error != null) {
throw error;
}
return value;
}

/**
 * Runs a bootstrap handle and checks its result like a JVM bootstrap: it must be a CallSite whose
 * target type equals arguments[2]; errors pass through unchanged and anything else becomes a
 * BootstrapMethodError.
 */
static Object site(MethodHandle linkage, Object... arguments) {
try {
Object value = linkage.invokeWithArguments(arguments);
if (!(value instanceof CallSite)) {
throw new ClassCastException();
}
if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return value;
} catch (Error caught) {
throw caught;
} catch (Throwable caught) {
throw new BootstrapMethodError(caught);
}
}

/**
 * Requires a bootstrap of at least two parameters starting with a Lookup; the identity handle on
 * arguments[2] casts the produced value to that class.
 */
static Object constant(MethodHandle linkage, Object... arguments) {
try {
if (linkage.type().parameterCount() < 2 || linkage.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) arguments[2]).invoke(linkage.invokeWithArguments(arguments));
} catch (Error caught) {
throw caught;
} catch (Throwable caught) {
throw new BootstrapMethodError(caught);
}
}

/**
 * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause is
 * returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms,
 * and anything else to IncompatibleClassChangeError.
 */
static LinkageError failure(ReflectiveOperationException exception) {
if (exception.getCause() instanceof LinkageError) {
return (LinkageError) exception.getCause();
}
LinkageError caught = new IncompatibleClassChangeError(exception.getMessage());
if (exception instanceof IllegalAccessException) {
caught = new IllegalAccessError(exception.getMessage());
}
if (exception instanceof NoSuchMethodException) {
caught = new NoSuchMethodError(exception.getMessage());
}
if (exception instanceof NoSuchFieldException) {
caught = new NoSuchFieldError(exception.getMessage());
}
// The new error's cause is the exception's own cause when it has one, otherwise the exception
// itself.
caught.initCause(exception.getCause() == null ? exception : exception.getCause());
return caught;
}

/**
 * Same unchecked rethrow as rethrow, used by linkString.
 */
static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
throw (T) failure;
}
}

/**
 * Builds the static handle of invokeType's shape once and caches it in slot 0; lookup failures are
 * cached too and rethrown on every later call.
 */
private static MethodHandle invokeHandle() {
CallLinkage linked = CallLinkage.cells.get(0);
if (linked == null) {
try {
linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(DynamicLinker50.class, "", invokeType()), null);
} catch (ReflectiveOperationException error) {
linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
} catch (LinkageError error) {
linked = CallLinkage.keep(0, null, error);
}
}
return (MethodHandle) linked.get();
}

private static MethodType invokeType() {
final Class<?>[] types = new Class<?>[] {
MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
Object[].class,
};
return MethodType.methodType(Object.class, types);
}

/**
 * Builds the call site once through bootstrapHandle and caches it in slot 1, then calls its target
 * with the two numbers.
 */
private static String linkString(int index, long key) {
CallLinkage linked = CallLinkage.cells.get(1);
if (linked == null) {
try {
linked = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
} catch (LinkageError error) {
linked = CallLinkage.keep(1, null, error);
}
}
try {
// invokeExact requires the target's type to be exactly (int, long)String, which linkType and
// site's type check ensure.
return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
} catch (Throwable caught) {
throw CallLinkage.pass(caught);
}
}

/**
 * Caches, in slot 2, the static handle of type (Lookup, String, MethodType)CallSite that
 * linkString runs to build its call site.
 */
private static MethodHandle bootstrapHandle() {
CallLinkage linked = CallLinkage.cells.get(2);
if (linked == null) {
try {
linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker50.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException error) {
linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
} catch (LinkageError error) {
linked = CallLinkage.keep(2, null, error);
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
final Class<?>[] types = new Class<?>[] {
MethodHandles.Lookup.class, String.class, MethodType.class,
};
return MethodType.methodType(CallSite.class, types);
}

/**
 * The (int, long)String type that the linkString call site must have.
 */
private static MethodType linkType() {
final Class<?>[] types = new Class<?>[] {
int.class, long.class,
};
return MethodType.methodType(String.class, types);
}
}
