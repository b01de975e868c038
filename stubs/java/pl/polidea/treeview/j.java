/*
 * Stand-in for the tree state manager type of the pl.polidea.treeview tree list view library
 * (the project imports it under its one-letter name; not served by any registry here). Written
 * from the side bar's calls (SideBarAdapter, SideBarListView); only what they use, plus the two
 * members the builder and the adapter of this stand-in need.
 */
package pl.polidea.treeview;

import java.util.List;

/**
 * Holds a tree of Long node ids: who is whose child, and which nodes show their children.
 */
public interface j {

    /**
     * @param id a node id
     * @return the node's current information
     */
    i a(Long id);

    /**
     * @return the ids of the rows to show, in tree order: the top-level nodes and the children of
     *         every shown node that is expanded
     */
    List b();

    /**
     * @param id a node id, or null for the top level
     * @return the ids of the node's direct children, in the order they were added
     */
    List b(Long id);

    /**
     * @param id a node id
     * @return the id of the node's parent, or null for a top-level node
     */
    Long c(Long id);

    /**
     * Removes every node.
     */
    void c();

    /**
     * Shows the direct children of the node.
     *
     * @param id a node id
     */
    void d(Long id);

    /**
     * Hides the children of the node and collapses all nodes below it.
     *
     * @param id a node id
     */
    void e(Long id);

    /**
     * Adds a node as the last child of a parent. New nodes start collapsed.
     *
     * @param parent the parent id, or null for a top-level node
     * @param id the new node id
     */
    void add(Long parent, Long id);

    /**
     * @param listener run after every change of the tree or of a node's expansion (null: none)
     */
    void setChangeListener(Runnable listener);
}
