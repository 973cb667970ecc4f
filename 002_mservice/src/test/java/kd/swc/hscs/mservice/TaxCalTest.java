package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static kd.swc.hscs.mservice.HostOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Calculation with tax on: the saved pre-tax results are pushed to the tax service (gross pay, tax rate 10 %), the tax comes
 * back onto the after-tax item "income tax" and the after-tax stage gives net pay = gross - tax. The pull
 * (calType "pullTax") is started from outside the module, so it is a second call on the state of a push the tax
 * side answered "in progress".
 */
public class TaxCalTest {

    private static final long ALICE = 5000000001L;
    private static final long BOB = 5000000002L;

    @Test
    public void pushPullAndAfterTaxPutTheTaxOnTheNetPay() throws Exception {
        JSONObject out = Host.run(DataGradeCalServiceTest.example("calculate-tax.json"));
        assertEquals(map(5000, 1000, 6000, 600, 5400), itemValues(out).get(ALICE));
        assertEquals(map(5000, 450, 5450, 545, 4905), itemValues(out).get(BOB));
        assertEquals("6", row(out, "hsas_calperson", ALICE).getString("taxstatus"));
        assertEquals("6", row(out, "hsas_calperson", BOB).getString("calstatus"));
        assertEquals(2, row(out, "hsas_calrecord", 1101L).getIntValue("sucesscount"));

        JSONObject pulled = Host.run(pushedState(DataGradeCalServiceTest.example("calculate-tax.json"), out));
        assertTrue(JSON.toJSONString(pulled.getJSONObject("recorded").get("service")).contains("getDataValue"));
        assertEquals(map(5000, 1000, 6000, 600, 5400), itemValues(pulled).get(ALICE));
        assertEquals(map(5000, 450, 5450, 545, 4905), itemValues(pulled).get(BOB));
        JSONObject bob = row(pulled, "hsas_calperson", BOB);
        assertEquals("6", bob.getString("taxstatus"));
        assertEquals("6", bob.getString("calstatus"));
        assertNotNull(bob.get("pulltime"));
        assertEquals(2, row(pulled, "hsas_calrecord", 1101L).getIntValue("sucesscount"));
    }

    @Test
    public void personWithoutTaxFileFailsThePushAlone() throws Exception {
        // Carol has no tax file relation
        JSONObject out = Host.run(CalculateTest.withCarol(DataGradeCalServiceTest.example("calculate-tax.json")));
        assertEquals(map(5000, 1000, 6000, 600, 5400), itemValues(out).get(ALICE));
        assertEquals(map(5000, 450, 5450, 545, 4905), itemValues(out).get(BOB));
        assertEquals("8", row(out, "hsas_calperson", CalculateTest.CAROL).getString("calstatus"));
        JSONObject detail = row(out, "hsas_caldetail", "calpersonid", CalculateTest.CAROL);
        assertNotNull(detail);
        assertEquals("薪资档案没有关联个税档案。", detail.getString("failmsg"));
        JSONObject record = row(out, "hsas_calrecord", 1101L);
        assertEquals(2, record.getIntValue("sucesscount"));
        assertEquals(1, record.getIntValue("failcount"));
        // the refused person still counts toward push progress, so the tax release is made once for the record
        int releases = 0;
        for (Object call : out.getJSONObject("recorded").getJSONArray("service")) {
            releases += "releaseOpResource".equals(((Map<?, ?>) call).get("method")) ? 1 : 0;
        }
        assertEquals(1, releases);
    }

    @Test
    public void failedTrialCallFailsOnlyThePersonsChecked() throws Exception {
        // Bob (second person) was pushed before, so only he is trial-checked; a bad tax rate makes the tax
        // service throw
        JSONObject data = DataGradeCalServiceTest.example("calculate-tax.json");
        JSONObject bobIn = data.getJSONObject("entities").getJSONArray("hsas_calperson").getJSONObject(1);
        bobIn.put("taxstatus", "2");
        bobIn.put("empnumber", "E002");
        bobIn.put("filenumber", "F002");
        data.getJSONObject("params").getJSONObject("app").getJSONObject("sitcs").put("taxrate", "x");
        JSONObject out = Host.run(data);
        assertEquals("调用个税计算接口失败。", row(out, "hsas_caldetail", "calpersonid", BOB).getString("failmsg"));
        // his status is set back to the one before the calculation
        assertEquals("1", row(out, "hsas_calperson", BOB).getString("calstatus"));
        // Alice is still calculated (her push then fails on the same rate)
        assertEquals(map(5000, 1000, 6000), itemValues(out).get(ALICE));
        // the trial request names the person by employee number
        String calls = JSON.toJSONString(out.getJSONObject("recorded").get("service"));
        assertTrue(calls.contains("\"salaryPersonNumber\":\"E002\""));
    }

    // The data after a push answered "in progress": persons pushed, results without the after-tax items, tax data
    // stored by the tax service; the call is calculate with "pullTax".
    private static JSONObject pushedState(JSONObject data, JSONObject pushed) {
        JSONObject entities = data.getJSONObject("entities");
        for (Object p : entities.getJSONArray("hsas_calperson")) {
            JSONObject person = (JSONObject) p;
            JSONObject after = row(pushed, "hsas_calperson", person.getLongValue("id"));
            person.put("calresultid", after.get("calresultid"));
            person.put("pushtime", after.get("pushtime"));
            person.put("calstatus", "4");
            person.put("taxstatus", "2");
        }
        JSONArray tables = changed(pushed, "hsas_caltable");
        for (Object t : tables) {
            ((JSONObject) t).getJSONArray("hsas_caltableentry").removeIf(e -> ((JSONObject) e).getLongValue("salaryitem") >= 3000000004L);
        }
        entities.put("hsas_caltable", tables);
        entities.put("sitcs_taxdata", changed(pushed, "sitcs_taxdata"));
        JSONObject cache = data.getJSONObject("cache").getJSONObject("SWC_CAL_1101");
        cache.getJSONObject("calbatch_1201").put("calType", "pullTax");
        cache.getJSONObject("calbatch_1202").put("calType", "pullTax");
        data.getJSONObject("call").getJSONArray("args").set(2, "pullTax");
        return data;
    }

    // Person id -> (salary item id -> value) from the written hsas_caltable rows; an item twice fails.
    private static Map<Long, Map<Long, Double>> itemValues(JSONObject out) {
        Map<Long, Map<Long, Double>> values = new HashMap<>();
        for (Object r : changed(out, "hsas_caltable")) {
            Map<Long, Double> items = new HashMap<>();
            for (Object e : ((JSONObject) r).getJSONArray("hsas_caltableentry")) {
                assertNull(items.put(((JSONObject) e).getLong("salaryitem"), ((JSONObject) e).getDouble("calamountvalue")));
            }
            values.put(((JSONObject) r).getLong("calpersonid"), items);
        }
        return values;
    }

    // Base, bonus, gross[, tax, net] (salary items 3000000001, 2, 3[, 5, 4]).
    private static Map<Long, Double> map(long... values) {
        long[] items = {3000000001L, 3000000002L, 3000000003L, 3000000005L, 3000000004L};
        Map<Long, Double> m = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            m.put(items[i], (double) values[i]);
        }
        return m;
    }
}
