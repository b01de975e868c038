package com.bridelin.movilizer.client.android.ui.textitem;

import android.net.Uri;

/**
 * A {@link SmsCallListener} is used to inform the client that a selection whether to send an SMS or to call a number
 * has been made.
 */
public interface SmsCallListener {

    /**
     * The user has selected that he wants to send an SMS.
     * @param smsUri the uri
     */
    void onSmsSelected(Uri smsUri);

    /**
     * The user has selected that he wants to call a number.
     * @param callUri the uri
     */
    void onCallSelected(Uri callUri);
}
