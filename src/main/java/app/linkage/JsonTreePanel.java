package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JsonTreePanel extends DraggableWindow {
   private BlendRenderer topPanel;
   private ListView mainPanel;
   private final TextLabel2 scrollAnimator;
   private final Module[] panelTypes;
   private final boolean[] expanded;
   private SavedProfile source;
   // Holds either the encoded entry or, once resolved, the Class, Method or Field it names
   private static final Object[] resolvedCache = new Object[5];
   // Decoded descriptors for the entries of resolvedCache
   private static final String[] resolvedNames = new String[5];

	static {
		initResolveTables();
	}

	public JsonTreePanel() {
		super(Strings.get(58), false);
		scrollAnimator = new TextLabel2(decryptString0(59, 320893284540978L), SlotIndex.ONE, 0.7D);
		this.panelTypes = new Module[]{AppController2.instance.getModules().getModule(MovementModule.class), AppController2.instance.getModules().getModule(AutoSteer.class), AppController2.instance.getModules().getModule(RadarOverlay.class), AppController2.instance.getModules().getModule(KnockbackModule.class), AppController2.instance.getModules().getModule(TargetClicker.class), AppController2.instance.getModules().getModule(InventoryFiller.class), AppController2.instance.getModules().getModule(InventorySorter.class), AppController2.instance.getModules().getModule(SortHitboxesModule.class), AppController2.instance.getModules().getModule(KillAura2.class)};
		this.expanded = new boolean[this.panelTypes.length];
		this.getInnerPanel().setAnimation(new Animation2(0.0D, 0.0D, 5000, 1, new Bounds2(0, 0, 0, 0)));
		this.initComponents();
		this.setScale(90.0D);
		this.setOpacity(200.0D);
		this.addListener(new NoOpListener(this));
	}

	private static void initResolveTables() {
		Object[] cache = JsonTreePanel.resolvedCache;
		cache[0] = "";
		cache[1] = int.class;
		resolvedNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	public void buildPanels(JsonObject data) {
		JsonArray modules = data.get(decryptString2(60, 320893284540978L)).getAsJsonObject().get(decryptString1(61, 320893284540978L)).getAsJsonArray();
		int index = 0;
		Module[] types = this.panelTypes;
		int count = types.length;
		for(int i = 0; i < count; ++i) {
			Module module = types[i];

			try {
				Iterator iterator = modules.iterator();

				while(iterator.hasNext()) {
					try {
						JsonElement element = (JsonElement)iterator.next();
						JsonObject moduleData = element.getAsJsonObject();
						if(moduleData.get(decryptString3(62, 320893284540978L)).getAsString().equals(module.getName())) {
							this.buildPanel(module, moduleData.get(decryptString4(63, 320893284540978L)).getAsJsonArray(), index);
						}
					} catch (Exception ignored) {
					}
				}
			} catch (Exception ignored) {
			}

			++index;
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(false);
	}

	public void setSource(SavedProfile profile) {
		this.source = profile;
		if(profile != null) {
			this.mainPanel.getContainer().clearChildren();
			this.scrollAnimator.setText3(profile.getLocation());
			String decoded = new String(Codec2.decodeCustom(Strings.encode(profile.getUuid().toString())));
			if(decoded.length() == 0) {
				return;
			}

			JsonReader reader = new JsonReader(new StringReader(decoded));
			reader.setLenient(true);
			JsonElement root = (JsonElement)(new Gson()).fromJson(reader, JsonElement.class);
			if(root != null && !root.isJsonNull() && root.isJsonArray()) {
				JsonArray profiles = root.getAsJsonArray();
				if(profiles.size() == 0) {
					return;
				}

				this.buildPanels(profiles.get(0).getAsJsonObject());
			}
		}

	}

	@Override
	public void reset() {
		this.setEnabled(this.source != null);
		this.setFlagged(false);
		this.setOpen(false);
		this.getRootPanel().setEnabled(false);
		this.setRotation(ModuleManager.motion.getLength() - this.getAngle());
		this.setY(ModuleManager.motion.getDistance());
		this.mainPanel.setOpacity(198.0D);
		super.reset();
	}

	public SavedProfile getSource() {
		return this.source;
	}

	static boolean[] getExpandedFlags(JsonTreePanel panel) {
		return panel.expanded;
	}

	private void buildPanel(Module module, JsonArray settings, int index) {
		BlendRenderer inner = new BlendRenderer(false);
		inner.passThrough(AppContext);
		inner.setVisible2(false);
		inner.setAnimation(new Animation2(0.0D, 4.0D, 5000, 1, new Bounds2(0, 2, 0, 2)));
		inner.setOpacity(15.0D);
		inner.setScale(80.0D);
		BlendRenderer outer = new BlendRenderer(false);
		outer.setAnimation(new Animation2(0.0D, 4.0D, 5000, 1, new Bounds2(1, 0, 1, 0)));
		outer.setScale(80.0D);
		outer.setOpacity(15.0D);
		List seenNames = new ArrayList();
		ArrayList entries = new ArrayList();

		for(Iterator elements = settings.iterator(); elements.hasNext();) {
			JsonElement element = (JsonElement)elements.next();
			JsonObject entry = element.getAsJsonObject();
			String name = entry.get(decryptString5(64, 320893284540978L)).getAsString();
			if(seenNames.contains(name)) {
				continue;
			}

			for(ReflectiveNode option : module.getSettings()) {
				if(option.copy() == null && name.equals(option.getRoot())) {
					this.collectEntries(entries, option, entry, settings);
					break;
				}
			}

			seenNames.add(name);
		}

		CollapsiblePanel panel = new ToggleSlot(index, module.getName(), entries);
		if(this.expanded[index]) {
			panel.toggle();
		}

		panel.getTitle().setEnabled3(true);
		panel.getGrip().setEnabled3(true);
		panel.setScale(80.0D);
		panel.setOpacity(12.0D);
		inner.attachChild(panel);
		outer.attachChild(inner);
		this.mainPanel.addChild2(outer);
	}

	private void collectEntries(List<BoardView> entries, ReflectiveNode option, JsonObject entry, JsonArray settings) {
		if(option instanceof RangeValue) {
			RangeValue range = (RangeValue)option;
			double low = entry.get(decryptString6(65, 320893284540978L)).getAsDouble();
			double high = entry.get(decryptString7(66, 320893284540978L)).getAsDouble();
			Slider2 rangeSlider = new Slider2(range.getSlider().getMaxValue(), range.getSlider().getMinValue(), 0.1D, decryptString8(67, 320893284540978L), "", range.describe());
			rangeSlider.setBorderColor(AppController2.instance.getRenderer().palette.getAccentColor());
			rangeSlider.setSelected(true);
			RangeValue rangeCopy = new RangeValue(null, option.getRoot(), rangeSlider);
			rangeCopy.setValues(new Double[]{low, high});
			rangeSlider.setStyleObject(rangeCopy);
			rangeSlider.setDisplayValue(low);
			rangeSlider.setSecondValue(high);
			rangeSlider.setScale(78.0D);
			rangeSlider.setOpacity(7.0D);
			entries.add(rangeSlider);
		}

		if(option instanceof BoundedSlider) {
			BoundedSlider bounded = (BoundedSlider)option;
			double value = entry.get(decryptString9(68, 320893284540978L)).getAsDouble();
			Slider slider = new Slider(((Slider)bounded.getSlider()).getMax(), ((Slider)bounded.getSlider()).getMin(), decryptString10(69, 320893284540978L), "", bounded.describe());
			slider.setBorderColor(AppController2.instance.getRenderer().palette.getAccentColor());
			slider.setSelected(true);
			BoundedSlider boundedCopy = new BoundedSlider(null, option.getRoot(), slider);
			boundedCopy.setClampedValue(value);
			slider.setStyleObject(boundedCopy);
			slider.setValue(value);
			slider.setScale(78.0D);
			slider.setOpacity(7.0D);
			entries.add(slider);
		}

		if(option instanceof BooleanOption) {
			BooleanOption toggle = (BooleanOption)option;
			boolean enabled = entry.get(decryptString11(70, 320893284540978L)).getAsBoolean();
			ListPanel2 checkbox = new ListPanel2(option.getRoot(), 10.0D);
			checkbox.setSelected(true);
			checkbox.setBorderColor(AppController2.instance.getRenderer().palette.getAccentColor());
			BooleanOption toggleCopy = new BooleanOption(null, option.getRoot(), checkbox);
			toggleCopy.setValue(Boolean.valueOf(enabled));
			checkbox.setStyleObject(toggleCopy);
			checkbox.setOpacity(10.0D);
			entries.add(checkbox);
			if(enabled) {
				Iterator children = toggle.getChildren().iterator();

				while(children.hasNext()) {
					ReflectiveNode child = (ReflectiveNode)children.next();
					Iterator elements = settings.iterator();

					while(elements.hasNext()) {
						JsonElement element = (JsonElement)elements.next();
						JsonObject childEntry = element.getAsJsonObject();
						if(childEntry.get(decryptString12(71, 320893284540978L)).getAsString().equals(child.getRoot())) {
							this.collectEntries(entries, child, childEntry, settings);
						}
					}
				}
			}
		}

	}

	private void initComponents() {
		this.topPanel = new BlendRenderer(false);
		this.topPanel.setAnimation(new Animation2(0.0D, 0.0D, 5000, 1, new Bounds2(0, 2, 0, 0)));
		this.addChild2(this.topPanel);
		this.scrollAnimator.setScale(65.0D);
		this.scrollAnimator.setOpacity(12.0D);
		this.topPanel.attachChild(this.scrollAnimator);
		this.mainPanel = new ListView(false);
		this.mainPanel.setScale(80.0D);
		this.mainPanel.setOpacity(210.0D);
		this.addChild2(this.mainPanel);
	}

	private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
		Field[] fields;
		int count = (fields = type.getDeclaredFields()).length;

		for(int i = 0; i < count; ++i) {
			Field field = fields[i];
			if(field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}

		return null;
	}

	private static Field resolveField(long key) {
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if(cached instanceof String) {
			String descriptor = resolvedNames[index];
			int separator = descriptor.indexOf(8);
			Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			int start = separator + 1;
			separator = descriptor.indexOf(8, start);
			String fieldName = descriptor.substring(start, separator);
			start = separator + 1;
			Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36));

			Class<?> current = owner;
			Field field;
			while(true) {
				field = findDeclaredField(current, fieldName, fieldType);
				if(field != null) {
					resolvedCache[index] = field;
					return field;
				}

				Class<?>[] interfaces = current.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						field = findField(interfaces[i], fieldName, fieldType);
						if(field != null) {
							resolvedCache[index] = field;
							return field;
						}
					}
				}

				if(current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if(current == null) {
					current = resolveClass(265180489211268L);
				}
			}

			StringBuffer message = new StringBuffer();
			message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(message.toString());
		} else {
			return (Field)cached;
		}
	}

	private static Class<?> resolveClass(long key) {
		Object pending = null;
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];

		Class<?> type;
		try {
			if(cached instanceof String) {
				type = Class.forName(resolvedNames[index]);
				resolvedCache[index] = type;
				return type;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		type = (Class)cached;
		return type;
	}

	// Decodes the table entry selected by the key once and returns its index
	private static int decodeIndex(long key) {
		int index = (int)(key >>> '.');
		if(resolvedNames[index] != null) {
			return index;
		} else {
			Object cached = resolvedCache[index];
			if(!(cached instanceof String)) {
				return index;
			} else {
				int selector = (int)(key >>> 42 & 63L);
				byte shift;
				switch(selector) {
				case 0:
					shift = 5;
					break;
				case 1:
					shift = 22;
					break;
				case 2:
					shift = 57;
					break;
				case 3:
					shift = 35;
					break;
				case 4:
					shift = 16;
					break;
				case 5:
					shift = 37;
					break;
				case 6:
					shift = 59;
					break;
				case 7:
					shift = 15;
					break;
				case 8:
					shift = 53;
					break;
				case 9:
					shift = 54;
					break;
				case 10:
					shift = 46;
					break;
				case 11:
					shift = 26;
					break;
				case 12:
					shift = 52;
					break;
				case 13:
					shift = 30;
					break;
				case 14:
					shift = 25;
					break;
				case 15:
					shift = 63;
					break;
				case 16:
					shift = 34;
					break;
				case 17:
					shift = 43;
					break;
				case 18:
					shift = 62;
					break;
				case 19:
					shift = 3;
					break;
				case 20:
					shift = 27;
					break;
				case 21:
					shift = 55;
					break;
				case 22:
					shift = 31;
					break;
				case 23:
					shift = 45;
					break;
				case 24:
					shift = 50;
					break;
				case 25:
					shift = 0;
					break;
				case 26:
					shift = 56;
					break;
				case 27:
					shift = 20;
					break;
				case 28:
					shift = 18;
					break;
				case 29:
					shift = 42;
					break;
				case 30:
					shift = 39;
					break;
				case 31:
					shift = 6;
					break;
				case 32:
					shift = 48;
					break;
				case 33:
					shift = 41;
					break;
				case 34:
					shift = 4;
					break;
				case 35:
					shift = 38;
					break;
				case 36:
					shift = 11;
					break;
				case 37:
					shift = 51;
					break;
				case 38:
					shift = 17;
					break;
				case 39:
					shift = 33;
					break;
				case 40:
					shift = 14;
					break;
				case 41:
					shift = 2;
					break;
				case 42:
					shift = 19;
					break;
				case 43:
					shift = 21;
					break;
				case 44:
					shift = 29;
					break;
				case 45:
					shift = 60;
					break;
				case 46:
					shift = 24;
					break;
				case 47:
					shift = 61;
					break;
				case 48:
					shift = 13;
					break;
				case 49:
					shift = 7;
					break;
				case 50:
					shift = 28;
					break;
				case 51:
					shift = 9;
					break;
				case 52:
					shift = 44;
					break;
				case 53:
					shift = 10;
					break;
				case 54:
					shift = 23;
					break;
				case 55:
					shift = 36;
					break;
				case 56:
					shift = 49;
					break;
				case 57:
					shift = 40;
					break;
				case 58:
					shift = 12;
					break;
				case 59:
					shift = 47;
					break;
				case 60:
					shift = 1;
					break;
				case 61:
					shift = 8;
					break;
				case 62:
					shift = 32;
					break;
				default:
					shift = 58;
				}

				int offset = shift;
				int[] keys = new int[6];

				for(int i = 0; i < 6; ++i) {
					int raw = (int)(key >>> 7 * (5 - i) & 127L);
					int value = raw - offset;
					if(value < 0) {
						value += 128;
					}

					keys[i] = value;
				}

				char[] chars = ((String)cached).toCharArray();

				for(int i = 0; i < chars.length; ++i) {
					int mask = keys[i % keys.length];
					if(mask == 0) {
						break;
					}

					chars[i] = (char)(chars[i] ^ mask);
				}

				resolvedNames[index] = new String(chars);
				return index;
			}
		}
	}

	private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
		Method[] methods;
		int count = (methods = type.getDeclaredMethods()).length;

		for(int i = 0; i < count; ++i) {
			Method method = methods[i];
			if(method.getName().equals(name) && method.getReturnType() == returnType) {
				Class<?>[] actualTypes = method.getParameterTypes();
				if(actualTypes.length == parameterCount) {
					int j = 0;

					while(true) {
						if(j >= parameterCount) {
							return method;
						}

						if(actualTypes[j] != parameterTypes[j]) {
							break;
						}

						++j;
					}
				}
			}
		}

		return null;
	}

	private static Field findField(Class<?> type, String name, Class<?> fieldType) {
		Field field;
		found: {
			if((field = findDeclaredField(type, name, fieldType)) == null) {
				Class<?>[] interfaces = type.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						field = findField(interfaces[i], name, fieldType);
						if(field != null) {
							break found;
						}
					}
				}

				return null;
			}
		}

		return field;
	}

	private static Method findMethod(Class<?> type, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
		Method method;
		found: {
			if((method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes)) == null) {
				Class<?>[] interfaces = type.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
						if(method != null) {
							break found;
						}
					}
				}

				return null;
			}
		}

		return method;
	}

	private static Method resolveMethod(long key) {
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if(cached instanceof String) {
			String descriptor = resolvedNames[index];
			int separator = descriptor.indexOf(8);
			Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			int start = separator + 1;
			separator = descriptor.indexOf(8, start);
			String methodName = descriptor.substring(start, separator);
			start = separator + 1;
			int typeCount = -1;

			do {
				++typeCount;
				++separator;
			} while((separator = descriptor.indexOf(8, separator)) > -1);

			Class<?>[] parameterTypes = new Class[typeCount - 1];
			Class<?> returnType = null;

			for(int i = 0; i < typeCount; ++i) {
				int end = descriptor.indexOf(8, start);
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if(i < parameterTypes.length) {
					parameterTypes[i] = returnType;
				}

				start = end + 1;
			}

			Class<?> current = owner;
			Method method;
			while(true) {
				method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
				if(method != null) {
					resolvedCache[index] = method;
					return method;
				}

				if(current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if(current == null) {
					resolveClass(265180489211268L);
					break;
				}
			}

			current = owner;
			while(true) {
				Class<?>[] interfaces;
				if((interfaces = current.getInterfaces()) != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						method = findMethod(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
						if(method != null) {
							resolvedCache[index] = method;
							return method;
						}
					}
				}

				if(current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if(current == null) {
					current = resolveClass(265180489211268L);
				}
			}

			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

			for(int i = 0; i < parameterTypes.length; ++i) {
				message.append(parameterTypes[i].getName());
				if(i + 1 < parameterTypes.length) {
					message.append(", ");
				}
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method)cached;
		}
	}

	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			long key = ((Long)arguments[arguments.length - 1]).longValue();
			MethodHandle handle = createMethodHandle(lookup, site, name, type, key);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			int parameterCount = type.parameterCount();
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, parameterCount), 0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		}
	}

	private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		char mode = name.charAt(0);
		Object handle = null;
		Field field = null;
		Method method = null;

		try {
			if(mode != 202 && mode != 230 && mode != 69 && mode != 254) {
				method = resolveMethod(key);
				Class<?> owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(mode == 112) {
					handle = lookup.findVirtual(owner, methodName, methodType);
				} else if(mode == 116) {
					handle = lookup.findStatic(owner, methodName, methodType);
				} else {
					handle = lookup.findSpecial(owner, methodName, methodType, owner);
				}
			} else {
				field = resolveField(key);
				Class<?> owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if(mode == 202) {
					handle = lookup.findGetter(owner, fieldName, fieldType);
				} else if(mode == 230) {
					handle = lookup.findSetter(owner, fieldName, fieldType);
				} else if(mode == 69) {
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
				}
			}

			handle = MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, Long.TYPE);
			return (MethodHandle)handle;
		} catch (Exception e) {
			StringBuilder message = new StringBuilder();
			message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	private static String decryptString0(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(0);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle0() {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(1);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(JsonTreePanel.class, "", bootstrapType0()), null);
			} catch (IllegalAccessException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (NoSuchMethodException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType0() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType bootstrapType1() {
		Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle bootstrapHandle1() {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(2);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(JsonTreePanel.class, "", bootstrapType2()), null);
			} catch (IllegalAccessException error) {
				linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
			} catch (NoSuchMethodException error) {
				linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType2() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static String decryptString1(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(3);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(3, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString2(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(4);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(4, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString3(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(5);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(5, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString4(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(6);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(6, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString5(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(7);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(7, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString6(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(8);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(8, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString7(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(9);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(9, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString8(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(10);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(10, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString9(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(11);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(11, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString10(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(12);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(12, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString11(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(13);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(13, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	private static String decryptString12(int index, long key) {
		CallSiteLinker linked = (CallSiteLinker)CallSiteLinker.cells.get(14);
		if(linked == null) {
			try {
				linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(14, null, error);
			}
		}

		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(15);

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
