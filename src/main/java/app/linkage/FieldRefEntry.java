package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Field-reference constant with tag 9. It reuses MemberRefConstant for reading and copying,
 * reports the kind name "Field", and registers its class and name-and-type indices through the
 * destination pool's addFieldRef.
 */
class FieldRefEntry extends MemberRefConstant {
	final static int TAG = 9;

	public FieldRefEntry(int classIndex, int nameAndTypeIndex, int tag) {
		super(classIndex, nameAndTypeIndex, tag);
	}

	public FieldRefEntry(DataInputStream in, int tag)
			throws IOException {
		super(in, tag);
	}

	@Override
	public String getKindName() {
		return "Field";
	}

	@Override
	protected int remapIndices(ConstantPool dst, int classIndex, int nameAndTypeIndex) {
		return dst.addFieldRef(classIndex, nameAndTypeIndex);
	}

	@Override
	public int getTag() {
		return TAG;
	}
}
