/*
 * Builds a draggable window that lists key-and-label entries, reads them from a text file, writes
 * them back out, and hides entries whose key does not contain the search text. Every literal it
 * shows or parses comes from a decodeTextN call. The first such call links a call site through
 * bootstrap, and the site's first invocation runs bootstrapInvoke, which uses the long argument to
 * find a field or method through resolveHandle and then relinks the site straight to it.
 * resolveField, resolveMethod and resolveClass share resolvedCache and decodedNames, indexed
 * through decodeIndex, while CallSiteCache records each linked site or linking error per slot.
 */
package app.linkage;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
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
 * Window for loading, saving and filtering a list of name mappings. Groups a ListView with a couple boolean
 * options.
 */
public class MenuScreen4 extends DraggableWindow{
	private static String basePath;
	/**
	 * Per index this holds a String while unresolved, and the resolved Field, Method or Class
	 * afterwards; the resolvers test instanceof String to tell the two states apart.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Plain text for each index, written once by decodeIndex and then reused; a non-null entry
	 * makes decodeIndex return at once.
	 */
	private static final String[] decodedNames = new String[5];

	/**
	 * Inner group that buildLayout fills and adds last to the window's own root group from
	 * getRootGroup(), so the two are separate containers.
	 */
	private final BlendRenderer rootGroup = new BlendRenderer(false);
	/**
	 * Shared by the list and every entry panel created in addItem, so rows match the list width.
	 */
	private final int panelWidth = 200;
	
	private ListView itemList;

	/**
	 * Field initializers run before the constructor body, so these two options are built before
	 * the title bar; buildLayout adds their components below the filter rows.
	 */
	public BooleanOption primaryButton = BooleanOption.create(this, decodeText0(3375, 296216138104894L), false, decodeText1(3376, 296216138104894L));
	public BooleanOption secondaryButton = BooleanOption.create(this, decodeText2(3377, 296216138104894L), false, decodeText3(3378, 296216138104894L));
	
	public MenuScreen4(){
		// The title comes from Strings.get, while every other literal in this class goes through a
		// decodeTextN call.
		super(Strings.get(3374), false);
		getRootGroup().setOpacity2(1);
		getRootGroup().setColor(new Color(100, 100, 100, 40)); //make transparent
		// Zero-spacing animation with empty margins so the title bar and rootGroup sit flush
		// inside the window.
		getRootGroup().setAnimation(new Animation2(0.0D, 0.0D, 5000, 1, new Margins(0, 0, 0, 0)));

		BlendRenderer titleBar = new BlendRenderer(false);
		titleBar.setWidth(getWidth());
		titleBar.setHeight(20);
		titleBar.setAnimation(new Animation2(2.0D, 0, 5000, 5, new Margins(2, 2, 0, 0)));

		TextLabel2 title = new TextLabel2(decodeText4(3379, 296216138104894L), SlotIndex.NONE, 1.25);
		title.setWidth(48);
		title.setHeight(20);
		title.setAutoSize(false);
		titleBar.add(title);

		TextPanel load = new TextPanel(decodeText5(3380, 296216138104894L), 0.35f, 2.0f, 2.0f, true);
		load.setTooltip(decodeText6(3381, 296216138104894L));
		load.setWidth(15);
		load.setHeight(15);
		// Each title-bar button gets its own handler object holding this window; the handler
		// decides what a click does.
		load.setHandler(new ReflectiveLinker13(this));
		titleBar.add(load);

		TextPanel save = new TextPanel(decodeText7(3382, 296216138104894L), 0.35f, 2.0f, 2.0f, true);
		save.setTooltip(decodeText8(3383, 296216138104894L));
		save.setWidth(15);
		save.setHeight(15);
		save.setHandler(new DynamicLinker2(this));
		titleBar.add(save);
		
		TextPanel snapshot = new TextPanel(decodeText9(3384, 296216138104894L), 0.35f, 2.0f, 2.0f, true);
		snapshot.setTooltip(decodeText10(3385, 296216138104894L));
		snapshot.setWidth(15);
		snapshot.setHeight(15);
		snapshot.setHandler(new ExitAction(this));
		titleBar.add(snapshot);

		TextInput midField = new TextInput();
		midField.setWidth(100);
		midField.setHeight(15);
		midField.setText(decodeText11(3386, 296216138104894L));
		midField.setValue(1);
		midField.setColor(new Color(100, 100, 100, 40));
		// The handler is given both the window and the field so it can read the field's text when
		// it fires.
		midField.setHandler(new HookAdapter(this, midField));
		titleBar.add(midField);

		getRootGroup().add(titleBar);

		// Called last so the title bar is already in the root group and rootGroup is added after
		// it.
		buildLayout();
	}
	
