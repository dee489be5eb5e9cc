/*
 * Binds FileEntry items into skinned list rows, each showing the entry's text, a type icon, a
 * rating level and a check icon, and filters rows by case-insensitive match on that same text.
 * Rows are recycled through a ViewHolder kept in the row's tag. Icons are chosen by using the
 * entry's getType() and getState() values as array indexes. A shared click listener on the check
 * icon toggles the entry, redraws its icon and asks the owning FilesFragment to refresh its action
 * panel.
 */
package callenia.music.mini.browse;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import callenia.core.FilterableListAdapter;
import callenia.core.Skin;
import callenia.core.StringUtils;
import callenia.music.mini.MediaUtils;
import callenia.music.mini.R;

public class FileListAdapter extends FilterableListAdapter<FileEntry> {
    private final FilesFragment listener;
    private final Drawable[] checkIcons;
    private final Drawable[] fileIcons;
    private final int filenameId;
    private final int filetypeId;
    private final int checkboxId;
    private final int ratingId;
    private final int touchExtent;

    public FileListAdapter(Context context, Skin skin, List<FileEntry> list, FilesFragment listener) {
        super(context, skin.getContext(), list, skin.resolveId(R.layout.view_files_row));
        this.listener = listener;
        // Indexed by getType(): index 0 shows no icon, and a FolderEntry (type 2) gets the folder
        // drawable.
        this.fileIcons = new Drawable[]
                {
                        null,
                        skin.getDrawable(R.drawable.find),
                        skin.getDrawable(R.drawable.folder),
                        skin.getDrawable(R.drawable.filelist),
                        skin.getDrawable(R.drawable.file)
                };
        // Indexed by getState(): 0 clears the icon, 1 shows the checked drawable and 2 the
        // unchecked one.
        this.checkIcons = new Drawable[]
                {
                        null,
                        skin.getDrawable(R.drawable.btn_check_on),
                        skin.getDrawable(R.drawable.btn_check_off)
                };
        this.filenameId = skin.resolveId(R.id.filename);
        this.filetypeId = skin.resolveId(R.id.filetype);
        this.checkboxId = skin.resolveId(R.id.checkbox);
        this.ratingId = skin.resolveId(R.id.rating);
        // Minimum width of the checkbox touch area: 32 dip in pixels, e.g. 64 px at density 2.
        this.touchExtent = MediaUtils.dipToPixels(context, 32);
    }

    @Override
    protected boolean matchesFilter(FileEntry entry, CharSequence filter) {
        // Uses the same text the row displays, so filtering matches what the user sees.
        return StringUtils.containsIgnoreCase(entry.toString(), filter != null ? filter.toString() : null);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final FileEntry entry = getItem(position);
        // Loads the entry first, so the count and state read below are filled in.
        entry.ensureLoaded(getContext());
        final ViewHolder holder;
        // A view with no tag was not built here, so a fresh row is taken from the superclass
        // instead of reusing it.
        if (view == null || view.getTag() == null) {
            view = super.getView(position, null, viewGroup);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();
        holder.name.setText(entry.toString());
        holder.typeIcon.setImageDrawable(fileIcons[entry.getType()]);
        holder.ratingIcon.setImageLevel(entry.getCount());
        // Reset on every bind because rows are recycled; the shared click listener reads the entry
        // from this tag.
        holder.checkBox.setTag(entry);
        holder.checkBox.setImageDrawable(checkIcons[entry.getState()]);
        holder.checkBox.setOnClickListener(clickListener);
        // A recycled row keeps its delegate, and since its checkbox view is reused too, the
        // delegate is installed only once per row.
        if (view.getTouchDelegate() == null) {
            final View checkBox = holder.checkBox;
            final View row = view;
            // enlarge the checkbox touch area once the row has been laid out
            view.post(new Runnable() {
                @Override
                public void run() {
                    Rect touchRect = MediaUtils.rightEdgeRect(checkBox, Math.max(checkBox.getWidth(), touchExtent));
                    row.setTouchDelegate(new TouchDelegate(touchRect, checkBox));
                }
            });
        }
        return view;
    }

    /**
     * Caches the row's child views, looked up by the skin-resolved ids, so getView avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        public final TextView name;
        public final ImageView typeIcon;
        public final ImageView ratingIcon;
        public final ImageView checkBox;

        public ViewHolder(View view) {
            this.name = (TextView) view.findViewById(filenameId);
            this.typeIcon = (ImageView) view.findViewById(filetypeId);
            this.ratingIcon = (ImageView) view.findViewById(ratingId);
            this.checkBox = (ImageView) view.findViewById(checkboxId);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ImageView checkbox = (ImageView) view;
            final FileEntry entry = (FileEntry) view.getTag();
            entry.toggle();
            checkbox.setImageDrawable(checkIcons[entry.getState()]);
            listener.updateActionPanel();
        }
    };
}
