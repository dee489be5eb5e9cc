/*
 * Builds and manages a left-side navigation drawer whose rows come from the activity's
 * buildMenuItems list. attachTo must run first: it stores the DrawerLayout, starts listening for
 * slides, and either fills the menu at once if the drawer is already open or, until the user opts
 * out of the hint, opens the drawer once. Rows are inflated lazily on the first slide and only
 * once, guarded by the populated flag. A hint with an animated arrow is appended after the rows,
 * and its checkbox stores the opt-out in the default shared preferences.
 */
package callenia.music.mini;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerMenu {
    /**
     * Sentinel item; populateMenu compares items by identity and inflates a divider row for it, so
     * its zero resources are never resolved.
     */
    public static final MenuItem SEPARATOR = new MenuItem(0, 0) {
        @Override
        public void onActivate() {}
    };

    /**
     * Sentinel item that becomes an empty view with zero height and weight 1, which takes the
     * layout's spare height so the rows after it are pushed to the far end.
     */
    public static final MenuItem SPACER = new MenuItem(0, 0) {
        @Override
        public void onActivate() {}
    };

    /**
     * One clickable menu entry; the item itself is set as its row's click listener, so a tap
     * anywhere on the row calls onActivate.
     */
    public static abstract class MenuItem implements View.OnClickListener {
        private final int titleRes;
        private final int iconRes;

        public MenuItem(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        /**
         * Resources are resolved on each call with the context passed in, so the item holds only
         * the two ids.
         */
        public Drawable getIcon(Context context) {
            return context.getResources().getDrawable(iconRes);
        }

        public abstract void onActivate();

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

        @Override
        public void onClick(View v) {
            onActivate();
        }
    }

    private DrawerLayout drawer;
    private final Context context;
    private final Main activity;
    /**
     * Set on the first populateMenu call and never cleared, so rows are added once per DrawerMenu
     * however many times the drawer slides.
     */
    private boolean populated = false;
    private final String hintKey = "DRAWER_KNOWN";
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerStateChanged(int i) {}

        @Override
        public void onDrawerOpened(View view) {}

        @Override
        public void onDrawerSlide(View view, float v) {
            // Slide events arrive as soon as the drawer starts moving, so the rows exist before it
            // becomes visible; the flag check skips the view lookup on every later frame.
            if (!populated) {
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.menu);
                populateMenu(layout);
            }
        }

        @Override
        public void onDrawerClosed(View view) {}
    };

    public DrawerMenu(Context context, Main activity) {
        this.context = context;
        this.activity = activity;
    }

    private void populateMenu(LinearLayout layout) {
        if (!populated) {
            populated = true;

            LayoutInflater inflater = LayoutInflater.from(context);
            // The order of buildMenuItems is the row order, and the hint, when shown, always comes
            // after the last item.
            for (MenuItem item : activity.buildMenuItems()) {
                if (item == SEPARATOR) {
                    View row = inflater.inflate(
                            R.layout.drawer_separator, layout, false);
                    layout.addView(row);
                } else if (item == SPACER) {
                    layout.addView(new View(context), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                } else {
                    View row = inflater.inflate(R.layout.drawer_row, layout, false);
                    ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
                    icon.setImageDrawable(item.getIcon(context));
                    TextView title = (TextView) row.findViewById(android.R.id.title);
                    title.setText(item.getTitle(context));
                    row.setOnClickListener(item);
                    layout.addView(row);
                }
            }

            // The hint stays until its checkbox is checked; unchecking it writes false again,
            // which brings the hint back the next time a menu is built.
            if (!isHintKnown()) {
                final View hint = inflater.inflate(R.layout.drawer_hint, layout, false);
                layout.addView(hint);

                CheckBox notAgain = (CheckBox) hint.findViewById(android.R.id.checkbox);
                notAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().putBoolean(hintKey, isChecked).apply();
                    }
                });

                Animation animation = AnimationUtils.loadAnimation(context, R.anim.drawer_tip);
                ImageView arrow = (ImageView) hint.findViewById(android.R.id.icon);
                arrow.startAnimation(animation);
            }
        }
    }

    private boolean isHintKnown() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(hintKey, false);
    }

    /**
     * Needs attachTo to have set drawer first, as do closeDrawer and isDrawerOpen.
     */
    public void openDrawer() {
        drawer.openDrawer(Gravity.LEFT);
    }

    public void attachTo(DrawerLayout drawer) {
        this.drawer = drawer;
        this.drawer.addDrawerListener(drawerListener);

        // An already open drawer sends no slide event, so the menu is filled here; otherwise a
        // first-time user gets the drawer opened once, posted so it runs after attachTo returns
        // rather than during setup.
        if (isDrawerOpen()) {
            populateMenu((LinearLayout) this.drawer.findViewById(R.id.menu));
        } else if (!isHintKnown()) {
            this.drawer.post(new Runnable() {
                @Override
                public void run() {
                    openDrawer();
                }
            });
        }
    }

    public void closeDrawer() {
        drawer.closeDrawer(Gravity.LEFT);
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(Gravity.LEFT);
    }
}
