/*
 * Builds Android views for table cells and text items from the cell description that a
 * MutableRecord holds at a row and column, and reads typed values back out of those views as
 * strings. The low seven bits of the record's diff value pick the widget kind, and any higher bit
 * makes the cell read-only. createCell builds fresh table views. updateCell reuses a given view
 * when its stored constraint tag matches the new kind. Both write the view tags through
 * tagCellIndex and tagCellState that updateCell later reads. createTextItem builds the non-table
 * widgets without tags, and getCellValue converts a view back to a string by the same constraint.
 */
package com.bridelin.movilizer.client.android.ui.table;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DateParser;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.InputValidator;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.checkbox.CheckboxItem;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;
import com.bridelin.movilizer.client.android.ui.commons.dropdown.DropDownEditText;
import com.bridelin.movilizer.client.android.ui.commons.label.LabelTextView;
import com.bridelin.movilizer.client.android.ui.commons.spacer.Spacer;
import com.bridelin.movilizer.client.android.ui.table.widget.TableCheckboxItem;
import com.bridelin.movilizer.client.android.ui.table.widget.TableDateTime;
import com.bridelin.movilizer.client.android.ui.table.widget.TableDropDown;
import com.bridelin.movilizer.client.android.ui.table.widget.TableEditText;
import com.bridelin.movilizer.client.android.ui.table.widget.TableLabelTextView;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemDateTime;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemDropDown;
import com.bridelin.movilizer.client.android.ui.textitem.widget.TextItemEditText;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.MutableRecord;
import com.bridelin.movilizer.client.layout.grid.PositionException;
import com.bridelin.util.DateTimeUtils;
import com.bridelin.util.StringUtils;

import java.util.Date;

/**
 * Utility class to support creation of UI field/cell elements for Table-like views
 * 
 */
public final class TableCellViewFactory {

