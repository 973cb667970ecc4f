/*
 * Refreshes the calculation persons of one payroll calculation task during a recalculation. Inside
 * a new transaction it deletes uncalculated persons linked to removed salary file versions or to
 * changed file business ids, along with their mark entries, proration records and cover data. It
 * then queues the creation of persons for added and changed file versions, in batches of 500, on a
 * shared thread pool. Progress lives in an app cache entry keyed by task id: execute seeds it, and
 * each batch worker merges its outcome through the synchronized setProgressToCache. When nothing
 * is left to process, the person count is updated and the refresh and person locks are released.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.ProrationGenerateService;

/**
 * @description 重算刷新vo计算人员生成任务处理类
 */
public class RefreshCalPersonTask {

    private final static Log log = LogFactory.getLog(RefreshCalPersonTask.class);
    /**
     * page size
     */
    public static final int DEFAULT_SIZE = 500;
    /**
     * 重算刷新计算人员 线程数
     */
    private final static int THREAD_COUNT = 5;

    /**
     * Keys of the execute params map; each one holds a List of Long ids.
     */
    private final static String ADD_LIST = "addFileHisId";
    private final static String UPDATE_LIST = "updateFileHisId";
    private final static String DEL_LIST = "delCalPersonId";
    private final static String UPDATE_LIST_BOID = "updateFileBoId";
    private final static String EXCEPTION_FILE_BOIDS = "exceptionFileBoIds";

    /**
     * Cache region shared by execute and setProgressToCache; the progress key below is formatted
     * with the task id, so each task has its own progress entry.
     */
    private static final String REFRESH_CACHE_NAME = "cachekey_hsas_calperson_refresh";
    private static final String CALPERSON_KEY = "cache_addperson_key_%s";
    /**
     * Only removed, never written here, once a refresh finishes.
     */
    private static final String CALPERSON_COUNT_KEY = "cache_addperson_count_key_%s";

    /**
     * Task fields loaded once and shared by every batch worker, both through CalAddPersonService
     * and through the payslip check.
     */
    public final static String SELECT_PROP =
            "id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,"
                    + "period.id,period.name,period.startdate,period.enddate,paydate,exratedate,"
                    + "calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,"
                    + "payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype";

