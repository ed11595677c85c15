/*
 * Exposes app-level actions to scripts over RPC and relays app events back to them as callbacks.
 * Scripts register callback ids into per-event sets, or, for commands, into a map from id to
 * command prefix. The inner EventHandlers instance is registered on the Guava EventBus in the
 * constructor and unregistered in dispose; when an event arrives it walks those collections and
 * calls objectModel.sendCallback for each id. Requests such as quit, escape, restart and deinstall
 * are posted to the same bus, while data-clearing work runs on the injected executor and can
 * report completion through a callback.
 */
package com.lanraria.objectmodel;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import lifecycle.Disposable;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.PackageInfoProvider;
import com.lanraria.core.PrivateDataCleaner;
import com.lanraria.core.ScreenPowerControl;
import com.lanraria.core.LanraRiaCommand;
import com.lanraria.events.BackEvent;
import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.ResetEvent;
import com.lanraria.events.ResetStartEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodAccessibleUnlicensed;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * RPC object "lanraRia". It keeps the callback ids of script listeners, and EventHandlers
 * forwards bus events to them.
 */
@RPCInterface("lanraRia")
public class LanraRia implements Disposable {
    /**
     * Callback ids per event kind; because these are sets, registering the same id twice still
     * gives one callback per event, and unregistering an id that was never added does nothing.
     */
    final Set<Integer> homeListeners = new HashSet<>();
    final Set<Integer> escGestureListeners = new HashSet<>();
    final Set<Integer> backListeners = new HashSet<>();
    final Set<Integer> resetStartListeners = new HashSet<>();
    final Set<Integer> resetListeners = new HashSet<>();
    /**
     * Maps a callback id to the command prefix it listens for; registering the id again replaces
     * its prefix, so each id has at most one prefix.
     */
    final Map<Integer, String> commandListeners = new HashMap<>();

    private final ExecutorService executorService;

    final ObjectModel objectModel;
    final EventBus eventBus;
    final EventHandlers eventHandlers;
    final ScreenPowerControl powerManager;

    private final PackageManager packageManager;
    private final String packageName;

    final PrivateDataCleaner privateDataCleaner;
    final SharedPreferences preferences;
    final Settings settings;

    @Inject
    public LanraRia(final ObjectModel objectModel, final EventBus eventBus,
                     final ScreenPowerControl powerManager, final PackageInfoProvider packageInfoProvider,
                     final ExecutorService executorService, final PrivateDataCleaner privateDataCleaner,
                     final SharedPreferences preferences, final Settings settings) {
        this.executorService = executorService;
        this.objectModel = objectModel;
        this.eventBus = eventBus;

        // Built here rather than injected because, as an inner class, it reads this instance's
        // listener collections.
        this.eventHandlers = new EventHandlers();

        this.powerManager = powerManager;

        packageManager = packageInfoProvider.get();
        packageName = packageInfoProvider.getPackageName();

        this.privateDataCleaner = privateDataCleaner;
        this.preferences = preferences;
        this.settings = settings;

        // From here on the handlers receive bus events, including those posted by this object's
        // own quit, escape and restart; dispose undoes this registration.
        eventBus.register(eventHandlers);
    }

