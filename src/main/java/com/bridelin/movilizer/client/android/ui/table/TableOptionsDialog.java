package com.bridelin.movilizer.client.android.ui.table;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.dialog.StyledDialog;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionType;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * Dialog for changing the table options.
 */
public final class TableOptionsDialog extends StyledDialog implements View.OnClickListener
{
	/** Where should the dialog results be sent to? */
	private final OptionsListener optionsListener;
	/** These options are made changeable. */
	private final TableOptions options;
	/** Does the table have a search field? */
	private final boolean hasSearchFields;
	/** Checkbox for setting the table search field visible / invisible */
	private final SelectionItem searchFieldsItem;
	/** Checkbox for setting the table column headers visible / invisible */
	private final SelectionItem columnHeadersItem;
	/** Button to confirm the current table selection */
	private final Button okButton;

	/**
	 * Create the dialog from the XML layout, with a checkbox for the column
	 * headers, an optional checkbox for the search fields and an OK button.
	 * The title is taken from the string mapper.
	 * 
	 * @param context
	 *            Current context used for dependency injection
	 * @param stringMapper
	 *            Mapping between strings with keys
	 * @param options
	 *            The options to change
	 * @param optionsListener
	 *            Where to send the final dialog results to?
	 * @param settings
	 *            Settings for the checkbox styling
	 * @param hasSearchFields
	 *            Does the table have search fields?
	 */
	public TableOptionsDialog(final Context context, final StringMapper stringMapper, final TableOptions options,
			final OptionsListener optionsListener, final PropertyAccessor settings, boolean hasSearchFields) {
		super(context);
		this.options = options;
		this.optionsListener = optionsListener;
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate the layout for this dialog
		final View dialogView = inflater.inflate(R.layout.table_options_dialog, null);
		setupTitle(dialogView, R.drawable.dialog_conf, stringMapper.localize("table-options"));
		LinearLayout selectLayout = (LinearLayout) dialogView.findViewById(R.id.TableOptionsCheckBoxLayout);
		// Checkbox styling
		StateListDrawable[] states = new StateListDrawable[2];
		// Each checkbox gets its own drawable instance so the two do not share drawable state.
		// Index 0 goes to the search-fields item, index 1 to the headers item.
		states[0] = DrawableFactory.createStateDrawable(context, settings);
		states[1] = DrawableFactory.createStateDrawable(context, settings);
		// The column-headers checkbox is always present and starts from the current option value.
		columnHeadersItem = new SelectionItem(context, SelectionType.CHECKBOX_WITHTEXT, -1, stringMapper.localize("table-options-show-columnheaders"), options.getShowColumnHeaders(), null, states[1], true, null);
		styleText(columnHeadersItem.getLabel(), BytePair.DEFAULT);
		selectLayout.addView(columnHeadersItem);
		// remember whether to add the search fields selection item
		this.hasSearchFields = hasSearchFields;
		// The search-fields checkbox exists only when the table has search fields. Otherwise the
		// field stays null and onClick must not touch it.
		if (this.hasSearchFields) {
			searchFieldsItem = new SelectionItem(context,
							SelectionType.CHECKBOX_WITHTEXT, -1,
							stringMapper.localize("table-options-show-searchfields"),
							options.getShowSearchFields(), null, states[0], true, null);
			styleText(searchFieldsItem.getLabel(), BytePair.DEFAULT);
			selectLayout.addView(searchFieldsItem);
		} else {
			searchFieldsItem = null;
		}
		// the OK button for confirming the choice.
		okButton = (Button) dialogView.findViewById(R.id.TableOptionsOKButton);
		styleButton(okButton);
		okButton.setText(stringMapper.localize("command-ok"));
		okButton.setOnClickListener(this);
		setContentView(dialogView);
	}

	@Override
	public void onClick(final View view) {
		// Only the OK button writes the options and notifies the listener; any other click just
		// dismisses and leaves the options unchanged.
		if (view.equals(okButton)) {
			if (hasSearchFields) {
				// Guarded because searchFieldsItem is null when the table has no search fields.
				this.options.setShowSearchFields(searchFieldsItem.isSelected());
			}
			this.options.setShowColumnHeaders(columnHeadersItem.isSelected());
			// The options instance passed to the constructor is changed in place and handed to the
			// listener.
			this.optionsListener.onOptionsChanged(options);
		}
		dismiss();
	}
}
