/*
 * Collects BaseRecord items in insertion order, with a running total of caller-supplied sizes and
 * a lock flag fixed at construction. toArray copies the items into a new array, and
 * isSingleSpecial checks for exactly one item whose kind is 9, 11 or 12.
 */
package com.bridelin.movilizer.client.data;

import java.util.Vector;

public final class ItemList {
   private final Vector items = new Vector();
   private int total = 0;
   /**
    * Set once in the constructor; isUnlocked reports its inverse, and addItem does not consult it.
    */
   private final boolean locked;

   public ItemList(boolean lock) {
      this.locked = lock;
   }

   public final void addItem(BaseRecord item, int size) {
		this.items.addElement(item);
		// The total sums the sizes passed in, not the items; for example, adding sizes 3 and 5
		// gives 8.
		this.total += size;
   }

   public final boolean isSingleSpecial() {
      if (this.items.size() != 1) {
         return false;
      } else {
         switch (((BaseRecord)this.items.elementAt(0)).getKind()) {
            case 9:
            case 11:
            case 12:
               return true;
            default:
               return false;
         }
      }
   }

   public final boolean isUnlocked() {
      return !this.locked;
   }

   public final BaseRecord[] toArray() {
      BaseRecord[] result = new BaseRecord[this.items.size()];
      this.items.copyInto(result);
      return result;
   }

   public final int getTotalSize() {
      return this.total;
   }
}
