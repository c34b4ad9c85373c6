/*
 * Draws a badge widget for a VersionedList and holds the reflective linking code that supplies the
 * string constants the widget compares against and draws. The constructor reads the list's name
 * once to fix the label and the icon choice, then registers a LinkedCallSiteMenu with
 * InputManager. Each render draws a bordered box, the label, the item count, a width-fitted
 * summary of the visible items and an icon pair. Each decodeStringN method builds a call site on
 * first use through CallLinker and a bootstrap handle, caches it in one of 22 shared cells, and
 * then calls its target with an (int, long) pair. The resolve methods and linkHandle turn a long
 * id into a Class, Field or Method through the static resolved and names tables, which decodeIndex
 * fills lazily, and the static initializer must seed those tables before any lookup runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Each badge is tied to exactly one VersionedList for its whole life. The constructor sets the
 * model, the action and the input listener, so a badge is fully wired as soon as it exists and
 * needs no separate init call.
 */
public class ItemBadge extends Actor {
	/**
	 * Computed once in the constructor from the source name and never recomputed, so renaming the
	 * list later does not change what the badge shows.
	 */
	private String label;
	/**
	 * Fixed at construction; render uses it only to choose which pair of textures to draw beside
	 * the label.
	 */
	private boolean iconShown;
	/**
	 * The list whose name, items and item count the badge shows; render and fitText read it live
	 * on every frame.
	 */
	private VersionedList source;
	/**
	 * Created in the constructor with this badge and added to InputManager's shared listener list;
	 * render calls its update before drawing each frame. Nothing in this class removes it from
	 * that list.
	 */
	private LinkedCallSiteMenu listener;

    /**
     * Package-private static accessor, so other classes in app.linkage can reach a badge's
     * listener without a public instance getter.
     */
    static LinkedCallSiteMenu getListener(ItemBadge badge) {return badge.listener;}

    /**
     * Shared five-slot cache for every lookup in this class. A slot holding a String means not yet
     * resolved; resolveClass, resolveField and resolveMethod replace it with the Class, Field or
     * Method they find, and later calls return that object directly.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * Decoded text for each slot of resolved, filled lazily by decodeIndex. A null entry means the
     * slot has not been decoded yet; a non-null entry makes decodeIndex return at once.
     */
    private static final String[] names = new String[5];
    /**
     * Order matters: source must be stored before setModel and the name checks, and the listener
     * is built last because its constructor receives this badge after the label and icon flag are
     * set.
     */
    public ItemBadge(VersionedList source) {
		this.source = source;
		// The same list serves as the Actor's model and as the data this badge reads when it
		// draws.
		setModel(source);
		// The badge's action wraps this instance; what the toggle does lives in ToggleAction3.
		setAction(new ToggleAction3(this));
		// The icon flag is true when the name contains either of two substrings; contains is
		// case-sensitive and does no trimming.
		iconShown = source.getName().contains(decodeString0(5671, 302723620434578L)) || source.getName().contains(decodeString1(5672, 302723620434578L));

		// The chain tests four substrings in order and the first match wins, so a name containing
		// several of them gets the label of the earliest test.
		if (source.getName().contains(decodeString2(5673, 302723620434578L))) {
			label = decodeString3(5674, 302723620434578L);
		} else if (source.getName().contains(decodeString4(5675, 302723620434578L))) {
			label = decodeString5(5676, 302723620434578L);
		} else if (source.getName().contains(decodeString6(5677, 302723620434578L))) {
			label = decodeString7(5678, 302723620434578L);
		} else if (source.getName().contains(decodeString8(5679, 302723620434578L))) {
			label = decodeString9(5680, 302723620434578L);
		} else {
			// Fallback for names matching none of the four tests: the first character is
			// upper-cased and the rest goes through a regex replaceAll. For a name "items" this
			// gives "I" followed by "tems" after replacement. The name must be non-empty here,
			// because substring(0, 1) needs at least one character.
			label = source.getName().substring(0, 1).toUpperCase() +
							source.getName().substring(1)
											.replaceAll(decodeString10(5681, 302723620434578L), decodeString11(5682, 302723620434578L));
		}

		// Built after label and iconShown are set, so the listener sees a fully initialised badge;
		// adding it to InputManager's static list keeps it reachable for as long as that list
		// holds it.
		listener = new LinkedCallSiteMenu(this);
    	InputManager.getListeners().add(listener);
	}

