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

public class HandleLinker2 extends AbstractBridge {
 private static final Object[] resolved = new Object[5];
 private static final String[] decoded = new String[5];
 private final Accessor2 objectGetter;
 private final Accessor2 secondFloatGetter;
 private final Accessor2 firstFloatGetter;

 public HandleLinker2() {
  super(Constants.LINKER_ID);
  objectGetter = newTypedBinding(decodeString0(331, 304980218648069L), true, Constants.VALUE_TYPE);
  firstFloatGetter = newTypedBinding(decodeString1(332, 304980218648069L), true, float.class);
  secondFloatGetter = newTypedBinding(decodeString2(333, 304980218648069L), true, float.class);
 }

 private static MethodType decodeType() {
     Class<?> [] T = new Class<?> [2];  // int long
     T[0]=Integer.TYPE;  T[1]=Long.TYPE;
     return MethodType.methodType( String.class, T);
 }

 private static String decodeString0( int index, long key ) {
     LinkCell c = LinkCell.cells.get(0);
     if( c == null ) {
         try {  c = LinkCell.keep( 0, LinkCell.createSite( bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null );  }
         catch( LinkageError le ) {  c = LinkCell.keep( 0, null, le );  }
     }
     try {  return (String) ((CallSite) c.get()).getTarget().invokeExact( index, key );  } catch( Throwable t ) {  throw LinkCell.pass(t);  } 
 }
 private static String decodeString1( int index, long key ) {
     LinkCell c = LinkCell.cells.get(2);
     if( c == null ) {
         try {  c = LinkCell.keep( 2, LinkCell.createSite( bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null );  }
         catch( LinkageError le ) {  c = LinkCell.keep( 2, null, le );  }
     }
     try {  return (String) ((CallSite) c.get()).getTarget().invokeExact( index, key );  } catch( Throwable t ) {  throw LinkCell.pass(t);  } 
 }
 private static String decodeString2( int index, long key ) {
     LinkCell c = LinkCell.cells.get(3);
     if( c == null ) {
         try {  c = LinkCell.keep( 3, LinkCell.createSite( bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null );  }
         catch( LinkageError le ) {  c = LinkCell.keep( 3, null, le );  }
     }
     try {  return (String) ((CallSite) c.get()).getTarget().invokeExact( index, key );  } catch( Throwable t ) {  throw LinkCell.pass(t);  }
 }

 private static MethodType invokeType() {
      Class<?> [] T = new Class<?> [5];  // Lookup MutableCallSite String MethodType Object[]
      T[0]=MethodHandles.Lookup.class;  T[1]=MutableCallSite.class;
      T[2]=String.class;  T[3]=MethodType.class;
      T[4]=Object[].class;
      return MethodType.methodType(Object.class, T);
 }
 
 private static Method findDeclaredMethod( Class c,  String name,  Class returnType, int paramCount,  Class [] paramTypes ) {
     Method[] methods = c.getDeclaredMethods();
     for( Method x: methods) {
         if (x.getName().equals(name) && x.getReturnType() == returnType) {
             Class<?>[] params = x.getParameterTypes();
             if (params.length == paramCount) {
                 int i = 0;
                 for( ; i<paramCount; i++ ) {
                     if (params[i] != paramTypes[i])     break;
                 }
                 if (i == paramCount) {  return x;  }
            }
         }
     }
     return null;
 }
 
 private static Field findDeclaredField( Class c,  String name, Class fieldType ) {
     Field[] fields = c.getDeclaredFields();
     for( Field x: fields) {
         if (x.getName().equals(name) && x.getType() == fieldType) {
             return x;
         }
     }
     return null;
 }
 
 private Object readObject( Object o ) {
	        return objectGetter.getObject(o);
	    }

 static { initNames(); }

 private static void initNames() {
	      resolved[0] = "";
	      resolved[1] = Integer.TYPE;
	      decoded[1] = "java/lang/Integer";
	      resolved[2] = "";
	      resolved[3] = "";
	      resolved[4] = "";
	  }

 // Decodes the entry selected by the key's top bits with an XOR key derived from the rest of the key
 private static int decodeName( long key ) {
     int cellIndex = (int) (key >>> 46);
     if( decoded[cellIndex] != null )    return cellIndex;
     Object c = resolved[cellIndex];
     if( !(c instanceof String) )        return cellIndex;
     char[] name = ((String)c).toCharArray();

     int A = 0;
     switch ( (int) (key >>> 42) & 63 ) {
         case 0: A = 32;  break;
         case 1: A = 42;  break;
         case 2: A = 51;  break;
         case 3: A = 2;  break;
         case 4: A = 40;  break;
         case 5: A = 61;  break;
         case 6: A = 8;  break;
         case 7: A = 60;  break;
         case 8: A = 17;  break;
         case 9: A = 55;  break;
         case 10: A = 16;  break;
         case 11: A = 22;  break;
         case 12: A = 9;  break;
         case 13: A = 33;  break;
         case 14: A = 52;  break;
         case 15: A = 7;  break;
         case 16: A = 62;  break;
         case 17: A = 25;  break;
         case 18: A = 53;  break;
         case 19: A = 4;  break;
         case 20: A = 43;  break;
         case 21: A = 63;  break;
         case 22: A = 59;  break;
         case 23: A = 34;  break;
         case 24: A = 28;  break;
         case 25: A = 31;  break;
         case 26: A = 45;  break;
         case 27: A = 30;  break;
         case 28: A = 38;  break;
         case 29: A = 48;  break;
         case 30: A = 1;  break;
         case 31: A = 18;  break;
         case 32: A = 13;  break;
         case 33: A = 29;  break;
         case 34: A = 49;  break;
         case 35: A = 41;  break;
         case 36: A = 50;  break;
         case 37: A = 39;  break;
         case 38: A = 20;  break;
         case 39: A = 3;  break;
         case 40: A = 23;  break;
         case 41: A = 15;  break;
         case 42: A = 12;  break;
         case 43: A = 10;  break;
         case 44: A = 35;  break;
         case 45: A = 46;  break;
         case 46: A = 5;  break;
         case 47: A = 26;  break;
         case 48: A = 54;  break;
         case 49: A = 47;  break;
         case 50: A = 6;  break;
         case 51: A = 24;  break;
         case 52: A = 36;  break;
         case 53: A = 44;  break;
         case 54: A = 37;  break;
         case 55: A = 0;  break;
         case 56: A = 19;  break;
         case 57: A = 21;  break;
         case 58: A = 57;  break;
         case 59: A = 58;  break;
         case 60: A = 11;  break;
         case 61: A = 56;  break;
         case 62: A = 27;  break;
         default: A = 14;
             break;
         }
     int[] key_ = new int[6];
     for( int i=0; i<6; i++ ) { key_[i] = ((int) ((key >>> (7 * (5-i))) & 127)) - A; 
         if( key_[i] < 0 ) {   key_[i] += 128; } }
     char did = 0;
     for( int i=0; i<name.length; i++ ) {
         did = (char) (key_[(i % key_.length)]);
         if( did == 0 ) {  break;  }
         name[i] ^= did;
     }
     decoded[ cellIndex ] = new String(name); 
     return cellIndex; 
 }

 
 private static Field findField(long nameDescriptor) {
     int index = decodeName(nameDescriptor);
     Object c = resolved[index];
     if( c instanceof String ) {
        String attrs = decoded[index];
        int offset = attrs.indexOf('\u0008');
        int len = offset-0;
        String owner = attrs.substring(0,len);
        Class definingClass = findClass(Long.parseLong(owner, 36));
        int offset1 = attrs.indexOf('\u0008',offset+1);
        String name = attrs.substring(offset+1,offset1);
        String returnType = attrs.substring(offset1+1);
        Class fieldType = findClass(Long.parseLong(returnType, 36));
        Class c_ = definingClass;
        while( true ) {
            Field x = findDeclaredField(c_, name, fieldType);
            if (x != null) {  resolved[index] = x;  return x;  }
            Class[] parents = c_.getInterfaces();
            if (parents != null) {
                for (int i=0; i<parents.length; i++) {
                    Field x2 = findFieldInHierarchy(parents[i], name, fieldType);
                    if (x2 != null) {  resolved[index] = x2;  return x2;  }
                }
            }
            if (c_.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(definingClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            c_ = c_.getSuperclass();
            if (c_ == null) {      c_= findClass(233955451439628L);  }
          }
        } else {
            return (Field) c;
        }
 }
 
 private static Method findMethod( long nameDescriptor ) {
     int index = decodeName(nameDescriptor);
     Object c = resolved[index];
     if( c instanceof String ) {
         String attrs = decoded[index];
         int offset = attrs.indexOf('\u0008');
         int len = offset-0;
         String owner = attrs.substring(0,len);
         Class definingClass = findClass(Long.parseLong(owner, 36));
         int offset1 = attrs.indexOf('\u0008',offset+1);
         String name = attrs.substring(offset+1,offset1);
         // Counts the type entries after the name; the last one is the return type
         int nextOffset = offset1;
         int numOfParams = -1;
         do { nextOffset++;  numOfParams++; } while( (nextOffset=attrs.indexOf('\u0008',nextOffset)) > -1 );
         Class [] otherParams = new Class[numOfParams-1];
         Class returnType = null;
         nextOffset = offset1+1;
         for( int i=0; i<numOfParams; i++ ) {
             int index_ = attrs.indexOf('\u0008',nextOffset);
             String typeDescriptor = attrs.substring(nextOffset, index_);
             returnType = findClass(Long.parseLong(typeDescriptor, 36));
             if( i < numOfParams-1 ) { otherParams[i] = returnType; }
             nextOffset = index_+1;
         }

         Class c_ = definingClass;
         while( true ) {
             Method x = findDeclaredMethod(c_, name, returnType, numOfParams-1, otherParams);
             if (x != null) {   resolved[index] = x;   return x;    }
             if( c_.getName().equals( "java.lang.Object" )) { break; }
             c_ = c_.getSuperclass();
             if( c_ == null) {   c_= findClass(233955451439628L);  break;  }
         }
         
         c_ = definingClass;
            while( true ) {
                Class[] parents = c_.getInterfaces();
                if (parents != null) {
                    for (int i=0; i<parents.length; i++) {
                        Method x = findMethodInHierarchy(parents[i], name, returnType, numOfParams-1, otherParams);
                        if (x != null) { resolved[index] = x;  return x;  }
                    }
                }
                if( c_.getName().equals( "java.lang.Object" )) { break; }
                c_ = c_.getSuperclass();
                if( c_ == null) {   c_= findClass(233955451439628L);  }
            }
            
         StringBuffer sb = new StringBuffer();
          sb.append("NoSuchMethodException in ").append(definingClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         for( int i=0; i<numOfParams-1; ) {
             sb.append(otherParams[i].getName());
             if (++i < numOfParams-1) { sb.append(", "); }
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
     } else { return (Method) c; }
 }

 private float readSecondFloat( Object o0 ) {  return secondFloatGetter.getFloat( o0 );  }

 private static Field findFieldInHierarchy( Class c, String name, Class fieldType ) {
     Field x = findDeclaredField(c, name, fieldType);
     if (x != null) {  return x;  }
     Class[] parents = c.getInterfaces();
     if (parents != null) {
         for (int i=0; i<parents.length; i++) {
             Field x2 = findFieldInHierarchy(parents[i], name, fieldType);
             if (x2 != null) {  return x2;  }
         }
     }
     return null;
 }

 private static Method findMethodInHierarchy( Class c, String name, Class returnType, int paramCount, Class [] paramTypes ) {
     Method x = findDeclaredMethod(c, name, returnType, paramCount, paramTypes);
     if (x != null) {  return x;  }
     Class[] parents = c.getInterfaces();
     if (parents != null) {
         for (int i=0; i<parents.length; i++) {
             Method x2 = findMethodInHierarchy(parents[i], name, returnType, paramCount, paramTypes);
             if (x2 != null) {  return x2;  }
         }
     }
     return null;
 }

 private static MethodHandle invokerHandle() {
     LinkCell c = LinkCell.cells.get(4);
     if( c == null ) {
         try {  c = LinkCell.keep( 4, MethodHandles.lookup().findStatic(HandleLinker2.class, "", invokeType()), null );  }
         catch( ReflectiveOperationException re ) {  c = LinkCell.keep( 4, null, LinkCell.toError(re) );  }
         catch( LinkageError le ) {  c = LinkCell.keep( 4, null, le );  }
     }
     return (MethodHandle) c.get();
 }

 private static Class findClass(long nameDescriptor) {
        Object r__ = null;
        int index = decodeName(nameDescriptor);
        Object c_ = resolved[index];
        try {
            if( c_ instanceof java.lang.String ) {  r__ = Class.forName( decoded[index] );
                    resolved[index] = r__;
                    return (Class) r__;  }
        } catch( Exception e_ ) {  throw new RuntimeException(e_.toString());  }
        return (Class) c_;
        }

 static Object invokeReadObject(HandleLinker2 lb_, Object o0) { 
	    		return lb_.readObject(o0); }

 // Rethrows any throwable without declaring it
 private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T {
     throw (T) thrown;
 }

private float readFirstFloat( Object o0 ) {  return firstFloatGetter.getFloat( o0 );  }
 
static float invokeReadSecondFloat(HandleLinker2 lb_, Object o0) {
	    		return lb_.readSecondFloat(o0); }
	    		
	    		
static float invokeReadFirstFloat(HandleLinker2 lb_, Object o0) {
	    		return lb_.readFirstFloat(o0); }
	    		
	    		
 private static MethodHandle bootstrapHandle() {
     LinkCell c = LinkCell.cells.get(1);
     if( c == null ) {
         try {  c = LinkCell.keep( 1, MethodHandles.lookup().findStatic(HandleLinker2.class, "", bootstrapType()), null );  }
         catch( ReflectiveOperationException re ) {  c = LinkCell.keep( 1, null, LinkCell.toError(re) );  }
         catch( LinkageError le ) {  c = LinkCell.keep( 1, null, le );  }
     }
     return (MethodHandle) c.get();
 }
 
 private static MethodType bootstrapType() {
     Class<?> [] T = new Class<?> [3]; // Lookup String MethodType
     T[0]=MethodHandles.Lookup.class;  T[1]=String.class;
     T[2]=MethodType.class;
     return MethodType.methodType(CallSite.class, T);
 }
 
 private static CallSite siteBootstrap( MethodHandles.Lookup caller, String name, MethodType type ) {
     MutableCallSite mcs = new MutableCallSite(type);
     try {
         MethodHandle mh =  invokerHandle().asCollector( Object[].class, type.parameterCount() );
         mh = MethodHandles.insertArguments( mh, 0, caller, mcs, name, type );    //  lookup, mutablecallsite, name, methodtype, parameters
         mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
     } catch( Exception e_ ) {
         String message = ""+" : "+name+" : "+type.toString();
         throw new RuntimeException(message, e_);
     }
        return mcs;
 }
 
 private static MethodHandle resolveHandle200( MethodHandles.Lookup lookup, MutableCallSite mcs, String descriptor, MethodType type, long code ) {
     char tag = descriptor.charAt(0);
     MethodHandle mh;
     Field f = null;
     Method m = null;
        try {
            if( tag == 'Õ' || tag == 'K' || tag == 'Ç' || tag == 'u' ) {
                f = findField(code);
                Class c = f.getDeclaringClass();
                String name = f.getName();
                Class fieldType = f.getType();
                if( tag == 'Õ' ) {    mh = lookup.findGetter( c, name, fieldType );   }
                else if( tag == 'K' ) { mh = lookup.findSetter( c, name, fieldType );   }
                else if( tag == 'Ç' ) {   mh = lookup.findStaticGetter( c, name, fieldType );   }
                else {  mh = lookup.findStaticSetter( c, name, fieldType );  }
            } else {
                m = findMethod(code);
                


            Class c = m.getDeclaringClass();
            String name = m.getName();
            MethodType type_ = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (tag == 'r') {        mh = lookup.findVirtual(c, name, type_);    }
            else if( tag == 'º' ) {  mh = lookup.findStatic(c, name, type_);    }
            else {   mh = lookup.findSpecial(c, name, type_, c);   }
            }
            
            mh = MethodHandles.dropArguments(mh, type.parameterCount()-1, long.class);
            return mh;

        } catch( Exception e_ ) {
            StringBuilder sb = new StringBuilder();
            sb.append(e_.getClass().getName()).append(" : ").append((f != null ? f.toString() : (m != null ? m.toString() : " null ")));
            sb.append(" : ").append(e_.toString());
            throw new RuntimeException(sb.toString());
        }
 }

 
 private static Object bootstrapInvoke( MethodHandles.Lookup lookup, MutableCallSite mcs,  String name,  MethodType type, Object[] params ) {
     try {
         long info = ((Long) params[ params.length - 1 ]);
         MethodHandle mh = resolveHandle200( lookup, mcs, name, type, info );    // callsite set & invoke
         mcs.setTarget(MethodHandles.explicitCastArguments( mh, type ));
         return mh.asSpreader(Object[].class, params.length).invoke(params);
     } catch( Throwable t ) {  throw rethrowUnchecked(t);  }
 }
 
 private static final class LinkCell {
        final Object value;
        final LinkageError error;
        LinkCell( Object value, LinkageError error ) {  this.value = value; this.error = error;  }
        Object get() {  if( error != null ) { throw error; }
            return value;  }

        static LinkCell keep( int index, Object value, LinkageError error ) {
            cells.compareAndSet( index, null, new LinkCell( value, error ) );
            return cells.get( index );
        }
        
        static LinkageError toError( ReflectiveOperationException e_ ) {
          if( e_.getCause() instanceof LinkageError ) { return (LinkageError) e_.getCause(); }
          LinkageError e_2 = new IncompatibleClassChangeError( e_.getMessage() );
          if( e_ instanceof IllegalAccessException ) { e_2 = new IllegalAccessError( e_.getMessage() ); }
          if( e_ instanceof NoSuchMethodException ) { e_2 = new NoSuchMethodError( e_.getMessage() ); }
          if( e_ instanceof NoSuchFieldException ) { e_2 = new NoSuchFieldError( e_.getMessage() ); }
          e_2.initCause( e_.getCause()==null?e_:e_.getCause() );
          return e_2;
          }

        static Object createSite( MethodHandle bootstrap, Object ... args ) {
            try {   Object callsite = bootstrap.invokeWithArguments( args );
                if( !( callsite instanceof CallSite ) ) { throw new ClassCastException(); }
                if( !((CallSite)callsite).getTarget().type().equals( args[2] ) ) { throw new WrongMethodTypeException(); }
                return callsite;  } catch( Error e_ ) {  throw e_;  }
                catch( Throwable t ) {  throw new BootstrapMethodError( t );  }
        }
        static Object createConstant( MethodHandle bootstrap, Object ... args ) { 
            try {   if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) 
                        { throw new BootstrapMethodError(); }
                Object val = bootstrap.invokeWithArguments( args );
                return MethodHandles.identity( (Class<?>) args[2] ).invoke( val );
                }
                catch( Error e_ ) {  throw e_;  }
                catch( Throwable t ) {  throw new BootstrapMethodError( t );  }
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T {
            throw (T) thrown;
        }

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(5);
    }

}
