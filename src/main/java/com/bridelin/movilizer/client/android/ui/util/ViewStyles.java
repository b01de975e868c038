/*
 * Static helpers that style text views, edit fields, buttons and header and footer bars from Theme
 * colors and BytePair text settings, and that build bordered, stroked and gradient drawables. Text
 * styling goes through styleTextWithColor or styleTextColor and then into applyTextStyle, so the
 * typeface and size rules live in one place. Colors this class applies itself pass through
 * stripAlpha first and end up fully opaque.
 */
package com.bridelin.movilizer.client.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.image.ImageResources;
import com.bridelin.movilizer.client.android.ui.calendar.month.BorderedShapeDrawable;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.header.HeaderBar;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.RangeValue;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.util.StringUtils;

public class ViewStyles
{
  private static final String LOG_TAG = ViewStyles.class.getSimpleName();

  /**
   * The corner radius is 0 dp, so the corners are square, and a 2 dp margin goes to the drawable.
   */
  public static ShapeDrawable createBorderedRoundRect(Activity activity, int fgR, int borderColor, float cornerPx)
  {
    float dp = DensityUtils.dpToPx(0.0F, activity.getBaseContext());
    float[] radii = { dp, dp, dp, dp, dp, dp, dp, dp };
    float margin = DensityUtils.dpToPx(2.0F, activity.getBaseContext());
    BorderedShapeDrawable drawable = new BorderedShapeDrawable(new RoundRectShape(radii, null, null), stripAlpha(fgR), margin);

    drawable.setBorderColor(stripAlpha(borderColor));

    return drawable;
  }

  /**
   * Moves each channel halfway toward 255 and truncates. So 100 becomes 177 (100 + 155 × 0.5 =
   * 177.5) and 255 stays 255; alpha is dropped, so the result is opaque.
   */
  public static int lighten(int color) {
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);

    int r3 = (int)(r + (255 - r) * 0.5F);
    int b3 = (int)(b + (255 - b) * 0.5F);
    int g3 = (int)(g + (255 - g) * 0.5F);

