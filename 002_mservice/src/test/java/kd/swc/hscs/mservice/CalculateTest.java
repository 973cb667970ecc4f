/*
 * Runs the calculate.json scenario and variants of it, then checks the salary item amounts written
 * to hsas_caltable per calc person and the statuses of calc persons, details and calc record 1101.
 * Each test edits a fresh copy of the scenario's entities, cache, params or call before Host.run;
 * assertResults holds the Alice and Bob amounts shared by several tests, and withCarol grows the
 * data to three persons for the whole-batch failure case.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static kd.swc.hscs.mservice.HostOutput.extensions;
import static kd.swc.hscs.mservice.HostOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Batched payroll calculation (base 5000, bonus from business data, gross = base + bonus, after-tax net =
 * gross - 300) through the queues, through serverless jobs, and through the fallback save task.
 */
public class CalculateTest {

    /**
     * Calc person ids, which key the maps from itemValues and select hsas_calperson rows; CAROL,
     * like withCarol, is visible to the package.
     */
    private static final long ALICE = 5000000001L;
    private static final long BOB = 5000000002L;
    static final long CAROL = 5000000003L;

    @Test
    public void batchesRunThroughTheQueuesAndFinishTheRecord() throws Exception {
        JSONObject out = Host.run(DataGradeCalServiceTest.example("calculate.json"));
        assertResults(out);
        // The batch queue name shows in the recorded message-queue sends, which the serverless
        // test expects to be absent.
        assertTrue(out.getJSONObject("recorded").getJSONArray("mq").toString().contains("hscs_batchcal_queue"));
        assertTrue(extensions(out).contains("ISalaryCalExtService#afterSalaryCal"));
    }

