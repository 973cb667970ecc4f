// Stand-in for the sister module (kd.hr.hbp): a business log whose entries are rows of a log entity.
package kd.hr.hbp.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.EntityStore;

public class HRLog {
    private final String entityName;

    HRLog(String entityName) {
        this.entityName = entityName;
    }

    // A new, empty row of the log entity for the caller to fill.
    public DynamicObject getDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public void info(DynamicObject row) {
        EntityStore.save(entityName, row);
    }
}
