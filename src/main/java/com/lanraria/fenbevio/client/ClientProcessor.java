/*
 * Builds and runs the client side of a WebSocket connection. The constructor creates, in
 * dependency order, a reconnect policy, a camel-case JSON serializer, a binary message serializer,
 * a WebSocket client, a message bus over that client and a JSON-RPC data source processor. The bus
 * and the data source processor form the processor list: StartAsync starts them one after another,
 * StopAsync stops them together, and isRunning records the outcome. A bus listener forces a
 * reconnect when the server asks for a disconnect. WaitConnectedAsync turns the client's connect
 * events into a task that fails with NotConnectedException.
 */
package com.lanraria.fenbevio.client;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.datasource.ClientSendingPolicy;
import com.lanraria.fenbevio.datasource.ISendingPolicy;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.IDisposableAsync;
import com.lanraria.fenbevio.net.TaskTools;
import com.lanraria.fenbevio.net.WebSocketClient;
import com.lanraria.fenbevio.net.datasource.DataSourceProcessor;
import com.lanraria.fenbevio.net.datasource.IDataSourceRegistry;
import com.lanraria.fenbevio.net.jsonrpc.IDataCollector;
import com.lanraria.fenbevio.net.jsonrpc.JsonRpcDataSourceProcessor;
import com.lanraria.fenbevio.net.jsonrpc.ResponseResult;
import com.lanraria.fenbevio.net.messaging.Message;
import com.lanraria.fenbevio.net.messaging.MessageBinarySerializer;
import com.lanraria.fenbevio.net.messaging.MessageBus;
import com.lanraria.fenbevio.net.messaging.MessageRequest;
import com.lanraria.fenbevio.net.messaging.MessageResponse;
import com.lanraria.fenbevio.net.messaging.MessageResponseStatus;
import com.lanraria.fenbevio.net.security.ConnectingFailedReason;
import com.lanraria.fenbevio.net.security.ICredentials;
import com.lanraria.fenbevio.net.security.IReconnectPolicy;
import com.lanraria.fenbevio.net.security.ReconnectPolicy;
import com.lanraria.fenbevio.processing.IProcessor;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.Duration;

import validation.ArgumentChecks;

import functional.Action0;
import functional.Action1;
import functional.Action2;

public class ClientProcessor<TData extends IDataCollector, TResult extends ResponseResult> implements IDisposableAsync
{
    protected static final String LogFacility = "RemoteClient.WebSockets.ClientProcessor";

    // Pool on which the data source processor runs its tasks
    private static ExecutorService dsTaskScheduler = Executors.newFixedThreadPool(8);

    protected final ClientExecutionContext context;
    private ClientConnection connection;
    protected IDataSourceRegistry<TData, TResult> dataSourceRegistry;
    protected DataSourceProcessor<TData, TResult> dataSourceProcessor;
    private boolean disposed;
    protected final ICredentials connectionCredentials;
    private boolean isRunning;
    protected final ILogger Log;
    protected final ILoggerFactory loggerFactory;
    protected MessageBinarySerializer messageBinarySerializer;
    protected MessageBus messageBus;
    protected List<IProcessor> processors;
    protected IReconnectPolicy reconnectPolicy;

    protected ISendingPolicy sendingPolicy;
    protected ITextSerializer textSerializer;
    protected WebSocketClient webSocketClient;
    public final URI ServerUri;
    private final boolean validateServerCertificate;

    /**
     * The fields read by the factory methods (ServerUri, credentials, certificate flag, logger
     * factory) are assigned before CreateInstances runs. The bus listener can only be attached
     * afterwards, because messageBus is created there. A null context is not rejected.
     */
    protected ClientProcessor(ILoggerFactory loggerFactory, URI serverUri, boolean validateServerCertificate, 
    		ICredentials connectionCredentials, ClientExecutionContext context)
    {
        ArgumentChecks.ThrowIfNull(serverUri, "connectionUri");
        ArgumentChecks.ThrowIfNull(connectionCredentials, "connectionCredentials");
        ArgumentChecks.ThrowIfNull(loggerFactory, "loggerFactory");

        Log = loggerFactory.Create(LogFacility);
        this.loggerFactory = loggerFactory;

        this.context = context;
        ServerUri = serverUri;
        this.connectionCredentials = connectionCredentials;
        this.validateServerCertificate = validateServerCertificate;
        CreateInstances();
        messageBus.MessageReceivedAsync.addListener(MessageBus_MessageReceivedAsync);
    }

