// Stand-in for the sister module (kd.swc.hsbp): the payroll cache, a view of the platform application cache.
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.host.CacheStore;

public class SWCAppCache {
    public static ISWCAppCache get(String region) {
        return new Region(region);
    }

    private static final class Region implements ISWCAppCache {
        private final String name;
        private final IAppCache cache;

        Region(String name) {
            this.name = name;
            this.cache = AppCache.get(name);
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            return cache.get(key, type);
        }

        @Override
        public void put(String key, Object value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public void clear() {
            CacheStore.region(name).clear();
        }
    }
}
