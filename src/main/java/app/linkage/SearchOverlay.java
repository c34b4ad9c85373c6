/*
 * Shows a draggable search window whose typed text, read lower-cased on every render, picks the
 * modules whose names contain it. render moves the live nodes of those modules into a results list
 * through addMatch, and clearSearch puts them back when the query changes or the field is
 * disabled. The pages, roots and widths needed for that restore are kept in two maps. Label texts
 * and helper handles come from call sites that are linked on first use and cached in Linkage
 * cells. The dispatcher behind bootstrapCallSite turns a packed long key into a field or method
 * through decodeSlot and two slot caches, then rebinds the call site so later calls skip that
 * lookup.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class SearchOverlay extends DraggableWindow {
	/**
	 * Row holding the label and search field; render uses its width in the x offset and its
	 * position to place resultsPanel directly below it.
	 */
	private final BlendRenderer searchRow;
	/**
	 * Separate window wrapping the results list; it starts closed at zero size, and render sizes
	 * and positions it from the list on every frame.
	 */
	private final DraggableWindow resultsPanel;
	/** Lists the modules that match the current query. */
	private final ListView background;
	/** Where the search query is typed. */
	private final TextInput searchField;

	/** Maps each module moved into the results to the snapshot used to restore it. */
	private final Map<Widget2, ConfigSnapshot> pendingRestores = new HashMap<>();
	/** The children list each touched page held before its first module was moved
	 *  out; put back when the search is cleared. */
	private final Map<NodeGraph, List<BoardView>> savedChildLists = new HashMap<>();
	/**
	 * Receives the content of each MenuItem passed to addChild(MenuItem), while the item itself
	 * goes into panels.
	 */
	private final BlendRenderer resultContainer;

	/**
	 * Windows handed out by getPanels: resultsPanel and every MenuItem added through
	 * addChild(MenuItem).
	 */
	private final List<DraggableWindow> panels = new ArrayList<>();
	/** The text last searched for; used to detect when the query changes. */
	private String lastQuery = "";
	/** Makes the next {@link #render(boolean)} focus the search field. */
	private boolean refreshPending;

	public SearchOverlay() {
		super(Strings.get(2485), false);
		GameHud game = AppController2.instance.getModules().getModule(GameHud.class);

		GridLayout2 layout = new GridLayout2(0, 0, 5000, 3, new Bounds2(0, 0, 0, 0));
		layout.disableHorizontal();
		getInnerPanel().setLayout(layout);

		BlendRenderer request = new BlendRenderer(false);
		request.setLayout(new GridLayout2(0, 0, 5000, 2, new Bounds2(0, 0, 0, 0)));

		TextPanel menu = new TextPanel(headerText(2486, 300017214524021L), 0.45f, 4, 3, false);
		menu.setHeight(20);
		menu.setWidth(52);
		// The header is hidden and inactive but is still added to the row, so it keeps its place
		// in the widget tree.
		menu.setVisible(false);
		menu.setActive(false);
		request.addChild(menu);

		request.setVisible(false);
		request.setVisible(true);
		addChild2(request);

		searchRow = new BlendRenderer(false);
		searchRow.setLayout(new GridLayout2(2, 0, 5000, 1, new Bounds2(0, 0, 0, 2)));

		BlendRenderer input = new BlendRenderer(false);
		input.setLayout(new GridLayout2(0, 0, 1, 2, new Bounds2(2, 0, 0, 0)));

		ShadowPanel ipLabel = new TextLabel4(labelText(2487, 300017214524021L), 16, 16, .8f, true);
		ipLabel.getLabel2().setVisible(false);
		input.addChild(ipLabel);

		searchField = new TextInput(33);
		// These two calls size the overlay itself; the search field gets its own size on the
		// following lines.
		setWidth(100);
		setHeight(20);
		searchField.setHeight(16);
		searchField.setWidth(100);
		searchField.setListener(new UpdateDispatcher(this, game));

		input.addChild(searchField);
		searchRow.addChild(input);

		// Starts hidden; render enables or disables it every frame according to
		// searchField.isEnabled3().
		background = new ListView(true);
		background.setColor(new Color(45, 45, 45, 240));
		background.setVisible(false);
		background.setWidth(100);
		background.setHeight(130);
		ipLabel.setWidth(16);
		ipLabel.setHeight(16);
		setClipping(true);
		getInnerPanel().setClipEnabled(false);

		ipLabel.addListener(new ActivationListener2(this));
		setEnabled(true);

		resultContainer = new BlendRenderer(false);
		resultContainer.setLayout(new GridLayout2(0, 0, 1, 2, new Bounds2(2, 2, 0, 2)));
		addChild2(resultContainer);
		addChild2(searchRow);
		addChild(new MenuEntry());
		addChild(new OptionsScene());

		resultsPanel = new DraggableWindow(resultsTitle(2488, 300017214524021L), false);
		resultsPanel.setLayout(new GridLayout2(0, 0, 5000, 1, new Bounds2(0, 0, 0, 0)));
		resultsPanel.setHeight(0);
		resultsPanel.setOpen(false);
		resultsPanel.setWidth(0);
		resultsPanel.setClipping(true);
		resultsPanel.setHighlighted(true);
		resultsPanel.addChild2(background);
		// Registered in panels so callers of getPanels receive the results window alongside the
		// menu items.
		panels.add(resultsPanel);
		// Drops the panel's cursor node from its child list, so that node is not among the panel's
		// nodes.
		resultsPanel.getAllNodes().remove(resultsPanel.getCursor());
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/* Bootstrap for the linked call sites: every call goes through invokeLinked,
	 * which resolves the real target on first use. */
	private static CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        // The initial target gathers all call arguments into an Object[] and puts lookup, site,
        // name and type in front of them. explicitCastArguments then adapts the handle's
        // Object-typed parameters and return value to the site's declared type.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle dispatcher = dispatcherHandle()
                    .asCollector(Object[].class, type.parameterCount());
            dispatcher = MethodHandles.insertArguments(dispatcher, 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(dispatcher, type));
            return callSite;
        } catch (Exception e) {
            // The message carries the site name and type, and the original exception is attached
            // as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /* The first character of the name selects the kind of access: a field getter or
     * setter (static or not), or a virtual, static or special method. */
    private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, MutableCallSite callSite,
                                                  String name, MethodType type, long key) {
        // The member key arrives as the call's last argument. After the member is found,
        // dropArguments adds a matching long parameter at that position, so the handle accepts the
        // key and ignores it. For example, a site of type (Receiver, int, long) and a virtual
        // method handle of type (Receiver, int) get a long dropped at index 2.
        char tag = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (tag == '\u00db' || tag == 'C' || tag == '\u00e3' || tag == 'Z') {
                field = resolveField(key);
                Class<?> decl = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ftype = field.getType();
                if (tag == '\u00db') {
                    handle = lookup.findGetter(decl, fname, ftype);
                } else if (tag == 'C') {
                    handle = lookup.findSetter(decl, fname, ftype);
                } else if (tag == '\u00e3') {
                    handle = lookup.findStaticGetter(decl, fname, ftype);
                } else {
                    handle = lookup.findStaticSetter(decl, fname, ftype);
                }
            } else {
                method = resolveMethod(key);
                Class<?> decl = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 'x') {
                    handle = lookup.findVirtual(decl, mname, mtype);
                } else if (tag == 'v') {
                    handle = lookup.findStatic(decl, mname, mtype);
                } else {
                    // Every tag other than the field tags, 'x' and 'v' takes this path, with the
                    // declaring class passed as the special caller.
                    handle = lookup.findSpecial(decl, mname, mtype, decl);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member if one was found, and the
            // exception text; the original exception is not attached as a cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeLinked(java.lang.invoke.MethodHandles.Lookup lookup, MutableCallSite callSite,
                                         String name, MethodType type, Object[] args) {
        try {
            // The key is the boxed Long in the last array slot, and it is unboxed before the
            // member is resolved.
            MethodHandle handle = resolveHandle(lookup, callSite, name, type,
                    ((Long)args[args.length - 1]).longValue());
            // Rebinding the site means later calls go straight to the member handle. Only this
            // first call is run through the spreader, which unpacks the argument array.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow lets checked throwables from the target leave this method unchecked and
            // unwrapped.
            throw rethrow(thrown);
        }
    }

	@Override
	public void setWidth(double width) {
		super.setWidth(width);
	}

    /**
     * Package-level access to the private search field.
     */
    static TextInput getSearchField(SearchOverlay overlay) {
        return overlay.searchField;
    }

    /**
     * Looks only at fields declared directly on cls, requires an exact name and identical type,
     * and returns null when nothing matches.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Searches depth-first through an interface and its super-interfaces; the first match in
     * declaration order wins.
     */
    private static Field findInheritedField(Class<?> iface, String name, Class<?> type) {
        Field f = findDeclaredField(iface, name, type);
        if (f != null) return f;
        Class<?>[] superIfaces = iface.getInterfaces();
        if (superIfaces != null) {
            for (int i = 0; i < superIfaces.length; i++) {
                f = findInheritedField(superIfaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The method counterpart of findInheritedField, matching on name, return type and exact
     * parameter types through findDeclaredMethod.
     */
    private static Method findInheritedMethod(Class<?> iface, String name, Class<?> ret, int n, Class<?>[] params) {
        Method m = findDeclaredMethod(iface, name, ret, n, params);
        if (m != null) return m;
        Class<?>[] superIfaces = iface.getInterfaces();
        if (superIfaces != null) {
            for (int i = 0; i < superIfaces.length; i++) {
                m = findInheritedMethod(superIfaces[i], name, ret, n, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Indexed by slot. A slot holds a lookup string until resolveClass, resolveField or
     * resolveMethod replaces it with the resolved Class, Field or Method.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Holds each slot's deciphered lookup string; a non-null entry tells decodeSlot that the slot
     * needs no further work.
     */
    private static final String[] nameCache = new String[5];

    static {
        resolvedCache[0] = "";
        // Slot 1 is preset with a class and a non-null name, so decodeSlot returns at once and
        // resolveClass returns int.class without loading anything.
        resolvedCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /* Returns the key's cache slot, deciphering the slot's lookup string on first use. */
    private static int decodeSlot(long k) {
        // The bits from 46 upward give the slot, and only values 0 to 4 fit these arrays; any
        // other value throws ArrayIndexOutOfBoundsException.
        int slot = (int) (k >>> 46);
        if (nameCache[slot] != null) return slot;
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            int shift;
            // Bits 42 to 47 pick a shift from this table; the value 63, the only one without a
            // case, takes the default.
            switch ((int) (k >>> 42 & 0x3fL)) {
                case 0: shift = 24; break;
                case 1: shift = 32; break;
                case 2: shift = 63; break;
                case 3: shift = 7; break;
                case 4: shift = 47; break;
                case 5: shift = 62; break;
                case 6: shift = 36; break;
                case 7: shift = 1; break;
                case 8: shift = 4; break;
                case 9: shift = 9; break;
                case 10: shift = 31; break;
                case 11: shift = 37; break;
                case 12: shift = 16; break;
                case 13: shift = 6; break;
                case 14: shift = 22; break;
                case 15: shift = 0; break;
                case 16: shift = 20; break;
                case 17: shift = 55; break;
                case 18: shift = 21; break;
                case 19: shift = 19; break;
                case 20: shift = 48; break;
                case 21: shift = 60; break;
                case 22: shift = 25; break;
                case 23: shift = 17; break;
                case 24: shift = 13; break;
                case 25: shift = 57; break;
                case 26: shift = 50; break;
                case 27: shift = 53; break;
                case 28: shift = 35; break;
                case 29: shift = 45; break;
                case 30: shift = 59; break;
                case 31: shift = 33; break;
                case 32: shift = 51; break;
                case 33: shift = 10; break;
                case 34: shift = 11; break;
                case 35: shift = 30; break;
                case 36: shift = 56; break;
                case 37: shift = 8; break;
                case 38: shift = 43; break;
                case 39: shift = 18; break;
                case 40: shift = 38; break;
                case 41: shift = 41; break;
                case 42: shift = 15; break;
                case 43: shift = 49; break;
                case 44: shift = 12; break;
                case 45: shift = 39; break;
                case 46: shift = 40; break;
                case 47: shift = 34; break;
                case 48: shift = 26; break;
                case 49: shift = 58; break;
                case 50: shift = 27; break;
                case 51: shift = 29; break;
                case 52: shift = 44; break;
                case 53: shift = 5; break;
                case 54: shift = 61; break;
                case 55: shift = 52; break;
                case 56: shift = 28; break;
                case 57: shift = 3; break;
                case 58: shift = 46; break;
                case 59: shift = 42; break;
                case 60: shift = 54; break;
                case 61: shift = 23; break;
                case 62: shift = 14; break;
                default: shift = 2; break;
            }
            char[] buf = ((String)cached).toCharArray();
            int[] keys = new int[6];
            // Takes six 7-bit fields from bits 35 down to 0, so i = 0 reads bits 35–41 and i = 5
            // reads bits 0–6. Each field is reduced by the shift modulo 128; for example, a field
            // of 10 with a shift of 24 gives -14, which becomes 114.
            for (int i = 0; i < 6; i++) {
                int v = (int) (k >>> 7 * (5 - i) & 0x7fL);
                v -= shift;
                if (v < 0) v += 128;
                keys[i] = v;
            }
            // The six keys are applied by XOR in a cycle, so position 7 uses keys[1]. The first
            // position whose key is 0 ends the loop and leaves the remaining characters unchanged.
            for (int i = 0; i < buf.length; i++) {
                int kb = keys[i % keys.length];
                if (kb == 0) break;
                buf[i] ^= kb;
            }
            // Cached, so the next call for this slot returns early through the nameCache check.
            nameCache[slot] = new String(buf);
        }
        return slot;
    }

    private static Class<?> resolveClass(long k) {
        int slot = decodeSlot(k);
        Object cached = resolvedCache[slot];
        try {
            // The first request loads the class by the deciphered name and replaces the string, so
            // later requests return the cached Class.
            if (cached instanceof String) {
                Class<?> c = Class.forName(nameCache[slot]);
                resolvedCache[slot] = c;
                return c;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the original exception is not chained.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cached;
    }

    private static Field resolveField(long k) {
        int slot = decodeSlot(k);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            String spec = nameCache[slot];
            // The spec is split on char 8 into an owner class key, a field name and a type key.
            // Both keys are parsed in base 36, so "1z" gives 1*36 + 35 = 71.
            int p = spec.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, p), 36));
            int q = spec.indexOf(8, p + 1);
            String fn = spec.substring(p + 1, q);
            Class<?> ftype = resolveClass(Long.parseLong(spec.substring(q + 1), 36));
            Class<?> cls = owner;
            // For each class from the owner upward, the class's own fields are checked first and
            // then its interfaces, searched deeply. The walk ends after java.lang.Object.
            while (true) {
                Field f = findDeclaredField(cls, fn, ftype);
                if (f != null) {
                    resolvedCache[slot] = f;
                    return f;
                }
                Class<?>[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findInheritedField(ifaces[i], fn, ftype);
                        if (f != null) {
                            resolvedCache[slot] = f;
                            return f;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                // When the chain breaks, for example at an interface, the walk continues from the
                // class resolved for this fixed key.
                if (cls == null) cls = resolveClass(271208779793265L);
            }
            // Reached only after java.lang.Object has been checked without a match.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(owner.getName())
                .append(' ').append(ftype.getName())
                .append(' ').append(fn);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cached;
    }

    private static Method resolveMethod(long k) {
        int slot = decodeSlot(k);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            String spec = nameCache[slot];
            int p = spec.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, p), 36));
            int q = spec.indexOf(8, p + 1);
            String mn = spec.substring(p + 1, q);
            /* Type entries after the name: the parameters, then the return type. */
            int n = -1;
            int r = q;
            do {
                n++;
                r++;
            } while ((r = spec.indexOf(8, r)) > -1);
            int nParams = n - 1;
            Class<?>[] params = new Class[nParams];
            Class<?> ret = null;
            int t = q + 1;
            // Every entry is resolved into ret, but only the first nParams are stored as
            // parameters, so ret ends up holding the last entry, the return type.
            for (int i = 0; i < n; i++) {
                int end = spec.indexOf(8, t);
                ret = resolveClass(Long.parseLong(spec.substring(t, end), 36));
                if (i < nParams) params[i] = ret;
                t = end + 1;
            }
            Class<?> rType = ret;
            Class<?> cls = owner;
            // First pass: declared methods of the owner and its superclasses, up to
            // java.lang.Object.
            while (true) {
                Method m = findDeclaredMethod(cls, mn, rType, nParams, params);
                if (m != null) {
                    resolvedCache[slot] = m;
                    return m;
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(271208779793265L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched deeply; it runs
            // only when no class declares the method.
            cls = owner;
            while (true) {
                Class<?>[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method m = findInheritedMethod(ifaces[i], mn, rType, nParams, params);
                        if (m != null) {
                            resolvedCache[slot] = m;
                            return m;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(271208779793265L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(owner.getName())
                .append(' ').append(rType.getName())
                .append(' ').append(mn).append('(');
            for (int i = 0; i < nParams; i++) {
                sb.append(params[i].getName());
                if (i + 1 < nParams) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> ret, int n, Class<?>[] params) {
        // Matching is by identity of the return type and of every parameter type, with no subtype
        // matching; the first match in getDeclaredMethods order wins.
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
            Class<?>[] mp = m.getParameterTypes();
            if (mp.length != n) continue;
            boolean ok = true;
            for (int i = 0; i < n; i++) {
                if (mp[i] != params[i]) { ok = false; break; }
            }
            if (ok) return m;
        }
        return null;
    }

    @Override
	public void render(boolean flag) {
		// Closed again on every frame before the rest of the layout runs.
		setOpen(false);

		getInnerPanel().setWidth(PlayerState.getLevel());

		/* Combined width of the inner panel's children. */
		int totalHeight = 0;
		for (BoardView child : getInnerPanel().getAllNodes()) {
			totalHeight = (int) (totalHeight + child.getWidth());
		}
		// Example: a level of 800 and a scale of 2 give 800/4/2 = 100. With a children width of
		// 200 and a search row 90 wide, the result is 100 - (100 - 30) = 30.
		int intendedX = (int) (PlayerState.getLevel() / 4 / AppController2.instance.getDisplay().getScale()) - (totalHeight / 2 - (int) (searchRow.getWidth() / 3.0));
		setX(intendedX);
		setY(0);

		/* A dark strip behind the children, drawn with blending enabled. */
		boolean blendWasOn = GL11.glIsEnabled(GL11.GL_BLEND);
		if (!blendWasOn) GL11.glEnable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// The strip runs from intendedX to intendedX + totalHeight across, and from y to y + 20
		// down.
		RenderUtil.drawQuad(new Color(30, 30, 30, 240),
				intendedX, getY() + 20.0,
				intendedX + totalHeight, getY() + 20.0,
				intendedX + totalHeight, getY(),
				intendedX, getY());
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		if (!blendWasOn) {
			GL11.glDisable(GL11.GL_BLEND);
		}
		// The children are drawn after the strip, so they appear on top of it.
		super.render(true);

		/* A key combination, or a pending request, focuses the search field. */
		if (SoundGate.isPlayable(162) && SoundGate.isPlayable(70) || refreshPending) {
			searchField.setFocused(true);
			refreshPending = false;
		}
		String text = searchField.getInputField().getText().toLowerCase();
		// A changed query first puts every moved node back, so the results show only matches for
		// the new text.
		if (!text.equals(lastQuery)) {
			clearSearch();
		}
		lastQuery = text;
		// A disabled field collapses to width 0, disables the results list, and has its text
		// emptied by clearSearch.
		if (searchField.isEnabled3()) {
			background.setEnabled(true);
			searchField.setWidth(100);
		} else {
			background.setEnabled(false);
			searchField.setWidth(0);
			clearSearch();
		}

		// True exactly when text is non-empty; the isEnabled3 term does not change the outcome.
		if ((!text.equals("") || searchField.isEnabled3()) && !text.equals("")) {
			for (Module module : AppController2.instance.getModules().getModules()) {
				// Only modules that have an engine can be shown. addMatch ignores nodes that are
				// already moved, so repeating this every frame with the same text adds no
				// duplicates.
				if (!module.getName().toLowerCase().toLowerCase().contains(text) || module.getEngine() == null) continue;
				Engine2 moduleRenderer = module.getEngine();
				addMatch(moduleRenderer);
				moduleRenderer.setWidth(100);
			}
		}

		// A fresh layout object is set on every frame.
		getInnerPanel().setLayout(new GridLayout2(0, 0, 1, 4, new Bounds2(0, 0, 0, 0)));
		// Places the results window just under the search row, sizes it from the list, and then
		// moves the list to the window's position.
		resultsPanel.setX(searchRow.getX());
		resultsPanel.setY(searchRow.getY() + searchRow.getHeight());
		resultsPanel.setWidth(background.getContentWidth());
		resultsPanel.getInnerPanel().setHeight(background.getHeight());
		resultsPanel.getInnerPanel().setWidth(background.getWidth());
		background.setX(resultsPanel.getX());
		background.setY(resultsPanel.getY());
	}

	private void addChild(MenuItem menuItem) {
		panels.add(menuItem);
		resultContainer.addChild(menuItem.getContent());
	}

	/** Moves a matched module's live node out of its page's tree into
	 *  {@link #background} for display, saving everything needed to put it back. */
	private void addMatch(Engine2 moduleRenderer) {
		// An engine already held in the results is left alone, so calling this again for the same
		// match does nothing.
		if (pendingRestores.containsKey(moduleRenderer)) {
			return;
		}
		NodeGraph page = moduleRenderer.getParent();
		// A node with no page could not be put back, so it is not moved.
		if (page == null) return;

		// Only the first move out of a page saves its list, so the saved copy shows the page
		// before any removal; clearSearch restores that copy.
		if (!savedChildLists.containsKey(page)) {
			savedChildLists.put(page, new ArrayList<>(page.getAllNodes()));
		}
		// clearSearch later reads the page, root and width back from this snapshot.
		pendingRestores.put(moduleRenderer, new ConfigSnapshot(moduleRenderer));

		// The node is detached from its page and loses its root before it is added to the results
		// list.
		page.removeChild((BoardView) moduleRenderer);
		moduleRenderer.setRoot(null);

		background.addChild2(moduleRenderer);
	}

	static DraggableWindow getResultsPanel(SearchOverlay overlay) {
		return (overlay.resultsPanel);
	}

	static boolean setRefreshPending(SearchOverlay overlay, boolean pending) {
		// Returns the value just assigned.
		return (overlay.refreshPending = pending);
	}

	/** Puts every moved module back into its page and restores the pages' child lists. */
	private void clearSearch() {
		Iterator<Map.Entry<Widget2, ConfigSnapshot>> iterator = pendingRestores.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Widget2, ConfigSnapshot> entry = iterator.next();
			// Removed from the results list before being re-added to its page, so the node never
			// sits in both trees.
			background.getListPanel().removeChild((BoardView) entry.getKey());
			Widget2 key = entry.getKey();
			ConfigSnapshot value = entry.getValue();
			value.getPage().addChild(key);
			// The page's list is then overwritten with the saved copy, which restores the original
			// order over the append above. When several modules came from one page, the same copy
			// is applied once for each of them.
			List<BoardView> list = value.getPage().getAllNodes();
			list.clear();
			list.addAll(savedChildLists.get(value.getPage()));
			key.setRoot(value.getRoot());
			key.setWidth(ConfigSnapshot.savedWidth(value));
			iterator.remove();
		}
		pendingRestores.clear();
		// Dropping the saved lists makes the next search take fresh copies.
		savedChildLists.clear();
		background.getListPanel().relayout();
		// The text is cleared only for a disabled field; while it is enabled, the typed query
		// stays.
		if (!searchField.isEnabled3()) {
			searchField.getInputField().setText("");
		}
	}

	public List<DraggableWindow> getPanels() {
		// Returns the live list, not a copy.
		return (this.panels);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets any throwable leave without a throws clause; the return
		// type lets callers write throw rethrow(...).
		throw (T) thrown;
	}

	private static String headerText(int id, long key) {
		// Cell 0 caches a call site of type (int, long) -> String, linked through bootstrapHandle.
		// Later calls invoke its target with the id and key. If linking failed, the error is
		// cached and thrown again on every later call.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle. A reflective failure is turned into a LinkageError
		// by failure, cached, and thrown by get on every call.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SearchOverlay.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * The same caching scheme as headerText, using cell 2.
	 */
	private static String labelText(int id, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * The same caching scheme as headerText, using cell 3.
	 */
	private static String resultsTitle(int id, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle dispatcherHandle() {
		// Cell 4 caches the dispatcher handle that bootstrapCallSite collects arguments into, and
		// reflective failures are cached the same way as in bootstrapHandle.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findStatic(SearchOverlay.class, "", dispatcherType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType dispatcherType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/** Caches each linked call site or handle, or the error raised while linking it. */
	private static final class Linkage {
		/**
		 * One cell for each linked item, at indices 0 to 4 as used above; an empty cell means
		 * nothing has been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result, so when threads race, every caller gets
			// back the same cell contents even if its own result was discarded.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested site type; a site whose target has a different
				// type is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires at least two bootstrap parameters with Lookup first. The result is
				// passed through an identity handle for the class in arguments[2], which casts it
				// to that class.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
			// A LinkageError cause is returned as it is. Otherwise the exception type is mapped to
			// the matching error, with IncompatibleClassChangeError for any other type.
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
			// The cause is the original exception's own cause if it has one, otherwise the
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Throws its argument unchecked, as rethrow does, for the linking helpers above.
			throw (T) thrown;
		}
	}
}
