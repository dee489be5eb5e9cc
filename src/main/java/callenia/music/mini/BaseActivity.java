/*
 * Base for screens that load a skin engine and keep the media service running while visible.
 * onCreate builds the skin preferences and engine, onStart starts and binds the service, and the
 * connection callbacks set or clear mediaService. Until binding completes, mediaService is null.
 */
package callenia.music.mini;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import callenia.core.Skin;

public class BaseActivity extends FragmentActivity implements ServiceConnection {
  public Skin engine;
  /**
   * Null before the binder arrives and after a disconnect, so callers must check it.
   */
  public MediaService mediaService;
  protected SkinPrefs skinStore;
  private Player player;

  public Player getPlayer () {
    // Created on first request and cached for the rest of the activity's life.
    if (player == null) player = Player.getInstance(this);
    return player;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    skinStore = new SkinPrefs(this);
    engine = new Skin(this, skinStore, R.integer.skin_version);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    mediaService = ((MediaService.LocalBinder)binder).getService();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    mediaService = null;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = new Intent(this, MediaService.class);
    // Starting the service before binding with flags 0 keeps it running after onStop unbinds.
    startService(intent);
    bindService(intent, this, 0);
  }

  @Override
  protected void onStop() {
    super.onStop();
    unbindService(this);
  }
}
