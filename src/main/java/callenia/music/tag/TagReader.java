package callenia.music.tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import callenia.music.id3.FrameId;
import callenia.music.id3.Id3Frame;
import callenia.music.id3.Id3Tag;
import callenia.music.id3.LanguageTextFrame;
import callenia.music.id3.SyncedTextFrame;
import callenia.music.id3.TextFrame;
import callenia.music.io.StreamUtil;
import callenia.music.tag.audio.AudioFile;

/**
 * Reads the ID3v2 tag (version 2.2, 2.3 or 2.4) at the start of a file and decodes the frames
 * asked for: text frames become TextFrame, lyrics and comments LanguageTextFrame, synchronised
 * lyrics with millisecond time stamps SyncedTextFrame. Other frames, and compressed, encrypted or
 * grouped ones, are skipped. A file that does not start with a tag gives a tag with no frames.
 */
public class TagReader {
	public AudioFile read(File file, FrameId... wanted) throws IOException {
		Id3Tag tag = new Id3Tag();
		InputStream in = new FileInputStream(file);
		try {
			// A file shorter than the tag header cannot hold a tag and gives no frames.
			if (file.length() >= HEADER_SIZE) readTag(in, wanted, tag.frames);
		} finally {
			in.close();
		}

		return new AudioFile(tag);
	}

	private void readTag(InputStream in, FrameId[] wanted, List<Id3Frame> frames) throws IOException {
		byte[] header = StreamUtil.readFully(in, HEADER_SIZE);
		// Byte 3 is the major version. Only 2, 3 and 4 are read.
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4) return;

		boolean unsynchronised = (header[5] & 0x80) != 0;
		// The tag size is synchsafe and leaves out the 10-byte header: bytes 00 00 02 01 give 2 *
		// 128 + 1 = 257.
		long left = number(header, 6, 4, 7);
		// In 2.4 the unsynchronisation is undone per frame, further down.
		if (unsynchronised && version < 4) {
			// 2.2 and 2.3 unsynchronise the whole tag after its header, and frame sizes count the
			// restored bytes.
			byte[] body = resynchronise(StreamUtil.readFully(in, (int) left));
			in = new ByteArrayInputStream(body);
			left = body.length;
		}

		if (version > 2 && (header[5] & 0x40) != 0) {
			// The extended header's size leaves out its own 4 bytes in 2.3; in 2.4 it is synchsafe
			// and counts them.
			byte[] size = StreamUtil.readFully(in, 4);
			// A 2.3 size of 6 skips 6 bytes. A 2.4 size of 10 skips 10 - 4 = 6, since the 4 size
			// bytes are already read.
			long skip = version == 3 ? number(size, 0, 4, 8) : number(size, 0, 4, 7) - 4;
			in.skip(skip);
			left -= 4 + skip;
		}

