/*
 * Reports playback to a scrobbling app by broadcasting a play-state intent that carries the track
 * details. State 0 marks a change to a different track, 1 the same track picked again, 2 a pause
 * and 3 a completion. A null track sends nothing.
 */
package callenia.music.mini;

import android.content.Context;
import android.content.Intent;

public class Scrobbler {

    Context context;
    Track lastTrack;

    public Scrobbler(Context context) {
        this.context = context;
    }

    private void sendState(Track track, int state) {
        if (track == null) {
            return;
        }
        Intent i = new Intent("com.adam.aslfms.notify.playstatechanged");
        i.putExtra("state", state);
        i.putExtra("app-name", context.getString(R.string.app_name));
        i.putExtra("app-package", context.getPackageName());
        i.putExtra("artist", track.getArtist());
        i.putExtra("album", track.getAlbum());
        i.putExtra("track", track.getTitle());
        // Integer division by 1000, so a duration of 215500 is sent as 215.
        i.putExtra("duration", track.getDuration() / 1000);
        context.sendBroadcast(i);
    }

    public void onTrackChanged(Track track) {
        // Tracks are compared by identity, so only the same Track object counts as picked again.
        if (track == lastTrack) {
            sendState(track, 1); // same track is selected again
        } else {
            sendState(track, 0);
        }
        lastTrack = track;
    }

    public void onPaused(Track track) {
        sendState(track, 2);
    }

    public void onComplete(Track track) {
        sendState(track, 3);
    }
}
