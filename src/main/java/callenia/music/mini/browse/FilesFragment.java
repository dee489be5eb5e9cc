/*
 * Browses the music folders as one merged tree. pathView holds the path relative to every
 * configured root. refreshList rebuilds entries from the matching folder under each root, adds
 * search and parent rows, and lets the shared adapter show the result. Tapping rows selects them,
 * the action panel then appears, and its buttons pass the selected tracks to the Player, with
 * playlists and special rows expanded into tracks. The path and a stack of scroll positions, one
 * per depth, are restored in onCreateView and saved in onStop. onCreate makes the adapter and
 * onCreateView makes the views, both before onActivityCreated first calls refreshList, which needs
 * them.
 */
package callenia.music.mini.browse;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import callenia.core.Checkable;
import callenia.core.Skin;
import callenia.core.StringUtils;
import callenia.core.UnicodeReader;
import callenia.music.mini.ButtonTransition;
import callenia.music.mini.Main;
import callenia.music.mini.MediaUtils;
import callenia.music.mini.Player;
import callenia.music.mini.R;
import callenia.music.mini.Settings;
import callenia.music.mini.Track;

/**
 * isActive, from Checkable, handles a back press here: it returns true when it used the press to
 * close search, go up a folder or show the exit toast, and false otherwise.
 */
public class FilesFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemLongClickListener, Checkable {

    private TextView pathView;
    private LinearLayout actionPanel;
    private EditText searchBox;
    private Animation flashAnimation;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Set by the panel animations' start callbacks, so it follows the state the panel is heading
     * to, not whether the panel is already on screen.
     */
    private boolean panelVisible = false;
    private FileListAdapter adapter;
    /**
     * Shared with the adapter, which is built on this same list, so any change here needs
     * notifyDataSetChanged.
     */
    private final List<FileEntry> entries = new ArrayList<FileEntry>();
    /**
     * Holds one scroll position per folder depth; the top belongs to the folder now shown.
     */
    private final PositionStack history = new PositionStack();
    /**
     * While true, a back press at the top level shows the exit toast instead of leaving; each
     * navigation sets it back to true.
     */
    private boolean backPending = true;
    private ButtonTransition addAction;
    private ButtonTransition insertAction;
    private ButtonTransition playAction;
    private ButtonTransition selectAllAction;

    private Main getMain() {
        return (Main) getActivity();
    }

    private Player getPlayer() {
        return getMain().getPlayer();
    }

    private Skin getSkin() {
        return getMain().engine;
    }

    /**
     * Takes the index of the first visible row plus its pixel offset from the top of the list, so
     * the exact scroll can be restored; the offset is 0 when the list has no child views.
     */
    private PositionStack.Position captureScrollPosition() {
        View topChild = getListView().getChildAt(0);
        int top = 0;
        if (topChild != null) {
            top = topChild.getTop();
        }
        return new PositionStack.Position(getListView().getFirstVisiblePosition(), top);
    }

