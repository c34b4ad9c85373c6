package app.linkage;

/**
 * Wrapper around the game's render manager, the viewpoint the world is drawn from. The viewer's
 * position and angles are read through the game table of the current AppContext instance; the
 * interpolated position is computed once per frame by updateInterpolation and shared by every
 * Camera.
 */
public class Camera extends Flags {

    private static double interpX;
    private static double interpY;
    private static double interpZ;

    public Camera(Object h) {
        super(h);
    }
    /**
     * Blends the view entity's previous and current position by the frame's partial tick; called
     * once per frame before the modules draw, so every getInterp* of that frame sees the same point.
     */
    public static void updateInterpolation() {
        EntityHandle2 view = new EntityHandle2(GameAccessor.getViewEntity(AppContext.getInstance().game, PlayerState.current()));
        interpX = view.getInterpolatedX();
        interpY = view.getInterpolatedY();
        interpZ = view.getInterpolatedZ();
    }
    public double getInterpX() {
        return interpX;
    }
    public double getInterpY() {
        return interpY;
    }
    public double getInterpZ() {
        return interpZ;
    }
    public double getX() {
        return CameraAccessor.getViewerX(AppContext.getInstance().cameras, handle);
    }
    public double getY() {
        return CameraAccessor.getViewerY(AppContext.getInstance().cameras, handle);
    }
    public double getZ() {
        return CameraAccessor.getViewerZ(AppContext.getInstance().cameras, handle);
    }
    public float getYaw() {
        return CameraAccessor.getViewerYaw(AppContext.getInstance().cameras, handle);
    }
    public float getPitch() {
        return CameraAccessor.getViewerPitch(AppContext.getInstance().cameras, handle);
    }
}
