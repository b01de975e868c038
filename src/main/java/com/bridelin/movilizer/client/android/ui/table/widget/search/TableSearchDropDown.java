/*
 * Drop-down search field that reuses TextItemDropDown and adds change notification plus a way to
 * clear the selection. It passes true to the superclass for the drop-down-on-click flag, and after
 * each selection it forwards the selected entry of items to the optional ViewBinder.
 */
package com.bridelin.movilizer.client.android.ui.table.widget.search;

import android.content.Context;

import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemDropDown;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.model.AnswerItem;

public class TableSearchDropDown extends TextItemDropDown {

    private ViewBinder valueChangeListener;

    public TableSearchDropDown(final Context context, final String aTitle, final BytePair aDialogType, final byte aDialogFlag,
            final String aValueText, final AnswerItem[] theItems, final boolean aDropDownOnClickFlag,
            final BytePair aValueType, final byte aValueTypeInfo,
            final int aPixelWidth, final Theme aBackgroundStyle) {

        super(context, aTitle, aDialogType, aDialogFlag, aValueText, theItems, true, aValueType, aValueTypeInfo, aPixelWidth,
                aBackgroundStyle);
    }

    @Override
    public final void onItemSelected(final int theItemId, final Object theCookie) {
        // The superclass handles the selection first; theItemId must be a valid index into items,
        // which is read afterwards.
        super.onItemSelected(theItemId, theCookie);

        if (valueChangeListener != null) {
            valueChangeListener.bind(this, items[theItemId]);
        }
    }

    /**
     * Clears to no selection (index -1) and empty text without notifying the listener.
     */
    public final void resetSelection() {
        selectedIndex = -1;
        setText("");
    }

    public void setValueChangeListener(final ViewBinder aValueChangeListener) {
        this.valueChangeListener = aValueChangeListener;
    }
}
