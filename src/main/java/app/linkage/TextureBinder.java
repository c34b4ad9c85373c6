package app.linkage;

/**
 * Wrapper around the game's texture manager: binds one of the game's textures, named by its
 * resource location, for the drawing that follows. Reached through TextureAccessor and the textures
 * table of the current AppContext instance.
 */
public class TextureBinder extends Flags {

    public TextureBinder(Object h) {
        super(h);
    }
    /** Binds the texture at the game's resource location (loading it on first use). */
    public void bind(Object location) {
        TextureAccessor.bindTexture(AppContext.getInstance().textures, handle, location);
    }
}
