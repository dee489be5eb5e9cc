/*
 * Drives the lock-screen and remote controls through a RemoteControlClient. register creates and
 * registers the client and a media-button receiver aimed at MediaReceiver; stop, pause and
 * updateMetadata then act on that client, so they need register to have run first. updateMetadata
 * also publishes the player's playing or paused state and the transport keys it accepts, and
 * unregister drops the client so the next register builds a fresh one.
 */
package callenia.music.mini;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RemoteMediaControls extends MediaControls {

    private RemoteControlClient client;
    private final Context context;

    public RemoteMediaControls(Context context) {
        this.context = context;
    }

    private void setState(int state) {
        // Each use of the client sits behind this SDK check as well as the class-level target
        // annotation, so the calls are skipped on older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            client.setPlaybackState(state);
        }
    }

    @Override
    public void stop() {
        setState(RemoteControlClient.PLAYSTATE_STOPPED);
    }

    @Override
    public void register(AudioManager am) {
        // The client == null test keeps repeated register calls from building and registering a
        // second client.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                client == null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(new ComponentName(context, MediaReceiver.class));
            // The broadcast PendingIntent sends media-button presses to MediaReceiver, the same
            // component registered as the media-button receiver below.
            client = new RemoteControlClient(PendingIntent.getBroadcast(
                    context.getApplicationContext(), 0, intent, 0));
            am.registerMediaButtonEventReceiver(
                    new ComponentName(context, MediaReceiver.class));
            am.registerRemoteControlClient(client);
        }
    }

    @Override
    public void updateMetadata(Track track, Bitmap art) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Setting metadata also sets the state to the player's and offers play, pause,
            // previous, next and stop keys.
            client.setPlaybackState(Player.getInstance(context).isPlaying() ?
                    RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);

            client.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

            if (track != null) {
                // editMetadata(true) starts from empty metadata, so any key left out is cleared
                // rather than kept from the previous track.
                client.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                                track.getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                track.getAlbum())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                                track.getTitle())
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                                track.getDuration())
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art)
                        .apply();
            } else {
                // With no track the text fields are cleared and the duration set to zero, while
                // the artwork is still passed through as given.
                client.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, null)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art)
                        .apply();
            }
        }
    }

    @Override
    public void pause() {
        setState(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    @Override
    public void unregister(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Clears client, so a later register() creates and registers a new one.
            am.unregisterRemoteControlClient(client);
            client = null;
            am.unregisterMediaButtonEventReceiver(
                    new ComponentName(context, MediaReceiver.class));
        }
    }
}
