/*
 * Stand-in for pl.polidea.treeview.TreeNodeInfo of the tree list view library (not served by
 * any registry here). Written from the side bar's calls; only what they use.
 */
package pl.polidea.treeview;

/**
 * A snapshot of one node: id, level, whether it has children and whether they are shown.
 */
public final class TreeNodeInfo implements i {
    private final Long id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    /**
     * @param id the node id
     * @param level the node's level, 0 for a top-level node
     * @param withChildren true when the node has children
     * @param expanded true when the node's children are shown
     */
    public TreeNodeInfo(final Long id, final int level, final boolean withChildren, final boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    @Override
    public Long a() {
        return id;
    }

    @Override
    public boolean b() {
        return withChildren;
    }

    @Override
    public boolean c() {
        return expanded;
    }

    @Override
    public int d() {
        return level;
    }
}
