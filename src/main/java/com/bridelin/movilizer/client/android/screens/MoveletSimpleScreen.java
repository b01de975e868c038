/*
 * Builds a movelet screen holding exactly one question view and forwards that view's changes and
 * answer. bindScreen sets up background, header, footer and the question. It must run before the
 * OK, resume, destroy and value callbacks, which use questionView without a null check.
 */
package com.bridelin.movilizer.client.android.screens;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.screens.views.QuestionScreenView;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.footer.FooterControl;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.data.ExtendedBase;
import com.bridelin.movilizer.client.data.Record;

public class MoveletSimpleScreen extends AbstractMoveletScreen implements ScreenCallback, NavigationListener,
        EventData {
    private QuestionScreenView questionView;
    private final AppConfig appConfig;
    /**
     * Last known screen size. It is passed to the question view at bind time, and onStateChanged
     * updates it only once a view exists.
     */
    private Size screenState;

    public MoveletSimpleScreen(ActivityHelper host, Size screenState, int screenId,
                               AppConfig appConfig, ErrorListener errorListener) {
        super(host, R.layout.movelet_screen, appConfig, errorListener);
        this.appConfig = appConfig;
        this.screenState = screenState;
    }

    @Override
    protected final EventData getEventData() {
        return this;
    }

    @Override
    public final void onStateChanged(Size state) {
        if(questionView != null) {
            this.screenState = state;
            questionView.onOptionsChanged(state);
        }
    }

    @Override
    public final void showQuestion(EventData value,
                                   QuestionScreenView source) {
        // The changed value is sent unchanged as event 240, whereas the multi-question screen
        // wraps all answers in an array.
        dispatchEvent(240, value);
    }

    @Override
    public final void bindScreen(final Record raw) {
        BaseRecord source = (BaseRecord) raw;

        LinearLayout rootLayout = (LinearLayout) findViewOfType(R.id.MoveletScreen, LinearLayout.class);
        ViewStyles.applyBackground(raw.getKey().getGradient1(), rootLayout);
        header = ViewStyles.setupHeaderBar(rootView, raw, R.id.MoveletScreenHeaderBar);

        footer = (FooterControl) findViewOfType(R.id.MoveletScreenFooterBar, FooterBar.class);
        ViewStyles.setupFooterBar(source.getKey(), (FooterBar) footer);

        // finished is read from the record only when it is an ExtendedBase. Otherwise it keeps its
        // inherited value, which still decides whether a back button is shown.
        if (raw instanceof ExtendedBase) {
            finished = source.isComplete();
        }
        footer.setNavigationListener(this);
        if (finished)
            footer.setBackButton(session.localize("command-back"), (Bitmap) raw.getSpec().getBackIcon(false), (Bitmap) raw.getSpec().getBackIcon(true));
        footer.setOkButton(session.localize("command-ok"), (Bitmap) raw.getSpec().getOkIcon(false), (Bitmap) raw.getSpec().getOkIcon(true));

        // Passes true as the final argument, as the multi-question screen does for a section
        // holding a single question.
        questionView = QuestionScreenView.create(rootView, host, source, 9,
                eventListener, appConfig, this, screenState, true);
        reportUnsupported(questionView, source);
        // Content
        LinearLayout content = (LinearLayout) findViewOfType(R.id.MoveletScreen, LinearLayout.class);

        // Dummy Layout
        LinearLayout dummy = DrawableFactory.createDummyLayout(inflater);
        dummy.requestFocus();
        // Both views go into the screen layout that carries the background: the placeholder at
        // index 1 and the question at index 2. The layout therefore needs at least one existing
        // child.
        content.addView(dummy, 1);
        content.addView(questionView, 2);
    }

    @Override
    public final void onCancel() {
        // Cancel runs the parent's OK handling directly and skips the answerable check below.
        super.onOkPressed();
    }

    @Override
    public final void onOkPressed() {
        // OK reaches the parent only when the question reports itself answerable; otherwise the
        // press is dropped.
        if (questionView.isAnswerable()) {
            super.onOkPressed();
        }
    }

    @Override
    public final void onResume() {
        questionView.onResume();
    }

    @Override
    public final void onDestroy() {
        questionView.refreshContent();
    }

    @Override
    public final Object getValue() {
        // Returns the single answer itself, not an array.
        return questionView.getAnswer();
    }

}
