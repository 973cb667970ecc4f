// Stand-in for the sister module (kd.swc.hsbp): one region of the payroll application cache.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
