/*
 * Writes a readable listing of a parsed class file to a PrintWriter: the version line, a header
 * with modifiers, superclass and interfaces, then each field and method with its attributes below
 * it, then the class's own attributes. Attributes are printed by kind, and code attributes recurse
 * into their nested attributes with a deeper indent. Stack map frames are walked with a RowVisitor
 * that turns offset deltas back into absolute code offsets. The modifier helpers build
 * space-terminated words, so the pieces concatenate straight into a line.
 */
package app.linkage;

import java.io.PrintWriter;
import java.util.List;

/**
 * Prints a class file's header, fields, methods and attributes, one line each, attributes
 * indented under what they belong to.
 */
public final class MemberPrinter {
    private static final String INDENT = "    ";

    private MemberPrinter() {
    }

    public static void print(ClassFileReader reader, PrintWriter out) throws ParseException {
        out.println("major: " + reader.getMajorVersion() + ", minor: " + reader.getMinorVersion());
        int flags = reader.getAccessFlags();
        StringBuilder header = new StringBuilder(classModifiers(flags));
        // Only the interface flag chooses between the words, so an annotation or module class
        // still reads "interface" or "class" after its modifier words.
        header.append((flags & ModifierFlags.interfaceFlag) != 0 ? "interface " : "class ").append(reader.getName());
        if (reader.getSuperclass() != null) {
            header.append(" extends ").append(reader.getSuperclass());
        }
        String[] interfaces = reader.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            // The first interface opens the list with " implements " and the rest are joined with
            // commas.
            header.append(i == 0 ? " implements " : ", ").append(interfaces[i]);
        }
        out.println(header);

