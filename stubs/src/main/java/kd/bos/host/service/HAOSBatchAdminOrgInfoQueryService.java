// Stand-in for another application's service (haos IHAOSBatchAdminOrgInfoQueryService): the org at a given level
// above an org, from entity "haos_adminorghr" (fields number, name, parentorg, optional bsed/bsled).
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class HAOSBatchAdminOrgInfoQueryService {
    // orgNumber -> {name, number} of its ancestor at the level (the root is level 1); orgs found by number and
    // valid on the date; orgs not found or above the level are left out.
    public Map<String, Map<String, Object>> queryAssignLevelOrgInfoById(List<Long> orgIds, List<Object> orgNumbers,
            int level, Date date) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Object number : orgNumbers) {
            DynamicObject org = findByNumber(String.valueOf(number), date);
            if (org == null) {
                continue;
            }
            List<DynamicObject> path = new ArrayList<>();
            for (DynamicObject o = org; o != null; o = HAOSBatchAdminOrgStructQueryService.parent(o)) {
                path.add(0, o);
            }
            if (level < 1 || level > path.size()) {
                continue;
            }
            DynamicObject target = path.get(level - 1);
            Map<String, Object> info = new HashMap<>();
            info.put("name", target.getString("name"));
            info.put("number", target.getString("number"));
            result.put(String.valueOf(number), info);
        }
        return result;
    }

    private static DynamicObject findByNumber(String number, Date date) {
        for (DynamicObject row : EntityStore.rows("haos_adminorghr")) {
            Date from = row.getDate("bsed");
            Date to = row.getDate("bsled");
            if (number.equals(row.getString("number")) && (from == null || !from.after(date))
                    && (to == null || !to.before(date))) {
                return row;
            }
        }
        return null;
    }
}
