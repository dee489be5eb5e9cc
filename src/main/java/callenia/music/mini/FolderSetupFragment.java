/*
 * Lets the user pick a music root folder during first setup. getRootFolders scans each storage
 * root and collectFolders walks down until a folder has enough media compared with its empty
 * subfolders. The candidates are listed highest audio count first. The checked path is saved to
 * the root-folders preference and the activity restarts with its own intent.
 */
package callenia.music.mini;

import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import callenia.music.mini.browse.FileTypes;

public class FolderSetupFragment extends ListFragment {
  private List<String> folderPaths = new ArrayList<String>();
  private Button setupButton;

  /**
   * Candidate folder scored by its audio file count; the natural order puts higher scores first.
   */
  private static class FolderEntry implements Comparable {
    public File directory;
    public int score;

    public FolderEntry(File dir, int score) {
      this.directory = dir;
      this.score = score;
    }

    public int compareByScore(FolderEntry entry) {
      // Reverse order: scores 5 and 20 sort as 20, then 5.
      return entry.score - this.score;
    }

    @Override
    public int compareTo(Object another) {
      return compareByScore((FolderEntry)another);
    }
  }

  private List<String> getRootFolders() {
    List<FolderEntry> entries = new ArrayList<FolderEntry>();
    for (File root : File.listRoots()) {
      int count = MediaUtils.countAudioFiles(getActivity(), root);
      // Roots with fewer than two audio files are skipped.
      if (count > 1) {
        collectFolders(new FolderEntry(root, count), entries);
      }
    }
    // With no candidates, external storage is offered with score 0, so the list is never empty.
    if (entries.size() == 0) entries.add(new FolderEntry(Environment.getExternalStorageDirectory(), 0));
    Collections.sort(entries);

    List<String> folders = new ArrayList<String>();
    for (FolderEntry entry : entries) {
      folders.add(entry.directory.getAbsolutePath());
    }
    return folders;
  }

  private void collectFolders(FolderEntry entry, List<FolderEntry> entries) {
    List<FolderEntry> smalls = new ArrayList<FolderEntry>();

    int junk = 0;
    int good = 0;

    File[] files = entry.directory.listFiles();
    // listFiles returns null or nothing for unreadable or empty folders; MediaUtils.listSubfolders
    // supplies subfolders instead.
    if (files == null || files.length == 0) {
      files = MediaUtils.listSubfolders(getActivity(), entry.directory).toArray(new File[0]);
    }
    for (File file : files) {
      if (file.isHidden()) continue;
      if (file.isDirectory()) {
        int count = MediaUtils.countAudioFiles(getActivity(), file);
        // Subfolders with two or more audio files become candidates and those with none count as
        // junk. Those with exactly one count as neither.
        if (count > 1) {
          smalls.add(new FolderEntry(file, count));
        }
        if (count == 0) {
          junk++;
        }
      }
      else if (FileTypes.isAudioFile(file) || FileTypes.isPlaylistFile(file)) {
        good++;
      }
    }

    // enough media here compared to empty subfolders
    if (smalls.size() + good > junk * 5) {
      entries.add(entry);
    }
    else {
      // get deeper
      for (FolderEntry small : smalls) {
        collectFolders(small, entries);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.view_initial_setup, container, false);
    view.setPadding(0, MediaUtils.getStatusBarHeight(getActivity()), 0, 0);
    setupButton = (Button)view.findViewById(android.R.id.button1);
    setupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        StringBuilder paths = new StringBuilder();
        boolean first = true;
        ListView listView = getListView();
        int count = listView.getCount();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < count; i++) {
          if (checked.get(i)) {
            if (first) first = false;
            else paths.append("\n");
            // Position 0 is the tip header, so list position i maps to folderPaths[i - 1].
            paths.append(folderPaths.get(i - 1));
          }
        }
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
            .putString(getString(R.string.pref_root_folders), paths.toString())
            .apply();
        // Finishing and restarting with the same intent reloads the activity with the new folder
        // preference.
        getActivity().finish();
        startActivity(getActivity().getIntent());
      }
    });

    int padding = MediaUtils.dipToPixels(getActivity(), 20);
    TextView textView = new TextView(getActivity());
    textView.setText(R.string.initial_setup_tip);
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
    textView.setPadding(0, padding, 0, padding);
    textView.setOnClickListener(null);

    ListView listView = (ListView)view.findViewById(android.R.id.list);
    // The header shifts every folder row down by one position.
    listView.addHeaderView(textView);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    folderPaths = getRootFolders();
    setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice,
        android.R.id.text1, folderPaths));
    // Single choice, so at most one folder is saved.
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
  }

  @Override
  public void onListItemClick(ListView listView, View v, int position, long id) {
    super.onListItemClick(listView, v, position, id);

    int count = listView.getCount();
    SparseBooleanArray checked = listView.getCheckedItemPositions();
    for (int i = 0; i < count; i++) {
      if (checked.get(i)) {
        // The setup button stays enabled only while some row is checked.
        setupButton.setEnabled(true);
        return;
      }
    }
    setupButton.setEnabled(false);
  }
}
