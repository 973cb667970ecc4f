// Stand-in for the platform (kd.bos), host machinery: application parameters read from the data file.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public final class Params {
    private static volatile JSONObject app = new JSONObject();

    private Params() {
    }

    // Section "params": {"app": {"<appId>": {"key": value}}}; replaces earlier values.
    public static void loadJson(JSONObject dataFile) {
        JSONObject params = dataFile.getJSONObject("params");
        JSONObject appSection = params == null ? null : params.getJSONObject("app");
        app = appSection == null ? new JSONObject() : appSection;
    }

    public static Object app(String appId, String key) {
        JSONObject values = app.getJSONObject(appId);
        return values == null ? null : values.get(key);
    }
}
