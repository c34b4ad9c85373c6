package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class PaddingTag extends ConstantEntry {

	public PaddingTag(int i)
	{
		super(i);
	}

	@Override
	public void dump(PrintWriter printwriter)
	{
		printwriter.println("padding");
	}

	// Padding entries write nothing.
	@Override
	public void write(DataOutputStream dataoutputstream)
		throws IOException
	{
	}

	@Override
	public int copyInto(ConstantPool from, ConstantPool to, Map<String, String> replaceMap)
	{
		return to.addPadding();
	}

	@Override
	public int getTag()
	{
		return 0;
	}
}
