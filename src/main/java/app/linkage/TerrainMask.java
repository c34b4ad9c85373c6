package app.linkage;

import java.io.IOException;

class TerrainMask implements Sampler3
{
  private byte[] cells;
  final PathDemo source;
  
  public TerrainMask(PathDemo demo, String resource)
    throws IOException
  {
    source = demo;
    // 50 x 50 grid, one byte per cell
    cells = new byte[2500];
    ResourceRegistry.getResourceStream(resource).read(cells);
  }
  
  @Override
  public int getCapacity()
  {
    return 50;
  }
   
  @Override
  public float sampleDensity(GameHandler context, int x, int y)
  {
    return 1.0f;
  }
  
  @Override
  public void setDimensions(int x, int y) {}

  @Override
  public int getMode()
  {
    return 50;
  }
  
  @Override
  public boolean isBlocked(GameHandler context, int x, int y)
  {
    if ((x >= 0) && (y >= 0) && (x < 50) && (y < 50)) {
      // Cells are stored row by row, so (3,2) is index 103. A nonzero byte means the cell is
      // blocked. Coordinates off the grid are not blocked.
      return cells[(x + y * 50)] != 0;
    }
    return false;
  }
}
