package com.bridelin.movilizer.client.android.ui.textitem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.MovilizerCompoundButton;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.customization.PropertyAccessor;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * A {@code GroupHeader} consists of a text label, an optional icon and a button showing whether the group is
 * expanded or collapsed.
 */
public class GroupHeader extends LinearLayout {

    private final MovilizerCompoundButton expandButton;
    private final StateListDrawable collapsedBackground;
    private final StateListDrawable expandedBackground;

    private boolean expanded;

    /**
     * Creates a group header with the given title.
     * 
     * @param context
     *            The context, which has to be an {@link Activity}.
     * @param expandText
     *            The text label for the group header.
     * @param style
     *            The text style of the expand label.
     * @param alignment
     *            The text alignment of the expand label.
     * @param icon
     *            The optional icon shown beside the label.
     * @param expanded
     *            The current state of the group the header belongs to.
     * @param accessor
     *            The {@link PropertyAccessor} providing the images of the expand button.
     * @param theme
     *            The {@link Theme} providing the text color.
     */
    public GroupHeader(final Context context, final String expandText, final BytePair style, final byte alignment,
            Bitmap icon, final boolean expanded, final PropertyAccessor accessor, Theme theme) {
        super(context);

        // The state is stored before inflating, but the button background is applied only at the
        // end, once the button and both backgrounds exist.
        this.expanded = expanded;
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.group_expand_button_layout, this);

        // Alignment 1 is right, 2 is centered, and any other value is left; all of them are
        // vertically centered.
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.GroupLinearLayout);
        switch (alignment) {
        case 1:
            linearLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
        case 2:
            linearLayout.setGravity(Gravity.CENTER);
            break;
        default:
            linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
        }

        final TextView textView = (TextView) findViewById(R.id.GroupExpandGroupText);
        // The title stays on one line and is cut with an ellipsis, so a long title never makes the
        // header taller.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(expandText);

        ViewStyles.styleTextColor(textView, style, ViewStyles.stripAlpha(theme.getColor16()));
        final ImageView imageView = (ImageView) findViewById(R.id.GroupImageView);
        if (icon != null) {
            // The icon is shown scaled by 0.75. The minimum width matches the scaled width so the
            // label cannot squeeze the icon.
            Bitmap scaledIcon = BitmapCodec.scaleByFactor(icon, 0.75F);
            imageView.setImageBitmap(scaledIcon);
            imageView.setMinimumWidth(scaledIcon.getWidth());
        } else {
            this.removeView(imageView);
            // without an icon the text takes the full width and is aligned itself
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // This uses the same alignment mapping as the container above, applied to the text
            // because it now fills the row.
            switch (alignment) {
            case 1:
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                textView.setGravity(Gravity.CENTER);
                break;
            default:
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            }

        }

        // Both backgrounds are built once from the false and true images of each state. Toggling
        // then only swaps drawables and never reloads images.
        collapsedBackground = DrawableFactory.createStateDrawable(getContext(),
                (Bitmap) accessor.getCollapsedImage(false), (Bitmap) accessor.getCollapsedImage(true));
        expandedBackground = DrawableFactory.createStateDrawable(getContext(),
                (Bitmap) accessor.getExpandedImage(false), (Bitmap) accessor.getExpandedImage(true));

        expandButton = (MovilizerCompoundButton) findViewById(R.id.GroupExpandMovilizerCompoundButton);
        // This must run after expandButton and both backgrounds are assigned; setExpanded
        // dereferences all three.
        setExpanded(this.expanded);
    }

    /**
     * Records the state and swaps the button background to match. The invalidate forces a redraw
     * with the new drawable.
     */
    private void setExpanded(final boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            expandButton.setBackgroundDrawable(expandedBackground);
        } else {
            expandButton.setBackgroundDrawable(collapsedBackground);
        }
        expandButton.invalidate();
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Only flips the header's indicator and state; showing or hiding the group's content is left
     * to the caller.
     */
    public final void toggleExpanded() {
        setExpanded(!expanded);
    }

}
