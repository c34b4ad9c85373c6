/*
 * Reads and writes boolean and float properties on arbitrary objects through Accessor2 bindings
 * that the constructor builds from inherited newTypedBinding, with each property name produced at
 * run time by an invokedynamic-style string call. Static forwarders take the FieldAccessor3
 * receiver explicitly and delegate to private instance methods, which each touch exactly one
 * binding. The rest resolves classes, fields and methods lazily from packed long keys. Each key
 * decodes an entry of a small table in place; resolved values are cached in resolvedCache, and a
 * MutableCallSite is relinked to a direct handle after its first call.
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

public class FieldAccessor3 extends AbstractBridge
{
   /**
    * Always built, on every runtime; final, so set exactly once in the constructor.
    */
   private final Accessor2 visibleAccessor;
   private final Accessor2 enabledAccessor;
   /**
    * Set only on runtimes reporting major version 23 or higher; otherwise it stays null, like
    * checked, focusable and clipped, and any method using it throws NullPointerException.
    */
   private Accessor2 selectedAccessor;
   private Accessor2 checkedAccessor;
   private Accessor2 focusableAccessor;
   private Accessor2 clippedAccessor;
   /**
    * Final, but assigned in both branches of the version test, so it is always non-null after
    * construction.
    */
   private final Accessor2 alphaAccessor;
   private final Accessor2 floatAccessor;

   /**
    * Each binding name comes from a linkStringN call with the same key and a distinct id, so each
    * call uses its own cached call site slot.
    */
   public FieldAccessor3()
   {
   super(Constants.DEFAULT_KIND);
   visibleAccessor = this.newTypedBinding(linkString0(2546,351573431028098L) , true , boolean.class) ;
   enabledAccessor = this.newTypedBinding(linkString1(2547,351573431028098L) , true , boolean.class) ;
   floatAccessor = this.newTypedBinding(linkString2(2548,351573431028098L) , true , float.class) ;
   // The version test decides how many bindings exist: four extra boolean ones plus alpha on newer
   // runtimes, and alpha alone on older ones.
   if(JavaVersion.getMajorVersion()>=23)
   {
   selectedAccessor = this.newTypedBinding(linkString3(2549,351573431028098L) , true , boolean.class) ;
   focusableAccessor = this.newTypedBinding(linkString4(2550,351573431028098L) , true , boolean.class) ;
   checkedAccessor = this.newTypedBinding(linkString5(2551,351573431028098L) , true , boolean.class) ;
   clippedAccessor = this.newTypedBinding(linkString6(2552,351573431028098L) , true , boolean.class) ;
   // The second argument here is false, while the older-runtime branch passes true for the same
   // field.
   alphaAccessor = this.newTypedBinding(linkString7(2553,351573431028098L) , false , float.class) ;
   }
   else
   {
   alphaAccessor = this.newTypedBinding(linkString8(2554,351573431028098L) , true , float.class) ;
   }
   }

   /**
    * The private accessors below only forward to one binding each; any failure comes from
    * Accessor2, or from a null binding on older runtimes.
    */
   private void setVisible(Object object , boolean bool)
   {
   visibleAccessor.setBoolean(object , bool) ;
   }

   private boolean isVisible(Object object)
   {
       return visibleAccessor.getBoolean(object);
   }

   private void setEnabled(Object object , boolean bool)
   {
   enabledAccessor.setBoolean(object , bool) ;
   }

   private boolean isEnabled(Object object)
   {
       return enabledAccessor.getBoolean(object);
   }

   private void setSelected(Object object , boolean bool)
   {
   selectedAccessor.setBoolean(object , bool) ;
   }

   private boolean isChecked(Object object)
   {
       return checkedAccessor.getBoolean(object);
   }

   private void setFocusable(Object object , boolean bool)
   {
   focusableAccessor.setBoolean(object , bool) ;
   }

   private boolean isFocusable(Object object)
   {
       return focusableAccessor.getBoolean(object);
   }

   private void setClipped(Object object , boolean bool)
   {
   clippedAccessor.setBoolean(object , bool) ;
   }

   /**
    * Reads the same binding as isSelectedFlag, so both methods always return the same value for
    * the same object.
    */
   private boolean isSelected(Object object)
   {
       return selectedAccessor.getBoolean(object);
   }

   private void setChecked(Object object , boolean bool)
   {
   checkedAccessor.setBoolean(object , bool) ;
   }

   private void setAlpha(Object object , float val)
   {
   alphaAccessor.setFloat(object , val) ;
   }

   private float readAlpha(Object object)
   {
       return alphaAccessor.getFloat(object);
   }

   private void setFloat(Object object , float val)
   {
   floatAccessor.setFloat(object , val) ;
   }

   private float readFloat(Object object)
   {
       return floatAccessor.getFloat(object);
   }

   private boolean isSelectedFlag(Object object)
   {
       return selectedAccessor.getBoolean(object);
   }

    /**
     * The static forms take the FieldAccessor3 instance as their first argument, so code can call
     * them without a bound receiver; each one just calls the instance method of the same name.
     */
    static void setVisible(FieldAccessor3 object , Object object2 , boolean bool)
    {
    object.setVisible(object2 , bool) ;
    }
    static boolean isChecked(FieldAccessor3 object , Object object2)
    {
    return object.isChecked(object2) ;
    }
    static void setFocusable(FieldAccessor3 object , Object object2 , boolean bool)
    {
    object.setFocusable(object2 , bool) ;
    }
    static boolean isEnabled(FieldAccessor3 object , Object object2)
    {
    return object.isEnabled(object2) ;
    }
    static void setFloat(FieldAccessor3 object , Object object2 , float val)
    {
    object.setFloat(object2 , val) ;
    }
    static boolean isFocusable(FieldAccessor3 object , Object object2)
    {
    return object.isFocusable(object2) ;
    }
    static float readAlpha(FieldAccessor3 object , Object object2)
    {
    return object.readAlpha(object2) ;
    }
    static void setSelected(FieldAccessor3 object , Object object2 , boolean bool)
    {
    object.setSelected(object2 , bool) ;
    }
    static void setEnabled(FieldAccessor3 object , Object object2 , boolean bool)
    {
    object.setEnabled(object2 , bool) ;
    }
    static boolean isVisible(FieldAccessor3 object , Object object2)
    {
    return object.isVisible(object2) ;
    }
    static void setChecked(FieldAccessor3 object , Object object2 , boolean bool)
    {
    object.setChecked(object2 , bool) ;
    }
    static boolean isSelectedFlag(FieldAccessor3 object , Object object2)
    {
    return object.isSelectedFlag(object2) ;
    }
    static void setAlpha(FieldAccessor3 object , Object object2 , float val)
    {
    object.setAlpha(object2 , val) ;
    }
    static float readFloat(FieldAccessor3 object , Object object2)
    {
    return object.readFloat(object2) ;
    }
    static void setClipped(FieldAccessor3 object , Object object2 , boolean bool)
    {
    object.setClipped(object2 , bool) ;
    }
    static boolean isSelected(FieldAccessor3 object , Object object2)
    {
    return object.isSelected(object2) ;
    }
   /**
    * Scans only the methods declared directly on cls, and returns the first whose name, exact
    * return type and exact parameter types match (identity comparison, with no widening or
    * boxing). paramTypes must hold at least paramCount entries; null means no match.
    */
   private static Method findDeclaredMethod(Class<?> cls, String methodName, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
      for(Method method : cls.getDeclaredMethods()) {
         if (method.getName().equals(methodName) && method.getReturnType() == retType) {
            Class<?>[] actual = method.getParameterTypes();
            if (actual.length == paramCount) {
               boolean match = true;

               for(int i = 0; i < paramCount; ++i) {
                  if (actual[i] != paramTypes[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }
      return null;
   }
   /**
    * Depth-first: declared methods first, then each superinterface in getInterfaces order,
    * recursing into its own superinterfaces. It does not walk superclasses; resolveMethod does
    * that.
    */
   private static Method findMethodWithInterfaces(Class<?> cls, String methodName, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
      Method method = findDeclaredMethod(cls, methodName, retType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class<?>[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method result = findMethodWithInterfaces(interfaces[i], methodName, retType, paramCount, paramTypes);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }
   /**
    * Needs both the name and the exact declared type to match; a field with the right name but
    * another type is skipped.
    */
   private static Field findDeclaredField(Class<?> cls, String fieldName, Class<?> fieldType) {
      for(Field field : cls.getDeclaredFields()) {
         if (field.getName().equals(fieldName) && field.getType() == fieldType) {
            return field;
         }
      }
      return null;
   }
   /**
    * Same depth-first interface walk as findMethodWithInterfaces, but for fields, which lets it
    * find constants declared on interfaces.
    */
   private static Field findFieldWithInterfaces(Class<?> cls, String fieldName, Class<?> fieldType) {
      Field field = findDeclaredField(cls, fieldName, fieldType);
      if (field != null) {
         return field;
      } else {
         Class<?>[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field result = findFieldWithInterfaces(interfaces[i], fieldName, fieldType);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   /**
    * Shared slot per table entry: a String means "not yet resolved"; after resolution it holds the
    * Class, Field or Method for that index.
    */
   private static final Object[] resolvedCache;
   /**
    * Decoded descriptor text per index, filled lazily by decodeIndex; a non-null slot means that
    * index needs no further decoding.
    */
   private static final String[] stringTable;

           static
           {
             // Both arrays have five slots, so any key whose index bits exceed 4 fails with
             // ArrayIndexOutOfBoundsException.
             resolvedCache = new Object[5] ;
             stringTable = new String[5] ;
           }

   static {
      initTables();
   }
   /**
    * Slot 1 starts with int.class already resolved and a preset table string, so lookups for that
    * index skip decoding and Class.forName.
    */
   private static void initTables() {
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }
   // Descriptor: owner class key, method name, parameter type keys and the return type key, each ended by '\b'.
   private static Method resolveMethod(long entry) {
      int index = decodeIndex(entry);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = stringTable[index];
         // The owner key is parsed as base 36 and resolved through the same table, so one
         // descriptor can trigger several nested resolutions.
         int typeEnd = descriptor.indexOf(8);
         long classKey = Long.parseLong(descriptor.substring(0, typeEnd), 36);
         Class<?> owner = resolveClass(classKey);
         int nameEnd = descriptor.indexOf(8, typeEnd + 1);
         String name = descriptor.substring(typeEnd + 1, nameEnd);
         Class<?> returnType = null;
         int typeCount = 0;
         int offset = nameEnd + 1;

         while((offset = descriptor.indexOf(8, offset)) > -1) {
            ++typeCount;
            ++offset;
         }

         // The last type key is the return type, so a descriptor must carry at least one type key;
         // with none, paramCount is -1 and the array allocation throws.
         int paramCount = typeCount - 1;
         Class<?>[] paramTypes = new Class[paramCount];
         offset = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int typeIndex = descriptor.indexOf(8, offset);
            // returnType is overwritten on each pass, so after the loop it holds the last key's
            // class.
            returnType = resolveClass(Long.parseLong(descriptor.substring(offset, typeIndex), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            offset = typeIndex + 1;
         }

         Class<?> searchCls = owner;

         // First pass: declared methods only, walking up the superclass chain until
         // java.lang.Object. A null superclass, which happens for interfaces, ends the walk after
         // touching a fixed table entry.
         while(true) {
            Method result = findDeclaredMethod(searchCls, name, returnType, paramCount, paramTypes);
            if (result != null) {
               resolvedCache[index] = result;
               return result;
            }

            if (searchCls.getName().equals("java.lang.Object")) {
               break;
            }

            searchCls = searchCls.getSuperclass();
            if (searchCls == null) {
               resolveClass(254841319606910L);
               break;
            }
         }

         // Second pass walks the same superclass chain again, now searching each class's
         // interfaces recursively; only when Object is reached with no match does it throw.
         searchCls = owner;

         while(true) {
            Class<?>[] interfaces;
            if ((interfaces = searchCls.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method result = findMethodWithInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (result != null) {
                     resolvedCache[index] = result;
                     return result;
                  }
               }
            }

            if (searchCls.getName().equals("java.lang.Object")) {
               // The message lists owner, return type, name and parameter types, so a failed
               // lookup shows the exact signature that was sought.
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for(int i = 0; i < paramCount; ++i) {
                  sb.append(paramTypes[i].getName());
                  if (i + 1 < paramCount) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            searchCls = searchCls.getSuperclass();
            if (searchCls == null) {
               // For an interface owner the chain continues from the class in that fixed entry, so
               // the loop still reaches a class named java.lang.Object and ends.
               searchCls = resolveClass(254841319606910L);
            }
         }
      } else {
         return (Method)cached;
      }
   }
   // Descriptor: owner class key, field name and field type key, separated by '\b'.
   private static Field resolveField(long entry) {
      int index = decodeIndex(entry);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = stringTable[index];
         int fieldNameEnd = descriptor.indexOf(8);
         long classKey = Long.parseLong(descriptor.substring(0, fieldNameEnd), 36);
         Class<?> owner = resolveClass(classKey);
         int nameEnd = descriptor.indexOf(8, fieldNameEnd + 1);
         String name = descriptor.substring(fieldNameEnd + 1, nameEnd);
         // The field type key is everything after the second separator, so this descriptor has no
         // trailing '\b'.
         long fieldTypeKey = Long.parseLong(descriptor.substring(nameEnd + 1), 36);
         Class<?> fieldType = resolveClass(fieldTypeKey);
         Class<?> searchCls = owner;

         while(true) {
            Field result = findDeclaredField(searchCls, name, fieldType);
            if (result != null) {
               resolvedCache[index] = result;
               return result;
            }

            Class<?>[] interfaces = searchCls.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field interfaceResult = findFieldWithInterfaces(interfaces[i], name, fieldType);
                  if (interfaceResult != null) {
                     resolvedCache[index] = interfaceResult;
                     return interfaceResult;
                  }
               }
            }

            if (searchCls.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            searchCls = searchCls.getSuperclass();
            if (searchCls == null) {
               searchCls = resolveClass(254841319606910L);
            }
         }
      } else {
         return (Field)cached;
      }
   }
   /**
    * Loads the named class with Class.forName on first use and caches it in place. Any failure
    * becomes a RuntimeException that carries only the original exception's text, not the exception
    * itself.
    */
   private static Class<?> resolveClass(long entry) {
      int index = decodeIndex(entry);
      Object cached = resolvedCache[index];

      try {
         if (cached instanceof String) {
            Class<?> loaded = Class.forName(stringTable[index]);
            resolvedCache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class<?>)cached;
   }
   // Decodes the table string selected by the entry key once, in place, and returns its index.
   private static int decodeIndex(long entry) {
      int index = (int)(entry >>> 46);
      if (stringTable[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         // A non-String cache slot is already resolved, so decoding is skipped even if the table
         // slot is still empty.
         if (!(cached instanceof String)) {
            return index;
         } else {
            // Bits 42 to 47 pick a subtract value through the switch; value 63 has no case and
            // keeps the default 5.
            int filter = (int)(entry >>> 42 & 63L);
            int subtract = 5;
            switch(filter) {
            case 0:
               subtract = 42;
               break;
            case 1:
               subtract = 30;
               break;
            case 2:
               subtract = 36;
               break;
            case 3:
               subtract = 39;
               break;
            case 4:
               subtract = 55;
               break;
            case 5:
               subtract = 26;
               break;
            case 6:
               subtract = 48;
               break;
            case 7:
               subtract = 9;
               break;
            case 8:
               subtract = 14;
               break;
            case 9:
               subtract = 18;
               break;
            case 10:
               subtract = 59;
               break;
            case 11:
               subtract = 22;
               break;
            case 12:
               subtract = 28;
               break;
            case 13:
               subtract = 3;
               break;
            case 14:
               subtract = 62;
               break;
            case 15:
               subtract = 1;
               break;
            case 16:
               subtract = 51;
               break;
            case 17:
               subtract = 0;
               break;
            case 18:
               subtract = 33;
               break;
            case 19:
               subtract = 10;
               break;
            case 20:
               subtract = 19;
               break;
            case 21:
               subtract = 25;
               break;
            case 22:
               subtract = 41;
               break;
            case 23:
               subtract = 23;
               break;
            case 24:
               subtract = 17;
               break;
            case 25:
               subtract = 4;
               break;
            case 26:
               subtract = 54;
               break;
            case 27:
               subtract = 13;
               break;
            case 28:
               subtract = 21;
               break;
            case 29:
               subtract = 12;
               break;
            case 30:
               subtract = 49;
               break;
            case 31:
               subtract = 8;
               break;
            case 32:
               subtract = 43;
               break;
            case 33:
               subtract = 2;
               break;
            case 34:
               subtract = 46;
               break;
            case 35:
               subtract = 24;
               break;
            case 36:
               subtract = 11;
               break;
            case 37:
               subtract = 45;
               break;
            case 38:
               subtract = 15;
               break;
            case 39:
               subtract = 40;
               break;
            case 40:
               subtract = 35;
               break;
            case 41:
               subtract = 7;
               break;
            case 42:
               subtract = 60;
               break;
            case 43:
               subtract = 37;
               break;
            case 44:
               subtract = 56;
               break;
            case 45:
               subtract = 34;
               break;
            case 46:
               subtract = 63;
               break;
            case 47:
               subtract = 32;
               break;
            case 48:
               subtract = 44;
               break;
            case 49:
               subtract = 53;
               break;
            case 50:
               subtract = 61;
               break;
            case 51:
               subtract = 38;
               break;
            case 52:
               subtract = 16;
               break;
            case 53:
               subtract = 47;
               break;
            case 54:
               subtract = 52;
               break;
            case 55:
               subtract = 57;
               break;
            case 56:
               subtract = 6;
               break;
            case 57:
               subtract = 50;
               break;
            case 58:
               subtract = 27;
               break;
            case 59:
               subtract = 31;
               break;
            case 60:
               subtract = 20;
               break;
            case 61:
               subtract = 58;
               break;
            case 62:
               subtract = 29;
            }

            // Six 7-bit groups are taken from bits 35 down to 0, each reduced by subtract modulo
            // 128. With subtract 42, a group of 100 gives 58, and a group of 10 gives -32, which
            // wraps to 96.
            int[] deltas = new int[6];

            for(int i = 0; i < deltas.length; ++i) {
               int delta = (int)(entry >>> 7 * (5 - i) & 127L) - subtract;
               if (delta < 0) {
                  delta += 128;
               }

               deltas[i] = delta;
            }

            char[] chars = ((String)cached).toCharArray();

            // The six deltas repeat over the string and are XORed into each character. The first
            // zero delta stops decoding, so later characters keep their stored values.
            for(int i = 0; i < chars.length; ++i) {
               int delta = deltas[i % deltas.length];
               if (delta == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ delta);
            }

            // Stores the decoded text in stringTable, so later calls for this index return at the
            // first check.
            stringTable[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Throws any Throwable without declaring it: T is inferred as an unchecked type at the call
    * site. The RuntimeException return type only lets callers write "throw rethrowUnchecked(e)";
    * the method never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links its call site once, in cell 0, through Link.site with the bootstrap handle and type
    * (int,long)String. After that it invokes the site target with id and key; later calls reuse
    * the cached site, or rethrow the cached LinkageError.
    */
   private static String linkString0(int id, long key) {
			Link link = Link.cells.get(0);
			if (link == null) {
				try {
					link = Link.keep(0, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(0, null, e);
				}
			}
			try {
				// invokeExact requires the exact (int,long)String shape, which is why the result
				// is cast to String and the arguments are passed as int and long without
				// conversion.
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				// Link.pass rethrows the original throwable as is, so callers see the target's own
				// exception type.
				throw Link.pass(e);
			}
   }

   /**
    * Looks up a static method of this class with type linkType0, the standard bootstrap shape; the
    * handle is cached in cell 1 so the lookup happens at most once.
    */
   private static MethodHandle linkHandle0() {
			Link link = Link.cells.get(1);
			if (link == null) {
				try {
					link = Link.keep(1, MethodHandles.lookup().findStatic(FieldAccessor3.class, "", linkType0()), null);
				} catch (ReflectiveOperationException e) {
					link = Link.keep(1, null, Link.failure(e));
				} catch (LinkageError e) {
					link = Link.keep(1, null, e);
				}
			}
			return (MethodHandle) link.get();
   }

			private static MethodType linkType0() {
				Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class , String.class , MethodType.class };
				return MethodType.methodType(CallSite.class, args);
			}

   private static MethodType linkType1() {
				Class<?>[] args = new Class<?>[] { int.class , long.class };
				return MethodType.methodType(String.class, args);
			}

   /**
    * linkString1 to linkString8 repeat linkString0's pattern, each with its own cell, 2 to 9, so
    * every string call site is bootstrapped and cached separately.
    */
   private static String linkString1(int id, long key) {
			Link link = Link.cells.get(2);
			if (link == null) {
				try {
					link = Link.keep(2, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(2, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString2(int id, long key) {
			Link link = Link.cells.get(3);
			if (link == null) {
				try {
					link = Link.keep(3, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(3, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString3(int id, long key) {
			Link link = Link.cells.get(4);
			if (link == null) {
				try {
					link = Link.keep(4, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(4, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString4(int id, long key) {
			Link link = Link.cells.get(5);
			if (link == null) {
				try {
					link = Link.keep(5, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(5, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString5(int id, long key) {
			Link link = Link.cells.get(6);
			if (link == null) {
				try {
					link = Link.keep(6, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(6, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString6(int id, long key) {
			Link link = Link.cells.get(7);
			if (link == null) {
				try {
					link = Link.keep(7, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(7, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString7(int id, long key) {
			Link link = Link.cells.get(8);
			if (link == null) {
				try {
					link = Link.keep(8, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(8, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   private static String linkString8(int id, long key) {
			Link link = Link.cells.get(9);
			if (link == null) {
				try {
					link = Link.keep(9, Link.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
				} catch (LinkageError e) {
					link = Link.keep(9, null, e);
				}
			}
			try {
				return (String) ((CallSite) link.get()).getTarget().invokeExact(id, key);
			} catch (Throwable e) {
				throw Link.pass(e);
			}
   }

   /**
    * Shape of the relink handler: lookup, the mutable site, name, type and the call's arguments
    * collected into Object[].
    */
   private static MethodType linkType2() {
				Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class , MutableCallSite.class , String.class , MethodType.class , java.lang.Object[].class };
				return MethodType.methodType(Object.class, args);
			}

		/**
		 * Handle for that relink handler, cached in cell 10, the last of the eleven cells.
		 */
		private static MethodHandle linkHandle1() {
			Link link = Link.cells.get(10);
			if (link == null) {
				try {
					link = Link.keep(10, MethodHandles.lookup().findStatic(FieldAccessor3.class, "", linkType2()), null);
				} catch (ReflectiveOperationException e) {
					link = Link.keep(10, null, Link.failure(e));
				} catch (LinkageError e) {
					link = Link.keep(10, null, e);
				}
			}
			return (MethodHandle) link.get();
		}

	/**
	 * Immutable holder for a lazily linked value or the LinkageError raised while linking it. Each
	 * cell is written once, so a failure is remembered and rethrown on every later use.
	 */
	private static final class Link {
		final Object value;
		final LinkageError error;

		/**
		 * Cells 0 and 2 to 9 hold string call sites, 1 the bootstrap handle and 10 the relink
		 * handle; the size must cover the highest index used.
		 */
		static final AtomicReferenceArray<Link> cells = new AtomicReferenceArray<>(11);

		Link(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored Link if two threads race, and returning cells.get
		 * makes every caller use that same winner.
		 */
		static Link keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Link(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Only for a bootstrap whose first parameter is a Lookup: it invokes the bootstrap, then
		 * passes the result through an identity handle of the type in args[2], which checks the
		 * result against that type. Errors pass through unchanged and other throwables become
		 * BootstrapMethodError.
		 */
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() >= 2
						&& handle.type().parameterType(0) == MethodHandles.Lookup.class) {
					Class<?> type = (Class<?>) args[2];
					return MethodHandles.identity(type).invoke(handle.invokeWithArguments(args));
				}
				throw new BootstrapMethodError();
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object site(MethodHandle handle, Object... args) {
			try {
				Object site = handle.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				// The produced site must have exactly the requested type, args[2]; otherwise
				// invokeExact in the callers would fail later with a less clear error.
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}

		/**
		 * Turns a reflective lookup failure into the matching LinkageError: NoSuchMethodError,
		 * NoSuchFieldError, IllegalAccessError, or IncompatibleClassChangeError by default. A
		 * cause that is already a LinkageError is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			Throwable cause = e.getCause();
			if (cause instanceof LinkageError) return (LinkageError) cause;
			LinkageError wrapped = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				wrapped = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				wrapped = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				wrapped = new NoSuchFieldError(e.getMessage());
			}
			wrapped.initCause(e.getCause() == null ? e : e.getCause());
			return wrapped;
		}
	}

		/**
		 * The initial target collects every call argument into Object[] and prepends caller, site,
		 * name and type, so the first invocation runs invokeLinked. explicitCastArguments adapts
		 * that handler's Object result to the site's declared type.
		 */
		private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
			MutableCallSite site = new MutableCallSite(type);
			try {
				site.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(
						linkHandle1().asCollector(Object[].class, type.parameterCount()),
						0, caller, site, name, type
					),
					type
				));
				return site;
			} catch (Exception e) {
				throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
			}
		}

		/**
		 * The last call argument is the packed key. After resolving it, the site is retargeted to
		 * the direct handle, so later calls skip this path, and the current call is completed by
		 * spreading its arguments into that handle.
		 */
		private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
			try {
				MethodHandle handle = resolveHandle(caller, site, name, type, (Long) args[args.length-1]);
				site.setTarget(MethodHandles.explicitCastArguments(
					handle,
					type
				));
				// The spread count includes the trailing key, which the resolved handle accepts
				// and ignores thanks to dropArguments.
				return handle.asSpreader(Object[].class, args.length).invoke(args);
			} catch (Throwable e) {
				throw rethrowUnchecked(e);
			}
		}

   // The first character of the call site name selects the kind of field or method handle.
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long entry) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle handle = null;
		try {
			if (kind == 245 || kind == 243 || kind == 205 || kind == 82) {
				field = resolveField(entry);
				Class<?> owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (kind == 245) {
					handle = caller.findGetter(owner, fieldName, fieldType);
				} else if (kind == 243) {
					handle = caller.findSetter(owner, fieldName, fieldType);
				} else if (kind == 205) {
					handle = caller.findStaticGetter(owner, fieldName, fieldType);
				} else {
					handle = caller.findStaticSetter(owner, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(entry);
				Class<?> owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(
					method.getReturnType(),
					method.getParameterTypes()
				);
				if (kind == 198) {
					handle = caller.findVirtual(owner, methodName, methodType);
				} else if (kind == 230) {
					handle = caller.findStatic(owner, methodName, methodType);
				} else {
					handle = caller.findSpecial(owner, methodName, methodType, owner);
				}
			}
			// Appends an ignored long parameter at the end, so the handle's parameter count
			// matches call site types whose final argument is the key.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Any lookup failure becomes a RuntimeException naming the exception class, the
			// resolved member if there is one, and the original message; the original exception is
			// not attached as a cause.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
				.append(" : ")
				.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
				.append(" : ")
				.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
    }

}
