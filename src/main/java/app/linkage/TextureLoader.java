package app.linkage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.imageio.ImageIO;

public class TextureLoader
  implements StreamDecoder
{
  private static final ColorModel rgbaModel;
  private static final ColorModel grayModel;
  private int bitsPerPixel;
  private int height;
  private int width;
  private int textureWidth;
  private int textureHeight;
  private boolean padEdges = true;
  
  @Override
public int getWidth()
  {
    return this.textureWidth;
  }
  
  @Override
public int getHeight()
  {
    return this.textureHeight;
  }
  
  @Override
public int getStride()
  {
    return this.width;
  }
  
public ByteBuffer toBuffer(BufferedImage texImage, boolean inverted, boolean forceAlpha, int[] transparent)
  {
    // texture sizes are rounded up to powers of two
    int texWidth = 2;
    int texHeight = 2;
    while (texWidth < texImage.getWidth()) {
      texWidth *= 2;
    }
    while (texHeight < texImage.getHeight()) {
      texHeight *= 2;
    }
    this.width = texImage.getWidth();
    this.height = texImage.getHeight();
    this.textureHeight = texHeight;
    this.textureWidth = texWidth;
    boolean hasAlpha = (texImage.getColorModel().hasAlpha()) || (forceAlpha);
    
    BufferedImage image = null;
    if (hasAlpha)
    {
      this.bitsPerPixel = 32;
      
      WritableRaster raster = Raster.createInterleavedRaster(0, texWidth, texHeight, 4, null);
      image = new BufferedImage(rgbaModel, raster, false, new Hashtable());
    }
    else
    {
      this.bitsPerPixel = 24;
      
      WritableRaster raster = Raster.createInterleavedRaster(0, texWidth, texHeight, 3, null);
      image = new BufferedImage(grayModel, raster, false, new Hashtable());
    }
    Graphics2D g = (Graphics2D)image.getGraphics();
    if (hasAlpha)
    {
      g.setColor(new Color(0.0F, 0.0F, 0.0F, 0.0F));
      g.fillRect(0, 0, texWidth, texHeight);
    }
    if (inverted)
    {
      g.scale(1.0D, -1.0D);
      g.drawImage(texImage, 0, -this.height, null);
    }
    else
    {
      g.drawImage(texImage, 0, 0, null);
    }
    // copy the border rows and columns into the unused area of the texture
    if (this.padEdges)
    {
      if (this.height < texHeight - 1)
      {
        drawPadded(image, 0, 0, this.width, 1, 0, texHeight - 1);
        drawPadded(image, 0, this.height - 1, this.width, 1, 0, 1);
      }
      if (this.width < texWidth - 1)
      {
        drawPadded(image, 0, 0, 1, this.height, texWidth - 1, 0);
        drawPadded(image, this.width - 1, 0, 1, this.height, 1, 0);
      }
    }
    byte[] data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
    
    // pixels matching the transparent colour get a zero alpha
    if (transparent != null)
    {
      for (int i = 0; i < data.length; i += 4)
      {
        boolean match = true;
        for (int comp = 0; comp < 3; comp++) {
          if ((data[(i + comp)] < 0 ? 256 + data[(i + comp)] : data[(i + comp)]) != transparent[comp]) {
            match = false;
          }
        }
        if (match) {
          data[(i + 3)] = 0;
        }
      }
    }
    ByteBuffer imageBuffer = ByteBuffer.allocateDirect(data.length);
    imageBuffer.order(ByteOrder.nativeOrder());
    imageBuffer.put(data, 0, data.length);
    imageBuffer.flip();
    
    g.dispose();
    
    return imageBuffer;
  }
  
  @Override
public ByteBuffer decode(InputStream in, boolean inverted, boolean forceAlpha, int[] transparent)
    throws IOException
  {
    if (transparent != null) {
      forceAlpha = true;
    }
    return toBuffer(ImageIO.read(in), inverted, forceAlpha, transparent);
  }
  
  @Override
public int getDepth()
  {
    return this.height;
  }
  
  private void drawPadded(BufferedImage image, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY)
  {
    Graphics2D g = (Graphics2D)image.getGraphics();
    g.drawImage(image.getSubimage(srcX, srcY, srcWidth, srcHeight), srcX + destX, srcY + destY, null);
  }
  
  @Override
public ByteBuffer readBuffer(InputStream in) throws IOException
  {
    return decodePartial(in, true, null);
  }
  
  @Override
public ByteBuffer getPixels()
  {
    throw new RuntimeException(linkSite(396, 334539437168161L));
  }
  
  @Override
public int getChannels()
  {
    return this.bitsPerPixel;
  }
  
  @Override
public ByteBuffer decodePartial(InputStream in, boolean inverted, int[] transparent)
    throws IOException
  {
    return decode(in, inverted, false, transparent);
  }
  
  @Override
public void setAllowPartial(boolean partial)
  {
    this.padEdges = partial;
  }
  
  private static final Object[] cache = new Object[5];
  private static final String[] names = new String[5];
  
  static {
    initTables();
    rgbaModel = new ComponentColorModel(ColorSpace.getInstance(1000), new int[] { 8, 8, 8, 8 }, true, false, 3, 0);
    grayModel = new ComponentColorModel(ColorSpace.getInstance(1000), new int[] { 8, 8, 8 }, false, false, 1, 0);
  }
  
  // decodes the table entry selected by the key and returns its index
private static int decodeString(long argument)
  {
    int index = (int)(argument >>> 46);
    if (names[index] != null) {
      return index;
    }
    Object obj = cache[index];
    if (!(obj instanceof String)) {
      return index;
    }
    String string = (String)obj;
    int shift = (int)(argument >>> 42 & 0x3F);
    int start; switch (shift) {
    case 0:  start = 30; break;
    case 1:  start = 44; break;
    case 2:  start = 16; break;
    case 3:  start = 21; break;
    case 4:  start = 40; break;
    case 5:  start = 41; break;
    case 6:  start = 13; break;
    case 7:  start = 9; break;
    case 8:  start = 37; break;
    case 9:  start = 63; break;
    case 10:  start = 22; break;
    case 11:  start = 35; break;
    case 12:  start = 49; break;
    case 13:  start = 57; break;
    case 14:  start = 50; break;
    case 15:  start = 25; break;
    case 16:  start = 33; break;
    case 17:  start = 14; break;
    case 18:  start = 6; break;
    case 19:  start = 34; break;
    case 20:  start = 62; break;
    case 21:  start = 43; break;
    case 22:  start = 1; break;
    case 23:  start = 0; break;
    case 24:  start = 42; break;
    case 25:  start = 48; break;
    case 26:  start = 54; break;
    case 27:  start = 31; break;
    case 28:  start = 8; break;
    case 29:  start = 61; break;
    case 30:  start = 7; break;
    case 31:  start = 24; break;
    case 32:  start = 59; break;
    case 33:  start = 19; break;
    case 34:  start = 56; break;
    case 35:  start = 46; break;
    case 36:  start = 2; break;
    case 37:  start = 60; break;
    case 38:  start = 26; break;
    case 39:  start = 58; break;
    case 40:  start = 32; break;
    case 41:  start = 47; break;
    case 42:  start = 12; break;
    case 43:  start = 15; break;
    case 44:  start = 18; break;
    case 45:  start = 29; break;
    case 46:  start = 5; break;
    case 47:  start = 52; break;
    case 48:  start = 3; break;
    case 49:  start = 28; break;
    case 50:  start = 36; break;
    case 51:  start = 38; break;
    case 52:  start = 11; break;
    case 53:  start = 23; break;
    case 54:  start = 10; break;
    case 55:  start = 4; break;
    case 56:  start = 27; break;
    case 57:  start = 20; break;
    case 58:  start = 39; break;
    case 59:  start = 55; break;
    case 60:  start = 17; break;
    case 61:  start = 53; break;
    case 62:  start = 45; break;
    default:  start = 51;
    }
    shift = start;
    int[] keys = new int[6];
    for (int i = 0; i < 6; i++) {
      int x = (int)(argument >>> 7 * (5 - i) & 0x7F) - shift;
      if (x < 0) {
        x += 128;
      }
      keys[i] = x;
    }
    char[] data = string.toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key = keys[(i % keys.length)];
      if (key == 0) {
        break;
      }
      data[i] = (char)(data[i] ^ key);
    }
    names[index] = new String(data);
    return index;
  }
  
  private static void initTables() {
    Object[] localCache = cache;
    localCache[0] = "";
    localCache[1] = Integer.TYPE;
    names[1] = "java/lang/Integer";
    localCache[2] = "";
    localCache[3] = "";
    localCache[4] = "";
  }
  
  private static String linkSite(int callsiteIndex, long key) {
    CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(0, CallSiteLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", linkType()), null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String)((CallSite)site.get()).getTarget().invokeExact(callsiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }
  
  private static MethodHandle siteBootstrap() {
    CallSiteLinkage bootstrap = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
    if (bootstrap == null) {
      try {
        bootstrap = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextureLoader.class, "", siteBootstrapType()), null);
      } catch (ReflectiveOperationException reflective) {
        bootstrap = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflective));
      } catch (LinkageError error) {
        bootstrap = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)bootstrap.get();
  }
  
  // links a call site whose target resolves the real member on first use
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      MethodHandle bootstrap = linkBootstrap();
      Object[] linkage = { caller, site, name, type };
      MethodHandle target = bootstrap.asCollector(Object[].class, type.parameterCount());
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(target, 0, linkage), type));
      return site;
    } catch (Exception error) {
      StringBuilder message = new StringBuilder();
      message.append("");
      message.append(" : ").append(name).append(" : ").append(type.toString());
      throw new RuntimeException(message.toString(), error);
    }
  }
  
  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] argument) {
    try {
      MethodHandle method = createHandle(caller, site, name, type, ((Long)argument[argument.length - 1]).longValue());
      site.setTarget(MethodHandles.explicitCastArguments(method, type));
      return method.asSpreader(Object[].class, argument.length).invoke(argument);
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }
  
  private static Field resolveField(long argument) {
    int j = decodeString(argument);
    Object requestedName = cache[j];
    if ((requestedName instanceof String)) {
      String header = names[j];
      int tail = header.indexOf('\b');
      Class typeA = resolveClass(Long.parseLong(header.substring(0, tail), 36));
      
      tail++;
      int max = header.indexOf('\b', tail);
      String nameA = header.substring(tail, max);
      max++;
      Class typeB = resolveClass(Long.parseLong(header.substring(max), 36));
      
      Class curFC = typeA;
      while (true)
      {
        Field targetFC = findDeclaredField(curFC, nameA, typeB);
        if (targetFC != null) {
          cache[j] = targetFC;
          return targetFC;
        }
        Class[] interfaceList = curFC.getInterfaces();
        if (interfaceList != null) {
          for (int k = 0; k < interfaceList.length; k++) {
            Field fArr = findField(interfaceList[k], nameA, typeB);
            if (fArr != null)
            {
              cache[j] = fArr;
              return fArr;
            }
          }
        }
        if (curFC.getName().equals("java.lang.Object"))
        {
          StringBuffer msgn = new StringBuffer();
          msgn.append("NoSuchFieldException in ").append(typeA.getName()).append(' ').append(typeB.getName()).append(' ').append(nameA);
          throw new RuntimeException(msgn.toString());
        }
        curFC = curFC.getSuperclass();
        if (curFC == null) {
          curFC = resolveClass(218704717609669L);
        }
      }
    }
    return (Field)requestedName;
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  private static MethodType linkType() {
    Class<?>[] signature = { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, signature);
  }
  
  private static MethodHandle linkBootstrap() {
    CallSiteLinkage bootstrap = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
    if (bootstrap == null) {
      try {
        bootstrap = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TextureLoader.class, "", linkBootstrapType()), null);
      } catch (ReflectiveOperationException reflective) {
        bootstrap = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(reflective));
      } catch (LinkageError error) {
        bootstrap = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle)bootstrap.get();
  }
  
  private static MethodType linkBootstrapType() {
    Class<?>[] signature = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, signature);
  }
  
  private static Class resolveClass(long argument)
  {
    Object requestedName = null;
    int j = decodeString(argument);
    requestedName = cache[j];
    try {
      if ((requestedName instanceof String)) {
        Class result = Class.forName(names[j]);
        cache[j] = result;
        return result;
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class)requestedName;
  }
  
  private static Method resolveMethod(long argument)
  {
    int j = decodeString(argument);
    Object requestedName = cache[j];
    if ((requestedName instanceof String)) {
      String header = names[j];
      int tail = header.indexOf(8);
      Class cls = resolveClass(Long.parseLong(header.substring(0, tail), 36));
      
      tail++;
      int max = header.indexOf(8, tail);
      String methodName = header.substring(tail, max);
      // each parameter type and the return type is followed by a separator
      int numTypes = -1;
      int test = max;
      do {
        numTypes++;
        test++;
      } while ((test = header.indexOf(8, test)) > -1);
      Class[] methodArgs = new Class[numTypes - 1];
      Class methodReturn = null;
      test = max + 1;
      for (int count = 0; count < numTypes; count++) {
        int top = header.indexOf(8, test);
        methodReturn = resolveClass(Long.parseLong(header.substring(test, top), 36));
        if (count < methodArgs.length) {
          methodArgs[count] = methodReturn;
        }
        test = top + 1;
      }
      Class curFC = cls;
      while (true)
      {
        Method targetFC = findDeclaredMethod(curFC, methodName, methodReturn, methodArgs.length, methodArgs);
        if (targetFC != null) {
          cache[j] = targetFC;
          return targetFC;
        }
        if (curFC.getName().equals("java.lang.Object")) break;
        curFC = curFC.getSuperclass();
        if (curFC == null) {
          resolveClass(218704717609669L);
          break;
        }
      }
      
      curFC = cls;
      while (true)
      {
        Class[] interfaceList = curFC.getInterfaces();
        if (interfaceList != null) {
          for (int k = 0; k < interfaceList.length; k++) {
            Method fArr = findMethod(interfaceList[k], methodName, methodReturn, methodArgs.length, methodArgs);
            if (fArr != null)
            {
              cache[j] = fArr;
              return fArr;
            }
          }
        }
        if (curFC.getName().equals("java.lang.Object")) break;
        curFC = curFC.getSuperclass();
        if (curFC == null)
          curFC = resolveClass(218704717609669L);
      }
      
      StringBuffer msgn = new StringBuffer();
      msgn.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(methodReturn.getName()).append(' ').append(methodName).append('(');
      for (int param = 0; param < methodArgs.length; param++) {
        msgn.append(methodArgs[param].getName());
        if (param + 1 < methodArgs.length) {
          msgn.append(", ");
        }
      }
      msgn.append(')');
      throw new RuntimeException(msgn.toString());
    }

	return (Method)requestedName;
  }
  
  private static MethodType siteBootstrapType() {
    Class<?>[] signature = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, signature);
  }
  
  private static Field findDeclaredField(Class classToSearchFC, String fieldname, Class fieldtype) {
    Field[] fields;
    int j = (fields = classToSearchFC.getDeclaredFields()).length; for (int i = 0; i < j; i++) { Field f = fields[i];
      if ((f.getName().equals(fieldname)) && (f.getType() == fieldtype)) {
        return f;
      }
    }
    return null;
  }
  
  private static Field findField(Class classToSearchFC, String fieldname, Class fieldtype) {
    Field result = findDeclaredField(classToSearchFC, fieldname, fieldtype);
    if (result != null) {
      return result;
    }
    Class[] interfaceList = classToSearchFC.getInterfaces();
    if (interfaceList != null)
      for (int k = 0; k < interfaceList.length; k++) {
        Field fArr = findField(interfaceList[k], fieldname, fieldtype);
        if (fArr != null) {
          result = fArr;
          break;
        }
      }
    return result;
  }
  
  private static Method findDeclaredMethod(Class classToSearchFC, String methodName, Class methodReturnType, int numParams, Class[] methodParams) {
    Method[] methods;
    int j = (methods = classToSearchFC.getDeclaredMethods()).length; for (int i = 0; i < j; i++) { Method m = methods[i];
      if ((m.getName().equals(methodName)) && (m.getReturnType() == methodReturnType)) {
        Class[] mParams = m.getParameterTypes();
        if (mParams.length == numParams) {
          int p = 0;
          while (p < numParams && mParams[p] == methodParams[p]) {
            p++;
          }
          if (p >= numParams) {
            return m;
          }
        }
      }
    }
    return null;
  }
  
  private static Method findMethod(Class classToSearchFC, String methodName, Class methodReturnType, int numParams, Class[] methodParams) {
    Method result = findDeclaredMethod(classToSearchFC, methodName, methodReturnType, numParams, methodParams);
    if (result != null) {
      return result;
    }
    Class[] interfaceList = classToSearchFC.getInterfaces();
    if (interfaceList != null)
      for (int k = 0; k < interfaceList.length; k++) {
        Method fArr = findMethod(interfaceList[k], methodName, methodReturnType, numParams, methodParams);
        if (fArr != null) {
          result = fArr;
          break;
        }
      }
    return result;
  }
  
  // the first character of the name selects field access or the kind of invocation
  private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
    char invokeType = name.charAt(0);
    
    MethodHandle out = null;
    Field argumentField = null;
    Method argumentMethod = null;
    try {
      if ((invokeType == 'H') || (invokeType == 'J') || (invokeType == 'F') || (invokeType == 'j')) {
        argumentField = resolveField(key);
        Class fClass = argumentField.getDeclaringClass();
        String fName = argumentField.getName();
        Class fType = argumentField.getType();
        if (invokeType == 'H') {
          out = caller.findGetter(fClass, fName, fType);
        } else if (invokeType == 'J') {
          out = caller.findSetter(fClass, fName, fType);
        } else if (invokeType == 'F') {
          out = caller.findStaticGetter(fClass, fName, fType);
        } else {
          out = caller.findStaticSetter(fClass, fName, fType);
        }
      } else
      {
        argumentMethod = resolveMethod(key);
        Class mClass = argumentMethod.getDeclaringClass();
        String mName = argumentMethod.getName();
        MethodType mType = MethodType.methodType(argumentMethod.getReturnType(), argumentMethod.getParameterTypes());
        if (invokeType == 192) {
          out = caller.findVirtual(mClass, mName, mType);
        } else if (invokeType == 'f') {
          out = caller.findStatic(mClass, mName, mType);
        } else {
          out = caller.findSpecial(mClass, mName, mType, mClass);
        }
      }
      
      out = MethodHandles.dropArguments(out, type.parameterCount() - 1, new Class[] { Long.TYPE });
      return out;
    } catch (Exception e) {
      StringBuilder msg = new StringBuilder();
      msg.append(e.getClass().getName()).append(" : ");
      msg.append(argumentField != null ? argumentField.toString() : argumentMethod != null ? argumentMethod.toString() : " null ");
      msg.append(" : ").append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }
  
  private static final class CallSiteLinkage
  {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
    final Object value;
    final LinkageError error;
    
    CallSiteLinkage(Object value, LinkageError error) { this.value = value;
      this.error = error; }
    
    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return (CallSiteLinkage)cells.get(index);
    }
    
    Object get() { if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      }
      catch (Error hard) {
        throw hard;
      }
      catch (Throwable any) {
        throw new BootstrapMethodError(any); }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object value = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class)arguments[2]).invoke(value);
      }
      catch (Error hard) {
        throw hard;
      }
      catch (Throwable any) {
        throw new BootstrapMethodError(any); }
    }
    
    static LinkageError failure(ReflectiveOperationException reflective) {
      if ((reflective.getCause() instanceof LinkageError)) {
        return (LinkageError)reflective.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
      if ((reflective instanceof IllegalAccessException)) {
        error = new IllegalAccessError(reflective.getMessage());
      }
      if ((reflective instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(reflective.getMessage());
      }
      if ((reflective instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(reflective.getMessage());
      }
      error.initCause((reflective.getCause() == null ? reflective : reflective.getCause()));
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable any) throws T {
      throw (T)any;
    }
  }
}
