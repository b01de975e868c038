/*
 * Stand-in for pl.polidea.treeview.TreeBuilder of the tree list view library (not served by any
 * registry here). Written from the side bar's calls; only what they use.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a tree from nodes given in tree order (pre-order) with their levels: a node's parent is
 * the last node added one level above it.
 */
public class TreeBuilder {
    private final j manager;
    /** The last node added at each level, index = level. */
    private final List<Long> lastAtLevel = new ArrayList<Long>();

    /**
     * @param manager the tree to fill
     */
    public TreeBuilder(final j manager) {
        this.manager = manager;
    }

    /**
     * Adds the next node in tree order.
     *
     * @param id the new node id
     * @param level its level: 0 for a top-level node, at most one more than the node added before
     */
    public void a(final Long id, final int level) {
        if (level < 0 || level > lastAtLevel.size()) {
            throw new IllegalArgumentException("Level " + level + " does not follow the node before");
        }
        manager.add(level == 0 ? null : lastAtLevel.get(level - 1), id);
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        lastAtLevel.add(id);
    }
}
