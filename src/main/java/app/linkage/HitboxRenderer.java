/*
 * Renders a scene from a captured position and orientation into an off-screen Animation buffer.
 * captureView stores an entity's interpolated position and its yaw and pitch. renderSelf then
 * snapshots shared PlayerState values and overwrites them with the captured view and the buffer
 * size. It draws a frame into the buffer at most once per delay interval and writes the
 * snapshotted values back. drawBox draws a filled or outlined rectangle into the same buffer, and
 * width or height changes reach the buffer only through updateBuffer.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class HitboxRenderer {

	private boolean filled;
	private boolean rendered;
	private int width, height;
	private Animation frameBuffer;
	private static int initValue;
	private int opacity;
	/**
	 * Minimum interval between frames, passed to frameTimer.hasElapsed in renderSelf; setDelay
	 * changes it.
	 */
	private int delay = 30;
	/**
	 * Shared by all instances: while true, renderSelf on any instance returns at once.
	 */
	private static boolean disabled;
	private final Stopwatch2 frameTimer = new Stopwatch2();

	static {
		if (getInitValue() != 0)
			setInitValue(100);
	}

	public double renderX, renderY, renderZ;
	public float offsetX, offsetY;

	public HitboxRenderer(boolean filled, int width, int height) {
		this.filled = filled;
		this.width = width;
		this.height = height;
		initBuffer();
	}

	public HitboxRenderer(boolean filled) {
		// Uses a 720 by 400 buffer.
		this(filled, 720, 400);
	}

	public HitboxRenderer() {
		this(false);
	}

	public HitboxRenderer setFilled(boolean filled) {
		this.filled = filled;
		return this;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public boolean isRendered() {
		return rendered;
	}

	/**
	 * Only records the new size and clears rendered; the buffer keeps its old size until
	 * updateBuffer runs, and setHeight behaves the same way.
	 */
	public void setWidth(int width) {
		this.width = width;
		rendered = false;
	}

	/**
	 * Must run before renderSelf so renderX/Y/Z and offsetX/Y hold the view to render; yaw goes to
	 * offsetX and pitch to offsetY.
	 */
	protected void captureView(LayoutNode entity) {
		updateInterpolation(entity);
		offsetX = entity.getYaw();
		offsetY = entity.getPitch();
	}

	public void initBuffer() {
		frameBuffer = Animation.create(width, height, true);
		updateBuffer();
	}

	protected void applyState(boolean enabled) {
		if (enabled) frameBuffer.setLooping(true);
		else frameBuffer.clearAll();
		// Because disabled is set to the argument, any nested renderSelf call returns early
		// between applyState(true) and applyState(false) in renderSelf.
		disabled = enabled;
	}

	public static void setDisabled(boolean disabled) {
		HitboxRenderer.disabled = disabled;
	}

	public static boolean isDisabled() {
		return disabled;
	}

	public static void setInitValue(int value) {
		initValue = value;
	}

	/**
	 * The rectangle is drawn into the buffer only when forceUpdate is true; otherwise only the GL
	 * state is toggled and restored.
	 */
	public void drawBox(boolean forceUpdate, double x, double y, double z, double w) {
		if (!PlayerState.getBlockState().isReady()) return;
		GL11.glEnable(GL11.GL_COLOR_MATERIAL);
		// Record the current enable flags so each can be returned to its prior value at the end;
		// alpha test and blending are turned off for the draw and re-enabled only if they were on.
		boolean tex = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING);
		boolean alpha = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		if (!tex) GlState.enableTexture();
		if (light) GlState.disableLighting();
		GlState.disableAlphaTest();
		GlState.disableBlend();
		if (forceUpdate) {
			frameBuffer.begin();
			if (filled) RenderUtil.drawFilledRect(x, y, z, w);
			else RenderUtil.drawOutlinedRect(x, y, z, w);
			frameBuffer.end();
		}
		if (!tex) GlState.disableTexture();
		if (light) GlState.enableLighting();
		if (alpha) GlState.enableAlphaTest();
		if (blend) GlState.enableBlend();
	}

	protected void updateInterpolation(LayoutNode entity) {
		// Steps back from the current position toward the previous one by the partial tick
		// fraction: with x 10, prevX 8 and fraction 0.25, renderX is 10 - 2 × 0.25 = 9.5, while
		// fraction 0 gives x and fraction 1 gives prevX.
		renderX = entity.getX() - (entity.getX() - entity.getPrevX()) * PlayerState.getLook().getPartialTicks();
		renderY = entity.getY() - (entity.getY() - entity.getPrevY()) * PlayerState.getLook().getPartialTicks();
		renderZ = entity.getZ() - (entity.getZ() - entity.getPrevZ()) * PlayerState.getLook().getPartialTicks();
	}

	private boolean canRender() {
		return true;
	}

	// Temporarily swaps the view state to render into the buffer, then restores it.
	public void renderSelf() {
		try {
			// Skip the frame when rendering is disabled, the block state has active entries, is
			// not ready or is busy, or the timer is inactive.
			if (disabled) return;
			if (!canRender()) return;
			if (PlayerState.getBlockState().getActiveCount() > 0 || !PlayerState.getBlockState().isReady())
				return;
			if (PlayerState.getBlockState().isBusy() || PlayerState.getBlockState().isBusy())
				return;
			if (PlayerState.getTimer().isInactive())
				return;
			// Snapshot the shared values that are about to be overwritten so they can be put back
			// after the frame.
			int mode = PlayerState.getLevel();
			int health = PlayerState.getState();
			float brightness = PlayerState.getTimer().getYaw();
			float contrast = PlayerState.getTimer().getPrevYaw();
			float saturation = PlayerState.getTimer().getPitch();
			float exposure = PlayerState.getTimer().getPrevPitch();
			boolean sneaking = PlayerState.getBlockState().isHidden();
			int gamma = PlayerState.getBlockState().getViewMode();
			boolean flying = PlayerState.getBlockState().isAnimated();
			double lastX = PlayerState.getTimer().getPrevX();
			double lastY = PlayerState.getTimer().getLastTickX();
			double lastZ = PlayerState.getTimer().getX();
			double lastRotationYaw = PlayerState.getTimer().getPrevY();
			double lastRotationPitch = PlayerState.getTimer().getLastTickY();
			double lastDistance = PlayerState.getTimer().getY();
			double lastAlpha = PlayerState.getTimer().getPrevZ();
			double lastFixedYaw = PlayerState.getTimer().getLastTickZ();
			double lastFixedPitch = PlayerState.getTimer().getZ();
			float heightOffset = PlayerState.getBlockState().getOpacity();
			float eyeHeight = PlayerState.getRotation().getZoom();
			float lastEyeHeight = PlayerState.getRotation().getPrevZoom();
			PlayerState.getTimer().setPrevX(renderX);
			PlayerState.getTimer().setLastTickX(renderX);
			PlayerState.getTimer().setX(renderX);
			PlayerState.getTimer().setPrevY(renderY);
			PlayerState.getTimer().setLastTickY(renderY);
			PlayerState.getTimer().setZ(renderY);
			PlayerState.getTimer().setPrevZ(renderZ);
			PlayerState.getTimer().setLastTickZ(renderZ);
			PlayerState.getTimer().setZ(renderZ);
			// The buffer's width and height go through setMode and setFoodLevel for the frame, and
			// the old values are restored afterwards.
			PlayerState.setMode(width);
			PlayerState.setFoodLevel(height);
			PlayerState.getTimer().setYaw(offsetX);
			PlayerState.getTimer().setPrevYaw(offsetX);
			PlayerState.getTimer().setPitch(offsetY);
			PlayerState.getTimer().setPrevPitch(offsetY);
			PlayerState.getBlockState().setViewMode(0);
			PlayerState.getBlockState().setAnimated(false);
			PlayerState.getBlockState().setHidden(true);
			PlayerState.getBlockState().setOpacity((float) opacity);
			PlayerState.getRotation().setZoom(1.0F);
			PlayerState.getRotation().setPrevZoom(1.0F);
			applyState(true);
			frameBuffer.begin();
			// A frame is drawn at most once per delay interval; before it elapses, the buffer is
			// still begun and the state restored, but nothing is drawn and the timer keeps
			// running.
			if (frameTimer.hasElapsed(delay)) {
				PlayerState.getRotation().renderFrame(PlayerState.getLook().getRenderPartialTicks(), 0L);
				frameTimer.reset();
			}
			applyState(false);
			PlayerState.setMode(mode);
			PlayerState.setFoodLevel(health);
			PlayerState.getTimer().setYaw(brightness);
			PlayerState.getTimer().setPrevYaw(contrast);
			PlayerState.getTimer().setPitch(saturation);
			PlayerState.getTimer().setPrevPitch(exposure);
			PlayerState.getBlockState().setViewMode(gamma);
			PlayerState.getBlockState().setHidden(sneaking);
			PlayerState.getBlockState().setAnimated(flying);
			PlayerState.getTimer().setPrevX(lastX);
			PlayerState.getTimer().setLastTickX(lastY);
			PlayerState.getTimer().setX(lastZ);
			PlayerState.getTimer().setPrevY(lastRotationYaw);
			PlayerState.getTimer().setLastTickY(lastRotationPitch);
			PlayerState.getTimer().setY(lastDistance);
			PlayerState.getTimer().setPrevZ(lastAlpha);
			PlayerState.getTimer().setLastTickZ(lastFixedYaw);
			PlayerState.getTimer().setZ(lastFixedPitch);
			PlayerState.getBlockState().setOpacity(heightOffset);
			PlayerState.getRotation().setZoom(eyeHeight);
			PlayerState.getRotation().setPrevZoom(lastEyeHeight);
			// Clear the buffer, rebind the screen target and mark the renderer as having rendered.
			frameBuffer.clearAll();
			PlayerState.getScreen().bind(true);
			rendered = true;
		} catch (Exception ex) {
		}
	}

	public static int getInitValue() {
		return initValue;
	}

	public static int checkInitValue() {
		int value = getInitValue();
		// Returns 1 when initValue is 0 and 0 for any other value.
		return value == 0 ? 1 : 0;
	}

	public void updateBuffer() {
		frameBuffer.resize(width, height);
	}

	public void setHeight(int height) {
		this.height = height;
		rendered = false;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Animation getBuffer() {
		return frameBuffer;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

}
