package callenia.music.id3;

import java.util.ArrayList;
import java.util.List;

/**
 * The decoded frames of one ID3v2 tag, in the order they are stored; a file without a tag gives an
 * empty list, never null.
 */
public class Id3Tag {
	/**
	 * Filled by TagReader with only the frames asked for and decoded.
	 */
	public List<Id3Frame> frames = new ArrayList<Id3Frame>();
}
