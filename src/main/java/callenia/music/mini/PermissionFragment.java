/*
 * Explains which runtime permissions are missing and, when the button is pressed, requests storage
 * and phone-state access together. The message lists only the permissions not yet granted.
 */
package callenia.music.mini;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import callenia.core.StringUtils;

public class PermissionFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.view_initial_permissions, container, false);
    view.setPadding(0, MediaUtils.getStatusBarHeight(getActivity()), 0, 0);

    Button okButton = (Button)view.findViewById(android.R.id.button1);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Request code 1; the result is delivered to the activity's onRequestPermissionsResult,
        // not to this fragment.
        ActivityCompat.requestPermissions(getActivity(),
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
      }
    });

    String text = "";
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      text += getString(R.string.permission_storage);
    }
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      // Adds the separator only when the storage text is already present.
      if (!StringUtils.isBlank(text)) text += "[p]";
      text += getString(R.string.permission_phone);
    }
    // Square brackets become angle brackets, so "[p]" turns into a paragraph tag for
    // Html.fromHtml. With both permissions missing the result is the storage text, then <p>, then
    // the phone text. Brackets inside the string resources are converted too.
    text = text.replace("[", "<").replace("]", ">");
    ((TextView)view.findViewById(android.R.id.text1)).setText(Html.fromHtml(text));
    return view;
  }
}
