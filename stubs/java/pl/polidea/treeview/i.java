/*
 * Stand-in for the node information type of the pl.polidea.treeview tree list view library
 * (the project imports it under its one-letter name; not served by any registry here). Written
 * from the side bar's calls (SideBarAdapter, SideBarListView); only what they use.
 */
package pl.polidea.treeview;

/**
 * What a tree row needs to know about its node.
 */
public interface i {

    /**
     * @return the node id
     */
    Long a();

    /**
     * @return true when the node has children
     */
    boolean b();

    /**
     * @return true when the node's children are shown
     */
    boolean c();

    /**
     * @return the node's level, 0 for a top-level node
     */
    int d();
}