	private void buildLayout(){

		rootGroup.setLayout(new GridLayout2(2.0D, 2.0D, 5000, 1, new Margins(2, 2, 2, 2)));
		
		//initialize the main list.
		itemList = new ListView(false);
		// Uses panelWidth so the list and its entry panels share one width.
		itemList.setWidth(panelWidth);
		itemList.setHeight(150);
		GridLayout2 itemListLayout = new GridLayout2(0.0D, 2.0D, 5000, 1, new Margins(0, 0, 0, 0));
		itemListLayout.disableVertical();
		itemList.getContent().setLayout(itemListLayout);
		rootGroup.add(itemList);
		
		//initialize top search bar components.
		BlendRenderer filters = new BlendRenderer(false);
		filters.setLayout(new GridLayout2(2.0D, 2.0D, 2, 2, new Margins(0, 0, 0, 0)));
		final ShadowPanel search = new ShadowPanel(decodeText16(3391, 296216138104894L), true);
		// This field is built with the search button, and the same field is later passed to the
		// search button's handler, so both ways of searching work on one text source.
		TextInput midField = new SubmitOnEnterField(this, search);
		midField.setWidth(184);
		midField.setHeight(15 / 1);
		midField.setText(decodeText17(3392, 296216138104894L));
		midField.setValue(1);
		midField.setColor(new Color(100, 100, 100, 40));
		filters.add(midField);
		search.setText(searchLabel);
		search.setHeight(15 / 1);
		search.setWidth(15 / 1);
		search.setRadius(1);
		search.setColor(new Color(100, 100, 100, 40));
		filters.add(search);
		rootGroup.add(filters); 
		
		//initialize bottom filter
		BlendRenderer filters2 = new BlendRenderer(false);
		filters2.setLayout(new GridLayout2(2.0, 2.0, 1, 1, new Margins(0, 0, 0, 0)));

		// Kept as a field because getFilterBox hands it out; it starts disabled and gets a
		// ConnectHandler.
		filterBox = new ShadowPanel(decodeText18(3393, 296216138104894L), true);
		filterBox.setTooltip(decodeText19(3394, 296216138104894L));
		filterBox.setHeight(18 / 1);
		filterBox.setWidth(201);
		filterBox.setEnabled(false);
		filterBox.setHandler(new ConnectHandler(this));
		filters2.add(filterBox);
		
		rootGroup.add(filters2);

		rootGroup.add(primaryButton.getComponent()); 
		rootGroup.add(secondaryButton.getComponent());
		
		//the search button filters by the text field.
		search.setHandler(new SignInputHandler(this, midField));
		
		getRootGroup().add(rootGroup);
	}
	
	@Override
	public void setVisible(boolean visible){
		RenderUtil.drawSolidRect(0, 0, PlayerState.getLevel(), PlayerState.getState(), Color.BLACK);
		super.setVisible(false);
	}
	
	@Override
	public void reset(){
		setFlagged(false);
		setOpen(false);
		
		getRootPanel().setEnabled(false);
		// Puts the window's centre on a quarter of the level value; for a level of 800 and a width
		// of 200, x is 800 / 4 - 100 = 100. y is a quarter of the state value minus 100.
		setX(PlayerState.getLevel() / 4 - getWidth() / 2.0);
		setY(PlayerState.getState() / 4 - 100);
		// The local flags and position are set before the parent reset runs.
		super.reset();
	}
	
