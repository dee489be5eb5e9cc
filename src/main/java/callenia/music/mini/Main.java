/*
 * Acts as the main screen, choosing in onCreate between a permission request, folder setup and the
 * paged player view with a navigation drawer. The drawer entries come from buildMenuItems, where
 * entries for external helper activities appear only if those activities are installed. The
 * save-playlist entry starts an activity with request code 1, and onActivityResult takes its
 * result, may add a root folder and then broadcasts a file-list change. The drawer, pager and
 * adapter are created only in the main-view branch, so the other callbacks check them for null.
 * onResume reapplies the orientation preference each time the activity resumes.
 */
package callenia.music.mini;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callenia.core.Checkable;
import callenia.core.StringUtils;
import callenia.music.mini.DrawerMenu.MenuItem;

public class Main extends BaseActivity implements ServiceConnection {
	private ViewPager pager;
	private DrawerMenu drawerNav;
	private MainPagerAdapter pagerAdapter;

	/**
	 * Offers to send feedback by email, prefilling the body with the app version, Android release,
	 * SDK level, build, language and device.
	 */
	private void showFeedbackDialog() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.menu_feedback).setMessage(R.string.feedback_tip)
				.setPositiveButton(R.string.feedback_write, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String info = "Version: 1.19.4.5 (63)\n"
								+ "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ", build " + Build.DISPLAY + "), " + Locale.getDefault().getLanguage() + "\n"
								+ "Device: " + Build.MANUFACTURER + " (" + Build.MODEL + ")\n";
						Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null))
								.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback")
								.putExtra(Intent.EXTRA_TEXT, info);
						// If no activity can take the chooser intent, the exception is caught and
						// a short toast is shown instead.
						try {
							startActivity(Intent.createChooser(i, getString(R.string.menu_feedback)));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Main.this, "There are no email client installed.", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Returns the configured skin package, or this app's own package name when none is set; the
	 * result is passed to the save-playlist activity.
	 */
	private String getSkin() {
		String skin = skinStore.getSkinPackage();
		return StringUtils.isBlank(skin) ? getPackageName() : skin;
	}

	private boolean hasNoRoots() {
		return Settings.getRootFolders(this).length == 0;
	}

	@Override
	protected void onPostCreate(Bundle state) {
		super.onPostCreate(state);

		// drawerNav is null when onCreate took the permission or folder-setup branch, so there is
		// no drawer layout to attach to.
		if (drawerNav != null) {
			drawerNav.attachTo((DrawerLayout) findViewById(R.id.drawer_layout));
		}
	}

	public List<MenuItem> buildMenuItems() {
		// One intent is reused to probe each external activity; only its component changes between
		// the checks.
		final Intent activityTemplate = new Intent();
		List<MenuItem> menu = new ArrayList<MenuItem>();
		// The equalizer entry is offered only from Gingerbread on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			menu.add(new MenuItem(R.string.menu_equalizer, R.drawable.menu_equalizer) {
				@Override
				public void onActivate() {
					startActivity(new Intent(Main.this, EqualizerActivity.class));
				}
			});
		}
		activityTemplate.setComponent(new ComponentName("callenia.music.playlist", "callenia.music.playlist.Save"));
		// The save entry is added only when the external playlist activity resolves, so activating
		// it has a target.
		if (!getPackageManager().queryIntentActivities(activityTemplate, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			menu.add(new MenuItem(R.string.menu_saveplaylist, R.drawable.menu_save) {
				@Override
				public void onActivate() {
					// The array is sized from getPlaylistSize, so that count must match the number
					// of tracks iterated below.
					String[] fileList = new String[getPlayer().getPlaylistSize()];
					int k = 0;
					for (Track track : getPlayer().getPlaylist()) {
						fileList[k] = track.getPath();
						k++;
					}
					Intent save = new Intent().setComponent(new ComponentName("callenia.music.playlist", "callenia.music.playlist.Save"))
							.putExtra("files", fileList)
							.putExtra("roots", Settings.getRootFolders(Main.this))
							.putExtra("skin", getSkin())
							.putExtra("caller", getPackageName());
					// Request code 1 ties this launch to onActivityResult, which reads the chosen
					// root and path back from the result.
					startActivityForResult(save, 1);
				}
			});
		}
		activityTemplate.setComponent(new ComponentName("callenia.music.sleep", "callenia.music.sleep.Timer"));
		if (!getPackageManager().queryIntentActivities(activityTemplate, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			menu.add(new MenuItem(R.string.menu_sleeptimer, R.drawable.menu_timer) {
				@Override
				public void onActivate() {
					// Even when the sleep timer activity is installed, activating this entry only
					// shows the rate dialog with the full-version text.
					Dialogs.showRateDialog(Main.this, R.string.menu_sleeptimer, getString(R.string.sleeptimer_for_full_version));
				}
			});
		}
		menu.add(new MenuItem(R.string.menu_settings, R.drawable.menu_settings) {
			@Override
			public void onActivate() {
				startActivity(new Intent(Main.this, Settings.class));
			}
		});
		menu.add(DrawerMenu.SPACER);
		menu.add(DrawerMenu.SEPARATOR);
		menu.add(new MenuItem(R.string.menu_feedback, R.drawable.menu_empty) {
			@Override
			public void onActivate() {
				showFeedbackDialog();
			}
		});

		return menu;
	}

	@Override
	public void onBackPressed() {
		if (drawerNav != null && drawerNav.isDrawerOpen()) {
			drawerNav.closeDrawer();
		} else {
			// When the current page's cached fragment is Checkable and reports itself active, back
			// is consumed and the activity stays; a null or other fragment falls through to the
			// default handling.
			if (pagerAdapter != null) {
				android.support.v4.app.Fragment fragment = pagerAdapter.getCachedFragment(pager.getCurrentItem());
				if (fragment instanceof Checkable && ((Checkable) fragment).isActive())
					return;
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// From Marshmallow on, if either permission is missing, the user goes down the permission
		// path instead of getting the main view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
				android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
			// The first run asks the system for both permissions and records that it did; later
			// runs show PermissionFragment instead of asking again.
			if (getPreferences(Context.MODE_PRIVATE).getBoolean("PermissionChecked", false)) {
				// This check limits the add to first creation, because after recreation the
				// fragment manager restores the fragment and adding it again would stack a second
				// copy.
				if (icicle == null) {
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PermissionFragment()).commit();
				}
			} else {
				getPreferences(Context.MODE_PRIVATE).edit().putBoolean("PermissionChecked", true).apply();
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
			}
		} else if (hasNoRoots()) {
			if (icicle == null) {
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FolderSetupFragment()).commit();
			}
		} else {
			setContentView(R.layout.main);

			AppLayoutFixer.attach(this);

			pagerAdapter = new MainPagerAdapter(this);

			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(pagerAdapter);
			// The pager starts on the second page, index 1, rather than the first.
			pager.setCurrentItem(1);

			drawerNav = new DrawerMenu(this, this);

			Dialogs.showDonationOrRate(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the drawer when one exists; otherwise the key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && drawerNav != null) {
			drawerNav.openDrawer();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes, or results that are not OK, are ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			final String newRoot = data.getStringExtra("root");
			if (newRoot != null) {
				Settings.addRootFolderPath(this, newRoot);
			}
			// The broadcast is posted to run later on this thread's looper, after the new root
			// folder has been stored, rather than sent at once.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Intent notify = new Intent("callenia.music.filelist_changed");
					notify.putExtra("path", data.getStringExtra("path"));
					sendBroadcast(notify);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
		// Restarts the activity whatever the grant results are, so onCreate checks the permissions
		// and the stored flag again.
		finish();
		startActivity(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the license check fails, the activity is finished and started again from its own
		// intent.
		if (!LicenseChecker.isValid()) {
			finish();
			startActivity(getIntent());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		// The preference is stored as text and parsed; a missing value defaults to -1, giving
		// unspecified, and a number other than -1, 0 or 1 matches no case and leaves the previous
		// orientation request in place.
		int screenOrientation = Integer.parseInt(
				prefs.getString(getString(R.string.pref_orientation), "-1"));
		switch (screenOrientation) {
			case -1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
	}
}
