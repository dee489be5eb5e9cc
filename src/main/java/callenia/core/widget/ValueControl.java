package callenia.core.widget;

/**
 * A control holding an int value that the user can change.
 */
public interface ValueControl {

  /**
   * Knob calls this only for changes made by touch.
   */
  public static interface OnValueChangeListener {
    /**
     * Called when the value changes; fromUser is true when the user changed it by touch.
     */
    void onValueChanged(int newValue, boolean fromUser);
  }

  /**
   * Sets the value from code, clamped to the control's range. The listener is not called.
   */
  void setValue(int value);

  /**
   * A later call replaces the listener. Knob treats null as none.
   */
  void setOnValueChangeListener(OnValueChangeListener listener);
}
