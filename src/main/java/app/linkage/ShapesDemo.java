/*
 * Draws two sprites and a red square, layering them with the alpha-map and alpha-blend draw modes.
 * Each sprite is built from the String returned by callSite0 or callSite1, and each of those links
 * a call site once, then invokes it with an int and a packed long. Linking goes through bootstrap:
 * the call site's first target calls invokeHandle, which reads the packed long, resolves a field
 * or method by reflection from an encoded table slot through decodeIndex, resolveClass,
 * resolveField and resolveMethod, and swaps in a direct handle. Resolved members replace their
 * slots in cache, and CallLinkage keeps each bootstrap handle and call site in a fixed cell.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ShapesDemo extends BaseScene {
   
   public static void main(String[] args) {
      try {
         GameWindow2 window = new GameWindow2(new ShapesDemo());
         window.setDisplayMode(800, 600, false);
         window.start();
      } catch (FlaggedException ex) {
         ex.printStackTrace();
      }
   }
   
   private Sprite headerSprite;
   private Sprite bodySprite;
   
   public ShapesDemo() {
      super(Strings.get(4335));
   }
   
   @Override
   public void init(GameContext context) throws FlaggedException {
      // callSite0 and callSite1 receive the same packed long but link separate call sites, which
      // are kept in cells 1 and 3.
      headerSprite = new Sprite(callSite0(4336, 324323254825588L));
      bodySprite = new Sprite(callSite1(4337, 324323254825588L));
      context.getGraphics().setBackground(Color2.BLACK);
   }
   
   @Override
   public void update(GameContext context, int deltaTime) throws FlaggedException {
      
   }
   
   @Override
   public void draw(GameContext context, Graphics getGraphics2D) throws FlaggedException {
      // The order matters. The red square at (290, 40) lies under the second pass at (300, 50).
      // There the header is drawn first in alpha-map mode, then the body is drawn over the same
      // point in alpha-blend mode. The mode is set back to normal at the end, matching the state
      // set at the start.
      getGraphics2D.clearAlphaMap();
      getGraphics2D.setDrawMode(Graphics.MODE_NORMAL);
      bodySprite.draw(10.0f, 50.0f);
      getGraphics2D.setColor(Color2.RED);
      getGraphics2D.fillRect(290.0f, 40.0f, 200.0f, 200.0f);
      getGraphics2D.setColor(Color2.WHITE);
      getGraphics2D.setDrawMode(Graphics.MODE_ALPHA_MAP);
      headerSprite.draw(300.0f, 50.0f);
      getGraphics2D.setDrawMode(Graphics.MODE_ALPHA_BLEND);
      bodySprite.draw(300.0f, 50.0f);
      getGraphics2D.setDrawMode(Graphics.MODE_NORMAL);
   }
   
   @Override
   public void onKeyHook(int key, char character_code) {
      
   }

   /**
    * Five slots are shared by all the resolvers. A slot starts as encoded text or an already known
    * Class. The first lookup replaces it with the resolved Class, Field or Method.
    */
   private static final Object[] cache = new Object[5];

   /**
    * Holds the decoded text for each cache slot and is filled by decodeIndex. A non-null entry
    * means that slot has already been decoded.
    */
   private static final String[] classNames = new String[5];

   static {
      // The tables must be filled before any resolver runs, because decodeIndex reads cache by
      // slot.
      initTables();
   }

   // Decrypts the table entry at the index held in the upper bits of the hash, once per index.
   private static int decodeIndex(long hash) {

      // The top 18 bits of the hash pick the slot, so they must fall within 0..4 for the array
      // access to succeed.
      final int index = (int) (hash >>> 46);

      if (classNames[index] != null) return index;

      final Object encoded = cache[index];

      // A slot that already holds a resolved object is not decoded again.
      if (!(encoded instanceof String)) return index;

      int key = 0;
      // Bits 42..47 select one of 64 key offsets, and the value 63 falls to the default branch.
      switch ((int) ((hash >>> 42) & 63)) {
         case 0: key = 61; break;
         case 1: key = 53; break;
         case 2: key = 1; break;
         case 3: key = 12; break;
         case 4: key = 29; break;
         case 5: key = 10; break;
         case 6: key = 8; break;
         case 7: key = 32; break;
         case 8: key = 59; break;
         case 9: key = 45; break;
         case 10: key = 58; break;
         case 11: key = 34; break;
         case 12: key = 21; break;
         case 13: key = 2; break;
         case 14: key = 55; break;
         case 15: key = 46; break;
         case 16: key = 50; break;
         case 17: key = 57; break;
         case 18: key = 62; break;
         case 19: key = 18; break;
         case 20: key = 9; break;
         case 21: key = 4; break;
         case 22: key = 60; break;
         case 23: key = 14; break;
         case 24: key = 47; break;
         case 25: key = 49; break;
         case 26: key = 3; break;
         case 27: key = 51; break;
         case 28: key = 13; break;
         case 29: key = 43; break;
         case 30: key = 28; break;
         case 31: key = 33; break;
         case 32: key = 54; break;
         case 33: key = 30; break;
         case 34: key = 6; break;
         case 35: key = 11; break;
         case 36: key = 19; break;
         case 37: key = 31; break;
         case 38: key = 36; break;
         case 39: key = 5; break;
         case 40: key = 27; break;
         case 41: key = 16; break;
         case 42: key = 20; break;
         case 43: key = 38; break;
         case 44: key = 23; break;
         case 45: key = 52; break;
         case 46: key = 26; break;
         case 47: key = 44; break;
         case 48: key = 35; break;
         case 49: key = 56; break;
         case 50: key = 63; break;
         case 51: key = 48; break;
         case 52: key = 24; break;
         case 53: key = 40; break;
         case 54: key = 41; break;
         case 55: key = 39; break;
         case 56: key = 7; break;
         case 57: key = 37; break;
         case 58: key = 0; break;
         case 59: key = 42; break;
         case 60: key = 25; break;
         case 61: key = 15; break;
         case 62: key = 17; break;
         default: key = 22; break;
      }
      
      final int[] keys = new int[6];
      int k;
      
      for (int i = 0; i < 6; i++) {
         // Each of six 7-bit groups from the low 42 bits, highest group first, is reduced by the
         // offset modulo 128. For example, a group of 5 with offset 61 gives 5 - 61 = -56, which
         // wraps to 72.
         k = (int) ((hash >>> (7 * (5 - i))) & 127) - key;
         keys[i] = (k < 0) ? k + 128 : k;
      }

      final char[] charArray = ((String) encoded).toCharArray();
      for (int i = 0; i < charArray.length; i++) {
         // Characters are XORed with the six derived values in rotation. A derived value of 0
         // stops the loop and leaves the remaining characters unchanged.
         if ((k = keys[i % keys.length]) == 0) break;
         charArray[i] ^= (char) k;
      }

      // Storing the text means a later call for the same slot returns at the null check above. The
      // comparison never changes the result.
      return (classNames[index] = new String(charArray)) == null ? index : index;
   }

   private static void initTables() {
      final Object[] t0 = cache;
      // Slot 1 starts as int.class with its text already set, so decodeIndex skips it and
      // resolveClass returns it directly.
      t0[0] = "";
      t0[1] = int.class;
      classNames[1] = "java/lang/Integer";
      t0[2] = "";
      t0[3] = "";
      t0[4] = "";
   }

   /**
    * Loads the class named in a slot with Class.forName on first use and caches the Class in place
    * of the text. A loading failure becomes a RuntimeException built from the exception's
    * toString.
    */
   static private Class<?> resolveClass(long hash) {
      int index = decodeIndex(hash);
      Object encoded = cache[index];
      try {
         if (encoded instanceof String) {
            final Class<?> clazz = Class.forName(classNames[index]);
            cache[index] = clazz;
            return clazz;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }
      return (Class<?>) encoded;
   }

   // Resolves a field described as owner, name and type separated by '\b', searching superclasses and interfaces.
   static private Field resolveField(long hash) {
      final int index = decodeIndex(hash);
      final Object encoded = cache[index];

      // A slot that already holds a Field is returned without parsing.
      if (!(encoded instanceof String)) return (Field) encoded;

      int a = -1, b = 0, c = 0;

      final String[] t0 = classNames;
      final String signature = t0[index];
      a = signature.indexOf(8);
      // The owner and the field type are themselves base-36 hashes resolved through resolveClass,
      // so their own slots may be decoded and cached as a side effect.
      final Class<?> owner = resolveClass(Long.parseLong(signature.substring(b, a), 36));
      b = a + 1;
      c = signature.indexOf(8, b);
      final String fieldName = signature.substring(b, c);
      b = c + 1;
      final Class<?> fieldType = resolveClass(Long.parseLong(signature.substring(b), 36));

      Class<?> declaringClass = owner;

      // At each class from the owner upward, declared fields are checked first, then the fields of
      // its interfaces recursively. The loop ends after java.lang.Object has been checked.
      while (true) {
         final Field f = findDeclaredField(declaringClass, fieldName, fieldType);
         if (f != null) {
            final Object[] t = cache;
            return (Field) (t[index] = f);
         }

         final Class<?>[] interfaces = declaringClass.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               final Field field = findField(interfaces[i], fieldName, fieldType);
               if (field != null) {
                  final Object[] t = cache;
                  return (Field) (t[index] = field);
               }
            }
         }
         if (declaringClass.getName().equals("java.lang.Object")) break;

         declaringClass = declaringClass.getSuperclass();
         // getSuperclass returns null for interfaces and primitive types, and the walk then
         // continues from the class this fixed hash resolves to.
         if (declaringClass == null) {
            declaringClass = resolveClass(281046257325036L);
         }
      }

      // Reached only when no class in the chain has a field with that name and exactly that type.
      final StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);

      throw new RuntimeException(sb.toString());
   }

   /**
    * Searches the class itself, then its interfaces depth-first, and returns the first match or
    * null.
    */
   static private Field findField(Class<?> clazz, String fieldName, Class<?> fieldType) {
      Field f = findDeclaredField(clazz, fieldName, fieldType);
      if (f != null) {
         return f;
      } else {
         Class<?>[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               f = findField(interfaces[i], fieldName, fieldType);
               if (f != null) return f;
            }
         }
      }
      return null;
   }

   /**
    * Matches by name and by exact type identity, so a field with the same name but another type is
    * skipped.
    */
   static private Field findDeclaredField(Class<?> clazz, String fieldName, Class<?> fieldType) {
      final Field[] declaredFields = clazz.getDeclaredFields();
      for (Field f : declaredFields) {
         if (f.getName().equals(fieldName)) {
            if (f.getType() == fieldType) {
               return f;
            }
         }
      }
      return null;
   }

   // Resolves a method described as owner, name, parameter types and return type separated by '\b'.
   static private Method resolveMethod(long hash) {
      final int index = decodeIndex(hash);
      final Object encoded = cache[index];

      // As with fields, a slot that already holds a Method is returned at once.
      if (!(encoded instanceof String)) return (Method) encoded;

      int a = -1, b = 0, c = 0;

      final String signature = classNames[index];
      a = signature.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(signature.substring(b, a), 36));
      b = a + 1;
      c = signature.indexOf(8, b);
      final String methodName = signature.substring(b, c);

      // Counts the '\b'-terminated segments after the method name. Every segment except the last
      // is a parameter type, and the last is the return type, so the last segment also needs its
      // trailing '\b'. For example, owner\bname\bA\bB\bR\b gives pCount 3, parameter types A and
      // B, and return type R.
      int pCount = -1;
      a = c;
      do {
         pCount += 1;
         a += 1;
      } while ((a = signature.indexOf(8, a)) > -1);

      Class<?>[] pTypes = new Class<?>[pCount - 1];
      b = c + 1;
      Class<?> returnType = null;

      // Segments are resolved in order. The earlier ones fill pTypes, and returnType ends up
      // holding the last one.
      for (int i = 0; i < pCount; i++) {
         a = signature.indexOf(8, b);
         returnType = resolveClass(Long.parseLong(signature.substring(b, a), 36));
         if (i < pTypes.length) {
            pTypes[i] = returnType;
         }
         b = a + 1;
      }

      Class<?> declaringClass = owner;

      // The first pass walks only the superclass chain, checking declared methods. It stops after
      // java.lang.Object or when a class has no superclass.
      while (true) {
         final Method m = findDeclaredMethod(declaringClass, methodName, returnType, pTypes.length, pTypes);
         if (m != null) {
            cache[index] = m;
            return m;
         }

         if (declaringClass.getName().equals("java.lang.Object")) break;

         declaringClass = declaringClass.getSuperclass();

         if (declaringClass == null) {
            resolveClass(281046257325036L);
            break;
         }
      }

      // The second pass restarts from the owner and searches each class's interfaces recursively.
      // A method declared only on an interface is therefore found after every class has been
      // checked.
      declaringClass = owner;

      while (true) {
         final Class<?>[] interfaces = declaringClass.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               final Method method = findMethod(interfaces[i], methodName, returnType, pTypes.length, pTypes);
               if (method != null) {
                  final Object[] t = cache;
                  return (Method) (t[index] = method);
               }
            }
         }
         if (declaringClass.getName().equals("java.lang.Object")) break;

         declaringClass = declaringClass.getSuperclass();

         if (declaringClass == null) {
            declaringClass = resolveClass(281046257325036L);
         }
      }

      // The message lists the owner, return type, name and parameter types, for example
      // "NoSuchMethodException in A R name(P1, P2)".
      final StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < pTypes.length;) {
         sb.append(pTypes[i].getName());
         if (++i < pTypes.length) {
            sb.append(", ");
         }
      }
      sb.append(')');

      throw new RuntimeException(sb.toString());
   }

   static private Method findMethod(Class<?> clazz, String methodName, Class<?> returnType, int pCount, Class<?>[] pTypes) {
      Method m = findDeclaredMethod(clazz, methodName, returnType, pCount, pTypes);
      if (m != null) {
         return m;
      } else {
         Class<?>[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               m = findMethod(interfaces[i], methodName, returnType, pCount, pTypes);
               if (m != null) return m;
            }
         }
      }
      return null;
   }

   /**
    * Matches the name, the exact return type, the parameter count and each parameter type by
    * identity. No subtype or boxing conversion is considered.
    */
   static private Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?> returnType, int pCount, Class<?>[] pTypes) {
      final Method[] declaredMethods = clazz.getDeclaredMethods();

      for (Method m : declaredMethods) {
         if (m.getName().equals(methodName)) {
            if (m.getReturnType() == returnType) {
               final Class<?>[] parameterTypes = m.getParameterTypes();
               if (parameterTypes.length == pCount) {
                  boolean b = true;
                  for (int i = 0; i < pCount; i++) {
                     if (parameterTypes[i] != pTypes[i]) {
                        b = false;
                        break;
                     }
                  }
                  if (b) return m;
               }
            }
         }
      }
      return null;
   }

   // Links a call site whose target resolves the real member on its first invocation.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String opr, MethodType invokedType) {
      // The initial target collects every call argument into an Object[] and prepends lookup, the
      // call site itself, opr and invokedType. That gives the five-parameter shape from
      // bootstrapType0, which matches invokeHandle, and explicitCastArguments adapts it back to
      // invokedType.
      MutableCallSite callSite = new MutableCallSite(invokedType);
      try {
         callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0()
               .asCollector(Object[].class, invokedType.parameterCount()), 0, lookup, callSite, opr, invokedType), invokedType));
         return callSite;
      } catch (Exception ex) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(opr).append(" : ")
               .append(invokedType.toString()).toString(), ex);
      }
   }

   /**
    * The first character of opr picks the kind of access. 214, 66, 79 and 200 select field getter
    * or setter handles, 120 selects a virtual method and 243 a static method. Any other code is
    * looked up as a special method, with the declaring class as caller.
    */
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String opr, MethodType invokedType, long pda) {

      final String key = opr;
      final char code = key.charAt(0);

      MethodHandle mh = null;
      Field f = null;
      Method m = null;
      Class<?> c = null;
      String s = null;
      MethodType mt = null;

      try {
         switch (code) {
            case 214: // get field
            case 66: // set field
            case 79: // get static
            case 200: { // set static

               f = resolveField(pda);
               c = f.getDeclaringClass();
               s = f.getName();
               Class<?> ft = f.getType();

               switch (code) {
                  case 214: // get field
                     mh = lookup.findGetter(c, s, ft);
                     break;

                  case 66: // set field
                     mh = lookup.findSetter(c, s, ft);
                     break;

                  case 79: // get static
                     mh = lookup.findStaticGetter(c, s, ft);
                     break;

                  default: {  // 200 static set
                     mh = lookup.findStaticSetter(c, s, ft);
                     break;
                  }
               }
               break;
            }
            default: {

               m = resolveMethod(pda);
               c = m.getDeclaringClass();
               s = m.getName();
               mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

               switch (code) {
                  case 120: { // virtual
                     mh = lookup.findVirtual(c, s, mt);
                     break;
                  }

                  case 243: { // static
                     mh = lookup.findStatic(c, s, mt);
                     break;
                  }

                  default: { // special
                     mh = lookup.findSpecial(c, s, mt, c);
                     break;
                  }
               }
               break;
            }
         }
         // The call site passes the packed long as its last argument, but the resolved member does
         // not take it, so that parameter is dropped. For example, with an invoked type of (int,
         // long)String, the long at position 1 is ignored.
         return MethodHandles.dropArguments(mh, invokedType.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         final StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Runs on a call site's first invocation. It reads the packed long from the last argument,
    * builds the direct handle and installs it as the new target so later calls bypass this method.
    * It then completes the current call by spreading args into the handle.
    */
   private static Object invokeHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String opr, MethodType invokedType, Object[] args) {
      try {
         long pda = (Long) args[args.length - 1];
         final MethodHandle finalMethodHandle = createHandle(lookup, callSite, opr, invokedType, pda);
         callSite.setTarget(MethodHandles.explicitCastArguments(finalMethodHandle, invokedType));
         return finalMethodHandle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }
   /**
    * Keeps linkage results in four fixed cells, each holding either a value or the error to throw
    * again.
    */
   private static final class CallLinkage {

      static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result stored in a cell, so racing threads all read back
         // and use that same winner.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on every access, so a failed link fails the same way
         // each time.
         if (error != null) throw error;
         return value;
      }

      /**
       * Invokes a bootstrap handle and checks that it returned a CallSite whose target type equals
       * the type in arguments[2]. Throwables other than Error are wrapped in BootstrapMethodError.
       */
      static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
            if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
               throw new java.lang.invoke.WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
               throw new BootstrapMethodError();
            }
            Object result = bootstrap.invokeWithArguments(arguments);
            return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. Later checks override earlier
       * ones, so access, missing-method and missing-field failures get their own error, and
       * anything else becomes IncompatibleClassChangeError. A cause that is already a LinkageError
       * is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
         LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
         if (cause instanceof java.lang.IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
         if (cause instanceof java.lang.NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
         if (cause instanceof java.lang.NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
         result.initCause(cause.getCause() == null ? cause : cause.getCause());
         return result;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Supplies the handle used as each call site's initial target, cached in cell 0.
    */
   private static java.lang.invoke.MethodHandle bootstrapHandle0() {
      CallLinkage linkage = CallLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(ShapesDemo.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallLinkage.keep(0, null, e);
         }
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
   }
   /**
    * Links its call site once through bootstrapHandle1, keeps it in cell 1, and then calls the
    * current target with invokeExact, so the target must have exactly the (int, long)String type
    * from bootstrapType2. A linking error is kept and thrown again on every later call.
    */
   private static String callSite0(int callSite, long pda) {
      CallLinkage linkage = CallLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError e) {
            linkage = CallLinkage.keep(1, null, e);
         }
      }
      try {
         return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSite, pda);
      } catch (Throwable t) {
         throw CallLinkage.pass(t);
      }
   }
   /**
    * Supplies the bootstrap method handle in cell 2, shared by both call sites.
    */
   private static java.lang.invoke.MethodHandle bootstrapHandle1() {
      CallLinkage linkage = CallLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(ShapesDemo.class, "", bootstrapType1()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallLinkage.keep(2, null, e);
         }
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
   }
   /**
    * Works like callSite0, but keeps its own call site in cell 3.
    */
   private static String callSite1(int callSite, long pda) {
      CallLinkage linkage = CallLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle1(), java.lang.invoke.MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError e) {
            linkage = CallLinkage.keep(3, null, e);
         }
      }
      try {
         return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(callSite, pda);
      } catch (Throwable t) {
         throw CallLinkage.pass(t);
      }
   }
   /**
    * Gives the shape of invokeHandle's parameters, used to look up the initial-target handle.
    */
   private static java.lang.invoke.MethodType bootstrapType0() {
      java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class, };
      return java.lang.invoke.MethodType.methodType(Object.class, parameters);
   }
   /**
    * Gives the shape of bootstrap's parameters: a lookup, a name and a method type, returning a
    * CallSite.
    */
   private static java.lang.invoke.MethodType bootstrapType1() {
      java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, };
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
   }
   /**
    * Gives each call site's type: an int and a packed long, returning a String.
    */
   private static java.lang.invoke.MethodType bootstrapType2() {
      java.lang.Class<?>[] parameters = { int.class, long.class, };
      return java.lang.invoke.MethodType.methodType(String.class, parameters);
   }
   
}
