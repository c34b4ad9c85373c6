/*
 * A game main-menu scene. On init it builds four sprite slots and two text buttons. Each frame it
 * draws them with a status message, and it updates that message when a slot reports a visit. Each
 * text constant comes from a per-site helper that builds a call site from a bootstrap handle on
 * first use, caches it in a shared atomic cell table, and rethrows any stored linkage failure on
 * later calls. Static helpers turn encoded keys into classes, methods, fields and method handles,
 * caching each result in lookupCache, which the static initialiser fills before any lookup.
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

/**
 * Each slot is created with this menu as its visitor, so slot events arrive in visit.
 */
public
class MainMenu2 extends BaseScene implements
EntryVisitor
{
	/**
	 * Holds exactly four slots, filled by init; visit and render index 0 to 3, so init must run
	 * before either.
	 */
	private Slot3[] slots = new Slot3[4];
	private Sprite sprites;
	private Sprite background;
	private GameWindow2 window;
	private TextField launchButton;
	private TextField exitButton;
	private TextRenderer font;
	/**
	 * The text drawn under the slots; visit or setMessage replace the initial value.
	 */
	private String message =
	
decodeString0(365, 340576497955344L);
	private GameContext container;
	private static String loadError;

	public MainMenu2()
	{
		super(
		Strings.get(364));
	}

	/**
	 * Starts the menu in a window at 800 by 600 with the flag false; a FlaggedException during
	 * setup or start is printed, not rethrown.
	 */
	public static void main(String[] args){

		try{
			GameWindow2 win = new GameWindow2(new MainMenu2());
			win.setDisplayMode(800, 600, false);
			win.start();
		} catch(FlaggedException e) {
			e.printStackTrace();
		}
	}

	@Override
public void visit(Widget target){
		System.out.println(
stringSite1(372, 340576497955344L)
+target);
		for(int i=0;i<4;++i){
			if(target == slots[i]){
				message = 
stringSite2(373, 340576497955344L)
+(i+1)+
stringSite3(374, 340576497955344L)
;
			}
		}
		if(target == exitButton){
		}
	}

	@Override
	public void init(final GameContext container)throws FlaggedException{
		if(container instanceof GameWindow2){
			window = (GameWindow2)container;
			window.setTitle(
stringSite4(366, 340576497955344L)
);
		}
		font = new BitmapFont(
stringSite5(367, 340576497955344L)
,
stringSite6(368, 340576497955344L)
);
		launchButton = new TextField(container, font, 150,20, 500,35,
			new MethodLinker4(this)
			);
		// The exit button sits 50 units below the launch button and has the same size.
		exitButton = new TextField(container, font, 150,70, 500,35,
			new ExitListener(this)
			);
		exitButton.setBorderColor(Color2.BORDER);

		// Stored so the context is still reachable after init returns.
		this.container = container;
		sprites = new Sprite(
stringSite7(369, 340576497955344L)
);
		background = new Sprite(
stringSite8(370, 340576497955344L)
);
		container.setScreen(
stringSite9(371, 340576497955344L)
,0,0);

		for(int i=0;i<4;++i){
			// Slots are stacked at y = 100, 200, 300 and 400, one per index, sharing one sprite
			// sheet.
			slots[i] = new Slot3(container, sprites, 300,100+(i*100), 200,90, this);
			slots[i].setBorderColor(
					new Color2(1.0f,1.0f,1.0f,0.8f)
					);
			slots[i].setBackgroundColor( new Color2(1.0f,1.0f,1.0f,0.9f) );
		}
	}
	
	/**
	 * Key 1 ends the process; key 59 switches to 640 by 480 and logs a FlaggedException instead of
	 * passing it on.
	 */
	@Override
	public void onKeyHook(int key,char ch)
	{
		if( key == 1) System.exit(0);
		if( key == 60 ) window.toggleMode();
		if( key == 59 && window != null ) {
			try{
				window.setDisplayMode(640, 480, false);
			} catch(FlaggedException e){
				ErrorLog.logException(e);
			}
		}
	}

	@Override
	public void update(GameContext container,int delta){
	}

	/**
	 * Draw order matters: the background goes first so slots and buttons appear on top, and the
	 * font is set before the message is drawn below the 500-unit-high background.
	 */
	@Override
	public void render(GameContext game,Graphics g){

		background.draw(0.0F,0.0F,800.0F,500.0F);
		
		for(int i=0;i<4;++i){
			slots[i].render(game,g);
		}
		launchButton.render(game, g);
		exitButton.render(game, g);
		g.setFont( font );

		g.drawString(message, 200.0F , 550.0F );
	}

	/**
	 * Each slot holds either an encoded String or, once resolved, the Class, Method or Field it
	 * names.
	 */
	private static final Object[] lookupCache = new Object[5];
	/**
	 * Decoded text per slot; null until decodeIndex fills it.
	 */
	private static final String[] lookupNames = new String[5];
	static {
		// Must run before any key is resolved, since every lookup reads these arrays.
		initLookupTables();
		if(getLoadError() == null) {
			setLoadError("");
		}
	}
	private static void initLookupTables() {
		Object[] entries = lookupCache;
		entries[0] = "";
		// Slot 1 already holds a Class with its name set, so decodeIndex returns early and
		// resolveClass hands back int.class without loading anything.
		entries[1] = int.class;
		lookupNames[1] = "java/lang/Integer";
		
		entries[2] = "";
		
		entries[3] = "";
		entries[4] = "";
	}
	// Entry format: owner id, name, then type ids, each part ending in char 8
private static Method resolveMethod(long a){
		// Decoding the slot first guarantees lookupNames[index] is set before it is parsed below.
		int index = decodeIndex( a );
		Object entry = lookupCache[index];
		if(!(entry instanceof String)){
			return (Method)entry;
		}
		String name = lookupNames[index];
		int z = name.indexOf(8);
		// The owner id is a base-36 key, fed back through resolveClass.
		Class owner = resolveClass(Long.parseLong( name.substring(0,z),36));
		int x = z+1;
		z = name.indexOf(8,x);
		String methodName = name.substring(x,z);
		int argCount = -1;
		x=z;
		// Counts the type ids after the method name. For "O\bfoo\bA\bB\b" it stops with argCount
		// 2: A is the one parameter and B, the last id, is the return type.
		do{
			argCount++;
			x++;
		}while((x = name.indexOf(8,x)) > -1);
		Class[] argTypes = new Class[argCount-1];
		Class returnType = null;
		x = z+1;
		for(int i=0;i < argCount;++i){
			z = name.indexOf(8,x);
			returnType = resolveClass(Long.parseLong(name.substring(x,z),36));
			if(i < argTypes.length)argTypes[i] = returnType;
			x = z+1;
		}
		Class clazz = owner;
		Method m;
		// Searches declared methods up the superclass chain first, so a class's own method wins
		// over an inherited interface one.
		for( ; ; ){
			m = findDeclaredMethod( clazz, methodName,returnType,argCount-1,argTypes);
			if( m != null ) break;
			if(clazz.getName().equals("java.lang.Object"))break;
			clazz = clazz.getSuperclass();
			if(clazz == null){
				resolveClass(225238488538943L);
				break;
			}
		}
		// Only if no class declares it are the interfaces of each class in the chain searched,
		// recursively through their superinterfaces.
		if( m == null ){
			clazz = owner;
			for( ; ; ){
				Class[] ifaces = clazz.getInterfaces();
				if(ifaces != null){
					for( int i=0; i < ifaces.length; i++){
						m = findMethod(ifaces[i],methodName,returnType,argCount-1,argTypes);
						if( m != null ) break;
					}
					if( m != null ) break;
				}
				if(clazz.getName().equals("java.lang.Object"))break;
				clazz = clazz.getSuperclass();
				if(clazz == null) clazz = resolveClass( 225238488538943L);
			}
		}
		if(m != null){
			// Replacing the String with the Method makes later lookups return at once.
			lookupCache[index] = m;
			return m;
		}
		StringBuffer msg = new StringBuffer();
		msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
		msg.append(returnType.getName()).append(' ');
		msg.append(methodName).append('(');
		int k = 0;
		while(k < argCount-1){
			msg.append(argTypes[k].getName());
			k++;
			if(k < argCount-1)msg.append(", ");
		}
		msg.append(')');
		throw new RuntimeException(msg.toString());
	}
private static Class resolveClass(long a)
{
Object cached = null;
	int index = decodeIndex( a);
	cached = lookupCache[index];
	Class ret;
	try{
		if(cached instanceof String){
			ret = Class.forName( lookupNames[index]);
			lookupCache[index] = ret;
			return ret;
		}
	}catch(Exception e){
		throw new RuntimeException(e.toString());
	}
	ret = (Class)cached;
	return ret;
}
public static void setLoadError(String loadError) {
		MainMenu2.loadError = loadError;
	}
/**
 * Static accessors give other classes in this package the buttons and message; setMessage returns
 * the value it stored.
 */
static TextField getExitButton(MainMenu2 menu) {
return menu.exitButton;
}
static TextField getLaunchButton(MainMenu2 menu) {
return menu.launchButton;
}
static String setMessage(MainMenu2 menu, String message) {
menu.message = message;
return message;
}
public static String getLoadError() {
return loadError;
}
/**
 * Entry layout: owner id, field name and type id, separated by char 8, with the type id running to
 * the end of the string.
 */
private static Field resolveField(long a){
		int index = decodeIndex( a );
		Object entry = lookupCache[index];
		if(!(entry instanceof String) ){
			return (Field)entry;
		}
		String name = lookupNames[index];
		int z = name.indexOf(8);
		String temp = name.substring(0,z);
		long cid = Long.parseLong(temp,36);
		Class owner = resolveClass( cid);
		int x = z+1;
		z = name.indexOf(8, x);
		temp = name.substring(x,z);
		String fieldName = temp;
		temp = name.substring(z+1);
		cid = Long.parseLong(temp,36);
		Class type = resolveClass( cid );
		Field field;
		Class clazz = owner;
		// For each class from the owner upward, it checks declared fields, then interface fields,
		// and the first match on both name and exact type wins.
		for( ; ; ){
			field = findDeclaredField( clazz, fieldName,type);
			if( field != null ) break;
			Class[] ifaces = clazz.getInterfaces();
			if(ifaces != null){
				for( int i=0; i < ifaces.length; i++){
					field = findField(ifaces[i],fieldName,type);
					if( field != null ) break;
				}
				if( field != null ) break;
			}
			if(clazz.getName().equals("java.lang.Object"))break;
			clazz = clazz.getSuperclass();
			if(clazz == null) clazz = resolveClass( 225238488538943L );
		}
		if(field == null){
			StringBuffer sb = new StringBuffer().append("NoSuchFieldException in ");
			sb.append(owner.getName()).append(' ').append(type.getName()).append(' ');
			sb.append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		// Caching the Field means the parse and search run once per slot.
		lookupCache[index] = field;
		return field;
	}
/**
 * Through the unchecked cast, any Throwable, checked or not, escapes without being declared; the
 * return type lets callers write throw sneakyThrow(e).
 */
private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E{
		throw (E)e;
	}
private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup
			lookup,String name,java.lang.invoke.MethodType type)
		{
			// The site's first target collects all call arguments into an Object[] and calls the
			// bootstrapHandle1 handle with lookup, site, name and type bound in front, so the
			// first call links the site.
			MutableCallSite site = new MutableCallSite(type);
			try{
				MethodHandle linker = bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
				linker = MethodHandles.insertArguments(linker,0,lookup,site,name,type);
				// Adapts the collector to the site's exact type, as setTarget requires.
				linker = MethodHandles.explicitCastArguments(linker,type);
				site.setTarget( linker);
				return site;
			}catch(Exception e){
				StringBuilder sb = new StringBuilder();
				sb.append("").append(" : ");
				sb.append(name).append(" : ");
				sb.append(type.toString());
				throw new RuntimeException(sb.toString(),e);
			}
		}

	// Links the call site on first use, then invokes the resolved target; the last argument is the lookup key
	private static Object linkAndInvoke(java.lang.invoke.MethodHandles.Lookup
			lookup,MutableCallSite callsite,String name,java.lang.invoke.MethodType
			type,Object[] args)
	{
		try{
			// The key is read from the final argument as a Long.
			MethodHandle handle = resolveHandle(lookup,callsite,name,type,((Long)args[args.length-1]).longValue());
			// Swapping the target means later calls skip linking and go straight to the resolved
			// member.
			callsite.setTarget(MethodHandles.explicitCastArguments(handle,type));
			// The current call still has to be completed, so the collected array is spread back
			// into the handle's arguments.
			return (Object)handle.asSpreader(Object[].class,args.length).invoke(args);
		}catch(Throwable e){
			throw sneakyThrow(e);
		}
	}
	
	private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup
			lookup,MutableCallSite callsite,String name,java.lang.invoke.MethodType
			type,long cid)
	{
		Method method = null;
		Field field = null;
		char c = name.charAt(0);
		MethodHandle ret;
		try{
			// The first character of the site name picks the access kind: 'W' instance getter,
			// 0x00F4 instance setter, 0x00B5 static getter, 0x00CA static setter; any other
			// character means a method.
			if(c == 'W' || c == (char)0x00F4 || c == (char)0x00B5 || c == (char)0x00CA ){
				field = resolveField( cid);
				Class owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class type2 = field.getType();
				if( c == 'W'){
					ret = lookup.findGetter(owner,fieldName,type2);
				}else if(c == (char)0x00F4){
					ret = lookup.findSetter(owner,fieldName,type2);
				}else if( c== (char)0x00B5 ){
					ret = lookup.findStaticGetter(owner,fieldName,type2);
				}else{
					ret = lookup.findStaticSetter(owner,fieldName,type2);
				}
			}else{
				method = resolveMethod(cid);
				Class owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType type2 = MethodType.methodType(
					method.getReturnType(),method.getParameterTypes() );
				// 0x00D9 selects a virtual call and 0x00A5 a static one; anything else becomes a
				// special call with the owner as caller.
				if( c == (char)0x00D9 ){
					ret = lookup.findVirtual(owner,methodName,type2);
				}else if( c == (char)0x00A5 ){
					ret = lookup.findStatic(owner,methodName,type2);
				}else{
					ret = lookup.findSpecial(owner,methodName,type2,owner);
				}
			}
			// The call site passes the key as its trailing long, so the handle gains an ignored
			// long parameter to match.
			ret = MethodHandles.dropArguments( ret, type.parameterCount()-1,long.class);
			
		}catch(Exception e){
			// The message combines the exception class, the member if one was resolved, and the
			// exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append( field != null ? field.toString() : (method != null ? method.toString():" null ")).append(" : ");
			sb.append((e.toString()));
			throw new RuntimeException(sb.toString());
		}
		return ret;
	}
	// The key's top bits hold the table index; the entry is decoded in place on first access
