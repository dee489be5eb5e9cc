/*
 * Shuffle queue that picks a random unplayed track unless the user has stepped back into history.
 * history is kept newest-first, and historyIndex counts how many steps back from the newest entry
 * the current track sits. next() and previous() only choose a track; pushHistory is what records a
 * track as played and takes it out of remaining. The state serializes as
 * "remaining;history;index", with each track written as its index in the tracks list.
 */
package callenia.music.mini;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import callenia.core.StringUtils;

public class PlaylistQueue {

    /**
     * Tracks not yet played in this pass; next() picks from here at random.
     */
    private final List<Track> remaining = new ArrayList<Track>();
    /**
     * Index 0 is the most recently pushed track, and pushHistory trims the list to maxHistory
     * entries.
     */
    private final LinkedList<Track> history = new LinkedList<Track>();
    private final List<Track> tracks;
    private final Random random = new Random();
    private final int maxHistory;

    public PlaylistQueue(List<Track> tracks, Track startTrack, int maxHistory) {
        this(tracks, "", startTrack, maxHistory);
    }

    /**
     * An absent or malformed serialized string falls back to every track being remaining. A
     * non-null startTrack is then pushed, so it counts as played.
     */
    public PlaylistQueue(List<Track> tracks, String serialized, Track startTrack, int maxHistory) {
        this.tracks = tracks;
        this.maxHistory = maxHistory;
        if (!restore(serialized)) {
            resetRemaining();
        }
        if (startTrack != null) {
            pushHistory(startTrack);
        }
    }

    /**
     * Empty pieces are skipped, so an empty part yields nothing. Out-of-range indexes are dropped:
     * with 3 tracks, "0,5,2" gives tracks 0 and 2. A non-numeric piece throws
     * NumberFormatException.
     */
    private void readIndexes(List<Track> container, String src) {
        for (String index : src.split(",")) {
            if (!StringUtils.isEmpty(index)) {
                int i = Integer.parseInt(index);
                if (i >= 0 && i < tracks.size()) {
                    container.add(tracks.get(i));
                }
            }
        }
    }

    private void writeIndexes(List<Track> src, StringBuilder dest) {
        boolean first = true;
        for (Track t : src) {
            if (first) {
                first = false;
            } else {
                dest.append(',');
            }
            // Writes -1 for a track no longer in the list, and readIndexes drops it on restore.
            dest.append(tracks.indexOf(t));
        }
    }

    public void resetRemaining() {
        remaining.clear();
        remaining.addAll(tracks);
    }

    public void addRemaining(Collection<? extends Track> tracks) {
        remaining.addAll(tracks);
    }

    /**
     * Removes every copy of the track. Copies in front of historyIndex move the index down so it
     * keeps pointing at the same entry: history [A,B,C] at index 2 (C) becomes [B,C] at index 1
     * after removing A.
     */
    public void removeTrack(Track track) {
        while (history.contains(track)) {
            int index = history.indexOf(track);
            if (index < historyIndex) {
                historyIndex--;
            }
            history.remove(index);
        }
        remaining.remove(track);
    }

    /**
     * Returns false and leaves the state untouched for an empty string or a part count other than
     * 3. Once parsing starts, the old state has already been cleared.
     */
    public boolean restore(String src) {
        if (StringUtils.isEmpty(src)) {
            return false;
        }
        String[] parts = src.split(";");
        if (parts.length != 3) {
            return false;
        }
        clear();
        readIndexes(remaining, parts[0]);
        readIndexes(history, parts[1]);
        historyIndex = Integer.parseInt(parts[2]);
        if (historyIndex > history.size()) {
            historyIndex = history.size();
        }
        return true;
    }

    public void clear() {
        remaining.clear();
        history.clear();
        historyIndex = 0;
    }

    /**
     * 0 means the current track is the newest history entry.
     */
    private int historyIndex = 0;

    public void pushHistory(Track track) {
        if (track != null) {
            // Compares by identity with the entry at historyIndex, so pushing the track already
            // current adds no duplicate. A different track goes to the front and resets the index
            // to 0; older entries are kept.
            Track h = history.size() > historyIndex ? history.get(historyIndex) : null;
            if (h != track) {
                history.addFirst(track);
                historyIndex = 0;
            }
            // The track leaves remaining only at the front of history.
            if (historyIndex == 0) {
                remaining.remove(track);
            }
        }
        // Drops the oldest entries once history exceeds maxHistory; this can leave historyIndex
        // past the end, which next() clamps.
        while (history.size() > maxHistory) {
            history.removeLast();
        }
    }

    public int countRemaining() {
        // Unplayed tracks plus the forward steps still left in history. For example, 4 remaining
        // at index 2 gives 6.
        return remaining.size() + historyIndex;
    }

    public Track next() {
        if (historyIndex > history.size()) {
            historyIndex = history.size();
        }
        if (historyIndex > 0) {
            // Steps one entry newer. For history [C,B,A] at index 1 (B), this returns C and leaves
            // the index at 0.
            return history.get(--historyIndex);
        } else {
            // Returns null when nothing remains. The pick is not removed here, so the same track
            // can come up again until it is pushed.
            return remaining.size() == 0 ? null : remaining.get(random.nextInt(remaining.size()));
        }
    }

    public Track previous() {
        // Steps one entry older. It returns null at the oldest entry, including index 0 of a
        // one-entry history.
        if (historyIndex < history.size() - 1) {
            return history.get(++historyIndex);
        } else {
            return null;
        }
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        writeIndexes(remaining, sb);
        sb.append(';');
        writeIndexes(history, sb);
        sb.append(';').append(historyIndex);
        return sb.toString();
    }
}
