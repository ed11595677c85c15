/*
 * Bridges one TCP client to a WebSocket endpoint. Start opens a listening socket and, in the
 * background, accepts a single connection. For that connection it creates a WebSocketClient and a
 * TcpSocketConnection and wires their events so bytes from each side are written to the other. A
 * send failure, a WebSocket connect failure or a TCP close calls CloseAll, which tears both
 * connections down. Close also cancels stopCts and closes the listening socket.
 */
package com.lanraria.fenbevio.unwebsockify;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.net.WebSocketClient;
import com.lanraria.fenbevio.net.security.ConnectingFailedReason;
import com.lanraria.fenbevio.net.security.ReconnectPolicy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.CancellationException;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class UnwebsockifyProxy {
    private final int tcpListenerPort;
    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.UnwebsockifyProxy");
    private ServerSocket server;

    private WebSocketClient wsClient;
    /**
     * Created once per instance; Close cancels it, and both forwarding handlers check it before
     * sending anything.
     */
    private CancellationTokenSource stopCts = new CancellationTokenSource();
    private TcpSocketConnection tcpConnection;

    private final URI wsEndPointUrl;
    private final boolean validateRepeaterSertificate;

    public UnwebsockifyProxy(final int tcpListenerPort, final URI wsEndPointUrl, final boolean validateRepeaterSertificate) {
        this.tcpListenerPort = tcpListenerPort;
        this.wsEndPointUrl = wsEndPointUrl;
        this.validateRepeaterSertificate = validateRepeaterSertificate;
    }


    /**
     * Both fields are read and cleared under the instance lock, so when several handlers call this
     * at once only the first gets non-null references and disposes them. Later callers see null
     * and return at once. The waits block the calling thread until each side has stopped.
     */
    private void CloseAll() {
        final WebSocketClient ws;
        final TcpSocketConnection tcp;
        synchronized (this) {
            ws = this.wsClient;
            this.wsClient = null;
            tcp = this.tcpConnection;
            this.tcpConnection = null;
        }

        if (ws != null) {
            try {
                ws.StopAsync().waitForCompletion();
                ws.DisposeAsync().waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (tcp != null) {
            try {
                tcp.CloseAsync().waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts exactly one connection per Start; after setup or failure the method returns and
     * nothing else is accepted.
     */
    private void ListenAsync(final ServerSocket server, final CancellationToken cancellationToken) throws IOException {
        Socket socket = server.accept();
        Log.Info("Tcp connection accepted.");
        try {
            wsClient = new WebSocketClient(LoggerFactory.RemoteClient, wsEndPointUrl, validateRepeaterSertificate, new ReconnectPolicy(), null);
            wsClient.StartAsync().waitForCompletion();
            wsClient.GetEventReceivedAsync().addListener((byte[] args) -> WsRepeater_ReceivedAsync(args));
            wsClient.ConnectingFailedAsync.addListener((ConnectingFailedReason reason, String message) -> WsRepeater_ConnectionFailed(reason, message));

            tcpConnection = new TcpSocketConnection(socket);
            tcpConnection.BinaryMessageReceivedAsync.addListener((BinaryMessageReceivedEventArgs args) -> TcpSocketConnection_ReceivedAsync(args));
            tcpConnection.ClosedAsync.addListener((ClosedEventArgs args) -> TcpSocketConnection_ClosedAsync(args));
            // Sending must be started before any WebSocket data can arrive, because
            // TcpSocketConnection.Send throws IllegalStateException until StartSendingAsync has
            // run.
            tcpConnection.StartSendingAsync().waitForCompletion();

            // Ожидание подключения веб-сокета, не более 10 попыток
            int retries = 10;
            // The post-decrement allows at most 10 sleeps of 100 ms, so about one second. After
            // that, setup continues even if the WebSocket is still not connected.
            while (!wsClient.IsConnected() && retries-- > 0) {
                Thread.sleep(100);
            }

            wsClient.StartReceivingAsync().waitForCompletion();
            // TCP receiving starts last, so bytes from the client are only read once both sides
            // and their listeners are in place.
            tcpConnection.StartReceivingAsync().waitForCompletion();

        } catch (Exception e) {
            Log.Info("Failed to start the proxy. Exception: {0}", e.getMessage());
            CloseAll();
            try {
                // Closed here as well because the failure may come before tcpConnection has taken
                // ownership of the socket.
                socket.close();
            } catch (IOException closeError) {
                Log.Info("Failed to close the tcp socket. Exception: {0}", closeError.getMessage());
            }
        }

        Log.Info("ListenAsync Exit");
    }

    private Task TcpSocketConnection_ClosedAsync(ClosedEventArgs args) {
        CloseAll();

        return Task.forResult(null);
    }

    /**
     * Forwards bytes read from TCP to the WebSocket. A send task that has already faulted is
     * rethrown so the catch closes both sides. A pending task is returned unchanged.
     */
    private Task TcpSocketConnection_ReceivedAsync(BinaryMessageReceivedEventArgs args) {
        DateTime.now();
        try {
            if (stopCts.getToken().isCancellationRequested()) {
                throw new CancellationException();
            }

            Task task = wsClient.SendAsync(args.Data);

            if (task.isFaulted()) {
                throw task.getError();
            }
            return task;

        } catch (final Exception ex) {
            CloseAll();

            return Task.forResult(null);
        }
    }

    private void WsRepeater_ConnectionFailed(ConnectingFailedReason reason, String errorMessage) {
        CloseAll();
    }

    /**
     * Writes WebSocket data to the TCP socket synchronously. Any failure, including a cancelled
     * stopCts, closes both sides. The log records the elapsed milliseconds.
     */
    private Task WsRepeater_ReceivedAsync(byte[] args) {
        DateTime start = DateTime.now();

        try {
            if (stopCts.getToken().isCancellationRequested()) {
                throw new CancellationException();
            }
            tcpConnection.Send(args);
        } catch (final Exception ex) {
            CloseAll();
        }

        Log.Trace("WsRepeater_ReceivedAsync Exit. Duration: {0}", new Interval(start, DateTime.now()).toDuration().getMillis());

        return Task.forResult(null);
    }

    public void Close() {
        // Cancelling first makes handlers that run during teardown drop data instead of forwarding
        // it.
        stopCts.cancel();
        CloseAll();
        try {
            server.close();
        } catch (IOException e) {
            Log.Info("Failed to close the server socket. Exception: {0}", e.getMessage());
        }
    }

    public void Start() throws IOException {
        // Backlog of 1, matching the single connection this proxy serves.
        server = new ServerSocket(tcpListenerPort, 1);

        Task.callInBackground(() -> {
            ListenAsync(server, stopCts.getToken());
            return null;
        });
    }
}
