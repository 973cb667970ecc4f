/*
 * Runs the costallotdetail.json scenario and checks the allotment detail rows written per cost
 * set-up constant, their calculation and allotment-currency amounts, and the statuses left on calc
 * persons, the allot task and the cost record. A second run removes one set-up result to check the
 * feedback row and failure count.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static kd.swc.hscs.mservice.HostOutput.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Cost allotment details through the queue and the detail pool, amounts converted at the task's rate (8).
 */
public class CostAllotDetailTest {

    /**
     * Finds the pcs_allotdetail row written for a cost set-up constant id.
     */
    private static JSONObject detail(JSONObject result, long constId) {
        return row(result, "pcs_allotdetail", "costsetupconst", constId);
    }

    /**
     * Checks the first entry for the cost item and returns; compareTo ignores scale, so 6000
     * equals 6000.00; with no such entry it throws AssertionError.
     */
    private static void assertAmounts(JSONObject detail, long costItem, String cal, String assu) {
        for (Object o : detail.getJSONArray("pcs_allotdetailentry")) {
            JSONObject entry = (JSONObject) o;
            if (entry.getLongValue("costitem") == costItem) {
                assertEquals(0, new BigDecimal(cal).compareTo(entry.getBigDecimal("calamount")));
                assertEquals(0, new BigDecimal(assu).compareTo(entry.getBigDecimal("assuamount")));
                return;
            }
        }
        throw new AssertionError("no entry for cost item " + costItem);
    }

    @Test
    public void allotsAmountsBySetUp() throws Exception {
        JSONObject result = Host.run(DataGradeCalServiceTest.example("costallotdetail.json"));
        assertEquals(3, changed(result, "pcs_allotdetail").size());
        // Worked: at rate 8 each allotment amount is the calculation amount divided by 8: 6000 / 8
        // = 750, 4000 / 8 = 500, 2000 / 8 = 250, 8000 / 8 = 1000.
        assertAmounts(detail(result, 5401), 8001, "6000", "750");
        // the last 40 percent takes the remainder, beside the bonus on the same constant
        assertAmounts(detail(result, 5402), 8001, "4000", "500");
        assertAmounts(detail(result, 5402), 8002, "2000", "250");
        assertAmounts(detail(result, 5403), 8001, "8000", "1000");
        // each quote type is stored beside its own direction's rate: calculation to allotment currency, and back
        assertEquals("1", detail(result, 5401).getString("caexratequotetype"));
        assertEquals("0", detail(result, 5401).getString("acexratequotetype"));
        for (Object o : changed(result, "hsas_calperson")) {
            // Every changed calc person ends with allotstatus B, and the task and the record with
            // costtaskstatus 1.
            assertEquals("B", ((JSONObject) o).getString("allotstatus"));
        }
        assertEquals("1", changed(result, "pcs_allottask").getJSONObject(0).getString("costtaskstatus"));
        assertEquals("1", changed(result, "pcs_costrecord").getJSONObject(0).getString("costtaskstatus"));
    }

    @Test
    public void personWithoutSetUpGetsFeedback() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("costallotdetail.json");
        // Deleting the third set-up result leaves calculation result 1302 with no set-up, so it
        // gets feedback type 3, only two details are written, and the cost record ends at status 4
        // with one failure.
        data.getJSONObject("entities").getJSONArray("pcs_costsetuprst").remove(2);
        JSONObject result = Host.run(data);
        JSONObject feedback = changed(result, "pcs_allotfeedback").getJSONObject(0);
        assertEquals(1302L, feedback.getLongValue("caltableid"));
        assertEquals("3", feedback.getString("feedbacktype"));
        assertEquals(2, changed(result, "pcs_allotdetail").size());
        assertEquals(1, changed(result, "hsas_calperson").size());
        JSONObject record = changed(result, "pcs_costrecord").getJSONObject(0);
        assertEquals("4", record.getString("costtaskstatus"));
        assertEquals(1, record.getIntValue("failcount"));
    }
}
