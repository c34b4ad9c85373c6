/*
 * Binds field accessors through the superclass at construction: three int-typed bindings when the
 * Java major version is 13, and one reference-typed binding otherwise. The first argument of each
 * binding comes from a decodeText helper. Each helper links a CallSite once through a bootstrap
 * handle, caches the site or its LinkageError in CallLinkage's atomic cells, and then invokes it
 * with a code and a packed long key. A new site's first target is invokeLinked, which reads the
 * key from the last argument, has resolveHandle turn it into a field or method handle, and
 * retargets the site so later calls skip resolution. Keys select slots in the parallel
 * decodedNames and entries tables, and the resolved Class, Field or Method replaces the slot's
 * string; initTables must fill these tables before any key is used.
 */
package app.linkage;

public class DynamicLinker32 extends app.linkage.AbstractBridge
{
    /**
     * Holds the decoded text for each slot and is filled lazily by decodeNameIndex. A non-null
     * element means that slot's text is already decoded, so it is not decoded again. initTables
     * presets slot 1.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * Runs parallel to decodedNames. A slot holds a String while it is unresolved. The first
     * successful resolveClass, resolveField or resolveMethod overwrites it with the Class, Field
     * or Method, so the instanceof String tests in those methods double as a "not yet resolved"
     * flag. Both tables have five slots, so a key whose slot bits exceed 4 fails with
     * ArrayIndexOutOfBoundsException.
     */
    private static final Object[] entries = new Object[5];

    /**
     * Set only when the running Java major version is 13, together with secondaryAccessor and
     * tertiaryAccessor. On other versions all three stay null, so readPrimary, readSecondary and
     * readTertiary must only be called on version 13.
     */
    private app.linkage.Accessor2 primaryAccessor;

    private app.linkage.Accessor2 secondaryAccessor;

    private app.linkage.Accessor2 tertiaryAccessor;

    /**
     * Set only when the major version is not 13, so readFallback may only be called on those
     * versions.
     */
    private app.linkage.Accessor2 fallbackAccessor;

    public DynamicLinker32() {
        // The target type goes to the superclass before any binding is made, because
        // newTypedBinding is called on this instance below.
        super(app.linkage.Constants.targetType);
        // NodeStats is enabled under exactly the condition that picks the branch below, so the two
        // always agree for a given runtime.
        app.linkage.NodeStats.setEnabled(13 == app.linkage.JavaVersion.getMajorVersion());
        // Each decodeText call links its own call site on first use, in cells 0, 2, 3 and 4. A
        // failure there aborts the constructor.
        if (13 == app.linkage.JavaVersion.getMajorVersion()) {
            primaryAccessor = newTypedBinding(decodeText0(1039, 350364629553739L), true, int.class);
            secondaryAccessor = newTypedBinding(decodeText1(1040, 350364629553739L), true, int.class);
            tertiaryAccessor = newTypedBinding(decodeText2(1041, 350364629553739L), true, int.class);
        }else {
            fallbackAccessor = newTypedBinding(decodeText3(1042, 350364629553739L), true, app.linkage.Constants.referenceType);
        }
    }

    /**
     * Matches only methods declared directly on owner, not inherited ones. The name must be equal,
     * the return type and every parameter type identical (so int and Integer differ), and the
     * parameter count equal to count. parameterTypes must hold at least count elements. Returns
     * the first match in getDeclaredMethods order, or null.
     */
    private static java.lang.reflect.Method findDeclaredMethod(java.lang.Class owner,java.lang.String name,java.lang.Class returnType,int count,java.lang.Class[] parameterTypes) {
        java.lang.reflect.Method[] methods = owner.getDeclaredMethods();
        for (java.lang.reflect.Method method : methods)
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                java.lang.Class[] actual = method.getParameterTypes();
                if (actual.length == count) {
                    boolean matches = true;
                    for (int w = 0; w < count; w++)
                        if (actual[w] != parameterTypes[w]) {
                            matches = false;
                            break;
                        }

                    if (matches)
                        return method;
                }
            }

