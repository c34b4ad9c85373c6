package app.linkage;

public class NamedModule extends Module {
    public NamedModule(String string) {
        super(string);
    }
}
