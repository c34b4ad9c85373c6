/*
 * Lays out one row of a profile menu: it draws a label and an icon, and positions child buttons
 * whose visibility switches between a selection mode and a normal mode, driven by GameHud.pending
 * and the host's selected module. The constructor builds the buttons with texts from the
 * decodeString helpers, attaches listener tasks and registers six children. After that, start()
 * positions everything on each call, refresh() restores panel state, and bindPrimary and
 * setPrimaryFrom fill the two right-aligned texts from a module. The static half resolves strings,
 * classes, fields and methods through two slot arrays shared by every resolver, and links call
 * sites lazily through thirteen CallLinkage cells. initStrings runs in the static initializer, so
 * the slot arrays are filled before any decode call reads them.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A ChildWidget built on a ProfileMenu. The same menu is also kept in the private host field, so
 * instance code and the static getHost accessor can reach it.
 */
public class ActionBarWidget extends ChildWidget {

    /**
     * Shown only while GameHud.pending is set. start() then sets its text and places it near the
     * right edge.
     */
    private final Button2 titleLabel;
    /**
     * Shown only in selection mode, where it spans the whole row starting 5 pixels from the left
     * edge.
     */
    private final Button statusLabel;
    /**
     * Used in normal mode when nothing is pending. It is shown when the active sibling has a
     * positive count or when the mouse is over the parent, and hidden otherwise.
     */
    private final Button actionButton;
    /**
     * Shown whenever the row is not in selection mode. Its text depends on whether the host
     * reports itself done.
     */
    private final Button iconButton;
    private String iconName;
    private String labelText;
    /**
     * Drawn in the accent color in normal mode. It starts at 0 and changes only through setCount.
     */
    private int count = 0;
    private ProfileMenu host;
    /**
     * Both module texts start empty at 0.75 scale and are visible only in selection mode.
     * primaryText sits outermost on the right and secondaryText sits to its left.
     */
    private Button2 primaryText = new Button2("", 0.75);
    private Button2 secondaryText = new Button2("", 0.75);

    public ActionBarWidget(ProfileMenu host, String iconName, String labelText) {
        super(host);
        this.host = host;
        this.iconName = iconName;
        this.labelText = labelText;

        // Each decodeStringN helper owns its own CallLinkage cell. The first call to a helper
        // links a call site, and later calls reuse that site.
        titleLabel = new Button2(decodeString0(5229, 283107651757257L));
        actionButton = new Button(decodeString1(5230, 283107651757257L), 0.7);
        statusLabel = new Button(decodeString2(5231, 283107651757257L));
        iconButton = new Button("", 0.3);

        // Each listener task receives this widget, so it can act on the row. The iconButton task
        // also receives the host menu.
        actionButton.addListener(new FlagToggleTask(this));
        actionButton.setLabel(decodeString3(5232, 283107651757257L));

        statusLabel.addListener(new ReleaseTask2(this));

        titleLabel.addListener(new ToggleAction2(this));

        iconButton.addListener(new FlushTask(this, host));
        // primaryText and secondaryText are registered here even though start() keeps them hidden
        // outside selection mode.
        addChildren(titleLabel, statusLabel, actionButton, iconButton, primaryText, secondaryText);
    }

    @Override
    public void addListener(DynamicLinker10 listener) {
    }

    /**
     * If a change is pending, refresh() refreshes all widgets once. It then drops any module
     * selection, switches the HUD panel to the host's profile and updates sibling visibility.
     * ChildWidget siblings are left as they are. DraggableHudEntry siblings stay visible only when
     * the host is not done and their options are open. All other siblings are hidden.
     */
    public void refresh() {
        if (GameHud.pending) {
            // The flag is cleared before refreshAllWidgets runs, so any code that reads
            // GameHud.pending during that refresh sees false.
            GameHud.pending = false;
            GameHud.refreshAllWidgets();
        }
        if (host.getSelected() != null)
            host.setSelection((Module) null);
        GameHud.setPanel(host.getProfile());
        for (Widget3 component1 : getParent2().getChildren()) {
            if (component1 instanceof ChildWidget == false) {
                if (component1 instanceof DraggableHudEntry == false)
                    component1.setVisible(false);
                else
                    component1.setVisible(!host.isDone() && ((DraggableHudEntry) component1).getOptions().isOpen());
            }
        }
        // The parent is refreshed last, so it sees the visibility set by the loop above.
        getParent2().refresh();
    }

