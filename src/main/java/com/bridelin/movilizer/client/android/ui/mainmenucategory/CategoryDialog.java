/*
 * Shows a cancelable dialog that lists path keys with icons, using theme colours. When the user
 * taps an entry, the dialog passes that entry to a CategoryItemListener as a PathKey.
 */
package com.bridelin.movilizer.client.android.ui.mainmenucategory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.dialog.StyledDialog;
import com.bridelin.movilizer.client.android.ui.commons.selection.IconTextListViewContainer;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.list.PathKey;

import java.util.ArrayList;

public final class CategoryDialog extends StyledDialog implements SelectionListener
{
  private final CategoryItemListener listener;

  /**
   * pathKeys is a raw list whose items come back unchanged in onItemSelected, so each must be a
   * PathKey or the cast there throws.
   */
  public CategoryDialog(Context context, String title, Theme theme, ArrayList pathKeys, CategoryItemListener listener)
  {
    super(context);
    this.listener = listener;

    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View customView = layoutInflater.inflate(R.layout.quicknav_dialog, null);
    setupTitle(customView, R.drawable.dialog_conf, title);

    ((ImageView)customView.findViewById(R.id.OptionDialogLogo)).setImageResource(R.drawable.dialog_jumpto);

    LinearLayout listPanel = (LinearLayout)customView.findViewById(R.id.QuickNavDialogContent);

    // Passing this as the selection listener routes taps back to onItemSelected. The four theme
    // values colour the list and its rows.
    IconTextListViewContainer listViewContainer = new IconTextListViewContainer(getContext(), theme.getGradient1().getFirst(), theme.getColor3(), theme.getColor6(), theme.getColor5(), this, R.layout.listview_icon_text_item);

    listViewContainer.addItems(pathKeys);
    listPanel.addView(listViewContainer);
    // The list is attached to its panel before the whole view becomes the dialog content.
    setContentView(customView);

    setCancelable(true);
  }

  @Override
  public final void onItemSelected(int position, Object selectedItem)
  {
    // The selected item is cast straight to PathKey. The dialog itself stays open, so dismissing
    // it is up to the listener.
    this.listener.onItemChosen((PathKey)selectedItem);
  }
}
