package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.extensions;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Fetch plug-ins, custom formula functions, result cover data and extension points inside a calculation.
 */
public class CalPluginTest {

    @Test
    public void pluginsFunctionsAndCoverDataFeedPreTaxItems() throws Exception {
        JSONObject out = Host.run(DataGradeCalServiceTest.example("pretaxcal-plugins.json"));
        JSONArray persons = (JSONArray) JSON.toJSON(out.get("return"));
        // 3005 pay days of the previous period (PeriodInfo -> PayDays plug-ins), 3006 its start, 3007 employment type
        // (CustFetchServiceImpl), 3008 org at level 2 (FetchAssignLevelOrgServiceImpl), 3009 pay days by the
        // PayDaysService function, 3010 tax saved by OneTimeBonusCalForYearService; Bob's bonus 3002 is cover data.
        Map<Long, String> alice = itemValues(persons.getJSONObject(0));
        assertEquals("1000", alice.get(3002L));
        assertEquals("21", alice.get(3005L));
        assertEquals("2023-12-01", alice.get(3006L));
        assertEquals("Full-time", alice.get(3007L));
        assertEquals("East region", alice.get(3008L));
        assertEquals("11", alice.get(3009L));
        assertEquals("2310", alice.get(3010L));
        Map<Long, String> bob = itemValues(persons.getJSONObject(1));
        assertEquals("700", bob.get(3002L));
        assertEquals("5700", bob.get(3003L));
        assertEquals("Intern", bob.get(3007L));
        assertEquals("70", bob.get(3010L));
        assertTrue(extensions(out).contains("IFetchResultCoverDataExtService#fetchCalResultCoverData"));
    }

    @Test
    public void fetchConfigNamingAMissingClassFailsTheCalculation() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("pretaxcal-plugins.json");
        data.getJSONObject("entities").getJSONArray("hsbs_custfetchconfig").getJSONObject(2)
                .put("fetchpath", "kd.swc.hscs.business.cal.fetchdata.custfetch.NoSuchFetchService");
        JSONObject out = Host.run(data);
        assertNull(out.get("return"));
        assertTrue(out.getString("exception").contains("NoSuchFetchService"));
    }

    private static Map<Long, String> itemValues(JSONObject person) {
        Map<Long, String> m = new HashMap<>();
        for (Object item : person.getJSONArray("itemList")) {
            JSONObject i = (JSONObject) item;
            Object v = i.get("itemValue");
            m.put(i.getLong("salaryItemId"), v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : String.valueOf(v));
        }
        return m;
    }
}
