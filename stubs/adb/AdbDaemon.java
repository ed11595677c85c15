// A stand-in for the device's adb daemon with wireless debugging on. It advertises a pairing and a
// connect port on the loopback address (found by the ServiceDiscovery stand-in), pairs keys that
// send its pairing code, and answers shell commands of paired keys as the device would, from the
// command sent: pm grant and appops set print nothing, dumpsys deviceidle whitelist and dpm
// set-device-owner answer as on a device; a device owner can be set once.
package adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

public final class AdbDaemon implements AutoCloseable {
    private static final Map<String, Integer> ADVERTISED = new ConcurrentHashMap<>();
    private final String pairingCode;
    private final Set<String> pairedKeys = ConcurrentHashMap.newKeySet();
    private final List<String> executed = new CopyOnWriteArrayList<>();
    private final ServerSocket pairing;
    private final ServerSocket connect;
    private String deviceOwner;

    public AdbDaemon(String pairingCode) throws IOException {
        this.pairingCode = pairingCode;
        pairing = serve((key, message) -> pair(message));
        connect = serve(this::answer);
        ADVERTISED.put("_adb-tls-pairing._tcp", pairing.getLocalPort());
        ADVERTISED.put("_adb-tls-connect._tcp", connect.getLocalPort());
    }

    static Integer lookup(String serviceType) {
        return ADVERTISED.get(serviceType);
    }

    /** The shell commands run for paired keys, in order. */
    public List<String> getExecuted() {
        return executed;
    }

    @Override
    public void close() throws IOException {
        ADVERTISED.clear();
        pairing.close();
        connect.close();
    }

    private String pair(String message) {
        String[] parts = message.split(" ", 3);
        if (parts.length == 3 && parts[0].equals("PAIR") && parts[1].equals(pairingCode)) {
            pairedKeys.add(parts[2]);
            return "OKAY";
        }
        return "FAIL wrong pairing code";
    }

    private String answer(String key, String message) {
        if (message.startsWith("CNXN ")) {
            return pairedKeys.contains(message.substring(5)) ? "OKAY" : "FAIL unauthorized";
        }
        if (!pairedKeys.contains(key) || !message.startsWith("SHELL ")) {
            return "FAIL unauthorized";
        }
        String command = message.substring(6).replace("\\$", "$");
        executed.add(command);
        String[] args = command.split(" ");
        if (command.startsWith("pm grant ") || command.startsWith("cmd appops set ")) {
            return "";
        }
        if (command.startsWith("dumpsys deviceidle whitelist +")) {
            return "Added: " + args[3].substring(1);
        }
        if (command.startsWith("dpm set-device-owner ")) {
            if (deviceOwner != null) {
                return "java.lang.IllegalStateException: Trying to set the device owner, but device owner is already set.";
            }
            deviceOwner = args[2];
            return "Success: Device owner set to package " + args[2].split("/")[0] + "\nActive admin set to component " + args[2];
        }
        return "/system/bin/sh: " + args[0] + ": inaccessible or not found";
    }

    /** Each connection's first message names its key (CNXN); every message gets one answer. */
    private ServerSocket serve(BiFunction<String, String, String> handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> talk(socket, handler)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void talk(Socket socket, BiFunction<String, String, String> handler) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String key = null;
            while (true) {
                String message = in.readUTF();
                String answer = handler.apply(key, message);
                if (key == null && message.startsWith("CNXN ") && answer.equals("OKAY")) {
                    key = message.substring(5);
                }
                out.writeUTF(answer);
                out.flush();
            }
        } catch (EOFException end) {
            // the client closed the connection
        } catch (IOException e) {
            // the connection broke
        }
    }
}
