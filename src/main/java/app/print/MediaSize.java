/*
 * Read-only paper size: identifier, display label, width and height.
 */
package app.print;

public interface MediaSize {
    int getHeight();

    String getId();

    String getLabel();

    int getWidth();
}
