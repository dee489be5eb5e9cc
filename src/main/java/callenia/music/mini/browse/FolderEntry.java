/*
 * Represents one virtual folder that joins every directory of the same name found under several
 * roots. expand lists the children of all its sources, merging same-named subdirectories into a
 * single child FolderEntry and keeping only audio and playlist files. The entry has no path of its
 * own and a fixed count of 0. It reports type and sort type 2, isSpecial true and isFolder false.
 * Its modified time is the newest of its sources, cached after the first non-zero result.
 */
package callenia.music.mini.browse;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import callenia.music.mini.MediaUtils;

public class FolderEntry extends FileEntry {
    private final LinkedList<File> sources = new LinkedList<>();

    public FolderEntry(String folder) {
        super(folder);
    }

    @Override
    public String getPath() {
        // No single path exists because the entry may stand for several directories.
        return null;
    }

    /**
     * Sources will contain all folders with the same name (relative to the root) -
     * we want to join them
     */
    public FolderEntry addSource(File file) {
        sources.add(file);
        return this;
    }

    @Override
    public void loadCount(Context context) {
        // Marks the entry loaded with a zero count without scanning any source.
        this.count = 0;
        this.loaded = true;
    }

    @Override
    public List<FileEntry> expand(Context context) {
        ArrayList<FileEntry> entries = new ArrayList<>();
        // Maps a child folder name to its entry; e.g. sources A and B both holding "Rock" yield
        // one FolderEntry with sources A/Rock and B/Rock.
        Map<String, FolderEntry> folders = new HashMap<>();
        for (File source : sources) {
            // Missing sources and plain files are skipped rather than failing the listing.
            if (!source.exists() || !source.isDirectory()) continue;
            final String[] files = source.list();
            // list() returns null when the directory cannot be read, so that source adds nothing.
            if (files != null) {
                entries.ensureCapacity(files.length);
                for (final String file : files) {
                    File f = new File(source, file);
                    if (f.isHidden())
                        continue;
                    if (f.isDirectory()) {
                        if (folders.containsKey(file)) {
                            folders.get(file).addSource(f);
                        } else {
                            FolderEntry folder = new FolderEntry(file).addSource(f);
                            folders.put(file, folder);
                            entries.add(folder);
                        }
                    } else if (FileTypes.isAudioFile(f) || FileTypes.isPlaylistFile(f)) {
                        // Files are not merged: the same file name under two sources appears
                        // twice.
                        entries.add(new FileEntry(file, f));
                    }
                }
            }
        }
        // nothing found directly: fall back to the subfolders listed for each source
        if (entries.isEmpty()) {
            for (File source : sources) {
                // Subfolders found here are merged by name in the same way as in the first pass.
                for (File f : MediaUtils.listSubfolders(context, source)) {
                    String name = f.getName();
                    if (folders.containsKey(name)) {
                        folders.get(name).addSource(f);
                    } else {
                        FolderEntry folder = new FolderEntry(name).addSource(f);
                        folders.put(name, folder);
                        entries.add(folder);
                    }
                }
            }
        }
        return entries;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected int getSortType() {
        return 2;
    }

    @Override
    protected long getModified() {
        // Zero means "not computed"; if every source reports 0, for instance because none exist,
        // the scan repeats on each call.
        if (modified == 0) {
            for (File file : sources) {
                if (modified < file.lastModified()) {
                    modified = file.lastModified();
                }
            }
        }
        return modified;
    }
}
