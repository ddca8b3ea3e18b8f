/*
 * Reads the SQLite library version by opening a temporary in-memory database, running select
 * sqlite_version(), closing the cursor and database, and returning the text. Both public methods
 * run the same code through Android's SQLiteDatabase, so they return the same string.
 */
package com.norbera.common.Utils;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlVersionHelper {

    private SqlVersionHelper() {
    }

    /**
     * getColumnIndex can return -1, which lint reports; the column alias is set in the query
     * itself.
     */
    @SuppressLint("Range")
    public static String deviceVersion() {
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);

        String sql = "select sqlite_version() AS sqlite_version";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);

        String sqlite_version = "";

        // The query yields one row, so the loop appends a single value, and the method returns an
        // empty string if no row comes back.
        while (cursor.moveToNext()) {
            String temp = cursor.getString(cursor.getColumnIndex("sqlite_version"));
            sqlite_version += temp;
        }

        cursor.close();
        sqLiteDatabase.close();

        return sqlite_version;
    }

    @SuppressLint("Range")
    public static String jniVersion() {
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null);

        String sql = "select sqlite_version() AS sqlite_version";
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);

        String sqlite_version = "";

        while (cursor.moveToNext()) {
            String temp = cursor.getString(cursor.getColumnIndex("sqlite_version"));
            sqlite_version += temp;
        }

        cursor.close();
        sqLiteDatabase.close();

        return sqlite_version;
    }

}
