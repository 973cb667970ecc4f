/*
 * Pushes pre-tax payroll results of a calculation batch to the external individual tax calculation
 * service, writes back the returned tax items, and marks each payroll person as pushed, pulled or
 * failed. The public pushTax splits the persons into batches of 500, and batchPushTax runs each
 * batch and always updates progress and the operation log. The private pushTax first matches each
 * salary file to its tax file, then builds and sends the request and saves the results in one new
 * transaction. Persons who fail a step are removed from the shared person map and collected into
 * errorDataMap and calPersonList. The push parameters come from an application cache keyed by
 * calculation record, and are rebuilt from the task, rule and tax mapping scheme when the cache is
 * empty.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.text.MessageFormat;
import java.text.ParseException;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * @description 个税计算（推送工资项目到个税计算结果方案里对应的项目）
 */
public class TaxDataPushService {

    private static final Log logger = LogFactory.getLog(TaxDataPushService.class);

    /**
     * Per-batch counters. batchPushTax resets them, the private pushTax and handleResponseData add
     * to them, and the finally block of batchPushTax reports them as progress.
     */
    private int successCount;
    private int failCount;

    /**
     * Fixed for the instance; they key the cache, progress and mutex cleanup, and the termination
     * checks.
     */
    private long calTaskId;
    private long calRecordId;
    private long calBatchId;

    public TaxDataPushService(long calTaskId, long calRecordId, long calBatchId){
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
    }

    /**
     * Loads all requested persons with one query, then hands them to batchPushTax in chunks so
     * that each chunk gets its own request, transaction and progress update. A terminated
     * calculation record stops it before any query.
     */
    public void pushTax(List<Long> calPersonIdList, boolean resultCheck){
        logger.info("pushTax begin,recordId = {},calBatchId={}", calRecordId, calBatchId);
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);

        DynamicObject[] calPersons = calPersonHelper.query("id,calresultid,calstatus,pushtime,pulltime,empnumber,name,filenumber,taxstatus,salaryfile.id,personhrv.personindexid",
                new QFilter[]{filter});

