package app.linkage;

public class SquaredDistance implements WeightFunction {
    @Override
    public float computeWeight(Sampler3 sampler, Tile tile, int fromX, int fromY, int toX, int toY) {
        float dx = toX-fromX;
        float dy = toY-fromY;
        return dx*dx + dy*dy;
    }
}
