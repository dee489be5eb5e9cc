/*
 * Shows the now-playing screen: title, artist, cover art, track number, elapsed time, seek bar,
 * play controls and optional timed lyrics that flip with the cover. Views are found through the
 * skin in onCreateView; onStart registers three broadcast receivers and pulls the current state
 * into the views, and onStop unregisters them and stops the progress loop. Progress comes from a
 * self-reposting runnable on a shared Handler that runs every 100 ms while playing and also moves
 * the lyric highlight. Holding next or previous starts a repeating seek whose step grows, and the
 * click that ends such a hold is swallowed.
 */
package callenia.music.mini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import callenia.core.Skin;
import callenia.core.StringUtils;
import callenia.core.widget.FlipView;

public class PlayerFragment extends android.support.v4.app.Fragment implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private RatingBar ratingBar;
    private PlayPauseAnimator playPauseIcon;
    private ButtonTransition prevTransition, nextTransition, lyricTransition;
    private ImageButton playPauseButton, prevButton, nextButton, shuffleButton,
            repeatButton, lyricButton;
    private TextView timeText, numberText, titleText, artistText, lyricText;
    private ImageView coverView;
    /**
     * Timed lyric marks for the current track, or null for untimed lyrics; read by highlightLyric.
     */
    private List<LyricMark> lyricMarks;
    /**
     * Index of the highlighted mark; -1 means nothing is highlighted yet.
     */
    private int currentMark;
    /**
     * Shared by the progress loop and the hold-to-seek repeater, each of which removes only its
     * own runnable.
     */
    private final Handler handler = new Handler();
    /**
     * One span instance is reused for every highlight, so setting it again moves it instead of
     * adding a second one.
     */
    private ForegroundColorSpan highlightSpan = null;

    private FlipView lyricFlipper;

    private Main getMainActivity() {
        return (Main) getActivity();
    }

    /**
     * Null when detached or when the activity has no service yet; callers skip service work in
     * that case.
     */
    private MediaService getMediaService() {
        return (getActivity() == null) ? null : getMainActivity().mediaService;
    }

    private Player getPlayer() {
        return getMainActivity().getPlayer();
    }

    private Skin getSkin() {
        return getMainActivity().engine;
    }

    /**
     * Swaps the cover for a hint view when the playlist is empty and back when it has tracks; the
     * lookup by android.R.id.hint tells whether the hint is already in place, so repeated calls
     * add or remove it at most once.
     */
    private void updateHint() {
        View hint = getView().findViewById(android.R.id.hint);
        if (getPlayer().getPlaylistSize() > 0) {  // has tracks, should hide the hint
            if (hint != null) {
                ((ViewGroup) hint.getParent()).removeView(hint);
                coverView.setVisibility(View.VISIBLE);
            }
        } else {  // empty playlist, should show hint
            if (hint == null) {
                // INVISIBLE rather than GONE keeps the cover's space, and the hint is added at
                // index 0 of the same parent with the cover's layout params.
                coverView.setVisibility(View.INVISIBLE);
                try {
                    hint = getSkin().inflate(null, R.layout.view_player_hint);
                    ((TextView) hint.findViewById(android.R.id.message)).setText(getString(R.string.player_tip));
                } catch (Exception e) {
                    // Any failure while inflating through the skin falls back to the app's own
                    // layout, whose message text is then left as that layout sets it.
                    hint = View.inflate(getActivity(), R.layout.view_player_hint, null);
                }

                ((ViewGroup) coverView.getParent()).addView(hint, 0, coverView.getLayoutParams());

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_tip);
                View arrow = hint.findViewById(android.R.id.icon);
                arrow.startAnimation(animation);
            }
        }
    }

    /**
     * Formats "current / total". In shuffle mode current is total minus getShuffleCount, so 10
     * tracks with a shuffle count of 7 give "3 / 10"; otherwise it is the zero-based index plus
     * one, so index 4 gives "5 / 10". With no current track it gives "0 / 10".
     */
    public static String formatTrackNumber(Player player) {
        boolean hasCurrent = player.getCurrentTrack() != null;
        int totalCount = player.getPlaylistSize();
        int currentIndex = hasCurrent ?
                (player.isShuffle() ? totalCount - player.getShuffleCount() :
                        player.getCurrentIndex() + 1) : 0;
        return currentIndex + " / " + totalCount;
    }

    private void updateShuffle() {
        Skin skin = getSkin();
        shuffleButton.setImageDrawable(skin.getDrawable(getPlayer().isShuffle() ?
                R.drawable.toggle_shuffle_on : R.drawable.toggle_shuffle_off));
    }

    private void updateRepeat() {
        Skin skin = getSkin();
        // Mode 1 shows the repeat-all icon, 2 the repeat-one icon and any other value the off
        // icon; the repeat button cycles 0, 1, 2 and back to 0.
        switch (getPlayer().getRepeatMode()) {
            case 1:
                repeatButton.setImageDrawable(skin.getDrawable(
                        R.drawable.toggle_repeat_all));
                break;
            case 2:
                repeatButton.setImageDrawable(skin.getDrawable(
                        R.drawable.toggle_repeat_one));
                break;
            default:
                repeatButton.setImageDrawable(skin.getDrawable(
                        R.drawable.toggle_repeat_off));
        }
    }

    private void updatePlayPause() {
        // Refreshing progress first restarts the loop when playback resumes, since the runnable
        // stops reposting itself once the player is not playing.
        updateProgress();
        playPauseIcon.showState(getPlayer().isPlaying() ? 1 : 0);
    }

    private void updateNumber() {
        numberText.setText(formatTrackNumber(getPlayer()));
    }

    private void updateTrack() {
        updateNumber();

        Track track = getPlayer().getCurrentTrack();
        if (track != null) {
            track.ensureLoaded(getActivity());
            titleText.setText(track.getTitle());
            artistText.setText(track.getArtist());
        } else {
            titleText.setText(null);
            artistText.setText(null);
        }

        // Cover and lyrics are refreshed only when loadArtwork or loadLyric returns true;
        // otherwise the views keep what they already show.
        if (getPlayer().loadArtwork()) {
            Bitmap bitmap = getPlayer().getArtwork();
            if (bitmap != null) {
                coverView.setImageBitmap(bitmap);
            } else {
                coverView.setImageDrawable(
                        getSkin().getDrawable(R.drawable.album_cover_default));
            }
        }

        if (getPlayer().loadLyric()) {
            lyricMarks = getPlayer().getLyricLines();

            // Resets the highlight search to before the first line, so the first line is lit too.
            currentMark = -1;
            String lyric = getPlayer().getLyricText();
            if (lyric != null) {
                if (lyricText != null) {
                    // HTML lyrics are parsed with Html.fromHtml. The SPANNABLE buffer type for
                    // timed lyrics lets highlightLyric cast getText() to Spannable and move the
                    // span. The dimmed colour keeps the highlight's RGB and sets alpha to 0x88,
                    // about half opacity.
                    lyricText.setText(getPlayer().isLyricPlainText() ? lyric :
                                    Html.fromHtml(lyric),
                            (lyricMarks == null ? TextView.BufferType.NORMAL
                                    : TextView.BufferType.SPANNABLE));
                    // timed lyrics are dimmed; the current line is highlighted by the span
                    lyricText.setTextColor(lyricMarks == null ? highlightSpan.getForegroundColor() :
                            (highlightSpan.getForegroundColor() & 0xffffff) | 0x88000000);
                }
            } else {
                if (lyricText != null) {
                    lyricText.setText(null);
                }

                // Without lyric text the flipper is reset as well, and the lyric button below is
                // hidden.
                if (lyricFlipper != null) {
                    lyricFlipper.reset();
                }
            }

            if (lyricButton != null) {
                // INVISIBLE keeps the button's slot in the layout.
                lyricButton.setVisibility((lyric == null) ? View.INVISIBLE : View.VISIBLE);
            }
        }

        updateProgress();
    }

    private void updateTime(int position, int duration) {
        timeText.setText(MediaUtils.formatDuration(position) + " / " +
                MediaUtils.formatDuration(duration));
    }

    /**
     * Reads position and duration from the service, updates the time text, seek bar and lyric
     * highlight, then reposts itself after 100 ms while playing. While the service is null it
     * keeps polling at the same rate, so the screen fills in once the service becomes available.
     */
    private final Runnable progressUpdater = new Runnable() {
        private void highlightLyric(int position) {
            if (lyricMarks != null && lyricMarks.size() != 0 && lyricText != null) {
                // Starts from the last highlight, walks back past marks later than position, then
                // forward while the next mark is earlier, so a seek in either direction still
                // lands on the right mark. Example: marks at times 0, 5000 and 12000 with offsets
                // 10, 25 and 40, currentMark -1 and position 6000: the forward walk reaches 0 then
                // 1, so characters 10 to 25 get highlighted.
                int newIndex = currentMark;
                // Clamps the index into the list before get is used; -1 needs no clamp because the
                // backward walk requires an index above 0.
                if (newIndex >= lyricMarks.size()) {
                    newIndex = lyricMarks.size() - 1;
                }

                while (newIndex > 0 &&
                        lyricMarks.get(newIndex).getTime() > position) {
                    --newIndex;
                }

                while (newIndex < lyricMarks.size() - 1 &&
                        lyricMarks.get(newIndex + 1).getTime() < position) {
                    ++newIndex;
                }

                if (newIndex != currentMark) {
                    currentMark = newIndex;
                    // A mark's offset ends its line; the line starts at the previous mark's
                    // offset, or at 0 for the first mark.
                    int start = currentMark > 0 ?
                            lyricMarks.get(currentMark - 1).getOffset() : 0;
                    int stop = lyricMarks.get(currentMark).getOffset();
                    Spannable sb = (Spannable) lyricText.getText();
                    sb.setSpan(highlightSpan, start, stop, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

        @Override
        public void run() {
            if (getMediaService() != null) {
                int position = getMediaService().getPosition();
                int duration = getMediaService().getDuration();
                updateTime(position, duration);
                seekBar.setMax(duration);
                seekBar.setProgress(position);
                highlightLyric(position);
            }

            // With no service the loop keeps polling; with a service it stops once playback stops,
            // until updatePlayPause or updateProgress starts it again.
            if (getMediaService() == null || getPlayer().isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    public void updateProgress() {
        // Removing the pending post first keeps a single chain running; calling run directly
        // refreshes at once instead of after 100 ms.
        handler.removeCallbacks(progressUpdater);
        progressUpdater.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Skin skin = getSkin();
        View result = skin.inflate(container, MediaUtils.isLandscapePhone(getActivity()) ?
                R.layout.view_player_land : R.layout.view_player);
        result.setPadding(0, MediaUtils.getStatusBarHeight(getActivity()), 0, 0);

        // Each id passes through skin.resolveId before the lookup, to match the skin-inflated
        // layout.
        playPauseButton = (ImageButton) result.findViewById(skin.resolveId(R.id.btn_playpause));
        nextButton = (ImageButton) result.findViewById(skin.resolveId(R.id.btn_next));
        prevButton = (ImageButton) result.findViewById(skin.resolveId(R.id.btn_prev));
        shuffleButton = (ImageButton) result.findViewById(skin.resolveId(R.id.btn_shuffle));
        repeatButton = (ImageButton) result.findViewById(skin.resolveId(R.id.btn_repeat));
        // The code below and updateTrack null-check lyricButton, lyricFlipper and lyricText, so a
        // layout can leave them out.
        lyricButton = (ImageButton) result.findViewById(skin.resolveId(R.id.btn_lyric));
        seekBar = (SeekBar) result.findViewById(skin.resolveId(R.id.seekbar));
        seekBar.setOnSeekBarChangeListener(this);
        ratingBar = (RatingBar) result.findViewById(skin.resolveId(R.id.rating));

        Drawable playIcon = skin.getDrawable(R.drawable.btn_play);
        Drawable pauseIcon = skin.getDrawable(R.drawable.btn_pause);
        playPauseIcon = new PlayPauseAnimator(playPauseButton, playIcon, pauseIcon);

        prevTransition = new ButtonTransition(prevButton);
        nextTransition = new ButtonTransition(nextButton);
        lyricTransition = new ButtonTransition(lyricButton);

        timeText = (TextView) result.findViewById(skin.resolveId(R.id.time));
        numberText = (TextView) result.findViewById(skin.resolveId(R.id.number));
        titleText = (TextView) result.findViewById(skin.resolveId(R.id.title));
        artistText = (TextView) result.findViewById(skin.resolveId(R.id.artist));
        coverView = (ImageView) result.findViewById(skin.resolveId(R.id.cover));
        lyricFlipper = (FlipView) result.findViewById(skin.resolveId(R.id.flipper));
        lyricText = (TextView) result.findViewById(skin.resolveId(R.id.lyric));

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again after play or stop, so the icon shows what the player
                // actually did rather than the intended toggle.
                if (getPlayer().isPlaying()) {
                    getPlayer().stop();
                } else {
                    getPlayer().play();
                }

                if (getPlayer().isPlaying()) {
                    playPauseIcon.showState(1);
                } else {
                    playPauseIcon.showState(0);
                }

                playPauseIcon.transitionTo(500);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click still fires after a long press because onLongClick returns false;
                // isHolding is true at that point, so that click does not skip the track.
                if (!seekRepeater.isHolding()) {
                    getPlayer().next();
                }
                nextTransition.playTransition(500);
            }
        });
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A positive step seeks forward starting at 200; previous uses -300 to seek
                // backward.
                seekRepeater.start(200);
                return false;
            }
        });
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new touch clears the hold flag left by an earlier long press, while lifting
                // the finger only stops the repeats and leaves holding set, so the click that
                // follows is ignored. Returning false lets the view's own click and long-click
                // detection run after this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    seekRepeater.release();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekRepeater.cancel();
                }
                return false;
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!seekRepeater.isHolding() &&
                        !getPlayer().handleRewind(getMediaService())) {
                    getPlayer().previous();
                }
                prevTransition.playTransition(500);
            }
        });
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                seekRepeater.start(-300);
                return false;
            }
        });
        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    seekRepeater.release();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekRepeater.cancel();
                }
                return false;
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayer().setShuffle(!getPlayer().isShuffle());
                updateShuffle();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (getPlayer().getRepeatMode()) {
                    case 0:
                        getPlayer().setRepeatMode(1);
                        break;
                    case 1:
                        getPlayer().setRepeatMode(2);
                        break;
                    default:
                        getPlayer().setRepeatMode(0);
                }
                updateRepeat();
            }
        });

        ratingBar.setVisibility(View.GONE);
        if (lyricButton != null) {
            lyricButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lyricFlipper.flip(1);
                    lyricTransition.playTransition(500);
                }
            });
        }

        if (lyricFlipper != null) {
            lyricFlipper.setOnCanFlipListener(canFlipListener);
        }

        if (lyricText != null) {
            // The default lyric colour becomes the highlight colour and the base of the dimmed
            // colour in updateTrack.
            highlightSpan = new ForegroundColorSpan(
                    lyricText.getTextColors().getDefaultColor());
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the three receivers only update a started fragment.
        getActivity().registerReceiver(playStatusReceiver,
                new IntentFilter("callenia.music.playstatus_changed"));
        getActivity().registerReceiver(trackReceiver,
                new IntentFilter("callenia.music.track_changed"));
        getActivity().registerReceiver(playlistReceiver,
                new IntentFilter("callenia.music.playlist_changed"));
        // Pulls the current state in at once, since broadcasts sent while stopped were not
        // received.
        updatePlayPause();
        updateTrack();
        updateShuffle();
        updateRepeat();
        updateHint();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the progress loop so it does not keep posting while the fragment is stopped.
        handler.removeCallbacks(progressUpdater);
        getActivity().unregisterReceiver(playStatusReceiver);
        getActivity().unregisterReceiver(trackReceiver);
        getActivity().unregisterReceiver(playlistReceiver);
    }

    // Seeks repeatedly while a skip button is held, growing the step each time.
    private class HoldRepeater {
        /**
         * Offset added on each tick; its sign sets the direction and its size grows by 5 percent
         * per tick.
         */
        private int step;

        /**
         * Set by start and cleared only by release, so the click right after a long press can be
         * recognised and ignored.
         */
        private boolean holding = false;
        /**
         * True while repeatRunnable keeps reposting; cancel clears it.
         */
        private boolean repeating = false;

        private final Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (getMediaService() != null) {
                    int position = getMediaService().getPosition();
                    getMediaService().seekTo(position + step);
                    // Growth stops once the step reaches a twentieth of the duration, for example
                    // 12000 when the duration is 240000. The int step is multiplied by 1.05 and
                    // truncated: 200 becomes 210 then 220, -300 becomes -315, and a step smaller
                    // than 20 in size never grows.
                    if (Math.abs(step) < getMediaService().getDuration() / 20) {
                        step *= 1.05;
                    }
                    // While paused the progress loop is not running, so the display is refreshed
                    // here after each seek.
                    if (!getPlayer().isPlaying()) {
                        updateProgress();
                    }
                }

                if (repeating) {
                    handler.postDelayed(this, 100);
                }
            }
        };

        public void start(int step) {
            // Ignored while already repeating, so another long-click event does not reset the
            // grown step.
            if (!repeating) {
                this.step = step;
                repeating = true;
                holding = true;
                repeatRunnable.run();
            }
        }

        public boolean isHolding() {
            return holding;
        }

        public void release() {
            cancel();
            holding = false;
        }

        public void cancel() {
            if (repeating) {
                // Leaves holding untouched; only release clears it.
                repeating = false;
                handler.removeCallbacks(repeatRunnable);
            }
        }
    }

    private final HoldRepeater seekRepeater = new HoldRepeater();
    /**
     * Each receiver maps one broadcast to a refresh: play status to play/pause and progress, a
     * track change to the whole track view, a playlist change to the number and the empty-playlist
     * hint.
     */
    private final BroadcastReceiver playStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayPause();
        }
    };
    private final BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTrack();
        }
    };
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNumber();
            updateHint();
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the time text, showing the target position before any seek is
        // made.
        if (fromUser && getMediaService() != null) {
            updateTime(progress, getMediaService().getDuration());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the progress loop so it does not move the thumb while the user drags.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        // Seeks once on release, then restarts the progress loop.
        if (getMediaService() != null) {
            getMediaService().seekTo(seekBar.getProgress());
        }
        updateProgress();
    }

    private final FlipView.OnCanFlipListener canFlipListener = new FlipView.OnCanFlipListener() {
        @Override
        public int canFlip(View view) {
            // bit flags telling the flipper which directions are allowed
            int canFlip;
            // For the lyric view the flags start at 12; being scrolled to the top gives 13, and
            // being scrolled to or past the end ORs in 2, so text that fits without scrolling
            // gives 15.
            if (view == lyricText) {
                canFlip = 12;
                // The top of the line after the last one is the full text height; minus the view
                // height it is the largest scroll offset.
                int bottom = lyricText.getLayout().getLineTop(lyricText.getLineCount());
                int scroll = bottom - lyricText.getHeight();

                if (lyricText.getScrollY() == 0) {
                    canFlip = 13;
                }

                if (lyricText.getScrollY() >= scroll) {
                    canFlip |= 2;
                }
            } else if (view == coverView && !StringUtils.isBlank(lyricText.getText().toString())) {
                canFlip = 15;
            } else {
                canFlip = 0;
            }

            return canFlip;
        }
    };
}
