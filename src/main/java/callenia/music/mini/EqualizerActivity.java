/*
 * Shows an EqualizerFragment as the whole content, adding it only on first creation because
 * recreation restores it.
 */
package callenia.music.mini;

import android.os.Bundle;

public class EqualizerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		if (state == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EqualizerFragment()).commit();
		}
	}
}
