/*
 * Stores past impressions in a SQLite table and answers the capping context's count query from it.
 * The frequency limits ask how many rows for one id have a timestamp at or after the start of a
 * window.
 */
package com.fyber.fairbid;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

/**
 * The past impressions, one row per shown ad, that frequency caps are checked against. Writers and
 * readers lock on the store.
 */
public class ImpressionsStore implements CappingContext {

    public static final String TABLE_NAME = "past_impressions";

    public final SQLiteOpenHelper dbHelper;

    public ImpressionsStore(@Nullable Context context) {
        this.dbHelper = new DbHelper(context);
    }

    @Override
    public synchronized int countImpressions(String idColumn, int id, long sinceSeconds) {
        // Column names cannot be bound as ? parameters, so only the table's three id columns may
        // go into the query text. Any other name throws before the database is opened.
        if (!"placement_id".equals(idColumn) && !"ad_unit_id".equals(idColumn) && !"network_id".equals(idColumn)) {
            throw new IllegalArgumentException("Unknown impressions column " + idColumn);
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Example: network_id, 7 and 6400 count the rows whose network_id is 7 and whose timestamp
        // is 6400 or later; both values are bound as strings.
        return (int) DatabaseUtils.longForQuery(database,
                "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + idColumn + " = ? AND timestamp >= ?",
                new String[]{String.valueOf(id), String.valueOf(sinceSeconds)});
    }

    private static final class DbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "fairbid_impressions.db";
        private static final int DATABASE_VERSION = 1;

        DbHelper(@Nullable Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // timestamp is in seconds
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (placement_id INTEGER, ad_unit_id INTEGER, network_id INTEGER, timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
