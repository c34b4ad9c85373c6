/*
 * Opens data sources through MathUtil2 and resolves classes, fields and methods from encoded long
 * references, then builds method handles for them on demand. The openStream overloads fill in
 * defaults and all lead to one call. decodeName maps the top bits of a reference to a slot in two
 * parallel tables, lookupCache and encodedNames. loadClass, findField and findMethod then replace
 * that slot's String placeholder with the resolved Class, Field or Method, so later lookups return
 * the cached object. createHandle's handles are installed into a MutableCallSite, and LinkCell
 * keeps each one-time bootstrap result in an atomic array.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectLinker2 {

   public static DataSource openStream(String file, InputStream input, boolean flip, int filter) throws IOException {
      // The name passed to read is the stream's toString, then a string from decodeString, then
      // file; flip and filter pass through unchanged.
      return MathUtil2.getInstance().read(input, input.toString() + decodeString(5586, 307879617943462L) + file, flip, filter);
   }

   public static DataSource openStream(String file, InputStream input, int filter) throws IOException {
      // flip defaults to false here.
      return openStream(file, input, false, filter);
   }

   public static DataSource openStream(String file, InputStream input, boolean flip) throws IOException {
      // filter defaults to 9729 here, as in the two-argument form.
      return openStream(file, input, flip, 9729);
   }

   public static DataSource openStream(String file, InputStream input) throws IOException {
      // Uses both defaults: flip false and filter 9729.
      return openStream(file, input, false, 9729);
   }

   // Returns the table slot of an encoded reference, decoding its name on first use.
   private static int decodeName(long encoded) {
      // Bits 46 to 63 give the slot id, which must be below 5, the length of both tables.
      int id = (int) (encoded >>> 46);
      // A slot that is already decoded, or whose cache entry is no longer a String, is returned as
      // it is, so each slot is decoded at most once.
      if (encodedNames[id] != null) {
         return id;
      }
      Object cached = lookupCache[id];
      if (!(cached instanceof String)) {
         return id;
      }

      int keyOffset;
      // Six bits, 42 to 47, pick a key offset from the table below, and the value 63 takes the
      // default. The top two of these bits are also part of the slot id.
      switch ((int) ((encoded >>> 42) & 0x3F)) {
         case 0: keyOffset = 0;  break;
         case 1: keyOffset = 5;  break;
         case 2: keyOffset = 4;  break;
         case 3: keyOffset = 32; break;
         case 4: keyOffset = 47; break;
         case 5: keyOffset = 58; break;
         case 6: keyOffset = 57; break;
         case 7: keyOffset = 50; break;
         case 8: keyOffset = 16; break;
         case 9: keyOffset = 46; break;
         case 10: keyOffset = 30; break;
         case 11: keyOffset = 53; break;
         case 12: keyOffset = 14; break;
         case 13: keyOffset = 21; break;
         case 14: keyOffset = 2;  break;
         case 15: keyOffset = 34; break;
         case 16: keyOffset = 15; break;
         case 17: keyOffset = 54; break;
         case 18: keyOffset = 33; break;
         case 19: keyOffset = 11; break;
         case 20: keyOffset = 8;  break;
         case 21: keyOffset = 41; break;
         case 22: keyOffset = 19; break;
         case 23: keyOffset = 43; break;
         case 24: keyOffset = 27; break;
         case 25: keyOffset = 9;  break;
         case 26: keyOffset = 28; break;
         case 27: keyOffset = 18; break;
         case 28: keyOffset = 23; break;
         case 29: keyOffset = 1;  break;
         case 30: keyOffset = 39; break;
         case 31: keyOffset = 63; break;
         case 32: keyOffset = 60; break;
         case 33: keyOffset = 42; break;
         case 34: keyOffset = 38; break;
         case 35: keyOffset = 35; break;
         case 36: keyOffset = 22; break;
         case 37: keyOffset = 49; break;
         case 38: keyOffset = 36; break;
         case 39: keyOffset = 17; break;
         case 40: keyOffset = 25; break;
         case 41: keyOffset = 48; break;
         case 42: keyOffset = 45; break;
         case 43: keyOffset = 3;  break;
         case 44: keyOffset = 56; break;
         case 45: keyOffset = 51; break;
         case 46: keyOffset = 7;  break;
         case 47: keyOffset = 61; break;
         case 48: keyOffset = 44; break;
         case 49: keyOffset = 31; break;
         case 50: keyOffset = 20; break;
         case 51: keyOffset = 37; break;
         case 52: keyOffset = 12; break;
         case 53: keyOffset = 10; break;
         case 54: keyOffset = 52; break;
         case 55: keyOffset = 59; break;
         case 56: keyOffset = 29; break;
         case 57: keyOffset = 13; break;
         case 58: keyOffset = 24; break;
         case 59: keyOffset = 62; break;
         case 60: keyOffset = 6;  break;
         case 61: keyOffset = 55; break;
         case 62: keyOffset = 26; break;
         default: keyOffset = 40; break;
      }

      // The low 42 bits split into six 7-bit groups, most significant first. Each group minus the
      // offset wraps into 0..127; for example, group 3 with offset 5 gives -2, which becomes 126.
      int[] keys = new int[6];
      for (int i = 0; i < 6; i++) {
         int value = (int) ((encoded >>> (7 * (5 - i))) & 0x7F) - keyOffset;
         if (value < 0) value += 128;
         keys[i] = value;
      }
      char[] chars = ((String) cached).toCharArray();
      // Each char is XORed with key i mod 6, and a zero key ends the loop, leaving the remaining
      // chars unchanged.
      for (int i = 0; i < chars.length; i++) {
         int mask = keys[i % keys.length];
         if (mask == 0) break;
         chars[i] ^= mask;
      }
      // Only the decoded text is stored here; lookupCache keeps its String until a resolver
      // replaces it with a resolved object.
      encodedNames[id] = new String(chars);
      return id;
   }

   /**
    * Per slot, this holds a String placeholder until the slot is resolved, and after that a Class,
    * Field or Method.
    */
   private static final Object[] lookupCache = new Object[5];

   /**
    * Per slot, this holds the decoded text, which is null until decodeName or initTables fills it.
    */
   private static final String[] encodedNames = new String[5];

   /**
    * Slot 1 starts out resolved, with int.class and a preset name, so decodeName returns at once
    * for it. The other slots start as String placeholders.
    */
   private static void initTables() {
      lookupCache[0] = "";
      lookupCache[1] = int.class;
      encodedNames[1] = "java/lang/Integer";
      lookupCache[2] = "";
      lookupCache[3] = "";
      lookupCache[4] = "";
   }

   static {
      // Fills both tables during class initialization, before any static method here can read
      // them.
      initTables();
   }

   /**
    * Resolves a slot to a Class. On first use, Class.forName loads the decoded name and the Class
    * replaces the placeholder. Any failure becomes a RuntimeException that keeps only the
    * exception's text.
    */
   private static Class loadClass(long encoded) {
      int id = decodeName(encoded);
      Object cached = lookupCache[id];
      Class cls = null;
      try {
         if (cached instanceof String) {
            cls = Class.forName(encodedNames[id]);
            lookupCache[id] = cls;
            return cls;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      // Later calls return the cached Class by casting it.
      cls = (Class) cached;
      return cls;
   }

   /**
    * Resolves a field whose entry reads: owner reference in base 36, '\b', field name, '\b', type
    * reference in base 36. For example, "a\bcount\bb" looks up field count with owner
    * loadClass(10) and type loadClass(11). The resolved Field is cached in the slot.
    */
   private static Field findField(long encoded) {
      int id = decodeName(encoded);
      Field field = null;
      {
         Object cached = lookupCache[id];
         if (cached instanceof String) {
            String encodedStr = encodedNames[id];

            int start = 0;
            int end = encodedStr.indexOf('\b');
            // Each type reference is itself an encoded long, resolved through loadClass and cached
            // in its own slot.
            Class ownerClass = loadClass(Long.parseLong(encodedStr.substring(start, end), 36));

            start = end + 1;
            end = encodedStr.indexOf('\b', start);
            String fieldName = encodedStr.substring(start, end);

            start = end + 1;
            Class fieldType = loadClass(Long.parseLong(encodedStr.substring(start), 36));

            // Walks up the superclass chain. At each class it checks declared fields first, then
            // each interface depth-first, and the first match is cached and returned.
            Class searchClass = ownerClass;
            while (true) {
               field = matchDeclaredField(searchClass, fieldName, fieldType);
               if (field != null) {
                  lookupCache[id] = field;
                  return field;
               } else {
                  Class[] interfaces = searchClass.getInterfaces();
                  if (interfaces != null) {
                     for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                           lookupCache[id] = field;
                           return field;
                        }
                     }
                  }
               }
               // The search ends only after java.lang.Object has been checked.
               if (searchClass.getName().equals("java.lang.Object")) break;
               searchClass = searchClass.getSuperclass();
               // When the superclass is null, as for an interface owner, the walk continues from
               // the class at a fixed reference.
               if (searchClass == null) searchClass = loadClass(271551653748084L);
            }
            // The message gives the owner, the field type and the field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ")
             .append(ownerClass.getName()).append(' ')
             .append(fieldType.getName()).append(' ')
             .append(fieldName);
            throw new RuntimeException(sb.toString());
         } else
            field = (Field) cached;
      }
      return field;
   }

   /**
    * Searches the class's own declared fields, then each interface in declaration order
    * recursively, and returns null if nothing matches.
    */
   private static Field findFieldInHierarchy(Class searchClass, String fieldName, Class fieldType) {
      Field field = matchDeclaredField(searchClass, fieldName, fieldType);
      if (field != null) {
         return field;
      }

      Class[] interfaces = searchClass.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field interfaceField = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
            if (interfaceField != null) {
               return interfaceField;
            }
         }
      }

      return null;
   }

   private static Method findMethod(long encoded) {
      int id = decodeName(encoded);
      Method method = null;
      {
         Object cached = lookupCache[id];
         if (cached instanceof String) {
            // Entry: owner id, method name, then parameter types and return type, each ended by '\b'.
            String encodedStr = encodedNames[id];

            int segmentLen;
            int start = 0;
            int end = encodedStr.indexOf('\b');
            Class ownerClass = loadClass(Long.parseLong(encodedStr.substring(start, end), 36));

            start = end + 1;
            end = encodedStr.indexOf('\b', start);
            String methodName = encodedStr.substring(start, end);

            // Counts the type segments after the name. Every type, the last included, must end in
            // '\b'. For "o\bm\bA\bR\b", segmentLen ends at 2, so paramCount is 1: A is the
            // parameter and R the return type.
            int typesStart = end + 1;
            segmentLen = -1;
            do {
               segmentLen++;
               end++;
               end = encodedStr.indexOf('\b', end);
            } while (end > -1);

            int paramCount = segmentLen - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;

            start = typesStart;
            // Every segment goes through loadClass. The last one stays in returnType, and the
            // earlier ones fill paramTypes in order.
            for (int typeIndex = 0; typeIndex < segmentLen; typeIndex++) {
               end = encodedStr.indexOf('\b', start);
               returnType = loadClass(Long.parseLong(encodedStr.substring(start, end), 36));
               if (typeIndex < paramCount)
                  paramTypes[typeIndex] = returnType;
               start = end + 1;
            }

            // First pass: looks only at declared methods of the owner and its superclasses up to
            // Object, and needs an exact match on name, return type and each parameter type.
            Class searchClass = ownerClass;
            while (true) {
               method = matchDeclaredMethod(searchClass, methodName, returnType, paramCount, paramTypes);
               if (method != null) {
                  lookupCache[id] = method;
                  return method;
               } else if (searchClass.getName().equals("java.lang.Object")) {
                  break;
               } else {
                  searchClass = searchClass.getSuperclass();
                  if (searchClass == null) {
                     loadClass(271551653748084L);
                     break;
                  }
               }
            }

            // Second pass, reached only if the first pass found nothing: at each level of the
            // chain, interfaces are searched depth-first, and the first hit stops the walk.
            searchClass = ownerClass;
            while (true) {
               method = null;
               Class[] interfaces = searchClass.getInterfaces();
               if (interfaces != null) {
                  for (int i = 0; i < interfaces.length; i++) {
                     method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                     if (method != null)
                        break;
                  }
                  if (method != null)
                     break;
               }
               if (searchClass.getName().equals("java.lang.Object")) {
                  break;
               } else {
                  searchClass = searchClass.getSuperclass();
                  if (searchClass == null)
                     searchClass = loadClass(271551653748084L);
               }
            }
            if (method != null) {
               lookupCache[id] = method;
               return method;
            }

            // Builds a message such as "NoSuchMethodException in p.Owner int run(long,
            // java.lang.String)", with the parameter types separated by commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
             .append(ownerClass.getName())
             .append(' ')
             .append(returnType.getName())
             .append(' ')
             .append(methodName)
             .append('(');

            int typeIndex = 0;
            while (typeIndex < paramCount) {
               sb.append(paramTypes[typeIndex].getName());
               if (++typeIndex < paramCount) {
                  sb.append(", ");
               }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
         } else
            method = (Method) cached;
      }
      return method;
   }

   /**
    * Same search order as findFieldInHierarchy: declared methods first, then each interface
    * recursively, and null if none match.
    */
   private static Method findMethodInHierarchy(Class searchClass, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = matchDeclaredMethod(searchClass, methodName, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }

      Class[] interfaces = searchClass.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method interfaceMethod = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (interfaceMethod != null) {
               return interfaceMethod;
            }
         }
      }

      return null;
   }

   private static MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lkp, MutableCallSite cs, String g, java.lang.invoke.MethodType ty, long encoded) {
      // The first char of g chooses the kind. 68, 101, 248 and 216 give an instance getter,
      // instance setter, static getter and static setter. Any other value means a method: 162
      // gives a virtual handle, 122 a static one, and anything else findSpecial with the owner as
      // caller.
      char type = g.charAt(0);
      MethodHandle handle = null;
      Field field = null;
      Method method = null;
      Class ownerClass;
      try {
         if (type == 68 || type == 248 || type == 216 || type == 101) {
            field = findField(encoded);
            ownerClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (type == 68) {
               handle = lkp.findGetter(ownerClass, name, fieldType);
            } else if (type == 101) {
               handle = lkp.findSetter(ownerClass, name, fieldType);
            } else if (type == 248) {
               handle = lkp.findStaticGetter(ownerClass, name, fieldType);
            } else {
               handle = lkp.findStaticSetter(ownerClass, name, fieldType);
            }
         } else {
            method = findMethod(encoded);
            ownerClass = method.getDeclaringClass();
            String name = method.getName();
            java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (type == 162) {
               handle = lkp.findVirtual(ownerClass, name, methodType);
            } else if (type == 122) {
               handle = lkp.findStatic(ownerClass, name, methodType);
            } else {
               handle = lkp.findSpecial(ownerClass, name, methodType, ownerClass);
            }
         }
         // The call site's last argument is the encoded reference. Dropping a long at that
         // position makes the handle ignore it and match ty's parameter list.
         return java.lang.invoke.MethodHandles.dropArguments(handle, ty.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ");
         sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Looks up a static handle of bootstrapType once and keeps it in cell 2. A failed lookup is
      // stored as a LinkageError, and get rethrows it on every later call.
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(ReflectLinker2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException exception) {
            cell = LinkCell.keep(2, null, LinkCell.failure(exception));
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lkp, String g, java.lang.invoke.MethodType ty) {
      // The site starts with a target that calls the handle from invokeBootstrapHandle.
      // explicitCastArguments adapts its Object result and boxed arguments to ty.
      MutableCallSite cs = new MutableCallSite(ty);
      try {
         MethodHandle handle = invokeBootstrapHandle();
         // Collects all ty.parameterCount() call arguments into one Object[], which fills the last
         // parameter of invokeBootstrapType.
         handle = handle.asCollector(Object[].class, ty.parameterCount());
         // Binds lkp, cs, g and ty in front of that array, so each call on the site carries its
         // own linkage data.
         handle = MethodHandles.insertArguments(handle, 0, lkp, cs, g, ty);
         cs.setTarget(MethodHandles.explicitCastArguments(handle, ty));
         return cs;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + g + " : " + ty.toString(), e);
      }
   }

   /**
    * Considers only methods declared on this class, any access included. Return and parameter
    * types must be the identical Class, with no subtype matching, and the first match in
    * getDeclaredMethods order wins.
    */
   private static Method matchDeclaredMethod(Class ownerClass, String name, Class type, int typeCount, Class[] types) {
      Method method = null;
      nextMethod:
      for (Method methodCandidate : ownerClass.getDeclaredMethods()) {
         if (methodCandidate.getName().equals(name) && methodCandidate.getReturnType() == type) {
            Class[] parameterTypes = methodCandidate.getParameterTypes();
            if (parameterTypes.length == typeCount) {
               for (int index = 0; index < typeCount; index++) {
                  if (parameterTypes[index] != types[index]) {
                     continue nextMethod;
                  }
               }
               method = methodCandidate;
               break;
            }
         }
      }
      return method;
   }

   /**
    * Matches a declared field by name and by the identical type Class, and returns null when no
    * field matches.
    */
   private static Field matchDeclaredField(Class ownerClass, String name, Class type) {
      Field field = null;
      for (Field fieldCandidate : ownerClass.getDeclaredFields()) {
         if (fieldCandidate.getName().equals(name) && fieldCandidate.getType() == type) {
            field = fieldCandidate;
            break;
         }
      }
      return field;
   }

   /**
    * The unchecked cast lets any Throwable, including checked exceptions, leave a method without a
    * throws clause. The RuntimeException return type lets callers write "throw rethrow(t)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   private static MethodHandle invokeBootstrapHandle() {
      // Same pattern as bootstrapHandle, but using cell 0 and invokeBootstrapType.
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0, MethodHandles.lookup().findStatic(ReflectLinker2.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException exception) {
            cell = LinkCell.keep(0, null, LinkCell.failure(exception));
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, null, error);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Runs on a call site's first call. It builds the real handle, retargets cs so later calls go
    * straight to it, then spreads the collected arguments to produce this first call's result.
    */
   private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup lkp, MutableCallSite cs, String g, java.lang.invoke.MethodType ty, Object[] objArray) {
      MethodHandle mh;
      Object obj = null;
      try {
         // The last collected argument must be a boxed Long holding the encoded reference.
         mh = createHandle(lkp, cs, g, ty, ((Long) objArray[objArray.length - 1]).longValue());
         cs.setTarget(MethodHandles.explicitCastArguments(mh, ty));
         mh = mh.asSpreader(Object[].class, objArray.length);
         obj = mh.invoke(objArray);
      } catch (Throwable thrown) {
         // Anything the target throws propagates unchanged.
         throw rethrow(thrown);
      }
      return obj;
   }

   private static String decodeString(int n, long encoded) {
      // Links a call site once, keeping it in cell 1, through LinkCell.site with the bootstrap
      // handle and decodeStringType. After that, each call invokes the site's target with n and
      // encoded.
      LinkCell s = LinkCell.cells.get(1);
      if (s == null) {
         try {
            s = LinkCell.keep(1, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
         } catch (LinkageError error) {
            s = LinkCell.keep(1, null, error);
         }
      }
      String result = null;
      try {
         // invokeExact needs the exact (int, long) to String shape, which LinkCell.site checked
         // against args[2] when linking.
         result = (String) ((CallSite) s.get()).getTarget().invokeExact(n, encoded);
         return result;
      } catch (Throwable throwable) {
         throw LinkCell.pass(throwable);
      }
   }

   private static java.lang.invoke.MethodType bootstrapType() {
      // This is the shape of bootstrap: Lookup, String and MethodType in, CallSite out.
      Class[] params = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
      return java.lang.invoke.MethodType.methodType(CallSite.class, params);
   }

   /**
    * A write-once result holder that keeps either a value or a LinkageError. cells has three
    * slots: 0 holds the invoke handle, 1 the string call site, and 2 the bootstrap handle.
    */
   private static final class LinkCell {

      final Object value;

      final LinkageError error;

      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int index, Object value, LinkageError error) {
         // compareAndSet from null keeps only the first cell stored. A thread that loses the race
         // gets the winner's cell, so every caller sees one outcome.
         cells.compareAndSet(index, null, new LinkCell(value, error));
         return cells.get(index);
      }

      Object get() {
         // A stored error is thrown again on every call, so a failed link fails the same way each
         // time.
         if (error != null)
            throw error;
         return value;
      }

      /**
       * Invokes a bootstrap handle, then checks that the result is a CallSite whose target type
       * equals args[2]. Errors pass through as they are, and other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object cs = bootstrap.invokeWithArguments(args);
            if (!(cs instanceof CallSite))
               throw new ClassCastException();
            if (!((CallSite) cs).getTarget().type().equals(args[2]))
               throw new WrongMethodTypeException();
            return cs;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError. The cause is returned if it already is one.
       * Otherwise IllegalAccess gives IllegalAccessError, NoSuchMethod gives NoSuchMethodError,
       * NoSuchField gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
       * The new error's cause is the original cause, or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
         LinkageError err = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
            err = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException)
            err = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException)
            err = new NoSuchFieldError(e.getMessage());
         err.initCause(e.getCause() == null ? e : e.getCause());
         return err;
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Same unchecked-throw device as rethrow, used by decodeString.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }

   private static MethodType decodeStringType() {
      // The (int, long) to String shape that decodeString's invokeExact relies on.
      Class[] params = new Class[]{int.class, long.class};
      return java.lang.invoke.MethodType.methodType(String.class, params);
   }

   private static MethodType invokeBootstrapType() {
      // Matches invokeBootstrap's parameters, with Object[] holding the collected call-site
      // arguments.
      Class[] params = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, MutableCallSite.class, String.class, java.lang.invoke.MethodType.class,
         Object[].class};
      return java.lang.invoke.MethodType.methodType(Object.class, params);
   }
}
