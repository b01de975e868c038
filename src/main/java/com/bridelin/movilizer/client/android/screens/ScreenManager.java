/*
 * Switches the Android activity between screens on request, and also shows progress messages,
 * notifications and alerts (tone plus vibration). The constructor measures the display in dp to
 * pick a layout mode (none, linear or grid) and, for grid, builds a root row that can host a side
 * bar next to the content. openView records a request under this object's lock and posts this
 * Runnable to the main handler; run then builds the screen through the factory, attaches its view,
 * and registers it for key and screen events. Configuration changes and side-bar toggles recompute
 * the content size and push it into the current screen.
 */
package com.bridelin.movilizer.client.android.screens;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.activities.callbacks.VoidCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.AndroidClientMain;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.app.ScreenListener;
import com.bridelin.movilizer.client.android.ui.commons.ProgressDialog;
import com.bridelin.movilizer.client.android.ui.sidebar.SideBarListener;
import com.bridelin.movilizer.client.android.ui.sidebar.SideBarView;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.Controller;
import com.bridelin.movilizer.client.app.EventData;
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.app.EventDispatcher;
import com.bridelin.movilizer.client.app.StartupDelegate;
import com.bridelin.movilizer.client.data.ErrorInfo;
import com.bridelin.movilizer.client.data.FlaggedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.common.Logger;
import com.bridelin.movilizer.client.settings.AppSettings;

/**
 * This screen manager handles screen request and notifications.
 * It also vibrates and plays an alert.
 */
