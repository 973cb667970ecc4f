/*
 * Runs the payroll host on the addcalperson.json scenario and checks which calc person rows it
 * writes, the task's person count, the progress entry the service keeps in cache, and the
 * extension hooks it calls. Each test loads a fresh copy of the scenario and may override its call
 * and cache before the run; results are read back through the HostOutput helpers.
 */
package kd.swc.hscs.mservice;

import static kd.swc.hscs.mservice.HostOutput.changed;
import static kd.swc.hscs.mservice.HostOutput.extensions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.Host;

/**
 * Building the calc person list of a payroll task from its eligible salary-file versions.
 */
public class AddCalPersonTest {

    /**
     * Writes map keys that are not strings as strings and parses the text again, so a map keyed by
     * numbers, such as the failMap keyed by file version id, can be read with a string key like
     * "131".
     */
    private static JSONObject run(JSONObject data) throws Exception {
        return JSON.parseObject(JSON.toJSONString(Host.run(data), SerializerFeature.WriteNonStringKeyAsString));
    }

    /**
     * The progress entry lives in the hsas cache region under a key ending in the task id 1001;
     * status, success, fail and failMap are read from it.
     */
    private static JSONObject progress(JSONObject out) {
        return out.getJSONObject("cache").getJSONObject("hsas").getJSONObject("cache_addperson_key_1001");
    }

    @Test
    public void createTaskAddsEligibleFilesWithProration() throws Exception {
        JSONObject out = run(DataGradeCalServiceTest.example("addcalperson.json"));
        JSONArray persons = changed(out, "hsas_calperson");
        assertEquals(2, persons.size());
        for (Object p : persons) {
            JSONObject person = (JSONObject) p;
            assertEquals("1", person.getString("calstatus"));
            // file 12 has an on-hold bill, file 11 a proration event on 2024-01-16
            if (person.getLongValue("salaryfilev") == 121L) {
                assertEquals("2", person.getString("onholdstatus"));
            } else {
                assertEquals(111L, person.getLongValue("salaryfilev"));
                assertEquals("1", person.getString("isproration"));
            }
        }
        assertEquals(2, changed(out, "hsas_slprorationrecord").size());
        assertEquals(2, changed(out, "hsas_calpayrolltask").getJSONObject(0).getIntValue("calpersoncount"));
        // Both versions count as successes, and status 2 is expected here and after the run with
        // one failure alike.
        assertEquals(2, progress(out).getIntValue("status"));
        assertEquals(2, progress(out).getIntValue("success"));
        assertTrue(extensions(out).contains("IAddCalPersonExtService#afterPackagePerson"));
    }

    @Test
    public void addCalPersonReportsIneligibleFileInFailMap() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("addcalperson.json");
        // file 13 belongs to another payroll group
        data.put("call", JSON.parseObject("{'service':'ICalPersonService','method':'addCalPerson',"
                + "'args':[1001,[111,131],false]}"));
        // The progress entry is seeded with total and remain of 2, one per version passed in the
        // call, before the service records the outcome.
        data.put("cache", JSON.parseObject("{'hsas':{'cache_addperson_key_1001':{'total':2,'remain':2}}}"));
        JSONObject out = run(data);
        JSONArray persons = changed(out, "hsas_calperson");
        assertEquals(1, persons.size());
        assertEquals(111L, persons.getJSONObject(0).getLongValue("salaryfilev"));
        // The failure is keyed by the ineligible version id 131 and counted once, while version
        // 111 still becomes a person.
        assertEquals("无符合添加条件的档案版本", progress(out).getJSONObject("failMap").getString("131"));
        assertEquals(1, progress(out).getIntValue("fail"));
        assertEquals(2, progress(out).getIntValue("status"));
        assertEquals(1, out.getJSONObject("recorded").getJSONArray("log").size());
    }

    @Test
    public void lockedTaskReturnsLockMessage() throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("addcalperson.json");
        data.put("call", JSON.parseObject("{'service':'ICalPersonService',"
                + "'method':'addCalPersonByTemplateWhenCreateTask','args':[1001,1000]}"));
        // Marking task 1001 in the calperson_lock region makes the call return a busy message and
        // write no hsas_calperson rows.
        data.put("cache", JSON.parseObject("{'calperson_lock':{'1001':'UPDATE'}}"));
        JSONObject out = run(data);
        assertTrue(out.getString("return").contains("busy"));
        assertFalse(out.getJSONObject("entities").containsKey("hsas_calperson"));
    }
}
