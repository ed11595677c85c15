/*
 * Finds an autoconfig JSON file on external storage and hands each recognised top-level section to
 * a registered importer. importFromStorage takes each external files directory the system reports
 * and climbs to its volume root with getStorageRoot. importFromRoots then looks in each direct
 * child of that root for the file at a fixed relative path. importFile parses the file and, for
 * each of the keys wifi, fenbevio and dialogs that is present, calls that importer's apply with
 * the file's directory and the key's value. The handlers map is filled once in the constructor and
 * only read afterwards.
 */
package autoconfig;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.autoconfig.FenbeVioHandler;
import com.lanraria.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoconfigLoader {
    /**
     * As a HashMap, its iteration order, and so the order in which importers run, is unspecified.
     */
    HashMap<String, ConfigImporter> handlers = new HashMap<>();
    Context context;
    Log log;

    @Inject
    public AutoconfigLoader(
            WifiConfigImporter wifiConfigImporter,
            FenbeVioHandler fenbeVioHandler,
            DialogConfigImporter dialogConfigImporter,
            Context context,
            Log log
    ) {
        handlers.put("wifi", wifiConfigImporter);
        handlers.put("fenbevio", fenbeVioHandler);
        handlers.put("dialogs", dialogConfigImporter);
        this.context = context;
        this.log = log;
    }

    private void importFromRoots(File root) {
        // Keeps only children that have the autoconfig file beneath them; listFiles returns null
        // when root is not a readable directory, which the check below handles.
        File[] candidates = root.listFiles(file -> {
            return new File(file, "LanraRia Autoconfig/lanraria-autoconfig.json").isFile();
        });
        if (candidates == null) {
            return;
        }

        // The break ends only this root's search at the first file that reads and parses;
        // importFromStorage still goes on to the next volume.
        for (var candidate : candidates) {
            if (importFile(new File(candidate, "LanraRia Autoconfig/lanraria-autoconfig.json"))) {
                break;
            }
        }
    }

    private static java.io.File getStorageRoot(java.io.File file) {
        if (file == null) {
            return null;
        }

        // Climbs while each parent reports the same total space as the start, treating that as the
        // same volume; the first parent with a different total, or no parent, ends the walk.
        long size = file.getTotalSpace();
        while (true) {
            File parent = file.getParentFile();
            if (parent != null && parent.getTotalSpace() == size)
                file = parent;
            else
                break;
        }

        return file;
    }

    private boolean importFile(File file) {

        try {
            if (!file.isFile()) {
                return false;
            }

            android.util.Log.d("Autoconfig", "Autoconfig file detected");
            String text;
            // The \\Z delimiter makes next() return the whole file as one token; an empty file
            // gives an empty string, which JSONObject rejects with a JSONException, so the method
            // returns false.
            try (Scanner scanner = new Scanner(file).useDelimiter("\\Z")) {
                text = scanner.hasNext() ? scanner.next() : "";
            }
            JSONObject root = new JSONObject(text);

            for (var handlerPair : handlers.entrySet()) {
                if (root.has(handlerPair.getKey())) {
                    Object object = root.opt(handlerPair.getKey());
                    // opt returns JSONObject.NULL for an explicit JSON null, which passes this
                    // check; the importers shown then ignore it through their instanceof checks.
                    if (object != null) {
                        handlerPair.getValue().apply(file.getParentFile(), object);
                    }
                }
            }

            // Success is reported even when no known key was present; exceptions thrown by a
            // handler, other than the two caught here, reach the caller.
            return true;

        } catch (FileNotFoundException | JSONException e) {
            android.util.Log.e("Autoconfig", e.getMessage(), e);
            return false;
        }
    }

    public void importFromStorage() {
        // get all external file dirs reported by the system
        File[] list = context.getExternalFilesDirs(null);
        // Entries can be null when a storage volume is unavailable; getStorageRoot returns null
        // for them and they are skipped.
        for (File f : list) {
            // walk up to the root of the volume holding this directory
            File storageRoot = getStorageRoot(f);
            if (storageRoot != null) {
                log.debug("LanraRia", 0, String.format("Checking %s for autoconfig", storageRoot.getAbsoluteFile()));

                // browse the storage
                importFromRoots(storageRoot);
            }
        }
    }
}
