/*
 * Supplies the skin engine with the skin package chosen in the default preferences. On a skin
 * error it removes that preference and shows a toast.
 */
package callenia.music.mini;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import callenia.core.Skin;

public class SkinPrefs implements Skin.SkinHost {
  private final Context appContext;

  public SkinPrefs(Context context) {
    // Keeping the application context stops this object from holding on to an activity.
    appContext = context.getApplicationContext();
  }

  @Override
  public String getSkinPackage() {
    return PreferenceManager.getDefaultSharedPreferences(appContext)
        .getString(appContext.getString(R.string.pref_skin), "");
  }

  @Override
  public void reportError(String message) {
    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        .remove(appContext.getString(R.string.pref_skin)).apply();
    Toast.makeText(appContext, message + System.getProperty("line.separator") +
        "Resetting to default...", Toast.LENGTH_LONG).show();
  }
}
