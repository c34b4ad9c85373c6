/*
 * Holds one member reference (kind, name, descriptor, owner) and, in static state shared by the
 * whole class, links call sites lazily to fields and methods found by reflection. Each siteStringN
 * method takes a CallSite from its own CallLinkage cell, creating it once through bootstrapHandle,
 * and invokes it with an (int, long) pair to get a String. A site built by bootstrap sends its
 * first call, with the arguments packed into an Object array, to the handle from invokeHandle,
 * whose type matches invokeLinked. invokeLinked resolves the member through decodeSlot and the
 * slot arrays, then rebinds the site to a direct handle. The static initializer fills those arrays
 * before any lookup reads them.
 */
package app.linkage;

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

public abstract class MemberReference
{
    /**
     * These eight values equal the JVM opcodes of the same names, 178 through 185. getKind returns
     * whatever int the constructor received, because nothing here checks kind against them.
     */
    public final static int GETSTATIC = 178;

    public final static int PUTSTATIC = 179;

    public final static int GETFIELD = 180;

    public final static int PUTFIELD = 181;

    public final static int INVOKEVIRTUAL = 182;

    public final static int INVOKESPECIAL = 183;

    public final static int INVOKESTATIC = 184;

    public final static int INVOKEINTERFACE = 185;
    
    private int kind;

    private String name;

    private String descriptor;

    private String owner;

    /**
     * This table is shared by every instance and is never synchronized. The static initializer
     * installs an empty four-element array only when the table is still null.
     */
    private static Component2[] handleTable;

    public MemberReference(int kind, String name, String descriptor,
            String owner)
    {
        // Occurrences of one site string are rewritten to another in name and owner before they
        // are stored, but descriptor is kept exactly as passed. A null name or owner fails here
        // with a NullPointerException.
        name = name.replace((siteString0(5431, 337619280014570L)), siteString1(5432, 337619280014570L));
        owner = owner.replace((siteString2(5433, 337619280014570L)), siteString3(5434, 337619280014570L));

        this.kind = kind;
        this.name = name;
        this.descriptor = descriptor;
        this.owner = owner;
    }

