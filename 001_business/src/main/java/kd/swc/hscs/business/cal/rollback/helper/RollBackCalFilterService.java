/*
 * Cancels ("rolls back") a salary calculation for chosen calculation persons of one task. It loads
 * the persons and narrows them through a payroll-file mutex check and an accounting check. If the
 * task has tax calculation enabled, it asks the tax service to cancel first. It then deletes the
 * results, accounting data and business-data links in one transaction. Every step mutates the
 * loaded person objects in place and appends per-person rows to one shared detail collection. The
 * persons are then saved in one batch update, the detail rows are saved, progress is reported and
 * the mutex rows are released.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;

/**
 * 反算过滤器
 *
 */
public class RollBackCalFilterService {

    public static final Log LOGGER = LogFactory.getLog(RollBackCalFilterService.class);

    /**
     * Failure kinds passed to handleExceptionData: only CAL_ROLL_BACK_FAILED, or a "stopcal"
     * cancel, moves a person's calstatus to the cancel-error state; a tax failure in a normal
     * cancel leaves calstatus alone there.
     */
    private static final String TAX_ROLL_BACK_FAILED = "1";
    private static final String CAL_ROLL_BACK_FAILED = "2";

    public static final String USER_ID = "userId";
    public static final String CAL_RECORD_ID = "calRecordId";

    /**
     * Entry point. A cancelType of "stopcal" skips the mutex check, deletes this record's existing
     * detail rows for the requested persons before saving, and marks failed persons as
     * cancel-error. The order matters: checks run first, then tax cancellation, then deletion,
     * then one status update.
     */
    public void rollBackCal(DynamicObject calTask, List<Long> calPersonIdList, Long calRecordId, String cancelType, String stopOperateKey) {
        Long calTaskId = calTask.getLong("id");
        String logCommonInfo = ",calTaskId = " + calTaskId + ",calRecordId = " + calRecordId;
        LOGGER.info("rollBackCal begin {}", logCommonInfo);
        // 1、参与反算过滤之前查询反算人员
        DynamicObject[] allCalPersonArr = this.getCalPersonArr(calTaskId, calPersonIdList);
        // 保存查询到的全部人员信息，用于最后统一更新状态
        Map<Long, DynamicObject> orginalCalPersonMap = Arrays.asList(allCalPersonArr).stream()
            .collect(Collectors.toMap(obj->obj.getLong("id"), obj->obj));
        // Requested ids that do not belong to the task are not loaded and count as failures; e.g.
        // 10 ids requested and 8 loaded gives 2.
        int failCount = calPersonIdList.size() - allCalPersonArr.length;
        LOGGER.info("exist {} calperson is not in task", failCount);

        DynamicObjectCollection calDetailList = new DynamicObjectCollection();


        //2、薪酬档案反算互斥校验
        if (!"stopcal".equals(cancelType)) {
            // Returns only the persons allowed to continue; each person it rejects adds a failed
            // detail row to calDetailList.
            allCalPersonArr = checkAndAddSalaryCalMutex(allCalPersonArr, calTaskId, calDetailList, calRecordId);
        }
        //3、核算取消检查
        AccCheckService checkService = new AccCheckService(calTaskId, calRecordId);
        allCalPersonArr = checkService.checkAccForCancelCal(allCalPersonArr, calDetailList);

        // At this point every row in calDetailList comes from a mutex or accounting check failure,
        // so its size is the number of persons rejected so far.
        failCount += calDetailList.size();
        StringBuilder failedCountSb = new StringBuilder("the first step failed count is: ");
        failedCountSb.append(failCount);

        // 4、处理完之前无异常的人员，继续判断是否启用了个税计算，如果启用了，就调用反算接口
        // 获取计薪任务是否启用了个税计算
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTask);
        // 实际要反算的人员数据
        DynamicObject[] validCalPersonArr;
        if (openTaxCal){
            // With no persons left there is nothing to send to the tax service, so the empty array
            // passes straight through.
            if(allCalPersonArr.length > 0){
                List<DynamicObject> rollBackCalPersonList = new ArrayList<>(allCalPersonArr.length);
                // Fills rollBackCalPersonList with the persons the tax side did not reject; e.g. 8
                // sent and 6 kept adds 2 to failCount.
                this.rollBackCalPersonFromTax(allCalPersonArr, calTask, rollBackCalPersonList,
                    calDetailList, calRecordId, cancelType);
                validCalPersonArr = rollBackCalPersonList.toArray(new DynamicObject[0]);
                failedCountSb.append(", the tax failed count is ").append(allCalPersonArr.length - rollBackCalPersonList.size());
                failCount += allCalPersonArr.length - rollBackCalPersonList.size();
            }
            else{
                validCalPersonArr = allCalPersonArr;
            }
        }
        else{
            validCalPersonArr = allCalPersonArr;
        }

