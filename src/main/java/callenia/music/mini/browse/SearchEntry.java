/*
 * The row that opens the search box: it has no name, file or path, ignores toggling, reports a
 * zero count, and has sort type -1, so it sorts before the parent row and files.
 */
package callenia.music.mini.browse;

import android.content.Context;

public class SearchEntry extends FileEntry {

    public SearchEntry() {
        super(null);
    }

    public String getPath() {
        return null;
    }

    public void loadCount(Context context) {
        count = 0;
        loaded = true;
    }

    public boolean isSpecial() {
        return true;
    }

    public boolean isFolder() {
        return false;
    }

    public int getType() {
        return 1;
    }

    public int getState() {
        return 0;
    }

    public void toggle() {
    }

    protected int getSortType() {
        return -1;
    }
}
