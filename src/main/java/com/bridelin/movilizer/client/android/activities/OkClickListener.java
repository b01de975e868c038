/*
 * Click handler for the load-error dialog's OK button; it keeps no activity reference and its
 * onClick does nothing itself.
 */
package com.bridelin.movilizer.client.android.activities;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {

	OkClickListener(final FullSizeImageActivity activity) {
		super();
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

	}
}