	/**
	 * Returns the label fixed in the constructor; it does not follow later changes to the source
	 * name.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Builds a one-line summary of the visible items that fits the given pixel width. The first
	 * item is appended without measuring; each later item is appended with a separator prefix only
	 * while the whole string stays narrower than width, and on the first item that does not fit a
	 * trailing marker is appended and the loop stops. An empty result is replaced with a
	 * placeholder string.
	 */
	private String fitText(FontRenderer2 h, double width) {
		// Accumulates the summary; its length doubles as the "nothing appended yet" test below.
		StringBuilder s = new StringBuilder();
    	// Items are taken in the list's own iteration order, so that order decides which items
    	// survive truncation.
    	for (Object o : source.getItems()) {
			// Items that are not Hoverable always count; Hoverable ones are included only while
			// isVisible returns true.
			if (!(o instanceof Hoverable) || ((Hoverable) o).isVisible()) {
				// True until something has been appended. The first item is never measured, so a
				// long first item can exceed the width; if its toString is empty, the next item is
				// again treated as the first.
				if (s.toString().length() < 1) {
					s.append(o.toString());
				} else {
					// The separator is prefixed to each later item so it is measured together with
					// that item.
					String piece = decodeString17(5688, 302723620434578L) + o.toString();
					// Strict less-than on the measured width. Example: width 100, current text 70
					// wide, piece 35 wide gives 105, which is not below 100, so the marker is
					// appended and the loop ends. The marker itself is not measured, so the final
					// text can run past width.
					if ( h.getWidth(s.toString() + piece) < width) {
						s.append(piece);
					} else {
						// Marks that items were left out; break stops the scan so no later,
						// shorter item is slipped in after the gap.
						s.append(decodeString18(5689, 302723620434578L));
						break;
					}
				}
			}
		}
    	// Reached when there are no items, when none is visible, or when every visible item
    	// printed as an empty string.
    	if (s.length() < 1) {
    		s.append(decodeString19(5690, 302723620434578L));
		}
		// Always returns a non-empty string, since the placeholder fills any empty result.
		return s.toString();
	}

	/**
	 * Draws the badge each frame. Later draws paint over earlier ones, so the outline goes first,
	 * the background box second, then text, then icons.
	 */
	@Override
	public void render() {
		// Runs the Actor's per-frame preparation before any geometry below is read.
		prepareRender();
		// Lets the listener react before this frame's colours read isHovered and isSelected.
		listener.update();
		// Two text renderers, obtained with the factors 0.9 and 0.75, are used for the main line
		// and the subtitle.
		FontRenderer2 SmallText = getTextRenderer(0.9);
		FontRenderer2 SubTitle = getTextRenderer(0.75);
		Color BACKGROUND_COLOR = Palette2.background;

		// Hover is tested before selection, but both map to the accent colour, so the result is
		// only ever accent or plain text.
		Color FOREGROUND_COLOR = isHovered() ? Palette2.accent :
            isSelected() ? Palette2.accent :
                            Palette2.text;

		// The muted colour is used for the subtitle text only; the outline takes its colour from
		// selection or the style.
		Color STROKE_COLOR = Palette2.mutedText;
		// Icon width and height in the same units as getX and getWidth; the label's x offset below
		// depends on it.
		float ICON_SIZE = 6f;
	 	// Centres the 6-unit icon vertically by starting it half its size above the midline.
	 	// Example: y 100 and height 30 give 115 - 3 = 112, so the icon spans 112 to 118 around the
	 	// centre 115.
	 	float yItemBaseline = (float)(getY() + getHeight()/ 2.) - 3.f;
	 	// Measured from the source name, not from the label, so the line height follows the name
	 	// text.
	 	double text_height = SmallText.getHeight(source.getName());
	 	// Puts the main text half its height above the midline, then 2.5 higher. Example: y 100,
	 	// height 30, text height 8 gives 100 + 15 - 4 - 2.5 = 108.5.
	 	double yMainTextBaseline = getY() + getHeight()/2. - text_height/2. - 2.5;
	 	// The subtitle sits a fixed 7.5 below the main line; with the example above it lands at
	 	// 116.
	 	double ySubTextBaseline = yMainTextBaseline + 7.5;

        // draw box outline around the badge
        RenderUtil.drawSolidRect(getX() + 5.,
        		getY() + 2.5,
        		getWidth() - 10.,
				getHeight() - 5.,
				(isSelected() ? Palette2.selection() : getStyle().borderColor()));
        // draw box for the whole element
        RenderUtil.drawSolidRect(  getX() + 5. + .5,
        		getY() + 2.5 + .5,
        		getWidth() -10. - 1.,
				getHeight() - 5. - 1,
				BACKGROUND_COLOR);

        // The label starts 15 + 6 + 2 = 23 units from the left edge, which clears the icon drawn
        // near x + 10.
        SmallText.drawString(label, getX() + 15 + ICON_SIZE + 2., yMainTextBaseline, FOREGROUND_COLOR);

		// The count is right-aligned against the width of a fixed string rather than its own, so
		// its left edge stays put however many digits the count has.
		SmallText.drawString("" + itemCount(), /* Item count*/
				getX() + getWidth() - 10. -SmallText.getWidth(decodeString12(5683, 302723620434578L)) ,
				yMainTextBaseline, /* Y value */
				FOREGROUND_COLOR);

		// The subtitle gets width minus 35 for fitting, and starts at the same x as the label so
		// the two lines align.
		SubTitle.drawString(
				fitText(SubTitle, getWidth() - 15 - 20),
				getX() + 15 + ICON_SIZE + 2., /* text starts. */
				ySubTextBaseline, /* y Value*/
				STROKE_COLOR
		);

        // With the flag set, the foreground-tinted texture is drawn at x + 10.5 and a second
        // texture in the shadow colour is drawn one unit left of it, on top. Otherwise the
        // foreground texture is drawn and an overlay texture is drawn over it at the same
        // position.
        if (iconShown) {
            TextureRenderer.drawTextureScaled(FOREGROUND_COLOR, (float)getX() + 10.f + 0.5f,  yItemBaseline, decodeString13(5684, 302723620434578L), ICON_SIZE, ICON_SIZE, false);
			TextureRenderer.drawTextureScaled(Palette2.iconShadow, (float)getX() + 10.f - 0.5f,  yItemBaseline,decodeString14(5685, 302723620434578L), ICON_SIZE, ICON_SIZE, false);
		} else {
            TextureRenderer.drawTextureScaled(FOREGROUND_COLOR, (float)getX() + 10.f + 0.5f,  yItemBaseline, decodeString15(5686, 302723620434578L), ICON_SIZE, ICON_SIZE, false);
			TextureRenderer.drawTextureScaled(Palette2.iconOverlay, (float) getX() + 10.f + 0.5f, yItemBaseline, decodeString16(5687, 302723620434578L), ICON_SIZE, ICON_SIZE, false);

		}

	}
    /**
     * Counts every item in the source, hidden Hoverables included, so the number can exceed how
     * many items fitText can show.
     */
    private int itemCount() {
        return source.getItems().size();
    }
	/**
	 * Reports the choice fixed in the constructor that render uses to pick the icon pair.
	 */
	public boolean isIconShown() {return iconShown;}
	/**
	 * Returns the list passed to the constructor; the field is never reassigned.
	 */
	public VersionedList getSource() {
    	return source;
	}

// looks up the field described by the table entry, searching superclasses and interfaces
private static Field resolveField(long sid) {
        // decodeIndex both finds the slot and makes sure names holds its decoded text before it is
        // parsed here.
        int index = decodeIndex(sid);
            // Any non-String value was cached by an earlier call and is returned at the end
            // without another search.
            Object v = resolved[index];
            if (v instanceof String) {
                // The decoded text has three parts split by the character with code 8: a base-36
                // class id, the field name, and a base-36 id for the field's type.
                String tx = names[index];
                // Example with a made-up entry "1z", code 8, "count", code 8, "2k": the owner id
                // is Long.parseLong("1z", 36) = 71 and the type id is Long.parseLong("2k", 36) =
                // 92.
                int i0 = tx.indexOf(8);
                Class<?> s0 = resolveClass(Long.parseLong(tx.substring(0, i0), 36));
                int i1 = tx.indexOf(8, i0 + 1);
                String m = tx.substring(i0 + 1, i1);
                Class<?> r = resolveClass(Long.parseLong(tx.substring(i1 + 1), 36));
                Class<?> x = s0;
                // Walks from the owner class upward; at each level it checks declared fields first
                // and then every interface of that level, recursively.
                while (true) {
                    // A match needs both the exact name and the exact field type, so a same-named
                    // field of another type is skipped.
                    Field f = findDeclaredField(x, m, r);
                    if (f != null) {
                        // Caching the Field into the shared slot means later calls for this slot
                        // skip both parsing and searching.
                        resolved[index] = f;
                        return f;
                    }
                    Class<?>[] irArray = x.getInterfaces();
                    if (irArray != null) {
                        for (int irIdx = 0; irIdx < irArray.length; irIdx++) {
                            Field f1 = findFieldInHierarchy(irArray[irIdx], m, r);
                            if (f1 != null) {
                                resolved[index] = f1;
                                return f1;
                            }
                        }
                    }
                    // Compared by name; the loop ends only after java.lang.Object itself has been
                    // searched.
                    if (x.getName().equals("java.lang.Object")) {
                        break;
                    }
                    x = x.getSuperclass();
                    // getSuperclass returns null for interfaces, primitives and Object; the walk
                    // then continues from the class resolved from a fixed id instead of stopping.
                    if (x == null) {
                        x = resolveClass(224264389594861L);
                    }
                }

                // The search failed: the message names the owner class, the field type and the
                // field name. Nothing is cached, so each later call repeats the whole search.
                throw new RuntimeException(new StringBuffer()
                        .append("NoSuchFieldException in ")
                        .append(s0.getName())
                        .append(' ').append(r.getName())
                        .append(' ').append(m)
                        .toString());
            }
            // Cached Field from an earlier successful call.
            return (Field) v;
        }

