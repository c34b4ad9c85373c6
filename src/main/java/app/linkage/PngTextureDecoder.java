/*
 * Decodes a PNG stream into a direct ByteBuffer whose dimensions are rounded up to powers of two,
 * writes edge bytes into the padding, and can widen RGB data to RGBA. decode stores the image and
 * texture sizes, bit depth and buffer in instance fields, so the getters report real values only
 * after a decode call. The remaining static code is a linking layer: a long token picks a slot
 * through decodeName, the slot's name is resolved by reflection into a Class, Field or Method, and
 * resolveHandle turns that member into a method handle installed on a MutableCallSite. CallLinkage
 * keeps each linked handle or its failure in one of four cells, so each cell links at most once.
 */
package app.linkage;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;

public class PngTextureDecoder implements StreamDecoder {

	/**
	 * Source image width in pixels as reported by the reader; getStride returns it.
	 */
	private int width;
	
	/**
	 * Source image height in pixels; getDepth returns it and the alpha test in decode compares
	 * against it.
	 */
	private int height;
	
	/**
	 * Padded texture height, the smallest power of two of at least 2 that is not below height.
	 */
	private int textureHeight;
	
	/**
	 * Padded texture width, computed like textureHeight; it also sets the row stride of buffer.
	 */
	private int textureWidth;
	
	private PngReader reader;
	
	/**
	 * Bits per pixel of the returned buffer, 24 for RGB and 32 for RGBA.
	 */
	private int bitDepth;
	
	/**
	 * Pixel data from the last decode, replaced when RGB is widened to RGBA.
	 */
	private ByteBuffer buffer;
    
    /**
     * One slot per symbol, indexed by the top 18 bits of a token: a String value means the slot is
     * not yet resolved, and any other value is the cached Class, Field or Method.
     */
    private static final Object[] resolvedCache=new Object[5];
    
    /**
     * Decoded text for each slot, filled lazily by decodeName; a non-null entry means decoding is
     * already done.
     */
    private static final String[] symbolNames=new String[5];
    
    static{
		initCache();
    }	
    
    @Override
    public int getWidth() {
        return textureWidth;
    }

    /**
     * The decoded name has three parts split by '\b': a base-36 token for the declaring class, the
     * field name, and a base-36 token for the field type. The search checks each class's own
     * fields, then its superinterfaces recursively, then moves to the superclass until Object has
     * been checked. A match is cached in the slot, and no match throws RuntimeException.
     */
    private static Field resolveField(final long compressed) {
        final int symbolId=decodeName(compressed);
        Object resolved=resolvedCache[symbolId];
        if(resolved instanceof String) {
            final String symbolName=symbolNames[symbolId];

            int pointer=0,next=0;

            next=symbolName.indexOf('\b',pointer);
            // Each class part is itself a token, parsed in radix 36 and resolved through
            // resolveClass, so one lookup can trigger further decoding and caching.
            final Class<?>factoryClazz=resolveClass(Long.parseLong(symbolName.substring(pointer,next),36));
            next+=1;
            pointer=next;
            next=symbolName.indexOf('\b',pointer);
            final String fieldName=symbolName.substring(pointer,next);
            next+=1;
            pointer=next;
            // The type token is the last part and runs to the end of the string, so no trailing
            // separator is needed here.
            final Class<?>targetClazz=resolveClass(Long.parseLong(symbolName.substring(pointer),36));

            Class<?>currClazz=factoryClazz;
            while(true) {
                final Field getter=findDeclaredField(currClazz, fieldName,targetClazz);
                if(getter!=null) {
                    return(Field) (resolvedCache[symbolId]=getter);
                }

                // concrete superinterfaces?
                final Class<?>[]interfaces=currClazz.getInterfaces();
                if(interfaces!=null) {
                    for(int index=0; index<interfaces.length; index++) {
                        final Field field =findField(interfaces[index], fieldName,targetClazz);
                        if(field!=null) {
                            return(Field) (resolvedCache[symbolId]=field);
                        }
                    }
                }

                // Object is the last class searched; the loop ends after checking it.
                if(currClazz.getName().equals("java.lang.Object")) {
                    break;
                }
                currClazz=currClazz.getSuperclass();
                // A null superclass, as for an interface or primitive, continues the search with
                // the class named by a fixed token.
                if(currClazz==null) {
                    currClazz=resolveClass(259545472827808L);
                }
            }

            // The message lists the declaring class, field type and field name to locate the
            // failed lookup.
            final StringBuffer buf=new StringBuffer();
            buf.append("NoSuchFieldException in ").append(factoryClazz.getName()).append(' ').append(targetClazz.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buf.toString());
        }
        return(Field) resolved;    	
    }

