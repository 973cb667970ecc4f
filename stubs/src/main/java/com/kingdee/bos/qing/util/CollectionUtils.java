// Stand-in for the platform: collection helpers of its reporting library.
package com.kingdee.bos.qing.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