            // looks up the method described by the table entry; the last listed class is the return type
            private static Method resolveMethod(long sid) {
                // Same slot lookup as for fields; the decoded text holds the owner id, the method
                // name and then a run of class ids.
                int index = decodeIndex(sid);

                    Object v = resolved[index];
                    if (v instanceof String) {
                        // Parsing mirrors resolveField for the owner and the name, split at the
                        // character with code 8.
                        String tx = names[index];
                        int i0 = tx.indexOf(8);
                        Class<?> s0 = resolveClass(Long.parseLong(tx.substring(0, i0), 36));
                        int i1 = tx.indexOf(8, i0 + 1);
                        String m = tx.substring(i0 + 1, i1);
                        // Counts the separators after the name to size the parameter array; the
                        // array gets one slot fewer than the count, because the last id read is
                        // the return type.
                        int p = -1;
                        int j = i1;
                        do {
                            p++;
                            ++j;
                        } while ((j = tx.indexOf(8, j)) > -1);
                        Class<?>[] s = new Class<?>[p - 1];
                        Class<?> r = null;
                        j = i1 + 1;
                        // Reads each base-36 id in turn; every id but the last goes into s, and r
                        // keeps the last one read, which becomes the return type.
                        for (int k = 0; k < p; k++) {
                            i1 = tx.indexOf(8, j);
                            r = resolveClass(Long.parseLong(tx.substring(j, i1), 36));
                            if (k < s.length) {
                                s[k] = r;
                            }
                            j = i1 + 1;
                        }
                        // First pass: declared methods only, from the owner up through its
                        // superclasses to Object.
                        Class<?> x = s0;
                        while (true) {
                            // A match needs the exact name, the exact return type and identical
                            // parameter types, so overloads with other signatures are ignored.
                            Method m0 = findDeclaredMethod(x, m, r, s.length, s);
                            if (m0 != null) {
                                resolved[index] = m0;
                                return m0;
                            }
                            if (x.getName().equals("java.lang.Object")) {
                                break;
                            }
                            x = x.getSuperclass();
                            // For a type without a superclass the first pass resolves the fixed-id
                            // class and stops, leaving the rest to the interface pass.
                            if (x == null) {
                                resolveClass(224264389594861L);
                                break;
                            }
                        }
                        // Second pass: starts again at the owner and searches every interface of
                        // each class level, recursively, before moving up.
                        x = s0;
                        while (true) {
                            Class<?>[] irArray = x.getInterfaces();
                            if (irArray != null) {
                                for (int irIdx = 0; irIdx < irArray.length; irIdx++) {
                                    Method m0 = findMethodInHierarchy(irArray[irIdx], m, r, s.length, s);
                                    if (m0 != null) {
                                        resolved[index] = m0;
                                        return m0;
                                    }
                                }
                            }
                            if (x.getName().equals("java.lang.Object")) {
                                break;
                            }
                            x = x.getSuperclass();
                            // As in resolveField, a null superclass continues the walk from the
                            // class resolved from a fixed id.
                            if (x == null) {
                                x = resolveClass(224264389594861L);
                            }
                        }

                        // Neither pass found a match: the message lists the owner, the return
                        // type, the name and the parameter type names joined by ", ". The failure
                        // is not cached, so later calls search again.
                        throw new RuntimeException(new StringBuffer()
                                .append("NoSuchMethodException in ")
                                .append(s0.getName())
                                .append(' ').append(r.getName())
                                .append(' ').append(m)
                                .append('(')
                                .toString()
                                + IntStream.range(0, s.length)
                                .mapToObj(t -> s[t].getName() + (t + 1 < s.length ? ", " : ""))
                                .collect(Collectors.joining())
                                + ')'
                        );
                    }
                    // Cached Method from an earlier successful call.
                    return (Method) v;
                }

