/*
 * Shows one of several drawables on an image button and plays a transition on the current one,
 * building that state's transition on its first use.
 */
package callenia.music.mini;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageButton;

/**
 * Button with several drawable states, each able to run a transition.
 */
public class PlayPauseAnimator {
  private final ImageButton button;
  private final Drawable[] drawables;
  private final TransitionDrawable[] transitions;
  /**
   * Starts at 0, but nothing is displayed until showState is called.
   */
  private int index = 0;

  public PlayPauseAnimator(ImageButton button, Drawable... states) {
    this.button = button;
    this.drawables = states;
    this.transitions = new TransitionDrawable[states.length];
  }

  public void showState(int index) {
    this.index = index;
    button.setImageDrawable(drawables[index]);
  }

  public void transitionTo(int duration) {
    if (transitions[index] == null) {
      // Replaces the state's drawable with its pressed version and re-shows it, so later showState
      // calls use the new drawable. The index must lie in 0..states.length−1.
      drawables[index] = MediaUtils.createPressedDrawable(drawables[index]);
      transitions[index] = MediaUtils.extractTransition(drawables[this.index]);
      showState(index);
    }
    transitions[index].startTransition(duration);
  }
}
