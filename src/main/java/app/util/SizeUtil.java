/*
 * Returns the smaller of two ints; Math.min decides ties.
 */
package app.util;

public final class SizeUtil {
    private SizeUtil() {
    }

    public static int smallerOf(int a, int b) {
        return Math.min(a, b);
    }
}
