/*
 * Draws a framed HUD panel for an Actor: a title, up to four 6x6 icon textures and a line of
 * labels, each icon or label shown only when the matching toggle on the ReflectBridge's angle
 * object is enabled. Every string that render uses comes from a private accessor. On its first
 * call, each accessor links a call site through its own LinkageCell slot; from then on it invokes
 * that site with an (id, key) pair. Member lookups by packed long keys go through decodeIndex,
 * which turns a table entry into a name once, after which resolveClass, resolveField and
 * resolveMethod replace that entry with the reflected object. initTables, run from the static
 * initializer, must fill the tables before any key is resolved.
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

public class ArmorHud extends Actor {
    /**
     * Source of the enable flags read on every render; also exposed through getState.
     */
    private ReflectBridge state;
    /**
     * Registered in GameHud's shared listener list by the constructor and also ticked directly
     * once per render.
     */
    private ClassLinker tickListener;
    /**
     * Parallel to cachedNames: each slot first holds a String entry (or a ready Class), which the
     * resolvers replace with the resolved Class, Field or Method after the first successful
     * lookup.
     */
    private static final Object[] cachedTargets = new Object[5];
    /**
     * Names produced by decodeIndex from the matching cachedTargets entry; a null slot means not
     * decoded yet, and a non-null slot stops decodeIndex from decoding again.
     */
    private static final String[] cachedNames = new String[5];

    static {
        // Must run before any key lookup, since decodeIndex and the resolvers read the slots that
        // initTables fills.
        initTables();
    }

    /**
     * Stores the state, installs an InvertedToggleAction bound to this HUD, then adds a new
     * ClassLinker to GameHud's shared listener list; each construction adds one more listener to
     * that list.
     */
    public ArmorHud(ReflectBridge state) {
        this.state = state;
        this.setAction(new InvertedToggleAction(this));
        this.tickListener = new ClassLinker(this);
        GameHud.getTickListeners().add(this.tickListener);
    }

    public ReflectBridge getState() {
        return this.state;
    }

    @Override
    public void render() {
        // update and the listener tick both run before any position or size is read, so the layout
        // below uses values from after both calls.
        this.update();
        this.tickListener.tick();
        FontRenderer2 titleFont = this.getFont(0.9D);
        FontRenderer2 labelFont = this.getFont(0.75D);
        Color frameColor = colors.frame;
        // Hover and selection both pick the highlight color; only a panel that is neither hovered
        // nor selected uses the plain text color.
        Color textColor = this.isHovered()?colors.highlight:(this.isSelected()?colors.highlight:colors.text);
        double titleHeight = titleFont.getHeight(titleHeightSample(6094, 321324286612859L));
        // Centers the title vertically, then lifts it by 4.5. For y 100, height 40 and title
        // height 8: titleY = 100 + 20 - 4 - 2.5 - 2 = 111.5, and labelY below = 111.5 + 7.5 + 1 =
        // 120.
        double titleY = this.getY() + this.getHeight() / 2.0D - titleHeight / 2.0D - 2.5D - 2.0D;
        double labelY = titleY + 7.5D + 1.0D;
        // Two nested rects make a border. The outer one is inset 5 horizontally and 2.5
        // vertically, in the accent color when selected and the style's border color otherwise.
        // The inner one is inset a further 0.5 on each side and filled with the frame color,
        // leaving a 0.5-wide outline.
        RenderUtil.drawSolidRect(this.getX() + 5.0D, this.getY() + 2.5D, this.getWidth() - 10.0D, this.getHeight() - 5.0D, this.isSelected()?colors.accent():this.getStyle().getBorderColor());
        RenderUtil.drawSolidRect(this.getX() + 5.0D + 0.5D, this.getY() + 2.5D + 0.5D, this.getWidth() - 10.0D - 1.0D, this.getHeight() - 5.0D - 1.0D, frameColor);
        // x is the running left edge of the title row; each drawn element moves it right by its
        // width plus a 2.5 gap.
        double x = this.getX() + 10.0D - 2.0D;
        float iconSize = 6.0F;
        titleFont.drawString(titleText(6095, 321324286612859L), x, titleY + 1.0D, textColor);
        // The advance uses the width of a separately fetched sample string, so the icon row starts
        // that sample's width plus 2.5 after the title's left edge.
        x += titleFont.getWidth(titleWidthSample(6096, 321324286612859L)) + 2.5D;
        // A disabled icon takes no space, so later icons shift left. For example, with only the
        // first two enabled and x at 20, they are drawn at 20 and 28.5, since each step adds 6 +
        // 2.5.
        if(this.state.getAngle().getFirstIcon().isEnabled()) {
            TextureRenderer.drawTextureScaled(textColor, (float)x, (float)titleY, firstIconTexture(6097, 321324286612859L), iconSize, iconSize, false);
            x += (double)(iconSize + 2.5F);
        }

        if(this.state.getAngle().getSecondIcon().isEnabled()) {
            TextureRenderer.drawTextureScaled(textColor, (float)x, (float)titleY, secondIconTexture(6098, 321324286612859L), iconSize, iconSize, false);
            x += (double)(iconSize + 2.5F);
        }

        if(this.state.getAngle().getThirdIcon().isEnabled()) {
            TextureRenderer.drawTextureScaled(textColor, (float)x, (float)titleY, thirdIconTexture(6099, 321324286612859L), iconSize, iconSize, false);
            x += (double)(iconSize + 2.5F);
        }

        // The fourth icon is the last in the row, so x is not advanced after it.
        if(this.state.getAngle().getFourthIcon().isEnabled()) {
            TextureRenderer.drawTextureScaled(textColor, (float)x, (float)titleY, fourthIconTexture(6100, 321324286612859L), iconSize, iconSize, false);
        }

        // Enabled label strings are concatenated in a fixed order: first, then second, then third.
        StringBuilder labels = new StringBuilder();
        if(this.state.getAngle().getFirstLabel().isEnabled()) {
            labels.append(firstLabelText(6101, 321324286612859L));
        }

        if(this.state.getAngle().getSecondLabel().isEnabled()) {
            labels.append(secondLabelText(6102, 321324286612859L));
        }

        if(this.state.getAngle().getThirdLabel().isEnabled()) {
            labels.append(thirdLabelText(6103, 321324286612859L));
        }

        String labelText;
        // With no label enabled the builder is empty and a fallback string is used; without this
        // check, substring(0, -2) would throw.
        if(labels.length() < 1) {
            labelText = emptyLabelText(6104, 321324286612859L);
        } else {
            // drop the trailing separator of the last appended label
            labelText = labels.substring(0, labels.length() - 2);
        }

        // Drawn at the same left edge as the title row but in the smaller font, and always in the
        // plain text color whatever the hover or selection state.
        labelFont.drawString(labelPrefixText(6105, 321324286612859L) + labelText, this.getX() + 10.0D - 2.0D, labelY, colors.text);
    }

    /**
     * Builds a MutableCallSite whose first target is the handle from bootstrapInvokeHandle, whose
     * parameters are those of linkAccessor. The call's own arguments are collected into an
     * Object[], and lookup, site, name and type are bound in front. explicitCastArguments adapts
     * the Object result and parameters to the site's declared type. Any failure is wrapped in a
     * RuntimeException that names the member name and type.
     */
    private static final CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = bootstrapInvokeHandle();
            // asCollector must run before insertArguments so that the collector covers only the
            // call-site arguments, leaving the four leading parameters for insertArguments to
            // fill.
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * First-call target of every site. It resolves the real member handle from the key and
     * installs it as the site's target, so later calls skip this method. It then invokes that
     * handle once with the current arguments, so this first call still returns a result. Any
     * Throwable, checked or not, is rethrown unchanged.
     */
    private static final Object linkAccessor(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // The last call argument must be a boxed Long; a ClassCastException here is rethrown
            // like any other failure.
            long key = ((Long)arguments[arguments.length - 1]).longValue();
            MethodHandle handle = resolveAccessorHandle(lookup, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader unpacks the collected array back into separate arguments for this single
            // invocation.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The first char of name selects the member kind. 222, 195, 164 and 103 pick an instance
     * getter, instance setter, static getter or static setter for a field. 192 picks a virtual
     * method, 243 a static method, and any other char a special invocation with the owner as the
     * calling class.
     */
    private static final MethodHandle resolveAccessorHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if(kind != 222 && kind != 195 && kind != 164 && kind != 103) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(kind == 192) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if(kind == 243) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if(kind == 222) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if(kind == 195) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if(kind == 164) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // Every call still passes the trailing long key, so a long parameter is dropped at the
            // last position to make the member handle match the site's type. For a site of type
            // (int, long)String, the handle sees only the int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            // The message names the exception class, then the field or method resolved before the
            // failure (field checked first, " null " if neither), then the exception text. The
            // original exception is not attached as a cause.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Returns the first field declared directly on owner whose name is equal and whose type is the
     * identical Class object; a subtype or boxed type does not match. Returns null when none
     * matches.
     */
    private static final Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field field = fields[i];
            if(field.getName().equals(name)) {
                Class fieldType = field.getType();
                if(fieldType == type) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Checks owner's own fields, then each direct superinterface recursively, depth first in
     * getInterfaces order. Superclasses are not visited here, because resolveField walks them
     * itself.
     */
    private static final Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if(field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field found = findFieldInHierarchy(interfaces[i], name, type);
                    if(found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Resolves a field from a packed key. A slot still holding a String is parsed from its decoded
     * name: owner key, field name and type key, separated by char 8. The search walks owner and
     * each superclass, checking declared fields and then interfaces at every level. The found
     * Field replaces the String, so later calls return it directly.
     */
    private static final Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = cachedTargets[index];
        if(cached instanceof String) {
            String spec = cachedNames[index];
            // Class keys are parsed in radix 36. For example, a key part "1z" gives 1 * 36 + 35 =
            // 71, which resolveClass then splits into slot and decoding bits.
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;

            while(true) {
                Field field = findDeclaredField(current, name, type);
                if(field != null) {
                    cachedTargets[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field found = findFieldInHierarchy(interfaces[i], name, type);
                        if(found != null) {
                            cachedTargets[index] = found;
                            return found;
                        }
                    }
                }

                // Reaching Object without a match ends the search with a RuntimeException naming
                // the owner, type and field name.
                if(current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // A null superclass, as for an interface owner, switches the walk to the class
                // resolved from a fixed key instead of stopping.
                if(current == null) {
                    current = resolveClass(235952959610860L);
                }
            }
        }

        // A slot that was already resolved is returned as is.
        return (Field)cached;
    }

    /**
     * On first use, loads the class named by the decoded entry with Class.forName and caches it in
     * place of the String. A loading failure becomes a RuntimeException carrying only the
     * exception text. A slot preset to a Class is returned directly.
     */
    private static final Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = cachedTargets[index];
        Class type;

        try {
            if(cached instanceof String) {
                type = Class.forName(cachedNames[index]);
                cachedTargets[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        type = (Class)cached;
        return type;
    }

    /**
     * Same search order as findFieldInHierarchy: owner's declared methods first, then each
     * superinterface recursively. Returns null if nothing matches.
     */
    private static final Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if(method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if(found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Matches on name, identical return type, parameter count and identity of each parameter type;
     * the first match in getDeclaredMethods order wins.
     */
    private static final Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;

        for(int i = 0; i < count; ++i) {
            Method method = methods[i];
            if(method.getName().equals(name)) {
                Class methodReturnType = method.getReturnType();
                if(methodReturnType == returnType) {
                    Class[] methodParameterTypes = method.getParameterTypes();
                    if(methodParameterTypes.length == parameterCount) {
                        boolean matches = true;

                        // Stops at the first parameter type that differs; with zero parameters the
                        // loop does not run and matches stays true.
                        for(int j = 0; j < parameterCount; ++j) {
                            Class parameterType = methodParameterTypes[j];
                            matches = parameterType == parameterTypes[j];
                            if(!matches) {
                                break;
                            }
                        }

                        if(matches) {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Resolves a method from a packed key. The decoded spec lists the owner key and the method
     * name, then type keys each followed by char 8; all but the last are parameters and the last
     * is the return type. The search runs in two passes and caches the found Method in place of
     * the String.
     */
    private static final Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = cachedTargets[index];
        if(cached instanceof String) {
            String spec = cachedNames[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;

            // Counts type keys by counting the char-8 separators after the name. For example, the
            // spec A<8>m<8>B<8>C<8> gives typeCount 2, so there is one parameter B and the return
            // type is C.
            do {
                typeCount++;
                position++;
            } while((position = spec.indexOf(8, position)) > -1);

            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // the last listed type is the return type
            Class returnType = null;
            int start = nameEnd + 1;

            // Each type key, including the last, must be followed by char 8, because its end is
            // found with indexOf. returnType ends up holding the last key resolved.
            for(int i = 0; i < typeCount; ++i) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if(i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class current = owner;

            // First pass: declared methods on owner and on each superclass up to Object.
            while(true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if(method != null) {
                    cachedTargets[index] = method;
                    return method;
                }

                if(current.getName().equals("java.lang.Object")) {
                    break;
                }

                if((current = current.getSuperclass()) == null) {
                    resolveClass(235952959610860L);
                    break;
                }
            }

            // Second pass restarts at owner and tries the interfaces of each class on the chain,
            // so a declaration on any class in the chain wins over one reached through an
            // interface.
            current = owner;

            while(true) {
                Class[] interfaces;
                if((interfaces = current.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if(method != null) {
                            cachedTargets[index] = method;
                            return method;
                        }
                    }
                }

                if(current.getName().equals("java.lang.Object")) {
                    break;
                }

                if((current = current.getSuperclass()) == null) {
                    current = resolveClass(235952959610860L);
                }
            }

            // With no match in either pass, the message lists owner, return type, name and the
            // parameter types separated by ", ".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            int i = 0;
            while(i < parameterCount) {
                message.append(parameterTypes[i].getName());
                if(++i < parameterCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }

        return (Method)cached;
    }

    // Decodes the packed entry for the given key on first use and caches the result.
    private static final int decodeIndex(long key) {
        // The slot index is the key's top 18 bits; for example, a key of 3L << 46 selects slot 3.
        // The same index is used for both tables.
        int index = (int)(key >>> 46);
        String name = cachedNames[index];
        // Decoding runs only while the slot's name is still null and its target holds a String;
        // otherwise the index is returned unchanged.
        if(name == null) {
            Object encoded = cachedTargets[index];
            if(encoded instanceof String) {
                int shift = 0;
                // The six bits at positions 42 to 47 pick one of 64 shift amounts from this fixed
                // table.
                switch((int)(key >>> 42 & 63L)) {
                    case 0:
                        shift = 21;
                        break;
                    case 1:
                        shift = 5;
                        break;
                    case 2:
                        shift = 27;
                        break;
                    case 3:
                        shift = 16;
                        break;
                    case 4:
                        shift = 43;
                        break;
                    case 5:
                        shift = 34;
                        break;
                    case 6:
                        shift = 42;
                        break;
                    case 7:
                        shift = 55;
                        break;
                    case 8:
                        shift = 29;
                        break;
                    case 9:
                        shift = 36;
                        break;
                    case 10:
                        shift = 9;
                        break;
                    case 11:
                        shift = 44;
                        break;
                    case 12:
                        shift = 49;
                        break;
                    case 13:
                        shift = 47;
                        break;
                    case 14:
                        shift = 60;
                        break;
                    case 15:
                        shift = 17;
                        break;
                    case 16:
                        shift = 23;
                        break;
                    case 17:
                        shift = 61;
                        break;
                    case 18:
                        shift = 30;
                        break;
                    case 19:
                        shift = 32;
                        break;
                    case 20:
                        shift = 20;
                        break;
                    case 21:
                        shift = 3;
                        break;
                    case 22:
                        shift = 46;
                        break;
                    case 23:
                        shift = 48;
                        break;
                    case 24:
                        shift = 13;
                        break;
                    case 25:
                        shift = 35;
                        break;
                    case 26:
                        shift = 18;
                        break;
                    case 27:
                        shift = 24;
                        break;
                    case 28:
                        shift = 54;
                        break;
                    case 29:
                        shift = 38;
                        break;
                    case 30:
                        shift = 63;
                        break;
                    case 31:
                        shift = 58;
                        break;
                    case 32:
                        shift = 4;
                        break;
                    case 33:
                        shift = 15;
                        break;
                    case 34:
                        shift = 26;
                        break;
                    case 35:
                        shift = 62;
                        break;
                    case 36:
                        shift = 10;
                        break;
                    case 37:
                        shift = 0;
                        break;
                    case 38:
                        shift = 50;
                        break;
                    case 39:
                        shift = 12;
                        break;
                    case 40:
                        shift = 2;
                        break;
                    case 41:
                        shift = 25;
                        break;
                    case 42:
                        shift = 52;
                        break;
                    case 43:
                        shift = 19;
                        break;
                    case 44:
                        shift = 33;
                        break;
                    case 45:
                        shift = 45;
                        break;
                    case 46:
                        shift = 59;
                        break;
                    case 47:
                        shift = 51;
                        break;
                    case 48:
                        shift = 56;
                        break;
                    case 49:
                        shift = 28;
                        break;
                    case 50:
                        shift = 57;
                        break;
                    case 51:
                        shift = 14;
                        break;
                    case 52:
                        shift = 11;
                        break;
                    case 53:
                        shift = 22;
                        break;
                    case 54:
                        shift = 40;
                        break;
                    case 55:
                        shift = 37;
                        break;
                    case 56:
                        shift = 41;
                        break;
                    case 57:
                        shift = 39;
                        break;
                    case 58:
                        shift = 8;
                        break;
                    case 59:
                        shift = 1;
                        break;
                    case 60:
                        shift = 7;
                        break;
                    case 61:
                        shift = 31;
                        break;
                    case 62:
                        shift = 53;
                        break;
                    case 63:
                        shift = 6;
                }

                int[] mask = new int[6];

                int i;
                // Six 7-bit groups are read from bits 35 down to 0, most significant first, and
                // the shift is subtracted from each modulo 128. For example, a group of 10 with
                // shift 21 gives 10 - 21 + 128 = 117.
                for(i = 0; i < 6; ++i) {
                    int part = 7 * (5 - i);
                    part = (int)(key >>> part & 127L);
                    part -= shift;
                    if(part < 0) {
                        part += 128;
                    }

                    mask[i] = part;
                }

                char[] chars = ((String)encoded).toCharArray();

                // Each char is XORed with the mask value for its position, cycling every six
                // chars. A zero mask value stops the loop and leaves the rest of the chars
                // unchanged.
                for(i = 0; i < chars.length; ++i) {
                    int value = mask[i % mask.length];
                    if(value == 0) {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ value);
                }

                name = new String(chars);
                // Storing the name makes later calls for this slot return early, so the decoding
                // is not repeated.
                cachedNames[index] = name;
            }
        }

        return index;
    }

    /**
     * Fills the five slots read by decodeIndex and the resolvers. Slot 1 is preset with the
     * primitive int class and a non-null name, so decodeIndex skips it and resolveClass returns
     * Integer.TYPE directly; the other slots start as String entries.
     */
    private static final void initTables() {
        Object[] targets = cachedTargets;
        targets[0] = "";
        targets[1] = Integer.TYPE;
        cachedNames[1] = "java/lang/Integer";
        targets[2] = "";
        targets[3] = "";
        targets[4] = "";
    }

    /**
     * Throws any Throwable without wrapping it: the unchecked cast to T lets a checked exception
     * pass through a method that declares none. The RuntimeException return type only lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links lazily. The first caller builds a call site of type (int, long)String through
     * bootstrapHandle and stores it in slot 0. If linking fails, the LinkageError is stored
     * instead and rethrown on every later call. The stored site's current target is then invoked
     * with id and key.
     */
    private static String titleHeightSample(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if(linked == null) {
            try {
                // keep uses compareAndSet, so if two threads link at once, only the first stored
                // cell is kept and both threads use it.
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target type to be exactly (int, long)String;
            // LinkageCell.site checks this before the cell is stored.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // pass rethrows the original Throwable unchanged, whether checked or not.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap by name with the (Lookup, String, MethodType)CallSite
     * signature and caches it in slot 1. failure turns a reflective failure into the matching
     * LinkageError, which is cached too, so the lookup is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ArmorHud.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature shared with bootstrap: a Lookup, a String and a MethodType, returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of every string accessor's call site: an int id and a long key, returning String.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as titleHeightSample, cached in slot 2.
     */
    private static String titleText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 3; render uses the result only for its width.
     */
    private static String titleWidthSample(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 4; the result is passed to the texture renderer.
     */
    private static String firstIconTexture(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 5.
     */
    private static String secondIconTexture(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 6.
     */
    private static String thirdIconTexture(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 7.
     */
    private static String fourthIconTexture(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 8; the result is appended to the label builder.
     */
    private static String firstLabelText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 9.
     */
    private static String secondLabelText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(9);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 10.
     */
    private static String thirdLabelText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(10);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 11; render calls it only when no label is enabled.
     */
    private static String emptyLabelText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(11);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, cached in slot 12; the result is drawn in front of the label text.
     */
    private static String labelPrefixText(int id, long key) {
        LinkageCell linked = LinkageCell.cells.get(12);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Caches in slot 13 the handle that bootstrap installs as each site's first target. Its type
     * from invokeType matches linkAccessor's parameters, and reflective failures are stored as
     * LinkageErrors the same way as in bootstrapHandle.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(13, MethodHandles.lookup().findStatic(ArmorHud.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(13, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * bootstrap binds lookup, site, name and type, leaving the Object[] for the call's own
     * collected arguments.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds a lazily linked call site or handle, or the error raised while linking it.
    private static final class LinkageCell {
        /**
         * One slot for each lazily linked item, indexes 0 to 13; a null slot means not linked yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored for a slot survives. The cell returned is whatever the slot
         * holds afterwards, which may be one another thread stored.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored linking error is rethrown on every access rather than retrying the link.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type in arguments[2]. Errors pass through
         * unchanged; anything else is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * then cast to the class in arguments[2] through an identity handle. Failures other than
         * Errors are wrapped in a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original's cause, or the original exception itself when
            // it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow, used by the string accessors after invoking their
         * sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
