/*
 * Obtains a float and an object from a given owner through two bindings made by inherited factory
 * methods, and resolves classes, fields and methods at run time from a small table of encoded
 * entries. A constants slot that holds an encoded String is replaced by its resolved Class, Field
 * or Method once decodeEntry has filled the parallel names slot, so later lookups skip parsing.
 * Call sites from bootstrap104 first route through a linking method that reads the member token
 * from the last argument, builds a handle with resolveHandle201, retargets the MutableCallSite and
 * serves the call. LinkageCell slots hold lazily made bootstrap handles and call sites,
 * remembering any linkage failure so it is thrown again on each use.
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

public class DynamicAccessor5 extends AbstractBridge
{
    /**
     * Built once in the constructor and shared by every readFloat call on this instance.
     */
    private final CallSiteHolder floatReader;
    /**
     * Created alongside floatReader with the same version flag, so both bindings always agree on
     * it.
     */
    private final Accessor2 objectReader;

    /**
     * Passes the owner straight to floatReader; the explicit cast fixes the result type to float.
     */
    private float readFloat( final Object _owner ) {
        return((float)( floatReader.invokeFloat( _owner ) ));
    }

    private Object readReference( final Object _owner ) {
        return objectReader.getObject( _owner );
    }

    /**
     * Static bridge that takes the receiver as an argument, so static callers can reach the
     * private readFloat of a given instance.
     */
    static float readFloatThrough(final DynamicAccessor5 receiver, final Object _owner)
    {
        return receiver.readFloat( _owner );
    }
     
    /**
     * Same bridge shape as readFloatThrough, for the reference reader.
     */
    static Object readThrough(final DynamicAccessor5 receiver, final Object _owner)
    {
        return receiver.readReference( _owner );
    }
    public DynamicAccessor5()
    {
        // The superclass is set up first; the factory methods called below are inherited from it.
        super( Constants.baseName );

        // Runtimes with major version 15 or higher pass true as the second factory argument, older
        // ones pass false, and each branch uses its own linkString call, so each encoded name has
        // its own call site.
        if ( JavaVersion.getMajorVersion() >= 15 )
        {
            floatReader = newVarargsBinding( linkString0(596, 332420487609987L), true, float.class, new Class[0] );
            objectReader = newTypedBinding( linkString1(597, 332420487609987L), true, Constants.objectClass );
        }
        else
        {
            floatReader = newVarargsBinding( linkString2(598, 332420487609987L), false, float.class, new Class[0] );
            objectReader = newTypedBinding( linkString3(599, 332420487609987L), false, Constants.objectClass );
        }
    }

    // Builds a handle for the field or method encoded by the token; the first opcode char selects the access kind.
    private static  MethodHandle resolveHandle201
    (
        MethodHandles.Lookup lookup,
        MutableCallSite callSite,
        String opcodeName,
        MethodType mt,
        long typeToken
    )
    {
        // charAt(0) sits outside the try, so an empty opcode name throws
        // StringIndexOutOfBoundsException directly instead of the wrapped RuntimeException below.
        char opcodeChar = opcodeName.charAt( 0 );
        // Both stay null until resolution succeeds, which lets the catch block report whichever
        // member was found before a failure.
        Method wrappedMethod = null;
        Field wrappedField = null;
        MethodHandle result;

        try {
            // Four opcode characters denote field access; any other character, including an
            // unknown one, falls to the method branch.
            if (
                (opcodeChar == 'b') ||
                (opcodeChar == 'ä') ||
                (opcodeChar == 'ñ') ||
                (opcodeChar == 'ß')
                )
            {
                // The token selects a constants entry; after the first lookup resolveField213
                // returns the cached Field.
                wrappedField = resolveField213( typeToken );

                Class<?> _class = wrappedField.getDeclaringClass();
                String name = wrappedField.getName();
                Class<?> fieldType = wrappedField.getType();

                // 'b' builds an instance getter, 'ä' an instance setter, 'ñ' a static getter and
                // the remaining case 'ß' a static setter, each with the field's exact declared
                // type.
                if ( opcodeChar == 'b' ) { result = lookup.findGetter( _class, name, fieldType ); }
                else if ( opcodeChar == 'ä' ) { result = lookup.findSetter( _class, name, fieldType ); }
                else if ( opcodeChar == 'ñ' ) { result = lookup.findStaticGetter( _class, name, fieldType ); }
                else { result = lookup.findStaticSetter( _class, name, fieldType ); }
            }
            else
            {
                wrappedMethod = resolveMethod193( typeToken );

                Class<?> declaringClass = wrappedMethod.getDeclaringClass();
                String methodName = wrappedMethod.getName();
                // The MethodType is rebuilt from the reflective signature so the lookup asks for
                // exactly the return and parameter types that resolveMethod193 matched.
                MethodType methodType = MethodType.methodType( wrappedMethod.getReturnType(), wrappedMethod.getParameterTypes() );

                // 'Ö' gives virtual dispatch and 'Ë' a static call; every other opcode uses
                // findSpecial with the declaring class as special caller, which needs the lookup
                // to have private access to it, or the IllegalAccessException is caught below.
                if ( opcodeChar == 'Ö' ) {
                    result = lookup.findVirtual( declaringClass, methodName, methodType );
                }
                else if ( opcodeChar == 'Ë' ) {
                    result = lookup.findStatic( declaringClass, methodName, methodType );
                }
                else {
                    result = lookup.findSpecial( declaringClass, methodName, methodType, declaringClass );
                }
            }

            // The call site's last parameter is the long member token; dropArguments adds an
            // ignored long there so the types line up. Example: a getter (Object)float becomes
            // (Object,long)float, matching a call site of that type, and the token is discarded.
            return MethodHandles.dropArguments( result, mt.parameterCount() - 1, Long.TYPE );
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message holds the exception
            // class, the member found so far or " null ", and the exception text; the original
            // exception is not attached as cause.
            StringBuilder buffer = new StringBuilder();
            buffer.append( e.getClass().getName() ).append( " : " );
            buffer.append( (wrappedField != null) ? wrappedField.toString() : (wrappedMethod != null ? wrappedMethod.toString() : " null ") );
            buffer.append( " : " ).append( e.toString() );

            throw new RuntimeException(buffer.toString());
        }
    }
    
    private static final CallSite bootstrap104
    (
        MethodHandles.Lookup lookup, String opcodeName, MethodType mt
    )
    {
        // A fresh MutableCallSite per bootstrap call, so each linked instruction keeps and
        // replaces its own target.
        final MutableCallSite site = new MutableCallSite( mt );
        try {
            // asCollector packs all call-site arguments into one Object[], matching the invoker's
            // last parameter.
            final MethodHandle invoker = invokerHandle().asCollector( Object[].class, mt.parameterCount() );
            // Binding lookup, site, opcode name and type at the front leaves only the Object[]
            // open, so the invoker gets everything it needs to relink this very site.
            final MethodHandle callTarget = MethodHandles.insertArguments( invoker, 0, lookup, site, opcodeName, mt );

            // explicitCastArguments adapts the Object-based handle to the exact call-site type,
            // casting or unboxing the result as mt demands; setTarget rejects a handle whose type
            // differs from the site's.
            site.setTarget( MethodHandles.explicitCastArguments( callTarget, mt ) );

            return site;
        } catch (Exception e) {
            // Setup failures carry the opcode name and type in the message; unlike
            // resolveHandle201, the cause is kept.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(opcodeName).append(" : ")
                    .append(mt.toString()).toString(), e);
        }
    }
    // Links the call site on first use; the last argument carries the token of the target member.
    private static Object linkAndInvoke
    (
        MethodHandles.Lookup lookup, MutableCallSite site, String opcodeName, MethodType mt, Object[] arguments
    )
    {
        try {
            // The token must be the last argument; if it is not a Long the cast throws
            // ClassCastException, which rethrow passes on unchanged.
            long typeToken = ((Long) arguments[ arguments.length - 1 ]).longValue();
            // Resolution happens only on this first call through the site.
            MethodHandle resolved = resolveHandle201( lookup, site, opcodeName, mt, typeToken );
            // After retargeting, later calls go straight to the resolved handle and no longer
            // reach this method.
            site.setTarget(MethodHandles.explicitCastArguments( resolved, mt ) );
            // The current call still has to be served, so all arguments, token included, are
            // spread into the resolved handle, which drops the token itself.
            return(Object)resolved.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves unwrapped.
            throw rethrow(thrown);
        }
    }
    private static Class resolveClass209(final long _encodedType) {
        Class result=null;
        // decodeEntry returns the table index and fills names[absIdx] when the entry still needs
        // decoding.
        int absIdx = decodeEntry(_encodedType);
        Object holder = constants[absIdx];
        try 
        {
            // A String holder means the class is not loaded yet; the decoded name goes to
            // Class.forName and the Class overwrites the String, so the next call takes the cast
            // path below.
            if (holder instanceof String) {
                result = Class.forName(names[absIdx]);
                constants[(absIdx)] = result;
                return(result);
            }
        } catch (final Exception exception) {throw new RuntimeException(exception.toString());}
        // Entries already resolved, and slot 1 which initTables seeds with int.class, are returned
        // as stored.
        result=((Class)(holder));
        return result;
    }
    private static Field resolveField213(
        final long _encodedType
    )
    {
        // Same caching scheme as resolveClass209: a non-String constant is the Field found
        // earlier.
        final int idx = decodeEntry(_encodedType);
        final Object raw = constants[idx];
        if (!(raw instanceof String))
            return((Field)(raw));

        // The decoded text has three parts split by '\b': a base-36 declaring-class token, the
        // field name, and a base-36 field-type token that runs to the end. Example: with
        // "1a\bcount\b2b" the class token is 46, the name count and the type token 83.
        String str = names[idx];
        // The assignment inside the call sets tokenBegin to 0 before indexOf runs.
        int tokenBegin, tokenEnd = str.indexOf('\b', tokenBegin = 0);

        Class declaringClass2 = resolveClass209(Long.parseLong(str.substring(tokenBegin, tokenEnd), 36));

        String wrappedFieldName;
        wrappedFieldName = str.substring(tokenBegin = tokenEnd + 1, tokenEnd = str.indexOf('\b', tokenBegin));

        tokenBegin = tokenEnd + 1;
        Class itemType = resolveClass209(Long.parseLong(str.substring(tokenBegin), 36));

        // The search climbs from the declaring class toward java.lang.Object, checking each
        // class's own fields and then its interfaces, and caches the first Field whose name and
        // type both match exactly.
        Class cls = declaringClass2;
        while (true)
        {
            Field resolvedField = declaredField(cls, wrappedFieldName, itemType);
            if (resolvedField != null)
            {
                constants[idx] = resolvedField;
                return resolvedField;
            }
            // Interface fields are searched depth-first through findInheritedField before moving
            // up to the superclass.
            Class[] baseXfaces = cls.getInterfaces();
            if (baseXfaces != null)
            {
                for (int i = 0; i < baseXfaces.length; i++)
                {
                    resolvedField = findInheritedField(baseXfaces[i], wrappedFieldName, itemType);
                    if (resolvedField != null)
                    {
                        constants[idx] = resolvedField;
                        return resolvedField;
                    }
                }
            }
            // Reaching Object without a match ends the search with a RuntimeException naming the
            // starting class, the type and the field name.
            if (cls.getName().equals("java.lang.Object")) 
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ");
                buffer.append(declaringClass2.getName()).append(' ');
                buffer.append(itemType.getName()).append(' ');
                buffer.append(wrappedFieldName);
                throw new RuntimeException(buffer.toString());
            }
            cls = cls.getSuperclass();
            // getSuperclass gives null for interfaces and primitive types, so the climb continues
            // from the class behind a fixed token instead of stopping.
            if (cls == null)
            {
                cls = resolveClass209(271874036077563L);
            }
        }
    }
  
    
    private static Method findInheritedMethod
    (
        final Class<?> _class, final String name, final Class<?> returnType,final int argCount, final Class<?>[] argTypes
    )
    {
        // Own declared methods first, then each superinterface recursively in getInterfaces order;
        // the first exact match wins.
        Method wrappedMethod = declaredMethod(_class, name, returnType, argCount, argTypes );
        if ( wrappedMethod != null ) { return wrappedMethod; }
        Class<?>[] baseXfaces = _class.getInterfaces();
        if ( baseXfaces != null )
        {
            for ( int i = 0; i < baseXfaces.length; i++ )
            {
                wrappedMethod = findInheritedMethod( baseXfaces[ i ], name, returnType, argCount, argTypes );
                if ( wrappedMethod != null ) { return wrappedMethod; }
            }
        }
        return null;
    }

    private static Method declaredMethod
    (
        final Class<?> _class,
        final String name,
        final Class<?> returnType,
        final int argCount,
        final Class<?>[] argTypes
    )
    {
        // The label lets a parameter mismatch skip straight to the next candidate method rather
        // than only leaving the inner loop.
        nextMethod:
        for ( Method member : _class.getDeclaredMethods() )
        {
            // Matching is by identity of Class objects, so a subtype or boxed type never counts:
            // int and Integer differ.
            if ( member.getName().equals( name ) && (member.getReturnType() == returnType) )
            {
                final Class<?>[] memOrgClsarr;
                // Checking the count first keeps the index loop below within the candidate's
                // array.
                if ( (memOrgClsarr = member.getParameterTypes()).length == argCount )
                {

                    for ( int paramIdx = 0; paramIdx < argCount; paramIdx++ )
                    {
                        if ( !(memOrgClsarr[ paramIdx ] == argTypes[ paramIdx ]) )
                        {
                            continue nextMethod;
                        }
                    }

                    // The first match in getDeclaredMethods order is returned.
                    return member;
                }
            }
        }

        return null;
    }

    private static Field declaredField( final Class<?> _class, final String name, final Class<?> type )
    {
        for ( final Field f : _class.getDeclaredFields() )
        {
            // Both name and exact type must match, so a same-named field of another type is passed
            // over.
            if ( f.getName().equals( name ) && (f.getType() == type) ) {
                return(f);
            }
        }

        return null;
    }
    private static Method resolveMethod193(
        final long _encodedSignature
    )
    {

        // A non-String constant is the Method cached by an earlier call.
        final int index = decodeEntry(_encodedSignature);
        final Object cnstmem = constants[index];
        if (!(cnstmem instanceof String))
            return((Method)(cnstmem));
        // The decoded text holds a declaring-class token, the name, then one base-36 token per
        // parameter and a final return-type token, each part after the name ending in '\b'.
        final String spec = names[index];
        int tokenBegin, tokenEnd = spec.indexOf('\b', tokenBegin = 0);
        long token = Long.parseLong(spec.substring(tokenBegin, tokenEnd), 36);

        final Class declaringClass1;
        declaringClass1 =resolveClass209(token);
        final Class<?> declaringClass = declaringClass1;
        final String name= spec.substring(tokenBegin = tokenEnd + 1, tokenEnd = spec.indexOf('\b', tokenBegin));
        // Counts the '\b' marks after the name's terminator, one per type token. Example: for
        // "a\bfoo\bx\by\bz\b" three marks follow, so numTypes is 3: parameters x and y, return
        // type z.
        int numTypes = -1;
        tokenBegin = tokenEnd;
        do {
             numTypes++;
       } while ((tokenBegin = spec.indexOf('\b', ++tokenBegin)) > -1);
        Class<?>[] argClasses = new Class<?>[numTypes - 1];
        int numParams = argClasses.length;
        Class<?> typeClass = null;
        tokenBegin = tokenEnd + 1;
        // After the loop typeClass holds the last resolved class, the return type, while earlier
        // ones fill argClasses in order.
        for (int i = 0; i < numTypes; i++) {
            tokenEnd = spec.indexOf('\b', tokenBegin);
            token = Long.parseLong(spec.substring(tokenBegin, tokenEnd), 36);
            {typeClass = resolveClass209(token);} if (i < numParams) {argClasses[i] = typeClass;}
          tokenBegin = tokenEnd + 1;
        }

        Method wrappedMethod;
        // First pass: only declared methods of the class and each superclass up to Object.
        Class<?> runner = declaringClass;
        while (true) {
            wrappedMethod = declaredMethod(runner, name, typeClass, numParams, argClasses);
            if (wrappedMethod != null) {
                constants[index] = wrappedMethod;
                return wrappedMethod;
            }
            if (runner.getName().equals("java.lang.Object")) {
                break;
            }
            if ((runner = runner.getSuperclass()) == null) {
                resolveClass209(271874036077563L);
                break;
            }
        }

        // Second pass, reached only when no class on the chain declares a match: the interfaces of
        // each class on the chain are searched depth-first and the first hit is cached.
        runner = declaringClass;
        while (true) {
            Class<?>[] baseXfaces;
            if ((baseXfaces = runner.getInterfaces()) != null) {
                for (int j = 0; j < baseXfaces.length; j++) {
                    wrappedMethod = findInheritedMethod(baseXfaces[j], name, typeClass, numParams, argClasses);
                    if (wrappedMethod != null) {
                        constants[index] = wrappedMethod;
                        return wrappedMethod;
                    }
                }
            }
            if (runner.getName().equals("java.lang.Object")) {
                break;
            }
            if ((runner = runner.getSuperclass()) == null) {
                // As in resolveField213, a null superclass continues from the class behind a fixed
                // token.
                runner = resolveClass209(271874036077563L);
            }
        }

        // No match anywhere: the message lists starting class, return type, name and parameter
        // types like a signature.
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ')
                .append(typeClass.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < numParams; i++) {
            errorMessage.append(argClasses[i].getName());
            if (i + 1 < numParams) errorMessage.append(", ");
        }
        errorMessage.append(')');
        throw new RuntimeException(errorMessage.toString());
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkString0(int n, long t) {
        // Slot 0 of the shared cell array; linkString1, 2 and 3 use slots 2, 3 and 4,
        // linkBootstrap slot 1 and invokerHandle slot 5, filling all six entries.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = linkBootstrap();
                // The CallSite from the bootstrap must have type (int,long)String, which site
                // checks.
                Object creator = LinkageCell.site(bootstrap, MethodHandles.lookup(), "", stringType());
                cell = LinkageCell.keep(0, creator, null);
            } catch (LinkageError error) {
                // A LinkageError is stored rather than thrown here, so this and every later call
                // rethrows the same error from cell.get().
                cell = LinkageCell.keep(0, null, error);}}
        try {MethodHandle handle = ((CallSite)cell.get()).getTarget();
            // invokeExact needs the exact (int,long)String shape; n and t pass straight through to
            // the target.
            return (String) handle.invokeExact(n, t);
        } catch (Throwable thrown) {throw LinkageCell.pass(thrown);}}

    private static MethodHandle linkBootstrap() {
        // Looked up once; a ReflectiveOperationException becomes a LinkageError through failure
        // and is cached like any other.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                MethodHandle handle = lookup.findStatic(DynamicAccessor5.class, "", type);
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);}}
        return (MethodHandle) cell.get();}

    /**
     * Lookup, String and MethodType returning CallSite, the same parameter shape bootstrap104 has.
     */
    private static MethodType bootstrapType() {return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, 
          String.class,
                MethodType.class});}

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                int.class, 
                long.class});}

    /**
     * Same as linkString0 but slot 2, so this call has its own CallSite.
     */
    private static String linkString1(int n, long t) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle bootstrap = linkBootstrap();
                Object creator = LinkageCell.site(bootstrap, MethodHandles.lookup(), "", stringType());
                cell = LinkageCell.keep(2, creator, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);}}
        try {MethodHandle handle = ((CallSite)cell.get()).getTarget();
            return (String) handle.invokeExact(n, t);
        } catch (Throwable thrown) {throw LinkageCell.pass(thrown);}}

    private static String linkString2(int n, long t) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                MethodHandle bootstrap = linkBootstrap();
                Object creator = LinkageCell.site(bootstrap, MethodHandles.lookup(), "", stringType());
                cell = LinkageCell.keep(3, creator, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);}}
        try {MethodHandle handle = ((CallSite)cell.get()).getTarget();
            return (String) handle.invokeExact(n, t);
        } catch (Throwable thrown) {throw LinkageCell.pass(thrown);}}

    private static String linkString3(int n, long t) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle bootstrap = linkBootstrap();
                Object creator = LinkageCell.site(bootstrap, MethodHandles.lookup(), "", stringType());
                cell = LinkageCell.keep(4, creator, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);}}
        try {MethodHandle handle = ((CallSite)cell.get()).getTarget();
            return (String) handle.invokeExact(n, t);
        } catch (Throwable thrown) {throw LinkageCell.pass(thrown);}}

    private static MethodHandle invokerHandle() {
        // Slot 5 holds the handle bootstrap104 wraps with asCollector; its type, invokerType, has
        // the same parameter list as linkAndInvoke.
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = invokerType();
                MethodHandle handle = lookup.findStatic(DynamicAccessor5.class, "", type);
                cell = LinkageCell.keep(5, handle, null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(5, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);}}
        return (MethodHandle) cell.get();}

    /**
     * Lookup, call site, opcode name, call-site type and the collected argument array, returning
     * Object.
     */
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, 
                MutableCallSite.class, 
          String.class,
                MethodType.class,
                Object[].class});}

    /**
     * Outcome of one lazy link: a value or a LinkageError, stored once per slot and never
     * replaced.
     */
    private static final class LinkageCell {
        /**
         * One slot per lazily linked item; null means not attempted yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object _value, final LinkageError _error) {this.value = _value; this.error = _error;}

        /**
         * compareAndSet installs only into an empty slot, so when threads race the first stored
         * cell wins and every caller gets that one back, discarding its own.
         */
        static LinkageCell keep(final int _slot, final Object _value, final LinkageError _error) {cells.compareAndSet(_slot, null, new LinkageCell(_value,_error)); return(cells.get(_slot));}
        /**
         * A stored error is thrown on each get, so a failed link fails the same way every time.
         */
        Object get() {if (error != null) {throw error;} return(value);}

        /**
         * A non-CallSite result raises ClassCastException and a target type unequal to the
         * requested args[2] raises WrongMethodTypeException, both then wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site (MethodHandle _bootstrap, Object... _args) {try {Object result = _bootstrap.invokeWithArguments(_args); 
                                    if (!(result instanceof CallSite)) {
                                        throw (new ClassCastException());
                                    }
                                    if (!((CallSite)result).getTarget().type().equals((MethodType)_args[2])) {
                                        throw (new WrongMethodTypeException()); } return(result);
                                   } catch (Error _e) { throw _e;
                                   } catch (Throwable _e) { throw new BootstrapMethodError(_e);}}
                                        
        /**
         * Demands at least two bootstrap parameters with Lookup first, then runs the result
         * through an identity handle of the class in args[2], which casts or converts it to that
         * type.
         */
        static Object constant (MethodHandle _bootstrap, Object... _args) { try {
                                    if ((_bootstrap.type().parameterCount() < 2) || (_bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                                        throw new BootstrapMethodError(); }
                                    return(MethodHandles.identity(((Class<?>)_args[2])).invoke(_bootstrap.invokeWithArguments(_args))); 
                                    } catch (Error _e) { throw _e;
                                    } catch (Throwable _e) { throw new BootstrapMethodError(_e);}}

        /**
         * A LinkageError cause is reused as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching Error and any other
         * kind IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException _e) {
            Throwable _cause;
            LinkageError failure;
            if ((_cause = _e.getCause()) instanceof LinkageError) 
            { 
                failure = (LinkageError) _cause; 
            }
            else
                {
                    failure = new IncompatibleClassChangeError( _e.getMessage() );
                    if ( _e instanceof IllegalAccessException ) { failure = new IllegalAccessError( _e.getMessage() ); }
                    if ( _e instanceof NoSuchMethodException ) { failure = new NoSuchMethodError( _e.getMessage() ); }
                    if ( _e instanceof NoSuchFieldException ) { failure = new NoSuchFieldError( _e.getMessage() ); }
                    // The new error's cause is the underlying cause when present, else the
                    // reflective exception itself.
                    failure.initCause( (_cause == null) ? _e : _cause );
                }
            return(failure);
        }

        
        /**
         * Same unchecked-throw pattern as rethrow, used for failures from linked call-site
         * targets.
         */
        static  <T extends Throwable> RuntimeException pass(Throwable _t) throws T {throw(T) (_t);}
    }
            /**
             * Each of the five slots holds either an encoded String still to resolve or the Class,
             * Field or Method it resolved to.
             */
            private static final Object[] constants = new Object[5];
        /**
         * Decoded text parallel to constants; a non-null entry means decodeEntry has already run
         * for that index.
         */
        private static final String[] names = new String[5];        private static void initTables() {
                constants[0] = "";
                // Seeded as already resolved, so resolveClass209 returns int.class for slot 1
                // without decoding.
                constants[1] = int.class;
                names[1] = "java/lang/Integer";
                constants[2] = "";
                constants[3] = "";
                constants[4] = "";
         }


          static {
            // Filled during class initialization, before any static resolver can read the tables.
            initTables();
        }


   // Decodes the table entry selected by the token once and caches the plain text in names.
   private static int decodeEntry(long _typeList) {
                 // The top 18 bits of the token are the table index; a filled names slot or a
                 // non-String constant means nothing is left to decode. Example: a token whose top
                 // bits equal 3 selects slot 3.
                 int result = (int) (_typeList >>> 46); if (names[result] != null) return result;
                        Object value = constants[result];
                        if (!(value instanceof String))return result;
                        // Bits 42 to 47 pick one of 64 offsets through the switch; every selector
                        // value maps to an entry, with 63 taking the default.
                        int defScale = (int) ((_typeList >>>42) & 63);
                        int theScale;
                        switch (defScale) {
                        case 0:theScale = 38;break;
                        case 1:theScale = 34;break;
                        case 2:theScale = 4;break;
                        case 3:theScale = 0;break;
                        case 4:theScale = 21;break;
                        case 5:theScale = 46;break;
                        case 6:theScale = 7;break;
                        case 7:theScale = 42;break;
                        case 8:theScale = 5;break;
                        case 9:theScale = 23;break;
                        case 10:theScale = 61;break;
                        case 11:theScale = 62;break;
                        case 12:theScale = 1;break;
                        case 13:theScale = 9;break;
                        case 14:theScale = 6;break;
                        case 15:theScale = 40;break;
                        case 16:theScale = 29;break;
                        case 17:theScale = 16;break;
                        case 18:theScale = 2;break;
                        case 19:theScale = 58;break;
                        case 20:theScale = 48;break;
                        case 21:theScale = 32;break;
                        case 22:theScale = 12;break;
                        case 23:theScale = 47;break;
                        case 24:theScale = 54;break;
                        case 25:theScale = 14;break;
                        case 26:theScale = 31;break;
                        case 27:theScale = 45;break;
                        case 28:theScale = 53;break;
                        case 29:theScale = 44;break;
                        case 30:theScale = 37;break;
                        case 31:theScale = 33;break;
                        case 32:theScale = 56;break;
                        case 33:theScale = 20;break;
                        case 34:theScale = 17;break;
                        case 35:theScale = 19;break;
                        case 36:theScale = 59;break;
                        case 37:theScale = 27;break;
                        case 38:theScale = 26;break;
                        case 39:theScale = 30;break;
                        case 40:theScale = 41;break;
                        case 41:theScale = 52;break;
                        case 42:theScale = 24;break;
                        case 43:theScale = 3;break;
                        case 44:theScale = 35;break;
                        case 45:theScale = 39;break;
                        case 46:theScale = 49;break;
                        case 47:theScale = 15;break;
                        case 48:theScale = 10;break;
                        case 49:theScale = 57;break;
                        case 50:theScale = 36;break;
                        case 51:theScale = 28;break;
                        case 52:theScale = 13;break;
                        case 53:theScale = 18;break;
                        case 54:theScale = 8;break;
                        case 55:theScale = 25;break;
                        case 56:theScale = 63;break;
                        case 57:theScale = 60;break;
                        case 58:theScale = 11;break;
                        case 59:theScale = 43;break;
                        case 60:theScale = 55;break;
                        case 61:theScale = 50;break;
                        case 62:theScale = 22;break;
                        default:theScale = 51;}
                        final int scale = theScale;
                        int[] keys = new int[6];
                        // Six 7-bit keys come from bits 35-41 down to bits 0-6, each reduced by
                        // the offset modulo 128. Example: a field of 3 with offset 5 gives -2,
                        // wrapped to 126.
                        for (int m = 0; m < keys.length; m++) {
                            int srcIdx = 5 - m;
                            int keyEntry = (int) ((_typeList >>>7 * srcIdx) & 127);
                            int adjustedKey = keyEntry - scale;
                            if (adjustedKey < 0) {
                                adjustedKey += 128;
                            }
                            keys[m] = adjustedKey;
                        }
                 // Characters are XORed with the keys in turn, repeating every six characters; a
                 // zero key stops decoding and leaves the rest unchanged.
                 int cipher; char[] chars = ((String)value).toCharArray();
                 for (int i = 0; i < chars.length; i++) {
                     cipher = keys[i % keys.length];
                     if (cipher == 0) {
                         break;
                     }
                     chars[i] ^= cipher;
                 }
                 // Only the text is cached; the constants slot keeps its String so resolvers can
                 // still tell it is unresolved.
                 names[result] = new String(chars);
                        return (result);
                }

        private static Field findInheritedField
        (
            final Class<?> _class, final String name, final Class<?> type
        )
        {
            // Same depth-first order as findInheritedMethod: own declared fields, then each
            // superinterface recursively.
            Field f = declaredField( _class, name, type );
            if ( f != null ) { return f; }

            Class<?>[] xfaces = _class.getInterfaces();
            if ( xfaces != null )
            {
                for ( int i = 0; i < xfaces.length; i++ )
                {
                    f = findInheritedField( xfaces[ i ], name, type );
                    if ( f != null ) { return f; }
                }
            }
            
            return null;
        }

}
