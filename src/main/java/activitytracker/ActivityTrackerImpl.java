/*
 * Tracks user idleness with a once-a-second tick that grows an idle count while no lock is held.
 * User activity reported by the enabled deactivators, or a new lock, resets that count.
 * updateState derives the idle and active flags from the count, the timeout and the user-idle
 * flag, and posts IdleStateChange or ActiveStateChange only when a flag flips. Turning idle also
 * makes a new session id and calls notifyRestartOpportunity. The timing state is guarded by lock,
 * and the enabled deactivator map by its own monitor.
 */
package activitytracker;

import com.google.inject.Inject;
import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.ScreenPowerControl;
import com.lanraria.objectmodel.UniqueId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.google.common.eventbus.EventBus;
import lifecycle.Disposable;

public class ActivityTrackerImpl implements ActivityTracker2, Disposable {

    @Inject
    public ActivityTrackerImpl(ScheduledExecutorService service,
                               DeactivatorRegistry registry,
                               EventBus eventBus,
                               ScreenPowerControl restartNotifier,
                               Configurations configurations) {
        this.eventBus = eventBus;
        this.registry = registry;
        this.restartNotifier = restartNotifier;

        // The timeout starts at DEFAULT_TIMEOUT and is replaced only when the settings load;
        // onError leaves it unchanged.
        configurations.getSettings(new Configurations.ConfigurationListener() {
            @Override
            public void onLoaded(Settings settings) {
                // Ticks run once per second, so a value in seconds compares directly with
                // idleTicks.
                setIdleTimeout(settings.getActivityTracker().getIdleTimeoutInSeconds());
            }

            @Override
            public void onError(Exception ex) {

            }
        });

        lockIds = new HashSet<>();

        // Scheduled last with no initial delay, so tick may run on the executor thread before the
        // constructor returns; every field it reads is already set by then.
        tickFuture = service.scheduleAtFixedRate(this::tick, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Holding any lock freezes the count without resetting it, but updateState still runs every
     * second.
     */
    private void tick() {
        synchronized (lock) {
            if (lockIds.isEmpty()) {
                ++idleTicks;
            }
            updateState();
        }
    }

    /**
     * Callers must hold lock. Idle means the count reached the timeout or the user reported idle;
     * active also needs no pending activity. With timeout 300 and no user idle, count 299 gives
     * active and not idle, while count 300 gives idle and not active, posting both changes in one
     * call.
     */
    private void updateState() {
        boolean wasActive = active;
        boolean wasIdle = idle;

        idle = idleTicks >= idleTimeout || userIdle;
        active = !activityPending && !userIdle && idleTicks < idleTimeout;

        if (idle != wasIdle) {
            if (idle) {
                // The new session id is set before the idle event is posted.
                sessionId = UUID.randomUUID();
            }
            eventBus.post(new IdleStateChange(idle, idleTicks));

            if(idle) {
                this.restartNotifier.notifyRestartOpportunity();
            }
        }

        if (active != wasActive) {
            eventBus.post(new ActiveStateChange(active, idleTicks));
        }
    }

    @Override
    public void setIdleTimeout(long newTimeout) {
        synchronized (lock) {
            // State is re-evaluated at once, so a timeout below the current count turns idle
            // without waiting for a tick, e.g. count 120 with a new timeout of 60.
            idleTimeout = newTimeout;
            updateState();
        }
    }

    @Override
    public int acquireLock() {
        // Resetting the count through handleUserActivity keeps the tracker below the timeout for
        // as long as the id is held, because ticks do not count meanwhile; only handleUserIdle can
        // make it idle then.
        int id = UniqueId.Next();
        synchronized (lock) {
            lockIds.add(id);
        }
        // Acquiring a lock counts as user activity
        handleUserActivity();
        return id;
    }

    @Override
    public void setEnabledActivitySources(Set<String> sources) {
        // Two passes under one monitor: the first drops entries whose names are not in sources,
        // and the second adds new names the registry knows. An empty set disables all of them.
        synchronized (deactivators) {
            Iterator<Map.Entry<String, ActivityDeactivator>> iterator = deactivators.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ActivityDeactivator> entry = iterator.next();
                if (!sources.contains(entry.getKey())) {
                    ActivityDeactivator removed = entry.getValue();
                    // Removing through the iterator keeps the loop free of
                    // ConcurrentModificationException; the listener is unregistered only after the
                    // entry is gone.
                    iterator.remove();
                    removed.unregister(this);
                }
            }

            for (String name : sources) {
                ActivityDeactivator deactivator = registry.getDeactivator(name);
                // Names the registry does not know are skipped silently.
                if (deactivator == null) {
                    continue;
                }

                // An already enabled name keeps its deactivator and is not registered twice.
                if (!deactivators.containsKey(name)) {
                    deactivators.put(name, deactivator);
                    deactivator.register(this);
                }
            }
        }
    }

    @Override
    public void dispose() {
        // cancel(false) lets a tick already running finish, and no later ticks start.
        tickFuture.cancel(false);
        synchronized (deactivators) {
            for (ActivityDeactivator deactivator : deactivators.values()) {
                deactivator.unregister(this);
            }

            deactivators.clear();
        }
    }

    @Override
    public Set<String> getActivitySources() {
        return this.registry.getDeactivatorNames();
    }

    @Override
    public Set<String> getEnabledActivitySources() {
        synchronized (deactivators) {
            // Returns the live key view of the map, not a copy; the monitor covers only getting
            // it.
            return deactivators.keySet();
        }
    }

    @Override
    public long getIdleTimeout() {
        return idleTimeout;
    }

    @Override
    public UUID getSessionId() {
        return sessionId;
    }

    @Override
    public void handleUserActivity(Object... params) {
        synchronized (lock) {
            // Params are ignored; any activity clears the count, the user-idle flag and pending
            // activity.
            idleTicks = 0;
            userIdle = false;
            activityPending = false;
            updateState();
        }
    }

    @Override
    public void handleUserIdle(Object... params) {
        synchronized (lock) {
            // Forces idle regardless of the count until handleUserActivity clears it; the count
            // keeps growing meanwhile.
            userIdle = true;
            updateState();
        }
    }

    @Override
    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    @Override
    public boolean isIdle() {
        synchronized (lock) {
            return idle;
        }
    }

    @Override
    public void releaseLock(int lockId) {
        synchronized (lock) {
            // Unknown ids are ignored. State is not re-evaluated here, so counting resumes on the
            // next tick.
            lockIds.remove(lockId);
        }
    }

    @Override
    public void reset() {
        // Sets the flags directly without updateState, so no events are posted and the session id
        // stays; userIdle keeps it idle until activity is reported.
        synchronized (lock) {
            idleTicks = 0;
            userIdle = true;
            active = false;
            idle = true;
        }
    }

    private final Object lock = new Object();

    private final EventBus eventBus;
    private final ScreenPowerControl restartNotifier;

    private final DeactivatorRegistry registry;
    /**
     * Ids handed out by acquireLock; while any remain, tick does not count.
     */
    private final Set<Integer> lockIds;
    private final ScheduledFuture<?> tickFuture;

    private final Map<String, ActivityDeactivator> deactivators = new HashMap<>();

    /**
     * Seconds counted by tick since the last activity, excluding time a lock was held.
     */
    private long idleTicks = 0;
    private long idleTimeout = DEFAULT_TIMEOUT;

    /**
     * Starts true, so the tracker begins idle and inactive until the first activity report.
     */
    private boolean userIdle = true;
    /**
     * Blocks the active flag while true; handleUserActivity clears it.
     */
    private boolean activityPending = false;

    private boolean active = false;
    private boolean idle = true;

    private UUID sessionId = UUID.randomUUID();

    /**
     * In ticks, which are seconds, so 300 is five minutes.
     */
    private static final int DEFAULT_TIMEOUT = 300;
}
