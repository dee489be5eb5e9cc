package callenia.music.mini;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import callenia.stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the platform's part for the tests: the user's permission grant, the media store and its scanner,
 * the service the system starts and binds, and the clock. Each test starts from a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected ServiceController<MediaService> serviceController;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its player, play counts and decoded tags in statics; a new app starts without them.
        setStatic(Player.class, "instance", null);
        ((List<?>) getStatic(Player.class, "playlist")).clear();
        setStatic(FileInfoDb.class, "instance", null);
        CodePageConverter.reset();
        ArtworkCache.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** An audio file under the temporary music folder, scanned into the media store and playable. */
    protected File track(String path, String title, String artist, int durationMs) throws IOException {
        return trackWithCover(path, title, artist, durationMs, 0, 0, 0);
    }

    /** Stores the root folder as the setup screen does. */
    protected void setRoot(File root) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_root_folders), root.getPath()).apply();
    }

    /** Creates the playback service and lets activities bind to it. */
    protected MediaService startService() {
        serviceController = Robolectric.buildService(MediaService.class).create();
        MediaService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
        return service;
    }

    /** Hands the commands the app sent with startService to the running service, as the system would. */
    protected void deliverServiceCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceController != null && intent.getAction() != null) {
                serviceController.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    protected Main launchMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        idle(Duration.ofMillis(100));
        return main;
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Draws a second of the activity's frames, which moves animations such as the drawer's. */
    protected static void frames(android.app.Activity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            idle(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Like track(), on album albumId (0: none) whose media-store album art is a PNG of width x height. */
    protected File trackWithCover(String path, String title, String artist, int durationMs, int albumId, int width, int height) throws IOException {
        ContentValues row = new ContentValues();
        if (albumId != 0) {
            File png = new File(folder.getRoot(), ".cover" + albumId + ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            ContentValues art = new ContentValues();
            art.put("album_id", albumId);
            art.put(MediaStore.MediaColumns.DATA, png.getPath());
            app.getContentResolver().insert(android.net.Uri.parse("content://media/external/audio/albumart"), art);
            row.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        }
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.DURATION, durationMs);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /** A touch event of the user's finger, delivered to the view. */
    protected static void touch(android.view.View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(Duration.ofMillis(20));
    }
}
