/*
 * Dispatches the calculation batches of one salary release record. It reads batch and task ids
 * from the shared app cache and loads the enabled data precisions. It builds a CalTaskInfo per
 * calculation task and fills in pay item ids from each task's calculation rule. Then it sends
 * every batch either as a serverless job or as a batch calculation message. The precision and
 * task-info maps are instance state filled inside execute before any batch parameters are built,
 * and every batch's parameter map refers to the same two map instances.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.thread.CalSalaryReleaseServerlessJobThreadTask;

/**
 * @ClassName CalSalaryReleaseAsyncTask
 * @description 薪酬发放
 */
public class CalSalaryReleaseAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseAsyncTask.class);

    private static final String JOBNAME = "CalSalaryReleaseJob";

    private static final String USESERVERLESS_KEY = "useserverless";

    /**
     * Maps precision id to its scale. It is filled lazily once per task instance and handed by
     * reference to every batch.
     */
    private Map<Long,Integer> dataprecisionMap;
    //key:taskId
    private Map<Long,CalTaskInfo> calTaskInfoMap;

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // A missing "recordId" becomes the string "null", giving the cache key
        // "SWC_CAL_SALARY_null".
        String recordId = String.valueOf(params.get("recordId"));
        log.info("CalSalaryReleaseAsyncTask  start, recordId = {}", recordId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        List<String> calBatchIdList = (List<String>)appCache.get("calBatchIdList", List.class);
        List<Long> calTaskIdList = (List<Long>)appCache.get("calTaskIdList", List.class);
        Boolean isUseOldView = (Boolean) appCache.get("calIsUseOldView", Boolean.class);
        Boolean isUseServerLess =null;
        // Any exception in this block is logged and rethrown, so the scheduler sees the failure.
        // Batches dispatched before the failure stay dispatched.
        try {
            // This must run before getCalParamsMap, which puts this map into each batch's
            // parameters.
            instanceDataPrecisionMap();//精度
            //1.根据计算任务id查询计算任务信息
            DynamicObject[] objects = getTaskDataByTaskId(calTaskIdList);
            // getCalTaskInfo fills this map with rule version id to task ids. findSalaryItem then
            // reads it, and that method also needs calTaskInfoMap already built, so the call order
            // matters.
            Map<Long,List<Long>> calRulevIdMap = new HashMap<>(calTaskIdList.size());
            getCalTaskInfo(objects,calRulevIdMap);
            //3.根据计算规则查询「计算规则关联薪酬项目」
            findSalaryItem(calRulevIdMap);
            //4.查询「使用serverless」的参数【useserverless】
            AppParam appParam = CalSalarySlipUtils.getAppParam();
            // The parameter comes back as an Object and is cast. A missing value stays null and
            // selects the message path below.
            isUseServerLess = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, USESERVERLESS_KEY);
            log.info("isUseServerLess ={}",isUseServerLess);
            // Only an explicit true selects serverless. The null check keeps a missing parameter
            // from failing when it is unboxed.
            if (isUseServerLess !=null && isUseServerLess ){
                useServerless(recordId,calBatchIdList, isUseOldView);
            }else{
                Map<String, Object> calParams = null;
                // One message is sent per batch, in list order. Each message gets its own
                // parameter map, but the shared maps inside are the same instances.
                for (String batchId : calBatchIdList) {
                    calParams = getCalParamsMap(recordId,batchId, isUseOldView);
                    CalSalarySlipUtils.sendBatchCalMessage(calParams);
                }
            }
            log.info("SalaryCalculateAsyncTask end,recordId = {}", recordId);
        } catch (Exception e) {
            log.error("get app parameter error", e);
            // A KDException is rethrown unchanged. Any other exception is wrapped with the error
            // code "CalSalaryReleaseAsyncTask" and the original message.
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(e, new ErrorCode("CalSalaryReleaseAsyncTask", e.getMessage()));
        }
    }

    /**
     * Each batch becomes a JobRequest named CalSalaryReleaseJob, carrying its parameter map. The
     * job is wrapped in a thread task together with the RequestContext taken here on the calling
     * thread, and then handed to the serverless thread pool.
     */
    private void useServerless(String recordId, List<String> calBatchIdList,Boolean isUseOldView){
        JobRequest jobTask = null;
        Map<String, Object> params = null;
        CalSalaryReleaseServerlessJobThreadTask task = null;
        for (String calBatchId : calBatchIdList) {
            params = getCalParamsMap(recordId, calBatchId,isUseOldView);
            // The HashMap itself is Serializable. The cast only states that for the JobRequest
            // constructor.
            jobTask = new JobRequest(JOBNAME, (Serializable)params);
            task = new CalSalaryReleaseServerlessJobThreadTask(jobTask, RequestContext.get());
            SWCThreadPoolFactory.getServerlessCreateThreadpool().execute(task);
        }
    }
    /**
     * The capacity of 5 matches the five entries. A record "R1" with batch "B2" yields
     * calRecordId=R1 and calBatchId=B2, plus the shared precision and task maps.
     */
    private Map<String, Object> getCalParamsMap(String recordId, String calBatchId,Boolean isUseOldView){
        Map<String, Object> params = new HashMap<>(5);
        params.put("calRecordId", recordId);
        params.put("calBatchId", calBatchId);
        params.put("calIsUseOldView", isUseOldView);
        params.put("data_precision", dataprecisionMap);
        params.put("caltask_relation", calTaskInfoMap);
        return params;
    }
    /**
     * Submits a job with a 3600 timeout. A failure is caught, and the batch id is appended to
     * failSubmitList and logged with the job id and error text, so the caller learns of failures
     * through the list rather than an exception.
     */
    private void submit(String batchId,JobRequest jobTask,List<String> failSubmitList) {
        int timeout = 3600;
        String msg = null;
        log.info("submit serverless job begin,jobId={}", jobTask.getJobid());
        try {
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
        } catch (Exception e) {
            log.error(e);
            failSubmitList.add(batchId);
            msg = ResManager.loadKDString("批次为[{0}]提交扩容失败，扩容任务id为{1}，错误信息为：{2}", "SalaryCalculateAsyncTask_0", "swc-hscs-business");
            log.error(MessageFormat.format(msg, batchId,jobTask.getJobid(), e.getMessage()));
        }
        msg = ResManager.loadKDString("批次为[{0}]提交扩容成功，扩容任务id为{1}", "SalaryCalculateAsyncTask_1", "swc-hscs-business");
        log.info(MessageFormat.format(msg, batchId,jobTask.getJobid()));
    }

    /**
     * Only the first call queries. Later calls on the same instance reuse the map.
     */
    private void instanceDataPrecisionMap() {
        if (dataprecisionMap == null){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
            // Only rows whose enable flag equals '1' are loaded.
            QFilter filter = new QFilter("enable","=",'1');
            DynamicObject[] objects = helper.query("id,scale",new QFilter[]{filter});
            dataprecisionMap = new HashMap<>(objects.length);
            for (DynamicObject dynamicObject : objects) {
                dataprecisionMap.put(dynamicObject.getLong("id"),dynamicObject.getInt("scale"));
            }
        }
    }
    //1.根据计算任务id查询计算任务信息
    private DynamicObject[] getTaskDataByTaskId(List<Long> calTaskIdList){
        // The selected fields include the rule version, the group currency and the group id that
        // getCalTaskInfo reads.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id","in",calTaskIdList);
        DynamicObject[] taskObjects = taskHelper.query("id,payrolldate,tasktype,paydate,calcount,STARTDATE,ENDDATE,calrulev.id," +
                "payrollgroupv.currency,payrollgroup.id",new QFilter[]{taskFilter});
        return taskObjects;
    }


    /**
     * 得到每个 "薪资组" 及其对应 "薪酬核算结果汇总表" 的集合
     * hsas_payrollgrp
     */
    private Map<Long,List<Long>> getSumViewListMapByGroupId(DynamicObject [] tasks){
        //先根据task，找到薪资组的id集合
        Set<Long> payGroupIdSet = new HashSet<>(16);
        // A set, so a pay group shared by several tasks is queried once.
        for (DynamicObject task : tasks) {
            payGroupIdSet.add(task.getLong("payrollgroupv.id"));
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id","in",payGroupIdSet);
        DynamicObject[] payGroupCol = taskHelper.query("id,payrollgrpmulsum",new QFilter[]{filter});
        Map<Long,List<Long>> map = new HashMap<>(16);
        // Maps each pay group id to the ids in its multi-valued payrollgrpmulsum field. For
        // example, group 5 with entries 31 and 32 gives {5: [31, 32]}.
        for (DynamicObject payGroup : payGroupCol) {
            //先得到薪资组中的薪酬核算结果汇总表
            List<Long> sumViewList = payGroup.getDynamicObjectCollection("payrollgrpmulsum")
                    .stream().map(data -> data.getLong("fbasedataid.id")).collect(Collectors.toList());
            map.put(payGroup.getLong("id"),sumViewList);
        }
        return map;
    }

    //2.「规则分组」（用计算规则作Key）
    private void getCalTaskInfo( DynamicObject[] taskObjects, Map<Long, List<Long>> calRulevIdMap ){
        // The map is replaced on each call, so task info never carries over between runs.
        calTaskInfoMap = new HashMap<>(taskObjects.length);
        //存储着每个薪资组下的薪酬核算结果汇总表集合
        Map<Long, List<Long>> sumViewListMap = this.getSumViewListMapByGroupId(taskObjects);
        for (DynamicObject taskObject : taskObjects) {
            Long id = taskObject.getLong("id");
            Long calCurrencyId = taskObject.getLong("payrollgroupv.currency.id");
            int calCurrencyScale = taskObject.getInt("payrollgroupv.currency.amtprecision");
            Long calRulevId = taskObject.getLong("calrulev.id");
            Date payrolldate = taskObject.getDate("payrolldate");
            Long calcount = taskObject.getLong("calcount");
            Date startdate = taskObject.getDate("STARTDATE");
            Date enddate = taskObject.getDate("ENDDATE");
            CalTaskInfo taskInfo = new CalTaskInfo();
            taskInfo.setTaskId(id);
            taskInfo.setCalCurrencyId(calCurrencyId);
            taskInfo.setCalCurrencyScale(calCurrencyScale);
            taskInfo.setCalrulevId(calCurrencyId);
            taskInfo.setCalrulevId(calRulevId);
            taskInfo.setPayrollDate(payrolldate);
            taskInfo.setCalCount(calcount);
            taskInfo.setStartDate(startdate);
            taskInfo.setEndDate(enddate);
            taskInfo.setPayDate(taskObject.getDate("paydate"));
            taskInfo.setPayrollgroupId(taskObject.getLong("payrollgroup.id"));
            taskInfo.setTaskType(taskObject.getString("tasktype"));
            // A group with no entry in sumViewListMap gets an empty list, never null.
            taskInfo.setSalarySlipSumViewList( sumViewListMap.getOrDefault(taskObject.getLong("payrollgroupv.id"), new ArrayList<>()) );

            calTaskInfoMap.put(id,taskInfo);
            //从计算任务表里找到了计算规则
            List<Long> taskIdList = calRulevIdMap.getOrDefault(calRulevId, new ArrayList<>());
            taskIdList.add(id);
            calRulevIdMap.put(calRulevId,taskIdList);
        }
    }

    //3.根据计算规则查询「计算规则关联薪酬项目」,查询「总收入」和「应发工资」的字段IN「计算方案」「hsas_calrule」
    private void findSalaryItem(Map<Long, List<Long>> calRulevIdMap){
        //3.规则关联薪酬项目分组
        SWCDataServiceHelper taskRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        // Only the rule versions collected from the tasks are queried.
        QFilter taskRuleFilter = new QFilter("id","in",calRulevIdMap.keySet());
        DynamicObject[] calRuleDatas = taskRuleHelper.query("id,totalsalary,netsalary,calruleitementry.salaryitem,calruleitementry.ispayoutitem",
                new QFilter[]{taskRuleFilter});
        for (DynamicObject calRuleData : calRuleDatas) {
            Long id = calRuleData.getLong("id");
            DynamicObjectCollection itemCollection = calRuleData.getDynamicObjectCollection("calruleitementry");
            // A fresh set per rule, so pay items from one rule never leak into another.
            Set<Long> payItemIdSet = new HashSet<>(16);
            for (DynamicObject itemData : itemCollection) {
                long salaryItemId = itemData.getLong("salaryitem.id");
                // Only entries flagged "1" as payout items are kept.
                if (itemData.getString("ispayoutitem").equals("1")){
                    payItemIdSet.add(salaryItemId);
                }
            }
            // This is null for a returned rule with no grouped tasks, so such a rule is skipped.
            List<Long> taskIds = calRulevIdMap.get(id);
            if (taskIds != null){
                taskIds.forEach(
                        taskId -> {
                            // Each task id here came from getCalTaskInfo, which put an entry for
                            // it into calTaskInfoMap.
                            CalTaskInfo taskInfo = calTaskInfoMap.get(taskId);
                            taskInfo.setTotalSalaryItemId(calRuleData.getLong("totalsalary.id"));
                            taskInfo.setNetSalaryItemId(calRuleData.getLong("netsalary.id"));
                            // Every task of the same rule receives the same set instance.
                            taskInfo.setPayItemIdSet(payItemIdSet);
                        }
                );
            }
        }
    }

}
