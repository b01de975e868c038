/*
 * Shows a cancelable dialog without a title that offers sending an SMS and calling a number as a
 * list of icon-and-text entries. Each entry is added only when its URI is given. Both entries
 * carry the same text, style and alignment and differ only in their icon and item id. The dialog
 * is its own selection listener and forwards a selection at position 0 or 1 to the SmsCallListener
 * along with the matching stored URI.
 */
package com.bridelin.movilizer.client.android.ui.textitem;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.android.ui.commons.selection.IconTextListViewContainer;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

public final class SmsCallDialog extends Dialog implements SelectionListener {

    /**
     * Kept so that onItemSelected can hand back the URI for the chosen entry; when null, no SMS
     * entry is bound.
     */
    private final Uri smsUri;
    private final Uri callUri;
    private final SmsCallListener listener;

    public SmsCallDialog(final Context context, final Uri smsUri, final Uri callUri, final String text,
            final BytePair style, final byte alignment, final Theme theme, final SmsCallListener listener) {
        super(context, R.style.DialogThemeNoTitle);
        this.smsUri = smsUri;
        this.callUri = callUri;
        this.listener = listener;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.sms_call_dialog, null);
        setContentView(contentView);
        setCancelable(true);

        final LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.DropDownDialogContent);

        final int backgroundColor = theme.getColor8();
        final int highlightColor = theme.getColor10();
        final int textColor = theme.getTextColor();

        // The list is drawn with theme color 8 as background, color 10 as highlight and the
        // theme's text color, and reports selections to this dialog.
        final IconTextListViewContainer container = new IconTextListViewContainer(this.getContext(),
                -1, backgroundColor, highlightColor, textColor,
                this, R.layout.listview_icon_text_item);

        linearLayout.addView(container);
        final Bitmap smsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_sms);
        final Bitmap phoneCallBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.listview_phonecall);
        // item id 0 sends an SMS, item id 1 calls the number
        if (smsUri!= null) {
            final SelectionItem2 action = new SelectionItem2(0, text, null, null, null,
                    smsBitmap, style, alignment);
            container.bindItem(action);
        }
        if (callUri != null) {
            final SelectionItem2 action = new SelectionItem2(1, text, null, null, null,
                    phoneCallBitmap, style, alignment);
            container.bindItem(action);
        }
    }

    @Override
    public final void onItemSelected(int position, Object data) {
        // Only positions 0 and 1 reach the listener; any other position is ignored, and this
        // method does not dismiss the dialog.
        if (position == 0) {
            listener.onSmsSelected(smsUri);
        } else if (position == 1) {
            listener.onCallSelected(callUri);
        }
    }
}
