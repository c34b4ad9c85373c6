/*
 * Looks up fields and methods reflectively from packed identifiers and binds them to method
 * handles behind dynamically linked call sites. A 64-bit identifier's top bits select a slot in
 * two parallel five-entry tables: cache holds either an unresolved String or the resolved Class,
 * Field or Method, and names holds the readable text once decodeIndex has produced it.
 * resolveClass, resolveField and resolveMethod parse that text, search the class hierarchy and
 * overwrite the cache slot, so each slot is resolved only once. bootstrap creates a
 * MutableCallSite whose first call links the real handle and then rebinds the site to it. Linkage
 * lazily stores bootstrap handles and call sites, or the error that creating them raised.
 */
package app;

import app.linkage.*;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Command{
  
  /**
   * Raw list whose elements broadcast casts to DynamicCallSites; the only code shown that adds to
   * it is addListener.
   */
  private java.util.ArrayList listeners=new java.util.ArrayList();
  /**
   * A String entry marks a slot not yet resolved, and resolution replaces it in place; initTables
   * seeds every slot, so no entry starts out null.
   */
  private static final Object[] cache=new Object[5];
  private static final String[] names=new String[5];
  
  static {
    // This has to run before any lookup, and it can because cache and names are declared, and so
    // created, above this block.
    initTables();
  }
  
  // names[hash] holds "ownerId\bfieldName\btypeId", the ids being base-36 class references
  private static Field resolveField(long ident) {
    Field result;
    Class decl, fieldtype, cl;
    Class[] interfaces;
    String fname,ident_;
    int hash,idx,oc,cc;
    Object cached;
    // Decoding first is what fills names[hash]; the String check below only tells whether the
    // Field is already cached.
    hash=decodeIndex(ident);
    cached=Command.cache[hash];
    // The text holds the owner id, a '\b', the field name, another '\b' and the type id; the ids
    // are parsed as base-36 longs and resolved through the same tables.
    if(cached instanceof String) {
      ident_=Command.names[hash];
      oc=ident_.indexOf('\b');
      decl=resolveClass(Long.parseLong(ident_.substring(0,oc),36));
      oc++;
      cc=ident_.indexOf('\b',oc);
      fname=ident_.substring(oc,cc);
      cc++;
      fieldtype=resolveClass(Long.parseLong(ident_.substring(cc),36));
      cl=decl;
      // The search order is the fields declared on the current class, then every interface it
      // implements searched recursively, then its superclass, until java.lang.Object has been
      // checked.
      while(true) {
        if((result=findDeclaredField(cl,fname,fieldtype))!=null) {
          Command.cache[hash]=result;return result;
        }
        if((interfaces=cl.getInterfaces())!=null) {
          for(idx=0;idx<interfaces.length;idx++)
            if((result=findFieldInHierarchy(interfaces[idx],fname,fieldtype))!=null) {
              Command.cache[hash]=result;return result;
            }
        }
        // Once Object has been searched and nothing matched, the lookup fails with a message
        // giving the owner, type and field name.
        if(cl.getName().equals("java.lang.Object")) {
          StringBuffer text=new StringBuffer();
          text.append("NoSuchFieldException in ");
          text.append(decl.getName());
          text.append(' ');
          text.append(fieldtype.getName());
          text.append(' ');
          text.append(fname);
          throw new RuntimeException(text.toString());
        }
        cl=cl.getSuperclass();
        // A class with no superclass, such as an interface, falls back to the class resolved from
        // a fixed identifier, so the loop goes on.
        if(cl==null)
          cl=resolveClass(232858286167827L);
      }
    }
    return (Field)cached;
  }
  
  /**
   * Class.forName runs only while the slot still holds a String; after that the cached Class is
   * returned, and any load failure becomes a RuntimeException carrying the original message.
   */
  private static Class resolveClass(long ident) {
    Class result=null;
    int hash;
    Object o;
    hash=decodeIndex(ident);
    o=Command.cache[hash];
    try {
      if(o instanceof String) {
        result=Class.forName(Command.names[hash]);
        Command.cache[hash]=result;
        return result;
      }
    } catch(Exception except) {
      throw new RuntimeException(except.toString());
    }
    return (Class)o;
  }
  
  /**
   * Depth-first search: the class's own declared fields first, then each superinterface in turn.
   * It returns null rather than throwing so the caller can carry on up the superclass chain.
   */
  private static Field findFieldInHierarchy(Class known,String fname,Class ftype) {
    Field test=findDeclaredField(known,fname,ftype);
    if(test!=null)
      return test;
    Class[] supers=known.getInterfaces();
    if(supers!=null)
      for(int i=0;i<supers.length;i++) {
        test=findFieldInHierarchy(supers[i],fname,ftype);
        if(test!=null)
          return test;
      }
    return null;
  }
  
  /**
   * Same depth-first interface walk as findFieldInHierarchy, but it matches on name, exact return
   * type and exact parameter types.
   */
  private static Method findMethodInHierarchy(Class known,String fname,Class fret,int count,Class[] params) {
    Method test=findDeclaredMethod(known,fname,fret,count,params);
    if(test!=null)
      return test;
    Class[] supers=known.getInterfaces();
    if(supers!=null)
      for(int i=0;i<supers.length;i++){
        test=findMethodInHierarchy(supers[i],fname,fret,count,params);
        if(test!=null) return test;
      }
    return null;
  }
  
  public void broadcast(String msg) {
    // The suffix comes from a dynamically linked call site keyed by the index and long given; each
    // listener gets the message with a suffix from a second site.
    System.out.println(msg+concatFirst(1043,318614849265166L));
    for(int idx=0;idx<listeners.size();idx++) {
      ((DynamicCallSites)listeners.get(idx)).emit(msg+concatSecond(1044,318614849265166L));
    }
  }
  
  // names[hash] holds "ownerId\bmethodName\bparamId\b...\breturnId\b", the last id being the return type
  private static Method resolveMethod(long ident) {
    Method result;
    Class decl, mret, cl;
    Class[] interfaces, argt;
    int hash, oc, cc, idx, count, args, tmp;
    String ident_, mname, text;
    StringBuffer buffer;
    Object cached;
    // As in resolveField, decodeIndex must run before names[hash] is read.
    hash=decodeIndex(ident);
    cached=Command.cache[hash];
    if(cached instanceof String) {
      ident_=Command.names[hash];
      oc=ident_.indexOf('\b');
      decl=resolveClass(Long.parseLong(ident_.substring(0,oc),36));
      oc++;
      cc=ident_.indexOf('\b',oc);
      mname=ident_.substring(oc,cc);
      tmp=cc;
      // Counts the separators after the one that ends the name. For "o\bm\bA\bB\bR\b" the loop
      // finds three, so count is 3 and args is 2; A and B become the parameter types and R is the
      // return type.
      count=-1;
      do{
        count++;tmp++;
      } while((tmp=ident_.indexOf('\b',tmp))>-1);
      args=count-1;
      argt=new Class[args];
      mret=null;
      oc=cc+1;
      // Each id is resolved in turn into mret, and only the first args of them are kept as
      // parameters, so when the loop ends mret holds the last one, the return type.
      for(idx=0;idx<count;idx++) {
        cc=ident_.indexOf('\b',oc);
        mret=resolveClass(Long.parseLong(ident_.substring(oc,cc),36));
        if(idx<args)
          argt[idx]=mret;
        oc=cc+1;
      }
      cl=decl;
      // The first pass looks only at methods declared on the class and its superclasses.
      // Interfaces are searched in a second pass, so a class method always wins over an interface
      // one.
      while(true) {
        if((result=findDeclaredMethod(cl,mname,mret,args,argt))!=null) {
          Command.cache[hash]=result;return result;
        }
        if(cl.getName().equals("java.lang.Object"))
          break;
        if((cl=cl.getSuperclass())==null) {
          resolveClass(232858286167827L);
          break;
        }
      }
      // The second pass searches every interface of each class in the chain; if both passes find
      // nothing, the code below builds the failure message.
      cl=decl;
      while(true) {
        if((interfaces=cl.getInterfaces())!=null) {
          for(idx=0;idx<interfaces.length;idx++)
            if((result=findMethodInHierarchy(interfaces[idx],mname,mret,args,argt))!=null) {
              Command.cache[hash]=result;return result;
            }
        }
        if(cl.getName().equals("java.lang.Object"))
          break;
        if((cl=cl.getSuperclass())==null)
          cl=resolveClass(232858286167827L);
      }
      buffer=new StringBuffer();
      buffer.append("NoSuchMethodException in ");
      buffer.append(decl.getName());
      buffer.append(' ');
      buffer.append(mret.getName());
      buffer.append(' ');
      buffer.append(mname);
      buffer.append('(');
      for(idx=0;idx<args;) {
        buffer.append(argt[idx].getName());
        if(++idx<args)
          buffer.append(", ");
      }
      buffer.append(')');
      text=buffer.toString();
      throw new RuntimeException(text);
    }
    return (Method)cached;
  }
  
  private void addListener(DynamicCallSites listener)
  {
    listeners.add(listener);
  }
  
  /**
   * The name and type given here reach linkCall at the first call. The name's first character
   * picks what kind of member to bind, and the last argument is expected to be the long
   * identifier.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite result=new MutableCallSite(type);
    try {
      // The initial target packs every call argument into an Object[] and calls the linking handle
      // with caller, site, name and type put in front. explicitCastArguments makes the result fit
      // the site's exact type.
      result.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkBootstrap().asCollector(Object[].class,type.parameterCount()),0,caller,result,name,type),type));
    } catch(Exception exc) {
      throw new RuntimeException(""+" : "+name+" : "+type.toString(),exc);
    }
    return result;
  }
  
  /**
   * Turns an identifier into a direct handle for a field getter or setter, a static accessor, or a
   * virtual, static or special method. It then adds a trailing long parameter so the handle fits a
   * call site that still passes the identifier.
   */
  private static MethodHandle linkHandle(MethodHandles.Lookup caller, MutableCallSite result, String type, MethodType mtype, long ident) {
    MethodHandle target=null;
    MethodType mt;
    Class decl=null,mret;
    Field f=null;
    Method meth=null;
    String name;
    Class[] argt;
    // Opcode values 207, 110, 229 and 36 pick an instance getter, instance setter, static getter
    // or static setter. 205 picks a virtual method, 74 a static one, and any other value a special
    // (non-virtual) call on the declaring class.
    char opcode=type.charAt(0);
    try {
      if(opcode==207 || opcode==110 || opcode==229 || opcode==36) {
        f=resolveField(ident);
        decl=f.getDeclaringClass();
        name=f.getName();
        mret=f.getType();
        if(opcode==207) target=caller.findGetter(decl,name,mret);
        else if(opcode==110) target=caller.findSetter(decl,name,mret);
        else if(opcode==229) target=caller.findStaticGetter(decl,name,mret);
        else target=caller.findStaticSetter(decl,name,mret);
      } else {
        meth=resolveMethod(ident);
        decl=meth.getDeclaringClass();
        name=meth.getName();
        mret=meth.getReturnType();
        argt=meth.getParameterTypes();
        mt=MethodType.methodType(mret,argt);
        if(opcode==205) target=caller.findVirtual(decl,name,mt);
        else if(opcode==74) target=caller.findStatic(decl,name,mt);
        else target=caller.findSpecial(decl,name,mt,decl);
      }
      // For example, a getter handle of type (Owner)T becomes (Owner,long)T, which matches a site
      // that passes the identifier last; the long is then ignored.
      target=MethodHandles.dropArguments(target,mtype.parameterCount()-1,long.class);
    } catch(Exception exception) {
      StringBuilder sb=new StringBuilder();
      sb.append(String.valueOf(exception.getClass().getName()));
      sb.append(" : ");
      sb.append(String.valueOf(f!=null?f.toString():meth!=null?meth.toString():" null "));
      sb.append(" : ");
      sb.append(String.valueOf(exception.toString()));
      throw new RuntimeException(sb.toString());
    }
    return target;
  }
  
  /**
   * This runs only on a site's first call. It resolves the target, rebinds the site so later calls
   * go straight to it, and finishes the first call itself.
   */
  private static Object linkCall(MethodHandles.Lookup caller, MutableCallSite result, String type, MethodType mtype, Object[] args) {
    Object retval=null;
    MethodHandle target;
    long ident;
    try {
      // The identifier is always the last argument; if that element is not a Long, the cast fails
      // and the failure is rethrown.
      ident=((Long)args[args.length-1]).longValue();
      target=linkHandle(caller,result,type,mtype,ident);
      result.setTarget(MethodHandles.explicitCastArguments(target,mtype));
      // The target still has the trailing long parameter, so the full args array, identifier
      // included, is spread into it.
      retval=target.asSpreader(Object[].class,args.length).invoke(args);
    } catch(Throwable throwable) {throw rethrowQuietly(throwable);
      
    }
    return retval;
  }
  
  /**
   * Slot 1 is seeded with int.class directly, so resolveClass returns it without calling
   * Class.forName.
   */
  private static void initTables() {
    Object[] cache=Command.cache;
    cache[0]="";
    cache[1]=int.class;Command.names[1]="java/lang/Integer";
    cache[2]="";
    cache[3]="";
    cache[4]="";
  }
  
  /**
   * Matches on the name and on the exact field type using ==, so a field whose type is only a
   * subtype or supertype of ftype does not match.
   */
  private static Field findDeclaredField(Class known,String fname,Class ftype) {
    String fname_;
    Class ftype_;
    for(Field fields:known.getDeclaredFields()) {
      fname_=fields.getName();
      if(fname_.equals(fname)){
        ftype_=fields.getType();
        if(ftype_==ftype)
          return fields;
      }
    }
    return null;
  }
  /**
   * Returns the table slot for an identifier. The first time a slot is asked for, it also turns
   * the String held in cache into readable text in names.
   */
  private static int decodeIndex(long ident) {
  
// The top 18 bits give the slot, which has to be below 5, the length of both tables.
int i=(int)(ident>>>46);
// A non-null names entry means the slot has already been decoded, so each slot is decoded at most
// once.
if(Command.names[i] != null) return i;
Object o=Command.cache[i];
if(o instanceof String) {
int b=0;
// Bits 42 to 47 select a base value b, and each of the six 7-bit groups in the low 42 bits, minus
// b and wrapped into 0..127, gives one key value. For example, a group of 10 with b = 20 gives 10
// - 20 + 128 = 118.
switch((int)(ident>>>(15-9)*7&0x3F)) {
 case 0:b=56;break;
 case 1:b=59;break;
 case 2:b=13;break;
 case 3:b=40;break;
 case 4:b=49;break;
 case 5:b=52;break;
 case 6:b=24;break;
 case 7:b=8;break;
 case 8:b=11;break;
 case 9:b=55;break;
 case 10:b=22;break;
 case 11:b=39;break;
 case 12:b=30;break;
 case 13:b=54;break;
 case 14:b=26;break;
 case 15:b=5;break;
 case 16:b=9;break;
 case 17:b=32;break;
 case 18:b=41;break;
 case 19:b=16;break;
 case 20:b=61;break;
 case 21:b=31;break;
 case 22:b=53;break;
 case 23:b=43;break;
 case 24:b=42;break;
 case 25:b=27;break;
 case 26:b=12;break;
 case 27:b=28;break;
 case 28:b=2;break;
 case 29:b=19;break;
 case 30:b=14;break;
 case 31:b=62;break;
 case 32:b=35;break;
 case 33:b=15;break;
 case 34:b=51;break;
 case 35:b=29;break;
 case 36:b=4;break;
 case 37:b=50;break;
 case 38:b=17;break;
 case 39:b=38;break;
 case 40:b=58;break;
 case 41:b=60;break;
 case 42:b=21;break;
 case 43:b=10;break;
 case 44:b=63;break;
 case 45:b=46;break;
 case 46:b=0;break;
 case 47:b=34;break;
 case 48:b=57;break;
 case 49:b=33;break;
 case 50:b=48;break;
 case 51:b=3;break;
 case 52:b=7;break;
 case 53:b=6;break;
 case 54:b=18;break;
 case 55:b=25;break;
 case 56:b=47;break;
 case 57:b=1;break;
 case 58:b=36;break;
 case 59:b=37;break;
 case 60:b=45;break;
 case 61:b=44;break;
 case 62:b=23;break;
 default:b=20;}
int[] p=new int[6];
for(int k=0,mask=0x7F;k<6;k++) {
   int val=(int)(ident>>>7*(5-k)&mask)-b;
   if(val<0) val+=128;
   p[k]=val;
}

// XOR-decode the stored name with the six key values
char[] chars=((String)o).toCharArray();
for(int i2=0,l=chars.length;i2<l;i2++) {
   int pos=i2%p.length;
   int offs=p[pos];
   // The first zero key value stops the transform, and every character from that point on is left
   // as it was.
   if(offs==0) break;
   chars[i2]^=offs;
}
// The decoded text goes to names, while cache keeps the String until a resolver replaces it with
// the resolved object.
Command.names[i]=new String(chars);
return i;
}
return i;
  }
  /**
   * Returns the first declared method whose name, return type (by ==) and parameter list, element
   * by element, all match exactly, in the order getDeclaredMethods gives.
   */
  private static Method findDeclaredMethod(Class known,String fname,Class fret,int count,Class[] params) {
    Class mret;
    String fname_;
    Class[] margs;
    for(Method meth:known.getDeclaredMethods()) {
      fname_=meth.getName();
      if(fname_.equals(fname)) {
        mret=meth.getReturnType();
        if(mret==fret) {
          margs=meth.getParameterTypes();
          if(margs.length==count) {
            int i;
            for(i=0;i<count;i++){
              if(margs[i]!=params[i])
                break;
            }
            if(i<count)
              continue;
            return meth;
          }
        }
      }
    }
    return null;
  }
  /**
   * The handle is looked up once and stored in Linkage cell 1, and it has the same shape as
   * bootstrap (see bootstrapType). A lookup failure is stored as a LinkageError and thrown on
   * every later call.
   */
  private static MethodHandle concatBootstrap()
  {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      Linkage tmp = null;
      try
      {
        tmp = Linkage.store(1, MethodHandles.lookup().findStatic(Command.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        tmp = Linkage.store(1, null, Linkage.toLinkageError(ex));
      } catch (LinkageError error) {
        tmp = Linkage.store(1, null, error);
      }
      link = tmp;
    }

    return (MethodHandle)link.get();
  }

  private static MethodType bootstrapType()
  {
    return 
      

      MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType concatType()
  {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }

  /**
   * Cell 0 holds a call site created once through concatBootstrap. invokeExact needs the target
   * type to be exactly (int,long)String, and createCallSite has already checked that.
   */
  private static String concatFirst(int index, long key)
  {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      Linkage tmp = null;
      try
      {
        tmp = Linkage.store(0, Linkage.createCallSite(concatBootstrap(), new Object[] { MethodHandles.lookup(), "", concatType() }), null);
      } catch (LinkageError error) {
        tmp = Linkage.store(0, null, error);
      }
      link = tmp;
    }
    try
    {
      return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable x) {
      throw Linkage.rethrowUnchecked(x);
    }
  }

  /**
   * Same as concatFirst but with its own call site in cell 2, so each of the two calls in
   * broadcast is linked separately.
   */
  private static String concatSecond(int index, long key)
  {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      Linkage tmp = null;
      try
      {
        tmp = Linkage.store(2, Linkage.createCallSite(concatBootstrap(), new Object[] { MethodHandles.lookup(), "", concatType() }), null);
      } catch (LinkageError error) {
        tmp = Linkage.store(2, null, error);
      }
      link = tmp;
    }
    try
    {
      return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
    } catch (Throwable x) {
      throw Linkage.rethrowUnchecked(x);
    }
  }

  /**
   * Cell 3 holds a static handle whose type is linkType, the same parameter list as linkCall;
   * bootstrap collects the call arguments into its final Object[].
   */
  private static MethodHandle linkBootstrap()
  {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      Linkage tmp = null;
      try
      {
        tmp = Linkage.store(3, MethodHandles.lookup().findStatic(Command.class, "", linkType()), null);
      } catch (ReflectiveOperationException ex) {
        tmp = Linkage.store(3, null, Linkage.toLinkageError(ex));
      } catch (LinkageError error) {
        tmp = Linkage.store(3, null, error);
      }
      link = tmp;
    }

    return (MethodHandle)link.get();
  }

  private static MethodType linkType()
  {
    return 
      

      MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  /**
   * An immutable holder with either a value or the LinkageError from trying to create one, so a
   * failed setup fails the same way on every later call.
   */
  private static final class Linkage
  {
    final Object value;
    final LinkageError error;
    /**
     * Cells 0 and 2 hold call sites, and cells 1 and 3 hold bootstrap handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill an empty cell, and reading the cell back
     * afterwards means racing threads all use the same stored result.
     */
    static Linkage store(int index, Object compute, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(compute, error));
      return (Linkage)cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object createCallSite(MethodHandle method, Object[] args)
    {
      try {
        Object raw = method.invokeWithArguments(args);
        if (!(raw instanceof CallSite)) {
          throw new ClassCastException();
        }

        // args[2] is the MethodType requested, so a site whose target type differs is rejected
        // before anyone uses it.
        if (!((CallSite)raw).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return raw;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * It requires a handle of at least two parameters whose first is a Lookup. The result is
     * passed through identity of the class in args[2], which checks it against that type.
     */
    static Object createConstant(MethodHandle method, Object[] args)
    {
      try {
        if ((method.type().parameterCount() < 2) || (method.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(method.invokeWithArguments(args));
      }
      catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The cause is used directly if it is already a LinkageError; otherwise
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their matching
     * errors, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError toLinkageError(ReflectiveOperationException ex) {
      if ((ex.getCause() instanceof LinkageError)) {
        return (LinkageError)ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if ((ex instanceof IllegalAccessException))
        error = new IllegalAccessError(ex.getMessage());
      if ((ex instanceof NoSuchMethodException))
        error = new NoSuchMethodError(ex.getMessage());
      if ((ex instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked ones included, is thrown
     * without being wrapped. The RuntimeException return type only lets callers write throw in
     * front of the call.
     */
    static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
      throws T
    {
      throw (T) throwable;
    }
  }
  /**
   * Same unchecked rethrow as Linkage.rethrowUnchecked, used by linkCall so that exceptions from
   * the first call keep their original type.
   */
  private static <T extends Throwable> RuntimeException rethrowQuietly(Throwable t)
    throws T
  {
    throw (T) t;
  }
}
