// Stand-in for the platform (kd.bos): id generation of the ORM, from the entity store's one id generator.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return EntityStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        return EntityStore.nextIds(count);
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return EntityStore.nextIds(count);
    }
}
