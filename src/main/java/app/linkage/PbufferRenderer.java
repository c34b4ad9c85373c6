package app.linkage;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.Pbuffer;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.opengl.RenderTexture;

/**
 * A graphics that draws into an image through a pbuffer bound to the image's texture (render to texture), so
 * nothing is copied: the texture is released from the pbuffer while drawing and bound to it again after.
 */
public class PbufferRenderer extends Graphics {

    private Pbuffer buffer;

    /** The image drawn into. */
    private final Sprite owner;

    public PbufferRenderer(Sprite owner) throws FlaggedException {
        super(owner.getTexture().flags(), owner.getTexture().index());
        this.owner = owner;
        createBuffer();
    }

    /** Makes the pbuffer, draws the image's current content into it and gives the image a texture bound to it. */
    private void createBuffer() throws FlaggedException {
        try {
            DataSource texture = MathUtil2.getInstance().create(owner.getWidth(), owner.getHeight(), owner.getFormat());
            RenderTexture target = new RenderTexture(false, true, false, false, RenderTexture.RENDER_TEXTURE_2D, 0);
            buffer = new Pbuffer(width, height, new PixelFormat(8, 0, 0), target, null);

            buffer.makeCurrent();
            setupGl();
            owner.draw(0, 0);
            owner.setTexture(texture);

            Display.makeCurrent();
            bindTexture();
        } catch (Exception e) {
            ErrorLog.logException(e);
            throw new FlaggedException(e.toString(), e);
        }
    }

    /** Binds the pbuffer's colour buffer as the image's texture (in the display's context). */
    private void bindTexture() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, owner.getTexture().count());
        buffer.bindTexImage(Pbuffer.FRONT_LEFT_BUFFER);
        GlTexture.clearCurrent();
    }

    @Override
    public void dispose() {
        super.dispose();
        buffer.destroy();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        owner.refresh();
    }

    /** Releases the texture from the pbuffer and makes the pbuffer current (recreating it if it was lost). */
    @Override
    protected void onContextLost() {
        GLStateScope.begin();
        try {
            if (buffer.isBufferLost()) {
                buffer.destroy();
                createBuffer();
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, owner.getTexture().count());
            buffer.releaseTexImage(Pbuffer.FRONT_LEFT_BUFFER);
            buffer.makeCurrent();
        } catch (Exception e) {
            ErrorLog.logException(e);
            throw new RuntimeException(e);
        }
        GlTexture.clearCurrent();
        setupGl();
    }

    /** Makes the display current again and binds the texture back to the pbuffer's content. */
    @Override
    protected void restoreContext() {
        try {
            Display.makeCurrent();
        } catch (LWJGLException e) {
            ErrorLog.logException(e);
        }
        bindTexture();
        GLStateScope.end();
    }

    /** The GL state for 2D drawing into the pbuffer; y grows upwards so that the texture is not flipped. */
    protected void setupGl() {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClearDepth(1);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glViewport(0, 0, width, height);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, width, 0, height, 1, -1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
    }
}
