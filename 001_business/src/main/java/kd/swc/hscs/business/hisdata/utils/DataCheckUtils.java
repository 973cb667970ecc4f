/*
 * Records the outcome of data-check batches on import temporary rows. Callers build failure detail
 * rows with getVerifyDetailObj and pass them, with the updated temporary rows, to
 * saveDataCheckResult, which saves both in a new transaction. If that save fails, every row of the
 * batch is re-saved as an undefined-exception failure. Either way, updateDataCheckProgress then
 * adds the batch counts to a per-verify-record cache and to the verify record and reports
 * background progress. Once the record's counts reach its total, it sets the import task status to
 * 1. isCancelOperate reads a cancel flag from the same cache.
 */
package kd.swc.hscs.business.hisdata.utils;

import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DataCheckUtils {

    private static final Log logger = LogFactory.getLog(DataCheckUtils.class);

    /**
     * Builds an unsaved verify detail row linking the verify record to one temporary row. It
     * copies the row's name, file number and task name and takes the message code and error
     * element from the enum.
     */
    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary, String failType,
                                                   ImportTaskFailMsgEnum faileTypeEnum, Long verifyRecordId) {
        DynamicObject verifyObj = (DynamicObject) type.createInstance();
        verifyObj.set("verifyrecord", verifyRecordId);
        verifyObj.set("temporarydata", temporary.getLong("id"));
        verifyObj.set("creator", RequestContext.get().getCurrUserId());
        verifyObj.set("createtime", new Date());
        verifyObj.set("modifier", RequestContext.get().getCurrUserId());
        verifyObj.set("modifytime", new Date());
        verifyObj.set("name", temporary.getString("empname"));
        verifyObj.set("salaryfilenumber", temporary.getString("filenumber"));
        verifyObj.set("caltaskname", temporary.getString("caltaskname"));
        verifyObj.set("failtype", failType);
        verifyObj.set("failmsg", faileTypeEnum.getCode());
        verifyObj.set("errorelement", faileTypeEnum.getErrorElement());
        return verifyObj;
    }

    public static void saveDataCheckResult(DynamicObjectCollection verifyList, DynamicObjectCollection temporaryList,
                                           int successCount, int failCount, Long verifyRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        boolean isSuccess = true;
        // A new transaction keeps this save independent of any caller transaction, so a failure
        // rolls back only these two saves.
        TXHandle txHandle = TX.requiresNew();
        try {
            if (temporaryList.size() > 0) {
                helper.update(temporaryList.toArray(new DynamicObject[temporaryList.size()]));
            }
            if (verifyList.size() > 0) {
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyList);
            }
        } catch (Exception e) {
            isSuccess = false;
            DataCheckUtils.logger.error("save error,", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
            // On failure the whole batch counts as failed. For example, 8 successes and 2 failures
            // become 0 and 10. The fallback save runs after the rolled-back transaction is closed.
            if (!isSuccess) {
                failCount += successCount;
                successCount = 0;
                DataCheckUtils.saveDataAfterException(temporaryList, verifyRecordId);
            }
            // Runs in the finally block, so progress is recorded whether or not the save
            // succeeded.
            DataCheckUtils.updateDataCheckProgress(successCount, failCount, verifyRecordId);
        }
    }

    public static boolean isCancelOperate(Long verifyRecordId) {
        String key = String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecordId);
        ISWCAppCache appCache = SWCAppCache.get(key);
        // The flag key carries the record id inside a cache that is already per record. Only an
        // explicit true counts as cancelled.
        Boolean flag = appCache.get(String.format(Locale.ROOT, "isCancel_%s", verifyRecordId), Boolean.class);
        if (flag != null && flag) {
            return true;
        }
        return false;
    }

    public static void saveDataAfterException(DynamicObjectCollection temporaryList, Long verifyRecordId) {
        DynamicObjectCollection verifyList;
        verifyList = new DynamicObjectCollection();

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");

        // Marks each temporary row with datastatus 2 and gives it a failure detail of type 3,
        // replacing the detail rows the failed save would have written.
        for (DynamicObject obj : temporaryList) {
            obj.set("datastatus", "2");
            obj.set("modifytime", new Date());
            obj.set("modifier", RequestContext.get().getCurrUserId());
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "3", ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
        }
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            if (temporaryList.size() > 0) {
                helper.update(temporaryList.toArray(new DynamicObject[temporaryList.size()]));
            }
            if (verifyList.size() > 0) {
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyList);
            }
        } catch (Exception e) {
            // A failure here is only logged, so the caller still goes on to update progress.
            DataCheckUtils.logger.error("saveDataAfterException error", e);
        }
    }

    /**
     * synchronized serialises calls only within one JVM. The cache counts and the record counts
     * are each increased by this batch's deltas.
     */
    public static synchronized void updateDataCheckProgress(int successCount, int failCount, Long verifyRecordId) {
        String key = String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecordId);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Integer existSuccCount = appCache.get("successCount", Integer.class);
        if (existSuccCount == null) {
            existSuccCount = 0;
        }
        appCache.put("successCount", existSuccCount + successCount);
        Integer existFailCount = appCache.get("failCount", Integer.class);
        if (existFailCount == null) {
            existFailCount = 0;
        }
        appCache.put("failCount", existFailCount + failCount);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject verify = helper.queryOne(verifyRecordId);
        int totalCount = verify.getInt("totalcount");
        // From here, successCount and failCount hold the record's running totals.
        successCount += verify.getInt("sucesscount");
        failCount += verify.getInt("failcount");
        boolean isFinish = false;
        int sumCount = successCount + failCount;
        // Finishing needs an exact match with totalcount. A sum that overshoots the total does not
        // set status 2.
        if (totalCount == sumCount) {
            verify.set("status", "2");
            isFinish = true;
        }
        verify.set("sucesscount", successCount);
        verify.set("failcount", failCount);
        verify.set("endtime", new Date());
        verify.set("modifytime", new Date());
        verify.set("modifier", RequestContext.get().getCurrUserId());
        helper.updateOne(verify);

        //更新后台任务执行进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            int progress = 0;
            if (isFinish) {
                progress = 100;
            } else {
                // Integer division, for example 30 of 40 gives 75. A non-final result that still
                // yields 100 is reported as 99.
                progress = sumCount * 100 / totalCount;
                if (progress == 100) {
                    progress = 99;
                }
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
        if (isFinish) {
            // A finished check always sets the linked import task to status 1.
            DataCheckUtils.updateImportTaskStatus(verify.getLong("importtask.id"), "1");
        }
    }

    /**
     * Overwrites the status and stamps the current user and time on the import task.
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        task.set("taskstatus", taskStatus);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }

}
