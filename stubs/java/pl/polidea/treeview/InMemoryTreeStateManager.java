/*
 * Stand-in for pl.polidea.treeview.InMemoryTreeStateManager of the tree list view library (not
 * served by any registry here). Written from the side bar's calls; only what they use.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tree in memory: one entry per node id with its parent, level, children and
 * expansion.
 */
public class InMemoryTreeStateManager implements TreeStateManager {

    /** One node of the tree. */
    private static final class Node {
        private final Long parent;
        private final int level;
        private final List<Long> children = new ArrayList<Long>();
        private boolean expanded;

        Node(final Long parent, final int level) {
            this.parent = parent;
            this.level = level;
        }
    }

    private final Map<Long, Node> nodes = new HashMap<Long, Node>();
    private final List<Long> topLevel = new ArrayList<Long>();
    private Runnable changeListener;

    private Node node(final Long id) {
        Node n = nodes.get(id);
        if (n == null) {
            throw new IllegalArgumentException("No node with id " + id);
        }
        return n;
    }

    private List<Long> childrenOf(final Long id) {
        return id == null ? topLevel : node(id).children;
    }

    private void changed() {
        if (changeListener != null) {
            changeListener.run();
        }
    }

    private void addShown(final List<Long> ids, final List<Long> result) {
        for (Long id : ids) {
            result.add(id);
            Node n = nodes.get(id);
            if (n.expanded) {
                addShown(n.children, result);
            }
        }
    }

    private void collapse(final Node n) {
        n.expanded = false;
        for (Long child : n.children) {
            collapse(nodes.get(child));
        }
    }

    @Override
    public TreeNodeInfo a(final Long id) {
        Node n = node(id);
        return new TreeNodeInfo(id, n.level, !n.children.isEmpty(), n.expanded);
    }

    @Override
    public List b() {
        List<Long> result = new ArrayList<Long>();
        addShown(topLevel, result);
        return result;
    }

    @Override
    public List b(final Long id) {
        return new ArrayList<Long>(childrenOf(id));
    }

    @Override
    public Long c(final Long id) {
        return node(id).parent;
    }

    @Override
    public void c() {
        nodes.clear();
        topLevel.clear();
        changed();
    }

    @Override
    public void d(final Long id) {
        node(id).expanded = true;
        changed();
    }

    @Override
    public void e(final Long id) {
        collapse(node(id));
        changed();
    }

    @Override
    public void add(final Long parent, final Long id) {
        if (nodes.containsKey(id)) {
            throw new IllegalArgumentException("Node " + id + " already in the tree");
        }
        int level = parent == null ? 0 : node(parent).level + 1;
        childrenOf(parent).add(id);
        nodes.put(id, new Node(parent, level));
        changed();
    }

    @Override
    public void setChangeListener(final Runnable listener) {
        changeListener = listener;
    }
}
