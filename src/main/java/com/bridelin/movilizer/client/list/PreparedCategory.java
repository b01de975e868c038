/*
 * List entry for a category: the name serves as value and display name, the count text becomes the
 * qualifier, and the icon index is offset by 228 (index 5 gives icon 233).
 */
package com.bridelin.movilizer.client.list;

public final class PreparedCategory extends PreparedItem {

    public PreparedCategory(String categoryName, byte iconIndex, int count, short priority) {
        super(categoryName, categoryName, Integer.toString(count), (short) (iconIndex + 228), priority);
    }

    public final String toString() {
        return "PreparedCategory=[name=" + name + "; icon=" + icon + "; priority=" + priority + "]";
    }
}