    /**
     * Builds a new table cell view for (row, col). The widget kind comes from the masked
     * constraint, the shown text from the list view, and alignment, theme, highlight and ranges
     * from the record. On success the view carries a coordinate tag and state tags; a
     * PositionException yields an empty, unfocusable label instead.
     */
    public static View createCell(final Context context, 
    							  final ActivityHelper activityHelper, 
    							  final TableListView listView, 
    							  final MutableRecord record,
    			                  final int row,
    			                  final int col,
    			                  final ErrorListener errorListener) {

    	View    cell        = null;
        int     constraint;
    	
        try {
            LayoutInflater inflater  = LayoutInflater.from(context);

            BytePair     holder = record.getHolderAt(row, col);
            byte         flag   = record.getFlagAt  (row, col);
            // Only the displayed value comes from the list view; every layout and range attribute
            // below is read from the record.
            String initialValue = listView.getValueAt(row, col);
            constraint          = record.getDiffAt(row, col);

            // bits above 0x7f mark a read-only cell
            boolean editable = ((constraint & ~0x7f) == 0);

            if (!editable) {
                // Stripping the read-only bits leaves the widget kind, so 0x88 becomes 8 (a label)
                // and 0xC1 becomes 65 (the date/time widget).
                constraint = constraint & 0x7f;
            }

            // A PositionException from any of these record lookups skips the whole switch and ends
            // in the empty-cell fallback at the catch.
            final AnswerItem[] subRanges = record.getSubRanges (row, col);
            final byte cmdMode           = record.getCodeAtPair(row, col);
            final String displayFormat   = record.getPairText  (row, col);
            final BytePair      range    = record.getZoneAt    (row, col);
            final byte emptyTextRange    = record.getEdgeAt    (row, col);
            final int    screenSize      = activityHelper.getScreenSize();
            // The cast means the object stored for this cell must be a Bitmap or null, or a
            // ClassCastException escapes this method, since only PositionException is caught.
            final Bitmap imageBitmap     = (Bitmap)record.getObjectAt(row, col);

            // whether the cell is highlighted
            boolean isCellPairValid = record.isPairValid(row, col);

            // if the cell is readOnly, it should never receive a focus highlighting, therefore, always set it to false
            if (!editable) {
                isCellPairValid = false;
            }

            final int cellColor = record.getPairIndex(row, col);

            final Theme theme = record.getKey();
            
            PropertyAccessor accessor = record.getSpec();

            // The default label comes before other cases but is taken only when no case label
            // matches. It ends with break, so it never falls into case 11.
            switch (constraint) {

                case 8 :
                    final TableLabelTextView labelView = new TableLabelTextView(context);
                    ViewStyles.styleTextFromSettings(labelView, holder, flag, theme);
                    labelView.setText(initialValue);

                    // Without highlighting the label keeps the background set by the styling call,
                    // so only highlighted cells get the cell color.
                    if (isCellPairValid) {
                    	labelView.setBackgroundColor(ViewStyles.stripAlpha(cellColor));
                    }
                    cell = labelView;
                    break;

                default :
                    // Every constraint without its own case, such as 0 to 5 and 7, becomes an edit
                    // text inflated from the table layout with no parent. initialize applies the
                    // constraint, editability, value and styling.
                    final TableEditText editText  = (TableEditText) inflater.inflate(R.layout.movelet_screens_table_edittext, null);
                    editText.initialize(context, activityHelper, constraint, editable, initialValue, holder, flag, theme);
                    // The background drawable reflects both highlight and editability, so
                    // read-only fields differ visually from editable ones.
                    editText.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                    cell = editText;
                    break;

                case 11 :
                	// The checkbox starts checked only for "X" in any case. A null, empty or other
                	// value leaves it unchecked, matching the "X"/"" strings getCellValue
                	// produces.
                	final boolean initialState = ((initialValue != null) && initialValue.equalsIgnoreCase("X"));
                	TableCheckboxItem cb = new TableCheckboxItem(context, initialState, editable, accessor);
                	cell = cb;
                    if(isCellPairValid) {
                    	// The highlight goes on the checkbox's container rather than on the
                    	// checkbox view itself.
                    	cb.getContainer().setBackgroundColor(ViewStyles.stripAlpha(cellColor));
                    }
                    // The alignment flag maps 0 to left, 1 to right and 2 to centre, each
                    // vertically centred. Any other flag falls back to left.
                    switch(flag) {
                    case (byte)0 : cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ; break;
                    case (byte)1 : cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT) ; break;
                    case (byte)2 : cb.setGravity(Gravity.CENTER) ; break;
                    default : cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ;
                    };
                    break;

                case 12 :
                    final LinearLayout layout = new LinearLayout(context);
                    final ImageView imageView = new ImageView(context);
                    layout.addView(imageView);
                    layout.setFocusable(false);
                    cell = layout;

                    // With no bitmap stored the image view stays empty, but the layout is still
                    // returned so the cell keeps its place.
                    if (imageBitmap != null) {
                        imageView.setImageBitmap(imageBitmap);
                    }
                    switch(flag) {
                    case (byte)0 : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ; break;
                    case (byte)1 : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT) ; break;
                    case (byte)2 : layout.setGravity(Gravity.CENTER) ; break;
                    default : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ;
                    };
                    break;

                case 9 :
                    // Spacers are built from the record's code, text, bitmap and range data only.
                    // They take no initial value and cannot be focused.
                    final Spacer spacer = new Spacer(context, cmdMode, displayFormat, imageBitmap, range, emptyTextRange, theme);
                    spacer.setFocusable(false);
                    cell      = spacer;
                    break;

                case 6 :
                	// The dropdown gets the selectable items from subRanges together with the
                	// current value and the screen size.
                	TableDropDown box = new TableDropDown(context, displayFormat, range, emptyTextRange, initialValue, subRanges, editable, holder, 
                        flag, screenSize, theme);
                	cell = box;
                    box.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                    break;

                case 65 :
                case 66 :
                case 67 :
                    // The string value is parsed by constraint; parse problems are handed to
                    // errorListener rather than thrown here.
                    final Date date = DateParser.parseDate(initialValue, constraint, errorListener);
                    final TableDateTime dateTime = new TableDateTime(context, activityHelper, constraint, date, DateTimeUtils.DEFAULT_TIME_ZONE, editable, 
                        displayFormat, range, emptyTextRange, holder, flag, theme);
                    cell = dateTime;
                    dateTime.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                    // Alignment styling is applied after the background is set.
                    ViewStyles.styleEditTextAligned(dateTime, holder, flag, theme);
                    break;
            }

