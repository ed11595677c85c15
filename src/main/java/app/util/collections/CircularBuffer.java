package app.util.collections;

/**
 * Array-backed circular buffer whose capacity is a power of two, so
 * positions wrap by masking.
 */
final class CircularBuffer
{
   Object[] elements;
   int mask;
   int head;
   int size;
   int modCount;
}
