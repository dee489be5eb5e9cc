/*
 * Drives the Settings preference screen under Robolectric and checks its effects: list summaries
 * that follow the chosen values, a root-folder group in which only the first entry can be edited,
 * code page, sort, orientation and service-stop choices that reach Main and the service, and a
 * duplicate root folder dropped when the list is loaded. openSettings builds the activity and
 * keeps it in the settings field, and pref, summary, choose and click all read that field, so it
 * must run before any of them. Each interaction ends with a short idle so that work posted by the
 * change has run before the assertions that follow.
 */
package callenia.music.mini;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callenia.core.FolderPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {
    /**
     * Set by openSettings. pref and the helpers built on it fail with a NullPointerException until
     * it is set.
     */
    private Settings settings;

    private Settings openSettings() {
        // setup() runs create, start and resume, so the preference screen exists before any
        // lookup.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        return settings;
    }

    private Preference pref(int key) {
        // Preference keys are string resources, so an id such as R.string.pref_skin is turned into
        // its text first.
        return settings.findPreference(app.getString(key));
    }

    private String summary(int key) {
        // String.valueOf turns a null summary into the text "null" instead of throwing, so a
        // missing summary fails the assertion rather than the helper.
        return String.valueOf(pref(key).getSummary());
    }

    /** Picks an entry in the list's dialog, as the user taps it. */
    private void choose(int key, String entry) {
        ListPreference list = (ListPreference) pref(key);
        // performClick opens the list's dialog, whose ListView has one row per entry in the same
        // order as getEntries.
        list.performClick(settings.getPreferenceScreen());
        ListView rows = ((AlertDialog) list.getDialog()).getListView();
        // The row is found by exact match on the entry text, so entry must be spelled exactly as
        // the list shows it.
        int p = Arrays.asList(list.getEntries()).indexOf(entry);
        rows.performItemClick(rows.getAdapter().getView(p, null, rows), p, p);
        // the dialog's own dismiss is posted to its window, which is not attached here
        list.getDialog().dismiss();
        // The idle lets the work posted by the new value run before the caller reads summaries or
        // other screens.
        idle(java.time.Duration.ofMillis(100));
    }

    private void click(int key) {
        pref(key).performClick(settings.getPreferenceScreen());
        idle(java.time.Duration.ofMillis(100));
    }

    private String dialogMessage() {
        // Reads the newest AlertDialog that Robolectric has recorded. ShadowAlertDialog.reset
        // clears that record between two checks.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String title(ListView tracks) {
        // Row 0 is built fresh through the adapter, so its text reflects the adapter's current
        // data and not an earlier layout.
        return ((TextView) tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void summariesFollowTheChosenValues() {
        // Installs two skin packages in the shadow package manager, each with label resource id 1
        // mapped to its own label text.
        for (String skin : new String[]{"milk", "other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "callenia.music.skin." + skin;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.labelRes = 1;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).addStringResource(info.packageName, 1, "mMusic Skin " + skin.toUpperCase());
        }
        openSettings();
        ListPreference skins = (ListPreference) pref(R.string.pref_skin);
        // The entries drop the shared label prefix, so "mMusic Skin MILK" is listed as "MILK".
        // milk keeps its package name as its value, while other is shown with a suffix and has the
        // value "full version". Default has an empty value.
        assertEquals(Arrays.asList("Default", "MILK", "OTHER (full version)"), Arrays.asList(skins.getEntries()));
        assertEquals(Arrays.asList("", "callenia.music.skin.milk", "full version"), Arrays.asList(skins.getEntryValues()));
        // With nothing stored yet, each summary shows the default entry of its list.
        assertEquals("Default", summary(R.string.pref_skin));
        assertEquals("Automatic", summary(R.string.pref_orientation));
        assertEquals("None", summary(R.string.pref_codepage));
        assertEquals("By name", summary(R.string.pref_files_sort));
        assertEquals("Add to playlist", summary(R.string.pref_files_long_action));
        assertEquals("Never", summary(R.string.pref_service_stop));
        // The notification summary joins the names of the checked button preferences with ", ". By
        // default Previous is off.
        assertEquals("Play/Pause, Next", summary(R.string.pref_notification));

        choose(R.string.pref_files_long_action, "Play now");
        assertEquals("Play now", summary(R.string.pref_files_long_action));
        choose(R.string.pref_service_stop, "After 1 minute");
        assertEquals("After 1 minute", summary(R.string.pref_service_stop));

        // Toggling a button checkbox rewrites the summary and also starts the service with an
        // action that asks for a notification update.
        click(R.string.pref_notification_prev_button);
        assertEquals("Previous, Play/Pause, Next", summary(R.string.pref_notification));
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("callenia.music.notification.update_required", update.getAction());
        click(R.string.pref_notification_prev_button);
        click(R.string.pref_notification_play_button);
        click(R.string.pref_notification_next_button);
        // When all three buttons are off, the summary becomes "No buttons" instead of an empty
        // join.
        assertEquals("No buttons", summary(R.string.pref_notification));
    }

    @Test
    public void onlyTheFirstRootFolderCanBeChanged() throws Exception {
        // Music gets a subfolder so that the folder chooser lists something besides the parent
        // entry.
        File music = folder.newFolder("Music");
        new File(music, "Rock").mkdirs();
        File other = folder.newFolder("Other");
        // with no list stored yet, an added folder is the whole list
        Settings.addRootFolderPath(app, other.getPath());
        assertEquals(Arrays.asList(other.getPath()), Arrays.asList(Settings.getRootFolders(app)));
        // The stored list is separated by newlines, with the first folder first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_root_folders), music + "\n" + other).apply();
        openSettings();
        PreferenceGroup roots = (PreferenceGroup) pref(R.string.pref_root_folders);
        // The group's summary is the whole list joined by newlines, while each child's summary is
        // a single path.
        assertEquals(music + "\n" + other, roots.getSummary().toString());
        FolderPreference first = (FolderPreference) roots.getPreference(0);
        assertEquals(music.getPath(), first.getSummary().toString());

        first.performClick(settings.getPreferenceScreen());
        AlertDialog chooser = (AlertDialog) first.getDialog();
        // The chooser lists ".." first and then the subfolders of the current path.
        ListView rows = (ListView) chooser.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) names.add(rows.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("..", "Rock"), names);
        // Tapping row 1 moves into Rock, and the hint view shows the path the dialog would save.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals(new File(music, "Rock").getPath(), ((TextView) chooser.findViewById(android.R.id.hint)).getText().toString());
        // Confirming replaces only the first path and leaves Other in place as the second entry.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(java.time.Duration.ofMillis(100));
        assertEquals(Arrays.asList(new File(music, "Rock").getPath(), other.getPath()), Arrays.asList(Settings.getRootFolders(app)));
        assertEquals(new File(music, "Rock").getPath(), first.getSummary().toString());

        // The second folder, and after it the add entry, both answer with the same message instead
        // of a chooser.
        roots.getPreference(1).performClick(settings.getPreferenceScreen());
        assertEquals("More root folders come with the full version.", dialogMessage());
        // Clearing the record makes sure the next message check cannot pass on the dialog just
        // shown.
        ShadowAlertDialog.reset();
        click(R.string.pref_add_root_folder);
        assertEquals("More root folders come with the full version.", dialogMessage());

        // The cut view inside the second row removes that folder, and the group summary then holds
        // only the path that remains.
        roots.getPreference(1).getView(null, settings.getListView()).findViewById(android.R.id.cut).performClick();
        assertEquals(1, Settings.getRootFolders(app).length);
        assertEquals(new File(music, "Rock").getPath(), roots.getSummary().toString());
    }

    @Test
    public void changedSettingsTakeEffectElsewhere() throws Exception {
        // The title string carries the windows-1251 bytes of a Cyrillic word, one Latin-1
        // character per byte.
        byte[] cp1251 = "Привет".getBytes(Charset.forName("windows-1251"));
        // new.mp3 gets the later modification time, 2000000000000 ms against 1000000000000 ms for
        // old.mp3.
        track("new.mp3", new String(cp1251, StandardCharsets.ISO_8859_1), "Band", 1000).setLastModified(2000000000000L);
        new File(folder.getRoot(), "old.mp3").createNewFile();
        new File(folder.getRoot(), "old.mp3").setLastModified(1000000000000L);
        setRoot(folder.getRoot());
        Player.getInstance(app).addTracks(Arrays.asList(new Track(new File(folder.getRoot(), "new.mp3").getPath())));
        startService();

        Main main = launchMain();
        MainPagerAdapter pages = (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        ListView tracks = (ListView) pages.getCachedFragment(2).getView().findViewById(android.R.id.list);
        // Before any code page is chosen, the title shows the Latin-1 characters exactly as they
        // were stored.
        assertEquals("\u00cf\u00f0\u00e8\u00e2\u00e5\u00f2", title(tracks));

        // from the playlist page, two pages away from the files page
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The idle lets the page change settle before Settings is opened on top.
        idle(java.time.Duration.ofMillis(100));
        openSettings();
        // Each choice is saved at once. The playlist list built earlier is checked below without
        // relaunching Main.
        choose(R.string.pref_orientation, "Portrait");
        choose(R.string.pref_files_sort, "By date");
        assertEquals("By date", summary(R.string.pref_files_sort));
        choose(R.string.pref_codepage, "Cyrillic (windows-1251)");
        choose(R.string.pref_service_stop, "At once");
        // Choosing the code page decodes the title again in the list that is already on screen,
        // which gives back the Cyrillic word.
        assertEquals("Привет", title(tracks));

        // A new launch picks up the stored orientation and sort order.
        main = launchMain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        pages = (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        ListView files = (ListView) pages.getCachedFragment(0).getView().findViewById(android.R.id.list);
        // Sorted by date, the newer file new.mp3 is in row 1 and old.mp3 follows in row 2.
        assertEquals("new.mp3", ((TextView) files.getAdapter().getView(1, null, files).findViewById(R.id.filename)).getText().toString());
        assertEquals("old.mp3", ((TextView) files.getAdapter().getView(2, null, files).findViewById(R.id.filename)).getText().toString());

        // With the stop setting at At once, unbinding the last client makes the service stop
        // itself.
        serviceController.unbind();
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf());
    }

    @Test
    public void aRootFolderListedTwiceIsSavedOnce() throws Exception {
        File music = folder.newFolder("Music");
        File other = folder.newFolder("Other");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_root_folders), music + "\n" + other + "\n" + music).apply();
        openSettings();
        // The stored list names Music twice. Opening Settings gives back each path once, in the
        // order each was first seen.
        assertEquals(Arrays.asList(music.getPath(), other.getPath()), Arrays.asList(Settings.getRootFolders(app)));
    }

    @Test
    public void theCodePageLeavesTitlesThatAreAlreadyUnicode() throws Exception {
        // The code page is set before the track loads, yet a title with characters outside Latin-1
        // comes back unchanged.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_codepage), "windows-1251").apply();
        Track track = new Track(track("a.mp3", "Grüße Привет", "Band", 1000).getPath());
        track.ensureLoaded(app);
        assertEquals("Grüße Привет", track.getTitle());
    }
}
