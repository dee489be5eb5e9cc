package callenia.music.id3;

/**
 * A text information frame (T000-TZZZ, apart from the user-defined TXX/TXXX). Of several values,
 * as version 2.4 may store them, only the first is kept.
 */
public class TextFrame extends Id3Frame {
	public TextFrame(String frameId, String text) {
		super(frameId);
		this.text = text;
	}

	/**
	 * Text up to the first terminator, so only the first of several values.
	 */
	public String text;
}
