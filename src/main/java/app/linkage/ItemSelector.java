/*
 * Implements a selector panel that holds a row of slot sets (SlotGrid), each built from nine
 * PanelSettings, plus a button whose action is an ActionTrigger on this selector; exactly one set
 * is shown active through select. The sets and the selected index round-trip through Gson JSON,
 * and the JSON keys and the button label come from the decodeStringN methods. Those methods and
 * the members after removeItem link calls through method handles and call sites; each link is
 * created once, stored in a slot of Linkage.cells and reused. The cache and names tables are
 * shared by resolveClass, resolveField and resolveMethod, and decodeName fills a names entry the
 * first time it is needed.
 */
package app.linkage;

import com.google.gson.JsonArray;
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

/**
 * セットを管理するUI部品
 */
public class ItemSelector extends BlendRenderer {
	/**
	 * Sets in display order; the position in this list is the selected index written by toJson and
	 * read by fromJson.
	 */
	private final List<SlotGrid> items = new ArrayList<>();

	/**
	 * 選択項目
	 */
	private SlotGrid selected;

	/**
	 * Horizontal container of the sets, laid out as one row of up to 5000 cells; it is the first
	 * child of this panel, and the new-set button is the second.
	 */
	private final BlendRenderer root;

	public ItemSelector() {
		super(false);
		setLayout(new GridLayout2(0.0, 0.0, 2, 1, new Bounds2(0, -1, 0, 0)));
		this.root = new BlendRenderer(false);

		this.root.setLayout(new GridLayout2(1.0, 0.0, 5000, 1, new Bounds2(0, 0, 0, 0)));
		this.root.setWidth(50.0);
		this.root.setHeight(72.0);
		final ShadowPanel newButton = new ShadowPanel(decodeString0(152, 308647810358893L), true);
		newButton.setShadow(false);
		newButton.setStyle(AppContext);
		newButton.setWidth(8.0);
		newButton.setHeight(72.0);
		newButton.setAction(new ActionTrigger(this));

		this.passThrough(this.root);
		this.passThrough(newButton);

		// Gives a new selector one empty set that is already selected, so getSelected is non-null
		// after construction.
		resetItems();
	}

	/**
	 * @return JSON形式のデータ
	 */
	public JsonObject toJson() {
		final JsonObject json = new JsonObject();
		final JsonArray array = new JsonArray();
		for (final SlotGrid item : this.items) {
			array.add(SlotGrid.toJson(item));
		}
		if (this.selected == null) {
			// With no selection the index 0 is written, so a later fromJson selects the first set.
			json.addProperty(decodeString1(153, 308647810358893L), 0);
		} else {
			json.addProperty(decodeString2(154, 308647810358893L), this.items.indexOf(this.selected));
		}
		json.add(decodeString3(155, 308647810358893L), array);
		return json;
	}

	private void resetItems() {
		addItem(createSlots());
		select(this.items.get(0));
	}

	/**
	 * @param json JSON形式のデータ
	 */
	public void fromJson(final JsonObject json) {
		// Iterates over a copy because removeItem changes this.items, and removing while iterating
		// the list itself would throw ConcurrentModificationException.
		for (final SlotGrid slot : new ArrayList<>(this.items)) {
			removeItem(slot);
		}
		if (!json.has(decodeString4(156, 308647810358893L))) {

			// Input without the array key falls back to one fresh selected set.
			resetItems();
			return;
		}

		final JsonArray array = json.get(decodeString5(157, 308647810358893L)).getAsJsonArray();
		final int selected = json.get(decodeString6(158, 308647810358893L)).getAsInt();

		for (int i = 0, size = array.size(); i < size; ++i) {

			// Sets are added directly rather than through addItem, so nothing is selected while
			// loading; the explicit select below decides it.
			final SlotGrid item = new SlotGrid(this, createSlots());
			item.fromJson(array.get(i).getAsJsonObject());
			this.items.add(item);
			this.root.passThrough(item);
		}

		if (this.items.isEmpty()) {
			resetItems();
		} else {
			// The stored index must lie in 0..size-1, or get throws IndexOutOfBoundsException. For
			// example, with three stored sets and index 1, the second set becomes active and the
			// other two inactive.
			select(this.items.get(selected));
		}
	}

