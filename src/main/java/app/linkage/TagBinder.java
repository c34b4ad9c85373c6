/*
 * Answers whether a DOM element is handled, and parses it into a new scene entry that reuses a
 * referenced entry's shape, transform context, priority and four style properties. The strings it
 * needs come from accessors that each lazily bootstrap a call site of type (int,long)String and
 * cache it, or the LinkageError that building it raised, in one cell of CallSiteCache. A second
 * layer turns packed long keys into classes, fields and methods. decodeNameIndex XOR-decodes a
 * slot's descriptor text once, resolveField, resolveMethod and loadClass parse it, search the
 * class hierarchy and cache the result per slot. createHandle, invokeBootstrap and
 * bootstrapCallSite turn a resolved member into a MethodHandle and relink a MutableCallSite to it
 * on its first call.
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

import org.w3c.dom.Element;

/**
 * Implements ElementParser; all linking state is static, so every instance shares the same caches.
 */
public class TagBinder implements ElementParser{

    /**
     * Per-slot cache: a String means the slot is still unresolved, and after resolution it holds
     * the Class, Field or Method. Every slot index must be below 5.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded descriptor text per slot, written by decodeNameIndex; a non-null entry means the
     * slot is already decoded and is never decoded again.
     */
    private static final String[] encodedNames=new String[5];

