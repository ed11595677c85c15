/*
 * Stores timestamped samples for a fixed set of named streams in one SQLite table and reads them
 * back as typed values. The constructor opens the database through DbOpenHelper and loads six
 * definitions into a map keyed by stream name. AddData finds a stream's definition, converts the
 * sample value according to the stream's value type, inserts a row, and then fires SampleAdded.
 * GetData and ClearData select or delete rows by the definition's Idx and by timestamp. Every
 * database access locks the definition map, which serves as the shared lock, and close shuts the
 * database, so it must be the last call.
 */
package com.lanraria.fenbevio.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import functional.Notifier1;

public class StatisticManager {
	/**
	 * The table has the columns Idx, TimeStamp and Value, with one row per sample.
	 */
	private static final String ms_DataTableName = "tblStatsData";

	/**
	 * Keyed by stream name, and also the lock object for all database access;
	 * LoadStreamDefinitions assigns it in the constructor before any method can lock it.
	 */
	private Map<String, StreamDefinition> mk_StreamDefinitions;
	private final SQLiteDatabase writableDb;
	private final Context context;

	/**
	 * Fired once per public AddData call, with this manager as its argument.
	 */
	public final Notifier1<StatisticManager> SampleAdded = new Notifier1<StatisticManager>();

	public StatisticManager(Context context)
	{
		// The first open runs DbOpenHelper.onCreate, which builds the table; LoadStreamDefinitions
		// must follow before any synchronized method runs.
		writableDb = new DbOpenHelper(context).getWritableDatabase();
		LoadStreamDefinitions();
		
		this.context = context;
	}

	public void AddData(String streamName, StatisticSample sample) {

		synchronized (mk_StreamDefinitions) {
			StreamDefinition streamDefinition = mk_StreamDefinitions.get(streamName);
			if (streamDefinition == null)
				throw new IllegalArgumentException("streamName - Unknown stream name.");
			
			AddData(streamDefinition, sample);
		}
		
		// Fired after the lock is released, so listeners do not run while other threads wait on
		// the map.
		SampleAdded.fire(this);
	}

	public void AddData(String streamName, Collection<StatisticSample> samples) {

		synchronized (mk_StreamDefinitions) {
			StreamDefinition sd = mk_StreamDefinitions.get(streamName);
			if (sd == null)
				throw new IllegalArgumentException("streamName - Unknown stream name.");

			// Each sample is inserted separately; if one throws, for example on a wrong value
			// class, the earlier rows stay stored and no event fires.
			for(StatisticSample sample : samples)
				AddData(sd, sample);
		}
		
		// Fires once for the whole collection, even when it is empty.
		SampleAdded.fire(this);
	}

	private void AddData(StreamDefinition streamDefinition, StatisticSample sample) {
		
		if (streamDefinition == null)
			throw new IllegalArgumentException("streamName - Unknown stream name.");

		// Java locks are reentrant, so taking the lock again inside the public AddData overloads
		// does not block.
		synchronized (mk_StreamDefinitions) {
			ContentValues cv = new ContentValues();
			cv.put("idx", streamDefinition.Idx);
			// Stored as epoch milliseconds, which GetStreamData turns back into a DateTime.
			cv.put("TimeStamp", sample.TimeStamp.getMillis());

			// The cast must match the stream's type; for example, a Long value on an Int32 stream
			// throws ClassCastException before anything is inserted.
			switch (streamDefinition.ValueType) {
				case Boolean:
					// Android stores a Boolean as 1 or 0, which GetStreamData reads back with
					// getInt(1) != 0.
					cv.put("Value", (Boolean)(sample.Value));
					break;
				case Float:
					cv.put("Value", (Float)(sample.Value));
					break;
				case Double:
					cv.put("Value", (Double)(sample.Value));
					break;
				case Int32:
					cv.put("Value", (Integer)(sample.Value));
					break;
				case Int64:
					cv.put("Value", (Long)(sample.Value));
					break;
				default:
					throw new IllegalArgumentException("streamDefinition - unsupported value type");
			}
	
			writableDb.insert(ms_DataTableName, null, cv);
		}
	}

	/**
	 * Runs one query per definition and returns only streams with at least one sample; the order
	 * follows the hashtable's iteration, not the Idx values.
	 */
	public StreamData[] GetData()
	{
		synchronized (mk_StreamDefinitions) {
			List<StreamData> data = new ArrayList<StreamData>();
	
			for (StreamDefinition sd : mk_StreamDefinitions.values()) {
				StreamData streamData = GetStreamData(sd);
				if (streamData.Data.length > 0)
					data.add(streamData);
			}
	
			StreamData[] result = new StreamData[data.size()];
			data.toArray(result);
			
			return result;
			
		}
	}

