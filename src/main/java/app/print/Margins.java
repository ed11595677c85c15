/*
 * Read-only set of four page margins reported for a print job.
 */
package app.print;

public interface Margins {
    int getBottom();

    int getLeft();

    int getRight();

    int getTop();
}
