// A stand-in for the adb pairing client: instead of the SPAKE2 exchange over TLS it sends the
// pairing code and the key to the adb daemon stand-in's pairing port, which accepts or refuses it.
package com.lanraria.adb;

import adb.AdbKeyStore;
import adb.PairingRejectedException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public final class AdbPairingClient {
    private final String host;
    private final int port;
    private final String pairingCode;
    private final AdbKeyStore keys;

    public AdbPairingClient(String host, int port, String pairingCode, AdbKeyStore keys) {
        this.host = host;
        this.port = port;
        this.pairingCode = pairingCode;
        this.keys = keys;
    }

    public boolean pair() throws IOException {
        try (Socket socket = new Socket(host, port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("PAIR " + pairingCode + " " + keys.getPublicKey());
            out.flush();
            String answer = new DataInputStream(socket.getInputStream()).readUTF();
            if (!answer.equals("OKAY")) {
                throw new PairingRejectedException(answer);
            }
            return true;
        }
    }
}
