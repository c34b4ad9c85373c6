package app.linkage;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EntityArrow 
{
	private final TileMap owner;
	 public int layer;
	 public String name; 
	 public int firstId;
	 public int lastId = Integer.MAX_VALUE;
	 public int columns;
	 public int rows;
	 public BlockMatrix grid;
	 public int tilesAcross;
	 public int tilesDown;
	 private HashMap propertiesById = new HashMap(); 
	 protected int margin = 0;
	 protected int padding = 0;
	private static final Object[] fieldCache = new Object[5];
	private static final String[] nameCache = new String[5];
	static{initCaches();}
	public EntityArrow(TileMap theMapToWhichThisLayerBelongs, Element layerXmlNode, boolean isTileMap) throws FlaggedException 
	{
	 	owner = theMapToWhichThisLayerBelongs; 		 	 	
       name = layerXmlNode.getAttribute(decodeString0(2079, 284664576855854L));
       firstId = Integer.parseInt(layerXmlNode.getAttribute(decodeString1(2080, 284664576855854L)));
 	 	String linkFile = layerXmlNode.getAttribute(decodeString2(2081, 284664576855854L)); 	 		 	 	
	 	if(linkFile != null && !linkFile.equals("")){
		    try{
			   InputStream Escape=ResourceRegistry.getResourceStream(owner.getFileName() +decodeString3(2082, 284664576855854L)+ linkFile);
			   DocumentBuilderFactory factoryNot= DocumentBuilderFactory.newInstance(); 
			   try {
			       // keep external entities and DTDs from being loaded while parsing
			       factoryNot.setFeature("http://xml.org/sax/features/external-general-entities", false);
			       factoryNot.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			       factoryNot.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			   } catch (ParserConfigurationException ignored) {
			   }
              DocumentBuilder builderM = factoryNot.newDocumentBuilder();
              Document docM = builderM.parse(Escape);
              layerXmlNode = docM.getDocumentElement();              
		    }
		    catch(Exception e){
		        ErrorLog.logException(e);
		        throw new FlaggedException(decodeString4(2083, 284664576855854L) + owner.fileName + decodeString5(2084, 284664576855854L)+ linkFile);
		    }
    	}        
        String xText = layerXmlNode.getAttribute(decodeString6(2085, 284664576855854L));
        String yText = layerXmlNode.getAttribute(decodeString7(2086, 284664576855854L));
        if (xText.length() == 0 ||yText.length() == 0)
            throw new FlaggedException(decodeString20(2087, 284664576855854L));
        columns = Integer.parseInt(xText);
        rows = Integer.parseInt(yText);
        String str = layerXmlNode.getAttribute(decodeString8(2088, 284664576855854L));
        if(str != null && !str.equals(""))
            margin = Integer.parseInt(str);  
        String str2 = layerXmlNode.getAttribute(decodeString9(2089, 284664576855854L));
        if(str2 != null && !str2.equals(""))
            padding = Integer.parseInt(str2);
        Element propertiesXml = (Element) layerXmlNode.getElementsByTagName(decodeString10(2090, 284664576855854L)).item(0);         
        String imageName = propertiesXml.getAttribute(decodeString11(2091, 284664576855854L));    
		String transp = propertiesXml.getAttribute(decodeString12(2092, 284664576855854L));    
		Color2 transparent = null;    
        if (transp != null && transp.length() > 0) {        
			int rgb = Integer.parseInt(transp, 16);        
			transparent = new Color2(rgb);    
		}       
        if(isTileMap)
            setSource(new Sprite(owner.getFileName() + decodeString13(2093, 284664576855854L)+ imageName, false, 2, transparent));
        NodeList tiles = layerXmlNode.getElementsByTagName(decodeString14(2094, 284664576855854L));
        for (int i = 0; i < tiles.getLength(); i++) {			
			Element tileXml = (Element) tiles.item(i);			
			int id = Integer.parseInt(tileXml.getAttribute(decodeString15(2095, 284664576855854L))) + firstId;			
			Properties props = new Properties();			
			NodeList propertyList = ((Element)tileXml.getElementsByTagName(decodeString17(2096, 284664576855854L)).item(0)).getElementsByTagName(decodeString16(2097, 284664576855854L));				
			for (int x = 0; x < propertyList.getLength(); x++) {				
			Element prop = (Element) propertyList.item(x);				
			props.setProperty(prop.getAttribute(decodeString18(2098, 284664576855854L)), prop.getAttribute(decodeString19(2099, 284664576855854L)));			
			}			
			propertiesById.put(new Integer(id), props);		
		}
	}      
    public boolean contains(int id){
        return id >= firstId && id <= lastId;
    }
    public int getColumns(){   
	return columns;
    }
    private static Field resolveField(long cacheKey) {
	int stateIdx = decodeIndex(cacheKey);
	Object cacheEntry = fieldCache[stateIdx];
	if (cacheEntry instanceof String) {
		String stateStr = nameCache[stateIdx];
		int idx = stateStr.indexOf('\u0008');
		Class<?> fcc = resolveClass(Long.parseLong(stateStr.substring(0, idx),36));
		int pos2 = idx+1;
		idx = stateStr.indexOf('\u0008', pos2);
		String fn = stateStr.substring(pos2, idx);
		pos2 = idx+1;
		Class<?> fcft = resolveClass(Long.parseLong(stateStr.substring(pos2),36));
		Class<?> cur = fcc;
		Field f;
		for(;;) {
				f = findDeclaredField(cur, fn, fcft);
				if (f != null) break;
				Class<?>[] ifcs = cur.getInterfaces();
				if (ifcs != null)  {
					for ( int i = 0; i < ifcs.length; i++) {
						f = findFieldInInterfaces(ifcs[i],fn, fcft);
						if (f != null) break;
					}
					if (f != null) break;
				}
				if (cur.getName().equals("java.lang.Object")) throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(fcc.getName()).append(' ').append(fcft.getName()).append(' ').append(fn).toString());
				cur = cur.getSuperclass();
				if (cur == null) cur = resolveClass(232252303732829L);
		}
		fieldCache[stateIdx] = f;
		return f;
	} else {
		return (Field)cacheEntry;
	}
    }
    private static Field findFieldInInterfaces(Class<?> ifc, String fn, Class<?> fcft) {
	Field f = findDeclaredField(ifc,fn, fcft);
	if (f != null) return f;
	Class<?>[] ifcs = ifc.getInterfaces();
	if (ifcs != null) {
		for ( int i = 0; i < ifcs.length; i++) {
			f = findFieldInInterfaces(ifcs[i],fn, fcft);
			if (f != null) return f;
		}
	}
	return null;
    }
    public int getRow(int tileId){
        return tileId / tilesAcross;
    }

    private static Method findMethodInInterfaces(Class<?> ifc,String mn, Class<?> mts, int paramCount, Class<?>[] pts) {
	Method m = findDeclaredMethod(ifc, mn,mts, paramCount,pts);
	if (m != null) return m;
	Class<?>[] ifcs = ifc.getInterfaces();
	if (ifcs != null) {
		for ( int i = 0; i < ifcs.length; i++) {
			m = findMethodInInterfaces(ifcs[i],mn,mts,paramCount,pts);
			if (m != null) return m;
		}
	}
	return null;
    }
    public int getColumn(int tileId) {
        return tileId % tilesAcross;
    }
    private static Class<?> resolveClass(long stateIdx){
        Class<?> stateEntryClazz = null;
        int stateIdx2 = decodeIndex(stateIdx);
        Object cacheEntry = fieldCache[stateIdx2];
        try {
	       if (cacheEntry instanceof String) {
		      stateEntryClazz = Class.forName(nameCache[stateIdx2]);
				
		      fieldCache[stateIdx2] = stateEntryClazz;
		      return stateEntryClazz;
           }
       } 
       catch (Exception e) {
           throw new RuntimeException(e.toString());
        }
        return (Class<?>)cacheEntry;
    }
    public int getPadding(){
        return padding;
    }
    private  static void initCaches() {
	fieldCache[0] = ""; fieldCache[1] = int.class;  nameCache[1] = "java/lang/Integer"; fieldCache[2] = ""; fieldCache[3] = ""; fieldCache[4] = "";
    }
    public Properties getProperties(int tileId)
    {
        return (Properties)propertiesById.get(new Integer(tileId));
    }
    private static Method resolveMethod(long stateIdx) {
	int stateIdx2 = decodeIndex(stateIdx);
	Object cacheEntry = fieldCache[stateIdx2];
	if (cacheEntry instanceof String) {
		String stateEntryString = nameCache[stateIdx2];
		int idx = stateEntryString.indexOf('\u0008');
		Class<?> mcs = resolveClass(Long.parseLong(stateEntryString.substring(0, idx),36));
		int pos2 = idx+1;
		idx = stateEntryString.indexOf('\u0008', pos2);
		String mn = stateEntryString.substring(pos2, idx);
		pos2 = -1;
		int endIdx=idx;
		do {
			pos2++;
			endIdx++;
		} while ((endIdx = stateEntryString.indexOf('\u0008', endIdx)) > -1);
		Class<?>[] pts = new Class[pos2-1];
		Class<?> mts = null;
		int startIdx = idx+1;
		for (int o = 0; o < pos2; o++) {
			endIdx = stateEntryString.indexOf('\u0008', startIdx);
			mts = resolveClass(Long.parseLong(stateEntryString.substring(startIdx, endIdx),36));
			if (o < pts.length) pts[o] = mts;
			startIdx = endIdx+1;
		}
		Class<?> cur = mcs;
		Method m;
		for(;;) {
				m = findDeclaredMethod(cur, mn,mts, pts.length,pts);
				if (m != null) break;
				if (cur.getName().equals("java.lang.Object")) break;
				cur = cur.getSuperclass();
				if (cur == null) {cur = resolveClass(232252303732829L); break;}
		}
		if (m != null) {
			fieldCache[stateIdx2] = m;
			return m;
		}
		cur = mcs;
		Class<?>[] ifcs;
		for(;;) {
			if ((ifcs=cur.getInterfaces()) != null)  {
				for (int g=0; g<ifcs.length; g++) {
					m = findMethodInInterfaces(ifcs[g], mn,mts, pts.length,pts);
					if (m != null) break;
				}
				if (m != null) break;
			}
			if (cur.getName().equals("java.lang.Object")) break;
			cur = cur.getSuperclass();
			if (cur == null) cur = resolveClass(232252303732829L);
		}
		if (m != null) {
			fieldCache[stateIdx2] = m;
			return m;
		}
		StringBuffer buff = new StringBuffer();
		buff.append("NoSuchMethodException in ").append(mcs.getName()).append(' ').append(mts.getName()).append(' ').append(mn).append('(');
		for(int i = 0;i < pts.length;){
			buff.append(pts[i].getName());
			if (++i < pts.length) buff.append(", ");
		}
		buff.append(')');
		throw new RuntimeException(buff.toString());
	} else {
		return (Method)cacheEntry;
	}
    }
    public int getColumnOrigin() {
        return 0;
    }
    // Picks the handle kind from the first character of the descriptor: field access or method invocation
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00f1' && kind != '\u00fc' && kind != 'w' && kind != 'J') {
                method = resolveMethod(key);
                Class<?> declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e3') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00d6') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class<?> declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00f1') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00fc') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == 'w') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }
    // Links the call site to the resolved member on first call, then invokes it
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }
    // Decrypts the cached descriptor string for the given key on first use
    private static int decodeIndex(long stateIdx){
        int off = 0;
	int i2 = (int)(stateIdx >>> 46);
	if (nameCache[i2] != null) return i2;
	Object cacheEntry = fieldCache[i2];
	if (!(cacheEntry instanceof String)) return i2;
	int key = (int)(stateIdx >>> 42 & 0x3fL);
	switch(key) {
		case  0: off = 5; break;
		case  1: off = 58; break;
		case  2: off = 53; break;
		case  3: off = 2; break;
		case  4: off = 63; break;
		case  5: off = 8; break;
		case  6: off = 3; break;
		case  7: off = 57; break;
		case  8: off = 31; break;
		case  9: off = 4; break;
		case 10: off = 22; break;
		case 11: off = 39; break;
		case 12: off = 30; break;
		case 13: off = 28; break;
		case 14: off = 23; break;
		case 15: off = 1; break;
		case 16: off = 7; break;
		case 17: off = 24; break;
		case 18: off = 47; break;
		case 19: off = 59; break;
		case 20: off = 38; break;
		case 21: off = 62; break;
		case 22: off = 48; break;
		case 23: off = 37; break;
		case 24: off = 46; break;
		case 25: off = 60; break;
		case 26: off = 14; break;
		case 27: off = 56; break;
		case 28: off = 49; break;
		case 29: off = 34; break;
		case 30: off = 29; break;
		case 31: off = 36; break;
		case 32: off = 32; break;
		case 33: off = 17; break;
		case 34: off = 41; break;
		case 35: off = 35; break;
		case 36: off = 11; break;
		case 37: off = 15; break;
		case 38: off = 45; break;
		case 39: off = 40; break;
		case 40: off = 25; break;
		case 41: off = 18; break;
		case 42: off = 19; break;
		case 43: off = 16; break;
		case 44: off = 55; break;
		case 45: off = 21; break;
		case 46: off = 13; break;
		case 47: off = 54; break;
		case 48: off = 12; break;
		case 49: off = 33; break;
		case 50: off = 52; break;
		case 51: off = 26; break;
		case 52: off = 42; break;
		case 53: off = 44; break;
		case 54: off = 6; break;
		case 55: off = 43; break;
		case 56: off = 61; break;
		case 57: off = 51; break;
		case 58: off = 50; break;
		case 59: off = 9; break;
		case 60: off = 20; break;
		case 61: off = 10; break;
		case 62: off = 27; break;
	}
	int[] iaa = new int[6]; for (int a = 0; a < iaa.length; a++) { iaa[a] = (int)(stateIdx >>> 7*(5 - a) & 0x7fL) - off; if(iaa[a] < 0)iaa[a]+=128; }
	char[] chars = ((String)cacheEntry).toCharArray();
	for (int i = 0; i < chars.length; i++) { int tmp = iaa[i % iaa.length]; if (tmp == 0) break; chars[i] ^= tmp;}
	nameCache[i2] = new String(chars);
	return i2;
    }
    private static Field findDeclaredField(Class<?> mcs, String fn, Class<?> fts){
        Field[] fields = mcs.getDeclaredFields();
        for(int y = 0; y < fields.length; y++){
            if((fields[y].getName().equals(fn) && fields[y].getType() == fts))
                return fields[y];
        }
        return null;
    }
    private static Method findDeclaredMethod(Class<?> mcs, String mn, Class<?> mts, int paramCount, Class<?>[] pts) {
        Method[] methods = mcs.getDeclaredMethods();
        for(int y = 0; y < methods.length; y++){
            if((methods[y].getName().equals(mn) && methods[y].getReturnType() == mts)){
                Class<?>[] dmpts = methods[y].getParameterTypes();
                if(dmpts.length == paramCount){
                    boolean matches = true;
                    for(int i = 0; i < paramCount; i++){
                        if(dmpts[i] != pts[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches)
                        return methods[y];
                }
            }
        }
        return null;
    }
    public int getRows(){
         return rows;
    }
    public void setSource(Sprite image){
        grid = new BlockMatrix(image, columns, rows, margin, padding);
        tilesAcross = grid.rowCount();
        tilesDown = grid.columnCount();
        if(tilesAcross <= 0)
            tilesAcross = 1;
        if(tilesDown <= 0)
            tilesDown = 1; 
	  lastId = firstId + tilesAcross * tilesDown - 1;
    }
    public int getMargin(){
        return margin;
    }
    public void setLastId(int lastId){
        this.lastId = lastId;
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    private static String decodeString0(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(EntityArrow.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    private static String decodeString1(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString2(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString3(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString4(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString5(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString6(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString7(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString8(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString9(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString10(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString11(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString12(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString13(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString14(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString15(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString16(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString17(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString18(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString19(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static String decodeString20(int stateIdx, long state) {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stateIdx, state);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
    private static MethodHandle linkerHandle() {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(22, MethodHandles.lookup().findStatic(EntityArrow.class, "", linkerType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(22, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(22, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType linkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;
        LinkageCell(Object val, LinkageError err) { value = val; error = err; }
        static LinkageCell keep(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new LinkageCell(value, error)); return cells.get(id); }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object made = boot.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error x) { throw x; }
            catch (Throwable x) { throw new BootstrapMethodError(x); }
        }
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error x) { throw x; }
            catch (Throwable x) { throw new BootstrapMethodError(x); }
        }
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError)roe.getCause();
            LinkageError x = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) x = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) x = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) x = new NoSuchFieldError(roe.getMessage());
            x.initCause((roe.getCause() == null ? roe : roe.getCause()));
            return x;
        }
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T)x; }
    }
}
