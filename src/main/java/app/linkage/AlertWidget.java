/*
 * Draws a timed alert panel with a title, body text, a line rendered by the owner and a shrinking
 * progress bar, and resolves strings and members at run time through method-handle call sites.
 * setDuration stamps an expiry time, and getRemainingFraction turns it into a 0–1 share that
 * setLocation uses to size the bar and to call reset once it reaches zero. The label text comes
 * from lookupString, which links one call site, stores it in the shared Linkage cells and invokes
 * it with an index and a packed key. Packed keys pick a slot in symbolCache/symbolNames.
 * decodeSlot unmasks that slot's text, and resolveClass, resolveField and resolveMethod turn it
 * into reflective members that resolveHandle converts into handles for the call sites built by
 * bootstrap.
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

public class AlertWidget extends Widget4 {

    /**
     * Length of the display window in milliseconds; it is the divisor in getRemainingFraction.
     */
    private long duration;
    /**
     * Wall-clock millisecond time at which the remaining fraction reaches zero; setDuration sets
     * it.
     */
    private long expiresAt;
    private Palette2 animation;

    public AlertWidget(MessageType clientDisplay, String s, WidgetLocation position, double xOffset, double zOffset, long duration) {
        super(clientDisplay, s, position, xOffset, zOffset);
        this.animation = new Palette2();
        this.duration = duration;
        // Calling setDuration here starts the countdown at construction time, so expiresAt is set
        // before the first render.
        this.setDuration(duration);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only once the scale value reaches 1.0; any value below that, such as 0.99,
        // reports false.
        return this.getScale() >= 1.0;
    }

    @Override
    public void setLocation(double x, double y) {
        // A factor of 1.0 makes both glScalef calls identity scales: 1 then 1/1 = 1 leaves the
        // matrix unchanged, while the push/undo pairing stays in place.
        float ctd = 1.0F;
        // Records whether GL capability 3042 was on before drawing, so it can be turned back on
        // afterwards.
        boolean blend2 = GL11.glIsEnabled(3042);
        float ctd2 = 1.0f / ctd;
        GL11.glScalef(ctd, ctd, ctd);
        // Shifts the panel right by the scale value plus 3; for example, with x = 10 and a scale
        // of 1.0, drawing starts at 14.
        x = x + this.getScale() + 3.0;
        y += this.getFraction0();
        final double widgetWidth = this.getDistance();
        final Color color = this.getColor();
        final Color background = new Color(-1879048192, true);
        RenderUtil.drawDefaultShadowRect(x, y, widgetWidth, this.getMass(), background, true, 3.0f, 1.0f);
        RenderUtil.drawText(color, (float)x - 4.0f, (float)y - 6.0f, this.getTitle(), 1.0f, true);
        if (this.getModel().equals(MessageType.ALERT)) {
            RenderUtil.drawText(color, (float)x - 2.0f, (float)y, lookupString(3877, 320402672481060L), 0.65f, false);
        }
        AppController2.instance.getFontManager().getFont(0.9, true).drawString(this.getText(), x + 23.0, y + 8.0, this.getModel().equals(MessageType.ALERT) ? new Color(this.getModel().getColor()) : this.animation.lightGrayAlt);
        this.getOwner().render(x + 23.0, y + 21.0);
        // The fraction is clamped to the range 0 to 1, so with a 4000 ms duration and 1000 ms
        // elapsed it is 0.75.
        final double fraction = this.getRemainingFraction();
        if (fraction < 100.0) {
            // The bar width is the panel width times the fraction, minus 1; at the minimum width
            // of 134 and a fraction of 0.5 it is 66.
            RenderUtil.drawDefaultShadowRect(x + 1.0, y + this.getMass() - 1.0, widgetWidth * fraction - 1.0, 0.5, new Color(this.getModel().getColor()), false, 1.0f, 1.0f);
        }
        // Once the countdown runs out, reset is called on every later frame while the fraction
        // stays at 0.
        if (fraction <= 0.0) {
            this.reset();
        }
        // Undoes the earlier scale and resets the colour to opaque white, so later drawing does
        // not pick up this widget's tint.
        GL11.glScalef(ctd2, ctd2, ctd2);
        GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        if (blend2) {
            GL11.glEnable(3042);
        }

    }

    @Override
    public void reset() {
        // Resetting only sets the rotation value to 5.0; neither the expiry time nor the duration
        // changes.
        this.setRotation(5.0);
    }

    @Override
    public void setSize(double width, double height) {
        // The requested width and height are ignored, and any resize only triggers reset.
        this.reset();
    }

    @Override
    public double getDistance() {
        // Enforces a base width of 100 and then adds 34 of padding; a base of 80 gives 134, and a
        // base of 150 gives 184.
        return Math.max(100.0, super.getDistance()) + 16.0 + 18.0;
    }

    @Override
    public double getMass() {
        return super.getMass();
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Measured from the current time, so calling this again restarts the countdown instead of
        // extending the old one.
        this.expiresAt = System.currentTimeMillis() + duration;
    }

    public double getRemainingFraction() {
        // Computes the remaining milliseconds divided by the duration, clamped to 0–1. Before
        // expiry it falls linearly, and after expiry the negative difference clamps to 0.
        return Math.max(Math.min((this.expiresAt - System.currentTimeMillis()) / (double)this.duration, 1.0), 0.0);
    }

