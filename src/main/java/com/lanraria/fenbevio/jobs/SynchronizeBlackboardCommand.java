/*
 * Builds one round of a two-way blackboard sync: GetData gathers entries changed on the tracked
 * blackboard under ctsPrefix since ctsMinVersion, plus the next version wanted from the blackboard
 * under stcPrefix, and ProcessResult applies the reply to that second blackboard. Both methods
 * share the ctsVersion and stcMinVersion references, so GetData must run before ProcessResult on
 * the same instance. After a reply the reached cts version is saved under a local key that the
 * shorter constructor reads back as its starting version. Outgoing values travel as
 * BlackboardValue records tagged with a type name.
 */
package com.lanraria.fenbevio.jobs;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.ClientProductFeatures;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.BlackboardPair;
import com.lanraria.fenbevio.blackboard.Expirable;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.blackboard.TrackedBlackboardInterface;
import com.lanraria.fenbevio.client.CommandException;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.filesync.SyncTaskState;
import com.lanraria.fenbevio.filesync.TorrentPeerState;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;

import validation.ArgumentChecks;

public class SynchronizeBlackboardCommand extends ClientCommandBase {

	public final static String MethodName = "sendBlackboard";

	/**
	 * Outgoing entry; Type carries the tag from getTypeAsString, or null when the entry has no
	 * value.
	 */
	public class BlackboardValue {
		@SerializedName("expirationTime")
		public DateTime ExpirationTime;
		@SerializedName("key")
		public String Key;
		@SerializedName("type")
		public String Type;
		@SerializedName("value")
		public Object Value;
	}

	/**
	 * Shape of the reply; GetResultType points deserialization at this class so the cast in
	 * ProcessResult holds.
	 */
	private class BlackboardResult extends ClientCommandResult {
		@SerializedName("values")
		public List<BlackboardValueResult> Values;

		@SerializedName("stcVersion")
		public long StcVersion;
	}

	public static class BlackboardValueResult {
		@SerializedName("key")
		public String Key;
		@SerializedName("expirationTime")
		public DateTime ExpirationTime;
		@SerializedName("value")
		public Object Value;
		@SerializedName("type")
		public Class Type;
	}

	private final ILogger Log;

	private BlackboardManagerInterface blackboardManager;
	private String ctsPrefix;
	private Long ctsMinVersion;
	private String stcPrefix;
	/**
	 * Filled by GetData with the next wanted stc version, or -1, and read again in ProcessResult.
	 */
	private Ref<Long> stcMinVersion;
	/**
	 * Written by TryGetChanges in GetData and saved by ProcessResult, so it carries the cts
	 * version across both calls.
	 */
	private Ref<Long> ctsVersion = new Ref<Long>(null);

	/**
	 * Example: prefix "CtS." gives the key "Local.CtS.SynchronizedVersion".
	 */
	private String GetVersionKey() {
		return "Local." + ctsPrefix + "SynchronizedVersion";
	}

	/**
	 * Turns reply entries into pairs for ApplyChanges; a null values list throws here and
	 * ProcessResult catches it.
	 */
	private List<BlackboardPair> convertChangeset(
			List<BlackboardValueResult> values) {
		List<BlackboardPair> res = new ArrayList<>(values.size());
		for (BlackboardValueResult v : values) {
			res.add(new BlackboardPair(v.Key, new Expirable(v.Value,
					v.ExpirationTime)));
		}
		return res;
	}

	public SynchronizeBlackboardCommand(ILoggerFactory loggerFactory,
			BlackboardManagerInterface blackboardManager, String ctsPrefix,
			String stcPrefix) {
		super(MethodName, 1);
		ArgumentChecks.notNull(blackboardManager, "blackboardManager");
		this.blackboardManager = blackboardManager;
		this.ctsPrefix = ctsPrefix;
		// Resumes from the version saved by an earlier ProcessResult; null when none is stored,
		// which leads to a full read.
		this.ctsMinVersion = (Long) this.blackboardManager
				.GetNValue(GetVersionKey());
		this.stcPrefix = stcPrefix;
		stcMinVersion = new Ref<Long>(null);
		Log = loggerFactory.Create("RemoteClient.Jobs.Blackboard");
	}

