/*
 * Exposes a print service to scripts over RPC: starting a PDF print, listing job ids, and
 * cancelling, restarting or inspecting a job by id. The service is taken from the supplier once,
 * in the constructor; when the supplier gave null, each operation throws
 * UnsupportedOperationException instead of touching it. getInfo copies a job's library info into
 * the nested private classes, a tree of plain fields where Info holds Attributes and a list of
 * Range, and Attributes holds MediaSize, Margins and Resolution, keeping null wherever the library
 * returned null.
 */
package com.lanraria.objectmodel;

import android.content.pm.PackageManager;

import lifecycle.Disposable;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import app.print.PrintAttributes2;
import app.print.PrintJobInfo2;
import app.print.PrintPageRange;
import app.print.PrintService;
import app.print.PrintServiceSupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RPCInterface("printing")
public class Printing implements Disposable {
    final PackageManager packageManager;
    final PrintService printManager;

    @Inject
    public Printing(PackageManager packageManager, PrintServiceSupplier printManagerSupplier) {
        this.packageManager = packageManager;
        // Fetched once; a null here is never replaced, so every later call takes the throwing
        // branch.
        this.printManager = printManagerSupplier.getPrintService();
    }

    public void cancel(final int jobId) {
        if (printManager != null)
            printManager.getJob(jobId).cancel();
        else
            throw new UnsupportedOperationException();
    }

    /**
     * Exposed under the RPC name "info". Returns null when the job reports no info, otherwise a
     * new Info whose fields hold the values read at call time.
     */
    @RPCMethod("info")
    public Info getInfo(final int jobId) {
        if (printManager != null) {
            final PrintJobInfo2 info = printManager.getJob(jobId).getInfo();
            if (info != null)
                return new Info(info);
            else
                return null;
        } else
            throw new UnsupportedOperationException();
    }

    public Set<Integer> getPrintJob(final int jobId) {
        if (printManager != null)
            return printManager.getJobIds();
        else
            throw new UnsupportedOperationException();
    }

    @RPCMethod("printJobs")
    public Set<Integer> getPrintJobs() {
        if (printManager != null)
            return printManager.getJobIds();
        else
            throw new UnsupportedOperationException();
    }

    /**
     * Returns the int that the service's print gives back for this path and label, passed to the
     * script unchanged.
     */
    public int printPdf(final String path, final String label) {
        if (printManager != null)
            return printManager.print(path, label);
        else
            throw new UnsupportedOperationException();
    }

    public void restart(final int jobId) {
        if (printManager != null)
            printManager.getJob(jobId).restart();
        else
            throw new UnsupportedOperationException();
    }

    @Override
    @RPCHideMethod
    public void dispose() {
    }

    /**
     * Colour mode is copied as the library's int, and each nested part is wrapped only when
     * present, so mediaSize, minMargins and resolution may each be null.
     */
    private static class Attributes {
        public final int colorMode;
        public final MediaSize mediaSize;
        public final Margins minMargins;
        public final Resolution resolution;

        public Attributes(final PrintAttributes2 attributes) {
            colorMode = attributes.getColorMode();

            final app.print.MediaSize mediaSize = attributes.getMediaSize();
            final app.print.Margins minMargins = attributes.getMargins();
            final app.print.Resolution resolution = attributes.getResolution();

            this.mediaSize = mediaSize != null ? new MediaSize(mediaSize) : null;
            this.minMargins = minMargins != null ? new Margins(minMargins) : null;
            this.resolution = resolution != null ? new Resolution(resolution) : null;
        }
    }

    private static class Info {
        public final Attributes attributes;
        public final int copies;
        public final long creationTime;
        public final String label;
        public final String localPrinterId;
        /**
         * Not final, unlike its siblings, because it is assigned only inside the null check; it
         * stays null when the job reports no page list and becomes an empty list when that list is
         * empty.
         */
        public List<Range> pages;
        public final int state;

        public Info(final PrintJobInfo2 info) {
            copies = info.getCopies();
            creationTime = info.getCreationTime();
            label = info.getLabel();
            final List<PrintPageRange> pages2 = info.getPages();
            if (pages2 != null) {
                // Sized to the source list; each PrintPageRange becomes a Range in the same order.
                pages = new ArrayList<>(pages2.size());
                for (final PrintPageRange range : pages2) {
                    pages.add(new Range(range));
                }
            }
            state = info.getState();
            localPrinterId = info.getPrinterId();

            final PrintAttributes2 attributes2 = info.getAttributes();
            this.attributes = attributes2 != null ? new Attributes(attributes2) : null;
        }
    }

    /**
     * Takes the four values from the library margins by getter, in left, top, right, bottom order,
     * with no unit conversion.
     */
    private static class Margins {
        public final int bottomMils;
        public final int leftMils;
        public final int rightMils;
        public final int topMils;

        public Margins(final app.print.Margins margins) {
            leftMils = margins.getLeft();
            topMils = margins.getTop();
            rightMils = margins.getRight();
            bottomMils = margins.getBottom();
        }
    }

    private static class MediaSize {
        public final int heightMils;
        public final String id;
        public final String label;
        public final int widthMils;

        public MediaSize(final app.print.MediaSize mediaSize) {
            id = mediaSize.getId();
            label = mediaSize.getLabel();
            widthMils = mediaSize.getWidth();
            heightMils = mediaSize.getHeight();
        }
    }

    /**
     * Start and end are copied as given; nothing here checks that start is not after end.
     */
    private static class Range {
        public final int end;
        public final int start;

        public Range(final PrintPageRange range) {
            start = range.getStart();
            end = range.getEnd();
        }
    }

    /**
     * Keeps horizontal and vertical dpi separate, exactly as the library reports them.
     */
    private static class Resolution {
        public final String id;
        public final String label;
        public final int horizontalDpi;
        public final int verticalDpi;

        public Resolution(final app.print.Resolution resolution) {
            id = resolution.getId();
            label = resolution.getLabel();
            horizontalDpi = resolution.getHorizontalDpi();
            verticalDpi = resolution.getVerticalDpi();
        }
    }
}
