/*
 * Delivers the debounced search for TableSearchEditText: a message with code 1 carries the text
 * and calls dispatchSearch on the handler's thread, and any other code is ignored.
 */
package com.bridelin.movilizer.client.android.ui.table.widget.search;

import android.os.Handler;
import android.os.Message;

final class TableSearchEditTextHandler extends Handler {

    private TableSearchEditText editText;

    TableSearchEditTextHandler(TableSearchEditText anEditText) {
        editText = anEditText;
    }

    @Override
    public final void handleMessage(Message m) {
        if (m.what == 1) {
            editText.dispatchSearch((String) m.obj);
        }
    }
}