    /**
     * Order matters here. The binary serializer needs textSerializer, and the WebSocket client
     * needs reconnectPolicy. The bus must exist before CreateDataSourceProcessor, which receives
     * messageBus and sendingPolicy. The bus is listed before the data source processor, so it
     * starts first.
     */
    private void CreateInstances()
    {
        reconnectPolicy = new ReconnectPolicy();
        textSerializer = CreateTextSerializer();
        messageBinarySerializer = new MessageBinarySerializer(textSerializer, MessageRequest.class, MessageResponse.class);
        webSocketClient = CreateWebSocketClient();
        sendingPolicy = CreateSendingPolicy();
        messageBus = new MessageBus(loggerFactory, webSocketClient, webSocketClient, messageBinarySerializer);
        // One object is stored in both fields, so the registry view and the processor view always
        // refer to the same instance.
        dataSourceRegistry = dataSourceProcessor = CreateDataSourceProcessor();
        processors = new ArrayList<>();
        processors.add(messageBus);
        processors.add(dataSourceProcessor);
    }

    protected static ISendingPolicy CreateSendingPolicy()
    {
        return new ClientSendingPolicy(Duration.ZERO, Duration.standardMinutes(5), Duration.standardMinutes(5), Duration.standardMinutes(60), Duration.standardSeconds(600));
    }

    protected static ITextSerializer CreateTextSerializer()
    {
        return JsonTextSerializer.CreateCamelCase();
    }

    private void ThrowIfDisposed()
    {
        if (disposed)
            throw new IllegalStateException("ClientProcessor");
    }

    protected DataSourceProcessor<TData, TResult> CreateDataSourceProcessor()
    {
    	return (DataSourceProcessor<TData, TResult>) new JsonRpcDataSourceProcessor(loggerFactory, messageBus, textSerializer, sendingPolicy, dsTaskScheduler);
    }

    protected WebSocketClient CreateWebSocketClient()
    {
        return new WebSocketClient(loggerFactory, ServerUri, validateServerCertificate, reconnectPolicy, connectionCredentials);
    }

    /**
     * Sets disposed first, so any later call returns a completed task at once. When running, it
     * detaches the bus listener and stops the processors. The continueWith step logs for a faulted
     * or cancelled stop and returns null, so the returned task completes successfully however the
     * stop ended. When not running, the listener stays attached.
     */
    @Override
    public Task DisposeAsync()
    {
        if (disposed)
        	return Task.forResult(null);
        disposed = true;
        Log.Info("Disposing...");
        if (isRunning)
        {
        	messageBus.MessageReceivedAsync.removeListener(MessageBus_MessageReceivedAsync);
            return StopAsync().onSuccess(new Continuation() {

				@Override
				public Object then(Task task) throws Exception {
					Log.Info("Disposed.");
					return null;
				}
			}).continueWith(task -> 
            {
            	if (task.isFaulted() || task.isCancelled())
            		Log.Info("Disposed.");
            	return null;
            });
        }
        else
        	return Task.forResult(null);
    }

    public ClientConnection GetConnection()
    {
        return connection;
    }

    public DataSourceProcessor<TData, TResult> GetDataSourceProcessor()
    {
        return dataSourceProcessor;
    }

    public IDataSourceRegistry<TData, TResult> GetDataSourceRegistry()
    {
        return dataSourceRegistry;
    }

    public ITextSerializer GetTextSerializer()
    {
        return textSerializer;
    }

    public WebSocketClient GetWebSocketClient()
    {
        return webSocketClient;
    }

    public boolean IsRunning()
    {
        return isRunning;
    }

    /**
     * Only a MessageResponse whose status is DisconnectRequired has an effect: it makes the
     * WebSocket client reconnect. Requests and responses with other statuses are ignored.
     */
    private Action1<Message> MessageBus_MessageReceivedAsync = 
    	new Action1<Message>() {
	    	@Override
	    	public void Handle(Message message)
	        {
	            MessageResponse response = null;
	            if (message instanceof MessageResponse) {
	            	response = (MessageResponse)message;
	            }
	            if (response != null && response.GetStatus() == MessageResponseStatus.DisconnectRequired)
	                GetWebSocketClient().Reconnect();
	        }
	    };

