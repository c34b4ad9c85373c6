/*
 * Builds a menu panel that shows either a fixed set of status rows or, when the selection state
 * equals the active filter and the search box has text, one entry per matching module. update()
 * hides it while certain HUD widgets are up and moves it to follow them, and input and events are
 * held back while a TabAnimator runs. Display strings come from the text helpers, each of which
 * links one call site on first use, keeps it (or its failure) in a LinkCell slot, and then calls
 * it with an id and a long. Behind those sites, resolveField, resolveMethod and resolveClass turn
 * spec strings from resolvedCache and classNameCache into reflective members and cache them in
 * place. The static tables must be filled by initTables before any lookup runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Screen whose list is rebuilt by refreshItems from the constructor and from readJson.
 */
public class ModuleScreen extends ProfileMenu {

    /**
     * Search field whose overlay text filters modules in refreshItems; it is read there, so it
     * must be assigned before the first refresh.
     */
    private StatusHud searchBox;

    /**
     * The order matters: searchBox is created before refreshItems runs, because the filter check
     * in refreshItems may read its overlay text.
     */
    public ModuleScreen() {
        super(Category.DEFAULT);
        setPalette(Palette2.MENU);
        setWidth(100.0);
        setHeight(100.0);

        // The options element is hidden, but its title is still set, through the lazily linked
        // text0 cell.
        getOptions().setVisible(false);
        getOptions().setTitle(text0(5701, 281993379867225L));

        this.searchBox = new StatusHud(this);

        addChild(searchBox);

        // Fills the list once so the screen is not empty before the first readJson or search.
        refreshItems();
    }
    /**
     * One entry per lookup slot: a String means the slot is still unresolved, and anything else is
     * the resolved Class, Field or Method that is then returned directly.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Unmasked spec text per slot; a non-null entry tells decodeString that the slot has already
     * been processed.
     */
    private static final String[] classNameCache = new String[5];
    static {
        // Runs after both arrays above are assigned, because static initializers run in textual
        // order; placed earlier, it would write into null arrays.
        initTables();
    }

    @Override
    public void update() {

        // While any widget is visible, this panel is closed first, whatever happens below.
        if(GameHud.anyWidgetVisible()) {
            transition(false, false);
        }

        DraggableEntity layoutRequest = GameHud.getWidget(LayoutPanel.class);
        DraggableEntity mainRequest = GameHud.getWidget(MainScreen3.class);

        // When the layout or main widget is active, the panel closes and takes the active widget's
        // position, with the layout widget checked first. If both are active, the layout panel's x
        // and y win.
        if (layoutRequest.isActive() || mainRequest.isActive()) {

            transition(false, false);

            if (layoutRequest.isActive()) {
                setPosition(layoutRequest.getX(), layoutRequest.getY());
            } else if (mainRequest.isActive()) {
                setPosition(mainRequest.getX(), mainRequest.getY());
            }

        } else if (!isOpen() && !GameHud.anyWidgetVisible()) {
            transition(true, false);
        }
    }

