package app.linkage;

import java.util.List;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;

/**
 * The frame analysis: what each instruction does to the {@link Term}s in the locals and on the stack,
 * with the types looked up in a class pool. Where paths join, the values meet.
 */
public class TermInterpreter extends Interpreter<Term> implements Opcodes
{
    private final ClassPool pool;

    public TermInterpreter(ClassPool pool)
    {
        super(ASM9);
        this.pool = pool;
    }

    /**
     * The frame before each instruction of the method (null for instructions no path reaches).
     */
    public static Frame<Term>[] analyze(ClassPool pool, String owner, MethodNode method) throws AnalyzerException
    {
        Analyzer<Term> analyzer = new Analyzer<Term>(new TermInterpreter(pool)) {
            @Override
            protected Frame<Term> newFrame(int numLocals, int numStack)
            {
                return new TermFrame(numLocals, numStack);
            }

            @Override
            protected Frame<Term> newFrame(Frame<? extends Term> frame)
            {
                return new TermFrame(frame);
            }
        };
        return analyzer.analyze(owner, method);
    }

    private Term term(Type type)
    {
        return Term.fromEntry(Term.lookup(pool, type.getClassName()));
    }

    @Override
    public Term newValue(Type type)
    {
        if (type == null) {
            return Term.BOTTOM;
        }
        if (type.getSort() == Type.VOID) {
            return null;
        }
        return term(type);
    }

    @Override
    public Term newOperation(AbstractInsnNode insn)
    {
        switch (insn.getOpcode()) {
            case ACONST_NULL:
                return Term.NULL;
            case ICONST_M1: case ICONST_0: case ICONST_1: case ICONST_2: case ICONST_3: case ICONST_4:
            case ICONST_5: case BIPUSH: case SIPUSH:
                return Term.INT;
            case LCONST_0: case LCONST_1:
                return Term.LONG;
            case FCONST_0: case FCONST_1: case FCONST_2:
                return Term.FLOAT;
            case DCONST_0: case DCONST_1:
                return Term.DOUBLE;
            case LDC:
                return constant(((LdcInsnNode) insn).cst);
            case JSR:
                return Term.BOTTOM;
            case GETSTATIC:
                return term(Type.getType(((FieldInsnNode) insn).desc));
            case NEW:
                return term(Type.getObjectType(((TypeInsnNode) insn).desc));
            default:
                throw new IllegalArgumentException("opcode " + insn.getOpcode());
        }
    }

    private Term constant(Object value)
    {
        if (value instanceof Integer) {
            return Term.INT;
        } else if (value instanceof Float) {
            return Term.FLOAT;
        } else if (value instanceof Long) {
            return Term.LONG;
        } else if (value instanceof Double) {
            return Term.DOUBLE;
        } else if (value instanceof String) {
            return term(Type.getObjectType("java/lang/String"));
        } else if (value instanceof Type) {
            int sort = ((Type) value).getSort();
            return term(Type.getObjectType(sort == Type.METHOD ? "java/lang/invoke/MethodType" : "java/lang/Class"));
        } else if (value instanceof Handle) {
            return term(Type.getObjectType("java/lang/invoke/MethodHandle"));
        }
        return term(Type.getType(((ConstantDynamic) value).getDescriptor()));
    }

    @Override
    public Term copyOperation(AbstractInsnNode insn, Term value)
    {
        return value;
    }

    @Override
    public Term unaryOperation(AbstractInsnNode insn, Term value)
    {
        switch (insn.getOpcode()) {
            case INEG: case IINC: case L2I: case F2I: case D2I: case I2B: case I2C: case I2S:
            case ARRAYLENGTH: case INSTANCEOF:
                return Term.INT;
            case FNEG: case I2F: case L2F: case D2F:
                return Term.FLOAT;
            case LNEG: case I2L: case F2L: case D2L:
                return Term.LONG;
            case DNEG: case I2D: case L2D: case F2D:
                return Term.DOUBLE;
            case GETFIELD:
                return term(Type.getType(((FieldInsnNode) insn).desc));
            case NEWARRAY:
                return term(Type.getType("[" + "ZCFDBSIJ".charAt(((IntInsnNode) insn).operand - T_BOOLEAN)));
            case ANEWARRAY:
                return term(Type.getType("[" + Type.getObjectType(((TypeInsnNode) insn).desc).getDescriptor()));
            case CHECKCAST:
                return term(Type.getObjectType(((TypeInsnNode) insn).desc));
            default:
                // conditional jumps, switches, returns, PUTSTATIC, ATHROW, MONITORENTER/EXIT
                return null;
        }
    }

