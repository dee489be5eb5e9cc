package callenia.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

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

  private final int min;
  private final int max;
  private final int minAngle;
  private final int maxAngle;
  private final Drawable rotor;
  private final Drawable stator;
  // Touches closer to the centre than this give no usable angle.
  private final int deadRadius;
  private int value;
  private OnValueChangeListener listener;

  public Knob(Context context) {
    this(context, null);
  }

  public Knob(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Knob(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.Knob, defStyle, 0);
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
    if (rotor != null) {
      rotor.setCallback(this);
    }
    if (stator != null) {
      stator.setCallback(this);
    }
    deadRadius = ViewConfiguration.get(context).getScaledTouchSlop();
    value = clamp(min);
  }

  @Override
  public void setValue(int value) {
    int newValue = clamp(value);
    if (newValue != this.value) {
      this.value = newValue;
      invalidate();
    }
  }

  @Override
  public void setOnValueChangeListener(OnValueChangeListener listener) {
    this.listener = listener;
  }

  private int clamp(int value) {
    return Math.max(Math.min(min, max), Math.min(Math.max(min, max), value));
  }

  private float getAngle() {
    if (max == min) {
      return minAngle;
    }
    return minAngle + (value - min) * (float) (maxAngle - minAngle) / (max - min);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // wrap_content takes the larger drawable's size
    int width = Math.max(intrinsicWidth(), getSuggestedMinimumWidth() - getPaddingLeft()
        - getPaddingRight()) + getPaddingLeft() + getPaddingRight();
    int height = Math.max(intrinsicHeight(), getSuggestedMinimumHeight() - getPaddingTop()
        - getPaddingBottom()) + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(resolveSize(width, widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  private int intrinsicWidth() {
    return Math.max(0, Math.max(rotor == null ? 0 : rotor.getIntrinsicWidth(),
        stator == null ? 0 : stator.getIntrinsicWidth()));
  }

  private int intrinsicHeight() {
    return Math.max(0, Math.max(rotor == null ? 0 : rotor.getIntrinsicHeight(),
        stator == null ? 0 : stator.getIntrinsicHeight()));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth() - getPaddingLeft() - getPaddingRight();
    int height = getHeight() - getPaddingTop() - getPaddingBottom();
    if (width <= 0 || height <= 0) {
      return;
    }
    float centerX = getPaddingLeft() + width / 2f;
    float centerY = getPaddingTop() + height / 2f;
    // Both drawables are scaled alike, so a rotor smaller than the stator stays smaller.
    int drawablesWidth = intrinsicWidth();
    int drawablesHeight = intrinsicHeight();
    float scale = (drawablesWidth > 0 && drawablesHeight > 0) ?
        Math.min(width / (float) drawablesWidth, height / (float) drawablesHeight) : 1f;
    int size = Math.min(width, height);

    if (stator != null) {
      placeDrawable(stator, scale, size, centerX, centerY);
      stator.draw(canvas);
    }
    if (rotor != null) {
      placeDrawable(rotor, scale, size, centerX, centerY);
      int saveCount = canvas.save();
      canvas.rotate(getAngle(), centerX, centerY);
      rotor.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
  }

  /**
   * Centres the drawable at its scaled size; one without a size fills the centred square.
   */
  private static void placeDrawable(Drawable drawable, float scale, int size, float centerX,
      float centerY) {
    int width = drawable.getIntrinsicWidth() > 0 ?
        Math.round(drawable.getIntrinsicWidth() * scale) : size;
    int height = drawable.getIntrinsicHeight() > 0 ?
        Math.round(drawable.getIntrinsicHeight() * scale) : size;
    int left = Math.round(centerX - width / 2f);
    int top = Math.round(centerY - height / 2f);
    drawable.setBounds(left, top, left + width, top + height);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A scrolling parent must not take the drag that turns the knob.
        if (getParent() != null) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        setPressed(true);
        turnTo(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_MOVE:
        turnTo(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        setPressed(false);
        break;
    }
    return true;
  }

  /**
   * Turns the rotor towards the touch point and tells the listener if the value changed.
   */
  private void turnTo(float x, float y) {
    int low = Math.min(minAngle, maxAngle);
    int high = Math.max(minAngle, maxAngle);
    float dx = x - (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f);
    float dy = y - (getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
    if (high == low || max == min || dx * dx + dy * dy < deadRadius * deadRadius) {
      return;
    }
    // 0 is up and angles grow clockwise, as for canvas rotation.
    double angle = Math.toDegrees(Math.atan2(dx, -dy));
    // Brings the angle into the turn that starts at the low end of the range.
    angle = low + ((angle - low) % 360 + 360) % 360;
    if (angle > high) {
      // In the gap between the ends the knob stays at the end it is nearer to, so dragging
      // through the gap does not jump from one end to the other.
      angle = getAngle() >= (low + high) / 2f ? high : low;
    }
    int newValue = clamp((int) Math.round(
        min + (angle - minAngle) * (max - min) / (double) (maxAngle - minAngle)));
    if (newValue != value) {
      value = newValue;
      invalidate();
      if (listener != null) {
        listener.onValueChanged(newValue, true);
      }
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    return who == rotor || who == stator || super.verifyDrawable(who);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    int[] state = getDrawableState();
    if (rotor != null && rotor.isStateful()) {
      rotor.setState(state);
    }
    if (stator != null && stator.isStateful()) {
      stator.setState(state);
    }
    invalidate();
  }
}
