// Stand-in for the device's VNC server (a device capability not available here): a session only opens
// the reverse TCP connection to the viewer and announces it with a VncSessionEvent.
package com.lanraria.fenbevio;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.common.eventbus.EventBus;
import com.lanraria.events.VncSessionEvent;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VncServer {

    private final EventBus eventBus;
    private Socket session;

    public VncServer(Application application, SharedPreferences preferences, BlackboardManagerInterface blackboardManager,
                     EventBus eventBus, Log log) {
        this.eventBus = eventBus;
    }

    /**
     * Connects to the listening viewer; false when it cannot be reached.
     */
    public synchronized boolean StartSession(String host, int port) {
        Close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            return false;
        }
        session = socket;
        eventBus.post(new VncSessionEvent(this));
        return true;
    }

    public synchronized void Close() {
        if (session != null) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
            session = null;
        }
    }
}
