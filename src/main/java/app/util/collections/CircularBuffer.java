package app.util.collections;

import java.util.Iterator;

/**
 * Array-backed circular buffer whose capacity is a power of two, so
 * positions wrap by masking.
 */
final class CircularBuffer
{
   CircularBuffer(int capacityPowerOfTwo)
   {
      elements = new Object[1 << capacityPowerOfTwo];
      mask = elements.length - 1;
   }//end constructor.

   Iterator iterator()
   {
      return new ArrayDequeIterator(this);
   }//end iterator.

   Object[] elements;
   int mask;
   int head;
   int size;
   int modCount;
}