    @Override
    public void reset() {
        // A selection is cleared only while a change is pending; in normal mode the selection
        // survives reset.
        if (host.getSelected() != null && GameHud.pending)
            host.setSelection((Module) null);
    }

    @Override
    public void start() {
        // Text is measured and drawn at 0.9 scale. strY is the label height used for vertical
        // centering.
        FontRenderer2 fr = createScaledRenderer(.9);
        double strY = fr.measureHeight(labelText);

        // Example: with the row at y 100, height 20 and a label 8 high, the text top is 100 + 10 -
        // 4 = 106.
        double stringCenterY = getY() + (getHeight() / 2d) - (strY / 2d);

        // The icon starts 6 pixels in from the left edge. Its 8-pixel box is centered vertically
        // and raised half a pixel, so for y 100 and height 20 the icon y is 100 + 10 - 4 - 0.5 =
        // 105.5.
        double x = (float) getX() + 6f;
        double size = 8d;
        double y = getY() + (getHeight() / 2d) - (size / 2d) - .5;
        // The label is shifted right of x by half the texture height of the icon.
        fr.drawString(labelText, x + TextureRenderer.getTextureHeight(iconName) / 2d, stringCenterY, Palette2.text);

        // Selection mode is when a module is selected and nothing is pending. The action, title
        // and icon controls give way to the status label across the row and the two module texts
        // on the right.
        if (host.getSelected() != null && !GameHud.pending) {
            actionButton.setVisible(false);
            titleLabel.setVisible(false);

            statusLabel.setColor(Palette2.text);
            statusLabel.setVisible(true);
            statusLabel.setX(getX() + 5);
            statusLabel.setY(getY());
            statusLabel.setHeight(getHeight());

            iconButton.setVisible(false);
            secondaryText.setVisible(true);
            primaryText.setVisible(true);
            // Example: for a row at x 0 with width 200, a primaryText 30 wide sits at 165. A
            // secondaryText 40 wide sits at 200 - 10 - 30 - 40 = 120, ending 5 pixels before
            // primaryText.
            primaryText.setX(getX() + getWidth() - 5 - primaryText.getWidth());
            primaryText.setY(getY());
            primaryText.setHeight(getHeight());

            secondaryText.setX(getX() + getWidth() - 10 - primaryText.getWidth() - secondaryText.getWidth());
            secondaryText.setY(getY());
            secondaryText.setHeight(getHeight());
        } else {
            secondaryText.setVisible(false);
            primaryText.setVisible(false);
            iconButton.setVisible(true);

            // The icon is drawn 8 by 8 at the position computed above, in the text color.
            TextureRenderer.drawTextureScaled(Palette2.text, (float) x, (float) y, iconName, 8, 8, false);

            statusLabel.setVisible(false);

            // While a change is pending, the title label replaces the action button and gets its
            // text from a decode helper.
            if (GameHud.pending) {
                actionButton.setVisible(false);
                titleLabel.setVisible(true);
                titleLabel.setText(decodeString5(5233, 283107651757257L));
                // Example: for x 0, width 200 and a title measuring 40, the title x is 200 - 10 -
                // 16 - 20 = 154.
                titleLabel.setX(getX() + getWidth() - 10 - 4 * 4 - fr.measure(titleLabel.getText()) / 2d);
                titleLabel.setY(getY());
                titleLabel.setHeight(getHeight());
            } else {
                // The count tested here belongs to the parent's active child, which must be an
                // ActionBarWidget or the cast throws ClassCastException. The number drawn is this
                // row's own count.
                if (((ActionBarWidget) getParent().getActiveChild()).getCount() > 0) {
                    // countStrY holds the measured width of the count text, which is used to
                    // right-align it.
                    double countStrY = fr.measure("" + count);
                    // Example: for x 0, width 200 and a count text 6 wide, the count is drawn at
                    // 200 - 5 - 16 - 3 - 6 = 170.
                    fr.drawString("" + count, getX() + getWidth() - 5 - 4 * 4 - 3 - countStrY, stringCenterY, Palette2.accent);
                    actionButton.setText(decodeString6(5234, 283107651757257L));
                    actionButton.setVisible(true);
                } else {
                    actionButton.setText(decodeString7(5235, 283107651757257L));
                    // With no count, the action button appears only while the mouse bounds lie
                    // inside the parent's bounds.
                    if (getParent2().getBounds().contains(RenderUtil.mouseBounds())) {
                        actionButton.setVisible(true);
                    } else {
                        actionButton.setVisible(false);
                    }
                }
                titleLabel.setVisible(false);
                actionButton.setColor(GameHud.pending ? Palette2.highlight : null);
                // The action button sits 26 pixels left of the right edge, for example at 174 in a
                // row 200 wide starting at x 0.
                actionButton.setX(getX() + getWidth() - 10 - 4 * 4);
                actionButton.setY(getY());
                actionButton.setHeight(getHeight());
            }

            // The icon button sits 15.5 pixels left of the right edge, for example at 184.5 in a
            // row 200 wide starting at x 0.
            iconButton.setX(getX() + getWidth() - 7.5 - 8);
            iconButton.setY(getY());
            iconButton.setHeight(getHeight());
            // The button text is chosen from two decoded strings, depending on whether the host
            // reports itself done.
            iconButton.setText(host.isDone() ? decodeString8(5236, 283107651757257L) : decodeString9(5237, 283107651757257L));
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    public int getCount() {
        return count;
    }

    /**
     * Other rows read this value through getParent().getActiveChild().getCount() in start().
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A null module clears only the text and keeps the previous listener. The module name must
     * have at least three characters, or substring(0, 3) throws StringIndexOutOfBoundsException.
     * For example, a name "speed" becomes "SPE" followed by a decoded suffix.
     */
    public void bindPrimary(Module module1) {
        if (module1 == null) {
            primaryText.setText("");
            return;
        }
        primaryText.setText(module1.getName().toUpperCase().substring(0, 3) + decodeString4(5238, 283107651757257L));
        primaryText.setListener(new CommitTask(this, module1));
    }

    /**
     * Despite its name, this method fills secondaryText with a decoded prefix followed by the
     * first three uppercase letters of the module name. A null module clears the text and keeps
     * the old listener, and names shorter than three characters throw.
     */
    public void setPrimaryFrom(Module module1) {
        if (module1 == null) {
            secondaryText.setText("");
            return;
        }

        secondaryText.setText(decodeString10(5239, 283107651757257L) + module1.getName().toUpperCase().substring(0, 3));
        secondaryText.setListener(new SecondaryTooltipListener(this, module1));
    }

    /**
     * Holds the decoded string for each slot. A non-null entry means decodeSlot has already
     * handled that slot.
     */
    private static final String[] stringCache = new String[5];

    /**
     * Each slot holds either the stored String or, once resolved, the Class, Method or Field that
     * replaces it. Resolvers tell the two states apart with instanceof String.
     */
    private static final Object[] resolvedCache = new Object[5];

    /**
     * Fills slots 0 and 2 to 4 with stored strings. Slot 1 gets a Class directly, plus a
     * stringCache entry so that decodeSlot returns it at once.
     */
    private static void initStrings() {
        resolvedCache[0] = "@~3";
        resolvedCache[1] = java.lang.Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // Decodes the cached entry for the slot encoded in the upper bits, XOR-ing it with a key derived from the rest.
    private static int decodeSlot(long encoded) {

        // The bits above bit 46 give the slot index. A slot that is already decoded, or that holds
        // a non-String object, is returned at once, so repeated calls cost only the shift and the
        // lookups.
        int cacheSlot = (int) (encoded >>> 46L);
        if (stringCache[cacheSlot] != null) return cacheSlot;

        Object cacheEntry = resolvedCache[cacheSlot];
        if (cacheEntry instanceof String == false) return cacheSlot;

        int keyShift = 0;
        // Bits 42 to 47 form a 6-bit selector that picks a shift amount. Selector 63 falls to the
        // default case and uses 1.
        switch ((int) ((encoded >>> 42L) & 63L)) {
            case 0: keyShift = 39; break;
            case 1: keyShift = 55; break;
            case 2: keyShift = 43; break;
            case 3: keyShift = 41; break;
            case 4: keyShift = 16; break;
            case 5: keyShift = 51; break;
            case 6: keyShift = 33; break;
            case 7: keyShift = 30; break;
            case 8: keyShift = 6; break;
            case 9: keyShift = 49; break;
            case 10: keyShift = 29; break;
            case 11: keyShift = 9; break;
            case 12: keyShift = 24; break;
            case 13: keyShift = 34; break;
            case 14: keyShift = 19; break;
            case 15: keyShift = 20; break;
            case 16: keyShift = 8; break;
            case 17: keyShift = 52; break;
            case 18: keyShift = 21; break;
            case 19: keyShift = 46; break;
            case 20: keyShift = 18; break;
            case 21: keyShift = 62; break;
            case 22: keyShift = 58; break;
            case 23: keyShift = 12; break;
            case 24: keyShift = 56; break;
            case 25: keyShift = 22; break;
            case 26: keyShift = 57; break;
            case 27: keyShift = 61; break;
            case 28: keyShift = 15; break;
            case 29: keyShift = 13; break;
            case 30: keyShift = 37; break;
            case 31: keyShift = 23; break;
            case 32: keyShift = 45; break;
            case 33: keyShift = 40; break;
            case 34: keyShift = 17; break;
            case 35: keyShift = 63; break;
            case 36: keyShift = 10; break;
            case 37: keyShift = 5; break;
            case 38: keyShift = 7; break;
            case 39: keyShift = 38; break;
            case 40: keyShift = 42; break;
            case 41: keyShift = 44; break;
            case 42: keyShift = 48; break;
            case 43: keyShift = 36; break;
            case 44: keyShift = 28; break;
            case 45: keyShift = 14; break;
            case 46: keyShift = 31; break;
            case 47: keyShift = 2; break;
            case 48: keyShift = 47; break;
            case 49: keyShift = 27; break;
            case 50: keyShift = 59; break;
            case 51: keyShift = 4; break;
            case 52: keyShift = 25; break;
            case 53: keyShift = 26; break;
            case 54: keyShift = 0; break;
            case 55: keyShift = 60; break;
            case 56: keyShift = 53; break;
            case 57: keyShift = 50; break;
            case 58: keyShift = 32; break;
            case 59: keyShift = 54; break;
            case 60: keyShift = 35; break;
            case 61: keyShift = 3; break;
            case 62: keyShift = 11; break;

            default:
                keyShift = 1;
        }

        // Six 7-bit groups from the low 42 bits, taken most significant first, are each reduced by
        // keyShift modulo 128 to form the key ring. Example: a group value of 5 with shift 16
        // gives 5 - 16 = -11, plus 128 = 117.
        int keyRingLen = 6;
        int[] keyRing = new int[keyRingLen];
        for (int keyIdx = 0; keyIdx < keyRingLen; keyIdx++) {
            int keyByte = (int) ((encoded >>> (7L * (long) (keyRingLen - 1 - keyIdx))) & 127L);
            keyByte -= keyShift;
            if (keyByte < 0) keyByte += 128;
            keyRing[keyIdx] = keyByte;
        }

        String rawString = (String) cacheEntry;
        char[] characters = rawString.toCharArray();
        // Characters are XORed with the ring in turn, cycling every six characters. A zero key
        // value stops the loop and leaves the remaining characters as stored.
        for (int charIdx = 0; charIdx < characters.length; charIdx++) {
            int keyValue = keyRing[charIdx % keyRing.length];
            if (keyValue == 0) break;
            characters[charIdx] = (char) (characters[charIdx] ^ keyValue);
        }

        // Storing into stringCache last marks the slot as decoded. No lock guards either array, so
        // concurrent first calls may each decode the slot and write the same result.
        stringCache[cacheSlot] = new String(characters);
        return cacheSlot;
    }

    /**
     * Static accessor that returns the private host of the given widget.
     */
    static ProfileMenu getHost(ActionBarWidget self) { return self.host; }

    /**
     * After decoding, the descriptor holds a base-36 class code, a char-8 delimiter, the method
     * name, a delimiter, and then base-36 type codes each ended by char 8. The last type code is
     * the return type. A resolved Method replaces the string in resolvedCache, so later calls
     * return it directly.
     */
    private static Method resolveMethod(long encoded) {
        int cacheIdx = decodeSlot(encoded);
        Object cachedEntry = resolvedCache[cacheIdx];
        if (cachedEntry instanceof String == false) {
            return (Method)cachedEntry;
        }
        String descriptor = stringCache[cacheIdx];

        // indexOf(8) searches for the character with code 8, which separates the fields of the
        // descriptor.
        int delimPos = descriptor.indexOf(8);
        Class client = resolveClass(Long.parseLong(descriptor.substring(0, delimPos), 36));
        delimPos++;

        int nameEnd = descriptor.indexOf(8, delimPos);
        String methodName = descriptor.substring(delimPos, nameEnd);

        // Count the delimiter-terminated type entries after the name: parameters first, return type last.
        int typeCount = -1;
        // Example: if three delimiter-terminated entries follow the name, the loop ends with
        // typeCount 3, giving two parameters and one return type.
        int cursor = nameEnd;
        do {
            typeCount++;
            cursor++;
        } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

        int paramCount = typeCount - 1;
        Class[] argumentTypes = new Class[paramCount];
        Class returnType = null;
        cursor = nameEnd + 1;
        for (int typeIdx = 0; typeIdx < typeCount; typeIdx++) {
            int typeEnd = descriptor.indexOf(8, cursor);
            // returnType doubles as the loop's current type, so after the last iteration it holds
            // the final entry, which is the return type.
            returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, typeEnd), 36));
            if (typeIdx < paramCount) {
                argumentTypes[typeIdx] = returnType;
            }
            cursor = typeEnd + 1;
        }

        // The first pass checks declared methods on the class and each superclass up to
        // java.lang.Object. Only if that fails does the second pass search the interfaces of every
        // class in the chain.
        Class currentLookup = client;
        while (true) {
            Method reflected = findDeclaredMethod(currentLookup, methodName, returnType, paramCount, argumentTypes);
            if (reflected != null) {
                resolvedCache[cacheIdx] = reflected;
                return reflected;
            }
            if (currentLookup.getName().equals("java.lang.Object")) break;
            if ((currentLookup = currentLookup.getSuperclass()) == null) {
                resolveClass(260876133314378L);
                break;
            }
        }

        currentLookup = client;
        while (true) {
            Class[] interfaces = currentLookup.getInterfaces();
            if (interfaces != null) {
                for (int ifaceIdx = 0; ifaceIdx < interfaces.length; ifaceIdx++) {
                    Method reflected = findMethodRecursive(interfaces[ifaceIdx], methodName, returnType, paramCount, argumentTypes);
                    if (reflected != null) {
                        resolvedCache[cacheIdx] = reflected;
                        return reflected;
                    }
                }
            }
            if (currentLookup.getName().equals("java.lang.Object")) break;
            if ((currentLookup = currentLookup.getSuperclass()) == null) {
                currentLookup = resolveClass(260876133314378L);
            }
        }

        // The message names the class, return type, method name and parameter types, for example
        // "(int, long)".
        StringBuffer errorFormatter = new StringBuffer();
        errorFormatter.append("NoSuchMethodException in ").append(client.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');
        int errIdx = 0;
        while (errIdx < paramCount) {
            errorFormatter.append(argumentTypes[errIdx].getName());
            errIdx += 1;
            if (errIdx >= paramCount) continue;
            errorFormatter.append(", ");
        }
        errorFormatter.append(')');
        throw new RuntimeException(errorFormatter.toString());
    }

    /**
     * A method matches only if its name is equal and its return type and every parameter type are
     * the identical Class objects; subtypes never match. When several methods match, the first in
     * getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) continue;

            Class[] actualParams = method.getParameterTypes();
            if (actualParams.length != paramCount) continue;

            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (actualParams[i] == paramTypes[i]) continue;
                match = false;
                break;
            }

            if (match) return method;
        }
        return null;
    }

    /**
     * Searches depth-first: the interface's own declared methods come first, then each
     * superinterface in getInterfaces order, and the first match is returned.
     */
    private static Method findMethodRecursive(Class c, String name, Class ret, int length, Class[] params) {
        Method method = findDeclaredMethod(c, name, ret, length, params);
        if (method != null) {
            return method;
        }

        Class[] interfaces = c.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodRecursive(interfaces[i], name, ret, length, params);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * On first use the class is loaded with Class.forName and cached in place of the stored
     * string. Any loading failure becomes a RuntimeException that carries only the exception's
     * text.
     */
    private static Class resolveClass(long encoded) {
        Class resolved = null;

        int cacheIdx = decodeSlot(encoded);
        Object cached = resolvedCache[cacheIdx];
        try {
            if (cached instanceof String) {
                resolved = Class.forName(stringCache[cacheIdx]);
                resolvedCache[cacheIdx] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class) cached;
        return resolved;
    }

    /**
     * After decoding, the layout is a base-36 class code, a delimiter, the field name, a
     * delimiter, and a base-36 type code that runs to the end of the string with no trailing
     * delimiter. For each class up to java.lang.Object, declared fields are checked first and then
     * its interfaces recursively.
     */
    private static Field resolveField(long encoded) {
        int cacheIdx = decodeSlot(encoded);
        Object cachedEntry = resolvedCache[cacheIdx];
        if (cachedEntry instanceof String == false) {
            return (Field)cachedEntry;
        }
        String raw = stringCache[cacheIdx];

        int delimPos = raw.indexOf(8);
        long encodedClass = Long.parseLong(raw.substring(0, delimPos), 36);
        delimPos++;
        Class java = resolveClass(encodedClass);

        int cursor = delimPos;
        delimPos = raw.indexOf(8, cursor);
        String fieldName = raw.substring(cursor, delimPos);
        cursor = delimPos + 1;

        Class fieldType = resolveClass(Long.parseLong(raw.substring(cursor), 36));
        Class fork = java;
        do {
            Field raw1 = findDeclaredField(fork, fieldName, fieldType);
            if (raw1 != null) {
                resolvedCache[cacheIdx] = raw1;
                return raw1;
            }

            Class[] interfaces = fork.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field field = findFieldRecursive(interfaces[i], fieldName, fieldType);
                    if (field != null) {
                        resolvedCache[cacheIdx] = field;
                        return field;
                    }
                }
            }
            if (fork.getName().equals("java.lang.Object")) {
                break;
            }

            fork = fork.getSuperclass();
            if (fork != null) continue;
            fork = resolveClass(260876133314378L);
        } while (true);
        StringBuffer exMessage = new StringBuffer();
        exMessage.append("NoSuchFieldException in ").append(java.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(exMessage.toString());
    }

    /**
     * Matches on an equal name and the identical field type; a field declared with a subtype or
     * supertype never matches.
     */
    private static Field findDeclaredField(Class c, String name, Class ftype) {
        Field[] fields = c.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == ftype) {
                return field;
            }
        }

        return null;
    }