    /**
     * Shows a count toast only above Honeycomb and returns the same collection, so the call can
     * wrap the argument of an enqueue call.
     */
    private Collection<Track> announceEnqueued(Collection<Track> tracks) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
            Toast.makeText(getActivity(), getActivity().getResources().getQuantityString(R.plurals.n_tracks_enqueued, tracks.size(), tracks.size()), Toast.LENGTH_SHORT).show();
        }
        return tracks;
    }

    /**
     * Expands the entry, sorts the children the same way the list is sorted, and gathers their
     * tracks in that order; special children recurse back through here via addTracksOf.
     */
    private List<Track> collectTracks(FileEntry entry, Comparator<? super FileEntry> comparator) {
        List<FileEntry> list = entry.expand(getActivity());
        Collections.sort(list, comparator);
        ArrayList<Track> result = new ArrayList<Track>();
        result.ensureCapacity(list.size());
        for (FileEntry child : list) {
            addTracksOf(child, result);
        }
        return result;
    }

    private ButtonTransition bindButton(final ImageButton button, int descRes, final View.OnClickListener listener) {
        // A skin may leave out a button. In that case no transition is returned, and the caller's
        // field stays null.
        if (button == null) {
            return null;
        } else {
            button.setContentDescription(getString(descRes));
            button.setOnClickListener(listener);
            // A long press shows the content description as a hint toast above the button.
            button.setOnLongClickListener(longClickListener);
            return new ButtonTransition(button);
        }
    }

    private void navigateTo(FileEntry entry) {
        String s = pathView.getText().toString();
        // Going up: "Rock/Live" becomes "Rock", and a path with no separator, such as "Rock",
        // becomes "" (the top level); the scroll position for that level is dropped.
        if (ParentEntry.class.isInstance(entry)) {
            int p = s.lastIndexOf(File.separatorChar);
            if (p > 0) {
                s = s.substring(0, p);
            } else {
                s = "";
            }
            history.pop();
        } else {
            // Going down: "" plus "Rock" gives "Rock", and "Rock" plus "Live" gives "Rock/Live".
            if (!StringUtils.isBlank(s)) {
                s += File.separator;
            }
            s += entry.toString();
            // The current scroll is stored in the top slot before a fresh one is pushed, so going
            // back up restores it.
            history.replaceTop(captureScrollPosition());
            history.pushDefault();
        }
        pathView.setText(s);
        // refreshList reads history.peek, so the history must be updated before this call.
        refreshList();
        backPending = true;
    }

    private void addTracksOf(FileEntry entry, List<Track> tracks) {
        // Special rows expand into their children, playlist files are read line by line, and any
        // other file becomes one track.
        if (entry.isSpecial()) {
            tracks.addAll(collectTracks(entry, getSortComparator()));
        } else if (entry.isFolder()) {
            tracks.addAll(readPlaylist(entry.getPath()));
        } else {
            tracks.add(new Track(entry.getPath()));
        }
    }

    private void clearSelections() {
        // Only selected entries are toggled, since toggle flips the flag.
        for (FileEntry entry : entries) {
            if (entry.isSelected()) {
                entry.toggle();
            }
        }
        adapter.notifyDataSetChanged();
        updateActionPanel();
    }

    /**
     * Returns the absolute path of the folder now shown, one per root: root "/sdcard/Music" with
     * path "Rock" gives "/sdcard/Music/Rock", and at the top level the roots come back unchanged.
     * The broadcast receivers use these paths to decide whether an event concerns this view.
     */
    private String[] getSearchPaths() {
        String[] roots = Settings.getRootFolders(getActivity());
        String path = pathView.getText().toString();
        if (!StringUtils.isBlank(path)) {
            path = File.separator + path;
            for (int i = 0; i < roots.length; i++) {
                roots[i] = roots[i] + path;
            }
        }
        return roots;
    }

    /**
     * Builds one FolderEntry whose sources are the current folder under each root. Each path part
     * must match a child name exactly, and a root missing any part is skipped; for example, path
     * "Rock/Live" skips a root that holds "Rock" but no "Live". A null listing counts as no
     * children.
     */
    private FolderEntry collectRoots() {
        FolderEntry root = new FolderEntry(null);
        String[] roots = Settings.getRootFolders(getActivity());
        String path = pathView.getText().toString();
        if (StringUtils.isBlank(path)) {
            for (String folder : roots) {
                root.addSource(new File(folder));
            }
        } else {
            String[] parts = path.split(File.separator);
            for (String folder : roots) {
                boolean found = true;
                for (String part : parts) {
                    found = false;
                    String[] names = new File(folder).list();
                    for (String s : names == null? new String[0] : names) {
                        if (s.equals(part)) {
                            found = true;
                            folder = folder + File.separator + part;
                            break;
                        }
                    }
                    if (!found) {
                        break;
                    }
                }
                if (found) {
                    root.addSource(new File(folder));
                }
            }
        }
        return root;
    }

    private boolean isPathEmpty() {
        return pathView.getText().length() == 0;
    }

    private void refreshList() {
        // Clearing the text first also clears the adapter filter through searchWatcher before the
        // list is rebuilt.
        searchBox.setText(null);
        searchBox.setVisibility(View.GONE);
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        entries.clear();
        FolderEntry root = collectRoots();
        entries.addAll(root.expand(getActivity()));
        // The search row is added only when the folder has entries, and the parent row only below
        // the top level.
        if (!entries.isEmpty()) {
            entries.add(new SearchEntry());
        }
        if (!isPathEmpty()) {
            entries.add(new ParentEntry());
        }
        // Search (sort type -1) and parent (0) then come first, ahead of files of types 3 and 4.
        Collections.sort(entries, getSortComparator());
        adapter.notifyDataSetChanged();
        // Restores the scroll saved for this depth.
        PositionStack.Position position = history.peek();
        getListView().setSelectionFromTop(position.index, position.offset);
        updateActionPanel();
    }

    /**
     * A preference value of 0 sorts by name, and 1 sorts by newest modification.
     */
    private Comparator<? super FileEntry> getSortComparator() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Comparator<FileEntry> comparator = null;
        switch (prefs.getInt(getString(R.string.pref_files_sort), 0)) {
            case 0:
                comparator = new FileEntry.NameComparator();
                break;
            case 1:
                comparator = new FileEntry.ModifiedComparator();
        }
        return comparator;
    }

    private Collection<Track> getSelectedTracks() {
        // Tracks follow the displayed order of the selected rows.
        List<Track> tracks = new LinkedList<Track>();
        for (FileEntry entry : entries) {
            if (entry.isSelected()) {
                tracks.addAll(tracksOf(entry));
            }
        }
        return tracks;
    }

    private Collection<Track> tracksOf(FileEntry entry) {
        final LinkedList<Track> tracks = new LinkedList<Track>();
        addTracksOf(entry, tracks);
        return tracks;
    }

    private List<Track> readPlaylist(String path) {
        List<Track> result = new ArrayList<Track>();
        InputStream inp = null;
        try {
            File file = new File(path);
            inp = new FileInputStream(file);
            BufferedReader rd = new BufferedReader(new UnicodeReader(inp));
            String s;
            while ((s = rd.readLine()) != null) {
                // Blank lines and lines starting with "#" are skipped. A path that does not start
                // with the separator is taken relative to the playlist's own folder, so "a.mp3" in
                // "/m/list.m3u" becomes "/m/a.mp3".
                if (!StringUtils.isBlank(s) && !s.startsWith("#")) {
                    if (!s.startsWith(File.separator)) {
                        s = file.getParent() + File.separator + s;
                    }
                    File song = new File(s);
                    // Only existing audio files are kept, so missing entries drop out with no
                    // message.
                    if (song.exists() && song.isFile() && FileTypes.isAudioFile(song)) {
                        result.add(new Track(s));
                    }
                }
            }
            // Closing the reader closes inp too; if reading fails, the finally closes it.
            rd.close();
        } catch (Exception e) {
            // An unreadable playlist yields the tracks read so far
        } finally {
            try { if (inp != null) inp.close(); } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Returns how many rows changed to the wanted state, walking the adapter's items rather than
     * entries. Rows whose toggle does nothing, such as the parent and search rows, never count. So
     * asking for true when every real row is already selected returns 0.
     */
    private int setAllSelected(boolean selected) {
        int result = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            FileEntry entry = adapter.getItem(i);
            if (entry.isSelected() != selected) {
                entry.toggle();
                if (entry.isSelected() == selected) {
                    result++;
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateActionPanel();
        return result;
    }

    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each text change refilters the adapter with the full current text.
            adapter.getFilter().filter(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final BroadcastReceiver fileInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the changed file sits directly in one of the folders now shown, and
            // then reloads the count of the matching row.
            String fileName = intent.getExtras().getString("file");
            if (fileName != null && Arrays.asList(getSearchPaths()).contains(new File(fileName).getParent())) {
                for (FileEntry entry : entries) {
                    if (fileName.equals(entry.getPath())) {
                        entry.loadCount(getActivity());
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final BroadcastReceiver fileListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A folder-list change for one of the shown folders rebuilds the whole list.
            String path = intent.getStringExtra("path");
            if (Arrays.asList(getSearchPaths()).contains(path)) {
                refreshList();
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View btn) {
            int[] screenPos = new int[2];
            btn.getLocationOnScreen(screenPos);

            // Centres the hint over the button. With a 1080-pixel-wide screen and the button
            // centre at 900, the x offset from the middle is 360. The y offset from the bottom is
            // the screen height minus the button top, which puts the hint just above the button.
            int refX = screenPos[0] + btn.getWidth() / 2;
            int refY = screenPos[1];

            Toast cheatSheet = Toast.makeText(getContext(), btn.getContentDescription(), Toast.LENGTH_SHORT);
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, refX - getResources().getDisplayMetrics().widthPixels / 2, getResources().getDisplayMetrics().heightPixels - refY);
            cheatSheet.show();
            return true;
        }
    };

    /**
     * Shows the panel when any row is selected and hides it when none is; panelVisible keeps it
     * from restarting an animation already aimed at that state.
     */
    public void updateActionPanel() {
        for (FileEntry entry : entries) {
            if (entry.isSelected()) {
                if (!panelVisible) {
                    actionPanel.startAnimation(showAnimation);
                }
                return;
            }
        }
        if (panelVisible) {
            actionPanel.startAnimation(hideAnimation);
        }
    }

    @Override // Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Skin skin = getSkin();
        View result = skin.inflate(container, R.layout.view_files);
        // A top padding equal to the status bar height keeps the content below the status bar.
        result.setPadding(0, MediaUtils.getStatusBarHeight(getActivity()), 0, 0);
        pathView = (TextView)result.findViewById(skin.resolveId(R.id.path));
        searchBox = (EditText)result.findViewById(skin.resolveId(R.id.search));

        // The path and history saved by onStop are restored here, before refreshList first runs in
        // onActivityCreated.
        SharedPreferences state = getActivity().getPreferences(Context.MODE_PRIVATE);
        pathView.setText(state.getString("Path", ""));
        history.load(state.getString("FolderPosHistory", null));

        actionPanel = (LinearLayout)result.findViewById(skin.resolveId(R.id.actions));
        actionPanel.setVisibility(View.INVISIBLE);
        panelVisible = false;

        ImageButton add = (ImageButton)result.findViewById(skin.resolveId(R.id.btn_file_add));
        ImageButton insert = (ImageButton)result.findViewById(skin.resolveId(R.id.btn_file_ins));
        ImageButton play = (ImageButton)result.findViewById(skin.resolveId(R.id.btn_file_play));
        ImageButton selectAll = null;

        // A skin that cannot resolve the select-all id leaves the button null, and no action is
        // bound.
        try {
            selectAll = (ImageButton)result.findViewById(skin.resolveId(R.id.btn_select_all));
        } catch (Throwable ignored) {}

        final ListView list = (ListView)result.findViewById(android.R.id.list);
        list.setOnItemLongClickListener(this);

        addAction = bindButton(add, R.string.files_long_action1, new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // The selected tracks are collected before clearSelections clears the flags they
                // depend on. addAction is read only on click, after bindButton has returned and
                // assigned it.
                getPlayer().addTracks(announceEnqueued(getSelectedTracks()));
                clearSelections();
                addAction.playTransition(300);
            }
        });
        insertAction = bindButton(insert, R.string.files_long_action2, new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                getPlayer().enqueueNext(announceEnqueued(getSelectedTracks()));
                clearSelections();
                insertAction.playTransition(300);
            }
        });
        playAction = bindButton(play, R.string.files_long_action3, new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // Replaces the playlist with the selection, then starts playback if the player can
                // move to a first track and stops otherwise.
                getPlayer().clearPlaylist();
                getPlayer().addTracks(announceEnqueued(getSelectedTracks()));
                if (getPlayer().next()) {
                    getPlayer().play();
                } else {
                    getPlayer().stop();
                }
                clearSelections();
                playAction.playTransition(300);
            }
        });
        if (selectAll != null) {
            selectAllAction = bindButton(selectAll, R.string.select_all, new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    // Selects all rows; when nothing changed because all were already selected, it
                    // deselects all instead.
                    if (setAllSelected(true) == 0) {
                        setAllSelected(false);
                    }
                    selectAllAction.playTransition(300);
                }
            });
        }

        searchBox.addTextChangedListener(searchWatcher);
        searchBox.setHint(getString(R.string.search_hint));
        return result;
    }

    @Override // ListFragment
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onListItemClick(ListView list, View v, int position, long id) {
        final FileEntry entry = (FileEntry)list.getItemAtPosition(position);
        if (entry.isSpecial()) {
            // Ends the row's pressed-state animation at once, since the row is about to be removed
            // or the list rebuilt.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                list.jumpDrawablesToCurrentState();
            }
            if (SearchEntry.class.isInstance(entry)) {
                searchBox.setText(null);
                searchBox.setVisibility(View.VISIBLE);
                searchBox.requestFocus();
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                // The search row is removed while the box is open; isActive puts it back at the
                // top.
                entries.remove(entry);
                adapter.notifyDataSetChanged();
            } else {
                // Any other special row is navigated into, or up from in the case of the parent
                // row.
                navigateTo(entry);
            }
        } else {
            // Plain rows toggle their selection, which may show or hide the action panel.
            entry.toggle();
            adapter.notifyDataSetChanged();
            updateActionPanel();
        }
    }

    @Override
    public boolean isActive() {
        // An open search box is closed first, which restores the search row and the unfiltered
        // list.
        if (searchBox.getVisibility() == View.VISIBLE) {
            entries.add(0, new SearchEntry());
            adapter.resetFilter();
            searchBox.setVisibility(View.GONE);
            searchBox.setText(null);
            return true;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // When back navigation is turned off in settings, the press is not used here.
            if (!prefs.getBoolean(getString(R.string.pref_back_button_navigation), true)) {
                return false;
            } else if (isPathEmpty()) {
                // At the top level, the first press shows the exit toast and the next press is
                // passed on; any navigation resets this.
                if (!backPending) {
                    return false;
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.exit_confirmation, Toast.LENGTH_SHORT).show();
                    backPending = false;
                    return true;
                }
            } else {
                navigateTo(new ParentEntry());
                return true;
            }
        }
    }

    @Override // Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter wraps entries directly, so refreshList and the click handlers update it by
        // changing that list.
        adapter = new FileListAdapter(getActivity(), getSkin(), entries, this);
        setListAdapter(adapter);
    }

    @Override // Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        flashAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.files_row_flash);
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.files_panel_hide);
        // On hide, the panel stays visible while the animation runs and becomes invisible at the
        // end; panelVisible flips at the start.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                panelVisible = false;
                actionPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.files_panel_show);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                panelVisible = true;
                actionPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Fills the list for the first time, now that the views, adapter and animations exist.
        refreshList();

        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The listener is unregistered in onDestroyView.
        defPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override // Fragment
    public void onStart() {
        super.onStart();
        // The receivers are registered only while the fragment is started and are unregistered in
        // onStop.
        getActivity().registerReceiver(fileInfoReceiver, new IntentFilter("callenia.music.file_info_changed"));
        getActivity().registerReceiver(fileListReceiver, new IntentFilter("callenia.music.filelist_changed"));
        // When search text survives a stop, the box is reopened and the search row removed,
        // matching the state after tapping that row. The break ends the loop right after the
        // removal, since continuing a for-each over a changed list would throw.
        if (!StringUtils.isEmpty(searchBox.getText().toString())) {
            searchBox.setVisibility(View.VISIBLE);
            for (FileEntry fe : entries) {
                if (SearchEntry.class.isInstance(fe)) {
                    entries.remove(fe);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override // Fragment
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(fileInfoReceiver);
        getActivity().unregisterReceiver(fileListReceiver);
        // Saves the current scroll into the top slot, so the next onCreateView restores it along
        // with the path.
        history.replaceTop(captureScrollPosition());
        SharedPreferences state = getActivity().getPreferences(Context.MODE_PRIVATE);
        state.edit()
                .putString("Path", pathView.getText().toString())
                .putString("FolderPosHistory", history.toString())
                .apply();
    }

    @Override // Fragment
    public void onDestroyView() {
        super.onDestroyView();

        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        defPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        final FileEntry entry = (FileEntry)parent.getItemAtPosition(position);
        // Returning false for the parent and search rows leaves them to the normal click.
        if (ParentEntry.class.isInstance(entry) || SearchEntry.class.isInstance(entry)) {
            return false;
        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // A preference value of 0 replaces the playlist and plays, 1 appends, and 2 enqueues
            // next; any other value only flashes the row.
            switch (Integer.parseInt(prefs.getString(getString(R.string.pref_files_long_action), "1"))) {
                case 0:
                    getPlayer().clearPlaylist();
                    getPlayer().addTracks(announceEnqueued(tracksOf(entry)));
                    if (getPlayer().next()) {
                        getPlayer().play();
                    } else {
                        getPlayer().stop();
                    }
                    break;
                case 1:
                    getPlayer().addTracks(announceEnqueued(tracksOf(entry)));
                    break;
                case 2:
                    getPlayer().enqueueNext(announceEnqueued(tracksOf(entry)));
                    break;
            }
            view.startAnimation(flashAnimation);
            return true;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change of folder or sort order resets this depth's scroll and rebuilds the list.
        if (StringUtils.equalsNullSafe(key, getString(R.string.pref_music_folder))
                || StringUtils.equalsNullSafe(key, getString(R.string.pref_files_sort))
                || StringUtils.equalsNullSafe(key, getString(R.string.pref_root_folders))) {
            history.replaceTop(PositionStack.EMPTY);
            refreshList();
        }
    }
}
