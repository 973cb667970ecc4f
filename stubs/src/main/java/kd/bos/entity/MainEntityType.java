// Stand-in for the platform (kd.bos): the type of a main entity with its entry types.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainEntityType extends EntityType {

    // the entity itself and its entries; an entry type is made the first time its name is asked for
    private final Map<String, EntityType> entities = new ConcurrentHashMap<String, EntityType>() {
        private static final long serialVersionUID = 1L;

        @Override
        public EntityType get(Object key) {
            return computeIfAbsent((String) key, EntityType::new);
        }
    };

    public MainEntityType(String name) {
        super(name);
        entities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }
}
