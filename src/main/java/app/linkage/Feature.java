/*
 * Runs a panel that sits over an open container and is shifted left from the container's right
 * edge by its width times an animated progress value. updateContent positions and shades it each
 * frame, reset steps the state kept in state (1 to 2, 3 to 4, 4 to 0), and addListener asks for
 * closing. Its two caption strings come from linkStringA and linkStringB, which each build a call
 * site once and keep it in the shared CallSiteCell.cells array. A site's first call goes through
 * linkCallSite, which reads a long key, resolves a Class, Method or Field through the
 * resolvedMembers and decodedNames tables, and then relinks the site so later calls skip
 * resolution.
 */
package app.linkage;

import app.Request;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Feature extends Request {
    // 0 idle, 1 opening, 2 open, 3 closing requested, 4 closing
    private int state;
    /**
     * Runs for each new instance; the first call anywhere builds call site 0 and later calls reuse
     * it. setPage overwrites this value with the page's own description.
     */
    private String title = linkStringA(5552, 349715236762604L);
    private HudElement page;
    /**
     * Its value is cast to int and used as the alpha of the shadow colour in updateContent.
     */
    private DoubleRange alphaRange = new DoubleRange(0.15D, 0.0D, 100.0D);
    /**
     * Read as a fraction of the panel's width: the panel's left edge is placed at the container's
     * right edge minus width times this value. reset compares it with getMin to finish closing,
     * and updateContent compares it with getMax.
     */
    private DoubleRange progressRange = new DoubleRange(0.15D, 0.0D, 1.0D);

    /**
     * Starts inactive and hidden with the header collapsed; reset shows nothing by itself, so the
     * panel only becomes active through updateContent once progress moves off its maximum.
     */
    public Feature() {
        this.dragEnabled2 = false;
        setActive(false);
        setPalette(Palette2.DEFAULT);
        getHeader().setExpanded(false);
        getHeader().setCaption(linkStringB(5553, 349715236762604L));
        var bar = new HealthBarWidget(this);
        // The action is set on the bar before the widget is attached, so the bar already has it
        // when attachWidget runs.
        bar.getBar().setAction(new ModeButtonAction(this));
        attachWidget(bar);
        setVisible(false);
        setAutoReset(false);
        attachWithArgs(new ColoredBox(Palette2.ACCENT), new Object[0]);
    }

    @Override
    public void renderContent() {
    }

    /**
     * Returns null while no page is set, for example after reset has finished closing; otherwise
     * it looks up the module collection by the page's runtime class, not by the page object
     * itself.
     */
    public HudElement getElement() {
        if (this.page == null)
            return null;
        return AppController2.instance.getModules().lookup(this.page.getClass());
    }

    /**
     * Recomputes placement from the container on every call, so the panel follows the container
     * when it moves; with no container it does nothing and keeps its previous visibility.
     */
    @Override
    public void updateContent() {
        Container2 container = Registry.find(Container2.class);
        if (container == null)
            return;
        if (!container.isOpen()) {
            setVisible(false);
            return;
        }
        // States 2, 3 and 4 (open, closing requested, closing) all call register on each update.
        if (this.state >= 2)
            register();
        // Exact equality: layout is only rewritten while progress has not landed exactly on its
        // maximum.
        if (this.progressRange.getValue().doubleValue() != this.progressRange.getMax()) {
            setActive(true);
            setBounds(new Rect3(container.getX(), container.getY(), container
                    .getWidth(), getHeight()));
            // Worked example: container x 100, width 200, panel width 80, progress 0.5 gives 100 +
            // 200 - 80 * 0.5 = 260.
            setThrottle(container.getX() + container
                    .getWidth() - getWidth() * this.progressRange.getValue().doubleValue());
            setY(container.getY());
            refresh();
        }
        // Fires whenever the panel's x or y differ from the container's top-left corner, and moves
        // it to the same offset x as the throttle and the container's y.
        if (getX() != container.getX() || getY() != container
                .getY())
            setPosition(container
                    .getX() + container
                    .getWidth() - getWidth() * this.progressRange.getValue().doubleValue(), container
                    .getY());
        // Set on every update, whether or not the layout branch above ran.
        setThrottle(container.getX() + container
                .getWidth() - getWidth() * this.progressRange.getValue().doubleValue());
        // The shadow spans the container's x, y and width with this panel's height, which
        // getHeight sums from the container's parts. An alpha value of 50.7 becomes 50 through
        // intValue.
        RenderUtil.drawDefaultShadowRect(container
                .getX(), container
                .getY(), container
                .getWidth(), getHeight(), new Color(0, 0, 0, this.alphaRange
                .getValue().intValue()), false, 0.0F, 0.0F);
    }

    /**
     * The three checks run in sequence within one call, so a call in state 3 moves to 4 and, if
     * progress already sits at its minimum, also finishes to 0 in that same call. State 1 only
     * reaches 2 here, because 2 is not checked again.
     */
    @Override
    public void reset() {
        if (this.state == 1) {
            this.state = 2;
            this.alphaRange.start();
            this.progressRange.start();
        }
        if (this.state == 3) {
            this.state = 4;
            this.alphaRange.reverse();
            this.progressRange.reverse();
            // register is called once when the reverse animation starts, in addition to the calls
            // that updateContent makes in states 2 to 4.
            register();
        }
        // Closing ends only when the reversed progress equals its minimum exactly; until then the
        // state stays at 4.
        if (this.state == 4 && this.progressRange.getValue().doubleValue() == this.progressRange.getMin()) {
            this.state = 0;
            this.page = null;
            setVisible(false);
        }
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Worked example: container height 150, stats height 20 and anchor height 10 give 180; with no
     * container the height is 0.
     */
    @Override
    public double getHeight() {
        Container2 container = Registry.find(Container2.class);
        if (container == null)
            return 0.0D;
        return container.getHeight() + container
                .getStats().getHeight() + container
                .getAnchor().getHeight();
    }

    /**
     * Stores any int without checking it; reset only acts on 1, 3 and 4.
     */
    public void setState2(int state) {
        this.state = state;
    }

    /**
     * Static form of the setter that returns the value it stored, so the assignment can be used
     * inside an expression.
     */
    static int assignState(Feature feature, int state) {
        feature.state = state;
        return state;
    }

    @Override
    public void onExit() {
    }

    public int getState2() {
        return this.state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * page must not be null, because describe is called on it at once and would throw
     * NullPointerException. The title is replaced with that description.
     */
    public void setPage(HudElement page) {
        this.page = page;
        this.title = page.describe();
    }

    /**
     * When not finished, sets state 3 so that the next reset reverses both animations; register is
     * also called here right away.
     */
    @Override
    public void addListener(Event2 listener) {
        if (!isFinished()) {
            this.state = 3;
            register();
        }
    }

    /**
     * One slot per key index from decodeName: a slot holds an encoded String until it is resolved,
     * then the Class, Method or Field it names. decodedNames holds the decoded text for the same
     * index, so the two arrays must stay the same length.
     */
    private static final Object[] resolvedMembers = new Object[5];
    private static final String[] decodedNames = new String[5];

    /**
     * Uses cell 0. A LinkageError while building the site is stored in the cell, so each later
     * call rethrows that same error instead of trying again. invokeExact needs the exact types
     * (int, long) returning String, which the cast and the parameter types supply.
     */
    private static String linkStringA(int decoderB, long decoderA) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keepCell(0, CallSiteCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keepCell(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(decoderB, decoderA);
        } catch (Throwable e) {
            // Rethrows the target's throwable unchanged, checked ones included, with no wrapping.
            throw CallSiteCell.passThrough(e);
        }
    }

    /**
     * Returns a mutable site whose first target is the invoker handle, typed (Lookup,
     * MutableCallSite, String, MethodType, Object[]) returning Object. asCollector packs the
     * site's arguments into the trailing Object[]; for the (int, long) string site both values go
     * into an Object[2]. insertArguments binds the first four parameters, and
     * explicitCastArguments turns the Object result into the site's return type.
     */
    private static CallSite bootstrap(Lookup lookup, String callSiteName, MethodType callSiteType) {
        MutableCallSite callSite = new MutableCallSite(callSiteType);
        try {
            MethodHandle fallback = invokerHandle().asCollector(Object[].class, callSiteType.parameterCount());
            MethodHandle ultimate = MethodHandles.insertArguments(fallback, 0, lookup, callSite, callSiteName, callSiteType);
            callSite.setTarget(MethodHandles.explicitCastArguments(ultimate, callSiteType));
        } catch (Exception e) {
            throw new RuntimeException(" : " + callSiteName + " : " + callSiteType.toString(), e);
        }
        return callSite;
    }

    // Resolves the real target on first use and relinks the call site to it
    private static Object linkCallSite(Lookup lookup, MutableCallSite callSite, String name, MethodType preResolvedMethodType, Object[] arguments) {
        try {
            MethodHandle targetMethod = resolveHandle(lookup, callSite, name, preResolvedMethodType, (long) arguments[arguments.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(targetMethod, preResolvedMethodType));
            return targetMethod.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    // The first character of the name selects the kind of member access
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String name, MethodType preResolvedMethodType, long resolverInfoLong) {
        char callType = name.charAt(0);
        MethodHandle targetMethod = null;
        Field field = null;
        Method method = null;
        try {
            if (callType != 'ò' && callType != 'Ø' && callType != 'y' && callType != 'Ã') {
                method = resolveMethod(resolverInfoLong);
                Class<?> methodClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (callType == 'â') {
                    targetMethod = lookup.findVirtual(methodClass, methodName, methodType);
                } else if (callType == 'J') {
                    targetMethod = lookup.findStatic(methodClass, methodName, methodType);
                } else {
                    targetMethod = lookup.findSpecial(methodClass, methodName, methodType, methodClass);
                }
            } else {
                field = resolveField(resolverInfoLong);
                Class<?> fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (callType == 'ò') {
                    targetMethod = lookup.findGetter(fieldClass, fieldName, fieldType);
                } else if (callType == 'Ø') {
                    targetMethod = lookup.findSetter(fieldClass, fieldName, fieldType);
                } else if (callType == 'y') {
                    targetMethod = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    targetMethod = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            }
            // Adds an ignored long at the last parameter position so the handle accepts the
            // trailing key the site passes. For a site (int, long)String the count is 2, so the
            // long goes in at index 1 and a static (int)String target becomes (int, long)String.
            targetMethod = MethodHandles.dropArguments(targetMethod, preResolvedMethodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, then the field if one was resolved, else the
            // method, else " null ", then the exception text.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
        }
        return targetMethod;
    }

    /**
     * Checks only the fields declared by this one class, private ones included. The name must be
     * equal and the type identical, with no subtype matching; returns null when nothing matches.
     */
    private static Field findDeclaredField(Class<?> currentClass, String targetFieldName, Class<?> targetFieldType) {
        for (Field field : currentClass.getDeclaredFields()) {
            if (field.getName().equals(targetFieldName) && field.getType() == targetFieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * A candidate needs an equal name, an identical return type, the same parameter count and each
     * parameter type identical. The labelled continue skips to the next candidate at the first
     * mismatch, and the first match in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class<?> currentClass, String targetMethodName, Class<?> targetReturnType, int expectedParameterCount, Class<?>[] targetParameterTypes) {
        candidates:
        for (Method method : currentClass.getDeclaredMethods()) {
            if (!method.getName().equals(targetMethodName) || method.getReturnType() != targetReturnType) continue;
            Class<?>[] currentParameterTypes = method.getParameterTypes();
            if (currentParameterTypes.length != expectedParameterCount) continue;
            for (int i = 0; i < expectedParameterCount; ++i) {
                if (currentParameterTypes[i] == targetParameterTypes[i]) continue;
                continue candidates;
            }
            return method;
        }
        return null;
    }

    /**
     * Decoded text is a class key, char 8, the name, char 8, then one base-36 key per parameter
     * and a last key for the return type, each ending in char 8. The search first checks declared
     * methods up the superclass chain, then interfaces at each level. A hit replaces the slot's
     * String, so later calls return the cached Method.
     */
    private static Method resolveMethod(long resolverInfoLong) {
        int nameAndClassDecoderIndex = Feature.decodeName(resolverInfoLong);
        Object resolvedInfo = resolvedMembers[nameAndClassDecoderIndex];
        if (resolvedInfo instanceof String) {
            String decodedMethod = decodedNames[nameAndClassDecoderIndex];
            int separatorIdx1a = decodedMethod.indexOf(8);
            long encodedMethodClass = Long.parseLong(decodedMethod.substring(0, separatorIdx1a), 36);
            Class<?> methodClass = Feature.resolveClass(encodedMethodClass);
            int separatorIdx1b = decodedMethod.indexOf(8, separatorIdx1a + 1);
            String methodName = decodedMethod.substring(separatorIdx1a + 1, separatorIdx1b);
            int parameterCount = 0;
            int indexOfSeparatorIdx2 = separatorIdx1b;
            // Counts the separators after the name; a text "C\bname\bP\bR\b" has two, and the
            // decrement below leaves one parameter P and return type R.
            while ((indexOfSeparatorIdx2 = decodedMethod.indexOf(8, ++indexOfSeparatorIdx2)) > -1) {
                ++parameterCount;
            }
            // The last encoded class is the return type, the ones before it are the parameter types
            Class<?>[] parameterTypes = new Class[--parameterCount];
            Class<?> methodReturnType = null;
            indexOfSeparatorIdx2 = separatorIdx1b + 1;
            for (int i2 = 0; i2 < parameterCount + 1; ++i2) {
                int separatorIdx2Next = decodedMethod.indexOf(8, indexOfSeparatorIdx2);
                long encodedParameterOrReturn = Long.parseLong(decodedMethod.substring(indexOfSeparatorIdx2, separatorIdx2Next), 36);
                // Every key is resolved into this variable, so after the loop it holds the last
                // key's class, the return type.
                methodReturnType = Feature.resolveClass(encodedParameterOrReturn);
                if (i2 < parameterCount) {
                    parameterTypes[i2] = methodReturnType;
                }
                indexOfSeparatorIdx2 = separatorIdx2Next + 1;
            }
            Class<?> currentClass = methodClass;
            while (true) {
                Method method;
                if ((method = Feature.findDeclaredMethod(currentClass, methodName, methodReturnType, parameterCount, parameterTypes)) != null) {
                    resolvedMembers[nameAndClassDecoderIndex] = method;
                    return method;
                }
                if (currentClass.getName().equals("java.lang.Object")) break;
                // getSuperclass gives null above an interface; the chain then switches to the
                // class resolved from a fixed key, and this first pass stops there.
                if ((currentClass = currentClass.getSuperclass()) != null) continue;
                currentClass = Feature.resolveClass(219656874231107L);
                break;
            }
            currentClass = methodClass;
            do {
                Class<?>[] interfaces;
                if ((interfaces = currentClass.getInterfaces()) != null) {
                    for (int i2 = 0; i2 < interfaces.length; ++i2) {
                        // findInheritedMethod also searches each interface's own superinterfaces,
                        // depth first, before moving on to the next interface.
                        Method method = Feature.findInheritedMethod(interfaces[i2], methodName, methodReturnType, parameterCount, parameterTypes);
                        if (method == null) continue;
                        resolvedMembers[nameAndClassDecoderIndex] = method;
                        return method;
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) break;
                if ((currentClass = currentClass.getSuperclass()) != null) continue;
                currentClass = Feature.resolveClass(219656874231107L);
            } while (true);
            StringBuffer errorBuilder = new StringBuffer();
            // The message reads "in declaringClass returnType name(p1, p2)", built from the class
            // names.
            errorBuilder.append("NoSuchMethodException in ").append(methodClass.getName()).append(' ').append(methodReturnType.getName()).append(' ').append(methodName).append('(');
            int i2 = 0;
            while (i2 < parameterCount) {
                errorBuilder.append(parameterTypes[i2].getName());
                if (++i2 < parameterCount) {
                    errorBuilder.append(", ");
                }
            }
            errorBuilder.append(')');
            throw new RuntimeException(errorBuilder.toString());
        }
        return (Method) resolvedInfo;
    }

    /**
     * Slots that already hold a Class, such as slot 1 preset to int's Class, are returned without
     * calling Class.forName. Otherwise the decoded name is loaded, cached in the slot and
     * returned; a failure becomes a RuntimeException built from the failure's toString.
     */
    private static Class<?> resolveClass(long resolverInfoLong) {
        Class clazz = null;
        int nameAndClassDecoderIndex = Feature.decodeName(resolverInfoLong);
        Object resolvedInfo = resolvedMembers[nameAndClassDecoderIndex];
        try {
            if (resolvedInfo instanceof String) {
                clazz = Class.forName(decodedNames[nameAndClassDecoderIndex]);
                resolvedMembers[nameAndClassDecoderIndex] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) resolvedInfo;
    }

    private static MethodType invokerSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Checks this class's declared fields first, then each superinterface recursively, depth
     * first; the first match wins and null means none.
     */
    private static Field findInheritedField(Class<?> currentClass, String targetFieldName, Class<?> targetFieldType) {
        Field field;
        Field declaredField = Feature.findDeclaredField(currentClass, targetFieldName, targetFieldType);
        if (declaredField != null) {
            return declaredField;
        }
        Class<?>[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = Feature.findInheritedField(interfaces[i], targetFieldName, targetFieldType);
                if (field == null) continue;
                return field;
            }
        }
        field = null;
        return field;
    }

    /**
     * Same search order as findInheritedField, but for methods, using the exact-type matching of
     * findDeclaredMethod.
     */
    private static Method findInheritedMethod(Class<?> currentClass, String targetMethodName, Class<?> targetReturnType, int expectedParameterCount, Class<?>[] targetParameterTypes) {
        Method method;
        Method declaredMethod = Feature.findDeclaredMethod(currentClass, targetMethodName, targetReturnType, expectedParameterCount, targetParameterTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        Class<?>[] interfaces = currentClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = Feature.findInheritedMethod(interfaces[i], targetMethodName, targetReturnType, expectedParameterCount, targetParameterTypes);
                if (method == null) continue;
                return method;
            }
        }
        method = null;
        return method;
    }

    /**
     * Decoded text is a class key, char 8, the name, char 8, then the field-type key running to
     * the end with no trailing separator. At each class up the chain it checks declared fields,
     * then interface fields, before moving to the superclass. A hit is cached in the slot.
     */
    private static Field resolveField(long resolverInfoLong) {
        int nameAndClassDecoderIndex = Feature.decodeName(resolverInfoLong);
        Object resolvedInfo = resolvedMembers[nameAndClassDecoderIndex];
        if (resolvedInfo instanceof String) {
            String decodedField = decodedNames[nameAndClassDecoderIndex];
            int separatorIdx1a = decodedField.indexOf(8);
            long encodedFieldClass = Long.parseLong(decodedField.substring(0, separatorIdx1a), 36);
            Class<?> fieldClass = Feature.resolveClass(encodedFieldClass);
            int separatorIdx1b = decodedField.indexOf(8, separatorIdx1a + 1);
            String fieldName = decodedField.substring(separatorIdx1a + 1, separatorIdx1b);
            encodedFieldClass = Long.parseLong(decodedField.substring(separatorIdx1b + 1), 36);
            Class<?> fieldType = Feature.resolveClass(encodedFieldClass);
            Class<?> currentClass = fieldClass;
            do {
                Field field;
                Class<?>[] interfaces;
                if ((field = Feature.findDeclaredField(currentClass, fieldName, fieldType)) != null) {
                    resolvedMembers[nameAndClassDecoderIndex] = field;
                    return field;
                }
                if ((interfaces = currentClass.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inheritedField = Feature.findInheritedField(interfaces[i], fieldName, fieldType);
                        if (inheritedField == null) continue;
                        resolvedMembers[nameAndClassDecoderIndex] = inheritedField;
                        return inheritedField;
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) break;
                if ((currentClass = currentClass.getSuperclass()) != null) continue;
                currentClass = Feature.resolveClass(219656874231107L);
            } while (true);
            StringBuffer errorBuilder = new StringBuffer();
            errorBuilder.append("NoSuchFieldException in ").append(fieldClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(errorBuilder.toString());
        }
        return (Field) resolvedInfo;
    }

    /**
     * Uses cell 1 and looks up a static method typed (Lookup, String, MethodType) returning
     * CallSite, the same shape as bootstrap. Reflective failures become LinkageErrors and are
     * stored, so each later call rethrows them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keepCell(1, MethodHandles.lookup().findStatic(Feature.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keepCell(1, null, CallSiteCell.toLinkageError(e));
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keepCell(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
    }

    /**
     * The unchecked cast to T erases to Throwable, so the original throwable is thrown as it is
     * and callers need no throws clause; the RuntimeException return type only lets callers write
     * throw, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a value or the LinkageError met while building it. Only slots 0 to 3 are used:
     * the site for linkStringA, the bootstrap handle, the site for linkStringB and the invoker
     * handle.
     */
    private static final class CallSiteCell {
        private final Object value;
        private final LinkageError error;
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot, so when threads race every one of
         * them ends up with the cell that won, and the losers' freshly built values are dropped.
         */
        static CallSiteCell keepCell(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args must be (Lookup, name, MethodType), since args[2] is compared with the target's
         * type. A non-CallSite result or a type mismatch is wrapped in BootstrapMethodError, while
         * Errors pass through unwrapped.
         */
        static Object makeSite(MethodHandle bootstrapper, Object ... args) {
            try {
                Object bootResult = bootstrapper.invokeWithArguments(args);
                if (!(bootResult instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bootResult).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return bootResult;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrapper must take at least two parameters with Lookup first. The result goes
         * through identity on the class in args[2], so a value of the wrong type fails and is
         * wrapped in BootstrapMethodError.
         */
        static Object makeConstant(MethodHandle bootstrapper, Object ... args) {
            try {
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the three reflective exception
         * types are separate subclasses, so at most one of the later ifs replaces the
         * IncompatibleClassChangeError default, and its cause is set to the inner cause or to the
         * exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, kept inside the cell class for the two
         * string sites.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Uses cell 3 and looks up a static method with invokerSiteType, the shape that bootstrap
     * binds as its fallback; failures are stored like those in bootstrapHandle.
     */
    private static MethodHandle invokerHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keepCell(3, MethodHandles.lookup().findStatic(Feature.class, "", invokerSiteType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keepCell(3, null, CallSiteCell.toLinkageError(e));
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keepCell(3, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    // XOR-decodes the table entry picked by the high bits, using a key derived from the remaining bits
    private static int decodeName(long nameDecoderInfoLong) {
        // The top 18 bits form the slot index and must be below 5, or the array access throws.
        int encodedNameIndex = (int) (nameDecoderInfoLong >>> 46);
        // Returns at once when the text is already decoded, or when the slot holds a resolved
        // member rather than a String.
        if (decodedNames[encodedNameIndex] != null) {
            return encodedNameIndex;
        }
        Object encodedName = resolvedMembers[encodedNameIndex];
        if (!(encodedName instanceof String)) {
            return encodedNameIndex;
        }
        // Bits 42 to 47 select one of 64 fixed keys; the value 63 falls to the default.
        int encodedNameType = (int) (nameDecoderInfoLong >>> 42 & 63);
        int decoderBasedKey = switch (encodedNameType) {
            case 0 -> 36;
            case 1 -> 44;
            case 2 -> 52;
            case 3 -> 38;
            case 4 -> 60;
            case 5 -> 42;
            case 6 -> 48;
            case 7 -> 2;
            case 8 -> 21;
            case 9 -> 3;
            case 10 -> 56;
            case 11 -> 40;
            case 12 -> 51;
            case 13 -> 63;
            case 14 -> 4;
            case 15 -> 1;
            case 16 -> 50;
            case 17 -> 16;
            case 18 -> 12;
            case 19 -> 20;
            case 20 -> 53;
            case 21 -> 5;
            case 22 -> 54;
            case 23 -> 7;
            case 24 -> 30;
            case 25 -> 6;
            case 26 -> 62;
            case 27 -> 25;
            case 28 -> 59;
            case 29 -> 46;
            case 30 -> 35;
            case 31 -> 10;
            case 32 -> 28;
            case 33 -> 0;
            case 34 -> 47;
            case 35 -> 13;
            case 36 -> 24;
            case 37 -> 33;
            case 38 -> 45;
            case 39 -> 15;
            case 40 -> 22;
            case 41 -> 23;
            case 42 -> 55;
            case 43 -> 19;
            case 44 -> 11;
            case 45 -> 41;
            case 46 -> 43;
            case 47 -> 58;
            case 48 -> 37;
            case 49 -> 8;
            case 50 -> 49;
            case 51 -> 61;
            case 52 -> 29;
            case 53 -> 9;
            case 54 -> 17;
            case 55 -> 14;
            case 56 -> 34;
            case 57 -> 26;
            case 58 -> 32;
            case 59 -> 39;
            case 60 -> 31;
            case 61 -> 27;
            case 62 -> 18;
            default -> 57;
        };
        int[] keys = new int[6];
        for (int i3 = 0; i3 < 6; ++i3) {
            // Takes six 7-bit groups from bits 0 to 41, highest group first (shift 35 for the
            // first, 0 for the last), and subtracts the fixed key modulo 128. For example a group
            // of 10 with key 36 gives -26, which wraps to 102.
            keys[i3] = (int) (nameDecoderInfoLong >>> 7 * (5 - i3) & 0x7FL);
            if ((keys[i3] -= decoderBasedKey) >= 0) continue;
            keys[i3] = keys[i3] + 128;
        }
        char[] charArray = ((String) encodedName).toCharArray();
        // The keys repeat every six characters; toCharArray works on a copy, so the encoded String
        // in resolvedMembers is left as it was.
        for (int i3 = 0; i3 < charArray.length; ++i3) {
            int keyByte = keys[i3 % keys.length];
            // A zero key ends decoding, and every later character keeps its encoded value.
            if (keyByte == 0) break;
            char[] cArray = charArray;
            int n = i3;
            cArray[n] = (char) (cArray[n] ^ keyByte);
        }
        decodedNames[encodedNameIndex] = new String(charArray);
        return encodedNameIndex;
    }

    /**
     * Matches the (int, long) parameters and String result of linkStringA and linkStringB, which
     * makeSite checks against the bootstrapped target.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    static {
        // The table arrays are declared above this block, so they already exist when it runs, and
        // it runs before any instance field initializer calls linkStringA.
        Feature.initTables();
    }

    /**
     * Slot 1 holds int's Class directly, so resolveClass returns it and decodeName skips it; the
     * other slots hold Strings that are decoded and resolved only when first needed.
     */
    private static void initTables() {
        Object[] objArray = resolvedMembers;
        objArray[0] = "";
        objArray[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        objArray[2] = "";
        objArray[3] = "";
        objArray[4] = "";
    }

    /**
     * Same as linkStringA but with its own call site in cell 2, so each caption string has a site
     * of its own that is linked separately.
     */
    private static String linkStringB(int decoderB, long decoderA) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keepCell(2, CallSiteCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keepCell(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(decoderB, decoderA);
        } catch (Throwable e) {
            throw CallSiteCell.passThrough(e);
        }
    }
}
