/*
 * Builds a call to checkFuncMethod of IFuncCheckService with one formula function source as its
 * only argument, runs it through Host.run and reads the "return" key: null when the source
 * compiles, a message when it does not.
 */
package kd.swc.hscs.mservice;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

/**
 * The formula-function check, called through the host and the service registry.
 */
public class FuncCheckServiceTest {

    private static JSONObject check(String funcExp) throws Exception {
        JSONObject call = new JSONObject();
        call.put("service", "IFuncCheckService");
        call.put("method", "checkFuncMethod");
        // The argument array holds the single expression in the method's parameter position.
        call.put("args", new Object[] {funcExp});
        JSONObject data = new JSONObject();
        data.put("call", call);
        return Host.run(data);
    }

    @Test
    public void validFunctionCompiles() throws Exception {
        JSONObject result = check("public java.math.BigDecimal addTen(java.math.BigDecimal a) {"
                + " return a.add(new java.math.BigDecimal(\"10\")); }");
        // containsKey first, because get alone cannot tell an explicit null return from a missing
        // key.
        assertTrue(result.containsKey("return"));
        assertNull(result.get("return"));
    }

    @Test
    public void brokenFunctionGivesMessage() throws Exception {
        JSONObject result = check("public java.math.BigDecimal addTen(java.math.BigDecimal a) { return a.add(; }");
        // Only the presence of a message is checked, not its wording.
        assertNotNull(result.getString("return"));
    }
}
