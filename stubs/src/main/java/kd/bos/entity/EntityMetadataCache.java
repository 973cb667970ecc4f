// Stand-in for the platform (kd.bos): entity types by name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.EntityStore;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** A query entity (named in the data file's "queryEntities") gives a QueryEntityType over its entity. */
    public static MainEntityType getDataEntityType(String name) {
        String entity = EntityStore.entityOf(name);
        if (!entity.equals(name)) {
            return new QueryEntityType(name, entity);
        }
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }
}
