package com.bridelin.movilizer.client.android.ui.commons.spacer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

/**
 * The spacer can be used to visually organize the movelet screen.
 */
public class Spacer extends LinearLayout {

  /**
   * Class name for debug messages.
   */
  private static final String TAG = Spacer.class.getSimpleName();

  /**
   * Does this spacer have an icon or not.
   */
  private boolean hasIcon;

  /**
   * Instantiates a new spacer with specific theme, title and orientation. If no title is set or it
   * is just an empty String, the title will not be displayed. This spacer is just meant for
   * visually organize the movelet screen. So you can use one or more spacers in a movelet and also
   * style them.
   *
   * @param context
   *          the context
   * @param byteBorder
   *          border style; unless it is 0x02 it also overrides the alignment.
   * @param title
   *          the title which should be displayed in the spacer.
   * @param image
   *          icon to display with the title
   * @param byteColor
   *          movelet color to apply
   * @param alignment
   *          text alignment (left/center/right)
   * @param theme
   *          the theme to apply
   */
  public Spacer(final Context context, final byte byteBorder, final String title, final Bitmap image, final BytePair byteColor, byte alignment,
      final Theme theme) {

    super(context);

    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a root, so the XML root's layout params are dropped; addView at the end
    // places the whole layout inside this spacer.
    final LinearLayout spacerLayout = (LinearLayout) inflater.inflate(R.layout.spacer, null);

    final View lineTop = spacerLayout.findViewById(R.id.SpacerLineTop);
    final LinearLayout titleLayout = (LinearLayout) spacerLayout.findViewById(R.id.SpacerTitleLayout);
    final View lineBottom = spacerLayout.findViewById(R.id.SpacerLineBottom);

    final ImageView titleIcon = (ImageView) spacerLayout.findViewById(R.id.SpacerTitleIcon);

    final TextView titleText = (TextView) spacerLayout.findViewById(R.id.SpacerTitleText);

    titleText.setText(title);

    titleText.setSingleLine(true);
    titleText.setEllipsize(TextUtils.TruncateAt.END);

    ViewStyles.styleTextColor(titleText, byteColor, ViewStyles.stripAlpha(theme.getColor16()));

    if (image != null) {
      // The icon is shown at three quarters of its size, e.g. 40x40 px becomes 30x30 px. The
      // minimum width keeps the view from shrinking below the scaled bitmap.
      final Bitmap scaledImage = BitmapCodec.scaleByFactor(image, 0.75F);
      titleIcon.setMinimumWidth(scaledImage.getWidth());
      titleIcon.setImageBitmap(scaledImage);
      hasIcon = true;
    }
    else {
      // remove icon view and change params & padding of title text view
      spacerLayout.removeView(titleIcon);

      // With no icon the text fills the row, so gravity set on the text view itself decides where
      // the title sits.
      final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      titleText.setLayoutParams(tp);

      // Left padding is cleared because no icon comes before the text.
      final int pl = 0;
      final int pt = titleText.getPaddingTop();
      final int pr = titleText.getPaddingRight();
      final int pb = titleText.getPaddingBottom();
      titleText.setPadding(pl, pt, pr, pb);

      // Remove title stack layout if there is no title to be displayed
      if (StringUtils.isBlank(title)) {
        // Only happens without an icon. With an icon the title layout stays even if the title is
        // blank.
        spacerLayout.removeView(titleLayout);
      }
    }

    // Color the separator lines according to the border style.
    lineBottom.setBackgroundColor(ViewStyles.stripAlpha(theme.getColor15()));
    // The border byte also sets the alignment: 0x01 gives center (2), 0x04 gives right (1) and any
    // other value except 0x02 gives left (0). Only 0x02 keeps the top line and the caller's
    // alignment.
    switch (byteBorder) {
      case 0x01:
        spacerLayout.removeView(lineTop);
        alignment = 2;
        break;

      case 0x02:
        lineTop.setBackgroundColor(ViewStyles.stripAlpha(theme.getColor15()));
        // Without an icon, the alignment switch below sets the text gravity again and replaces
        // this value.
        titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        break;

      case 0x04:
        spacerLayout.removeView(lineTop);
        alignment = 1;
        break;

      default:
        spacerLayout.removeView(lineTop);
        alignment = 0;
        break;
    }

    // With an icon, gravity goes on the layout holding icon and text, so both move together.
    // Without one, it goes on the full-width text view.
    switch (alignment) {

      case 0x01: // right
        if (hasIcon) {
          titleLayout.setGravity(Gravity.RIGHT);
        }
        else {
          titleText.setGravity(Gravity.RIGHT);
        }
        break;

      case 0x02: // center
        if (hasIcon) {
          titleLayout.setGravity(Gravity.CENTER);
        }
        else {
          titleText.setGravity(Gravity.CENTER);
        }
        break;

      default: // left
        if (hasIcon) {
          titleLayout.setGravity(Gravity.LEFT);
        }
        else {
          titleText.setGravity(Gravity.LEFT);
        }
        break;
    }

    addView(spacerLayout);
  }
}