	private StreamData GetStreamData(StreamDefinition streamDefinition) {
		List<StatisticSample> data = new ArrayList<StatisticSample>();

		synchronized (mk_StreamDefinitions) {
			// Rows of one stream come back in ascending time order, so samples are oldest first.
			Cursor cursor = writableDb.rawQuery("SELECT TimeStamp, Value FROM " + ms_DataTableName + " WHERE Idx = ? ORDER BY TimeStamp ASC", new String[] { Long.toString(streamDefinition.Idx) });
			try {
				if (cursor.moveToFirst()) {
					do {

						StatisticSample sample;

						switch (streamDefinition.ValueType) {
							case Boolean:
								sample = new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getInt(1) != 0);
								break;
							case Float:
								sample = new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getFloat(1));
								break;
							case Double:
								sample = new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getDouble(1));
								break;
							case Int32:
								sample = new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getInt(1));
								break;
							case Int64:
								sample = new StatisticSample(new DateTime(cursor.getLong(0)), cursor.getLong(1));
								break;
							default:
								// In a do-while loop, continue jumps to the moveToNext test, so
								// the row is skipped rather than added.
								continue;
						}

						data.add(sample);
					} while (cursor.moveToNext());
				}
			}
			finally {
				// The cursor is closed even when a read throws.
				cursor.close();
			}
		}

		StatisticSample[] samples = new StatisticSample[data.size()];
		data.toArray(samples);
		
		return new StreamData(streamDefinition, samples);
	}

	/**
	 * Unlike GetData(), this returns the stream even when it has no samples, with an empty Data
	 * array.
	 */
	public StreamData GetData(String streamName) {
		StreamDefinition streamDefinition = this.GetDefinition(streamName);

		if (streamDefinition == null)
			throw new IllegalArgumentException("streamName - Unknown stream name.");

		return GetStreamData(streamDefinition);
	}

	public void ClearData()
	{
		// With both arguments null the filter stays empty, so delete removes every row of every
		// stream.
		ClearData((StreamDefinition) null, (DateTime) null);
	}

	public void ClearData(DateTime toTimeStamp) {
		ClearData((StreamDefinition) null, toTimeStamp);
	}

	public void ClearData(String streamName) {
		ClearData(streamName, null);
	}

	public void ClearData(String streamName, DateTime toTimeStamp) {
		StreamDefinition streamDefinition = this.GetDefinition(streamName);

		if (streamDefinition == null)
			throw new IllegalArgumentException("streamName - Unknown stream name.");

		ClearData(streamDefinition, toTimeStamp);
	}

	/**
	 * The values are appended as literals, not bound; for example, Idx 3 with a timestamp of 1000
	 * ms gives "Idx = 3 AND  TimeStamp <= 1000", and a sample exactly at the timestamp is deleted.
	 */
	public void ClearData(StreamDefinition streamDefinition, DateTime toTimeStamp) {
		StringBuilder sqlFilter = new StringBuilder();

		if (streamDefinition != null || toTimeStamp != null) {
			if (streamDefinition != null) {
				sqlFilter.append("Idx = ");
				sqlFilter.append(streamDefinition.Idx);
			}

			if (toTimeStamp != null) {
				if (streamDefinition != null)
					sqlFilter.append(" AND ");

				sqlFilter.append(" TimeStamp <= ");
				sqlFilter.append(toTimeStamp.getMillis());
			}
		}

		synchronized (mk_StreamDefinitions) {
			writableDb.delete(ms_DataTableName, sqlFilter.toString(), null);
		}
	}

	public void close()
	{
		// The guid check happens at close time, so data stays while the manager is open, whatever
		// the preference holds.
		if (!context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).contains("guid"))
		{
			// Without a stored guid all recorded data is deleted.
			writableDb.delete(ms_DataTableName, null, null);
		}
		// After this, any method that touches writableDb fails.
		writableDb.close();
	}

	/**
	 * @return true when <paramref name="streamName"/> was already declared, otherwise false.
	 */
	public Boolean ContainsDefinition(String streamName) {
		synchronized (mk_StreamDefinitions) {
			return mk_StreamDefinitions.containsKey(streamName);
		}
	}

	public StreamDefinition GetDefinition(String streamName)
	{
		synchronized (mk_StreamDefinitions) {
			return mk_StreamDefinitions.get(streamName);
		}
	}

	public Collection<StreamDefinition> GetDefinitions()
	{
		synchronized (mk_StreamDefinitions) {
			// Returns the hashtable's live view, not a copy; the lock covers only obtaining the
			// view, not iterating over it.
			return mk_StreamDefinitions.values();
		}
	}

	/**
	 * Idx values 1 to 6 are what rows store in the Idx column, so changing an Idx separates a
	 * stream from its stored rows. No Sales stream is defined, so AddData with that name throws.
	 */
	private void LoadStreamDefinitions() {
		// The map is new, so the clear below finds nothing to remove.
		mk_StreamDefinitions = new Hashtable<String, StreamDefinition>();

		synchronized (mk_StreamDefinitions) {
			mk_StreamDefinitions.clear();

			StreamDefinition definition;

			definition = new StreamDefinition(1, StatisticStreamNames.GetAppRunning("LanraRia"), StatisticValueType.Boolean);
			mk_StreamDefinitions.put(definition.Name, definition);
			
			definition = new StreamDefinition(2, StatisticStreamNames.GetAppUsage("LanraRia"), StatisticValueType.Boolean);
			mk_StreamDefinitions.put(definition.Name, definition);
			
			definition = new StreamDefinition(3, StatisticStreamNames.GetAppNavigations("LanraRia"), StatisticValueType.Int32);
			mk_StreamDefinitions.put(definition.Name, definition);

			definition = new StreamDefinition(4, StatisticStreamNames.GetAppSessions("LanraRia"), StatisticValueType.Int32);
			mk_StreamDefinitions.put(definition.Name, definition);
			
			definition = new StreamDefinition(5, StatisticStreamNames.SystemRunning, StatisticValueType.Boolean);
			mk_StreamDefinitions.put(definition.Name, definition);

			definition = new StreamDefinition(6, StatisticStreamNames.GetAppCrashes("LanraRia"), StatisticValueType.Int32);
			mk_StreamDefinitions.put(definition.Name, definition);
		}
	}
	public class DbOpenHelper extends SQLiteOpenHelper
	{
		public DbOpenHelper(Context context) {
			super(context, "statistic.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// BLOB affinity keeps each value in the storage class it was inserted with, so one
			// column holds the integers and reals of every stream.
			db.execSQL("CREATE TABLE " + ms_DataTableName + " (Idx INTEGER, TimeStamp INTEGER NOT NULL, Value BLOB NOT NULL)");
		}

		/**
		 * The schema is at version 1 and has no upgrade steps.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
