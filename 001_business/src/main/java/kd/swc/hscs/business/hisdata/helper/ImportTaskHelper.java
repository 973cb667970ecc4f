/*
 * Removes calculation-person rows for historical data import and tracks write-in and un-write-in
 * progress. deleteCalPerson sorts the requested rows into deletable and blocked by their status,
 * recording a fail reason for each blocked id, then deletes the deletable rows and their
 * calculation-table rows. updateWriteInProgress is called once per batch with that batch's counts.
 * Under a distributed lock it adds them to an app cache keyed by direction and import task,
 * adjusts the payroll task headcount, finishes the import task once the cached total is reached,
 * and updates the verify record, its details and the background task progress. checkIsCancel reads
 * the cancel flag that updateWriteInProgress clears when it finishes.
 */
package kd.swc.hscs.business.hisdata.helper;

import com.alibaba.nacos.common.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ImportTaskHelper {
    private static final Log logger = LogFactory.getLog(ImportTaskHelper.class);

    /**
     * Calculation states in which a non-un-write-in delete is allowed, provided the row is not
     * flagged as a calculation result.
     */
    private static Set<String> CALED_STATUS_SET = new HashSet<>(2);
    /**
     * Calculation states past the calculation step; rows in these states are never deleted.
     */
    private static Set<String> OVER_STEP_STATUS_SET = new HashSet<>(6);

    static {
        CALED_STATUS_SET.add(CalStateEnum.ALL_CALED.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.AUDIT.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.WAIT_APPROVALED.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVALING.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVALED_NOT_PASS.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVAL.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVALED.getCode());
    }

    /**
     * Output goes into the two caller-supplied collections: successCalPersonIdSet receives
     * deletable ids and failCalPersonMsgMap receives one reason for each blocked id. Ids that the
     * query filter drops appear in neither collection.
     */
    public static void deleteCalPerson(Set<Long> calPersonIdSet, boolean isUnWrite, Set<Long> successCalPersonIdSet, Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdSet);
        // In un-write-in mode only rows with iscalresult 0 and addfiletype 2 are considered; other
        // ids are silently skipped.
        if (isUnWrite) {
            filter.and(new QFilter("iscalresult", "=", "0"));
            filter.and(new QFilter("addfiletype", "=", "2"));
        }
        DynamicObject[] calPersons = helper.query("id,salarystatus,paystatus,allotstatus,calstatus,iscalresult", new QFilter[]{filter});
        // With no matching rows, both output collections are left untouched and nothing is
        // deleted.
        if (calPersons == null || calPersons.length == 0) {
            return;
        }
        if (isUnWrite) {
            for (DynamicObject calPerson : calPersons) {
                Long calPersonId = calPerson.getLong("id");
                String salaryStatus = calPerson.getString("salarystatus");
                String payStatus = calPerson.getString("paystatus");
                String allotStatus = calPerson.getString("allotstatus");
                // Checks run in order, so the first blocking status wins: a salary status outside
                // 1, 2 and 6, then a pay status other than 0, then an allot status other than A.
                // Empty statuses never block.
                if (SWCStringUtils.isNotEmpty(salaryStatus) && !SWCStringUtils.equals(salaryStatus, "2")
                        && !SWCStringUtils.equals(salaryStatus, "6") && !"1".equals(salaryStatus)) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_DEPLOY_RELEASE_SALARY_SLIP);
                } else if (SWCStringUtils.isNotEmpty(payStatus) && !SWCStringUtils.equals(payStatus, "0")) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_CREATE_RELEASE_DETAIL);
                } else if (SWCStringUtils.isNotEmpty(allotStatus) && !SWCStringUtils.equals(allotStatus, "A")) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_CREATE_ALLOT_DETAIL);
                } else {
                    successCalPersonIdSet.add(calPersonId);
                }
            }
        } else {
            for (DynamicObject calPerson : calPersons) {
                String calStatus = calPerson.getString("calstatus");
                Long calPersonId = calPerson.getLong("id");
                Boolean isCalResult = calPerson.getBoolean("iscalresult");
                // Uncalculated rows are always deletable. Fully calculated rows are deletable only
                // when they are not a calculation result. Any other state, including an empty one,
                // is reported as still calculating.
                if (SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus)) {
                    successCalPersonIdSet.add(calPersonId);
                } else if (CALED_STATUS_SET.contains(calStatus)) {
                    if (isCalResult) {
                        failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_NEED_UNCAL);
                    } else {
                        successCalPersonIdSet.add(calPersonId);
                    }
                } else if (OVER_STEP_STATUS_SET.contains(calStatus)) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_HAS_OVER_STEP);
                } else {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_IS_CALLING);
                }
            }
        }
        if (CollectionUtils.isEmpty(successCalPersonIdSet)) {
            return;
        }
        // Deletion uses the whole caller set, so any ids it held before the call are deleted too.
        // The shared helper is switched to hsas_caltable only after the person rows are removed,
        // and the dependent rows are matched by calpersonid.
        helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", successCalPersonIdSet)});
        helper.setEntityName("hsas_caltable");
        helper.deleteByFilter(new QFilter[]{new QFilter("calpersonid", "in", successCalPersonIdSet)});
    }

    /**
     * successCount and failCount are this batch's deltas; totals are accumulated in the cache.
     * changeCount is the number of persons added, or removed when isUnWriteIn, on the payroll
     * task.
     */
    public static void updateWriteInProgress(int successCount, int failCount, Long importTaskId, Long calTaskId, boolean isUnWriteIn,
                                             int changeCount, Long verifyRecordId, List<DynamicObject> verifyDetailList) {
        logger.info("start updateProgress...");
        String cacheKey;
        if (isUnWriteIn) {
            // Write-in and un-write-in keep separate cache entries and locks for the same import
            // task.
            cacheKey = MessageFormat.format("dataUnWriteIn_progress_{0}", importTaskId);
        } else {
            cacheKey = MessageFormat.format("dataWriteIn_progress_{0}", importTaskId);
        }
        try (DLock lock = DLock.create(cacheKey)) {
            // Waits up to 5 minutes for the lock. If the lock is not obtained, the batch is not
            // counted, and nothing is logged or thrown.
            if (lock.tryLock(5 * 60 * 1000L)) {
                Date date = new Date();
                ISWCAppCache appCache = SWCAppCache.get(cacheKey);
                Integer existSuccCount = appCache.get("successCount", Integer.class);
                Integer existFailCount = appCache.get("failCount", Integer.class);
                Integer totalCount = appCache.get("totalCount", Integer.class);
                if (existSuccCount == null) {
                    existSuccCount = 0;
                }
                existSuccCount = existSuccCount + successCount;
                appCache.put("successCount", existSuccCount);
                if (existFailCount == null) {
                    existFailCount = 0;
                }
                if (totalCount == null) {
                    totalCount = 0;
                }
                existFailCount = existFailCount + failCount;
                appCache.put("failCount", existFailCount);

                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // Example: calpersoncount 0, status 1, writing in 5 persons gives count 5 and
                // status 3. Removing all 5 again gives count 0 and status 1.
                if (changeCount > 0) {
                    DynamicObject calTask = helper.queryOne("id,calpersoncount,taskstatus,tasktype", calTaskId);
                    if (calTask != null) {
                        long calPersonCount = calTask.getLong("calpersoncount");
                        if (isUnWriteIn) {
                            calPersonCount = calPersonCount - changeCount;
                        } else {
                            calPersonCount = calPersonCount + changeCount;
                        }
                        calTask.set("calpersoncount", calPersonCount);

                        // tasks of type "2" keep their status
                        String taskType = calTask.getString("tasktype");
                        String taskStatus = calTask.getString("taskstatus");
                        if (!SWCStringUtils.equals("2", taskType)) {
                            if (calPersonCount > 0 && SWCStringUtils.equals(taskStatus, "1")) {
                                calTask.set("taskstatus", "3");
                            } else if (calPersonCount == 0) {
                                calTask.set("taskstatus", "1");
                            }
                        }

                        helper.updateOne(calTask);
                    }
                }
                // Finishing is decided from the cached counts. Once success plus fail reach the
                // cached total, the import task gets its final status. A missing total counts as
                // 0, so this then holds on every call.
                if (existFailCount + existSuccCount >= totalCount) {
                    helper.setEntityName("hsas_importtask");
                    DynamicObject importTask = helper.queryOne("id,taskstatus,modifytime,modifier", importTaskId);
                    if (importTask != null) {
                        String taskStatus;
                        if (isUnWriteIn) {
                            // Un-write-in with no successes restores the status cached under
                            // preTaskStatus. Otherwise the status is 1. A write-in becomes 2 only
                            // with no failures.
                            taskStatus = existSuccCount == 0 ? appCache.get("preTaskStatus", String.class) : "1";
                        } else {
                            taskStatus = existFailCount == 0 ? "2" : "1";
                        }
                        importTask.set("taskstatus", taskStatus);
                        importTask.set("modifytime", date);
                        importTask.set("modifier", RequestContext.get().getCurrUserId());
                        helper.updateOne(importTask);
                    }

                    // Clearing the flag makes checkIsCancel return false for this cache key
                    // afterwards.
                    appCache.put("isCancel", null);
                }
                helper.setEntityName("hsas_verifyrecord");
                DynamicObject verify = helper.queryOne("id,status,sucesscount,failcount,totalcount,endtime,modifytime,modifier", verifyRecordId);
                if (verify != null) {
                    if ((existSuccCount + existFailCount) >= totalCount) {
                        verify.set("status", "2");
                    }
                    // The record gets the cumulative cached counts, overwriting its stored values
                    // rather than adding to them.
                    verify.set("sucesscount", existSuccCount);
                    verify.set("failcount", existFailCount);
                    verify.set("endtime", date);
                    verify.set("modifytime", date);
                    verify.set("modifier", RequestContext.get().getCurrUserId());
                    helper.updateOne(verify);
                }
                if (CollectionUtils.isNotEmpty(verifyDetailList)) {
                    helper.setEntityName("hsas_verifydetail");
                    helper.save(verifyDetailList.toArray(new DynamicObject[verifyDetailList.size()]));
                }

                //更新后台任务执行进度
                ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
                String bgTaskId = bgAppCache.get("bgTaskId", String.class);
                // Progress is reported only when a background task id was cached for this verify
                // record. It uses the record's own totalcount, not the cached total.
                if (SWCStringUtils.isNotEmpty(bgTaskId) && verify != null) {
                    int totalSize = verify.getInt("totalcount");
                    int sumCount = existSuccCount + existFailCount;
                    int progress = 0;
                    if (totalSize == sumCount) {
                        progress = 100;
                    } else {
                        // Integer division, for example 45 of 50 gives 90. A sum that differs from
                        // the total but still yields 100, such as 201 of 200, is reported as 99.
                        progress = sumCount * 100 / totalSize;
                        if (progress == 100) {
                            progress = 99;
                        }
                    }
                    HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
                }
                logger.info(MessageFormat.format("updateProgress success:{0},fail:{1}", successCount, failCount));
            }
        } catch (Exception e) {
            // Any failure in the steps above is only logged, so earlier updates in this call stay
            // as they were and the caller is not told.
            logger.error("updateProgress error  :", e);
        }
    }

    /**
     * A missing flag counts as not cancelled.
     */
    public static boolean checkIsCancel(String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        Boolean isCancel = appCache.get("isCancel", Boolean.class);
        if (isCancel == null) {
            return false;
        } else {
            return isCancel;
        }
    }

}
