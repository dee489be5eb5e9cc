/*
 * Keeps one process-wide player state (the playlist, current track, position, and repeat and
 * shuffle modes), saves it in the default SharedPreferences and drives MediaService by sending it
 * action intents. getInstance creates the player lazily and restores it with loadPlaylist. After
 * that, each mutator updates fields, writes preferences and announces the change through
 * broadcasts and WidgetUpdater. Artwork and lyrics come from the track itself first. Otherwise
 * they are requested from services in the callenia.music.internet package, whose replies arrive
 * through InternetReceiver and are kept only if they still match the current track.
 */
package callenia.music.mini;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import callenia.core.StringUtils;
import callenia.music.tag.TagReader;
import callenia.music.tag.audio.AudioFile;
import callenia.music.id3.FrameId;
import callenia.music.id3.LanguageTextFrame;
import callenia.music.id3.SyncedTextFrame;

public class Player {

  /**
   * Each action is tested separately, and the player is reached through getInstance, so a reply
   * arriving before any other use still creates and restores the player.
   */
  public static class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("callenia.music.internet.artwork.LOCATION".equalsIgnoreCase(intent.getAction())) {
        handleArtwork(getInstance(context), intent);
      }

      if ("callenia.music.internet.lyric.CONTENT".equalsIgnoreCase(intent.getAction())) {
        handleLyric(getInstance(context), intent);
      }
    }

    /**
     * Artist and album are compared with the current track so that a late reply for a track that
     * has since been left is dropped. If the file cannot be opened or closed, the reply is ignored
     * and whatever artwork is already set stays.
     */
    private void handleArtwork(Player player, Intent intent) {
      Track current = player.getCurrentTrack();
      if (current != null)
        if (StringUtils.equalsNullSafe(current.getArtist(), intent.getStringExtra("artist"))
            && StringUtils.equalsNullSafe(current.getAlbum(), intent.getStringExtra("album"))) {
          String path = intent.getStringExtra("image");
          try {
            FileInputStream stream = new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            player.artwork = new TrackCover(current, bitmap);
            player.notifyTrackChanged();
            WidgetUpdater.updateCoverImage(player);
          } catch (IOException e) {
          }
        }
    }

    /**
     * Title, artist and album must all match. The lyric is built with false as its third argument,
     * whereas lyrics read from tags pass true.
     */
    private void handleLyric(Player player, Intent intent) {
      Track current = player.getCurrentTrack();
      if (current != null)
        if (StringUtils.equalsNullSafe(current.getTitle(), intent.getStringExtra("title"))
            && StringUtils.equalsNullSafe(current.getArtist(), intent.getStringExtra("artist"))
            && StringUtils.equalsNullSafe(current.getAlbum(), intent.getStringExtra("album"))) {
          player.lyric = new LyricsTrack(current, intent.getStringExtra("lyric"), false);
          player.notifyTrackChanged();
        }
    }
  }

  /**
   * Static, so every Player object shares this list, including the unsaved ones returned by
   * peekInstance; loadPlaylist clears and refills it.
   */
  private static final List<Track> playlist = new ArrayList<Track>();
  private static Player instance = null;
  private final Context context;
  private Track currentTrack;
  /**
   * Null means shuffle is off; isShuffle tests exactly this.
   */
  private PlaylistQueue shuffle;
  private TrackCover artwork;
  private LyricsTrack lyric;
  private boolean playing;
  /**
   * In next and previous, 1 wraps around the playlist ends and refills the shuffle queue, and 2
   * keeps the current track while it is still in the playlist.
   */
  private int repeatMode;
  /**
   * handleRewind compares this with 3 * 1000, so it is in milliseconds.
   */
  private int position;
  /**
   * Zero marks the cached sum as stale, and getTotalDuration then recomputes it.
   */
  private int totalDuration;
  private final int shuffleHistorySize = 5;

  public  EqualizerSettings equalizer = new EqualizerSettings();

  private Player(Context context) {
    this.context = context;
  }

  /**
   * The current track is set before the shuffle queue is rebuilt, so the queue is restored from
   * its own serialized state rather than from a history push. Position is restored only when a
   * saved track index is still valid.
   */
  private void loadPlaylist() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String playlistText = prefs.getString("Playlist", null);
      playlist.clear();
      if (!StringUtils.isBlank(playlistText))
          for (String row : playlistText.split(System.getProperty("line.separator")))
              if (!StringUtils.isBlank(row))
                  playlist.add(new Track(row));
    // A missing key gives -1, and an index past the list end gives no current track.
    int index = prefs.getInt("Playlist.Current", -1);
    setCurrentTrack(index >= 0 && index < playlist.size() ? playlist.get(index) : null);
    position = currentTrack == null ? 0 : prefs.getInt("Playlist.Current.Position", 0);
    try {
      repeatMode = prefs.getInt("Mode.Repeat", 0);
    } catch (ClassCastException e) {
      setRepeatMode(prefs.getBoolean("Mode.Repeat", false) ? 1 : 0);
    }
      if (prefs.getBoolean("Mode.Shuffle", false))
          shuffle = new PlaylistQueue(playlist, prefs.getString("Playlist.Shuffle.State", ""),
                                      currentTrack, shuffleHistorySize);
      else
      shuffle = null;
  }

  /**
   * Stores only track paths, one per line. For example, paths a and b become "a\nb" on Android,
   * which loadPlaylist splits back and skips blank rows.
   */
  private void savePlaylist() {
      String lineSeparator = System.getProperty("line.separator");
      StringBuilder builder = new StringBuilder();
      boolean first = true;
      for (Track item : playlist) {
          if (first)
              first = false;
          else
              builder.append(lineSeparator);
          builder.append(item.getPath());
      }
      PreferenceManager.getDefaultSharedPreferences(context).edit()
                       .putString("Playlist", builder.toString()).apply();
  }

  /**
   * Playback state is kept apart from the playlist text, so callers changing both must trigger
   * both saves. indexOf gives -1 when there is no current track.
   */
  private void saveState() {
      PreferenceManager.getDefaultSharedPreferences(context).edit()
                       .putString("Playlist.Shuffle.State", shuffle == null ? "" : shuffle.serialize())
                       .putInt("Playlist.Current", playlist.indexOf(currentTrack))
                       .putInt("Playlist.Current.Position", position).apply();
  }

  private void notifyTrackChanged() {
    context.sendBroadcast(new Intent("callenia.music.track_changed"));
    WidgetUpdater.updateTrack(this);
  }

  /**
   * Saving here means every playlist mutation that notifies is also persisted.
   */
  private void notifyPlaylistChanged() {
    context.sendBroadcast(new Intent("callenia.music.playlist_changed"));
    savePlaylist();
    WidgetUpdater.updatePlaylist(this);
  }

  private void notifyPlayStatusChanged() {
    context.sendBroadcast(new Intent("callenia.music.playstatus_changed"));
    WidgetUpdater.updatePlayPause(this);
  }

  private void resetDuration() {
    totalDuration = 0;
  }

  /**
   * Reads only the two lyric frames and prefers synced lyrics over plain ones. Any Throwable, such
   * as a missing file or absent tag, returns false so that loadLyric falls back to the internet
   * service.
   */
  private boolean loadEmbeddedMetadata() {
    try {
      AudioFile file = new TagReader().read(new File(currentTrack.getPath()), FrameId.lyrics, FrameId.syncedLyrics);

      SyncedTextFrame sync = FrameId.syncedLyrics.find(file.tag.frames);
      if (sync != null) {
        lyric = createLyric(sync.lines);
        return true;
      }

      LanguageTextFrame plain = FrameId.lyrics.find(file.tag.frames);
      if (plain != null) {
        CodePageConverter.init(context);
        lyric = new LyricsTrack(currentTrack, CodePageConverter.transliterate(plain.text), true);
        return true;
      }
    } catch (Throwable e) {
    }
    return false;
  }

  /**
   * Storing the application context keeps the singleton from holding the caller's context, and
   * loadPlaylist runs only once.
   */
  public static Player getInstance(Context context) {
    if (instance == null) {
      instance = new Player(context.getApplicationContext());
      instance.loadPlaylist();
    }
    return instance;
  }

  /**
   * Joins all lines into one text and records, for each line's time, the character offset just
   * after that line. If any line already starts or ends with a newline, no separators are added.
   * For example, "Hi" at 0 and "Yo" at 1500 give "Hi\nYo\n" with marks (0,3) and (1500,6). Offsets
   * count the text before transliteration.
   */
  private LyricsTrack createLyric(List<SyncedTextFrame.SyncedLine> lines) {
    CodePageConverter.init(context);

    boolean hasLineFeeds = false;
    for (SyncedTextFrame.SyncedLine frame : lines) {
      if (frame.text != null)
        if (frame.text.startsWith("\n") || frame.text.endsWith("\n")) {
          hasLineFeeds = true;
          break;
        }
    }

    List<LyricMark> l = new ArrayList<LyricMark>();
    StringBuilder b = new StringBuilder();
    int chars = 0;
    for (SyncedTextFrame.SyncedLine frame : lines) {
      b.append(CodePageConverter.transliterate(frame.text));
      chars += frame.text.length();
      if (!hasLineFeeds) {
        b.append("\n");
        chars++;
      }
      l.add(new LyricMark(frame.time, chars));
    }

    return new LyricsTrack(currentTrack, b.toString(), true, l);
  }

  /**
   * Each extra name is sent as a boolean true flag; the explicit component sends the intent to
   * MediaService.
   */
  private void sendServiceCommand(String action, String... extra) {
    Intent i = new Intent(action);
    i.setComponent(new ComponentName(context, MediaService.class));
    for (String str : extra)
      i.putExtra(str, true);
    context.startService(i);
  }

  /**
   * Does not store or restore the new player, so a caller can read state without triggering
   * loadPlaylist; it still sees the shared static playlist.
   */
  public static Player peekInstance(Context context) {
    return instance == null ? new Player(context.getApplicationContext()) : instance;
  }

  /**
   * Compares by identity. Every real change is pushed onto the shuffle history, so previous can
   * walk back through it.
   */
  private void setCurrentTrack(Track value) {
    if (currentTrack == value)
      return;
    currentTrack = value;
    if (shuffle != null)
      shuffle.pushHistory(value);
    notifyTrackChanged();
  }

  /**
   * A different track either restarts playback through playTrack or, when paused, resets position
   * and saves. For the same track the result is true only while a repeat mode is set, which lets
   * next and previous report success while repeating.
   */
  private boolean selectTrack(Track value) {
    boolean result;
    if (value != getCurrentTrack()) {
      if (isPlaying())
        playTrack(value);
      else {
        position = 0;
        setCurrentTrack(value);
        saveState();
        notifyTrackChanged();
      }
      result = true;
    }
    else
      result = repeatMode != 0;
    return result;
  }

  public Context getContext() {
    return context;
  }

  public void setRepeatMode(int value) {
    repeatMode = value;
      PreferenceManager.getDefaultSharedPreferences(context).edit()
                       .putInt("Mode.Repeat", value).apply();
    WidgetUpdater.updateMode(this);
  }

  /**
   * The insert index applies to the shortened list: moving index 0 to 2 in [A,B,C] gives [B,C,A].
   */
  public void moveTrack(int from, int to) {
    Track t = playlist.remove(from);
    playlist.add(to, t);
    notifyPlaylistChanged();
    if (!isPlaying())
      saveState();
  }

  /**
   * New tracks also join the shuffle queue's remaining set, and the duration cache is invalidated.
   */
  public void addTracks(Collection<? extends Track> tracks) {
    if (shuffle != null)
      shuffle.addRemaining(tracks);
    playlist.addAll(tracks);
    resetDuration();
    notifyPlaylistChanged();
  }

  public void playTrack(Track track) {
    if (getCurrentTrack() == track) {
      if (!isPlaying())
        play();
    } else {
      position = 0;
      setCurrentTrack(track);
      play();
    }
  }

  /**
   * Turning shuffle on builds a fresh queue from the playlist and current track; turning it off
   * discards the queue and its history.
   */
  public void setShuffle(boolean value) {
    if (value != isShuffle()) {
      shuffle = value ? new PlaylistQueue(playlist, currentTrack, shuffleHistorySize) : null;
      PreferenceManager.getDefaultSharedPreferences(context).edit()
                       .putBoolean("Mode.Shuffle", value).apply();
      notifyTrackChanged();
      WidgetUpdater.updateMode(this);
    }
  }

  /**
   * Restarts the track only when the preference is on and more than 3000 ms have played. At 2500
   * ms it returns false without seeking. The service position is preferred when a service is
   * given.
   */
  public boolean handleRewind(MediaService svc) {
    boolean result;
    int ms = (svc != null) ? svc.getPosition() : getPosition();
      if (ms > 3 * 1000 && PreferenceManager.getDefaultSharedPreferences(context)
                                            .getBoolean(context.getString(R.string.pref_rewind), false)) {
      if (svc != null)
        svc.seekTo(0);
      else
        seekTo(0);
      notifyTrackChanged();
      result = true;
    }
    else
      result = false;
    return result;
  }

  /**
   * When the current track is removed, selection moves to the following track, or to the preceding
   * one at the end. Removing C at index 2 from [A,B,C] selects B. A sole track leaves c unchanged,
   * so playback stops. The shuffle queue is updated before removal because it needs the Track at
   * that index.
   */
  public void removeTrack(int index) {
    int c = playlist.indexOf(getCurrentTrack());
    if (c == index) {
      if (c + 1 < playlist.size())
        c++;
      else if (c - 1 >= 0)
        c--;

      if (index == c) {
        stop();
        selectTrack(null);
      } else
        selectTrack(playlist.get(c));
    }
    if (shuffle != null)
      shuffle.removeTrack(playlist.get(index));
    playlist.remove(index);
    resetDuration();
    notifyPlaylistChanged();
    notifyTrackChanged();
    if (!isPlaying()) {
      saveState();
    }
  }

  /**
   * With no current track indexOf gives -1, so the tracks are inserted at the front.
   */
  public void enqueueNext(Collection<? extends Track> tracks) {
    if (shuffle != null)
      shuffle.addRemaining(tracks);

    int c = playlist.indexOf(getCurrentTrack());
    playlist.addAll(c + 1, tracks);
    resetDuration();
    notifyPlaylistChanged();
  }

  /**
   * A status broadcast is sent only if playback was actually running.
   */
  public void stop(boolean keepNotification) {
    boolean notify = isPlaying();
    playing = false;
    if (keepNotification)
      sendServiceCommand( "callenia.music.system.stop"
                        , "callenia.music.flags.keep_notification"
                        );
    else
      sendServiceCommand( "callenia.music.system.stop"
                        );
    if (notify)
      notifyPlayStatusChanged();
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Only records and saves the position; no command goes to the service.
   */
  public void seekTo(int value) {
    position = value;
    saveState();
  }

  public boolean isShuffle() {
    return shuffle != null;
  }

  public int getRepeatMode() {
    return repeatMode;
  }

  /**
   * Returns the live shared list, not a copy.
   */
  public List<Track> getPlaylist() {
    return playlist;
  }

  public void clearPlaylist() {
    if (shuffle != null)
      shuffle.clear();
    playlist.clear();
    position = 0;
    setCurrentTrack(null);
    notifyPlaylistChanged();
  }

  public int getPlaylistSize() {
    return playlist.size();
  }

  public int getShuffleCount() {
    return shuffle == null ? 0 : shuffle.countRemaining();
  }

  /**
   * Sums durations over a snapshot of the playlist after loading each track. A sum of zero is
   * never cached, so it is recomputed on every call.
   */
  public int getTotalDuration() {
    if (totalDuration == 0) {
      ArrayList<Track> arr = new ArrayList<Track>(playlist.size());
      arr.addAll(playlist);
      int c = 0;
      for (Track track : arr) {
        track.ensureLoaded(context);
        c += track.getDuration();
      }
      totalDuration = c;
    }
    return totalDuration;
  }

  public int getCurrentIndex() {
    return playlist.indexOf(currentTrack);
  }

  public Track getCurrentTrack() {
    return currentTrack;
  }

  public void resetPosition() {
    position = 0;
  }

  public int getPosition() {
    return position;
  }

  /**
   * Sequential mode with no current track starts at index 0 (−1 + 1). With 3 tracks, current index
   * 2 and repeat 1, c becomes 3 and wraps to 0. In shuffle mode an exhausted queue is refilled
   * only under repeat 1.
   */
  public boolean next() {
    boolean result = true;

    if (repeatMode == 2 && playlist.contains(currentTrack))
      ;
    else if (shuffle != null) {
      Track t = shuffle.next();
      if (t == null && repeatMode == 1) {
        shuffle.resetRemaining();
        t = shuffle.next();
      }
      result = t != null && selectTrack(t);
    } else {
      int c = playlist.indexOf(currentTrack) + 1;
      if (repeatMode == 1 && c >= playlist.size())
        c = 0;
      result = c >= 0 && c < playlist.size() && selectTrack(playlist.get(c));
    }

    return result;
  }

  /**
   * Shuffle mode walks the queue's history and never wraps. Sequentially, index 0 under repeat 1
   * wraps to the last track; otherwise −1 fails the bounds check.
   */
  public boolean previous() {
    boolean result = true;

    if (repeatMode == 2 && playlist.contains(currentTrack))
      ;
    else if (shuffle != null) {
      Track t = shuffle.previous();
      result = t != null && selectTrack(t);
    } else {
      int c = playlist.indexOf(currentTrack) - 1;
      if (repeatMode == 1 && c < 0)
        c = playlist.size() - 1;
      result = c >= 0 && c < playlist.size() && selectTrack(playlist.get(c));
    }

    return result;
  }

  /**
   * With nothing selected, next picks a track first. The status broadcast is sent only on the
   * change from stopped to playing.
   */
  public void play() {
    boolean notify = isPlaying();

    if (getCurrentTrack() == null)
      next();
    if (getCurrentTrack() != null) {
      playing = true;
      sendServiceCommand("callenia.music.system.play");
      if (!notify)
        notifyPlayStatusChanged();
    }
  }

  public void pause() {
    if (isPlaying()) {
      playing = false;
      sendServiceCommand("callenia.music.system.pause");
      notifyPlayStatusChanged();
    }
  }

  public void stop() {
    stop(false);
  }

  public void saveStateNow() {
    saveState();
  }

  public Bitmap getArtwork() {
    return artwork == null ? null : artwork.getCover();
  }

  public String getLyricText() {
    return lyric == null ? null : lyric.getText();
  }

  /**
   * Having no lyric counts as plain text.
   */
  public boolean isLyricPlainText() {
    return lyric == null ? true : lyric.isPlainText();
  }

  public List<LyricMark> getLyricLines() {
    return lyric == null ? null : lyric.getMarks();
  }

  /**
   * Returns false only while waiting on the internet service. If no matching reply arrives within
   * 1000 ms, a cover with a null bitmap is stored so that later calls stop asking. When
   * startService returns null, that placeholder is set at once.
   */
  public boolean loadArtwork() {
    if (currentTrack == null)
      artwork = null;
    else if (artwork == null || !artwork.matches(currentTrack)) {
      artwork = currentTrack.loadAlbumArt(context);
      if (artwork == null) {
        // borrow artwork from Internet component
        Intent i = new Intent("callenia.music.internet.Artwork");
        i.setClassName("callenia.music.internet", "callenia.music.internet.Artwork");
        i.putExtra("artist", currentTrack.getArtist());
        i.putExtra("album", currentTrack.getAlbum());
        if (context.startService(i) != null) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (artwork == null || !artwork.matches(currentTrack)) {
                artwork = new TrackCover(currentTrack, null);
                notifyTrackChanged();
                WidgetUpdater.updateCoverImage(Player.this);
              }
            }
          }, 1000);
          return false;
        } else
          artwork = new TrackCover(currentTrack, null);
      } else
        WidgetUpdater.updateCoverImage(this);
    }
    return true;
  }

  /**
   * Same flow as loadArtwork, but embedded tag lyrics are tried first and the current track is
   * read through the static instance.
   */
  public boolean loadLyric() {
    boolean result = true;

    Track current = instance.getCurrentTrack();

    if (current == null)
      lyric = null;
    else if (lyric == null || !lyric.matches(current))
      if (!loadEmbeddedMetadata()) {
        Intent i = new Intent("callenia.music.internet.Lyric");
        i.setClassName("callenia.music.internet", "callenia.music.internet.Lyric");
        i.putExtra("title", current.getTitle());
        i.putExtra("artist", current.getArtist());
        i.putExtra("album", current.getAlbum());
        if (context.startService(i) != null) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (lyric == null || !lyric.matches(instance.getCurrentTrack())) {
                lyric = new LyricsTrack(instance.getCurrentTrack());
                notifyTrackChanged();
              }
            }
          }, 1000);
          result = false;
        } else
          lyric = new LyricsTrack(current);
      }
    return result;
  }

  /**
   * Each setting is only written to or read from preferences; nothing here applies it to audio.
   */
  public class EqualizerSettings {
    public void setBassBoost(short strength) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putInt("Eq.BassBoost", strength).apply();
    }

    public void setEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putBoolean("Eq.On", enabled).apply();
    }

    /**
     * Stored as comma-joined values: {-300, 0, 150} becomes "-300,0,150", which getBands parses
     * back.
     */
    public void setBands(short[] levels) {
      StringBuilder b = new StringBuilder();
      boolean hadValue = false;
      for (short i : levels) {
        if (hadValue)
          b.append(',');
        else
          hadValue = true;
        b.append(i);
      }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putString("Eq.Bands", b.toString()).apply();
    }

    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Eq.On", false);
    }

    public void setVirtualizer(short strength) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putInt("Eq.Virtualizer", strength).apply();
    }

    /**
     * Returns null when nothing is stored; a non-numeric token makes Short.parseShort throw.
     */
    public short[] getBands() {
      short[] result = null;
      String tokenStr = PreferenceManager.getDefaultSharedPreferences(context)
                                         .getString("Eq.Bands", null);
      if (!StringUtils.isEmpty(tokenStr)) {
        String[] tokens = tokenStr.split(",");
        short[] levels = new short[tokens.length];
        for (short i = 0; i < tokens.length; i++) {
          levels[i] = Short.parseShort(tokens[i]);
        }
        result = levels;
      }
      return result;
    }

    /**
     * Stored as an int by setBassBoost, so the value is narrowed back to short here.
     */
    public short getBassBoost() {
      return (short) PreferenceManager.getDefaultSharedPreferences(context).getInt("Eq.BassBoost", 0);
    }

    public short getVirtualizer() {
      return (short) PreferenceManager.getDefaultSharedPreferences(context).getInt("Eq.Virtualizer", 0);
    }
  }
}
