package app.linkage;

/** The level of a message the client shows, with its title and colour. */
public enum LogLevel {
    INFO(0xFFFFFF);

    private final int color;

    LogLevel(int color) {
        this.color = color;
    }

    /** The level's title. */
    public String a() {
        return name();
    }

    /** The level's colour (RGB). */
    public int c() {
        return this.color;
    }
}
