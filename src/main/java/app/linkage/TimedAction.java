/*
 * A TextLabel6 that also keeps an ArenaPanel and whose getSpeed returns the constant 358.0.
 */
package app.linkage;

import app.Request;

class TimedAction
extends TextLabel6 {
    final ArenaPanel config;

    TimedAction(ArenaPanel arenaPanel, Request request, String string, String string2, double d) {
        super(request, string, string2, d);
        this.config = arenaPanel;
    }

    @Override
    public double getSpeed() {
        return 358.0;
    }
}
