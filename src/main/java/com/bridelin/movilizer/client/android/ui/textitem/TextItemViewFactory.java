/*
 * Builds the views for Movelet screen items from a MultiRecord and arranges label and content
 * views into table rows. createTextItem reads all attributes of one record entry by index and
 * derives editability from the high bits of its type code. It then picks a widget class by the
 * remaining code and applies theme, alignment and a highlight background. layoutRow places a label
 * TextView and such a content view into a TableLayout, either stacked in two rows or side by side
 * with one of three width splits. createRow gives each new row equal top and bottom padding, which
 * layoutRow may override.
 */
package com.bridelin.movilizer.client.android.ui.textitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.checkbox.CheckboxItem;
import com.bridelin.movilizer.client.android.ui.commons.label.LabelTextView;
import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemDateTime;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemDropDown;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemEditText;
import com.bridelin.movilizer.client.android.ui.util.DateParser;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MultiRecord;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.util.DateTimeUtils;
import com.bridelin.util.StringUtils;

import java.util.Date;

/**
 * A {@code TextItemViewFactory} is used to create the views shown on a Movelet screen.
 */
public final class TextItemViewFactory {

    /**
     * Builds one unattached item view from the record entry at index; the caller adds it to a
     * parent. Type codes: 9 spacer, 11 checkbox, 6 drop-down, 65 to 67 date/time widget, 8 text
     * label, 12 image, and anything else an inflated edit text.
     */
    public static View createTextItem(final Context context, final ActivityHelper activityHelper, MultiRecord record,
            int index, ErrorListener errorListener) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        activityHelper.prepare();
        final BytePair style = record.getBytePair(index);
        final byte alignment = record.getByteAtIndex(index);
        final String hint = record.getHint(index);
        int typeCode = record.getNumberAt(index);

        // type codes above 0x7F mark a read-only item
        final boolean isEditable = (typeCode & ~0x7F) == 0;
        // Masking keeps only the low seven bits, so the same widget is built read-only. For
        // example, 0x86 (134) has bit 0x80 set, becomes 6 and yields a non-editable drop-down. Any
        // bit above the low seven, the sign bit included, counts as read-only.
        if (!isEditable) {
            typeCode = typeCode & 0x7F;
        }
        AnswerItem[] answers = record.getParts(index);
        byte cmdMode = record.getKindAt(index);
        String data = record.getStringAt(index);
        BytePair labelStyle = record.getPart(index);
        byte labelStyleMode = record.getByteAt(index);

        final int screenSize = activityHelper.getScreenSize();
        Bitmap backgroundImage = (Bitmap) record.getObjectAt(index);

        boolean highlighted = record.isEnabledAt(index);
        // Read-only items never get the highlight background, whatever the record says.
        if (!isEditable) {
            highlighted = false;
        }
        // Used as the highlight background color, with alpha stripped where set directly, and
        // passed to DrawableFactory.createBackground otherwise.
        final int colorIndex = record.getIntAt(index);
        Theme theme = record.getKey();
        PropertyAccessor accessor = record.getSpec();

