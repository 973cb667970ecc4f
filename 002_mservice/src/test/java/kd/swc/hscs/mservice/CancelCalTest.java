/*
 * Runs the cancelcal.json scenario and checks how calc persons, results, accumulator results,
 * business data usage counts, details and record 5001 change. The first test cancels; the second
 * turns the same data into a stop of record 5001 by rewriting statuses, adding details and a
 * recover-status cache region, and switching the fourth call argument to stopcal.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Cancelling and stopping a calculation through IHSCSService.cancelCal.
 */
public class CancelCalTest {

    /**
     * An entity the run left alone yields an empty object, so removed works without a null check.
     */
    private static JSONObject changes(JSONObject result, String entity) {
        JSONObject one = result.getJSONObject("entities").getJSONObject(entity);
        return one == null ? new JSONObject() : one;
    }

    private static JSONArray removed(JSONObject result, String entity) {
        JSONArray removed = changes(result, entity).getJSONArray("removed");
        // Returns an empty array, not null, when the entity has no removed list, so contains
        // simply answers false.
        return removed == null ? new JSONArray() : removed;
    }

    @Test
    public void cancelRollsBackResultsAndRefusesOutOfOrderPerson() throws Exception {
        JSONObject result = Host.run(DataGradeCalServiceTest.example("cancelcal.json"));
        for (long id : new long[] {2001, 2002}) {
            assertEquals("1", row(result, "hsas_calperson", id).getString("calstatus"));
            assertEquals("1", row(result, "hsas_calperson", id).getString("taxstatus"));
        }
        // 2003 was accumulated before a later task: its rollback is refused and nothing of it is touched.
        assertTrue(row(result, "hsas_calperson", 2003) == null);
        assertTrue(removed(result, "hsas_caltable").contains("3001") && removed(result, "hsas_caltable").contains("3002"));
        assertFalse(removed(result, "hsas_caltable").contains("3003"));
        // compareTo ignores scale, so 2000 and 2000.00 both pass; accumulator result 4001 is set
        // back to 2000 and 4002 deleted.
        assertEquals(0, new BigDecimal("2000").compareTo(row(result, "hsas_accresult", 4001).getBigDecimal("resultvalue")));
        assertTrue(removed(result, "hsas_accresult").contains("4002"));
        // Usage counts end at 0 for the non-recurring data and the business data record, while the
        // recurring data's count ends at 1.
        assertEquals(0, row(result, "hsas_nonrecurbizdata", 6001).getIntValue("usagecount"));
        assertEquals(1, row(result, "hsas_recurbizdata", 6101).getIntValue("usagecount"));
        assertEquals(0, row(result, "hsas_bizdatarecord", 6501).getIntValue("usagecount"));
        JSONObject record = row(result, "hsas_calrecord", 5001);
        assertEquals(2, record.getIntValue("sucesscount"));
        assertEquals(1, record.getIntValue("failcount"));
        assertEquals("2", record.getString("calstatus"));
        JSONObject refused = row(result, "hsas_caldetail", "calpersonid", 2003);
        assertEquals("2", refused.getString("calstatus"));
        assertTrue(refused.getString("failmsg").contains("June payroll"));
    }

    @Test
    public void stopEndsRunningRecordAndRestoresCachedStatus() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("cancelcal.json");
        JSONObject entities = data.getJSONObject("entities");
        // Every person gets calstatus 2 and the record optype 1, the state the stop call runs
        // against.
        for (Object o : entities.getJSONArray("hsas_calperson")) {
            ((JSONObject) o).put("calstatus", "2");
        }
        entities.getJSONArray("hsas_calrecord").getJSONObject(0).put("optype", "1");
        JSONArray details = new JSONArray();
        // One detail per person with id person id + 5000, so 2001 gets detail 7001, all at
        // calstatus 3.
        for (long id : new long[] {2001, 2002, 2003}) {
            JSONObject detail = new JSONObject();
            detail.put("id", id + 5000);
            detail.put("caltask", 1001);
            detail.put("record", 5001);
            detail.put("calpersonid", id);
            detail.put("calstatus", "3");
            details.add(detail);
        }
        entities.put("hsas_caldetail", details);
        // Only 2003 has a status to restore, 4, kept in the SWC_CAL_5001 cache region under
        // RECOVER_CALSTATUS_5001.
        JSONObject recover = new JSONObject();
        recover.put("2003", "4");
        JSONObject region = new JSONObject();
        region.put("RECOVER_CALSTATUS_5001", recover);
        data.getJSONObject("cache").put("SWC_CAL_5001", region);
        data.getJSONObject("call").getJSONArray("args").set(3, "stopcal");

        JSONObject result = Host.run(data);
        assertEquals("3", row(result, "hsas_calrecord", 5001).getString("calstatus"));
        // 2001, absent from the recover map, ends at 1, while 2003 gets its cached 4; record 5001
        // ends at 3 and all three details are deleted.
        assertEquals("1", row(result, "hsas_calperson", 2001).getString("calstatus"));
        assertEquals("4", row(result, "hsas_calperson", 2003).getString("calstatus"));
        assertEquals(3, removed(result, "hsas_caldetail").size());
    }
}
