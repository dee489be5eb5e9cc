package callenia.music.mini;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Small helpers shared by the views, and the folder questions put to the media store.
 */
public class MediaUtils {
    /**
     * State set that makes a stateful drawable show its pressed look.
     */
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};

    /**
     * "m:ss", or "h:mm:ss" from one hour up; negative durations show as 0:00.
     */
    public static String formatDuration(int ms) {
        // 3725000 ms is 3725 s, giving "1:02:05". 65000 ms gives "1:05". Locale.US keeps the
        // digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static int dipToPixels(Context context, int dip) {
        // Rounded to the nearest pixel: 10 dip at density 1.5 is 15 px.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Views are laid out under the status bar only from API 19 (see AppLayoutFixer), so below
     * that there is nothing to pad and this gives 0.
     */
    public static int getStatusBarHeight(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }
        Resources res = context.getResources();
        // A system dimension looked up by name. 0 when it does not exist.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscapePhone(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // 600dp smallest width is the line between phone and tablet. The two checks never both
        // hold.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp < 600;
    }

    public static boolean isLandscapeTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp >= 600;
    }

    /**
     * The view's hit rectangle in its parent, widened leftwards to the given width while its
     * right edge stays put; used as a TouchDelegate area.
     */
    public static Rect rightEdgeRect(View view, int width) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        // Only left moves. With right 300 and width 48 the area runs from 252 to 300, and a width
        // below the view's own narrows it.
        rect.left = rect.right - width;
        return rect;
    }

    /**
     * Puts a cross-fade from the pressed look to the normal look on the button and returns it.
     */
    public static TransitionDrawable applyCrossFade(ImageButton button) {
        TransitionDrawable transition = extractTransition(createPressedDrawable(button.getDrawable()));
        button.setImageDrawable(transition);
        return transition;
    }

    /**
     * A cross-fade whose first layer is the drawable's pressed look (brightened when the drawable
     * has no states) and whose second layer is the drawable itself; running it fades from pressed
     * back to normal.
     */
    public static Drawable createPressedDrawable(Drawable drawable) {
        if (drawable == null) {
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }
        Drawable pressed = drawable;
        Drawable.ConstantState state = drawable.getConstantState();
        if (state != null) {
            // The copy is mutated so its state or filter leaves the original, which shares the
            // constant state, unchanged.
            Drawable copy = state.newDrawable().mutate();
            if (copy.isStateful()) {
                copy.setState(PRESSED_STATE);
            } else {
                // Adds 0x40 to each colour channel, capped at 0xFF: a channel of 0x80 becomes
                // 0xC0.
                copy.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFF404040));
            }
            // For a state list, this is the drawable picked for the pressed state.
            pressed = copy.getCurrent();
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{pressed, drawable});
        // The first layer fades out while the second fades in, instead of the second being drawn
        // over it.
        transition.setCrossFadeEnabled(true);
        return transition;
    }

    /**
     * The cross-fade made by createPressedDrawable, or null when the drawable holds none.
     */
    public static TransitionDrawable extractTransition(Drawable drawable) {
        // Null for any other drawable.
        return drawable instanceof TransitionDrawable ? (TransitionDrawable) drawable : null;
    }

    /**
     * Audio files the media store lists anywhere under the folder; 0 when it gives no answer.
     */
    public static int countAudioFiles(Context context, File folder) {
        return audioPathsUnder(context, folderPrefix(folder)).size();
    }

    /**
     * The folder's immediate subfolders that hold audio files according to the media store,
     * sorted by name; empty when it gives no answer.
     */
    public static Collection<File> listSubfolders(Context context, File folder) {
        String prefix = folderPrefix(folder);
        // TreeSet drops repeated names and sorts them in String order, which is case-sensitive.
        TreeSet<String> names = new TreeSet<String>();
        for (String path : audioPathsUnder(context, prefix)) {
            int slash = path.indexOf('/', prefix.length());
            // Files directly in the folder have no further slash and are left out. A doubled slash
            // would give an empty name and is left out too.
            if (slash > prefix.length()) {
                names.add(path.substring(prefix.length(), slash));
            }
        }
        List<File> folders = new ArrayList<File>();
        for (String name : names) {
            folders.add(new File(folder, name));
        }
        return folders;
    }

    private static String folderPrefix(File folder) {
        String path = folder.getAbsolutePath();
        // The trailing slash keeps "/music" from also matching "/musicbox/a.mp3".
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The paths of the media store's audio files that start with the prefix. LIKE only narrows
     * the rows (it ignores case and treats '_' as a wildcard), so each path is checked again.
     */
    private static List<String> audioPathsUnder(Context context, String prefix) {
        List<String> paths = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{prefix + "%"}, null);
        // A null cursor, when the store gives no answer, leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // startsWith is exact and case-sensitive, unlike LIKE.
                if (path != null && path.startsWith(prefix)) {
                    paths.add(path);
                }
            }
            cursor.close();
        }
        return paths;
    }
}
