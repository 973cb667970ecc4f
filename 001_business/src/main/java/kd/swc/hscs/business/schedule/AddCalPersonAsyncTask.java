/*
 * Adds calculation persons to a payroll task from salary file ids, in parallel. The task, the
 * on-hold bill map and the publish-slip flag are loaded once and shared read-only. The ids are
 * split into batches of DEFAULT_SIZE, and each batch runs on the calperson save pool in its own
 * new transaction through CalAddPersonService. After each batch, progress is written to the app
 * cache. The caller waits up to 120 minutes on a latch, then marks the cached progress status as
 * 2.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

public class AddCalPersonAsyncTask {

    private static final Log log = LogFactory.getLog(AddCalPersonAsyncTask.class);

    /** 最大分片 */
    public static final int DEFAULT_SIZE = 500;
    /** 线程池数量  */
    private static final int THREAD_COUNT = 5 ;

    /**
     * Expects calTaskId (Long), fileIdList (List<Long>) and isExc (Boolean) in params. A missing
     * fileIdList fails with NullPointerException at size().
     */
    public void execute(Map<String, Object> params) throws KDException, InterruptedException {
        // 核算任务
        Long calTaskId = (Long)params.get("calTaskId");
        List<Long> fileIdList = (List<Long>)params.get("fileIdList");
        Boolean isExc = (Boolean)params.get("isExc");

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne("id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype",calTaskId);

        // The context is captured on the calling thread so that each pool thread can copy it
        // before touching data.
        RequestContext ctx = RequestContext.get();

        //总数
        final int size = fileIdList.size();
        // 分组
        List<List<Long>> subList = Lists.partition(fileIdList, DEFAULT_SIZE);
        // The latch counts one per batch. For example, 1200 ids partition into batches of 500, 500
        // and 200, which gives a count of 3.
        CountDownLatch countDownLatch = new CountDownLatch(subList.size());
        boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
        // 获取被冻结单据信息
        Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);

        for (List<Long> fileIds : subList) {
            SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                try {
                    RequestContext.copyAndSet(ctx);
                    Map<String, SWCOperationResult> result = new HashMap<>(2);
                    // 返回结果
                    // 添加人员
                    TXHandle txHandle = TX.requiresNew();
                    try{
                        CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                        service.setExc(isExc);
                        result  = service.batchAddCalPerson();
                    } catch (Exception e){
                        log.error("添加核算人员报错：", e);
                        txHandle.markRollback();
                        // 整批添加失败，设置为失败数量
                        Map<Long, String> failMap = fileIds.stream().collect(Collectors.toMap(o -> o, o -> e.toString(), (v1, v2) -> v1));
                        result.put("addperson", new SWCOperationResult(fileIds.size(), 0, failMap));
                    } finally {
                        txHandle.close();
                    }

                    // 更新进度
                    synchronized (this) {
                        AddCalPersonHelper.setProgressToCache(calTaskId, size, result);
                    }
                } catch (Exception e) {
                    log.error("添加核算人员报错：", e);
                } finally {
                    // Counting down in finally means a batch that throws still releases the
                    // waiting thread.
                    countDownLatch.countDown();
                }
            });
        }

        // A timeout is only logged. Execution still falls through and marks the progress finished,
        // even if some batches are still running.
        boolean await = countDownLatch.await(120, TimeUnit.MINUTES);
        if (!await) {
            // 最多处理120min， 否则超时处理
            log.error("添加人员超时：{}", calTaskId);
        }

        // 修改操作状态
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
        // 重置状态为完结状态
        progress.setStatus(2);
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), progress);
    }
}
