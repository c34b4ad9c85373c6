/*
 * A colour picker panel built from a header button, a heart widget, a seven-swatch bar and three
 * sliders, all bound to one ColorProperty; render positions them from the panel's own coordinates
 * on each call and shows the sliders only while expanded is false. Static linkage helpers sit
 * alongside: bootstrap creates mutable call sites whose first call reaches bootstrapInvoke, which
 * resolves a Field or Method from a key, caches it in lookupCache, retargets the site and invokes
 * it. decodeString fills stringTable before resolveClass, resolveField or resolveMethod parse it.
 * Strings handed to children and the texture draw come from linkText methods, whose call sites
 * CallLinkage links once and keeps.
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

public class ColorPaletteModule extends Component2
{
  /**
   * True gives the 25-unit height with all three sliders hidden; false gives 100 units and shows
   * them below the bar.
   */
  private boolean expanded = true;
  /**
   * Kept for render, which takes the texture renderer from it on every call.
   */
  private ColorProperty context;
  private ColorSlider2 colorBar;
  private ColorSlider3 colorSlider;
  private ColorSlider3 saturationSlider;
  private ColorSlider3 vibranceSlider;
  private Button header;
  private final HeartWidget infoLabel;

  /**
   * Per-slot cache shared by the resolvers: a slot holds a String until resolved, then the Class,
   * Field or Method found for it.
   */
  private static final Object[] lookupCache = new Object[5];
  /**
   * Decoded text per slot; a non-null entry tells decodeString that the slot is already done.
   */
  private static final String[] stringTable = new String[5];

  /**
   * Runs at class load, so the tables are filled before any resolver or call site reads them.
   */
  static
  {
    initStringTable();
  }

  /**
   * colorSlider wraps colorBar, so the bar must be built first; addChildren at the end registers
   * all six children in this order.
   */
  public ColorPaletteModule(ColorProperty property)
  {
    this.header = new Button("", 0.3D);

    this.context = property;
    setProperty(property);

    // Seven preset swatches; render later centres the pointer on whichever one the bar reports as
    // selected.
    this.colorBar = new ColorSlider2(linkText0(125, 317014732495337L), property, new Color[] { new Color(250, 50, 56), new Color(242, 99, 33), new Color(252, 179, 22), Palette2.GREEN, new Color(47, 122, 229), new Color(126, 84, 217), new Color(232, 96, 152) });

    this.colorSlider = new ColorSlider3(this.colorBar); 
    this.saturationSlider = new ColorSlider3(ColorMode.SATURATION, property);
    this.vibranceSlider = new ColorSlider3(ColorMode.VIBRANCE, property);

    this.infoLabel = new HeartWidget(property);

    // The bar shares this panel's background while the three sliders use the palette background.
    this.colorBar.setBackground(getBackground());
    this.colorSlider.setBackground(Palette2.BACKGROUND);
    this.saturationSlider.setBackground(Palette2.BACKGROUND);
    this.vibranceSlider.setBackground(Palette2.BACKGROUND);

    // Only colorSlider receives a title; the bar and the other two sliders carry no label.
    this.colorBar.setLabel(null);
    this.colorSlider.setTitle(linkText1(126, 317014732495337L));
    this.saturationSlider.setLabel(null);
    this.vibranceSlider.setLabel(null);

    // The click handler gets this panel, which it can use with the static setExpanded and
    // isExpanded accessors.
    this.header.setOnClick(new ColorChangeHandler(this));

    addChildren(this.header, this.infoLabel, this.colorBar, this.colorSlider, this.saturationSlider, this.vibranceSlider);
  }

  /**
   * Resolves the key's slot to a Field and caches it. The decoded entry has three parts split by
   * char code 8: owner class key in base 36, field name, field type key in base 36. For example a
   * first part of 1a parses to 46. The walk checks each class's declared fields, then its
   * interfaces recursively, then moves to the superclass, and throws RuntimeException when
   * java.lang.Object has been checked without a match.
   */
  private static Field resolveField(long key) {
    int stringOffset = decodeString(key);
    Object o = lookupCache[stringOffset];
    // A String still in the cache means unresolved; any other value is returned at the end as the
    // cached Field.
    if (o instanceof String) {
      String stringEntry = stringTable[stringOffset];
      int idx1 = stringEntry.indexOf(8);
      Class ownerClass = resolveClass(Long.parseLong(stringEntry.substring(0, idx1), 36));
      int idx2 = idx1 + 1;
      int idx3 = stringEntry.indexOf(8, idx2);
      String fieldName = stringEntry.substring(idx2, idx3);
      idx3++;
      Class fieldType = resolveClass(Long.parseLong(stringEntry.substring(idx3), 36));
      Class cls = ownerClass;
      while (true) {
        Field field = findDeclaredField(cls, fieldName, fieldType);
        if (field != null) {
          lookupCache[stringOffset] = field;
          return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Field field1 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
            if (field1 != null) {
              lookupCache[stringOffset] = field1;
              return field1;
            }
          }
        }
        // Object is the last class checked, so failing here means no class or interface in the
        // chain has the field.
        if (cls.getName().equals("java.lang.Object")) {
          StringBuffer buf = new StringBuffer();
          buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
            .append(fieldType.getName()).append(' ').append(fieldName);
          throw new RuntimeException(buf.toString());
        }
        // getSuperclass gives null for interfaces and primitive types, so the walk then continues
        // from the class resolved from a fixed key.
        cls = cls.getSuperclass();
        if (cls == null) {
          cls = resolveClass(257570517117862L);
        }
      }
    }

    return (Field)o;
  }

  /**
   * Nothing to poll; all layout work happens in render.
   */
  @Override
  public void update()
  {
  }

  /**
   * Slot 1 starts with both table text and a cached Class, so decodeString returns it at once and
   * resolveClass hands back Integer.TYPE without loading anything.
   */
  private static void initStringTable()
  {
    lookupCache[0] = "";
    lookupCache[1] = Integer.TYPE; stringTable[1] = "java/lang/Integer";
    lookupCache[2] = "";
    lookupCache[3] = "";
    lookupCache[4] = "";
  }

  @Override
  public double getPreferredHeight()
  {
    return this.expanded ? 25.0D : 100.0D;
  }

  /**
   * Checks startClass's declared methods, then its superinterfaces depth-first; superclasses are
   * not visited, so callers walk the class chain themselves and pass only interfaces here. Returns
   * null when nothing matches.
   */
  private static Method findMethodInHierarchy(Class startClass, String methodName, Class returnType, int paramCount, Class[] paramTypes)
  {
    Class cls = startClass;
    Method method = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);

    if (method != null) {
      return method;
    }

    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Method method1 = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
        if (method1 != null) {
          return method1;
        }
      }

    }

    return null;
  }

  /**
   * Loads the slot's decoded text with Class.forName and caches the result, so later calls with
   * the same slot return the cached Class. A load failure becomes a RuntimeException holding only
   * the original exception's text.
   */
  private static Class resolveClass(long key)
  {
    Class cls = null;
    int stringOffset = decodeString(key);
    Object o = lookupCache[stringOffset];
    try {
      if (o instanceof String) {
        cls = Class.forName((String)stringTable[stringOffset]);
        lookupCache[stringOffset] = cls;
        return cls;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }

    cls = (Class)o;
    return cls;
  }

  /**
   * Same search as findMethodInHierarchy but for fields: the class itself, then its
   * superinterfaces recursively, null when absent.
   */
  private static Field findFieldInHierarchy(Class startClass, String fieldName, Class fieldType)
  {
    Class cls = startClass;
    Field field = findDeclaredField(cls, fieldName, fieldType);

    if (field != null) {
      return field;
    }

    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        Field f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
        if (f != null) {
          return f;
        }
      }

    }

    return null;
  }

  @Override
  public double getPreferredWidth()
  {
    return 110.0D;
  }

  /**
   * Positions are recomputed from getX and getY on every call, so moving the panel needs no other
   * update.
   */
  @Override
  public void render()
  {
    renderBackground();

    this.colorBar.setX(getX());
    this.colorBar.setY(getY());

    // The header sits 5 units right of the bar's content; with x 10 and content width 80 it lands
    // at 95, and its width is half the bar height.
    this.header.setX(getX() + this.colorBar.getContentWidth() + 5.0D);
    this.header.setY(getY() + 2.5D);
    this.header.setWidth(this.colorBar.getHeight() / 2.0D);
    this.header.setText(this.expanded ? linkText2(127, 317014732495337L) : linkText3(128, 317014732495337L));

    float size = 6.0F;

    // The 6-unit icon is inset 5 from the right edge: at x 0 with width 110 it is drawn at 99.
    TextureRenderer.drawTextureScaled(this.context.getRenderer(), (float)(getX() + getWidth() - 5.0D - size), (float)getY() + 5.0F, linkText4(129, 317014732495337L), size, size, false);

    // The heart widget goes 10 units further left than the icon, at the right edge minus 21.
    this.infoLabel.setX(getX() + getWidth() - 10.0D - 5.0D - size);
    this.infoLabel.setY(getY() + 5.0D);

    if (this.expanded) {
      this.colorSlider.setVisible(false);
      this.saturationSlider.setVisible(false);
      this.vibranceSlider.setVisible(false);
    } else {
      // The pointer base spans two widths of s, 14 units, starting 3.5 left of the swatch centre;
      // its tip rises 3 units.
      float s = 7.0F;
      double centerX = this.colorBar.getSelectedSwatch().getCenterX();
      double xs = centerX - s / 2.0F;
      // ys is the bar bottom plus 5.5, just under the header band.
      double ys = getY() + this.colorBar.getHeight() + 2.5D + 3.0D;
      // pointer below the selected swatch
      RenderUtil.drawTriangle(xs, ys, xs + s, ys - 3.0D, xs + s * 2.0F, ys, Palette2.BACKGROUND);

      // The three sliders stack 25 units apart, at y plus 25, 50 and 75.
      this.colorSlider.setVisible(true);
      this.colorSlider.setX(getX());
      this.colorSlider.setY(getY() + 20.0D + 5.0D);

      this.saturationSlider.setVisible(true);
      this.saturationSlider.setX(getX());
      this.saturationSlider.setY(getY() + 40.0D + 10.0D);

      this.vibranceSlider.setVisible(true);
      this.vibranceSlider.setX(getX());
      this.vibranceSlider.setY(getY() + 60.0D + 15.0D);
    }
  }

  @Override
  public void onHover()
  {
  }

  /**
   * Showing or hiding alike deactivates and resets the bar, so it starts fresh after every
   * visibility change.
   */
  @Override
  public void setVisible(boolean state)
  {
    super.setVisible(state);
    this.colorBar.setActive(false);
    this.colorBar.reset();
  }

  /**
   * Resolves the slot to a Method and caches it. After owner key and name, each parameter type key
   * and then the return type key are each terminated by char code 8; with three keys after the
   * name, typeCount is 3 and paramCount 2. The search checks declared methods up the superclass
   * chain first, then interfaces of each class in that chain, and throws RuntimeException naming
   * the full signature when neither finds a match.
   */
  private static Method resolveMethod(long key) {
    int stringOffset = decodeString(key);
    Object o = lookupCache[stringOffset];
    if (o instanceof String) {
      String stringEntry = stringTable[stringOffset];
      int idx1 = stringEntry.indexOf(8);
      Class ownerClass = resolveClass(Long.parseLong(stringEntry.substring(0, idx1), 36));
      int idx2 = idx1 + 1;
      int idx3 = stringEntry.indexOf(8, idx2);
      String methodName = stringEntry.substring(idx2, idx3);

      // the remaining separators terminate the parameter types followed by the return type
      int typeCount = -1;
      // Counts the separators after the name; the entry must end with one, or the last type key is
      // not counted.
      int pos = idx3;
      do {
        typeCount++;
        pos++;
      } while ((pos = stringEntry.indexOf(8, pos)) > -1);
      int paramCount = typeCount - 1;
      Class[] paramTypes = new Class[paramCount];

      Class returnType = null;
      int idx4 = idx3 + 1;
      // Each parsed key overwrites returnType, so the final one remains the return type while
      // earlier ones also fill paramTypes.
      for (int i = 0; i < typeCount; i++) {
        int end = stringEntry.indexOf(8, idx4);
        returnType = resolveClass(Long.parseLong(stringEntry.substring(idx4, end), 36));
        if (i < paramCount) {
          paramTypes[i] = returnType;
        }
        idx4 = end + 1;
      }

      Class cls = ownerClass;
      while (true) {
        Method method = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
        if (method != null) {
          lookupCache[stringOffset] = method;
          return method;
        }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }
        // Reaching a null superclass ends this pass; the interface pass below starts again from
        // ownerClass.
        if ((cls = cls.getSuperclass()) == null) {
          resolveClass(257570517117862L);
          break;
        }
      }

      // Interfaces are searched only after no class in the chain declared the method.
      cls = ownerClass;
      while (true) {
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
            if (m != null) {
              lookupCache[stringOffset] = m;
              return m;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }
        if ((cls = cls.getSuperclass()) == null) {
          cls = resolveClass(257570517117862L);
        }
      }

      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
        .append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramCount; i++) {
        buf.append(paramTypes[i].getName());
        if (i + 1 < paramCount) buf.append(", ");
      }

      buf.append(')');
      throw new RuntimeException(buf.toString());
    }

    return (Method)o;
  }

  /**
   * The first character of name selects the handle: 's', 211, 217 and 235 resolve a Field for
   * getter, setter, static getter and static setter; any other resolves a Method, where 'c' gives
   * a virtual handle, 231 a static one and the rest findSpecial with the declaring class as
   * caller.
   */
  private static MethodHandle createFieldOrMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key)
  {
    char c = name.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      if ((c != 's') && (c != 211) && (c != 217) && (c != 235)) {
        method = resolveMethod(key);
        Class declaringClass = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (c == 'c')
          handle = lookup.findVirtual(declaringClass, methodName, methodType);
        else if (c == 231)
          handle = lookup.findStatic(declaringClass, methodName, methodType);
        else {
          handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
        }
      } else {
        field = resolveField(key);
        Class cls = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();

        if (c == 's')
          handle = lookup.findGetter(cls, fieldName, fieldType);
        else if (c == 211)
          handle = lookup.findSetter(cls, fieldName, fieldType);
        else if (c == 217)
          handle = lookup.findStaticGetter(cls, fieldName, fieldType);
        else {
          handle = lookup.findStaticSetter(cls, fieldName, fieldType);
        }
      }

      // Adds an ignored long parameter in last position, so the call site's trailing key argument
      // is accepted and discarded.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    }
    catch (Exception e)
    {
      // The message joins the exception class, the member reached so far, or " null ", and the
      // exception text.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
        .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * Runs on a call site's first use: the key is the last argument, the new handle replaces the
   * site's target so later calls skip this path, and the current arguments are spread into it
   * once.
   */
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args)
  {
    try {
      MethodHandle targetHandle = createFieldOrMethodHandle(lookup, callSite, name, type, ((Long)args[args.length - 1]).longValue());
      callSite.setTarget(MethodHandles.explicitCastArguments(targetHandle, type));
      return targetHandle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Matching needs exact identity of return and parameter types, with no widening or boxing; the
   * first match in getDeclaredMethods order wins and null means none.
   */
  private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int paramCount, Class[] expectedParams) {
    Method[] methods = cls.getDeclaredMethods();
    Method method = null;
    for (Method m : methods) {
      if (m.getName().equals(methodName)) {
        if (m.getReturnType() != returnType) continue;
        Class[] params = m.getParameterTypes();
        if (params.length != paramCount) continue;
        boolean match = true;
        for (int i = 0; i < paramCount; i++) {
          if (params[i] != expectedParams[i]) {
            match = false;
            break;
          }
        }
        if (match) {
          method = m;
          break;
        }
      }
    }
    return method;
  }

  @Override
  public void onEvent(DynamicLinker10 event)
  {
  }

  // Decodes a table entry in place on first use; the key's upper bits pick the slot and the offset.
  private static int decodeString(long key) {
    // The key's top bits from bit 46 give the slot. Bits 42 to 47 pick a value that the switch
    // maps to idx; each of six 7-bit groups from the low 42 bits, minus idx modulo 128, forms
    // seed, and each char is XORed with seed at its position mod 6. A group of 5 with idx 12 gives
    // 5 minus 12 plus 128, so 121.
    int stringIndex = (int)(key >>> 46);
    // Already decoded slots return at once, so each entry is transformed only once.
    if (stringTable[stringIndex] != null) {
      return stringIndex;
    }
    Object o = lookupCache[stringIndex];
    // Slots already holding a resolved Class, Field or Method have no text to decode.
    if (!(o instanceof String)) return stringIndex;

    int mod = (int)(key >>> 42 & 0x3F);
    int idx;
    int differenceIdx;
    switch (mod) {
    case 0:
      idx = 14; break;
    case 1:
      idx = 61; break;
    case 2:
      idx = 8; break;
    case 3:
      idx = 37; break;
    case 4:
      idx = 4; break;
    case 5:
      idx = 58; break;
    case 6:
      idx = 62; break;
    case 7:
      idx = 7; break;
    case 8:
      idx = 0; break;
    case 9:
      idx = 12; break;
    case 10:
      idx = 55; break;
    case 11:
      idx = 41; break;
    case 12:
      idx = 26; break;
    case 13:
      idx = 59; break;
    case 14:
      idx = 28; break;
    case 15:
      idx = 17; break;
    case 16:
      idx = 3; break;
    case 17:
      idx = 40; break;
    case 18:
      idx = 20; break;
    case 19:
      idx = 49; break;
    case 20:
      idx = 30; break;
    case 21:
      idx = 57; break;
    case 22:
      idx = 46; break;
    case 23:
      idx = 56; break;
    case 24:
      idx = 51; break;
    case 25:
      idx = 44; break;
    case 26:
      idx = 54; break;
    case 27:
      idx = 19; break;
    case 28:
      idx = 29; break;
    case 29:
      idx = 52; break;
    case 30:
      idx = 53; break;
    case 31:
      idx = 22; break;
    case 32:
      idx = 63; break;
    case 33:
      idx = 21; break;
    case 34:
      idx = 18; break;
    case 35:
      idx = 13; break;
    case 36:
      idx = 34; break;
    case 37:
      idx = 45; break;
    case 38:
      idx = 48; break;
    case 39:
      idx = 6; break;
    case 40:
      idx = 2; break;
    case 41:
      idx = 43; break;
    case 42:
      idx = 24; break;
    case 43:
      idx = 11; break;
    case 44:
      idx = 5; break;
    case 45:
      idx = 50; break;
    case 46:
      idx = 31; break;
    case 47:
      idx = 23; break;
    case 48:
      idx = 1; break;
    case 49:
      idx = 38; break;
    case 50:
      idx = 35; break;
    case 51:
      idx = 9; break;
    case 52:
      idx = 39; break;
    case 53:
      idx = 47; break;
    case 54:
      idx = 10; break;
    case 55:
      idx = 60; break;
    case 56:
      idx = 36; break;
    case 57:
      idx = 25; break;
    case 58:
      idx = 42; break;
    case 59:
      idx = 16; break;
    case 60:
      idx = 27; break;
    case 61:
      idx = 32; break;
    case 62:
      idx = 33; break;
    default:
      idx = 15;
    }

    int indexMod = idx;

    int[] seed = new int[6];
    for (int i = 0; i < 6; i++) {
      // i 0 reads bits 35 to 41 and i 5 reads bits 0 to 6.
      int shift = (int)(key >>> 7 * (5 - i) & 0x7F);
      differenceIdx = shift - indexMod;
      if (differenceIdx < 0) differenceIdx += 128;
      seed[i] = differenceIdx;
    }

    char[] chars = ((String)o).toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int shift = seed[(i % seed.length)];
      // A zero seed value stops decoding, leaving the remaining characters as they were.
      if (shift == 0) break;
      int idxChar = i;
      chars[idxChar] = ((char)(chars[idxChar] ^ shift));
    }

    stringTable[stringIndex] = new String(chars);

    return stringIndex;
  }

  /**
   * Returns the value it stores, so a caller can set and use it in one expression.
   */
  static boolean setExpanded(ColorPaletteModule module, boolean value) {
    module.expanded = value;
    return value;
  }

  static boolean isExpanded(ColorPaletteModule module) {
    return module.expanded;
  }

  /**
   * The site starts with a target that collects all arguments into an Object array and calls the
   * invoke handle with lookup, call site, name and type prepended; explicitCastArguments fits that
   * to the requested type. Any failure becomes a RuntimeException naming the site's name and type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
  {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
        .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
        .append(type.toString()).toString(), e);
    }
  }

  /**
   * Needs the same name and the exact field type; only the class's own declared fields are
   * checked.
   */
  private static Field findDeclaredField(Class cls, String fieldName, Class fieldType)
  {
    Field[] fields = cls.getDeclaredFields();
    Field field = null;
    for (Field f : fields) {
      if (f.getName().equals(fieldName)) {
        if (f.getType() == fieldType) {
          field = f;
          break;
        }
      }
    }
    return field;
  }

  /**
   * Delegates to the bar so its selection follows the property after outside changes.
   */
  public void refresh() {
    this.colorBar.refreshSelection();
  }

  @Override
  public void onRelease() {
  }

  /**
   * The unchecked generic cast lets a checked Throwable escape undeclared; it never returns, and
   * the return type only lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
  {
    throw ((T)throwable);
  }

  /**
   * Links cell 0's call site on first use with the bootstrap handle and the type taking int and
   * long and returning String; the site or the LinkageError raised is stored, so later calls reuse
   * it or rethrow the same error.
   */
  private static String linkText0(int stringIndex, long key) { CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(0);
    if (linkage == null)
      try {
        MethodHandle textFactory = bootstrapHandle();
        Object site = CallLinkage.site(textFactory, MethodHandles.lookup(), "", textSiteType());
        linkage = CallLinkage.keep(0, site, null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(0, null, error);
      }
    try
    {
      CallSite callSite = (CallSite)linkage.get();
      // invokeExact demands the exact static types int, long and String that the arguments and
      // cast supply.
      return (String)callSite.getTarget().invokeExact(stringIndex, key);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle; reflective lookup failures are kept as the matching
   * LinkageError via failure.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(1);
    if (linkage == null)
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(ColorPaletteModule.class, "", bootstrapType());
        linkage = CallLinkage.keep(1, handle, null);
      } catch (ReflectiveOperationException e) {
        linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(1, null, error);
      }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType textSiteType() {
    Class<?>[] parameterTypes = { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Same linking as linkText0 but in cell 2, so this site is linked and cached on its own.
   */
  private static String linkText1(int stringIndex, long key) { CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(2);
    if (linkage == null)
      try {
        MethodHandle textFactory = bootstrapHandle();
        Object site = CallLinkage.site(textFactory, MethodHandles.lookup(), "", textSiteType());
        linkage = CallLinkage.keep(2, site, null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(2, null, error);
      }
    try
    {
      CallSite callSite = (CallSite)linkage.get();
      return (String)callSite.getTarget().invokeExact(stringIndex, key);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Same as linkText0 with cell 3.
   */
  private static String linkText2(int stringIndex, long key) { CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(3);
    if (linkage == null)
      try {
        MethodHandle textFactory = bootstrapHandle();
        Object site = CallLinkage.site(textFactory, MethodHandles.lookup(), "", textSiteType());
        linkage = CallLinkage.keep(3, site, null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(3, null, error);
      }
    try
    {
      CallSite callSite = (CallSite)linkage.get();
      return (String)callSite.getTarget().invokeExact(stringIndex, key);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Same as linkText0 with cell 4.
   */
  private static String linkText3(int stringIndex, long key) { CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(4);
    if (linkage == null)
      try {
        MethodHandle textFactory = bootstrapHandle();
        Object site = CallLinkage.site(textFactory, MethodHandles.lookup(), "", textSiteType());
        linkage = CallLinkage.keep(4, site, null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(4, null, error);
      }
    try
    {
      CallSite callSite = (CallSite)linkage.get();
      return (String)callSite.getTarget().invokeExact(stringIndex, key);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Same as linkText0 with cell 5.
   */
  private static String linkText4(int stringIndex, long key) { CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(5);
    if (linkage == null)
      try {
        MethodHandle textFactory = bootstrapHandle();
        Object site = CallLinkage.site(textFactory, MethodHandles.lookup(), "", textSiteType());
        linkage = CallLinkage.keep(5, site, null);
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(5, null, error);
      }
    try
    {
      CallSite callSite = (CallSite)linkage.get();
      return (String)callSite.getTarget().invokeExact(stringIndex, key);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }

  /**
   * Cell 6 holds a handle of type Lookup, MutableCallSite, String, MethodType, Object array to
   * Object, which bootstrap uses as each new site's first target.
   */
  private static MethodHandle invokeHandle()
  {
    CallLinkage linkage = (CallLinkage)CallLinkage.cells.get(6);
    if (linkage == null)
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(ColorPaletteModule.class, "", invokeSiteType());
        linkage = CallLinkage.keep(6, handle, null);
      } catch (ReflectiveOperationException e) {
        linkage = CallLinkage.keep(6, null, CallLinkage.failure(e));
      } catch (LinkageError error) {
        linkage = CallLinkage.keep(6, null, error);
      }
    return (MethodHandle)linkage.get();
  }

  private static MethodType invokeSiteType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Write-once holder for a linked value or the LinkageError from linking it; cells has one slot
   * per linking method, indexes 0 to 6.
   */
  private static final class CallLinkage { static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) { this.value = value;
      this.error = error; }

    /**
     * compareAndSet lets only the first writer store; racing threads may link twice but all get
     * back the single stored holder.
     */
    static CallLinkage keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new CallLinkage(value, error));
      return (CallLinkage)cells.get(index);
    }

    /**
     * A failed link throws the same error on every call instead of retrying.
     */
    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * Calls the bootstrap and requires a CallSite whose target type equals the requested type in
     * args[2]; Errors pass through unchanged, anything else is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error pass) {
        throw pass;
      } catch (Throwable bootstrapFailure) {
        throw new BootstrapMethodError(bootstrapFailure);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first, and converts its
     * result through an identity handle on the class in args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error pass) {
        throw pass;
      } catch (Throwable bootstrapFailure) {
        throw new BootstrapMethodError(bootstrapFailure);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError; a NoSuchMethodException without a
     * cause becomes a NoSuchMethodError with that exception as its cause, and a LinkageError cause
     * is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if ((error.getCause() instanceof LinkageError)) return (LinkageError)error.getCause();
      LinkageError pending = new IncompatibleClassChangeError(error.getMessage());
      if ((error instanceof IllegalAccessException)) pending = new IllegalAccessError(error.getMessage());
      if ((error instanceof NoSuchMethodException)) pending = new NoSuchMethodError(error.getMessage());
      if ((error instanceof NoSuchFieldException)) pending = new NoSuchFieldError(error.getMessage());
      pending.initCause(error.getCause() == null ? error : error.getCause());
      return pending;
    }

    /**
     * Same unchecked rethrow as rethrow, used so linkText callers can write throw
     * CallLinkage.pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable error)
      throws T
    {
      throw ((T)error);
    }
  }
}
