/*
 * Represents one row of the file browser that wraps a file. It records whether the file is a
 * playlist, holds a toggled selection flag, and keeps a play count fetched from FileInfoDb by
 * absolute path. Rows built with the name-only constructor have no file, so subclasses override
 * the path, type and sort methods. Both comparators group rows by sort type first, lower before
 * higher, then order rows within a group by name or by modification time.
 */
package callenia.music.mini.browse;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import callenia.music.mini.FileInfoDb;

public class FileEntry {
    private final File file;
    private final String name;
    // 3 for playlist files, 4 for other files
    private int type;
	private boolean selected = false;
	protected int count;
    protected long modified = 0;
	
	/**
	 * Set by loadCount, so ensureLoaded queries the database at most once until loadCount is
	 * called again.
	 */
	protected boolean loaded = false;
	
	/**
	 * Leaves file null and type 0, for rows that stand for no file.
	 */
	protected FileEntry(String name) {
	    file = null;
	    this.name = name;
	}
	
	public FileEntry(String name, File file) {
        this.file = file;
		this.name = name;
        type = FileTypes.isPlaylistFile(file)? 3 : 4;
	}

    public String getPath() {
        return file.getAbsolutePath();
    }
	
	public void loadCount(Context context) {
		count = FileInfoDb.getInstance(context).getCount(getPath());
		loaded = true;
	}
	
	public int getCount() {
		return count;
	}
	
	public void ensureLoaded(Context context) {
		if (!loaded) {
			loadCount(context);
		}
	}
	
	/**
	 * The default expansion is a one-element list holding the entry itself; the context is not
	 * used here.
	 */
	@SuppressWarnings("UnusedParameters")
	public List<FileEntry> expand(Context context) {
        List<FileEntry> list = new ArrayList<FileEntry>();
        list.add(this);
        return list;
    }

	public boolean isSpecial() {
		return false;
	}

    /**
     * True for playlist files (type 3), which FilesFragment reads as track lists.
     */
    public boolean isFolder() {
        return type == 3;
    }

    public int getType() {
		return type;
	}

	// 1 when selected, 2 when not
	public int getState() {
		return selected? 1 : 2;
	}

	public void toggle() {
		selected = !selected;
	}
	
	public boolean isSelected() {
		return selected;
	}

    protected int getSortType() {
        return type;
    }

    /**
     * A result of 0 is not cached, so a file that reports 0 is asked again on every call.
     */
    protected long getModified() {
        if (modified == 0) {
            modified = file.lastModified();
        }
        return modified;
    }

    public static class NameComparator implements Comparator<FileEntry> {
        public int compare(FileEntry first, FileEntry second) {
            if (first.getSortType() == second.getSortType()) {
                // Within a group, names compare case-insensitively, so "abc" and "ABC" compare
                // equal.
                return first.name.compareToIgnoreCase(second.name);
            } else {
                // Between groups, sort types 3 and 4 give -1, which puts playlists before other
                // files.
                return first.getSortType() - second.getSortType();
            }
        }
    }

    public static class ModifiedComparator implements Comparator<FileEntry> {
        public int compare(FileEntry first, FileEntry second) {
            if (first.getSortType() == second.getSortType()) {
                // Newest comes first: modified 200 against 100 gives signum(100) = 1, negated to
                // -1, so the newer entry sorts earlier.
                return -Long.signum(first.getModified() - second.getModified());
            } else {
                return first.getSortType() - second.getSortType();
            }
        }
    }

    @Override
	public String toString() {
        return name;
    }
}
