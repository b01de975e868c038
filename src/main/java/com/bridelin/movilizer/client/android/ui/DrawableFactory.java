/*
 * Builds state-dependent backgrounds and creates the plain views that movelet screens are
 * assembled from, and keeps no state of its own. Most methods fill a StateListDrawable with one
 * drawable per combination of pressed, focused, enabled, checked or window-focused flags.
 * StateListDrawable shows the first entry whose flags all match the view's state, so the order of
 * the addState calls decides which drawable wins, and an empty flag array added last catches every
 * state left over. Themed variants load XML shape resources through loadDrawable, call mutate()
 * and then restyle stroke and fill from Theme colors passed through ViewStyles.stripAlpha. The
 * remaining methods inflate layout resources without a parent or build a LinearLayout in code.
 */
package com.bridelin.movilizer.client.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;

public final class DrawableFactory {
    // Draws a filled triangle pointing up, otherwise pointing right.
    public static BitmapDrawable createExpandIndicator(boolean pointingUp, int length, int color) {
        // The square bitmap starts fully transparent, so only the triangle painted below is
        // visible and the corners stay clear.
        Bitmap arrow = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(arrow);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setColor(ViewStyles.stripAlpha(color));

        PointF a;
        PointF b;
        PointF c;
        // Worked example with length 24. Pointing up gives a=(8,15), b=(16,15), c=(12,9): an 8 px
        // base with its apex 6 px above it. Otherwise a=(9,8), b=(9,16), c=(15,12): an 8 px
        // vertical base with its tip 6 px to the right. Both stay near the bitmap's center.
        if (pointingUp) {
            a = new PointF(length / 3.0F, length * 5.0F / 8.0F);
            b = new PointF(a.x + length / 3.0F, a.y);
            c = new PointF(a.x + length / 6.0F, a.y
                    - length / 4.0F);
        } else {
            a = new PointF(length / 8.0F * 3.0F,
                    length / 3.0F);
            b = new PointF(a.x, a.y + length / 3.0F);
            c = new PointF(a.x + length / 4.0F, a.y
                    + length / 6.0F);
        }

        // The path visits the three corners and returns to a, giving one closed outline that the
        // FILL paint fills solid.
        Path triangle = new Path();
        triangle.moveTo(a.x, a.y);
        triangle.lineTo(b.x, b.y);
        triangle.lineTo(c.x, c.y);
        triangle.lineTo(a.x, a.y);
        canvas.drawPath(triangle, paint);

        return new BitmapDrawable(arrow);
    }

    /**
     * Callers cast the result to LayerDrawable or GradientDrawable. The root element of each
     * referenced XML drawable must match that type, or the cast throws ClassCastException.
     */
    private static Drawable loadDrawable(Context appContext, int drawableId) {
        return appContext.getResources().getDrawable(drawableId);
    }

