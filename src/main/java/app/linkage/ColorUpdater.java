package app.linkage;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ColorUpdater implements Receiver {
    final ShadowPanel module;
    final AtomicInteger index;
    final List entries;
    final AccountListScreen context;

    ColorUpdater(AccountListScreen context, ShadowPanel module, AtomicInteger index, List entries) {
        this.context = context;
        this.module = module;
        this.index = index;
        this.entries = entries;
    }

    @Override
    public void onRender(BoardView event) {
        this.module.getLabel2().setActive(this.index.get() + 4 < this.entries.size() - 1);
        this.module.setDrawBorder(this.module.getLabel2().isActive());
        if (!this.module.getLabel2().isActive()) {
            this.module.getLabel2().setColor(Color.WHITE);
        }

    }
}