            // Every view built in the try block gets both the coordinate tag and the state tags.
            // updateCell later relies on the constraint, highlight and read-only tags written
            // here.
            TableCellViewFactory.tagCellIndex(cell, row, col);
            // Validity is judged on the initial value under the masked constraint, so a read-only
            // cell's validity uses its widget kind, not the raw diff value.
            TableCellViewFactory.tagCellState(cell, isCellPairValid, editable, InputValidator.isValid(initialValue, constraint, editable), constraint);

        // add horizontal padding to text views
        if (cell instanceof TextView) {
        	// Only views that are TextViews get 5 dp of left and right padding, converted to
        	// pixels for the device density. Top and bottom padding are left as they were.
        	int paddingPixel = (int) DensityUtils.dpToPx(5.0F, context);
        	TextView tv = (TextView) cell;
        	tv.setPadding(paddingPixel, tv.getPaddingTop(), paddingPixel, tv.getPaddingBottom());
        }
            

        }
        catch (final PositionException excp) {

            // Fallback for cells the record cannot describe: an empty, unfocusable label that
            // still carries its coordinate. It gets no state tags.
            final TableLabelTextView labelView = new TableLabelTextView(context);
            cell = labelView;
            labelView.setText("");
            labelView.setFocusable(false);
            // The empty-cell tag lets other code tell this placeholder apart from a real label.
            labelView.setTag(R.id.tag_empty_cell, Boolean.valueOf(true));
            TableCellViewFactory.tagCellIndex(labelView, row, col);
        }
        return cell;
     }

    /**
     * Builds the text-item (non-table) variant of a field. The value is passed in instead of read
     * from a list view. It sets no coordinate or state tags and adds no padding. A
     * PositionException reaches the caller instead of producing an empty placeholder.
     */
    public static View createTextItem(final Context context,
            final ActivityHelper activityHelper,
            final String initialValue,
            final MutableRecord record,
            final int row,
            final int col,
            final ErrorListener errorListener) throws PositionException {

        View    cell        = null;
        int     constraint;
    
        try {
            // The activity helper is prepared before any record lookup or widget creation.
            activityHelper.prepare();
            LayoutInflater inflater  = LayoutInflater.from(context);
    
            BytePair     holder = record.getHolderAt(row, col);
            byte         flag   = record.getFlagAt  (row, col);
            
            constraint          = record.getDiffAt(row, col);
    
            // bits above 0x7f mark a read-only cell
            boolean editable = ((constraint & ~0x7f) == 0);
    
            if (!editable) {
                constraint = constraint & 0x7f;
            }
    
            final AnswerItem[] subRanges = record.getSubRanges (row, col);
            final byte cmdMode           = record.getCodeAtPair(row, col);
            final String displayFormat   = record.getPairText  (row, col);
            final BytePair      range    = record.getZoneAt    (row, col);
            final byte emptyTextRange    = record.getEdgeAt    (row, col);
            final int    screenSize      = activityHelper.getScreenSize();
            final Bitmap imageBitmap     = (Bitmap)record.getObjectAt(row, col);
    
            // whether the cell is highlighted
            boolean isCellPairValid = record.isPairValid(row, col);
    
            // if the cell is readOnly, it should never receive a focus highlighting, therefore, always set it to false
            if (!editable) {
                isCellPairValid = false;
            }
    
            final int cellColor = record.getPairIndex(row, col);
    
            final Theme theme = record.getKey();
            
            PropertyAccessor accessor = record.getSpec();
    
            switch (constraint) {
    
                case 8 :
                	final LabelTextView labelView = new LabelTextView(context);
                    cell = labelView;
                    ViewStyles.styleTextFromSettings(labelView, holder, flag, theme);
                    labelView.setText(initialValue);
                    // Unless the code byte is 2, the label gets a minimum height of 2.5 times a
                    // plain TextView's default text size; for example, 14 px text gives a 35 px
                    // minimum.
                    if (cmdMode != 2) {
                        TextView tv = new TextView(context);
                        float fontSize = tv.getTextSize();
                        int height = (int) (fontSize * 2.5f);
                        labelView.setMinimumHeight(height);
                    }

                    if (isCellPairValid) {
                        labelView.setBackgroundColor(ViewStyles.stripAlpha(cellColor));
                    }
                    break;
    
                default :
                    final TextItemEditText editText  = (TextItemEditText) inflater.inflate(R.layout.movelet_screens_textitem_edittext, null);
                    cell = editText;
                    editText.initialize(context, activityHelper, constraint, editable, initialValue, holder, flag, theme);
                    editText.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));

                    break;
    
                case 11 :
                    final boolean initialState = ((initialValue != null) && initialValue.equalsIgnoreCase("X"));
                    final CheckboxItem cb = new CheckboxItem(context, initialState, editable, accessor);
                    cell = cb;
                    if(isCellPairValid) {
                        cb.getContainer().setBackgroundColor(ViewStyles.stripAlpha(cellColor));
                    }
                    switch(flag) {
                    // Unlike table cells, text-item checkboxes are aligned to the top, with the
                    // flag choosing left, right or horizontal centre.
                    case (byte)0 : cb.setGravity(Gravity.TOP | Gravity.LEFT) ; break;
                    case (byte)1 : cb.setGravity(Gravity.TOP | Gravity.RIGHT) ; break;
                    case (byte)2 : cb.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL) ; break;
                    default : cb.setGravity(Gravity.TOP | Gravity.LEFT) ;
                    };
                    break;
    
                case 12 :
                    final LinearLayout layout = new LinearLayout(context);
                    cell = layout;
                    final ImageView imageView = new ImageView(context);
                    layout.addView(imageView);
                    layout.setFocusable(false);

                    if (imageBitmap != null) {
                        imageView.setImageBitmap(imageBitmap);
                    }
                    switch(flag) {
                    case (byte)0 : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ; break;
                    case (byte)1 : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT) ; break;
                    case (byte)2 : layout.setGravity(Gravity.CENTER) ; break;
                    default : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ;
                    };
                    break;
    
                case 9 :
                    final Spacer spacer = new Spacer(context, cmdMode, displayFormat, imageBitmap, range, emptyTextRange, theme);
                    spacer.setFocusable(false);
                    cell      = spacer;
                    break;
    
                case 6 :
                    final TextItemDropDown box = new TextItemDropDown(context, displayFormat, range, emptyTextRange, initialValue, subRanges, editable, holder, 
                        flag, screenSize, theme);
                    cell = box;
                    box.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                    break;
    
                case 65 :
                case 66 :
                case 67 :
                    final Date date = DateParser.parseDate(initialValue, constraint, errorListener);
                    final TextItemDateTime dateTime = new TextItemDateTime(context, activityHelper, constraint, date, DateTimeUtils.DEFAULT_TIME_ZONE, editable, 
                        displayFormat, range, emptyTextRange, holder, flag, theme);
                    cell = dateTime;
                    dateTime.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                    ViewStyles.styleEditTextAligned(dateTime, holder, flag, theme);
                    break;
            }
            // The view is returned untagged, so it is not meant to be passed to updateCell.
            return cell;
        } catch (PositionException ex) {
            // The exception is rethrown unchanged, so the caller decides how to handle an
            // undescribed position.
            throw ex;
        }
     }
   
    /**
     * Rebinds a cell view to the record data at (row, col). The old view is reused when its stored
     * constraint tag belongs to the same widget kind as the new constraint; otherwise a fresh view
     * replaces it. Backgrounds are rebuilt only when reuse, highlight or read-only state requires
     * it. Tags are rewritten afterwards, and the possibly new view is returned.
     */
    public static View updateCell(View cell, final Context context, 
                                  final ActivityHelper activityHelper, 
                                  final TableListView listView, 
                                  final MutableRecord record,
                                  final int row,
                                  final int col,
                                  final ErrorListener errorListener) {
        
        int     constraint;

        // Reads the widget kind the view was last built for. The view must already carry the
        // constraint tag, which tagCellState writes; unboxing a missing tag throws.
        int tag = (Integer)cell.getTag(R.id.tag_constraint);

        try {
            LayoutInflater inflater  = LayoutInflater.from(context);

            BytePair     holder = record.getHolderAt(row, col);
            byte         flag   = record.getFlagAt  (row, col);
            final String initialValue = listView.getValueAt(row, col);
            constraint          = record.getDiffAt(row, col);

            // bits above 0x7f mark a read-only cell
            boolean editable = ((constraint & ~0x7f) == 0);

            if (!editable) {
                constraint = constraint & 0x7f;
            }

            final AnswerItem[] subRanges = record.getSubRanges (row, col);
            final byte cmdMode           = record.getCodeAtPair(row, col);
            final String displayFormat   = record.getPairText  (row, col);
            final BytePair      range    = record.getZoneAt    (row, col);
            final byte emptyTextRange    = record.getEdgeAt    (row, col);
            final int    screenSize      = activityHelper.getScreenSize();
            final Bitmap imageBitmap     = (Bitmap)record.getObjectAt(row, col);

            // whether the cell is highlighted
            boolean isCellPairValid = record.isPairValid(row, col);

            // if the cell is readOnly, it should never receive a focus highlighting, therefore, always set it to false
            if (!editable) {
                isCellPairValid = false;
            }

            // whether the old view is reused
            boolean reused = false;
            Boolean wasPairValid = false;
            Boolean wasReadOnly = false;

            final int cellColor = record.getPairIndex(row, col);

            final Theme theme = record.getKey();
            
            PropertyAccessor accessor = record.getSpec();

            switch (constraint) {

                case 8 :
                    final TableLabelTextView labelView;
                    
                    wasPairValid = false;
                    
                    // is old view reusable?
                    if ((cell != null) && (tag == 8)) {
                        labelView = (TableLabelTextView) cell;
                        wasPairValid = (Boolean)cell.getTag(R.id.tag_highlighted_item);
                    } else {
                        labelView = new TableLabelTextView(context);
                        cell = labelView;
                    }
                    ViewStyles.styleTextFromSettings(labelView, holder, flag, theme);
                    labelView.setText(initialValue);

                    // The condition holds whenever the cell is now highlighted, so highlighted
                    // labels always get the cell color. A reused label that is no longer
                    // highlighted only has its text styling reapplied.
                    if ((!wasPairValid && isCellPairValid) || isCellPairValid) {
                        labelView.setBackgroundColor(ViewStyles.stripAlpha(cellColor));
                    }
                    break;

                default :
                final TableEditText editText;
                
                wasPairValid = false;
                wasReadOnly = false;
                
                // is old view reusable?
                if ((cell != null) && ((tag == 4) 
                        || (tag == 3) || (tag == 2) || (tag == 5) || (tag == 1)
                        || (tag == 7) || (tag == 0))) {
                    editText = (TableEditText) cell;
                    wasPairValid = (Boolean)cell.getTag(R.id.tag_highlighted_item);
                    wasReadOnly = (Boolean)cell.getTag(R.id.tag_editfield_readonly);
                    reused = true;
                } else {
                    editText = (TableEditText) inflater.inflate(R.layout.movelet_screens_table_edittext, null);
                    cell = editText;                    
                }
                // initialize runs on both new and reused edit texts, so constraint, editability
                // and value are always reapplied.
                editText.initialize(context, activityHelper, constraint, editable, initialValue, holder, flag, theme);
                // The background is skipped only for a reused view that was not highlighted, is
                // not highlighted now, and has unchanged read-only state. For example, a reused
                // editable, unhighlighted field that stays that way keeps its drawable, while one
                // whose tag says read-only but is now editable is redrawn.
                if (!reused || wasPairValid || (!wasPairValid && isCellPairValid) || (wasPairValid && !isCellPairValid) || (!wasReadOnly && !editable) || (wasReadOnly && editable)) {
                    editText.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                }
                break;

            case 11 :
                final TableCheckboxItem cb;
                final boolean initialState = ((initialValue != null) && initialValue.equalsIgnoreCase("X"));
                // is old view reusable?
                if ((cell != null) && tag == 11) {
                    cb = (TableCheckboxItem) cell;
                    // A reused checkbox gets only the new checked state and editability; the
                    // accessor it was built with stays.
                    cb.applyState(initialState, editable);
                } else {
                    // A new checkbox is assigned to cell only after gravity is set, at the end of
                    // this case.
                    cb = new TableCheckboxItem(context, initialState, editable, accessor);
                }
                if(isCellPairValid) {
                    cb.getContainer().setBackgroundColor(ViewStyles.stripAlpha(cellColor));
                }
                switch(flag) {
                case (byte)0 : cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ; break;
                case (byte)1 : cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT) ; break;
                case (byte)2 : cb.setGravity(Gravity.CENTER) ; break;
                default : cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ;
                };
                cell = cb;
                break;

            case 12 :
                final LinearLayout layout;
                final ImageView imageView;
                // is old view reusable?
                if ((cell != null) && tag == 12) {
                    layout = (LinearLayout) cell;
                    imageView = (ImageView)layout.getChildAt(0);
                } else {
                    layout = new LinearLayout(context);
                    cell = layout;
                    imageView = new ImageView(context);
                    layout.addView(imageView);
                }
                // This runs on reused views too, so a cell that now has no bitmap does not keep
                // the previous cell's picture.
                imageView.setImageBitmap(imageBitmap);
                layout.setFocusable(false);
                switch(flag) {
                case (byte)0 : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ; break;
                case (byte)1 : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT) ; break;
                case (byte)2 : layout.setGravity(Gravity.CENTER) ; break;
                default : layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT) ;
                };
                break;

            case 9 :
            	Spacer spacer;
            	// A reused spacer is left as built; none of the new record values are applied to
            	// it, only focusability.
            	if ((cell != null) && tag == 9) {
            		spacer = (Spacer) cell;
        		} else {
        			spacer = new Spacer(context, cmdMode, displayFormat, imageBitmap, range, emptyTextRange, theme);
        			cell = spacer;
        		}
        		spacer.setFocusable(false);
                break;

            case 6 :
                TableDropDown box;
                // is old view reusable?
                wasPairValid = false;
                wasReadOnly = false;
                
                if ((cell != null) && tag == 6) {
                    box = (TableDropDown) cell;
                    // A reused dropdown is reconfigured with the new items, value, range and
                    // alignment. Its theme stays as built.
                    box.configure(displayFormat, range, emptyTextRange, initialValue, subRanges, editable, holder, 
                        flag, screenSize);
                    wasPairValid = (Boolean)cell.getTag(R.id.tag_highlighted_item);
                    wasReadOnly = (Boolean)cell.getTag(R.id.tag_editfield_readonly);
                    reused = true;
                } else {
                    box = new TableDropDown(context, displayFormat, range, emptyTextRange, initialValue, subRanges, editable, holder, 
                    flag, screenSize, theme);
                    cell = box;
                }
                
                 // Same redraw rule as the edit text: skipped only when reused, unhighlighted
                 // before and now, and the read-only state is unchanged.
                 if (!reused || wasPairValid || (!wasPairValid && isCellPairValid) || (wasPairValid && !isCellPairValid) || (!wasReadOnly && !editable) || (wasReadOnly && editable)) {
                      box.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                 }
                break;

            case 65 :
            case 66 :
            case 67 :
                final TableDateTime dateTime;
                final Date date = DateParser.parseDate(initialValue, constraint, errorListener);
                
                // is old view reusable?
                wasPairValid = false;
                wasReadOnly = false;
                // Constraints 65, 66 and 67 all use TableDateTime, so a view built for any of them
                // is reused for any other. Only the date and layout values are reset here.
                if ((cell != null) && ((tag == 65) || (tag == 67) || (tag == 66))) {
                    dateTime = (TableDateTime) cell;
                    dateTime.setValue(date, displayFormat, range, emptyTextRange, holder, flag);
                    wasPairValid = (Boolean)cell.getTag(R.id.tag_highlighted_item);
                    wasReadOnly = (Boolean)cell.getTag(R.id.tag_editfield_readonly);
                    reused = true;
                } else {
                    dateTime = new TableDateTime(context, activityHelper, constraint, date, DateTimeUtils.DEFAULT_TIME_ZONE, editable, 
                            displayFormat, range, emptyTextRange, holder, flag, theme);
                    cell = dateTime;
                }
                // Redraw rule as above: skipped only for a reused, unhighlighted view whose
                // highlight and read-only state are both unchanged.
                if (!reused || wasPairValid || (wasPairValid && !isCellPairValid) || (!wasPairValid && isCellPairValid) || (wasReadOnly && editable) || (!wasReadOnly && !editable)) {
                    dateTime.setBackgroundDrawable(DrawableFactory.createBackground(context, theme, isCellPairValid, cellColor, editable));
                }

                ViewStyles.styleEditTextAligned(dateTime, holder, flag, theme);
                break;

            }

            // Tags are rewritten after every rebind, so the next updateCell sees the current
            // constraint, highlight and read-only state.
            TableCellViewFactory.tagCellIndex(cell, row, col);
            TableCellViewFactory.tagCellState(cell, isCellPairValid, editable, InputValidator.isValid(initialValue, constraint, editable), constraint);
            
            // add horizontal padding to text views
            if (cell instanceof TextView) {
                int paddingPixel = (int) DensityUtils.dpToPx(5.0F, context);
            	TextView tv = (TextView) cell;
            	tv.setPadding(paddingPixel, tv.getPaddingTop(), paddingPixel, tv.getPaddingBottom());
            }
        }
        catch (final PositionException excp) {

            // Same empty placeholder as in createCell; it carries no constraint tag.
            final TableLabelTextView labelView = new TableLabelTextView(context);
            cell = labelView;
            labelView.setText("");
            labelView.setFocusable(false);
            labelView.setTag(R.id.tag_empty_cell, Boolean.valueOf(true));
            TableCellViewFactory.tagCellIndex(labelView, row, col);
        }
        return cell;

    }
    
    /**
     * Converts a cell view back to the string the record expects, choosing the conversion by the
     * masked constraint. A null view falls back to the record's range text. A constraint with no
     * case gives null. The view's class must match the constraint, or the cast fails.
     */
    public static String getCellValue (MutableRecord cellDescriptorInfo, View cellViewObject, int rowIndex, int colIndex) {
        String cellValue = null;

        try {
            int fieldType = cellDescriptorInfo.getDiffAt(rowIndex, colIndex);
            // Masking only when high bits are set gives the same result as always masking;
            // read-only cells map to their widget kind, for example 0x88 to 8.
            if ((fieldType & ~0x7f) != 0) {
                fieldType &= 0x7f;
            }
            int clickedSelectedDrop;

            if (cellViewObject == null) {
                // With no view, the value comes straight from the record instead of from user
                // input.
                cellValue=cellDescriptorInfo.getRangeText(rowIndex, colIndex);
            } else {
                switch (fieldType) {

                case 0:
                case 1:
                case 3:
                case 4:
                    EditText trimmedEditText = (EditText) cellViewObject;
                    cellValue = trimmedEditText.getText().toString();
                    // Trimming is skipped for blank text, so whitespace-only input is returned
                    // unchanged, while "  12 " becomes "12".
                    if (!StringUtils.isBlank(cellValue)) {
                        cellValue = cellValue.trim();
                    }
                    break;

                case 2:
                case 5:
                    EditText plainEditText = (EditText) cellViewObject;
                    cellValue = plainEditText.getText().toString();
                    break;

                case 6:
                    DropDownEditText dropdownEditText = (DropDownEditText) cellViewObject;
                    clickedSelectedDrop = dropdownEditText.getSelectedIndex();
                    // A negative index means nothing is selected and leaves the value null.
                    // Otherwise the index selects an entry of the record's subRanges, whose value
                    // is returned rather than its display text.
                    if (clickedSelectedDrop >= 0) {
                        AnswerItem[] subRanges = cellDescriptorInfo.getSubRanges(rowIndex,colIndex);
                        AnswerItem subR = subRanges[clickedSelectedDrop];
                        cellValue = subR.getValue();
                    }
                    break;

                case 7:
                    EditText rawEditText = (EditText) cellViewObject;
                    cellValue = rawEditText.getText().toString();
                    break;

                case 8:
                    // Label text is always trimmed, including blank text.
                    cellValue = ((TextView) cellViewObject).getText().toString().trim();
                    break;

                case 11:
                    CheckboxItem edb = (CheckboxItem) cellViewObject;
                    cellValue = "";
                    // A checkbox maps to "X" when selected and "" otherwise, mirroring how
                    // createCell reads the initial state.
                    if (edb.isSelected())
                        cellValue = "X";
                    break;

                case 65:
                case 66:
                case 67:
                    DateTimeEditText dateTimeEditText = (DateTimeEditText) cellViewObject;
                    cellValue = dateTimeEditText.getValue();
                    break;

                default:
                    // Spacer, image and any unlisted constraint yield null.
                    cellValue = null;
                    break;
                }
            }
        } catch (PositionException pe) {
            // The failure is logged instead of propagated; the caller gets whatever value was set
            // before the failure, null if none.
            Log.e("TableUtil", "Error getting event data. Table cell ("
                    + pe.describe() + ") is not initialized.");
        }
        return cellValue;
    }

    /**
     * Uses the view's keyless tag slot for the coordinate, so any other keyless tag is
     * overwritten. The coordinate's value equality lets callers compare positions.
     */
    private static void tagCellIndex(final View view,
    		                         final int row, final int column) {

        view.setTag(new TableCellCoordinate(row, column));
    }

    /**
     * Writes the keyed state tags that updateCell reads back. The read-only tag holds the inverse
     * of editable, focus is taken from the view's current state, and the masked constraint is
     * stored as an Integer.
     */
    private static void tagCellState(final View view, boolean isFocused, 
    		                         final boolean editable, final boolean valid, final int constraint) {

    	// valid?
    	if (valid) {
    		view.setTag(R.id.tag_field_valid, Boolean.TRUE);
    	} else {
    		view.setTag(R.id.tag_field_valid, Boolean.FALSE);
    	}
    	
    	// highlighted?
    	if (isFocused) {
    		view.setTag(R.id.tag_highlighted_item, Boolean.TRUE);
    	} else {
    		view.setTag(R.id.tag_highlighted_item, Boolean.FALSE);
    	}
    	
    	// read-only?
    	if (editable) {
    		view.setTag(R.id.tag_editfield_readonly, Boolean.FALSE);
    	} else {
    		view.setTag(R.id.tag_editfield_readonly, Boolean.TRUE);
    	}

    	// focused?
        if (view.isFocused()) {
        	view.setTag(R.id.tag_field_focused, Boolean.TRUE);
        } else {
        	view.setTag(R.id.tag_field_focused, Boolean.FALSE);
        }
     	// The constraint tag is what updateCell unboxes to decide whether this view can be reused.
     	view.setTag(R.id.tag_constraint,constraint);
    }
}
