/*
 * Checks how Main loads skins: a skin package chosen in the preferences supplies the pages' views.
 * A skin that is not installed, or that has the wrong version, is dropped with a toast and the
 * preference is cleared. chooseSkin registers the package and stores its name. launchWithMusic
 * then builds a one-track library, starts the service and launches Main, so the skin is read
 * during that launch.
 */
package callenia.music.mini;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SkinTest extends AppTestCase {
    /** Installs a skin package built from src/test/skins/NAME and chooses it in the settings. */
    private void chooseSkin(String packageName, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (apk != null) {
            // Both source directories point at the built skin file under target, so the skin's
            // resources are loaded from that file. With a null apk nothing is installed, and the
            // stored name points at a package that cannot be found.
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = new File("target/skin-" + apk + ".apk").getAbsolutePath();
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_skin), packageName).apply();
    }

    private Main launchWithMusic() throws Exception {
        track("Album/one.mp3", "One", "Band", 61000);
        setRoot(folder.getRoot());
        startService();
        return launchMain();
    }

    private String storedSkin() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_skin), null);
    }

    @Test
    public void pagesAreBuiltFromTheChosenSkinPackage() throws Exception {
        chooseSkin("callenia.skin.green", "green");
        Main main = launchWithMusic();

        // No toast means the skin loaded without falling back.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("callenia.skin.green", storedSkin());
        MainPagerAdapter pages = (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        ArrayList<View> found = new ArrayList<>();
        pages.getCachedFragment(1).getView().findViewsWithText(found, "Shuffle", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The Shuffle button, found by its content description, carries a solid green
        // ColorDrawable, ARGB 0xFF00FF00, from the green skin.
        assertEquals(0xFF00FF00, ((ColorDrawable) ((ImageButton) found.get(0)).getDrawable()).getColor());
        ListView files = (ListView) pages.getCachedFragment(0).getView().findViewById(android.R.id.list);
        found.clear();
        files.getAdapter().getView(1, null, files).findViewsWithText(found, "Album", View.FIND_VIEWS_WITH_TEXT);
        // Row 1 is the Album folder, and exactly one view in it carries that text.
        assertEquals(1, found.size());
    }

    @Test
    public void aMissingOrOutdatedSkinFallsBackWithAMessage() throws Exception {
        chooseSkin("callenia.skin.gone", null);
        Main main = launchWithMusic();
        assertEquals("Unable to load skin 'callenia.skin.gone'\nResetting to default...", ShadowToast.getTextOfLatestToast());
        // The fallback also removes the stored choice, so the next launch starts from the default
        // skin.
        assertEquals(null, storedSkin());
        assertNotNull(main.findViewById(R.id.pager));

        chooseSkin("callenia.skin.old", "old");
        launchMain();
        // The old skin declares version 0 against engine version 1, and the message names both
        // numbers.
        assertEquals("Skin version mismatch\nSkin: 'callenia.skin.old'\nSkin version: 0\nSkin engine version: 1\nResetting to default...", ShadowToast.getTextOfLatestToast());
        assertEquals(null, storedSkin());
    }
}
