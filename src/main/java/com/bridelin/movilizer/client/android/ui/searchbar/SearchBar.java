/*
 * Builds a horizontal search row with an icon at the left and a SearchBarEditText filling the
 * rest. With barcode scanning enabled, the icon acts as a button. A click, when the ActivityHelper
 * reports a camera, swaps in the negative icon and starts a scan with this bar as the callback.
 * The scan result restores the normal icon and, unless blank, becomes the search text. Text
 * changes flow from the edit text through this bar to the listener given to the constructor.
 */
package com.bridelin.movilizer.client.android.ui.searchbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.activities.callbacks.ScanCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

public class SearchBar extends LinearLayout
  implements View.OnClickListener, ScanCallback, SearchBarListener
{
  /**
   * Fixed at construction; it decides both which icon is shown and whether onClick reacts to it.
   */
  private final boolean barcodeEnabled;
  private final ImageView iconView;
  private final SearchBarEditText editText;
  private final ActivityHelper barcodeHandler;
  private final SearchBarListener changeListener;
  /**
   * Both scan bitmaps are decoded only when barcodeEnabled is true and stay null otherwise;
   * onClick never reaches them then, because it checks the same flag.
   */
  private Bitmap barcodeBitmap;
  private Bitmap barcodeNegBitmap;
  
  public SearchBar(Context context, ActivityHelper activityHelper,  boolean isPadded,  boolean barcodeEnabled, Theme theme, PropertyAccessor iconSource, final SearchBarListener searchBarListener)
  {
    super(context);
    this.barcodeEnabled = barcodeEnabled;
    this.barcodeHandler = activityHelper;
    this.changeListener = searchBarListener;
    setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setOrientation(LinearLayout.HORIZONTAL);
    
    int padding = (int)DensityUtils.dpToPx(6.0F, context);
    int margin = (int)DensityUtils.dpToPx(4.0F, context);
    // Padded bars get 6 dp on every side plus the theme's gradient background; unpadded bars get
    // only the 6 dp bottom padding and keep their default background.
    if (isPadded) {
      setPadding(padding, padding, padding, padding);
    } else {
      setPadding(0, 0, 0, padding);
    }
    
    if (isPadded) {
      ViewStyles.applyBackground(theme.getGradient3(), this);
    }
    
    iconView = new ImageView(context);
    LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    imageParams.setMargins(0, 0, margin, 0);
    iconView.setLayoutParams(imageParams);
    if (this.barcodeEnabled) {
      Resources res = context.getResources();
      barcodeBitmap = BitmapFactory.decodeResource(res, R.drawable.barcodescan);
      barcodeNegBitmap = BitmapFactory.decodeResource(res, R.drawable.barcodescan_neg);
      iconView.setImageBitmap(this.barcodeBitmap);
      iconView.setOnClickListener(this);
    } else {
      // Without barcode support the icon is a plain image from iconSource with no click listener.
      iconView.setImageBitmap((Bitmap) iconSource.getBitmap());
    }
    addView(iconView);
    
    StateListDrawable background = 
      DrawableFactory.createBackground(context, theme, false, -1, true);
    
    editText = new SearchBarEditText(getContext());
    editText.setBackgroundDrawable(background);
    // Empty initial text leaves the edit text in its empty state, showing the dummy clear
    // drawable.
    editText.init(0, "");
    LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    textParams.setMargins(margin, 0, 0, 0);
    editText.setLayoutParams(textParams);
    editText.setHighlightColor(ViewStyles.stripAlpha(theme.getColor10()));
    
    ViewStyles.styleEditTextAligned(editText, BytePair.DEFAULT, (byte)0, theme);
    // The edit text reports to this bar rather than straight to the outer listener, so a null
    // listener is handled in one place.
    editText.setSearchBarListener(this);
    addView(editText);
  }

  @Override
  public final void onScanText(String code)
  {
    // Undoes the negative icon set in onClick. A blank result leaves the current text alone, while
    // setText goes through the edit text's watcher and reaches the listener only after its delay.
    iconView.setImageBitmap(barcodeBitmap);
    if (!StringUtils.isBlank(code)) {
      editText.setText(code);
    }
  }

  @Override
  public final void onScanImage(String code, String format, byte[] rawBytes) {
    // Only the decoded text is used; format and raw bytes are ignored.
    onScanText(code);
  }

  @Override
  public final void onSearchTextChanged(String newText)
  {
    if (changeListener != null) {
      changeListener.onSearchTextChanged(newText);
    }
  }

  @Override
  public void onClick(View view)
  {
    // The negative icon is shown only when a scan is actually started, so without a camera a click
    // changes nothing.
    if (view.equals(iconView) && barcodeEnabled) {
      if (barcodeHandler.hasCamera()) {
        iconView.setImageBitmap(barcodeNegBitmap);
        barcodeHandler.startBarcodeScan(this, null);
      }    
    }
  }
}
