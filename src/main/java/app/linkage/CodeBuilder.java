package app.linkage;

import java.util.Arrays;

/**
 * Builds the bytecode of one method into a growing byte array, adding the constants it refers
 * to to a constant pool; build() gives the Code attribute. Max stack and max locals are set by
 * the caller.
 */
public class CodeBuilder {
    /** Stands for the class that owns the pool (its this_class entry) where a class is expected. */
    public static final Attribute4 THIS_CLASS = null;

    private final ConstantPool pool;
    private byte[] code = new byte[64];
    private int length;
    private int maxStack;
    private int maxLocals;

    public CodeBuilder(ConstantPool pool, int maxStack, int maxLocals) {
        this.pool = pool;
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
    }

    /** The offset the next byte goes to. */
    public int position() {
        return length;
    }

    /** Appends one byte: an opcode or a one-byte operand. */
    public void emit(int value) {
        if (length == code.length) {
            code = Arrays.copyOf(code, length * 2);
        }
        code[length++] = (byte) value;
    }

    /** Appends a two-byte operand. */
    public void emitShort(int value) {
        emit(value >> 8);
        emit(value);
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    public void setLocals(int maxLocals) {
        this.maxLocals = maxLocals;
    }

    public void setMaxStack(int maxStack) {
        this.maxStack = maxStack;
    }

    /**
     * Sets max locals to what the parameters take (after this, unless isStatic), plus
     * extraLocals.
     */
    public void declareParameters(boolean isStatic, Attribute4[] params, int extraLocals) {
        maxLocals = (isStatic ? 0 : 1) + words(params) + extraLocals;
    }

    /** The Code attribute of what was emitted, with an empty exception table. */
    public CodeAttribute build() {
        return new CodeAttribute(pool, maxStack, maxLocals, Arrays.copyOf(code, length), new EntryTable(pool));
    }

    // ---- locals --------------------------------------------------------

    /** The number of local slots (and stack words) a value of the type takes: 2, 1, or 0 for void. */
    static int words(Attribute4 type) {
        if (type == Attribute4.LONG_TYPE || type == Attribute4.DOUBLE_TYPE) {
            return 2;
        }
        return type == Attribute4.VOID_TYPE ? 0 : 1;
    }

    static int words(Attribute4[] types) {
        int total = 0;
        if (types != null) {
            for (Attribute4 type : types) {
                total += words(type);
            }
        }
        return total;
    }

    /** 0 for int-like types, 1 long, 2 float, 3 double, 4 references: the offset of the typed load/store/return opcode. */
    private static int kind(Attribute4 type) {
        if (type == Attribute4.LONG_TYPE) {
            return 1;
        } else if (type == Attribute4.FLOAT_TYPE) {
            return 2;
        } else if (type == Attribute4.DOUBLE_TYPE) {
            return 3;
        } else if (type != null && type.isPrimitive()) {
            return 0;
        }
        return 4;
    }

    /** iload (21) to aload (25) of kind, with the one-byte forms for slots 0 to 3 and wide above 255. */
    private void local(int opcode, int shortBase, int slot) {
        if (slot < 4) {
            emit(shortBase + slot);
        } else if (slot < 256) {
            emit(opcode);
            emit(slot);
        } else {
            emit(196); // wide
            emit(opcode);
            emitShort(slot);
        }
    }

    /** Loads a reference from a local (aload). */
    public void loadLocal(int slot) {
        local(25, 42, slot);
    }

    /** Loads a local of the given type; returns the stack words it takes. */
    public int loadArg(int slot, Attribute4 type) {
        int kind = kind(type);
        local(21 + kind, 26 + 4 * kind, slot);
        return words(type);
    }

    /** Loads the parameters from firstSlot on; returns the stack words they take. */
    public int loadParams(Attribute4[] params, int firstSlot) {
        int slot = firstSlot;
        if (params != null) {
            for (Attribute4 param : params) {
                slot += loadArg(slot, param);
            }
        }
        return slot - firstSlot;
    }

    /** Loads a reference from a local and casts it to the class at classIndex of the pool. */
    public void loadEntry(int classIndex, int slot) {
        loadLocal(slot);
        emit(192); // checkcast
        emitShort(classIndex);
    }

    public void iload(int slot) {
        local(21, 26, slot);
    }

    public void lload(int slot) {
        local(22, 30, slot);
    }

    public void fload(int slot) {
        local(23, 34, slot);
    }

    public void dload(int slot) {
        local(24, 38, slot);
    }

    public void istore(int slot) {
        local(54, 59, slot);
    }

    public void lstore(int slot) {
        local(55, 63, slot);
    }

    public void fstore(int slot) {
        local(56, 67, slot);
    }

    public void dstore(int slot) {
        local(57, 71, slot);
    }

    public void astore(int slot) {
        local(58, 75, slot);
    }

    /** Returns a value of the type (ireturn ... areturn), or nothing for null and void. */
    public void emitReturn(Attribute4 type) {
        if (type == null || type == Attribute4.VOID_TYPE) {
            emit(177);
        } else {
            emit(172 + kind(type));
        }
    }

    // ---- constants -----------------------------------------------------

    public void pushInt(int value) {
        if (value >= -1 && value <= 5) {
            emit(3 + value); // iconst_m1 .. iconst_5
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            emit(16); // bipush
            emit(value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            emit(17); // sipush
            emitShort(value);
        } else {
            ldc(pool.addInteger(value));
        }
    }

    public void pushFloat(float value) {
        if (Float.floatToIntBits(value) == 0 || value == 1.0f || value == 2.0f) {
            emit(11 + (int) value); // fconst_0 .. fconst_2
        } else {
            ldc(pool.addFloat(value));
        }
    }

    public void pushString(String value) {
        ldc(pool.addString(value));
    }

    private void ldc(int index) {
        if (index < 256) {
            emit(18);
            emit(index);
        } else {
            emit(19); // ldc_w
            emitShort(index);
        }
    }

    // ---- fields and methods --------------------------------------------

    /** The pool index of the class: this_class for THIS_CLASS, the descriptor for an array. */
    private int classIndex(Attribute4 owner) {
        if (owner == THIS_CLASS) {
            return pool.getThisClassIndex();
        }
        return pool.addClass(owner.isArray() ? DescriptorBuilder.of(owner) : owner.getName());
    }

    private void member(int opcode, int classIndex, String name, String descriptor, boolean isInterface) {
        int nameAndType = pool.addNameAndType(name, descriptor);
        emit(opcode);
        if (opcode <= 181) {
            emitShort(pool.addFieldRef(classIndex, nameAndType));
        } else if (isInterface) {
            emitShort(pool.addInterfaceMethodRef(classIndex, nameAndType));
        } else {
            emitShort(pool.addMethodRef(classIndex, nameAndType));
        }
    }

    public void getStatic(Attribute4 owner, String name, String descriptor) {
        member(178, classIndex(owner), name, descriptor, false);
    }

    public void putStatic(Attribute4 owner, String name, String descriptor) {
        member(179, classIndex(owner), name, descriptor, false);
    }

    public void getField(Attribute4 owner, String name, String descriptor) {
        member(180, classIndex(owner), name, descriptor, false);
    }

    public void putField(Attribute4 owner, String name, String descriptor) {
        member(181, classIndex(owner), name, descriptor, false);
    }

    /** invokevirtual, or invokeinterface when owner is an interface. */
    public void invokeVirtualOn(Attribute4 owner, String name, String descriptor) {
        if (owner != THIS_CLASS && owner.isInterface()) {
            member(185, classIndex(owner), name, descriptor, true);
            emit(1 + parameterWords(descriptor));
            emit(0);
        } else {
            member(182, classIndex(owner), name, descriptor, false);
        }
    }

    public void invokeStaticOn(Attribute4 owner, String name, String descriptor) {
        member(184, classIndex(owner), name, descriptor, owner != THIS_CLASS && owner.isInterface());
    }

    /** invokestatic of a method of the class of that name (dotted or slashed). */
    public void invokeStatic(String className, String name, String descriptor) {
        member(184, pool.addClass(className), name, descriptor, false);
    }

    /** invokespecial of a method of the class at classIndex of the pool (a constructor, a super method). */
    public void addInvokeSpecial(int classIndex, String name, String descriptor) {
        member(183, classIndex, name, descriptor, false);
    }

    /** anewarray of the class of that name. */
    public void newArray(String className) {
        emit(189);
        emitShort(pool.addClass(className));
    }

    /** The local slots the parameters of a method descriptor take (2 for long and double). */
    private static int parameterWords(String descriptor) {
        int total = 0;
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            char c = descriptor.charAt(i);
            total += (c == 'J' || c == 'D') ? 2 : 1;
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
        }
        return total;
    }
}