        return null;
    }

    /**
     * Uses the same exact-match rule for fields: the field must be declared on owner itself, with
     * an equal name and an identical type. Returns null when none matches.
     */
    private static java.lang.reflect.Field findDeclaredField(java.lang.Class owner,java.lang.String name,java.lang.Class type) {
        java.lang.reflect.Field[] fields = owner.getDeclaredFields();
        for (java.lang.reflect.Field field : fields)
            if (field.getName().equals(name) && field.getType() == type)
                return field;

        return null;
    }

    /**
     * Reads through secondaryAccessor, which exists only after the version-13 branch of the
     * constructor.
     */
    public int readSecondary(java.lang.Object target) {
        return secondaryAccessor.getInt(target);
    }

    /**
     * Serves as the first target of every site built by bootstrapCallSite, reached with lookup,
     * site, name and type already bound and the call's own arguments collected into the array. The
     * last argument must be a boxed Long key. The method installs the resolved handle as the
     * site's target so that later calls go straight to the member. It then spreads the array back
     * into positional arguments to finish this first call. Throwables, checked ones included, are
     * rethrown unchanged.
     */
    private static java.lang.Object invokeLinked(java.lang.invoke.MethodHandles.Lookup lookup,java.lang.invoke.MutableCallSite site,java.lang.String name,java.lang.invoke.MethodType type,java.lang.Object[] arguments) {
        try {
            long key = ((java.lang.Long) arguments[arguments.length - 1]).longValue();
            java.lang.invoke.MethodHandle handle = resolveHandle(lookup, site, name, type, key);
            // setTarget requires the new target's type to equal the site's type, and
            // explicitCastArguments adapts the resolved handle to it.
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, type));
            // The spreader takes every argument including the trailing key, which the handle from
            // resolveHandle accepts and then discards.
            handle = handle.asSpreader(java.lang.Object[].class, arguments.length);
            return handle.invoke(arguments);
        } catch (java.lang.Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * A bootstrap with the (Lookup, String, MethodType)CallSite shape. It builds a MutableCallSite
     * whose target is invokerHandle with its first four parameters bound and the remaining
     * parameterCount arguments gathered into an Object[], cast to the site type. For example, for
     * type (int,long)String the collector gathers two values, so invokeLinked sees a two-element
     * array whose element 1 is the boxed long key.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup,java.lang.String name,java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle handle = invokerHandle();
            handle = handle.asCollector(java.lang.Object[].class, type.parameterCount());
            handle = java.lang.invoke.MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (java.lang.Exception failure) {
            // The wrapped failure keeps the original exception as its cause; the message joins the
            // prefix, the name and the type with " : ".
            java.lang.StringBuilder message = new java.lang.StringBuilder();
            java.lang.String prefix = "";
            message.append(prefix).append(" : ");
            message.append(name).append(" : ").append(type.toString());
            throw new java.lang.RuntimeException(message.toString(), failure);
        }
    }

    // The first character of the call-site name selects the kind of member handle to look up.
    private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup,java.lang.invoke.MutableCallSite site,java.lang.String name,java.lang.invoke.MethodType type,long key) {
        // charAt(0) throws on an empty name, and the catch below turns that into a
        // RuntimeException.
        char kind = name.charAt(0);
        java.lang.reflect.Method method = null;
        java.lang.reflect.Field field = null;
        java.lang.invoke.MethodHandle handle;
        java.lang.Class[] parameterTypes;
        java.lang.Class owner;
        java.lang.String memberName;
        java.lang.invoke.MethodType methodType;
        try {
            if (kind == 'e' || kind == 'K' || kind == '\u00f9' || kind == 'x') {
                field = resolveField(key);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                java.lang.Class fieldType = field.getType();
                if (kind == 'e')
                    handle = lookup.findGetter(owner, memberName, fieldType);
                else if (kind == 'K')
                    handle = lookup.findSetter(owner, memberName, fieldType);
                else if (kind == '\u00f9')
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                 else 
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }else {
                method = resolveMethod(key);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                parameterTypes = method.getParameterTypes();
                // The MethodType is rebuilt from the reflected signature, so the lookup targets
                // exactly the method resolveMethod found.
                methodType = java.lang.invoke.MethodType.methodType(method.getReturnType(), parameterTypes);
                if (kind == '\u00f3')
                    handle = lookup.findVirtual(owner, memberName, methodType);
                else if (kind == 'i')
                    handle = lookup.findStatic(owner, memberName, methodType);
                else 
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);

            }
            // The site's last parameter is the long key, which the member does not take. Dropping
            // a long at that position gives the handle the site's arity; for example, a static
            // method (int)String becomes (int,long)String.
            return java.lang.invoke.MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (java.lang.Exception failure) {
            // Any lookup or resolution failure becomes a RuntimeException naming the exception
            // class, the member (or " null " if none was resolved yet) and the exception's text.
            // The original exception is not attached as the cause.
            java.lang.StringBuilder message = new java.lang.StringBuilder();
            java.lang.String className = failure.getClass().getName();
            String separator = " : ";
            String member = field != null ? field.toString() : method != null ? method.toString() : " null ";
            String separator2 = " : ";
            String details = failure.toString();
            message.append(className).append(separator).append(member).append(separator2).append(details);
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Valid only when the constructor took the non-13 branch.
     */
    public java.lang.Object readFallback(java.lang.Object target) {
        return fallbackAccessor.getObject(target);
    }

    /**
     * Valid only when the constructor took the version-13 branch.
     */
    public int readTertiary(java.lang.Object target) {
        return tertiaryAccessor.getInt(target);
    }

    // Decodes the name of the entry whose index is held in the top bits of the key, caching the result.
    private static int decodeNameIndex(long key) {
        // Bits 46 and up give the slot number, and with five slots only 0 to 4 are valid. A slot
        // whose text is already decoded returns at once.
        int index = ((int)(key >>> 46));
        if (decodedNames[index] != null)
            return index;

        // An entry that is no longer a String has already been resolved into a Class, Field or
        // Method, so there is nothing left to decode.
        Object encoded = entries[index];
        if (!(encoded instanceof java.lang.String))
            return index;

        // Bits 42 to 47 pick one of 64 offsets in the switch below. These bits overlap the low two
        // bits of the slot number, and selector 63 falls to the default case.
        int selector = ((int)(key >>> 42 & 63));
        int shift = 0;
        switch (selector) {
            case 0 :
                shift = 19;
                break;
            case 1 :
                shift = 37;
                break;
            case 2 :
                shift = 28;
                break;
            case 3 :
                shift = 63;
                break;
            case 4 :
                shift = 46;
                break;
            case 5 :
                shift = 41;
                break;
            case 6 :
                shift = 33;
                break;
            case 7 :
                shift = 14;
                break;
            case 8 :
                shift = 34;
                break;
            case 9 :
                shift = 45;
                break;
            case 10 :
                shift = 52;
                break;
            case 11 :
                shift = 9;
                break;
            case 12 :
                shift = 6;
                break;
            case 13 :
                shift = 60;
                break;
            case 14 :
                shift = 2;
                break;
            case 15 :
                shift = 49;
                break;
            case 16 :
                shift = 26;
                break;
            case 17 :
                shift = 61;
                break;
            case 18 :
                shift = 16;
                break;
            case 19 :
                shift = 40;
                break;
            case 20 :
                shift = 7;
                break;
            case 21 :
                shift = 32;
                break;
            case 22 :
                shift = 23;
                break;
            case 23 :
                shift = 51;
                break;
            case 24 :
                shift = 62;
                break;
            case 25 :
                shift = 58;
                break;
            case 26 :
                shift = 56;
                break;
            case 27 :
                shift = 43;
                break;
            case 28 :
                shift = 5;
                break;
            case 29 :
                shift = 25;
                break;
            case 30 :
                shift = 36;
                break;
            case 31 :
                shift = 22;
                break;
            case 32 :
                shift = 55;
                break;
            case 33 :
                shift = 38;
                break;
            case 34 :
                shift = 15;
                break;
            case 35 :
                shift = 48;
                break;
            case 36 :
                shift = 3;
                break;
            case 37 :
                shift = 42;
                break;
            case 38 :
                shift = 18;
                break;
            case 39 :
                shift = 29;
                break;
            case 40 :
                shift = 54;
                break;
            case 41 :
                shift = 24;
                break;
            case 42 :
                shift = 30;
                break;
            case 43 :
                shift = 35;
                break;
            case 44 :
                shift = 53;
                break;
            case 45 :
                shift = 0;
                break;
            case 46 :
                shift = 17;
                break;
            case 47 :
                shift = 47;
                break;
            case 48 :
                shift = 13;
                break;
            case 49 :
                shift = 21;
                break;
            case 50 :
                shift = 12;
                break;
            case 51 :
                shift = 1;
                break;
            case 52 :
                shift = 8;
                break;
            case 53 :
                shift = 57;
                break;
            case 54 :
                shift = 27;
                break;
            case 55 :
                shift = 31;
                break;
            case 56 :
                shift = 20;
                break;
            case 57 :
                shift = 39;
                break;
            case 58 :
                shift = 11;
                break;
            case 59 :
                shift = 10;
                break;
            case 60 :
                shift = 44;
                break;
            case 61 :
                shift = 59;
                break;
            case 62 :
                shift = 4;
                break;
            default :
                shift = 50;
                break;
        }
        // Splits bits 0 to 41 into six 7-bit parts, taking part j from bits 7*(5-j) upward: j = 0
        // reads bits 35 to 41 and j = 5 reads bits 0 to 6. The offset is subtracted from each part
        // modulo 128. With selector 0 the offset is 19, so a part of 10 becomes 10 - 19 + 128 =
        // 119, and a part of 30 becomes 11.
        int offset = shift;
        int count = 6;
        int[] keys = new int[count];
        for (int j = 0; j < count; j++) {
            int bits = 7;
            int part = ((int)(key >>> bits * (5 - j) & 127));
            part = part - offset;
            if (part < 0)
                part += 128;

            keys[j] = part;
        }
        char[] chars = ((java.lang.String) encoded).toCharArray();
        // Each character is XORed with the parts in turn, cycling every six characters. A part of
        // zero ends the loop, leaving that character and every later one unchanged.
        for (int j = 0; j < chars.length; j++) {
            int current = chars[j];
            int mask = keys[j % keys.length];
            if (mask == 0)
                break;

            chars[j] = (char)(current ^ mask);
        }
        String decoded = new String(chars);
        // Only the text is stored here; entries[index] keeps its String until a resolver succeeds
        // and replaces it.
        decodedNames[index] = decoded;
        return index;
    }

    /**
     * Slot 1 is preset in both tables. Its text is already in decodedNames, and its entry is
     * already int.class rather than a String. A key selecting slot 1 therefore makes resolveClass
     * return int.class without calling Class.forName, so that slot's slash-separated text is never
     * loaded. The other slots start as strings to be decoded.
     */
    private static void initTables() {
        Object[] table = entries;
        table[0] = ("");
        decodedNames[1] = "java/lang/Integer";
        table[1] = int.class;
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * The descriptor has three parts separated by '\b': a base-36 key for the owner class, the
     * field name, and a base-36 key for the field type. Both keys are resolved through
     * resolveClass, and a missing separator causes StringIndexOutOfBoundsException. The search
     * checks fields declared on the current class, then its interfaces depth-first, then moves to
     * the superclass. The found Field replaces the slot's string, so later calls return it from
     * the cast at the end.
     */
    private static java.lang.reflect.Field resolveField(long key) {
        int index = decodeNameIndex(key);
        Object cached = entries[index];
        if (cached instanceof java.lang.String) {
            String descriptor = decodedNames[index];
            int position = descriptor.indexOf('\b');
            String ownerKey = descriptor.substring(0, position);
            java.lang.Class owner = resolveClass(java.lang.Long.parseLong(ownerKey, 36));
            java.lang.String fieldName = null;
            java.lang.Class fieldType = null;
            position++;
            int end = descriptor.indexOf('\b', position);
            fieldName = descriptor.substring(position, end);
            position = end + 1;
            java.lang.String typeKey = descriptor.substring(position);
            fieldType = resolveClass(java.lang.Long.parseLong(typeKey, 36));
            java.lang.Class current = owner;
            while (true) {
                java.lang.reflect.Field found = findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    entries[index] = found;
                    return found;
                }
                java.lang.Class[] interfaces = current.getInterfaces();
                if (interfaces != null)
                    for (int r = 0; r < interfaces.length; r++) {
                        found = findInheritedField(interfaces[r], fieldName, fieldType);
                        if (found != null) {
                            entries[index] = found;
                            return found;
                        }
                    }

                // java.lang.Object is checked only after its own fields and interfaces were
                // searched, so the walk ends there. The exception message names the owner, the
                // field type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    java.lang.StringBuffer message = new java.lang.StringBuffer();
                    java.lang.String prefix = "NoSuchFieldException in ";
                    message.append(prefix).append(owner.getName()).append(' ');
                    message.append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types; the walk then
                // continues from the class resolved from the fixed key instead of stopping.
                if (current == null)
                    current = resolveClass(233016622287856L);

            }
        }
        return (java.lang.reflect.Field) cached;
    }

    /**
     * The descriptor holds the owner key, the name, then class keys, each key (the last included)
     * ending with '\b'. All keys but the last are parameter types, and the last is the return
     * type. For "O\bn\bA\bB\bR\b", the counting loop finds the separators after A, B and R, so
     * tokens is 3 and parameterCount is 2. The parse loop puts A and B into parameterTypes and
     * leaves R as returnType. At least the return-type key must be present, or parameterCount
     * becomes -1 and the array allocation throws.
     */
    private static java.lang.reflect.Method resolveMethod(long key) {
        int index = decodeNameIndex(key);
        int entryIndex = index;
        Object cached = entries[entryIndex];
        if (cached instanceof java.lang.String) {
            String descriptor = decodedNames[entryIndex];
            int first = descriptor.indexOf('\b');
            String ownerKey = descriptor.substring(0, first);
            java.lang.Class owner = resolveClass(java.lang.Long.parseLong(ownerKey, 36));
            java.lang.String methodName = null;
            java.lang.Class returnType = null;
            int nameStart = first + 1;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            methodName = descriptor.substring(nameStart, nameEnd);
            // Counts the class tokens after the name: the parameters followed by the return type.
            int tokens = -1;
            int search = nameEnd;
            do {
                tokens++;
                search++;
            }while ((search = descriptor.indexOf('\b', search)) > -1 );
            int parameterCount = tokens - 1;
            java.lang.Class[] parameterTypes = new java.lang.Class[parameterCount];
            int filled = 0;
            int tokenStart = nameEnd + 1;
            for (int w = 0; w < tokens; w++) {
                int tokenEnd = descriptor.indexOf('\b', tokenStart);
                int from = tokenStart;
                int to = tokenEnd;
                String token = descriptor.substring(from, to);
                // Every key passes through returnType, so after the loop it holds the last one;
                // only the first parameterCount keys are also copied into parameterTypes.
                returnType = resolveClass(java.lang.Long.parseLong(token, 36));
                if (w < parameterCount) {
                    parameterTypes[filled] = returnType;
                    filled++;
                }
                tokenStart = tokenEnd + 1;
            }
            // The first pass searches the owner and its superclasses, declared methods only, and
            // ends after java.lang.Object or at a null superclass.
            java.lang.Class current = owner;
            while (true) {
                java.lang.reflect.Method found = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    entries[entryIndex] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;

                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(233016622287856L);
                    break;
                }
            } 
            // The second pass searches, for the owner and each superclass, its interfaces and
            // their superinterfaces depth-first. Because the first pass covered the whole class
            // chain, a class method wins over an interface method with the same signature. A null
            // superclass continues from the fixed-key class, as in resolveField.
            java.lang.Class searched = owner;
            while (true) {
                java.lang.Class[] interfaces = searched.getInterfaces();
                if (interfaces != null)
                    for (int r = 0; r < interfaces.length; r++) {
                        java.lang.reflect.Method found = findInheritedMethod(interfaces[r], methodName, returnType, parameterCount, parameterTypes);
                        if (found != null) {
                            entries[entryIndex] = found;
                            return found;
                        }
                    }

                if (searched.getName().equals("java.lang.Object"))
                    break;

                searched = searched.getSuperclass();
                if (searched == null)
                    searched = resolveClass(233016622287856L);

            } 
            // The message has the form "NoSuchMethodException in Owner Ret name(A, B)", with
            // comma-separated parameter type names, and is thrown with no cause.
            java.lang.StringBuffer message = new java.lang.StringBuffer();
            java.lang.String prefix = "NoSuchMethodException in ";
            message.append(prefix).append(owner.getName()).append(' ');
            message.append(returnType.getName()).append(' ').append(methodName).append('(');
            int position = 0;
            while (position < parameterCount) {
                String typeName = parameterTypes[position].getName();
                message.append(typeName);
                position++;
                if (position < parameterCount) {
                    String separator = ", ";
                    message.append(separator);
                }
            } 
            String closing = ")";
            message.append(closing);
            throw new RuntimeException(message.toString());
        }
        return (java.lang.reflect.Method) cached;
    }

    /**
     * Searches owner, then all its superinterfaces depth-first, and the first match wins. An
     * interface reachable along two paths may be searched twice.
     */
    private static java.lang.reflect.Field findInheritedField(java.lang.Class owner,java.lang.String name,java.lang.Class type) {
        java.lang.reflect.Field field = findDeclaredField(owner, name, type);
        if (field != null)
            return field;

        java.lang.Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
            for (int r = 0; r < interfaces.length; r++) {
                java.lang.reflect.Field inherited = findInheritedField(interfaces[r], name, type);
                if (inherited != null)
                    return inherited;

            }

        return null;
    }

    public int readPrimary(java.lang.Object target) {
        return primaryAccessor.getInt(target);
    }

    /**
     * Uses the same depth-first order as findInheritedField, with the exact signature match of
     * findDeclaredMethod at each interface.
     */
    private static java.lang.reflect.Method findInheritedMethod(java.lang.Class owner,java.lang.String name,java.lang.Class returnType,int count,java.lang.Class[] parameterTypes) {
        java.lang.reflect.Method method = findDeclaredMethod(owner, name, returnType, count, parameterTypes);
        if (method != null)
            return method;

        java.lang.Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
            for (int r = 0; r < interfaces.length; r++) {
                method = findInheritedMethod(interfaces[r], name, returnType, count, parameterTypes);
                if (method != null)
                    return method;

            }

        return null;
    }

    /**
     * Loads the class named by the slot's text through Class.forName(String), which uses this
     * class's defining loader, and caches the Class in entries. A failure becomes a
     * RuntimeException carrying only the exception's text. If the slot already holds a Field or
     * Method, the final cast throws ClassCastException.
     */
    private static java.lang.Class resolveClass(long key) {
        java.lang.Class resolved = null;
        int index = decodeNameIndex(key);
        Object cached = entries[index];
        try {
            if (cached instanceof java.lang.String) {
                resolved = java.lang.Class.forName(decodedNames[index]);
                entries[index] = resolved;
                return resolved;
            }
        } catch (java.lang.Exception failure) {
            throw new RuntimeException(failure.toString());
        }
        return (java.lang.Class) cached;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. T is inferred as
     * RuntimeException at each call, and erasure makes the cast a no-op at run time. The
     * RuntimeException return type lets callers write throw rethrowUnchecked(thrown) so the
     * compiler sees that path end; the method itself never returns.
     */
    private static <T extends java.lang.Throwable>RuntimeException rethrowUnchecked(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each cell holds one cached link result: either a value (a CallSite or a MethodHandle) or the
     * LinkageError raised while linking it. There are six cells: 0, 2, 3 and 4 for the four
     * decodeText methods, 1 for bootstrapHandle, and 5 for invokerHandle.
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<app.linkage.DynamicLinker32.CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<app.linkage.DynamicLinker32.CallLinkage>(6);

        final java.lang.Object value;

        final java.lang.LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell. When threads race, the first result wins
         * and every caller gets the stored one back, not necessarily its own. A cached error is
         * kept permanently: later calls rethrow it without retrying the link.
         */
        static app.linkage.DynamicLinker32.CallLinkage keep(int cell,java.lang.Object value,java.lang.LinkageError error) {
            app.linkage.DynamicLinker32.CallLinkage linkage = new app.linkage.DynamicLinker32.CallLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * Throwing the stored error on every call makes a failed link fail the same way each time.
         */
        java.lang.Object get() {
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals arguments[2], the requested type. Errors pass through unchanged. Every other
         * throwable becomes a BootstrapMethodError, including the ClassCastException and
         * WrongMethodTypeException from these checks.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();

                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();

                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not
         * Lookup. It then runs the bootstrap and passes the result through an identity handle of
         * class arguments[2], which converts it to that class. A value of another type fails there
         * and is wrapped like any other non-Error throwable.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();

                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]);
                Object made = bootstrap.invokeWithArguments(arguments);
                return identity.invoke(made);
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
         * else to IncompatibleClassChangeError. The cause is set to the original's cause, or to
         * the original itself when it has none.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError)
                return ((java.lang.LinkageError) thrown.getCause());

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException)
                error = new java.lang.IllegalAccessError(thrown.getMessage());

            if (thrown instanceof java.lang.NoSuchMethodException)
                error = new java.lang.NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof java.lang.NoSuchFieldException)
                error = new java.lang.NoSuchFieldError(thrown.getMessage());

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked-rethrow technique as rethrowUnchecked, for use inside the nested
         * class.
         */
        static <T extends java.lang.Throwable>java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Must run before any key lookup. It follows the two array initializers in source order,
        // so both arrays exist when it fills them.
        initTables();
    }

    /**
     * Links the site in cell 0 once. It fetches the bootstrap handle, calls it with this class's
     * lookup, a name and the (int,long)String type, and caches the site or the LinkageError.
     * Errors other than LinkageError are not cached and simply propagate. Each call then runs the
     * site's target. invokeExact needs the call's static type to be exactly (int,long)String,
     * which the String cast and the int and long arguments supply.
     */
    private static java.lang.String decodeText0(int code,long key) {
        app.linkage.DynamicLinker32.CallLinkage linked = app.linkage.DynamicLinker32.CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                String name = "";
                java.lang.invoke.MethodType type = decodeType();
                Object site = app.linkage.DynamicLinker32.CallLinkage.site(bootstrap, lookup, name, type);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(0, site, null);
            } catch (java.lang.LinkageError error) {
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(0, null, error);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) linked.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            return ((java.lang.String) target.invokeExact(code, key));
        } catch (java.lang.Throwable thrown) {
            // Exceptions from the target, including the RuntimeException from resolveHandle, reach
            // the caller unchanged.
            throw app.linkage.DynamicLinker32.CallLinkage.pass(thrown);
        }
    }

    /**
     * Finds, once, the static method of this class with bootstrapType and caches the handle, or
     * the LinkageError mapped by failure, in cell 1. All four decodeText methods share this
     * handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        app.linkage.DynamicLinker32.CallLinkage linked = app.linkage.DynamicLinker32.CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                Class<app.linkage.DynamicLinker32> owner = app.linkage.DynamicLinker32.class;
                String name = "";
                java.lang.invoke.MethodType type = bootstrapType();
                java.lang.invoke.MethodHandle handle = lookup.findStatic(owner, name, type);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(1, handle, null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                LinkageError failure = app.linkage.DynamicLinker32.CallLinkage.failure(thrown);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(1, null, failure);
            } catch (java.lang.LinkageError error) {
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(1, null, error);
            }
        }
        return ((java.lang.invoke.MethodHandle) linked.get());
    }

    /**
     * Builds the (Lookup, String, MethodType)CallSite shape that bootstrapCallSite has and that
     * CallLinkage.site calls with three arguments.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<java.lang.invoke.MethodHandles.Lookup> lookupType = java.lang.invoke.MethodHandles.Lookup.class;
        Class stringType = java.lang.String.class;
        Class[] parameters = new Class[]{ lookupType,stringType,java.lang.invoke.MethodType.class };
        Class<java.lang.invoke.CallSite> returnType = java.lang.invoke.CallSite.class;
        return java.lang.invoke.MethodType.methodType(returnType, parameters);
    }

    /**
     * Builds (int,long)String, matching the decodeText methods' own parameters, so the linked site
     * can be invoked exactly with them.
     */
    private static java.lang.invoke.MethodType decodeType() {
        Class intType = int.class;
        Class longType = long.class;
        Class[] parameters = new Class[]{ intType,longType };
        Class<java.lang.String> returnType = java.lang.String.class;
        return java.lang.invoke.MethodType.methodType(returnType, parameters);
    }

    /**
     * Follows the same link-once-then-invoke steps as decodeText0, using cell 2.
     */
    private static java.lang.String decodeText1(int code,long key) {
        app.linkage.DynamicLinker32.CallLinkage linked = app.linkage.DynamicLinker32.CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                String name = "";
                java.lang.invoke.MethodType type = decodeType();
                Object site = app.linkage.DynamicLinker32.CallLinkage.site(bootstrap, lookup, name, type);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(2, site, null);
            } catch (java.lang.LinkageError error) {
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(2, null, error);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) linked.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            return ((java.lang.String) target.invokeExact(code, key));
        } catch (java.lang.Throwable thrown) {
            throw app.linkage.DynamicLinker32.CallLinkage.pass(thrown);
        }
    }

    /**
     * Follows the same steps as decodeText0, using cell 3.
     */
    private static java.lang.String decodeText2(int code,long key) {
        app.linkage.DynamicLinker32.CallLinkage linked = app.linkage.DynamicLinker32.CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                String name = "";
                java.lang.invoke.MethodType type = decodeType();
                Object site = app.linkage.DynamicLinker32.CallLinkage.site(bootstrap, lookup, name, type);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(3, site, null);
            } catch (java.lang.LinkageError error) {
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(3, null, error);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) linked.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            return ((java.lang.String) target.invokeExact(code, key));
        } catch (java.lang.Throwable thrown) {
            throw app.linkage.DynamicLinker32.CallLinkage.pass(thrown);
        }
    }

    /**
     * Follows the same steps as decodeText0, using cell 4; only the constructor's non-13 branch
     * calls it.
     */
    private static java.lang.String decodeText3(int code,long key) {
        app.linkage.DynamicLinker32.CallLinkage linked = app.linkage.DynamicLinker32.CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                String name = "";
                java.lang.invoke.MethodType type = decodeType();
                Object site = app.linkage.DynamicLinker32.CallLinkage.site(bootstrap, lookup, name, type);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(4, site, null);
            } catch (java.lang.LinkageError error) {
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(4, null, error);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) linked.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            return ((java.lang.String) target.invokeExact(code, key));
        } catch (java.lang.Throwable thrown) {
            throw app.linkage.DynamicLinker32.CallLinkage.pass(thrown);
        }
    }

    /**
     * Finds, once, the static method of this class with invokerType and caches it in cell 5.
     * bootstrapCallSite needs this handle to build each site's first target, so a lookup failure
     * here makes every new site fail.
     */
    private static java.lang.invoke.MethodHandle invokerHandle() {
        app.linkage.DynamicLinker32.CallLinkage linked = app.linkage.DynamicLinker32.CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                Class<app.linkage.DynamicLinker32> owner = app.linkage.DynamicLinker32.class;
                String name = "";
                java.lang.invoke.MethodType type = invokerType();
                java.lang.invoke.MethodHandle handle = lookup.findStatic(owner, name, type);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(5, handle, null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                LinkageError failure = app.linkage.DynamicLinker32.CallLinkage.failure(thrown);
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(5, null, failure);
            } catch (java.lang.LinkageError error) {
                linked = app.linkage.DynamicLinker32.CallLinkage.keep(5, null, error);
            }
        }
        return ((java.lang.invoke.MethodHandle) linked.get());
    }

    /**
     * Builds the same shape as invokeLinked's signature. bootstrapCallSite binds the first four
     * parameters and collects the call's arguments into the trailing Object[].
     */
    private static java.lang.invoke.MethodType invokerType() {
        Class<java.lang.invoke.MethodHandles.Lookup> lookupType = java.lang.invoke.MethodHandles.Lookup.class;
        Class<java.lang.invoke.MutableCallSite> siteType = java.lang.invoke.MutableCallSite.class;
        Class stringType = java.lang.String.class;
        Class methodTypeType = java.lang.invoke.MethodType.class;
        Class<java.lang.Object[]> argumentsType = java.lang.Object[].class;
        Class[] parameters = new Class[]{ lookupType,siteType,stringType,methodTypeType,argumentsType };
        Class<java.lang.Object> returnType = java.lang.Object.class;
        return java.lang.invoke.MethodType.methodType(returnType, parameters);
    }
}
