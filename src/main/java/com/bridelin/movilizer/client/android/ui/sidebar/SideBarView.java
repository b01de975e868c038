/*
 * A vertical sidebar panel: a themed title bar with a title and a toggle button, above a
 * SideBarListView built from the record's menu hierarchy. Clicking the toggle button collapses the
 * panel to a fixed pixel width, or expands it back to a weighted share of its parent. It then
 * calls SideBarListener.onToggled. The expanded flag is the state that onClick, updateContent and
 * isCollapsed all read. updateContent, updateTree and updateItems let the owner restyle the panel
 * or refresh the list without rebuilding it.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.FlaggedRecord;
import com.bridelin.movilizer.client.list.PathKey;
import com.bridelin.movilizer.client.list.PreparedMenuHierarchy;
import com.bridelin.util.ImageSize;

public class SideBarView extends LinearLayout implements View.OnClickListener {
    private final ActivityHelper      host;
    private final SideBarListView     listView;
    private final LinearLayout        titleBar;
    private final TextView            titleView;
    private final MovilizerCompoundButton       toggleButton;
    private final SideBarListener     listener;
    private StateListDrawable         expandedDrawable;
    private StateListDrawable         collapsedDrawable;
    /**
     * Starts expanded. onClick and updateContent both choose the toggle drawable from this flag, so
     * it must always match what is on screen.
     */
    private boolean                   expanded          = true;
    private final int                 padding;
    /**
     * Layout weight used while expanded. The width is set to 0 so the parent divides its free
     * space by weight.
     */
    private final float               expandedWeight;
    /**
     * Width in pixels while collapsed: the icon width plus 6 dp on each side. For example, 60 + 2
     * × 12 = 84 at a density of 2.
     */
    private final int                 collapsedWidth;
    /**
     * Fallback icon width in pixels. It is kept when the size of the i60 drawable cannot be read
     * or is not positive.
     */
    private int                       iconWidth         = 30;

    public SideBarView(Context context, ActivityHelper host, FlaggedRecord entry, float weight, SideBarListener listener) {
        super(context);

        this.host = host;
        expandedWeight = weight;
        // Starts with the expanded layout to match the initial expanded flag.
        setLayoutParams(new LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, expandedWeight));
        setOrientation(LinearLayout.VERTICAL);

        padding = (int) DensityUtils.dpToPx(6f, getContext());

        ImageSize imageDimension = BitmapLoader.getResourceSize(getContext(), R.drawable.i60);
        if( imageDimension != null && imageDimension.getWidth() > 0 ) {
            iconWidth = imageDimension.getWidth();
        }

        // Needs iconWidth from the lines above, so it must come after the i60 lookup.
        collapsedWidth = iconWidth + (2 * (int) DensityUtils.dpToPx(6f, getContext()));
        // Both toggle drawables are built up front so that onClick can swap them without reading
        // the record again.
        expandedDrawable = DrawableFactory.createStateDrawable(getContext(), (Bitmap) entry.getSpec().getExpandedIcon( false ), (Bitmap) entry.getSpec().getExpandedIcon( true ));
        collapsedDrawable = DrawableFactory.createStateDrawable(getContext(), (Bitmap) entry.getSpec().getCollapsedIcon( false ), (Bitmap) entry.getSpec().getCollapsedIcon( true ));

        titleBar = (LinearLayout) this.host.getLayoutInflater().inflate(R.layout.sidebar_titlebar, null);
        ViewStyles.applyBackground(entry.getKey().getGradient0(), titleBar);
        // Title bar clicks also reach onClick, but onClick acts only on the toggle button, so they
        // change nothing.
        titleBar.setOnClickListener(this);
        titleView = (TextView) titleBar.findViewById(R.id.SideBarTitle);
        ViewStyles.styleTextColor(titleView, BytePair.DEFAULT, entry.getKey().getColor2());
        titleView.setText(host.getStringMapper().localize("options-showSideNav"));
        toggleButton = (MovilizerCompoundButton) titleBar.findViewById(R.id.SideBarTitleBarButton);
        // The button starts with the expanded drawable, matching the initial expanded flag.
        toggleButton.setBackgroundDrawable(expandedDrawable);
        toggleButton.setOnClickListener(this);
        addView(titleBar);

        this.listener = listener;
        Context listContext = host.getContext();
        Activity activity = host.getActivity();
        PreparedMenuHierarchy hierarchy = entry.getSortOrder();
        PathKey[] icons = entry.getColumnTypes();
        Theme theme = entry.getKey();
        entry.getSpec();
        StringMapper mapper = host.getStringMapper();
        listView = new SideBarListView(listContext, activity, hierarchy, icons, listener, theme, mapper);
        // The 6 dp padding goes around the list only, not around the title bar.
        listView.setPadding(padding, padding, padding, padding);
        addView(listView);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(toggleButton)) {
            if (expanded) {
                titleBar.removeView(titleView);
                toggleButton.setBackgroundDrawable(collapsedDrawable);
                removeView(listView);
                // A fixed pixel width with no weight, so the collapsed panel no longer shares its
                // parent's free space.
                setLayoutParams(new LayoutParams(collapsedWidth, LinearLayout.LayoutParams.FILL_PARENT));
                expanded = !expanded;
            } else {
                // Index 0 puts the title first in the title bar again. Index 1 puts the list right
                // after the title bar, restoring the constructor's order.
                titleBar.addView(titleView, 0);
                toggleButton.setBackgroundDrawable(expandedDrawable);
                addView(listView, 1);
                setLayoutParams(new LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, expandedWeight));
                expanded = !expanded;
            }
            invalidate();
            // Runs after the views and the flag have changed, so the listener already sees the new
            // state through isCollapsed.
            listener.onToggled();
        }
    }

    /**
     * Restyles the title bar and the list from model and rebuilds both toggle drawables from
     * accessor. The button gets whichever drawable matches the current state, so a collapsed panel
     * keeps its collapsed look.
     */
    public final void updateContent(Theme model, PropertyAccessor accessor) {
        ViewStyles.applyBackground(model.getGradient0(), titleBar);
        ViewStyles.styleTextColor(titleView, BytePair.DEFAULT, model.getColor2());
        listView.setTheme(model);

        expandedDrawable = DrawableFactory.createStateDrawable(getContext(), (Bitmap) accessor.getExpandedIcon( false ), (Bitmap) accessor.getExpandedIcon( true ));
        collapsedDrawable = DrawableFactory.createStateDrawable(getContext(), (Bitmap) accessor.getCollapsedIcon( false ), (Bitmap) accessor.getCollapsedIcon( true ));
        if(expanded) {
            toggleButton.setBackgroundDrawable(expandedDrawable);
        } else {
            toggleButton.setBackgroundDrawable(collapsedDrawable);
        }

        toggleButton.invalidate();
    }

    /**
     * Both arguments are handed straight to the list view.
     */
    public final void updateTree(PreparedMenuHierarchy node, PathKey[] icons) {
        listView.updateSideBarAdapter(node, icons);
    }

    public final void updateItems(PathKey[] icons) {
        listView.updateSelection(icons);
    }

    /**
     * True after an odd number of toggle-button clicks.
     */
    public final boolean isCollapsed() {
        return !expanded;
    }

    /**
     * Fixed at construction and returned even while expanded, so callers can plan for the
     * collapsed width in advance.
     */
    public final int getCollapsedWidth() {
        return collapsedWidth;
    }

}
