/*
 * Releases or recovers the calculation results of one record on pool threads. Both methods wrap
 * the record id in a parameter map and capture the caller's RequestContext. Each submits a lambda
 * that copies the context onto the worker thread and passes it, with the map, to a new task
 * object. Each method returns right after submission.
 */
package kd.swc.hscs.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hscs.business.schedule.salaryslip.CalSalaryRecoverAsyncTask;
import kd.swc.hscs.business.schedule.salaryslip.CalSalaryReleaseAsyncTask;
import kd.swc.hscs.mservice.api.ISalarySlipService;

public class SalarySlipService implements ISalarySlipService {
    private static final Log log = LogFactory.getLog(SalarySlipService.class);

    /**
     * 发放核算结果
     *
     * @param recordId
     * @return
     */
    @Override
    public String calSalarySlipRelease(Long recordId) {

        log.info("async calSalaryRelease request start,recordId={}", recordId);
        Map<String, Object> params = new HashMap<>(2);
        params.put("recordId", recordId);

        // Returned and logged unchanged, since nothing in this method reassigns it.
        String taskId = "";

        RequestContext ctx = RequestContext.get();

        ThreadPools.executeOnce("SALARYSLIPRELEASE_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            log.info("asyncService.asyncRelease");

            CalSalaryReleaseAsyncTask asyncService = new CalSalaryReleaseAsyncTask();
            // The captured context is passed to the task as an argument as well as being installed
            // on the thread by copyAndSet.
            asyncService.execute(ctx, params);

        });
        log.info("async calSalaryRelease request end,recordId={},taskId={}", recordId, taskId);
        return taskId;

    }

    /**
     * 恢复发放核算结果
     *
     * @param recordId
     * @return
     */
    @Override
    public String calSalarySlipRecover(Long recordId) {
        log.info("async calSalaryRecover request start,recordId={}", recordId);
        Map<String, Object> params = new HashMap<>(2);
        params.put("recordId", recordId);

        String taskId = "";

        RequestContext ctx = RequestContext.get();

        // Recover submits to its own pool name, separate from the one release uses.
        ThreadPools.executeOnce("SALARYSLIPRECOVER_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            log.info("asyncService.asyncRecover");

            CalSalaryRecoverAsyncTask asyncService = new CalSalaryRecoverAsyncTask();
            asyncService.execute(ctx, params);

        });
        log.info("async calSalaryRecover request end,recordId={},taskId={}", recordId, taskId);
        return taskId;
    }
}
