/*
 * Plays a cross-fade on an image button, creating the transition drawable on the first play and
 * reusing it for every later one.
 */
package callenia.music.mini;

import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageButton;

/**
 * Runs a transition on a button's drawable.
 */
public class ButtonTransition {
  private TransitionDrawable transition = null;
  private final ImageButton button;

  public ButtonTransition(ImageButton button) {
    this.button = button;
  }

  public void playTransition(int duration) {
    if (transition == null) {
      transition = MediaUtils.applyCrossFade(button);
    }
    transition.startTransition(duration);
  }
}
