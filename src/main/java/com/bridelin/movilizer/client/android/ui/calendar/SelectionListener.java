/*
 * Callbacks that receive a selected day number or a selected text.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

public abstract interface SelectionListener {

    public abstract void onDateSelected(int day);

    public abstract void onTextSelected(String text);
}
