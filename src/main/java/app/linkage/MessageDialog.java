/*
 * Builds a modal dialog that shows a read-only wrapped message, a labelled input component and a
 * row of two buttons, and also holds static linkage code that turns packed long keys into classes,
 * fields, methods and method-handle call sites. A key goes first through decodeIndex, which picks
 * a table slot and unmasks that slot's spec on first use. resolveClass, resolveField and
 * resolveMethod then parse the spec, walk the type hierarchy and replace the slot's String entry
 * in resolvedCache with the resolved object. resolveHandle and invokeLinked turn that object into
 * a MethodHandle and install it as a MutableCallSite target. CallLinkage cells lazily hold the
 * bootstrap handles and the call sites behind decodeString0, decodeString1 and decodeString2, and
 * the static initializer must fill the tables before any key is resolved.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * The dialog builds its whole layout in the constructor; the static members below do not touch any
 * instance state.
 */
class MessageDialog extends JDialog {

   public boolean closed = false;

   /**
    * pField is added as given after its label, so the caller keeps ownership of the component and
    * of the value it holds.
    */
   public MessageDialog(JComponent pField, String fieldName, String message) {
      // With setModal(true), a later setVisible(true) blocks the calling thread until the dialog
      // is disposed, and DISPOSE_ON_CLOSE frees the window when the user closes it.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setLayout(new GridBagLayout());
      setModal(true);
      // The cast on the next lines assumes the spinner uses a DefaultEditor; a spinner with
      // another editor type would throw ClassCastException here.
      if (pField instanceof JSpinner) {
         JSpinner spinner = (JSpinner) pField;
         JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
         JTextField textField = editor.getTextField();
         textField.setColumns(4);
      }
      JPanel messagePanel = new JPanel();
      messagePanel.setLayout(new GridBagLayout());
      // Row 0 spans both grid columns and takes extra width (weightx 1.0) but no extra height
      // (weighty 0.0), so the message strip stays at its preferred height.
      getContentPane().add(messagePanel, new GridBagConstraints(0, 0, 2, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                  0, 0, 0, 0), 0, 0));
      messagePanel.setBackground(Color.white);
      // The empty border is applied to the text area later so that only the 5-pixel grid insets
      // separate the text from the panel edge.
      Border empty = BorderFactory.createEmptyBorder(0, 0, 0, 0);
      // A matte border with width 1 on the bottom side only draws a single black line under the
      // message strip.
      javax.swing.border.Border border = BorderFactory.createMatteBorder(0, 0, 1, 0,
            Color.black);
      messagePanel.setBorder(border);