        // 5、删除数据
        // 删除核算表、核算数据、业务数据关联、薪酬结果，并生成计算日志
        // 下面的过程会在同一个事务里面，出现异常直接生成计算日志，不更新应反算成功满足的字段状态（即计薪状态、个税申报状态）
        RollbackDeleteDataResult result = deleteRelateDataRollback(validCalPersonArr, calTask, calRecordId, calDetailList, cancelType);
        // After the deletion step, either every person passed in succeeded or every one failed,
        // because the transaction covers them all.
        int successCount = result.getSuccessPersons().length;
        failCount += result.getFailPersons().length;
        List<Long> personIndexIdList = new ArrayList<>(orginalCalPersonMap.size());
        // Persons who reached deletion already had their status set there (reset on success,
        // cancel-error on failure), so recoverCalStatus must not overwrite them.
        Set<Long> successIdSet = Arrays.stream(validCalPersonArr).map(obj->obj.getLong("id")).collect(Collectors.toSet());
        // Also fills personIndexIdList with the person index id of every loaded person; these are
        // used later to release mutex rows.
        recoverCalStatus(orginalCalPersonMap,successIdSet,calRecordId,personIndexIdList);

        // 6、更新业务操作后的状态，如：成功或失败的人员数据
        try {
            // One batch write persists every status change made in memory by the earlier steps,
            // for all loaded persons.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] updateArr = new DynamicObject[orginalCalPersonMap.size()];
            orginalCalPersonMap.values().toArray(updateArr);
            helper.update(updateArr);
        } catch (Exception ex) {
            LOGGER.error("{}, update cal status and tax status of all cal persons failed.", logCommonInfo, ex);
            // If the write fails, the whole request counts as failed. Earlier detail rows are
            // dropped and replaced by one cancel-failure row for each loaded person. Requested ids
            // that were never loaded get no row.
            successCount = 0;
            failCount = calPersonIdList.size();
            calDetailList.clear();
            handleExceptionData(orginalCalPersonMap, ex.getMessage(),
                    calDetailList, calRecordId, CAL_ROLL_BACK_FAILED, cancelType);
        }

        failedCountSb.append(", the sum failed count is ").append(failCount);
        StringBuilder sb = new StringBuilder(logCommonInfo);
        sb.append(", begin to update cal record , and the success count is ").append(successCount).append(", ").append(failedCountSb);
        LOGGER.info(sb.toString());

        //7、反算明细数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");

        //终止计算时先删除本次记录中这些人员已有的明细
        if ("stopcal".equals(cancelType)) {
            // Removes detail rows this record already holds for the requested persons, so the rows
            // saved below do not sit beside older ones.
            QFilter filter = new QFilter("record", "=", calRecordId);
            filter.and("calpersonid", "in", calPersonIdList);
            helper.deleteByFilter(new QFilter[] {filter});
        }

        // Saves every detail collected: check failures, tax failures, deletion outcomes, or the
        // replacement rows from a failed status update.
        DynamicObject[] allCalDetailArr = new DynamicObject[calDetailList.size()];
        calDetailList.toArray(allCalDetailArr);
        //保存反算明细数据
        helper.save(allCalDetailArr);

