/*
 * Shows a read-only, three-state search filter as a text field whose left icon reflects the state,
 * and lets the user pick the state from a drop-down dialog. selectedIndex is the single source of
 * truth: 0 means no filter, 1 the unselected filter and 2 the selected filter. After each change
 * both updateFilterCode and updateDrawable must run, so that getFilterCode and the icon stay in
 * step. Clicks and gaining focus open the dialog, which reports back through onItemSelected; that
 * path also passes the chosen option's label to the optional ViewBinder.
 */
package com.bridelin.movilizer.client.android.ui.table.widget.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

import java.util.ArrayList;

public class TableSearchCheckBox extends EditText implements View.OnClickListener, View.OnFocusChangeListener, SelectionListener {

    /**
     * Search code handed out by getFilterCode; one of the three strings written by
     * updateFilterCode, kept in step with selectedIndex.
     */
    private String filterCode;
    /**
     * Created lazily on the first showDialog and then reused, with its rows replaced on each later
     * open.
     */
    private TableSearchDropDownDialog dropDownDialog;
    private ViewBinder valueChangeListener;
    private final StringMapper stringMapper;
    /**
     * Holds 0, 1 or 2; it indexes optionTexts and chooses both the filter code and the icon.
     */
    private int selectedIndex;
    private final Drawable checkedDrawable;
    private final Drawable uncheckedDrawable;
    private final Theme backgroundStyle;
    private final PropertyAccessor accessor;
    /**
     * Option labels by index: index 0 is empty so the no-filter state shows no text, while 1 and 2
     * come from stringMapper.
     */
    private String[] optionTexts;
    private BytePair valueType;
    private byte itemStyle;
    private String title;
    private BytePair dialogType;
    private byte dialogFlag;
    /**
     * Pixel width applied to the dialog window on every open.
     */
    private int dialogWidth;

    public TableSearchCheckBox(final Context context,
            final String aTitle, final BytePair aDialogType, final byte aDialogFlag,
            final String aFilterCode, final BytePair aValueType, final byte aItemStyle, final int aPixelWidth,
            final Theme aBackgroundStyle, final PropertyAccessor anAccessor, final StringMapper aStringMapper) {

        super(context);

        selectedIndex = -1;
        filterCode = "CODE_CHKBOX_NOFILTER";

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);

        stringMapper = aStringMapper;

        checkedDrawable = context.getResources().getDrawable(R.drawable.textitem_checkbox_selected);
        uncheckedDrawable = context.getResources().getDrawable(R.drawable.textitem_checkbox_unselected);

        // Removing the key listener and the cursor keeps the field read-only, so the state can
        // only change through the dialog or reset.
        setKeyListener(null);
        setCursorVisible(false);
        setClickable(true);
        setCompoundDrawablePadding((int) DensityUtils.dpToPx(3.0F, context));
        setFocusable(true);
        setOnFocusChangeListener(this);
        setBackgroundDrawable(DrawableFactory.createBackground(context, aBackgroundStyle, false, -1, true));
        backgroundStyle = aBackgroundStyle;
        accessor = anAccessor;
        setOnClickListener(this);

        valueType = aValueType;
        itemStyle = aItemStyle;
        title = aTitle;
        dialogType = aDialogType;
        dialogFlag = aDialogFlag;

        ViewStyles.styleEditTextAligned(this, aValueType, aItemStyle, backgroundStyle);

        dialogWidth = aPixelWidth;

        if (dropDownDialog != null && dropDownDialog.isShowing()) {
            dropDownDialog.cancel();
        }

        optionTexts = new String[3];

        optionTexts[0] = "";
        optionTexts[1] = stringMapper.localize("search-not-selected");
        optionTexts[2] = stringMapper.localize("search-selected");

        // Maps the incoming code back to an index, with null or any other string falling to 0; for
        // example "X" gives index 2, filter code "X" and the checked icon, while null gives no
        // filter and no icon.
        if (StringUtils.equalsNullSafe(aFilterCode, "CODE_CHKBOX_UNSELECTED")) {
            selectedIndex = 1;
        } else if (StringUtils.equalsNullSafe(aFilterCode, "X")) {
            selectedIndex = 2;
        } else {
            selectedIndex = 0;
        }

