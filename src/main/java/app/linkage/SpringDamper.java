/*
 * Eases movement toward an accumulating target: each step adds delta to the target, takes factor
 * times the remaining gap, moves velocity halfway toward that, and caps the move at velocity.
 */
package app.linkage;

public class SpringDamper {

   private float target;
   private float position;
   private float velocity;

   public float step(float delta, float factor) {
      this.target += delta;
      float move = (this.target - this.position) * factor;
      this.velocity += (move - this.velocity) * 0.5f;
      // From rest, delta 10 and factor 0.5 give move 5 and velocity 2.5, so the move is capped to
      // 2.5.
      if (move > 0.0f && move > this.velocity || move < 0.0f && move < this.velocity) {
         move = this.velocity;
      }
      this.position += move;
      return move;
   }
}