    // Unmasks the lookup string of the slot encoded in the key (XOR with a key-derived mask) and caches it.
    private static int decodeString(long key){int slot=(int)(key>>>46);if(classNameCache[slot]!=null)return slot;Object spec = resolvedCache[slot];if(!(spec instanceof String))return slot;int base;switch((int)((key>>>42)&0x3FL)){case 0:base=56;break;case 1:base=48;break;case 2:base=57;break;case 3:base=3;break;case 4:base=28;break;case 5:base=53;break;case 6:base=39;break;case 7:base=26;break;case 8:base=15;break;case 9:base=60;break;case 10:base=32;break;case 11:base=18;break;case 12:base=22;break;case 13:base=34;break;case 14:base=21;break;case 15:base=12;break;case 16:base=36;break;case 17:base=45;break;case 18:base=29;break;case 19:base=42;break;case 20:base=6;break;case 21:base=62;break;case 22:base=38;break;case 23:base=16;break;case 24:base=40;break;case 25:base=30;break;case 26:base=41;break;case 27:base=27;break;case 28:base=24;break;case 29:base=33;break;case 30:base=52;break;case 31:base=23;break;case 32:base=63;break;case 33:base=58;break;case 34:base=51;break;case 35:base=4;break;case 36:base=54;break;case 37:base=13;break;case 38:base=17;break;case 39:base=35;break;case 40:base=0;break;case 41:base=8;break;case 42:base=50;break;case 43:base=2;break;case 44:base=43;break;case 45:base=61;break;case 46:base=5;break;case 47:base=1;break;case 48:base=47;break;case 49:base=11;break;case 50:base=55;break;case 51:base=14;break;case 52:base=31;break;case 53:base=7;break;case 54:base=49;break;case 55:base=20;break;case 56:base=44;break;case 57:base=46;break;case 58:base=9;break;case 59:base=25;break;case 60:base=19;break;case 61:base=59;break;case 62:base=10;break;default:base=37;break;}final int[]ks=new int[6];for(int i=0;i<6;i++){int k=(int)(((key>>>(7*(5-i)))&0x7FL))-base;if(k<0)k+=128;ks[i]=k;}char[]ca=((String)spec).toCharArray();for(int i=0;i<ca.length;i++){int k=ks[i%ks.length];if(k==0)break;ca[i]^=k;}classNameCache[slot]=new String(ca);return slot;}

    @Override
    public void updateContent() {
        // nothing to do
    }

    @Override
    public void renderContent() {
        // nothing to do
    }

    /**
     * All input is dropped while the tab animator is active; otherwise the parent handling runs
     * unchanged.
     */
    @Override
    public void processInput() {
        if (GameHud.getWidget(TabAnimator.class).isActive())
            return;

        super.processInput();
    }

    /**
     * Events are swallowed in animator phases 3 and 4. An active animator in any other phase is
     * forced to phase 3 and advanced, and that event is consumed too. Only an inactive animator
     * outside those phases lets the parent see the event.
     */
    @Override
    public void handleEvent(DynamicLinker10 event) {

        TabAnimator tabAnimator = GameHud.getWidget(TabAnimator.class);

        if (tabAnimator.getPhase() == 3 || tabAnimator.getPhase() == 4) {
            return;
        }

        if(tabAnimator.isActive()) {
            // After this, a later event finds phase 3 and is ignored, unless advance() has moved
            // the phase elsewhere.
            tabAnimator.setPhase(3);
            tabAnimator.advance();
            return;
        }

        super.handleEvent(event);
    }

    /**
     * Slot 1 is pre-resolved to int.class, because a primitive type cannot be loaded by name
     * through Class.forName. Its classNameCache entry is non-null, so decodeString returns early,
     * and resolveClass returns int.class as-is since the entry is not a String.
     */
    private static void initTables(){
        Object[] t=resolvedCache;
        // The remaining slots are stored as Strings, which marks them as still to be unmasked and
        // resolved on first lookup.
        t[0]="";
        t[1]=int.class;classNameCache[1]="java/lang/Integer";
        t[2]="";
        t[3]="";
        t[4]="";
    }

    /**
     * Each call goes through cell 3; only the first call links the site, and later calls reuse it.
     */
    @Override
    public String getLabel() {
        return text1(5718, 281993379867225L);
    }

    /**
     * Rebuilds the list from scratch each time, so entries never accumulate across refreshes.
     */
    public void refreshItems() {

        clearItems();

        // Default rows are shown when the selection state differs from the active filter or the
        // search text is empty. Thanks to the short-circuit ||, the search box is only read when
        // the states match.
        if (!GameHud.instance.selectionState.getValue().equals(GameHud.instance.activeFilter) || searchBox.getOverlay().getText().length() <= 0) {
            addDefaultItems();
            return;
        }

        // Modules in the DEFAULT category are never listed. Others match on a case-insensitive
        // substring: the text "SP" matches "Sprint", because "sp" occurs in "sprint".
        for (Module module : AppController2.instance.getModules().getModules()) {
            if (!module.getCategory().equals(Category.DEFAULT)) {
                if (module.getName().toLowerCase().contains(searchBox.getOverlay().getText().toLowerCase())) {
                    // Each match gets its own entry, which is added to the screen before its items
                    // are loaded.
                    DraggableHudEntry entry = new DraggableHudEntry(this, module);
                    addEntry(entry);
                    entry.loadItems();
                }
            }
        }
    }

