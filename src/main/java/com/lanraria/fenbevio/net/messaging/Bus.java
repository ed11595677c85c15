/*
 * Request/response messaging over a byte sender and receiver. SendAsync serializes a request,
 * registers a completion source under its Id in sentMessages, sends it and waits up to one minute,
 * or until stop or caller cancellation, for a reply. Incoming bytes are deserialized in
 * Receiver_ReceivedAsync: instances of the response class complete the pending entry with the same
 * Id, and every other message is raised as a request. OnStartAsync must run before responses can
 * arrive, as it attaches the receive listener; OnStopAsync detaches it. Notifier fields report
 * sent, received, timed-out and completed exchanges.
 */
package com.lanraria.fenbevio.net.messaging;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.ArgumentNullException;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.LinkedCancellationTokenSource;
import com.lanraria.fenbevio.net.TaskTools;
import com.lanraria.fenbevio.processing.ProcessorWithCancellationToken;
import com.lanraria.fenbevio.serialization.IBinarySerializer;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import functional.Function1;
import functional.Notifier1;
import functional.Notifier3;

public class Bus<TRequest extends MessageRequest, TResponse extends MessageResponse>
    extends ProcessorWithCancellationToken
    implements IDataSourceBus<TRequest, TResponse> {

    private static final String LogFacility = "RemoteClient.Messaging.Bus";

    /**
     * Pending requests by message Id. SendAsync adds an entry before sending and removes it once
     * the exchange ends; the receive path only reads it, so a response arriving after removal is
     * logged as unknown.
     */
    private ConcurrentMap<Integer, TaskCompletionSource<TResponse>> sentMessages = new ConcurrentHashMap<>();
    private final Class<TResponse> typeOfResponse;
    private final Class<TRequest> typeOfRequest;
    private final ISender<byte[]> sender;
    private final IReceiver<byte[]> receiver;
    private final IBinarySerializer<Message> messageSerializer;

    /**
     * Kept in a field so OnStopAsync removes the same listener instance that OnStartAsync added.
     */
    private final Function1<byte[], Task> receiver_ReceivedAsync =
                new Function1<byte[], Task>() {
                    @Override
                    public Task Handle(byte[] data) {
                        return Receiver_ReceivedAsync(data);
                    }
                };

    public Notifier3<TRequest, TResponse, Duration> RequestResponseProcessedAsync = new Notifier3<TRequest, TResponse, Duration>();
    public Notifier1<TRequest> ResponseTimedOutAsync = new Notifier1<TRequest>();
    public Notifier1<Message> MessageSentAsync = new Notifier1<Message>();
    public Notifier1<Message> MessageReceivedAsync = new Notifier1<Message>();
    public Notifier1<TRequest> RequestReceivedAsync = new Notifier1<TRequest>();

    /**
     * Counted from after the request is sent and the sent hooks finish, not from the call to
     * SendAsync.
     */
    private static final Duration MessageTimeout = Duration.standardMinutes(1);


    public Bus(ILoggerFactory loggerFactory,
               ISender<byte[]> sender,
               IReceiver<byte[]> receiver,
               IBinarySerializer<Message> messageSerializer,
               Class<TRequest> requestClass,
               Class<TResponse> responseClass) {
        super(loggerFactory.Create(LogFacility));

        this.sender = sender;
        this.receiver = receiver;
        this.messageSerializer = messageSerializer;
        this.typeOfResponse = responseClass;
        this.typeOfRequest = requestClass;
    }

    public Bus(ILogger logger,
               ISender<byte[]> sender,
               IReceiver<byte[]> receiver,
               IBinarySerializer<Message> messageSerializer,
               Class<TRequest> requestClass,
               Class<TResponse> responseClass) {
        super(logger);

        this.sender = sender;
        this.receiver = receiver;
        this.messageSerializer = messageSerializer;
        this.typeOfResponse = responseClass;
        this.typeOfRequest = requestClass;
    }

    /**
     * Both templates receive the same arguments; the short Debug text simply leaves out the {1}
     * content argument.
     */
    private void LogWriteTraceDebug(String message, String message2, Object... args) {
        if (Log.IsTraceEnabled())
            Log.Trace(message, args);
        else
            Log.Debug(message2, args);
    }

    /**
     * Anything thrown before dispatch, such as a deserialization error, is logged and swallowed,
     * returning a completed task so bad data does not fault the receiver's notification.
     */
    private Task<Void> Receiver_ReceivedAsync(byte[] data) {
        try {
            final Message message = this.messageSerializer.Deserialize(data);
            message.SetReceivedDate(DateTime.now());
            LogWriteTraceDebug("Received message: {0}. Content:\n{1}",
						 "Received message: {0}.",
						 message, message.GetContent());

            // Dispatch waits for the received hook; if it faults, the message is logged and
            // neither completes a request nor is raised as one.
            return OnMessageReceivedAsync(message)
					.continueWith(new Continuation() {
						      @Override
						      public Object then(Task task) throws Exception {
							      if (task.isFaulted()) {
								      Log.Error(task.getError(), "Failed to process the message. Exception: {0}", task.getError().getMessage());
								      return null;
							      }

							      // Type decides the direction: the response class completes a
							      // waiter, anything else goes to RequestReceivedAsync.
							      if (typeOfResponse.isInstance(message)) {
								      TaskCompletionSource<TResponse> block = sentMessages.get(message.Id);
								      // trySetResult does nothing if the waiter already ended, for
								      // example after a timeout; the entry is left for SendAsync
								      // to remove.
								      if (block != null)
									      block.trySetResult((TResponse)message);
								      else
									      Log.Warn("Unknown message response. Message: {0}", message);
							      }
							      else
								      RequestReceivedAsync.fire((TRequest) message);

							      return null;
						      }
					      });
        }
        catch (Throwable e) {
            Log.Error(e, "Failed to process the message. Exception: {0}", e.getMessage());
        }

        return Task.forResult(null);
    }

    @Override
    public boolean GetIsActive() {
        return this.sender.GetIsActive();
    }

    protected Task OnMessageReceivedAsync(Message message) {
        this.MessageReceivedAsync.fire(message);
	    return Task.forResult(null);
    }

    protected Task OnMessageRequestResponseProcessedAsync(TRequest request, TResponse response, Duration timeSpan) {
	    this.RequestResponseProcessedAsync.fire(request, response, timeSpan);
	    return Task.forResult(null);
    }

    protected Task OnMessageSentAsync(Message message) {
	    this.MessageSentAsync.fire(message);
	    return Task.forResult(null);
    }

    @Override
    protected Task OnStartAsync() {
	    Log.Debug("Start receiver...");
	    // The listener is attached before receiving starts so data arriving at once is not missed.
	    this.receiver.GetEventReceivedAsync().addListener(receiver_ReceivedAsync);

        return this.receiver.StartReceivingAsync().onSuccess(new Continuation<Void, Void>() {
	        @Override
	        public Void then(Task task) throws Exception {
		        Log.Debug("Started.");
		        return null;
	        }
        });
    }

    @Override
    protected Task OnStopAsync() {
	    Log.Debug("Stop receiver...");
	    // continueWith runs on any outcome, so the listener is detached even when stopping fails;
	    // the failure is then rethrown to fault the returned task.
	    return this.receiver.StopReceivingAsync().continueWith(new Continuation() {
		      @Override
		      public Object then(Task task) throws Exception {
			      receiver.GetEventReceivedAsync().removeListener(receiver_ReceivedAsync);
			      if (task.isFaulted())
				      throw task.getError();

			      Log.Debug("Stopped.");
			      return null;
		      }
	      });
    }

    @Override
    public Task<TResponse> SendAsync(TRequest message, CancellationToken cancellationToken) throws NotConnectedException, SendingFailedException, ResponseTimedOutException, ServerException {
        if (message == null)
            throw new ArgumentNullException("message");

        // These checks throw directly instead of returning a faulted task.
        if (!GetIsActive())
            throw new NotConnectedException("Message bus is not connected");

	    final TaskCompletionSource<TResponse> messageBlock = new TaskCompletionSource<TResponse>();
        Integer messageId = message.Id;
        // An Id already pending: the old waiter is removed and failed with TimeoutException, then
        // registration is retried once; losing that retry to another thread raises
        // SendingFailedException.
        if (this.sentMessages.putIfAbsent(messageId, messageBlock) != null) {
            // invalid case
			TaskCompletionSource<TResponse> existMessageBlock = this.sentMessages.get(messageId);
            if (existMessageBlock != null) {
                this.sentMessages.remove(messageId, existMessageBlock);
                existMessageBlock.trySetError(new TimeoutException());
            }

            if (this.sentMessages.putIfAbsent(messageId, messageBlock) != null)
                throw new SendingFailedException("Failed to add to queue.");
        }

        // Total time starts before serialization, so reported durations include sending and
        // waiting.
        final DateTime swTotal = DateTime.now();
	    // The task is taken before sending, so a response arriving early still completes it.
	    final Task<TResponse> responseTask = messageBlock.getTask();

	    byte[] data = this.messageSerializer.Serialize(message);

	    return this.sender.SendAsync(data)
			.onSuccessTask(new Continuation<Void, Task>() {
				   @Override
				   public Task then(Task task) throws Exception {
					   return OnMessageSentAsync(message);
				   }
			   })
			.onSuccessTask(new Continuation() {
				@Override
				public Task then(Task task) throws Exception {
					LogWriteTraceDebug("Sent message {0}. Content:\n{1}",
								 "Sent message {0}",
								 message, message.GetContent());

					DateTime swWait = DateTime.now();
					// Either the bus stop token or the caller's token aborts the wait; the linked
					// source is closed in the continuation below.
					final CancellationTokenSource linkedSource = LinkedCancellationTokenSource.CreateLinkedTokenSource(GetStopCancellationToken(), cancellationToken);

					return TaskTools.WithTimeout(responseTask, MessageTimeout, linkedSource.getToken(), "Bus_WaitResponse")
							.continueWithTask(new Continuation() {
								@Override
								public Object then(Task t) throws Exception {
                                    // Cancellation ends an open request with
                                    // SendingFailedException; a timeout fires
                                    // ResponseTimedOutAsync and ends it with
                                    // ResponseTimedOutException. Both use trySetError, so a
                                    // response that has already arrived wins.
                                    if (t.isCancelled() && !responseTask.isCompleted())
                                        messageBlock.trySetError(new SendingFailedException("Operation was aborted"));

                                    if (t.isFaulted() && t.getError() instanceof TimeoutException) {
                                        ResponseTimedOutAsync.fire(message);
                                        messageBlock.trySetError(new ResponseTimedOutException(message.toString()));
                                    }

                                    linkedSource.close();
                                    return t;
								}
							});
				}
			})
			.continueWithTask(new Continuation<Void, Task<TResponse>>() {
				   @Override
				   public Task<TResponse> then(Task task) throws Exception {
					   // Runs on every outcome. A send or hook failure that left the request open
					   // becomes SendingFailedException with the cause; an open request with no
					   // failure is cancelled, so responseTask is always finished when returned.
					   if (!responseTask.isCompleted() && task.isFaulted()) {
						   Throwable exc = task.getError();

						   Log.Info(exc, "Failed to send request [{0}]", message);
                           messageBlock.trySetError(new SendingFailedException("Failed to send request. Exception: " + exc.getMessage(), exc));
					   } else
                        if (!responseTask.isCompleted()) {
                            Log.Info("Impossible situation-> task is not completed");
                            messageBlock.trySetCancelled();
                        }

                       // Two-argument remove only drops this call's entry, leaving a newer request
                       // registered under the same Id in place.
                       sentMessages.remove(messageId, messageBlock);
                       return responseTask;
				   }
			   })
			.onSuccessTask(new Continuation<TResponse, Task<TResponse>>() {
				   @Override
				   public Task<TResponse> then(Task<TResponse> task) throws Exception {
					   final TResponse response = task.getResult();

					   Log.Trace("Got message [{0}]. Wait time: {1}.", response, Duration.millis(DateTime.now().getMillis() - swTotal.getMillis()));

					   return OnMessageRequestResponseProcessedAsync(message, response, Duration.millis(DateTime.now().getMillis() - swTotal.getMillis()))
							   .continueWithTask(new Continuation() {
								      @Override
								      public Object then(Task t) throws Exception {
									      // A status other than Ok faults the returned task with
									      // ServerException carrying the status and content, after
									      // the processed notification has fired.
									      if (response.GetStatus() != MessageResponseStatus.Ok) {
										      Log.Info("Failed to send request. Server error '{1}'. Response  [{0}]", response, response.GetStatus());
                                              throw new ServerException(response.GetStatus(), response.GetContent());
									      }

									      return responseTask;
								      }
							      });
				   }
			   });
    }

	/**
	 * Sends a reply without registering it or waiting for anything; failures are logged and
	 * rethrown so the returned task stays faulted.
	 */
	public Task SendAsync(TResponse message) throws IOException, NotConnectedException {
		if (message == null)
			throw new ArgumentNullException("message");

		byte[] data = this.messageSerializer.Serialize(message);

		return this.sender.SendAsync(data)
				.onSuccessTask(new Continuation<Task, Task>() {
					   @Override
					   public Task then(Task task) throws Exception {
						   LogWriteTraceDebug("Sent response [{0}]. \n {1}",
									 "Sent response [{0}].",
									 message, message.GetContent());
						   return OnMessageSentAsync(message);
					   }
				   })
				.continueWith(new Continuation<Void, Void>() {
					   @Override
					   public Void then(Task task) throws Exception {
						   if (task.isFaulted()) {
							   Log.Info(task.getError(), "Failed to send response [{0}]", message);
							   throw task.getError();
						   }

						   return null;
					   }
				   });
	}
}
