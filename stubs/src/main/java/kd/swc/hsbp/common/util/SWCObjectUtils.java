// Stand-in for the sister module (kd.swc.hsbp): object helpers.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class SWCObjectUtils {
    // Null, an empty text, collection, map or array is empty; any other object (a number, a row) is not.
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
