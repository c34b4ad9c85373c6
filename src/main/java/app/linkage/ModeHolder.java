package app.linkage;

public class ModeHolder {

	private static int[] sHeapSizes;
	static {
		if (getHeapSizes() != null) {
			setHeapSizes(new int[3]);
		}
	}
    private final TlsConfigurator history = new TlsConfigurator();
    private DynamicLinker56 mode = DynamicLinker56.primary;

    public DynamicLinker56 getMode() {
        if (mode == null) {
            mode = DynamicLinker56.primary;
        }
        return mode;
    }
    public static int[] getHeapSizes() {
        return sHeapSizes;
    }
    public static void setHeapSizes(int[] sHeapSizes) {
        ModeHolder.sHeapSizes = sHeapSizes;
    }
    public void reset() {
        history.disable();
        mode = DynamicLinker56.primary;
    }
    public void setMode(DynamicLinker56 mode) {
        if (this.mode == mode)
            return;
        this.mode = mode;
        if (this.mode == DynamicLinker56.secondary) {
            history.enable();
        } else {
            history.disable();
        }
    }
}
