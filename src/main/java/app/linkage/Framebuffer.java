/*
 * Wraps an OpenGL framebuffer with one RGBA8 color texture and an optional 24-bit depth
 * renderbuffer, built through LWJGL's GL11 and GL30 calls, so every instance method needs a
 * current GL context. The constructor runs initialize, which calls allocate to generate,
 * configure, attach and clear the objects, then checkStatus. bind, clear and bindTexture reuse the
 * stored handles and size. The static half turns long keys into classes, fields and methods and
 * links MutableCallSite targets that replace themselves with direct member handles on first call.
 * checkStatus reaches that half through callString.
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
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Framebuffer {
   /**
    * Texture size in pixels; allocate always sets it equal to width and height.
    */
   public int texWidth;
   public int texHeight;
   public int width;
   public int height;
   public boolean useDepth;
   /**
    * OpenGL object names, -1 until allocate generates them; depthBuffer stays -1 when useDepth is
    * false.
    */
   public int fbo;
   public int textureId;
   public int depthBuffer;
   /**
    * RGBA components passed to glClearColor by clear.
    */
   public float[] clearColor;
   /**
    * Last value given to setFilter, used as both the minification and magnification filter.
    */
   public int filter;
   final boolean ready;
   /**
    * Per-slot resolution state indexed by the upper bits of a key. A String marks an unresolved
    * slot, which is later replaced by the resolved Class, Field or Method.
    */
   private static final Object[] resolvedCache;
   /**
    * Decoded spec text per slot, filled at most once by decodeString; null means not yet decoded.
    */
   private static final String[] encodedNames;

   static {
      // Both arrays must exist before initCache writes into them, so the order of these three
      // statements matters.
      resolvedCache = new Object[5];
      encodedNames = new String[5];
      initCache();
   }

   public Framebuffer(int w, int h, boolean useDepth) {
      this.ready = true;
      this.useDepth = useDepth;
      this.fbo = -1;
      this.textureId = -1;
      this.depthBuffer = -1;
      // White with alpha 0, which gives a fully transparent white clear.
      this.clearColor = new float[]{1.0F, 1.0F, 1.0F, 0.0F};
      // Generates GL objects immediately, so the constructor itself must run on a thread with a
      // current GL context.
      this.initialize(w, h);
   }

   public void bindTexture() {
      GlState.bindTexture(this.textureId);
   }

   public void unbindFramebuffer() {
      // Binding name 0 to GL_FRAMEBUFFER (36160) restores the default framebuffer.
      GL30.glBindFramebuffer(36160, 0);
   }

   public void initialize(int width, int height) {
      GlState.enableDepthTest();
      if (this.fbo >= 0) {
      }
      // Each call generates fresh framebuffer, texture and renderbuffer names and overwrites the
      // stored ones.
      this.allocate(width, height);
      // Runs after allocate has finished binding and clearing.
      this.checkStatus();
      GL30.glBindFramebuffer(36160, 0);
   }

   public void bind(boolean setViewport) {
      // Binds this object for both drawing and reading, since the target is GL_FRAMEBUFFER.
      GL30.glBindFramebuffer(36160, this.fbo);
      if (setViewport) {
         // Limits the viewport to the framebuffer's own size; with setViewport false the caller's
         // viewport is kept.
         GL11.glViewport(0, 0, this.width, this.height);
      }
   }

   public void setFilter(int filter) {
      this.filter = filter;
      GlState.bindTexture(this.textureId);
      // Sets GL_TEXTURE_MIN_FILTER (10241) and then GL_TEXTURE_MAG_FILTER (10240) to the same
      // enum, passed as a float.
      GL11.glTexParameterf(3553, 10241, (float)filter);
      GL11.glTexParameterf(3553, 10240, (float)filter);
      // GL_TEXTURE_WRAP_S and WRAP_T (10242, 10243) are set to GL_CLAMP_TO_EDGE (33071), so
      // sampling never wraps to the opposite edge.
      GL11.glTexParameteri(3553, 10242, 33071);
      GL11.glTexParameteri(3553, 10243, 33071);
      // Leaves texture unit binding at 0, so callers that need the texture bound must bind it
      // again.
      GlState.bindTexture(0);
   }

   public void clear() {
      this.bind(true);
      GL11.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
      // Starts with GL_COLOR_BUFFER_BIT (16384). With depth, GL_DEPTH_BUFFER_BIT (256) is OR-ed
      // in, giving 16384 | 256 = 16640.
      int clearMask = 16384;
      if (this.useDepth) {
         // A clear depth of 1.0 resets every depth value to the far plane.
         GL11.glClearDepth(1.0);
         clearMask |= 256;
      }

      GL11.glClear(clearMask);
      // Leaves the default framebuffer bound, while the viewport set by bind(true) stays in place.
      this.unbindFramebuffer();
   }

   public void checkStatus() {
      // Queries completeness of whatever is bound to GL_FRAMEBUFFER at call time.
      int status = GL30.glCheckFramebufferStatus(36160);
      // Any status other than GL_FRAMEBUFFER_COMPLETE (36053) is only logged, with the numeric
      // status appended, and never thrown.
      if (status != 36053) {
         AppController2.logInfo(callString(835, 294624438360123L) + status);
      }
   }

   public void allocate(int width, int height) {
      this.width = width;
      this.height = height;
      this.texWidth = width;
      this.texHeight = height;
      // The texture size is copied from width and height before storage is allocated, so both
      // always agree.
      this.fbo = GL30.glGenFramebuffers();
      this.textureId = GL11.glGenTextures();
      if (this.useDepth) {
         this.depthBuffer = GL30.glGenRenderbuffers();
      }

      // GL_NEAREST (9728). setFilter binds and then unbinds the texture, which is why the next
      // line binds it again before glTexImage2D.
      this.setFilter(9728);
      GlState.bindTexture(this.textureId);
      // Allocates GL_RGBA8 (32856) storage with RGBA / unsigned-byte format. The null buffer
      // leaves contents undefined until clear runs.
      GL11.glTexImage2D(3553, 0, 32856, this.texWidth, this.texHeight, 0, 6408, 5121, (ByteBuffer)null);
      GL30.glBindFramebuffer(36160, this.fbo);
      // Attaches the texture, mip level 0, as GL_COLOR_ATTACHMENT0 (36064) of the framebuffer
      // bound just above.
      GL30.glFramebufferTexture2D(36160, 36064, 3553, this.textureId, 0);
      if (this.useDepth) {
         GL30.glBindRenderbuffer(36161, this.depthBuffer);
         // GL_DEPTH_COMPONENT24 (33190) storage matching the texture size, attached as
         // GL_DEPTH_ATTACHMENT (36096).
         GL30.glRenderbufferStorage(36161, 33190, this.texWidth, this.texHeight);
         GL30.glFramebufferRenderbuffer(36160, 36096, 36161, this.depthBuffer);
      }

      // clear binds the framebuffer and sets the viewport, then unbinds it, so allocate leaves the
      // default framebuffer bound.
      this.clear();
      this.unbindTexture();
   }

   public void unbindTexture() {
      GlState.bindTexture(0);
   }

   public void noop() {
   }

   // Resolves a field described by the decoded table entry, searching superclasses and interfaces.
   private static Field resolveField(long key) {
      // decodeString makes sure the spec text exists; it also returns the slot index used for both
      // arrays.
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      // A String in the cache means this is the first request; a later call returns the stored
      // Field without parsing.
      if (cached instanceof String) {
         String spec = encodedNames[index];
         // The spec holds owner key, field name and type key separated by char 8. Both keys are
         // base-36 and resolve through resolveClass.
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         sep++;
         int nameEnd = spec.indexOf(8, sep);
         String name = spec.substring(sep, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));

         // Each level checks its own declared fields first, then each direct interface and its
         // super-interfaces depth-first, then moves to the superclass.
         Class cursor = owner;
         while (true) {
            // The name and the exact type Class must both match, so a field with the right name
            // but a different type is skipped.
            Field field = matchField(cursor, name, type);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  Field inherited = findField(interfaces[j], name, type);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // The search ends with a RuntimeException once java.lang.Object has been checked
            // without a match.
            if (cursor.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            cursor = cursor.getSuperclass();
            if (cursor == null) {
               // A null superclass happens for interfaces. The search then continues from the
               // class resolved for a fixed key.
               cursor = resolveClass(253820591247139L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   // Resolves a method described by the decoded table entry; the last listed type is the return type.
   private static Method resolveMethod(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String spec = encodedNames[index];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
         sep++;
         int nameEnd = spec.indexOf(8, sep);
         String name = spec.substring(sep, nameEnd);
         // Counts the separators after the name; each one ends one type key. For example, three
         // keys give sepCount 3, two parameter types and a return type from the third.
         int sepCount = -1;

         int next = nameEnd;
         do {
            ++sepCount;
            ++next;
         } while ((next = spec.indexOf(8, next)) > -1);

         Class[] paramTypes = new Class[sepCount - 1];
         Class returnType = null;
         int pos = nameEnd + 1;

         for(int p = 0; p < sepCount; ++p) {
            int end = spec.indexOf(8, pos);
            // Every key is resolved, but only the first sepCount - 1 are stored as parameters, so
            // returnType ends up holding the last one.
            returnType = resolveClass(Long.parseLong(spec.substring(pos, end), 36));
            if (p < paramTypes.length) {
               paramTypes[p] = returnType;
            }

            pos = end + 1;
         }

         // First pass walks only the class chain's declared methods; interfaces are tried in a
         // second pass so a class member wins over an interface one.
         Class cursor = owner;
         while (true) {
            Method method = matchMethod(cursor, name, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            if ((cursor = cursor.getSuperclass()) == null) {
               resolveClass(253820591247139L);
               break;
            }
         }

         // Second pass restarts at the owner and tries each level's interfaces recursively, moving
         // up the superclass chain until Object.
         cursor = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = cursor.getInterfaces()) != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  Method method = findMethod(interfaces[j], name, returnType, paramTypes.length, paramTypes);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            if ((cursor = cursor.getSuperclass()) == null) {
               cursor = resolveClass(253820591247139L);
            }
         }

         StringBuffer sb = new StringBuffer();
         // The message lists owner, return type, name and parameter types in declaration order,
         // separated by ", ".
         sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int p = 0;
         while (p < paramTypes.length) {
            sb.append(paramTypes[p].getName());
            if (++p < paramTypes.length) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)cached;
      }
   }

   // XOR-decodes the table entry selected by the key's upper bits, once.
   private static int decodeString(long key) {
      // The top 18 bits give the slot index. A slot whose text is already decoded, or whose cache
      // entry is no longer a String, returns at once.
      int mode = (int)(key >>> 46);
      if (encodedNames[mode] != null) {
         return mode;
      } else {
         Object existing = resolvedCache[mode];
         if (!(existing instanceof String)) {
            return mode;
         }

         int offset;
         // Six bits of the key pick a base offset from the table below; value 63 falls to the
         // default.
         switch ((int)(key >>> 42) & 63) {
            case 0:
               offset = 42;
               break;
            case 1:
               offset = 32;
               break;
            case 2:
               offset = 13;
               break;
            case 3:
               offset = 58;
               break;
            case 4:
               offset = 17;
               break;
            case 5:
               offset = 12;
               break;
            case 6:
               offset = 19;
               break;
            case 7:
               offset = 44;
               break;
            case 8:
               offset = 39;
               break;
            case 9:
               offset = 16;
               break;
            case 10:
               offset = 40;
               break;
            case 11:
               offset = 29;
               break;
            case 12:
               offset = 53;
               break;
            case 13:
               offset = 10;
               break;
            case 14:
               offset = 7;
               break;
            case 15:
               offset = 34;
               break;
            case 16:
               offset = 0;
               break;
            case 17:
               offset = 5;
               break;
            case 18:
               offset = 23;
               break;
            case 19:
               offset = 4;
               break;
            case 20:
               offset = 9;
               break;
            case 21:
               offset = 30;
               break;
            case 22:
               offset = 14;
               break;
            case 23:
               offset = 56;
               break;
            case 24:
               offset = 33;
               break;
            case 25:
               offset = 62;
               break;
            case 26:
               offset = 31;
               break;
            case 27:
               offset = 47;
               break;
            case 28:
               offset = 41;
               break;
            case 29:
               offset = 22;
               break;
            case 30:
               offset = 25;
               break;
            case 31:
               offset = 49;
               break;
            case 32:
               offset = 28;
               break;
            case 33:
               offset = 46;
               break;
            case 34:
               offset = 52;
               break;
            case 35:
               offset = 43;
               break;
            case 36:
               offset = 45;
               break;
            case 37:
               offset = 50;
               break;
            case 38:
               offset = 37;
               break;
            case 39:
               offset = 26;
               break;
            case 40:
               offset = 24;
               break;
            case 41:
               offset = 21;
               break;
            case 42:
               offset = 57;
               break;
            case 43:
               offset = 61;
               break;
            case 44:
               offset = 35;
               break;
            case 45:
               offset = 15;
               break;
            case 46:
               offset = 11;
               break;
            case 47:
               offset = 18;
               break;
            case 48:
               offset = 54;
               break;
            case 49:
               offset = 1;
               break;
            case 50:
               offset = 38;
               break;
            case 51:
               offset = 6;
               break;
            case 52:
               offset = 20;
               break;
            case 53:
               offset = 60;
               break;
            case 54:
               offset = 3;
               break;
            case 55:
               offset = 36;
               break;
            case 56:
               offset = 63;
               break;
            case 57:
               offset = 48;
               break;
            case 58:
               offset = 2;
               break;
            case 59:
               offset = 51;
               break;
            case 60:
               offset = 55;
               break;
            case 61:
               offset = 27;
               break;
            case 62:
               offset = 59;
               break;
            default:
               offset = 8;
         }

         int base = offset;
         int[] delta = new int[6];

         // Splits the low 42 bits into six 7-bit groups, most significant first. Each group minus
         // the base, wrapped into 0..127, becomes one XOR value; for example, group 5 with base 12
         // gives 5 - 12 + 128 = 121.
         for(int i = 0; i < 6; ++i) {
            int value = (int)(key >>> 7 * (5 - i) & 127L) - base;
            if (value < 0) {
               value += 128;
            }

            delta[i] = value;
         }

         char[] chars = ((String)existing).toCharArray();

         // Characters are XOR-ed with the six values in rotation. A zero value stops decoding
         // there and leaves the remaining characters unchanged.
         for(int i = 0; i < chars.length; ++i) {
            int value = delta[i % delta.length];
            if (value == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ value);
         }

         // The decoded text is stored once; the String in resolvedCache stays as the marker until
         // a resolver replaces it.
         encodedNames[mode] = new String(chars);
         return mode;
      }
   }

   private static Class resolveClass(long key) {
      Object cached = null;
      int index = decodeString(key);
      cached = resolvedCache[index];

      try {
         // Only an unresolved slot is loaded by Class.forName from the decoded text. Any failure
         // becomes a RuntimeException carrying the original exception's text.
         if (cached instanceof String) {
            Class resolved = Class.forName(encodedNames[index]);
            resolvedCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      // A slot already resolved, such as the primitive int class placed by initCache, is returned
      // as it is.
      return (Class)cached;
   }

   private static void initCache() {
      Object[] cache = resolvedCache;
      // Slots holding a String start unresolved; slot 1 starts already resolved to int.class.
      cache[0] = "";
      cache[1] = Integer.TYPE;
      encodedNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Depth-first over an interface and its super-interfaces, returning the first match and null
    * when none matches.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = matchMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int k = 0; k < interfaces.length; ++k) {
               method = findMethod(interfaces[k], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Field findField(Class owner, String name, Class type) {
      Field field = matchField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Only methods declared directly on owner, of any access, are checked; inherited ones are found
    * by the callers' walks.
    */
   private static Method matchMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(Method method : methods) {
         // Return and parameter types are compared by Class identity, so a subtype or boxed type
         // never matches.
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               boolean match = true;

               for(int k = 0; k < paramCount; ++k) {
                  if (parameterTypes[k] != paramTypes[k]) {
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
    * Returns the first declared field, of any access, with equal name and identical type, or null.
    */
   private static Field matchField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   // Links the string call site lazily on first use and invokes it.
   private static String callString(int id, long mask) {
      // The call site is created once and shared through slot 0 of LinkCell.cells. A linking error
      // is stored there too and rethrown on every later call.
      LinkCell linked = LinkCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the site type (int, long) String exactly, which is why the arguments
         // are not widened or boxed.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, mask);
      } catch (Throwable throwable) {
         // Rethrows any Throwable unchanged, checked exceptions included, without wrapping.
         throw LinkCell.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkCell linked = LinkCell.cells.get(1);
      if (linked == null) {
         try {
            // The bootstrap handle is looked up once and cached in slot 1. A reflective failure is
            // turned into the matching LinkageError by LinkCell.failure.
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Framebuffer.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle dispatchHandle() {
      LinkCell linked = LinkCell.cells.get(2);
      if (linked == null) {
         try {
            // Slot 2 caches the dispatch handle the same way bootstrapHandle caches slot 1.
            linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(Framebuffer.class, "", dispatchSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(2, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType dispatchSiteType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      // The site starts with the requested type; its first target routes every call through
      // dispatch.
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         // Collects all call arguments into one Object[] and binds caller, site, name and type in
         // front. explicitCastArguments then adapts the handle to the site type.
         MethodHandle dispatcher = dispatchHandle().asCollector(Object[].class, type.parameterCount());
         dispatcher = MethodHandles.insertArguments(dispatcher, 0, new Object[]{caller, callSite, name, type});
         callSite.setTarget(MethodHandles.explicitCastArguments(dispatcher, type));
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] args) {
      try {
         // The last call argument is the long key that selects the member to link.
         MethodHandle resolved = resolveHandle(caller, callSite, name, type, (Long)args[args.length - 1]);
         // Rebinding the target means later calls go straight to the member handle and skip
         // dispatch.
         callSite.setTarget(MethodHandles.explicitCastArguments(resolved, type));
         // This first call still runs through the resolved handle with the original arguments
         // spread back out.
         return resolved.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable throwable) {
         throw rethrow(throwable);
      }
   }

   // The first character of the site name selects the kind of member handle to build.
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long key) {
      Field field = null;
      Method method = null;
      char kind = name.charAt(0);

      try {
         MethodHandle base;
         if (kind != 'n' && kind != 'Y' && kind != 'a' && kind != '\u00c7') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00dd') {
               base = caller.findVirtual(owner, name, methodType);
            } else if (kind == 'G') {
               base = caller.findStatic(owner, name, methodType);
            } else {
               base = caller.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            name = field.getName();
            Class fieldType = field.getType();
            if (kind == 'n') {
               base = caller.findGetter(owner, name, fieldType);
            } else if (kind == 'Y') {
               base = caller.findSetter(owner, name, fieldType);
            } else if (kind == 'a') {
               base = caller.findStaticGetter(owner, name, fieldType);
            } else {
               base = caller.findStaticSetter(owner, name, fieldType);
            }
         }

         // The site type ends with the long key that the member does not take, so the handle drops
         // that trailing argument.
         return MethodHandles.dropArguments(base, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message names the resolved field or method if one was found before the failure,
         // otherwise " null ".
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Throws any Throwable as an unchecked one. The RuntimeException return type lets callers write
    * throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static final class LinkCell {
      /**
       * Three slots: 0 for the string call site, 1 for the bootstrap handle, 2 for the dispatch
       * handle.
       */
      static final AtomicReferenceArray<Framebuffer.LinkCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Framebuffer.LinkCell keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored cell, so racing threads all read back the
         // same winner, whether it is a value or an error.
         cells.compareAndSet(index, null, new Framebuffer.LinkCell(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is rethrown on every access instead of linking again.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle boot, Object... args) {
         try {
            Object site = boot.invokeWithArguments(args);
            if (site instanceof CallSite) {
               // The bootstrap result must be a CallSite whose target type equals the requested
               // type in args[2], or linking fails.
               if (!((CallSite)site).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
               }

               return site;
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            // Errors pass through unchanged; every other throwable is wrapped in
            // BootstrapMethodError.
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle boot, Object... args) {
         try {
            if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException error) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the
         // error, and the later checks take precedence over IncompatibleClassChangeError.
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError wrapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               wrapped = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               wrapped = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               wrapped = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the original cause, or the exception itself when that cause
            // is null.
            wrapped.initCause(error.getCause() == null ? error : error.getCause());
            return wrapped;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
