// Stand-in for the sister module (kd.swc.hsbp): calls other applications' microservices, here their stand-ins.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Recorder;
import kd.bos.host.service.HAOSBatchAdminOrgInfoQueryService;
import kd.bos.host.service.HAOSBatchAdminOrgStructQueryService;
import kd.bos.host.service.HRCSCalendarService;
import kd.bos.host.service.HRPIPersonService;
import kd.bos.host.service.HSPPService;
import kd.bos.host.service.IndividualTaxCalService;

public class SWCMServiceUtils {
    // "app/service" -> the stand-in that answers it.
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("sitcs/IndividualTaxCalService", new IndividualTaxCalService());
        SERVICES.put("hrcs/IHRCSCalendarService", new HRCSCalendarService());
        SERVICES.put("haos/IHAOSBatchAdminOrgInfoQueryService", new HAOSBatchAdminOrgInfoQueryService());
        SERVICES.put("haos/IHAOSBatchAdminOrgStructQueryService", new HAOSBatchAdminOrgStructQueryService());
        SERVICES.put("hrpi/IHRPIPersonService", new HRPIPersonService());
        SERVICES.put("hspp/IHSPPService", new HSPPService());
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return (T) invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] params) {
        return invoke(appId, serviceName, methodName, params);
    }

    public static String invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        return (String) invoke(appId, serviceName, methodName, params);
    }

    // Records the call, finds the stand-in's public method by name and argument count and runs it.
    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("app", appId);
        call.put("service", serviceName);
        call.put("method", methodName);
        call.put("args", Arrays.asList(args));
        Recorder.record("service", call);
        // Only the six pairs registered in the static block can answer, and any other app and
        // service throws here, whereas the platform dispatches the call to whichever application
        // publishes that service.
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("Unknown service " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && method.getDeclaringClass() == service.getClass()) {
                try {
                    Object result = method.invoke(service, args);
                    call.put("result", result);
                    return result;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Unknown method " + appId + "/" + serviceName + "." + methodName);
    }
}
