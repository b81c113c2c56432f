// Stands in for the host platform's interface of that name: a shared cache of one region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    <T> T get(String key);

    void put(String key, Object value);

    void remove(String key);
}
