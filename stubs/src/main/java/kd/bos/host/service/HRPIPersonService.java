// Stand-in for another application's service (hrpi IHRPIPersonService): person -> user from entity "hrpi_person".
package kd.bos.host.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntityStore;

public class HRPIPersonService {
    // {success, data: {personId: {user: userId}}}; a person without a stored user is left out.
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> request) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (Long personId : request.get("person")) {
            DynamicObject person = EntityStore.get("hrpi_person", personId);
            long userId = person == null ? 0L : person.getLong("user.id");
            if (userId != 0L) {
                Map<String, Object> info = new HashMap<>();
                info.put("user", userId);
                data.put(personId, info);
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("success", Boolean.TRUE);
        response.put("data", data);
        return response;
    }
}
