package callenia.music.mini;

import java.util.List;

import callenia.core.StringUtils;

/**
 * Lyrics bound to one track by its title, artist and album; the track itself is not kept, only
 * those three values copied at construction.
 */
public class LyricsTrack {
    private final String title;
    private final String artist;
    private final String album;
    private final String tag;
    private final boolean visible;
    private final List<LyricMark> marks;

    public LyricsTrack(Track track) {
        this(track, null, true);
    }

    public LyricsTrack(Track track, String text, boolean visible) {
        this(track, text, visible, null);
    }

    public LyricsTrack(Track track, String text, boolean visible, List<LyricMark> marks) {
        // A null track leaves all three keys null, which matches() treats as the "no track" entry.
        this.title = track == null ? null : track.getTitle();
        this.artist = track == null ? null : track.getArtist();
        this.album = track == null ? null : track.getAlbum();
        this.tag = text;
        this.visible = visible;
        this.marks = marks;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Compares all three keys null-safely; a null track matches only an entry with no text and no
     * track keys.
     */
    public boolean matches(Track track) {
        return (track != null &&
                StringUtils.equalsNullSafe(track.getArtist(), artist) &&
                StringUtils.equalsNullSafe(track.getAlbum(), album) &&
                StringUtils.equalsNullSafe(track.getTitle(), title)) ||
                (track == null &&
                        tag == null &&
                        artist == null &&
                        album == null &&
                        title == null);
    }

    public boolean isVisible() {
        return visible;
    }

    public List<LyricMark> getMarks() {
        return marks;
    }
}