    /**
     * Reads the installed package's versionName through the PackageManager and falls back to an
     * empty string when the package cannot be found.
     */
    private String getVersionNameFromPackage() {
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The wipe runs off the caller's thread, and the callback is sent only after wipeData returns,
     * so a script can wait on it; if wipeData throws, the lambda ends before the callback.
     */
    public void applyForcedCacheClear(final int callbackId) {
        executorService.submit(() -> {
            privateDataCleaner.wipeData();
            objectModel.sendCallback(callbackId, null);
        });
    }

    /**
     * Only posts the request with cacheAndData passed through; whatever subscribes to
     * DeinstallEvent does the actual work.
     */
    public void deinstall(final boolean cacheAndData) {
        eventBus.post(new DeinstallEvent(this, cacheAndData));
    }

    /**
     * The three flags choose what the cleaner deletes; as with applyForcedCacheClear, the callback
     * follows the deletion on the executor.
     */
    public void deletePrivateData(final boolean cache, final boolean history, final boolean passwords, final int callbackId) {
        executorService.submit(() -> {
            privateDataCleaner.deletePrivateData(cache, history, passwords);
            objectModel.sendCallback(callbackId, null);
        });
    }

    @Override
    @RPCHideMethod
    public void dispose() {
        eventBus.unregister(eventHandlers);
    }

    /**
     * Posts a quit with the flag true, which the QuitEvent handler below forwards to the
     * escape-gesture listeners.
     */
    public void escape() {
        eventBus.post(new QuitEvent(this, true));
    }

    public String getVersionName() {
        return getVersionNameFromPackage();
    }

    /**
     * Reads a stored flag under this exact key, false when it is absent; nothing in this class
     * writes it.
     */
    public boolean hasPerfomedEscGesture() {
        return preferences.getBoolean("hasPerfomedEscGesture", false);
    }

    @MethodAccessibleUnlicensed
    public boolean isResetCompleted() {
        // Reports the cleaner's isReady state directly; nothing is started here.
        return privateDataCleaner.isReady();
    }

    public void logout(final int callbackId) {
        executorService.submit(() -> {
            privateDataCleaner.reset();
            objectModel.sendCallback(callbackId, null);
        });
    }

    /**
     * Delegates to the screen power control; nothing is posted on the bus.
     */
    public void notifyRestartOpportunity() {
        powerManager.notifyRestartOpportunity();
    }

    @MethodAccessibleUnlicensed
    public void quit() {
        // Posts a quit with the flag false, so the escape-gesture listeners are not notified.
        eventBus.post(new QuitEvent(this, false));
    }

    @MethodAccessibleUnlicensed
    public void registerBackListener(final int callbackId) {
        backListeners.add(callbackId);
    }

    public void registerCommandListener(final int callbackId, final String command) {
        // Example: an id registered with prefix "nav" receives both "nav" and "navBack" commands;
        // put replaces any earlier prefix for the same id.
        commandListeners.put(callbackId, command);
    }

    @MethodAccessibleUnlicensed
    public void registerEscGestureListener(final int callbackId) {
        escGestureListeners.add(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void registerHomeListener(final int callbackId) {
        homeListeners.add(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void registerResetListener(final int callbackId) {
        resetListeners.add(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void registerResetStartListener(final int callbackId) {
        resetStartListeners.add(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void restart() {
        eventBus.post(new RestartEvent(this));
    }

    /**
     * Serializes the injected Settings with a new Gson on each call, so the JSON reflects the
     * object's field values at call time.
     */
    public String settings() {
        final Gson gson = new Gson();
        return gson.toJson(settings);
    }

    @MethodAccessibleUnlicensed
    public void unregisterBackListener(final int callbackId) {
        backListeners.remove(callbackId);
    }

    public void unregisterCommandListener(final int callbackId) {
        commandListeners.remove(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void unregisterEscGestureListener(final int callbackId) {
        escGestureListeners.remove(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void unregisterHomeListener(final int callbackId) {
        homeListeners.remove(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void unregisterResetListener(final int callbackId) {
        resetListeners.remove(callbackId);
    }

    @MethodAccessibleUnlicensed
    public void unregisterResetStartListener(final int callbackId) {
        resetStartListeners.remove(callbackId);
    }

    /**
     * This overload and logout() submit the same work as their callback forms but give the script
     * no completion notice.
     */
    public void applyForcedCacheClear() {
        executorService.submit(privateDataCleaner::wipeData);
    }

    public void logout() {
        executorService.submit(privateDataCleaner::reset);
    }

    public class EventHandlers {
        @Subscribe
        public void handleBackEvent(final BackEvent backEvent) {
            for (final int callbackId : backListeners) {
                objectModel.sendCallback(callbackId, null);
            }
        }

        @Subscribe
        public void handleCommandEvent(final LanraRiaCommand command) {
            // Each listener whose prefix starts the command text gets the full command and its
            // arguments; one command can reach several listeners, and non-matching ones are
            // skipped.
            for (final Map.Entry<Integer, String> entry : commandListeners.entrySet()) {
                if (command.getCommand().startsWith(entry.getValue())) {
                    objectModel.sendCallback(entry.getKey(), null,
                            command.getCommand(), command.getArguments());
                }
            }
        }

        @Subscribe
        public void handleHomeEvent(final HomeEvent homeEvent) {
            for (final int callbackId : homeListeners) {
                objectModel.sendCallback(callbackId, null);
            }
        }

        @Subscribe
        public void handleQuitEvent(final QuitEvent quitEvent) {
            // Only a quit raised by escape() counts as a performed esc gesture.
            if (quitEvent.getRestart()) {
                for (final int listener : escGestureListeners) {
                    objectModel.sendCallback(listener, null);
                }
            }
        }

        @Subscribe
        public void handleResetEvent(final ResetEvent resetEvent) {
            // Reset listeners are called when a reset ends, reset-start listeners when it begins;
            // both receive no extra arguments.
            for (final int callbackId : resetListeners)
                objectModel.sendCallback(callbackId, null);
        }

        @Subscribe
        public void handleResetStartEvent(final ResetStartEvent resetStartEvent) {
            for (final int callbackId : resetStartListeners)
                objectModel.sendCallback(callbackId, null);
        }
    }
}
