/*
 * Single shared instance; getIndex returns 0 for any key and clear does nothing.
 */
package callenia.music.mini;

import android.content.Context;

public class MiniSettings {
  private static MiniSettings instance;

  public static MiniSettings getInstance(Context context) {
    if (instance == null) {
      instance = new MiniSettings();
    }
    return instance;
  }

  public int getIndex(String switchKey) {
    return 0;
  }

  public static void clear() {
  }
}
