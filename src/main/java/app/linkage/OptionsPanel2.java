/*
 * Builds a non-resizable options dialog with an optional slider, a text entry field and a list
 * view tied to the given VersionedList. It also resolves some constant strings and member
 * references at run time. Two parallel five-slot tables hold the data: resolvedCache15 keeps each
 * slot's raw String until it is replaced by the Class, Field or Method it names, and
 * decodedStrings keeps the decoded text. bootstrapCallSite13, invokeBootstrap16 and
 * resolveHandle51 turn a long key into a direct member handle on a call site's first use.
 * CallLinkage stores each lazily linked handle, or its failure, so every later call sees the same
 * outcome.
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

public class OptionsPanel2 extends BlendRenderer {
    /**
     * Created and configured in the constructor even when showSlider is false; in that case it is
     * only left out of the child list.
     */
    Slider slider;
    /**
     * Holds a TextEntryHandler built with this panel, 64, the showSlider flag and the list.
     */
    TextInput titleField;
    /**
     * A ListView passed to list.applyChange before it is styled and added as the last child.
     */
    ListView toggleButton;
    /**
     * Slot i starts as a String (slot 1 starts as an already resolved primitive class) and is
     * overwritten with the Class, Field or Method it resolves to. An entry that is no longer a
     * String therefore marks a finished slot. Slots are indexed by key >>> 46, so every key used
     * must give a slot below 5.
     */
    private static final Object[] resolvedCache15 = new Object[5];
    /**
     * Decoded text for each slot of resolvedCache15; a non-null entry means decodeStringSlot has
     * already run for that slot and will not decode it again.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        // Must run before any decode or resolve call, since every lookup reads these tables by
        // slot.
        initTables();
    }

    public OptionsPanel2(VersionedList list, String title, String text, int value, boolean showSlider) {
        super(true);
        this.setTitle(title);
        this.setResizable(false);
        this.setAppearance(Appearance.panel);
        this.setLayout(new GridLayout2(0.0D, 1.0D, 5000, 1, new Margins(0, 0, 0, 0)));
        // Scale is set before the children are made because each child copies it through
        // getScale().
        this.setScale(120.0D);
        this.setActive(true);
        // The last two slider arguments come from decodeString0 and decodeString1, which produce
        // them through linked call sites from an index and a key.
        this.slider = new Slider(10.0D, 1.0D, "", OptionsPanel2.decodeString0(3875, 306576135851992L), OptionsPanel2.decodeString1(3876, 306576135851992L));
        this.slider.setValue(value);
        this.slider.setScale(this.getScale());
        this.slider.setOpacity(8.0D);
        // With showSlider false the slider stays configured but is never added, so the title field
        // becomes the first child.
        if(showSlider) {
            this.addChild(this.slider);
        }

        // The same showSlider flag is passed on to the entry handler, together with the list that
        // later receives the list view.
        this.titleField = new TextEntryHandler(this, 64, showSlider, list);
        this.titleField.setText5(text);
        this.titleField.setScale(this.getScale());
        this.titleField.setOpacity(12.0D);
        this.titleField.setActive(true);
        this.addChild(this.titleField);
        this.toggleButton = new ListView(true);
        list.applyChange(this.toggleButton);
        this.toggleButton.setAppearance(Appearance.control);
        this.toggleButton.setScale(this.getScale());
        this.toggleButton.setOpacity(60.0D);
        this.addChild(this.toggleButton);
        // Arranges the content area only after every child has been added, so the layout pass sees
        // the final set of children.
        this.arrange(this.getContentArea(), null);
    }

    /**
     * Scans only the methods declared directly on owner, not inherited ones. It returns the first
     * whose name, return type, parameter count and each parameter type match exactly by class
     * identity, so a subtype or boxed type never matches; it returns null if none does.
     */
    private static Method findMethod31(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for(Method method : owner.getDeclaredMethods()) {
            if(method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if(parameterTypes.length == paramCount) {
                    int index = 0;

                    // Walks the parameters in order; reaching paramCount with no mismatch returns
                    // the method, and the first mismatch breaks out to try the next declared
                    // method.
                    while(true) {
                        if(index >= paramCount) {
                            return method;
                        }

                        if(parameterTypes[index] != paramTypes[index]) {
                            break;
                        }

                        ++index;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first field declared directly on owner with the given name and exactly the given
     * type, or null; inherited fields are left to the callers' own searches.
     */
    private static Field findField31(Class owner, String name, Class type) {
        for(Field field : owner.getDeclaredFields()) {
            if(field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    @Override
    public void setScale(double value) {
        // Forwards unchanged to the superclass implementation.
        super.setScale(value);
    }

    // The first character of the call name selects the kind of handle to build.
    private static MethodHandle resolveHandle51(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // Character codes 233, 120, 235 and 97 pick a field getter, setter, static getter or
        // static setter. Code 200 picks a virtual method, 80 a static method, and any other
        // character a special call with the declaring class as caller.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // Field kinds read their slot through resolveField53 and the others through
            // resolveMethod; if the slot is already cached as the other member kind, the cast of
            // the cached entry throws and ends up in the catch below.
            if(kind != 233 && kind != 120 && kind != 235 && kind != 97) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                // The lookup type is rebuilt from the reflected method, so the handle matches the
                // member exactly rather than the call site's type.
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(kind == 200) {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if(kind == 80) {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField53(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if(kind == 233) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if(kind == 120) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if(kind == 235) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The call site's last parameter is the long key, which the member does not take, so
            // an ignored long is inserted there. For a site type (Object, long) and a getter
            // taking (Object), the position is 2 - 1 = 1 and the result takes (Object, long).
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception e) {
            // Any failure becomes a RuntimeException whose message names the exception class, the
            // member reached so far (field first, then method, else " null ") and the exception
            // text; the original is not attached as cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Links a call site whose first target gathers every call argument into an Object[], puts the
     * lookup, the site itself, the name and the type in front, and calls the handle from
     * invokeBootstrap(). That handle's parameters match invokeBootstrap16's, and
     * explicitCastArguments adapts the generic shape back to the site's type.
     */
    private static CallSite bootstrapCallSite13(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
            return site;
        } catch (Exception e) {
            // Failures are wrapped with the call name and type in the message and the original as
            // cause.
            throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Runs on a call site's first use; the key is the boxed long in the last argument slot, so
     * that slot must hold a Long. After resolving the member, it installs the handle as the site's
     * new target so later calls skip this path. It then invokes the handle once with the collected
     * arguments spread back out, which gives this call its result.
     */
    private static Object invokeBootstrap16(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle51(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Checked exceptions from the member escape unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }

    @Override
    public void setOpacity(double value) {
        super.setOpacity(value);
    }

    // Decodes the table entry in slot (key >>> 46) once: bits 42-47 pick an offset,
    // the low 42 bits hold six 7-bit XOR keys.
    private static int decodeStringSlot(long key) {
        // The same slot number indexes both resolvedCache15 and decodedStrings.
        int slot = (int)(key >>> 46);
        if(decodedStrings[slot] != null) {
            return slot;
        }

        Object entry = resolvedCache15[slot];
        // A slot whose entry was already replaced by a Class, Field or Method needs no text, so
        // nothing is decoded.
        if(!(entry instanceof String)) {
            return slot;
        }

        int shift;
        // Maps the 6-bit value (key >>> 42) & 63 to a shift from 0 to 63 through a fixed table;
        // values 0 to 62 have their own cases and 63 falls to the default.
        switch ((int)(key >>> 42 & 63L)) {
            case 0:
                shift = 16;
                break;
            case 1:
                shift = 46;
                break;
            case 2:
                shift = 33;
                break;
            case 3:
                shift = 0;
                break;
            case 4:
                shift = 7;
                break;
            case 5:
                shift = 60;
                break;
            case 6:
                shift = 32;
                break;
            case 7:
                shift = 55;
                break;
            case 8:
                shift = 23;
                break;
            case 9:
                shift = 30;
                break;
            case 10:
                shift = 54;
                break;
            case 11:
                shift = 52;
                break;
            case 12:
                shift = 5;
                break;
            case 13:
                shift = 22;
                break;
            case 14:
                shift = 11;
                break;
            case 15:
                shift = 59;
                break;
            case 16:
                shift = 49;
                break;
            case 17:
                shift = 13;
                break;
            case 18:
                shift = 50;
                break;
            case 19:
                shift = 45;
                break;
            case 20:
                shift = 3;
                break;
            case 21:
                shift = 39;
                break;
            case 22:
                shift = 36;
                break;
            case 23:
                shift = 1;
                break;
            case 24:
                shift = 42;
                break;
            case 25:
                shift = 29;
                break;
            case 26:
                shift = 10;
                break;
            case 27:
                shift = 53;
                break;
            case 28:
                shift = 51;
                break;
            case 29:
                shift = 27;
                break;
            case 30:
                shift = 2;
                break;
            case 31:
                shift = 44;
                break;
            case 32:
                shift = 47;
                break;
            case 33:
                shift = 6;
                break;
            case 34:
                shift = 21;
                break;
            case 35:
                shift = 58;
                break;
            case 36:
                shift = 14;
                break;
            case 37:
                shift = 25;
                break;
            case 38:
                shift = 28;
                break;
            case 39:
                shift = 31;
                break;
            case 40:
                shift = 41;
                break;
            case 41:
                shift = 63;
                break;
            case 42:
                shift = 12;
                break;
            case 43:
                shift = 48;
                break;
            case 44:
                shift = 18;
                break;
            case 45:
                shift = 62;
                break;
            case 46:
                shift = 15;
                break;
            case 47:
                shift = 37;
                break;
            case 48:
                shift = 61;
                break;
            case 49:
                shift = 57;
                break;
            case 50:
                shift = 35;
                break;
            case 51:
                shift = 19;
                break;
            case 52:
                shift = 17;
                break;
            case 53:
                shift = 24;
                break;
            case 54:
                shift = 56;
                break;
            case 55:
                shift = 34;
                break;
            case 56:
                shift = 38;
                break;
            case 57:
                shift = 26;
                break;
            case 58:
                shift = 40;
                break;
            case 59:
                shift = 4;
                break;
            case 60:
                shift = 8;
                break;
            case 61:
                shift = 9;
                break;
            case 62:
                shift = 20;
                break;
            default:
                shift = 43;
        }

        int[] keys = new int[6];
        for(int i = 0; i < 6; ++i) {
            // Groups are read most significant first (i = 0 takes bits 35-41, i = 5 takes bits
            // 0-6), and the shift is subtracted modulo 128. For a group of 10 and a shift of 16,
            // 10 - 16 = -6 becomes 122, so every key ends in 0 to 127.
            int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
            if(part < 0) {
                part += 128;
            }

            keys[i] = part;
        }

        char[] chars = ((String)entry).toCharArray();
        // XORs each character with the keys in turn, cycling every six characters; a key of 0
        // stops the loop and leaves that character and all later ones unchanged.
        for(int i = 0; i < chars.length; ++i) {
            int mask = keys[i % keys.length];
            if(mask == 0) {
                break;
            }

            chars[i] ^= mask;
        }

        // Storing the text makes the slot decode at most once per run of the early return above.
        decodedStrings[slot] = new String(chars);
        return slot;
    }

    /**
     * Parses the slot's decoded text as three parts split by character code 8: the owner class key
     * in base 36, the field name, then the field type key in base 36, each key loaded through
     * loadClass. It searches the owner, then its superinterfaces depth first, then each superclass
     * up to java.lang.Object. The first Field found is cached in the slot; if none matches, it
     * throws.
     */
    private static Field resolveField53(long key) {
        int slot = decodeStringSlot(key);
        Object entry = resolvedCache15[slot];
        if(entry instanceof String) {
            String descriptor = decodedStrings[slot];
            int separator = descriptor.indexOf(8);
            // Base 36 allows digits and letters in a key; for example "10" parses to 36.
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = loadClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;

            while(true) {
                Field field = findField31(current, name, fieldType);
                if(field != null) {
                    resolvedCache15[slot] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findFieldInInterfaces22(interfaces[i], name, fieldType);
                        if(inherited != null) {
                            resolvedCache15[slot] = inherited;
                            return inherited;
                        }
                    }
                }

                if(current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                // When the chain ends in null before java.lang.Object, as for an interface, the
                // search continues with the class loaded from a fixed key.
                if(current == null) {
                    current = loadClass(255289650513348L);
                }
            }
        }

        return (Field)entry;
    }

    /**
     * Parses the descriptor like resolveField53, except that the name is followed by one or more
     * type keys, each ended by character code 8, and the last key is the return type. It searches
     * declared methods up the superclass chain first and only then the superinterfaces. The first
     * match is cached in the slot; otherwise it throws with the full signature.
     */
    private static Method resolveMethod(long key) {
        int slot = decodeStringSlot(key);
        Object entry = resolvedCache15[slot];
        if(entry instanceof String) {
            String descriptor = decodedStrings[slot];
            int separator = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            // Counts the type entries after the name; the last one is the return type.
            int typeCount = -1;
            // With a name followed by three terminated type keys, the loop finds three separators,
            // giving typeCount 3: two parameters and one return type.
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while((position = descriptor.indexOf(8, position)) > -1);

            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            // Every type is loaded into returnType in turn, so after the loop it holds the last
            // one, while the first paramCount are also kept as parameters.
            for(int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if(i < paramCount) {
                    paramTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class current = owner;
            while(true) {
                Method method = findMethod31(current, name, returnType, paramCount, paramTypes);
                if(method != null) {
                    resolvedCache15[slot] = method;
                    return method;
                }

                if(current.getName().equals("java.lang.Object")) {
                    break;
                }

                // If the chain ends in null before java.lang.Object, the fixed class is loaded and
                // the superclass search stops.
                if((current = current.getSuperclass()) == null) {
                    loadClass(255289650513348L);
                    break;
                }
            }

            // Second pass over the owner and each superclass, trying every superinterface depth
            // first, so a method declared on a class in the chain is always preferred over one
            // from an interface.
            Class searched = owner;
            while(true) {
                Class[] interfaces = searched.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInInterfaces22(interfaces[i], name, returnType, paramCount, paramTypes);
                        if(method != null) {
                            resolvedCache15[slot] = method;
                            return method;
                        }
                    }
                }

                if(searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if((searched = searched.getSuperclass()) == null) {
                    searched = loadClass(255289650513348L);
                }
            }

            // The message lists owner, return type, name and the comma-separated parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int index = 0;
            while(index < paramCount) {
                buffer.append(paramTypes[index].getName());
                if(++index < paramCount) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }

        return (Method)entry;
    }

    /**
     * Depth-first search of an interface and its superinterfaces, checking each type's own
     * declared fields before recursing; returns null when the whole tree has no match.
     */
    private static Field findFieldInInterfaces22(Class owner, String name, Class type) {
        Field field = findField31(owner, name, type);
        if(field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field inherited = findFieldInInterfaces22(interfaces[i], name, type);
                    if(inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same depth-first order as findFieldInInterfaces22, with the exact matching rules of
     * findMethod31.
     */
    private static Method findMethodInInterfaces22(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod31(owner, name, returnType, paramCount, paramTypes);
        if(method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if(interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method inherited = findMethodInInterfaces22(interfaces[i], name, returnType, paramCount, paramTypes);
                    if(inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Slots 0, 2, 3 and 4 start as String entries for decodeStringSlot. Slot 1 starts resolved to
     * the primitive int class with its text already set, so decodeStringSlot returns at once and
     * loadClass hands back Integer.TYPE without calling Class.forName.
     */
    private static void initTables() {
        resolvedCache15[0] = "";
        resolvedCache15[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache15[2] = "";
        resolvedCache15[3] = "";
        resolvedCache15[4] = "";
    }

    /**
     * Loads the named class with Class.forName on first use and caches the Class in place of the
     * String, so later calls return the cached Class. A load failure becomes a RuntimeException
     * carrying only the original's text.
     */
    private static Class loadClass(long key) {
        int slot = decodeStringSlot(key);
        Object entry = resolvedCache15[slot];

        try {
            if(entry instanceof String) {
                Class loaded = Class.forName(decodedStrings[slot]);
                resolvedCache15[slot] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)entry;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is
     * unchecked after erasure. The RuntimeException return type only lets callers write throw
     * rethrow(t); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Links the call site for cell 0 on first use through the bootstrap handle with an (int, long)
     * to String type, then invokes its target with the index and key. A LinkageError from linking
     * is stored in the cell, so every later call rethrows it instead of retrying.
     */
    private static String decodeString0(int index, long key) {
        CallLinkage linked = (CallLinkage)CallLinkage.cells.get(0);
        if(linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(decodeBootstrap(), MethodHandles.lookup(), "", decodeStringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the call's symbolic type to be exactly (int, long)String, which
            // the String cast and the int and long arguments give.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any Throwable from the target, checked or not, passes to the caller unchanged.
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Looks up once, and keeps in cell 1, a static method of this class with type (Lookup, String,
     * MethodType) to CallSite. Lookup failures are turned into LinkageErrors by
     * CallLinkage.failure and stored, so each caller sees the same error.
     */
    private static MethodHandle decodeBootstrap() {
        CallLinkage linked = (CallLinkage)CallLinkage.cells.get(1);
        if(linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(OptionsPanel2.class, "", decodeBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, (Object)null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType decodeBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type for decodeString0 and decodeString1, and the type CallLinkage.site checks the
     * returned target against.
     */
    private static MethodType decodeStringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeString0 but with its own cell 2, so this call site is linked and cached
     * separately.
     */
    private static String decodeString1(int index, long key) {
        CallLinkage linked = (CallLinkage)CallLinkage.cells.get(2);
        if(linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(decodeBootstrap(), MethodHandles.lookup(), "", decodeStringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Looks up once, and keeps in cell 3, a static method of this class taking (Lookup,
     * MutableCallSite, String, MethodType, Object[]) and returning Object. This is the shape
     * bootstrapCallSite13 fills with its four leading values and the collected arguments.
     */
    private static MethodHandle invokeBootstrap() {
        CallLinkage linked = (CallLinkage)CallLinkage.cells.get(3);
        if(linked == null) {
            try {
                linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(OptionsPanel2.class, "", invokeBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(3, (Object)null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One lazily computed result per cell: either a value or the LinkageError met while computing
     * it.
     */
    private static final class CallLinkage {
        /**
         * Cells 0 and 2 hold the call sites of decodeString0 and decodeString1, and cells 1 and 3
         * the two bootstrap handles; a null cell means not linked yet.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored result win; a thread that loses the race
         * gets the winner's result back, so all threads share one outcome per cell.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return (CallLinkage)cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with the given arguments, where arguments[2] is the expected
         * MethodType, and accepts only a CallSite whose target has exactly that type. Errors pass
         * through as they are; anything else, including the ClassCastException or
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(((CallSite)made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
         * passed through an identity handle for the class in arguments[2], which casts it to that
         * class; failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object made = MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError, reusing a LinkageError cause as
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to the matching Error and anything else to IncompatibleClassChangeError. The original
         * cause, or the exception itself when it has none, is set as cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause((Throwable)(thrown.getCause() == null?thrown:thrown.getCause()));
                return (LinkageError)error;
            }
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