/**
 * Holds the result of a one-time link step, either a value or the LinkageError that stopped it, so
 * later calls see the same outcome.
 */
private static final class Linkage {
    /**
     * Three shared cells: cell 0 holds the handle from resolveBootstrap0, cell 1 the call site
     * used by lookupString, and cell 2 the handle from resolveBootstrap1.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    private static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet from null means the first thread to store a result wins; a racing thread
        // gets that stored result back instead of its own.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
    }

    private Object get() {
        if (this.error != null) {
            // A stored error is thrown again on every access, so a failed link fails the same way
            // each time instead of being retried.
            throw this.error;
        }
        return this.value;
    }

    private static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    private static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object site = bootstrap.invokeWithArguments(args);
            // Checks that the bootstrap result is a CallSite and that its target type equals the
            // requested MethodType in args[2], before the caller casts it.
            if (!(site instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)site).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return site;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    private static LinkageError failure(ReflectiveOperationException e) {
        // A LinkageError cause is returned unwrapped. Otherwise the reflective exception type
        // picks the matching error, IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
        // falling back to IncompatibleClassChangeError.
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
        }
        LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            linkage = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            linkage = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            linkage = new NoSuchFieldError(e.getMessage());
        }
        linkage.initCause(e.getCause() == null ? e : e.getCause());
        return linkage;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable, checked or not, propagates
     * without a throws clause; the return type only lets callers write "throw pass(...)".
     */
    private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T)throwable;
    }
}

/**
 * Parallel five-slot tables: a String entry in symbolCache marks a slot as unresolved, and it is
 * replaced by the Class, Field or Method once resolved; symbolNames holds each slot's unmasked
 * text.
 */
private static final Object[] symbolCache = new Object[5];
private static final String[] symbolNames = new String[5];

private static String lookupString(final int index, final long nonce0) {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null) {
    try {
    // Links once, through the bootstrap handle, with the type (int,long)String. invokeExact below
    // requires exactly that type, so the String cast and the int and long arguments must stay as
    // they are.
    cell = Linkage.keep(1, Linkage.site(resolveBootstrap1(), MethodHandles.lookup(), "", lookupStringType()), null);
    } catch (LinkageError error) {
    cell = Linkage.keep(1, null, error);
    }
    }
    try {
    return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce0);
    } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
    }
}
private static MethodHandle resolveBootstrap1() {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null) {
    try {
    // Looks up a static method of this class whose type matches bootstrapType1,
    // (Lookup,String,MethodType)CallSite, the same shape as bootstrap.
    cell = Linkage.keep(2, MethodHandles.lookup().findStatic(AlertWidget.class, "", bootstrapType1()), null);
    } catch (ReflectiveOperationException error) {
    cell = Linkage.keep(2, null, Linkage.failure(error));
    } catch (LinkageError error) {
    cell = Linkage.keep(2, null, error);
    }
    }
    return (MethodHandle) cell.get();
}