        // Both updates run here because the constructor sets selectedIndex directly instead of
        // going through reset or onItemSelected.
        updateFilterCode();
        updateDrawable();
    }

    /**
     * An index outside 0 to 2 matches no case and leaves filterCode unchanged.
     */
    private void updateFilterCode() {

        switch (selectedIndex) {
        case 0:
            filterCode = "CODE_CHKBOX_NOFILTER";
            break;
        case 1:
            filterCode = "CODE_CHKBOX_UNSELECTED";
            break;
        case 2:
            filterCode = "X";
            break;
        }
    }

    /**
     * State 0 clears all compound drawables; states 1 and 2 put the unchecked or checked image on
     * the left, sized to its intrinsic bounds.
     */
    private void updateDrawable() {

        switch (selectedIndex) {
        case 0:
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            break;
        case 1:
            setCompoundDrawablesWithIntrinsicBounds(uncheckedDrawable, null, null, null);
            break;
        case 2:
            setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, null, null, null);
            break;
        }
    }

    private void showDialog() {

        // Rebuilt on every open; each row gets its index i both as its first argument and as its
        // Integer value, so row position matches selectedIndex.
        ArrayList<SelectionItem2> items2 = new ArrayList<SelectionItem2>();

        for (int i = 0; i < optionTexts.length; i++) {
            switch (i) {
            case 0:
                // Row 0 has no bitmap; row 1 takes accessor.getBitmap(false) and row 2
                // accessor.getDefaultBitmap().
                items2.add(new SelectionItem2(i, optionTexts[i], null, null, new Integer(0), null, valueType, itemStyle));
                break;
            case 1:
                items2.add(new SelectionItem2(i, optionTexts[i], null, null, new Integer(1),
                        (Bitmap) accessor.getBitmap(false), valueType, itemStyle));
                break;
            case 2:
                items2.add(new SelectionItem2(i, optionTexts[i], null, null, new Integer(2),
                        (Bitmap) accessor.getDefaultBitmap(), valueType, itemStyle));
                break;
            }
        }

        // The first open builds the dialog with the title, style and this as selection listener;
        // later opens only swap in the new rows, and both paths reapply dialogWidth with
        // wrap-content height.
        if (dropDownDialog == null) {
            dropDownDialog = new TableSearchDropDownDialog(getContext(), title, dialogType, dialogFlag, items2, this, backgroundStyle);
            dropDownDialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            dropDownDialog.setCancelable(true);
        } else {
            dropDownDialog.setItems(items2);
            dropDownDialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        if (dropDownDialog != null) {
            dropDownDialog.show();
        }
    }

    /**
     * Returns to the no-filter state without notifying valueChangeListener and without touching
     * the dialog.
     */
    public final void reset() {
        selectedIndex = 0;
        updateFilterCode();
        updateDrawable();
    }

    @Override
    public final void onItemSelected(final int theSelectionCode, final Object theCookie) {
        // The dialog is dismissed before the state changes; theSelectionCode must be 0, 1 or 2,
        // since it also indexes optionTexts below.
        dropDownDialog.dismiss();

        selectedIndex = theSelectionCode;
        updateFilterCode();
        updateDrawable();

        if (valueChangeListener != null) {
            // The listener receives the option label, not the filter code, so choosing no filter
            // passes an empty string.
            valueChangeListener.bind(this, optionTexts[theSelectionCode]);
        }
    }

    public final String getFilterCode() {
        return filterCode;
    }

    /**
     * Only dismisses a dialog that exists and is showing, so calling it before the first open does
     * nothing.
     */
    public final void dismissDialog() {
        if (dropDownDialog != null && dropDownDialog.isShowing()) {
            dropDownDialog.dismiss();
        }
    }

    @Override
    public void onClick(final View v) {
        showDialog();
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {

        // Gaining focus opens the dialog at once and restores the click listener; losing focus
        // removes it, so clicks only open the dialog while the field holds focus.
        if (hasFocus) {
            showDialog();
            setOnClickListener(this);
        } else {
            setOnClickListener(null);
        }
    }

    public void setValueChangeListener(final ViewBinder aValueChangeListener) {
        this.valueChangeListener = aValueChangeListener;
    }
}