private static int decodeIndex(long a){
		// The top 18 bits give the index; a slot that is already decoded or already resolved is
		// returned unchanged.
		int index = (int)(a >>> 46);
		if(lookupNames[index] != null){
			return index;
		}
		Object value = lookupCache[index];
		if(! ( value instanceof String) ){
			return index;
		}
		int xor0 = 0;
		// Bits 42 to 47 pick an offset from this fixed 64-entry table.
		switch( (int)(( a >>> 42) & 0x3FL)){
			case 0: xor0 = 62; break;
			case 1: xor0 = 19; break;
			case 2: xor0 = 51; break;
			case 3: xor0 = 31; break;
			case 4: xor0 = 4; break;
			case 5: xor0 = 43; break;
			case 6: xor0 = 25; break;
			case 7: xor0 = 9; break;
			case 8: xor0 = 2; break;
			case 9: xor0 = 56; break;
			case 10: xor0 = 37; break;
			case 11: xor0 = 45; break;
			case 12: xor0 = 6; break;
			case 13: xor0 = 13; break;
			case 14: xor0 = 42; break;
			case 15: xor0 = 1; break;
			case 16: xor0 = 15; break;
			case 17: xor0 = 34; break;
			case 18: xor0 = 11; break;
			case 19: xor0 = 8; break;
			case 20: xor0 = 35; break;
			case 21: xor0 = 27; break;
			case 22: xor0 = 58; break;
			case 23: xor0 = 59; break;
			case 24: xor0 = 55; break;
			case 25: xor0 = 57; break;
			case 26: xor0 = 17; break;
			case 27: xor0 = 61; break;
			case 28: xor0 = 20; break;
			case 29: xor0 = 26; break;
			case 30: xor0 = 14; break;
			case 31: xor0 = 0; break;
			case 32: xor0 = 38; break;
			case 33: xor0 = 32; break;
			case 34: xor0 = 39; break;
			case 35: xor0 = 60; break;
			case 36: xor0 = 3; break;
			case 37: xor0 = 5; break;
			case 38: xor0 = 40; break;
			case 39: xor0 = 63; break;
			case 40: xor0 = 28; break;
			case 41: xor0 = 41; break;
			case 42: xor0 = 49; break;
			case 43: xor0 = 47; break;
			case 44: xor0 = 48; break;
			case 45: xor0 = 12; break;
			case 46: xor0 = 54; break;
			case 47: xor0 = 53; break;
			case 48: xor0 = 22; break;
			case 49: xor0 = 23; break;
			case 50: xor0 = 30; break;
			case 51: xor0 = 52; break;
			case 52: xor0 = 50; break;
			case 53: xor0 = 24; break;
			case 54: xor0 = 36; break;
			case 55: xor0 = 16; break;
			case 56: xor0 = 7; break;
			case 57: xor0 = 44; break;
			case 58: xor0 = 29; break;
			case 59: xor0 = 10; break;
			case 60: xor0 = 18; break;
			case 61: xor0 = 46; break;
			case 62: xor0 = 21; break;
			default: xor0 = 33; break;
		}
		int xor = xor0;
		int[] xors = new int[ 6];
		for(int i=0;i<6;i++){
			// The low 42 bits split into six 7-bit groups, each reduced by the offset modulo 128.
			// A group of 10 with offset 62 gives 10 - 62 + 128 = 76.
			xors[i] = (int)( (a >>> (7*(5-i))) & 0x7FL) - xor;
			if(xors[i] < 0) xors[i] += 128;
		}
		char[] chars = ((String)value).toCharArray();
		for(int i=0;i<chars.length;++i){
			int key = xors[ i % xors.length];
			// A zero key stops decoding early, leaving the remaining characters as they were.
			if(key == 0) break;
			chars[i] ^= key;
		}
		// Only lookupNames changes; lookupCache keeps the encoded String until the resolve step
		// replaces it.
		lookupNames[index] = new String(chars);
		return index;
	}
