/*
 * Keeps a reconnecting binary WebSocket connection to one URI over OkHttp and offers it as a
 * byte-array sender and receiver. OnStartAsync starts a two-second timer, which is the only caller
 * of Connect. After the listener marks a socket closed, the timer drops that socket and schedules
 * the next attempt using the delay from the reconnect policy. The listener callbacks and the timer
 * share state through isConnected, wsClosed, waitTime and reconnectRequered. onFailure feeds each
 * failure reason into the policy, so successive failures can lengthen the delay, and onOpen resets
 * it. Stopping ends the timer on its next tick and completes the task that OnStopAsync waits on.
 */
package com.lanraria.fenbevio.net;

import bolts.CancellationToken;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.messaging.IReceiver;
import com.lanraria.fenbevio.net.messaging.ISender;
import com.lanraria.fenbevio.net.messaging.NotConnectedException;
import com.lanraria.fenbevio.net.security.ConnectingFailedReason;
import com.lanraria.fenbevio.net.security.ICredentials;
import com.lanraria.fenbevio.net.security.IReconnectPolicy;
import com.lanraria.fenbevio.processing.ProcessorWithCancellationToken;

import functional.AsyncNotifier;
import functional.Notifier0;
import functional.Notifier2;

import http.HttpStatus;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class WebSocketClient extends ProcessorWithCancellationToken
        implements ISender<byte[]>, IReceiver<byte[]> {
    private static final String LogFacility = "RemoteClient.Net.WebSocketClient";

    /**
     * Shared by all instances, so each client gets its own ID for log lines; the first instance
     * gets 1.
     */
    private static AtomicInteger connectionCount = new AtomicInteger(0);

    private final ICredentials connectionCredentials;
    private final URI connectionUri;
    private final boolean validateServerCertificate;
    private final IReconnectPolicy reconnectPolicy;
    private Task runningTask;

    protected final int BufferSegmentSize = 4096;
    public final Notifier2<ConnectingFailedReason, String> ConnectingFailedAsync = new Notifier2<ConnectingFailedReason, String>();

  public final Notifier0 Connected = new Notifier0();
    private WebSocket webSocket;
    private boolean isConnected;

    private final AsyncNotifier<byte[]> receivedAsync = new AsyncNotifier<byte[]>();
    /**
     * Set by the listener when the socket closed or failed, and read by the timer to decide when
     * to drop the socket and schedule a reconnect.
     */
    private final Capture<Boolean> wsClosed;
    /**
     * Current reconnect delay; zero means no delay has been computed since the last open or full
     * reset.
     */
    private final Capture<Duration> waitTime;
    /**
     * Set by Reconnect; while true, the open socket is closed on the next binary message or timer
     * tick, and onOpen clears it.
     */
    private boolean reconnectRequered;

    private int connectionId;

    public WebSocketClient(final ILoggerFactory logFactory, final URI connectionUri,
               final boolean validateServerCertificate, final IReconnectPolicy reconnectPolicy,
               final ICredentials connectionCredentials) {
        super(logFactory.Create(LogFacility));

        if (connectionUri == null) {
            throw new IllegalArgumentException("connectionUri is null");
        }

        this.reconnectPolicy = reconnectPolicy;
        this.connectionUri = connectionUri;
        this.connectionCredentials = connectionCredentials;
        this.connectionId = connectionCount.addAndGet(1);
        this.wsClosed = new Capture<>(false);
        this.waitTime = new Capture<>(Duration.ZERO);
        this.validateServerCertificate = validateServerCertificate;
    }

    /**
     * Drops the socket without a close handshake and clears wsClosed, so the timer's next tick
     * sees webSocket as null and reconnects once due. Passing false keeps waitTime, so the delay
     * carries over to the next attempt.
     */
    private void CloseSocket(boolean resetReconnectDelay) {
        isConnected = false;

        if (webSocket != null) {
            webSocket.cancel();
        }
        webSocket = null;
        wsClosed.set(false);
        if (resetReconnectDelay) {
            waitTime.set(Duration.ZERO);
        }
        Log.Info("WebSocket closed.");
    }

    /**
     * Only starts an asynchronous open: the outcome arrives later through WsWebSocketListener, and
     * only errors thrown while building the request land in the catch.
     */
    private void Connect(final OkHttpClient httpClient, CancellationToken cancellationToken) {
        try {
            Log.Info("[ID: {1}] try to connect to \"{0}\". User: {2}",
                    WebSocketClient.this.connectionUri, this.connectionId,
                    connectionCredentials != null ? connectionCredentials.GetCredential(connectionUri, "").GetUserName() : "");

              webSocket = httpClient.newWebSocket(
                    new Request.Builder().url(connectionUri.toString()).build(), new WsWebSocketListener());

            httpClient.dispatcher().executorService();

        } catch (final Throwable e) {
            isConnected = false;
            Log.Info(e, "Connection failed. Exception: {0}", e.getMessage());

            {
                // This leaves webSocket null with the delay cleared, so the timer retries on its
                // next tick once connectTime has passed.
                CloseSocket(true);
                ConnectingFailed(ConnectingFailedReason.Unknown, null);
            }

        }
    }

    /**
     * Callbacks run on OkHttp threads and reach the timer only through the shared fields.
     */
    private class WsWebSocketListener extends WebSocketListener {
        public WsWebSocketListener() {
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            isConnected = false;
            // Tells the timer to drop this socket and schedule a reconnect.
            wsClosed.set(true);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            // Answers the server's close frame with a normal close, then cancels so the socket is
            // released without waiting for the handshake to finish.
            webSocket.close(1000, null);
            webSocket.cancel();

            Log.Info("CLOSE: " + code + " " + reason);
        }

        @Override
        public void onFailure(
                final WebSocket webSocket, final Throwable t, @Nullable final Response response) {
            super.onFailure(webSocket, t, response);
            isConnected = false;

            Log.Info(t, "Connection failed. Exception: {0}", t.getMessage());


            String failureMessage;
            ConnectingFailedReason reason;
            // A response means the server refused the upgrade: for example a 401 maps to
            // NotAuthorized and a 403 to NotServiced, and any status not listed becomes
            // ConnectFailure.
            if (response != null) {
                failureMessage = response.message();
                if (response.code() == HttpStatus.NotFound.getCode()) {
                    reason = ConnectingFailedReason.NotFound;
                } else if (response.code() == HttpStatus.Unauthorized.getCode()) {
                    reason = ConnectingFailedReason.NotAuthorized;
                } else if (response.code() == HttpStatus.Forbidden.getCode()) {
                    reason = ConnectingFailedReason.NotServiced;
                } else if (response.code() == HttpStatus.ServiceUnavailable.getCode()) {
                    reason = ConnectingFailedReason.ServiceUnavailable;
                } else {
                    reason = ConnectingFailedReason.ConnectFailure;
                }

            } else if (t instanceof UnknownHostException) {
                reason = ConnectingFailedReason.NameResolutionFailure;
                failureMessage = "The name resolver service could not resolve the host name.";
            } else if (t instanceof SSLException) {
                reason = ConnectingFailedReason.TrustFailure;
                failureMessage = t.getMessage();
            } else {
                reason = ConnectingFailedReason.ConnectFailure;
                failureMessage = t.getMessage();
            }
            ConnectingFailed(reason, failureMessage);

            // The policy gets the previous delay and the reason, so repeated failures can grow the
            // wait until onOpen resets it.
            waitTime.set(
                    reconnectPolicy.GetReconnectDelay(waitTime.get(), reason));
            // Set after waitTime so the timer, running on another thread, sees the new delay and
            // not zero when it schedules the reconnect.
            wsClosed.set(true);
        }


        @Override
        public void onMessage(final WebSocket webSocket, final String text) {
            super.onMessage(webSocket, text);
            // Text frames are only logged and never reach the receivers.
            Log.Info("onMessage text");
        }

        @Override
        public void onOpen(final WebSocket webSocket, final Response response) {
            super.onOpen(webSocket, response);
            Log.Info("onOpen");

            isConnected = true;
            Log.Info("[ID: {1}] connected to \"{0}\"", connectionUri, connectionId);

            Connected.fire();

            waitTime.set(Duration.ZERO);
            reconnectRequered = false;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            Log.Trace("Received packet. Size: {0}.", bytes.size());

            // Only binary frames are passed on, as byte arrays, to the subscribers of
            // receivedAsync.
            GetEventReceivedAsync().dispatch(bytes.toByteArray());

            // The packet is delivered first; then a pending reconnect request closes the socket
            // normally, and onClosed hands it to the timer.
            if (reconnectRequered) {
                Log.Info("Sent SocketClosed to server.");
                webSocket.close(1000, "Reconnect required");
            }
        }
    }

    /**
     * Subscriber exceptions are logged and swallowed, so they cannot escape into a listener
     * callback or Connect's catch block.
     */
    private void ConnectingFailed(ConnectingFailedReason reason, final String failureMessage) {
        try {
            ConnectingFailedAsync.fire(reason, failureMessage);
        } catch (final Exception ex) {
            Log.Warn(ex, "Unexpected error. Exception: {0}", ex.getMessage());
        }
    }
    @Override
    public Task CloseAsync() {
        return super.CloseAsync();
    }

    @Override
    public AsyncNotifier<byte[]> GetEventReceivedAsync() {
        return receivedAsync;
    }

    @Override
    public boolean GetIsActive() {
        // Needs both a socket and a completed open; isConnected turns true only in onOpen.
        return webSocket != null && isConnected;
    }

    public boolean IsConnected() {
        return isConnected;
    }

    @Override
    protected Task OnStartAsync() {
        // Completed only when a timer tick sees the stop token; OnStopAsync waits on it.
        final TaskCompletionSource tcs = new TaskCompletionSource<>();
        runningTask = tcs.getTask();

        // Clears any earlier socket and resets the delay, so a restart begins with an immediate
        // attempt.
        this.CloseSocket(true);

        final OkHttpClient http = HttpClientHelper.Create(connectionUri, validateServerCertificate, connectionCredentials, null);

        // The first attempt is due at once; after each close the timer moves this forward by
        // waitTime.
        final Capture<DateTime> connectTime = new Capture<>( DateTime.now());


        // Every two seconds: connect when due, schedule a reconnect after a close,
        // or close the socket when a reconnect was requested.
        Timer timer = new Timer("WebSocketClient connection", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (GetStopCancellationToken().isCancellationRequested()) {
                    CloseSocket(true);
                    timer.cancel();
                    tcs.trySetResult(null);
                } else {

                    if (webSocket == null) {
                        if (connectTime.get().getMillis() <= DateTime.now().getMillis()) {

                            Connect(http, GetStopCancellationToken());
                        }
                    } else {

                        if (wsClosed.get()) {
                            CloseSocket(false);
                            // A close with no earlier failure leaves the delay at zero, so the
                            // policy is asked for a first delay with reason Unknown. After
                            // onFailure the delay is already set and is reused. For example, a
                            // 5-second delay sets connectTime to now plus 5 s, and the connect
                            // runs on the first tick after that, up to two seconds later.
                            if (waitTime.get() == Duration.ZERO) {
                                waitTime.set(reconnectPolicy.GetReconnectDelay(Duration.ZERO, ConnectingFailedReason.Unknown));
                            }

                            Log.Info("Reconnect in {0}.", waitTime.get());
                            connectTime.set(new DateTime(
                                    DateTime.now().getMillis() + waitTime.get().getMillis()));

                        } else {

                            // The socket stays set until onClosed marks it closed, so this close
                            // may repeat on later ticks while the flag holds.
                            if (reconnectRequered) {
                                webSocket.close(1000, "Reconnect requered");
                            }
                        }
                    }
                }
            }
        }, 0, 2000);

        Log.Info("Started.");

        // Returns a completed task at once; the connection is set up later by the timer.
        return Task.forResult(null);
    }

    @Override
    protected Task OnStopAsync() {
        // Needs OnStartAsync to have set runningTask. continueWith runs whether the wait succeeded
        // or faulted, so the stop is logged either way.
        return runningTask.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(final Task task) throws Exception {
                runningTask = null;

                if (task.isFaulted()) {
                    Log.Warn("Failed to stop. Exception: {0}", task.getError().getMessage());
                }

                Log.Info("Stopped.");

                return null;
            }
        });
    }

    /**
     * Only sets the flag; the close happens on the next binary message or timer tick.
     */
    public void Reconnect() {
        this.reconnectRequered = true;
    }

    @Override
    public Task StartReceivingAsync() {
        return this.StartAsync();
    }

    @Override
    public Task StopReceivingAsync() {
        return this.StopAsync();
    }

    @Override
    public Task SendAsync(final List<byte[]> items) throws IOException, NotConnectedException {
        Task task = Task.forResult(null);

        // Chains the sends so each packet goes out after the previous one succeeds; the first
        // failure skips the rest, and an empty list gives a completed task.
        for (final byte[] packet : items) {
            task = task.onSuccessTask(new Continuation<Void, Task>() {
                @Override
                public Task then(final Task task) throws Exception {
                    return SendAsync(packet);
                }
            });
        }

        return task;
    }

    @Override
    public Task SendAsync(final byte[] data) {
        // Reads the socket reference before the active check, and the send goes to that reference.
        final WebSocket ws = webSocket;

        if (!GetIsActive()) {
            return Task.forError(new NotConnectedException("Connection cannot be established."));
        }

        Log.Trace("Waiting for semaphore to send packet - {0} bytes.", data.length);

        try {
                Log.Trace("Sending packet - {0} bytes.", data.length);

                // send() returns false when the message could not be queued.
                boolean packetSent = ws.send(ByteString.of(data));

                if (!packetSent) {
                    throw new IOException("Could not send message. Closing the socket.");
                }

                Log.Trace("Sent up packet - {0} bytes.", data.length);
            } catch (IOException ex) {
                Log.Debug(ex, "Failed to send packet - {0} bytes. Exception: {1}", data.length, ex.getMessage());

                // A failed send returns a faulted task instead of throwing, and the socket is left
                // as it is.
                return Task.forError(ex);
            }

        return Task.forResult(null);
    }
}