        for (MemberInfo field : reader.getFields()) {
            out.println("field: " + fieldModifiers(field.getAccessFlags())
                    + DescriptorFormatter.formatDescriptor(field.getDescriptor()) + " " + field.getName());
            printAttributes(reader.getConstantPool(), field.getAttributes(), out, INDENT);
        }
        for (MemberInfo method : reader.getMethods()) {
            String descriptor = method.getDescriptor();
            // A method descriptor always has a ')', and what follows it is the return type: "(I)V"
            // gives "V".
            String returnType = descriptor.substring(descriptor.indexOf(')') + 1);
            out.println("method: " + methodModifiers(method.getAccessFlags())
                    + DescriptorFormatter.formatDescriptor(returnType) + " " + method.getName()
                    + DescriptorFormatter.formatDescriptor(descriptor));
            printAttributes(reader.getConstantPool(), method.getAttributes(), out, INDENT);
        }
        // Class-level attributes get an empty indent, so they line up with the member lines rather
        // than under them.
        printAttributes(reader.getConstantPool(), reader.getAttributes(), out, "");
        // Flushing here means a caller sees the whole listing without having to flush the writer
        // itself.
        out.flush();
    }

    private static void printAttributes(ConstantPool pool, List<Attribute3> attributes, PrintWriter out, String indent)
            throws ParseException {
        for (Attribute3 attribute : attributes) {
            String name = attribute.attributeName();
            if (attribute instanceof CodeAttribute) {
                CodeAttribute code = (CodeAttribute) attribute;
                out.println(indent + name + ": max stack " + code.getMaxStack() + ", max locals " + code.getMaxLocals()
                        + ", code length " + code.getCode().length);
                EntryTable handlers = code.getExceptionTable();
                // The value of handlers.dump() serves as the number of exception table entries to
                // print.
                for (int i = 0; i < handlers.dump(); i++) {
                    int type = handlers.getIndex(i);
                    // A catch type of 0 is the class-file marker for a handler that catches
                    // everything, so it is printed as "any" instead of being looked up in the
                    // pool.
                    out.println(indent + INDENT + "catch " + (type == 0 ? "any" : pool.getClassNameAt(type)) + " in ["
                            + handlers.getStart(i) + ", " + handlers.getEnd(i) + ") at " + handlers.getValue(i));
                }
                // Attributes nested in the code attribute go one indent deeper than the code line
                // itself.
                printAttributes(pool, code.getAttributes(), out, indent + INDENT);
            } else if (attribute instanceof ConstantValueAttribute) {
                int index = ((ConstantValueAttribute) attribute).getConstantIndex();
                // Only print is used here, not println, so the constant entry's own dump writes
                // the rest of this line.
                out.print(indent + name + " #" + index + " ");
                pool.getEntry(index).dump(out);
            } else if (attribute instanceof SourceFileAttribute) {
                out.println(indent + name + " " + ((SourceFileAttribute) attribute).getFileName());
            } else if (attribute instanceof EnclosingMethodAttribute) {
                EnclosingMethodAttribute enclosing = (EnclosingMethodAttribute) attribute;
                // A method index of 0 prints only the class name; otherwise the method's name and
                // descriptor follow it after a dot.
                out.println(indent + name + " " + enclosing.getClassName() + (enclosing.getMethodIndex() == 0 ? ""
                        : "." + enclosing.getMethodName() + enclosing.getMethodDescriptor()));
            } else if (attribute instanceof NestMembersAttribute) {
                NestMembersAttribute nest = (NestMembersAttribute) attribute;
                StringBuilder line = new StringBuilder(indent + name);
                for (int i = 0; i < nest.getMemberCount(); i++) {
                    line.append(i == 0 ? " " : ", ").append(pool.getClassNameAt(nest.getClassIndex(i)));
                }
                out.println(line);
            } else if (attribute instanceof Attribute2) {
                Attribute2 table = (Attribute2) attribute;
                out.println(indent + name + ":");
                for (int i = 0; i < table.tableLength(); i++) {
                    // The end shown is startPc plus codeLength, giving a half-open range: start 4
                    // and length 10 print as [4, 14).
                    out.println(indent + INDENT + "slot " + table.index(i) + " in [" + table.startPc(i) + ", "
                            + (table.startPc(i) + table.codeLength(i)) + "): " + pool.getUtf8(table.nameIndex(i)) + " "
                            + pool.getUtf8(table.descriptorIndex(i)));
                }
            } else if (attribute instanceof AnnotationDefaultAttribute || attribute instanceof ParameterAnnotationsAttribute) {
                out.println(indent + name + " " + attribute);
            } else if (attribute instanceof ByteSink) {
                // The first two bytes of the attribute's info are read as the frame count, and the
                // frames are then printed one indent deeper.
                out.println(indent + name + ": " + BytesUtil.readUnsignedShort(attribute.getInfo(), 0) + " frames");
                printFrames(pool, (ByteSink) attribute, out, indent + INDENT);
            } else {
                // Any attribute kind not handled above is shown only by its name and byte length.
                out.println(indent + name + " (" + attribute.length() + " bytes)");
            }
        }
    }

    /** One line per frame, with the code offset it applies at. */
    private static void printFrames(ConstantPool pool, ByteSink stackMap, PrintWriter out, String indent)
            throws ParseException {
        new RowVisitor(stackMap) {
            // Starting at -1 makes the first frame land at exactly its delta, and each later frame
            // at the previous offset plus delta plus one: deltas 3 and then 5 give offsets 3 and
            // 9.
            private int offset = -1;

            private String at(int offsetDelta) {
                offset += offsetDelta + 1;
                return indent + "at " + offset + ": ";
            }

            @Override
            public void visitOp(int pos, int offsetDelta) {
                out.println(at(offsetDelta) + "same locals, empty stack");
            }

            @Override
            public void visitInstruction(int pos, int offsetDelta, int stackTag, int stackData) {
                out.println(at(offsetDelta) + "same locals, stack [" + type(stackTag, stackData) + "]");
            }

            @Override
            public void visitRef(int pos, int offsetDelta, int k) {
                out.println(at(offsetDelta) + "chop " + k + " locals, empty stack");
            }

            @Override
            public void visitTable(int pos, int offsetDelta, int[] tags, int[] data) {
                out.println(at(offsetDelta) + "append locals " + types(tags, data) + ", empty stack");
            }

            @Override
            public void encodeMatrix(int pos, int offsetDelta, int[] localTags, int[] localData, int[] stackTags,
                    int[] stackData) {
                out.println(at(offsetDelta) + "locals " + types(localTags, localData) + ", stack "
                        + types(stackTags, stackData));
            }

            private String types(int[] tags, int[] data) {
                StringBuilder s = new StringBuilder("[");
                for (int i = 0; i < tags.length; i++) {
                    s.append(i == 0 ? "" : ", ").append(type(tags[i], data[i]));
                }
                return s.append(']').toString();
            }

            // Tags 0 to 6 name fixed verification types; OBJECT resolves data as a class entry of
            // the pool, and any other tag prints data as the offset an uninitialized value came
            // from.
            private String type(int tag, int data) {
                switch (tag) {
                    case 0: return "top";
                    case 1: return "int";
                    case 2: return "float";
                    case 3: return "double";
                    case 4: return "long";
                    case 5: return "null";
                    case 6: return "uninitialized this";
                    case RowVisitor.OBJECT: return pool.getClassNameAt(data);
                    default: return "uninitialized from " + data;
                }
            }
        }.parse();
    }

    private static String classModifiers(int flags) {
        return access(flags)
                + word(flags, ModifierFlags.finalFlag, "final")
                + word(flags, ModifierFlags.abstractFlag, "abstract")
                + word(flags, ModifierFlags.syntheticFlag, "synthetic")
                + word(flags, ModifierFlags.annotationFlag, "annotation")
                + word(flags, ModifierFlags.enumFlag, "enum")
                + word(flags, ModifierFlags.moduleFlag, "module");
    }

    private static String fieldModifiers(int flags) {
        return access(flags)
                + word(flags, ModifierFlags.staticFlag, "static")
                + word(flags, ModifierFlags.finalFlag, "final")
                + word(flags, ModifierFlags.volatileFlag, "volatile")
                + word(flags, ModifierFlags.transientFlag, "transient")
                + word(flags, ModifierFlags.syntheticFlag, "synthetic")
                + word(flags, ModifierFlags.enumFlag, "enum");
    }

    private static String methodModifiers(int flags) {
        return access(flags)
                + word(flags, ModifierFlags.staticFlag, "static")
                + word(flags, ModifierFlags.finalFlag, "final")
                + word(flags, ModifierFlags.synchronizedFlag, "synchronized")
                + word(flags, ModifierFlags.bridgeFlag, "bridge")
                + word(flags, ModifierFlags.varargsFlag, "varargs")
                + word(flags, ModifierFlags.nativeFlag, "native")
                + word(flags, ModifierFlags.abstractFlag, "abstract")
                + word(flags, ModifierFlags.strictFlag, "strictfp")
                + word(flags, ModifierFlags.syntheticFlag, "synthetic");
    }

    /**
     * The checks run in the order public, protected, private, so at most one access word is
     * printed; none at all means package access.
     */
    private static String access(int flags) {
        if (ModifierFlags.isPublic(flags)) {
            return "public ";
        } else if (ModifierFlags.isProtected(flags)) {
            return "protected ";
        } else if (ModifierFlags.isPrivate(flags)) {
            return "private ";
        }
        return "";
    }

    /**
     * A trailing space goes with each word that is present, and an absent flag adds nothing, so
     * the joined modifiers never carry double spaces.
     */
    private static String word(int flags, int flag, String word) {
        return (flags & flag) != 0 ? word + " " : "";
    }
}
