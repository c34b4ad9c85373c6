/*
 * Releases every EntityGroup held by the container, then empties the container's group list so a
 * later dispose has nothing left to release.
 */
package app.linkage;

import java.util.List;

class ListDisposer implements Disposable
{
    final NameTagRenderer container;

    ListDisposer(NameTagRenderer container) {
        this.container = container;
    }

    @Override
    public void dispose(ReflectiveNode node) {
        for (EntityGroup group : (List<EntityGroup>) NameTagRenderer.getGroups(container)) {
            group.release();
        }
        NameTagRenderer.getGroups(container).clear();
    }
}