	//read a file into the list of mappings
	public void loadMappings(String path){
		try{
			BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
			String line;
			while((line = reader.readLine()) != null){
				// Only lines that contain the marker text are read as entries; all others are
				// skipped.
				if(line.contains( decodeText12(3387, 296216138104894L))){
					// A matching line must split into at least two tokens: token 0 becomes the key
					// and token 1 the label, and any further tokens are ignored.
					String[] tokens = line.split(decodeText13(3388, 296216138104894L));
					String obfuscatedName = tokens[0];
					String deobfuscatedName = tokens[1];
					
					// Entries are appended, so loading a second file adds to the list and does not
					// replace it.
					this.addItem(new MemberLink(obfuscatedName, deobfuscatedName));
				}
			}
			reader.close();
			
			// Reached only after the whole file has been read, so a failed load does not record
			// the path.
			AppContext.instance.getSettings().recentFiles.remember(path);
		}catch(Exception e){}
	}
	
	//writes the local set of mappings to disk
	private void saveMappings(String file){
		try{
			PrintWriter writer = new PrintWriter(new File(file));
			// Only MenuPanel2 children are written, in list order; other children of the content
			// are skipped.
			for(BoardView panel : itemList.getContent().getChildren()){
				if(panel instanceof MenuPanel2){
					MenuPanel2 cPanel = (MenuPanel2) panel;
					// Each entry is written as key, separator, label and a terminator, which is
					// the form loadMappings splits back apart.
					writer.print(cPanel.getEntry().getKey() + decodeText14(3389, 296216138104894L) + cPanel.getEntry().getLabel() + decodeText15(3390, 296216138104894L));
				}
			}
			writer.close();
		}catch(Exception e){}
	}
	
	ShadowPanel filterBox;

	//use the search text to filter the set of entries.
	private void filterItems(TextInput search){
		// Lowercasing the search text here and each key below makes the match case-insensitive.
		String filterString = search.getInputField().getText().toLowerCase(); //gets txt in box
		for(BoardView panel : itemList.getContent().getChildren()){//iterates over itemList childen
			if(panel instanceof MenuPanel2){
				MenuPanel2 ePanel = (MenuPanel2) panel;
				// An empty search shows every entry; otherwise the key must contain the text, so
				// "ab" matches the key "XaBy".
				boolean show = (filterString.equals("") || ePanel.getEntry().getKey().toLowerCase().contains(filterString));
				
				//enable / disable entry
				ePanel.setEnabled(show);
			}
		}
	}
	
	// entry points for the window's listeners
	static void applyFilter(MenuScreen4 screen, TextInput search){
		// Static bridge that lets other classes reach the private filterItems.
		screen.filterItems(search);
	}
	
	/**
	 * adds a single entry to the list
	 * @param e the entry to add
	 */
	public void addItem(final LabeledKey e){
		// Each entry is wrapped in a MenuPanel2 linked to the list; saveMappings and filterItems
		// later look only at children of that type.
		MenuPanel2 panel = new MenuPanel2(itemList, e, panelWidth);
		itemList.addEntry(panel);
	}
	
	/**
	 * Static bridge that lets other classes reach the private saveMappings.
	 */
	static void saveTo(MenuScreen4 screen, String file){
		screen.saveMappings(file);
	}
	
	/**
	 * @param basePath the basePath to set
	 */
	public static void setBasePath(String basePath) {
		MenuScreen4.basePath = basePath;
	}

	/**
	 * @return the basePath
	 */
	public static String getBasePath() {
		return basePath;
	}
	
	/**
	 * @return the filterBox
	 */
	public ShadowPanel getFilterBox() {
		return filterBox;
	}
	
	private static void initConstants(){
		// Index 1 is preset to int.class together with a name, so decodeIndex returns at once for
		// it and resolveClass returns int.class without calling Class.forName; the other slots
		// hold a String, which marks them as unresolved.
		resolvedCache[0] = ""; resolvedCache[1] = int.class; decodedNames[1] = "java/lang/Integer"; resolvedCache[2] = ""; resolvedCache[3] = ""; resolvedCache[4] = "";
	}

	static {
		// Must run in the static initializer, before any field initializer calls a decodeTextN
		// method that reads these arrays.
		initConstants();
		if (getBasePath() != null) {
			setBasePath("");
		}
	}