                /**
                 * Bootstrap for one call site: returns a MutableCallSite of type t whose first
                 * target links the real member and then replaces itself.
                 */
                private static CallSite bootstrap(MethodHandles.Lookup l, String d, MethodType t) {
                        // A mutable site is needed because invokeBootstrap swaps in the linked
                        // handle after the first call.
                        MutableCallSite s = new MutableCallSite(t);
                        try {
                            // Gathers all call arguments into one Object[], matching the last
                            // parameter of the handle returned by bootstrapHandle1.
                            MethodHandle h = bootstrapHandle1().asCollector(Object[].class, t.parameterCount());
                            // Binds the lookup, the site itself, the descriptor and the type up
                            // front, so the remaining parameter is just the argument array.
                            h = MethodHandles.insertArguments(h, 0, l, s, d, t);
                            // Casts the generic handle to the site's exact type t; setTarget
                            // rejects a handle of any other type.
                            h = MethodHandles.explicitCastArguments(h, t);
                            s.setTarget(h);
                            return s;
                        } catch (Exception e) {
                            // The descriptor and the type are put in the message so a failing site
                            // can be identified; the original exception is kept as the cause.
                            throw new RuntimeException(""
                                    + " : " + d
                                    + " : " + t.toString(), e);
                        }
                    }

