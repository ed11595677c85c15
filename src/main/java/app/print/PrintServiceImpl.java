/*
 * Starts Android print jobs, either from a file through FileDocumentAdapter or from a WebView's
 * own adapter, and gives each job a small integer id that callers use instead of the platform's
 * PrintJobId. Two maps hold the same handles, one keyed by that integer and one by PrintJobId, and
 * they are kept in step under one lock. getJobIds reconciles both maps with the print manager's
 * current job list before returning. Handles build job details on demand by copying the platform's
 * PrintJobInfo into plain value objects behind the app.print interfaces.
 */
package app.print;

import android.content.Context;
import android.content.pm.PackageManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.print.PrinterId;
import android.webkit.WebView;

import com.lanraria.core.ActivityHolder;
import com.lanraria.core.PackageInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PrintServiceImpl implements PrintService {
    Context context;
    /**
     * Supplies the current Activity, from which the PrintManager is fetched on each call.
     */
    private final ActivityHolder host;
    /**
     * Used by MediaSizeImpl to resolve media size labels.
     */
    private final PackageManager packageManager;
    /**
     * Guards nextJobId and both job maps; registerJob relies on its callers already holding it.
     */
    private final Object lock = new Object();
    /**
     * Must hold exactly the same handles as jobsByPrintJobId.
     */
    private final HashMap<Integer, PrintJobHandleImpl> jobsById = new HashMap<>();
    private final HashMap<PrintJobId, PrintJobHandleImpl> jobsByPrintJobId = new HashMap<>();
    /**
     * Starts at 0 and only goes up, so an id dropped by refreshJobs is not handed out again until
     * the counter wraps.
     */
    private int nextJobId = 0;

    /**
     * Wraps a platform job in a new handle with a fresh id and records it in both maps; callers
     * hold lock. A PrintJobId must not be registered twice, which is why refreshJobs checks
     * containsKey first.
     */
    private int registerJob(PrintJob printJob) {
        PrintJobHandleImpl handle = new PrintJobHandleImpl(printJob);
        this.jobsByPrintJobId.put(printJob.getId(), handle);
        this.jobsById.put(handle.getJobId(), handle);
        return handle.getJobId();
    }

    /**
     * Pairs a platform PrintJob with its integer id; cancel and restart pass straight to the
     * platform job.
     */
    private class PrintJobHandleImpl implements PrintJobHandle {
        final int jobId;
        final PrintJob printJob;

        PrintJobHandleImpl(PrintJob printJob) {
            this.printJob = printJob;
            // Takes the lock itself; Java locks are reentrant, so this also works when
            // registerJob's caller already holds it.
            synchronized (PrintServiceImpl.this.lock) {
                this.jobId = PrintServiceImpl.this.nextJobId;
                PrintServiceImpl.this.nextJobId++;
            }
        }

        @Override // app.print.PrintJobHandle
        public void restart() {
            this.printJob.restart();
        }

        public int getJobId() {
            return this.jobId;
        }

        @Override // app.print.PrintJobHandle
        public void cancel() {
            this.printJob.cancel();
        }

        @Override // app.print.PrintJobHandle
        public PrintJobInfoImpl getInfo() {
            // Builds a new snapshot on each call, so the returned state reflects the job at that
            // moment and does not update afterwards.
            return new PrintJobInfoImpl(this.printJob.getInfo());
        }

        @Override // java.lang.Object
        public boolean equals(Object that) {
            // A handle is equal only to a PrintJob that equals the wrapped one; any other object,
            // including another handle, gives false.
            if (that instanceof PrintJob) {
                return this.printJob.equals(that);
            }
            return false;
        }

        @Override // java.lang.Object
        public int hashCode() {
            // Uses the wrapped job's hash so it agrees with equals for PrintJob arguments.
            return this.printJob.hashCode();
        }
    }

    /**
     * Copy of a PrintJobInfo taken at construction; printerLocalId and pageRanges stay null when
     * the platform reports none.
     */
    private class PrintJobInfoImpl implements PrintJobInfo2 {
        private final PrintAttributesImpl attributes;
        private final int copies;
        private final long creationTime;
        private final String label;
        private String printerLocalId;
        private List<PrintPageRange> pageRanges;
        private final int state;

        public PrintJobInfoImpl(PrintJobInfo that) {
            // Only the printer's local id is kept; it stays null when the job reports no printer.
            PrinterId id = that.getPrinterId();
            if (id != null) {
                this.printerLocalId = id.getLocalId();
            }
            this.copies = that.getCopies();
            this.creationTime = that.getCreationTime();
            this.label = that.getLabel();
            PageRange[] ranges = that.getPages();
            if (ranges != null) {
                // Each PageRange becomes a PrintPageRangeImpl in the same order; an empty array
                // gives an empty list, while a null array leaves getPages returning null.
                List<PageRange> rangeList = Arrays.asList(ranges);
                this.pageRanges = new ArrayList<>(rangeList.size());
                for (PageRange range : rangeList) {
                    this.pageRanges.add(new PrintPageRangeImpl(range));
                }
            }
            this.state = that.getState();
            // that.getAttributes() must be non-null here, because it is dereferenced at once.
            this.attributes = new PrintAttributesImpl(that.getAttributes());
        }

        @Override // app.print.PrintJobInfo2
        public String getLabel() {
            return this.label;
        }

        @Override // app.print.PrintJobInfo2
        public List<PrintPageRange> getPages() {
            return this.pageRanges;
        }

        @Override // app.print.PrintJobInfo2
        public String getPrinterId() {
            return this.printerLocalId;
        }

        @Override // app.print.PrintJobInfo2
        public int getCopies() {
            return this.copies;
        }

        @Override // app.print.PrintJobInfo2
        public PrintAttributesImpl getAttributes() {
            return this.attributes;
        }

        @Override // app.print.PrintJobInfo2
        public long getCreationTime() {
            return this.creationTime;
        }

        @Override // app.print.PrintJobInfo2
        public int getState() {
            return this.state;
        }
    }

    private static class PrintPageRangeImpl implements PrintPageRange {
        private final int end;
        private final int start;

        public PrintPageRangeImpl(PageRange that) {
            this.start = that.getStart();
            this.end = that.getEnd();
        }

        @Override // app.print.PrintPageRange
        public int getEnd() {
            return this.end;
        }

        @Override // app.print.PrintPageRange
        public int getStart() {
            return this.start;
        }
    }

    /**
     * Copies colour mode and, when present, media size, margins and resolution; each one that is
     * absent stays null for the caller to check.
     */
    private class PrintAttributesImpl implements PrintAttributes2 {
        private final int colorMode;
        private MediaSizeImpl mediaSize;
        private MarginsImpl margins;
        private ResolutionImpl resolution;

        PrintAttributesImpl(PrintAttributes attrs) {
            this.colorMode = attrs.getColorMode();
            PrintAttributes.MediaSize ms = attrs.getMediaSize();
            if (ms != null) {
                this.mediaSize = new MediaSizeImpl(ms);
            }
            // getMargins exposes the attributes' minimum margins.
            PrintAttributes.Margins m = attrs.getMinMargins();
            if (m != null) {
                this.margins = new MarginsImpl(m);
            }
            if (attrs.getResolution() != null) {
                this.resolution = new ResolutionImpl(attrs.getResolution());
            }
        }

        @Override // app.print.PrintAttributes2
        public int getColorMode() {
            return this.colorMode;
        }

        @Override // app.print.PrintAttributes2
        public MediaSizeImpl getMediaSize() {
            return this.mediaSize;
        }

        @Override // app.print.PrintAttributes2
        public MarginsImpl getMargins() {
            return this.margins;
        }

        @Override // app.print.PrintAttributes2
        public ResolutionImpl getResolution() {
            return this.resolution;
        }
    }

    private static class ResolutionImpl implements Resolution {
        private final String id;
        private final String label;
        private final int horizontalDpi;
        private final int verticalDpi;

        public ResolutionImpl(PrintAttributes.Resolution that) {
            this.id = that.getId();
            this.label = that.getLabel();
            this.horizontalDpi = that.getHorizontalDpi();
            this.verticalDpi = that.getVerticalDpi();
        }

        @Override // app.print.Resolution
        public String getLabel() {
            return this.label;
        }

        @Override // app.print.Resolution
        public int getVerticalDpi() {
            return this.verticalDpi;
        }

        @Override // app.print.Resolution
        public int getHorizontalDpi() {
            return this.horizontalDpi;
        }

        @Override // app.print.Resolution
        public String getId() {
            return this.id;
        }
    }

    private static class MarginsImpl implements Margins {
        private final int bottom;
        private final int left;
        private final int right;
        private final int top;

        /**
         * Values are in mils, thousandths of an inch, as the platform getters report them; a
         * half-inch left margin is stored as 500.
         */
        public MarginsImpl(PrintAttributes.Margins that) {
            this.left = that.getLeftMils();
            this.top = that.getTopMils();
            this.right = that.getRightMils();
            this.bottom = that.getBottomMils();
        }

        @Override // app.print.Margins
        public int getBottom() {
            return this.bottom;
        }

        @Override // app.print.Margins
        public int getLeft() {
            return this.left;
        }

        @Override // app.print.Margins
        public int getRight() {
            return this.right;
        }

        @Override // app.print.Margins
        public int getTop() {
            return this.top;
        }
    }

    private class MediaSizeImpl implements MediaSize {
        private final int height;
        private final String id;
        private final String label;
        private final int width;

        public MediaSizeImpl(PrintAttributes.MediaSize that) {
            this.id = that.getId();
            // The label needs the outer PackageManager, which is why this is an inner rather than
            // a static class.
            this.label = that.getLabel(PrintServiceImpl.this.packageManager);
            // Width and height are in mils; an ISO A4 sheet, 210 by 297 mm, comes through as 8267
            // by 11692.
            this.width = that.getWidthMils();
            this.height = that.getHeightMils();
        }

        @Override // app.print.MediaSize
        public String getLabel() {
            return this.label;
        }

        @Override // app.print.MediaSize
        public int getHeight() {
            return this.height;
        }

        @Override // app.print.MediaSize
        public int getWidth() {
            return this.width;
        }

        @Override // app.print.MediaSize
        public String getId() {
            return this.id;
        }
    }

    PrintServiceImpl(ActivityHolder host, PackageInfoProvider packageInfoProvider, Context context) {
        this.host = host;
        // The PackageManager is resolved once here and reused for every media size label.
        this.packageManager = packageInfoProvider.get();
        this.context = context;
    }

    // Registers jobs newly known to the print manager and drops those it no longer lists.
    private void refreshJobs() {
        // The whole reconciliation runs under the lock, so it cannot interleave with print calls
        // that are registering jobs.
        synchronized (this.lock) {
            PrintManager printManager = (PrintManager) this.host.getActivity().getSystemService(Context.PRINT_SERVICE);
            Objects.requireNonNull(printManager);
            List<PrintJob> jobList = printManager.getPrintJobs();
            HashSet<PrintJobId> newJobs = new HashSet<>();
            for (PrintJob job : jobList) {
                newJobs.add(job.getId());
                // Only untracked jobs get a new handle, so a job keeps its integer id across
                // refreshes.
                if (!this.jobsByPrintJobId.containsKey(job.getId())) {
                    registerJob(job);
                }
            }
            // If the manager lists jobs A and B while the maps hold A and C, B was just registered
            // with the next id and C is now removed from both maps. Removing through the iterator
            // avoids ConcurrentModificationException.
            Iterator<Map.Entry<PrintJobId, PrintJobHandleImpl>> it = this.jobsByPrintJobId.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PrintJobId, PrintJobHandleImpl> entry = it.next();
                if (!newJobs.contains(entry.getKey())) {
                    it.remove();
                    this.jobsById.remove(entry.getValue().getJobId());
                }
            }
        }
    }

    @Override // app.print.PrintService
    public int print(String path, String documentName) {
        // The file is wrapped unchanged; the adapter copies its bytes when the framework asks for
        // a write.
        FileDocumentAdapter documentAdapter = new FileDocumentAdapter(this.context, path, documentName);
        // Empty default attributes leave paper, colour and margins to the system print UI.
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        PrintManager printManager = (PrintManager) this.host.getActivity().getSystemService(Context.PRINT_SERVICE);
        // A missing print service fails here at once with a NullPointerException.
        Objects.requireNonNull(printManager);
        PrintJob job = printManager.print(documentName, documentAdapter, attributes);
        synchronized (this.lock) {
            // registerJob updates the shared maps, so it runs under the lock; the returned id is
            // what getJob accepts.
            return registerJob(job);
        }
    }

    @Override // app.print.PrintService
    public Set<Integer> getJobIds() {
        // Reconciles first, so the ids reflect the print manager's current jobs.
        refreshJobs();
        // This is the map's live key view, so it changes with later registrations and refreshes.
        return this.jobsById.keySet();
    }

    @Override // app.print.PrintService
    public int printWebView(WebView webView, String jobName) {
        // The WebView supplies its own adapter for its loaded content.
        PrintDocumentAdapter documentAdapter = webView.createPrintDocumentAdapter(jobName);
        PrintAttributes attributes = new PrintAttributes.Builder().build();
        PrintManager printManager = (PrintManager) this.host.getActivity().getSystemService(Context.PRINT_SERVICE);
        Objects.requireNonNull(printManager);
        PrintJob job = printManager.print(jobName, documentAdapter, attributes);
        synchronized (this.lock) {
            return registerJob(job);
        }
    }

    @Override // app.print.PrintService
    public PrintJobHandle getJob(int id) {
        // Does not refresh, so it returns null for an id never issued or already dropped, and it
        // may return a handle for a job the manager has since removed.
        return this.jobsById.get(id);
    }
}
