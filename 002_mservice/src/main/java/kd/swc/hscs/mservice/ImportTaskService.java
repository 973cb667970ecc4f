/*
 * Starts checks of imported history data, write-in and undo of write-in on pool threads. Each
 * method captures the caller's RequestContext and submits a lambda that copies the context onto
 * the worker thread. That lambda then creates a new service object for the work. Each method
 * returns nothing and logs its end right after the lambda is handed to the pool.
 */
package kd.swc.hscs.mservice;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hscs.business.hisdata.check.DataCheckService;
import kd.swc.hscs.business.hisdata.writein.ImportTaskUnWriteInService;
import kd.swc.hscs.business.hisdata.writein.ImportTaskWriteInService;
import kd.swc.hscs.mservice.api.IImportTaskService;

public class ImportTaskService implements IImportTaskService {
    private static final Log log = LogFactory.getLog(ImportTaskService.class);

    /**
     * 导入数据核对
     *
     * @param verifyId
     */
    @Override
    public void hisDataCheck(Long verifyId, Long importTaskId, String writeTaskType) {

        log.info("async hisDataCheck start,verifyId={}", verifyId);

        RequestContext ctx = RequestContext.get();

        ThreadPools.executeOnce("IMPORTTASK_DATACHECK_IN_POOL_ASYNC", () -> {
            // Reads the trace id from the captured context, so it is available even though
            // copyAndSet has not yet run on this thread.
            log.info("DataCheckService.checkData ,tranceId={}", ctx.getTraceId()); //追踪链路
            RequestContext.copyAndSet(ctx);  //复制用户信息
            DataCheckService checkService = new DataCheckService(verifyId, importTaskId, writeTaskType);
            checkService.checkData();
        });

        log.info("async hisDataCheck  end,verifyId={}", verifyId);
    }

    @Override
    public void writeIn(Long importTaskId, Long verifyRecordId) {

        log.info("async writeIn start,importTaskId={}", importTaskId);
        RequestContext ctx = RequestContext.get();
        // writeIn and unWriteIn submit to the same pool name.
        ThreadPools.executeOnce("IMPORTTASK_WRITE_IN_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);  //复制用户信息
            new ImportTaskWriteInService().writeIn(importTaskId, verifyRecordId);
            // Logged only after writeIn returns, so this line does not appear if the write-in
            // throws.
            log.info("writeIn asyncService.execute,tranceId={}", ctx.getTraceId());
        });
        log.info("async writeIn request end,importTaskId={}", importTaskId);
    }

    @Override
    public void unWriteIn(Long importTaskId, Long verifyRecordId) {
        log.info("async unWriteIn start,importTaskId={}", importTaskId);
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("IMPORTTASK_WRITE_IN_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);  //复制用户信息
            // Same order as writeIn: the work runs first and the trace line follows it.
            new ImportTaskUnWriteInService().unWriteIn(importTaskId, verifyRecordId);
            log.info("unWriteIn asyncService.execute,tranceId={}", ctx.getTraceId());
        });
        log.info("async unWriteIn request end,importTaskId={}", importTaskId);
    }
}
