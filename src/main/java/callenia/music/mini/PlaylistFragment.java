/*
 * Shows the player's playlist in a drag-sort list. Clicking a row plays that track, and drops and
 * removals go to the Player before the adapter redraws. While the fragment is started, broadcasts
 * about playlist, track and file-info changes trigger redraws. They also trigger a recount of
 * total time or, if the follow-current-track preference is on, a scroll that keeps the current
 * track in view. A TimeUpdater thread waits for update requests, reads the total duration off the
 * main thread, and posts the formatted text back through the shared handler. The list's scroll
 * position is saved to the activity's private preferences in onStop and restored in setupList.
 */
package callenia.music.mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import callenia.core.Skin;
import callenia.core.StringUtils;

public class PlaylistFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        DragSortListView.DropListener, DragSortListView.RemoveListener {

    /**
     * Bound to the looper of the thread that creates the fragment; scroll tasks and time-text
     * updates are both posted through it.
     */
    private final Handler handler = new Handler();
    private final BroadcastReceiver playlistReceiver = new RefreshReceiver();
    private final BroadcastReceiver trackReceiver = new TrackChangedReceiver();
    /**
     * File-info changes get the same refresh as playlist changes: a redraw plus a new total time.
     */
    private final BroadcastReceiver fileInfoReceiver = new RefreshReceiver();
    private TrackAdapter adapter;
    private TimeUpdater timeUpdater;
    private TextView timeView;
    /**
     * Mirrors the pref_follow_current_track preference; it is read in setupList and kept current
     * by onSharedPreferenceChanged.
     */
    private boolean followCurrentTrack;

    /**
     * The cast means the fragment only works inside Main, and only while attached, since
     * getActivity() is null otherwise.
     */
    private Main mainActivity() {
        return (Main) getActivity();
    }

    private Player player() {
        return mainActivity().getPlayer();
    }

    private Skin skin() {
        return mainActivity().engine;
    }

    /**
     * Scrolls only when the current row is not strictly inside the visible range. With rows 10 to
     * 20 visible, position 15 is left alone, but 10 or 20 are handed to ScrollToTrackTask because
     * an edge row may be cut off.
     */
    private void scrollToCurrentTrack() {
        if (followCurrentTrack) {
            Player player = ((Main) getActivity()).getPlayer();
            if (player != null && player.getCurrentTrack() != null) {
                // indexOf gives -1 when the current track is not in the playlist, and the range
                // check below then drops it.
                int position = player.getPlaylist().indexOf(player.getCurrentTrack());
                if (position >= 0 && position < getListView().getCount()) {

                    int firstVisible = getListView().getFirstVisiblePosition();
                    int lastVisible = getListView().getLastVisiblePosition();

                    if (!(position > firstVisible && position < lastVisible)) {
                        // Runs later on the handler's thread; the task may repost itself until it
                        // reaches the row.
                        handler.post(new ScrollToTrackTask(position));
                    }
                }
            }
        }
    }