    @Override
    public Term binaryOperation(AbstractInsnNode insn, Term value1, Term value2)
    {
        switch (insn.getOpcode()) {
            case IALOAD: case BALOAD: case CALOAD: case SALOAD: case IADD: case ISUB: case IMUL: case IDIV:
            case IREM: case ISHL: case ISHR: case IUSHR: case IAND: case IOR: case IXOR:
            case LCMP: case FCMPL: case FCMPG: case DCMPL: case DCMPG:
                return Term.INT;
            case FALOAD: case FADD: case FSUB: case FMUL: case FDIV: case FREM:
                return Term.FLOAT;
            case LALOAD: case LADD: case LSUB: case LMUL: case LDIV: case LREM: case LSHL: case LSHR:
            case LUSHR: case LAND: case LOR: case LXOR:
                return Term.LONG;
            case DALOAD: case DADD: case DSUB: case DMUL: case DDIV: case DREM:
                return Term.DOUBLE;
            case AALOAD:
                Term component = value1.inverse();
                if (component != null) {
                    return component;
                }
                return value1 == Term.NULL ? Term.NULL : Term.BOTTOM;
            default:
                // IF_ICMPxx, IF_ACMPxx, PUTFIELD
                return null;
        }
    }

    @Override
    public Term ternaryOperation(AbstractInsnNode insn, Term value1, Term value2, Term value3)
    {
        return null;
    }

    @Override
    public Term naryOperation(AbstractInsnNode insn, List<? extends Term> values)
    {
        if (insn.getOpcode() == MULTIANEWARRAY) {
            return term(Type.getType(((MultiANewArrayInsnNode) insn).desc));
        }
        String descriptor = insn.getOpcode() == INVOKEDYNAMIC
                ? ((InvokeDynamicInsnNode) insn).desc
                : ((MethodInsnNode) insn).desc;
        return newValue(Type.getReturnType(descriptor));
    }

    @Override
    public void returnOperation(AbstractInsnNode insn, Term value, Term expected)
    {
    }

    @Override
    public Term merge(Term value1, Term value2)
    {
        if (value2 == Term.NULL && value1.isReference()) {
            return value1;
        }
        return value1.meet(value2);
    }

    /**
     * A frame whose merge also counts a value that changed in place (a record narrowed by the meet) as
     * a change, so that the instructions after it are analysed again.
     */
    static class TermFrame extends Frame<Term>
    {
        TermFrame(int numLocals, int numStack)
        {
            super(numLocals, numStack);
        }

        TermFrame(Frame<? extends Term> frame)
        {
            super(frame);
        }

        @Override
        public boolean merge(Frame<? extends Term> frame, Interpreter<Term> interpreter) throws AnalyzerException
        {
            if (getStackSize() != frame.getStackSize()) {
                throw new AnalyzerException(null, "Incompatible stack heights");
            }
            boolean changed = false;
            for (int i = 0; i < getLocals(); i++) {
                Term value = interpreter.merge(getLocal(i), frame.getLocal(i));
                if (!value.equals(getLocal(i)) || value.consumeChanged()) {
                    setLocal(i, value);
                    changed = true;
                }
            }
            for (int i = 0; i < getStackSize(); i++) {
                Term value = interpreter.merge(getStack(i), frame.getStack(i));
                if (!value.equals(getStack(i)) || value.consumeChanged()) {
                    setStack(i, value);
                    changed = true;
                }
            }
            return changed;
        }
    }
}
