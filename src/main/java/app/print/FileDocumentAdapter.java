/*
 * Feeds an existing file to the Android print framework unchanged. onLayout reports a document
 * with an unknown page count, and onWrite then copies the file's bytes straight into the
 * destination descriptor that the framework supplies. The framework calls onLayout before onWrite.
 * The file is never parsed, so its bytes must already be in a form the print pipeline accepts.
 */
package app.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDocumentAdapter extends PrintDocumentAdapter {
    Context context;
    String documentName;
    /**
     * Opened afresh on every onWrite, so the file must still exist each time the framework asks
     * for a write.
     */
    String path;

    @Override // android.print.PrintDocumentAdapter
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File input = new File(this.path);
            inputStream = new FileInputStream(input);
            outputStream = new FileOutputStream(destination.getFileDescriptor());
            // Copies in 16 KB chunks; a 40000-byte file takes reads of 16384, 16384 and 7232
            // bytes, and then a fourth read returns -1.
            byte[] buf = new byte[16384];
            while (true) {
                int bytesRead = inputStream.read(buf);
                // Cancellation is checked after each read, so a chunk read just after a cancel is
                // dropped and the output is left truncated.
                if (bytesRead < 0 || cancellationSignal.isCanceled()) {
                    break;
                }
                outputStream.write(buf, 0, bytesRead);
            }
            // Checked again so that a cancel arriving after the last chunk still reports cancelled
            // rather than finished.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // Reports all pages as written, because the whole file is copied whatever
                // pageRanges asked for.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception x) {
            // Any failure, such as a missing file, goes to the framework with its message, which
            // may be null.
            callback.onWriteFailed(x.getMessage());
        } finally {
            // By this point a callback has already been called, so an error while closing is
            // ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override // android.print.PrintDocumentAdapter
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo.Builder documentInfo = new PrintDocumentInfo.Builder(this.documentName);
        // The page count is left unknown, since the file is never parsed.
        documentInfo.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN);
        // The second argument is true whenever the new attributes differ from the old ones,
        // telling the framework the content may have changed.
        callback.onLayoutFinished(documentInfo.build(), !newAttributes.equals(oldAttributes));
    }

    public FileDocumentAdapter(Context context, String path, String documentName) {
        this.context = context;
        this.path = path;
        this.documentName = documentName;
    }
}
