package com.lanraria.fenbevio.unwebsockify;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;

import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import functional.AsyncNotifier;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Набор данных о соединении TCP.
 */
public class TcpSocketConnection {
    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.UnwebsockifyProxy.TcpSocketConnection");

    private boolean disposed;

    protected Socket socket;

    private final PushbackInputStream socketInputStream;

    private final OutputStream socketOutputStream;

    /**
     * Размер рабочего буфера.
     */
    protected final int BufferSegmentSize = 4 * 1024;

    /**
     * Send needs this source to exist and not be cancelled. StartSendingAsync replaces it once
     * cancelled, and StopSendingAsync or BreakAll cancel it.
     */
    protected CancellationTokenSource sendTokenSource;

    /**
     * While this is non-null and not cancelled, a receive loop is running. BreakAll cancels it and
     * sets it to null; the loop closes it when it ends.
     */
    protected CancellationTokenSource receivingTokenSource;

    /**
     * Выполняемая задача.
     */
    private Task runningTask;

    /**
     * Семафор отправки сообщений.
     */
    private Object sendSemaphore = new Object();

//region Public events

    public final AsyncNotifier<Exception> ErrorAsync = new AsyncNotifier<>();

    /**
     * Рассылает уведомление об получении сообщений.
     */
    public final AsyncNotifier<BinaryMessageReceivedEventArgs> BinaryMessageReceivedAsync = new AsyncNotifier<>();

    /**
     * Рассылает уведомление об получении сообщений.
     */
    public final AsyncNotifier<TextMessageReceivedEventArgs> TextMessageReceivedAsync = new AsyncNotifier<>();

    /**
     * Уведомление о закрытии соединения.
     */
    public final AsyncNotifier<ClosedEventArgs> ClosedAsync = new AsyncNotifier<>();

//endregion

    private void BreakAll(final CancellationTokenSource source) {
        // BreakAll is reached from the receive loop, its finally block and StopReceivingAsync, so
        // every step allows a null or already cancelled source. A loop that was stopped already
        // passes its own old source and leaves a newer loop's source and sending alone.
        if (source != receivingTokenSource) {
            return;
        }
        if (receivingTokenSource != null && !receivingTokenSource.isCancellationRequested()) {
            receivingTokenSource.cancel();
        }
        receivingTokenSource = null;
        runningTask = null;

        // The send source is cancelled but kept, so Send throws "not started" until
        // StartSendingAsync runs again.
        if (sendTokenSource != null && !sendTokenSource.isCancellationRequested()) {
            sendTokenSource.cancel();
        }
    }

//region Event routing

    /**
     * Обработчик события получения сообщения.
     *
     * @param args Окружение события.
     */
    private Task OnBinaryMessageReceivedAsync(final BinaryMessageReceivedEventArgs args) {
        return this.BinaryMessageReceivedAsync.dispatch(args);
    }

    /**
     * Обработчик события закрытия соединения.
     *
     * @param args Окружение события
     */
    private Task OnClosedAsync(final ClosedEventArgs args) {
        return this.ClosedAsync.dispatch(args);
    }

    private Task OnErrorAsync(final Exception args) {
        return this.ErrorAsync.dispatch(args);
    }
//endregion

    private Task ReceiveAsync(final CancellationTokenSource source) {
        final CancellationToken token = source.getToken();
        try {
            while (true) {
                try {
                    if (token.isCancellationRequested()) {
                        Log.Info("Receiving canceled.");
                        BreakAll(source);
                        OnClosedAsync(new ClosedEventArgs(false, 0, "Operation stopped"));
                        break;
                    }

                    // Опрос потока, пока в нём нет данных
                    if (socketInputStream.available() == 0) {
                        // With no data the loop waits at most 50 ms (the socket's read timeout) for
                        // one byte and puts it back, so a cancellation is noticed within about one
                        // wait, and a peer that closed the connection (-1) ends the loop.
                        try {
                            int next = socketInputStream.read();
                            if (next == -1) {
                                throw new Exception("Socket is closed");
                            }
                            socketInputStream.unread(next);
                        } catch (SocketTimeoutException timeout) {
                        }
                        continue;
                    }

                    if (socketInputStream.available() == -1) {
                        throw new Exception("Socket is closed");


                    }

                    // Only the bytes available now are read, so one event may carry part of a
                    // peer's write or several writes joined together; no framing is kept.
                    byte[] buffer = new byte[socketInputStream.available()];
                    int count = socketInputStream.read(buffer);
                    // read may return fewer bytes than requested, so the buffer is trimmed until
                    // Data.length equals the bytes actually read.
                    if (count != buffer.length) {
                        byte[] slice = new byte[count];
                        System.arraycopy(buffer, 0, slice, 0, count);
                        buffer = slice;
                    }

                    // Handlers finish before the next read, so listeners see data in stream order
                    // and no read overlaps a dispatch.
                    OnBinaryMessageReceivedAsync(new BinaryMessageReceivedEventArgs(buffer)).waitForCompletion();

                } catch (final Exception ex) {
                    // Any failure, including one thrown by a handler, ends the loop. Listeners get
                    // the error first, then a close with reason "Socket exception".
                    Log.Info("Receiving aborted. Exception: {0}", ex.getMessage());
                    BreakAll(source);
                    OnErrorAsync(ex);
                    OnClosedAsync(new ClosedEventArgs(false, 0, "Socket exception"));

                    return Task.forResult(null);
                }
            }
        }
        finally {

            // This runs on every exit. A repeated BreakAll finds its fields already null or
            // cancelled.
            BreakAll(source);
            source.close();
            Log.Info("Receiving ended");
        }

        return Task.forResult(null);
    }

