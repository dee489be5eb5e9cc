/*
 * Lets the user pick a directory in a preference dialog by browsing the file system, then stores
 * the chosen absolute path as a string preference. When the dialog view is bound, it starts at the
 * persisted path and lists that directory's non-hidden subdirectories plus a parent entry. Each
 * click moves currentDir and rebuilds the list. An optional SubfolderProvider fills the list when
 * a directory yields nothing, and an optional AlphaProvider sets the text transparency of each
 * row, cached per entry. On confirm, the path in the header text view is persisted if the change
 * listener accepts it.
 */
package callenia.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPreference extends DialogPreference {

  /**
   * Supplies the value placed in the top byte of a row's text colour.
   */
  public static interface AlphaProvider {
    int computeAlpha(File path);
  }

  /**
   * Consulted only when the current directory produced no entries of its own.
   */
  public static interface SubfolderProvider {
    Collection<File> listSubfolders(File parentPath);
  }

  /**
   * The Parcel holds the selected path after the base preference state, so the read order in the
   * Parcel constructor must match the write order in writeToParcel.
   */
  private static class SavedState extends Preference.BaseSavedState {
    String path;

    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }

          public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
        };

    public SavedState(Parcel in) {
      super(in);
      this.path = in.readString();
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeString(this.path);
    }
  }

  class FolderAdapter extends ArrayAdapter<FolderEntry> {

    public FolderAdapter(Context context, List<FolderEntry> data) {
      super(context, android.R.layout.simple_list_item_1, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      FolderEntry item = getItem(position);
      View view = super.getView(position, convertView, parent);
      TextView line = (TextView) view.findViewById(android.R.id.text1);
      line.setText(item.toString());
      if (colorProvider != null) {
        // Keeps the RGB part of the default text colour and replaces its top byte with the entry's
        // alpha. For example, a default of 0xFF333333 with alpha 128 becomes 0x80333333.
        int color = line.getTextColors().getDefaultColor();
        color &= 0x00FFFFFF;
        color |= (item.getAlpha(colorProvider) << 24);
        line.setTextColor(color);
      }
      return view;
    }
  }

  class FolderComparator implements Comparator<FolderEntry> {

    @Override
    public int compare(FolderEntry a, FolderEntry b) {
      return compareEntries(a, b);
    }

    /**
     * Entries equal to the parent sentinel come first, and all others are ordered by name,
     * ignoring case.
     */
    public int compareEntries(FolderEntry e1, FolderEntry e2) {
      return e1 == FolderEntry.PARENT
          ? -1 : e2 == FolderEntry.PARENT
              ? 1 : e1.toString().compareToIgnoreCase(e2.toString());
    }
  }

  static class FolderEntry {
    /**
     * A shared sentinel recognised by identity. Its alpha is fixed at 255 with computed already
     * set, so no provider is asked about it, and its name shows as "..".
     */
    public static FolderEntry PARENT = new FolderEntry(new File(".."));
    static {
      PARENT.computed = true;
      PARENT.cachedAlpha = 255;
    }

    public FolderEntry(File file) {
      this.file = file;
    }

    private int cachedAlpha;
    private boolean computed = false;
    private final File file;

    /**
     * Calls the provider at most once per entry and then reuses the result. Entries are created
     * anew on each reload, so values are computed again after navigation.
     */
    public int getAlpha(FolderPreference.AlphaProvider alphaProvider) {
      if (!computed) {
        cachedAlpha = alphaProvider.computeAlpha(file);
        computed = true;
      }
      return cachedAlpha;
    }

    public File getFile() {
      return file;
    }

    @Override
    public String toString() {
      return file.getName();
    }
  }

  private AlphaProvider colorProvider = null;
  private SubfolderProvider childProvider = null;
  private FolderAdapter adapter;
  private File currentDir;
  private List<FolderEntry> entries;
  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The parent entry steps up one directory, while any other entry moves into its own folder;
      // the list is then rebuilt.
      FolderEntry entry = (FolderEntry) parent.getItemAtPosition(position);
      if (entry == FolderEntry.PARENT) {
        currentDir = currentDir.getParentFile();
      }
      else {
        currentDir = entry.getFile();
      }
      reloadEntries();
    }
  };
  private ListView listView;
  private String path;
  private TextView pathView;

  public FolderPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(ResourceIds.LayoutIds.select_folder_preference);
  }

  /**
   * Rebuilds in place the same list the adapter wraps, so calling notifyDataSetChanged is enough
   * to refresh the view.
   */
  private void reloadEntries() {
    pathView.setText(currentDir.getAbsolutePath());
    entries.clear();
    // A missing, unreadable or non-directory path leaves the list empty, which lets the child
    // provider fill it.
    if (currentDir.exists() && currentDir.canRead() && currentDir.isDirectory()) {
      for (File file : currentDir.listFiles()) {
        if (!file.isHidden() && file.isDirectory()) {
          entries.add(new FolderEntry(file));
        }
      }
    }

    if (entries.isEmpty() && (childProvider != null) ) {
      for (File file : childProvider.listSubfolders(currentDir)) {
        entries.add(new FolderEntry(file));
      }
    }
    // No parent entry is offered at the root path "/".
    if (!StringUtils.equalsNullSafe("/", currentDir.getAbsolutePath())) {
      entries.add(FolderEntry.PARENT);
    }
    Collections.sort(entries, new FolderComparator());
    adapter.notifyDataSetChanged();
  }

  public String getPath() {
    return path;
  }

  public void setChildProvider(SubfolderProvider childProvider) {
    this.childProvider = childProvider;
  }

  public void setColorProvider(AlphaProvider colorProvider) {
    this.colorProvider = colorProvider;
  }

  @Override
  protected void onBindDialogView(View view) {
    pathView = (TextView) view.findViewById(android.R.id.hint);
    listView = (ListView) view.findViewById(android.R.id.list);
    entries = new ArrayList<FolderEntry>();
    adapter = new FolderAdapter(getContext(), entries);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);
    // The persisted value wins; the current path, set by onSetInitialValue or by restored state,
    // is only the fallback.
    path = getPersistedString(path);
    currentDir = new File(path);
    reloadEntries();
    super.onBindDialogView(view);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      // The header holds the absolute path of the directory shown last, and that path is what gets
      // saved.
      path = pathView.getText().toString();
      if (callChangeListener(path)) {
        persistString(path);
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Any state not written by this class goes to the superclass unchanged.
    if (state == null || !state.getClass().equals(SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }

    SavedState myState = (SavedState) state;
    super.onRestoreInstanceState(myState.getSuperState());
    path = myState.path;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    // When the value is persisted, no extra state is written, because the path is read back from
    // storage at bind time.
    if (isPersistent()) {
      return superState;
    }
    final SavedState myState = new SavedState(superState);
    myState.path = getPath();
    return myState;
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    path = restorePersistedValue ? getPersistedString(path) : (String) defaultValue;
  }
}
