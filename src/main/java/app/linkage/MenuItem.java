/*
 * A draggable window holding a hidden content panel, shown as a bordered Panel2 when
 * TextureRenderer reports no texture for the name and as a TextLabel4 otherwise. A HoverHandler3
 * tied to the Registry module drives the content, and a clean mouse release opens the window and
 * clears the Registry panel.
 */
package app.linkage;

import java.awt.Color;

public class MenuItem extends DraggableWindow {

    private final Panel2 content;
    private boolean expanded2;

    public MenuItem(String name, int texture, int color) {
        super(name, false);
        this.setDraggable(true);
        // With no texture, the texture and color arguments become the panel's scale and opacity;
        // with one, they go straight to the TextLabel4 constructor.
        if (!TextureRenderer.hasTexture(name)) {
            content = new Panel2(name, true);
            content.setScale(texture);
            content.setOpacity(color);
        } else {
            content = new TextLabel4(name, texture, color, 0.8f);
        }

        content.setBorderColor(new Color(45, 45, 45));
        content.setVisible2(false);
        Registry registry = AppController2.instance.getModules().getModule(Registry.class);
        this.content.setHandler(new HoverHandler3(this, registry));
    }

    @Override
    public void onMouseReleased(int mouseX, int mouseY, int button) {
        // The open only happens when neither the window nor its content is dirty, so a release
        // that ends a change does nothing.
        if (!this.isDirty() && !this.content.isDirty()) {
            this.setOpen(true);
            expanded2 = false;
            Registry registry = AppController2.instance.getModules().getModule(Registry.class);
            registry.getPanel().setPanel(null);
        }
    }

    static boolean isExpanded(MenuItem item) {
        return item.expanded2;
    }

    static boolean setExpanded(MenuItem item, boolean expanded2) {
        item.expanded2 = expanded2;
        return expanded2;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The root panel is disabled on every visibility change, and rotation and Y are rebuilt
        // from the content each time, Y being the content's X plus Y plus 2.
        this.getRootPanel().setEnabled(false);
        this.setRotation(content.getScale());
        this.setY((content.getX() + content.getY()) + 2.0);
        if (isContentVisible()) {
            this.setOpacity(0.0);
        }
    }

    public Panel2 getContent() {
        return content;
    }
}
