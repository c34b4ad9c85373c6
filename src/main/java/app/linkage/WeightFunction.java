/*
 * Declares a weight computed from a sampler, start tile and step limits.
 */
package app.linkage;

public interface WeightFunction
{
   public float computeWeight( Sampler3 source, Tile start, int count, int width, int stepSize, int maxSkip );
}
