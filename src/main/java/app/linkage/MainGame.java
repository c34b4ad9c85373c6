/*
 * A game scene constructs its asset objects in init and steps Registry3's queue one entry per
 * update, drawing a progress bar until the queue is empty. When the queue is empty, update starts
 * the level module and the hud once, and render then adds a title and a banner line. Names and
 * messages come from stringSite helpers, each of which links a CallSite once, stores it in a
 * Linkage cell and invokes it with an id and a long. Reflection helpers resolve classes, fields
 * and methods from descriptors in classNames, which unpackString decodes on first use, and
 * createHandle turns them into MethodHandles. The cache, classNames and Linkage.cells arrays are
 * static and shared; each slot is filled on first use and then reused.
 */
package app.linkage;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Scene whose init, update and render are called by the BaseScene machinery; update drives the
 * queue and render only reads its counts.
 */
public class MainGame
	extends BaseScene
{
	/**
	 * Module that update plays once, when the queue is first seen empty.
	 */
	private ModulePlayer level;
	/**
	 * Resource whose renderUnit is called in the same step that starts the level.
	 */
	private ResourceHandle3 hud;
	/**
	 * Drawn by render only after started is set.
	 */
	private Sprite title;
	private TextRenderer banner;
	/**
	 * Entry polled from Registry3 on one update and released on the next; null when nothing is in
	 * hand.
	 */
	private Identified downloader;
	/**
	 * Set once and never cleared, so the start branch in update runs at most once per scene
	 * instance.
	 */
	private boolean started;
	// Resolved classes, fields and methods; entries start out as encoded strings
	private final static Object cache[]=
	{
		"",
		Integer.TYPE,
		"",
		"",
		""
	};
	// Decoded descriptors for the entries of cache
	private final static String classNames[]=
	{
		null,
		"java/lang/Integer",
		null,
		null,
		null
	};
	public MainGame()
	{
		// The scene name is looked up by a numeric id from Strings.
		super(
			Strings.get(
				5144
			)
		);
	}

	/**
	 * Key input is ignored by this scene.
	 */
	@Override
	public void onKeyHook
	(
		int key,
		char chr
	)
	{
	}

	@Override
	public void init
	(
		GameContext game
	)
		throws FlaggedException
	{
		// Registry3 is reset before any object below is constructed; render's progress bar reads
		// its count and size.
		Registry3.reset(
			true
		);
		// Objects that are not stored in a field are constructed only for what their constructors
		// do.
		new ResourceHandle3(
			stringSite0(5145,338070313461784L)
		);
		new ResourceHandle3(
			stringSite1(5146,338070313461784L)
		);
		hud=new ResourceHandle3(
			stringSite2(5147,338070313461784L)
		);
		new ModulePlayer(
			stringSite3(5148,338070313461784L)
		);
		level=new ModulePlayer(
			stringSite4(5149,338070313461784L)
		);
		new Sprite(
			stringSite5(5150,338070313461784L)
		);
		new Sprite(
			stringSite6(5151,338070313461784L)
		);
		new Sprite(
			stringSite7(5152,338070313461784L)
		);
		new Sprite(
			stringSite8(5153,338070313461784L)
		);
		new Sprite(
			stringSite9(5154,338070313461784L)
		);
		new Sprite(
			stringSite10(5155,338070313461784L)
		);
		title=new Sprite(
			stringSite11(5156,338070313461784L)
		);
		new Sprite(
			stringSite12(5157,338070313461784L)
		);
		new Sprite(
			stringSite13(5158,338070313461784L)
		);
		new Sprite(
			stringSite14(5159,338070313461784L)
		);
		// The font is built from two names and kept under its TextRenderer type for render.
		banner=new BitmapFont(
			stringSite15(5160,338070313461784L)
			,stringSite16(5161,338070313461784L)
		);
	}

	@Override
	public void update
	(
		GameContext game,
		int delta
	)
		throws GameException
	{
		// Releasing happens one update after polling, so render can show the entry's name for at
		// least one frame.
		if(downloader!=null)
		{
			try
			{
				downloader.release();
				try
				{
					// Short pause after each release; an interrupt is swallowed and the release
					// still counts.
					Thread.sleep(
						50
					);
				}
				catch(Exception e)
				{
				}
			}
			catch(IOException e)
			{
				throw new GameException(
					stringSite17(5164,338070313461784L)
					+downloader.getName()
					,e
				);
			}
			downloader=null;
		}
		// Example with three queued entries: call 1 polls A; call 2 releases A and polls B; call 3
		// releases B and polls C; call 4 releases C, finds size 0 and starts the level.
		if(Registry3.getInstance().size()>0)
		{
			downloader=Registry3.getInstance().poll();
		}
		else
		{
			// Only reached when the queue is empty and nothing is in hand; started guards against
			// playing the level twice.
			if(!started)
			{
				started=(true);
				level.play();
				hud.renderUnit();
			}
		}
	}

	@Override
	public void render
	(
		GameContext game,
		Graphics graphics
	)
	{
		if(downloader!=null)
		{
			graphics.drawString(
				stringSite18(5162,338070313461784L)
				+downloader.getName()
				,100,100
			);
		}
		// getCount is the total number of entries and size is the number still queued, so progress
		// counts entries already polled, including the one in hand.
		final int total=Registry3.getInstance().getCount();
		final int progress=Registry3.getInstance().getCount()-Registry3.getInstance().size();
		final float percent=(float)progress/(float)total;
		// Each entry is 40 pixels wide; with a count of 5 and a size of 2 the fill is 3*40 = 120
		// pixels inside an outline of 200.
		graphics.fillRect(
			100,150
			,progress*40,20
		);
		graphics.drawRect(
			100,150
			,total*40,20
		);
		// The title and banner appear only after update has started the level.
		if(started)
		{
			title.draw(
				100
				,200
			);
			banner.drawPlainText(
				100
				,500
				,stringSite19(5163,338070313461784L)
			);
		}
	}

	public static void main(
		String[] args
	)
	{
		try
		{
			// The window is given the scene, an 800 by 600 display mode and then started; a
			// GameException from any step is printed and main returns.
			final GameWindow2 window=new GameWindow2(
				new MainGame()
			);
			window.setDisplayMode(
				800
				,600
				,false
			);
			window.start();
		}
		catch(GameException e)
		{
			e.printStackTrace();
		}
	}

	// Descriptor format: owner, name and type separated by '\010', class ids in base 36
	private final static Field findField(final long pack)
	{
		// unpackString fills classNames[si]; cache[si] stays a String until a Field replaces it,
		// so the instanceof check tells resolved from unresolved entries.
		final int si=unpackString(pack);
		Object o=cache[si];
		if(o instanceof String)
		{
			final String desc=classNames[si];
			int a=0;
			int b=desc.indexOf('\010');
			// Owner and field type are written as base-36 numbers that are fed back into
			// resolveClass, which decodes their own entries.
			final Class owner=resolveClass(Long.parseLong(desc.substring(a,b),36));
			a=b+1;
			b=desc.indexOf('\010',a);
			final String name=desc.substring(a,b);
			a=b+1;
			// The field type runs to the end of the descriptor, with no separator after it.
			final Class type=resolveClass(Long.parseLong(desc.substring(a),36));
			Class cc=owner;
			// The search order is the declared fields of cc, then its interfaces depth first, then
			// the superclass, until java.lang.Object has been searched.
			for(;;)
			{
				Field f=findDeclaredField
					(
						cc
						,name
						,type
					);
				if(f!=null)
				{
					cache[si]=f;
					return f;
				}
				final Class ifs[]=cc.getInterfaces();
				if(ifs!=null)
				{
					int c=0;
					while(c<ifs.length)
					{
						f=findFieldRecursive
							(
								ifs[c]
								,name
								,type
							);
						if(f!=null)
						{
							cache[si]=f;
							return f;
						}
						++c;
					}
				}
				// This check comes after cc has been searched, so Object's own fields are still
				// tried before the exception.
				if(cc.getName().equals("java.lang.Object"))
				{
					final StringBuffer sb=new StringBuffer();
					sb.append
					(
						"NoSuchFieldException in "
					)
					.append(
						owner.getName()
					)
					.append(
						' '
					)
					.append
					(
						type.getName()
					)
					.append
					(
						' '
					)
					.append
					(
						name
					);
					throw new RuntimeException(
						sb.toString()
					);
				}
				cc=cc.getSuperclass();
				// getSuperclass returns null for interfaces and primitives; the walk then
				// continues from a class resolved through the cache.
				if(cc==null)
				{
					cc=resolveClass(
						261121583859684L
					);
				}
			}
		}
		return (Field)o;
	}

	/**
	 * Depth-first search of clazz and the interfaces it extends, in getInterfaces order;
	 * superclasses are not visited and null means no match.
	 */
	private final static Method findMethodRecursive
	(
		final Class clazz
		,final String name
		,final Class returnType
		,final int paramCount
		,final Class paramTypes[]
	)
	{
		Method m=findDeclaredMethod
			(
				clazz
				,name
				,returnType
				,paramCount
				,paramTypes
			);
		if(m!=null)
		{
			return m;
		}
		final Class ifs[]=clazz.getInterfaces();
		if(ifs!=null)
		{
			int c=0;
			while(c<ifs.length)
			{
				m=findMethodRecursive
					(
						ifs[c]
						,name
						,returnType
						,paramCount
						,paramTypes
					);
				if(m!=null)
				{
					return m;
				}
				++c;
			}
		}
		return null;
	}

	/**
	 * Resolves an entry to a Class once and caches it; entries that already hold a Class, such as
	 * Integer.TYPE at index 1, are returned without calling forName.
	 */
	private final static Class resolveClass(final long pack)
	{
		Object o=null;
		final int si=unpackString(pack);
		o=cache[si];
		try
		{
			if(o instanceof String)
			{
				o=Class.forName(classNames[si]);
				cache[si]=o;
			}
		}
		catch(final Exception e)
		{
			// Only the exception's text is kept; the original cause is not attached.
			throw new RuntimeException(e.toString());
		}
		return(Class)o;
	}

	/**
	 * Same interface-only depth-first walk as findMethodRecursive, for fields.
	 */
	private final static Field findFieldRecursive
	(
		final Class clazz
		,final String name
		,final Class type
	)
	{
		Field f=findDeclaredField
			(
				clazz
				,name
				,type
			);
		if(f!=null)
		{
			return f;
		}
		final Class ifs[]=clazz.getInterfaces();
		if(ifs!=null)
		{
			int c=0;
			while(c<ifs.length)
			{
				f=findFieldRecursive
					(
						ifs[c]
						,name
						,type
					);
				if(f!=null)
				{
					return f;
				}
				++c;
			}
		}
		return null;
	}

	// Descriptor format: owner, name, parameter types and return type separated by '\010'
	private final static Method resolveMethod(final long pack)
	{
		// Here every type id, including the last one (the return type), must be followed by
		// '\010'.
		final int si=unpackString(pack);
		Object o=cache[si];
		if(o instanceof String)
		{
			final String desc=classNames[si];
			int a=0;
			int b=desc.indexOf('\010');
			final Class owner=resolveClass(Long.parseLong(desc.substring(a,b),36));
			a=b+1;
			b=desc.indexOf('\010',a);
			final String name=desc.substring(a,b);
			final int nameEnd=b;
			// Counts the separators after the name. For owner, name, A, B, R with a '\010' after
			// each id, count ends at 3, so there are 2 parameters and R is the return type.
			int count=-1;
			do
			{
				++count;
				++b;
			}while((b=desc.indexOf('\010',b))>-1);
			final Class paramTypes[]=new Class[count-1];
			Class returnType=null;
			int p=nameEnd+1;
			int c=0;
			while(c<count)
			{
				b=desc.indexOf('\010',p);
				// Every id is parsed into returnType, and all but the last are also copied into
				// paramTypes, so the last id parsed stays as the return type.
				returnType=resolveClass(Long.parseLong(desc.substring(p,b),36));
				if(c<paramTypes.length)
				{
					paramTypes[c]=returnType;
				}
				p=b+1;
				++c;
			}
			Class cc=owner;
			// First pass: declared methods of the owner and each superclass, up to and including
			// Object.
			for(;;)
			{
				Method m=findDeclaredMethod
					(
						cc
						,name
						,returnType
						,paramTypes.length
						,paramTypes
					);
				if(m!=null)
				{
					cache[si]=m;
					return m;
				}
				if(cc.getName().equals("java.lang.Object"))
				{
					break;
				}
				cc=cc.getSuperclass();
				if(cc==null)
				{
					// A null superclass ends the first pass; the resolved class is not used here.
					resolveClass(
						261121583859684L
					);
					break;
				}
			}
			cc=owner;
			// Second pass: interfaces of the owner and of each superclass, searched depth first.
			for(;;)
			{
				final Class ifs[]=cc.getInterfaces();
				if(ifs!=null)
				{
					int c2=0;
					while(c2<ifs.length)
					{
						Method m=findMethodRecursive
							(
								ifs[c2]
								,name
								,returnType
								,paramTypes.length
								,paramTypes
							);
						if(m!=null)
						{
							cache[si]=m;
							return m;
						}
						++c2;
					}
				}
				if(cc.getName().equals("java.lang.Object"))
				{
					break;
				}
				cc=cc.getSuperclass();
				if(cc==null)
				{
					cc=resolveClass(261121583859684L);
				}
			}
			// Reached only when both passes fail; the message lists owner, return type, name and
			// parameter types.
			final StringBuffer sb=new StringBuffer();
			sb.append
			(
				"NoSuchMethodException in "
			)
			.append
			(
				owner.getName()
			)
			.append
			(
				' '
			)
			.append
			(
				returnType.getName()
			)
			.append
			(
				' '
			)
			.append
			(
				name
			)
			.append
			(
				'('
			);
			c=0;
			while(c<paramTypes.length)
			{
				sb.append(paramTypes[c].getName());
				++c;
				if(c<paramTypes.length)
				{
					sb.append
					(
						", "
					);
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return(Method)o;
	}

	/**
	 * One-time linkage result for a slot in cells. It holds a value or the LinkageError the
	 * attempt raised; slot 0 is the object bootstrap handle, slot 2 the call-site bootstrap
	 * handle, and slots 1 and 3 to 21 the twenty stringSite helpers.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells=
			new AtomicReferenceArray<Linkage>(22);

		final Object value;

		final LinkageError error;

		Linkage(final Object value,final LinkageError error)
		{
			this.value=value;
			this.error=error;
		}

		static Linkage keep(final int index,final Object value,final LinkageError error)
		{
			// compareAndSet lets only the first result into a slot; a thread that loses a race
			// gets the winner's cell back, so all callers share one outcome.
			cells.compareAndSet(index,null,new Linkage(value,error));
			return cells.get(index);
		}

		Object get()
		{
			// A stored error is thrown on every call, so a failed link fails the same way each
			// time instead of being retried.
			if(error!=null)
			{
				throw error;
			}
			return value;
		}

		static Object site(final MethodHandle bootstrap,final Object... args)
		{
			try
			{
				// args[2] must be the MethodType the site is expected to have. A non-CallSite
				// result or a target of another type raises a runtime exception, which the
				// Throwable catch wraps in BootstrapMethodError.
				final Object result=bootstrap.invokeWithArguments(args);
				if(!(result instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if(!((CallSite)result).getTarget().type().equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch(final Error error)
			{
				// Errors, including LinkageErrors, pass through unwrapped so callers can store
				// them as they are.
				throw error;
			}
			catch(final Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(final MethodHandle bootstrap,final Object... args)
		{
			try
			{
				// The bootstrap handle must take a Lookup first and at least two parameters;
				// otherwise it is rejected before it is invoked.
				if(bootstrap.type().parameterCount()<2
					||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				// The identity handle for the class in args[2] casts the bootstrap result to that
				// type; a mismatch surfaces as a wrapped ClassCastException.
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch(final Error error)
			{
				throw error;
			}
			catch(final Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError: IllegalAccessError,
		 * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError for anything else.
		 * A cause that is already a LinkageError is returned as it is.
		 */
		static LinkageError failure(final ReflectiveOperationException throwable)
		{
			if(throwable.getCause() instanceof LinkageError)
			{
				return(LinkageError)throwable.getCause();
			}
			LinkageError result=new IncompatibleClassChangeError(throwable.getMessage());
			if(throwable instanceof IllegalAccessException)
			{
				result=new IllegalAccessError(throwable.getMessage());
			}
			if(throwable instanceof NoSuchMethodException)
			{
				result=new NoSuchMethodError(throwable.getMessage());
			}
			if(throwable instanceof NoSuchFieldException)
			{
				result=new NoSuchFieldError(throwable.getMessage());
			}
			result.initCause(throwable.getCause()==null?throwable:throwable.getCause());
			return result;
		}

		/**
		 * The unchecked cast lets a checked Throwable be thrown without being declared; the
		 * RuntimeException return type lets callers write throw pass(t).
		 */
		static<T extends Throwable>
			RuntimeException pass(Throwable t) throws T
		{
			throw(T)t;
		}
	}

	/**
	 * Exact match on name and on type identity among the fields declared by owner, whatever their
	 * access; inherited fields are not seen.
	 */
	private final static Field findDeclaredField
	(
		final Class owner
		,final String name
		,final Class type
	)
	{
		final Field fields[]=owner.getDeclaredFields();
		int a=0;
		while(a<fields.length)
		{
			final Field f=fields[a];
			if
				(
					f.getName().equals
					(
						name
					)
					&&f.getType()
					==
					type
				)
			{
				return f;
			}
			++a;
		}
		return null;
	}

	/**
	 * Return and parameter types must be the same Class objects, not just assignable. If the
	 * second of two parameters differs, the break leaves c at 1, below paramCount, so the method
	 * is skipped.
	 */
	private final static Method findDeclaredMethod
		(
		final Class owner
		,final String name
		,final Class returnType
		,final int paramCount
		,final Class paramTypes[]
		)
	{
		int b=0;
		final Method ms[]=owner.getDeclaredMethods();
		while(b<ms.length)
		{
			final Method m=ms[b];
			if(m.getName().equals(name)&&m.getReturnType()==returnType)
			{
				final Class ms2[]=m.getParameterTypes();
				if(ms2.length==paramCount)
				{
					int c=0;
					while(c<paramCount)
					{
						if(ms2[c]!=paramTypes[c])
						{
							break;
						}
						++c;
					}
					if(c>=paramCount)
					{
						return m;
					}
				}
			}
			++b;
		}
		return null;
	}

	// Links each call site to linkCallSite, which resolves the real target on first use
	private static CallSite bootstrap
		(
		final MethodHandles.Lookup lookup
			,final String name
			,final MethodType type
		)
	{
		// The first target packs all call arguments into an Object[] and prepends lookup, the
		// site, name and type, which matches objectBootstrapType's five parameters;
		// explicitCastArguments adapts its Object result to the call's type.
		final MutableCallSite ms=new MutableCallSite(type);
		try
		{
			final MethodHandle mh=MethodHandles.explicitCastArguments(MethodHandles.insertArguments(objectBootstrapHandle()
				.asCollector(Object[].class,type.parameterCount()),0,lookup,ms,name,type),type);
			ms.setTarget(mh);
			return ms;
		}
		catch(Exception e)
		{
			throw new RuntimeException(""+" : "+name+" : "+type.toString(),
				e);
		}
	}

	// The first character of name selects getter, setter, static or virtual access
	private static MethodHandle createHandle(
		final MethodHandles.Lookup l
		,final MutableCallSite ms
		,final String name
		,final MethodType type
		,final long pack
	)
	{
		// 0x0043, 0x00eb, 0x00f4 and 0x00c7 select field getter, setter, static getter and static
		// setter. 0x00b5 selects a virtual method, 0x0069 a static one, and any other tag uses
		// findSpecial with the declaring class as caller.
		final char tag=name.charAt(0);
		Object o=null;
		Field f=null;
		Method m=null;
		try
		{
			final MethodHandle mh;
			if(tag==0x0043||tag==0x00eb||tag==0x00f4||tag==0x00c7)
			{
				f=findField(pack);
				final Class clazz=f.getDeclaringClass();
				final String fname=f.getName();
				final Class ftype=f.getType();
				if(tag==0x0043)
				{
					mh=l.findGetter(clazz,fname,ftype);
				}
				else if(tag==0x00eb)
				{
					mh=l.findSetter(clazz,fname,ftype);
				}
				else if(tag==0x00f4)
				{
					mh=l.findStaticGetter(clazz,fname,ftype);
				}
				else
				{
					mh=l.findStaticSetter(clazz,fname,ftype);
				}
			}
			else
			{
				m=resolveMethod(pack);
				final Class clazz=m.getDeclaringClass();
				final String mname=m.getName();
				final MethodType mtype=MethodType.methodType(m.getReturnType(),m.getParameterTypes());
				if(tag==0x00b5)
				{
					mh=l.findVirtual(clazz,mname,mtype);
				}
				else if(tag==0x0069)
				{
					mh=l.findStatic(clazz,mname,mtype);
				}
				else
				{
					mh=l.findSpecial(clazz,mname,mtype,clazz);
				}
			}
			// The call's last parameter is the long pack, which the target does not take.
			// dropArguments adds an ignored long there, so (Foo,int)String becomes
			// (Foo,int,long)String with n = 2.
			final int n=type.parameterCount()-1;
			final MethodHandle mh2=MethodHandles.dropArguments(mh,n,long.class);
			return mh2;
		}
		catch(Exception e)
		{
			final StringBuilder sb=new StringBuilder();
			sb.append(e.getClass().getName())
				.append(" : ")
				.append(f!=null?f.toString():m!=null?m.toString():" null ")
				.append(" : ")
				.append(e.toString());
			// The message names the exception class and the field or method reached; the original
			// exception is not attached as a cause.
			throw new RuntimeException(sb.toString());
		}
	}

	private static Object linkCallSite(
		final MethodHandles.Lookup l
		,final MutableCallSite ms
		,final String name
		,final MethodType type
		,final Object args[]
	)
	{
		try
		{
			// The pack is the last argument, boxed to Long by the collector, so every call through
			// this path must end in a long.
			final MethodHandle mh=createHandle(l,ms,name,type,(Long)args[args.length-1]);
			// Rebinding the site makes later calls go straight to the resolved handle; this one is
			// then completed by spreading the collected arguments.
			ms.setTarget(MethodHandles.explicitCastArguments(mh,type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch(Throwable t)
		{
			// Any Throwable, checked or not, reaches the caller unchanged.
			throw rethrowUnchecked(t);
		}
	}

	private static <T extends Throwable>
			RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		throw(T)t;
	}

	// Decodes the XOR-encoded entry whose index sits in the top bits of pack
	private static int unpackString(final long pack)
	{
		// The top 18 bits of pack give the entry index.
		final int si=(int)(pack>>>46);
		// A filled classNames slot means the entry is already decoded, so repeat calls do no work.
		if(classNames[si]!=null)
		{
			return si;
		}
		final Object entry=cache[si];
		// Entries that hold a resolved object are not decoded, so their classNames slot must
		// already be set, as index 1 is.
		if(!(entry instanceof String))
		{
			return si;
		}
		final int preShift;
		// Bits 42 to 47 choose a shift from the table below.
		switch((int)((pack>>>42)&63))
		{
		case 0:preShift=21;break;
		case 1:preShift=11;break;
		case 2:preShift=38;break;
		case 3:preShift=59;break;
		case 4:preShift=54;break;
		case 5:preShift=26;break;
		case 6:preShift=32;break;
		case 7:preShift=45;break;
		case 8:preShift=22;break;
		case 9:preShift=39;break;
		case 10:preShift=15;break;
		case 11:preShift=57;break;
		case 12:preShift=49;break;
		case 13:preShift=17;break;
		case 14:preShift=18;break;
		case 15:preShift=2;break;
		case 16:preShift=7;break;
		case 17:preShift=46;break;
		case 18:preShift=24;break;
		case 19:preShift=47;break;
		case 20:preShift=37;break;
		case 21:preShift=40;break;
		case 22:preShift=48;break;
		case 23:preShift=5;break;
		case 24:preShift=1;break;
		case 25:preShift=16;break;
		case 26:preShift=60;break;
		case 27:preShift=34;break;
		case 28:preShift=6;break;
		case 29:preShift=31;break;
		case 30:preShift=61;break;
		case 31:preShift=63;break;
		case 32:preShift=44;break;
		case 33:preShift=3;break;
		case 34:preShift=29;break;
		case 35:preShift=10;break;
		case 36:preShift=52;break;
		case 37:preShift=41;break;
		case 38:preShift=53;break;
		case 39:preShift=0;break;
		case 40:preShift=25;break;
		case 41:preShift=62;break;
		case 42:preShift=58;break;
		case 43:preShift=28;break;
		case 44:preShift=30;break;
		case 45:preShift=56;break;
		case 46:preShift=43;break;
		case 47:preShift=35;break;
		case 48:preShift=13;break;
		case 49:preShift=8;break;
		case 50:preShift=55;break;
		case 51:preShift=20;break;
		case 52:preShift=9;break;
		case 53:preShift=50;break;
		case 54:preShift=36;break;
		case 55:preShift=4;break;
		case 56:preShift=42;break;
		case 57:preShift=27;break;
		case 58:preShift=23;break;
		case 59:preShift=14;break;
		case 60:preShift=51;break;
		case 61:preShift=19;break;
		case 62:preShift=33;break;
		default:preShift=12;break;
		}
		final int intXor[]=new int[6];
		int n=0;
		while(n<6)
		{
			// Six 7-bit keys are read from bits 0 to 41, highest first, each reduced by preShift
			// modulo 128; a field of 5 with preShift 21 gives 5 - 21 + 128 = 112.
			int a=(int)((pack>>>(7*(5-n)))&127)-preShift;
			if(a<0)
				a+=128;
			intXor[n]=a;
			++n;
		}
		final String value=(String)entry;
		final char charArray[]=value.toCharArray();
		int sn=0;
		n=0;
		while(n<charArray.length)
		{
			// Keys repeat every six characters; a zero key stops the loop and leaves the remaining
			// characters as they are.
			final int xor=intXor[n%intXor.length];
			if(xor==0)
			{
				break;
			}
			charArray[n]^=xor;
			++n;
		}
		// Only classNames gets the decoded text; cache keeps the encoded string until a resolver
		// replaces it.
		classNames[si]=new String(charArray);
		return si;
	}

	private static MethodHandle objectBootstrapHandle()
	{
		// Slot 0 caches the handle or the failure; two threads racing here may both look it up,
		// but keep lets only the first result stand.
		Linkage linkage=Linkage.cells.get(0);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(0,MethodHandles.lookup().findStatic
					(MainGame.class,"",objectBootstrapType()),null);
			}
			catch(final ReflectiveOperationException throwable)
			{
				linkage=Linkage.keep(0,null,Linkage.failure(throwable));
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(0,null,throwable);
			}
		}
		return(MethodHandle)linkage.get();
	}

	private static MethodType objectBootstrapType()
	{
		// Matches linkCallSite's parameter list and Object return.
		final Class<?>[]parameters=
			{
				MethodHandles.Lookup.class,
				java.lang.invoke.MutableCallSite.class,
				java.lang.String.class,java.lang.invoke.MethodType.class,
				Object[].class
			};
		return MethodType.methodType(Object.class,parameters);
	}

	private static MethodHandle callSiteBootstrapHandle()
	{
		// Same caching scheme as objectBootstrapHandle, in slot 2.
		Linkage linkage=Linkage.cells.get(2);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(2,MethodHandles.lookup().findStatic
					(MainGame.class,"",callSiteBootstrapType()),null);
			}
			catch(final ReflectiveOperationException throwable)
			{
				linkage=Linkage.keep(2,null,Linkage.failure(throwable));
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(2,null,throwable);
			}
		}
		return(MethodHandle)linkage.get();
	}

	private static MethodType callSiteBootstrapType()
	{
		// Matches bootstrap's Lookup, name, MethodType parameters and CallSite return.
		final Class<?>[]parameters=
			{
				MethodHandles.Lookup.class,
				java.lang.String.class,
				java.lang.invoke.MethodType.class
			};
		return MethodType.methodType(CallSite.class,parameters);
	}

	private static MethodType stringSiteType()
	{
		// The (int,long)String shape shared by every stringSite helper; site checks the linked
		// target against it.
		final Class<?>[]parameters=
			{
				java.lang.Integer.TYPE,
				java.lang.Long.TYPE
			};
		return MethodType.methodType(String.class,parameters);
	}

	private static String stringSite0(final int n,final long x)
	{
		// Slot 1; the first call links the site, and a LinkageError from the handle lookup or from
		// site is stored, so later calls rethrow it.
		Linkage linkage=Linkage.cells.get(1);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(1,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(1,null,throwable);
			}
		}
		try
		{
			// invokeExact needs the target to be exactly (int,long)String, which site checked when
			// linking.
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite1(final int n,final long x)
	{
		// Same scheme as stringSite0, using slot 3.
		Linkage linkage=Linkage.cells.get(3);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(3,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(3,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite2(final int n,final long x)
	{
		// Slot 4 holds the site that supplies the hud resource name.
		Linkage linkage=Linkage.cells.get(4);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(4,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(4,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite3(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(5);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(5,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(5,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite4(final int n,final long x)
	{
		// Slot 6 holds the site that supplies the level module name.
		Linkage linkage=Linkage.cells.get(6);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(6,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(6,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite5(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(7);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(7,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(7,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite6(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(8);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(8,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(8,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite7(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(9);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(9,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(9,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite8(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(10);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(10,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(10,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite9(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(11);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(11,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(11,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite10(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(12);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(12,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(12,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite11(final int n,final long x)
	{
		// Slot 13 holds the site that supplies the title sprite name.
		Linkage linkage=Linkage.cells.get(13);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(13,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(13,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite12(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(14);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(14,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(14,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite13(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(15);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(15,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(15,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite14(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(16);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(16,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(16,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite15(final int n,final long x)
	{
		// Slots 17 and 18 hold the two names passed to the BitmapFont.
		Linkage linkage=Linkage.cells.get(17);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(17,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(17,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite16(final int n,final long x)
	{
		Linkage linkage=Linkage.cells.get(18);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(18,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(18,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite17(final int n,final long x)
	{
		// Slot 19 holds the site whose text prefixes the GameException raised when a release
		// fails.
		Linkage linkage=Linkage.cells.get(19);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(19,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(19,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite18(final int n,final long x)
	{
		// Slot 20 holds the site whose text prefixes the name drawn for the entry in hand.
		Linkage linkage=Linkage.cells.get(20);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(20,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(20,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	private static String stringSite19(final int n,final long x)
	{
		// Slot 21, the last of the 22 cells, holds the site for the banner line drawn once the
		// level has started.
		Linkage linkage=Linkage.cells.get(21);
		if(linkage==null)
		{
			try
			{
				linkage=Linkage.keep(21,Linkage.site(callSiteBootstrapHandle(),
					MethodHandles.lookup(),"",stringSiteType()),null);
			}
			catch(final LinkageError throwable)
			{
				linkage=Linkage.keep(21,null,throwable);
			}
		}
		try
		{
			return(String)((CallSite)linkage.get()).getTarget().invokeExact(n,x);
		}
		catch(final Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}
}