    /**
     * Checks the interface's own fields first, then recurses depth-first through its
     * superinterfaces.
     */
    private static Field findFieldRecursive(Class c, String name, Class ftype) {
        Field field = findDeclaredField(c, name, ftype);
        if (field != null) {
            return field;
        }

        Class[] interfaces = c.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldRecursive(interfaces[i], name, ftype);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    // The first character of the reference selects the access kind: field getter/setter (static or not) or method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookupClient, MutableCallSite bootstrapSlot, String encodedReference, MethodType signature, long encodedTarget) {
        // Character codes 84, 235, 164 and 232 select an instance getter, instance setter, static
        // getter and static setter. Code 204 selects a virtual call, 72 selects a static call, and
        // any other code selects a special call.
        char fieldMode = encodedReference.charAt(0);

        Field javaField = null;
        Method javaMethod = null;
        MethodHandle resolvedHandle = null;

        try {
            switch (fieldMode) {
                case 84:
                case 235:
                case 164:
                case 232: {
                    // The reflected field supplies only the declaring class, name and type. The
                    // handle itself comes from lookupClient, so the caller's access rules apply.
                    javaField = resolveField(encodedTarget);

                    Class fDeclaringType = javaField.getDeclaringClass();
                    String fieldName = javaField.getName();
                    Class fieldType = javaField.getType();

                    switch (fieldMode) {
                        case 84:
                            resolvedHandle = lookupClient.findGetter(fDeclaringType, fieldName, fieldType);
                            break;
                        case 235:
                            resolvedHandle = lookupClient.findSetter(fDeclaringType, fieldName, fieldType);
                            break;
                        case 164:
                            resolvedHandle = lookupClient.findStaticGetter(fDeclaringType, fieldName, fieldType);
                            break;
                        default:
                            resolvedHandle = lookupClient.findStaticSetter(fDeclaringType, fieldName, fieldType);
                    }
                    break;
                }
                default: {
                    javaMethod = resolveMethod(encodedTarget);

                    Class mDeclaringType = javaMethod.getDeclaringClass();
                    String methodName = javaMethod.getName();
                    MethodType methodSignature = MethodType.methodType(javaMethod.getReturnType(), javaMethod.getParameterTypes());

                    switch (fieldMode) {
                        case 204:
                            resolvedHandle = lookupClient.findVirtual(mDeclaringType, methodName, methodSignature);
                            break;
                        case 72:
                            resolvedHandle = lookupClient.findStatic(mDeclaringType, methodName, methodSignature);
                            break;
                        default:
                            // The declaring class is passed as the special caller, so the handle
                            // invokes that exact implementation without virtual dispatch.
                            resolvedHandle = lookupClient.findSpecial(mDeclaringType, methodName, methodSignature, mDeclaringType);
                    }
                }
            }

            // Inserts an ignored long parameter at the last position of the call site's type. This
            // matches the trailing encoded target that every call passes along with its real
            // arguments.
            resolvedHandle = MethodHandles.dropArguments(resolvedHandle, signature.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            // The message joins the exception class, the field or method being resolved (or " null
            // " when neither was found), and the exception text.
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ")
                    .append(javaField != null ? javaField.toString() : javaMethod != null ? javaMethod.toString() : " null ")
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }

        return resolvedHandle;
    }

    /**
     * Cell 11 holds a handle for the static method named "" with the invokeType shape. A lookup
     * failure is stored as a LinkageError, and every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11, MethodHandles.lookup().findStatic(ActionBarWidget.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(11, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(11, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 1 holds the bootstrap handle with the bootstrapType shape. Failures are stored and
     * rethrown in the same way as in cell 11.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ActionBarWidget.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The standard bootstrap shape: a lookup, a name and a call site type in, and a CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Builds a MutableCallSite whose first target routes each call into the invoke-type handle.
     * That handle receives the lookup, the site itself, the link name and the type, with the
     * call's own arguments packed into an Object array.
     */
    private static CallSite bootstrapLookupAndLink(MethodHandles.Lookup callerLookup, String linkName, MethodType requiredSignature) {
        MutableCallSite activeLink = new MutableCallSite(requiredSignature);

        try {
            MethodHandle prepared = bootstrapHandle1();
            // Example: for a site type of (int,long)String, both arguments are collected into an
            // Object[2].
            prepared = prepared.asCollector(Object[].class, requiredSignature.parameterCount());
            MethodHandle seeded = MethodHandles.insertArguments(prepared, 0, callerLookup, activeLink, linkName, requiredSignature);
            // The cast adapts the collected handle back to the exact site type, so setTarget
            // accepts it.
            MethodHandle aligned = MethodHandles.explicitCastArguments(seeded, requiredSignature);
            activeLink.setTarget(aligned);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + linkName + " : " + requiredSignature.toString(), ex);
        }

        return activeLink;
    }

