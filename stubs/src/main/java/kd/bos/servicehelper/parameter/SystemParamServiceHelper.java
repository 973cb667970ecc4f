// Stand-in for the platform (kd.bos): application parameters, read from the data file's "params" section.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Params;

public class SystemParamServiceHelper {
    // Parameters are kept per application id; org and view type do not split them here.
    public static Boolean loadAppParameterFromCache(AppParam param, String key) {
        Object value = Params.app(param.getAppId(), key);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString());
    }
}
