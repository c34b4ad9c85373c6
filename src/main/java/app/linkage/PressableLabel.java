package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PressableLabel extends ClickableWidget {
   private String label;
   private double size;
   private boolean pressed;
   private float iconSize = 4.0F;
   private Color textColor;
   private static final Object[] cachedValues = new Object[5];
   private static final String[] cachedNames = new String[5];

   static {
      initNames();
   }

   public PressableLabel(String label, double size) {
      this.textColor = Palette2.text;
      this.label = label;
      this.size = size;
   }

   public PressableLabel(String label) {
      this(label, 0.9);
   }

   @Override
   public void reset() {
      if (this.pressed && !this.containsMouse()) {
         this.pressed = false;
      }

   }

   @Override
   public double getThrottle() {
      return 20.0;
   }

   @Override
   public double getSpeed() {
      return 110.0;
   }

   @Override
   public void start() {
      float markerHeight = 6.88F;
      FontRenderer2 renderer = this.createScaledRenderer(this.size);
      double textSize = renderer.measureWidth(this.label);
      double textY = this.getRpm() + this.getHeight() / 2.0 - textSize / 2.0;
      double markerY = this.getRpm() + this.getHeight() / 2.0 - markerHeight / 2.0F;
      double iconY = this.getRpm() + this.getHeight() / 2.0 - this.iconSize / 2.0F;
      Color background = Palette2.background;
      Color foreground = Palette2.foreground;
      if (this.pressed) {
         background = Palette2.activeBackground;
         foreground = Palette2.activeForeground;
      }

      RenderUtil.drawSolidRect(this.getGear(), this.getRpm(), this.getWidth(), this.getHeight(), background);
      TextureRenderer.drawTextureScaled(this.textColor, (float)this.getGear() + (float)this.getWidth() - 5.0F - 5.0F, (float)iconY, lookupString(87, 335346054189000L), this.iconSize, this.iconSize, false);
      renderer.drawString(this.label, this.getGear() + 5.0, textY, foreground);
   }

   @Override
   public void stop() {
      this.pressed = true;
   }

   // Resolves a field from its encoded owner, name and type, searching superclasses and interfaces.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String names = cachedNames[index];
         int sep = names.indexOf(8);
         Class owner = resolveClass(Long.parseLong(names.substring(0, sep), 36));
         sep++;
         int sep2 = names.indexOf(8, sep);
         String fieldName = names.substring(sep, sep2);
         sep2++;
         Class type = resolveClass(Long.parseLong(names.substring(sep2), 36));
         Class current = owner;
         while(true) {
            Field field = findDeclaredField(current, fieldName, type);
            if (field != null) {
               cachedValues[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int k = 0; k < interfaces.length; ++k) {
                  Field field1 = findField(interfaces[k], fieldName, type);
                  if (field1 != null) {
                     cachedValues[index] = field1;
                     return field1;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(248814996904300L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
         throw new RuntimeException(buffer.toString());
      } else {
         return (Field)cached;
      }
   }

   private static Class resolveClass(long key) {
      Object placeholder = null;
      int index = decodeIndex(key);
      Object cached = cachedValues[index];

      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(cachedNames[index]);
            cachedValues[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int k = 0; k < interfaces.length; ++k) {
               Field field1 = findField(interfaces[k], name, type);
               if (field1 != null) {
                  return field1;
               }
            }
         }

         return null;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int k = 0; k < interfaces.length; ++k) {
               Method method1 = findMethod(interfaces[k], name, returnType, paramCount, paramTypes);
               if (method1 != null) {
                  return method1;
               }
            }
         }

         return null;
      }
   }

   // Resolves a method from its encoded owner, name, parameter types and return type (the last encoded type).
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String names = cachedNames[index];
         int sep = names.indexOf(8);
         Class owner = resolveClass(Long.parseLong(names.substring(0, sep), 36));
         sep++;
         int sep2 = names.indexOf(8, sep);
         String methodName = names.substring(sep, sep2);
         int count = -1;
         int next = sep2;

         do {
            ++count;
         } while((next = names.indexOf(8, next + 1)) > -1);

         int paramCount;
         Class[] paramTypes = new Class[paramCount = count - 1];
         Class returnType = null;
         int start = sep2 + 1;

         for(int k = 0; k < count; ++k) {
            int sepK = names.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(names.substring(start, sepK), 36));
            if (k < paramCount) {
               paramTypes[k] = returnType;
            }

            start = sepK + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
            if (method != null) {
               cachedValues[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(248814996904300L);
               break;
            }
         }

         current = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int k = 0; k < interfaces.length; ++k) {
                  Method method = findMethod(interfaces[k], methodName, returnType, paramCount, paramTypes);
                  if (method != null) {
                     cachedValues[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(248814996904300L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int k = 0; k < paramCount; ++k) {
            buffer.append(paramTypes[k].getName());
            if (k + 1 < paramCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int k = 0;
               while (true) {
                  if (k >= paramCount) {
                     return method;
                  }

                  if (parameterTypes[k] != paramTypes[k]) {
                     break;
                  }

                  k++;
               }
            }
         }
      }

      return null;
   }

   // The first character of the site name selects the kind of handle: field getter/setter, static or not, or a method.
   private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String factoryName, MethodType callSiteType, long key) {
      char kind = factoryName.charAt(0);
      Object placeholder = null;
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         if (kind != 'H' && kind != 217 && kind != 'e' && kind != 249) {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 237) {
               handle = lookup.findVirtual(declaringClass, methodName, type);
            } else if (kind == 193) {
               handle = lookup.findStatic(declaringClass, methodName, type);
            } else {
               handle = lookup.findSpecial(declaringClass, methodName, type, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class type = field.getType();
            if (kind == 'H') {
               handle = lookup.findGetter(declaringClass, fieldName, type);
            } else if (kind == 217) {
               handle = lookup.findSetter(declaringClass, fieldName, type);
            } else if (kind == 'e') {
               handle = lookup.findStaticGetter(declaringClass, fieldName, type);
            } else {
               handle = lookup.findStaticSetter(declaringClass, fieldName, type);
            }
         }

         return MethodHandles.dropArguments(handle, callSiteType.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder buffer = new StringBuilder();
         buffer.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(buffer.toString());
      }
   }

   // Links the call site on first call and invokes the resolved handle; the key is the last argument.
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String factoryName, MethodType callSiteType, Object[] arguments) {
      try {
         MethodHandle handle = bootstrapHandle(lookup, mutableCallSite, factoryName, callSiteType, ((Long)arguments[arguments.length - 1]).longValue());
         mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, callSiteType));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Extracts the slot index from the key and decodes the slot's stored name once, using the key's low bits.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (cachedNames[index] != null) {
         return index;
      } else {
         Object cached = cachedValues[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int base = 0;
            int offset;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 30;
                  break;
               case 1:
                  offset = 15;
                  break;
               case 2:
                  offset = 34;
                  break;
               case 3:
                  offset = 0;
                  break;
               case 4:
                  offset = 45;
                  break;
               case 5:
                  offset = 28;
                  break;
               case 6:
                  offset = 49;
                  break;
               case 7:
                  offset = 54;
                  break;
               case 8:
                  offset = 20;
                  break;
               case 9:
                  offset = 39;
                  break;
               case 10:
                  offset = 63;
                  break;
               case 11:
                  offset = 17;
                  break;
               case 12:
                  offset = 61;
                  break;
               case 13:
                  offset = 1;
                  break;
               case 14:
                  offset = 35;
                  break;
               case 15:
                  offset = 22;
                  break;
               case 16:
                  offset = 9;
                  break;
               case 17:
                  offset = 29;
                  break;
               case 18:
                  offset = 44;
                  break;
               case 19:
                  offset = 18;
                  break;
               case 20:
                  offset = 32;
                  break;
               case 21:
                  offset = 5;
                  break;
               case 22:
                  offset = 7;
                  break;
               case 23:
                  offset = 37;
                  break;
               case 24:
                  offset = 19;
                  break;
               case 25:
                  offset = 55;
                  break;
               case 26:
                  offset = 48;
                  break;
               case 27:
                  offset = 3;
                  break;
               case 28:
                  offset = 14;
                  break;
               case 29:
                  offset = 59;
                  break;
               case 30:
                  offset = 46;
                  break;
               case 31:
                  offset = 38;
                  break;
               case 32:
                  offset = 47;
                  break;
               case 33:
                  offset = 60;
                  break;
               case 34:
                  offset = 33;
                  break;
               case 35:
                  offset = 26;
                  break;
               case 36:
                  offset = 53;
                  break;
               case 37:
                  offset = 21;
                  break;
               case 38:
                  offset = 6;
                  break;
               case 39:
                  offset = 52;
                  break;
               case 40:
                  offset = 25;
                  break;
               case 41:
                  offset = 62;
                  break;
               case 42:
                  offset = 56;
                  break;
               case 43:
                  offset = 10;
                  break;
               case 44:
                  offset = 43;
                  break;
               case 45:
                  offset = 27;
                  break;
               case 46:
                  offset = 12;
                  break;
               case 47:
                  offset = 8;
                  break;
               case 48:
                  offset = 24;
                  break;
               case 49:
                  offset = 41;
                  break;
               case 50:
                  offset = 51;
                  break;
               case 51:
                  offset = 58;
                  break;
               case 52:
                  offset = 36;
                  break;
               case 53:
                  offset = 11;
                  break;
               case 54:
                  offset = 13;
                  break;
               case 55:
                  offset = 57;
                  break;
               case 56:
                  offset = 2;
                  break;
               case 57:
                  offset = 31;
                  break;
               case 58:
                  offset = 40;
                  break;
               case 59:
                  offset = 50;
                  break;
               case 60:
                  offset = 42;
                  break;
               case 61:
                  offset = 16;
                  break;
               case 62:
                  offset = 4;
                  break;
               default:
                  offset = 23;
            }

            base = offset;
            int[] offsets = new int[6];

            for(int k = 0; k < 6; ++k) {
               int value = (int)(key >>> 7 * (5 - k) & 127L) - base;
               if (value < 0) {
                  value += 128;
               }

               offsets[k] = value;
            }

            String value = (String)cached;
            char[] chars = value.toCharArray();

            for(int k = 0; k < chars.length; ++k) {
               int xor = offsets[k % offsets.length];
               if (xor == 0) {
                  break;
               }

               chars[k] = (char)(chars[k] ^ xor);
            }

            cachedNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String factoryName, MethodType callSiteType) {
      MutableCallSite callSite = new MutableCallSite(callSiteType);

      try {
         MethodHandle factory = callSiteFactoryHandle().asCollector(Object[].class, callSiteType.parameterCount());
         MethodHandle factoryBound = MethodHandles.insertArguments(factory, 0, new Object[]{lookup, callSite, factoryName, callSiteType});
         factoryBound = MethodHandles.explicitCastArguments(factoryBound, callSiteType);
         callSite.setTarget(factoryBound);
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + factoryName + " : " + callSiteType.toString(), e);
      }
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   @Override
   public void pause() {
   }

   private static void initNames() {
      Object[] values = cachedValues;
      values[0] = "";
      values[1] = (Integer.TYPE);
      cachedNames[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
      values[4] = "";
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   // Links the string call site once, caching the result or the linkage error.
   private static String lookupString(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PressableLabel.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stringBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static MethodHandle callSiteFactoryHandle() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(PressableLabel.class, "", callSiteFactoryType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType callSiteFactoryType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
