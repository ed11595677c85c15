/*
 * Drives a polling loop that moves data from registered sources onto a message bus and hands the
 * replies back to the sources. OnStartAsync starts a 100 ms timer; each tick ends the loop once
 * the stop token is cancelled, or counts down procPause, or starts ProcessDataSourcesAsync on the
 * scheduler when the previous pass has finished. A pass takes the first unblocked source with
 * data, builds a serialized MessageRequest through the abstract hooks, sends it, decodes the reply
 * and reports the outcome to the source and to DataSourceProcessedAsync. The sending policy picks
 * the pause after each outcome, and some server errors block the source instead of pausing the
 * loop.
 */
package com.lanraria.fenbevio.net.datasource;

import bolts.CancellationToken;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.datasource.ISendingPolicy;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.messaging.MessageBusException;
import com.lanraria.fenbevio.net.messaging.MessageRequest;
import com.lanraria.fenbevio.net.messaging.MessageResponse;
import com.lanraria.fenbevio.net.messaging.MessageResponseStatus;
import com.lanraria.fenbevio.net.messaging.NotConnectedException;
import com.lanraria.fenbevio.net.messaging.ResponseTimedOutException;
import com.lanraria.fenbevio.net.messaging.ServerException;
import com.lanraria.fenbevio.processing.ProcessorWithCancellationToken;
import com.lanraria.fenbevio.serialization.ITextSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import functional.Action1;
import functional.AsyncNotifier;

import org.joda.time.Duration;