    /**
     * Doubles from 2 until reaching i, so the result is never below 2: 1 gives 2, 300 gives 512
     * and 512 stays 512.
     */
    private int nextPowerOfTwo(int i) {
		int p = 2;
		while (p < i)
			p *= 2;
		return p;
	}

    /**
     * Depth-first search of the class's own fields and then of each superinterface in declaration
     * order; superclasses are not visited, since the callers walk those.
     */
    private static Field findField(Class<?>currClazz,String fieldName, Class<?> targetClazz){
        final Field getter=findDeclaredField(currClazz, fieldName,targetClazz);
        if(getter!=null) {
            return getter;
        }

        // concrete superinterfaces?
        final Class<?>[]interfaces=currClazz.getInterfaces();
        if(interfaces!=null) {
            for(int index=0; index<interfaces.length; index++) {
                final Field field =findField(interfaces[index], fieldName,targetClazz);
                if(field!=null) {
                    return field;
                }
            }
        }
        return null;
    }
    
    /**
     * Same depth-first interface search as findField, matching methods by name, exact return type
     * and exact parameter types.
     */
    private static Method findMethod(Class<?>currClazz,String fieldName,Class<?> returnClass,final int paramCount,Class<?>[]targetClazz){
    	final Method getter=findDeclaredMethod(currClazz, fieldName,returnClass,paramCount,targetClazz);
        if(getter!=null) {
        	return getter;
        }

        // concrete superinterfaces?
        final Class<?>[]interfaces=currClazz.getInterfaces();
        if(interfaces!=null) {
            for(int index=0; index<interfaces.length; index++) {
            	final Method field =findMethod(interfaces[index], fieldName,returnClass,paramCount, targetClazz);
                if(field!=null) {
                    return field;
                }
            }
        }
        return null;
    }    
    
    /**
     * Decodes the slot's name and loads it with Class.forName on first use, then caches the Class
     * so later calls skip both steps.
     */
    private static Class<?> resolveClass(final long compressed) {
        final int symbolId=decodeName(compressed);
        Object resolved=resolvedCache[symbolId];
        if(resolved instanceof String) {
            try{
	            final Class<?> clazz=Class.forName(symbolNames[symbolId]);
	            resolvedCache[symbolId]=clazz;
	            return clazz;
            }catch(Exception e){
            	// Only the exception's toString is kept in the message; the original exception is
            	// not attached as the cause.
            	throw new RuntimeException(e.toString());
            }
        }
        return (Class<?>) resolved;    	
    }

    @Override
    public int getHeight() {
        return textureHeight;
    }

    @Override
    public int getStride() {
        return width;
    }

    /**
     * Fills the cache before any lookup; slots given a String stay unresolved until their names
     * are decoded on first use.
     */
    private static void initCache(){
    	resolvedCache[0]="";
    	
    	// Slot 1 already holds the primitive int, so decodeName returns early for it and
    	// resolveClass returns int.class without calling Class.forName.
    	resolvedCache[1]=int.class;
    	symbolNames[1]="java/lang/Integer";
    	
    	resolvedCache[2]="";
    	
    	resolvedCache[3]="";
    	
    	resolvedCache[4]="";
    }
    

