// Stand-in for the platform (kd.bos): an entity or entry type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
