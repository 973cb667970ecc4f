// Stand-in for the sister module (kd.swc.hsbp): JSON text to and from objects, through fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }

    // A collection type is read as a JSON array of elementType; any other type as an object of that type.
    public static Object cast(String json, Class<?> type, Class<?> elementType) throws IOException {
        if (!Collection.class.isAssignableFrom(type)) {
            return JSON.parseObject(json, type);
        }
        List<?> items = JSON.parseArray(json, elementType);
        return Set.class.isAssignableFrom(type) && items != null ? new LinkedHashSet<>(items) : items;
    }
}
