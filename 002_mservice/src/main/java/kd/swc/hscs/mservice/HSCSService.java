/*
 * Exposes payroll calculation, cancelling a calculation and pre-tax calculation as service calls.
 * The first two capture the caller's RequestContext and hand a lambda to a named thread pool
 * without returning a result. That lambda installs a copy of the context on the pool thread and
 * runs a new task object. The pre-tax call instead runs on the calling thread and returns its rows
 * directly.
 */
package kd.swc.hscs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hscs.business.cal.service.PreTaxCalService;
import kd.swc.hscs.business.schedule.CancelCalAsyncTask;
import kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask;
import kd.swc.hscs.mservice.api.IHSCSService;

public class HSCSService implements IHSCSService {
    private static final Log log = LogFactory.getLog(HSCSService.class);

    /**
     * 异步核算
     *
     * @param calTaskId
     * @param recordId
     * @param calType
     */
    @Override
    public void calculate(Long calTaskId, Long recordId, String calType, boolean resultCheck) {

        log.info("async calculate request start,calTaskId={},recordId={}", calTaskId, recordId);

        // Read here on the calling thread because the lambda runs on a pool thread, where
        // copyAndSet installs a copy so the task sees the same user and trace id.
        RequestContext ctx = RequestContext.get();

        ThreadPools.executeOnce("SALARYCAL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            log.info("asyncService.execute,tranceId= {}", ctx.getTraceId());

            // A fresh task object is built for each request, so submitted calculations share no
            // task instance.
            SalaryCalculateAsyncTask asyncService = new SalaryCalculateAsyncTask();
            asyncService.execute(calTaskId, recordId, calType,resultCheck);
        });
        log.info("async calculate request end,calTaskId={},recordId={}", calTaskId, recordId);
    }

    @Override
    public void cancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {

        log.info("async cancel cal request start,calTaskId={},calRecordId={}", calTaskId, calRecordId);

        // These keys are how CancelCalAsyncTask receives its inputs; the person list is put as
        // given, so an empty or null list reaches the task unchanged.
        Map<String, Object> params = new HashMap<>(5);
        params.put("calTaskId", calTaskId);
        params.put("calPersonIdList", calPersonIdList);
        params.put("calRecordId", calRecordId);
        params.put("cancelType", cancelType);

        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("CANCELCAL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            log.info("cancel Cal,traceId={}", ctx.getTraceId());

            CancelCalAsyncTask asyncService = new CancelCalAsyncTask();
            asyncService.execute(params);
        });
        log.info("async cancel cal request end,calTaskId={},calRecordId = {}", calTaskId, calRecordId);
    }

    /**
     * 征税方式为预扣核算接口
     *
     * @param calTaskId
     * @param calPersonIdList
     * @return
     */
    @Override
    public List<Map<String, Object>> salaryCalPreTax(Long calTaskId, List<Long> calPersonIdList) {
        PreTaxCalService preTaxCalService = new PreTaxCalService();
        // "preTaxCal" is fixed here as the calculation type, so callers of this method cannot
        // choose another.
        return preTaxCalService.salaryCal(calTaskId, calPersonIdList, "preTaxCal");
    }
}
