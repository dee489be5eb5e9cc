/*
 * Turns system audio broadcasts into player commands: audio becoming noisy broadcasts a stop, and
 * media-button presses start MediaService with a command action.
 */
package callenia.music.mini;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaReceiver extends BroadcastReceiver {

	/**
	 * Starts MediaService explicitly by component, with the command carried as the intent action.
	 */
	private static void sendMediaCommand(Context c, String command) {
		Intent i = new Intent(command);
		i.setComponent(new ComponentName(c, MediaService.class));
		c.startService(i);
	}

	@Override
	public void onReceive(Context c, Intent i) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) {
			// The noisy case goes out as a broadcast rather than straight to the service.
			c.sendBroadcast(new Intent("callenia.music.stop"));
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
			KeyEvent event = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null) {
				// Only key-down events act, so a press, which also delivers a key-up, sends one
				// command.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (event.getKeyCode()) {
						// Headset hook and play/pause both toggle; stop and pause both map to the
						// stop command.
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
							sendMediaCommand(c, "callenia.music.playpause");
							break;
						}
						case KeyEvent.KEYCODE_MEDIA_STOP:
						case KeyEvent.KEYCODE_MEDIA_PAUSE: {
							sendMediaCommand(c, "callenia.music.stop");
							break;
						}
						case KeyEvent.KEYCODE_MEDIA_NEXT: {
							sendMediaCommand(c, "callenia.music.next");
							break;
						}
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
							sendMediaCommand(c, "callenia.music.prev");
							break;
						}
						case KeyEvent.KEYCODE_MEDIA_PLAY: {
							sendMediaCommand(c, "callenia.music.play");
							break;
						}
					}
				}
			}
		}
	}
}
