/*
 * Builds one PrintServiceImpl from injected dependencies at construction and returns that same
 * instance from every getPrintService call, so all callers share one job registry and id counter.
 */
package app.print;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.core.ActivityHolder;
import com.lanraria.core.PackageInfoProvider;

public class PrintServiceProvider implements PrintServiceSupplier {
    private final PrintService printService;

    @Inject
    public PrintServiceProvider(ActivityHolder host, PackageInfoProvider packageInfoProvider, Context context) {
        this.printService = new PrintServiceImpl(host, packageInfoProvider, context);
    }

    @Override // app.print.PrintServiceSupplier
    public PrintService getPrintService() {
        return this.printService;
    }
}
