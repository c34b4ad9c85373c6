/*
 * Base for constant-pool entries that point at a class entry and a name-and-type entry by index.
 * It reads and writes both indices as two unsigned shorts after the subclass tag. Copying first
 * copies the two referenced entries into the destination pool, then lets the subclass add itself
 * using their new indices.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

abstract class MemberRefConstant extends ConstantEntry
{
	int classIndex, nameAndTypeIndex;
	
	public MemberRefConstant(int classIndex, int nameAndTypeIndex, int index)
	{
		super(index);
		this.classIndex = classIndex;
		this.nameAndTypeIndex = nameAndTypeIndex;
	}
	
	public MemberRefConstant(DataInputStream in, int index) throws IOException
	{
		super(index);
		classIndex = in.readUnsignedShort();
		nameAndTypeIndex = in.readUnsignedShort();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof MemberRefConstant)
		{
			MemberRefConstant memberRefConstant = (MemberRefConstant) o;
			// The class check keeps different member kinds that share the same two indices from
			// being equal.
			return memberRefConstant.classIndex == classIndex && memberRefConstant.nameAndTypeIndex == nameAndTypeIndex && memberRefConstant.getClass() == getClass();
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Both indices are unsigned 16-bit, so for example class 3 and name-and-type 7 hash to
		// 0x30007; entries of different kinds with the same indices share a hash but differ in
		// equals.
		return (classIndex << 16) ^ nameAndTypeIndex;
	}
	
	public abstract String getKindName();
	
	@Override
	public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames)
	{
		// The referenced entries must exist in the destination before remapIndices can build this
		// entry from their new positions.
		int i = source.getEntry(classIndex).copyInto(source, destination, classNames);
		int j = source.getEntry(nameAndTypeIndex).copyInto(source, destination, classNames);
		return remapIndices(destination, i, j);
	}
	
	@Override
	public void dump(PrintWriter writer)
	{
		writer.print(getKindName() + " #");
		writer.print(classIndex);
		writer.print(", name&type #");
		writer.println(nameAndTypeIndex);
	}
	
	@Override
	public void write(DataOutputStream out) throws IOException
	{
		out.writeByte(getTag());
		out.writeShort(classIndex);
		out.writeShort(nameAndTypeIndex);
	}
	
	protected abstract int remapIndices(ConstantPool constantPool, int i, int j);
}
