/*
 * Models a single particle with position, velocity, size, color and a life counter: advance() lets
 * its layer adjust it, then moves it or removes it from its owning scene once life runs out, and
 * draw() renders it either as a point or through its sprite. toString builds part of its text
 * through a lazily linked call site. That call site's bootstrap records the site, and on first use
 * it resolves a field or method from tables of encoded descriptors, caches it and installs the
 * resulting handle as the site's target. Resolved classes, fields, methods and handles are cached
 * in static arrays, so each slot is resolved at most once per successful lookup.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Particle {
	private Scene owner;
	private Item2 layer;
	
	protected Sprite renderer;
	
	/**
	 * Position in the same units the renderer is given; velocity is added once per tick in
	 * advance().
	 */
	protected float posX,posY;
	protected float velX,velY;
	/**
	 * Edge length of the drawn square and twice the point size; grow() keeps it at zero or above.
	 */
	protected float size = 10;
	
	protected int frame;
	protected int mode = MODE_ROUND;
	protected boolean rotating = false;
	
	/**
	 * Color2.NONE acts as a shared "no color yet" marker; the color setters swap it for a private
	 * instance before changing any channel.
	 */
	protected Color2 color = Color2.NONE;
	
	protected float scale = 1;
	
	/**
	 * life counts down by ticks in advance(); maxLife keeps the value passed to reset() and is
	 * changed nowhere else here.
	 */
	protected float life,maxLife;
	
	protected static RenderContext gl;
	
	/**
	 * Parallel slot tables: a String in resolved marks an unresolved slot, which is later replaced
	 * by its Class, Field or Method, and lookupNames holds that slot's descriptor text once
	 * decodeIndex has produced it.
	 */
	private static final Object[] resolved = new Object[5];
	private static final String[] lookupNames = new String[5];
	
	public static final int MODE_ROUND = 1;
	public static final int MODE_STREAK = 2;
	public static final int MODE_BOX = 3;
	
	static{
		// The tables must be filled before gl is set up or anything is resolved, so this call
		// comes first in the initializer.
		initTables();
		gl = ContextFactory.getStrategy();
	}
	
	public Particle(Scene owner){
		this.owner = owner;
	}
	
	@Override
	public String toString(){
		// The middle piece of text comes from linkedString, which links its call site on the first
		// call and reuses it afterwards.
		return super.toString() + linkedString(3855, 295816685697433L) + life;
	}
	
	public Color2 getColor(){
		return color;
	}
	
	public void setPosition(float x,float y){
		this.posX = x;
		this.posY = y;
		
	}
	public void addVelocity(float x, float y){
		this.velX += x;
		this.velY += y;
	}
	public void scaleVelocity(float x, float y, float speed){
		this.velX = x * speed;
		this.velY = y * speed;
	}
	/**
	 * Returns the particle to its starting state for reuse; mode, color and renderer are kept, and
	 * maxLife is set to the new life so later code can compare the two.
	 */
	public void reset(Item2 layer, float life){
		posX = 0;
		this.layer = layer;
		posY = 0;
		velX = 0;
		velY = 0;
		size = 10;
		frame = 0;
		this.life = life;
		maxLife = life;
		rotating = false;
		scale = 1;
	}
	public void setLife(float life){
		this.life = life;
	}
	/**
	 * The layer gets to change the particle before life is reduced, and layer is null until
	 * reset() has run, so calling this first throws NullPointerException. With life 3 and ticks 5,
	 * life becomes -2, the particle does not move and is removed from its owner.
	 */
	public void advance(int ticks){
		layer.update(this,ticks);
		life -= ticks;
		if(life > 0){
			posX += ticks * velX;
			posY += ticks * velY;
		}else{
			owner.remove(this);
		}
	}
	/**
	 * Sets life to 1 rather than back to maxLife.
	 */
	public void resetLife() {
		this.life = 1.0f;
		
	}
	public void setRenderer(Sprite renderer) {
		this.renderer = renderer;
		
	}
	public void grow(float f) {
		this.size += f;
		// Clamps so a negative growth larger than the size leaves a size of 0 rather than a
		// negative one.
		this.size = Math.max(0,this.size);
		
	}
	
	public void displace(float x, float y) {
		this.posX += x;
		this.posY += y;
		
	}
	public void draw(){
		
		// Streak mode always draws a point; round mode draws a point only when the owner's option
		// is on and otherwise falls through to the sprite path along with box mode.
		if((owner.isOptionEnabled() && mode == MODE_ROUND) || mode == MODE_STREAK){
			GlTexture.unbindCurrent();
		
			// GL_POINT_SMOOTH
			gl.enable(2832);
			// The point size is half of size, so a size of 10 gives a 5-unit point.
			gl.setPointSize(size / 2);
			color.bind();
			gl.begin(0);
			gl.vertex(posX,posY);
			gl.end();
		}else{
		
			// The matrix is pushed and popped only when a transform is needed, so unrotated,
			// unscaled particles take the cheaper placement below.
			if(rotating || this.scale != 1){
				gl.push();
				
				gl.translate(posX,posY,0);
				if(rotating){
					// The angle comes from the position relative to the origin, not from the
					// velocity; a particle at (0, 5) gives atan2 = pi/2, which is 90 degrees.
					float angle = (float)((Math.atan2(posY,posX) * 180) / Math.PI);
					gl.rotate(angle,0,0,1);
				}
				
				// Only the Y axis is scaled, so scale stretches the sprite vertically around its
				// center.
				gl.scale(1, scale, 1);
				
				// After the translate the sprite is drawn centered on the origin: a size of 10
				// gives a 10-by-10 quad from (-5, -5).
				renderer.draw((int)-(size/2),(int)-(size/2),(int)size,(int)size,color);
				gl.pop();
				
	
			}else{
				color.bind();
				// Without a transform the quad is offset by half the size so the particle's
				// position stays at its center.
				renderer.place((int)(posX-(size/2)),(int)(posY-(size/2)),(int)size,(int)size);
			}
		}
	}
	public void setColor(float red,float green,float blue, float alpha){
		// Writing into Color2.NONE would change the marker shared by every uncolored particle, so
		// the first call allocates a new color and later calls reuse it.
		if(color == Color2.NONE){
			color = new Color2(red,green,blue,alpha);
		}else{
			color.red = red;
			color.green = green;
			color.blue = blue;
			color.alpha = alpha;
		}
	}
	public void addLife(float f) {
		this.life += f;
	}
	public float getLife(){
		return this.life;
	}
	/**
	 * Rescales the current direction to length f. For velocity (3, 4) and f = 10 the length is 5,
	 * giving (6, 8). A zero velocity divides 0 by 0 and leaves both components NaN.
	 */
	public void setSpeed(float f) {
		float speed = (float)Math.sqrt((velX * velX) + (velY * velY));
		velX *= f;
		velY *= f;
		velX /= speed;
		velY /= speed;
		
	}
	public float getY() {
		return posY;
	}
	public float getX() {
		return posX;
	}
	public void translate(float x, float y) {
		this.posX += x;
		this.posY += y;
	}
	public int getFrame() {
		return this.frame;
	}
	public Item2 getLayer() {
		return this.layer; 
	}
	public float getSize() {
		return this.size;
	}
	public void setFrame(int frame) {
		this.frame = frame;
		
	}
	public boolean isAlive() {
		return this.life > 0;
	}
	public void addColor(float red, float green, float blue, float alpha) {
		// An uncolored particle starts from opaque white before the deltas are added; the channels
		// are not clamped, so they can leave the 0..1 range.
		if(this.color == Color2.NONE){
			this.color = new Color2(1,1,1,1);
		}
		this.color.red += red;
		this.color.green += green;
		this.color.blue += blue;
		this.color.alpha += alpha;
	}
	
	public void addColorBytes(int i, int j, int k, int l) {
		if(this.color == Color2.NONE){
			this.color = new Color2(1,1,1,1);
		}
		// Each byte delta is turned into a float channel delta, so 51 adds 0.2.
		this.color.red += i / 255.0f;
		this.color.green += j / 255.0f;
		this.color.blue += k / 255.0f;
		this.color.alpha += l / 255.0f;
		
	}
	public void setVelocity(float x, float y) {
		// scaleVelocity replaces the velocity, so this sets (x, y) exactly.
		this.scaleVelocity(x,y,1.0f);
		
	}
	public void setSize(float f) {
		this.size = f;
		
	}
	public void setRotating(boolean b) {
		this.rotating = b;
		
	}

	public void setScale(float scale) {
		this.scale = scale;
		
	}
	
	public float getScale() {
		return this.scale;
	}
	
	public float getMaxLife() {
		return this.maxLife;
	}
	
	public boolean isRotating() {
		return this.rotating;
	}
	public void setMode(int mode) {
		this.mode = mode;
	
	}

	/**
	 * Slot 1 is filled in as already resolved, with its name set, so decodeIndex returns straight
	 * away for it; the other slots start as unresolved String entries.
	 */
	private static void initTables() {
		resolved[0] = "";
		resolved[1] = Integer.TYPE;
		lookupNames[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	private static Field resolveField(long arg) {
		// The descriptor is class key, '\b', field name, '\b', type key, with each key written in
		// base 36 and itself resolved as a class slot.
		int n = decodeIndex(arg);
		Object o = resolved[n];
		if (o instanceof String) {
		  Class<?> cls;
		  String s = lookupNames[n];
		  int i = s.indexOf('\b');
		  cls = resolveClass(Long.parseLong(s.substring(0, i), 36));
		  int j = i + 1;
		  i = s.indexOf('\b', j);
		  String fieldName = s.substring(j, i);
		  j = i + 1;
		  Class<?> declType = resolveClass(Long.parseLong(s.substring(j), 36));
		  Class<?> c = cls;
		  // Walks the superclass chain; at each class it checks declared fields first, then that
		  // class's interface graph depth first, and the first match is cached in the slot.
		  while (true) {
		    Field f = findField(c, fieldName, declType);
		    if (f != null) {
		      resolved[n] = f;
		      return f;
		    }
		    Class[] interfaces = c.getInterfaces();
		    if (interfaces != null) {
		      for (int y = 0; y < interfaces.length; y++) {
		        Field f1 = findFieldDeep(interfaces[y], fieldName, declType);
		        if (f1 != null) {
		          resolved[n] = f1;
		          return f1;
		        }
		      }
		    }
		    if (c.getName().equals("java.lang.Object")) {
		      break;
		    }
		    c = c.getSuperclass();
		    if (c == null) {
		      c = resolveClass(259224730509577L);
		    }
		    
		  }
		  // No match: fails with an unchecked exception naming the class, type and field rather
		  // than returning null.
		  StringBuffer sb = new StringBuffer();
		  sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(declType.getName()).append(' ').append(fieldName);
		  throw new RuntimeException(sb.toString());
		} 
		return (Field)o;
	}

	private static Method resolveMethod(long arg) {
		int n = decodeIndex(arg);
		Object o = resolved[n];
		if (o instanceof String) {
		    String s = lookupNames[n];
		    int j;
		    int i = s.indexOf('\b');
		    Class<?> cls = resolveClass(Long.parseLong(s.substring(0, i), 36));
		    j = i + 1;
		    i = s.indexOf('\b', j);
		    // After the name come the parameter type keys and then the return type key, each
		    // followed by '\b'.
		    String methodName = s.substring(j, i);
		    
		    int len = -1;
		    j = i;
		    // Counts the separators after the name, which equals the number of type keys; one of
		    // them is the return type, hence argTypes has len - 1 entries. For "C\bm\bA\bB\bR\b"
		    // len is 3, giving two parameters and return type R.
		    do {
		      len++;
		      j++;
		      j = s.indexOf('\b', j);
		    } while (j > -1);
		    
		    Class[] argTypes = new Class[len - 1];
		    Class<?> retType = null;
		    j = i + 1;
		    for (int y = 0; y < len; y++) {
		      i = s.indexOf('\b', j);
		      Class<?> cls2 = resolveClass(Long.parseLong(s.substring(j, i), 36));
		      if (y < argTypes.length) {
		        argTypes[y] = cls2;
		      } else {
		        retType = cls2;
		      }
		      j = i + 1;
		    }
		    Class<?> c = cls;
		    // Superclasses are searched by declared methods first, and interfaces are tried only
		    // if that whole chain has no match.
		    while (true) {
		      Method m = findMethod(c, methodName, retType, argTypes.length, argTypes);
		      if (m != null) {
		    	  resolved[n] = m;
		    	  return m;
		      }
		      if (c.getName().equals("java.lang.Object")) {
		    	  break;
		      }
		      c = c.getSuperclass();
		      if (c == null) {
		    	  resolveClass(259224730509577L);
		    	  break;
		      }
		    }
		    
		    c = cls;
		    while (true) {
		    	Class[] interfaces = c.getInterfaces();
		    	if(interfaces != null) {
		    		for (int y = 0; y < interfaces.length; y++) {
		    			Method m = findMethodDeep(interfaces[y], methodName, retType, argTypes.length, argTypes);
		    			if (m != null) {
		    				resolved[n] = m;
		    				return m;
		    			}
		    		}
		    	}
		    	if (c.getName().equals("java.lang.Object")) {
		    		break;
		    	}
		    	c = c.getSuperclass();
		    	if (c == null) {
		    		c = resolveClass(259224730509577L);
		    	}
		    
		    }
		    StringBuffer sb = new StringBuffer();
		    sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
		    for(int y = 0; y < argTypes.length;) {
		    	sb.append(argTypes[y].getName());
		    	if(++y < argTypes.length) {
		    		sb.append(", ");
		    	}
		    }
		    
		    sb.append(')');
		    throw new RuntimeException(sb.toString());
		} 
		return (Method)o;
	}

	private static Class<?> resolveClass(long arg) {
		Class<?> c = null;
		int n = decodeIndex(arg);
		Object o = resolved[n];
		try {
			if (o instanceof String) {
				// A class slot's descriptor is a binary class name for Class.forName; any failure
				// is rethrown as a RuntimeException carrying only the exception's text.
				c = Class.forName(lookupNames[n]);
				resolved[n] = c;
				return c;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		c = (Class<?>) o;
		return c;
	}

	private static Field findField(Class<?> clazz,String name,Class<?> type) {
		Field[] fields = clazz.getDeclaredFields();
		for(int x = 0; x < fields.length; x++) {
			Field f = fields[x];
			if(f.getName().equals(name)) {
				// Types are compared with ==, so only the exact declared type matches, never a
				// subtype or a boxed form.
				if(f.getType() == type) {
					return f;
				}
			}
		}
		return null;
	}
	
	// Searches the class and, recursively, its interfaces
	private static Field findFieldDeep(Class<?> clazz,String name,Class<?> type) {
		// Interfaces are searched depth first in getInterfaces() order, and the first match wins.
		Field f = findField(clazz, name, type);
		if(f != null) {
			return f;
		}
		Class[] interfaces = clazz.getInterfaces();
		if(interfaces != null) {
			for(int y = 0; y < interfaces.length; y++) {
				Field f1 = findFieldDeep(interfaces[y], name, type);
				if(f1 != null) {
					return f1;
				}
			}
		}
		return null;
	}
	
	private static Method findMethod(Class<?> clazz,String name,Class<?> retType,int count,Class[] argTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		for(int x = 0; x < methods.length; x++) {
			Method m = methods[x];
			// Name, return type and every parameter type must match exactly, so overloads are told
			// apart only by exact signature.
			if(m.getName().equals(name) && m.getReturnType() == retType) {
				Class[] params = m.getParameterTypes();
				if(params.length == count) {
					int y = 0;
					while(true) {
						if(y >= count) {
							return m;
						}
						if(params[y] != argTypes[y]) {
							break;
						}
						y++;
					}
				}
			}
		}
		return null;
	}
	
	// Searches the class and, recursively, its interfaces
	private static Method findMethodDeep(Class<?> clazz,String name,Class<?> retType,int count,Class[] argTypes) {
		// Interfaces are searched depth first in getInterfaces() order, and the first match wins.
		Method m = findMethod(clazz, name, retType, count, argTypes);
		if(m != null) {
			return m;
		}
		Class[] interfaces = clazz.getInterfaces();
		if(interfaces != null) {
			for(int y = 0; y < interfaces.length; y++) {
				Method m1 = findMethodDeep(interfaces[y], name, retType, count, argTypes);
				if(m1 != null) {
					return m1;
				}
			}
		}
		return null;
	}
	
	// Decodes the lookup string at the index held in arg, once, and returns the index
	private static int decodeIndex(long arg) {
		// The slot index is the top bits of arg; an already decoded or already resolved slot is
		// returned without touching the rest of arg.
		int n1 = (int)(arg >>> 46);
		if (lookupNames[n1] != null) {
			return n1;
		}
		Object obj = resolved[n1];
		if (!(obj instanceof String)) {
			return n1;
		}
		// The next six bits pick an offset from the table below; any value above 62 takes the
		// default.
		int targ = (int)(arg >>> 42 & 63L);
		int z = 0;
		switch(targ) {
		case 0:
			z = 9;
			break;
		case 1:
			z = 48;
			break;
		case 2:
			z = 14;
			break;
		case 3:
			z = 11;
			break;
		case 4:
			z = 15;
			break;
		case 5:
			z = 20;
			break;
		case 6:
			z = 26;
			break;
		case 7:
			z = 8;
			break;
		case 8:
			z = 43;
			break;
		case 9:
			z = 5;
			break;
		case 10:
			z = 1; 
			break;
		case 11:
			z = 42;
			break;
		case 12:
			z = 17;
			break;
		case 13:
			z = 46;
			break;
		case 14:
			z = 21;
			break;
		case 15:
			z = 31;
			break;
		case 16:
			z = 32;
			break;
		case 17:
			z = 45;
			break;
		case 18:
			z = 2;
			break;
		case 19:
			z = 33;
			break;	 
		case 20:
			z = 4;
			break;
		case 21:
			z = 41;
			break;
		case 22:
			z = 10;
			break;
		case 23:
			z = 54;
			break;
		case 24:
			z = 16;
			break;
		case 25:
			z = 37;
			break;
		case 26:
			z = 50;
			break;
		case 27:
			z = 59;
			break;
		case 28:
			z = 34;
			break;
		case 29:
			z = 18;
			break;
		case 30:
			z = 12;
			break;
		case 31:
			z = 56;
			break;
		case 32:
			z = 62;
			break;
		case 33:
			z = 61;
			break;
		case 34:
			z = 39;
			break;
		case 35:
			z = 36;
			break;
		case 36:
			z = 19;
			break;
		case 37:
			z = 29;
			break;
		case 38:
			z = 3;
			break;
		case 39:
			z = 23;
			break;
		case 40:
			z = 47;
			break;
		case 41:
			z = 27;
			break;
		case 42:
			z = 22;
			break;
		case 43:
			z = 40;
			break;
		case 44:
			z = 52;
			break;
		case 45:
			z = 30;
			break;
		case 46:
			z = 38;
			break;
		case 47:
			z = 24;
			break;
		case 48:
			z = 13;
			break;
		case 49:
			z = 53;
			break;
		case 50:
			z = 6;
			break;
		case 51:
			z = 58;
			break;
		case 52:
			z = 44;
			break;
		case 53:
			z = 63;
			break;
		case 54:
			z = 55;
			break;
		case 55:
			z = 35;
			break;
		case 56:
			z = 25;
			break;
		case 57:
			z = 7;
			break;
		case 58:
			z = 57;
			break;
		case 59:
			z = 51;
			break;
		case 60:
			z = 28;
			break;
		case 61:
			z = 0;
			break;
		case 62:
			z = 60;
			break;
		default:
			z = 49;
			break;
		}
		int l = 6;
		int[] keys = new int[l];
		for (int i1 = 0; i1 < l; i1++) {
			// The low 42 bits hold six 7-bit groups, read from the most significant one first;
			// each has the offset subtracted modulo 128, so a group of 5 with an offset of 9 wraps
			// to 124.
			long l2 = arg >>> 7 * (5 - i1) & 127L;
			int k = (int)l2;
			k -= z;
			if (k < 0) {
				k += 128;
			}
			keys[i1] = k;
		}
		String s = (String)obj;
		char[] ca = s.toCharArray();
		// The six keys are applied by XOR in turn to each character; a zero key ends the pass, so
		// characters from that point on are kept as they are.
		for (int i1 = 0; i1 < ca.length; i1++) {
			int l2 = keys[i1 % keys.length];
			if (l2 == 0) {
				break;
			}
			int c = ca[i1];
			c ^= l2;
			ca[i1] = (char)c;
		}
		s = new String(ca);
		// The result goes into lookupNames, which the first check above uses to skip decoding on
		// later calls; the resolved slot keeps its String marker until a resolve method replaces
		// it.
		lookupNames[n1] = s;
		return n1;
	}

	// The first char of the name selects the kind of field or method handle
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller,MutableCallSite callSite,String siteName,MethodType type,long l) { 
		// I, Ç, ¥ and y pick instance getter, instance setter, static getter and static setter; º
		// and Ô pick virtual and static methods, and any other character binds the method through
		// findSpecial with its declaring class as caller.
		char targ = siteName.charAt(0);
		
		Method m = null;
		Field f = null;
		MethodHandle result = null;
		try {
			if(targ == 'I' || targ == 'Ç' || targ == '¥' || targ == 'y'){
				f = resolveField(l);
				Class<?> c = f.getDeclaringClass();
		        String name = f.getName();
		        Class<?> type2 = f.getType();
		        if (targ == 'I') {
		          result = caller.findGetter(c, name, type2);
		        } else if (targ == 'Ç') {
		          result = caller.findSetter(c, name, type2);
		        } else if (targ == '¥') {
		          result = caller.findStaticGetter(c, name, type2);
		        } else {
		          result = caller.findStaticSetter(c, name, type2);
		        } 
			}else{
				m = resolveMethod(l);

		        Class<?> c = m.getDeclaringClass();
		        String name = m.getName();
		        MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
		        if (targ == 'º') {
		          result = caller.findVirtual(c, name, mtype);
		        } else if (targ == 'Ô') {
		          result = caller.findStatic(c, name, mtype);
		        } else {
		          result = caller.findSpecial(c, name, mtype, c);
		        } 
			}
			// Every call site passes its descriptor key as a trailing long, so a long is added at
			// the last position and ignored by the target. A site of type (int, long)String thus
			// reaches a target that takes only the int.
			result = MethodHandles.dropArguments(result, (type.parameterCount() - 1), long.class);
		}catch(Exception ex){
			// The message names the resolved member, if there is one, before the underlying
			// exception text.
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName());
			sb.append(" : ");
			sb.append((f != null ? f.toString() : (m != null ? m.toString() : " null ")));
			sb.append(" : ");
			sb.append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
		return result;
	}

	/**
	 * Must match the invokeExact call in linkedString exactly, (int, long) returning String, or
	 * that call throws WrongMethodTypeException.
	 */
	private static MethodType siteType() { return MethodType.methodType(String.class, new Class[] { int.class, long.class }); }

	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType mtype) {
		MutableCallSite site = new MutableCallSite(mtype);
		try {
			// The first target gathers all call arguments into an Object[] and calls invokeLinked
			// with the caller, this site, the name and the type already bound;
			// explicitCastArguments adapts its Object result back to the site's own type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle()
					.asCollector(Object[].class, mtype.parameterCount()), 0, caller, site, name, mtype), mtype));
			return site;
		} catch (Exception ex) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(mtype.toString()).toString(), ex);
		}
	}
	
	private static String linkedString(int key, long seed) {
		// Cell 0 caches the linked CallSite, or the LinkageError that linking raised, which is
		// then rethrown on every call.
		CallSiteCell cell = CallSiteCell.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", siteType() }), null);
			} catch (LinkageError err) {
				cell = CallSiteCell.keep(0, null, err);
			}
		}
		try {
			// The cast to String is needed so invokeExact's call type is (int, long)String;
			// checked exceptions are rethrown unwrapped through pass.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable ex) {
			throw CallSiteCell.pass(ex);
		}
	}

	private static MethodHandle bootstrapHandle() {
		  // Cell 1 caches the bootstrap method handle; a reflective failure is turned into the
		  // matching LinkageError and stored, so every later call rethrows it.
		  CallSiteCell cell = CallSiteCell.cells.get(1);
		  if (cell == null) {
		    try {
		      MethodType mtype = bootstrapType();
		      Class<?> cls = Particle.class;
		      MethodHandle mh = MethodHandles.lookup().findStatic(cls,"",mtype);
		      cell = CallSiteCell.keep(1, mh, null);
		    } catch (ReflectiveOperationException ROE) {
		      cell = CallSiteCell.keep(1, null, CallSiteCell.failure(ROE));
		    } catch (LinkageError LE) {
		      cell = CallSiteCell.keep(1, null, LE);
		    } 
		  }
		  return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
	
	private static final class CallSiteCell {
		/**
		 * Slot 0 holds the call site, slot 1 the bootstrap handle and slot 2 the invokeLinked
		 * handle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(3);
		final Object value;
		final LinkageError error;
		
		CallSiteCell(Object value, LinkageError error){ 
			this.value = value;
			this.error = error;
		}
		
		static Object constant(MethodHandle arg,Object... args) {
			try {
				// The handle must take a Lookup first and at least two arguments; its result is
				// then passed through an identity handle of the type in args[2], which fails if
				// the value does not fit that type.
				if(arg.type().parameterCount() < 2 ||
						arg.type().parameterType(0) != MethodHandles.Lookup.class){
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)args[2]).invoke(arg.invokeWithArguments(args));
			}catch(Error err){
				 throw err;
			}catch(Throwable ex){
				 throw new BootstrapMethodError(ex);
			}
		}
		static Object site(MethodHandle arg,Object... args) {
			try {
				Object obj = arg.invokeWithArguments(args);
				if (!(obj instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The site's target must have exactly the type requested in args[2]; non-Error
				// failures are wrapped in BootstrapMethodError.
				if (!((CallSite)obj).getTarget().type().equals(args[2])) 
		          throw new WrongMethodTypeException();
		        return obj;
			}catch(Error err){
				throw err;
			}catch(Throwable ex){
				throw new BootstrapMethodError(ex);
			}
		}
		static LinkageError failure(ReflectiveOperationException arg) {
			// A LinkageError cause is returned as it is; otherwise the most specific LinkageError
			// matching the exception type is built, and its cause set to the original cause or to
			// the exception itself.
			if (arg.getCause() instanceof LinkageError) 
				return (LinkageError)arg.getCause(); 
			LinkageError err = (LinkageError)new IncompatibleClassChangeError(arg.getMessage());
			if (arg instanceof IllegalAccessException) 
				err = (LinkageError)new IllegalAccessError(arg.getMessage());
			if (arg instanceof NoSuchMethodException) 
				err = (LinkageError)new NoSuchMethodError(arg.getMessage());
			if (arg instanceof NoSuchFieldException) 
				err = (LinkageError)new NoSuchFieldError(arg.getMessage());
			err.initCause((arg.getCause() != null) ? arg.getCause() : arg);
			return err;
		}
		
		static CallSiteCell keep(int n,Object o, LinkageError le) {
			// compareAndSet keeps whichever cell was stored first when threads race, and the
			// stored cell is returned so all callers share one result.
			cells.compareAndSet(n, null, new CallSiteCell(o,le));
			return cells.get(n);
		}
		
		Object get() {
			if (error != null) throw error; 
			return value;
		}
		
		static <T extends Throwable> RuntimeException pass(Throwable arg) throws T  {
			// The unchecked cast lets any Throwable, checked ones included, be thrown unchanged;
			// the declared return type only lets callers write "throw pass(ex)".
			throw (T)arg;
	    }
		
	 }
	
	private static MethodHandle invokeLinkedHandle(){
		CallSiteCell cell = CallSiteCell.cells.get(2);
		if(cell == null){
			try{
				MethodHandle mh = MethodHandles.lookup().findStatic(
							Particle.class,"",invokeLinkedType());
				cell = CallSiteCell.keep(2,mh,null);
			}catch(ReflectiveOperationException ex){
				cell = CallSiteCell.keep(2,null,CallSiteCell.failure(ex));
			}catch(LinkageError err){
				cell = CallSiteCell.keep(2,null,err);
			}
		}
		return (MethodHandle)cell.get();
	}
	private static MethodType invokeLinkedType(){
		 // Must match invokeLinked's parameters exactly, since the handle is looked up by this
		 // type.
		 return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class});
	}
	private static Object invokeLinked(MethodHandles.Lookup lkp,MutableCallSite site,String arg0, MethodType type,Object[] arg1){
		try{
			// The trailing argument is the descriptor key; the resolved handle becomes the site's
			// target, so later calls go straight to it and skip resolution.
			MethodHandle mh = resolveHandle(lkp,site,arg0,type,((Long)arg1[arg1.length -1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// This first call still runs the resolved member by spreading the collected arguments
			// back out.
			return mh.asSpreader(Object[].class,arg1.length).invoke(arg1);
		}catch(Throwable ex){
			throw rethrow(ex);
		}
	}
	
	/**
	 * Throws the given Throwable unchanged through the same unchecked cast as pass.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
