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

class CallSiteLinker23 implements EventListener {

    final Panel2 context;
    final EditScreen host;

    private static final Object[] cache = new Object[5]; 
    
    private static final String[] names = new String[5]; 
  
    static {
      initCaches();
    }

    CallSiteLinker23(EditScreen host, Panel2 context) {
      this.host = host;
      this.context = context;
    }
   
    private static Field findFieldHandle(long value) {
        
      int hash = (int)(value >>> 46);
        
      // decode if needed
      if ( null == names[hash] ) if ( cache[hash] instanceof String ) hash = decodeIndex(value);
      
      Object entry = cache[hash];
        
      // build if needed
      if ( entry instanceof String) {

        int offset;

        // owner.class
        int next = names[hash].indexOf( '\u0008' );
         Class<?> owner = resolveClass(Long.parseLong(names[hash].substring( 0, next ), 36));
        offset = next + 1;

        // field
        next = names[hash].indexOf( '\u0008', offset );
         String name = names[hash].substring( offset, next );
        offset = next + 1;

        // field.class
        Class<?> fieldClass = resolveClass(Long.parseLong(names[hash].substring( offset ), 36));

        Class<?> search = owner;
        
        do {

          // find it
          Field found = findDeclaredField(search, name, fieldClass);

          if ( null != found ) {

            // store it here in the cache
            cache[hash] = found;

            // return it immediately
            return found;    
          }

          // search super interfaces
          Class<?>[] interfaces = search.getInterfaces();

          if ( null != interfaces ) {

            for ( int l = 0; l < interfaces.length; l ++ ) {

              // recursive interface search
              Field intField = findField( interfaces[l], name, fieldClass );

              if ( null != intField ) {
                cache[hash] = intField;

                return intField;
              }
            }
          }

          if ( search.getName().equals( "java.lang.Object" ) ) {
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
              .append(fieldClass.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
          }
          search = search.getSuperclass();
          if (search == null) {
            search = resolveClass(264006094141940L);
          }
      
        } while(true);        
      }
      return (Field)entry;
    }
 
    private static Method findMethod(Class<?> search, String name, Class<?> returnType,
                                     int paramCount, Class<?>[] paramTypes) {

      Method found = findDeclaredMethod(search, name, returnType, paramCount, paramTypes);

      if ( null != found ) return found;

      Class<?>[] interfaces = search.getInterfaces();

      if ( null != interfaces ) {

        for ( int l = 0; l < interfaces.length; l ++ ) {

          Method intMethod = findMethod( interfaces[l], name, returnType,
                                         paramCount, paramTypes );

          if ( null != intMethod ) return intMethod;
        }
      }
      return null;
    }

    private static Field findField(Class<?> search, String name, Class<?> fieldClass) {

      Field found = findDeclaredField(search, name, fieldClass);
     
      if ( null != found ) return found;      

      Class<?>[] interfaces = search.getInterfaces();

      if ( null != interfaces ) {

        for ( int l = 0; l < interfaces.length; l ++ ) {

          Field intField = findField( interfaces[l], name, fieldClass );

          if ( null != intField ) return intField;
        }
      }
      return null;
    }

    private static Class<?> resolveClass(long value) {
      
      int hash = (int)(value >>> 46);
        
      // decode if needed
      if ( null == names[hash] ) if ( cache[hash] instanceof String ) hash = decodeIndex(value);
      
      Object entry = cache[hash];
        
      // build if needed
      
      try {
        if ( entry instanceof String) {

          entry = Class.forName(names[hash]);
          
          cache[hash] = entry;
          
          return (Class<?>)entry;
        }
      
      } catch (Exception error) {
        
        throw new RuntimeException(error.toString());
      
      }
      
      return (Class<?>)entry;
        
    }

    private static Method findMethodHandle(long value) {
      
      int hash = (int)(value >>> 46);
        
      // decode if needed
      if ( null == names[hash] ) if ( cache[hash] instanceof String ) hash = decodeIndex(value);
      
      Object entry = cache[hash];
        
      // build if needed
      if ( entry instanceof String) {

        int offset;

        // owner.class
        int next = names[hash].indexOf( '\u0008' );
        Class<?> owner = resolveClass(Long.parseLong(names[hash].substring( 0, next ), 36));
        offset = next + 1;

        // method
        next = names[hash].indexOf( '\u0008', offset );
        String name = names[hash].substring( offset, next );
        offset = next + 1;

        // parameter count
        int paramCount = -1;
        int search = next;
        Class<?>[] paramTypes;
        
        do {
           paramCount++;                      
        } 
        while ( ( search = names[hash].indexOf( '\u0008', search + 1 ) ) > -1 );
          
        paramTypes = new Class<?>[paramCount - 1];

        // parameter types
        Class<?> returnType = null;
        
        for ( int l = 0; l < paramCount; l ++ ) {

          next = names[hash].indexOf( '\u0008', offset );

          returnType = resolveClass(Long.parseLong(names[hash].substring( offset, next ), 36));

          if ( l < (paramCount - 1)) paramTypes[l] = returnType;

          offset = next + 1;
        }

        Class<?> look = owner;

        do {

          // find it
          Method found = findDeclaredMethod( look, name, returnType, paramCount - 1, paramTypes );

          if ( null != found ) {

            // store it here in the cache
            cache[hash] = found;

            // return it immediately
            return found;    
          }

          if ( look.getName().equals( "java.lang.Object" ) ) break;
          look = look.getSuperclass();
          if (look == null) {
            resolveClass(264006094141940L);
            break;
          }
           
        } while(true);

        look = owner;
       
        do {
          
          // search super interfaces
          Class<?>[] interfaces = look.getInterfaces();

          if ( null != interfaces ) {

            for ( int l = 0; l < interfaces.length; l ++ ) {

              Method intMethod = findMethod( interfaces[l], name, returnType,
                                             paramCount - 1, paramTypes );

              if ( null != intMethod ) {
                cache[hash] = intMethod;

                return intMethod;
              }
            }
          }

          if ( look.getName().equals( "java.lang.Object" ) ) break;
          look = look.getSuperclass();
          if (look == null) {
            look = resolveClass(264006094141940L);
          }
          
        } while (true);

        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
           .append(returnType.getName()).append(' ').append(name);
        buf.append('(');
        for (int i = 0; i < paramCount - 1; i++) {
          buf.append(paramTypes[i].getName());
          if (i + 1 < paramCount - 1) buf.append(", ");
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
      }
      return (Method)entry;
    }
   
    @Override
	public void accept(Event event) {

      if (EditScreen.getScrolling(host)) {
         
        context.getLabel2().show( stringSite0 (5477, 341127923320533L ));
      
      } 
      else { 
        
        context.getLabel2().show( stringSite1 (5478, 341127923320533L ));
      }
    }
 
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup,
                                              final MutableCallSite site, final String owner,
                                              final MethodType mt, final long param) {
      
      MethodHandle handle = null;

      Field field = null;
      
      Method method = null;
      
      char op = owner.charAt( 0 );        

      try {

      if ( op == '\u00f4' || op == '\u00cf' ||
           op == '\u00e5' || op == 'j' ) {

        field = findFieldHandle( param );

        Class<?> cls = field.getDeclaringClass();
        String field_name = field.getName();
        Class<?> field_type = field.getType();

        // get (instance),put (instance),
        // get (static),put (static)
        if ( op == '\u00f4' ) {

          handle = lookup.findGetter( cls, field_name,
              field_type );

        }
        else if ( op == '\u00cf' ) {

          handle = lookup.findSetter( cls, field_name,
              field_type );
        }
        else if ( op == '\u00e5' ) {

          handle = lookup.findStaticGetter( cls,
              field_name, field_type );

        }
        else {

          handle = lookup.findStaticSetter( cls, 
              field_name, field_type );
          
        }

      }
      else {

        method = findMethodHandle( param );
        
        Class<?> cls = method.getDeclaringClass();
        String method_name = method.getName();

        Class<?> returnType = method.getReturnType();

        MethodType methodType = MethodType.methodType( returnType,
            method.getParameterTypes() );
        
        if ( op == '\u00a4' ) {

          handle = lookup.findVirtual( cls,
              method_name, methodType );
        }
        else if ( op == '\u00e1' ) {

          handle = lookup.findStatic( cls,
              method_name, methodType );

        }
        else {

          handle = lookup.findSpecial( cls, method_name,
              methodType, cls);
        }
      }
 
      // ignore the trailing key argument of the call site
      handle = MethodHandles.dropArguments(handle, (mt.parameterCount() - 1), (Class<?>)Long.TYPE);
      
      return handle;

      } catch (Exception error) {
        
        StringBuilder buffer = new StringBuilder();
        
        buffer.append(error.getClass().getName())
          .append(" : ")
          .append((field != null) ? field.toString() : 
                                (method != null) ? method.toString() : " null ")
          .append(" : ").append(error.toString());
          
        throw new RuntimeException( buffer.toString());
        
      }
    }

    private static Object invokeBootstrapped(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, Object[] args) {
        try {
            // the last argument is the key that identifies the member to link
            MethodHandle handle = resolveHandle(lookup, site, callName, type, (long)args[args.length - 1]);
            // relink the call site to the resolved handle
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // run this first call through the resolved handle
            Object res = handle.asSpreader(Object[].class, args.length).invoke(args);
            return res;
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
    }

    /**
     * Bootstrap method: links the call site to invokeBootstrapped, which resolves the real target on the first call.
     *
     * @param lookup The lookup of the class containing the call site
     * @param callName  The name given to the call site
     * @param type The type of the call site
     * @return The new call site
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String callName, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            // collect the call site arguments into an Object[]
            MethodHandle handle = invokeHandle().asCollector(Object[].class, type.parameterCount());

            // put lookup, site, call name and type in front of the collected arguments
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, callName, type);

            // adapt the handle to the exact type of the call site
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
        } catch (Exception e) {
            throw new RuntimeException(
              " : " + callName + " : " + type.toString(), e);
        }
        return site;
    }
    
  private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
   
    for ( Field field : cls.getDeclaredFields() ) {

      if ( field.getName().equals( name ) && ( field.getType() == type )) {

        return field;
      }
    }
    return null;
  }

  private static void initCaches() {
    // encoded entries, decoded lazily by decodeIndex
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
  }

  private static int decodeIndex(long value) {

    int result = (int)( value >>> 46 );

    // if got it return it immediately
    if ( names[result] != null ) return result;

    Object entry = cache[result];

    // return it if not a key
    if ( ! (entry instanceof String) ) return result;
    
    int len = 0;
   
    final int increment = (int)((value >>> 42) & 0x3f);
    
    switch (increment) {
        	
      case 0: len = 6; break;
          	
      case 1: len = 8; break;
          	
      case 2: len = 34; break;
          	
      case 3: len = 11; break;
          	
      case 4: len = 53; break;
          	
      case 5: len = 7; break;
          	
      case 6: len = 38; break;
          	
      case 7: len = 37; break;
          	
      case 8: len = 22; break;
          	
      case 9: len = 19; break;
          	
      case 10: len = 18; break;
          	
      case 11: len = 24; break;
          	
      case 12: len = 17; break;
          	
      case 13: len = 47; break;
          	
      case 14: len = 48; break;
          	
      case 15: len = 33; break;
          	
      case 16: len = 59; break;
          	
      case 17: len = 52; break;
          	
      case 18: len = 43; break;
          	
      case 19: len = 50; break;
          	
      case 20: len = 4; break;
          	
      case 21: len = 9; break;
          	
      case 22: len = 46; break;
          	
      case 23: len = 51; break;
          	
      case 24: len = 23; break;
          	
      case 25: len = 0; break;
          	
      case 26: len = 58; break;
          	
      case 27: len = 25; break;
          	
      case 28: len = 60; break;
          	
      case 29: len = 57; break;
          	
      case 30: len = 30; break;
          	
      case 31: len = 2; break;
          	
      case 32: len = 54; break;
          	
      case 33: len = 36; break;
          	
      case 34: len = 21; break;
          	
      case 35: len = 44; break;
          	
      case 36: len = 63; break;
          	
      case 37: len = 29; break;
          	
      case 38: len = 14; break;
          	
      case 39: len = 41; break;
          	
      case 40: len = 16; break;
          	
      case 41: len = 12; break;
          	
      case 42: len = 3; break;
          	
      case 43: len = 35; break;
          	
      case 44: len = 20; break;
          	
      case 45: len = 13; break;
          	
      case 46: len = 45; break;
          	
      case 47: len = 39; break;
          	
      case 48: len = 15; break;
          	
      case 49: len = 55; break;
          	
      case 50: len = 28; break;
          	
      case 51: len = 61; break;
          	
      case 52: len = 62; break;
          	
      case 53: len = 5; break;
          	
      case 54: len = 49; break;
          	
      case 55: len = 40; break;
          	
      case 56: len = 1; break;
          	
      case 57: len = 42; break;
          	
      case 58: len = 10; break;
          	
      case 59: len = 32; break;
          	
      case 60: len = 56; break;
          	
      case 61: len = 27; break;
          	
      case 62: len = 26; break;
          	
      default: len = 31; break;
          	
    }

    final int key[] = new int[6];
    
    final int kl = key.length;

    for (int i = 0; i < kl; i++) {
    	
         int ispace = (int)((value >>> (7 * (5 - i))) & 0x7f) - len;
         
         if (ispace < 0) ispace += 128;
            
         key[i] = ispace;
  
    }
      
    final int tl = key.length;
    
    final char dest[] = (((String)entry).toCharArray());
    
    for (int i = 0; i < dest.length; i ++) {
      
      int target = key[i % tl];
      
      if (target == 0x0) break;

      int source = dest[i];

      dest[i] = (char)(source ^ target); 
      
}

    names[result] = new String(dest);

    return result;
  }

  private static Method findDeclaredMethod(Class<?> cls, String methodName, Class<?> returnClass,
                                           int paramCount, Class<?>[] paramsClasses) {

    methods:
    for ( Method method : cls.getDeclaredMethods() ) {

      // method name and return type match
      if ( method.getName().equals( methodName ) && ( method.getReturnType() == returnClass ) ) {

        Class<?>[] parameterTypes = method.getParameterTypes();
        // if the param counts match up
        if ( parameterTypes.length == paramCount ) {

          for ( int i = 0; i < paramCount; i ++ ) {

            // check that all the parameter classes are the same
            if ( parameterTypes[i] != paramsClasses[i] ) continue methods;
          }

          // if we found the method return it
          return method;
        }
      }
    }
    return null;
  }

@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
	throw (T)ex;
}

private static final class CallLinkage {
  static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

  final Object value;
  final LinkageError error;

  CallLinkage(final Object value, final LinkageError error) {
    this.value = value;

    this.error = error;
  }

  static CallLinkage keep(final int slot, final Object value, final LinkageError error) {
    cells.compareAndSet(slot, null, new CallLinkage(value, error));

    return cells.get(slot);
  }

  Object get() {
    if (error != null) throw error;

    return value;
  }

  static Object site(final MethodHandle handle, final Object... arguments) {
    try {
      final Object bound = handle.invokeWithArguments(arguments);

      if (!(bound instanceof CallSite)) throw new ClassCastException();

      if (!((CallSite)bound).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();

      return bound;
    } catch (final Error thrown) {
      throw thrown;
    } catch (final Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  static Object constant(final MethodHandle handle, final Object... arguments) {
    try {
      if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
        throw new BootstrapMethodError();
      }

      return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
    } catch (final Error thrown) {
      throw thrown;
    } catch (final Throwable thrown) {
      throw new BootstrapMethodError(thrown);
    }
  }

  static LinkageError failure(final ReflectiveOperationException thrown) {
    if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();

    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

    if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
    if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
    if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());

    error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());

    return error;
  }

  static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
    throw (T)thrown;
  }
}

private static String stringSite0(final int arg, final long key) {
    CallLinkage linkage = CallLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(0,
                         CallLinkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          "",
                                          stringType()),
                         null);
      } catch (final LinkageError thrown) {
        linkage = CallLinkage.keep(0, null, thrown);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg, key);
    } catch (final Throwable thrown) {
      throw CallLinkage.<RuntimeException>pass(thrown);
    }
  }

  private static String stringSite1(final int arg, final long key) {
    CallLinkage linkage = CallLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(2,
                         CallLinkage.site(bootstrapHandle(),
                                          MethodHandles.lookup(),
                                          "",
                                          stringType()),
                         null);
      } catch (final LinkageError thrown) {
        linkage = CallLinkage.keep(2, null, thrown);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg, key);
    } catch (final Throwable thrown) {
      throw CallLinkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallLinkage linkage = CallLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(1,
                                   MethodHandles.lookup().findStatic(CallSiteLinker23.class, "", bootstrapType()),
                                   null);
      } catch (final ReflectiveOperationException thrown) {
        linkage = CallLinkage.keep(1, null, CallLinkage.failure(thrown));
      } catch (final LinkageError thrown) {
        linkage = CallLinkage.keep(1, null, thrown);
      }
    }

    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class,
                                 int.class,
                                 long.class);
  }

  private static MethodHandle invokeHandle() {
    CallLinkage linkage = CallLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallLinkage.keep(3,
                                   MethodHandles.lookup().findStatic(CallSiteLinker23.class, "", invokeType()),
                                   null);
      } catch (final ReflectiveOperationException thrown) {
        linkage = CallLinkage.keep(3, null, CallLinkage.failure(thrown));
      } catch (final LinkageError thrown) {
        linkage = CallLinkage.keep(3, null, thrown);
      }
    }

    return (MethodHandle)linkage.get();
  }

  private static MethodType invokeType() {
    return MethodType.methodType(Object.class,
                                 MethodHandles.Lookup.class,
                                 MutableCallSite.class,
                                 String.class,
                                 MethodType.class,
                                 Object[].class);
  }
   
}
