package app.linkage;

public class EntityPose
        extends ChatWrapper {
    public EntityPose(Object pose) {
        super(pose);
    }

    public Motion2 getCoords() {
        return new Motion2(ReflectionBridge.invokeObjectOn(appContext.getBridge().instance, handle));
    }

    public Item getOrientation() {
        if (JavaVersion.getMajorVersion() >= 23) {
            return new Attributes(ReflectionBridge.invokeFallbackOn(appContext.getBridge().instance, handle)).getItem();
        }
        return new Item(ReflectionBridge.invokeFallbackOn(appContext.getBridge().instance, handle));
    }

    public EntityHandle2 getLocation() {
        return new EntityHandle2(ReflectionBridge.invokeReferenceOn(appContext.getBridge().instance, handle));
    }

    public double getHeading() {
        return ReflectionBridge.invokeDoubleOn(appContext.getBridge().instance, handle);
    }
}
