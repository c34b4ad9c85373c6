/*
 * Provides a hidden panel of 300 by 100 whose non-BaseWidget children are shown or hidden each
 * time step is called. While a Session is set as the active handler, the panel hands that Session
 * its ticks, events and input. The header, info bar and title texts come from four stringSite
 * methods. Each of these links a CallSite once through a bootstrap handle kept in a slot of
 * CallSiteLinkage.cells, then invokes the site's target with an int index and a long seed. A
 * second path, createCallSite and invokeBootstrap, builds MutableCallSites that resolve a field or
 * method from a packed long on their first call, relink to the resulting handle and run it. The
 * resolvers share the static cache and names arrays.
 */
package app.linkage;

import app.Request;
import app.Session;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Callback2 extends Request implements Steppable{
    /**
     * Starts true in the constructor. step flips it, isDone reports it as is, and notifyHandlers
     * copies it into the visibility of every child that is not a BaseWidget.
     */
    private boolean enabled;
    /**
     * Assigned at the end of each construction, so a second panel replaces the reference to the
     * first.
     */
    public static Callback2 INSTANCE;

    /**
     * When non-null, tick, handleEvent and processInput route to this Session instead of the
     * panel's normal behaviour. Only setActiveHandler changes it.
     */
    private Session activeHandler;

    /**
     * The panel starts invisible with an immovable header, and its only child added here is an
     * InputScreen. Each of the three texts comes from its own linked call site, with indices 1879
     * to 1881 and a shared seed.
     */
    public Callback2() {
        this.setPalette(Palette2.DEFAULT);
        this.setWidth(300);
        this.setHeight(100);
        this.enabled = true;
        this.setVisible(false);
        this.getHeader().setMovable(false);
        this.getHeader().setText(stringSite0(1879, 290437782690339L));
        this.setInfoBar(new LabeledBar(this, stringSite1(1880, 290437782690339L), stringSite2(1881, 290437782690339L)));
        this.addComponents(new Component2[]{new InputScreen(this)});
        INSTANCE = this;

    }

    @Override
    public void step() {
        // Each call inverts the flag before pushing it to the children, so two calls restore the
        // earlier visibility.
        enabled = !enabled;
        this.notifyHandlers();
    }

    @Override
    public String getTitle() {
        // Links its own call site in cell 5 on the first use and reuses it on later calls.
        return stringSite3(1882, 290437782690339L);
    }

    @Override
    public void reset() {

    }

    @Override
    public void tick() {
        super.tick();
        if (activeHandler != null) {
            // Measures how far the Session's bottom edge extends past the panel's bottom at
            // maximum height. For example, Session y 250 and height 80 against panel y 200 and max
            // height 100 give 330 - 300 = 30, so the panel is placed at anchor y minus 30.
            double height = activeHandler.getY() + activeHandler.getHeight() - (getY() + getMaxHeight());
            if (height > 0) {
                setY(getAnchorY() - height);
            }

            // The backdrop is clipped to the max height and drawn with alpha 100 before the
            // Session ticks, so the Session draws over it.
            RenderUtil.drawSolidRect(getX(), getY(), getWidth(), Math.min(getHeight(), getMaxHeight()), ColorUtils.withAlpha(getColor(), 100));

            activeHandler.tick();
        }
    }

    @Override
    public void handleEvent(Event2 e) {
        // While a Session is active, the panel's own handling is skipped entirely, so its other
        // children receive no events.
        if (activeHandler != null) {
            activeHandler.handleEvent(e);
        } else super.handleEvent(e);
    }

    /**
     * Adds a fresh Session child for the binding without checking for an existing one. Repeated
     * calls therefore add several Sessions, and removeHandlersFor later removes them together.
     */
    public void addFilteredHandler(Binding binding) {
        addComponents(new Component2[]{new Session(this, binding)});
    }

    @Override
    public boolean isDone() {
        // True at construction and after every even number of step calls.
        return enabled;
    }

    @Override
    public void processInput() {
        if (activeHandler != null) {
            // An active Session that reports isActive false gets no input, and in that case the
            // panel's own processInput is skipped as well.
            if (activeHandler.isActive())
                activeHandler.processInput();
        } else super.processInput();
    }

    public void removeHandlersFor(Binding binding) {
        for (Component2 c : getComponents()) {
            if (c instanceof Session) {
                // Compares getName7 of each Session's entity with the binding's getName7 using
                // equals, so every Session whose name matches is removed, not only the first one.
                if (((Session) c).getEntity().getName7().equals(binding.getName7()))
                    removeComponent(c);
            }
        }
    }

    public void setActiveHandler(Session recorderBar) {
        // Passing null returns tick, event and input handling to the panel's normal path.
        activeHandler = recorderBar;
    }

    @Override
    public void renderContent() {

    }

    public Session getActiveHandler() {
        return activeHandler;
    }

    private void notifyHandlers() {
        for (Component2 component : getComponents()) {
            // BaseWidget children keep their current visibility. relayout runs after the loop so
            // that layout reflects the new visibility of the other children.
            if (component instanceof BaseWidget) {
                continue;
            }

            component.setVisible(enabled);
        }
        relayout();
    }

    /**
     * Each slot holds either a pending String or, once resolved, the Class, Method or Field it
     * names. The resolvers test instanceof String to tell which state a slot is in.
     */
    private static final Object cache[]=new Object[5];
    /**
     * A non-null entry means decodeIndex has already produced the text for that slot, and the
     * resolvers read that text from here.
     */
    private static final String names[]=new String[5];
    static {
        initNames();
    }

    private static void initNames() {
        Object[] cache = Callback2.cache;
        cache[0] = "";
        // Slot 1 is filled in both arrays at start. decodeIndex therefore returns at once for it,
        // and resolveClass returns int.class straight from cache without calling Class.forName.
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }
    // Decodes the encrypted entry selected by the high bits of value and caches the plain text in names.
    private static int decodeIndex(long value) {
        String clsNames;
        // The top 18 bits choose the slot, so for this five-slot table they must be below 5, or
        // the array access throws.
        int index = (int) (value >>> 46);
        // Returns early when the slot's text is already decoded, or when cache no longer holds a
        // String because the entry has been resolved.
        if (names[index] != null)
            return index;
        else if (!((clsNames = cache[index] instanceof String ? (String) cache[index] : null) instanceof String))
            return index;
        int n = 0;
        // Bits 42 to 47 pick an offset through the fixed table below. A selector of 63 is the only
        // one that reaches the default.
        switch ((int) (value >>> 42 & 63)) {
            case 0:
                n = 51;
                break;
            case 1:
                n = 40;
                break;
            case 2:
                n = 23;
                break;
            case 3:
                n = 22;
                break;
            case 4:
                n = 3;
                break;
            case 5:
                n = 21;
                break;
            case 6:
                n = 6;
                break;
            case 7:
                n = 28;
                break;
            case 8:
                n = 16;
                break;
            case 9:
                n = 46;
                break;
            case 10:
                n = 42;
                break;
            case 11:
                n = 36;
                break;
            case 12:
                n = 11;
                break;
            case 13:
                n = 13;
                break;
            case 14:
                n = 34;
                break;
            case 15:
                n = 9;
                break;
            case 16:
                n = 55;
                break;
            case 17:
                n = 5;
                break;
            case 18:
                n = 20;
                break;
            case 19:
                n = 45;
                break;
            case 20:
                n = 10;
                break;
            case 21:
                n = 27;
                break;
            case 22:
                n = 0;
                break;
            case 23:
                n = 48;
                break;
            case 24:
                n = 8;
                break;
            case 25:
                n = 14;
                break;
            case 26:
                n = 62;
                break;
            case 27:
                n = 38;
                break;
            case 28:
                n = 26;
                break;
            case 29:
                n = 25;
                break;
            case 30:
                n = 12;
                break;
            case 31:
                n = 41;
                break;
            case 32:
                n = 30;
                break;
            case 33:
                n = 15;
                break;
            case 34:
                n = 39;
                break;
            case 35:
                n = 18;
                break;
            case 36:
                n = 52;
                break;
            case 37:
                n = 53;
                break;
            case 38:
                n = 63;
                break;
            case 39:
                n = 47;
                break;
            case 40:
                n = 44;
                break;
            case 41:
                n = 61;
                break;
            case 42:
                n = 59;
                break;
            case 43:
                n = 33;
                break;
            case 44:
                n = 60;
                break;
            case 45:
                n = 32;
                break;
            case 46:
                n = 1;
                break;
            case 47:
                n = 17;
                break;
            case 48:
                n = 19;
                break;
            case 49:
                n = 31;
                break;
            case 50:
                n = 29;
                break;
            case 51:
                n = 54;
                break;
            case 52:
                n = 56;
                break;
            case 53:
                n = 35;
                break;
            case 54:
                n = 7;
                break;
            case 55:
                n = 4;
                break;
            case 56:
                n = 24;
                break;
            case 57:
                n = 37;
                break;
            case 58:
                n = 2;
                break;
            case 59:
                n = 43;
                break;
            case 60:
                n = 50;
                break;
            case 61:
                n = 57;
                break;
            case 62:
                n = 58;
                break;
            default:
                n = 49;
                break;
        }
        int offset = n;
        int keyLen = 6;
        int key[] = new int[keyLen];
        for (int i = 0;i < keyLen; i++) {
            // Each key entry is one 7-bit group of value, taken from bits 35 down to 0, minus the
            // offset and wrapped into 0..127. For example, a group of 10 with offset 51 gives -41,
            // then 87.
            int k = (int) (value >>> 7 * (5 - i) & 127) - offset;
            if (k < 0)
                k += 128;
            key[i] = k;
        }
        char[] chars = clsNames.toCharArray();
        for (int i = 0;i < chars.length; i++) {
            int k = key[i % key.length];
            // A zero key entry ends the loop, leaving every later character unchanged.
            if (k == 0)
                break;
            // The six key entries are applied in rotation: character i uses key[i % 6].
            chars[i]^=k;
        }
        names[index] = new String(chars);
        return index;
    }
    private static Method resolveMethod(long value) {
        int index = decodeIndex(value);
        Object cached = cache[index];
        if (cached instanceof String) {
            String clsNames = names[index];
            // Character code 8 separates the fields of an entry. The layout is the owner key in
            // base 36, the method name, then one base-36 type key per separator, each followed by
            // a separator.
            int i = clsNames.indexOf(8);
            // The owner key goes back through resolveClass, which decodes and resolves its own
            // slot on the first use.
            Class owner = resolveClass(Long.parseLong(clsNames.substring(0, i), 36));
            int i2 = clsNames.indexOf(8, i + 1);
            String methodName = clsNames.substring(i + 1, i2);
            // One type per remaining separator: the parameter types, then the return type.
            int clsCount = -1;
            int pos = i2;
            do {
                ++clsCount;
                ++pos;
            } while ((pos = clsNames.indexOf(8, pos)) > -1);
            Class[] parameterTypes;
            int clsLen = (parameterTypes = new Class[clsCount - 1]).length;
            Class returnType = null;
            for (int j = i2 + 1, k = 0; k < clsCount; ++k) {
                int l = clsNames.indexOf(8, j);
                Class cls = resolveClass(Long.parseLong(clsNames.substring(j, l), 36));
                if (k < clsLen)
                    parameterTypes[k] = cls;
                else
                    returnType = cls;
                j = l + 1;
            }
            Method method;
            Class clsCursor = owner;
            // Walks from the owner up the superclass chain, matching the name, return type and
            // parameter types exactly, and stops at java.lang.Object. If a superclass is null, the
            // class resolved from the fixed key is taken instead and the walk ends.
            while ((method = findMethod(clsCursor, methodName, returnType, clsLen, parameterTypes)) == null) {
                if (clsCursor.getName().equals("java.lang.Object"))
                    break;
                if (((clsCursor = clsCursor.getSuperclass()) == null)) {
                    clsCursor = resolveClass(218579211642917L);
                    break;
                }
            }
            if (method == null)
                for (clsCursor = owner; ; ) {
                    Class[] ifaces;
                    if ((ifaces = clsCursor.getInterfaces()) != null) {
                        for (int j = 0; j < ifaces.length; ++j) {
                            if ((method = findMethodInInterfaces(ifaces[j], methodName, returnType, clsLen, parameterTypes)) != null) {
                                cache[index] = method;
                                return method;
                            }
                        }
                    }
                    if (clsCursor.getName().equals("java.lang.Object"))
                        break;
                    if (((clsCursor = clsCursor.getSuperclass()) == null))
                        clsCursor = resolveClass(218579211642917L);
                }
            if (method != null) {
                // Storing the Method in cache makes later calls for this slot return it without
                // searching.
                cache[index] = method;
                return method;
            }
            int h = -1;
            StringBuffer sb = new StringBuffer();
            // The message lists the owner, return type, method name and parameter type names in
            // declaration order.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(methodName).append('(');
            while (++h < clsLen) {
                sb.append(parameterTypes[h].getName());
                if (h + 1 < clsLen)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }
    /**
     * Loads the class named by the decoded text and stores the Class in place of the String. Any
     * failure becomes a RuntimeException that carries only the original exception's text.
     */
    private static Class resolveClass(long value) {
        int index = decodeIndex(value);
        Object cached = cache[index];
        try {
            if (cached instanceof String) {
                Class cls = Class.forName(names[index]);
                cache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }
    /**
     * Only methods declared directly on cls are checked, and types are compared by Class identity,
     * so a primitive never matches its boxed type.
     */
    private static Method findMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] parameterTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if ((m.getName().equals(methodName)) && (m.getReturnType() == returnType)) {
                Class[] types;
                int i;
                if (((types = m.getParameterTypes()).length == paramCount)) {
                    for (i = 0; i < paramCount; ++i) {
                        if ((types[i] != parameterTypes[i]))
                            break;
                    }
                    if (i == paramCount) {
                        return m;
                        }
                    }
                }
            }
        return null;
    }
    /**
     * Searches depth-first: the declared methods of cls first, then each superinterface in
     * getInterfaces order.
     */
    private static Method findMethodInInterfaces(Class cls, String methodName, Class returnType, int paramCount, Class[] parameterTypes) {
        Method method;
        Class[] ifaces;
        if ((method = findMethod(cls, methodName, returnType, paramCount, parameterTypes)) != null) {
            return method;
        }
        if ((ifaces = cls.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                if ((method = findMethodInInterfaces(ifaces[i], methodName, returnType, paramCount, parameterTypes)) != null) {
                    return method;
                }
            }
        }
        return null;
    }
    /**
     * A field entry holds the owner key, the field name and the type key, which runs to the end of
     * the text with no trailing separator.
     */
    private static Field resolveField(long value) {
        int index = decodeIndex(value);
        Object cached = cache[index];
        if (cached instanceof String) {
            String clsNames = names[index];
            int i = clsNames.indexOf(8);
            Class cls = resolveClass(Long.parseLong(clsNames.substring(0, i), 36));
            int i2 = clsNames.indexOf(8, i + 1);
            String fieldName = clsNames.substring(i + 1, i2);
            int z = i2 + 1;
            Class type = resolveClass(Long.parseLong(clsNames.substring(z), 36));
            Class clsCursor = cls;
            Field field;
            // For each class in the chain this checks the declared fields first, then the
            // interfaces recursively, then moves to the superclass. Reaching java.lang.Object
            // without a match throws with the owner, type and name.
            while ((field = findField(clsCursor, fieldName, type)) == null) {
                Class[] ifaces;
                if ((ifaces = clsCursor.getInterfaces()) != null) {
                    for (int j = 0; j < ifaces.length; ++j) {
                        if ((field = findFieldInInterfaces(ifaces[j], fieldName, type)) != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                if (clsCursor.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                if (((clsCursor = clsCursor.getSuperclass()) == null)) {
                    clsCursor = resolveClass(218579211642917L);
                }
            }
            cache[index] = field;
            return field;
        }
        return (Field) cached;
    }
    private static Field findField(Class cls, String fieldName, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            // Returns the first declared field whose name matches and whose type is the identical
            // Class.
            if ((f.getName().equals(fieldName)) && (f.getType() == type)) {
                return f;
            }
        }
        return null;
    }
    private static Field findFieldInInterfaces(Class cls, String fieldName, Class type) {
        Field field;
        Class[] ifaces;
        if ((field = findField(cls, fieldName, type)) != null) {
            return field;
        }
        if ((ifaces = cls.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                if ((field = findFieldInInterfaces(ifaces[i], fieldName, type)) != null) {
                    return field;
                }
            }
        }
        return null;
    }

   /**
    * Each cell keeps the outcome of linking one site, either a value or an error. Cells 0, 2, 3
    * and 5 hold the string call sites, cell 1 the string bootstrap handle and cell 4 the invoke
    * bootstrap handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);
      final Object value;
      final LinkageError error;
      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores a result only into an empty cell. When two threads link the same
         // cell together, the first stored result wins and both callers get it back from the
         // following get.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }
      Object get() {
         // A failed link stays stored, so every later use rethrows the same LinkageError instead
         // of retrying.
         if (error != null) throw error;
         return value;
      }
      /**
       * Runs the bootstrap with lookup, name and type, then requires a CallSite whose target type
       * equals arguments[2]. Errors pass through unchanged and all other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects bootstraps that do not take a Lookup first and at least two parameters. The
            // result is then passed through an identity handle of the class in arguments[2], which
            // converts it to that type.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }
      /**
       * A LinkageError cause is returned as it is. Otherwise the exception type picks the matching
       * Error, with IncompatibleClassChangeError as the fallback, and the original cause, or the
       * exception itself, becomes its cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
         if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
         if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
      /**
       * The unchecked cast lets any Throwable, checked or not, leave a method without being
       * declared. The RuntimeException return type lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
   /**
    * The shape (Lookup, String, MethodType) returning CallSite is the standard signature for a
    * call site bootstrap.
    */
   private static MethodType bootstrapType() {
           Class<?>[] parameters = new Class<?>[3];
           parameters[0] = MethodHandles.Lookup.class;
           parameters[1] = String.class;
           parameters[2] = MethodType.class;
           return MethodType.methodType(CallSite.class, parameters);
       }
   /**
    * The shape (int, long) returning String matches the stringSite methods, so their invokeExact
    * calls line up with the site's target type.
    */
   private static MethodType stringSiteType() {
           Class<?>[] parameters = new Class<?>[2];
           parameters[0] = int.class;
           parameters[1] = long.class;
           return MethodType.methodType(String.class, parameters);
       }
   /**
    * The handle is looked up once as a static method of this class with bootstrapType, stored in
    * cell 1 and shared by all four string sites.
    */
   private static MethodHandle stringBootstrapHandle() {
           CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
           if (linked == null) {
               try {
                   linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Callback2.class, "", bootstrapType()), null);
               } catch (ReflectiveOperationException error) {
                   linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
               } catch (LinkageError error) {
                   linked = CallSiteLinkage.keep(1, null, error);
               }
           }
           return (MethodHandle) linked.get();
       }
   private static String stringSite0(int index, long seed) {
           // The site for cell 0 is linked once. invokeExact then requires a target of exactly
           // (int, long)String, which site has already checked.
           CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
           if (linked == null) {
               try {
                   linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
               } catch (LinkageError error) {
                   linked = CallSiteLinkage.keep(0, null, error);
               }
           }
           try {
               return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
           } catch (Throwable thrown) {
               // Whatever the target throws is rethrown unchanged, with no wrapping.
               throw CallSiteLinkage.pass(thrown);
           }
       }
   /**
    * Matches the signature of invokeBootstrap, whose handle createCallSite looks up in cell 4.
    */
   private static MethodType invokeSiteType() {
           Class<?>[] parameters = new Class<?>[5];
           parameters[0] = MethodHandles.Lookup.class;
           parameters[1] = MutableCallSite.class;
           parameters[2] = String.class;
           parameters[3] = MethodType.class;
           parameters[4] = Object[].class;
           return MethodType.methodType(Object.class, parameters);
       }
   private static MethodHandle invokeBootstrapHandle() {
           CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
           if (linked == null) {
               try {
                   linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(Callback2.class, "", invokeSiteType()), null);
               } catch (ReflectiveOperationException error) {
                   linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
               } catch (LinkageError error) {
                   linked = CallSiteLinkage.keep(4, null, error);
               }
           }
           return (MethodHandle) linked.get();
       }
   /**
    * Works like stringSite0, using cell 2.
    */
   private static String stringSite1(int index, long seed) {
           CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
           if (linked == null) {
               try {
                   linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
               } catch (LinkageError error) {
                   linked = CallSiteLinkage.keep(2, null, error);
               }
           }
           try {
               return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
           } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
           }
       }
   /**
    * Works like stringSite0, using cell 3.
    */
   private static String stringSite2(int index, long seed) {
           CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
           if (linked == null) {
               try {
                   linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
               } catch (LinkageError error) {
                   linked = CallSiteLinkage.keep(3, null, error);
               }
           }
           try {
               return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
           } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
           }
       }
   private static String stringSite3(int index, long seed) {
           CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
           if (linked == null) {
               try {
                   linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
               } catch (LinkageError error) {
                   linked = CallSiteLinkage.keep(5, null, error);
               }
           }
           try {
               return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
           } catch (Throwable thrown) {
               throw CallSiteLinkage.pass(thrown);
           }
       }
   /**
    * Binds the first four arguments of the invoke bootstrap handle, gathers the site's arguments
    * into an Object[] with asCollector, and casts the result to the site type. The first call on
    * the site therefore enters invokeBootstrap with every argument.
    */
   private static CallSite createCallSite(MethodHandles.Lookup lookup, String spec, MethodType type) {
           MutableCallSite site = new MutableCallSite(type);
           try {
               MethodHandle handle = MethodHandles.insertArguments(invokeBootstrapHandle(), 0, lookup, site, spec, type);
               site.setTarget(MethodHandles.explicitCastArguments(handle.asCollector(Object[].class, type.parameterCount()), type));
           } catch (Exception e) {
               // The message carries the spec and the site type to help identify the site that
               // failed.
               throw new RuntimeException("" + " : " + spec + " : " + type.toString(), e);
           }
           return site;
       }
   // The first character of spec selects the kind of handle: field getters/setters or method invocations.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String spec, MethodType type, long value) {
           // Ù, ë, q and M select the instance getter, instance setter, static getter and static
           // setter. For methods, Ý selects virtual, s selects static, and any other character
           // selects special with the declaring class as the caller.
           char descriptor = spec.charAt(0);
           Method method = null;
           Field field = null;
           try {
               char c = descriptor;
               MethodHandle handle;

               if (c == 'Ù' || c == 'ë' || c == 'q' || c == 'M') {
                   field = resolveField(value);
                   Class extractedClass = field.getDeclaringClass();
                   String name = field.getName();
                   Class fieldType = field.getType();
                   if (c == 'Ù') {
                       handle = lookup.findGetter(extractedClass, name, fieldType);
                   } else if (c == 'ë') {
                       handle = lookup.findSetter(extractedClass, name, fieldType);
                   } else if (c == 'q') {
                       handle = lookup.findStaticGetter(extractedClass, name, fieldType);
                   } else {
                       handle = lookup.findStaticSetter(extractedClass, name, fieldType);
                   }
               }
               else {
                   method = resolveMethod(value);
                   Class extractedClass = method.getDeclaringClass();
                   String name = method.getName();
                   MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                   if (c == 'Ý') {
                       handle = lookup.findVirtual(extractedClass, name, mt);
                   } else if (c == 's') {
                       handle = lookup.findStatic(extractedClass, name, mt);
                   } else {
                       handle = lookup.findSpecial(extractedClass, name, mt, extractedClass);
                   }
               }
               // The site's last parameter is the long key, which the resolved member does not
               // take. dropArguments inserts an ignored long there, so a handle of (Object, int)V
               // becomes (Object, int, long)V.
               return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
           } catch (Exception e) {
               StringBuilder sb2 = new StringBuilder();
               // The message holds the exception class, the field or method resolved so far (or "
               // null "), and the exception text.
               sb2.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
               throw new RuntimeException(sb2.toString());
           }
       }
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String spec, MethodType type, Object[] args) {
           try {
               // The key is the last argument, boxed as a Long when asCollector packed the
               // arguments.
               long secret = ((Long) args[args.length - 1]).longValue();
               MethodHandle handle = resolveHandle(lookup, callSite, spec, type, secret);
               // After relinking, later calls on the site go straight to the resolved handle and
               // skip this method. This first call spreads args into the handle, whose dropped
               // parameter swallows the trailing long.
               callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
               return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
           } catch (Throwable t) {
               throw rethrow(t);
           }
       }
   /**
    * Works like CallSiteLinkage.pass: it rethrows any Throwable unchecked, so a checked failure
    * from the target passes through unchanged.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
           throw (T) thrown;
       }
}
