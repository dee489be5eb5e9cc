package callenia.music.mini;

import android.content.Context;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;

/**
 * Tag text is often stored in a local code page but read as single bytes (ISO-8859-1). This takes
 * those chars back as bytes and decodes them with the code page chosen in pref_codepage.
 */
public class CodePageConverter {
    /**
     * Both fields are read and written only in the synchronized methods.
     */
    private static boolean initialized = false;
    private static Charset codePage = null;

    /**
     * Reads the setting once; later calls do nothing until reset.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_codepage), null);
        // Cleared first, so an empty or unknown name leaves no earlier page in use.
        codePage = null;
        try {
            if (name != null && name.length() > 0) {
                // Charset.forName throws IllegalArgumentException for names it does not know or
                // support.
                codePage = Charset.forName(name);
            }
        } catch (IllegalArgumentException e) {
            // an unknown page name converts nothing
        }
        initialized = true;
    }

    /**
     * Unchanged when no page is chosen, for null, and for text holding a char above 0xFF (it was
     * not read as single bytes).
     */
    public static synchronized String transliterate(String text) {
        if (codePage == null || text == null) {
            return text;
        }
        // One byte per char, which holds because every char must be 0xFF or below.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            if (c > 0xFF) {
                return text;
            }
            // The cast keeps the low 8 bits, e.g. char 0xE9 becomes byte 0xE9.
            bytes[i] = (byte) c;
        }
        return new String(bytes, codePage);
    }

    /**
     * Forgets the setting, so the next init reads it again.
     */
    public static synchronized void reset() {
        initialized = false;
        codePage = null;
    }
}
