/*
 * Connects the app to an Android MediaSession, for API 21 and up. Commands from the session, such
 * as media buttons and system transport controls, become explicit intents started on MediaService.
 * In the other direction, the player pushes track metadata and playback state into the session.
 * register() creates the session lazily, so it has to run before stop(), pause(), updateMetadata()
 * or unregister(), which use the session field without a null check. One PlaylistState.Builder is
 * kept for the object's lifetime, so the action set from the constructor is carried into every
 * state built later.
 */
package callenia.music.mini;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

@TargetApi(21)
public class MediaSessionController extends MediaControls {

    private final Context context;
    /**
     * Reused for every update, so each state built inherits the action flags set once in the
     * constructor.
     */
    private final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
    private MediaSession session;
    private final MediaSession.Callback callback = new MediaSession.Callback() {

        // The command name is the intent action, and the intent is addressed to MediaService by
        // component, so it is delivered through startService even though the action string is
        // app-specific.
        private void sendCommand(Context context, String commandName) {
            Intent i = new Intent(commandName);
            i.setComponent(new ComponentName(context, MediaService.class));
            context.startService(i);
        }

        @Override
        public void onPause() {
            // As with the media keys in MediaReceiver, pause stops and play plays, whatever the
            // service's state.
            sendCommand(context, "callenia.music.stop");
        }

        @Override
        public void onPlay() {
            sendCommand(context, "callenia.music.play");
        }

        @Override
        public void onSkipToNext() {
            sendCommand(context, "callenia.music.next");
        }

        @Override
        public void onSkipToPrevious() {
            sendCommand(context, "callenia.music.prev");
        }

        // Sends the same command as onPause, so stop and pause requests from a controller do the
        // same thing.
        @Override
        public void onStop() {
            sendCommand(context, "callenia.music.stop");
        }
    };

    public MediaSessionController(Context context) {
        this.context = context;
        // These flags tell controllers which transport commands the session accepts; they stay on
        // the builder for all later states.
        stateBuilder.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP);
    }

    @Override
    public void stop() {
        // Every state this class builds reports an unknown position at normal speed, so
        // controllers get no progress to show.
        stateBuilder.setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        session.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void register(AudioManager audioManager) {
        // The session is created once and then kept; later calls after unregister() only
        // reactivate the same session.
        if (session == null) {
            session = new MediaSession(context, "mMusic");
            session.setCallback(callback);
            // These flags route media button and transport-control events to the callback above.
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        session.setActive(true);
    }

    @Override
    public void updateMetadata(Track track, Bitmap albumArt) {
        // A null track sends empty metadata, which clears the title, art and rating shown by
        // controllers.
        if (track != null) {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            // The title goes under both the display key and the plain key, so controllers that
            // read either one show it.
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, track.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, track.getTitle());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, track.getArtist());
            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, track.getAlbum());
            // Play count is used as the star value on a five-star scale, so a track played more
            // than five times shows five stars.
            metadataBuilder.putRating(MediaMetadata.METADATA_KEY_RATING, Rating.newStarRating(Rating.RATING_5_STARS, Math.min(track.getPlayCount(), 5)));
            // The same bitmap is stored under both art keys; a null albumArt leaves both entries
            // without a picture.
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt);
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
            session.setMetadata(metadataBuilder.build());
        } else {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            session.setMetadata(metadataBuilder.build());
        }
        // Any metadata update also sets the session's state to the player's.
        stateBuilder.setState(Player.getInstance(context).isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        session.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void pause() {
        stateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        session.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void unregister(AudioManager audioManager) {
        // Only deactivates the session; the object stays, so a later register() calls
        // setActive(true) on it again.
        session.setActive(false);
    }
}
