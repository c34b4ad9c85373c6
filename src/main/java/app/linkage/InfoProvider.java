package app.linkage;

public class InfoProvider extends Flags {
    public InfoProvider() {
        super(null);
    }

    public static Info createInfo() {
        return new Info(appContext.getBridge().session.getHandle());
    }
}
