/*
 * Handles a chunk callback by truncating both longs to int, combining them into a key with
 * KeyBindings.mapKey, and clearing that key's flag in the shared Registry2 storage. It always
 * returns false.
 */
package app.linkage;

public class ChunkListener implements KeyFilter2 {
   private static String token;

   static {
      if (getToken() != null) {
         setToken("u3aqR");
      }

   }

   public static String getToken() {
      return token;
   }

   public static void setToken(String value) {
      token = value;
   }

   @Override
   public boolean onChunk(long first, long second) {
      // The (int) casts keep only the low 32 bits of each long.
      int key = KeyBindings.mapKey((int)first, (int)second);
      Registry2.getInstance().getStorage().setFlag(key, false);
      return false;
   }
}
