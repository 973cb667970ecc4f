/*
 * Saves one batch of payroll calculation results that were staged as JSON in an application cache,
 * writing person states, details, item values, account data, insurance links and messages.
 * saveCalResultData drops persons already saved elsewhere, indexes the results per person with
 * translateResultToMap, then passes chunks to batchDealCalResult, and each chunk is written in its
 * own new transaction. Per-chunk counters, running totals, the tax-push id list and the
 * exchange-rate cache are shared instance state, so one instance serves one save run. Afterwards
 * it logs the operation, updates batch and progress, clears the cache, starts tax push or
 * after-tax work and fires the extension hook.
 */
package kd.swc.hscs.business.cal.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtService;
import kd.sdk.swc.hscs.common.events.AfterSalaryCalEvent;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.helper.CalTableOperationHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.CalResultCheckTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalMessage;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * 维护批次执行结果
 *
 */

public class FormulaCalRecord {

    private final static Log logger = LogFactory.getLog(FormulaCalRecord.class);

    private Long taskId;
    private Long recordId;
    private Long batchId;
    private Date startDate;
    /**
     * successCount and failCount hold the current chunk only: batchDealCalResult resets them to
     * zero, setCalState can move a success into failures, and the catch path overwrites them with
     * the whole chunk as failed before they are added into the sum fields.
     */
    private int successCount;
    private int failCount;
    /**
     * sumSuccessCount and sumFailCount accumulate across all chunks of one save run; they feed the
     * operation record, the save-progress update and, for preTaxCal, the count reported to the
     * tax-push progress.
     */
    private int sumSuccessCount;
    private int sumFailCount;
    private String traceId;
    /**
     * Ids of persons whose chunk saved successfully; filled in each chunk's finally block and read
     * only after every chunk has run, to push to the tax engine or start after-tax calculation.
     */
    private List<Long> pushTaxCalPersonIdList;
    /**
     * Exchange-rate lookups keyed "targetCurrencyId@sourceCurrencyId", kept for the life of the
     * instance so a rate once found is not fetched again during this run.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;
    /**
     * The six maps below are built by translateResultToMap from the deserialized batch and are
     * null until then; all but accInfoMap are keyed by calc-person id, accInfoMap by account id,
     * and clearResultDataMap empties them after the last chunk.
     */
    private Map<Long, CalRecordVO> calRecordMap;
    private Map<Long, List<CalResultVO>> calResultMap;
    private Map<Long, List<CalResultItem>> calResultItemMap;
    private Map<Long, List<AccDetailsVO>> accDetailsMap;
    private Map<Long, List<CalMessage>> calMessageMap;
    private Map<Long, AccInfo> accInfoMap;

    /**
     * Counters start at zero and the tax-push list and rate cache are created empty; the result
     * maps are left for translateResultToMap, so the save run must build them before any chunk is
     * processed.
     */
    public FormulaCalRecord(Long taskId, Long recordId, Long batchId, Date startDate, String traceId) {
        this.taskId = taskId;
        this.recordId = recordId;
        this.batchId = batchId;
        this.startDate = startDate;
        this.successCount = 0;
        this.failCount = 0;
        this.sumFailCount = 0;
        this.sumSuccessCount = 0;
        this.traceId = traceId;
        this.pushTaxCalPersonIdList = new ArrayList<>();
        this.exrateCacheMap = new HashMap<>();
    }

    //批量保存
    public void saveCalResultData(String cacheKey, String calType, boolean resultCheck, List<Long> calPersonIdList) {
        //查询计算结果
        logger.info("saveCalResultData begin,calBatchId={},traceId={},time={},calPersonIdList size={},calType = {}", batchId, traceId, System.currentTimeMillis(), calPersonIdList.size(), calType);
        // Staged results are read from the cache named by cacheKey under the entry
        // "result_cache_key"; the entry is removed on termination, when no person is left to save,
        // and after all chunks are written.
        ISWCAppCache resultCache = SWCAppCache.get(cacheKey);
        // Checked before any query so a terminated record leaves the database untouched and only
        // discards the staged results.
        if (CalUtils.isTerminationCal(this.recordId)) {
            resultCache.remove("result_cache_key");
            return;// 业务处理校验 点了终止直接返回
        }
        // Only persons of this task that still pass the calType filter come back, so the array can
        // be shorter than the id list; with 500 ids and 480 rows returned, the log below reports
        // 20 as repeated.
        DynamicObject[] calPersonArray = this.getCalPersonList(calPersonIdList, calType);
        logger.info("calBatchId={},total size is {},can deal data size is {},repeat data size is {}", batchId, calPersonIdList.size(), calPersonArray.length, calPersonIdList.size() - calPersonArray.length);
        // With no eligible person left there is nothing to save, so the staged results are
        // discarded without touching any state.
        if (calPersonArray.length == 0) {
            resultCache.remove("result_cache_key");
            return;// 说明此次任务被其他任务重复保存了
        }
        // An empty value means the staged results are gone; handleNotFoundCalResult then fails
        // every selected person and writes its own progress and operation record, which is why
        // this path returns before the chunk logic.
        String batchResultJson = (String) resultCache.get("result_cache_key", String.class);
        if (SWCStringUtils.isEmpty(batchResultJson)) {
            logger.info("Get calResult is null from redis,traceId={},batchId={}", traceId, this.batchId);
            handleNotFoundCalResult(calPersonArray, calType);
            return;
        }
        BatchCalResultParamVO batchResult = SerializationUtils.fromJsonString(batchResultJson, BatchCalResultParamVO.class);

        // The task row is read once and passed to every chunk; its fields cover the tax switch,
        // currency precision, exchange-rate table and date, payroll scene and group, and task type
        // used by later steps.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("periodcategory," +
                "taxitemschemev.id," +
                "number," +
                "exratedate," +
                "payrollgroupv.exratetable.id," +
                "payrollgroup.id," +
                "calrule.id," +
                "periodtype.id," +
                "periodtype.calfrequency," +
                "period.id," +
                "startdate," +
                "enddate," +
                "calrulev.id," +
                "payrollgroupv.currency.amtprecision," +
                "payrollgroupv.currency.id," +
                "country.id," +
                "payrollscene.id," +
                "tasktype," +
                "calrulev.opentaxcal", taskId);
        // By default the whole array is one chunk; only results with more than 100 items are split
        // into chunks of 250, which limits the rows written per transaction. Example: 600 persons
        // and 120 items give chunks of 250, 250 and 100, while 80 items give one chunk of 600. The
        // array is non-empty here, so the size is never zero.
        int splitCount = calPersonArray.length;
        if (batchResult.getItemCount() > 100) {
            splitCount = 250; // 计算项大于100 按250条记录处理
        }
        // 分批处理
        translateResultToMap(batchResult);
        //获取计算任务启用个税引擎
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(task);
        // The per-person maps must already exist at this point, so translateResultToMap has to run
        // before this loop.
        List<List<DynamicObject>> splitCalPersonList = SWCListUtils.split(Arrays.asList(calPersonArray), splitCount);
        // Each chunk commits in its own new transaction, so a save failure rolls back only that
        // chunk; its counts still add into the running totals.
        for (List<DynamicObject> tempCalPersonList : splitCalPersonList) {
            this.batchDealCalResult(batchResult, tempCalPersonList, task, calType, resultCheck, openTaxCal);
        }

