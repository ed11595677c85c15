package app.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over a section of an array of Objects.
 * 
 */
public final class ArrayIterator implements Iterator
{
   /**
    * All the dynamic state of the iterator is contained in the following three
    * fields: the array, the index of the next element and the end of the
    * iterated section.
    */
   private final Object[] array;
   private int index;
   private final int end;

   /**
    * Builds an iterator over the whole of the designated array.
    * 
    * @param array The array over which the iterator is to iterate.
    * 
    * @exception NullPointerException if array is null.
    */

   public ArrayIterator(Object[] array)
   {
      this(array, 0, array.length);
   }

   /**
    * Builds an iterator for the designated section of the designated array.
    * 
    * @exception NullPointerException if array is null.
    * @exception IllegalArgumentException if offset is negative, if offset is
    *            greater than array.length, or if length is greater than the
    *            (length of array minus offset).
    */
   public ArrayIterator(Object[] array, int offset, int length)
   {
      if (offset < 0)
         throw new IllegalArgumentException();
      // offset equal to array.length is allowed, giving an empty iterator when length is 0.
      if (offset > array.length)
         throw new IllegalArgumentException();
      if (length > (array.length - offset))
         throw new IllegalArgumentException();

      this.array = array;
      this.index = offset;
      // end is exclusive; offset 2 and length 3 over a 5-element array visit indexes 2 to 4 and
      // stop at 5.
      this.end = offset + length;
   }

   /*
    * Returns <code>true</code> if I am not at my end, and
    * <code>false</code> otherwise.
    */

   public boolean hasNext()
   {
      return (index < end);
   }

   public Object next()
   {
      // Past the end this throws instead of reading elements outside the section.
      if (index >= end)
         throw new NoSuchElementException();

      return array[index++];
   }

   public void remove()
   {
      throw new UnsupportedOperationException();
   }
}
