package com.lanraria.fenbevio.net.messaging;

import strings.StringUtils;

import java.util.HashMap;
import java.util.Map;

import validation.ArgumentChecks;

import functional.Function1;

/**
 * Implements basic target registration and resolving
 */
public final class TargetRegistry implements ITargetRegistry {

    private String defaultTargetName;
    private TargetInfo defaultTargetInfo;

    /// <summary>
    /// Collection of targets.
    /// </summary>
    private final Map<String, TargetInfo> targets = new HashMap<String,TargetInfo>(20);


    /**
     * Without a default name, unknown target names resolve to null.
     */
    public TargetRegistry() {
    }

    /** Initializes a new instance of the {@link TargetRegistry} class.
     * @param defaultTarget Name of the target to set as default.
     */
    public TargetRegistry(String defaultTarget){
        defaultTargetName = defaultTarget;
    }

    /**
     * Registers a target in the registry.
     * @param serializer Serializer for targetCall result.
     * @param deserializer Deserializer for string passed in.
     * @param maxConcurrency Maximum number of concurrent calls the target can handle.
     */
    @Override
    public void Register(ITarget target,
                         Function1<Object, String> serializer,
                         Function1<MessageContent, Object> deserializer,
                         int maxConcurrency) {

        TargetInfo targetInfo = new TargetInfo(target, serializer, deserializer, maxConcurrency);
        // Registering a second target with the same name replaces the earlier entry.
        targets.put(target.GetTarget(), targetInfo);

        // The default is matched only at registration time. A null or empty default name never
        // selects a target.
        if (StringUtils.isNotEmpty(defaultTargetName) && target.GetTarget().equals(defaultTargetName)) {
            defaultTargetInfo = targetInfo;
        }
    }


    @Override
    public TargetInfo TryGet(String targetName) {
        // An empty or null name is rejected even when a default target could have served it.
        ArgumentChecks.requireNonEmpty(targetName, "targetName");

        // If the default target is the only registered target, it is always returned
        if(defaultTargetInfo != null && targets.size() == 1) {
            return defaultTargetInfo;
        }

        TargetInfo target = targets.get(targetName);

        if (target == null) {
            // Unknown names fall back to the default target when there is one, otherwise null is
            // returned.
            return  defaultTargetInfo != null ? defaultTargetInfo : target;
        }

        return target;
    }

}
