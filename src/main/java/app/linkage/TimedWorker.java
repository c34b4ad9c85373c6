package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TimedWorker extends Module {

    public ClickController context;
    boolean paused;

    public TimedWorker(String name) {
        super(name, -62703, Category.COMBAT, "");
    }

    public boolean canAct(ClickController controller, VersionedPrefs prefs) {
        return false;
    }

    @Override
    public void reset() {
        context.armed.set(false);
    }

    public boolean canProceed(VersionedPrefs prefs) {
        Widget3[] cache = WidgetCache.getCache();
        PlayerView view = PlayerState.getSession().getView();
        boolean result = isIdle();
        // without the widget cache only the idle state is reported
        if (cache != null) {
            if (result && view.isReady()) {
                return true;
            }
            if (shouldWait() && view.isEngaged() && prefs.isEnabled() && view.getTicks() > 12) {
                return true;
            }
            result = false;
        }
        if (Widget3.getInitMarker() == null) {
            WidgetCache.setCache(new Widget3[5]);
        }
        return result;
    }

    public boolean isIdle() {
        return false;
    }

    public boolean isBlocked() {
        return false;
    }

    public void attach(ClickController controller) {
        this.context = controller;
    }

    public boolean shouldWait() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    @Override
    public void startIfRequested() {
        if (!context.armed.get() && context.active.get()) {
            context.active.set(false);
            context.armed.set(true);
            startThread();
        }
    }

    @Override
    public void onGameTick(GameTickEvent event) {
    	if (!event.isValid()) {
            return;
        }
        context.applyMovement(event);
    }

    @Override
    public void onRender(RenderEvent event) {
        context.moveCursor(event);
    }

    public double delay() {
        return 0.0;
    }

    public boolean accepts(VersionedPrefs prefs) {
        return false;
    }

    public void runCycle() {
        Widget3[] cache = WidgetCache.getCache();
        VersionedPrefs settings = PlayerState.getSettings();
        Counter world = PlayerState.getWorld();
        // without the widget cache only a reduced path runs
        boolean matching = world.isOpen(Constants.TARGET);
        if (cache != null) {
            matching = matching && isPaused();
        }
        boolean selected = world.isSelected();
        boolean skip = selected;
        if (cache != null) {
            if (!selected && !matching) {
                return;
            }
            if (!context.canClick()) {
                paused = true;
                return;
            }
            if (paused) {
                paused = false;
                ThreadUtils.sleep(50L);
                double m = delay();
                if (!(m > 0.0)) {
                    return;
                }
                ThreadUtils.sleep((long) m);
                return;
            }
            if (!context.allows(settings) && world.isSelected()) {
                return;
            }
            skip = accepts(settings);
        }
        if (skip) {
            return;
        }

        long w = context.nextDelay() - 5L;
        long p = w - 50L;
        long offset = 0L;
        if (cache != null) {
            if (p <= offset) {
                w = 45L;
            }
            p = 100L - Math.min(w, 99L);
            offset = 45L;
        }
        double itv = (30 + new Random().nextInt() % 10 + 40.0 * ((p + offset) / 100.0)) / 100.0;
        long before = (long) (w * (1.0 - itv));
        long after = (long) (w * itv);

        if (cache != null) {
            if (!context.canClick()) {
                paused = true;
                return;
            }
            if (context.getHand() == Side.LEFT && invokeLinked(this, settings, 319612025153557L)) {
                return;
            }
        }

        boolean proceed;
        if (context.getHand() != Side.LEFT) {
            proceed = PlayerState.isAlive();
        } else if (cache == null) {
            proceed = matching;
        } else if (matching && !selected && (SoundGate.isPlayable(160) || SoundGate.isPlayable(161))) {
            if (world.isAvailable()) {
                Display2 a = new Display2(world.unwrap());
                context.trackSlot(a);
            }
            return;
        } else {
            proceed = PlayerState.isAlive();
        }

        if (cache == null) {
            if (proceed) {
                context.release();
            }
            Widget3.setMarkers(new int[5]);
            return;
        }
        if (!proceed) {
            return;
        }
        context.tick();
        boolean holding = canAct(context, settings);
        if (holding) {
            context.release();
        }
        ThreadUtils.sleep(before);
        if (holding) {
            context.rightAction();
        }
        context.dispatchClick();
        ThreadUtils.sleep(after);
        if (holding && Gate.isOpen()) {
            context.release();
        }
    }

    public void startThread() {
        WorkerTask runnable = new WorkerTask(this);
        new Thread(runnable).start();
    }

    private static final Object[]  resolved    = new Object[5];
    private static final String[] encodedNames = new String[5];
    private static Class resolveClass(long key) {
        int index = decodeString(key);
        Object entry = resolved[index];
        try {
            if (entry instanceof String) {
                Class cls = Class.forName(encodedNames[index]);
                resolved[index] = cls;
                return cls;
            }
        }
			catch (Exception exception) {
				throw new RuntimeException(exception.toString());
        	}
        return (Class) entry;
    }
    private static void initTables() {
         resolved[0] = "";
         resolved[1] = "";
         resolved[2] = Boolean.TYPE;
         encodedNames[2] = "java/lang/Boolean";
         resolved[3] = "";
         resolved[4] = "";
    }
    static
    {
        initTables();
    }
    private static int decodeString(long key) {
        int index = (int) (key >>> 46);
        if ((null != encodedNames[index])) {
            return index;
        }
        Object entry = resolved[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        switch((int) (key >>> 42 & 63L))
        {
            case 0: shift = 9; break;
            case 1: shift = 40; break;
            case 2: shift = 62; break;
            case 3: shift = 3; break;
            case 4: shift = 36; break;
            case 5: shift = 16; break;
            case 6: shift = 13; break;
            case 7: shift = 28; break;
            case 8: shift = 20; break;
            case 9: shift = 59; break;
            case 10: shift = 45; break;
            case 11: shift = 14; break;
            case 12: shift = 43; break;
            case 13: shift = 31; break;
            case 14: shift = 8; break;
            case 15: shift = 42; break;
            case 16: shift = 15; break;
            case 17: shift = 41; break;
            case 18: shift = 48; break;
            case 19: shift = 52; break;
            case 20: shift = 61; break;
            case 21: shift = 54; break;
            case 22: shift = 25; break;
            case 23: shift = 57; break;
            case 24: shift = 12; break;
            case 25: shift = 6; break;
            case 26: shift = 39; break;
            case 27: shift = 49; break;
            case 28: shift = 34; break;
            case 29: shift = 7; break;
            case 30: shift = 53; break;
            case 31: shift = 51; break;
            case 32: shift = 23; break;
            case 33: shift = 38; break;
            case 34: shift = 37; break;
            case 35: shift = 60; break;
            case 36: shift = 2; break;
            case 37: shift = 10; break;
            case 38: shift = 24; break;
            case 39: shift = 32; break;
            case 40: shift = 4; break;
            case 41: shift = 18; break;
            case 42: shift = 1; break;
            case 43: shift = 58; break;
            case 44: shift = 56; break;
            case 45: shift = 33; break;
            case 46: shift = 35; break;
            case 47: shift = 29; break;
            case 48: shift = 21; break;
            case 49: shift = 11; break;
            case 50: shift = 17; break;
            case 51: shift = 19; break;
            case 52: shift = 50; break;
            case 53: shift = 46; break;
            case 54: shift = 63; break;
            case 55: shift = 44; break;
            case 56: shift = 27; break;
            case 57: shift = 0; break;
            case 58: shift = 47; break;
            case 59: shift = 26; break;
            case 60: shift = 30; break;
            case 61: shift = 22; break;
            case 62: shift = 5; break;
            default: shift = 55; break;
        }
        int[] ints = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
            if (value < 0) {
                value += 128;
            }
            ints[i] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = ints[i % ints.length];
            if ((mask == 0)) {
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        encodedNames[index] = new String(chars);
        return index;
    }
    private static Method resolveMethod(long key) {
        int i = decodeString(key);
        Object entry = resolved[i];
        if ((entry instanceof String)) {
            String str = encodedNames[i];
            int classIdx = 0;
            int idx = str.indexOf('\b');
            classIdx = idx;
            Class cls = resolveClass(Long.parseLong(str.substring(0, idx), 36));
            idx = str.indexOf('\b', classIdx + 1);
            String name = str.substring(classIdx + 1, idx);

            int argsLen = -1;
            int nextIdx = idx;
            for(;;) {
                argsLen++;
                nextIdx = str.indexOf('\b', nextIdx + 1);
                if(nextIdx <= -1)
                    break;
            }

            Class retType = null;
            Class[] params = new Class[argsLen - 1];
            int argStart = idx + 1;
            for (int ai = 0; ai < argsLen; ai++) {
                int argEnd = str.indexOf('\b', argStart);
                retType = resolveClass(Long.parseLong(str.substring(argStart, argEnd), 36));
                if(ai < params.length) {
                    params[ai] = retType;
                }
                argStart = argEnd + 1;
            }
            // check the current class
            Class cur = cls;
            Method met = null;
	        do {
                met = findDeclaredMethod(cur, name, retType, params.length, params);
                if (null != met) {
                    resolved[i] = met;
                    return met;
                }
                if(cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if(null == cur) {
                    cur = resolveClass(FALLBACK_CLASS_KEY);
                    break;
                }
            } while (true);
        
            // check the interfaces
            cur = cls;

	        do {
        		Class[] is = cur.getInterfaces();
	            if (null != is) {
		            for (int j = 0; j < is.length; j++) {
        		    	met = findInheritedMethod(is[j], name, retType, params.length, params);
			            if (null != met) {
        		    		resolved[i] = met;
		                    return met;
        		        }
                	}
	            }
                if(cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if(null == cur) {
                    cur = resolveClass(FALLBACK_CLASS_KEY);
                }
            } while (true);
        
    		StringBuffer sb = new StringBuffer();
	        sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
        	for (int j = 0; j < params.length; j++) {
		        sb.append(params[j].getName());
                if (j + 1 < params.length) {
                    sb.append(", ");
                }
            }
	        sb.append(')');
	        throw new RuntimeException(sb.toString());
        } else {
            return (Method)entry;
        }
    }
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] params) {
        Method[] ms = cls.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            Method m = ms[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] paramTypes = m.getParameterTypes();
                if (paramTypes.length == paramCount) {
                    boolean sw = true;
                    for (int j = 0; j < paramCount; j++) {
                        if (paramTypes[j] != params[j]) {
                            sw = false;
                            break;
                        }
                    }
                    if (sw) {
                        return m;
                    }
                }
            }
        }
        return null;
    }
    private static Method findInheritedMethod(Class cls, String name, Class returnType, int paramCount, Class[] params) {
        Method m = findDeclaredMethod(cls, name, returnType, paramCount, params);
        if (null != m) {
            return m;
        }
        Class[] is = cls.getInterfaces();
        if (null != is) {
            for (int i = 0; i < is.length; i++) {
                m = findInheritedMethod(is[i], name, returnType, paramCount, params);
                if (null != m) {
                    return m;
                }
            }
        }
        return null;
    }
    private static Field findDeclaredField(Class cls, String name, Class returnType) {
        Field[] fs = cls.getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            if (f.getName().equals(name) && f.getType() == returnType) {
                return f;
            }
        }
        return null;
    }
    private static Field findInheritedField(Class cls, String name, Class returnType) {
        Field f = findDeclaredField(cls, name, returnType);
        if (null != f) {
            return f;
        }
        Class[] is = cls.getInterfaces();
        if (null != is) {
            for (int i = 0; i < is.length; i++) {
                f = findInheritedField(is[i], name, returnType);
                if (null != f) {
                    return f;
                }
            }
        }
        return null;
    }
    private static Field resolveField(long key) {
        int i = decodeString(key);
        Object entry = resolved[i];
        Field f = null;
        if (entry instanceof String) {
            String str = encodedNames[i];
            int idx = str.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(str.substring(0, idx), 36));
            int clsIdx = idx;
            idx = str.indexOf('\b', idx + 1);
            String name = str.substring(clsIdx + 1, idx);
            Class retType = resolveClass(Long.parseLong(str.substring(idx + 1), 36));
            Class cur = cls;
            do {
                f = findDeclaredField(cur, name, retType);
                if (null != f) {
                    resolved[i] = f;
                    return f;
                }
                Class[] is = cur.getInterfaces();
                if (null != is) {
                    for (int j = 0; j < is.length; j++) {
                        f = findInheritedField(is[j], name, retType);
                        if (null != f) {
                            resolved[i] = f;
                            return f;
                        }
                    }
                }
                if(cur.getName().equals("java.lang.Object")) break;
                cur = cur.getSuperclass();
                if(null == cur) {
                    cur = resolveClass(FALLBACK_CLASS_KEY);
                }
            } while (true);

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field)entry;
        }
    }
    private static final long FALLBACK_CLASS_KEY = 272743248996750L;


	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteCache(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			error = (thrown instanceof IllegalAccessException) ? new IllegalAccessError(thrown.getMessage()) : error;
			error = (thrown instanceof NoSuchMethodException) ? new NoSuchMethodError(thrown.getMessage()) : error;
			error = (thrown instanceof NoSuchFieldException) ? new NoSuchFieldError(thrown.getMessage()) : error;
			error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {throw (T) thrown;}

	private static LinkFailure wrapError(final LinkFailure cause) {
		return cause;
	}

	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, MethodType type) {
		final MutableCallSite callSite = new MutableCallSite(type);
		try {
			final MethodHandle target = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return callSite;
		} catch (final Exception exception) {
			throw new RuntimeException(String.valueOf("") + " : " + name + " : " + type.toString(), exception);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(TimedWorker.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException caught) {
				cache = CallSiteCache.keep(0, null, CallSiteCache.failure(caught));
			} catch (LinkageError caught) {
				cache = CallSiteCache.keep(0, null, caught);
			}
		}
		return (MethodHandle)cache.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	private static Object linkAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] args) {
		try {
			final MethodHandle target = resolveHandle(lookup, callSite, name, type, (long)args[args.length-1]);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
	}

	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, MethodType type, final long key) {
		final char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			final MethodHandle handle;
			if (kind == 'o' || kind == 'ç' || kind == 'ô' || (kind == 'W')) {
				field = resolveField(key);
				final Class<?> declaringClass = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class<?> fieldType = field.getType();
				if (kind == 'o') {
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				}
				else if (kind == 'ç') {
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				}
				else if (kind == 'ô') {
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				}
				else {
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}
			else {
				method = resolveMethod(key);
				final Class<?> declaringClass = method.getDeclaringClass();
				final String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'E') {
					handle = lookup.findVirtual(declaringClass, methodName, methodType);
				}
				else if (kind == 'õ') {
					handle = lookup.findStatic(declaringClass, methodName, methodType);
				}
				else {
					handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
				}
			}
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception exception) {
			final StringBuilder message = new StringBuilder().append(exception.getClass().getName()).append(" : ");
			message.append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ").append(" : ");
			throw new RuntimeException(message.append(exception.toString()).toString());
		}
	}

	private static MethodType siteType() {
		return MethodType.methodType(Boolean.TYPE, TimedWorker.class, VersionedPrefs.class, long.class);
	}

	private static MethodHandle siteBootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(TimedWorker.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException caught) {
				cache = CallSiteCache.keep(2, null, CallSiteCache.failure(caught));
			} catch (LinkageError caught) {
				cache = CallSiteCache.keep(2, null, caught);
			}
		}
		return (MethodHandle)cache.get();
	}

	private static MethodType siteBootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}


	private static boolean invokeLinked(final TimedWorker worker, final VersionedPrefs prefs, final long key) {

		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(1, CallSiteCache.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError caught) {
				cache = CallSiteCache.keep(1, null, caught);
			}
		}
		try {
			return (boolean)((CallSite)cache.get()).getTarget().invokeExact(worker, prefs, key);
		} catch (Throwable caught) {
			throw CallSiteCache.pass(caught);
		}
	}

}
