/*
 * Callback that receives the PathKey a user picks in CategoryDialog.
 */
package com.bridelin.movilizer.client.android.ui.mainmenucategory;

import com.bridelin.movilizer.client.list.PathKey;

public abstract interface CategoryItemListener
{
  public abstract void onItemChosen(PathKey pathKey);
}