    /**
     * Builds a fixed layout: a separator, six two-text status rows, one label, a separator, three
     * rows bound to screen classes, a separator, and a trailing StatusHud2. Each text helper owns
     * its own LinkCell slot, so every string links once.
     */
    private void addDefaultItems() {

        addEntry(new ColoredBox(Palette2.SEPARATOR));

        addEntry(new StatusLabel(text2(5702, 281993379867225L), text3(5703, 281993379867225L)));
        addEntry(new StatusLabel(text4(5704, 281993379867225L), text5(5705, 281993379867225L)));
        addEntry(new StatusLabel(text6(5706, 281993379867225L), text7(5707, 281993379867225L)));
        addEntry(new StatusLabel(text8(5708, 281993379867225L), text9(5709, 281993379867225L)));
        addEntry(new StatusLabel(text10(5710, 281993379867225L), text11(5711, 281993379867225L)));
        addEntry(new StatusLabel(text12(5712, 281993379867225L), text13(5713, 281993379867225L)));
        addEntry(new LabelWidget(text14(5714, 281993379867225L)));

        addEntry(new ColoredBox(Palette2.SEPARATOR));

        // These rows pass null as the second text and carry the class that their listener is also
        // given.
        addEntry(new StatusLabel(text15(5715, 281993379867225L), null, LinkedScreen.class).withListener(new ItemListener(this, LinkedScreen.class)));
        addEntry(new StatusLabel(text16(5716, 281993379867225L), null, ControlledEntity.class).withListener(new ItemListener(this, ControlledEntity.class)));
        addEntry(new StatusLabel(text17(5717, 281993379867225L), null, Scene3.class).withListener(new ItemListener(this, Scene3.class)));

        addEntry(new ColoredBox(Palette2.SEPARATOR));

        addEntry(new StatusHud2());
    }

