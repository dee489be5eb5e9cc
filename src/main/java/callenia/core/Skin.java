/*
 * Decides where views, drawables and integers are loaded from: the app's own resources, or a
 * separate skin package named by the host. The constructor tries the skin package and checks that
 * the integer resource whose id is passed as version has the same value in both packages. On a
 * mismatch, a missing package or a missing resource, it reports the problem to the host and falls
 * back to the app's resources. Lookups in a skin package translate each app resource id by type
 * and entry name. The public methods forward to whichever source was chosen.
 */
package callenia.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Skin {

    public interface SkinHost {
        String getSkinPackage();
        void reportError(String message);
    }
  
	/**
	 * Reads from the app's own context, so ids pass through unchanged.
	 */
	private class DefaultSkin implements SkinSource {

		LayoutInflater inflater;

		public DefaultSkin() {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Drawable getDrawable(int resId) {
			return context.getResources().getDrawable(resId);
		}

		@Override
		public View inflate(ViewGroup parent, int resId) {
			return inflater.inflate(resId, parent, false);
		}

		@Override
		public String getPackageName() {
			return "";
		}

		@Override
		public int getInteger(int resId) {
			return context.getResources().getInteger(resId);
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public int resolveId(int resId) {
			return resId;
		}

	}

	private class PackageSkin implements SkinSource {

		Context context;
		Resources resources;
		LayoutInflater inflater;

		public PackageSkin(Context parentContext) {
			super();
			// Wraps the skin package context in that package's application theme.
			context = new SkinContext(parentContext, parentContext
					.getApplicationInfo().theme);
			resources = context.getResources();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Drawable getDrawable(int resId) {
			return resources.getDrawable(resolveId(resId));
		}

		@Override
		public View inflate(ViewGroup parent, int resId) {
			return inflater.inflate(resolveId(resId), parent, false);
		}

		@Override
		public String getPackageName() {
			return context.getPackageName();
		}

		@Override
		public int getInteger(int resId) {
			return resources.getInteger(resolveId(resId));
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public int resolveId(int resId) {
			// Maps ids by name. For example, an app id whose entry is layout/main becomes the
			// skin's layout/main id, and getIdentifier returns 0 when the skin has no such entry.
			String resourceName = Skin.this.context.getResources()
					.getResourceEntryName(resId);
			String resourceType = Skin.this.context.getResources()
					.getResourceTypeName(resId);
			return resources.getIdentifier(resourceName, resourceType, context
					.getPackageName());
		}

	}

	/**
	 * Loads classes through the app's class loader, so custom view classes named in skin layouts
	 * are found in the app.
	 */
	private class SkinContext extends ContextThemeWrapper {

		public SkinContext(Context base, int themeResId) {
			super(base, themeResId);
		}

		@Override
		public ClassLoader getClassLoader() {
			return Skin.this.context.getApplicationContext().getClassLoader();
		}

	}

	private interface SkinSource {
		public Drawable getDrawable(int resId);

		public Context getContext();

		public int getInteger(int resId);

		public String getPackageName();

		public View inflate(ViewGroup parent, int resId);

		public int resolveId(int resId);
	}

	private final Context context;
	private final SkinHost host;
	private SkinSource skin;

	/**
	 * Loads the skin, if needed
	 * @param context The context calling this
	 */
	public Skin(Context context, SkinHost host, int version) {
		this.context = context;
		this.host = host;
		String packageName = host.getSkinPackage();
		// A null or blank package name means no skin is used.
		if (StringUtils.isBlank(packageName)) {
			skin = new DefaultSkin();
			return;
		}
		try {
			Context skinContext = context.createPackageContext(packageName,
					Context.CONTEXT_IGNORE_SECURITY);
			skin = new PackageSkin(skinContext);
			// Both reads use the resource id passed as version. In the skin, that id is mapped by
			// name first, so a skin lacking the resource throws NotFoundException and is reported
			// as outdated.
			int skinVersion = skin.getInteger(version);
			int engineVersion = context.getResources().getInteger(version);
			if (skinVersion != engineVersion) {
				host.reportError(String.format("Skin version mismatch"
						+ "\nSkin: '%s'\nSkin version: %d"
						+ "\nSkin engine version: %d", packageName,
						skinVersion, engineVersion));
				skin = new DefaultSkin();
			}
		} catch (PackageManager.NameNotFoundException e) {
			String errorMessage = String.format("Unable to load skin '%s'",
					packageName);
			host.reportError(errorMessage);
			e.printStackTrace();
			skin = new DefaultSkin();
		} catch (Resources.NotFoundException e) {
			host.reportError(String.format("Skin '%s' is outdated", packageName));
			skin = new DefaultSkin();
		}
	}

	public Drawable getDrawable(int resId) {
		return skin.getDrawable(resId);
	}

	public View inflate(ViewGroup parent, int resId) {
		return skin.inflate(parent, resId);
	}

	public boolean isSamePackage() {
		return StringUtils.equalsNullSafe(host.getSkinPackage(), skin.getPackageName());
	}

	public int resolveId(int resId) {
		return skin.resolveId(resId);
	}

	public Context getContext() {
		return skin.getContext();
	}
}
