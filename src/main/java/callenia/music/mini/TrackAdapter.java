/*
 * Binds playlist tracks to skinned row views, with a second row layout for the player's current
 * track. Each row loads its track's tags on demand and shows the number, title, artist, duration
 * and play-count level, plus an optional remove button that calls PlaylistFragment.removeAt. The
 * remove-button setting is cached in showRemoveButton and only changes when refreshPreferences
 * runs. All view ids are resolved through the Skin once, in the constructor.
 */
package callenia.music.mini;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import callenia.core.FilterableListAdapter;
import callenia.core.Skin;

/**
 * Playlist tracks adapter
 */
public class TrackAdapter extends FilterableListAdapter<Track> {

    private final int numberId;
    private final int timeId;
    private final int titleId;
    private final int artistId;
    private final int ratingId;
    private final int removeId;
    private final PlaylistFragment fragment;
    private final int iconSize;
    private boolean showRemoveButton = false;
    /**
     * One listener serves every row. It reads the position from the button's tag, which getView
     * rewrites on each bind, so a recycled row removes its current item.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            fragment.removeAt(index);
        }
    };

    public TrackAdapter(Context context, Skin skin, List<Track> tracks, PlaylistFragment fragment) {
        super(context, skin.getContext(), tracks, skin.resolveId(R.layout.view_tracks_row), skin.resolveId(R.layout.view_tracks_row_current));
        this.fragment = fragment;
        this.numberId = skin.resolveId(R.id.number);
        this.timeId = skin.resolveId(R.id.time);
        this.titleId = skin.resolveId(R.id.title);
        this.artistId = skin.resolveId(R.id.artist);
        this.ratingId = skin.resolveId(R.id.rating);
        this.removeId = skin.resolveId(R.id.remove);
        // Minimum width of the remove button's touch area: 32dp converted to pixels.
        this.iconSize = MediaUtils.dipToPixels(context, 32);
    }

    public void refreshPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        this.showRemoveButton = prefs.getBoolean(getContext().getString(R.string.pref_remove_button), false);
    }

    @Override
    public int getItemViewType(int position) {
        Track track = getItem(position);
        // The context is cast to Main, so the adapter must be created with a Main activity.
        Player player = ((Main) getContext()).getPlayer();
        // Compared by identity: only the exact current Track object gets type 1, and every other
        // row gets type 0.
        return (player != null && (player.getCurrentTrack() == track))
                ? 1 : 0;
    }

    private class ViewHolder {
        public final TextView number;
        public final TextView title;
        public final TextView artist;
        public final TextView time;
        public final ImageView rating;
        public final View removeButton;

        public ViewHolder(View view) {
            number = (TextView) view.findViewById(numberId);
            title = (TextView) view.findViewById(titleId);
            artist = (TextView) view.findViewById(artistId);
            time = (TextView) view.findViewById(timeId);
            rating = (ImageView) view.findViewById(ratingId);
            removeButton = view.findViewById(removeId);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Track track = getItem(position);
        // Tags are loaded before the getters below read them, so the first bind of a row can run a
        // MediaStore query.
        track.ensureLoaded(getContext());
        View view = super.getView(position, convertView, parent);
        // The holder is cached in the view's tag, so a reused row skips the findViewById calls.
        ViewHolder h = (ViewHolder) view.getTag();
        if (h == null) {
            h = new ViewHolder(view);
            view.setTag(h);
        }

        // Row numbers shown are 1-based.
        h.number.setText(Integer.toString(position + 1));
        h.title.setText(track.getTitle());
        h.artist.setText(track.getArtist());
        h.time.setText(MediaUtils.formatDuration(track.getDuration()));
        // The play count becomes the drawable level of the rating image.
        h.rating.setImageLevel(track.getPlayCount());

        View removeButton = h.removeButton;
        removeButton.setVisibility(showRemoveButton ? View.VISIBLE : View.GONE);
        // The tag is rewritten on every bind, because a recycled row moves to other positions.
        removeButton.setTag(position);
        removeButton.setOnClickListener(clickListener);

        // Posted so that it runs after layout, when the button's width is known. The width used is
        // at least iconSize: a 20px button with 32dp equal to 64px gets a 64px-wide touch area.
        if (view.getTouchDelegate() == null) {
            // increases remove button clickable area
            if (showRemoveButton) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect r = MediaUtils.rightEdgeRect(removeButton, Math.max(removeButton.getWidth(), iconSize));
                        view.setTouchDelegate(new TouchDelegate(r, removeButton));
                    }
                });
            }
        } else if (!showRemoveButton) {
            // Hiding the button also drops its enlarged touch area, so touches on the row are no
            // longer redirected to it.
            view.setTouchDelegate(null);
        }

        return view;
    }
}