	/**
	 * セットのインスタンス化
	 *
	 * @return セット
	 */
	public SlotGrid addItem(final List<PanelSettings> slots) {
		final SlotGrid item = new SlotGrid(this, slots);
		this.items.add(item);
		this.root.passThrough(item);
		// Only the first set added to a selector with no current selection is auto-selected; later
		// additions leave the selection alone.
		if (this.selected == null) {
			this.select(item);
		}
		return item;

	}

	/**
	 * Each call returns a new list of nine PanelSettings built with 0, so sets never share slot
	 * objects.
	 */
	private List<PanelSettings> createSlots() {
		final List<PanelSettings> slots = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			slots.add(new PanelSettings(0));
		}
		return slots;
	}

	/**
	 * Static bridge that gives other code in the package access to the private createSlots.
	 */
	static List<PanelSettings> slotsOf(final ItemSelector x) {
		return x.createSlots();
	}

	/**
	 * Static bridge to the private removeItem.
	 */
	static void removeFrom(final ItemSelector x, final SlotGrid item) {
		x.removeItem(item);
	}

	/**
	 * 選択
	 *
	 * @param item 選択対象
	 */
	public void select(final SlotGrid item) {
		this.selected = item;
		// Every set that is not equal to the target is deactivated before the target is activated,
		// so at most one set in the list stays active. A null item deactivates all sets and then
		// throws NullPointerException at setActive.
		for (final SlotGrid otherItem : this.items) {
			if (!otherItem.equals(item)) {
				otherItem.setActive(false);
			}
		}
		item.setActive(true);
	}

	public SlotGrid getSelected() {
		return this.selected;
	}

	private void removeItem(final SlotGrid item) {
		this.items.remove(item);

		// The set is removed from both the list and the root container, so the model and the
		// display stay in step.
		this.root.remove(item);

	}



/**
 * ブートストラップ
 */
private static final MethodType bootstrapMethodType(){
	// The usual invokedynamic bootstrap shape, (Lookup, String, MethodType) returning CallSite;
	// decoderBootstrap looks up its handle with this type.
	return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,String.class,MethodType.class);
}

/**
 * 復号化
 */
private static final MethodType decoderMethodType(){
	// (int, long) returning String, which matches the invokeExact calls in the decodeStringN
	// methods exactly; any mismatch would throw WrongMethodTypeException.
	return MethodType.methodType(String.class, int.class,long.class);
}

private static Class<?> resolveClass(final long def){
	int id = decodeName(def);
	// A String in cache means the class has not been loaded yet; after Class.forName the entry is
	// replaced by the Class, so each id is loaded at most once.
	if(cache[id] instanceof String){
		try {
			cache[id] = Class.forName((String)names[id]);
			return (Class<?>)cache[id];
		}
		catch(Exception e){
			throw new RuntimeException(e.toString());
		}
	}
	else{
		return (Class<?>)cache[id];
	}
}

private static Object invokeBootstrap(final MethodHandles.Lookup caller,final MutableCallSite cs,final String name,final MethodType type,final Object[] args){
	try {
		// The last call argument is always the long def; it selects which field or method is
		// resolved.
		final long def = (Long)args[args.length - 1];
		final MethodHandle mh = resolveHandle(caller, cs, name,type, def);
		// Installs the resolved handle as the call site's target, so later calls go straight to it
		// and skip this resolution step; the current call is then completed by spreading args into
		// the handle.
		cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		return mh.asSpreader(Object[].class, args.length).invoke(args);
	}
	catch(Throwable t){
		throw rethrow(t);
	}
}

