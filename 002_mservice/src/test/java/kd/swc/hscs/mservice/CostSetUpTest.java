/*
 * Runs the cost set-up example through Host.run and checks the pcs_costsetuprst rows it adds or
 * changes, one per salary file and salary item pair, with their percentage entries, cost item and
 * enable flag. setUp picks a result row by that pair, and assertEntry finds an entry by its
 * constant text and then checks its percentage. The second test removes the first
 * pcs_costpayrollcalmap row before the run and expects the set-ups of salary item 7001 to come out
 * disabled while 7002's stays enabled.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Cost set-up generation through the queue, the superposition chain and the save pool.
 */
public class CostSetUpTest {

    /**
     * Scans the changed set-ups and returns the first row whose salaryfile and salaryitem both
     * match, or null when none does, so a caller that reads a field of a missing set-up fails with
     * a NullPointerException rather than an assertion message.
     */
    private static JSONObject setUp(JSONObject result, long salaryFile, long salaryItem) {
        for (Object o : changed(result, "pcs_costsetuprst")) {
            JSONObject row = (JSONObject) o;
            if (row.getLongValue("salaryfile") == salaryFile && row.getLongValue("salaryitem") == salaryItem) {
                return row;
            }
        }
        return null;
    }

    // the entry of the set-up with that constant value (entries come in no fixed order)
    private static JSONObject assertEntry(JSONObject setUp, String percentage, String constVal) {
        for (Object o : setUp.getJSONArray("entryentity")) {
            JSONObject entry = (JSONObject) o;
            if (constVal.equals(entry.getString("defcostsetupconstval"))) {
                // compareTo instead of equals, so "60" matches 60, 60.0 or 60.00 whatever scale
                // the output carries.
                assertEquals(0, new BigDecimal(percentage).compareTo(entry.getBigDecimal("percentage")));
                return entry;
            }
        }
        throw new AssertionError("no entry " + constVal);
    }

    @Test
    public void generatesSetUpsFromTheConfigurations() throws Exception {
        JSONObject result = Host.run(DataGradeCalServiceTest.example("costsetup.json"));
        assertEquals(3, changed(result, "pcs_costsetuprst").size());
        // Besides the three changed set-ups, the run must list id 5501 first among the removed
        // ones.
        assertEquals("5501", result.getJSONObject("entities").getJSONObject("pcs_costsetuprst")
                .getJSONArray("removed").getString(0));
        // salary file configuration 60/40, the first on an existing constant
        JSONObject alice = setUp(result, 6001, 7001);
        // The 60 percent entry must point at the existing constant 5401, while the 40 percent
        // entry is only matched by its text.
        assertEquals(5401L, assertEntry(alice, "60", "Sales dept.Project A").getLongValue("defcostsetupconst"));
        assertEntry(alice, "40", "R&D dept.Project B");
        // fixed cost from the salary file item configuration, cost item from the payroll group map
        JSONObject aliceBonus = setUp(result, 6001, 7002);
        assertEntry(aliceBonus, "100", "R&D dept.Project B");
        assertEquals(8002L, aliceBonus.getLongValue("costitem"));
        // parent department (segment 1) superposed with the salary item configuration (segment 2)
        JSONObject bob = setUp(result, 6002, 7001);
        assertEntry(bob, "100", "Sales dept.Project C");
        assertEquals("1", bob.getString("enable"));
        // Two set-up constants are written, and the first changed cost allocation and cost record
        // both get costtaskstatus "1".
        assertEquals(2, changed(result, "pcs_costsetupconst").size());
        assertEquals("1", changed(result, "pcs_costallocation").getJSONObject(0).getString("costtaskstatus"));
        assertEquals("1", changed(result, "pcs_costrecord").getJSONObject(0).getString("costtaskstatus"));
    }

    @Test
    public void salaryItemWithoutCostItemIsIncomplete() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("costsetup.json");
        // Removing the first payroll calc map row is expected to leave salary item 7001 without a
        // cost item, which turns enable to "0" for both persons' 7001 set-ups; 7002 keeps "1".
        data.getJSONObject("entities").getJSONArray("pcs_costpayrollcalmap").remove(0);
        JSONObject result = Host.run(data);
        assertEquals("0", setUp(result, 6001, 7001).getString("enable"));
        assertEquals("0", setUp(result, 6002, 7001).getString("enable"));
        assertEquals("1", setUp(result, 6001, 7002).getString("enable"));
    }
}
