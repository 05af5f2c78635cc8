package util;

/**
 * String building shared by the offline code.
 */
public final class PathBuilder {
    /** A builder holding first followed by second, e.g. ("dir", "/") before a file name. */
    public static StringBuilder concat(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static String join(String first, String second) {
        return first + second;
    }

    /** The switch index of a code counted from 1: 1 gives 0, 3 gives 2. */
    public static int toIndex(int code) {
        return code - 1;
    }
}
