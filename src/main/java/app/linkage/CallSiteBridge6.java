/*
 * Resolves class, field and method references at run time from packed long keys and links them
 * into mutable call sites. The constructor builds three bindings on the superclass, choosing their
 * parameter types by Java major version, and the public methods forward to them. A key's top bits
 * select a slot in the shared resolved/decoded tables. decodeIndex turns that slot's stored text
 * into a member spec, which resolveClass, resolveField or resolveMethod parse, look up
 * reflectively and cache in place. bootstrap creates call sites whose first call goes through
 * bootstrapInvoke, which swaps in a direct handle for later calls.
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
import java.util.List;

public class CallSiteBridge6 extends AbstractBridge {
  /**
   * Boolean binding behind check, built in the constructor for every Java version.
   */
  private final Accessor2 checker;
  /**
   * Binding with a void return that invokeVoid feeds; its last parameter type depends on the Java
   * version.
   */
  private final CallSiteHolder voidInvoker;
  /**
   * Binding that returns a value; on major version 13 it takes two ints and a trailing argument,
   * otherwise a point argument and a trailing argument.
   */
  private final CallSiteHolder valueInvoker;
  /**
   * Per-key cache, index-aligned with decoded: a slot holds a String until first use, then the
   * Class, Field or Method it resolved to.
   */
  private static final Object[] resolved = new Object[5];
  /**
   * Decoded spec text for each slot of resolved; null means that slot has not been decoded yet.
   */
  private static final String[] decoded = new String[5];
  static {
     initConstants();
  }

  /**
   * The String passed to each binding comes from its own stringSiteN call, and each of those calls
   * links a separate cached call site on first use.
   */
  public CallSiteBridge6 () {
    super(Constants.bridgedClass);
    // Major version 13 gets bindings whose parameter lists match invokeWithInts; any other version
    // gets ones that match invokeBinary.
    if (JavaVersion.getMajorVersion() == 13) {
      this.voidInvoker = newVarargsBinding(stringSite0(788, 290196015473772L), true, void.class, Constants.firstArgClass,Constants.secondArgClass,List.class,Constants.targetClass);
      this.valueInvoker = newVarargsBinding(stringSite1(789, 290196015473772L), true, Constants.resultClass,int.class,int.class,Constants.trailingArgClass);
    } else {
      this.voidInvoker = newVarargsBinding(stringSite2(790, 290196015473772L), true, void.class, Constants.firstArgClass,Constants.secondArgClass,List.class,Constants.alternateTargetClass);
      this.valueInvoker = newVarargsBinding(stringSite3(791, 290196015473772L), true, Constants.resultClass,Constants.pointClass,Constants.trailingArgClass);
    }
    this.checker = newTypedBinding(stringSite4(792, 290196015473772L), true, boolean.class);
  }

  /**
   * Matches on name, exact return type and exact parameter types in order, and only among methods
   * declared directly on owner, so inherited methods need the caller's hierarchy walk; returns
   * null when nothing matches.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    for (final Method method : owner.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        final Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          int k = 0;
          for (; k < paramCount; k++) {
            if (parameterTypes[k] != paramTypes[k]) {
              break;
            }
          }
          if (k == paramCount) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /**
   * Looks only at fields declared on owner itself, requiring the same name and the exact same
   * type; returns null when none match.
   */
  private static Field findField(Class owner, String name, Class type) {
    for (final Field field : owner.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  // The first character of the spec selects the kind of member access to build.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, long l) {
    final char kind = spec.charAt(0);
    MethodHandle handle = null;
    Field field = null;
    Method method = null;
    try {
      if (kind == 'V' || kind == '\u00f9' || kind == '\u00f3' || kind == 'I') {
        field = resolveField(l);
        final Class owner = field.getDeclaringClass();
        final String name = field.getName();
        final Class fieldType = field.getType();
        if (kind == 'V') {
          handle = lookup.findGetter(owner, name, fieldType);
        } else if (kind == '\u00f9') {
          handle = lookup.findSetter(owner, name, fieldType);
        } else if (kind == '\u00f3') {
          handle = lookup.findStaticGetter(owner, name, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, name, fieldType);
        }
      } else {
        method = resolveMethod(l);
        final Class owner = method.getDeclaringClass();
        final String name = method.getName();
        final MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'T') {
          handle = lookup.findVirtual(owner, name, signature);
        } else if (kind == 'G') {
          handle = lookup.findStatic(owner, name, signature);
        } else {
          // findSpecial is passed owner as the special caller, so the lookup must be allowed
          // private access to owner or the call fails and is reported below.
          handle = lookup.findSpecial(owner, name, signature, owner);
        }
      }
      // Call sites pass the long key as their last argument, so a long parameter is added at that
      // position and ignored; without it the handle's arity would not match the site type.
      return MethodHandles.dropArguments(handle, type.parameterCount()-1, long.class);
    } catch (final Exception e) {
      final StringBuilder builder = new StringBuilder();
      // The message carries the exception class, the field or method if one was already resolved
      // (otherwise " null "), and the exception text; the original exception is not chained as the
      // cause.
      builder.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  public boolean check (Object o) {
    return checker.getBoolean(o);
  }

  /**
   * Runs on a site's first call only: the last element of args is the long key, the resolved
   * handle becomes the permanent target, and this call's arguments are spread into that handle so
   * the first call returns a real result too.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String spec, MethodType type, Object[] args) {
    try {
      final MethodHandle handle = resolveHandle(lookup, site, spec, type, (long)args[args.length -1]);
      // explicitCastArguments adapts the exact resolved signature to the site's erased type,
      // boxing or casting as needed.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (final Throwable t) {
      // rethrow lets checked throwables from invoke leave unwrapped despite this method declaring
      // none.
      throw rethrow(t);
    }
  }

  // Links lazily: the call site first routes through bootstrapInvoke, which installs the resolved target.
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String spec, MethodType type) {
    // The initial target is invokeBootstrap with lookup, site, spec and type bound in front and
    // all call arguments gathered into one Object[], cast to the site's type.
    final MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, spec, type), type));
    } catch (final Exception e) {
      throw new RuntimeException(""+" : "+spec+" : "+type.toString(), e);
    }
    return site;
  }

	/**
	 * Called from the static initializer, so the tables are filled before any key is decoded. Slot
	 * 1 holds a Class and already has decoded text, so decodeIndex returns at once for it and
	 * resolveClass returns int.class.
	 */
	private static void initConstants() {
		resolved[0] = "";
		resolved[1] = int.class;
		decoded[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

  // Decodes the entry whose index is packed into the key and caches the result.
  private static int decodeIndex(long l) {
    // The bits above 46 give the slot. Bits 42 to 47 then select a base through the switch below,
    // and the six 7-bit groups in bits 0 to 41 become the key.
    final int index = (int)(l >>> 46);
    if (decoded[index] != null) {
      return index;
    }
    final Object cached = resolved[index];
    // A slot already holding a Class, Field or Method needs no decoding.
    if (!(cached instanceof String)) {
      return index;
    }

    final int base;
    switch ((int)(l>>>42 & 0x0000003fL)) {
            case 0: base = 36;break;
            case 1: base = 2;break;
            case 2: base = 54;break;
            case 3: base = 5;break;
            case 4: base = 18;break;
            case 5: base = 39;break;
            case 6: base = 23;break;
            case 7: base = 7;break;
            case 8: base = 40;break;
            case 9: base = 21;break;
            case 10: base = 58;break;
            case 11: base = 10;break;
            case 12: base = 9;break;
            case 13: base = 38;break;
            case 14: base = 1;break;
            case 15: base = 28;break;
            case 16: base = 32;break;
            case 17: base = 13;break;
            case 18: base = 52;break;
            case 19: base = 62;break;
            case 20: base = 50;break;
            case 21: base = 17;break;
            case 22: base = 25;break;
            case 23: base = 11;break;
            case 24: base = 57;break;
            case 25: base = 22;break;
            case 26: base = 46;break;
            case 27: base = 3;break;
            case 28: base = 16;break;
            case 29: base = 31;break;
            case 30: base = 20;break;
            case 31: base = 47;break;
            case 32: base = 27;break;
            case 33: base = 14;break;
            case 34: base = 61;break;
            case 35: base = 55;break;
            case 36: base = 41;break;
            case 37: base = 51;break;
            case 38: base = 49;break;
            case 39: base = 33;break;
            case 40: base = 8;break;
            case 41: base = 26;break;
            case 42: base = 12;break;
            case 43: base = 44;break;
            case 44: base = 43;break;
            case 45: base = 42;break;
            case 46: base = 60;break;
            case 47: base = 29;break;
            case 48: base = 30;break;
            case 49: base = 59;break;
            case 50: base = 4;break;
            case 51: base = 37;break;
            case 52: base = 24;break;
            case 53: base = 63;break;
            case 54: base = 48;break;
            case 55: base = 45;break;
            case 56: base = 34;break;
            case 57: base = 6;break;
            case 58: base = 56;break;
            case 59: base = 0;break;
            case 60: base = 19;break;
            case 61: base = 53;break;
            case 62: base = 35;break;
            default: base = 15;break;
    }
    final int[] adj = new int[6];
    for (int k = 0; k < 6; k++) {
      // Each 7-bit group minus base, wrapped into 0..127. For example, a group of 5 with base 36
      // gives 5 - 36 = -31, then -31 + 128 = 97.
      int delta = (int)(l>>>7*(5-k) & 0x0000007fL)-base;
      if (delta < 0) delta += 128;
      adj[k] = delta;
    }
    final char[] chars = ((String)cached).toCharArray();
    for (int k = 0; k < chars.length; k++) {
      final int delta = adj[k % adj.length];
      // A zero delta ends the pass, so characters from that position on keep their stored values.
      if (delta == 0) {
        break;
      }
      // The six deltas repeat in turn, so character k is XORed with adj[k % 6].
      chars[k] ^= delta;
    }
    // The result is stored only in decoded; resolved keeps its String until a resolve method
    // replaces it.
    decoded[index] = new String(chars);
    return index;
  }

  private static Field resolveField(long l) {
    final int index  = decodeIndex(l);
    final Object cached = resolved[index];
    if (cached instanceof String) {
      final String spec = decoded[index];
      // Field specs have three parts separated by backspace characters: the owner class key in
      // base 36, the field name, and the field type key in base 36 with no delimiter after it.
      final int ownerEnd = spec.indexOf('\b');
      final Class owner = CallSiteBridge6.resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
      final int nameEnd = spec.indexOf('\b',ownerEnd+1);
      final String memberName = spec.substring(ownerEnd+1, nameEnd);
      final Class fieldType = CallSiteBridge6.resolveClass(Long.parseLong(spec.substring(nameEnd+1), 36));
      Class current = owner;
      // Each level checks the class's own fields first, then its interfaces recursively, then
      // moves to the superclass, stopping after java.lang.Object.
      for (;;) {
        final Field field = findField(current, memberName, fieldType);
        if (field != null) {
          resolved[index] = field;
          return field;
        }
        final Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int k = 0; k < interfaces.length; k++) {
            final Field field2 = findFieldInInterfaces(interfaces[k], memberName, fieldType);
            if (field2 != null) {
              resolved[index] = field2;
              return field2;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          // A class with no superclass (an interface, for example) continues from the class
          // resolved from this fixed key.
          current = CallSiteBridge6.resolveClass(273493779763400L);
        }
      }
      final StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
      throw new RuntimeException(buffer.toString());
    }
    // Later calls for the same slot return the cached Field without parsing.
    return (Field) cached;
  }

  private static Method resolveMethod(long l) {
    final int index  = decodeIndex(l);
    final Object cached = resolved[index];
    if (cached instanceof String) {
      // Method specs give the owner key and the name, followed by type keys in base 36, each
      // ending with a backspace character. For example, "O\bN\bP\bR\b" has two delimiters after
      // the name, so skip becomes 2, paramCount 1, P the single parameter and R the return type.
      final String spec = decoded[index];
      final int ownerEnd = spec.indexOf('\b');
      final Class owner = CallSiteBridge6.resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
      final int nameEnd = spec.indexOf('\b',ownerEnd+1);
      final String memberName = spec.substring(ownerEnd+1, nameEnd);
      int skip = -1;
      int delim = nameEnd;
      do {skip++; delim++;} while ((delim = spec.indexOf('\b',delim)) > -1);
      final int paramCount = skip-1;
      final Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      int start = nameEnd+1;
      // Parameter types come first; the last listed type is the return type.
      for (int k = 0; k < paramTypes.length+1; k++) {
        delim = spec.indexOf('\b',start);
        returnType = CallSiteBridge6.resolveClass(Long.parseLong(spec.substring(start, delim), 36));
        if (k < paramTypes.length) {
          paramTypes[k] = returnType;
        }
        start = delim+1;
      }
      Class current = owner;
      // Search order: the owner's superclass chain first, then the interfaces of each class in
      // that chain, so a class method wins over an interface method with the same signature.
      for (;;) {
        final Method method = findMethod(current, memberName, returnType, paramCount, paramTypes);
        if (method != null) {
          resolved[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = CallSiteBridge6.resolveClass(273493779763400L);
          // Reaching a null superclass ends the class-chain search; the value assigned to current
          // is not used afterwards.
          break;
        }
      }
      Class looking = owner;
      for (;;) {
        final Class[] interfaces = looking.getInterfaces();
        if (interfaces != null) {
          for (int k = 0; k < interfaces.length; k++) {
            final Method method = findMethodInInterfaces(interfaces[k], memberName, returnType, paramCount, paramTypes);
            if (method != null) {
              resolved[index] = method;
              return method;
            }
          }
        }
        if (looking.getName().equals("java.lang.Object")) {
          break;
        }
        looking = looking.getSuperclass();
        if (looking == null) {
          // A null superclass continues from the class resolved from the fixed key, as in
          // resolveField.
          looking = CallSiteBridge6.resolveClass(273493779763400L);
        }
      }
      final StringBuffer buffer = new StringBuffer();
      // The message lists owner, return type, name and parameter types, in the form of a Java
      // declaration.
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(memberName).append('(');
      for (int k = 0; k < paramTypes.length; k++) {
        buffer.append(paramTypes[k].getName());
        if (k+1 < paramTypes.length) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method) cached;
  }

  /**
   * Checks the type's own fields, then each superinterface depth-first in declaration order,
   * returning the first match.
   */
  private static Field findFieldInInterfaces(Class owner, String name, Class type) {
    final Field field = findField(owner, name, type);
    if (field != null) {
      return field;
    }
    final Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int k = 0; k < interfaces.length; k++) {
        final Field field2 = findFieldInInterfaces(interfaces[k], name, type);
        if (field2 != null) {
          return field2;
        }
      }
    }
    return null;
  }

  /**
   * Depth-first over superinterfaces in declaration order, like findFieldInInterfaces, returning
   * the first exact signature match.
   */
  private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    final Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    final Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int k = 0; k < interfaces.length; k++) {
        final Method method2 = findMethodInInterfaces(interfaces[k], name, returnType, paramCount, paramTypes);
        if (method2 != null) {
          return method2;
        }
      }
    }
    return null;
  }

  public Object invokeBinary (Object self, Object arg1, Object arg2) {
    // Sends two arguments, matching the value binding built for versions other than 13.
    return valueInvoker.invokeGeneric(self, new Object[]{arg1, arg2});
  }

  public Object invokeWithInts (Object self, int arg1, int arg2, Object arg3) {
    // Boxes both ints, matching the binding built on version 13 that takes two ints and a trailing
    // argument.
    return valueInvoker.invokeGeneric(self, new Object[]{Integer.valueOf(arg1), Integer.valueOf(arg2), arg3});
  }

  public void invokeVoid (Object self, Object arg1, Object arg2, List arg3, Object arg4) {
    voidInvoker.perform(self, arg1, arg2, arg3, arg4);
  }

  private static Class resolveClass(long l) {
    final int index  = decodeIndex(l);
    final Object cached = resolved[index];
    // The class is loaded by name from the decoded text and cached; load failures become a
    // RuntimeException with only the message text and no cause.
    if (cached instanceof String) {try {final Class clazz = Class.forName(decoded[index]); resolved[index] = clazz; return clazz;} catch (final Exception ex) {throw new RuntimeException(ex.toString());}} else {return (Class) cached;}
  }
  /**
   * Erasure makes the cast to T unchecked, so any throwable, checked or not, is thrown as it is;
   * the RuntimeException return type only lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    throw (T) t;
  }
 	private static String stringSite0(int arg0, long arg1) {
		// Slot 0 of LinkCell.cells holds this site. The first caller to finish linking stores it,
		// and later calls reuse it or rethrow the stored linkage error.
		LinkCell cell = LinkCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkCell.keep(0, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError e) {
				cell = LinkCell.keep(0, null, e);
			}
		}
		// invokeExact needs the target type to be exactly (int, long)String; LinkCell.site has
		// already checked this against stringSiteType.
		try {return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);} catch (final Throwable t) {throw LinkCell.pass(t);}
	}
	private static MethodHandle stringBootstrap() {
		// Slot 1 caches the bootstrap handle shared by every string site, so it is looked up once.
		LinkCell cell = LinkCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(CallSiteBridge6.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				// Reflective lookup failures are converted into matching LinkageError subclasses
				// and cached, so every later call throws the same error.
				cell = LinkCell.keep(1, null, LinkCell.failure(e));
			} catch (final LinkageError e) {
				cell = LinkCell.keep(1, null, e);
			}
		}
		return (MethodHandle)cell.get();
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
 	private static String stringSite1(int arg0, long arg1) {
		// Same pattern as stringSite0, but with its own slot 2 and therefore its own call site.
		LinkCell cell = LinkCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkCell.keep(2, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError e) {
				cell = LinkCell.keep(2, null, e);
			}
		}
		try {return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);} catch (final Throwable t) {throw LinkCell.pass(t);}
	}
 	private static String stringSite2(int arg0, long arg1) {
		// Same pattern, using slot 3.
		LinkCell cell = LinkCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkCell.keep(3, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError e) {
				cell = LinkCell.keep(3, null, e);
			}
		}
		try {return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);} catch (final Throwable t) {throw LinkCell.pass(t);}
	}
 	private static String stringSite3(int arg0, long arg1) {
		// Same pattern, using slot 4.
		LinkCell cell = LinkCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkCell.keep(4, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError e) {
				cell = LinkCell.keep(4, null, e);
			}
		}
		try {return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);} catch (final Throwable t) {throw LinkCell.pass(t);}
	}
 	private static String stringSite4(int arg0, long arg1) {
		// Same pattern, using slot 5.
		LinkCell cell = LinkCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkCell.keep(5, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (final LinkageError e) {
				cell = LinkCell.keep(5, null, e);
			}
		}
		try {return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);} catch (final Throwable t) {throw LinkCell.pass(t);}
	}
	private static MethodHandle invokeBootstrap() {
		// Slot 6 caches the handle that bootstrap uses as each call site's initial target.
		LinkCell cell = LinkCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkCell.keep(6, MethodHandles.lookup().findStatic(CallSiteBridge6.class, "", invokeBootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				cell = LinkCell.keep(6, null, LinkCell.failure(e));
			} catch (final LinkageError e) {
				cell = LinkCell.keep(6, null, e);
			}
		}
		return (MethodHandle)cell.get();
	}
	private static MethodType invokeBootstrapType() {
		// Must match bootstrapInvoke's parameter list exactly, since findStatic is given this
		// type.
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Holds either a linked value or the LinkageError from trying to link it, in one of seven
	 * slots shared by all threads.
	 */
	private static final class LinkCell {
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkCell>(7);
		final Object value;
		final LinkageError error;
		LinkCell(Object value, LinkageError error) {this.value = value; this.error = error;}
		/**
		 * compareAndSet keeps only the first cell stored in a slot; racing threads each get back
		 * whichever cell won.
		 */
		static LinkCell keep(int id, Object value, LinkageError error) {cells.compareAndSet(id, null, new LinkCell(value, error)); return cells.get(id);}
		/**
		 * Throws the stored error on every call, so a failed link fails the same way on each use
		 * instead of being retried.
		 */
		Object get() {if (error != null) {throw error;} return value;}
		
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				final Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite)) throw new ClassCastException();
				// args[2] is the expected MethodType, so a call site whose target type differs is
				// rejected before it is cached.
				if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return value;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires a bootstrap handle taking at least two parameters, with a Lookup first.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The identity handle on the class in args[2] casts the bootstrap result to that
				// type, or converts it when the type is primitive.
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		
		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as it is; otherwise the exception type picks the
			// error class, and the cause (or the exception itself) is attached.
			if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			error.initCause((e.getCause() == null) ? e : e.getCause());
			return error;
		}
		
		/**
		 * Same unchecked-cast throw as rethrow, used by the string sites to let invokeExact
		 * failures pass through unwrapped.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw (T)t;}
	}
}
