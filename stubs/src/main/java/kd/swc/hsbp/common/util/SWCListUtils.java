// Stand-in for the sister module (kd.swc.hsbp): list helpers.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SWCListUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String join(Set<String> items, String separator) {
        return String.join(separator, items);
    }

    // Chunks of `size` in order, the last one shorter: 1200 items by 500 give 500, 500 and 200.
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return chunks;
    }
}