        // Failures in writing the operation record or the batch status are only logged, so the
        // progress update and cache cleanup below still run.
        try {
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, sumSuccessCount, sumFailCount);
            CalUtils.addCalOperation(this.recordId, this.batchId, OperationTypeEnum.SAVE.getCode(), this.startDate, operationVO);
            updateCalBatch("2");
        } catch (Exception ex) {
            logger.error(ex);
        }
        // A termination raised while chunks were saving stops here, before progress, tax push and
        // the extension event; chunks already committed stay saved.
        if (CalUtils.isTerminationCal(this.recordId)) {
            resultCache.remove("result_cache_key");
            return; // 业务处理校验 点了终止直接返回
        }
        // 更新批次结果进度并触发个税推送
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        // Progress is advanced with this run's totals; when it reports the whole record finished,
        // the shared calculation cache for the record is released.
        boolean isFinish = CalUtils.updateSaveProcess(sumSuccessCount, sumFailCount, 0, calProgressAppCache, calType, taskId, recordId);
        if (isFinish) {
            // 释放计算缓存资源
            CalUtils.releaseCalCacheData(recordId);
        }
        //清空中间计算结果
        resultCache.remove("result_cache_key");
        // 释放本地内存资源
        clearResultDataMap();
        //插入数据完成后事务执行完成后走这里逻辑
        if (SWCStringUtils.equals(calType, "preTaxCal") && pushTaxCalPersonIdList.size() > 0) {
            // 如果启用个税引擎 先把薪酬计算结果推送到个税引擎
            if (openTaxCal) {
                // The push runs asynchronously on a pool thread; in the other branch after-tax
                // calculation is started directly for the same successful ids.
                this.autoPushDataToTax(resultCheck);
            } else {
                CalOperationHelper.autoCalAfterTax(pushTaxCalPersonIdList, this.taskId, this.recordId, this.batchId, resultCheck);
            }
        }
        // Both pre-tax types report to the push-progress counter so tax-side resources can be
        // released once the whole record is accounted for.
        if (SWCStringUtils.equals(calType, "preTaxCal") || SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
            invokeTaxReleaseOpResource(calType, String.valueOf(recordId), calPersonArray.length, calProgressAppCache, String.valueOf(task.getLong("country.id")));
        }
        // The event carries the original id list passed in, including ids filtered out as already
        // saved, along with whether progress reported completion.
        AfterSalaryCalEvent event = new AfterSalaryCalEvent(this.taskId, this.recordId, this.batchId, calType, calPersonIdList, isFinish, this.traceId);
        invokeAfterSalaryCal(event);
        logger.info("saveCalResultData end,calBatchId={},traceId={},time={},calType = {}", batchId, traceId, System.currentTimeMillis(), calType);
    }


    /**
     * Converts the batch lists into per-person lookups so each chunk can pick its persons' data
     * without scanning the full lists; record ids arrive as strings and are parsed with
     * Long.valueOf.
     */
    private void translateResultToMap(BatchCalResultParamVO batchResult) {

        // Collectors.toMap without a merge function throws IllegalStateException on a repeated
        // key, so the record list must hold one record per person.
        this.calRecordMap = batchResult.getCalRecordList().stream().collect(Collectors.toMap((obj) -> Long.valueOf(obj.getCalPersonId()), (obj) -> obj));
        this.calResultMap = batchResult.getCalResultList().stream().collect(Collectors.groupingBy(CalResultItem::getCalPersonId));
        this.calResultItemMap = batchResult.getCalResultItemList().stream().collect(Collectors.groupingBy(CalResultItem::getCalPersonId));
        this.accDetailsMap = batchResult.getAccDetailsList().stream().collect(Collectors.groupingBy(AccDetailsVO::getCalPersonId));
        // Account infos are shared across persons, so a repeated account id keeps the first entry.
        this.accInfoMap = batchResult.getAccInfoList().stream().collect(Collectors.toMap((obj) -> obj.getId(), (obj) -> obj, (key1 , key2)-> key1));
        this.calMessageMap = batchResult.getCalMessageList().stream().collect(Collectors.groupingBy(CalMessage::getCalPersonId));
    }

    /**
     * Runs after the last chunk so the staged batch is no longer held by this instance; it
     * requires translateResultToMap to have run.
     */
    private void clearResultDataMap() {
        this.calRecordMap.clear();
        this.calResultMap.clear();
        this.calResultItemMap.clear();
        this.accDetailsMap.clear();
        this.accInfoMap.clear();
        this.calMessageMap.clear();
    }

    /**
     * The proxy wraps the default SalaryCalExtService for the named extension point, and
     * callReplaceIfPresent runs afterSalaryCal through it; the lambda returns null because the
     * hook yields no value.
     */
    private void invokeAfterSalaryCal(AfterSalaryCalEvent event) {
        ISalaryCalExtService iSalaryCalExtService = new SalaryCalExtService();
        HRPluginProxy<ISalaryCalExtService> hrPluginProxy =
                HRPlugInProxyFactory.create(iSalaryCalExtService, ISalaryCalExtService.class,
                        "kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtService#afterSalaryCal", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.afterSalaryCal(event);
            return null;
        });
    }

    /**
     * Adds to the tax-push progress the persons this save contributes without a push from here.
     * For preTaxCal that is the failed total, since successful persons are queued for the push;
     * for onlyPreTaxCal it is every selected person. Example: 100 persons with 7 failures add 7 in
     * preTaxCal and 100 in onlyPreTaxCal.
     */
    private void invokeTaxReleaseOpResource(String calType, String preValidateKey, int count, ISWCAppCache calProgressAppCache, String countryId) {
        int pushedCount = 0;
        if (SWCStringUtils.equals(calType, "preTaxCal")) {
            pushedCount = this.sumFailCount;
        } else if (SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
            pushedCount = count;
        }
        //更新推送个税引擎的执行进度信息
        boolean isFinish = FormulaCacheUtils.updatePushDataToTaxCount(calProgressAppCache, 0, pushedCount, this.recordId);
        // When the counter reports completion, tax resources are released with the record id as
        // key and the task's country id.
        if (isFinish) {
            CalOperationHelper.invokeTaxReleaseOpResource(preValidateKey, countryId);
        }
    }

    // 异步推送个税
    private void autoPushDataToTax(boolean reCalcResultCheck) {
        logger.info("autoPushDataToTax start,calBatchId={},traceId={}", batchId, traceId);
        // RequestContext is thread-bound, so it is captured here and copied into the pool thread
        // before the push service runs.
        RequestContext ctx = RequestContext.get();
        // The task runs on the named pool after this method returns, and the lambda hands the
        // instance's own list to pushTax.
        ThreadPools.executeOnce("AUTOPUSHDATA_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            logger.info("push data,traceId={}", traceId);
            TaxDataPushService pushService = new TaxDataPushService(this.taskId, this.recordId, this.batchId);
            pushService.pushTax(this.pushTaxCalPersonIdList, reCalcResultCheck);
        });
        logger.info("autoPushDataToTax end,calBatchId={},traceId={}", batchId, traceId);
    }

    // 批次结果收集
    private void batchDealCalResult(BatchCalResultParamVO batchResult, List<DynamicObject> calPersonDataList, DynamicObject task, String calType, boolean resultCheck, boolean openTaxCal) {
        // Processes one chunk: sorts persons into success and failure by their record status,
        // gathers their results, account and insurance data and messages, writes everything in one
        // new transaction, then records details, counts and lock releases in finally. Asynchronous
        // salary-result save and result checking follow only if no termination was raised.
        logger.info("batchDealCalResult begin,calBatchId={},traceId={},time={}", batchId, traceId, System.currentTimeMillis());
        // Resetting keeps each chunk's finally block from adding earlier chunks' counts into the
        // totals a second time.
        this.successCount = 0;
        this.failCount = 0;
        List<Long> calPersonIdList = new ArrayList<Long>(calPersonDataList.size());
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(calPersonDataList.size());
        for (DynamicObject calPerson : calPersonDataList) {
            calPersonMap.put(calPerson.getLong("id"), calPerson);
            calPersonIdList.add(calPerson.getLong("id"));
        }
        List<CalRecordVO> calDetailList = new ArrayList<>(calPersonIdList.size());
        List<CalResultVO> calResultList = new ArrayList<>(10);
        List<CalResultItem> calResultItemList = new ArrayList<>(10);
        Map<String, String> updateCalPersonStateMap = new HashMap<>(16);

        // The array shares the DynamicObject instances held in calPersonMap, so setCalState and
        // updateCalPersonCalStatus change the very objects that are then written.
        DynamicObject[] updateCalPersonData = new DynamicObject[calPersonDataList.size()];
        calPersonDataList.toArray(updateCalPersonData);

        CalRecordVO tempCalRecord = null;
        List<CalResultVO> tempResultList = null;
        List<CalResultItem> tempCalResultItemList = null;
        Map<Long, DynamicObject> successCalMap = new HashMap<>(calPersonIdList.size());
        Map<Long, DynamicObject> failureCaMap = new HashMap<>(calPersonIdList.size());

        //算账处理
        List<AccDetailsVO> tempAccDetailsList = null;
        List<Long> sucessCalIdList = new ArrayList<Long>(10);
        List<Long> failureCalIdList = new ArrayList<Long>(10);
        List<AccDetailsVO> accDetailsList = new ArrayList<>(10);
        // A person with no calculation record is skipped entirely: it adds to neither counter and
        // gets no state entry or detail.
        for (Long calPersonId : calPersonIdList) {
            DynamicObject calPerson = calPersonMap.get(calPersonId);
            if (calPerson == null) {
                continue;
            }
            tempCalRecord = calRecordMap.get(calPersonId);
            if (null == tempCalRecord) {
                continue;
            }
            // Only the success status counts as success; any other status is treated as failure.
            if (SWCStringUtils.equals(tempCalRecord.getCalStatus(), CalStatusEnum.SUCCESS.getCode())) {
                successCount++;
                sucessCalIdList.add(calPersonId);
                successCalMap.put(calPersonId, calPerson);
                // The map key is the id as a string because saveCalDetail looks states up by the
                // record's string person id.
                updateCalPersonStateMap.put(calPersonId.toString(), CalOperationHelper.getSuccessCalStateByCalType(calType, openTaxCal));
            } else {
                failCount++;
                failureCalIdList.add(calPersonId);
                failureCaMap.put(calPersonId, calPerson);
                updateCalPersonStateMap.put(calPersonId.toString(), CalOperationHelper.getFailCalStateByCalType(calType));
            }
            // Details, results, account details and item values are gathered for every person with
            // a record, whether it succeeded or failed.
            calDetailList.add(tempCalRecord);
            tempResultList = calResultMap.get(calPersonId);
            if (!SWCListUtils.isEmpty(tempResultList)) {
                calResultList.addAll(tempResultList);
            }

            //算账处理
            tempAccDetailsList = accDetailsMap.get(calPersonId);
            if (!SWCListUtils.isEmpty(tempAccDetailsList)) {
                accDetailsList.addAll(tempAccDetailsList);
            }
            tempCalResultItemList = calResultItemMap.get(calPersonId);
            if (!SWCListUtils.isEmpty(tempCalResultItemList)) {
                calResultItemList.addAll(tempCalResultItemList);
            }

        }

        //算账处理
        DynamicObjectCollection accResultList = new DynamicObjectCollection();
        logger.info("handleAccData begin,calBatchId = {}", batchId);
        // handleAccData returns the new account-detail rows and, as a side effect, fills
        // accResultList with the account results whose values it changed.
        DynamicObjectCollection accDetailObjList = handleAccData(accDetailsList, accResultList, sucessCalIdList, task, calType, accInfoMap);
        logger.info("handleAccData end,calBatchId = {}", batchId);

        //Result模型添加
        calResultList.forEach((obj) -> {
            // Salary results are tagged as salary items and merged into the item list so one save
            // call stores both; calResultList itself is kept for the asynchronous salary-result
            // save.
            obj.setItemEnum(CalResultItemEnum.SALARYITEM);
        });
        calResultItemList.addAll(calResultList);

        SWCDataServiceHelper insuranceDataHelper = new SWCDataServiceHelper("hsas_insurancedata");
        // Insurance rows are loaded and modified here but saved only inside the transaction below.
        DynamicObject[] insuranceDatas = getUpdateInsuranceDateArr(calPersonMap, insuranceDataHelper, batchResult);

        //处理计算校验错误提示数据
        DynamicObjectCollection calMessageList = handleCalMessage(successCalMap, calMessageMap);

        // 更新数据库前点终止直接返回
        if (CalUtils.isTerminationCal(this.recordId)) {
            // Terminating here skips the transaction and the finally block, so this chunk adds
            // nothing to the totals and releases no locks.
            return;
        }

        // calStatus, failMsg and failTye stay null on success, so saveCalDetail then writes each
        // record's own status.
        boolean isSaveSuccess = true;
        // requiresNew gives the chunk its own transaction, independent of any transaction the
        // caller holds.
        TXHandle txHandle = TX.requiresNew();
        String calStatus = null;
        String failMsg = null;
        String failTye = null;
        try {
            logger.info("operate db begin,calBatchId={},traceId={},time={}", batchId, traceId, System.currentTimeMillis());
            // 保存计算项数据
            Map<Long, Long> calPersonMapCalTable = saveFormulaItemValueData(calResultItemList, calDetailList, successCalMap, failureCaMap, calType, sucessCalIdList, task);
            //更新相关联的数据状态等
            setCalState(updateCalPersonData, updateCalPersonStateMap, calPersonMapCalTable, calType);
            // Person rows are written after setCalState so they carry the final state, result id
            // and, except in afterTaxCal, the unpushed tax state.
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            calPersonHelper.update(updateCalPersonData);

            //处理业务数据相关数据
            if (failureCalIdList.size() > 0) {
                // Failed persons give back their business-data links and usage counts within the
                // same transaction.
                updateBizDataRelAndUsageCount(failureCalIdList, calType, batchResult);
            }
            //算账处理
            SWCDataServiceHelper accDetailsHelper = new SWCDataServiceHelper("hsas_accdetails");
            // Earlier account details of successful persons under this task are deleted first so
            // re-saving does not leave duplicate rows; in afterTaxCal the older rows that
            // handleAccData already read are re-created by dealCalPreAccDetailData.
            if (sucessCalIdList.size() > 0) {
                QFilter accDeleteFilter = new QFilter("calpersonid", "in", sucessCalIdList);
                accDeleteFilter.and("caltask", "=", this.taskId);
                accDetailsHelper.deleteByFilter(new QFilter[]{accDeleteFilter});
            }
            if (accDetailObjList.size() > 0) {
                accDetailsHelper.save(accDetailObjList);
            }
            // accResultList can hold the same account result more than once when several details
            // touch it; all entries are passed to save.
            if (accResultList.size() > 0) {
                SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
                accResultHelper.save(accResultList);
            }
            if (insuranceDatas != null && insuranceDatas.length > 0) {
                insuranceDataHelper.save(insuranceDatas);
            }
            if (calMessageList.size() > 0) {
                SWCDataServiceHelper messageHelper = new SWCDataServiceHelper("hsas_calmessage");
                messageHelper.save(calMessageList);
            }

            // 薪酬结果检测 - 处理检测数据
            logger.info("begin delete checkData");
            // Runs inside the transaction, so it is rolled back together with the chunk.
            this.delCheckNotPromptData(this.taskId);
            // 点了终止 直接回滚事务
            if (CalUtils.isTerminationCal(this.recordId)) {
                // Marking rollback before return undoes the chunk's writes, but finally still
                // runs: it closes the handle, writes details through the success branch, adds the
                // counts and releases locks.
                txHandle.markRollback();
                return;
            }
            logger.info("end delete checkData");
        } catch (Exception ex) {
            //捕获异常 算结果置为失败
            logger.error("save cal result error,recordId={}", this.recordId);
            logger.error("save cal result error", ex);
            isSaveSuccess = false;
            this.successCount = 0;
            this.failCount = calPersonIdList.size();
            txHandle.markRollback();
            calStatus = "2";
            failMsg = ResManager.loadKDString("保存失败，请联系管理员处理", "FormulaCalRecord_0", "swc-hscs-business", new Object[0]);
            failTye = FailureTypeEnum.SAVE_FAIL.getCode();
            sucessCalIdList.clear();
        } finally {
            // Closing commits the chunk unless rollback was marked; everything after this runs
            // outside the chunk's transaction.
            txHandle.close();
            // On failure, persons are set to the failed state, their calc-table entries are
            // cleared, details get status "2" with the save-failure type and message, and business
            // data is released for all persons in the chunk, not only the original failures.
            if (!isSaveSuccess) {
                //保存数据有一条或者多条失败，回滚整个事务,全部置为计算失败
                updateCalPersonStateMap = this.updateCalPersonCalStatus(updateCalPersonData, calType);
                //清除计算表明细数据
                this.cleanCalTableData(calPersonIdList, calType);
                this.saveCalDetail(calDetailList, calStatus, failTye, failMsg, updateCalPersonStateMap, calType, calPersonIdList);
                //回滚到计算失败的业务数据
                this.updateBizDataRelAndUsageCount(calPersonIdList, calType, batchResult);
                logger.info("end Rollback bizdata by allCalPersonSet !");
            } else {
                // On success calStatus is null, so each detail takes its record's own status; in
                // preTaxCal records with status "1" are skipped by saveCalDetail.
                this.saveCalDetail(calDetailList, calStatus, null, null, updateCalPersonStateMap, calType, calPersonIdList);
            }
            // Totals grow here for both outcomes, including the termination return inside the try.
            this.sumSuccessCount += successCount;
            this.sumFailCount += failCount;
            this.pushTaxCalPersonIdList.addAll(sucessCalIdList);
            // 批量删除员工薪酬计算锁
            List<Long> personIndexIdList = getPersonIndexIdList(calType, sucessCalIdList, calPersonMap);
            // In preTaxCal the locks of successful persons are kept and the rest released; other
            // types release every lock in the chunk.
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, taskId);
        }
        logger.info("operate db end,calBatchId={},traceId={},time={}", batchId, traceId, System.currentTimeMillis());

        // 更新数据库前点终止直接返回
        if (CalUtils.isTerminationCal(this.recordId)) {
            // After termination the committed chunk is left as is, but the salary-result save and
            // result checks are skipped.
            return;
        }
        // 保存薪酬结果数据
        asynSaveSalaryResult(calPersonIdList, calResultList, task);
        // Result checks run after the commit, and their errors are only logged so they cannot undo
        // a saved chunk.
        if (resultCheck) {
            logger.info("beginResultCheck,calType:{},batchId={}", calType, this.batchId);
            try {
                // 删除本次计算结果所属计算对象检测履历数据
                this.asynDeleteResultCheckData(calPersonIdList, calType, task);
                //执行薪酬结果检测
                doResultCheck(task, calType, calPersonMap, calPersonIdList);
            } catch (Exception exception) {
                logger.error("doResultCheck_error", exception);
            }
            logger.info("endResultCheck,calType:{},batchId={}", calType, this.batchId);
        }
        logger.info("batchDealCalResult end,calBatchId={},traceId={},time={}", batchId, traceId, System.currentTimeMillis());
    }

    /**
     * Builds message rows only for successful persons; with no messages or no successes it returns
     * an empty collection, which the caller's size check then skips.
     */
    private DynamicObjectCollection handleCalMessage(Map<Long, DynamicObject> successCalMap, Map<Long, List<CalMessage>> calMessageMap) {
        if (calMessageMap == null || calMessageMap.size() == 0 || successCalMap.size() == 0) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection calMessageList = new DynamicObjectCollection();
        DynamicObject calPerson = null;
        List<CalMessage> tempList = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calmessage");
        DynamicObject calMessageObj = null;
        for (Map.Entry<Long, DynamicObject> entry : successCalMap.entrySet()) {
            calPerson = entry.getValue();
            tempList = calMessageMap.get(entry.getKey());
            if (SWCListUtils.isEmpty(tempList)) {
                continue;
            }
            // The index restarts at 1 for each person and numbers that person's messages in list
            // order, so three messages get 1, 2 and 3.
            int index = 1;
            for (CalMessage message : tempList) {
                calMessageObj = (DynamicObject) type.createInstance();
                calMessageObj.set("caltask", this.taskId);
                calMessageObj.set("record", this.recordId);
                calMessageObj.set("calpersonid", entry.getKey());
                calMessageObj.set("formula", message.getFormulaId());
                calMessageObj.set("message", message.getMessage());
                calMessageObj.set("salaryfile", calPerson.getLong("salaryfile.id"));
                calMessageObj.set("level", "1");
                calMessageObj.set("index", index);
                calMessageObj.set("creator", RequestContext.get().getCurrUserId());
                calMessageObj.set("createtime", new Date());
                calMessageObj.set("modifier", RequestContext.get().getCurrUserId());
                calMessageObj.set("modifytime", new Date());
                calMessageList.add(calMessageObj);
                index = index + 1;
            }
        }
        return calMessageList;
    }

    /**
     * 获取提交锁键值
     *
     * @param calType
     * @param sucessCalIdList
     * @param calPersonMap
     */
    private List<Long> getPersonIndexIdList(String calType, List<Long> sucessCalIdList, Map<Long, DynamicObject> calPersonMap) {
        // Outside preTaxCal the success list is replaced by an empty one, so every person in the
        // chunk is released. Example: a preTaxCal chunk of four persons with three successes
        // returns one person-index id; the same chunk in afterTaxCal returns four.
        if (!"preTaxCal".equals(calType)) {
            // 非前算的情况下，全部释放
            sucessCalIdList = new ArrayList<>(0);
        }
        List<Long> personIndexIdList = new ArrayList<>(calPersonMap.size());

        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            if (sucessCalIdList.contains(entry.getKey())) {
                continue;
            }
            personIndexIdList.add(entry.getValue().getLong("personhrv.personindexid"));
        }
        return personIndexIdList;
    }

    /**
     * 薪酬结果检测
     *
     * @param task
     * @param calType
     * @param calPersonMap
     * @param calPersonIdList
     */
    private void doResultCheck(DynamicObject task, String calType, Map<Long, DynamicObject> calPersonMap, List<Long> calPersonIdList) {
        // 增员计算的情况下，不需要进行薪酬结果检测
        String taskType = task.getString("tasktype");
        // Tasks of type "1" return before any query is made.
        if (SWCStringUtils.equals("1", taskType)) {
            logger.info("task_type_add no need result check");
            return;
        }

        // 获取算薪场景+算薪组检测方案
        long payRollScene = task.getLong("payrollscene.id");
        long payRollGroupId = task.getLong("payrollgroup.id");
        // Only an enabled scheme matching both the task's payroll scene and payroll group applies;
        // without one no check is run.
        DynamicObject checkSchemeObj = this.assembleCheckScheme(payRollScene, payRollGroupId);
        if (checkSchemeObj == null) {
            logger.info("checkSchemeObj is null");
            return;
        }
        // 获取需要检测的薪资、业务项
        List<Long> bizItemList = new ArrayList<>(10);
        Map<String, List<Long>> calItemMap = assembleCalItemIdList(checkSchemeObj, bizItemList);
        // An empty salary-item map is only logged; business items from the same scheme can still
        // be checked.
        if (calItemMap.size() == 0) {
            logger.info("calItemMap is empty");
        }
        logger.info("calItemMap:{}", calItemMap.toString());

        // 获取本次薪资、业务项结果
        List<Map<String, Object>> bizResultList = new ArrayList<>(10);
        List<CalResultVO> calResultDataList = new ArrayList<>(10);
        this.assembleCalResultDataList(calItemMap, calPersonIdList, calType, bizItemList, bizResultList, calResultDataList);
        if (SWCListUtils.isEmpty(calResultDataList) && SWCListUtils.isEmpty(bizResultList)) {
            logger.info("calResultDataList and tempResultList is empty");
            return;
        }

        // 异步处理检测结果数据
        CalResultCheckTask resultCheckTask = new CalResultCheckTask(calResultDataList, task, calPersonMap, bizResultList, RequestContext.get(), checkSchemeObj);
        SWCThreadPoolFactory.getAftercalAsyncThreadpool().submit(resultCheckTask);
        logger.info("asynSaveResultCheckData end,traceId={},time={}", traceId, System.currentTimeMillis());
    }

    /**
     * 查询计算结果
     *
     * @param calItemMap
     * @param calPersonIdList
     * @param calType
     * @param bizItemList
     * @param bizResultList
     * @param resultDataList
     */
    private void assembleCalResultDataList(Map<String, List<Long>> calItemMap, List<Long> calPersonIdList, String calType, List<Long> bizItemList, List<Map<String, Object>> bizResultList, List<CalResultVO> resultDataList) {
        // 获取计算结果ID及其关联的计算人员ID
        Map<Long, Long> calResultPersonMap = assembleCalResultPersonMap(calPersonIdList);
        // Without any stored result id nothing can be looked up, so both output lists stay empty.
        if (calResultPersonMap.size() == 0) {
            return;
        }
        List<Long> itemIdList = new ArrayList<>(10);
        // Only salary items of calculation blocks "0" and "1" are checked; items grouped under any
        // other block are left out.
        if (!SWCListUtils.isEmpty(calItemMap.get("0"))) {
            itemIdList.addAll(calItemMap.get("0"));
        }
        if (!SWCListUtils.isEmpty(calItemMap.get("1"))) {
            itemIdList.addAll(calItemMap.get("1"));
        }
        this.assembleCalResultData(resultDataList, itemIdList, calResultPersonMap, bizItemList, bizResultList);
    }

    /**
     * 组装计算结果
     *
     * @param resultDataList
     * @param itemIdList
     * @param calResultPersonMap
     * @param bizItemList
     * @param bizResultList
     */
    private void assembleCalResultData(List<CalResultVO> resultDataList, List<Long> itemIdList, Map<Long, Long> calResultPersonMap,
                                       List<Long> bizItemList, List<Map<String, Object>> bizResultList) {
        List<Long> resultIdList = new ArrayList<>(calResultPersonMap.keySet());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", resultIdList);
        // The calc tables are read by result id, and each row's calpersonid tags every value
        // gathered from it.
        DynamicObject[] caltableObjs = helper.query("id,calpersonid,hsas_caltableentry,hsas_caltableentry.salaryitem,hsas_caltableentry.slprorationindex,hsas_caltableentry.calamountvalue,hsas_calbsentry,hsas_calbsentry.bizitem,hsas_calbsentry.bscalamountvalue",
                new QFilter[]{filter});
        if (caltableObjs == null || caltableObjs.length == 0) {
            return;
        }
        for (DynamicObject caltable : caltableObjs) {
            long calPersonId = caltable.getLong("calpersonid");
            DynamicObjectCollection caltableentry = caltable.getDynamicObjectCollection("hsas_caltableentry");
            DynamicObjectCollection calbsentry = caltable.getDynamicObjectCollection("hsas_calbsentry");

            // 薪资项结果组装
            if (!SWCListUtils.isEmpty(caltableentry) && !SWCListUtils.isEmpty(itemIdList)) {
                for (DynamicObject tableEntry : caltableentry) {
                    long salaryItemId = tableEntry.getLong("salaryitem.id");
                    int slprorationindex = tableEntry.getInt("slprorationindex");
                    // Only entries with slprorationindex 0 are taken; rows with any other
                    // proration index are ignored.
                    if (itemIdList.contains(salaryItemId) && slprorationindex == 0) {
                        CalResultVO resultVO = new CalResultVO();
                        resultVO.setCalPersonId(calPersonId);
                        resultVO.setCalAmountValue(tableEntry.getBigDecimal("calamountvalue"));
                        resultVO.setSalaryItemId(salaryItemId);
                        resultVO.setDataShowType(SWCShowType.AMOUNT.getCode());
                        resultDataList.add(resultVO);
                    }
                }
            }

            // 业务项结果组装
            if (!SWCListUtils.isEmpty(calbsentry) && !SWCListUtils.isEmpty(bizItemList)) {
                for (DynamicObject bsEntry : calbsentry) {
                    long bizItemId = bsEntry.getLong("bizitem.id");
                    if (bizItemList.contains(bizItemId)) {
                        // Business-item results go out as plain maps with the keys calPersonId,
                        // itemEnum, dataShowType, itemId and itemResult.
                        Map<String, Object> resultMap = new HashMap<>(16);
                        resultMap.put("calPersonId", calPersonId);
                        resultMap.put("itemEnum", "BIZITEM");
                        resultMap.put("dataShowType", SWCShowType.AMOUNT.getCode());
                        resultMap.put("itemId", bizItemId);
                        resultMap.put("itemResult", bsEntry.getBigDecimal("bscalamountvalue"));
                        bizResultList.add(resultMap);
                    }
                }
            }
        }
    }

    /**
     * 计算结果ID-计算人员ID映射
     *
     * @param calPersonIdList
     * @return
     */
    private Map<Long, Long> assembleCalResultPersonMap(List<Long> calPersonIdList) {
        Map<Long, Long> calResultPersonMap = new HashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id,calresultid", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(objs)) {
            return calResultPersonMap;
        }
        for (DynamicObject obj : objs) {
            long resultId = obj.getLong("calresultid");
            // Persons whose calresultid is 0 or less have no stored result and are left out; the
            // map is keyed by result id so the calc-table query can use its keys directly.
            if (resultId > 0) {
                calResultPersonMap.put(resultId, obj.getLong("id"));
            }
        }
        return calResultPersonMap;
    }

    /**
     * 获取薪资、业务项id列表
     *
     * @param checkSchemeObj
     * @param bizItemList
     * @return
     */
    private Map<String, List<Long>> assembleCalItemIdList(DynamicObject checkSchemeObj, List<Long> bizItemList) {
        Map<String, List<Long>> calItemMap = new HashMap<>(16);
        List<Long> itemIdList = new ArrayList<>(10);

        DynamicObjectCollection itemEntryObjs = checkSchemeObj.getDynamicObjectCollection("valueentry");
        if (SWCListUtils.isEmpty(itemEntryObjs)) {
            return calItemMap;
        }
        // 根据项目类型细分薪资、业务项
        for (DynamicObject obj : itemEntryObjs) {
            // Entries of type "SL" become salary items returned grouped by block, "BS" entries go
            // straight into the caller's bizItemList, and other types are ignored.
            if (SWCStringUtils.equals("SL", obj.getString("itemtype"))) {
                itemIdList.add(obj.getLong("itemid"));
            }
            if (SWCStringUtils.equals("BS", obj.getString("itemtype"))) {
                bizItemList.add(obj.getLong("itemid"));
            }
        }
        // 薪资项根据计算块细分
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", itemIdList);
        DynamicObjectCollection objs = helper.queryOriginalCollection("id,calblock", new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            String calBlock = obj.getString("calblock");
            // Salary items are grouped by their calblock value, which assembleCalResultDataList
            // then reads under "0" and "1".
            List<Long> itemIds = calItemMap.computeIfAbsent(calBlock, value -> new ArrayList<>(10));
            itemIds.add(obj.getLong("id"));
        }
        return calItemMap;
    }

    private DynamicObject[] getUpdateInsuranceDateArr(Map<Long, DynamicObject> calPersonMap, SWCDataServiceHelper insuranceDataHelper, BatchCalResultParamVO batchResult) {
        Map<Long, Long> insuranceCalpersonMap = batchResult.getInsuranceCalpersonMap();
        // A null map returns null, which the caller checks before saving.
        if (insuranceCalpersonMap == null) {
            return null;
        }
        List<Long> insuranceDataIds = new ArrayList<>(insuranceCalpersonMap.keySet());
        QFilter idFilter = new QFilter("id", "in", insuranceDataIds);
        DynamicObject[] insuranceDatas = insuranceDataHelper.query("id,calperson,salaryfile,caltask,usestatus", idFilter.toArray());
        for (DynamicObject insuranceData : insuranceDatas) {
            // Each insurance row is marked used with "1" and linked to this task and the mapped
            // calc person; the salary file is copied only when that person is in this chunk.
            insuranceData.set("usestatus", "1");
            insuranceData.set("caltask", this.taskId);
            Long calpersonId = insuranceCalpersonMap.get(insuranceData.getLong("id"));
            insuranceData.set("calperson", calpersonId);
            DynamicObject calperson = calPersonMap.get(calpersonId);
            if (calperson != null) {
                insuranceData.set("salaryfile", calperson.getLong("salaryfile.id"));
            }
        }
        return insuranceDatas;
    }

    /**
     * 薪酬结果检测 - 删除不提示的检测
     *
     * @param taskId
     */
    private void delCheckNotPromptData(Long taskId) {
        ResultCheckService resultCheckService = new ResultCheckService();
        resultCheckService.delCheckNotPromptData(taskId);
    }

    /**
     * 计算结果检测 - 获取结果检测方案
     *
     * @param payRollScene
     * @param payRollGroupId
     * @return
     */
    private DynamicObject assembleCheckScheme(long payRollScene, long payRollGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
        // If several enabled schemes match, the first row returned is used.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("payrollscene", "=", payRollScene);
        filter.and("payrollgroup", "=", payRollGroupId);
        String fields = "id,org,payrollgroup,payrollscene," +
                "chainincrease,chaingrowth,yearincrease,yeargrowth," +
                "valueentry,valueentry.itemid,valueentry.itemtype,valueentry.itemnumber,valueentry.itemname,valueentry.workbenchshow,valueentry.valueequals," +
                "valueentry.valueless,valueentry.valuebigger,valueentry.chainincreaseless,valueentry.chainincreasebigger,valueentry.chaingrowthless," +
                "valueentry.chaingrowthbigger,valueentry.yearincreaseless,valueentry.yearincreasebigger,valueentry.yeargrowthless,valueentry.yeargrowthbigger";
        DynamicObject[] checkScheme = helper.query(fields, new QFilter[]{filter});
        return checkScheme.length == 0 ? null : checkScheme[0];
    }

    /**
     * 删除本次计算结果所属计算对象检测履历数据
     *
     * @param calPersonIdList
     * @param calType
     * @param task
     */
    private void asynDeleteResultCheckData(List<Long> calPersonIdList, String calType, DynamicObject task) {
        logger.info("deleteResultCheckData");
        ResultCheckService resultCheckService = new ResultCheckService();
        resultCheckService.deleteCheckDataAndReCount(calPersonIdList, calType, task.getLong("id"));
    }

    /**
     * 计算失败 - 删除关联的业务数据
     *
     * @param calPersonIdList
     * @param calType
     * @param batchResult
     */
    private void updateBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType, BatchCalResultParamVO batchResult) {
        // Removes the business-data links of the given persons under this task and decrements the
        // usage counts of the linked data. In afterTaxCal only the business-data ids carried by
        // the batch result are touched; links to other business data are kept.
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("caltask.id", "=", taskId);

        Set<Long> nonRecurBizDataIdSet = batchResult.getNonRecurBizDataIdSet();
        Set<Long> recurBizDataIdSet = batchResult.getRecurBizDataIdSet();
        if ("afterTaxCal".equals(calType)) {
            Set<Long> allBizDataIdSet = new HashSet<>(16);
            if (nonRecurBizDataIdSet != null) {
                allBizDataIdSet.addAll(nonRecurBizDataIdSet);
            }
            if (recurBizDataIdSet != null) {
                allBizDataIdSet.addAll(recurBizDataIdSet);
            }
            filter.and("bizdataid", "in", allBizDataIdSet);
        }

        DynamicObjectCollection calBizDataRelObjs = relHelper.queryOriginalCollection("id, bizdataid, isrecur", new QFilter[]{filter});
        Set<Long> delBizDataRelSet = new HashSet<>(calBizDataRelObjs.size());
        Set<Long> recurBizDataSet = new HashSet<>(16);
        Set<Long> nonRecurBizDataSet = new HashSet<>(16);
        // Each link is removed and its business-data id goes to the recurring or non-recurring set
        // by isrecur; because the sets hold each id once, a data row linked by three persons is
        // decremented by 1 per call.
        for (DynamicObject calBizDataRelObj : calBizDataRelObjs) {
            delBizDataRelSet.add(calBizDataRelObj.getLong("id"));
            boolean isrecur = calBizDataRelObj.getBoolean("isrecur");
            if (isrecur) {
                recurBizDataSet.add(calBizDataRelObj.getLong("bizdataid"));
            } else {
                nonRecurBizDataSet.add(calBizDataRelObj.getLong("bizdataid"));
            }
        }
        // 删除计算对象关联的业务数据关系
        relHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataRelSet)});
        // 周期性数据使用次数-1
        if (recurBizDataSet.size() > 0) {
            // The same helper is pointed at other entities in turn, so each query and update below
            // hits the entity last set.
            relHelper.setEntityName("hsas_recurbizdata");
            DynamicObject[] recurBizDataObjs = relHelper.query("id, usagecount", new QFilter[]{new QFilter("id", "in", recurBizDataSet)});
            for (DynamicObject recurBizDataObj : recurBizDataObjs) {
                // Counts stay at zero or above; a row already at 0 is written unchanged.
                if (recurBizDataObj.getInt("usagecount") > 0) {
                    recurBizDataObj.set("usagecount", recurBizDataObj.getInt("usagecount") - 1);
                }
            }
            relHelper.update(recurBizDataObjs);
        }
        // 非周期性数据使用次数-1
        if (nonRecurBizDataSet.size() > 0) {
            Set<Long> bizDataRecordIdSet = new HashSet<>(16);
            Map<Long, Integer> cacheRecordIdAndUseCountMap = new HashMap<>(16);

            relHelper.setEntityName("hsas_nonrecurbizdata");
            DynamicObject[] nonRecurBizDataObjs = relHelper.query("id, usagecount, bizdatarecord", new QFilter[]{new QFilter("id", "in", nonRecurBizDataSet)});
            for (DynamicObject nonRecurBizDataObj : nonRecurBizDataObjs) {
                if (nonRecurBizDataObj.getInt("usagecount") > 0) {
                    nonRecurBizDataObj.set("usagecount", nonRecurBizDataObj.getInt("usagecount") - 1);
                }
                long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord");
                if (bizDataRecordId != 0) {
                    bizDataRecordIdSet.add(bizDataRecordId);
                }
            }
            // Each business-data record gets the largest remaining usage count among its
            // non-recurring rows handled here. Example: rows at 3 and 1 in record R drop to 2 and
            // 0, so R is set to 2.
            for (DynamicObject nonRecurBizDataObj : nonRecurBizDataObjs) {
                long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord");
                if (bizDataRecordId != 0) {
                    int nonUseCount = nonRecurBizDataObj.getInt("usagecount");
                    Object recordUseCountObj = cacheRecordIdAndUseCountMap.get(bizDataRecordId);
                    if (recordUseCountObj == null) {
                        cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                    } else {
                        int recordUseCount = (Integer) recordUseCountObj;
                        if (nonUseCount > recordUseCount) {
                            cacheRecordIdAndUseCountMap.put(bizDataRecordId, nonUseCount);
                        }
                    }
                }
            }
            logger.info("FormulaCalrecord bizDataRecordIdSet is:{}", bizDataRecordIdSet);
            logger.info("FormulaCalrecord cacheRecordIdAndUseCountMap is:{}", cacheRecordIdAndUseCountMap);
            relHelper.update(nonRecurBizDataObjs);

            // 更新非周期性数据批次使用次数
            SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            QFilter recordFilter = new QFilter("id", "in", bizDataRecordIdSet);
            DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id,usagecount", new QFilter[]{recordFilter});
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
                logger.info("FormulaCalrecord end update bizDataRecordArray!");
            }

        }
    }

    /**
     * 异步保存薪酬结果数据
     *
     * @param calPersonIdList
     * @param calResultList
     * @param task
     */
    private void asynSaveSalaryResult(List<Long> calPersonIdList, List<CalResultVO> calResultList, DynamicObject task) {
        // The context is captured on this thread and copied into the pool thread because
        // RequestContext is thread-bound; the pool call also receives it.
        RequestContext ctx = RequestContext.get();
        SWCThreadPoolFactory.getAftercalAsyncThreadpool().execute(() -> {
            logger.info("asynSaveSalaryResult,traceId={}", ctx.getTraceId());
            RequestContext.copyAndSet(ctx);
            logger.info("asynSaveSalaryResult,traceId={}", ctx.getTraceId());
            SalaryResultService salaryResultService = new SalaryResultService();
            salaryResultService.saveSalaryResultList(calPersonIdList, calResultList, task);
        }, RequestContext.get());
    }

    private void cleanCalTableData(List<Long> calPersonIdList, String calType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{filter});
        for (DynamicObject calTable : dynamicObjects) {
            // afterTaxCal delegates to clearCalTableAfterTax; other types empty the four entry
            // collections, so the table rows remain but carry no values.
            if (SWCStringUtils.equals(calType, "afterTaxCal")) {
                CalTableOperationHelper.clearCalTableAfterTax(calTable);
            } else {
                DynamicObjectCollection hsas_caltableentry = calTable.getDynamicObjectCollection("hsas_caltableentry");
                DynamicObjectCollection hsas_calbcentry = calTable.getDynamicObjectCollection("hsas_calbcentry");
                DynamicObjectCollection hsas_calspentry = calTable.getDynamicObjectCollection("hsas_calspentry");
                DynamicObjectCollection hsas_calbsentry = calTable.getDynamicObjectCollection("hsas_calbsentry");
                hsas_caltableentry.clear();
                hsas_calbcentry.clear();
                hsas_calspentry.clear();
                hsas_calbsentry.clear();
                calTable.set("hsas_calbcentry", hsas_calbcentry);
                calTable.set("hsas_calspentry", hsas_calspentry);
                calTable.set("hsas_calbsentry", hsas_calbsentry);
            }
        }
        if (dynamicObjects.length > 0) {
            helper.save(dynamicObjects);
        }
    }

    private DynamicObjectCollection handleAccData(List<AccDetailsVO> accDetailsList, DynamicObjectCollection accResultList, List<Long> sucessCalIdList, DynamicObject task, String calType, Map<Long, AccInfo> accInfoMap) {
        logger.info("getExistAccDetailData begin,batchId = {}", this.batchId);
        DynamicObject[] existAccDetailData = this.getExistAccDetailData(sucessCalIdList);
        logger.info("getExistAccDetailData end,batchId = {}", this.batchId);
        List<Long> accResultIdList = new ArrayList<>(10);
        accResultIdList.addAll(accDetailsList.stream().map(AccDetailsVO::getAccResultId).collect(Collectors.toList()));

        Map<String, DynamicObject> existAccDetailMap = new HashMap<>(16);
        String key = null;
        for (DynamicObject accDetail : existAccDetailData) {
            long accResultId = accDetail.getLong("accresult.id");
            if (!accResultIdList.contains(accResultId)) {
                accResultIdList.add(accResultId);
            }
            key = accDetail.getLong("calpersonid") + "@;@" + accResultId;
            existAccDetailMap.put(key, accDetail);
        }
        logger.info("getAccResultDataMap begin,batchId = {}", this.batchId);
        // In pre-tax types no account results are loaded, so every new detail is marked "1" and no
        // result value changes.
        Map<Long, DynamicObject> accResultMap = getAccResultDataMap(accResultIdList, calType);
        logger.info("getAccResultDataMap end,batchId = {}", this.batchId);
        return handleAccDetailsData(accDetailsList, accResultMap, task, accResultList, existAccDetailMap, calType, accInfoMap);
    }

    private DynamicObjectCollection handleAccDetailsData(List<AccDetailsVO> accDetailsList, Map<Long, DynamicObject> accResultMap, DynamicObject task, DynamicObjectCollection accResultList, Map<String, DynamicObject> existAccDetailMap, String calType, Map<Long, AccInfo> accInfoMap) {
        DynamicObjectCollection accDetailObjList = new DynamicObjectCollection();
        DynamicObject accResult = null;
        String key = null;
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        DynamicObject accDetailObj = null;
        AccInfo accInfo = null;
        for (AccDetailsVO accDetail : accDetailsList) {
            key = accDetail.getCalPersonId() + "@;@" + accDetail.getAccResultId();
            // Every detail's account id must be present in accInfoMap, since its precision, type
            // and rounding ids are read below without a check.
            accInfo = accInfoMap.get(accDetail.getAccId());

            accDetailObj = accDetailHelper.generateEmptyDynamicObject();
            accDetailObj.set("caltask", this.taskId);
            accDetailObj.set("accresult", accDetail.getAccResultId());
            accDetailObj.set("calpersonid", accDetail.getCalPersonId());
            accDetailObj.set("currency", accDetail.getCurrencyId());
            accDetailObj.set("creator", RequestContext.get().getCurrUserId());
            accDetailObj.set("createtime", new Date());
            // The current value is rounded with the account's precision rules before it is stored;
            // see dealResultValueScal.
            accDetailObj.set("currentvalue", dealResultValueScal(accDetail.getCurrentValue(), accInfo.getDataPrecisionId(), accInfo.getDataTypeId(), accInfo.getDataRoundId(), task.getInt("payrollgroupv.currency.amtprecision")));
            accDetailObj.set("memberinfo", SerializationUtils.toJsonString(accDetail.getMemberInfo()));
            accDetailObj.set("initvalue", accDetail.getInitValue());
            accDetailObj.set("index", accDetail.getIndex());
            accDetailObj.set("modifier", RequestContext.get().getCurrUserId());
            accDetailObj.set("modifytime", new Date());
            accDetailObjList.add(accDetailObj);

            // A loaded account result gets this detail's value folded in and the detail is marked
            // "2"; without one the detail is marked "1" and no result changes.
            accResult = accResultMap.get(accDetail.getAccResultId());
            if (accResult != null) {
                this.sumAccDetailValue(accDetail, accResult, task, existAccDetailMap.get(key), accInfo);
                accResultList.add(accResult);
                accDetailObj.set("updatestatus", "2");
            } else {
                accDetailObj.set("updatestatus", "1");
            }
            // Removing the key leaves in existAccDetailMap only older details that this run did
            // not reproduce, which dealCalPreAccDetailData handles next.
            existAccDetailMap.remove(key);
        }
        this.dealCalPreAccDetailData(existAccDetailMap, accResultMap, accResultList, accDetailObjList, calType, task);
        return accDetailObjList;
    }

    private void dealCalPreAccDetailData(Map<String, DynamicObject> existAccDetailMap, Map<Long, DynamicObject> accResultMap, DynamicObjectCollection accResultList, DynamicObjectCollection accDetailObjList, String calType, DynamicObject task) {
        // Applies only in afterTaxCal: older details of successful persons not reproduced by this
        // run are copied as new rows marked "2" and their value is added to the account result.
        // Rows already marked "2" are skipped since their value is already part of the result.
        if (!SWCStringUtils.equals(calType, "afterTaxCal") || existAccDetailMap.size() == 0) {
            return;
        }
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        DynamicObject accDetail = null;
        DynamicObject accResult = null;
        DynamicObject accDetailObj = null;
        BigDecimal resultValue = null;
        for (Map.Entry<String, DynamicObject> entry : existAccDetailMap.entrySet()) {
            accDetail = entry.getValue();
            if (SWCStringUtils.equals(accDetail.getString("updatestatus"), "2")) {
                continue;
            }
            accResult = accResultMap.get(accDetail.getLong("accresult.id"));
            if (accResult == null) {
                continue;
            }
            accDetailObj = accDetailHelper.generateEmptyDynamicObject();
            accDetailObj.set("caltask", this.taskId);
            accDetailObj.set("accresult", accDetail.getLong("accresult.id"));
            accDetailObj.set("calpersonid", accDetail.getLong("calpersonid"));
            // Account results of data type 1010 give the copied detail currency 0; other types
            // keep the detail's currency.
            if (accResult.getLong("acc.datatype.id") == 1010L) {
                accDetailObj.set("currency", 0L);
            } else {
                accDetailObj.set("currency", accDetail.getLong("currency.id"));
            }
            accDetailObj.set("creator", RequestContext.get().getCurrUserId());
            accDetailObj.set("createtime", new Date());
            accDetailObj.set("currentvalue", accDetail.getBigDecimal("currentvalue"));
            accDetailObj.set("memberinfo", accDetail.getString("memberinfo"));
            accDetailObj.set("initvalue", accDetail.getBigDecimal("initvalue"));
            accDetailObj.set("index", accDetail.getBigDecimal("index"));
            accDetailObj.set("modifier", RequestContext.get().getCurrUserId());
            accDetailObj.set("modifytime", new Date());
            accDetailObj.set("updatestatus", "2");
            accDetailObjList.add(accDetailObj);

            // When the detail's currency differs from the result's and the type is not 1010, the
            // running result is first converted into the detail currency, the detail value is
            // added, and the result then switches to the detail currency.
            if (accDetail.getLong("currency.id") != accResult.getLong("currency.id") && accResult.getLong("acc.datatype.id") != 1010L) {
                BigDecimal result = this.translateExchangeRate(accDetail.getLong("currency.id"), accResult, task);
                resultValue = result.add(accDetail.getBigDecimal("currentvalue"));
                accResult.set("resultvalue", dealResultValueScal(resultValue, accResult.getLong("acc.dataprecision.id"), accResult.getLong("acc.datatype.id"), accResult.getLong("acc.dataround.id"), task.getInt("payrollgroupv.currency.amtprecision")));
                accResult.set("currency", accDetail.getLong("currency.id"));
            } else {
                resultValue = accResult.getBigDecimal("resultvalue").add(accDetail.getBigDecimal("currentvalue"));
                accResult.set("resultvalue", dealResultValueScal(resultValue, accResult.getLong("acc.dataprecision.id"), accResult.getLong("acc.datatype.id"), accResult.getLong("acc.dataround.id"), task.getInt("payrollgroupv.currency.amtprecision")));
            }
            accResultList.add(accResult);
        }

    }

    /**
     * Data type 1020 rounds to the payroll group's amount precision; other types use the scale
     * configured for dataPrecisionId. Example: with amtPrecision 2 and a rounding id that maps to
     * HALF_UP, 12.345 becomes 12.35.
     */
    private BigDecimal dealResultValueScal(BigDecimal resultValue, long dataPrecisionId, long dataTypeId, long dataRoundId, int amtPrecision) {
        //数据类型为1020时, 精度用薪资组里的金额精度
        int newScale;
        if (1020L == dataTypeId) {
            newScale = amtPrecision;
        } else {
            //其他类型, 计算精度用配置的精度
            newScale = ItemDataUtils.getScal(dataPrecisionId);
        }
        return resultValue.setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId));
    }

    private DynamicObject[] getExistAccDetailData(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        String fields = "calpersonid,accresult.id,index,currency.id,currentvalue,initvalue,updatestatus,memberinfo";
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
        // Restricting to this task keeps details from other tasks for the same persons out of the
        // summing.
        qFilter.and("caltask", "=", this.taskId);
        return helper.query(fields, new QFilter[]{qFilter});
    }

    /**
     * Adds the detail's new value to the account result. An existing detail marked "2" was already
     * counted, so its value is subtracted to avoid counting it twice. Example: a result of 500
     * that includes an old detail of 100, with a new value of 120, gives 120 + 500 - 100 = 520.
     */
    private void sumAccDetailValue(AccDetailsVO accDetail, DynamicObject accResult, DynamicObject task, DynamicObject accDetailObj, AccInfo accInfo) {
        BigDecimal existValue = BigDecimal.ZERO;
        if (null != accDetailObj && SWCStringUtils.equals(accDetailObj.getString("updatestatus"), "2")) {
            existValue = accDetailObj.getBigDecimal("currentvalue") == null ? BigDecimal.ZERO : accDetailObj.getBigDecimal("currentvalue");
        }

        BigDecimal accValue = null;
        // Conversion happens only when currencies differ, the result is non-zero and the type is
        // not 1010; a zero result needs no conversion. In both branches the result takes the
        // detail's currency.
        if (accDetail.getCurrencyId() != accResult.getLong("currency.id") && BigDecimal.ZERO.compareTo(accResult.getBigDecimal("resultvalue")) != 0 && accInfo.getDataTypeId() != 1010L) {
            BigDecimal result = this.translateExchangeRate(accDetail.getCurrencyId(), accResult, task);
            accValue = accDetail.getCurrentValue().add(result).subtract(existValue);
            accResult.set("resultvalue", dealResultValueScal(accValue, accInfo.getDataPrecisionId(), accInfo.getDataTypeId(), accInfo.getDataRoundId(), task.getInt("payrollgroupv.currency.amtprecision")));
            accResult.set("currency", accDetail.getCurrencyId());
        } else {
            accValue = accDetail.getCurrentValue().add(accResult.getBigDecimal("resultvalue")).subtract(existValue);
            accResult.set("resultvalue", dealResultValueScal(accValue, accInfo.getDataPrecisionId(), accInfo.getDataTypeId(), accInfo.getDataRoundId(), task.getInt("payrollgroupv.currency.amtprecision")));
            accResult.set("currency", accDetail.getCurrencyId());
        }
    }

    /**
     * Converts the account result's value into targetCurrencyId using the payroll group's rate
     * table on the task's rate date; the cache key pairs the target and source currency ids.
     */
    private BigDecimal translateExchangeRate(long targetCurrencyId, DynamicObject accResult, DynamicObject task) {
        String key = targetCurrencyId + "@" + accResult.getLong("currency.id");
        ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
        if (rateInfo == null) {
            rateInfo = ExchangeRateHelper.getExchangeRateInfo(accResult.getLong("currency.id"), targetCurrencyId, task.getLong("payrollgroupv.exratetable.id"), task.getDate("exratedate"));
        }
        BigDecimal result = null;
        if (null != rateInfo) {
            exrateCacheMap.put(key, rateInfo);
            //处理汇率
            //ture :直接标价法：即 用 1 单位的外币为标准，换算成一定数量的本国货币。直接标价法包含的是外币的价值；
            //false:间接标价法：即 用 1 单位的本币为标准，换算成一定数量的外币。间接标价法包含的是本币的价值。
            if (rateInfo.getQuoteType()) {
                // Direct quotation divides by the rate at the system default scale with HALF_UP,
                // indirect quotation multiplies. Example: a value of 700 with rate 7 gives 100 for
                // direct and 4900 for indirect.
                result = accResult.getBigDecimal("resultvalue").divide(rateInfo.getExchangeRate(), CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);
            } else {
                result = accResult.getBigDecimal("resultvalue").multiply(rateInfo.getExchangeRate());
            }
        } else {
            // With no rate found the value is returned unconverted and only an error is logged;
            // the miss is not cached, so the next call looks it up again.
            logger.error("getExrate null,accResultId={}", accResult.getLong("id"));
            result = accResult.getBigDecimal("resultvalue");
        }
        return result;
    }

    private Map<Long, DynamicObject> getAccResultDataMap(List<Long> accResultIdList, String calType) {
        // Pre-tax types load no account results, so summing into results happens only in other
        // calc types.
        if (SWCStringUtils.equals(calType, "preTaxCal") || SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
            return new HashMap<>(0);
        }
        DynamicObject[] accResultData = getAccResultData(accResultIdList);
        // Result ids come from the database, so toMap sees each id once.
        return Arrays.asList(accResultData).stream().collect(Collectors.toMap(accResult -> accResult.getLong("id"), accResult -> accResult));
    }

    private DynamicObject[] getAccResultData(List<Long> accResultIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        String fields = "id,currency,resultvalue,acc.datatype.id,acc.dataprecision.id,acc.dataround.id";
        return helper.query(fields, new QFilter[]{new QFilter("id", "in", accResultIdList)});
    }

    /**
     * Appends the map's details only for a successful record; a null or empty map adds nothing.
     */
    private void accDetailsMapToBean(Map<String, AccDetailsVO> tempAccDetailsMap, CalRecordVO tempCalRecord, List<AccDetailsVO> accDetailsList) {
        if (tempAccDetailsMap == null || tempAccDetailsMap.size() == 0 || !SWCStringUtils.equals(tempCalRecord.getCalStatus(), CalStatusEnum.SUCCESS.getCode())) {
            return;
        }
        accDetailsList.addAll(tempAccDetailsMap.values());
    }

    /**
     * 保存计算项结果数据
     *
     * @param calResultItems
     */
    private Map<Long, Long> saveFormulaItemValueData(List<CalResultItem> calResultItems, List<CalRecordVO> calDetailList, Map<Long, DynamicObject> successCalMap, Map<Long, DynamicObject> failureCalMap, String calType, List<Long> tempCalPersonList, DynamicObject task) {
        // A null map, returned when the chunk has no successful person, makes setCalState clear
        // the result id of every person in the chunk except in afterTaxCal.
        Map<Long, Long> calPersonMapCalTable = null;
        if (successCalMap != null && !successCalMap.isEmpty()) {
            SaveCalItemService service = new SaveCalItemService(successCalMap, calType, taskId, task);
            service.saveCalItemData(calResultItems);
            calPersonMapCalTable = service.getCalPersonMapCalTable();
            // 保存计算结果过程中如果出现异常，则计算人员计算状态置为失败
            Map<Long, List<String>> errorCalPersonIdMsgMap = service.getErrorCalPersonIdMsgMap();
            // Persons whose item values failed to save have their records turned to status "2"
            // with the save-failure type, and their messages are joined with ";".
            calDetailList.stream().filter(calDetail -> errorCalPersonIdMsgMap.containsKey(Long.valueOf(calDetail.getCalPersonId())))
                    .forEach(calDetail -> {
                        calDetail.setCalStatus("2");
                        calDetail.setFailType(FailureTypeEnum.SAVE_FAIL.getCode());
                        calDetail.setErrorElement("-");
                        String calPersonId = calDetail.getCalPersonId();
                        calDetail.setFailMsg(StringUtils.join(errorCalPersonIdMsgMap.get(Long.parseLong(calPersonId)).toArray(), ";"));
                    });
            // tempCalPersonList is the caller's success list, so these persons skip the
            // account-detail delete and the tax push and, in preTaxCal, have their lock released.
            tempCalPersonList.removeAll(errorCalPersonIdMsgMap.keySet());
        }
        if (failureCalMap != null && !failureCalMap.isEmpty()) {
            // Existing item data of failed persons is deleted.
            SaveCalItemService service = new SaveCalItemService(failureCalMap, calType, taskId, task);
            service.deleteCalItemData();
        }
        return calPersonMapCalTable;
    }

    private void saveCalDetail(List<CalRecordVO> calDetailList, String calStatus, String failType, String failMsg, Map<String, String> calStateMap, String calType, List<Long> calPersonIdList) {
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        // Only detail rows of this task, record and batch for the chunk's persons are loaded;
        // records without such a row are skipped below.
        DynamicObject[] calDetails = this.getCalDetailData(calPersonIdList);
        Map<Long, DynamicObject> calDetailMap = new HashMap<>(16);
        for (DynamicObject obj : calDetails) {
            calDetailMap.put(obj.getLong("calpersonid"), obj);
        }
        DynamicObject tempCalDetail = null;
        for (CalRecordVO calDetail : calDetailList) {
            if (SWCStringUtils.equals(calType, "preTaxCal") && SWCStringUtils.isEmpty(calStatus) && SWCStringUtils.equals(calDetail.getCalStatus(), "1")) {
                continue;
            }
            tempCalDetail = calDetailMap.get(Long.valueOf(calDetail.getCalPersonId()));
            if (tempCalDetail != null) {
                tempCalDetail.set("calstatus", calDetail.getCalStatus());
                tempCalDetail.set("failtype", calDetail.getFailType());
                tempCalDetail.set("errorelement", calDetail.getErrorElement());
                // Failure messages are cut to their first 900 characters.
                if (calDetail.getFailMsg() != null && calDetail.getFailMsg().length() > 900) {
                    tempCalDetail.set("failmsg", calDetail.getFailMsg().substring(0, 900));
                } else {
                    tempCalDetail.set("failmsg", calDetail.getFailMsg());
                }
                tempCalDetail.set("caltablecalstate", calStateMap.get(calDetail.getCalPersonId()));
                tempCalDetail.set("modifytime", new Date());
                // A calStatus argument of "3" or "2" overrides the record's own values; for "2"
                // the given failure type and message replace them as well.
                if (SWCStringUtils.equals(calStatus, "3")) {
                    tempCalDetail.set("calstatus", calStatus);
                } else if (SWCStringUtils.equals(calStatus, "2")) {
                    tempCalDetail.set("failtype", failType);
                    tempCalDetail.set("errorelement", "-");
                    if (failMsg != null && failMsg.length() > 900) {
                        failMsg = failMsg.substring(0, 900);
                    }
                    tempCalDetail.set("failmsg", failMsg);
                    tempCalDetail.set("calstatus", calStatus);
                }
            }
        }
        // Every loaded row is written back, including rows skipped above, which keep their loaded
        // values.
        calDetailHelper.update(calDetailMap.values().toArray(new DynamicObject[calDetailMap.size()]));
    }

    private DynamicObject[] getCalDetailData(List<Long> calPersonIdList) {
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=", taskId);
        qFilter.and("record.id", "=", recordId);
        qFilter.and("batch.id", "=", batchId);
        qFilter.and("calpersonid", "in", calPersonIdList);
        return calDetailHelper.query("id,failtype,calpersonid,failmsg,errorelement,caltablecalstate,calstatus,modifytime", new QFilter[]{qFilter});
    }

    /**
     * 条件筛选计算人员id
     *
     * @param calPersonIdList
     * @return
     */
    private DynamicObject[] getCalPersonList(List<Long> calPersonIdList, String calType) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // personhrv.personindexid is selected for lock release, and salaryfile.id feeds message
        // and insurance rows.
        String selectProperties = "id,calstatus,taxstatus,salaryfile.id,salaryfile.employee.id,modifier,modifytime,calresultid,caltask,org,belongperiod,calmainid,adminorg,iscalresult,personhrv.personindexid";
        QFilter calTaskFilter = new QFilter("caltask", "=", taskId);
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // Together with the task filter, the calType-specific filter narrows the ids to persons
        // eligible for this calType.
        filter.and(CalUtils.getFilterByCalType(calType));
        return calTableHelper.query(selectProperties, new QFilter[]{calTaskFilter, filter});
    }

    /**
     * 将计算人员状态改为计算失败
     *
     * @param objs
     */
    private Map<String, String> updateCalPersonCalStatus(DynamicObject[] objs, String calType) {
        // Sets every person to the failed state for calType, stamps modifier and time, writes
        // them, and returns the id-to-state map that saveCalDetail stores as caltablecalstate.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        Map<String, String> updateCalPersonStateMap = new HashMap<>(objs.length);
        String calState = null;
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject obj : objs) {
            calState = CalOperationHelper.getFailCalStateByCalType(calType);
            obj.set("calstatus", calState);
            obj.set("modifytime", date);
            obj.set("modifier", userId);
            updateCalPersonStateMap.put(String.valueOf(obj.getLong("id")), calState);
        }
        calTableHelper.update(objs);
        return updateCalPersonStateMap;
    }

    /**
     * 修改计算人员状态值
     *
     * @param objs
     * @param calStateMap
     * @param calPersonMapCalTable
     */
    private void setCalState(DynamicObject[] objs, Map<String, String> calStateMap, Map<Long, Long> calPersonMapCalTable, String calType) {
        // Applies the collected state to each person, marks it as having a result and, except in
        // afterTaxCal, resets the tax state to unpushed; the map from the item save decides the
        // result id.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        String calState = null;
        for (DynamicObject calPerson : objs) {
            Long idLong = calPerson.getLong("id");
            String id = String.valueOf(idLong);
            calState = calStateMap.get(id);
            calPerson.set("modifytime", date);
            calPerson.set("modifier", userId);
            calPerson.set("calstatus", calState);
            calPerson.set("iscalresult", "1");
            if (!SWCStringUtils.equals(calType, "afterTaxCal")) {
                // 保存结果后，修改个税状态为未推送
                calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            }
            // With no map every person loses its result id, which afterTaxCal keeps.
            if (calPersonMapCalTable == null) {
                this.setFailCalResultIdByCalType(calType, calPerson);
            } else {
                Long calResultId = calPersonMapCalTable.get(idLong);
                // A person missing from the map gets the failed state without any change to the
                // counters.
                if (calResultId == null) {
                    calPerson.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
                    this.setFailCalResultIdByCalType(calType, calPerson);
                    calStateMap.put(id, CalOperationHelper.getFailCalStateByCalType(calType));
                } else if (calResultId == 0L) {
                    calPerson.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
                    this.setFailCalResultIdByCalType(calType, calPerson);
                    calStateMap.put(id, CalOperationHelper.getFailCalStateByCalType(calType));
                    ++this.failCount;
                    --this.successCount;
                } else {
                    calPerson.set("calresultid", calResultId);
                }
            }
        }
    }

    private void setFailCalResultIdByCalType(String calType, DynamicObject calPerson) {
        // In afterTaxCal the existing result id is kept; other types clear it to 0.
        if (!"afterTaxCal".equals(calType)) {
            calPerson.set("calresultid", 0L);
        }
    }

    /**
     * Reads only id and status and writes back the given status; the caller wraps this so a
     * failure is only logged.
     */
    private void updateCalBatch(String calStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
        String selectProperties = "id,calstatus";
        QFilter filter = new QFilter("id", "=", batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        obj.set("calstatus", calStatus);
        helper.updateOne(obj);
    }

    private void insertOperationRecord(String desc) {
        SWCDataServiceHelper calOpHelper = new SWCDataServiceHelper("hsas_caloperation");
        Date date = new Date();
        DynamicObject calOp = calOpHelper.generateEmptyDynamicObject();
        calOp.set("record", this.recordId);
        calOp.set("batch", this.batchId);
        calOp.set("optype", OperationTypeEnum.SAVE.getCode());
        calOp.set("starttime", this.startDate);
        calOp.set("endtime", date);
        calOp.set("createtime", date);
        calOp.set("modifytime", date);
        calOp.set("creator", RequestContext.get().getCurrUserId());
        calOp.set("modifier", RequestContext.get().getCurrUserId());
        // Descriptions longer than 254 characters are cut to 254.
        if (desc != null && desc.length() > 254) {
            calOp.set("description", desc.substring(0, 254));
        } else {
            calOp.set("description", desc);
        }
        calOpHelper.saveOne(calOp);
    }

    /*
     * 缓存中取不到计算结果时，将计算人员及计算明细置为计算失败
     */
    private void handleNotFoundCalResult(DynamicObject[] calPersonArray, String calType) {
        // Marks every selected person and its detail as failed with a cache-error message, writes
        // them in a new transaction together with progress and lock release, then records the save
        // operation.
        List<Long> calPersonIdList = Arrays.asList(calPersonArray).stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] calDetails = getCalDetailData(calPersonIdList);
        String failMsg = ResManager.loadKDString("缓存中间件出现异常，从缓存中没有获取到计算结果。", "FormulaCalRecord_3", "swc-hscs-business", new Object[0]);
        for (DynamicObject calDetail : calDetails) {
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            calDetail.set("errorelement", "-");
            calDetail.set("failtype", FailureTypeEnum.SAVE_FAIL.getCode());
            calDetail.set("failmsg", failMsg);
            calDetail.set("modifytime", new Date());
        }
        //计算人员状态改为计算失败
        List<Long> personIndexIdList = new ArrayList<>(calPersonArray.length);
        for (DynamicObject obj : calPersonArray) {
            obj.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
            obj.set("modifytime", new Date());
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("iscalresult", "1");
            // Outside afterTaxCal the tax state is reset and the result id cleared, matching the
            // deletion of calc tables below.
            if (!SWCStringUtils.equals(calType, "afterTaxCal")) {
                // 修改个税状态为未推送
                obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                obj.set("calresultid", 0L);
            }
            personIndexIdList.add(obj.getLong("personhrv.personindexid"));
        }
        TXHandle tx = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            helper.update(calPersonArray);
            helper.setEntityName("hsas_caldetail");
            helper.update(calDetails);
            if (!"afterTaxCal".equals(calType)) {
                helper.setEntityName("hsas_caltable");
                helper.deleteByFilter(new QFilter[]{new QFilter("calpersonid", "in", calPersonIdList)});
            }
            // The run's totals become all failed so the progress update and the operation record
            // count every person.
            this.sumFailCount = calPersonIdList.size();
            this.sumSuccessCount = 0;

            // 更新批次结果进度
            ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
            boolean isFinish = CalUtils.updateSaveProcess(this.sumSuccessCount, sumFailCount, 0, calProgressAppCache, calType, taskId, recordId);
            if (isFinish) {
                // 清除推送缓存
                ISWCAppCache pushAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
                pushAppCache.remove(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
            }
            // 批量删除员工薪酬计算锁
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, taskId);
        } catch (Exception e) {
            // A failure rolls back the person, detail and calc-table writes together and is only
            // logged.
            tx.markRollback();
            logger.error("handleNotFoundCalResult", e);
        } finally {
            tx.close();
        }
        // The operation is recorded outside the transaction; successCount is still zero here
        // because no chunk ran.
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, this.successCount, this.sumFailCount);
        CalUtils.addCalOperation(recordId, batchId, OperationTypeEnum.SAVE.getCode(), this.startDate, operationVO);

    }

}
