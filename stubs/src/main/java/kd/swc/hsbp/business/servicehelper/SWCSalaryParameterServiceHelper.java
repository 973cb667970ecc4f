// Stand-in for the sister module (kd.swc.hsbp): salary parameters, from the data file's params
// {"app": {"hsbp": {"salaryparam": {...}}}}.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Params;

public class SWCSalaryParameterServiceHelper {
    // The same parameters apply to every org.
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(long orgId) {
        Object params = Params.app("hsbp", "salaryparam");
        return params instanceof Map ? new HashMap<>((Map<String, Object>) params) : new HashMap<>();
    }
}
