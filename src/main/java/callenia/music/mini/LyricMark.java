/*
 * Immutable pair of a lyric line's time and text offset; PlayerFragment treats the offset as the
 * line's end.
 */
package callenia.music.mini;

public class LyricMark {
    private final long time;
    private final int offset;

    public LyricMark(long time, int offset) {
        this.time = time;
        this.offset = offset;
    }

    public long getTime() {
        return time;
    }

    public int getOffset() {
        return offset;
    }
}
