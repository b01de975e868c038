/*
 * Callbacks that receive a changed year or month number.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

public abstract interface NavigationListener {

    public abstract void onYearChanged(int year);

    public abstract void onMonthChanged(int month);
}
