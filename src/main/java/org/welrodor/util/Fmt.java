package org.welrodor.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

/** Small text/time formatting helpers shared across the app. */
public final class Fmt {

    private Fmt() {}

    /** Server clock offset in seconds; {@code 0} by default. */
    public static long serverOffsetSec = 0;

    /** Convert dp to px using display density. */
    public static int dp(Context c, float dp) {
        // Rounded, not truncated. For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** Russian plural form for a count: 1 / 2-4 / 5+ (with 11-14 exception). */
    public static String plural(int n, String one, String few, String many) {
        // Examples: 21 gives one, 11 and 111 give many, 22 gives few, 12 gives many. A negative n
        // keeps its sign under %, so it always gives many.
        int mod10 = n % 10, mod100 = n % 100;
        if (mod10 == 1 && mod100 != 11) return one;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return few;
        return many;
    }

    /** Relative past time: "только что" / "N минут назад" / "N часов назад" /
     *  "вчера" / dd.MM.yyyy. {@code unix} is epoch seconds;
     *  {@code 0} or less -> "". */
    public static String relTime(long unix) {
        if (unix <= 0) return "";
        // Uses the device clock. A future time gives a negative d and returns "только что".
        long now = System.currentTimeMillis() / 1000;
        long d = now - unix;
        if (d < 45) return "только что";
        if (d < 3600) {
            int m = (int) (d / 60);
            return m + " " + plural(m, "минуту", "минуты", "минут") + " назад";
        }
        if (d < 86400) {
            int h = (int) (d / 3600);
            return h + " " + plural(h, "час", "часа", "часов") + " назад";
        }
        // "вчера" here means 24 to 48 hours elapsed, not the previous calendar day.
        if (d < 172800) return "вчера";
        Calendar dt = Calendar.getInstance();
        // Converted to local time zone fields.
        dt.setTimeInMillis(unix * 1000);
        return String.format(Locale.getDefault(), "%02d.%02d.%d",
                dt.get(Calendar.DAY_OF_MONTH), dt.get(Calendar.MONTH) + 1,
                dt.get(Calendar.YEAR));
    }

    /** Compact timestamp: HH:mm for today, "вчера" within the last two
     *  days, dd.MM.yy otherwise. */
    public static String timeShort(long unix) {
        if (unix <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar msg = Calendar.getInstance();
        msg.setTimeInMillis(unix * 1000);
        if (now.get(Calendar.YEAR) == msg.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR))
            return hhmm(msg);
        long d = System.currentTimeMillis() / 1000 - unix;
        // Elapsed time under 48 h, so a message from two calendar days back can still show
        // "вчера".
        if (d < 172800) return "вчера";
        return String.format(Locale.getDefault(), "%02d.%02d.%02d",
                msg.get(Calendar.DAY_OF_MONTH), msg.get(Calendar.MONTH) + 1,
                msg.get(Calendar.YEAR) % 100);
    }

    /** HH:mm from a Calendar already set to the wanted moment. */
    public static String hhmm(Calendar c) {
        return String.format(Locale.getDefault(), "%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Format duration in seconds as M:SS or H:MM:SS. Negative input is
     *  clamped to 0:00. */
    public static String dur(int s) {
        if (s < 0) s = 0;
        if (s >= 3600) {
            // Locale.US keeps ASCII digits. For example, 3725 gives "1:02:05" and 125 gives
            // "2:05".
            return String.format(Locale.US, "%d:%02d:%02d",
                    s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Format a millisecond duration as M:SS or H:MM:SS (clamped at 0). */
    public static String ms(int msec) {
        // Truncates toward zero, so 1999 gives 0:01 and -500 gives 0:00.
        return dur(msec / 1000);
    }
}
