/*
 * Lists the entries of a LinkedRecord and turns a selection into either an immediate change event
 * or a dialog. bindScreen replaces the layout's ListView with a TextListViewContainer and binds
 * each visible entry under its position in the record. Toggle, cyclic and indexed entries are sent
 * at once as event 244. Other handled kinds open an OptionDialog, whose result returns through
 * onResult and is sent as the same event. Back, from the key or the footer, dispatches event 241,
 * and OK does nothing.
 */
package com.bridelin.movilizer.client.android.screens;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.image.AndroidOptionsSpi;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.android.ui.commons.selection.TextListViewContainer;
import com.bridelin.movilizer.client.android.ui.footer.FooterBar;
import com.bridelin.movilizer.client.android.ui.footer.NavigationListener;
import com.bridelin.movilizer.client.android.ui.options.ActionDialog;
import com.bridelin.movilizer.client.android.ui.options.OnResultListener;
import com.bridelin.movilizer.client.android.ui.options.OptionDialog;
import com.bridelin.movilizer.client.android.ui.options.PasswordDialog;
import com.bridelin.movilizer.client.android.ui.options.ProxySettingsDialog;
import com.bridelin.movilizer.client.android.ui.options.TextInputDialog;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.AppConfig;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.app.EventDataValue;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.LinkedRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.e.entries.ActionEntry;
import com.bridelin.movilizer.client.e.entries.CyclicEntry;
import com.bridelin.movilizer.client.e.entries.EditableEntry;
import com.bridelin.movilizer.client.e.entries.Entry;
import com.bridelin.movilizer.client.e.entries.IndexedEntry;
import com.bridelin.movilizer.client.e.entries.StatefulEntry;
import com.bridelin.movilizer.client.e.entries.SuffixedEntry;
import com.bridelin.movilizer.client.e.entries.ToggleEntry;

/**
 * Screen displaying the entries of a {@link LinkedRecord} as a selectable list.
 */
public class OptionsScreen extends BaseScreen implements OnResultListener, SelectionListener, NavigationListener {
    /**
     * Set in bindScreen and read by onItemSelected, so binding must come before any selection.
     */
    private LinkedRecord optionsData;
    private FooterBar footerBar;

    /**
     * Constructs a new instance of the class.
     *
     * @param host {@link ActivityHelper} this screen can use to access its host environment.
     * @param appConfig {@link AppConfig} providing the logger.
     * @param eventListener {@link ErrorListener} this screen should report exceptions or
     *                      error messages to.
     */
    public OptionsScreen(ActivityHelper host, AppConfig appConfig, ErrorListener eventListener) {
        super(host, R.layout.option_screen, appConfig, eventListener);
    }

    /**
     * Shows the given custom {@link OptionDialog Dialog} asynchronously.
     *
     * @param dialog {@link OptionDialog} to show.
     */
    private void showDialog(final OptionDialog dialog) {
        // The dialog takes the host's screen width and only the height its content needs. The
        // listener is set before show so the dialog's result reaches onResult.
        dialog.getWindow().setLayout(host.getScreenSize(), LayoutParams.WRAP_CONTENT);
        dialog.setListener(this);
        dialog.show();
    }

    /*
     * We use the index to get the object in the list, not the given parameter.
     */
    @Override
    public final void onItemSelected(int index, Object item) {
        // The branches are checked in order, so an entry matching several types takes the first
        // branch. An entry of none of these types is ignored.
        Entry entry = optionsData.getEntry(index);
        if (entry instanceof ToggleEntry || entry instanceof CyclicEntry || entry instanceof IndexedEntry) {
            dispatchEvent(244, new EventDataValue(entry));
        }
        else if (entry instanceof StatefulEntry) {
            showDialog(new PasswordDialog(host.getActivity(), (StatefulEntry) entry));
        }
        else if (entry instanceof EditableEntry) {
            showDialog(new TextInputDialog(host.getActivity(), (EditableEntry) entry));
        }
        else if (entry instanceof SuffixedEntry) {
            showDialog(new ActionDialog(host.getActivity(), (SuffixedEntry) entry));
        }
        else if (entry instanceof ActionEntry) {
            // Only this dialog also receives the record's spec.
            showDialog(new ProxySettingsDialog(host.getActivity(), (ActionEntry) entry, optionsData.getSpec()));
        }
    }

    @Override
    public final void onStateChanged(Size currentState) {
    }

    @Override
    public final void onResult(Entry entry) {
        // Dialog results use the same event id and payload shape as entries changed directly in
        // onItemSelected.
        dispatchEvent(244, new EventDataValue(entry));
    }

    @Override
    protected final void bindScreen(final Record raw) {
        this.optionsData = (LinkedRecord) raw;

        Theme theme = optionsData.getKey();

        ViewStyles.setupHeaderBar(rootView, raw, R.id.OptionScreenHeaderBar);

        LinearLayout screenLayout = (LinearLayout)findViewOfType(R.id.OptionScreen, LinearLayout.class);
        ViewStyles.applyBackground(raw.getKey().getGradient1(), screenLayout);

        LinearLayout mainContent = (LinearLayout) findViewOfType(R.id.OptionScreenMainContent, LinearLayout.class);
        ListView oldListView = (ListView) findViewOfType(R.id.OptionScreenListView, ListView.class);
        // The ListView from the layout is removed, and the container is appended to the end of
        // mainContent in its place.
        mainContent.removeView(oldListView);

        TextListViewContainer listView = new TextListViewContainer(getContext(), theme, this);
        mainContent.addView(listView);

        for (int i = 0; i < optionsData.getSize(); i++) {
            Entry entry = optionsData.getEntry(i);
            // Entries with id 80 or more are listed only when their option, numbered id - 80, is
            // enabled. For example, id 83 checks option 3, while id 12 is always listed.
            boolean hideMDMKey = entry.getId() >= 80;
            if (!hideMDMKey) {
                // Each item is built with i, its position in optionsData, which can differ from
                // its row in the list once an earlier entry is hidden.
                listView.bindItem(new SelectionItem2(i, entry.render(), null, null, null, null, BytePair.DEFAULT, (byte) 0));
            } else if (AndroidOptionsSpi.isOptionEnabled(entry.getId() - 80)) {
                listView.bindItem(new SelectionItem2(i, entry.render(), null, null, null, null, BytePair.DEFAULT, (byte) 0));
            }
        }


        footerBar = (FooterBar) findViewOfType(R.id.OptionScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // Only a back button is added. The footer styling is applied after the button is set.
        footerBar.setBackButton(session.localize("command-back"), (Bitmap) raw.getSpec().getBackIcon(false),
                (Bitmap) raw.getSpec().getBackIcon(true));
        ViewStyles.setupFooterBar(optionsData.getKey(), footerBar);
    }

    @Override
    public final boolean onKeyEvent(int keyCode) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key takes the same path as the footer's back button rather than
                // BaseScreen's logged default.
                onBackPressed();
                handled = true;
                break;
            default:
                // Nothing
        }
        return handled;
    }

    @Override
    public final void onOkPressed() {
        // nothing
    }

    @Override
    public final void onBackPressed() {
        // Sends event 241 with no data, the same id that BaseScreen's back-key handling
        // dispatches.
        dispatchEvent(241, null);
    }

    @Override
    public final void onDestroy() {
        //nothing
    }
}
