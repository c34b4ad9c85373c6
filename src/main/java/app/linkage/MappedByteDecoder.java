/*
 * Runs the same entry walk as ByteDecoder, but over a RenamingReader built with a target constant
 * pool and a name mapping. Each entry's unsigned type byte picks how TargetTypeReader skips its
 * target info, and readSwitch continues from the offset readTarget returns.
 */
package app.linkage;

import java.util.Map;

class MappedByteDecoder extends RenamingReader {
   TargetTypeReader decoder;

   MappedByteDecoder(byte[] bytes, ConstantPool target, Map<String, String> mapping) {
      super(bytes, target, mapping);
      this.decoder = new TargetTypeReader(bytes);
   }

   @Override
   int readN(int offset, int count) throws Exception {
      for(int i = 0; i < count; ++i) {
         int targetType = this.code[offset] & 255;
         offset = this.decoder.readTargetInfo(offset + 1, targetType);
         offset = this.readSwitch(this.decoder.readTarget(offset));
      }

      return offset;
   }
}
