/*
 * Wraps one OpenGL texture name with its target, sizes and alpha flag, exposing them through
 * DataSource. The static current field is shared by all instances: flush binds this texture only
 * when it is not already current, and reset deletes the GL texture, clears current if it points
 * here and removes its cache entry. The size setters keep scaleX and scaleY in step.
 */
package app.linkage;

import static org.lwjgl.opengl.GL11.GL_RGB;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;

public class GlTexture implements DataSource {

   /**
    * One rendering context shared by every instance, obtained when the class initialises.
    */
   protected static RenderContext gl = ContextFactory.getStrategy();
    /**
     * scaleX and scaleY hold width/imageWidth and height/imageHeight; width 100 with imageWidth
     * 128 gives 0.78125.
     */
    private int target, textureName, width, height, imageWidth, imageHeight;
    private float scaleY, scaleX;
    private boolean alpha;
    private ReflectiveLinker uploader;

   /**
    * Marks the new texture as current without binding it, so flush on it does nothing until
    * current changes.
    */
   public GlTexture(String name, int textureTarget, int textureName) {
      this.target = textureTarget;
      this.name = name;
       this.textureName = textureName;
      current = this;
   }

    protected GlTexture() {
    }

    @Override
    public int count() {
        return textureName;
    }

   /**
    * A direct buffer in native order, 4 bytes per int, as LWJGL calls need.
    */
   protected IntBuffer allocateIntBuffer(int size) {
      ByteBuffer temp = ByteBuffer.allocateDirect(4 * size);
      temp.order(ByteOrder.nativeOrder());
      return temp.asIntBuffer();
   }

    @Override
    public int position() {
        return width;
    }

    @Override
    public int flags() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
        updateScaleX();
    }

    @Override
    public float weight() {
        return scaleX;
    }

    public void setHeight(int height) {
        this.height = height;
        updateScaleY();
    }

    @Override
    public int index() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
        updateScaleY();
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public float speed() {
        return scaleY;
    }

    public void setTextureName(int textureName) {
        this.textureName = textureName;
    }

    private String name, cacheKey;

    @Override
    public String label() {
        return name;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setWidth(int width) {
        this.width = width;
        updateScaleX();
    }

    /**
     * The scale keeps its previous value, 0 at first, until a non-zero image height is set.
     */
    private void updateScaleY() {
        if (imageHeight != 0)
            scaleY = height / (float) imageHeight;
    }

    /**
     * Binds first because texParameteri applies to the bound texture; the same mode is set for two
     * parameters.
     */
    @Override
    public void seek(int mode) {
        flush();
        gl.texParameteri(target, 10241 , mode);
        gl.texParameteri(target, 10240, mode);
    }

    private void updateScaleX() {
        if (imageWidth != 0)
            scaleX = width / (float) imageWidth;
    }

    static String getNameOf(GlTexture texture) {
        return texture.name;
    }
    // keep track of current texture to avoid unwanted state
    // switches ...
    static DataSource current;
    /**
     * The texture name goes through a one-int buffer; the cache entry removed is cacheKey when
     * set, otherwise name.
     */
    @Override
    public void reset() {
        IntBuffer buf = allocateIntBuffer(1);
        buf.put(textureName);
        buf.flip();
        gl.deleteTextures(buf);
        if (current == this)
            unbindCurrent();
        if (cacheKey != null)
            MathUtil2.getInstance().remove(cacheKey);
        else
            MathUtil2.getInstance().remove(name);
    }
    /**
     * Clears tracking and disables 2D texturing; clearCurrent only clears tracking, so the next
     * flush rebinds.
     */
    public static void unbindCurrent() {
        current = null;
        gl.disable(GL_TEXTURE_2D);
   }

   public static void clearCurrent() {
      current = null;
   }

    /**
     * Does nothing until upload has created the uploader.
     */
    public void refreshTextureName() {
        if(uploader != null) {
            textureName = uploader.run();
        }
    }
    /**
     * Only records the parameters in a ReflectiveLinker; refreshTextureName later reads the
     * texture name from it.
     */
    public void upload(int levelOfDetail, int width, int height, int border, ByteBuffer data) {
        uploader = new ReflectiveLinker(this, null);
        ReflectiveLinker.setMode(uploader, levelOfDetail);
        ReflectiveLinker.setLength(uploader, width);
        ReflectiveLinker.setFlags(uploader, height);
        ReflectiveLinker.setTag(uploader, border);
        ReflectiveLinker.setBuffer(uploader, data);
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
    }

    @Override
    public byte[] payload() {
        // 4 bytes per pixel with alpha, 3 without; a 2×2 RGBA image needs 16 bytes. flush binds
        // before level 0 is read from GL_TEXTURE_2D.
        ByteBuffer buffer = BufferUtils.createByteBuffer((isEnabled() ? 4 : 3) * imageHeight * imageWidth);
        flush();
        gl.getTexImage(GL_TEXTURE_2D, 0, isEnabled() ? GL_RGBA : GL_RGB, GL_UNSIGNED_BYTE, buffer);
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        buffer.clear();
        return bytes;
    }

    @Override
    public void flush() {
        if (current != this) {
            current = this;
            gl.enable(GL_TEXTURE_2D);
            gl.bindTexture(target, textureName);
        }
    }

    @Override
    public boolean isEnabled() { return this.alpha; }

    public  static DataSource getCurrent()
   {return current;}

}
