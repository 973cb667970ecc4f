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
        return row(out, entity, "id", id);
    }

    // the first added or changed row whose field holds that number, or null
    static JSONObject row(JSONObject out, String entity, String field, long value) {
        for (Object r : changed(out, entity)) {
            if (((JSONObject) r).getLongValue(field) == value) {
                return (JSONObject) r;
            }
        }
        return null;
    }

    // the extension points that the run reached, as text
    static String extensions(JSONObject out) {
        return String.valueOf(out.getJSONObject("recorded").get("extension"));
    }
}
