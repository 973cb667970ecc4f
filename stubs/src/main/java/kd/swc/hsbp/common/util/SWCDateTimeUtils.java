// Stand-in for the sister module (kd.swc.hsbp): date parsing, formatting and calendar arithmetic.
package kd.swc.hsbp.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SWCDateTimeUtils {
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    // Date and time, "yyyy-MM-dd HH:mm:ss"; null gives null (as do the other formatters).
    public static String format(Date date) {
        return format(date, DATE_TIME);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    // Day only, "yyyy-MM-dd".
    public static String formatDate(Date date) {
        return format(date, DATE);
    }

    // Cuts the date down to what the pattern shows, e.g. "yyyy-MM" gives the first of the month at 00:00.
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        return date == null ? null : parseDate(format(date, pattern), pattern);
    }

    // "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", whichever the whole text matches.
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : new String[] {DATE_TIME, DATE}) {
            ParsePosition pos = new ParsePosition(0);
            Date date = new SimpleDateFormat(pattern).parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return parseDate(text, pattern, TimeZone.getDefault());
    }

    public static Date parseDate(String text, String pattern, TimeZone zone) throws ParseException {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        return format.parse(text);
    }

    public static Date addDay(Date date, long days) {
        return addDay(date, (int) days);
    }

    public static Date addDay(Date date, int days) {
        Calendar cal = calendar(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    // The same day at 00:00:00.000.
    public static Date getDateWithoutMinTs(Date date) {
        return date == null ? null : startOfDay(calendar(date)).getTime();
    }

    public static Date firstDayOfMonth(Date date) {
        Calendar cal = startOfDay(calendar(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date lastDayOfMonth(Date date) {
        Calendar cal = startOfDay(calendar(date));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    // 1 to 12.
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    // A duration in milliseconds as seconds with three decimals, e.g. 1234 gives "1.234".
    public static String secondsTo(long millis) {
        return BigDecimal.valueOf(millis, 3).toPlainString();
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static Calendar startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
