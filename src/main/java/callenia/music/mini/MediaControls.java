/*
 * Picks a platform-specific remote media control helper by API level and forwards every call to
 * it; below Ice Cream Sandwich there is no helper and every method does nothing. Subclasses use
 * the protected constructor, which leaves delegate null, and override each method with their own
 * work.
 */
package callenia.music.mini;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;

public class MediaControls {
    /**
     * Null on old platforms and inside subclasses, which is why each forwarding method checks it.
     */
    final MediaControls delegate;

    protected MediaControls() {
        delegate = null;
    }

    public MediaControls(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            delegate = null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            delegate = new RemoteMediaControls(context);
        } else {
            delegate = new MediaSessionController(context);
        }
    }

    public void stop() {
        if (delegate != null) {
            delegate.stop();
        }
    }

    public void register(AudioManager am) {
        if (delegate != null) {
            delegate.register(am);
        }
    }

    public void updateMetadata(Track track, Bitmap art) {
        if (delegate != null) {
            delegate.updateMetadata(track, art);
        }
    }

    public void pause() {
        if (delegate != null) {
            delegate.pause();
        }
    }

    public void unregister(AudioManager am) {
        if (delegate != null) {
            delegate.unregister(am);
        }
    }
}
