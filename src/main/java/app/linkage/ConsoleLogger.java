/*
 * Writes timestamped log lines to a replaceable PrintStream. The text between the date and the
 * message comes from a per-level MutableCallSite, built once and cached with any LinkageError in a
 * CallSiteCell slot. A site's first call runs the dispatch handle, which turns its trailing long
 * key into a field or method handle through resolveHandle and rebinds the site, so later calls go
 * straight to that member. Keys index the shared resolved and names tables: decodeEntry produces a
 * slot's name once, and resolveClass, resolveMethod and resolveField replace the slot with the
 * reflected Class, Method or Field. The static initializer fills both tables before any log call.
 */
package app.linkage;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Simple logger which logs all messages to standard output.
 */
public class ConsoleLogger implements Logger {
    @Override
    public void info(final String s_) {
        // Concatenates the Date's toString, the string returned by the level's prefix call site
        // and the message, then prints the line to the shared out stream. Each level passes its
        // own int with the same long key.
        out.println(new Date()+infoPrefix(4228, 345512798538869L)+s_);
    }

    @Override
    public void info(final String s_, final Throwable t_) {
        info(s_);
        // The message is logged at info level first, then error(Throwable) prints the throwable's
        // message line and stack trace. A null throwable fails there with NullPointerException.
        error(t_);
    }

    @Override
    public void debug(final String s_) {
        out.println(new Date()+debugPrefix(4229, 345512798538869L)+s_);
    }

    @Override
    public void error(final String s_, final Throwable t_) {
        // The message is logged through debug rather than an error prefix, and the stack trace
        // follows with no separate line for the throwable's message.
        debug(s_);
        t_.printStackTrace(out);
    }

    @Override
    public void error(final Throwable t_) {
        // getMessage may be null, in which case "null" is printed before the stack trace of the
        // same throwable.
        out.println(new Date()+errorPrefix(4227, 345512798538869L)+t_.getMessage());
        t_.printStackTrace(out);
    }

    @Override
    public void trace(final String s_) {
        out.println(new Date()+tracePrefix(4230, 345512798538869L)+s_);
    }

    @Override
    public void warn(final String s_) {
        out.println(new Date()+warnPrefix(4231, 345512798538869L)+s_);
    }

    /**
     * Set to System.out by the static initializer and read again on every call, so assigning
     * another stream redirects all later lines from every instance.
     */
    public static PrintStream out;

    /**
     * A cache indexed by decodeEntry. A String marks a slot as unresolved, and the first
     * successful lookup replaces it with a Class, Method or Field, so later lookups skip
     * reflection.
     */
    private static final Object[] resolved;
    /**
     * Decoded names for the same slots. A null entry means decodeEntry has not yet produced the
     * name from the String held in resolved.
     */
    private static final String[] names;

    private static Class resolveClass(final long linkage_) {
        int entry;
        // decodeEntry must run first so names[entry] holds what Class.forName needs. A slot that
        // already holds a Class, such as slot 1, is returned unchanged.
        Object value = resolved[(entry = decodeEntry(linkage_))];
        try {
            if (value instanceof String) {
                resolved[entry] = value = Class.forName(names[entry]);
            }
        } catch(final Exception e_) {
            // A loading failure is rethrown unchecked, with only the original's toString as its
            // message and no cause.
            throw new RuntimeException(e_.toString());
        }
        return (Class)value;
    }

