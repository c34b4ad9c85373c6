/*
 * Wraps a render pass in a saved-and-restored OpenGL state. begin pushes every server and client
 * attribute and both the modelview and projection matrices, then renderContents draws, and end
 * pops them in reverse order and restores the texture that was current. The static active flag
 * makes repeated begin or end calls do nothing, so the first end after any number of begins
 * restores the state.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public abstract class GLStateScope {
  private static int mode= 0;
  private static DataSource savedState;
  private static boolean active= false;

  public static int getModeMask() {
    int currentMode= getMode();

    try {
      // A mode of 0 gives 32; any other mode gives 0.
      if (currentMode == 0) {
        return 32;
      }

      return 0;
    } catch (InvocationException invocationException) {
      throw unwrapError(invocationException);
    }
  }

  public static int getMode() {
    return mode;
  }

  public static void setMode(int newMode) {
    mode= newMode;
  }

  public static void begin() {
    // A nested begin pushes nothing, so the first end that follows pops the only saved state.
    if (active) {
      return;
    }

    ContextFactory.getStrategy().flush();
    // The current texture is recorded before unbinding so end can restore it.
    savedState= GlTexture.getCurrent();
    GlTexture.unbindCurrent();

    // 1048575 is GL_ALL_ATTRIB_BITS and -1 sets every client bit. 5888 and 5889 are the modelview
    // and projection modes, and the sequence ends in modelview for the drawing code.
    GL11.glPushAttrib(1048575);
    GL11.glPushClientAttrib(-1);
    GL11.glMatrixMode(5888);
    GL11.glPushMatrix();
    GL11.glMatrixMode(5889);
    GL11.glPushMatrix();
    GL11.glMatrixMode(5888);

    active= true;
  }

  public static void end() {
    if (!active) {
      return;
    }

    // Pops in the reverse of the push order. The attribute pop comes last and also restores the
    // matrix mode.
    GL11.glMatrixMode(5889);
    GL11.glPopMatrix();
    GL11.glMatrixMode(5888);
    GL11.glPopMatrix();
    GL11.glPopClientAttrib();
    GL11.glPopAttrib();

    if (savedState != null) {
      savedState.flush();
    } else {
      GlTexture.unbindCurrent();
    }

    active= false;
  }

  public final void render() throws GameException {
    // end runs only when renderContents returns normally.
    begin();
    renderContents();
    end();
  }

  protected abstract void renderContents() throws GameException;

  static {
    // The field initializer runs first, so mode becomes 0x6d here and getModeMask returns 0 until
    // setMode(0) is called.
    setMode(0x6d | GLStateScope.mode);
  }

  private static InvocationException unwrapError(InvocationException invocationException) {
    return invocationException;
  }

}
