/*
 * Runs an input test scene and also carries its own member-linking machinery. Keyboard, mouse and
 * wheel callbacks write a status line into message, update moves a 50 by 50 square from four
 * directional flags of the base scene, and render draws the status texts, the effects, the square
 * in the current color and a circle whose height follows the wheel. Displayed texts come from
 * decodeTextN helpers, each of which builds one call site on first use and keeps it in a slot of
 * CallSiteCache.cells. A dispatcher reads a packed key, resolves a class, field or method through
 * lookupCache and decodedStrings, then relinks its MutableCallSite to a direct handle. The static
 * initializer fills the tables before any key is decoded.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameScene3 extends BaseScene {
   /**
    * Starts with a decoded text and is replaced by the char, move, scroll and focus callbacks;
    * render draws it each frame.
    */
   private String message = decodeText0(3557, 319745553070116L);
   /**
    * Holds Effect objects added by onLayoutHook while mouseDown is set; render draws them in
    * insertion order.
    */
   private ArrayList effects = new ArrayList();
   /**
    * Set by onScrollHook and cleared by onMoveHook, each only when their first argument is 0.
    */
   private boolean mouseDown;
   private float targetX;
   private float targetY;
   /**
    * Six colors; markCell steps colorIndex through them in a cycle.
    */
   private Color2[] colors;
   /**
    * Always kept in 0..5 by the modulo in markCell, so render can index colors without a bounds
    * check.
    */
   private int colorIndex;
   private InputEvent2 context;
   /**
    * Vertical shift of the circle in render, changed in steps of 10 by onFocusHook.
    */
   private int wheelOffset;
   /**
    * Only set when init receives a GameWindow2; onKeyHook skips the display-mode switch while it
    * is null.
    */
   private GameWindow2 frame;
   private boolean spaceDown;
   private boolean leftShiftDown;
   private boolean rightShiftDown;
   /**
    * Indexed by cell number: a slot holds a masked String until resolution replaces it with the
    * Class, Field or Method it names.
    */
   private static final Object[] lookupCache = new Object[5];
   /**
    * Parallel to lookupCache: holds the unmasked text of a cell once decodeCell has produced it,
    * so each cell is decoded at most once.
    */
   private static final String[] decodedStrings = new String[5];

   public GameScene3() {
      super(Strings.get(3556));
      this.colors = new Color2[]{Color2.RED, Color2.GREEN, Color2.BLUE, Color2.WHITE, Color2.MAGENTA, Color2.CYAN};
   }

   public static void main(String[] args) {
      try {
         // Builds the window around a new scene, opens it at 800 by 600 not in full screen and
         // starts it; a GameException is only printed.
         GameWindow2 gw = new GameWindow2(new GameScene3());
         gw.setDisplayMode(800, 600, false);
         gw.start();
      } catch (GameException e) {
         e.printStackTrace();
      }

   }

   // Resolves the field described by the decoded spec "owner\bname\btype", searching superclasses and interfaces.
   private static Field resolveField(long encoded) {
      // Decoding first ensures decodedStrings[cell] is filled before the spec is parsed below.
      int cell = decodeCell(encoded);
      Object slot = lookupCache[cell];

      Field field;
      // A String slot means the field is not yet resolved; every path inside either returns a
      // cached Field or throws, so the loop body runs at most once.
      while (slot instanceof String) {
         String spec = decodedStrings[cell];
         // Character code 8 separates the owner key, the field name and the type key.
         int delimiter = spec.indexOf(8);
         // Keys are written in base 36, so a prefix "z" parses to 35 and is then looked up through
         // resolveClass.
         Class owner = resolveClass(Long.parseLong(spec.substring(0, delimiter), 36));
         int nameStart = delimiter + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String fieldName = spec.substring(nameStart, nameEnd);
         Class visibleType = resolveClass(Long.parseLong(spec.substring(nameEnd + 1), 36));
         Class cursor = owner;

         // Each round checks the fields declared on cursor, then the interfaces of cursor, then
         // moves to its superclass.
         while (true) {
            // A match needs the same name and the identical type object; a field of a subtype or
            // supertype is not accepted.
            field = findDeclaredField(cursor, fieldName, visibleType);
            if (field != null) {
               lookupCache[cell] = field;
               return field;
            }

            // findField recurses into superinterfaces, so a constant declared several interface
            // levels up is still found.
            Class[] interfaces = cursor.getInterfaces();
            int interfaceIndex;
            if (interfaces != null) {
               for (interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                  field = findField(interfaces[interfaceIndex], fieldName, visibleType);
                  if (field != null) {
                     lookupCache[cell] = field;
                     return field;
                  }
               }
            }

            // Reaching Object without a match ends the search with a RuntimeException naming
            // owner, type and field.
            if (cursor.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(visibleType.getName())
                  .append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            // getSuperclass returns null for interfaces and primitive types, so the walk is
            // redirected to the class behind a fixed key instead of failing on null.
            cursor = cursor.getSuperclass();
            if (cursor == null) {
               cursor = resolveClass(253553970654525L);
            }
         }
      }

      // The slot already holds a Field from an earlier call, so no parsing or reflection is
      // repeated.
      field = (Field)slot;
      return field;
   }

   /**
    * Turns a packed key into a Class: decodes its cell, loads the decoded name once with
    * Class.forName, and caches the Class in lookupCache; load failures surface as a
    * RuntimeException carrying the original message.
    */
   private static Class resolveClass(long encoded) {
      Object pending = null;
      int cell = decodeCell(encoded);
      Object slot = lookupCache[cell];

      Class resolved;
      try {
         if (slot instanceof String) {
            resolved = Class.forName(decodedStrings[cell]);
            lookupCache[cell] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      // A non-String slot is returned as is; cell 1 is preset to Integer.TYPE this way, because
      // Class.forName cannot load a primitive type.
      resolved = (Class)slot;
      return resolved;
   }

   @Override
   public void onDrawHook(int type, int t1, int t2, int value) {
      // Prints the last three arguments to standard output with decoded labels between them; type
      // is not used.
      System.out.println(decodeText1(3571, 319745553070116L) + t1 + decodeText2(3572, 319745553070116L) + t2 + decodeText3(3573, 319745553070116L) + value);
   }

   @Override
   public void markCell(int x, int y) {
      super.markCell(x, y);
      // Advances the square's color after the base class marks the cell, wrapping with the modulo:
      // index 5 becomes 6 % 6 = 0.
      ++this.colorIndex;
      this.colorIndex %= this.colors.length;
   }

   /**
    * Depth-first search of a class and then its interfaces, recursively; returns the first
    * matching declared field or null, never throwing for a miss.
    */
   private static Field findField(Class cls, String name, Class expected) {
      Field attempt = findDeclaredField(cls, name, expected);
      if (attempt != null) {
         return attempt;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               attempt = findField(interfaces[index], name, expected);
               if (attempt != null) {
                  return attempt;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first order as findField, matching name, exact return type and exact parameter
    * types.
    */
   private static Method findMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method attempt = findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
      if (attempt != null) {
         return attempt;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               attempt = findMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if (attempt != null) {
                  return attempt;
               }
            }
         }

         return null;
      }
   }

   @Override
   public void onCharHook(int scan, char ch) {
      // Rebuilds message from the scan code and character, each wrapped in decoded labels.
      this.message = decodeText4(3562, 319745553070116L) + scan + decodeText5(3563, 319745553070116L) + ch + decodeText6(3564, 319745553070116L);
   }

   @Override
   public void onMoveHook(int scroll, int x, int y) {
      // A value of 0 in the first argument ends the effect-spawning phase that onScrollHook
      // started.
      if (scroll == 0) {
         this.mouseDown = false;
      }

      this.message = decodeText7(3568, 319745553070116L) + scroll + decodeText8(3569, 319745553070116L) + x + decodeText9(3570, 319745553070116L) + y;
   }

   // Resolves the method described by the decoded spec "owner\bname\bparam...\breturn\b",
   // first along the superclass chain, then through the interfaces.
   private static Method resolveMethod(long encoded) {
      int cell = decodeCell(encoded);
      Object slot = lookupCache[cell];

      Method method;
      // Only an unresolved slot is parsed; a cached Method skips straight to the return at the
      // end.
      if (slot instanceof String) {
         String spec = decodedStrings[cell];
         int delimiter = spec.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, delimiter), 36));
         int nameStart = delimiter + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String methodName = spec.substring(nameStart, nameEnd);
         int parameterCount = -1;
         int next = nameEnd;

         // counts the type entries after the name; the last one is the return type
         do {
            ++parameterCount;
         } while ((next = spec.indexOf(8, next + 1)) > -1);

         // Traced with spec O,N,P1,R each followed by code 8: the loop counts 2 entries, so
         // divider is 1 parameter and R becomes the return type. Each entry, including the last,
         // must end with a separator, or substring meets an index of -1 and fails.
         int divider = parameterCount - 1;
         Class[] expectedTypes = new Class[divider];
         Class expectedReturn = null;
         int cursor = nameEnd + 1;

         int size;
         // Every entry is resolved into expectedReturn; only the first divider entries are also
         // stored as parameters, so the last one read stays as the return type.
         for(size = 0; size < parameterCount; ++size) {
            int separator = spec.indexOf(8, cursor);
            expectedReturn = resolveClass(Long.parseLong(spec.substring(cursor, separator), 36));
            if (size < divider) {
               expectedTypes[size] = expectedReturn;
            }

            cursor = separator + 1;
         }

         Class searchClass = ownerClass;

         Method resolved;
         // First pass: methods declared on the owner and each superclass up to Object.
         while (true) {
            method = findDeclaredMethod(searchClass, methodName, expectedReturn, divider, expectedTypes);
            if (method != null) {
               lookupCache[cell] = method;
               return method;
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               break;
            }

            searchClass = searchClass.getSuperclass();
            // A null superclass ends the first pass early; the second pass restarts from
            // ownerClass regardless.
            if (searchClass == null) {
               searchClass = resolveClass(253553970654525L);
               break;
            }
         }

         // Second pass: interfaces of the owner and of every superclass, each searched
         // recursively, so class methods take precedence over interface methods.
         searchClass = ownerClass;

         while (true) {
            Class[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
               for(size = 0; size < interfaces.length; ++size) {
                  resolved = findMethod(interfaces[size], methodName, expectedReturn, divider, expectedTypes);
                  if (resolved != null) {
                     lookupCache[cell] = resolved;
                     return resolved;
                  }
               }
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               break;
            }

            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
               searchClass = resolveClass(253553970654525L);
            }
         }

         // Builds a message such as "NoSuchMethodException in Owner R name(A, B)", with ", " only
         // between parameters.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(expectedReturn.getName()).append(' ').append(methodName).append('(');
         size = 0;

         while(true) {
            if (size >= divider) {
               message.append(')');
               throw new RuntimeException(message.toString());
            }

            message.append(expectedTypes[size].getName());
            if (++size < divider) {
               message.append(", ");
            }
         }
      }

      method = (Method)slot;
      return method;
   }

   // Links a call site to the dispatcher, which resolves the real target on first use.
   private static CallSite bootstrap(Lookup liveLookup, String name, MethodType signature) {
      // The site starts with a target that collects every argument into an Object[] and calls the
      // dispatcher; the first call then relinks it.
      MutableCallSite site = new MutableCallSite(signature);

      try {
         // The collector takes all signature parameters as one array, and the four inserted values
         // fill the dispatcher's leading parameters, so its shape matches dispatchType.
         MethodHandle bootstrap = MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, signature.parameterCount()), 0, liveLookup, site, name, signature);
         // explicitCastArguments lets the Object-typed dispatcher stand in for a site of any
         // primitive or reference signature.
         site.setTarget(MethodHandles.explicitCastArguments(bootstrap, signature));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + signature.toString(), e);
      }
   }

   /**
    * Linear scan of declared fields only, requiring an exact type match; inherited fields are
    * handled by the callers.
    */
   private static Field findDeclaredField(Class cls, String name, Class expected) {
      Field[] all = cls.getDeclaredFields();

      for(int index = 0; index < all.length; ++index) {
         if (all[index].getName().equals(name) && all[index].getType() == expected) {
            return all[index];
         }
      }

      return null;
   }

   // The last argument carries the encoded key of the member to bind; the site is relinked to it.
   private static Object dispatchCall(Lookup liveLookup, MutableCallSite site, String name, MethodType signature, Object[] arguments) {
      try {
         // The packed key travels as the last call argument, so it is unboxed from the end of the
         // array.
         MethodHandle handle = resolveHandle(liveLookup, site, name, signature, (Long)arguments[arguments.length - 1]);
         // Relinking here means later calls through this site go straight to the resolved member
         // without reaching dispatchCall again.
         site.setTarget(MethodHandles.explicitCastArguments(handle, signature));
         // The first call still has to be served, so the fresh handle is invoked with the same
         // arguments, key included.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the access kind: field get/set (static or not), or virtual/static/special call.
   private static MethodHandle resolveHandle(Lookup liveLookup, MutableCallSite site, String name, MethodType signature, long encoded) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle base;
      try {
         // Kinds 170, 193, 228 and 197 name fields; any other first character leads to a method
         // lookup.
         if (kind != 170 && kind != 193 && kind != 228 && kind != 197) {
            method = resolveMethod(encoded);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // Kind 239 gives a virtual call, 86 a static call, and any other value a special call
            // with the declaring class as caller.
            if (kind == 239) {
               base = liveLookup.findVirtual(declaringClass, methodName, methodType);
            } else if (kind == 86) {
               base = liveLookup.findStatic(declaringClass, methodName, methodType);
            } else {
               base = liveLookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
         } else {
            field = resolveField(encoded);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            // 170 is an instance getter, 193 an instance setter, 228 a static getter, and 197
            // falls to the static setter.
            if (kind == 170) {
               base = liveLookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (kind == 193) {
               base = liveLookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (kind == 228) {
               base = liveLookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               base = liveLookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         }

         // The site signature ends with the long key, so that trailing parameter is dropped and
         // the real member never sees it.
         return MethodHandles.dropArguments(base, signature.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // The message names the exception class, the resolved member if any, or " null " when
         // resolution itself failed.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Returns the first declared method whose name, return type and parameter count and types match
    * exactly; order follows getDeclaredMethods, and a miss returns null.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = cls.getDeclaredMethods();

      for(int index = 0; index < methods.length; ++index) {
         if (methods[index].getName().equals(name) && methods[index].getReturnType() == returnType) {
            Class[] actual = methods[index].getParameterTypes();
            if (actual.length == parameterCount) {
               int arg = 0;

               while(true) {
                  // All parameterCount positions matched, including the zero-parameter case, which
                  // returns at once.
                  if (arg >= parameterCount) {
                     return methods[index];
                  }

                  if (actual[arg] != parameterTypes[arg]) {
                     break;
                  }

                  ++arg;
               }
            }
         }
      }

      return null;
   }

   @Override
   public void onLayoutHook(int window, int x, int y, int size) {
      // Effects are only spawned while mouseDown is set, one per callback.
      if (this.mouseDown) {
         this.effects.add(new Effect(this, window, x, y, size));
      }

   }

   @Override
   public void update(GameContext game, int elapsedMs) {
      // The three flags are sampled every frame from keys 42, 54 and 57 and only displayed by
      // render.
      this.leftShiftDown = game.getInput().isKeyDown(42);
      this.rightShiftDown = game.getInput().isKeyDown(54);
      this.spaceDown = game.getInput().isKeyDown(57);
      if (super.pressedKeys[0]) {
         // Movement is 0.1 units per millisecond, so a 16 ms frame moves the square 1.6 units;
         // opposite flags set together cancel out.
         this.targetX -= 0.1F * (float)elapsedMs;
      }

      if (super.downButtons[0]) {
         this.targetX += 0.1F * (float)elapsedMs;
      }

      if (super.activeKeys[0]) {
         this.targetY -= 0.1F * (float)elapsedMs;
      }

      if (super.newlyPressed[0]) {
         this.targetY += 0.1F * (float)elapsedMs;
      }

   }

   @Override
   public void onScrollHook(int scroll, int x, int y) {
      if (scroll == 0) {
         this.mouseDown = true;
      }

      this.message = decodeText10(3565, 319745553070116L) + scroll + decodeText11(3566, 319745553070116L) + x + decodeText12(3567, 319745553070116L) + y;
   }

   @Override
   public void onKeyHook(int scan, char ch) {
      // Scan code 1 ends the process at once; nothing after it runs.
      if (scan == 1) {
         System.exit(0);
      }

      // Scan code 59 switches the window to 600 by 600 not in full screen and reinitialises it; a
      // failure is logged and the scene keeps running.
      if (scan == 59 && this.frame != null) {
         try {
            this.frame.setDisplayMode(600, 600, false);
            this.frame.reinit();
         } catch (Exception e) {
            ErrorLog.logException(e);
         }
      }

   }

   @Override
   public void init(GameContext game) throws GameException {
      // Keeps the window only when the context really is a GameWindow2, which onKeyHook needs; the
      // square starts at 300, 300.
      if (game instanceof GameWindow2) {
         this.frame = (GameWindow2)game;
      }

      this.context = game.getInput();
      this.targetX = 300.0F;
      this.targetY = 300.0F;
   }

   // Decodes the masked string of the cell named by the key's top bits, using a per-key XOR mask.
   private static int decodeCell(long encoded) {
      // The top 18 bits give the cell number, which must fall inside the five-entry tables.
      int cell = (int)(encoded >>> 46);
      // Already decoded, or the slot no longer holds a masked String, so there is nothing to do.
      if (decodedStrings[cell] != null) {
         return cell;
      } else if (!(lookupCache[cell] instanceof String)) {
         return cell;
      } else {
         int bias;
         // Bits 42 to 47 pick one of 64 biases; group 63 falls to the default.
         switch((int)(encoded >>> 42 & 63L)) {
         case 0:
            bias = 15;
            break;
         case 1:
            bias = 49;
            break;
         case 2:
            bias = 3;
            break;
         case 3:
            bias = 38;
            break;
         case 4:
            bias = 60;
            break;
         case 5:
            bias = 24;
            break;
         case 6:
            bias = 4;
            break;
         case 7:
            bias = 6;
            break;
         case 8:
            bias = 14;
            break;
         case 9:
            bias = 28;
            break;
         case 10:
            bias = 52;
            break;
         case 11:
            bias = 7;
            break;
         case 12:
            bias = 37;
            break;
         case 13:
            bias = 54;
            break;
         case 14:
            bias = 29;
            break;
         case 15:
            bias = 57;
            break;
         case 16:
            bias = 13;
            break;
         case 17:
            bias = 51;
            break;
         case 18:
            bias = 47;
            break;
         case 19:
            bias = 61;
            break;
         case 20:
            bias = 55;
            break;
         case 21:
            bias = 18;
            break;
         case 22:
            bias = 27;
            break;
         case 23:
            bias = 44;
            break;
         case 24:
            bias = 35;
            break;
         case 25:
            bias = 50;
            break;
         case 26:
            bias = 23;
            break;
         case 27:
            bias = 33;
            break;
         case 28:
            bias = 9;
            break;
         case 29:
            bias = 45;
            break;
         case 30:
            bias = 40;
            break;
         case 31:
            bias = 42;
            break;
         case 32:
            bias = 5;
            break;
         case 33:
            bias = 19;
            break;
         case 34:
            bias = 32;
            break;
         case 35:
            bias = 43;
            break;
         case 36:
            bias = 16;
            break;
         case 37:
            bias = 12;
            break;
         case 38:
            bias = 30;
            break;
         case 39:
            bias = 41;
            break;
         case 40:
            bias = 53;
            break;
         case 41:
            bias = 21;
            break;
         case 42:
            bias = 2;
            break;
         case 43:
            bias = 26;
            break;
         case 44:
            bias = 36;
            break;
         case 45:
            bias = 22;
            break;
         case 46:
            bias = 62;
            break;
         case 47:
            bias = 48;
            break;
         case 48:
            bias = 63;
            break;
         case 49:
            bias = 17;
            break;
         case 50:
            bias = 59;
            break;
         case 51:
            bias = 1;
            break;
         case 52:
            bias = 0;
            break;
         case 53:
            bias = 8;
            break;
         case 54:
            bias = 10;
            break;
         case 55:
            bias = 56;
            break;
         case 56:
            bias = 46;
            break;
         case 57:
            bias = 25;
            break;
         case 58:
            bias = 20;
            break;
         case 59:
            bias = 34;
            break;
         case 60:
            bias = 11;
            break;
         case 61:
            bias = 39;
            break;
         case 62:
            bias = 58;
            break;
         default:
            bias = 31;
         }

         // Six 7-bit groups from bits 35 down to 0 become the repeating XOR mask.
         int[] offsets = new int[6];

         for(int index = 0; index < 6; ++index) {
            int shift = 7 * (5 - index);
            // Subtracting the bias wraps into 0..127: a group of 10 with bias 15 gives -5, and
            // adding 128 yields 123.
            int value = (int)(encoded >>> shift & 127L) - bias;
            if (value < 0) {
               value += 128;
            }

            offsets[index] = value;
         }

         char[] chars = ((String)lookupCache[cell]).toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            int value = offsets[index % offsets.length];
            // A zero mask value stops the masking there, leaving the remaining characters as they
            // are.
            if (value == 0) {
               break;
            }

            chars[index] ^= value;
         }

         // Only the decoded copy is stored; lookupCache keeps its String so resolveClass and
         // friends still see the slot as unresolved.
         decodedStrings[cell] = new String(chars);
         return cell;
      }
   }

   /**
    * Draws three flag labels, the message and input status, a fixed decoded line, then effects,
    * the square and the circle; later draws land on top of earlier ones.
    */
   @Override
   public void render(GameContext game, Graphics g) {
      g.drawString(decodeText13(3558, 319745553070116L) + this.leftShiftDown, 100.0F, 240.0F);
      g.drawString(decodeText14(3559, 319745553070116L) + this.rightShiftDown, 100.0F, 260.0F);
      g.drawString(decodeText15(3560, 319745553070116L) + this.spaceDown, 100.0F, 280.0F);
      g.setColor(Color2.WHITE);
      g.drawString(this.message, 10.0F, 50.0F);
      g.drawString("" + game.getInput().getStatus(), 10.0F, 400.0F);
      g.drawString(decodeText16(3561, 319745553070116L), 10.0F, 90.0F);

      int i;
      for(i = 0; i < this.effects.size(); ++i) {
         ((Effect)this.effects.get(i)).draw(g);
      }

      // The square uses the color chosen by markCell; its position is truncated to whole pixels.
      g.setColor(this.colors[this.colorIndex]);
      g.fillRect((int)this.targetX, (int)this.targetY, 50.0F, 50.0F);
      g.setColor(Color2.YELLOW);
      // The circle sits at x 50 with its top at 200 plus wheelOffset, so three negative focus
      // events move it to 170.
      g.fillOval(50.0F, (float)(200 + this.wheelOffset), 40.0F, 40.0F);
   }

   /**
    * Only the sign of amount matters for the circle: each negative call shifts it 10 up, each
    * positive one 10 down, and zero leaves it.
    */
   @Override
   public void onFocusHook(int amount) {
      this.message = decodeText17(3574, 319745553070116L) + amount;
      if (amount < 0) {
         this.wheelOffset -= 10;
      }

      if (amount > 0) {
         this.wheelOffset += 10;
      }

   }

   /**
    * Seeds every cell before first use; the static initializer runs this before any other static
    * member of the class.
    */
   private static void initTables() {
      lookupCache[0] = "";
      // Cell 1 gets both a ready Class and a non-null decoded entry, so decodeCell and
      // resolveClass return it without loading anything.
      lookupCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      lookupCache[2] = "";
      lookupCache[3] = "";
      lookupCache[4] = "";
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
      throw (T) value;
   }

   /**
    * Each decodeTextN helper owns one slot in CallSiteCache.cells, builds its call site once, then
    * invokes the site's current target with the two arguments.
    */
   private static String decodeText0(int index, long scale) {
      // A null slot means no site has been built yet; keep lets only the first stored result win
      // if two threads race.
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(0);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A linking failure is stored as well, so every later call rethrows the same
            // LinkageError instead of retrying.
            callsite = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) String, which
         // CallSiteCache.site checked when the site was built.
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Looks up a static method of this class with bootstrapType once, caching either the handle or
    * the failure, mapped to a LinkageError, in slot 1.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(1);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(GameScene3.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            callsite = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)callsite.get();
   }

   /**
    * The shape a bootstrap method must have: it takes a Lookup, a name and a MethodType and
    * returns a CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The call type of every decodeTextN site: an int and a long in, a String out.
    */
   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as decodeText0, using slot 2.
    */
   private static String decodeText1(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(2);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText2(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(3);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText3(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(4);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(4, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText4(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(5);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(5, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText5(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(6);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(6, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText6(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(7);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(7, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText7(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(8);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(8, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText8(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(9);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(9, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText9(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(10);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(10, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Caches in slot 11 the static handle with dispatchType, which bootstrap wraps into each new
    * site.
    */
   private static MethodHandle dispatchHandle() {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(11);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(11, MethodHandles.lookup().findStatic(GameScene3.class, "", dispatchType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            callsite = CallSiteCache.keep(11, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(11, (Object)null, error);
         }
      }

      return (MethodHandle)callsite.get();
   }

   /**
    * Lookup, site, name and signature come first, and the collected call arguments arrive last as
    * one Object array.
    */
   private static MethodType dispatchType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeText10(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(12);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(12, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText11(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(13);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(13, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText12(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(14);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(14, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText13(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(15);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(15, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText14(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(16);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(16, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText15(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(17);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(17, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText16(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(18);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(18, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decodeText17(int index, long scale) {
      CallSiteCache callsite = (CallSiteCache)CallSiteCache.cells.get(19);
      if (callsite == null) {
         try {
            callsite = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            callsite = CallSiteCache.keep(19, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)callsite.get()).getTarget();
         return (String)target.invokeExact(index, scale);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   static {
      // Must run before any decodeText call, because decodeCell casts the lookupCache entries it
      // reads.
      initTables();
   }

   /**
    * One cached linking result: either a value or the LinkageError that replaced it.
    */
   private static final class CallSiteCache {
      /**
       * Twenty slots: the decodeTextN sites and the two shared handles at indices 1 and 11.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(20);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty slot, and the re-read returns whichever entry
       * actually won.
       */
      static CallSiteCache keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, (Object)null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(index);
      }

      /**
       * A stored error is thrown on each access, so a failed link stays failed.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap handle with Lookup, name and type, and accepts the result only when it
       * is a CallSite whose target type equals args[2], the requested type.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object callSite = handle.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error error) {
            // Errors pass unchanged; any other throwable is wrapped in BootstrapMethodError,
            // matching how the JVM reports bootstrap failures.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a handle with at least two parameters and a Lookup first, then passes its result
       * through identity of the class in args[2], which casts the value to that type.
       */
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Uses a LinkageError cause when present; otherwise picks IncompatibleClassChangeError,
       * overridden by the more specific error for illegal access, missing method or missing field.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            ((LinkageError)error).initCause(exception.getCause() == null ? exception : exception.getCause());
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            return (LinkageError)error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