    private static Method resolveMethod(final long linkage_) {
        int entry;
        Object value = resolved[(entry = decodeEntry(linkage_))];
        if (value instanceof String) {
            // The decoded signature is a run of tokens, each ended by a backspace: the owner's
            // base-36 key, the method name, one base-36 key per parameter, and last the return
            // type's key.
            final String signature = names[entry];
            int offset = signature.indexOf('\b');
            final Class owner = resolveClass(
              Long.parseLong(signature.substring(0, offset), 36)
            );
            int limit = offset+1;
            offset = signature.indexOf('\b', limit);
            final String mname = signature.substring(limit, offset);
            limit = offset+1;
            // Counts the separators after the name's own. For owner\bm\bP\bR\b that count is two,
            // one parameter plus the return type, which is why one is subtracted below.
            int parameters = -1;
            do {
                ++parameters;
            } while ((offset = signature.indexOf('\b', offset+1)) > -1);
            Class returnType = null;
            final Class[] cargs = new Class[parameters -= 1];
            // Reads parameters+1 tokens and resolves each one into returnType. After the loop that
            // variable holds the last token, the return type, and the earlier tokens fill cargs,
            // which stays empty for a method with no arguments.
            for (int i = 0; i < parameters+1; ++i, limit = offset+1) {
                offset = signature.indexOf('\b', limit);
                returnType = resolveClass(
                  Long.parseLong(signature.substring(limit, offset), 36)
                );
                if (i < parameters) {
                    cargs[i] = returnType;
                }
            }
            // The first pass walks the owner and its superclasses, checking only declared methods
            // with exactly this name, return type and parameter list. A hit is cached in the slot.
            for (Class cls_ = owner; ;) {
                Method method_ = findDeclaredMethod(
                  cls_, mname, returnType, parameters, cargs
                );
                if (method_ != null) {
                    resolved[entry] = method_;
                    return method_;
                } else if (cls_.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass here means an interface, primitive or void owner. The class
                // for a fixed table key is resolved and cached, and the first pass ends.
                if ((cls_ = cls_.getSuperclass()) == null) {
                    resolveClass(264262449516306L);
                    break;
                }
            }
            // The second pass searches the interfaces of the owner and of each superclass, depth
            // first through their superinterfaces. An owner without a superclass continues with
            // the class for the fixed key.
            for (Class cls_ = owner; ;) {
                final Class[] ifaces;
                if ((ifaces = cls_.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        final Method method_ = findMethodInHierarchy(
                          ifaces[i], mname, returnType, parameters, cargs
                        );
                        if (method_ != null) {
                            resolved[entry] = method_;
                            return method_;
                        }
                    }
                }
                if (cls_.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cls_ = cls_.getSuperclass()) == null) {
                    cls_ = resolveClass(264262449516306L);
                }
            }
            // Reached when both passes stop at java.lang.Object without a match. The message lists
            // owner, return type, name and parameter types, but the exception thrown is an
            // unchecked RuntimeException.
            final StringBuffer sb_ = new StringBuffer();
            sb_.append("NoSuchMethodException")
               .append(" in ")
               .append(owner.getName())
               .append(' ')
               .append(returnType.getName())
               .append(' ')
               .append(mname)
               .append('(');
            for (int i_ = 0; i_ < parameters;) {
                sb_.append(cargs[i_].getName());
                if (++i_ < parameters) {
                    sb_.append(", ");
                }
            }
            sb_.append(')');
            throw new RuntimeException(sb_.toString());
        }
        return (Method)value;
    }

