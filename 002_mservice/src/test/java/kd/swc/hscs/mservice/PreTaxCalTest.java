/*
 * Runs the pre-tax example through Host.run and reads "return" as an array of per-person results,
 * each with a success flag, a message and an itemList of salaryItemId and itemValue pairs.
 * values() and itemValues() turn expected and actual items into maps keyed by salary item with
 * trailing zeros stripped, so 5000 and 5000.00 compare equal. The second test removes one salary
 * file's non-current version rows before the run and expects only that person to fail.
 */
package kd.swc.hscs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Synchronous pre-tax calculation returns each person's pre-tax item values and saves no result.
 */
public class PreTaxCalTest {

    @Test
    public void returnsEachPersonsItemValuesWithoutSaving() throws Exception {
        JSONObject out = Host.run(DataGradeCalServiceTest.example("pretaxcal.json"));
        // JSON.toJSON converts whatever object the host returned into a JSONArray, so its items
        // can be read as JSONObjects.
        JSONArray persons = (JSONArray) JSON.toJSON(out.get("return"));
        assertEquals(2, persons.size());
        assertTrue(persons.getJSONObject(0).getBooleanValue("success"));
        assertEquals(values(5000, 1000, 6000), itemValues(persons.getJSONObject(0)));
        // Persons are checked by position; the second gets a bonus of 450, so gross is 5000 + 450
        // = 5450.
        assertEquals(values(5000, 450, 5450), itemValues(persons.getJSONObject(1)));
        // No hsas_caltable section at all means the run saved no calculated result.
        assertNull(out.getJSONObject("entities").get("hsas_caltable"));
    }

    @Test
    public void personWithoutSalaryFileVersionFailsWithItsMessage() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("pretaxcal.json");
        // Drops the rows of salary file 6002 that are not the current version, so the second
        // person finds no version to calculate with while the first is untouched.
        data.getJSONObject("entities").getJSONArray("hsas_salaryfile").removeIf(r -> ((JSONObject) r).getLong("boid") == 6002L
                && !((JSONObject) r).getBooleanValue("iscurrentversion"));
        JSONArray persons = (JSONArray) JSON.toJSON(Host.run(data).get("return"));
        assertEquals(values(5000, 1000, 6000), itemValues(persons.getJSONObject(0)));
        assertFalse(persons.getJSONObject(1).getBooleanValue("success"));
        assertFalse(persons.getJSONObject(1).getString("message").isEmpty());
        // A failed person still has a non-empty message and an empty itemList.
        assertTrue(persons.getJSONObject(1).getJSONArray("itemList").isEmpty());
    }

    // Base, bonus and gross (salary items 3001, 3002, 3003).
    private static Map<Long, BigDecimal> values(long base, long bonus, long gross) {
        Map<Long, BigDecimal> m = new HashMap<>();
        // Both sides strip trailing zeros because map equality uses BigDecimal.equals, which
        // compares scale.
        m.put(3001L, BigDecimal.valueOf(base).stripTrailingZeros());
        m.put(3002L, BigDecimal.valueOf(bonus).stripTrailingZeros());
        m.put(3003L, BigDecimal.valueOf(gross).stripTrailingZeros());
        return m;
    }

    private static Map<Long, BigDecimal> itemValues(JSONObject person) {
        Map<Long, BigDecimal> m = new HashMap<>();
        for (Object item : person.getJSONArray("itemList")) {
            JSONObject i = (JSONObject) item;
            // A salary item listed twice keeps only its last value.
            m.put(i.getLong("salaryItemId"), i.getBigDecimal("itemValue").stripTrailingZeros());
        }
        return m;
    }
}
