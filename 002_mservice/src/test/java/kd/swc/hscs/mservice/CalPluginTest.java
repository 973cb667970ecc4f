/*
 * Runs pre-tax calculations on the pretaxcal-plugins.json and pretaxcal.json scenarios and checks
 * the salary item values returned per person, read through itemValues into a map from item id to
 * plain text. One test checks values from fetch plug-ins, formula functions and cover data, one
 * that a fetch configuration naming a class that does not exist ends the run with an exception,
 * and one builds a history-result fetch into the scenario by hand so a formula adds an earlier
 * period's gross to this one.
 */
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
 * Fetch plug-ins, history-result fetch, custom formula functions, result cover data and extension points inside a
 * calculation.
 */
public class CalPluginTest {

    @Test
    public void pluginsFunctionsAndCoverDataFeedPreTaxItems() throws Exception {
        JSONObject out = Host.run(DataGradeCalServiceTest.example("pretaxcal-plugins.json"));
        // The return value is turned into a JSONArray through JSON.toJSON, one element per person,
        // Alice first and Bob second.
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
        // The third custfetchconfig row now points at a class name that does not exist, so loading
        // it fails.
        data.getJSONObject("entities").getJSONArray("hsbs_custfetchconfig").getJSONObject(2)
                .put("fetchpath", "kd.swc.hscs.business.cal.fetchdata.custfetch.NoSuchFetchService");
        JSONObject out = Host.run(data);
        // A failed calculation leaves return null and puts the class name in the exception text.
        assertNull(out.get("return"));
        assertTrue(out.getString("exception").contains("NoSuchFetchService"));
    }

    @Test
    public void historyResultFetchMatchesEarlierResultsOfTheSamePerson() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("pretaxcal.json");
        JSONObject entities = data.getJSONObject("entities");
        // References name the entities that the fetchitem, matchfetchitem and salaryitementry
        // fields point to, so those ids resolve in the run.
        data.getJSONObject("references").putAll(JSON.parseObject("{fetchitem: 'hsbs_fetchitem',"
                + " matchfetchitem: 'hsbs_fetchitem', salaryitementry: 'hsbs_salaryitem'}"));
        // Alice's salary file belongs to person 9000, Bob's to person 9002
        for (Object f : entities.getJSONArray("hsas_salaryfile")) {
            ((JSONObject) f).put("person", ((JSONObject) f).getLongValue("boid") == 6001L ? 9000 : 9002);
        }
        // 3011 = gross + FT_PREVGROSS, the gross of the period before, matched by person (select level 3)
        entities.getJSONArray("hsbs_salaryitem").add(JSON.parseObject("{id: 3011, number: 'GROSS2', name: 'Gross of two months',"
                + " uniquecode: 'SL_GROSS2', calblock: '0', datatype: 1020}"));
        JSONObject formula = JSON.parseObject("{id: 4005, boid: 4005, iscurrentversion: true, datastatus: '1',"
                + " name: 'Gross of two months', number: 'F_GROSS2', salaryitem: 3011, dependonsitem: 'SL_GROSS',"
                + " dependonftitem: 'FT_PREVGROSS', executeexp: 'addResultValue(\"SL_GROSS2\","
                + " plus(getResultValueAsBigDecimal(\"SL_GROSS\"), getFieldValueAsBigDecimal(\"FT_PREVGROSS\")));'}");
        // The clone has its own map, so putAll replaces the id and version fields on the dated
        // copy only and leaves the current formula row as it was.
        JSONObject version = (JSONObject) formula.clone();
        version.putAll(JSON.parseObject("{id: 14005, iscurrentversion: false, bsed: '2023-01-01', bsled: '2999-12-31'}"));
        entities.getJSONArray("hsas_formula").add(formula);
        entities.getJSONArray("hsas_formula").add(version);
        // Adding entry seq 5 to the first calc rule makes the new item 3011 part of the
        // calculation.
        entities.getJSONArray("hsas_calrule").getJSONObject(0).getJSONArray("calruleitementry").add(JSON.parseObject(
                "{seq: 5, salaryitem: 3011, datasource: '1', formula: 4005, isconvert: '1'}"));
        entities.getJSONArray("hsbs_calperiod").add(JSON.parseObject("{id: 300, number: '2023-12', startdate: '2023-12-01',"
                + " enddate: '2023-12-31'}"));
        entities.put("hsbs_calperiodtype", JSON.parseArray("[{id: 1, entryentity: [{id: 300}, {id: 301}]}]"));
        // Fetch item 9110 takes data precision 11, scale 2; itemValues strips trailing zeros, so
        // 4800 compares equal whatever its scale.
        entities.put("hsbs_dataprecision", JSON.parseArray("[{id: 11, scale: 2}]"));
        entities.put("hsbs_fetchitem", JSON.parseArray("[{id: 9110, number: 'PREVGROSS', name: 'FT_PREVGROSS',"
                + " uniquecode: 'FT_PREVGROSS', datatype: 1020, dataprecision: 11}]"));
        // Config item 9210 ties fetch item 9110 to result fetch config 9401, so FT_PREVGROSS is
        // filled by that history fetch.
        entities.put("hsbs_fetchconfigitem", JSON.parseArray("[{id: 9210, fetchitem: 9110, configtype: '1',"
                + " resultfetchconfig: 9401, enable: '1'}]"));
        // latest result of the one period before the task's, salary item 3003 into FT_PREVGROSS
        entities.put("hsbs_resultfetchconfig", JSON.parseArray("[{id: 9401, number: 'RF_PREVGROSS', name: 'Previous gross',"
                + " enable: '1', selectlevel: '3', datematchmethod: '1', datematch: '1', preperiodcount: 1,"
                + " calitemmatchentry: [{itemtype: '1', salaryitementry: 3003, matchfetchitem: 9110, itemdatatype: 'amount',"
                + " handlestrategy: '1'}]}]"));
        // December task 1000 calculated Alice on her other salary file 6003: result 7101, gross 4800
        entities.put("hsas_caltable", JSON.parseArray("[{id: 7101, hsas_caltableentry: [{salaryitem: 3003,"
                + " slprorationindex: 0, calamountvalue: 4800}]}]"));
        // Raw table rows the history fetch queries: an earlier calc person on file 6003 with
        // result 7101 in task 1000, file 6003 owned by person 9000 as Alice's file is, and task
        // 1000's December dates and payroll group 401 with currency 1.
        data.put("sql", JSON.parseObject("{t_hsas_calperson: [{fid: 5000000101, fsalaryfileid: 6003, fcalresultid: 7101,"
                + " fcaltaskid: 1000}], t_hsas_salaryfile: [{fid: 6003, fpersonid: 9000}],"
                + " t_hsas_calpayrolltask: [{fid: 1000, fpayrollgroupvid: 401, fstartdate: '2023-12-01', fenddate: '2023-12-31'}],"
                + " t_hsas_payrollgrp: [{fid: 401, fcurrencyid: 1}]}"));
        JSONArray persons = (JSONArray) JSON.toJSON(Host.run(data).get("return"));
        // Alice: 6000 + 4800; Bob's person has no earlier result
        assertEquals("10800", itemValues(persons.getJSONObject(0)).get(3011L));
        assertEquals("5450", itemValues(persons.getJSONObject(1)).get(3011L));
    }

    /**
     * BigDecimal values are stripped of trailing zeros and printed plainly, so 10800.00 becomes
     * "10800" rather than 1.08E+4; other values go through String.valueOf, so an absent value
     * reads "null".
     */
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
