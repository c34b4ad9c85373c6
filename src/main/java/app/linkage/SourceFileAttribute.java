/*
 * Represents a SourceFile attribute whose two-byte info is a big-endian index of a UTF-8
 * constant-pool entry holding the file name. Remapping reads the name back and adds it to the
 * target pool, so the new index fits that pool.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class SourceFileAttribute extends Attribute3
{
  public static final String ATTRIBUTE_NAME = "SourceFile";


  SourceFileAttribute( ConstantPool pool, int length, DataInputStream skeleton )
  throws IOException
  {
    super(pool, length, skeleton);
  }

  public SourceFileAttribute( ConstantPool pool, String fileName )
  {
    super(pool, ATTRIBUTE_NAME);
    int index = pool.addUtf8( fileName );
    final byte data[] = new byte[2];
    // The high byte goes first, so index 300 is stored as bytes 1 and 44.
    data[0] = (byte) ( index >>> 8 );
    data[1] = (byte) index;
    setInfo(data);
  }


  @Override
  public Attribute3 remap( final ConstantPool target, final Map<String, String> map )
  {
    return new SourceFileAttribute(target, getFileName());
  }


  // uses UTF8 constant pool entry, depends constantpool to remap

  public String getFileName()
  {
    return getConstantPool().getUtf8(BytesUtil.readUnsignedShort(getInfo(), 0));
  }
}
