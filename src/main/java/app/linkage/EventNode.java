/*
 * Keeps NodeState children keyed by id and forwards input, per-step updates and drawing to the
 * current head state, moving to a pending child through a pair of Tab handlers. attachHandlers
 * picks the pending child and installs a before and an after handler. While either handler is set,
 * each forwarding input callback drops its event and isRunning reports false. completeStep lets
 * the before handler finish, swaps head to pending, then lets the after handler finish before the
 * head is updated again, and run wraps head drawing in the active handler's chunk calls. The
 * static part turns packed long keys into cached classes, fields and methods and links mutable
 * call sites to method handles built from them.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class EventNode implements Drawable, InputReceiver
{
    private String name;
    /**
     * Active during the leave phase; completeStep sets it to null once it reports dirty, so being
     * non-null means the switch to pending has not happened yet.
     */
    private Tab beforeHandler;
    /**
     * Active during the arrive phase; it stays set after the swap until its own writeSection makes
     * isDirty true.
     */
    private Tab afterHandler;
    /**
     * Target of every forwarded call, starting as a placeholder; addChild replaces it with the
     * first child added while its id is -1.
     */
    private NodeState head;
    /**
     * Child chosen by attachHandlers; completeStep moves it into head and then clears it.
     */
    private NodeState pending;
    private GameContext context;
    /**
     * Raw map from Integer id to NodeState; adding a second child with the same id replaces the
     * first.
     */
    private HashMap children = new HashMap();
    /**
     * Decoded text per slot, filled lazily by decodeIndex; a non-null entry makes decodeIndex skip
     * decoding for that slot.
     */
    private static final String[] nameCache;
    /**
     * Per-slot value: a String until resolved, then replaced by the Class, Field or Method it
     * names, so each slot is resolved at most once.
     */
    private static final Object[] valueCache;

    /**
     * The placeholder head gives the forwarding methods and getId a target before any child is
     * added.
     */
    public EventNode(final String name) {
        this.name = name;
        this.head = new NoOpAdapter(this);
    }

    /**
     * Called by start after the context is stored and before children are prepared, so children
     * added here through addChild are prepared as well.
     */
    public abstract void onLoad(final GameContext p0) throws GameException;

    /**
     * Installs two NullListener handlers, so moving to child n still goes through both phases of
     * completeStep, and input stays blocked until both have finished.
     */
    public void initialize(final int n) {
        this.attachHandlers(n, new NullListener(), new NullListener());
    }

    public NodeState getHead() {
        return this.head;
    }

    /**
     * Null handlers become NullListener, so completeStep always has both phases after this call. n
     * must be the id of an added child; otherwise a RuntimeException is thrown whose message ends
     * with n. mergeData receives the current head first and the target second.
     */
    public void attachHandlers(final int n, Tab beforeHandler, Tab afterHandler) {
        if (beforeHandler == null) {
            beforeHandler = new NullListener();
        }
        if (afterHandler == null) {
            afterHandler = new NullListener();
        }
        this.beforeHandler = beforeHandler;
        this.afterHandler = afterHandler;
        this.pending = this.findChild(n);
        if (this.pending == null) {
            throw new RuntimeException(messageSite(1894, 344605456569123L) + n);
        }
        this.beforeHandler.mergeData(this.head, this.pending);
    }

    /**
     * True from attachHandlers until completeStep has cleared both handlers; the forwarding
     * callbacks and isRunning depend on it.
     */
    private boolean isHandling() {
        return this.beforeHandler != null || this.afterHandler != null;
    }

    /**
     * This and the next two callbacks are empty, so unlike the others they never reach the head.
     */
    @Override
    public void setInput(final InputEvent2 input) {
    }

    @Override
    public void onInputStarted() {
    }

    @Override
    public void onInputEnded() {
    }

    /**
     * Each forwarding callback like this one returns early during a handler phase, so the head
     * sees no input while a transition is running.
     */
    @Override
    public void onMoveRight(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMoveRight(n);
    }

    @Override
    public void onMoveUp(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMoveUp(n);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    /**
     * Reports false throughout a transition, whatever the head itself reports.
     */
    @Override
    public boolean isRunning() {
        return !this.isHandling() && this.head.isRunning();
    }

    public GameContext getContext() {
        return this.context;
    }

    @Override
    public void onButtonReleased(final int n, final int n2) {
        if (this.isHandling()) {
            return;
        }
        this.head.onButtonReleased(n, n2);
    }

    @Override
    public void onButtonPressed(final int n, final int n2) {
        if (this.isHandling()) {
            return;
        }
        this.head.onButtonPressed(n, n2);
    }

    /**
     * Order matters: the context is stored first so getContext works inside onLoad, onLoad runs
     * before preparing so children it adds are included, and the head is entered only after every
     * child is prepared.
     */
    @Override
    public final void start(final GameContext context) throws FlaggedException {
        this.context = context;
        this.onLoad(context);
        for (final NodeState child : (Collection<NodeState>)this.children.values()) {
            child.prepare(context, this);
        }
        if (this.head != null) {
            this.head.enter(context, this);
        }
    }

    @Override
    public void onAdvance(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onAdvance(n);
    }

    /**
     * Delegates to the head, so the result follows the current child and changes after each swap
     * in completeStep.
     */
    public int getId() {
        return this.head.getId();
    }

    @Override
    public void onSelect(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onSelect(n);
    }

    @Override
    public void onMoveLeft(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMoveLeft(n);
    }

    @Override
    public void onScroll(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onScroll(n);
    }

    @Override
    public void onMoveDown(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMoveDown(n);
    }

    @Override
    public void onKeyPressed(final int n, final char c) {
        if (this.isHandling()) {
            return;
        }
        this.head.onKeyPressed(n, c);
    }

    @Override
    public void onKeyReleased(final int n, final char c) {
        if (this.isHandling()) {
            return;
        }
        this.head.onKeyReleased(n, c);
    }

    @Override
    public void onEnd(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onEnd(n);
    }

    @Override
    public void onCancel(final int n) {
        if (this.isHandling()) {
            return;
        }
        this.head.onCancel(n);
    }

    /**
     * Hooks: onBeginStep and onEndStep bracket completeStep, but onEndStep is skipped on any step
     * that returns early while a handler is still working; onBegin and onStart bracket run.
     */
    protected void onBeginStep(final GameContext game, final int n) throws GameException {
    }

    protected void onEndStep(final GameContext game, final int n) throws GameException {
    }

    protected void onBegin(final GameContext game, final Graphics surface) throws GameException {
    }

    protected void onStart(final GameContext game, final Graphics surface) throws GameException {
    }

    /**
     * Only the first child added while the head id is -1 becomes head. Example: adding ids 3 then
     * 5 makes child 3 the head, because after the first call the head id is 3 and the check fails
     * for child 5.
     */
    public void addChild(final NodeState event) {
        this.children.put(new Integer(event.getId()), event);
        if (this.head.getId() == -1) {
            this.head = event;
        }
    }

    @Override
    public final void completeStep(final GameContext context, final int n) throws FlaggedException {
        this.onBeginStep(context, n);
        // Leave phase: writeSection runs once per step, and until the handler reports dirty the
        // step ends here without updating the head.
        if (this.beforeHandler != null) {
            this.beforeHandler.writeSection(this, context, n);
            if (!this.beforeHandler.isDirty()) {
                return;
            }
            // The old head is dispatched before the swap, then pending becomes head. Clearing
            // beforeHandler makes this block run only once per transition. The after handler then
            // gets the new head first and the old head second, the reverse of attachHandlers'
            // order.
            this.head.dispatch(context, this);
            final NodeState head = this.head;
            this.head = this.pending;
            this.pending = null;
            this.beforeHandler = null;
            this.head.enter(context, this);
            if (this.afterHandler != null) {
                this.afterHandler.mergeData(this.head, head);
            }
        }
        // Arrive phase: on the step the leave phase completes, this also runs at once. When it
        // reports dirty the handler is dropped and the head updates in the same step.
        if (this.afterHandler != null) {
            this.afterHandler.writeSection(this, context, n);
            if (!this.afterHandler.isDirty()) {
                return;
            }
            this.afterHandler = null;
        }
        // Reached only when neither handler is holding the step back, so onEndStep runs only on
        // full steps.
        this.head.update(context, this, n);
        this.onEndStep(context, n);
    }

    /**
     * Counts distinct ids, since duplicate ids share one map entry.
     */
    public int childCount() {
        return this.children.keySet().size();
    }

    /**
     * The head is drawn on every frame, even mid-transition; only one handler wraps it, with the
     * before handler taking precedence over the after handler.
     */
    @Override
    public final void run(final GameContext game, final Graphics surface) throws FlaggedException {
        this.onBegin(game, surface);
        if (this.beforeHandler != null) {
            this.beforeHandler.readChunk(this, game, surface);
        }
        else if (this.afterHandler != null) {
            this.afterHandler.readChunk(this, game, surface);
        }
        this.head.draw(game, this, surface);
        if (this.beforeHandler != null) {
            this.beforeHandler.writeChunk(this, game, surface);
        }
        else if (this.afterHandler != null) {
            this.afterHandler.writeChunk(this, game, surface);
        }
        this.onStart(game, surface);
    }

    /**
     * Returns null for an unknown id; attachHandlers turns that null into an exception.
     */
    public NodeState findChild(final int n) {
        return (NodeState)this.children.get(new Integer(n));
    }

    @Override
    public void onMousePressed(final int n, final int n2, final int n3) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMousePressed(n, n2, n3);
    }

    @Override
    public void onMouseReleased(final int n, final int n2, final int n3) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMouseReleased(n, n2, n3);
    }

    @Override
    public void onMouseMoved(final int n, final int n2, final int n3, final int n4) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMouseMoved(n, n2, n3, n4);
    }

    @Override
    public void onMouseDragged(final int n, final int n2, final int n3, final int n4) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMouseDragged(n, n2, n3, n4);
    }

    @Override
    public void onMouseClicked(final int n, final int n2, final int n3, final int n4) {
        if (this.isHandling()) {
            return;
        }
        this.head.onMouseClicked(n, n2, n3, n4);
    }

    static {
        // Five parallel slots; decodeIndex takes a slot index from the key's top bits, so only 0
        // to 4 are valid.
        nameCache = new String[5];
        valueCache = new Object[5];
        initTables();
    }

    /**
     * Slot lookup goes through decodeIndex first; a String slot is loaded by its decoded name and
     * the Class replaces the String, so Class.forName runs once per slot. Any failure is rethrown
     * as a RuntimeException carrying only the original exception's text.
     */
    private static Class<?> resolveClass(final long n) {
        final int decodeIndex = decodeIndex(n);
        Class<?> clazz = null;
        try {
            if (valueCache[decodeIndex] instanceof String) {
                clazz = Class.forName(EventNode.nameCache[decodeIndex]);
                valueCache[decodeIndex] = clazz;
            }
            else {
                clazz = (Class<?>)valueCache[decodeIndex];
            }
            return clazz;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    // The top bits of the key select the table slot, the next six pick the shift used to build the XOR key.
    private static int decodeIndex(long n) {
        // Slot index from the bits above bit 45.
        final int n2 = (int)(n >>> 46);
        // A slot that already has decoded text, or that holds a resolved object instead of a
        // String, is returned without decoding.
        if (EventNode.nameCache[n2] != null) {
            return n2;
        }
        if (!(valueCache[n2] instanceof String)) {
            return n2;
        }
        int n3 = 0;
        // Maps the six bits above bit 41 to the value subtracted from each key group; every value
        // from 0 to 63 has a case, with 63 falling to the default.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                n3 = 7;
                break;
            }
            case 1: {
                n3 = 28;
                break;
            }
            case 2: {
                n3 = 44;
                break;
            }
            case 3: {
                n3 = 49;
                break;
            }
            case 4: {
                n3 = 55;
                break;
            }
            case 5: {
                n3 = 45;
                break;
            }
            case 6: {
                n3 = 46;
                break;
            }
            case 7: {
                n3 = 37;
                break;
            }
            case 8: {
                n3 = 15;
                break;
            }
            case 9: {
                n3 = 57;
                break;
            }
            case 10: {
                n3 = 22;
                break;
            }
            case 11: {
                n3 = 24;
                break;
            }
            case 12: {
                n3 = 9;
                break;
            }
            case 13: {
                n3 = 12;
                break;
            }
            case 14: {
                n3 = 16;
                break;
            }
            case 15: {
                n3 = 58;
                break;
            }
            case 16: {
                n3 = 40;
                break;
            }
            case 17: {
                n3 = 25;
                break;
            }
            case 18: {
                n3 = 20;
                break;
            }
            case 19: {
                n3 = 23;
                break;
            }
            case 20: {
                n3 = 42;
                break;
            }
            case 21: {
                n3 = 43;
                break;
            }
            case 22: {
                n3 = 4;
                break;
            }
            case 23: {
                n3 = 21;
                break;
            }
            case 24: {
                n3 = 34;
                break;
            }
            case 25: {
                n3 = 48;
                break;
            }
            case 26: {
                n3 = 33;
                break;
            }
            case 27: {
                n3 = 10;
                break;
            }
            case 28: {
                n3 = 19;
                break;
            }
            case 29: {
                n3 = 35;
                break;
            }
            case 30: {
                n3 = 6;
                break;
            }
            case 31: {
                n3 = 51;
                break;
            }
            case 32: {
                n3 = 32;
                break;
            }
            case 33: {
                n3 = 54;
                break;
            }
            case 34: {
                n3 = 36;
                break;
            }
            case 35: {
                n3 = 60;
                break;
            }
            case 36: {
                n3 = 14;
                break;
            }
            case 37: {
                n3 = 8;
                break;
            }
            case 38: {
                n3 = 50;
                break;
            }
            case 39: {
                n3 = 5;
                break;
            }
            case 40: {
                n3 = 17;
                break;
            }
            case 41: {
                n3 = 53;
                break;
            }
            case 42: {
                n3 = 41;
                break;
            }
            case 43: {
                n3 = 52;
                break;
            }
            case 44: {
                n3 = 3;
                break;
            }
            case 45: {
                n3 = 2;
                break;
            }
            case 46: {
                n3 = 61;
                break;
            }
            case 47: {
                n3 = 0;
                break;
            }
            case 48: {
                n3 = 18;
                break;
            }
            case 49: {
                n3 = 39;
                break;
            }
            case 50: {
                n3 = 1;
                break;
            }
            case 51: {
                n3 = 38;
                break;
            }
            case 52: {
                n3 = 13;
                break;
            }
            case 53: {
                n3 = 27;
                break;
            }
            case 54: {
                n3 = 63;
                break;
            }
            case 55: {
                n3 = 29;
                break;
            }
            case 56: {
                n3 = 31;
                break;
            }
            case 57: {
                n3 = 56;
                break;
            }
            case 58: {
                n3 = 59;
                break;
            }
            case 59: {
                n3 = 26;
                break;
            }
            case 60: {
                n3 = 62;
                break;
            }
            case 61: {
                n3 = 30;
                break;
            }
            case 62: {
                n3 = 47;
                break;
            }
            default: {
                n3 = 11;
                break;
            }
        }
        // The low 42 bits form six 7-bit groups, most significant first; each is reduced by the
        // chosen value and wrapped into 0 to 127, so a group of 3 with a value of 7 gives -4 and
        // then 124.
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int n4 = (int)(n >>> 7 * (5 - i) & 127L) - n3;
            array[i] = ((n4 < 0) ? (n4 + 128) : n4);
        }
        final char[] charArray = ((String)valueCache[n2]).toCharArray();
        // The six values repeat across the characters; the first zero value stops the loop and
        // leaves the remaining characters as they are.
        for (int j = 0; j < charArray.length; ++j) {
            final int n5 = array[j % array.length];
            if (n5 == 0) {
                break;
            }
            charArray[j] ^= (char)n5;
        }
        // Only the decoded text is stored; valueCache keeps its String, so the resolve methods
        // still treat the slot as unresolved.
        EventNode.nameCache[n2] = new String(charArray);
        return n2;
    }

    /**
     * Slots 0, 2, 3 and 4 start as Strings that are decoded on first use. Slot 1 starts resolved
     * as the primitive int class and also has a name, so decodeIndex returns it at once and
     * resolveClass returns it without loading anything.
     */
    private static void initTables() {
        valueCache[0] = "";
        valueCache[1] = Integer.TYPE;
        EventNode.nameCache[1] = "java/lang/Integer";
        valueCache[2] = "";
        valueCache[3] = "";
        valueCache[4] = "";
    }

    /**
     * The decoded text has three parts separated by char code 8: a base-36 key for the owning
     * class, the field name, and a base-36 key for the field type. Keys like "zz" parse to 1295
     * and go back through resolveClass. Each class is searched in its own fields, then depth-first
     * through its interfaces, and then the search moves to its superclass. The Field found
     * replaces the String in the slot.
     */
    private static Field resolveField(final long n) {
        final int decodeIndex = decodeIndex(n);
        Field declaredField = null;
        if (valueCache[decodeIndex] instanceof String) {
            final String s = EventNode.nameCache[decodeIndex];
            int n2 = s.indexOf(8);
            final Class clazz = resolveClass(Long.parseLong(s.substring(0, n2), 36));
            final int n3 = n2 + 1;
            n2 = s.indexOf(8, n3);
            final String substring = s.substring(n3, n2);
            final int n4 = n2 + 1;
            final Class<?> class1 = resolveClass(Long.parseLong(s.substring(n4), 36));
            Class clazz2 = clazz;
            while (true) {
                declaredField = findDeclaredField(clazz2, substring, class1);
                if (declaredField != null) {
                    valueCache[decodeIndex] = declaredField;
                    return declaredField;
                }
                final Class<?>[] interfaces = clazz2.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        declaredField = findFieldInInterfaces(interfaces[i], substring, class1);
                        if (declaredField != null) {
                            valueCache[decodeIndex] = declaredField;
                            return declaredField;
                        }
                    }
                }
                // Object's own fields and interfaces have been searched by this point, so reaching
                // it means the field does not exist; the message names owner, type and field.
                if (clazz2.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(clazz.getName());
                    sb.append(' ').append(class1.getName()).append(' ').append(substring);
                    throw new RuntimeException(sb.toString());
                }
                clazz2 = clazz2.getSuperclass();
                // When there is no superclass, the search goes on from the class given by a fixed
                // key.
                if (clazz2 == null) {
                    clazz2 = resolveClass(243624882835034L);
                }
            }
        }
        declaredField = (Field)valueCache[decodeIndex];
        return declaredField;
    }

    /**
     * The type must be the identical Class object, so a field whose type is a subclass or
     * superclass of the requested type does not match.
     */
    private static Field findDeclaredField(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Depth-first through super-interfaces; the first match found wins.
     */
    private static Field findFieldInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInInterfaces = findFieldInInterfaces(interfaces[i], s, clazz2);
                if (fieldInInterfaces != null) {
                    return fieldInInterfaces;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text is an owner key, the name, then type keys, with each part ended by char
     * code 8. The last type is the return type and the others are parameter types. Example: owner,
     * name, P1, P2, R gives three type keys and two parameters. Each class up the superclass chain
     * is searched first by its own declared methods. Then the interfaces of each class in that
     * chain are searched. The Method found replaces the String in the slot.
     */
    private static Method resolveMethod(final long n) {
        final int decodeIndex = decodeIndex(n);
        Method declaredMethod = null;
        if (valueCache[decodeIndex] instanceof String) {
            final String s = EventNode.nameCache[decodeIndex];
            int n2 = s.indexOf(8);
            final Class<?> clazz = resolveClass(Long.parseLong(s.substring(0, n2), 36));
            final int n3 = n2 + 1;
            n2 = s.indexOf(8, n3);
            final String substring = s.substring(n3, n2);
            int n4 = -1;
            int n5 = n2;
            // Counts separators after the name, which gives the number of type keys, since each
            // key ends with a separator.
            do {
                ++n4;
                ++n5;
            } while ((n5 = s.indexOf(8, n5)) > -1);
            final int n6 = n4 - 1;
            final Class[] array = new Class[n6];
            Class<?> classCache = null;
            int n7 = n2 + 1;
            // Resolves every type key in order; the last one resolved stays in classCache as the
            // return type.
            for (int i = 0; i < n4; ++i) {
                final int n8 = s.indexOf(8, n7);
                classCache = resolveClass(Long.parseLong(s.substring(n7, n8), 36));
                if (i < n6) {
                    array[i] = classCache;
                }
                n7 = n8 + 1;
            }
            Class clazz2 = clazz;
            while (true) {
                declaredMethod = findDeclaredMethod(clazz2, substring, classCache, n6, array);
                if (declaredMethod != null) {
                    valueCache[decodeIndex] = declaredMethod;
                    return declaredMethod;
                }
                if (clazz2.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz2 = clazz2.getSuperclass();
                if (clazz2 == null) {
                    resolveClass(243624882835034L);
                    break;
                }
            }
            Class clazz3 = clazz;
            while (true) {
                final Class<?>[] interfaces = clazz3.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        declaredMethod = findMethodInInterfaces(interfaces[j], substring, classCache, n6, array);
                        if (declaredMethod != null) {
                            valueCache[decodeIndex] = declaredMethod;
                            return declaredMethod;
                        }
                    }
                }
                if (clazz3.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz3 = clazz3.getSuperclass();
                if (clazz3 == null) {
                    clazz3 = resolveClass(243624882835034L);
                }
            }
            // Reached only when both searches fail; the message lists owner, return type, name and
            // parameter types.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ');
            sb.append(classCache.getName()).append(' ').append(substring).append('(');
            for (int k = 0; k < n6; ++k) {
                sb.append(array[k].getName());
                if (k + 1 < n6) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        declaredMethod = (Method)valueCache[decodeIndex];
        return declaredMethod;
    }

    /**
     * A match needs the same name, the identical return type, the same parameter count and
     * identical parameter types in order; the inner loop stops at the first parameter that
     * differs.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class<?> clazz2, final int n, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(s) && declaredMethods[i].getReturnType() == clazz2) {
                final Class<?>[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length != n) {
                    continue;
                }
                int n2;
                for (n2 = 0; n2 < n && parameterTypes[n2] == array[n2]; ++n2) {}
                if (n2 != n) {
                    continue;
                }
                return declaredMethods[i];
            }
        }
        return null;
    }

    /**
     * Same depth-first order as the field search through interfaces.
     */
    private static Method findMethodInInterfaces(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInInterfaces = findMethodInInterfaces(interfaces[i], s, clazz2, n, array);
                if (methodInInterfaces != null) {
                    return methodInInterfaces;
                }
            }
        }
        return null;
    }

    /**
     * The call site passes the key as its last argument. The built handle is installed on the
     * site, cast to the site's type, so later calls go straight to the target. This first call is
     * completed by spreading the collected arguments, key included, into the handle.
     */
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle handle = createHandle(lookup, mutableCallSite, s, methodType, ((Long)array[array.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return (Object)handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // The first character of the call name selects field access or the kind of method lookup.
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (char1 != '\u00ce' && char1 != 'b' && char1 != '\u00e7' && char1 != 'i') {
                method = resolveMethod(n);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == '\u00d5') {
                    methodHandle = lookup.findVirtual(declaringClass, name, methodType2);
                }
                else if (char1 == 'U') {
                    methodHandle = lookup.findStatic(declaringClass, name, methodType2);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, methodType2, declaringClass);
                }
            }
            else {
                field = resolveField(n);
                final Class<?> declaringClass2 = field.getDeclaringClass();
                final String name2 = field.getName();
                final Class<?> type2 = field.getType();
                if (char1 == '\u00ce') {
                    methodHandle = lookup.findGetter(declaringClass2, name2, type2);
                }
                else if (char1 == 'b') {
                    methodHandle = lookup.findSetter(declaringClass2, name2, type2);
                }
                else if (char1 == '\u00e7') {
                    methodHandle = lookup.findStaticGetter(declaringClass2, name2, type2);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass2, name2, type2);
                }
            }
            // Adds a trailing long parameter so the handle accepts and ignores the key argument
            // and matches the call site's type.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            // The wrapped message names the exception class, whichever member was resolved or "
            // null ", and the original exception text.
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            sb.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The site starts with the handle from invokerHandle, with lookup, site, name and type bound
     * in front and the site's own arguments collected into an Object array. Its first call
     * therefore relinks the site through setTarget.
     */
    private static CallSite bootstrapLink(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception cause) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), cause);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, checked ones included, leave without being
     * declared; callers write throw before it only to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Cell 0 caches the lookup outcome; a failure is stored as a LinkageError and thrown again on
     * every later call instead of looking up again.
     */
    private static MethodHandle invokerHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(EventNode.class, "", invokerType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(0, null, CallLinkage.failure(ex));
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle)callLinkage.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Links a call site once through cell 1 and the bootstrap handle, then calls it with exactly
     * int and long to get a String; attachHandlers uses it for its error message. Throwables from
     * the call escape unchanged.
     */
    private static String messageSite(final int n, final long n2) {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", messageSiteType()), null);
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(1, null, error);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallLinkage.propagate(t);
        }
    }

    /**
     * Cell 2 caches a handle with bootstrapLink's shape: Lookup, String and MethodType in,
     * CallSite out.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(EventNode.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)callLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType messageSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Set-once cache cells, each holding either a value or the LinkageError that replaced it.
     */
    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell, so concurrent first callers all get
         * whichever entry won.
         */
        static CallLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, linkageError));
            return CallLinkage.cells.get(n);
        }
        
        /**
         * A cell holding an error throws it on every call, so a failed link keeps failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap handle with lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type, the third argument. Errors pass through; any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object link(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise access,
         * missing-method and missing-field failures map to their matching errors, and anything
         * else becomes IncompatibleClassChangeError. The cause is set to the original cause, or to
         * the exception when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                cause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(ex.getMessage());
            }
            cause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return cause;
        }
        
        static <T extends Throwable> RuntimeException propagate(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // One cell each for the invoker handle, the message call site and the bootstrap
            // handle.
            cells = new AtomicReferenceArray<CallLinkage>(3);
        }
    }
}
