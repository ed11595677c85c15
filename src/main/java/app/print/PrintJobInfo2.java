/*
 * Read-only snapshot of a print job: settings, copies, creation time, label, pages, printer and
 * state.
 */
package app.print;

import java.util.List;

public interface PrintJobInfo2 {
    PrintAttributes2 getAttributes();

    int getCopies();

    long getCreationTime();

    String getLabel();

    List<PrintPageRange> getPages();

    String getPrinterId();

    int getState();
}
