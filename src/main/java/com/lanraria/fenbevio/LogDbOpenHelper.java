package com.lanraria.fenbevio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema version 1 of logs.db. onUpgrade does nothing, so raising the version keeps the existing
 * tables as they are.
 */
public class LogDbOpenHelper extends SQLiteOpenHelper {

    public LogDbOpenHelper(Context context) {
        super(context, "logs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (logid INTEGER PRIMARY KEY AUTOINCREMENT, time [bigint] NOT NULL, type INTEGER NOT NULL, level INTEGER NOT NULL, text TEXT NOT NULL, facility TEXT NOT NULL)");
        // Holds one value per key for each log row; a second insert of the same key for the same
        // row is rejected.
        db.execSQL("CREATE TABLE param (logid INTEGER NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY (logid, key), FOREIGN KEY(logid) REFERENCES log(logid) ON DELETE CASCADE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
