package callenia.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that shows exactly one of its children and flips to the next one on a fling, or when
 * {@link #flip(int)} is called.
 * <p>
 * Directions are bit flags named after the way the finger moves: 1 down, 2 up, 4 left, 8 right.
 * A fling flips only if the listener allows its direction for the shown child; without a listener
 * no fling flips. {@link #flip(int)} from code always flips.
 */
public class FlipView extends FrameLayout {

  public static interface OnCanFlipListener {
    /**
     * Returns the direction bits a fling may flip in while the given child is shown, 0 for none.
     */
    int canFlip(View shown);
  }

  /**
   * Bit flags, so one int can allow several directions at once.
   */
  private static final int FLIP_DOWN = 1;
  private static final int FLIP_UP = 2;
  private static final int FLIP_LEFT = 4;
  private static final int FLIP_RIGHT = 8;

  private OnCanFlipListener canFlipListener;
  private GestureDetector detector;
  // Directions allowed for the gesture in progress, asked once when it starts.
  private int gestureFlips;
  // Whether the gesture in progress has already flipped.
  private boolean flung;

  public FlipView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Hidden children are measured too, so the size does not depend on the shown child.
    setMeasureAllChildren(true);
    // The detector only reports flings. What a fling may do is decided from gestureFlips.
    detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int direction;
        // The larger velocity component picks the axis. A tie counts as vertical.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
          direction = velocityX < 0 ? FLIP_LEFT : FLIP_RIGHT;
        }
        else {
          // Positive y velocity means the finger moved down the screen.
          direction = velocityY > 0 ? FLIP_DOWN : FLIP_UP;
        }
        if ((gestureFlips & direction) != 0) {
          flung = true;
          flip(direction);
        }
        // True once this gesture has flipped, including on any later fling of the same gesture.
        return flung;
      }
    });
  }

  public void setOnCanFlipListener(OnCanFlipListener listener) {
    canFlipListener = listener;
  }

  /**
   * Shows the next child, whatever the direction.
   */
  public void flip(int direction) {
    int count = getChildCount();
    if (count > 0) {
      // Wraps from the last child to the first. With 3 children and index 2 shown, index 0 is
      // shown next.
      show((getShownIndex() + 1) % count);
    }
  }

  /**
   * Shows the first child again.
   */
  public void reset() {
    show(0);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Only the first inflated child starts visible; views added later keep their own visibility.
    show(0);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Reset on each DOWN. The allowed directions are fixed for the whole gesture, even after a
      // flip changes the shown child.
      flung = false;
      gestureFlips = getCanFlip();
    }
    if (gestureFlips != 0) {
      // Without allowed directions no fling is even detected.
      detector.onTouchEvent(event);
    }
    if (flung) {
      // The children get a cancel instead of the end of the gesture that flipped them away.
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
      }
      // After a flip, the rest of the gesture is kept from the children.
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Takes the gesture when no child does, as long as it may flip.
    return super.onTouchEvent(event) || gestureFlips != 0;
  }

  @Override
  public boolean canScrollHorizontally(int direction) {
    // Keeps a pager from taking a horizontal fling that may flip; a negative direction is asked
    // for a finger moving right.
    int flip = direction < 0 ? FLIP_RIGHT : FLIP_LEFT;
    // Asked outside a gesture too, against the child shown now.
    return (getCanFlip() & flip) != 0 || super.canScrollHorizontally(direction);
  }

  private int getCanFlip() {
    View shown = getChildAt(getShownIndex());
    // 0 without a listener or without children, so nothing may flip.
    return (canFlipListener == null || shown == null) ? 0 : canFlipListener.canFlip(shown);
  }

  private int getShownIndex() {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      // The first visible child counts as shown. 0 when none is visible.
      if (getChildAt(i).getVisibility() == View.VISIBLE) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Makes the child at index the only visible one.
   */
  private void show(int index) {
    for (int i = 0; i < getChildCount(); i++) {
      // GONE rather than INVISIBLE, so the hidden children take no part in drawing or touch.
      getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
    }
  }
}
