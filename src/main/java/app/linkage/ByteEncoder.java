/*
 * Copies the structures that BytecodeReader walks into a remapped form. Each overridden hook first
 * writes a translated counterpart into an in-memory buffer through DataWriter, then hands the
 * original index to the base reader so the walk carries on. Indexes from the source constant pool
 * (keys) are turned into target-pool indexes (key) in one of two ways: a UTF-8 descriptor is
 * rewritten with the name mapping, or the whole entry is copied across. Call getBytes only after
 * the walk ends, because it flushes the writer and then takes a snapshot of the buffer.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

class ByteEncoder extends BytecodeReader {
   ByteArrayOutputStream buffer;
   DataWriter encoder;
   ConstantPool keys;
   ConstantPool key;
   Map<String, String> mapping;

   ByteEncoder(byte[] bytes, ConstantPool original, ConstantPool target, Map<String, String> mapping) {
      this(bytes, original, target, mapping, true);
   }

   /**
    * encoder is created only when isOwned is true, and every hook and getBytes dereference it, so
    * an instance built with false needs encoder set before it reads anything.
    */
   ByteEncoder(byte[] bytes, ConstantPool original, ConstantPool target, Map<String, String> mapping, boolean isOwned) {
      super(bytes);
      this.buffer = new ByteArrayOutputStream();
      if (isOwned) {
         this.encoder = new DataWriter(this.buffer, target);
      }

      this.keys = original;
      this.key = target;
      this.mapping = mapping;
   }

   @Override
   void visitSingle(int offset, int index) throws Exception {
      // Writing before the super call keeps the output in the same order as the input walk.
      this.encoder.writeIndex(this.lookupKey(index));
      super.visitSingle(offset, index);
   }

   byte[] getBytes() throws IOException {
      this.encoder.flush();
      return this.buffer.toByteArray();
   }

   @Override
   int advanceBy(int offset, int index, int value) throws Exception {
      this.encoder.writeKey(this.lookupKey(index), value);
      return super.advanceBy(offset, index, value);
   }

   @Override
   void applyN(int count, int index) throws Exception {
      this.encoder.writeCount(count);
      super.applyN(count, index);
   }

   @Override
   int stepOne(int offset, int index) throws Exception {
      this.encoder.writeValue(this.mapKey(index));
      return super.stepOne(offset, index);
   }

   @Override
   int stepN(int offset, int value) throws Exception {
      this.encoder.writeFlag(value);
      return super.stepN(offset, value);
   }

   /**
    * Reads the UTF-8 string at index in the source pool, rewrites it as a descriptor using
    * mapping, adds the result to the target pool and returns its index there.
    */
   int lookupKey(int index) {
      String descriptor = DescriptorBuilder.remapDescriptor(this.keys.getUtf8(index), this.mapping);
      return this.key.addUtf8(descriptor);
   }

   /**
    * Copies the whole source entry at index into the target pool with mapping applied, and returns
    * the new index in the target pool.
    */
   int mapKey(int index) {
      return this.keys.copyEntry(index, this.key, this.mapping);
   }

   @Override
   void visitOp(int opcode, int index) throws Exception {
      this.encoder.writeOp(opcode, this.mapKey(index));
      super.visitOp(opcode, index);
   }

   @Override
   void visitInvoke(int offset, int nameIndex, int typeIndex) throws Exception {
      // The name index goes through descriptor remapping, while the type index is copied as a full
      // entry.
      this.encoder.writePair(this.lookupKey(nameIndex), this.mapKey(typeIndex));
      super.visitInvoke(offset, nameIndex, typeIndex);
   }

   @Override
   int readNext(int offset) throws Exception {
      this.encoder.writeEnd();
      return super.readNext(offset);
   }

   @Override
   int readN(int offset, int count) throws Exception {
      this.encoder.writeLength(count);
      return super.readN(offset, count);
   }
}
