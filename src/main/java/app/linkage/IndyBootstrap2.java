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

public class IndyBootstrap2 extends AbstractBridge {

    private final CallSiteHolder unpacker;
    private static final Object[] constants = new Object[5];
    private static final String[] decodedStrings = new String[5];
    
    static {
        initConstants();
    }
    
    public IndyBootstrap2() {
        super(Constants.INDY_BOOTSTRAP);
        unpacker = newMethodBinding(stringSite0(2448,  344587909980355L), true, stringSite1(2449,  344587909980355L));
    }


    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] parameters) {
    	for(Method method : owner.getDeclaredMethods()) {
			if(method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] paramsCdd = method.getParameterTypes();
				if(paramsCdd.length != paramCount) {
					continue;
				}
				boolean deeplyEqual = true;
				for(int i = 0; i < paramCount; i++) {
					if(paramsCdd[i] != parameters[i]) {
						deeplyEqual = false;
						break;
					}
				}
				if(deeplyEqual) {
					return method;
				}
			}
		}
		return null;
    }
    private static Field findDeclaredField(Class owner, String name, Class type) {
    	for(Field field : owner.getDeclaredFields()) {
			if(field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
    }


	
    private static Object bootstrapAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String flags,
            final MethodType type, Object[] args) {
        try {
            long cdsKey = ((Long) args[args.length - 1]).longValue();
            MethodHandle mh = resolveHandle176(lookup, callSite, flags, type, cdsKey);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static CallSite bootstrap88(final MethodHandles.Lookup lookup,
                                          final String flags, final MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle mh = invokerHandle().asCollector(
                    Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, callSite, flags, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return callSite;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ");
            // Append name and type of the invoked method
            sb.append(flags).append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    // The first character of flags selects the kind of field access or method invocation.
    private static MethodHandle resolveHandle176(MethodHandles.Lookup lookup, MutableCallSite callSite, String flags, MethodType type, long cdsKey) {
        char tag = flags.charAt(0);
        Field	field 	= null;
        Method	method	= null;
        try {
        	MethodHandle mh;
        	if(tag == '\u00c9' || tag == '\u00f0' ||
        		tag == '\u00d0' || tag == '\u00d9') {
        		
        		field 		= resolveField187(cdsKey);
        		Class owner = field.getDeclaringClass();
    			String fName= field.getName();
    			Class fType	= field.getType();
    			
	            if(tag == '\u00c9') {
	                mh = lookup.findGetter(owner, fName, fType);
	            } else if(tag == '\u00f0') {
	                mh = lookup.findSetter(owner, fName, fType);
	            } else if(tag == '\u00d0') {
					mh = lookup.findStaticGetter(owner, fName, fType);
	            } else {
					mh = lookup.findStaticSetter(owner, fName, fType);
	            }
        	} else {
        		
        		method		= resolveMethod167(cdsKey);
        		Class owner	= method.getDeclaringClass();
        		String mName= method.getName();
        		MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        		
        		if(tag == '\u00e1') {
	                mh = lookup.findVirtual(owner, mName, mType);
	            } else if(tag == '\u00da') {
	                mh = lookup.findStatic(owner, mName, mType);
	            } else {
	            	mh = lookup.findSpecial(owner, mName, mType, owner);
	            }
        	}
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();

            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() :
            	method != null ? method.toString() : " null ").append(" : ");
            sb.append(e.toString());

            throw new RuntimeException(sb.toString());
        }
    }

	public Object[] unpackArguments(Object args) {
		return unpacker.unpack(args);
	}
    
    // Decodes the XOR-masked descriptor selected by the key once and caches it.
    private static int decodeEntry(long cdsKey) {
    	int i = (int) (cdsKey >>> 46);
    	if(decodedStrings[i] != null) {
    		return i;
    	}
    	Object constant = constants[i];
        if(!(constant instanceof String)) {
        	return i;
        }
        
        int offset;
        switch( (int) ((cdsKey >>> 42) & 63)) {
        case 0:
        	offset = 17;
        	break;
        case 1:
        	offset = 32;
        	break;
        case 2:
        	offset = 10;
        	break;
        case 3:
        	offset = 61;
        	break;
        case 4:
        	offset = 47;
        	break;
        case 5:
        	offset = 44;
        	break;
        case 6:
        	offset = 29;
        	break;
        case 7:
        	offset = 18;
        	break;
        case 8:
        	offset = 52;
        	break;
        case 9:
        	offset = 63;
        	break;
        case 10:
        	offset = 56;
        	break;
        case 11:
        	offset = 36;
        	break;
        case 12:
        	offset = 62;
        	break;
        case 13:
        	offset = 24;
        	break;
        case 14:
        	offset = 49;
        	break;
        case 15:
        	offset = 16;
        	break;
        case 16:
        	offset = 51;
        	break;
        case 17:
        	offset = 58;
        	break;
        case 18:
        	offset = 25;
        	break;
        case 19:
        	offset = 59;
        	break;
        case 20:
        	offset = 27;
        	break;
        case 21:
        	offset = 46;
        	break;
        case 22:
        	offset = 20;
        	break;
        case 23:
        	offset = 40;
        	break;
        case 24:
        	offset = 11;
        	break;
        case 25:
        	offset = 12;
        	break;
        case 26:
        	offset = 42;
        	break;
        case 27:
        	offset = 14;
        	break;
        case 28:
        	offset = 54;
        	break;
        case 29:
        	offset = 13;
        	break;
        case 30:
        	offset = 34;
        	break;
        case 31:
        	offset = 41;
        	break;
        case 32:
        	offset = 22;
        	break;
        case 33:
        	offset = 9;
        	break;
        case 34:
        	offset = 5;
        	break;
        case 35:
        	offset = 55;
        	break;
        case 36:
        	offset = 6;
        	break;
        case 37:
        	offset = 50;
        	break;
        case 38:
        	offset = 45;
        	break;
        case 39:
        	offset = 33;
        	break;
        case 40:
        	offset = 19;
        	break;
        case 41:
        	offset = 48;
        	break;
        case 42:
        	offset = 57;
        	break;
        case 43:
        	offset = 28;
        	break;
        case 44:
        	offset = 30;
        	break;
        case 45:
        	offset = 53;
        	break;
        case 46:
        	offset = 39;
        	break;
        case 47:
        	offset = 4;
        	break;
        case 48:
        	offset = 3;
        	break;
        case 49:
        	offset = 43;
        	break;
        case 50:
        	offset = 26;
        	break;
        case 51:
        	offset = 23;
        	break;
        case 52:
        	offset = 38;
        	break;
        case 53:
        	offset = 2;
        	break;
        case 54:
        	offset = 60;
        	break;
        case 55:
        	offset = 37;
        	break;
        case 56:
        	offset = 21;
        	break;
        case 57:
        	offset = 8;
        	break;
        case 58:
        	offset = 31;
        	break;
        case 59:
        	offset = 35;
        	break;
        case 60:
        	offset = 1;
        	break;
        case 61:
        	offset = 7;
        	break;
        case 62:
        	offset = 15;
        	break;
        default:
        	offset = 0;
        	break;
        }
        
        int v, x;
        int[] bytes = new int[6];
        for(i = 0; i < 6; i++) {
        	v = (int) (cdsKey >>> ((5-i)*7)) & 127;
        	if((x = v - offset) < 0) {
        		x += 128;
        	}
        	bytes[i] = x;
        }
        
    	char[] str = ((String)constant).toCharArray();
    	for(i = 0; i < str.length; i++) {
    		v = bytes[i % bytes.length];
    		if(v == 0) {
    			break;
    		}
    		str[i] ^= v;
    	}
    	decodedStrings[i = (int) (cdsKey >>> 46)] = new String(str);
        return i;
    }

    private static void initConstants() {
        constants[0] = "";
        constants[1] = int.class;
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";

        decodedStrings[1] = "java/lang/Integer";
        
    }
    // Descriptor: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField187(final long cdsKey) {
        final int i = decodeEntry(cdsKey);
        Object constant = constants[i];
        if(constant instanceof String) {
        	String str = decodedStrings[i];
        	
        	int p = str.indexOf('\b');
        	Class owner = resolveClass186(Long.parseLong(str.substring(0, p), 36));
        	
        	p++;
        	int q = str.indexOf('\b', p);
        	String fName = str.substring(p, q);
        	
        	p = q+1;
        	Class fType = resolveClass186(Long.parseLong(str.substring(p), 36));
    
	        Class currentOwner = owner;
	        while(true) {
	        	constant = findDeclaredField(currentOwner, fName, fType);
				if(constant != null) {
					return (Field) (constants[i] = (Field) constant);
				}
				
				Class[] interfaces = currentOwner.getInterfaces();
				
				if(interfaces != null) {
					for(int k = 0; k < interfaces.length; k++ ) {
						Field field = searchField(interfaces[k], fName, fType);
						if(field != null) {
							return (Field) (constants[i] = field);
						}
					}
				}
				
				if(currentOwner.getName().equals("java.lang.Object")) {
					break;
				}
				currentOwner = currentOwner.getSuperclass();
				if(currentOwner == null) {
					
					currentOwner = resolveClass186(216929057607212L);
				}
				
	        }
	        StringBuffer sb = new StringBuffer();
	        sb.append("NoSuchFieldException in ")
	          .append(owner.getName()).append(' ')
	          .append(fType.getName()).append(' ')
	          .append(fName);
	        throw new RuntimeException(sb.toString());
        }
        return (Field) constant;
    }

    
    
    // Descriptor: owner class key, method name, parameter type keys and the return type key, each terminated by '\b'.
    private static Method resolveMethod167(final long cdsKey) {
        final int i = decodeEntry(cdsKey);
        Object constant = constants[i];
        if(constant instanceof String) {
        	String str = decodedStrings[i];
        	
        	int p = str.indexOf('\b');
        	Class owner = resolveClass186(Long.parseLong(str.substring(0, p), 36));
        	
        	p++;
        	int q = str.indexOf('\b', p);
        	String mName = str.substring(p, q);
        	p = q+1;
        	
        	int numParams = -1;
        	do {
        		numParams++;
        	} while((q = str.indexOf('\b',++q)) > -1);
        	numParams--;
        	
        	Class[] params = new Class[numParams];
        	Class returnType = null;
        	for(int k = 0; k <= numParams; k++, p = q+1) {
        		q = str.indexOf('\b', p);
        		returnType = resolveClass186(Long.parseLong(str.substring(p, q), 36));
        		if(k < numParams) {
        			params[k] = returnType;
        		}
        	}    
	        Class currentOwner = owner;
	        while(true) {
	        	constant = findDeclaredMethod(currentOwner, mName, returnType, numParams, params);
				if(constant != null) {
					return (Method) (constants[i] = (Method) constant);
				}
				if(currentOwner.getName().equals("java.lang.Object")) {
					break;
				}
				currentOwner = currentOwner.getSuperclass();
				if(currentOwner == null) {
					
					resolveClass186(216929057607212L);
					break;
				}	
	        }
	        currentOwner = owner;
	        while(true) {
	        	Class[] interfaces = currentOwner.getInterfaces();
	        	if(interfaces != null) {
					for(int k = 0; k < interfaces.length; k++) {
						Method method = searchMethod(interfaces[k], mName, returnType, numParams, params);
						if(method != null) {
							return (Method) (constants[i] = method);
						}
					}
				}
				if(currentOwner.getName().equals("java.lang.Object")) {
					break;
				}
				currentOwner = currentOwner.getSuperclass();
				if(currentOwner == null) {
					currentOwner = resolveClass186(216929057607212L);
				}
	        }
	        StringBuffer sb = new StringBuffer();
	        sb.append("NoSuchMethodException in ")
	          .append(owner.getName()).append(' ')
	          .append(returnType.getName()).append(' ')
	          .append(mName).append('(');
	        for(int k = 0; k < numParams; k++) {
	        	sb.append(params[k].getName());
	        	if(k+1 < numParams) {
	        		sb.append(", ");
	        	}
	        }
	        sb.append(')');
	        throw new RuntimeException(sb.toString());
        }
        return (Method) constant;
    }

    private static Field searchField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if(field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if(interfaces == null) {
            return null;
        }
        for(int i = 0; i < interfaces.length; i++) {
            field = searchField(interfaces[i], name, type);
            if(field != null) {
                return field;
            }
        }
        return null;
    }
    private static Method searchMethod(Class owner, String name, Class returnType, int numParams, Class[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, numParams, params);
        if(method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if(interfaces == null) {
            return null;
        }
        for(int i = 0; i < interfaces.length; i++) {
            method = searchMethod(interfaces[i], name, returnType, numParams, params);
            if(method != null) {
                return method;
            }
        }
        return null;
    }

    private static Class resolveClass186(final long cdsKey) {
        final Class cls;
        final int i = decodeEntry(cdsKey);
        Object constant = constants[i];
        try {
        	if(constant instanceof String) {
        		constants[i] = cls = Class.forName(decodedStrings[i]);
        		return cls;
			}
        } catch (Exception e) {
        	throw new RuntimeException(e.toString());
        }
        return (Class) constant;
    }
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable checked) throws T {
        throw (T) checked;
    }  
    
  private static final class CallLinkage {
    // Thread safe storage for every linked call site or method handle.
    static final AtomicReferenceArray<CallLinkage> cells =
        new AtomicReferenceArray<CallLinkage>(4);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // Atomically store callsite or error to the storage array.
    // Return latest value that was stored.
    static CallLinkage keep(int which, Object callSite, LinkageError error) {
      CallLinkage ours = new CallLinkage(callSite, error);
      cells.compareAndSet(which, null, ours);
      // Return latest value.
      return cells.get(which);
    }

    // Return a CallSite or throw an Error.
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    // Creates and returns Object.
    // Throw an Error or BootstrapMethodError.
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // Throw ClassCastException if not a CallSite.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Creates and returns Object.
    // Throw an Error or BootstrapMethodError.
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Throw ClassCast if return type does not match.
        return MethodHandles.identity((Class<?>) args[2]).invoke(
            bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Handle reflective exceptions.
    static LinkageError failure(ReflectiveOperationException rex) {
      LinkageError result = null;
      if (rex.getCause() instanceof LinkageError) {
        // Use the cause if is a LinkageError
        result = (LinkageError) rex.getCause();
      } else {
        result = new IncompatibleClassChangeError(rex.getMessage());

        if (rex instanceof IllegalAccessException) {
          result = new IllegalAccessError(rex.getMessage());
        }
        if (rex instanceof NoSuchMethodException) {
          result = new NoSuchMethodError(rex.getMessage());
        }
        if (rex instanceof NoSuchFieldException) {
          result = new NoSuchFieldError(rex.getMessage());
        }
        result.initCause(rex.getCause() == null ? rex : rex.getCause());
      }
      return result;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

    private static String stringSite0(int jobId, long cdsKey) {
      CallLinkage callSite = CallLinkage.cells.get(0);
      if (null == callSite) {
        try {
          callSite = CallLinkage.keep(
            0,
            CallLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "",
                stringSiteType()
                ),
                null);
        } catch (LinkageError error) {
          callSite = CallLinkage.keep(0, null, error);
        }
      }
      try {
        return (String)((CallSite)callSite.get()).getTarget().invokeExact(jobId, cdsKey);
      } catch (Throwable t) {
        throw CallLinkage.<RuntimeException>pass(t);
      }
    }

    private static MethodHandle bootstrapHandle() {
      CallLinkage mh = CallLinkage.cells.get(1);
      if (null == mh) {
        try {
          mh = CallLinkage.keep(
              1,
              MethodHandles.lookup().findStatic(
                  IndyBootstrap2.class, "",
                  bootstrapType()
              ), null);
        } catch (ReflectiveOperationException rex) {
          mh = CallLinkage.keep(1, null, CallLinkage.failure(rex));
        } catch (LinkageError error) {
          mh = CallLinkage.keep(1, null, error);
        }
      }
      return (MethodHandle) mh.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[]{
                                java.lang.invoke.MethodHandles.Lookup.class,
                                java.lang.String.class,
                                java.lang.invoke.MethodType.class
                            }
                );
    }


    private static MethodType stringSiteType() {
      return
        MethodType.methodType(
            String.class,
          new Class<?>[] {
                int.class,
                long.class
          }
      );
    }
    private static String stringSite1(int jobId, long cdsKey) {
      CallLinkage callSite = CallLinkage.cells.get(2);
      if (null == callSite) {
        try {
          callSite = CallLinkage.keep(
            2,
            CallLinkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "",
                stringSiteType()
                ),
                null);
        } catch (LinkageError error) {
          callSite = CallLinkage.keep(2, null, error);
        }
      }
      try {
        return (String)((CallSite)callSite.get()).getTarget().invokeExact(jobId, cdsKey);
      } catch (Throwable t) {
        throw CallLinkage.<RuntimeException>pass(t);
      }
    }
    private static MethodHandle invokerHandle() {
      CallLinkage mh = CallLinkage.cells.get(3);
      if (null == mh) {
        try {
          mh = CallLinkage.keep(
              3,
              MethodHandles.lookup().findStatic(
                  IndyBootstrap2.class, "",
                  invokerType()
              ), null);
        } catch (ReflectiveOperationException rex) {
          mh = CallLinkage.keep(3, null, CallLinkage.failure(rex));
        } catch (LinkageError error) {
          mh = CallLinkage.keep(3, null, error);
        }
      }
      return (MethodHandle) mh.get();
    }


    private static MethodType invokerType() {
      return
        MethodType.methodType(
            Object.class,
          new Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.invoke.MutableCallSite.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.Object[].class
          }
      );
    }
   
}
