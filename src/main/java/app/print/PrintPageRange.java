/*
 * Page range given by its start and end page numbers.
 */
package app.print;

public interface PrintPageRange {
    int getEnd();

    int getStart();
}
