/*
 * Runs the release example through Host.run and checks saved slips, person and record states and
 * recorded messages with assertReleased, shared by every path that must reach the same result: the
 * plain queue run, the serverless flag, a save that waits for another batch's lock and the
 * fallback save task fed from a previous run's cached result. run() and rows() are reused by
 * SalarySlipRecoverTest. The re-release tests build their input with rerelease(), which switches
 * the cached batch to the old view with operationtype "3" and seeds slips already sent.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.DataGradeCalServiceTest.example;
import static kd.swc.hscs.mservice.HostOutput.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.host.Host;

/**
 * Payslip release through the batch queue (or serverless job), the payslip service stand-in and the save step.
 */
public class SalarySlipReleaseTest {

    /**
     * Cache region of calc record 5100000001, holding the batch data and the saved batch results.
     */
    private static final String REGION = "SWC_CAL_SALARY_5100000001";

    static JSONObject run(JSONObject data) throws Exception {
        return Host.run(data);
    }

    /**
     * Maps the changed rows by id; a repeated id keeps the last row and a row without id lands
     * under the null key.
     */
    static Map<Long, JSONObject> rows(JSONObject result, String entity) {
        Map<Long, JSONObject> rows = new HashMap<>();
        for (Object row : changed(result, entity)) {
            rows.put(((JSONObject) row).getLong("id"), (JSONObject) row);
        }
        return rows;
    }

    private static void assertReleased(JSONObject result) {
        assertEquals("", result.getString("return"));
        Map<Long, JSONObject> slips = rows(result, "hsas_salaryslip");
        assertEquals(2, slips.size());
        for (JSONObject slip : slips.values()) {
            assertEquals("1", slip.getString("issend"));
            // salaryslipdata is JSON text in a field, so it is parsed again to reach the summary.
            JSONObject summary = JSON.parseObject(slip.getString("salaryslipdata")).getJSONObject("summaryInfoDTO");
            // net pay floored to the currency scale; pay amount sums the pay-out item of proration index 0 only
            if (slip.getLong("calpersonid") == 6000000001L) {
                // netSalary goes through toPlainString so its two-decimal scale is checked, while
                // payAmount is compared as the stored string, three decimals included.
                assertEquals("7200.78", summary.getBigDecimal("netSalary").toPlainString());
                assertEquals("8000.456", summary.getString("payAmount"));
            } else {
                assertEquals("4600.00", summary.getBigDecimal("netSalary").toPlainString());
            }
        }
        for (JSONObject person : rows(result, "hsas_calperson").values()) {
            assertEquals("2", person.getString("salarystatus"));
        }
        JSONObject record = rows(result, "hsas_calsalarysliprecord").get(5100000001L);
        assertEquals(2, record.getIntValue("successcount"));
        assertEquals("2", record.getString("salarystatus"));
        JSONArray messages = result.getJSONObject("recorded").getJSONArray("message");
        assertEquals(2, messages.size());
        // The first message's bizDataId must be one of the saved slip ids.
        assertTrue(slips.containsKey(messages.getJSONObject(0).getLong("bizDataId")));
    }

    @Test
    public void releaseSavesSlipsStatesCountsAndMessages() throws Exception {
        assertReleased(run(example("salaryslip-release.json")));

        JSONObject serverless = example("salaryslip-release.json");
        // The useserverless flag in the app parameters switches to the serverless job, which must
        // record exactly one mq entry and still save the same result.
        serverless.getJSONObject("params").getJSONObject("app").getJSONObject("/UHLXNRR9KPZ").put("useserverless", true);
        JSONObject result = run(serverless);
        assertReleased(result);
        assertEquals(1, result.getJSONObject("recorded").getJSONArray("mq").size());
    }

