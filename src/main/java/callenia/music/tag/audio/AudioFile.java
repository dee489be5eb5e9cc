package callenia.music.tag.audio;

import callenia.music.id3.Id3Tag;

/**
 * What TagReader found in one audio file. tag is never null: a file without an ID3v2 tag gives a
 * tag with no frames.
 */
public class AudioFile {
	public AudioFile(Id3Tag tag) {
		this.tag = tag;
	}

	public Id3Tag tag;
}
