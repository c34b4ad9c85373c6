/*
 * Command-line tool that reads one class file and prints its constant pool and then its members to
 * standard output, or prints usage when not given exactly one argument.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;

public class ClassFileDumper {
   private ClassFileDumper() {
   }

   public static void main(String[] args) throws Exception {
      if (args.length != 1) {
         System.err.println("Usage: java Dump <class file name>");
      } else {
         DataInputStream input = new DataInputStream(new FileInputStream(args[0]));
         ClassFileReader reader = new ClassFileReader(input);
         PrintWriter writer = new PrintWriter(System.out, true);
         writer.println("*** constant pool ***");
         // The writer autoflushes on println, so each section appears as soon as it is written.
         reader.getConstantPool().print(writer);
         writer.println();
         writer.println("*** members ***");
         MemberPrinter.print(reader, writer);
      }
   }
}
