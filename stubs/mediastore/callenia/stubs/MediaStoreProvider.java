package callenia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the platform's media store (authority "media"), which Robolectric does not have.
 * Audio rows live in an in-memory SQLite table with the MediaStore.Audio.Media columns the app
 * reads; a row is added by insert, as the device's media scanner would. Album art is a second
 * table mapping an album id to the path of its image file, which openFile serves.
 *
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 *
 * content://media/external/audio/media       query, insert
 * content://media/external/audio/media/#     query of one row
 * content://media/external/audio/albumart    insert (album_id, _data)
 * content://media/external/audio/albumart/#  openFile of the album's art
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    public static final Uri AUDIO_URI = Uri.parse("content://media/external/audio/media");
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static final String AUDIO = "audio";
    private static final String ALBUM_ART = "album_art";
    private static final int AUDIO_ALL = 1;
    private static final int AUDIO_ONE = 2;
    private static final int ART_ALL = 3;
    private static final int ART_ONE = 4;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "external/audio/media", AUDIO_ALL);
        matcher.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ONE);
        matcher.addURI(AUTHORITY, "external/audio/albumart", ART_ALL);
        matcher.addURI(AUTHORITY, "external/audio/albumart/#", ART_ONE);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // no name: the database lives in memory for as long as the provider
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + AUDIO + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER)");
            db.execSQL("CREATE TABLE " + ALBUM_ART + " (album_id INTEGER PRIMARY KEY, _data TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case AUDIO_ALL:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ONE:
                return "vnd.android.cursor.item/audio";
            case ART_ONE:
                return "image/*";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (matcher.match(uri)) {
            case AUDIO_ALL:
                builder.setTables(AUDIO);
                break;
            case AUDIO_ONE:
                builder.setTables(AUDIO);
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (matcher.match(uri)) {
            case AUDIO_ALL:
                id = helper.getWritableDatabase().insertOrThrow(AUDIO, null, values);
                break;
            case ART_ALL:
                // album_id is the table's row id, so the insert gives it back
                id = helper.getWritableDatabase().insertWithOnConflict(ALBUM_ART, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating any URI throws in this stub, unlike the platform's media store, which updates
        // matching rows and returns their count; tests must insert rows in their final form.
        throw new UnsupportedOperationException("The media store stand-in does not update rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting throws here, unlike the platform's media store, which removes matching rows and
        // returns their count; rows stay until the in-memory database goes with the provider.
        throw new UnsupportedOperationException("The media store stand-in does not delete rows");
    }

    /**
     * Serves the art file recorded for the album id; like the platform, an album without art
     * throws FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != ART_ONE) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = null;
        Cursor cursor = helper.getReadableDatabase().query(ALBUM_ART, new String[]{"_data"}, "album_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