	public SynchronizeBlackboardCommand(ILoggerFactory factory,
			BlackboardManagerInterface blackboardManager, String ctsPrefix,
			Long ctsMinVersion, String stcPrefix) {
		super(MethodName, 1);
		ArgumentChecks.notNull(blackboardManager, "blackboardManager");
		this.blackboardManager = blackboardManager;
		this.ctsPrefix = ctsPrefix;
		this.ctsMinVersion = ctsMinVersion;
		this.stcPrefix = stcPrefix;
		stcMinVersion = new Ref<Long>(null);
		Log = factory.Create("RemoteClient.Jobs.Blackboard");
	}

	@Override
	public ClientCommandData GetData() {
		Ref<Collection<BlackboardPair>> output = new Ref<Collection<BlackboardPair>>(
				null);
		TrackedBlackboardInterface ctsBlackboard = blackboardManager.GetTracked(ctsPrefix);
		
		Boolean complete;

		Log.Debug("Sync blackboard, pref = {0}, version = {1}",
				this.ctsPrefix, this.ctsMinVersion == null ? null
						: Long.toString(this.ctsMinVersion));

		try {
			// TryGetChanges fills ctsVersion and output through the references.
			if (!ctsBlackboard.TryGetChanges(ctsMinVersion, ctsVersion, output))
				complete = true;
			else
				complete = false;

			// Fall back to a full read when the stored version is behind the requested one
			if (complete && this.ctsMinVersion != null && this.ctsVersion.get() != -1
					&& this.ctsVersion.get() + 1 < this.ctsMinVersion)
				ctsBlackboard.TryGetChanges(null, ctsVersion, output);

			// Final verdict used for logging and pruning: with ctsMinVersion 5 and ctsVersion 7, 8
			// >= 5 makes it a diff; a null ctsMinVersion makes it complete.
			if (this.ctsMinVersion != null
					&& ctsVersion.get() + 1 >= this.ctsMinVersion)
				complete = false;
			else
				complete = true;

			// On roughly one diff read in ten, deletion records older than the requested version
			// are pruned.
			if (!complete && new Random().nextInt(10) == 0) {
				ctsBlackboard.RemoveDeletionChanges(this.ctsMinVersion);
			}
		} catch (BlackboardException e1) {
			Log.Info("Failed to read from blackboard. Exception: " + e1.getMessage());
			// The finally block still closes the tracked blackboard before this null is returned.
			return null;
		} finally {
			ctsBlackboard.Close();
		}

		int outputLength = output.get().size();
		// -1 tells the other side that nothing new was sent.
		long ctsNextVer = outputLength > 0 ? ctsVersion.get() : -1;
		long ctsMinVer = this.ctsMinVersion != null ? this.ctsMinVersion : -1;

		BlackboardInterface stcBlackboard = blackboardManager.Get(stcPrefix);
		try {
			// Example: applied version 12 asks for 13 next; -1 when no version is applied yet.
			stcMinVersion.set(stcBlackboard.TryGetAppliedVersion(stcMinVersion) ? stcMinVersion.get() + 1
					: -1);

			Log.Debug("{0} changes to send ({1}). From {2} to {3}.",
					outputLength, complete ? "complete" : "diff", ctsMinVer,
					ctsNextVer);

			for (BlackboardPair p : output.get()) {
				// Per-entry failures while logging are caught so one bad value does not stop the
				// loop.
				try {
					Log.Debug("{0} = {1}", p.Key, p.Value.toString());
				}
				catch(Exception e) {
					Log.Info(e, "Failed to read blackboard: " + e.getMessage());						
				}
			}
		} finally {
			stcBlackboard.Close();
		}

		// output is a Collection of pairs, so this picks the overload that builds the typed
		// BlackboardValue array.
		return new ClientCommandData(MethodName, convertChangeset(output.get()), ctsNextVer,
				ctsMinVer, stcMinVersion.get());
	}

	@Override
	public Type GetResultType() {
		return new TypeToken<BlackboardResult>() {
		}.getType();
	}

