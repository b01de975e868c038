/*
 * Shows a calendar question as either a month grid or a day view of appointments taken from a
 * profile record, and turns taps, typed text and button presses into result values passed to a
 * screen callback. The constructor builds the header, content area and footer according to
 * displayMode, then runs loadEvents to fill the shared AppointmentIndex and find the special entry
 * indices. It then picks the starting date and view from the initial month string and applies any
 * start/end range to both views. Both views share one appointment index, but only one is attached
 * to contentContainer at a time, and showingMonth records which. Switching views or changing
 * options moves the shown date across, and the date reported out is formatted as yyyy-MM-dd.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.screens.ScreenCallback;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.calendar.Appointment;
import com.bridelin.movilizer.client.android.ui.calendar.AppointmentIndex;
import com.bridelin.movilizer.client.android.ui.calendar.SelectionListener;
import com.bridelin.movilizer.client.android.ui.calendar.day.CalendarDayView;
import com.bridelin.movilizer.client.android.ui.calendar.month.CalendarMonthView;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewTitleBar;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewToolBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.footer.FooterControl;
import com.bridelin.movilizer.client.android.ui.header.HeaderSwitchControl;
import com.bridelin.movilizer.client.android.ui.header.SwitchViewListener;
import com.bridelin.movilizer.client.android.ui.util.DensityBucket;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.ProfileRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarScreenView extends QuestionScreenView
        implements SelectionListener, ActionButtonListener, SwitchViewListener {

    private static final String TAG = CalendarScreenView.class.getSimpleName();

    /**
     * dayFormat parses full dates (initial month, range bounds) and formats every date this screen
     * reports; monthFormat is only a fallback for parsing the initial month.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
    /**
     * Filled once by loadEvents and handed to every calendar view built here, so views rebuilt in
     * onOptionsChanged see the same appointments without reloading.
     */
    private final AppointmentIndex eventStore;

    private final ProfileRecord screenData;
    /**
     * True while the month view is the one attached to contentContainer; formatCurrentDate,
     * onOptionsChanged and onSwitchViewClicked read the date from the view this flag selects.
     */
    private boolean showingMonth;
    /**
     * Record indices of the special entries that loadEvents finds, or -1 if none; onTextSelected
     * needs startDateIndex, onActionPressed needs actionIndex, and getAnswer reads valueIndex.
     */
    private int actionIndex, startDateIndex, valueIndex;
    /**
     * Result codes copied from the record in the constructor: actionType only when the record is
     * flagged, valueType only when it is active; otherwise both stay -1, and onActionPressed does
     * nothing while actionType is -1.
     */
    private short actionType, valueType;

    private final ScreenCallback eventListener;
    private Size styleConfig;
    private final DisplayMetrics metrics;
    private final DensityBucket displayScale;

    private FooterControl footerView;
    private HeaderSwitchControl headerView;
    private ViewGroup contentContainer;
    private ActionButtonControl actionFooter;

    private CalendarMonthView monthView;
    private CalendarDayView dayView;

    public CalendarScreenView(View parentView, ActivityHelper activity, Record data, int type,
                              ErrorListener errorListener, ScreenCallback screenListener, Size style) {

        super(parentView, activity, data, type, errorListener);
        this.showingMonth = true;
        this.eventStore = new AppointmentIndex();
        this.startDateIndex = -1;
        this.actionIndex = -1;
        this.actionType = (short) -1;
        this.valueIndex = -1;
        this.valueType = (short) -1;
        this.screenData = (ProfileRecord) data;
        this.eventListener = screenListener;
        this.styleConfig = style;
        this.metrics = this.activity.getDisplayMetrics();
        this.displayScale = DensityUtils.getDensityBucket(this.activity.getActivity());
        this.footerView = getFooterBar();
        // Mode 10 puts a title bar with the view switch, and later a separate toolbar for the
        // action button, inside a vertical layout; other modes use the header bar above a scroll
        // view and reuse the footer bar as the action control.
        switch (displayMode) {
            case 10:
                contentContainer = DrawableFactory.createVerticalLinearLayout(getContext());
                addView(contentContainer);
                // Starts with the month icons; they are set again further down once the starting
                // view is known.
                headerView = addTitleBarWithSwitch(screenData, contentContainer, (Bitmap) questionImages.getMonthViewImage(false), (Bitmap) questionImages.getMonthViewImage(true), this);
                actionFooter = createToolBar((Bitmap) questionImages.getActionIcon(false), (Bitmap) questionImages.getActionIcon(true), this);
                actionFooter.setActionButtonListener(this);
                actionFooter.setActionButtonEnabled(true);
                break;
            default:
                headerView = createHeaderBar(screenData);
                headerView.setSwitchViewButtonListener(this);
                View containerView = DrawableFactory.createSimpleContentScrollView(layoutInflater);
                addView(containerView);
                contentContainer = (ViewGroup) containerView.findViewById(R.id.MoveletScreenContent);
                // Here actionFooter and footerView are the same object, so the action button and
                // the OK button share one footer.
                actionFooter = footerView;
                actionFooter.setActionButtonListener(this);
                break;
        }

        // Added before the calendar view so the question text stays above it; in mode 10 it
        // follows the title bar already placed in contentContainer.
        addQuestionText(screenData.getLabelText(), contentContainer, questionStyle);
        // Runs before either view is built, so eventStore and the special indices are filled by
        // the time the views receive them.
        loadEvents(screenData);
        Date activeDate;
        // A full yyyy-MM-dd value opens the day view on that day; a yyyy-MM value opens the month
        // view; a blank or unparseable value opens the month view on today, since showingMonth
        // keeps its true default.
        if (!StringUtils.isBlank(screenData.getInitialMonth())) {
            try {
                // A month-only string has no day part, so this parse throws and control moves on
                // to monthFormat.
                activeDate = dayFormat.parse(screenData.getInitialMonth());
                showingMonth = false;
            } catch (ParseException e) {

                try {
                    // A month-only parse gives the first day of that month at midnight.
                    activeDate = monthFormat.parse(screenData.getInitialMonth());

                    if (activeDate != null) {
                        Calendar todayCal = Calendar.getInstance();
                        int year = todayCal.get(Calendar.YEAR);
                        int month = todayCal.get(Calendar.MONTH);
                        int day = todayCal.get(Calendar.DAY_OF_MONTH);

                        // Today's year, month and day were saved first, because setTime overwrites
                        // them with the parsed date.
                        todayCal.setTime(activeDate);

                        // a month-only date in the current month keeps today's day
                        if (todayCal.get(Calendar.YEAR) == year
                                && todayCal.get(Calendar.MONTH) == month) {

                            // If today is the 17th and the string names the current month, the
                            // active date moves from day 1 to day 17; a different month keeps day
                            // 1.
                            todayCal.set(Calendar.DATE, day);
                            activeDate = todayCal.getTime();
                        }
                    }

                    showingMonth = true;
                } catch (ParseException e1) {
                    activeDate = Calendar.getInstance().getTime();
                }
            }
        } else {
            activeDate = Calendar.getInstance().getTime();
        }

        Context context = getContext();
        StringMapper appSettings = this.appSettings;
        Size dims = this.styleConfig;

        // Both views are built now with the same date and store; only the one matching
        // showingMonth is attached, and the other is kept for onSwitchViewClicked. Only the month
        // view receives the style size.
        this.monthView = new CalendarMonthView(context, screenData, appSettings, eventStore, dims, displayScale, metrics, activeDate, this);

        Context context1 = getContext();
        StringMapper appSettings1 = this.appSettings;

        this.dayView = new CalendarDayView(context1, screenData, appSettings1, eventStore, displayScale, metrics, activeDate, this);

        if (showingMonth) {
            contentContainer.addView(monthView);
            headerView.setSwitchViewImages((Bitmap) questionImages.getMonthViewImage(false), (Bitmap) questionImages.getMonthViewImage(true));
        } else {
            contentContainer.addView(dayView);
            headerView.setSwitchViewImages((Bitmap) questionImages.getDayViewImage(false), (Bitmap) questionImages.getDayViewImage(true));
        }
        // A flagged record enables the action button with its own result code; in mode 10 the
        // toolbar is added after the calendar view so it sits below it, while in other modes it is
        // the footer already in place.
        if (screenData.isFlagged()) {
            this.actionType = screenData.getShortCode();
            actionFooter.setActionButtonImages((Bitmap) questionImages.getActionIcon(false), (Bitmap) questionImages.getActionIcon(true));
            if (displayMode == 10)
                contentContainer.addView((ComplexScreenViewToolBar) actionFooter);
        }
        // An active record shows the OK button with the summary text and sets the result code
        // getAnswer uses.
        if (screenData.isActive()) {
            this.valueType = screenData.getShortLimit();
            footerView.setOkButton(screenData.getSummary(), (Bitmap) questionImages.getOkIcon(false), (Bitmap) questionImages.getOkIcon(true));
        } else {
            footerView.hideOkButton();
        }
        String startDateString = screenData.getStartDate();
        String endDateString = screenData.getEndDate();
        // The range is applied when either bound is given. A bad end date only logs and leaves
        // that bound null, but a bad start date jumps to the outer catch and skips setDateRange on
        // both views, so no range is set at all, even with a valid end date.
        if (!StringUtils.isBlank(startDateString) || !StringUtils.isBlank(endDateString)) {
            try {
                Date startDate = null;
                Date endDate = null;

                if (!StringUtils.isBlank(startDateString))
                    startDate = dayFormat.parse(startDateString);

                if (!StringUtils.isBlank(endDateString)) {
                    try {
                        endDate = dayFormat.parse(endDateString);
                    } catch (ParseException e1) {
                        Log.w(TAG, "Invalid end date: " + endDateString, e1);
                    }
                }

                monthView.setDateRange(startDate, endDate, false);
                dayView.setDateRange(startDate, endDate, false);

            } catch (ParseException e) {
                Log.w(TAG, "Invalid start date: " + screenData.getStartDate(), e);
            }
        }
    }

    /**
     * Walks every record entry: present entries become appointments, and the rest are sorted as
     * option, set or hidden entries, checked in that order. A later match overwrites the index, so
     * the last such entry wins. An entry that throws ParseException or IllegalArgumentException is
     * skipped and the loop goes on.
     */
    private void loadEvents(ProfileRecord data) {

        int count = data.getLength();

        for (int i = 0; i < count; i++) {

            try {

                if (data.isPresentAt(i)) {
                    // The record index i is passed first, alongside the entry's fields.
                    Appointment event = new Appointment(
                            i,
                            data.getRefAt(i),
                            data.getTagAt(i),
                            data.getValueAtIndex(i),
                            data.getTextAt(i),
                            data.getPart(i),
                            data.getByteAt(i));

                    eventStore.add(event);
                } else if (data.isOptionAt(i)) {
                    this.startDateIndex = i;
                } else if (data.isSetAt(i)) {
                    this.actionIndex = i;
                } else if (data.isHidden(i)) {
                    this.valueIndex = i;
                }
            } catch (ParseException e) {
            } catch (IllegalArgumentException illegal) {
            }
        }
    }

    /**
     * Month mode reports the month view's navigation date, and day mode reports the day view's
     * current date, both as yyyy-MM-dd.
     */
    private String formatCurrentDate() {
        if (showingMonth) {
            return dayFormat.format(this.monthView.getNavigationDate());
        } else {
            return dayFormat.format(this.dayView.getCurrentDate());
        }
    }

    @Override
    public final Object getAnswer() {
        // The result code is valueType (-1 unless the record is active), the text comes from the
        // entry at valueIndex, and the value is the date on show.
        String defaultResult = screenData.getTextOf(valueIndex);
        return new ResultValue(valueType, defaultResult, formatCurrentDate());
    }

    @Override
    public final void onDateSelected(int eventIndex) {
        // Builds the result from the record entry at eventIndex (its code, text and string value)
        // and hands it to the callback with this screen as the source.
        short resultCode = screenData.getShortOf(eventIndex);
        String defaultResult = screenData.getTextOf(eventIndex);
        String clientKey = screenData.getStringAt(eventIndex);
        ResultValue result = new ResultValue(resultCode, defaultResult, clientKey);
        eventListener.showQuestion(new EventDataValue(result), this);
    }

    @Override
    public final void onOptionsChanged(Size style) {
        this.styleConfig = style;

        contentContainer.removeAllViews();
        contentContainer.invalidate();

        Date date;
        if (showingMonth) {
            // The month view's current date is used here, not the navigation date that
            // formatCurrentDate reports.
            date = monthView.getCurrentDate();
        } else {
            date = dayView.getCurrentDate();
        }

        Context context = getContext();
        ProfileRecord data = this.screenData;
        StringMapper settings = this.appSettings;
        AppointmentIndex store = this.eventStore;
        Size style2 = this.styleConfig;
        DensityBucket scale = this.displayScale;
        DisplayMetrics metrics = this.metrics;

        this.monthView = new CalendarMonthView(context, data, settings, store, style2, scale, metrics, date, this);

        Context context1 = getContext();
        ProfileRecord data1 = this.screenData;
        StringMapper appSettings2 = this.appSettings;
        AppointmentIndex eventStore = this.eventStore;
        DensityBucket scale1 = this.displayScale;
        DisplayMetrics metrics1 = this.metrics;

        this.dayView = new CalendarDayView(context1, data1, appSettings2, eventStore, scale1, metrics1, date, this);

        switch (displayMode) {
            case 10:
                // In mode 10 the title bar lives inside contentContainer, so it was removed above
                // and must go back first; in other modes the header sits outside the container and
                // only its icons are set again.
                contentContainer.addView((ComplexScreenViewTitleBar) headerView);
                addQuestionText(screenData.getLabelText(), contentContainer, questionStyle);
                if (showingMonth) {
                    contentContainer.addView(this.monthView);
                } else {
                    contentContainer.addView(this.dayView);
                }
                if (screenData.isFlagged()) {
                    contentContainer.addView((ComplexScreenViewToolBar) actionFooter);
                }
                break;
            default:
                addQuestionText(screenData.getLabelText(), contentContainer, questionStyle);
                if (showingMonth) {
                    contentContainer.addView(this.monthView);
                    headerView.setSwitchViewImages((Bitmap) questionImages.getMonthViewImage(false), (Bitmap) questionImages.getMonthViewImage(true));
                } else {
                    contentContainer.addView(this.dayView);
                    headerView.setSwitchViewImages((Bitmap) questionImages.getDayViewImage(false), (Bitmap) questionImages.getDayViewImage(true));
                }
                break;
        }

        // Same range logic as in the constructor, needed again because the new views start without
        // a range; a bad start date again skips both setDateRange calls.
        if (!StringUtils.isBlank(screenData.getStartDate())
                || !StringUtils.isBlank(screenData.getEndDate())) {

            try {
                String startDateString = screenData.getStartDate();
                String endDateString = screenData.getEndDate();

                Date startDate = null;
                Date endDate = null;

                if (!StringUtils.isBlank(startDateString))
                    startDate = dayFormat.parse(startDateString);

                if (!StringUtils.isBlank(endDateString)) {
                    try {
                        endDate = dayFormat.parse(endDateString);
                    } catch (ParseException e1) {
                        Log.w(TAG, "Invalid end date: " + endDateString, e1);
                    }
                }

                monthView.setDateRange(startDate, endDate, false);
                dayView.setDateRange(startDate, endDate, false);

            } catch (ParseException e) {
                Log.w(TAG, "Invalid start date: " + screenData.getStartDate(), e);
            }
        }
    }

    @Override
    public final void onTextSelected(String input) {
        // Only forwards when loadEvents found an option entry; the typed text becomes the result
        // value under that entry's code and text.
        if (startDateIndex >= 0) {
            ResultValue result = new ResultValue(
                    screenData.getShortOf(startDateIndex),
                    screenData.getTextOf(startDateIndex),
                    input);

            eventListener.showQuestion(new EventDataValue(result), this);
        }
    }

    @Override
    public final void refreshContent() {
    }

    @Override
    public final void onSwitchViewClicked() {
        // Toggles the view and carries the outgoing view's date across: day to month through
        // setCurrentDate, month to day through showDate.
        showingMonth = !showingMonth;

        if (showingMonth) {
            headerView.setSwitchViewImages((Bitmap) questionImages.getMonthViewImage(false), (Bitmap) questionImages.getMonthViewImage(true));
            Date tmp = this.dayView.getCurrentDate();
            this.monthView.setCurrentDate(tmp);
            contentContainer.removeView(this.dayView);
            if (displayMode == 10) {
                contentContainer.addView(this.monthView);
                if (screenData.isFlagged()) {
                    // Removing and re-adding moves the toolbar to the end of the container, so it
                    // stays below the calendar view just added.
                    contentContainer.removeView((ComplexScreenViewToolBar) actionFooter);
                    contentContainer.addView((ComplexScreenViewToolBar) actionFooter);
                }
            } else {
                contentContainer.addView(this.monthView);
            }
            contentContainer.invalidate();
        } else {
            headerView.setSwitchViewImages((Bitmap) questionImages.getDayViewImage(false), (Bitmap) questionImages.getDayViewImage(true));
            Date tmp = this.monthView.getCurrentDate();
            this.dayView.showDate(tmp);
            contentContainer.removeView(this.monthView);
            if (displayMode == 10) {
                contentContainer.addView(this.dayView);
                if (screenData.isFlagged()) {
                    contentContainer.removeView((ComplexScreenViewToolBar) actionFooter);
                    contentContainer.addView((ComplexScreenViewToolBar) actionFooter);
                }
            } else {
                contentContainer.addView(this.dayView);
            }
            contentContainer.invalidate();
        }
    }

    @Override
    public final boolean isAnswerable() {
        return true;
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onActionPressed() {
        if (DebugFlags.ENABLED) {
            Log.d(TAG, "onActionSelected()");
        }

        // Fires only when the record has an action entry and is flagged; the result value is the
        // date on show.
        if (actionIndex != -1 && actionType != -1) {
            String defaultResult = screenData.getTextOf(actionIndex);
            ResultValue result = new ResultValue(actionType, defaultResult, formatCurrentDate());

            if (DebugFlags.ENABLED) {
                // formatCurrentDate is called a second time just for this log line.
                Log.d(TAG, "onActionSelected(): fireEvent: (additional client key: "
                        + defaultResult + " / navigationDateString: " + formatCurrentDate());
            }

            eventListener.showQuestion(new EventDataValue(result), this);
        }
    }
}
