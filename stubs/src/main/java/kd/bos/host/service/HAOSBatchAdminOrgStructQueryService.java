// Stand-in for another application's service (haos IHAOSBatchAdminOrgStructQueryService): org structure numbers
// from entity "haos_adminorghr" (fields number, parentorg).
package kd.bos.host.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class HAOSBatchAdminOrgStructQueryService {
    // orgId -> {structnumber: the org's number, longnumber: the numbers from the root down to it joined by "!"}.
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> orgIds, Date date, Boolean withParents) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = EntityStore.get("haos_adminorghr", orgId);
            if (org == null) {
                continue;
            }
            StringBuilder longNumber = new StringBuilder(org.getString("number"));
            for (DynamicObject p = parent(org); p != null; p = parent(p)) {
                longNumber.insert(0, p.getString("number") + "!");
            }
            Map<String, Object> info = new HashMap<>();
            info.put("structnumber", org.getString("number"));
            info.put("longnumber", longNumber.toString());
            result.put(String.valueOf(orgId), info);
        }
        return result;
    }

    static DynamicObject parent(DynamicObject org) {
        long parentId = org.getLong("parentorg.id");
        return parentId == 0 ? null : EntityStore.get("haos_adminorghr", parentId);
    }
}