    private static Field resolveField(final long linkage_) {
        int entry;
        Object value = resolved[(entry = decodeEntry(linkage_))];
        if (value instanceof String) {
            // A field signature has three tokens: the owner key and the field name, each ended by
            // a backspace, then the type's base-36 key running to the end of the string.
            final String signature = names[entry];
            int offset = signature.indexOf('\b');
            final Class owner = resolveClass(
              Long.parseLong(signature.substring(0, offset), 36)
            );
            int limit = offset+1;
            offset = signature.indexOf('\b', limit);
            final String fname = signature.substring(limit, offset);
            limit = offset+1;
            final Class returnType = resolveClass(
              Long.parseLong(signature.substring(limit), 36)
            );
            for (Class cls_ = owner; ;) {
                final Field field_ = findDeclaredField(cls_, fname, returnType);
                if (field_ != null) {
                    resolved[entry] = field_;
                    return field_;
                }
                final Class[] ifaces;
                if ((ifaces = cls_.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        final Field ifaceField_ = findFieldInHierarchy(
                          ifaces[i], fname, returnType
                        );
                        if (ifaceField_ != null) {
                            resolved[entry] = ifaceField_;
                            return ifaceField_;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an unchecked
                // RuntimeException naming owner, type and field.
                if (cls_.getName().equals("java.lang.Object")) {
                    final StringBuffer sb_ = new StringBuffer();
                    sb_.append("NoSuchFieldException")
                       .append(" in ")
                       .append(owner.getName())
                       .append(' ')
                       .append(returnType.getName())
                       .append(' ')
                       .append(fname);
                    throw new RuntimeException(sb_.toString());
                }
                // Interfaces have no superclass, so the walk goes on with the class held for a
                // fixed table key.
                if ((cls_ = cls_.getSuperclass()) == null) {
                    cls_ = resolveClass(264262449516306L);
                }
            }
        }
        return (Field)value;
    }

    private static Method findDeclaredMethod(
        final Class cls_,
        final String mname_,
        final Class returnType_,
        final int parameters_,
        final Class[] cargs_
    ) {
        // getDeclaredMethods covers every access level but no inherited members, which is why
        // callers walk the hierarchy. The first match in array order wins.
        final Method[] methods = cls_.getDeclaredMethods();
        method_loop:
        for (int i = 0; i < methods.length; ++i) {
            if (!methods[i].getName().equals(mname_)) {
                continue;
            }
            // Types are compared by identity. A bridge method returning Object is therefore
            // skipped when the signature names String, and a class loaded by a different loader
            // never matches.
            if (methods[i].getReturnType() != returnType_) {
                continue;
            }
            final Class[] params_ = methods[i].getParameterTypes();
            if (params_.length == parameters_) {
                for (int j = 0; j < parameters_; ++j) {
                    if (params_[j] != cargs_[j]) {
                        // A single differing parameter type drops this candidate, and the outer
                        // loop resumes with the next declared method.
                        continue method_loop;
                    }
                }
                return methods[i];
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(
        final Class cls_,
        final String mname_,
        final Class returnType_,
        final int parameters_,
        final Class[] cargs_
    ) {
        Method method_;
        // The type itself is checked before its superinterfaces, which are searched depth first in
        // getInterfaces order, and the first match is returned.
        if ((method_ = findDeclaredMethod(
          cls_, mname_, returnType_, parameters_, cargs_
        )) != null) {
            return method_;
        }
        final Class[] ifaces;
        if ((ifaces = cls_.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                if ((method_ = findMethodInHierarchy(
                  ifaces[i], mname_, returnType_, parameters_, cargs_
                )) != null) {
                    return method_;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(
        final Class cls_,
        final String fname_,
        final Class ftype_
    ) {
        // Requires the exact name and a type identical to the resolved Class. Inherited fields are
        // left to the callers' walk.
        final Field[] fields = cls_.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (!fields[i].getName().equals(fname_)) {
                continue;
            }
            if (fields[i].getType() != ftype_) {
                continue;
            }
            return fields[i];
        }
        return null;
    }

    private static Field findFieldInHierarchy(
        final Class cls_,
        final String fname_,
        final Class ftype_
    ) {
        Field field_;
        // Same order as findMethodInHierarchy: the interface's own fields first, then each
        // superinterface in declaration order.
        if ((field_ = findDeclaredField(cls_, fname_, ftype_)) != null) {
            return field_;
        }
        final Class[] ifaces;
        if ((ifaces = cls_.getInterfaces()) != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                if ((field_ = findFieldInHierarchy(
                  ifaces[i], fname_, ftype_
                )) != null) {
                    return field_;
                }
            }
        }
        return null;
    }

    private static Object dispatchCall(
        final MethodHandles.Lookup caller_,
        final MutableCallSite csite_,
        final String name_,
        final MethodType mtype_,
        final Object[] args_
    ) {
        try {
            // asCollector boxed every call-site argument, key included, into args_, so its last
            // element is the Long linkage key.
            final MethodHandle mh_ = resolveHandle(
                caller_,
                csite_,
                name_,
                mtype_,
                ((Long)args_[(args_.length-1)]).longValue()
            );
            // Rebinding the mutable site sends later calls straight to the resolved member,
            // skipping resolution. explicitCastArguments fits the handle to the site's exact type.
            csite_.setTarget(
                MethodHandles.explicitCastArguments(mh_, mtype_)
            );
            // The first call is still served here. The resolved handle, which already ignores the
            // key, is spread over the same array, and its result returns as Object.
            return (Object)(
                mh_.asSpreader(Object[].class, args_.length)
                   .invoke(args_)
            );
        } catch(final Throwable t_) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw sneakyThrow(t_);
        }
    }

    private static MethodHandle resolveHandle(
        final MethodHandles.Lookup caller_,
        MutableCallSite site_,
        final String name_,
        final MethodType mtype_,
        final long linkage_
    ) {
        // The name's first character selects the access kind. Four characters select field getters
        // and setters, one findVirtual, one findStatic, and any other character findSpecial.
        final char opcode_ = name_.charAt(0);
        MethodHandle mh_ = null;
        Method method_ = null;
        Field field_ = null;
        try {
            if ((opcode_ == 'K' || opcode_ == '\u00ec' || opcode_ == '\u00c9' || opcode_ == '\u00e5')) {
                // The handle is rebuilt from the Field's declaring class, name and type, so a
                // field found in a superclass or interface is looked up where it is declared.
                field_ = resolveField(linkage_);
                final Class owner_ = field_.getDeclaringClass();
                final String fname_ = field_.getName();
                final Class fieldType_ = field_.getType();
                if (opcode_ == 'K') {
                    mh_ = caller_.findGetter(owner_, fname_, fieldType_);
                } else if (opcode_ == '\u00ec') {
                    mh_ = caller_.findSetter(owner_, fname_, fieldType_);
                } else if (opcode_ == '\u00c9') {
                    mh_ = caller_.findStaticGetter(owner_, fname_, fieldType_);
                } else {
                    mh_ = caller_.findStaticSetter(owner_, fname_, fieldType_);
                }
            } else {
                final MethodType methodType_;
                // A Method found up the hierarchy is likewise looked up in its declaring class,
                // with the exact return and parameter types it declares.
                method_ = resolveMethod(linkage_);
                final Class owner_ = method_.getDeclaringClass();
                final String mname_ = method_.getName();
                methodType_ = MethodType.methodType(method_.getReturnType(),
                  method_.getParameterTypes());
                if (opcode_ == '\u00c0') {
                    mh_ = caller_.findVirtual(owner_, mname_, methodType_);
                } else if (opcode_ == 'U') {
                    mh_ = caller_.findStatic(owner_, mname_, methodType_);
                } else {
                    // With the owner as special caller, this exact implementation is bound without
                    // virtual dispatch. That requires the caller lookup to have private access to
                    // the owner.
                    mh_ = caller_.findSpecial(
                      owner_, mname_, methodType_, owner_
                    );
                }
            }
            // Appends an ignored long parameter so the handle accepts the site's full argument
            // list. Bound to a method taking one int, a site of type (int,long)String simply
            // discards the key.
            mh_ = MethodHandles.dropArguments(
              mh_, mtype_.parameterCount()-1, long.class
            );
        } catch(final Exception e_) {
            // A lookup failure becomes a RuntimeException naming the exception class, the resolved
            // member (or " null " if resolution itself failed) and the exception text. Errors are
            // not caught here.
            final StringBuilder sb_ = new StringBuilder();
            sb_.append(e_.getClass().getName())
               .append(" : ")
               .append(
                 field_ != null ?
                 field_.toString() :
                 (method_ != null ? method_.toString() : " null ")
               )
               .append(" : ")
               .append(e_.toString());
            throw new RuntimeException(sb_.toString());
        }
        return mh_;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(
        final Throwable t_
    ) throws T {
        // The cast to T is erased, so the Throwable is thrown as is while the compiler sees no
        // checked exception. The RuntimeException return type lets callers write throw
        // sneakyThrow(t).
        throw ((T)t_);
    }

    private static CallSite bootstrap(
        final MethodHandles.Lookup caller_, final String name_, final MethodType mtype_
    ) {
        // The first target collects all arguments into an Object[] and prepends the lookup, this
        // site, the name and the type, so the dispatch handle can later rebind this same site.
        final MutableCallSite csite_ = new MutableCallSite(mtype_);
        try {
            csite_.setTarget(
                MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                        dispatchHandle().asCollector(
                            Object[].class, mtype_.parameterCount()
                        ),
                        0, caller_, csite_, name_, mtype_
                    ),
                    mtype_
                )
            );
            return csite_;
        } catch(final Exception e_) {
            // A failure while building the first target is wrapped with the name and type in the
            // message and the original as cause.
            throw new RuntimeException(
                new StringBuilder()
                    .append("")
                    .append(" : ")
                    .append(name_)
                    .append(" : ")
                    .append(mtype_.toString())
                    .toString(),
                e_
            );
        }
    }

    // Maps a packed key to its table slot and XOR-decodes the stored name on first use.
    private static int decodeEntry(long entry) {
        // The top 18 bits give the slot: a key of 3L<<46 selects slot 3. A slot that already has a
        // name, or whose resolved entry is no longer a String, needs no decoding.
        int entry_ = (int)(entry >>> 46);
        if (names[entry_] != null) {
            return entry_;
        }
        Object value_ = resolved[entry_];
        if (!(value_ instanceof String)) {
            return entry_;
        }
        // Bits 42 to 47 pick one of 64 offsets from the table below.
        final int c = (int)((entry >>> 42) & 0x3F);
        final int k0 =
            (c==0) ? 61 : (c==1) ? 30 : (c==2) ? 7 : (c==3) ? 25 : (c==4) ? 43 : (c==5) ? 60 : (c==6) ? 48 : (c==7) ? 47 : (c==8) ? 35 : (c==9) ? 62 : (c==10) ? 40 : (c==11) ? 6 : (c==12) ? 19 : (c==13) ? 37 : (c==14) ? 16 : (c==15) ? 33 : (c==16) ? 41 : (c==17) ? 13 : (c==18) ? 44 : (c==19) ? 17 : (c==20) ? 10 : (c==21) ? 32 : (c==22) ? 51 : (c==23) ? 29 : (c==24) ? 39 : (c==25) ? 42 : (c==26) ? 11 : (c==27) ? 20 : (c==28) ? 38 : (c==29) ? 28 : (c==30) ? 12 : (c==31) ? 31 : (c==32) ? 14 : (c==33) ? 57 : (c==34) ? 54 : (c==35) ? 55 : (c==36) ? 5 : (c==37) ? 46 : (c==38) ? 56 : (c==39) ? 3 : (c==40) ? 53 : (c==41) ? 24 : (c==42) ? 8 : (c==43) ? 23 : (c==44) ? 27 : (c==45) ? 15 : (c==46) ? 26 : (c==47) ? 9 : (c==48) ? 4 : (c==49) ? 2 : (c==50) ? 63 : (c==51) ? 58 : (c==52) ? 0 : (c==53) ? 59 : (c==54) ? 36 : (c==55) ? 18 : (c==56) ? 34 : (c==57) ? 21 : (c==58) ? 22 : (c==59) ? 45 : (c==60) ? 1 : (c==61) ? 52 : (c==62) ? 49 : 50;
        final int[] k_ = new int[6];
        // The low 42 bits hold six 7-bit fields, highest first. Each field minus the offset,
        // wrapped into 0..127, becomes one key symbol: with an offset of 10, a field of 5 gives
        // 5-10+128 = 123.
        for (int i = 0; i < 6; ++i) {
            final int s_ = 7*(5-i);
            int sym_ = (int)((entry >>> s_) & 0x7F) - k0;
            if (sym_ < 0) {
                sym_ += 128;
            }
            k_[i] = sym_;
        }
        char[] raw = ((String)value_).toCharArray();
        // Characters are XORed with the six symbols in rotation. The first zero symbol ends
        // decoding and leaves the remaining characters as stored.
        for (int i = 0; i < raw.length; ++i) {
            final int sym_ = k_[(i%k_.length)];
            if (sym_ == 0) {
                break;
            }
            raw[i] ^= sym_;
        }
        // Storing the result makes later calls return at the first check, so a slot is decoded
        // only once.
        names[entry_] = new String(raw);
        return entry_;
    }

    static {
        // Both tables have five slots, so every key's top bits must be below 5. They are filled
        // before out is assigned.
        resolved = new Object[5];
        names = new String[5];
        initNames();
        out = System.out;
    }

    private static void initNames() {
        // Slots 0, 2, 3 and 4 start as Strings and stay unresolved until first use. Slot 1 is
        // pre-filled with int.class because Class.forName cannot load a primitive type, and its
        // non-null name makes decodeEntry return at once.
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
        return;
    }

    private static String infoPrefix(final int s1_, final long s2_) {
        // Cell 0 holds the info site. A LinkageError from bootstrapping is stored instead, so
        // every later call rethrows that same error rather than retrying.
        CallSiteCell cell_ = CallSiteCell.cells.get(0);
        if (cell_ == null) try {
            // keep stores only into an empty slot, so threads racing here all invoke the one site
            // that won.
            cell_ = CallSiteCell.keep(0, CallSiteCell.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                prefixType()
            ), null);
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(0, null, e_);
        }
        try {
            // invokeExact needs the exact (int,long)String shape that prefixType gives the site.
            // The long key drives resolution in dispatchCall and is then dropped, so only the int
            // reaches the member.
            return (String)(((CallSite)cell_.get())
                .getTarget().invokeExact(s1_, s2_));
        } catch(Throwable t_) {
            // Rethrows the target's exception unchanged, including checked ones.
            throw CallSiteCell.pass(t_);
        }
    }

    private static String warnPrefix(final int s1_, final long s2_) {
        // Same steps as infoPrefix, but with its own site in cell 2.
        CallSiteCell cell_ = CallSiteCell.cells.get(2);
        if (cell_ == null) try {
            cell_ = CallSiteCell.keep(2, CallSiteCell.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                prefixType()
            ), null);
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(2, null, e_);
        }
        try {
            return (String)(((CallSite)cell_.get())
                .getTarget().invokeExact(s1_, s2_));
        } catch(Throwable t_) {
            throw CallSiteCell.pass(t_);
        }
    }

    private static String debugPrefix(final int s1_, final long s2_) {
        // Same steps as infoPrefix, with cell 3.
        CallSiteCell cell_ = CallSiteCell.cells.get(3);
        if (cell_ == null) try {
            cell_ = CallSiteCell.keep(3, CallSiteCell.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                prefixType()
            ), null);
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(3, null, e_);
        }
        try {
            return (String)(((CallSite)cell_.get())
                .getTarget().invokeExact(s1_, s2_));
        } catch(Throwable t_) {
            throw CallSiteCell.pass(t_);
        }
    }

    private static String errorPrefix(final int s1_, final long s2_) {
        // Same steps as infoPrefix, with cell 5.
        CallSiteCell cell_ = CallSiteCell.cells.get(5);
        if (cell_ == null) try {
            cell_ = CallSiteCell.keep(5, CallSiteCell.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                prefixType()
            ), null);
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(5, null, e_);
        }
        try {
            return (String)(((CallSite)cell_.get())
                .getTarget().invokeExact(s1_, s2_));
        } catch(Throwable t_) {
            throw CallSiteCell.pass(t_);
        }
    }

    private static String tracePrefix(final int s1_, final long s2_) {
        // Same steps as infoPrefix, with cell 6.
        CallSiteCell cell_ = CallSiteCell.cells.get(6);
        if (cell_ == null) try {
            cell_ = CallSiteCell.keep(6, CallSiteCell.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                prefixType()
            ), null);
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(6, null, e_);
        }
        try {
            return (String)(((CallSite)cell_.get())
                .getTarget().invokeExact(s1_, s2_));
        } catch(Throwable t_) {
            throw CallSiteCell.pass(t_);
        }
    }

    private static MethodType prefixType() {
        // Must equal the type the prefix helpers pass to invokeExact, because site rejects a site
        // whose target type differs.
        return MethodType.methodType(
            String.class, new Class<?>[] { int.class, long.class }
        );
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the static handle of bootstrapType found in this class. A reflective
        // failure is mapped to the matching LinkageError by failure and cached, so each later call
        // rethrows it.
        CallSiteCell cell_ = CallSiteCell.cells.get(1);
        if (cell_ == null) try {
            cell_ = CallSiteCell.keep(1, (MethodHandle)
                MethodHandles.lookup().findStatic(
                    ConsoleLogger.class, "", bootstrapType()
                ), null);
        } catch(ReflectiveOperationException e_) {
            cell_ = CallSiteCell.keep(1, null, CallSiteCell.failure(e_));
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(1, null, e_);
        }
        return (MethodHandle)cell_.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type in, CallSite out: the shape bootstrap declares.
        return MethodType.methodType(
            CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
            }
        );
    }