        View item;
        // Each branch assigns item once; because the switch uses the masked code, editable and
        // read-only variants share a branch.
        switch (typeCode) {
        case 9:
        {
            final Spacer spacer = new Spacer(context, cmdMode, data, backgroundImage,
                    labelStyle, labelStyleMode, theme);
            item = spacer;
            // Spacers are made not focusable so focus navigation skips them.
            spacer.setFocusable(false);
            break;
        }
        case 11:
        {
            // checkText is true only when the hint equals "X" ignoring case; a null hint gives
            // false without calling equalsIgnoreCase.
            final boolean checkText = hint != null && hint.equalsIgnoreCase("X");
            final CheckboxItem container = new CheckboxItem(context, checkText, isEditable, accessor);
            item = container;
            if (highlighted) {
                container.getContainer().setBackgroundColor(ViewStyles.stripAlpha(colorIndex));
            }
            // Alignment 2 centers, 1 aligns right, and 0 or any other value aligns left, always
            // pinned to the top.
            switch (alignment) {
            case 2:
                container.setGravity(Gravity.TOP | Gravity.CENTER);
                break;
            case 1:
                container.setGravity(Gravity.TOP | Gravity.RIGHT);
                break;
            case 0:
                container.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
            default:
                container.setGravity(Gravity.TOP | Gravity.LEFT);
                break;
            }
            break;
        }
        case 6:
        {
            final TextItemDropDown editText = new TextItemDropDown(context, data, labelStyle, labelStyleMode, hint,
                    answers, isEditable, style, alignment, screenSize, theme);
            item = editText;
            editText.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, highlighted, colorIndex,
                    isEditable));
            ViewStyles.styleEditTextAligned(editText, style, alignment, theme);
            break;
        }
                case 65:
                case 66:
                case 67:
                {
            // The hint is parsed into the default date, with the type code and errorListener
            // handed to the parser.
            Date defaultDate = DateParser.parseDate(hint, typeCode, errorListener);
            // Unlike the other editors, the date/time widget also receives the activity helper and
            // the default time zone from DateTimeUtils.
            final TextItemDateTime editText = new TextItemDateTime(context, activityHelper, 
                        typeCode, defaultDate, DateTimeUtils.DEFAULT_TIME_ZONE,
                        isEditable, data, labelStyle, labelStyleMode, style, alignment, theme);
                    item = editText;
                    editText.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, highlighted,
                            colorIndex, isEditable));
                    ViewStyles.styleEditTextAligned(editText, style, alignment, theme);
            break;
                }
        case 8:
        {
            final LabelTextView labelView = new LabelTextView(context);
            item = labelView;
            ViewStyles.styleTextFromSettings(labelView, style, alignment, theme);

            // The label text comes from the hint; data is not used in this branch.
            labelView.setText(hint);
            // Unless cmdMode is 2, the label is at least 2.5 default text heights tall, e.g.
            // 40 px for a 16 px text size.
            if (cmdMode != 2) {
                labelView.setMinimumHeight((int) (2.5F * (new TextView(context)).getTextSize()));
            }
            if (highlighted) {
                labelView.setBackgroundColor(ViewStyles.stripAlpha(colorIndex));
            }
            break;
        }
        case 12:
        {
            final LinearLayout container = new LinearLayout(context);
            item = container;
            final ImageView imageView = new ImageView(context);
            container.addView(imageView);
            container.setFocusable(false);
            // Without a bitmap the container still holds an empty ImageView, so the item shows
            // nothing and cannot take focus.
            if (backgroundImage != null) {
                imageView.setImageBitmap(backgroundImage);
            }
            switch (alignment) {
            case 2:
                container.setGravity(Gravity.CENTER);
                break;
            case 1:
                container.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 0:
                container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            default:
                container.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            }
            break;
        }
        default:
        {
            // Inflated with a null parent, so the view is not attached here. initialize receives
            // type, editability, hint, style, alignment and theme, and no separate ViewStyles call
            // follows as in the drop-down and date/time branches.
            final TextItemEditText editText = (TextItemEditText) inflater
                    .inflate(R.layout.movelet_screens_textitem_edittext, null);
            item = editText;
            editText.initialize(context, activityHelper, typeCode, isEditable, hint, style, alignment, theme);
            editText.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, highlighted,
                    colorIndex, isEditable));
        }
        }
        return item;
    }

    /**
     * Applies the same padding above and below; layoutRow overrides it for the stacked layout.
     */
    private static TableRow createRow(final Context context, final int padding) {
        final TableRow row = new TableRow(context);
        row.setPadding(0, padding, 0, padding);
        return row;
    }

    /**
     * Layout a row containing two items
     * 
     * @param context
     *            the context the views are created in
     * @param padding
     *            the vertical padding of the rows
     * @param inset
     *            the margin around the second item
     * @param type
     *            the kind of layout to use
     * @param grid
     *            the table the rows are added to
     * @param firstItem
     *            the label of the row
     * @param secondItem
     *            the content of the row
     * @param itemType
     *            the type code of the content
     * @param itemEditable
     *            whether the content is editable
     * @param ratio
     *            the ratio of the row
     */
    public static void layoutRow(final Context context, final int padding, final int inset, final int type,
            final TableLayout grid, final TextView firstItem, final View secondItem,
            final int itemType, final boolean itemEditable, final int ratio) {
        // In the side-by-side layouts this wrapper holds the content view, so a left and bottom
        // margin of inset can be set on it.
        final LinearLayout layout = new LinearLayout(context);
        final TableRow row = createRow(context, padding);
        // Type 2 stacks the label over the content. Type 4 gives the label 75% of the width, 3
        // gives it 25%, and any other value splits evenly. Widths are 0 with weights, so shares
        // follow the weight ratio; for example, 7.5 against 2.5 is 75% to 25%.
        switch (type) {
        case 2:
            firstItem.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1.0F));
            secondItem.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1.0F));

            // The label row keeps only top padding so it sits directly above the content row.
            row.setPadding(0, padding, 0, 0);
            // An empty heading needs both itemType 8 and a TextView content whose text is blank;
            // its content row is then not added to the grid.
            final boolean emptyHeading = itemType == 8
                    && secondItem instanceof TextView
                    && StringUtils.isBlank(((TextView) secondItem).getText().toString());
            // A blank label adds no row, so a blank label together with an empty heading adds
            // nothing at all to grid.
            if (!StringUtils.isBlank(firstItem.getText().toString())) {
                row.addView(firstItem);
                grid.addView(row);
            }
            final TableRow contentRow = createRow(context, padding);
            // The content row has no top padding and twice the padding below; for example, padding
            // 4 leaves 8 pixels before the next row.
            contentRow.setPadding(0, 0, 0, padding * 2);
            contentRow.addView(secondItem);
            if (!emptyHeading) {
                grid.addView(contentRow);
            }
            break;
        case 4:
        {
            firstItem.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 7.5F));
            // The content view gets LinearLayout params because its parent is the wrapper, not the
            // row; the wrapper carries the TableRow weight.
            secondItem.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 2.5F));

            final TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT,
                    2.5F);
            // Margins apply on the left and bottom only, so inset separates the content from the
            // label and from the next row.
            params.setMargins(inset, 0, 0, inset);
            layout.setLayoutParams(params);
            layout.addView(secondItem);

            row.addView(firstItem);
            row.addView(layout);
            grid.addView(row);
            break;
        }
        case 3:
        {
            // Mirror of type 4: label weight 2.5 against content 7.5, so 25% to 75% of the row
            // width.
            firstItem.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 2.5F));
            secondItem.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 7.5F));

            final TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT,
                    7.5F);
            params.setMargins(inset, 0, 0, inset);
            layout.setLayoutParams(params);

            layout.addView(secondItem);

            row.addView(firstItem);
            row.addView(layout);
            grid.addView(row);
            break;
        }
        default:
        {
            // Equal weights of 1.0 give the label and the content half the row width each.
            firstItem.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT, 1.0F));
            secondItem.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

            final TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT,
                    1.0F);
            params.setMargins(inset, 0, 0, inset);
            layout.setLayoutParams(params);

            layout.addView(secondItem);

            row.addView(firstItem);
            row.addView(layout);
            grid.addView(row);
        }
        }
    }

}
