/*
 * Keeps the nine hotbar slots filled according to configured slot rules. Each tick it picks the
 * best matching stack for one slot and queues click actions, which then run one per tick after a
 * configurable delay. An idle/sorting choice plus a pause flag decide when work may happen, when
 * the module turns itself off, and when a binding flag is toggled before work starts. The queue,
 * timer, locked-slot list and the resetPending, abortPending and clickedLast flags are shared by
 * onTick, onReset, onStop and abortSort, and each of these clears some of them. The static half
 * resolves string constants, classes, methods and fields lazily: call sites are linked once,
 * encoded table entries are decoded and replaced by resolved objects, and each handle or linkage
 * error is cached in a LinkageCell slot.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoSorter extends Module {

    /**
     * Slot rules for the hotbar; onTick plans work only when this list holds exactly nine entries,
     * entry i governing hotbar slot i.
     */
    private final ListProperty hotbarSlots;
    /**
     * Its value is truncated with intValue and passed to clickTimer.hasElapsed, so it sets the
     * minimum gap between two queued clicks.
     */
    private final BoundedSlider clickDelay = BoundedSlider.create(this, decodeString0(5462, 307010591265369L), decodeString1(5463, 307010591265369L), "", 0.0, 110.0, 300.0);
    /**
     * Clicks waiting to run in FIFO order; onTick runs at most one per tick, and no new slot is
     * planned while any remain.
     */
    private final Queue<DeferredAction2> pendingClicks = new ConcurrentLinkedQueue<>();
    private final Stopwatch2 clickTimer = new Stopwatch2();
    /**
     * Keyed by the runtime class of a rule's value, so one comparator instance can serve several
     * keys.
     */
    private final HashMap<Class, Comparator> comparators = new HashMap<>();
    /**
     * Slot numbers claimed during the current run; the candidate searches skip them. Busy ticks,
     * reset, stop and abort all clear the list.
     */
    private final List<Integer> lockedSlots = new ArrayList<>();

    private final SettingsModule idleState = new SettingsModule(decodeString2(5464, 307010591265369L));
    private final SettingsModule sortingState = new SettingsModule(decodeString3(5465, 307010591265369L));
    /**
     * Passing idleState twice makes it both the default and one of the two choices; the rule added
     * in the constructor links pauseFlag to sortingState.
     */
    private final ChoiceGroup stateMachine = ChoiceGroup.create(this, decodeString4(5466, 307010591265369L), idleState, idleState, sortingState);
    private final BooleanOption pauseFlag = BooleanOption.create(this, decodeString5(5467, 307010591265369L), true);

    public AutoSorter() {
        // hotbarSlots is assigned here, not at its declaration, so it exists before it is passed
        // to addSettings.
        super(Strings.get(5460), -6656, Category.SECONDARY, Strings.get(5461));

        hotbarSlots = ListProperty.create(this, decodeString6(5468, 307010591265369L));
        stateMachine.addRule(pauseFlag, sortingState);
        addSettings(stateMachine, pauseFlag, clickDelay, hotbarSlots);
        // Fills the comparator map; findSwapTarget can only rank candidates after this has run.
        registerSorters();
    }

    /**
     * True only while the module is enabled and clicks are queued, and then only if the pause flag
     * is set or the world reports itself available.
     */
    public boolean hasPendingWork() {
        return isEnabled() && pendingClicks.size() > 0 &&
                (pauseFlag.getAngle() || PlayerState.getWorld().isAvailable());
    }

    /**
     * One instance per sorter type is shared between its keys, e.g. a single ChestSorter answers
     * for both chest keys.
     */
    private void registerSorters() {
        ChestSorter chestSorter = new ChestSorter(this);
        ValueComparator valueComparator = new ValueComparator(this);
        ValueComparator3 valueComparator3 = new ValueComparator3(this);
        QuickMoveSorter quickMoveSorter = new QuickMoveSorter(this);
        ThrowSorter throwSorter = new ThrowSorter(this);

        comparators.put(LinkedStrings.CHEST_SORTED, chestSorter);
        comparators.put(LinkedStrings.CHEST_SORTED_SECOND, chestSorter);

        comparators.put(LinkedStrings.VALUE_SORTED, valueComparator);
        comparators.put(LinkedStrings.VALUE_SORTED_SECOND, valueComparator);

        comparators.put(LinkedStrings.VALUE3_SORTED, valueComparator3);

        comparators.put(LinkedStrings.QUICK_MOVE_SORTED, quickMoveSorter);

        comparators.put(LinkedStrings.THROW_SORTED, throwSorter);
    }

    /**
     * An empty slot counts as not movable, so onTick chooses SWAP rather than MOVE for it.
     */
    private boolean isMovable(InventoryHandle sortable) {
        ObjectHandle wrapper = sortable.getItem();
        if (wrapper.hasItem())
            return wrapper.getItem().isMovable();
        return false;
    }

    /**
     * Hotbar slot i lives at container index 36 + i. Example: if indices 36 and 37 hold items and
     * 38 is empty, only slot 2 is active; with no empty hotbar slot, every slot is inactive.
     */
    private boolean isActiveSlot(int slot) {
        ListHandle container;
        if (PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY_SCREEN))
            container = new Display2(PlayerState.getWorld().unwrap()).getSize();
        else container = PlayerState.getSettings().getSlots();

        // the first empty hotbar slot decides which slot counts as active
        for (int i = 0; i < 9; i++)
            if (container.getItem(36 + i).getItem().isEmpty())
                return slot == i;
        return false;
    }

    /**
     * Returns the stack that should go into target, target itself when it already fits, or null
     * when nothing matches or target already ties with the best candidate.
     */
    private InventoryHandle findSwapTarget(InventoryHandle target, PanelSettings match) {
        ListHandle container;
        if (PlayerState.getWorld().isOpen(LinkedStrings.INVENTORY_SCREEN))
            container = new Display2(PlayerState.getWorld().unwrap()).getSize();
        else container = PlayerState.getSettings().getSlots();

        List<InventoryHandle> validCandidates = new ArrayList<>();
        // The target is added first and is never filtered by lockedSlots, so a slot already locked
        // in this run can still be chosen for itself.
        if (match.matchesStack(target.getItem()))
            validCandidates.add(target);
        // Other matching slots are added only once each and only if they are unlocked.
        for (InventoryHandle invItem : container.getItems()) {
            if (match.matchesStack(invItem.getItem())
                    && !lockedSlots.contains(invItem.getSlot())
                    && !validCandidates.contains(invItem))
                validCandidates.add(invItem);
        }

        if (!validCandidates.isEmpty()) {
            // Candidates are ranked only when the rule is visible and a comparator exists for its
            // value class; otherwise the first candidate in scan order wins.
            if (match.isVisible()) {
                Class type = match.getItem().getValue().getClass();
                if (comparators.containsKey(type)) {
                    Comparator comparator = comparators.get(type);
                    validCandidates.sort(comparator);
                    // Sorting ascending then reversing puts the highest-ranked stack first.
                    // Example: target ranks 3 and slot 10 ranks 5, so slot 10 comes first,
                    // compares unequal to target and is returned.
                    Collections.reverse(validCandidates);

                    // When the target matches and ties with the best candidate, moving anything
                    // would gain nothing, so null tells onTick to skip this slot.
                    if (match.matchesStack(target.getItem()) &&
                            comparator.compare(validCandidates.get(0), target) == 0)
                        return null;
                }
                return validCandidates.get(0);
            } else {
                return validCandidates.get(0);
            }
        }

        return null;
    }

    /**
     * Lists every unlocked, non-empty matching stack from index 9 up, which onTick uses to top up
     * a partial hotbar stack; an empty target yields an empty list.
     */
    private List<InventoryHandle> findMergeTargets(ListHandle container, InventoryHandle target, PanelSettings match) {
        List<InventoryHandle> inventory = container.getItems();
        List<InventoryHandle> validCandidates = new ArrayList<>();
        if (target.getItem().hasItem()) {
            for (int i = 9; i < inventory.size(); i++) {
                InventoryHandle slot = container.getItem(i);
                ObjectHandle wrapper = slot.getItem();

                if (wrapper.hasItem()) {
                    if (match.matchesStack(wrapper)) {
                        // The loop index is checked against lockedSlots here, not the slot's own
                        // number.
                        if (!lockedSlots.contains(i))
                            validCandidates.add(slot);
                    }
                }
            }
        }
        return validCandidates;
    }

    /**
     * Used by abortSort to put down a carried stack: it works only while the CONTAINER_SCREEN
     * check is true and returns false when indices 9 to 35 hold no empty slot.
     */
    private boolean tryShiftFromContainer() {
        Counter world = PlayerState.getWorld();
        if (world.isOpen(LinkedStrings.CONTAINER_SCREEN)) {
            Display2 container = new Display2(world.unwrap());
            ListHandle contents = container.getSize();
            // drop the carried stack into the first empty inventory slot
            for (int i = 9; i < 36; i++) {
                InventoryHandle slot = contents.getItem(i);
                if (slot.getItem().isEmpty()) {
                    // A plain CLICK with button 0 on the empty slot, queued like any other click
                    // so the delay still applies.
                    new ClickAction(ClickType.CLICK, i, 0).enqueueClicks(contents.getSize(), pendingClicks);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parallel tables indexed by the top bits of a descriptor: bootstrapArgs first holds encoded
     * text and is later replaced by the resolved Class, Method or Field.
     */
    private static final Object[] bootstrapArgs = new Object[5];
    /**
     * Holds the decoded text for each index; a preset entry makes decodeNameIndex skip decoding
     * for that index.
     */
    private static final String[] bootstrapNames = new String[5];

    static {
        // Must run before any lookup, because a null bootstrapArgs entry would fail the instanceof
        // checks in the resolvers.
        initTables();
    }

    private static void initTables() {
        bootstrapArgs[0] = "";
        bootstrapArgs[1] = int.class;
        // Entry 1 is preset: its name is non-null and its arg is already int.class, so
        // resolveClass returns int.class without loading anything.
        bootstrapNames[1] = "java/lang/Integer";
        bootstrapArgs[2] = "";
        bootstrapArgs[3] = "";
        bootstrapArgs[4] = "";
    }

    // XOR-decodes the table entry selected by the descriptor, using a key derived from its low bits
    private static int decodeNameIndex(long descriptor) {
        // The top 18 bits select the entry, so a descriptor whose index is 5 or more would fall
        // outside the five-entry tables.
        int index = (int) (descriptor >>> 46);
        if (bootstrapNames[index] != null)
            return index;
        Object value = bootstrapArgs[index];
        if (!(value instanceof String))
            return index;

        int base;

        // Bits 42 to 47 select a base value; each base is subtracted from all six key digits
        // below.
        switch ((int) ((descriptor >>> 42) & 63)) {
            case 0: base = 53; break;
            case 1: base = 33; break;
            case 2: base = 62; break;
            case 3: base = 35; break;
            case 4: base = 59; break;
            case 5: base = 7; break;
            case 6: base = 4; break;
            case 7: base = 27; break;
            case 8: base = 21; break;
            case 9: base = 29; break;
            case 10: base = 3; break;
            case 11: base = 34; break;
            case 12: base = 38; break;
            case 13: base = 41; break;
            case 14: base = 28; break;
            case 15: base = 18; break;
            case 16: base = 46; break;
            case 17: base = 9; break;
            case 18: base = 43; break;
            case 19: base = 1; break;
            case 20: base = 25; break;
            case 21: base = 10; break;
            case 22: base = 15; break;
            case 23: base = 61; break;
            case 24: base = 30; break;
            case 25: base = 17; break;
            case 26: base = 63; break;
            case 27: base = 14; break;
            case 28: base = 11; break;
            case 29: base = 57; break;
            case 30: base = 20; break;
            case 31: base = 13; break;
            case 32: base = 47; break;
            case 33: base = 55; break;
            case 34: base = 44; break;
            case 35: base = 6; break;
            case 36: base = 23; break;
            case 37: base = 32; break;
            case 38: base = 54; break;
            case 39: base = 0; break;
            case 40: base = 39; break;
            case 41: base = 60; break;
            case 42: base = 8; break;
            case 43: base = 19; break;
            case 44: base = 56; break;
            case 45: base = 36; break;
            case 46: base = 37; break;
            case 47: base = 22; break;
            case 48: base = 50; break;
            case 49: base = 31; break;
            case 50: base = 2; break;
            case 51: base = 45; break;
            case 52: base = 5; break;
            case 53: base = 51; break;
            case 54: base = 49; break;
            case 55: base = 24; break;
            case 56: base = 52; break;
            case 57: base = 40; break;
            case 58: base = 48; break;
            case 59: base = 58; break;
            case 60: base = 16; break;
            case 61: base = 26; break;
            case 62: base = 12; break;
            default: base = 42;
        }

        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            // The low 42 bits give six 7-bit digits, highest first. A digit below the base wraps
            // by adding 128, e.g. digit 10 with base 20 gives key 118.
            int digit = (int) (descriptor >>> (7 * (5 - i)) & 127);
            int keyValue = digit - base;
            if (keyValue < 0)
                keyValue += 128;
            keys[i] = keyValue;
        }

        char[] chars = ((String) value).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Keys repeat every six characters.
            int key = keys[i % keys.length];
            // A zero key ends decoding, leaving the remaining characters unchanged.
            if (key == 0)
                break;
            chars[i] ^= key;
        }
        // Caching the decoded text makes later calls for this index return early.
        bootstrapNames[index] = new String(chars);
        return index;
    }

    /**
     * Links its call site once and stores it in cell 0, then calls the site's target with (index,
     * descriptor). A LinkageError during linking is cached and rethrown on every later call; other
     * failures are rethrown unchecked.
     */
    private static String decodeString0(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Returns the cached Class when the entry is resolved; otherwise loads the class by its
     * decoded name and stores it back. Any load failure becomes a RuntimeException carrying only
     * the original message text.
     */
    private static Class resolveClass(long descriptor) {
        Object slot = null;
        int index = decodeNameIndex(descriptor);
        slot = bootstrapArgs[index];
        Class resolved;
        try {
            if (slot instanceof String) {
                String typeName = bootstrapNames[index];
                resolved = Class.forName(typeName);
                bootstrapArgs[index] = resolved;
                return resolved;
            }
        } catch (Exception error) {
            throw new RuntimeException(error.toString());
        }
        resolved = (Class) slot;
        return resolved;
    }

    /**
     * Checks only this class's own methods and requires identical return and parameter classes, so
     * boxed and primitive types never match each other. Returns the first hit in
     * getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name))
                continue;
            if (method.getReturnType() != returnType)
                continue;

            Class[] methodParams = method.getParameterTypes();
            if (methodParams.length != paramCount)
                continue;

            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (methodParams[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (match)
                return method;
        }
        return null;
    }

    /**
     * Searches the class, then its superinterfaces depth-first in declaration order, returning the
     * first match or null.
     */
    private static Method findInheritedMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (result != null)
            return result;
        Class[] superInterfaces = clazz.getInterfaces();
        if (superInterfaces != null)
            for (int i = 0; i < superInterfaces.length; i++) {
                result = findInheritedMethod(superInterfaces[i], name, returnType, paramCount, paramTypes);
                if (result != null)
                    return result;
            }
        return null;
    }

    /**
     * The name must match and the type must be the identical Class; returns null if no field
     * qualifies.
     */
    private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name))
                continue;
            if (field.getType() == fieldType)
                return field;
        }
        return null;
    }

    /**
     * Same depth-first interface walk as findInheritedMethod, applied to fields.
     */
    private static Field findInheritedField(Class clazz, String name, Class fieldType) {
        Field result = findDeclaredField(clazz, name, fieldType);
        if (result != null)
            return result;
        Class[] superInterfaces = clazz.getInterfaces();
        if (superInterfaces != null)
            for (int i = 0; i < superInterfaces.length; i++) {
                result = findInheritedField(superInterfaces[i], name, fieldType);
                if (result != null)
                    return result;
            }
        return null;
    }

    // entry layout: owner, name, parameter types..., return type, each terminated by '\b'
    private static Method resolveMethod(long descriptor) {
        int index = decodeNameIndex(descriptor);
        Object slot = bootstrapArgs[index];
        if (!(slot instanceof String))
            return (Method) slot;
        String encoded = bootstrapNames[index];

        int pos = encoded.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(encoded.substring(0, pos), 36));
        int nameStart = pos + 1;
        int nameEnd = encoded.indexOf('\b', nameStart);
        String methodName = encoded.substring(nameStart, nameEnd);

        // Counts the terminators after the name. Example: owner, name, then segments x, y, z gives
        // count 3, so two parameters and return type z.
        int count = -1;
        int searchPos = nameEnd;
        do {
            count++;
            searchPos++;
        } while ((searchPos = encoded.indexOf('\b', searchPos)) > -1);
        // The last segment is always the return type, so parameters number one fewer.
        int paramCount = count - 1;
        Class[] paramTypes = new Class[paramCount];
        Class returnType = null;

        int typeStart = nameEnd + 1;
        for (int i = 0; i < count; i++) {
            int typeEnd = encoded.indexOf('\b', typeStart);
            long packedId = Long.parseLong(encoded.substring(typeStart, typeEnd), 36);
            // After the loop this variable holds the last resolved type, the return type.
            returnType = resolveClass(packedId);
            if (i < paramCount)
                paramTypes[i] = returnType;
            typeStart = typeEnd + 1;
        }

        Class current = owner;
        while (true) {
            // First pass: declared methods of the owner and each superclass, stopping at
            // java.lang.Object.
            Method result = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
            if (result != null) {
                bootstrapArgs[index] = result;
                return result;
            }
            if (current.getName().equals("java.lang.Object"))
                break;
            current = current.getSuperclass();
            if (current == null) {
                // Once getSuperclass gives null, a fixed descriptor is resolved and the class walk
                // ends.
                resolveClass(269298680291672L);
                break;
            }
        }

        // Second pass: the interfaces of each class in the same chain, searched depth-first.
        current = owner;
        while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null)
                for (int i = 0; i < interfaces.length; i++) {
                    Method iResult = findInheritedMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                    if (iResult != null) {
                        bootstrapArgs[index] = iResult;
                        return iResult;
                    }
                }
            if (current.getName().equals("java.lang.Object"))
                break;
            current = current.getSuperclass();
            if (current == null)
                current = resolveClass(269298680291672L);
        }

        // The message lists owner, return type, name and parameter types, so a failed lookup shows
        // the full signature it searched for.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (i < paramCount) {
            sb.append(paramTypes[i].getName());
            if (++i < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    // entry layout: owner '\b' name '\b' field type
    private static Field resolveField(long descriptor) {
        int index = decodeNameIndex(descriptor);
        Object slot = bootstrapArgs[index];
        if (!(slot instanceof String))
            return (Field) slot;
        String encoded = bootstrapNames[index];

        int pos = encoded.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(encoded.substring(0, pos), 36));
        int nameStart = pos + 1;
        int nameEnd = encoded.indexOf('\b', nameStart);
        String fieldName = encoded.substring(nameStart, nameEnd);
        int typeStart = nameEnd + 1;
        // No terminator follows the type here, so the substring runs to the end.
        Class fieldType = resolveClass(Long.parseLong(encoded.substring(typeStart), 36));

        Class current = owner;
        while (true) {
            Field result = findDeclaredField(current, fieldName, fieldType);
            if (result != null) {
                bootstrapArgs[index] = result;
                return result;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null)
                for (int i = 0; i < interfaces.length; i++) {
                    Field iResult = findInheritedField(interfaces[i], fieldName, fieldType);
                    if (iResult != null) {
                        bootstrapArgs[index] = iResult;
                        return iResult;
                    }
                }
            if (current.getName().equals("java.lang.Object"))
                break;
            current = current.getSuperclass();
            if (current == null)
                current = resolveClass(269298680291672L);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
    }

    /**
     * The first character of key picks the handle kind: 'K' and 'L' are instance getter and
     * setter, codes 164 and 197 are static getter and setter, 170 gives findVirtual, 232 gives
     * findStatic, and any other code gives findSpecial.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String key, MethodType type, long descriptor) {
        char opcode = key.charAt(0);
        Method targetMethod = null;
        Field targetField = null;
        MethodHandle handle = null;

        try {
            if (opcode == 'K' || opcode == 'L' || opcode == 164 || opcode == 197) {
                targetField = resolveField(descriptor);
                Class declaringClass = targetField.getDeclaringClass();
                String fieldName = targetField.getName();
                Class fieldType = targetField.getType();

                if (opcode == 'K') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (opcode == 'L') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (opcode == 164) {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                targetMethod = resolveMethod(descriptor);
                Class declaringClass = targetMethod.getDeclaringClass();
                String methodName = targetMethod.getName();
                MethodType methodType = MethodType.methodType(targetMethod.getReturnType(), targetMethod.getParameterTypes());

                if (opcode == 170) {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (opcode == 232) {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    // The declaring class is passed as the special caller, which the lookup must
                    // be allowed to use.
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }

            // Call sites carry the descriptor as a trailing long; dropping that position makes the
            // handle accept and ignore it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception error) {
            // The error text names the field or method when one was resolved, else " null ",
            // followed by the original error.
            StringBuilder message = new StringBuilder();
            message.append(error.getClass().getName()).append(" : ")
                    .append(targetField != null ? targetField.toString()
                            : targetMethod != null ? targetMethod.toString() : " null ")
                    .append(" : ").append(error.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * The first target gathers all arguments into an Object[] and calls the invoker with lookup,
     * site, key and type already bound, so the first call on the site resolves it.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String key, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle resolver = MethodHandles.insertArguments(invokerHandle().
                    asCollector(Object[].class, type.parameterCount()), 0, lookup, cs, key, type);
            // explicitCastArguments fits the Object-returning collector to the site's exact type.
            cs.setTarget(MethodHandles.explicitCastArguments(resolver, type));
            return cs;
        } catch (Exception error) {
            throw new RuntimeException(
                    new StringBuilder()
                            .append("" + " : ").append(key).append(" : ").append(type.toString())
                            .toString(), error);
        }
    }

    /**
     * The last argument must be the Long descriptor. Relinking the site means later calls go
     * straight to the resolved member; this first call is forwarded by spreading the array back
     * out.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, key, type, (Long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * T is inferred as RuntimeException at the call sites and the cast is erased, so checked
     * exceptions pass through unwrapped; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    @Override
    public void onReset() {
        // In idle state the next eligible tick toggles the binding flag first; in sorting state it
        // does not.
        if (stateMachine.getAngle() == idleState) {
            resetPending = true;
            abortPending = false;
        } else {
            resetPending = false;
            abortPending = false;
        }
        pendingClicks.clear();
        clickTimer.reset();
        lockedSlots.clear();
    }

    /**
     * Starts true, so the first tick after construction can take the toggle branch in onTick.
     */
    private boolean resetPending = true;
    private boolean abortPending;
    /**
     * Set after a queued click runs and cleared only in abortSort; in sorting state with the pause
     * flag it marks that a run has done something and may end.
     */
    private boolean clickedLast = false;

    @Override
    public void onTick(PlayerEvent event) {
        // While another listed module is busy or the renderer check holds, all planned work is
        // dropped, so no stale clicks run once they are done.
        if (AppController2.instance.getModules().getModule(InventoryGuard.class).isBusy() ||
                AppController2.instance.getModules().getModule(AutoPlayer.class).isBusy() ||
                AppController2.instance.getModules().getModule(TargetController.class).isBusy() ||
                AppController2.instance.getRenderer().isValid()) {
            pendingClicks.clear();
            clickTimer.reset();
            lockedSlots.clear();
            return;
        }

        // Returns without clearing anything, so queued clicks simply wait.
        if (PlayerState.getSettings().getInteraction().isActive())
            return;

        // A pending abort is handled before any planning, and the tick ends there.
        if (abortPending) {
            abortSort();
            return;
        }

        Counter world = PlayerState.getWorld();

        if (world.isOpen(LinkedStrings.INVENTORY_SCREEN)) {
            // In sorting state the inventory screen blocks work unless the pause flag is set.
            if (stateMachine.getAngle() == sortingState && !pauseFlag.getAngle())
                return;
        }

        if (!world.isOpen(LinkedStrings.CONTAINER_SCREEN)) {
            // Outside the CONTAINER_SCREEN check, idle state never reaches planning: it either
            // toggles the binding flag while resetPending is set or turns the module off.
            if (stateMachine.getAngle() == idleState || (pauseFlag.getAngle() && resetPending)) {
                if (resetPending) {
                    // resetPending is cleared only below, which this branch returns before
                    // reaching, so the toggle repeats on each such tick.
                    int acquired = PlayerState.getBlockState().getBinding().getState();
                    FlagAccessor2.setFlag(acquired, true);
                    FlagAccessor2.clearFlag(acquired);
                    FlagAccessor2.setFlag(acquired, false);
                } else if (stateMachine.getAngle() == idleState)
                    setEnabled(false);
                return;
            }
        }

        // Reaching here means work may proceed, so both pending flags are dropped.
        resetPending = false;
        abortPending = false;

        if (pendingClicks.size() > 0) {
            // At most one click runs per tick, and only after the delay; the timer restarts after
            // each click.
            if (clickTimer.hasElapsed(clickDelay.getAngle().intValue())) {
                pendingClicks.poll().run();
                clickTimer.reset();
                clickedLast = true;
            }
            // No new slot is planned until every click already queued has run.
            return;
        }

        boolean foundWork = false;
        ListHandle container;
        if (world.isOpen(LinkedStrings.CONTAINER_SCREEN))
            container = new Display2(world.unwrap()).getSize();
        else container = PlayerState.getSettings().getSlots();

        List<PanelSettings> entries = hotbarSlots.getAngle();
        // Any other list size skips planning, leaving foundWork false.
        if (entries.size() == 9)
            for (int i = 0; i < 9; i++) {
                PanelSettings match = entries.get(i);

                int barSlot = 36 + i;
                InventoryHandle currentItem = container.getItem(barSlot);
                InventoryHandle sourceItem = findSwapTarget(currentItem, match);

                if (sourceItem == null)
                    continue;
                ObjectHandle currentWrapper = currentItem.getItem();
                ObjectHandle sourceWrapper = sourceItem.getItem();

                // The slot already holds the chosen stack, so it is locked and only a top-up from
                // a matching partial stack is considered.
                if (sourceItem.equals(currentItem)) {
                    lockedSlots.add(barSlot);
                    // slot already holds the right item; top up a partial stack if possible
                    if (currentWrapper.hasItem() && currentWrapper.getCount() < currentWrapper.getMaxCount()) {
                        List<InventoryHandle> mergeTargets = findMergeTargets(container, currentItem, match);
                        if (!mergeTargets.isEmpty())
                            sourceItem = mergeTargets.get(0);
                    }
                }
                // Still the same slot means neither a swap nor a top-up is needed.
                if (sourceItem.equals(currentItem))
                    continue;

                // With the pause flag and no container screen, nothing is queued; resetPending
                // makes the next tick take the toggle branch instead.
                if (pauseFlag.getAngle() && !world.isOpen(LinkedStrings.CONTAINER_SCREEN)) {
                    resetPending = true;
                    abortPending = false;

                    return;
                }

                // Both slots are locked, so later planning in this run cannot move them again.
                lockedSlots.add(barSlot);
                lockedSlots.add(sourceItem.getSlot());

                int leftover = 0;
                // The current stack's maximum count is added, not its actual count.
                if (currentWrapper.hasItem())
                    leftover += currentWrapper.getMaxCount();

                boolean empty = !isMovable(currentItem);
                boolean slotActive = isActiveSlot(i);
                // Shift-click is used only when this hotbar slot is active and the source lies
                // below index 36. Example: active slot with source 20 gives SHIFTCLICK; source 40
                // gives SWAP if the current slot is empty, else MOVE.
                boolean shift = slotActive && sourceItem.getSlot() < 36;

                ClickType type = shift ? ClickType.SHIFTCLICK : empty ? ClickType.SWAP : ClickType.MOVE;
                ClickAction a = new ClickAction(type, sourceItem.getSlot(), barSlot);
                a.enqueueClicks(container.getSize(), pendingClicks);

                // Example: current max 64 plus a source count of 10 gives 74 > 64, so a second
                // CLICK is queued; with an empty current slot, 0 + 10 stays within 64 and none is
                // queued.
                if (leftover + sourceWrapper.getCount() > sourceWrapper.getMaxCount()) {
                    ClickAction b = new ClickAction(ClickType.CLICK, sourceItem.getSlot(), barSlot);
                    b.enqueueClicks(container.getSize(), pendingClicks);
                }

                foundWork = true;
                // Only one slot is planned per tick; the rest wait until the queue drains.
                break;
            }

        // Nothing left to do in idle state, so the next tick aborts and turns the module off.
        if (!foundWork && stateMachine.getAngle() == idleState) {
            abortPending = true;
            clickTimer.reset();
        }

        // In sorting state with the pause flag, once some click has run and the queue is empty,
        // the next tick ends the run.
        if (clickedLast && stateMachine.getAngle() == sortingState && pauseFlag.getAngle() && pendingClicks.isEmpty())
            abortPending = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unlike onReset, resetPending is left false here in both states.
        resetPending = false;
        abortPending = false;
        pendingClicks.clear();
        clickTimer.reset();
        lockedSlots.clear();
    }

    private void abortSort() {
        // A carried stack is put down first; the abort flag is cleared so the queued click runs,
        // and nothing else is reset this time.
        if (PlayerState.getSettings().getHolder().getCarried().hasItem()) {
            if (tryShiftFromContainer()) {
                abortPending = false;
                return;
            }
        }

        if (stateMachine.getAngle() == idleState) {
            setEnabled(false);
        }

        // The screen is closed only when the world reports itself unavailable.
        if (!PlayerState.getWorld().isAvailable()) {
            PlayerState.getSettings().closeScreen();
            abortPending = false;
        }

        pendingClicks.clear();
        clickTimer.reset();
        lockedSlots.clear();
        abortPending = false;
        // Clearing clickedLast lets a new run start without ending at once.
        clickedLast = false;
    }

    @Override
    public boolean isIdle() {
        return stateMachine.getAngle() == idleState;
    }

    /**
     * Caches in cell 1 a static handle on this class with the standard bootstrap shape; a failed
     * reflective lookup is turned into a LinkageError and cached, so it is rethrown on every later
     * call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(AutoSorter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, name and MethodType in, CallSite out: the shape LinkageCell.site invokes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Decoder sites take (int, long) and return String; site checks the linked target against
     * exactly this type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decodeString0 but with cell 2, so each decoder links its own site once.
     */
    private static String decodeString1(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same as decodeString0, using cell 3.
     */
    private static String decodeString2(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same as decodeString0, using cell 4.
     */
    private static String decodeString3(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same as decodeString0, using cell 5.
     */
    private static String decodeString4(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same as decodeString0, using cell 6.
     */
    private static String decodeString5(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same as decodeString0, using cell 7.
     */
    private static String decodeString6(int index, long descriptor) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, descriptor);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Caches in cell 8 the handle that bootstrapSite binds into each new call site, with failures
     * cached as in bootstrapHandle.
     */
    private static MethodHandle invokerHandle() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, MethodHandles.lookup().findStatic(AutoSorter.class, "", invokerType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(8, null, LinkageCell.failure(failure));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches invokeLinked's parameters; bootstrapSite pre-binds the first four and collects the
     * call's own arguments into the Object[].
     */
    private static MethodType invokerType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a value or a LinkageError for one slot of cells; once stored, a slot is never
     * replaced.
     */
    private static final class LinkageCell {

        /**
         * Nine slots, 0 to 8, matching the indices used by the lookup methods above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot and the slot is then re-read, so racing
         * threads all get the first cell stored and any later one is discarded.
         */
        static LinkageCell keep(
                int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

        /**
         * Requires at least two parameters with a Lookup first, then casts the bootstrap result to
         * the class in arguments[2]; Errors pass through and anything else becomes a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The ClassCastException and WrongMethodTypeException thrown here are not Errors, so the
         * catch below wraps them in BootstrapMethodError like any other failure.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the later checks override the
         * IncompatibleClassChangeError default. Example: a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure =
                    new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }
    }

}
