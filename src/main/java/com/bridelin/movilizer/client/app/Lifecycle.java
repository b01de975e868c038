package com.bridelin.movilizer.client.app;

/**
 * Registered with the startup delegate's composite terminate dispatcher.
 */
public interface Lifecycle {

	/** Terminates: releases the resources; the activity finishes. */
	void exit();
	
	/** Restarts: the activity runs its startup again. */
	void restart();
}
