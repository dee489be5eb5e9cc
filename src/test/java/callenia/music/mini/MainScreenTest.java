package callenia.music.mini;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTestCase {
    @Test
    public void opensOnThePlayerWithTheRootFolderOnTheFilesPage() throws Exception {
        track("Album/one.mp3", "One", "Band", 61000);
        track("two.mp3", "Two", "Band", 1000);
        setRoot(folder.getRoot());
        startService();

        Main main = launchMain();

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ListView files = (ListView) ((MainPagerAdapter) pager.getAdapter()).getCachedFragment(0).getView().findViewById(android.R.id.list);
        // the search row, then folders first, then the audio files
        assertEquals("Album", ((TextView) files.getAdapter().getView(1, null, files).findViewById(R.id.filename)).getText().toString());
        assertEquals("two.mp3", ((TextView) files.getAdapter().getView(2, null, files).findViewById(R.id.filename)).getText().toString());
    }
}