	@Override
	public void ProcessResult(ClientCommandResult rawResult)
			throws CommandException {
		// Marked complete and the cts version saved before the reply is checked, so both stick
		// even if applying the reply fails below.
		isCompleted = true;
		try {
			blackboardManager.Set(GetVersionKey(), ctsVersion.get());
		} catch (BlackboardException e) {
			e.printStackTrace();
		}

		BlackboardResult result = (BlackboardResult) rawResult;
		long toVersion = result.StcVersion;

		long totalChanges = 0;
		// Only for the log: with stcMinVersion 13 and toVersion 20, 21 >= 13 makes it a diff; -1
		// or null on either side counts as complete.
		boolean complete = !(stcMinVersion.get() != null
				&& stcMinVersion.get() != -1 && (toVersion == -1 || 1 + toVersion >= stcMinVersion
					.get()));

		try {
			// -1 from the other side means nothing to apply.
			if (toVersion != -1) {
				final List<BlackboardPair> changedValues = convertChangeset(result.Values);
				totalChanges = changedValues.size();

				BlackboardInterface stcBlackboard = blackboardManager
						.Get(stcPrefix);
				try {
					stcBlackboard.ApplyChanges(toVersion, changedValues);
				} finally {
					stcBlackboard.Close();
				}
			}
		} catch (Exception e) {
			Log.Debug(
					e,
					"Exception during the server blackboard synchronization: {0}",
					e.getMessage());
			return;
		}

		Log.Debug("{0} changes received ({1}).", totalChanges,
				complete ? "complete" : "diff");
	}

	/**
	 * Entries whose value has no known type tag are skipped; any exception while building one
	 * entry is logged and only that entry is dropped.
	 */
	private BlackboardValue[] convertChangeset(
			Collection<BlackboardPair> changes) {
		BlackboardValue item;
		Object obj;
		String type;
		Expirable val;
		List<BlackboardValue> list = new ArrayList<>();
		for (BlackboardPair pair : changes) {
			try {
				item = new BlackboardValue();
				if (((val = pair.Value) != null)
						&& ((obj = val.Value) != null)) {
					type = getTypeAsString(obj);
					if (type == null)
						continue;
					// Keeps the original object after the type check, so Value and Type always
					// describe the same object.
					obj = pair.Value.Value;
				} else {
					type = null;
					obj = null;
				}
				item.Key = pair.Key;
				item.Value = obj;
				item.Type = type;
				item.ExpirationTime = pair.Value.ExpirationTime;
				list.add(item);
			} catch (Exception e) {
				Log.Warn(e, "Failed to transform blackboard value: + " + e.getMessage());
			}
		}
		return list.toArray(new BlackboardValue[list.size()]);
	}

	/**
	 * Maps a value to the tag the other side expects; boxed and primitive arrays share a tag, and
	 * integers are named by width, so Integer gives "int32" and long[] gives "int64[]". A null
	 * result makes the caller drop the entry.
	 */
	private String getTypeAsString(Object obj) {
		if (obj == null)
			return null;

		if (obj instanceof TorrentPeerState)
			return "TorrentPeerState";
		if (obj instanceof SyncTaskState)
			return "MachineSyncTaskState";
		if (obj instanceof FileInfo)
			return "FileInfo";
		if (obj instanceof Boolean)
			return "boolean";
		if (obj instanceof Byte)
			return "byte";
		if (obj instanceof Integer)
			return "int32";
		if (obj instanceof Long)
			return "int64";
		if (obj instanceof Short)
			return "int16";
		if (obj instanceof Float)
			return "float";
		if (obj instanceof Double)
			return "double";
		if (obj instanceof String)
			return "String";
		if (obj instanceof Boolean[] || obj instanceof boolean[])
			return "boolean[]";
		if (obj instanceof Byte[] || obj instanceof byte[])
			return "byte[]";
		if (obj instanceof Integer[] || obj instanceof int[])
			return "int32[]";
		if (obj instanceof Long[] || obj instanceof long[])
			return "int64[]";
		if (obj instanceof Short[] || obj instanceof short[])
			return "int16[]";
		if (obj instanceof Float[] || obj instanceof float[])
			return "float[]";
		if (obj instanceof Double[] || obj instanceof double[])
			return "double[]";
		if (obj instanceof String[])
			return "String[]";
		if (obj instanceof ClientProductFeatures)
			return "ClientProductFeatures";

		Log.Warn(
				"Blackboard: Could not resolve blackboard entry type for Value ({0}). Type: {1}",
				obj, obj.getClass().getName());
		return null;
	}

}
