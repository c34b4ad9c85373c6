package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * A class file's constant pool: the entries in index order (index 0 unused, a padding entry after
 * every long and double) kept in a BlockList. Adding an entry equal to one already present
 * returns the index of the present one.
 */
public final class ConstantPool {
    private final BlockList items;
    private final Map<ConstantEntry, ConstantEntry> known;
    private int thisClassIndex;

    public ConstantPool() {
        items = new BlockList();
        known = new HashMap<>();
        items.add(null);
    }

    /** Reads constant_pool_count and the entries that follow it. */
    public ConstantPool(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        items = new BlockList(count);
        known = new HashMap<>();
        items.add(null);
        for (int i = 1; i < count; i++) {
            ConstantEntry entry = readEntry(in, in.readUnsignedByte(), i);
            items.add(entry);
            known.putIfAbsent(entry, entry);
            if (entry instanceof LongConstant || entry instanceof DoubleConstant) {
                items.add(new PaddingTag(++i));
            }
        }
    }

    private static ConstantEntry readEntry(DataInputStream in, int tag, int index) throws IOException {
        switch (tag) {
            case Utf8Constant.TAG: return new Utf8Constant(in, index);
            case IntegerConstant.TAG: return new IntegerConstant(in, index);
            case FloatTag2.TYPE_ID: return new FloatTag2(in, index);
            case LongConstant.TAG: return new LongConstant(in, index);
            case DoubleConstant.TAG: return new DoubleConstant(in, index);
            case ClassConstant.TAG: return new ClassConstant(in, index);
            case StringConstant.TAG: return new StringConstant(in, index);
            case FieldRefEntry.TAG: return new FieldRefEntry(in, index);
            case MethodRefEntry.TAG: return new MethodRefEntry(in, index);
            case InterfaceMethodRefEntry.TAG: return new InterfaceMethodRefEntry(in, index);
            case NameAndTypeEntry.TAG: return new NameAndTypeEntry(in, index);
            case MethodHandleConstant.TAG: return new MethodHandleConstant(in, index);
            case MethodTypeConstant.TAG: return new MethodTypeConstant(in, index);
            case DynamicConstant.TAG: return new DynamicConstant(in, index);
            case InvokeDynamicConstant.TAG: return new InvokeDynamicConstant(in, index);
            case ModuleConstant.TAG: return new ModuleConstant(in, index);
            case PackageConstant.TAG: return new PackageConstant(in, index);
            default: throw new IOException("invalid constant type: " + tag + " at " + index);
        }
    }

    /** The index of the Class entry of the class this pool belongs to; 0 if not known. */
    public int getThisClassIndex() {
        return thisClassIndex;
    }

    void setThisClassIndex(int index) {
        thisClassIndex = index;
    }

