/*
 * Keeps the registered sources together with a time until which each one is blocked, so the
 * processor can skip sources for a while and work out how long to sleep. Add appends an entry and
 * TryBlockSource moves an entry's unblock time forward. GetUnblocked and GetNextChangeTime compare
 * that time with the current clock. A source counts as blockable only while it is not an
 * IBlockable, or its CanBeBlockedNow returns true. Dispose disposes every source and drops the
 * list, after which most methods throw IllegalStateException.
 */
package com.lanraria.fenbevio.net.datasource;

import com.lanraria.fenbevio.net.DateTimeConsts;
import com.lanraria.fenbevio.net.DurationConsts;
import com.lanraria.fenbevio.net.IDisposable;
import com.lanraria.fenbevio.net.messaging.IBlockable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

import functional.Action1;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DataSourceCollection<TData, TResult> implements Iterable<IDataSourceT<TData, TResult>>, IDisposable
{
	/**
	 * Null after Dispose; ValidateDisposed uses that as the disposed flag.
	 */
	private List<DataSourceInfo> dataSources = new ArrayList<DataSourceInfo>(10);

    private void ValidateDisposed()
    {
    	if (dataSources == null)
    		throw new IllegalStateException("Object disposed");
    }
    public void Add(IDataSourceT<TData, TResult> source)
    {
    	ValidateDisposed();
        // New entries get DateTimeConsts.MinValue as their unblock time; adding the same source
        // twice gives two separate entries.
        dataSources.add(new DataSourceInfo(source, DateTimeConsts.MinValue));
    }

    public void Dispose()
    {
    	if (dataSources == null)
    		return;
        for (DataSourceInfo info : dataSources)
            info.Source.Dispose();

        // A second Dispose returns early, so each source is disposed only once.
        dataSources = null;
    }

    public int GetCount()
    {
    	ValidateDisposed();
        return dataSources.size();
    }

    /**
     * Returns the shortest wait over all sources: the remaining block time for a blocked source,
     * otherwise its NextDataTime. Example: one source blocked for 5000 more ms and one reporting
     * 2000 ms gives 2000; with no sources DurationConsts.MaxValue is returned.
     */
    public Duration GetNextChangeTime()
    {
    	ValidateDisposed();
    	DateTime now = DateTime.now();
        Duration nextChangeTime = DurationConsts.MaxValue;
        for (DataSourceInfo info : dataSources)
        {
            Duration time;
            if (info.CanBeBlocked() && (info.UnblockedAt.getMillis() > now.getMillis()))
                time = new Duration(info.UnblockedAt.getMillis() - now.getMillis());
            else
                time = info.Source.NextDataTime();

            if (time.getMillis() < nextChangeTime.getMillis())
                nextChangeTime = time;
        }
        return nextChangeTime;
    }

    public Iterable<IDataSourceT<TData, TResult>> GetUnblocked()
    {
    	ValidateDisposed();
        DateTime now = DateTime.now();
        List<IDataSourceT<TData, TResult>> unblocked = new ArrayList<IDataSourceT<TData, TResult>>(dataSources.size());
        for (DataSourceInfo info : dataSources)
        {
            // A source that cannot be blocked right now is included even if its unblock time is
            // still ahead.
            if (!info.CanBeBlocked() || info.UnblockedAt.getMillis() <= now.getMillis())
            	unblocked.add(info.Source);
        }
        return unblocked;
    }

    public void RegisterChangesListener(Action1<IDataSource> listener)
    {
    	ValidateDisposed();
        for (DataSourceInfo info : dataSources)
        {
            info.Source.GetEventChanged().addListener(listener);
        }
    }

    /**
     * Matches by reference and updates every matching entry, but only those that can be blocked at
     * this moment; the others keep their old time.
     */
    public void TryBlockSource(IDataSourceT<TData, TResult> source, Duration delay)
    {
        DateTime unblockAt = (DateTime.now().plus(delay));
        for (DataSourceInfo info : dataSources)
        {
            if (info.Source == source && info.CanBeBlocked())
                info.UnblockedAt = unblockAt;
        }
    }

    public void UnregisterChangesListener(Action1<IDataSource> listener)
    {
    	ValidateDisposed();
        for (DataSourceInfo info : dataSources)
        {
            info.Source.GetEventChanged().removeListener(listener);
        }
    }

    @Override
    public Iterator<IDataSourceT<TData, TResult>> iterator()
    {
    	// Hands out an iterator over a copy, so adding entries during iteration does not disturb
    	// it.
    	List<IDataSourceT<TData, TResult>> list = new ArrayList<IDataSourceT<TData, TResult>>(dataSources.size());
    	for (DataSourceInfo sourceInfo : dataSources)
    	{
    		list.add(sourceInfo.Source);
    	}
        return list.iterator();
    }

    private class DataSourceInfo
    {
        public final IDataSourceT<TData, TResult> Source;
        public DateTime UnblockedAt;

        public boolean CanBeBlocked()
        {
            return !(Source instanceof IBlockable) || ((IBlockable)Source).CanBeBlockedNow();
        }

        private DataSourceInfo(IDataSourceT<TData, TResult> source, DateTime unblockedAt)
        {
            Source = source;
            UnblockedAt = unblockedAt;
        }
    }

	@Override
	public void forEach(Consumer<? super IDataSourceT<TData, TResult>> consumer)
	{
	}

	@Override
	public Spliterator<IDataSourceT<TData, TResult>> spliterator()
	{
		return null;
	}
}
