/*
 * Cancels or stops calculation for a list of calculation persons. For "stopcal", a fresh operate
 * key is first written under a distributed lock to a cache scoped to the calculation record. The
 * ids are then split into batches of 500, each run as a CancelCalThreadTask on the cancel pool,
 * and the caller waits on a latch. When all batches finish, the task status is updated and the
 * task references are deleted.
 */
package kd.swc.hscs.business.schedule;

import com.kingdee.bos.qing.util.CollectionUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.thread.CancelCalThreadTask;

public class CancelCalAsyncTask {

    private static final Log log = LogFactory.getLog(CancelCalAsyncTask.class);
    private static final int DEFAULT_SIZE = 500;
    private static final int THREAD_COUNT = 4;

    /**
     * Reads calTaskId, cancelType, calPersonIdList and calRecordId from param.
     */
    public void execute(Map<String, Object> param) {

        Long calTaskId = (Long) param.get("calTaskId");
        String cancelType = (String) param.get("cancelType");
        List<Long> calPersonIdList = (List<Long>) param.get("calPersonIdList");
        Long calRecordId = (Long) param.get("calRecordId");

        log.info("CancelCal.execute start,calTaskId = {},calRecordId = {},cancelType = {}", calTaskId, calRecordId, cancelType);
        // A null or empty list returns at once, with no status update and no reference deletion.
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            log.info("calPersonIdList is null");
            return;
        }

        // 任务切分，然后多线程处理
        batchExtractTask(calTaskId, calPersonIdList, calRecordId, cancelType);

        log.info("CancelCal.execute end,calTaskId = {},calRecordId = {},cancelType = {}", calTaskId, calRecordId, cancelType);

    }

    private void batchExtractTask(Long calTaskId, List<Long> calPersonIdList, Long calRecordId, String cancelType) {
        // 停止核算时生成操作key并写入缓存，供取消线程获取最新操作key
        String stopOperateKey = null;
        // Only "stopcal" creates an operate key. Every other cancel type passes a null key to the
        // threads.
        if ("stopcal".equals(cancelType)) {
            String lockKey = "_addStopOperateKey_" + calRecordId;
            // The lock is per calculation record and is released by try-with-resources. If it is
            // not won within 60000 ms, or an exception is thrown, the key stays null, the cache is
            // unchanged, and cancellation continues.
            try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock(60000L)) {
                    ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
                    // Each stop gets a new random key stored as stopLastOperateKey in
                    // SWC_CAL_<calRecordId>, so the threads can compare their key with the latest
                    // one in the cache.
                    stopOperateKey = UUID.randomUUID().toString();
                    log.info("calRecordId = {},stopOperateKey = {}", calRecordId, stopOperateKey);
                    appCache.put("stopLastOperateKey", stopOperateKey);
                }
            } catch (Exception ex) {
                log.error("batchExtractTask create dlock error", ex);
            }
        }

        // The task is loaded once and shared by every batch.
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
        // For example, 1001 ids split into batches of 500, 500 and 1, which gives a latch count of
        // 3.
        List<List<Long>> lists = SWCListUtils.split(calPersonIdList, DEFAULT_SIZE);
        final CountDownLatch countDownLatch = new CountDownLatch(lists.size());
        for (List<Long> tempIdList : lists) {
            // 多线程处理
            CancelCalThreadTask task = new CancelCalThreadTask(calTask, tempIdList, calRecordId, RequestContext.get(),
                    countDownLatch, cancelType, stopOperateKey);
            SWCThreadPoolFactory.getCalCancelThreadpool().execute(task);
        }
        try {
            // 等待多线程结束
            countDownLatch.await();
            // The status update and the deletion of task references run only after all batches
            // finish. An interrupt skips both, keeps the interrupt flag and is reported to the caller.
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            // 取消核算后删除任务关联数据
            PayrollTaskHelper.delTaskAndAccRef(calTaskId);
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("cancel calculation interrupted, calTaskId = " + calTaskId, e);
        }
    }
}