    @Test
    public void saveWaitsForTheRecordLockThatAnotherBatchHolds() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        Thread otherBatch = new Thread(() -> {
            // The lock name ends with calc record 5100000001, the record this release saves, so
            // the save step has to wait for it. The latch is counted down right after tryLock(0),
            // whatever it returned.
            DLock lock = DLock.create("_updateSaveSalarySlipProcess_5100000001");
            lock.tryLock(0);
            held.countDown();
            try {
                // longer than one 5-second try of the save step
                Thread.sleep(7000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        otherBatch.start();
        // Waiting here makes sure the other thread takes the lock before the release starts;
        // otherwise the release could lock first and never wait.
        held.await();
        try {
            assertReleased(run(example("salaryslip-release.json")));
        } finally {
            // join in finally, so the other thread finishes and unlocks even when an assertion
            // fails.
            otherBatch.join();
        }
    }

    @Test
    public void fallbackSaveTaskSavesTheSameResult() throws Exception {
        JSONObject released = run(example("salaryslip-release.json"));
        String key = null;
        // Looks for a key starting with calbatch_result_ in the first run's region, the batch
        // result it cached; with several such keys the last one iterated is kept.
        for (String k : released.getJSONObject("cache").getJSONObject(REGION).keySet()) {
            if (k.startsWith("calbatch_result_")) {
                key = k;
            }
        }
        JSONObject data = example("salaryslip-release.json");
        // Copies that cached result into a fresh example so the task saves it without a new
        // calculation.
        data.getJSONObject("cache").getJSONObject(REGION).put(key,
                released.getJSONObject("cache").getJSONObject(REGION).get(key));
        // the parameters SalarySlipReleaseSavePublisher dispatches when the save queue is unavailable
        JSONObject message = new JSONObject();
        // calRecordId is given as a string, as in the dispatched message.
        message.put("calRecordId", "5100000001");
        message.put("result_cache_key", key);
        JSONObject params = new JSONObject();
        params.put("resultCacheKey", message);
        JSONObject call = new JSONObject();
        call.put("task", "kd.swc.hscs.business.schedule.salaryslip.SaveCalSalaryDataAsyncTask");
        call.put("params", params);
        data.put("call", call);

        JSONObject saved = run(data);
        // Both runs must save the same slip ids.
        assertEquals(rows(released, "hsas_salaryslip").keySet(), rows(saved, "hsas_salaryslip").keySet());
        // return is set to "" so that assertReleased, which expects the queue run's empty return,
        // checks only the saved rows.
        saved.put("return", "");
        assertReleased(saved);
    }

    // A re-release (old view) of both persons, whose slips went out on 2024-06-05; the second person was changed
    // after that.
    private static JSONObject rerelease() throws Exception {
        JSONObject data = example("salaryslip-release.json");
        JSONObject cache = data.getJSONObject("cache").getJSONObject(REGION);
        // calIsUseOldView and operationtype "3" on batch 5200000001 make the batch an old-view
        // re-release.
        cache.put("calIsUseOldView", true);
        cache.getJSONObject("calbatch_5200000001").put("operationtype", "3");
        JSONObject entities = data.getJSONObject("entities");
        // The second person's modifytime falls after the slips' sendtime, so it counts as changed
        // after sending.
        entities.getJSONArray("hsas_calperson").getJSONObject(1).put("modifytime", "2024-06-10 10:00:00");
        // Both seeded slips are the last version, already sent, for view 901 version 902.
        entities.put("hsas_salaryslip", JSON.parseArray("["
                + "{id: 8000000011, calpersonid: 6000000001, salaryview: 901, salaryviewv: 902, caption: 'May',"
                + " issend: '1', islastversion: true, sendtime: '2024-06-05 09:00:00'},"
                + "{id: 8000000012, calpersonid: 6000000002, salaryview: 901, salaryviewv: 902, caption: 'May',"
                + " issend: '1', islastversion: true, sendtime: '2024-06-05 09:00:00'}]"));
        return data;
    }

    @Test
    public void rereleaseResendsTheUnchangedSlipAndSavesANewOneForTheChangedPerson() throws Exception {
        JSONObject result = run(rerelease());
        Map<Long, JSONObject> slips = rows(result, "hsas_salaryslip");
        assertEquals(2, slips.size());
        // the first person's slip is sent again, the second person gets a new slip
        assertFalse(slips.get(8000000011L).getString("sendtime").startsWith("2024-06-05"));
        assertFalse(slips.containsKey(8000000012L));
        JSONObject record = rows(result, "hsas_calsalarysliprecord").get(5100000001L);
        assertEquals(2, record.getIntValue("successcount"));
        assertEquals(0, record.getIntValue("failcount"));
        assertEquals("2", record.getString("salarystatus"));
    }

    @Test
    public void rereleaseFailsAPersonWithoutCalculatedResults() throws Exception {
        JSONObject data = rerelease();
        // the second person's calculated results are gone
        data.getJSONObject("entities").getJSONArray("hsas_caltable").remove(1);

        JSONObject result = run(data);
        Map<Long, JSONObject> persons = rows(result, "hsas_calperson");
        assertEquals("2", persons.get(6000000001L).getString("salarystatus"));
        // The first person reaches "2", the second "5"; one slip is saved, the record counts one
        // success and one failure, and the only message is for slip 8000000011.
        assertEquals("5", persons.get(6000000002L).getString("salarystatus"));
        assertEquals(1, rows(result, "hsas_salaryslip").size());
        JSONObject record = rows(result, "hsas_calsalarysliprecord").get(5100000001L);
        assertEquals(1, record.getIntValue("successcount"));
        assertEquals(1, record.getIntValue("failcount"));
        JSONArray messages = result.getJSONObject("recorded").getJSONArray("message");
        assertEquals(1, messages.size());
        assertEquals(8000000011L, messages.getJSONObject(0).getLongValue("bizDataId"));
    }
}
