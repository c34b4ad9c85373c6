package app.linkage;

public class DensityCalculator extends SymbolicLinker {
    @Override
    public void handle(Object value) {
        final VolumeAccessor accessor = new VolumeAccessor(value);
        ParticleRenderEvent event = new ParticleRenderEvent(accessor, accessor.getPartial(), accessor.getBlock(), accessor.getDensity(), accessor.getRenderer(), accessor.getVolume());
        event.fire();
        accessor.setVolume(event.getDensity());
    }

    public DensityCalculator() {
        super(Strings.get(5090), 0);
    }
}
