/*
 * Runs the pay detail example through Host.run, once through the service and once through the
 * batch queue, and checks the success and fail counts in "return" and the hsas_paydetail rows
 * written. lines() reduces those rows to a map from pay setting entry and pay currency to cal
 * amount and pay amount as plain strings, so expected values are compared as text. The other tests
 * edit the example's entity rows before the run, either to seed an old detail or to make persons
 * fail.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Pay details from calculated results and pay settings, through the service and through the batch queue.
 */
public class PayDetailTest {

    // "entry id/pay currency" -> "cal amount/pay amount" of the pay details written
    private static Map<String, String> lines(JSONObject out) {
        Map<String, String> lines = new HashMap<>();
        for (Object o : changed(out, "hsas_paydetail")) {
            JSONObject line = (JSONObject) o;
            if (!line.getBooleanValue("abandonedstatus")) {
                lines.put(line.getString("paysettingentryid") + "/" + line.getString("paycurrency"),
                        line.getBigDecimal("calamount").toPlainString() + "/" + line.getBigDecimal("payamount").toPlainString());
            }
        }
        return lines;
    }

    /**
     * Reads the input's "entities" arrays, not the output, so the index follows the row order of
     * the example file.
     */
    private static JSONObject row(JSONObject data, String entity, int index) {
        return data.getJSONObject("entities").getJSONArray(entity).getJSONObject(index);
    }

    @Test
    public void createsLinesByAmountAndProportionWithRates() throws Exception {
        JSONObject out = Host.run(DataGradeCalServiceTest.example("paydetail.json"));
        JSONObject result = out.getJSONObject("return");
        assertEquals(2, result.getIntValue("success"));
        assertEquals(0, result.getIntValue("fail"));
        Map<String, String> lines = lines(out);
        assertEquals(5, lines.size());
        // In currency 7 the pay amount differs from the cal amount (3550.00 becomes 500, 3200.00
        // becomes 450.70), while lines in currency 1 pay exactly their cal amount.
        assertEquals("3550.00/500", lines.get("23011/7"));
        assertEquals("6450.00/6450.00", lines.get("23012/1"));
        assertEquals("2000.00/2000.00", lines.get("23013/1"));
        assertEquals("4800.00/4800.00", lines.get("23021/1"));
        assertEquals("3200.00/450.70", lines.get("23022/7"));
        // Every calc person the run changes must end with paystatus "1".
        for (Object p : changed(out, "hsas_calperson")) {
            assertEquals("1", ((JSONObject) p).getString("paystatus"));
        }
    }

    @Test
    public void queueResendAbandonsOldLinesAndRecordsProgress() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("paydetail.json");
        // Seeds one detail that is not abandoned, for calc person 1001 and salary item 501, so the
        // resend has an old line to abandon.
        data.getJSONObject("entities").put("hsas_paydetail", JSON.parseArray(
                "[{\"id\": 7001, \"calpersonid\": 1001, \"salaryitem\": 501, \"payamount\": 9000, \"abandonedstatus\": false}]"));
        // The queue message carries both persons, task 3001, batch b1 and the RESEND type; "types"
        // names the Java class that the listed message fields are read as.
        data.put("call", JSON.parseObject("{\"queue\": \"hscs_batchpaydetail_queue\", \"region\": \"swc\", \"message\": "
                + "{\"calPersonList\": [1001, 1002], \"calPayRollTaskId\": 3001, \"batchId\": \"b1\", "
                + "\"createPayDetailType\": \"RESEND\"}, \"types\": {\"calPayRollTaskId\": \"java.lang.Long\", "
                + "\"createPayDetailType\": \"kd.swc.hsbp.common.enums.CreatePayDetailType\"}}"));
        JSONObject out = Host.run(data);
        JSONArray changed = changed(out, "hsas_paydetail");
        JSONObject old = changed.getJSONObject(0);
        assertEquals(7001L, old.getLongValue("id"));
        assertTrue(old.getBooleanValue("abandonedstatus"));
        assertEquals(5, lines(out).size());
        // The progress sits in the SWC_PAYROLL_TASK cache region under "process" followed by batch
        // id b1 and task id 3001.
        JSONObject progress = out.getJSONObject("cache").getJSONObject("SWC_PAYROLL_TASK").getJSONObject("processb13001");
        assertEquals(2, progress.getIntValue("successCount"));
        assertEquals(0, progress.getIntValue("failCount"));
    }

    @Test
    public void rejectedPersonFailsWithItsMessage() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("paydetail.json");
        // Calc status "6" on the second person and a missing bank card on the first pay setting
        // entry make each person fail for its own reason, leaving one success, one failure, two
        // messages that each name the failing file's number, and three lines.
        row(data, "hsas_calperson", 1).put("calstatus", "6");
        row(data, "hsas_paysetting", 0).getJSONArray("entryentity").getJSONObject(0).remove("perbankcard");
        JSONObject out = Host.run(data);
        JSONObject result = out.getJSONObject("return");
        assertEquals(1, result.getIntValue("success"));
        assertEquals(1, result.getIntValue("fail"));
        String messages = result.getJSONArray("errorMsgList").toJSONString();
        assertTrue(messages.contains("SF002的档案：核算状态不为已审核"), messages);
        assertTrue(messages.contains("SF001的档案：生成的发放明细中包含需要但未维护银行卡的明细"), messages);
        assertEquals(3, lines(out).size());
    }
}
