/*
 * Pushes player state into the app's home-screen widgets through RemoteViews. The public `update*`
 * methods name which parts changed. `updateParts` builds a Skin from SkinPrefs and runs
 * `updateWidgets` for both widget kinds. For each widget ID a fresh RemoteViews from the skin's
 * layout is filled by `updateViews`, given click intents, and sent as a partial or full update.
 * `refreshAllWidgets` first sets every widget to an empty layout and then does a full update.
 */
package callenia.music.mini;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.EnumSet;

import callenia.core.Skin;

public class WidgetUpdater {

    /**
     * Parts that can be redrawn on their own during a partial update.
     */
    private enum WidgetPart {
        PlayPauseButton,
        TrackInfo,
        PlaylistInfo,
        ModeInfo,
        CoverImage,
    }

    /**
     * Settings per widget kind. `partialUpdate` is passed to `updateViews` as its `singleLine`
     * flag, which skips the artist, album, number and mode views.
     */
    private static class WidgetInfo {
        public int layoutId;
        public Class<?> providerClass;
        public boolean partialUpdate;
        public boolean showCover;

        public WidgetInfo(int layoutId, Class<?> providerClass, boolean partialUpdate, boolean showCover) {
            this.layoutId = layoutId;
            this.providerClass = providerClass;
            this.partialUpdate = partialUpdate;
            this.showCover = showCover;
        }
    }

    public static WidgetInfo widget42Info = new WidgetInfo(R.layout.widget42, WidgetProvider42.class, false, false);
    /**
     * The widget41 layout is treated as single-line only below Honeycomb; the widget42 layout
     * never is.
     */
    public static WidgetInfo widget41Info = new WidgetInfo(R.layout.widget41, WidgetProvider41.class, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB, false);