	/**
	 * Called once per call site; the returned site starts with a target that sends every call to
	 * bootstrapInvoke.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String symbol, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			// The invoke handle is made to gather the call's arguments into an Object[], and
			// lookup, site, symbol and type are bound in front, so the site's target takes exactly
			// the call-site type.
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
					.asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, symbol, methodType), methodType));
			return callSite;
		} catch (Exception e) {
			// Any failure while building the target is rethrown unchecked, with the symbol and
			// type in the message.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(symbol).append(" : ")
					.append(methodType.toString()).toString(), e);
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String symbol, MethodType methodType, Object[] arguments)
			throws Throwable {
		// The last call argument is a long descriptor that names which field or method to link; it
		// must be boxed as a Long.
		long methodHandleDescriptor = (Long) (arguments[arguments.length - 1]);
		MethodHandle methodHandle = resolveHandle(lookup, callSite, symbol, methodType, methodHandleDescriptor);
		// Relinks the site to the resolved handle, so later calls skip this method and go straight
		// to the target.
		callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
		// The first call still has to be served, so the handle is run here on the gathered
		// arguments spread back out.
		return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String symbol, MethodType methodType, long methodHandleDescriptor) {
		// The first character of the symbol picks the handle kind: four characters select a field
		// getter, setter, static getter or static setter, and the rest select a method.
		char handleType = symbol.charAt(0);
		MethodHandle methodHandle = null;
		Field field = null;
		Method method = null;
		try {
			if(handleType == '\u00F8' || handleType == '\u00C3' || handleType == 'Q' || handleType == '\u00EA'){
				field = resolveField(methodHandleDescriptor);
				Class<?> declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if(handleType == '\u00F8'){
					methodHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
				}else if(handleType == '\u00C3'){
					methodHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
				}else if(handleType == 'Q'){
					methodHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				}else{
					methodHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}else{
				method = resolveMethod(methodHandleDescriptor);
				Class<?> declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				// The lookup type is built from the reflected method's own return and parameter
				// types, so the handle matches that declaration exactly.
				MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// One character selects a virtual call and 'K' a static call; every other method
				// kind falls through to findSpecial.
				if(handleType == '\u00F3'){
					methodHandle = lookup.findVirtual(declaringClass, methodName, targetType);
				}else if(handleType == 'K'){
					methodHandle = lookup.findStatic(declaringClass, methodName, targetType);
				}else{
					// findSpecial with the declaring class as caller binds the call to that
					// class's own method, with no overriding.
					methodHandle = lookup.findSpecial(declaringClass, methodName, targetType, declaringClass);
				}
			}
			if(true){
				// Drops the trailing long descriptor from the target, so only the real arguments
				// reach the field or method.
				methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
			}
		} catch (Exception ex) {
			StringBuilder message = new StringBuilder();
			// The message names the field or method that was resolved before the failure, or "
			// null " if neither was reached.
			message.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
			throw new RuntimeException(message.toString());
		}
		return methodHandle;
	}

	/**
	 * Write-once slots, one per lazily linked value, holding either a result or the LinkageError
	 * raised while making it.
	 */
	private static final class CallSiteCache {
		/**
		 * Slots 1 and 13 hold the bootstrap and invoke handles; the other 20 slots hold one call
		 * site for each decodeTextN method.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(22);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int slot, Object value, LinkageError error) {
			// compareAndSet from null means the first value stored wins if two threads race; the
			// loser reads back and uses the winner's cell.
			cells.compareAndSet(slot, null, new CallSiteCache(value, error));
			return cells.get(slot);
		}

		Object get() {
			// A stored error is thrown again on every access, so a failed link fails the same way
			// each time it is used.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object produced = bootstrap.invokeWithArguments(args);
				// The bootstrap result must be a CallSite whose target type equals args[2], the
				// requested MethodType; otherwise linking fails.
				if (!(produced instanceof CallSite)) {
					throw new ClassCastException();
				}
				Object expected = args[2];
				if (!((CallSite) produced).getTarget().type().equals(expected)) {
					throw new WrongMethodTypeException();
				}
				return produced;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				// Checked throwables are wrapped in BootstrapMethodError, while Errors pass
				// through unchanged.
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> requested = (Class<?>) args[2];
				return MethodHandles.identity(requested).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective exception into the matching LinkageError; a LinkageError cause is
		 * returned as is, and the fallback is IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof NoSuchMethodException) {
				out = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				out = new NoSuchFieldError(e.getMessage());
			}
			if (e instanceof IllegalAccessException) {
				out = new IllegalAccessError(e.getMessage());
			}
			// The cause is the original cause when there is one, otherwise the exception itself,
			// so the first failure stays in the chain.
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	private static Field resolveField(long symbol) {
		int index = decodeIndex(symbol);
		Object cached = resolvedCache[index];
		// Only an unresolved String entry is parsed; a resolved entry is returned at the bottom as
		// the cached Field.
		if (cached instanceof String) {
			String metadata = decodedNames[index];
			// The text holds three parts split by character code 8: a base-36 class id, the field
			// name and a base-36 type id.
			int classEnd = metadata.indexOf(8);
			String classId = metadata.substring(0, classEnd);
			Class<?> declaringClass = resolveClass(Long.parseLong(classId, Character.MAX_RADIX));
			int nameStart = classEnd + 1;
			int nameEnd = metadata.indexOf(8, nameStart);
			String fieldName = metadata.substring(nameStart, nameEnd);
			int typeStart = nameEnd + 1;
			String typeId = metadata.substring(typeStart);
			Class<?> fieldType = resolveClass(Long.parseLong(typeId, Character.MAX_RADIX));
			Class<?> parent = declaringClass;
			// The search checks the class's own fields, then its interfaces recursively, then
			// moves to the superclass, until it reaches java.lang.Object.
			while (true) {
				Field found = findDeclaredField(parent, fieldName, fieldType);
				if (found != null) {
					resolvedCache[index] = found;
					return found;
				}
				Class<?>[] interfaces = parent.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
						if (found != null) {
							resolvedCache[index] = found;
							return found;
						}
					}
				}
				String parentClassName = parent.getName();
				// Reaching java.lang.Object with no match ends the search with an unchecked
				// exception naming the class, type and field.
				if (parentClassName.equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ");
					message.append(declaringClass.getName());
					message.append(' ');
					message.append(fieldType.getName());
					message.append(' ');
					message.append(fieldName);
					throw new RuntimeException(message.toString());
				}
				parent = parent.getSuperclass();
				// A class with no superclass, such as an interface, continues from the class that
				// this fixed symbol resolves to.
				if (parent == null) {
					parent = resolveClass(252973423689181L);
				}
			}
		}
		return (Field) cached;
	}

	private static Method resolveMethod(long symbol) {
		int index = decodeIndex(symbol);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String metadata = decodedNames[index];
			int classEnd = metadata.indexOf(8);
			String classId = metadata.substring(0, classEnd);
			Class<?> declaringClass = resolveClass(Long.parseLong(classId, Character.MAX_RADIX));
			int nameStart = classEnd + 1;
			int nameEnd = metadata.indexOf(8, nameStart);
			String methodName = metadata.substring(nameStart, nameEnd);
			// Counts the code-8 separators after the name; each type token ends with one, so total
			// is the number of type tokens.
			int position = nameEnd;
			int total = -1;
			do {
				total++;
				position++;
			} while ((position = metadata.indexOf(8, position)) > -1);
			// The last token is the return type and the ones before it are parameters, so three
			// tokens give two parameters.
			Class<?>[] params = new Class[total - 1];
			Class<?> returnType = null;
			int tokenStart = nameEnd + 1;
			for (int i = 0; i < total; i++) {
				int tokenEnd = metadata.indexOf(8, tokenStart);
				String nextClassString = metadata.substring(tokenStart, tokenEnd);
				// returnType is set on every pass and keeps the last token, which is the return
				// type, after the loop ends.
				returnType = resolveClass(Long.parseLong(nextClassString, Character.MAX_RADIX));
				if (i < params.length) {
					params[i] = returnType;
				}
				tokenStart = tokenEnd + 1;
			}
			Class<?> parent = declaringClass;
			while (true) {
				// First pass: the class and its superclasses, matching name, return type and exact
				// parameter types.
				Method found = findDeclaredMethod(parent, methodName, returnType, params.length, params);
				if (found != null) {
					resolvedCache[index] = found;
					return found;
				}
				String parentClassName = parent.getName();
				if (parentClassName.equals("java.lang.Object")) {
					break;
				}
				parent = parent.getSuperclass();
				if (parent == null) {
					resolveClass(252973423689181L);
					break;
				}
			}
			// Second pass: interfaces of the class and of each superclass, searched recursively,
			// before giving up at java.lang.Object.
			Class<?> current = declaringClass;
			while (true) {
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, params.length, params);
						if (found != null) {
							resolvedCache[index] = found;
							return found;
						}
					}
				}
				String currentClassName = current.getName();
				if (currentClassName.equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchMethodException in ");
					message.append(declaringClass.getName());
					message.append(' ');
					message.append(returnType.getName());
					message.append(' ');
					message.append(methodName);
					message.append('(');
					// Appends parameter names joined by ", " with none after the last one, so the
					// message reads like a signature.
					for (int i = 0;;) {
						if (i < params.length) {
							message.append(params[i].getName());
							i++;
							if (i < params.length) {
								message.append(", ");
							} else {
								continue;
							}
						} else {
							break;
						}
					}
					message.append(')');
					throw new RuntimeException(message.toString());
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(252973423689181L);
				}
			}
		}
		return (Method) cached;
	}

	private static Class<?> resolveClass(long symbol) {
		Class<?> klass = null;
		int index = decodeIndex(symbol);
		Object cached = resolvedCache[index];
		try {
			// Unresolved entries load the class by its name in decodedNames and cache the Class,
			// so Class.forName runs once per index.
			if (cached instanceof String) {
				klass = Class.forName(decodedNames[index]);
				resolvedCache[index] = klass;
				return klass;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		klass = (Class<?>) cached;
		return klass;
	}

	private static int decodeIndex(long symbol) {
		// The top 18 bits of the symbol give the slot index used in both arrays.
		int index = (int) (symbol >>> 46);
		if (decodedNames[index] != null) {
			return index;
		}
		Object cached = resolvedCache[index];
		// A slot already holding a resolved object needs no name text, so it is returned
		// unchanged.
		if (!(cached instanceof String)) {
			return index;
		}
		// Bits 42 to 47 choose a base value from the table below; any of the 64 cases sets one.
		int level = (int) (symbol >>> 42 & 63);
		int baseKey = 33;
		switch (level) {
		case 0:
			baseKey = 31;
			break;
		case 1:
			baseKey = 14;
			break;
		case 2:
			baseKey = 15;
			break;
		case 3:
			baseKey = 10;
			break;
		case 4:
			baseKey = 57;
			break;
		case 5:
			baseKey = 4;
			break;
		case 6:
			baseKey = 29;
			break;
		case 7:
			baseKey = 12;
			break;
		case 8:
			baseKey = 2;
			break;
		case 9:
			baseKey = 61;
			break;
		case 10:
			baseKey = 19;
			break;
		case 11:
			baseKey = 55;
			break;
		case 12:
			baseKey = 41;
			break;
		case 13:
			baseKey = 52;
			break;
		case 14:
			baseKey = 43;
			break;
		case 15:
			baseKey = 6;
			break;
		case 16:
			baseKey = 38;
			break;
		case 17:
			baseKey = 46;
			break;
		case 18:
			baseKey = 54;
			break;
		case 19:
			baseKey = 17;
			break;
		case 20:
			baseKey = 8;
			break;
		case 21:
			baseKey = 48;
			break;
		case 22:
			baseKey = 50;
			break;
		case 23:
			baseKey = 32;
			break;
		case 24:
			baseKey = 37;
			break;
		case 25:
			baseKey = 49;
			break;
		case 26:
			baseKey = 58;
			break;
		case 27:
			baseKey = 3;
			break;
		case 28:
			baseKey = 9;
			break;
		case 29:
			baseKey = 56;
			break;
		case 30:
			baseKey = 45;
			break;
		case 31:
			baseKey = 47;
			break;
		case 32:
			baseKey = 26;
			break;
		case 33:
			baseKey = 18;
			break;
		case 34:
			baseKey = 16;
			break;
		case 35:
			baseKey = 34;
			break;
		case 36:
			baseKey = 36;
			break;
		case 37:
			baseKey = 27;
			break;
		case 38:
			baseKey = 25;
			break;
		case 39:
			baseKey = 24;
			break;
		case 40:
			baseKey = 30;
			break;
		case 41:
			baseKey = 62;
			break;
		case 42:
			baseKey = 23;
			break;
		case 43:
			baseKey = 11;
			break;
		case 44:
			baseKey = 40;
			break;
		case 45:
			baseKey = 35;
			break;
		case 46:
			baseKey = 13;
			break;
		case 47:
			baseKey = 39;
			break;
		case 48:
			baseKey = 0;
			break;
		case 49:
			baseKey = 59;
			break;
		case 50:
			baseKey = 51;
			break;
		case 51:
			baseKey = 7;
			break;
		case 52:
			baseKey = 20;
			break;
		case 53:
			baseKey = 22;
			break;
		case 54:
			baseKey = 42;
			break;
		case 55:
			baseKey = 1;
			break;
		case 56:
			baseKey = 63;
			break;
		case 57:
			baseKey = 5;
			break;
		case 58:
			baseKey = 28;
			break;
		case 59:
			baseKey = 44;
			break;
		case 60:
			baseKey = 21;
			break;
		case 61:
			baseKey = 60;
			break;
		case 62:
			baseKey = 53;
			break;
		case 63:
			baseKey = 33;
			break;
		}
		// The low 42 bits give six 7-bit key parts, from bits 35-41 down to 0-6, each reduced by
		// the base value modulo 128; a part of 5 with a base of 10 gives 5 - 10 + 128 = 123.
		int[] xorKey = new int[6];
		for (int part = 0; part < xorKey.length; part++) {
			long shiftDistance = 7 * (5 - part);
			int mask = 127;
			long shifted = symbol >>> shiftDistance;
			int element = (int) (shifted & mask);
			int key = element - baseKey;
			if (key < 0) {
				key += 128;
			}
			xorKey[part] = key;
		}
		String name = (String) cached;
		char[] chars = name.toCharArray();
		// Each character is XORed with the key parts in turn, cycling every six characters.
		for (int i = 0; i < chars.length; i++) {
			int keyPosition = i % xorKey.length;
			int key = xorKey[keyPosition];
			// A key part of zero stops the loop, so later characters stay as they are.
			if (key == 0) {
				break;
			}
			char original = chars[i];
			int xored = original ^ key;
			chars[i] = (char) xored;
		}
		// Stored so the next call for this index returns at once.
		decodedNames[index] = new String(chars);
		return index;
	}

	private static Field findDeclaredField(Class<?> parent, String fieldName, Class<?> klass) {
		Field[] fields = parent.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field candidate = fields[i];
			String candidateName = candidate.getName();
			Class<?> candidateType = candidate.getType();
			// A field matches only on its exact name and exact type, with no subtype widening.
			if (candidateName.equals(fieldName) && candidateType == klass) {
				return candidate;
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class<?> parent, String methodName, Class<?> retval, int paramCount, Class<?>[] params) {
		Method[] methods = parent.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method candidate = methods[i];
			String candidateName = candidate.getName();
			Class<?> candidateReturn = candidate.getReturnType();
			if (candidateName.equals(methodName) && candidateReturn == retval) {
				Class<?>[] candidateParams = candidate.getParameterTypes();
				// Candidates with a different parameter count are skipped before any type is
				// compared.
				if (candidateParams.length != paramCount) {
					continue;
				}
				boolean matches = true;
				for (int j = 0; j < paramCount; j++) {
					Class<?> actual = candidateParams[j];
					Class<?> wanted = params[j];
					// Parameter types must match exactly, position by position.
					if (actual != wanted) {
						matches = false;
						break;
					}
				}
				if (matches) {
					return candidate;
				}
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class<?> parent, String fieldName, Class<?> klass) {
		// The interface itself is checked before its super-interfaces, depth first.
		Field result = findDeclaredField(parent, fieldName, klass);
		if (result != null) {
			return result;
		}
		Class<?>[] interfaces = parent.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findFieldInInterfaces(interfaces[i], fieldName, klass);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> parent, String methodName, Class<?> retval, int paramCount, Class<?>[] params) {
		// Same depth-first order as the field search: the interface itself, then each
		// super-interface.
		Method result = findDeclaredMethod(parent, methodName, retval, paramCount, params);
		if (result != null) {
			return result;
		}
		Class<?>[] interfaces = parent.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findMethodInInterfaces(interfaces[i], methodName, retval, paramCount, params);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Slot 0 holds this method's call site; the first call links it through the bootstrap handle
	 * and later calls reuse it.
	 */
	private static String decodeText0(int id, long seed) {
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				// A linking error is stored in the slot too, so every later call rethrows it
				// without linking again.
				linked = CallSiteCache.keep(0, null, startup);
			}
		}
		try {
			// invokeExact needs the (int, long) to String type that decodeType gives; the long is
			// read as the descriptor on the first call and is dropped from the resolved target.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			// The target's exceptions are rethrown as they are through pass.
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle that all twenty decodeTextN methods share.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(MenuScreen4.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException startup1) {
				// A reflective failure is turned into a LinkageError, so the slot always stores an
				// Error.
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(startup1));
			} catch (LinkageError startup2) {
				linked = CallSiteCache.keep(1, null, startup2);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Matches bootstrap's signature: lookup, name and call-site type, returning a CallSite.
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType decodeType() {
		// Call-site type for every decodeTextN method; CallSiteCache.site checks the bootstrap
		// result against it.
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static String decodeText1(int id, long seed) {
		// Same pattern as decodeText0, using slot 2.
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(2, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText2(int id, long seed) {
		// Same pattern, using slot 3; every decodeTextN method has its own slot, so each links its
		// own site.
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(3, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText3(int id, long seed) {
		// Slot 4; called from the secondaryButton field initializer.
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(4, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText4(int id, long seed) {
		// Slot 5; supplies the title label text.
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(5, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText5(int id, long seed) {
		// Slot 6; supplies the load button label.
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(6, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText6(int id, long seed) {
		// Slot 7; supplies the load button tooltip.
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(7, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText7(int id, long seed) {
		// Slot 8; supplies the save button label.
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(8, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText8(int id, long seed) {
		// Slot 9; supplies the save button tooltip.
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(9, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText9(int id, long seed) {
		// Slot 10; supplies the third title-bar button label.
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(10, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText10(int id, long seed) {
		// Slot 11; supplies that button's tooltip.
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(11, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText11(int id, long seed) {
		// Slot 12; supplies the initial text of the title-bar input field.
		CallSiteCache linked = CallSiteCache.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(12, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	/**
	 * Slot 13 caches the handle that bootstrap places in front of each call site's first target.
	 */
	private static MethodHandle invokeHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(13, MethodHandles.lookup().findStatic(MenuScreen4.class, "", invokeType()), null);
			} catch (ReflectiveOperationException startup1) {
				linked = CallSiteCache.keep(13, null, CallSiteCache.failure(startup1));
			} catch (LinkageError startup2) {
				linked = CallSiteCache.keep(13, null, startup2);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeType() {
		// Matches bootstrapInvoke: lookup, site, symbol, type and the gathered arguments.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	private static String decodeText12(int id, long seed) {
		// Slot 14; supplies the marker that loadMappings looks for in each line.
		CallSiteCache linked = CallSiteCache.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(14, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText13(int id, long seed) {
		// Slot 15; supplies the separator that loadMappings splits on.
		CallSiteCache linked = CallSiteCache.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(15, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText14(int id, long seed) {
		// Slot 16; supplies the text saveMappings writes between key and label.
		CallSiteCache linked = CallSiteCache.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(16, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText15(int id, long seed) {
		// Slot 17; supplies the text saveMappings writes after each entry.
		CallSiteCache linked = CallSiteCache.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(17, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText16(int id, long seed) {
		// Slot 18; supplies the search button label.
		CallSiteCache linked = CallSiteCache.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(18, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText17(int id, long seed) {
		// Slot 19; supplies the initial text of the search field.
		CallSiteCache linked = CallSiteCache.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(19, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText18(int id, long seed) {
		// Slot 20; supplies the filter box label.
		CallSiteCache linked = CallSiteCache.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(20, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

	private static String decodeText19(int id, long seed) {
		// Slot 21, the last of the 22 slots; supplies the filter box tooltip.
		CallSiteCache linked = CallSiteCache.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError startup) {
				linked = CallSiteCache.keep(21, null, startup);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
		} catch (Throwable error) {
			throw CallSiteCache.pass(error);
		}
	}

}
