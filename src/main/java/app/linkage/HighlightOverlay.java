/*
 * Finds cells in a box around the player whose Item.hashOf equals 26 and that ReflectiveLinker2
 * does not report as compatible, then draws a billboard over each one listing items found in the
 * shells around it. scanNearby fills targets and records the shape it scanned in lastWorld. On
 * each render event, refreshTargets drops targets whose cell no longer hashes to 26, rebuilds each
 * target's LayerBlockCounter through scanTargets and draws it with renderTarget. refreshTargets
 * clears everything whenever the current shape differs from lastWorld. The static members link
 * string and member lookups at run time through method handles and mutable call sites, caching
 * what they resolve.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class HighlightOverlay extends Module {
    /**
     * Single option, default true; its getAngle result decides in renderTarget whether the
     * distance label is drawn and the box is made taller and wider for it.
     */
    private BooleanOption settings =
            BooleanOption.create(this, linkString(3300, 308857968096759L), true);
    /**
     * Shape seen at the end of the last completed scanNearby; refreshTargets compares it with
     * equals to notice a change.
     */
    private ShapeHandle lastWorld;
    /**
     * A CopyOnWriteArrayList, so refreshTargets can remove entries inside its for-each loop; the
     * iterator reads a snapshot taken when the loop began.
     */
    private List<Dimensions3> targets = new CopyOnWriteArrayList<>();
    /**
     * One counter per target position; lookups here and targets.contains rely on Dimensions3
     * equals and hashCode.
     */
    private HashMap<Dimensions3, LayerBlockCounter> targetNodes = new HashMap<>();

    public HighlightOverlay() {
        super(Strings.get(3298), new Color(245, 0, 37).getRGB(), Category.ERROR, Strings.get(3299));
        setInterval(10L, true);
        // Registers the only option so it belongs to this module's settings.
        addSettings(new ReflectiveNode[]{settings});
    }

    /**
     * Rebuilds every target's counter from scratch: it clears the counter, reads a mode for the
     * target cell, then walks half-box shells r = 1..3 resting on the target's level. Each shell
     * cell's hash and level are recorded under a layer number.
     */
    private void scanTargets() {
        ShapeHandle shape = PlayerState.getStats();
        for (Dimensions3 target : targets) {
            // Makes sure a counter exists for this target before the get below, which would
            // otherwise return null.
            targetNodes.computeIfAbsent(target, key -> targetNodes.put(key, new LayerBlockCounter(target)));

            LayerBlockCounter node = targetNodes.get(target);
            // Clearing empties the previous results, so counts do not pile up across frames.
            node.clear();

            // Get target block
            Item targetItem = shape.getSegment(target.getWidth(), target.getHeight(), target.getDepth());
            ReflectiveLinker2 linker = new ReflectiveLinker2(targetItem);
            // Modes 2 to 5 each stretch the shell by one cell in one horizontal direction; any
            // other value leaves the box square.
            int mode = linker.createHandle(shape, target.getWidth(), target.getHeight(), target.getDepth()).getMode();

            // Obtain block distances
            int range = 4;
            // range is exclusive, so r takes 1, 2 and 3.
            for (int r = 1; r < range; r++) {
                int minW = -r;
                int minD = -r;
                int maxW = r;
                int maxD = r;

                // Shift required cuz blocks are on the edge face of a block
                // Imagine a block standing on a block
                int shiftW = 0;
                int shiftD = 0;
                // Example: mode 2 with r = 1 gives d from -1 to 2 instead of -1 to 1, and shiftD =
                // 1, so distD below is measured from the neighbouring cell at d + 1.
                if (mode == 2) { maxD += 1; shiftD++;}
                if (mode == 3) { minD -= 1; shiftD--;}
                if (mode == 4) { maxW += 1; shiftW++;}
                if (mode == 5) { minW -= 1; shiftW--;}

                // h only goes upward from 0 to r, so each shell is a half box sitting on the
                // target's level.
                for (int h = 0; h <= r; h++) {
                    for (int w = minW; w <= maxW; w++) {
                        for (int d = minD; d <= maxD; d++) {
                            // Keeps only a shell's outer cells: those on a side face, or on its
                            // top layer. Because h and r are never negative here, the abs test
                            // means h == r. Inner cells belong to smaller shells.
                            if (w == minW || w == maxW ||
                                    d == minD || d == maxD ||
                                    Math.abs(h) == Math.abs(r)) {
                                // distW is measured from the target column and distD from the
                                // shifted column, each with the height added. A cell is pushed out
                                // a layer only if both distances exceed r.
                                double distW = MathUtil.distance(target.getWidth(), target.getDepth(),
                                        target.getWidth() + w, target.getDepth() + d) + h;
                                double distD = MathUtil.distance(target.getWidth() + shiftW, target.getDepth() + shiftD,
                                        target.getWidth() + w, target.getDepth() + d) + h;
                                boolean phantomPossible = distW > r && distD > r;
                                Item co = shape.getSegment(target.getWidth() + w, target.getHeight() + h, target.getDepth() + d);
                                int segId = Item.hashOf(co);
                                int metadata = co.computeLevel(
                                        target.getWidth() + w,
                                        target.getHeight() + h,
                                        target.getDepth() + d);

                                // A phantomPossible cell is recorded one layer further out.
                                // Example: at r = 2 it becomes 3 and is kept; at r = 3 it becomes
                                // 4 and fails distance < range, so only layers 1 to 3 ever reach
                                // the counter.
                                int distance = r;
                                if (phantomPossible)
                                    distance = r + 1;
                                if (distance < range)
                                    LayerBlockCounter.addBlockFrom(node, distance, segId, metadata);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void refreshTargets(RenderEvent event) {
        // Nothing is drawn while the shape is empty.
        ShapeHandle shape = PlayerState.getStats();
        if (shape.isEmpty())
            return;

        // The shape changed since the last full scan, so stored positions are dropped. Nothing is
        // drawn until scanNearby refills them against the new shape.
        if (!shape.equals(lastWorld)) {
            targets.clear();
            targetNodes.clear();
            return;
        }

        // Check all blocks still available
        for (Dimensions3 target : targets)
            if (Item.hashOf(shape.getSegment(
                    target.getWidth(),
                    target.getHeight(),
                    target.getDepth())) != 26) {
                targets.remove(target);
                targetNodes.remove(target);
            }

        // Any exception from scanning or drawing is passed to AppController2.logException and does
        // not leave the render event.
        try {
            scanTargets();

            // Keys come from targetNodes, which scanTargets has just filled for the surviving
            // targets.
            for (Dimensions3 key : targetNodes.keySet())
                renderTarget(targetNodes.get(key));
        } catch (Exception e) {
            AppController2.logException(e);
        }
    }

    @Override
    public void scanNearby() {
        VersionedPrefs player = PlayerState.getSettings();
        ShapeHandle shape = PlayerState.getStats();

        // Starts afresh when the shape is empty or differs from the last scanned one, so positions
        // from an earlier shape do not carry over.
        if (shape.isEmpty() || !shape.equals(lastWorld)) {
            targets.clear();
            targetNodes.clear();
        }

        int range = 100;
        for (int w = -range; w < range; w++) {
            for (int d = -range; d < range; d++) {
                // First upwards, then downwards
                int direction = 0;
                // direction goes 0 to 1 for the first pass and 1 to -1 for the second, and the
                // loop ends after the pass run with -1.
                while (direction != -1) {
                    direction = direction == 0 ? 1 : -1;
                    for (int h = 0; h < 20; h++) {
                        // Checked for every cell, so death or an empty shape stops the scan at
                        // once. lastWorld then keeps its old value.
                        if (player.isDead() || shape.isEmpty())
                            return;

                        int actualH = h * direction;
                        // The int casts truncate the player coordinates toward zero. The same
                        // offsets are repeated below to build the stored position.
                        Item co = shape.getSegment((int) player.getX() + w, (int) player.getY() + actualH, (int) player.getZ() + d);
                        if (Item.hashOf(co) == 26) {
                            Dimensions3 pos = new Dimensions3((int) player.getX() + w, (int) player.getY() + actualH, (int) player.getZ() + d);
                            ReflectiveLinker2 linker = new ReflectiveLinker2(co);
                            boolean compatible = linker.isCompatible(shape, (int) player.getX() + w, (int) player.getY() + actualH, (int) player.getZ() + d);
                            // contains keeps the list free of duplicates, and cells the linker
                            // reports as compatible are never added.
                            if (!targets.contains(pos) && !compatible)
                                targets.add(pos);
                        }
                    }
                }
            }
        }
        // Set only after a full scan, so refreshTargets draws only once a scan has finished on
        // this same shape.
        lastWorld = shape;
    }

    /**
     * Draws one billboard for a counter. It moves to one unit above the cell's center relative to
     * the camera, turns to face the camera and scales with distance. It then draws a dark rounded
     * box with sprites for the invalid pairs of the innermost layers and restores the GL state.
     */
    private void renderTarget(LayerBlockCounter node) {
        VersionedPrefs player = PlayerState.getSettings();

        double renderPosX = PlayerState.getCamera().getX();
        double renderPosY = PlayerState.getCamera().getY();
        double renderPosZ = PlayerState.getCamera().getZ();
        // The + 0.5 on width and depth centers over the cell; height gets its + 1 at the
        // translate.
        double blockDx = (node.getWorld().getWidth() - renderPosX) + 0.5;
        double blockDy = (node.getWorld().getHeight() - renderPosY);
        double blockDz = (node.getWorld().getDepth() - renderPosZ) + 0.5;

        ScrollHandle renderer = PlayerState.getLook();
        // Interpolates the player between the last and current position by the partial tick,
        // relative to the camera, so the distance follows smooth motion.
        double posX = player.getLastX() + (player.getX() - player.getLastX()) * renderer.getPartialTicks() - renderPosX;
        double posY = player.getLastY() + (player.getY() - player.getLastY()) * renderer.getPartialTicks() - renderPosY;
        double posZ = player.getLastZ() + (player.getZ() - player.getLastZ()) * renderer.getPartialTicks() - renderPosZ;
        // Paired with enableLightmap at the end of this method.
        PlayerState.getRotation().disableLightmap(1.0);

        // Carica texture solo per blocchi nel range target
        int maxRadius = 3;
        // Makes sure sprites exist for every pair in layers 1 to 3 before the GL state is changed
        // for drawing.
        for (int r = 1; r < maxRadius + 1; r++) {
            List<IntPair> requiredBlocks = node.blocksInLayer(r);
            for (int i = 0; i < requiredBlocks.size(); i++) {
                IntPair p = requiredBlocks.get(i);
                SpriteCache.ensureDefaultEntry(p.first, p.second);
            }
        }

        Color bg = new Color(0, 0, 0, 170);

        // Scale the overlay with the distance to the camera
        double distance = MathUtil.distance3(blockDx, blockDy, blockDz, posX, posY, posZ);
        // Example: at distance 10, scale = 1/60 * 10 / 5 * 0.3 * 3 = 1/60 * 1.8 = 0.03, so the box
        // grows on screen space in step with distance.
        double scale = 1 / 60f;
        scale *= distance / 5 * 0.3 * 3;

        GL11.glPushMatrix();
        // Paired with Input.initAll before the matrix is popped.
        Input.flushAll();
        GL11.glTranslated(blockDx, blockDy + 1, blockDz);
        GL11.glNormal3f(0.0F, 1.0F, 0.0F);
        // Rotates the billboard to face the camera; view mode 2 turns pitch about the opposite X
        // axis.
        if (PlayerState.getBlockState().getViewMode() == 2) {
            GL11.glRotatef(-PlayerState.getCamera().getYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(PlayerState.getCamera().getPitch(), -1.0F, 0.0F, 0.0F);
        } else {
            GL11.glRotatef(-PlayerState.getCamera().getYaw(), 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(PlayerState.getCamera().getPitch(), 1.0F, 0.0F, 0.0F);
        }

        // Negating X and Y lets the 2D drawing coordinates below, with y growing downward, map
        // onto the billboard.
        GL11.glScaled(-scale, -scale, scale);

        GlState.disableLighting();
        GlState.setDepthMask(false);
        GlState.disableDepthTest();
        GlState.enableBlend();
        // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA for color, and 1 and 0 are
        // GL_ONE and GL_ZERO for alpha, giving ordinary alpha blending for the translucent
        // background.
        GlState.setBlendFunc(770, 771, 1, 0);
        GlState.disableLighting();

        // Collects distinct invalid pairs layer by layer and stops after the first layer that has
        // none. Example: layer 1 has two invalid pairs and layer 2 has none, so layer 3 is not
        // examined. If layer 1 has none, the list stays empty.
        List<IntPair> misplaced = new ArrayList<>();
        for (int r = 1; r < maxRadius + 1; r++) {
            List<IntPair> blocks = node.blocksInLayer(r);
            int countInvalid = 0;
            for (int journey = 0; journey < blocks.size(); journey++) {
                IntPair p = blocks.get(journey);
                if (!p.isValid()) {
                    countInvalid++;
                    if (!misplaced.contains(p))
                        misplaced.add(p);
                }
            }
            if (countInvalid == 0)
                break;
        }

        // Label is the truncated distance followed by the text from linkString2.
        String misplacedString = ((int) distance) + linkString2(3301, 308857968096759L);
        // 18 units per icon plus 6 of padding, with room for at least one: three icons give 60,
        // none gives 24.
        float offsetWidth = Math.max(misplaced.size(), 1) * 18 + 6;
        float offsetHeight = 22;
        // With the label shown, the box widens to the text width plus 4 if that is larger.
        if (settings.getAngle())
            offsetWidth = Math.max(PlayerState.getInventory().measureText(misplacedString) + 4, offsetWidth);
        float posTranslateX = -offsetWidth / 2f;
        float posTranslateY = -offsetHeight;
        // The label adds 8 units above the icon row.
        if (settings.getAngle()) {
            posTranslateY -= 8;
            offsetHeight += 8;
        }
        RenderUtil.drawRoundedRectSimple(posTranslateX, posTranslateY, offsetWidth, offsetHeight, bg);

        float px = posTranslateX + 4;
        // The icon row starts 20 units above the box bottom; icons are 16 high and step 18 to the
        // right.
        float py = posTranslateY + offsetHeight - 20;
        for (IntPair p : misplaced) {
            if (p.isValid())
                continue;

            SpriteCache.renderSprite(p.first, p.second, px, py,16, 16);
            px += 18;
        }

        // With nothing listed, a small grey bar is drawn centered in the icon row instead.
        if (misplaced.size() == 0) {
            float iconWidth = 10, iconHeight = 1.5F;
            float half = offsetWidth / 2f;
            RenderUtil.drawRoundedRect(posTranslateX + half - iconWidth / 2f, py + 3,
                    iconWidth, iconHeight, 1,
                    new Color(120, 120, 120, 255));
        }

        // Drawn at the box's horizontal midpoint, 2 units below its top.
        if (settings.getAngle())
            PlayerState.getInventory().drawText(misplacedString, posTranslateX + offsetWidth / 2f, posTranslateY + 2, -1);

        // Restores the state changed before drawing. Depth testing and the depth mask come back on
        // for rendering that follows, and the color is reset to opaque white.
        GlState.enableTexture();
        GlState.enableLighting();
        GlState.enableDepthTest();
        GlState.setDepthMask(true);
        GlState.enableLighting();
        GlState.disableBlend();
        GlState.setColor(1, 1, 1, 1);
        Input.initAll();
        GL11.glPopMatrix();
        PlayerState.getRotation().enableLightmap(1.0);
    }
    /**
     * Per index, a String entry means unresolved; after the first lookup it is replaced by the
     * resolved Class, Method or Field. LK_STRINGS holds the text decodeIndex produces for each
     * index, set once.
     */
    private static final Object[] LK_ENTRIES = new Object[5];
    private static final String[] LK_STRINGS = new String[5];

    static {
        // Tables must be filled before any linking code reads them.
        initStatics();
    }

    /**
     * The first char of bType picks the lookup. Four codes give a field getter, setter, static
     * getter or static setter; otherwise 'H' gives findVirtual, 'ï' findStatic and any other char
     * findSpecial. The trailing encoded id names the member.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup parentLookup, MutableCallSite callSite, String bType, MethodType type, long encId) {
        char op = bType.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            if (op == 'q' || op == 'é' || op == 'È' || op == 't') {
                field = resolveField(encId);
                Class resolvedClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == 'q')
                    handle = parentLookup.findGetter(resolvedClass, name, fieldType);
                else if (op == 'é')
                    handle = parentLookup.findSetter(resolvedClass, name, fieldType);
                else if (op == 'È')
                    handle = parentLookup.findStaticGetter(resolvedClass, name, fieldType);
                else
                    handle = parentLookup.findStaticSetter(resolvedClass, name, fieldType);
            } else {
                method = resolveMethod(encId);
                Class resolvedClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'H')
                    handle = parentLookup.findVirtual(resolvedClass, name, methodType);
                else if (op == 'ï')
                    handle = parentLookup.findStatic(resolvedClass, name, methodType);
                else
                    handle = parentLookup.findSpecial(resolvedClass, name, methodType, resolvedClass);
            }
            // Adds an ignored long at the last position so the handle accepts the id the call site
            // passes last. Example: for a site type (Object,long)Object, parameterCount is 2, so
            // the long is inserted at index 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failures become a RuntimeException whose message names the exception class, the
            // member being linked (or " null " if none was found) and the original message.
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ");
            if (field != null)
                msg.append(field.toString());
            else if (method != null)
                msg.append(method.toString());
            else
                msg.append(" null ");
            msg.append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * The site's first target collects every call argument into an Object[] and calls the handle
     * from linkBootstrap2 with the lookup, the site, bType and type already bound. That first call
     * can then resolve the member and replace the target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup parentLookup, String bType, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle initTarget = MethodHandles.insertArguments(linkBootstrap2().asCollector(Object[].class, type.parameterCount()), 0, parentLookup, callSite, bType, type);
            // explicitCastArguments adapts the collector's Object-typed signature to the site's
            // exact type so invokeExact on the site matches.
            callSite.setTarget(MethodHandles.explicitCastArguments(initTarget, type));
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder()
                    .append("").append(" : ")
                    .append(bType).append(" : ")
                    .append(type.toString());
            throw new RuntimeException(msg.toString(), e);
        }
        return callSite;
    }

    /**
     * Only methods declared in this class itself, private ones included, are searched. Matching
     * needs the same name, the identical return type, the same count and the identical type at
     * every parameter position. The first match in getDeclaredMethods order is returned, or null.
     */
    private static Method findDeclaredMethod(Class resolvedClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = resolvedClass.getDeclaredMethods();
        for (Method min : methods) {
            if (min.getName().equals(name) &&
                    min.getReturnType() == returnType) {
                Class[] params = min.getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    for (int f = 0; f < paramCount; f++) {
                        if (params[f] != paramTypes[f]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return min;
                }
            }
        }
        return null;
    }

    /**
     * The last argument is the encoded id, and a non-Long value there throws ClassCastException.
     * After resolving, the handle becomes the site's target, so later calls skip resolution; this
     * first call spreads the collected arguments into it directly.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup parentLookup, MutableCallSite callSite, String bType, MethodType type, Object[] arguments) {
        try {
            MethodHandle target = resolveHandle(parentLookup, callSite, bType, type, (Long) arguments[arguments.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked exceptions included, rather than
            // wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * If the entry is still a String, the class named by its decoded text is loaded and cached in
     * LK_ENTRIES. Otherwise the cached entry is cast to Class, which throws ClassCastException if
     * it holds a Method or Field. A loading failure becomes a RuntimeException carrying only the
     * error's text.
     */
    private static Class resolveClass(long encId) {
        Class resolvedClass = null;
        int index = decodeIndex(encId);
        Object handle = LK_ENTRIES[index];
        try {
            if (handle instanceof String) {
                resolvedClass = Class.forName(LK_STRINGS[index]);
                LK_ENTRIES[index] = resolvedClass;
                return resolvedClass;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolvedClass = (Class) handle;
        return resolvedClass;
    }

    /**
     * Only fields declared in this class are checked, matching the name and the identical type;
     * returns null when none match.
     */
    private static Field findDeclaredField(Class resolvedClass, String name, Class fieldType) {
        Field[] fields = resolvedClass.getDeclaredFields();
        for (Field fld : fields) {
            if (fld.getName().equals(name) &&
                    fld.getType() == fieldType)
                return fld;
        }
        return null;
    }

    // Decodes the entry selected by the top bits of the id once, with a key taken from its lower bits
    private static int decodeIndex(long encId) {
        // The top 18 bits give the index; anything 5 or above throws
        // ArrayIndexOutOfBoundsException with these tables.
        int index = (int) (encId >>> 46);
        // Text already produced for this index, or an entry that is not a String, needs no work.
        if (LK_STRINGS[index] != null)
            return index;
        Object obfuscated = LK_ENTRIES[index];
        if (!(obfuscated instanceof String))
            return index;
        // Six bits, 42 to 47, give k from 0 to 63; the switch maps each to a shift, with 63 taking
        // the default.
        int k = (int) (encId >>> 42 & 0x3F);
        int[] keyBytes = new int[6];
        int shift = switch (k) {
            case 0 -> 45;
            case 1 -> 27;
            case 2 -> 29;
            case 3 -> 4;
            case 4 -> 11;
            case 5 -> 6;
            case 6 -> 51;
            case 7 -> 46;
            case 8 -> 26;
            case 9 -> 7;
            case 10 -> 18;
            case 11 -> 54;
            case 12 -> 33;
            case 13 -> 25;
            case 14 -> 17;
            case 15 -> 14;
            case 16 -> 9;
            case 17 -> 52;
            case 18 -> 37;
            case 19 -> 48;
            case 20 -> 10;
            case 21 -> 58;
            case 22 -> 31;
            case 23 -> 1;
            case 24 -> 0;
            case 25 -> 39;
            case 26 -> 35;
            case 27 -> 57;
            case 28 -> 12;
            case 29 -> 24;
            case 30 -> 50;
            case 31 -> 36;
            case 32 -> 60;
            case 33 -> 41;
            case 34 -> 13;
            case 35 -> 20;
            case 36 -> 49;
            case 37 -> 2;
            case 38 -> 47;
            case 39 -> 62;
            case 40 -> 43;
            case 41 -> 3;
            case 42 -> 5;
            case 43 -> 59;
            case 44 -> 42;
            case 45 -> 28;
            case 46 -> 21;
            case 47 -> 32;
            case 48 -> 16;
            case 49 -> 55;
            case 50 -> 23;
            case 51 -> 15;
            case 52 -> 34;
            case 53 -> 61;
            case 54 -> 30;
            case 55 -> 63;
            case 56 -> 44;
            case 57 -> 56;
            case 58 -> 38;
            case 59 -> 53;
            case 60 -> 22;
            case 61 -> 19;
            case 62 -> 40;
            default -> 8;
        };
        // Takes six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, and lowers each by the
        // shift modulo 128. Example: group 10 with shift 20 gives -10, then 118.
        for (int z = 0; z < keyBytes.length; z++) {
            int keyByte = (int) (encId >>> (5 - z) * 7 & 0x7F);
            keyByte -= shift;
            if (keyByte < 0)
                keyByte += 128;
            keyBytes[z] = keyByte;
        }
        char[] chars = ((String) obfuscated).toCharArray();
        // Each char is XORed with the key byte at its position modulo 6. A zero key byte stops the
        // loop and leaves the remaining chars as they were.
        for (int z = 0; z < chars.length; z++) {
            int keyByte = keyBytes[z % keyBytes.length];
            if (keyByte == 0)
                break;
            chars[z] = (char) ((int) chars[z] ^ keyByte);
        }
        // Cached so later calls return at the first check.
        LK_STRINGS[index] = new String(chars);
        return index;
    }

    // The decoded entry holds the owner class id, the method name, the parameter type ids and
    // the return type id, each followed by a separator char 8
    private static Method resolveMethod(long encId) {
        // Resolves once: the found Method replaces the String entry in LK_ENTRIES, and later calls
        // return it from the final line.
        Class ownerClass = null;
        Class returnType = null;
        Class[] paramTypes = null;
        int index = decodeIndex(encId);
        Object handle = LK_ENTRIES[index];
        if (handle instanceof String) {
            String func = LK_STRINGS[index];
            int offset = 0;
            // indexOf(8, ...) finds the separator char with code 8; each id is a base-36 long
            // handed to resolveClass.
            int nextOffset = func.indexOf(8, offset);
            ownerClass = resolveClass(Long.parseLong(func.substring(offset, nextOffset), 36));
            offset = nextOffset + 1;
            nextOffset = func.indexOf(8, offset);
            String methodName = func.substring(offset, nextOffset);
            int nameEnd = nextOffset;
            // Counts the separators after the name, which equals the number of type ids. Example:
            // with three ids after the name, count ends at 3, giving two parameter types and one
            // return type.
            int count = -1;
            do {
                count++;
                offset = nextOffset + 1;
            }
            while ((nextOffset = func.indexOf(8, offset)) > -1);
            paramTypes = new Class[count - 1];
            offset = nameEnd + 1;
            for (int z = 0; z < count; z++) {
                nextOffset = func.indexOf(8, offset);
                Class type = resolveClass(Long.parseLong(func.substring(offset, nextOffset), 36));

                // The last id is the return type; every earlier one is a parameter type.
                if (z < paramTypes.length)
                    paramTypes[z] = type;
                else returnType = type;
                offset = nextOffset + 1;
            }
            // The first pass checks declared methods of the owner and each superclass, up to and
            // including java.lang.Object.
            Class resolvedClass = ownerClass;
            do {
                Method method = findDeclaredMethod(resolvedClass, methodName, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    LK_ENTRIES[index] = method;
                    return method;
                }
                if (resolvedClass.getName().equals("java.lang.Object"))
                    break;
                Class superClass = resolvedClass.getSuperclass();
                // A null superclass ends the first pass after resolving the class at a fixed id.
                if (superClass == null) {
                    resolveClass(214271197269049L);
                    break;
                }
                resolvedClass = superClass;
            }
            while (true);
            // The second pass searches the interfaces of each class in the chain, recursing into
            // their superinterfaces.
            resolvedClass = ownerClass;
            do {
                Class[] interfaces = resolvedClass.getInterfaces();
                if (interfaces != null) {
                    for (Class anInterface : interfaces) {
                        Method method = findInheritedMethod(anInterface, methodName, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            LK_ENTRIES[index] = method;
                            return method;
                        }
                    }
                }
                Class superClass = resolvedClass.getSuperclass();
                if (resolvedClass.getName().equals("java.lang.Object"))
                    break;
                // A null superclass is replaced by the class at the fixed id, and the walk
                // continues from there. This pass ends only at java.lang.Object.
                if (superClass == null)
                    superClass = resolveClass(214271197269049L);
                resolvedClass = superClass;
            }
            while (true);
            // Neither pass matched, so the exception message spells out the owner, return type,
            // name and parameter types.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramTypes.length; ) {
                buf.append(paramTypes[i].getName());
                if (++i < paramTypes.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) handle;

    }

    /**
     * Checks fields declared in this type, then searches its interfaces depth first in
     * getInterfaces order.
     */
    private static Field findInheritedField(Class resolvedClass, String name, Class fieldType) {
        Field declaredField = findDeclaredField(resolvedClass, name, fieldType);
        if (declaredField != null) return declaredField;
        Class[] interfaces = resolvedClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field = findInheritedField(interfaces[i], name, fieldType);
                if (field != null) return field;
            }
        }
        return null;
    }

    /**
     * Index 1 starts already resolved to int.class with its text set, so decodeIndex returns early
     * and resolveClass returns int.class directly. The other four entries start as Strings, which
     * marks them unresolved.
     */
    private static void initStatics() {
        LK_ENTRIES[0] = "/@,";
        LK_ENTRIES[1] = int.class;
        LK_STRINGS[1] = "java/lang/Integer";
        LK_ENTRIES[2] = "";
        LK_ENTRIES[3] = "";
        LK_ENTRIES[4] = "";
    }

    /**
     * Same search as findInheritedField, applied to methods with the full signature match of
     * findDeclaredMethod.
     */
    private static Method findInheritedMethod(Class resolvedClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method declaredMethod = findDeclaredMethod(resolvedClass, name, returnType, paramCount, paramTypes);
        if (declaredMethod != null) return declaredMethod;
        Class[] interfaces = resolvedClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * The entry holds the owner id, the field name and the field type id. The type id runs to the
     * end of the text, with no separator after it. Each class in the chain is searched in its
     * declared fields and then its interfaces, and the found Field is cached in LK_ENTRIES.
     */
    private static Field resolveField(long encId) {
        Class ownerClass = null;
        Class fieldType = null;
        int index = decodeIndex(encId);
        Object handle = LK_ENTRIES[index];
        if (handle instanceof String) {
            String func = LK_STRINGS[index];
            int offset = 0;
            int nextOffset = func.indexOf(8, offset);
            ownerClass = resolveClass(Long.parseLong(func.substring(offset, nextOffset), 36));
            offset = nextOffset + 1;
            nextOffset = func.indexOf(8, offset);
            String fieldName = func.substring(offset, nextOffset);
            offset = nextOffset + 1;
            fieldType = resolveClass(Long.parseLong(func.substring(offset), 36));
            Class resolvedClass = ownerClass;
            do {
                Field fld = findDeclaredField(resolvedClass, fieldName, fieldType);
                if (fld != null) {
                    LK_ENTRIES[index] = fld;
                    return fld;
                }
                Class[] interfaces = resolvedClass.getInterfaces();
                if (interfaces != null) {
                    for (int z = 0; z < interfaces.length; z++) {
                        fld = findInheritedField(interfaces[z], fieldName, fieldType);
                        if (fld != null) {
                            LK_ENTRIES[index] = fld;
                            return fld;
                        }
                    }
                }
                Class superClass = resolvedClass.getSuperclass();
                // java.lang.Object is itself searched before this check, so the exception is
                // raised only after the whole chain fails.
                if (resolvedClass.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buf.toString());
                }
                // A null superclass is replaced by the class at the fixed id, and the walk
                // continues from there.
                if (superClass == null)
                    superClass = resolveClass(214271197269049L);
                resolvedClass = superClass;
            }
            while (true);
        }
        return (Field) handle;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Slot 0 holds the call site, built once through linkBootstrap. A LinkageError during linking
     * is stored as well, so every later call throws that same error.
     */
    private static String linkString(int position, long id) {
        LinkCell cell = LinkCell.cells.get(0);

        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(linkBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs exactly (int,long)String, the type stringType gives the site.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(position, id);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the bootstrapType signature.
     * Reflective failures are stored as the LinkageError that failure maps them to.
     */
    private static MethodHandle linkBootstrap() {
        LinkCell cell = LinkCell.cells.get(1);

        if (cell == null) {
            try {
                cell = LinkCell.keep(1, (MethodHandles.lookup().findStatic(HighlightOverlay.class, "", bootstrapType())), null);
            } catch (ReflectiveOperationException ope) {
                cell = LinkCell.keep(1, null, LinkCell.failure(ope));
            } catch (LinkageError err) {
                cell = LinkCell.keep(1, null, err);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Each cell holds either a linked value or the LinkageError that linking raised. cells has
     * four slots, used by indices 0 to 3 in this class.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored for a slot, so threads that race all get
            // the same result back.
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get() {
            // A stored error is thrown on every call, not only the first.
            if (error != null) throw error;
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result is
         * passed through the identity handle for the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the most specific match wins, since
         * later checks overwrite earlier ones: IncompatibleClassChangeError by default, then
         * access, method and field errors.
         */
        static LinkageError failure(ReflectiveOperationException ope) {
            if (ope.getCause() instanceof LinkageError) return (LinkageError) ope.getCause();
            LinkageError err = new IncompatibleClassChangeError(ope.getMessage());
            if (ope instanceof IllegalAccessException) err = new IllegalAccessError(ope.getMessage());
            if (ope instanceof NoSuchMethodException) err = new NoSuchMethodError(ope.getMessage());
            if (ope instanceof NoSuchFieldException) err = new NoSuchFieldError(ope.getMessage());
            err.initCause(ope.getCause() == null ? ope : ope.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodType bootstrapType() {
        // Type of the handle linkString and linkString2 use to build their call sites.
        return MethodType.methodType(CallSite.class, (Class<?>) MethodHandles.Lookup.class, (Class<?>) String.class, (Class<?>) MethodType.class);
    }

    private static MethodType stringType() {
        // (int,long)String, the exact type both string sites are invoked with.
        return MethodType.methodType(String.class, (Class<?>) int.class, (Class<?>) long.class);
    }

    /**
     * Slot 2 caches the handle bootstrapCallSite binds into each new site's first target, with the
     * invokeType signature.
     */
    private static MethodHandle linkBootstrap2() {
        LinkCell cell = LinkCell.cells.get(2);

        if (cell == null) {
            try {
                cell = LinkCell.keep(2, (MethodHandles.lookup().findStatic(HighlightOverlay.class, "", invokeType())), null);
            } catch (ReflectiveOperationException ope) {
                cell = LinkCell.keep(2, null, LinkCell.failure(ope));
            } catch (LinkageError err) {
                cell = LinkCell.keep(2, null, err);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        // Matches bootstrapInvoke's parameters: lookup, site, bType, site type and the collected
        // arguments.
        return MethodType.methodType(Object.class, (Class<?>) MethodHandles.Lookup.class, (Class<?>) MutableCallSite.class, (Class<?>) String.class, (Class<?>) MethodType.class, (Class<?>) Object[].class);
    }

    /**
     * Same as linkString but with its own site in slot 3.
     */
    private static String linkString2(int position, long id) {
        LinkCell cell = LinkCell.cells.get(3);

        if (cell == null) {
            try {
                cell = LinkCell.keep(3, LinkCell.site(linkBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(3, null, err);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(position, id);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }
}