private static CallSite bootstrap(final MethodHandles.Lookup caller,final String name,final MethodType type){
	final MutableCallSite cs = new MutableCallSite(type);
	try {
		// Initial target: the handle from bootstrapMethodHandle, with caller, the call site, name
		// and type bound in front and the call's own arguments collected into an Object[]. The
		// first call through the site therefore runs resolution.
		cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapMethodHandle()
				.asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name, type), type));
		return cs;
	}
	catch(Exception e){
		throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
				.append(type.toString()).toString(), e);
	}
}

/**
 * Generic cast that throws any Throwable, checked or not, without wrapping it; the declared
 * RuntimeException return lets callers write throw rethrow(t).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
	throw (T)t;
}

private static MethodHandle resolveHandle(final MethodHandles.Lookup caller,final MutableCallSite dummy,final String name,final MethodType type,final long def){
	// The first character of name picks the access kind: 0xd9 instance getter, 'v' instance
	// setter, 'B' static getter, 0xe5 static setter; for methods, 0xf8 virtual, 'x' static,
	// anything else special.
	final char kind = name.charAt(0);
	Class<?> hostClass = null, fieldType = null;
	String methodName = null;
	Method method = null;
	Field field = null;
	MethodHandle mh = null;

	try {
		if(kind == 0xd9 || kind == 'v' || kind == 'B' || kind == 0xe5){
			field = resolveField(def);
			hostClass = field.getDeclaringClass();
			methodName = field.getName();
			fieldType = field.getType();

			if(kind == 0xd9){
				mh = caller.findGetter(hostClass,methodName, fieldType);
			}
			else if(kind == 'v'){
				mh = caller.findSetter(hostClass,methodName, fieldType);
			}
			else if(kind == 'B'){
				mh = caller.findStaticGetter(hostClass,methodName, fieldType);
			}
			else {
				mh = caller.findStaticSetter(hostClass,methodName, fieldType);
			}
		}
		else {
			method = resolveMethod(def);
			hostClass = method.getDeclaringClass();
			methodName = method.getName();
			MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
			if(kind == 0xf8){
				mh = caller.findVirtual(hostClass,methodName, methodType);
			}
			else if(kind == 'x'){
				mh = caller.findStatic(hostClass,methodName, methodType);
			}
			else {
				// findSpecial uses hostClass as the special caller, so the call is bound to that
				// exact implementation and is not dispatched virtually.
				mh = caller.findSpecial(hostClass,methodName, methodType,hostClass);
			}
		}
		// Adds an ignored long parameter in last position so the handle accepts the trailing def
		// argument. For a call type (Object, long)String, parameterCount is 2 and the long is
		// inserted at index 1.
		return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
	}
	catch(Exception e){
		StringBuilder sb = new StringBuilder();
		sb.append(e.getClass().getName());
		sb.append(" : ");
		sb.append(field != null ? field.toString() :method != null ? method.toString() : " null ");
		sb.append(" : ");
		sb.append(e.toString());
		throw new RuntimeException(sb.toString());
	}
}

private static MethodHandle bootstrapMethodHandle(){
	// Slot 2 of Linkage.cells memoizes this handle, or the LinkageError from looking it up, which
	// get rethrows on every later call.
	Linkage linked = Linkage.cells.get(2);
	if(linked == null){
		try {
			linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ItemSelector.class, "", bootstrapMethodHandleType()), null);
		}
		catch(ReflectiveOperationException e){
			linked = Linkage.keep(2, null, Linkage.failure(e));
		}
		catch(LinkageError e){
			linked = Linkage.keep(2, null, e);
		}
	}
	return (MethodHandle)linked.get();
}

private static MethodType bootstrapMethodHandleType(){
	return MethodType.methodType(Object.class, MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class);
}

private static String decodeString0(final int id,final long def){
	Linkage linked = Linkage.cells.get(0);
	if(linked == null){
		try {
			// Slot 0 holds the call site; Linkage.site checks that its target type equals
			// decoderMethodType before it is stored.
			linked = Linkage.keep(0, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(0, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

private static final class Linkage{
	/**
	 * Nine slots: 0 and 3 to 8 hold the decodeStringN call sites, 1 the decoder bootstrap handle
	 * and 2 the bootstrap handle.
	 */
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

	final Object value;
	final LinkageError error;

	Linkage(Object value,LinkageError error){
		this.value = value;
		this.error = error;

	}

	static Linkage keep(int id,Object value,LinkageError error){
		final Linkage retval;
		// compareAndSet keeps whichever Linkage is stored first, so racing threads all read back
		// the same value or the same error.
		cells.compareAndSet(id,null,new Linkage(value, error));
		retval = cells.get(id);
		return retval;
	}

	Object get(){
		// A failed link is remembered, and each later use throws the same LinkageError again
		// rather than retrying.
		if(error != null)
			throw error;
		return value;
	}

	static Object site(final MethodHandle target,Object... args){
		try {
			final Object site = target.invokeWithArguments(args);
			if(site instanceof CallSite){
				// args[2] is the MethodType passed to the bootstrap; a site whose target has a
				// different type is rejected, and a non-CallSite result is a ClassCastException.
				if(!(((CallSite) site).getTarget().type().equals(args[2])))
					throw new WrongMethodTypeException();
			}
			else {
				throw new ClassCastException();
			}
			return site;
		}
		catch(Error e){
			throw e;
		}
		catch(Throwable t){
			// As with invokedynamic linkage, Errors pass through unchanged and any other Throwable
			// is wrapped in BootstrapMethodError.
			throw new BootstrapMethodError(t);
		}
	}

	static Object constant(final MethodHandle target,Object... args){
		try {
			// The target must take at least two parameters and start with a Lookup; the result is
			// then passed through an identity handle for the class in args[2], which casts it to
			// that type.
			if(target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class){
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>)args[2]).invoke(target.invokeWithArguments(args));
		}
		catch(Error e){
			throw e;
		}
		catch(Throwable t){
			throw new BootstrapMethodError(t);
		}
	}

	static LinkageError failure(ReflectiveOperationException ex){
		final LinkageError retval;
		if(ex.getCause() instanceof LinkageError){
			retval = (LinkageError)ex.getCause();

		}
		else {
			// The checks run in order, so a later match replaces an earlier one; an exception of
			// none of the three types becomes IncompatibleClassChangeError.
			LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
			if(ex instanceof IllegalAccessException){
				le = new IllegalAccessError(ex.getMessage());
			}
			if(ex instanceof NoSuchMethodException){
				le = new NoSuchMethodError(ex.getMessage());
			}
			if(ex instanceof NoSuchFieldException){
				le = new NoSuchFieldError(ex.getMessage());
			}
			// The cause is the exception's own cause when there is one, otherwise the exception
			// itself.
			le.initCause(ex.getCause() == null ? ex : ex.getCause());
			retval = le;
		}
		return retval;
	}

	static <T extends Throwable> RuntimeException pass(final Throwable t) throws T{
		throw (T)t;
	}

}

