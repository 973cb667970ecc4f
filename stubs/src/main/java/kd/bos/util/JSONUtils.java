// Stand-in for the platform (kd.bos): JSON text to object, through fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    // Like the platform's reader, missing text is an error (callers catch it and fall back), not a null result.
    public static <T> T cast(String json, Class<T> type) {
        if (json == null) {
            throw new IllegalArgumentException("JSON text is null");
        }
        return JSON.parseObject(json, type);
    }
}
