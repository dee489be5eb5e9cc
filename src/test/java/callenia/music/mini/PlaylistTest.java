/*
 * Drives the playlist page through Robolectric: tracks are added to the Player singleton, the
 * service and main activity are started, and rows are read back by asking the list's adapter for
 * fresh views. The tests cover row contents and the total time, tapping to play, reordering by a
 * held drag, removal by button and by fling, scrolling to the current track when that setting is
 * on, and the play count shown once a track finishes.
 */
package callenia.music.mini;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTestCase {
    private Main main;
    private Player player;

    private View page(int index) {
        // The playlist is the pager's page at index 2; the last test reads the file list on page 0
        // the same way.
        return ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getCachedFragment(index).getView();
    }

    private ListView tracks() {
        return (ListView) page(2).findViewById(android.R.id.list);
    }

    private View row(ListView list, int position) {
        // Passing no view to recycle builds a new row each time, so values come straight from the
        // adapter's current data rather than from what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int level(View row) {
        // The rating icon's drawable level rises to 1 once a track has played through, as the last
        // test checks.
        return ((ImageView) row.findViewById(R.id.rating)).getDrawable().getLevel();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks().getAdapter().getCount(); i++) titles.add(text(row(tracks(), i), R.id.title));
        return titles;
    }

    private void playlist(File... files) {
        player = Player.getInstance(app);
        List<Track> list = new ArrayList<>();
        for (File f : files) list.add(new Track(f.getPath()));
        player.addTracks(list);
    }

    private static Object field(Object owner, String name) throws Exception {
        // The field is looked up on DragSortListView itself, so this reads only fields that class
        // declares, from an instance of it.
        java.lang.reflect.Field f = DragSortListView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void rowsShowTheTracksAndTheTotalTime() throws Exception {
        File one = track("one.mp3", "One", "Band", 61000);
        playlist(one, track("two.mp3", "Two", "Duo", 1000));
        setRoot(folder.getRoot());
        startService();
        main = launchMain();

        View first = row(tracks(), 0);
        assertEquals("1", text(first, R.id.number));
        assertEquals("One", text(first, R.id.title));
        assertEquals("Band", text(first, R.id.artist));
        assertEquals("1:01", text(first, R.id.time));
        assertEquals(0, level(first));
        assertEquals("2", text(row(tracks(), 1), R.id.number));
        TextView total = (TextView) page(2).findViewById(R.id.time);
        // The total, 61 s plus 1 s, reads 1:02 and may arrive later, so the loop both sleeps for
        // real and runs the looper, giving up after 1000 rounds and leaving the assert to fail.
        for (int i = 0; i < 1000 && !"1:02".equals(total.getText().toString()); i++) {
            Thread.sleep(5);
            idle(Duration.ofMillis(5));
        }
        assertEquals("1:02", total.getText().toString());
    }

    /**
     * Moves a finger on the playlist page from one height in the list to another, held first for a long press
     * when asked. The list's drag and animations post themselves again at once until their time is up, so time
     * passes a frame at a time and each frame runs only what is due then.
     */
    private void swipe(float fromY, float toY, boolean hold) {
        View screen = main.getWindow().getDecorView();
        int[] at = new int[2];
        tracks().getLocationOnScreen(at);
        float x = at[0] + tracks().getWidth() / 2f;
        // Every event carries the same down time, which ties the moves and the lift to one
        // gesture.
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, at[1] + fromY, 0));
        // Sixty 16 ms frames is close to a second, longer than the platform's long-press timeout,
        // which the list needs before it starts a drag; one frame otherwise.
        advanceFrames(hold ? 60 : 1);
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at[1] + fromY + (toY - fromY) * i / 10, 0));
            advanceFrames(1);
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, at[1] + toY, 0));
        // A hundred frames, 1.6 s, let the drop and the settle animations run out.
        advanceFrames(100);
    }

    private static void advanceFrames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most ten due tasks per frame: a task that reposts itself at once would otherwise
            // keep the looper busy and the clock would never move on.
            for (int task = 0; task < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void tapPlaysDragMovesButtonAndFlingRemove() throws Exception {
        playlist(track("one.mp3", "One", "Band", 1000), track("two.mp3", "Two", "Band", 1000),
                track("three.mp3", "Three", "Band", 1000), track("four.mp3", "Four", "Band", 1000),
                track("five.mp3", "Five", "Band", 1000), track("six.mp3", "Six", "Band", 1000),
                track("seven.mp3", "Seven", "Band", 1000));
        setRoot(folder.getRoot());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_remove_button), true).apply();
        startService();
        main = launchMain();

        tracks().performItemClick(row(tracks(), 1), 1, 1);
        assertEquals("Two", player.getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        idle(Duration.ofMillis(100));
        int rowHeight = tracks().getChildAt(0).getHeight();
        // Without a hold, dragging up from the fourth row to the first scrolls the list instead of
        // moving a track, so the order is unchanged and the top row is no longer the first.
        swipe(rowHeight * 3.5f, rowHeight / 2f, false);
        assertEquals(Arrays.asList("One", "Two", "Three", "Four", "Five", "Six", "Seven"), titles());
        assertTrue(tracks().getFirstVisiblePosition() > 0);
        tracks().setSelection(0);
        idle(Duration.ofMillis(100));
        // Held first, the same distance downward drags One from the first row to the fourth.
        swipe(rowHeight / 2f, rowHeight * 3.5f, true);
        assertEquals(Arrays.asList("Two", "Three", "Four", "One", "Five", "Six", "Seven"), titles());

        View remove = row(tracks(), 1).findViewById(R.id.remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Two", "Four", "One", "Five", "Six", "Seven"), titles());

        // The listener a fling calls is read from the list's private field and called directly,
        // removing the row as a fling would.
        DragSortListView.RemoveListener fling = (DragSortListView.RemoveListener) field(tracks(), "mRemoveListener");
        fling.remove(0);
        idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Four", "One", "Five", "Six", "Seven"), titles());
        // Removing the playing track Two makes Four, the track that moved into its row, current.
        assertEquals("Four", player.getCurrentTrack().getTitle());
        // Removing from the last index down keeps each remaining index valid; with the list empty
        // there is no current track and playback stops.
        for (int left = 5; left > 0; left--) fling.remove(left - 1);
        assertEquals(null, player.getCurrentTrack());
        assertFalse(player.isPlaying());
    }

    @Test
    public void followsTheCurrentTrackWhenSetInSettings() throws Exception {
        File[] files = new File[60];
        for (int i = 0; i < files.length; i++) files[i] = track("t" + i + ".mp3", "T" + i, "Band", 1000);
        playlist(files);
        setRoot(folder.getRoot());
        // Stores position 50 as the current track, so following it means scrolling well past the
        // first screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Playlist.Current", 50).apply();
        // Clearing the singleton makes the next getInstance create a new Player after the stored
        // value and the setting are in place.
        setStatic(Player.class, "instance", null);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking the preference toggles following before the service and activity start.
        settings.findPreference(app.getString(R.string.pref_follow_current_track)).performClick(settings.getPreferenceScreen());
        startService();
        main = launchMain();
        idle(Duration.ofSeconds(1));

        ListView list = tracks();
        assertTrue(list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition(),
                list.getFirstVisiblePosition() <= 50 && 50 <= list.getLastVisiblePosition());
        Player.getInstance(app).playTrack(Player.getInstance(app).getPlaylist().get(2));
        idle(Duration.ofSeconds(1));
        assertTrue(list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition(),
                list.getFirstVisiblePosition() <= 2 && 2 <= list.getLastVisiblePosition());
    }

    @Test
    public void finishingATrackRaisesItsCountInBrowserAndPlaylist() throws Exception {
        File one = track("one.mp3", "One", "Band", 2000);
        playlist(one, track("two.mp3", "Two", "Band", 2000));
        setRoot(folder.getRoot());
        startService();
        main = launchMain();

        tracks().performItemClick(row(tracks(), 0), 0, 0);
        deliverServiceCommands();
        // Three seconds cover the first track's 2 s, so Two is playing and One has been counted
        // once.
        idle(Duration.ofSeconds(3));

        assertEquals("Two", player.getCurrentTrack().getTitle());
        assertEquals(1, level(tracks().getChildAt(0)));
        assertEquals(0, level(tracks().getChildAt(1)));
        ListView files = (ListView) page(0).findViewById(android.R.id.list);
        assertEquals("one.mp3", text(row(files, 1), R.id.filename));
        assertEquals(1, level(row(files, 1)));
    }
}