                // links the call site on first use, then invokes the resolved target
                private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite s, String d, MethodType t, Object[] args) {
                        // Runs only until the first successful link, since setTarget below sends
                        // later calls straight to the member.
                        try {
                            // The call site's last argument must be a boxed long carrying the id
                            // that names the member; any other type fails the cast.
                            long sid = ((Long) args[args.length - 1]).longValue();
                            MethodHandle h = linkHandle(l, s, d, t, sid);
                            // Replaces the placeholder target, so every later call at this site
                            // skips linking.
                            s.setTarget(MethodHandles.explicitCastArguments(h, t));
                            // Completes this first call by spreading the collected arguments into
                            // the linked handle, so the caller still gets its result.
                            return h.asSpreader(Object[].class, args.length).invoke(args);
                        } catch (Throwable ex) {
                            // Throws the original throwable unchanged, checked ones included,
                            // rather than wrapping it.
                            throw rethrow(ex);
                        }
                    }

                // the first character of the descriptor selects the kind of handle
                private static MethodHandle linkHandle(MethodHandles.Lookup l, MutableCallSite s, String d, MethodType t, long sid) {
                            // Codes 118 and 245 select virtual and static methods, 164 and 192
                            // instance field getters and setters, 195 and 234 static field getters
                            // and setters; any other code links a method through findSpecial.
                            char tm = d.charAt(0);
                            // Kept outside the try so the catch below can name whichever member
                            // was being linked.
                            Field field = null;
                            Method method = null;
                            MethodHandle targetHandle;

                        try {
                            switch (tm) {
                                case 118: {
                                    method = ItemBadge.resolveMethod(sid);
                                    Class<?> r = method.getDeclaringClass();
                                    String m = method.getName();
                                    MethodType tt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                                    // The lookup uses the resolved method's declaring class, name
                                    // and exact type, so the member must be accessible from the
                                    // lookup l.
                                    targetHandle = l.findVirtual(r, m, tt);
                                    break;
                                }
                                case 245: {
                                    method = ItemBadge.resolveMethod(sid);
                                    Class<?> r = method.getDeclaringClass();
                                    String m = method.getName();
                                    MethodType tt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                                    targetHandle = l.findStatic(r, m, tt);
                                    break;
                                }
                                case 164: {
                                    field = ItemBadge.resolveField(sid);
                                    Class<?> r = field.getDeclaringClass();
                                    String m = field.getName();
                                    Class<?> tf = field.getType();
                                    // Getter handle for an instance field: it takes the receiver
                                    // and returns the field value.
                                    targetHandle = l.findGetter(r, m, tf);
                                    break;
                                }
                                case 192: {
                                    field = ItemBadge.resolveField(sid);
                                    Class<?> r = field.getDeclaringClass();
                                    String m = field.getName();
                                    Class<?> tf = field.getType();
                                    // Setter handle for an instance field: it takes the receiver
                                    // and the new value.
                                    targetHandle = l.findSetter(r, m, tf);
                                    break;
                                }
                                case 195: {
                                    field = ItemBadge.resolveField(sid);
                                    Class<?> r = field.getDeclaringClass();
                                    String m = field.getName();
                                    Class<?> tf = field.getType();
                                    // Static getter: no receiver argument, only the field value is
                                    // returned.
                                    targetHandle = l.findStaticGetter(r, m, tf);
                                    break;
                                }
                                case 234: {
                                    field = ItemBadge.resolveField(sid);
                                    Class<?> r = field.getDeclaringClass();
                                    String m = field.getName();
                                    Class<?> tf = field.getType();
                                    // Static setter: takes only the new value.
                                    targetHandle = l.findStaticSetter(r, m, tf);
                                    break;
                                }
                                default: {
                                    method = ItemBadge.resolveMethod(sid);
                                    Class<?> r = method.getDeclaringClass();
                                    String m = method.getName();
                                    MethodType tt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                                    // findSpecial with the declaring class as caller class binds
                                    // the call to that exact implementation, with no virtual
                                    // dispatch.
                                    targetHandle = l.findSpecial(r, m, tt, r);
                                    break;
                                }
                            }

                            // The call site passes the member id as its last argument;
                            // dropArguments adds an ignored long at that position so the linked
                            // handle matches the site's arity.
                            MethodHandle filteredHandle = MethodHandles.dropArguments(targetHandle, t.parameterCount() - 1, long.class);
                            return filteredHandle;
                        }
                            catch (Exception e) {
                                // Names the exception type, the resolved field or method (or "
                                // null " when neither was resolved yet) and the exception text;
                                // the original exception is not kept as the cause.
                                throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
                            }
                        }



                        // decodes the table entry selected by the upper bits of sid, once
                        private static int decodeIndex(long sid) {
                            // The top 18 bits choose the slot; with five slots any value of 5 or
                            // more fails with ArrayIndexOutOfBoundsException.
                            int index = (int) (sid >>> 46);
                            // Already decoded: no further work, so decoding happens at most once
                            // per slot as long as it is not cleared.
                            if (names[index] != null) {
                                return index;
                            }
                            Object v = resolved[index];
                            // Slots already holding a resolved object, such as slot 1 from
                            // initTables, have no text to decode.
                            if (!(v instanceof String)) {
                                return index;
                            }
                            int n = 0;
                            char[] cs = ((String) v).toCharArray();
                            // Bits 42 to 47 pick one of 64 offsets through this fixed table; each
                            // case value maps to a different offset from 0 to 63.
                            switch ((int) (sid >>> 42 & 63L)) {
                                case 0:
                                    n = 3;
                                    break;
                                case 1:
                                    n = 47;
                                    break;
                                case 2:
                                    n = 55;
                                    break;
                                case 3:
                                    n = 6;
                                    break;
                                case 4:
                                    n = 59;
                                    break;
                                case 5:
                                    n = 2;
                                    break;
                                case 6:
                                    n = 40;
                                    break;
                                case 7:
                                    n = 49;
                                    break;
                                case 8:
                                    n = 41;
                                    break;
                                case 9:
                                    n = 26;
                                    break;
                                case 10:
                                    n = 37;
                                    break;
                                case 11:
                                    n = 56;
                                    break;
                                case 12:
                                    n = 29;
                                    break;
                                case 13:
                                    n = 5;
                                    break;
                                case 14:
                                    n = 12;
                                    break;
                                case 15:
                                    n = 34;
                                    break;
                                case 16:
                                    n = 27;
                                    break;
                                case 17:
                                    n = 51;
                                    break;
                                case 18:
                                    n = 28;
                                    break;
                                case 19:
                                    n = 33;
                                    break;
                                case 20:
                                    n = 14;
                                    break;
                                case 21:
                                    n = 30;
                                    break;
                                case 22:
                                    n = 38;
                                    break;
                                case 23:
                                    n = 9;
                                    break;
                                case 24:
                                    n = 20;
                                    break;
                                case 25:
                                    n = 44;
                                    break;
                                case 26:
                                    n = 21;
                                    break;
                                case 27:
                                    n = 62;
                                    break;
                                case 28:
                                    n = 53;
                                    break;
                                case 29:
                                    n = 13;
                                    break;
                                case 30:
                                    n = 36;
                                    break;
                                case 31:
                                    n = 4;
                                    break;
                                case 32:
                                    n = 18;
                                    break;
                                case 33:
                                    n = 7;
                                    break;
                                case 34:
                                    n = 23;
                                    break;
                                case 35:
                                    n = 45;
                                    break;
                                case 36:
                                    n = 50;
                                    break;
                                case 37:
                                    n = 22;
                                    break;
                                case 38:
                                    n = 32;
                                    break;
                                case 39:
                                    n = 43;
                                    break;
                                case 40:
                                    n = 15;
                                    break;
                                case 41:
                                    n = 24;
                                    break;
                                case 42:
                                    n = 1;
                                    break;
                                case 43:
                                    n = 31;
                                    break;
                                case 44:
                                    n = 39;
                                    break;
                                case 45:
                                    n = 8;
                                    break;
                                case 46:
                                    n = 58;
                                    break;
                                case 47:
                                    n = 52;
                                    break;
                                case 48:
                                    n = 60;
                                    break;
                                case 49:
                                    n = 35;
                                    break;
                                case 50:
                                    n = 42;
                                    break;
                                case 51:
                                    n = 54;
                                    break;
                                case 52:
                                    n = 57;
                                    break;
                                case 53:
                                    n = 25;
                                    break;
                                case 54:
                                    n = 0;
                                    break;
                                case 55:
                                    n = 17;
                                    break;
                                case 56:
                                    n = 16;
                                    break;
                                case 57:
                                    n = 61;
                                    break;
                                case 58:
                                    n = 10;
                                    break;
                                case 59:
                                    n = 19;
                                    break;
                                case 60:
                                    n = 11;
                                    break;
                                case 61:
                                    n = 46;
                                    break;
                                case 62:
                                    n = 63;
                                    break;
                                default:
                                    n = 48;
                            }
                            // Six 7-bit groups from the low 42 bits give six keys, highest group
                            // first, each reduced by the offset and wrapped into 0 to 127.
                            // Example: a group value of 10 with offset 3 gives key 7, and a group
                            // value of 1 with offset 3 gives -2 + 128 = 126.
                            int[] keys = new int[6];
                            for (int k = 0; k < keys.length; k++) {
                                keys[k] = (int) (sid >>> 7 * (5 - k) & 127L) - n;
                                if (keys[k] < 0) {
                                    keys[k] += 128;
                                }
                            }
                            // Each character is XOR-ed with the keys in rotation, so character j
                            // uses key j mod 6.
                            for (int j = 0; j < cs.length; j++) {
                                int key = keys[j % keys.length];
                                // A zero key ends the loop, and every character from that position
                                // on stays as it was.
                                if (key == 0) {
                                    break;
                                }
                                cs[j] = (char) (cs[j] ^ key);
                            }
                            // Storing the text marks the slot decoded; the resolve methods read it
                            // from names, not from resolved.
                            names[index] = new String(cs);
                            return index;
                        }
                            private static Class<?> resolveClass(long sid) {
                                // Decodes the slot first, since names[index] must hold the class
                                // name before forName can use it.
                                int index = decodeIndex(sid);
                                    Object v = resolved[index];
                                    try {
                                        // Only an unresolved slot triggers class loading; slot 1
                                        // already holds int.class and is returned below as is.
                                        if (v instanceof String) {
                                            // Class.forName uses this class's loader and
                                            // initializes the loaded class.
                                            Class<?> resolvedClass = Class.forName(names[index]);
                                            resolved[index] = resolvedClass;
                                            return resolvedClass;
                                        }
                                    } catch (Exception e) {
                                        // Only the exception's text is kept, not the exception as
                                        // cause, so its stack trace is lost.
                                        throw new RuntimeException(
                                                e.toString());
                                    }
                                    return (Class<?>) v;
                                }

                                static {
                                    // Runs after the two array initializers above, which come
                                    // first in source order, so both tables exist when initTables
                                    // fills them.
                                    initTables();
                                }

                                private static void initTables() {
                                    // Local alias for the shared cache; writes through it change
                                    // resolved itself.
                                    Object[] table = resolved;
                                    // Slots 0, 2, 3 and 4 get String placeholders, which every
                                    // resolve method treats as not yet resolved.
                                    table[0] = "";
                                    // Slot 1 is pre-resolved to int.class, and names[1] is filled
                                    // as well, so decodeIndex returns at once and resolveClass
                                    // returns the class without loading anything.
                                    table[1] = int.class;
                                    names[1] = "java/lang/Integer";
                                    table[2] = "";
                                    table[3] = "";
                                    table[4] = "";
                                }

                                /**
                                 * Searches only members declared directly on r; matching uses the
                                 * exact name and the identical type, so a field whose type is a
                                 * subtype or supertype does not match.
                                 */
                                private static Field findDeclaredField(Class<?> r, String m, Class<?> tf) {
                                        for (Field field : r.getDeclaredFields()) {
                                            if (field.getName().equals(m)) {
                                                if (field.getType() == tf) {
                                                    return field;
                                                }
                                            }
                                        }
                                        // Null tells the callers to keep searching interfaces or
                                        // superclasses.
                                        return null;
                                    }

                                            /**
                                             * Depth-first search: r's own declared fields, then
                                             * each superinterface in getInterfaces order,
                                             * recursing into their superinterfaces; the first
                                             * match wins.
                                             */
                                            private static Field findFieldInHierarchy(Class<?> r, String m, Class<?> tf) {
                                                    Field field = findDeclaredField(r, m, tf);
                                                    if (field != null) {
                                                        return field;
                                                    }
                                                    Class<?>[] irArray = r.getInterfaces();
                                                    if (irArray != null) {
                                                        for (int irIdx = 0; irIdx < irArray.length; irIdx++) {
                                                            Field f = findFieldInHierarchy(irArray[irIdx], m, tf);
                                                            if (f != null) {
                                                                return f;
                                                            }
                                                        }
                                                    }
                                                    return null;
                                                }

