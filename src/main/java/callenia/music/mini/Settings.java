/*
 * Preference screen for the player's settings. On creation it loads the XML preferences and adds
 * preferences from an add-on settings activity if one is installed. It then fills the skin list
 * from installed skin packages, binds summary listeners and builds one folder entry per stored
 * root folder. Root folders live in shared preferences as one newline-joined string.
 * `saveRootFolders` rebuilds that string from the on-screen folder entries after edits and
 * removals, and the static `getRootFolders` and `addRootFolderPath` read and append it for other
 * code. A shared-preferences listener, registered in `onResume` and unregistered in `onPause`,
 * reacts to notification button, code page and skin changes.
 */
package callenia.music.mini;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import callenia.core.FolderPreference;
import callenia.core.StringUtils;

public class Settings extends PreferenceActivity {

    /**
     * Used for root folder entries: shows the new value as summary, then rewrites the stored
     * folder list from the screen; returning false tells the framework not to apply the value to
     * the preference itself.
     */
    private final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString());
            Settings.this.saveRootFolders();
            return false;
        }
    };

    /**
     * Removing the entry from the group before saving is what drops its path from the stored
     * newline-joined string.
     */
    private final RootFolderPreference.RemoveListener folderRemoveListener = new RootFolderPreference.RemoveListener() {
        @Override public void onRemove(RootFolderPreference p) {

            String roots = getString(R.string.pref_root_folders);
            PreferenceGroup root = (PreferenceGroup)Settings.this.findPreference(roots);
            root.removePreference(p);

            Settings.this.saveRootFolders();
        }
    };

    /**
     * Gives full opacity 255 when MediaUtils counts at least one audio file in the folder and 119
     * when it counts none, e.g. a count of 0 yields 119.
     */
    private final FolderPreference.AlphaProvider folderColorSource = new FolderPreference.AlphaProvider() {
        @Override public int computeAlpha(File folder) {
            int count = MediaUtils.countAudioFiles(Settings.this, folder);
            int highAlpha = 255;
            int lowAlpha = 119;
            return count > 0 ? highAlpha : lowAlpha;
        }
    };

    /**
     * Subfolder listing for folder entries is delegated to MediaUtils with this activity as
     * context.
     */
    private final FolderPreference.SubfolderProvider folderFilesSource = new FolderPreference.SubfolderProvider() {
        @Override public Collection<File> listSubfolders(File f) {
            return MediaUtils.listSubfolders(Settings.this, f);
        }
    };

    /**
     * Finds the group that directly contains `p`, searching depth-first from the preference
     * screen; null if `p` is not in the tree.
     */
    private PreferenceGroup findParentGroup(Preference p) {
        return findParentGroup(getPreferenceScreen(), p);
    }

    private PreferenceGroup findParentGroup(PreferenceGroup root, Preference p) {
        for (int i = 0; i < root.getPreferenceCount(); ++i) {
            Preference current = root.getPreference(i);
            if (current == p)
                return root;
            // Nested groups are searched recursively in child order, and the first match found is
            // returned.
            if (PreferenceGroup.class.isInstance(current)) {
                PreferenceGroup nestedMatch = findParentGroup((PreferenceGroup)current, p);
                if (nestedMatch != null)
                    return nestedMatch;
            }
        }
        return null;
    }

    /**
     * Shared by the bound list, text and folder preferences; returning true lets the framework
     * store the new value after the summary is set.
     */
    Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference p, Object newValue) {

            if (EditTextPreference.class.isInstance(p))
                p.setSummary(newValue.toString());

            if (FolderPreference.class.isInstance(p))
                p.setSummary(newValue.toString());

            // List preferences show the entry label, not the stored value; e.g. an empty skin
            // value maps to index 0, the default skin label. A value matching no entry gives index
            // -1 and leaves the summary as it was.
            if (ListPreference.class.isInstance(p)) {

                ListPreference list = (ListPreference) p;

                int index = list.findIndexOfValue(newValue.toString());
                if (index >= 0)
                    p.setSummary(list.getEntries()[index]);
            }

            return true;
        }
    };

    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences
            .OnSharedPreferenceChangeListener() {
        @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // A change to any of the three notification button checkboxes rebuilds the combined
            // summary, and the adapter is told its data changed so the screen redraws it.
            if (getString(R.string.pref_notification_prev_button).equals(key) ||
                    getString(R.string.pref_notification_play_button).equals(key) ||
                    getString(R.string.pref_notification_next_button).equals(key)) {
                updateNotificationSummary();
                ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            }

            // A new code page resets the converter and marks every track of the current playlist
            // stale.
            if (getString(R.string.pref_codepage).equals(key)) {
                CodePageConverter.reset();
                for (Track t : Player.getInstance(Settings.this).getPlaylist())
                    t.markStale();
            }

            // After a skin change all widgets are cleared and rebuilt with the new skin. The list
            // value is then re-read from storage and its summary rebound to match.
            if (getString(R.string.pref_skin).equals(key)) {
                WidgetUpdater.refreshAllWidgets(Player.getInstance(Settings.this));
                ListPreference skins = (ListPreference)findPreference(getString(R.string.pref_skin));
                skins.setValue(PreferenceManager.getDefaultSharedPreferences(Settings.this).getString(skins.getKey(), ""));
                bindSummaryListener(R.string.pref_skin);
            }
        }
    };

    /**
     * Attaches `summaryChangeListener` and calls it once with the current value, so the summary is
     * right when the screen opens and not only after an edit.
     */
    private void bindSummaryListener(int keyResId) {
        Preference p = findPreference(getString(keyResId));
        p.setOnPreferenceChangeListener(this.summaryChangeListener);
        if (EditTextPreference.class.isInstance(p))
            this.summaryChangeListener.onPreferenceChange(p, ((EditTextPreference) p).getText());
        if (ListPreference.class.isInstance(p))
            this.summaryChangeListener.onPreferenceChange(p, ((ListPreference) p).getValue());
        if (FolderPreference.class.isInstance(p))
            this.summaryChangeListener.onPreferenceChange(p, ((FolderPreference) p).getPath());
    }

    @Override protected void onCreate(Bundle state) {

        // Add-on settings activities whose preferences are appended when installed.
        ComponentName[] libComponents = new ComponentName[] {
                new ComponentName("callenia.music.internet",
                                  "callenia.music.internet.Settings")
        };

        // Stores the external storage root as music folder only when no value exists yet.
        ensureMusicFolder();

        super.onCreate(state);

        addPreferencesFromResource(R.xml.settings);

        // append preferences of installed add-ons
        Intent prefsIntent = new Intent();
        // An add-on's preferences are added only when some activity resolves for its component, so
        // a missing add-on is skipped.
        for (ComponentName libComponent : libComponents) {
            prefsIntent.setComponent(libComponent);
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(prefsIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!activities.isEmpty())
                addPreferencesFromIntent(prefsIntent);
        }

        // Runs after add-on preferences are appended, so their intents also get the new-task flag.
        makeIntentsNewTask(getPreferenceScreen());
        populateSkinList();
        bindSummaryListener(R.string.pref_skin);
        bindSummaryListener(R.string.pref_orientation);
        bindSummaryListener(R.string.pref_codepage);
        bindSummaryListener(R.string.pref_files_sort);
        bindSummaryListener(R.string.pref_files_long_action);
        bindSummaryListener(R.string.pref_service_stop);
        loadRootFolders();

        // With readAgain false, defaults from the XML are applied only if they have not been
        // applied before, leaving user values untouched.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // Below Honeycomb the whole notification entry is removed from whichever group holds it;
        // otherwise the three button checkboxes get the listener that notifies the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bindChangeListener(R.string.pref_notification_next_button);
            bindChangeListener(R.string.pref_notification_play_button);
            bindChangeListener(R.string.pref_notification_prev_button);
        } else {
            Preference notification = findPreference(getString(R.string.pref_notification));
            if (notification != null)
                findParentGroup(notification).removePreference(notification);
        }
    }

    /**
     * Every context created for another package is wrapped in a theme wrapper using that package's
     * application theme.
     */
    @Override public Context createPackageContext(String packageName,
            int flags) throws PackageManager.NameNotFoundException {
        Context c = super.createPackageContext(packageName, flags);
        return new ContextThemeWrapper(c, c.getApplicationInfo().theme);
    }

    /**
     * Builds the skin list: entry 0 is the default skin with an empty id, followed by each
     * installed package whose name starts with "callenia.music.skin.".
     */
    private void populateSkinList() {

        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> ids = new ArrayList<String>();

        entries.add(getString(R.string.skin_default));
        ids.add("");

        // Every installed application is scanned; only packages with the skin prefix become
        // entries.
        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : apps)
            if (appInfo.packageName.startsWith("callenia.music.skin.")) {

                String id = appInfo.packageName;
                String title = getPackageManager().getText(appInfo.packageName, appInfo.labelRes, appInfo).toString();

                // The fixed label prefix is stripped, so a label of that prefix followed by "Neon"
                // shows as "Neon".
                if (title.startsWith("mMusic Skin "))
                    title = title.substring("mMusic Skin ".length(), title.length());

                // Skins outside the three listed packages get the `skin_for_full_version` string
                // as their value, plus that string in parentheses in the title. Several entries
                // can therefore share one value, and `findIndexOfValue` then matches the first of
                // them.
                if (!StringUtils.equalsNullSafe(appInfo.packageName, "callenia.music.skin.milk") &&
                    !StringUtils.equalsNullSafe(appInfo.packageName, "callenia.music.skin.neon.azure.big") &&
                    !StringUtils.equalsNullSafe(appInfo.packageName, "callenia.music.skin.dev")) {
                    id = getString(R.string.skin_for_full_version);
                    title += String.format(" (%s)", id);
                }

                entries.add(title);
                ids.add(id);
            }

        // Entries and values are parallel arrays: index i of one labels index i of the other.
        ListPreference skinList = (ListPreference)findPreference(getString(R.string.pref_skin));
        skinList.setEntries(entries.toArray(new CharSequence[entries.size()]));
        skinList.setEntryValues(ids.toArray(new CharSequence[ids.size()]));
    }

    /**
     * The summary is rebuilt on each resume so it matches the stored checkbox values whenever the
     * screen returns.
     */
    @Override protected void onResume() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this.prefsListener);

        updateNotificationSummary();

        super.onResume();
    }

    /**
     * Unregistering here pairs with the registration in `onResume`, so the listener only runs
     * while the screen is in front.
     */
    @Override protected void onPause() {

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this.prefsListener);

        super.onPause();
    }

    /**
     * Asks MediaService to refresh its notification whenever a button checkbox changes; returning
     * true lets the new value be stored.
     */
    Preference.OnPreferenceChangeListener notificationListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {

            Intent intent = new Intent("callenia.music.notification.update_required");
            intent.setComponent(new ComponentName(getApplicationContext(), MediaService.class));

            Settings.this.startService(intent);

            return true;
        }
    };

    /**
     * A missing preference is tolerated, since the notification entries may not exist.
     */
    private void bindChangeListener(int prefID) {
        Preference pref = findPreference(getString(prefID));
        if (pref != null)
            pref.setOnPreferenceChangeListener(notificationListener);
    }

    /**
     * Joins the titles of checked button boxes in prev, play, next order. E.g. prev and next
     * checked gives "<prev title>, <next title>", and none checked gives the
     * `category_notification_hint_none` text.
     */
    private void updateNotificationSummary() {
        Preference pref = findPreference(getString(R.string.pref_notification));

        if (pref != null) {
            String buttons = appendCheckedTitle("", R.string.pref_notification_prev_button);
            buttons = appendCheckedTitle(buttons, R.string.pref_notification_play_button);
            buttons = appendCheckedTitle(buttons, R.string.pref_notification_next_button);

            if (StringUtils.isBlank(buttons))
                buttons = getString(R.string.category_notification_hint_none);

            pref.setSummary(buttons);
        }
    }

    /**
     * The first checked title is taken as is; later ones are appended after ", ".
     */
    private String appendCheckedTitle(String buf, int titleResId) {
        CheckBoxPreference p = (CheckBoxPreference)findPreference(getString(titleResId));
        if (p.isChecked())
            if (StringUtils.isBlank(buf))
                buf = p.getTitle().toString();
            else
                buf += ", " + p.getTitle();
        return buf;
    }

    /**
     * The add entry does not add a folder; it opens the rate dialog. Stored paths are split on
     * newlines, with the external storage root as default when nothing is stored.
     */
    private void loadRootFolders() {

        String roots = getString(R.string.pref_root_folders);
        PreferenceGroup root = (PreferenceGroup)findPreference(roots);

        Preference add = findPreference(getString(R.string.pref_add_root_folder));
        add.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Dialogs.showRateDialog(Settings.this, R.string.add_folder, getString(R.string.roots_for_full_version));
                return true;
            }
        });

        SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(this);
        String[] paths = storage.getString(getString(R.string.pref_root_folders),
                Environment.getExternalStorageDirectory().getAbsolutePath()).split("\n");
        // An empty stored string splits into one empty path, so at least one folder entry is
        // always created.
        for (String path: paths)
            this.addRootFolder(root, path);

        // Writing back right away stores the deduplicated list and sets the group summary.
        saveRootFolders();
    }

    private FolderPreference addRootFolder(PreferenceGroup root, String path) {

        FolderPreference folderPref;

        // With exactly one child in the group, the new folder becomes a plain FolderPreference
        // with no remove button. Any later one is a RootFolderPreference wired to
        // `folderRemoveListener`.
        if (root.getPreferenceCount() == 1)
            folderPref = new FolderPreference(this, null);
        else {
            folderPref = new RootFolderPreference(this, null);
            ((RootFolderPreference)folderPref).setRemoveListener(folderRemoveListener);
        }

        folderPref.setColorProvider(folderColorSource);
        folderPref.setChildProvider(folderFilesSource);
        folderPref.setTitle(R.string.root_folder);
        folderPref.setDialogTitle(R.string.root_folder);
        folderPref.setDefaultValue(path);
        folderPref.setSummary(path);
        // Not persisted under its own key; its path is kept only in the joined string written by
        // `saveRootFolders`.
        folderPref.setPersistent(false);
        // The order value equals the child count before adding, so successive folders get orders
        // 0, 1, 2 in the order they are added.
        folderPref.setOrder(root.getPreferenceCount() - 1);
        folderPref.setOnPreferenceChangeListener(this.summaryListener);
        root.addPreference(folderPref);

        return folderPref;
    }

    /**
     * Walks the group, skips the add entry and treats every other child as a FolderPreference.
     * Duplicate paths are dropped, keeping the first, and the rest are joined with newlines. E.g.
     * paths /a, /b, /a are stored as "/a\n/b".
     */
    private void saveRootFolders() {

        String rootsKey = getString(R.string.pref_root_folders);

        PreferenceGroup root = (PreferenceGroup)findPreference(rootsKey);
        Preference add = findPreference(getString(R.string.pref_add_root_folder));

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < root.getPreferenceCount(); ++i) {
            Preference p = root.getPreference(i);
            if (p == add)
                continue;
            String folderPath = ((FolderPreference)p).getPath();
            if (seen.contains(folderPath))
                continue;
            seen.add(folderPath);
            if (first)
                first = false;
            else
                sb.append("\n");
            sb.append(folderPath);
        }

        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(rootsKey, sb.toString())
                .apply();

        // The same joined string becomes the group's summary, and the adapter refresh makes the
        // screen show it.
        root.setSummary(sb.toString());

        ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    /**
     * Recurses into nested groups and also flags the intents of the groups themselves, adding the
     * new-task flag to any preference intent.
     */
    private void makeIntentsNewTask(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); ++i) {
            Preference p = group.getPreference(i);
            if (PreferenceGroup.class.isInstance(p))
                makeIntentsNewTask((PreferenceGroup)p);

            Intent intent = p.getIntent();
            if (intent != null)
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    private void ensureMusicFolder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String musicFolderKey = getString(R.string.pref_music_folder);
        if (!prefs.contains(musicFolderKey)) {
            String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

            prefs.edit().putString(musicFolderKey, sdCardRoot).apply();
        }
    }

    /**
     * Null or blank storage gives an empty array; otherwise the string is split on newlines, e.g.
     * "/a\n/b" gives /a and /b.
     */
    public static String[] getRootFolders(Context c) {
        String rootFolders = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getString(R.string.pref_root_folders), null);
        return StringUtils.isBlank(rootFolders) ? new String[0] : rootFolders.split("\n");
    }

    /**
     * Appends with no duplicate check. If nothing is stored yet, the path is the whole list.
     */
    public static void addRootFolderPath(Context c, String path) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String folders = prefs.getString(c.getString(R.string.pref_root_folders), null);
        // E.g. stored "/a" plus path "/b" becomes "/a\n/b".
        folders = StringUtils.isBlank(folders) ? path : folders + "\n" + path;
        prefs.edit().putString(c.getString(R.string.pref_root_folders), folders).apply();
    }

    /**
     * Folder entry whose row carries a remove control from the `pref_remove` widget layout.
     */
    private static class RootFolderPreference extends FolderPreference {

        public RootFolderPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
            setWidgetLayoutResource(R.layout.pref_remove);
        }

        private RemoveListener removeListener;

        public void setRemoveListener(RemoveListener removeListener) {
            this.removeListener = removeListener;
        }

        public abstract static class RemoveListener {
            public abstract void onRemove(RootFolderPreference p);
        }

        @Override protected void onBindView(View view) {
            super.onBindView(view);

            // The remove control is the view with id `android.R.id.cut` inside that widget layout;
            // a click passes this entry to the remove listener, if one is set.
            View btn = view.findViewById(android.R.id.cut);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (removeListener != null)
                        removeListener.onRemove(RootFolderPreference.this);
                }
            });

            // Climbs to the nearest ViewGroup ancestor and blocks focus for its descendants, so
            // the button inside the row does not take focus from the row.
            ViewParent parent = btn.getParent();
            while (parent != null && !ViewGroup.class.isInstance(parent))
                parent = parent.getParent();
            if (parent != null)
                ((ViewGroup)parent).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        /**
         * Tapping the row opens the rate dialog instead of the folder chooser, since the
         * superclass click handling is not called.
         */
        @Override protected void onClick() {
            Dialogs.showRateDialog(getContext(), R.string.root_folder, getContext().getString(R.string.roots_for_full_version));
        }
    }

}