    /**
     * The decoded name is the declaring-class token, the method name, then one token per parameter
     * and finally the return-type token, each of these followed by '\b'. For example
     * "C\bm\bP\bR\b" gives one parameter type P and return type R. The search checks declared
     * methods along the superclass chain first, then the interfaces of each class in that chain,
     * and caches the first match.
     */
    private static Method resolveMethod(final long compressed) {
        final int symbolId=decodeName(compressed);
        Object resolved=resolvedCache[symbolId];
        if(resolved instanceof String) {
            final String symbolName=symbolNames[symbolId];

            int pointer=0,next=0;

            next=symbolName.indexOf('\b',pointer);
            final Class<?>factoryClazz=resolveClass(Long.parseLong(symbolName.substring(pointer,next),36));
            next+=1;
            pointer=next;
            next=symbolName.indexOf('\b',pointer);
            final String methodName=symbolName.substring(pointer,next);
            final int nameEnd=next;

            // Counts the separators after the name; each one closes one type token, so the count
            // equals the number of parameters plus one.
            int targetNum=-1;
            do
            {
               targetNum++;
               if( (next=symbolName.indexOf('\b',next+1))<=-1)
               {
                  break; 
               }
            }while(true);        

            // All tokens but the last are parameter types; the last is the return type.
            final Class<?>[]targetClazz=new Class<?>[targetNum-1];
            Class<?>returnClass=null;
            pointer=nameEnd+1;
            for(int i=0;i<targetNum;i++)
            {
               next=symbolName.indexOf('\b',pointer);
               returnClass=resolveClass(Long.parseLong(symbolName.substring(pointer,next),36));
               
               // On the final pass returnClass holds the last token, which is not stored as a
               // parameter.
               if(i<targetClazz.length)
                  targetClazz[i]=returnClass;
               pointer=next+1;
            }
            // First pass: methods declared directly on the class and on each of its superclasses.
            Class<?>currClazz=factoryClazz;
            while(true) {
                final Method getter=findDeclaredMethod( currClazz, methodName,returnClass,targetClazz.length, targetClazz);
                if(getter!=null) {
                    return(Method) (resolvedCache[symbolId]=getter);
                }
                if(currClazz.getName().equals("java.lang.Object")) {
                    break;
                }
                currClazz=currClazz.getSuperclass();
                // A null superclass ends the first pass; the fixed-token class is resolved and
                // cached but not searched in this pass.
                if(currClazz==null) {
                    resolveClass(259545472827808L);
                    break;
                }
            }

            // Second pass: restarts at the declaring class and searches the interfaces of every
            // class in its superclass chain.
            currClazz=factoryClazz;
            while(true) {
                // concrete superinterfaces?
                final Class<?>[]interfaces=currClazz.getInterfaces();
                if(interfaces!=null) {
                    for(int index=0; index<interfaces.length; index++) {
                        final Method field =findMethod(interfaces[index], methodName,returnClass, targetClazz.length, targetClazz);
                        if(field!=null) {
                            return(Method) (resolvedCache[symbolId]=field);
                        }
                    }
                }

                if(currClazz.getName().equals("java.lang.Object")) {
                    break;
                }
                currClazz=currClazz.getSuperclass();
                if(currClazz==null) {
                    currClazz= resolveClass(259545472827808L);
                }            	
            }

            final StringBuffer buf=new StringBuffer();
            // The message shows the declaring class, return type, name and parameter list of the
            // method that was not found.
            buf.append("NoSuchMethodException in ").append(factoryClazz.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
            for(int index=0; index<targetClazz.length; ) {
                buf.append(targetClazz[index].getName());
                index++;
                if(index<targetClazz.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return(Method) resolved;    	
    }    

    @Override
    public ByteBuffer getPixels() {
        return buffer;
    }

    /**
     * Runs on the first call through a call site: it resolves the member named by the token,
     * installs the handle as the site's target so later calls skip this path, then makes the
     * current call by spreading the collected arguments back out. Any Throwable escapes unchecked
     * through rethrow.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup,final MutableCallSite callSite,final String callRegistryKey,final MethodType type,final Object[]args){
        try {
        	// The token travels as the last call argument, so each site built here has a long as
        	// its final parameter.
        	final long symbolToken=(Long)args[args.length-1];
            final MethodHandle target=resolveHandle(lookup,callSite,callRegistryKey,type,symbolToken);
            // explicitCastArguments adapts the handle to the site's exact type, which setTarget
            // requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(target,type));
        	// The resolved handle already takes the trailing long, so it accepts exactly
        	// args.length arguments.
        	final MethodHandle spreader=target.asSpreader(Object[].class,args.length);
            return spreader.invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Builds a site whose first target is a fallback: invokeBootstrap with lookup, site, key and
     * type bound in front, and the call's own arguments collected into an Object[]. The first
     * invocation therefore links the site, and later invocations run the installed target.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup,final String callRegistryKey,final MethodType type){
        final MutableCallSite callSite=new MutableCallSite(type);
        try {
            final MethodHandle bootstrap=bootstrapHandle0().asCollector(Object[].class,type.parameterCount());
            final MethodHandle fallback=MethodHandles.insertArguments(bootstrap,0,lookup,callSite,callRegistryKey,type);
            callSite.setTarget(MethodHandles.explicitCastArguments(fallback,type));
        } catch (Exception exception) {
            throw new RuntimeException(""+" : "+callRegistryKey+" : "+type.toString(),exception);
        }
        return callSite;
    }

    /**
     * Only fields declared directly on clazz are checked, and the type must be identical, so a
     * subtype or supertype does not match.
     */
    private static Field findDeclaredField(final Class<?>clazz,final String fieldName, final Class<?>fieldType){
        for(final Field field : clazz.getDeclaredFields()) {
            if(!field.getName().equals(fieldName)) {
                continue;
            }
            if(field.getType()!=fieldType) {
                continue;
            }
            return field;
        }
        return null;
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup,final MutableCallSite callSite,final String callRegistryKey,final MethodType type,final long symbolToken){
        final char invocationType=callRegistryKey.charAt(0);
        Field symbolField=null;
        Method symbolMethod=null;
        try {
        	MethodHandle target;
            if(invocationType=='\u00c7'||invocationType=='\u00dd'||invocationType=='X'||invocationType=='T'){
                symbolField=resolveField(symbolToken);
                final Class<?>declaringClass=symbolField.getDeclaringClass();
                final String fieldName=symbolField.getName();
                final Class<?> fieldType=symbolField.getType();
                if(invocationType=='\u00c7') {
                    target=lookup.findGetter(declaringClass,fieldName,fieldType);
                } else if(invocationType=='\u00dd') {
                    target=lookup.findSetter(declaringClass,fieldName,fieldType);
                } else if(invocationType=='X'){
                    target=lookup.findStaticGetter(declaringClass,fieldName,fieldType);
                } else {
                    target=lookup.findStaticSetter(declaringClass,fieldName,fieldType);
                }
            }else{
                symbolMethod=resolveMethod(symbolToken);
                final Class<?>declaringClass=symbolMethod.getDeclaringClass();
                final String methodName=symbolMethod.getName();
                final MethodType methodType=MethodType.methodType(symbolMethod.getReturnType(),symbolMethod.getParameterTypes());
                if(invocationType=='\u00c6') {
                    target=lookup.findVirtual(declaringClass,methodName,methodType);
                } else if(invocationType=='C') {
                    target=lookup.findStatic(declaringClass,methodName,methodType);
                } else {
                    // The declaring class is passed as the special caller, which findSpecial
                    // accepts only when the lookup may act for that class.
                    target=lookup.findSpecial(declaringClass,methodName,methodType,declaringClass);
                }
            }
            // Adds an ignored long as the last parameter so the handle's arity matches the site,
            // which passes the token last.
            return MethodHandles.dropArguments(target, type.parameterCount()-1, long.class);
        } catch(Exception ex) {
            // The message names the field or method that failed to link, or " null " if resolution
            // failed before either was found.
            final StringBuilder sb=new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(symbolField!=null?symbolField.toString():symbolMethod!=null?symbolMethod.toString():" null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Matches name, identical return type, parameter count and each parameter type by identity;
     * paramClazz must hold at least paramNum entries.
     */
    private static Method findDeclaredMethod( final Class<?>clazz,final String methodName, final Class<?>returnClass,final int paramNum, final Class<?>[]paramClazz){
        for(final Method method : clazz.getDeclaredMethods()) {
            if(!method.getName().equals(methodName)) {
                continue;
            }
            if(method.getReturnType()!=returnClass) {
                continue;
            }

            final Class<?>[]types=method.getParameterTypes();
            if(types.length!=paramNum) {
                continue;
            }
            boolean validMethod=true;
            for(int i=0;i<paramNum;i++){
               if(types[i]!=paramClazz[i]){
            	   validMethod=false;
                   break;
               }
            }
            if(!validMethod){
               continue;
            }
            return method;
        }
        return null;
    }    
    
    /**
     * Maps a signed byte to 0..255: -1 gives 255, -128 gives 128 and 100 stays 100.
     */
    private int toUnsigned(byte value) {
        if(value<0)
           return 256+value;
        return value;
    }    

    
    @Override
    public ByteBuffer decode(InputStream source, boolean flipY,boolean isTransparent, int[]transparent_color) throws IOException {
    	if(transparent_color!=null)
    	{
    		// Passing a keying colour is rejected before any data is read, with a message produced
    		// by a linked call site.
    		throw new IOException(linkedSite0(3121,335688236142765L));
    	}
        PngReader reader=new PngReader(source);
        // A stream the reader cannot accept fails with IOException before any field is updated.
        if(!reader.isValid()) {
            throw new IOException(linkedSite1(3122,335688236142765L));
        } else {
            width=reader.getWidth();
            height=reader.getHeight();
            // Dimensions must lie in 1..2^30, which keeps nextPowerOfTwo's doubling within int
            // range.
            if(width<=0||height<=0||width>(1<<30)||height>(1<<30)) {
                throw new IOException("Invalid image dimensions: "+width+"x"+height);
            }
            
            // A 300x200 image gives a 512x256 texture.
            textureWidth=nextPowerOfTwo(width);
            textureHeight=nextPowerOfTwo(height);

            // Three bytes per pixel for RGB and four for RGBA; bitDepth records the same choice in
            // bits.
            int bpp=reader.hasAlpha()?4:3;
            bitDepth = reader.hasAlpha()?32:24;
            // The product is computed in long before allocating: a 32768x32768 RGBA texture needs
            // 2^32 bytes and is refused.
            if((long)textureWidth*textureHeight*bpp>Integer.MAX_VALUE) {
                throw new IOException("Image too large: "+width+"x"+height);
            }
            buffer=BufferUtils.createByteBuffer(textureWidth*textureHeight*bpp);
            // Rows are written with a stride of the padded width in bytes, so each image row
            // starts at the beginning of a texture row.
            reader.decode(buffer,textureWidth*bpp,bpp==4?PngReader.RGBA:PngReader.RGB);

            // fill the padding with copies of the edge pixels
            //上下
            if(height<textureHeight-1) {
                int bottomOffset=(textureHeight-1)*(textureWidth*bpp);
                int topOffset=(height-1)*(textureWidth*bpp);
                for(int x=0;x<textureWidth;x++) {
                    for(int i=0;i<bpp;i++) {
                        buffer.put(bottomOffset+x+i,buffer.get(x+i));
                        buffer.put(topOffset+textureWidth*bpp+x+i,buffer.get(topOffset+x+i));
                    }
                }
            }

            //左右
            if(width<textureWidth-1) {
                for(int y=0;y<textureHeight;y++) {
                    for(int i=0;i<bpp;i++) {
                        buffer.put(((1+y)*(textureWidth*bpp))-bpp+i,buffer.get((y*(textureWidth*bpp))+i));
                        buffer.put(y*(textureWidth*bpp)+width*bpp+i,buffer.get((y*(textureWidth*bpp))+(width-1)*bpp+i));
                    }
                }
            }
            // An RGB image asked to be transparent is repacked at four bytes per pixel with an
            // added alpha byte.
            if(!reader.hasAlpha() && isTransparent) {
            	int depth=3;
            	// Same overflow guard as before, now for four bytes per pixel.
            	if((long)textureWidth*textureHeight*(depth+1)>Integer.MAX_VALUE) {
            		throw new IOException("Image too large: "+width+"x"+height);
            	}
            	ByteBuffer buffer2=BufferUtils.createByteBuffer(textureWidth*textureHeight*(depth+1));
            	for(int x=0;x<textureWidth;x++) {
            		for(int y=0;y<textureHeight;y++) {            	
            			// Both offsets use the pixel number p = x*textureHeight + y, so each pixel
            			// keeps its number: with textureHeight 4, x=1 and y=2 give p=6, read from
            			// byte 18 and written to byte 24.
            			int position24=x*textureHeight*3+y*3;
            			int position32=x*textureHeight*(depth+1)+y*(depth+1);
            			buffer2.put(position32,buffer.get(position24));
        				buffer2.put(position32+1,buffer.get(position24+1));
        				buffer2.put(position32+2,buffer.get(position24+2));
            			
            			// Alpha is 255 (byte -1) when x is below the image height and y below the
            			// image width, and 0 otherwise.
            			if(x<getDepth()&&y<getStride()){
            				buffer2.put(position32+3,(byte)-1);
            			}else{
            				//字节填 0 
            				buffer2.put(position32+3,(byte)0);
            			}
   					
            		}
            	}
            	// The fields now describe the widened data, so getChannels and getPixels report
            	// the 32-bit buffer.
            	this.bitDepth=32;
            	buffer=buffer2;
            }
            /*
             * KeyingColor
             */
            if(transparent_color!=null){
            	int count=textureWidth*textureHeight*4;
            	for(int i=0;i<count;i+=4){
            		boolean alpha=true;
            		for(int j=0;j<3;j++){
            			if(toUnsigned(buffer.get(i+j))!=transparent_color[j]){
            				alpha=false;
            			}
            		}
            		if(alpha){
            			buffer.put(i+3,(byte)0);
            		}
            	}
            }
            // Absolute puts leave the position unchanged; resetting it to 0 makes the caller read
            // from the first byte.
            buffer.position(0);
            return buffer;        	
        }
    }

    /**
     * Delegates with isTransparent false, so an RGB image stays at 24 bits per pixel.
     */
    @Override
    public ByteBuffer decodePartial(InputStream source, boolean flipY,int[]transparent_color) throws IOException {
    	return decode(source, flipY, false, transparent_color);
    }

    /**
     * Plain read: no transparency widening and no keying colour.
     */
    @Override
    public ByteBuffer readBuffer(InputStream source) throws IOException {
    	return decodePartial(source,false,null);
    }
    
    // decodes the stored symbol name with a key derived from the token
    private static int decodeName(final long compressed){
        // The slot number is the top 18 bits of the token.
        final int symbolId=(int)(compressed>>>46);
    	// Returns at once when the slot is already decoded or already resolved, so each name is
    	// decoded at most once.
    	if(symbolNames[symbolId]!=null||!(resolvedCache[symbolId] instanceof String))
    	{
    	   return symbolId;
    	}
    	// Bits 42 to 47 choose the key offset from the switch; a value of 63 falls to the default
    	// case.
    	final int position=(int)((compressed>>>42)&0x3f);
    	final int key;
    	switch(position)
    	{
    	case 0:
    		key=61;
    		break;
    	case 1:
    		key=59;
    		break;
    	case 2:
    		key=21;
    		break;
    	case 3:
    		key=63;
    		break;
    	case 4:
    		key=3;
    		break;
    	case 5:
    		key=12;
    		break;
    	case 6:
    		key=11;
    		break;
    	case 7:
    		key=8;
    		break;
    	case 8:
    		key=47;
    		break;
    	case 9:
    		key=46;
    		break;
    	case 10:
    		key=1;
    		break;
    	case 11:
    		key=2;
    		break;
    	case 12:
    		key=36;
    		break;
    	case 13:
    		key=33;
    		break;
    	case 14:
    		key=35;
    		break;
    	case 15:
    		key=20;
    		break;
    	case 16:
    		key=50;
    		break;
    	case 17:
    		key=40;
    		break;
    	case 18:
    		key=58;
    		break;
    	case 19:
    		key=22;
    		break;
    	case 20:
    		key=15;
    		break;
    	case 21:
    		key=39;
    		break;
    	case 22:
    		key=37;
    		break;
    	case 23:
    		key=17;
    		break;
    	case 24:
    		key=49;
    		break;
    	case 25:
    		key=24;
    		break;
    	case 26:
    		key=10;
    		break;
    	case 27:
    		key=34;
    		break;
    	case 28:
    		key=38;
    		break;
    	case 29:
    		key=43;
    		break;
    	case 30:
    		key=29;
    		break;
    	case 31:
    		key=42;
    		break;
    	case 32:
    		key=31;
    		break;
    	case 33:
    		key=14;
    		break;
    	case 34:
    		key=7;
    		break;
    	case 35:
    		key=60;
    		break;
    	case 36:
    		key=26;
    		break;
    	case 37:
    		key=13;
    		break;
    	case 38:
    		key=51;
    		break;
    	case 39:
    		key=16;
    		break;
    	case 40:
    		key=27;
    		break;
    	case 41:
    		key=30;
    		break;
    	case 42:
    		key=28;
    		break;
    	case 43:
    		key=57;
    		break;
    	case 44:
    		key=32;
    		break;
    	case 45:
    		key=4;
    		break;
    	case 46:
    		key=53;
    		break;
    	case 47:
    		key=54;
    		break;
    	case 48:
    		key=5;
    		break;
    	case 49:
    		key=6;
    		break;
    	case 50:
    		key=62;
    		break;
    	case 51:
    		key=56;
    		break;
    	case 52:
    		key=19;
    		break;
    	case 53:
    		key=0;
    		break;
    	case 54:
    		key=25;
    		break;
    	case 55:
    		key=52;
    		break;
    	case 56:
    		key=45;
    		break;
    	case 57:
    		key=44;
    		break;
    	case 58:
    		key=18;
    		break;
    	case 59:
    		key=23;
    		break;
    	case 60:
    		key=55;
    		break;
    	case 61:
    		key=48;
    		break;
    	case 62:
    		key=41;
    		break;
    	default:
    		key=9;
    	}
    	final long value=compressed;
    	final int[]keys=new int[6];
    	for(int index=0;index<keys.length;index++){
    		// The low 42 bits form six 7-bit groups, taken from the most significant; each group
    		// minus the offset, wrapped into 0..127, is one key, so a raw group of 5 with offset 9
    		// gives 124.
    		final int rawValue=(int)((value>>>(7*(keys.length-1-index)))&0x7f);
    		int k=rawValue-key;
    		if(k<0)
    		{
    			k+=128;
    		}
    		keys[index]=k;
    	}
    	final String symbolName=(String)resolvedCache[symbolId];
    	final char[] temp=symbolName.toCharArray();
    	for(int i=0;i<temp.length;i++)
    	{
    		char c=temp[i];
    		// Keys repeat every six characters.
    		final int k=keys[i%keys.length];
    		// A zero key ends decoding, and the remaining characters stay as stored.
    		if(k==0)
    		{
    			break;
    		}
    		c=(char)(c^k);
    		temp[i]=c;
    	}
    	// The decoded text is kept in symbolNames, which makes later calls return early.
    	symbolNames[symbolId]=new String(temp);
    	return symbolId;    	
    }

	/**
	 * Returns bits per pixel, 24 or 32, not a count of channels.
	 */
	@Override
	public int getChannels() {
		return bitDepth;
	}

	@Override
	public void setAllowPartial(boolean allow) {}

	@Override
	public int getDepth() {
		return height;
	}
	
	/**
	 * Generic erasure lets any Throwable, checked or not, leave without being declared; the
	 * RuntimeException return type lets callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }    
	
	/**
	 * Cell 0 keeps the handle to a static method of this class with bootstrapType0's signature; a
	 * lookup failure is stored as a LinkageError and thrown again on every later call.
	 */
	private static MethodHandle bootstrapHandle0(){
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(PngTextureDecoder.class, "" , bootstrapType0()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(0, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(0, null, ex);
            }
        }
        return (MethodHandle)linkage.get();
    }
	
	/**
	 * Same parameter list as invokeBootstrap: lookup, call site, key, site type and the collected
	 * arguments.
	 */
	private static MethodType bootstrapType0() {
        return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }	
	
	/**
	 * Cell 1 keeps a call site of type (int, long) returning String, built once by passing lookup,
	 * name and type to linkedHandle1's bootstrap; each call runs its current target with id and
	 * data.
	 */
	private static String linkedSite0(int id, long data) {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, CallLinkage.site(linkedHandle1(), MethodHandles.lookup(), "" , linkedSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(1, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, data);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, is rethrown unchanged.
            throw CallLinkage.pass(thrown);
        }
    }
	
	/**
	 * Cell 2 keeps the handle to a static method of this class with linkedType1's signature,
	 * memoized like cell 0.
	 */
	private static MethodHandle linkedHandle1() {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(PngTextureDecoder.class, "" , linkedType1()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(2, null, ex);
            }
        }
        return (MethodHandle)linkage.get();
    }	
	
	private static MethodType linkedType1() {
        // The signature a call-site bootstrap such as bootstrap has: lookup, name and type,
        // returning a CallSite.
        return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
	
	private static MethodType linkedSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }
	
	/**
	 * Same as linkedSite0 but memoized in cell 3, so the two sites link and cache independently.
	 */
	private static String linkedSite1(int id, long data) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(linkedHandle1(), MethodHandles.lookup(), "" , linkedSiteType()), null);
            } catch (LinkageError ex) {
                linkage = CallLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, data);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

	/**
	 * Holds either a linked value or the LinkageError that prevented linking.
	 */
	private static final class CallLinkage {
		/**
		 * Four cells, indexes 0 to 3, one per memoized handle or call site.
		 */
		static final AtomicReferenceArray<CallLinkage> cells=new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		CallLinkage(Object value, LinkageError error) {
		this.value=value;
        this.error=error;
        }
        static CallLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race gets the
            // entry the winner stored.
            cells.compareAndSet(id,null,new CallLinkage(value,error));
            return (CallLinkage)cells.get(id);
        }
        /**
         * A stored failure is thrown on every access, so a failed link keeps failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args[2] must be the expected MethodType; the result must be a CallSite whose target has
         * exactly that type. Errors pass through, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
            	Object result=(Object)bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals((MethodType)args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error out) {
                throw out;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error out) {
                throw out;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Converts a reflective exception into the matching LinkageError, or
         * IncompatibleClassChangeError when no specific one applies. A LinkageError cause is
         * returned as it is; otherwise the cause is set to the original cause or to the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(ex.getMessage());
            }
            error.initCause(null == ex.getCause() ? ex : ex.getCause());
            return error;
        }
		/**
		 * Same unchecked-throw trick as rethrow, used by the linked call sites.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
        	throw (T)ex;
        }
	}
	
}
