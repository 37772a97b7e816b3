/*
 * Helpers that convert dp to pixels with the current display metrics and format millisecond
 * durations as clock text.
 */
package ellarix.you.music;

import android.util.TypedValue;

public class Utils {

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MyApplication.get().getResources().getDisplayMetrics());
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, which is 1 h 2 m 5 s, shown as "01:02:05"; 65,000 ms
     * gives "01:05". Leftover milliseconds are dropped.
     */
    public static String durationToString(long duration) {
        // get duration in seconds
        duration /= 1000;

        // get hours
        long hours = (duration / 3600);
        // get minutes
        long minutes = (duration / 60) % 60;
        // get seconds
        long seconds = duration % 60;

        String total = "";
        // The hour part appears only when hours are non-zero, and 100 hours or more are printed in
        // full.
        if (hours > 0) {
            if (hours < 10) {
                total += "0";
            }
            total += hours;
            total += ":";
        }
        if (minutes < 10) {
            total += "0";
        }

        total += minutes;
        total += ":";
        if (seconds < 10) {
            total += "0";
        }
        total += seconds;
        return total;
    }
}
