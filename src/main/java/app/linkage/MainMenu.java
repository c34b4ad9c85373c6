/*
 * Shows a title and a vertical list of five entries, moves a highlight box with the up and down
 * keys, and asks the screen manager passed to prepare to switch to screen 1 or 2 when the number
 * keys are pressed. Each displayed string comes from a stringSite method, which links its call
 * site once through a handle looked up on this class, keeps it in a Linkage cell and then calls
 * the site's target with an (int, long) pair. bootstrap, invokeHandle and resolveHandle build a
 * MutableCallSite whose first call takes a table key from its last argument, resolves a Method or
 * Field from XOR-decoded table text and relinks the site to that member. The static cache and name
 * arrays are shared by every resolver, and prepare must run before draw or the number keys,
 * because it sets the font and the navigator.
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

import org.lwjgl.input.Keyboard;

public class MainMenu extends InitGuardedRenderer {
    /**
     * Built when an instance is constructed, with each entry coming from its own string call site,
     * so the first instance links five sites and later instances reuse them. The array length sets
     * both the number of rows drawn and the wrap-around bounds in onKeyPressed.
     */
    private String[] items = new String[]{
            stringSite0(643, 315883170351119L),
            stringSite1(644, 315883170351119L),
            stringSite2(645, 315883170351119L),
            stringSite3(646, 315883170351119L),
            stringSite4(647, 315883170351119L)
    };
    /**
     * Index of the highlighted row, kept within 0..items.length-1 by the wrap-around in
     * onKeyPressed; it starts at 0.
     */
    private int selectedIndex;
    /**
     * Null until prepare runs; draw uses it both to render text and to measure each row for
     * centring.
     */
    private TextRenderer font;
    /**
     * Screen manager handed to prepare; the number keys ask it to attach the next screen's
     * handlers.
     */
    private EventNode navigator;

    @Override
    public int getId() {
        return SCREEN_ID;
    }

    @Override
    public void draw(GameContext gameContext, EventNode screenManager, Graphics graphics) {
        graphics.setFont(font);

        graphics.setColor(Color2.TITLE);
        // The title is drawn at a fixed position and is not centred like the rows below it.
        graphics.drawString(stringSite5(650, 315883170351119L), 200.0F, 50.0F);


        // One colour is set for all rows, so the selected row differs from the others only by the
        // rectangle drawn around it.
        graphics.setColor(Color2.SELECTED);
        for (int i = 0; i < items.length; i++) {
            // Centres each row on x = 400 using integer division of the text width: a 120-pixel
            // label starts at 340. Rows are 50 pixels apart from y = 200, so row 2 sits at y =
            // 300.
            graphics.drawString(items[i], 400 - font.getTextWidth(items[i]) / 2, 200 + i * 50);
            if (this.selectedIndex == i) {
                // The box spans x 200..600 and starts 10 pixels above the row's text; for row 2 it
                // covers y 290..340.
                graphics.drawRect(200.0F, 190 + i * 50, 400.0F, 50.0F);
            }
        }
    }

    /**
     * Nothing changes per frame; all state changes come from key presses.
     */
    @Override
    public void update(GameContext gameContext, EventNode screenManager, int delta) {
    }

    @Override
    public void onKeyPressed(int action, char key) {
        if (action == Keyboard.KEY_DOWN) {
            selectedIndex++;
            // Wraps from the last entry back to the first: with five items, index 5 becomes 0.
            if (selectedIndex >= this.items.length) {
                selectedIndex = 0;
            }
        }
        if (action == Keyboard.KEY_UP) {
            selectedIndex--;
            // Wraps from the first entry to the last: with five items, -1 becomes 4.
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
            }
        }
        // The number keys switch screens regardless of selectedIndex, passing the target id with a
        // new FadeTransition and FadeEffect in the default colour. navigator is null until prepare
        // has run.
        if (action == Keyboard.KEY_1) {
            this.navigator.attachHandlers(1, new FadeTransition(Color2.DEFAULT), new FadeEffect(Color2.DEFAULT));
        }
        if (action == Keyboard.KEY_2) {
            this.navigator.attachHandlers(2, new FadeTransition(Color2.DEFAULT), new FadeEffect(Color2.DEFAULT));
        }
    }

    @Override
    public void prepare(GameContext gc, EventNode sm) throws FlaggedException {
        // Both BitmapFont arguments come from string call sites that link on their first call;
        // draw dereferences font, so prepare has to come first.
        font = new BitmapFont(stringSite6(648, 315883170351119L), stringSite7(649, 315883170351119L));
        this.navigator = sm;
    }


    public static final int SCREEN_ID = 3;
    /**
     * Per-slot table shared by all resolvers: a slot starts as encoded text (a String) and is
     * later replaced by the Class, Method or Field it resolves to. The resolvers test instanceof
     * String to tell the two states apart.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeEntry; a non-null entry marks the slot as
     * already decoded.
     */
    private static final String[] name = new String[5];

    static {
        // Must run before any resolver reads cache or name; it comes after both array
        // initialisers, which run in text order.
        MainMenu.initStrings();
    }

    /**
     * Slot 1 is seeded with int.class and a non-null name, so decodeEntry returns at once for it
     * and resolveClass hands back the Class without calling Class.forName; the other slots start
     * as text.
     */
    private static void initStrings() {
        Object[] cache = MainMenu.cache;
        cache[0] = "";
        cache[1] = int.class;
        name[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // The top bits of the key pick the table slot; the rest derive the XOR key that decodes the slot's text.
    private static int decodeEntry(long m) {
        // Bits 46..63 give the slot index, so the key must have been built for this table's five
        // slots.
        int i = (int) (m >>> 46);
        // Already decoded: return without touching the slot again.
        if (MainMenu.name[i] != null) return i;
        Object o = MainMenu.cache[i];
        // Only String slots are decoded; a slot that already holds a resolved object keeps its
        // name unchanged and its index is returned.
        if (o instanceof String) {
            int l = 0;
            // Bits 42..47 pick one of 64 offsets l: selectors 0..62 each have their own case and
            // 63 falls to the default.
            switch ((int) (m >>> 42 & (long) 63)) {
                case 0:
                    l = 18;
                    break;
                case 1:
                    l = 24;
                    break;
                case 2:
                    l = 39;
                    break;
                case 3:
                    l = 37;
                    break;
                case 4:
                    l = 63;
                    break;
                case 5:
                    l = 45;
                    break;
                case 6:
                    l = 6;
                    break;
                case 7:
                    l = 25;
                    break;
                case 8:
                    l = 58;
                    break;
                case 9:
                    l = 17;
                    break;
                case 10:
                    l = 50;
                    break;
                case 11:
                    l = 22;
                    break;
                case 12:
                    l = 36;
                    break;
                case 13:
                    l = 21;
                    break;
                case 14:
                    l = 46;
                    break;
                case 15:
                    l = 60;
                    break;
                case 16:
                    l = 28;
                    break;
                case 17:
                    l = 23;
                    break;
                case 18:
                    l = 15;
                    break;
                case 19:
                    l = 51;
                    break;
                case 20:
                    l = 41;
                    break;
                case 21:
                    l = 62;
                    break;
                case 22:
                    l = 48;
                    break;
                case 23:
                    l = 30;
                    break;
                case 24:
                    l = 49;
                    break;
                case 25:
                    l = 42;
                    break;
                case 26:
                    l = 3;
                    break;
                case 27:
                    l = 31;
                    break;
                case 28:
                    l = 4;
                    break;
                case 29:
                    l = 13;
                    break;
                case 30:
                    l = 35;
                    break;
                case 31:
                    l = 61;
                    break;
                case 32:
                    l = 10;
                    break;
                case 33:
                    l = 44;
                    break;
                case 34:
                    l = 19;
                    break;
                case 35:
                    l = 43;
                    break;
                case 36:
                    l = 12;
                    break;
                case 37:
                    l = 27;
                    break;
                case 38:
                    l = 8;
                    break;
                case 39:
                    l = 2;
                    break;
                case 40:
                    l = 26;
                    break;
                case 41:
                    l = 9;
                    break;
                case 42:
                    l = 47;
                    break;
                case 43:
                    l = 34;
                    break;
                case 44:
                    l = 14;
                    break;
                case 45:
                    l = 33;
                    break;
                case 46:
                    l = 53;
                    break;
                case 47:
                    l = 16;
                    break;
                case 48:
                    l = 59;
                    break;
                case 49:
                    l = 52;
                    break;
                case 50:
                    l = 20;
                    break;
                case 51:
                    l = 56;
                    break;
                case 52:
                    l = 29;
                    break;
                case 53:
                    l = 57;
                    break;
                case 54:
                    l = 5;
                    break;
                case 55:
                    l = 7;
                    break;
                case 56:
                    l = 32;
                    break;
                case 57:
                    l = 38;
                    break;
                case 58:
                    l = 0;
                    break;
                case 59:
                    l = 40;
                    break;
                case 60:
                    l = 54;
                    break;
                case 61:
                    l = 11;
                    break;
                case 62:
                    l = 1;
                    break;
                default:
                    l = 55;
            }
            // Six 7-bit groups of the key, from bits 35..41 down to bits 0..6, each minus l and
            // masked to 7 bits, form the XOR bytes; for example a group of 5 with l = 18 gives (5
            // - 18) & 127 = 115.
            byte[] key = new byte[6];
            for (int j = 0; j < 6; j++) {
                key[j] = (byte)(((int)(m >>> (7 * (5 - j)) & 127) - l) & 127);
            }
            char[] data = ((String) o).toCharArray();
            // Characters cycle through the six key bytes, so character 7 uses key[1].
            for (int j = 0; j < data.length; j++) {
                char c = data[j];
                byte b = key[j % key.length];
                // a zero key byte ends the encoded part
                if (b == 0) {
                    break;
                }
                c ^= b;
                data[j] = c;
            }
            // Stored so that later lookups of this slot skip decoding.
            MainMenu.name[i] = new String(data);
        }
        return i;
    }

    /**
     * Matches the name, the return type and each parameter type by identity, with no widening or
     * boxing, and returns the first match in getDeclaredMethods order or null. pc must not exceed
     * params.length.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> ret, int pc, Class<?>[] params) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && method.getReturnType() == ret) {
                Class<?>[] mp = method.getParameterTypes();
                if (mp.length == pc) {
                    boolean match = true;
                    for (int i = 0; i < pc; i++) {
                        if (mp[i] != params[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks start's own declared methods first, then recurses depth-first into each
     * superinterface in declaration order. Superclasses are not searched here, so callers walk the
     * class chain themselves.
     */
    private static Method findMethod(Class<?> start, String name, Class<?> ret, int pc, Class<?>[] params) {
        Method method = findDeclaredMethod(start, name, ret, pc, params);
        if(method != null) return method;

        Class<?>[] interfaces = start.getInterfaces();
        if(interfaces != null){
            for (int i = 0; i < interfaces.length; i++) {
                Class<?> anInterface = interfaces[i];
                method = findMethod(anInterface, name, ret, pc, params);
                if(method != null) return method;
            }
        }

        return null;
    }

    /**
     * Requires the exact declared type by identity and returns the first matching field or null.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name)
                    && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches start, then its superinterfaces recursively, which is where interface constants
     * live; superclasses are left to the caller.
     */
    private static Field findField(Class<?> start, String name, Class<?> type) {
        Field field = findDeclaredField(start, name, type);
        if(field != null) return field;

        Class<?>[] interfaces = start.getInterfaces();
        if(interfaces != null){
            for (int i = 0; i < interfaces.length; i++) {
                Class<?> anInterface = interfaces[i];
                field = findField(anInterface, name, type);
                if(field != null) return field;
            }
        }

        return null;
    }

    /**
     * Loads the class named by the decoded text the first time and caches the Class in the slot; a
     * slot already holding a Class, such as slot 1, is returned as is. A load failure becomes a
     * RuntimeException that carries only the exception's text.
     */
    private static Class<?> resolveClass(long m) {
        int i = decodeEntry(m);
        Object o = cache[i];
        try {
            if (o instanceof String) {
                Class<?> ret = Class.forName(name[i]);
                cache[i] = ret;
                return ret;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) o;
    }

    private static Method resolveMethod(long m) {
        int i = decodeEntry(m);
        Object o = cache[i];
        if (o instanceof String) {
            String str = name[i];
            // The decoded text is a list of fields separated by char 8: the owner class key in
            // base 36, the method name, then one type key for each parameter followed by the
            // return type key.
            int end = str.indexOf((char) 8);
            Class<?> cls = MainMenu.resolveClass(Long.parseLong(str.substring(0, end), 36));
            int start = end + 1;
            end = str.indexOf((char) 8, start);
            String methodName = str.substring(start, end);
            // one entry per parameter plus the return type, each followed by a separator
            int count = -1;
            int pos = end;
            do {
                count++;
                pos++;
            } while((pos = str.indexOf((char) 8, pos)) > -1);
            // Example: owner sep name sep A sep B sep R sep leaves three separators after the
            // name, so count is 3, A and B are the parameters, and R, the last entry read, is the
            // return type. Every entry must end with a separator or substring throws.
            Class[] paramClass = new Class[count - 1];
            Class retClass = null;
            start = end + 1;
            for (int j = 0; j < count; j++) {
                end = str.indexOf((char) 8, start);
                retClass = MainMenu.resolveClass(Long.parseLong(str.substring(start, end), 36));
                if(j < paramClass.length) {
                    paramClass[j] = retClass;
                }
                start = end + 1;
            }
            // First pass: the declared methods of cls and of each superclass up to
            // java.lang.Object.
            Class<?> current = cls;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, retClass, paramClass.length, paramClass);
                if (method != null) {
                    cache[i] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, ends the class walk.
                if ((current = current.getSuperclass()) == null) {
                    MainMenu.resolveClass(213064191133580L);
                    break;
                }
            }
            // Second pass: the superinterfaces of cls and of each superclass, searched recursively
            // through findMethod.
            current = cls;
            while (true) {
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Method method = findMethod(interfaces[j], methodName, retClass, paramClass.length, paramClass);
                        if (method != null) {
                            cache[i] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // With no superclass, the walk continues from the class stored under a fixed
                    // key instead of stopping.
                    current = MainMenu.resolveClass(213064191133580L);
                }
            }
            // Not found in either pass: the message lists the owner, return type, name and
            // parameter types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException").append(" in ").append(cls.getName())
                    .append(' ').append(retClass.getName()).append(' ').append(methodName).append('(');
            for (int j = 0; j < paramClass.length; j++) {
                msg.append(paramClass[j].getName());
                if(j+1 < paramClass.length) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        // A resolved slot returns the cached Method without decoding.
        return (Method) o;
    }

    private static Field resolveField(long m) {
        int i = decodeEntry(m);
        Object o = cache[i];
        if (o instanceof String) {
            // The decoded text is the owner key, the field name and the type key, separated by
            // char 8; the type key runs to the end of the text.
            String str = name[i];
            int end = str.indexOf((char) 8);
            Class<?> cls = MainMenu.resolveClass(Long.parseLong(str.substring(0, end), 36));
            int start = end + 1;
            end = str.indexOf((char) 8, start);
            String fieldName = str.substring(start, end);
            Class<?> type = MainMenu.resolveClass(Long.parseLong(str.substring(end + 1), 36));
            Class<?> current = cls;
            while (true) {
                // findField also covers each class's interfaces, so the walk finds inherited
                // interface constants too.
                Field field = findField(current, fieldName, type);
                if(field != null) {
                    cache[i] = field;
                    return field;
                }
                // Reaching java.lang.Object without a match throws a RuntimeException that names
                // the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException").append(" in ").append(cls.getName())
                            .append(' ').append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(msg.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = MainMenu.resolveClass(213064191133580L);
                }
            }
        }
        return (Field) o;
    }

    /**
     * Builds a call site of type mt whose first target collects all call arguments into an
     * Object[] and passes them to the handle from invokeBootstrap, with lookup, the site, the
     * handle code and mt bound in front. The explicit cast makes the target match mt exactly, and
     * any failure while building it becomes a RuntimeException naming the handle code and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String handle, MethodType mt) {
        MutableCallSite site = new MutableCallSite(mt);

        try {
            MethodHandle target = MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class,
                    mt.parameterCount()), 0, lookup, site, handle, mt);
            site.setTarget(MethodHandles.explicitCastArguments(target, mt));
            return (site);

        } catch (Exception e) {
            throw new RuntimeException("" + " : " + handle + " : " + mt.toString(), e);
        }
    }

    // Resolves the target on first call, relinks the call site to it and runs it.
    private static Object invokeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String handle, MethodType mt, Object[] args) {
        try {
            // The key is always the last call argument, boxed as a Long by the collector.
            MethodHandle target = resolveHandle(lookup, site, handle, mt, ((Long) args[args.length-1]).longValue());
            // Relinking means later calls skip this method and reach the resolved member directly.
            site.setTarget(MethodHandles.explicitCastArguments(target, mt));

            // This first call still runs here, spreading the collected arguments back out,
            // including the trailing key, which the resolved handle ignores.
            return target.asSpreader(Object[].class, args.length).invoke(args);

        } catch (Throwable e) {
            // Passes any Throwable on unchanged, checked ones included, without wrapping.
            throw rethrow(e);
        }
    }

    /**
     * The first character of handle picks the member kind: four codes give a field setter, getter,
     * static getter or static setter from resolveField, and every other code resolves a method
     * through resolveMethod.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String handle, MethodType mt, long key) {
        MethodHandle target = null;
        char mh = handle.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if(mh == 'H' || mh == 'x' || mh == 'ý' || mh == 'Þ') {
                field = resolveField(key);
                Class<?> _class = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if(mh == 'H') {
                    target = lookup.findSetter(_class, name, type);
                }
                else if(mh == 'ý'){
                    target = lookup.findGetter(_class, name, type);
                }
                else if(mh == 'x'){
                    target = lookup.findStaticGetter(_class, name, type);
                }
                else {
                    target = lookup.findStaticSetter(_class, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                Class<?> _class = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // One code links a virtual call and one a static call; any other character links a
                // special, non-virtual call with the declaring class as caller.
                if(mh == 'õ') {
                    target = lookup.findVirtual(_class, name, methodType);
                } else if(mh == 'e') {
                    target = lookup.findStatic(_class, name, methodType);
                } else {
                    target = lookup.findSpecial(_class, name, methodType, _class);
                }
            }

            // Adds an ignored long parameter in last place so the handle accepts the trailing key:
            // a static (int)String method becomes (int, long)String, matching a site of that type.
            target = MethodHandles.dropArguments(target, mt.parameterCount()-1, long.class);

            return target;

        } catch (Exception e) {
            // The message names the exception class, the member resolved so far if any, and the
            // exception text.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ")
                    .append((field != null) ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                    .append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Throws thrown as it is; the cast to T is erased, so checked exceptions escape without a
     * throws clause. The return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once, storing either the call site built from the bootstrap handle or the
     * LinkageError raised while building it, which every later call rethrows. invokeExact needs
     * the target to be exactly (int, long)String, which Linkage.site checks.
     */
    private static String stringSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method on this class with the bootstrap signature and keeps the handle in
     * cell 1; a reflective failure is turned into the matching LinkageError by Linkage.failure and
     * rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MainMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type every string site must have; the long carries the table key.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as stringSite0, on cell 2. Each site and handle owns its own cell index, and sharing
     * one would hand back another member's object.
     */
    private static String stringSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 3.
     */
    private static String stringSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 4.
     */
    private static String stringSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 5.
     */
    private static String stringSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 6.
     */
    private static String stringSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 7.
     */
    private static String stringSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as bootstrapHandle, on cell 8, for a static method of type invokeType.
     */
    private static MethodHandle invokeBootstrap() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(MainMenu.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The leading parameters match those bound in bootstrap, followed by the Object[] of collected
     * call arguments.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 9, not 5: cell numbers only need to be unique and do not follow the site
     * numbering.
     */
    private static String stringSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Ten cells: 0, 2..7 and 9 for string sites, and 1 and 8 for handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        /**
         * Callers store either a value with a null error or a null value with an error.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever Linkage is stored first, so threads racing to link the
         * same cell all end up using the same object and the loser's result is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes bootstrap with the arguments, whose third element must be the expected
         * MethodType, and accepts only a CallSite whose target type equals it. Errors pass
         * through; any other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap taking at least two parameters with Lookup first. arguments[2] must
         * be a Class, and the bootstrap's result is cast to it through an identity handle, so a
         * wrong type fails there as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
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
         * Maps a reflective exception to the nearest LinkageError. A LinkageError cause is
         * returned as is; otherwise access, missing-method and missing-field failures become
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, with the cause set to the original cause or to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, so the string sites can pass on any Throwable from
         * invokeExact as it is.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
