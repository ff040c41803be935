/*
 * Keeps downloaded game files in a SQLite table keyed by url, with each file's mime type, encoding
 * and raw bytes. copyDBIfNeeded copies a database file shipped in the assets, but only when no
 * database file exists yet. getCacheEntry reads one row back into a CacheEntry. insertCacheEntry
 * drains a stream into memory and writes or replaces the row for its url.
 */
package com.drametor.luckystreak;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// the asset cache: game files by url, in SQLite
public class CacheReaderDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "CacheReaderDbHelper";
    private static final String DATABASE_NAME = "cache.db";
    private static final int DATABASE_VERSION = 1;

    public CacheReaderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so there is one row per url; insertCacheEntry relies on this to
        // replace a row rather than add a second one.
        db.execSQL("CREATE TABLE cache (url TEXT PRIMARY KEY, mime_type TEXT, encoding TEXT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CacheEntry getCacheEntry(String url) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT mime_type, encoding, data FROM cache WHERE url = ?", new String[] { url });
        try {
            // When no row has that url the caller gets null, not an empty entry.
            if (!cursor.moveToFirst()) {
                return null;
            }
            CacheEntry entry = new CacheEntry();
            entry.mimeType = cursor.getString(0);
            entry.encoding = cursor.getString(1);
            entry.data = cursor.getBlob(2);
            return entry;
        } finally {
            cursor.close();
        }
    }

    public void insertCacheEntry(String url, String mimeType, String encoding, InputStream in) throws IOException {
        // The whole stream is buffered in memory before the row is written, since the blob column
        // takes a single byte array.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        copy(in, data);
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("mime_type", mimeType);
        values.put("encoding", encoding);
        values.put("data", data.toByteArray());
        // CONFLICT_REPLACE makes a url that is already present overwrite its row instead of
        // failing on the primary key.
        getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // a cache database shipped in the app's assets seeds the cache on the first start
    public static void copyDBIfNeeded(Context context) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        // An existing database, even an empty one, is never overwritten, so the asset copy happens
        // at most once per install.
        if (dbFile.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(DATABASE_NAME)) {
            // The path from getDatabasePath may point into a directory that does not exist yet on
            // a first start.
            dbFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(dbFile)) {
                copy(in, out);
            }
        } catch (IOException e) {
            // A missing asset only logs here; the helper then builds an empty table through
            // onCreate when the database is first opened.
            Log.d(TAG, "no cache database in the assets: " + e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream, and n may be smaller than the buffer, so only the
        // first n bytes are written.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
