// A stand-in for the adb library's shell connection: it connects to the adb daemon stand-in's
// connect port, authenticates with the paired key and runs one command per exec.
package adb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class ShellSession {
    private final String host;
    private final int port;
    private final AdbKeyStore keys;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public ShellSession(String host, int port, AdbKeyStore keys) {
        this.host = host;
        this.port = port;
        this.keys = keys;
    }

    public void open() throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        String answer = request("CNXN " + keys.getPublicKey());
        if (!answer.equals("OKAY")) {
            close();
            throw new IOException("adb connection refused: " + answer);
        }
    }

    /** Hands the command's output to onOutput. */
    public void exec(String command, Consumer<byte[]> onOutput) throws IOException {
        onOutput.accept(request("SHELL " + command).getBytes(StandardCharsets.UTF_8));
    }

    public void close() throws IOException {
        socket.close();
    }

    private String request(String message) throws IOException {
        out.writeUTF(message);
        out.flush();
        return in.readUTF();
    }
}
