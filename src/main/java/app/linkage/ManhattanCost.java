/*
 * Weight times Manhattan distance to the target; e.g. weight 2 from (1,1) to (4,3) gives
 * 2*(3+2)=10.
 */
package app.linkage;

public class ManhattanCost implements WeightFunction {

   private int weight;

   public ManhattanCost(int weight) {
      this.weight = weight;
   }

   @Override
   public float computeWeight(Sampler3 sampler, Tile tile, int x, int y, int targetX, int targetY) {
      return (float) (this.weight * (Math.abs(x - targetX) + Math.abs(y - targetY)));
   }
}
