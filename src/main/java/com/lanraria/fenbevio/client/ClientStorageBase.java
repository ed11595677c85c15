/*
 * Bounded FIFO queue of non-null items, locked on the list itself. Enqueue appends at the tail,
 * drops head items while the count exceeds maxCount, and then fires ItemAdded. Subclass hooks
 * OnAdded and OnRemoved run while the lock is held. Removal takes items only from the head.
 */
package com.lanraria.fenbevio.client;

import com.google.common.base.Predicate;
import com.lanraria.fenbevio.ArgumentNullException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import validation.ArgumentChecks;

import functional.Holder;
import functional.Notifier2;

public class ClientStorageBase<T>
{
    protected final LinkedList<T> list;
    /**
     * With maxCount 2, enqueuing A, B, C leaves B, C and reports A to OnRemoved.
     */
    private int maxCount;

    public final Notifier2<Object, Holder<T>> ItemAdded;

    public ClientStorageBase(int maxCount)
    {
        this.list = new LinkedList<T>();
        this.ItemAdded = new Notifier2<Object, Holder<T>>();
        this.maxCount = maxCount;
    }

    private void EnqueueInternal(T item)
    {
        if (item == null)
        {
            throw new ArgumentNullException("item");
        }

        synchronized (list)
        {
            list.addLast(item);
            this.OnAdded(item);

            // Each dropped item gets its own OnRemoved call, after OnAdded has seen the new item.
            while (list.size() > maxCount)
            {
                T deletedItem = list.poll();
                List<T> deleteList = new ArrayList<T>(1);
                deleteList.add(deletedItem);

                this.OnRemoved(deleteList);
            }
        }
    }

    public boolean Any(Predicate<T> predicate)
    {
        synchronized (list)
        {
            for (T item : list)
            {
                if (predicate.apply(item))
                {
                    return true;
                }
            }

            return false;
        }
    }

    public void Enqueue(T item)
    {
        EnqueueInternal(item);

        // Fired after the lock is released, so handlers run outside it.
        this.ItemAdded.fire(this, new Holder<T>(item));
    }

    public void OnAdded(T item)
    {
    }

    public boolean IsEmpty()
    {
        synchronized (list)
        {
            return list.size() == 0;
        }
    }

    public void Remove(T item)
    {
        ArgumentChecks.requireNonNull(item, "item");
        List<T> list = new ArrayList<T>(1);
        list.add(item);

        this.Remove(list);
    }

    public T TryGetFirst()
    {
        synchronized (list)
        {
            return list.peek();
        }
    }

    public List<T> TryGetFirst(int itemCount)
    {
        // Copies up to itemCount items from the head without removing them; a count of zero gives
        // an empty list.
        List<T> result = new ArrayList<T>(itemCount);

        synchronized (list)
        {
            Iterator<T> enumerator = list.iterator();
            while (enumerator.hasNext() && result.size() < itemCount)
            {
                result.add(enumerator.next());

                if (result.size() == itemCount)
                {
                    break;
                }
            }

            return result;
        }
    }

    public void Remove(List<T> itemList)
    {
        List<T> deleted = new ArrayList<T>(itemList.size());

        synchronized (list)
        {
            for (T item : itemList)
            {
                if (list.size() > 0)
                {
                    // Removes an item only if it is the same object as the current head. On queue
                    // A, B, C, removing [B, A] drops only A, since B was not the head when
                    // checked.
                    if (list.peek() == item)
                    {
                        list.poll();
                        deleted.add(item);
                    }
                }

            }

            // Removed items are reported in one call, and not at all when nothing was removed.
            if (deleted.size() > 0)
            {
                OnRemoved(deleted);
            }
        }
    }

    public void OnRemoved(List<T> items)
    {
    }
}
