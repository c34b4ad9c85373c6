package app.linkage;

/** A switch its holder turns on and off with its mode. */
public class TlsConfigurator {
    private boolean enabled;

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
