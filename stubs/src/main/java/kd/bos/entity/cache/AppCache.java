// Stand-in for the platform (kd.bos): the application cache, kept in the host's in-memory cache store.
package kd.bos.entity.cache;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.CacheStore;

public class AppCache {
    public static IAppCache get(String region) {
        return new Region(CacheStore.region(region));
    }

    private static final class Region implements IAppCache {
        private final Map<String, Object> store;

        Region(Map<String, Object> store) {
            this.store = store;
        }

        // A value of another type (JSON text, seeded JSON, Integer for Long, ...) is converted through fastjson;
        // a stored JSON tree comes back as a fresh copy, as from a serializing cache.
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Object value = store.get(key);
            if (value == null || type.isInstance(value) && !(value instanceof JSON)) {
                return (T) value;
            }
            if (type == String.class) {
                return (T) JSON.toJSONString(value);
            }
            String json = value instanceof String ? (String) value : JSON.toJSONString(value);
            return JSON.parseObject(json, type);
        }

        @Override
        public void put(String key, Object value) {
            // Objects are kept as a JSON snapshot: later changes to the caller's object do not reach the cache.
            boolean plain = value == null || value instanceof String || value instanceof Number || value instanceof Boolean;
            store.put(key, plain ? value : JSON.toJSON(value));
        }

        @Override
        public void remove(String key) {
            store.remove(key);
        }
    }
}
