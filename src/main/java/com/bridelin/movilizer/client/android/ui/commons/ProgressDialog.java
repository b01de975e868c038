/*
 * Builds and shows a progress dialog. It inflates a layout with a spinning image and a message
 * limited to five lines, and it keeps the cancel button only when a cancel listener is given. The
 * static create method is the entry point: it constructs the dialog, sizes its window to wrap its
 * content, makes it cancelable only when a listener exists, and shows it. While the dialog is
 * open, updateTitle replaces the message, and dismiss stops the animation before closing. A click
 * on the cancel button goes through cancel(), so the registered OnCancelListener hears about it.
 */
package com.bridelin.movilizer.client.android.ui.commons;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.ui.commons.dialog.MaxWidthDialogLinearLayout;
import com.bridelin.movilizer.client.android.ui.commons.dialog.StyledDialog;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

/*
 * Progress dialog with a rotating animation and an optional cancel button.
 */
public final class ProgressDialog extends StyledDialog implements
		View.OnClickListener {

	private final ImageView animationView;
	private final TextView titleView;
	private final Button cancelButton;

	private ProgressDialog(Context context, String message, String cancelText,
			int maxWidth, DialogInterface.OnCancelListener cancelListener) {

		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContainer = inflater.inflate(
				com.bridelin.movilizer.client.android.demo.app.R.layout.custom_progress_dialog, null);
		cancelButton = (Button) dialogContainer
				.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.CustomProgressDialogCancelButton);

		// With a listener, the button is styled and wired, and a blank cancelText keeps the
		// layout's own label. Without a listener, the button is removed from the inflated root,
		// which is cast to LinearLayout for that purpose.
		if (cancelListener != null) {
			this.setOnCancelListener(cancelListener);
			styleButton(cancelButton);
			if (!StringUtils.isBlank(cancelText)) {
				cancelButton.setText(cancelText);
			}
			cancelButton.setOnClickListener(this);
		} else {
			((LinearLayout) dialogContainer).removeView(cancelButton);
		}

		final int fontColor = context.getResources().getColor(
				com.bridelin.movilizer.client.android.demo.app.R.color.dialog_text);

		animationView = (ImageView) dialogContainer
				.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.CustomProgressDialogAnimation);
		animationView
				.setImageResource(com.bridelin.movilizer.client.android.demo.app.R.drawable.dialog_progress);
		titleView = (TextView) dialogContainer
				.findViewById(com.bridelin.movilizer.client.android.demo.app.R.id.CustomProgressDialogTitle);
		titleView.setText(message);
		titleView.setMaxLines(5);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		ViewStyles.styleTextColor(titleView, new BytePair((byte) 0,
				(byte) 0), fontColor);

		// The inflated view is wrapped in a MaxWidthDialogLinearLayout built with the caller's
		// maxWidth, and that wrapper, not the inflated root, becomes the content view.
		MaxWidthDialogLinearLayout dialogLayout = new MaxWidthDialogLinearLayout(
				getContext(), maxWidth);
		dialogLayout.addView(dialogContainer);

		this.setContentView(dialogLayout);

				
		//set rotation of animation image
		Animation rotate = AnimationUtils.loadAnimation(this.getContext(),
				com.bridelin.movilizer.client.android.demo.app.R.anim.clockwise_rotation);
		// Repeating without end keeps the image spinning for as long as the dialog is open, until
		// dismiss clears the animation.
		rotate.setRepeatCount(Animation.INFINITE);
						
		animationView.startAnimation(rotate);
					


	}

	public static ProgressDialog create(Context context, int maxWidth, String message, String cancelText,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context, message,
				cancelText, maxWidth, cancelListener);
        // The window layout is set after construction so that the dialog wraps its content instead
        // of using the window's default size.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			// Only a dialog with a cancel listener can be cancelled by the back key. Without one,
			// it stays up until dismiss is called.
			if(cancelListener!=null){
				dialog.setCancelable(true);
			}else{
				dialog.setCancelable(false);
			}
		// The dialog is already showing when it is returned, and the caller must dismiss it when
		// the work ends.
		dialog.show();
		return dialog;
	}

	public final void updateTitle(String title) {
		titleView.setText(title);
		titleView.invalidate();
	}

	@Override
	public final void dismiss() {
		// The repeating rotation is stopped before the window closes so the animation does not
		// keep running on the detached view.
		animationView.clearAnimation();
		super.dismiss();
	}

	@Override
	public final void onClick(View view) {
		// cancel() dismisses the dialog and notifies the OnCancelListener set in the constructor.
		// Because it goes through this class's dismiss, the animation is cleared as well.
		if (view != null && view.equals(cancelButton)) {
			this.cancel();
		}
	}
}
