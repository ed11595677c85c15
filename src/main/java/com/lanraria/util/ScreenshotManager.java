package com.lanraria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lanraria.core.ShellExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Takes screenshots of the attached windows, or of the whole screen through the root shell, and
 * hands them over base64-encoded.
 */
@Singleton
public class ScreenshotManager {

    public static class ScreenshotRequest {
        /** "png", "jpeg" or "webp". */
        public String Format;
        public String Quality;
        /** Size of the image; 0 keeps the screen size. */
        public int Width;
        public int Height;
        /** Size of the thumbnail; 0 makes none. */
        public int Width2;
        public int Height2;
    }

    public static class ScreenshotData {
        public String Big;
        public String Small;
    }

    public static class ScreenshotInfo {
        public ScreenshotData[] Data;
    }

    public interface ScreenshotCallback {
        /**
         * Receives null when the screenshot could not be taken.
         */
        void onScreenshot(ScreenshotInfo info);
    }

    private final Context context;
    private final ShellExecutor shellExecutor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Window> windows = new ArrayList<>();

    @Inject
    public ScreenshotManager(Context context, ShellExecutor shellExecutor) {
        this.context = context.getApplicationContext();
        this.shellExecutor = shellExecutor;
    }

    public synchronized void attachWindow(Window window) {
        windows.add(window);
    }

    public synchronized void detachWindow(Window window) {
        windows.remove(window);
    }

    /**
     * Draws each attached window on the UI thread; one image per window.
     */
    public void capture(ScreenshotRequest request, ScreenshotCallback callback) {
        mainHandler.post(() -> {
            List<Window> current;
            synchronized (this) {
                current = new ArrayList<>(windows);
            }
            try {
                ScreenshotInfo info = new ScreenshotInfo();
                info.Data = new ScreenshotData[current.size()];
                for (int i = 0; i < current.size(); i++) {
                    View view = current.get(i).getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    info.Data[i] = encode(bitmap, request);
                }
                callback.onScreenshot(info);
            } catch (RuntimeException e) {
                callback.onScreenshot(null);
            }
        });
    }

    /**
     * Takes the whole screen with screencap as root.
     */
    public void captureViaShell(ScreenshotRequest request, ScreenshotCallback callback) {
        File file = new File(context.getCacheDir(), "screenshot.png");
        ShellExecutor.ShellCommandResult result = shellExecutor.executeWithDefaultTimeout(true, "screencap", "-p", file.getAbsolutePath());
        result.setCompletionCallback(() -> {
            Bitmap bitmap = result.hasError() || result.getExitCode() != 0 ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
            file.delete();
            if (bitmap == null) {
                callback.onScreenshot(null);
                return;
            }
            ScreenshotInfo info = new ScreenshotInfo();
            info.Data = new ScreenshotData[]{encode(bitmap, request)};
            callback.onScreenshot(info);
        });
    }

    private static ScreenshotData encode(Bitmap bitmap, ScreenshotRequest request) {
        ScreenshotData data = new ScreenshotData();
        data.Big = encode(bitmap, request.Width, request.Height, request);
        if (request.Width2 > 0 && request.Height2 > 0) {
            data.Small = encode(bitmap, request.Width2, request.Height2, request);
        }
        return data;
    }

    private static String encode(Bitmap bitmap, int width, int height, ScreenshotRequest request) {
        Bitmap scaled = width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        String format = request.Format == null ? "png" : request.Format.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat compressFormat = format.equals("jpeg") || format.equals("jpg") ? Bitmap.CompressFormat.JPEG
                : format.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
        int quality = 100;
        try {
            quality = Integer.parseInt(request.Quality);
        } catch (NumberFormatException ignored) {
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(compressFormat, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
