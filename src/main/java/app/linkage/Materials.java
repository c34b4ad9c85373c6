package app.linkage;

/**
 * The block materials the client tests entities against.
 */
public class Materials {

    public static final MaterialHandle FLUID = new MaterialHandle(EntityAccessor.getFluidMaterial(AppContext.getInstance().entities));
}
