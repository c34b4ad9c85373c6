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

public class ChatPanel extends DraggableWindow
{

	private static final double LARGE_SIZE = 20.0;
	private static final double SMALL_SIZE = 18.0;
	private final Holder contentPanel2;
	private final TextInput listView;
	private final TextLabel2 statusLabel;
	private final ListView chatView;
	private final ColorProperty badge;
	private final Stopwatch2 cooldown = new Stopwatch2();

	// encoded member descriptors, replaced by the resolved class, method or field
	private static final Object[] entries = new Object[5];
	// decoded descriptor text per entry
	private static final String[] decoded = new String[5];

	static
	{
		initTables();
	}

	public ChatPanel()
	{
		super( Strings.get( 1348 ), false );
		(super.getInnerPanel()).setLayout( new GridLayout2( 0.0, 1.0, 5, 1,
				new Bounds2( 0, 0, 0, 0 ) ) );
		Holder row2 = new Holder( false );
		row2.setLayout( new GridLayout2( 0.0, 3.0, 5000, 1, new Bounds2( 0, 2, 0, 2 ) ) );
		addChild2( row2 );

		this.contentPanel2 = new Holder( false );

		this.badge = ColorProperty.fromColor( this,
				colorLabelText( 1349, 303020247136079L ),
				Color.RED );

		this.badge.getComponent().setScale( 95.0 );
		this.badge.isVisible();
		row2.addComponent( this.badge.getComponent() );
		Engine2 worldCheckbox2 = new Engine2(
				AppContext.instance.getModules().getModule( EntityTracers.class ) );
		worldCheckbox2.setOpacity( 14.0 );
		worldCheckbox2.setScale( 95.0 );
		row2.addComponent( worldCheckbox2 );

		ShadowPanel clearBtn2 = new ShadowPanel(
				buttonText( 1350, 303020247136079L ),
				false );
		clearBtn2.setOpacity( 12.0 );
		clearBtn2.setScale( 20.0 );
		clearBtn2.setHandler( new ClickListener( this ) );
		this.listView = new EnterKeyInput( this, 64, clearBtn2 );
		this.listView.getInputField().setScale3( 0.8 );
		this.listView.setOpacity( 12.0 );
		this.listView.setScale( 73.0 );
		this.listView.setText5( inputText( 1351, 303020247136079L ) );
		this.contentPanel2.setLayout( new GridLayout2( 1.0, 1.0, 1, 2,
				new Bounds2( 0, 0, 0, 0 ) ) );
		this.contentPanel2.addComponent( this.listView );
		this.contentPanel2.addComponent( clearBtn2 );
		row2.addComponent( this.contentPanel2 );
		this.statusLabel = new TextLabel2( "", UpdateListeners.DEFAULT, 0.8 );
		this.statusLabel.setOpacity( 10.0 );
		this.statusLabel.setScale( 95.0 );
		this.statusLabel.setShown( false );
		row2.addComponent( this.statusLabel );
		this.chatView = new ListView( false );
		this.chatView.setOpacity( 130.0 );
		row2.addComponent( this.chatView );
		this.setScale( 100.0 );
		this.setOpacity( 20.0 );
	}

