package app.util.collections;

import java.util.AbstractCollection;
import java.util.EmptyStackException;
import java.util.Iterator;

/**
 * Java implementation of a stack backed by an array; push, pop and peek run
 * in amortized constant time.
 *
 * <p> Initial/grow steps for the array backing the stack:
 * <li> Default initial size of underlying array: 15
 * <li> Amount the array will grow each time: doubling
 * 
 */
public final class ArrayStack extends AbstractCollection
{
   /**
    *  Grow the array by doubling its size, or to one slot when it is empty.
    */
   private void grow()
   {
      // grow is only called when size equals the array length, so size 0 means a zero-length
      // array, and doubling it would still leave no room.
      if (size == 0)
      {
         elements = new Object[1];
      }
      else
      {
         // A full 15-slot array becomes 30 slots.
         Object[] a = new Object[size * 2];
         System.arraycopy(elements, 0, a, 0, size);
         elements = a;
      }
   }//end grow.

   /**
    * Returns a new stack containing all the elements in this stack.
    * The elements themselves are not copied.
    */
   public Object clone()
   {
      // The copy is trimmed to size, so the clone's first push grows it.
      Object[] newData = new Object[size];
      Object[] array = elements;
      System.arraycopy(array, 0, newData, 0, size);
      return new ArrayStack(newData, size);
   }//end clone.

   /**
    * Returns an iterator over a copy of the elements in my stack, from
    * bottom to top.
    * @return An Iterator over the stack.
    */
   public Iterator iterator()
   {
      // Iterating a copy keeps later push and pop calls from affecting the iterator.
      Object[] newData = new Object[size];
      Object[] array = elements;
      System.arraycopy(array, 0, newData, 0, size);
      Iterator it = new ArrayIterator(newData);
      return it;
   }//end iterator.   

   /**
    * Removes all of the elements from the stack.
    * 
    * @checkstyle AvoidHidingCheck(1 line)
    *
    */
   public void clear()
   {
      Object[] elements = this.elements;
      while (size > 0)
      {
         --size;
         // Nulling each slot drops the stack's references; the array keeps its capacity.
         elements[size] = null;
      }//end while.
   }//end clear.

   /**
    * Returns {@code true} if and only if the stack is empty.
    * 
    */
   public boolean isEmpty()
   {
      return size == 0;
   }//end isEmpty.

   /**
    * Pushes a new element into the stack at the top.
    * 
    * @param obj the object to be pushed to the top of the stack.
    */
   public boolean add(Object obj)
   {
      this.push(obj);
      return true;
   }//end add.

   /**
    * Pushes a new element into the stack at the top.
    * 
    * @param obj the item to be pushed to the top of the stack.
    */
   public void push(Object obj)
   {
      if (size == elements.length)
      {
         grow();
      }

      elements[size++] = obj;
   }//end push.

   /**
    * Pops the top element from the stack, and returns it.
    * @exception EmptyStackException if the stack is empty.
    *  
    */
   public Object pop()
   {
      try
      {
         // On an empty stack this takes size to -1 before the index fails.
         Object r = elements[--size];
         // Clears the vacated slot so the stack holds no reference to the popped element.
         elements[size] = null;
         return r;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // Undoes the decrement made before the failed read, so size is 0 again.
         if (size < 0)
         {
            size = 0;
         }

         throw new EmptyStackException();
      }//end try.
   }//ends pop.   

   /**
    * Returns a reference to the top element on the stack.
    * 
    * @exception EmptyStackException if the stack is empty.
    */
   public Object peek()
   {
      try
      {
         // With size 0 this reads index -1, which fails and is reported as EmptyStackException.
         return elements[size - 1];
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         throw new EmptyStackException();
      }//end try.
   }//end peek.

   /**
    * Returns the number of elements in the stack.
    */
   public int size()
   {
      return size;
   }//end size.

   //
   // Constructors
   //

   /**
    * Default constructor.
    */
   public ArrayStack()
   {
      this(15);
   }//end constructor.

   /**
    * Construct me with the given capacity.
    * @param initCapacity the initial capacity of my contents. Being an array
    * based stack, I will automatically resize myself via the method grow().
    * @exception IllegalArgumentException if initCapacity is negative.
    */
   public ArrayStack(int initCapacity)
   {
      if (initCapacity < 0)
      {
         throw new IllegalArgumentException();
      }
      this.elements = new Object[initCapacity];
      this.size = 0;
   }//end constructor.

   /**
    * Clone Constructor.
    * 
    * @param elementData Object[] newly constructed array storing elements.
    * @param size Number of elements in 'elements'.
    */
   private ArrayStack(Object[] elementData, int size)
   {
      this.elements = elementData;
      this.size = size;
   }//end Clone Constructor.

   //
   // Instance data
   //

   /**
    * Array holding the elements.
    */
   private Object[] elements;

   /**
    * Number of elements in array.
    */
   private int size;
}//end ArrayStack.
