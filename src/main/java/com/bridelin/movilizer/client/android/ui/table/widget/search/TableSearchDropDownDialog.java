/*
 * Untitled dialog that shows a logo, a styled title and a selectable icon-and-text list for search
 * drop-downs. The constructor inflates the layout, fills the header and builds the list from the
 * theme's colors. It hands the list the selection listener, so picks go straight to that listener.
 * setItems empties the list before adding, so one dialog can be reused with new rows, as
 * TableSearchCheckBox does.
 */
package com.bridelin.movilizer.client.android.ui.table.widget.search;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.selection.IconTextListViewContainer;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

import java.util.ArrayList;

public final class TableSearchDropDownDialog extends Dialog {

    /**
     * Header text color, read once from resources; the list rows use the theme's text color
     * instead.
     */
    private final int textColor;
    private final IconTextListViewContainer listContainer;

    public TableSearchDropDownDialog(Context context, String title, BytePair aTitleFont, byte aTitleBehaviour,
            ArrayList aList, SelectionListener aListener, Theme aLogoStyle) {

        super(context, R.style.DialogThemeNoTitle);
        textColor = context.getResources().getColor(R.color.dialog_text);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View lview = inflater.inflate(R.layout.dropdown_dialog, null);

        setContentView(lview);
        setCancelable(true);

        ((ImageView) lview.findViewById(R.id.OptionDialogLogo)).setImageResource(R.drawable.textitem_dropdown);

        TextView titleView = (TextView) lview.findViewById(R.id.OptionDialogTitle);
        titleView.setText(title);
        ViewStyles.styleTextWithColor(titleView, aTitleFont, aTitleBehaviour, textColor);

        LinearLayout listParent = (LinearLayout) lview.findViewById(R.id.DropDownDialogContent);
        // List rows take color8 as background, color10 when selected and the theme's text color
        // for their labels.
        int backgroundColor = aLogoStyle.getColor8();
        int selectedBackgroundColor = aLogoStyle.getColor10();
        int textColorOfItems = aLogoStyle.getTextColor();
        // aListener receives the selection callbacks from the list rows.
        listContainer = new IconTextListViewContainer(getContext(), -1, backgroundColor, selectedBackgroundColor,
                textColorOfItems, aListener, R.layout.checkbox_search_dialog_icon_text_item);

        listParent.addView(listContainer);
        setItems(aList);
    }

    /**
     * Replaces rather than appends: the old rows are cleared first, so repeated calls never pile
     * up duplicates.
     */
    public final void setItems(final ArrayList aList) {
        listContainer.clear();
        listContainer.addItems(aList);
    }
}