    static{ initEncodedNames(); }
    /**
     * Resolves a field key. The descriptor reads ownerKey\bname\btypeKey. For example
     * "ab\bfoo\bcd" gives start=2, member "foo" from 3 to end=6, and a type key parsed from index
     * 7. The result is cached in the slot, so later calls just cast it.
     */
    private static Field resolveField(long s){
        int nameId=decodeNameIndex(s);
        Object tmp=resolvedCache[nameId];
        if(tmp instanceof String){
            // owner, name and type, separated by '\b'
            String desc=encodedNames[nameId];
            int start=desc.indexOf('\b');
            // Owner and type are base-36 keys fed back through loadClass, so class names share the
            // same slot cache.
            Class c1=loadClass(Long.parseLong(desc.substring(0,start),36));
            start++;
            int end=desc.indexOf('\b',start);
            String member=desc.substring(start,end);
            end++;
            Class c2=loadClass(Long.parseLong(desc.substring(end),36));
            Field tmpF;
            for(Class next=c1; true; ){
                // Only an exact name and identical type match. Declared fields are checked before
                // any interface, so a class field wins over an interface constant of the same
                // name.
                if((tmpF=findDeclaredField(next,member,c2))!=null){resolvedCache[nameId]=tmpF;return tmpF;}
                Class[] interfaces=next.getInterfaces();
                if(interfaces!=null){
                    for(int i=0; i<interfaces.length; i++){
                        // Interfaces are searched depth-first, including their super-interfaces,
                        // before moving to the superclass.
                        if((tmpF=findFieldInHierarchy(interfaces[i],member,c2))!=null){resolvedCache[nameId]=tmpF;return tmpF;}
                    }
                }
                // The walk ends once java.lang.Object has been searched without a match; the
                // message lists the owner, the type and the name.
                if(next.getName().equals("java.lang.Object")){throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(c1.getName()).append(' ').append(c2.getName()).append(' ').append(member).toString());}
                // A null superclass, as for an interface owner, is replaced by the class at a
                // fixed key, so the loop keeps climbing from there.
                if((next=next.getSuperclass())==null){next=loadClass(252247987457487L);}
            }
        }else return (Field)tmp;
    }
    /**
     * Returns the cached Class, or on first use runs Class.forName on the decoded text and stores
     * it. Slot 1 holds int.class from the start, so it is returned without any lookup.
     */
    private static Class loadClass(long s){
        int nameId=decodeNameIndex(s);
        Object tmp=resolvedCache[nameId];
        try{
            if(tmp instanceof String){
                Class tmpC=Class.forName(encodedNames[nameId]);
                resolvedCache[nameId]=tmpC;
                return tmpC;
            }
        }catch(Exception e){throw new RuntimeException(e.toString());}
        return (Class)tmp;
    }
    /**
     * Depth-first search of an interface and all its super-interfaces; returns the first exact
     * match or null.
     */
    private static Field findFieldInHierarchy(Class c,String name,Class type){
        Field f;
        if ((f=findDeclaredField(c,name,type))!=null)return f;
        Class[] cs=c.getInterfaces();
        Class[] next;
        if(cs!=null){
            next=cs;
            for(int i=0; i<next.length;i++){
              if((f=findFieldInHierarchy(cs[i],name,type))!=null)return f;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, but matching a method by name,
     * exact return type and exact parameter types.
     */
    private static Method findMethodInHierarchy(Class c,String name,Class ret, int argsCount,Class[] argsTypes){
        Method f;
        if ((f=findDeclaredMethod(c,name,ret,argsCount,argsTypes))!=null)return f;
        Class[] cs=c.getInterfaces();
        Class[] next;
        if(cs!=null){
            next=cs;
            for(int i=0; i<next.length;i++){
                if((f=findMethodInHierarchy(cs[i],name,ret,argsCount,argsTypes))!=null)return f;
            }
        }
        return null;
    }
    /**
     * Resolves a method key from ownerKey\bname\b type keys, each ending in \b, where the last
     * type is the return type. For "O\bm\bA\bR\b" the counter reaches 2, so A becomes the single
     * parameter and R the return type; a no-argument method has exactly one type.
     */
    private static Method resolveMethod(long s){
        int nameId=decodeNameIndex(s);
        Object tmp=resolvedCache[nameId];
        if(tmp instanceof String){
            String desc=encodedNames[nameId];
            int start=desc.indexOf('\b');
            Class c1=loadClass(Long.parseLong(desc.substring(0,start),36));
            start++;
            int end=desc.indexOf('\b',start);
            String member=desc.substring(start,end);
            // each type after the name ends with '\b'; the last one is the return type
            int count=-1;
            int pos=end;
            // Counts the \b separators after the name's terminator; that count is the number of
            // type keys that follow.
            do{count++;pos++;}while((pos=desc.indexOf('\b',pos))>-1);
            Class c3[]=new Class[count-1];
            Class c2=null;
            int typeStart=end+1;
            // Every type goes through c2, so after the loop c2 holds the last one, the return
            // type, while the earlier ones fill c3.
            for(int i=0; i<count; i++){
                int typeEnd=desc.indexOf('\b',typeStart);
                c2=loadClass(Long.parseLong(desc.substring(typeStart,typeEnd),36));
                if(i<c3.length){c3[i]=c2;}
                typeStart=typeEnd+1;
            }
            Method tmpF;
            Class next=c1; Class[] cs;Class[] next2;
            // First pass: declared methods of the owner and each superclass, up to
            // java.lang.Object.
            while(true){
                if ((tmpF=findDeclaredMethod(next,member,c2,c3.length,c3))!=null){resolvedCache[nameId]=tmpF; return tmpF;}
                if(next.getName().equals("java.lang.Object")){break;}
                // For an interface owner this loads the fixed-key class but breaks at once, so the
                // first pass checks only the owner itself.
                if((next=next.getSuperclass())==null){next=loadClass(252247987457487L);break; }
            }
            // Second pass restarts at the owner and searches the interfaces of each class in the
            // chain. Class methods therefore take precedence over interface methods.
            next=c1;
            while(true){
                cs=next.getInterfaces();
                if(cs!=null){
                    next2=cs;

                    for(int i=0; i<next2.length; i++){
                        if ((tmpF=findMethodInHierarchy(cs[i],member,c2,c3.length,c3))!=null){resolvedCache[nameId]=tmpF; return tmpF;}
                    }
                }
                if(next.getName().equals("java.lang.Object")){break;}
                // Here a null superclass does not end the loop; the interface search continues
                // from the fixed-key class until java.lang.Object is reached.
                if((next=next.getSuperclass())==null){next=loadClass(252247987457487L); }
            }
            StringBuffer msg=new StringBuffer().append("NoSuchMethodException in ").append(c1.getName()).append(' ').append(c2.getName()).append(' ').append(member).append('(');
            // The counter is advanced inside the body so a separator goes only between names,
            // never after the last.
            for(int i=0; i<c3.length;){msg.append(c3[i].getName());if(++i<c3.length)msg.append(", ");}
            msg.append(')');
            throw new RuntimeException(msg.toString());

        }else return (Method)tmp;
    }
    /**
     * Matches only methods declared by c itself, with identity comparison on the return type and
     * on each parameter type.
     */
    private static Method findDeclaredMethod(Class c,String name,Class returnType,int argCount,Class[] argTypes){

        for (Method m : c.getDeclaredMethods()) {
            // A mismatch breaks out of the labelled block, skipping the return and moving on to
            // the next method.
            if(m.getName().equals(name)&&m.getReturnType()==returnType&&(m.getParameterTypes().length==argCount)){wading: { for (int i=0; i<argCount; i++){if(m.getParameterTypes()[i]!=argTypes[i]){ break wading; }} return m; }
            }
        }
        return null;
    }
    /**
     * Returns the first field declared by c with this exact name and identical type, or null.
     */
    private static Field findDeclaredField(Class c,String name,Class type){
        for (Field f : c.getDeclaredFields()) {
            if(f.getName().equals(name)&&f.getType()==type){
                return f;
            }
        }
        return null;
    }
    // The top bits of the key select the slot; the rest hold the XOR key for its string.
    private static int decodeNameIndex(long s){
        // The slot is the key's bits from 46 upward, so keys must keep that value below 5.
        int v=(int)(s>>>46);
        if(encodedNames[v]!=null) return v;
        Object tmp=resolvedCache[v];
        // A slot that already holds a non-String, such as the preset int.class, needs no text and
        // is returned undecoded.
        if(!(tmp instanceof String)) return v;
        int off=0; int base=0;
        // The 6-bit selector from bits 42 to 47 picks a base. The 64 cases give each selector its
        // own base from 0 to 63, and selector 63 falls to default.
        switch ((int)(s>>>42& 63)) {
            case 0:
                base = 30;
                break;
            case 1:
                base = 16;
                break;
            case 2:
                base = 47;
                break;
            case 3:
                base = 4;
                break;
            case 4:
                base = 12;
                break;
            case 5:
                base = 31;
                break;
            case 6:
                base = 24;
                break;
            case 7:
                base = 23;
                break;
            case 8:
                base = 27;
                break;
            case 9:
                base = 0;
                break;
            case 10:
                base = 32;
                break;
            case 11:
                base = 52;
                break;
            case 12:
                base = 28;
                break;
            case 13:
                base = 41;
                break;
            case 14:
                base = 36;
                break;
            case 15:
                base = 48;
                break;
            case 16:
                base = 61;
                break;
            case 17:
                base = 22;
                break;
            case 18:
                base = 51;
                break;
            case 19:
                base = 21;
                break;
            case 20:
                base = 3;
                break;
            case 21:
                base = 43;
                break;
            case 22:
                base = 7;
                break;
            case 23:
                base = 17;
                break;
            case 24:
                base = 19;
                break;
            case 25:
                base = 40;
                break;
            case 26:
                base = 34;
                break;
            case 27:
                base = 59;
                break;
            case 28:
                base = 2;
                break;
            case 29:
                base = 33;
                break;
            case 30:
                base = 37;
                break;
            case 31:
                base = 50;
                break;
            case 32:
                base = 53;
                break;
            case 33:
                base = 6;
                break;
            case 34:
                base = 49;
                break;
            case 35:
                base = 20;
                break;
            case 36:
                base = 44;
                break;
            case 37:
                base = 39;
                break;
            case 38:
                base = 42;
                break;
            case 39:
                base = 18;
                break;
            case 40:
                base = 55;
                break;
            case 41:
                base = 11;
                break;
            case 42:
                base = 38;
                break;
            case 43:
                base = 45;
                break;
            case 44:
                base = 25;
                break;
            case 45:
                base = 5;
                break;
            case 46:
                base = 63;
                break;
            case 47:
                base = 13;
                break;
            case 48:
                base = 35;
                break;
            case 49:
                base = 10;
                break;
            case 50:
                base = 14;
                break;
            case 51:
                base = 9;
                break;
            case 52:
                base = 46;
                break;
            case 53:
                base = 15;
                break;
            case 54:
                base = 60;
                break;
            case 55:
                base = 1;
                break;
            case 56:
                base = 8;
                break;
            case 57:
                base = 62;
                break;
            case 58:
                base = 58;
                break;
            case 59:
                base = 54;
                break;
            case 60:
                base = 29;
                break;
            case 61:
                base = 57;
                break;
            case 62:
                base = 56;
                break;
            default:
                base = 26;
                break;
        }
        int offset[]=new int[6], off3=0;
        for(int i=0; i<6; i++){
            // Six 7-bit groups, read from bit 35 down to bit 0, each minus the base and wrapped
            // into 0..127. For example a group of 5 with base 30 gives -25, then 103.
            off3=(int)(s>>>(7*(5-i))&127)-base;
            offset[i]=off3 < 0 ? off3 + 128 : off3;
        }
        char[] tmpch=((String)tmp).toCharArray();
        for(int i = 0; i < tmpch.length; i++){
            // Offsets repeat cyclically over the characters, so character i uses offset i mod 6.
            off = offset[i % offset.length];
            // A zero offset ends decoding, and every later character is kept unchanged.
            if(off==0){break;}
            tmpch[i] ^= off;
        }
        // Caching the decoded text makes the early return at the top fire on every later call for
        // this slot.
        encodedNames[v]=new String(tmpch);
        return v;
    }
    /**
     * Runs from the static initializer before any key is decoded. The String placeholders mark
     * slots 0, 2, 3 and 4 unresolved, and slot 1 is preset as already resolved.
     */
    private static void initEncodedNames(){
        resolvedCache[0]="";
        resolvedCache[1]=int.class;encodedNames[1]="java/lang/Integer";
        resolvedCache[2]="";
        resolvedCache[3]="";
        resolvedCache[4]="";
    }
    @Override
    public boolean accepts(Element el) { return el.getNodeName().equals(TagBinder.linkedString0(4122, 336295564179858L)); }
    /**
     * Picks a lookup kind from the first char of x. 235 and 196 give instance getter and setter,
     * 218 gives a static getter, and 241 gives a static setter. For methods, 165 is virtual, 192
     * is static, and any other value is special.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup l, MutableCallSite s, String x, MethodType mtype, long nameId) {
        // Get opcode
        char opc = x.charAt(0);
        Field tmp = null; Method tmpMeth = null;
        try {
            Class finalSiteClass, finalClazz; String finalSiteMethodName, finalClazzName;  MethodType finalSiteType; Class finalClazzType;
            MethodHandle mh = null;
            if(opc == 235 || opc == 196 || opc == 218 || opc == 241){
                tmp=resolveField(nameId);
                finalClazz = tmp.getDeclaringClass(); finalClazzName = tmp.getName(); finalClazzType = tmp.getType();
                if(opc == 235) mh = l.findGetter(finalClazz, finalClazzName, finalClazzType);
                else if(opc == 196 ) mh = l.findSetter(finalClazz, finalClazzName, finalClazzType);
                else if(opc == 218 ) mh = l.findStaticGetter(finalClazz, finalClazzName, finalClazzType);
                else mh = l.findStaticSetter(finalClazz, finalClazzName, finalClazzType);
            } else {
                tmpMeth = resolveMethod(nameId);
                finalSiteClass = tmpMeth.getDeclaringClass(); finalSiteMethodName = tmpMeth.getName();
                // The method type is built from the resolved method's own types, so the lookup
                // matches that method exactly.
                finalSiteType = MethodType.methodType(tmpMeth.getReturnType(), tmpMeth.getParameterTypes());
                if(opc == 165)
                    mh = l.findVirtual(finalSiteClass, finalSiteMethodName, finalSiteType);
                else if(opc == 192 )
                    mh = l.findStatic(finalSiteClass, finalSiteMethodName, finalSiteType);
                else
                    mh = l.findSpecial(finalSiteClass, finalSiteMethodName, finalSiteType, finalSiteClass);
            }
            int lastArgIndex = mtype.parameterCount() - 1;
            // Adds an ignored trailing long where the call-site type carries the member key. For a
            // call-site type (Object,int,long)Object, index 2 turns (Recv,int)R into
            // (Recv,int,long)R.
            mh = MethodHandles.dropArguments(mh, lastArgIndex, long.class);

            return mh;
        } catch (Exception exc) { throw new RuntimeException(new StringBuilder().append(exc.getClass().getName()).append(" : ").append(tmp != null ? tmp.toString() : (tmpMeth !=null ? tmpMeth.toString() : " null ")).append(" : ").append(exc.toString()).toString()); }
    }
    /**
     * Runs on a site's first call with all its arguments boxed in args. It links the site
     * permanently, then completes this one call.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite s, String x, MethodType mtype, Object[] args) {
        try {
            // The last argument is the member key
            long id = (Long) args[args.length - 1];
            MethodHandle handle = createHandle(l, s, x, mtype, id);
            // The site is relinked before the call is made, so later calls go straight to the
            // member even if this first invocation throws.
            s.setTarget(MethodHandles.explicitCastArguments(handle, mtype));
            // The spreader hands over every element, including the key, which the dropped argument
            // absorbs.
            handle = handle.asSpreader(Object[].class, args.length);
            // Checked exceptions from the target pass through unwrapped via rethrow.
            return handle.invoke(args);
        } catch (Throwable e) { throw rethrow(e);
        }
    }
    /**
     * Returns a MutableCallSite whose first target collects all call arguments into an Object[]
     * and calls a handle with invokeBootstrap's signature, with l, s, x and mtype bound in front.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String x, MethodType mtype) {
        MutableCallSite s = new MutableCallSite(mtype);
        try {
            MethodHandle cs = invokeHandle()
                    .asCollector(Object[].class, mtype.parameterCount());
            cs = MethodHandles.insertArguments(cs, 0, l, s, x, mtype);
            // The cast adapts the collector's Object parameters and return value to the exact site
            // type.
            cs = MethodHandles.explicitCastArguments(cs, mtype);
            s.setTarget(cs);
        } catch (Exception e) { throw new RuntimeException(new StringBuilder().append("").append(" : ").append(x).append(" : ").append(mtype.toString()).toString(), e); }
        return s;
    }
    /**
     * Lazily links cell 0 and calls it. A cached LinkageError is rethrown on every call with no
     * retry. The String cast and primitive arguments keep the call's type exactly
     * (int,long)String, as invokeExact requires.
     */
    private static final String linkedString0(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                // Storing the error makes the cell final, so the failed bootstrap is never
                // attempted again.
                cached = CallSiteCache.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    /**
     * Cell 1 caches a static TagBinder handle of type (Lookup,String,MethodType)CallSite, the
     * shape bootstrapCallSite has. Reflective failures become LinkageErrors so they can be cached.
     */
    private static final MethodHandle bootstrapHandle() {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                Class<?> tmpCls = TagBinder.class;
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(tmpCls,"",
                           bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                    cached = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static final MethodType bootstrapType() {
        Class[] args = new Class[] {
                MethodHandles.Lookup.class, String.class, MethodType.class };
        // The bootstrap signature that bootstrapSite invokes with a Lookup, a name and a site
        // type.
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Every string call site must have exactly this type, because bootstrapSite compares the
     * target's type to it.
     */
    private static final MethodType stringLinkType() {
        Class[] args = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }
    /**
     * Cell 2 caches the handle that bootstrapCallSite installs as each new site's first target.
     */
    private static final MethodHandle invokeHandle() {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(
                                    TagBinder.class, "",
                                    invokeLinkType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                    cached = CallSiteCache.keep(2, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static final MethodType invokeLinkType() {
        Class[] args = new Class[] {
                        MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                        MethodType.class, Object[].class };
        // Mirrors invokeBootstrap's parameters so the handle can take the bound lookup, site, name
        // and type plus the collected arguments.
        return MethodType.methodType(Object.class, args);
    }
    /**
     * Same pattern as linkedString0 on cell 3. String accessors n from 1 to 11 use cell n+2, since
     * cells 1 and 2 hold the handles.
     */
    private static final String linkedString1(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString2(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString3(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    /**
     * Cell 6; as with each accessor, the first thread to store the cell decides the site every
     * later caller shares.
     */
    private static final String linkedString4(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString5(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString6(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(8, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString7(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(9, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString8(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(10, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(10, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString9(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(11, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    /**
     * Cell 12; with linkedString11 on cell 13, this fills the 14-cell array exactly.
     */
    private static final String linkedString10(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(12, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(12, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }
    private static final String linkedString11(int id, long seed) {
        CallSiteCache cached = (CallSiteCache) CallSiteCache.cells.get(13);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(13, CallSiteCache.bootstrapSite(bootstrapHandle(), 
                                    MethodHandles.lookup(), "",
                                    stringLinkType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(13, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteCache.rethrowUnchecked(t);
        }
    }

    @Override
    public void parse(XmlLoader2 l, Element el, SceneGraph cache, AffineTransform last) throws XmlConfigException {

        // The namespace and local name come from two accessors. getAttributeNS gives an empty
        // string when the attribute is absent, and the first character is dropped before the value
        // is used as the cache key.
        String id = SvgAttributes.dropFirstChar(el.getAttributeNS(linkedString1(4123, 336295564179858L), linkedString2(4124, 336295564179858L)));
        EventContext e = cache.getEntry(id);
        if(e == null) {
            // An id with no cache entry aborts parsing; the message is a fixed prefix followed by
            // the id.
            throw new XmlConfigException(el,linkedString3(4125, 336295564179858L)+id);

        }

        // The same combined transform moves the source shape and is stored with the new entry.
        AffineTransform af = SvgAttributes.getTransform(el).concatenate(e.getContext());

        SvgStyle style = SvgAttributes.createNode(el);

        Shape2 source = e.getSource().transform(af);

        // Four properties are copied from the referenced entry's target into the new style, each
        // with its own key pair.
        style.setProperty(linkedString4(4126, 336295564179858L), e.getTarget().getProperty(linkedString5(4127, 336295564179858L)));
        style.setProperty(linkedString6(4128, 336295564179858L), e.getTarget().getProperty(linkedString7(4129, 336295564179858L)));
        style.setProperty(linkedString8(4130, 336295564179858L), e.getTarget().getProperty(linkedString9(4131, 336295564179858L)));
        style.setProperty(linkedString10(4132, 336295564179858L), e.getTarget().getProperty(linkedString11(4133, 336295564179858L)));


        // The new entry keeps the referenced entry's priority.
        cache.add(new EventContext(e.getPriority(), source, style, af));

    }
    /**
     * Sneaky throw: T is inferred as an unchecked type, so any Throwable leaves unchanged. The
     * return type lets callers write throw rethrow(e).
     */
    private static final <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * One write-once cell per lazily built object, holding either the value or the LinkageError
     * that building it raised.
     */
    private static final class CallSiteCache {
        /**
         * Cells 0 to 13: string sites, the two handles, and string sites again.
         */
        static final AtomicReferenceArray cells =
                new AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell wins. The cell is then read back, so a racing
         * thread gets the winner's entry.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(cell);
        }

        /**
         * A stored error is thrown on each access, so failures stay sticky.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with a lookup, a name and a type. The result must be a CallSite
         * whose target type equals args[2]. Errors pass through, and anything else becomes a
         * BootstrapMethodError.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a bootstrap whose first parameter is a Lookup, with at least two parameters. Its
         * result goes through identity on the class in args[2], which checks it against that type.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. An existing LinkageError cause
         * is returned as is. Otherwise the default is IncompatibleClassChangeError, the later
         * checks override it, and the cause becomes the original cause or e itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError out;
            if (e.getCause() instanceof LinkageError) {
                out = (LinkageError) e.getCause();
            } else {
                out = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    out = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    out = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    out = new NoSuchFieldError(e.getMessage());
                }
                out.initCause((e.getCause() == null) ? e : e.getCause());
            }
            return out;
        }

        /**
         * Same unchecked rethrow as TagBinder.rethrow, for use by the string accessors.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }

    }
}
