package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class FloatTag2 extends ConstantEntry {

    static final int TYPE_ID = 4;
    float value;

    public FloatTag2(float f, int i)
    {
        super(i);
        value = f;
    }

    public FloatTag2(DataInputStream datainputstream, int i)
        throws IOException
    {
        super(i);
        value = datainputstream.readFloat();
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof FloatTag2) && ((FloatTag2)obj).value == value;
    }

    public int hashCode()
    {
        return Float.floatToIntBits(value);
    }

    @Override
    public void dump(PrintWriter printwriter)
    {
        printwriter.print("Float ");
        printwriter.println(value);
    }

    @Override
    public void write(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeByte(4);
        dataoutputstream.writeFloat(value);
    }

    @Override
    public int copyInto(ConstantPool from, ConstantPool to, Map<String, String> replaceMap)
    {
        return to.addFloat(value);
    }

    @Override
    public int getTag()
    {
        return 4;
    }
}
