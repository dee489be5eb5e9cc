package callenia.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import callenia.core.widget.ValueControl;

/**
 * Rotary knob: the stator drawable stays fixed and the rotor drawable is turned to the angle of
 * the value.
 * <p>
 * Angles are in degrees clockwise, 0 being the rotor drawable as drawn, which the touch handling
 * takes to point up (12 o'clock). The value runs from min at minAngle to max at maxAngle; touching
 * or dragging turns the rotor towards the touch point, clamped to that range.
 */
public class Knob extends View implements ValueControl {

  /**
   * Value range for setValue and touch. The value is mapped linearly onto minAngle..maxAngle, in
   * degrees clockwise from up.
   */
  private final int min;
  private final int max;
  private final int minAngle;
  private final int maxAngle;
  private final Drawable rotor;
  private final Drawable stator;
  private int value;
  private OnValueChangeListener listener;

  public Knob(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.Knob);
    try {
      min = a.getInt(ResourceIds.StyleableIds.Knob_min, 0);
      max = a.getInt(ResourceIds.StyleableIds.Knob_max, 100);
      minAngle = a.getInt(ResourceIds.StyleableIds.Knob_minAngle, -135);
      maxAngle = a.getInt(ResourceIds.StyleableIds.Knob_maxAngle, 135);
      rotor = a.getDrawable(ResourceIds.StyleableIds.Knob_rotor);
      stator = a.getDrawable(ResourceIds.StyleableIds.Knob_stator);
    }
    finally {
      a.recycle();
    }
    // Starts at min until setValue or a touch changes it.
    value = min;
  }

  @Override
  public void setValue(int value) {
    // Clamped to min..max. The listener is not told, unlike a change made by touch.
    this.value = clamp(value);
    invalidate();
  }

  @Override
  public void setOnValueChangeListener(OnValueChangeListener listener) {
    this.listener = listener;
  }

  private int clamp(int value) {
    return Math.max(min, Math.min(max, value));
  }

  private float getAngle() {
    // With the defaults (0..100 over -135..135), value 50 gives -135 + 50 * 270 / 100 = 0,
    // pointing up, and value 25 gives -67.5.
    return minAngle + (value - min) * (float) (maxAngle - minAngle) / (max - min);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Both drawables fill the centred square; the rotor is turned to the value's angle.
    int size = Math.min(getWidth(), getHeight());
    int left = (getWidth() - size) / 2;
    int top = (getHeight() - size) / 2;
    if (stator != null) {
      stator.setBounds(left, top, left + size, top + size);
      stator.draw(canvas);
    }
    if (rotor != null) {
      rotor.setBounds(left, top, left + size, top + size);
      // Save and restore keep the rotation from reaching anything drawn after the rotor.
      int saveCount = canvas.save();
      // The view centre is also the centre of the square, since left and top centre it.
      canvas.rotate(getAngle(), getWidth() / 2f, getHeight() / 2f);
      rotor.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A scrolling parent must not take the drag that turns the knob.
        getParent().requestDisallowInterceptTouchEvent(true);
        turnTo(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_MOVE:
        turnTo(event.getX(), event.getY());
        break;
    }
    // Taking every event keeps the MOVE events coming after DOWN.
    return true;
  }

  /**
   * Turns the rotor towards the touch point and tells the listener if the value changed.
   */
  private void turnTo(float x, float y) {
    // 0 is up and angles grow clockwise, as for canvas rotation.
    double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
    // Brings the angle into the turn that starts at minAngle.
    angle = minAngle + ((angle - minAngle) % 360 + 360) % 360;
    // After wrapping, an angle above maxAngle lies in the gap. With the defaults, a touch at -170
    // wraps to -135 + 325 = 190, which is in the gap.
    if (angle > maxAngle) {
      // In the gap between the ends the knob stays at the end it is nearer to, so dragging
      // through the gap does not jump from one end to the other.
      angle = getAngle() >= (minAngle + maxAngle) / 2f ? maxAngle : minAngle;
    }
    // Inverse of getAngle. With the defaults an angle of 0 gives 135 * 100 / 270 = 50. The clamp
    // bounds the rounded value.
    int newValue = clamp((int) Math.round(
        min + (angle - minAngle) * (max - min) / (double) (maxAngle - minAngle)));
    if (newValue != value) {
      value = newValue;
      invalidate();
      if (listener != null) {
        // fromUser is true because only touch reaches here.
        listener.onValueChanged(newValue, true);
      }
    }
  }
}
