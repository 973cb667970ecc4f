/*
 * Runs the historical data import examples for check, write-in and undo through Host.run and
 * checks the rows each one adds, changes or removes. The temporary data rows ALICE_ROW and BOB_ROW
 * go through all three steps: the check sets their datastatus, write-in turns them into calc
 * persons with cal tables, and undo removes those again. The row helper finds rows by a long field
 * and fails with the whole array in its message when none matches. The open-import test edits the
 * cached write-in progress before the run.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Historical salary data import - check, write-in and undo, through the host and the service registry.
 */
public class ImportTaskTest {

    /**
     * Ids of the two temporary rows of known persons in the examples; the check example also has a
     * third row, 1711000000000000003, which it expects to fail.
     */
    private static final long ALICE_ROW = 1711000000000000001L;
    private static final long BOB_ROW = 1711000000000000002L;

    private static JSONObject row(JSONArray rows, String key, long value) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue(key) == value) {
                return rows.getJSONObject(i);
            }
        }
        // Unlike HostOutput.row this throws instead of returning null, and prints the array so the
        // failure shows what the run produced.
        throw new AssertionError("no row with " + key + " = " + value + " in " + rows);
    }

    @Test
    public void checkPassesKnownPersonsAndFailsAnUnknownEmployee() throws Exception {
        JSONObject result = Host.run(DataGradeCalServiceTest.example("hisdata-check.json"));
        JSONArray temporary = changed(result, "hsas_temporarydata");
        assertEquals("3", row(temporary, "id", ALICE_ROW).getString("datastatus"));
        assertEquals("3", row(temporary, "id", BOB_ROW).getString("datastatus"));
        // Both known rows end with datastatus "3", the unknown one with "2", and only that failing
        // row gets a verify detail, with fail message "1013".
        assertEquals("2", row(temporary, "id", 1711000000000000003L).getString("datastatus"));
        JSONArray details = changed(result, "hsas_verifydetail");
        assertEquals(1, details.size());
        assertEquals("1013", row(details, "temporarydata", 1711000000000000003L).getString("failmsg"));
        JSONObject verify = changed(result, "hsas_verifyrecord").getJSONObject(0);
        // The verify record counts two successes and one failure and takes status "2".
        assertEquals(2, verify.getIntValue("sucesscount"));
        assertEquals(1, verify.getIntValue("failcount"));
        assertEquals("2", verify.getString("status"));
    }

    @Test
    public void writeInCreatesCalPersonsAndCalTables() throws Exception {
        JSONObject result = Host.run(DataGradeCalServiceTest.example("hisdata-writein.json"));
        JSONArray temporary = changed(result, "hsas_temporarydata");
        // The calc person id is read from the temporary row so the matching cal table can be found
        // by its calpersonid.
        long alicePerson = row(temporary, "id", ALICE_ROW).getLongValue("calpersonid");
        assertEquals("5", row(temporary, "id", ALICE_ROW).getString("datastatus"));
        assertEquals("5", row(temporary, "id", BOB_ROW).getString("datastatus"));
        assertEquals(2, changed(result, "hsas_calperson").size());
        JSONObject aliceTable = row(changed(result, "hsas_caltable"), "calpersonid", alicePerson);
        assertEquals(0, new BigDecimal("8500").compareTo(
                aliceTable.getJSONArray("hsas_caltableentry").getJSONObject(0).getBigDecimal("calamountvalue")));
        // The payroll task counts the two new persons, and the import task reaches taskstatus "2".
        assertEquals(2, changed(result, "hsas_calpayrolltask").getJSONObject(0).getIntValue("calpersoncount"));
        assertEquals("2", changed(result, "hsas_importtask").getJSONObject(0).getString("taskstatus"));
    }

    @Test
    public void writeInLeavesTheImportOpenWhileRowsArePending() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("hisdata-writein.json");
        // The cache key holds the id with group separators, so it must be written exactly as in
        // the example. Raising totalCount to 3 while only two rows are written leaves the write-in
        // unfinished: both persons are still created, but no import task row changes, so
        // "entities" has no hsas_importtask section.
        data.getJSONObject("cache").getJSONObject("dataWriteIn_progress_1,701,000,000,000,000,001").put("totalCount", 3);
        JSONObject result = Host.run(data);
        assertEquals(2, changed(result, "hsas_calperson").size());
        assertEquals(null, result.getJSONObject("entities").get("hsas_importtask"));
    }

    @Test
    public void unWriteInRemovesThemAgain() throws Exception {
        JSONObject result = Host.run(DataGradeCalServiceTest.example("hisdata-unwritein.json"));
        JSONObject entities = result.getJSONObject("entities");
        // Undo removes both persons and both cal tables, sets the temporary rows to datastatus "4"
        // and brings the task's calpersoncount back to 0.
        assertEquals(2, entities.getJSONObject("hsas_calperson").getJSONArray("removed").size());
        assertEquals(2, entities.getJSONObject("hsas_caltable").getJSONArray("removed").size());
        JSONArray temporary = changed(result, "hsas_temporarydata");
        assertEquals("4", row(temporary, "id", ALICE_ROW).getString("datastatus"));
        assertEquals("4", row(temporary, "id", BOB_ROW).getString("datastatus"));
        assertEquals(0, changed(result, "hsas_calpayrolltask").getJSONObject(0).getIntValue("calpersoncount"));
    }
}
