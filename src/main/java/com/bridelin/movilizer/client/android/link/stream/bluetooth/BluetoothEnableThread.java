/*
 * Asks the ActivityHelper to turn Bluetooth on, with itself as the callback, and runs until
 * onEnableResult reports the outcome. Another thread waits on isFinished and then reads
 * isSuccessful. Both flags are volatile, since the writer and the readers run on different
 * threads.
 */
package com.bridelin.movilizer.client.android.link.stream.bluetooth;

import android.content.Context;

import com.bridelin.movilizer.client.android.activities.callbacks.EnableCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;

public final class BluetoothEnableThread extends Thread implements EnableCallback
{
	private volatile boolean finished;
	private volatile boolean success;
	private final ActivityHelper listener;
	//-------------------------------------------------------------------------------
	public BluetoothEnableThread(final Context context, final ActivityHelper listener)
	{
        this.finished = false;
        this.success = false;
        this.listener = listener;
	}

	//-------------------------------------------------------------------------------
	@Override
	public final void onEnableResult(final boolean success)
	{
		// success is written before finished, so a reader that sees finished as true also sees the
		// result.
		this.success = success;
		this.finished = true;
	}

    //-------------------------------------------------------------------------------
    public final boolean isFinished()
	{
		return this.finished;
	}

    //-------------------------------------------------------------------------------
    public final boolean isSuccessful()
	{
		return this.success;
	}

    //-------------------------------------------------------------------------------
    @Override
    public final void run()
	{
		this.listener.requestBluetoothEnable(this);
		while(this.finished == false)
		{
			try
			{
				// Checks the result every 200 ms.
				Thread.sleep(200L);
			}
			catch (final Exception ex1)
            {
                //no handling
			}
		}
		try
		{
			// finished is already true during this pause, so a waiting BluetoothDiscovery goes on
			// while the callback is still registered.
			Thread.sleep(1500L);
		}
		catch (final Exception ex2)
		{
            //no handling
		}
		this.listener.clearEnableCallback(this);
	}
}
