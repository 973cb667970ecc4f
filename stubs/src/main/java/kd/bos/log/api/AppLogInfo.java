// Stand-in for the platform (kd.bos): one entry of the application operation log.
package kd.bos.log.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class AppLogInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setBizAppID(String bizAppID) {
        values.put("bizAppID", bizAppID);
    }

    public void setBizObjID(String bizObjID) {
        values.put("bizObjID", bizObjID);
    }

    public void setOpName(String opName) {
        values.put("opName", opName);
    }

    public void setOpDescription(String opDescription) {
        values.put("opDescription", opDescription);
    }

    // The fields set, as JSON (what the log service records).
    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
