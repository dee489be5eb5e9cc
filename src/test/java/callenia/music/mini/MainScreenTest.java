package callenia.music.mini;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {
    @Test
    public void opensOnThePlayerWithTheRootFolderOnTheFilesPage() throws Exception {
        track("Album/one.mp3", "One", "Band", 61000);
        track("two.mp3", "Two", "Band", 1000);
        setRoot(folder.getRoot());
        startService();

        Main main = launchMain();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ListView files = (ListView) ((MainPagerAdapter) pager.getAdapter()).getCachedFragment(0).getView().findViewById(android.R.id.list);
        // the search row, then folders first, then the audio files
        assertEquals("Album", ((TextView) files.getAdapter().getView(1, null, files).findViewById(R.id.filename)).getText().toString());
        assertEquals("two.mp3", ((TextView) files.getAdapter().getView(2, null, files).findViewById(R.id.filename)).getText().toString());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void drawerMenuWithHintThenBackClosesItGoesUpAndAsksOnceBeforeLeaving() throws Exception {
        track("Album/one.mp3", "One", "Band", 61000);
        setRoot(folder.getRoot());
        startService();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("callenia.music.sleep", "callenia.music.sleep.Timer"));

        Main main = launchMain();
        frames(main);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        List<String> menu = new ArrayList<>();
        collectTexts(main.findViewById(R.id.menu), menu);
        assertEquals(Arrays.asList("Equalizer", "Sleep timer", "Settings", "Feedback",
                "Swipe from the left edge of the screen, or press Menu, to open this menu.", "Don't show again"), menu);
        ((CheckBox) main.findViewById(android.R.id.checkbox)).setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DRAWER_KNOWN", false));

        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(0, false);
        View filesPage = ((MainPagerAdapter) pager.getAdapter()).getCachedFragment(0).getView();
        ListView files = (ListView) filesPage.findViewById(android.R.id.list);
        files.performItemClick(null, 1, 0);
        TextView path = (TextView) filesPage.findViewById(R.id.path);
        assertEquals("Album", path.getText().toString());
        main.onBackPressed();
        assertEquals("", path.getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertEquals(app.getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", path.getText().toString());
    }

    @Test
    public void theRefusedLicenceFinishesMainAndStartsItAgain() throws Exception {
        setRoot(folder.getRoot());
        startService();
        Main main = launchMain();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(next.filterEquals(main.getIntent()));
    }
}
