/*
 * Supplies the shared PrintService to code that needs printing.
 */
package app.print;

public interface PrintServiceSupplier {
    PrintService getPrintService();
}
