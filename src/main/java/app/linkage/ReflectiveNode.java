/*
 * Holds one named value node that is bound to a target object and can have a parent node, an
 * owner, listeners and a callback, and it moves its value to and from a Gson JsonObject. On
 * construction it adds itself to one of two lists on AppController2.instance. Subclasses supply
 * the value through getAngle, setText and setValue; applyJson and the change methods then notify
 * listeners in the order they were added. The static part keeps a five-slot cache that turns
 * packed long keys into Class, Method and Field objects. It also builds self-relinking
 * MutableCallSite targets from those members, and lazily links eleven CallLinkage cells whose call
 * sites produce the JSON keys, the separator and the encoding prefix.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class ReflectiveNode<K, C extends Event> implements Named {
    /**
     * Raw-typed parent. getRoot reads only its name field, so one level of nesting shows up in the
     * stored path.
     */
    private ReflectiveNode parent;
    private final Object  target;
    
    private final String  name; 
    private C            owner;
    private Callback      callback;
    private boolean       flagged;
    private K             key;
    private boolean       enabled = true, encoded = false;
    private boolean       hidden = false;
    private State         state;
    /**
     * Notified in insertion order by getPointer and getHoverColor. The ArrayList has no
     * synchronization, and the same listener may be added more than once.
     */
    private List<Listener> listeners = new ArrayList<>();

    private static int[] lookupTable;
    /**
     * Each slot holds either a placeholder String, meaning it is not yet resolved, or the resolved
     * Class, Method or Field. The resolvers tell these apart with instanceof String and overwrite
     * the slot once resolution succeeds.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Parallel to cache. A slot is filled with the decoded text the first time decodeIndex sees
     * it, and a non-null slot is never decoded again.
     */
    private static final String[] cachedNames = new String[5];
    static {
        // Must run before any resolver, because decodeIndex and the resolvers read the cache slots
        // that this fills.
        initNames();
        if (getScale() != null) setLookupTable(new int[5]);
    }

    /**
     * A null target is never registered. A Registry target goes to the registry settings list, a
     * Module target goes to neither list, and any other target goes to the general settings list.
     */
    public ReflectiveNode(Object target, String name, C owner) {
        this.target = target;
        this.name = name;
        this.owner = owner;
        if (target != null) {
            if (target instanceof Registry) {
                // AppController2.instance must already exist when a node with a non-null target is
                // built, or this line throws.
                AppController2.instance.getRegistrySettings().add(this);
            } else if (!(target instanceof Module)) {
                AppController2.instance.getSettings().add(this);
            }
        }
    }

    /**
     * Maps a packed key to a Class through its cache slot. The first call for a slot loads the
     * class by its decoded name and stores it, and later calls cast the stored entry. Any loading
     * failure is rethrown as a RuntimeException that carries only the original's toString.
     */
    private static Class resolveClass(long data) {Object span=null;
        
        
        // Makes sure cachedNames holds the decoded text before the slot is read.
        int idx = decodeIndex(data);
        Object ref = cache[idx];
        Class cls;
        try {
            if (ref instanceof String) {
                cls = Class.forName(cachedNames[idx]);
                cache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) ref;
    }

    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    
    public void setKey(K k) {
        key = k;
    }

    
    /**
     * Returns the owner passed to the constructor or to setOwner, not the enabled flag.
     */
    public C isEnabled() {
        return owner;
    }

    
    /**
     * Returns the enabled flag set by setEnabled, which starts as true.
     */
    public boolean getFillColor() {
        return enabled;
    }

    /**
     * Slot 1 is already resolved to int.class, so resolveClass returns it without loading
     * anything. The other four slots start as placeholder strings.
     */
    private static void initNames() {
        Object[] objects = ReflectiveNode.cache;
        objects[0] = "";
        objects[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        objects[3] = "";
        objects[4] = "";
        objects[2] = "";
    }

    /**
     * Depth-first search: first the declared methods of cls itself, then each direct
     * superinterface recursively in getInterfaces order. The first match wins, and null means
     * nothing matched anywhere in that tree.
     */
    private static Method findMethodInInterfaces(Class cls, 
           String name, Class returnType, int length, 
           Class[] paramTypes) {
        Method method = findMethod(cls, name, returnType, length, 
           paramTypes);
        if (method != null) return method;
        Class[] interfaceArray = cls.getInterfaces();
        if (interfaceArray != null) {
            for (int i = 0 ;
                 i < interfaceArray.length ; i++)
               if ((method = findMethodInInterfaces(interfaceArray[i], name, 
                  returnType, length, paramTypes)) != null) return method;
        }
        return null;
    }

    /**
     * Same depth-first walk as findMethodInInterfaces, but for declared fields whose name and type
     * match exactly.
     */
    private static Field findFieldInInterfaces(Class cls, String 
           name, Class type) {
        Field field = findField(cls, name, type);
        if (field != null) return field;
        Class[] interfaceArray = cls.getInterfaces();
        if (interfaceArray != null) {
            for (int i = 0 ;
                 i < interfaceArray.length ; i++)
               if ((field = findFieldInInterfaces(interfaceArray[i], 
                  name, type)) != null) return field;
        }
        return null;
    }

    
    /**
     * Sets whether toJson and applyJson use the prefixed base64 form, and returns this for
     * chaining. The cast to T is unchecked, so a wrong T fails only at the caller's assignment.
     */
    public <T> T setSelected(boolean enc) {
        encoded = enc;
        return (T) this;
    }

    /**
     * Always writes the path from getRoot under the first key. The value member is written only
     * when getAngle is non-null, so a null value produces an object with the name alone.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(decodeString0(2157, 348781080671914L), getRoot());
        if (getAngle() != null) {
            String property = decodeString1(2158, 348781080671914L); 
            String stringValue = getAngle().toString();
            if (encoded) {
                // The encoded form is the prefix string followed by the base64 of the plain text.
                // applyJson only reverses this when the stored text starts with that prefix.
                stringValue = decodeString2(2159, 348781080671914L) + Codec.base64Encode(stringValue);
            }
            json.addProperty(property, stringValue);
        }
        return json;
    }

    
    public abstract void setText(String text);

    
    public abstract void setValue(K o);

    public static void setLookupTable(int[] table) {
        lookupTable = table;
    }

    
    /**
     * Returns the flagged field. getHoverColor reads the same field to decide whether to call
     * beginBusy.
     */
    public boolean reset() {
        return flagged;
    }

    /**
     * Entry format in cachedNames: a base-36 class key, the method name, then one base-36 type key
     * per parameter and a final one for the return type, each followed by char 8. The first search
     * walks cls and its superclasses, the second walks the interfaces of each of them, and a found
     * method replaces the cache slot.
     */
    private static Method resolveMethod(long data) {
        int idx = decodeIndex(data);
        Object ref = cache[idx];
        if (ref instanceof String) {
            String s = cachedNames[idx];
            int sep = s.indexOf(8);
            // Each type key is itself a packed long, so resolving a method first resolves its
            // classes through their own cache slots.
            Class cls = resolveClass(Long.parseLong(s.substring(0, sep), 36));
            int nameSep = s.indexOf(8, ++sep);
            String name = s.substring(sep, nameSep);
            // count the type entries after the name: parameters followed by the return type
            int next = nameSep;
            // Counts the separators after the name. For "C␈m␈P␈R␈" that count is 2, which gives
            // one parameter P and return type R.
            int count = -1;
            do {
                count++;
                next++;
            } while ((next = s.indexOf(8, next)) > -1);
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            nameSep++;
            for (int i = 0; i < count; i++) {
                int end = s.indexOf(8, nameSep);
                // The last key parsed stays in returnType. The earlier ones also go into
                // paramTypes, which is sized count - 1.
                returnType = resolveClass(Long.parseLong(s.substring(nameSep, end), 36));
                if (i < paramTypes.length) paramTypes[i] = returnType;
                nameSep = end + 1;
            }
            Class searchCls = cls;
            for (;;) {
                Method m = findMethod(searchCls, name, returnType, paramTypes.length, paramTypes);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                // Compared by name, so the superclass walk stops after java.lang.Object has been
                // searched.
                if (searchCls.getName().equals("java.lang.Object"))
                   break;
                searchCls = searchCls.getSuperclass();
                // A null superclass means cls is an interface or a primitive. A fixed class key is
                // resolved and the superclass walk ends there.
                if (searchCls == null) {
                    resolveClass(266935087523557L);
                    break;
                }
            }
            Class ifaceCls = cls;
            for (;;) {
                Class[] ifaces = ifaceCls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0 ;
                         i < ifaces.length ; i++) {
                        Method m = findMethodInInterfaces(ifaces[i], name, returnType,
                                paramTypes.length, paramTypes);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                }
                if (ifaceCls.getName().equals("java.lang.Object")) break;
                ifaceCls = ifaceCls.getSuperclass();
                // When the chain runs out, the interface walk continues from the class behind the
                // fixed key instead of stopping.
                if (ifaceCls == null) ifaceCls = resolveClass(266935087523557L);
            }
            
            // Reached only when neither walk found the method. The message lists the declaring
            // class, return type, name and parameter types in the order they were parsed.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName())
                  .append(' ').append(name).append('(');
            for (int i = 0 ; i < paramTypes.length ; i++)
               
               {buffer.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length)
                   buffer.append(", ");}
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) ref;
    }

    
    public boolean isDirty() {
        return hidden;
    }

    
    /**
     * Returns the State set by setState. The listener list itself is never exposed.
     */
    public State getListeners() {
        return state;
    }

    
    public K getX() {
        return key;
    }

    
    public Callback getY() {
        return callback;
    }

    
    public void setFlagged(boolean b) {
        flagged = b;
    }

    /**
     * Entry format: a base-36 class key, char 8, the field name, char 8, then a base-36 type key
     * running to the end of the string. At each level the class's own fields are tried before its
     * interfaces, and then the search moves to the superclass.
     */
    private static Field resolveField(long data) {
        int idx = decodeIndex(data);
        Object ref = cache[idx];
        if (ref instanceof String) {
            String s = cachedNames[idx];
            int sep = s.indexOf(8);
            Class cls = resolveClass(Long.parseLong(s.substring(0, sep), 36));
            int nameSep = s.indexOf(8, ++sep);
            String name = s.substring(sep, nameSep);
            Class type = resolveClass(Long.parseLong(s.substring(nameSep + 1), 36));
            Class originalCls = cls;
            for (;;) {
                Field f = findField(cls, name, type);
                if (f != null) {
                    cache[idx] = f;
                    return f;
                }
                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findFieldInInterfaces(ifaces[i], name, type);
                        if (f != null) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }
                // Checked after java.lang.Object's own fields and interfaces have been searched,
                // so Object is covered before the error is thrown. The message names the class
                // where the search began.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(originalCls.getName()).append(' ').append(type.getName())
                          .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(266935087523557L);
                }
            }
        }
        return (Field) ref;
    }

    /**
     * First call through a site built by bootstrapCallSite. The trailing argument is the packed
     * long that selects the member. The site is relinked to the resolved handle so later calls
     * skip resolution, and this call is completed by spreading the collected arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, 
           String info, MethodType type, Object[] arguments) {
        try {
            long data = (Long) arguments[arguments.length - 1];
            MethodHandle handle = resolveHandle(caller, site, info, type, data);
            // explicitCastArguments adapts the handle to the exact call-site type so setTarget
            // accepts it.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length)
                         .invoke(arguments);
        } catch (Throwable t) {
            // Any failure, checked or not, reaches the caller unchanged and is not wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Only fields declared directly on cls are checked, and the type must be the identical Class
     * object, not a subtype.
     */
    private static Field findField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type)
               return f;
        }
        return null;
    }

    /**
     * The initial target collects every call argument into an Object[]. It puts caller, site, name
     * and type in front, so the first invocation lands in bootstrapInvoke, which then replaces
     * this target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String 
           name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(invokeBootstrapHandle()
                     .asCollector(Object[].class, type.parameterCount()), 0, 
                                           caller, site, name, type), type));
        } catch (Exception e) {
            throw new RuntimeException(
                "" + " : " + name + " : " + type.toString(), 
                e);
        }
        return site;
    }

    // Decodes the cached name at the index held in the top bits of data, once per index.
    private static int decodeIndex(long data) {
        int idx = (int)(data >>> 46);
        if (cachedNames[idx] != null) return idx;
        Object obj = cache[idx];
        // An already resolved Class, Method or Field has nothing to decode.
        if (!(obj instanceof String)) return idx;
        int shift = 0;
        switch ((int) (data >>> 42 & 63L)) {
            case 0: shift = 8;
                                  break;
            case 1: shift = 59;
                                  break;
            case 2: shift = 13;
                                  break;
            case 3: shift = 23;
                                  break;
            case 4: shift = 18;
                                  break;
            case 5: shift = 3;
                                  break;
            case 6: shift = 60;
                                  break;
            case 7: shift = 57;
                                  break;
            case 8: shift = 29;
                                  break;
            case 9: shift = 43;
                                  break;
            case 10: shift = 33;
                                  break;
            case 11: shift = 7;
                                  break;
            case 12: shift = 36;
                                  break;
            case 13: shift = 27;
                                  break;
            case 14: shift = 2;
                                  break;
            case 15: shift = 58;
                                  break;
            case 16: shift = 44;
                                  break;
            case 17: shift = 21;
                                  break;
            case 18: shift = 37;
                                  break;
            case 19: shift = 61;
                                  break;
            case 20: shift = 0;
                                  break;
            case 21: shift = 45;
                                  break;
            case 22: shift = 16;
                                  break;
            case 23: shift = 5;
                                  break;
            case 24: shift = 51;
                                  break;
            case 25: shift = 12;
                                  break;
            case 26: shift = 6;
                                  break;
            case 27: shift = 52;
                                  break;
            case 28: shift = 63;
                                  break;
            case 29: shift = 56;
                                  break;
            case 30: shift = 26;
                                  break;
            case 31: shift = 9;
                                  break;
            case 32: shift = 47;
                                  break;
            case 33: shift = 50;
                                  break;
            case 34: shift = 1;
                                  break;
            case 35: shift = 62;
                                  break;
            case 36: shift = 14;
                                  break;
            case 37: shift = 35;
                                  break;
            case 38: shift = 30;
                                  break;
            case 39: shift = 32;
                                  break;
            case 40: shift = 20;
                                  break;
            case 41: shift = 54;
                                  break;
            case 42: shift = 55;
                                  break;
            case 43: shift = 22;
                                  break;
            case 44: shift = 4;
                                  break;
            case 45: shift = 49;
                                  break;
            case 46: shift = 15;
                                  break;
            case 47: shift = 48;
                                  break;
            case 48: shift = 19;
                                  break;
            case 49: shift = 10;
                                  break;
            case 50: shift = 17;
                                  break;
            case 51: shift = 46;
                                  break;
            case 52: shift = 42;
                                  break;
            case 53: shift = 24;
                                  break;
            case 54: shift = 25;
                                  break;
            case 55: shift = 38;
                                  break;
            case 56: shift = 11;
                                  break;
            case 57: shift = 41;
                                  break;
            case 58: shift = 40;
                                  break;
            case 59: shift = 53;
                                  break;
            case 60: shift = 28;
                                  break;
            case 61: shift = 31;
                                  break;
            case 62: shift = 34;
                                  break;
            default:                   shift = 39;
                                  break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) ((data >>> (7 * (5 - i))) & 127L) - shift;
            // Wraps the subtraction modulo 128. A group of 5 with a shift of 8 gives -3, which
            // becomes 125.
            if (part < 0) part += 128;
            keys[i] = part;
        }
        char[] chars = ((String) obj).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The keys repeat every six characters. A zero key stops the loop, and the remaining
            // characters are kept as they are.
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= (char) k;
        }
        cachedNames[idx] = new String(chars);
        return idx;
    }

    // The first character of info selects a field accessor kind; anything else is a method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, 
           String info, MethodType type, long data) {
        char op = (char) (info.charAt(0));
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (op == '\u00ca' || op == '\u00f6' || op == '\u00c9'
                   || op == '\u0064') {
                field = resolveField(data);
                Class decl = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == '\u00ca') mh = caller.findGetter(decl, name, fieldType);
                else if (op == '\u00f6') mh = caller.findSetter(decl, name, fieldType);
                else if (op == '\u00c9') mh = caller.findStaticGetter(decl, name, fieldType);
                else mh = caller.findStaticSetter(decl, name, fieldType);
            } else {
                method = resolveMethod(data);
                Class decl = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(),
                    method.getParameterTypes());
                if (op == '\u0042') mh = caller.findVirtual(decl, name, mt);
                else if (op == '\u00d9') mh = caller.findStatic(decl, name, mt);
                else mh = caller.findSpecial(decl, name, mt, decl);
            }
            // The resolved member's handle has no trailing long, so one is added as an ignored
            // last parameter to match the call-site type.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved, and the cause
            // text. The original exception is not attached as a cause.
            StringBuilder bld = new StringBuilder();
            bld.append(e.getClass().getName()).append(" : ").append(
                (field != null) ? field.toString() : (method != null) ? method.toString() : " null ")
                  .append(" : ").append(e.toString());
            throw new RuntimeException(bld.toString());
        }
    }

    /**
     * Matches on name, identical return type, parameter count and identical parameter types in
     * order. Only methods declared directly on cls are examined, and the first match in
     * getDeclaredMethods order is returned.
     */
    private static Method findMethod(Class cls, String name, Class returnType, 
           int params, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mp = m.getParameterTypes();
                if (mp.length == params) {
                    boolean match = true;
                    for (int i = 0; i < params; i++) {
                        if (mp[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    
    /**
     * No duplicate check, so adding the same listener twice makes it fire twice per change.
     */
    public void addListener(Listener n) {
        listeners.add(n);
    }

    
    /**
     * The stored name must match getRoot ignoring case, and only then is the value applied and
     * true returned. The name member must be present, because Gson returns null for an absent
     * member and the call would fail. A missing value member is applied as an empty string.
     */
    public boolean applyJson(JsonObject json) {
        if (json.get(decodeString3(2160, 348781080671914L)).getAsString().equalsIgnoreCase(getRoot())) {
            
            String stringValue = "";
            if (json.has(decodeString4(2161, 348781080671914L)))
               stringValue = json.get(decodeString5(2162, 348781080671914L)).getAsString();
            if (encoded && stringValue.startsWith(decodeString6(2163, 348781080671914L))) {
                // Takes the part after the first split point as the base64 text. A prefixed value
                // with nothing after the separator would leave no element 1.
                stringValue = Codec.base64Decode(stringValue.split(decodeString7(2164, 348781080671914L))[1]);
            }
            setText(stringValue);
            // Only listeners are notified here. The callback and beginBusy are reached only
            // through getHoverColor.
            getPointer();
            return true;
        }
        return false;
    }

    
    public Object getTarget() {
        return target;
    }

    
    /**
     * Sets the parent node, which getRoot uses to build the stored path.
     */
    public void setStyleObject(ReflectiveNode o) {
        parent = o;
    }

    
    protected void setOwner(C c) {
        owner = c;
    }

    
    /**
     * Writes the hidden field that isDirty returns.
     */
    public void setVisible(boolean b) {
        hidden = b;
    }

    
    public void setState(State f) {
        state = f;
    }

    
    public void setCallback(Callback c) {
        callback = c;
    }

    
    /**
     * Notifies listeners only. getHoverColor does the same and also calls the callback.
     */
    public void getPointer() {
        for (Listener n : listeners) {
            n.onChanged();
        }
    }

    
    /**
     * Returns the parent reference, just like getParentNode. No new node is created.
     */
    public ReflectiveNode copy() {
        return parent;
    }

    @Override
    public ReflectiveNode getParentNode() {
        return parent;
    }

    
    /**
     * Pushes the value last given to setKey back through the subclass's setValue, which may be
     * null if setKey was never called.
     */
    public void isSelected() {
        setValue(getX());
    }

    
    public String getRoot() {
        // Only the direct parent's own name is used, not its full path, so with nesting a
        // grandparent's name is left out.
        return parent != null ? parent.name + decodeString8(2156, 348781080671914L) + name : name;
    }

    
    /**
     * Skips beginBusy when flagged is set. Listeners are notified before the callback, and the
     * callback is optional.
     */
    public void getHoverColor() {
        if (!flagged) AppController2.instance.beginBusy();
        for (Listener n : listeners) n.onChanged();
        if (callback != null) callback.onChanged(this);
    }

    public static int[] getScale() {
        return lookupTable;
    }

    
    public abstract K getAngle();

    
    @Override
    public String describe() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * The unchecked generic cast lets any Throwable escape without being declared. The declared
     * RuntimeException return exists only so callers can write throw, and it is never actually
     * returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once, to a call site of type (int, long) String built by the site bootstrap,
     * and then invokes it with the given pair. A linkage failure is cached too, so every later
     * call rethrows that same error.
     */
    private static String decodeString0(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to the static site bootstrap with type (Lookup, String, MethodType)
     * CallSite. The decodeString methods all share it, and a lookup failure is turned into a
     * LinkageError that is cached.
     */
    private static MethodHandle callSiteBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveNode.class,
                         "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Same pattern as decodeString0, but uses cell 2.
     */
    private static String decodeString1(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, but uses cell 3. toJson uses its result as the encoding
     * prefix.
     */
    private static String decodeString2(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4 holds the handle to the static method with the invokeBootstrapType signature.
     * bootstrapCallSite binds it as the first target of every site it builds.
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(ReflectiveNode.class,
                         "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(4, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                        MethodType.class, Object[].class });
    }

    /**
     * Same pattern as decodeString0, but uses cell 5.
     */
    private static String decodeString3(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, but uses cell 6.
     */
    private static String decodeString4(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, but uses cell 7.
     */
    private static String decodeString5(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, but uses cell 8.
     */
    private static String decodeString6(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, but uses cell 9. applyJson splits the encoded value on its
     * result.
     */
    private static String decodeString7(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decodeString0, but uses cell 10. getRoot places its result between the
     * parent and child names.
     */
    private static String decodeString8(int n, long seed) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(callSiteBootstrapHandle(),
                    MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {
                      int.class, long.class
                    })), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Holds one write-once link result per cell: either a linked value or the LinkageError that
     * linking raised. There are eleven cells, which cover the nine string sites and the two
     * bootstrap handles.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(11);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored. A thread that loses the race gets the
         * winner's cell back, so all threads share one site or one error.
         */
        static CallLinkage keep(int indy, Object value, LinkageError error) {
            cells.compareAndSet(indy, null, new CallLinkage(value, error));
            return cells.get(indy);
        }

        /**
         * Rethrows the same cached error object on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args is (lookup, name, type), so args[2] is the requested MethodType. The bootstrap must
         * return a CallSite whose target has exactly that type. Errors pass through unchanged, and
         * any other failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite) value).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                   throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Keeps a LinkageError cause if there is one. Otherwise it maps access, missing-method and
         * missing-field failures to the matching Error, and anything else becomes
         * IncompatibleClassChangeError, with the cause chained in.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                    return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                    error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                    error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                    error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() != null ? failure.getCause() : failure);
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the decodeString methods to pass
         * invocation failures on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
