package com.lanraria.fenbevio.unwebsockify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import bolts.Task;

import com.lanraria.objectmodel.Page;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import functional.AsyncNotifier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnwebsockifyProxyTest {

    private final MockWebServer repeater = new MockWebServer();
    private UnwebsockifyProxy proxy;

    @After
    public void tearDown() throws Exception {
        if (proxy != null) {
            proxy.Close();
        }
        repeater.shutdown();
    }

    @Test
    public void passesBytesBothWays() throws Exception {
        // The repeater answers every binary message with its bytes reversed.
        repeater.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                byte[] data = bytes.toByteArray();
                byte[] reversed = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    reversed[i] = data[data.length - 1 - i];
                }
                webSocket.send(ByteString.of(reversed));
            }
        }));
        repeater.start();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        proxy = new UnwebsockifyProxy(port, new URI("ws://" + repeater.getHostName() + ":" + repeater.getPort() + "/"), false);
        proxy.Start();

        try (Socket vnc = new Socket("localhost", port)) {
            vnc.setSoTimeout(10000);
            vnc.getOutputStream().write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            byte[] answer = new byte[12];
            new DataInputStream(vnc.getInputStream()).readFully(answer);
            assertArrayEquals("\n800.300 BFR".getBytes(StandardCharsets.US_ASCII), answer);
        }
    }

    @Test
    public void aPeerThatClosesItsSocketEndsReceiving() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
             Socket peer = new Socket("localhost", server.getLocalPort())) {
            TcpSocketConnection connection = new TcpSocketConnection(server.accept());
            List<String> closed = collect(connection.ClosedAsync, args -> args.Reason);
            connection.StartReceivingAsync();

            peer.close();

            Page.waitUntil(() -> !closed.isEmpty());
            connection.CloseAsync().waitForCompletion();
        }
    }

    @Test
    public void receivingStopsWithoutAnErrorAndStartsAgainAtOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
             Socket peer = new Socket("localhost", server.getLocalPort())) {
            TcpSocketConnection connection = new TcpSocketConnection(server.accept());
            List<String> closed = collect(connection.ClosedAsync, args -> args.Reason);
            List<Exception> errors = collect(connection.ErrorAsync, error -> error);
            List<byte[]> received = collect(connection.BinaryMessageReceivedAsync, args -> args.Data);
            connection.StartReceivingAsync();
            peer.getOutputStream().write('R');
            Page.waitUntil(() -> !received.isEmpty());

            // the second start comes before the first loop has seen its stop
            connection.StopReceivingAsync();
            connection.StartReceivingAsync();
            Page.waitUntil(() -> !closed.isEmpty());
            peer.getOutputStream().write("FB".getBytes(StandardCharsets.US_ASCII));

            Page.waitUntil(() -> received.size() == 2);
            assertArrayEquals("FB".getBytes(StandardCharsets.US_ASCII), received.get(1));
            assertEquals(List.of("Operation stopped"), closed);
            assertEquals(List.of(), errors);
            connection.CloseAsync().waitForCompletion();
        }
    }

    /** Collects what each event of the notifier carries. */
    private static <T, R> List<R> collect(AsyncNotifier<T> notifier, Function<T, R> value) {
        List<R> collected = new CopyOnWriteArrayList<>();
        notifier.addListener(args -> {
            collected.add(value.apply(args));
            return Task.forResult(null);
        });
        return collected;
    }
}
