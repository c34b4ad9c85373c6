/*
 * Walks a run of count entries, each led by a target-type byte read as unsigned (0 to 255).
 * TargetTypeReader uses that type to skip the entry's target info. readSwitch then continues from
 * the offset that readTarget returns.
 */
package app.linkage;

class ByteDecoder extends BytecodeReader {
   TargetTypeReader decoder;

   ByteDecoder(byte[] bytes) {
      super(bytes);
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
