/*
 * Starts print jobs from a file or a WebView, hands back integer ids, and finds jobs again by
 * those ids.
 */
package app.print;

import android.webkit.WebView;

import java.util.Set;

public interface PrintService {
    int print(String path, String documentName);

    Set<Integer> getJobIds();

    int printWebView(WebView webView, String jobName);

    PrintJobHandle getJob(int id);
}
