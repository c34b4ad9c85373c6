/*
 * Maps keyboard scan codes and virtual key codes to other key codes and key names, and links
 * members found by reflection into method-handle call sites. Member descriptions sit XOR-masked in
 * cachedTargets; decodeCell unmasks a cell into classNames, and loadClass, resolveMethod and
 * resolveField turn that text into a Class, Method or Field that then replaces the text in the
 * same cell. bootstrap builds a MutableCallSite whose first call goes through bootstrapCall, which
 * resolves the member via resolveHandle, installs the typed handle as the new target and runs the
 * call. Lazily built handles and the call site are kept once per slot in CallCell.cells, together
 * with any LinkageError, which is rethrown on every later use.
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

public class KeyBindings
{
    // Each cell holds an encoded string until it is resolved to a Class, Method or Field.
    private static final Object     cachedTargets[] = new Object[5];
    /**
     * Cell 1 starts filled; other entries stay null until decodeCell fills them, and a non-null
     * entry makes later decodeCell calls skip unmasking.
     */
    private static final String     classNames[]  = new String[5];    // decoded strings of cachedTargets

    static { initTables(); }

    /**
     * Takes a packed code whose high bits pick the cell; on first use the unmasked name goes to
     * Class.forName and the Class overwrites the text, so later calls return the cached Class.
     * Lookup failures become a RuntimeException carrying only the message text.
     */
    private static Class loadClass(long code) {
        Object ref = null;
        int cell = KeyBindings.decodeCell(code);
        Object cache = KeyBindings.cachedTargets[cell];
        Class k;
        try {
            if( (cache instanceof String) ) {
                k = Class.forName(KeyBindings.classNames[cell]);
                KeyBindings.cachedTargets[cell] = k;
                return k;
            }
        } catch( Exception e) {
            throw new RuntimeException( e.toString());
        }
        k = (Class)cache;
        return k;
    }  //  loadClass

    public static String keyName(int vkey) {
        // Key 192 skips the table path and is answered through the lazily linked call site
        // instead.
        if(vkey == 192) return linkedKeyString( 0x29, 315887802775073L);
        int mv1 = Strings.mvk(vkey, 0);
        // The listed navigation and numpad keys fall through to one shared statement that sets the
        // extended flag; other keys keep mv1 as returned.
        switch( vkey) {
            case 0x2d/* VK_INSERT */:  case 0x2e/* VK_DELETE */:
            case 0x24/* VK_HOME */: case 0x23/* VK_END */:  case 0x21/* VK_PRIOR */: case 0x22/* VK_NEXT */:
            case 0x25/* VK_LEFT */: case 0x27/* VK_RIGHT */:case 0x26/* VK_UP */: case 0x28/* VK_DOWN */:
            case 0x6f/* VK_DIVIDE */:   case 0x90/* VK_NUMLOCK */:
                mv1 |= 0x100;    // extended key
        }
        // The shift moves the value into bits 16 and up, so the 0x100 flag lands at bit 24; e.g.
        // an mv1 of 0x4B for VK_LEFT becomes 0x14B and is sent as 0x14B0000.
        return Strings.gkn( mv1<<16);
    } //  keyName

    /**
     * Depth-first: the class's own declared fields, then each interface in getInterfaces order
     * with its own superinterfaces before the next; superclasses are not visited. The first
     * name-and-type match wins, null if none.
     */
    private static Field findInheritedField(Class baseclass, String name, Class typeclass) {
        // Find a field with given characteristics in the class or, failing that, in its interfaces.
        Field f = findDeclaredField(baseclass, name, typeclass);
        if(f != null) return f;

        Class[] ifs = baseclass.getInterfaces();
        if(ifs != null) {
            for(int i = 0; i < ifs.length; i++) {
                Class iff = ifs[i];
                f = findInheritedField(iff, name, typeclass);
                if(f != null) return f;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findInheritedField, matching name, exact return type and parameter
     * types; superclasses are not visited here, callers walk them.
     */
    private static Method findInheritedMethod(Class baseclass, String name, Class rclass, int argc, Class[] args) {
        // Find a method with given characteristics in the class or, failing that, in its interfaces.
        Method m = findDeclaredMethod(baseclass, name, rclass, argc, args);
        if(m != null) return m;
        Class[] ifs = baseclass.getInterfaces();
        if(ifs != null) {
            for(int i = 0; i < ifs.length; i++) {
                Class iff = ifs[i];
                m = findInheritedMethod(iff, name, rclass, argc, args);
                if(m != null) return m; } }
       return null;
    }   //  findInheritedMethod

    public static int modifierKind(long codeString) {
        // Ignoring the low 16 bits: 3 for 0x20000, 4 for 0x10000, otherwise 5.
        codeString &= ~0xffffL;
        // E.g. 0x2_0041 masks to 0x2_0000 and gives 3, while 0x3_0000 equals neither constant and
        // gives 5, as does any set bit above bit 17.
        if(codeString == 0x2_0000L) return 3;
        if(codeString == 0x1_0000L) return 4;
        return 5;
    }  //  modifierKind

    /**
     * Indexed by scan code, 10000 entries; entries never assigned read as 0, so unmapped scan
     * codes map to 0.
     */
    static int scanToVk[] = new int[10000];

    public static int toVirtualKey( int scanCode) {
        // No range check: a negative code or one of 10000 or more throws
        // ArrayIndexOutOfBoundsException; e.g. 30 yields 'A' (65).
        return scanToVk[scanCode];
    }

    public static int mapKey(int keyCode, int repeat) {
        // Map modifier keys to their left or right variant, taking the extended bit into account
        int sc = (repeat & 0xff0000) >> 16;
        boolean ex = ((repeat & 0x1000000) != 0);

        int result = keyCode;  //  default: unchanged

        // Only the three generic modifiers change; every other code is returned as given.
        switch( result) {
            case 16 /* VK_SHIFT */:   result = Strings.mvk(sc,3); break;  // VK_LSHIFT or VK_RSHIFT
            case 17 /* VK_CONTROL */: result = ex ? 0xA3 : 0xA2; break;   // VK_RCONTROL or VK_LCONTROL
            case 18 /* VK_MENU */:    result = ex ? 0xA5 : 0xA4; break;   // VK_RMENU   or VK_LMENU
        }
        return result;
    }   //  mapKey

    /**
     * Resolves a cell to a Method on first use and caches it in the cell; later calls just cast
     * the cached object.
     */
    private static Method resolveMethod( long methodRef) {
        int cacheg = KeyBindings.decodeCell( methodRef);
        Object ref = KeyBindings.cachedTargets[cacheg];
        if( (ref instanceof String) ){
            // class key, method name, then parameter type keys and return type key, each followed by '\b'
            String s = KeyBindings.classNames[cacheg];
            // The first key is a base-36 number that is itself a packed code, so loadClass
            // resolves it through another cell.
            int hunksz = s.indexOf('\b');
            Class typeClass = loadClass( Long.parseLong( s.substring( 0, hunksz), 36));
            int s1 =  hunksz+1;
            hunksz = s.indexOf( '\b', s1);
            String methodName = s.substring( s1, hunksz);
            // Counts the '\b' separators after the name, so every type key must end with '\b';
            // e.g. name followed by P1 '\b' P2 '\b' R '\b' gives s1 = 3, two parameters plus the
            // return type.
            s1 = -1;
            int engine = hunksz;
            do {
                engine++;
                s1++;
            } while( (engine = s.indexOf( '\b', engine)) > -1);
            Class retClass = null;
            Class argsx[] = new Class[ s1 - 1];  // s1  - arguments + result class
            engine = hunksz + 1;
            // The last key parsed is the return type and stays in retClass; earlier ones fill
            // argsx in parameter order.
            for( int i = 0; i < s1; ++i) {
                hunksz = s.indexOf( '\b', engine);
                retClass = loadClass( Long.parseLong( s.substring( engine, hunksz), 36));
                if( i < s1 - 1)
                    argsx[i] = retClass;
                engine = hunksz + 1;
            }
            //  Search the class and its superclasses first.
            Class k_unknown = typeClass;
            // First pass walks from the named class up through its superclasses to
            // java.lang.Object, checking only the methods each one declares.
            while( true) {
                Method baseUpMethod = findDeclaredMethod( k_unknown, methodName, retClass, s1 - 1, argsx);
                if( baseUpMethod != null) {
                    KeyBindings.cachedTargets[cacheg] = baseUpMethod;
                    return baseUpMethod;
                }
                if( k_unknown.getName().equals( "java.lang.Object")) break;
                k_unknown = k_unknown.getSuperclass();
                // A null superclass, as for an interface, loads the class named by that fixed code
                // and ends this pass.
                if( k_unknown == null) {
                    loadClass( 268923711710220L);
                    break;
                }
            } //  find modeled method

            // Second pass: for each class on the same chain, searches its interfaces depth-first;
            // a null superclass continues the chain from the class loaded for that code, until
            // java.lang.Object.
            k_unknown = typeClass;
            while( true) {
                Class[] interfaceUps = k_unknown.getInterfaces();

                Method baseUpMethod;
                if(interfaceUps != null) {
                    for( int j = 0; j < interfaceUps.length; ++j) {
                        baseUpMethod = findInheritedMethod( interfaceUps[j], methodName, retClass, s1 - 1, argsx);
                        if( baseUpMethod != null) {
                            KeyBindings.cachedTargets[cacheg] = baseUpMethod;
                            return baseUpMethod;
                        }
                    }
                }
                if( k_unknown.getName().equals( "java.lang.Object")) break;
                k_unknown = k_unknown.getSuperclass();
                if( k_unknown == null)
                    k_unknown = loadClass( 268923711710220L);
            } //  find modeled method by interface
            // No match anywhere: the message lists holder, return type, name and parameter types,
            // and the cell keeps its text so the next call searches again.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(typeClass.getName()).append(' ');
            message.append(retClass.getName()).append(' ').append(methodName).append('(');
            for(int i = 0; i < s1 -1; ++i) {
                message.append(argsx[i].getName());
                if(i + 1 < s1 -1) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException( message.toString());
        } else
            return (Method)ref;     //  cast
    } //  resolveMethod;


    /**
     * Resolves a cell to a Field and caches it in the cell. The text is class key, field name and
     * type key; the type key runs to the end of the text, so it needs no trailing '\b'.
     */
    private static Field resolveField( long fieldCode) {
        int cacheg = KeyBindings.decodeCell( fieldCode);
        Object ref = KeyBindings.cachedTargets[cacheg];
        if( (ref instanceof String) ){
            String s = KeyBindings.classNames[cacheg];
            int hunksz = s.indexOf('\b');        // base class
            Class typeClass = loadClass( Long.parseLong( s.substring( 0, hunksz), 36));
            int s1 =  hunksz+1;
            hunksz = s.indexOf( '\b', s1);       // field name
            String fieldName = s.substring( s1, hunksz);
            Class retClass = loadClass( Long.parseLong( s.substring( hunksz+1), 36));
            Class k_unknown = typeClass;
            while( true) {
                // Unlike resolveMethod, each level checks its declared fields and then its
                // interfaces before moving to the superclass, so the nearest level wins.
                Field baseUpField = findDeclaredField( (Class)k_unknown, fieldName, retClass);
                if( baseUpField != null) {
                    cachedTargets[cacheg] = baseUpField;
                    return baseUpField; }

               Class[] interfaceUps = k_unknown.getInterfaces();
                if(interfaceUps != null) {
                    for( int i = 0; i < interfaceUps.length; ++i) {
                        baseUpField = findInheritedField( (Class)interfaceUps[i], fieldName, retClass);
                        if( baseUpField != null) {
                            KeyBindings.cachedTargets[cacheg] = baseUpField;
                            return baseUpField;
                } } } //  find modeled field by interface

                if(k_unknown.getName().equals("java.lang.Object")) break;
                k_unknown = k_unknown.getSuperclass();
                if(k_unknown == null)
                    k_unknown = loadClass( 268923711710220L);
            }     //  find modeled field
        // Reached only after java.lang.Object is searched; the cell keeps its text, so the lookup
        // is repeated next time.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(typeClass.getName()).append(' ');
        message.append(retClass.getName()).append(' ').append(fieldName);
        throw new RuntimeException(  message.toString());
        }
        else
            return (Field)ref;
    } //  resolveField;


    /**
     * Runs as the call site's first target, with every call argument collected into args; the last
     * one must be the boxed long code. It relinks the site to the resolved handle cast to the call
     * type, then answers this first call by spreading args into the resolved handle, so later
     * calls skip resolution.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType type, Object[] args) {
        try {
            long methodCode = ((Long)args[args.length - 1]).longValue();
            MethodHandle targetMH = resolveHandle( lookup, callsite, name, type, methodCode);
            MethodHandle typedMH = MethodHandles.explicitCastArguments( targetMH, type);
            callsite.setTarget( typedMH);
            return targetMH.asSpreader( Object[].class, args.length).invoke( args); }

        catch (Throwable e) {
            // Any failure, checked or not, propagates unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
    }


    /**
     * Order matters: the bootstrapCall handle is bound to lookup, the site itself, name and type,
     * then collects callType.parameterCount() arguments into one Object[], and is cast to callType
     * so it can sit as the site's target.
     */
    private static final CallSite bootstrap( final MethodHandles.Lookup lookup, final String name, final MethodType callType) {
        final MutableCallSite callsite = new MutableCallSite( callType);
        try {
            final MethodHandle boot = bootstrapCallHandle();
            final MethodHandle boot2 = MethodHandles.insertArguments( boot, 0, lookup, callsite, name, callType);
            MethodHandle boot2plain   = boot2.asCollector( Object[].class, callType.parameterCount());
            MethodHandle bootmh = MethodHandles.explicitCastArguments( boot2plain, callType);
            callsite.setTarget( bootmh);
            return callsite; }

        catch( Exception e) {
            throw   new RuntimeException( "" + " : " + name + " : " + callType.toString(), e);
        }
    }    // bootstrap


    private static MethodHandle resolveHandle( MethodHandles.Lookup lookup, MutableCallSite cs,
        String name, MethodType type, long methodCode) {
        // The first character of name picks the member kind: 'Z', 'M', 'T' and 0xcf give instance
        // getter, instance setter, static getter and static setter; 0xfc gives findVirtual, 0xf3
        // findStatic, any other findSpecial with the declaring class as caller.
        char key0 = name.charAt(0);
        Method javaMethod = null;
        Field javaField = null;
        MethodHandle mh = null;
        try {
            if( key0 == 'Z' ||  key0 == 'M'
            ||  key0 == 'T' ||  key0 == 0xcf) {
                javaField = resolveField( methodCode);
                Class fieldHolder = javaField.getDeclaringClass();
                String fieldName = javaField.getName();
                Class fieldType = javaField.getType();
                if( key0 == 'Z')           //  getter
                    mh = lookup.findGetter( fieldHolder, fieldName, fieldType);
                else if( key0 == 'M')      //  setter
                    mh = lookup.findSetter( fieldHolder, fieldName, fieldType);
                else if( key0 == 'T')      //  static getter
                    mh = lookup.findStaticGetter( fieldHolder, fieldName, fieldType);
                else                       //  static setter
                    mh = lookup.findStaticSetter( fieldHolder, fieldName, fieldType);
            }
            else {                         //  ... method reference
                javaMethod = resolveMethod( methodCode);
                Class declaringClass = javaMethod.getDeclaringClass();
                String methodName = javaMethod.getName();
                // The type is rebuilt from the resolved Method so the lookup asks for exactly that
                // signature; a differing call type is reconciled later by explicitCastArguments in
                // bootstrapCall.
                MethodType mt = MethodType.methodType( javaMethod.getReturnType(),
                                    javaMethod.getParameterTypes());
                if( key0 == 0xfc /* virtual */)
                    mh = lookup.findVirtual( declaringClass, methodName, mt);
                else if( key0 == 0xf3  /* static */)
                    mh = lookup.findStatic( declaringClass, methodName, mt);
                else
                    mh = lookup.findSpecial( declaringClass, methodName, mt, declaringClass);
            } //  else
        //  accept the trailing long key as an ignored argument
            MethodHandle fixedmh = MethodHandles.dropArguments( mh, type.parameterCount()-1, long.class);
            return fixedmh;
        }

        catch( Exception e) {
            // The message names the exception class, the member resolved so far if any, and the
            // exception text; the original exception is not kept as cause.
            StringBuilder sb = new StringBuilder();
            sb.append( e.getClass().getName()).append( " : ");
            sb.append( javaField != null ? javaField.toString() :
                       javaMethod  != null ? javaMethod.toString() : " null ");
            sb.append( " : ").append( e.toString());
            throw new RuntimeException( sb.toString());
        }
    }   //  resolveHandle


    /**
     * The top 18 bits, arg >>> 46, give the cell index; e.g. arg = 3L << 46 selects cell 3. Cells
     * already holding a Class, Method or Field are never unmasked.
     */
    private static int decodeCell(long arg) {
        // Decode the cell's string once, using a key taken from the long; returns the cell index.
        int idx = (int)(arg >>> 0x2e);
        if( KeyBindings.classNames[idx] != null)
            return idx;                     //  already decoded
        Object cache = KeyBindings.cachedTargets[idx];
        if( !(cache instanceof String) )
            return idx;                     //  already resolved
        int slot = 0;
        // Bits 42 to 47 select a subtrahend from this table; 63 matches no case and leaves slot 0.
        switch( (int)( arg>>> 0x2a & 0x3fL)) {
            case  0: { slot = 20; break; }
            case  1: { slot = 52; break; }
            case  2: { slot = 21; break; }
            case  3: { slot = 56; break; }
            case  4: { slot = 61; break; }
            case  5: { slot = 41; break; }
            case  6: { slot =  5; break; }
            case  7: { slot = 58; break; }
            case  8: { slot = 16; break; }
            case  9: { slot = 32; break; }
            case 10: { slot = 43; break; }
            case 11: { slot = 31; break; }
            case 12: { slot = 26; break; }
            case 13: { slot = 36; break; }
            case 14: { slot = 35; break; }
            case 15: { slot = 24; break; }
            case 16: { slot = 19; break; }
            case 17: { slot = 53; break; }
            case 18: { slot = 38; break; }
            case 19: { slot = 25; break; }
            case 20: { slot = 12; break; }
            case 21: { slot = 18; break; }
            case 22: { slot = 54; break; }
            case 23: { slot = 39; break; }
            case 24: { slot = 48; break; }
            case 25: { slot =  4; break; }
            case 26: { slot = 37; break; }
            case 27: { slot = 55; break; }
            case 28: { slot = 46; break; }
            case 29: { slot = 47; break; }
            case 30: { slot = 63; break; }
            case 31: { slot = 15; break; }
            case 32: { slot = 34; break; }
            case 33: { slot = 29; break; }
            case 34: { slot =  2; break; }
            case 35: { slot = 11; break; }
            case 36: { slot = 57; break; }
            case 37: { slot = 59; break; }
            case 38: { slot = 42; break; }
            case 39: { slot =  1; break; }
            case 40: { slot = 14; break; }
            case 41: { slot = 13; break; }
            case 42: { slot = 10; break; }
            case 43: { slot = 40; break; }
            case 44: { slot = 44; break; }
            case 45: { slot = 30; break; }
            case 46: { slot =  3; break; }
            case 47: { slot = 62; break; }
            case 48: { slot = 27; break; }
            case 49: { slot = 28; break; }
            case 50: { slot = 33; break; }
            case 51: { slot = 22; break; }
            case 52: { slot =  6; break; }
            case 53: { slot = 51; break; }
            case 54: { slot = 23; break; }
            case 55: { slot =  9; break; }
            case 56: { slot =  7; break; }
            case 57: { slot = 60; break; }
            case 58: { slot = 50; break; }
            case 59: { slot =  8; break; }
            case 60: { slot = 49; break; }
            case 61: { slot = 45; break; }
            case 62: { slot = 17; break; }
        }
        int[] matrix = new int[6];

        // Six 7-bit fields, from bits 35 to 41 down to bits 0 to 6, each minus slot modulo 128,
        // become the XOR keys; e.g. a field of 10 with slot 20 gives -10 + 128 = 118.
        for(int i = 0; i < 6; ++i) {
            int rv = (int)( arg >>> 7 * (5 - i) &  0x7FL) - slot;
            if( rv<0) rv += 0x80;
            matrix[i] = rv;
        }       //  for...

        char[] codeStr = ((String)cache).toCharArray();
        // Keys repeat every six characters; the first zero key stops the loop and leaves the
        // remaining characters as stored.
        for( int i = 0; i < codeStr.length; ++i) {
            int v = matrix[i % matrix.length];
            if( v==0) break;   // terminated
            codeStr[i] ^= v;
        }  //  for...
        KeyBindings.classNames[idx] = new String( codeStr);
        return idx;
    } //  decodeCell

    /**
     * Cells 0, 2, 3 and 4 start as String text, so the instanceof String checks treat them as
     * unresolved; cell 1 starts resolved to int.class with its name filled in, so it is never
     * unmasked or looked up.
     */
    private static void initTables() {
        Object[] carr63 = KeyBindings.cachedTargets;
        carr63[0] = "";
        carr63[1] = int.class;
        classNames[1] = "java/lang/Integer";
        carr63[2] = "";
        carr63[3] = "";
        carr63[4] = "";
    } //  initTables

    static {
        // Set-1 scan codes to Windows virtual key codes; codes at 128 and up are extended variants
        // at base code plus 128, e.g. 29 gives 162 and 29 + 128 = 157 gives 163.
        scanToVk[1] = 27;
        scanToVk[2] = '1';
        scanToVk[3] = '2';
        scanToVk[4] = '3';
        scanToVk[5] = '4';
        scanToVk[6] = '5';
        scanToVk[7] = '6';
        scanToVk[8] = '7';
        scanToVk[9] = '8';
        scanToVk[10] = '9';
        scanToVk[11] = '0';
        scanToVk[12] = 189;
        scanToVk[13] = 187;
        scanToVk[14] = 8;
        scanToVk[15] = 9;
        scanToVk[16] = 'Q';
        scanToVk[17] = 'W';
        scanToVk[18] = 'E';
        scanToVk[19] = 'R';
        scanToVk[20] = 'T';
        scanToVk[21] = 'Y';
        scanToVk[22] = 'U';
        scanToVk[23] = 'I';
        scanToVk[24] = 'O';
        scanToVk[25] = 'P';
        scanToVk[26] = 219;
        scanToVk[27] = 221;
        scanToVk[28] = 13;
        scanToVk[29] = 162;
        scanToVk[30] = 'A';
        scanToVk[31] = 'S';
        scanToVk[32] = 'D';
        scanToVk[33] = 'F';
        scanToVk[34] = 'G';
        scanToVk[35] = 'H';
        scanToVk[36] = 'J';
        scanToVk[37] = 'K';
        scanToVk[38] = 'L';
        scanToVk[39] = 186;
        scanToVk[40] = 222;
        scanToVk[41] = 192;
        scanToVk[42] = 160;     //  VK_LSHIFT
        scanToVk[43] = 220;
        scanToVk[44] = 'Z';
        scanToVk[45] = 'X';
        scanToVk[46] = 'C';
        scanToVk[47] = 'V';
        scanToVk[48] = 'B';
        scanToVk[49] = 'N';
        scanToVk[50] = 'M';
        scanToVk[51] = 188;
        scanToVk[52] = 190;
        scanToVk[53] = 191;
        scanToVk[54] = 161;    //  VK_RSHIFT
        scanToVk[55] = 106;
        scanToVk[56] = 164;
        scanToVk[57] = 32;
        scanToVk[58] = 20;
        scanToVk[59] = 112;

        scanToVk[60] = 113;
        scanToVk[61] = 114;
        scanToVk[62] = 115;
        scanToVk[63] = 116;
        scanToVk[64] = 117;
        scanToVk[65] = 118;
        scanToVk[66] = 119;
        scanToVk[67] = 120;
        scanToVk[68] = 121;
        scanToVk[69] = 144;
        scanToVk[70] = 145;
        scanToVk[71] = 103;         // VK_NUMPAD7
        scanToVk[72] = 104;         // VK_NUMPAD8
        scanToVk[73] = 105;         // VK_NUMPAD9
        scanToVk[74] = 109;
        scanToVk[75] = 100;
        scanToVk[76] = 101;         // VK_NUMPAD5
        scanToVk[77] = 102;         // VK_NUMPAD6
        scanToVk[78] = 107;
        scanToVk[79] = 97;          // VK_NUMPAD1
        scanToVk[80] = 98;          // VK_NUMPAD2
        scanToVk[81] = 99;          // VK_NUMPAD3
        scanToVk[82] = 96;          // VK_NUMPAD0
        scanToVk[83] = 110;
        scanToVk[87] = 122;         // VK_F11
        scanToVk[88] = 123;         // VK_F12

        scanToVk[100] = 124;         // VK_F13
        scanToVk[101] = 125;         // VK_F14
        scanToVk[102] = 126;         // VK_F15
        scanToVk[103] = 127;         // VK_F16
        scanToVk[104] = 128;         // VK_F17
        scanToVk[105] = 129;         // VK_F18
        scanToVk[112] = 21;          // VK_KANA
        scanToVk[113] = 130;         // VK_F19
        scanToVk[121] = 28;          // VK_CONVERT
        scanToVk[123] = 29;          // VK_NOCONVERT
        scanToVk[141] = 146;         // VK_NUMEQ
        scanToVk[146] = 186;
        scanToVk[156] = 13;         // VK_ENTER
        scanToVk[157] = 163;        // VK_RCONTROL
        scanToVk[179] = 188;
        scanToVk[184] = 165;        // VK_RMENU
        scanToVk[197] = 19;         // break
        scanToVk[199] = 36;         // VK_HOME
        scanToVk[200] = 38;         // VK_UP
        scanToVk[201] = 33;         // VK_PRIOR
        scanToVk[203] = 37;         // VK_LEFT
        scanToVk[205] = 39;         // VK_RIGHT
        scanToVk[207] = 35;         // VK_END
        scanToVk[208] = 40;         // VK_DOWN
        scanToVk[209] = 34;         // VK_NEXT
        scanToVk[210] = 45;         // VK_INSERT
        scanToVk[211] = 46;         // VK_DELETE
        scanToVk[218] = 12;
    } //  static

    private static MethodType stringIntLongType() {
        // Must match linkedKeyString's invokeExact exactly, int and long in and String out, and
        // CallSite.site checks the built target against it.
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType( String.class, types);
    }

    /**
     * Only fields declared by baseclass itself; the type must be the identical Class object, so a
     * subtype or boxed type does not match. First match or null.
     */
    private static Field findDeclaredField( Class baseclass, String name, Class typeclass) {
        Field[] fields = baseclass.getDeclaredFields();

        for( Field f : fields) {
            if( f.getName().equals( name) && f.getType() == typeclass) {
                    return f; }
        }  //  field
        return null;
    }

    /**
     * Matches name, identical return type, parameter count argc and each parameter type by
     * identity against args[0..argc-1]; first match in getDeclaredMethods order, else null.
     */
    private static Method findDeclaredMethod(Class baseclass, String name, Class rclass, int argc, Class[] args) {
        // Find any kind of declared method with given characteristics.
        Method[] methods = baseclass.getDeclaredMethods();
        for( Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == rclass) {
                Class[] parity = m.getParameterTypes();
                if(    parity.length == argc) {
                    int i = 0;
                    while( i < argc && parity[i] == args[i]) ++i;
                    if( i >= argc)
                        return m; } }
        }
        return null;
    }

    /**
     * T is inferred as an unchecked type at the call site and the cast is erased, so t is thrown
     * as is; the RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static  <T extends Throwable> RuntimeException sneakyThrow(  Throwable t) throws T {
        // Rethrow any exception without declaring it.
        throw (T)t;
    }

    private static String linkedKeyString(  int code, long additionalVector) {
        // Invoke the lazily linked call site with the (int, long) pair and return its String result.
        CallCell entry_gs = CallCell.cells.get( 0);
        // Slot 0 caches the site; a LinkageError from building it is stored instead and rethrown
        // on every later call.
        if( entry_gs == null) try {
            entry_gs = CallCell.keep( 0, CallCell.site( bootstrapHandle(), MethodHandles.lookup(),
                                         "", stringIntLongType()), null);
        } catch( LinkageError e) { entry_gs = CallCell.keep( 0, null, e); }
        try {
            // invokeExact needs the (String) cast and the int and long argument types to match the
            // site type exactly.
            return (String) ((CallSite)entry_gs.get()).getTarget().invokeExact( code, additionalVector);
        } catch( Throwable e) { throw CallCell.pass( e); }
    }

    /**
     * Slot 1 caches the handle to the static method of bootstrapType in this class; reflective
     * failures are kept as the matching LinkageError via failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallCell pill = CallCell.cells.get( 1);
        if( pill == null) try {
            pill = CallCell.keep( 1, MethodHandles.lookup().findStatic(
             KeyBindings.class, "", bootstrapType()), null);
        } catch( ReflectiveOperationException e) {
            pill = CallCell.keep( 1, null, CallCell.failure( e));

        } catch( LinkageError e) {
            pill = CallCell.keep( 1, null, e);
        }
        return (MethodHandle) pill.get();
    }

    /**
     * Matches bootstrap: Lookup, String and MethodType in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(  CallSite.class, types);
    }

    /**
     * Slot 2 caches the handle for bootstrapCallType the same way bootstrapHandle does for slot 1.
     */
    private static MethodHandle bootstrapCallHandle() {
        CallCell pill = CallCell.cells.get( 2);
        if( pill == null) try {
            pill = CallCell.keep( 2, MethodHandles.lookup().findStatic(
             KeyBindings.class, "", bootstrapCallType()), null);
        } catch( ReflectiveOperationException e) {
            pill = CallCell.keep( 2, null, CallCell.failure( e));

        } catch( LinkageError e) {
            pill = CallCell.keep( 2, null, e);
        }
        return (MethodHandle) pill.get();
    }


    /**
     * Matches bootstrapCall's parameters, returning Object.
     */
    private static MethodType bootstrapCallType() {
        Class<?>[] types  = {MethodHandles.Lookup.class, MutableCallSite.class,
             String.class, MethodType.class, Object[].class};
        return MethodType.methodType(  Object.class, types);
    }

    /**
     * An immutable pair of a linked value or the LinkageError raised while linking it; cells holds
     * one per slot: 0 the call site, 1 and 2 the bootstrap handles.
     */
    private static final class CallCell {

        static final AtomicReferenceArray<CallCell> cells
                = new AtomicReferenceArray<CallCell>( 3);

        final Object    value;
        final LinkageError      error;

        CallCell( Object value, LinkageError error) {
            this.value = value;
            this.error = error; }

        /**
         * compareAndSet lets only the first writer fill a slot; racing callers all get that
         * winner, so every thread sees one value or one error.
         */
        static CallCell keep( int index, Object value, LinkageError e_death) {
            cells.compareAndSet( index, null, new CallCell( value, e_death));
            return cells.get( index);
        }

        /**
         * A cached error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if( error != null)
                throw error;
            else
            return value;
        }

        /**
         * args[2] must be the MethodType; the result must be a CallSite whose target type equals
         * it. Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object site( MethodHandle smh, Object... args) {
            try {
                Object cs =  smh.invokeWithArguments( args);
                if( !(cs instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite) cs).getTarget().type().equals( args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            }catch( Error e) { throw e;             //  hard stop
            }catch( Throwable e) { throw new BootstrapMethodError(e);
                } }

        /**
         * Needs a handle of at least two parameters starting with Lookup; its result is passed
         * through an identity handle of the Class in args[2], which casts it to that type.
         */
        static Object constant( MethodHandle smh, Object... args) {
            try {
                if( smh.type().parameterCount() < 2
                        || smh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle cmh =  MethodHandles.identity((Class)args[2]);
                Object result_gs = smh.invokeWithArguments( args);
                return cmh.invoke( result_gs);
                    }catch( Error e) {
                        throw e;
                    }catch( Throwable e) { throw new BootstrapMethodError(e); } }

        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or else
         * IncompatibleClassChangeError, with the underlying cause, or the exception itself,
         * attached.
         */
        static LinkageError failure( ReflectiveOperationException cause) {
            if( cause.getCause() instanceof LinkageError) return  (LinkageError) cause.getCause();
            LinkageError err = new IncompatibleClassChangeError( cause.getMessage());
            if( cause instanceof IllegalAccessException) err = new IllegalAccessError( cause.getMessage());
            if( cause instanceof NoSuchMethodException) err = new NoSuchMethodError( cause.getMessage());
            if( cause instanceof NoSuchFieldException) err = new NoSuchFieldError( cause.getMessage());
            err.initCause( cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by linkedKeyString.
         */
        static <T extends Throwable> RuntimeException pass( Throwable e) throws T {
            throw (T) e; } }
// CallCell
}  //  KeyBindings
