/*
 * Calls ICalPersonService through Host.run on the refresh example, first to compare task 1001's
 * persons with the salary files (getCalRefreshList) and then to apply chosen changes
 * (updateCalPerson). run() puts the call into a fresh copy of the example each time, so the tests
 * share no state. Results come from the cachekey_hsas_calperson_refresh cache region, the
 * hsas_calperson and proration entity sections and the removed rows of the t_hsas_calpersonmark
 * table. Id lists are compared as sets, since their order is not fixed.
 */
package kd.swc.hscs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.Host;

/**
 * Comparing a task's calc persons with the current salary-file versions, then applying the result.
 * Task 1001: file 11 has a new version 112, file 12 is unchanged, file 14 left the payroll group, file 15 is new
 * and the person of file 16 is already calculated.
 */
public class RefreshCalPersonTest {

    private static JSONObject run(String method, Object... args) throws Exception {
        JSONObject data = DataGradeCalServiceTest.example("refreshcalperson.json");
        JSONObject call = new JSONObject();
        call.put("service", "ICalPersonService");
        call.put("method", method);
        // The arguments go in the method's parameter order; Long arrays stay arrays inside the
        // list.
        call.put("args", Arrays.asList(args));
        data.put("call", call);
        // WriteNonStringKeyAsString writes numeric map keys as strings, so the reparsed copy can
        // be read with the string-keyed getters.
        return JSON.parseObject(JSON.toJSONString(Host.run(data), SerializerFeature.WriteNonStringKeyAsString));
    }

    private static JSONObject cache(JSONObject out, String key) {
        return out.getJSONObject("cache").getJSONObject("cachekey_hsas_calperson_refresh").getJSONObject(key);
    }

    private static Set<Long> ids(JSONArray values) {
        // toJavaList converts every number to Long, so ints parsed from "[151]" equal the ids read
        // from the output.
        return new HashSet<>(values.toJavaList(Long.class));
    }

    @Test
    public void compareFindsAddedChangedAndRemovedFiles() throws Exception {
        // Compares the whole task (scope "all", no chosen ids); the progress key ends with the
        // task id.
        JSONObject progress = cache(run("getCalRefreshList", 1001, new Long[0], "all"),
                "cache_getrefreshlist_progress_1001");
        // Version 151 of the new file 15 is to add, file 14 to delete and the new version 112 of
        // file 11 to update; unchanged file 12 and the already calculated person of file 16 appear
        // in no list. Status 2 ends the compare.
        assertEquals(ids(JSON.parseArray("[151]")), ids(progress.getJSONArray("addIds")));
        assertEquals(ids(JSON.parseArray("[14]")), ids(progress.getJSONArray("delIds")));
        assertEquals(ids(JSON.parseArray("[112]")), ids(progress.getJSONArray("updateIds")));
        assertEquals(2, progress.getIntValue("status"));
    }

    @Test
    public void applyRecreatesChangedAndRemovesDroppedPersons() throws Exception {
        // Arguments are the task, then the versions to add, to delete and to update, in that
        // order.
        JSONObject out = run("updateCalPerson", 1001, new Long[] {151L}, new Long[] {141L}, new Long[] {112L});
        JSONObject persons = out.getJSONObject("entities").getJSONObject("hsas_calperson");
        // Person 503 goes with the dropped file and person 501 is replaced, so the new persons
        // carry versions 151 and 112.
        assertEquals(ids(JSON.parseArray("[501,503]")), ids(persons.getJSONArray("removed")));
        Set<Long> versions = new HashSet<>();
        for (Object p : persons.getJSONArray("addedOrChanged")) {
            versions.add(((JSONObject) p).getLong("salaryfilev"));
        }
        assertEquals(ids(JSON.parseArray("[151,112]")), versions);
        // the mark entries of the removed person 503 and of the replaced person 501 go; 504's stays, and 501's
        // proration is rebuilt for its new person
        Set<Long> marks = new HashSet<>();
        for (Object mark : out.getJSONObject("sql").getJSONObject("t_hsas_calpersonmark").getJSONArray("removed")) {
            marks.add(((JSONObject) mark).getLong("fentryid"));
        }
        assertEquals(ids(JSON.parseArray("[9611,9612]")), marks);
        assertEquals(2, out.getJSONObject("entities").getJSONObject("hsas_slprorationrecord")
                .getJSONArray("addedOrChanged").size());
        // The apply progress sits under its own key with the task id and must end with status 2
        // and nothing remaining.
        JSONObject progress = cache(out, "cache_addperson_key_1001");
        assertEquals(2, progress.getIntValue("status"));
        assertEquals(0, progress.getIntValue("remain"));
    }

    @Test
    public void applyRejectsIneligibleAddedFile() throws Exception {
        // file 13 belongs to another payroll group: it fails, the others go through
        JSONObject out = run("updateCalPerson", 1001, new Long[] {151L, 131L}, new Long[] {141L}, new Long[] {112L});
        JSONObject progress = cache(out, "cache_addperson_key_1001");
        assertEquals(ids(JSON.parseArray("[131]")),
                ids(progress.getJSONObject("failIds").getJSONArray("addFailIds")));
        assertEquals(2, out.getJSONObject("entities").getJSONObject("hsas_calperson")
                .getJSONArray("addedOrChanged").size());
        assertEquals(2, progress.getIntValue("status"));
    }
}