public class ScreenManager implements Runnable, Controller, SideBarListener,
    VoidCallback {

    private final Logger logger;
    private final AppConfig config;
    private final ScreenFactory screenFactory;

    private static final String tag = ScreenManager.class.getSimpleName();
    private final boolean debugMode;
    private final LinearLayout rootLayout;
    /**
     * Package-visible so MessageDisplayRunnable and ScreenManagerHandler can reach the activity,
     * helper and dialog width directly.
     */
    final AndroidClientMain activity;
    final ActivityHelper app;
    final int dialogMaxWidth;
    private final Vibrator vibrator;
    /**
     * Complex UI support: 0 = none, 1 = linear, 2 = grid.
     */
    private byte layoutMode;
    /**
     * Holds the size at the last orientation seen; onConfigurationUpdate compares against it to
     * detect a flip, and the side-bar width maths starts from it.
     */
    private Size displaySize;
    private ViewGroup sideBarContainer;
    private ViewGroup contentContainer;
    private Size contentSize;
    private Handler handler;
    /**
     * These four fields are written together under the lock in openView and read by run, so a
     * second openView before the posted run executes replaces the pending request.
     */
    private int screenType;
    private Record screenData;
    private EventDispatcher screenOptions;
    private int requestId;
    /**
     * Last prompt forwarded; showPrompt drops a message equal to it, so only changes reach the
     * notification handler.
     */
    private String lastMessage = "";
    /**
     * Null until showProgress reports 100 percent; while null, playAlert skips the ringtone and
     * only vibrates.
     */
    private AppSettings settings;
    /**
     * showProgress dereferences this at 100 percent, so setState must be called before startup
     * progress completes.
     */
    private StartupDelegate state;

    private Screen currentScreen = null;
    /**
     * Created or retitled by MessageDisplayRunnable on the main thread, and cancelled and cleared
     * by run when the next screen is built.
     */
    ProgressDialog dialog;

    /**
     * Layout for side bar extensions.
     */
    private SideBarView sideBar;
    private boolean sideBarEnabled;
    /**
     * Tracks whether the side bar is attached to rootLayout; hideSideBar and showSideBar keep it
     * in step and updateContentSize uses it to reserve width.
     */
    private boolean sideBarShown = false;

    /**
     * Create new instance.
     *
     * @param app            the parent Android Activity helper object
     * @param screenFactory  the factory to produce new screens
     * @param mc             the configuration object
     */
    public ScreenManager(ActivityHelper app,
                         ScreenFactory screenFactory, final int dialogMaxWidth, AppConfig mc) {
        this.activity = (AndroidClientMain) app.getActivity();
        this.app = app;
        this.dialogMaxWidth = dialogMaxWidth;
        this.screenFactory = screenFactory;

        DisplayMetrics display = app.getDisplayMetrics();
        int wPx = display.widthPixels;
        int hPx = display.heightPixels;
        int d = display.densityDpi;

        if (DebugFlags.enabled) {
            Log.d(tag, "Display width: " + wPx);
            Log.d(tag, "Display height: " + hPx);
            Log.d(tag, "Display dp: " + d);
        }

        // The thresholds below are compared in dp, so pixel sizes are converted first; the debug
        // logs show both.
        int wDP = (int) DensityUtils.pxToDp(wPx, app.getActivity());
        int hDP = (int) DensityUtils.pxToDp(hPx, app.getActivity());

        final int minValue1DP = 900;
        final int minValue2DP = 550;
        if (DebugFlags.enabled) {
            Log.d(tag, "minValue1DP: " + minValue1DP);
            Log.d(tag, "minValue2DP: " + minValue2DP);
            Log.d(tag, "wDP: " + wDP);
            Log.d(tag, "hDP: " + hDP);
        }
        // Because 550 is below 900, the test reduces to "either side under 550 dp". Example:
        // 360x640 dp passes (360 < 550), its ratio 640/360 ≈ 1.78 exceeds 1.34, giving mode 1;
        // 480x600 dp gives ratio 1.25 and mode 0; 800x1280 dp fails the test and gets mode 2.
        if (wDP < minValue1DP && wDP < minValue2DP || hDP < minValue1DP
            && hDP < minValue2DP) {
            // check aspect ratio, use LINEAR only for higher ratio
            final float maxRatio = 1.34f;
            float ratio;
            if (wDP > hDP) {
                ratio = (float) wDP / hDP;
            } else {
                ratio = (float) hDP / wDP;
            }
            if (ratio > maxRatio) {
                layoutMode = 1;
                if (DebugFlags.enabled) {
                    Log.d(tag, "COMPLEX_UI_SUPPORT_LINEAR");
                }
            } else {
                layoutMode = 0;
                if (DebugFlags.enabled) {
                    Log.d(tag, "COMPLEX_UI_SUPPORT_NONE");
                }
            }
        } else {
            layoutMode = 2;
            if (DebugFlags.enabled) {
                Log.d(tag, "COMPLEX_UI_SUPPORT_GRID");
            }
        }
        // The factory reads this mode when building type-10 screens, so it must be set before the
        // first openView.
        screenFactory.setLayoutMode(layoutMode);
        displaySize = app.getDisplaySize();
        // Both start as the full display; content shrinks only once run or a configuration change
        // reserves room for a side bar.
        contentSize = app.getDisplaySize();

        this.config = mc;
        this.logger = this.config.getLogger();
        // The presence of a logger also decides whether playAlert rethrows failures instead of
        // ignoring them.
        this.debugMode = logger != null;
        this.vibrator = (Vibrator) activity
            .getSystemService(Context.VIBRATOR_SERVICE);
        // Prompts are sent through this handler so the activity shows notifications via
        // ScreenManagerHandler.
        handler = new ScreenManagerHandler(this);

        Context context = app.getContext();
        rootLayout = new LinearLayout(context);
        // grid layout
        if (layoutMode == 2) {
            rootLayout.setOrientation(LinearLayout.HORIZONTAL);
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

            Context activityContext = app.getActivity();
            sideBarContainer = new LinearLayout(activityContext);
            // A 5-pixel black strip placed between side bar and content; it is added to the row
            // only by showSideBar.
            sideBarContainer.setLayoutParams(new LinearLayout.LayoutParams(5,
                ViewGroup.LayoutParams.FILL_PARENT));
            sideBarContainer.setBackgroundColor(Color.BLACK);

            Context activityContext2 = app.getActivity();
            contentContainer = new LinearLayout(activityContext2);

            // With the side bar built at weight 1.0, this weight of 2 gives content two thirds of
            // the width, matching the default split in updateContentSize.
            final float contentWeight = 2;
            contentContainer.setLayoutParams(new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.FILL_PARENT, contentWeight));
            rootLayout.addView(contentContainer);
        } else {
            // Outside grid mode the root stays empty, because run sets the screen's own view as
            // the activity content.
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
            rootLayout.setOrientation(LinearLayout.VERTICAL);
        }

        app.setVoidCallback(this);
    }

    /**
     * Starts from the stored display size. A positive width (the collapsed side-bar width) is
     * subtracted; otherwise content gets two thirds of the width, divided before multiplying.
     * Example: width 1000 px gives 1000/3 = 333, times 2 = 666; with a collapsed width of 100 it
     * gives 900.
     */
    private void updateContentSize(boolean withSideBar, int width) {
        int wPx = displaySize.getWidth();
        int hPx = displaySize.getHeight();
        if (withSideBar) {
            final int doubleWeight = 2;
            final int multipleElementWeight = 3;
            if (width > 0) {
                int sideBarWidth = width;
                contentSize = new Size(wPx - sideBarWidth, hPx);
            } else {
                int contentWidth = wPx / multipleElementWeight * doubleWeight;
                contentSize = new Size(contentWidth, hPx);
            }
        } else {
            contentSize = new Size(wPx, hPx);
        }
    }


    /**
     * Runs on the caller's thread and blocks it for 600 ms, or 1000 ms with the ringtone. It takes
     * no lock, so openView, run, pause and resume do not wait for it.
     */
    private void playAlert() {
        // If the ringtone fails and a logger exists, the inner catch throws, the outer catch
        // catches that and, as debugMode means the same condition, throws again. Without a logger
        // the tone failure is ignored and vibration still runs.
        try {
            Thread.sleep(100);
            if (settings != null && settings.isRingtoneEnabled()) {
                try {
                    final int volumeInPercent = 100;
                    final int dtmfOffHook = 23;
                    final int dtmfRing = 19;
                    final int beepDuration = 200;
                    final ToneGenerator toneGenerator = new ToneGenerator(
                        AudioManager.STREAM_SYSTEM, volumeInPercent);
                    toneGenerator.startTone(dtmfOffHook);
                    Thread.sleep(beepDuration);
                    toneGenerator.stopTone();
                    toneGenerator.startTone(dtmfRing);
                    Thread.sleep(beepDuration);
                    toneGenerator.stopTone();
                    toneGenerator.release();
                } catch (Exception e) {
                    if (config.getLogger() != null) {
                        throw new RuntimeException(
                            "AndroidScreenManager cannot start ringtone player",
                            e);
                    }
                }
            }
            final int vibrationDuration = 500;
            Thread.sleep(vibrationDuration);
            vibrator.vibrate(vibrationDuration);
        } catch (Exception e) {
            if (debugMode) {
                throw new RuntimeException(
                    "AndroidScreenManager cannot start vibration", e);
            }
        }
    }

    /**
     * Removing a view that is not a child leaves the group unchanged, so this is also called when
     * the side bar was never shown.
     */
    private void hideSideBar() {
        rootLayout.removeView(sideBar);
        rootLayout.removeView(sideBarContainer);
        sideBarShown = false;
    }

    /**
     * Removing first keeps repeated calls from adding a view that already has a parent, which
     * addView rejects. The final order is side bar, separator, then content.
     */
    private void showSideBar() {
        rootLayout.removeView(sideBar);
        rootLayout.removeView(sideBarContainer);
        rootLayout.addView(sideBar, 0);
        rootLayout.addView(sideBarContainer, 1);
        sideBarShown = true;
    }

    @Override
    public final void onConfigurationUpdate() {
        // Only a flip between landscape and portrait is handled. Example: stored 1280x800 and
        // current 800x1280 counts as a flip; 1280x800 to 1200x800, or any square size, does not,
        // and displaySize then stays unchanged.
        Size curSize = app.getDisplaySize();
        int wPx = curSize.getWidth();
        int hPx = curSize.getHeight();
        // check for new orientation
        if (displaySize.getWidth() > displaySize.getHeight() && wPx < hPx
            || displaySize.getWidth() < displaySize.getHeight() && wPx > hPx) {

            displaySize = curSize;
            // grid layout
            if (layoutMode == 2) {
                if (!sideBarEnabled) {
                    updateContentSize(false, 0);
                } else {
                    // The side bar is removed only when it is showing and the new orientation is
                    // portrait; every other flip with the side bar enabled shows it and reserves
                    // two thirds width for content.
                    if (sideBarShown && hPx > wPx) {
                        hideSideBar();
                        updateContentSize(false, 0);
                    } else {
                        showSideBar();
                        updateContentSize(true, 0);
                    }
                }
            } else {
                // no side bar
                updateContentSize(false, 0);
            }
            // set new widget size to current widget
            if (currentScreen != null) {
                // The screen adapts to the new size without being rebuilt.
                currentScreen.setContentSize(contentSize);
            }
        }
    }

    @Override
    public final void showProgress(int percent) {
        // save current settings object
        if (percent == 100) {
            // Captured once startup reaches 100 percent, so the ringtone setting is read from
            // these settings from then on.
            settings = state.getManagers().getSettings();
        }
    }

    @Override
    public final void openView(int requestId, int type, Record data,
                               EventDispatcher options) {

        // The current screen is closed now, but the replacement is built later by run on the main
        // handler, so currentScreen still points to the closed screen until then.
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.close();
            }

            this.requestId = requestId;
            this.screenType = type;
            this.screenData = data;
            this.screenOptions = options;
        }
        activity.getMainHandler().post(this);
    }

    public final void setState(StartupDelegate channel) {
        this.state = channel;
        // The startup delegate doubles as the error-listener session that every screen built
        // afterwards receives.
        screenFactory.setSession(state);
    }

    /**
     * Shows error info as screen type 9999 with request id 1, reusing the regular openView path.
     */
    @Override
    public final void dispatch(ErrorInfo info, EventDispatcher options) {
        // 9999: error screen
        openView(1, 9999, info, options);
    }

    @Override
    public final void onNodeClicked(Object identifier) {
        // The event carries the request id of the latest openView, so a click is attributed to the
        // view most recently requested.
        screenOptions.postFastEvent(requestId, 100,
            new EventDataValue(identifier));
    }

    @Override
    public final void showMessage(String message) {
        activity.getMainHandler().post(new MessageDisplayRunnable(this, message));
    }

    @Override
    public final void showPrompt(String message, boolean flag) {
        // A null or repeated message is ignored entirely, including its alert; only a changed
        // message is forwarded and may trigger one.
        if (message != null && !message.equals(lastMessage)) {
            lastMessage = message;
            Message m = new Message();
            m.obj = message;
            if (handler != null) {
                handler.sendMessage(m);
            }
            if (flag) {
                // Unlike the alert in run, this plays synchronously on the caller's thread.
                playAlert();
            }
        }
    }

    @Override
    public final void pause() {
        // Locking keeps pause and resume from interleaving with run while it swaps currentScreen.
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.onPause();
            }
        }
    }

    @Override
    public final void resume() {
        synchronized (this) {
            if (currentScreen != null) {
                currentScreen.onResume();
            }
        }
    }

    @Override
    public final EventData getScreen() {
        synchronized (this) {
            // A timer event can arrive before run() has built the first screen of a view.
            return currentScreen != null ? currentScreen.getEventData() : null;
        }
    }

    @Override
    public final byte getMode() {
        // Fixed in the constructor from the display size; it does not change on rotation.
        return layoutMode;
    }

    @Override
    public final void onToggled() {
        // Reached only through the side bar's listener, so sideBar exists here. A collapsed bar
        // reserves its collapsed width, an expanded one leaves content two thirds.
        if (sideBar.isCollapsed()) {
            updateContentSize(true, sideBar.getCollapsedWidth());
        } else {
            updateContentSize(true, 0);
        }

        // set new widget size to current widget
        if (currentScreen != null) {
            currentScreen.setContentSize(contentSize);
        }
    }

    @Override
    public void run() {
        // Runs on the main thread after openView posts it, and builds the screen for the stored
        // request.
        synchronized (this) {
            // Cleared first so that, if building fails, no stale closed screen stays registered as
            // current.
            currentScreen = null;

            // A progress dialog from showMessage belongs to the previous screen and is dismissed
            // before the new view appears.
            if (dialog != null) {
                dialog.cancel();
            }
            dialog = null;
            // support side bar only in grid mode
            if (layoutMode == 2 && screenData instanceof FlaggedRecord) {
                FlaggedRecord flagged = (FlaggedRecord) screenData;
                sideBarEnabled = flagged.isEnabled();
                if (sideBarEnabled) {
                    // The side bar is built once and reused: later views refresh it as a tree for
                    // read-only records, otherwise its items.
                    if (sideBar == null) {
                        Context context = app.getContext();
                        final float sideBarWeight = 1.0f;
                        sideBar = new SideBarView(context, app, flagged, sideBarWeight, this);
                    } else {
                        if (flagged.isReadOnly()) {
                            sideBar.updateTree(flagged.getSortOrder(),
                                flagged.getColumnTypes());
                        } else {
                            sideBar.updateItems(flagged.getColumnTypes());
                        }
                    }
                    // landscape
                    if (displaySize.getWidth() > displaySize.getHeight()) {
                        showSideBar();
                    }
                } else {
                    hideSideBar();
                }
                // update content size
                if (sideBar != null) {
                    // The side bar takes its background from the record key and its content from
                    // the key and spec on every view, whether it is shown or not.
                    ViewStyles.applyBackground(screenData.getKey()
                        .getGradient1(), sideBar);
                    sideBar.updateContent(screenData.getKey(),
                        screenData.getSpec());
                    // Width is reserved only when sideBarShown is true; a collapsed bar reserves
                    // its collapsed width instead of the one-third share.
                    if (sideBar.isCollapsed()) {
                        updateContentSize(sideBarShown, sideBar
                            .getCollapsedWidth());
                    } else {
                        updateContentSize(sideBarShown, 0);
                    }
                } else {
                    updateContentSize(sideBarShown, 0);
                }
                // create screen and add view
                currentScreen = screenFactory.openScreen(screenType,
                    screenData, contentSize);
                // Request id, dispatcher and data are set before getView so the view is built with
                // them.
                currentScreen.setRequestId(requestId);
                currentScreen.setDispatcher(screenOptions);
                currentScreen.setScreenData(screenData);
                View view = currentScreen.getView();
                if (view != null) {
                    // The content container is cleared and refilled, and the root row becomes the
                    // activity content, keeping the side bar attached across screens.
                    contentContainer.removeAllViews();
                    contentContainer.addView(view,
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                    activity.setContentView(rootLayout);
                }
            } else {
                // Without a side bar the content uses the full display size.
                updateContentSize(false, 0);
                currentScreen = screenFactory.openScreen(screenType,
                    screenData, contentSize);
                currentScreen.setRequestId(requestId);
                currentScreen.setDispatcher(screenOptions);
                currentScreen.setScreenData(screenData);
                View view = currentScreen.getView();
                if (view != null) {
                    activity.setContentView(view);
                }
            }

            // register the open screen to the root activity.
            if (currentScreen != null) {
                // Every screen the factory returns must implement both KeyEventListener and
                // ScreenListener, or these casts throw ClassCastException.
                activity.setKeyListener((KeyEventListener) currentScreen);
                activity.setScreenListener((ScreenListener) currentScreen);
            }

            // The alert plays on a background thread after the new view is attached. View 20
            // (minimized) comes without data.
            if (screenData != null && screenData.isValid()) {
                // The alert runs on its own thread so its sleeps do not block the main thread that
                // just attached the view.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playAlert();
                    }
                }).start();
            }
        }
    }
}