    @Test
    public void serverlessRunsTheBatchesAsJobs() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("calculate.json");
        // Turning on useserverless in the app parameters runs the batches as jobs, giving the same
        // results without any send to the batch queue.
        data.put("params", JSON.parseObject("{\"app\": {\"/UHLXNRR9KPZ\": {\"useserverless\": true}}}"));
        JSONObject out = Host.run(data);
        assertResults(out);
        assertFalse(out.getJSONObject("recorded").getJSONArray("mq").toString().contains("hscs_batchcal_queue"));
    }

    @Test
    public void saveTaskStoresACachedBatchResult() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("calculate.json");
        // The cached batch result holds only items 3001 and 3003 at 4000 for Alice, stored under
        // the key that the task's result_cache_key param names.
        data.getJSONObject("cache").put("calbatch_result_1201", JSON.parseObject("{\"result_cache_key\": {"
                + "\"calRecordList\": [{\"calPersonId\": \"5000000001\", \"calStatus\": \"1\"}], \"calResultList\": ["
                + "{\"calPersonId\": 5000000001, \"salaryItemId\": 3001, \"dataShowType\": \"amount\", \"calAmountValue\": 4000,"
                + " \"calResultValue\": 4000, \"startDate\": \"2024-01-01\", \"endDate\": \"2024-01-31\"},"
                + "{\"calPersonId\": 5000000001, \"salaryItemId\": 3003, \"dataShowType\": \"amount\", \"calAmountValue\": 4000,"
                + " \"calResultValue\": 4000, \"startDate\": \"2024-01-01\", \"endDate\": \"2024-01-31\"}],"
                + " \"calResultItemList\": [], \"calMessageList\": [], \"accDetailsList\": [], \"accInfoList\": [], \"itemCount\": 2}}"));
        // Calls the save task directly for batch 1201 of record 1101 with result checks off,
        // instead of running a calculation.
        data.put("call", JSON.parseObject("{\"task\": \"kd.swc.hscs.business.schedule.SaveCalDataAsyncTask\", \"params\": {"
                + "\"calTaskId\": \"1001\", \"calRecordId\": \"1101\", \"calBatchId\": \"1201\", \"calType\": \"preTaxCal\","
                + " \"result_cache_key\": \"calbatch_result_1201\", \"resultcheck\": false, \"calPersonIdList\": [5000000001]}}"));
        JSONObject out = Host.run(data);
        Map<Long, Map<Long, Double>> values = itemValues(out);
        // Worked: 3004 is not in the cache yet comes out 3700, the cached gross 4000 less 300;
        // Alice's calstatus ends at 6.
        assertEquals(map(3001, 4000, 3003, 4000, 3004, 3700), values.get(ALICE));
        assertEquals("6", row(out, "hsas_calperson", ALICE).getString("calstatus"));
    }

    @Test
    public void personWithoutSalaryFileVersionFailsAlone() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("calculate.json");
        // Dropping Bob's non-current rows leaves his salary file (boid 6002) with no dated version
        // to calculate against.
        data.getJSONObject("entities").getJSONArray("hsas_salaryfile").removeIf(r -> ((JSONObject) r).getLong("boid") == 6002L
                && !((JSONObject) r).getBooleanValue("iscurrentversion"));
        JSONObject out = Host.run(data);
        // Alice still gets base 5000, bonus 1000, gross 6000 and net 5700, so Bob's failure
        // touches only his own row.
        assertEquals(map(3001, 5000, 3002, 1000, 3003, 6000, 3004, 5700), itemValues(out).get(ALICE));
        assertEquals("7", row(out, "hsas_calperson", BOB).getString("calstatus"));
        JSONObject detail = row(out, "hsas_caldetail", "calpersonid", BOB);
        assertEquals("2", detail.getString("calstatus"));
        assertFalse(detail.getString("failmsg").isEmpty());
        JSONObject record = row(out, "hsas_calrecord", 1101L);
        assertEquals("2", record.getString("calstatus"));
        // Record 1101 still ends at status 2 and counts one success and one failure.
        assertEquals(1, record.getIntValue("sucesscount"));
        assertEquals(1, record.getIntValue("failcount"));
    }

    @Test
    public void formulaThatDoesNotCompileFailsEveryPersonOfTheBatch() throws Exception {
        JSONObject data = withCarol(DataGradeCalServiceTest.example("calculate.json"));
        // Every formula now calls multipy( where it called plus(, a function the formula engine
        // does not know, so no formula of the batch compiles.
        for (Object f : data.getJSONObject("entities").getJSONArray("hsas_formula")) {
            ((JSONObject) f).put("executeexp", ((JSONObject) f).getString("executeexp").replace("plus(", "multipy("));
        }
        JSONObject out = Host.run(data);
        for (long person : new long[] {ALICE, BOB, CAROL}) {
            assertEquals("7", row(out, "hsas_calperson", person).getString("calstatus"));
        }
        // One detail per person, three in all, each with failtype 2.
        assertEquals(3, changed(out, "hsas_caldetail").size());
        for (Object r : changed(out, "hsas_caldetail")) {
            assertEquals("2", ((JSONObject) r).getString("failtype"));
        }
        JSONObject record = row(out, "hsas_calrecord", 1101L);
        assertEquals("2", record.getString("calstatus"));
        assertEquals(3, record.getIntValue("failcount"));
        // the calculation mutex rows are removed when the record finishes
        assertFalse(out.getJSONObject("entities").containsKey("hsas_salarycalmutex"));
    }

    @Test
    public void quarterAccumulatorResultCoversThePayDate() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("calculate.json");
        JSONObject entities = data.getJSONObject("entities");
        entities.getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("paydate", "2024-04-15");
        // quarters anchored on July 1, dated by the pay date, accumulating gross pay
        entities.put("hsas_accumulator", JSON.parseArray("[{id: 9501, uniquecode: 'ACC_GROSS', country: 1, status: 'C',"
                + " enable: '1', updatestrategy: '1', periodtype: '2', startmonth: '7', startday: 1, bsedstrategy: '3',"
                + " accdimension: '0', datatype: 1020, accmemberentry: [{membertype: '1', salaryitem: 3003,"
                + " accmemstartdate: '2023-01-01', operator: '1', percentfixval: 100}]}]"));
        // The acc reference maps that field name to the hsas_accumulator entity, so the added
        // accumulator row is found.
        data.getJSONObject("references").put("acc", "hsas_accumulator");
        JSONObject out = Host.run(data);
        assertResults(out);
        // the new result for Alice is the quarter holding 2024-04-15
        JSONObject result = row(out, "hsas_accresult", "personindexid", 910L);
        // Worked: quarters from July 1 run Jul–Sep, Oct–Dec, Jan–Mar and Apr–Jun, so 2024-04-15
        // falls in 2024-04-01 to 2024-06-30; substring(0, 10) drops any time part.
        assertEquals("2024-04-01", result.getString("startdate").substring(0, 10));
        assertEquals("2024-06-30", result.getString("enddate").substring(0, 10));
        // The value is Alice's gross 6000, her 3003 amount taken at percentfixval 100.
        assertEquals(6000, result.getIntValue("resultvalue"));
    }

    // Adds Carol (salary file 6003, no business data) to the second batch of a calculation data file: 3 persons in all.
    static JSONObject withCarol(JSONObject data) {
        JSONObject entities = data.getJSONObject("entities");
        entities.getJSONArray("hsas_salaryfile").addAll(JSON.parseArray("["
                + "{id: 6003, boid: 6003, iscurrentversion: true, datastatus: '1', number: 'SF-003', name: 'Carol'},"
                + "{id: 6013, boid: 6003, iscurrentversion: false, datastatus: '1', bsed: '2023-01-01', bsled: '2999-12-31',"
                + " number: 'SF-003', name: 'Carol'}]"));
        entities.getJSONArray("hsas_calperson").add(JSON.parseObject("{id: 5000000003, caltask: 1001, salaryfile: 6003,"
                + " calstatus: '2', taxstatus: '1', personhrv: {id: 9003, boid: 902, personindexid: 912}}"));
        // Record total, batch 1202's person list, the person-to-file map, the person id list, the
        // old status map and each progress entry all gain Carol, so every one agrees on three
        // persons.
        entities.getJSONArray("hsas_calrecord").getJSONObject(0).put("totalcount", 3);
        JSONObject cache = data.getJSONObject("cache").getJSONObject("SWC_CAL_1101");
        cache.getJSONObject("calbatch_1202").getJSONArray("calPersonIdList").add(CAROL);
        cache.getJSONObject("calPersonFileRelMap").put(String.valueOf(CAROL), 6003);
        cache.getJSONArray("cache_calPersonIdList_Key_1101").add(CAROL);
        cache.getJSONObject("oldCalStatusMap").put(String.valueOf(CAROL), "1");
        for (Object progress : data.getJSONObject("cache").getJSONObject("CACHE_SWC_CAL_PROGRESS_KEY_1101").values()) {
            ((JSONObject) progress).put("totalCount", 3);
        }
        return data;
    }

    /**
     * Expected amounts: Alice 5000 + 1000 = 6000 gross and 6000 - 300 = 5700 net; Bob 5000 + 450 =
     * 5450 and 5150; both calstatus 6, and record 1101 at status 2 with two successes.
     */
    private static void assertResults(JSONObject out) {
        Map<Long, Map<Long, Double>> values = itemValues(out);
        assertEquals(map(3001, 5000, 3002, 1000, 3003, 6000, 3004, 5700), values.get(ALICE));
        assertEquals(map(3001, 5000, 3002, 450, 3003, 5450, 3004, 5150), values.get(BOB));
        assertEquals("6", row(out, "hsas_calperson", ALICE).getString("calstatus"));
        assertEquals("6", row(out, "hsas_calperson", BOB).getString("calstatus"));
        JSONObject record = row(out, "hsas_calrecord", 1101L);
        assertEquals("2", record.getString("calstatus"));
        assertEquals(2, record.getIntValue("sucesscount"));
    }

    // Person id -> (salary item id -> value) from the written hsas_caltable rows.
    private static Map<Long, Map<Long, Double>> itemValues(JSONObject out) {
        Map<Long, Map<Long, Double>> values = new HashMap<>();
        for (Object r : changed(out, "hsas_caltable")) {
            Map<Long, Double> items = new HashMap<>();
            // Amounts are read with getDouble, so they compare equal to the doubles map builds
            // whatever their scale; a later entry for the same item overwrites an earlier one.
            for (Object e : ((JSONObject) r).getJSONArray("hsas_caltableentry")) {
                items.put(((JSONObject) e).getLong("salaryitem"), ((JSONObject) e).getDouble("calamountvalue"));
            }
            values.put(((JSONObject) r).getLong("calpersonid"), items);
        }
        return values;
    }

    /**
     * Takes flattened id, value pairs, so map(3001, 5000) gives {3001=5000.0}; an odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<Long, Double> map(long... pairs) {
        Map<Long, Double> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], (double) pairs[i + 1]);
        }
        return m;
    }
}
