package callenia.music.id3;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronised lyrics or text (SLT/SYLT) with time stamps in milliseconds: pieces of text, each
 * with the time it starts, in the order the frame stores them.
 */
public class SyncedTextFrame extends Id3Frame {
	/**
	 * TagReader adds the lines after construction. The list starts empty.
	 */
	public SyncedTextFrame(String frameId) {
		super(frameId);
	}

	public static class SyncedLine {
		public SyncedLine(String text, long time) {
			this.text = text;
			this.time = time;
		}

		/**
		 * Never null; line breaks are as stored.
		 */
		public String text;
		/**
		 * Start of this piece of text, in milliseconds from the beginning of the audio.
		 */
		public long time;
	}

	/**
	 * Empty when the frame holds no complete pair of text and time stamp.
	 */
	public List<SyncedLine> lines = new ArrayList<SyncedLine>();
}