		// 2.2 frame header: 3-byte id, 3-byte size. 2.3 and 2.4: 4-byte id, 4-byte size, 2 flag
		// bytes.
		int headerSize = version == 2 ? 6 : 10;
		int idLength = version == 2 ? 3 : 4;
		while (left >= headerSize) {
			byte[] frameHeader = StreamUtil.readFully(in, headerSize);
			// A zero byte where an id would start is padding.
			if (frameHeader[0] == 0) break;

			// Frame sizes are synchsafe only in 2.4.
			long size = version == 2 ? number(frameHeader, 3, 3, 8)
					: number(frameHeader, 4, 4, version == 3 ? 8 : 7);
			left -= headerSize + size;
			// A frame claiming more than the tag has left ends the reading.
			if (left < 0) break;

			String id = new String(frameHeader, 0, idLength, LATIN_1);
			// Format flags: compression, encryption, grouping (2.3 %ijk00000); grouping,
			// compression, encryption, data length indicator (2.4 %0h00kmnp).
			int flags = version == 2 ? 0 : frameHeader[9];
			// 0x4d is h, k, m and p. Unsynchronisation (n, 0x02) is left out of the mask because
			// it is undone below.
			if (!isWanted(id, wanted) || (flags & (version == 3 ? 0xe0 : 0x4d)) != 0) {
				// Skipping the frame's data keeps the stream in step with left.
				in.skip(size);
				continue;
			}

			byte[] data = StreamUtil.readFully(in, (int) size);
			// 2.4 unsynchronises each frame: all of them when the tag's flag says so.
			if (version == 4 && (unsynchronised || (flags & 0x02) != 0)) data = resynchronise(data);
			Id3Frame frame = decode(id, data);
			if (frame != null) frames.add(frame);
		}
	}

	/**
	 * Asked for, and one of the frames decode reads: text (not user-defined), lyrics, comment or
	 * synchronised lyrics.
	 */
	private static boolean isWanted(String id, FrameId[] wanted) {
		// T frames other than TXX/TXXX. Any other id must be lyrics, comment or synchronised
		// lyrics.
		boolean decodable = id.charAt(0) == 'T' ? !FrameId.userText.matches(id)
				: FrameId.lyrics.matches(id) || FrameId.comment.matches(id) || FrameId.syncedLyrics.matches(id);
		if (!decodable) return false;

		for (FrameId frameId : wanted) {
			if (frameId.matches(id)) return true;
		}

		return false;
	}

	/**
	 * Every frame read here starts with its text encoding. Lyrics and comments go on with a
	 * language (3 bytes) and a terminated content descriptor, then the text; synchronised lyrics
	 * with a language, the time stamp format, the content type and a terminated content
	 * descriptor, then pairs of terminated text and 32-bit time stamp.
	 */
	private static Id3Frame decode(String id, byte[] data) {
		// The encoding byte indexes CHARSETS, 0 to 3.
		Charset charset = CHARSETS[data[0]];
		// Both UTF-16 forms use 2-byte code units, so their terminator is two zero bytes.
		int width = data[0] == 1 || data[0] == 2 ? 2 : 1;

		if (FrameId.syncedLyrics.matches(id)) {
			// Only time stamps in milliseconds (format 2) are read, not those counting MPEG frames.
			if (data[4] != 2) return null;

			SyncedTextFrame frame = new SyncedTextFrame(id);
			// Past the descriptor and its terminator.
			int pos = end(data, 6, width) + width;
			while (pos < data.length) {
				int end = end(data, pos, width);
				// Each piece needs its terminator and a 4-byte stamp. An incomplete last pair is
				// dropped.
				if (end + width + 4 > data.length) break;

				String text = new String(data, pos, end - pos, charset);
				pos = end + width + 4;
				frame.lines.add(new SyncedTextFrame.SyncedLine(text, number(data, pos - 4, 4, 8)));
			}

			return frame;
		}

		if (FrameId.lyrics.matches(id) || FrameId.comment.matches(id)) {
			// The descriptor starts at 4, after the encoding and the language.
			return new LanguageTextFrame(id, text(data, end(data, 4, width) + width, width, charset));
		}

		// Text frames have only the encoding byte before the text.
		return new TextFrame(id, text(data, 1, width, charset));
	}

	/**
	 * The string at pos, up to its terminator or the end of the data.
	 */
	private static String text(byte[] data, int pos, int width, Charset charset) {
		return new String(data, pos, end(data, pos, width) - pos, charset);
	}

	/**
	 * Where the string at pos ends: at its terminator ($00, or $00 $00 on a 2-byte boundary in
	 * UTF-16), or at the end of the data.
	 */
	private static int end(byte[] data, int pos, int width) {
		// Steps a whole code unit at a time from pos, so in UTF-16 a zero pair straddling two
		// units is not taken for the end.
		while (pos + width <= data.length && (data[pos] != 0 || data[pos + width - 1] != 0)) {
			pos += width;
		}

		return pos;
	}

	/**
	 * Big-endian number of length bytes, bits to each byte: 8, or 7 in a synchsafe number.
	 */
	private static long number(byte[] data, int pos, int length, int bits) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			// The mask reads each byte unsigned. Synchsafe bytes 01 7F give 1 * 128 + 127 = 255.
			value = (value << bits) | (data[pos + i] & 0xff);
		}

		return value;
	}

	/**
	 * Reverses unsynchronisation: every $FF $00 pair goes back to $FF.
	 */
	private static byte[] resynchronise(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		for (int i = 0; i < data.length; i++) {
			out.write(data[i]);
			// Drops the zero after each $FF: FF 00 E0 becomes FF E0. A lone $FF at the end is
			// kept.
			if (data[i] == (byte) 0xff && i + 1 < data.length && data[i + 1] == 0) i++;
		}

		return out.toByteArray();
	}

	private static final int HEADER_SIZE = 10;

	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
	/**
	 * By encoding byte: ISO-8859-1, UTF-16 with a byte order mark, UTF-16BE, UTF-8.
	 */
	private static final Charset[] CHARSETS = { LATIN_1, Charset.forName("UTF-16"),
			Charset.forName("UTF-16BE"), Charset.forName("UTF-8") };
}