    /** Writes constant_pool_count and the entries (padding slots write nothing). */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(items.size());
        for (int i = 1; i < items.size(); i++) {
            items.get(i).write(out);
        }
    }

    /** Prints one line per entry: its index, then the entry. */
    public void print(PrintWriter out) {
        for (int i = 1; i < items.size(); i++) {
            out.print(i);
            out.print(" ");
            items.get(i).dump(out);
        }
    }

    public ConstantEntry getEntry(int index) {
        return items.get(index);
    }

    public String getUtf8(int index) {
        return ((Utf8Constant) items.get(index)).value;
    }

    /** Same as getUtf8. */
    public String getString(int index) {
        return getUtf8(index);
    }

    public int getInteger(int index) {
        return ((IntegerConstant) items.get(index)).value;
    }

    public float getFloat(int index) {
        return ((FloatTag2) items.get(index)).value;
    }

    public long getLong(int index) {
        return ((LongConstant) items.get(index)).value;
    }

    public double getDouble(int index) {
        return ((DoubleConstant) items.get(index)).value;
    }

    /** The class named by a Class entry, with dots for slashes. */
    public String getClassNameAt(int index) {
        return getUtf8(((ClassConstant) items.get(index)).nameIndex).replace('/', '.');
    }

    /** The descriptor index of a NameAndType entry. */
    public int getNameAndType(int index) {
        return ((NameAndTypeEntry) items.get(index)).descriptorIndex;
    }

    /** The name index of a NameAndType entry. */
    public int getNameAndTypeName(int index) {
        return ((NameAndTypeEntry) items.get(index)).nameIndex;
    }

    /**
     * Copies entry index (and the entries it refers to) into dest, renaming classes by map
     * (slash-separated names); 0 stays 0. Returns the index in dest.
     */
    public int copyEntry(int index, ConstantPool dest, Map<String, String> map) {
        if (index == 0) {
            return 0;
        }
        return items.get(index).copyInto(this, dest, map);
    }

    /** Same as copyEntry. */
    public int copyEntryTo(int index, ConstantPool dest, Map<String, String> map) {
        return copyEntry(index, dest, map);
    }

    /** Same as copyEntry. */
    public int resolve(int index, ConstantPool dest, Map<String, String> map) {
        return copyEntry(index, dest, map);
    }

    private int add(ConstantEntry entry) {
        ConstantEntry present = known.get(entry);
        if (present != null) {
            return present.tag;
        }
        items.add(entry);
        known.put(entry, entry);
        return entry.tag;
    }

    public int addUtf8(String value) {
        return add(new Utf8Constant(value, items.size()));
    }

    /** Same as addUtf8. */
    public int indexOf(String value) {
        return addUtf8(value);
    }

    public int addInteger(int value) {
        return add(new IntegerConstant(value, items.size()));
    }

    public int addFloat(float value) {
        return add(new FloatTag2(value, items.size()));
    }

    public int addLong(long value) {
        int index = add(new LongConstant(value, items.size()));
        if (index == items.size() - 1) {
            addPadding();
        }
        return index;
    }

    public int addDouble(double value) {
        int index = add(new DoubleConstant(value, items.size()));
        if (index == items.size() - 1) {
            addPadding();
        }
        return index;
    }

    public int addString(String value) {
        return add(new StringConstant(addUtf8(value), items.size()));
    }

    /** Adds a Class entry for a class named with dots or slashes (or an array descriptor). */
    public int addClass(String className) {
        return addClass(addUtf8(className.replace('.', '/')));
    }

    public int addClass(int nameIndex) {
        return add(new ClassConstant(nameIndex, items.size()));
    }

    public int addNameAndType(String name, String descriptor) {
        return addNameAndType(addUtf8(name), addUtf8(descriptor));
    }

    public int addNameAndType(int nameIndex, int descriptorIndex) {
        return add(new NameAndTypeEntry(nameIndex, descriptorIndex, items.size()));
    }

    public int addFieldRef(int classIndex, int nameAndTypeIndex) {
        return add(new FieldRefEntry(classIndex, nameAndTypeIndex, items.size()));
    }

    public int addMethodRef(int classIndex, int nameAndTypeIndex) {
        return add(new MethodRefEntry(classIndex, nameAndTypeIndex, items.size()));
    }

    public int addInterfaceMethodRef(int classIndex, int nameAndTypeIndex) {
        return add(new InterfaceMethodRefEntry(classIndex, nameAndTypeIndex, items.size()));
    }

    public int addMethodHandle(int kind, int referenceIndex) {
        return add(new MethodHandleConstant(kind, referenceIndex, items.size()));
    }

    public int addMethodType(int descriptorIndex) {
        return add(new MethodTypeConstant(descriptorIndex, items.size()));
    }

    public int addDynamic(int bootstrapIndex, int nameAndTypeIndex) {
        return add(new DynamicConstant(bootstrapIndex, nameAndTypeIndex, items.size()));
    }

    public int addInvokeDynamic(int bootstrapIndex, int nameAndTypeIndex) {
        return add(new InvokeDynamicConstant(bootstrapIndex, nameAndTypeIndex, items.size()));
    }

    public int addModule(int nameIndex) {
        return add(new ModuleConstant(nameIndex, items.size()));
    }

    public int addPackage(int nameIndex) {
        return add(new PackageConstant(nameIndex, items.size()));
    }

    /** Adds the unusable slot that follows a long or double. */
    public int addPadding() {
        return add(new PaddingTag(items.size()));
    }
}
