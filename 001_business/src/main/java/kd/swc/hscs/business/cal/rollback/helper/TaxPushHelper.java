/*
 * Records the progress of a calculation-cancel run for one calculation record, and builds
 * per-person calculation detail rows. updateProgress first drops stale calls: a run already
 * terminated, or a stop request that is no longer the latest. It then adds each batch's success
 * and failure counts to an application-cache tally and to the stored record, under a distributed
 * lock keyed by record id. When the stored counts reach the record's total, it closes the record
 * and its request and, once the lock is closed, releases the payroll-task lock and the per-record
 * cache entries.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class TaxPushHelper {

    public static final Log log = LogFactory.getLog(TaxPushHelper.class);
    public static final String TAX_SWITCH_ON_AND_PUSH_TAX_FAILED = "1";
    public static final String TAX_SWITCH_ON_AND_PUSH_TAX_SUCCESS = "2";

    /**
     * Called once per processed batch with that batch's counts, so totals grow by accumulation
     * rather than being recomputed; cancelType "stopcal" marks a stop-type cancel whose
     * stopOperateKey must match the cached latest key.
     */
    public static void updateProgress(Long calTaskId, Long calRecordId, int successCount, int failCount, String cancelType, String stopOperateKey) {
        log.info("updateProgress start,recordId = {}", calRecordId);
        // 非终止回退且当前计算记录已被终止计算，则直接返回
        if (!SWCStringUtils.equals("stopcal", cancelType) && CalUtils.isTerminationCal(calRecordId)) {
            return;
        }

        // This per-record cache holds the stop-operation keys and person-id list that are removed
        // only once the run finishes.
        ISWCAppCache stopCancelAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        if (SWCStringUtils.equals("stopcal", cancelType)) {
            // 判断操作key与缓存中是否一致，不一致则什么也不做，直接返回。
            String cacheOperateKey = stopCancelAppCache.get("stopLastOperateKey", String.class);
            // Only the most recent stop request may advance progress; a call carrying any other
            // key, including a null one when a key is cached, leaves the record untouched.
            if (!SWCStringUtils.equals(stopOperateKey, cacheOperateKey)) {
                return;
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        boolean isFinished = false;
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        // The lock serialises concurrent batches of the same record so the read-add-write on
        // counts below does not lose increments; if it is not obtained within 120000, the batch's
        // counts are only logged as an error.
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(120000L)) {
                log.info("get lock {}", lockKey);

                ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
                String cacheKey = MessageFormat.format("tax_record_progress_{0}", String.valueOf(calRecordId));
                // Running totals kept beside the database counts; a missing entry starts from
                // zero, so a first batch of 3 successes and 1 failure stores 3 and 1.
                Map<String, Object> result = appCache.get(cacheKey, Map.class);
                if (result == null) {
                    result = new HashMap<>(2);
                }

                int oldSuccessCount = result.get("successcount") == null ? 0 : (int) result.get("successcount");
                int oldFailCount = result.get("failcount") == null ? 0: (int) result.get("failcount");

                result.put("successcount", successCount + oldSuccessCount);
                result.put("failcount", failCount + oldFailCount);
                appCache.put(cacheKey, result);

                DynamicObject calRecord = helper.queryOne("id,sucesscount,failcount,calstatus,modifytime,totalcount,endtime",
                        new QFilter[] { new QFilter("id", "=", calRecordId) });

                // 终止回退
                String calStatus = "2";
                // The final status written depends only on the cancel type: "3" for a stop-type
                // cancel, "2" otherwise.
                if (SWCStringUtils.equals("stopcal", cancelType)) {
                    calStatus = "3";
                }

                // 当前正在回退的业务记录的总数
                int totalCount = calRecord.getInt("totalcount");
                // 进度条数据库记录的成功数量
                int dbSucCount = calRecord.getInt("sucesscount") + successCount;
                // 进度条数据库记录的失败数量
                int dbFailCount = calRecord.getInt("failcount") + failCount;
                calRecord.set("sucesscount", dbSucCount);
                calRecord.set("failcount", dbFailCount);
                calRecord.set("modifytime", new Date());
                // 重要：判断回退是否完成，每次都要根据最新的record才可以判断
                if (totalCount == dbSucCount + dbFailCount) {
                    // Example: totalcount 10 with 6 successes and 2 failures already stored, and
                    // this batch adding 1 and 1, gives 7 + 3 = 10, so this call closes the record.
                    isFinished = true;
                    calRecord.set("calstatus", calStatus);
                    calRecord.set("endtime", new Date());
                    // The calculation request is marked finished in the same step, so it completes
                    // only when the last batch lands.
                    CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());
                }
                helper.updateOne(calRecord);
                log.info("cancel cal,recordId = {},totalCount = {},successCount = {},failCount = {}", calRecordId,
                        totalCount, dbSucCount, dbFailCount);
            } else {
                log.error("try lock updateCancelCalResult is fail，recordId = {}", calRecordId);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so one bad batch does not break the caller;
            // cleanup below runs only if completion was detected first.
            log.error("TaxPushHelper.updateProgress: updateProgress error  :", e);
        }
        // Cleanup runs after the distributed lock is released, and only by the call that completed
        // the count.
        if (isFinished) {
            //释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            //清除缓存
            stopCancelAppCache.remove("firstOperateStopCal");
            stopCancelAppCache.remove("stopLastOperateKey");
            stopCancelAppCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId));
            if (SWCStringUtils.equals("stopcal", cancelType)) {
                // Only a stop-type cancel also releases the record's calculation cache data.
                CalUtils.releaseCalCacheData(calRecordId);
            }
        }
        log.info("updateProgress end,recordId = {}", calRecordId);
    }

    /**
     * 构造计算明细记录
     */
    public static DynamicObject createCalDetail(MainEntityType type, DynamicObject calPerson, String msg, Long calRecordId, String failType, String status) {
        // The detail row is created from the caller's entity type and filled from calPerson, which
        // must carry caltask.id, salaryfile.id, id and calstatus.
        DynamicObject calDetail = (DynamicObject) type.createInstance();
        // Messages longer than 999 characters are cut to their first 999; null or empty messages
        // are stored as given.
        if (SWCStringUtils.isNotEmpty(msg) && msg.length() > 999) {
            msg = msg.substring(0, 999);
        }
        calDetail.set("failmsg", msg);
        calDetail.set("record", calRecordId);
        // Batch is fixed at 0 and the error element at "-" because these rows are not tied to a
        // calculation batch or item.
        calDetail.set("batch", 0);
        calDetail.set("caltask", calPerson.getLong("caltask.id"));
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("calpersonid", calPerson.getLong("id"));
        calDetail.set("calstatus", status);
        calDetail.set("failtype", failType);
        calDetail.set("errorelement", "-");
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        // Keeps the person's own status from the calculation table next to the detail's status for
        // comparison.
        calDetail.set("caltablecalstate", calPerson.getString("calstatus"));
        return calDetail;
    }


}
