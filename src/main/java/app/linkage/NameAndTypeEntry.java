package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Name-and-type constant with tag 12, holding two pool indices: one for a name and one for a
 * descriptor. copyInto reads both strings from a source pool, rewrites the descriptor using the
 * remap table and adds both parts to the destination pool. remapNames and renameMember change only
 * the descriptor index in place. Equality and hashing use just the two indices, so changing the
 * descriptor index means re-keying the entry in any map that holds it.
 */
class NameAndTypeEntry extends ConstantEntry {
	final static int TAG = 12;
	int nameIndex, descriptorIndex;

	public NameAndTypeEntry(int nameIndex, int descriptorIndex, int tag) {
		super(tag);

		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
	}

	public NameAndTypeEntry(DataInputStream in, int tag) throws IOException {
		super(tag);

		nameIndex = in.readUnsignedShort();
		descriptorIndex = in.readUnsignedShort();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof NameAndTypeEntry) {
			NameAndTypeEntry e = (NameAndTypeEntry) o;

			return (e.nameIndex == nameIndex && e.descriptorIndex == descriptorIndex);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Puts the name index in the high 16 bits and the descriptor index in the low bits; both
		// are read as unsigned shorts, so indices 3 and 7 give 0x30007 with no overlap.
		return (nameIndex << 16) ^ descriptorIndex;
	}

	@Override
	public int copyInto(ConstantPool src, ConstantPool dst,
			Map<String, String> remap) {
		String name = src.getUtf8(nameIndex);
		String type = src.getUtf8(descriptorIndex);
		type = DescriptorBuilder.remapDescriptor(type, remap);

		int nameIndex = dst.addUtf8(name);
		int typeIndex = dst.addUtf8(type);

		return dst.addNameAndType(nameIndex, typeIndex);
	}

	@Override
	public void write(DataOutputStream dout) throws IOException {
		dout.writeByte(TAG);
		dout.writeShort(nameIndex);
		dout.writeShort(descriptorIndex);
	}

	@Override
	public void dump(PrintWriter p) {
		p.print("NameAndType #");
		p.print(this.nameIndex);
		p.print(", type #");
		p.println(this.descriptorIndex);
	}

	@Override
	public void remapNames(ConstantPool dst, Map<String, String> remap,
			Map<ConstantEntry, ConstantEntry> map) {
		String src = dst.getUtf8(descriptorIndex);
		String out = DescriptorBuilder.remapDescriptor(src, remap);

		// Compares references, so a new UTF-8 entry is added only when remapDescriptor returns a
		// different string object.
		if (src != out) {
			if (map == null) {
				descriptorIndex = dst.addUtf8(out);
			} else {
				// The entry must leave the map before its descriptor index changes, because that
				// index feeds hashCode; it is put back afterwards under the new hash.
				map.remove(this);
				descriptorIndex = dst.addUtf8(out);
				map.put(this, this);
			}
		}
	}
	
	@Override
	public void renameMember(ConstantPool dst, String prevClass, String nextClass, Map<ConstantEntry, ConstantEntry> map) {
		String src = dst.getUtf8(descriptorIndex);
		String out = DescriptorBuilder.replaceClass(src, prevClass, nextClass);
		
		// Same reference check and map re-keying as in remapNames, here applied to a single class
		// replacement in the descriptor.
		if (src != out) {
			if (map == null) {
				descriptorIndex = dst.addUtf8(out);
			} else {
				map.remove(this);
				descriptorIndex = dst.addUtf8(out);
				map.put(this, this);
			}
		}
	}

	@Override
	public int getTag() {
		return TAG;
	}
}
