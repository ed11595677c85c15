package app.util.collections;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator for the CircularBuffer class.
 * 
 */
class ArrayDequeIterator implements Iterator
{

   //
   // Instance area
   //

   /**
    * Creates a new iterator over my elements. This iterator fails if
    * my contents are modified, and takes the appropriate steps in
    * that event.
    *
    */
   ArrayDequeIterator(CircularBuffer owner)
   {
      this.owner = owner;
      // head and modCount are recorded here and compared again on every hasNext and next call.
      this.expectedHead = owner.head;
      this.expectedModCount = owner.modCount;
      // remaining, not the cursor position, decides when iteration stops, since the cursor wraps
      // around.
      this.remaining = owner.size;
      this.cursor = this.expectedHead;
   }//end constructor.

   //
   // Implementation of Iterator interface
   //

   /**
    * Returns <code>true</code> if I have more elements.
    * 
    */
   public boolean hasNext()
   {
      checkModCount();
      return remaining > 0;
   }//end hasNext.

   /**
    * Returns the next element.
    * 
    */
   public Object next()
   {
      checkModCount();
      if (remaining == 0)
      {
         throw new NoSuchElementException();
      }
      --remaining;
      Object[] elements = owner.elements;
      Object r = elements[cursor];
      // Wraps by masking; with mask 7, a cursor of 7 becomes 0.
      cursor = (cursor + 1) & owner.mask;
      return r;
   }//end next.

   /**
    * Removal is not supported.
    */
   public void remove()
   {
      throw new UnsupportedOperationException();
   }// end remove.

   //
   // Helper methods
   //

   /**
    * Verify that the backing-collection hasn't mutated underneath this iterator.
    * If it indeed has then throw ConcurrentModificationException.
    */
   private void checkModCount()
   {
      // Either a moved head or a changed mod count counts as a modification.
      if ((expectedHead != owner.head) || (expectedModCount != owner.modCount))
      {
         throw new ConcurrentModificationException();
      }
   }//end checkModCount.

   //
   // Instance data
   //

   /**
    * My CircularBuffer, captured in order to access the element array
    * inside.
    */
   private final CircularBuffer owner;

   /**
    * Original head reference, captured in order to detect intervening
    * mutation.
    */
   private final int expectedHead;

   /**
    * Original mod count, captured in order to detect intervening mutation.
    */
   private final int expectedModCount;

   /**
    * Number of elements left.
    */
   private int remaining;

   /**
    * Next address to return.
    */
   private int cursor;
}
