// Stand-in for the platform (kd.bos), host machinery: system and application parameters read from the data file.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public final class Params {
    private static volatile JSONObject app = new JSONObject();
    private static volatile JSONObject system = new JSONObject();

    private Params() {
    }

    // Section "params": {"app": {"<appId>": {"key": value}}, "system": {"key": value}}; replaces earlier values.
    public static void loadJson(JSONObject dataFile) {
        JSONObject params = dataFile.getJSONObject("params");
        JSONObject a = params == null ? null : params.getJSONObject("app");
        JSONObject s = params == null ? null : params.getJSONObject("system");
        app = a == null ? new JSONObject() : a;
        system = s == null ? new JSONObject() : s;
    }

    public static Object app(String appId, String key) {
        JSONObject values = app.getJSONObject(appId);
        return values == null ? null : values.get(key);
    }

    public static Object system(String key) {
        return system.get(key);
    }
}