        //8、更新计算进度
        TaxPushHelper.updateProgress(calTaskId, calRecordId, successCount, failCount, cancelType, stopOperateKey);
        // Releases the mutex rows for every loaded person, whether they succeeded, failed or were
        // rejected.
        CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
        LOGGER.info("rollBackCal end {}", logCommonInfo);
    }

    /**
     * Returns the persons that may continue: the entries SalaryCalMutexUtils places in
     * existDataList plus those left in personIndexMap after mutex rows are added. Errors are keyed
     * by calculation person id and become CHECK_FAIL detail rows.
     */
    private DynamicObject[] checkAndAddSalaryCalMutex(DynamicObject[] allCalPersonArr,
        Long calTaskId, DynamicObjectCollection calDetailList, Long calRecordId) {
        if (allCalPersonArr == null || allCalPersonArr.length == 0) {
            return new DynamicObject[0];
        }
        //1、判断人员是否重复
        Map<Long, String> errorMap = new HashMap<>(16);
        // Used only to look up the person object for each error key when detail rows are built.
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(allCalPersonArr).stream()
            .collect(Collectors.toMap(obj->obj.getLong("id"), obj->obj));
        //2、重复人员不进行校验和操作
        Map<Long, DynamicObject> personIndexMap = SalaryCalMutexUtils.checkRepeatAndBuildMap(allCalPersonArr, errorMap, CAL_ROLL_BACK_FAILED);

        //3、判断人员是否正在计算
        List<DynamicObject> existDataList = new ArrayList<>(10);
        SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap, CAL_ROLL_BACK_FAILED, calTaskId, existDataList);

        //全部校验失败无需继续
        if (personIndexMap.size() == 0 && existDataList.size() == 0) {
            handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
            return new DynamicObject[0];
        }

        //4、未被排斥的人员添加互斥数据
        SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, CAL_ROLL_BACK_FAILED, calTaskId, existDataList);

        //5、处理结果集中的异常数据
        handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);

        //6、合计筛选后的人员
        existDataList.addAll(personIndexMap.values());
        DynamicObject[] calPersonArr = new DynamicObject[existDataList.size()];
        existDataList.toArray(calPersonArr);
        return calPersonArr;
    }

    /**
     * Adds one failed CHECK_FAIL detail row per error entry. It looks up the person by the entry's
     * calculation person id and uses the entry's value as the message.
     */
    private void handleErrorData(Map<Long, String> errorMap,
        DynamicObjectCollection calDetailList, Long calRecordId, Map<Long, DynamicObject> calPersonMap) {
        if (errorMap.size() == 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            DynamicObject calPerson = calPersonMap.get(entry.getKey());
            calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(), calRecordId,
                    FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
        }
    }

    /**
     * Restores calstatus from a cached map for each loaded person not in successIdSet; only
     * in-memory objects change. For example, record 42 reads region "SWC_CAL_42" and key
     * "RECOVER_CALSTATUS_42", and person 1001 is looked up as "1001".
     */
    private void recoverCalStatus(Map<Long, DynamicObject> calPersonMap,Set<Long> successIdSet,Long calRecordId,List<Long> personIndexIdList){
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s",
                calRecordId));
        Map<String,String> calPersonStatusMap = (Map<String, String>) appCache.get(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s",
                calRecordId), Map.class);
        if (calPersonStatusMap == null){
            LOGGER.info("calPersonStatusMap is null");
            calPersonStatusMap = new HashMap<>(0);
        }

        String calStatus = null;
        for (Map.Entry<Long, DynamicObject> entry: calPersonMap.entrySet()){
            // Added before the success check so that every loaded person's mutex row is released
            // later, not only the restored ones.
            personIndexIdList.add(entry.getValue().getLong("personhrv.personindexid"));
            if (successIdSet.contains(entry.getKey())) {
                continue;
            }
            calStatus = calPersonStatusMap.get(String.valueOf(entry.getKey()));
            // A missing or empty cached status leaves the person as it is, including any status
            // set by the tax step.
            if (SWCStringUtils.isNotEmpty(calStatus)){
                entry.getValue().set("calstatus", calStatus);
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * Deletes calculation data for the given persons inside one required transaction. On success
     * each person gets a success detail row and has its tax and calculation fields reset in
     * memory. On any exception the transaction is marked for rollback and all persons are failed.
     * Empty input returns two empty arrays and touches nothing.
     */
    public RollbackDeleteDataResult deleteRelateDataRollback(DynamicObject[] calPersonArr,
            DynamicObject calTask, Long calRecordId, DynamicObjectCollection calDetailList, String cancelType) {
        RollbackDeleteDataResult result = new RollbackDeleteDataResult();
        if (calPersonArr == null || calPersonArr.length == 0) {
            result.setFailPersons(new DynamicObject[0]);
            result.setSuccessPersons(new DynamicObject[0]);
            return result;
        }
        Long calTaskId = calTask.getLong("id");
        String logCommonInfo = "calRecordId = " + calRecordId;

        List<Long> calPersonIdList = new ArrayList<>(calPersonArr.length);
        List<Long> calResultIdList = new ArrayList<>(calPersonArr.length);
        List<Long> salaryFileIdList = new ArrayList<>(calPersonArr.length);
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject obj : calPersonArr) {
            calPersonIdList.add(obj.getLong("id"));
            calResultIdList.add(obj.getLong("calresultid"));
            salaryFileIdList.add(obj.getLong("salaryfile.id"));
            calPersonMap.put(obj.getLong("id"), obj);
        }

        // 反算成功之后，计算日志生成计算成功的数据
        boolean rollBackSuccessfully = true;
        // 开启事务
        TXHandle txHandle = TX.required();
        try {
            LOGGER.info("{},rollback data db begin", logCommonInfo);
            // 删除核算结果表
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            // Filtering by task as well as result id restricts the delete to this task's rows.
            QFilter filter = new QFilter("id", "in", calResultIdList);
            filter.and("caltask", "=", calTaskId);
            helper.deleteByFilter(filter.toArray());
            // 清除核算数据
            CalOperationHelper.deleteAccData(calPersonIdList, calTask.getDate("exratedate"),
                calTask.getLong("payrollgroupv.exratetable.id"));

            // 删除业务数据关联表
            this.deleteBizDataRel(calTaskId, calPersonIdList);
            // 删除薪酬结果
            QFilter qFilter = new QFilter("caltask", "=", calTaskId);
            // Salary results are matched by task and payroll file rather than by calculation
            // person id.
            qFilter.and("salaryfile", "in", salaryFileIdList);
            SWCDataServiceHelper salaryResultHelper = new SWCDataServiceHelper("hsas_salaryresult");
            salaryResultHelper.deleteByFilter(new QFilter[] {qFilter});
            // 刷新增减员结果表数据
            InsuranceHelper.rollbackInsuranceData(calPersonIdList);
            result.setSuccessPersons(calPersonArr);
            result.setFailPersons(new DynamicObject[0]);
            LOGGER.info("{},rollback data db end", logCommonInfo);
        }
        catch (Exception exception) {
            LOGGER.error("deleteRelateDataRollback error.", exception);
            txHandle.markRollback();
            rollBackSuccessfully = false;
            result.setSuccessPersons(new DynamicObject[0]);
            result.setFailPersons(calPersonArr);
            String commonErrMsg = ResManager.loadKDString(
                "内部处理失败，请联系管理员。", "RollBackCalFilterHelper_0", "swc-hscs-business", new Object[0]);
            // Caps the error text at 900 characters, e.g. a 1200-character message keeps its first
            // 900. A null message is appended as "null" by string concatenation.
            String errMsg = (exception.getMessage() != null && exception.getMessage().length() > 900) ?
                exception.getMessage().substring(0, 900) : exception.getMessage();
            handleExceptionData(calPersonMap, commonErrMsg + errMsg, calDetailList, calRecordId,
                    CAL_ROLL_BACK_FAILED, cancelType);
            LOGGER.error("{}, failed to roll back cal table, acc or biz data.", logCommonInfo);
        }
        finally {
            // The status fields below change only the in-memory objects; rollBackCal persists them
            // in its later batch update.
            txHandle.close();
            if (rollBackSuccessfully) {
                MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
                for (DynamicObject obj : calPersonArr) {
                    // The success row has no message and no failure type and passes "1", where the
                    // failure paths pass "2".
                    calDetailList.add(TaxPushHelper.createCalDetail(type, obj, null, calRecordId, null,
                            "1"));
                    // 更新申报状态
                    obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                    obj.set("pushtime", null);
                    obj.set("pulltime", null);
                    obj.set("calresultid", null);
                    // 更新计算状态
                    obj.set("calstatus", CalStateEnum.UNCAL.getCode());
                    obj.set("modifytime", new Date());
                    obj.set("modifier", RequestContext.get().getCurrUserId());
                }
            }
        }
        //校验数据同步
        ResultCheckService resultCheckService = new ResultCheckService();
        // Runs after the transaction is closed and regardless of outcome, for every person passed
        // in.
        resultCheckService.deleteCheckDataAndReCount(calPersonIdList,null,calTask.getLong("id"));
        return result;
    }

    /**
     * Restricting by task drops any id that belongs to another task, which the caller counts as a
     * failure.
     */
    private DynamicObject[] getCalPersonArr(Long calTaskId, List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("id", "in", calPersonIdList);
        return helper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Sends all persons to the tax service and copies the survivors into rollBackCalPersonList. If
     * the call throws, every person gets a tax-failure row and none are added, so none reach
     * deletion. Persons the response does not mention stay in the map and continue.
     */
    private void rollBackCalPersonFromTax(DynamicObject[] allCalPersonArr, DynamicObject calTaskDy,
        List<DynamicObject> rollBackCalPersonList, DynamicObjectCollection calDetailList, long calRecordId, String cancelType) {
        String logCommonInfo = "rollBackCalPersonFromTax: calRecordId is " + calRecordId;
        LOGGER.info("{}, begin to roll back tax data.", logCommonInfo);
        List<String> calPersonIdList = new ArrayList<>(allCalPersonArr.length);
        final Map<Long, DynamicObject> calPersonMap = new HashMap<>(allCalPersonArr.length);
        for (DynamicObject obj : allCalPersonArr) {
            // Ids go to the tax request as strings and come back as the string "dataKey", which is
            // parsed back to Long.
            calPersonIdList.add(String.valueOf(obj.getLong("id")));
            calPersonMap.put(obj.getLong("id"), obj);
        }
        Map<String, Object> response = null;
        try {
            // 1、调用个税接口，执行反算
            response = this.rollBackTaxData(calTaskDy, calRecordId, calPersonIdList);
        } catch (Exception exception) {
            LOGGER.error("{}, access tax roll back interface failed, error:", logCommonInfo, exception);
            String commonErrMsg = ResManager.loadKDString(
                "内部处理失败，请联系管理员。", "RollBackCalFilterHelper_0", "swc-hscs-business", new Object[0]);
            String errMsg = (exception.getMessage() != null && exception.getMessage().length() > 900) ?
                exception.getMessage().substring(0, 900) : exception.getMessage();
            handleExceptionData(calPersonMap, commonErrMsg + errMsg, calDetailList, calRecordId,
                    TAX_ROLL_BACK_FAILED, cancelType);
            return;
        }
        LOGGER.info("{}, begin to resolve the rolled back data of tax.", logCommonInfo);
        // 2、处理个税返回信息
        this.handleRollBackDataResponseOfTax(calPersonMap, response, calDetailList, calRecordId, cancelType);
        rollBackCalPersonList.addAll(calPersonMap.values());

    }

    /**
     * Builds the cancel request, where each person is a one-entry map {"srcDataKey": id}, and
     * calls cancelCalculate of the IndividualTaxCalService of "sitcs". Both operateKey and
     * preValidateKey are the record id followed by "cancelcal", e.g. 42 gives "42cancelcal". The
     * raw response map is returned and may be null.
     */
    private Map<String, Object> rollBackTaxData(DynamicObject calTaskInfo, Long calRecordId, List<String> calPersonIdList) {
        String logCommonInfo = "rollBackTaxData: calRecordId is " + calRecordId;
        LOGGER.info("{}, begin to invoke IndividualTaxCalService.cancelCalculate", logCommonInfo);

        List<Map<String, String>> dataMap = new ArrayList<>(calPersonIdList.size());

        for (String calPersonIdStr : calPersonIdList) {
            Map<String, String> srcDataMap = new HashMap<>(1);
            srcDataMap.put("srcDataKey", calPersonIdStr);
            dataMap.add(srcDataMap);
        }

        Map<String, Object> rollBackTaxRequest = new HashMap<>(16);
        rollBackTaxRequest.put("srcType", "1");
        rollBackTaxRequest.put("payDate", calTaskInfo.getDate("paydate"));
        rollBackTaxRequest.put("country", String.valueOf(calTaskInfo.getLong("country.id")));
        rollBackTaxRequest.put("currency", calTaskInfo.getLong("payrollgroupv.currency.id"));
        rollBackTaxRequest.put("operateKey", calRecordId + "cancelcal");
        rollBackTaxRequest.put("preValidateKey", calRecordId + "cancelcal");
        rollBackTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        rollBackTaxRequest.put("langeCode", Lang.get().getLangTag());
        rollBackTaxRequest.put("calTaskNumber", calTaskInfo.getString("number"));
        rollBackTaxRequest.put("calTaskName", calTaskInfo.getString("name"));
        rollBackTaxRequest.put("data", dataMap);

        LOGGER.info("{}, rollBackTaxRequest ==> {}.", logCommonInfo, rollBackTaxRequest.toString());

        // 通过mservice调用SIT个税反算接口
        @SuppressWarnings("unchecked")
        Map<String, Object> rollBackTaxResponse = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs",
                "IndividualTaxCalService", "cancelCalculate",
            new Object[] {rollBackTaxRequest});

        LOGGER.info("{}, rollBackTaxResponse => {}.", logCommonInfo, (rollBackTaxResponse != null) ?
                rollBackTaxResponse.toString() : null);
        return rollBackTaxResponse;
    }

    /**
     * Adds a CANCELCAL_FAIL row with status "2" and the same message for every person in the map.
     * calstatus changes only for a calculation failure or a "stopcal" cancel, so a tax failure in
     * a normal cancel keeps the person's current status.
     */
    private void handleExceptionData(Map<Long, DynamicObject> calPersonMap, String msg, DynamicObjectCollection calDetailList,
            Long calRecordId, String cancelFailType, String cancelType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calDetailList.add(TaxPushHelper.createCalDetail(type, entry.getValue(), msg, calRecordId,
                    FailureTypeEnum.CANCELCAL_FAIL.getCode(), "2"));
            // 计算反算失败或终止计算时，需要将计算状态改为"取消核算失败"，个税申报状态不变
            if (CAL_ROLL_BACK_FAILED.equals(cancelFailType) || "stopcal".equals(cancelType)){
                entry.getValue().set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * Applies the tax service's answer to calPersonMap, which leaves holding only the persons
     * allowed to go on to deletion. A null response, a success flag that is not true, or an empty
     * data list fails everyone and clears the map.
     */
    public void handleRollBackDataResponseOfTax(Map<Long, DynamicObject> calPersonMap, Map<String, Object> response,
            DynamicObjectCollection calDetailList, Long calRecordId, String cancelType) {
        // 1、请求个税接口失败
        if (response == null) {
            LOGGER.info("response is null ,calRecordId = {}", calRecordId);
            String msg = ResManager.loadKDString(
                    "个税接口调用失败，请联系管理员。", "RollBackCalFilterHelper_1", "swc-hscs-business", new Object[0]);
            handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            // Clearing the map is what stops the caller from passing any of these persons on.
            calPersonMap.clear();
            return;
        }
        Boolean isSucess = (Boolean) response.get("success");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");
        // 2、接口整体失败或无返回数据时，全部人员按失败处理
        if (isSucess == null || !isSucess || (SWCListUtils.isEmpty(dataList))
        ){
            LOGGER.info("success is null or false ,calRecordId = {}", calRecordId);
            String msg = (String) response.get("message");
            if (SWCStringUtils.isEmpty(msg)) {
                msg = ResManager.loadKDString(
                        "个税接口调用失败，请联系管理员。", "RollBackCalFilterHelper_1", "swc-hscs-business", new Object[0]);
            }
            handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            calPersonMap.clear();
            return;
        }

        // 3、处理数据中的成功与失败信息
        DynamicObject calPerson = null;
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map<String, Object> data : dataList) {
            isSucess = (Boolean) data.get("success");
            // Each item's "dataKey" is the string id sent as "srcDataKey", parsed back to the
            // map's Long key.
            Long calPersonId = Long.valueOf((String) data.get("dataKey"));
            if (isSucess == null || !isSucess) {
                // 处理失败的情况
                calPerson = calPersonMap.remove(calPersonId);
                setCalPersonStatus(calPerson, cancelType);
                calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, (String) data.get("message"),
                        calRecordId, FailureTypeEnum.CANCELCAL_FAIL.getCode(), "2"));
            } else {
                // 处理成功的情况，反算之后的个税申报状态为“未申报”
                calPerson = calPersonMap.get(calPersonId);
                // A successful tax cancel marks the person as not pushed and clears its push time;
                // these values are saved with the later batch update.
                calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                calPerson.set("pushtime", null);
            }
        }
    }

    /**
     * Only a "stopcal" cancel marks a tax-rejected person as cancel-error; otherwise its status is
     * left for recoverCalStatus.
     */
    private void setCalPersonStatus(DynamicObject calPerson, String cancelType) {
        if (!"stopcal".equals(cancelType)) {
            return;
        }
        calPerson.set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
        calPerson.set("modifytime", new Date());
        calPerson.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * Removes this task's business-data link rows for the given persons. It first lowers the use
     * counts of the linked business data: recurring and non-recurring data are split by isrecur,
     * and a null isrecur counts as non-recurring.
     */
    private void deleteBizDataRel(final Long calTaskId, final List<Long> calPersonIdList) {
        LOGGER.info("deleteBizDataRel begin");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection bizDataRelColl =
            helper.queryOriginalCollection("id,bizdataid,isrecur", new QFilter[] {filter});

        if (bizDataRelColl == null || bizDataRelColl.size() == 0) {
            return;
        }
        List<Long> recurBizDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> unRecurBizDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataRelId = new ArrayList<>(bizDataRelColl.size());
        // 循环生成需要删除的数据
        Boolean isRecur = null;
        for (DynamicObject bizDataRel : bizDataRelColl) {
            isRecur = bizDataRel.getBoolean("isrecur");
            if (isRecur != null && isRecur) {
                recurBizDataIdList.add(bizDataRel.getLong("bizdataid"));
            }
            else {
                unRecurBizDataIdList.add(bizDataRel.getLong("bizdataid"));
            }
            calBizDataRelId.add(bizDataRel.getLong("id"));
        }

        // 更新使用次数， 如果是非周期性数据，需要同时更新相应记录的使用次数
        this.updateBizDataUseCount(unRecurBizDataIdList, "hsas_nonrecurbizdata");
        this.updateBizDataUseCount(recurBizDataIdList, "hsas_recurbizdata");
        this.updateBizDataRecordUseCount(unRecurBizDataIdList);

        // 删除业务数据关联表数据
        QFilter delFilter = new QFilter("id", "in", calBizDataRelId);
        helper.deleteByFilter(new QFilter[] {delFilter});
        LOGGER.info("deleteBizDataRel end");
    }

    /**
     * Sets each business-data record's usagecount to the highest usagecount among the
     * non-recurring rows in this batch that point to it. For example, rows with counts 2 and 5
     * under record 7 set it to 5. Rows with a zero record id are skipped, and rows of the same
     * record outside this batch are not considered.
     */
    private void updateBizDataRecordUseCount(List<Long> unRecurBizDataIdList) {
        LOGGER.info("updateBizDataRecordUseCount start");
        if (SWCListUtils.isEmpty(unRecurBizDataIdList)) {
            return;
        }
        // 需要更新的业务数据记录id
        Set<Long> bizDataRecordIdSet = new HashSet<>(16);
        // 业务数据记录id与使用次数
        Map<Long, Integer> cacheRecordIdAndUseCountMap = new HashMap<>(16);
        SWCDataServiceHelper nonDataService = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        QFilter filter = new QFilter("id", "in", unRecurBizDataIdList);
        DynamicObject[] nonBizDataColl =
            nonDataService.query("id, usagecount, bizdatarecord", new QFilter[] {filter});

        for (DynamicObject nonBizDataObj : nonBizDataColl) {
            long bizDataRecordId = nonBizDataObj.getLong("bizdatarecord");
            if (bizDataRecordId != 0) {
                // 收集业务数据记录的id
                bizDataRecordIdSet.add(bizDataRecordId);
                int nonUseCount = nonBizDataObj.getInt("usagecount");
                // 记录取最大的使用次数
                Object recordUseCountObj = cacheRecordIdAndUseCountMap.get(bizDataRecordId);
                if (recordUseCountObj == null) {
                    cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                }
                else {
                    int recordUseCount = (Integer) recordUseCountObj;
                    if (nonUseCount > recordUseCount) {
                        cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                    }
                }
            }
        }

        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        QFilter recordFilter = new QFilter("id", "in", bizDataRecordIdSet);
        DynamicObject[] bizDataRecordArray =
            bizDataRecordHelper.query("id,usagecount", new QFilter[] {recordFilter});
        // Records whose id is not in the collected map keep their count; the update is skipped
        // when the query returns nothing.
        if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
            for (DynamicObject bizDataRecordObj : bizDataRecordArray) {
                long recordId = bizDataRecordObj.getLong("id");
                Integer useCount = cacheRecordIdAndUseCountMap.get(recordId);
                if (useCount != null) {
                    bizDataRecordObj.set("usagecount", useCount);
                }
            }
        }

        if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
            bizDataRecordHelper.update(bizDataRecordArray);
        }
        LOGGER.info("updateBizDataRecordUseCount end");
    }

    /**
     * Lowers each row's usagecount by one but never below zero, e.g. 1 becomes 0 and 0 stays 0.
     * Every fetched row is written back, changed or not.
     */
    private void updateBizDataUseCount(final List<Long> bizDataIdList, final String entryName) {
        if (SWCListUtils.isEmpty(bizDataIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entryName);
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        DynamicObject[] bizDataColl = helper.query("id, usagecount", new QFilter[] {filter});

        int usageCount;
        for (DynamicObject bizData : bizDataColl) {
            usageCount = bizData.getInt("usagecount");
            if (usageCount > 0) {
                bizData.set("usagecount", usageCount - 1);
            }
        }
        helper.update(bizDataColl);
    }

    /**
     * Outcome of deleteRelateDataRollback. Both arrays are always set, and one of them is empty,
     * because the transaction succeeds or fails for all persons at once.
     */
    public static class RollbackDeleteDataResult {
        DynamicObject[] successPersons;
        DynamicObject[] failPersons;

        public DynamicObject[] getSuccessPersons() {
            return successPersons;
        }

        public void setSuccessPersons(final DynamicObject[] successPersons) {
            this.successPersons = successPersons;
        }

        public DynamicObject[] getFailPersons() {
            return failPersons;
        }

        public void setFailPersons(final DynamicObject[] failPersons) {
            this.failPersons = failPersons;
        }
    }
}
