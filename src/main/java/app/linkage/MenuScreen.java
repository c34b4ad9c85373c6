package app.linkage;

/**
 * A state of the Launcher that shows its title; any key goes on to the next state through the Launcher's next
 * pair of transitions.
 */
public class MenuScreen extends InitGuardedRenderer {
    private static final Color2[] BACKDROPS = {Color2.BACKDROP, Color2.FILL, Color2.ACCENT};

    private final Launcher launcher;
    private final int id;
    private final String title;
    private final int next;

    public MenuScreen(Launcher launcher, int id, String title, int next) {
        this.launcher = launcher;
        this.id = id;
        this.title = title;
        this.next = next;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void update(GameContext ctx, EventNode node, int delta) {
    }

    @Override
    public void draw(GameContext ctx, EventNode node, Graphics g) {
        Color2 currentColor = g.getColor();
        g.setColor(BACKDROPS[id % BACKDROPS.length]);
        g.fillRect(0.0F, 0.0F, ctx.getWidth(), ctx.getHeight());
        g.setColor(Color2.TITLE);
        g.drawString(title, 50.0F, 50.0F);
        g.setColor(currentColor);
    }

    @Override
    public void onKeyPressed(int key, char c) {
        Tab[] tabs = launcher.nextTabs();
        launcher.attachHandlers(next, tabs[0], tabs[1]);
    }
}
