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

public class MenuPanel3 extends BlendRenderer
{
	private final SavedProfile host;
	private static int mode;
	private static final Object[] symbolCache;
	private static final String[] symbolNames;

	public static void setMode(int mode)
	{
		MenuPanel3.mode = mode;
	}

	@Override
	public Color getFillColor()
	{
		return fillColor;
	}

	private static CallSite bootstrapCallSite16(MethodHandles.Lookup argLookup, String argName, MethodType argType)
	{
		MutableCallSite localMutableCallSite = new MutableCallSite(argType);
		try
		{
			localMutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, argType.parameterCount()), 0, new Object[] { argLookup, localMutableCallSite, argName, argType }), argType));

			return localMutableCallSite;
		}
		catch (Exception localException)
		{
			StringBuilder localStringBuilder = new StringBuilder();

			localStringBuilder.append("");
			localStringBuilder.append(" : ");
			localStringBuilder.append(argName);
			localStringBuilder.append(" : ");
			localStringBuilder.append(argType.toString());

			throw new RuntimeException(localStringBuilder.toString(), localException);
		}
	}

	private static MethodHandle resolveHandle59(MethodHandles.Lookup argLookup, MutableCallSite argMutableCallSite, String argName, MethodType argType, long argIndirectIndex)
	{
		char c = argName.charAt(0);

		// The first character of the name selects the kind of handle:
		// n, Û, º and û are field accessors, every other character resolves a method.

		Field localField = null;
		Method localMethod = null;
		
		try
		{
			Object localObject;
			if ((c == 'n') || (c == 'Û') || (c == 'º') || (c == 'û'))
			{
				localField = resolveField61(argIndirectIndex);
				Class localClass2 = localField.getDeclaringClass();
				String str1 = localField.getName();
				Class localClass1 = localField.getType();

				if (c == 'n')
				{
					// getfield
					localObject = argLookup.findGetter(localClass2, str1, localClass1);
				}
				else
				{
					if (c == 'Û')
					{
						// putfield
						localObject = argLookup.findSetter(localClass2, str1, localClass1);
					}
					else
					{
						if (c == 'º')
						{
							// getstatic
							localObject = argLookup.findStaticGetter(localClass2, str1, localClass1);
						}
						else
						{
							// putstatic
							localObject = argLookup.findStaticSetter(localClass2, str1, localClass1);
						}
					}
				}
			}
			else
			{
				localMethod = resolveMethod(argIndirectIndex);
				Class localClass3 = localMethod.getDeclaringClass();
				String str2 = localMethod.getName();
				MethodType localMethodType = MethodType.methodType(localMethod.getReturnType(), localMethod.getParameterTypes());

				if (c == 'h')
				{
					localObject = argLookup.findVirtual(localClass3, str2, localMethodType);
				}
				else
				{
					if (c == '¢')
					{
						localObject = argLookup.findStatic(localClass3, str2, localMethodType);
					}
					else
					{
						localObject = argLookup.findSpecial(localClass3, str2, localMethodType, localClass3);
					}
				}
			}
			
			MethodHandle localMethodHandle = MethodHandles.dropArguments((MethodHandle)localObject, argType.parameterCount() - 1, new Class[] { Long.TYPE });

			return localMethodHandle;
		}
		catch (Exception e)
		{
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName());
			builder.append(" : ");
			builder.append(localField != null ? localField.toString() : localMethod != null ? localMethod.toString() : " null ");
			builder.append(" : ");
			builder.append(e.toString());

			throw new RuntimeException(builder.toString());
		}
	}

	private static Object dispatchCall(MethodHandles.Lookup argLookup, MutableCallSite argMutableCallSite, String argName, MethodType argType, Object[] argArgs)
	{
		try
		{
			// The last argument carries the index of the member to link
			MethodHandle localMethodHandle = resolveHandle59(argLookup, argMutableCallSite, argName, argType, ((Long)argArgs[argArgs.length - 1]).longValue());
			argMutableCallSite.setTarget(MethodHandles.explicitCastArguments(localMethodHandle, argType));
			return (Object)localMethodHandle.asSpreader(Object[].class, argArgs.length).invoke(argArgs);
		}
		catch (Throwable localThrowable)
		{
			throw rethrow(localThrowable);
		}
	}

	public static int verify()
	{
		int i = getMode();
		try
		{
			if (i == 0) {
				return 85;
			}
			return 0;
		}
		catch (VerificationException localException)
		{
			throw passThrough3(localException);
		}
	}

	// Decodes the table entry selected by the index, using a key taken from the index itself.
	private static int decodeName(long argIndirectIndex)
	{
		int i = (int)(argIndirectIndex >>> 46);
		if (symbolNames[i] != null) {
			return i;
		}
		Object localObject = symbolCache[i];
		if (!(localObject instanceof String)) {
			return i;
		}
		int k = 0;
		int j;
		switch ((int)(argIndirectIndex >>> 42 & 0x3F))
		{
		case 0: 
			j = 37;
			
			break;
		case 1: 
			j = 8;
			
			break;
		case 2: 
			j = 32;
			
			break;
		case 3: 
			j = 31;
			
			break;
		case 4: 
			j = 26;
			
			break;
		case 5: 
			j = 13;
			
			break;
		case 6: 
			j = 10;
			
			break;
		case 7: 
			j = 46;
			
			break;
		case 8: 
			j = 36;
			
			break;
		case 9: 
			j = 34;
			
			break;
		case 10: 
			j = 47;
			
			break;
		case 11: 
			j = 17;
			
			break;
		case 12: 
			j = 62;
			
			break;
		case 13: 
			j = 24;
			
			break;
		case 14: 
			j = 48;
			
			break;
		case 15: 
			j = 54;
			
			break;
		case 16: 
			j = 25;
			
			break;
		case 17: 
			j = 41;
			
			break;
		case 18: 
			j = 21;
			
			break;
		case 19: 
			j = 20;
			
			break;
		case 20: 
			j = 15;
			
			break;
		case 21: 
			j = 58;
			
			break;
		case 22: 
			j = 3;
			
			break;
		case 23: 
			j = 9;
			
			break;
		case 24: 
			j = 6;
			
			break;
		case 25: 
			j = 2;
			
			break;
		case 26: 
			j = 59;
			
			break;
		case 27: 
			j = 5;
			
			break;
		case 28: 
			j = 19;
			
			break;
		case 29: 
			j = 56;
			
			break;
		case 30: 
			j = 14;
			
			break;
		case 31: 
			j = 33;
			
			break;
		case 32: 
			j = 42;
			
			break;
		case 33: 
			j = 27;
			
			break;
		case 34: 
			j = 18;
			
			break;
		case 35: 
			j = 35;
			
			break;
		case 36: 
			j = 52;
			
			break;
		case 37: 
			j = 28;
			
			break;
		case 38: 
			j = 50;
			
			break;
		case 39: 
			j = 53;
			
			break;
		case 40: 
			j = 1;
			
			break;
		case 41: 
			j = 38;
			
			break;
		case 42: 
			j = 44;
			
			break;
		case 43: 
			j = 60;
			
			break;
		case 44: 
			j = 23;
			
			break;
		case 45: 
			j = 30;
			
			break;
		case 46: 
			j = 11;
			
			break;
		case 47: 
			j = 49;
			
			break;
		case 48: 
			j = 0;
			
			break;
		case 49: 
			j = 16;
			
			break;
		case 50: 
			j = 55;
			
			break;
		case 51: 
			j = 7;
			
			break;
		case 52: 
			j = 63;
			
			break;
		case 53: 
			j = 57;
			
			break;
		case 54: 
			j = 29;
			
			break;
		case 55: 
			j = 12;
			
			break;
		case 56: 
			j = 39;
			
			break;
		case 57: 
			j = 4;
			
			break;
		case 58: 
			j = 45;
			
			break;
		case 59: 
			j = 51;
			
			break;
		case 60: 
			j = 22;
			
			break;
		case 61: 
			j = 61;
			
			break;
		case 62: 
			j = 43;
			
			break;
		default: 
			j = 40;
		}
		int[] arrayOfInt = new int[6];
		for (int m = 0; m < 6; m++)
		{
			int n = (int)(argIndirectIndex >>> 7 * (5 - m) & 0x7F) - j;
			if (n < 0) {
				n += 128;
			}
			arrayOfInt[m] = n;
		}
		char[] arrayOfChar = ((String)localObject).toCharArray();
		for (int m = 0; m < arrayOfChar.length; m++)
		{
			int i1 = arrayOfInt[(m % arrayOfInt.length)];
			if (i1 == 0) {
				break;
			}
			arrayOfChar[m] = ((char)(arrayOfChar[m] ^ i1));
		}
		symbolNames[i] = new String(arrayOfChar);
		return i;
	}

	public static int getMode()
	{
		return mode;
	}

	private static Field resolveField61(long argIndirectIndex)
	{
		int i = decodeName(argIndirectIndex);
		
		Object localObject1 = symbolCache[i];
		Object localObject2;
		Object localObject3;
		Object localObject4;
		if ((localObject1 instanceof String))
		{
			String localObject = symbolNames[i];

			int i1;
			i1 = ((String)localObject).indexOf('\b');
			Class localClass = resolveClass64(Long.parseLong(((String)localObject).substring(0, i1), 36));
			
			i1++;
			int i2 = ((String)localObject).indexOf('\b', i1);
			String str1 = ((String)localObject).substring(i1, i2);
						
			i2++;
			Class localClass1 = resolveClass64(Long.parseLong(((String)localObject).substring(i2), 36));

			Class localClass2 = localClass;
			for (;;)
			{
				localObject2 = findField36(localClass2, str1, localClass1);
				
				if (localObject2 != null)
				{
					symbolCache[i] = localObject2;

					return (Field)localObject2;
				}
				localObject3 = localClass2.getInterfaces();
				
				if (localObject3 != null) {
					for (int j = 0; j < ((Object[])localObject3).length; j++)
					{	
						localObject4 = findFieldInInterfaces24((Class)((Object[])localObject3)[j], str1, localClass1);

						if (localObject4 != null)
						{	
							symbolCache[i] = localObject4;

							return (Field)localObject4;
						}
					}
				}
				if (localClass2.getName().equals("java.lang.Object")) {
					break;
				}
				if ((localClass2 = localClass2.getSuperclass()) == null) {
					localClass2 = resolveClass64(266613368140267L);
				}
			}
			StringBuffer localStringBuffer = new StringBuffer();
			localStringBuffer.append("NoSuchFieldException in ").append(localClass.getName()).append(' ').append(localClass1.getName()).append(' ').append(str1);
			throw new RuntimeException(localStringBuffer.toString());
		}
		return (Field)localObject1;
	}

	private static Method resolveMethod(long argIndirectIndex)
	{
		String localField1;
		String str1;
		Method localMethod;
		
		int i = decodeName(argIndirectIndex);
		
		Object localObject1 = symbolCache[i];
		Class localObject2;
		Class localObject4;
		if ((localObject1 instanceof String))
		{
			localField1 = symbolNames[i];

			int i1 = ((String)localField1).indexOf('\b');
			localObject2 = resolveClass64(Long.parseLong(((String)localField1).substring(0, i1), 36));
			i1++;

			int i2 = ((String)localField1).indexOf('\b', i1);
			str1 = ((String)localField1).substring(i1, i2);

			// Count the type entries that follow the name
			int k = -1;
			for (int m = i2 + 1;; m++)
			{
				k++;
				if ((m = ((String)localField1).indexOf('\b', m)) <= -1) {
					break;
				}
			}
			Class[] arrayOfClass1 = new Class[k - 1];
			localObject4 = null;

			// The last type read is the return type, the ones before it are the parameters
			for (int m = 0; m < k; m++)
			{
				int i4 = ((String)localField1).indexOf('\b', (i2 + 1));
					localObject4 = resolveClass64(Long.parseLong(((String)localField1).substring(i2 + 1, i4), 36));

				if (m < arrayOfClass1.length) {
					arrayOfClass1[m] = localObject4;
				}
				i2 = i4;
			}
			Class localClass1 = localObject2;
			for (;;)
			{
				localMethod = findMethod36(localClass1, str1, (Class)localObject4, arrayOfClass1.length, arrayOfClass1);
				if (localMethod != null)
				{
					symbolCache[i] = localMethod;
					return localMethod;
				}
				if (localClass1.getName().equals("java.lang.Object")) {
					break;
				}
				if ((localClass1 = localClass1.getSuperclass()) == null)
				{
					localClass1 = resolveClass64(266613368140267L);

					break;
				}
			}
			localClass1 = localObject2;
			for (;;)
			{
				Class[] localObject3 = localClass1.getInterfaces();
				if (localObject3 != null) {
					for (int j = 0; j < localObject3.length; j++)
					{
						localMethod = findMethodInInterfaces24((Class)localObject3[j], str1, (Class)localObject4, arrayOfClass1.length, arrayOfClass1);
						if (localMethod != null)
						{
							 symbolCache[i] = localMethod;
							return localMethod;
						}
					}
				}
				if (localClass1.getName().equals("java.lang.Object")) {
					break;
				}
				if ((localClass1 = localClass1.getSuperclass()) == null) {
					localClass1 = resolveClass64(266613368140267L);
				}
			}
			StringBuffer localStringBuffer = new StringBuffer();
			localStringBuffer.append("NoSuchMethodException in ").append(localObject2.getName()).append(' ').append(((Class)localObject4).getName()).append(' ').append(str1).append('(');
			for (int n = 0; n < arrayOfClass1.length; n++)
			{
				localStringBuffer.append(arrayOfClass1[n].getName());
				if ((n + 1) < arrayOfClass1.length) {
					localStringBuffer.append(", ");
				}
			}
			localStringBuffer.append(')');
			throw new RuntimeException(localStringBuffer.toString());
		}
		return (Method)localObject1;
	}

	private static Field findFieldInInterfaces24(Class argClass, String argName, Class<?> argType)
	{
		Field localField = findField36(argClass, argName, argType);
		if (localField != null) {
			return localField;
		}
		Class[] localInterfaces = argClass.getInterfaces();
		if (localInterfaces != null) {
			for (int i = 0; i < localInterfaces.length; i++)
			{
				localField = findFieldInInterfaces24(localInterfaces[i], argName, argType);

				if (localField != null) {
					return localField;
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces24(Class argClass, String argName, Class argReturnType, int argLength, Class[] parameters)
	{
		Method localMethod = findMethod36(argClass, argName, argReturnType, argLength, parameters);
		if (localMethod != null) {
			return localMethod;
		}
		Class[] localInterfaces = argClass.getInterfaces();
		if (localInterfaces != null) {
			for (int i = 0; i < localInterfaces.length; i++)
			{
				localMethod = findMethodInInterfaces24(localInterfaces[i], argName, argReturnType, argLength, parameters);

				if (localMethod != null) {
					return localMethod;
				}
			}
		}
		return null;
	}

	private static Field findField36(Class argClass, String argName, Class argReturnType)
	{
		for (Field localField : argClass.getDeclaredFields()) {
			if ((localField.getName().equals(argName)) && (localField.getType() == argReturnType)) {
				return localField;
			}
		}
		return null;
	}

	private static Method findMethod36(Class argClass, String argName, Class argReturnType, int argLength, Class[] argParamTypes)
	{
		Method[] arrayOfMethod = argClass.getDeclaredMethods();
		for (int i = 0; i < arrayOfMethod.length; i++)
		{
			Method localMethod = arrayOfMethod[i];
			if ((localMethod.getName().equals(argName)) && (localMethod.getReturnType() == argReturnType))
			{
				Class[] arrayOfClass = localMethod.getParameterTypes();
				if (arrayOfClass.length == argLength)
				{
					int j = 1;
					for (int k = 0; k < argLength; k++) {
						if (arrayOfClass[k] != argParamTypes[k]) {
							j = 0;
						}
					}
					if (j != 0) {
						return localMethod;
					}
				}
			}
		}
		return null;
	}

	static
	{
		symbolCache = new Object[5];
		symbolNames = new String[5];

		initTables();

		if (verify() == 0) {
			setMode(35);
		}
	}

	public MenuPanel3(SavedProfile argHost, double argBaseSize)
	{
		super(true);

		host = argHost;
		setBaseSize(argBaseSize);
		setWeight(75.0D);

		BlendRenderer blend = new BlendRenderer(false);
		blend.addAnimation(new Animation2(0.0D, 0.0D, 5000, 2, new Bounds2(0, 0, 0, 1)));
		blend.setColor(fillColor);
		blend.setAnimated(false);
		blend.setBaseSize(getBaseSize());
		blend.setWeight(20.0D);

		TextLabel2 label = new TextLabel2(argHost.getLocation(), SlotIndex.ONE, 1.0D);
		label.setPadding(10.0D);
		label.setBold(false);
		blend.addChild(label);
		addChild(blend);
		TextPanel panel;
		if (argHost.isActive())
		{
			label.setWidth(blend.getBaseSize() * 1.0D);
			addAnimation(new Animation2(2.0D, 2.0D, 5000, 1, new Bounds2(2, 2, 2, 2)));

			BlendRenderer localBlendRenderer2 = new BlendRenderer(false);
			localBlendRenderer2.addAnimation(new Animation2(2.0D, 0.0D, 5000, 3, new Bounds2(0, 0, 0, 0)));
			localBlendRenderer2.setColor(fillColor);
			localBlendRenderer2.setBaseSize(getBaseSize());
			localBlendRenderer2.setWeight(20.0D);


			panel = new TextPanel(stringSite0(2698, 298186169735941L), 0.5F, 6.0F, -1.0F, true);
			panel.setText(stringSite1(2699, 298186169735941L));
			panel.setColor2(Color.BLACK);
			panel.setHighlightColor(Color.WHITE);
			panel.setScale(getBaseSize() * 0.33D);
			panel.setOpacity(15.0D);
			panel.addListener(new ProxyListener(this));
			localBlendRenderer2.addChild(panel);

			panel = new TextPanel(stringSite2(2700, 298186169735941L), 0.33F, 8.5F, 2.0F, true);
			panel.setText(stringSite3(2701, 298186169735941L));
			panel.setColor2(Color.BLACK);
			panel.setHighlightColor(Color.WHITE);
			panel.setScale(getBaseSize() * 0.33D);
			panel.setOpacity(15.0D);
			panel.addListener(new MethodLinker(this, argHost));
			localBlendRenderer2.addChild(panel);

			panel = new TextPanel(stringSite4(2702, 298186169735941L), 0.5F, 6.0F, -1.0F, true);
			panel.setText(stringSite5(2703, 298186169735941L));
			panel.setColor2(Color.BLACK);
			panel.setHighlightColor(Color.WHITE);
			panel.setScale(getBaseSize() * 0.33D);
			panel.setOpacity(15.0D);
			panel.addListener(new SessionCloser(this, argHost));
			localBlendRenderer2.addChild(panel);

			addChild(localBlendRenderer2);
		}
		else
		{
			label.setWidth(blend.getBaseSize() * 0.82D);
			addAnimation(new Animation2(2.0D, 2.0D, 1, 2, new Bounds2(2, 2, 2, 2)));

			BlendRenderer localBlendRenderer1 = new BlendRenderer(false);
			localBlendRenderer1.addAnimation(new Animation2(0.0D, 0.0D, 5000, 1, new Bounds2(0, 0, 0, 0)));
			localBlendRenderer1.setColor(fillColor);
			localBlendRenderer1.setBaseSize(getBaseSize());
			localBlendRenderer1.setWeight(20.0D);


			panel = new TextPanel(stringSite6(2704, 298186169735941L), 0.28F, 1.6F, 3.5F, true);
			panel.setText(stringSite7(2705, 298186169735941L));
			panel.setColor2(Color.BLACK);
			panel.setHighlightColor(Color.WHITE);
			panel.setScale(13.0D);
			panel.setOpacity(17.0D);

			panel.addListener(new CallSiteLinker28(this, argHost, label));
			panel.addListener(new StartAction(this, argHost, label));

			localBlendRenderer1.addChild(panel);

			addChild(localBlendRenderer1);
		}
	}

	public SavedProfile getHost()
	{
		return host;
	}

	private static VerificationException passThrough3(VerificationException argException)
	{
		return argException;
	}

	private static void initTables()
	{
		symbolCache[0] = "";
		symbolCache[1] = Integer.TYPE;
		symbolNames[1] = "java/lang/Integer";
		symbolCache[2] = "";
		symbolCache[3] = "";
		symbolCache[4] = "";
	}

	private static Class resolveClass64(long arg0)
	{
		int i = decodeName(arg0);
		Object localObject1 = symbolCache[i];
		try
		{
			if ((localObject1 instanceof String))
			{
				Class localClass = Class.forName(symbolNames[i]);
				symbolCache[i] = localClass;
				return localClass;
			}
		}
		catch (Exception localException)
		{
			throw new RuntimeException(localException.toString());
		}
		return (Class)localObject1;
	}

		private static <T extends Throwable> RuntimeException rethrow(Throwable arg0) throws T
		{
			throw (T) arg0;
		}
	
	
	
	
	private static String stringSite0(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(0, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static MethodHandle siteBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup()
						.findStatic(MenuPanel3.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError err) {
				cell = LinkageCell.keep(1, null, err);
			}
		}
		return (MethodHandle) cell.get();
	}
	private static MethodType siteBootstrapType() {
		Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}
	private static MethodType stringSiteType() {
		Class<?>[] params = { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}
	private static String stringSite1(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(2, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static String stringSite2(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(3, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static String stringSite3(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(4, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static String stringSite4(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(5, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static String stringSite5(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(6, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static String stringSite6(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(7, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static String stringSite7(int p0, long p1) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
						"", stringSiteType()), null);
			} catch (LinkageError err) {
				cell = LinkageCell.keep(8, null, err);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable err) {
			throw LinkageCell.passOn(err);
		}
	}
	private static MethodHandle invokeBootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9, MethodHandles.lookup()
						.findStatic(MenuPanel3.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(9, null, LinkageCell.failure(e));
			} catch (LinkageError err) {
				cell = LinkageCell.keep(9, null, err);
			}
		}
		return (MethodHandle) cell.get();
	}
	private static MethodType invokeSiteType() {
		Class<?>[] params = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}
	private static final class LinkageCell {
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
		final Object value;
		final LinkageError error;
		LinkageCell(Object v, LinkageError e) {
			value = v;
			error = e;
		}
		static LinkageCell keep(int i, Object v, LinkageError e) {
			cells.compareAndSet(i, null, new LinkageCell(v, e));
			return cells.get(i);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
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
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
				return cast.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				err = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(e.getMessage());
			}
			err.initCause(e.getCause() == null ? e : e.getCause());
			return err;
		}
		static <T extends Throwable> RuntimeException passOn(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
