/*
 * Shows a single localized message under the screen's title in place of any content. With no
 * input, the answer is null and validation always passes.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.view.View;
import android.view.ViewGroup;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.header.HeaderBar;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.ExtendedBase;
import com.bridelin.movilizer.client.data.Record;

/**
 * Used for unknown screen types.
 * Simply displays a warning about not supported screen type.
 */
public class NotSupportedScreenView extends QuestionScreenView {

    /**
     * Cast from the Record argument only to read the title; a record that is not an ExtendedBase
     * makes the constructor throw ClassCastException.
     */
    private final ExtendedBase screenModel;

    public NotSupportedScreenView(
            final View inflater,
            final ActivityHelper activityHelper,
            final Record screenModel,
            final int displayMode,
            final ErrorListener errorListener) {

        super(inflater, activityHelper, screenModel, displayMode, errorListener);

        this.screenModel = (ExtendedBase) screenModel;

        ViewGroup contentContainer;
        // Display mode 10 puts the title bar in a new vertical layout. Other modes reuse the
        // inflated header bar, show a warning icon with the title and place the message in a
        // scroll view's content area.
        switch (this.displayMode) {
	    case 10: {
			contentContainer = DrawableFactory.createVerticalLinearLayout(this.getContext());
			this.addView(contentContainer);
			addTitleBar(this.screenModel, contentContainer);
			break;
	    }
	    default:{
	    	HeaderBar header = (HeaderBar)this.requireView(R.id.MoveletScreenHeaderBar, HeaderBar.class);
	    	header.setScreenTypeIconResource(R.drawable.dialog_warning);
	    	header.setScreenTitle(this.screenModel.getTitle());
	    	View content = DrawableFactory.createSimpleContentScrollView(this.layoutInflater);
	    	addView(content);
	    	contentContainer = (ViewGroup)content.findViewById(R.id.MoveletScreenContent);
	        break;
	    }    
        }
        
        // add message to content container
        addQuestionText(appSettings.localize("not-supported-screen-type"), contentContainer, questionStyle);
    }

    @Override
    public final void onResume() {
    }

	@Override
    public final Object getAnswer() {
        // There are no input fields, so there is no answer to report.
        return null;
    }

	@Override
    public final void onOptionsChanged(Size toolbarSize) {
    }

	@Override
    public final void refreshContent() {
        // no editors to release.
    }

	@Override
    public final boolean isAnswerable() {
        // There is nothing to validate, so the screen always counts as answerable.
        return true;
    }
}
