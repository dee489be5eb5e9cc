/*
 * Separate provider component with inherited behaviour; WidgetUpdater finds its widget IDs by this
 * class.
 */
package callenia.music.mini;

public class WidgetProvider41 extends PlayerWidgetProvider {}
