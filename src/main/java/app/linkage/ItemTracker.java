package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ItemTracker extends ComponentBase {
          private MotionHandle target;
          private String status;
          private int collectedCount;
          private int droppedCount;
          private int targetCount;
          private int selfCount;
          private int pendingCount;
          private double lastX;
          private double lastY;
          private double lastZ;
          private ShapeHandle lastWorld;
          private ReflectiveLinker listener = new ReflectiveLinker(this);
          private ScoreBar collectedDisplay = new ScoreBar(decodeText0(246, 331000117627612L));
          private ScoreBar targetDisplay = new ScoreBar(decodeText1(247, 331000117627612L));

          public ItemTracker() {
                    addRow(new ItemRow(this, decodeText2(248, 331000117627612L), decodeText3(249, 331000117627612L)));
                    if (needsSetup()) {
                              setup();
                    }

                    addChildren(this.listener, this.collectedDisplay, this.targetDisplay);
                    this.reset();
          }

          private void reset() {
                    this.status = decodeText4(253, 331000117627612L);
                    this.target = null;
                    this.collectedCount = 0;
                    this.droppedCount = 0;
                    this.pendingCount = 0;
                    this.targetCount = 0;
                    this.selfCount = 0;
                    this.refreshDisplays();
          }

          @Override
          public void updateContent() {
          }

          public void onNamedEntityEvent(NamedEntityEvent event) {
                    if (this.target != null && this.status != null) {
                              if (event.getName().equals(decodeText5(254, 331000117627612L)) && !(PlayerState.getSettings().distanceTo(this.target) > 6.0F)) {
                                        if (event.getEntity().unwrap().equals(PlayerState.getSettings().unwrap())) {
                                                  ++this.selfCount;
                                        }

                                        if (event.getEntity().unwrap().equals(this.target.unwrap())) {
                                                  ++this.targetCount;
                                        }

                                        this.refreshDisplays();
                              }
                    }
          }

          public void onItemStackEvent(ItemStackEvent event) {
                    if (this.target != null && !this.target.isNull()) {
                              ObjectHandle stack = event.getItemStack();
                              if (stack.hasItem() && GameClasses.itemClass.isInstance(stack.getItem().unwrap()) && ItemChecks.isEligible(stack)) {
                                        ++this.pendingCount;
                              }

                    }
          }

          public void onEntityUpdateEvent(EntityUpdateEvent event) {
                    if (this.target != null && !this.target.isNull() && !PlayerState.getSettings().isNull()) {
                              if (!event.getEntity().isInstanceOf(GameClasses.itemEntityClass)) {
                                        return;
                              }

                              EntityHandle drop = new EntityHandle(event.getEntity().getHandle());
                              if (drop.getObjectHandle().isNull() || !ItemChecks.isEligible(drop.getObjectHandle())) {
                                        return;
                              }

                              // a drop matched by an earlier pending pickup counts as collected
                              if (this.pendingCount > 0) {
                                        ++this.collectedCount;
                                        --this.pendingCount;
                              } else {
                                        ++this.droppedCount;
                              }

                              this.refreshDisplays();
                    }
          }

          @Override
          public void updateState() {
                    MotionHandle self = PlayerState.getSettings();
                    if (this.isEnabled() && !PlayerState.getSettings().isNull()) {
                              boolean jumped = Math.abs(self.getX() - this.lastX) > 120.0D || Math.abs(self.getY() - this.lastY) > 120.0D || Math.abs(self.getZ() - this.lastZ) > 120.0D;
                              this.lastX = self.getX();
                              this.lastY = self.getY();
                              this.lastZ = self.getZ();
                              if (this.worldChanged() || jumped) {
                                        this.reset();
                              } else if (!PlayerState.getStats().isNull()) {
                                        if (this.target != null && !this.target.isNull()) {
                                                  if (!self.isDead() && !this.target.isDead()) {
                                                            boolean found = false;

                                                            for (Object entry : PlayerState.getStats().getEntities()) {
                                                                      if (this.target.unwrap().equals(entry)) {
                                                                                found = true;
                                                                                break;
                                                                      }

                                                                      MotionHandle handle = new MotionHandle(entry);
                                                                      if (!this.target.unwrap().equals(handle.unwrap()) && this.target.getName().equalsIgnoreCase(handle.getName())) {
                                                                                this.target = handle;
                                                                      }
                                                            }

                                                            if (!found) {
                                                                      this.target = null;
                                                                      this.findTarget();
                                                            }

                                                  } else {
                                                            this.reset();
                                                  }
                                        } else {
                                                  this.findTarget();
                                        }
                              }
                    } else {
                              this.reset();
                    }
          }

          @Override
          public void renderContent() {
                    double inset = this.getTheme().getHeaderHeight();
                    Color panel = new Color(Palette2.background.getRed(), Palette2.background.getGreen(), Palette2.background.getBlue(), 240);
                    RenderUtil.drawRoundedRectSimple(this.getX(), (double)this.getY() + inset, this.getWidth(), (double)this.getHeight() - inset, panel);
          }

          @Override
          public void readJson(JsonObject json) {
                    super.readJson(json);
                    TabAnimator search = (TabAnimator)GameHud.getWidget(TabAnimator.class);
                    MapColors profile = search.getColors();
                    profile.update(this.getKey());
          }

          private boolean worldChanged() {
                    ShapeHandle world = PlayerState.getStats();
                    if (this.lastWorld == null) {
                              this.lastWorld = world;
                              return true;
                    } else {
                              boolean changed = world.isLoaded() && !world.unwrap().equals(this.lastWorld.unwrap());
                              this.lastWorld = world;
                              return changed;
                    }
          }

          private void refreshDisplays() {
                    this.targetDisplay.setLeftScore(this.targetCount);
                    this.targetDisplay.setRightScore(this.selfCount);
                    this.collectedDisplay.setLeftScore(this.droppedCount);
                    this.collectedDisplay.setRightScore(this.collectedCount);
          }

          public MotionHandle getTarget() {
                    return this.target;
          }

          private void findTarget() {
                    if (!PlayerState.getStats().isNull() && !PlayerState.getSettings().isNull()) {
                              this.status = decodeText7(251, 331000117627612L);
                              CopyOnWriteArrayList buddies = new CopyOnWriteArrayList(PlayerState.getStats().getEntities());
                              ArrayList items = new ArrayList();

                              for (Object raw : buddies) {
                                        if (GameClasses.playerClass.isInstance(raw)) {
                                                  MotionHandle player = new MotionHandle(raw);
                                                  if (!player.isInvisible() && !player.unwrap().equals(PlayerState.getSettings().unwrap()) && !player.isDead() && player.getCode() != -420) {
                                                            items.add(player);
                                                  }
                                        }
                              }

                              if (items.size() > 1) {
                                        this.status = decodeText8(252, 331000117627612L);
                              } else if (items.size() == 1) {
                                        this.target = (MotionHandle)items.get(0);
                                        this.status = this.target.getName();
                                        this.refreshDisplays();
                              }

                    }
          }

          @Override
          public String getTitle() {
                    return decodeText6(250, 331000117627612L);
          }

          public String getStatus() {
                    return this.status;
          }

          private static int guard = 0;
          private static final Object[] resolvedCache = new Object[5];
          private static final String[] decodedNames = new String[5];

          static {
                    initCache();
                    if (checkGuard() == 0) {
                              setGuard(85);
                    }

          }

          public static void setGuard(int value) {
                    guard = value;
          }

          public static int checkGuard() {
                    int token = getGuard();
                    int code;
                    try {
                              if (token == 0) {
                                        code = 126;
                                        return code;
                              }

                              code = 0;
                    } catch (LinkFailure err) {
                              throw passThrough(err);
                    }

                    return code;
          }

          public static int getGuard() {
                    return guard;
          }

          private static LinkFailure passThrough(LinkFailure err) {
                    return err;
          }

          private static void initCache() {
                    resolvedCache[0] = "";
                    resolvedCache[1] = Integer.TYPE;
                    decodedNames[1] = "java/lang/Integer";
                    resolvedCache[2] = "";
                    resolvedCache[3] = "";
                    resolvedCache[4] = "";
          }

          // The key selects the cache slot and the XOR schedule used to decode the stored text.
          private static int decodeString(long key) {
                    int slot = (int)(key >>> 46);
                    if (decodedNames[slot] != null) {
                              return slot;
                    } else {
                              Object encoded = resolvedCache[slot];
                              if (!(encoded instanceof String)) {
                                        return slot;
                              } else {
                                        byte base;
                                        switch((int)(key >>> 42 & 63L)) {
                                        case 0:
                                                  base = 35;
                                                  break;
                                        case 1:
                                                  base = 2;
                                                  break;
                                        case 2:
                                                  base = 15;
                                                  break;
                                        case 3:
                                                  base = 18;
                                                  break;
                                        case 4:
                                                  base = 7;
                                                  break;
                                        case 5:
                                                  base = 37;
                                                  break;
                                        case 6:
                                                  base = 45;
                                                  break;
                                        case 7:
                                                  base = 31;
                                                  break;
                                        case 8:
                                                  base = 14;
                                                  break;
                                        case 9:
                                                  base = 58;
                                                  break;
                                        case 10:
                                                  base = 61;
                                                  break;
                                        case 11:
                                                  base = 52;
                                                  break;
                                        case 12:
                                                  base = 40;
                                                  break;
                                        case 13:
                                                  base = 24;
                                                  break;
                                        case 14:
                                                  base = 16;
                                                  break;
                                        case 15:
                                                  base = 57;
                                                  break;
                                        case 16:
                                                  base = 4;
                                                  break;
                                        case 17:
                                                  base = 42;
                                                  break;
                                        case 18:
                                                  base = 55;
                                                  break;
                                        case 19:
                                                  base = 60;
                                                  break;
                                        case 20:
                                                  base = 21;
                                                  break;
                                        case 21:
                                                  base = 22;
                                                  break;
                                        case 22:
                                                  base = 32;
                                                  break;
                                        case 23:
                                                  base = 11;
                                                  break;
                                        case 24:
                                                  base = 33;
                                                  break;
                                        case 25:
                                                  base = 59;
                                                  break;
                                        case 26:
                                                  base = 26;
                                                  break;
                                        case 27:
                                                  base = 8;
                                                  break;
                                        case 28:
                                                  base = 25;
                                                  break;
                                        case 29:
                                                  base = 34;
                                                  break;
                                        case 30:
                                                  base = 51;
                                                  break;
                                        case 31:
                                                  base = 20;
                                                  break;
                                        case 32:
                                                  base = 46;
                                                  break;
                                        case 33:
                                                  base = 12;
                                                  break;
                                        case 34:
                                                  base = 30;
                                                  break;
                                        case 35:
                                                  base = 39;
                                                  break;
                                        case 36:
                                                  base = 5;
                                                  break;
                                        case 37:
                                                  base = 10;
                                                  break;
                                        case 38:
                                                  base = 48;
                                                  break;
                                        case 39:
                                                  base = 36;
                                                  break;
                                        case 40:
                                                  base = 27;
                                                  break;
                                        case 41:
                                                  base = 13;
                                                  break;
                                        case 42:
                                                  base = 28;
                                                  break;
                                        case 43:
                                                  base = 44;
                                                  break;
                                        case 44:
                                                  base = 53;
                                                  break;
                                        case 45:
                                                  base = 19;
                                                  break;
                                        case 46:
                                                  base = 49;
                                                  break;
                                        case 47:
                                                  base = 41;
                                                  break;
                                        case 48:
                                                  base = 6;
                                                  break;
                                        case 49:
                                                  base = 43;
                                                  break;
                                        case 50:
                                                  base = 50;
                                                  break;
                                        case 51:
                                                  base = 47;
                                                  break;
                                        case 52:
                                                  base = 62;
                                                  break;
                                        case 53:
                                                  base = 1;
                                                  break;
                                        case 54:
                                                  base = 9;
                                                  break;
                                        case 55:
                                                  base = 17;
                                                  break;
                                        case 56:
                                                  base = 38;
                                                  break;
                                        case 57:
                                                  base = 63;
                                                  break;
                                        case 58:
                                                  base = 23;
                                                  break;
                                        case 59:
                                                  base = 0;
                                                  break;
                                        case 60:
                                                  base = 29;
                                                  break;
                                        case 61:
                                                  base = 56;
                                                  break;
                                        case 62:
                                                  base = 54;
                                                  break;
                                        default:
                                                  base = 3;
                                        }

                                        int offset = base;
                                        int[] keys = new int[6];

                                        for(int index = 0; index < keys.length; ++index) {
                                                  int value = (int)(key >>> 7 * (keys.length - 1 - index) & 127L) - offset;
                                                  if (value < 0) {
                                                            value += 128;
                                                  }

                                                  keys[index] = value;
                                        }

                                        char[] chars = ((String)encoded).toCharArray();

                                        for(int index = 0; index < chars.length; ++index) {
                                                  int value = keys[index % keys.length];
                                                  if (value == 0) {
                                                            break;
                                                  }

                                                  chars[index] ^= (char)value;
                                        }

                                        decodedNames[slot] = new String(chars);
                                        return slot;
                              }
                    }
          }

          private static Class resolveClass(long key) {
                    int slot = decodeString(key);
                    Object stored = resolvedCache[slot];

                    Class resolved;
                    try {
                              if (stored instanceof String) {
                                        resolved = Class.forName(decodedNames[slot]);
                                        resolvedCache[slot] = resolved;
                                        return resolved;
                              }
                    } catch (Exception e) {
                              throw new RuntimeException(e.toString());
                    }

                    resolved = (Class)stored;
                    return resolved;
          }

          private static Field resolveField(long key) {
                    int slot = decodeString(key);
                    Object stored = resolvedCache[slot];
                    if (!(stored instanceof String)) {
                              return (Field)stored;
                    } else {
                              String name = decodedNames[slot];
                              int end = name.indexOf(8);
                              Class type = resolveClass(Long.parseLong(name.substring(0, end), 36));
                              int name_end = end + 1;
                              end = name.indexOf(8, name_end);
                              String field_name = name.substring(name_end, end);
                              end++;
                              Class field_type = resolveClass(Long.parseLong(name.substring(end), 36));
                              Class found_type = type;

                              while(true) {
                                        Field found = findDeclaredField(found_type, field_name, field_type);
                                        if (found != null) {
                                                  resolvedCache[slot] = found;
                                                  return found;
                                        }

                                        Class[] interfaces = found_type.getInterfaces();
                                        if (interfaces != null) {
                                                  int i = 0;

                                                  while(true) {
                                                            if (i >= interfaces.length) {
                                                                      break;
                                                            }

                                                            found = findFieldInHierarchy(interfaces[i], field_name, field_type);
                                                            if (found != null) {
                                                                      resolvedCache[slot] = found;
                                                                      return found;
                                                            }

                                                            ++i;
                                                  }
                                        }

                                        if (found_type.getName().equals("java.lang.Object")) {
                                                  StringBuffer msg = new StringBuffer();
                                                  msg.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(field_type.getName()).append(' ').append(field_name);
                                                  throw new RuntimeException(msg.toString());
                                        }

                                        found_type = found_type.getSuperclass();
                                        if (found_type == null) {
                                                  found_type = resolveClass(258821276719505L);
                                        }
                              }
                    }
          }

          private static Method resolveMethod(long key) {
                    int slot = decodeString(key);
                    Object stored = resolvedCache[slot];
                    if (!(stored instanceof String)) {
                              return (Method)stored;
                    } else {
                              String name = decodedNames[slot];
                              int end = name.indexOf(8);
                              Class owner = resolveClass(Long.parseLong(name.substring(0, end), 36));
                              int name_end = end + 1;
                              end = name.indexOf(8, name_end);
                              String method_name = name.substring(name_end, end);
                              int types_start = end + 1;
                              int count = -1;

                              do {
                                        ++count;
                                        ++end;
                              } while((end = name.indexOf(8, end)) > -1);

                              // the last listed type is the return type, the rest are parameters
                              Class[] params = new Class[count - 1];
                              Class result = null;
                              end = types_start;

                              for(int i = 0; i < count; ++i) {
                                        int next = name.indexOf(8, end);
                                        result = resolveClass(Long.parseLong(name.substring(end, next), 36));
                                        if (i < count - 1) {
                                                  params[i] = result;
                                        }

                                        end = next + 1;
                              }

                              Class found_type = owner;

                              while(true) {
                                        Method found = findDeclaredMethod(found_type, method_name, result, params.length, params);
                                        if (found != null) {
                                                  resolvedCache[slot] = found;
                                                  return found;
                                        }

                                        if (found_type.getName().equals("java.lang.Object")) {
                                                  break;
                                        }

                                        found_type = found_type.getSuperclass();
                                        if (found_type == null) {
                                                  resolveClass(258821276719505L);
                                                  break;
                                        }
                              }

                              found_type = owner;

                              while(true) {
                                        Class[] interfaces = found_type.getInterfaces();
                                        if (interfaces != null) {
                                                  int i = 0;

                                                  while(true) {
                                                            if (i >= interfaces.length) {
                                                                      break;
                                                            }

                                                            Method found = findMethodInHierarchy(interfaces[i], method_name, result, params.length, params);
                                                            if (found != null) {
                                                                      resolvedCache[slot] = found;
                                                                      return found;
                                                            }

                                                            ++i;
                                                  }
                                        }

                                        if (found_type.getName().equals("java.lang.Object")) {
                                                  break;
                                        }

                                        found_type = found_type.getSuperclass();
                                        if (found_type == null) {
                                                  found_type = resolveClass(258821276719505L);
                                        }
                              }

                              StringBuffer msg = new StringBuffer();
                              msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(result.getName()).append(' ').append(method_name).append('(');

                              for(int i = 0; i < params.length; ++i) {
                                        msg.append(params[i].getName());
                                        if (i + 1 < params.length) {
                                                  msg.append(", ");
                                        }
                              }

                              msg.append(')');
                              throw new RuntimeException(msg.toString());
                    }
          }

          private static Field findDeclaredField(Class klass, String name, Class type) {
                    Field[] fields = klass.getDeclaredFields();

                    for(int i = 0; i < fields.length; ++i) {
                              if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                                        return fields[i];
                              }
                    }

                    return null;
          }

          private static Method findDeclaredMethod(Class klass, String name, Class result, int arity, Class[] params) {
                    Method[] methods = klass.getDeclaredMethods();

                    for(int i = 0; i < methods.length; ++i) {
                              if (methods[i].getName().equals(name) && methods[i].getReturnType() == result) {
                                        Class[] method_params = methods[i].getParameterTypes();
                                        if (method_params.length == arity) {
                                                  int j = 0;

                                                  while(true) {
                                                            if (j >= arity) {
                                                                      return methods[i];
                                                            }

                                                            if (method_params[j] != params[j]) {
                                                                      break;
                                                            }

                                                            ++j;
                                                  }
                                        }
                              }
                    }

                    return null;
          }

          private static Field findFieldInHierarchy(Class klass, String name, Class type) {
                    Field resolved = findDeclaredField(klass, name, type);
                    if (resolved != null) {
                              return resolved;
                    } else {
                              Class[] interfaces = klass.getInterfaces();
                              if (interfaces != null) {
                                        for(int i = 0; i < interfaces.length; ++i) {
                                                  resolved = findFieldInHierarchy(interfaces[i], name, type);
                                                  if (resolved != null) {
                                                            return resolved;
                                                  }
                                        }
                              }

                              return null;
                    }
          }

          private static Method findMethodInHierarchy(Class klass, String name, Class result, int arity, Class[] params) {
                    Method resolved = findDeclaredMethod(klass, name, result, arity, params);
                    if (resolved != null) {
                              return resolved;
                    } else {
                              Class[] interfaces = klass.getInterfaces();
                              if (interfaces != null) {
                                        for(int i = 0; i < interfaces.length; ++i) {
                                                  resolved = findMethodInHierarchy(interfaces[i], name, result, arity, params);
                                                  if (resolved != null) {
                                                            return resolved;
                                                  }
                                        }
                              }

                              return null;
                    }
          }

          private static MethodHandle invokeSiteHandle() {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(6);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(6, MethodHandles.lookup().findStatic(ItemTracker.class, "", invokeSiteType()), (LinkageError)null);
                              } catch (ReflectiveOperationException err) {
                                        cell = LinkageCell.keep(6, (Object)null, LinkageCell.failure(err));
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(6, (Object)null, err);
                              }
                    }

                    return (MethodHandle)cell.get();
          }

          private static MethodType invokeSiteType() {
                    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
          }

          private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite site, String nameAndType, MethodType type, Object[] args) {
                    try {
                              long key = (Long)args[args.length - 1];
                              MethodHandle mh = createHandle(lookup, site, nameAndType, type, key);
                              site.setTarget(MethodHandles.explicitCastArguments(mh, type));
                              return mh.asSpreader(Object[].class, args.length).invoke(args);
                    } catch (Throwable t) {
                              throw rethrow(t);
                    }
          }

          private static CallSite bootstrap(MethodHandles.Lookup lookup, String nameAndType, MethodType type) {
                    MutableCallSite site = new MutableCallSite(type);

                    try {
                              MethodHandle mh = invokeSiteHandle().asCollector(Object[].class, type.parameterCount());
                              mh = MethodHandles.insertArguments(mh, 0, new Object[]{lookup, site, nameAndType, type});
                              mh = MethodHandles.explicitCastArguments(mh, type);
                              site.setTarget(mh);
                              return site;
                    } catch (Exception e) {
                              throw new RuntimeException("" + " : " + nameAndType + " : " + type.toString(), e);
                    }
          }

          // The first character of the site name selects the kind of member handle.
          private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String nameAndType, MethodType type, long key) {
                    char opcode = nameAndType.charAt(0);
                    Field field = null;
                    Method method = null;

                    try {
                              Class klass;
                              String name;
                              MethodHandle handle;
                              if (opcode != 'u' && opcode != 'Ú' && opcode != 'ß' && opcode != 'W') {
                                        method = resolveMethod(key);
                                        klass = method.getDeclaringClass();
                                        name = method.getName();
                                        MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                                        if (opcode == 's') {
                                                  handle = lookup.findVirtual(klass, name, handleType);
                                        } else if (opcode == 'K') {
                                                  handle = lookup.findStatic(klass, name, handleType);
                                        } else {
                                                  handle = lookup.findSpecial(klass, name, handleType, klass);
                                        }
                              } else {
                                        field = resolveField(key);
                                        klass = field.getDeclaringClass();
                                        name = field.getName();
                                        Class field_type = field.getType();
                                        if (opcode == 'u') {
                                                  handle = lookup.findGetter(klass, name, field_type);
                                        } else if (opcode == 'Ú') {
                                                  handle = lookup.findSetter(klass, name, field_type);
                                        } else if (opcode == 'ß') {
                                                  handle = lookup.findStaticGetter(klass, name, field_type);
                                        } else {
                                                  handle = lookup.findStaticSetter(klass, name, field_type);
                                        }
                              }

                              handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
                              return handle;
                    } catch (Exception e) {
                              StringBuilder sb = new StringBuilder();
                              sb.append(e.getClass().getName()).append(" : ");
                              if (field != null) {
                                        sb.append(field.toString());
                              } else if (method != null) {
                                        sb.append(method.toString());
                              } else {
                                        sb.append(" null ");
                              }

                              sb.append(" : ").append(e.toString());
                              throw new RuntimeException(sb.toString());
                    }
          }

          private static MethodType stringSiteType() {
                    return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
          }

          private static MethodHandle bootstrapHandle() {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ItemTracker.class, "", bootstrapType()), (LinkageError)null);
                              } catch (ReflectiveOperationException err) {
                                        cell = LinkageCell.keep(1, (Object)null, LinkageCell.failure(err));
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(1, (Object)null, err);
                              }
                    }

                    return (MethodHandle)cell.get();
          }

          private static MethodType bootstrapType() {
                    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
          }

          private static String decodeText0(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(0, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText1(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(2, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText2(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(3);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(3, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText3(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(4);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(4, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText4(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(5);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(5, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText5(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(7);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(7, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText6(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(8);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(8, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText7(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(9);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(9, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static String decodeText8(int cellId, long key) {
                    LinkageCell cell = (LinkageCell)LinkageCell.cells.get(10);
                    if (cell == null) {
                              try {
                                        cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
                              } catch (LinkageError err) {
                                        cell = LinkageCell.keep(10, (Object)null, err);
                              }
                    }

                    try {
                              return (String)((CallSite)cell.get()).getTarget().invokeExact(cellId, key);
                    } catch (Throwable t) {
                              throw LinkageCell.pass(t);
                    }
          }

          private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
                    throw (T) t;
          }

          private static final class LinkageCell {
                    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(11);
                    final Object value;
                    final LinkageError error;

                    LinkageCell(Object value, LinkageError error) {
                              this.value = value;
                              this.error = error;
                    }

                    static LinkageCell keep(int cellId, Object value, LinkageError error) {
                              cells.compareAndSet(cellId, null, new LinkageCell(value, error));
                              return (LinkageCell)cells.get(cellId);
                    }

                    Object get() {
                              if (this.error != null) {
                                        throw this.error;
                              } else {
                                        return this.value;
                              }
                    }

                    static Object site(MethodHandle bootstrap, Object... args) {
                              try {
                                        Object result = bootstrap.invokeWithArguments(args);
                                        if (result instanceof CallSite) {
                                                  if (!((CallSite)result).getTarget().type().equals(args[2])) {
                                                            throw new WrongMethodTypeException();
                                                  } else {
                                                            return result;
                                                  }
                                        } else {
                                                  throw new ClassCastException();
                                        }
                              } catch (Error err) {
                                        throw err;
                              } catch (Throwable t) {
                                        throw new BootstrapMethodError(t);
                              }
                    }

                    static Object constant(MethodHandle bootstrap, Object... args) {
                              try {
                                        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                                                  throw new BootstrapMethodError();
                                        } else {
                                                  Object result = bootstrap.invokeWithArguments(args);
                                                  return MethodHandles.identity((Class)args[2]).invoke(result);
                                        }
                              } catch (Error err) {
                                        throw err;
                              } catch (Throwable t) {
                                        throw new BootstrapMethodError(t);
                              }
                    }

                    static LinkageError failure(ReflectiveOperationException err) {
                              if (err.getCause() instanceof LinkageError) {
                                        return (LinkageError)err.getCause();
                              } else {
                                        LinkageError mapped = new IncompatibleClassChangeError(err.getMessage());
                                        if (err instanceof IllegalAccessException) {
                                                  mapped = new IllegalAccessError(err.getMessage());
                                        }

                                        if (err instanceof NoSuchMethodException) {
                                                  mapped = new NoSuchMethodError(err.getMessage());
                                        }

                                        if (err instanceof NoSuchFieldException) {
                                                  mapped = new NoSuchFieldError(err.getMessage());
                                        }

                                        ((LinkageError)mapped).initCause(err.getCause() == null ? err : err.getCause());
                                        return (LinkageError)mapped;
                              }
                    }

                    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
                              throw (T) err;
                    }
          }
}
