/*
 * Stand-in for pl.polidea.treeview.TreeViewList of the tree list view library (not served by any
 * registry here). Written from the side bar's calls; only what they use.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list view showing a tree: the adapter (a subclass of {@link a}) indents each row by its
 * level and puts the expanded or collapsed indicator set here in front of nodes with children.
 */
public class TreeViewList extends ListView {
    private boolean collapsible = true;
    private int indentWidth;
    private Drawable expandedDrawable;
    private Drawable collapsedDrawable;

    /**
     * @param context the context
     */
    public TreeViewList(final Context context) {
        super(context);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (adapter instanceof a) {
            ((a) adapter).setTreeView(this);
        }
        super.setAdapter(adapter);
    }

    /**
     * @param collapsible false: expanded nodes cannot be collapsed again
     */
    public void setCollapsible(final boolean collapsible) {
        this.collapsible = collapsible;
    }

    /**
     * @param indentWidth pixels per level, also the width of the indicator
     */
    public void setIndentWidth(final int indentWidth) {
        this.indentWidth = indentWidth;
        invalidateViews();
    }

    /**
     * @param drawable shown in front of an expanded node
     */
    public void setExpandedDrawable(final Drawable drawable) {
        expandedDrawable = drawable;
        invalidateViews();
    }

    /**
     * @param drawable shown in front of a collapsed node with children
     */
    public void setCollapsedDrawable(final Drawable drawable) {
        collapsedDrawable = drawable;
        invalidateViews();
    }

    boolean isCollapsible() {
        return collapsible;
    }

    int getIndentWidth() {
        return indentWidth;
    }

    Drawable getIndicator(final boolean expanded) {
        return expanded ? expandedDrawable : collapsedDrawable;
    }
}