public abstract class DataSourceProcessor<TData, TResult> extends ProcessorWithCancellationToken implements
        IDataSourceRegistry<TData, TResult>, Iterable<IDataSourceT<TData, TResult>>
{
    /**
     * Shared by every processor instance, so ids are unique across processors; incrementAndGet
     * makes the first id 1.
     */
    private static AtomicInteger MessageId = new AtomicInteger(0);

    /**
     * Completes when the timer loop has ended after a stop; set in OnStartAsync and handed out
     * once by OnStopAsync.
     */
    private Task runningTask;
    /**
     * True while the last pass found no source with data; only then does a source change event
     * clear procPause.
     */
    private boolean waitForDsChange;
    /**
     * Time the timer still skips before starting another pass; each 100 ms tick subtracts 100 ms
     * while it is above zero.
     */
    private Duration procPause = Duration.ZERO;
    private final DataSourceCollection<TData, TResult> dataSources = new DataSourceCollection<TData, TResult>();

    public final AsyncNotifier<DataSourceProcessedEventArgs> DataSourceProcessedAsync = 
            new AsyncNotifier<DataSourceProcessedEventArgs>();

    private final ITextSerializer messageBodySerializer;
    private final IDataSourceMessageBus bus;
    private final ISendingPolicy sendingPolicy;
    private final ExecutorService scheduler;    
    
    protected DataSourceProcessor(String loggerName, ILoggerFactory loggerFactory,
            IDataSourceMessageBus bus, ITextSerializer messageBodySerializer,
            ISendingPolicy sendingPolicy, ExecutorService scheduler)
    {
        super(loggerFactory.Create(loggerName));
        this.messageBodySerializer = messageBodySerializer;
        this.bus = bus;
        this.sendingPolicy = sendingPolicy;
        this.scheduler = scheduler;
    }

    protected DataSourceProcessor (ILogger logger,
                IDataSourceMessageBus bus, ITextSerializer messageBodySerializer,
                ISendingPolicy sendingPolicy, ExecutorService scheduler)
    {
        super(logger);
        this.messageBodySerializer = messageBodySerializer;
        this.bus = bus;
        this.sendingPolicy = sendingPolicy;
        this.scheduler = scheduler;
    }

    /**
     * Serializes the content and stamps the request with a fresh process-wide id.
     */
    private MessageRequest BuildMessageRequest(String address, String target, String hint, Object content)
    {
        String stringContent = messageBodySerializer.Serialize(content);
        return new MessageRequest(GetMessageId(), hint, address, target, stringContent);
    }

    /**
     * Output of TryTransformToDataResultObject; a non-null Exception makes the pass report failure
     * even when Result is set.
     */
    public final class TransformResult
    {
        public TResult Result;
        public TargetException Exception;
    }
    
    /**
     * Returns the first unblocked source in registration order whose HasData is true, so earlier
     * registrations win when several have data; null when none has data.
     */
    private IDataSourceT<TData, TResult> GetEnabledDataSourceWithData()
    {
        Iterable<IDataSourceT<TData, TResult>> enabledDataSources = TryGetEnabledSourceList();
        if (enabledDataSources == null)
            return null;
        for (IDataSourceT<TData, TResult> source : enabledDataSources)
        {
            if (source.HasData())
                return source;
        }
        return null;
    }

    private static int GetMessageId()
    {
    	return MessageId.incrementAndGet();
    }

    /**
     * Runs one pass for a single source. Every early exit returns an already completed task, so
     * the timer can start the next pass on its next tick.
     */
    private Task ProcessDataSourcesAsync(final CancellationToken token)
    {
        // With an inactive bus the pass ends without touching procPause, so the next tick tries
        // again.
        if (!bus.GetIsActive())
        	return Task.forResult(null);

        IDataSourceT<TData, TResult> selectedSource;
        synchronized(this)
        {
            // Go to await DataSource event, if nothing data available
            selectedSource = GetEnabledDataSourceWithData();
            if (selectedSource == null)
            {
                // Sleeps until the soonest unblock or data time, capped at one hour. Example: one
                // source blocked for 4 more seconds and another due in 2 seconds give a 2000 ms
                // pause.
                procPause = WaitForNextDataTransfer(Duration.standardHours(1));
                waitForDsChange = true;
                return Task.forResult(null);
            }
        }

        procPause = Duration.ZERO;
        waitForDsChange = false;
        final IDataSourceT<TData, TResult> source = selectedSource;

        TData data;
        try
        {
            data = source.TryGetData();
            // A null from TryGetData ends the pass with no report and no pause.
            if (data == null)
                return Task.forResult(null);
        }
        catch (Throwable exception)
        {
            Log.Debug("Source ({1}) processing failed. Software error: {0}", exception.getMessage(), source.GetName());
            // Failures in the source or the hooks are reported only to the source, as a
            // TargetException for its target; no event is raised and procPause stays as it is.
            source.DataProcessingFailed(new TargetException(source.GetTarget(), exception.getMessage(), 1));
            return Task.forResult(null);
        }

        final MessageRequest request;
        try
        {
            final Object content = TransformToMessageRequestContentObject(source, data);
            request = BuildMessageRequest(GetMessageAddress(source),
                    GetMessageTarget(source), GetMessageHint(data), content);
        }
        catch (Throwable exception)
        {
            Log.Debug("Source ({1}) processing failed. Software error: {0}", exception.getMessage(), source.GetName());
            source.DataProcessingFailed(new TargetException(source.GetTarget(), exception.getMessage(), 1));
            return Task.forResult(null);
        }

        Log.Debug("Send message from DS: [{0}]", source);

        Task<MessageResponse> sendTask;
        try
        {
            // A synchronous throw from the send is not reported to the source; only the sending
            // policy's pause is applied.
            sendTask = TrySendMessageAsync(token, source, request);
        }
        catch (Throwable exception)
        {
            Log.Error(exception, "Unexpected exception: {0}", exception.getMessage());
            procPause = sendingPolicy.DataSourceProcessingFailed(exception);
            return Task.forResult(null);
        }

        // continueWith runs on success, fault and cancellation alike, so the continuation sorts
        // out the outcome itself.
        return sendTask.continueWith(new Continuation<MessageResponse, Task<Void>>()
        {
            public Task<Void> then(Task<MessageResponse> sendingTask) 
                    throws Exception 
            {
                Throwable ex = null;
                if (sendingTask.isFaulted())
                    ex = sendingTask.getError();
                else
                if (sendingTask.isCancelled())
            		ex = new CancellationException();

                if (ex != null)
                {
                    Log.Error(ex, "Unexpected exception: {0}", ex.getMessage());
                    procPause = sendingPolicy.DataSourceProcessingFailed(ex);
                    return null;
                }
            	
                MessageResponse response = sendingTask.getResult();
                // A null reply ends the pass without a report.
                if (response == null)
                	return Task.forResult(null);
                
                try
                {
                    // The reply type is chosen per source, so the serializer rebuilds the right
                    // object before the second hook maps it to a TransformResult.
                    Type resultType = GetMessageResponseContentType(source);
                    String content = response.GetContent();
                    Object result = messageBodySerializer.Deserialize(content, resultType);

                    TransformResult transformResult = TryTransformToDataResultObject(source, result);

                    TargetException targetException = transformResult.Exception;

                    // The policy is told of success once the reply is decoded, even when the
                    // transform carries a TargetException.
                    procPause = sendingPolicy.SendingSucceed();

                    TResult dataResult = transformResult.Result;
                    // Each decoded reply leads to exactly one of DataProcessingFailed or
                    // DataProcessed, and the event carries the matching exception or result.
                    if (targetException != null)
                    {
                        // With result there may be exception too
                        source.DataProcessingFailed(targetException);
                        return DataSourceProcessedAsync.dispatch(
                            new DataSourceProcessedEventArgs(source, targetException));
                    }
                    else
                    {
                        source.DataProcessed(dataResult);
                        return DataSourceProcessedAsync.dispatch(
                            new DataSourceProcessedEventArgs(source, dataResult));
                    }
                }
                catch (Throwable exception)
                {
                    // A failure while decoding, transforming or notifying the source counts as a
                    // processing failure for the policy; the source itself is not told.
                    Log.Error(exception, "Unexpected exception: {0}", exception.getMessage());
                    procPause = sendingPolicy.DataSourceProcessingFailed(exception);
                    return null;
                }
            }
        });
    }

    private Iterable<IDataSourceT<TData, TResult>> TryGetEnabledSourceList()
    {
        return dataSources.GetUnblocked();
    }

    /**
     * Sends with the stop token. On a fault it classifies the error, reports it to the source and
     * the event, then returns a task that ends only after the policy's delay, which holds off the
     * next pass. A successful or cancelled send returns the bus task unchanged.
     */
    private Task<MessageResponse> TrySendMessageAsync
        (final CancellationToken token,
         final IDataSourceT<TData, TResult> source, final MessageRequest message)
            throws ResponseTimedOutException, com.lanraria.fenbevio.net.messaging.SendingFailedException,
            NotConnectedException, ServerException
    {
        final String targetName = message.GetTarget();
        final String sourceTarget = source.GetTarget();
        final String dsName = source.GetName();

        return bus.SendAsync(message, GetStopCancellationToken()).continueWithTask(
                new Continuation<MessageResponse, Task<MessageResponse>>()
        {
            public Task<MessageResponse> then(Task<MessageResponse> task) 
                throws Exception
            {
            	if (task.isFaulted())
            	{
            		final Exception ex = task.getError();
                    DataSourceException resultError;

                    // Checked before MessageBusException. Busy is treated as a sending failure and
                    // any other status as a failure of the target.
                    if (ex instanceof ServerException)
                    {
                        ServerException serverException = (ServerException)ex;
                        if (serverException.Status == MessageResponseStatus.Busy)
                        {
                            resultError = new SendingFailedException(sourceTarget, serverException.getMessage(), serverException);
                            source.DataSendingFailed((SendingFailedException)resultError);
                        }
                        else
                        {
                            resultError = new TargetException(targetName, serverException.getMessage(), 1, serverException);
                            source.DataProcessingFailed((TargetException) resultError);
                        }

                        return DataSourceProcessedAsync
                            .dispatch(new DataSourceProcessedEventArgs(source, resultError))
                            .continueWithTask(new Continuation<Void, Task<MessageResponse>>()
                            {
                            	@Override
                                public Task<MessageResponse> then(Task<Void> next)
			                            throws Exception 
			                    {
                                    Log.Info(serverException, "Failed to send data '{1}:{2}'. Server Exception: {0}", serverException.getMessage(), dsName, sourceTarget);
                                    // For NotFound and Busy the delay becomes a block on this
                                    // source rather than a wait, so other sources keep running;
                                    // the block only applies if the source can be blocked at that
                                    // moment.
                                    Duration delay = sendingPolicy.OnServerError(serverException, message.GetTarget());
                                    MessageResponseStatus status = serverException.Status;
                                    if (status == MessageResponseStatus.NotFound ||
                                        status == MessageResponseStatus.Busy)
                                    {
                                        dataSources.TryBlockSource(source, delay);
                                        return null;
                                    }
                                    // Any other status holds the whole loop until the delay task
                                    // completes.
                                    return ProcessorWithCancellationToken.SafeDelayAsync(delay, token);
                                }
                            });
                    }

                    // Bus-level errors are sending failures, and the policy's SendingFailed delay
                    // holds the loop.
                    if (ex instanceof MessageBusException)
                    {
                        final MessageBusException busException = (MessageBusException)ex;
                        resultError = new SendingFailedException(sourceTarget, busException.getMessage(), busException);
                        source.DataSendingFailed((SendingFailedException)resultError);

                        return DataSourceProcessedAsync
                            .dispatch(new DataSourceProcessedEventArgs(source, resultError))
                            .continueWithTask(new Continuation<Void, Task<MessageResponse>>()
                            {
		                    	@Override
		                        public Task<MessageResponse> then(Task<Void> next)
		                            	throws Exception 
			                    {
		                    		Log.Info(busException, "Failed to send data '{1}:{2}'. Exception: {0}", busException.getMessage(), dsName, sourceTarget);
	                                Duration delay = sendingPolicy.SendingFailed((SendingFailedException) resultError);
	                                return ProcessorWithCancellationToken.SafeDelayAsync(delay, token);
                            	}
                            });
                    }

                    // Any other fault is handled like a bus error.
                    resultError = new SendingFailedException(sourceTarget, ex.getMessage(), ex);
                    source.DataSendingFailed((SendingFailedException) resultError);

                    return DataSourceProcessedAsync
                        .dispatch(new DataSourceProcessedEventArgs(source, resultError))
                        .continueWithTask(new Continuation<Void, Task<MessageResponse>>()
                        {
                        	@Override
		                    public Task<MessageResponse> then(Task<Void> next) throws Exception
		                    {
                        		Log.Info(ex, "Failed to send data {3} from '{1}:{2}'. Unexpected exception: {0}", ex.getMessage(), dsName, sourceTarget, message.GetTarget());
	                            Duration delay = sendingPolicy.SendingFailed((SendingFailedException) resultError);
	                            return ProcessorWithCancellationToken.SafeDelayAsync(delay, token);
                        	}
                        });
                }

                return task;
            }
        });
    }

    private Duration WaitForNextDataTransfer(Duration max)
    {
        Duration duration = dataSources.GetNextChangeTime();
        if (duration.getMillis() > max.getMillis())
            duration = max;

        Log.Trace("WaitForNextDataTransferAsync waiting {0}", duration);
        return duration;
    }

    /**
     * Hooks for subclasses: the hint comes from the data, and the address, target and reply type
     * come from the source. Exceptions thrown by any hook are caught in ProcessDataSourcesAsync.
     */
    protected abstract String GetMessageHint(TData data);

    protected abstract String GetMessageAddress(IDataSourceT<TData, TResult> source);
    protected abstract String GetMessageTarget(IDataSourceT<TData, TResult> source);
    protected abstract Type GetMessageResponseContentType(IDataSourceT<TData, TResult> source);
    protected abstract Object TransformToMessageRequestContentObject(IDataSourceT<TData, TResult> source, TData data);
    protected abstract TransformResult TryTransformToDataResultObject(IDataSourceT<TData, TResult> source, Object data);


    /**
     * continueWith runs even if the base close fails, so the sources are disposed on every
     * outcome; after that most collection methods throw.
     */
    @Override
    public Task CloseAsync()
    {
    	return super.CloseAsync().continueWith(new Continuation<Void, Void>() 
    	{
			@Override
			public Void then(Task<Void> task) throws Exception
			{
				dataSources.Dispose();
				return null;
			}
		});
    }
    
    /**
     * Returns at once; the work runs on the timer, and runningTask completes only after the stop
     * token is cancelled and the last pass has finished.
     */
    protected Task OnStartAsync()
    {
    	final TaskCompletionSource<Void> tcs = new TaskCompletionSource<Void>() ;
        runningTask = tcs.getTask();

        // Clears the pause only while the loop waits for data, so a pause set by the sending
        // policy is kept.
        final Action1<IDataSource> changedAction = new Action1<IDataSource>()
        {
            public void Handle(IDataSource source)
            {
                Log.Trace("DataSource changed [{0}]", source);
                synchronized (DataSourceProcessor.this)
                {
                    if (waitForDsChange)
                    {
                        procPause = Duration.ZERO;
                    }
                }
            }
        };

        // Only sources registered before this call get the listener.
        dataSources.RegisterChangesListener(changedAction);
        
        // Holds the last started pass; its result is the task that ProcessDataSourcesAsync
        // returned, so completion is checked on both levels.
        final Capture<Task> circleTask = new Capture<Task>(null);
        
        final Timer timer = new Timer("DS Processor", true);
        
        timer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				// On stop, runningTask is completed only after the last pass and its inner task
				// finish, so a caller of OnStopAsync does not see the loop end while a send is
				// still in progress.
				if (GetStopCancellationToken().isCancellationRequested())
				{
		        	timer.cancel();
		        	if (circleTask.get() != null)
		        	{
		                circleTask.get().continueWith(new Continuation<Object, Task>()
		                {
		                    @Override
		                    public Task then(Task<Object> task) throws Exception
		                    {
		                    	Task setupTask;
		                        if (task.isCancelled() || task.isFaulted() || task.getResult() == null)
		                        	setupTask = Task.forResult(null);
		                        else
		                        	setupTask = (Task)task.getResult();
		                        
		                        return setupTask.continueWith(new Continuation<Void, Void>()
		                        {
		                            @Override
		                            public Void then(Task<Void> task) throws Exception
		                            {
		                            	tcs.setResult(null);
	                                	dataSources.UnregisterChangesListener(changedAction);
	                                    Log.Info("DS loop completed.");
	                                    return null;
                                }});
                        }});
		        	}
		        	else
		        	{
	                	dataSources.UnregisterChangesListener(changedAction);
                    	tcs.setResult(null);
		                Log.Info("DS loop completed.");
		        	}
		        	return;
		        }
        		
        		// Example: a 250 ms pause drops to 150, 50 and -50 on three ticks, and the fourth
        		// tick goes on, so about 300 ms are skipped.
        		synchronized (DataSourceProcessor.this)
        		{
        			if (procPause.getMillis() > 0)
        			{
        				procPause = procPause.minus(100);
        				return;
        			}
        		}
        		
        		// Starts a pass only when none is running, that is when the outer task is done and
        		// its inner task is null or done; otherwise the tick does nothing.
        		if (circleTask.get() == null 
        			|| (circleTask.get().isCompleted() && (circleTask.get().getResult() == null || ((Task) circleTask.get().getResult()).isCompleted())))
        		{
        	        // Restart circle upon completed previous iteration
        			final Task pending = Task.call(
                    new Callable<Task>()
                    {
                    	@Override
                        public Task call() throws Exception
                        {
                            // Runs on the scheduler, and the stop token lets Task.call cancel a
                            // pass that has not begun yet.
                            return ProcessDataSourcesAsync(GetStopCancellationToken());
                        }
                    },
                    scheduler, 
                    GetStopCancellationToken());
	        			
        			circleTask.set(pending);
        		}
		}}, 50, 100);
            
        // No pending task, return completed task...
        Log.Info("Started.");
        return Task.forResult(null);	
    }

    protected Task OnStopAsync()
    {
        Log.Debug("Stopping....");

        // Hands the task out once; a second call returns null.
        Task task = runningTask;
        runningTask = null;

        return task;
    }

    /**
     * Duplicates are accepted and become separate entries.
     */
    public void Register(IDataSourceT<TData, TResult> packetSource)
    {
        if (packetSource == null)
            throw new ArgumentNullException ("packetSource");
        dataSources.Add(packetSource);
    }
    
    @Override
    public Iterator<IDataSourceT<TData, TResult>> iterator()
    {
        return dataSources.iterator();
    }
}