    private void setupList() {
        // The fragment is passed in so the rows' remove buttons can call removeAt.
        adapter = new TrackAdapter(getActivity(), skin(), player().getPlaylist(), this);
        adapter.refreshPreferences();
        setListAdapter(adapter);

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Restores the scroll position saved in onStop().
        getListView().setSelectionFromTop(prefs.getInt("PlaylistPosition", 0), prefs.getInt("PlaylistPositionY", 0));
        // Read before the scroll below, so a restored position can be overridden by jumping to the
        // current track.
        followCurrentTrack = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_follow_current_track), false);
        scrollToCurrentTrack();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Skin skin = skin();
        View view = skin.inflate(container, R.layout.view_tracks);
        // Top padding equal to the status bar height keeps the first row from sitting under the
        // status bar.
        view.setPadding(0, MediaUtils.getStatusBarHeight(getActivity()), 0, 0);

        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        empty.setText(getString(R.string.playlist_empty_warning));
        // Skin maps resource ids to its own ids through resolveId.
        timeView = (TextView) view.findViewById(skin.resolveId(R.id.time));
        // One worker thread is started for each created view and interrupted in onDestroyView.
        timeUpdater = new TimeUpdater();
        timeUpdater.start();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's list must be a DragSortListView, or this cast fails.
        DragSortListView listView = (DragSortListView) getListView();
        listView.setDropListener(this);
        listView.setRemoveListener(this);
        setupList();
        // Asks for a first total-time display once the list is bound.
        timeUpdater.requestUpdate();
        // Registered on the application context's default preferences and removed in
        // onDestroyView.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Track track = (Track) l.getItemAtPosition(position);
        player().playTrack(track);
    }

    @Override
    public void remove(int which) {
        // The Player changes first, then the adapter is told to redraw from the changed data.
        player().removeTrack(which);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void drop(int from, int to) {
        player().moveTrack(from, to);
        adapter.notifyDataSetChanged();
    }

    /**
     * Used by TrackAdapter's remove buttons; the list view's removeItem leads back to remove(int)
     * through the RemoveListener set in onViewCreated.
     */
    public void removeAt(int index) {
        ((DragSortListView) getListView()).removeItem(index);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered here and unregistered in onStop(), so broadcasts are only handled
        // between those two calls.
        getActivity().registerReceiver(playlistReceiver, new IntentFilter("callenia.music.playlist_changed"));
        getActivity().registerReceiver(trackReceiver, new IntentFilter("callenia.music.track_changed"));
        getActivity().registerReceiver(fileInfoReceiver, new IntentFilter("callenia.music.file_info_changed"));
        // Redraws on return, because broadcasts sent while the fragment was stopped were not
        // received.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registrations in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(playlistReceiver);
        getActivity().unregisterReceiver(trackReceiver);
        getActivity().unregisterReceiver(fileInfoReceiver);
        // The first child's top is negative when that row is partly scrolled off. For example, row
        // 7 with a top of -20 is saved as 7 and -20, and setSelectionFromTop(7, -20) restores the
        // same view.
        int offset = 0;
        View v = getListView().getChildAt(0);
        if (v != null) {
            offset = v.getTop();
        }
        int index = getListView().getFirstVisiblePosition();
        getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putInt("PlaylistPosition", index)
                .putInt("PlaylistPositionY", offset)
                .apply();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        // Interrupting wakes a thread blocked in wait() with InterruptedException, and run() then
        // breaks out of its loop.
        timeUpdater.interrupt();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // equalsNullSafe keeps a null key from failing the comparison.
        if (StringUtils.equalsNullSafe(key, getString(R.string.pref_remove_button))) {
            adapter.refreshPreferences();
            adapter.notifyDataSetChanged();
        }
        if (StringUtils.equalsNullSafe(key, getString(R.string.pref_follow_current_track))) {
            followCurrentTrack = sharedPreferences.getBoolean(getString(R.string.pref_follow_current_track), false);
        }
    }

    /**
     * Requests are a single pending flag, so several requestUpdate() calls made before the thread
     * wakes produce one update.
     */
    private class TimeUpdater extends Thread {
        private final Object lock = new Object();
        private boolean pending = false;

        public void requestUpdate() {
            synchronized (lock) {
                pending = true;
                lock.notify();
            }
        }

        @Override
        public void run() {
            // interrupted() checks and clears this thread's interrupt flag, which also ends the
            // loop if an interrupt arrives while not waiting.
            while (!interrupted()) {
                synchronized (lock) {
                    try {
                        // If a request arrived while the last update was running, the thread skips
                        // waiting and updates again at once.
                        if (!pending) {
                            lock.wait();
                        }
                        pending = false;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // getActivity() is null once the fragment is detached, and then this round is
                // skipped.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The duration is computed on this worker thread; only setting the text is
                    // posted to the main-thread handler.
                    final int duration = Player.getInstance(activity).getTotalDuration();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (timeView != null) {
                                timeView.setText(MediaUtils.formatDuration(duration));
                            }
                        }
                    });
                }
            }
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // Only playlist and file-info changes recompute the total time; TrackChangedReceiver
            // does not.
            timeUpdater.requestUpdate();
        }
    }

    private class TrackChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
            scrollToCurrentTrack();
        }
    }

    /**
     * Moves toward one row over several passes. If the row is below the visible range, it jumps
     * down by the overshoot and reposts itself. For example, with rows 0 to 9 visible and target
     * 25, it selects 16; on the next pass rows 16 to 25 are visible, and the last-row branch
     * finishes the job.
     */
    private class ScrollToTrackTask implements Runnable {
        private final int position;

        public ScrollToTrackTask(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // The playlist may have shrunk between posting and running, so a position past the end
            // is dropped.
            if (position >= PlaylistFragment.this.getListView().getCount()) {
                return;
            }
            int first = PlaylistFragment.this.getListView().getFirstVisiblePosition();
            int last = PlaylistFragment.this.getListView().getLastVisiblePosition();

            if (position > last) {
                PlaylistFragment.this.getListView().setSelection(first + (position - last));
                PlaylistFragment.this.handler.post(this);
            } else if (position < first) {
                // A row above the visible range is made the first visible row in one step.
                PlaylistFragment.this.getListView().setSelection(position);
            } else if (position == last) {
                // scrolls down by some pixels to show item fully
                View view = childAt(PlaylistFragment.this.getListView(), position);
                int y = view.getTop();
                int h = view.getMeasuredHeight();
                // The number of pixels the row sticks out below the list. For example, a top of
                // 900, a height of 120 and a list height of 1000 give 20, scrolled over 100 ms.
                int bottomScroll = y + h - PlaylistFragment.this.getListView().getMeasuredHeight();
                if (bottomScroll > 0) {
                    PlaylistFragment.this.getListView().smoothScrollBy(bottomScroll, 100);
                }
            } else if (position == first) {
                // scrolls up to show item fully
                View view = childAt(PlaylistFragment.this.getListView(), position);
                int y = view.getTop();
                // A negative top means the row is cut off above; scrolling by that negative amount
                // moves the list up just enough.
                if (y < 0) {
                    PlaylistFragment.this.getListView().smoothScrollBy(y, 100);
                }
            }
        }
    }

    /**
     * Converts an adapter position to an index among the visible children, returning null when
     * that row has no child view.
     */
    private View childAt(ListView lv, int position) {
        int childIndex = position - lv.getFirstVisiblePosition();
        return (childIndex < 0 || childIndex >= lv.getChildCount()) ? null : lv.getChildAt(childIndex);

    }
}
