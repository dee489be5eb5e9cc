package callenia.music.mini;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import callenia.music.mini.browse.FileTypes;
import callenia.stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone does, inside Robolectric: mvn -B -q test -Dtest=Start -Dfolder=/path/to/music
 * The user allows both permissions; a folder given on the command line is scanned into the media store and
 * stored as the root folder the way the setup screen stores it. Prints the texts each screen shows and saves
 * a screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before launch, so no request dialog interrupts the screens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Media store queries under the "media" authority go to the stub provider that scan fills.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // Binding to MediaService hands back this instance's binder, so Main talks to the service
        // created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
        // With no folder given, nothing is stored and Main is expected to show the setup screen.
        String folder = System.getProperty("folder", "");
        if (!folder.isEmpty()) {
            // Made absolute so the stored root does not depend on the directory mvn runs in.
            File root = new File(folder).getAbsoluteFile();
            scan(root);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.pref_root_folders), root.getPath()).apply();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        frames(main);
        // The drawer opens with its hint on the first start; Back closes it, as the user would.
        main.onBackPressed();
        frames(main);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // No pager means Main is still on the setup screen. Only that screen is saved.
        if (pager == null) {
            show(main, main.getWindow().getDecorView(), "setup");
            return;
        }
        String[] names = {"files", "player", "playlist"};
        for (int page = 0; page < names.length; page++) {
            pager.setCurrentItem(page, false);
            // Idling lets the page's fragment build its view before it is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Fragment fragment = ((MainPagerAdapter) pager.getAdapter()).getCachedFragment(page);
            show(main, fragment.getView(), names[page]);
        }
    }

    /** Runs a second of the screen's frames, which move the drawer. */
    private static void frames(Main main) {
        // A 1×1 target is enough because the drawing only drives the frames and its pixels are
        // discarded.
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // 60 frames of 16 ms come to 0.96 s.
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(new android.graphics.Canvas(frame));
        }
    }

    /** Plays the device's media scanner: every audio file under the folder gets a media store row. */
    private static void scan(File dir) {
        File[] files = dir.listFiles();
        // ListFiles gives null for a path that is not a readable directory. That folder is
        // skipped.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else if (FileTypes.isAudioFile(f)) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Audio.Media.DATA, f.getPath());
                // The title drops only the last extension, so "song.live.mp3" becomes "song.live".
                row.put(MediaStore.Audio.Media.TITLE, f.getName().replaceFirst("\\.[^.]*$", ""));
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            }
        }
    }

    private static void show(Main main, View view, String name) throws Exception {
        System.out.println("== " + name);
        printTexts(view);
        View decor = main.getWindow().getDecorView();
        // Sized to the laid-out window. Bitmap.createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + png + ")");
    }

    private static void printTexts(View view) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
