// Stand-in for the sister module (kd.swc.hsbp): helpers for versioned base data rows.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;

public class SWCHisBaseDataHelper {

    /** Sets a multi-select reference: one row per id, holding the referenced object (fbasedataid) and its id. */
    public static void setMulBaseDataFieldValue(DynamicObject row, String property, List<Long> ids) {
        DynamicObjectCollection coll = row.getDynamicObjectCollection(property);
        coll.clear();
        for (Long id : ids) {
            DynamicObject ref = coll.addNew();
            ref.set("fbasedataid", EntityStore.refObject(property, id));
            ref.set("fbasedataid_id", id);
        }
    }
}
