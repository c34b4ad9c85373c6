package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ToggleFeature extends HiddenModule
{
   private final BooleanOption keyBinding = BooleanOption.create(this, decodeString(308, 314941634376846L), false, decodeString2(309, 314941634376846L));
   private final List<Module> pendingToggles = new ArrayList<>();
   private boolean toggled = false;
   private static final Object[] resolvedCache = new Object[5];
   private static final String[] nameCache = new String[5];

   static {
      initTables();
   }

   public ToggleFeature() {
      super(Strings.get(306), Strings.get(307));
      this.addSettings(new ReflectiveNode[]{this.keyBinding});
   }

   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      nameCache[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   // The first character of the descriptor selects the kind of member handle to build.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType methodType, long token) {
      char kind = descriptor.charAt(0);
      Object holder = null;
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         if (kind == 198 || kind == 82 || kind == 67 || kind == 196) {
            field = resolveField(token);
            Class declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 198) {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if (kind == 82) {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if (kind == 67) {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         } else {
            method = resolveMethod(token);
            Class declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'B') {
               handle = lookup.findVirtual(declaringClass, name, signature);
            } else if (kind == 240) {
               handle = lookup.findStatic(declaringClass, name, signature);
            } else {
               handle = lookup.findSpecial(declaringClass, name, signature, declaringClass);
            }
         }
         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
      }
      catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder = builder.append(e.getClass().getName()).append(" : ");
         String member;
         if (field != null) {
            member = field.toString();
         } else if (method != null) {
            member = method.toString();
         } else {
            member = " null ";
         }

         builder = builder.append(member).append(" : ");
         builder = builder.append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType methodType) {
      MutableCallSite site = new MutableCallSite(methodType);
      try {
         MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, descriptor, methodType);
         site.setTarget(MethodHandles.explicitCastArguments(target, methodType));
         return site;
      } catch (Exception e) {
         StringBuilder message = (new StringBuilder()).append("");
         throw new RuntimeException(message.append(" : ").append(descriptor).append(" : ").append(methodType.toString()).toString(), e);
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType methodType, Object[] args) {
      try {
         long key = (Long)args[args.length - 1];
         MethodHandle target = resolveHandle(lookup, site, descriptor, methodType, key);
         site.setTarget(MethodHandles.explicitCastArguments(target, methodType));
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();
      Method[] candidates = methods;
      int count = methods.length;

      for(int m = 0; m < count; ++m) {
         Method method = candidates[m];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               boolean match = true;

               for(int p = 0; p < paramCount; ++p) {
                  if (parameterTypes[p] != paramTypes[p]) {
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

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      Field[] candidates = fields;
      int count = fields.length;

      for(int f = 0; f < count; ++f) {
         Field field = candidates[f];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   @Override
   public void update()
   {
      this.setEnabled(false);
      if (this.keyBinding.getAngle()) {
         this.toggled = !this.toggled;
         if (!this.toggled) {
            Iterator iterator = this.pendingToggles.iterator();

            while(iterator.hasNext()) {
               Module hg = (Module)iterator.next();
               hg.setEnabled(true);
            }

            this.pendingToggles.clear();
            return;
         }
      } else {
         this.toggled = false;
      }

      for (Module hg : AppController2.instance.getModules().getModules()) {
         if (hg.isActive() && hg != this) {
            hg.setEnabled(false);
            if (this.keyBinding.getAngle()) {
               this.pendingToggles.add(hg);
            }
         }
      }

   }

   @Override
   public void onOtherActivated(Module hg)
   {
      if (hg != this) {
         this.toggled = false;
         this.pendingToggles.clear();
      }

   }

   // Decodes the cached entry selected by the key's upper bits into nameCache and returns its index.
   private static int decryptString(long key) {
      int index = (int)(key >>> 46);
      if (nameCache[index] != null) {
         return index;
      } else {
         Object value = resolvedCache[index];
         if (value instanceof String) {
            int base;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               base = 49;
               break;
            case 1:
               base = 29;
               break;
            case 2:
               base = 32;
               break;
            case 3:
               base = 40;
               break;
            case 4:
               base = 39;
               break;
            case 5:
               base = 47;
               break;
            case 6:
               base = 9;
               break;
            case 7:
               base = 63;
               break;
            case 8:
               base = 53;
               break;
            case 9:
               base = 5;
               break;
            case 10:
               base = 2;
               break;
            case 11:
               base = 37;
               break;
            case 12:
               base = 54;
               break;
            case 13:
               base = 13;
               break;
            case 14:
               base = 21;
               break;
            case 15:
               base = 28;
               break;
            case 16:
               base = 43;
               break;
            case 17:
               base = 48;
               break;
            case 18:
               base = 10;
               break;
            case 19:
               base = 16;
               break;
            case 20:
               base = 4;
               break;
            case 21:
               base = 22;
               break;
            case 22:
               base = 20;
               break;
            case 23:
               base = 55;
               break;
            case 24:
               base = 45;
               break;
            case 25:
               base = 42;
               break;
            case 26:
               base = 31;
               break;
            case 27:
               base = 8;
               break;
            case 28:
               base = 27;
               break;
            case 29:
               base = 34;
               break;
            case 30:
               base = 25;
               break;
            case 31:
               base = 36;
               break;
            case 32:
               base = 26;
               break;
            case 33:
               base = 24;
               break;
            case 34:
               base = 60;
               break;
            case 35:
               base = 33;
               break;
            case 36:
               base = 50;
               break;
            case 37:
               base = 38;
               break;
            case 38:
               base = 3;
               break;
            case 39:
               base = 57;
               break;
            case 40:
               base = 52;
               break;
            case 41:
               base = 17;
               break;
            case 42:
               base = 1;
               break;
            case 43:
               base = 62;
               break;
            case 44:
               base = 12;
               break;
            case 45:
               base = 15;
               break;
            case 46:
               base = 59;
               break;
            case 47:
               base = 61;
               break;
            case 48:
               base = 11;
               break;
            case 49:
               base = 0;
               break;
            case 50:
               base = 18;
               break;
            case 51:
               base = 51;
               break;
            case 52:
               base = 41;
               break;
            case 53:
               base = 7;
               break;
            case 54:
               base = 19;
               break;
            case 55:
               base = 56;
               break;
            case 56:
               base = 44;
               break;
            case 57:
               base = 23;
               break;
            case 58:
               base = 46;
               break;
            case 59:
               base = 14;
               break;
            case 60:
               base = 6;
               break;
            case 61:
               base = 30;
               break;
            case 62:
               base = 35;
               break;
            default:
               base = 58;
            }

            int seed = base;
            int[] keys = new int[6];
            int k = 0;

            while(k < 6) {
               int keyByte = (int)(key >>> 7 * (5 - k) & 127L) - seed;
               if (keyByte < 0) {
                  keyByte += 128;
               }

               keys[k] = keyByte;
               ++k;
            }

            char[] chars = ((String)value).toCharArray();

            for(k = 0; k < chars.length; ++k) {
               int mask = keys[k % keys.length];
               if (mask == 0) {
                  break;
               }
               chars[k] = (char)(chars[k] ^ mask);
            }

            nameCache[index] = new String(chars);
            return index;
         } else {
            return index;
         }
      }
   }

   private static Method resolveMethod(long key) {
      int index = decryptString(key);
      Object value = resolvedCache[index];
      if (value instanceof String) {
         String str = nameCache[index];
         int end = str.indexOf(8);
         Class owner = resolveClass(Long.parseLong(str.substring(0, end), 36));
         int start = end + 1;
         end = str.indexOf(8, start);
         String name = str.substring(start, end);
         int total = -1;
         int pos = end;
         while (true) {
            ++total;
            ++pos;
            if ((pos = str.indexOf(8, pos)) <= -1) {
               break;
            }
         }
         int paramCount = total - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         start = end + 1;

         for(int p = 0; p < total; ++p) {
            end = str.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
            if (p < paramCount) {
               paramTypes[p] = returnType;
            }

            start = end + 1;
         }

         Class search = owner;
         while(true) {
            Method result = findDeclaredMethod(search, name, returnType, paramCount, paramTypes);
            if (result != null) {
               resolvedCache[index] = result;
               return result;
            }

            if (search.getName().equals("java.lang.Object")) {
               break;
            }

            search = search.getSuperclass();
            if (search == null) {
               resolveClass(250575225930932L);
               break;
            }
         }

         search = owner;

         Method result;
         while(true) {
            Class[] interfaces;
            if ((interfaces = search.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  result = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (result != null) {
                     resolvedCache[index] = result;
                     return result;
                  }
               }
            }

            if (search.getName().equals("java.lang.Object")) {
               break;
            }

            search = search.getSuperclass();
            if (search == null) {
               search = resolveClass(250575225930932L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < paramCount) {
            message.append(paramTypes[i].getName());
            ++i;
            if (i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)value;
      }
   }

   private static Class resolveClass(long key) {
      Class clazz = null;
      int index = decryptString(key);
      Object value = resolvedCache[index];

      try {
         if (value instanceof String) {
            clazz = Class.forName(nameCache[index]);
            resolvedCache[index] = clazz;
            return clazz;
         }
      }
      catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      clazz = (Class)value;
      return clazz;
   }

   private static Field findInheritedField(Class owner, String name, Class type) {
      Field result = findDeclaredField(owner, name, type);
      if (result != null) {
         return result;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               result = findInheritedField(interfaces[i], name, type);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method result = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (result != null) {
         return result;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               result = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = decryptString(key);
      Object value = resolvedCache[index];
      if (value instanceof String) {
         String str = nameCache[index];
         int end = str.indexOf(8);
         Class owner = resolveClass(Long.parseLong(str.substring(0, end), 36));
         int start = end + 1;
         end = str.indexOf(8, start);
         String name = str.substring(start, end);
         start = end + 1;
         Class type = resolveClass(Long.parseLong(str.substring(start), 36));
         Class search = owner;

         while(true) {
            Field result = findDeclaredField(search, name, type);
            if (result != null) {
               resolvedCache[index] = result;
               return result;
            }

            Class[] interfaces = search.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  result = findInheritedField(interfaces[i], name, type);
                  if (result != null) {
                     resolvedCache[index] = result;
                     return result;
                  }
               }
            }

            if (search.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            search = search.getSuperclass();
            if (search == null) {
               search = resolveClass(250575225930932L);
            }
         }
      } else {
         return (Field)value;
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String decodeString(int id, long key) {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0, LinkCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkCell.keep(0, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw LinkCell.rethrow(t);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle h = MethodHandles.lookup().findStatic(ToggleFeature.class, "", bootstrapType());
            cell = LinkCell.keep(1, h, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(1, (Object)null, LinkCell.toLinkageError(e));
         } catch (LinkageError e) {
            cell = LinkCell.keep(1, (Object)null, e);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] ptypes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType decodeType() {
      Class[] ptypes = new Class[] {Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, ptypes);
   }

   private static String decodeString2(int id, long key) {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, LinkCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError e) {
            cell = LinkCell.keep(2, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw LinkCell.rethrow(t);
      }
   }

   private static MethodHandle invokeBootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            MethodHandle h = MethodHandles.lookup().findStatic(ToggleFeature.class, "", invokeBootstrapType());
            cell = LinkCell.keep(3, h, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkCell.keep(3, (Object)null, LinkCell.toLinkageError(e));
         } catch (LinkageError e) {
            cell = LinkCell.keep(3, (Object)null, e);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeBootstrapType() {
      Class[] ptypes = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, ptypes);
   }

   private static final class LinkCell {
      static final AtomicReferenceArray<ToggleFeature.LinkCell> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ToggleFeature.LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ToggleFeature.LinkCell(value, error));
         return (ToggleFeature.LinkCell)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            ((Throwable)error).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
         throw (T) t;
      }
   }
}
