/*
 * Lets a list preference store its selected value as an int while the list itself works with
 * strings, converting on every read and write. A null default reads as 0.
 */
package callenia.core;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference
{
  public IntListPreference(Context context)
  {
    super(context);
  }

  public IntListPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected String getPersistedString(String defaultReturnValue)
  {
    int defaultInt = defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue);
    return String.valueOf(super.getPersistedInt(defaultInt));
  }

  @Override
  protected boolean persistString(String value)
  {
    return super.persistInt(Integer.parseInt(value));
  }
}
