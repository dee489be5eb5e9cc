/*
 * Tests UnicodeReader on raw bytes. A leading byte order mark must be dropped, and the text after
 * it must be decoded in the charset the mark names. Input without a mark, including single-byte
 * and empty input, must come through unchanged.
 */
package callenia.core;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import static org.junit.Assert.assertEquals;

/** Playlists are read through UnicodeReader, whatever mark their editor wrote. */
public class UnicodeReaderTest {
    /**
     * Reads one char at a time until read gives -1, so the whole decoded text is compared, not
     * just a line.
     */
    private static String read(byte[] bytes) throws IOException {
        BufferedReader reader = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(bytes)));
        StringBuilder text = new StringBuilder();
        for (int c; (c = reader.read()) >= 0; ) text.append((char) c);
        reader.close();
        return text.toString();
    }

    /**
     * Puts the mark before "Süd.mp3" encoded in the charset. The ü is not ASCII, so decoding with
     * the wrong charset would change the text.
     */
    private static byte[] marked(String charset, byte... mark) {
        byte[] body = "Süd.mp3".getBytes(Charset.forName(charset));
        byte[] all = new byte[mark.length + body.length];
        System.arraycopy(mark, 0, all, 0, mark.length);
        System.arraycopy(body, 0, all, mark.length, body.length);
        return all;
    }

    @Test
    public void eachByteOrderMarkIsSkippedAndPicksItsCharset() throws IOException {
        byte ff = (byte) 0xFF, fe = (byte) 0xFE;
        assertEquals("Süd.mp3", read(marked("UTF-8", (byte) 0xEF, (byte) 0xBB, (byte) 0xBF)));
        assertEquals("Süd.mp3", read(marked("UTF-16BE", fe, ff)));
        assertEquals("Süd.mp3", read(marked("UTF-16LE", ff, fe)));
        assertEquals("Süd.mp3", read(marked("UTF-32BE", (byte) 0, (byte) 0, fe, ff)));
        // This mark starts with FF FE, the same as the UTF-16LE mark, so only the two zero bytes
        // after it tell the two apart.
        assertEquals("Süd.mp3", read(marked("UTF-32LE", ff, fe, (byte) 0, (byte) 0)));
        assertEquals("a.mp3", read("a.mp3".getBytes("US-ASCII")));
        // One byte is shorter than any mark, and empty input has no bytes at all. Neither may be
        // mistaken for a mark.
        assertEquals("a", read(new byte[]{'a'}));
        assertEquals("", read(new byte[0]));
    }
}