private static final MethodHandle decoderBootstrap(){
	Linkage linked = Linkage.cells.get(1);
	if(linked == null){
		try {
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ItemSelector.class, "", bootstrapMethodType()), null);
		}
		catch(ReflectiveOperationException e){
			linked = Linkage.keep(1, null, Linkage.failure(e));
		}
		catch(LinkageError e){
			linked = Linkage.keep(1, null, e);
		}
	}
	return (MethodHandle)linked.get();
}

/**
 * 名前表の項目を復元する
 */
private static final int decodeName(final long def){
	// The top 18 bits of def index cache and names, so they must give a value below 5, the length
	// of both tables.
	int id = (int)(def >>> 46);
	// Returns early when the name was already built, or when cache[id] already holds a resolved
	// Class, Field or Method.
	if(names[id] != null){
		return id;
	}
	else if(!(cache[id] instanceof String)){
		return id;
	}
	int l = 0;
	// Bits 42 to 47 choose an offset l from this table.
	switch((int)(def >>> 42 & 0x3fL)){
		case 0: l = 23;break;
		case 1: l = 30;break;
		case 2: l = 52;break;
		case 3: l = 31;break;
		case 4: l = 44;break;
		case 5: l = 54;break;
		case 6: l = 38;break;
		case 7: l = 12;break;
		case 8: l = 35;break;
		case 9: l = 14;break;
		case 10: l = 61;break;
		case 11: l = 33;break;
		case 12: l = 37;break;
		case 13: l = 42;break;
		case 14: l = 58;break;
		case 15: l = 47;break;
		case 16: l = 51;break;
		case 17: l = 59;break;
		case 18: l = 63;break;
		case 19: l = 10;break;
		case 20: l = 22;break;
		case 21: l = 0;break;
		case 22: l = 20;break;
		case 23: l = 7;break;
		case 24: l = 15;break;
		case 25: l = 39;break;
		case 26: l = 21;break;
		case 27: l = 45;break;
		case 28: l = 34;break;
		case 29: l = 19;break;
		case 30: l = 43;break;
		case 31: l = 53;break;
		case 32: l = 2;break;
		case 33: l = 32;break;
		case 34: l = 50;break;
		case 35: l = 40;break;
		case 36: l = 24;break;
		case 37: l = 25;break;
		case 38: l = 48;break;
		case 39: l = 56;break;
		case 40: l = 41;break;
		case 41: l = 55;break;
		case 42: l = 49;break;
		case 43: l = 28;break;
		case 44: l = 62;break;
		case 45: l = 6;break;
		case 46: l = 27;break;
		case 47: l = 46;break;
		case 48: l = 4;break;
		case 49: l = 3;break;
		case 50: l = 5;break;
		case 51: l = 36;break;
		case 52: l = 26;break;
		case 53: l = 57;break;
		case 54: l = 17;break;
		case 55: l = 29;break;
		case 56: l = 18;break;
		case 57: l = 9;break;
		case 58: l = 1;break;
		case 59: l = 13;break;
		case 60: l = 11;break;
		case 61: l = 16;break;
		case 62: l = 8;break;
		default : l = 60;
	}
	int k[] = new int[6];
	for(int i=0;i<6;i++){
		// Each of the six 7-bit groups in the low 42 bits, minus l and wrapped into 0..127, gives
		// one key value; for example, a group of 5 with l = 10 gives -5 + 128 = 123.
		int j = (int)(def >>> (7 * (5 - i)) & 127L) - l;
		if(j<0)
			j += 128;
		k[i]=j;
	}
	final char temp[] = ((String)cache[id]).toCharArray();
	// Characters are XORed with the key values in turn, cycling every six; a zero key value stops
	// the loop, leaving the remaining characters unchanged.
	for(int i = 0;i < temp.length;i++){
		int j = k[i%k.length];
		if(j==0)
			break;
		temp[i]^=j;
	}
	names[id]=new String(temp);
	return id;
}

