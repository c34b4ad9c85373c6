/*
 * Command-line tool that loads a class by fully qualified name from the default class pool and
 * prints its frame dump. It also keeps a static, settable argument array.
 */
package app.linkage;

public class FrameDumper {
   private FrameDumper() {
   }

   public static void main(String[] args) throws Exception {
      if (args.length != 1) {
         System.err.println(
            "Usage: java javassist.tools.framedump <fully-qualified class name>"
         );
      } else {
         // Looks up the given name in the default pool; the result supplies the printed name and
         // the dump source.
         Attribute4 target = ClassPool.getDefault().get(args[0]);
         System.out.println("Frame Dump of " + target.getName() + ":");
         FrameDumpWriter.print(target, System.out);
      }
   }

   public static String[] getMainArgs() {
      return mainArgs;
   }

   public static void setMainArgs(String[] args) {
      mainArgs = args;
   }

   private static String[] mainArgs;

   static {
      if (getMainArgs() != null) {
         setMainArgs(new String[1]);
      }
   }
}
