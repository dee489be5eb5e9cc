package callenia.music.mini;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTestCase {
    private File b;
    private Main main;
    private ListView files;
    private Player player;

    @Before
    public void setUpFiles() throws Exception {
        track("A/Rock/x.mp3", "X", "Band", 1000);
        b = track("A/b.mp3", "B", "Band", 1000);
        track("A/.hidden.mp3", "Hidden", "Band", 1000);
        new File(folder.getRoot(), "A/notes.txt").createNewFile();
        track("B/Rock/y.mp3", "Y", "Band", 1000);
        track("B/a.mp3", "A", "Band", 1000);
        try (FileWriter w = new FileWriter(new File(folder.getRoot(), "B/mix.m3u"))) {
            w.write("#EXTM3U\na.mp3\n" + b.getPath() + "\nmissing.mp3\n../A/notes.txt\n");
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_root_folders),
                new File(folder.getRoot(), "A") + "\n" + new File(folder.getRoot(), "B")).apply();
        startService();
        player = Player.getInstance(app);
    }

    private void open(Main launched) {
        main = launched;
        files = (ListView) ((MainPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getAdapter())
                .getCachedFragment(0).getView().findViewById(android.R.id.list);
    }

    private View row(String name) {
        return files.getAdapter().getView(position(name), null, files);
    }

    private int position(String name) {
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (java.util.Objects.equals(name, files.getAdapter().getItem(i).toString())) return i;
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void click(String name) {
        int p = position(name);
        files.performItemClick(row(name), p, p);
        idle(java.time.Duration.ofMillis(500));
    }

    private void longPress(String name) {
        int p = position(name);
        files.getOnItemLongClickListener().onItemLongClick(files, row(name), p, p);
        idle(java.time.Duration.ofMillis(500));
    }

    private void press(int button) {
        main.findViewById(button).performClick();
        idle(java.time.Duration.ofMillis(500));
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.filename)).getText().toString());
        }
        return names;
    }

    private List<String> playlist() {
        List<String> titles = new ArrayList<>();
        for (Track t : player.getPlaylist()) titles.add(t.getTitle());
        return titles;
    }

    @Test
    public void rootsMergeIntoOneTreeThatOpensAndGoesUp() {
        ActivityController<Main> first = Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        open(first.get());
        assertEquals(Arrays.asList("", "Rock", "mix.m3u", "a.mp3", "b.mp3"), rows());

        click("Rock");
        assertEquals("Rock", ((TextView) main.findViewById(R.id.path)).getText().toString());
        assertEquals(Arrays.asList("", "..", "x.mp3", "y.mp3"), rows());

        // Main restarts in the folder it was left in
        first.pause().stop().destroy();
        open(launchMain());
        assertEquals("Rock", ((TextView) main.findViewById(R.id.path)).getText().toString());
        assertEquals(Arrays.asList("", "..", "x.mp3", "y.mp3"), rows());

        click("..");
        assertEquals("", ((TextView) main.findViewById(R.id.path)).getText().toString());
        assertEquals(Arrays.asList("", "Rock", "mix.m3u", "a.mp3", "b.mp3"), rows());
    }

    @Test
    public void searchFiltersTheRows() throws Exception {
        open(launchMain());
        click(null);
        TextView search = (TextView) main.findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("M3");
        for (int i = 0; i < 500 && files.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            idle(java.time.Duration.ofMillis(10));
        }
        assertEquals(Arrays.asList("mix.m3u"), rows());
    }

    @Test
    public void selectedRowsAreAddedInsertedOrPlayed() {
        open(launchMain());
        click("b.mp3");
        assertEquals(View.VISIBLE, main.findViewById(R.id.actions).getVisibility());
        assertEquals(R.drawable.btn_check_on, shadowOf(((ImageView) row("b.mp3").findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
        press(R.id.btn_file_add);
        assertEquals("1 track added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("B"), playlist());

        press(R.id.btn_select_all);
        press(R.id.btn_select_all);
        assertEquals(R.drawable.btn_check_off, shadowOf(((ImageView) row("b.mp3").findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
        press(R.id.btn_select_all);
        press(R.id.btn_file_play);
        assertEquals("6 tracks added", ShadowToast.getTextOfLatestToast());
        // the folder's tracks, the playlist's tracks, then the files
        assertEquals(Arrays.asList("X", "Y", "A", "B", "A", "B"), playlist());
        assertEquals("X", player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());

        row("a.mp3").findViewById(R.id.checkbox).performClick();
        press(R.id.btn_file_ins);
        assertEquals(Arrays.asList("X", "A", "Y", "A", "B", "A", "B"), playlist());
    }

    @Test
    public void longPressDoesWhatTheSettingSays() {
        open(launchMain());
        longPress("a.mp3");
        assertEquals(Arrays.asList("A"), playlist());
        assertEquals(null, player.getCurrentTrack());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_files_long_action), "0").apply();
        longPress("mix.m3u");
        assertEquals(Arrays.asList("A", "B"), playlist());
        assertEquals("A", player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_files_long_action), "2").apply();
        longPress("Rock");
        assertEquals(Arrays.asList("A", "X", "Y", "B"), playlist());
    }
}
