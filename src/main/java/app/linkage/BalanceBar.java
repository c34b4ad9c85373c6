/*
 * Draws a horizontal bar that compares two integers, filling a share from the left in one color
 * against the other color, with a divider, a center mark and three text labels for the left value,
 * the difference and the right value. setValues keeps the numbers, the label texts and the
 * inherited slider value in step, and the overridden setVisible does the GL drawing and lays out
 * the labels from that state. The static part links members at run time: packed long ids are
 * turned into text by decodeName, resolved to classes, fields and methods through two shared
 * five-slot caches, and bound to mutable call sites whose first call replaces their target with a
 * direct method handle. Each linked handle or linkage failure is stored once per cell in
 * CallSiteLinkage, so later calls reuse the first outcome.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class BalanceBar extends Slider {
    private final TextLabel2 leftValueLabel;
    private final TextLabel2 diffLabel;
    private final TextLabel2 rightValueLabel;
    private int leftValue;
    private int rightValue;
    /**
     * Signed gap shown by diffLabel; its sign follows reversed, so with reversed set it is
     * rightValue minus leftValue.
     */
    private int difference;
    /**
     * Swaps which color draws which side and flips the sign of difference; setReversed does not
     * recompute anything, so setValues must run again for difference and the labels to follow.
     */
    private boolean reversed;
    /**
     * Drawing reads both colors on each call, so setLeftColor and setRightColor take effect on the
     * next draw without calling setValues.
     */
    private Color leftColor = new Color(101, 194, 152);
    private Color rightColor = new Color(208, 32, 38);

    public BalanceBar() {
        super(100, 0, null, null, null);
        setSelected(true);
        leftValueLabel = new TextLabel2("", SlotIndex.TWO, .6d);
        diffLabel = new TextLabel2("", SlotIndex.ONE, .6d);
        rightValueLabel = new TextLabel2("", SlotIndex.NONE, .6d);
        // Runs the normal update so every label reads 0 and the bar starts in the half-filled
        // state, since a zero total takes the setValue(50) branch.
        setValues(0, 0);
    }

    public int getLeftValue() {
        return leftValue;
    }

    public Color getRightColor() {
        return rightColor;
    }

    /**
     * Stores both values, refreshes the three label texts, recomputes difference and sets the
     * inherited slider value to the left share of the total as a percentage. Example: a=30, b=10
     * gives total 40 and setValue(75).
     */
    public void setValues(int a, int b) {
        leftValue = a;
        leftValueLabel.setText3(leftValue + "");
        this.rightValue = b;
        rightValueLabel.setText3(rightValue + "");
        // Example: left 7 and right 3 give 4, or -4 when reversed.
        this.difference = reversed ? (rightValue - leftValue) : (leftValue - rightValue);

        // The plain number is set first; only a positive difference is rewritten with a prefix
        // fetched through linkedString, so zero shows as 0 and negatives keep only their minus
        // sign.
        diffLabel.setText3(difference + "");
        if (difference > 0)
            diffLabel.setText3(linkedString(745, 300985913810116L) + difference);

        // The sum is taken in int before it widens to double, so values whose sum exceeds the int
        // range wrap before the division.
        double total = leftValue + rightValue;
        // no values yet: show the bar half filled
        if (total == 0) {
            setValue(50);
        } else {
            // A negative total uses b instead of a: a=-10, b=-30 gives total -40 and share -30/-40
            // = 0.75, so setValue(75). Mixed signs can leave the 0..1 range: a=5, b=-3 gives 5/2 =
            // 2.5, so setValue(250).
            double firstQuart = (double) ((total > 0) ? a : b) / total;
            setValue(100D * firstQuart);
        }
    }

    public void setLeftColor(Color leftColor) {
        this.leftColor = leftColor;
    }

    public int getRightValue() {
        return rightValue;
    }

    public void setRightColor(Color rightColor) {
        this.rightColor = rightColor;
    }

    @Override
    public void setVisible(boolean b) {
        if (!isEnabled() || hidden) return;
        if (!showValue) return;

        // Blend state is remembered so blending is switched back off at the end only if it was off
        // on entry; the blend function set here is left in place.
        boolean blendOn = GL11.glIsEnabled(GL11.GL_BLEND);
        if (!blendOn) GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Textures stay off for the flat colored quads and are turned back on before the labels
        // are laid out.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // Optional background quad, 2 units wider than the bar on each side.
        if (getFillColor() != null) {
            RenderUtil.drawQuad(getFillColor(), (getX() - 2), (getY() + getHeight()), (getX() + getWidth()) + 2, (getY() + getHeight()), (getX() + getWidth() + 2), (getY()), (getX() - 2),
                    (getY()));
        }

        // Vertical insets: the colored bands start smallMargin below the top and end margin above
        // getInnerWidth(), which is used here as a vertical extent, all offset by initNames().
        double smallMargin = 7;
        double margin = 2;

        // The track is drawn first, then the whole inner band in the right-side color, then the
        // left-side color over it up to getFilledWidth(), so the visible split follows the slider
        // value. The divider appears only when difference is non-zero and uses the left-side color
        // darkened three times.
        RenderUtil.drawQuad(trackColor, (getX() + .5), (getY() + getInnerWidth() + initNames() + initNames() - margin - .5), (getX() + getWidth() - .25), (getY() + getInnerWidth() + initNames() + initNames() - margin - .5),
                (getX() + getWidth() - .25), (getY() + smallMargin + .5),
                (getX() + .5), (getY() + smallMargin + .5));

        //rightside
        RenderUtil.drawQuad(reversed ? leftColor : rightColor, (getX() + initNames()), (getY() + initNames() + getInnerWidth() - margin), ((getX() + getWidth()) - initNames()), (getY() + initNames() + getInnerWidth() - margin),
                ((getX() + getWidth()) - initNames()), (getY() + initNames() + smallMargin), (getX() + initNames()), (getY() + initNames() + smallMargin));

        //leftside
        RenderUtil.drawQuad(reversed ? rightColor : leftColor, (getX() + initNames()), (getY() + initNames() + getInnerWidth() - margin), ((getX() + getFilledWidth()) - initNames()), (getY() + initNames() + getInnerWidth() - margin),
                ((getX() + getFilledWidth()) - initNames()), (getY() + initNames() + smallMargin), (getX() + initNames()), (getY() + initNames() + smallMargin));

        //divide line
        if (getDifference() != 0)
            RenderUtil.drawQuad((reversed ? rightColor : leftColor).darker().darker().darker(), (((getX() + getFilledWidth()) + initNames()) - 2.25), (getY() + initNames() + getInnerWidth() - margin), (((getX() + getFilledWidth()) + initNames()) - 1.5), (getY() + initNames() + getInnerWidth() - margin), (((getX() + getFilledWidth()) + initNames()) - 1.5), (getY() + initNames() + smallMargin), (((getX() + getFilledWidth()) + initNames()) - 2.25), (getY() + initNames() + smallMargin));

        //center line
        double centerXPos = ((getWidth()) / 2.0) + 1;
        // The center mark sits at half the width plus 1, shifted by initNames() and 2 units left;
        // it is 1 unit wide, reaches 1.5 units beyond the bands above and below, and is drawn in
        // borderColor whatever the values.
        RenderUtil.drawQuad(borderColor, (((getX() + centerXPos) + initNames()) - .5 - 2), (getY() + initNames() + getInnerWidth() - margin + 1.5), (((getX() + centerXPos) + initNames()) + .5 - 2), (getY() + initNames() + getInnerWidth() - margin + 1.5), (((getX() + centerXPos) + initNames()) + .5 - 2), (getY() + initNames() + smallMargin - 1.5), (((getX() + centerXPos) + initNames()) - .5 - 2), (getY() + initNames() + smallMargin - 1.5));

        // Labels are placed around centerXPos: the left value 16 units left of center, the right
        // value 3 units right of it, and the difference near the bar's left edge, all 1 unit above
        // the top.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        leftValueLabel.setWidth(10);
        leftValueLabel.setHeight(10);
        leftValueLabel.setX((getX() + (centerXPos) - 16));
        leftValueLabel.setY(getY() - 1);
        leftValueLabel.setVisible(false);


        diffLabel.setWidth(10);
        diffLabel.setHeight(10);
        diffLabel.setX(getX() - 3);
        diffLabel.setY(getY() - 1);
        diffLabel.setVisible(false);
        // The difference label takes the color of the larger side as drawn, so with reversed set
        // the swapped colors still match the bar; equal values give white.
        if (getLeftValue() > getRightValue()) {
            diffLabel.setColor(reversed ? rightColor : leftColor);
        } else if (getRightValue() > getLeftValue()) {
            diffLabel.setColor(reversed ? leftColor : rightColor);
        } else {
            diffLabel.setColor(Color.WHITE);
        }

        rightValueLabel.setWidth(10);
        rightValueLabel.setHeight(10);
        rightValueLabel.setX((getX() + (centerXPos) + 3));
        rightValueLabel.setY(getY() - 1);
        rightValueLabel.setVisible(false);

        // Leaves blending on when it was already on at entry.
        if (!blendOn) GL11.glDisable(GL11.GL_BLEND);
    }

    public boolean isReversed() {
        return reversed;
    }

    public int getDifference() {
        return difference;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public Color getLeftColor() {
        return leftColor;
    }
    /**
     * Per-slot state shared by the resolvers: resolvedCache holds a String placeholder until the
     * slot is resolved, then the Class, Field or Method; nameCache holds the decoded descriptor
     * text. With five slots, an id whose slot index is above 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] nameCache = new String[5];

    /**
     * Throws any Throwable unchecked: the cast to the inferred type is erased, so checked
     * exceptions pass without being declared; the RuntimeException return type only lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Resolves a packed id to a Field once and caches it. The decoded descriptor has three parts
     * separated by char 8: the owner class id in base 36, the field name and the field type id in
     * base 36; both ids go back through resolveClass. Each class up the superclass chain is
     * checked for a declared field with that name and exact type, then that class's interfaces
     * depth-first.
     */
    private static Field resolveField(long nameSlot) {
        int ordinal = decodeName(nameSlot);
        Object resolved = resolvedCache[ordinal];
        if (resolved instanceof String) {
            String descriptor = nameCache[ordinal];
            // indexOf(8) searches for the character with code 8, not the digit 8.
            int separator = descriptor.indexOf(8);
            long ownerClassId = Long.parseLong(descriptor.substring(0, separator), 36);
            Class owner = resolveClass(ownerClassId);
            separator = separator + 1;
            int startIndex = separator;
            int nextSeparator = descriptor.indexOf(8, startIndex);
            String fieldName = descriptor.substring(startIndex, nextSeparator);
            startIndex = nextSeparator + 1;
            long typeClassId = Long.parseLong(descriptor.substring(startIndex), 36);
            Class fieldType = resolveClass(typeClassId);
            Class currentClass = owner;
            while (true) {
                Field field = findField(currentClass, fieldName, fieldType);
                if (field != null)  {
                    resolvedCache[ordinal] = field;
                    return field;
                }
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (interfaceField != null)  {
                            resolvedCache[ordinal] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                // Stops after java.lang.Object has been searched; when getSuperclass returns null,
                // as for an interface owner, the search continues with a class resolved from a
                // fixed id.
                String superName = currentClass.getName();
                if (superName.equals("java.lang.Object")) break;
                currentClass = currentClass.getSuperclass();
                if (currentClass != null) continue;
                currentClass = resolveClass(256502839256109L);
            }
            // With no match, the slot keeps its placeholder, so a later call searches again and
            // fails the same way.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(message.toString());
        }
        return (Field) resolved;
    }

    /**
     * Loads the class named by the decoded slot text with Class.forName and caches it; a slot
     * already holding a Class is returned directly. Slot 1 is preset by initCaches to int's Class,
     * which forName could not load. Load failures become a RuntimeException that carries only the
     * original exception's text.
     */
    private static Class resolveClass(long param1) {
        Class resolvedClass = null;
        int ordinal = decodeName(param1);
        Object entry = resolvedCache[ordinal];
        try {
            if (entry instanceof String) {
                resolvedClass = Class.forName(nameCache[ordinal]);
                resolvedCache[ordinal] = resolvedClass;
                return resolvedClass;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolvedClass = (Class) entry;
        return resolvedClass;
    }

    /**
     * The slot index is the id shifted right by 46. The first time a slot is still a String
     * placeholder, its text is derived into nameCache; once nameCache is set, or the slot already
     * holds a non-String, the index is returned without decoding.
     */
    private static int decodeName(long nameSlot) {
        int index = (int) (nameSlot >>> 46);
        if (nameCache[index] != null) {
            return index;
        }
        Object placeholder = resolvedCache[index];
        if (!(placeholder instanceof String)) {
            return index;
        }
        // Bits 42 to 47 pick a starting offset from the fixed table below, and their top two bits
        // are also the low two bits of the slot index; only selector 63 reaches the default.
        int selector = (int) ((nameSlot >>> 42) & 63L);
        int startOffset = 0;
        switch (selector) {
	        case 0:
	            startOffset = 6;
	            break;
	        case 1:
	            startOffset = 3;
	            break;
	        case 2:
	            startOffset = 42;
	            break;
	        case 3:
	            startOffset = 62;
	            break;
	        case 4:
	            startOffset = 51;
	            break;
	        case 5:
	            startOffset = 7;
	            break;
	        case 6:
	            startOffset = 0;
	            break;
	        case 7:
	            startOffset = 46;
	            break;
	        case 8:
	            startOffset = 19;
	            break;
	        case 9:
	            startOffset = 52;
	            break;
	        case 10:
	            startOffset = 18;
	            break;
	        case 11:
	            startOffset = 63;
	            break;
	        case 12:
	            startOffset = 55;
	            break;
	        case 13:
	            startOffset = 28;
	            break;
	        case 14:
	            startOffset = 23;
	            break;
	        case 15:
	            startOffset = 11;
	            break;
	        case 16:
	            startOffset = 50;
	            break;
	        case 17:
	            startOffset = 56;
	            break;
	        case 18:
	            startOffset = 26;
	            break;
	        case 19:
	            startOffset = 21;
	            break;
	        case 20:
	            startOffset = 13;
	            break;
	        case 21:
	            startOffset = 38;
	            break;
	        case 22:
	            startOffset = 24;
	            break;
	        case 23:
	            startOffset = 47;
	            break;
	        case 24:
	            startOffset = 12;
	            break;
	        case 25:
	            startOffset = 20;
	            break;
	        case 26:
	            startOffset = 9;
	            break;
	        case 27:
	            startOffset = 53;
	            break;
	        case 28:
	            startOffset = 44;
	            break;
	        case 29:
	            startOffset = 43;
	            break;
	        case 30:
	            startOffset = 5;
	            break;
	        case 31:
	            startOffset = 36;
	            break;
	        case 32:
	            startOffset = 54;
	            break;
	        case 33:
	            startOffset = 59;
	            break;
	        case 34:
	            startOffset = 8;
	            break;
	        case 35:
	            startOffset = 35;
	            break;
	        case 36:
	            startOffset = 31;
	            break;
	        case 37:
	            startOffset = 40;
	            break;
	        case 38:
	            startOffset = 57;
	            break;
	        case 39:
	            startOffset = 49;
	            break;
	        case 40:
	            startOffset = 25;
	            break;
	        case 41:
	            startOffset = 58;
	            break;
	        case 42:
	            startOffset = 4;
	            break;
	        case 43:
	            startOffset = 61;
	            break;
	        case 44:
	            startOffset = 29;
	            break;
	        case 45:
	            startOffset = 1;
	            break;
	        case 46:
	            startOffset = 32;
	            break;
	        case 47:
	            startOffset = 16;
	            break;
	        case 48:
	            startOffset = 14;
	            break;
	        case 49:
	            startOffset = 60;
	            break;
	        case 50:
	            startOffset = 48;
	            break;
	        case 51:
	            startOffset = 33;
	            break;
	        case 52:
	            startOffset = 10;
	            break;
	        case 53:
	            startOffset = 15;
	            break;
	        case 54:
	            startOffset = 39;
	            break;
	        case 55:
	            startOffset = 2;
	            break;
	        case 56:
	            startOffset = 45;
	            break;
	        case 57:
	            startOffset = 34;
	            break;
	        case 58:
	            startOffset = 37;
	            break;
	        case 59:
	            startOffset = 17;
	            break;
	        case 60:
	            startOffset = 22;
	            break;
	        case 61:
	            startOffset = 41;
	            break;
	        case 62:
	            startOffset = 27;
	            break;
	        default:
	            startOffset = 30;
        }
        // Six 7-bit groups are read from the low 42 bits, highest first; each key is the group
        // minus the offset, brought into 0..127 by adding 128 when negative. Example: group 5 with
        // offset 6 gives -1, stored as 127.
        int seed = startOffset;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) ((nameSlot >>> 7 * (5 - i)) & 127L);
            int delta = part - seed;
            if (delta < 0) {
                delta = delta + 128;
            }
            keys[i] = delta;
        }
        // Characters are XORed with the keys in turn, cycling every six characters; a key of 0
        // ends the pass early and leaves the remaining characters unchanged.
        char[] chars = ((String) placeholder).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Only nameCache changes; resolvedCache keeps its placeholder, which callers read as the
        // sign that the slot still needs resolving.
        nameCache[index] = new String(chars);
        return index;
    }

    /**
     * Looks only at fields declared by targetClass, not inherited ones, and requires both the name
     * and the exact type to match; returns null when none does.
     */
    private static Field findField(Class targetClass, String fieldName, Class fieldType) {
        Field[] fields = targetClass.getDeclaredFields();
        int i = 0;
        while (i < fields.length)  {
            Field current = fields[i];
            if (!current.getName().equals(fieldName)) i++;
            else if (!(current.getType() == fieldType)) i++;
            else return current;
        }
        return null;
    }

    /**
     * Matches a declared method by name, identical return type, parameter count and each parameter
     * type in order; inherited methods are not seen, so callers walk the hierarchy. The inner loop
     * leaves j equal to parameterCount only when every type matched.
     */
    private static Method findMethod(Class targetClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = targetClass.getDeclaredMethods();
        int i = 0;
        while (i < methods.length)  {
            Method current = methods[i];
            if (!current.getName().equals(methodName)) i++;
            else if (!(current.getReturnType() == returnType)) i++;
            else {
                Class[] actualParameters = current.getParameterTypes();
                if (!(actualParameters.length == parameterCount)) i++;
                else {
                    int j = 0;
                    while (j < parameterCount) {
                        if (actualParameters[j] != parameterTypes[j]) {
                            break;
                        }
                        j++;
                    }
                    if (j >= parameterCount) return current;
                    i++;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of a type and every interface it extends through getInterfaces; the first
     * match found wins.
     */
    private static Field findFieldInInterfaces(Class owner, String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) return field;
        else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field interfaceField = findFieldInInterfaces(interfaces[i], name, type);
                    if (interfaceField != null) return interfaceField;
                }
            }
            return null;
        }
    }

    /**
     * Same depth-first walk as findFieldInInterfaces, matching methods by the findMethod rules.
     */
    private static Method findMethodInInterfaces(Class targetClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method inClass = findMethod(targetClass, methodName, returnType, parameterCount, parameterTypes);
        if (inClass != null) return inClass;
        else {
            Class[] interfaces = targetClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method inInterface = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                    if (inInterface != null) return inInterface;
                }
            }
            return null;
        }
    }

    /**
     * Resolves a packed id to a Method once and caches it. After the owner id and method name, the
     * descriptor holds type ids in base 36, each ending in char 8; the last id is the return type
     * and the ones before it are the parameter types.
     */
    private static Method resolveMethod(long resourceId) {
        int cacheIndex = decodeName(resourceId);
        Object cachedValue = resolvedCache[cacheIndex];
        if (!(cachedValue instanceof String)) {
            return (Method) cachedValue;
        }
        String data = nameCache[cacheIndex];
        Class returnType = null;
        int delimiter = data.indexOf(8);
        long hash = Long.parseLong(data.substring(0, delimiter), 36);
        Class rootClass = resolveClass(hash);
        int start = delimiter + 1;
        delimiter = data.indexOf(8, start);
      String methodName = data.substring(start, delimiter);
        start =  delimiter + 1;
        delimiter = -1;
        // Counts the separators from start onward, which equals the number of type ids. Example:
        // three ids, each followed by char 8, give 3, so two parameter types and one return type.
        int index = start - 1;
        do {
            delimiter++;
            index++;
        }
        while ((index = data.indexOf(8, index)) > -1);
        Class[] paramTypes = new Class[delimiter - 1];
        long typeHash;
        // Every id is resolved and returnType ends as the last one; only the earlier ids fill
        // paramTypes.
        for (int i = 0; i < delimiter; i++) {
            index = data.indexOf(8, start);
            typeHash = Long.parseLong(data.substring(start, index), 36);
            returnType = resolveClass(typeHash);
            if (i < paramTypes.length) {
                paramTypes[i] = returnType;
            }
            start = index + 1;
        }
        // First pass: declared methods up the superclass chain. Reaching a null superclass
        // resolves the fixed-id class and ends this pass.
        Class currentClass = rootClass;
        while (true) {
            Method located = findMethod(currentClass, methodName, returnType, paramTypes.length, paramTypes);
            if (located != null) {
                resolvedCache[cacheIndex] = located;
                return located;
            }
            String className = currentClass.getName();
            if (className.equals("java.lang.Object")) break;
            currentClass = currentClass.getSuperclass();
            if (currentClass != null) continue;
            typeHash = 256502839256109L;
            resolveClass(typeHash);
            break;
        }
        // Second pass: the interfaces of each class in the chain, searched depth-first, so a class
        // method found in the first pass takes precedence over an interface method with the same
        // signature.
        currentClass = rootClass;
        do {
            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (index = 0; index < interfaces.length; ++index) {
                    Method foundMethod = findMethodInInterfaces(interfaces[index], methodName, returnType, paramTypes.length, paramTypes);
                    if (foundMethod == null) continue;
                    resolvedCache[cacheIndex] = foundMethod;
                    return foundMethod;
                }
            }
            String className = currentClass.getName();
            if (className.equals("java.lang.Object")) break;
            currentClass = currentClass.getSuperclass();
            if (currentClass != null) continue;
            typeHash = 256502839256109L;
            currentClass = resolveClass(typeHash);
        } while (true);
        // With no match, the message lists the full signature and the slot keeps its placeholder.
        StringBuffer errorText = new StringBuffer();
        errorText.append("NoSuchMethodException in ").append(rootClass.getName()).append(' ').
        append(returnType.getName()).append(' ').append(methodName).append('(');
        index = 0;
        while (index < paramTypes.length) {
            errorText.append(paramTypes[index].getName());
            if (++index < paramTypes.length) {
                errorText.append(", ");
            }
        }
        errorText.append(')');
        throw new RuntimeException(errorText.toString());
    }

    /**
     * Fills resolvedCache with placeholders; slot 1 is pre-resolved to int's Class with its text
     * set, so decodeName and resolveClass return it without decoding or loading.
     */
    private static void initCaches() {
	    Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        cache[2]= "";
		cache[3] = "";
        cache[4] = "";
    }

    static {
        // Runs at class initialization, before any linking call can read the caches.
        initCaches();
    }

    /**
     * Shape of the general bootstrap target: lookup, call site, name, type and the collected call
     * arguments, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String, the type of the call site used by linkedString.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Standard bootstrap shape (Lookup, String, MethodType) -> CallSite, used to build the string
     * call site.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Creates a mutable call site whose first target collects all call arguments into an Object[]
     * and passes them, after lookup, site, name and type bound in front, to the handle from
     * bootstrapHandle. explicitCastArguments adapts that Object-typed handle to the site's type.
     * Failures are wrapped with the name and type.
     */
    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle boundBootstrap = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(boundBootstrap, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site: the last argument is the Long id of the member. The
     * resolved handle becomes the site's target so later calls go straight to it, and this first
     * call is completed by spreading all collected arguments, id included, into the same handle.
     */
    private static Object bootstrapInvoke(Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {
        try {
            long flags = ((Long) arguments[arguments.length - 1]).longValue();

            MethodHandle handle = resolveHandle(caller, callSite, name, type, flags);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));

            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * The first character of name selects the access: U+00C0 instance getter, U+00E5 instance
     * setter, 'U' static getter and 'a' static setter on the resolved field; otherwise a method is
     * resolved and U+00FB gives a virtual handle, 'd' a static one, and any other character a
     * special handle with the owner as the special caller.
     */
    private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callSite, String name, MethodType type, long flags) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle bareHandle;
            if (kind == '\u00C0' || kind == '\u00E5' || kind == 'U' || kind == 'a') {
                field = resolveField(flags);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00C0') {
                    bareHandle = caller.findGetter(owner, fieldName, fieldType);
                } else if (kind == '\u00E5') {
                    bareHandle = caller.findSetter(owner, fieldName, fieldType);
                } else {
                    if (kind == 'U') {
                        bareHandle = caller.findStaticGetter(owner, fieldName, fieldType);
                    } else {
                        bareHandle = caller.findStaticSetter(owner, fieldName, fieldType);
                    }
                }
            } else {
                method = resolveMethod(flags);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00FB') {
                    bareHandle = caller.findVirtual(owner, methodName, methodType);
                } else if (kind == 'd') {
                    bareHandle = caller.findStatic(owner, methodName, methodType);
                } else {
                    bareHandle = caller.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // The call site passes the member id as its last long argument; dropping that
            // parameter makes the member's handle accept and ignore it, so the handle fits the
            // site's type.
            int dropIndex = type.parameterCount() - 1;
            return MethodHandles.dropArguments(bareHandle, dropIndex, new Class[]{Long.TYPE});
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Looks up this class's static method of bootstrapType() once and keeps the handle, or the
     * linkage error, in cell 0; later calls return the same handle or rethrow the same error.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 0;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linked = cells.get(cell);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = lookup.findStatic(BalanceBar.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(cell, bootstrap, null);
            } catch (ReflectiveOperationException particular) {
                LinkageError converted = CallSiteLinkage.failure(particular);
                linked = CallSiteLinkage.keep(cell, null, converted);
            } catch (LinkageError caught) {
                linked = CallSiteLinkage.keep(cell, null, caught);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Returns the string for literalId and seed through a call site of type (int, long) -> String,
     * built once from stringBootstrapHandle and kept in cell 1. invokeExact needs argument and
     * result types to match that type exactly, which the int and long parameters and the String
     * cast provide.
     */
    private static String linkedString(int literalId, long seed) {
        int cell = 1;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linked = cells.get(cell);
        if (linked == null) {
            try {
                MethodHandle bootstrap = stringBootstrapHandle();
                Lookup lookup = MethodHandles.lookup();
                Object site = CallSiteLinkage.site(bootstrap, lookup, "", stringType());
                linked = CallSiteLinkage.keep(cell, site, null);
            } catch (LinkageError particular) {
                linked = CallSiteLinkage.keep(cell, null, particular);
            }
        }
        try {
            CallSite call = (CallSite) linked.get();
            return (String) call.getTarget().invokeExact(literalId, seed);
        } catch (Throwable particular) {
            throw CallSiteLinkage.pass(particular);
        }
    }

    /**
     * Cell 2 holds the string bootstrap handle, or its lookup failure, found once in the same way
     * as bootstrapHandle.
     */
    private static MethodHandle stringBootstrapHandle() {
        int cell = 2;
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linked = cells.get(cell);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class owner = BalanceBar.class;
                String methodName = "";
                MethodType type = stringBootstrapType();
                MethodHandle bootstrap = lookup.findStatic(owner, methodName, type);
                linked = CallSiteLinkage.keep(cell, bootstrap, null);
            } catch (ReflectiveOperationException particular) {
                LinkageError converted = CallSiteLinkage.failure(particular);
                linked = CallSiteLinkage.keep(cell, null, converted);
            } catch (LinkageError caught) {
                linked = CallSiteLinkage.keep(cell, null, caught);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Holds one linkage outcome, a value or a LinkageError, per cell of a shared three-cell array:
     * cell 0 the general bootstrap handle, cell 1 the string call site, cell 2 the string
     * bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        /**
         * Publishes only if the cell is still empty, then returns whatever the cell holds, so
         * racing threads all use the first outcome stored and a failure stays cached like a
         * success.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage fresh = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, fresh);
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every access, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls a bootstrap with the given arguments and checks that it returned a CallSite whose
         * target type equals parameters[2], the requested MethodType; Errors pass through and
         * anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object maybeSite = bootstrap.invokeWithArguments(parameters);
                if (!(maybeSite instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) maybeSite).getTarget().type().equals(parameters[2]))) throw new WrongMethodTypeException();
                return maybeSite;
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, invokes it and
         * passes the result through an identity handle for the class in parameters[2], which fails
         * on a mismatched type.
         */
        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object raw = bootstrap.invokeWithArguments(parameters);
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(raw);
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for those exception kinds, with the cause chained.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError translated = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) translated = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) translated = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) translated = new NoSuchFieldError(cause.getMessage());
            translated.initCause(cause.getCause() == null ? cause : cause.getCause());
            return translated;
        }

        /**
         * Same unchecked rethrow as rethrow, declared to return RuntimeException so callers can
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable escaped) throws T {
            throw (T) escaped;
        }
    }
}