    private static MethodHandle dispatchHandle() {
        // Cell 4 caches the static handle of dispatchType, using the same caching and failure
        // rules as bootstrapHandle.
        CallSiteCell cell_ = CallSiteCell.cells.get(4);
        if (cell_ == null) try {
            cell_ = CallSiteCell.keep(4, (MethodHandle)
                MethodHandles.lookup().findStatic(
                    ConsoleLogger.class, "", dispatchType()
                ), null);
        } catch(ReflectiveOperationException e_) {
            cell_ = CallSiteCell.keep(4, null, CallSiteCell.failure(e_));
        } catch(LinkageError e_) {
            cell_ = CallSiteCell.keep(4, null, e_);
        }
        return (MethodHandle)cell_.get();
    }

    private static MethodType dispatchType() {
        // Matches dispatchCall's parameters. bootstrap binds the first four and collects the call
        // arguments into the trailing Object[].
        return MethodType.methodType(
            Object.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
            }
        );
    }

    /**
     * A fixed pair of a cached value and the LinkageError that replaces it, where get throws the
     * error whenever one is set.
     */
    private static final class CallSiteCell {
        /**
         * Slots 0, 2, 3, 5 and 6 hold the info, warn, debug, error and trace sites, slot 1 the
         * bootstrap handle and slot 4 the dispatch handle. Null means not yet attempted.
         */
        static final AtomicReferenceArray<CallSiteCell> cells =
            new AtomicReferenceArray(7);

        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value_, final LinkageError e_) {
            value = value_;
            error = e_;
        }

        static CallSiteCell keep(
            final int i_, final Object value_, final LinkageError e_
        ) {
            // compareAndSet keeps the first cell stored, and a later caller's cell is dropped in
            // favour of the winner, so a value and a failure never mix in one slot.
            cells.compareAndSet(
                i_, null, new CallSiteCell(value_, e_)
            );
            return cells.get(i_);
        }

        Object get() {
            if (error != null) {
                // The same error instance is thrown on every access.
                throw error;
            }
            return value;
        }
        static <T extends Throwable> RuntimeException pass(final Throwable t_)
            throws T {
            throw ((T)t_);
        }

        static Object site(final MethodHandle bootstrap_, final Object... args_
        ) {
            try {
                final Object csite_;
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args_[2].
                if (!((csite_ = bootstrap_.invokeWithArguments(args_))
                  instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!(
                  (CallSite)csite_).getTarget().type().equals(args_[2])
                ) {
                    throw new WrongMethodTypeException();
                }
                return csite_;
            } catch(Error t_) {
                // Errors pass through as they are. Anything else, including the ClassCastException
                // and WrongMethodTypeException above, is wrapped in BootstrapMethodError, itself a
                // LinkageError that callers cache.
                throw t_;
            } catch(Throwable t_) {
                throw new BootstrapMethodError(t_);
            }
        }

        static Object constant(final MethodHandle bootstrap_, final Object... args_
        ) {
            try {
                // Rejects a handle with fewer than two parameters or a non-Lookup first one. The
                // result then passes through identity of the class in args_[2], which casts or
                // unboxes it, and a mismatch becomes BootstrapMethodError.
                if (bootstrap_.type().parameterCount() < 2
                  || bootstrap_.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args_[2])
                    .invoke(bootstrap_.invokeWithArguments(args_));
            } catch(Error t_) {
                throw t_;
            } catch(Throwable t_) {
                throw new BootstrapMethodError(t_);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e_) {
            Throwable t_;
            // An existing LinkageError cause is returned as is. Otherwise the exception type picks
            // the error, defaulting to IncompatibleClassChangeError, so a NoSuchMethodException
            // becomes a NoSuchMethodError with the same message.
            if (!((t_ = e_.getCause()) instanceof LinkageError)) {
                t_ = new IncompatibleClassChangeError(e_.getMessage());
                if (e_ instanceof IllegalAccessException) {
                    t_ = new IllegalAccessError(e_.getMessage());
                }
                if (e_ instanceof NoSuchMethodException) {
                    t_ = new NoSuchMethodError(e_.getMessage());
                }
                if (e_ instanceof NoSuchFieldException) {
                    t_ = new NoSuchFieldError(e_.getMessage());
                }
                // The cause is the original's own cause when present, else the original itself, so
                // the reflective failure stays in the trace.
                t_.initCause((e_.getCause() == null) ? e_ : e_.getCause());
            }
            return (LinkageError)t_;
        }
    }
}
