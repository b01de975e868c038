/*
 * Callback that option dialogs use to return a confirmed entry.
 */
package com.bridelin.movilizer.client.android.ui.options;

import com.bridelin.movilizer.client.e.entries.Entry;

public abstract interface OnResultListener
{
  public abstract void onResult(Entry entry);
}
