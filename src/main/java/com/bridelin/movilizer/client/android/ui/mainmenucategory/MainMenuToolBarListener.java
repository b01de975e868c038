/*
 * Receives the id of the MainMenuItem whose toolbar button was clicked.
 */
package com.bridelin.movilizer.client.android.ui.mainmenucategory;

public abstract interface MainMenuToolBarListener { public abstract void onItemSelected(int itemId);
}
