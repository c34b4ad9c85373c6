package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Base for one constant-pool entry identified by an integer tag. Subclasses must supply copying
 * into another pool, binary writing, text dumping and the tag. Name remapping and member renaming
 * do nothing here, and describe returns null.
 */
abstract class ConstantEntry {
	int tag;
	
	public ConstantEntry(int tag) {
		this.tag = tag;
	}
	
	@Override
	public String toString() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(bout);
		
		this.dump(pw);
		// PrintWriter buffers its output, so without this flush the ByteArrayOutputStream could
		// still be empty when it is turned into a string.
		pw.flush();
		
		return bout.toString();
	}
	
	public abstract int copyInto(ConstantPool dst, ConstantPool dstEx, Map<String, String> remap);
	public void remapNames(ConstantPool dst, Map<String, String> remap, Map<ConstantEntry, ConstantEntry> map) {}
	public abstract void write(DataOutputStream dout) throws IOException;
	public abstract void dump(PrintWriter pw);
	public void renameMember(ConstantPool dst, String prevClass, String nextClass, Map<ConstantEntry, ConstantEntry> map) {}
	public abstract int getTag();
	
	public String describe(ConstantPool pool) {
		return null;
	}
}