    @TargetApi(16)
    private static void updateWidgets(Skin skin, Player player, AppWidgetManager appWidgetManager, WidgetInfo info,
                                      EnumSet<WidgetPart> parts, boolean canUpdatePartially) {

        ComponentName name = new ComponentName(player.getContext(), info.providerClass);

        for (int widgetId : appWidgetManager.getAppWidgetIds(name)) {

            // Partial widget updates need API 11, so below Honeycomb every update is forced to be
            // full.
            canUpdatePartially = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canUpdatePartially;

            // A fresh RemoteViews is built per widget, from the skin's package and its resolved
            // layout id.
            RemoteViews views = new RemoteViews(skin.getContext().getPackageName(), skin.resolveId(info.layoutId));

            updateViews(skin, player, views, info.partialUpdate, info.showCover, parts, canUpdatePartially);
            bindClickIntents(skin, player.getContext(), views);

            // A partial update merges only the views set here into what the host shows. A full
            // update replaces everything, which is why `updateViews` fills every part when partial
            // is false.
            if (canUpdatePartially)
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            else
                appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    public static void updateAll(Player player) {
        // A full update with every part, used wherever widgets need a complete redraw.
        updateParts(player, EnumSet.allOf(WidgetPart.class), false);
    }

    public static void updatePlayPause(Player player) {
        updateParts(player, EnumSet.of(WidgetPart.PlayPauseButton));
    }

    public static void updateTrack(Player player) {
        updateParts(player, EnumSet.of(WidgetPart.TrackInfo));
    }

    public static void updateMode(Player player) {
        updateParts(player, EnumSet.of(WidgetPart.ModeInfo));
    }

    public static void updatePlaylist(Player player) {
        updateParts(player, EnumSet.of(WidgetPart.PlaylistInfo));
    }

    public static void updateCoverImage(Player player) {
        updateParts(player, EnumSet.of(WidgetPart.CoverImage));
    }

    private static void updateParts(Player player, EnumSet<WidgetPart> parts) {
        // Single-part updates ask for partial updates; `updateWidgets` turns that off on older
        // platforms.
        updateParts(player, parts, true);
    }

    private static void updateParts(Player player, EnumSet<WidgetPart> parts, boolean canUpdatePartially) {
        // A new Skin is built on every call, so a skin change takes effect on the next update.
        Skin skin = new Skin(player.getContext(), new SkinPrefs(player.getContext()), R.integer.skin_version);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(skin.getContext());

        updateWidgets(skin, player, appWidgetManager, widget42Info, parts, canUpdatePartially);
        updateWidgets(skin, player, appWidgetManager, widget41Info, parts, canUpdatePartially);

    }

    /**
     * The background opens Main in a new task, and the three buttons send action intents to
     * MediaService. The service PendingIntents share request code 0 but differ in action, so they
     * stay distinct.
     */
    public static void bindClickIntents(Skin skin, Context context, RemoteViews rv) {

        ComponentName serviceComp = new ComponentName(context, MediaService.class);

        // Open app
        Intent openApp = new Intent(context, Main.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rv.setOnClickPendingIntent(android.R.id.background, PendingIntent.getActivity(context, 0, openApp, 0));

        // Play/Pause
        Intent intent = new Intent("callenia.music.playpause");
        intent.setComponent(serviceComp);
        PendingIntent btnPlayPause = PendingIntent.getService(context, 0, intent, 0);
        rv.setOnClickPendingIntent(skin.resolveId(R.id.btn_playpause), btnPlayPause);

        // Prev
        intent = new Intent("callenia.music.prev");
        intent.setComponent(serviceComp);
        PendingIntent btnPrev = PendingIntent.getService(context, 0, intent, 0);
        rv.setOnClickPendingIntent(skin.resolveId(R.id.btn_prev), btnPrev);

        // Next
        intent = new Intent("callenia.music.next");
        intent.setComponent(serviceComp);
        PendingIntent btnNext = PendingIntent.getService(context, 0, intent, 0);
        rv.setOnClickPendingIntent(skin.resolveId(R.id.btn_next), btnNext);
    }

    private static void updateViews(Skin skin, Player player, RemoteViews rv, boolean singleLine, boolean showCover,
                                    EnumSet<WidgetPart> parts, boolean canUpdatePartially) {

        // Each part is drawn when the update is full or that part was requested. The number also
        // follows track changes, and the cover follows track as well as cover changes.
        if (!canUpdatePartially || parts.contains(WidgetPart.PlayPauseButton))
            updatePlayButton(skin, player, rv);

        if (!canUpdatePartially || parts.contains(WidgetPart.TrackInfo))
            updateTrackText(skin, player, rv, singleLine);

        if (!canUpdatePartially || parts.contains(WidgetPart.TrackInfo) || parts.contains(WidgetPart.PlaylistInfo))
            updateNumber(skin, player, rv, singleLine);

        if (!canUpdatePartially || parts.contains(WidgetPart.ModeInfo))
            updateModeButtons(skin, player, rv, singleLine);

        if (!canUpdatePartially || parts.contains(WidgetPart.TrackInfo) || parts.contains(WidgetPart.CoverImage))
            updateCover(skin, player, rv);
    }

    private static void updatePlayButton(Skin skin, Player player, RemoteViews rv) {
        rv.setImageViewResource(skin.resolveId(R.id.btn_playpause),
                player.isPlaying() ? skin.resolveId(R.drawable.btn_pause) : skin.resolveId(R.drawable.btn_play));
    }

    /**
     * Bounds the cover to 250 dp on its longer side and returns it unchanged when both sides are
     * smaller. E.g. at 500 px for 250 dp, a 1000x600 cover gets scale 0.5 and becomes 500x300.
     */
    private static Bitmap scaleCover(Context c, Bitmap cover) {
        int dimToRender = MediaUtils.dipToPixels(c, 250);

        if (cover.getWidth() < dimToRender && cover.getHeight() < dimToRender)
            return cover;

        float scale = dimToRender / (float)Math.max(cover.getWidth(), cover.getHeight());

        int scaledW = Math.round(cover.getWidth() * scale);
        int scaledH = Math.round(cover.getHeight() * scale);

        return Bitmap.createScaledBitmap(cover, scaledW, scaledH, false);
    }

    /**
     * Every widget is first set to the app's empty layout with a full update; `updateAll` then
     * rebuilds it from the current skin.
     */
    public static void refreshAllWidgets(Player player) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(player.getContext());

        clearWidgets(player, appWidgetManager, widget41Info);
        clearWidgets(player, appWidgetManager, widget42Info);

        updateAll(player);
    }

    private static void clearWidgets(Player player, AppWidgetManager appWidgetManager, WidgetInfo widgetInfo) {

        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(player.getContext(), widgetInfo.providerClass));
        if (widgetIds != null && widgetIds.length > 0) {
            RemoteViews views = new RemoteViews(player.getContext().getPackageName(), R.layout.widget_empty);
            appWidgetManager.updateAppWidget(widgetIds, views);
        }
    }

    /**
     * Nothing on the cover view changes when `loadArtwork` returns false. Null artwork shows the
     * default cover with its own background.
     */
    private static void updateCover(Skin skin, Player player, RemoteViews rv) {
        if (!player.loadArtwork())
            return;

        int id = skin.resolveId(R.id.cover);

        Bitmap cover = player.getArtwork();
        if (cover != null) {
            rv.setImageViewBitmap(id, scaleCover(player.getContext(), cover));
            // `setInt` calls `setBackgroundResource` on the remote view with the skin's background
            // drawable.
            rv.setInt(id, "setBackgroundResource", skin.resolveId(R.drawable.widget_cover_bg));
        } else {
            rv.setImageViewResource(id, skin.resolveId(R.drawable.album_cover_default));
            rv.setInt(id, "setBackgroundResource", skin.resolveId(R.drawable.widget_cover_bg_default));
        }
    }

    /**
     * Single-line widgets have no mode views. Shuffle is shown only when on. Repeat mode 0 hides
     * its view, 1 shows repeat-all and 2 shows repeat-one; any other value leaves the view
     * unchanged.
     */
    private static void updateModeButtons(Skin skin, Player player, RemoteViews rv, boolean singleLine) {
        if (singleLine)
            return;

        int btnId = skin.resolveId(R.id.btn_shuffle);
        if (player.isShuffle()) {
            rv.setViewVisibility(btnId, View.VISIBLE);
            rv.setImageViewResource(btnId, skin.resolveId(R.drawable.toggle_shuffle_on));
        }
        else
            rv.setViewVisibility(btnId, View.INVISIBLE);

        btnId = skin.resolveId(R.id.btn_repeat);
        switch (player.getRepeatMode()) {
            case 0:
                rv.setViewVisibility(btnId, View.INVISIBLE);
                break;
            case 1:
                rv.setViewVisibility(btnId, View.VISIBLE);
                rv.setImageViewResource(btnId, skin.resolveId(R.drawable.toggle_repeat_all));
                break;
            case 2:
                rv.setViewVisibility(btnId, View.VISIBLE);
                rv.setImageViewResource(btnId, skin.resolveId(R.drawable.toggle_repeat_one));
                break;
        }
    }

    /**
     * Single-line widgets skip the number. Without a current track it is blanked and hidden;
     * otherwise it holds `PlayerFragment.formatTrackNumber`.
     */
    private static void updateNumber(Skin skin, Player player, RemoteViews rv, boolean singleLine) {
        if (singleLine)
            return;

        int id = skin.resolveId(R.id.number);

        if (player.getCurrentTrack() != null) {
            rv.setTextViewText(id, PlayerFragment.formatTrackNumber(player));
            rv.setViewVisibility(id, View.VISIBLE);
        }
        else {
            rv.setTextViewText(id, "");
            rv.setViewVisibility(id, View.INVISIBLE);
        }
    }

    /**
     * The track is loaded before its tags are read. Without a track the title shows the default
     * widget text and artist and album are cleared.
     */
    private static void updateTrackText(Skin skin, Player player, RemoteViews rv, boolean singleLine) {
        Track track = player.getCurrentTrack();

        if (track != null) {
            track.ensureLoaded(player.getContext());

            rv.setTextViewText(skin.resolveId(R.id.title), track.getTitle());

            if (!singleLine) {
                rv.setTextViewText(skin.resolveId(R.id.artist), track.getArtist());
                rv.setTextViewText(skin.resolveId(R.id.album), track.getAlbum());
            }
        }
        else {
            rv.setTextViewText(skin.resolveId(R.id.title), player.getContext().getResources().getString(R.string.widget_default_text));

            if (!singleLine) {
                rv.setTextViewText(skin.resolveId(R.id.artist), "");
                rv.setTextViewText(skin.resolveId(R.id.album), "");
            }
        }
    }

}
