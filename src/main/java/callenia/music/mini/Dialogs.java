/*
 * Shows prompts asking the user to open a store listing. showPromptOnce gates each prompt with two
 * preference keys: a hide flag set from the dialog's checkbox, and the time the prompt was first
 * checked. A prompt appears only after its interval in days has passed, and the method returns
 * whether it showed a dialog. Store links try the market scheme and fall back to the web page.
 */
package callenia.music.mini;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class Dialogs {
  public static void showDonationOrRate(Context context) {
    // The rate prompt is tried only when the donation prompt was not shown. On the very first call
    // both return false, so both timestamps are recorded together.
    if (!showPromptOnce(context, "HIDE_AD", "DELAY_AD", 10, R.string.donate_message, "callenia.music")) {
      showPromptOnce(context, "HIDE_AD.RATE", "DELAY_AD.RATE", 30, R.string.rate_message, "callenia.music.mini");
    }
  }

  public static void showRateDialog(final Context context, int title, String message) {
    new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.play_store, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openStoreListing(context, "callenia.music");
          }
        })
        .setNegativeButton(R.string.dismiss, null)
        .show();
  }

  public static boolean showPromptOnce(final Context context, final String hideKey, final String delayKey,
                                    long interval, int message, final String packageName) {
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(hideKey, false)) {
      return false;
    }
    Time now = new Time();
    now.setToNow();
    long last = PreferenceManager.getDefaultSharedPreferences(context).getLong(delayKey, 0);
    // Zero means this key was never checked. Now is stored as the start of the waiting period and
    // nothing is shown yet.
    if (last == 0) {
      PreferenceManager.getDefaultSharedPreferences(context).edit()
          .putLong(delayKey, now.toMillis(true)).apply();
      return false;
    }
    else if (now.toMillis(true) - last < interval * DateUtils.HOUR_IN_MILLIS * 24) {
      return false;
    }
    View dialogView = LayoutInflater.from(context).inflate(R.layout.donation, null);
    ((TextView)dialogView.findViewById(android.R.id.text1)).setText(message);

    CheckBox dismissCheckBox = (CheckBox)dialogView.findViewById(R.id.checkbox);
    dismissCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking writes false again, so the hide flag follows the box's final state.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(hideKey, isChecked).apply();
      }
    });

    new AlertDialog.Builder(context)
        .setPositiveButton(R.string.play_store, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openStoreListing(context, packageName);
          }
        })
        .setNegativeButton(R.string.dismiss, null)
        .setView(dialogView)
        .create().show();
    return true;
  }

  private static void openStoreListing(Context context, String packageName) {
    try {
      // The market scheme needs an app that handles it; ActivityNotFoundException falls back to
      // the web listing.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
    catch (ActivityNotFoundException anf) {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
    }
  }
}
