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

class CallSiteLinker8 implements Action
{
   final ToolbarIcons owner;
   CallSiteLinker8(ToolbarIcons owner)
   {
      this.owner = owner;
   }

   private static final Object[] objectCache = new Object[5];
   private static final String[] nameCache = new String[5];

   static
   {
      initCaches();
   }

   private static void initCaches()
   {
      objectCache[0] = "";
      objectCache[1] = int.class;
      nameCache[1] = "java/lang/Integer";
      objectCache[2] = "";
      objectCache[3] = "";
      objectCache[4] = "";
   }

   // Decodes the cached entry selected by the key's top bits, using the lower bits as the XOR key.
   private static int decodeIndex(long x)
   {
      int idx = (int) (x >>> 46);
      if (nameCache[idx] != null)
         return idx;
      Object obj = objectCache[idx];
      if (!(obj instanceof String))
         return idx;
      String s = (String) obj;
      int selector = (int) ((x >>> 42) & 63);
      int shift;
      switch (selector)
      {
         case 0:
            shift = 43;
            break;
         case 1:
            shift = 51;
            break;
         case 2:
            shift = 13;
            break;
         case 3:
            shift = 37;
            break;
         case 4:
            shift = 35;
            break;
         case 5:
            shift = 11;
            break;
         case 6:
            shift = 39;
            break;
         case 7:
            shift = 50;
            break;
         case 8:
            shift = 58;
            break;
         case 9:
            shift = 63;
            break;
         case 10:
            shift = 16;
            break;
         case 11:
            shift = 31;
            break;
         case 12:
            shift = 60;
            break;
         case 13:
            shift = 30;
            break;
         case 14:
            shift = 25;
            break;
         case 15:
            shift = 10;
            break;
         case 16:
            shift = 28;
            break;
         case 17:
            shift = 34;
            break;
         case 18:
            shift = 17;
            break;
         case 19:
            shift = 61;
            break;
         case 20:
            shift = 26;
            break;
         case 21:
            shift = 9;
            break;
         case 22:
            shift = 56;
            break;
         case 23:
            shift = 0;
            break;
         case 24:
            shift = 45;
            break;
         case 25:
            shift = 46;
            break;
         case 26:
            shift = 7;
            break;
         case 27:
            shift = 21;
            break;
         case 28:
            shift = 6;
            break;
         case 29:
            shift = 55;
            break;
         case 30:
            shift = 53;
            break;
         case 31:
            shift = 22;
            break;
         case 32:
            shift = 14;
            break;
         case 33:
            shift = 59;
            break;
         case 34:
            shift = 40;
            break;
         case 35:
            shift = 23;
            break;
         case 36:
            shift = 19;
            break;
         case 37:
            shift = 18;
            break;
         case 38:
            shift = 62;
            break;
         case 39:
            shift = 48;
            break;
         case 40:
            shift = 49;
            break;
         case 41:
            shift = 3;
            break;
         case 42:
            shift = 20;
            break;
         case 43:
            shift = 54;
            break;
         case 44:
            shift = 38;
            break;
         case 45:
            shift = 36;
            break;
         case 46:
            shift = 47;
            break;
         case 47:
            shift = 24;
            break;
         case 48:
            shift = 29;
            break;
         case 49:
            shift = 44;
            break;
         case 50:
            shift = 27;
            break;
         case 51:
            shift = 12;
            break;
         case 52:
            shift = 52;
            break;
         case 53:
            shift = 5;
            break;
         case 54:
            shift = 33;
            break;
         case 55:
            shift = 32;
            break;
         case 56:
            shift = 57;
            break;
         case 57:
            shift = 15;
            break;
         case 58:
            shift = 2;
            break;
         case 59:
            shift = 8;
            break;
         case 60:
            shift = 42;
            break;
         case 61:
            shift = 4;
            break;
         case 62:
            shift = 1;
            break;
         default:
            shift = 41;
      }
      int base = shift;
      int[] keys = new int[6];
      for (int i = 0; i < 6; i++)
      {
         int b = (int) ((x >>> (7 * (5 - i))) & 127);
         int k = b - base;
         if (k < 0)
            k += 128;
         keys[i] = k;
      }
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int k = keys[i % keys.length];
         if (k == 0)
            break;
         chars[i] ^= k;
      }
      nameCache[idx] = new String(chars);
      return idx;
   }

   private static Class resolveClass(long l)
   {
      Class c = null;
      int idx = decodeIndex(l);
      Object obj = objectCache[idx];
      try
      {
         if (obj instanceof String)
         {
            c = Class.forName(nameCache[idx]);
            objectCache[idx] = c;
            return c;
         }
      }
      catch (Exception e)
      {
         throw new RuntimeException(e.toString());
      }
      return (Class) obj;
   }

   private static Field findDeclaredField(Class<?> clazz, String name, Class type)
   {
      for (Field f : clazz.getDeclaredFields())
      {
         if (f.getName().equals(name) && f.getType() == type)
            return f;
      }
      return null;
   }

   private static Method findDeclaredMethod(Class<?> clazz, String name, Class returnType, int pc, Class<?>[] pts)
   {
      for (Method m : clazz.getDeclaredMethods())
      {
         if (m.getName().equals(name) && m.getReturnType() == returnType)
         {
            Class<?>[] pts2 = m.getParameterTypes();
            if (pts2.length == pc)
            {
               boolean match = true;
               for (int i = 0; i < pc; i++)
               {
                  if (pts2[i] != pts[i])
                  {
                     match = false;
                     break;
                  }
               }
               if (match)
                  return m;
            }
         }
      }
      return null;
   }

   private static Field resolveField(long l)
   {
      int idx = decodeIndex(l);
      Object obj = objectCache[idx];
      if (obj instanceof String)
      {
         String s = nameCache[idx];
         int start = 0, end = s.indexOf((char) 8);
         Class clazz = resolveClass(Long.parseLong(s.substring(start, end), 36)), typeClazz = null;
         start = end + 1;
         end = s.indexOf((char) 8, start);
         String name = s.substring(start, end);
         start = end + 1;
         typeClazz = resolveClass(Long.parseLong(s.substring(start), 36));
         Field f = null;
         Class clazz2 = clazz;
         outer: while (true)
         {
            f = findDeclaredField(clazz2, name, typeClazz);
            if (f != null)
            {
               objectCache[idx] = f;
               return f;
            }
            Class<?>[] ifaces = clazz2.getInterfaces();
            if (ifaces != null)
            {
               for (int i = 0; i < ifaces.length; i++)
               {
                  Field ff = findFieldInHierarchy(ifaces[i], name, typeClazz);
                  if (ff != null)
                  {
                     objectCache[idx] = ff;
                     return ff;
                  }
               }
            }
            if (clazz2.getName().equals("java.lang.Object"))
               break outer;
            clazz2 = clazz2.getSuperclass();
            if (clazz2 == null)
               clazz2 = resolveClass(258836392971590L);
         }
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(typeClazz.getName()).append(' ').append(name);
         throw new RuntimeException(sb.toString());
      }
      else
         return (Field) obj;
   }

   private static Method resolveMethod(long l)
   {
      int idx = decodeIndex(l);
      Object obj = objectCache[idx];
      if (obj instanceof String)
      {
         String s = nameCache[idx];
         int pc = -1, start = 0, end = s.indexOf((char) 8);
         Class clazz = resolveClass(Long.parseLong(s.substring(start, end), 36)), typeClazz = null;
         start = end + 1;
         end = s.indexOf((char) 8, start);
         String name = s.substring(start, end);
         start = end + 1;
         int tmp = end;
         do
         {
            pc++;
            tmp++;
         }
         while ((tmp = s.indexOf((char) 8, tmp)) > -1);
         // The last entry is the return type, the ones before it the parameter types.
         Class<?>[] pts = new Class[pc - 1];
         for (int i = 0; i < pc; i++)
         {
            end = s.indexOf((char) 8, start);
            typeClazz = resolveClass(Long.parseLong(s.substring(start, end), 36));
            if (i < pts.length)
               pts[i] = typeClazz;
            start = end + 1;
         }
         Method m = null;
         Class clazz2 = clazz;
         outer1: while (true)
         {
            m = findDeclaredMethod(clazz2, name, typeClazz, pts.length, pts);
            if (m != null)
            {
               objectCache[idx] = m;
               return m;
            }
            if (clazz2.getName().equals("java.lang.Object"))
               break outer1;
            clazz2 = clazz2.getSuperclass();
            if (clazz2 == null)
            {
               resolveClass(258836392971590L);
               break outer1;
            }
         }
         clazz2 = clazz;
         outer2: while (true)
         {
            Class<?>[] ifaces = clazz2.getInterfaces();
            if (ifaces != null)
            {
               for (int i = 0; i < ifaces.length; i++)
               {
                  Method mi = findMethodInHierarchy(ifaces[i], name, typeClazz, pts.length, pts);
                  if (mi != null)
                  {
                     objectCache[idx] = mi;
                     return mi;
                  }
               }
            }
            if (clazz2.getName().equals("java.lang.Object"))
               break outer2;
            clazz2 = clazz2.getSuperclass();
            if (clazz2 == null)
               clazz2 = resolveClass(258836392971590L);
         }
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(typeClazz.getName()).append(' ').append(name).append('(');
         for (int i = 0; i < pts.length; i++)
         {
            sb.append(pts[i].getName());
            if (i + 1 < pts.length)
               sb.append(", ");
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
      else
         return (Method) obj;
   }

   private static Method findMethodInHierarchy(Class<?> clazz, String name, Class typeClazz, int pc, Class<?>[] pts)
   {
      Method m = findDeclaredMethod(clazz, name, typeClazz, pc, pts);
      if (m != null)
         return m;
      Class<?>[] ifaces = clazz.getInterfaces();
      if (ifaces != null)
      {
         for (int j = 0; j < ifaces.length; j++)
         {
            Method mi = findMethodInHierarchy(ifaces[j], name, typeClazz, pc, pts);
            if (mi != null)
               return mi;
         }
      }
      return null;
   }

   private static Field findFieldInHierarchy(Class<?> clazz, String name, Class typeClazz)
   {
      Field f = findDeclaredField(clazz, name, typeClazz);
      if (f != null)
         return f;
      Class<?>[] ifaces = clazz.getInterfaces();
      if (ifaces != null)
      {
         for (int j = 0; j < ifaces.length; j++)
         {
            Field fi = findFieldInHierarchy(ifaces[j], name, typeClazz);
            if (fi != null)
               return fi;
         }
      }
      return null;
   }

   private static MethodHandle bindHandle(MethodHandles.Lookup lk, MutableCallSite mc, String desc, MethodType mt, long cpInfo)
   {
      char op = desc.charAt(0);
      MethodHandle result = null;
      Field f = null;
      Method m = null;
      try
      {
         if (op == 197 || op == 224 || op == 214 || op == 230)
         {
            f = resolveField(cpInfo);
            result = null;
            Class c = f.getDeclaringClass();
            String fName = f.getName();
            Class fType = f.getType();
            if (op == 197)
               result = lk.findGetter(c, fName, fType);
            else if (op == 224)
               result = lk.findSetter(c, fName, fType);
            else if (op == 214)
               result = lk.findStaticGetter(c, fName, fType);
            else
               result = lk.findStaticSetter(c, fName, fType);
         }
         else
         {
            m = resolveMethod(cpInfo);
            result = null;
            Class c = m.getDeclaringClass();
            String mName = m.getName();
            MethodType mt2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (op == 229)
               result = lk.findVirtual(c, mName, mt2);
            else if (op == 74)
               result = lk.findStatic(c, mName, mt2);
            else
               result = lk.findSpecial(c, mName, mt2, c);
         }
         result = MethodHandles.dropArguments(result, mt.parameterCount() - 1, long.class);
         return result;
      }
      catch (Exception e)
      {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lk, String desc, MethodType mt)
   {
      MutableCallSite mc = new MutableCallSite(mt);
      try
      {
         MethodHandle mh = lookupBootstrap();
         mh = mh.asCollector(Object[].class, mt.parameterCount());
         mh = MethodHandles.insertArguments(mh, 0, lk, mc, desc, mt);
         mh = MethodHandles.explicitCastArguments(mh, mt);
         mc.setTarget(mh);
      }
      catch (Exception e)
      {
         throw new RuntimeException("" + " : " + desc + " : " + mt.toString(), e);
      }
      return mc;
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lk, MutableCallSite mc, String desc, MethodType mt, Object[] params)
   {
      try
      {
         long cpInfo = ((Long) params[params.length - 1]).longValue();
         MethodHandle mh = bindHandle(lk, mc, desc, mt, cpInfo);
         mc.setTarget(MethodHandles.explicitCastArguments(mh, mt));
         mh = mh.asSpreader(Object[].class, params.length);
         return (Object) mh.invoke(params);
      }
      catch (Throwable t)
      {
         throw rethrow(t);
      }
   }

   private static final class CallSiteCell
   {
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(4);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int index, Object value, LinkageError error)
      {
         cells.compareAndSet(index, null, new CallSiteCell(value, error));
         return cells.get(index);
      }

      Object get()
      {
         if (error != null)
            throw error;
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... args)
      {
         try
         {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite))
               throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2]))
               throw new WrongMethodTypeException();
            return result;
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args)
      {
         try
         {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            Class type = (Class) args[2];
            MethodHandle identity = MethodHandles.identity(type);
            Object result = bootstrap.invokeWithArguments(args);
            return identity.invoke(result);
         }
         catch (Error e)
         {
            throw e;
         }
         catch (Throwable t)
         {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException e)
      {
         if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
         LinkageError result = null;
         result = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
            result = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException)
            result = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException)
            result = new NoSuchFieldError(e.getMessage());
         result.initCause(e.getCause() != null ? e.getCause() : e);
         return result;
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
      {
         throw (T) throwable;
      }
   }

   private static MethodHandle lookupBootstrap()
   {
      CallSiteCell cell = CallSiteCell.cells.get(0);
      if (cell == null)
      {
         try
         {
            cell = CallSiteCell.keep(0, MethodHandles.lookup().findStatic(CallSiteLinker8.class, "", bootstrapType()), null);
         }
         catch (ReflectiveOperationException e)
         {
            cell = CallSiteCell.keep(0, null, CallSiteCell.failure(e));
         }
         catch (LinkageError e)
         {
            cell = CallSiteCell.keep(0, null, e);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static MethodType bootstrapType()
   {
      Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeLiteral(int value, long key)
   {
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if (cell == null)
      {
         try
         {
            cell = CallSiteCell.keep(1, CallSiteCell.site(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
         }
         catch (LinkageError e)
         {
            cell = CallSiteCell.keep(1, null, e);
         }
      }
      try
      {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(value, key);
      }
      catch (Throwable throwable)
      {
         throw CallSiteCell.pass(throwable);
      }
   }

   private static MethodHandle siteHandle()
   {
      CallSiteCell cell = CallSiteCell.cells.get(2);
      if (cell == null)
      {
         try
         {
            cell = CallSiteCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker8.class, "", siteBootstrapType()), null);
         }
         catch (ReflectiveOperationException e)
         {
            cell = CallSiteCell.keep(2, null, CallSiteCell.failure(e));
         }
         catch (LinkageError e)
         {
            cell = CallSiteCell.keep(2, null, e);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static MethodType siteBootstrapType()
   {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeType()
   {
      Class<?>[] types = { int.class, long.class };
      return MethodType.methodType(String.class, types);
   }

   private static String decodeLiteralAlt(int value, long key)
   {
      CallSiteCell cell = CallSiteCell.cells.get(3);
      if (cell == null)
      {
         try
         {
            cell = CallSiteCell.keep(3, CallSiteCell.site(siteHandle(), MethodHandles.lookup(), "", decodeType()), null);
         }
         catch (LinkageError e)
         {
            cell = CallSiteCell.keep(3, null, e);
         }
      }
      try
      {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(value, key);
      }
      catch (Throwable throwable)
      {
         throw CallSiteCell.pass(throwable);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
   {
      throw (T) throwable;
   }

   @Override
   public void run()
   {
      Feature feature = GameHud.getWidget(Feature.class);
      if (feature == null)
         return;
      feature.setTitle(CallSiteLinker8.decodeLiteral(5918, 338185048427157L));
      feature.clear();
      final LabelWidget label = new LabelWidget(CallSiteLinker8.decodeLiteralAlt(5919, 338185048427157L));
      feature.addWidget(label, new Object[0]);
      ToolbarIcons.getLeftIcon(this.owner).setEnabled(true);
      feature.setVisible(true);
      feature.layoutContent();
      feature.setSize(feature.getSize());
      feature.setState2(1);
      feature.open();
   }
}