    public int getKind()
    {
        return this.kind;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescriptor()
    {
        return this.descriptor;
    }

    public String getOwner()
    {
        return this.owner;
    }

    public boolean matches(MemberReference ref)
    {
        // The comparison is asymmetric. The alternative strings from siteString4 to siteString6
        // are tested only against this reference's fields, never against ref's, so a.matches(b)
        // can differ from b.matches(a). kind must always be equal.
        boolean result = kind == ref.kind && ((name.equals(ref.name)) || name.equals((siteString4(5435, 337619280014570L))))
                && ((descriptor.equals(ref.descriptor)) || descriptor.equals((siteString5(5436, 337619280014570L))))
                && ((owner.equals(ref.owner)) || owner.equals((siteString6(5437, 337619280014570L))));
        return result;
    }

    public static Component2[] getHandleTable()
    {
        return handleTable;
    }

    /**
     * Replaces the shared table for all callers with no copy and no null check, so a later
     * getHandleTable returns this same array.
     */
    public static void setHandleTable(Component2[] c)
    {
        handleTable = c;
    }

    /**
     * Each slot holds a String until it is resolved, and is then overwritten in place by the
     * Class, Field or Method it names. The String check in decodeSlot and in every resolver relies
     * on this.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * Decoded text per slot. A non-null entry means the slot was already decoded, so decodeSlot
     * never decodes it twice.
     */
    private static final String[] strings = new String[5];

    // The top bits of id select the slot, the next six bits the offset and the
    // low 42 bits the XOR masks used to decode the slot's string once.
    private static int decodeSlot(long id)
    {
        // Both arrays have five entries, so an id whose top bits exceed 4 throws
        // ArrayIndexOutOfBoundsException here.
        int slot = (int) (id >>> 46);

        if (strings[slot] != null)
            return slot;

        // Slots already replaced by a Class, Field or Method, and slot 1, which initCache presets
        // to int.class, need no decoding and are returned as they are.
        Object b = resolved[slot];
        if (!(b instanceof String))
            return slot;

        String s = (String) b;
        int offset;
        // The six bits give 0 to 63, and each value has its own case. Only 63 reaches the default
        // branch.
        int keyIndex = (int) ((id >>> 42) & 0x3f);
        switch (keyIndex)
        {
        case 0:
            offset = 57;
            break;
        case 1:
            offset = 60;
            break;
        case 2:
            offset = 9;
            break;
        case 3:
            offset = 12;
            break;
        case 4:
            offset = 38;
            break;
        case 5:
            offset = 19;
            break;
        case 6:
            offset = 27;
            break;
        case 7:
            offset = 61;
            break;
        case 8:
            offset = 13;
            break;
        case 9:
            offset = 3;
            break;
        case 10:
            offset = 24;
            break;
        case 11:
            offset = 55;
            break;
        case 12:
            offset = 6;
            break;
        case 13:
            offset = 37;
            break;
        case 14:
            offset = 11;
            break;
        case 15:
            offset = 31;
            break;
        case 16:
            offset = 40;
            break;
        case 17:
            offset = 10;
            break;
        case 18:
            offset = 26;
            break;
        case 19:
            offset = 44;
            break;
        case 20:
            offset = 17;
            break;
        case 21:
            offset = 63;
            break;
        case 22:
            offset = 7;
            break;
        case 23:
            offset = 14;
            break;
        case 24:
            offset = 30;
            break;
        case 25:
            offset = 48;
            break;
        case 26:
            offset = 43;
            break;
        case 27:
            offset = 59;
            break;
        case 28:
            offset = 20;
            break;
        case 29:
            offset = 2;
            break;
        case 30:
            offset = 0;
            break;
        case 31:
            offset = 45;
            break;
        case 32:
            offset = 46;
            break;
        case 33:
            offset = 25;
            break;
        case 34:
            offset = 5;
            break;
        case 35:
            offset = 4;
            break;
        case 36:
            offset = 16;
            break;
        case 37:
            offset = 49;
            break;
        case 38:
            offset = 28;
            break;
        case 39:
            offset = 62;
            break;
        case 40:
            offset = 52;
            break;
        case 41:
            offset = 32;
            break;
        case 42:
            offset = 41;
            break;
        case 43:
            offset = 39;
            break;
        case 44:
            offset = 18;
            break;
        case 45:
            offset = 15;
            break;
        case 46:
            offset = 23;
            break;
        case 47:
            offset = 34;
            break;
        case 48:
            offset = 8;
            break;
        case 49:
            offset = 50;
            break;
        case 50:
            offset = 51;
            break;
        case 51:
            offset = 58;
            break;
        case 52:
            offset = 53;
            break;
        case 53:
            offset = 36;
            break;
        case 54:
            offset = 35;
            break;
        case 55:
            offset = 42;
            break;
        case 56:
            offset = 22;
            break;
        case 57:
            offset = 47;
            break;
        case 58:
            offset = 33;
            break;
        case 59:
            offset = 29;
            break;
        case 60:
            offset = 1;
            break;
        case 61:
            offset = 56;
            break;
        case 62:
            offset = 54;
            break;
        default:
            offset = 21;
            break;
        }

        // Each of the six 7-bit groups in the low 42 bits is reduced by the offset modulo 128. For
        // example, a group of 5 with offset 9 gives -4, which wraps to 124.
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++)
        {
            int maskVal = (int) ((id >>> (7 * (5 - i))) & 0x7f) - offset;
            if (maskVal < 0)
                maskVal += 128;
            masks[i] = maskVal;
        }

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // The masks repeat every six characters. A zero mask ends decoding at that position
            // and leaves the rest of the string unchanged.
            int maskVal = masks[i % masks.length];
            if (maskVal == 0)
                break;
            chars[i] ^= maskVal;
        }

