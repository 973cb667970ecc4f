/*
 * Runs a result-check save on a pool thread. The constructor captures the calculation results, the
 * task record, the map of successful calculations keyed by Long, the temporary result maps, the
 * check scheme and the caller's request context. call() installs that context and passes
 * everything to ResultCheckService.saveResultCheckData. Any exception is logged and swallowed, and
 * call() always returns null, so the Future only tells the submitter that the work ended, not
 * whether it succeeded.
 */
package kd.swc.hscs.business.thread;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.common.vo.CalResultVO;

public class CalResultCheckTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(CalResultCheckTask.class);
    private List<CalResultVO> calResultList;
    private DynamicObject task;
    private Map<Long, DynamicObject> successCalMap;
    private List<Map<String, Object>> tempResultList;
    private DynamicObject checkSchemeObj;
    private RequestContext requestContext;

    public CalResultCheckTask(List<CalResultVO> calResultList, DynamicObject task,
                              Map<Long, DynamicObject> successCalMap,
                              List<Map<String, Object>> tempResultList, RequestContext requestContext, DynamicObject checkSchemeObj) {
        this.calResultList = calResultList;
        this.task = task;
        this.successCalMap = successCalMap;
        this.tempResultList = tempResultList;
        this.requestContext = requestContext;
        this.checkSchemeObj=checkSchemeObj;
    }

    @Override
    public Object call() {
        try {
            // Runs first so that the service sees the submitting thread's user and tenant context
            // on this worker thread.
            RequestContext.copyAndSet(requestContext);
            // A fresh random UUID on each call, used only in the log line below and not passed to
            // the service.
            String traceId = getTraceId();
            log.info("begin calResultCheck,traceId:{}", traceId);
            ResultCheckService resultCheckService = new ResultCheckService();
            resultCheckService.saveResultCheckData(checkSchemeObj,successCalMap, calResultList, tempResultList, task);
        }catch (Exception exception){
            log.error("saveResultCheckData error ", exception);

        }
        return null;
    }
    private String getTraceId(){
        return UUID.randomUUID().toString();
    }
}
