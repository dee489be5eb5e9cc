/*
 * Checks the two home-screen widget sizes against the player. Both show the current track, its
 * number, the play state, the cover and the shuffle and repeat toggles, and their buttons send
 * commands that the service carries out. WidgetHost applies partial updates to the view that
 * Robolectric's widget manager holds, so the test can read the views after each update. click taps
 * a view, then delivers the queued service commands, idling before and after the delivery.
 */
package callenia.music.mini;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs WidgetHost as the shadow for AppWidgetManager in this class's tests.
 */
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTestCase {
    /** The home screen's side of a partial update: the actions are applied to the widget's view. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // Reapplying the actions to the hosted view is how a partial update becomes visible in
            // the view the test reads.
            views.reapply(getViewFor(id).getContext(), getViewFor(id));
        }
    }

    /**
     * Set in the test after the service starts. The helpers below read it.
     */
    private ShadowAppWidgetManager widgets;

    @Test
    public void widgetsShowTrackPlayStateAndModesAndTheirButtonsDriveTheService() throws Exception {
        // Only one.mp3 has a cover, whose bitmap is checked below as 40 pixels wide. two.mp3 has
        // none.
        File one = trackWithCover("one.mp3", "One", "Band", 10000, 3, 40, 20);
        File two = track("two.mp3", "Two", "Duo", 10000);
        Player.getInstance(app).addTracks(Arrays.asList(new Track(one.getPath()), new Track(two.getPath())));
        // After the tracks are added and next() is called, both widgets show One as track 1 of 2
        // with the play icon.
        Player.getInstance(app).next();
        startService();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        int big = widgets.createWidget(WidgetProvider42.class, R.layout.widget42);
        int small = widgets.createWidget(WidgetProvider41.class, R.layout.widget41);

        for (int id : new int[]{big, small}) {
            assertEquals("One", text(id, R.id.title));
            assertEquals("Band", text(id, R.id.artist));
            assertEquals("1 / 2", text(id, R.id.number));
            assertEquals(R.drawable.btn_play, icon(id, R.id.btn_playpause));
            // The shuffle and repeat toggles stay hidden while both modes are off.
            assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.btn_shuffle).getVisibility());
            assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.btn_repeat).getVisibility());
            BitmapDrawable cover = (BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.cover)).getDrawable();
            assertEquals(40, cover.getBitmap().getWidth());
        }

        click(big, R.id.btn_playpause);
        // A tap on the big widget shows up on the small one as well.
        assertEquals(R.drawable.btn_pause, icon(small, R.id.btn_playpause));
        click(small, R.id.btn_next);
        assertEquals("Two", text(big, R.id.title));
        assertEquals("2 / 2", text(big, R.id.number));
        // Two has no cover, and after a second the cover view shows the default drawable.
        idle(Duration.ofSeconds(1));
        assertEquals(R.drawable.album_cover_default, icon(big, R.id.cover));
        click(big, R.id.btn_prev);
        assertEquals("One", text(small, R.id.title));

        // Modes set directly on the player, not through widget buttons, still appear on both
        // widgets. Repeat mode 2 shows the repeat-one icon.
        Player.getInstance(app).setShuffle(true);
        Player.getInstance(app).setRepeatMode(2);
        for (int id : new int[]{big, small}) {
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.btn_shuffle).getVisibility());
            assertEquals(R.drawable.toggle_shuffle_on, icon(id, R.id.btn_shuffle));
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.btn_repeat).getVisibility());
            assertEquals(R.drawable.toggle_repeat_one, icon(id, R.id.btn_repeat));
        }
        click(big, R.id.btn_playpause);
        assertEquals(R.drawable.btn_play, icon(big, R.id.btn_playpause));
    }

    private void click(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        idle(Duration.ofMillis(10));
        // Widget buttons reach the service as commands that deliverServiceCommands hands on. The
        // idles let the work posted before and after the delivery run.
        deliverServiceCommands();
        idle(Duration.ofMillis(10));
    }

    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private int icon(int widget, int id) {
        // Returns the resource id the drawable was created from, so icons are compared by their
        // resource.
        return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
