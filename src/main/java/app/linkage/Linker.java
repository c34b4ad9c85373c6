/*
 * Runs OpenAL initialisation for an AudioManager and records success or failure in three of the
 * manager's flags. The rest of the class is a linking layer: call sites built by bootstrapCallSite
 * first route to a collector stub that resolves a class member from a long sample, installs a
 * direct handle on the site and runs it once. Samples index two shared tables, resolved and
 * encoded, whose string entries decodeName turns into readable hints before they are replaced by
 * the Class, Field or Method found. LinkCell caches call sites and handles in fixed slots, storing
 * any LinkageError so later calls rethrow it.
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
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.openal.AL;

class Linker implements PrivilegedAction<Object>
{
    /**
     * The manager whose loaded, enabled and available flags run() sets.
     */
    final AudioManager am;  // owner


    Linker( AudioManager am )
    {
        this.am = am;
    }


    /**
     * Returns null on both paths; the outcome is only visible through the AudioManager flags.
     */
    public Object run()
    {
        try
        {
            // Any exception from AL.create or the flag setters sends control to the catch block,
            // which sets all three flags back to false.
            AL.create();

            // done, al initiated
            AudioManager.setLoaded( am , true );
            AudioManager.setEnabled( am , true );
            AudioManager.setAvailable( am , true );

            // The log text is the String that decodeSite0's linked call site returns for these two
            // arguments.
            ErrorLog.info( decodeSite0( 229 , 316780891441302L ) );
        }
        catch( Exception e )
        {
            // Logs a trace line first, then the exception itself, before clearing the flags.
            ErrorLog.trace( decodeSite1( 230 , 316780891441302L ) );
            ErrorLog.logException( e );

            // init failed, al broken
            AudioManager.setLoaded( am , false );
            AudioManager.setEnabled( am , false );
            AudioManager.setAvailable( am , false );
        }

        return null;
    }


    

    /**
     * decodeName gives the table entry. On the first lookup the entry's hint is read as owner
     * token, character 8, field name, character 8, type token, and both tokens are base-36 class
     * samples passed to resolveClass. The Field found replaces the string in resolved, so later
     * calls for the same entry return it without searching.
     */
    private static Field resolveField( long sample )
    {
        int entry = decodeName( sample );

        Object o = resolved[entry];

        if ( o instanceof String )
        {
            String hint = encoded[entry];

            // Character code 8 is the separator; a hint without it leaves k at -1, and substring
            // then throws.
            int k = hint.indexOf( 8 );

            // Base-36 parsing turns a token "a" into sample 10 and "10" into 36.
            Class<?> owner = resolveClass( Long.parseLong( hint.substring( 0 , k ) , 36 ) );

            int $ = hint.indexOf( 8 , ++k );

            String fieldName = hint.substring( k , $ );

            k = $ + 1;

            // The type token runs to the end of the hint, so field hints need no trailing
            // separator.
            Class<?> fieldType = resolveClass( Long.parseLong( hint.substring( k ) , 36 ) );

            // search class declarations and implemented interfaces
            // then on to the super classes and they interfaces until java.lang.Object

            Class<?> cursor = owner;

            // At each class of the superclass chain, the search checks that class's own fields and
            // then each implemented interface depth-first before it moves up. A matching field
            // lower in the chain is therefore found before one with the same name and type higher
            // up.
            while( true )
            {
                Field f = findDeclaredField( cursor , fieldName , fieldType );

                if ( f != null )
                {
                    resolved[entry] = f;
                    return f;
                }

                Class<?> classes[] = cursor.getInterfaces();
                Field find;

                if ( classes != null )
                {
                    for ( int j = 0; j < classes.length; j++ )
                    {
                        if ( ( find = findFieldInHierarchy( classes[j] , fieldName , fieldType ) ) != null )
                        {
                            resolved[entry] = find;
                            return find;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, field type and field name.
                if ( cursor.getName().equals( "java.lang.Object" ) )
                {
                    throw new RuntimeException( new StringBuffer().append( "NoSuchFieldException in " ).append( owner.getName() ).append( ' ' ).append( fieldType.getName() ).append( ' ' ).append( fieldName ).toString() );
                }

                cursor = cursor.getSuperclass();

                // getSuperclass returns null for interfaces and primitive types; the search then
                // continues from the class resolved from a fixed sample.
                if ( cursor == null )
                {
                    cursor = resolveClass( 258427852220017L );
                }
            }
        }

        return (Field) o;
    }

    /**
     * A depth-first search used for interfaces: it checks the type's own declared fields first,
     * then each super-interface in getInterfaces order, and returns the first match or null.
     */
    private static Field findFieldInHierarchy( Class<?> cursor , String fieldName , Class<?> fieldType )
    {
        Field f = findDeclaredField( cursor , fieldName , fieldType );

        if ( f != null )
            return f;

        Class<?> classes[] = cursor.getInterfaces();
        Field find;

        if ( classes != null )
        {
            for ( int i = 0; i < classes.length; i++ )
            {
                if ( ( find = findFieldInHierarchy( classes[i] , fieldName , fieldType ) ) != null )
                    return find;
            }
        }

        return null;
    }

    /**
     *    Searches the declarations of the class and, recursively, its implemented interfaces.
     */
    private static Method findMethodInHierarchy( Class<?> cursor , String methodName , Class<?> returnType , int parameterCount , Class<?>[] parameterTypes )
    {
        // search this class if there is a match
        Method m = findDeclaredMethod( cursor , methodName , returnType , parameterCount , parameterTypes );

        if ( m != null )
            return m;

        // search implemented interfaces and its implemented interfaces
        Class<?> i[] = cursor.getInterfaces();
        Method find;

        if ( i != null )
        {
            for ( int $ = 0; $ < i.length; $++ )
            {
                if ( ( find = findMethodInHierarchy( i[$] , methodName , returnType , parameterCount , parameterTypes ) ) != null )
                    return find;
            }
        }

        return null;
    }


    /**
     *    Resolve class.
     */
    private static Class<?> resolveClass( long sample )
    {
        // decodeName must run first so that encoded[entry] holds the readable name before
        // Class.forName reads it.
        int entry = decodeName( sample );

        Object o = null;

        o = resolved[entry];

        try
        {
            if ( o instanceof String )
            {
                // Class.forName(String) loads and initialises the class through Linker's own class
                // loader; the result replaces the string so each entry is loaded once.
                Class<?> c = Class.forName( encoded[entry] );
                resolved[entry] = c;
                return c;
            }
        }
        catch( Exception e )
        {
            // The wrapper carries only the original's toString, not the exception itself as cause.
            throw new RuntimeException( e.toString() );
        }

        // Entries already resolved, such as entry 1 which starts as int.class, are returned as
        // stored; a Field or Method stored in the entry would make this cast throw
        // ClassCastException.
        return (Class<?>) o;
    }

    /**
     *    Method reference from crypted data creating a method first time and subsequent calls is a reference look-up.<br>
     *    <br>
     *    This will implement the search and resolve but no access checks, it is assumed only samples with
     *    access is used.
     */
    private static Method resolveMethod( long sample )
    {
        int entry = decodeName( sample );

        Object o = resolved[entry];

        if ( o instanceof String )
        {
            // The hint is owner token, character 8, method name, character 8, then each parameter
            // type token and finally the return type token, every type token ending in character
            // 8. For a hint O·m·P·R· the counting loop below finds strings = 2, so parameterCount
            // is 1.
            String hint = encoded[entry];

            int k = hint.indexOf( 8 );

            Class<?> owner = resolveClass( Long.parseLong( hint.substring( 0 , k ) , 36 ) );

            int $ = hint.indexOf( 8 , ++k );

            String methodName = hint.substring( k , $ );

            int strings = -1;

            // Counts the separators after the one that closes the method name: starting at -1,
            // each pass steps past the current separator and looks for the next, so strings ends
            // equal to the number of type tokens.
            do
            {
                strings++;
                $++;
            }
            while( ( $ = hint.indexOf( 8 , $ ) ) > -1 );

            // The last token is the return type, so a hint with only a return type gives zero
            // parameters.
            int parameterCount = strings - 1;

            Class<?> parameterTypes[] = new Class<?>[ parameterCount ];
            Class<?> returnType = null;

            // k pointed just past the owner's separator, so adding the name length plus one lands
            // on the first type token.
            k = k + methodName.length() + 1;    // skip past the method name

            for ( int i = 0; i < strings; i++ )
            {
                $ = hint.indexOf( 8 , k );

                // Every token is resolved into returnType and the first parameterCount are also
                // stored as parameters, so after the loop returnType holds the last token.
                returnType = resolveClass( Long.parseLong( hint.substring( k , $ ) , 36 ) );

                if ( i < parameterCount )
                {
                    parameterTypes[i] = returnType;
                }
                k = $ + 1;
            }

            // search class declarations and implemented interfaces
            // then on to the super classes and they interfaces until java.lang.Object

            // searh in class and super classes
            Class<?> cursor = owner;

            // The first pass walks only the superclass chain and compares declared methods;
            // interfaces come in a second pass. A class method anywhere up the chain therefore
            // wins over an interface method with the same signature.
            while( true )
            {
                Method m = findDeclaredMethod( cursor , methodName , returnType , parameterCount , parameterTypes );

                if ( m != null )
                {
                    resolved[entry] = m;
                    return m;
                }

                if ( cursor.getName().equals( "java.lang.Object" ) ) // break search
                    break;

                cursor = cursor.getSuperclass();

                // A class whose superclass is null before java.lang.Object is reached ends this
                // pass.
                if ( cursor == null )
                {
                    cursor = resolveClass( 258427852220017L );
                    break;
                }
            }

            // search implemented interfaces and super interfaces
            cursor = owner;
            Class<?> classes[];
            Method find;

            // Second pass: for the owner and then each superclass in turn, each implemented
            // interface is searched depth-first through findMethodInHierarchy.
            while( true )
            {
                if ( ( classes = cursor.getInterfaces() ) != null )
                {
                    for ( int i = 0; i < classes.length; i++ )
                    {
                        // recursive up the chain, but obly for interfaces...
                        if ( ( find = findMethodInHierarchy( classes[i] , methodName , returnType , parameterCount , parameterTypes ) ) != null )
                        {
                            resolved[entry] = find;
                            return find;
                        }
                    }
                }

                if ( cursor.getName().equals( "java.lang.Object" ) )
                {
                    break;
                }

                cursor = cursor.getSuperclass();

                if ( cursor == null )
                {
                    cursor = resolveClass( 258427852220017L );
                }
            }

            // When neither pass finds a match, the message lists owner, return type, name and
            // comma-separated parameter types, for example "NoSuchMethodException in a.B int
            // f(long, java.lang.String)".
            StringBuffer sb = new StringBuffer();
            sb.append( "NoSuchMethodException in " ).append( owner.getName() ).append( ' ' ).append( returnType.getName() ).append( ' ' ).append( methodName ).append( '(' );

            for ( int i = 0; i < parameterCount; )
            {
                sb.append( parameterTypes[i].getName() );

                if ( ++i < parameterCount )
                {
                    sb.append( ", " );
                }
            }

            sb.append( ')' );
            throw new RuntimeException( sb.toString() );
        }
        return (Method) o;
    }




    private static MethodHandle createMethodHandle( MethodHandles.Lookup caller , MutableCallSite callsite , String op , MethodType type , long sample )
    {
        char X = op.charAt( 0 );

        Method m = null;
        Field f = null;

        try
        {
            Class<?> owner;
            String memberName;
            Class<?> returnType;
            MethodType methodType;
            MethodHandle find3;

            if ( ( X == 'H' ) || ( X == 'f' ) || ( X == 'G' ) || ( X == '\u00a2' ) )
            {
                f = resolveField( sample );

                owner = f.getDeclaringClass();
                memberName = f.getName();
                returnType = f.getType();

                if ( X == 'H' )
                {
                    find3 = caller.findGetter( owner , memberName , returnType );
                }
                else if ( X == 'f' )
                {
                    find3 = caller.findSetter( owner , memberName , returnType );
                }
                else if ( X == 'G' )
                {
                    find3 = caller.findStaticGetter( owner , memberName , returnType );
                }
                else
                {
                    find3 = caller.findStaticSetter( owner , memberName , returnType );
                }
            }
            else
            {
                m = resolveMethod( sample );

                owner = m.getDeclaringClass();
                memberName = m.getName();
                // The MethodType is rebuilt from the resolved Method, so it matches the
                // declaration whatever the call site's type is.
                methodType = MethodType.methodType( m.getReturnType() , m.getParameterTypes() );

                if ( X == 'h' )
                {
                    find3 = caller.findVirtual( owner , memberName , methodType );
                }
                else if ( X == '\u00e0' )
                {
                    find3 = caller.findStatic( owner , memberName , methodType );
                }
                else
                {
                    // Passing owner as both target and special caller binds the declared method
                    // without virtual dispatch; the lookup needs private access to owner for this
                    // to succeed.
                    find3 = caller.findSpecial( owner , memberName , methodType , owner );
                }
            }

            // dropArguments adds an ignored long at the call site's last parameter position. A
            // site of type (A, long)R thus gets a handle that takes the trailing sample and
            // discards it before calling the member.
            return MethodHandles.dropArguments( find3 , type.parameterCount() - 1 , new Class[]{ Long.TYPE } );
        }
        catch( Exception e )
        {
            StringBuilder sb = new StringBuilder();

            // The message names the exception class, then the resolved field or method if
            // resolution got that far (" null " otherwise), then the exception text.
            sb.append( e.getClass().getName() ).append( " : " ).append( (f != null) ? f.toString() : (m != null) ? m.toString() : " null " ).append( " : " ).append( e.toString() );

            throw new RuntimeException( sb.toString() );
        }
    }




    /**
     * Creates a MutableCallSite whose first target is a linking stub. asCollector packs every
     * call-site argument into an Object[] for invokeHandle's method, and insertArguments binds
     * caller, the site itself, op and the site type in front. explicitCastArguments then adapts
     * the stub's boxed arguments and Object return to callsiteType so the site accepts it.
     */
    private static CallSite bootstrapCallSite( MethodHandles.Lookup caller , String op , MethodType callsiteType )
    {
        MutableCallSite site = new MutableCallSite( callsiteType );

        try
        {
            MethodHandle mh = invokeHandle().asCollector( java.lang.Object[].class , callsiteType.parameterCount() );

            MethodHandle bs = MethodHandles.insertArguments( mh , 0 , caller , site , op , callsiteType );

            mh = MethodHandles.explicitCastArguments( bs , callsiteType );

            site.setTarget( mh );

            return site;
        }
        catch( Exception e )
        {
            StringBuilder sb = new StringBuilder();

            sb.append( "" ).append( " : " ).append( op ).append( " : " ).append( callsiteType.toString() );

            throw new RuntimeException( sb.toString() , e );
        }
    }

    /**
     * Runs on the first call through a site. It takes the sample from the last argument, builds
     * the real handle and installs it on the site so later calls bypass this method. It then
     * invokes that handle once with the collected arguments, so this call still produces its
     * result.
     */
    private static Object invokeLinked( MethodHandles.Lookup caller , MutableCallSite callsite , String op , MethodType invocationType , Object[] args )
    {
        try
        {
            // The last call-site argument must be a long, boxed by asCollector; anything else
            // throws ClassCastException, which rethrow passes on as it is.
            Long sample = (Long) args[ args.length - 1 ];

            MethodHandle target = createMethodHandle( caller , callsite , op , invocationType , sample );

            // setTarget runs before the invoke, so even if the member throws, the site stays
            // linked and later calls go straight to it.
            callsite.setTarget( MethodHandles.explicitCastArguments( target , invocationType ) );

            // asSpreader unpacks the Object[] into args.length positional arguments, and invoke
            // unboxes them to the handle's parameter types.
            return target.asSpreader( java.lang.Object[].class , args.length ).invoke( args );
        }
        catch( Throwable t )
        {
            // rethrow throws t itself, checked or not, so callers see the target's own exception
            // rather than a wrapper.
            throw rethrow( t );
        }
    }
    

    /**
     *    Lazily filled table: entries start as encoded strings and are replaced by the
     *    resolved class, field or method.
     */
    private static final Object resolved[] = new Object[5];

    // decoded form of each entry's string
    private static final String encoded[] = new String[5];

    /**
     * Entry 1 starts already resolved with encoded set, so decodeName and resolveClass return it
     * straight away; the other entries start as strings that go through decodeName and then
     * resolution.
     */
    static
    {
        resolved[0] = "";
        resolved[1] = int.class;
        encoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    

    /**
     * Looks only at fields declared by owner itself, private ones included, and needs the exact
     * type: a field of type Integer does not match a requested int.
     */
    private static Field findDeclaredField( Class<?> owner , String memberName , Class<?> dataType )
    {
        for ( Field f : owner.getDeclaredFields() )
        {
            if ( f.getName().equals( memberName ) && ( f.getType() == dataType ) )
                return f;
        }

        return null;
    }


    /**
     *    Finds a method declared directly in the class with the given name, return type and
     *    parameter types.
     */
    private static Method findDeclaredMethod( Class<?> owner , String methodName , Class<?> returnType , int parameterCount , Class<?>[] parameterTypes )
    {
        for ( Method m : owner.getDeclaredMethods() )
        {
            if ( m.getName().equals( methodName ) && ( m.getReturnType() == returnType ) )
            {
                Class<?> ps[] = m.getParameterTypes();

                if ( ps.length == parameterCount )
                {
                    // Compares parameters pairwise and returns once all parameterCount match; with
                    // zero parameters it returns at once, and any mismatch moves on to the next
                    // declared method.
                    for ( int i = 0; ; i++ )
                    {
                        if ( i >= parameterCount )
                            return m;

                        if ( ps[i] != parameterTypes[i] )
                            break;
                    }
                }
            }
        }

        return null;
    }



    

    /**
     * Maps a sample to its table index and, the first time an entry is seen, fills encoded with a
     * readable copy of its string. The index is the sample shifted right by 46 bits. Six bits from
     * bit 42 choose an offset, and six 7-bit groups from the low 42 bits, each reduced by that
     * offset modulo 128, form a repeating XOR key over the string's characters.
     */
    private static int decodeName( long sample )
    {
        int code = (int) ( sample >>> 46 );

        // Once encoded is filled for an entry, later calls return here without repeating the work.
        if ( encoded[ code ] != null )
            return code;

        Object o = resolved[code];

        // An entry already replaced by a Class, Field or Method needs no readable hint, so nothing
        // is decoded for it.
        if ( ! ( o instanceof String ) )
            return code;

        final int offset;
        int $ = (int) ( sample >>> 42 & 0x3F);

        // Selectors 0 to 62 each have their own offset, and the default covers 63, the only other
        // value six bits can hold.
        switch( $ )
        {
            case 0:
                    offset = 10;
                    break;
            case 1:
                    offset = 37;
                    break;
            case 2:
                    offset = 35;
                    break;
            case 3:
                    offset = 24;
                    break;
            case 4:
                    offset = 43;
                    break;
            case 5:
                    offset = 5;
                    break;
            case 6:
                    offset = 17;
                    break;
            case 7:
                    offset = 9;
                    break;
            case 8:
                    offset = 57;
                    break;
            case 9:
                    offset = 63;
                    break;
            case 10:
                    offset = 26;
                    break;
            case 11:
                    offset = 21;
                    break;
            case 12:
                    offset = 16;
                    break;
            case 13:
                    offset = 53;
                    break;
            case 14:
                    offset = 32;
                    break;
            case 15:
                    offset = 29;
                    break;
            case 16:
                    offset = 34;
                    break;
            case 17:
                    offset = 62;
                    break;
            case 18:
                    offset = 19;
                    break;
            case 19:
                    offset = 60;
                    break;
            case 20:
                    offset = 20;
                    break;
            case 21:
                    offset = 61;
                    break;
            case 22:
                    offset = 12;
                    break;
            case 23:
                    offset = 7;
                    break;
            case 24:
                    offset = 3;
                    break;
            case 25:
                    offset = 4;
                    break;
            case 26:
                    offset = 30;
                    break;
            case 27:
                    offset = 46;
                    break;
            case 28:
                    offset = 14;
                    break;
            case 29:
                    offset = 2;
                    break;
            case 30:
                    offset = 55;
                    break;
            case 31:
                    offset = 44;
                    break;
            case 32:
                    offset = 45;
                    break;
            case 33:
                    offset = 50;
                    break;
            case 34:
                    offset = 42;
                    break;
            case 35:
                    offset = 28;
                    break;
            case 36:
                    offset = 18;
                    break;
            case 37:
                    offset = 15;
                    break;
            case 38:
                    offset = 59;
                    break;
            case 39:
                    offset = 6;
                    break;
            case 40:
                    offset = 47;
                    break;
            case 41:
                    offset = 36;
                    break;
            case 42:
                    offset = 31;
                    break;
            case 43:
                    offset = 0;
                    break;
            case 44:
                    offset = 41;
                    break;
            case 45:
                    offset = 51;
                    break;
            case 46:
                    offset = 39;
                    break;
            case 47:
                    offset = 22;
                    break;
            case 48:
                    offset = 40;
                    break;
            case 49:
                    offset = 23;
                    break;
            case 50:
                    offset = 49;
                    break;
            case 51:
                    offset = 11;
                    break;
            case 52:
                    offset = 27;
                    break;
            case 53:
                    offset = 56;
                    break;
            case 54:
                    offset = 38;
                    break;
            case 55:
                    offset = 33;
                    break;
            case 56:
                    offset = 25;
                    break;
            case 57:
                    offset = 1;
                    break;
            case 58:
                    offset = 8;
                    break;
            case 59:
                    offset = 13;
                    break;
            case 60:
                    offset = 54;
                    break;
            case 61:
                    offset = 58;
                    break;
            case 62:
                    offset = 48;
                    break;
            default:
                    offset = 52;
        }

        int[] key = new int[6];

        // Group i comes from bits 7·(5-i) upward, so key[0] uses bits 35 to 41 and key[5] bits 0
        // to 6. With offset 10, a group of 12 gives 2 and a group of 5 gives 5 - 10 + 128 = 123.
        for ( int i = 0; i < 6; i++ )
        {
            $ = (int) ( sample >>> ( 7 * ( 5 - i ) ) & 0x7F) - offset;

            if ( $ < 0 )
                $ += 128;

            key[i] = $;
        }

        char[] ac = ( (String) o ).toCharArray();

        for ( $ = 0; $ < ac.length; $++ )
        {
            int v = key[ $ % key.length ];

            // A zero key value ends the pass early and leaves the remaining characters unchanged.
            if ( v == 0 )
                break;

            ac[$] ^= v;
        }

        // The readable copy goes only into encoded; resolved keeps its string until resolveClass,
        // resolveField or resolveMethod replaces it.
        encoded[code] = new String( ac );

        return code;
    }

    /**
     * T is inferred as RuntimeException at each call, so the compiler allows throwing a checked
     * Throwable without a throws clause. The method never returns; callers write throw rethrow(t)
     * so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T
    {
        throw (T) t ;
    }

    /**
     * Gets the String for its two arguments through a call site cached in LinkCell slot 0. On
     * first use it calls the bootstrap handle from decodeHandle0 with this class's lookup, a name
     * and the type (int, long)String. A LinkageError is stored in the slot instead, so every later
     * call rethrows the same error without retrying.
     */
    private static String decodeSite0( int i , long l )
    {
        LinkCell site = LinkCell.cells.get( 0 );

        if (site == null)
        {
            try { site = LinkCell.keep( 0 , LinkCell.site( decodeHandle0() , MethodHandles.lookup() , "" , decodeType()), null ); }
            catch( LinkageError e ) { site = LinkCell.keep( 0 , null , e ); }
        }
        // invokeExact needs the exact type (int, long)String, which the String cast and the int
        // and long parameters provide; LinkCell.site has already checked that the target has this
        // type.
        try { return (String) ((CallSite) site.get()).getTarget().invokeExact( i , l ); }
        catch( Throwable e ) { throw LinkCell.pass( e ); }
    }
    
    /**
     * Finds the static Linker method with bootstrapType's signature and caches it in slot 1.
     * LinkCell.failure converts a reflective failure, so the slot ends up holding either a handle
     * or a LinkageError.
     */
    private static MethodHandle decodeHandle0()
    {
        LinkCell cell = LinkCell.cells.get( 1 );
        if ( cell == null )
        {
            try { cell = LinkCell.keep( 1 , MethodHandles.lookup().findStatic( Linker.class , "" , bootstrapType() ) , null ); }
            catch( ReflectiveOperationException e ) { cell = LinkCell.keep( 1 , null , LinkCell.failure(e) ); }
            catch( LinkageError e ) { cell = LinkCell.keep( 1 , null , e ); }
        }
        
        return (MethodHandle) cell.get();
    }
    
    /**
     * Immutable holder for one slot of the shared cells array, holding either a value or a
     * LinkageError; slots 0 and 2 hold call sites, 1 and 3 method handles.
     */
    private static final class LinkCell
    {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>( 4 );
        final Object val;
        final LinkageError err;
        LinkCell( Object v , LinkageError e ) { val = v; err = e; }

        static LinkCell keep( int i , Object v , LinkageError e )
        {
            // compareAndSet keeps the first cell stored in a slot. When threads race, every caller
            // gets the same winning cell, even one holding an error while another thread
            // succeeded.
            cells.compareAndSet( i , null , new LinkCell( v , e ) );
            return cells.get( i );
        }

        /**
         * Rethrows a stored error on every call, so a failed link never yields a value.
         */
        Object get()
        {
            if( err != null ) throw err;
            return val;
        }

        /**
         * Invokes a bootstrap handle and requires that the result is a CallSite whose target type
         * equals a[2], the requested type. Errors pass through unchanged, and any other failure
         * becomes a BootstrapMethodError.
         */
        static Object site( MethodHandle f , Object... a )
        {
            try
            {
                Object s = f.invokeWithArguments( a );
                if( ! (s instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if( !((CallSite) s ).getTarget().type().equals( a[ 2 ] ) )
                {
                    throw new WrongMethodTypeException();
                }
                return s;
            }
            catch( Error e ){ throw e; }
            catch( Throwable t ){ throw new BootstrapMethodError( t ); }
        }

        /**
         * Runs a bootstrap handle that takes at least two parameters with a Lookup first. The
         * result goes through an identity handle for the class in a[2], which converts it to that
         * class or fails with a BootstrapMethodError.
         */
        static Object constant( MethodHandle f , Object... a )
        {
            try
            {
                if( f.type().parameterCount() < 2 || f.type().parameterType( 0 ) != MethodHandles.Lookup.class ) throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>) a[ 2 ] ).invoke( f.invokeWithArguments( a ) );
            }
            catch( Error e ){ throw e; }
            catch( Throwable t ){ throw new BootstrapMethodError( t ); }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is reused
         * as it is. IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their own errors, and any other kind becomes IncompatibleClassChangeError, with the
         * original cause, or the exception itself, as cause.
         */
        static LinkageError failure( ReflectiveOperationException e )
        {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError( e.getMessage() );
            if (e instanceof IllegalAccessException) err = new IllegalAccessError( e.getMessage() );
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError( e.getMessage() );
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError( e.getMessage() );
            err.initCause( e.getCause() == null ? e : e.getCause() );
            return err;
        }

        /**
         * The same unchecked rethrow as Linker.rethrow, used by the site accessors.
         */
        static <T extends Throwable> RuntimeException pass( Throwable t ) throws T
        {
          throw (T) t;
        }
    }
    
    /**
     * (Lookup, String, MethodType)CallSite, the same signature as bootstrapCallSite, used to find
     * the bootstrap handle.
     */
    private static MethodType bootstrapType()
    {
        return MethodType.methodType( CallSite.class , new Class[] { java.lang.invoke.MethodHandles.Lookup.class , String.class , MethodType.class } );
    }
    
    /**
     * (int, long)String, the exact type that decodeSite0 and decodeSite1 invoke.
     */
    private static MethodType decodeType()
    {
        return MethodType.methodType( String.class , new Class[] { Integer.TYPE , Long.TYPE } );
    }

/**
 * Works like decodeSite0 but caches its own call site in slot 2, so the two sites link and fail
 * independently.
 */
private static String decodeSite1( int i , long l )
    {
        LinkCell site = LinkCell.cells.get( 2 );
        if (site == null)
        {
            try { site = LinkCell.keep( 2 , LinkCell.site( decodeHandle0() , MethodHandles.lookup() , "" , decodeType()), null ); }
            catch( LinkageError e ) { site = LinkCell.keep( 2 , null , e ); }
        }
        try { return (String) ((CallSite) site.get()).getTarget().invokeExact( i , l ); }
        catch( Throwable e ) { throw LinkCell.pass( e ); }
    }
    
/**
 * Works like decodeHandle0 with slot 3 and invokeType; bootstrapCallSite wraps this handle as its
 * collector stub.
 */
private static MethodHandle invokeHandle()
    {
        LinkCell cell = LinkCell.cells.get( 3 );
        if ( cell == null )
        {
            try { cell = LinkCell.keep( 3 , MethodHandles.lookup().findStatic( Linker.class , "" , invokeType() ) , null ); }
            catch( ReflectiveOperationException e ) { cell = LinkCell.keep( 3 , null , LinkCell.failure(e) ); }
            catch( LinkageError e ) { cell = LinkCell.keep( 3 , null , e ); }
        }
        
        return (MethodHandle) cell.get();
    }

/**
 * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same signature as
 * invokeLinked.
 */
private static MethodType invokeType()
    {
        return MethodType.methodType( Object.class , new Class[] { java.lang.invoke.MethodHandles.Lookup.class , java.lang.invoke.MutableCallSite.class , String.class , MethodType.class , java.lang.Object[].class } );
    }
}
