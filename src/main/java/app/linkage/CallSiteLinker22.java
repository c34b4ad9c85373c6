/*
 * Links call sites to fields and methods that are named by packed long digests and found through
 * reflection. invokeSite lazily builds a call site by running bootstrap through CallLinkage.
 * bootstrap gives a MutableCallSite a first target that routes every call to a handle of
 * bootstrapAndInvoke's shape. That handle resolves the real member from the call's trailing
 * digest, relinks the site to it and runs it. Resolution goes through decodeName, resolveClass,
 * resolveField and resolveMethod, which share the static resolved and strings tables and replace
 * each String slot with its Class, Field or Method once found.
 */
package app.linkage;

import app.EntityFactory;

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

public class CallSiteLinker22 extends BaseLinker {
   
      
   /**
    * Per-index cache shared by every resolver: a slot holding a String is still unresolved, and
    * once resolved it holds the Class, Field or Method instead, so the instanceof String test is
    * how each resolver decides whether work remains. Its length of 5 bounds the valid digest
    * indexes.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Decoded text per index, filled lazily by decodeName; a non-null slot tells decodeName that
    * decoding already happened.
    */
   private static final String[] strings = new String[5];
   static {
      // Runs after both arrays above are assigned, because static initializers execute in source
      // order.
      initTables();
   }

   public CallSiteLinker22() {
      super(Constants.CALL_SITE_LINKER);
   }
   
   
   
   /**
    * Matches on the exact name, identical return type and identical parameter types in order,
    * looking only at methods declared on c itself, never inherited ones. It returns the first
    * match or null. Callers pass count equal to types.length.
    */
   private static Method findDeclaredMethod(Class c, String name, Class returnType, int count, Class[] types){
      Method[] list = c.getDeclaredMethods();
      for( Method m : list) {
         if(m.getName().equals(name) && m.getReturnType() == returnType){
            Class[] pTypes = m.getParameterTypes();
            if(pTypes.length == count){
               boolean bad= false;
               for(int i=0;i<count;i++){
                  if(pTypes[i] != types[i]){
                     bad = true;
                     break;
                  }
               }
               if(!bad) return m;
            }
         }
      }
      return null;
   }
   
   
   /**
    * Exact name and identical type match among fields declared on c only; returns null when c
    * itself declares no such field.
    */
   private static Field findDeclaredField(Class c, String name, Class type){
     Field[] list = c.getDeclaredFields(); 
     for( Field f : list) {
       if(f.getName().equals(name) && f.getType()==type){
          return f;
       }
     }
     return null;
   }

   
   
   /**
    * Target of a call site's first invocation: the last argument is the boxed digest naming the
    * member. The resolved handle is installed as the site's target so later calls go straight to
    * the member, then the same handle is run once for this call by spreading args into it. For
    * example, a site typed (Object,long)Object resolved to a getter with shape (Object)int becomes
    * (Object,long)int, and the cast adapts it to the site's type.
    */
   private static Object bootstrapAndInvoke(Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args)  {
     try {
      MethodHandle mh = resolveHandle(caller, cs, name, type, (Long) args[args.length - 1]);
      // The target is set before the invocation, so the site stays relinked even if this first
      // call throws.
      cs.setTarget(MethodHandles.explicitCastArguments(mh,type));
      // The handle's arity equals type.parameterCount(), which equals args.length, so the spreader
      // consumes the whole array.
      mh = mh.asSpreader(Object[].class, args.length);
      return (Object) mh.invoke(args);
     }catch(Throwable ex){
       // The original throwable leaves unchanged, checked or not, instead of being wrapped.
       throw rethrow(ex);
     }
   }

