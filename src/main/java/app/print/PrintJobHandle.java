/*
 * Handle to one submitted print job, used to read, cancel or restart it.
 */
package app.print;

public interface PrintJobHandle {
    void cancel();

    PrintJobInfo2 getInfo();

    void restart();
}
