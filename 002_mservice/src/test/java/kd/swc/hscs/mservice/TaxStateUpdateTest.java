/*
 * Runs the tax-state update example through Host.run and checks the persons, details, result rows
 * and cancel records it writes. The same outcome is expected whether the example's message call is
 * run as is or rebuilt as a call to ICalTableService.updateTaxDataState, so both tests share
 * assertStateUpdate. The file also checks validateCalState's answer for good and bad ids. A last
 * test runs the same message twice and checks that the second run adds to the first run's cancel
 * record and request.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static kd.swc.hscs.mservice.HostOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * The tax service's data status updates the persons' tax states, resets, cancels or pulls.
 */
public class TaxStateUpdateTest {

    /**
     * Shared checks on one output, with persons 2001 to 2004 each standing for one outcome, so an
     * expected value changed here applies to both update tests.
     */
    private static void assertStateUpdate(JSONObject result) {
        // locked on the tax side
        assertEquals("4", row(result, "hsas_calperson", 2001).getString("taxstatus"));
        // returned after a quoted pre-tax calculation: reset in place, its running detail done
        assertEquals("3", row(result, "hsas_calperson", 2002).getString("calstatus"));
        assertEquals("1", row(result, "hsas_calperson", 2002).getString("taxstatus"));
        assertEquals("1", row(result, "hsas_caldetail", 5302).getString("calstatus"));
        // returned after a full calculation: rolled back under a new cancel record
        assertEquals("1", row(result, "hsas_calperson", 2003).getString("calstatus"));
        // The removed list is matched against the string "3003", so this passes only if removed
        // ids are written as strings.
        assertTrue(result.getJSONObject("entities").getJSONObject("hsas_caltable").getJSONArray("removed").contains("3003"));
        // The cancel record gets an id not known in advance, so every changed hsas_calrecord is
        // scanned for one with optype "2" and a success count of 1, the single person rolled back.
        boolean cancelRecord = false;
        for (Object o : changed(result, "hsas_calrecord")) {
            JSONObject record = (JSONObject) o;
            cancelRecord |= "2".equals(record.getString("optype")) && record.getIntValue("sucesscount") == 1;
        }
        assertTrue(cancelRecord);
        // fed back: tax 150 pulled onto item 13, then the after-tax stage gives net (item 12) = 5000 - 150
        JSONObject person = row(result, "hsas_calperson", 2004);
        assertEquals("6", person.getString("taxstatus"));
        assertEquals("6", person.getString("calstatus"));
        assertEquals("1", row(result, "hsas_caldetail", 5303).getString("calstatus"));
        assertEquals(150.0, itemValue(result, 13));
        assertEquals(4850.0, itemValue(result, 12));
    }

    /**
     * Reads the calamountvalue of the given salary item in result row 3004, which belongs to
     * person 2004, or null when that row has no such item.
     */
    private static Double itemValue(JSONObject result, long item) {
        for (Object o : row(result, "hsas_caltable", 3004).getJSONArray("hsas_caltableentry")) {
            if (((JSONObject) o).getLongValue("salaryitem") == item) {
                return ((JSONObject) o).getDouble("calamountvalue");
            }
        }
        return null;
    }

    @Test
    public void messageUpdatesStatesCancelsAndPulls() throws Exception {
        assertStateUpdate(Host.run(DataGradeCalServiceTest.example("taxstateupdate.json")));
    }

    @Test
    public void serviceUpdatesStatesLikeTheMessage() throws Exception {
        // Moves the example's message into the single argument of a direct service call and
        // replaces the original call with it.
        JSONObject data = DataGradeCalServiceTest.example("taxstateupdate.json");
        JSONObject message = data.getJSONObject("call").getJSONObject("message");
        JSONObject call = new JSONObject();
        call.put("service", "ICalTableService");
        call.put("method", "updateTaxDataState");
        call.put("args", new JSONArray(Arrays.<Object>asList(message)));
        data.put("call", call);
        assertStateUpdate(Host.run(data));
    }

    @Test
    public void validateCalStateAnswersDataStatusAndRejectsBadIds() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("taxstateupdate.json");
        JSONObject params = new JSONObject();
        // Ids go in as strings, and the answer's srcDataKey comes back as a string too.
        params.put("ids", Arrays.asList("2001", "2002"));
        JSONObject call = new JSONObject();
        call.put("service", "ICalTableService");
        call.put("method", "validateCalState");
        call.put("args", new JSONArray(Arrays.<Object>asList(params)));
        data.put("call", call);
        JSONObject answer = Host.run(data).getJSONObject("return");
        assertTrue(answer.getBooleanValue("result"));
        // 2001 is calculated (export status "4"); 2002, pre-tax calculated, is not reported
        JSONArray rows = answer.getJSONArray("data");
        assertEquals(1, rows.size());
        assertEquals("2001", rows.getJSONObject(0).getString("srcDataKey"));
        assertEquals("4", rows.getJSONObject(0).getString("dataStatus"));

        // The params object is the one already held in the call's args, so changing its ids
        // changes the second run without rebuilding the call; "x" is not a numeric id, so result
        // turns false.
        params.put("ids", Arrays.asList("2001", "x"));
        answer = Host.run(data).getJSONObject("return");
        assertFalse(answer.getBooleanValue("result"));
    }

    @Test
    public void laterMessageOfTheOperationAddsToItsCancelRecordAndRequest() throws Exception {
        // The first run stores the id of the cancel record it creates under this cache key, and
        // the test reads it back from the output cache.
        String cacheKey = "SWC_CANCELCAL_FROM_TAX_sit-op-1_1001";
        JSONObject first = Host.run(DataGradeCalServiceTest.example("taxstateupdate.json"));
        long cancelRecordId = first.getJSONObject("cache").getJSONObject(cacheKey).getLongValue("calRecordId");
        // the same message again, on the state the first one left: the cancel record and its request exist
        JSONObject data = DataGradeCalServiceTest.example("taxstateupdate.json");
        // Copies the first run's request, cancel record and cache entry into a fresh example, so
        // the second run starts from the state the first one left.
        data.getJSONObject("entities").put("hsas_calrequest", changed(first, "hsas_calrequest"));
        data.getJSONObject("entities").getJSONArray("hsas_calrecord").add(row(first, "hsas_calrecord", cancelRecordId));
        data.getJSONObject("cache").put(cacheKey, first.getJSONObject("cache").get(cacheKey));
        JSONObject out = Host.run(data);
        // Each run rolls back one person, so after the second message the existing record and its
        // request both count 2 instead of 1.
        assertEquals(2, row(out, "hsas_calrecord", cancelRecordId).getIntValue("totalcount"));
        assertEquals(2, row(out, "hsas_calrequest", "calrecord", cancelRecordId).getIntValue("count"));
    }
}
