/*
 * Keeps the queue of status events in a SQLite table so it survives restarts. The constructor
 * reloads the stored rows into the inherited list in sid order, OnAdded writes each new event as a
 * row, and OnRemoved deletes as many of the oldest rows as events were removed. Both callbacks
 * lock the list object and run inside a database transaction. close wipes the table when the
 * preferences hold no guid, then closes the helper.
 */
package com.lanraria.fenbevio.client;

import events.StatusEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanraria.fenbevio.StatusDbOpenHelper;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;

import java.util.List;

import org.joda.time.DateTime;

public class SessionEventStorage extends ClientStorageBase<StatusEvent> {

	private static ILogger Log = LoggerFactory.RemoteClient.Create("SessionEventStorage");
	private final SQLiteDatabase readableDb;
	private final SQLiteDatabase writableDb;
	private final SQLiteOpenHelper helper;
	private Context context;
	
	public SessionEventStorage(Context context, int maxQueueCount)
	{
		super(maxQueueCount);
		this.context = context;
		SQLiteOpenHelper helper = new StatusDbOpenHelper(context);
		this.helper = helper;
		this.writableDb = helper.getWritableDatabase();
		this.readableDb = helper.getReadableDatabase();
		this.LoadSessionEvents();
	}
	
	private void LoadSessionEvents()
	{
		
		try
		{
			// Columns are read by position: 1 is type, 2 is time, 3 is source; sid only sets the
			// order.
			Cursor cursor = this.readableDb.query("status", new String[] {"sid","type", "time","source"}, null, null, null, null, "sid ASC");
			try
			{
				if (cursor.moveToFirst())
				{
					do
					{
						StatusEvent item = new StatusEvent(StatusEvent.StatusEventType.fromValue(cursor.getInt(1)), cursor.getString(3));
						item.setTime(new DateTime(cursor.getLong(2)));
						this.list.addLast(item);
					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
			return;
		}
		catch (Throwable ex)
		{
			// Any failure is logged and swallowed, so the list keeps whatever rows were loaded
			// before it.
			Log.Warn(ex, "Exception load session events: {0}", new Object[] {ex.getMessage()});
			return;	
		}
	}
	
	
	
	@Override
	public void OnRemoved(List<StatusEvent> itemsRemoved) {
		synchronized (list) {
            this.writableDb.beginTransaction();
            try {
                try {
                    // Finds the sid of the n-th oldest row, where n is the number of removed
                    // items; for example, 3 removed items with stored sids 5, 6, 7 and 8 give
                    // OFFSET 2 and sid 7.
                    Cursor cursor = this.writableDb.rawQuery("SELECT sid FROM status ORDER BY sid ASC LIMIT 1 OFFSET ?", new String[]{Integer.toString(itemsRemoved.size() - 1)});
                    long maxSid = cursor.moveToFirst() ? cursor.getLong(0) : (long)0;
                    cursor.close();
                    // Deletes every row up to and including that sid, so the removed items must be
                    // the oldest stored ones.
                    int count = this.writableDb.delete("status", "sid <= ?", new String[]{Long.toString(maxSid)});
                    
                    Log.Debug("Deleted " + count + " status rows");
                    this.writableDb.setTransactionSuccessful();
                } catch (Exception ex) {
                    // On failure setTransactionSuccessful is skipped, so endTransaction rolls the
                    // delete back.
                    Log.Error("Failed to delete sent messages" + ex.getMessage(), ex);
                }
            }
            finally {
                this.writableDb.endTransaction();
            }
        }
	}

	public void close()
	{
		// Stored events are discarded only when the private preferences hold no "guid" entry.
		if (!this.context.getSharedPreferences("FenbeVio", Context.MODE_PRIVATE).contains("guid"))
		{
			this.writableDb.delete("status", null, null);
		}
		this.helper.close();
	}
	
	@Override
	public void OnAdded(final StatusEvent item) {
		synchronized (this.list) {
            this.writableDb.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("type", item.getType().getValue());
                values.put("source", item.getSource());
                values.put("time", item.getTime().getMillis());
                this.writableDb.insert("status", null, values);
                this.writableDb.setTransactionSuccessful();
            }
            finally {
                this.writableDb.endTransaction();
            }
		}
	}
	
	

}
