/*
 * Converts dp to pixels and turns milliseconds into label texts for the timeline. The minute and
 * second labels work on the UTC time of day. formatTime uses the phone's locale and time zone.
 */
package com.zenvonia.p2pComm.TimeLine;

import android.content.res.Resources;

import java.text.DateFormat;
import java.util.Date;

/**
 * Unit conversion and label texts of the timeline.
 */
public class TimeFormatter {

    /**
     * Uses the system density, as it runs in static initialisers where no Context is at hand.
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. 2 dp at density 2.75 gives 5.5 +
        // 0.5, which becomes 6.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    /**
     * "HH:mm" of a UTC time-of-day in ms; 49500000 gives "13:45".
     */
    public static String formatMinuteLabel(long ms) {
        // The % 24 wraps full epoch values as well, so any ms gives its UTC hour and minute.
        return String.format("%02d:%02d", ms / 3600000 % 24, ms / 60000 % 60);
    }

    /**
     * "HH:mm:ss" of a UTC time-of-day in ms.
     */
    public static String formatSecondLabel(long ms) {
        return String.format("%02d:%02d:%02d", ms / 3600000 % 24, ms / 60000 % 60, ms / 1000 % 60);
    }

    /**
     * Date and time of epoch ms in the default locale and time zone.
     */
    public static String formatTime(long ms) {
        // The result follows the locale, so it is for display only and should not be parsed.
        return DateFormat.getDateTimeInstance().format(new Date(ms));
    }
}