/**
 * Depth-first through superinterfaces; the first match found is returned.
 */
private static Method findMethod(Class clazz, String mname,Class returnType,int argCount,Class[] argType)
	{
		Method m = findDeclaredMethod(clazz,mname,returnType,argCount,argType);
		if(m != null) return m;
		Class[] ifaces = clazz.getInterfaces();
		if(ifaces != null){
			for( int i=0; i < ifaces.length; ++i){
				m = findMethod(ifaces[i],mname,returnType,argCount,argType);
				if( m != null )return m;
			}
		}
		return null;
	}
/**
 * Same depth-first order as findMethod, applied to fields.
 */
private static Field findField(Class clazz,String fieldName, Class type)
	{
		Field field = findDeclaredField(clazz,fieldName,type);
		if( field != null) return field;
		Class[] ifaces = clazz.getInterfaces();
		if(ifaces != null){
			for( int i=0; i < ifaces.length; i++){
				field = findField(ifaces[i],fieldName,type);
				if( field != null ) return field;
			}
		}
		return null;
	}
	/**
	 * Looks only at fields the class itself declares and needs an identical type, not an
	 * assignable one.
	 */
	private static Field findDeclaredField(Class clazz,String fieldName,Class type)
	{
		Field fields[] = clazz.getDeclaredFields();
		for(Field f : fields){
			if(f.getName().equals(fieldName) && f.getType() == type)return f;
		}
		return null;
	}
	/**
	 * Return and parameter types must be identical Class objects; the first match in
	 * getDeclaredMethods order is returned.
	 */
	private static Method findDeclaredMethod(Class clazz, String name,Class returnType, int length,Class[] argTypes)
	{
		Method[] methods =  clazz.getDeclaredMethods();
		Method method = null;
		Class[] types;
loop:
		for(Method m : methods){
			if(!m.getName().equals(name))continue;
			if(m.getReturnType() != returnType)continue;
			types = m.getParameterTypes();
			if(types.length != length)continue;
			for(int i=0;i<length; ++i){
				if( types[i] != argTypes[i] ){
					continue loop;
				}
			}
			method = m;
			break;
		}
		return method;
	}
