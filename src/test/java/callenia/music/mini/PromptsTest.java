/*
 * Checks the prompts that open a store page: the donation prompt and then the rate prompt, each
 * shown once enough days have passed on the shadow clock, and the sleep timer's offer of the full
 * version, which must fall back to a web address when only a browser can handle it. Each store
 * address is taken from the activity that the dialog's positive button starts.
 */
package callenia.music.mini;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromptsTest extends AppTestCase {
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void daysPass(int days) {
        ShadowSystemClock.advanceBy(Duration.ofDays(days));
    }

    /** Presses the dialog's store button and gives the address it opened. */
    private String openStore(AlertDialog dialog) {
        // Drains activities started earlier, so the next one read is the one this click starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(1));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void donationThenRatePromptAfterTheirDaysUntilHidden() throws Exception {
        setRoot(folder.getRoot());
        startService();
        daysPass(1);
        launchMain();
        // After 1 and then 10 days in all no prompt is shown; the donation prompt comes only once
        // 12 days have passed.
        daysPass(9);
        launchMain();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        daysPass(2);
        launchMain();
        AlertDialog donation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.donate_message), ((TextView) donation.findViewById(android.R.id.text1)).getText().toString());
        ((CheckBox) donation.findViewById(R.id.checkbox)).setChecked(true);
        // The flag is saved as soon as the box is ticked, before any button is pressed.
        assertTrue(prefs().getBoolean("HIDE_AD", false));
        assertEquals("market://details?id=callenia.music", openStore(donation));

        launchMain();
        // Still one shown dialog: with the flag set, a new launch brings no prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Twenty more days bring the rate prompt, which points at a different store entry from the
        // donation prompt.
        daysPass(20);
        launchMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_message), ((TextView) rate.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("market://details?id=callenia.music.mini", openStore(rate));
    }

    @Test
    public void theSleepTimerOffersTheFullVersionInTheWebStoreWithoutAStoreApp() throws Exception {
        setRoot(folder.getRoot());
        startService();
        // The sleep timer component is registered and a browser handles http views, but no store
        // app is present.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("callenia.music.sleep", "callenia.music.sleep.Timer"));
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        Main main = launchMain();
        frames(main);
        // From here a start that no activity resolves fails, so the dialog has to use the web
        // address the browser accepts.
        shadowOf(app).checkActivities(true);

        ArrayList<View> rows = new ArrayList<>();
        // The menu entry is found by its text and clicked through its parent row.
        main.findViewById(R.id.menu).findViewsWithText(rows, "Sleep timer", View.FIND_VIEWS_WITH_TEXT);
        ((View) rows.get(0).getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sleep timer", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.sleeptimer_for_full_version), shadowOf(dialog).getMessage().toString());
        assertEquals("http://play.google.com/store/apps/details?id=callenia.music", openStore(dialog));
    }
}
