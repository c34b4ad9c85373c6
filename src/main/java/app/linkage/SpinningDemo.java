/*
 * Runs a sprite scene in a 500 by 500 AWT frame: init builds the sprites, update advances a
 * rotation angle from the elapsed delta, paint places the sprites along with mirrored, tiled and
 * rotated variants, and a key toggles which sprite is active. init must run before update's
 * effects matter and before paint, because every Sprite field stays null until init assigns it.
 * The title and sprite source strings come from helpers that each link a call site once, keep it
 * or its LinkageError in CallSiteLinker.cells, and then invoke its target with an int and a long.
 * The rest of the class resolves a Field, Method or Class from an encoded long: decodeEntry turns
 * the long into a slot and fills nameCache, the resolve methods parse that text and replace the
 * String record in resolvedCache with the reflective object, and getMethodHandle and
 * invokeBootstrap turn it into a handle installed as a MutableCallSite's target.
 */
package app.linkage;

import java.awt.Frame;
import java.awt.GridLayout;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Scene callbacks (init, update, paint, onKeyHook) hold the per-instance state, while all static
 * members share the two lookup tables and the linker cells across every instance.
 */
public class SpinningDemo extends BaseScene
{
 
    private Sprite mainPanel;
 
    private Sprite sidePanel;
 
    private Sprite dialPanel;
    
    /**
     * Full-size sprite that dialPanel is scaled from; it is also one of the two sprites that
     * onKeyHook swaps activePanel between, compared by reference.
     */
    private Sprite dialPane;
 
    /**
     * Rotation passed to paint; update adds delta * 0.1 and subtracts 360 once when the sum passes
     * 360, so a single step of more than 360 stays above 360 until later updates bring it down.
     */
    private float angle;
  /**
   * Passes a value from Strings.get to the BaseScene constructor; none of the sprite fields are
   * set here, so they stay null until init runs.
   */
  public SpinningDemo() {
          super(Strings.get(4648));
        }
  
  /**
   * Always refers to the same object as either mainPanel or dialPane: init sets it to mainPanel
   * and onKeyHook is the only other place that reassigns it.
   */
  private Sprite activePanel;
  
  /**
   * Cut once in init from the sprite active at that moment, so later toggles of activePanel do not
   * change it.
   */
  private Sprite scalePanel;
 
