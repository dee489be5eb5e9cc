/*
 * Plays the audio tracks chosen by a Player object through one MediaPlayer, and keeps a playback
 * notification in step with them. Most actions sent to onStartCommand are passed on to Player,
 * while the system actions drive the MediaPlayer directly through startPlayback, pausePlayback and
 * shutdown. Call-state and audio-focus listeners share the interruption flags, so playback paused
 * by them resumes only once the phone is idle and focus is back. The service stops itself when no
 * client is bound, it is not in the foreground and nothing plays, after a delay read from
 * preferences. Equalizer, bass boost and virtualizer are attached to the MediaPlayer's audio
 * session.
 */
package callenia.music.mini;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

public class MediaService extends Service
        implements MediaPlayer.OnCompletionListener {
    private final LocalBinder binder = new LocalBinder();
    private final Scrobbler trackLogger = new Scrobbler(this);
    private final MediaControls mediaControls = new MediaControls(this);
    /**
     * Set only when a call or focus loss paused playback; resumeIfInterrupted and stopPlayback
     * clear it, so a user's own stop is never undone by a later resume.
     */
    private boolean wasPlayingBeforeInterruption = false;
    /**
     * Both this and phoneIdle must be true before interrupted playback resumes.
     */
    private boolean audioFocused = true;
    private AudioManager audioManager;
    private boolean phoneIdle = true;
    private boolean isForeground = false;
    /**
     * Can stay true after isForeground turns false, because stopPlayback(false) leaves the
     * notification on screen.
     */
    private boolean notificationShown = false;
    /**
     * Raised in onBind and lowered in onUnbind; any value above zero keeps the service active.
     */
    private int bindCount = 0;
    /**
     * Holds the delayed self-stop, and is null when none is pending.
     */
    private Handler stopHandler = null;

    private Player player;
    /**
     * The track loaded into mediaPlayer, compared by reference with Player's current track to tell
     * whether the track has changed.
     */
    private Track currentTrack = null;
    /**
     * Set to null in onDestroy, which is why isPlayerPlaying and releaseTrack check for null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Handles the notification's delete intent, which broadcasts the stop action.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            player.stop();
        }
    };

    /**
     * In the foreground the notification is rebuilt through startForegroundPlayback, which also
     * refreshes media-control metadata; otherwise it is reposted only if it is still shown.
     */
    private final BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isForeground())
                startForegroundPlayback();
            else if (isNotificationShown())
                updateNotification();
        }
    };

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneIdle = true;
                    resumeIfInterrupted();
                    break;
                // Ringing and an active call both count as busy and pause playback.
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneIdle = false;
                    pauseForInterruption();
                    break;
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Even a loss that allows ducking pauses playback instead of lowering the volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioFocused = false;
                    pauseForInterruption();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocused = true;
                    resumeIfInterrupted();
                    break;
            }
        }
    };

    private Notification buildNotification(Track current) {
        Intent intent = new Intent(this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with no flags, so each rebuild hands back the same PendingIntent for
        // opening Main.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
        // Uses the builder path on API 24 and up, the template-wrapping path on API 21 to 23, and
        // the legacy Notification constructor below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return buildNotificationApi24(current, pending);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return buildNotificationApi21(current, pending);
        else {
            Notification info = new Notification(
                    player.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause,
                    current == null ? null : current.getTitle(), 0);
            info.contentView = buildRemoteViews(current, false);
            info.contentIntent = pending;
            return info;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Notification buildNotificationApi24(Track current, PendingIntent open) {
        // Swiping the notification away broadcasts the stop action, which stopReceiver turns into
        // player.stop().
        PendingIntent stop = PendingIntent.getBroadcast(this, 0, new Intent("callenia.music.stop"), 0);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(player.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause)
                .setTicker(current == null ? null : current.getTitle())
                .setContentIntent(open)
                .setColor(0xFF000000)
                .setDeleteIntent(stop)
                .setContent(buildRemoteViews(current, false))
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification wrap = builder.build();
        // The expanded view is set on the built Notification, after build.
        wrap.bigContentView = buildRemoteViews(current, true);
        return wrap;
    }

    /**
     * Adds each extra as a boolean true. A PendingIntent with extras gets a request code from the
     * low 28 bits of the clock, which keeps it non-negative; one without extras gets code 0.
     * Extras don't make PendingIntents distinct, so with FLAG_UPDATE_CURRENT the
     * stop-with-keep_notification intent of the play/pause button and the plain stop intent of the
     * remove button would otherwise share one PendingIntent and overwrite each other's extras.
     */
    private PendingIntent createServiceIntent(String action, String... extras) {
        Intent serviceIntent = new Intent(this, MediaService.class);
        serviceIntent.setAction(action);
        for (String extra : extras)
            serviceIntent.putExtra(extra, true);
        int code = extras.length != 0 ? (int) (System.currentTimeMillis() & 0x0FFFFFFF) : 0;
        return PendingIntent.getService(this, code, serviceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews buildRemoteViews(Track current, boolean extended) {
        // The extended view picks the big layout, with its own variant on API 24 and up.
        RemoteViews views = new RemoteViews(getPackageName(),
                extended ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? R.layout.notification_big_n : R.layout.notification_big)
                        : R.layout.notification);

        // Below API 11 the view gets no buttons or click intents, only the cover icon and text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The button preferences apply only to the compact view. By default previous is hidden
            // and play/pause and next are shown.
            if (!extended) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                boolean showPrev = prefs.getBoolean(getString(R.string.pref_notification_prev_button), false);
                boolean showPlayPause = prefs.getBoolean(getString(R.string.pref_notification_play_button), true);
                boolean showNext = prefs.getBoolean(getString(R.string.pref_notification_next_button), true);

                views.setViewVisibility(R.id.btn_playpause, showPlayPause ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.btn_prev, showPrev ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.btn_next, showNext ? View.VISIBLE : View.GONE);
            }
            views.setImageViewResource(R.id.btn_playpause,
                    player.isPlaying() ? R.drawable.btn_pause_normal : R.drawable.btn_play_normal);
            // This intent depends on the state at build time, so the notification must be rebuilt
            // after every play or pause.
            views.setOnClickPendingIntent(R.id.btn_playpause, getPlayPauseIntent());
            views.setOnClickPendingIntent(R.id.btn_prev, createServiceIntent("callenia.music.prev"));
            views.setOnClickPendingIntent(R.id.btn_next, createServiceIntent("callenia.music.next"));
            views.setOnClickPendingIntent(R.id.remove, createServiceIntent("callenia.music.stop"));
            // Shown only while paused and still in the foreground; it is hidden while playing and
            // once the service has left the foreground.
            views.setViewVisibility(R.id.remove, player.isPlaying() || !isForeground ?
                    View.INVISIBLE : View.VISIBLE);
        }

        views.setImageViewResource(R.id.cover,
                player.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause);
        if (current != null) {
            views.setTextViewText(R.id.title, current.getTitle());
            views.setTextViewText(R.id.artist, current.getArtist());
            views.setTextViewText(R.id.album, current.getAlbum());
            if (extended)
                views.setTextViewText(R.id.number, PlayerFragment.formatTrackNumber(player));
        } else {
            // Texts are set to null rather than skipped so that no earlier track's details remain.
            views.setTextViewText(R.id.title, null);
            views.setTextViewText(R.id.artist, null);
            views.setTextViewText(R.id.album, null);
            if (extended)
                views.setTextViewText(R.id.number, null);
        }
        return views;
    }

    /**
     * isForeground is cleared before updateNotification, so the kept notification hides its remove
     * button. It is also cleared before stopIfIdle, so the idle check can succeed. With
     * removeNotification false the notification stays and is redrawn in its stopped state.
     */
    private void stopPlayback(boolean removeNotification) {
        player.saveStateNow();
        isForeground = false;
        stopForeground(removeNotification);
        wasPlayingBeforeInterruption = false;
        if (removeNotification)
            notificationShown = false;
        else
            updateNotification();
        stopIfIdle();
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * The platform's media notification layouts and content container are looked up by name,
     * emptied, and filled with this app's compact and big views. The big custom view also gets a
     * copy of the big template added under android.R.id.empty.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification buildNotificationApi21(Track current, PendingIntent open) {
        PendingIntent stop = PendingIntent.getBroadcast(this, 0, new Intent("callenia.music.stop"), 0);
        // Wraps the custom views into the platform's media notification templates
        int contentId = Resources.getSystem().getIdentifier("status_bar_latest_event_content", "id", "android");
        int bigLayoutId = Resources.getSystem().getIdentifier("notification_template_material_big_media_narrow", "layout", "android");
        int normalLayoutId = Resources.getSystem().getIdentifier("notification_template_material_media", "layout", "android");

        RemoteViews small = buildRemoteViews(current, false);
        RemoteViews big = buildRemoteViews(current, true);
        big.addView(android.R.id.empty, new RemoteViews("android", bigLayoutId));

        RemoteViews expanded = new RemoteViews("android", bigLayoutId);
        expanded.removeAllViews(contentId);
        expanded.addView(contentId, big);

        RemoteViews compact = new RemoteViews("android", normalLayoutId);
        compact.removeAllViews(contentId);
        compact.addView(contentId, small);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(player.isPlaying() ? R.drawable.notif_play : R.drawable.notif_pause)
                .setTicker(current == null ? null : current.getTitle())
                .setContentIntent(open)
                .setColor(0xFF000000)
                .setDeleteIntent(stop)
                .setContent(compact)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification wrap = builder.build();
        wrap.bigContentView = expanded;
        return wrap;
    }

    /**
     * Below API 21 the notification is always removed. From API 21 on it stays only when
     * keepNotification is true, so true on API 19 still gives stopPlayback(true).
     */
    private void shutdown(boolean keepNotification) {
        mediaControls.stop();
        releaseTrack();
        stopPlayback(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !keepNotification);
    }

    private boolean hasBoundClients() {
        return bindCount > 0;
    }

    /**
     * The timeout preference is in milliseconds. The default of -1 means the service never stops
     * itself here, 0 stops it at once, and a positive value schedules a stop. Earlier pending
     * stops are cancelled first, so only the latest delay counts. With 60000, the service stops 60
     * seconds after the last idle check, and only if it is still inactive when the delay runs out.
     */
    private void stopIfIdle() {
        if (!isActive()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int timeout = prefs.getInt(getString(R.string.pref_service_stop), -1);
            if (timeout == 0)
                stopSelf();
            if (timeout > 0) {
                if (stopHandler != null)
                    stopHandler.removeCallbacksAndMessages(null);
                if (stopHandler == null)
                    stopHandler = new Handler();
                stopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopHandler = null;
                        if (!isActive())
                            stopSelf();
                    }
                }, timeout);
            }
        }
    }

    private boolean isActive() {
        return hasBoundClients() || isForeground() || player.isPlaying();
    }

    /**
     * Each effect is made in its own try, so one that fails leaves its field null without blocking
     * the others. All three follow the single enabled flag of player.equalizer.
     */
    private void initAudioEffects() {
        // Effects made before are released first, so making them again leaks none.
        releaseAudioEffects();
        try {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            short[] levels = player.equalizer.getBands();
            // Saved band levels are applied only when their count matches this device's equalizer
            // bands, so levels saved for 5 bands are ignored on a device with 10.
            if (levels != null && levels.length == equalizer.getNumberOfBands())
                for (short i = 0; i < levels.length; i++)
                    equalizer.setBandLevel(i, levels[i]);
            equalizer.setEnabled(player.equalizer.isEnabled());
        } catch (Throwable e) {
            equalizer = null;
        }
        try {
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            bassBoost.setStrength(player.equalizer.getBassBoost());
            bassBoost.setEnabled(player.equalizer.isEnabled());
        } catch (Throwable e) {
            bassBoost = null;
        }
        try {
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
            virtualizer.setStrength(player.equalizer.getVirtualizer());
            virtualizer.setEnabled(player.equalizer.isEnabled());
        } catch (Throwable e) {
            virtualizer = null;
        }
    }

    private void resumeIfInterrupted() {
        if (wasPlayingBeforeInterruption && phoneIdle && audioFocused) {
            wasPlayingBeforeInterruption = false;
            player.play();
        }
    }

    private void pauseForInterruption() {
        // Only real playback sets the flag, so an interruption that arrives while paused never
        // causes a resume later.
        if (player.isPlaying()) {
            wasPlayingBeforeInterruption = true;
            player.pause();
        }
    }

    private PendingIntent getPlayPauseIntent() {
        // While playing on API 21 and up the button sends stop with keep_notification, so
        // onStartCommand calls player.stop(true). Older versions send pause. When not playing it
        // sends playpause.
        return player.isPlaying() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                createServiceIntent("callenia.music.stop", "callenia.music.flags.keep_notification") : createServiceIntent("callenia.music.pause"))
                : createServiceIntent("callenia.music.playpause");
    }

    private Track fetchCurrentTrack() {
        Track current = player.getCurrentTrack();
        if (current != null) {
            current.ensureLoaded(this);
        }
        return current;
    }

    private void startForegroundPlayback() {
        Track current = fetchCurrentTrack();
        // Uses notification id 1, the same as updateNotification, so each call replaces the
        // other's notification.
        startForeground(1, buildNotification(current));
        isForeground = true;
        notificationShown = true;
        // The wake lock is not reference counted (see onCreate), so repeated calls need only one
        // release.
        if (!wakeLock.isHeld())
            wakeLock.acquire();
        mediaControls.updateMetadata(current, player.getArtwork());
    }

    private void updateNotification() {
        Track current = fetchCurrentTrack();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).
                notify(1, buildNotification(current));
    }

    private boolean isNotificationShown() {
        return notificationShown;
    }

    private boolean isForeground() {
        return isForeground;
    }

    private void startPlayback() {
        // A repeat call for the track already playing, compared by reference, does nothing. A
        // different track stops the old one before the reload.
        if (mediaPlayer.isPlaying()) {
            if (currentTrack == player.getCurrentTrack())
                return;
            mediaPlayer.stop();
        }

        try {
            currentTrack = player.getCurrentTrack();
            if (currentTrack == null)
                return;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(currentTrack.getPath());
            // Prepares synchronously. A failed path falls into the catch, stops the player, and
            // never calls start.
            mediaPlayer.prepare();

            // Stores the real length on the track, which getDuration and the clamp in seekTo read.
            currentTrack.setDuration(mediaPlayer.getDuration());
        } catch (IOException e) {
            // A track that can't be prepared is not started; the player stops instead.
            player.stop();
            return;
        }
        // Resumes from the position Player saved, which releaseTrack or seekTo wrote while nothing
        // was playing.
        mediaPlayer.seekTo(player.getPosition());
        mediaPlayer.start();

        startForegroundPlayback();
        trackLogger.onTrackChanged(player.getCurrentTrack());

        // Registered again on every start, as well as once in onCreate.
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaReceiver.class));
    }

    private void releaseTrack() {
        // Acts only while audio is playing, so calling it when paused or stopped does nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // The position is saved back only if Player still points at the loaded track, so a new
            // track never inherits an old track's position.
            if (player.getCurrentTrack() == currentTrack)
                player.seekTo(mediaPlayer.getCurrentPosition());
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentTrack = null;

            trackLogger.onPaused(player.getCurrentTrack());
        }
    }

    private void pausePlayback() {
        mediaControls.pause();
        releaseTrack();
        // Keeps the service in the foreground with the wake lock held, and redraws the
        // notification in its paused state.
        startForegroundPlayback();
    }

    private boolean isPlayerPlaying() {
        // Null after onDestroy, and then counted as not playing.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void releaseAudioEffects() {
        if (equalizer != null)
            equalizer.release();
        if (bassBoost != null)
            bassBoost.release();
        if (virtualizer != null)
            virtualizer.release();
        equalizer = null;
        bassBoost = null;
        virtualizer = null;
    }

    /**
     * Creates the effects on first use. The result can still be null if the platform failed to
     * create the equalizer.
     */
    public Equalizer getEqualizer() {
        if (equalizer == null)
            initAudioEffects();
        return equalizer;
    }

    public void seekTo(int milliseconds) {
        // Clamps to the track's length, so -500 gives 0 and 400000 with a duration of 300000 gives
        // 300000.
        if (milliseconds < 0)
            milliseconds = 0;
        else if (milliseconds > getDuration())
            milliseconds = getDuration();
        // During playback the MediaPlayer seeks in place. Otherwise the position is stored in
        // Player, and startPlayback seeks to it later.
        if (isPlayerPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(milliseconds);
            mediaPlayer.start();
        } else
            player.seekTo(milliseconds);
    }

    public BassBoost getBassBoost() {
        if (bassBoost == null)
            initAudioEffects();
        return bassBoost;
    }

    public Virtualizer getVirtualizer() {
        if (virtualizer == null)
            initAudioEffects();
        return virtualizer;
    }

    public int getPosition() {
        // While playing the position comes live from the MediaPlayer, otherwise from Player's
        // stored position.
        return isPlayerPlaying() ? mediaPlayer.getCurrentPosition() : player.getPosition();
    }

    public int getDuration() {
        // Gives 0 without a current track. Otherwise it is the value stored on the track, which
        // startPlayback sets after prepare.
        return player.getCurrentTrack() != null ? player.getCurrentTrack().getDuration() : 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindCount++;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        stopIfIdle();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Player comes from getInstance and must exist before any listener or receiver below can
        // run.
        player = Player.getInstance(this);

        mediaPlayer.reset();
        mediaPlayer.setOnCompletionListener(this);
        // Effects are made here only when they are enabled; otherwise the getters create them on
        // demand.
        if (player.equalizer.isEnabled())
            initAudioEffects();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once for the music stream at creation and abandoned in onDestroy.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaReceiver.class));

        mediaControls.register(audioManager);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).
                listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MediaService.class.getName());
        // Not reference counted, so the one release in stopPlayback or onDestroy frees the lock
        // however often it was acquired.
        wakeLock.setReferenceCounted(false);

        WidgetUpdater.updateMode(player);

        // Tells playlist and track listeners to refresh now that the service exists.
        sendBroadcast(new Intent("callenia.music.playlist_changed"));
        sendBroadcast(new Intent("callenia.music.track_changed"));
        registerReceiver(stopReceiver, new IntentFilter("callenia.music.stop"));
        registerReceiver(trackReceiver, new IntentFilter("callenia.music.track_changed"));

        player.loadArtwork();
        player.loadLyric();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        unregisterReceiver(trackReceiver);

        mediaControls.unregister(audioManager);
        audioManager.abandonAudioFocus(focusListener);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaReceiver.class));

        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).
                listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        if (wakeLock.isHeld())
            wakeLock.release();

        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        releaseAudioEffects();

        ArtworkCache.clear();
    }

    /**
     * Actions are tested with separate ifs rather than else-ifs, and stopIfIdle runs after every
     * non-null action, so a command that leaves nothing active can start the idle stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("callenia.music.prev"))
                    if (!player.handleRewind(this))
                        player.previous();
                if (action.equals("callenia.music.next"))
                    player.next();
                if (action.equals("callenia.music.playpause")) {
                    // Toggling while playing calls stop, not pause.
                    if (player.isPlaying())
                        player.stop();
                    else
                        player.play();
                }
                if (action.equals("callenia.music.play"))
                    player.play();
                if (action.equals("callenia.music.stop"))
                    player.stop(intent.getBooleanExtra("callenia.music.flags.keep_notification", false));
                if (action.equals("callenia.music.pause"))
                    player.pause();
                if (action.equals("callenia.music.notification.update_required") && isNotificationShown())
                    updateNotification();
                if (action.equals("callenia.music.system.play"))
                    startPlayback();
                if (action.equals("callenia.music.system.stop"))
                    shutdown(intent.getBooleanExtra("callenia.music.flags.keep_notification", false));
                if (action.equals("callenia.music.system.pause"))
                    pausePlayback();
                stopIfIdle();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports the finished track to the scrobbler before currentTrack is cleared.
        trackLogger.onComplete(player.getCurrentTrack());
        // The finished track is counted, reloads its count when next shown, and the file
        // browser and playlist rows are told to refresh.
        if (currentTrack != null) {
            FileInfoDb.getInstance(this).incrementCount(currentTrack.getPath());
            currentTrack.markStale();
            sendBroadcast(new Intent("callenia.music.file_info_changed").putExtra("file", currentTrack.getPath()));
        }
        // Resetting the MediaPlayer and clearing currentTrack makes the next startPlayback load
        // the new track from scratch.
        mp.reset();
        currentTrack = null;
        player.resetPosition();
        // Plays on only if Player could advance and is still in its playing state; otherwise the
        // player stops.
        if (player.next() && player.isPlaying())
            player.play();
        else
            player.stop();
    }

    /**
     * Gives bound clients in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }
}
