/*
 * Holds the body of an AnnotationDefault class-file attribute as raw bytes in the inherited info
 * buffer. decodeValue turns those bytes into an ElementValue through AnnotationReader, and
 * encodeValue writes one back through DataWriter. remap copies the value into another constant
 * pool with ByteEncoder and returns a new instance bound to that pool.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class AnnotationDefaultAttribute extends Attribute3
{
  public static final String ATTRIBUTE_NAME = "AnnotationDefault";


  AnnotationDefaultAttribute( ConstantPool pool, int length, DataInputStream skeleton )
  throws IOException
  {
    super(pool, length, skeleton);
  }

  public AnnotationDefaultAttribute( ConstantPool pool )
  {
    // Starts with a two-byte, all-zero info buffer, which stays in place until encodeValue or a
    // remap supplies real bytes.
    this(pool, new byte[] {0, 0});
  }

  public AnnotationDefaultAttribute( ConstantPool pool, byte[] buffer )
  {
    super(pool, ATTRIBUTE_NAME, buffer);
  }


  public String toString()
  {
    return decodeValue().toString();
  }

  public void encodeValue( final ElementValue value )
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataWriter data = new DataWriter(buffer, constantPool);
    try 
    {
      // The value is written against this attribute's own constant pool, so any pool entries it
      // needs are resolved or added there.
      value.write(data);
      // flush pushes anything DataWriter still holds into buffer before toByteArray reads it; the
      // old info is only replaced after the whole write succeeds.
      data.flush();
    }
    catch (IOException e) { throw new RuntimeException(e); }
    setInfo(buffer.toByteArray());
  }

  @Override
  public Attribute3 remap( final ConstantPool target, final Map<String, String> map )
  {
    ByteEncoder encoder = new ByteEncoder(info, constantPool, target, map);
    try 
    {
      // Copying starts at offset 0 because info holds exactly one element value; failures are
      // rethrown unchecked with only the original's text.
      encoder.copyValue(0);
      return new AnnotationDefaultAttribute(target, encoder.getBytes());
    }
    catch (Exception e)
    { throw new RuntimeException(e.toString()); }
  }

  public ElementValue decodeValue()
  {
    try 
    { return new AnnotationReader(info, constantPool).getValue(); }
    catch (Exception e)
    { throw new RuntimeException(e.toString()); }
  }
}
