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

public class Vec3 extends Flags {
   private static final Object[] resolved = new Object[5];
   private static final String[] decoded = new String[5];

   static {
      initTables();
   }

   public Vec3(Object data) {
      super(data);
   }

   @Override
   public boolean equals(Object o) {
      if (o == null) {
         return false;
      } else if (!(o instanceof Vec3)) {
         return false;
      } else {
         Vec3 other = (Vec3)o;
         return other.getX() != this.getX()
            ? false
            : (other.getY() != this.getY() ? false : other.getZ() == this.getZ());
      }
   }

   @Override
   public String toString() {
      return textBeforeX(793, 288807499750597L)
         + this.getX()
         + textBeforeY(794, 288807499750597L)
         + this.getY()
         + textBeforeZ(795, 288807499750597L)
         + this.getZ()
         + textAfterZ(796, 288807499750597L);
   }

   public double dot(Vec3 other) {
      return AppContext.getInstance().vectors.dot(this.handle, other.unwrap());
   }

   private static Field findField(Class targetClass, String fieldName, Class fieldType) {
      Field[] fields = targetClass.getDeclaredFields();
      int count = fields.length;
      int index = 0;

      while (index < count) {
         Field field = fields[index];
         if (!field.getName().equals(fieldName)) {
            index++;
         } else {
            if (field.getType() == fieldType) {
               return field;
            }
            index++;
         }
      }

      return null;
   }

