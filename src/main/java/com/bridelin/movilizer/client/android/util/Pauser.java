/*
 * Sleeps the calling thread for ms milliseconds; an interrupt ends the wait early and sets the
 * thread's interrupt flag again.
 */
package com.bridelin.movilizer.client.android.util;

public final class Pauser {

  private static Pauser instance;

  public static void pause(long ms) {
    if (instance == null) {
      instance = new Pauser();
    }

    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      // keep the interrupt status for the caller
      Thread.currentThread().interrupt();
    }
  }
}
