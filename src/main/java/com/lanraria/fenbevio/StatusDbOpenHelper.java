/*
 * Opens the app-private SQLite file status.db at schema version 1. On first open it creates a
 * status table of timestamped, typed entries with an optional source.
 */
package com.lanraria.fenbevio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatusDbOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "status.db";
    private static final int DATABASE_VERSION = 1;

    public StatusDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Création des table internes
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Création des tables de statut
        db.execSQL("CREATE TABLE status (sid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "time  [bigint] NOT NULL, " +
                "type INTEGER NOT NULL, " +
                "source TEXT" +
                ")");
    }


    /**
     * Does nothing, so raising DATABASE_VERSION leaves an existing status table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Pas de mise à jour pour le moment
    }

}
