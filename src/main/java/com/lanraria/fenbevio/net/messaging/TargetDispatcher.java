/*
 * Listens for requests on a message bus between start and stop, picks a target for each one and
 * replies on the same bus. The listener answers NotFound or Busy at once on the thread that raised
 * the request; otherwise it opens a target session and passes the work to the scheduler.
 * HandleMessageAsync deserializes the request, waits for the target, and builds an Ok or Error
 * response. Every response goes through SendResponseAsync, which post-processes and sends it and
 * raises RequestAcknowledged only after a successful send.
 */
package com.lanraria.fenbevio.net.messaging;

import bolts.CancellationToken;
import bolts.Task;

import com.lanraria.fenbevio.net.IDisposable;
import com.lanraria.fenbevio.net.security.MessageContext;
import com.lanraria.fenbevio.net.security.SecurityContext;
import com.lanraria.fenbevio.processing.ProcessorWithCancellationToken;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;

import validation.ArgumentChecks;

import functional.Action1;
import functional.Function0;
import functional.Notifier2;

/**
 * Dispatches incoming messages from a bus to targets.
 * Messages are passed to the associated target and the result
 * it returns is sent back to the bus.
 */
public class TargetDispatcher<TRequest extends MessageRequest, TResponse extends MessageResponse>
        extends ProcessorWithCancellationToken {

    private static final String LogFacility = "RemoteClient.Messaging.TargetDispatcher";

    /**
     * Raised after a response message has been sent successfully.
     * <p>Arguments:
     * <li> The first argument contains the deserialized request.
     * <li> The second argument contains the result returned by the target.
     * <p>
     * Both arguments are null if no target has been called.
     * </p>
     */
    public final Notifier2<Object, Object> RequestAcknowledged = new Notifier2<Object, Object>();

    private final Bus<TRequest, TResponse> messageBus;
    private final ITargetSelector targetSelector;
    /**
     * Runs HandleMessageAsync, so blocking target calls occupy these threads instead of the bus
     * listener thread.
     */
    private final ExecutorService scheduler;
    public final SecurityContext ExecutionContext;
    private final IMessageResponseFactory<TRequest, TResponse> messageResponseFactory;
    private final IMessageContextCreator<TRequest, TResponse> messageContextCreator;
    /**
     * Optional: unlike the other dependencies it is not null-checked, and a null value just skips
     * the external busy check.
     */
    private final Function0<Boolean> targetIsBusyValidator;


    /**
     * Initializes a new instance of the <see cref="TargetDispatcher&lt;TRequest, TResponse&gt;"/> class.
     *
     * @param messageBus Message bus to listen.
     * @param executionContext Execution context for the created instance.
     * @param targetSelector <see cref="ITargetSelector"/> that is used to select appopraiate target from RequestMessage.
     * @param messageResponseFactory Factory to create response messages.
     * @param messageContextCreator factory to create MessageContext.
     * @param workingScheduler Scheduler for target invocation.
     * @param targetIsBusyValidator callback to provide busy state externaly.
     */
    public TargetDispatcher(Bus<TRequest, TResponse> messageBus,
                            SecurityContext executionContext,
                            ITargetSelector targetSelector,
                            IMessageResponseFactory<TRequest, TResponse> messageResponseFactory,
                            IMessageContextCreator<TRequest, TResponse> messageContextCreator,
                            ExecutorService workingScheduler,
                            Function0<Boolean> targetIsBusyValidator) {
        // The log is created before the null checks, so a null executionContext fails here with a
        // NullPointerException rather than at its requireNotNull check.
        super(executionContext.LogFactory.Create(LogFacility));

        ArgumentChecks.requireNotNull(messageBus, "messageBus");
        ArgumentChecks.requireNotNull(targetSelector, "targetSelector");
        ArgumentChecks.requireNotNull(executionContext, "executionContext");
        ArgumentChecks.requireNotNull(workingScheduler, "workingScheduler");
        ArgumentChecks.requireNotNull(messageResponseFactory, "messageResponseFactory");
        ArgumentChecks.requireNotNull(messageContextCreator, "messageContextCreator");

        this.messageBus = messageBus;
        this.targetSelector = targetSelector;
        ExecutionContext = executionContext;
        scheduler = workingScheduler;
        this.targetIsBusyValidator = targetIsBusyValidator;

        this.messageResponseFactory = messageResponseFactory;
        this.messageContextCreator = messageContextCreator;
        Log.Debug("Created - \"{0}\"", executionContext);
    }


    /**
     * Added to the bus in OnStartAsync and removed in OnStopAsync. Checks run in order: target
     * lookup, per-target busy, then external busy. Only the dispatch branch returns early; the
     * others fall through to an immediate reply with null request and call result.
     */
    private final Action1<TRequest> MessageBus_MessageRecevedAsync = new Action1<TRequest>(){
        @Override
        public void Handle(final TRequest message) {
            // Messages received more than 15 seconds after their creation are logged as delayed.
             if(message.CreationDate.plusSeconds(15).getMillis() < DateTime.now().getMillis()){
                 Log.Debug("Delayed message \"{0}\" found.", message);
             }
            // The context is created first because the selector receives it along with the
            // message.
            final MessageContext messageContext = messageContextCreator.Create(ExecutionContext, message);
            final TargetInfo targetInfo = targetSelector.TryGet(messageContext, message);

            MessageResponse response;

            if (targetInfo == null) {
                response = messageResponseFactory.Create(message, MessageResponseStatus.NotFound);
                Log.Warn("Target \"{0}\" not found.", message.GetTarget());
            }
            else if (targetInfo.IsBusy()) {
                // IsBusy is true only when open sessions exceed maxConcurrency. For example, with
                // maxConcurrency 2, two open sessions still admit a third call, and the fourth
                // request sees 3 > 2 and gets Busy.
                response = messageResponseFactory.Create(message, MessageResponseStatus.Busy);
                Log.Info("Target \"{0}\" is busy. Concurrency {1}. Reply with: {2}.", message.GetTarget(), targetInfo.GetConcurrency(), response);
            }
            else if (targetIsBusyValidator != null && targetIsBusyValidator.Handle()) {
                response = messageResponseFactory.Create(message, MessageResponseStatus.Busy);
                Log.Info("Target \"{0}\" is busy. Reply with: {1}.", message.GetTarget(), response);
            }
            else {
                Log.Debug("Target \"{0}\" found.", message.GetTarget());

                // The session is opened on this thread before scheduling, so the next request's
                // IsBusy check already counts it; HandleMessageAsync disposes it.
                final IDisposable session = targetInfo.CreateSession();

                // The returned task is not kept, so nothing here waits for the target call.
                Task.call(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The token from the base processor is handed through to the target call.
                        HandleMessageAsync(ExecutionContext, message, messageContext, targetInfo, session, GetStopCancellationToken());
                        return null;
                    }
                }, scheduler);

                // This request is answered later by HandleMessageAsync, so the immediate reply
                // below must be skipped.
                return;
            }

            SendResponseAsync(messageContext, message, null, (TResponse) response, null);
        }
    };


    private void HandleMessageAsync(SecurityContext executionContext,
                                    TRequest message,
                                    MessageContext messageContext,
                                    TargetInfo targetInfo,
                                    IDisposable session,
                                    CancellationToken cancellationToken) {
        MessageResponse response;
        Object deserializedRequest = null;
        Object targetCall = null;

        try {
            Log.Trace("Target \"{0}\" found. Message: \n {1}", message.GetTarget(), message.GetContent());

            // Only the first content item is deserialized. An exception here is caught below and
            // becomes an Error response, with deserializedRequest still null.
            deserializedRequest = targetInfo.Deserializer.Handle(message.GetContents().get(0));

            Task targetTask = targetInfo.Target.HandleAsync(executionContext, messageContext, deserializedRequest, cancellationToken);
            // Blocks this scheduler thread until the target finishes. A fault is rethrown and a
            // cancellation becomes a CancellationException; both are caught below and reported as
            // Error.
            targetTask.waitForCompletion();
            if (targetTask.isFaulted()) {
                throw targetTask.getError();
            }
            if (targetTask.isCancelled()) {
                throw new CancellationException("Target call was cancelled.");
            }
            // Set only after the target succeeds, so a target failure acknowledges with a null
            // call result.
            targetCall = targetTask.getResult();

            // If serialization throws, the response is Error but targetCall stays set and is still
            // passed to RequestAcknowledged.
            String stringResponse = targetInfo.Serializer.Handle(targetCall);

            response = messageResponseFactory.Create(message, MessageResponseStatus.Ok, stringResponse);

            Log.Debug("Target \"{0}\" processed ({2}). Message: {1}", response.GetTarget(), response, targetInfo.GetConcurrency());
        }
        catch (Throwable exception) {
            Log.Info(exception, "Failed to process message for \"{0}\". Exception: {1}.", message.GetTarget(), exception.getMessage());
            response = messageResponseFactory.Create(message, MessageResponseStatus.Error, null, exception);
        }

        // Reached on both success and error, and the session is disposed only after this returns.
        // The target's slot therefore stays counted while the response is being sent.
        SendResponseAsync(messageContext, message, deserializedRequest, (TResponse) response, targetCall);

        session.Dispose();
    }


    private void SendResponseAsync(MessageContext messageContext,
                                   TRequest request,
                                   Object deserializedRequest,
                                   TResponse message,
                                   Object targetCall) {
        try {
            // An exception from post-processing skips the send and the acknowledgement.
            messageContextCreator.PostProcessResponse(ExecutionContext, messageContext, message);

            Task sendTask = messageBus.SendAsync(message);
            // Blocks the caller; for NotFound and Busy replies that caller is the thread that
            // raised the request.
            sendTask.waitForCompletion();
            if (sendTask.isFaulted()) {
                throw sendTask.getError();
            }

            // This fires only if post-processing and SendAsync did not fail. An exception from a
            // listener is caught below and logged as a send failure.
            RequestAcknowledged.fire(deserializedRequest, targetCall);
        }
        catch (Throwable exception) {
            // Failures are only logged here; the caller gets no signal and the send is not
            // retried.
            Log.Info(exception, "Failed to send response message for {0}. Exception: {1}", request.GetTarget(), exception.getMessage());
        }
    }


    @Override
    protected Task OnStartAsync() {
        // Requests raised before start are not handled, because the listener is added only here.
        messageBus.RequestReceivedAsync.addListener(MessageBus_MessageRecevedAsync);

        Log.Trace("Started - \"{0}\"", ExecutionContext);

        return Task.forResult(null);
    }


    @Override
    protected Task OnStopAsync() {
        // Only new requests are stopped; calls already handed to the scheduler still run and
        // reply.
        messageBus.RequestReceivedAsync.removeListener(MessageBus_MessageRecevedAsync);

        Log.Trace("Stopped - \"{0}\"", ExecutionContext);

        return Task.forResult(null);
    }


    @Override
    public String toString() {
        // Delegates to the security context, which is also what the start, stop and creation log
        // lines print.
        return ExecutionContext.toString();
    }
}
