package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BindingSet extends VersionedList<BindingFilter> {
    private final int slot;
    private final Color color;
    protected ListView panel;
    private List<BindingFilter> items = new ArrayList<>();


    private BindingSet(Object screen, String id, Color color, int slot, Workspace wp) {
        super(screen, id, wp);
        this.color = color;
        this.slot = slot;
    }

    @Override
    public BindingFilter lookup(String id, int defaultValue) {
        return addItem(new BindingFilter(id, defaultValue));
    }

    public BindingFilter addItem(BindingFilter item) {
        this.getAngle().add(item);
        if(slot == -1){
            item.setPriority(-1);
        }
        BlendRenderer bind = new BlendRenderer(false);
        bind.setScale(95.0);
        bind.setContent(new GridLayout2(1.0, 1.0, 2, 2, new Bounds2(0, 5, 0, 0)));
        new ToggleButton2(bind, item, this);
        panel.add(bind);
        return item;
    }

    @Override
    public void setText(String text) {
    }

    @Override
    public List<BindingFilter> getAngle() {
        return items;
    }



    public boolean matchesSelection(String n) {
        boolean not = true;
        for (BindingFilter item : items) {
            if (item.getEnabled()) {
                String i = item.getName().toLowerCase();
                String t = n.toLowerCase();
                if (i.equals(t))
                    return true;
                not = false;
            }
        }
        return not;
    }

    public BindingFilter findItem(String n) {
        for (BindingFilter item : items) {
            String i = item.getName().toLowerCase();
            String t = n.toLowerCase();
            if (i.equals(t))
                return item;
        }
        return null;

    }

    public static BindingSet create(Object owner, String id, String label, Color color, int slot, List<BindingFilter> items) {
        Workspace wp = new Workspace(label);
        wp.setPadding(10.0);
        BindingSet set = new BindingSet(owner, id, color, slot, wp);
        set.attachItems(items);
        wp.setScreen(set);
        attachHandler(wp, set, slot != -1);
        set.items.addAll(items);
        return set;
    }

    private static void attachHandler(Workspace wp, BindingSet win, boolean canSort) {
        OptionsPanel2 handler = new OptionsPanel2(win, stringSite1(3618, 296942874099130L), stringSite2(3619, 296942874099130L), win.getSlot(), canSort);
        wp.setScreen(handler);
    }


    public static BindingSet createWithItems(Object owner, String id, String label, Color color, List<BindingFilter> items) {
        return create(owner, id, label, color, -1, items);
    }

    public static BindingSet createWithArgs(Object owner, String id, String label, Color color,  BindingFilter... items) {
        return create(owner, id, label, color, -1, Arrays.asList(items));
    }

    public boolean matchesFilter(ObjectHandle handle, boolean checkEmpty) {
        if (checkEmpty && items.isEmpty())
            return false;
        for (BindingFilter s : getAngle()) {
            if (s.matches(handle))
                return true;
        }
        return false;
    }


    @Override
    public void applyChange(ListView u) {
        this.panel = u;
    }

    @Override
    public void setItems(List<BindingFilter> r) {
        this.items = r;
    }



    public boolean matchesFilter(ObjectHandle handle) {
        return matchesFilter(handle, false);
    }

    public void removeItem(BindingFilter item) {
        try {
            getAngle().remove(item);
        } catch (Exception e) {

        }
        Event toRemove = null;
        for (Event f : panel.getScreen().getChildren()) {
            if (!(f instanceof BlendRenderer)) continue;
            BlendRenderer p = (BlendRenderer) f;
            for (Event d : p.getChildren()) {
                if (!(d instanceof ToggleButton2)) continue;
                ToggleButton2 c = (ToggleButton2) d;
                if (c.getSetting().equals(item) || c.getSetting().getName().equalsIgnoreCase(item.getName())) {
                    toRemove = f;
                    break;
                }
            }
        }
        if (toRemove != null)
            panel.getScreen().removeChild(toRemove);
    }

    @Override
    public boolean applyJson(JsonObject json) {
        if (json.get(stringSite3(3620, 296942874099130L)).getAsString().equalsIgnoreCase(this.getRoot())) {
            if (json.get(stringSite4(3621, 296942874099130L)).isJsonArray()) {
                JsonArray array = json.get(stringSite5(3622, 296942874099130L)).getAsJsonArray();
                List<BindingFilter> copy = new ArrayList<>(getAngle());
                for (BindingFilter item : copy) {
                    removeItem(item);
                }
                for (JsonElement obj : array) {
                    try {
                        BindingFilter item = new BindingFilter("", -1);
                        item.fromJson(obj.getAsJsonObject());
                        addItem(item);
                    } catch (Exception ignored) {

                    }
                }
            }
            return true;
        } else {
            return super.applyJson(json);
        }
    }

    @Override
    public JsonObject toJson() {
        JsonObject obj = super.toJson();
        JsonArray array = new JsonArray();
        for (BindingFilter set : getAngle()) {
            array.add(set.toJson());
        }
        obj.add(stringSite0(3623, 296942874099130L), array);
        return obj;
    }

    public int getSlot() {
        return slot;
    }

    public Color getColor() {
        return color;
    }
    private static final Object[] cache = new Object[5];
    private static final String[] cacheNames = new String[5];

    private static Field resolveField(long obfd) {
        Field f;
        int fmid = decodeIndex(obfd);
        Object ref = cache[fmid];
        if (ref instanceof String) {
            String fstr = cacheNames[fmid];
            int cix = fstr.indexOf('\u0008');
            Class<?> owner = resolveClass(Long.parseLong(fstr.substring(0, cix), 36));
            int nix = fstr.indexOf('\u0008', cix + 1);
            String fieldName = fstr.substring(cix + 1, nix);
            Class<?> fc = resolveClass(Long.parseLong(fstr.substring(nix + 1), 36));
            Class<?> cl = owner;
            while (true) {
                f = findDeclaredField(cl, fieldName, fc);
                if (f != null) {
                    break;
                }
                Class<?>[] itfs = cl.getInterfaces();
                if (itfs != null) {
                    for (int i = 0; i < itfs.length; ++i) {
                        f = findFieldInHierarchy(itfs[i], fieldName, fc);
                        if (f != null) {
                            cache[fmid] = f;
                            return f;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ")
                            .append(owner.getName())
                            .append(' ')
                            .append(fc.getName())
                            .append(' ')
                            .append(fieldName);

                    throw new RuntimeException(sb.toString());
                }
                if ((cl = cl.getSuperclass()) == null) {
                    cl = resolveClass(235410757931383L);
                }
            }
            cache[fmid] = f;
            return f;
        }
        return (Field) ref;
    }

    private static Method resolveMethod(long obfd) {
        int ilen;
        Method m;
        int fmid = decodeIndex(obfd);
        Object ref = cache[fmid];
        if (ref instanceof String) {
            String fstr = cacheNames[fmid];
            int cix = fstr.indexOf('\u0008');
            Class<?> owner = resolveClass(Long.parseLong(fstr.substring(0, cix), 36));
            int nix = fstr.indexOf('\u0008', cix + 1);
            String methodName = fstr.substring(cix + 1, nix);
            int nfound = -1;
            int fromIndex = nix;
            do {
                ++nfound;
            } while ((fromIndex = fstr.indexOf('\u0008', fromIndex + 1)) > -1);
            // the last type in the entry is the return type, the ones before it are the parameters
            Class<?>[] methodArgs = new Class<?>[ilen = nfound - 1];
            Class<?> fc = null;
            int prevIx = nix + 1;
            for (int i = 0; i < nfound; ++i) {
                int currentIx = fstr.indexOf('\u0008', prevIx);
                fc = resolveClass(Long.parseLong(fstr.substring(prevIx, currentIx), 36));
                if (i < ilen) {
                    methodArgs[i] = fc;
                }
                prevIx = currentIx + 1;
            }
            Class<?> cl = owner;
            while (true) {
                m = findDeclaredMethod(cl, methodName, fc, ilen, methodArgs);
                if (m != null) {
                    break;
                }
                if (cl.getName().equals("java.lang.Object")) break;
                if ((cl = cl.getSuperclass()) == null) {
                    resolveClass(235410757931383L);
                    break;
                }
            }
            if (m == null) {
                cl = owner;
                while (true) {
                    Class<?>[] itfs;
                    if ((itfs = cl.getInterfaces()) != null) {
                        for (int i = 0; i < itfs.length; ++i) {
                            m = findMethodInHierarchy(itfs[i], methodName, fc, ilen, methodArgs);
                            if (m == null) continue;
                            cache[fmid] = m;
                            return m;
                        }
                    }
                    if (cl.getName().equals("java.lang.Object")) break;
                    if ((cl = cl.getSuperclass()) != null) continue;
                    cl = resolveClass(235410757931383L);
                }
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(fc.getName())
                        .append(' ')
                        .append(methodName)
                        .append('(');
                for (int i = 0; i < ilen; ++i) {
                    sb.append(methodArgs[i].getName());
                    if (i + 1 >= ilen) continue;
                    sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            cache[fmid] = m;
            return m;
        }
        return (Method) ref;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, long obfd) {
        MethodHandle mh;
        // the first character of the call-site name selects the kind of member handle
        char kind = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            char c = kind;
            if (c == '\u00e7' || c == 'A' || c == '\u00a4' || c == '\u00d9') {
                f = BindingSet.resolveField(obfd);
                Class<?> fc = f.getDeclaringClass();
                String fname = f.getName();
                Class<?> ftp = f.getType();
                char k = kind;
                if (k == '\u00e7') {
                    mh = caller.findGetter(fc, fname, ftp);
                } else if (k == '\u00a4') {
                    mh = caller.findSetter(fc, fname, ftp);
                } else if (k == '\u00d9') {
                    mh = caller.findStaticGetter(fc, fname, ftp);
                } else {
                    mh = caller.findStaticSetter(fc, fname, ftp);
                }
            } else {
                m = BindingSet.resolveMethod(obfd);
                Class<?> mc = m.getDeclaringClass();
                String mname = m.getName();
                MethodType mtp = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 'Z') {
                    mh = caller.findVirtual(mc, mname, mtp);
                } else if (kind == '\u00d8') {
                    mh = caller.findStatic(mc, mname, mtp);
                } else {
                    mh = caller.findSpecial(mc, mname, mtp, mc);
                }
            }
            int pl = type.parameterCount();
            return MethodHandles.dropArguments(mh, pl - 1, Long.TYPE);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            String item = f != null ? f.toString() : (m != null ? m.toString() : " null ");
            sb.append(ex.getClass().getName()).append(" : ").append(item).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Decodes the cached entry for the handle in place on first use and returns its slot.
    private static int decodeIndex(long h) {
        int fmid = (int) (h >>> 46);
        if (BindingSet.cacheNames[fmid] != null) {
            return fmid;
        }
        Object ref = BindingSet.cache[fmid];
        if (!(ref instanceof String)) {
            return fmid;
        }
        int siteId = (int) (h >>> 42 & 63);
        int seed = BindingSet.siteSeeds[siteId];
        int[] k = new int[6];
        int j = 0;
        while (j < 6) {
            int nxt = 0x7F & (int) (h >>> 7 * (5 - j));
            int idx = nxt - seed;
            k[j] = idx < 0 ? idx + 128 : idx;
            ++j;
        }
        char[] buf = ((String) ref).toCharArray();
        int i = 0;
        while (i < buf.length) {
            int key = k[i % k.length];
            if (key == 0) {
                break;
            }
            buf[i] = (char) (buf[i] ^ key);
            ++i;
        }
        BindingSet.cacheNames[fmid] = new String(buf);
        return fmid;
    }

    private static Class<?> resolveClass(long h) {
        Class<?> cl = null;
        int fmid = decodeIndex(h);
        Object ref = cache[fmid];
        try {
            if (ref instanceof String) {
                cl = Class.forName(cacheNames[fmid]);
                cache[fmid] = cl;
                return cl;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cl = (Class<?>) ref;
        return cl;
    }

    private static Method findDeclaredMethod(Class<?> cl, String name, Class<?> returnType, int ilen, Class<?>[] methodArgs) {
        for (Method m : cl.getDeclaredMethods()) {
            int i;
            if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
            Class<?>[] args = m.getParameterTypes();
            if (args.length != ilen) continue;
            for (i = 0; i < ilen && args[i] == methodArgs[i]; ++i) {
            }
            if (i != ilen) continue;
            return m;
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> cl, String name, Class<?> fieldType) {
        for (Field f : cl.getDeclaredFields()) {
            if (!f.getName().equals(name) || f.getType() != fieldType) continue;
            return f;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class<?> cl, String name, Class<?> returnType, int ilen, Class<?>[] methodArgs) {
        Method m = BindingSet.findDeclaredMethod(cl, name, returnType, ilen, methodArgs);
        if (m != null) {
            return m;
        }
        Class<?>[] itfs = cl.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; ++i) {
                m = BindingSet.findMethodInHierarchy(itfs[i], name, returnType, ilen, methodArgs);
                if (m == null) continue;
                return m;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class<?> cl, String name, Class<?> fc) {
        Field f = BindingSet.findDeclaredField(cl, name, fc);
        if (f != null) {
            return f;
        }
        Class<?>[] itfs = cl.getInterfaces();
        if (itfs != null) {
            for (int i = 0; i < itfs.length; ++i) {
                f = BindingSet.findFieldInHierarchy(itfs[i], name, fc);
                if (f == null) continue;
                return f;
            }
        }
        return null;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] objs) {
        try {
            MethodHandle mh = BindingSet.resolveHandle(caller, cs, name, type, (Long) objs[objs.length - 1]);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, objs.length).invoke(objs);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(BindingSet.bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name, type);
            cs.setTarget(MethodHandles.explicitCastArguments(target, type));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static void initCache() {
        cache[0] = "";
        cacheNames[1] = "java/lang/Integer";
        cache[1] = Integer.TYPE;
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args2) {
            try {
                Object site = bootstrap.invokeWithArguments(args2);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args2[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args2) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args2);
                return MethodHandles.identity((Class)args2[2]).invoke(constant);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static final int[] siteSeeds = new int[]{30, 38, 4, 14, 43, 41, 40, 28, 58, 59, 22, 35, 36, 0, 2, 7, 23, 52, 54, 18, 8, 60, 61, 63, 32, 50, 5, 31, 21, 47, 19, 33, 37, 42, 48, 29, 44, 55, 46, 13, 20, 53, 1, 3, 62, 25, 10, 9, 16, 27, 57, 24, 45, 17, 56, 39, 51, 15, 49, 12, 26, 11, 6, 34};

    private static final MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(BindingSet.class, "", BindingSet.bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static final MethodType bootstrapType() {
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static final MethodType stringSiteType() {
        Class[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    private static final MethodHandle siteHandle() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(BindingSet.class, "", BindingSet.siteLookupType()), null);
            }
            catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static final MethodType siteLookupType() {
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    private static final String stringSite0(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                CallSite site = (CallSite)CallLinkage.site(BindingSet.siteHandle(), MethodHandles.lookup(), "", BindingSet.stringSiteType());
                linkage = CallLinkage.keep(1, site, null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final String stringSite1(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                CallSite site = (CallSite)CallLinkage.site(BindingSet.siteHandle(), MethodHandles.lookup(), "", BindingSet.stringSiteType());
                linkage = CallLinkage.keep(3, site, null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final String stringSite2(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                CallSite site = (CallSite)CallLinkage.site(BindingSet.siteHandle(), MethodHandles.lookup(), "", BindingSet.stringSiteType());
                linkage = CallLinkage.keep(4, site, null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final String stringSite3(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                CallSite site = (CallSite)CallLinkage.site(BindingSet.siteHandle(), MethodHandles.lookup(), "", BindingSet.stringSiteType());
                linkage = CallLinkage.keep(5, site, null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final String stringSite4(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                CallSite site = (CallSite)CallLinkage.site(BindingSet.siteHandle(), MethodHandles.lookup(), "", BindingSet.stringSiteType());
                linkage = CallLinkage.keep(6, site, null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static final String stringSite5(int index, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                CallSite site = (CallSite)CallLinkage.site(BindingSet.siteHandle(), MethodHandles.lookup(), "", BindingSet.stringSiteType());
                linkage = CallLinkage.keep(7, site, null);
            }
            catch (LinkageError e) {
                linkage = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    static {
        BindingSet.initCache();
        GREEN = new Color(0, 170, 0);
        GRAY = new Color(170, 170, 170);
        RED = new Color(170, 0, 0);
    }

    public static final Color GREEN;
    public static final Color GRAY;
    public static final Color RED;
}
