/*
 * Read-only print settings: colour mode, margins, paper size and resolution.
 */
package app.print;

public interface PrintAttributes2 {
    int getColorMode();

    Margins getMargins();

    MediaSize getMediaSize();

    Resolution getResolution();
}
