/*
 * Date helpers that read calendar fields from millisecond timestamps or Dates, build Dates from
 * year, month and day, and format times and dates. The static methods use the device's default
 * time zone and locale through Calendar and SimpleDateFormat. formatDate is the only instance
 * method, and it needs the Context given to the second constructor.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeTools {

    private Context context;

    public DateTimeTools() {
    }

    /**
     * Provides the resource locale that formatDate reads; the no-argument constructor leaves it
     * null, so formatDate then cannot be used.
     */
    public DateTimeTools(Context context) {
        this.context = context;
    }

    /**
     * 24-hour pattern, e.g. a timestamp at 3:05:09 PM local time gives "15:05:09".
     */
    public static String formatTime(long dateLong) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return df.format(new Date(dateLong));
    }

    public static int getYear(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Calendar.MONTH counts from 0, so adding 1 returns 1 to 12, e.g. January gives 1.
     */
    public static int getMonth(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.MONTH) + 1;
    }

    public static long toMillis(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getTimeInMillis();
    }

    public static int getDayOfMonth(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static int dayOfMonthOf(Date aDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Takes a 1-based month: day 0 of 0-based index `month` rolls back to the last day of the
     * month before it, e.g. (2024, 2) sets March 0, which becomes February 29, so the result is
     * 29.
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 0);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The time of day is kept from the current time, since getInstance starts at now; a day past
     * the month's end rolls over, e.g. (2024, 2, 30) gives March 1.
     */
    public static Date makeDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day); // for the month of display, we talk 1 ~ 12
        return cal.getTime();
    }

    /**
     * A language code ending in "zh" gets the year-month-day pattern with Chinese characters; any
     * other gets a form such as "Mar 5, 2024".
     */
    public final String formatDate(Date date) {
        Locale locale = context.getResources().getConfiguration().locale;
        boolean chn = locale.getLanguage().endsWith("zh");
        if (chn) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            return df.format(date);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            return df.format(date);
        }
    }

    /**
     * Today's day of month as text, without padding, e.g. "7".
     */
    public static String getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
    }

    /**
     * Date's constructor takes years since 1900 and 0-based months, so (2024, 3, 5) becomes year
     * 124, month 2. A year of 2010 or less and a month of 0 are passed through unchanged.
     */
    public static Date makeDateTime(int year, int month, int day, int hour, int min, int sec) {
        if (year > 2010)
            year -= 1900;
        if (month > 0)
            month -= 1;
        return new Date(year, month, day, 0, 0, 0);
    }
    /**
     * Paired by index with zneOffset: each offset is in seconds and matches the hour in the code
     * at the same index, e.g. "UCT_-11" goes with -39600 = -11 × 3600 and "UCT_5:30" with 19800 =
     * 5.5 × 3600.
     */
    private String zneCodes[] = new String[]
            {
                    "UCT_-11", "UCT_-10", "NAS_-09",
                    "PST_-08", "MST_-07", "MST_-07",
                    "CST_-06", "UCT_-06", "UCT_-05",
                    "EST_-05", "AST_-04", "UCT_-04",
                    "UCT_-03", "EBS_-03", "NOR_-02",
                    "EUT_-01", "UCT_000", "GMT_000",
                    "MET_001", "MEZ_001", "UCT_001",
                    "EET_002", "SAS_002", "IST_003",
                    "MSK_003", "UCT_004", "UCT_005",
                    "UCT_5:30", "UCT_006", "UCT_007",
                    "CST_008", "CCT_008", "SST_008",
                    "AWS_008", "JST_009", "KST_009",
                    "UCT_010", "AES_010", "UCT_011",
                    "UCT_012", "NZS_012",
            };
    private int zneOffset[]	= new int[]
                { -39600,			-36000,				-32400,
                    -28800,				-25200,				-25200,
                    -21600,				-21600,				-18000,
                    -18000,				-14400,				-14400,
                    -10800,				-10800,				-7200,
                    -3600,				0,					0,
                    3600,				3600,				3600,
                    7200,				7200,				10800,
                    10800,				14400,				18000,
                    19800,				21600,				25200,
                    28800,				28800,				28800,
                    28800,				32400,				32400,
                    36000,				36000,				39600,
                    43200,				43200,
                };
}
