/*
 * Builds the app's Settings in three steps: it reads a bundled default JSON configuration, writes
 * dotted-path overrides from a settings file in the app's files directory into it, and then maps
 * the result with a Gson instance whose converters turn enum fields to and from strings. A failure
 * at any step gives the unmodified defaults marked with an emergency mode, and so does a restart
 * detector that reports too many restarts. Loads run on the injected executor. At most one read is
 * held in loadingTask under the object's lock, and callers that arrive during that read wait on
 * the same future. Each result of a read is cached in settings until cancelLoad clears it.
 */
package com.lanraria.configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.lanraria.configuration.data.BrightnessMode;
import com.lanraria.configuration.data.DefaultBehavior;
import com.lanraria.configuration.data.EmergencyMode;
import com.lanraria.configuration.data.LayoutAlgorithm;
import com.lanraria.configuration.data.LogLevel;
import com.lanraria.configuration.data.MaintenanceTaskActionType;
import com.lanraria.configuration.data.MaintenanceTaskDay;
import com.lanraria.configuration.data.ModificationType;
import com.lanraria.configuration.data.Orientation;
import com.lanraria.configuration.data.Settings;
import com.lanraria.configuration.data.UnitMode;
import com.lanraria.configuration.data.VirtualKeyboardFloatingPosition;
import com.lanraria.core.AppResources;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.RestartDetector;
import com.lanraria.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class Configurations {

    /**
     * Runs every settings read and every wait on an in-flight read, so callbacks from
     * loadSettingsAsync arrive on executor threads, not on the caller's thread.
     */
    private final ExecutorService executor;
    private final AppResources assets;
    private final ContextProvider contextProvider;
    private final Log log;
    /**
     * Last loaded settings. It is null before the first read finishes and after cancelLoad, and in
     * that state getSettings starts a new read.
     */
    private Settings settings;
    private RestartDetector restartDetector;
    /**
     * A copy-on-write list, so listeners can be added from any thread while a load is looping over
     * them; each loop sees the list as it was when the loop began.
     */
    private final List<ConfigurationListener> settingsListeners = new CopyOnWriteArrayList<>();

    /**
     * The read currently in flight, or null. Every method that reads or writes this field holds
     * synchronized (this).
     */
    private Future<Settings> loadingTask;

    @Inject
    public Configurations(Log log, ExecutorService executor, AppResources assets, ContextProvider contextProvider,
                          RestartDetector restartDetector) {
        this.executor = executor;
        this.assets = assets;
        this.contextProvider = contextProvider;
        this.log = log;
        this.restartDetector = restartDetector;
    }

    /**
     * Builds a new Gson on each call. Each registered converter handles both directions for its
     * enum, so one instance can read and write Settings; other field types use Gson's default
     * mapping.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(BrightnessMode.class, new BrightnessModeConverter())
                .registerTypeAdapter(DefaultBehavior.class, new DefaultBehaviorConverter())
                .registerTypeAdapter(EmergencyMode.class, new EmergencyModeConverter())
                .registerTypeAdapter(LayoutAlgorithm.class, new LayoutAlgoritmConverter())
                .registerTypeAdapter(LogLevel.class, new LogLevelConverter())
                .registerTypeAdapter(MaintenanceTaskActionType.class, new MaintenanceTaskActionTypeConverter())
                .registerTypeAdapter(MaintenanceTaskDay.class, new MaintenanceTaskDayConverter())
                .registerTypeAdapter(ModificationType.class, new ModificationTypeConverter())
                .registerTypeAdapter(Orientation.class, new OrientationConverter())
                .registerTypeAdapter(UnitMode.class, new UnitModeConverter())
                .registerTypeAdapter(VirtualKeyboardFloatingPosition.class, new VirtualKeyboardFloatingPositionConverter())
                .create();
    }

    /**
     * Runs on an executor thread as the body of loadingTask and caches what readSettings returns.
     * The requesting callback is told first and the registered listeners after it, with onLoaded
     * on success and onError on failure. After a failure the exception is rethrown so that the
     * future completes exceptionally for any callers waiting in awaitSettings.
     */
    private Settings loadSettings(final ConfigurationListener callback) throws Exception {
        Settings result = null;
        try {
            result = settings = readSettings();
        } catch (Exception e) {
            callback.onError(e);
            for (ConfigurationListener listener : settingsListeners) {
                listener.onError(e);
            }
            // Rethrowing makes task.get() in awaitSettings fail as well, so waiters receive this
            // error wrapped in an ExecutionException.
            throw e;
        } finally {
            // The field is cleared in finally, before the success callbacks run. A
            // loadSettingsAsync call made from inside onLoaded therefore starts a fresh read
            // instead of joining this finished one.
            synchronized (this) {
                loadingTask = null;
            }
        }

        callback.onLoaded(result);
        for (ConfigurationListener listener : settingsListeners) {
            listener.onLoaded(result);
        }
        return result;
    }

    /**
     * Serves callers that arrive while a read is already in flight. It blocks an executor thread
     * on that read's future and reports only to its own callback, because the original read
     * already notifies the shared listeners.
     */
    private Settings awaitSettings(Future<Settings> task, ConfigurationListener callback) throws Exception {
        Settings result = null;
        try {
            // Per the Future contract, a cancelled read throws CancellationException here and a
            // failed one throws ExecutionException; both reach onError.
            result = task.get();
        } catch (Exception e) {
            callback.onError(e);
            throw e;
        } finally {
            synchronized (this) {
                // Clears the field only if it still holds this task, so a newer read that started
                // after this one finished is not dropped.
                if (loadingTask == task) {
                    loadingTask = null;
                }
            }
        }

        callback.onLoaded(result);
        return result;
    }

    /**
     * Every failure in the steps below is turned into emergency settings; only an exception thrown
     * by loadEmergencySettings itself reaches loadSettings.
     */
    private Settings readSettings() throws IOException {
        Gson gson = Configurations.createGson();

        try {
            // The fallback for too many restarts is loaded inside this try. If either the check or
            // that load throws, the catch retries the fallback as UNABLE_TO_LOAD_CONFIG.
            if (restartDetector.hasTooManyRestarts()) {
                return loadEmergencySettings(gson, EmergencyMode.TOO_MANY_RESTARTS);
            }
        } catch (Exception e) {
            return loadEmergencySettings(gson, EmergencyMode.UNABLE_TO_LOAD_CONFIG);
        }

        // Load default settings from the assets; on failure the emergency configuration is used.
        JsonElement defaultJson;
        // The defaults are parsed as a generic tree rather than as Settings, so that override
        // paths can be written into them before the typed mapping. If this asset cannot be opened
        // or parsed, the emergency path rereads the same asset and can fail again, and that
        // failure propagates.
        try (InputStream is = assets.getAssets().open("defaultConfig.json")) {
            try (InputStreamReader reader = new InputStreamReader(is)) {
                defaultJson = gson.fromJson(reader, JsonElement.class);
            }
        } catch (Exception e) {
            return loadEmergencySettings(gson, EmergencyMode.UNABLE_TO_LOAD_CONFIG);
        }

        // Apply the modifications stored in the configurations folder to the default settings, if present.
        try {
            // Overrides live in a configurations folder under the app's internal files directory.
            File configurationsPath = new File(contextProvider.getContext().getFilesDir(), "configurations");
            File userReferencesFile = new File(configurationsPath, "__lanraRiaSettings.json");
            // A directory with this name, or no entry at all, counts as absent, and the defaults
            // are then mapped unchanged.
            if (userReferencesFile.isFile()) {
                JsonElement modificationsJson;
                try (InputStream is = new FileInputStream(userReferencesFile)) {
                    try (InputStreamReader reader = new InputStreamReader(is)) {
                        modificationsJson = gson.fromJson(reader, JsonElement.class);
                    }
                }

                JsonObject defaultObject = defaultJson.getAsJsonObject();
                // The file must have the shape {"data":{"rows":[{"fields":[path, value]}, ...]}}.
                // A missing key or a wrong type throws here or in the loop, and the catch below
                // switches to emergency settings.
                JsonArray rows = modificationsJson.getAsJsonObject().get("data").getAsJsonObject().getAsJsonArray("rows");
                for (int i = 0; i < rows.size(); i++) {
                    JsonElement row = rows.get(i);
                    JsonArray fields = row.getAsJsonObject().getAsJsonArray("fields");
                    // fields[0] holds the dotted key path and fields[1] the new value. The value
                    // can be any JSON type, so an object can replace a whole section.
                    JsonElement newValue = fields.get(1);
                    String subFieldName = fields.get(0).getAsString();
                    // Rows are applied in order, so a later row for the same path wins. For
                    // example, "a.b" with the value 5 turns {"a":{"c":1}} into
                    // {"a":{"c":1,"b":5}}. split drops trailing empty strings, so "a.b." yields
                    // the same path ["a","b"].
                    String[] path = subFieldName.split("\\.");
                    putNestedValue(defaultObject, newValue, path);
                }
            }
        } catch (Exception e) {
            return loadEmergencySettings(gson, EmergencyMode.UNABLE_TO_LOAD_CONFIG);
        }

        try {
            // Enum fields pass through the registered converters here, and an enum string they do
            // not recognise becomes a null field rather than an error.
            return gson.fromJson(defaultJson, Settings.class);
        } catch (Exception e) {
            return loadEmergencySettings(gson, EmergencyMode.UNABLE_TO_LOAD_CONFIG);
        }
    }

    /**
     * Rereads the bundled defaults without any overrides and stores the given mode in the debug
     * section. Errors here are not caught and pass up to the caller.
     */
    private Settings loadEmergencySettings(Gson gson, EmergencyMode emergencyMode) throws IOException {
        try (InputStream is = assets.getAssets().open("defaultConfig.json")) {
            try (InputStreamReader reader = new InputStreamReader(is)) {
                Settings settings = gson.fromJson(reader, Settings.class);
                settings.getDebug().setEmergencyMode(emergencyMode);

                // Both failure modes log under the same code 1003. NONE writes no log entry.
                switch (emergencyMode) {
                    case TOO_MANY_RESTARTS:
                        log.error("LanraRia", 1003, "LanraRia was not able to start properly for some time, therefore the emergency screen is going to be started.");
                        break;
                    case UNABLE_TO_LOAD_CONFIG:
                        log.error("LanraRia", 1003, "LanraRia was not able to load the configuration, therefore the emergency is going to be started. Republishing the project may resolve this issue.");
                        break;
                    case NONE:
                    default:
                        break;
                }
                return settings;
            }
        }
    }

    // Sets the value at the given key path, creating missing intermediate objects.
    private void putNestedValue(JsonObject object, JsonElement value, String... path) {
        // Base case: the last key is set on the current object and replaces any value already
        // stored under it.
        if (path.length == 1) {
            object.add(path[0], value);
            return;
        }
        JsonElement subElement = object.get(path[0]);
        // A missing or explicit-null intermediate key gets a new empty object. Any other
        // non-object value, such as a number, makes getAsJsonObject throw, and readSettings turns
        // that into emergency settings.
        if (subElement == null || subElement == JsonNull.INSTANCE) {
            subElement = new JsonObject();
            object.add(path[0], subElement);
        }
        JsonObject target = subElement.getAsJsonObject();
        // Each recursion drops the first key, so ["a","b","c"] descends through "a" and "b" and
        // then sets "c". A key of ".", which split turns into an empty array, fails at path[0].
        String[] rest = Arrays.copyOfRange(path, 1, path.length);

        putNestedValue(target, value, rest);
    }

    /**
     * cancel(false) does not interrupt a read that is already running; it only stops a queued read
     * from starting. Waiters on the cancelled future get a CancellationException through onError.
     * Clearing settings makes the next getSettings start a new read.
     */
    public void cancelLoad() {
        synchronized (this) {
            Future<Settings> task = loadingTask;
            if (task != null) {
                task.cancel(false);
                loadingTask = null;
            }
        }
        this.settings = null;
    }

    /**
     * The listener hears of every later read of the settings files, successful or failed.
     */
    public void addSettingsListener(ConfigurationListener listener) {
        settingsListeners.add(listener);
    }

    /**
     * When settings are cached, the callback runs on the caller's thread before this method
     * returns. Otherwise it fires later on an executor thread, once a new or in-flight read
     * completes.
     */
    public void getSettings(ConfigurationListener callback) {
        Settings current = settings;
        if (current == null) {
            loadSettingsAsync(callback);
            return;
        }
        callback.onLoaded(current);
    }

    /**
     * Starts a read even when settings are already cached. Concurrent calls share one read, and
     * each later caller's wait is submitted as its own executor task that holds a thread while it
     * blocks.
     */
    public void loadSettingsAsync(final ConfigurationListener callback) {
        // Read once: the read in flight clears loadingTask when it ends, maybe before its waiter runs.
        synchronized (this) {
            Future<Settings> task = loadingTask;
            if (task == null) {
                // The task captures this first caller's callback, and only this task notifies the
                // shared listeners.
                loadingTask = executor.submit(() -> loadSettings(callback));
            } else {
                executor.submit(() -> awaitSettings(task, callback));
            }
        }
    }

    /**
     * Callbacks are invoked on executor threads for asynchronous loads, and on the caller's thread
     * when getSettings finds cached settings.
     */
    public interface ConfigurationListener {
        void onError(Exception e);

        void onLoaded(Settings settings);
    }

    /**
     * Accepts "Automatic" and "Manual" in any letter case; any other string deserializes to null.
     * Serialization writes toValue(), or JSON null when toValue() is null.
     */
    public static class BrightnessModeConverter implements JsonSerializer<BrightnessMode>, JsonDeserializer<BrightnessMode> {
        @Override
        public BrightnessMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A JSON object here makes getAsString throw, which aborts the mapping in readSettings
            // and leads to emergency settings.
            String value = json.getAsString();

            if (value.equalsIgnoreCase("Automatic")) {
                return BrightnessMode.AUTOMATIC;
            } else if (value.equalsIgnoreCase("Manual")) {
                return BrightnessMode.MANUAL;
            }
            return null;
        }

        @Override
        public JsonElement serialize(BrightnessMode src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts "Deny" or "Grant" regardless of case. Anything else yields null, which leaves the
     * Settings field null.
     */
    public static class DefaultBehaviorConverter implements JsonSerializer<DefaultBehavior>, JsonDeserializer<DefaultBehavior> {
        @Override
        public DefaultBehavior deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("Deny")) {
                return DefaultBehavior.DENY;
            } else if (value.equalsIgnoreCase("Grant")) {
                return DefaultBehavior.GRANT;
            }
            return null;
        }

        @Override
        public JsonElement serialize(DefaultBehavior src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Recognises "None", "UnableToLoadConfig" and "TooManyRestarts", ignoring case. Unknown
     * strings give null.
     */
    public static class EmergencyModeConverter implements JsonSerializer<EmergencyMode>, JsonDeserializer<EmergencyMode> {
        @Override
        public EmergencyMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("None")) {
                return EmergencyMode.NONE;
            } else if (value.equalsIgnoreCase("UnableToLoadConfig")) {
                return EmergencyMode.UNABLE_TO_LOAD_CONFIG;
            } else if (value.equalsIgnoreCase("TooManyRestarts")) {
                return EmergencyMode.TOO_MANY_RESTARTS;
            }
            return null;
        }

        @Override
        public JsonElement serialize(EmergencyMode src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Hands parsing to LayoutAlgorithm.forValue and turns its checked IOException into a null
     * result.
     */
    public static class LayoutAlgoritmConverter implements JsonSerializer<LayoutAlgorithm>, JsonDeserializer<LayoutAlgorithm> {
        @Override
        public LayoutAlgorithm deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();
            try {
                return LayoutAlgorithm.forValue(value);

            } catch (IOException io) {
                return null;
            }
        }

        @Override
        public JsonElement serialize(LayoutAlgorithm src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts the five level names, ignoring case. For example, "warning" yields WARNING, while
     * "Warn" matches no name and yields null.
     */
    public static class LogLevelConverter implements JsonSerializer<LogLevel>, JsonDeserializer<LogLevel> {
        @Override
        public LogLevel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("Error")) {
                return LogLevel.ERROR;
            } else if (value.equalsIgnoreCase("Info")) {
                return LogLevel.INFO;
            } else if (value.equalsIgnoreCase("None")) {
                return LogLevel.NONE;
            } else if (value.equalsIgnoreCase("Verbose")) {
                return LogLevel.VERBOSE;
            } else if (value.equalsIgnoreCase("Warning")) {
                return LogLevel.WARNING;
            }
            return null;
        }

        @Override
        public JsonElement serialize(LogLevel src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Matches the eight action names exactly apart from case, so "Displays_Off" is not recognised
     * and yields null.
     */
    public static class MaintenanceTaskActionTypeConverter implements JsonSerializer<MaintenanceTaskActionType>, JsonDeserializer<MaintenanceTaskActionType> {
        @Override
        public MaintenanceTaskActionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("DisplaysOff")) {
                return MaintenanceTaskActionType.DISPLAYS_OFF;
            } else if (value.equalsIgnoreCase("DisplaysOn")) {
                return MaintenanceTaskActionType.DISPLAYS_ON;
            } else if (value.equalsIgnoreCase("Restart")) {
                return MaintenanceTaskActionType.RESTART;
            } else if (value.equalsIgnoreCase("SetBrightness")) {
                return MaintenanceTaskActionType.SET_BRIGHTNESS;
            } else if (value.equalsIgnoreCase("SetVolume")) {
                return MaintenanceTaskActionType.SET_VOLUME;
            } else if (value.equalsIgnoreCase("Shutdown")) {
                return MaintenanceTaskActionType.SHUTDOWN;
            } else if (value.equalsIgnoreCase("Sleep")) {
                return MaintenanceTaskActionType.SLEEP;
            } else if (value.equalsIgnoreCase("WakeUp")) {
                return MaintenanceTaskActionType.WAKE_UP;
            }
            return null;
        }

        @Override
        public JsonElement serialize(MaintenanceTaskActionType src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts the seven weekday names plus "Daily", "Weekdays", "Weekend" and "Never", ignoring
     * case.
     */
    public static class MaintenanceTaskDayConverter implements JsonSerializer<MaintenanceTaskDay>, JsonDeserializer<MaintenanceTaskDay> {
        @Override
        public MaintenanceTaskDay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("Daily")) {
                return MaintenanceTaskDay.DAILY;
            } else if (value.equalsIgnoreCase("Friday")) {
                return MaintenanceTaskDay.FRIDAY;
            } else if (value.equalsIgnoreCase("Monday")) {
                return MaintenanceTaskDay.MONDAY;
            } else if (value.equalsIgnoreCase("Never")) {
                return MaintenanceTaskDay.NEVER;
            } else if (value.equalsIgnoreCase("Saturday")) {
                return MaintenanceTaskDay.SATURDAY;
            } else if (value.equalsIgnoreCase("Sunday")) {
                return MaintenanceTaskDay.SUNDAY;
            } else if (value.equalsIgnoreCase("Thursday")) {
                return MaintenanceTaskDay.THURSDAY;
            } else if (value.equalsIgnoreCase("Tuesday")) {
                return MaintenanceTaskDay.TUESDAY;
            } else if (value.equalsIgnoreCase("Wednesday")) {
                return MaintenanceTaskDay.WEDNESDAY;
            } else if (value.equalsIgnoreCase("Weekdays")) {
                return MaintenanceTaskDay.WEEKDAYS;
            } else if (value.equalsIgnoreCase("Weekend")) {
                return MaintenanceTaskDay.WEEKEND;
            }
            return null;
        }

        @Override
        public JsonElement serialize(MaintenanceTaskDay src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts "AppendLanraRia", "Custom" or "Default", ignoring case; anything else gives null.
     */
    public static class ModificationTypeConverter implements JsonSerializer<ModificationType>, JsonDeserializer<ModificationType> {
        @Override
        public ModificationType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("AppendLanraRia")) {
                return ModificationType.APPEND_SITE_KIOSK;
            } else if (value.equalsIgnoreCase("Custom")) {
                return ModificationType.CUSTOM;
            } else if (value.equalsIgnoreCase("Default")) {
                return ModificationType.DEFAULT;
            }
            return null;
        }

        @Override
        public JsonElement serialize(ModificationType src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts the six orientation names, ignoring case. The reverse variants must be written as
     * one word, such as "ReversePortrait".
     */
    public static class OrientationConverter implements JsonSerializer<Orientation>, JsonDeserializer<Orientation> {
        @Override
        public Orientation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("Landscape")) {
                return Orientation.LANDSCAPE;
            } else if (value.equalsIgnoreCase("Portrait")) {
                return Orientation.PORTRAIT;
            } else if (value.equalsIgnoreCase("ReverseLandscape")) {
                return Orientation.REVERSE_LANDSCAPE;
            } else if (value.equalsIgnoreCase("ReversePortrait")) {
                return Orientation.REVERSE_PORTRAIT;
            } else if (value.equalsIgnoreCase("Sensor")) {
                return Orientation.SENSOR;
            } else if (value.equalsIgnoreCase("Unspecified")) {
                return Orientation.UNSPECIFIED;
            }
            return null;
        }

        @Override
        public JsonElement serialize(Orientation src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts "Percentage" or "Pixel" in any case; other strings become null.
     */
    public static class UnitModeConverter implements JsonSerializer<UnitMode>, JsonDeserializer<UnitMode> {
        @Override
        public UnitMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("Percentage")) {
                return UnitMode.PERCENTAGE;
            } else if (value.equalsIgnoreCase("Pixel")) {
                return UnitMode.PIXEL;
            }
            return null;
        }

        @Override
        public JsonElement serialize(UnitMode src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }

    /**
     * Accepts nine positions named vertical part first and horizontal part second, such as
     * "TopLeft". "LeftTop" is not accepted and yields null.
     */
    public static class VirtualKeyboardFloatingPositionConverter implements JsonSerializer<VirtualKeyboardFloatingPosition>, JsonDeserializer<VirtualKeyboardFloatingPosition> {
        @Override
        public VirtualKeyboardFloatingPosition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String value = json.getAsString();

            if (value.equalsIgnoreCase("BottomCenter")) {
                return VirtualKeyboardFloatingPosition.BOTTOM_CENTER;
            } else if (value.equalsIgnoreCase("BottomLeft")) {
                return VirtualKeyboardFloatingPosition.BOTTOM_LEFT;
            } else if (value.equalsIgnoreCase("BottomRight")) {
                return VirtualKeyboardFloatingPosition.BOTTOM_RIGHT;
            } else if (value.equalsIgnoreCase("CenterCenter")) {
                return VirtualKeyboardFloatingPosition.CENTER_CENTER;
            } else if (value.equalsIgnoreCase("CenterLeft")) {
                return VirtualKeyboardFloatingPosition.CENTER_LEFT;
            } else if (value.equalsIgnoreCase("CenterRight")) {
                return VirtualKeyboardFloatingPosition.CENTER_RIGHT;
            } else if (value.equalsIgnoreCase("TopCenter")) {
                return VirtualKeyboardFloatingPosition.TOP_CENTER;
            } else if (value.equalsIgnoreCase("TopLeft")) {
                return VirtualKeyboardFloatingPosition.TOP_LEFT;
            } else if (value.equalsIgnoreCase("TopRight")) {
                return VirtualKeyboardFloatingPosition.TOP_RIGHT;
            }
            return null;
        }

        @Override
        public JsonElement serialize(VirtualKeyboardFloatingPosition src, Type typeOfSrc, JsonSerializationContext context) {
            if (src.toValue() != null) {
                return new JsonPrimitive(src.toValue());
            }
            return JsonNull.INSTANCE;
        }
    }
}