    public void SetConnection(ClientConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Chains each processor's StartAsync with onSuccessTask, so processors start one at a time in
     * list order and a fault in one skips the rest. isRunning becomes true only after the whole
     * chain succeeds, and the returned task then holds true.
     */
    public Task StartAsync()
    {
    	Task task = Task.forResult(null);
        if (isRunning)
            return task;

        for (IProcessor processor : processors)
        {
        	task = task.onSuccessTask(super_task ->
            {
                Log.Info("Starting {0}", processor.getClass().getName());
                return processor.StartAsync();
            });
        }
        
        return task.onSuccess(super_task ->
            {
                isRunning = true;
                return true;
            });
    }

    /**
     * Stops all processors at once and waits for all of them. If any stop fails, whenAll faults,
     * the onSuccess step is skipped and isRunning stays true.
     */
    public Task StopAsync() {
        if (!isRunning)
        {
            return Task.forResult(null);
        }
        else
        {
        	List<Task> tasks = new ArrayList<>(processors.size());
            for (IProcessor processor : processors) {
            	tasks.add(processor.StopAsync());
            }
            
            return Task.whenAll((List) tasks).onSuccess(super_task -> {
                isRunning = false;
                return false;
            });
        }
    }

    /**
     * Returns a completed task if the client is already connected. Otherwise it listens for the
     * client's failure and connected events, either of which completes startedEvent, and wraps
     * that wait in TaskTools.WithTimeout. The last continuation judges by the client's actual
     * state: connected means success, a faulted task gives ConnectFailure with the error's
     * message, a cancelled one gives "Operation aborted.", and otherwise the captured reason picks
     * the message.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public Task WaitConnectedAsync(Duration timeout)
    {
    	final WebSocketClient client = webSocketClient;
        if (client.IsConnected())
            return Task.forResult(null);

        final TaskCompletionSource startedEvent = new TaskCompletionSource();

        // These defaults apply when no failure event arrived: reason Unknown and an empty message,
        // which the default branch turns into "Connection cannot be established. " with nothing
        // appended.
        final Capture<ConnectingFailedReason> failureReason = new Capture<>(ConnectingFailedReason.Unknown);
        final Capture<String> failureMessage = new Capture<>("");

        final Action2<ConnectingFailedReason, String> failureAction = new Action2<ConnectingFailedReason, String>() {
			
			@Override
			public void Handle(ConnectingFailedReason reason, String message) {
				failureReason.set(reason);
                failureMessage.set(message);
                startedEvent.setResult(null);
                Log.Info("Connecting failed. Reason: {0}({1}).", reason, message);
			}
		};
        final Action0 successAction = new Action0() {
			
			@Override
			public void Handle() {
				startedEvent.setResult(null);
                Log.Info("Established connection.");
			}
		};

        client.ConnectingFailedAsync.addListener(failureAction);
        client.Connected.addListener(successAction);

        // Detaches both listeners as soon as an event has completed the wait.
        Task task = startedEvent.getTask().continueWithTask(new Continuation<Void, Task<Void>>() {

			@Override
			public Task<Void> then(Task<Void> task) throws Exception {
				client.ConnectingFailedAsync.removeListener(failureAction);
                client.Connected.removeListener(successAction);
                return task;
			}
		});

        Task res = TaskTools.WithTimeout(task, timeout).continueWithTask(new Continuation() {

            @Override
            public Task then(Task task) throws Exception
            {
                // Removed again here because on the timeout path the earlier continuation may not
                // have run; this way the listeners are detached however the wait ends.
                client.ConnectingFailedAsync.removeListener(failureAction);
                client.Connected.removeListener(successAction);
                if (client.IsConnected())
                    return null; 
                else if (task.isFaulted())
                	throw new NotConnectedException(ConnectingFailedReason.ConnectFailure, task.getError().getMessage());
                else if (task.isCancelled())
                	throw new NotConnectedException(ConnectingFailedReason.ConnectFailure, "Operation aborted.");
                else
                {
                    // Example: a failure event with NotAuthorized throws "Authorization failed.";
                    // NotServiced gives the Forbidden message; any other reason, say
                    // ConnectFailure with message "refused", gives "Connection cannot be
                    // established. refused".
                    switch (failureReason.get())
                    {
                        case NotAuthorized:
                            throw new NotConnectedException(failureReason.get(), "Authorization failed.");
                        case NotServiced:
                            throw new NotConnectedException(failureReason.get(), "Connection cannot be established. Forbidden.");
                        default:
                            throw new NotConnectedException(failureReason.get(), "Connection cannot be established. " + failureMessage.get());
                    }
                }
            }
        });
        
        return res;
    }
}
