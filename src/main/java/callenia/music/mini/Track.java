/*
 * A playlist entry keyed by file path, whose tags are loaded lazily from the MediaStore.
 * ensureLoaded queries the audio table by path once, then trims and transliterates title, album
 * and artist and reads the play count from FileInfoDb. markStale makes the next ensureLoaded query
 * again. When a tag is null, the getters fill it from the path: the file name without its
 * extension becomes the title, the parent folder the album and the folder above that the artist.
 * Album art is read through ArtworkCache, keyed by album id.
 */
package callenia.music.mini;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;

public class Track {
    /**
     * Columns read by loadFromMediaStore; DATA is also the column matched against the path.
     */
    private static final String[] PROJECTION = {MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private final String path;
    private String title;
    private String album;
    private String artist;
    private int albumId;
    private int duration;
    private int playCount;
    /**
     * Set only when the query returns a cursor, so a null cursor lets the next ensureLoaded retry.
     */
    private boolean loaded = false;

    public Track(String path) {
        this.path = path;
    }

    private void loadFromMediaStore(Context context) {
        ContentResolver res = context.getContentResolver();
        Cursor cursor = res.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, MediaStore.Audio.Media.DATA + "=?",
                new String[]{path}, null);
        if (cursor != null) {
            // If no row matches, the tags stay as they were, but the play count is still read and
            // the track is marked loaded.
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                if (title != null) {
                    title =  title.trim();
                }
                if(album != null) {
                    album =  album.trim();
                }
                if (artist != null) {
                    artist =  artist.trim();
                }
                // init runs before transliterating and is called again on every load.
                CodePageConverter.init(context);
                title =  CodePageConverter.transliterate(title);
                album =  CodePageConverter.transliterate(album);
                artist =  CodePageConverter.transliterate(artist);

            }
            cursor.close();
            playCount = FileInfoDb.getInstance(context).getCount(path);
            loaded = true;
        }
    }

    private void parseFileName() {
        // For "/sdcard/Music/Artist/Album/song.mp3", this gives the title "song", the album
        // "Album" and the artist "Artist".
        String[] parts = path.split(File.separator);
        if (title == null) {
            title = parts.length > 0 ? parts[parts.length - 1] : "unknown";
            // Only the last extension is cut, so "a.b.mp3" becomes "a.b"; a name without a dot is
            // kept whole.
            int i = title.lastIndexOf('.');
            if (i >= 0) {
                title = title.substring(0, i);
            }
        }
        if (album == null) {
            // A bare "song.mp3" has one part, so the album and the artist both become "unknown".
            album = parts.length > 1 ? parts[parts.length - 2] : "unknown";
        }
        if (artist == null) {
            artist = parts.length > 2 ? parts[parts.length - 3] : "unknown";
        }
    }

    public void markStale() {
        // Existing tags stay until the next ensureLoaded, which overwrites them only if the query
        // finds a row.
        loaded = false;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Synchronized on the track, so two threads cannot run the query for it at the same time.
     */
    public synchronized void ensureLoaded(Context context) {
        if (!loaded) {
            loadFromMediaStore(context);
        }
    }


    public String getPath() {
        return path;
    }

    public TrackCover loadAlbumArt(Context context) {
        try {
            Bitmap cached = ArtworkCache.get(albumId);
            if (cached != null) {
                return new TrackCover(this, cached);
            }
            Uri artUri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
            // openFileDescriptor throws FileNotFoundException when the album has no art; the catch
            // below turns that into null.
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(artUri, "r");
            if (parcelFileDescriptor != null) {
                Bitmap art = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                ArtworkCache.put(albumId, art);
                parcelFileDescriptor.close();
                return new TrackCover(this, art);
            }

        } catch (Exception e) {
        }
        // Null whenever no art could be opened or any step failed.
        return null;
    }

    public String getTitle() {
        // parseFileName fills only the fields that are null, so one call can supply all the
        // missing tags.
        if (title == null) {
            parseFileName();
        }
        return title;
    }

    public String getAlbum() {
        if (album == null) {
            parseFileName();
        }
        return album;
    }

    public String getArtist() {
        if (artist == null) {
            parseFileName();
        }
        return artist;
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    /**
     * Returns the track title
     */
    public String toString() {
        return getTitle();
    }
}
