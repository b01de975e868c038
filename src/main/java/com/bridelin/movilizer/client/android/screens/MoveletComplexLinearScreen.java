/*
 * Builds a movelet screen that shows many questions at once and reports their answers together.
 * The questions go either into one shared scroll view or into weighted sections, one per ItemList.
 * bindScreen must run first: it sets up header, footer and background, inserts the question
 * container and fills questionViews, which every later callback reads. Each question view calls
 * showQuestion when its answer changes, and the screen then dispatches event 240 with the answers
 * of all questions. OK is passed on only once every question view reports itself answerable.
 */
package com.bridelin.movilizer.client.android.screens;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.data.BaseRecord;
import com.bridelin.movilizer.client.data.ItemList;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.RowSource;

public class MoveletComplexLinearScreen extends AbstractMoveletScreen implements ScreenCallback, NavigationListener,
        EventData {
    /**
     * One view per question. Each is stored at the slot given by its record's getColumnCount(),
     * not in display order. The array stays null until bindScreen creates it.
     */
    private QuestionScreenView[] questionViews;
    private final AppConfig appConfig;

    public MoveletComplexLinearScreen(ActivityHelper host, Size screenState, int screenId,
                                      AppConfig appConfig, ErrorListener errorListener) {
        super(host, R.layout.movelet_screen, appConfig, errorListener);
        this.appConfig = appConfig;
    }

    /**
     * Returns the screen itself, so the event data is read through getValue when it is used rather
     * than copied at bind time.
     */
    @Override
    protected final EventData getEventData() {
        return this;
    }

    @Override
    public final void onStateChanged(Size state) {
        // Guarded because a size change can arrive before bindScreen has created the views.
        if(questionViews != null) {
            for (int i = 0; i < questionViews.length; i++) {
                questionViews[i].onOptionsChanged(state);
            }
        }
    }

    /**
     * Called by the question view whose answer changed. Only the source's slot takes newValue;
     * every other slot takes that view's current answer. For example, with three views and the
     * source at slot 1, the payload is {answer0, newValue, answer2}. The source is matched with
     * equals.
     */
    @Override
    public final void showQuestion(final EventData newValue,
                                   final QuestionScreenView source) {
        int count = questionViews.length;

        Object[] allAnswers = new Object[count];
        for (int i = 0; i < count; i++) {
            if (questionViews[i].equals(source))
                allAnswers[i] = newValue.getValue();
            else
                allAnswers[i] = questionViews[i].getAnswer();
        }

        // Unlike MoveletSimpleScreen, which forwards the single value, this payload is an Object[]
        // with one entry per question slot.
        dispatchEvent(240, new EventDataValue(allAnswers));
    }

    @Override
    public final void bindScreen(final Record raw) {
        RowSource source = (RowSource) raw;
        header = ViewStyles.setupHeaderBar(rootView, raw, R.id.MoveletScreenHeaderBar);
        header.setScreenTitle(source.getTitle());

        // Footer
        footer = (FooterControl) findViewOfType(R.id.MoveletScreenFooterBar, FooterBar.class);
        ViewStyles.setupFooterBar(source.getKey(), (FooterBar) footer);
        footer.setNavigationListener(this);

        // The back button is added only for complete sources, while the OK button below is always
        // added. Each button gets two icon variants from the record's spec, chosen by false and
        // true.
        if (source.isComplete()) {
            footer.setBackButton(session.localize("command-back"), (Bitmap) raw.getSpec().getBackIcon(false),
                    (Bitmap) raw.getSpec().getBackIcon(true));
        }

        footer.setOkButton(session.localize("command-ok"), (Bitmap) raw.getSpec().getOkIcon(false),
                (Bitmap) raw.getSpec().getOkIcon(true));

        LinearLayout rootLayout = (LinearLayout) findViewOfType(R.id.MoveletScreen, LinearLayout.class);
        ViewStyles.applyBackground(raw.getKey().getGradient1(), rootLayout);

        // Looks up the same view as rootLayout, so the placeholder and the question container go
        // into the layout that carries the background.
        LinearLayout content = (LinearLayout) findViewOfType(R.id.MoveletScreen, LinearLayout.class);

        LinearLayout dummy = DrawableFactory.createDummyLayout(inflater);

        // Focus is requested on the placeholder, which goes in at child index 1 with the question
        // container right after it at index 2. The screen layout therefore needs at least one
        // existing child, or addView rejects the index.
        dummy.requestFocus();
        content.addView(dummy, 1);

        LinearLayout complexLayout = new LinearLayout(getContext());
        complexLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1.0 makes the container take the vertical space the screen layout's
        // other children leave, rather than sizing to its content.
        complexLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                1.0F));
        content.addView(complexLayout, 2);

        Size screenSize = host.getDisplaySize();
        ItemList[] rows = source.getAllItems();
        // Each record's getColumnCount() must lie between 0 and getCount() - 1, and every slot
        // must be filled. getValue, onOkPressed and onDestroy dereference every entry without a
        // null check.
        questionViews = new QuestionScreenView[source.getCount()];
        if (source.isSorted())
            addScrollQuestions(complexLayout, rows, screenSize);
        else
            addSectionQuestions(complexLayout, rows, screenSize);
    }

    @Override
    public final void onDestroy() {
        // Relies on bindScreen having run; unlike onStateChanged, it does not guard against a null
        // array.
        for (int i = 0; i < questionViews.length; i++) {
            questionViews[i].refreshContent();
        }
    }

    @Override
    public final void onCancel() {
        // Goes straight to the parent's OK handling, so cancelling skips the answerable check that
        // onOkPressed below applies.
        super.onOkPressed();
    }

    @Override
    public final void onOkPressed() {
        // A single unanswerable question stops the OK, and nothing reaches the parent. With no
        // questions the loop is empty and OK always proceeds.
        for (int i = 0, count = questionViews.length; i < count; i++) {
            if (!questionViews[i].isAnswerable()) {
                return;
            }
        }
        super.onOkPressed();
    }

    @Override
    public final void onResume() {

    }

    /**
     * Builds a new array on every call, in slot order, so later answer changes do not alter a
     * value already handed out.
     */
    @Override
    public final Object getValue() {
        int count = questionViews.length;
        Object[] allAnswers = new Object[count];
        for (int i = 0; i < count; i++) {
            allAnswers[i] = questionViews[i].getAnswer();
        }

        return allAnswers;
    }

    /**
     * Adds questions vertically into a single scroll view.
     *
     * @param parent The parent {@link android.widget.LinearLayout ViewGroup} of the added questions.
     * @param counts List of {@link ItemList} holding the questions to display.
     * @param screenState The current {@link Size} of the application.
     */
    private void addScrollQuestions(LinearLayout parent, ItemList[] counts, Size screenState) {
        // All lists share one scroll view. Questions are added to it in list order and then record
        // order, while their array slot still comes from getColumnCount().
        ScrollView scrollView = DrawableFactory.createComplexContentScrollView(inflater);
        parent.addView(scrollView);

        LinearLayout linearScrollLayout = (LinearLayout) scrollView.findViewById(R.id.MoveletScreenContent);

        for (int j = 0; j < counts.length; j++) {
            BaseRecord[] items = counts[j].toArray();
            for (int i = 0; i < items.length; i++) {
                BaseRecord next = items[i];

                // Normal Cells
                LinearLayout questionLayout = DrawableFactory.createWeightCellLayout(inflater);
                linearScrollLayout.addView(questionLayout);
                // Passes false as the final argument here. addSectionQuestions passes whether the
                // section holds exactly one question.
                questionViews[next.getColumnCount()] = QuestionScreenView.create(rootView, host, next,
                        10, eventListener, appConfig, this, screenState, false);
                reportUnsupported(questionViews[next.getColumnCount()], next);

                questionLayout.addView(questionViews[next.getColumnCount()]);
            }
        }
    }

    /**
     * Adds questions table by table, each table in its own weighted layout.
     *
     * @param parent The parent {@link android.widget.LinearLayout ViewGroup} of the table layouts.
     * @param tableContainers List of {@link ItemList}.
     * @param screenState The current {@link Size} of the application.
     */
    private void addSectionQuestions(LinearLayout parent, ItemList[] tableContainers, Size screenState) {
        // Add Question Tables
        for (int j = 0; j < tableContainers.length; j++) {
            ItemList tableContainer = tableContainers[j];

            LinearLayout tableLayout = new LinearLayout(getContext());
            tableLayout.setOrientation(LinearLayout.VERTICAL);
            // Each section gets height 0 and weight getTotalSize(), so sections split the
            // container in proportion. For example, sizes 1 and 3 give 25% and 75% of the height.
            tableLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    tableContainer.getTotalSize()));
            parent.addView(tableLayout);

            // Table View
            boolean isExpanded = tableContainer.isSingleSpecial();
            View newActiveLayout;

            // A single-special section uses a non-scrolling cell layout without padding and
            // isolated cells. Any other section scrolls, with its scrollbars kept visible instead
            // of fading.
            if (isExpanded) {
                newActiveLayout = DrawableFactory.createCellLayoutNoPadding(inflater);
            }
            else {
                newActiveLayout = DrawableFactory.createComplexContentScrollView(inflater);
                newActiveLayout.setScrollbarFadingEnabled(false);
            }

            tableLayout.addView(newActiveLayout);

            // Table Layout
            LinearLayout linearTableLayout = (LinearLayout) newActiveLayout
                    .findViewById(R.id.MoveletScreenContent);
            linearTableLayout.setOrientation(LinearLayout.VERTICAL);

            // True if the table holds exactly one question
            ItemList tableQuestions = tableContainer;
            // True only for a section holding exactly one record; passed to each of that section's
            // question views.
            boolean isSingle = tableQuestions != null && tableQuestions.toArray() != null
                    && tableQuestions.toArray().length == 1;

            BaseRecord[] viewQuestions = tableContainer.toArray();
            // Table - Questions
            for (int i = 0; i < viewQuestions.length; i++) {
                BaseRecord next = viewQuestions[i];

                LinearLayout questionLayout;
                if (isExpanded) {
                    // Full Cells
                    questionLayout = DrawableFactory.createIsolatedCellLayout(inflater);
                }
                else {
                    // Normal Cells
                    questionLayout = DrawableFactory.createWeightCellLayout(inflater);
                }

                // Questions share their section's height by the weight getDispVariant(). For
                // example, weights 1 and 2 split it one third to two thirds.
                questionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        0, next.getDispVariant()));
                linearTableLayout.addView(questionLayout);
                // Stored at the record's getColumnCount() slot, so two records with the same value
                // would overwrite one another.
                questionViews[next.getColumnCount()] = QuestionScreenView.create(rootView, host, next,
                        10, eventListener, appConfig, this, screenState, isSingle);
                reportUnsupported(questionViews[next.getColumnCount()], next);

                questionLayout.addView(questionViews[next.getColumnCount()]);
            }
        }
    }
}
