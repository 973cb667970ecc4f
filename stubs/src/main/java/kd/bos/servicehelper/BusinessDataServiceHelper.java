// Stand-in for the platform (kd.bos): business data service over the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }
}