    /**
     * 执行重算刷新vo人员生成任务
     */
    public void execute(Map<String, Object> params) throws KDException {
        // Unboxed by cast, so the caller must store the task id as a Long.
        Long calTaskId = (Long) params.get("calTaskId");
        @SuppressWarnings("unchecked")
        // 需要新增的文件
        List<Long> addFileIdList = (List<Long>) params.get(ADD_LIST);
        @SuppressWarnings("unchecked")
        // 需要删除的计算人员
        List<Long> delFileIdList = (List<Long>) params.get(DEL_LIST);
        @SuppressWarnings("unchecked")
        // 记录变更文件历史
        List<Long> updateFileIdList = (List<Long>) params.get(UPDATE_LIST);

        @SuppressWarnings("unchecked")
        List<Long> updateFileBoIdList = (List<Long>) params.get(UPDATE_LIST_BOID);
        @SuppressWarnings("unchecked")
        List<Long> exceptionFileBoIds = (List<Long>) params.get(EXCEPTION_FILE_BOIDS);

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne(SELECT_PROP, calTaskId);
        // Captured on the calling thread so each pool worker can copy it in, since pool threads do
        // not carry the caller's request context.
        RequestContext ctx = RequestContext.get();
        addFileIdList.size();
        // The progress entry must already exist in the cache; it is only updated here, and the
        // add-file list is recorded as its file ids before the update ids are appended below.
        CalPersonAddProgressInfo progress = SWCAppCache.get(REFRESH_CACHE_NAME)
                .get(String.format(Locale.ROOT, CALPERSON_KEY, calTaskId), CalPersonAddProgressInfo.class);
        progress.setPageSize(DEFAULT_SIZE);
        progress.setStartDate(new Date());
        progress.setFileIds(addFileIdList);
        // 刷新缓存
        SWCAppCache.get(REFRESH_CACHE_NAME)
                .put(String.format(Locale.ROOT, CALPERSON_KEY, calTaskId),
                        progress);

        // Changed file versions are re-added as new persons, because their old persons are deleted
        // below through the business id filter.
        addFileIdList.addAll(updateFileIdList);

        // Guava returns consecutive views of the merged list, e.g. 1200 ids give sublists of 500,
        // 500 and 200, and each sublist becomes one worker.
        List<List<Long>> subList = Lists.partition(addFileIdList, DEFAULT_SIZE);
        // Runs in its own new transaction. A failure is logged, rolled back and rethrown to the
        // caller.
        List<Runnable> batchTasks = new ArrayList<>(subList.size());
        // The deletes below share this transaction; the catch block marks it for rollback and the
        // finally block closes it.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            // Only persons still in the uncalculated state are touched, so already calculated
            // persons of the task survive the refresh.
            QFilter qFilter =
                    new QFilter("calstatus", "=", String.valueOf(CalStateEnum.UNCAL.getCode()));
            QFilter calTaskfilter = new QFilter("caltask.id", "=", calTaskId);
            QFilter idFilter = new QFilter("salaryfilev.id", "in", delFileIdList);
            QFilter salaryFileBoFilter =
                    new QFilter("salaryfilev.boid", "in", updateFileBoIdList);

            //根据删除的归档人员获取计算人员id集合
            DynamicObject[] calPersonIdColl = calPersonHelper.query("id", new QFilter[] {qFilter, idFilter, calTaskfilter});
            // The set gathers ids from both queries, so a person matched by both a removed version
            // and a changed business id is counted once.
            Set<Long> delCalPersonIdSet = new HashSet<>(calPersonIdColl.length);
            for (DynamicObject calPersonIdObj : calPersonIdColl) {
                delCalPersonIdSet.add(calPersonIdObj.getLong("id"));
            }
            // Persons of changed files are found by business id, which covers every version of
            // that file in this task.
            for (DynamicObject calPersonIdObj : calPersonHelper.query("id", new QFilter[] {qFilter, salaryFileBoFilter, calTaskfilter})) {
                delCalPersonIdSet.add(calPersonIdObj.getLong("id"));
            }

            // 根据计算任务删除计算人员打点标记
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarydtmark");
            String field = "id,calpersonentry.calpersonid";
            QFilter filter = new QFilter("caltaskid", "=", calTaskId);
            // Mark documents of this task are loaded whole, so their entries are filtered again
            // below against the same id set.
            filter.and("calpersonentry.calpersonid", "in", delCalPersonIdSet);
            DynamicObject[] markColl = helper.query(field, new QFilter[] {filter}, null);
            if (markColl != null && markColl.length > 0) {
                // 要删除的计算人员打点记录分录 id
                List<Long> delCalPersonEntryIdList = new ArrayList<>(10);
                for (DynamicObject markObj : markColl) {
                    DynamicObjectCollection calPersonEntry = markObj.getDynamicObjectCollection("calpersonentry");
                    for (DynamicObject calPersonObj : calPersonEntry) {
                        long calPersonId = calPersonObj.getLong("calpersonid");
                        if (delCalPersonIdSet.contains(calPersonId)) {
                            delCalPersonEntryIdList.add(calPersonObj.getLong("id"));
                        }
                    }
                }

                // Entries are removed with raw SQL on the entry table, which leaves the mark
                // header rows in place.
                if (delCalPersonEntryIdList != null && delCalPersonEntryIdList.size() > 0) {
                    String deleteSqlModel = "DELETE FROM T_HSAS_CALPERSONMARK WHERE FENTRYID IN ({0})";
                    int len = delCalPersonEntryIdList.size();
                    // Ceiling division, e.g. 1201 entries give 1201/500 = 2, then 1000 < 1201
                    // raises it to 3, covering [0,500), [500,1000) and [1000,1201).
                    int partCount = len / DEFAULT_SIZE;
                    if (partCount * DEFAULT_SIZE < len) {
                        partCount++;
                    }
                    for (int index = 1; index <= partCount; index++) {
                        int start = (index - 1) * DEFAULT_SIZE;
                        int end = index * DEFAULT_SIZE;
                        end = end > len ? len : end;

                        List<Long> partTaskIdList = delCalPersonEntryIdList.subList(start, end);

                        StringBuilder sb = new StringBuilder();
                        Iterator<Long> iterator = partTaskIdList.iterator();
                        while (iterator.hasNext()) {
                            sb.append(String.valueOf(iterator.next()));
                            if (iterator.hasNext()) {
                                sb.append(',');
                            }
                        }
                        // The ids are numeric longs joined with commas, so placeholder {0} becomes
                        // a plain IN list.
                        String deleteSql = MessageFormat.format(deleteSqlModel, sb.toString());
                        SWCDbUtil.execute(SWCConstants.SWC_ROUETE, deleteSql, new Object[0]);
                    }
                }

            }

            // The ids collected above, before the deletes below, also serve the proration and
            // cover data cleanup, since once the rows are gone they can no longer be queried.
            // Must run after the id queries above, since it uses the same filters.
            int delSuccess = calPersonHelper.deleteByFilter(new QFilter[] {qFilter, idFilter, calTaskfilter});//根据删除的归档人员id删除计算人员
            // Its count is not added to progress; only deletions by removed file version go into
            // the success total.
            calPersonHelper.deleteByFilter(new QFilter[] {qFilter, salaryFileBoFilter, calTaskfilter});

            //删除特殊处理人员
            ProrationGenerateService.deleteProration(delCalPersonIdSet);
            //清空覆盖数据
            cleanPersonCoverData(delCalPersonIdSet);

            // Success grows by the number of persons actually deleted, while finish, further down,
            // grows by the number of removed file ids.
            progress.setSuccess(progress.getSuccess() + delSuccess);
            // With no files to add, the refresh is complete at this point, so the completion steps
            // of setProgressToCache run here instead.
            if (subList.size() == 0) {
                progress.setEndDate(new Date());
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
                progress.setStatus(2);
                SWCAppCache.get(REFRESH_CACHE_NAME).remove(
                        String.format(Locale.ROOT, CALPERSON_COUNT_KEY, calTaskId));
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
            // 删除的人员个数
            progress.setFinish(progress.getFinish() + delFileIdList.size());
            //刷新缓存
            SWCAppCache.get(REFRESH_CACHE_NAME)
                    .put(String.format(Locale.ROOT, CALPERSON_KEY, calTaskId),
                            progress);
            // Loaded once and handed to every batch, so the workers do not query it again.
            Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
            //计算计算人员是否走薪资发放
            boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
            //创建计算人员
            for (List<Long> fileIds : subList) {
                //多线程处理
                batchTasks.add(() -> {
                    // Gives the pool thread the caller's request context before any service call.
                    RequestContext.copyAndSet(ctx);
                    try {
                        //单次执行入库，并返回结果目前包含了异常文件
                        CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                        // 设置自动清除vo上限人员上限异常的人员
                        service.setExceptionFilevs(new HashSet<>(exceptionFileBoIds));
                        // The "addperson" entry of this result is what setProgressToCache reads.
                        Map<String, SWCOperationResult> result = service.batchAddCalPerson();
                        //刷新进度
                        setProgressToCache(calTaskId, result, calTaskId);
                    } catch (Exception e) {
                        log.error("do refresh batch error :", e);
                        // 整批刷新失败，设置为失败数量
                        Map<Long, String> failMap = fileIds.stream().collect(Collectors.toMap(o -> o, o -> e.toString(), (v1, v2) -> v1));
                        Map<String, SWCOperationResult> result = new HashMap<>(2);
                        result.put("addperson", new SWCOperationResult(fileIds.size(), 0, failMap));
                        setProgressToCache(calTaskId, result, calTaskId);
                    }
                });
            }

            // The same condition as above, so an empty refresh also releases the person lock here.
            if (subList.size() <= 0) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
                // 重算刷新释放锁
                CalPersonHelper.releaseLock(calTaskId);
            }
        } catch (Exception e) {
            log.error("do refresh error :", e);
            // Rolls back every delete made above and releases both locks, so a failed refresh does
            // not leave the task locked.
            txHandle.markRollback();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            CalPersonHelper.releaseLock(calTaskId);
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        } finally {
            txHandle.close();
        }
        // Workers are submitted only after the transaction handle is closed, so they start once
        // the deletions have been committed or rolled back.
        for (Runnable batchTask : batchTasks) {
            SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(batchTask);
        }
    }

    /**
     * Synchronized on the class so that concurrent batch workers in this JVM read, add to and
     * write back the cached progress one at a time; taskId keys the cache and count update,
     * calTaskId the lock release, and execute passes the same id to both.
     */
    public static synchronized void setProgressToCache(long taskId, Map<String, SWCOperationResult> result, Long calTaskId) {
        //获取当前进度
        CalPersonAddProgressInfo progress = SWCAppCache.get(REFRESH_CACHE_NAME)
                .get(String.format(Locale.ROOT, CALPERSON_KEY, taskId),
                        CalPersonAddProgressInfo.class);
        if (progress != null) {
            SWCOperationResult addpersonResult = result.get("addperson");
            //防止脏数据线程互相覆盖
            int finishCount = progress.getFinish() + addpersonResult.getTotal();
            int successCount = progress.getSuccess() + addpersonResult.getSuccess();
            // Computed from the two map sizes before they are merged on the next line.
            int failCount = progress.getFailMap().size() + addpersonResult.getFailMap().size();
            // For example, a total of 1000 with finish reaching 1000 leaves remain 0, which
            // triggers the completion branch below.
            int remain = progress.getTotal() - finishCount;
            progress.getFailMap().putAll(addpersonResult.getFailMap());
            progress.setFinish(finishCount);
            progress.setSuccess(successCount);
            progress.setFail(failCount);
            progress.setRemain(remain);
            progress.setStatus(1);
            // Only the batch that brings remain to exactly zero runs the completion steps, setting
            // status 2, the same value execute sets when there are no batches.
            if (remain == 0) {
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
                progress.setStatus(2);
                SWCAppCache.get(REFRESH_CACHE_NAME).remove(
                        String.format(Locale.ROOT, CALPERSON_COUNT_KEY, taskId));
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_REFRESH.getOperationKey());
                // 重算刷新释放锁
                CalPersonHelper.releaseLock(calTaskId);
            }
            //刷新缓存
            SWCAppCache.get(REFRESH_CACHE_NAME)
                    .put(String.format(Locale.ROOT, CALPERSON_KEY, taskId),
                            progress);
        }
    }

    /**
     * 清空覆盖数据
     */
    private void cleanPersonCoverData(Set<Long> personIdSet) {
        // Returns early on a null or empty set, so no delete runs with an empty IN list.
        if (CollectionUtils.isEmpty(personIdSet)) {
            return;
        }

        //清空结果覆盖数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // The same calperson filter is used on both cover data entities.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        helper.deleteByFilter(new QFilter[] {filter});

        //清空配额覆盖数据
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[] {filter});

    }

}
