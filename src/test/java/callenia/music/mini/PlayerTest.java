/*
 * Robolectric tests of playback. One test drives the player page end to end through its buttons,
 * seek bar, lyric view and flipper, using tagged MP3 files written into the test folder. The other
 * tests call Player directly for shuffle, repeat and track removal. The page test runs in
 * simulated time, advancing the clock with idle. It reads the page back through the helpers at the
 * end of the class, which all look up views in page.
 */
package callenia.music.mini;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import callenia.core.widget.FlipView;

import static callenia.music.mini.TagReaderTest.frame;
import static callenia.music.mini.TagReaderTest.tag;

import static callenia.music.mini.TagReaderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestCase {
    /**
     * Set in the page test before any of the helpers that read from it are used.
     */
    private View page;

    @Test
    public void playerPageShowsTheTrackCoverAndLyricsAndDrivesPlayback() throws Exception {
        // The cover's 3 and 2 come back below as the bitmap's width and height. 200000 ms shows as
        // 3:20.
        File one = trackWithCover("one.mp3", "One", "Band", 200000, 7, 3, 2);
        // Time stamp format 2 means milliseconds. "Hello" starts at 0, and "World" starts at
        // 0x00000FA0, which is 4000 ms.
        write(one, tag(3, frame(3, "SYLT", 0, "eng", 2, 1, 0, "Hello", 0, new byte[4], "World", 0, new byte[]{0, 0, 15, (byte) 0xa0})), new byte[32]);
        File two = trackWithCover("two.mp3", "Two", "Duo", 200000, 8, 4, 2);
        // Encoding 3 is UTF-8, which is needed for the ö.
        write(two, tag(4, frame(4, "USLT", 3, "eng", 0, TagReaderTest.text(3, "Plain wörds", false))), new byte[32]);
        setRoot(folder.getRoot());
        // With pref_rewind on, the first previous press during a track restarts it, as the asserts
        // after btn_next expect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_rewind), true).apply();
        startService();
        Main main = launchMain();
        // The player page is the pager's fragment at position 1.
        page = ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getCachedFragment(1).getView();
        assertEquals(app.getString(R.string.player_tip), text(android.R.id.message));

        main.getPlayer().addTracks(Arrays.asList(new Track(one.getPath()), new Track(two.getPath())));
        idle(Duration.ofMillis(100));
        assertNull(page.findViewById(android.R.id.hint));
        click(R.id.btn_playpause);
        idle(Duration.ofSeconds(1));
        // After 1 s, playback has not yet reached the 4000 ms stamp, so "Hello" is still lit.
        assertEquals("Hello\n", litLyric());
        idle(Duration.ofSeconds(4));
        assertEquals("One", text(R.id.title));
        assertEquals("Band", text(R.id.artist));
        assertEquals("1 / 2", text(R.id.number));
        assertEquals("0:05 / 3:20", text(R.id.time));
        // Progress counts milliseconds; the 200 ms delta allows for clock steps.
        assertEquals(5000, ((android.widget.SeekBar) page.findViewById(R.id.seekbar)).getProgress(), 200);
        assertEquals(R.drawable.btn_pause, shown(R.id.btn_playpause));
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) page.findViewById(R.id.cover)).getDrawable();
        assertEquals(3, cover.getBitmap().getWidth());
        assertEquals(2, cover.getBitmap().getHeight());
        assertEquals("World\n", litLyric());

        View bar = page.findViewById(R.id.seekbar);
        // Dragging from the middle to the left edge seeks to the start, which lights "Hello"
        // again.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 0);
        touch(bar, MotionEvent.ACTION_MOVE, 0, 0);
        touch(bar, MotionEvent.ACTION_UP, 0, 0);
        idle(Duration.ofMillis(500));
        assertEquals("0:00 / 3:20", text(R.id.time));
        assertEquals("Hello\n", litLyric());

        click(R.id.btn_next);
        assertEquals("Two", text(R.id.title));
        // its media-store cover shows the first time the track does
        assertEquals(4, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.cover)).getDrawable()).getBitmap().getWidth());
        assertEquals("2 / 2", text(R.id.number));
        // A plain USLT frame has no time stamps, so the whole text is shown.
        assertEquals("Plain wörds", text(R.id.lyric));
        idle(Duration.ofSeconds(4));
        // Four seconds into Two, previous restarts Two instead of going back to One.
        click(R.id.btn_prev);
        assertEquals("Two", text(R.id.title));
        assertEquals("0:00 / 3:20", text(R.id.time));
        click(R.id.btn_prev);
        assertEquals("One", text(R.id.title));

        View next = page.findViewById(R.id.btn_next);
        // Holding next for 2 s keeps the track. The time reads 0:06, though only about two seconds
        // of playback have passed since One restarted.
        touch(next, MotionEvent.ACTION_DOWN, 1, 1);
        idle(Duration.ofSeconds(2));
        touch(next, MotionEvent.ACTION_UP, 1, 1);
        idle(Duration.ofMillis(100));
        assertEquals("One", text(R.id.title));
        assertEquals("0:06 / 3:20", text(R.id.time));

        click(R.id.btn_shuffle);
        assertEquals(R.drawable.toggle_shuffle_on, shown(R.id.btn_shuffle));
        // Each press steps the repeat mode in this order.
        int[] repeatIcons = {R.drawable.toggle_repeat_all, R.drawable.toggle_repeat_one, R.drawable.toggle_repeat_off};
        for (int icon : repeatIcons) {
            click(R.id.btn_repeat);
            assertEquals(icon, shown(R.id.btn_repeat));
        }

        FlipView flipper = (FlipView) page.findViewById(R.id.flipper);
        click(R.id.btn_lyric);
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyric).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.cover).getVisibility());
        // A downward fling, then a leftward one, must both be allowed by the page's listener. Each
        // flip shows the next child, so the second fling lands on the lyric again.
        fling(flipper, 0, 200);
        assertEquals(View.VISIBLE, page.findViewById(R.id.cover).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lyric).getVisibility());
        fling(flipper, -200, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyric).getVisibility());

        click(R.id.btn_playpause);
        assertEquals(R.drawable.btn_play, shown(R.id.btn_playpause));
        assertFalse(main.getPlayer().isPlaying());
    }

    @Test
    public void shuffleWithoutRepeatGoesThroughEveryTrackOnceThenStops() {
        // Playing order under shuffle: seven next calls each give an unseen track, and the eighth
        // returns false.
        Player player = playerOf(7);
        player.setShuffle(true);
        Set<Track> played = new HashSet<>();
        for (int i = 1; i <= 7; i++) {
            assertTrue(player.next());
            assertTrue(played.add(player.getCurrentTrack()));
            // The number counts the position in the playing order, not the track's index in the
            // playlist.
            assertEquals(i + " / 7", PlayerFragment.formatTrackNumber(player));
        }
        assertFalse(player.next());
        assertEquals(7, played.size());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWrapOnRepeatAllAndStayOnRepeatOne() {
        Player player = playerOf(3);
        // A new player has no current track; the first next selects track 1.
        assertTrue(player.next());
        assertEquals("1 / 3", PlayerFragment.formatTrackNumber(player));
        assertFalse(player.previous());
        player.next();
        player.next();
        assertFalse(player.next());
        assertEquals("3 / 3", PlayerFragment.formatTrackNumber(player));

        // Repeat mode 1 wraps in both directions: next goes from 3 to 1, and previous goes from 1
        // to 3.
        player.setRepeatMode(1);
        assertTrue(player.next());
        assertEquals("1 / 3", PlayerFragment.formatTrackNumber(player));
        assertTrue(player.previous());
        assertEquals("3 / 3", PlayerFragment.formatTrackNumber(player));

        // Repeat mode 2 reports success but stays on track 3.
        player.setRepeatMode(2);
        assertTrue(player.next());
        assertTrue(player.previous());
        assertEquals("3 / 3", PlayerFragment.formatTrackNumber(player));
    }

    @Test
    public void removingTheCurrentTrackMovesToTheNextOrElseThePreviousOne() {
        Player player = playerOf(3);
        player.next();
        player.next();
        Track last = player.getPlaylist().get(2);
        // The current track is index 1, so removing it moves to the track after it. Removing that
        // one, now last, falls back to index 0.
        player.removeTrack(1);
        assertSame(last, player.getCurrentTrack());
        player.removeTrack(1);
        assertSame(player.getPlaylist().get(0), player.getCurrentTrack());
        player.removeTrack(0);
        assertNull(player.getCurrentTrack());
    }

    /**
     * The paths need not exist, since these tests only move between tracks.
     */
    private Player playerOf(int count) {
        Player player = Player.getInstance(app);
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(new Track("/music/" + i + ".mp3"));
        }
        player.addTracks(tracks);
        return player;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Service commands sent by the click are delivered before the clock advances, so the page
     * shows their effect.
     */
    private void click(int id) {
        page.findViewById(id).performClick();
        deliverServiceCommands();
        idle(Duration.ofMillis(100));
    }

    /**
     * Buttons may wear a TransitionDrawable whose last layer is the normal look. Unwrapping to
     * that layer gives the resource the icon was made from.
     */
    private int shown(int id) {
        Drawable d = ((ImageButton) page.findViewById(id)).getDrawable();
        while (d instanceof LayerDrawable) {
            d = ((LayerDrawable) d).getDrawable(((LayerDrawable) d).getNumberOfLayers() - 1);
        }
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * Asserts that exactly one span marks the lit piece of lyric, then returns its text.
     */
    private String litLyric() {
        Spanned lyric = (Spanned) ((TextView) page.findViewById(R.id.lyric)).getText();
        ForegroundColorSpan[] spans = lyric.getSpans(0, lyric.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return lyric.subSequence(lyric.getSpanStart(spans[0]), lyric.getSpanEnd(spans[0])).toString();
    }

    /**
     * Presses at (250, 100) and moves by the given offset in two steps. The flipper's detector
     * judges the direction from the fling's velocity.
     */
    private static void fling(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 250, 100);
        touch(view, MotionEvent.ACTION_MOVE, 250 + dx / 2, 100 + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, 250 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 250 + dx, 100 + dy);
    }
}
