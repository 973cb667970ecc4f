/*
 * Drives data grading through Host.run on the datagrade example files and checks result and
 * result-amount-01 in the "return" object. Variants are made by editing the parsed input before
 * the run: a condition value that matches no row, or a text rewrite that turns the text conditions
 * into integers. It also provides example(), which the other tests in this package use to load
 * their JSON inputs.
 */
package kd.swc.hscs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * Data grading through the host and the service registry, on the example grade tables.
 */
public class DataGradeCalServiceTest {

    /**
     * Resolves the name against ../examples relative to the working directory, so the tests must
     * run from a directory beside examples; a missing file fails the test with an IOException. The
     * bytes are decoded as UTF-8.
     */
    static JSONObject example(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("../examples", name)), StandardCharsets.UTF_8));
    }

    private static JSONObject grade(JSONObject data) throws Exception {
        // Host.run returns the whole output; only its "return" object holds the grading result.
        return Host.run(data).getJSONObject("return");
    }

    @Test
    public void preciseMatchReturnsTheMatchedRow() throws Exception {
        JSONObject result = grade(example("datagrade-precise.json"));
        assertEquals("success", result.getString("result"));
        assertEquals(0, new BigDecimal("2000").compareTo(result.getBigDecimal("result-amount-01")));
    }

    @Test
    public void preciseMissFollowsTheFailPolicy() throws Exception {
        JSONObject data = example("datagrade-precise.json");
        // "C" is expected to match no grade row, so the result follows the fail policy:
        // continueCal with a zero amount.
        data.getJSONObject("call").getJSONArray("args").getJSONObject(0).getJSONObject("conditionMap")
                .put("condition-text-01", "C");
        JSONObject result = grade(data);
        assertEquals("continueCal", result.getString("result"));
        assertEquals(0, BigDecimal.ZERO.compareTo(result.getBigDecimal("result-amount-01")));
    }

    @Test
    public void preciseMatchComparesIntegerConditions() throws Exception {
        // The replace works on the serialized text, so it renames every occurrence of the
        // condition key and turns every quoted "A" and "B" in the file into the integers 1 and 2,
        // not only those in the condition map.
        String text = JSON.toJSONString(example("datagrade-precise.json")).replace("condition-text-01", "condition-integer-01")
                .replace("\"A\"", "1").replace("\"B\"", "2");
        JSONObject result = grade(JSON.parseObject(text));
        assertEquals("success", result.getString("result"));
        assertEquals(0, new BigDecimal("2000").compareTo(result.getBigDecimal("result-amount-01")));
    }

    @Test
    public void lineMatchInterpolatesBetweenRows() throws Exception {
        JSONObject result = grade(example("datagrade-line.json"));
        assertEquals("success", result.getString("result"));
        // BigDecimal.equals also compares scale, so the interpolated amount must be exactly 32.10
        // with two decimals; 32.1 would fail.
        assertEquals(new BigDecimal("32.10"), result.getBigDecimal("result-amount-01"));
    }
}
