package app.linkage;

public abstract interface Positioner
{
  public abstract void setPosition(float x, float y);

  public abstract void translate(float dx, float dy);

  public abstract void setSize(float width, float height);
}
