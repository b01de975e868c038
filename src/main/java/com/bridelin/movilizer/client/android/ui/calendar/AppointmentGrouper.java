/*
 * Sorts the appointments and splits the timed ones into groups. Each group is built in one pass
 * over a queue, and an entry joins only if it does not overlap the last entry added. Overlapping
 * entries are re-queued for later passes, and all-day entries are dropped. For 09:00–10:00,
 * 09:30–10:30 and 10:00–11:00 the result is two groups: the first and third together, and the
 * second alone.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public final class AppointmentGrouper {

    public static List groupOverlapping(List appointments) {
        List result = new LinkedList();

        if (appointments.size() > 0) {
            // Sorts the caller's list in place.
            Collections.sort(appointments);

            Queue queue = new ArrayBlockingQueue(appointments.size());
            queue.addAll(appointments);

            List currentGroup = new LinkedList();
            Appointment firstOverlap = null;
            Appointment previous = null;

            while (true) {
                Appointment appointment = (Appointment) queue.poll();

                if (appointment == null) {
                    break;
                }

                // Meeting the first deferred entry again means the pass is over, so the current
                // group closes and a new one starts.
                if (appointment == firstOverlap) {
                    result.add(currentGroup);

                    currentGroup = new LinkedList();
                    firstOverlap = null;
                    previous = null;
                }

                if (!appointment.isAllDay()) {
                    if ((previous == null) || (!appointment.overlaps(previous))) {
                        currentGroup.add(appointment);
                        previous = appointment;
                    } else if (appointment.overlaps(previous)) {
                        if (firstOverlap == null) {
                            firstOverlap = appointment;
                        }

                        // poll freed a slot, so this add stays within the queue's capacity.
                        queue.add(appointment);
                    }
                }
            }

            if (currentGroup.size() > 0) {
                result.add(currentGroup);
            }
        }

        return result;
    }
}
