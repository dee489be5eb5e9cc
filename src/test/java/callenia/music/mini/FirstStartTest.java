package callenia.music.mini;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends AppTestCase {
    private static final String[] BOTH = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /** An empty folder beside the music one, as the temporary folder's parent usually has. */
    @Rule
    public TemporaryFolder neighbour = new TemporaryFolder();

    private void assertRestarted(Main main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(next.filterEquals(main.getIntent()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void forgetStartedActivities(Main main) {
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @Test
    public void missingPermissionsAreAskedThenExplainedAndTheAnswerRestartsMain() {
        shadowOf(app).denyPermissions(BOTH);
        startService();
        Main first = launchMain();
        assertArrayEquals(BOTH, shadowOf(first).getLastRequestedPermission().requestedPermissions);
        assertNull(first.findViewById(android.R.id.button1));
        assertTrue(first.getPreferences(Context.MODE_PRIVATE).getBoolean("PermissionChecked", false));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Main main = launchMain();
        assertEquals("Phone state: to pause the music during a call and resume after it.",
                ((TextView) main.findViewById(android.R.id.text1)).getText().toString().trim());
        assertNull(shadowOf(main).getLastRequestedPermission());
        main.findViewById(android.R.id.button1).performClick();
        assertArrayEquals(BOTH, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        forgetStartedActivities(main);
        shadowOf(app).grantPermissions(BOTH);
        main.onRequestPermissionsResult(1, BOTH, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(main.isFinishing());
        assertRestarted(main);
    }

    @Test
    public void setupListsMusicFoldersMostFirstAndStoresTheChosenOne() throws Exception {
        File more = track("More/a.mp3", "A", "Band", 1000).getParentFile();
        track("More/b.mp3", "B", "Band", 1000);
        track("More/c.mp3", "C", "Band", 1000);
        File less = track("Less/a.mp3", "A", "Band", 1000).getParentFile();
        track("Less/b.mp3", "B", "Band", 1000);
        folder.newFolder("Empty");
        startService();

        Main main = launchMain();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        assertEquals(more.getPath(), list.getItemAtPosition(1));
        assertEquals(less.getPath(), list.getItemAtPosition(2));
        Button use = (Button) main.findViewById(android.R.id.button1);
        assertFalse(use.isEnabled());

        forgetStartedActivities(main);
        shadowOf(list).performItemClick(1);
        assertTrue(use.isEnabled());
        use.performClick();
        assertEquals(more.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_root_folders), null));
        assertRestarted(main);
    }

    @Test
    public void setupOffersExternalStorageWhenNoFolderHoldsMusic() throws Exception {
        track("Single/a.mp3", "A", "Band", 1000);
        startService();
        ListView list = (ListView) launchMain().findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), list.getItemAtPosition(1));
    }
}
