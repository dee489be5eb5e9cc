/*
 * Null-tolerant string checks for emptiness, blankness, equality, case-insensitive containment and
 * suffixes.
 */
package callenia.core;

public class StringUtils {
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean equalsNullSafe(String a, String b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  private static boolean regionMatchesAt(String a, String b, int offset) {
    // Two nulls match, a single null fails, and a b longer than a fails before regionMatches is
    // tried.
    return (a == null || b == null) ? (a == null && b == null) : (b.length() > a.length()) ? false
        : a.regionMatches(true, offset, b, 0, b.length());
  }

  public static boolean isBlank(String s) {
    return (s == null) || StringUtils.isWhitespaceOnly(s);
  }

  public static boolean containsIgnoreCase(String haystack, String needle) {
    if (haystack == null || needle == null) {
      return false;
    }
    int needleLength = needle.length();
    final int maxHaystackOffset = haystack.length() - needleLength;
    // Tries each offset where the needle fits, so an empty needle matches at offset 0.
    for (int i = 0; i <= maxHaystackOffset; i++) {
      if (haystack.regionMatches(true, i, needle, 0, needleLength)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isWhitespaceOnly(String s) {
    int length = s.length();
    for (int i = 0; i < length; i++) {
      if (!Character.isWhitespace(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static boolean endsWithIgnoreCase(String a, String b) {
    // Compares b with the last b.length() characters of a, ignoring case. For example, "Photo.JPG"
    // and ".jpg" are compared from offset 5.
    return StringUtils.regionMatchesAt(a, b, a.length() - b.length());
  }
}
