package app.linkage;

/**
 * A scene as the game loop drives it: initialised once, then updated and rendered every frame.
 * The loop calls {@link #render}; its default passes the call on to the other render variants in turn,
 * so whichever of them a scene overrides is reached.
 */
public interface Renderer {

    void init(GameContext ctx) throws FlaggedException;

    void update(GameContext ctx, int delta) throws FlaggedException;

    default void render(GameContext ctx, Graphics g) throws FlaggedException {
        draw(ctx, g);
    }

    default void draw(GameContext ctx, Graphics g) throws FlaggedException {
        paint(ctx, g);
    }

    default void paint(GameContext ctx, Graphics g) throws FlaggedException {
        onRender(ctx, g);
    }

    default void onRender(GameContext ctx, Graphics g) throws FlaggedException {
        onEvent(ctx, g);
    }

    default void onEvent(GameContext ctx, Graphics g) throws FlaggedException {
    }

    String getTitle();

    /** Whether the scene lets the window close when the user asks for it. */
    boolean isVisible();
}
