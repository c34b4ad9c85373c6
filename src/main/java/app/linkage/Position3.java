/*
 * Holds a point with its layout box and computes squared distances to it. Separately, a static
 * state is set to 60 by the static block when it is 0, and checkState returns 67 only while that
 * state is 0.
 */
package app.linkage;

public class Position3 {
   private float x;
   private float y;
   private LayoutBox body;
   private static int state;

   static {
      if (getState() == 0) {
         setState(60);
      }
   }

   /**
    * Squared distance avoids a square root. For example, from (1, 2) to (4, 6) it gives 9 + 16 =
    * 25.
    */
   public float distanceSquared(float targetX, float targetY) {
      float dx = targetX - this.x;
      float dy = targetY - this.y;
      return dx * dx + dy * dy;
   }

   public float getX() {
      return this.x;
   }

   public LayoutBox getBody() {
      return this.body;
   }

   public float getY() {
      return this.y;
   }

   public Position3(float x, float y, LayoutBox body) {
      this.x = x;
      this.y = y;
      this.body = body;
   }

   private static LinkFailure unwrap(LinkFailure failure) {
      return failure;
   }

   public static void setState(int value) {
      state = value;
   }

   public static int getState() {
      return state;
   }

   public static int checkState() {
      int current = getState();

      try {
         return current == 0 ? 67 : 0;
      } catch (LinkFailure failure) {
         throw unwrap(failure);
      }
   }
}
