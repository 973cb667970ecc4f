/*
 * Schedules additions and refreshes of the calculation person list for a payroll task. The add and
 * update entry points first take a per-task lock through CalPersonHelper.tryLock and return its
 * error text if the lock is not granted. Otherwise they hand the work to a named thread pool and
 * return null at once, so null means the job was scheduled, not that it finished. The add paths
 * share a progress record in the hsas app cache under a key built from the task id: the
 * create-task path creates it, and addCalPerson reads and updates it. addCalPersonForApi instead
 * runs in the calling thread, splitting the filtered salary-file versions over its own pool and
 * waiting for the results.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;
import kd.swc.hsbp.business.addperson.rulefilte.AddPersonByRuleHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.schedule.AddCalPersonAsyncTask;
import kd.swc.hscs.business.schedule.AddCalPersonForApiTask;
import kd.swc.hscs.business.schedule.GetRefreshListTask;
import kd.swc.hscs.business.schedule.RefreshCalPersonTask;
import kd.swc.hscs.business.schedule.helper.GetRefreshListHelper;
import kd.swc.hscs.business.schedule.helper.UpdateCalPersonHelper;
import kd.swc.hscs.mservice.api.ICalPersonService;

public class CalPersonService implements ICalPersonService {
    private static final Log log = LogFactory.getLog(CalPersonService.class);
    /**
     * Pool created with a size argument of 2; only addCalPersonForApi uses it, to run its
     * partition tasks.
     */
    private static final ExecutorService addPersonExecutorService = ThreadPools.newExecutorService("apiAddCapPersonPool", 2);

    /**
     * 创建核算任务的时候添加核算名单
     * 
     * @param calTaskId
     * @return 错误信息
     */
    @Override
    public String addCalPersonWhenCreateTask(Long calTaskId) {
    	// A non-empty string means the add lock for this task was not granted; it is returned to
    	// the caller and nothing is scheduled.
    	String error= CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
    	if(SWCStringUtils.isNotEmpty(error)){
    		return error;
    	}
    	log.info("HSCSService.addCalPersonWhenCreateTask: add calperson handle request start,calTaskId={}", calTaskId);
    	// A null trackerId is passed through to the could-add query. The lock taken above is
    	// released by the asynchronous job's finally block, not in this method.
    	addCalPersonWhenCreateTask(calTaskId, null);
    	log.info("HSCSService.addCalPersonWhenCreateTask: add calperson handle request end,calTaskId={}", calTaskId);
    	return null;
    }
    
    /**
     * Seeds the progress record, then on a pool thread finds the salary files that may be added,
     * stores their count and hands them to AddCalPersonAsyncTask. It returns before that job runs,
     * and the caller must already hold the task's add lock, because the job releases it.
     */
    private String addCalPersonWhenCreateTask(Long calTaskId,Long trackerId){
        log.info("add calperson handle request start,calTaskId={}", calTaskId);
        RequestContext ctx = RequestContext.get();
        // 准备参数
        Map<String, Object> addpersonParams = new HashMap<String, Object>(16);
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("isExc", false);

        // Page size 500, status 0 and the start date are cached before any file list is known;
        // total and remain are filled in only once the pool thread has queried the files.
        final CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setPageSize(500);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
            progress);
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC", () -> {
            // Installs the context captured on the calling thread onto the pool thread, so the
            // helper calls below run under the caller's request context.
            RequestContext.copyAndSet(ctx);
            log.info("asyncService.addPerson");
            try {
            	// 查询可以添加人员名单
                List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(calTaskId,trackerId);
                // Total and remain both start at the full count, so 1,200 addable files give total
                // 1,200 and remain 1,200. The record is then put back under the same key so that
                // readers of the cache see the counts.
                progress.setFileIds(couldAddPersonList);
                progress.setTotal(couldAddPersonList.size());
                progress.setRemain(couldAddPersonList.size());
                SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
                    progress);
                addpersonParams.put("fileIdList", couldAddPersonList);
                AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
                asyncService.execute(addpersonParams);
            } catch (Exception e) {
                log.error("添加人员报错", e);
                // The exception is rethrown on the pool thread; the public caller has already
                // received null and does not see it.
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                // Runs whether the job succeeds or fails, releasing the payroll task mutex for the
                // auto-add operation and then the per-task add lock.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                    CalPersonOperationEnum.OP_AUTO_ADDCALPERSON.getOperationKey());
                CalPersonHelper.releaseLock(calTaskId);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public String addCalPersonByTemplateWhenCreateTask(Long calTaskId,Long trackerId){
    	String error= CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
    	if(SWCStringUtils.isNotEmpty(error)){
    		return error;
    	}
    	log.info("HSCSService.addCalPersonByTemplateWhenCreateTask: add calperson handle request start,calTaskId={}", calTaskId);
    	// Same path as the create-task add, except that the given trackerId reaches the could-add
    	// query.
    	addCalPersonWhenCreateTask(calTaskId,trackerId);
    	log.info("HSCSService.addCalPersonByTemplateWhenCreateTask: add calperson handle request end,calTaskId={}", calTaskId);
    	return null;
    }
    
    @Override
    public String addCalPerson(Long calTaskId, List<Long> fileIdList, Boolean isExc) {
    	String error= CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.ADD);
    	if(SWCStringUtils.isNotEmpty(error)){
    		return error;
    	}
        log.info("add calperson handle request start,calTaskId={}", calTaskId);
        // 准备参数
        Map<String, Object> addpersonParams = new HashMap<>(16);
        addpersonParams.put("calTaskId", calTaskId);
        addpersonParams.put("fileIdList", fileIdList);
        addpersonParams.put("isExc", isExc);
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("SALARYADDPERSON_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            // Reads the progress record stored under the same cache key as the create-task path
            // and resets only its page size; the counters already in it are kept and adjusted
            // below.
            CalPersonAddProgressInfo progress =
                SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
                    CalPersonAddProgressInfo.class);
            progress.setPageSize(500);
            SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
                progress);
            AddCalPersonAsyncTask asyncService = new AddCalPersonAsyncTask();
            try {
                // 可以添加人员名单，如果当前人员不再这些名单中，说明条件发生过变化，剔除该条件的人员
                if (!isExc) {
                    List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(calTaskId);
                    // filter fileId
                    List<Long> unenableFiles =
                        fileIdList.stream().filter(id -> !couldAddPersonList.contains(id)).collect(Collectors.toList());
                    if (unenableFiles.size() > 0) {
                        // removeAll changes the caller's list, which is the same object stored in
                        // addpersonParams, so AddCalPersonAsyncTask receives only addable ids.
                        // Example: fileIdList [1,2,3] with could-add [1,3] leaves [1,3] and
                        // records 2 in the fail map.
                        fileIdList.removeAll(unenableFiles);
                    }
                    for (Long unenableFile : unenableFiles) {
                        progress.getFailMap().put(unenableFile, ResManager.loadKDString("无符合添加条件的档案版本",
                            "ExcCalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                    }
                    // Fail and finish take the size of the fail map, which includes any entries
                    // already in the cached record. Remain is total minus success minus fail:
                    // total 10, success 4 and fail 2 give remain 4.
                    progress.setFail(progress.getFailMap().size());
                    progress.setRemain(progress.getTotal() - progress.getSuccess() - progress.getFail());
                    progress.setFinish(progress.getFailMap().size());
                    SWCAppCache.get("hsas").put(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId),
                        progress);
                }
                asyncService.execute(addpersonParams);
            } catch (Throwable e) {
                log.error("添加人员报错", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                // The mutex that is released depends on isExc and uses either the exclusion-add or
                // the ordinary-add operation key. The add log entry is written after the lock is
                // released, whether or not the job succeeded.
                if (isExc) {
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationKey());
                } else {
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
                }
                CalPersonHelper.releaseLock(calTaskId);
                AddCalPersonHelper.addAddPerosnLog(calTaskId, isExc);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public List<Long> addCalPersonForApi(Long calTaskId, List<Long> fileIdList) {
        // Beyond the ids already in the task, this list gains nothing unless all partitions finish
        // within the timeout.
        List<Long> personIdList = new ArrayList<>(fileIdList.size());
        log.info("taskId:{},fileIdList:{}", calTaskId, fileIdList);
        // fileIdList is checked for emptiness only after this lookup, so an empty input returns
        // exactly the list this lookup produced.
        List<Long> existPersonIdList = AddCalPersonHelper.assembleExistFileIdList(calTaskId, fileIdList);
        log.info("existPersonIdList:{}", existPersonIdList);
        personIdList.addAll(existPersonIdList);
        if (fileIdList.size() == 0) {
            return existPersonIdList;
        }
        // 根据薪资核算任务，过滤满足条件的人员名单
        CalPayRollTaskVO taskVO = CalPersonHelper.queryCalPayRollTask(calTaskId, RequestContext.get().getCurrUserId());

        log.info("matchSalaryFileVIdList.fileIdList:{}",fileIdList);
        List<Long> salaryFileVidList =
            FilterSalaryFileByBaseRule.createInstance().matchSalaryFileVIdList(fileIdList, taskVO);

        // 任务设置了规则时，再按规则过滤人员名单
        if (taskVO.getRuleId() != null && taskVO.getRuleId() != 0) {
            // Reached only for a non-null, non-zero rule id. The rule filter narrows the base-rule
            // matches using the task's start and end dates.
            salaryFileVidList =
                AddPersonByRuleHelper.filterPersonWithRule(salaryFileVidList, taskVO, taskVO.getStartdate(), taskVO.getEnddate());
        }

        log.info("salaryFileVidList:{}", salaryFileVidList);

        // Each 500-id partition becomes one task, and the latch is counted to the number of
        // partitions: 1,200 ids give partitions of 500, 500 and 200 and a latch of 3. Each task
        // receives the current request context because it runs on a pool thread.
        List<List<Long>> partitions = Lists.partition(salaryFileVidList, 500);
        log.info("addCalPersonForApi.partitions.size:{}", partitions.size());
        List<Future<List<Long>>> futureList = new ArrayList<>(partitions.size());
        CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
        List<AddCalPersonForApiTask> taskList = new ArrayList<>(partitions.size());
        for (List<Long> partition : partitions) {
            AddCalPersonForApiTask task =
                new AddCalPersonForApiTask(countDownLatch, calTaskId, partition, RequestContext.get());
            taskList.add(task);
        }
        try {
            // invokeAll blocks until every task has completed, so the futures are done before the
            // latch wait. Any exception here is only logged, and the ids collected so far are
            // returned.
            List<Future<List<Long>>> futures = addPersonExecutorService.invokeAll(taskList);
            futureList.addAll(futures);
            // 60分钟超时
            boolean await = countDownLatch.await(60, TimeUnit.MINUTES);
            // On timeout the method returns only the ids already in the task, without raising an
            // error.
            if (await) {
                dealCalPersonIdList(personIdList, futureList);
            }
        } catch (Exception exception) {
            log.error("api 添加核算名单失败", exception);
        }
        return personIdList;
    }

    /**
     * 处理 核算名单id
     * 
     * @param personIdList
     * @param futureList
     */
    private void dealCalPersonIdList(List<Long> personIdList, List<Future<List<Long>>> futureList) {
        // A partition whose future throws is logged and skipped, so the ids from the other
        // partitions are still added.
        futureList.forEach(future -> {
            try {
                List<Long> result = future.get();
                personIdList.addAll(result);
            } catch (Exception exception) {
                log.info("dealCalPersonIdList Error:", exception);
            }
        });
    }

    @Override
    public String updateCalPerson(Long calTaskId, List<Long> addFileIdList, List<Long> delFileIdList,
        List<Long> updateFileIdList) {
    	// Uses the update lock kind rather than the add lock; a non-empty error is returned and
    	// nothing is scheduled.
    	String error= CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.UPDATE);
    	if(SWCStringUtils.isNotEmpty(error)){
    		return error;
    	}
        log.info("refresh calperson handle request start,calTaskId={}", calTaskId);
        // 准备参数
        Map<String, Object> refreshPersonParams = new HashMap<>(16);
        refreshPersonParams.put("calTaskId", calTaskId);
        ThreadPools.executeOnce("UPDATE_POOL_ASYNC", () -> {
            try {
                // The helper turns the add, update and delete file id lists into refresh
                // parameters, which are merged with calTaskId before RefreshCalPersonTask runs.
                // Failures are only logged.
                Map<String, Object> refreshListParams =
                    UpdateCalPersonHelper.getRefreshIdMap(calTaskId, addFileIdList, updateFileIdList, delFileIdList);
                refreshPersonParams.putAll(refreshListParams);
                RefreshCalPersonTask asyncService = new RefreshCalPersonTask();
                asyncService.execute(refreshPersonParams);
            } catch (Exception e) {
                log.error("更新人员报错", e);
            }
        });
        log.info("refresh calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }

    @Override
    public String getCalRefreshList(Long calTaskId, List<Long> selectIds, String refreshType) {
        log.info("get calPersonRefreshList handle request start,calTaskId={}", calTaskId);
        RequestContext ctx = RequestContext.get();
        // The pool name includes the task id, so submissions for different tasks use different
        // names. No lock is taken on this path.
        ThreadPools.executeOnce("SALARYREFRESHPERSON_POOL_ASYNC" + calTaskId, () -> {
            try {
                RequestContext.copyAndSet(ctx);
                // 准备参数
                Map<String, Object> getRefreshListParams = GetRefreshListHelper.getRefreshIdMap(calTaskId, selectIds);
                // An empty parameter map ends the job without running GetRefreshListTask.
                if (getRefreshListParams.isEmpty()) {
                    return;
                }
                getRefreshListParams.put("refreshType", refreshType);
                getRefreshListParams.put("calTaskId", calTaskId);
                log.info("asyncService.addPerson");
                GetRefreshListTask asyncService = new GetRefreshListTask();
                asyncService.execute(getRefreshListParams);
            } catch (Exception exception) {
                log.error("获取更新列表失败", exception);
            }
        });
        log.info("add calperson handle request end,calTaskId={}", calTaskId);
        return null;
    }
}
