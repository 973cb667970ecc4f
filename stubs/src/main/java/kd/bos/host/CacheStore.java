// Stand-in for the platform (kd.bos), host machinery: the in-memory store behind the application caches.
package kd.bos.host;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public final class CacheStore {
    private static final Map<String, Region> REGIONS = new ConcurrentHashMap<>();
    // Last value put per region and key during the run (seeded entries are not included).
    private static final Map<String, Map<String, Object>> WRITTEN = new ConcurrentHashMap<>();

    private CacheStore() {
    }

    // Section "cache": {"region": {"key": value}}; values stay as parsed (JSONObject, JSONArray, numbers, text).
    public static void loadJson(JSONObject dataFile) {
        JSONObject cache = dataFile.getJSONObject("cache");
        if (cache == null) {
            return;
        }
        for (String region : cache.keySet()) {
            JSONObject entries = cache.getJSONObject(region);
            if (entries != null) {
                Region target = (Region) region(region);
                for (Map.Entry<String, Object> e : entries.entrySet()) {
                    if (e.getValue() != null) {
                        target.seed(e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    public static Map<String, Object> region(String region) {
        return REGIONS.computeIfAbsent(region, Region::new);
    }

    public static Map<String, Map<String, Object>> written() {
        Map<String, Map<String, Object>> copy = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> e : WRITTEN.entrySet()) {
            copy.put(e.getKey(), new TreeMap<>(e.getValue()));
        }
        return copy;
    }

    public static void clear() {
        REGIONS.clear();
        WRITTEN.clear();
    }

    // A region map that records every put; putting null removes the key.
    private static final class Region extends ConcurrentHashMap<String, Object> {
        private final String name;

        Region(String name) {
            this.name = name;
        }

        @Override
        public Object put(String key, Object value) {
            if (value == null) {
                return remove(key);
            }
            WRITTEN.computeIfAbsent(name, k -> new ConcurrentHashMap<>()).put(key, value);
            return super.put(key, value);
        }

        void seed(String key, Object value) {
            super.put(key, value);
        }
    }
}
