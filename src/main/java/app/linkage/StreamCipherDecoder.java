/*
 * Decodes a run of bytes from code by passing each byte through a BlockDecoder, which also yields
 * the position of the next byte. The constructor installs a BufferEncoder over the inherited
 * buffer and shares it with that decoder.
 */
package app.linkage;

import java.util.Map;

class StreamCipherDecoder extends ByteEncoder {
  BlockDecoder blockCipher;

  StreamCipherDecoder(byte[] bytes, ConstantPool pool, ConstantPool altPool, Map<String, String> map) {
    super(bytes, pool, altPool, map, false);
    BufferEncoder prepared = new BufferEncoder(buffer, altPool);
    encoder = prepared;
    blockCipher = new BlockDecoder(bytes, pool, altPool, map, prepared);
  }

  @Override
  int readN(int pos, int count) throws Exception {
    // The count is written before any byte, so the output length is fixed up front.
    encoder.writeLength(count);
    for (int n = 0; n < count; n++) {
      int b = code[pos] & 0xff;
      int decoded = blockCipher.decode(pos + 1, b);
      // The next position comes from mapKey on the transformed value rather than from pos + 1, so
      // the bytes need not be read consecutively.
      pos = mapKey(blockCipher.transform(decoded));
    }
    return pos;
  }
}
