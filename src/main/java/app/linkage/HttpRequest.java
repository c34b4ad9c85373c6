/*
 * Builds one HTTP request over HttpURLConnection and returns the body of a 200 response as text,
 * or parsed as a Gson JsonObject. The builder methods collect headers and a body. getConnection
 * calls connect only once, and connect copies the headers onto the connection at that point.
 * Several string constants come from linkString methods, each backed by a lazily created
 * MutableCallSite. The first call to such a site goes through a bootstrap step that resolves a
 * class, field or method from an encoded descriptor and rebinds the site. Results are memoized in
 * two static arrays indexed by slot.
 */
package app.linkage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HttpRequest {

  private final String url;
  private final String method;

  private String body;
  /**
   * Keys and values are turned into strings with toString only in connect. A repeated key replaces
   * the earlier value, and HashMap keeps no insertion order.
   */
  private Map<Object,Object> headers = new HashMap<>();
  /**
   * Stays null until connect runs. After that getConnection keeps returning the same instance, so
   * headers or a body set later do not reach an open connection.
   */
  private HttpURLConnection connection;

  public HttpRequest(String url, String method) {
    this.url = url;
    this.method = method;
  }

  public HttpURLConnection getConnection() throws IOException {
    if (connection == null) {
      connect();
    }
    return connection;
  }

  /**
   * Opens a new connection on each call and replaces the stored one. Output is enabled only when
   * the method equals, ignoring case, the string returned by linkString0.
   */
  public void connect() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    if (method.equalsIgnoreCase(linkString0(1303, 320734425419647L))) {
      connection.setDoOutput(true);
    }
    connection.setDoInput(true);
    connection.setInstanceFollowRedirects(true);
    connection.setUseCaches(false);
    // Both timeouts are 5000 ms. A stalled connect or read surfaces as an IOException, which
    // execute catches.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);

    for (Map.Entry<Object, Object> header : headers.entrySet()) {
      connection.setRequestProperty(header.getKey().toString(), header.getValue().toString());
    }
    this.connection = connection;
  }

  /**
   * Stores the path as a header under the key returned by linkString1. A second call with an equal
   * key overwrites the first value.
   */
  public HttpRequest appendPath(String path) {
    return addHeader(linkString1(1300, 320734425419647L), path);
  }

  public HttpRequest appendSuffix(String suffix) {
    return addHeader(linkString3(1301, 320734425419647L), suffix);
  }

  public HttpRequest setBody(String body) {
    this.body = body;
    return this;
  }

  public HttpRequest addHeader(Object key, Object value) {
    headers.put(key, value);
    return this;
  }

  /**
   * Joins key, the linkString2 separator and value exactly as given, with no URL encoding, then
   * stores the result through appendSuffix.
   */
  public HttpRequest addParam(String key, String value) {
    String urlValue = key + linkString2(1302, 320734425419647L) + value;
    return appendSuffix(urlValue);
  }

  /**
   * Returns the response body only for status 200. Any other status, or any IOException (which is
   * printed), gives null.
   */
  public String execute() {
    try {
      HttpURLConnection connection = getConnection();
      // Sends the body only when the method equals the linkString4 string, ignoring case.
      // OutputStreamWriter is built without a charset, so the platform default encoding applies.
      if (method.equalsIgnoreCase(linkString4(1304, 320734425419647L))) {
        if (connection == null) {
          connect();
        }
        OutputStreamWriter streamWriter = new OutputStreamWriter(connection.getOutputStream());
        streamWriter.write(body);
        streamWriter.flush();
        streamWriter.close();
      }
      // getResponseCode sends the request if it has not gone out yet, so the body must be written
      // before this point.
      int responseCode = connection.getResponseCode();

      if (responseCode == 200) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        // readLine strips line terminators, so a multi-line body comes back joined with no
        // separators.
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
        reader.close();
        return response.toString();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Parses whatever execute returns. getAsJsonObject throws IllegalStateException when the
   * top-level JSON value is not an object.
   */
  public JsonObject getJson() {
    JsonParser parser = new JsonParser();
    String json = execute();
    return parser.parse(json).getAsJsonObject();
  }

  // Per slot: the encoded string until it is resolved, then the resolved Class, Field or Method.
  private static final Object[] resolvedCache = new Object[5];
  // Per slot: the decoded descriptor string.
  private static final String[] encodedNames = new String[5];

  static {
    // The arrays are filled when the class initializes, so decodeIndex always finds slot values
    // already set.
    initCaches();
  }

  private static void initCaches() {
    // Slots 0, 2, 3 and 4 start as strings, so decodeIndex will decode them. Slot 1 already holds
    // Integer.TYPE and a name, so decodeIndex returns it untouched and resolveClass returns the
    // Class directly.
    resolvedCache[0] = "";
    resolvedCache[1] = Integer.TYPE;
    encodedNames[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  /**
   * Holds either a linked value or the LinkageError from linking it. A failure is cached and
   * rethrown on every later use instead of linking being retried.
   */
  private static final class CallSiteCell {
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Seven cells: 0, 2, 3, 4 and 6 back linkString0 to linkString4, 1 holds the call-site factory
     * handle, and 5 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(7);

    /**
     * compareAndSet lets only the first thread store a cell. A thread that loses the race returns
     * the winner's cell, so all callers share one result.
     */
    static CallSiteCell keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new CallSiteCell(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap handle and accepts its result only if it is a CallSite whose target type
     * equals args[2], the requested MethodType. Errors pass through unchanged; any other Throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a handle whose first parameter is a Lookup and which takes at least two parameters.
     * Its result goes through an identity handle of the class in args[2], which casts it to that
     * type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError already set as the cause is returned as is. Otherwise the cause is mapped to
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * for any other exception.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          error = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(cause.getMessage());
        }
        // Chains the underlying cause when there is one, otherwise the original exception, so the
        // reflective failure stays visible in the stack trace.
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
      }
    }

    /**
     * At call sites T is inferred as RuntimeException, so a checked Throwable can be thrown
     * without being declared. The return type only lets callers write "throw pass(t)".
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Links slot 0 once, then calls the site target with (int, long). invokeExact needs the call's
   * static type to be exactly (int, long) returning String, which is the type stringSiteType gives
   * the site.
   */
  private static String linkString0(int index, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        // The site is created through the factory handle with this class's lookup. If linking
        // fails, the error is stored so later calls rethrow it.
        cell = CallSiteCell.keep(0, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Caches in cell 1 a handle to a static method of this class typed as (Lookup, String,
   * MethodType) returning CallSite. A reflective failure is converted by failure() into a
   * LinkageError.
   */
  private static MethodHandle createCallSiteHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(HttpRequest.class, "", createCallSiteType()), null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType createCallSiteType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class
    });
  }

  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[]{
        int.class, long.class
    });
  }

  private static String linkString1(int index, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(2, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static String linkString2(int index, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(3, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static String linkString3(int index, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(4, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Caches in cell 5 a handle to a static method typed by bootstrapType. Its trailing Object[]
   * parameter is what createCallSite collects the call arguments into.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(5, MethodHandles.lookup().findStatic(HttpRequest.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException cause) {
        cell = CallSiteCell.keep(5, null, CallSiteCell.failure(cause));
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(5, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{
        MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    });
  }

  private static String linkString4(int index, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(6, CallSiteCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  // Picks the slot from the key's top bits and XOR-decodes its string once, using a mask derived from the key.
  private static int decodeIndex(long key) {
    // Bits 46 and up select the slot, so only keys whose top bits give a value from 0 to 4 stay
    // inside the five-slot arrays.
    int index = (int) (key >>> 46);
    // Returns without decoding if the name was already decoded, or if the slot no longer holds a
    // String because it has already been resolved.
    if (encodedNames[index] != null || !(resolvedCache[index] instanceof String)) {
      return index;
    }
    final int seed;
    // Bits 42 to 47 pick a seed from 0 to 63, with value 63 reaching the default case. The top two
    // of these bits overlap the slot bits.
    switch ((int) (key >>> 42) & 0x3F) {
      case 0:
        seed = 28;
        break;
      case 1:
        seed = 19;
        break;
      case 2:
        seed = 2;
        break;
      case 3:
        seed = 18;
        break;
      case 4:
        seed = 53;
        break;
      case 5:
        seed = 8;
        break;
      case 6:
        seed = 41;
        break;
      case 7:
        seed = 23;
        break;
      case 8:
        seed = 36;
        break;
      case 9:
        seed = 9;
        break;
      case 10:
        seed = 12;
        break;
      case 11:
        seed = 57;
        break;
      case 12:
        seed = 39;
        break;
      case 13:
        seed = 49;
        break;
      case 14:
        seed = 5;
        break;
      case 15:
        seed = 30;
        break;
      case 16:
        seed = 15;
        break;
      case 17:
        seed = 56;
        break;
      case 18:
        seed = 20;
        break;
      case 19:
        seed = 32;
        break;
      case 20:
        seed = 29;
        break;
      case 21:
        seed = 48;
        break;
      case 22:
        seed = 26;
        break;
      case 23:
        seed = 50;
        break;
      case 24:
        seed = 33;
        break;
      case 25:
        seed = 55;
        break;
      case 26:
        seed = 58;
        break;
      case 27:
        seed = 54;
        break;
      case 28:
        seed = 0;
        break;
      case 29:
        seed = 34;
        break;
      case 30:
        seed = 6;
        break;
      case 31:
        seed = 35;
        break;
      case 32:
        seed = 38;
        break;
      case 33:
        seed = 22;
        break;
      case 34:
        seed = 43;
        break;
      case 35:
        seed = 52;
        break;
      case 36:
        seed = 63;
        break;
      case 37:
        seed = 47;
        break;
      case 38:
        seed = 7;
        break;
      case 39:
        seed = 3;
        break;
      case 40:
        seed = 21;
        break;
      case 41:
        seed = 27;
        break;
      case 42:
        seed = 17;
        break;
      case 43:
        seed = 25;
        break;
      case 44:
        seed = 62;
        break;
      case 45:
        seed = 42;
        break;
      case 46:
        seed = 37;
        break;
      case 47:
        seed = 16;
        break;
      case 48:
        seed = 60;
        break;
      case 49:
        seed = 44;
        break;
      case 50:
        seed = 13;
        break;
      case 51:
        seed = 51;
        break;
      case 52:
        seed = 4;
        break;
      case 53:
        seed = 61;
        break;
      case 54:
        seed = 1;
        break;
      case 55:
        seed = 45;
        break;
      case 56:
        seed = 31;
        break;
      case 57:
        seed = 24;
        break;
      case 58:
        seed = 40;
        break;
      case 59:
        seed = 14;
        break;
      case 60:
        seed = 46;
        break;
      case 61:
        seed = 59;
        break;
      case 62:
        seed = 11;
        break;
      default:
        seed = 10;
        break;
    }

    int[] data = new int[6];
    for (int i = 0; i < data.length; i++) {
      // Takes six 7-bit groups, most significant first: i = 0 reads bits 35 to 41 and i = 5 reads
      // bits 0 to 6.
      int n = (int) (key >>> (7 * (data.length - i - 1))) & 0x7F;
      n -= seed;
      // Subtraction wraps modulo 128. For example, group 5 with seed 28 gives -23, which becomes
      // 105.
      if (n < 0) {
        n += 0x80;
      }
      data[i] = n;
    }
    char[] chars = ((String) resolvedCache[index]).toCharArray();
    // The six mask values repeat every six characters. The first zero mask value stops decoding,
    // so the characters after it stay as stored.
    for (int i = 0; i < chars.length; i++) {
      int n = data[i % data.length];
      if (n == 0) {
        break;
      }
      chars[i] ^= n;
    }
    // The decoded text goes into encodedNames while the slot keeps its String, which the resolve
    // methods use as the sign that the slot is still unresolved.
    encodedNames[index] = new String(chars);
    return index;
  }

  private static Class resolveClass(long key) {
    int index = decodeIndex(key);
    Object value = resolvedCache[index];
    try {
      if (value instanceof String) {
        // Replaces the slot's String with the loaded Class, so later calls skip decoding and
        // Class.forName.
        Class clazz = Class.forName(encodedNames[index]);
        resolvedCache[index] = clazz;
        return clazz;
      }
    } catch (Exception ex) {
      // Only the exception's text is kept; the exception itself is not attached as the cause.
      throw new RuntimeException(ex.toString());
    }
    return (Class) value;
  }

  /**
   * The decoded text has the form owner, separator, name, separator, type, where the separator is
   * the backspace character. Owner and type are base-36 longs that are fed back into resolveClass
   * as keys.
   */
  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object value = resolvedCache[index];
    if (value instanceof String) {
      String encoded = encodedNames[index];
      int pos = encoded.indexOf('\b');
      Class ownerClass = resolveClass(Long.parseLong(encoded.substring(0, pos), Character.MAX_RADIX));
      int prev = pos + 1;
      pos = encoded.indexOf('\b', prev);
      String fieldName = encoded.substring(prev, pos);
      Class type = resolveClass(Long.parseLong(encoded.substring(pos + 1), Character.MAX_RADIX));

      Field field = null;
      Class currentClass = ownerClass;
      // For each class going up from the owner, checks declared fields first, then each interface
      // tree. Only a field with the same name and the exact same type matches.
      while (true) {
        field = findDeclaredField(currentClass, fieldName, type);
        if (field != null) {
          break;
        }

        Class[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            field = findFieldInHierarchy(interfaces[i], fieldName, type);
            if (field != null) {
              resolvedCache[index] = field;
              return field;
            }
          }
        }

        // Failing at Object means no class or interface in the chain declared the field.
        if (currentClass.getName().equals("java.lang.Object")) {
          StringBuffer error = new StringBuffer();
          error.append("NoSuchFieldException in ")
              .append(ownerClass.getName()).append(' ')
              .append(type.getName()).append(' ')
              .append(fieldName);
          throw new RuntimeException(error.toString());
        }
        currentClass = currentClass.getSuperclass();
        // getSuperclass returns null for interfaces and primitives. In that case the walk
        // continues at the class resolved from a fixed key.
        if (currentClass == null) {
          currentClass = resolveClass(274275459434101L);
        }
      }

      resolvedCache[index] = field;
      return field;
    }
    return (Field) value;
  }

  /**
   * Compares the field type by identity, so a field with a subtype or boxed type does not match.
   */
  private static Field findDeclaredField(Class clazz, String name, Class type) {
    Field[] fields = clazz.getDeclaredFields();
    for (Field field : fields) {
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  /**
   * Searches depth-first: first the interface itself, then its superinterfaces in declaration
   * order.
   */
  private static Field findFieldInHierarchy(Class currentClass, String fieldName, Class type) {
    Field field = findDeclaredField(currentClass, fieldName, type);
    if (field != null) {
      return field;
    }

    Class[] interfaces = currentClass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findFieldInHierarchy(interfaces[i], fieldName, type);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object value = resolvedCache[index];
    if (value instanceof String) {
      String encoded = encodedNames[index];
      int pos = encoded.indexOf('\b');
      Class ownerClass = resolveClass(Long.parseLong(encoded.substring(0, pos), Character.MAX_RADIX));
      int prev = pos + 1;
      pos = encoded.indexOf('\b', prev);
      String name = encoded.substring(prev, pos);
      prev = pos + 1;
      // Counts the separator-terminated type entries after the name; the last one is the return type.
      int paramCount = -1;
      int scan = pos;
      do {
        paramCount++;
        scan++;
      } while ((scan = encoded.indexOf('\b', scan)) > -1);
      // For "owner⌫m⌫P⌫R⌫", where ⌫ is the separator, two entries follow the name, so there is one
      // parameter type P and R is the return type.
      Class[] paramTypes = new Class[paramCount - 1];
      int length = paramTypes.length;
      Class returnType = null;

      // Reads every entry in order. The value resolved last is left in returnType, and only the
      // first length entries are stored as parameters.
      for (int i = 0; i < paramCount; i++) {
        pos = encoded.indexOf('\b', prev);
        returnType = resolveClass(Long.parseLong(encoded.substring(prev, pos), Character.MAX_RADIX));
        if (i < length) {
          paramTypes[i] = returnType;
        }
        prev = pos + 1;
      }

      Method method = null;
      Class currentClass = ownerClass;
      // First pass: walks the superclass chain looking only at methods declared by each class.
      while (true) {
        method = findDeclaredMethod(currentClass, name, returnType, length, paramTypes);
        if (method != null) {
          break;
        }
        if (currentClass.getName().equals("java.lang.Object")) {
          break;
        }
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          resolveClass(274275459434101L);
          break;
        }
      }

      // Second pass: walks the same chain again, searching each class's interfaces recursively.
      // The first match is cached and returned.
      if (method == null) {
        currentClass = ownerClass;
        while (true) {
          Class[] interfaces = currentClass.getInterfaces();
          if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
              method = findMethodInHierarchy(interfaces[i], name, returnType, length, paramTypes);
              if (method != null) {
                resolvedCache[index] = method;
                return method;
              }
            }
          }
          if (currentClass.getName().equals("java.lang.Object")) {
            break;
          }
          currentClass = currentClass.getSuperclass();
          if (currentClass == null) {
            currentClass = resolveClass(274275459434101L);
          }
        }

        // Builds a readable signature of the missing method for the message, with parameter types
        // separated by ", ".
        StringBuffer error = new StringBuffer();
        error.append("NoSuchMethodException in ")
            .append(ownerClass.getName()).append(' ')
            .append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < paramTypes.length; ) {
          error.append(paramTypes[i].getName());
          if (++i < paramTypes.length) {
            error.append(", ");
          }
        }
        error.append(')');
        throw new RuntimeException(error.toString());
      }

      resolvedCache[index] = method;
      return method;
    } else {
      return (Method) value;
    }
  }

  /**
   * Requires the same name, the exact same return type, and parameter types that are identical one
   * for one. A method that would accept the types through widening or subtyping does not match.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class type, int paramCount, Class[] paramTypes) {
    Method[] methods = clazz.getDeclaredMethods();
    for (Method method : methods) {
      if (method.getName().equals(name) && method.getReturnType() == type) {
        Class[] actualParamTypes = method.getParameterTypes();
        if (actualParamTypes.length == paramCount) {
          boolean isMatch = true;
          for (int i = 0; i < paramCount; ++i) {
            if (actualParamTypes[i] != paramTypes[i]) {
              isMatch = false;
              break;
            }
          }
          if (isMatch) {
            return method;
          }
        }
      }
    }
    return null;
  }

  private static Method findMethodInHierarchy(Class currentClass, String name, Class type, int paramCount, Class[] paramTypes) {
    Method method = findDeclaredMethod(currentClass, name, type, paramCount, paramTypes);
    if (method != null) {
      return method;
    }

    Class[] interfaces = currentClass.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], name, type, paramCount, paramTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * Runs on the first call through a call site. The trailing call argument is the resolution key.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                  String name, MethodType type, Object[] args) {
    try {
      MethodHandle handle = resolveHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
      // Rebinding the site sends later calls straight to the resolved member, so this method runs
      // only once per site.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Completes the first call by spreading the collected arguments into the new handle, so the
      // caller still gets a result from this call.
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  // The first character of the name selects the kind of handle: field getter/setter, static, virtual or special.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                            String name, MethodType type, long key) {
    // 'K' is an instance getter, 'l' an instance setter, 'I' a static getter and 'i' a static
    // setter. 'Q' is a static method, '$' a virtual method, and any other character a special call
    // with the declaring class as caller.
    char invocationType = name.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle = null;
      switch (invocationType) {
        case 'K':
        case 'l':
        case 'I':
        case 'i':
          field = resolveField(key);
          Class typeClass = field.getDeclaringClass();
          String fieldName = field.getName();
          Class fieldType = field.getType();

          switch (invocationType) {
            case 'K':
              handle = lookup.findGetter(typeClass, fieldName, fieldType);
              break;
            case 'l':
              handle = lookup.findSetter(typeClass, fieldName, fieldType);
              break;
            case 'I':
              handle = lookup.findStaticGetter(typeClass, fieldName, fieldType);
              break;
            case 'i':
              handle = lookup.findStaticSetter(typeClass, fieldName, fieldType);
              break;
            default:
              break;
          }
          break;

        default:
          method = resolveMethod(key);
          typeClass = method.getDeclaringClass();
          String methodName = method.getName();
          MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

          switch (invocationType) {
            case 'Q':
              handle = lookup.findStatic(typeClass, methodName, methodType);
              break;
            case '$':
              handle = lookup.findVirtual(typeClass, methodName, methodType);
              break;
            default:
              handle = lookup.findSpecial(typeClass, methodName, methodType, typeClass);
              break;
          }
          break;
      }
      // Adds an ignored long parameter at the call site's last position, so the handle accepts the
      // key argument. For example, a getter of type (Object)int becomes (Object, long)int.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception ex) {
      // The message names the exception class, then the field or method resolved so far (or " null
      // "), then the exception text.
      throw new RuntimeException(ex.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + ex.toString());
    }
  }

  /**
   * Throws any Throwable without declaring it, because T is inferred as RuntimeException at the
   * call site.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * The site's first target is the bootstrap handle with lookup, site, name and type already bound
   * and the remaining arguments collected into an Object[]. It is cast to the site's type, so the
   * first invocation reaches the bootstrap.
   */
  private static CallSite createCallSite(MethodHandles.Lookup lookup, String str, MethodType massiveFatType) {
    MutableCallSite callSite = new MutableCallSite(massiveFatType);
    try {
      callSite.setTarget(
          MethodHandles.explicitCastArguments(
              MethodHandles.insertArguments(
                  bootstrapHandle().asCollector(Object[].class, massiveFatType.parameterCount()), 0, lookup, callSite, str, massiveFatType),
              massiveFatType));
    } catch (Exception ex) {
      throw new RuntimeException("" + " : " + str + " : " + massiveFatType.toString(), ex);
    }
    return callSite;
  }

}
