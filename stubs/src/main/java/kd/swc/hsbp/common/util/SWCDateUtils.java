// Stand-in for the sister module (kd.swc.hsbp): null-safe date comparisons (by time).
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {
    // A null date is neither after nor before anything.
    public static boolean after(Date a, Date b) {
        return a != null && b != null && a.compareTo(b) > 0;
    }

    public static boolean before(Date a, Date b) {
        return a != null && b != null && a.compareTo(b) < 0;
    }

    // Two nulls are equal; a null never equals a date.
    public static boolean isEqual(Date a, Date b) {
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }
}