    /**
     * The streams are taken once here, so the constructor throws IOException for a closed or
     * unconnected socket.
     */
    public TcpSocketConnection(final Socket socket) throws IOException {
        this.socket = socket;
        this.socketInputStream = new PushbackInputStream(socket.getInputStream());
        this.socketOutputStream = socket.getOutputStream();
        socket.setSoTimeout(50);
    }

    private void ThrowIfDisposed() {
        if (disposed) {
            throw new IllegalStateException("TcpSocketConnection");
        }
    }

//region IDisposable

    /**
     * Закрытие и освобождение ресурсов.
     *
     * @return Задача закрытия соединения.
     */
    public Task CloseAsync() {

        return DisposeAsync(true);
    }

    /**
     * Закрытие и освобождение ресурсов.
     *
     * @param disposing Признак того, что ресурсы нужно освободить.
     * @return Задача закрытия соединения.
     */
    protected Task DisposeAsync(final boolean disposing) {
        // Only the first call with disposing true closes anything. Later calls, and disposing
        // false, return a completed task.
        if (disposing && !disposed) {
            Log.Trace("Disposing...");
            disposed = true;

            return StopReceivingAsync().continueWith(receivingTask -> StopSendingAsync().continueWith(sendingTask -> {
                try {
                    // Errors while closing the streams or the socket are only logged, so socket is
                    // still set to null afterwards.
                    socketInputStream.close();
                    socketOutputStream.close();
                    socket.close();
                } catch (Exception ex) {
                    Log.Info(ex, "Failed to close the socket. Exception: {0}", ex.getMessage());
                }

                socket = null;
                Log.Info("Disposed.");
                return Task.forResult(null);
            }));
        }

        return Task.forResult(null);
    }

//endregion

//region Public methods

    /**
     * Отправляет сообщение в поток.
     *
     * @param data Данные для отпраки.
     */
    public void Send(final byte[] data) throws IOException {
        ThrowIfDisposed();

        // StartSendingAsync must have run, with no StopSendingAsync or BreakAll since; otherwise
        // this throws IllegalStateException.
        if (sendTokenSource == null || sendTokenSource.isCancellationRequested()) {
            throw new IllegalStateException("Socket sending is not started");
        }

        sendTokenSource.getToken();

        Log.Trace("Waiting - {0} bytes.", data.length);

        // The lock stops concurrent Send calls from interleaving their bytes on the stream.
        synchronized (sendSemaphore) {
            try {
                Log.Trace("Sending packet - {0} bytes.", data.length);
                socketOutputStream.write(data);
                Log.Trace("Sent packet - {0} bytes.", data.length);
            } catch (Exception ex) {
                Log.Info(ex, "Failed to sent packet - {0} bytes. Sending: {1}, Receiving: {2}, Running: {3}",
                        data.length,
                        sendTokenSource != null,
                        receivingTokenSource != null,
                        runningTask != null);
                // The error is logged and rethrown; this method neither stops receiving nor closes
                // the connection.
                throw ex;
            }
        }
    }

    /**
     * Стартует поток приёма сообщений.
     *
     * @return Задача.
     */
    public Task StartReceivingAsync() {
        // A call while a loop is running does nothing, so each token source has at most one
        // receive loop.
        if (receivingTokenSource == null || receivingTokenSource.isCancellationRequested()) {
            Log.Trace("Starting receiving....");

            receivingTokenSource = new CancellationTokenSource();
            // The source is kept in a local because BreakAll sets the field to null while the loop
            // may still be running.
            final CancellationTokenSource source = receivingTokenSource;
            final CancellationToken cancellationToken = source.getToken();
            runningTask = Task.callInBackground(() -> {
                ReceiveAsync(source);

                return null;
            }, cancellationToken);
        }

        return Task.forResult(null);
    }

    /**
     * Запускает поток передачи сообщений.
     *
     * @return Задача.
     */
    public Task StartSendingAsync() {
        if (sendTokenSource == null || sendTokenSource.isCancellationRequested()) {
            Log.Trace("Starting sending....");

            sendTokenSource = new CancellationTokenSource();
        }

        return Task.forResult(null);
    }

    /**
     * Останавливает поток приёма сообщений.
     *
     * @return Задача.
     */
    public Task StopReceivingAsync() {
        // Returns at once when receiving never started or was already stopped.
        if (receivingTokenSource == null || receivingTokenSource.isCancellationRequested()) {
            return Task.forResult(null);
        }

        Log.Trace("[StopReceiving] Enter");

        // Copied first, because BreakAll clears runningTask.
        final Task runningTaskCopy = runningTask;
        BreakAll(receivingTokenSource);

        if (runningTaskCopy == null || runningTaskCopy.isCompleted()) {
            return Task.forResult(null);
        }

        return runningTaskCopy.continueWith(t -> {
            if (t.isFaulted()) {
                Log.Info(t.getError(), "Failed to stop receiving");
            } else {
                Log.Trace("[StopReceiving] Exit");
            }

            return t;
        });
    }

    /**
     * Останавливает поток передачи сообщений.
     *
     * @return Задача.
     */
    public Task StopSendingAsync() {
        // Only the token is cancelled; the output stream stays open until DisposeAsync.
        if (sendTokenSource == null || sendTokenSource.isCancellationRequested()) {
            return Task.forResult(null);
        }

        Log.Trace("Stop sending....");

        sendTokenSource.cancel();
        return Task.forResult(null);
    }
//endregion
}
