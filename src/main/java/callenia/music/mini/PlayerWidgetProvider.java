/*
 * Base for home-screen widget providers: each system update refreshes all widgets through
 * WidgetUpdater, using Player.peekInstance.
 */
package callenia.music.mini;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public abstract class PlayerWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    WidgetUpdater.updateAll(Player.peekInstance(context));
  }
}
