/*
 * Runs the recovery example through the release test's run and rows helpers and checks the changed
 * rows by id. A full recovery expects both slips at issend "3", every person and the record at
 * salarystatus "4", no recorded message and both slips removed from hspp_salaryslip. When the
 * payslip app lacks one of the slips, no slip reaches "3", the calc persons are untouched and both
 * slip details get salarystatus "6".
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.DataGradeCalServiceTest.example;
import static kd.swc.hscs.mservice.SalarySlipReleaseTest.rows;
import static kd.swc.hscs.mservice.SalarySlipReleaseTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * Payslip recovery withdraws the released slips and marks persons, batch and record as recovered.
 */
public class SalarySlipRecoverTest {

    @Test
    public void recoverWithdrawsReleasedSlips() throws Exception {
        JSONObject result = run(example("salaryslip-recover.json"));
        // An empty return string is what a run that finishes without error text gives.
        assertEquals("", result.getString("return"));
        Map<Long, JSONObject> slips = rows(result, "hsas_salaryslip");
        assertEquals(2, slips.size());
        assertEquals("3", slips.get(8000000011L).getString("issend"));
        assertEquals("3", slips.get(8000000012L).getString("issend"));
        for (JSONObject person : rows(result, "hsas_calperson").values()) {
            assertEquals("4", person.getString("salarystatus"));
        }
        JSONObject record = rows(result, "hsas_calsalarysliprecord").get(5100000002L);
        assertEquals(2, record.getIntValue("successcount"));
        assertEquals("4", record.getString("salarystatus"));
        // Recovery records no message at all, unlike release, which records one per slip.
        assertFalse(result.getJSONObject("recorded").containsKey("message"));
        // the payslip app no longer holds them
        assertEquals(2, result.getJSONObject("entities").getJSONObject("hspp_salaryslip").getJSONArray("removed").size());
    }

    @Test
    public void slipThePayslipAppDoesNotHoldKeepsTheBatchReleased() throws Exception {
        JSONObject data = example("salaryslip-recover.json");
        // Removing the second hspp_salaryslip row leaves one slip that the payslip app does not
        // hold, which keeps the whole batch released.
        data.getJSONObject("entities").getJSONArray("hspp_salaryslip").remove(1);
        JSONObject result = run(data);
        for (JSONObject slip : rows(result, "hsas_salaryslip").values()) {
            assertNotEquals("3", slip.getString("issend"));
        }
        // released during a recovery: the persons keep their status, the details say "6"
        assertFalse(result.getJSONObject("entities").containsKey("hsas_calperson"));
        Map<Long, JSONObject> details = rows(result, "hsas_calsalaryslipdetail");
        assertEquals(2, details.size());
        for (JSONObject detail : details.values()) {
            assertEquals("6", detail.getString("salarystatus"));
        }
    }
}