private static String decodeString1(final int id,final long def){
	Linkage linked = Linkage.cells.get(3);
	if(linked == null){
		try {
			linked = Linkage.keep(3, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(3, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

private static String decodeString2(final int id,final long def){
	Linkage linked = Linkage.cells.get(4);
	if(linked == null){
		try {
			linked = Linkage.keep(4, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(4, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

private static String decodeString3(final int id,final long def){
	Linkage linked = Linkage.cells.get(5);
	if(linked == null){
		try {
			linked = Linkage.keep(5, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(5, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

private static String decodeString4(final int id,final long def){
	Linkage linked = Linkage.cells.get(6);
	if(linked == null){
		try {
			linked = Linkage.keep(6, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(6, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

private static String decodeString5(final int id,final long def){
	Linkage linked = Linkage.cells.get(7);
	if(linked == null){
		try {
			linked = Linkage.keep(7, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(7, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

private static String decodeString6(final int id,final long def){
	Linkage linked = Linkage.cells.get(8);
	if(linked == null){
		try {
			linked = Linkage.keep(8, Linkage.site(decoderBootstrap(), MethodHandles.lookup(), "", decoderMethodType()), null);
		}
		catch(LinkageError e){
			linked = Linkage.keep(8, null, e);
		}
	}
	try {
		return (String)((CallSite)linked.get()).getTarget().invokeExact(id, def);
	}
	catch(Throwable t){
		throw Linkage.pass(t);
	}
}

/**
 * Per id, holds a String until resolution, then the resolved Class, Field or Method.
 */
private static final Object cache[] = new Object[5];

/**
 * Per id, the text that decodeName builds from the matching cache entry.
 */
private static final String names[] = new String[5];

private static Field findField(final Class clazz,final String name,final Class type){
	Field ret = null;
	for(final Field field : clazz.getDeclaredFields()){
		// Only declared fields match, and the type must be the identical Class object; inherited
		// fields are found by the callers' walks.
		if(field.getName().equals(name) && field.getType() == type){
			ret= field;
			break;
		}
	}
	return ret;
}

private static Method findMethod(final Class clazz,final String name,final Class returnType,final int len,final Class paramTypes[]){
	Method ret = null;
	for(final Method method : clazz.getDeclaredMethods()){
		// Matches name, identical return type and identical parameter types in order; the first
		// such declared method wins.
		if(method.getName().equals(name) && method.getReturnType() == returnType){
			final Class<?>[] types = method.getParameterTypes();
			if(types.length == len){
				boolean matches = true;
				for(int i = 0;i < len;i ++){
					if(types[i] != paramTypes[i]){
						matches = false;
						break;
					}
				}
				if(matches){
					ret = method;
					break;
				}
			}
		}
	}
	return ret;
}

private static Field findFieldInInterfaces(final Class targetClass,final String name,final Class type){

	Field field = findField(targetClass, name,type);
	if(field != null)
		return field;
	final Class<?> interfaces[] = targetClass.getInterfaces();
	if(interfaces != null){
		for(int i=0;i<interfaces.length;i++){

			// Depth-first: each superinterface's whole tree is searched before the next one.
			field = findFieldInInterfaces(interfaces[i],name,type);
			if(field != null){
				break;
			}
		}
	}
	return field;
}

private static Method findMethodInInterfaces(final Class targetClass,final String name,final Class returnType,final int len,final Class types[]){

	Method method = findMethod(targetClass, name, returnType, len, types);
	if(method != null)
		return method;
	final Class<?> interfaces[] = targetClass.getInterfaces();
	if(interfaces != null){
		for(int i=0;i<interfaces.length;i++){
			method = findMethodInInterfaces(interfaces[i],name,returnType,len,types);
			if(method != null){
				break;
			}
		}
	}
	return method;
}

private static Field resolveField(final long def){
	int id = decodeName(def);
	Object o = cache[id];
	if(o instanceof String){
		// 形式: クラス \b 名前 \b 型
		final String entry = names[id];
		// Separators are character 8; the class and type parts are base-36 numbers passed to
		// resolveClass as new def values.
		int start = entry.indexOf(8);
		final Class hostClass = resolveClass(Long.parseLong(entry.substring(0, start),36));
		start++;
		int end = entry.indexOf(8, start);
		final String fieldName = entry.substring(start, end);
		end++;
		final Class fieldType = resolveClass(Long.parseLong(entry.substring(end),36));

		Class targetClass = hostClass;
		Field field = null;
		// Checks the class, then its interfaces, then moves up the superclass chain; reaching
		// java.lang.Object without a match throws RuntimeException.
		while((field = findField(targetClass,fieldName,fieldType))==null){
			final Class<?> interfaces[] = targetClass.getInterfaces();
			if(interfaces != null){
				for(int i=0;i<interfaces.length;i++){

					field = findFieldInInterfaces(interfaces[i],fieldName,fieldType);
					if(field != null){
						break;
					}
				}
			}
			if(field != null)
				break;
			if(targetClass.getName().equals("java.lang.Object")){
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException");
				sb.append(" in ");
				sb.append(hostClass.getName());
				sb.append(' ');
				sb.append(fieldType.getName());
				sb.append(' ');
				sb.append(fieldName);

				throw new RuntimeException(sb.toString());
			}
			targetClass = targetClass.getSuperclass();
			if(targetClass == null)
				targetClass = resolveClass(247765064247860L);
		}
		// Replaces the String entry so later lookups with the same id return the Field directly.
		cache[id] = field;
		return field;
	}
	else {
		return (Field)o;
	}
}

private static Method resolveMethod(final long def){
	int id = decodeName(def);
	Object o = cache[id];
	if(o instanceof String){
		// 形式: クラス \b 名前 \b 引数型... \b 戻り値型 \b
		final String entry = names[id];
		int start = entry.indexOf(8);
		final Class hostClass = resolveClass(Long.parseLong(entry.substring(0, start), 36));
		start++;
		final int end = entry.indexOf(8, start);
		final String methodName = entry.substring(start, end);
		// Counts the separators after the name, so the entry must end with one. For name followed
		// by \bP1\bP2\bR\b the count is 3, giving two parameter types and R as the return type.
		int count = -1;
		int pos = end;
		do {
			count++;
			pos++;
		} while((pos = entry.indexOf(8, pos)) > -1);
		final Class paramTypes[] = new Class[count - 1];
		Class returnType = null;
		int segmentStart = end + 1;
		for(int i=0;i<count;i++){
			final int segmentEnd = entry.indexOf(8, segmentStart);
			// The last segment read is left as the return type; earlier ones are also stored as
			// parameters.
			returnType = resolveClass(Long.parseLong(entry.substring(segmentStart, segmentEnd), 36));
			if(i < paramTypes.length)
				paramTypes[i] = returnType;
			segmentStart = segmentEnd + 1;
		}

		Class targetClass = hostClass;
		Method method = null;
		// First pass: methods declared on the class and its superclasses; second pass: interfaces
		// at every level of the hierarchy.
		while((method = findMethod(targetClass,methodName,returnType,paramTypes.length,paramTypes))==null){
			if(targetClass.getName().equals("java.lang.Object"))
				break;
			targetClass = targetClass.getSuperclass();
			if(targetClass == null){
				resolveClass(247765064247860L);
				break;
			}
		}
		if(method == null){
			targetClass = hostClass;

			while(true){
				final Class<?> interfaces[] = targetClass.getInterfaces();
				if(interfaces != null){
					for(int i=0;i<interfaces.length;i++){
						method = findMethodInInterfaces(interfaces[i],methodName,returnType,paramTypes.length,paramTypes);
						if(method != null){
							cache[id] = method;
							return method;
						}
					}
				}
				if(targetClass.getName().equals("java.lang.Object")){
					final StringBuffer sb = new StringBuffer();
					sb.append("NoSuchMethodException");
					sb.append(" in ");
					sb.append(hostClass.getName());
					sb.append(' ');
					sb.append(returnType.getName());
					sb.append(' ');
					sb.append(methodName);
					sb.append('(');
					for(int i=0;i<paramTypes.length;i++){
						sb.append(paramTypes[i].getName());
						if(i + 1 < paramTypes.length){
							sb.append(", ");
						}
					}
					sb.append(')');

					throw new RuntimeException(sb.toString());
				}

				targetClass = targetClass.getSuperclass();
				if(targetClass == null)
					targetClass = resolveClass(247765064247860L);

			}
		}
		cache[id] = method;
		return method;
	}
	else {
		return (Method)o;
	}
}

private static void initTables(){
	Object[] objs = cache;
	// Index 1 starts as int.class with a name set, so resolveClass returns it directly and
	// decodeName returns early for it.
	objs[0] = "";
	objs[1] = int.class;
	names[1] = "java/lang/Integer";
	objs[2] = "";
	objs[3] = "";
	objs[4] = "";

}

static{
	// Fills the tables once at class initialization, before any member can read them.
	initTables();
}
}
