/*
 * Provides a two-handle range slider whose lower value (displayValue) and upper value
 * (selectedValue) stay within minValue..maxValue and are rounded to step. A captioned instance
 * builds an inner uncaptioned Slider2 plus a text label, and forwards value reads, writes and
 * style setters to that inner slider, which does the drawing. setVisible draws the track, fill,
 * markers and value labels with GL11; reset and handleKey move whichever handle mode picks. The
 * static half resolves classes, fields and methods from packed long keys through two parallel
 * caches, and keeps lazily linked method handles and call sites in Linkage cells; the track end
 * caps take their strings from such call sites.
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

public class Slider2 extends Widget2 implements Toggleable3, Interactive,
		Togglable {
	/**
	 * Read by getScale3 and written by setScale4, not by setScale; the constructor sets it to 0.5,
	 * and it pads the markers and inner height.
	 */
	private double scale = 1.0;

	/**
	 * Lower handle. setDisplayValue keeps it below selectedValue, and setSelected keeps
	 * selectedValue above it.
	 */
	private double displayValue = 0;
	private double selectedValue = 0;
	private final double maxValue;
	private final double minValue;
	private final double step;
	private boolean active = false;
	/**
	 * Picks the handle to move: 1 moves displayValue in reset and handleKey. In reset 2 moves
	 * selectedValue, and in handleKey any value other than 1 does. Set only through the static
	 * setMode.
	 */
	private int mode = 0;
	/**
	 * Backs isEnabled3, which gates keyboard nudging; setEnabled3 leaves it unchanged while
	 * isVisible() is true.
	 */
	private boolean dragging = false;
	/**
	 * Pixel halfway between the two handles, recomputed at the end of each unlinked reset and read
	 * through getMidpoint.
	 */
	private double midpoint = 0;
	private final DynamicLinker13 formatter;
	private final String unit;
	private final String title;
	/**
	 * The inner slider when captioned, or this instance itself when caption is null, so forwarding
	 * calls only happen under linked.
	 */
	private final Slider2 twin;
	/**
	 * Drag state for reset: offset is the anchor pixel, accumulator the damped movement, and
	 * lastPos the last mapped value, where 0 marks a fresh drag.
	 */
	private double offset = 0;
	private double accumulator;
	private double lastPos;
	private TextLabel2 captionLabel;
	/**
	 * True exactly when a caption was given. Every forwarding branch tests this flag rather than
	 * comparing twin with this.
	 */
	private final boolean linked;
	private final String caption;

	private static final double TRACK_RATIO = 0.8;

	/**
	 * The inner slider is built with a null caption, so nesting stops after one level. The caption
	 * label and the inner slider go into a two-column grid after the layout is added.
	 */
	public Slider2(double max, double min, double step, String title,
			String unit, final String caption) {
		maxValue = max;
		minValue = min;
		this.step = step;
		this.title = title;
		this.unit = unit;
		this.caption = caption;
		this.formatter = new DynamicLinker13(title);
		if (caption == null) {
			twin = this;
			linked = false;
		} else {
			linked = true;
			captionLabel = new TextLabel2(caption, SlotIndex.ONE, TRACK_RATIO,
					false);
			captionLabel.setOpacity(getTool().getTextWidth(caption)
					* TRACK_RATIO);
			twin = new Slider2(max, min, step, title, unit, null);

			this.addChild(new GridLayout2(0, 0, 2, 1, new Bounds2(0, 0, 0, 0)));
			this.attachChild(captionLabel);
			this.attachChild(twin);
		}
		// Attaches two areas with their listeners, a press listener and a polygon-finish listener,
		// to this instance in both the captioned and plain cases.
		this.attach(new ViewRect(this, 0, 0, 0, 100), new PressListener(this));
		this.attach(new RangeBox(this, 0, 0, 0, 100),
				new PolygonFinishListener(this));
		setScale4(0.5);
		this.setBorderColor(Color.green);
		this.setColor(new Color(110, 110, 110, 70));
	}

	public double getMinValue() {
		return minValue;
	}

	@Override
	public void setScale(double scale) {
		super.setScale(scale);
		if (linked) {
			captionLabel.setScale(scale);
			twin.setScale(scale);
		}
	}

	private double getSelectedRaw() {
		return selectedValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * When linked, the outer instance's own selectedValue is never written by the setters, so the
	 * value has to come from the inner slider.
	 */
	public Double getSelected() {
		if (linked) {
			return twin.getSelected();
		}
		return selectedValue;

	}

	public double getStep() {
		return step;
	}

	/**
	 * Height left after padding both sides by getScale3(); for example getY() 10 with scale 0.5
	 * gives 9.
	 */
	private double getInnerWidth() {
		return getY() - getScale3() * 2;
	}

	@Override
	public void setSelected(boolean sel) {
		super.setSelected(sel);
		if (linked) {
			twin.setSelected(sel);
		}
	}

	/**
	 * Maps displayValue linearly onto 0..getAngle(); for example min 0, max 100, value 25 and
	 * getAngle() 200 give 50. Equal bounds divide by zero and give a non-finite double.
	 */
	private double getDisplayPixel() {
		return ((displayValue - minValue) / (maxValue - minValue))
				* getAngle();
	}

	/**
	 * Rounds but does not clamp or order against the other handle, unlike setSelected(double);
	 * refreshTag runs on this instance in both branches.
	 */
	public void setSelectedValue(double value) {
		value = MathUtil.roundToStep(value, step);
		if (linked) {
			twin.setSelectedValue(value);
		} else {
			selectedValue = value;
		}
		refreshTag();
	}

	@Override
	public FontRenderer2 getTool() {
		return AppController2.instance.getRenderContext().getFontRenderer();
	}

	public Double[] getValues() {
		return new Double[] { getDisplayValue(), getSelected() };
	}

	public Double getDisplayValue() {
		if (linked) {
			return twin.getDisplayValue();
		}
		return displayValue;
	}

	@Override
	public void setScale4(double scale) {
		this.scale = scale;
	}

	@Override
	public double getScale3() {
		return scale;
	}

	/**
	 * A non-dirty widget clears the key-nudge flag first; setEnabled3 ignores that while visible,
	 * and the hit result itself comes from the superclass.
	 */
	@Override
	public boolean hitTest(int x, int y, int button) {
		if (!isDirty()) {
			setEnabled3(false);
		}
		return super.hitTest(x, y, button);
	}

	/**
	 * A release of button 0 during an active drag clears active before anything is drawn, so a
	 * drag ends on the first frame after release.
	 */
	@Override
	public void setVisible(boolean visible) {

		if (isEnabled4() && !InputState2.isButtonDown(0)) {
			setFlagged(false);
		}
		FontRenderer2 font = AppController2.instance.getRenderContext()
				.fontAt(0.6f);
		// Re-sizes the caption label every frame from the 0.6 font's text width plus the padding
		// and 3.
		if (linked) {
			captionLabel.setOpacity(font.getTextWidth(caption) + getScale3()
					+ 3);
		}
		// Only the uncaptioned slider draws; a captioned one relies on its inner slider, which is
		// a child, for the track. Texturing is switched off for the quads and back on before text,
		// and blending is switched off last.
		if (isEnabled() && !linked) {
			GL11.glEnable(GL11.GL_BLEND);
			GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			// The track spans getAngle() minus 3. For example getAngle() 100 gives sliderSpace 97,
			// with the left cap at getScale()-0.5 and the right cap at getScale()+96, each 2 wide.
			double sliderSpace = getAngle() - 3;
			double sliderHeight = 3;
			double offset = 1;
			double xx = getScale() - 0.5;
			double xx2 = getScale() + sliderSpace - offset;
			double yy = getX() + 2;
			final Color color = Color.BLACK.brighter();

			// The cap strings come from linked call sites with fixed arguments, and each call goes
			// through the Linkage cell for that side.
			TextureRenderer.drawTextureScaled(color, (float) xx, (float) yy,
					leftCapValue(3873, 326870696572893L), (float) offset * 2.f,
					(float) sliderHeight, false);

			TextureRenderer.drawTextureScaled(color, (float) xx2, (float) yy,
					rightCapValue(3874, 326870696572893L), (float) offset * 2.f,
					(float) sliderHeight, false);

			// Shifts the bar start past the left cap so the dark bar sits between the two caps.
			xx += offset;
			RenderUtil.drawQuad(
					color,
					xx, yy + sliderHeight,
					xx + sliderSpace - offset, yy + sliderHeight,
					xx + sliderSpace - offset, yy,
					xx, yy
			);

			// Fills from the lower handle's pixel to the upper handle's pixel in the fill color,
			// inset by offset at both ends.
			RenderUtil.drawQuad(
					getFillColor(),
					getScale() + getDisplayPixel() + offset, yy + sliderHeight,
					xx + getSelectedPixel() - offset, yy + sliderHeight,
					xx + getSelectedPixel() - offset, yy,
					getScale() + getDisplayPixel() + offset, yy
			);

			// The upper handle's marker spans -2.5 to -1 around its pixel, and the lower one's
			// spans 0 to 1.5, so the markers face each other. Both run vertically from
			// getX()+scale over getInnerWidth().
			double xxOffset = -2.5;
			double xx2Offset = -1;
			RenderUtil.drawQuad(ColorUtils.pickTextColor(getFillColor(), 80,
					150), getScale() + getSelectedPixel() + getScale3()
					+ xxOffset, getX() + getScale3() + getInnerWidth(),
					getScale() + getSelectedPixel() + getScale3() + xx2Offset,
					getX() + getScale3() + getInnerWidth(),
					getScale() + getSelectedPixel() + getScale3() + xx2Offset,
					getX() + getScale3(),
					getScale() + getSelectedPixel() + getScale3() + xxOffset,
					getX() + getScale3());
			xxOffset = 0.0;
			xx2Offset = 1.5;
			RenderUtil.drawQuad(ColorUtils.pickTextColor(getFillColor(), 80,
					150), getScale() + getDisplayPixel() + getScale3()
					+ xxOffset, getX() + getScale3() + getInnerWidth(),
					getScale() + getDisplayPixel() + getScale3() + xx2Offset,
					getX() + getScale3() + getInnerWidth(),
					getScale() + getDisplayPixel() + getScale3() + xx2Offset,
					getX() + getScale3(),
					getScale() + getDisplayPixel() + getScale3() + xxOffset,
					getX() + getScale3());
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			// The lower value is printed at the left edge, and the upper value is placed from the
			// right end minus font.getTextHeight(max) and 2.
			String min = formatter.format(displayValue);
			font.drawString(min, getScale(),
					getX() - getInnerWidth() / 2 - 1, -1);
			String max = formatter.format(selectedValue);
			font.drawString(max, getScale()
					+ (getAngle() - font.getTextHeight(max)) - 2, getX()
					- getInnerWidth() / 2 - 1, -1);
			GL11.glDisable(GL11.GL_BLEND);
		}
		super.setVisible(visible);
	}

	/**
	 * The inner slider gets the style before this instance passes it to the superclass.
	 */
	@Override
	public void setStyleObject(ReflectiveNode style) {
		if (linked) {
			twin.setStyleObject(style);
		}
		super.setStyleObject(style);
	}

	/**
	 * Acts only while isEnabled3() is set. Code 37 decreases and 39 increases; the amount is 10
	 * steps when SoundGate.isPlayable(162) is true, otherwise 1.0 if isPlayable(160) is true,
	 * otherwise one step. The key counts as consumed.
	 */
	@Override
	public boolean handleKey(final char ch, final int c) {
		if (isEnabled3()) {
			final double lowChange = 0.1 * step;
			final double normalChange = 1 * step;
			final double highChange = 10 * step;
			if (c == 37) {
				if (mode == 1) {
					setDisplayValue(getDisplayValue() - (
							(SoundGate
							.isPlayable(162) ? highChange : SoundGate
							.isPlayable(160) ? 1.0 : normalChange)));
				} else {
					// getSelected() returns Double, so the sum is a double and this call resolves
					// to setSelected(double), not the boolean override.
					setSelected(getSelected() - (
							(SoundGate
							.isPlayable(162) ? highChange : SoundGate
							.isPlayable(160) ? 1.0 : normalChange)));
				}
				return true;
			} else if (c == 39) {
				if (mode == 1) {
					setDisplayValue(getDisplayValue() + (
							(SoundGate
							.isPlayable(162) ? highChange : SoundGate
							.isPlayable(160) ? 1.0 : normalChange)));
				} else {
					setSelected(getSelected() + (
							(SoundGate
							.isPlayable(162) ? highChange : SoundGate
							.isPlayable(160) ? 1.0 : normalChange)));
				}
				return true;
			}
		}
		return super.handleKey(ch, c);
	}

	/**
	 * Only the first matching clamp applies. For example, with displayValue 20 and step 5, a value
	 * of 10 becomes 25; a value above maxValue becomes maxValue. The linked branch rounds and
	 * leaves clamping to the inner slider.
	 */
	public void setSelected(double value) {
		if (linked) {
			twin.setSelected(MathUtil.roundToStep(value, step));
		} else {
			if (value < getDisplayValueRaw()) {
				value = getDisplayValueRaw() + step;
			} else if (value > maxValue) {
				value = maxValue;
			} else if (value < minValue) {
				value = minValue;
			}
			selectedValue = MathUtil.roundToStep(value, step);
		}
		refreshTag();
	}

	/**
	 * Same linear mapping as getDisplayPixel, applied to selectedValue.
	 */
	private double getSelectedPixel() {
		return ((selectedValue - minValue) / (maxValue - minValue))
				* getAngle();
	}

	/**
	 * Mirror of setSelected(double). For example, with selectedValue 50 and step 5, a value of 60
	 * becomes 45. The linked branch returns early, so refreshTag runs only on the inner slider.
	 */
	public void setDisplayValue(double value) {
		if (linked) {
			twin.setDisplayValue(MathUtil.roundToStep(value, step));
			return;
		}
		if (value > getSelectedRaw()) {
			value = getSelectedRaw() - step;
		} else if (value > maxValue) {
			value = maxValue;
		} else if (value < minValue) {
			value = minValue;
		}
		displayValue = MathUtil.roundToStep(value, step);
		refreshTag();
	}

	/**
	 * Rounds and stores with no clamping or ordering against selectedValue; used where the caller
	 * already controls the range.
	 */
	public void setDisplayValueRaw(final double value) {
		final double displayValue = MathUtil.roundToStep(value, step);
		if (linked) {
			twin.setDisplayValueRaw(displayValue);
		} else {
			this.displayValue = displayValue;
		}
		refreshTag();
	}

	private double getDisplayValueRaw() {
		return displayValue;
	}

	public DynamicLinker13 getFormatter() {
		return formatter;
	}

	/**
	 * Runs on the first call through a site. It resolves the target from the trailing long
	 * argument and retargets the site so later calls skip this method, then completes the current
	 * call by spreading the collected arguments. Any throwable leaves unchecked through rethrow.
	 */
	private static Object invokeBootstrap(final MethodHandles.Lookup l, final MutableCallSite s, final String n, final MethodType t, final Object[] args) {
		try {
			final MethodHandle h = resolveHandle(l, s, n, t, ((Long)args[args.length - 1]).longValue());
			s.setTarget(MethodHandles.explicitCastArguments(h, t));
			return h.asSpreader(Object[].class, args.length).invoke(args);
		} catch (final Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * The site starts with a target that collects every argument into an Object[] and calls
	 * invokeBootstrap with the lookup, site, name and type bound in front. explicitCastArguments
	 * makes it fit the site's type.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup l, final String n, final MethodType t) {
		final MutableCallSite s = new MutableCallSite(t);
		try {
			final MethodHandle bfb = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, t.parameterCount()), 0, l, s, n, t);
			s.setTarget(MethodHandles.explicitCastArguments(bfb, t));
		} catch (final Exception e) {
			throw new RuntimeException("" + " : " + n + " : " + t.toString(), e);
		}
		return s;
	}

	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long link) {
		final char kind = name.charAt(0);
		MethodHandle handle = null;
		Field f = null;
		Method m = null;
		try {
			if (kind == 'L' || kind == 'h' || kind == '\u00a2' || kind == '\u00c8') {
				f = resolveField(link);
				final Class<?> owner = f.getDeclaringClass();
				final String fieldName = f.getName();
				final Class<?> fieldType = f.getType();
				if (kind == 'L') {
					handle = lookup.findGetter(owner, fieldName, fieldType);
				} else if (kind == 'h') {
					handle = lookup.findSetter(owner, fieldName, fieldType);
				} else if (kind == '\u00a2') {
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
				}
			} else {
				m = resolveMethod(link);
				final Class<?> owner = m.getDeclaringClass();
				final String methodName = m.getName();
				final MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (kind == 'k') {
					handle = lookup.findVirtual(owner, methodName, methodType);
				} else if (kind == '\u00c7') {
					handle = lookup.findStatic(owner, methodName, methodType);
				} else {
					handle = lookup.findSpecial(owner, methodName, methodType, owner);
				}
			}

			// Adds a long parameter at the last position, so the site's trailing link key is
			// accepted and ignored by the real target.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (final Exception e) {
			// The message names the member that was resolved, if any, so a failed lookup shows
			// which field or method it was.
			final StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
			.append(f != null ? f.toString() : m != null ? m.toString() : " null ")
			.append(" : ")
			.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	@Override
	public void setOpacity(double opacity) {
		super.setOpacity(opacity);
		if (linked) {
			twin.setOpacity(opacity);
		}
	}

	@Override
	public void setBorderColor(Color color) {
		super.setBorderColor(color);
		if (linked) {
			twin.setBorderColor(color);
		}
	}

	/**
	 * Calls made while isVisible() is true are dropped, which also makes hitTest's reset a no-op
	 * then.
	 */
	@Override
	public void setEnabled3(boolean value) {

		if (isVisible()) {
			return;
		}
		this.dragging = value;
	}

	@Override
	public boolean isEnabled3() {
		return dragging;
	}

	/**
	 * A drag counts only while active is set and isVisible() is false.
	 */
	@Override
	public boolean isEnabled4() {
		return active && !isVisible();
	}

	@Override
	public void setFlagged(boolean value) {
		active = value;
	}

	/**
	 * Only the uncaptioned slider runs the drag and spacing logic, because it holds the real
	 * values.
	 */
	@Override
	public void reset() {
		super.reset();
		if (!linked) {
			if (isEnabled4()) {
				final Size size = RenderUtil.screenSize();
				// x is the track origin, and areaWidth the usable span after padding both sides by
				// getScale3().
				final double x = (getScale() - getScale3());
				final double areaWidth = (getAngle() - getScale3() * 2);
				if (mode == 1) {
					// Maps the pixel onto the value range. For example, pixel 49.5 over areaWidth
					// 99 with range 0..100 gives 50.
					double pixel = size.width - 1 - x;
					double newVal = ((pixel / areaWidth) * (maxValue - minValue))
							+ minValue;
					// A delta under 3 counts as no offset. It re-anchors offset at the current
					// pixel, clears accumulator and sets lastPos, so movement then tracks
					// directly.
					double delta = Math.abs(getX() - size.height);
					boolean fresh = lastPos == 0;
					if (delta < 3) {
						delta = 0;
						offset = size.width - 1 - x;
						accumulator = 0;
						lastPos = newVal;
					}
					// Otherwise movement since lastPos is damped: momentum is (50 - delta) / 50,
					// for example delta 10 gives 0.8. A delta above 50 falls to 0.01. The result
					// is the anchor's value plus the damped total. Because lastPos 0 marks a fresh
					// drag, a real lastPos of exactly 0 also skips damping.
					if (delta != 0 && !fresh) {
						double momentum = (50 - delta) / 50.0;
						if (momentum < 0) {
							momentum = 0.01;
						}
						double current = (offset / areaWidth)
								* (maxValue - minValue) + minValue;
						double dx = newVal - lastPos;
						if (dx != 0) {
							accumulator += dx * momentum;
						}
						lastPos = newVal;
						newVal = accumulator + current;
					}
					if (newVal > getMaxValue()) {
						setDisplayValue(getMaxValue());
					} else if (newVal < getMinValue()) {
						setDisplayValue(getMinValue());
					} else {
						setDisplayValue(newVal);
					}
				} else if (mode == 2) {
					double pixel = size.width - 1 - x;
					double newVal = ((pixel / areaWidth) * (maxValue - minValue))
							+ minValue;
					double delta = Math.abs(getX() - size.height);
					boolean fresh = lastPos == 0;
					if (delta < 3) {
						delta = 0;
						offset = size.width - 1 - x;
						accumulator = 0;
						lastPos = newVal;
					}
					if (delta != 0 && !fresh) {
						double momentum = (50 - delta) / 50.0;
						if (momentum < 0) {
							momentum = 0.01;
						}
						double current = (offset / areaWidth)
								* (maxValue - minValue) + minValue;
						double dx = newVal - lastPos;
						if (dx != 0) {
							accumulator += dx * momentum;
						}
						lastPos = newVal;
						newVal = accumulator + current;
					}
					if (newVal > getMaxValue()) {
						setSelected(getMaxValue());
					} else if (newVal < getMinValue()) {
						setSelected(getMinValue());
					} else {
						setSelected(newVal);
					}
				}
			} else {
				// With no drag in progress, the anchor, accumulated movement and lastPos are all
				// cleared, so the next drag starts fresh.
				offset = 0;
				accumulator = 0;
				lastPos = 0;
			}
			// When both values format to the same text, the moving handle is pushed one step away:
			// mode 2 raises the upper value, anything else lowers the lower one.
			final RangeValue range = (RangeValue) getStyle();
			if (range.formatMin().equals(range.formatMax())) {
				if (mode == 2) {
					setSelected(getSelected() + step);
				} else {
					setDisplayValue(getDisplayValue() - step);
				}
			}
			midpoint = ((getDisplayPixel() + getSelectedPixel()) / 2);
		}
	}

	/**
	 * The decoded entry holds a base-36 owner key, the field name and a base-36 type key,
	 * separated by char 8. The search checks declared fields, then interfaces recursively, then
	 * each superclass up to java.lang.Object, and throws if none match. The Field found replaces
	 * the cached String.
	 */
	private static Field resolveField(final long link) {

		final int index = decodeIndex(link);

		final Object o = resolvedRefs[index];
		if (o instanceof String) {
			final String entry = decodedNames[index];
			final int begin = 0;
			int end = entry.indexOf((char) 8);
			final long ownerIndex = Long.parseLong(entry.substring(begin, end), 36);
			final Class<?> owner = resolveClass(ownerIndex);
			final int fieldNameIndex = (++end);
			end = entry.indexOf((char) 8, end);
			final String fieldName = entry.substring(fieldNameIndex, end);
			final int fieldTypeIndex = end + 1;
			final long fieldTypeLinkage = Long.parseLong(entry.substring(fieldTypeIndex), 36);
			final Class<?> fieldType = resolveClass(fieldTypeLinkage);
			Class<?> c = owner;
			Field f;
			for (;;) {
				f = findField(c, fieldName, fieldType);
				if (f != null) {
					break;
				}
				final Class<?>[] interfaces = c.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						final Class<?> iface = interfaces[i];
						f = findFieldRecursive(iface, fieldName, fieldType);
						if (f != null) {
							resolvedRefs[index] = f;
							return f;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					final StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(owner.getName());
					sb.append(' ').append(fieldType.getName());
					sb.append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				} else {
					c = c.getSuperclass();
				}
				// getSuperclass returns null for interfaces and primitives, so the walk continues
				// from a fixed class key instead.
				if (c == null) {
					c = resolveClass(225682865798165L);
				}
			}
			resolvedRefs[index] = f;
			return f;
		} else {
			return (Field) o;
		}
	}

	// Decodes the cached entry for the given link key in place and returns its index.
	private static int decodeIndex(final long link) {
		// The top 18 bits index both caches. An entry is decoded once, and a slot already holding
		// a resolved object is returned untouched.
		final int index = (int) (link >>> 46);
		if (decodedNames[index] != null) {
			return index;
		}
		final Object e = resolvedRefs[index];
		if (!(e instanceof String)) {
			return index;
		}
		final int rs;

		// Bits 42 to 47 pick a per-key subtrahend from this table.
		switch ((int) (link >>> 42 & 63L)) {
		case 0:
			rs = 6;
			break;
		case 1:
			rs = 54;
			break;
		case 2:
			rs = 12;
			break;
		case 3:
			rs = 45;
			break;
		case 4:
			rs = 22;
			break;
		case 5:
			rs = 34;
			break;
		case 6:
			rs = 46;
			break;
		case 7:
			rs = 31;
			break;
		case 8:
			rs = 38;
			break;
		case 9:
			rs = 43;
			break;
		case 10:
			rs = 17;
			break;
		case 11:
			rs = 63;
			break;
		case 12:
			rs = 30;
			break;
		case 13:
			rs = 35;
			break;
		case 14:
			rs = 55;
			break;
		case 15:
			rs = 60;
			break;
		case 16:
			rs = 42;
			break;
		case 17:
			rs = 57;
			break;
		case 18:
			rs = 16;
			break;
		case 19:
			rs = 21;
			break;
		case 20:
			rs = 0;
			break;
		case 21:
			rs = 20;
			break;
		case 22:
			rs = 3;
			break;
		case 23:
			rs = 19;
			break;
		case 24:
			rs = 10;
			break;
		case 25:
			rs = 49;
			break;
		case 26:
			rs = 23;
			break;
		case 27:
			rs = 27;
			break;
		case 28:
			rs = 1;
			break;
		case 29:
			rs = 44;
			break;
		case 30:
			rs = 59;
			break;
		case 31:
			rs = 52;
			break;
		case 32:
			rs = 4;
			break;
		case 33:
			rs = 50;
			break;
		case 34:
			rs = 47;
			break;
		case 35:
			rs = 32;
			break;
		case 36:
			rs = 24;
			break;
		case 37:
			rs = 7;
			break;
		case 38:
			rs = 25;
			break;
		case 39:
			rs = 14;
			break;
		case 40:
			rs = 61;
			break;
		case 41:
			rs = 56;
			break;
		case 42:
			rs = 48;
			break;
		case 43:
			rs = 40;
			break;
		case 44:
			rs = 62;
			break;
		case 45:
			rs = 29;
			break;
		case 46:
			rs = 11;
			break;
		case 47:
			rs = 41;
			break;
		case 48:
			rs = 58;
			break;
		case 49:
			rs = 13;
			break;
		case 50:
			rs = 39;
			break;
		case 51:
			rs = 5;
			break;
		case 52:
			rs = 53;
			break;
		case 53:
			rs = 15;
			break;
		case 54:
			rs = 9;
			break;
		case 55:
			rs = 37;
			break;
		case 56:
			rs = 51;
			break;
		case 57:
			rs = 2;
			break;
		case 58:
			rs = 33;
			break;
		case 59:
			rs = 8;
			break;
		case 60:
			rs = 18;
			break;
		case 61:
			rs = 26;
			break;
		case 62:
			rs = 28;
			break;
		default:
			rs = 36;
			break;
		}
		final int rl = rs;

		// Six 7-bit groups from the low 42 bits each have the subtrahend removed modulo 128. i = 0
		// reads bits 35 to 41 and i = 5 reads bits 0 to 6.
		final int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int key = (int) (link >>> 7 * (5 - i) & 127L) - rl;
			if (key < 0) {
				key += 128;
			}
			keys[i] = key;
		}
		final char[] s = ((String) e).toCharArray();
		// Characters are XORed with the six values in turn. A zero value stops the pass and leaves
		// the remaining characters as they are.
		for (int i = 0; i < s.length; i++) {
			final int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			s[i] ^= key;
		}
		decodedNames[index] = new String(s);
		return index;
	}

	/**
	 * After the owner and name, the entry lists base-36 type keys separated by char 8. The last
	 * one read becomes the return type, and the earlier ones become parameter types.
	 */
	private static Method resolveMethod(final long link) {

		final int index = decodeIndex(link);

		final Object o = resolvedRefs[index];
		if (o instanceof String) {
			final String entry = decodedNames[index];
			final int begin = 0;
			int end = entry.indexOf(8);
			final long ownerIndex = Long.parseLong(entry.substring(begin, end), 36);
			final Class<?> owner = resolveClass(ownerIndex);
			final int methodNameIndex = (++end);
			end = entry.indexOf(8, end);
			final String methodName = entry.substring(methodNameIndex, end);
			int paramCount = -1;
			int len = end;
			do {
				paramCount++;
				len++;
			} while ((len = entry.indexOf(8, len)) > -1);
			final Class<?>[] paramTypes = new Class[--paramCount];
			Class<?> rt = null;
			int pos = end + 1;
			for (int i = 0; i < paramCount + 1; i++) {
				end = entry.indexOf(8, pos);
				final long typeLink = Long.parseLong(entry.substring(pos, end), 36);
				rt = resolveClass(typeLink);
				if (i < paramCount) {
					paramTypes[i] = rt;
				}
				pos = end + 1;
			}

			Class<?> c;
			Method m;
			c = owner;
			// Declared methods are searched along the superclass chain first. If getSuperclass
			// returns null, the search ends at a fixed class key.
			for (;;) {
				m = findMethod(c, methodName, rt, paramCount, paramTypes);
				if (m != null) {
					resolvedRefs[index] = m;
					return m;
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				if (c == null) {
					c = resolveClass(225682865798165L);
					break;
				}
			}

			// A second walk over the same chain then searches each class's interfaces recursively.
			// The first match is cached in resolvedRefs; otherwise a NoSuchMethodException-style
			// message is thrown.
			c = owner;
			for (;;) {
				final Class<?>[] interfaces = c.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						final Class<?> iface = interfaces[i];
						m = findMethodRecursive(iface, methodName, rt, paramCount, paramTypes);
						if (m != null) {
							resolvedRefs[index] = m;
							return m;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				if (c == null) {
					c = resolveClass(225682865798165L);
				}
			}
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName());
			sb.append(' ').append(rt.getName());
			sb.append(' ').append(methodName).append('(');
			for (int i = 0; i < paramCount; ++i) {
				sb.append(paramTypes[i].getName());
				if (i + 1 < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) o;
		}
	}

	/**
	 * Seeds the caches. Slot 1 already holds a Class with its name marked as decoded, so
	 * resolveClass returns it without Class.forName.
	 */
	private static void initCache() {
		final Object[] re = resolvedRefs;
		re[0] = "";
		re[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		re[2] = "";
		re[3] = "";
		re[4] = "";
	}

	/**
	 * Package-level accessors for mode and midpoint. setMode returns its argument, so it can be
	 * used inside an expression.
	 */
	static int setMode(final Slider2 s, final int n) {
		s.mode = n;
		return n;
	}

	static double getMidpoint(final Slider2 s) {
		return s.midpoint;
	}

	/**
	 * Each slot starts as a String and is replaced by its resolved Class, Field or Method on first
	 * use. decodedNames holds the decoded text at the same index.
	 */
	private static final Object[] resolvedRefs = new Object[5];

	private static final String[] decodedNames = new String[5];

	static {
		initCache();
	}

	/**
	 * Searches only methods declared on cls. A match needs the same name, the identical return
	 * type, the same parameter count and identical parameter types in order.
	 */
	private static Method findMethod(final Class cls, final String name, final Class type, final int paramCount, final Class[] paramTypes) {
		final Method[] methods = cls.getDeclaredMethods();
		for (final Method m : methods) {
			if (m.getName().equals(name)) {
				if (m.getReturnType() == type) {
					final Class[] mptypes = m.getParameterTypes();
					if (mptypes.length == paramCount) {
						for (int i = 0;; ++i) {
							if (i >= paramCount) {
								return m;
							}
							if (mptypes[i] != paramTypes[i]) {
								break;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches only fields declared on cls, matching both name and exact type.
	 */
	private static Field findField(final Class cls, final String name, final Class type) {
		final Field[] fields = cls.getDeclaredFields();
		for (final Field f : fields) {
			if (f.getName().equals(name)) {
				if (f.getType() == type) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Loads the class by its decoded name on first use and caches it. Load failures become a
	 * RuntimeException carrying the original message.
	 */
	private static Class resolveClass(final long link) {
		Class c;
		final int index = decodeIndex(link);
		final Object o = resolvedRefs[index];
		try {
			if (o instanceof String) {
				c = Class.forName(decodedNames[index]);
				resolvedRefs[index] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class) o;
		return c;
	}

	/**
	 * Checks cls, then each superinterface depth-first, returning the first match.
	 */
	private static Method findMethodRecursive(final Class cls, final String name, final Class type, final int paramCount, final Class[] paramTypes) {
		Method m = findMethod(cls, name, type, paramCount, paramTypes);
		if (m != null) {
			return m;
		}
		final Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Class iface = interfaces[i];
				m = findMethodRecursive(iface, name, type, paramCount, paramTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	private static Field findFieldRecursive(final Class cls, final String name, final Class type) {
		Field f = findField(cls, name, type);
		if (f != null) {
			return f;
		}
		final Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				final Class iface = interfaces[i];
				f = findFieldRecursive(iface, name, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * The unchecked cast lets any throwable, checked or not, leave without being wrapped. It never
	 * returns, but the return type allows it to be written as "throw rethrow(th)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Cell 0 holds the handle for invokeBootstrap, whose type bootstrapType describes. A lookup
	 * failure is stored as a LinkageError and thrown again on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, MethodHandles.lookup().findStatic(Slider2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(0, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Cell 1 holds a call site made by the factory handle for the type (int, long) returning
	 * String. invokeExact needs exactly these argument types and the String cast, or the call
	 * fails with a type error.
	 */
	private static String leftCapValue(int id, long key) {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, Linkage.site(callSiteFactoryHandle(), MethodHandles.lookup(), "", capValueType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 2 holds the handle for the (Lookup, String, MethodType) returning CallSite factory that
	 * leftCapValue and rightCapValue pass to Linkage.site.
	 */
	private static MethodHandle callSiteFactoryHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Slider2.class, "", callSiteFactoryType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteFactoryType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType capValueType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same as leftCapValue but uses its own cell 3, so each side links its own call site.
	 */
	private static String rightCapValue(int id, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(callSiteFactoryHandle(), MethodHandles.lookup(), "", capValueType()), null);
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

	// Lazily linked handles and call sites, each kept in its own cell.
	private static final class Linkage {
		/**
		 * One slot per cached link: 0 is the bootstrap handle, 1 and 3 are the cap call sites, and
		 * 2 is the call-site factory.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored result if two threads link at once, and the caller
		 * always gets whatever the cell holds.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Checks that the factory returned a CallSite whose target type equals the requested
		 * MethodType in arguments[2]. Errors pass through unchanged; other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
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

		/**
		 * Converts a reflective exception to the matching LinkageError subtype. If its cause is
		 * already a LinkageError, that cause is used instead. Later checks override earlier ones,
		 * and the original cause is kept.
		 */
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
