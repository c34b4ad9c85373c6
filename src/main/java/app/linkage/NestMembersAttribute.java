package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

// definition: when this class is a nest host, a list of nest members

public class NestMembersAttribute extends Attribute3
{
  public static final String ATTRIBUTE_NAME = "NestMembers";


  NestMembersAttribute( ConstantPool pool, int length, DataInputStream skeleton )
  throws IOException
  {
    super(pool, length, skeleton);
  }

  private NestMembersAttribute( ConstantPool pool, byte[] buffer )
  {
    super(pool, ATTRIBUTE_NAME, buffer);
  }


  /* constant pool index of the i-th member class */
  public int getClassIndex( int i )
  {
    return BytesUtil.readUnsignedShort(info, i * 2 + 2);
  }

  @Override
  public Attribute3 remap( final ConstantPool target, final Map<String, String> map )
  {
    final byte data[] = getInfo();
    final byte[] out = new byte[data.length];
    final ConstantPool pool = getConstantPool();
    
    int count = BytesUtil.readUnsignedShort(data, 0);
    BytesUtil.writeShort(count, out, 0);

    int offset = 2;
    for ( int i = 0; i < count; i++, offset += 2 )
    {
      // remapped if needed by the target
      int newPoolIndex = pool.copyEntry( BytesUtil.readUnsignedShort(data, offset), target, map );
      BytesUtil.writeShort(newPoolIndex, out, offset);
    }
    return new NestMembersAttribute(target, out);
  }

  public int getMemberCount()
  {
    return BytesUtil.readUnsignedShort(info, 0);
  }
}
