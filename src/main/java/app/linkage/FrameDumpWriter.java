package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Prints the frames of a class's methods: for each method its signature, then each instruction of its
 * code, numbered, with the stack and the locals (as {@link Term}s) that the instruction starts from.
 */
public class FrameDumpWriter
{
    private static final String[] MNEMONICS = (
            "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 lconst_0 lconst_1 "
            + "fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w ldc2_w iload lload fload "
            + "dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 fload_0 fload_1 "
            + "fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2 aload_3 iaload laload "
            + "faload daload aaload baload caload saload istore lstore fstore dstore astore istore_0 istore_1 "
            + "istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 "
            + "dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1 astore_2 astore_3 iastore lastore "
            + "fastore dastore aastore bastore castore sastore pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 "
            + "dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv "
            + "irem lrem frem drem ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor "
            + "lxor iinc i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl "
            + "dcmpg ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple "
            + "if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn "
            + "areturn return getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic "
            + "invokeinterface invokedynamic new newarray anewarray arraylength athrow checkcast instanceof "
            + "monitorenter monitorexit wide multianewarray ifnull ifnonnull goto_w jsr_w").split(" ");

    private final Map<LabelNode, Integer> targets = new HashMap<>();

    private FrameDumpWriter()
    {
    }

    /**
     * Prints the frames of every method of the class.
     *
     * @throws AppException2 if the class file cannot be read again, or a type it uses is not in its pool
     */
    public static void print(Attribute4 target, PrintStream out) throws AppException2
    {
        ClassNode node = new ClassNode();
        try (InputStream in = target.getTypePool().openClassFile(target.getName())) {
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        } catch (IOException e) {
            throw new AppException2("cannot read the class file of " + target.getName(), e);
        }
        for (MethodNode method : node.methods) {
            out.println(signature(method));
            if (method.instructions.size() > 0) {
                new FrameDumpWriter().printCode(target, node.name, method, out);
            }
            out.println();
        }
    }

    private static String signature(MethodNode method)
    {
        String modifiers = Modifier.toString(method.access & Modifier.methodModifiers());
        String returnType = DescriptorFormatter.formatDescriptor(Type.getReturnType(method.desc).getDescriptor());
        return (modifiers.isEmpty() ? "" : modifiers + " ") + returnType + " " + method.name
                + DescriptorFormatter.formatDescriptor(method.desc);
    }

    private void printCode(Attribute4 target, String owner, MethodNode method, PrintStream out) throws AppException2
    {
        Frame<Term>[] frames;
        try {
            frames = TermInterpreter.analyze(target.getTypePool(), owner, method);
        } catch (AnalyzerException e) {
            throw new AppException2("frame analysis of " + method.name + " failed: " + e.getMessage(), e);
        }

        // number the instructions, giving each label the number of the instruction after it
        InsnList code = method.instructions;
        int number = 0;
        for (int i = 0; i < code.size(); i++) {
            AbstractInsnNode insn = code.get(i);
            if (insn instanceof LabelNode) {
                targets.put((LabelNode) insn, number);
            } else if (insn.getOpcode() >= 0) {
                number++;
            }
        }

        number = 0;
        for (int i = 0; i < code.size(); i++) {
            AbstractInsnNode insn = code.get(i);
            if (insn.getOpcode() < 0) {
                continue;
            }
            out.printf("%5d: %s%n", number++, instruction(insn));
            Frame<Term> frame = frames[i];
            if (frame == null) {
                out.println("       (unreachable)");
                continue;
            }
            StringBuilder stack = new StringBuilder();
            for (int s = 0; s < frame.getStackSize(); s++) {
                stack.append(s == 0 ? "" : ", ").append(frame.getStack(s));
            }
            StringBuilder locals = new StringBuilder();
            for (int l = 0; l < frame.getLocals(); l++) {
                locals.append(l == 0 ? "" : ", ").append(frame.getLocal(l));
            }
            out.println("       stack  [" + stack + "]");
            out.println("       locals [" + locals + "]");
        }
    }

    private String instruction(AbstractInsnNode insn)
    {
        String text = MNEMONICS[insn.getOpcode()];
        if (insn instanceof VarInsnNode) {
            return text + " " + ((VarInsnNode) insn).var;
        } else if (insn instanceof IntInsnNode) {
            int operand = ((IntInsnNode) insn).operand;
            if (insn.getOpcode() == Opcodes.NEWARRAY) {
                return text + " " + DescriptorFormatter.formatDescriptor(String.valueOf("ZCFDBSIJ".charAt(operand - Opcodes.T_BOOLEAN)));
            }
            return text + " " + operand;
        } else if (insn instanceof TypeInsnNode) {
            return text + " " + Type.getObjectType(((TypeInsnNode) insn).desc).getClassName();
        } else if (insn instanceof FieldInsnNode) {
            FieldInsnNode field = (FieldInsnNode) insn;
            return text + " " + field.owner.replace('/', '.') + "." + field.name + " : "
                    + DescriptorFormatter.formatDescriptor(field.desc);
        } else if (insn instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) insn;
            return text + " " + Type.getObjectType(call.owner).getClassName() + "." + call.name
                    + DescriptorFormatter.formatDescriptor(call.desc);
        } else if (insn instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode call = (InvokeDynamicInsnNode) insn;
            return text + " " + call.name + DescriptorFormatter.formatDescriptor(call.desc);
        } else if (insn instanceof JumpInsnNode) {
            return text + " " + targets.get(((JumpInsnNode) insn).label);
        } else if (insn instanceof LdcInsnNode) {
            Object constant = ((LdcInsnNode) insn).cst;
            if (constant instanceof String) {
                return text + " \"" + constant + "\"";
            } else if (constant instanceof Type) {
                return text + " " + ((Type) constant).getClassName() + ".class";
            }
            return text + " " + constant;
        } else if (insn instanceof IincInsnNode) {
            return text + " " + ((IincInsnNode) insn).var + " " + ((IincInsnNode) insn).incr;
        } else if (insn instanceof TableSwitchInsnNode) {
            TableSwitchInsnNode table = (TableSwitchInsnNode) insn;
            StringBuilder b = new StringBuilder(text).append(" {");
            for (int k = 0; k < table.labels.size(); k++) {
                b.append(k == 0 ? "" : ", ").append(table.min + k).append(": ").append(targets.get(table.labels.get(k)));
            }
            return b.append("} default: ").append(targets.get(table.dflt)).toString();
        } else if (insn instanceof LookupSwitchInsnNode) {
            LookupSwitchInsnNode lookup = (LookupSwitchInsnNode) insn;
            StringBuilder b = new StringBuilder(text).append(" {");
            for (int k = 0; k < lookup.labels.size(); k++) {
                b.append(k == 0 ? "" : ", ").append(lookup.keys.get(k)).append(": ").append(targets.get(lookup.labels.get(k)));
            }
            return b.append("} default: ").append(targets.get(lookup.dflt)).toString();
        } else if (insn instanceof MultiANewArrayInsnNode) {
            MultiANewArrayInsnNode array = (MultiANewArrayInsnNode) insn;
            return text + " " + DescriptorFormatter.formatDescriptor(array.desc) + " " + array.dims;
        }
        return text;
    }
}
