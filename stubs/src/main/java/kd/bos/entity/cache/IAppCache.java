// Stand-in for the platform (kd.bos): one region of the application cache.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
