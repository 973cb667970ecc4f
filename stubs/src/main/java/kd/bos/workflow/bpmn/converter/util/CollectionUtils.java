// Stand-in for the platform (kd.bos): collection helpers of its workflow library.
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
