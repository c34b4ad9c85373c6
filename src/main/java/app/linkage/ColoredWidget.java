/*
 * Palette bar drawn in the shared accent color that reports itself running while its owner's
 * options toggle is enabled.
 */
package app.linkage;

import java.awt.Color;

class ColoredWidget extends PaletteBar {

    @Override
    public Color getColor() {
        return Palette2.accent;
    }

    final ActionContext owner;

    ColoredWidget(ActionContext owner, ColorSetting setting) {
        this.owner = owner;
        super(setting);
    }

    @Override
    public boolean isRunning() {
        return ActionContext.getOptions(owner).toggle.isEnabled();
    }
}