/**
 * Scans r's declared methods in the order getDeclaredMethods returns them and returns the first
 * whose name, return type and parameter types all match exactly.
 */
private static Method findDeclaredMethod(Class<?> r, String m, Class<?> rt, int plen, Class<?>[] ps) {
        for (Method candidate : r.getDeclaredMethods()) {
            if (candidate.getName().equals(m)) {
                if (candidate.getReturnType() == rt) {
                    Class<?>[] pt = candidate.getParameterTypes();
                    // The arity check comes before the loop, so pt and ps are never indexed past
                    // plen.
                    if (pt.length == plen) {
                        boolean matches = true;
                        for (int pi = 0; pi < plen; pi++) {
                            // Identity comparison: a parameter declared as a subtype or supertype
                            // of the wanted class is not a match.
                            if (pt[pi] != ps[pi]) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

        /**
         * Like findFieldInHierarchy but for methods: r itself first, then each superinterface
         * depth-first.
         */
        private static Method findMethodInHierarchy(Class<?> r, String m, Class<?> rt, int plen, Class<?>[] ps) {
                Method found = findDeclaredMethod(r, m, rt, plen, ps);
                if (found != null) {
                    return found;
                }
                Class<?>[] iArray = r.getInterfaces();
                if (iArray != null) {
                    for (int iIdx = 0; iIdx < iArray.length; iIdx++) {
                        found = findMethodInHierarchy(iArray[iIdx], m, rt, plen, ps);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                return null;
            }

        // rethrows any throwable without wrapping it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast is erased, so checked throwables pass through without being
            // declared; the method never returns, and its return type only lets callers write
            // throw rethrow(ex).
            throw (T) thrown;
        }

            /**
             * Cell 18 holds the handle of the static method with bootstrapType2's signature, which
             * call-site targets route their first call to. The handle, or the failure to find it,
             * is stored once and reused.
             */
            private static MethodHandle bootstrapHandle1() {
                    CallLinker cl = CallLinker.cells.get(18);
                    if (cl == null) {
                        try {
                            MethodHandles.Lookup lk = MethodHandles.lookup();
                            MethodHandle bh = lk.findStatic(ItemBadge.class, "", bootstrapType2());
                            // keep returns whatever the cell holds after the compare-and-set, so
                            // concurrent callers all end up sharing one handle.
                            cl = CallLinker.keep(18, bh, null);
                        } catch (ReflectiveOperationException reflectiveException) {
                            // Reflective failures are turned into a LinkageError and cached, so
                            // every later call throws the same error instead of repeating the
                            // lookup.
                            cl = CallLinker.keep(18, null, CallLinker.failure(reflectiveException));
                        } catch (LinkageError error) {
                            cl = CallLinker.keep(18, null, error);
                        }
                    }
                    // get throws the cached error if linking failed.
                    return (MethodHandle) cl.get();
                }

/**
 * Holds one stored outcome per numbered cell: either a value (a handle or call site) or the
 * LinkageError that prevented making it.
 */
private static final class CallLinker {
        /**
         * Twenty-two cells: 0 and 2 to 17 and 19 to 21 serve the twenty decodeString methods, 1
         * holds the bootstrap handle from bootstrapHandle0, and 18 the one from bootstrapHandle1.
         */
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<>(22);

        /**
         * A handle or call site, null when error is set.
         */
        final Object value;
final LinkageError error;

        CallLinker(Object v, LinkageError e) {
            this.value = v;
this.error = e;
}

        /**
         * Only the first store into an empty cell sticks; a losing thread's new object is dropped
         * and the stored one is returned, so every caller sees the same outcome.
         */
        static CallLinker keep(int idx, Object v, LinkageError e) {
            CallLinker cl = new CallLinker(v, e);
            cells.compareAndSet(idx, null, cl);
            return cells.get(idx);
        }

        /**
         * Rethrows the stored error on every call, so a cell that failed to link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through unchanged; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bh, Object... args) {
            try {
                Object result = bh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap handle takes at least two parameters with a Lookup first,
         * invokes it, and passes the result through an identity handle for the class in args[2],
         * which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bh, Object... args) {
            try {
                if (bh.type().parameterCount() < 2
                        || bh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bh.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: a LinkageError cause is
         * returned as is; otherwise access, missing-method and missing-field exceptions become the
         * corresponding errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveException) {
            if (reflectiveException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveException.getCause();
            }
            LinkageError error;
            error = new IncompatibleClassChangeError(reflectiveException.getMessage());
            if (reflectiveException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveException.getMessage());
            }
            if (reflectiveException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveException.getMessage());
            }
            if (reflectiveException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveException.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(
                    reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow: the throwable leaves unwrapped and the method never
         * returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
/**
 * Bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out, which matches the
 * signature of bootstrap.
 */
private static MethodType bootstrapType0() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, ptypes);
}

/**
 * Type of every decodeString call site: an int and a long in, a String out. invokeExact requires
 * this exact match.
 */
private static MethodType bootstrapType1() {
    Class<?>[] ptypes = {int.class, long.class };
    return MethodType.methodType(String.class, ptypes);
}

/**
 * Signature of the target reached through bootstrapHandle1, which matches invokeBootstrap: lookup,
 * site, descriptor, type and the collected arguments.
 */
private static MethodType bootstrapType2() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, ptypes);
}

/**
 * Cell 1 holds the handle of the static method of this class with bootstrapType0's shape; every
 * decodeString method uses it to create its call site.
 */
private static MethodHandle bootstrapHandle0() {
    CallLinker cl = CallLinker.cells.get(1);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            // The lookup is this class's own, so it can see its private static methods.
            MethodHandle bh = lk.findStatic(ItemBadge.class, "", bootstrapType0());
            cl = CallLinker.keep(1, bh, null);
        } catch (ReflectiveOperationException reflectiveException) {
            cl = CallLinker.keep(1, null, CallLinker.failure(reflectiveException));
        } catch (LinkageError error) {
            cl = CallLinker.keep(1, null, error);
        }
    }
    return (MethodHandle) cl.get();
}

/**
 * Returns a String from the call site kept in cell 0. The site is built once through
 * bootstrapHandle0, checked by CallLinker.site, and stored with keep; a LinkageError from building
 * it is stored instead and rethrown on every later call.
 */
private static String decodeString0(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(0);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            // site checks that the target type equals bootstrapType1, which the invokeExact below
            // depends on.
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(0, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(0, null, error);
        }
    }
    try {
        // invokeExact needs the (String) cast and the int and long arguments to match the site
        // type exactly, or it throws WrongMethodTypeException.
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        // Whatever the target throws leaves unwrapped, checked exceptions included.
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern as decodeString0, using cell 2; cell 1 is taken by the bootstrap handle.
 */
private static String decodeString1(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(2);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(2, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(2, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 3; the constructor uses its result as the first substring that picks the
 * label.
 */
private static String decodeString2(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(3);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(3, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(3, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 4; its result becomes the label when the first label test matches.
 */
private static String decodeString3(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(4);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(4, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(4, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 5; the constructor's second label test.
 */
private static String decodeString4(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(5);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(5, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(5, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 6; the label chosen by the second test.
 */
private static String decodeString5(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(6);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(6, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(6, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 7; the constructor's third label test.
 */
private static String decodeString6(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(7);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(7, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(7, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 8; the label chosen by the third test.
 */
private static String decodeString7(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(8);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(8, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(8, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 9; the constructor's fourth label test.
 */
private static String decodeString8(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(9);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(9, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(9, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 10; the label chosen by the fourth test.
 */
private static String decodeString9(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(10);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(10, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(10, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 11; its result is the regex that the constructor's fallback label passes to
 * replaceAll.
 */
private static String decodeString10(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(11);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(11, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(11, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 12; the replacement text for that replaceAll.
 */
private static String decodeString11(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(12);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(12, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(12, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 13; render measures this string's width to right-align the item count.
 */
private static String decodeString12(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(13);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(13, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(13, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 14; the texture name drawn in the foreground colour when the icon flag is
 * set.
 */
private static String decodeString13(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(14);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(14, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(14, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 15; the texture drawn in the shadow colour, offset one unit left, when the
 * icon flag is set.
 */
private static String decodeString14(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(15);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(15, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(15, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 16; the foreground texture used when the icon flag is not set.
 */
private static String decodeString15(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(16);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(16, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(16, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 17; the overlay texture drawn over that foreground texture.
 */
private static String decodeString16(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(17);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(17, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(17, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 19; cell 18 is taken by the handle from bootstrapHandle1. fitText uses the
 * result as the separator before each later item.
 */
private static String decodeString17(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(19);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(19, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(19, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 20; fitText appends the result when the next item would not fit.
 */
private static String decodeString18(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(20);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(20, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(20, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

/**
 * Same pattern, cell 21, the last cell; fitText returns the result when no visible item produced
 * any text.
 */
private static String decodeString19(int idx, long sid) {
    CallLinker cl = CallLinker.cells.get(21);
    if (cl == null) {
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();
            MethodHandle bh = bootstrapHandle0();
            CallSite cs = (CallSite) CallLinker.site(bh, lk, "", bootstrapType1());
            cl = CallLinker.keep(21, cs, null);
        } catch (LinkageError error) {
            cl = CallLinker.keep(21, null, error);
        }
    }
    try {
        return (String) ((CallSite) cl.get()).getTarget().invokeExact(idx, sid);
    } catch (Throwable throwable) {
        throw CallLinker.pass(throwable);
    }
}

}
