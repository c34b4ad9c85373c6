/*
 * Wraps one object and forwards its axis, mass, scale, drag, offset, slot and related calls to
 * HandleAccessor2, passing the context's state table on each call; getChild alone goes through
 * state.getView. A static initState is set to 31 during class initialization while it still holds
 * 0. checkInitState reports 106 only while initState equals 0, and 0 otherwise. Methods that
 * return objects wrap the accessor's result in a new wrapper on each call.
 */
package app.linkage;

public class MotionHandle extends LayoutNode {

    /**
     * Shared by every instance and changed only through setInitState.
     */
    private static int initState;

    static {
        // Runs once at class initialization, when the field still holds its default 0, so
        // initState starts at 31.
        if (getInitState() == 0) {
            setInitState(31);
        }
    }

    public MotionHandle(Object h) {
        super(h);
    }
    public void setAxisX(double val) {
        HandleAccessor2.setAxisX(
        	AppContext.getInstance().state,	handle, val);
    }
    public double getAxisX() {
        return HandleAccessor2.getAxisX(
        	AppContext.getInstance().state,	handle);
    }
    public void setAxisY(double val) {
        HandleAccessor2.setAxisY(
        	AppContext.getInstance().state,	handle, val);
    }
    public void resetAxes() {
        HandleAccessor2.resetAxes(
        	AppContext.getInstance().state,	handle);
    }
    public boolean isAxisLocked() {
        return HandleAccessor2.isAxisLocked(
        	AppContext.getInstance().state,	handle);
    }
    public void setAxisZ(double val) {
        HandleAccessor2.setAxisZ(
        	AppContext.getInstance().state,	handle, val);
    }
    /**
     * Passes other.getHandle(), so other must be non-null.
     */
    public void bindTo(EntityHandle2 other) {
        HandleAccessor2.bindTo(
        	AppContext.getInstance().state,
        	handle, other.getHandle());
    }
    public void setMass(double val) {
        HandleAccessor2.setMass(
        	AppContext.getInstance().state,	handle, val);
    }
    /**
     * Static factory: both shape and sub are unwrapped, and the object the accessor creates is
     * wrapped in a new MotionHandle.
     */
    public static MotionHandle createFrom(ShapeHandle shape, UuidAccessor sub) {
        return new MotionHandle(HandleAccessor2.createFrom(
        	AppContext.getInstance().state,
        	shape.getHandle(), sub.getHandle()));
    }
    /**
     * val is unwrapped and idx passed on unchanged; this method checks no range.
     */
    public void setSlot(ObjectHandle val, int idx) {
        HandleAccessor2.setSlot(
        	AppContext.getInstance().state,
        	handle, val.getHandle(), idx);
    }
    /**
     * Returns its argument unchanged, so throw relay(e) rethrows the same exception.
     */
    private static LinkageException relay(LinkageException e) {
        return e;
    }
    public void setScale(double val) {
        HandleAccessor2.setScale(
        	AppContext.getInstance().state,	handle, val);
    }
    /**
     * Returns the accessor's float for val; nothing is cached, so each call asks the accessor
     * again.
     */
    public float applyFactor(float val) {
        return HandleAccessor2.applyFactor(AppContext.getInstance().state,
        	handle, val);
    }
    public void setDrag(double val) {
        HandleAccessor2.setDrag(
        	AppContext.getInstance().state, handle, val);
    }
    public RefHandle getBounds2() {
        return new RefHandle(HandleAccessor2.getBounds2(
        	AppContext.getInstance().state,	handle));
    }
    public IndexHandle2 getOrigin() {
        return new IndexHandle2(HandleAccessor2.getOrigin(
        	AppContext.getInstance().state, handle));
    }
    public float getWeight() {
        return HandleAccessor2.getWeight(
        	AppContext.getInstance().state, handle);
    }
    public ObjectHandle getTarget() {
        return new ObjectHandle(HandleAccessor2.getTarget(
        	AppContext.getInstance().state,	handle));
    }
    public double getSpeedMagnitude() {
        return HandleAccessor2.getSpeedMagnitude(
        	AppContext.getInstance().state,	handle);
    }
    /**
     * Calls the accessor only when the inherited ready field is false; that field is read
     * directly, whereas isReady() asks the accessor.
     */
    public void stepIfActive() {
        if (!ready)
            HandleAccessor2.stepIfActive(
            	AppContext.getInstance().state, getHandle());
    }
    /**
     * With initState 0 the result is (100 * 53) / 50 = 5300 / 50 = 106 in integer arithmetic; any
     * other value, including the initial 31, gives (100 * 0) / 50 = 0.
     */
    public static int checkInitState() {
        int state = getInitState();
        try {
            if (state == 0) return (100 * 53) / 50;
            return (100 * 0) / 50;
        } catch (LinkageException e) {
            throw relay(e);
        }
    }
    public void reset3() {
        HandleAccessor2.reset3(AppContext.getInstance().state, handle);
    }
    public int getIndex() {
        return HandleAccessor2.getIndex(
        	AppContext.getInstance().state, handle);
    }
    public int getTick() {
        return HandleAccessor2.getTick(
        	AppContext.getInstance().state, handle);
    }
    public boolean isReady() {
        return HandleAccessor2.isReady(
        	AppContext.getInstance().state, handle);
    }
    /**
     * Goes through state.getView(handle) instead of a HandleAccessor2 method, and wraps the result
     * in a new BufferView.
     */
    public BufferView getChild() {
        return new BufferView(
        	AppContext.getInstance().state.getView(handle));
    }
    /**
     * Returns a ListHandle, as getAngle does, but from a separate accessor method.
     */
    public ListHandle getRotation() {
        return new ListHandle(HandleAccessor2.getRotation(
        	AppContext.getInstance().state,	handle));
    }
    public UuidAccessor getUuid() {
        return new UuidAccessor(HandleAccessor2.getUuid(
        	AppContext.getInstance().state,	handle));
    }
    public FlagsHandle getFlags2() {
        return new FlagsHandle(HandleAccessor2.getFlags2(
        	AppContext.getInstance().state, handle));
    }
    public double getOffsetX() {
        return HandleAccessor2.getOffsetX(
        	AppContext.getInstance().state,	handle);
    }
    public double getOffsetY() {
        return HandleAccessor2.getOffsetY(
        	AppContext.getInstance().state,	handle);
    }
    public double getOffsetZ() {
        return HandleAccessor2.getOffsetZ(
        	AppContext.getInstance().state,	handle);
    }
    public boolean isHidden() {
        return HandleAccessor2.isHidden(
        	AppContext.getInstance().state,	handle);
    }
    public double getLength() {
        return HandleAccessor2.getLength(
        	AppContext.getInstance().state,	handle);
    }
    public ListHandle getAngle() {
        return new ListHandle(HandleAccessor2.getAngle(
        	AppContext.getInstance().state, handle));
    }
    public ParentHandle getOwner() {
        return new ParentHandle(HandleAccessor2.getOwner(
        	AppContext.getInstance().state,	handle));
    }

    public static int getInitState() {
        return initState;
    }

    /**
     * Stores the value for all instances; passing 0 makes checkInitState return 106.
     */
    public static void setInitState(int state) {
        MotionHandle.initState = state;
    }
}