private static MethodHandle resolveBootstrap0() {
    Linkage cell = Linkage.cells.get(0);
    if (cell == null) {
    try {
    // Looks up a static method of this class whose type is bootstrapType0, the shape bootstrap
    // binds and adapts into each new call site.
    cell = Linkage.keep(0, MethodHandles.lookup().findStatic(AlertWidget.class, "", bootstrapType0()), null);
    } catch (ReflectiveOperationException error) {
    cell = Linkage.keep(0, null, Linkage.failure(error));
    } catch (LinkageError error) {
    cell = Linkage.keep(0, null, error);
    }
    }
    return (MethodHandle) cell.get();
}
static { initSymbols(); }
private static void initSymbols() {
  symbolCache[0] = "" ;
  // Slot 1 starts out as a resolved Class rather than a String, so resolveClass returns int.class
  // for it without any Class.forName call.
  symbolCache[1] = int.class ;
  symbolNames[1] = "java/lang/Integer" ;
  symbolCache[2] = "" ;
  symbolCache[3] = "" ;
  symbolCache[4] = "" ;
}
private static Class resolveClass(long nonce0) {
    int slot = decodeSlot (nonce0) ;
    Object cached = symbolCache[slot] ;
    try {
    if ( cached instanceof String) {
    // The name passed to Class.forName comes from decodeSlot, which must have filled symbolNames
    // for this slot before this line runs.
    Class c = Class.forName(symbolNames[slot]);
    symbolCache[slot] = c ;
    return c ;
    }
    } catch (Exception e) {
    throw new RuntimeException(e.toString());
    }
    return (Class)cached ;
}
// Unmasks the symbol text of the slot encoded in the packed key and returns the slot index.
private static int decodeSlot(long packed) {
  // The top 18 bits of the key give the slot, which must be below 5, or the array access throws.
  int slot = (int)( packed >>> 46 ) ;
  String decoded = symbolNames[slot] ;
  if ( decoded != null) return slot ;
  Object cached = symbolCache[slot] ;
  // A slot is unmasked at most once: text that is already decoded, or a slot already resolved to a
  // member, returns immediately.
  if ( !(cached instanceof String) ) return slot ;
  String raw = (String) cached ;
  int base ;
  // Bits 42–47 select a base offset from the fixed table below.
  switch( (int)( ( packed >>> 42 ) & 63 ) ) {
    case 0: base = 6 ; break ;
    case 1: base = 52 ; break ;
    case 2: base = 55 ; break ;
    case 3: base = 21 ; break ;
    case 4: base = 31 ; break ;
    case 5: base = 14 ; break ;
    case 6: base = 38 ; break ;
    case 7: base = 49 ; break ;
    case 8: base = 60 ; break ;
    case 9: base = 16 ; break ;
    case 10: base = 13 ; break ;
    case 11: base = 29 ; break ;
    case 12: base = 10 ; break ;
    case 13: base = 44 ; break ;
    case 14: base = 57 ; break ;
    case 15: base = 4 ; break ;
    case 16: base = 36 ; break ;
    case 17: base = 50 ; break ;
    case 18: base = 45 ; break ;
    case 19: base = 37 ; break ;
    case 20: base = 1 ; break ;
    case 21: base = 7 ; break ;
    case 22: base = 40 ; break ;
    case 23: base = 11 ; break ;
    case 24: base = 5 ; break ;
    case 25: base = 19 ; break ;
    case 26: base = 0 ; break ;
    case 27: base = 54 ; break ;
    case 28: base = 34 ; break ;
    case 29: base = 48 ; break ;
    case 30: base = 23 ; break ;
    case 31: base = 42 ; break ;
    case 32: base = 22 ; break ;
    case 33: base = 8 ; break ;
    case 34: base = 18 ; break ;
    case 35: base = 33 ; break ;
    case 36: base = 43 ; break ;
    case 37: base = 53 ; break ;
    case 38: base = 24 ; break ;
    case 39: base = 62 ; break ;
    case 40: base = 12 ; break ;
    case 41: base = 61 ; break ;
    case 42: base = 59 ; break ;
    case 43: base = 39 ; break ;
    case 44: base = 46 ; break ;
    case 45: base = 47 ; break ;
    case 46: base = 17 ; break ;
    case 47: base = 58 ; break ;
    case 48: base = 26 ; break ;
    case 49: base = 25 ; break ;
    case 50: base = 56 ; break ;
    case 51: base = 9 ; break ;
    case 52: base = 51 ; break ;
    case 53: base = 3 ; break ;
    case 54: base = 30 ; break ;
    case 55: base = 32 ; break ;
    case 56: base = 41 ; break ;
    case 57: base = 35 ; break ;
    case 58: base = 2 ; break ;
    case 59: base = 20 ; break ;
    case 60: base = 63 ; break ;
    case 61: base = 28 ; break ;
    case 62: base = 15 ; break ;
    default: base = 27 ; break ;
  }
  int[] key = new int[6] ;
  for ( int j = 0 ; j < 6 ; j++ ) {
    // Each of the six key values is a 7-bit group of the low 42 bits, minus the base, wrapped mod
    // 128. For example, a group of 10 with a base of 20 gives 118.
    int shift = (int)( (packed >>> ( (5 - j) * 7 ) ) & 127 ) ;
    int k2 = shift - base ;
    if ( k2 < 0 ) k2 += 128 ;
    key[j] = k2 ;
  }
  char[] dec = raw.toCharArray() ;
  for ( int i = 0 ; i < dec.length ; i++ ) {
    int k = key[ i % key.length ] ;
    // A zero key value ends the XOR pass, and any characters after that point are left unchanged.
    if ( k == 0 ) break ;
    dec[i] ^= k ;
  }
  symbolNames[(int)slot] = new String( dec ) ;
  return slot ;
}
private static Field resolveField(long nonce0) {
    int slot = decodeSlot (nonce0) ;
    Object cached = symbolCache[slot] ;
    if (cached instanceof String) {
    String data = symbolNames[slot] ;
    // The decoded text is split at char 8 into an owner-class key (base 36), a field name and a
    // type key (base 36), and each key is resolved through resolveClass.
    int end = data.indexOf(8) ;
    Class owner = resolveClass (Long.parseLong(data.substring (0, end), 36)) ;
    int start = end + 1 ;
    end = data.indexOf(8, start) ;
    String name = data.substring ( start, end ) ;
    Class type = resolveClass ( Long.parseLong( data.substring(end + 1) , 36 ) ) ;
    Class curr = owner ;
    Field f ;
    while (true) {
      // Searches the class chain from the owner upward, checking each class's declared fields and
      // then, depth-first, its interfaces. The match needs the exact name and the same type
      // object.
      f = findFieldIn ( curr , name , type ) ;
      if ( f != null ) break ;
      Class[] interfaces = curr.getInterfaces() ;
      if (interfaces != null) {
    int i = 0 ;
    while ( i < interfaces.length ) {
      f = findFieldInHierarchy ( interfaces[i], name, type ) ;
      if ( f != null ) {
        symbolCache[slot] = f ;
        return f ;
      }
      i++ ;
    }
      }
      if ( curr.getName().equals( "java.lang.Object" ) ) {
    StringBuffer sb = new StringBuffer() ;
    sb.append( "NoSuchFieldException in ") ;
    sb.append( owner.getName() ) ;
    sb.append( ' ' ) ;
    sb.append( type.getName() ) ;
    sb.append(' ' ) ;
    sb.append( name ) ;
    throw( new RuntimeException( sb.toString() )) ;
      }
      // A missing superclass falls back to the class resolved from a fixed key.
      curr = (curr=curr.getSuperclass()) != null ? curr : resolveClass( 278445033914871L );
    }
    symbolCache[slot] = f ;
    return f ;
    }
    return (Field)cached ;
}
private static Method resolveMethod(long nonce) {
    int slot = decodeSlot (nonce) ;
    Object cached = symbolCache[slot] ;
    if (cached instanceof String) {
    String data = symbolNames[slot] ;
    int end = data.indexOf(8) ;
    Class owner = resolveClass (Long.parseLong(data.substring (0, end), 36)) ;
    int start = end + 1 ;
    end = data.indexOf(8, start) ;
    String name = data.substring ( start, end ) ;
    // The do-while sets argc to one more than the number of separators after the one that ends the
    // name; argt keeps argc-1 slots for parameter types.
    int argc = -1 ;
    int i = end ;
    do {
      argc++ ;
      i++ ;
    } while (( i = data.indexOf( (char)8, i ) ) > -1);
    Class[] argt = new Class[ argc - 1 ] ;
    int docut = end + 1 ;
    // The last encoded type is the return type; the ones before it are the parameter types.
    Class returnType = null ;
    for ( i = 0 ; i < argc ; i++ ) {
      start = data.indexOf( 8, docut ) ;
      returnType = resolveClass ( Long.parseLong( data.substring(docut , start) , 36 ) ) ;
      if ( i < argt.length ) argt[i] = returnType ;
      docut = start + 1 ;
    }
    Class curr = owner ;
    Method m ;
    while (true) {
      // The superclass chain is searched first, using declared methods only, with the return type
      // and every parameter type matched by identity.
      m = findMethodIn (curr,name,returnType,argc - 1,argt) ;
      if ( m != null ) break ;
      if ( curr.getName().equals( "java.lang.Object" ) ) break ;
      if ( (curr = curr.getSuperclass()) == null ) {
        resolveClass( 278445033914871L ) ;
        break ;
      }
    }
    if ( m != null ) {
      symbolCache[slot] = m ;
      return m ;
    }
    curr = owner ;
    // Only if no class in the chain declares the method are the interfaces of each class searched,
    // depth-first; otherwise a RuntimeException names the full signature.
    while (true) {
      Class[] interfaces = curr.getInterfaces() ;
      if ( interfaces != null ) {
    for ( int i0 = 0 ; i0 < interfaces.length ; i0++ ) {
      m = findMethodInHierarchy (interfaces[i0],name,returnType,argc - 1,argt) ;
      if ( m != null ) {
        symbolCache[slot] = m ;
        return m ;
      }
    }
      }
      if ( curr.getName().equals( "java.lang.Object" ) ) break ;
      curr = (curr=curr.getSuperclass()) != null ? curr : resolveClass( 278445033914871L );
    }
    StringBuffer sb = new StringBuffer() ;
    sb.append( "NoSuchMethodException in ") ;
    sb.append( owner.getName() ) ;
    sb.append( ' ' ) ;
    sb.append( returnType.getName() ) ;
    sb.append(' ' ) ;
    sb.append( name ) ;
    sb.append( '(' ) ;
    i = 0 ;
    while ( i < argc - 1 ) {
      sb.append( argt[i].getName() );
      if ( ++i < argc - 1 ) sb.append(  ", " );
    }
    sb.append( ')' ) ;
    throw( new RuntimeException( sb.toString() )) ;
    }
    return (Method)cached ;
}
private static Field findFieldIn (Class schema,String name, Class type) {
    Field[] fields = schema.getDeclaredFields();
    int i = 0 ;
    Field f ;
    while ( i < fields.length ) {
      f = fields[i] ;
      // Only fields declared directly on schema are checked, and an inherited field with the same
      // name and type is not found here.
      if ( f.getName().equals(name) && f.getType() == type ) return f ;
      i++ ;
    }
    return null;
}
private static Field findFieldInHierarchy(Class schema, String name, Class type) {
    Field f = findFieldIn ( schema, name, type ) ;
    if ( f != null ) return f ;
    Class[] c = schema.getInterfaces() ;
    if ( c != null ) {
      for ( int i = 0 ; i < c.length ; i++ ) {
    // Recurses through superinterfaces in declaration order and returns the first match.
    if ( (f = findFieldInHierarchy (c[i],name,type)) != null ) return f ;
      }
    }
    return null ;
}
private static Method findMethodIn (Class schema,String name,Class r,int pc,Class[] pt) {
    Method[] methods = schema.getDeclaredMethods() ;
    int i = 0 ;
    Method m ;
    Class[] c ;
    int j ;
    while ( i < methods.length ) {
      m = methods[i] ;
      if ( m.getName().equals(name) && m.getReturnType() == r ) {
    c = m.getParameterTypes() ;
    // The parameter count must match exactly before the types are compared one by one; j reaches
    // pc only if every type is identical.
    if ( c.length == pc ) {
      j = 0 ;
      while ( j < pc ) {
        if ( c[j] != pt[j] ) break ;
        j++ ;
      }
      if ( j == pc ) return m ;
    }
      }
      i++ ;
    }
    return null ;
}
private static Method findMethodInHierarchy(Class schema, String name, Class r, int pc, Class[] pt) {
    Method m = findMethodIn ( schema, name, r, pc, pt ) ;
    if ( m != null ) return m ;
    Class[] c = schema.getInterfaces() ;
    if ( c != null ) {
      for ( int i = 0 ; i < c.length ; i++ ) {
    if ((m=(findMethodInHierarchy(c[i],name,r,pc,pt))) != null) return m ;
      }
    }
    return null ;
}
private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // The call site starts with a handle that, on its first call, links the real member and
    // replaces itself, so later calls go straight to that member.
    MutableCallSite callSite = new MutableCallSite(type) ;
    try {
      MethodHandle target = resolveBootstrap0() ;
      // asCollector packs every call argument into an Object[], and insertArguments then prebinds
      // the lookup, the site, the name and the type. This leaves a handle shaped like the call
      // site for explicitCastArguments to adapt.
      target = target.asCollector (
            Object[].class , type.parameterCount()
         ) ;
      target = MethodHandles.insertArguments (
            target, 0, lookup, callSite, name, type
         ) ;
      callSite.setTarget(
            MethodHandles.explicitCastArguments (
               target , type
               )
            ) ;
    } catch (Exception err) {
      throw new RuntimeException( "" +
      " : " +
      name + " : " +  type.toString(), err ) ;
    }
    return callSite;
}
private static Object bootstrapInvoke (MethodHandles.Lookup lookup, MutableCallSite site,
    String name, MethodType type, Object[] initData) {
    try {
    MethodHandle actual = resolveHandle (
            lookup,
            site,
            name,
            type,
            ((Long) initData[initData.length - 1]) .longValue ()
         ) ;
    // Sets the site's target before invoking, so this first call is the only one that goes through
    // resolution.
    site.setTarget( MethodHandles.explicitCastArguments (actual,type) );
    return actual.asSpreader (Object[].class, initData.length) .invoke (initData) ;
    } catch (Throwable e) {
    throw rethrow (e) ;
    }
}
private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site,
    String name, MethodType type, long nonce0) {
    char c = name.charAt (0) ;
    Class curr = null ;
    Field f = null ;
    Method m = null ;
    try {
    MethodHandle target ;
    if ( c == 't' || c == '\u00ec' || c == '\u00e6' || c == 'o' ) {
    f = resolveField (nonce0) ;
    curr = f.getDeclaringClass();
    name = f.getName () ;
    Class t = f.getType () ;
    switch ( c )    {
    case 't':
    target = lookup.findGetter (curr, name, t) ;
    break ;
    case '\u00ec':
    target = lookup.findSetter (curr, name, t) ;
    break ;
    case '\u00e6':
    target = lookup.findStaticGetter (curr, name, t) ;
    break ;
    default:
    target = lookup.findStaticSetter (curr, name, t) ;
    }
    } else {
    m = resolveMethod (nonce0) ;
    curr = m.getDeclaringClass();
    name = m.getName () ;
    MethodType t = MethodType.methodType (
                  m.getReturnType () , m.getParameterTypes ()
               ) ;
    switch ( c )    {
    case 'h':
    target = lookup.findVirtual (curr, name, t) ;
    break ;
    case 'X':
    target = lookup.findStatic (curr, name, t) ;
    break ;
    default:
    target = lookup.findSpecial (curr, name, t, curr) ;
    }
    }
    // Appends an ignored long parameter so the handle accepts the trailing key; for example, a
    // getter of type (Owner)T becomes (Owner,long)T for a two-parameter call site.
    target = MethodHandles.dropArguments ( target, type.parameterCount() - 1,  long.class ) ;
    return target ;
    } catch ( Exception err ) {
    StringBuilder sb = new StringBuilder() ;
    sb.append( err.getClass().getName() ) ;
    sb.append( " : " ) ;
    sb.append( f != null ? f.toString() : m != null ? m.toString() : " null " ) ;
    sb.append( " : " ) ;
    sb.append( err.toString() ) ;
    throw( new RuntimeException( sb.toString() )) ;
    }
}
/**
 * Uses the same erased-cast rethrow as Linkage.pass, letting bootstrapInvoke pass on any Throwable
 * unchanged.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t)  throws T {
  throw (T) t;
}

/**
 * Matches the parameters of bootstrapInvoke; bootstrap prebinds the first four, leaving the
 * Object[] for the collected call arguments.
 */
private static MethodType bootstrapType0() {
    Class<?>[] r = new Class<?>[] { MethodHandles.Lookup.class,
        MutableCallSite.class, String.class, MethodType.class,
        Object[].class } ;
    return MethodType.methodType ( Object.class, r ) ;
}

private static MethodType bootstrapType1() {
    Class<?>[] r = new Class<?>[] { MethodHandles.Lookup.class,
        String.class, MethodType.class } ;
    return MethodType.methodType ( CallSite.class, r ) ;
}

/**
 * The exact call type used by lookupString, an int index and a long key returning a String.
 */
private static MethodType lookupStringType() {
    Class<?>[] r = new Class<?>[] { int.class,
        long.class } ;
    return MethodType.methodType ( String.class, r ) ;
}
}