   private static Method findMethod(Class targetClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : targetClass.getDeclaredMethods()) {
         if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               int param = 0;
               while (true) {
                  if (param >= paramCount) {
                     return method;
                  }
                  if (actualTypes[param] != paramTypes[param]) {
                     break;
                  }
                  param++;
               }
            }
         }
      }

      return null;
   }

   public static Vec3 of(double x, double y, double z) {
      return new Vec3(AppContext.getInstance().vectors.create(x, y, z));
   }

   // Bootstrap for the call sites: links them lazily through linkAndInvoke.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), e);
      }
   }

   // Decodes the table entry selected by the key in place and returns its slot.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (decoded[index] != null) {
         return index;
      }

      Object entry = resolved[index];
      if (!(entry instanceof String)) {
         return index;
      }

      int shift;
      switch ((int)(key >>> 42 & 63L)) {
         case 0:
            shift = 62;
            break;
         case 1:
            shift = 8;
            break;
         case 2:
            shift = 52;
            break;
         case 3:
            shift = 14;
            break;
         case 4:
            shift = 21;
            break;
         case 5:
            shift = 61;
            break;
         case 6:
            shift = 63;
            break;
         case 7:
            shift = 15;
            break;
         case 8:
            shift = 0;
            break;
         case 9:
            shift = 3;
            break;
         case 10:
            shift = 54;
            break;
         case 11:
            shift = 44;
            break;
         case 12:
            shift = 48;
            break;
         case 13:
            shift = 5;
            break;
         case 14:
            shift = 25;
            break;
         case 15:
            shift = 55;
            break;
         case 16:
            shift = 22;
            break;
         case 17:
            shift = 11;
            break;
         case 18:
            shift = 23;
            break;
         case 19:
            shift = 1;
            break;
         case 20:
            shift = 6;
            break;
         case 21:
            shift = 28;
            break;
         case 22:
            shift = 12;
            break;
         case 23:
            shift = 35;
            break;
         case 24:
            shift = 4;
            break;
         case 25:
            shift = 36;
            break;
         case 26:
            shift = 56;
            break;
         case 27:
            shift = 7;
            break;
         case 28:
            shift = 16;
            break;
         case 29:
            shift = 26;
            break;
         case 30:
            shift = 49;
            break;
         case 31:
            shift = 2;
            break;
         case 32:
            shift = 40;
            break;
         case 33:
            shift = 51;
            break;
         case 34:
            shift = 24;
            break;
         case 35:
            shift = 20;
            break;
         case 36:
            shift = 29;
            break;
         case 37:
            shift = 46;
            break;
         case 38:
            shift = 18;
            break;
         case 39:
            shift = 13;
            break;
         case 40:
            shift = 33;
            break;
         case 41:
            shift = 39;
            break;
         case 42:
            shift = 43;
            break;
         case 43:
            shift = 10;
            break;
         case 44:
            shift = 27;
            break;
         case 45:
            shift = 9;
            break;
         case 46:
            shift = 45;
            break;
         case 47:
            shift = 47;
            break;
         case 48:
            shift = 30;
            break;
         case 49:
            shift = 38;
            break;
         case 50:
            shift = 59;
            break;
         case 51:
            shift = 17;
            break;
         case 52:
            shift = 37;
            break;
         case 53:
            shift = 53;
            break;
         case 54:
            shift = 19;
            break;
         case 55:
            shift = 42;
            break;
         case 56:
            shift = 50;
            break;
         case 57:
            shift = 60;
            break;
         case 58:
            shift = 32;
            break;
         case 59:
            shift = 41;
            break;
         case 60:
            shift = 34;
            break;
         case 61:
            shift = 57;
            break;
         case 62:
            shift = 58;
            break;
         default:
            shift = 31;
            break;
      }

      int[] masks = new int[6];
      for (int i = 0; i < 6; i++) {
         int mask = (int)(key >>> 7 * (5 - i) & 127L) - shift;
         if (mask < 0) {
            mask += 128;
         }

         masks[i] = mask;
      }

      char[] chars = ((String)entry).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask = masks[i % masks.length];
         if (mask == 0) {
            break;
         }

         chars[i] ^= mask;
      }

      decoded[index] = new String(chars);
      return index;
   }

   // The first character of the name selects the kind of member access.
   private static MethodHandle resolveHandle(MethodHandles.Lookup callerLookup, MutableCallSite currentSite, String name, MethodType methodType, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != '\u00d8' && kind != '\u00f3' && kind != 'Y' && kind != 'a') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'y') {
               handle = callerLookup.findVirtual(owner, memberName, memberType);
            } else if (kind == '\u00ef') {
               handle = callerLookup.findStatic(owner, memberName, memberType);
            } else {
               handle = callerLookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class memberType = field.getType();
            if (kind == '\u00d8') {
               handle = callerLookup.findGetter(owner, memberName, memberType);
            } else if (kind == '\u00f3') {
               handle = callerLookup.findSetter(owner, memberName, memberType);
            } else if (kind == 'Y') {
               handle = callerLookup.findStaticGetter(owner, memberName, memberType);
            } else {
               handle = callerLookup.findStaticSetter(owner, memberName, memberType);
            }
         }

         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object linkAndInvoke(MethodHandles.Lookup callerLookup, MutableCallSite currentSite, String name, MethodType methodType, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(callerLookup, currentSite, name, methodType, ((Long)args[args.length - 1]).longValue());
         currentSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public Vec3 add(Vec3 other) {
      return this.withComponents(other.getX(), other.getY(), other.getZ());
   }

   public Vec3 scale(double factor) {
      return of(this.getX() * factor, this.getY() * factor, this.getZ() * factor);
   }

   public Vector3 toIntVector() {
      return new Vector3(this.getX(), this.getY(), this.getZ());
   }

   // Descriptor parts are separated by char 8: owner, name, type.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, end);
         end++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         while (true) {
            Field field = findField(current, fieldName, fieldType);
            if (field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                  if (inherited != null) {
                     resolved[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(278887314945997L);
            }
         }
      }

      return (Field)entry;
   }

   // Descriptor parts are separated by char 8: owner, name, parameter types, return type.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if (entry instanceof String) {
         String descriptor = decoded[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findMethod(current, methodName, returnType, paramCount, paramTypes);
            if (method != null) {
               resolved[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(278887314945997L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                  if (method != null) {
                     resolved[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(278887314945997L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(methodName)
            .append('(');
         int param = 0;

         while (param < paramCount) {
            message.append(paramTypes[param].getName());
            if (++param < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }

      return (Method)entry;
   }

   public double getX() {
      return AppContext.getInstance().vectors.getX(this.handle);
   }

   private static Method findMethodInInterfaces(Class targetClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findMethod(targetClass, methodName, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = targetClass.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Field findFieldInInterfaces(Class targetClass, String fieldName, Class fieldType) {
      Field field = findField(targetClass, fieldName, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = targetClass.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   public Vec3 withComponents(double nx, double ny, double nz) {
      return new Vec3(AppContext.getInstance().vectors.offset(this.handle, nx, ny, nz));
   }

   public double distance(Vec3 other) {
      return AppContext.getInstance().vectors.distance(this.handle, other.unwrap());
   }

   public double getY() {
      return AppContext.getInstance().vectors.getY(this.handle);
   }

   private static void initTables() {
      Object[] table = resolved;
      table[0] = "";
      table[1] = int.class;
      decoded[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      Class type;

      try {
         if (entry instanceof String) {
            type = Class.forName(decoded[index]);
            resolved[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)entry;
      return type;
   }

   public double getZ() {
      return AppContext.getInstance().vectors.getZ(this.handle);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   private static String textBeforeX(int id, long key) {
      LinkCell linked = LinkCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkCell.keep(0, LinkCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      LinkCell linked = LinkCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Vec3.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stringBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String textBeforeY(int id, long key) {
      LinkCell linked = LinkCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkCell.keep(2, LinkCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static String textBeforeZ(int id, long key) {
      LinkCell linked = LinkCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkCell.keep(3, LinkCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static String textAfterZ(int id, long key) {
      LinkCell linked = LinkCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkCell.keep(4, LinkCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static MethodHandle linkerHandle() {
      LinkCell linked = LinkCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkCell.keep(5, MethodHandles.lookup().findStatic(Vec3.class, "", linkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(5, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(5, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked value, or the linkage error, once per slot.
   private static final class LinkCell {
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }

         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
