/*
 * The ".." row that takes the browser one folder up: it has no file or path, ignores toggling,
 * reports a zero count, and sorts with type 0, after the search row and before files.
 */
package callenia.music.mini.browse;

import android.content.Context;

public class ParentEntry extends FileEntry {

    public ParentEntry() {
        super("..");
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
        return 2;
    }

    public int getState() {
        return 0;
    }

    public void toggle() {
    }

    protected int getSortType() {
        return 0;
    }
}
