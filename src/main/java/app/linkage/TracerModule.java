/*
 * Draws, each render tick, the predicted flight path of moving entities as a line strip, coloured
 * by the first enabled highlight rule that matches the entity. Five boolean settings choose which
 * rules are active: onRender filters entities, findTarget picks a rule, and drawTrace steps a
 * drag-and-gravity simulation until a block or living entity is hit or the height drops below
 * -128. The rest of the class links reflective calls lazily: bootstrap builds a MutableCallSite
 * whose first call goes to dispatch, which resolves a Method or Field through resolveMethod or
 * resolveField, relinks the site and invokes it. Resolved members, decoded names and linked
 * handles sit in static arrays shared by every instance, so later calls reuse them.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TracerModule extends Module {
    /**
     * Each rule below is added to the active list only when its matching option is on; see
     * getEnabledFilters for their priority order.
     */
    private final HighlightStyle playerEsp = new HighlightStyle();
    private final PinkHighlight blockEsp = new PinkHighlight();
    /**
     * Rule built from a single group key and a fixed colour; the mob and neutral rules below
     * follow the same pattern with their own group and colour.
     */
    private final ClassFilterColor itemHighlight = new ClassFilterColor(Collections.singleton(LinkedStrings.ITEM_GROUP), new Color(173, 12, 255));
    private final ClassFilterColor mobHighlight = new ClassFilterColor(Collections.singleton(LinkedStrings.MOB_GROUP), new Color(255, 238, 154));
    private final ClassFilterColor neutralHighlight = new ClassFilterColor(Collections.singleton(LinkedStrings.NEUTRAL_GROUP), new Color(255, 255, 255));
    /**
     * Set once in the constructor; addVertex subtracts its interpolated position from every vertex
     * so the path is drawn relative to the view.
     */
    private final Camera camera;

    /**
     * Defaults: players and items start on, blocks, mobs and neutral start off.
     */
    private final BooleanOption playersSetting = BooleanOption.create(this, decodeString0(1897, 287184761791529L), true);

    private final BooleanOption itemsSetting = BooleanOption.create(this, decodeString1(1898, 287184761791529L), true);

    private final BooleanOption blocksSetting = BooleanOption.create(this, decodeString2(1899, 287184761791529L), false);

    private final BooleanOption mobsSetting = BooleanOption.create(this, decodeString3(1900, 287184761791529L), false);

    private final BooleanOption neutralSetting = BooleanOption.create(this, decodeString4(1901, 287184761791529L), false);

    // Per call site: the packed constant first, later the resolved Class, Method or Field
    private static final Object[] resolved = new Object[5];
    // Per call site: the decoded form of the packed constant
    private static final String[] names = new String[5];

    static {
        // Must run before any reflective link, because decodeIndex and the resolve methods read
        // the resolved and names arrays seeded here.
        initCaches();
    }

    public TracerModule() {
        super(Strings.get(1895), -16535661, Category.ACCENT, Strings.get(1896));
        // The reference obtained here is kept for the module's lifetime.
        this.camera = PlayerState.getCamera();
        // Field initializers have already run at this point, so all five options are non-null when
        // registered.
        this.addSettings(this.playersSetting, this.itemsSetting, this.blocksSetting, this.mobsSetting, this.neutralSetting);
    }

    /**
     * Builds a fresh list on each call in the fixed order players, blocks, items, mobs, neutral;
     * each option's getAngle result decides inclusion. findTarget returns the first rule that
     * matches, so an earlier rule wins when several match.
     */
    private List<ColorRule> getEnabledFilters() {
        List<ColorRule> active = new ArrayList<ColorRule>();
        if (this.playersSetting.getAngle()) active.add(this.playerEsp);
        if (this.blocksSetting.getAngle()) active.add(this.blockEsp);
        if (this.itemsSetting.getAngle()) active.add(this.itemHighlight);
        if (this.mobsSetting.getAngle()) active.add(this.mobHighlight);
        if (this.neutralSetting.getAngle()) active.add(this.neutralHighlight);
        return active;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long siteData) {
        char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'G' && kind != 'l' && kind != '\u00ea' && kind != 'V') {
                method = TracerModule.resolveMethod(siteData);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e0') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == '\u00c8') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    // The declaring class is also passed as the special caller, so this lookup
                    // needs private access to it; an access failure lands in the catch below like
                    // any other resolution failure.
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = TracerModule.resolveField(siteData);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'G') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 'l') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == '\u00ea') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The trailing long of the call site only selects the target, the target itself does not take it
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Only the text of e goes into the message, together with the resolved field or method
            // if one was reached, else " null "; e is not attached as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The initial target is dispatch with lookup, site, s and type bound in front and every call
     * argument gathered into one Object[]. For a site typed (Object,long)String the collector
     * gives (Lookup,MutableCallSite,String,MethodType,Object,Object)Object, inserting the four
     * leading values leaves (Object,Object)Object, and explicitCastArguments adapts that to
     * (Object,long)String, boxing the long.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return site;
        } catch (Exception e) {
            // Unlike resolveHandle, the original exception is kept here as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // First call through a site: resolves the real target, relinks the site and invokes it
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] args) {
        try {
            // The site data is the final argument of every call site linked through bootstrap,
            // boxed to Long by the collector, so it is unboxed here before member resolution.
            MethodHandle handle = TracerModule.resolveHandle(lookup, site, s, type, ((Long) args[args.length - 1]).longValue());
            // After this, later calls through the site go straight to the resolved handle and
            // dispatch is no longer involved.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call still has to produce a result, so the collected arguments,
            // including the trailing long that the handle ignores, are spread back into it.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable unchanged, checked or not; the throw keyword
            // only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    @Override
    public void onRender(RenderTickEvent event) {
        for (Object raw2 : PlayerState.getStats().getEntities()) {
            LayoutNode entity = new LayoutNode(raw2);
            if (!entity.hasType(LinkedStrings.TRACE_TYPE)) continue;
            LayoutNode base = new LayoutNode(entity.getRaw());
            LayoutNode model = new LayoutNode(entity.getRaw());
            ColorRule active = this.findTarget(base);
            if (active == null) continue;
            this.drawTrace(model, active);
        }
    }

    /**
     * Returns null for finished entities and for ones whose x and z equal their previous values,
     * so only horizontal movement counts: an entity at x=10, prevX=10, z=5, prevZ=5 that only
     * falls is skipped.
     */
    private ColorRule findTarget(LayoutNode model) {
        if (model.isFinished()) {
            return null;
        }
        if (model.getX() == model.getPrevX() && model.getZ() == model.getPrevZ()) {
            return null;
        }
        for (ColorRule filter : this.getEnabledFilters()) {
            if (!filter.matches(model)) continue;
            return filter;
        }
        return null;
    }

    private void addVertex(double x, double y, double z) {
        // Camera-relative coordinates; without the subtraction the line would be drawn at world
        // coordinates from the view origin.
        GL11.glVertex3d(x - this.camera.getInterpX(), y - this.camera.getInterpY(), z - this.camera.getInterpZ());
    }

    // Simulates the flight path step by step and draws it as a line strip until something is hit
    private void drawTrace(LayoutNode target, ColorRule rule) {
        // Checked again here so drawTrace stays correct even for a node that did not pass through
        // onRender's filter.
        if (!target.hasType(LinkedStrings.TRACE_TYPE)) {
            return;
        }
        VersionedPrefs settings = PlayerState.getSettings();
        ShapeHandle world = PlayerState.getStats();
        Color color = rule.getColor(target.getRaw());
        // A rule may yield no colour for an entity; white is used then.
        if (color == null) {
            color = new Color(255, 255, 255);
        }
        // Matrix push, line width, line smoothing and blending on, texturing and depth test off so
        // the path shows through blocks; every change is undone in reverse after glEnd.
        GL11.glPushMatrix();
        GL11.glLineWidth(1.5f);
        RenderUtil.setGlColor(color);
        GL11.glEnable(2848);
        GL11.glEnable(3042);
        GL11.glDisable(3553);
        GL11.glDisable(2929);
        // GL_LINE_STRIP: each vertex added below joins the previous one. The loop only leaves
        // through break, so glEnd is always reached on normal completion.
        GL11.glBegin(3);
        double x = target.getX();
        double y = target.getY();
        double z = target.getZ();
        double dx = target.getMotionX();
        double dy = target.getMotionY();
        double dz = target.getMotionZ();
        // The strip starts at the entity's current position.
        this.addVertex(x, y, z);
        while (true) {
            float radius = rule.getRadius();
            // Box around the simulated point, radius wide on x and z and rule height tall, used
            // only to collect nearby entities below.
            PointHandle box = PointHandle.ofBox(x - radius, y, z - radius, x + radius, y + rule.getHeight(), z + radius);
            Vec3 from = Vec3.of(x, y, z);
            Vec3 to = Vec3.of(x + dx, y + dy, z + dz);
            // Traces the block path of this step; when it hits, to is clipped to the hit cell so
            // the entity checks below only consider entities before the block.
            RangeHandle blockRange = world.rayTrace(from, to, false, target.hasType(LinkedStrings.SOLID_FLAG), false);
            if (blockRange.isHit()) {
                to = Vec3.of(blockRange.getRangeCell().getX(), blockRange.getRangeCell().getY(), blockRange.getRangeCell().getZ());
            }
            // The box is extended along the step motion and grown by 1 on each axis so entities
            // near the segment are included.
            List entities = world.getEntitiesIn(settings, box.setPoint(dx, dy, dz).expand(1.0, 1.0, 1.0));
            // Zero marks that no entity hit has been accepted yet.
            double closest = 0.0;
            for (Object raw : entities) {
                LayoutNode ent = new LayoutNode(raw);
                if (ent.hasType(LinkedStrings.LIVING_TYPE) && !ent.hasType(LinkedStrings.EXCLUDED_TYPE) && ent.isOnGround() && !ent.equals(settings)) {
                    RangeHandle entityRange = ent.getBoundingBox().expand(0.3, 0.3, 0.3).getPointLine(from, to);
                    if (entityRange.isHit()) {
                        // Keeps the nearest entity hit: with values 4, 6 and 2 in turn, closest
                        // becomes 4, the 6 is skipped and the 2 replaces it. A value of exactly 0
                        // leaves closest at 0, so the next hit is accepted unconditionally.
                        double dist = from.dot(entityRange.getRangeCell());
                        if (!(dist < closest) && closest != 0.0) {
                            continue;
                        }
                        closest = dist;
                        // The entity hit replaces the block result, so the isHit check after the
                        // step ends the trace for entity and block hits alike.
                        entityRange.setRangeFrom(ent);
                        blockRange = entityRange;
                    }
                }
            }
            // The position advances before the stop checks; the hit point itself is never added as
            // a vertex, so the strip ends at the last vertex already drawn.
            x += dx;
            y += dy;
            z += dz;
            if (blockRange.isHit()) {
                blockRange.getRangeCell().getX();
                blockRange.getRangeCell().getY();
                blockRange.getRangeCell().getZ();
                break;
            }
            // Guarantees termination when nothing is hit: in air dy follows dy*0.99-0.05, moving
            // toward -5 per step, and in water dy*0.8-0.05, moving toward -0.25, so y keeps
            // falling past -128.
            if (y < -128.0) {
                break;
            }
            // Drag, stronger in water, then gravity
            dx *= target.isInWater() ? 0.8 : 0.99;
            dy *= target.isInWater() ? 0.8 : 0.99;
            dz *= target.isInWater() ? 0.8 : 0.99;
            dy -= 0.05;
            // The vertex lies one step ahead, which is exactly the end of the segment the next
            // iteration traces.
            this.addVertex(x + dx, y + dy, z + dz);
        }
        GL11.glEnd();
        GL11.glDisable(2848);
        GL11.glDisable(3042);
        GL11.glEnable(3553);
        GL11.glEnable(2929);
        GL11.glPopMatrix();
    }

    /**
     * Seeds all five slots; slot 1 already holds the int primitive class and has its name preset,
     * so decodeIndex returns early for it and resolveClass returns the class without
     * Class.forName. The other slots hold packed strings decoded on first use.
     */
    private static void initCaches() {
        Object[] nArray = resolved;
        nArray[0] = "";
        nArray[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        nArray[2] = "";
        nArray[3] = "";
        nArray[4] = "";
    }

    /**
     * The slot index is siteData's top bits (>>> 46). Nothing is decoded when the slot already has
     * a name or no longer holds a String. Bits 42 to 47 choose an offset from the switch, and six
     * 7-bit fields from the low 42 bits, each minus that offset and wrapped into 0..127, form the
     * key.
     */
    private static int decodeIndex(long siteData) {
        int cell = (int)(siteData >>> 46);
        if (names[cell] != null) return cell;
        if (!(resolved[cell] instanceof String)) return cell;
        int salt = (int)(siteData >>> 42 & 63L);
        int off = switch (salt) {
            case  0 -> 30;
            case  1 -> 36;
            case  2 -> 48;
            case  3 -> 63;
            case  4 -> 51;
            case  5 -> 29;
            case  6 -> 16;
            case  7 -> 38;
            case  8 -> 3;
            case  9 -> 57;
            case 10 -> 45;
            case 11 -> 41;
            case 12 -> 23;
            case 13 -> 54;
            case 14 -> 24;
            case 15 -> 14;
            case 16 -> 22;
            case 17 -> 26;
            case 18 -> 34;
            case 19 -> 50;
            case 20 -> 56;
            case 21 -> 2;
            case 22 -> 43;
            case 23 -> 19;
            case 24 -> 44;
            case 25 -> 25;
            case 26 -> 52;
            case 27 -> 46;
            case 28 -> 60;
            case 29 -> 11;
            case 30 -> 55;
            case 31 -> 28;
            case 32 -> 49;
            case 33 -> 10;
            case 34 -> 21;
            case 35 -> 1;
            case 36 -> 5;
            case 37 -> 20;
            case 38 -> 58;
            case 39 -> 32;
            case 40 -> 7;
            case 41 -> 42;
            case 42 -> 35;
            case 43 -> 9;
            case 44 -> 53;
            case 45 -> 12;
            case 46 -> 17;
            case 47 -> 0;
            case 48 -> 40;
            case 49 -> 31;
            case 50 -> 8;
            case 51 -> 59;
            case 52 -> 33;
            case 53 -> 4;
            case 54 -> 47;
            case 55 -> 18;
            case 56 -> 62;
            case 57 -> 37;
            case 58 -> 13;
            case 59 -> 15;
            case 60 -> 27;
            case 61 -> 39;
            case 62 -> 6;
            default -> 61;
        };
        int[] key = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Example with invented values: a field of 10 and an offset of 30 give -20, which
            // wraps to 108.
            int c = (int)(siteData >>> 7 * (5 - i) & 127L) - off;
            if (c < 0) {
                c += 128;
            }
            key[i] = c;
        }
        char[] chars = ((String)resolved[cell]).toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            // Characters are XORed with the key cyclically; a zero key entry stops decoding and
            // leaves the remaining characters as they are.
            int k = key[j % key.length];
            if (k == 0) break;
            int n = j;
            chars[n] = (char)(chars[n] ^ k);
        }
        // The decoded text is cached in names while resolved still holds the packed string, until
        // a resolve method replaces it with the member or class.
        names[cell] = new String(chars);
        return cell;
    }

    /**
     * The decoded text is a base-36 class id, a separator char 8, the method name, then type ids
     * each followed by a separator, the last being the return type. For "a\bfoo\bx\by\bz\b" the
     * counting loop finds three type entries, so x and y are the parameters and z the return type.
     * Each id is resolved through resolveClass in its own slot.
     */
    private static Method resolveMethod(long siteData) {
        int cell = TracerModule.decodeIndex(siteData);
        Object obj = resolved[cell];
        if (obj instanceof String) {
            String packed = names[cell];
            int p = packed.indexOf(8);
            Class declaringClass = TracerModule.resolveClass(Long.parseLong(packed.substring(0, p), 36));
            int p2 = p + 1;
            int p3 = packed.indexOf(8, p2);
            String name = packed.substring(p2, p3);
            int nbOfNParams = -1;
            int pTmp = p3;
            do {
                ++nbOfNParams;
                ++pTmp;
            } while ((pTmp = packed.indexOf(8, pTmp)) > -1);
            int nbOfParams = nbOfNParams - 1;
            Class[] paramsClasses = new Class[nbOfParams];
            Class returnType = null;
            p = p3 + 1;
            for (int i = 0; i < nbOfNParams; ++i) {
                p3 = packed.indexOf(8, p);
                returnType = TracerModule.resolveClass(Long.parseLong(packed.substring(p, p3), 36));
                if (i < nbOfParams) {
                    paramsClasses[i] = returnType;
                }
                p = p3 + 1;
            }
            // First search: methods declared on the class itself and each superclass up to Object;
            // exact return and parameter types are required.
            Class superClass = declaringClass;
            while (true) {
                Method m;
                if ((m = TracerModule.findDeclaredMethod(superClass, name, returnType, nbOfParams, paramsClasses)) != null) {
                    resolved[cell] = m;
                    return m;
                }
                if (superClass.getName().equals("java.lang.Object")) break;
                if ((superClass = superClass.getSuperclass()) == null) {
                    TracerModule.resolveClass(268572699584545L);
                    break;
                }
            }
            // Second search: the interfaces of each class in the chain, each walked depth-first
            // through its superinterfaces.
            superClass = declaringClass;
            while (true) {
                Class[] interfaces;
                if ((interfaces = superClass.getInterfaces()) != null) {
                    int i = 0;
                    while (i < interfaces.length) {
                        Method m;
                        if ((m = TracerModule.findInheritedMethod(interfaces[i], name, returnType, nbOfParams, paramsClasses)) != null) {
                            resolved[cell] = m;
                            return m;
                        }
                        ++i;
                    }
                }
                if (superClass.getName().equals("java.lang.Object")) break;
                superClass = superClass.getSuperclass();
                if (superClass == null) {
                    superClass = TracerModule.resolveClass(268572699584545L);
                }
            }
            // Neither search matched; the message lists the declaring class, return type, name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < nbOfParams) {
                sb.append(paramsClasses[i].getName());
                if (++i >= nbOfParams) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)obj;
    }

    /**
     * The decoded text is class id, separator, field name, separator, type id, with no trailing
     * separator, so the type id runs to the end of the string. Each class in the chain is checked
     * for a declared field, then through its interfaces, before moving to the superclass; reaching
     * Object without a match throws.
     */
    private static Field resolveField(long siteData) {
        int cell = TracerModule.decodeIndex(siteData);
        Object obj = resolved[cell];
        if (obj instanceof String) {
            String packed = names[cell];
            int p = packed.indexOf(8);
            Class cls = TracerModule.resolveClass(Long.parseLong(packed.substring(0, p), 36));
            int p2 = p + 1;
            int p3 = packed.indexOf(8, p2);
            String name = packed.substring(p2, p3);
            Class type = TracerModule.resolveClass(Long.parseLong(packed.substring(p3 + 1), 36));
            Class superClass = cls;
            while (true) {
                Field f;
                if ((f = TracerModule.findDeclaredField(superClass, name, type)) != null) {
                    resolved[cell] = f;
                    return f;
                }
                Class[] interfaces = superClass.getInterfaces();
                if (interfaces != null) {
                    int i = 0;
                    while (i < interfaces.length) {
                        if ((f = TracerModule.findInheritedField(interfaces[i], name, type)) != null) {
                            resolved[cell] = f;
                            return f;
                        }
                        ++i;
                    }
                }
                if (superClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                superClass = superClass.getSuperclass();
                if (superClass == null) {
                    superClass = TracerModule.resolveClass(268572699584545L);
                }
            }
        }
        return (Field)obj;
    }

    /**
     * Loads the class by its decoded name on first use and caches the Class in place of the packed
     * string; any failure becomes a RuntimeException carrying only the exception text.
     */
    private static Class resolveClass(long siteData) {
        int cell = TracerModule.decodeIndex(siteData);
        Object obj = resolved[cell];
        Class cls;
        try {
            if (obj instanceof String) {
                cls = Class.forName(names[cell]);
                resolved[cell] = cls;
                return cls;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class)obj;
        return cls;
    }

    /**
     * Types are compared by identity, so a field whose type is a subtype or supertype of the
     * requested one does not match; the first match in reflection order wins.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first: the owner's own fields first, then each superinterface in declaration order.
     */
    private static Field findInheritedField(Class owner, String name, Class type) {
        Field f;
        Field field;
        if ((field = TracerModule.findDeclaredField(owner, name, type)) != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                if ((f = TracerModule.findInheritedField(interfaces[i], name, type)) != null) {
                    return f;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * A match needs the same name, the identical return type and the identical parameter types in
     * order; the first such method in reflection order is returned.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int nbOfParams, Class[] paramsClasses) {
        int i = 0;
        Method[] declaredMethods = owner.getDeclaredMethods();
        while (i < declaredMethods.length) {
            Method[] methods = declaredMethods;
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Method declaredMethods2;
                Class[] params = (declaredMethods2 = methods[i]).getParameterTypes();
                if (params.length == nbOfParams) {
                    int j = 0;
                    while (true) {
                        if (j >= nbOfParams) {
                            return declaredMethods2;
                        }
                        if (params[j] != paramsClasses[j]) break;
                        ++j;
                    }
                }
            }
            ++i;
        }
        return null;
    }

    /**
     * Depth-first over the interface and its superinterfaces, in the same way as
     * findInheritedField.
     */
    private static Method findInheritedMethod(Class interfaceObj, String name, Class returnType, int params, Class[] paramTypes) {
        Method m;
        if ((m = TracerModule.findDeclaredMethod(interfaceObj, name, returnType, params, paramTypes)) != null) {
            return m;
        }
        Class[] interfaces = interfaceObj.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                if ((m = TracerModule.findInheritedMethod(interfaces[i], name, returnType, params, paramTypes)) != null) {
                    return m;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * The generic cast is erased, so any Throwable, checked or not, leaves unwrapped; the declared
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On first use the call site for cell 0 is linked through the shared bootstrap handle, and
     * either the site or the LinkageError is cached, so a failed link rethrows the same error on
     * later calls without retrying. invokeExact needs exactly (int,long)String, which the
     * parameter types and the String cast supply.
     */
    private static String decodeString0(int index, long siteData) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, siteData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by the five decodeString sites; reflective lookup failures are mapped to a
     * LinkageError by failure and cached like any other link error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TracerModule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type: the parameter list Linkage.site passes to the bootstrap handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Every decodeString site is linked with this type, and Linkage.site rejects a site whose
        // target type differs.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decodeString0, using its own cell 2; decodeString2 to decodeString4 use cells
     * 3 to 5.
     */
    private static String decodeString1(int index, long siteData) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, siteData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString2(int index, long siteData) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, siteData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString3(int index, long siteData) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, siteData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString4(int index, long siteData) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, siteData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 holds the handle bootstrap wraps as the first target of each MutableCallSite; its
     * type must equal dispatchType for the lookup to succeed.
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(TracerModule.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        // Matches dispatch's parameters: the four values bound by bootstrap, then the collected
        // call arguments.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; the seven cells are indexed
     * 0 to 6 by the methods above.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first result for a cell, so when threads race every caller
         * gets the stored winner, which may not be the value passed in.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls bootstrap with lookup, name and type, then requires a CallSite whose target type
         * equals the requested type in args[2]. Errors pass through unchanged; any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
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

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError to match the exception type, and the original cause, or the exception
         * itself when it has none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same erased-cast pattern as rethrow, used by the decodeString methods to pass failures
         * from the linked site unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
