package com.bridelin.movilizer.client.android.link.stream.bluetooth;

/**
 * Runs a discovery, waits until it has ended, then waits one more second.
 */
public final class DiscoveryThread extends Thread
{
	private final BluetoothDiscovery discovery;
	//--------------------------------------------------------------------------------------
	public DiscoveryThread(final BluetoothDiscovery discovery)
	{
		this.discovery = discovery;
	}
	//--------------------------------------------------------------------------------------
	@Override
	public final void run()
	{
		this.discovery.startDiscovery();
		// Polls every 100 ms until the run has ended, normally or through a failure.
		while(this.discovery.isFinished() == false)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (final Exception ex)
			{
	            //no handling
			}
		}
		try
		{
			Thread.sleep(1000L);
		}
		catch (final Exception ex1)
		{
            //no handling
		}
	}
}
