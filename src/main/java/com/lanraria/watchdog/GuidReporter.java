/*
 * On the first run and every 1440th run after it, starts the remote services if the private
 * "FenbeVio" preferences hold a guid.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.content.SharedPreferences;

import app.fenbevio.util.RemoteServiceLauncher;

public class GuidReporter implements WatchDogTask {

    final Context context;
    /**
     * Run count; the modulo makes runs 0, 1440, 2880 and so on do the check.
     */
    int counter;

    public GuidReporter(WatchDogService service) {
        context = service;
    }

    @Override
    public void run() {
        if ((counter++ % 1440) == 0) {
            SharedPreferences prefs = context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE);
            if (prefs.contains("guid")) {
                RemoteServiceLauncher.startAllServices(context);
            }
        }
    }

    @Override
    public void destroy() {

    }
}
