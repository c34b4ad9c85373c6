package app.linkage;

/**
 * A scene under the names EventNode uses: {@link Renderer} with start = init, completeStep = update,
 * run = render, getName = getTitle and canClose = isVisible. The game loop calls the Renderer names.
 */
public interface Drawable extends Renderer {

    void start(GameContext ctx) throws FlaggedException;

    void completeStep(GameContext ctx, int delta) throws FlaggedException;

    void run(GameContext ctx, Graphics g) throws FlaggedException;

    String getName();

    boolean canClose();

    @Override
    default void init(GameContext ctx) throws FlaggedException {
        start(ctx);
    }

    @Override
    default void update(GameContext ctx, int delta) throws FlaggedException {
        completeStep(ctx, delta);
    }

    @Override
    default void render(GameContext ctx, Graphics g) throws FlaggedException {
        run(ctx, g);
    }

    @Override
    default String getTitle() {
        return getName();
    }

    @Override
    default boolean isVisible() {
        return canClose();
    }
}
