/*
 * Callback that receives either a single ModulePlayer node or a pair of them.
 */
package app.linkage;

public interface NodeListener {

    public void onNodePair(ModulePlayer first, ModulePlayer second);

    public void onNode(ModulePlayer node);
}
