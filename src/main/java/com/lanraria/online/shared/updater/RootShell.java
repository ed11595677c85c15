package com.lanraria.online.shared.updater;

import app.sync.ShellResult;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one command through "su -c". Without root, starting su fails with an IOException or su
 * answers with a non-zero exit code.
 */
public final class RootShell {
    private RootShell() {
    }

    public static ShellResult execute(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("su", "-c", command).start();
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        int exitCode = process.waitFor();
        errReader.join();
        return new ShellResult(exitCode, out.toString(), err.toString());
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (InputStream stream = in) {
            ByteStreams.copy(stream, out);
        } catch (IOException ignored) {
            // the process ended; what was read so far is kept
        }
    }
}
