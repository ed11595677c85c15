package com.lanraria.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs the command lines ShellExecutor sends, with sh or, when root is needed, su, and broadcasts
 * start, start failure and completion back under the request id.
 */
public class ShellService extends Service {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.lanraria.android.ShellService.ACTION_EXECUTE_COMMAND".equals(intent.getAction())) {
            String commandLine = intent.getStringExtra("com.lanraria.android.ShellService.EXTRA_COMMAND_LINE");
            String requestId = intent.getStringExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID");
            boolean needsRoot = intent.getBooleanExtra("com.lanraria.android.ShellService.EXTRA_NEEDS_ROOT", false);
            long timeout = intent.getLongExtra("com.lanraria.android.ShellService.EXTRA_TIMEOUT", 5000L);
            executor.execute(() -> run(requestId, commandLine, needsRoot, timeout));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    void run(String requestId, String commandLine, boolean needsRoot, long timeout) {
        Process process;
        try {
            process = new ProcessBuilder(needsRoot ? "su" : "sh", "-c", commandLine).start();
        } catch (IOException e) {
            sendReply("com.lanraRia.android.shellService.SHELL_START_FAILED", requestId, null, e);
            return;
        }
        sendReply("com.lanraRia.android.shellService.SHELL_STARTED", requestId, null, null);
        try {
            Future<String> stdout = executor.submit(() -> readAll(process.getInputStream()));
            Future<String> stderr = executor.submit(() -> readAll(process.getErrorStream()));
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroy();
                throw new IOException("Command timed out after " + timeout + " ms");
            }
            Intent reply = new Intent();
            reply.putExtra("com.lanraRia.android.shellService.SHELL_COMMAND_EXIT_CODE", process.exitValue());
            reply.putExtra("com.lanraRia.android.shellService.COMMAND_STDOUT", stdout.get());
            reply.putExtra("com.lanraRia.android.shellService.COMMAND_STDERR", stderr.get());
            sendReply("com.lanraRia.android.shellService.SHELL_COMMAND_COMPELETED", requestId, reply, null);
        } catch (Exception e) {
            process.destroy();
            sendReply("com.lanraRia.android.shellService.SHELL_COMMAND_COMPELETED", requestId, null, e);
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        return new String(ByteStreams.toByteArray(stream), StandardCharsets.UTF_8);
    }

    private void sendReply(String action, String requestId, Intent reply, Exception error) {
        Intent intent = reply != null ? reply : new Intent();
        intent.setAction(action);
        intent.setPackage(getPackageName());
        intent.putExtra("com.lanraria.android.ShellService.EXTRA_REQUEST_ID", requestId);
        if (error != null) {
            intent.putExtra("com.lanraRia.android.shellService.SHELL_EXCEPTION", String.valueOf(error.getMessage()));
        }
        sendBroadcast(intent);
    }
}