   /**
    * The first four bootstrapAndInvoke arguments (caller, site, name, type) are bound, and the
    * site's own arguments are gathered into the trailing Object[]. explicitCastArguments then
    * boxes primitives so the chain fits the site's type exactly, as setTarget requires. Failures
    * are wrapped with the name and type in the message.
    */
   private static CallSite bootstrap(Lookup caller, String name, MethodType type) {
      MutableCallSite cs = new MutableCallSite(type);
      try {
         MethodHandle mh = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
         mh = MethodHandles.insertArguments(mh, 0, caller, cs, name, type);
         mh = MethodHandles.explicitCastArguments(mh, type);
         cs.setTarget(mh);
         return cs;
      } catch(Exception ex){
        throw new RuntimeException(" : "+name+" : "+type.toString(),ex);
      }
    }
   
   /**
    * The first char of kind picks the access: 'd' instance getter, 'Q' instance setter, 'í' static
    * getter, 'Z' static setter; otherwise a method, with 'q' virtual, 'V' static, and any other
    * char a special lookup. All lookups are checked against the caller's access rights. An empty
    * kind throws from charAt before the try.
    */
   private static MethodHandle resolveHandle(Lookup caller, MutableCallSite cs, String kind, MethodType type, long digest){
      MethodHandle handle;
      Field field = null;
      Method method = null;
      char ch = kind.charAt(0);
      try {
        if (ch == 'd' || ch == 'Q' || ch == 'í' || ch == 'Z') {
           field = resolveField(digest);
           Class owner = field.getDeclaringClass();
           String memberName = field.getName();
           Class valueType = field.getType();
           if (ch == 'd') {
             handle = caller.findGetter(owner, memberName, valueType);
           } else if (ch == 'Q') {
             handle = caller.findSetter(owner, memberName, valueType);
           } else if (ch == 'í') {
             handle = caller.findStaticGetter(owner, memberName, valueType);
           } else {
             handle = caller.findStaticSetter(owner, memberName, valueType);
           }
        } else {
           method = resolveMethod(digest);
           Class owner = method.getDeclaringClass();
           String memberName = method.getName();
           MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
           if (ch == 'q') {
             handle = caller.findVirtual(owner, memberName, methodType);
           } else if (ch == 'V') {
             handle = caller.findStatic(owner, memberName, methodType);
           } else {
             // Passing owner as the special caller requires the caller lookup to have private
             // access to owner; otherwise the lookup fails into the catch below.
             handle = caller.findSpecial(owner, memberName, methodType, owner);
           }
        }
        // Appends a long parameter in last place so the member's handle accepts and discards the
        // digest that every call through the site passes last.
        return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch(Exception ex) {
         // Only the exception's class name and text are carried into the message, together with
         // whichever member had been resolved.
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ").
            append(field != null? field.toString(): method != null ? method.toString(): " null ").
            append(" : ").append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   
      @Override
   public void register(){
             CallSiteHolder callSiteHolder = AppContext.instance.getRuntime().services.callSiteHolder;
             EntityFactory f = new EntityFactory(callSiteHolder,Entity.class);
             f.setActive(false);
             f.setTag(invokeSite(2282,324258371565749L));
             register(f);
         }
   
     
     /**
      * The index is the digest's top 18 bits and must fall in 0..4 for the tables. Text already in
      * strings returns at once; a String in resolved is XOR-decoded into strings; any other
      * resolved value leaves strings untouched. For example, a digest whose bits from 46 upward
      * read 3 selects slot 3.
      */
     private static int decodeName(long digest) {
      int index = (int)(digest >>> 46);
      if(strings[index] != null) return index;
      Object obj = resolved[index];
      if(obj instanceof String){
         // bits 42..47 of the digest select the key bias
         int sel = (int)(digest >>> 42 & 0x3f);
         int bias = 0;
         // Each bias lies in 0..63, so a 7-bit slice minus the bias stays in -63..127.
         switch(sel) {
            case 0: bias = 49; break;
            case 1: bias = 33; break;
            case 2: bias = 8; break;
            case 3: bias = 38; break;
            case 4: bias = 3; break;
            case 5: bias = 13; break;
            case 6: bias = 45; break;
            case 7: bias = 11; break;
            case 8: bias = 61; break;
            case 9: bias = 40; break;
            case 10: bias = 57; break;
            case 11: bias = 53; break;
            case 12: bias = 51; break;
            case 13: bias = 19; break;
            case 14: bias = 60; break;
            case 15: bias = 62; break;
            case 16: bias = 24; break;
            case 17: bias = 35; break;
            case 18: bias = 22; break;
            case 19: bias = 9; break;
            case 20: bias = 39; break;
            case 21: bias = 10; break;
            case 22: bias = 44; break;
            case 23: bias = 23; break;
            case 24: bias = 32; break;
            case 25: bias = 48; break;
            case 26: bias = 27; break;
            case 27: bias = 16; break;
            case 28: bias = 14; break;
            case 29: bias = 21; break;
            case 30: bias = 20; break;
            case 31: bias = 18; break;
            case 32: bias = 58; break;
            case 33: bias = 59; break;
            case 34: bias = 42; break;
            case 35: bias = 6; break;
            case 36: bias = 56; break;
            case 37: bias = 28; break;
            case 38: bias = 46; break;
            case 39: bias = 50; break;
            case 40: bias = 17; break;
            case 41: bias = 26; break;
            case 42: bias = 15; break;
            case 43: bias = 34; break;
            case 44: bias = 4; break;
            case 45: bias = 1; break;
            case 46: bias = 5; break;
            case 47: bias = 29; break;
            case 48: bias = 25; break;
            case 49: bias = 63; break;
            case 50: bias = 0; break;
            case 51: bias = 7; break;
            case 52: bias = 55; break;
            case 53: bias = 37; break;
            case 54: bias = 41; break;
            case 55: bias = 43; break;
            case 56: bias = 2; break;
            case 57: bias = 31; break;
            case 58: bias = 36; break;
            case 59: bias = 47; break;
            case 60: bias = 12; break;
            case 61: bias = 30; break;
            case 62: bias = 54; break;
            default: bias = 52;
         }
         
         // six 7-bit key values taken from the low 42 bits of the digest
         int[] keyT = new int[6];
         for(int i=0;i<6;i++){
           // Entry i takes bits 7*(5-i) through 7*(5-i)+6, so i=0 reads bits 35..41 and i=5 reads
           // bits 0..6. A negative difference wraps by adding 128: slice 5 with bias 10 gives -5,
           // stored as 123. Every key therefore lies in 0..127.
           int t =(int)( digest >>> (7 * (5 - i)) & 0x7f) - bias;
           if(t < 0) t = 128+t;
           keyT[i] = t;  
         }
         char[] vt = ((String)obj).toCharArray();
         // Keys repeat every six chars. The first zero key stops the loop and leaves every later
         // char as stored.
         for(int i=0;i<vt.length;i++){
            int xk = keyT[i % keyT.length];
            if(xk == 0) break;
            vt[i] = (char)(vt[i] ^ xk);
         }
         strings[index] = new String(vt);
      } 
      return index;
   }
  
  
   /**
    * The decoded text reads class digest, '\b', field name, '\b', type digest, with both digests
    * written in base 36. Each level of the search checks fields declared on the class, then its
    * interface tree, then climbs to the superclass. The found Field replaces the String in
    * resolved.
    */
   private static Field resolveField(long digest){
       int index = decodeName(digest);
       Object obj = resolved[index];
       if(obj instanceof String) {
           String vt = strings[index];
           // entries are separated by '\b'
           int k = 8;
           int p = vt.indexOf((char)k,0);
           // Base 36 parsing turns, for example, "z" into 35. The digest goes back through
           // resolveClass, so class names resolve through the same tables.
           Class onClass = resolveClass(Long.parseLong(vt.substring(0,p),36));
           int p1 = vt.indexOf((char)k,p+1);
           String fieldName = vt.substring(p+1,p1);
           p = p1;
           Class fieldClass = resolveClass(Long.parseLong(vt.substring(p+1),36));
           Class curClass = onClass;
           Field field;
           while((field = findDeclaredField(curClass, fieldName, fieldClass))==null) {
              Class[] interfaces = curClass.getInterfaces();
              if(interfaces != null){
                 for(int i=0;i<interfaces.length;i++){
                    if((field = findFieldInInterfaces(interfaces[i], fieldName, fieldClass))!= null){
                       resolved[index] = field;
                       return field;
                    }
                 }
              }
              // Reaching Object without a match is the only way this loop ends in failure.
              if(curClass.getName().equals("java.lang.Object")) {
                 StringBuffer sb = new StringBuffer();
                 sb.append("NoSuchFieldException in ").append(onClass.getName()).append(' ')
                 .append(fieldClass.getName()).append(' ').append(fieldName);
                 throw new RuntimeException(sb.toString());
              }
              // getSuperclass returns null for interfaces and primitives, and the search then
              // continues in the class named by the fixed digest.
              if((curClass = curClass.getSuperclass())==null){
                 curClass = CallSiteLinker22.resolveClass(221507214585024L);
              }
           }
           resolved[index] = field;
           return field;
       } else {
         return (Field)obj;
       }
     
   }
   
    /**
     * The decoded text reads class digest '\b' name '\b', then type digests each followed by '\b',
     * and the last of them is the return type. Declared methods are searched up the superclass
     * chain first, then the interface trees at each level from onClass upward. The found Method is
     * cached in resolved.
     */
    private static Method resolveMethod(long digest){
       int index = decodeName(digest);
       Object obj = resolved[index];
       if(obj instanceof String) {
           String vt = strings[index];
           // entries are separated by '\b'
           int k = 8;
           int p = vt.indexOf((char)k,0);
           Class onClass = resolveClass(Long.parseLong(vt.substring(0,p),36));
           int p1 = vt.indexOf((char)k,p+1);
           String methodName = vt.substring(p+1,p1);
           // count the type entries: the parameters followed by the return type
           int parCount = 0;
           p = p1;
           while((p=vt.indexOf((char)k,p+1))>-1) parCount++;
           Class[] parClass = new Class[parCount-1];
           Class retClass=null;
           p1++;
           for(int i=0;i<parCount;i++){
              p = vt.indexOf((char)k,p1);
              // retClass takes every parsed type in turn, so after the loop it holds the last one,
              // the return type.
              retClass = resolveClass(Long.parseLong(vt.substring(p1,p),36));
              if(i < parCount-1) parClass[i] = retClass;
              p1 = p+1;
           }
           Class curClass = onClass;
           Method m=null;
           while((m = findDeclaredMethod(curClass, methodName, retClass, parClass.length, parClass))==null){
              if(curClass.getName().equals("java.lang.Object")) break;
              // When the chain ends without reaching Object, the fixed-digest class is resolved
              // but this loop stops without searching it.
              if((curClass = curClass.getSuperclass())==null){
                 curClass = CallSiteLinker22.resolveClass(221507214585024L);
                 break;
              }
           }
           if(m != null){
             resolved[index] = m;
             return m;
           } else {
              curClass = onClass;
              while(true) {
                 Class[] interfaces = curClass.getInterfaces();
                 if(interfaces != null){
                    for(int i=0;i<interfaces.length;i++){
                       if((m = findMethodInInterfaces(interfaces[i], methodName, retClass, parClass.length, parClass))!= null){
                          resolved[index] = m;
                          return m;
                       }
                    }
                 }
                 if(curClass.getName().equals("java.lang.Object")) {
                    break;
                 }
                 if((curClass = curClass.getSuperclass())==null){
                    curClass = CallSiteLinker22.resolveClass(221507214585024L);
                 }
              }
              // Reached only after the interface search has run up to Object without a match.
              StringBuffer sb = new StringBuffer();
              sb.append("NoSuchMethodException in ").append(onClass.getName()).append(' ')
                 .append(retClass.getName()).append(' ').append(methodName).append('(');
              for(int i=0;i<parClass.length;i++){
                 sb.append(parClass[i].getName());
                 if(i+1<parClass.length) sb.append(", ");
              }
              sb.append(')');
              throw new RuntimeException(sb.toString());
           }
       } else {
         return (Method)obj;
       }
     
   }
    
   /**
    * Depth-first over the interface tree: the interface's own fields first, then each
    * superinterface in declaration order, with the first match winning.
    */
   private static Field findFieldInInterfaces(Class curClass, String name, Class fieldClass){
      Field field;
      if((field = findDeclaredField(curClass, name, fieldClass)) != null ){
            return field;
      } 
      Class[] interfaces = curClass.getInterfaces();
      if(interfaces != null){
         for(int i=0;i<interfaces.length;i++){
            if((field = findFieldInInterfaces(interfaces[i], name, fieldClass))!= null){
               return field;
            }
         }
      }
      return null;
  }    
   
   /**
    * Same depth-first order as findFieldInInterfaces, using the exact method match of
    * findDeclaredMethod.
    */
   private static Method findMethodInInterfaces(Class curClass, String name, Class retClass,int parCount, Class[] parClass) {
      Method m;
      if((m = findDeclaredMethod(curClass, name, retClass, parCount, parClass)) != null ){
         return m;
      } 
      Class[] interfaces = curClass.getInterfaces();
      if(interfaces != null){
         for(int i=0;i<interfaces.length;i++){
            if((m = findMethodInInterfaces(interfaces[i], name, retClass,parCount,parClass))!= null){
               return m;
            }
         }
      }
      return null;
   }   
   
   private static void initTables(){
     // String slots mark entries still to be decoded and resolved. Slot 1 is preset to int with
     // its text filled in, so decodeName returns early and resolveClass returns int without
     // Class.forName.
     resolved[0]="";resolved[1]=Integer.TYPE;strings[1]="java/lang/Integer";resolved[2]="";resolved[3]="";resolved[4]="";
   }
   
  private static Class resolveClass(long digest){
       Object obj = null;
       // The first decodeName call does the decoding; the two later calls on the same digest
       // return early through the strings check.
       obj = resolved[decodeName(digest)];
       if(obj instanceof String) try {
           Class c = Class.forName(strings[decodeName(digest)]);
           resolved[decodeName(digest)] = c;
           return c;
        } catch(Exception ex){
           // Only the exception's text survives in the runtime exception.
           throw new RuntimeException(ex.toString());
        } else {
         return (Class)obj;
       }
     
   }
   
   
   
   /**
    * The cast to T is erased at run time, so any throwable escapes undeclared. Returning
    * RuntimeException lets callers write "throw rethrow(ex)".
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
     throw (T) ex;
   }


  /**
   * Cell 0 keeps either the handle or the LinkageError raised while finding it. A stored failure
   * is thrown again on every later call through get.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage linkage = CallLinkage.cells.get(0);
    if (linkage == null) try {
      linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker22.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException tx) {
      linkage = CallLinkage.keep(0, null, CallLinkage.failure(tx));
    } catch (LinkageError bx) {
      linkage = CallLinkage.keep(0, null, bx);
    }
    return (MethodHandle) linkage.get();
  }
                                                        
  /**
   * Matches the parameter list and Object return of bootstrapAndInvoke.
   */
  private static MethodType bootstrapType() {
    Class<?>[] ptypes = new Class<?>[] {
      Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    };
    return MethodType.methodType(Object.class, ptypes);
  }
                                                        
  /**
   * Cell 1 keeps the call site made by running the site bootstrap handle with this class's lookup,
   * an empty name and siteType(). Later calls reuse that site.
   */
  private static String invokeSite(int p0, long p1) {
    CallLinkage linkage = CallLinkage.cells.get(1);
    if (linkage == null) try {
      linkage = CallLinkage.keep(1, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
    } catch (LinkageError lx) {
      linkage = CallLinkage.keep(1, null, lx);
    }
    CallSite site = (CallSite) linkage.get();
    try {
      // invokeExact needs the call's static type (int,long)String to equal the target's type
      // exactly, which CallLinkage.site checked against siteType() when the site was built.
      return (String) site.getTarget().invokeExact(p0, p1);
    } catch (Throwable tx) {
      throw CallLinkage.pass(tx);
    }
  }
  /**
   * Cell 2 keeps the handle whose type, from siteBootstrapType, matches bootstrap's
   * (Lookup,String,MethodType)CallSite signature.
   */
  private static MethodHandle siteBootstrapHandle() {
    CallLinkage linkage = CallLinkage.cells.get(2);
    if (linkage == null) try {
      linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker22.class, "", siteBootstrapType()), null);
    } catch (ReflectiveOperationException tx) {
      linkage = CallLinkage.keep(2, null, CallLinkage.failure(tx));
    } catch (LinkageError bx) {
      linkage = CallLinkage.keep(2, null, bx);
    }
    return (MethodHandle) linkage.get();
  }
  private static MethodType siteBootstrapType() {
    Class<?>[] ptypes = new Class<?>[] {
      Lookup.class, String.class, MethodType.class
    };
    return MethodType.methodType(CallSite.class, ptypes);
  }
  private static MethodType siteType() {
    Class<?>[] ptypes = new Class<?>[] {
      int.class, long.class
    };
    return MethodType.methodType(String.class, ptypes);
  }
    
  /**
   * Holds a linked object or the LinkageError from linking it. cells slot 0 holds the bootstrap
   * handle, slot 1 the invokeSite call site and slot 2 the site bootstrap handle.
   */
  private static final class CallLinkage {
  static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
  final Object obj;
  final LinkageError failure;
  CallLinkage(Object obj, LinkageError failure) {
    this.obj = obj;
    this.failure = failure;
                                                        }
  static CallLinkage keep(int index, Object obj, LinkageError failure) {
    // Compare-and-set from null means that under a race the first stored value wins, and every
    // caller gets that value back instead of its own.
    cells.compareAndSet(index, null, new CallLinkage(obj, failure));
    return cells.get(index);
                                                        }
  Object get() {
    if (failure != null) throw failure;
    return obj;
                                                        }
  /**
   * The bootstrap result must be a CallSite whose target type equals args[2], the requested
   * MethodType. Errors pass through unchanged, and any other throwable is wrapped in
   * BootstrapMethodError.
   */
  static Object site(MethodHandle bsm, Object... args) {
    try {
      Object value = bsm.invokeWithArguments(args);
      if (!(value instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
      return value;
    } catch (Error e) {
      throw e;
    } catch (Throwable tx) {
      throw new BootstrapMethodError(tx);
                                                        }
                                                        }
  static Object constant(MethodHandle bsm, Object... args) {
    try {
      if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != Lookup.class) {
        throw new BootstrapMethodError();
                                                        }
      return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
                                                        } catch (Error e) {
      throw e;
    } catch (Throwable tx) {
      throw new BootstrapMethodError(tx);
                                                        }
                                                        }
  /**
   * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
   * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
   * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is rx's own
   * cause when present, else rx.
   */
  static LinkageError failure(ReflectiveOperationException rx) {
    LinkageError link = new IncompatibleClassChangeError(rx.getMessage());
    if (rx.getCause() instanceof LinkageError) {
      return (LinkageError) rx.getCause();
                                                        }
    if (rx instanceof IllegalAccessException) link = new IllegalAccessError(rx.getMessage());
    if (rx instanceof NoSuchMethodException) link = new NoSuchMethodError(rx.getMessage());
    if (rx instanceof NoSuchFieldException) link = new NoSuchFieldError(rx.getMessage());
    link.initCause(rx.getCause() == null ? rx : rx.getCause());
    return link;
                                                        }
  /**
   * Same erased-cast rethrow as the outer class's rethrow, used by invokeSite.
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable tx) throws T {
    throw (T) tx;
  }
                                                        } 
  
}
