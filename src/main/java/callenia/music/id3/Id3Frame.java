package callenia.music.id3;

/**
 * One decoded frame of an ID3v2 tag, known by the id it was stored under: three characters in a
 * version 2.2 tag, four in 2.3 and 2.4, which FrameId.matches compares either way.
 */
public class Id3Frame {
	public Id3Frame(String frameId) {
		this.frameId = frameId;
	}

	/**
	 * Compare it with FrameId.matches, not equals, because its length depends on the tag version.
	 */
	public String frameId;
}
