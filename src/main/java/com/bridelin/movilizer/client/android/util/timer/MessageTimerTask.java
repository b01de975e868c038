/*
 * Each timer run posts a message with the stored what code to the handler, so the work runs on the
 * handler's thread, not on the timer thread.
 */
package com.bridelin.movilizer.client.android.util.timer;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public final class MessageTimerTask extends TimerTask {

    public MessageTimerTask(final Handler handler, final int what) {
        this.handler = handler;
        this.what = what;
    }
    
    @Override
    public final void run() {
        Message msg = Message.obtain(this.handler, this.what);
        msg.sendToTarget();
    }
    
    private final Handler handler;
    private final int what;
}
