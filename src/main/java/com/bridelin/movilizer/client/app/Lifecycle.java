package com.bridelin.movilizer.client.app;

/**
 * Registered with the startup delegate's composite terminate dispatcher.
 */
public interface Lifecycle {

	void exit();
	
	void restart();
}
