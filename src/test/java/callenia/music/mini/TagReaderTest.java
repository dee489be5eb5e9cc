/*
 * Builds ID3v2 tags byte by byte and checks what TagReader extracts from them: frame sizes and
 * headers for versions 2.2 to 2.4, the four text encodings, plain and synchronised lyrics, and
 * nothing from files that have no tag. bytes joins mixed parts into one array, frame wraps a body
 * in the header for its version, and tag wraps the frames in the file header. read writes the
 * result to a temporary file and asks TagReader for five kinds of frame.
 */
package callenia.music.mini;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import callenia.music.id3.FrameId;
import callenia.music.id3.Id3Frame;
import callenia.music.id3.SyncedTextFrame;
import callenia.music.tag.TagReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TagReaderTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An ID3v2 tag of the given version (2, 3 or 4) holding the frames. */
    static byte[] tag(int version, byte[]... frames) {
        byte[] body = bytes((Object[]) frames);
        // The header is "ID3", the major version, revision 0 and flags 0, followed by the body
        // size as a synchsafe integer.
        return bytes("ID3", version, 0, 0, synchsafe(body.length), body);
    }

    static byte[] frame(int version, String id, Object... body) {
        byte[] b = bytes(body);
        int n = b.length;
        // v2.2 uses a 3-byte big-endian size, v2.3 a plain 4-byte size and v2.4 a synchsafe size.
        // For n = 300, v2.3 gives 0,0,1,44 and v2.4 gives 0,0,2,44.
        byte[] size = version == 2 ? new byte[]{(byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : version == 3 ? new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n} : synchsafe(n);
        // v2.3 and v2.4 frame headers carry two flag bytes, all zero here. v2.2 frame headers have
        // none.
        return bytes(id, size, new byte[version == 2 ? 0 : 2], b);
    }

    /** Text in ID3 encoding 0 Latin-1, 1 UTF-16 with byte order mark, 2 UTF-16BE, 3 UTF-8; true adds the terminator. */
    static byte[] text(int encoding, String s, boolean terminated) {
        String[] names = {"ISO-8859-1", "UTF-16LE", "UTF-16BE", "UTF-8"};
        // Both UTF-16 forms use two-byte units, so their terminator is two zero bytes.
        int width = encoding == 1 || encoding == 2 ? 2 : 1;
        // Encoding 1 is written little-endian behind the byte order mark FF FE.
        return bytes(encoding == 1 ? new byte[]{(byte) 0xff, (byte) 0xfe} : new byte[0],
                s.getBytes(Charset.forName(names[encoding])), new byte[terminated ? width : 0]);
    }

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // A String is added as its Latin-1 bytes and an Integer as its low byte only. Any
            // other part must already be a byte[].
            byte[] b = p instanceof String ? ((String) p).getBytes(Charset.forName("ISO-8859-1"))
                    : p instanceof Integer ? new byte[]{(byte) (int) (Integer) p} : (byte[]) p;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] synchsafe(int n) {
        // Each output byte keeps seven bits with the high bit clear, for example 300 becomes
        // 0,0,2,44.
        return new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    static void write(File file, byte[]... parts) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes((Object[]) parts));
        }
    }

    private List<Id3Frame> read(byte[]... content) throws IOException {
        File file = folder.newFile();
        write(file, content);
        // Only frames of these five kinds are requested. The list is taken from the tag field of
        // the result.
        return new TagReader().read(file, FrameId.title, FrameId.artist, FrameId.album, FrameId.lyrics, FrameId.syncedLyrics).tag.frames;
    }

    @Test
    public void readsFrameSizesAndHeadersOfVersions22To24AndNothingFromUntaggedFiles() throws IOException {
        // A 300-character title makes the frame body larger than 127 bytes, so the synchsafe size
        // and the plain size differ.
        String longTitle = new String(new char[300]).replace('\0', 'x');
        for (int v = 2; v <= 4; v++) {
            String[] ids = v == 2 ? new String[]{"TT2", "PIC", "TP1"} : new String[]{"TIT2", "APIC", "TPE1"};
            // Each tag holds a title, a 200-byte picture frame and an artist, followed by 64 zero
            // bytes of audio. Only title and artist come back, so the reader has to step over the
            // picture frame using its size.
            List<Id3Frame> frames = read(tag(v, frame(v, ids[0], 0, longTitle), frame(v, ids[1], new byte[200]),
                    frame(v, ids[2], 0, "Band")), new byte[64]);
            assertEquals("v2." + v, 2, frames.size());
            assertEquals(longTitle, FrameId.title.find(frames).text);
            assertEquals("Band", FrameId.artist.find(frames).text);
        }
        // A file that does not start with a tag, including one shorter than a tag header, gives an
        // empty frame list.
        assertTrue(read(new byte[64]).isEmpty());
        assertTrue(read(new byte[4]).isEmpty());
    }

    @Test
    public void decodesTheFourTextEncodingsInTextAndLyricFrames() throws IOException {
        // Each frame body starts with its encoding byte. The lyric frames then hold a language
        // code and an empty, terminated descriptor before the text.
        List<Id3Frame> frames = read(tag(3,
                frame(3, "TIT2", 0, text(0, "Café", false)),
                frame(3, "TPE1", 1, text(1, "Björk ♪", true)),
                frame(3, "TALB", 2, text(2, "Ωmega", false)),
                frame(3, "USLT", 3, "eng", text(3, "", true), text(3, "Läuft\nweiter", false)),
                frame(3, "SYLT", 1, "eng", 2, 1, text(1, "", true),
                        text(1, "Eins", true), new byte[]{0, 0, 3, (byte) 0xe8}, text(1, "Zwëi", true), new byte[]{0, 0, 9, (byte) 0xc4})));
        assertEquals("Café", FrameId.title.find(frames).text);
        assertEquals("Björk ♪", FrameId.artist.find(frames).text);
        assertEquals("Ωmega", FrameId.album.find(frames).text);
        assertEquals("Läuft\nweiter", FrameId.lyrics.find(frames).text);
        // In SYLT the timestamp format byte 2 means milliseconds, so 0x03E8 reads as 1000 and
        // 0x09C4 as 2500.
        List<SyncedTextFrame.SyncedLine> lines = FrameId.syncedLyrics.find(frames).lines;
        assertEquals(2, lines.size());
        assertEquals("Eins", lines.get(0).text);
        assertEquals(1000, lines.get(0).time);
        assertEquals("Zwëi", lines.get(1).text);
        assertEquals(2500, lines.get(1).time);
    }
}
