/*
 * Constant-pool entry naming a package through the index of a UTF-8 entry, written with tag 20.
 * Equality and hashing use only that index. Copying resolves the name text in the source pool,
 * adds it to the destination, then adds a package entry pointing at it.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class PackageConstant extends ConstantEntry
{
	static final int TAG = 20;
	
	int nameIndex;
	
	public PackageConstant(int nameIndex, int index)
	{
		super(index);
		this.nameIndex = nameIndex;
	}
	
	public PackageConstant(DataInputStream in, int index) throws IOException
	{
		super(index);
		nameIndex = in.readUnsignedShort();
	}
	
	@Override
	public boolean equals(Object o)
	{
		return (o instanceof PackageConstant) && ((PackageConstant) o).nameIndex == nameIndex;
	}
	
	@Override
	public int hashCode()
	{
		return nameIndex;
	}
	
	public String resolveName(ConstantPool pool)
	{
		return pool.getUtf8(nameIndex);
	}
	
	@Override
	public void dump(PrintWriter writer)
	{
		writer.print("Package #");
		writer.println(nameIndex);
	}
	
	@Override
	public void write(DataOutputStream out) throws IOException
	{
		// The literal 20 written here must stay equal to TAG and to getTag.
		out.writeByte(20);
		out.writeShort(nameIndex);
	}
	
	@Override
	public int copyInto(ConstantPool source, ConstantPool destination, Map<String, String> classNames)
	{
		// The name is copied as text, so its index may differ in the destination; the class-name
		// map plays no part here.
		return destination.addPackage(destination.addUtf8(source.getUtf8(nameIndex)));
	}
	
	@Override
	public int getTag()
	{
		return 20;
	}
}
