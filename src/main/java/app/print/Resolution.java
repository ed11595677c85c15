/*
 * Read-only printer resolution: identifier, label and dots per inch on each axis.
 */
package app.print;

public interface Resolution {
    String getId();

    String getLabel();

    int getVerticalDpi();

    int getHorizontalDpi();
}
