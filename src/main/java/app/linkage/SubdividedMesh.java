/*
 * Splits each triangle of a source sampler into six: every edge is halved, and each half forms a
 * triangle with the centroid. The results are stored once in a flat point table. The constructor
 * reads the source only through size and sample; afterwards sample serves triangles from the
 * table, and reset and setOffset change nothing.
 */
package app.linkage;

public class SubdividedMesh implements Sampler2
{
   /**
    * Three consecutive rows per triangle, each an x, y pair; triangle t uses rows 3t to 3t + 2.
    */
   private float[][] points;

   public SubdividedMesh(Sampler2 source)
   {
      // Six triangles of three corners each per source triangle.
      points = new float[source.size() * 6 * 3][2];
      int current = 0;
      for(int i=0; i<source.size(); i++)
      {
         float avgX = 0;
         float avgY = 0;
         for(int p=0; p<3; ++p)
         {
            float[] next = source.sample(i, p);
            avgX += next[0];
            avgY += next[1];
         }
         avgX /= 3f;
         avgY /= 3f;

         // For edge p to v2, the next corner with 2 wrapping to 0, stores centroid, midpoint,
         // corner v2. E.g. corners (0,0), (3,0), (0,3) give centroid (1,1), and p = 0 yields
         // (1,1), (1.5,0), (3,0).
         for(int p=0; p<3; ++p)
         {
            int v2 = p + 1;
            if(v2 > 2)
               v2 = 0;
            float[] next = source.sample(i, p);
            float[] edge = source.sample(i, v2);
            next[0] = ((next[0] + edge[0]) / 2f);
            next[1] = ((next[1] + edge[1]) / 2f);

            points[(current * 3) + 0][0] = avgX;
            points[(current * 3) + 0][1] = avgY;
            points[(current * 3) + 1][0] = next[0];
            points[(current * 3) + 1][1] = next[1];
            points[(current * 3) + 2][0] = edge[0];
            points[(current * 3) + 2][1] = edge[1];
            current++;
         }

         // The other half of each edge: centroid, corner p, midpoint; for p = 0 in the example
         // above, (1,1), (0,0), (1.5,0).
         for(int p=0; p<3; ++p)
         {
            int v2 = p + 1;
            if(v2 > 2)
               v2 = 0;
            float[] next = source.sample(i, p);
            float[] edge = source.sample(i, v2);
            edge[0] = ((next[0] + edge[0]) / 2f);
            edge[1] = ((next[1] + edge[1]) / 2f);

            points[(current * 3) + 0][0] = avgX;
            points[(current * 3) + 0][1] = avgY;
            points[(current * 3) + 1][0] = next[0];
            points[(current * 3) + 1][1] = next[1];
            points[(current * 3) + 2][0] = edge[0];
            points[(current * 3) + 2][1] = edge[1];
            current++;
         }
      }
   }

   @Override
   public boolean isReady()
   {
      return true;
   }

   @Override
   public void reset()
   {
   }

   @Override
   public float[] sample(int tile, int corner)
   {
      // corner must be 0 to 2; the returned array is new, so callers may change it without
      // touching the mesh.
      int id = (tile * 3) + corner;
      float[] next = points[id];
      return new float[] {next[0], next[1]};
   }

   @Override
   public void setOffset(float x, float y)
   {
   }

   @Override
   public int size()
   {
      return points.length / 3;
   }

}
