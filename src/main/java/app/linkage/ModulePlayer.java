/*
 * Wraps one music track loaded through AudioManager and keeps at most one instance as the shared
 * current music player. Constructors choose a load or stream call from the ending of a path, name
 * or URL file, and throw FlaggedException when that fails. applyFade stops the previous current
 * player, tells its listeners which player replaced it, and starts this one. A regular caller must
 * invoke updateAll with elapsed time: it polls the manager, moves fades forward through tick, and
 * reports the end of playback to listeners. The lower half resolves fields and methods from
 * descriptor strings into cached reflective objects and links call sites to them, and CallSiteLink
 * stores each linked handle or its linkage error in shared cells.
 */
package app.linkage;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ModulePlayer {
   /**
    * Engine the constructors get from AudioManager; stop, position and playback calls all go
    * through it.
    */
   private Engine source;
   /**
    * Set true by applyFade and resume and false by pause, notifySwitched and notifyFinished; tick
    * and isPlaying read it.
    */
   private boolean playing;
   /**
    * Raw list of NodeListener objects, notified in the order they were added; the same listener
    * added twice is notified twice.
    */
   private ArrayList listeners;
   /**
    * The one instance whose volume reaches the manager and that updateAll drives; null until the
    * first applyFade and again after playback finishes.
    */
   private static ModulePlayer current;
   /**
    * Always kept within 0 to 1 by setVolume; starts at 1.
    */
   private float volume;
   /**
    * Volume when beginFade was called; tick blends from here toward fadeTarget.
    */
   private float fadeStart;
   private float fadeTarget;
   /**
    * Time left in the current fade, in the same units as the elapsed values given to tick; 0 means
    * no fade is running.
    */
   private int fadeRemaining;
   private int fadeDuration;
   /**
    * When true, tick stops the source once the fade countdown goes below zero.
    */
   private boolean stopWhenDone;
   /**
    * True only while updatePending is moving the source, so updateAll does not report that moment
    * as the end of playback.
    */
   private boolean suspended;
   /**
    * Value for source.setPosition held until playback starts; -1 means nothing is waiting.
    */
   private float pendingVolume;
   /**
    * One entry per slot: a String while the slot is unresolved, later the Class, Field or Method
    * resolved from it.
    */
   private static final Object[] resolvedMembers;
   /**
    * Decoded descriptor text for each slot, filled lazily by decodeString; null means not decoded
    * yet.
    */
   private static final String[] decodedStrings;

   /**
    * Picks the loading call from the lower-cased path ending; only the first suffix group honours
    * streamed, the other accepted groups always load fully.
    */
   public ModulePlayer(String path, boolean streamed) throws FlaggedException {
      this.listeners = new ArrayList();
      this.volume = 1.0F;
      this.pendingVolume = -1.0F;
      // The manager is initialised before any load or stream call uses it.
      AudioManager.get().init();

      try {
         // Suffix tests run in this order, so the first matching group decides how the path is
         // loaded.
         if (path.toLowerCase().endsWith(decodeString0(6057, 290645124947637L))) {
            if (streamed) {
               this.source = AudioManager.get().stream(path);
            } else {
               this.source = AudioManager.get().load(path);
            }
         } else if (path.toLowerCase().endsWith(decodeString1(6058, 290645124947637L))) {
            this.source = AudioManager.get().load(path);
         } else if (!path.toLowerCase().endsWith(decodeString2(6059, 290645124947637L)) && !path.toLowerCase().endsWith(decodeString3(6060, 290645124947637L))) {
            if (!path.toLowerCase().endsWith(decodeString4(6061, 290645124947637L)) && !path.toLowerCase().endsWith(decodeString5(6062, 290645124947637L))) {
               throw new FlaggedException(decodeString6(6063, 290645124947637L));
            }

            this.source = AudioManager.get().load(path);
         }
      } catch (Exception e) {
         // Any failure inside the try, including the unknown-suffix throw, is logged and replaced
         // by a FlaggedException that carries the path.
         ErrorLog.logException(e);
         throw new FlaggedException(decodeString7(6064, 290645124947637L) + path);
      }
   }

   /**
    * Same suffix choice as the path constructor, but every accepted suffix loads from the stream;
    * name is used only to choose the branch and for the error text.
    */
   public ModulePlayer(InputStream stream, String name) throws FlaggedException {
      this.listeners = new ArrayList();
      this.volume = 1.0F;
      this.pendingVolume = -1.0F;
      AudioManager.get().init();

      try {
         if (name.toLowerCase().endsWith(decodeString8(6041, 290645124947637L))) {
            this.source = AudioManager.get().load(stream);
         } else if (name.toLowerCase().endsWith(decodeString9(6042, 290645124947637L))) {
            this.source = AudioManager.get().load(stream);
         } else if (!name.toLowerCase().endsWith(decodeString10(6043, 290645124947637L)) && !name.toLowerCase().endsWith(decodeString11(6044, 290645124947637L))) {
            // An unmatched name throws here, and the catch below turns it into a FlaggedException
            // that ends with the name.
            if (!name.toLowerCase().endsWith(decodeString12(6045, 290645124947637L)) && !name.toLowerCase().endsWith(decodeString13(6046, 290645124947637L))) {
               throw new FlaggedException(decodeString14(6047, 290645124947637L));
            }

            this.source = AudioManager.get().load(stream);
         }
      } catch (Exception e) {
         ErrorLog.logException(e);
         throw new FlaggedException(decodeString15(6048, 290645124947637L) + name);
      }
   }

   /**
    * Delegates with streamed set to false, so the track is loaded fully.
    */
   public ModulePlayer(URL url) throws FlaggedException {
      this(url, false);
   }

   /**
    * Same suffix rules as the path constructor, applied to the URL's file part; non-streamed loads
    * open a new stream on the URL.
    */
   public ModulePlayer(URL url, boolean streamed) throws FlaggedException {
      this.listeners = new ArrayList();
      this.volume = 1.0F;
      this.pendingVolume = -1.0F;
      AudioManager.get().init();
      // URL.getFile includes any query string, so a query after the file name changes which suffix
      // test matches.
      String file = url.getFile();

      try {
         if (file.toLowerCase().endsWith(decodeString16(6049, 290645124947637L))) {
            if (streamed) {
               this.source = AudioManager.get().stream(url);
            } else {
               this.source = AudioManager.get().load(url.openStream());
            }
         } else if (file.toLowerCase().endsWith(decodeString17(6050, 290645124947637L))) {
            this.source = AudioManager.get().load(url.openStream());
         } else if (!file.toLowerCase().endsWith(decodeString18(6051, 290645124947637L)) && !file.toLowerCase().endsWith(decodeString19(6052, 290645124947637L))) {
            if (!file.toLowerCase().endsWith(decodeString20(6053, 290645124947637L)) && !file.toLowerCase().endsWith(decodeString21(6054, 290645124947637L))) {
               throw new FlaggedException(decodeString22(6055, 290645124947637L));
            }

            this.source = AudioManager.get().load(url.openStream());
         }
      } catch (Exception e) {
         ErrorLog.logException(e);
         throw new FlaggedException(decodeString23(6056, 290645124947637L) + url);
      }
   }

   /**
    * Delegates with streamed set to false, so the track is loaded fully.
    */
   public ModulePlayer(String path) throws FlaggedException {
      this(path, false);
   }

   /**
    * Sets the flag and resumes manager music without making this instance current, so isPlaying
    * stays false for a player that is not current.
    */
   public void resume() {
      this.playing = true;
      AudioManager.get().resumeMusic();
   }

   /**
    * Applies the value to the source at once while playing; otherwise stores it for applyFade to
    * apply after playback starts.
    */
   public boolean updatePending(float value) {
      if (this.playing) {
         this.pendingVolume = -1.0F;
         // For the length of the setPosition call, suspended is true and playing false, so
         // updateAll neither reports an end nor ticks a fade if it runs then.
         this.suspended = true;
         this.playing = false;
         // The result comes from the source; a deferred call always returns false.
         boolean result = this.source.setPosition(value);
         this.playing = true;
         this.suspended = false;
         return result;
      } else {
         // Not playing yet: remember the value and apply it once playback starts.
         this.pendingVolume = value;
         return false;
      }
   }

   /**
    * Fills the slot tables the static initialiser created; String entries mark slots as unresolved
    * for decodeString, resolveClass, resolveField and resolveMethod.
    */
   private static void initTables() {
      Object[] members = resolvedMembers;
      members[0] = "";
      // Slot 1 starts resolved to the int primitive class, and its decoded text is preset, so
      // decodeString returns early and resolveClass hands back Integer.TYPE without Class.forName.
      members[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      members[2] = "";
      members[3] = "";
      members[4] = "";
   }

   /**
    * Resolves the slot's field once and caches the Field in resolvedMembers, so later calls return
    * at the final else without searching.
    */
   private static Field resolveField(long key) {
      int slot = decodeString(key);
      Object entry = resolvedMembers[slot];
      if (entry instanceof String) {
         String descriptor = decodedStrings[slot];
         // The descriptor is owner key, character code 8, field name, character code 8, type key;
         // keys are base-36 longs, so "1z" parses to 71 and "2s" to 100.
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         int nameEnd = descriptor.indexOf(8, ownerEnd + 1);
         String fieldName = descriptor.substring(ownerEnd + 1, nameEnd);
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
         Class[] interfaces = null;
         Class searched = owner;

         // Each pass tries the fields declared by one class, then its interfaces recursively, and
         // then moves to the superclass.
         while(true) {
            Field field = findDeclaredField(searched, fieldName, fieldType);
            if (field != null) {
               resolvedMembers[slot] = field;
               return field;
            }

            interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Field inherited = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
                  if (inherited != null) {
                     resolvedMembers[slot] = inherited;
                     return inherited;
                  }
               }
            }

            // Reaching java.lang.Object without a match ends the search with a RuntimeException
            // naming owner, type and field.
            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            searched = searched.getSuperclass();
            // A null superclass, as for an interface owner, is replaced by the class for a fixed
            // key so the loop has a class to search next.
            if (searched == null) {
               searched = resolveClass(232138212756410L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Moves an active fade forward by elapsed and sets the blended volume; runs only while playing
    * and while fadeRemaining is positive.
    */
   void tick(int elapsed) {
      if (this.playing) {
         if (this.fadeRemaining > 0) {
            this.fadeRemaining -= elapsed;
            // The stop check runs only when the countdown goes below zero; landing exactly on zero
            // sets the target volume and leaves playback running.
            if (this.fadeRemaining < 0) {
               this.fadeRemaining = 0;
               if (this.stopWhenDone) {
                  this.stop();
                  return;
               }
            }

            // Linear blend: start 0.2, target 1.0, duration 1000 and 750 left gives progress 1 -
            // 0.75 = 0.25 and level 0.2 + 0.8 * 0.25 = 0.4. A duration of 0 leaves fadeRemaining
            // 0, so this division is never reached with a zero divisor.
            float progress = (float)this.fadeRemaining / (float)this.fadeDuration;
            float level = this.fadeTarget - this.fadeStart;
            progress = 1.0F - progress;
            level *= progress;
            level = this.fadeStart + level;
            this.setVolume(level);
         }

      }
   }

   /**
    * Only stops the source; current and playing are left as they are, and updateAll later sees the
    * manager stop playing music.
    */
   public void stop() {
      this.source.stop();
   }

   public float getVolume() {
      return this.volume;
   }

   /**
    * Clamps to 0 to 1 and stores the value on any instance, but only the current player passes it
    * to the manager.
    */
   public void setVolume(float volume) {
      if (volume > 1.0F) {
         volume = 1.0F;
      } else if (volume < 0.0F) {
         volume = 0.0F;
      }

      this.volume = volume;
      // A player that is not current keeps its volume here until applyFade makes it current and
      // calls setVolume again.
      if (current == this) {
         AudioManager.get().setMusicVolume(volume);
      }

   }

   /**
    * Loads the slot's class by its decoded name on first use and caches the Class for later calls.
    */
   private static Class resolveClass(long key) {
      int slot = decodeString(key);
      Object entry = resolvedMembers[slot];
      Class resolved;

      try {
         if (entry instanceof String) {
            resolved = Class.forName(decodedStrings[slot]);
            resolvedMembers[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // A lookup failure becomes a RuntimeException holding only the message text of the
         // original exception.
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   /**
    * Depth-first search through a type and the interfaces it extends, without visiting
    * superclasses; returns null when nothing matches.
    */
   private static Field findFieldInHierarchy(Class type, String fieldName, Class fieldType) {
      Field field = findDeclaredField(type, fieldName, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Field inherited = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first interface walk as findFieldInHierarchy, matching name, return type and exact
    * parameter types.
    */
   private static Method findMethodInHierarchy(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, methodName, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               Method inherited = findMethodInHierarchy(interfaces[index], methodName, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Starts playback through applyFade with false as its third argument, which is passed on to
    * playAsMusic.
    */
   public void fadeSilently(float rate, float volume) {
      this.applyFade(rate, volume, false);
   }

   /**
    * Removes the first listener equal to the argument; nothing changes if it is absent.
    */
   public void removeListener(NodeListener listener) {
      this.listeners.remove(listener);
   }

   /**
    * Static driver that must be called regularly; with no current player it does nothing, not even
    * polling the manager.
    */
   public static void updateAll(int elapsed) {
      if (current != null) {
         // The manager is polled before isMusicPlaying is read, so the check sees the state after
         // this step.
         AudioManager.get().poll(elapsed);
         if (!AudioManager.get().isMusicPlaying()) {
            // While updatePending is moving the source, a stopped state is not treated as the end
            // of playback.
            if (!current.suspended) {
               ModulePlayer finished = current;
               // current is cleared before listeners run, so a listener that starts another player
               // does not make applyFade stop or notify the finished one.
               current = null;
               finished.notifyFinished();
            }
         } else {
            // Fades advance only while the manager reports music playing.
            current.tick(elapsed);
         }
      }

   }

   /**
    * True only for the current player with its flag set; a player replaced by another reports
    * false.
    */
   public boolean isPlaying() {
      return current == this && this.playing;
   }

   /**
    * Starts this player at rate 1 and full volume, passing true as applyFade's third argument.
    */
   public void play() {
      this.fadeTo(1.0F, 1.0F);
   }

   /**
    * Pauses the manager's music whichever instance calls it, even one that is not current.
    */
   public void pause() {
      this.playing = false;
      AudioManager.get().pauseMusic();
   }

   /**
    * Same as play but passes false as applyFade's third argument, so playback starts here as well.
    */
   public void prepare() {
      this.fadeSilently(1.0F, 1.0F);
   }

   /**
    * Resolves the slot's method once, caching the Method like resolveField; declared methods up
    * the superclass chain are searched before any interface.
    */
   private static Method resolveMethod(long key) {
      int slot = decodeString(key);
      Object entry = resolvedMembers[slot];
      if (entry instanceof String) {
         String descriptor = decodedStrings[slot];
         // Descriptor layout: owner key, name, then each type key, every part after the owner
         // ended by character code 8.
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         int nameEnd = descriptor.indexOf(8, ownerEnd + 1);
         String methodName = descriptor.substring(ownerEnd + 1, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the name; with three type keys each followed by a
         // separator, typeCount becomes 3 and parameterCount 2.
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         // The last listed type is the return type, the ones before it are the parameters.
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int start = nameEnd + 1;

         // Every key is resolved into returnType; the first parameterCount keys are also copied
         // into parameterTypes, so the last one resolved stays as the return type.
         for(int index = 0; index < typeCount; ++index) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            start = end + 1;
         }

         // First pass: methods declared by the owner and its superclasses, stopping at
         // java.lang.Object.
         Class searched = owner;

         while(true) {
            Method method = findDeclaredMethod(searched, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedMembers[slot] = method;
               return method;
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            // A null superclass ends the class pass and moves on to the interface search below.
            if (searched == null) {
               resolveClass(232138212756410L);
               break;
            }
         }

         // Second pass: the interfaces of the owner and of every superclass, each searched
         // recursively through findMethodInHierarchy.
         Class interfaceOwner = owner;

         while(true) {
            Class[] interfaces = interfaceOwner.getInterfaces();
            if (interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Method inherited = findMethodInHierarchy(interfaces[index], methodName, returnType, parameterCount, parameterTypes);
                  if (inherited != null) {
                     resolvedMembers[slot] = inherited;
                     return inherited;
                  }
               }
            }

            if (interfaceOwner.getName().equals("java.lang.Object")) {
               break;
            }

            interfaceOwner = interfaceOwner.getSuperclass();
            if (interfaceOwner == null) {
               interfaceOwner = resolveClass(232138212756410L);
            }
         }

         // Neither pass matched, so the error text gives owner, return type, name and
         // comma-separated parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for(int index = 0; index < parameterCount; ++index) {
            message.append(parameterTypes[index].getName());
            if (index + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * No duplicate check: adding a listener twice makes each notification reach it twice.
    */
   public void addListener(NodeListener listener) {
      this.listeners.add(listener);
   }

   /**
    * Builds a call site whose first target routes every call to the invoker handle together with
    * lookup, site, name and type, so the first invocation can resolve and relink it.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The collector packs all call arguments, including the trailing long key, into one
         // Object[] to match the last parameter of invokerType.
         MethodHandle collector = invokerHandle().asCollector(Object[].class, type.parameterCount());
         // Binds the first four invoker parameters, leaving only the argument array to be supplied
         // per call.
         MethodHandle target = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
         // setTarget needs an exact type match, so the generic Object-based handle is cast to the
         // site's declared type.
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Matches by name and by identical type Class among all declared fields of that class only,
    * whatever their access; returns the first match or null.
    */
   private static Field findDeclaredField(Class type, String fieldName, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for(int index = 0; index < fields.length; ++index) {
         if (fields[index].getName().equals(fieldName) && fields[index].getType() == fieldType) {
            return fields[index];
         }
      }

      return null;
   }

   /**
    * A method matches only with the same name, the identical return type and identical parameter
    * types in order; inherited methods are not seen here.
    */
   private static Method findDeclaredMethod(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();

      for(int index = 0; index < methods.length; ++index) {
         if (methods[index].getName().equals(methodName) && methods[index].getReturnType() == returnType) {
            Class[] declared = methods[index].getParameterTypes();
            // The length check comes first, so the loop below never reads past either parameter
            // array.
            if (declared.length == parameterCount) {
               boolean matches = true;

               for(int parameter = 0; parameter < parameterCount; ++parameter) {
                  if (declared[parameter] != parameterTypes[parameter]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return methods[index];
               }
            }
         }
      }

      return null;
   }

   /**
    * Runs on the first call through a site: resolves the member named by the key, installs it as
    * the site's lasting target, and completes this call through it.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The key is always the last argument, boxed as a Long by the collector.
         long key = (Long)args[args.length - 1];
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         // After this, later calls go straight to the resolved handle instead of coming back here.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The spreader unpacks the array, including the key, which the handle accepts because
         // resolveHandle added a dropped long parameter.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow passes on whatever the target threw, checked exceptions included, without
         // wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * Maps the first character of the call site name to a lookup kind and turns the resolved field
    * or method into a handle with an ignored trailing long.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The first character of the call site name selects the kind of member access.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Kinds 249, 201, 170 and 255 select field access; every other kind resolves a method.
         if (kind != 249 && kind != 201 && kind != 170 && kind != 255) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Kind 118 gives a virtual handle, 219 a static handle, and any other method kind a
            // special handle using the owner as caller class.
            if (kind == 118) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 219) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 249) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 201) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 170) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Inserts an ignored long where the call site passes the key: for a site type with two
         // parameters, position 1 becomes the dropped long.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // The message names the field or method that was resolved, or " null " when resolution
         // itself failed.
         String message = "" + e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString();
         throw new RuntimeException(message);
      }
   }

   /**
    * Only records the fade; starting from the present volume, tick then moves it once updateAll
    * drives this player while it is current and playing.
    */
   public void beginFade(int duration, float target, boolean stopWhenDone) {
      this.stopWhenDone = stopWhenDone;
      this.fadeStart = this.volume;
      this.fadeTarget = target;
      this.fadeDuration = duration;
      this.fadeRemaining = duration;
   }

   /**
    * Marks this player stopped and tells each listener which player replaced it.
    */
   private void notifySwitched(ModulePlayer next) {
      this.playing = false;

      for(int index = 0; index < this.listeners.size(); ++index) {
         ((NodeListener)this.listeners.get(index)).onNodePair(this, next);
      }

   }

   /**
    * Starts playback through applyFade with true as its third argument.
    */
   public void fadeTo(float rate, float volume) {
      this.applyFade(rate, volume, true);
   }

   /**
    * Makes this the current player; if this is already current, it is stopped first and its own
    * listeners receive itself as both players.
    */
   private void applyFade(float rate, float volume, boolean looping) {
      if (current != null) {
         current.stop();
         current.notifySwitched(this);
      }

      // current must be set before setVolume, or the volume would not reach the manager.
      current = this;
      if (volume < 0.0F) {
         volume = 0.0F;
      }

      if (volume > 1.0F) {
         volume = 1.0F;
      }

      // The volume is clamped before playback and then passed to setVolume, which clamps again and
      // pushes it because this is now current.
      this.source.playAsMusic(rate, volume, looping);
      this.playing = true;
      this.setVolume(volume);
      // A value stored by updatePending while not playing is applied now; since playing is true,
      // updatePending clears it to -1.
      if (this.pendingVolume != -1.0F) {
         this.updatePending(this.pendingVolume);
      }

   }

   /**
    * Reads the position straight from the source, whether or not this player is current.
    */
   public float position() {
      return this.source.getPosition();
   }

   /**
    * Called by updateAll after current is cleared; marks this player stopped and notifies each
    * listener.
    */
   private void notifyFinished() {
      this.playing = false;

      for(int index = 0; index < this.listeners.size(); ++index) {
         ((NodeListener)this.listeners.get(index)).onNode(this);
      }

   }

   // Decodes the string stored in the slot named by the key on first use and returns the slot index.
   private static int decodeString(long key) {
      // The top 18 bits of the key select the slot; the id argument of the callers plays no part
      // here.
      int slot = (int)(key >>> 46);
      // Text decoded earlier is reused, so each slot is decoded at most once.
      if (decodedStrings[slot] != null) {
         return slot;
      } else {
         Object entry = resolvedMembers[slot];
         // A slot already resolved to a Class, Field or Method has nothing to decode.
         if (!(entry instanceof String)) {
            return slot;
         } else {
            char[] chars = ((String)entry).toCharArray();
            // Bits 42 to 47 of the key pick an offset from the table below.
            int selector = (int)(key >>> 42 & 63L);
            int offset;
            switch(selector) {
            case 0:
               offset = 16;
               break;
            case 1:
               offset = 2;
               break;
            case 2:
               offset = 37;
               break;
            case 3:
               offset = 46;
               break;
            case 4:
               offset = 24;
               break;
            case 5:
               offset = 30;
               break;
            case 6:
               offset = 22;
               break;
            case 7:
               offset = 18;
               break;
            case 8:
               offset = 63;
               break;
            case 9:
               offset = 4;
               break;
            case 10:
               offset = 59;
               break;
            case 11:
               offset = 41;
               break;
            case 12:
               offset = 53;
               break;
            case 13:
               offset = 27;
               break;
            case 14:
               offset = 47;
               break;
            case 15:
               offset = 11;
               break;
            case 16:
               offset = 6;
               break;
            case 17:
               offset = 13;
               break;
            case 18:
               offset = 42;
               break;
            case 19:
               offset = 25;
               break;
            case 20:
               offset = 51;
               break;
            case 21:
               offset = 21;
               break;
            case 22:
               offset = 48;
               break;
            case 23:
               offset = 44;
               break;
            case 24:
               offset = 57;
               break;
            case 25:
               offset = 29;
               break;
            case 26:
               offset = 32;
               break;
            case 27:
               offset = 36;
               break;
            case 28:
               offset = 3;
               break;
            case 29:
               offset = 0;
               break;
            case 30:
               offset = 12;
               break;
            case 31:
               offset = 55;
               break;
            case 32:
               offset = 33;
               break;
            case 33:
               offset = 15;
               break;
            case 34:
               offset = 7;
               break;
            case 35:
               offset = 49;
               break;
            case 36:
               offset = 10;
               break;
            case 37:
               offset = 39;
               break;
            case 38:
               offset = 40;
               break;
            case 39:
               offset = 28;
               break;
            case 40:
               offset = 17;
               break;
            case 41:
               offset = 54;
               break;
            case 42:
               offset = 62;
               break;
            case 43:
               offset = 35;
               break;
            case 44:
               offset = 58;
               break;
            case 45:
               offset = 38;
               break;
            case 46:
               offset = 61;
               break;
            case 47:
               offset = 14;
               break;
            case 48:
               offset = 45;
               break;
            case 49:
               offset = 56;
               break;
            case 50:
               offset = 31;
               break;
            case 51:
               offset = 8;
               break;
            case 52:
               offset = 34;
               break;
            case 53:
               offset = 43;
               break;
            case 54:
               offset = 5;
               break;
            case 55:
               offset = 52;
               break;
            case 56:
               offset = 19;
               break;
            case 57:
               offset = 9;
               break;
            case 58:
               offset = 1;
               break;
            case 59:
               offset = 60;
               break;
            case 60:
               offset = 50;
               break;
            case 61:
               offset = 20;
               break;
            case 62:
               offset = 23;
               break;
            default:
               offset = 26;
            }

            int shift = offset;
            int[] mask = new int[6];

            // Six 7-bit fields, read high to low from the low 42 bits of the key, each minus the
            // offset and wrapped into 0 to 127, form the mask; a field of 5 with offset 16 gives 5
            // - 16 + 128 = 117.
            for(int index = 0; index < 6; ++index) {
               int part = (int)(key >>> 7 * (5 - index) & 127L) - shift;
               if (part < 0) {
                  part += 128;
               }

               mask[index] = part;
            }

            // The mask is applied to the characters in repeating order, using index modulo 6.
            for(int index = 0; index < chars.length; ++index) {
               int part = mask[index % mask.length];
               // A zero mask entry stops the pass, leaving that character and the rest as they
               // were.
               if (part == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ part);
            }

            // The decoded text is stored so the early return above serves later calls.
            decodedStrings[slot] = new String(chars);
            return slot;
         }
      }
   }

   static {
      // The arrays must exist before initTables writes into them; each holds five slots.
      resolvedMembers = new Object[5];
      decodedStrings = new String[5];
      initTables();
   }

   /**
    * The generic throws clause lets any Throwable escape without being declared, and the
    * RuntimeException return type lets callers write throw rethrow(thrown).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each decodeString method links its own call site once and keeps it in a cell.
   private static String decodeString0(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(0, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored in the cell, so each later call rethrows it through get
            // instead of linking again.
            linked = CallSiteLink.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the target type to be exactly (int, long) String, which
         // decoderType supplies and linkSite checks.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Looks up the bootstrap handle on this class once and keeps it in cell 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLink linked = CallSiteLink.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ModulePlayer.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into a LinkageError so they are stored and
            // rethrown like linking failures.
            linked = CallSiteLink.keep(1, null, CallSiteLink.linkageErrorOf(error));
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Call-site bootstrap shape: Lookup, String, MethodType returning CallSite, the same parameter
    * list as bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Shape every decodeString call site must have: an int and a long returning a String.
    */
   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as decodeString0, using cell 2.
    */
   private static String decodeString1(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(2, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same linking pattern as decodeString0, using cell 3.
    */
   private static String decodeString2(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(3, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString3(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(4, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString4(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(5, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString5(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(6, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 7; its result is the message of the unknown-suffix exception in the path
    * constructor.
    */
   private static String decodeString6(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(7, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 8; its result prefixes the path in the path constructor's failure message.
    */
   private static String decodeString7(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(8, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString8(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(9, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString9(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(10, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString10(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(11, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString11(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(12, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(12, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString12(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(13, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(13, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString13(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(14, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(14, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString14(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(15, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(15, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString15(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(16, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(16, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 17; its result is the first suffix tested by the URL constructor.
    */
   private static String decodeString16(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(17, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(17, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString17(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(18, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(18, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString18(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(19, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(19, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString19(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(20, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(20, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString20(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(21, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(21, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString21(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(22, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(22, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   private static String decodeString22(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(23, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(23, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Same pattern using cell 24, the last of the decodeString cells.
    */
   private static String decodeString23(int id, long key) {
      CallSiteLink linked = CallSiteLink.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(24, CallSiteLink.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(24, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLink.pass(thrown);
      }
   }

   /**
    * Looks up the invoker handle once and keeps it in cell 25; bootstrap wraps it into every new
    * call site.
    */
   private static MethodHandle invokerHandle() {
      CallSiteLink linked = CallSiteLink.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLink.keep(25, MethodHandles.lookup().findStatic(ModulePlayer.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLink.keep(25, null, CallSiteLink.linkageErrorOf(error));
         } catch (LinkageError error) {
            linked = CallSiteLink.keep(25, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same parameter
    * list as invokeLinked.
    */
   private static MethodType invokerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError from linking it; each cell keeps one instance
    * for good.
    */
   private static final class CallSiteLink {
      /**
       * Cell indexes: 0 and 2 to 24 for the decodeString call sites, 1 for the bootstrap handle,
       * 25 for the invoker handle, 26 in all.
       */
      static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(26);
      final Object value;
      final LinkageError error;

      static CallSiteLink keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null makes the first stored result final; a thread that lost the
         // race reads the winner's result.
         cells.compareAndSet(cell, null, new CallSiteLink(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link keeps failing the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap with lookup, name and type and checks the result before anyone uses it.
       */
      static Object linkSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               CallSite site = (CallSite)made;
               // arguments[2] is the requested MethodType; a site whose target has any other type
               // is rejected.
               if (!site.getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            }

            throw new ClassCastException();
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap that takes a Lookup first and at least two parameters, then converts its
       * result to the class in arguments[2] through an identity handle.
       */
      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective exception into the matching LinkageError: an existing LinkageError
       * cause is returned as it is, otherwise the exception kind picks the error class.
       */
      static LinkageError linkageErrorOf(ReflectiveOperationException thrown) {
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

            // The cause becomes the exception's own cause when it has one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, so callers can write throw CallSiteLink.pass(thrown).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }

      /**
       * Normally only one of value and error is set, as keep's callers pass one of them as null.
       */
      CallSiteLink(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
   }
}