      // Word wrapping plus setEditable(false) makes the text area behave like a multi-line label
      // for the message.
      JTextArea messageTextArea = new JTextArea(message);
      messagePanel.add(messageTextArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5,
                  5, 5), 0, 0));
      messageTextArea.setWrapStyleWord(true);
      messageTextArea.setLineWrap(true);

      messageTextArea.setBorder(empty);
      messageTextArea.setEditable(false);
      JPanel fieldPanel = new JPanel();
      // Row 1 takes all extra vertical space (weighty 1.0), but fill NONE keeps the field panel at
      // its preferred size, centred in that space.
      getContentPane().add(fieldPanel, new GridBagConstraints(0, 1, 1, 1, 1.0,
            1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5,
                  0, 5), 0, 0));
      // The label text is fieldName followed by a suffix from decodeString0, which links its call
      // site on the first call and reuses it afterwards.
      fieldPanel.add(new JLabel(fieldName + decodeString0(184, 281972247318404L)));
      fieldPanel.add(pField);
      JPanel buttonPanel = new JPanel();
      // The button row spans both columns and is anchored EAST, so the buttons sit at the right
      // edge without stretching.
      getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0,
            0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
                  0, 0, 0, 0), 0, 0));
      JButton okButton = new JButton(decodeString1(185, 281972247318404L));
      buttonPanel.add(okButton);
      // Each listener receives this dialog as its constructor argument.
      okButton.addActionListener(new OkListener(this));

      JButton cancelButton = new JButton(decodeString2(186, 281972247318404L));
      buttonPanel.add(cancelButton);
      cancelButton.addActionListener(new CancelListener(this));
      // The size is fixed with no pack() call, so the components' preferred sizes do not decide
      // the window size.
      setSize(new Dimension(320, 175));
   }

   // The spec holds the owner class key, the field name and the field type key,
   // separated by '\b'; class keys are written in base 36.
   private static Field resolveField(long packed) {
      // decodeIndex returns the slot and, on first use, stores the unmasked spec; a String still
      // in resolvedCache means the slot has not been resolved yet.
      int slot = decodeIndex(packed);
      Object o = resolvedCache[slot];
      if (o instanceof String) {
         String spec = encodedNames[slot];
         int end = spec.indexOf('\b');
         // Radix 0x24 is 36; the parsed key goes back through resolveClass and so through the same
         // cache.
         Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, end), 0x24));
         char terminator = '\b';
         int start = end + 1;
         end = spec.indexOf(terminator, start);
         String name = spec.substring(start, end);
         int typeStart = end + 1;
         Class fieldType = resolveClass(Long.parseLong(spec.substring(typeStart), 0x24));
         // Each step checks fields declared in the current class, then that class's interfaces
         // recursively, then moves to the superclass; the loop ends after java.lang.Object has
         // been checked.
         Class current = ownerClass;
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolvedCache[slot] = field;
               return field;
            }
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  field = findFieldInHierarchy(ifaces[i], name, fieldType);
                  if (field != null) {
                     resolvedCache[slot] = field;
                     return field;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            current = current.getSuperclass();
            // A null superclass (for an interface or primitive) continues the walk from the class
            // named by FALLBACK_CLASS_KEY instead of ending it.
            if (current == null) {
               current = resolveClass(FALLBACK_CLASS_KEY);
            }
         }
         // Matching needs an exact name and identical type, so a same-named field of another type
         // gives this exception rather than a result.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
               .append(fieldType.getName()).append(' ').append(name);
         throw new RuntimeException(sb.toString());
      }
      return (Field) o;
   }

   /**
    * Looks at methods declared in cls first, then searches each interface depth-first in
    * getInterfaces order; it never visits superclasses and returns null if nothing matches.
    */
   private static Method findMethodInHierarchy(Class cls, String name, Class ret,
         int nparams, Class[] ptypes) {
      Method method = findDeclaredMethod(cls, name, ret, nparams, ptypes);
      if (method != null) {
         return method;
      }
      Class[] ifaces = cls.getInterfaces();
      if (ifaces != null) {
         for (int i = 0; i < ifaces.length; i++) {
            method = findMethodInHierarchy(ifaces[i], name, ret, nparams, ptypes);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }

   /**
    * Class.forName runs only while the slot still holds a String; the loaded class then replaces
    * it, so later calls return the cached Class directly.
    */
   private static Class resolveClass(long packed) {
      Class cls;
      int slot = decodeIndex(packed);
      Object o = resolvedCache[slot];
      try {
         if (o instanceof String) {
            cls = Class.forName(MessageDialog.encodedNames[slot]);
            resolvedCache[slot] = cls;
            return cls;
         }
      } catch (Exception ex) {
         // Only ex.toString() is carried into the message; the RuntimeException is built with no
         // cause attached.
         throw new RuntimeException(ex.toString());
      }
      // A slot filled directly with a Class, such as the int.class entry from initTables, reaches
      // this cast without calling forName.
      cls = (Class) o;
      return cls;
   }

   /**
    * Same search order as findMethodInHierarchy: declared fields of cls, then interfaces
    * depth-first, with no superclass step.
    */
   private static Field findFieldInHierarchy(Class cls, String name, Class type) {
      Field field = findDeclaredField(cls, name, type);
      if (field != null) {
         return field;
      }
      Class[] ifaces = cls.getInterfaces();
      if (ifaces != null) {
         for (int i = 0; i < ifaces.length; i++) {
            field = findFieldInHierarchy(ifaces[i], name, type);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }

   // The spec holds the owner class key, the method name, the parameter type keys
   // and finally the return type key, separated by '\b'.
   private static Method resolveMethod(long packed) {
      int slot = decodeIndex(packed);
      Object o = resolvedCache[slot];
      if (o instanceof String) {
         String spec = encodedNames[slot];
         int end = spec.indexOf('\b');
         Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, end), 0x24));
         char terminator = '\b';
         int start = end + 1;
         end = spec.indexOf(terminator, start);
         String name = spec.substring(start, end);
         // Counts the separators from the one after the name onward; every key, including the
         // return key, must be followed by a separator. For "owner\bname\bP\bR\b" the loop sees
         // three separators, parts ends at 1, P goes into params[0] and R into ret.
         int parts = -1;
         int pos = end;
         do {
            parts++;
            pos++;
         } while ((pos = spec.indexOf(terminator, pos)) > -1);
         parts--;
         Class[] params = new Class[parts];
         Class ret = null;
         int index = end + 1;
         // The loop runs parts + 1 times; each key is stored as a parameter type except the last,
         // which stays in ret as the return type.
         for (int part = 0; part < (parts + 1); part++) {
            int next = spec.indexOf(terminator, index);
            ret = resolveClass(Long.parseLong(spec.substring(index, next), 0x24));
            if (part < parts) {
               params[part] = ret;
            }
            index = next + 1;
         }
         // The first pass checks only declared methods along the superclass chain, so a class
         // method is preferred over any interface method with the same signature.
         Class ncls = ownerClass;
         while (true) {
            Method method = findDeclaredMethod(ncls, name, ret, parts, params);
            if (method != null) {
               resolvedCache[slot] = method;
               return method;
            }
            if (ncls.getName().equals("java.lang.Object")) {
               break;
            }
            ncls = ncls.getSuperclass();
            if (ncls == null) {
               resolveClass(FALLBACK_CLASS_KEY);
               break;
            }
         }
         // The second pass restarts at the owner and searches the interfaces of each class in the
         // chain, recursing through their super-interfaces.
         ncls = ownerClass;
         while (true) {
            Class[] ifaces = ncls.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Method method = findMethodInHierarchy(ifaces[i], name, ret, parts, params);
                  if (method != null) {
                     resolvedCache[slot] = method;
                     return method;
                  }
               }
            }
            if (ncls.getName().equals("java.lang.Object")) {
               break;
            }
            ncls = ncls.getSuperclass();
            if (ncls == null) {
               ncls = resolveClass(FALLBACK_CLASS_KEY);
            }
         }
         // Builds a message of the form "NoSuchMethodException in Owner Ret name(P1, P2)" from the
         // parsed types.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
               .append(ret.getName()).append(' ').append(name).append('(');
         for (int i = 0; i < parts;) {
            sb.append(params[i].getName());
            i++;
            if (i < parts) {
               sb.append(", ");
            }
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
      return (Method) o;
   }

   /**
    * The new site starts with a target that collects every call argument into an Object[] and
    * passes it, after lookup, site, spec and type, to the handle from invokeBootstrapHandle; the
    * first call through the site therefore reaches that handle.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String spec,
         MethodType type) {
      MutableCallSite cs = new MutableCallSite(type);
      try {
         MethodHandle impl = invokeBootstrapHandle();
         impl = impl.asCollector(Object[].class, type.parameterCount());
         MethodHandle target = MethodHandles.insertArguments(impl, 0, lookup, cs, spec, type);
         // explicitCastArguments adapts the collector's Object return and Object-typed arguments
         // to the exact site type, including primitives.
         target = MethodHandles.explicitCastArguments(target, type);
         cs.setTarget(target);
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + spec + " : " + type.toString(), e);
      }
      return cs;
   }

   // The first character of the spec selects field access or the kind of method call.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
         MutableCallSite cs, String n1, MethodType type, long packed) {
      MethodHandle target = null;
      // The char code of the first spec character is compared against the int tag constants
      // declared below.
      char tag = n1.charAt(0);
      Class pt = null;
      Field f = null;
      Method m = null;
      try {
         if ((tag == SETFIELD) || (tag == GETSTATIC) || (tag == SETSTATIC)
               || (tag == GETFIELD)) {
            f = resolveField(packed);
            pt = f.getDeclaringClass();
            String name = f.getName();
            Class ft = f.getType();
            if (tag == GETFIELD) {
               // Getter and setter lookups use the field's declaring class, name and type, so the
               // lookup must have access to that field.
               target = lookup.findGetter(pt, name, ft);
            } else if (tag == SETFIELD) {
               target = lookup.findSetter(pt, name, ft);
            } else if (tag == GETSTATIC) {
               target = lookup.findStaticGetter(pt, name, ft);
            } else {
               target = lookup.findStaticSetter(pt, name, ft);
            }
            // Adds a trailing long parameter so the handle also accepts the packed key that every
            // call through the site passes as its last argument.
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
         } else {
            m = resolveMethod(packed);
            pt = m.getDeclaringClass();
            String name = m.getName();
            MethodType mt = MethodType.methodType(m.getReturnType(), m
                  .getParameterTypes());
            if (tag == INVOKEVIRTUAL) {
               target = lookup.findVirtual(pt, name, mt);
            } else if (tag == INVOKESTATIC) {
               target = lookup.findStatic(pt, name, mt);
            } else {
               // findSpecial uses the declaring class as the special caller, which needs a lookup
               // with private access to that class.
               target = lookup.findSpecial(pt, name, mt, pt);
            }
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
         }
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ").append(
               f != null ? f.toString() : m != null ? m.toString() : " null ").append(
               " : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
      return target;
   }

   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite cs,
         String n1, MethodType type, Object[] args) {
      try {
         // The last argument is the boxed packed key that the caller appended.
         Long packed = (Long) args[args.length - 1];
         MethodHandle target = resolveHandle(lookup, cs, n1, type, packed.longValue());
         // After this the site calls the resolved member directly, so each site resolves its
         // member only once.
         cs.setTarget(MethodHandles.explicitCastArguments(target, type));
         // The current call is completed by spreading the collected arguments into the new target.
         return (Object) target.asSpreader(Object[].class, args.length)
               .invoke(args);
      } catch (Throwable thrown) {
         // rethrow lets the original Throwable leave unchanged, without wrapping, even when it is
         // a checked exception.
         throw rethrow(thrown);
      }
   }

   /**
    * Tag values compared with the char code of the first spec character in resolveHandle.
    */
   private static final int INVOKEVIRTUAL = 249;
   private static final int SETFIELD = 229;
   private static final int GETSTATIC = 241;
   private static final int INVOKESTATIC = 115;
   private static final int SETSTATIC = 165;
   private static final int GETFIELD = 228;
   /**
    * Packed key of the class used when a hierarchy walk reaches a null superclass.
    */
   private static final long FALLBACK_CLASS_KEY = 226030187726202L;
   /**
    * Each slot holds either a masked String waiting to be resolved or the resolved Class, Field or
    * Method.
    */
   private static final Object[] resolvedCache = new Object[5];

   /**
    * Unmasked specs indexed by slot; an entry stays null until decodeIndex fills it or initTables
    * sets it directly.
    */
   private static final String[] encodedNames = new String[5];

   static {
      // Must run before any key is resolved, because decodeIndex and the resolvers index straight
      // into both arrays.
      initTables();
   }

   /**
    * Slots 0, 2, 3 and 4 get String entries so they count as unresolved; slot 1 is already
    * resolved to int.class, and its name is stored directly so decodeIndex never unmasks it.
    */
   private static void initTables() {
      int next = 0;
      resolvedCache[next++] = new String(new char[] {});
      resolvedCache[next++] = int.class;
      encodedNames[next - 1] = new String(new char[] { 106, 97, 118, 97, 47,
            108, 97, 110, 103, 47, 73, 110, 116, 101, 103, 101, 114 });
      resolvedCache[next++] = new String(new char[] {});
      resolvedCache[next++] = new String(new char[] {});
      resolvedCache[next++] = new String(new char[] {});
   }

   /**
    * Checks only fields declared in cls, of any access, and returns the first with the same name
    * and an identical type, in the order reflection reports them.
    */
   private static Field findDeclaredField(Class cls, String name, Class type) {
      Field[] fields = cls.getDeclaredFields();
      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   // Takes the slot from the top bits of the key and, on first use, unmasks the
   // slot's entry with six 7-bit keys shifted by a value picked from bits 42..47.
   private static int decodeIndex(long packed) {
      // The slot is the key's bits 46 and up; with five slots, any value above 4 throws
      // ArrayIndexOutOfBoundsException. For example, bits 46 and up holding 3 select slot 3.
      int slot = (int) (packed >>> 46);
      // A slot that already has unmasked text returns at once, so unmasking happens at most once
      // per slot.
      if (encodedNames[slot] != null) {
         return slot;
      }
      Object o = resolvedCache[slot];
      // A slot that already holds a resolved object needs no text and is returned without
      // unmasking.
      if (!(o instanceof String)) {
         return slot;
      }
      String encoded = (String) o;
      // This 6-bit selector shares bits 46 and 47 with the slot number; the switch maps it to a
      // shift between 0 and 63.
      int key1idx = (int) ((packed >>> 42) & 0x3FL);
      int l7base;
      switch (key1idx) {
      case 0x00:
             l7base = 19;  break;
      case 0x01:
             l7base = 9;  break;
      case 0x02:
             l7base = 62;  break;
      case 0x03:
             l7base = 29;  break;
      case 0x04:
             l7base = 0;  break;
      case 0x05:
             l7base = 11;  break;
      case 0x06:
             l7base = 54;  break;
      case 0x07:
             l7base = 50;  break;
      case 0x08:
             l7base = 33;  break;
      case 0x09:
             l7base = 7;  break;
      case 0x0a:
             l7base = 43;  break;
      case 0x0b:
             l7base = 3;  break;
      case 0x0c:
             l7base = 30;  break;
      case 0x0d:
             l7base = 48;  break;
      case 0x0e:
             l7base = 15;  break;
      case 0x0f:
             l7base = 25;  break;
      case 0x10:
             l7base = 41;  break;
      case 0x11:
             l7base = 51;  break;
      case 0x12:
             l7base = 18;  break;
      case 0x13:
             l7base = 45;  break;
      case 0x14:
             l7base = 61;  break;
      case 0x15:
             l7base = 4;  break;
      case 0x16:
             l7base = 59;  break;
      case 0x17:
             l7base = 8;  break;
      case 0x18:
             l7base = 57;  break;
      case 0x19:
             l7base = 1;  break;
      case 0x1a:
             l7base = 6;  break;
      case 0x1b:
             l7base = 2;  break;
      case 0x1c:
             l7base = 20;  break;
      case 0x1d:
             l7base = 34;  break;
      case 0x1e:
             l7base = 56;  break;
      case 0x1f:
             l7base = 44;  break;
      case 0x20:
             l7base = 35;  break;
      case 0x21:
             l7base = 21;  break;
      case 0x22:
             l7base = 13;  break;
      case 0x23:
             l7base = 22;  break;
      case 0x24:
             l7base = 58;  break;
      case 0x25:
             l7base = 28;  break;
      case 0x26:
             l7base = 40;  break;
      case 0x27:
             l7base = 12;  break;
      case 0x28:
             l7base = 14;  break;
      case 0x29:
             l7base = 27;  break;
      case 0x2a:
             l7base = 46;  break;
      case 0x2b:
             l7base = 37;  break;
      case 0x2c:
             l7base = 55;  break;
      case 0x2d:
             l7base = 47;  break;
      case 0x2e:
             l7base = 16;  break;
      case 0x2f:
             l7base = 36;  break;
      case 0x30:
             l7base = 32;  break;
      case 0x31:
             l7base = 49;  break;
      case 0x32:
             l7base = 23;  break;
      case 0x33:
             l7base = 60;  break;
      case 0x34:
             l7base = 63;  break;
      case 0x35:
             l7base = 24;  break;
      case 0x36:
             l7base = 5;  break;
      case 0x37:
             l7base = 42;  break;
      case 0x38:
             l7base = 26;  break;
      case 0x39:
             l7base = 31;  break;
      case 0x3a:
             l7base = 17;  break;
      case 0x3b:
             l7base = 38;  break;
      case 0x3c:
             l7base = 39;  break;
      case 0x3d:
             l7base = 53;  break;
      case 0x3e:
             l7base = 10;  break;
      default:
             l7base = 52;
             break;
      }
      int l7 = l7base;
      int[] keys = new int[6];
      // Reads six 7-bit fields from bits 35..41 down to bits 0..6 and subtracts the shift modulo
      // 128; a field of 5 with shift 19 gives 5 - 19 = -14, then -14 + 128 = 114.
      for (int i = 0; i < 6; i++) {
         int k = (int) ((packed >>> (7 * (5 - i))) & 0x7f);
         k = k - l7;
         if (k < 0) {
            k = k + 128;
         }
         keys[i] = k;
      }
      char[] chars = encoded.toCharArray();
      // Keys are applied cyclically, and the loop stops at the first zero key: if keys[2] is 0,
      // only chars 0 and 1 are XORed and the rest stay as they are.
      for (int i = 0; i < chars.length; i++) {
         int k = keys[i % keys.length];
         if (k == 0) {
            break;
         }
         chars[i] ^= k;
      }
      encodedNames[slot] = new String(chars);
      return slot;
   }

   /**
    * Matches only methods declared in cls, needing an equal name, an identical return type and
    * identical parameter types in order; subtypes and boxing do not count.
    */
   private static Method findDeclaredMethod(Class cls, String name, Class ret, int nparams,
         Class[] ptypes) {
      Method[] methods = cls.getDeclaredMethods();
      for (Method method : methods) {
         if (!method.getName().equals(name) || method.getReturnType() != ret) {
            continue;
         }
         Class[] mparams = method.getParameterTypes();
         if (mparams.length != nparams) {
            continue;
         }
         boolean matches = true;
         for (int i = 0; i < nparams; i++) {
            if (mparams[i] != ptypes[i]) {
               matches = false;
               break;
            }
         }
         if (matches) {
            return method;
         }
      }
      return null;
   }

   /**
    * The unchecked cast to T lets any Throwable escape without a throws clause; the method never
    * returns, and its RuntimeException return type lets callers write throw rethrow(t).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * A write-once memo cell holding either a linked value or the LinkageError from linking it.
    */
   private static final class CallLinkage {

      /**
       * Index 0, 2 and 3 hold the call sites of decodeString0, decodeString1 and decodeString2;
       * index 1 holds the string bootstrap handle and index 4 the handle used by
       * bootstrapCallSite.
       */
      private static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

      final Object value;

      final LinkageError error;

      private CallLinkage(Object value, LinkageError error) {
         
         this.value = value;

         this.error = error;

      }

      static CallLinkage keepCell(int cellIndex, Object value, LinkageError error) {
         
         // compareAndSet from null means the first thread to finish wins; a thread that loses the
         // race reads back and returns the winner's cell.
         cells.compareAndSet(cellIndex, null, new CallLinkage(value, error));
         
         return cells.get(cellIndex);

      }

      Object get() {
         // A stored error is thrown again on every call, so a failed link keeps failing the same
         // way instead of being retried.
         if (error != null) throw error;

         return value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals the requested type in arguments[2]; Errors pass through and anything else is
       * wrapped in BootstrapMethodError.
       */
      static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {

         try {
            
            Object made = bootstrap.invokeWithArguments(arguments);
            
            if ( !(made instanceof CallSite)) throw new ClassCastException();

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            
            return made;

         }catch (Error ex) { 
             
            throw ex;

         }catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes its
       * result through an identity handle for the type in arguments[2], so a result of the wrong
       * type fails and is wrapped in BootstrapMethodError.
       */
      static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
         
         try {
            
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
               
               throw new BootstrapMethodError();
            
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

         }catch (Error ex) {
            
            throw ex;

         }catch (Throwable ex) { 
            
            throw new BootstrapMethodError(ex);

         }
      }
      
      
      /**
       * A LinkageError cause is reused as is; otherwise the exception is mapped to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for any other reflective failure.
       */
      static LinkageError toLinkageError(ReflectiveOperationException ex) {
         
         if ((ex.getCause() instanceof LinkageError)) 
            
            return (LinkageError)ex.getCause();
         
         LinkageError inner = new IncompatibleClassChangeError(ex.getMessage());
         
         if (ex instanceof IllegalAccessException) inner = new IllegalAccessError(ex.getMessage());
         
         if (ex instanceof NoSuchMethodException) inner = new NoSuchMethodError(ex.getMessage());
         
         if (ex instanceof NoSuchFieldException) inner = new NoSuchFieldError(ex.getMessage());
         
         // The new error's cause is the original cause, or the exception itself when it has none.
         inner.initCause(ex.getCause() == null ? ex : ex.getCause());
         
         return inner;

      }

      /**
       * Like rethrow: the unchecked cast lets checked throwables leave callers that declare none.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable ex) throws T {

         @SuppressWarnings("unchecked")
         T cast = (T)ex;

         throw cast;

      }

   }

   /**
    * Looks up the static handle once, with the invokeSiteType shape, and caches it in cell 4; a
    * lookup failure is cached as a LinkageError and thrown again on every later call.
    */
   private static MethodHandle invokeBootstrapHandle() {

      CallLinkage linkage = CallLinkage.cells.get(4);

      if (linkage == null)
         try {

            MethodHandles.Lookup lookup = MethodHandles.lookup();

            MethodHandle handle = lookup.findStatic(MessageDialog.class, "", invokeSiteType());

            linkage = CallLinkage.keepCell(4, handle, null);

         }catch (ReflectiveOperationException ex) {

            linkage = CallLinkage.keepCell(4, null, CallLinkage.toLinkageError(ex));

         }catch (LinkageError error) {

            linkage = CallLinkage.keepCell(4, null, error);

         }
      
      return (MethodHandle)linkage.get();
   }
   
   /**
    * Matches invokeLinked's parameters; bootstrapCallSite binds the first four and the collector
    * supplies the Object[].
    */
   private static MethodType invokeSiteType() {

      @SuppressWarnings("cast")
      Class<?>[] cast = {
         MethodHandles.Lookup.class,
         MutableCallSite.class,
         String.class,
         MethodType.class,
         Object[].class,
      };

      return MethodType.methodType(Object.class, cast);
   }

   /**
    * Cell 0 links a call site once through bootstrapSite with type (int, long)String. invokeExact
    * needs exactly those static types, so changing the parameter or cast types gives
    * WrongMethodTypeException.
    */
   private static String decodeString0(int param0, long param1) {

      CallLinkage linkage = CallLinkage.cells.get(0);

      if (linkage == null)
         try {

            linkage = CallLinkage.keepCell(0, CallLinkage.bootstrapSite(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);

         }catch (LinkageError error) {

            linkage = CallLinkage.keepCell(0, null, error);

         }

         try {

             return (String)((CallSite)linkage.get()).getTarget().invokeExact(param0, param1);

          }catch (Throwable throwable) {

             // Throwables from the target leave unchanged through passThrough; only linking errors
             // are cached in the cell.
             throw CallLinkage.passThrough(throwable);

          }
   }

   /**
    * Cell 1 caches the bootstrap handle that all three decodeString sites share, so its lookup
    * runs once however many sites link.
    */
   private static MethodHandle stringBootstrapHandle() {

      CallLinkage linkage = CallLinkage.cells.get(1);

      if (linkage == null)
         try {

            MethodHandles.Lookup lookup = MethodHandles.lookup();

            MethodHandle handle = lookup.findStatic(MessageDialog.class, "", bootstrapType());

            linkage = CallLinkage.keepCell(1, handle, null);

         }catch (ReflectiveOperationException ex) {

            linkage = CallLinkage.keepCell(1, null, CallLinkage.toLinkageError(ex));

         }catch (LinkageError error) {

            linkage = CallLinkage.keepCell(1, null, error);

         }
      
      return (MethodHandle)linkage.get();
   }

   /**
    * This is the standard invokedynamic bootstrap shape (Lookup, String, MethodType) returning
    * CallSite, which bootstrapSite's argument list follows.
    */
   private static MethodType bootstrapType() {

      @SuppressWarnings("cast")
      Class<?>[] cast = {
         MethodHandles.Lookup.class,
         String.class,
         MethodType.class,
      };

      return MethodType.methodType(CallSite.class, cast);
   }

   /**
    * Must match the (int, long) arguments and String cast in each decodeString method for
    * invokeExact to succeed.
    */
   private static MethodType stringSiteType() {

      @SuppressWarnings("cast")
      Class<?>[] cast = {
         int.class,
         long.class,
      };

      return MethodType.methodType(String.class, cast);
   }

   /**
    * Same linking as decodeString0, but its call site is cached in cell 2.
    */
   private static String decodeString1(int param0, long param1) {

      CallLinkage linkage = CallLinkage.cells.get(2);

      if (linkage == null)
         try {

            linkage = CallLinkage.keepCell(2, CallLinkage.bootstrapSite(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);

         }catch (LinkageError error) {

            linkage = CallLinkage.keepCell(2, null, error);

         }

         try {

             return (String)((CallSite)linkage.get()).getTarget().invokeExact(param0, param1);

          }catch (Throwable throwable) {

             throw CallLinkage.passThrough(throwable);

          }
   }

   /**
    * Same linking as decodeString0, but its call site is cached in cell 3.
    */
   private static String decodeString2(int param0, long param1) {

      CallLinkage linkage = CallLinkage.cells.get(3);

      if (linkage == null)
         try {

            linkage = CallLinkage.keepCell(3, CallLinkage.bootstrapSite(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);

         }catch (LinkageError error) {

            linkage = CallLinkage.keepCell(3, null, error);

         }

         try {

             return (String)((CallSite)linkage.get()).getTarget().invokeExact(param0, param1);

          }catch (Throwable throwable) {

             throw CallLinkage.passThrough(throwable);

          }
   }
}
