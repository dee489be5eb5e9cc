/*
 * Keeps a play counter per absolute file path in an SQLite table that holds one row per path.
 * getInstance hands out one shared helper, built on the application context. getCount reads a
 * path's row. incrementCount creates the row at 0 when it is missing and then adds one. Both
 * methods are synchronized on that shared instance, so a read never falls between the insert and
 * the update.
 */
package callenia.music.mini;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * How many times each file, by absolute path, was played to its end.
 */
public class FileInfoDb extends SQLiteOpenHelper {
    private static final String TABLE = "file_info";
    private static FileInfoDb instance;

    private FileInfoDb(Context context) {
        super(context, "file_info.db", null, 1);
    }

    /**
     * The application context is kept so that the shared helper does not hold the caller's
     * activity.
     */
    public static synchronized FileInfoDb getInstance(Context context) {
        if (instance == null) {
            instance = new FileInfoDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because path is the primary key, a second insert for the same path conflicts, and
        // incrementCount relies on that.
        db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, play_count INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 0 for a file never counted.
     */
    public synchronized int getCount(String path) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"play_count"}, "path = ?",
                new String[]{path}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * A new path's row is inserted at 0 and then raised to 1. For a path already counted, the
     * insert is ignored and the update adds one, so 3 becomes 4.
     */
    public synchronized void incrementCount(String path) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("play_count", 0);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.execSQL("UPDATE " + TABLE + " SET play_count = play_count + 1 WHERE path = ?", new Object[]{path});
    }
}