    return Color.rgb(r3, g3, b3);
  }

  public static ShapeDrawable createStrokeDrawable(Context context, int color) {
    ShapeDrawable drawable = new ShapeDrawable();
    float dp = DensityUtils.dpToPx(2.0F, context);
    // Eight radii, an x and a y for each of the four corners, all set to 2 dp, round the corners
    // slightly.
    float[] radii = { dp, dp, dp, dp, dp, dp, dp, dp };
    float margin = DensityUtils.dpToPx(2.0F, context);

    drawable.setShape(new RoundRectShape(radii, null, null));
    Paint paint = drawable.getPaint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(margin);
    paint.setColor(stripAlpha(color));
    return drawable;
  }

  public static ShapeDrawable createStrokeDrawableWithWidth(Context context, int color, float width)
  {
    ShapeDrawable drawable = new ShapeDrawable();
    // Zero radii give square corners. The width argument is in dp and is converted to pixels for
    // the stroke.
    float dp = DensityUtils.dpToPx(0.0F, context);
    float[] radii = { dp, dp, dp, dp, dp, dp, dp, dp };
    float margin = DensityUtils.dpToPx(width, context);

    drawable.setShape(new RoundRectShape(radii, null, null));
    Paint paint = drawable.getPaint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(margin);
    paint.setColor(stripAlpha(color));
    return drawable;
  }

  /**
   * Clearing focusability, the cursor, the input type and the key listener together blocks editing
   * by touch, soft keyboard and hardware keys, while the text stays on screen.
   */
  public static void makeReadOnly(EditText editView) {
    editView.setFocusable(false);
    editView.setFocusableInTouchMode(false);
    editView.setCursorVisible(false);
    editView.setInputType(InputType.TYPE_NULL);
    editView.setKeyListener(null);
  }

  public static void styleEditTextDefault(EditText editView, BytePair textStyle, Theme theme) {
    // Goes through styleTextWithColor with alignment 0, so text is left aligned, vertically
    // centered and drawn in getColor8.
    styleEditTextAligned(editView, textStyle, (byte)0, theme);
  }

  public static void styleEditTextAligned(EditText editView, BytePair textStyle, byte textAlign, Theme theme) {
    styleTextWithColor(editView, textStyle, textAlign, theme.getColor8());
  }

  /**
   * Align 0 is LEFT, 1 is RIGHT and 2 is CENTER_HORIZONTAL. Any other value falls back to left.
   */
  public static void styleEditText(EditText editView, BytePair textStyle, byte textAlign, Theme theme) {
    // Unlike styleEditTextAligned, this sets only horizontal gravity, with no vertical centering.
    styleTextColor(editView, textStyle, theme.getColor8());
    switch (textAlign) {
    case 0:
      editView.setGravity(Gravity.LEFT);
      break;
    case 1:
      editView.setGravity(Gravity.RIGHT);
      break;
    case 2:
      editView.setGravity(Gravity.CENTER_HORIZONTAL);
      break;
    default:
      editView.setGravity(Gravity.LEFT);
    }
  }

  public static void styleTextView(TextView textView, Theme theme) {
    // BytePair(1, 2) traces through applyTextStyle to a bold typeface at paddingLarge size, left
    // aligned, in getColor4.
    styleTextWithColor(textView, new BytePair((byte)1, (byte)2), (byte)0, theme.getColor4());
  }

  public static void styleTextDefault(TextView textView, BytePair bytePair, Theme theme) {
    styleTextWithColor(textView, bytePair, (byte)0, theme.getColor3());
  }

  public static void styleTextFromSettings(TextView textView, BytePair bytePair, byte alignment, Theme theme)
  {
    styleTextWithColor(textView, bytePair, alignment, theme.getColor3());
  }

  public static void styleTextColor(TextView textView, BytePair bytePair, int color)
  {
    applyTextStyle(textView, bytePair);

    textView.setTextColor(stripAlpha(color));
  }

  public static void styleTextWithColor(TextView textView, BytePair bytePair, byte alignment, int color)
  {
    applyTextStyle(textView, bytePair);
    switch (alignment) {
    case 0:
      // Alignments 0 and 1 keep vertical centering along with left or right, 2 centers on both
      // axes, and any other value falls back to case 0.
      textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      break;
    case 1:
      textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      break;
    case 2:
      textView.setGravity(Gravity.CENTER);
      break;
    default:
      textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    textView.setTextColor(stripAlpha(color));
  }

  public static void applyTextStyle(TextView textView, BytePair bytePair) {
    // The first byte picks the typeface style: 1 is bold, 2 italic, 3 bold italic, and anything
    // else normal.
    switch (bytePair.getFirst()) {
    case 1:
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
      break;
    case 2:
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
      break;
    case 3:
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
      break;
    default:
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
    }

    // The second byte picks the size: 0 to 3 map to paddingSmall through paddingXLarge, and any
    // other value keeps this paddingMedium default. For example, BytePair(0, 0) gives normal text
    // at paddingSmall.
    float textSize = ImageResources.paddingMedium;
    switch (bytePair.getSecond()) {
    case 0:
      textSize = ImageResources.paddingSmall;

      break;
    case 1:
      textSize = ImageResources.paddingMedium;

      break;
    case 2:
      textSize = ImageResources.paddingLarge;

      break;
    case 3:
      textSize = ImageResources.paddingXLarge;
    }

    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
  }

  public static void styleButton(Button button, BytePair bytePair, byte style, Theme theme)
  {
    // The style argument is used as the alignment code, and button text is drawn in getColor14.
    styleTextWithColor(button, bytePair, style, theme.getColor14());
  }

  public static void setupFooterBar(Theme theme, FooterBar footerBar) {
    LinearLayout footerBarLayout = (LinearLayout)footerBar.findViewById(R.id.FooterBar);

    // The lookup can return null. In that case the background is left as it is, but the footer
    // text color is still set.
    if (footerBarLayout != null) {
      applyBackground(theme.getGradient2(), footerBarLayout);
    }

    footerBar.setFooterTextColor(theme);
  }

  public static void applyBackground(RangeValue gradient, View layout)
  {
    // A null gradient leaves the view's background unchanged.
    if (gradient != null) {
      // A shader factory rebuilds the gradient at the view's actual size. The gradient's alpha
      // byte serves as the orientation: 1 for horizontal, anything else vertical.
      if (gradient.isVisible()) {
        int start = stripAlpha(gradient.getFirst());
        int end = stripAlpha(gradient.getSecond());
        byte style = gradient.getAlpha();

        GradientShaderFactory factory = new GradientShaderFactory(style, start, end);

        PaintDrawable d = new PaintDrawable();
        d.setShape(new RectShape());
        d.setShaderFactory(factory);
        layout.setBackgroundDrawable(d);
      } else {
        layout.setBackgroundColor(stripAlpha(gradient.resolve()));
      }
    }
  }

  public static void setBackgroundStyle(ImageView limitationIcon, Context context, Theme theme) {
    limitationIcon.setBackgroundDrawable(createStrokeDrawableWithWidth(
            context, theme.getColor5(), 1.0F));
  }

  public static void setMaxLength(TextView editView, int maxLen) {
    InputFilter[] fa = new InputFilter[1];
    // setFilters replaces the whole filter array, so any filters already on the view are dropped.
    // With maxLen 10, input beyond ten characters is rejected.
    fa[0] = new InputFilter.LengthFilter(maxLen);
    editView.setFilters(fa);
  }

  public static int stripAlpha(int color) {
    // Rebuilds the color with alpha forced to 0xFF; for example 0x80336699 becomes 0xFF336699.
    return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
  }

  public static HeaderBar setupHeaderBar(View view, Record uiData, int layoutId) {
    HeaderBar headerBar = (HeaderBar)view.findViewById(layoutId);

    // The extra must be a Bitmap or null, otherwise the cast throws ClassCastException. When it is
    // null, no icon is set here.
    Bitmap screenTypeIconBitmap = (Bitmap)uiData.getExtra();
    if (screenTypeIconBitmap != null) {
      headerBar.setScreenTypeIconBitmap(screenTypeIconBitmap);
    }

    String screenTitle = uiData.getTitle();
    // A title that StringUtils reports as blank is skipped.
    if (!StringUtils.isBlank(screenTitle)) {
      headerBar.setScreenTitle(screenTitle);
    }

    LinearLayout headerBarLayout = (LinearLayout)headerBar.findViewById(R.id.HeaderBar);
    // The record's key is the Theme. Its getGradient0 styles the header background, and the same
    // theme then sets the header text color.
    applyBackground(uiData.getKey().getGradient0(), headerBarLayout);

    Theme theme = uiData.getKey();
    headerBar.setHeaderTextColor(theme);

    return headerBar;
  }
}
