/*
 * One UTF-8 string entry of a constant pool, read and written in Java's modified UTF-8 form,
 * compared by text, printed for dumps and copied between pools.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class Utf8Constant extends ConstantEntry {
   static final int TAG = 1;
   String value;

   public Utf8Constant(String value, int tag) {
      super(tag);
      this.value = value;
   }

   public Utf8Constant(DataInputStream in, int tag) throws IOException {
      super(tag);
      this.value = in.readUTF();
   }

   /**
    * Equality and hash use the text alone, so the tag passed to a constructor plays no part.
    */
   @Override
   public boolean equals(Object o) {
      return o instanceof Utf8Constant && ((Utf8Constant)o).value.equals(this.value);
   }

   @Override
   public int hashCode() {
      return this.value.hashCode();
   }

   @Override
   public void dump(PrintWriter pw) {
      pw.print("UTF8 \"");
      pw.print(this.value);
      pw.println("\"");
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // Writes tag byte 1, then writeUTF's two-byte length and the encoded bytes.
      out.writeByte(1);
      out.writeUTF(this.value);
   }

   /**
    * Returns whatever index dest.addUtf8 reports for this text.
    */
   @Override
   public int copyInto(ConstantPool src, ConstantPool dest, Map<String, String> methodMap) {
      return dest.addUtf8(this.value);
   }

   @Override
   public int getTag() {
      return 1;
   }
}
