package callenia.music.mini;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddOnTest extends AppTestCase {
    @Test
    public void savePlaylistAddOnGetsTheFilesAndItsReplyAddsARootThatTheBrowserShows() throws Exception {
        File one = track("music/one.mp3", "One", "Band", 1000);
        setRoot(one.getParentFile());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Playlist", one.getPath()).apply();
        File saved = folder.newFolder("saved");
        new File(saved, "mix.m3u").createNewFile();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("callenia.music.playlist", "callenia.music.playlist.Save"));
        startService();
        Main main = launchMain();

        // the drawer slides open without frames being drawn here, so it is opened at once
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = (TextView) menu.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(app.getString(R.string.menu_saveplaylist))) {
                menu.getChildAt(i).performClick();
            }
        }
        ShadowActivity.IntentForResult request;
        do {  // past Main's own restarts after the licence refusal
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!"callenia.music.playlist.Save".equals(request.intent.getComponent().getClassName()));
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{one.getPath()}, request.intent.getStringArrayExtra("files"));
        assertArrayEquals(new String[]{one.getParent()}, request.intent.getStringArrayExtra("roots"));

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("root", saved.getPath()).putExtra("path", saved.getPath()));
        idle(Duration.ofMillis(100));
        assertArrayEquals(new String[]{one.getParent(), saved.getPath()}, Settings.getRootFolders(app));
        ListView files = (ListView) page(main, 0).findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 1; i < files.getAdapter().getCount(); i++) {
            names.append(((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.filename)).getText()).append(' ');
        }
        assertEquals("mix.m3u one.mp3 ", names.toString());
    }

    @Test
    public void artworkAndLyricRepliesFromTheInternetAddOnReachThePlayer() throws Exception {
        File one = track("Album/one.mp3", "One", "Band", 1000);
        setRoot(folder.getRoot());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Playlist", one.getPath()).putInt("Playlist.Current", 0).apply();
        File png = folder.newFile("art.png");
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        startService();
        Main main = launchMain();

        Intent artwork = null, lyric = null;
        for (Intent request : shadowOf(app).getAllStartedServices()) {
            if ("callenia.music.internet.Artwork".equals(request.getAction())) artwork = request;
            if ("callenia.music.internet.Lyric".equals(request.getAction())) lyric = request;
        }
        app.sendBroadcast(new Intent("callenia.music.internet.artwork.LOCATION").putExtras(artwork).putExtra("image", png.getPath()));
        app.sendBroadcast(new Intent("callenia.music.internet.lyric.CONTENT").putExtras(lyric).putExtra("lyric", "<b>Sung</b> words"));
        idle(Duration.ofSeconds(2));

        View player = page(main, 1);
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) player.findViewById(R.id.cover)).getDrawable();
        assertEquals(5, cover.getBitmap().getWidth());
        assertEquals("Sung words", ((TextView) player.findViewById(R.id.lyric)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_lyric).getVisibility());
    }

    private static View page(Main main, int index) {
        return ((MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getCachedFragment(index).getView();
    }
}
