/*
 * Shows a 50 by 50 blocked/open terrain grid, the rectangular nodes and waypoints that a packer
 * builds from it, and a path between two clicked points, redrawn every frame. init must run before
 * draw or onScrollHook, since it creates the map, packer and graph they read. Its text constants
 * come through linkSite methods: each caches, in a LinkageCell slot, a call site made by a
 * bootstrap handle. A site's first call resolves a field or method from an encoded long through
 * decodeEntry, resolveClass, resolveField or resolveMethod and createHandle, then rebinds the site
 * so later calls go straight to that handle.
 */
package app.linkage;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PathDemo extends BaseScene implements GameHandler {
    /**
     * Loaded once in init and queried per cell in draw; each grid cell maps to a 10 by 10 pixel
     * square.
     */
    private TerrainMask map;

    /**
     * Endpoints in map cell units, not pixels; both start at 0, so the first click builds a path
     * from or to the origin.
     */
    private float startX, startY, endX, endY;
    /**
     * Built by packer from map in init; supplies nodes for drawing and paths for clicks.
     */
    private PathFinder2 graph;
    /**
     * Kept after packing because draw asks it whether each node is open.
     */
    private QuadTreePacker packer;
    /**
     * Null until the first click; afterwards holds the latest result of graph.findPath, drawn as
     * connected segments.
     */
    private DynamicLinker16 path;

    /**
     * Overlay toggles read by draw; waypoints are only drawn while nodes are drawn too.
     */
    private boolean showNodes, showWaypoints;


    public PathDemo() {
        // The scene title comes from a string table id; both overlays start visible.
        super(Strings.get(6078));
        this.showNodes = true;
        this.showWaypoints = true;
    }


    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public void init(GameContext context) throws FlaggedException {
        // Hides the stats display, then loads the terrain; a failed load aborts init through
        // FlaggedException with the original IOException as its cause.
        context.setStatsVisible(false);
        try {
            map = new TerrainMask(this, linkSite0(6079, 325551085222896L));
        } catch (IOException e) {
            throw new FlaggedException(linkSite1(6080, 325551085222896L), e);
        }

        // The packer turns the mask into a node graph; draw and onScrollHook depend on both being
        // set here.
        packer = new QuadTreePacker();
        graph = packer.packAll(map);
        // Prints a label followed by the number of nodes packed.
        System.out.println(linkSite2(6081, 325551085222896L) + graph.getNodeCount());

    }

    @Override
    public Tile getCursor() {
        // No custom cursor tile; returning null leaves the choice to the caller.
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void update(GameContext context, int delta) throws FlaggedException {
        // Each press of key code 2 or 3 flips one overlay, so a second press restores it.
        if (context.getInput().isKeyPressed(2)) {
            this.showWaypoints = !this.showWaypoints;
        }
        if (context.getInput().isKeyPressed(3)) {
            this.showNodes = !this.showNodes;
        }
    }

    @Override
    public void draw(GameContext context, Graphics g) throws FlaggedException {
        // Shifts all drawing by 50 pixels on both axes; onScrollHook subtracts the same offset to
        // turn clicks back into cells.
        g.translate(50.0f,50.0f);
        for(int x = 0; x < 50; x++) {
            for(int y = 0; y < 50; y++) {
                // Only blocked cells are painted; the 8 by 8 square inset by 1 pixel leaves a gap
                // between neighbours, e.g. cell (3,4) fills from (31,41), which is (81,91) on
                // screen.
                if(map.isBlocked(this, x , y)) {
                    g.setColor(Color2.wall);
                    g.fillRect((x * 10) + 1,(y * 10) + 1, 8.0f, 8.0f );
                }
            }
        }

        if(this.showNodes) {
            for(int i = 0; i < graph.getNodeCount(); ++i) {
                LayoutBox n = graph.getNode(i);
                // Open nodes get a translucent yellow fill; every node, open or not, gets an
                // outline.
                if(packer.isOpen(map, n)) {
                    g.setColor(new Color2(1.0f, 1.0f, 0.0f, 0.5f));
                    g.fillRect(n.getX() * 10.0f, n.getY() * 10.0f, n.getWidth() * 10.0f, n.getHeight() * 10.0f );
                }
                g.setColor(Color2.outline);
                g.drawRect(n.getX() * 10.0f, n.getY() * 10.0f, n.getWidth() * 10.0f, n.getHeight() * 10.0f );
                if(this.showWaypoints) {
                    int count = n.childCount();
                    for (int j = 0; j < count; ++j) {
                        Position3 c = n.getChild(j);
                        g.setColor(Color2.marker);
                        // A 5 by 5 marker shifted 2 pixels back sits roughly centred on the
                        // waypoint's scaled position.
                        g.fillRect(c.getX() * 10.0f - 2.0f, c.getY() * 10.0f - 2.0f, 5.0f, 5.0f);
                    }
                }
            }
        }

        if(this.path != null) {
            g.setColor(Color2.line);
            // Draws size minus one segments between consecutive points, so a path of zero or one
            // point draws nothing.
            for (int i = 0; i < this.path.size() - 1; ++i) {
                g.drawLine(this.path.getX(i) * 10.0f, this.path.getY(i) * 10.0f, this.path.getX(i + 1) * 10.0f, this.path.getY(i + 1) * 10.0f);
            }
        }

    }


    @Override
    public void onScrollHook(int clickType, int x, int y) {
        // Undoes draw's 50 pixel offset and 10 pixel scale, e.g. x = 125 gives (125 - 50) / 10 =
        // 7.5 cells.
        float tdx = (x - 50) / 10.0f;
        float tdy = (y - 50) / 10.0f;

        // Click type 0 moves the start; any other type moves the end, and the point not clicked
        // keeps its earlier value.
        if(clickType == 0) {
            this.startX = tdx;
            this.startY = tdy;
        } else {
            this.endX = tdx;
            this.endY = tdy;
        }

        // The path is recomputed on every click from the current pair of endpoints, replacing the
        // old one.
        this.path = graph.findPath(this.startX, this.startY, this.endX, this.endY, true);

    }

    public static void main(String[] s) {
        // Opens a 600 by 600 window, which leaves room around the 500 pixel grid drawn from the 50
        // pixel offset.
        GameContainer2.launch(new PathDemo(), 600, 600, false);

    }
    /**
     * Raw entries by index: a String until first resolution, then replaced by the resolved Class,
     * Field or Method.
     */
    private static final Object[] decodeCache = new Object[5];
    /**
     * Decoded text per entry; a non-null slot tells decodeEntry the entry is already done.
     */
    private static final String[] decodedStrings = new String[5];
    static {
        decodeCache[0] = "-_/";
        decodeCache[1] = int.class;
        // Entry 1 already holds a Class and has its text set, so decodeEntry returns it without
        // decoding.
        decodedStrings[1] = "java/lang/Integer";
        decodeCache[2] = "";
        decodeCache[3] = "";
        decodeCache[4] = "";
        
    }
    
    /**
     * Remembers, per slot, the outcome of linking a handle or call site: either a value or the
     * LinkageError that linking raised.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 holds linkHandle0's handle, slot 2 linkHandle1's, and slots 1, 3 and 4 the call
         * sites of linkSite0, linkSite1 and linkSite2.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result stored in a slot stick; a thread that loses a
         * race gets the winner's cell back, so all callers see one outcome.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is thrown again on every later use, so a slot that failed to link is
         * never retried.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]; Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if(!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if(!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and passes its
         * result through an identity handle of class args[2], which casts it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error: a LinkageError cause is
         * returned as is; otherwise IllegalAccess, NoSuchMethod or NoSuchField get their own error
         * and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if(cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if(cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if(cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * The unchecked generic cast lets any throwable, checked or not, leave a method that does
         * not declare it; the RuntimeException return type only allows callers to write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T)err;
        }
    }

    // Decodes the cache entry selected by the upper bits once, using a key taken from the remaining bits.
    private static int decodeEntry(long encoded) {
        // Bits 46 and up pick the cache entry; bits 42 to 47 pick one of 64 keys in the switch;
        // the low 42 bits hold six 7-bit groups.
        int entry = (int)(encoded >>> 46);
        if(decodedStrings[entry] != null) {
            return entry;
        }
        Object cached = decodeCache[entry];
        // Entries already resolved to a Class, Field or Method have nothing left to decode.
        if(!(cached instanceof String)) {
            return entry;
        }
        int key = 0;
        switch((int)((encoded >>> 42) & 63)) {
            case 0:
                key = 56;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 6;
                break;
            case 3:
                key = 31;
                break;
            case 4:
                key = 44;
                break;
            case 5:
                key = 16;
                break;
            case 6:
                key = 54;
                break;
            case 7:
                key = 1;
                break;
            case 8:
                key = 14;
                break;
            case 9:
                key = 32;
                break;
            case 10:
                key = 48;
                break;
            case 11:
                key = 26;
                break;
            case 12:
                key = 12;
                break;
            case 13:
                key = 50;
                break;
            case 14:
                key = 15;
                break;
            case 15:
                key = 63;
                break;
            case 16:
                key = 53;
                break;
            case 17:
                key = 0;
                break;
            case 18:
                key = 35;
                break;
            case 19:
                key = 13;
                break;
            case 20:
                key = 52;
                break;
            case 21:
                key = 18;
                break;
            case 22:
                key = 25;
                break;
            case 23:
                key = 29;
                break;
            case 24:
                key = 51;
                break;
            case 25:
                key = 59;
                break;
            case 26:
                key = 9;
                break;
            case 27:
                key = 33;
                break;
            case 28:
                key = 62;
                break;
            case 29:
                key = 27;
                break;
            case 30:
                key = 20;
                break;
            case 31:
                key = 19;
                break;
            case 32:
                key = 46;
                break;
            case 33:
                key = 55;
                break;
            case 34:
                key = 61;
                break;
            case 35:
                key = 4;
                break;
            case 36:
                key = 17;
                break;
            case 37:
                key = 41;
                break;
            case 38:
                key = 10;
                break;
            case 39:
                key = 49;
                break;
            case 40:
                key = 21;
                break;
            case 41:
                key = 2;
                break;
            case 42:
                key = 7;
                break;
            case 43:
                key = 23;
                break;
            case 44:
                key = 3;
                break;
            case 45:
                key = 38;
                break;
            case 46:
                key = 39;
                break;
            case 47:
                key = 24;
                break;
            case 48:
                key = 60;
                break;
            case 49:
                key = 40;
                break;
            case 50:
                key = 37;
                break;
            case 51:
                key = 42;
                break;
            case 52:
                key = 28;
                break;
            case 53:
                key = 22;
                break;
            case 54:
                key = 11;
                break;
            case 55:
                key = 43;
                break;
            case 56:
                key = 45;
                break;
            case 57:
                key = 34;
                break;
            case 58:
                key = 57;
                break;
            case 59:
                key = 5;
                break;
            case 60:
                key = 8;
                break;
            case 61:
                key = 47;
                break;
            case 62:
                key = 36;
                break;
            default:
                key = 58;
                break;
        }

        int[] keyBytes = new int[6];
        for(int i = 0; i < 6; i++) {
            // Each group, taken from the most significant first, minus the key and wrapped into 0
            // to 127 gives one delta; e.g. a group of 5 with key 10 gives 5 - 10 + 128 = 123.
            int value = (int)((encoded >>> (7 * (5 - i))) & 127) - key;
            if(value < 0) {
                value += 128;
            }
            keyBytes[i] = value;
        }
        char[] chars = ((String)cached).toCharArray();
        // The six deltas are XORed onto the characters in turn, repeating every six; a zero delta
        // stops decoding, leaving the remaining characters unchanged.
        for(int i = 0; i < chars.length; i++) {
            int delta = keyBytes[i % keyBytes.length];
            if(delta == 0) {
                break;
            }
            chars[i] ^= delta;
        }
        // Storing the text marks the entry as decoded, so the work happens at most once per entry.
        decodedStrings[entry] = new String(chars);
        return entry;
    }

    /**
     * Matches on both name and exact type, so a field with the same name but a different type is
     * skipped.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for(Field candidate : owner.getDeclaredFields()) {
            if(candidate.getName().equals(name) && candidate.getType() == type) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Searches the class itself first, then each interface depth first in declaration order,
     * returning the first match.
     */
    private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
        Field found = findDeclaredField(owner, name, type);
        if(found != null) {
            return found;
        }
        Class<?>[] ifaces = owner.getInterfaces();
        if(ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
                Field inherited = findFieldInInterfaces(ifaces[i], name, type);
                if(inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // The decoded descriptor holds owner class, field name and field type separated by '\b'.
    private static Field resolveField(long encoded) {
        // A cached Field short-circuits; otherwise the descriptor's two separators split it into
        // owner id, name and type id.
        int entry = decodeEntry(encoded);
        Object cached = decodeCache[entry];
        if(!(cached instanceof String)) {
            return (Field)cached;
        }
        String descriptor = decodedStrings[entry];
        int nameStart = descriptor.indexOf('\b');
        // Class ids are base 36 longs, each resolved through the cache like any other entry.
        Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
        int nameEnd = descriptor.indexOf('\b', nameStart + 1);
        String name = descriptor.substring(nameStart + 1, nameEnd);
        // The type id runs to the end of the text, so a field descriptor has no trailing
        // separator.
        Class<?> type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
        Class<?> walker = owner;
        // At each level of the superclass chain, declared fields are tried before that level's
        // interfaces; the first match is cached in place of the descriptor.
        while(true) {
            Field direct = findDeclaredField(walker, name, type);
            if(direct != null) {
                decodeCache[entry] = direct;
                return direct;
            }
            Class<?>[] ifaces = walker.getInterfaces();
            if(ifaces != null) {
                for(int i = 0; i < ifaces.length; i++) {
                    Field inherited = findFieldInInterfaces(ifaces[i], name, type);
                    if(inherited != null) {
                        decodeCache[entry] = inherited;
                        return inherited;
                    }
                }
            }
            // The walk ends after java.lang.Object has been searched; if no field matched, a
            // RuntimeException naming owner, type and field is thrown.
            if(walker.getName().equals("java.lang.Object")) {
                break;
            }
            walker = walker.getSuperclass();
            if(walker == null) {
                walker = resolveClass(213584503963685L);
            }
        }
        throw new RuntimeException(new StringBuffer()
            .append("NoSuchFieldException in ")
            .append(owner.getName())
            .append(' ')
            .append(type.getName())
            .append(' ')
            .append(name)
            .toString());
    }

    /**
     * Lazily finds, once, a static handle in PathDemo with linkType0's shape, the same shape
     * linkCallSite has; a lookup failure is stored in slot 0 and thrown again on every call.
     */
    private static java.lang.invoke.MethodHandle linkHandle0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(PathDemo.class, "", linkType0()), null);
            } catch (ReflectiveOperationException err) {
                linked = LinkageCell.keep(0, null, LinkageCell.failure(err));
            } catch (LinkageError err) {
                linked = LinkageCell.keep(0, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object: the form a call
     * site's first call is collected into.
     */
    private static java.lang.invoke.MethodType linkType0() {
        Class<?>[] params = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    /**
     * Same caching pattern as linkHandle0, but in slot 2 and for the (Lookup, String, MethodType)
     * shape that returns a CallSite, the shape bootstrap has.
     */
    private static MethodHandle linkHandle1() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(PathDemo.class, "", linkType1()), null);
            } catch (ReflectiveOperationException err) {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(err));
            } catch (LinkageError err) {
                linked = LinkageCell.keep(2, null, err);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType linkType1() {
        Class<?>[] params = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    /**
     * Every linkSite call site has the type (int, long) returning String, and invokeExact below
     * must match it exactly.
     */
    private static MethodType linkType2() {
        Class<?>[] params = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    // Each linkSite call goes through its own lazily bootstrapped call site.
    private static String linkSite0(int a, long b) {
        // On the first call the site is built through LinkageCell.site and cached in slot 1; a
        // LinkageError during linking is cached too and thrown on this and every later call.
        LinkageCell linked = LinkageCell.cells.get(1);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(1, LinkageCell.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError err) {
                linked = LinkageCell.keep(1, null, err);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) String, hence the cast
            // on the result; any throwable from the target is passed on unwrapped.
            return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same as linkSite0, but its call site lives in slot 3.
     */
    private static String linkSite1(int a, long b) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError err) {
                linked = LinkageCell.keep(3, null, err);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same as linkSite0, but its call site lives in slot 4.
     */
    private static String linkSite2(int a, long b) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if(linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(linkHandle1(), java.lang.invoke.MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError err) {
                linked = LinkageCell.keep(4, null, err);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Requires the same name, identical return type and an exact parameter-by-parameter match; the
     * first declared method meeting all three wins.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for(Method candidate : owner.getDeclaredMethods()) {
            if(!candidate.getName().equals(name) || candidate.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] declared = candidate.getParameterTypes();
            if(declared.length != paramCount) {
                continue;
            }
            boolean matches = true;
            for(int i = 0; i < paramCount; i++) {
                if(declared[i] != paramTypes[i]) {
                    matches = false;
                    break;
                }
            }
            if(matches) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Tries the class's own declared methods, then recurses through each interface in order,
     * returning the first match.
     */
    private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if(found != null) {
            return found;
        }
        Class<?>[] ifaces = owner.getInterfaces();
        if(ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
                Method inherited = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, paramTypes);
                if(inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // The decoded descriptor holds owner class, method name, parameter types and finally the return type, separated by '\b'.
    private static Method resolveMethod(long encoded) {
        int entry = decodeEntry(encoded);
        Object cached = decodeCache[entry];
        if(!(cached instanceof String)) {
            return (Method)cached;
        }
        // The method descriptor has every type segment, return type included, closed by a
        // separator.
        String descriptor = decodedStrings[entry];
        int nameStart = descriptor.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
        int nameEnd = descriptor.indexOf('\b', nameStart + 1);
        String name = descriptor.substring(nameStart + 1, nameEnd);
        // Counts the separators after the name; for owner, name, A, B, R each followed by a
        // separator this gives count 3, so there are 2 parameters and R is the return type.
        int count = -1;
        int marker = nameEnd;
        do {
            count++;
        } while((marker = descriptor.indexOf('\b', marker + 1)) > -1);
        int paramCount = count - 1;
        Class<?>[] paramTypes = new Class<?>[paramCount];
        Class<?> returnType = null;
        int cursor = nameEnd + 1;
        for(int i = 0; i < count; i++) {
            int next = descriptor.indexOf('\b', cursor);
            // Each segment is resolved in order; the last one overwrites returnType and is not
            // stored as a parameter.
            returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
            if(i < paramCount) {
                paramTypes[i] = returnType;
            }
            cursor = next + 1;
        }
        Class<?> walker = owner;
        // First pass: declared methods only, up the superclass chain, so a method found in a class
        // wins over one declared in an interface.
        while(true) {
            Method direct = findDeclaredMethod(walker, name, returnType, paramCount, paramTypes);
            if(direct != null) {
                decodeCache[entry] = direct;
                return direct;
            }
            if(walker.getName().equals("java.lang.Object")) {
                break;
            }
            walker = walker.getSuperclass();
            if(walker == null) {
                resolveClass(213584503963685L);
                break;
            }
        }
        walker = owner;
        // Second pass: the interfaces of each class in the chain, searched depth first; a match is
        // cached in place of the descriptor.
        while(true) {
            Class<?>[] ifaces = walker.getInterfaces();
            if(ifaces != null) {
                for(int i = 0; i < ifaces.length; i++) {
                    Method inherited = findMethodInInterfaces(ifaces[i], name, returnType, paramCount, paramTypes);
                    if(inherited != null) {
                        decodeCache[entry] = inherited;
                        return inherited;
                    }
                }
            }
            if(walker.getName().equals("java.lang.Object")) {
                break;
            }
            walker = walker.getSuperclass();
            if(walker == null) {
                walker = resolveClass(213584503963685L);
            }
        }
        // Reached only when both passes fail; the message lists owner, return type, name and
        // parameter types.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ")
               .append(owner.getName())
               .append(' ')
               .append(returnType.getName())
               .append(' ')
               .append(name)
               .append('(');
        for(int i = 0; i < paramTypes.length; i++) {
            message.append(paramTypes[i].getName());
            if(i + 1 < paramTypes.length) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    private static Class<?> resolveClass(long encoded) {
        int entry = decodeEntry(encoded);
        Object cached = decodeCache[entry];
        try {
            if(cached instanceof String) {
                // A still-textual entry is loaded with Class.forName and the Class replaces the
                // text; any loading failure becomes a RuntimeException carrying only its text.
                Class<?> resolved = Class.forName(decodedStrings[entry]);
                decodeCache[entry] = resolved;
                return resolved;
            }
        } catch (Exception err) {
            throw new RuntimeException(err.toString());
        }
        return (Class<?>)cached;
    }

    // The first character of the operation selects the kind of handle: field getters/setters or virtual, static and special method calls.
    private static java.lang.invoke.MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String operation, java.lang.invoke.MethodType actualType, long linkArg) {
        Field field = null;
        Method method = null;
        char op = operation.charAt(0);
        try {
            java.lang.invoke.MethodHandle base;
            // Four opcodes build field handles (instance getter, instance setter, static getter,
            // static setter); every other opcode resolves a method.
            if(op == 'î' || op == 'I' || op == 'ø' || op == '$') {
                field = resolveField(linkArg);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if(op == 'î') {
                    base = lookup.findGetter(owner, name, type);
                } else if(op == 'I') {
                    base = lookup.findSetter(owner, name, type);
                } else if(op == 'ø') {
                    base = lookup.findStaticGetter(owner, name, type);
                } else {
                    base = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = resolveMethod(linkArg);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(op == 'ç') {
                    base = lookup.findVirtual(owner, name, type);
                } else if(op == 'z') {
                    base = lookup.findStatic(owner, name, type);
                } else {
                    // Any method opcode other than 'ç' (virtual) and 'z' (static) gets a
                    // special-invocation handle with the owner as caller.
                    base = lookup.findSpecial(owner, name, type, owner);
                }
            }
            // The call site passes a trailing long link argument that the member itself does not
            // take; dropping it makes the handle accept the site's full parameter list.
            return java.lang.invoke.MethodHandles.dropArguments(base, actualType.parameterCount() - 1, long.class);
        } catch (Exception err) {
            throw new RuntimeException(new StringBuilder()
                .append(err.getClass().getName())
                .append(" : ")
                .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                .append(" : ")
                .append(err.toString())
                .toString());
        }
    }

    /**
     * Runs on a site's first call: it builds the real handle from the trailing long, rebinds the
     * site to it so later calls skip linking, then makes this first call itself with the collected
     * arguments.
     */
    private static Object linkCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String operation, java.lang.invoke.MethodType actualType, Object[] linkArgs) {
        try {
            java.lang.invoke.MethodHandle handle = createHandle(lookup, site, operation, actualType, ((Long)linkArgs[linkArgs.length - 1]).longValue());
            // explicitCastArguments adapts the handle's exact types to the site's declared type
            // before rebinding.
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, actualType));
            return handle.asSpreader(Object[].class, linkArgs.length).invoke(linkArgs);
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * Builds a mutable site whose first target collects every argument into an Object[] and
     * prepends lookup, site, operation and type, so the first call reaches a linker with
     * everything it needs.
     */
    private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String operation, java.lang.invoke.MethodType actualType) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(actualType);
        try {
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles.insertArguments(linkHandle0().asCollector(Object[].class, actualType.parameterCount()), 0, lookup, site, operation, actualType), actualType));
            return site;
        } catch (Exception err) {
            // Linking failures are reported with the operation and call site type, wrapping the
            // original exception.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(operation).append(" : ").append(actualType.toString()).toString(), err);
        }
    }

    /**
     * Same generic cast as LinkageCell.pass: throws any throwable without declaring it, and the
     * return type lets callers write throw rethrow(err).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
