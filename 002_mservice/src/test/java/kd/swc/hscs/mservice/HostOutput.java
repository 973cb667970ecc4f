package kd.swc.hscs.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reading the entity rows that a host run added or changed (section "entities" of its output).
 */
final class HostOutput {

    private HostOutput() {
    }

    static JSONArray changed(JSONObject out, String entity) {
        return out.getJSONObject("entities").getJSONObject(entity).getJSONArray("addedOrChanged");
    }

    // the added or changed row with that id, or null
    static JSONObject row(JSONObject out, String entity, long id) {
        for (Object r : changed(out, entity)) {
            if (((JSONObject) r).getLongValue("id") == id) {
                return (JSONObject) r;
            }
        }
        return null;
    }
}
