/*
 * Builds a draggable options window with a header label, a pattern-restricted text input, an
 * action button, an exit button, and the view component from AppContext, then resolves every
 * display string and the pattern text through lazily linked call sites. Each string helper links a
 * MutableCallSite on first use and keeps it in a LinkageCell slot. The site's first invocation
 * decodes a resolvedObjects entry selected by the long argument, finds the named field or method
 * reflectively, and installs a direct handle, so later calls skip the lookup. The static
 * initializer must fill resolvedObjects before any of this runs.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

public class OptionsScreen extends DraggableWindow {
    
    // subcomponents
    private final BlendRenderer holder = new BlendRenderer(false);
    public TextInput inputField;
    private ShadowPanel actionButton;
    
    private final int maxLength = 200;
    /**
     * Compiled once per instance during field initialization, which runs before the constructor
     * body, so buildPanel can hand it to the input field.
     */
    private final Pattern pattern = Pattern.compile(patternString(2946, 288592191134858L));
    
    public OptionsScreen() {
        // The boolean passed here and to every BlendRenderer and ShadowPanel below is a
        // constructor flag whose meaning is defined by those classes.
        super(Strings.get(2945), false);
        
        // configure inner panel
        getInnerPanel().setBorderWidth(1.0);
        getInnerPanel().setBorderColor(new Color(100, 100, 100, 40));
        getInnerPanel().setPlacement(new Animation2(0.0, 0.0, 5_000, 1, new Bounds2(0, 0, 0, 0)));
        
        // add header box with its label
        BlendRenderer box = new BlendRenderer(false);
        box.setWidth(getWidth());
        box.setHeight(20.0);
        box.setPlacement(new Animation2(2.0, 0.0, 5_000, 2, new Bounds2(2, 2, 0, 0)));
        // The label is fixed at 66 by 20 with wrapping off, so long text is not reflowed to fit
        // the header box.
        TextLabel2 label = new TextLabel2(labelString(2947, 288592191134858L), SlotIndex.NONE, 1.25);
        label.setWidth(66.0);
        label.setHeight(20.0);
        label.setWrapped(false);
        box.add(label);
        getInnerPanel().add(box);
        
        // Runs after the header is added, so the header box comes first in the inner panel, above
        // the holder.
        buildPanel();
    }

    @Override
    public void reset() {
        setOpen(false);
        setFlagged(false);
        getRootPanel().setActive(false);
        setX(PlayerState.getLevel() / 4 - getWidth() / 2.0);
        setY(PlayerState.getState() / 4 - 100);
        super.reset();
    }
    
    @Override
    public void setVisible(boolean isVisible) {
        // Paints an opaque black rectangle from the origin to getLevel() by getState() before the
        // superclass call.
        RenderUtil.drawSolidRect(0f, 0f, PlayerState.getLevel(), PlayerState.getState(), Color.BLACK);

        super.setVisible(false);
    }
    
    private void buildPanel() {
        // set up placement rules
        holder.setPlacement(new GridLayout2(2.0, 2.0, 5_000, 1, new Bounds2(2, 2, 2, 2)));
        
        BlendRenderer box = new BlendRenderer(false);
        box.setPlacement(new GridLayout2(2.0, 2.0, 3, 1, new Bounds2(0, 0, 0, 0)));
        
        // input section -------------------------------------------------------
        inputField = new EnterKeyHandler(this, 18);
        inputField.setWidth(199.0);
        inputField.setOpacity(15.0);
        inputField.setPattern(pattern);
        inputField.setText5(inputTextString(2948, 288592191134858L));
        inputField.setValue(1.0);
        inputField.setBorderColor(new Color(100, 100, 100, 40));
        
        box.add(inputField);
        box.add(AppContext.instance.getView().element.getComponent());
        
        // action button -------------------------------------------------------
        actionButton = new ShadowPanel(AppContext.instance.getSession() == null ? noSessionButtonString(2949, 288592191134858L) :
                                       sessionButtonString(2950, 288592191134858L), true);
        actionButton.setOpacity(18.0);
        actionButton.setScale(199.0);
        actionButton.setHandler(new ActionHandler(this));
   
        box.add(actionButton);
        
        holder.add(box);
        
        // second button -------------------------------------------------------
        ShadowPanel exitButton = new ShadowPanel(exitButtonString(2951, 288592191134858L), true);
        exitButton.setOpacity(18.0);
        exitButton.setScale(199.0);
        exitButton.setHandler(new MouseHandler(this));
    
        holder.add(exitButton);
        getInnerPanel().add(holder);
    }

    /**
     * Each slot holds either an encoded String waiting to be decoded or the resolved Class, Method
     * or Field that replaced it.
     */
    private static final Object[] resolvedObjects = new Object[5];
    /**
     * A non-null entry marks its slot as already decoded, so decodeIndex returns early for it.
     */
    private static final String[] resolvedNames = new String[5];

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError that linking raised.
     */
    private static final class LinkageCell {
        /**
         * Slots 1 and 3 hold the bootstrap and invoker handles. Slots 0, 2, 4, 5, 6 and 7 hold one
         * call site per string helper.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(8);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first stored cell win when threads race. The method returns
         * whatever the slot holds, which may be another thread's cell.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the stored error, so a failed link fails the same way on every later call
         * instead of being retried.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Runs a bootstrap handle and requires the result to be a CallSite whose target type
         * equals arguments[2], the expected site type. Errors pass through unchanged; any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try { Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It then casts
         * the bootstrap's result through an identity handle of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try { if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception is mapped to
         * the matching linkage error, with IncompatibleClassChangeError as the fallback, and its
         * cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) { return (LinkageError)thrown.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); }
            if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); }
            if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        /**
         * The unchecked generic cast lets any throwable, checked ones included, escape without a
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }
    }

    static { initTable(); }

    private static void initTable() {
        // Slot 1 is preset to int.class with a name already filled in, so decodeIndex returns at
        // once and resolveClass hands back int.class without calling Class.forName. The other
        // slots are encoded strings decoded on demand.
        Object[] r = resolvedObjects;
        r[0] = "";
        r[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";
        r[2] = "";
        r[3] = "";
        r[4] = "";
    }

    /**
     * The site's first target is the invoker handle with lookup, site, encoded name and type bound
     * in front, and all call arguments collected into one Object array. explicitCastArguments
     * makes it fit the site's type, so the first call lands in the method with invokeType's
     * signature, the signature of bootstrapInvoke.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType expectedType) { MutableCallSite site = new MutableCallSite(expectedType); try { MethodHandle target = invokerHandle(); target = target.asCollector(Object[].class, expectedType.parameterCount()); target = MethodHandles.insertArguments(target, 0, lookup, site, encoded, expectedType); site.setTarget(MethodHandles.explicitCastArguments(target, expectedType)); return site; } catch (Exception e) { throw new RuntimeException("" + " : " + encoded + " : " + expectedType.toString(), e); } }
    // the first character of the encoded name selects field or method access
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String encoded, MethodType expectedType, long opcode) { char kind = encoded.charAt(0); Method reflectedMethod = null; Field reflectedField = null;
        try { MethodHandle target;
            if (kind == 107 || kind == 223 || kind == 218 || kind == 83) {
                reflectedField = resolveField(opcode);
                Class<?> owner = reflectedField.getDeclaringClass(); String name = reflectedField.getName(); Class<?> fieldType = reflectedField.getType();
                if (kind == 107) { target = lookup.findGetter(owner, name, fieldType); } else if (kind == 223) { target = lookup.findSetter(owner, name, fieldType); } else if (kind == 218) { target = lookup.findStaticGetter(owner, name, fieldType); } else { target = lookup.findStaticSetter(owner, name, fieldType); }
            } else { reflectedMethod = resolveMethod(opcode); Class<?> owner = reflectedMethod.getDeclaringClass(); String name = reflectedMethod.getName(); MethodType type = MethodType.methodType(reflectedMethod.getReturnType(), reflectedMethod.getParameterTypes()); if (kind == 67) { target = lookup.findVirtual(owner, name, type); } else if (kind == 163) { target = lookup.findStatic(owner, name, type); } else { target = lookup.findSpecial(owner, name, type, owner); } }
            target = MethodHandles.dropArguments(target, expectedType.parameterCount() - 1, long.class); return target; } catch (Exception e) { StringBuilder message = new StringBuilder(); message.append(e.getClass().getName()).append(" : ").append(reflectedField != null ? reflectedField.toString() : reflectedMethod != null ? reflectedMethod.toString() : " null ").append(" : ").append(e.toString()); throw new RuntimeException(message.toString()); } }

    /**
     * Takes the opcode from the last collected argument, relinks the site to the resolved handle
     * for every later call, and spreads the same arguments into it to answer this first call.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String encoded, MethodType expectedType, Object[] parameters) { try { Object opcode = parameters[parameters.length - 1]; long word = ((Long)opcode).longValue(); MethodHandle target = resolveHandle(lookup, site, encoded, expectedType, word); site.setTarget(MethodHandles.explicitCastArguments(target, expectedType)); return target.asSpreader(Object[].class, parameters.length).invoke(parameters); } catch (Throwable thrown) { throw rethrow(thrown); } }
    // decodes the table entry selected by the high bits of the opcode, keyed by its low bits
    private static int decodeIndex(long opcode) { int index = (int)(opcode >>> 46); if (resolvedNames[index] != null) { return index; } Object encoded = resolvedObjects[index]; if (!(encoded instanceof String)) { return index; } String text = (String) encoded; int seed;
switch ((int)((opcode >>> 42) & 63)) {case 0: seed = 24; break;
case 1: seed = 62; break;
case 2: seed = 41; break;
case 3: seed = 11; break;
case 4: seed = 37; break;
case 5: seed = 53; break;
case 6: seed = 34; break;
case 7: seed = 13; break;
case 8: seed = 51; break;
case 9: seed = 46; break;
case 10: seed = 55; break;
case 11: seed = 61; break;
case 12: seed = 1; break;
case 13: seed = 2; break;
case 14: seed = 10; break;
case 15: seed = 36; break;
case 16: seed = 29; break;
case 17: seed = 59; break;
case 18: seed = 35; break;
case 19: seed = 16; break;
case 20: seed = 54; break;
case 21: seed = 57; break;
case 22: seed = 15; break;
case 23: seed = 48; break;
case 24: seed = 33; break;
case 25: seed = 26; break;
case 26: seed = 52; break;
case 27: seed = 9; break;
case 28: seed = 3; break;
case 29: seed = 14; break;
case 30: seed = 63; break;
case 31: seed = 4; break;
case 32: seed = 17; break;
case 33: seed = 40; break;
case 34: seed = 7; break;
case 35: seed = 0; break;
case 36: seed = 43; break;
case 37: seed = 42; break;
case 38: seed = 44; break;
case 39: seed = 28; break;
case 40: seed = 50; break;
case 41: seed = 39; break;
case 42: seed = 22; break;
case 43: seed = 31; break;
case 44: seed = 5; break;
case 45: seed = 45; break;
case 46: seed = 58; break;
case 47: seed = 27; break;
case 48: seed = 20; break;
case 49: seed = 56; break;
case 50: seed = 25; break;
case 51: seed = 60; break;
case 52: seed = 38; break;
case 53: seed = 32; break;
case 54: seed = 23; break;
case 55: seed = 8; break;
case 56: seed = 30; break;
case 57: seed = 12; break;
case 58: seed = 47; break;
case 59: seed = 19; break;
case 60: seed = 21; break;
case 61: seed = 6; break;
case 62: seed = 18; break;
default: seed = 49; break;}
        int step = seed; int[] key = new int[6]; int i; for (i = 0; i < 6; i++) { int shift = 7 * (5 - i); int value = (int)((opcode >>> shift) & 127) - step; if (value < 0) { value += 128; } key[i] = value; } char[] chars = text.toCharArray(); for (i = 0; i < chars.length; i++) { int value = key[i % key.length]; if (value == 0) { break; } chars[i] ^= value; } resolvedNames[index] = new String(chars); return index; }
    /**
     * Returns a cached Method when the slot already holds one. Otherwise it parses the decoded
     * spec, which uses character 8 as separator: an owner class code in base 36, the name, then
     * type codes each ending in a separator.
     */
    private static Method resolveMethod(long opcode) {
        int index = decodeIndex(opcode);
        Object entry = resolvedObjects[index];
        if (!(entry instanceof String)) { return (Method)entry; }
        String spec = resolvedNames[index];
        int cursor = spec.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, cursor), 36));
        cursor++;
        int nameEnd = spec.indexOf(8, cursor);
        String name = spec.substring(cursor, nameEnd);
        // count the type entries after the name; the last one is the return type
        int typeCount = -1;
        int next = nameEnd;
        do {
            typeCount++;
            next++;
        } while ((next = spec.indexOf(8, next)) > -1);
        int arity = typeCount - 1;
        Class<?>[] parameterTypes = new Class<?>[arity];
        Class<?> returnType = null;
        int start = nameEnd + 1;
        // Every type entry is parsed into returnType, and only the first arity entries are also
        // kept as parameters, so the last one parsed remains the return type.
        for (int i = 0; i < typeCount; i++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (i < arity) { parameterTypes[i] = returnType; }
            start = end + 1;
        }
        Class<?> current = owner;
        // Searches declared methods up the superclass chain to java.lang.Object. If the chain ends
        // at null before reaching it, a fixed class code is resolved and the search stops.
        while (true) {
            Method result = findMethod(current, name, returnType, arity, parameterTypes);
            if (result != null) { resolvedObjects[index] = result; return result; }
            if (current.getName().equals("java.lang.Object")) { break; }
            if ((current = current.getSuperclass()) == null) { resolveClass(244555095874603L); break; }
        }
        current = owner;
        // The second pass searches each class's interfaces recursively. Here a null superclass is
        // replaced by the class resolved from the same fixed code, and the walk continues from it.
        while (true) {
            Class<?>[] interfaceOwners = current.getInterfaces();
            if (interfaceOwners != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaceOwners.length; interfaceIndex++) {
                    Method result = findInheritedMethod(interfaceOwners[interfaceIndex], name, returnType, arity, parameterTypes);
                    if (result != null) { resolvedObjects[index] = result; return result; }
                }
            }
            if (current.getName().equals("java.lang.Object")) { break; }
            if ((current = current.getSuperclass()) == null) { current = resolveClass(244555095874603L); }
        }
        // The message lists owner, return type, name and parameter type names, separated by
        // commas.
        StringBuffer message = new StringBuffer(); message.append("NoSuchMethodException in ").append(owner.getName()); message.append(' '); message.append(returnType.getName()); message.append(' '); message.append(name); message.append('('); int i = 0; while (i < arity) { message.append(parameterTypes[i].getName()); i++; if (i < arity) { message.append(", "); } } message.append(')'); throw new RuntimeException(message.toString()); }
    /**
     * Loads the class named by the decoded text and caches the Class in place of the string.
     * Lookup failures are rethrown as a RuntimeException carrying only the original message text.
     */
    private static Class<?> resolveClass(long opcode) { int index = decodeIndex(opcode); Object entry = resolvedObjects[index]; try { if (entry instanceof String) { Class<?> result = Class.forName(resolvedNames[index]); resolvedObjects[index] = result; return result; } } catch (Exception e) { throw new RuntimeException(e.toString()); } return (Class<?>)entry; }
    /**
     * Each string helper has its own cell slot. invokeExact needs the call to match stringSiteType
     * exactly: an int and a long in, a String out.
     */
    private static String inputTextString(int index, long opcode) { LinkageCell cell = LinkageCell.cells.get(4); if (cell == null) { try { cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError linkageError) { cell = LinkageCell.keep(4, null, linkageError); } } try { return (String)((CallSite)cell.get()).getTarget().invokeExact(index, opcode); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); } }
    private static String noSessionButtonString(int index, long opcode) { LinkageCell cell = LinkageCell.cells.get(5); if (cell == null) { try { cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError linkageError) { cell = LinkageCell.keep(5, null, linkageError); } } try { return (String)((CallSite)cell.get()).getTarget().invokeExact(index, opcode); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); } }
    private static String sessionButtonString(int index, long opcode) { LinkageCell cell = LinkageCell.cells.get(6); if (cell == null) { try { cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError linkageError) { cell = LinkageCell.keep(6, null, linkageError); } } try { return (String)((CallSite)cell.get()).getTarget().invokeExact(index, opcode); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); } }
    private static String exitButtonString(int index, long opcode) { LinkageCell cell = LinkageCell.cells.get(7); if (cell == null) { try { cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError linkageError) { cell = LinkageCell.keep(7, null, linkageError); } } try { return (String)((CallSite)cell.get()).getTarget().invokeExact(index, opcode); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); } }
    /**
     * Linking failures are stored in slot 3, so every later call rethrows the same error.
     */
    private static MethodHandle invokerHandle() { LinkageCell cell = LinkageCell.cells.get(3); if (cell == null) { try { cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(OptionsScreen.class, "", invokeType()), null); } catch (ReflectiveOperationException reflectiveOperationException) { cell = LinkageCell.keep(3, null, LinkageCell.failure(reflectiveOperationException)); } catch (LinkageError linkageError) { cell = LinkageCell.keep(3, null, linkageError); } } return (MethodHandle)cell.get(); }
    private static MethodType invokeType() { final Class<?>[] descriptorParameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(Object.class, descriptorParameterTypes); }
    /**
     * Package-level accessors that let code outside the instance reach the pattern and the action
     * button.
     */
    static Pattern patternOf(OptionsScreen screen) { return screen.pattern; }
    static ShadowPanel buttonOf(OptionsScreen screen) { return screen.actionButton; }
    /**
     * Matching is by exact name and identical Class objects for the return and every parameter
     * type, so subtypes or boxed forms never match. Only the owner's own declared methods are
     * checked.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int arity, Class<?>[] parameterTypes) { Method[] methods = owner.getDeclaredMethods(); for (int i = 0; i < methods.length; i++) { Method method = methods[i]; if (!method.getName().equals(name) || method.getReturnType() != returnType) { continue; } Class<?>[] candidateParameterTypes = method.getParameterTypes(); if (candidateParameterTypes.length != arity) { continue; } int j = 0; while (j < arity) { if (candidateParameterTypes[j] != parameterTypes[j]) { break; } j++; } if (j >= arity) { return method; } } return null; }
    /**
     * Checks the owner's declared fields first, then depth-first through its superinterfaces.
     */
    private static Field findInheritedField(Class<?> owner, String name, Class<?> fieldType) { Field result = findField(owner, name, fieldType); if (result != null) { return result; } Class<?>[] interfaceOwners = owner.getInterfaces(); if (interfaceOwners != null) { for (int i = 0; i < interfaceOwners.length; i++) { result = findInheritedField(interfaceOwners[i], name, fieldType); if (result != null) { return result; } } } return null; }
    private static Method findInheritedMethod(Class<?> owner, String name, Class<?> returnType, int arity, Class<?>[] parameterTypes) { Method result = findMethod(owner, name, returnType, arity, parameterTypes); if (result != null) { return result; } Class<?>[] interfaceOwners = owner.getInterfaces(); if (interfaceOwners != null) { for (int i = 0; i < interfaceOwners.length; i++) { result = findInheritedMethod(interfaceOwners[i], name, returnType, arity, parameterTypes); if (result != null) { return result; } } } return null; }
    /**
     * The field spec is owner code, name and type code, with the type running to the end of the
     * string. The search checks each class's own fields, then its interfaces, before moving up to
     * the superclass.
     */
    private static Field resolveField(long opcode) { int index = decodeIndex(opcode); Object entry = resolvedObjects[index]; if (!(entry instanceof String)) { return (Field)entry; } String spec = resolvedNames[index]; int cursor = spec.indexOf(8); Class<?> owner; String name; Class<?> fieldType; owner = resolveClass(Long.parseLong(spec.substring(0, cursor), 36)); cursor++; int next = spec.indexOf(8, cursor); name = spec.substring(cursor, next); next++; fieldType = resolveClass(Long.parseLong(spec.substring(next), 36)); Class<?> current = owner; Field result; while (true) { result = findField(current, name, fieldType); if (result != null) { resolvedObjects[index] = result; return result; } Class<?>[] interfaceOwners = current.getInterfaces(); if (interfaceOwners != null) { for (int i = 0; i < interfaceOwners.length; i++) { result = findInheritedField(interfaceOwners[i], name, fieldType); if (result != null) { resolvedObjects[index] = result; return result; } } } String className = current.getName(); if (className.equals("java.lang.Object")) { break; } current = current.getSuperclass(); if (current == null) { current = resolveClass(244555095874603L); } } StringBuffer message = new StringBuffer(); message.append("NoSuchFieldException in "); message.append(owner.getName()); message.append(' '); message.append(fieldType.getName()); message.append(' '); message.append(name); throw new RuntimeException(message.toString()); }
    /**
     * Same unchecked-cast rethrow as LinkageCell.pass, so checked exceptions from invoke reach the
     * caller unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T)thrown; }
    /**
     * Only the owner's own declared fields are checked, and the type must be the identical Class.
     */
    private static Field findField(Class<?> owner, String name, Class<?> fieldType) { Field[] fields = owner.getDeclaredFields(); for (int i = 0; i < fields.length; i++) { Field field = fields[i]; if (field.getName().equals(name) && field.getType() == fieldType) { return field; } } return null; }
    private static String patternString(int index,long opcode){LinkageCell cell=LinkageCell.cells.get(0);if(cell==null){try{cell=LinkageCell.keep(0,LinkageCell.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}catch(LinkageError linkageError){cell=LinkageCell.keep(0,null,linkageError);}}try{return(String)((CallSite)cell.get()).getTarget().invokeExact(index,opcode);}catch(Throwable thrown){throw LinkageCell.pass(thrown);}}

    /**
     * Looks up a static method of this class with bootstrapType's signature and caches the handle
     * or the mapped error in slot 1.
     */
    private static MethodHandle bootstrapHandle() { LinkageCell cell = LinkageCell.cells.get(1); if (cell == null) { try { cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(OptionsScreen.class, "", bootstrapType()), null); } catch (ReflectiveOperationException reflectiveOperationException) { cell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException)); } catch (LinkageError linkageError) { cell = LinkageCell.keep(1, null, linkageError); } } return (MethodHandle)cell.get(); }
    private static MethodType bootstrapType() { final Class<?>[] descriptorParameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, descriptorParameterTypes); }
    /**
     * This type must match the cast and the invokeExact arguments in every string helper, or the
     * site check in LinkageCell.site fails.
     */
    private static MethodType stringSiteType() { final Class<?>[] descriptorParameterTypes = {int.class, long.class }; return MethodType.methodType(String.class, descriptorParameterTypes); }
    private static String labelString(int index,long opcode){LinkageCell cell=LinkageCell.cells.get(2);if(cell==null){try{cell=LinkageCell.keep(2,LinkageCell.site(bootstrapHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}catch(LinkageError linkageError){cell=LinkageCell.keep(2,null,linkageError);}}try{return(String)((CallSite)cell.get()).getTarget().invokeExact(index,opcode);}catch(Throwable thrown){throw LinkageCell.pass(thrown);}}
}
