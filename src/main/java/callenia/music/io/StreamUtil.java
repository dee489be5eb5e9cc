/*
 * Reads exactly len bytes into a new array, looping over short reads and throwing IOException if
 * the stream ends first.
 */
package callenia.music.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtil {
	public static final byte[] readFully(InputStream stream, int len) throws IOException {
		byte[] headBuf = new byte[len];
		for (int i = 0, read = 0, left; i < len; i += read) {
			left = len - i;
			read = stream.read(headBuf, i, left);
			if (read < 0) throw new IOException("bad read");
		}

		return headBuf;
	}
}
