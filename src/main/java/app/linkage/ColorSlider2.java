/*
 * Renders a row of colour segments with a thumb marking one selected entry of colors, and keeps
 * that selection in step with a ColorProperty model. Each render first applies any drag that
 * mousePressed started, then lays out the segments, places the thumb from index and draws it.
 * syncIndex runs from the constructor, from update and during drags, and sets index from the
 * colour for which model.setColor returns true. refreshLabels then retargets the thumb position
 * and highlight animations, using lastIndex as the starting colour. The static half resolves
 * classes, fields and methods from keyed text slots in slotCache and slotNames, caching each
 * result in the same slot, and links mutable call sites and string constants through them.
 * ConstantLinker keeps each one-time link result, or its error, in a shared cell.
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ColorSlider2 extends Widget
{
  /**
   * Bounds of the range that colorAt splits into colors.length equal parts. The constructor sets
   * them to 0 and colors.length, so each part is exactly 1 wide.
   */
  private double minValue;
  private double maxValue;
  private double scale;
  /**
   * Step size passed to snapToStep in handleDrag. It is one hundredth of the range, so eight
   * colours give 0.08.
   */
  private double step;
  /**
   * Refreshed from the label font on every render and exposed by getTextDescent. It stays 0 until
   * the first render.
   */
  private double textDescent = 0;
  /**
   * Reversed once when the pointer enters and once when it leaves. Half its current value is the
   * size argument render passes to createRect.
   */
  protected DoubleRange thumb;
  private double labelScale;
  /**
   * Records whether onHover ran since the pointer last left, so thumb.reverse runs exactly once
   * per entry and once per exit.
   */
  private boolean hovered;
  /**
   * When true, initialize returns true at once. setFocused, mousePressed and resetToMiddle clear
   * it; only setInitialized can set it.
   */
  private boolean initialized;
  private boolean compact;
  /**
   * Rebuilt on every render. mousePressed uses its y and height as the vertical hit band, and
   * drawThumb uses its size.
   */
  protected Rect3 thumbBounds;
  /**
   * The thumb's x offset from getX. refreshLabels replaces it, and drawThumb and compact-mode
   * render read it.
   */
  private DoubleRange thumbPosition;
  private Animator highlight;
  private Color textColor;
  private Color[] colors;
  private ColorProperty model;

  /**
   * Selected position in colors. Valid values are 0 to colors.length - 1, because it indexes
   * colors directly in refreshLabels.
   */
  protected int index;
  /**
   * index as it was at the last refresh. refreshLabels fades the highlight from this colour, and
   * syncIndex refreshes only when index differs from it.
   */
  private int lastIndex;

  /**
   * Each of the five slots holds either its raw String or, after the first lookup, the Class,
   * Field or Method it resolved to. The resolvers tell the two apart with instanceof String.
   */
  private static final Object[] slotCache = new Object[5];
  /**
   * Decoded text for each slot. A non-null entry tells decodeStringSlot that the slot is already
   * done.
   */
  private static final String[] slotNames = new String[5];

  /**
   * Runs from the static initializer so every slot is filled before any resolver reads it. Slot 1
   * gets its name up front, so decodeStringSlot returns early for it.
   */
  private static void initSlots()
  {
    Object[] slots = slotCache;
    slots[0] = "";
    slots[1] = int.class;
    slotNames[1] = "java/lang/Integer";
    slots[2] = "";
    slots[3] = "";
    slots[4] = "";
  }

  /**
   * Slot text has the form class key, '\b', field name, '\b', type key. The two keys are base-36
   * longs, each resolved through resolveClass. The found Field overwrites the slot, so later calls
   * with the same key return it without searching.
   */
  private static Field resolveField(long key)
  {
    int stringSlot = decodeStringSlot(key);
    Object slotValue = slotCache[stringSlot];
    if (slotValue instanceof String) {
      String encoded = slotNames[stringSlot];
      int sep0 = encoded.indexOf('\b');
      Class cls = resolveClass(Long.parseLong(encoded.substring(0, sep0), 36));
      int sep1 = encoded.indexOf('\b', sep0 + 1);
      String name = encoded.substring(sep0 + 1, sep1);
      Class type = resolveClass(Long.parseLong(encoded.substring(sep1 + 1), 36));

      Class cls_f = cls;

      // Walks from cls up the superclass chain. At each level it checks the class's own fields
      // first, then its interfaces depth-first.
      while (true) {
        Field f = findDeclaredField(cls_f, name, type);
        if (f != null) {
          slotCache[stringSlot] = f;
          return f;
        }
        Class[] ifaces = cls_f.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Field f2 = findField(ifaces[i], name, type);
            if (f2 != null) {
              slotCache[stringSlot] = f2;
              return f2;
            }
          }
        }
        // Reaching java.lang.Object with no match ends the search with a RuntimeException that
        // names the starting class, the type and the field.
        if (cls_f.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(sb.toString());
        }
        cls_f = cls_f.getSuperclass();
        // getSuperclass gives null for an interface. The walk then carries on from the class
        // behind a fixed key instead of stopping.
        if (cls_f == null) {
          cls_f = resolveClass(268713194323440L);
        }
      }
    }
    return (Field)slotValue;
  }

  /**
   * Needs an exact name match and the identical Class object for the type, so a field of a subtype
   * or of a boxed type does not count. Returns null when nothing matches.
   */
  private static Field findDeclaredField(Class cls, String name, Class type) {
    Field[] fs = cls.getDeclaredFields();
    for (int i = 0; i < fs.length; i++)
      if ((fs[i].getName().equals(name)) && (fs[i].getType() == type))
        return fs[i];
    return null;
  }

  /**
   * Depth-first search of an interface hierarchy: the class's own fields, then each superinterface
   * in declaration order. The first hit wins, and null means none was found.
   */
  private static Field findField(Class cls, String name, Class type)
  {
    Field f = findDeclaredField(cls, name, type);
    if (f != null) {
      return f;
    }
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        Field f2 = findField(ifaces[i], name, type);
        if (f2 != null) {
          return f2;
        }
      }
    }

    return null;
  }

  static {
    initSlots();
  }

  /**
   * colors must be non-null and model assigned before syncIndex runs at the end, because both are
   * read there. Field defaults are set before setProperty is called.
   */
  public ColorSlider2(String title, ColorProperty model, Color[] colors)
  {
    super(title);
    minValue = 0;
    scale = 1.0D;
    thumb = new DoubleRange(0.15D, 7.0D, 8.0D);
    labelScale = 0.75D;
    thumbBounds = new Rect3(0.0D, 0.0D, 0.0D, 0.0D);
    thumbPosition = new DoubleRange(0.0D, 0.0D, 0.0D);
    highlight = new Animator(0.0D, Color.BLACK, Color.BLACK);
    textColor = Palette2.base;
    this.model = model;
    setProperty(model);
    this.colors = colors;

    // One value unit per colour, so colorAt(v) with v in (k, k+1] returns colors[k].
    maxValue = colors.length;

    // Eight colours give (8 - 0) / 100 = 0.08.
    step = ((maxValue - minValue) / 100.0D);

    syncIndex();
  }

  public DoubleRange getThumbPosition()
  {
    return thumbPosition;
  }

  /**
   * Returns true immediately if the flag is set. Otherwise it calls model.setColor for each colour
   * in order and returns false on the first true. Only when none returns true does it centre
   * index, refresh the animations and return true. It does not set the flag itself, so the scan
   * repeats on later calls.
   */
  public boolean initialize()
  {
    if (initialized) {
      return true;
    }
    for (int i = 0; i < colors.length; i++) {
      boolean exists = model.setColor(colors[i]);
      if (exists) {
        return false;
      }
    }
    // Integer division picks the middle, rounding down: 8 colours give 4, and 5 give 2.
    index = Math.round(colors.length / 2);
    refreshLabels();
    // Assigned after refreshLabels so that the highlight fades from the previous lastIndex colour.
    lastIndex = index;
    return true;
  }

  public double getTextDescent()
  {
    return textDescent;
  }

  @Override
  public void update()
  {
    // Pairs with onHover. Reversing only on the leave transition keeps thumb.reverse calls
    // balanced.
    if ((hovered) && 
      (!isMouseOver())) {
      thumb.reverse();
      hovered = false;
    }

    syncIndex();
  }

  /**
   * The slot text is passed to Class.forName. The resulting Class replaces the text in slotCache,
   * so the lookup happens once per slot. Any failure is rethrown as a RuntimeException carrying
   * the original message.
   */
  private static Class resolveClass(long key)
  {
    int stringSlot = decodeStringSlot(key);
    Object slotValue = slotCache[stringSlot];
    Class cls;
    try
    {
      if ((slotValue instanceof String)) {
        cls = Class.forName(slotNames[stringSlot]);
        slotCache[stringSlot] = cls;
        return cls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    cls = (Class)slotValue;
    return cls;
  }

  @Override
  public double getPreferredHeight()
  {
    return 20.0D;
  }

  /**
   * Checks cls's own declared methods first, then recurses into each superinterface in order.
   * Returns the first match, or null.
   */
  private static Method findMethod(Class cls, String name, Class type, int cnt, Class[] params)
  {
    Method m = findDeclaredMethod(cls, name, type, cnt, params);
    if (m != null) {
      return m;
    }
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        m = findMethod(ifaces[i], name, type, cnt, params);
        if (m != null) {
          return m;
        }
      }
    }

    return null;
  }

  /**
   * i must be between 0 and colors.length - 1, otherwise ArrayIndexOutOfBoundsException. Only the
   * model changes here; index follows on the next syncIndex.
   */
  public void selectIndex(int i)
  {
    Color color = colors[i];
    model.setBorderColor(color);
  }

  /**
   * Matches on name, the identical return Class, and exactly cnt parameter types compared in order
   * against params. params must hold at least cnt entries. The first match in getDeclaredMethods
   * order wins.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class type, int cnt, Class[] params)
  {
    Method[] ms = cls.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      if (!ms[i].getName().equals(name))
      {
        continue;
      }
      if (ms[i].getReturnType() != type) {
        continue;
      }

      Class[] paramTypes = ms[i].getParameterTypes();
      if (paramTypes.length != cnt) continue;
      boolean match = true;
      for (int j = 0; j < cnt; j++) {
        if (paramTypes[j] == params[j]) continue;
        match = false;
        break;
      }

      if (match)
        return ms[i];
    }
    return null;
  }

  @Override
  public double getPreferredWidth()
  {
    return 110.0D;
  }

  public int getIndex() {
    return index;
  }

  /**
   * Uses the same layout as non-compact render: segments of equal length with a 0.5 gap after
   * each, starting 5 in from the left. Ranges include both ends, so a boundary value goes to the
   * lower index.
   */
  public int indexAt(double y) {
    double sliderHeight = getWidth() - 10.0D - colors.length * 0.5D;
    double start = 5.0D;
    double segment = sliderHeight / colors.length;
    // Width 110 with 8 colours gives length 96 and segment 12. 5 to 17.5 maps to 0, 17.5 to 30 to
    // 1, and 92.5 onward to 7.
    for (int i = 1; i < colors.length + 1; i++) {
      if ((y >= start) && (y <= start + segment + 0.5D))
        return i - 1;
      start += segment + 0.5D;
    }

    // Values before the first segment or past the last one also give 0.
    return 0;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  @Override
  public void render()
  {
    // The drag runs before layout so the model, and through syncIndex the thumb target, already
    // reflect this frame's mouse position.
    handleDrag();

    FontRenderer2 font = getFont(labelScale);
    double textHeight = font.getHeight(getText());
    textDescent = font.getDescent(getText());

    // The bar sits 12.5 below the widget top plus the label height, below the title text drawn at
    // the top.
    double y = getY() + 12.5D + textHeight;
    // Length left after a 5 margin on each side and a 0.5 gap per colour. Width 110 with 8 colours
    // gives 110 - 10 - 4 = 96, so segment = 12.
    double sliderHeight = getWidth() - 10.0D - colors.length * 0.5D;
    double start = 5.0D;
    double segment = sliderHeight / colors.length;

    // Largest index as a double, the divisor that turns index into a 0..1 fraction.
    double val = getMaxValue() - 1.0D;

    font.drawString(getText(), getX() + 5.0D, getY() + 5.0D, textColor);

    if (compact) {
      // Compact mode takes 2 from the total length. The selected segment is drawn one unit wider
      // in the accent colour and pushes the following segments 2 further right.
      segment = (sliderHeight - 2.0D) / colors.length;
      for (double i = 1.0D; i < colors.length + 1; i += 1.0D) {
        // The selected segment is found by passing the thumb's current x offset through indexAt,
        // so it follows the animated position rather than index.
        if (i - 1.0D == indexAt(thumbPosition.getValue().doubleValue())) {
          RenderUtil.drawSolidRect(getX() + start - 1.0D, y, segment + 1.0D, 1.0D, getAccentColor());

          start += segment + 2.5D;
        }
        else {
          RenderUtil.drawSolidRect(getX() + start, y, segment, 1.0D, colorAt(i));

          start += segment + 0.5D;
        }
      }
    } else {
      // colorAt(i) for i from 1 to n returns colors[i - 1], because each value unit maps to one
      // colour.
      for (double i = 1.0D; i < colors.length + 1; i += 1.0D) {
        RenderUtil.drawSolidRect(getX() + start, y, segment, 1.0D, colorAt(i));

        // The first and last segments get a 0.5-wide outline cap on their outer edge.
        if (i == 1.0D)
          RenderUtil.drawRectOutline(getX() + start - 0.5D, y + 0.25D, 0.5D, 1.0D, colorAt(i));
        else if (i == colors.length) {
          RenderUtil.drawRectOutline(getX() + start + segment, y + 0.25D, 0.5D, 1.0D, colorAt(i));
        }
        start += segment + 0.5D;
      }

    }

    // If initialize succeeds, the thumb stays at the middle (0.5). Otherwise it sits at index /
    // (max - 1); for example, index 3 of 8 gives 3/7 ≈ 0.43.
    double percentile = 0.5D;
    if (!initialize())
    {
      double val2 = this.index;
      if (model != null) {
        percentile = val2 / val;
      } else {
        percentile = 0.0D;
      }
    }

    double postMin = getWidth() - 10.0D;
    double width = compact ? 2.0D : 0.0D;
    // The last term shifts the thumb by half a segment toward the centre at the ends. With width
    // 110 and segment 12, 0 gives x + 11, the centre of the first segment, and 1 gives x + 99.
    thumbBounds = createRect(getX() + 5.0D + (postMin + width) * percentile + -1.0D * (percentile - 0.5D) * segment, y + 0.5D, thumb.getCurrent() / 2.0D);

    drawThumb();
  }

  public void setMaxValue(double maxValue) {
    this.maxValue = maxValue;
  }

  @Override
  public void onHover()
  {
    if (!hovered) {
      thumb.reverse();
    }
    hovered = true;
  }

  public Animator getHighlight() {
    return highlight;
  }

  /**
   * Clearing the flag makes the next initialize re-scan the model instead of returning early.
   */
  @Override
  public void setFocused(boolean focused)
  {
    super.setFocused(focused);
    initialized = false;
  }

  /**
   * Slot text has the form class key, '\b', name, '\b', then one or more base-36 class keys, each
   * followed by '\b'. The result overwrites the slot, as in resolveField.
   */
  private static Method resolveMethod(long key)
  {
    int stringSlot = decodeStringSlot(key);
    Object slotValue = slotCache[stringSlot];
    if ((slotValue instanceof String))
    {
      String encoded = slotNames[stringSlot];
      int sep0 = encoded.indexOf('\b');
      Class cls = resolveClass(Long.parseLong(encoded.substring(0, sep0), 36));

      int sep1 = encoded.indexOf('\b', sep0 + 1);
      String name = encoded.substring(sep0 + 1, sep1);

      // Counts the '\b' separators after the name. For "...\bname\bK1\bK2\bK3\b", argCount is 3,
      // giving two parameter types, K1 and K2.
      int argCount = -1;
      int pos = sep1;
      do {
        argCount++;
        pos++;
        pos = encoded.indexOf('\b', pos); } while (pos > -1);
      int paramCount = argCount - 1;
      Class[] params = new Class[paramCount];
      Class type = null;

      pos = sep1 + 1;
      // the last encoded class is the return type, the ones before it are the parameter types
      for (int i = 0; i < argCount; i++) {
        int posNext = encoded.indexOf('\b', pos);
        type = resolveClass(Long.parseLong(encoded.substring(pos, posNext), 36));

        if (i < paramCount) {
          params[i] = type;
        }
        pos = posNext + 1;
      }

      // First pass: declared methods only, walking the superclass chain up to java.lang.Object.
      Class cls_f = cls;

      while (true) {
        Method m = findDeclaredMethod(cls_f, name, type, paramCount, params);
        if (m != null) {
          slotCache[stringSlot] = m;
          return m;
        }
        if (cls_f.getName().equals("java.lang.Object")) {
          break;
        }
        cls_f = cls_f.getSuperclass();
        if (cls_f == null) {
          // An interface has no superclass, so the first pass ends here.
          resolveClass(268713194323440L);
          break;
        }
      }
      // Second pass: the interfaces of each class in the chain, searched depth-first through
      // findMethod.
      cls_f = cls;

      while (true) {
        Class[] ifaces = cls_f.getInterfaces();
        if (ifaces != null) {
          for (int i = 0; i < ifaces.length; i++) {
            Method find = findMethod(ifaces[i], name, type, paramCount, params);
            if (find != null) {
              slotCache[stringSlot] = find;
              return find;
            }
          }
        }
        if (cls_f.getName().equals("java.lang.Object")) {
          break;
        }
        cls_f = cls_f.getSuperclass();
        if (cls_f == null) {
          cls_f = resolveClass(268713194323440L);
        }
      }

      // No match in either pass produces a RuntimeException with the full signature, for example
      // "NoSuchMethodException in C R name(A, B)".
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');

      for (int i = 0; i < paramCount; i++) {
        sb.append(params[i].getName());
        if (i + 1 < paramCount) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method)slotValue;
  }

  /**
   * The first character of ps picks the handle kind. For fields, 'u', 'I', 'h' and 'B' give an
   * instance getter, instance setter, static getter and static setter. For methods, 'L' is
   * virtual, 'D' is static, and any other character uses findSpecial with the declaring class as
   * caller. Lookup failures become a RuntimeException naming the resolved member.
   */
  private static MethodHandle createMethodHandle(MethodHandles.Lookup l, MutableCallSite ics, String ps, MethodType typ, long k)
  {
    char type = ps.charAt(0);
    Class cls = null;
    String name = null;
    Class type2 = null;
    Field f = null;
    Method m = null;

    MethodHandle mh = null;

    try {
      if ((type == 'u') || (type == 'I') || (type == 'h') || (type == 'B')) {
        f = resolveField(k);
        cls = f.getDeclaringClass();
        name = f.getName();
        type2 = f.getType();

        if (type == 'u') {
          mh = l.findGetter(cls, name, type2);
        } else if (type == 'I') {
          mh = l.findSetter(cls, name, type2);
        } else if (type == 'h') {
          mh = l.findStaticGetter(cls, name, type2);
        }
        else {
          mh = l.findStaticSetter(cls, name, type2);
        }
      }
      else {
        m = resolveMethod(k);
        cls = m.getDeclaringClass();
        name = m.getName();
        type2 = m.getReturnType();

        Class[] params = m.getParameterTypes();
        MethodType mt = MethodType.methodType(type2, params);

        if (type == 'L') {
          mh = l.findVirtual(cls, name, mt);
        } else if (type == 'D') {
          mh = l.findStatic(cls, name, mt);
        }
        else
        {
          mh = l.findSpecial(cls, name, mt, cls);
        }
      }
      // the trailing long argument is the lookup key and is not passed on
      mh = MethodHandles.dropArguments(mh, typ.parameterCount() - 1, new Class[] { Long.TYPE });

      return mh;
    } catch (Exception e) {
      throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : m != null ? m.toString() : " null ") + " : " + e.toString());
    }
  }

  /**
   * Runs on the first call through a site. It builds the handle from the trailing Long key,
   * installs it as the site's new target, then completes this first call by spreading parameters
   * into the handle. Later calls go straight to the installed target.
   */
  private static Object invokeLinked(MethodHandles.Lookup l, MutableCallSite ics, String name, MethodType typ, Object[] parameters) {
    try {
      MethodHandle mh = createMethodHandle(l, ics, name, typ, ((Long)parameters[(parameters.length - 1)]).longValue());
      // explicitCastArguments adapts the handle to the site's exact type, so primitive and
      // reference differences between the member and the site do not break setTarget.
      ics.setTarget(MethodHandles.explicitCastArguments(mh, typ));

      Object o = mh
        .asSpreader(Object[].class, parameters.length)
        .invoke(parameters);

      return o;
    } catch (Throwable t) {
      // Rethrows checked throwables unchanged, without wrapping them.
      throw sneakyThrow(t);
    }
  }

  // Decrypts the name stored in the slot addressed by the key (once) and returns the slot index.
  private static int decodeStringSlot(long key)
  {
    // The top 18 bits pick the slot, bits 42–47 select the offset, and the low 42 bits are six
    // 7-bit key fields.
    int stringSlot = (int)(key >>> 46);
    if (slotNames[stringSlot] != null) {
      return stringSlot;
    }
    Object slotValue = slotCache[stringSlot];
    if ((slotValue instanceof String)) {
      int callerpos = (int)(key >>> 42 & 0x3F);
      int offset = 0;

      switch (callerpos) {
      case 0:
        offset = 7;
        break;
      case 1:
        offset = 20;
        break;
      case 2:
        offset = 17;
        break;
      case 3:
        offset = 49;
        break;
      case 4:
        offset = 22;
        break;
      case 5:
        offset = 41;
        break;
      case 6:
        offset = 19;
        break;
      case 7:
        offset = 12;
        break;
      case 8:
        offset = 34;
        break;
      case 9:
        offset = 24;
        break;
      case 10:
        offset = 45;
        break;
      case 11:
        offset = 6;
        break;
      case 12:
        offset = 18;
        break;
      case 13:
        offset = 60;
        break;
      case 14:
        offset = 48;
        break;
      case 15:
        offset = 5;
        break;
      case 16:
        offset = 46;
        break;
      case 17:
        offset = 1;
        break;
      case 18:
        offset = 15;
        break;
      case 19:
        offset = 11;
        break;
      case 20:
        offset = 57;
        break;
      case 21:
        offset = 8;
        break;
      case 22:
        offset = 43;
        break;
      case 23:
        offset = 27;
        break;
      case 24:
        offset = 4;
        break;
      case 25:
        offset = 9;
        break;
      case 26:
        offset = 56;
        break;
      case 27:
        offset = 50;
        break;
      case 28:
        offset = 59;
        break;
      case 29:
        offset = 21;
        break;
      case 30:
        offset = 3;
        break;
      case 31:
        offset = 16;
        break;
      case 32:
        offset = 39;
        break;
      case 33:
        offset = 0;
        break;
      case 34:
        offset = 52;
        break;
      case 35:
        offset = 10;
        break;
      case 36:
        offset = 33;
        break;
      case 37:
        offset = 63;
        break;
      case 38:
        offset = 47;
        break;
      case 39:
        offset = 14;
        break;
      case 40:
        offset = 36;
        break;
      case 41:
        offset = 58;
        break;
      case 42:
        offset = 25;
        break;
      case 43:
        offset = 35;
        break;
      case 44:
        offset = 2;
        break;
      case 45:
        offset = 30;
        break;
      case 46:
        offset = 29;
        break;
      case 47:
        offset = 37;
        break;
      case 48:
        offset = 26;
        break;
      case 49:
        offset = 55;
        break;
      case 50:
        offset = 23;
        break;
      case 51:
        offset = 38;
        break;
      case 52:
        offset = 51;
        break;
      case 53:
        offset = 31;
        break;
      case 54:
        offset = 44;
        break;
      case 55:
        offset = 28;
        break;
      case 56:
        offset = 13;
        break;
      case 57:
        offset = 42;
        break;
      case 58:
        offset = 54;
        break;
      case 59:
        offset = 61;
        break;
      case 60:
        offset = 62;
        break;
      case 61:
        offset = 53;
        break;
      case 62:
        offset = 40;
        break;
      default:
        offset = 32;
      }

      // Each 7-bit field, most significant first, minus the offset, wrapped into 0..127. For
      // example, a field of 5 with offset 7 gives -2 + 128 = 126.
      int[] keys = new int[6];
      for (int i = 0; i < 6; i++) {
        int shift = 7 * (5 - i);
        long temp = key >>> shift & 0x7F;
        int keyByte = (int)(temp - offset);

        if (keyByte < 0) {
          keyByte += 128;
        }
        keys[i] = keyByte;
      }
      char[] chars = ((String)slotValue).toCharArray();
      // Characters are XORed with the six key values in turn. Processing stops at the first zero
      // value, leaving the remaining characters as they were.
      for (int i = 0; i < chars.length; i++) {
        int k = keys[(i % keys.length)];
        if (k == 0) {
          break;
        }
        int p = chars[i];
        p ^= k;
        chars[i] = (char)p;
      }
      // Storing the result makes later calls for this slot return early.
      slotNames[stringSlot] = new String(chars);
    }

    return stringSlot;
  }

  /**
   * The site's first target is the bootstrap handle from cell 0. It has l, ics, ps and typ bound
   * in front and collects the call's own arguments into an Object[], matching invokeLinked's
   * parameter list. The first call therefore links the site, and later calls use the installed
   * handle.
   */
  private static CallSite createCallSite(MethodHandles.Lookup l, String ps, MethodType typ) {
    MutableCallSite ics = new MutableCallSite(typ);
    try {
      MethodHandle subMH = MethodHandles.insertArguments(
        bootstrapHandle0()
        .asCollector(Object[].class, typ.parameterCount()), 0, new Object[] { l, ics, ps, typ });

      subMH = MethodHandles.explicitCastArguments(subMH, typ);
      ics.setTarget(subMH);

      return ics;
    } catch (Exception ex) {
      throw new RuntimeException(" : " + ps + " : " + typ.toString(), ex);
    }
  }

  @Override
  public void mousePressed(Event2 e)
  {
    // The hit area spans the full widget width but only the thumb's vertical band, so a press
    // anywhere along the bar starts a drag.
    Rect3 slider = new Rect3(getX(), thumbBounds
      .getY(), 
      getWidth(), thumbBounds
      .getHeight());

    if (slider.contains(e.getX(), e.getY())) {
      setInitialized(false);
      model.setActive2(false);
      area = RenderUtil.getMousePosition();
      enabled = true;
    }
  }

  /**
   * Runs while enabled is set. As long as the left button stays down, the mouse x relative to the
   * bar is snapped and turned into a colour. Once the button is up, enabled clears and the drag
   * ends.
   */
  private void handleDrag() {
    if (enabled) {
      if (InputState2.isButtonDown(MouseButton.LEFT_CLICK.ordinal())) {
        double postMin = getWidth() - 10.0D;
        double mouseOffset = RenderUtil.getMousePosition().x - getX() - 5.0D;
        double p = snapToStep(minValue, postMin, scale, step, mouseOffset);
        // Rounding through the decimal string to 3 places, half up, smooths float noise before
        // colorAt compares against segment bounds. For example, 2.99999 becomes 3.0, which selects
        // colors[2].
        BigDecimal bp = new BigDecimal(p + "").setScale(3, RoundingMode.HALF_UP);
        p = bp.doubleValue();
        if (model != null) {
          // The offset is 1 because colorAt's ranges are open at the bottom. p in (k - 1, k]
          // selects colors[k - 1].
          model.setBorderColor(colorAt(p + 1.0D));
          syncIndex();
        }
      } else {
        enabled = false;
      }
    }
  }

  public Rect3 getThumbBounds()
  {
    return thumbBounds;
  }

  public double getMaxValue() {
    return maxValue;
  }

  public double getScale() {
    return scale;
  }

  /**
   * When initialize succeeds, it draws the string twice, a white pass 3.5 to the left and slightly
   * larger, then an accent pass on top. Otherwise it draws a single pass in the current highlight
   * colour.
   */
  protected void drawThumb() {
    if (initialize()) {
      RenderUtil.drawStringScaled(stringSite0(4201, 336366560601869L), getX() + thumbPosition.getValue().floatValue() - 3.5D, thumbBounds
        .getY() + thumbBounds.getHeight() / 2.0D, thumbBounds
        .getWidth() - 2.0D, thumbBounds
        .getHeight() - 2.0D, Color.WHITE);

      RenderUtil.drawStringScaled(stringSite1(4202, 336366560601869L), getX() + thumbPosition.getValue().floatValue(), thumbBounds
        .getY() + thumbBounds.getHeight() / 2.0D, thumbBounds
        .getWidth() - 4.0D, thumbBounds
        .getHeight() - 4.0D, Palette2.accent);
    }
    else
    {
      RenderUtil.drawStringScaled(stringSite2(4203, 336366560601869L), getX() + thumbPosition.getValue().floatValue() - 3.5D, thumbBounds
        .getY() + thumbBounds.getHeight() / 2.0D, thumbBounds
        .getWidth() - 2.0D, thumbBounds
        .getHeight() - 2.0D, highlight.getColor());
    }
  }

  public void setScale(double scale)
  {
    this.scale = scale;
  }

  /**
   * Deactivates the model, pushes the middle colour to it, moves index there and starts the
   * animations. Clearing the flag forces the next initialize to re-scan.
   */
  public void resetToMiddle() {
    model.setActive2(false);
    int val = Math.round(colors.length / 2);
    model.setBorderColor(colors[val]);
    index = val;
    refreshLabels();
    setInitialized(false);
  }

  /**
   * Computes the thumb's target x for index, using the same formula as render but taking 2 from
   * the length in compact mode and adding 0.5. With width 110 and 8 colours, index 0 targets 11
   * and index 7 targets 99.
   */
  public void refreshLabels() {
    double segment = (getWidth() - 10.0D - colors.length * 0.5D) / colors.length;

    double val = getMaxValue() - 1.0D;

    double valuePct = index / val;

    double width = compact ? 2 : 0;
    double x = 5.0D + (getWidth() - 10.0D - width) * valuePct + -1.0D * (valuePct - 0.5D) * segment;
    double y = thumbPosition.getValue().doubleValue();
    x += (compact ? 0.5D : 0.0D);
    // The new range is built from the current value and the new target, so a retarget in
    // mid-animation continues from where the thumb is.
    thumbPosition = new DoubleRange(0.15D, y, x);
    thumbPosition.start();

    // lastIndex still holds the previous selection here, because callers update it only after this
    // call returns.
    highlight = new Animator(0.15D, colors[lastIndex], colors[index]);
    highlight.start();
  }

  public double getMinValue() {
    return minValue;
  }

  public void setMinValue(double minValue) {
    this.minValue = minValue;
  }

  public Color[] getColors() {
    return colors;
  }

  @Override
  public void onClose()
  {
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  /**
   * Splits [min, max] into colors.length equal parts and returns the colour whose part (lower,
   * upper] contains v. Any v outside all parts, including exactly min, gives the last colour.
   */
  public Color colorAt(double v) {
    double segment = (getMaxValue() - getMinValue()) / colors.length;
    double start = getMinValue();

    Color color = Color.BLACK;
    boolean fit = false;
    for (int i = 0; i < colors.length; i++) {
      if ((v > start + i * segment) && (v <= start + (i + 1) * segment)) {
        color = colors[i];
        fit = true;
        break;
      }

    }

    if (!fit) {
      color = colors[(colors.length - 1)];
    }

    return color;
  }

  public ColorProperty getModel()
  {
    return model;
  }

  /**
   * Scans every colour rather than stopping early, so if several calls to setColor return true,
   * the last one decides index. It refreshes only when the new index differs from lastIndex.
   */
  public void syncIndex()
  {
    if (!initialize()) {
      for (int i = 0; i < colors.length; i++) {
        boolean exists = model.setColor(colors[i]);
        if (exists) {
          index = i;
          if (index != lastIndex) {
            refreshLabels();
          }

          lastIndex = index;
        }
      }
    }
  }

  /**
   * The unchecked generic cast lets any Throwable leave without a throws clause. The
   * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Cell 0 caches the static handle with bootstrapType0's type. A lookup failure is stored as a
   * LinkageError and rethrown on every read.
   */
  private static MethodHandle bootstrapHandle0() {
    ConstantLinker linked = ConstantLinker.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinker.setHead(0, MethodHandles.lookup().findStatic(ColorSlider2.class, "", bootstrapType0()), null);
      } catch (ReflectiveOperationException e) {
        linked = ConstantLinker.setHead(0, null, ConstantLinker.correct(e));
      } catch (LinkageError e) {
        linked = ConstantLinker.setHead(0, null, e);
      }
    }
    return (MethodHandle)linked.read();
  }

  private static MethodType bootstrapType0() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  /**
   * Cell 1 builds its call site once through bootstrapHandle1 with type (int, long) String, then
   * passes both arguments to the site's target. stringSite1 and stringSite2 work the same way on
   * cells 3 and 4.
   */
  private static String stringSite0(int index, long version) {
    ConstantLinker linked = ConstantLinker.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinker.setHead(1, ConstantLinker.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linked = ConstantLinker.setHead(1, null, e);
      }
    }
    try {
      return (String)((CallSite)linked.read()).getTarget().invokeExact(index, version);
    } catch (Throwable t) {
      throw ConstantLinker.wrap(t);
    }
  }

  /**
   * Cell 2 holds the shared bootstrap handle used by all three string sites.
   */
  private static MethodHandle bootstrapHandle1() {
    ConstantLinker linked = ConstantLinker.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinker.setHead(2, MethodHandles.lookup().findStatic(ColorSlider2.class, "", bootstrapType1()), null);
      } catch (ReflectiveOperationException e) {
        linked = ConstantLinker.setHead(2, null, ConstantLinker.correct(e));
      } catch (LinkageError e) {
        linked = ConstantLinker.setHead(2, null, e);
      }
    }
    return (MethodHandle)linked.read();
  }

  private static MethodType bootstrapType1() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType siteType() {
    return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
  }

  private static String stringSite1(int index, long version) {
    ConstantLinker linked = ConstantLinker.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinker.setHead(3, ConstantLinker.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linked = ConstantLinker.setHead(3, null, e);
      }
    }
    try {
      return (String)((CallSite)linked.read()).getTarget().invokeExact(index, version);
    } catch (Throwable t) {
      throw ConstantLinker.wrap(t);
    }
  }

  private static String stringSite2(int index, long version) {
    ConstantLinker linked = ConstantLinker.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinker.setHead(4, ConstantLinker.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError e) {
        linked = ConstantLinker.setHead(4, null, e);
      }
    }
    try {
      return (String)((CallSite)linked.read()).getTarget().invokeExact(index, version);
    } catch (Throwable t) {
      throw ConstantLinker.wrap(t);
    }
  }



  /**
   * Write-once holder for a link result or its failure. cells has one entry for each of the five
   * cached links.
   */
  private static final class ConstantLinker
  {
    static final AtomicReferenceArray<ConstantLinker> cells = new AtomicReferenceArray<>(5);
    final Object head;
    final LinkageError error;

    /**
     * compareAndSet keeps only the first value stored, so if threads race, every caller reads the
     * same winner.
     */
    static ConstantLinker setHead(int index, Object head, LinkageError error)
    {
      cells.compareAndSet(index, null, new ConstantLinker(head, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown on every read, so a failed link keeps failing instead of being
     * retried.
     */
    Object read() {
      if (error != null) throw error;
      return head;
    }

    /**
     * Checks that the bootstrap result is a CallSite whose target type equals arguments[2], the
     * requested type. Errors pass through; any other throwable becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... arguments) {
      try {
        Object o = bsm.invokeWithArguments(arguments);
        if (!(o instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)o).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return o;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Needs a handle taking a Lookup first and at least two parameters. The result is passed
     * through the identity handle for arguments[2], so it is converted to that class.
     */
    static Object constant(MethodHandle bsm, Object... arguments)
    {
      try {
        if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        Class type = (Class)arguments[2];
        return MethodHandles.identity(type).invoke(bsm.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subclass, defaulting to
     * IncompatibleClassChangeError. The original cause is kept when there is one. A cause that is
     * already a LinkageError is returned as is.
     */
    static LinkageError correct(ReflectiveOperationException e)
    {
      LinkageError tt;
      if ((e.getCause() instanceof LinkageError)) {
        return (LinkageError)e.getCause();
      }
      tt = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) tt = new IllegalAccessError(e.getMessage());
      if ((e instanceof NoSuchMethodException)) tt = new NoSuchMethodError(e.getMessage());
      if ((e instanceof NoSuchFieldException)) tt = new NoSuchFieldError(e.getMessage());
      tt.initCause(e.getCause() == null ? e : e.getCause());
      return tt;
    }

    static <T extends Throwable> RuntimeException wrap(Throwable t) throws T {
      throw (T) t;
    }

    ConstantLinker(Object head, LinkageError error)
    {
      this.head = head;
      this.error = error;
    }
  }
}
