// Stand-in for the platform (kd.bos): the system time zone (the host's default time zone).
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