    private static MethodType invokeType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The last argument is the encoded target. The resolved handle replaces the site's target, so
     * later calls skip this method entirely. The current call is served by spreading the argument
     * array over the resolved handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup callerLookup, MutableCallSite siteBinder, String encodedReference, MethodType requiredSignature, Object[] args) {
        try {
            long encodedTarget = ((Long) args[args.length - 1]).longValue();
            MethodHandle resolved = resolveHandle(callerLookup, siteBinder, encodedReference, requiredSignature, encodedTarget);
            MethodHandle nominalHandle = MethodHandles.explicitCastArguments(resolved, requiredSignature);
            siteBinder.setTarget(nominalHandle);

            resolved = resolved.asSpreader(Object[].class, args.length);
            return (Object) resolved.invoke(args);
        } catch (Throwable ex) {
            // The original throwable is rethrown unchanged, including checked exceptions, without
            // any wrapping.
            throw rethrow(ex);
        }
    }

    /**
     * Cell 0 caches the linked call site. The first call links it through bootstrapHandle0 with
     * type (int,long)String, and every call then invokes the site's current target exactly.
     */
    private static String decodeString0(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // A LinkageError raised while linking is stored in the cell, so later calls
                // rethrow it instead of relinking. Other errors propagate without being stored.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * The shape of every string call site: an int slot and a long key in, a String out.
     * invokeExact needs the call's types to match this shape exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same pattern as decodeString0, using cell 2, because cell 1 is taken by the bootstrap
     * handle.
     */
    private static String decodeString1(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 3.
     */
    private static String decodeString2(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 4.
     */
    private static String decodeString3(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 5.
     */
    private static String decodeString4(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 6.
     */
    private static String decodeString5(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 7.
     */
    private static String decodeString6(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 8.
     */
    private static String decodeString7(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 9.
     */
    private static String decodeString8(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 10.
     */
    private static String decodeString9(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decodeString0, using cell 12, because cell 11 is taken by the invoke handle.
     * This brings the thirteen cells to 0 through 12.
     */
    private static String decodeString10(int cacheIdx, long key) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIdx, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * The generic cast lets any throwable leave a method that declares none; the declared return
     * type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T)th;
    }

    /**
     * Write-once holders for linked values or linking errors. Each cell index belongs to exactly
     * one helper method.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(13);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet from null means the first stored linkage wins a race, and every thread
         * returns that same stored linkage.
         */
        static CallLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }
        /**
         * A stored error is rethrown on every access, so a failed link fails the same way each
         * time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with the lookup, name and type, and checks that the result is a
         * CallSite whose target type equals the requested type. Errors pass through, and any other
         * throwable is wrapped in a BootstrapMethodError so callers can cache it.
         */
        static Object site(MethodHandle bootstrap, Object... actual) {
            try {
                Object result = bootstrap.invokeWithArguments(actual);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(actual[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... actual) {
            try {
                if (bootstrap.type().parameterCount() < 2 || !MethodHandles.Lookup.class.equals(bootstrap.type().parameterType(0))) {
                    throw new BootstrapMethodError();
                }
                Class<?> expected = (Class<?>)actual[2];
                return MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(actual));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Maps a reflective exception to the matching LinkageError. For example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message, and unmatched
         * kinds become an IncompatibleClassChangeError. A cause that is already a LinkageError is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        /**
         * Rethrows the throwable unchanged, so failures inside a call site reach the caller with
         * their original type.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }

    static {
        // Runs when the class initializes, before any decode helper can read the slot arrays.
        initStrings();
    }
}
