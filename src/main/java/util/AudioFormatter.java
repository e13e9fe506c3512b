/*
 * Formats byte counts as B, KB or MB with one decimal, and durations as minutes with zero-padded
 * seconds, using Locale.US so the decimal point is a dot.
 */
package util;

import java.util.Locale;

public final class AudioFormatter {
    private AudioFormatter() {
    }

    /** 1536 gives "1.5 KB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }

    /** Milliseconds as m:ss, 83500 gives "1:23". */
    public static String format(long durationMs) {
        // Whole seconds; leftover milliseconds are dropped.
        long seconds = durationMs / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