        Map<Long, DynamicObject> calPersonMap = null;
        // A 1,200-id list becomes chunks of 500, 500 and 200, so batchPushTax runs three times and
        // the counters are reset each time.
        List<List<Long>> batchCalPersonIdList = SWCListUtils.split(calPersonIdList, 500);
        for (List<Long> tempList : batchCalPersonIdList) {
            // Picks this chunk's persons out of the single query result; ids with no matching row
            // simply do not appear in the map. toMap throws if the same id appears twice in the
            // query result.
            calPersonMap = Arrays.stream(calPersons).filter(person -> tempList.contains(person.getLong("id")))
                    .collect(Collectors.toMap(calperson -> calperson.getLong("id"), calperson -> calperson));
            batchPushTax(calPersonMap, resultCheck);
        }
        logger.info("pushTax end,recordId = {},calBatchId={}", calRecordId, calBatchId);
    }

    /**
     * Wraps one chunk so that any exception from the push marks the whole remaining map as failed.
     * Progress, the finish check and the operation record run whether the push succeeds or not.
     */
    private void batchPushTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) {
        successCount = 0;
        failCount = 0;
        Date startDate = new Date();
        // pushTax removes refused persons from the map; each person counts once toward push progress.
        int personCount = calPersonMap.size();
        try {
            pushTax(calPersonMap, resultCheck);
        } catch (Exception e) {
            logger.error("push tax error,", e);
            successCount = 0;
            failCount = calPersonMap.size();
            String msg = ResManager.loadKDString("推送个税过程中处理失败。", "TaxDataPushService_1", "swc-hscs-business", new Object[0]);
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PUSHTAX_FAIL.getCode(), msg, CalStateEnum.PUSHTAX_ERROR.getCode(), calTaskId, calRecordId);
        } finally {
            // Runs on both paths, so the progress count always reflects this chunk's final
            // successCount and failCount.
            CalOperationHelper.updateTaxCalProgress(successCount, failCount, calRecordId, calTaskId);
            // 更新进度缓存，判断是否已经计算完成
            ISWCAppCache calProgressAppCache = SWCAppCache.get(
                    String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
            // personCount is taken before the push because the push removes refused persons from
            // the map; the helper returns true once all persons of the record are counted, and
            // only then are tax resources released.
            boolean isFinish = FormulaCacheUtils.updatePushDataToTaxCount(calProgressAppCache, 0, personCount, calRecordId);
            if (isFinish) {
                DynamicObject calTask = this.getCalTaskInfo(calTaskId);
                // 释放业务资源
                CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(calRecordId),  String.valueOf(calTask.getLong("country.id")));
            }
            // 记录推送个税操作
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), "taxCal", successCount, failCount);
            CalUtils.addCalOperation(calRecordId, calBatchId, OperationTypeEnum.PUSHTAX.getCode(), startDate, operationVO);
        }

    }

    /**
     * Runs the push for one chunk. It checks for termination before each remote call and before
     * writing, and returns without any write when the calculation was stopped. Every failure path
     * ends in saveExceptionData. The success path saves details, results and persons together.
     */
    private void pushTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) throws ParseException {
        // 已经中止计算，不需要更新人员状态为异常
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // Holds the dates, country, currency, item lists and tax mapping tables that both the tax
        // file matching and the request building read.
        Map<String, Object> pushParamMap = this.getMethodParamFromCache(calTaskId, calRecordId);

        String country = (String) pushParamMap.get("country");
        String payDateStr = (String) pushParamMap.get("payDate");
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");

        // Collects calPersonId to failure message across all steps; its size becomes failCount on
        // each early return.
        Map<Long, String> errorDataMap = new HashMap<>(16);
        // 更新的算薪人员数据
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        // 获取薪资档案与个税档案关联信息
        Map<Long, Map<String, Long>> salaryFileRelMap = this.getSalaryTaxFileRelMap(payDate, calPersonMap, Long.valueOf(country), errorDataMap, calPersonList);

        // The tax file match is a remote call, so termination is checked again before anything is
        // sent.
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // An empty relation map means no person has a usable tax file; every person was already
        // moved into errorDataMap and calPersonList by getSalaryTaxFileRelMap.
        if (salaryFileRelMap.size() == 0) {
            successCount = 0;
            failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        // 组装调用个税计算信息包
        Map<String, Object> pushTaxRequest = this.packagePushTaxRequest(pushParamMap, calPersonMap, salaryFileRelMap, errorDataMap, calPersonList);

        // packagePushTaxRequest removes persons whose items cannot be pushed; if none remain there
        // is nothing to send.
        if (calPersonMap.size() == 0) {
            successCount = 0;
            failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }

        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        Map<String, Object> response = null;
        CalUtils.printLog("pushTax request==>", pushTaxRequest);
        try {
            // A thrown call fails every person still in the map with the call-failure message.
            response = this.invokeTaxCal(pushTaxRequest);
        } catch (Exception e) {
            logger.error("invokeTaxCal fail", e);
            String msg = ResManager.loadKDString("调用个税计算接口失败。", "TaxDataPushService_0", "swc-hscs-business", new Object[0]);
            this.dealPushTaxFailData(calPersonMap, errorDataMap, calPersonList, msg);
            successCount = 0;
            failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }

        // 已经中止计算，不需要更新人员状态为异常
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        CalUtils.printLog("pushTax response==>", response);
        // A response with success false fails every remaining person with the service's own
        // message.
        if (!(Boolean) response.get("success")) {
            logger.info("invokeTaxCal response fail");
            this.dealPushTaxFailData(calPersonMap, errorDataMap, calPersonList, (String) response.get("message"));
            successCount = 0;
            failCount = errorDataMap.size();
            this.saveExceptionData(errorDataMap, calPersonList);
            return;
        }

        // Starts from the persons refused before the call; handleResponseData then adds one for
        // each person the service reports as failed.
        failCount = errorDataMap.size();
        // 缓存返回的个税结果
        Map<Long, Map<String, String>> calPersonItemValMap = new HashMap<>(calPersonMap.size());

        String currencyStr = String.valueOf(response.get("currency"));
        // Parses the response currency as an id; a value that is not a number throws here, and
        // batchPushTax then fails the chunk.
        Long oriCurrencyId = Long.parseLong(currencyStr);
        // 处理返回数据
        @SuppressWarnings("unchecked")
        List<Long> calAfterTaxIdList = this.handleResponseData((List<Map<String, Object>>) response.get("data"), calPersonMap,
                errorDataMap, calPersonItemValMap, calPersonList);

        // 补充记录数据到计算过程表里
        Map<Long, Long> taxCurrencyMap = new HashMap<>(16);
        // Every person with returned tax values gets the single currency of the response.
        calPersonItemValMap.keySet().stream().forEach(obj -> {
            taxCurrencyMap.put(obj, oriCurrencyId);
        });
        // Builds the result-table rows from the returned values; the rows are saved below with the
        // other updates.
        DynamicObject[] updateCalTableArray = CalOperationHelper.addCalTableEntryDataAndReturn(pushParamMap, calPersonItemValMap,
                calPersonMap, taxCurrencyMap, calTaskId);

        // In this path every entry of errorDataMap, including persons refused before the call, is
        // written with the tax calculation failure type.
        DynamicObject[] updateCalDetaiailArray = this.getUpdateCalDetailData(errorDataMap, this.calTaskId, this.calRecordId, FailureTypeEnum.CALTAX_FAIL.getCode());
        DynamicObject[] updateCalPersonArray =  new DynamicObject[calPersonList.size()];
        calPersonList.toArray(updateCalPersonArray);

        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // Only failed persons lose their mutex rows, so they can be calculated again while
        // successful ones stay locked.
        List<Long> personIndexIdList = this.getPersonIndexIdList(errorDataMap, calPersonList);
        // 保存执行结果
        TXHandle txHandle = TX.requiresNew();
        // Details, result table, persons and mutex cleanup run in one new transaction, so a
        // failure rolls back all of them and surfaces as a KDBizException to batchPushTax.
        try  {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetaiailArray.length > 0) {
                helper.update(updateCalDetaiailArray);
            }
            if (updateCalTableArray.length > 0) {
                helper.setEntityName("hsas_caltable");
                helper.update(updateCalTableArray);
            }
            helper.setEntityName("hsas_calperson");
            helper.update(updateCalPersonArray);
            // 失败的，需要删除互斥数据，允许重新计算
            if (personIndexIdList.size() > 0) {
                CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
            }
            txHandle.commit();
        } catch (Exception e) {
            logger.error("save data fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("",  e.getMessage()));
        } finally {
            txHandle.close();
        }

        // 自动执行税后计算
        if (calAfterTaxIdList.size() > 0){
            // After-tax calculation runs only after the commit, and only for persons the service
            // returned with a success status.
            CalOperationHelper.autoCalAfterTax(calAfterTaxIdList, calTaskId, calRecordId, calBatchId, resultCheck);
        }
    }

    /**
     * Maps failed calPersonIds to person index ids. Only persons present in calPersonList are
     * included, and an empty error map gives an empty list without building the lookup map.
     */
    private List<Long> getPersonIndexIdList(Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        if (errorDataMap.size() == 0) {
            return new ArrayList<>(0);
        }

        // toMap throws if the same person was added to calPersonList twice.
        Map<Long, DynamicObject> calPersonMap = calPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        List<Long> personIndexIdList = new ArrayList<>(errorDataMap.size());
        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            calPerson = calPersonMap.get(entry.getKey());
            if (calPerson != null) {
                personIndexIdList.add(calPerson.getLong("personhrv.personindexid"));
            }
        }
        return personIndexIdList;
    }

    /**
     * 保存推送失败数据
     * @param errorDataMap
     * @param calPersonList
     */
    private void saveExceptionData(Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // 已经中止计算，不需要更新人员状态为异常
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // Writes failure details with the push failure type, saves every collected person, and
        // frees the mutex rows of every person in calPersonList.
        DynamicObject[] updateCalDetaiailArray = this.getUpdateCalDetailData(errorDataMap, this.calTaskId, this.calRecordId, FailureTypeEnum.PUSHTAX_FAIL.getCode());
        DynamicObject[] updateCalPersonArray =  new DynamicObject[calPersonList.size()];
        calPersonList.toArray(updateCalPersonArray);

        // Unlike the success path, this takes every collected person, since on these paths
        // calPersonList holds only failed persons.
        List<Long> personIndexIdList = calPersonList.stream().map(obj -> obj.getLong("personhrv.personindexid")).collect(Collectors.toList());
        // 保存执行结果
        TXHandle txHandle = TX.requiresNew();
        // Runs in its own new transaction; a save failure is rolled back and rethrown as a
        // KDBizException.
        try  {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetaiailArray.length > 0) {
                helper.update(updateCalDetaiailArray);
            }
            helper.setEntityName("hsas_calperson");
            helper.update(updateCalPersonArray);
            // 失败的，需要删除互斥数据，允许重新计算
            CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
        } catch (Exception e) {
            logger.error("saveExceptionData fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("",  e.getMessage()));
        } finally {
            txHandle.close();
        }
    }


    /**
     * Loads the detail rows for the failed persons and sets failure type, failure message and
     * failed status on each. The array is sized by errorDataMap, so each failed person needs a
     * loaded detail row.
     */
    private DynamicObject[] getUpdateCalDetailData(Map<Long, String> errorDataMap,long calTaskId,long calRecordId,String failType){
        // 日志详情表数据改值并更新
        Map<Long, DynamicObject> calDetailMap = CalOperationHelper.getCalDetailsDataMap(errorDataMap.keySet(),calTaskId,calRecordId);
        DynamicObject calDetail = null;
        DynamicObject[] updateCalDetaiailArray = new DynamicObject[errorDataMap.size()];
        int index = 0;
        // Each entry's message becomes that person's failmsg; errorelement is set to a dash.
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            calDetail = calDetailMap.get(entry.getKey());
            calDetail.set("failtype", failType);
            calDetail.set("errorelement", "-");
            calDetail.set("failmsg", entry.getValue());
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            updateCalDetaiailArray[index] = calDetail;
            index++;

        }
        return updateCalDetaiailArray;
    }

    /**
     * 处理个税计算返回的数据
     * @param data
     * @param calPersonMap
     * @param errorDataMap
     * @param calPersonItemValMap
     * @param calPersonList
     * @return
     */
    public List<Long> handleResponseData(List<Map<String, Object>> data, Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap,
            Map<Long, Map<String, String>> calPersonItemValMap, DynamicObjectCollection calPersonList) {
        // Applies the per-person status from the service to the persons it names. The dataKey
        // values are the calPersonIds sent as srcDataKey, so each must still be in calPersonMap.
        DynamicObject calPerson = null;
        String calPersonId = null;
        List<Long> calAfterTaxIdList = new ArrayList<>(10);

        List<Map<String, Object>> itemList = null;
        Integer status = null;
        for (Map<String, Object> dataMap : data) {
            calPersonId = (String) dataMap.get("dataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));

            status = (Integer) dataMap.get("status");
            // Status 200 to 399 means the tax was calculated. The person is marked calculated and
            // pulled, its returned items are kept, and it is queued for after-tax calculation.
            if (status >= 200 && status < 400) {
                // 处理成功，抓取接口
                itemList = (List<Map<String, Object>>) dataMap.get("items");
                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                calPerson.set("pushtime", new Date());
                calPerson.set("pulltime", new Date());
                calPersonItemValMap.put(Long.valueOf(calPersonId), this.getTaxItemValue(itemList));

                // 需要重新执行税后计算流程
                calAfterTaxIdList.add(Long.valueOf(calPersonId));
                successCount++;
            } else if (status >= 100 && status < 200) {
                // 处理中，推送接口
                calPerson.set("taxstatus", TaxStateEnum.PUSHED.getCode());
                // Status 100 to 199 only marks the person as pushed with a push time; no values
                // are kept and the counters are not changed.
                calPerson.set("pushtime", new Date());
            } else if (status >= 400) {
                // 失败，记录错误信息
                errorDataMap.put(Long.valueOf(calPersonId), (String) dataMap.get("message"));
                // Status 400 and above records the service's message and a tax calculation error.
                // A status below 100 matches no branch, but the person is still saved below
                // unchanged.
                calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
                failCount++;
            }
            // Every returned person is added for saving, whatever its status.
            calPersonList.add(calPerson);
        }
        return calAfterTaxIdList;
    }

    /**
     * 获取个税计算结果项目
     * @param taxItemList
     * @return taxItem@@taxCategory=value
     */
    private Map<String, String> getTaxItemValue(List<Map<String, Object>> taxItemList) {
        // A missing or empty item list gives an empty map, so the person still counts as
        // successful but has no values.
        if (SWCListUtils.isEmpty(taxItemList)) {
            return new HashMap<>(0);
        }
        Map<String, String> taxItemValueMap = new HashMap<>(taxItemList.size());
        for (Map<String, Object> tempMap : taxItemList) {
            // Keys use the same taxItem@@taxCategory format as taxItemMapperSalaryMap. For
            // example, item 11 in category 22 with value 300 gives "11@@22" mapped to "300".
            taxItemValueMap.put(tempMap.get("taxItem") + "@@" + tempMap.get("taxCategory"),
                    String.valueOf(tempMap.get("itemValue")));
        }
        return taxItemValueMap;
    }

    /**
     * 调用个税接口
     * @param pushTaxRequest
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> invokeTaxCal(Map<String, Object> pushTaxRequest) {
        // Remote call to the tax calculation service. It returns a map with success, message,
        // currency and per-person data, and the private pushTax reads those keys.
        return (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "calculate",
                new Object[] { pushTaxRequest });
    }

    /**
     * 从缓存中获取方法参数
     * @param calTaskId
     * @param recordId
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMethodParamFromCache(long calTaskId, long recordId) {
        // The cache region and the entry key are the same record-scoped string, so all chunks of
        // one record share one parameter set.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        String paramJson = (String) appCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId),
                String.class);
        // A cached JSON string is deserialized back into a map; an empty or missing value falls
        // through to the database build, which also fills the cache.
        if (SWCStringUtils.isNotEmpty(paramJson)) {
            return (Map<String, Object>) SerializationUtils.fromJsonString(paramJson, Map.class);
        }

        // Only the first chunk of a record normally pays for the rule and scheme queries.
        return this.getMethodParamFromDB(calTaskId, recordId, appCache);
    }

    /**
     * Builds the push parameters from the payroll task, its calculation rule and its tax mapping
     * scheme. Dates are stored as yyyy-MM-dd strings and ids as strings so the map survives the
     * JSON round trip.
     */
    private Map<String, Object> getMethodParamFromDB(long calTaskId, long recordId, ISWCAppCache appCache) {
        DynamicObject calTask = this.getCalTaskInfo(calTaskId);

        // 先查询计算方案项目，区分出税前和税后项目
        Map<String, String> salaryItemInfoMap = new HashMap<>(16);
        // Splits the rule's salary items into pre-tax and after-tax lists and fills
        // salaryItemInfoMap with id to name, which error messages use.
        Map<String, List<Long>> itemMap = this.getSourceOrResultItemMap(calTask.getLong("calrulev.id"), salaryItemInfoMap);

        // 查询个税方案里的数据
        Map<String, Object> pushParamMap = new HashMap<>(16);
        // Adds the four mapping tables that getItemDataMapList and the result write-back read.
        this.buildTaxProjSchemeData(calTask.getLong("taxitemschemev.id"), itemMap.get("preSalaryItemIdList"), itemMap.get("afterSalaryItemIdList"), pushParamMap);

        // 组装方法参数并缓存
        pushParamMap.put("payDate", SWCDateTimeUtils.format(calTask.getDate("paydate"), "yyyy-MM-dd"));
        pushParamMap.put("startDate", SWCDateTimeUtils.format(calTask.getDate("startdate"), "yyyy-MM-dd"));
        pushParamMap.put("endDate", SWCDateTimeUtils.format(calTask.getDate("enddate"), "yyyy-MM-dd"));
        pushParamMap.put("country", String.valueOf(calTask.getLong("country.id")));
        pushParamMap.put("calTaskName", calTask.getString("name"));
        pushParamMap.put("calTaskNumber", calTask.getString("number"));
        pushParamMap.put("currency", String.valueOf(calTask.getLong("payrollgroupv.currency.id")));
        pushParamMap.put("exratetable", String.valueOf(calTask.getLong("payrollgroupv.exratetable.id")));
        // 是为了获取算薪结果
        pushParamMap.put("afterSalaryItemIdList", itemMap.get("afterSalaryItemIdList"));
        pushParamMap.put("preSalaryItemIdList", itemMap.get("preSalaryItemIdList"));
        pushParamMap.put("salaryItemInfoMap", salaryItemInfoMap);
        // 是为了获取汇率
        pushParamMap.put("exratedate", SWCDateTimeUtils.format(calTask.getDate("exratedate"), "yyyy-MM-dd"));
        // The cache is written only after every key is filled.
        appCache.put(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId),
                SerializationUtils.toJsonString(pushParamMap));
        return pushParamMap;
    }

    /**
     * Loads only the fields the push needs. batchPushTax also calls it for the country when
     * releasing resources.
     */
    private DynamicObject getCalTaskInfo(long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne(
                "number,name,startdate,enddate,calrulev.id,country.id,paydate,exratedate,payrollgroupv.currency.id,payrollgroupv.exratetable.id,taxitemschemev.id",
                calTaskId);
    }

    /**
     * 查询算薪结果的数据
     *
     * @param calTableIdList
     * @param preSalaryItemIdList
     * @return
     */
    private DynamicObjectCollection getCaltableResultData(List<Long> calTableIdList, List<Long> preSalaryItemIdList) {
        // 算薪结果表数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Restricts the result rows to this chunk's result tables and to pre-tax items only.
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", "in", preSalaryItemIdList);
        // Only entries with proration index 0 are read.
        filter.and("hsas_caltableentry.slprorationindex", "=", 0);
        String fields = "id,calpersonid,hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.datatype.id,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue";

        return helper.queryOriginalCollection(fields, new QFilter[] { filter });
    }

    /**
     * 包装推送个税请求包
     *
     * @param pushParamMap
     * @param calPersonMap
     * @param salaryFileRelMap
     * @param errorDataMap
     * @param calPersonList
     * @return
     */
    public Map<String, Object> packagePushTaxRequest(Map<String, Object> pushParamMap, Map<Long, DynamicObject> calPersonMap,
            Map<Long, Map<String, Long>> salaryFileRelMap, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // Builds one request element per person who has tax file info and at least one pushable
        // item. Everyone else is moved out of calPersonMap with a push error before the request is
        // returned.
        Map<String, Object> pushTaxRequest = new HashMap<>(16);
        String country = (String) pushParamMap.get("country");
        List<Long> preSalaryItemIdList = (List<Long>) pushParamMap.get("preSalaryItemIdList");

        // A person's calresultid is the id of its result-table row, and the lookup below depends
        // on that.
        List<Long> calTableIdList = calPersonMap.values().stream().map(calPerson -> calPerson.getLong("calresultid")).collect(Collectors.toList());
        // 算薪结果表数据
        DynamicObjectCollection calTableCollection = this.getCaltableResultData(calTableIdList, preSalaryItemIdList);

        // Each query row is one result entry, so grouping by table id gives one list of item rows
        // per person.
        Map<Long, List<DynamicObject>> calTableDataMap = calTableCollection.stream().collect(
                Collectors.groupingBy(calTable -> calTable.getLong("id")));

        Map<Long, String> tempErrorMap = new HashMap<>(16);
        // The placeholder {0} is filled with the comma-joined names of the unmatched salary items.
        String msg = ResManager.loadKDString("{0}：薪酬项目找不到对应纳税人类型和个税种类的个税项目，请在个税项目映射方案中维护。", "TaxDataPushService_5",
                "swc-hscs-business", new Object[0]);
        String noDataMsg = ResManager.loadKDString("所有个税源项目均为空，无法推送。", "TaxDataPushService_6",
                "swc-hscs-business", new Object[0]);

        List<Map<String, Object>> dataList = new ArrayList<>(calPersonMap.size());
        Long taxPayerTypeId = null;
        Map<String, Object> data = null;
        DynamicObject calPerson = null;
        List<DynamicObject> tempCalTableList = null;
        List<Map<String, Object>> itemList = null;
        Map<String, Long> taxFileInfoMap = null;
        Set<String> errorSalaryItemNameSet = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            data = new HashMap<>(16);
            calPerson = entry.getValue();
            taxFileInfoMap = salaryFileRelMap.get(calPerson.getLong("salaryfile.id"));
            // A person still in the map with no tax file info is left out of the request with no
            // error entry.
            if (taxFileInfoMap == null) {
                continue;
            }
            taxPayerTypeId = taxFileInfoMap.get("taxpayertype");
            data.put("srcDataKey", String.valueOf(entry.getKey()));
            data.put("taxFile", String.valueOf(taxFileInfoMap.get("taxfile"))); // 个税档案id
            data.put("taxUnit", String.valueOf(taxFileInfoMap.get("taxunit"))); // 个税申报单位id
            data.put("salaryFileNumber", calPerson.getString("filenumber")); // 薪资档案工号
            data.put("salaryPersonNumber", calPerson.getString("empnumber")); // 人员编码
            data.put("salaryPersonName", calPerson.getString("name")); // 人员姓名

            tempCalTableList = calTableDataMap.get(calPerson.getLong("calresultid"));
            // No pre-tax result row means nothing can be pushed for this person.
            if (tempCalTableList == null || tempCalTableList.size() == 0) {
                tempErrorMap.put(entry.getKey(), noDataMsg);
                continue;
            }

            errorSalaryItemNameSet = new HashSet<>(16);
            // 组装工资项目数据
            itemList = this.getItemDataMapList(tempCalTableList, pushParamMap, taxPayerTypeId, errorSalaryItemNameSet);

            // An empty list means no pre-tax value could be pushed or no after-tax item could be
            // requested.
            if (SWCListUtils.isEmpty(itemList)) {
                tempErrorMap.put(entry.getKey(), MessageFormat.format(msg, SWCListUtils.join(errorSalaryItemNameSet, ",")));
                continue;
            }

            data.put("items", itemList);
            dataList.add(data);
        }

        pushTaxRequest.put("srcType", "1"); // 来源类型（薪酬事务：1）
        pushTaxRequest.put("calTaskNumber", pushParamMap.get("calTaskNumber"));
        pushTaxRequest.put("calTaskName", pushParamMap.get("calTaskName"));
        pushTaxRequest.put("belongStartDate", pushParamMap.get("startDate"));
        pushTaxRequest.put("belongEndDate", pushParamMap.get("endDate"));
        pushTaxRequest.put("payDate", pushParamMap.get("payDate"));
        pushTaxRequest.put("country", country);
        pushTaxRequest.put("currency", pushParamMap.get("currency"));
        pushTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        pushTaxRequest.put("langCode", Lang.get().getLangTag());
        // The calculation record id goes with the request as operateKey, the same value the tax
        // file match sends.
        pushTaxRequest.put("operateKey", String.valueOf(calRecordId));

        pushTaxRequest.put("data", dataList);
        // Refused persons leave calPersonMap only after the loop, because removing them during the
        // iteration would break the entry iterator.
        this.handleCheckNoPassData(tempErrorMap, calPersonMap, calPersonList);
        errorDataMap.putAll(tempErrorMap);

        return pushTaxRequest;
    }

    /**
     * Moves each refused person out of calPersonMap with a push error status so it is saved with
     * the failures. Ids already gone from the map are skipped.
     */
    private void handleCheckNoPassData(Map<Long, String> tempErrorMap, Map<Long, DynamicObject> calPersonMap, DynamicObjectCollection calPersonList) {
        if (tempErrorMap.size() == 0) {
            return;
        }

        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : tempErrorMap.entrySet()) {
            // remove both drops the person from later steps and returns it for marking.
            calPerson = calPersonMap.remove(entry.getKey());
            if (calPerson == null) {
                continue;
            }
            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
        }
    }

    /**
     * 查询薪资档案关联的个税档案信息
     *
     * @param payDate
     * @param calPersonMap
     * @param countryId
     * @param errorDataMap
     * @param calPersonList
     * @return key为薪资档案id，value结构为：taxpayertype 纳税人类型id，
     *         taxfile 个税档案id，taxunit 个税申报单位id
     */
    public Map<Long, Map<String, Long>> getSalaryTaxFileRelMap(Date payDate, Map<Long, DynamicObject> calPersonMap, Long countryId,
            Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // Resolves each salary file to its tax file, tax unit and taxpayer type. Persons without a
        // usable match are removed from calPersonMap with a message. The returned map holds only
        // files that matched.
        Map<Long, Map<String, Long>> salaryFileRelMap = new HashMap<>(16);
        Set<Long> salaryFileIdSet = calPersonMap.values().stream().map(calPerson -> calPerson.getLong("salaryfile.id")).collect(Collectors.toSet());
        DynamicObjectCollection list = CalOperationHelper.getSalaryTaxFileRelData(salaryFileIdSet);

        // One salary file can link to several tax files; the service chooses among the grouped
        // ids.
        Map<Long, List<DynamicObject>> fileMap = list.stream().collect(Collectors.groupingBy(obj -> obj.getLong("salaryfile.id")));
        // Assumes each salary file belongs to only one person in the chunk; a repeated salary file
        // id makes toMap throw.
        Map<Long, DynamicObject> salaryFileMap = calPersonMap.values().stream().collect(Collectors.toMap(obj -> obj.getLong("salaryfile.id"),
                obj -> obj));
        Set<Long> hasRelFileIdSet = list.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());
        // What remains are files with no tax file link at all. For example, files {1,2,3} with
        // links for {1,3} leave {2}.
        salaryFileIdSet.removeAll(hasRelFileIdSet);

        if (salaryFileIdSet.size() > 0) {
            // 还有没有得到个税档案
            String msg = ResManager.loadKDString("薪资档案没有关联个税档案。", "TaxDataPushService_3", "swc-hscs-business", new Object[0]);
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, salaryFileIdSet, msg, salaryFileMap);
        }

        // With no linked file, the remote call is skipped and an empty map tells the caller to
        // save failures.
        if (hasRelFileIdSet.size() == 0) {
            return salaryFileRelMap;
        }
        Map<String, Object> requestMap = new HashMap<>(16);
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        Map<String, Object> tempMap = null;
        DynamicObject tempCalPerson = null;
        for (Map.Entry<Long, List<DynamicObject>> entry : fileMap.entrySet()) {
            tempMap = new HashMap<>(3);
            tempMap.put("salaryFile", entry.getKey());
            tempCalPerson = salaryFileMap.get(entry.getKey());
            tempMap.put("srcDataKey", String.valueOf(tempCalPerson.getLong("id")));
            // Each element carries the salary file, the person id as srcDataKey, and the set of
            // linked tax file ids.
            tempMap.put("taxFiles", entry.getValue().stream().map(obj -> obj.getLong("taxfile")).collect(Collectors.toSet()));
            dataList.add(tempMap);
        }

        // Asks the service to return taxpayer type and tax unit for each matched tax file.
        List<String> propList = new ArrayList<>(2);
        propList.add("taxpayertype");
        propList.add("taxunit");

        requestMap.put("props", propList);
        requestMap.put("operateKey", String.valueOf(calRecordId));
        requestMap.put("country", countryId);
        requestMap.put("srcType", "1"); // 来源类型（薪酬事务：1）
        requestMap.put("payDate", payDate);
        requestMap.put("operator", RequestContext.get().getCurrUserId());
        requestMap.put("langCode", Lang.get().getLangTag());
        requestMap.put("data", dataList);

        CalUtils.printLog("matchTaxFiles request==>", requestMap);
        Map<String, Object> response = null;
        try {
            response = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "matchCalTaxFiles",
                    new Object[] { requestMap });
        } catch (Exception e) {
            logger.error("matchTaxFiles error,", e);
            String msg = ResManager.loadKDString("调用获取个税档案接口失败。", "TaxDataPushService_2", "swc-hscs-business", new Object[0]);
            // A failed call fails every linked file's person with the call-failure message.
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, msg, salaryFileMap);
            return salaryFileRelMap;
        }

        CalUtils.printLog("matchTaxFiles response==>", response);
        // A response with success false fails every linked file with the service's message.
        if (!(Boolean) response.get("success")) {
            logger.info("matchCalTaxFiles response fail");
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, (String) response.get("message"), salaryFileMap);
            return salaryFileRelMap;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> resultDataList = (List<Map<String, Object>>) response.get("data");
        String msg = ResManager.loadKDString("薪资档案关联的个税档案在当前期间内没有有效的版本。", "TaxDataPushService_4",
                "swc-hscs-business", new Object[0]);

        // Empty result data means no linked tax file is valid for the pay date period.
        if (resultDataList == null || resultDataList.size() == 0) {
            this.dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, msg, salaryFileMap);
            return salaryFileRelMap;
        }

        String taxPayerTypeMsg = ResManager.loadKDString("薪资档案关联的个税档案在当前期间内没有找到纳税人类型信息。", "TaxDataPushService_7", "swc-hscs-business",
                new Object[0]);
        Boolean isSuccess = null;
        Map<String, Long> taxFileInfoMap = null;
        Long salaryFileId = null;
        DynamicObject calPerson = null;
        DynamicObject tempObj = null;
        DynamicObject taxUnit = null;
        // Each result row names its salary file, which is used to find the person through
        // salaryFileMap.
        for (Map<String, Object> dataMap : resultDataList) {
            isSuccess = (Boolean) dataMap.get("success");
            salaryFileId = (Long) dataMap.get("salaryFile");
            tempObj = (DynamicObject) dataMap.get("taxpayertype");

            // A row that failed or lacks a taxpayer type removes its person. The
            // missing-taxpayer-type message takes precedence even when success is false.
            if (isSuccess == null || !isSuccess || tempObj == null) {
                // 获取不到，直接处理掉
                calPerson = salaryFileMap.get(salaryFileId);
                calPersonMap.remove(calPerson.getLong("id"));

                calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
                calPersonList.add(calPerson);
                if (tempObj == null) {
                    errorDataMap.put(calPerson.getLong("id"), taxPayerTypeMsg);
                } else {
                    errorDataMap.put(calPerson.getLong("id"), msg);
                }
                continue;
            }
            taxUnit = (DynamicObject) dataMap.get("taxunit");

            // If two rows name the same salary file, the later row's values replace the earlier
            // ones.
            taxFileInfoMap = salaryFileRelMap.getOrDefault(salaryFileId, new HashMap<>(3));
            taxFileInfoMap.put("taxfile", (Long) dataMap.get("boid"));
            taxFileInfoMap.put("taxunit", taxUnit.getLong("id"));
            taxFileInfoMap.put("taxpayertype", tempObj.getLong("id"));
            salaryFileRelMap.put(salaryFileId, taxFileInfoMap);
        }
        return salaryFileRelMap;
    }

    /**
     * Fails the persons of the given salary files with one message; file ids with no person in
     * salaryFileMap are skipped.
     */
    private void dealQueryTaxFileFailData(Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap,
            DynamicObjectCollection calPersonList, Set<Long> salaryFileIdSet, String msg, Map<Long, DynamicObject> salaryFileMap) {
        DynamicObject calPerson = null;
        for (Long fileId : salaryFileIdSet) {
            calPerson = salaryFileMap.get(fileId);
            if (calPerson == null) {
                continue;
            }
            calPersonMap.remove(calPerson.getLong("id"));

            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
            errorDataMap.put(calPerson.getLong("id"), msg);
        }
    }

    /**
     * Marks every person still in calPersonMap with a tax calculation error and the given message.
     * The map itself is not cleared.
     */
    private void dealPushTaxFailData(Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList,
            String msg) {
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calPerson = entry.getValue();
            errorDataMap.put(calPerson.getLong("id"), msg);
            calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
            calPersonList.add(calPerson);
        }
    }

    /**
     * Builds the request items for one person. Pre-tax values are pushed with direction 1, and
     * mapped after-tax items are requested with direction 2 and a null value. If either side ends
     * up with nothing, the list is emptied and the unmatched item names are reported.
     */
    private List<Map<String, Object>> getItemDataMapList(List<DynamicObject> calTableList, Map<String, Object> pushParamMap, Long taxPayerTypeId,
            Set<String> errorSalaryItemNameSet) {
        List<Map<String, Object>> itemList = new ArrayList<>(10);

        // Keys are salaryItemId@taxPayerTypeId for pre-tax rows, and taxPayerTypeId, then
        // salaryItemId, for after-tax rows, as built in buildTaxProjSchemeData.
        Map<String, Map<String, String>> preSalaryTaxRelMap = (Map<String, Map<String, String>>) pushParamMap.get("preSalaryTaxRelMap");
        Map<String, Map<String, Map<String, String>>> afterSalaryTaxRelMap = (Map<String, Map<String, Map<String, String>>>) pushParamMap
                .get("afterSalaryTaxRelMap");
        Map<String, Object> itemMap = null;
        Map<String, String> tempMap = null;

        Map<String, String> salaryItemInfoMap = (Map<String, String>) pushParamMap.get("salaryItemInfoMap");
        List<Long> preSalaryItemIdList = (List<Long>) pushParamMap.get("preSalaryItemIdList");
        Set<String> preCategorySet = new HashSet<>(16);
        // Stays true unless a mapped pre-tax item has a non-empty value, so mapped but empty
        // values alone still empty the list.
        boolean isPreNoMatch = true;
        List<String> preErrorList = new ArrayList<>(10);
        List<String> afterErrorList = new ArrayList<>(10);
        String itemValue = null;
        Long salaryItemId = null;
        for (DynamicObject obj : calTableList) {
            salaryItemId = obj.getLong("hsas_caltableentry.salaryitem.id");
            // The query already filters to pre-tax items; this check also uses the cached list.
            if (!preSalaryItemIdList.contains(salaryItemId)) {
                continue;
            }
            // Mappings are chosen per taxpayer type, so one salary item can map to different tax
            // items for different taxpayers.
            tempMap = preSalaryTaxRelMap.get(salaryItemId + "@" + taxPayerTypeId);
            if (tempMap == null) {
                preErrorList.add(salaryItemInfoMap.get(String.valueOf(salaryItemId)));
                continue;
            }

            // Values that come back null or empty are not pushed.
            itemValue = this.getItemValue(obj);
            logger.info("salaryitemid:{},itemValue:{}", salaryItemId, itemValue);
            if (SWCStringUtils.isNotEmpty(itemValue)) {
                itemMap = new HashMap<>(5);
                itemMap.put("taxItem", tempMap.get("taxitem"));
                itemMap.put("taxCategory", tempMap.get("taxcategory"));
                itemMap.put("dataDirect", "1"); // 数据流向：1：推送至个税；2：获取自个税
                itemMap.put("itemValueEnc", null);
                itemMap.put("itemValue", itemValue); // 字段值
                itemList.add(itemMap);
                isPreNoMatch = false;

                preCategorySet.add(tempMap.get("taxcategory"));
            }

        }

        boolean isAfterNoMatch = true;
        // An after-tax item is requested only if its tax category matches a category that received
        // a pushed pre-tax value.
        Map<String, Map<String, String>> tempAfterSalaryTaxRelMap = afterSalaryTaxRelMap.get(String.valueOf(taxPayerTypeId));
        if (tempAfterSalaryTaxRelMap != null) {
            for (Map.Entry<String, Map<String, String>> entry : tempAfterSalaryTaxRelMap.entrySet()) {
                // Example: pushed categories {C1}, after items X in C1 and Y in C2; X is requested
                // and Y is noted. Y is reported only if no after item matched at all.
                if (!preCategorySet.contains(entry.getValue().get("taxcategory"))) {
                    afterErrorList.add(salaryItemInfoMap.get(entry.getKey()));
                    continue;
                }

                itemMap = new HashMap<>(5);
                tempMap = entry.getValue();
                itemMap.put("taxItem", tempMap.get("taxitem"));
                itemMap.put("taxCategory", tempMap.get("taxcategory"));
                itemMap.put("dataDirect", "2"); // 数据流向：1：推送至个税；2：获取自个税
                itemMap.put("itemValueEnc", null);
                itemMap.put("itemValue", null); // 字段值
                itemList.add(itemMap);
                isAfterNoMatch = false;
            }
        } else {
            // With no after-tax mapping for this taxpayer type, every after-tax item of the rule
            // is reported by name.
            List<Long> afterSalaryItemIdList = (List<Long>) pushParamMap.get("afterSalaryItemIdList");
            afterSalaryItemIdList.stream().forEach(id -> afterErrorList.add(salaryItemInfoMap.get(String.valueOf(id))));

        }

        // Clearing here makes packagePushTaxRequest refuse the person with the listed item names.
        if (isPreNoMatch) {
            errorSalaryItemNameSet.addAll(preErrorList);
            itemList.clear();
        }

        if (isAfterNoMatch) {
            errorSalaryItemNameSet.addAll(afterErrorList);
            itemList.clear();
        }
        return itemList;
    }

    /**
     * Reads the entry value in the field chosen by the item's data type id, as text. Any other
     * data type id returns null, and the caller then skips the item.
     */
    private String getItemValue(DynamicObject obj) {
        // 获取字段值
        long dataTypeId = obj.getLong("hsas_caltableentry.salaryitem.datatype.id");
        String itemValue = null;
        // toPlainString avoids exponent notation, so a stored 1E+3 is sent as "1000".
        if (dataTypeId == 1020L) {
            itemValue = obj.getBigDecimal("hsas_caltableentry.calamountvalue").toPlainString();
        } else if (dataTypeId == 1010L) {
            itemValue = obj.getBigDecimal("hsas_caltableentry.numvalue").toPlainString();
        } else if (dataTypeId == 1030L) {
            itemValue = obj.getString("hsas_caltableentry.textvalue");
        } else if (dataTypeId == 1050L) {
            itemValue = SWCDateTimeUtils.format(obj.getDate("hsas_caltableentry.datevalue"), "yyyy-MM-dd");
        }
        return itemValue;
    }

    /**
     * Sorts the rule's salary items by tax tag: "1" goes to the pre-tax list and "2" to the
     * after-tax list, and any other tag is ignored. Names are recorded only for the two kept
     * groups.
     */
    private Map<String, List<Long>> getSourceOrResultItemMap(long calRulevId, Map<String, String> salaryItemInfoMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "=", calRulevId);
        DynamicObjectCollection calRuleCollection = helper.queryOriginalCollection(
            "calruleitementry.salaryitem.taxtag,calruleitementry.salaryitem.id,calruleitementry.salaryitem.name",
                new QFilter[] { filter });

        List<Long> preSalaryItemIdList = new ArrayList<>(10);
        List<Long> afterSalaryItemIdList = new ArrayList<>(10);

        for (DynamicObject calRuleItem : calRuleCollection) {
            String taxTag = calRuleItem.getString("calruleitementry.salaryitem.taxtag");
            switch (taxTag) {
                case "1":
                    preSalaryItemIdList.add(calRuleItem.getLong("calruleitementry.salaryitem.id"));
                    salaryItemInfoMap.put(String.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")),
                        calRuleItem.getString("calruleitementry.salaryitem.name"));
                    break;
                case "2":
                    afterSalaryItemIdList.add(calRuleItem.getLong("calruleitementry.salaryitem.id"));
                    salaryItemInfoMap.put(String.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")),
                        calRuleItem.getString("calruleitementry.salaryitem.name"));
                    break;
                default:
                    break;
            }
        }

        Map<String, List<Long>> itemMap = new HashMap<>(2);
        itemMap.put("preSalaryItemIdList", preSalaryItemIdList);
        itemMap.put("afterSalaryItemIdList", afterSalaryItemIdList);
        return itemMap;
    }

    /**
     * Turns the tax mapping scheme into lookup tables, keeping only entries whose salary item is
     * in this rule's pre-tax or after-tax list.
     */
    private void buildTaxProjSchemeData(long taxProjSchemevId, List<Long> preSalaryItemIdList, List<Long> afterSalaryItemIdList,
            Map<String, Object> pushParamMap) {

        Map<String, Map<String, String>> preSalaryTaxRelMap = new HashMap<>(16);

        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        // The scheme is loaded with its entry collections, which the two loops below read.
        DynamicObject taxProjSchData = taxHelper.queryOne(taxProjSchemevId);

        Map<String, String> taxItemMapperSalaryMap = new HashMap<>(16);
        Map<String, String> salaryDataTypeMap = new HashMap<>(16);

        Map<String, String> tempMap = null;
        for (DynamicObject entry : taxProjSchData.getDynamicObjectCollection("salarymapentry")) {
            if (!preSalaryItemIdList.contains(entry.getLong("presalaryitem.id"))) {
                continue;
            }

            tempMap = new HashMap<>(2);
            tempMap.put("taxcategory", String.valueOf(entry.getLong("pretaxcategory.id")));
            tempMap.put("taxitem", String.valueOf(entry.getLong("pretaxitem.id")));
            // One key per salary item and taxpayer type; a later entry with the same pair replaces
            // the earlier one.
            preSalaryTaxRelMap.put(entry.getLong("presalaryitem.id") + "@" + entry.getLong("pretaxcategory.taxpayertype.id"), tempMap);
        }

        Map<String, Map<String, String>> tempAfterSalaryTaxMap = null;
        Map<String, Map<String, Map<String, String>>> afterSalaryTaxRelMap = new HashMap<>(16);
        for (DynamicObject entry : taxProjSchData.getDynamicObjectCollection("taxmapentry")) {
            if (!afterSalaryItemIdList.contains(entry.getLong("aftersalaryitem.id"))) {
                continue;
            }

            // Groups after-tax mappings by taxpayer type, creating each inner map the first time
            // that type appears.
            tempAfterSalaryTaxMap = afterSalaryTaxRelMap.get(String.valueOf(entry.getLong("aftertaxcategory.taxpayertype.id")));
            if (tempAfterSalaryTaxMap == null) {
                tempAfterSalaryTaxMap = new HashMap<>(16);
                afterSalaryTaxRelMap.put(String.valueOf(entry.getLong("aftertaxcategory.taxpayertype.id")), tempAfterSalaryTaxMap);
            }

            tempMap = new HashMap<>(2);
            tempMap.put("taxcategory", String.valueOf(entry.getLong("aftertaxcategory.id")));
            tempMap.put("taxitem", String.valueOf(entry.getLong("aftertaxitem.id")));
            tempAfterSalaryTaxMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")), tempMap);

            salaryDataTypeMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")),
                    String.valueOf(entry.getLong("aftersalaryitem.datatype.id")));
            // The taxItem@@category key matches the keys getTaxItemValue builds from the response,
            // which lets returned values be traced back to salary items.
            taxItemMapperSalaryMap.put(entry.getLong("aftertaxitem.id") + "@@" + entry.getLong("aftertaxcategory.id"),
                    String.valueOf(entry.getLong("aftersalaryitem.id")));
        }

        // All four tables go into the parameter map, so they are cached along with the rest.
        pushParamMap.put("preSalaryTaxRelMap", preSalaryTaxRelMap);
        pushParamMap.put("afterSalaryTaxRelMap", afterSalaryTaxRelMap);
        pushParamMap.put("taxItemMapperSalaryMap", taxItemMapperSalaryMap);
        pushParamMap.put("salaryDataTypeMap", salaryDataTypeMap);

    }

}
