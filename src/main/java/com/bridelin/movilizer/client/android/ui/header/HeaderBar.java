/*
 * A header strip that, once inflated, fills itself from the header_bar layout and keeps references
 * to its screen-type icon, title text and action button. Callers set the title, its colour and
 * italic style, the icon, and the action button's images and enabled state. A click on the action
 * button reaches the registered SwitchViewListener through onClick. Every setter uses views looked
 * up in onFinishInflate, so none of them may run before inflation has finished.
 */
package com.bridelin.movilizer.client.android.ui.header;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;

public class HeaderBar extends LinearLayout implements HeaderView, View.OnClickListener {

    private TextView titleView;
    private MovilizerCompoundButton actionButton;
    private SwitchViewListener switchViewListener;

    private ImageView screenTypeIcon;

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderBar(Context context) {
        super(context);
    }

    @Override
    public void setSwitchViewImages(Bitmap outImage, Bitmap inImage) {
        // Builds a state list from the two bitmaps, the first for the normal state and the second
        // for pressed, then enables the button and passes this header along with it.
        StateListDrawable stateListDrawable = DrawableFactory.createStateListDrawable(getContext(), outImage, inImage);

        actionButton.setBackgroundDrawable(stateListDrawable);
        actionButton.setButtonEnabled(true, this);
    }

    public void onClick(View view) {
        // Notifies only for the action button, and only when a listener is set and the button is
        // currently enabled; other views and a null view are ignored.
        if (view != null && view.equals(actionButton)) {
            if (switchViewListener != null && actionButton.isEnabled()) {
                switchViewListener.onSwitchViewClicked();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // After the superclass step, header_bar is inflated with this header as root, so its
        // children become children of this layout; the context must be an Activity, or the cast
        // throws ClassCastException.
        super.onFinishInflate();

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.header_bar, this);

        screenTypeIcon = (ImageView) findViewById(R.id.HeaderBarScreenTypeIcon);

        titleView = (TextView)findViewById(R.id.HeaderBarScreenTitle);

        actionButton = (MovilizerCompoundButton) findViewById(R.id.HeaderBarActionButton);
    }

    public void setHeaderTextColor(Theme theme) {
        titleView.setTextColor(ViewStyles.stripAlpha(theme.getColor2()));
    }

    @Override
    public void setScreenTitle(String screenTitle) {
        titleView.setText(screenTitle);
    }

    public void setScreenTitleFontItalic(boolean value) {
        // The family is always sans-serif; only the style switches between italic and normal.
        titleView.setTypeface(Typeface.SANS_SERIF, value ? Typeface.ITALIC : Typeface.NORMAL);
    }

    public void setScreenTypeIconBitmap(Bitmap bitmap) {
        screenTypeIcon.setImageBitmap(bitmap);
    }

    public void setScreenTypeIconResource(int resId) {
        screenTypeIcon.setImageResource(resId);
    }

    public void setTitleBarListener(TitleBarListener titleBarListener) {
    }

    @Override
    public void setSwitchViewButtonEnabled(boolean enabled) {
        actionButton.setButtonEnabled(enabled, this);
    }

    @Override
    public void setSwitchViewButtonListener(SwitchViewListener switchViewListener) {
        this.switchViewListener = switchViewListener;
    }
}
