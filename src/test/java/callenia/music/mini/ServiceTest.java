/*
 * Runs the media service against Robolectric's shadows with a playlist of two 10 s tracks, and
 * reads its results from outside: the notification's inflated view, the metadata caught by
 * SessionShadow, scrobble broadcasts, play counts in FileInfoDb and the service's position.
 * Commands arrive as service intents, media-button broadcasts, phone-call states, audio-focus
 * changes and the becoming-noisy broadcast; settle follows each so queued service commands and the
 * work they post run before the asserts.
 */
package callenia.music.mini;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ServiceTest.SessionShadow.class)
public class ServiceTest extends AppTestCase {
    /** The system's side of the media session: keeps what the app publishes. */
    @Implements(MediaSession.class)
    public static class SessionShadow {
        /**
         * Static, so the last value set by any session stays here for the asserts to read.
         */
        static MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata = value;
        }
    }

    private File one, two;

    /**
     * The tracks go into the Player singleton before the service starts, so it starts with them in
     * the playlist.
     */
    private MediaService playlistOfTwo() throws Exception {
        one = track("one.mp3", "One", "Band", 10000);
        two = track("two.mp3", "Two", "Duo", 10000);
        Player.getInstance(app).addTracks(Arrays.asList(new Track(one.getPath()), new Track(two.getPath())));
        return startService();
    }

    @Test
    public void servicePlaysOnThroughThePlaylistAndPausesForCallsAndFocusLoss() throws Exception {
        // Previous button shown, next button hidden, a 60000 ms wait before an idle service stops
        // itself, and a repeat mode under which the end of Two wraps back to One.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_notification_prev_button), true)
                .putBoolean(app.getString(R.string.pref_notification_next_button), false)
                .putInt(app.getString(R.string.pref_service_stop), 60000)
                .putInt("Mode.Repeat", 1).apply();
        MediaService service = playlistOfTwo();

        command("callenia.music.play");
        assertEquals("One", notificationText(R.id.title));
        assertEquals(R.drawable.btn_pause_normal, notificationIcon(R.id.btn_playpause));
        assertEquals(View.VISIBLE, notification().findViewById(R.id.btn_prev).getVisibility());
        assertEquals(View.GONE, notification().findViewById(R.id.btn_next).getVisibility());
        assertEquals("One", SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        // The scrobble broadcast gives state 0 on play and 2 on pause, with the duration in whole
        // seconds: 10000 ms gives 10.
        Intent scrobble = lastScrobble();
        assertEquals(0, scrobble.getIntExtra("state", -1));
        assertEquals("One", scrobble.getStringExtra("track"));
        assertEquals(10, scrobble.getIntExtra("duration", 0));

        idle(Duration.ofSeconds(3));
        command("callenia.music.pause");
        assertEquals(R.drawable.btn_play_normal, notificationIcon(R.id.btn_playpause));
        assertEquals(2, lastScrobble().getIntExtra("state", -1));
        idle(Duration.ofSeconds(3));
        command("callenia.music.play");
        idle(Duration.ofSeconds(1));
        // Three seconds played, three paused, one played again: 4000 ms, so paused time is not
        // counted.
        assertEquals(4000, service.getPosition(), 100);

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing phone pauses playback and the return to idle resumes it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        idle(Duration.ofSeconds(2));
        assertEquals(R.drawable.btn_play_normal, notificationIcon(R.id.btn_playpause));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertEquals(R.drawable.btn_pause_normal, notificationIcon(R.id.btn_playpause));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        idle(Duration.ofSeconds(2));
        assertEquals(R.drawable.btn_play_normal, notificationIcon(R.id.btn_playpause));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        // Still about 4000 after the call and the focus loss, so neither pause let the position
        // move on.
        assertEquals(4000, service.getPosition(), 100);

        // Seven more seconds take One past its 10 s end: Two plays and only One's count has risen.
        idle(Duration.ofSeconds(7));
        settle();
        assertEquals("Two", notificationText(R.id.title));
        assertEquals(1, FileInfoDb.getInstance(app).getCount(one.getPath()));
        assertEquals(0, FileInfoDb.getInstance(app).getCount(two.getPath()));
        // Another 11 s finish Two; with repeat on, One plays again and Two's count is now 1.
        idle(Duration.ofSeconds(11));
        settle();
        assertEquals("One", notificationText(R.id.title));
        assertEquals(1, FileInfoDb.getInstance(app).getCount(two.getPath()));

        command("callenia.music.stop");
        assertNull(notification());
        serviceController.unbind();
        // After stop and unbind the service waits: still running at 59 s, stopped by itself by 61
        // s, matching the 60000 ms set above.
        idle(Duration.ofSeconds(59));
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaKeysPlaySkipAndStopAndUnpluggingStops() throws Exception {
        playlistOfTwo();
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("One", notificationText(R.id.title));
        assertEquals(R.drawable.btn_pause_normal, notificationIcon(R.id.btn_playpause));
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", notificationText(R.id.title));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("One", notificationText(R.id.title));
        // Pausing from a key removes the notification, unlike the pause command above, which keeps
        // it with a play icon.
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertNull(notification());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(R.drawable.btn_pause_normal, notificationIcon(R.id.btn_playpause));
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(notification());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(R.drawable.btn_pause_normal, notificationIcon(R.id.btn_playpause));

        // Becoming noisy, as when headphones are unplugged, stops playback and removes the
        // notification.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertNull(notification());
        assertFalse(Player.getInstance(app).isPlaying());

        // a track that can't be read is not started
        ShadowMediaPlayer.addException(DataSource.toDataSource(one.getPath()), new FileNotFoundException());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertNull(notification());
        assertFalse(Player.getInstance(app).isPlaying());
    }

    @Test
    public void seeksStayWithinTheTrackWhetherPlayingOrPaused() throws Exception {
        MediaService service = playlistOfTwo();
        command("callenia.music.play");
        idle(Duration.ofSeconds(2));
        // A negative seek while playing lands at 0; the short idle runs before the position is
        // read.
        service.seekTo(-3000);
        idle(Duration.ofMillis(10));
        assertEquals(0, service.getPosition(), 100);

        command("callenia.music.pause");
        // Paused, seeks are clamped at once to the track's range, 0 to 10000 ms.
        service.seekTo(60000);
        assertEquals(10000, service.getPosition());
        service.seekTo(-1);
        assertEquals(0, service.getPosition());
    }

    private void command(String action) {
        app.startService(new Intent(action).setClass(app, MediaService.class));
        settle();
    }

    private void key(int code) {
        // Each key goes out as a down and then an up event, with everything settled after each.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
            settle();
        }
    }

    private void settle() {
        idle(Duration.ofMillis(10));
        // Idle, then deliver queued service intents, then idle again so work they post also runs.
        deliverServiceCommands();
        idle(Duration.ofMillis(10));
    }

    private View notification() {
        // Notification id 1 is null once the service has removed it, which the tests use to check
        // that; otherwise its RemoteViews are inflated into a throwaway FrameLayout so its views
        // can be read.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText(int id) {
        return ((TextView) notification().findViewById(id)).getText().toString();
    }

    private int notificationIcon(int id) {
        // Compares by the resource a drawable was created from, which tells the play and pause
        // icons apart.
        return shadowOf(((ImageView) notification().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent lastScrobble() {
        Intent last = null;
        // Keeps the last broadcast with the scrobble action, or null if none was sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            last = "com.adam.aslfms.notify.playstatechanged".equals(sent.getAction()) ? sent : last;
        }
        return last;
    }
}
