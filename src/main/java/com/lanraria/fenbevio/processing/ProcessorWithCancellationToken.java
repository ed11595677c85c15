/*
 * Base class that ties a processor's run to a bolts cancellation token. StartAsync installs a
 * fresh token source, then runs OnStartAsync; StopAsync cancels it, then runs OnStopAsync, so
 * subclass work watching GetStopCancellationToken or SafeDelayAsync ends on stop. Disposal stops,
 * runs OnDisposingAsync, then marks the instance disposed, after which start and stop throw.
 */
package com.lanraria.fenbevio.processing;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.net.IDisposableAsync;

import java.io.Closeable;

import org.joda.time.Duration;

public abstract class ProcessorWithCancellationToken implements IProcessor, Closeable, IDisposableAsync
{

	protected ILogger Log;
	private CancellationTokenSource stopCts;
    private CancellationToken stopToken;
	private boolean disposedValue = false; // To detect redundant calls

	protected ProcessorWithCancellationToken(ILogger log)
	{
		Log = log;
	}

    /**
     * Completes after the delay, or ends cancelled once the token is cancelled.
     */
    protected static Task SafeDelayAsync(Duration delay, CancellationToken token)
    {
        return Task.delay(delay.getMillis(), token);
    }

	public Task CloseAsync()
	{
		return DisposeAsync( true );
	}

    @Override
    public Task DisposeAsync()
    {
        return CloseAsync();
    }

	/**
	 * Each continueWithTask step runs however the previous step ended, so OnDisposingAsync follows
	 * even a failed stop and the disposed flag is set in every case; calls after that return an
	 * already completed task.
	 */
	protected Task DisposeAsync( boolean disposing )
	{
		if ( !disposedValue )
		{
			if ( disposing )
			{
				return StopAsync().continueWithTask( new Continuation<Task, Task>() {
					@Override
					public Task then( Task task ) throws Exception
					{
						return OnDisposingAsync();
					}
				} ).continueWithTask( new Continuation() {
					@Override
					public Task then( Task task ) throws Exception
					{
						disposedValue = true;
						return Task.forResult( null );
					}
				});
			}
		}
		return Task.forResult( null );
	}

	/**
	 * Throws until the first StartAsync; after StopAsync it still returns the now cancelled token.
	 */
	protected CancellationToken GetStopCancellationToken()
	{
		if ( stopCts == null )
		{
			throw new IllegalStateException( "Processor is not ready" );
		}
		return stopToken;
	}

	@Override
	public boolean IsRunning()
	{
        return stopCts != null && !stopCts.isCancellationRequested();
	}

	protected abstract Task OnStartAsync();

	protected abstract Task OnStopAsync();

	protected Task OnDisposingAsync()
	{
		return Task.forResult( null );
	}

	@Override
	public Task StartAsync()
	{
		ThrowIfDisposed();
		if ( IsRunning() )
		{
			return Task.forResult(null);
		}

		Log.Debug("Starting processor...");

		CancellationTokenSource previousCts = stopCts;
		stopCts = new CancellationTokenSource();
        // The new token is stored before the old source is cancelled, so code reacting to that
        // cancellation already reads the new token.
        stopToken = stopCts.getToken();
		if ( previousCts != null )
		{
			previousCts.cancel();
		}
		return OnStartAsync();
	}

	@Override
	public Task StopAsync()
	{
		ThrowIfDisposed();
		if ( !IsRunning() )
		{
			return Task.forResult(null);
		}

		Log.Debug("Stopping processor...");

		stopCts.cancel();			
		return OnStopAsync();
	}

	protected void ThrowIfDisposed()
	{
		if ( disposedValue )
		{
			throw new IllegalStateException( "ProcessorWithCancellationToken" );
		}
	}

	@Override
	public void close()
	{
		try
		{
			DisposeAsync( true ).waitForCompletion();
		}
		catch ( InterruptedException e )
		{
			Log.Info("Failed to stop processor: {0}", e.getMessage());
		}
	}

}