    /**
     * The spec holds three parts separated by '\b': owner id, field name, and type id, with both
     * ids parsed in base 36 and handed to resolveClass. For example, "a\bcount\bb" gives owner key
     * 10, the name count and type key 11. The search tries the class's own fields, then its
     * interfaces depth-first, then each superclass, and throws once java.lang.Object is passed
     * without a match. Hits are stored back into resolvedCache.
     */
    private static Field resolveField(long key){int slot=decodeString(key);Object cached=resolvedCache[slot];if(!(cached instanceof String))return (Field)cached;String spec=classNameCache[slot];int p=spec.indexOf('\b');Class<?> declaringClass=resolveClass(Long.parseLong(spec.substring(0,p),36));p++;int p2=spec.indexOf('\b',p);String name=spec.substring(p,p2);p2++;Class<?> fieldType=resolveClass(Long.parseLong(spec.substring(p2),36));Class<?> cls=declaringClass;for(;;){Field found=findField(cls,name,fieldType);if(found!=null){resolvedCache[slot]=found;return found;}Class<?>[] interfaces=cls.getInterfaces();if(interfaces!=null){for(int i=0;i<interfaces.length;i++){Field inherited=findInheritedField(interfaces[i],name,fieldType);if(inherited!=null){resolvedCache[slot]=inherited;return inherited;}}}if(cls.getName().equals("java.lang.Object")){cached=new StringBuffer().append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);throw new RuntimeException(cached.toString());}cls=cls.getSuperclass();if(cls==null)cls=resolveClass(267449228594903L);}}

    /**
     * Throws any Throwable, checked or not, without wrapping it. The unchecked cast is erased, so
     * no ClassCastException occurs. The RuntimeException return type lets callers write "throw
     * rethrow(e)" so the compiler sees that the path ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T{throw (T)thrown;}

    // Spec layout: owner id, name, parameter type ids..., return type id (ids in base 36, separated by '\b').
    private static Method resolveMethod(long key){int slot=decodeString(key);Object cached=resolvedCache[slot];if(!(cached instanceof String))return (Method)cached;String spec=classNameCache[slot];int p=spec.indexOf('\b');Class<?> declaringClass=resolveClass(Long.parseLong(spec.substring(0,p),36));p++;int p2=spec.indexOf('\b',p);String name=spec.substring(p,p2);Class<?> returnType=null;int argCount=-1;do{argCount++;p2++;}while((p2=spec.indexOf('\b',p2))>-1);Class<?>[] args=new Class<?>[argCount-1];p2=spec.indexOf('\b',p)+1;for(int i=0;i<argCount;i++){int p3=spec.indexOf('\b',p2);returnType=resolveClass(Long.parseLong(spec.substring(p2,p3),36));if(i<args.length)args[i]=returnType;p2=p3+1;}Class<?> cls=declaringClass;for(;;){Method found=findMethod(cls,name,returnType,args.length,args);if(found!=null){resolvedCache[slot]=found;return found;}if(cls.getName().equals("java.lang.Object")){break;}cls=cls.getSuperclass();if(cls==null){resolveClass(267449228594903L);break;}}cls=declaringClass;for(;;){Class<?>[] interfaces=cls.getInterfaces();if(interfaces!=null){for(int i=0;i<interfaces.length;i++){Method inherited=findInheritedMethod(interfaces[i],name,returnType,args.length,args);if(inherited!=null){resolvedCache[slot]=inherited;return inherited;}}}if(cls.getName().equals("java.lang.Object")){cached=new StringBuffer().append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');for(int i=0;i<args.length;i++){((StringBuffer)cached).append(args[i].getName());if((i+1)<args.length)((StringBuffer)cached).append(", ");}((StringBuffer)cached).append(')');throw new RuntimeException(cached.toString());}cls=cls.getSuperclass();if(cls==null)cls=resolveClass(267449228594903L);}}

    /**
     * Looks only at fields declared directly on cls, of any access. Name and type must both match,
     * and the type must be the identical Class object, so a subtype or boxed type does not match.
     * It returns null when nothing matches.
     */
    private static Field findField(Class<?> cls,String name,Class<?> fieldType){for(Field f:cls.getDeclaredFields()){if(f.getName().equals(name)&&f.getType()==fieldType)return f;}return null;}

    /**
     * Loads the class by its unmasked name the first time and replaces the slot's String with the
     * Class, so later calls return it straight from the cache. Any load failure becomes a
     * RuntimeException that carries only the exception's text.
     */
    private static Class<?> resolveClass(long key){String spec=null;Object cached=null;int slot=decodeString(key);cached=resolvedCache[slot];try{if(cached instanceof String){Class<?> resolved=Class.forName(classNameCache[slot]);resolvedCache[slot]=resolved;return resolved;}}catch(Exception e){throw new RuntimeException(e.toString());}return (Class<?>)cached;}

    /**
     * A method matches only on name, identical return type, equal parameter count and identical
     * parameter types in order. The inner loop reaches argCount only if every position matches.
     * For example, params {int, String} against a method taking {int, Object} stops at i=1 and is
     * skipped.
     */
    private static Method findMethod(Class<?> cls,String name,Class<?> ret,int argCount,Class<?>[] params){for(Method m:cls.getDeclaredMethods()){if(m.getName().equals(name)&&m.getReturnType()==ret){Class<?>[] pt=m.getParameterTypes();if(pt.length==argCount){int i=0;for(;i<argCount;i++){if(pt[i]!=params[i])break;}if(i==argCount)return m;}}}return null;}

    /**
     * Depth-first walk: the interface itself first, then each of its super-interfaces in
     * declaration order. The first hit wins.
     */
    private static Field findInheritedField(Class<?> cls,String name,Class<?> fieldType){Field field=findField(cls,name,fieldType);if(field!=null)return field;Class<?>[] interfaces=cls.getInterfaces();if(interfaces!=null){for(int i=0;i<interfaces.length;i++){field=findInheritedField(interfaces[i],name,fieldType);if(field!=null)return field;}}return null;}

    /**
     * Same depth-first interface walk as findInheritedField, but matching methods with
     * findMethod's rules.
     */
    private static Method findInheritedMethod(Class<?> cls,String name,Class<?> ret,int argCount,Class<?>[] params){Method method=findMethod(cls,name,ret,argCount,params);if(method!=null)return method;Class<?>[] interfaces=cls.getInterfaces();if(interfaces!=null){for(int i=0;i<interfaces.length;i++){method=findInheritedMethod(interfaces[i],name,ret,argCount,params);if(method!=null)return method;}}return null;}

    /**
     * The trailing argument is taken as the long lookup key. The resolved handle, cast to the
     * site's type, becomes the site's new target, so later calls bypass this method. The current
     * call is then completed by spreading all the original arguments, key included, into the
     * resolved handle, which ignores that trailing long.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,MutableCallSite csVar,String name,MethodType type,Object[] args){try{long key=(Long)args[args.length-1];MethodHandle resolved=resolveHandle(lookup,csVar,name,type,key);csVar.setTarget(MethodHandles.explicitCastArguments(resolved,type));return(Object)resolved.asSpreader(Object[].class,args.length).invoke(args);}catch(Throwable e){throw rethrow(e);}}

    // The first character of the site name selects the handle kind: field getter/setter (static or not), or virtual/static/special method.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,MutableCallSite csVar,String name,MethodType type,long key){Method method;Field field;MethodHandle handle;char opcode=name.charAt(0);method=null;field=null;try{switch(opcode){case 'Ø': case 'U': case 'D': case 'Ä':field=resolveField(key);Class<?> owner=field.getDeclaringClass();String fieldName=field.getName();Class<?> fieldType=field.getType();switch(opcode){case 'Ø':handle=lookup.findGetter(owner,fieldName,fieldType);break;case 'U':handle=lookup.findSetter(owner,fieldName,fieldType);break;case 'D':handle=lookup.findStaticGetter(owner,fieldName,fieldType);break;case 'Ä':handle=lookup.findStaticSetter(owner,fieldName,fieldType);break;default:throw new RuntimeException();}break;default:{method=resolveMethod(key);Class<?> methodOwner=method.getDeclaringClass();String methodName=method.getName();MethodType methodType=MethodType.methodType(method.getReturnType(),method.getParameterTypes());switch(opcode){case 'º':handle=lookup.findVirtual(methodOwner,methodName,methodType);break;case '¤':handle=lookup.findStatic(methodOwner,methodName,methodType);break;default:handle=lookup.findSpecial(methodOwner,methodName,methodType,methodOwner);}}break;}handle=MethodHandles.dropArguments(handle,type.parameterCount()-1,long.class);return handle;}catch(Exception e){StringBuilder sb=new StringBuilder();sb.append(e.getClass().getName()).append(" : ");sb.append(field!=null?field.toString():method!=null?method.toString():" null ").append(" : ").append(e.toString());throw new RuntimeException(sb.toString());}}

    /**
     * Creates a site whose first target collects every argument into an Object[] and calls the
     * indyBootstrap handle, with lookup, the site, name and type inserted in front. Its parameters
     * match bootstrapSiteType. A failure here is reported with the site name and type in the
     * message.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup,String name,MethodType type){MutableCallSite csVar=new MutableCallSite(type);try{MethodHandle bootstrap=MethodHandles.insertArguments(indyBootstrap().asCollector(Object[].class,type.parameterCount()),0,new Object[]{lookup,csVar,name,type});csVar.setTarget(MethodHandles.explicitCastArguments(bootstrap,type));}catch(Exception e){throw new RuntimeException(""+" : "+name+" : "+type.toString(),e);}return csVar;}

    /**
     * After the parent reads the saved state, the list is rebuilt, since the filter inputs may
     * have changed, and all widgets are refreshed.
     */
    @Override
    public void readJson(JsonObject obj) {
        super.readJson(obj);
        refreshItems();
        GameHud.refreshAllWidgets();
    }

    // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use.
    private static final class LinkCell {
        /**
         * Twenty slots: 0 for text0, 1 for textBootstrap, 2 for indyBootstrap, and 3 through 19
         * for text1 through text17. A null slot means it has not been linked yet.
         */
        static final AtomicReferenceArray<LinkCell> cells =
            new AtomicReferenceArray<LinkCell>(20);

        /**
         * Holds the linked object on success, and is null when error is set.
         */
        final Object value;
        /**
         * When non-null, this error is rethrown on every get(), so a failed link is never retried.
         */
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set lets only the first writer win. A thread that loses the race gets the
         * stored cell back, so every thread sees the same result.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error itself rather than a new one, so every caller sees the same
         * error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type), so args[2] is the requested MethodType. The
         * result must be a CallSite whose target has exactly that type. Errors pass through
         * unchanged, and anything else becomes a BootstrapMethodError, a LinkageError that the
         * text helpers catch and store.
         */
        static Object bootstrap(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The handle must take at least two parameters, the first being Lookup. Its result goes
         * through an identity handle for the Class in args[2], which casts the value to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A cause that is already a LinkageError
         * is returned as-is. Otherwise the error type follows the exception type, with
         * IncompatibleClassChangeError as the fallback. The three exception types checked are
         * separate subclasses, so at most one of the ifs applies.
         */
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
            // The new error was created without a cause, so initCause can be called once here. It
            // uses the original cause, or the exception itself when there is none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer helper, for use by the text helpers.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * On the first call, this links cell 0 through the textBootstrap handle using the site type
     * (int, long) -> String, and it stores any LinkageError instead of the site. A failure in
     * textBootstrap's own cell surfaces here as that LinkageError and is stored as well.
     */
    private static String text0(int id, long salt) {
        LinkCell out = LinkCell.cells.get(0);
        if (out == null) {
            try {
                out = LinkCell.keep(0, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact types: an int, a long and a String result. Widening the
            // id or dropping the cast would throw WrongMethodTypeException.
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrapSiteType signature, once, in cell
     * 1. A reflective failure is mapped by LinkCell.failure and stored, so every later call
     * rethrows it.
     */
    private static MethodHandle textBootstrap() {
        LinkCell out = LinkCell.cells.get(1);
        if (out == null) {
            try {
                out = LinkCell.keep(1, MethodHandles.lookup().findStatic(ModuleScreen.class, "", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException e) {
                out = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                out = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) out.get();
    }

    /**
     * (Lookup, String, MethodType) -> CallSite, the same parameter list as bootstrapCallSite.
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * The signature shared by every text helper; invokeExact in those helpers depends on it
     * matching exactly.
     */
    private static MethodType textSiteType() {
        Class<?>[] args = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    /**
     * Cell 2; its handle type is indyBootstrapType, which matches bootstrapInvoke's parameters and
     * Object result.
     */
    private static MethodHandle indyBootstrap() {
        LinkCell out = LinkCell.cells.get(2);
        if (out == null) {
            try {
                out = LinkCell.keep(2, MethodHandles.lookup().findStatic(ModuleScreen.class, "", indyBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                out = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                out = LinkCell.keep(2, null, e);
            }
        }
        return (MethodHandle) out.get();
    }

    /**
     * This type is the one bootstrapCallSite uses with asCollector, packing all of a site's
     * arguments into the trailing Object[].
     */
    private static MethodType indyBootstrapType() {
        Class<?>[] args = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Cell 3; otherwise the same link-once-then-invoke path as text0.
     */
    private static String text1(int id, long salt) {
        LinkCell out = LinkCell.cells.get(3);
        if (out == null) {
            try {
                out = LinkCell.keep(3, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 4, the first label text in addDefaultItems.
     */
    private static String text2(int id, long salt) {
        LinkCell out = LinkCell.cells.get(4);
        if (out == null) {
            try {
                out = LinkCell.keep(4, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 5; the second text of the first status row.
     */
    private static String text3(int id, long salt) {
        LinkCell out = LinkCell.cells.get(5);
        if (out == null) {
            try {
                out = LinkCell.keep(5, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 6; each helper keeps its own cell, so one failed link does not block the others.
     */
    private static String text4(int id, long salt) {
        LinkCell out = LinkCell.cells.get(6);
        if (out == null) {
            try {
                out = LinkCell.keep(6, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 7; linked independently of cell 6, even though both use the same bootstrap handle from
     * cell 1.
     */
    private static String text5(int id, long salt) {
        LinkCell out = LinkCell.cells.get(7);
        if (out == null) {
            try {
                out = LinkCell.keep(7, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 8; the first text of the third status row.
     */
    private static String text6(int id, long salt) {
        LinkCell out = LinkCell.cells.get(8);
        if (out == null) {
            try {
                out = LinkCell.keep(8, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 9; a stored LinkageError here is rethrown on every later call.
     */
    private static String text7(int id, long salt) {
        LinkCell out = LinkCell.cells.get(9);
        if (out == null) {
            try {
                out = LinkCell.keep(9, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 10; the same (int, long) -> String contract as the other text helpers.
     */
    private static String text8(int id, long salt) {
        LinkCell out = LinkCell.cells.get(10);
        if (out == null) {
            try {
                out = LinkCell.keep(10, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 11; the second text of the fourth status row.
     */
    private static String text9(int id, long salt) {
        LinkCell out = LinkCell.cells.get(11);
        if (out == null) {
            try {
                out = LinkCell.keep(11, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 12; the first text of the fifth status row.
     */
    private static String text10(int id, long salt) {
        LinkCell out = LinkCell.cells.get(12);
        if (out == null) {
            try {
                out = LinkCell.keep(12, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 13; the second text of the fifth status row.
     */
    private static String text11(int id, long salt) {
        LinkCell out = LinkCell.cells.get(13);
        if (out == null) {
            try {
                out = LinkCell.keep(13, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 14; the first text of the sixth status row.
     */
    private static String text12(int id, long salt) {
        LinkCell out = LinkCell.cells.get(14);
        if (out == null) {
            try {
                out = LinkCell.keep(14, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 15; the second text of the sixth status row.
     */
    private static String text13(int id, long salt) {
        LinkCell out = LinkCell.cells.get(15);
        if (out == null) {
            try {
                out = LinkCell.keep(15, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 16; the single-text LabelWidget after the status rows.
     */
    private static String text14(int id, long salt) {
        LinkCell out = LinkCell.cells.get(16);
        if (out == null) {
            try {
                out = LinkCell.keep(16, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 17; the label of the row bound to LinkedScreen.
     */
    private static String text15(int id, long salt) {
        LinkCell out = LinkCell.cells.get(17);
        if (out == null) {
            try {
                out = LinkCell.keep(17, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 18; the label of the row bound to ControlledEntity.
     */
    private static String text16(int id, long salt) {
        LinkCell out = LinkCell.cells.get(18);
        if (out == null) {
            try {
                out = LinkCell.keep(18, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    /**
     * Cell 19, the last of the twenty slots; the label of the row bound to Scene3.
     */
    private static String text17(int id, long salt) {
        LinkCell out = LinkCell.cells.get(19);
        if (out == null) {
            try {
                out = LinkCell.keep(19, LinkCell.bootstrap(textBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                out = LinkCell.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) out.get()).getTarget().invokeExact(id, salt);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

}