    /**
     * A single entry with an empty flag array matches every view state, so the view shows the same
     * fully transparent fill whether it is pressed, focused or idle.
     */
    public static StateListDrawable createTransparentBackground() {
        GradientDrawable transparentBackground = new GradientDrawable();
        transparentBackground.setColor(0x00000000);

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] {}, transparentBackground);
        return stateList;
    }

    public static StateListDrawable createDialogButtonBackground(Context appContext) {
        StateListDrawable dialogButton = new StateListDrawable();

        // These resource drawables are used as loaded, without mutate(), because nothing here
        // changes their stroke or color.
        LayerDrawable dialogButtonDefault = (LayerDrawable) loadDrawable(appContext,
                R.drawable.custom_dialog_button_default);
        LayerDrawable dialogButtonFocused = (LayerDrawable) loadDrawable(appContext,
                R.drawable.custom_dialog_button_focused);
        GradientDrawable dialogButtonPressed = (GradientDrawable) loadDrawable(appContext,
                R.drawable.custom_dialog_button_pressed);

        // Focused but not pressed shows the focused layer. Pressed shows the pressed shape whether
        // or not the view has focus. Every other state falls through to the default layer.
        dialogButton.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed },
                dialogButtonFocused);
        dialogButton.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed },
                dialogButtonPressed);
        dialogButton.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed },
                dialogButtonPressed);
        dialogButton.addState(new int[] { }, dialogButtonDefault);

        return dialogButton;
    }

    public static StateListDrawable createStateListDrawable(Context appContext, Bitmap defaultBitmap, Bitmap pressedBitmap) {
        StateListDrawable button = new StateListDrawable();

        Resources res = appContext.getResources();

        BitmapDrawable defaultBackground = new BitmapDrawable(res, defaultBitmap);
        BitmapDrawable pressedBackground = new BitmapDrawable(res, pressedBitmap);

        // The not-pressed and pressed entries between them cover every state, so a pressed view
        // shows pressedBitmap and any other view shows defaultBitmap.
        button.addState(new int[]{-android.R.attr.state_pressed}, defaultBackground);
        button.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
        button.addState(new int[]{}, defaultBackground);

        return button;
    }

    public static StateListDrawable createButtonBackground(Context appContext, Theme theme) {
        StateListDrawable buttonState = new StateListDrawable();

        int bgColor = theme.getButtonColor();
        int bgColorARGB = ViewStyles
                .stripAlpha(bgColor);
        // The lightened button color becomes the top of the gradient and the plain button color
        // its bottom, so an idle button shades from light to dark downward.
        int bgLightColorARGB = ViewStyles
                .lighten(bgColorARGB);

        GradientShaderFactory bgGradientShaderFactory = new GradientShaderFactory(
                bgLightColorARGB, bgColorARGB);

        // PaintDrawable asks the shader factory for a new shader whenever its bounds change, so
        // the gradient always spans the button's current height.
        PaintDrawable bgFocusDrawable = new PaintDrawable();
        bgFocusDrawable.setShape(new RectShape());
        bgFocusDrawable.setShaderFactory(bgGradientShaderFactory);
        bgFocusDrawable.setCornerRadius(DensityUtils
                .dpToPx(1.0F, appContext));
        // mutate() gives this drawable its own state. Without it, setStroke and setColor would
        // also recolor every other drawable loaded from the same resource.
        GradientDrawable buttonPressedDrawable = (GradientDrawable) loadDrawable(appContext,
                R.drawable.custom_button_blue_pressed).mutate();
        buttonPressedDrawable.setStroke(1, bgColorARGB);
        buttonPressedDrawable.setColor(bgColorARGB);
        buttonPressedDrawable.setCornerRadius(DensityUtils
                .dpToPx(1.0F, appContext));

        // Same order as the dialog button. The gradient shows when the button is idle or focused,
        // and the solid pressed shape replaces it whenever the button is pressed, with or without
        // focus.
        buttonState.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed },
                bgFocusDrawable);
        buttonState.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_pressed },
                buttonPressedDrawable);
        buttonState.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_pressed },
                buttonPressedDrawable);
        buttonState.addState(new int[] {}, bgFocusDrawable);

        return buttonState;
    }

    /**
     * When isMixedMode is true, all five shapes take spinnerBgColor as their fill. Otherwise each
     * keeps the fill from its XML resource. showErrorFrame chooses between the two state tables
     * below.
     */
    public static StateListDrawable createBackground(Context appContext, Theme theme,
                                                       boolean isMixedMode, int spinnerBgColor, boolean showErrorFrame) {
        StateListDrawable textBox = new StateListDrawable();
        GradientDrawable textBoxDefault = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_default).mutate();
        textBoxDefault.setStroke(1, ViewStyles
                .stripAlpha(theme.getBorderColor()));
        if (isMixedMode) {
            textBoxDefault.setColor(ViewStyles
                    .stripAlpha(spinnerBgColor));
        }
        GradientDrawable textBoxFocused = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_selected).mutate();
        textBoxFocused.setStroke(2, ViewStyles.stripAlpha(theme.getFocusBorderColor()));
        if (isMixedMode) {
            textBoxFocused.setColor(ViewStyles
                    .stripAlpha(spinnerBgColor));
        }
        GradientDrawable textBoxDisabled = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_disabled).mutate();
        textBoxDisabled.setStroke(1, ViewStyles
                .stripAlpha(theme.getBorderColor()));
        if (isMixedMode) {
            textBoxDisabled.setColor(ViewStyles
                    .stripAlpha(spinnerBgColor));
        }
        GradientDrawable textBoxSelected = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_pressed).mutate();
        textBoxSelected.setStroke(2, ViewStyles
                .stripAlpha(theme.getFocusBorderColor()));
        if (isMixedMode) {
            textBoxSelected.setColor(ViewStyles
                    .stripAlpha(spinnerBgColor));
        }

        GradientDrawable textBoxSelectedUnfocusedDrawable = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_disabled_selected).mutate();
        textBoxSelectedUnfocusedDrawable.setStroke(2,
                ViewStyles.stripAlpha(theme.getFocusBorderColor()));
        if (isMixedMode) {
            textBoxSelectedUnfocusedDrawable.setColor(ViewStyles
                    .stripAlpha(spinnerBgColor));
        }

        // The window-focus entries come first so that while the window itself lacks focus, for
        // example behind a dialog, a focused field shows its plain frame and no focus border.
        // Trace: an enabled, focused field in a focused window skips both, is not pressed, and
        // matches enabled+focused, giving textBoxFocused. A disabled but focused field reaches the
        // bare focused entry and gets the selected-unfocused frame.
        if (showErrorFrame) {
            textBox.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled },
                    textBoxDefault);
            textBox.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled },
                    textBoxDisabled);
            textBox.addState(new int[] { android.R.attr.state_pressed }, textBoxSelected);
            textBox.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                    textBoxFocused);
            textBox.addState(new int[] { android.R.attr.state_enabled }, textBoxDefault);
            textBox.addState(new int[] { android.R.attr.state_focused }, textBoxSelectedUnfocusedDrawable);
            textBox.addState(new int[] {}, textBoxDisabled);
        } else {
            textBox.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled },
                    textBoxDisabled);
            textBox.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled },
                    textBoxDisabled);
            textBox.addState(new int[] { android.R.attr.state_pressed }, textBoxDisabled);
            textBox.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                    textBoxSelectedUnfocusedDrawable);
            textBox.addState(new int[] { android.R.attr.state_enabled }, textBoxDisabled);
            textBox.addState(new int[] { android.R.attr.state_focused }, textBoxSelectedUnfocusedDrawable);
            textBox.addState(new int[] {}, textBoxDisabled);
        }

        return textBox;
    }

    public static StateListDrawable createStateDrawable(Context appContext, PropertyAccessor resProvider) {
        StateListDrawable button = new StateListDrawable();

        Resources res = appContext.getResources();

        // The accessor's return values are cast to Bitmap, so a provider that returns any other
        // type makes these lines throw ClassCastException.
        Bitmap defaultBitmap = (Bitmap) resProvider.getBitmap(false);
        Bitmap selectedBitmap = (Bitmap) resProvider.getBitmap(true);
        Bitmap deselectedBitmap = (Bitmap) resProvider.getDefaultBitmap();
        Bitmap toggleOffBitmap = (Bitmap) resProvider.getDisabledBitmap(false);
        Bitmap toggleOnBitmap = (Bitmap) resProvider.getDisabledBitmap(true);

        BitmapDrawable defaultBackground = new BitmapDrawable(res, defaultBitmap);
        BitmapDrawable selectedBackground = new BitmapDrawable(res, selectedBitmap);
        BitmapDrawable deselectedBackground = new BitmapDrawable(res, deselectedBitmap);
        BitmapDrawable toggleOffBackground = new BitmapDrawable(res, toggleOffBitmap);
        BitmapDrawable toggleOnBackground = new BitmapDrawable(res, toggleOnBitmap);

        // Pressed wins over everything and shows getBitmap(true). An enabled view shows
        // getDefaultBitmap() when checked and getBitmap(false) when not. A disabled view shows
        // getDisabledBitmap matching its checked flag. The checked and unchecked entries together
        // cover every state, so no empty catch-all is needed.
        button.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
        button.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled },
                deselectedBackground);
        button.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_enabled },
                defaultBackground);
        button.addState(new int[] { -android.R.attr.state_checked }, toggleOffBackground);
        button.addState(new int[] { android.R.attr.state_checked }, toggleOnBackground);

        return button;
    }

    public static EditText createEditText(Context appContext, LayoutInflater inflater, Theme theme,
                                   boolean isFrameHighlighted) {
        // Inflating with a null parent skips the layout_ attributes of the XML root, so the caller
        // supplies layout params when adding the view.
        EditText input = (EditText) inflater.inflate(R.layout.movelet_screens_standard_edittext, null);
        // isMixedMode is false here, so the -1 fill color is never applied. isFrameHighlighted
        // becomes showErrorFrame and chooses the full state table.
        StateListDrawable bgState = createBackground(appContext, theme, false,
                -1, isFrameHighlighted);
        input.setBackgroundDrawable(bgState);
        input.setHighlightColor(ViewStyles.stripAlpha(theme.getHighlightColor()));
        // Focusing the field selects its whole text, so the first keystroke replaces the existing
        // value.
        input.setSelectAllOnFocus(true);
        return input;
    }

    public static TextView createTextView(Context appContext, LayoutInflater inflater, String text,
                                   BytePair fontConfiguration, byte fontSizeLevel, Theme theme) {
        TextView label = createStandardTextView(inflater);
        label.setText(text);
        ViewStyles.styleTextFromSettings(label,
                fontConfiguration, fontSizeLevel, theme);
        // Sets only a right padding of 6 dp, converted to pixels and truncated to int. Left, top
        // and bottom padding become 0 and override any padding from the inflated layout.
        label.setPadding(0, 0, (int) DensityUtils.dpToPx(6.0F, appContext), 0);
        return label;
    }

    public static TextView createStandardTextView(LayoutInflater inflater) {
        return (TextView) inflater.inflate(R.layout.movelet_screens_standard_textview, null);
    }

    /**
     * Uses the same shapes and state order as createBackground's showErrorFrame table. The border
     * colors come from fixed color resources and not from a Theme, and the fills come from the XML
     * resources.
     */
    public static StateListDrawable createThemedTextFieldBackground(Context appContext) {
        StateListDrawable textBox = new StateListDrawable();

        int borderColorDefault = appContext.getResources().getColor(R.color.dialog_listview_separator);
        int borderColorActive = appContext.getResources().getColor(R.color.dialog_edittext_border);

        GradientDrawable textBoxDefault = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_default).mutate();
        textBoxDefault.setStroke(1, borderColorDefault);

        GradientDrawable textBoxFocused = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_selected).mutate();
        textBoxFocused.setStroke(2, borderColorActive);

        GradientDrawable textBoxDisabled = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_disabled).mutate();
        textBoxDisabled.setStroke(1, borderColorDefault);

        GradientDrawable textBoxSelected = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_pressed).mutate();
        textBoxSelected.setStroke(2, borderColorActive);

        GradientDrawable textBoxSelectedUnfocusedDrawable = (GradientDrawable) loadDrawable(appContext,
                R.drawable.textfield_movilizer_disabled_selected).mutate();
        textBoxSelectedUnfocusedDrawable.setStroke(2, borderColorActive);

        textBox.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled },
                textBoxDefault);
        textBox.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled },
                textBoxDisabled);
        textBox.addState(new int[] { android.R.attr.state_pressed }, textBoxSelected);
        textBox.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                textBoxFocused);
        textBox.addState(new int[] { android.R.attr.state_enabled }, textBoxDefault);
        textBox.addState(new int[] { android.R.attr.state_focused }, textBoxSelectedUnfocusedDrawable);
        textBox.addState(new int[] {}, textBoxDisabled);

        return textBox;
    }

    public static StateListDrawable createStateDrawable(Context appContext, Bitmap normalBitmap, Bitmap pressedBitmap) {
        StateListDrawable backgroundState = new StateListDrawable();

        final BitmapDrawable normalBg = new BitmapDrawable(
                appContext.getResources(), normalBitmap);
        final BitmapDrawable pressedBg = new BitmapDrawable(
                appContext.getResources(), pressedBitmap);

        // Only two entries: pressed shows pressedBitmap, and the empty array sends every other
        // state to normalBitmap.
        backgroundState.addState(new int[] { android.R.attr.state_pressed }, pressedBg);
        backgroundState.addState(new int[] {}, normalBg);

        return backgroundState;
    }

    /**
     * Like the other inflating methods below, this casts the layout's root view. If the root tag
     * in the XML changes to another class, the cast fails at run time.
     */
    public static LinearLayout createCellLinearLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(R.layout.movelet_complex_screen_cell_linear_layout_padding,
                null);
    }

    /**
     * Built in code, not inflated. A parent that accepts LinearLayout params keeps the full width
     * and content height set here when the layout is added.
     */
    public static ViewGroup createVerticalLinearLayout(Context appContext) {
        LinearLayout layout = new LinearLayout(appContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Loads the weighted variant of the padded cell layout, inflated without a parent like the
     * others.
     */
    public static LinearLayout createWeightCellLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater
                .inflate(
                        R.layout.movelet_complex_screen_cell_linear_layout_padding_weight1,
                        null);
    }

    /**
     * The isolated cell variant, also inflated without a parent, so its root layout_ attributes
     * are not applied.
     */
    public static LinearLayout createIsolatedCellLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(
                R.layout.movelet_complex_screen_isolated_cell_linear_layout_padding, null);
    }

    public static LinearLayout createCellLayoutNoPadding(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(R.layout.movelet_complex_screen_cell_linear_layout_no_padding,
                null);
    }

    /**
     * The three ScrollView factories differ only in which layout resource they inflate.
     */
    public static ScrollView createComplexContentScrollView(LayoutInflater inflater) {
        return (ScrollView) inflater.inflate(R.layout.movelet_complex_screen_content_scrollview,
                null);
    }

    public static LinearLayout createSimpleContentLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(R.layout.movelet_simple_screen_content_linear_layout,
                null);
    }

    public static ScrollView createSimpleContentScrollView(LayoutInflater inflater){
        return (ScrollView) inflater.inflate(R.layout.movelet_simple_screen_content_scrollview,
                null);
    }

    public static ScrollView createNoPaddingScrollView(LayoutInflater inflater) {
        return (ScrollView) inflater.inflate(R.layout.movelet_screen_content_scrollview_no_padding,
                null);
    }

    /**
     * The caller must add rows after inflation, because the table comes from the resource as
     * defined there.
     */
    public static TableLayout createTableLayout(LayoutInflater inflater) {
        return (TableLayout) inflater.inflate(R.layout.movelet_screens_standard_table_layout, null);
    }

    /**
     * Returns whatever LinearLayout the dummy_layout resource defines, with no parent attached.
     */
    public static LinearLayout createDummyLayout(LayoutInflater inflater) {
        return (LinearLayout) inflater.inflate(R.layout.dummy_layout,
                null);
    }
}
