package com.bridelin.movilizer.client.android.screens;

import com.bridelin.movilizer.client.android.screens.views.QuestionScreenView;
import com.bridelin.movilizer.client.app.EventData;

/**
 * Callbacks of a screen.
 */
public interface ScreenCallback {

    /**
     * This callback is called to ask a question.
     */
    void showQuestion(EventData event, QuestionScreenView callback);

    /**
     * This callback is called on cancel.
     */
    void onCancel();
}
