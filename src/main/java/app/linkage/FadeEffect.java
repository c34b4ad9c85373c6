package app.linkage;

public class FadeEffect implements Tab
{
  private Color2 tint;
  private int fadeDuration = 500;
  
  public FadeEffect(Color2 color, int time) {
    this.tint = new Color2(color);
    this.tint.alpha = 1.0F;
    this.fadeDuration = time;
  }
  
  public FadeEffect(Color2 color) {
    this(color, 500);
  }
  
  public FadeEffect() {
    this(Color2.DEFAULT, 500);
  }
  
  @Override
  public void mergeData(NodeState currentChunk, NodeState nextChunk) {}
  
  @Override
  public void writeSection(EventNode node, GameContext context, int millis)
  {
    this.tint.alpha -= millis * (1.0F / this.fadeDuration);
    if (this.tint.alpha < 0.0F) {
      this.tint.alpha = 0.0F;
    }
  }
  
  @Override
  public void readChunk(EventNode nextFrame, GameContext context, Graphics graphic) {}
  
  @Override
  public void writeChunk(EventNode nextFrame, GameContext context, Graphics graphic)
  {
    Color2 currentColor = graphic.getPenColor();
    graphic.setPenColor(this.tint);
    graphic.fillRect(0.0F, 0.0F, context.getWidth() * 2, context.getHeight() * 2);
    graphic.setPenColor(currentColor);
  }
  
  @Override
  public boolean isDirty() {
    return this.tint.alpha <= 0.0F;
  }
}
