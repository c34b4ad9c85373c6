/*
 * Shows a checkbox row for a settings entry: setVisible draws the entry's title (or a prefixed
 * summary) and a box that is filled with the theme colour and a texture while checked, and toggle
 * flips the state and writes it to the entry. Its display strings come from linkString methods,
 * each of which builds a call site once, caches it in a LinkCell slot and invokes it with an index
 * and a hash. The other static members form a reflective resolver. decodeEntry turns an encoded
 * slot of linkCache into a name in nameTable, resolveClass, resolveFieldRef and resolveMethodRef
 * swap that slot for the loaded Class, Field or Method, and resolveHandle turns it into a
 * MethodHandle installed on a MutableCallSite.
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

public class ToggleWidget extends ShadowPanel implements Toggleable {

    /**
     * The entry this row mirrors: setVisible reads its titles and summary, and toggle writes the
     * checked state to it.
     */
    private final SettingsEntry settings;
    /**
     * Starts true whatever the entry holds, and toggle writes the flipped value, so the first
     * toggle writes false to the entry.
     */
    private boolean checked = true;

    public ToggleWidget(ComponentHolder holder, SettingsEntry entry) {
        super("", true);
        this.settings = entry;
        this.setHandler(new GridLayout2((double) 2, (double) 10, 1, 1, new Bounds2(0, 0, 0, 0)));
        this.setOpacity((double) 12);
        // The row takes its scale from the holder it is added to.
        this.setScale(holder.getScale());
        this.setHandler(new TickFinisher(this));

        // The label is wired to a ToggleListener bound to this row and the entry. The holder then
        // receives this row, the label and an empty text label, in that order.
        ShadowPanel label = new ShadowPanel(linkString0(2076, 341213081683361L), true);
        label.setOpacity((double) 12);
        label.setScale((double) 12);
        label.setHandler(new ToggleListener(this, entry));
        holder.add(this);
        holder.add(label);

        TextLabel2 text = new TextLabel2("", SlotIndex.NONE, (double) 1);
        text.setSpacing((double) 2);
        holder.add(text);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }


    /**
     * The body is empty, so setActive calls through Toggleable change nothing here.
     */
    @Override public void setActive(boolean b) {
    }

    /**
     * Super draws first. Then the text goes at (x+12, y+3) and an 8-by-8 box spans (x+2, y+2) to
     * (x+10, y+10).
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        String text = settings.getTitle();
        // The title is replaced by a fixed prefix plus the summary only when the display name
        // differs from the title and the row is not dirty.
        if (!settings.getDisplayName().equals(settings.getTitle()) && !this.isDirty()) {
            text = linkString1(2077, 341213081683361L) + settings.getSummary();
        }
        AppController2.instance.getRenderer().getFont().drawString(text, this.getX() + (double) 12, this.getY() + (double) 3, -1);
        // The box is first filled with -16777216, which is 0xFF000000; when checked it is painted
        // over with the theme colour and an 8-by-8 texture region.
        RenderUtil.drawRect(this.getX() + 2, this.getY() + 2, this.getX() + 10, this.getY() + 10, -16777216);
        if(checked) {
            RenderUtil.drawRect(this.getX() + 2, this.getY() + 2, this.getX() + 10, this.getY() + 10, ColorUtils.getThemeColor());
            TextureRenderer.drawTextureScaled(AppController2.instance.getDisplay().texture.getTexture(), (float) this.getX() + 2, (float) this.getY() + 2, linkString2(2078, 341213081683361L), 8, 8, false);
        }
    }



    @Override
    public void toggle() {
        // The entry is updated after the flip, so it always receives the new value.
        this.checked = !this.checked;
        settings.setEnabled(this.checked);
    }


    public String getEntryTitle() {
        return settings.getTitle();
    }

    /**
     * Decoded names by slot; a non-null element marks that slot as already decoded.
     */
    private static final String[] nameTable;
    /**
     * Per slot, either the encoded String or, once resolved, the Class, Field or Method; both
     * arrays have five slots, matching the indexes decodeEntry can produce.
     */
    private static final Object[] linkCache;

    static {
  // Both arrays must exist before initTables writes into them.
  linkCache = new Object[5]; 
  nameTable = new String[5];
        initTables();
    }

    /**
     * Slot 1 is preset to int's Class with its name already in nameTable, so decodeEntry returns
     * at once for it and resolveClass hands back the Class without loading anything.
     */
    private static void initTables() {

        Object[] itemCache;

        itemCache = linkCache;

        itemCache[0] = "";

        itemCache[1] = Integer.TYPE;

        nameTable[1] = "java/lang/Integer";

        itemCache[2] = "";

        itemCache[3] = "";

        itemCache[4] = "";
    }

    // Decodes the encoded name of an entry once and caches it in nameTable.
    private static int decodeEntry(long index) {


        // Bits 46 and up of the index pick the slot, so with five slots only values 0 to 4 are
        // usable; anything larger throws from the array access.
        int i = (int) (index >>> 46);
        // Each slot is decoded at most once; later calls return the slot number immediately.
        if (nameTable[i] != null)
            return i;
        Object item = linkCache[i];
        if (item instanceof String) {
            // Bits 42 to 47 give a value from 0 to 63 that the switch maps through a fixed table
            // to a skew; 63 falls to the default case.
            int skew = (int) ((index >>> 42) & 63);
            int[] mask;
            switch (skew) {
                case 0:
                    skew = 46;
                    break;
                case 1:
                    skew = 13;
                    break;
                case 2:
                    skew = 1;
                    break;
                case 3:
                    skew = 25;
                    break;
                case 4:
                    skew = 53;
                    break;
                case 5:
                    skew = 21;
                    break;
                case 6:
                    skew = 19;
                    break;
                case 7:
                    skew = 61;
                    break;
                case 8:
                    skew = 18;
                    break;
                case 9:
                    skew = 35;
                    break;
                case 10:
                    skew = 45;
                    break;
                case 11:
                    skew = 55;
                    break;
                case 12:
                    skew = 50;
                    break;
                case 13:
                    skew = 52;
                    break;
                case 14:
                    skew = 17;
                    break;
                case 15:
                    skew = 2;
                    break;
                case 16:
                    skew = 33;
                    break;
                case 17:
                    skew = 10;
                    break;
                case 18:
                    skew = 34;
                    break;
                case 19:
                    skew = 7;
                    break;
                case 20:
                    skew = 23;
                    break;
                case 21:
                    skew = 20;
                    break;
                case 22:
                    skew = 3;
                    break;
                case 23:
                    skew = 5;
                    break;
                case 24:
                    skew = 57;
                    break;
                case 25:
                    skew = 51;
                    break;
                case 26:
                    skew = 40;
                    break;
                case 27:
                    skew = 56;
                    break;
                case 28:
                    skew = 16;
                    break;
                case 29:
                    skew = 11;
                    break;
                case 30:
                    skew = 49;
                    break;
                case 31:
                    skew = 37;
                    break;
                case 32:
                    skew = 30;
                    break;
                case 33:
                    skew = 43;
                    break;
                case 34:
                    skew = 63;
                    break;
                case 35:
                    skew = 12;
                    break;
                case 36:
                    skew = 29;
                    break;
                case 37:
                    skew = 15;
                    break;
                case 38:
                    skew = 31;
                    break;
                case 39:
                    skew = 22;
                    break;
                case 40:
                    skew = 60;
                    break;
                case 41:
                    skew = 24;
                    break;
                case 42:
                    skew = 59;
                    break;
                case 43:
                    skew = 42;
                    break;
                case 44:
                    skew = 47;
                    break;
                case 45:
                    skew = 6;
                    break;
                case 46:
                    skew = 62;
                    break;
                case 47:
                    skew = 9;
                    break;
                case 48:
                    skew = 28;
                    break;
                case 49:
                    skew = 4;
                    break;
                case 50:
                    skew = 0;
                    break;
                case 51:
                    skew = 32;
                    break;
                case 52:
                    skew = 36;
                    break;
                case 53:
                    skew = 41;
                    break;
                case 54:
                    skew = 39;
                    break;
                case 55:
                    skew = 8;
                    break;
                case 56:
                    skew = 27;
                    break;
                case 57:
                    skew = 48;
                    break;
                case 58:
                    skew = 38;
                    break;
                case 59:
                    skew = 54;
                    break;
                case 60:
                    skew = 58;
                    break;
                case 61:
                    skew = 26;
                    break;
                case 62:
                    skew = 44;
                    break;
                default:
                    skew = 14;
                    break;
            }
            mask = new int[(int) 6];

            // The low 42 bits are read as six 7-bit keys, most significant first, and each is
            // reduced by skew modulo 128. For example, a field of 5 with a skew of 13 becomes 5 −
            // 13 + 128 = 120.
            for (int it = 0; it < 6; ++it) {
                int shift = (5 - it) * 7;
                int key = (int) ((index >>> shift) & 127);
                key -= skew;
                if (key < 0)
                    key += 128;
                mask[(int) it] = key;
            }

            char[] work = ((String) item).toCharArray();

            // Each char is XORed with the key for its position, cycling through the six keys. A
            // key of 0 ends the loop, leaving later chars as they were.
            for (int it = 0; it < work.length; ++it) {
                int key = mask[(int) (it % mask.length)];
                if (key == 0) break;
                work[it] ^= key;
            }

            // Only nameTable is written here; linkCache keeps the encoded item until a resolver
            // replaces it.
            nameTable[i] = new String(work);
        }
        return i;
    }

    /**
     * Loads the class named in the slot with Class.forName and caches the Class in linkCache, so
     * later calls skip the lookup. Any load failure becomes a RuntimeException carrying only the
     * original exception's text.
     */
    private static Class resolveClass(long index) {

        Object loaded;
        int i = decodeEntry(index);
        Object item = linkCache[i];
        try {
            if (item instanceof String) {
                loaded = Class.forName(nameTable[i]);
                linkCache[i] = loaded;
                return (Class) loaded;
            }
        } catch (Exception ee) {
            throw new RuntimeException(ee.toString());
        }
        return (Class) item;
    }

    // Entry layout: owner class id, field name and field type id, separated by '\b'.
    private static Field resolveFieldRef(long index) {

        int i = decodeEntry(index);
        Object item = linkCache[i];
        if (item instanceof String) {
            Field f = null;
            String jniName = nameTable[i];
            int pos = jniName.indexOf('\b');
            // Ids are base-36 numbers used in turn as resolveClass indexes; for example "1z"
            // parses to 71.
            Class cls = resolveClass(Long.parseLong(jniName.substring(0, pos), 36));
            int pos2 = pos + 1;
            pos = jniName.indexOf('\b', pos2);
            String fieldName = jniName.substring(pos2, pos);
            pos2 = pos + 1;
            Class fieldClass = resolveClass(Long.parseLong(jniName.substring(pos2), 36));
            Class curClass = cls;
            // Walks from the owner up its superclasses. At each level the declared fields are
            // checked first, then each interface recursively; the first field matching both name
            // and exact type is cached and returned.
            for (; ; ) {
                f = findField(curClass, fieldName, fieldClass);
                if (f != null) {
                    linkCache[i] = f;
                    break;
                }
                Class[] clsArray = curClass.getInterfaces();
                if (clsArray != null) {
                    for (int i2 = 0; i2 < clsArray.length; i2++) {
                        f = findFieldInInterfaces(clsArray[i2], fieldName, fieldClass);
                        if (f != null) {
                            linkCache[i] = f;
                            break;
                        }
                    }
                    if (f != null) {
                        break;
                    }
                }
                // The walk ends at Object. If getSuperclass returns null, it continues from a
                // class resolved from a fixed index.
                if (curClass.getName().equals("java.lang.Object"))
                    break;
                curClass =
                        curClass.getSuperclass();
                if (curClass == null) {
                    curClass = resolveClass(249639770669652L);
                }
            }
            // Reached only when no level matched. The message gives the owner, the field type and
            // the name.
            if (f == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(
                        fieldClass.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            return f;
        }
        return (Field) item;
    }

    /**
     * Checks only this class's declared fields, and the type must be the identical Class, so a
     * field declared with a subtype or supertype does not match.
     */
    private static Field findField(Class cls, String fieldName, Class fieldClass) {
        Field[] field = cls.getDeclaredFields();
        for (int i = 0; i < field.length; ++i) {
            if (!field[i].getName().
                    equals(fieldName) || field[i].getType() !=
                    fieldClass)
                continue;
            return field[i];
        }
        return null;
    }

    // Entry layout: owner class id, method name, parameter type ids and finally the return type id,
    // each followed by '\b'.
    private static Method resolveMethodRef(long index) {
        int i = decodeEntry(index);
        Object item = linkCache[i];
        if (item instanceof String) {

            Method m = null;
            String jniName = nameTable[i];

            int pos = jniName.indexOf('\b');

            Class cls = resolveClass(Long.parseLong(jniName.substring(0, pos), 36));

            int pos2 = pos + 1;
            pos = jniName.indexOf('\b', pos2);
            String mname = jniName.substring(pos2, pos);
            // Counts the separators after the name, one per type id. For "owner\bname\bA\bB\bR\b"
            // the loop finds three (A, B, R), so numTypes is 3 and two argument types are
            // expected.
            int numTypes = -1;
            Class retClass = null;
            int scan = pos;
            do {
                ++numTypes;
                ++scan;
            } while ((scan = jniName.indexOf('\b', scan)) > -1);

            Class[] argsClassArray = new Class[numTypes - 1];
            pos2 = pos + 1;
            for (int arg = 0; arg < numTypes; ++arg) {
                pos = jniName.indexOf('\b', pos2);
                String type = jniName.substring(pos2,
                        pos);

                // Every type id is resolved into retClass, so after the loop it holds the last
                // one, the return type; all ids except the last also fill the argument array.
                retClass = resolveClass(Long.parseLong(type, 36));

                if (arg < argsClassArray.length) argsClassArray[arg] = retClass;
                pos2 = pos + 1;
            }
            // First pass: declared methods of the class and its superclasses only. A match is
            // cached in linkCache before returning.
            Class curClass = cls;
            for (; ; ) {
                m = findMethod(curClass, mname, retClass, argsClassArray.length, argsClassArray);
                if (m != null) {
                    linkCache[i] = m;
                    return m;
                }
                if (curClass.getName().equals("java.lang.Object")) {
                    break;
                }
                // When a superclass is null this pass stops; the resolved class is not used, and
                // the interface pass begins.
                if ((curClass = curClass.getSuperclass()) == null) {
                    resolveClass(249639770669652L);
                    break;
                }
            }
            // Second pass: starting again from the owner, each level's interfaces are searched
            // recursively, depth first.
            curClass = cls;
            for (; ; ) {
                Class[] clsArray;
                if ((clsArray = curClass.getInterfaces()) != null) {
                    for (int i2 = 0; i2 < clsArray.length; i2++) {
                        m = findMethodInInterfaces(clsArray[i2], mname, retClass, argsClassArray.length, argsClassArray);
                        if (m != null) {
                            linkCache[i] = m;
                            return m;
                        }
                    }
                }
                if (curClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((curClass = curClass.getSuperclass()) == null) {
                    curClass = resolveClass(249639770669652L);
                }
            }
            // Both passes failed. The message lists the owner, the return type, the name and the
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(
                    retClass.getName()).append(' ').append(mname).append('(');
            int arg = 0;
            while (arg < argsClassArray.length) {
                sb.append(argsClassArray[arg].getName());
                if (++arg < argsClassArray.length)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) item;
    }

    /**
     * Requires the exact name, the identical return type and identical parameter types in order.
     * The labelled continue moves to the next candidate at the first mismatch, so overloads
     * differing only by subtype are not matched.
     */
    private static Method findMethod(Class cls, String method, Class retClass, int numArgs, Class[] argsClassArray) {

        Method[] meths = cls.getDeclaredMethods();
        outer:
        for (int j = 0; j < meths.length; j++) {
            Method m = meths[j];
            if (m.getName().equals(method) && m.getReturnType() == retClass) {
                Class[] args = m.getParameterTypes();
                if (args.length == numArgs) {
                    for (int aa = 0; aa < numArgs; ++aa) {
                        if (args[aa] != argsClassArray[aa])
                            continue outer;
                    }
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Checks the interface's own fields, then its superinterfaces depth first, and returns the
     * first match or null.
     */
    private static Field findFieldInInterfaces(Class cls, String fieldName, Class fieldClass) {

        Field f = null;
        f = findField(cls, fieldName, fieldClass);
        if (f != null)
            return f;
        Class[] clsArray = cls.getInterfaces();
        if (clsArray != null) {
            for (int i = 0; i < clsArray.length; i++) {
                f = findFieldInInterfaces(clsArray[i], fieldName, fieldClass);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class cls, String method, Class retClass, int numArgs,
                                                 Class[] argsClassArray) {
        Method m = null;
        m = findMethod(cls, method, retClass, numArgs, argsClassArray);
        if (m != null) return m;
        Class[] clsArray = cls.getInterfaces();
        if (clsArray != null) {
            for (int i = 0; i < clsArray.length; i++) {
                m = findMethodInInterfaces(clsArray[i], method, retClass, numArgs, argsClassArray);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /**
     * The target a call site first runs. The trailing argument is a Long index naming the member;
     * the resolved handle is installed on the site, and then this same call is made by spreading
     * args onto it.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String lnk_name, MethodType mtype, Object[] args) {

        try {
            MethodHandle mh = resolveHandle(lookup, site, lnk_name, mtype,

                    ((Long) args[args.length - 1]).longValue());
            // The target is set before invoking, so this call and every later one through the site
            // go straight to the resolved member, cast to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(mh, mtype));

            Object array = mh.asSpreader(Object[].class, args.length).invoke(args);
            return array;
        } catch (Throwable ss) {
            // Rethrows any Throwable unchanged, checked ones included, without wrapping.
            throw rethrowUnchecked(ss);
        }
    }

    // The first character of the link name selects the kind of member handle.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String lnk_name,


                                              MethodType mtype, long index) {
        Field f = null;
        Method m = null;

        // The first character picks the member handle: 227, 240, 234 and 86 mean getter, setter,
        // static getter and static setter; 122 means virtual, 223 means static, and any other
        // value means findSpecial with the declaring class as caller.
        int type = lnk_name.charAt(0);
        try {
            MethodHandle mh = null;

            switch (type) {
                case 227:
                case 240:
                case 234:
                case 86:
                    f = resolveFieldRef(index);
                    Class fieldClass = f.getDeclaringClass();

                    String fieldName = f.getName();

                    Class fieldType = f.getType();
                    if (type == 227)
                        mh = lookup.findGetter(fieldClass, fieldName,
                                fieldType);
                    else if (type == 240)
                        mh = lookup.findSetter(fieldClass, fieldName,
                                fieldType);
                    else if (type == 234)
                        mh = lookup.findStaticGetter(fieldClass, fieldName,
                                fieldType);
                    else
                        mh = lookup.findStaticSetter(fieldClass, fieldName,
                                fieldType);
                    break;
                default:
                    m = resolveMethodRef(index);
                    Class methodClass = m.getDeclaringClass();
                    String methodName = m.getName();

                    MethodType methodType =
                            MethodType.methodType(m.getReturnType(),
                                    m.getParameterTypes());
                    if (type == 122)
                        mh = lookup.findVirtual(methodClass,
                                methodName, methodType);
                    else if (type == 223)
                        mh = lookup.findStatic(methodClass,
                                methodName, methodType);
                    else
                        mh = lookup.findSpecial(methodClass,
                                methodName, methodType, methodClass);
            }

            // The call site passes the index as a trailing long that the member does not take, so
            // it is dropped; for example a getter of type (Foo)int becomes (Foo,long)int.
            mh =
                    MethodHandles.dropArguments(mh, mtype.parameterCount() - 1,
                            long.class);

            return mh;
        } catch (Exception e) {
            // The message names the exception class and whichever member was resolved before the
            // failure, or " null " if none was.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            String sss = f != null ? f.toString() : (m != null ?
                    m.toString() : " null ");

            sb.append(sss).append(" : ").append(e.toString());

            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * A write-once record for one slot, holding either a value or a LinkageError. get rethrows a
     * stored error, so a failed link fails the same way on every later call.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells =
                new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            // Only the first compareAndSet from null succeeds, so racing threads all end up with
            // the winner's cell.
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. Its result
         * passes through an identity handle for the Class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).
                        invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, else IncompatibleClassChangeError. A LinkageError
         * cause is returned as is, and otherwise the cause chain is kept.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings({"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked generic cast lets any Throwable escape without being declared; the
            // declared return type exists only so callers can write throw.
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ss) throws T {
        throw (T) ss;
    }

    /**
     * Slot 1 caches the static bootstrap handle of type (Lookup, String, MethodType)CallSite. A
     * failed lookup is cached too, so it is not retried and rethrows on each call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ToggleWidget.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String invokeName, MethodType invokeType) {

        // The site's first target collects all call arguments into an Object[] and runs the
        // link-site handle with caller, site, name and type bound in front; explicitCastArguments
        // adapts it to the call's type.
        MutableCallSite cs = new MutableCallSite(invokeType);
        try {
            MethodHandle target = invokeBootstrapHandle().asCollector(Object[].class, invokeType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, cs, invokeName, invokeType);
            target = MethodHandles.explicitCastArguments(target, invokeType);
            cs.setTarget(target);
            return cs;
        } catch (Exception e) {
            throw new RuntimeException(" : " + invokeName + " : " + invokeType.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Slot 2 caches the link-site handle in the same way, with its failure cached as well.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(ToggleWidget.class, "", linkSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(2, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkSiteType() {
        Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Slot 0 holds a call site of type (int, long)String, built once by running the bootstrap.
     * Each call invokes its target with the index and hash; invokeExact needs exactly that shape,
     * which the String cast and the argument types keep.
     */
    private static String linkString0(int index, long hash) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable t) {
            // pass rethrows t unchanged; the throw statement only satisfies the compiler.
            throw LinkCell.pass(t);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same as linkString0 but caches its call site in slot 3, so each linkString method has its
     * own site.
     */
    private static String linkString1(int index, long hash) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same again, using slot 4; slots 1 and 2 of the shared cells array hold the bootstrap
     * handles.
     */
    private static String linkString2(int index, long hash) {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, hash);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }
}
