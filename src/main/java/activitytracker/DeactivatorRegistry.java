package activitytracker;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.activitytracker.ScreensaverScreenToggleDeactivator;
import com.lanraria.activitytracker.ScreensaverUserInteractionDeactivator;
import app.facedetection2.CameraServiceController;
import lifecycle.Disposable;

import java.util.HashMap;
import java.util.Set;

/**
 * The purpose of this class is to register the internal {@link ActivityDeactivator ActivityDeactivators}.
 **/
public class DeactivatorRegistry implements Disposable {
    private final HashMap<String, ActivityDeactivator> deactivators;
    private final Injector injector;

    @Inject
    public DeactivatorRegistry(Injector injector) {
        this.injector = injector;
        this.deactivators = new HashMap<>();
    }

    /**
     * A disabled deactivator is neither stored nor disposed. A repeated name replaces the earlier
     * entry without disposing it.
     */
    private void registerIfEnabled(String name, ActivityDeactivator deactivator) {

        if (!deactivator.isEnabled()) {
            return;
        }

        deactivators.put(name, deactivator);
    }

    /**
     * Disposes the {@link DeactivatorRegistry} instance and all the contained {@link ActivityDeactivator ActivityDeactivators}.
     */
    @Override
    public void dispose() {
        // Every entry is disposed, then the map is cleared, so later lookups return null.
        synchronized (deactivators) {
            for (ActivityDeactivator deactivator : this.deactivators.values()) {
                deactivator.dispose();
            }
            deactivators.clear();
        }
    }

    /**
     * Allows to get the available {@link ActivityDeactivator} by name.
     *
     * @param name The <code>name</code> of the requested {@link ActivityDeactivator}.
     * @return The {@link ActivityDeactivator} with the passed in <code>name</code> in case it is available; otherwise <code>null</code>.
     */
    public ActivityDeactivator getDeactivator(String name) {
        synchronized (deactivators) {
            return deactivators.get(name);
        }
    }

    /**
     * Returns the names of all the available {@link ActivityDeactivator ActivityDeactivators}.
     *
     * @return A set containing the names of all the available {@link ActivityDeactivator ActivityDeactivators}.
     */
    public Set<String> getDeactivatorNames() {
        synchronized (deactivators) {
            // This is the map's live key view. It reflects later registrations and the clearing
            // done by dispose.
            return deactivators.keySet();
        }
    }

    /**
     * Each name is present only if its instance reports enabled at this moment.
     * ActivityTrackerImpl.setEnabledActivitySources looks deactivators up by these names.
     */
    public void registerDefaults() {
        this.registerIfEnabled("face-detection", this.injector.getInstance(CameraServiceController.class));
        this.registerIfEnabled("screen-toggle", this.injector.getInstance(ScreensaverScreenToggleDeactivator.class));
        this.registerIfEnabled("touch", this.injector.getInstance(ScreensaverUserInteractionDeactivator.class));
    }
}
