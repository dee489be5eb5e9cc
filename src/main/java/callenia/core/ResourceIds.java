/*
 * Holds fixed ids used by this package: a layout id for the folder dialog, and attribute arrays
 * whose index constants pick entries by position.
 */
package callenia.core;

public final class ResourceIds {
  public static final class LayoutIds {
    public static final int select_folder_preference = 2131296265;
  }

  public static final class StyleableIds {
    /**
     * Each Knob_ index is a position in the Knob array below.
     */
    public static final int Knob_max = 0;
    public static final int Knob_maxAngle = 1;
    public static final int Knob_min = 2;
    public static final int Knob_minAngle = 3;
    public static final int Knob_rotor = 4;
    public static final int Knob_stator = 5;
    public static final int[] Knob = new int[] {
        0x7f030009, 0x7f03000a, 0x7f03000c, 0x7f03000d, 0x7f030011, 0x7f030014
    };
    public static final int TextView_typeface = 0;
    public static final int[] TextView = new int[] {
        0x7f030016
    };
  }
}