	private static Object bootstrap3(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite,
			String s, MethodType methodtype, Object[] object)
	{
		try
		{
			// the last argument carries the encoded member key
			MethodHandle temp = resolveHandle( lookup, mutablecallsite, s,
					methodtype, ((Long) object[object.length - 1]).longValue() );
			mutablecallsite.setTarget( MethodHandles.explicitCastArguments( temp, methodtype ) );
			return (Object) temp.asSpreader( Object[].class, object.length )
					.invoke( object );
		} catch (Throwable t)
		{
			throw rethrow( t );
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String s,
			MethodType methodtype)
	{
		MutableCallSite callsite = new MutableCallSite( methodtype );
		try
		{

			MethodHandle target = MethodHandles.insertArguments(
					dispatchHandle()
							.asCollector( Object[].class,
									methodtype.parameterCount() ),
					0, lookup, callsite,
					s, methodtype );

			target = MethodHandles.explicitCastArguments( target, methodtype );

			callsite.setTarget( target );
			return callsite;

		} catch (Exception e)
		{

			throw new RuntimeException(
					"" + " : " + s + " : "
							+ methodtype.toString(),
					e );
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite,
			String s, MethodType methodtype, long encoded)
	{
		char c = s.charAt( 0 );
		Object o = null;

		Method method = null;
		Field field = null;
		MethodHandle target = null;

		try
		{
			switch (c)
			{
			case 'i':

			case 'K':
			case 'B':
			case 234:

			{

				field = resolveField( encoded );
				Class parent = field.getDeclaringClass();
				String name = field.getName();

				Class ft = field.getType();

				if (c == 'i')
				{
					target = lookup.findGetter( parent, name, ft );
				} else
				{
					if (c == 'K')
					{
						target = lookup.findSetter( parent, name, ft );
					} else
					{
						if (c == 'B')
						{
							target = lookup.findStaticGetter( parent, name,
									ft );
						} else
						{

							target = lookup.findStaticSetter( parent, name,
									ft );
						}
					}
				}

				break;
			}

			default:
			{

				method = resolveMethod( encoded );

				Class parent = method.getDeclaringClass();

				String name = method.getName();

				MethodType mt = MethodType.methodType( method.getReturnType(),
						method.getParameterTypes() );

				if (c == 'O')
				{
					target = lookup.findVirtual( parent, name, mt );
				} else
				{

					if (c == 237)
					{
						target = lookup.findStatic( parent, name, mt );
					} else
					{

						target = lookup.findSpecial( parent, name, mt,
								parent );
					}
				}

				break;
			}
			}

			target = MethodHandles.dropArguments( target,
					methodtype.parameterCount() - 1, new Class[]
							{ long.class } );

			return target;

		} catch (Exception e)
		{

			Object described = field != null ? field.toString()
					: method != null ? method.toString() : " null ";

			String str = e.getClass().getName() + " : " + described + " : "
					+ e.toString();

			throw new RuntimeException( str );
		}
	}

	@Override
	public void setScale(double d)
	{
		super.setScale( d );
	}

	private void selectChannel(String rawName)
	{

		String s = rawName.replace( replaceTargetText( 1352, 303020247136079L ),
				replacementText( 1353, 303020247136079L ) );

		if (s.contains( delimiterCheckText( 1354, 303020247136079L ) ))
		{

			s = s.split( delimiterText( 1355, 303020247136079L ) )[0];
		}

		Item it = Item.find( s );

		this.cooldown.reset();

		if (it == null)
		{

			this.statusLabel.setText3( notFoundText( 1356, 303020247136079L ) );
			return;
		}

		Color c = this.badge.isEffectivelyEnabled();
		this.badge.isVisible();

		this.listView.getEditor().setText( "" );

		this.statusLabel.setText3(
				addedPrefixText( 1357, 303020247136079L ) + rawName );

		addChannelEntry( rawName, c );
	}

	private static Method findDeclaredMethod(Class klass, String name, Class returnType,
			int paramCount, Class[] paramTypes)
	{

		Method[] methods = klass.getDeclaredMethods();

		int ii = 0;
		int jj = 0;

		Method method = null;
		Class testReturnType = null;
		Class[] testParamTypes = null;

		for (ii = 0; ii < methods.length; ii = ii + 1)
		{

			method = methods[ii];

			// check the member name
			if (!method.getName().equals( name ))
			{
				continue;
			}

			testReturnType = method.getReturnType();

			// check return type
			if (testReturnType != returnType)
			{
				continue;
			}

			// check parameter count
			testParamTypes = method.getParameterTypes();

			if (testParamTypes.length != paramCount)
			{
				continue;
			}

			for (jj = 0; jj < paramCount; jj = jj + 1)
			{

				// check parameter types
				if (testParamTypes[jj] != paramTypes[jj])
				{
					break;
				}
			}

			if (jj < paramCount)
				continue;
			else
			{

				return method;
			}
		}

		return null;
	}

	private static Field findDeclaredField(Class klass, String name, Class fieldType)
	{

		Field[] fields = klass.getDeclaredFields();

		for (int ii = 0; ii < fields.length; ii = ii + 1)
		{

			// check the member name
			Field testField = fields[ii];

			if (!testField.getName().equals( name ))
			{
				continue;
			}

			// check the member type
			Class fld_type = testField.getType();

			if (fld_type != fieldType)
			{
				continue;
			}

			return testField;
		}

		return null;
	}

	@Override
	public void reset()
	{
		super.reset();

		if (this.statusLabel.isShown() && this.cooldown.hasElapsed( 2000L ))
		{

			this.statusLabel.setText3( "" );
			this.cooldown.reset();
		}

		this.statusLabel.setShown( !(this.statusLabel.getText2().isEmpty()) );
	}

	private static void initTables()
	{
		Object[] entries = ChatPanel.entries;
		entries[0] = "";
		entries[1] = int.class;
		decoded[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}

	public void showMessage(ColorCheckbox entry)
	{
		this.chatView.getContent().remove( (BoardView) entry.getParent() );
	}

	static TextInput getListView(ChatPanel panel)
	{
		return panel.listView;
	}

	public void addEntry(ColorFilter filter)
	{
		Holder container = new Holder( false );

		container.setScale( 76.0 );
		container.setLayout( new GridLayout2( 1.0, 1.0, 2, 2,
				new Bounds2( 0, 0, 0, 0 ) ) );

		ColorCheckbox row = new ColorCheckbox( container, filter );
		filter.setOwner( row );
		this.chatView.addChild2( container );
	}

	private void addChannelEntry(String name, Color color)
	{
		ColorFilter chatChannel = new ColorFilter( name, color.getRGB() );
		addEntry( chatChannel );
		AppContext.instance.getColorFilters().add( chatChannel );
	}

	static void handleSelection(ChatPanel panel, String name)
	{
		panel.selectChannel( name );
	}

	// Decodes the descriptor of the entry selected by the top bits of the key, once per entry.
	private static int decodeEntry(long key)
	{
		int index = (int) (key >>> 46);
		if (decoded[index] != null) return index;
		Object p = entries[index];
		if (!(p instanceof String)) return index;
		int shift;
		switch ((int) (key >>> 42 & 0x3fL))
		{
		case 0:
			shift = 11;
			break;
		case 1:
			shift = 54;
			break;
		case 2:
			shift = 33;
			break;
		case 3:
			shift = 2;
			break;
		case 4:
			shift = 53;
			break;
		case 5:
			shift = 29;
			break;
		case 6:
			shift = 7;
			break;
		case 7:
			shift = 46;
			break;
		case 8:
			shift = 4;
			break;
		case 9:
			shift = 0;
			break;
		case 10:
			shift = 31;
			break;
		case 11:
			shift = 21;
			break;
		case 12:
			shift = 8;
			break;
		case 13:
			shift = 24;
			break;
		case 14:
			shift = 39;
			break;
		case 15:
			shift = 14;
			break;
		case 16:
			shift = 56;
			break;
		case 17:
			shift = 25;
			break;
		case 18:
			shift = 15;
			break;
		case 19:
			shift = 41;
			break;
		case 20:
			shift = 3;
			break;
		case 21:
			shift = 10;
			break;
		case 22:
			shift = 16;
			break;
		case 23:
			shift = 20;
			break;
		case 24:
			shift = 9;
			break;
		case 25:
			shift = 32;
			break;
		case 26:
			shift = 37;
			break;
		case 27:
			shift = 18;
			break;
		case 28:
			shift = 35;
			break;
		case 29:
			shift = 6;
			break;
		case 30:
			shift = 44;
			break;
		case 31:
			shift = 12;
			break;
		case 32:
			shift = 17;
			break;
		case 33:
			shift = 48;
			break;
		case 34:
			shift = 62;
			break;
		case 35:
			shift = 42;
			break;
		case 36:
			shift = 5;
			break;
		case 37:
			shift = 57;
			break;
		case 38:
			shift = 60;
			break;
		case 39:
			shift = 36;
			break;
		case 40:
			shift = 45;
			break;
		case 41:
			shift = 51;
			break;
		case 42:
			shift = 19;
			break;
		case 43:
			shift = 63;
			break;
		case 44:
			shift = 27;
			break;
		case 45:
			shift = 13;
			break;
		case 46:
			shift = 26;
			break;
		case 47:
			shift = 43;
			break;
		case 48:
			shift = 58;
			break;
		case 49:
			shift = 59;
			break;
		case 50:
			shift = 47;
			break;
		case 51:
			shift = 49;
			break;
		case 52:
			shift = 1;
			break;
		case 53:
			shift = 40;
			break;
		case 54:
			shift = 50;
			break;
		case 55:
			shift = 23;
			break;
		case 56:
			shift = 28;
			break;
		case 57:
			shift = 22;
			break;
		case 58:
			shift = 38;
			break;
		case 59:
			shift = 61;
			break;
		case 60:
			shift = 34;
			break;
		case 61:
			shift = 52;
			break;
		case 62:
			shift = 55;
			break;
		default:
			shift = 30;
			break;
		}
		int[] iKeys = new int[6];
		for (int i = 0; i < 6; i++)
		{
			int k = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (k < 0) k += 128;
			iKeys[i] = k;
		}
		char[] chars = ((String) p).toCharArray();
		for (int x = 0; x < chars.length; x++)
		{
			int iKeyUsing = iKeys[x % iKeys.length];
			if (iKeyUsing == 0) break;
			chars[x] ^= iKeyUsing;
		}
		decoded[index] = new String( chars );
		return index;
	}

	private static Method resolveMethod(long encoded)
	{

		int cacheIndex = decodeEntry( encoded );
		Object o = entries[cacheIndex];

		if (o instanceof String)
		{

			String cacheStr = decoded[cacheIndex];

			// declaring class
			int sepIndex1 = cacheStr.indexOf( 8 );
			Class declaringClass = resolveClass(
					Long.parseLong( cacheStr.substring( 0, sepIndex1 ), 36 ) );

			sepIndex1++;

			// method name
			int sepIndex2 = cacheStr.indexOf( 8, sepIndex1 );
			String methodName = cacheStr.substring( sepIndex1, sepIndex2 );

			// number of type entries: parameter types followed by the return type
			int typeCount = -1;
			int searchIndex = sepIndex2;

			do
			{
				typeCount++;
				searchIndex++;
			} while ((searchIndex = cacheStr.indexOf( 8, searchIndex )) > -1);

			int parameterCount = typeCount - 1;
			Class[] parameterTypes = new Class[parameterCount];
			Class returnType = null;

			int start = sepIndex2 + 1;

			for (int ii = 0; ii < typeCount; ii++)
			{

				int end = cacheStr.indexOf( 8, start );

				returnType = resolveClass(
						Long.parseLong(
								cacheStr.substring( start, end ),
								36 ) );
				if (ii < parameterCount)
				{
					parameterTypes[ii] = returnType;
				}

				start = end + 1;
			}

			Class currentClass = declaringClass;
			Method method = null;

			while (true)
			{

				if (((method = findDeclaredMethod( currentClass,
						methodName, returnType,
						parameterCount, parameterTypes )) != null))
				{

					entries[cacheIndex] = method;
					return method;
				}

				if (currentClass.getName().equals( "java.lang.Object" ))
				{
					break;
				}

				currentClass = currentClass.getSuperclass();

				if (currentClass == null)
				{
					resolveClass( 227795022388467L );
					break;
				}
			}

			currentClass = declaringClass;
			while (true)
			{

				Class[] interfaces = currentClass.getInterfaces();

				if (interfaces != null)
				{
					for (int ii = 0; ii < interfaces.length; ii++)
					{
						if ((method = findInheritedMethod( interfaces[ii],
								methodName, returnType,
								parameterCount, parameterTypes )) != null)
						{
							entries[cacheIndex] = method;
							return method;
						}
					}
				}

				if (currentClass.getName().equals( "java.lang.Object" ))
				{
					break;
				}

				currentClass = (Class) currentClass.getSuperclass();
				if (currentClass == null)
				{
					currentClass = resolveClass( 227795022388467L );
				}
			}

			StringBuffer buf = null;
			buf = new StringBuffer();
			buf.append( "NoSuchMethodException in " );
			buf.append( declaringClass.getName() );
			buf.append( ' ' );
			buf.append( returnType.getName() );
			buf.append( ' ' );
			buf.append( methodName );
			buf.append( '(' );

			int ii = 0;
			while (ii < parameterCount)
			{
				buf.append( parameterTypes[ii].getName() );
				if (++ii < parameterCount)
				{
					buf.append( ", " );
				}
			}
			buf.append( ')' );

			throw new RuntimeException( buf.toString() );

		} else
		{

			return ( (Method) o );
		}
	}

	private static Class resolveClass(long encoded)
	{

		Object o = null;
		int cacheIndex = decodeEntry( encoded );
		Object cached = entries[cacheIndex];
		Class result;

		try
		{
			if (cached instanceof String)
			{

				result = Class.forName( decoded[cacheIndex] );
				entries[cacheIndex] = result;

				return result;
			}
		} catch (Exception e)
		{

			throw new RuntimeException( e.toString() );
		}

		result = (Class) cached;
		return result;
	}

	private static Field findInheritedField(Class currentClass, String name, Class fieldType)
	{

		Field field = findDeclaredField( currentClass, name, fieldType );

		if (field != null)
		{

			return field;
		}

		Class[] interfaces = currentClass.getInterfaces();

		if (interfaces != null)
		{
			for (int ii = 0; ii < interfaces.length; ii++)
			{

				Field result;

				if (((result = findInheritedField( interfaces[ii], name,
						fieldType )) != null))
				{

					return result;
				}
			}
		}

		return null;
	}

	private static Method findInheritedMethod(Class currentClass, String name, Class returnType,
			int paramCount, Class[] paramTypes)
	{

		Method method = findDeclaredMethod( currentClass, name, returnType,
				paramCount, paramTypes );

		if (method != null)
		{

			return method;
		}

		Class[] interfaces = currentClass.getInterfaces();

		if (interfaces != null)
		{
			for (int ii = 0; ii < interfaces.length; ii++)
			{

				Method result;

				if (((result = findInheritedMethod( interfaces[ii], name,
						returnType,
						paramCount, paramTypes )) != null))
				{

					return result;
				}
			}
		}

		return null;
	}

	private static Field resolveField(long encoded)
	{

		int cacheIndex = decodeEntry( encoded );
		Object o = entries[cacheIndex];

		if (o instanceof String)
		{

			String str = decoded[cacheIndex];

			// declaring class
			int sepIndex1 = str.indexOf( 8 );
			Class declaringClass = resolveClass(
					Long.parseLong( str.substring( 0, sepIndex1 ), 36 ) );

			sepIndex1++;

			// field name and type
			int sepIndex2 = str.indexOf( 8, sepIndex1 );
			String fieldName = str.substring( sepIndex1, sepIndex2 );

			sepIndex2++;

			Class fieldType = resolveClass(
					Long.parseLong( str.substring( sepIndex2 ), 36 ) );

			Class currentClass = declaringClass;
			Field field = null;

			while (true)
			{

				if (((field = findDeclaredField( currentClass,
						fieldName, fieldType )) != null))
				{

					entries[cacheIndex] = field;
					return field;
				}

				Class[] interfaces = currentClass.getInterfaces();

				if (interfaces != null)
				{
					for (int ii = 0; ii < interfaces.length; ii++)
					{
						if (((field = findInheritedField( interfaces[ii],
								fieldName, fieldType )) != null))
						{
							entries[cacheIndex] = field;
							return field;
						}
					}
				}

				if (currentClass.getName().equals( "java.lang.Object" ))
				{
					StringBuffer buf = null;
					buf = new StringBuffer();
					buf.append( "NoSuchFieldException in " );
					buf.append( declaringClass.getName() );
					buf.append( ' ' );
					buf.append( fieldType.getName() );
					buf.append( ' ' );
					buf.append( fieldName );
					throw new RuntimeException( buf.toString() );
				}

				currentClass = (Class) currentClass.getSuperclass();
				if (currentClass == null)
				{
					currentClass = resolveClass( 227795022388467L );
				}
			}

		} else
		{

			return ( (Field) o );
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private static String colorLabelText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 0 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 0, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 0, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		Linkage linked = Linkage.cells.get( 1 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 1, MethodHandles.lookup().findStatic( ChatPanel.class, "", bootstrapType() ), null );
			} catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep( 1, null, Linkage.failure( error ) );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 1, null, error );
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType()
	{
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType( CallSite.class, parameters );
	}

	private static MethodType stringSiteType()
	{
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType( String.class, parameters );
	}

	private static String buttonText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 2 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 2, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 2, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static String inputText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 3 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 3, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 3, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static MethodHandle dispatchHandle()
	{
		Linkage linked = Linkage.cells.get( 4 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 4, MethodHandles.lookup().findStatic( ChatPanel.class, "", dispatchType() ), null );
			} catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep( 4, null, Linkage.failure( error ) );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 4, null, error );
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType dispatchType()
	{
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType( Object.class, parameters );
	}

	private static String replaceTargetText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 5 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 5, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 5, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static String replacementText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 6 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 6, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 6, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static String delimiterCheckText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 7 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 7, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 7, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static String delimiterText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 8 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 8, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 8, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static String notFoundText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 9 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 9, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 9, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	private static String addedPrefixText(int index, long key)
	{
		Linkage linked = Linkage.cells.get( 10 );
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep( 10, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType() ), null );
			} catch (LinkageError error)
			{
				linked = Linkage.keep( 10, null, error );
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact( index, key );
		} catch (Throwable thrown)
		{
			throw Linkage.pass( thrown );
		}
	}

	// Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown.
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 11 );
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			cells.compareAndSet( cell, null, new Linkage( value, error ) );
			return cells.get( cell );
		}

		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments( arguments );
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals( arguments[2] ))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error)
			{
				throw error;
			} catch (Throwable thrown)
			{
				throw new BootstrapMethodError( thrown );
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
			} catch (Error error)
			{
				throw error;
			} catch (Throwable thrown)
			{
				throw new BootstrapMethodError( thrown );
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError( thrown.getMessage() );
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError( thrown.getMessage() );
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError( thrown.getMessage() );
			}
			error.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
