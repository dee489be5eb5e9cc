/*
 * Exercises the shuffle queue over five tracks, starting on track 0, with the next and previous
 * helpers recording each track they return into history, as the player does. The tests check that
 * previous and next walk through history before any new pick, that history keeps only its newest
 * entries, that saved state round-trips and shrinks against a shorter list, that a rejected string
 * leaves state alone, and that removing a track drops all its entries.
 */
package callenia.music.mini;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The shuffle order, driven as the Player drives it: each track it moves to is pushed into the history. */
public class PlaylistQueueTest extends AppTestCase {
    private final List<Track> tracks = new ArrayList<>();
    private PlaylistQueue queue;

    private Track t(int i) {
        return tracks.get(i);
    }

    private Track next() {
        Track track = queue.next();
        queue.pushHistory(track);
        return track;
    }

    private Track previous() {
        Track track = queue.previous();
        queue.pushHistory(track);
        return track;
    }

    @Before
    public void setUpQueue() {
        for (int i = 0; i < 5; i++) {
            tracks.add(new Track("/music/" + i + ".mp3"));
        }
        // The last argument is the history limit; with 3, the first test sees the oldest entry
        // fall out.
        queue = new PlaylistQueue(tracks, t(0), 3);
    }

    @Test
    public void historyIsWalkedBackAndForthBeforeNewPicksAndKeepsTheNewestThree() {
        assertEquals(4, queue.countRemaining());
        Track a = next();
        Track b = next();
        assertEquals(2, queue.countRemaining());

        assertSame(a, previous());
        assertSame(t(0), previous());
        // countRemaining follows the cursor: back on track 0 it is 4 again, as at the start.
        assertEquals(4, queue.countRemaining());
        assertNull(queue.previous());
        assertSame(a, next());
        assertSame(b, next());

        // History now holds t(0), a, b and c; with a limit of three t(0) falls out, so walking
        // back from c stops at a.
        Track c = next();
        assertFalse(new HashSet<>(Arrays.asList(t(0), a, b)).contains(c));
        assertEquals(1, queue.countRemaining());
        assertSame(b, previous());
        assertSame(a, previous());
        assertNull(queue.previous());
    }

    @Test
    public void savedStateRestoresFromAShorterListToo() {
        Track a = next();
        Track b = next();
        // Leaves the cursor on a with b ahead of it, so the saved state covers a position inside
        // history.
        previous();
        String saved = queue.serialize();

        PlaylistQueue restored = new PlaylistQueue(tracks, saved, a, 3);
        assertEquals(saved, restored.serialize());
        assertEquals(3, restored.countRemaining());
        assertSame(b, restored.next());

        PlaylistQueue shorter = new PlaylistQueue(tracks.subList(0, 1), saved, null, 3);
        assertEquals(";0;1", shorter.serialize());
        assertSame(t(0), shorter.next());

        assertFalse(queue.restore("1,2;3"));
        assertEquals(saved, queue.serialize());
        // With a null current track the constructor counts all five tracks as remaining.
        assertEquals(5, new PlaylistQueue(tracks, "1,2;3", null, 3).countRemaining());
    }

    @Test
    public void removingATrackDropsEachOfItsEntriesAndKeepsTheCursorOnItsOwn() {
        queue = new PlaylistQueue(tracks, t(0), 5);
        Track a = next();
        Track b = next();
        previous();
        previous();
        // Pushing a while on t(0) appends another entry for a, which is why stepping back now
        // reaches b.
        queue.pushHistory(a);
        assertSame(b, previous());

        queue.removeTrack(a);
        assertSame(t(0), previous());
        assertNull(queue.previous());
        assertSame(b, next());
        assertEquals(2, queue.countRemaining());
    }
}
