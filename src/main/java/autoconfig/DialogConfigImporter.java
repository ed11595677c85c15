/*
 * Applies the dialogs section by presetting first-run dialog state through static helpers on each
 * dialog class, using the context from the provider. Each of acceptLicense, skipChecklist,
 * skipAutostart and skipLockInfo, when true, marks its dialog as accepted or hidden.
 */
package autoconfig;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ContextProvider2;
import com.lanraria.quickstart.AutoStartDialog;
import com.lanraria.quickstart.CheckLockActivity;
import com.lanraria.quickstart.ChecklistDialog;
import com.lanraria.quickstart.LicenseDialog;

import java.io.File;

import org.json.JSONObject;

public class DialogConfigImporter implements ConfigImporter {
    ContextProvider2 contextProvider;

    @Inject
    public DialogConfigImporter(ContextProvider2 contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public void apply(File basePath, Object object) {
        // Any other JSON type, including JSONObject.NULL, is ignored without logging.
        if (object instanceof JSONObject) {
            Log.d("Autoconfig", "Going to import dialogs");
            Context context = contextProvider.getContext();
            JSONObject dialogConfig = (JSONObject)object;
            // Missing flags read as false, so only a true flag changes anything, and nothing here
            // turns a dialog back on.
            if (dialogConfig.optBoolean("acceptLicense", false)) {
                LicenseDialog.saveLicenseAccepted(context);
            }
            if (dialogConfig.optBoolean("skipChecklist", false)) {
                ChecklistDialog.setShowOnStartup(context, false);
            }
            if (dialogConfig.optBoolean("skipAutostart", false)) {
                AutoStartDialog.setShowOnStartup(context, false);
            }
            if (dialogConfig.optBoolean("skipLockInfo", false)) {
                CheckLockActivity.markLockDialogAccepted(context);
            }
        }

    }
}
