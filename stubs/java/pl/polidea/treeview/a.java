/*
 * Stand-in for the abstract tree view adapter of the pl.polidea.treeview tree list view library
 * (the project imports it under its one-letter name; not served by any registry here). Written
 * from the side bar's calls (SideBarAdapter, ItemClickListener, ItemLongClickListener); only what
 * they use.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * List adapter over the shown rows of a tree. Subclasses make the row content from the node
 * information; this class wraps it in a row that is indented by the node's level, starts with the
 * expand indicator and carries the node id as its tag.
 */
public abstract class a extends BaseAdapter {
    private final Activity activity;
    private final j manager;
    private TreeViewList treeView;

    /**
     * @param activity the activity the rows live in
     * @param manager the tree; the adapter refreshes whenever it changes
     * @param numberOfLevels the number of levels the tree may have (not needed here)
     */
    public a(final Activity activity, final j manager, final int numberOfLevels) {
        this.activity = activity;
        this.manager = manager;
        manager.setChangeListener(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Makes the content of a new row.
     *
     * @param nodeInfo the node of the row
     * @return the row content
     */
    public abstract View a(i nodeInfo);

    /**
     * Binds existing row content to another node.
     *
     * @param convertView content made before by {@link #a(i)}
     * @param nodeInfo the node of the row
     * @return the row content
     */
    public abstract View a(View convertView, i nodeInfo);

    /**
     * A row was clicked: a node with children is expanded, or collapsed when it is expanded and the
     * list is collapsible.
     *
     * @param view the clicked view
     * @param id the node id (a Long)
     */
    public void a(final View view, final Object id) {
        toggle((Long) id);
    }

    /**
     * A row was long pressed: a node with children is expanded or collapsed as by a click, without
     * the click's own action.
     *
     * @param id the node id (a Long)
     * @return true when the press was used (the node has children)
     */
    public boolean b(final Object id) {
        return toggle((Long) id);
    }

    private boolean toggle(final Long id) {
        i info = manager.a(id);
        if (!info.b()) {
            return false;
        }
        if (!info.c()) {
            manager.d(id);
        } else if (treeView == null || treeView.isCollapsible()) {
            manager.e(id);
        }
        return true;
    }

    /**
     * @return the activity the rows live in
     */
    protected Activity a() {
        return activity;
    }

    /**
     * @return the tree
     */
    public j b() {
        return manager;
    }

    /**
     * @param position a row position
     * @return the node id shown at the position, or null
     */
    public Object a(final int position) {
        java.util.List shown = manager.b();
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    void setTreeView(final TreeViewList treeView) {
        this.treeView = treeView;
    }

    @Override
    public int getCount() {
        return manager.b().size();
    }

    @Override
    public Object getItem(final int position) {
        return a(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Long id = (Long) a(position);
        i info = manager.a(id);
        LinearLayout row;
        ImageView indicator;
        if (convertView == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            indicator = new ImageView(activity);
            row.addView(indicator);
            row.addView(a(info), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        } else {
            row = (LinearLayout) convertView;
            indicator = (ImageView) row.getChildAt(0);
            View old = row.getChildAt(1);
            View content = a(old, info);
            if (content != old) {
                row.removeViewAt(1);
                row.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        row.setTag(id);
        int indent = treeView == null ? 0 : treeView.getIndentWidth();
        row.setPadding(indent * info.d(), 0, 0, 0);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(indent, LinearLayout.LayoutParams.WRAP_CONTENT));
        indicator.setImageDrawable(info.b() && treeView != null ? treeView.getIndicator(info.c()) : null);
        return row;
    }
}
