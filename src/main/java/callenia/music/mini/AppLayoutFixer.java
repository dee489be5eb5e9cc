/*
 * Resizes the activity's root content view so its height follows the bottom edge of the window's
 * visible display frame. A global layout listener on the first child of the content container
 * reads that edge on each layout pass. When the edge moves, the listener writes it into the view's
 * layout height and requests a new layout. The `attach` method installs this only on KitKat and
 * later.
 */
package callenia.music.mini;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AppLayoutFixer {

    private final View contentView;
    private final ViewGroup.LayoutParams contentLayoutParams;
    private int lastVisibleHeight;

    private AppLayoutFixer(Activity act) {

        ViewGroup contentLayout = (ViewGroup)act.findViewById(android.R.id.content);

        contentView = contentLayout.getChildAt(0);

        contentLayoutParams = contentView.getLayoutParams();

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int visibleHeight = computeVisibleHeight();
                // Acting only on a changed value matters here: `requestLayout` causes another
                // layout pass and another callback, so resizing every time would keep relayouting.
                if (visibleHeight != lastVisibleHeight) {
                    contentLayoutParams.height = visibleHeight;
                    contentView.requestLayout();
                    lastVisibleHeight = visibleHeight;
                }
            }
        });
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The bottom coordinate, not the frame height, is used, so any space above the frame's top
        // stays part of the view's height.
        return r.bottom;
    }

    public static void attach(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            new AppLayoutFixer(act);
    }

}