    /**
     * Builds the window around a CanvasPanel wrapping a new scene, then calls cp.start() only
     * after the frame is made visible; any exception during setup is printed and main returns
     * without rethrowing.
     */
    public static void main(final String[] args) {
        try {
            final CanvasPanel cp = new CanvasPanel(new SpinningDemo());
            final Frame f = new Frame(decodeTitle(4652, 349275497290424L));
            // A one-row, two-column grid, but only the canvas is added, so the canvas gets one
            // cell of the grid.
            f.setLayout(new GridLayout(1, 2));
            f.setSize(500, 500);
            f.add(cp);
            f.addWindowListener(new WindowCloser());
            f.setVisible(true);
            cp.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    @Override
    public void init(final GameContext context) throws FlaggedException {
        // The chained assignment makes activePanel and mainPanel the same instance, which
        // onKeyHook's reference comparison relies on.
        this.activePanel = this.mainPanel = new Sprite(decodeFirst(4649, 349275497290424L));
        this.sidePanel = new Sprite(decodeSecond(4650, 349275497290424L), true, 2);
        this.dialPane = new Sprite(decodeThird(4651, 349275497290424L));
        // Derived from dialPane rather than activePanel, so the dial copies drawn in paint are
        // unaffected by the key toggle.
        this.dialPanel = this.dialPane.scaledCopy(120, 120);
        // activePanel still equals mainPanel at this point, so the strip is always taken from the
        // main sprite with arguments 200, 0, 70, 260.
        this.scalePanel = this.activePanel.subImage(200, 0, 70, 260);
        this.angle = 0.0f;
    }
 
    @Override
    public void update(final GameContext context, final int delta) {
        // Worked example: with angle 355 and delta 100, the sum is 365, which is above 360 and
        // becomes 5 after the check below.
        this.angle += delta * 0.1f;
        if (this.angle > 360.0f) {
            this.angle -= 360.0f;
        }
    }
 
    @Override
    public void paint(final GameContext context, final Graphics g) {
        // The active sprite is drawn twice, once at the origin and once at x 500 with extra
        // arguments 200 and 100, so toggling the active sprite changes both placements and the
        // rotated one below.
        this.activePanel.draw(0.0f, 0.0f);
        this.activePanel.draw(500.0f, 0.0f, 200.0f, 100.0f);
        this.sidePanel.draw(500.0f, 100.0f, 200.0f, 100.0f);
        this.dialPanel.draw(400.0f, 500.0f);
        // Each flippedCopy call builds a new sprite on every paint; the chain flips (true, false),
        // then (false, true), then (true, false) again, placing four variants at the corners
        // (400,500), (520,500), (520,380) and (400,380).
        final Sprite top = this.dialPanel.flippedCopy(true, false);
        top.draw(520.0f, 500.0f);
        final Sprite bottom = top.flippedCopy(false, true);
        bottom.draw(520.0f, 380.0f);
        final Sprite right = bottom.flippedCopy(true, false);
        right.draw(400.0f, 380.0f);
        // Places three copies of the strip at y 300 and x 200, 230 and 260, stepping 30 per copy.
        for (int i = 0; i < 3; ++i) {
            this.scalePanel.draw(200 + 30 * i, 300.0f);
        }
        // The order matters: translate to (500,200), rotate about (50,50) by the current angle,
        // then scale by 0.3, so the scale applies inside the rotated, moved frame for the draw
        // that follows.
        g.translate(500.0f, 200.0f);
        g.rotate(50.0f, 50.0f, this.angle);
        g.scale(0.3f, 0.3f);
        this.activePanel.draw();
        // Clears the transform so drawing after this paint, including the next frame's first draw,
        // does not inherit the translation, rotation and scale.
        g.resetTransform();
    }
 
    @Override
    public void onKeyHook(final int keyCode, final char keyChar) {
        // Only keyCode 57 has an effect; keyChar is ignored and every other key leaves activePanel
        // unchanged.
        if (keyCode == 57) {
            // Switches from dialPane back to mainPanel, and from any other sprite to dialPane, so
            // repeated presses alternate between the two.
            if (this.activePanel == this.dialPane) {
                this.activePanel = this.mainPanel;
            }
            else {
                this.activePanel = this.dialPane;
            }
        }
    }
    
    // Reflective lookup of encoded members used by the dynamic call sites
    
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Indexed in parallel with resolvedCache by the slot decodeEntry returns; each entry holds the
     * decoded name text for that slot, filled by initTables or on first use by decodeEntry, and
     * stays null until then.
     */
    private static final String[] nameCache = new String[5];
    
    static {
        // Runs after both arrays are created because it follows their declarations in source
        // order, so every resolve call sees the tables already filled.
        initTables();
    }
    
    /**
     * Returns the Field cached in the slot; while the record is still a String, it splits the
     * decoded name at the char with code 8 into an owner id, a field name and a type id, with both
     * ids parsed as base-36 longs (for example "1a" is 46), then searches and caches the first
     * match so later calls skip parsing.
     */
    private static Field resolveField(final long encoded) {
        final int slot;
        final Object record = resolvedCache[slot = decodeEntry(encoded)];
        if (record instanceof String) {
            final String name = nameCache[slot];
            final int afterOwner = name.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(name.substring(0, afterOwner), 36));
            final int afterField = name.indexOf(8, afterOwner + 1);
            final String fieldName = name.substring(afterOwner + 1, afterField);
            final Class<?> fieldType = resolveClass(Long.parseLong(name.substring(afterField + 1), 36));
            Class<?> k = owner;
            Field result;
            // Each pass checks fields declared on the current class, then the fields of its
            // interfaces and their superinterfaces, before moving to the superclass, so a class's
            // own field wins over an interface field of the same name and type.
            do {
                if ((result = findDeclaredField((Class)k, fieldName, (Class)fieldType)) != null) {
                    resolvedCache[slot] = result;
                    return result;
                }
                final Class<?>[] interfaces;
                if ((interfaces = (Class<?>[])k.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((result = findFieldInHierarchy((Class)interfaces[i], fieldName, (Class)fieldType)) != null) {
                            resolvedCache[slot] = result;
                            return result;
                        }
                    }
                }
                // Checked after the search, so java.lang.Object's own fields are still searched
                // before giving up with a RuntimeException naming owner, type and field.
                if (k.getName().equals("java.lang.Object")) {
                    final StringBuffer out = new StringBuffer();
                    out.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(out.toString());
                }
                k = k.getSuperclass();
            } while (k != null || (k = resolveClass(245892269062891L)) != null);
        }
        return (Field)record;
    }
    
    /**
     * Returns the Method cached in the slot; while the record is still a String, it parses owner,
     * method name and a run of base-36 type ids, then searches superclasses first and interfaces
     * second, caching the first exact match.
     */
    private static Method resolveMethod(final long encoded) {
        final int slot;
        final Object record = resolvedCache[slot = decodeEntry(encoded)];
        if (record instanceof String) {
            final String name = nameCache[slot];
            final int afterOwner = name.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(name.substring(0, afterOwner), 36));
            final int afterMethod = name.indexOf(8, afterOwner + 1);
            final String methodName = name.substring(afterOwner + 1, afterMethod);
            int end = afterMethod;
            int commas = -1;
            // Counts the separators after the method name: with layout owner, name, P1, P2, R each
            // followed by a separator, three separators follow the name, so commas becomes 3 and
            // paramCount 2.
            do {
                ++end;
                ++commas;
            } while ((end = name.indexOf(8, end)) > -1);
            final int paramCount = commas - 1;
            final Class<?>[] paramTypes = new Class<?>[paramCount];
            // the last listed type is the return type
            Class<?> returnType = null;
            int start = afterMethod + 1;
            int end2;
            // Every id is resolved into returnType, but only the first paramCount are also stored
            // as parameters, so when the loop ends returnType holds the last id.
            for (int p = 0; p < commas; ++p, start = end2 + 1) {
                end2 = name.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(name.substring(start, end2), 36));
                if (p < paramCount) {
                    paramTypes[p] = returnType;
                }
            }
            Class<?> k = owner;
            Method result;
            // First pass looks only at methods declared on the owner and its superclasses,
            // matching name, return type and each parameter type by identity.
            while (true) {
                if ((result = findDeclaredMethod((Class)k, methodName, (Class)returnType, paramCount, paramTypes)) != null) {
                    resolvedCache[slot] = result;
                    return result;
                }
                if (k.getName().equals("java.lang.Object")) {
                    break;
                }
                // When the superclass is null, the class from the fixed encoded value is resolved
                // and this first pass stops; its result is not used for the search.
                if ((k = k.getSuperclass()) == null) {
                    resolveClass(245892269062891L);
                    break;
                }
            }
            k = owner;
            // Second pass visits the owner and each superclass in turn and searches their
            // interfaces depth-first, so a method declared only on an interface is found here.
            do {
                final Class<?>[] interfaces;
                if ((interfaces = (Class<?>[])k.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((result = findMethodInHierarchy((Class)interfaces[i], methodName, (Class)returnType, paramCount, paramTypes)) != null) {
                            resolvedCache[slot] = result;
                            return result;
                        }
                    }
                }
                if (k.getName().equals("java.lang.Object")) {
                    break;
                }
                k = k.getSuperclass();
            } while (k != null || (k = resolveClass(245892269062891L)) != null);
            final StringBuffer out = new StringBuffer();
            out.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            // Appends each parameter type name in order, with ", " before every name but the
            // first, so the message reads like a Java signature.
            for (int p = 0; p < paramCount; out.append(paramTypes[p++].getName())) {
                if (p > 0) {
                    out.append(", ");
                }
            }
            out.append(')');
            throw new RuntimeException(out.toString());
        }
        return (Method)record;
    }
    
    /**
     * Only slot records that are still Strings go through Class.forName on the decoded name; slot
     * 1 is stored already resolved as Integer.TYPE by initTables, so it returns int.class without
     * a lookup. A failed lookup becomes a RuntimeException carrying only the original exception's
     * text.
     */
    private static Class resolveClass(final long encoded) {
        final int slot = decodeEntry(encoded);
        final Object record = resolvedCache[slot];
        try {
            if (record instanceof String) {
                final Class<?> resolved = Class.forName(nameCache[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)record;
    }
    
    /**
     * Chooses the handle kind from the first char of methodType: codes 162, 111, 105 and 194
     * resolve a field as getter, setter, static getter and static setter; 71 and 186 resolve a
     * method as virtual and static; any other code uses findSpecial with the owner as the special
     * caller.
     */
    private static MethodHandle getMethodHandle(final MethodHandles.Lookup caller, final MutableCallSite mcs, final String methodType, final MethodType type, final long encoded) {
        final int tag = methodType.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (tag == 162 || tag == 111 || tag == 105 || tag == 194) {
                field = resolveField(encoded);
                final Class<?> owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> fieldType = field.getType();
                if (tag == 162) {
                    mh = caller.findGetter(owner, name, fieldType);
                }
                else if (tag == 111) {
                    mh = caller.findSetter(owner, name, fieldType);
                }
                else if (tag == 105) {
                    mh = caller.findStaticGetter(owner, name, fieldType);
                }
                else {
                    mh = caller.findStaticSetter(owner, name, fieldType);
                }
            }
            else {
                method = resolveMethod(encoded);
                final Class<?> owner = method.getDeclaringClass();
                final String name = method.getName();
                // Builds the lookup type from the resolved Method itself rather than from the call
                // site's type, so access checks and dispatch follow the declared signature.
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 71) {
                    mh = caller.findVirtual(owner, name, methodType2);
                }
                else if (tag == 186) {
                    mh = caller.findStatic(owner, name, methodType2);
                }
                else {
                    mh = caller.findSpecial(owner, name, methodType2, owner);
                }
            }
            // Adds an ignored long parameter at the last position of the call site's type, so the
            // handle accepts the trailing encoded value. Example: for a site of type (String,
            // long)int and a virtual handle (String)int, the long is dropped at index 1.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message names the exception class, the Field or Method resolved before the
            // failure (or " null " if none was), and the exception text; the original exception is
            // not attached as a cause.
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    /**
     * Creates a MutableCallSite of the requested type whose first target is the invokeHandle
     * handle with caller, call site, name and type bound in front and all call arguments collected
     * into one Object[]; explicitCastArguments adapts it to the exact site type, boxing primitives
     * such as the long.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String methodName, final MethodType type) {
        final MutableCallSite mcs = new MutableCallSite(type);
        try {
            final MethodHandle mh = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { caller, mcs, methodName, type });
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mcs;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + methodName + " : " + type.toString(), ex);
        }
    }
    
    /**
     * Has the invokeType signature that bootstrap prepares; it reads the encoded Long from the
     * last argument, resolves the real handle, installs it as the site's target so later calls go
     * straight to it, and then completes this first call by spreading args into it.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite mcs, final String methodName, final MethodType type, final Object[] args) {
        try {
            final Long encoded = (Long)args[args.length - 1];
            final MethodHandle mh = getMethodHandle(caller, mcs, methodName, type, encoded);
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable ex) {
            // Rethrows whatever the resolution or the call threw, unchanged and without wrapping,
            // including checked exceptions.
            throw rethrowUnchecked(ex);
        }
    }
    
    /**
     * Slots 0, 2, 3 and 4 start as String records, so their first use goes through decodeEntry and
     * name parsing; slot 1 starts resolved, with its name filled in so decodeEntry returns at
     * once.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    
    /**
     * Because T is inferred as an unchecked type at each call site, a checked Throwable escapes
     * without being declared; the RuntimeException return type only lets callers write throw, as
     * this never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable error) throws T {
        throw (T)error;
    }
    
    /**
     * Links call-site cell 0 on first use and reuses it afterward; a LinkageError while linking is
     * stored, so every later call rethrows the same error instead of linking again.
     */
    private static String decodeTitle(final int encodedStr, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type that stringType gives the site,
            // which is why the arguments are passed unboxed and the result is cast to String.
            return (String)((CallSite)linker.get()).getTarget().invokeExact(encodedStr, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    /**
     * Searches declared methods of any access on this class only, comparing return and parameter
     * types by identity, so a subtype or boxed type does not match; returns the first hit in
     * getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(final Class<?> owner, final String methodName, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        Method[] declaredMethods;
        for (int length = (declaredMethods = owner.getDeclaredMethods()).length, i = 0; i < length; ++i) {
            final Method candidate = declaredMethods[i];
            if (candidate.getName().equals(methodName) && candidate.getReturnType() == returnType) {
                final Class<?>[] candidateParams = candidate.getParameterTypes();
                if (candidateParams.length == paramCount) {
                    boolean mismatch = false;
                    for (int p = 0; p < paramCount; ++p) {
                        if (candidateParams[p] != paramTypes[p]) {
                            mismatch = true;
                            break;
                        }
                    }
                    if (!mismatch) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Checks the class itself, then recurses depth-first through its interfaces and their
     * superinterfaces; superclasses are not visited here, so callers walk them.
     */
    private static Method findMethodInHierarchy(final Class<?> owner, final String methodName, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        Method result = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        final Class<?>[] interfaces;
        if ((interfaces = (Class<?>[])owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((result = findMethodInHierarchy((Class)interfaces[i], methodName, (Class)returnType, paramCount, paramTypes)) != null) {
                    return result;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches a declared field on this class only, by name and by identical type, returning null
     * if none fits.
     */
    private static Field findDeclaredField(final Class<?> owner, final String fieldName, final Class<?> fieldType) {
        Field[] declaredFields;
        for (int length = (declaredFields = owner.getDeclaredFields()).length, i = 0; i < length; ++i) {
            final Field candidate = declaredFields[i];
            if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
                return candidate;
            }
        }
        return null;
    }
    
    /**
     * Same depth-first shape as findMethodInHierarchy: the class's own fields first, then each
     * interface recursively, returning null if nothing matches.
     */
    private static Field findFieldInHierarchy(final Class<?> owner, final String fieldName, final Class<?> fieldType) {
        Field result = findDeclaredField(owner, fieldName, fieldType);
        if (result != null) {
            return result;
        }
        final Class<?>[] interfaces;
        if ((interfaces = (Class<?>[])owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((result = findFieldInHierarchy((Class)interfaces[i], fieldName, (Class)fieldType)) != null) {
                    return result;
                }
            }
        }
        return null;
    }
    
    /**
     * (Lookup, String, MethodType)CallSite, the signature bootstrap has, used to look up the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    /**
     * (int, long)String, the type each string call site is linked with and the type the
     * invokeExact calls must match.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }
    
    /**
     * Caches the looked-up handle, or its failure, in cell 2; a ReflectiveOperationException is
     * turned into a LinkageError by failure, so get rethrows the same error on every later call.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(SpinningDemo.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(2, null, CallSiteLinker.failure(e));
            }
            catch (LinkageError e2) {
                linker = CallSiteLinker.keep(2, null, e2);
            }
        }
        return (MethodHandle)linker.get();
    }
    
    /**
     * Lookup, call site, name, type and an Object[] of call arguments, returning Object; bootstrap
     * binds the first four and collects the rest.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
    
    /**
     * Same linking pattern as decodeTitle but with its own cell 3, so this site and its first
     * resolved target are kept apart from the other string helpers.
     */
    private static String decodeFirst(final int encodedStr, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(encodedStr, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    /**
     * Uses cell 4; each of the string helpers owns one cell, so a linking failure in one does not
     * affect the others.
     */
    private static String decodeSecond(final int encodedStr, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(encodedStr, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    
    /**
     * Uses cell 5, the last of the six cells, which are split as 0 title site, 1 bootstrap handle,
     * 2 invoke handle and 3 to 5 the sprite string sites.
     */
    private static String decodeThird(final int encodedStr, final long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(encodedStr, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle, or its failure, in cell 1, so each string helper links against
     * the same handle on its first call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(SpinningDemo.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            }
            catch (LinkageError e2) {
                linker = CallSiteLinker.keep(1, null, e2);
            }
        }
        return (MethodHandle)linker.get();
    }
    
    // Decodes the cached name of the slot with a key derived from the encoded value.
    private static int decodeEntry(final long encoded) {
        // The slot is the top 18 bits of encoded; for example 3L << 46 gives slot 3. A slot whose
        // name is already filled returns here, so the name for each slot is computed once.
        final int slot = (int)(encoded >>> 46);
        if (nameCache[slot] != null) {
            return slot;
        }
        final Object record = resolvedCache[slot];
        // Only String records are decoded; if the record is already resolved and the name is still
        // null, nothing is filled and the same check repeats on each call.
        if (record instanceof String) {
            final int key;
            // Six bits starting at bit 42 choose the bias; values not listed fall to the default
            // of 39.
            switch ((int)(encoded >>> 42 & 0x3FL)) {
                case 14: {
                    key = 32;
                    break;
                }
                case 22: {
                    key = 12;
                    break;
                }
                case 16: {
                    key = 13;
                    break;
                }
                case 0: {
                    key = 2;
                    break;
                }
                case 13: {
                    key = 27;
                    break;
                }
                case 15: {
                    key = 41;
                    break;
                }
                case 53: {
                    key = 16;
                    break;
                }
                case 31: {
                    key = 17;
                    break;
                }
                case 4: {
                    key = 19;
                    break;
                }
                case 18: {
                    key = 22;
                    break;
                }
                case 2: {
                    key = 7;
                    break;
                }
                case 27: {
                    key = 21;
                    break;
                }
                case 12: {
                    key = 11;
                    break;
                }
                case 28: {
                    key = 28;
                    break;
                }
                case 20: {
                    key = 30;
                    break;
                }
                case 29: {
                    key = 26;
                    break;
                }
                case 51: {
                    key = 29;
                    break;
                }
                case 17: {
                    key = 31;
                    break;
                }
                case 21: {
                    key = 56;
                    break;
                }
                case 54: {
                    key = 61;
                    break;
                }
                case 5: {
                    key = 5;
                    break;
                }
                case 23: {
                    key = 52;
                    break;
                }
                case 57: {
                    key = 54;
                    break;
                }
                case 3: {
                    key = 23;
                    break;
                }
                case 26: {
                    key = 55;
                    break;
                }
                case 47: {
                    key = 8;
                    break;
                }
                case 58: {
                    key = 10;
                    break;
                }
                case 30: {
                    key = 9;
                    break;
                }
                case 35: {
                    key = 18;
                    break;
                }
                case 25: {
                    key = 1;
                    break;
                }
                case 48: {
                    key = 49;
                    break;
                }
                case 49: {
                    key = 47;
                    break;
                }
                case 50: {
                    key = 46;
                    break;
                }
                case 46: {
                    key = 25;
                    break;
                }
                case 33: {
                    key = 44;
                    break;
                }
                case 41: {
                    key = 38;
                    break;
                }
                case 24: {
                    key = 43;
                    break;
                }
                case 43: {
                    key = 42;
                    break;
                }
                case 52: {
                    key = 57;
                    break;
                }
                case 1: {
                    key = 45;
                    break;
                }
                case 34: {
                    key = 53;
                    break;
                }
                case 6: {
                    key = 3;
                    break;
                }
                case 36: {
                    key = 15;
                    break;
                }
                case 44: {
                    key = 36;
                    break;
                }
                case 42: {
                    key = 35;
                    break;
                }
                case 37: {
                    key = 4;
                    break;
                }
                case 40: {
                    key = 40;
                    break;
                }
                case 10: {
                    key = 58;
                    break;
                }
                case 61: {
                    key = 51;
                    break;
                }
                case 8: {
                    key = 60;
                    break;
                }
                case 56: {
                    key = 6;
                    break;
                }
                case 7: {
                    key = 24;
                    break;
                }
                case 60: {
                    key = 37;
                    break;
                }
                case 59: {
                    key = 63;
                    break;
                }
                case 11: {
                    key = 50;
                    break;
                }
                case 55: {
                    key = 62;
                    break;
                }
                case 9: {
                    key = 14;
                    break;
                }
                case 32: {
                    key = 0;
                    break;
                }
                case 19: {
                    key = 59;
                    break;
                }
                case 38: {
                    key = 48;
                    break;
                }
                case 45: {
                    key = 33;
                    break;
                }
                case 39: {
                    key = 34;
                    break;
                }
                case 62: {
                    key = 20;
                    break;
                }
                default: {
                    key = 39;
                    break;
                }
            }
            final int bias = key;
            final int[] keys = new int[6];
            for (int i = 0; i < 6; ++i) {
                // Takes six 7-bit groups from bits 35 to 41 down to bits 0 to 6, subtracts the
                // bias and wraps into 0 to 127; for example a group of 10 with bias 12 gives -2,
                // then 126.
                int k = (int)(encoded >>> 7 * (5 - i) & 0x7FL) - bias;
                if (k < 0) {
                    k += 128;
                }
                keys[i] = k;
            }
            final char[] chars = ((String)record).toCharArray();
            // XORs each char with the key at j modulo 6 and stops at the first zero key, leaving
            // the rest unchanged; for example with keys starting 5, 0 only the first char is
            // changed.
            for (int j = 0; j < chars.length; ++j) {
                final int mask = keys[j % keys.length];
                if (mask == 0) {
                    break;
                }
                final char[] array = chars;
                final int n = j;
                array[n] ^= (char)mask;
            }
            nameCache[slot] = new String(chars);
        }
        return slot;
    }
    
    /**
     * Holds the outcome of one linking step, either a value or a LinkageError, in one of the
     * shared cells so the step runs at most once per cell once stored.
     */
    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * The compareAndSet installs only into an empty cell and the cell is read back, so when
         * two threads race, both return whichever holder was stored first.
         */
        static CallSiteLinker keep(final int slot, final Object value, final LinkageError error) {
            CallSiteLinker.cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(slot);
        }
        
        /**
         * Rethrows the stored error, the same instance, on every call, so a failed link fails the
         * same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]; Errors pass through as is and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires at least two bootstrap parameters with a Lookup first, then passes the
         * bootstrap's result through an identity handle of the class in args[2], which converts it
         * to that type before returning.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Reuses the cause when it is already a LinkageError; otherwise maps the exception kind to
         * the matching error, with IncompatibleClassChangeError for any other kind, and chains the
         * underlying cause or the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                error = (LinkageError)cause.getCause();
            }
            else {
                error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }
                error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            }
            return error;
        }
        
        /**
         * Same unchecked-rethrow as rethrowUnchecked; the RuntimeException return type lets
         * callers write throw CallSiteLinker.pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Six cells, one per linking helper, all empty until their first use.
            cells = new AtomicReferenceArray<CallSiteLinker>(6);
        }
    }
}
