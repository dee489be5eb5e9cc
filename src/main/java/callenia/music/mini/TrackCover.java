/*
 * Pairs a cover bitmap with the artist and album of the track it was loaded for, so callers can
 * check whether it still fits a track.
 */
package callenia.music.mini;

import android.graphics.Bitmap;

import callenia.core.StringUtils;

public class TrackCover {
  private final String artist;
  private final String album;
  private final Bitmap cover;

  public TrackCover(Track track, Bitmap cover) {
    this.artist = track == null ? null : track.getArtist();
    this.album = track == null ? null : track.getAlbum();
    this.cover = cover;
  }

  public Bitmap getCover() {
    return cover;
  }

  public boolean matches(final Track track) {
    // A null track matches only when artist, album and bitmap are all null: a cover made from no
    // track, or from a track without artist and album, with no bitmap.
    return (track != null && StringUtils.equalsNullSafe(track.getArtist(), this.artist)
        && StringUtils.equalsNullSafe(track.getAlbum(), this.album)) ||
        (track == null && this.artist == null && this.album == null && this.cover == null);
  }
}
