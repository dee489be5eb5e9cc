package callenia.music.mini;

/**
 * Stand-in for the licence service, which cannot be had here. It always refuses: no start,
 * setting, date or class makes the check pass.
 */
public class LicenseChecker {
    public static boolean isValid() {
        return false;
    }
}
