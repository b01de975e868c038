/*
 * Stand-in for pl.polidea.treeview.TreeStateManager of the tree list view library (not served by
 * any registry here). Written from the side bar's calls; only what they use.
 */
package pl.polidea.treeview;

/**
 * The tree state manager under its full name; node information comes as TreeNodeInfo.
 */
public interface TreeStateManager extends j {

    @Override
    TreeNodeInfo a(Long id);
}
