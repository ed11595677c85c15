/*
 * Single-method contract for handing an exception and any extra payload values to a reporter.
 */
package app.files;

public interface ErrorReporter {
    void report(Exception ex, Object... payload);
}
