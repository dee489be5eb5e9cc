package callenia.music.mini;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EqualizerTest extends AppTestCase {
    @Test
    public void equalizerShowsBandsAndKeepsAndAppliesSlidersKnobsAndPower() throws Exception {
        MediaService service = startService();
        Equalizer device = service.getEqualizer();
        device.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        for (int band = 0; band < 5; band++) {
            device.setParameter(new int[]{Equalizer.PARAM_CENTER_FREQ, band}, new int[]{60000 << (2 * band)});
            device.setParameter(new int[]{Equalizer.PARAM_BAND_LEVEL, band}, new short[]{0});
        }
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        idle(Duration.ofMillis(300));

        ViewGroup bands = (ViewGroup) activity.findViewById(R.id.bands);
        assertEquals(5, bands.getChildCount());
        assertEquals("60Hz", text(bands.getChildAt(0), R.id.frequency));
        assertEquals("3.8kHz", text(bands.getChildAt(3), R.id.frequency));
        assertEquals("0", text(bands.getChildAt(3), R.id.number));
        View slider = bands.getChildAt(3).findViewById(R.id.seekbar);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth(), slider.getHeight() / 2);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), slider.getHeight() / 2);
        assertEquals("+15", text(bands.getChildAt(3), R.id.number));
        assertEquals(1500, device.getBandLevel((short) 3));

        View knob = activity.findViewById(R.id.bassboost);
        assertEquals(View.VISIBLE, knob.getVisibility());
        touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth() / 2f, 0);
        touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth(), knob.getHeight() / 2f);
        touch(knob, MotionEvent.ACTION_UP, knob.getWidth(), knob.getHeight() / 2f);
        assertEquals(833, service.getBassBoost().getRoundedStrength());

        activity.findViewById(R.id.btn_power).performClick();
        assertTrue(device.getEnabled());
        assertTrue(service.getBassBoost().getEnabled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("0,0,0,1500,0", prefs.getString("Eq.Bands", null));
        assertEquals(833, prefs.getInt("Eq.BassBoost", 0));
        assertTrue(prefs.getBoolean("Eq.On", false));

        // The device offers Normal and Rock; Rock raises the lowest band when it is used.
        device.setParameter(new int[]{Equalizer.PARAM_GET_NUM_OF_PRESETS}, new short[]{2});
        setField(device, "mNumPresets", 2);
        setField(device, "mPresetNames", new String[]{"Normal", "Rock"});
        device.setBandLevel((short) 0, (short) 500);
        activity.findViewById(R.id.preset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Rock", ((TextView) activity.findViewById(R.id.preset)).getText().toString());
        assertEquals("+5", text(bands.getChildAt(0), R.id.number));

        serviceController.destroy();
        MediaService next = startService();
        assertEquals(1500, next.getEqualizer().getBandLevel((short) 3));
        assertTrue(next.getEqualizer().getEnabled());
        assertEquals(833, next.getBassBoost().getRoundedStrength());
        assertTrue(next.getVirtualizer().getEnabled());
    }

    @Test
    public void leavingBeforeTheServiceConnectsStopsWaitingForIt() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        Robolectric.buildActivity(EqualizerActivity.class).setup().pause().stop().destroy();
        idle(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static void setField(Equalizer owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = Equalizer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