        // The decoded text goes to strings while resolved[slot] keeps its String, so the resolvers
        // still see the slot as unresolved and read the decoded text from strings.
        strings[slot] = new String(chars);
        return slot;
    }

    /**
     * The arrays resolved and strings are declared above this block, so they already exist when
     * initCache writes to them. Moving this block above those declarations would make initCache
     * fail with a NullPointerException.
     */
    static
    {
        initCache();
        if (getHandleTable() == null)
        {
            Component2[] table = new Component2[4];
            setHandleTable(table);
        }
    }

    private static String siteString0(int i, long l)
    {
        // Cell 0 caches this method's call site. The first caller builds it, and later callers
        // reuse whatever keep installed.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                // The site is built from the bootstrap handle, a lookup for this class, a name and
                // the (int, long)String type. CallLinkage.site rejects any result whose target
                // type differs from that type.
                linked = CallLinkage.keep(
                        0,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                // A linkage failure is stored in the cell as well, so every later call rethrows
                // the same error from get() instead of trying to link again.
                linked = CallLinkage.keep(0, null, e);
            }
        }
        try
        {
            // invokeExact needs the exact (int, long)String shape, so the String cast and the
            // primitive argument types must stay as written or the call throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Cell 1 caches the bootstrap handle that every siteStringN method shares, so the
        // reflective lookup runs at most once while it succeeds.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                        MemberReference.class, (""), bootstrapType()), null);
            } catch (ReflectiveOperationException e)
            {
                // A reflective failure is turned into the matching LinkageError by failure, so
                // get() can rethrow it as an unchecked error.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite is the same parameter shape that bootstrap below
     * declares.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] args0 = new Class<?>[] { Lookup.class, String.class,
                MethodType.class };
        return MethodType.methodType(CallSite.class, args0);
    }

    /**
     * The type every siteStringN call site must have, which is (int, long) returning String.
     */
    private static MethodType stringSiteType()
    {
        Class<?>[] args0 = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, args0);
    }

    private static String siteString1(int i, long l)
    {
        // Same lazy linking as siteString0, but cached in cell 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(
                        2,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString2(int i, long l)
    {
        // Same lazy linking as siteString0, but cached in cell 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(
                        3,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(3, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString3(int i, long l)
    {
        // Same lazy linking as siteString0, but cached in cell 4.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(
                        4,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(4, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString4(int i, long l)
    {
        // Same lazy linking as siteString0, but cached in cell 5.
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(
                        5,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(5, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString5(int i, long l)
    {
        // Same lazy linking as siteString0, but cached in cell 6.
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(
                        6,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(6, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString6(int i, long l)
    {
        // Same lazy linking as siteString0, cached in cell 7, the last string cell, since cell 8
        // belongs to invokeHandle.
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(
                        7,
                        CallLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), (""), stringSiteType()),
                        null);
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(7, null, e);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t)
        {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle invokeHandle()
    {
        // Cell 8 caches the handle that a freshly bootstrapped site calls on its first invocation.
        // It is shared by all such sites.
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = CallLinkage.keep(8, MethodHandles.lookup().findStatic(
                        MemberReference.class, (""), invokeSiteType()), null);
            } catch (ReflectiveOperationException e)
            {
                linked = CallLinkage.keep(8, null, CallLinkage.failure(e));
            } catch (LinkageError e)
            {
                linked = CallLinkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] returning Object is the parameter
     * list of invokeLinked.
     */
    private static MethodType invokeSiteType()
    {
        Class<?>[] args0 = new Class<?>[] { Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, args0);
    }

    // Bootstrap for dynamic call sites: the first call resolves the real member
    private static CallSite bootstrap(Lookup lookup, String desc, MethodType type)
    {
        // A MutableCallSite is used so that invokeLinked can later replace this first target with
        // a direct member handle.
        MutableCallSite site = new MutableCallSite(type);
        try
        {
            // asCollector packs the site's parameterCount arguments into one Object[], and
            // insertArguments pre-binds lookup, site, desc and type as the first four. For a
            // (Object, long)Object site, the handle becomes (Object, Object)Object, and
            // explicitCastArguments then adapts it back to the site type, boxing the long.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, desc, type), type));
            return site;
        } catch (Exception e)
        {
            // The message is the empty literal, then " : ", the descriptor, " : " and the site
            // type, and the original exception is kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(desc).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object invokeLinked(Lookup lookup, MutableCallSite site,
            String desc, MethodType type, Object[] args)
    {
        // The site's last argument must be the long metadata, which arrives boxed by the
        // collector. Any other last argument throws ClassCastException, and sneakyThrow rethrows
        // it.
        long metadata = (Long) args[args.length - 1];
        try
        {
            MethodHandle mh = createHandle(lookup, site, desc, type, metadata);
            // After this rebinding, later calls through the site go straight to the member and no
            // longer reach this method.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The current call is still completed here by spreading the whole array, including the
            // metadata, which the handle from createHandle accepts and ignores.
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without being declared. Callers write
     * throw on the returned value only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable t) throws T
    {
        throw (T) t;
    }

    private static void initCache()
    {
        // Slots 0, 2, 3 and 4 all receive this one String, so decodeSlot treats them as undecoded.
        String s0 = "";
        resolved[0] = s0;
        // Slot 1 starts as int.class with its text already set, so decodeSlot skips it and
        // resolveClass returns the primitive class directly.
        resolved[1] = int.class;
        strings[1] = "java/lang/Integer";
        resolved[2] = s0;
        resolved[3] = s0;
        resolved[4] = s0;
    }

    private static MethodHandle createHandle(Lookup lookup, MutableCallSite site,
            String desc, MethodType type, long metadata)
    {
        // The first character of desc selects the kind of member access
        char op = desc.charAt(0);
        MethodHandle mh = null;
        Field field = null;
        Method method = null;
        try
        {
            // These four characters select field access, covering instance get, instance set,
            // static get and static set. Every other character falls to the method branch.
            if (op == '\u00e3' || op == '\u00e0' || op == '\u00c3'
                    || op == 'T')
            {
                field = resolveField(metadata);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == '\u00e3')
                {
                    mh = lookup.findGetter(cls, name, fieldType);
                }
                else if (op == '\u00e0')
                {
                    mh = lookup.findSetter(cls, name, fieldType);
                }
                else if (op == '\u00c3')
                {
                    mh = lookup.findStaticGetter(cls, name, fieldType);
                }
                else
                {
                    mh = lookup.findStaticSetter(cls, name, fieldType);
                }
            }
            else
            {
                method = resolveMethod(metadata);
                Class cls = method.getDeclaringClass();
                String name = method.getName();
                Class returnType = method.getReturnType();
                Class[] params = method.getParameterTypes();
                MethodType methodType = MethodType.methodType(returnType, params);
                // One character selects findVirtual and one selects findStatic. Any other
                // character, including an unexpected one, goes to findSpecial with the declaring
                // class as the special caller.
                if (op == '\u00d4')
                {
                    mh = lookup.findVirtual(cls, name, methodType);
                }
                else if (op == '\u00a2')
                {
                    mh = lookup.findStatic(cls, name, methodType);
                }
                else
                {
                    mh = lookup.findSpecial(cls, name, methodType, cls);
                }
            }
            // This inserts an ignored long at the last position to match the metadata the site
            // passes. For example, a (Recv, int)void virtual handle on a three-parameter site
            // becomes (Recv, int, long)void.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1,
                    long.class);
        } catch (Exception e)
        {
            // Only the text of the failure is kept: the exception class, the resolved field or
            // method (or " null " if none was resolved yet) and e.toString(). The exception is not
            // attached as a cause.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName());
            message.append(" : ");

            message.append(field != null ? field.toString()
                    : method != null ? method.toString() : " null ");

            message.append(" : ");
            message.append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Method resolveMethod(long id)
    {
        // decodeSlot must run first so that strings[slot] holds the text parsed below.
        int slot = decodeSlot(id);

        Object b = resolved[slot];
        if (b instanceof String)
        {
            // Layout: owner id, name, parameter type ids, return type id; each ends with '\b'
            String s = strings[slot];
            int index = s.indexOf('\b');
            Class<?> ownerClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
            index++;
            int index2 = s.indexOf('\b', index);
            String name = s.substring(index, index2);
            // This counts every '\b' after the one that ends the name, one per type id. For
            // example, three ids after the name give count 3, so paramCount is 2 and the third id
            // is the return type.
            int count = -1;
            int startIndex = index2;
            do
            {
                count++;
                startIndex++;
            } while ((startIndex = s.indexOf('\b', startIndex)) > -1);

            int paramCount = count - 1;
            Class<?>[] paramTypes = new Class<?>[paramCount];
            Class<?> returnType = null;
            int typeStart = index2 + 1;
            // returnType is reassigned on each pass, so after the loop it holds the last id. Only
            // the first paramCount resolved types are stored as parameters.
            for (int i = 0; i < count; i++)
            {
                int typeEnd = s.indexOf('\b', typeStart);
                long typeId = Long.parseLong(s.substring(typeStart, typeEnd), 36);
                returnType = resolveClass(typeId);
                if (i < paramCount)
                    paramTypes[i] = returnType;
                typeStart = typeEnd + 1;
            }

            // The first pass checks only methods declared on the owner and then on each
            // superclass, and stops after java.lang.Object.
            Class<?> currentClass = ownerClass;
            while (true)
            {
                Method method = findDeclaredMethod(currentClass, name, returnType, paramCount, paramTypes);
                if (method != null)
                {
                    resolved[slot] = method;
                    return method;
                }
                // The name test is what ends the walk for ordinary classes, since java.lang.Object
                // is where the superclass chain reaches its top.
                if (currentClass.getName().equals("java.lang.Object"))
                {
                    break;
                }
                // A null superclass, as for an interface or a primitive owner, resolves the class
                // for a fixed id and then gives up on this pass.
                if ((currentClass = currentClass.getSuperclass()) == null)
                {
                    resolveClass(256965948767095L);
                    break;
                }
            }

            // The second pass searches the interfaces of the owner and of each superclass, with
            // findMethod descending into their superinterfaces.
            currentClass = ownerClass;
            while (true)
            {
                Class<?>[] interfaces = currentClass.getInterfaces();
                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        Method method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null)
                        {
                            resolved[slot] = method;
                            return method;
                        }
                    }
                }
                if (currentClass.getName().equals("java.lang.Object"))
                {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                // On a null superclass, the walk continues from the class that resolveClass
                // returns for the fixed id.
                currentClass = (currentClass == null) ? resolveClass(256965948767095L)
                        : currentClass;
            }

            // Reached only when both passes miss. The message lists the owner, return type, name
            // and parameter types, for example "NoSuchMethodException in a.B int f(long, int)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ');
            buffer.append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount)
            {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount)
                {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) b;
    }

    private static Method findMethod(Class<?> cls, String name, Class<?> returnType,
            int paramCount, Class<?>[] params)
    {
        // This is a depth-first search: the class's own declarations come first, then each
        // superinterface recursively. An interface reached through several paths may be searched
        // more than once.
        Method method = findDeclaredMethod(cls, name, returnType, paramCount,
                params);
        if (method != null)
        {
            return method;
        }

        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                method = findMethod(interfaces[i], name, returnType, paramCount,
                        params);
                if (method != null)
                {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType,
            int paramCount, Class<?>[] params)
    {
        // getDeclaredMethods returns its array in no particular order, so if several declared
        // methods matched, whichever comes first wins.
        Method[] methods = cls.getDeclaredMethods();
        methodSearch: for (Method method : methods)
        {
            if (!(method.getName().equals(name)))
            {
                continue;
            }

            // Types are compared by identity, so a subtype or a boxed type never matches. For
            // example, a method returning Integer does not match a requested int.
            if (method.getReturnType() != returnType)
            {
                continue;
            }

            Class<?>[] paramTypes = method.getParameterTypes();
            if (paramTypes.length != paramCount)
            {
                continue;
            }

            for (int i = 0; i < paramCount; i++)
            {
                if (paramTypes[i] != params[i])
                {
                    continue methodSearch;
                }
            }
            return method;
        }
        return null;
    }

    private static Class<?> resolveClass(long id)
    {
        Object result = null;
        // The id must point at a class slot. A slot already holding a Field or Method reaches the
        // cast below and throws ClassCastException.
        int slot = decodeSlot(id);

        Object b = resolved[slot];
        try
        {
            if (b instanceof String)
            {
                String s = strings[slot];
                // This uses the one-argument Class.forName, so it loads through this class's
                // loader and initializes the class. The Class then replaces the String in the
                // slot.
                result = Class.forName(s);
                (resolved)[slot] = result;
            }
            else
            {
                result = b;
            }
        } catch (Exception e)
        {
            // Only the text of the failure survives, because the original exception is not kept as
            // a cause.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) result;
    }

    private static Field resolveField(long id)
    {
        Object result = null;
        int slot = decodeSlot(id);

        Object b = resolved[slot];
        if (b instanceof String)
        {
            // Layout: owner id, name and type id, separated by '\b'
            String s = strings[slot];
            int index = s.indexOf('\b');
            // Unlike methods, the type id is the rest of the text with no terminating '\b', so it
            // is parsed up to the end of the string.
            Class<?> ownerClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
            int index2 = s.indexOf('\b', index + 1);
            String name = s.substring(index + 1, index2);
            long typeId = Long.parseLong(s.substring(index2 + 1), 36);

            Class<?> currentClass = ownerClass;
            Class<?> fieldType = resolveClass(typeId);

            // Each class is checked for its own fields first, then its interfaces recursively,
            // then its superclass. A match anywhere is cached in the slot.
            do
            {
                Field field = findDeclaredField(currentClass, name, fieldType);
                if (field != null)
                {
                    resolved[slot] = field;
                    return field;
                }
                Class<?>[] interfaces = currentClass.getInterfaces();
                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        Class<?> interfaceType = interfaces[i];
                        field = findField(interfaceType, name, fieldType);
                        if (field != null)
                        {
                            resolved[slot] = field;
                            return field;
                        }
                    }
                }

                // The search fails only after java.lang.Object has been checked. The message names
                // the owner, field type and field name.
                if (currentClass.getName().equals("java.lang.Object"))
                {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(ownerClass.getName())
                            .append(' ').append(fieldType.getName()).
                            append(' ').append(name);
                    throw new RuntimeException(buf.toString());
                }
                currentClass = currentClass.getSuperclass();
                // A null superclass is replaced by the class for the fixed id, so the loop can
                // still reach java.lang.Object and end.
                currentClass = (currentClass == null) ? resolveClass(256965948767095L) : currentClass;
            } while (true);
        }
        result = b;
        return (Field) result;
    }

    private static Field findField(Class<?> cls, String name, Class<?> type)
    {
        // This mirrors findMethod: declared fields first, then superinterfaces depth-first,
        // returning null when nothing matches.
        Field field = findDeclaredField(cls, name, type);
        if (field != null)
        {
            return field;
        }

        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                field = findField(interfaces[i], name, type);
                if (field != null)
                {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type)
    {
        // The match needs both the same name and the identical type. The first such field in
        // reflection order is returned.
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields)
        {
            if (!(field.getName().equals(name)))
            {
                continue;
            }

            if (field.getType() != type)
            {
                continue;
            }
            return field;
        }
        return null;
    }

    // Lazily linked call site targets and method handles, one cell each
    private static final class CallLinkage
    {
        /**
         * Cell 0 is siteString0, cell 1 is the bootstrap handle, cells 2 to 7 are siteString1 to
         * siteString6, and cell 8 is invokeHandle. An index of 9 or more throws.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet installs a value only into an empty cell, and the method returns
            // whatever the cell then holds. Threads racing to link therefore all use the first
            // stored value, and the losers' work is discarded.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A cell holding an error rethrows that same error on every access, so a failed link
            // never retries.
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The arguments are the lookup, the name and the MethodType, so arguments[2] below
                // is the expected site type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly. Otherwise the exact
                // invocation in the siteStringN methods would fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e)
            {
                throw e;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The bootstrap must take at least two parameters with a Lookup first.
                // arguments[2] is then treated as the Class the result is converted to.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                // The identity handle for that class checks the bootstrap result against it. A
                // mismatch throws ClassCastException, which is wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e)
            {
                throw e;
            } catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError already present as the cause is returned as it is, without wrapping.
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError according to the exception's type. A
            // ClassNotFoundException, for example, keeps the default.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the original cause when there is one, and otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // Like sneakyThrow, this throws any Throwable unchecked. The return type only lets
            // callers write throw.
            throw (T) thrown;
        }
    }
}
