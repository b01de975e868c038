/*
 * Builds and binds the sidebar's tree rows and turns row clicks into listener callbacks. Rows come
 * either freshly inflated from sidebar_icon_text_item through a(i) or passed in through a(View,
 * i), and both paths go through bindView. bindView looks up the SideBarItem for the node and sets
 * the row's tag, click handlers, background states, icon, label and selection. The click handler
 * sends the tag back to a(View, Object), which may call the superclass's a(View, Object) and then
 * reports the item's node to the SideBarListener. The Theme in model is read on every bind, so
 * after setModel only rows bound later get the new colors.
 */
package com.bridelin.movilizer.client.android.ui.sidebar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.list.PathKey;

import java.util.Hashtable;

import pl.polidea.treeview.a;
import pl.polidea.treeview.i;
import pl.polidea.treeview.j;

public class SideBarAdapter extends a {
    private final String          logTag = SideBarAdapter.class.getSimpleName();
    /**
     * Maps node keys to their SideBarItem. bindView stores the same key as the row's tag, and
     * a(View, Object) uses that tag to find the item again on click.
     */
    private final Hashtable items;
    private final LayoutInflater  inflater;
    private final SideBarListener listener;
    /**
     * Right margin placed after each row's icon: 6 dp converted to pixels once, when the adapter
     * is built.
     */
    private final int             iconMargin;
    private Theme             model;
    
    public SideBarAdapter(Activity activity, Hashtable nodes, int inactivity, j state, SideBarListener listener, Theme model) {
        super(activity, state, 1);
        inflater = LayoutInflater.from(activity);
        this.model = model;
        items = nodes;
        this.listener = listener;
        iconMargin = (int) DensityUtils.dpToPx(6f, activity);
    }

    private LinearLayout bindView(View view, i treeNodeInfo) {
        @SuppressWarnings ("unchecked")
        Hashtable<PathKey, SideBarItem> itemsById = (Hashtable<PathKey, SideBarItem>) items;
        SideBarItem item = itemsById.get(treeNodeInfo.a());
        LinearLayout row = (LinearLayout) view;
        row.setTag(treeNodeInfo.a());
        row.setOnClickListener(new ItemClickListener(this));
        row.setOnLongClickListener(new ItemLongClickListener(this));

        int selectedColor = model.getColor6();

        GradientDrawable normalBackground = new GradientDrawable();
        normalBackground.setColor(Color.TRANSPARENT);

        GradientDrawable selectedBackground = new GradientDrawable();
        selectedBackground.setColor(ViewStyles.stripAlpha(selectedColor));

        // StateListDrawable uses the first state set that matches. A pressed row therefore shows
        // the transparent background even when it is selected. The empty catch-all set must stay
        // last, or it would hide the selected state.
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[] { android.R.attr.state_pressed }, normalBackground);
        sl.addState(new int[] { android.R.attr.state_selected }, selectedBackground);

        sl.addState(new int[] {}, normalBackground);
        view.setBackgroundDrawable(sl);

        ImageView icon = (ImageView) row.findViewById(R.id.SideBarItemIcon);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, iconMargin, 0);
        icon.setLayoutParams(lp);
        // Items without a bitmap fall back to the icondummy drawable. Because a(View, i) can bind
        // a view that was used before, one of the two branches must always set the image.
        if (item.getIcon() != null) {
            icon.setImageBitmap(item.getIcon());
        } else {
            icon.setImageResource(R.drawable.icondummy);
        }
        TextView label = (TextView) row.findViewById(R.id.SideBarItemText);
        label.setText(item.getText());
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        ViewStyles.styleTextDefault(label, new BytePair((byte) 0, (byte) 0), model);
        // Both branches are needed. A row bound again would otherwise keep the selection state of
        // the node it showed before.
        if (item.isSelected()) {
            if (DebugFlags.enabled) {
                Log.d(logTag, "SideBarItem is selected: " + item.getText());
            }
            view.setSelected(true);
        } else {
            view.setSelected(false);
        }
        return row;
    }

    @Override
    public final View a(View convertView, i treeNodeInfo) {
        return bindView(convertView, treeNodeInfo);
    }

    @Override
    public final View a(i treeNodeInfo) {
        return bindView((LinearLayout) inflater.inflate(R.layout.sidebar_icon_text_item, null), treeNodeInfo);
    }

    @Override
    public final void a(View v, Object id) {
        i nodeInfo = b().a((Long) id);
        // Only collapsed nodes with children are expanded here
        if (nodeInfo.b() && !nodeInfo.c()) {
            super.a(v, id);
        }
        // The item is looked up with the clicked row's tag, so the listener is told about the node
        // whether or not the branch above ran.
        SideBarItem item = ((Hashtable<PathKey, SideBarItem>) items).get(id);
        listener.onNodeClicked(item.getNode());
    }

    public final void setModel(Theme model) {
        this.model = model;
    }

    @Override
    public long getItemId(int position) {
        Long id = (Long) a(position);
        if (id == null) {
            return 0;
        }
        return id.longValue();
    }
}
