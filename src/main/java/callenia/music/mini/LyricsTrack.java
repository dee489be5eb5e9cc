/*
 * Holds lyrics together with the title, artist and album of the track they were made for, copied
 * at construction so matches can later tell whether a given track is still that one.
 */
package callenia.music.mini;

import java.util.List;

import callenia.core.StringUtils;

public class LyricsTrack {
    private final String title;
    private final String artist;
    private final String album;
    private final String text;
    private final boolean plainText;
    private final List<LyricMark> marks;

    /**
     * No text, the plain-text flag set and no marks.
     */
    public LyricsTrack(Track track) {
        this(track, null, true);
    }

    public LyricsTrack(Track track, String text, boolean plainText) {
        this(track, text, plainText, null);
    }

    /**
     * A null track leaves all three identity fields null; marks stay null for untimed lyrics.
     */
    public LyricsTrack(Track track, String text, boolean plainText, List<LyricMark> marks) {
        this.title = track == null ? null : track.getTitle();
        this.artist = track == null ? null : track.getArtist();
        this.album = track == null ? null : track.getAlbum();
        this.text = text;
        this.plainText = plainText;
        this.marks = marks;
    }

    public String getText() {
        return text;
    }

    /**
     * Artist, album and title are compared null-safely; a null track matches only an instance
     * built from a null track with no text, so any lyrics text makes matches(null) false.
     */
    public boolean matches(Track track) {
        return (track != null &&
                StringUtils.equalsNullSafe(track.getArtist(), artist) &&
                StringUtils.equalsNullSafe(track.getAlbum(), album) &&
                StringUtils.equalsNullSafe(track.getTitle(), title)) ||
                (track == null &&
                        text == null &&
                        artist == null &&
                        album == null &&
                        title == null);
    }

    public boolean isPlainText() {
        return plainText;
    }

    public List<LyricMark> getMarks() {
        return marks;
    }
}
