/*
 * Reads string entries and two kinds of gradients from the descendants of a DOM element into a
 * SceneGraph cache, fetching every tag and attribute name it uses through lazily built call sites.
 * parse makes three passes over descendant elements: string entries first, then gradients built
 * with Gradient(s,false), then gradients built with Gradient(s,true). A final loop lets the
 * gradients that named a parent inherit stops once every gradient is stored. Each decodeStringN
 * method owns one slot of LinkageCell.cells, builds its call site on first use through
 * bootstrapHandle and createSite, and then invokes it with an int and a long. bootstrap and
 * dispatchCall relink a MutableCallSite to a field or method handle chosen by resolveHandle, which
 * reads descriptors from valueCache and nameCache through cellIndex, resolveClass, resolveField
 * and resolveMethod.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlPaletteParser implements ElementParser {

  public XmlPaletteParser() {
  }

  /**
   * Compares the whole node name exactly and case-sensitively with the string from decodeString0.
   * For an element, getNodeName includes any namespace prefix, so a prefixed element with the same
   * local name does not match.
   */
  @Override
  public boolean accepts(Element element) {
    if (element.getNodeName().equals(decodeString0(5479, 324189070608116L))) return true;
    return false;
  }

  /**
   * The three passes run in a fixed order, and the inheritance loop at the end runs last. Any
   * NumberFormatException or NullPointerException raised while parsing attribute values leaves
   * this method unchecked, and the cache keeps whatever was stored before the failure.
   */
  @Override
  public void parse(XmlLoader2 loader,Element root,SceneGraph cache,AffineTransform trans)
    throws XmlConfigException
  {
    // getElementsByTagName returns matching elements at any depth below root, in document order,
    // not only direct children.
    NodeList nodes = root.getElementsByTagName(decodeString1(5480, 324189070608116L));
    for (int a=0;a<nodes.getLength();a++) {
      Element element = (Element)nodes.item(a);
      NodeList nodes2 = element.getElementsByTagName(decodeString2(5481, 324189070608116L));
      // An entry with no matching descendant is only logged and skipped, and the loop moves on to
      // the next entry.
      if (nodes2.getLength() == 0) {
        ErrorLog.warn(decodeString3(5482, 324189070608116L));
      }
      else {
        // Only the first matching descendant is read; any further matches are ignored.
        Element element2 = (Element)nodes2.item(0);
        // The key comes from a plain attribute and the value from a namespaced one. DOM returns an
        // empty string for an absent attribute, so nothing here rejects a missing key or value.
        cache.putString(element.getAttribute(decodeString4(5483, 324189070608116L)), element2.getAttributeNS(decodeString5(5484, 324189070608116L),decodeString6(5485, 324189070608116L)));
      }
    }

    // The second pass handles gradients built with a false flag; the third pass differs only in
    // its tag, the true flag, its setter order and an extra scale attribute.
    nodes = root.getElementsByTagName(decodeString7(5486, 324189070608116L));
    // A raw list that holds the gradients naming a parent; their stops are filled in only after
    // both gradient passes, hence the casts in the final loop.
    ArrayList l = new java.util.ArrayList();
    for (int a=0;a<nodes.getLength();a++) {
      Element element = (Element)nodes.item(a);
      String s = element.getAttribute(decodeString8(5487, 324189070608116L));
      // s is the gradient's key in the cache and also the name handed to the constructor.
      Gradient gradient = new Gradient(s,false);

      // The transform is read through SvgAttributes.parseTransform from the element and an
      // attribute name fetched through its own string site.
      gradient.setCurve(SvgAttributes.parseTransform(element,decodeString9(5488, 324189070608116L)));

      // Each optional number is set only when its attribute is non-empty, and safeLength also
      // covers null. A present but non-numeric value throws NumberFormatException. The length
      // check and the parse fetch the name through two separate sites, so both must yield the same
      // name for the check to guard the parse.
      if (safeLength(element.getAttribute(decodeString10(5489, 324189070608116L))) > 0) gradient.setStart(Float.parseFloat(element.getAttribute(decodeString11(5490, 324189070608116L))));
      if (safeLength(element.getAttribute(decodeString12(5491, 324189070608116L))) > 0) gradient.setEnd(Float.parseFloat(element.getAttribute(decodeString13(5492, 324189070608116L))));
      if (safeLength(element.getAttribute(decodeString14(5493, 324189070608116L))) > 0) gradient.setWeight(Float.parseFloat(element.getAttribute(decodeString15(5494, 324189070608116L))));
      if (safeLength(element.getAttribute(decodeString16(5495, 324189070608116L))) > 0) gradient.setOffset(Float.parseFloat(element.getAttribute(decodeString17(5496, 324189070608116L))));
      // A non-empty value of this namespaced attribute marks the gradient as taking its stops from
      // another gradient instead of its own stop children.
      String t = element.getAttributeNS(decodeString18(5497, 324189070608116L),decodeString19(5498, 324189070608116L));
      if (safeLength(t) > 0) {
        // substring(1) drops the first character without checking it; a value of "#g1" gives the
        // parent name "g1", and a one-character value gives an empty name.
        gradient.setParentName(t.substring(1));
        // No stops are read for this gradient now; it waits in l until every gradient from both
        // passes is in the cache.
        l.add(gradient);
      }
      else {
        // Stops are collected from all descendants, so stops nested deeper below this element are
        // included too.
        NodeList stops = element.getElementsByTagName(decodeString20(5499, 324189070608116L));
        for (int b=0;b<stops.getLength();b++) {
          Element stop = (Element)stops.item(b);
          // The offset attribute is required. When it is absent, DOM returns an empty string and
          // Float.parseFloat throws NumberFormatException.
          float increment = Float.parseFloat(stop.getAttribute(decodeString21(5500, 324189070608116L)));
          // Color and opacity both come from the stop's style attribute, each looked up by its own
          // key through SvgAttributes.getStyleValue.
          String color = SvgAttributes.getStyleValue(stop.getAttribute(decodeString22(5501, 324189070608116L)),decodeString23(5502, 324189070608116L));
          String alpha = SvgAttributes.getStyleValue(stop.getAttribute(decodeString24(5503, 324189070608116L)),decodeString25(5504, 324189070608116L));
          // The first character is dropped and the rest is read as hexadecimal; "#ff8000" gives
          // 0xff8000, which is 16744448. Eight hex digits above 7fffffff overflow int, and
          // parseInt then throws NumberFormatException.
          int x = Integer.parseInt(color.substring(1), 16);
          Color2 color2 = new Color2(x);
          // The opacity is parsed as a float and assigned directly, with no range check; a null
          // value makes parseFloat throw NullPointerException.
          color2.alpha = Float.parseFloat(alpha);
          // Stops are added in document order, with no sorting by offset here.
          gradient.addStop(increment, color2);
        }
        // getTable runs only after all stops are added; its return value is not kept here.
        gradient.getTable();
      }
      // Both branches store the gradient under s, so a gradient that names a parent is in the
      // cache before its stops are inherited.
      cache.putBounds(s,gradient);
    }

    // The third pass repeats the second with its own tag and attribute names.
    nodes = root.getElementsByTagName(decodeString26(5505, 324189070608116L));
    for (int a=0;a<nodes.getLength();a++) {
      Element element = (Element)nodes.item(a);
      String s = element.getAttribute(decodeString27(5506, 324189070608116L));

      // The true flag is the only constructor difference from the second pass.
      Gradient gradient = new Gradient(s,true);
      gradient.setCurve(SvgAttributes.parseTransform(element,decodeString28(5507, 324189070608116L)));

      // The setters run in this order: start, weight, end, offset, then scale. The second pass
      // calls end before weight and has no scale.
      if (safeLength(element.getAttribute(decodeString29(5508, 324189070608116L))) > 0) gradient.setStart(Float.parseFloat(element.getAttribute(decodeString30(5509, 324189070608116L))));
      if (safeLength(element.getAttribute(decodeString31(5510, 324189070608116L))) > 0) gradient.setWeight(Float.parseFloat(element.getAttribute(decodeString32(5511, 324189070608116L))));
      if (safeLength(element.getAttribute(decodeString33(5512, 324189070608116L))) > 0) gradient.setEnd(Float.parseFloat(element.getAttribute(decodeString34(5513, 324189070608116L))));
      if (safeLength(element.getAttribute(decodeString35(5514, 324189070608116L))) > 0) gradient.setOffset(Float.parseFloat(element.getAttribute(decodeString36(5515, 324189070608116L))));
      // Scale is read only in this pass.
      if (safeLength(element.getAttribute(decodeString37(5516, 324189070608116L))) > 0) gradient.setScale(Float.parseFloat(element.getAttribute(decodeString38(5517, 324189070608116L))));

      // As in the second pass, a non-empty value defers the gradient to l, and its first character
      // is dropped.
      String t = element.getAttributeNS(decodeString39(5518, 324189070608116L),decodeString40(5519, 324189070608116L));
      if (safeLength(t) > 0) {
        gradient.setParentName(t.substring(1));
        l.add(gradient);
      }
      else {
        // Stop parsing follows the same rules as the second pass: the offset is required, the
        // color is hex after its first character, and alpha is a float from the style.
        NodeList stops = element.getElementsByTagName(decodeString41(5520, 324189070608116L));
        for (int b=0;b<stops.getLength();b++) {
          Element stop = (Element)stops.item(b);
          float increment = Float.parseFloat(stop.getAttribute(decodeString42(5521, 324189070608116L)));
          String color = SvgAttributes.getStyleValue(stop.getAttribute(decodeString43(5522, 324189070608116L)),decodeString44(5523, 324189070608116L));
          String alpha = SvgAttributes.getStyleValue(stop.getAttribute(decodeString45(5524, 324189070608116L)),decodeString46(5525, 324189070608116L));
          int x = Integer.parseInt(color.substring(1), 16);
          Color2 color2 = new Color2(x);
          color2.alpha = Float.parseFloat(alpha);
          gradient.addStop(increment, color2);
        }
        // As in the second pass, the table is requested only after every stop has been added.
        gradient.getTable();
      }

      // The gradient is stored under its own key whether or not it waits for a parent.
      cache.putBounds(s,gradient);
    }

    // Runs only after both gradient passes have stored everything. inheritStops therefore receives
    // a cache holding gradients from both passes, whatever their order in the document. getTable
    // follows each call, as in the direct-stop branches.
    for (int a=0;a<l.size();a++) {
      ((Gradient)l.get(a)).inheritStops(cache);
      ((Gradient)l.get(a)).getTable();
    }
  }

  /**
   * Each slot holds a String while still unresolved, and is replaced in place by the resolved
   * Class, Field or Method on first use.
   */
  private static final Object[] valueCache = new Object[5];
  /**
   * Holds the descriptor text for each slot, written by cellIndex the first time an unresolved
   * slot is asked for.
   */
  private static final String[] nameCache = new String[5];

  static {initCaches();}

  /**
   * Loads and caches a Class the first time a slot still holds a String, using the name in
   * nameCache. Later calls return the cached Class directly.
   */
  private static Class resolveClass(long op) {
    // cellIndex must run first, because it fills nameCache[index], which Class.forName reads
    // below.
    int index = cellIndex(op);
    Object slot = valueCache[index];
    try {
      if (slot instanceof String) {
        Class result = Class.forName((String)nameCache[index]);
        valueCache[index] = result;
        return result;
      }
    }
    catch (Exception e) {
      // Only the caught exception's toString survives; its stack trace is not attached as a cause.
      throw new RuntimeException(e.toString());
    }
    // A slot already resolved to a Field or Method would fail this cast with ClassCastException.
    return (Class)slot;
  }

  /**
   * Treats null as length 0, so callers can use one check for both null and absent attributes.
   */
  private int safeLength(String t) {
    return t == null ? 0 : t.length();
  }

  /**
   * The descriptor is three parts split by char 8: the owner's op in base 36, the field name, and
   * the field type's op in base 36. For example, the text "1a" parses to 1*36+10 = 46.
   */
  private static Field resolveField(long op) {
    int index = cellIndex(op);
    Object slot = valueCache[index];
    if (slot instanceof String) {
      String desc = (String)nameCache[index];
      int mark1 = desc.indexOf((char) 8);
      Class owner = resolveClass(Long.parseLong(desc.substring(0,mark1),36));
      int mark2 = desc.indexOf((char)8,mark1+1);
      String fieldName = desc.substring(mark1+1,mark2);
      // The type part runs to the end of the descriptor, so it has no trailing separator.
      Class fieldType = resolveClass(Long.parseLong(desc.substring(mark2+1),36));
      Class scanClass = owner;
      // At each class in the chain, the declared fields come first, then all its interfaces
      // depth-first, then the walk moves to the superclass.
      while (true) {
        Field field = matchField(scanClass,fieldName,fieldType);
        if (field != null) {
          valueCache[index] = field;
          return field;
        }
        Class[] interfaces = scanClass.getInterfaces();
        if (interfaces != null) {
          for (int a=0;a<interfaces.length;a++) {
            field = findFieldInHierarchy(interfaces[a],fieldName,fieldType);
            if (field != null) {
              valueCache[index] = field;
              return field;
            }
          }
        }
        // The walk stops by name only after java.lang.Object itself has been searched.
        if (scanClass.getName().equals("java.lang.Object")) break;
        scanClass = scanClass.getSuperclass();
        // When the chain ends before reaching Object, as for an interface owner, the walk
        // continues from the class cached for that fixed op.
        if (scanClass == null) scanClass = resolveClass(269592781415234L);
      }
      // Reached only after the whole walk fails. The message names the owner, the type and the
      // field, and the failure is not cached, so a later call retries the search.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
      buffer.append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(buffer.toString());
    }
    return (Field)slot;
  }

  /**
   * Searches cls, then each of its superinterfaces depth-first in getInterfaces order, and returns
   * the first match or null.
   */
  private static Field findFieldInHierarchy(Class cls,String fieldName,Class fieldType) {
    Field field = matchField(cls,fieldName,fieldType);
    if (field != null) return field;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int a=0;a<interfaces.length;a++) {
        field = findFieldInHierarchy(interfaces[a],fieldName,fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }

  /**
   * The descriptor is the owner's op, the method name, and then one base-36 type op per parameter
   * followed by one for the return type. Each type op must be terminated by char 8, including the
   * last.
   */
  private static Method resolveMethod(long op) {
    int index = cellIndex(op);
    Object slot = valueCache[index];
    if (slot instanceof String) {
      String desc = (String)nameCache[index];
      int mark = desc.indexOf((char) 8);
      Class owner = resolveClass(Long.parseLong(desc.substring(0,mark),36));
      int mark2 = desc.indexOf((char) 8,mark+1);
      String methodName = desc.substring(mark+1,mark2);
      // Counts the separators after the name. For "o\bm\bp1\bp2\br\b" the loop runs four times and
      // ends with paramCount 3, one count per type op.
      int paramCount = -1;
      int scanStart = mark2;
      while (true) {
        paramCount++;
        scanStart++;
        scanStart = desc.indexOf((char) 8,scanStart);
        if (scanStart <= -1) break;
      }
      // All codes except the last are parameter types; with paramCount 3, paramTypes has length 2.
      Class[] paramTypes = new Class[paramCount-1];
      Class returnType = null;
      int pos = mark2+1;
      // Each code is read into returnType in turn, so after the loop it holds the last code. Only
      // the earlier codes are copied into paramTypes.
      for (int a=0;a<paramCount;a++) {
        int next = desc.indexOf((char) 8,pos);
        returnType = resolveClass(Long.parseLong(desc.substring(pos,next),36));
        if (a < paramCount-1) paramTypes[a] = returnType;
        pos = next+1;
      }
      // The first pass checks only the declared methods of the owner and then each superclass up
      // to Object.
      Class scanClass = owner;
      while (true) {
        Method method = matchMethod(scanClass,methodName,returnType,paramCount-1,paramTypes);
        if (method != null) {
          valueCache[index] = method;
          return method;
        }
        if (scanClass.getName().equals("java.lang.Object")) break;
        scanClass = scanClass.getSuperclass();
        // A null superclass ends the first pass, after looking up the class cached for the fixed
        // op.
        if (scanClass == null) {
          resolveClass(269592781415234L);
          break;
        }
      }
      // second pass walks the interfaces of the whole superclass chain
      scanClass = owner;
      // The second pass searches the interfaces of every class in the chain, depth-first through
      // their superinterfaces. A null superclass continues from the class cached for the fixed op.
      do {
        Class[] interfaces = scanClass.getInterfaces();
        if (interfaces != null) {
          for (int a=0;a<interfaces.length;a++) {
            Method method = findMethodInHierarchy(interfaces[a],methodName,returnType,paramCount-1,paramTypes);
            if (method != null) {
              valueCache[index] = method;
              return method;
            }
          }
        }
        if (scanClass.getName().equals("java.lang.Object")) break;
        scanClass = scanClass.getSuperclass();
        if (scanClass == null) scanClass = resolveClass(269592781415234L);
      } while (true);
      // Reached only when both passes fail. The message lists the owner, the return type, the name
      // and the parameter types, comma-separated.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
      buffer.append(returnType.getName()).append(' ').append(methodName).append('(');
      // The counter is advanced inside the body, so the comma goes only between names and not
      // after the last one.
      for (int a=0;a<paramCount-1; ) {
        buffer.append(paramTypes[a].getName());
        if (++a < paramCount-1) buffer.append(", ");
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)slot;
  }

  /**
   * Checks cls, then its superinterfaces depth-first, with the same exact-type matching as
   * matchMethod.
   */
  private static Method findMethodInHierarchy(Class cls,String methodName,Class returnType,int paramCount,Class[] paramTypes) {
    Method method = matchMethod(cls,methodName,returnType,paramCount,paramTypes);
    if (method != null) return method;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int a=0;a<interfaces.length;a++) {
        method = findMethodInHierarchy(interfaces[a],methodName,returnType,paramCount,paramTypes);
        if (method != null) return method;
      }
    }
    return null;
  }

  /**
   * Returns the slot index held in the top 18 bits of op. On the first request for an unresolved
   * slot, it also writes that slot's descriptor text into nameCache.
   */
  private static int cellIndex(long op) {
    // The shift keeps bits 46 and above; for op = 3L << 46 the index is 3.
    int index = (int)(op >>> 46);
    // A slot whose descriptor is already present skips all the work below.
    if (nameCache[index] != null) return index;
    Object slot = valueCache[(int)(op >>> 46)];
    // A slot already resolved has nothing left to produce, and nameCache stays as it is.
    if (!(slot instanceof String)) return (int)(op >>> 46);
    int key = 0;
    // The six bits starting at bit 42 pick a key. The table maps each of the 64 possible values to
    // a distinct key from 0 to 63; a field of 0, for example, selects 43.
    switch ((int)(op >>> 42 & 63)) {
      case 0: key = 43; break;
      case 1: key = 49; break;
      case 2: key = 46; break;
      case 3: key = 29; break;
      case 4: key = 31; break;
      case 5: key = 38; break;
      case 6: key = 42; break;
      case 7: key = 10; break;
      case 8: key = 62; break;
      case 9: key = 63; break;
      case 10: key = 27; break;
      case 11: key = 48; break;
      case 12: key = 34; break;
      case 13: key = 57; break;
      case 14: key = 59; break;
      case 15: key = 4; break;
      case 16: key = 14; break;
      case 17: key = 24; break;
      case 18: key = 18; break;
      case 19: key = 0; break;
      case 20: key = 45; break;
      case 21: key = 28; break;
      case 22: key = 13; break;
      case 23: key = 44; break;
      case 24: key = 36; break;
      case 25: key = 56; break;
      case 26: key = 41; break;
      case 27: key = 50; break;
      case 28: key = 2; break;
      case 29: key = 55; break;
      case 30: key = 52; break;
      case 31: key = 16; break;
      case 32: key = 20; break;
      case 33: key = 39; break;
      case 34: key = 11; break;
      case 35: key = 26; break;
      case 36: key = 22; break;
      case 37: key = 12; break;
      case 38: key = 1; break;
      case 39: key = 5; break;
      case 40: key = 6; break;
      case 41: key = 32; break;
      case 42: key = 35; break;
      case 43: key = 21; break;
      case 44: key = 17; break;
      case 45: key = 23; break;
      case 46: key = 9; break;
      case 47: key = 53; break;
      case 48: key = 15; break;
      case 49: key = 60; break;
      case 50: key = 61; break;
      case 51: key = 3; break;
      case 52: key = 19; break;
      case 53: key = 47; break;
      case 54: key = 40; break;
      case 55: key = 8; break;
      case 56: key = 58; break;
      case 57: key = 54; break;
      case 58: key = 25; break;
      case 59: key = 33; break;
      case 60: key = 7; break;
      case 61: key = 30; break;
      case 62: key = 37; break;
      default: key = 51; break;
    }

    // Builds six salts from the six 7-bit groups in bits 0 to 41, taken from the highest group
    // down, each minus the key and wrapped into 0..127. A group of 10 with key 43 gives -33, which
    // wraps to 95.
    int[] salt2 = new int[6];
    for (int a=0;a<salt2.length;a++) {
      salt2[a] = (int)(op >>> 7*(5-a) & 127) - key;
      if (salt2[a] < 0) salt2[a] += 128;
    }
    char chars[] = ((String)slot).toCharArray();
    // The salts are applied to the characters in turn, cycling every six characters. The first
    // zero salt ends the loop and leaves the remaining characters unchanged.
    for (int a=0;a<chars.length;a++) {
      int index2 = salt2[a % salt2.length];
      if (index2 == 0) break;
      chars[a] ^= index2;
    }
    String s = new String(chars);
    // valueCache still holds its String, so resolveClass, resolveField and resolveMethod still
    // treat the slot as unresolved and build the member from this text.
    nameCache[index] = s;
    return (int)(op >>> 46);
  }

  /**
   * Runs once from the static initializer, before any lookup. Slot 1 starts already resolved to
   * int.class, and the other four slots start unresolved.
   */
  private static void initCaches() {
    valueCache[0] = "";
    valueCache[1] = int.class; nameCache[1] = "java/lang/Integer";
    valueCache[2] = "";
    valueCache[3] = "";
    valueCache[4] = "";
  }

  /**
   * Searches only fields declared directly on scanClass, at any access level. The name must match
   * and the type must be the identical Class, so a subtype or a boxed type does not match.
   */
  private static Field matchField(Class scanClass,String fieldName,Class fieldType) {
    Field[] fArr = scanClass.getDeclaredFields();
    for (int a=0;a<fArr.length;a++) {
      if (!fArr[a].getName().equals(fieldName)) continue;
      if (fArr[a].getType() == fieldType) return fArr[a];
    }
    return (Field)null;
  }

  /**
   * Searches only methods declared directly on cls. The return type and every parameter type must
   * be the identical Class objects, with no widening, boxing or subtype matching.
   */
  private static Method matchMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] mArr = cls.getDeclaredMethods();
    for (int a=0;a<mArr.length;a++) {
      if (!mArr[a].getName().equals(name)) continue;
      if (mArr[a].getReturnType() != returnType) continue;
      Class[] candidates = mArr[a].getParameterTypes();
      if (candidates.length != paramCount) continue;
      boolean match = true;
      for (int b=0;b<paramCount;b++) {
        Class reference = paramTypes[b];
        if (b >= candidates.length || candidates[b] != reference) { match = false; break; }
      }
      if (match) return mArr[a];
    }
    return (Method)null;
  }

  /**
   * Handles the first call through a call site. It resolves the real handle from the trailing long
   * argument, relinks the site to it, and then performs this call itself.
   */
  private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String desc, MethodType mt, Object[] args) {
    try {
      // The last element of args is the op; it arrives boxed and is unboxed by the cast.
      MethodHandle mh = resolveHandle(lookup, site, desc, mt, (long)args[args.length-1]);
      // The site is relinked before the call below runs, so later calls go straight to the member
      // even if this first call throws.
      site.setTarget(MethodHandles.explicitCastArguments(mh, mt));
      // Every argument is spread, the op included; resolveHandle has already added a trailing long
      // parameter that absorbs it.
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    }
    catch (Throwable t) {
      // The caught Throwable leaves unchanged, including checked exceptions, without being
      // wrapped.
      throw rethrow(t);
    }
  }

  /**
   * The site's type is mt, and mt's last parameter must be the long op that dispatchCall reads.
   * The initial target collects all of mt's arguments into an Object[] and calls the dispatch
   * method with lookup, site, desc and mt bound in front.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String desc, MethodType mt) {
    MutableCallSite site = new MutableCallSite(mt);
    try {
      MethodHandle mh = dispatchHandle();
      mh = mh.asCollector(Object[].class, mt.parameterCount());
      mh = MethodHandles.insertArguments(mh, 0, lookup, site, desc, mt);
      mh = MethodHandles.explicitCastArguments(mh, mt);
      site.setTarget(mh);
    }
    catch (Exception e) {
      // Failures while building the initial target are wrapped with the descriptor and type in the
      // message.
      throw new RuntimeException(""+" : "+desc+" : "+mt.toString(), e);
    }
    return site;
  }

  /**
   * The unchecked cast to T lets any Throwable, checked ones included, leave a method that
   * declares none. The RuntimeException return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * The first character of desc chooses the handle kind. Char 214 makes an instance getter, 99 an
   * instance setter, 86 a static getter and 255 a static setter. For methods, 212 makes a virtual
   * handle, 198 a static one, and any other character a special handle with cls as the caller.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String desc, MethodType mt, long op) {
    char opcode = desc.charAt(0);
    Method method = null;
    Field field = null;
    MethodHandle mh = null;
    Class cls = null;
    String name = null;
    MethodType type;
    Class type2;
    try {
      if (opcode == (char)214 || opcode == (char)99 || opcode == (char)86 || opcode == (char)255) {
        field = resolveField(op);
        cls = field.getDeclaringClass();
        name = field.getName();
        type2 = field.getType();
        // The field's declared type is passed unchanged, so the getter and setter types match the
        // field exactly.
        if (opcode == (char)214) mh = lookup.findGetter(cls,name,type2);
        else if (opcode == (char)99) mh = lookup.findSetter(cls,name,type2);
        else if (opcode == (char)86) mh = lookup.findStaticGetter(cls,name,type2);
        else mh = lookup.findStaticSetter(cls,name,type2);
      }
      else {
        method = resolveMethod(op);
        cls = method.getDeclaringClass();
        name = method.getName();
        // The method type is rebuilt from the resolved Method, so it matches the declaration and
        // not the call site's type.
        type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (opcode == (char)212) mh = lookup.findVirtual(cls,name,type);
        else if (opcode == (char)198) mh = lookup.findStatic(cls,name,type);
        else mh = lookup.findSpecial(cls,name,type,cls);
      }
      // The long op is the call site's last parameter. Dropping a long at that position lets the
      // handle take the op and ignore it.
      mh = MethodHandles.dropArguments(mh, mt.parameterCount()-1, long.class);
    }
    catch (Exception e) {
      // The message names the exception class, the field or method it concerns, or " null " if
      // neither resolved, and the exception text.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ")
        .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
        .append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
    return mh;
  }

  /**
   * Cell 0 holds the dispatch handle. On first use it looks up a static method of this class with
   * dispatchType. A lookup failure is stored as a LinkageError, so later calls rethrow the same
   * error without retrying.
   */
  private static MethodHandle dispatchHandle() {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell != null) return (MethodHandle)cell.get();
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType mt = dispatchType();
      MethodHandle mh = lookup.findStatic(XmlPaletteParser.class, "", mt);
      cell = LinkageCell.keep(0, mh, null);
    }
    catch (ReflectiveOperationException e) {
      cell = LinkageCell.keep(0, null, LinkageCell.toLinkageError(e));
    }
    catch (LinkageError e) {
      cell = LinkageCell.keep(0, null, e);
    }
    return (MethodHandle)cell.get();
  }

  /**
   * The type of the dispatch method: lookup, site, descriptor, site type and the collected
   * arguments in, one Object out.
   */
  private static MethodType dispatchType() {
    Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Cell 1 holds the call site behind accepts. On first use the site comes from bootstrapHandle
   * through createSite, which checks that its target has type (int,long)String.
   */
  private static String decodeString0(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        // If another thread stored its cell first, keep returns that cell, so every caller uses
        // the same site.
        cell = LinkageCell.keep(1, callSite, null);
      }
      catch (LinkageError e) {
        // A failed bootstrap is cached as well, so each later call rethrows the same error.
        cell = LinkageCell.keep(1, null, e);
      }
    }
    try {
      // invokeExact needs the exact type (int,long)String; changing the cast or the argument types
      // makes it throw WrongMethodTypeException.
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 2 holds the bootstrap handle shared by every string site. It is looked up once as a
   * static method of this class with bootstrapType, and a failure is cached like a success.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell != null) return (MethodHandle)cell.get();
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType mt = bootstrapType();
      MethodHandle mh = lookup.findStatic(XmlPaletteParser.class, "", mt);
      cell = LinkageCell.keep(2, mh, null);
    }
    catch (ReflectiveOperationException e) {
      cell = LinkageCell.keep(2, null, LinkageCell.toLinkageError(e));
    }
    catch (LinkageError e) {
      cell = LinkageCell.keep(2, null, e);
    }
    return (MethodHandle)cell.get();
  }

  /**
   * The bootstrap type takes a lookup, a name and a site type, and returns a CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params);
  }

  /**
   * Every string site has this type: an int and a long in, a String out.
   */
  private static MethodType stringSiteType() {
    Class<?>[] params = new Class<?>[] {int.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Same lazy pattern in cell 3; its result is the tag searched by the first pass of parse.
   */
  private static String decodeString1(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(3, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 4; gives the tag of the descendant that each first-pass entry must contain.
   */
  private static String decodeString2(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(4, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(4, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 5; gives the text logged when that descendant is missing.
   */
  private static String decodeString3(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(5);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(5, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(5, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 6; gives the attribute that supplies the cache key in the first pass.
   */
  private static String decodeString4(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(6);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(6, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(6, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 7; gives the namespace URI of the first-pass value attribute.
   */
  private static String decodeString5(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(7);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(7, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(7, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 8; gives the local name of the first-pass value attribute.
   */
  private static String decodeString6(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(8);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(8, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(8, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 9; gives the tag searched by the second pass.
   */
  private static String decodeString7(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(9);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(9, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(9, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 10; gives the second-pass attribute used as the gradient key.
   */
  private static String decodeString8(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(10);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(10, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(10, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 11; gives the attribute name handed to parseTransform in the second pass.
   */
  private static String decodeString9(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(11);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(11, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(11, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 12; gives the name checked before setStart in the second pass.
   */
  private static String decodeString10(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(12);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(12, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(12, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 13; gives the name parsed for setStart, which must equal the one from cell 12.
   */
  private static String decodeString11(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(13);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(13, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(13, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 14; gives the name checked before setEnd in the second pass.
   */
  private static String decodeString12(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(14);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(14, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(14, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 15; gives the name parsed for setEnd in the second pass.
   */
  private static String decodeString13(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(15);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(15, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(15, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 16; gives the name checked before setWeight in the second pass.
   */
  private static String decodeString14(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(16);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(16, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(16, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 17; gives the name parsed for setWeight in the second pass.
   */
  private static String decodeString15(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(17);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(17, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(17, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 18; gives the name checked before setOffset in the second pass.
   */
  private static String decodeString16(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(18);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(18, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(18, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 19; gives the name parsed for setOffset in the second pass.
   */
  private static String decodeString17(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(19);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(19, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(19, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 20; gives the namespace URI of the second-pass parent attribute.
   */
  private static String decodeString18(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(20);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(20, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(20, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 21; gives the local name of the second-pass parent attribute.
   */
  private static String decodeString19(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(21);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(21, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(21, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 22; gives the stop tag searched in the second pass.
   */
  private static String decodeString20(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(22);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(22, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(22, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 23; gives the attribute holding each stop's offset in the second pass.
   */
  private static String decodeString21(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(23);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(23, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(23, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 24; gives the attribute holding each stop's style text for color.
   */
  private static String decodeString22(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(24);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(24, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(24, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 25; gives the style key looked up for a stop's color.
   */
  private static String decodeString23(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(25);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(25, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(25, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 26; gives the attribute holding each stop's style text for opacity.
   */
  private static String decodeString24(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(26);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(26, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(26, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 27; gives the style key looked up for a stop's opacity.
   */
  private static String decodeString25(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(27);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(27, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(27, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 28; gives the tag searched by the third pass.
   */
  private static String decodeString26(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(28);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(28, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(28, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 29; gives the third-pass attribute used as the gradient key.
   */
  private static String decodeString27(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(29);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(29, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(29, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 30; gives the attribute name handed to parseTransform in the third pass.
   */
  private static String decodeString28(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(30);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(30, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(30, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 31; gives the name checked before setStart in the third pass.
   */
  private static String decodeString29(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(31);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(31, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(31, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 32; gives the name parsed for setStart in the third pass.
   */
  private static String decodeString30(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(32);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(32, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(32, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 33; gives the name checked before setWeight in the third pass.
   */
  private static String decodeString31(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(33);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(33, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(33, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 34; gives the name parsed for setWeight in the third pass.
   */
  private static String decodeString32(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(34);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(34, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(34, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 35; gives the name checked before setEnd in the third pass.
   */
  private static String decodeString33(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(35);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(35, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(35, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 36; gives the name parsed for setEnd in the third pass.
   */
  private static String decodeString34(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(36);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(36, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(36, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 37; gives the name checked before setOffset in the third pass.
   */
  private static String decodeString35(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(37);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(37, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(37, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 38; gives the name parsed for setOffset in the third pass.
   */
  private static String decodeString36(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(38);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(38, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(38, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 39; gives the name checked before setScale, read only in the third pass.
   */
  private static String decodeString37(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(39);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(39, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(39, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 40; gives the name parsed for setScale.
   */
  private static String decodeString38(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(40);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(40, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(40, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 41; gives the namespace URI of the third-pass parent attribute.
   */
  private static String decodeString39(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(41);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(41, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(41, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 42; gives the local name of the third-pass parent attribute.
   */
  private static String decodeString40(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(42);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(42, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(42, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 43; gives the stop tag searched in the third pass.
   */
  private static String decodeString41(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(43);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(43, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(43, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 44; gives the attribute holding each stop's offset in the third pass.
   */
  private static String decodeString42(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(44);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(44, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(44, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 45; gives the attribute holding each stop's style text for color in the third pass.
   */
  private static String decodeString43(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(45);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(45, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(45, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 46; gives the style key for color in the third pass.
   */
  private static String decodeString44(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(46);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(46, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(46, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 47; gives the attribute holding each stop's style text for opacity in the third pass.
   */
  private static String decodeString45(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(47);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(47, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(47, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * Cell 48, the last slot; gives the style key for opacity in the third pass.
   */
  private static String decodeString46(int site, long key) {
    LinkageCell cell = LinkageCell.cells.get(48);
    if (cell == null) {
      try {
        CallSite callSite = (CallSite)LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cell = LinkageCell.keep(48, callSite, null);
      }
      catch (LinkageError e) {
        cell = LinkageCell.keep(48, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(site, key);
    }
    catch (Throwable t) {
      throw LinkageCell.rethrow(t);
    }
  }

  /**
   * An immutable holder for one lazily computed result, either a value or the LinkageError raised
   * while computing it.
   */
  private static final class LinkageCell {
    /**
     * There are 49 slots: 0 holds the dispatch handle, 2 the bootstrap handle, and 1 and 3 to 48
     * the string sites in decodeString order.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(49);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first cell stored in a slot is kept; a caller that loses the race gets the winner's
     * cell, so all threads see one result per slot.
     */
    static LinkageCell keep(int site, Object value, LinkageError error) {
      cells.compareAndSet(site, null, new LinkageCell(value, error));
      return cells.get(site);
    }

    /**
     * A cached failure is thrown again on every call instead of being retried.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * args are expected in the order lookup, name, type, so args[2] is the type that the returned
     * site's target must have exactly.
     */
    static Object createSite(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Accepts only a bootstrap that takes at least two parameters with a Lookup first. Its result
     * is passed through an identity handle of the class in args[2], so a result that cannot
     * convert to that class fails as BootstrapMethodError.
     */
    static Object createConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>)args[2]).invoke(value);
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception is mapped to the matching
     * error type, with IncompatibleClassChangeError as the default, and the cause, or the
     * exception itself when there is none, is attached.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError out = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
      out.initCause(e.getCause() == null ? e : e.getCause());
      return out;
    }

    /**
     * Same unchecked-cast rethrow as the outer class, used by the decodeString methods to pass any
     * Throwable through unchanged.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
    }
  }
}
