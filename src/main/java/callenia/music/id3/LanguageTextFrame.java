package callenia.music.id3;

/**
 * Unsynchronised lyrics (ULT/USLT) or a comment (COM/COMM): the text stored after the language and
 * content descriptor.
 */
public class LanguageTextFrame extends TextFrame {
	/**
	 * The language and content descriptor are read past and not kept.
	 */
	public LanguageTextFrame(String frameId, String text) {
		super(frameId, text);
	}
}
