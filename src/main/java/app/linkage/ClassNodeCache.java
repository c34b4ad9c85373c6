/*
 * Lazily parses each Class into an ASM ClassNode, using bytes from ReflectBridge2, and keeps the
 * result. It also keeps one MethodFrameMap per Class built from that tree. Both caches are static
 * HashMaps with no synchronization, shared by every caller. getWrapper parses the class first when
 * it has not been seen yet. A static enabled flag starts true, and isDisabled reports its inverse.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public class ClassNodeCache {
   private static Map<Class, ClassNode> classNodes = new HashMap();
   private static Map<Class, MethodFrameMap> wrappers;
   private static boolean enabled;

   static {
      setEnabled(true);
      wrappers = new HashMap();
   }

   public static ClassNode getClassNode(Class type) {
      classNodes.computeIfAbsent(type, (c) -> {
         byte[] bytes = ReflectBridge2.getClassBytes(c);
         ClassReader classReader = new ClassReader(bytes);
         ClassNode classNode = new ClassNode();
         // Flags 0 asks for a full parse, keeping method code, debug info and frames as stored.
         classReader.accept(classNode, 0);
         return classNode;
      });
      return classNodes.get(type);
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static void setEnabled(boolean value) {
      enabled = value;
   }

   private static LinkFailure unwrap(LinkFailure failure) {
      return failure;
   }

   public static boolean isDisabled() {
      boolean current = isEnabled();

      try {
         if (!current) {
            return true;
         } else {
            return false;
         }
      } catch (LinkFailure failure) {
         throw unwrap(failure);
      }
   }

   public static MethodFrameMap getWrapper(Class type) {
      // The mapping function calls getClassNode, which works on the separate classNodes map, so
      // wrappers is not changed while its own computeIfAbsent is running.
      wrappers.computeIfAbsent(type, (c) -> {
         MethodFrameMap methodWrapper = new MethodFrameMap(getClassNode(c));
         return methodWrapper;
      });
      return wrappers.get(type);
   }
}
