package app.linkage;

import java.util.List;

/**
 * Wrapper around the game's renderer for one kind of entity, with the list of layers it draws on
 * top of the model.
 */
public class EntityList<T> extends Flags {

    public EntityList(Object h) {
        super(h);
    }
    /** True when the game has a renderer for the entity. */
    public boolean isRenderable() {
        return handle != null;
    }
    /** The renderer's layer list, as the game holds it (callers may clear it). */
    public List<Object> getEntities() {
        return RendererAccessor.getLayers(AppContext.getInstance().renderers, handle);
    }
    public void setEntities(List<Object> layers) {
        RendererAccessor.setLayers(AppContext.getInstance().renderers, handle, layers);
    }
    /** Draws the entity at the given position relative to the camera. */
    public void renderEntity(EntityHandle2 entity, double x, double y, double z, float yaw, float partialTicks) {
        RendererAccessor.doRender(AppContext.getInstance().renderers, handle, entity.getHandle(), x, y, z, yaw, partialTicks);
    }
}
