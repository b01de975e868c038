/*
 * Stores appointments in nested Hashtables keyed by year, then 0-based month, then day of month.
 * Each day holds a list kept in natural order. Looking up a day with no entries returns a new
 * empty list rather than null, which hasAppointments relies on.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public final class AppointmentIndex {

    private final Hashtable appointments = new Hashtable();

    private int count = 0;

    /**
     * @param year year
     * @param month month
     * @param day day
     * @return list of appointments
     */
    public final List getAppointments(int year, int month, int day) {
        List result;
        
        if ((this.appointments.get(year) != null)
            && (((Hashtable) this.appointments.get(year)).get(month) != null)) {

            // Returns the stored list itself, so changes made to it change the index.
            result = (List) ((Hashtable) ((Hashtable) this.appointments.get(year)).get(month)).get(day);

            if (result == null) {
                // A fresh list is made each time, and adding to it stores nothing in the index.
                result = new ArrayList(0);
            }
        } else {
            result = new ArrayList(0);
        }

        return result;
    }

    /**
     * Missing levels are created on demand. No duplicate check is made, so adding the same
     * appointment twice lists it twice.
     */
    public final void add(Appointment appointment) {
        int year = appointment.getYear();

        Hashtable yearMap = (Hashtable) this.appointments.get(year);
        if (yearMap == null) {
            yearMap = new Hashtable();
            this.appointments.put(year, yearMap);
        }

        int month = appointment.getMonth();

        Hashtable monthMap = (Hashtable) yearMap.get(month);
        if (monthMap == null) {
            monthMap = new Hashtable();
            yearMap.put(month, monthMap);
        }

        int day = appointment.getDay();

        List dayList = (List) monthMap.get(day);
        if (dayList == null) {
            dayList = new LinkedList();
            monthMap.put(day, dayList);
        }

        dayList.add(appointment);

        // The whole day list is re-sorted on every insert, keeping it ordered with all-day entries
        // first, then by begin time.
        Collections.sort(dayList);

        this.count += 1;
    }

    /**
     * @param year year
     * @param month month
     * @param day day
     * @return whether there are appointments on that day
     */
    public final boolean hasAppointments(int year, int month, int day) {
        return getAppointments(year, month, day).size() > 0;
    }
}
