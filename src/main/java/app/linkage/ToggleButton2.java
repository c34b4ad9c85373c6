/*
 * Renders a clickable settings row bound to a BindingFilter and flips that filter's enabled flag.
 * The constructor registers the row, a titled child panel and a label with a ComponentHolder;
 * setVisible paints the background, name, optional priority and a check box. Display strings come
 * from linkText0-2, each of which links a CallSite once through LinkageCell and then invokes it.
 * bootstrap installs a MutableCallSite whose first call runs invokeBootstrap, which resolves a
 * Field or Method from a long key and retargets the site. Resolution goes through decodeSlot,
 * resolveClass and the reflective search helpers, all sharing the per-slot state in valueCache and
 * nameCache.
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

import org.lwjgl.opengl.GL11;

public class ToggleButton2 extends Panel2 implements Toggleable
{
	/**
	 * Holds the checked state through its enabled flag; its name, index and priority also feed the
	 * text drawn in setVisible.
	 */
	private final BindingFilter setting;
	/**
	 * Supplies the row background colour, which is darkened while hovered.
	 */
	private final BindingSet theme;

	/**
	 * Registration order on the holder is this row, then the child panel, then the empty label.
	 */
	public ToggleButton2(final ComponentHolder holder, final BindingFilter setting, final BindingSet theme)
	{
		super("", false);
		this.theme = theme;

		this.setting = setting;
		this.setLayout(new GridLayout2(2, 10, 1, 1, new Bounds2(0, 0, 0, 0)));
		this.setOpacity(12);
		// The row takes the holder's scale factor, while the child panel below uses a fixed scale
		// of 12.
		this.setScale(holder.getScaleFactor());
		this.setHandler(new HoverHandler2(this));
		// The panel title comes from linkText0, which links its call site on first use.
		final Panel2 panel = new Panel2(linkText0(3156, 283471942573551L), true);

		panel.setOpacity(12);
		panel.setScale(12);
		// Clicks on the child panel go to a ConditionalForwarder built from this row, the theme
		// and the setting.
		panel.setHandler(new ConditionalForwarder(this, theme, setting));
		holder.addComponent(this);
		holder.addComponent(panel);
		final TextLabel2 label = new TextLabel2("", SlotIndex.NONE, 1);
		label.setLineHeight(2);
		holder.addComponent(label);
	}

	/**
	 * The state lives only in the setting, so isChecked, setChecked, toggle and the drawn check
	 * box always agree.
	 */
	@Override
	public boolean isChecked()
	{
		return setting.getEnabled();
	}

	@Override
	public void setChecked(final boolean enabled)
	{
		setting.setEnabled(enabled);
	}

	/**
	 * Besides passing visibility to the superclass, each call redraws the whole row.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		super.setVisible(visible);
		final GameFont cr = PlayerState.getInventory();
		String name = null;
		ComponentHandle di = null;
		try
		{
			// A setting name that parses as an integer is used as a component id; a non-numeric
			// name, or any exception from the id lookup, falls back to a lookup by name.
			di = ComponentHandle.fromId(Integer.parseInt(setting.getName()));
		} catch (final Exception e)
		{
			di = ReflectLinker.lookupByName(setting.getName());

		}
		// name stays null when no handle is found or it is unresolved, and then the raw setting
		// name is drawn instead.
		if (null != di && di.isResolved())
		{
			name = di.getLabel(ObjectHandle.wrap(di));
			// An index other than -1 replaces the resolved label with the setting name, a
			// separator from linkText1 and the index, e.g. index 2 gives the name, the separator
			// and "2".
			if (this.setting.getIndex() != -1)
			{
				name = this.setting.getName() + linkText1(3157, 283471942573551L) + this.setting.getIndex();
			}
		}
		RenderUtil.drawRect(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHovered() ? theme.getColor().darker() : theme.getColor());
		// Resets the GL colour to opaque white so the text and texture below are not tinted by
		// earlier drawing state.
		GL11.glColor4d(1, 1, 1, 1);
		if (null != name)
		{
			cr.drawScaled(name, getX() + 15, getY() + 4, -1, 0.5D);
		} else
		{
			cr.drawScaled(this.setting.getName(), getX() + 15, getY() + 4, -1, 0.5D);
		}
		// A priority of -1 draws nothing; otherwise its text is right-aligned, with x = right edge
		// minus text width minus 2.
		if (setting.getPriority() != -1)
		{
			cr.drawText(setting.getPriority() + "", getX() + getWidth() - cr.measureText(setting.getPriority() + "") - 2, getY() + 2, -1);
		}
		// The box is a 12 by 12 frame with an 8 by 8 black square inset by 2 pixels.
		RenderUtil.drawRect(getX(), getY(), getX() + 12, getY() + 12, 1342177280);
		RenderUtil.drawRect(getX() + 2, getY() + 2, getX() + 10, getY() + 10, Color.BLACK.getRGB());
		// When checked, the inner square is repainted white and an 8 by 8 texture named by
		// linkText2 is drawn over it in black.
		if (isChecked())
		{
			RenderUtil.drawRect(getX() + 2, getY() + 2, getX() + 10, getY() + 10, Color.WHITE);
			TextureRenderer.drawTextureScaled(Color.BLACK, (float) getX() + 2.0F, (float) getY() + 2.0F, linkText2(3158, 283471942573551L), 8.0F, 8.0F, false);
		}
	}

	@Override
	public void toggle()
	{
		// Reads the flag and writes its inverse, so the next isChecked returns the opposite value.
		setting.setEnabled(!setting.getEnabled());
	}

	public BindingFilter getSetting()
	{
		return setting;
	}

	/**
	 * Searches only the fields declared directly on cls for an exact name and type match; the
	 * callers walk superclasses and interfaces themselves. Returns the first match or null.
	 */
	private static Field findField(final Class cls, final String a, final Class type)
	{
		final java.lang.reflect.Field[] fields = cls.getDeclaredFields();
		java.lang.reflect.Field field = null;
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].getName().equals(a))
			{
				if (fields[i].getType() == type)
				{
					field = fields[i];
					break;
				}
			}
		}
		return field;
	}

	/**
	 * Matches the name, the exact return type, the parameter count and each parameter type by
	 * identity; ptyps must hold at least pcnt entries. Only methods declared on cls are checked,
	 * and null is returned when none match.
	 */
	private static Method findMethod(final Class cls, final String a, final Class ret, final int pcnt, final Class[] ptyps)
	{
		final java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
		java.lang.reflect.Method method = null;
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(a))
			{
				if (methods[i].getReturnType() == ret)
				{
					final Class[] xtyps = methods[i].getParameterTypes();
					if (xtyps.length == pcnt)
					{
						boolean flag = true;
						for (int j = 0; j < pcnt; j++)
						{
							// A mismatch only clears flag; the loop keeps going, but the method is
							// still rejected.
							if (xtyps[j] != ptyps[j])
							{
								flag = false;
							}
						}
						if (flag)
						{
							method = methods[i];
							break;
						}
					}
				}
			}
		}
		return method;
	}

	/**
	 * Runs on the first call through a site made by bootstrap. It resolves the member, retargets
	 * the site so later calls go straight to it, and performs this first call by spreading args
	 * into the handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lu, MutableCallSite current, String linkage, MethodType mt, Object[] args)
	{
		try
		{
			// The key is always the last argument; resolveHandle appends a long parameter the
			// handle ignores, so the full argument array, key included, still fits the handle.
			final MethodHandle mh = resolveHandle(lu, current, linkage, mt, ((Long) args[(args.length - 1)]).longValue());
			// explicitCastArguments adapts the member's exact types to the site type mt, which
			// setTarget requires.
			current.setTarget(MethodHandles.explicitCastArguments(mh, mt));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e)
		{
			// sneakyThrow rethrows checked throwables unchanged, so the caller sees the member's
			// own exception.
			throw sneakyThrow(e);
		}
	}

	/**
	 * The first target collects every call argument into an Object[] and prefixes lu, the site
	 * itself, linkage and mt, which matches the five parameters of invokeBootstrap. A failure is
	 * wrapped with the linkage name and type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lu, String linkage, MethodType mt)
	{
		final MutableCallSite mc = new MutableCallSite(mt);
		try
		{
			final MethodHandle args = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, mt.parameterCount()), 0, new Object[] { lu, mc, linkage, mt });
			mc.setTarget(MethodHandles.explicitCastArguments(args, mt));
			return mc;
		}
		catch (Exception e)
		{
			throw new RuntimeException("" + " : " + linkage + " : " + mt.toString(), e);
		}
	}

	/**
	 * A slot holds either a String not yet resolved or the resolved Class, Field or Method.
	 * nameCache holds the slot's decoded text once decodeSlot has run. Keys must select a slot
	 * from 0 to 4.
	 */
	private static final Object[] valueCache = new Object[5];

	private static final String[] nameCache = new String[5];
	static
	{

		final String encoded = "";
		valueCache[0] = encoded;
		// Slot 1 starts as a Class, so resolveClass returns it directly; Class.forName cannot load
		// a primitive type such as int.
		valueCache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		final String name9 = "";
		valueCache[2] = name9;
		valueCache[3] = name9;
		valueCache[4] = encoded;
	}

	// The first character of the type selects the kind of access: field getter/setter (static or not) or a virtual, static or special method.
	@SuppressWarnings ("rawtypes")
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite current, final String type, final MethodType mt, long mdkey)
	{
		java.lang.reflect.Method method = null;
		java.lang.reflect.Field field = null;
		MethodHandle ret = null;
		MethodType mt2 = null;
		String name = null;
		Class declCls = null;
		Class retCls = null;
		try
		{
			// The four field characters go to resolveField; every other character is treated as a
			// method.
			if(type.charAt(0) == 'É' || type.charAt(0) == 'ç' || type.charAt(0) == 'Ì' || type.charAt(0) == 'ï')
			{
				field = resolveField(mdkey);
				declCls = field.getDeclaringClass();
				name = field.getName();
				retCls = field.getType();
				 if(type.charAt(0) == 'É')
				{
					ret = lookup.findGetter(declCls, name, retCls);
				}
				else if(type.charAt(0) == 'ç')
				{
					ret = lookup.findSetter(declCls, name, retCls);
				} else if(type.charAt(0) == 'Ì')
				{
					ret = lookup.findStaticGetter(declCls, name, retCls);
				} else 
				{
					ret = lookup.findStaticSetter(declCls, name, retCls);
				}
			} else {
				method = ToggleButton2.resolveMethod(mdkey);
				declCls = method.getDeclaringClass();
				name = method.getName();
				mt2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (type.charAt(0) == 'S')
				{
					ret = lookup.findVirtual(declCls, name, mt2);
				} else if (type.charAt(0) == 'f')
				{
					ret = lookup.findStatic(declCls, name, mt2);
				} else 
				{
					// Any other leading character uses findSpecial, with declCls as both the owner
					// and the calling class.
					ret = lookup.findSpecial(declCls, name, mt2, declCls);
				}
			}
			// Appends an ignored long parameter at the site's last position, e.g. a getter of type
			// (Object)T against a site (Object,long)Object becomes (Object,long)T.
			return MethodHandles.dropArguments(ret, mt.parameterCount() - 1, long.class);
		}
		catch (Exception e)
		{
			final StringBuilder es = new StringBuilder();
			es.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(es.toString());
		}
	}

	/**
	 * Tries cls itself, then recurses depth-first through its superinterfaces; the first match
	 * wins.
	 */
	private static Method findMethodInInterfaces(final Class cls, final String a, final Class ret, final int pcnt, final Class[] ptyps)
	{
		Method method = ToggleButton2.findMethod(cls, a, ret, pcnt, ptyps);
		if (method != null) { return method; }
		final Class[] interfaces = cls.getInterfaces();
		if (null != interfaces)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				method = ToggleButton2.findMethodInInterfaces(interfaces[i], a, ret, pcnt, ptyps);
				if (method != null) { return method; }
			}
		}
		return null;
	}

	// The decoded entry holds the declaring class, the name, then each parameter type and the return type, all separated by '\b'.
	private static Method resolveMethod(long kkey)
	{
		java.lang.reflect.Method method = null;
		Class retCls = null;
		int ptl = 0;
		int stp = 0;
		int idx = 0;
		Class declCls = null;
		String name = null;
		int x = 0;
		int idx2 = 0;
		Class[] fulPtyps = null;
		// After this call nameCache[mdkey] holds the decoded entry.
		final int mdkey = ToggleButton2.decodeSlot(kkey);
		// Only an unresolved String slot is parsed; a slot already holding a Method is returned at
		// the end.
		if (valueCache[mdkey] instanceof String)
		{
			final String mde = nameCache[mdkey];
			int idx0 = mde.indexOf('\010');
			// Class references in the entry are base-36 longs, which resolveClass treats as keys.
			final long dc = Long.parseLong(mde.substring(0, idx0), 36);
			declCls = resolveClass(dc);
			final int idx1 = ++idx0;
			idx0 = mde.indexOf('\010', idx1);
			name = mde.substring(idx1, idx0);
			x = -1;
			idx2 = idx0;
			// x counts the separators after the one that ends the name, so each type must be
			// followed by '\b'; the tail P\bR\b gives ptl 2 and stp 1.
			do
			{
				x++;
				idx2++;
			} while ((idx2 = mde.indexOf('\010', idx2)) > -1);
			ptl = x;
			stp = ptl - 1;
			fulPtyps = new Class[stp];
			int idx3 = idx0 + 1;
			// Every type is resolved into retCls in turn; the first stp go into fulPtyps, and the
			// last remains as the return type.
			for (idx = 0; idx < ptl; idx++)
			{
				final int idx4 = mde.indexOf('\010', idx3);
				final long dc2 = Long.parseLong(mde.substring(idx3, idx4), 36);
				retCls = resolveClass(dc2);
				if (idx < stp)
				{
					fulPtyps[idx] = retCls;
				}
				idx3 = idx4 + 1;
			}
			// The first pass looks for a declared method on declCls and each superclass up to
			// Object.
			Class c = declCls;
			for (;;)
			{
				if (((method = ToggleButton2.findMethod(c, name, retCls, stp, fulPtyps)) != null))
				{
					valueCache[mdkey] = method;
					return method;
				}
				if (c.getName().equals("java.lang.Object"))
				{
					break;
				}
				if (((c = c.getSuperclass()) == null))
				{
					// When a class has no superclass, this pass resolves one more fixed key and
					// stops.
					resolveClass(247380078818997L);
					break;
				}
			}
			// The second pass searches the interfaces of every class in the same chain; here a
			// null superclass continues from the class resolved by the fixed key.
			c = declCls;
			for (;;)
			{
				final Class[] itfs = c.getInterfaces();
				if (null != itfs)
				{
					for (x = 0; x < itfs.length; x++)
					{
						method = ToggleButton2.findMethodInInterfaces(itfs[x], name, retCls, stp, fulPtyps);
						if (method != null)
						{
							valueCache[mdkey] = method;
							return method;
						}
					}
				}
				if (c.getName().equals("java.lang.Object"))
				{
					break;
				}
				if (((c = c.getSuperclass()) == null))
				{
					c = resolveClass(247380078818997L);
				}
			}
			// When no method matches, the message reads like "NoSuchMethodException in A R m(P1,
			// P2)".
			final java.lang.StringBuffer sb = new java.lang.StringBuffer();
			sb.append("NoSuchMethodException in ").append(declCls.getName()).append(' ').append(retCls.getName()).append(' ').append(name).append('(');
			idx = 0;
			while (idx < stp)
			{
				sb.append(fulPtyps[idx].getName());
				idx++;
				if (idx < stp)
				{
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) valueCache[mdkey];
	}

	/**
	 * Mirrors findMethodInInterfaces for fields: cls first, then depth-first through its
	 * superinterfaces.
	 */
	private static Field findFieldInInterfaces(final Class cls, final String a, final Class type)
	{
		Field field = ToggleButton2.findField(cls, a, type);
		if (field != null) { return field; }
		final Class[] interfaces = cls.getInterfaces();
		if (null != interfaces)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				field = ToggleButton2.findFieldInInterfaces(interfaces[i], a, type);
				if (field != null) { return field; }
			}
		}
		return null;
	}

	// The decoded entry holds the declaring class, the name and the field type, separated by '\b'.
	private static Field resolveField(long kkey)
	{
		int idx0 = 0;
		Class declCls = null;
		String name = null;
		Class type = null;
		Class c = null;
		Class[] itfs = null;
		int x = 0;
		Field field = null;
		// After this call nameCache[mdkey] holds the decoded entry.
		final int mdkey = ToggleButton2.decodeSlot(kkey);
		if (valueCache[mdkey] instanceof String)
		{
			final String mde = nameCache[mdkey];
			idx0 = mde.indexOf('\010');
			final long dc = Long.parseLong(mde.substring(0, idx0), 36);
			declCls = resolveClass(dc);
			int idx1 = ++idx0;
			idx0 = mde.indexOf('\010', idx1);
			name = mde.substring(idx1, idx0);
			idx1 = ++idx0;
			// The field type is everything after the second separator, so field entries have no
			// trailing separator, unlike method entries.
			final long dc2 = Long.parseLong(mde.substring(idx1), 36);
			type = resolveClass(dc2);
			c = declCls;
			// Each class's interfaces are checked right after its own fields, before moving to the
			// superclass.
			for (;;)
			{
				if (((field = ToggleButton2.findField(c, name, type)) != null))
				{
					valueCache[mdkey] = field;
					return field;
				}
				itfs = c.getInterfaces();
				if (null != itfs)
				{
					for (x = 0; x < itfs.length; x++)
					{
						field = ToggleButton2.findFieldInInterfaces(itfs[x], name, type);
						if (field != null)
						{
							valueCache[mdkey] = field;
							return field;
						}
					}
				}
				if (c.getName().equals("java.lang.Object"))
				{
					break;
				}
				if (((c = c.getSuperclass()) == null))
				{
					c = resolveClass(247380078818997L);
				}
			}
			final java.lang.StringBuffer sb = new java.lang.StringBuffer();
			sb.append("NoSuchFieldException in ").append(declCls.getName()).append(' ').append(type.getName()).append(' ').append(name);
			throw new RuntimeException(sb.toString());
		}
		return (Field) valueCache[mdkey];
	}

	// Decodes the cached string of the slot selected by the key's top bits, using a key-derived XOR pattern.
	private static int decodeSlot(long kkey)
	{
		// Bits 46 and up choose the slot, so they must give 0 to 4.
		final int mdkey = (int) (kkey >>> 46);
		// Decoding happens at most once per slot: a slot with text already in nameCache, or one no
		// longer holding a String, returns at once.
		if ((nameCache[mdkey] != null)) { return mdkey; }
		Object encoded = valueCache[mdkey];
		if (!((encoded instanceof String))) { return mdkey; }
		int decKey = 0;
		// Bits 42 to 47, which overlap the lowest slot bits, pick decKey from a fixed table; only
		// 63 reaches the default.
		switch ((int) (kkey >>> 42 & 0x3f))
		{
		case 0:
			decKey = 12;
			break;
		case 1:
			decKey = 48;
			break;
		case 2:
			decKey = 43;
			break;
		case 3:
			decKey = 14;
			break;
		case 4:
			decKey = 57;
			break;
		case 5:
			decKey = 63;
			break;
		case 6:
			decKey = 50;
			break;
		case 7:
			decKey = 27;
			break;
		case 8:
			decKey = 62;
			break;
		case 9:
			decKey = 36;
			break;
		case 10:
			decKey = 40;
			break;
		case 11:
			decKey = 35;
			break;
		case 12:
			decKey = 21;
			break;
		case 13:
			decKey = 22;
			break;
		case 14:
			decKey = 9;
			break;
		case 15:
			decKey = 13;
			break;
		case 16:
			decKey = 44;
			break;
		case 17:
			decKey = 18;
			break;
		case 18:
			decKey = 5;
			break;
		case 19:
			decKey = 46;
			break;
		case 20:
			decKey = 51;
			break;
		case 21:
			decKey = 54;
			break;
		case 22:
			decKey = 30;
			break;
		case 23:
			decKey = 2;
			break;
		case 24:
			decKey = 4;
			break;
		case 25:
			decKey = 16;
			break;
		case 26:
			decKey = 58;
			break;
		case 27:
			decKey = 34;
			break;
		case 28:
			decKey = 0;
			break;
		case 29:
			decKey = 56;
			break;
		case 30:
			decKey = 31;
			break;
		case 31:
			decKey = 23;
			break;
		case 32:
			decKey = 11;
			break;
		case 33:
			decKey = 38;
			break;
		case 34:
			decKey = 6;
			break;
		case 35:
			decKey = 47;
			break;
		case 36:
			decKey = 19;
			break;
		case 37:
			decKey = 45;
			break;
		case 38:
			decKey = 32;
			break;
		case 39:
			decKey = 41;
			break;
		case 40:
			decKey = 25;
			break;
		case 41:
			decKey = 7;
			break;
		case 42:
			decKey = 37;
			break;
		case 43:
			decKey = 53;
			break;
		case 44:
			decKey = 10;
			break;
		case 45:
			decKey = 60;
			break;
		case 46:
			decKey = 1;
			break;
		case 47:
			decKey = 33;
			break;
		case 48:
			decKey = 15;
			break;
		case 49:
			decKey = 26;
			break;
		case 50:
			decKey = 17;
			break;
		case 51:
			decKey = 20;
			break;
		case 52:
			decKey = 55;
			break;
		case 53:
			decKey = 29;
			break;
		case 54:
			decKey = 42;
			break;
		case 55:
			decKey = 3;
			break;
		case 56:
			decKey = 28;
			break;
		case 57:
			decKey = 52;
			break;
		case 58:
			decKey = 24;
			break;
		case 59:
			decKey = 61;
			break;
		case 60:
			decKey = 39;
			break;
		case 61:
			decKey = 8;
			break;
		case 62:
			decKey = 59;
			break;
		default:
			decKey = 49;
		}
		// Six 7-bit groups from bits 0 to 41 each lose decKey modulo 128, e.g. a group of 10 with
		// decKey 12 gives 126.
		final int[] kys = new int[6];
		for (int i = 0; i < kys.length; i++)
		{
			final int z = (int) (kkey >>> 7 * (5 - i) & 127);
			final int dec = z - decKey;
			kys[i] = (dec >= 0 ? dec : dec + 128);
		}
		final char[] encArr = ((String) encoded).toCharArray();
		int pt2 = 0;
		// The six values repeat over the characters; a zero value stops decoding there and leaves
		// the rest unchanged.
		for (int i = 0; i < encArr.length; i++)
		{
			pt2 = kys[i % kys.length];

			if (pt2 == 0) break;
			encArr[i] ^= pt2;
		}
		encoded = new String(encArr);
		// valueCache keeps the String, so resolveClass, resolveField and resolveMethod still see
		// the slot as unresolved.
		nameCache[mdkey] = (String) encoded;
		return mdkey;
	}

	/**
	 * Loads a class by the slot's decoded name once and caches the Class; a slot with any other
	 * value is returned as a Class. A load failure becomes a RuntimeException carrying only the
	 * message text.
	 */
	private static Class resolveClass(long kkey)
	{
		int dk = 0;
		dk = ToggleButton2.decodeSlot(kkey);
		final Object cmn = valueCache[dk];
		try
		{
			if (cmn instanceof String)
			{
				String cn = nameCache[dk];
				cn = new String(cn);
				final Class c = Class.forName(cn);
				valueCache[dk] = c;
				return c;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		return (Class) cmn;
	}
	/**
	 * Matches bootstrap's parameters, for the lookup in bootstrapHandle0.
	 */
	private static MethodType bootstrapSiteType()
	{
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * The cast to T is erased, so any throwable propagates without a throws clause; the return
	 * type lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

	/**
	 * Matches invokeBootstrap's parameters, for the lookup in bootstrapHandle1.
	 */
	private static MethodType invokeSiteType()
	{
		final Class<?>[] parameters = new Class<?>[5];
		parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
		parameters[1] = java.lang.invoke.MutableCallSite.class;
		parameters[2] = java.lang.String.class;
		parameters[3] = MethodType.class;
		parameters[4] = java.lang.Object[].class;
		return MethodType.methodType(Object.class, parameters);
	}
	/**
	 * Uses cell 3. The first call links a site of type (int,long)String through bootstrapHandle0.
	 * A LinkageError is stored, so every later call rethrows that same error instead of retrying.
	 */
	private static String linkText1(int arg0, long arg1)
	{
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) try
		{
			cell = LinkageCell.keep(3, LinkageCell.createSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", linkTextType()), null);
		}
		catch (LinkageError error)
		{
			cell = LinkageCell.keep(3, null, error);
		}
		try
		{
			// invokeExact needs exactly (int,long)String, the type createSite has already checked
			// against the target.
			return (java.lang.String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable thrown)
		{
			throw LinkageCell.rethrow(thrown);
		}
	}
	/**
	 * Same as linkText1 but uses cell 4.
	 */
	private static String linkText2(int arg0, long arg1)
	{
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) try
		{
			cell = LinkageCell.keep(4, LinkageCell.createSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", linkTextType()), null);
		}
		catch (LinkageError error)
		{
			cell = LinkageCell.keep(4, null, error);
		}
		try
		{
			return (java.lang.String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable thrown)
		{
			throw LinkageCell.rethrow(thrown);
		}
	}
	/**
	 * Same as linkText1 but uses cell 0.
	 */
	private static String linkText0(int arg0, long arg1)
	{
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) try
		{
			cell = LinkageCell.keep(0, LinkageCell.createSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "", linkTextType()), null);
		}
		catch (LinkageError error)
		{
			cell = LinkageCell.keep(0, null, error);
		}
		try
		{
			return (java.lang.String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
		}
		catch (Throwable thrown)
		{
			throw LinkageCell.rethrow(thrown);
		}
	}
	private static MethodType linkTextType()
	{
		Class<?>[] parameters = new Class<?>[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return MethodType.methodType(String.class, parameters);
	}
	/**
	 * Uses cell 1; a reflective failure is converted into a LinkageError, stored, and rethrown by
	 * get on every call.
	 */
	private static MethodHandle bootstrapHandle0()
	{
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) try
		{
			cell = LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ToggleButton2.class, "", bootstrapSiteType()), null);
		}
		catch (ReflectiveOperationException error)
		{
			cell = LinkageCell.keep(1, null, LinkageCell.toLinkageError(error));
		}
		catch (LinkageError error)
		{
			cell = LinkageCell.keep(1, null, error);
		}
		return (java.lang.invoke.MethodHandle) cell.get();
	}
	/**
	 * Same as bootstrapHandle0 but uses cell 2 and invokeSiteType.
	 */
	private static MethodHandle bootstrapHandle1()
	{
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) try
		{
			cell = LinkageCell.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(ToggleButton2.class, "", invokeSiteType()), null);
		}
		catch (ReflectiveOperationException error)
		{
			cell = LinkageCell.keep(2, null, LinkageCell.toLinkageError(error));
		}
		catch (LinkageError error)
		{
			cell = LinkageCell.keep(2, null, error);
		}
		return (java.lang.invoke.MethodHandle) cell.get();
	}
	/**
	 * Holds either a linked value or the error that linking raised. The five cells are used by
	 * linkText0-2 and the two bootstrap handles.
	 */
	private static final class LinkageCell
	{
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
		LinkageCell(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		static LinkageCell keep(int index, Object value, LinkageError error)
		{
			// compareAndSet keeps the first stored cell, and the stored cell is returned, so
			// racing callers all share one outcome.
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}
		/**
		 * A stored error is thrown again on each call, so a failed link never yields a value.
		 */
		Object get()
		{
			if (error != null) throw error;
			return value;
		}
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
		/**
		 * Calls bootstrap with the lookup, name and type; the result must be a CallSite whose
		 * target type equals arguments[2]. Errors pass through, and any other throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object createSite(java.lang.invoke.MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}
		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first; the result is cast
		 * to the class in arguments[2] through an identity handle.
		 */
		static Object createConstant(java.lang.invoke.MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}
		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the three exception
		 * kinds map to the matching errors, and anything else becomes
		 * IncompatibleClassChangeError. The cause is the original cause, or the exception itself
		 * when it has none.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new java.lang.IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new java.lang.NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new java.lang.NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
	}
}