/**
 * Twelve cells, each written once with either a value or a LinkageError.
 */
private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;
		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored entry when threads race, and every caller gets
			// that same entry back.
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return cells.get(cell);
		}
		/**
		 * A stored error is thrown again on each call, so a failed link is never retried.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if(!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the requested MethodType; the new site's target must match it
				// exactly.
				if(!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch(Error error) {
				// Errors pass through unchanged; any other Throwable is wrapped in
				// BootstrapMethodError.
				throw error;
			}
			catch(Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The bootstrap result passes through an identity handle, which converts it to the
				// class given in args[2].
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch(Error error) {
				throw error;
			}
			catch(Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}
		/**
		 * Maps a reflective exception to a LinkageError: an existing LinkageError cause is reused,
		 * the three specific exception types get matching errors, and anything else becomes
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if(ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if(ex instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(ex.getMessage());
			}
			if(ex instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(ex.getMessage());
			}
			if(ex instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(ex.getMessage());
			}
			// Links the original cause, or the exception itself when it has none.
			linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
			return linkageError;
		}
		static <E extends Throwable> RuntimeException pass(Throwable ex) throws E {
			throw (E)ex;
		}
	}
	/**
	 * Cell 0. The site's target must be exactly (int, long) returning String, as stringSiteType
	 * describes, or invokeExact fails.
	 */
	private static String decodeString0(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 1 holds a static handle of type (Lookup, String, MethodType) returning CallSite, the
	 * same shape as bootstrap.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(MainMenu2.class, "", bootstrapType0()), null);
			}
			catch(ReflectiveOperationException ex) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapType0() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}
	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
	}
	/**
	 * Cell 2 holds a static handle whose type matches linkAndInvoke's parameters.
	 */
	private static MethodHandle bootstrapHandle1() {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(MainMenu2.class, "", bootstrapType2()), null);
			}
			catch(ReflectiveOperationException ex) {
				linked = CallSiteCache.keep(2, null, CallSiteCache.failure(ex));
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(2, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapType2() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}
	/**
	 * Cell 3; each stringSite helper has its own cell, so each use site links once independently
	 * of the others.
	 */
	private static String stringSite1(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 4, used for the text before the slot number in visit.
	 */
	private static String stringSite2(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 5, used for the text after the slot number in visit.
	 */
	private static String stringSite3(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(5, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 6, used for the window title in init.
	 */
	private static String stringSite4(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(6, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 7, the first font argument in init.
	 */
	private static String stringSite5(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(7, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 8, the second font argument in init.
	 */
	private static String stringSite6(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(8, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 9, the slot sprite sheet in init.
	 */
	private static String stringSite7(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(9, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 10, the background sprite in init.
	 */
	private static String stringSite8(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(10, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
	/**
	 * Cell 11, the screen name passed to setScreen in init.
	 */
	private static String stringSite9(int siteId, long key) {
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if(linked == null) {
			try {
				linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch(LinkageError error) {
				linked = CallSiteCache.keep(11, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
		}
		catch(Throwable ex) {
			throw CallSiteCache.pass(ex);
		}
	}
}
