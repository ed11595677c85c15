/*
 * Reads named JSON files from a configurations folder under the app's files directory and keeps
 * each parsed result in a cache keyed by name.
 */
package com.lanraria.configuration;

import android.content.Context;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfigurations {

    /**
     * Keyed by file name. A name maps to null once a read of that file has failed.
     */
    HashMap<String, JSONObject> cache = new HashMap<>();

    Context context;

    @Inject
    public JsonConfigurations(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the file is missing, empty, or not a JSON object.
     */
    private JSONObject readConfigFile(String name) {
        try {
            File configFolder = new File(context.getFilesDir(), "configurations");

            File configFile = new File(configFolder, name);
            // The \Z delimiter returns the whole file as one token. An empty file makes next()
            // throw NoSuchElementException, which is caught below and yields null.
            Scanner scanner = new Scanner(configFile);
            try {
                String content = scanner.useDelimiter("\\Z").next();
                return new JSONObject(content);
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException | JSONException | NoSuchElementException e) {
            return null;
        }
    }

    /**
     * A null result is cached as well, so a missing file keeps returning null until force is true.
     * With force set, the file is always reread and the cached entry replaced.
     */
    public JSONObject getConfig(String name, boolean force) {
        if (force || !cache.containsKey(name)) {
            JSONObject result = readConfigFile(name);
            cache.put(name, result);
            return result;
        } else {
            return cache.get(name);
        }
    }
}
