/*
 * Keeps the server-provided limits and ignore rules for log uploading, stored as serialized text
 * under one blackboard path. The values are read once in the constructor and replaced only through
 * Update, which also writes them back. When nothing usable is stored, settings stays null and the
 * getters fall back to defaults. CreateFilter turns the ignore lists into a predicate over log
 * messages.
 */
package com.lanraria.fenbevio.datasource;

import arrays.ArrayUtils;

import com.lanraria.fenbevio.RemoteLogHandler;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.client.commands.LogLevel;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import com.lanraria.fenbevio.serialization.SerializationException;

import validation.ArgumentChecks;

public class MachineLogsDataSourceSettings {
	private static final String blackboardPath = "Local.Log.SettingsJSON";

	private final BlackboardManagerInterface blackboardManager;
	private final ITextSerializer serializer;
	
	private Settings settings;

	public MachineLogsDataSourceSettings(BlackboardManagerInterface blackboardManager, ITextSerializer serializer) {
		ArgumentChecks.checkNotNull(blackboardManager, "blackboardManager");
		ArgumentChecks.checkNotNull(serializer, "serializer");

		this.blackboardManager = blackboardManager;
		this.serializer = serializer;
		
		// Loaded only here, so later blackboard changes made by other code are not seen until
		// Update replaces the values.
		settings = TryGetSettings();
	}
	
	private Settings TryGetSettings() {
		Ref<String> value = new Ref<>(null);
		try {
			// A missing value or a SerializationException both yield null, which makes the getters
			// return their defaults.
			if (blackboardManager != null && blackboardManager.Get(null).TryGetValue(blackboardPath, value)) {
				return serializer.Deserialize(value.get(), Settings.class);
			}
		} catch (SerializationException ex) {
			// unreadable stored settings are treated as missing
		}
		return null;
	}

	public RemoteLogHandler.Predicate CreateFilter() {
		if (settings == null) {
			return null;
		}

		String[] ignoredFacilities = settings.IgnoredFacilities != null ? settings.IgnoredFacilities : new String[0];
		LogLevel[] ignoredLevels = settings.IgnoredLevels != null ? settings.IgnoredLevels : new LogLevel[0];
		// With nothing to ignore no predicate is built; MachineLogsDataSource treats a null filter
		// as keeping every message.
		if ((ignoredFacilities.length == 0) && (ignoredLevels.length == 0)) {
			return null;
		}
		// Messages carry their level as a number, so the ignored levels are compared by value.
		Integer[] ignoredLevelValues = new Integer[ignoredLevels.length];
		for (int i = 0; i < ignoredLevels.length; i++) {
			ignoredLevelValues[i] = ignoredLevels[i].getValue();
		}
		return new RemoteLogHandler.Predicate() {
			@Override
			public boolean call(RemoteLogHandler.LogMessage message) {
				// A message is kept only when neither its level value nor its facility appears in
				// the ignore lists.
				return !ArrayUtils.contains(ignoredLevelValues, message.level) && !ArrayUtils.contains(ignoredFacilities, message.facility);
			}
		};
	}

	public int GetMaxMessageCountInPacket() {
		if (settings == null) {
			return 100;
		}
		// 100 is also the floor: a stored 50 reads as 100, a stored 150 as 150.
		return Math.max(100, settings.MaxMessagesInPacket);
	}

	public int GetMaxStoredMessageCount() {
        if (settings == null) {
            return 10000;
        }
		// Defaults to 10000 and never goes below 1000: a stored 500 reads as 1000.
		return Math.max(1000, settings.MaxStoredMessages);
	}

	public void Update(int maxMessagesInPacket, int maxMessagesStored, String[] ignoredFacilities, LogLevel[] ignoredLevels) throws BlackboardException {
        // The in-memory values are replaced before the blackboard write, so if CmpNSetValue
        // throws, the new values stay in effect without being persisted.
        settings = new Settings();
        settings.IgnoredFacilities = ignoredFacilities;
        settings.IgnoredLevels = ignoredLevels;
		settings.MaxMessagesInPacket = maxMessagesInPacket;
		settings.MaxStoredMessages = maxMessagesStored;
		blackboardManager.CmpNSetValue(blackboardPath, serializer.Serialize(settings));
	}

	/**
	 * The shape that is serialized to and from the blackboard text.
	 */
	class Settings {
		/**
		 * Не принимать сообщения следующих категорий/уровней важности.
		 */
		public String[] IgnoredFacilities;
		public LogLevel[] IgnoredLevels;
		/**
		 * Максимально разрешенное количество сообщений в пакете.
		 */
		public int MaxMessagesInPacket;
		/**
		 * Значение меньше 1000 будет скорректировано.
		 */
		public int MaxStoredMessages;
		
	}
}
