/*
 * Runs one calculation batch for a list of calculation-person ids. It stops at once if the record
 * is terminated, marks the request as in progress, and can first take the per-person calculation
 * mutex and run accumulation checks. "taxCal" and "pullTax" go straight to tax push or pull. Other
 * types are validated against the individual tax service, then compiled formulas run over chunks
 * of persons in a thread pool. The three ids from the constructor and the record-scoped app cache
 * (which holds "oldCalStatusMap" and the cached parameters) are shared by every method. Persons
 * who fail a check are written back in a separate transaction by handleCheckErrorData, while a
 * whole-stage failure goes through handleException.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.business.cal.tax.service.TaxDataPullService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;

/**
 * The three ids are kept as strings and parsed with Long.valueOf or Long.parseLong at each use, so
 * every one of them must be a numeric string or those calls throw NumberFormatException.
 */
public class CalService {

    private static final Log log = LogFactory.getLog(CalService.class);

    /**
     * Chunk size passed to SWCListUtils.split in cal; each resulting sub-list becomes one
     * CalculateThreadTask.
     */
    private static final int DEFAULT_SIZE = 500;

    private String calTaskId;

    private String recordId;

    private String calBatchId;

    public CalService(String calTaskId, String recordId, String calBatchId) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.calBatchId = calBatchId;
    }

    /**
     * calPersonIdList is narrowed step by step (mutex, accumulation check, tax trial check) and
     * reassigned; only persons left after every step reach the formula tasks. When
     * isNeedCheckOrder is false, the mutex and accumulation steps are skipped and the caller's
     * list is used as is, so it must support removal for beforeCalCheckForTax.
     */
    public void cal(List<Long> calPersonIdList, String calType, boolean resultCheck, boolean isNeedCheckOrder) {

        log.info("begin cal,recordId = {},calBatchId = {},calType = {}", recordId, calBatchId, calType);

        // A terminated record returns before anything is written, including the DOING status and
        // the operation record.
        if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
            return;
        }

        // 更新计算请求状态为进行中
        Date startDate = new Date();
        // startDate is taken before any check, so every addCalOperation call below records the
        // time from this point, whichever exit is taken.
        CalRequestHelper.updateCalRequest(Long.valueOf(recordId), CalRequestStatusEnum.DOING.getCode());

        // Record-scoped cache shared with handleCheckErrorData and getNoCHeckPassCalPersonArray
        // (which read "oldCalStatusMap" from it) and with the parameter cache below.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        // 1、校验核算结果
        try {
            if (isNeedCheckOrder) {
                // 判断计算人员是否互斥
                calPersonIdList = this.checkAndAddSalaryCalMutex(calPersonIdList, calType, appCache);
                if (calPersonIdList.isEmpty()) {
                    // 没有可计算的人员
                    addCalOperation(calType, startDate);
                    return;
                }
                AccCheckService checkService = new AccCheckService(Long.parseLong(calTaskId), Long.parseLong(recordId));
                Map<Long, String> errorMap = checkService.checkAccForCal(calPersonIdList);
                // Persons with an accumulation-check error are dropped here and written as failed
                // below, with isCalMutexFlag false so their just-added mutex rows are deleted too.
                calPersonIdList = calPersonIdList.stream().filter(id -> !errorMap.containsKey(id))
                    .collect(Collectors.toList());
                handleCheckErrorData(errorMap, appCache, calType, null, false);
            }
        } catch (Exception ex) {
            // Any exception in the mutex or accumulation step fails every person still in
            // calPersonIdList with CHECK_FAIL, then still records the operation before returning.
            log.error("checkAccForCal error,msg=>", ex);
            handleException(calPersonIdList, calType, resultCheck, ex, FailureTypeEnum.CHECK_FAIL.getCode());
            addCalOperation(calType, startDate);
            return;
        }
        // 2、校验完后规则人数不为0，进入逻辑校验
        if (calPersonIdList.isEmpty()) {
            addCalOperation(calType, startDate);
            return;
        }
        // Tax push and tax pull skip the tax trial check and formula compilation entirely, and
        // this branch records no analysis operation.
        if (SWCStringUtils.equals(calType, "taxCal")
            || SWCStringUtils.equals(calType, "pullTax")) {
            // 税金推送和税金拉取,省却其他
            stepCalByCalType(calPersonIdList, calType, resultCheck);
        } else {
            try {
                // Removes persons who fail the tax trial check from the list and writes them back
                // as failed; the returned list is the same list object.
                calPersonIdList = beforeCalCheckForTax(calPersonIdList, calType, appCache);
            } catch (Exception e) {
                log.error("beforeCalCheckForTax error,msg=>", e);
                handleException(calPersonIdList, calType, resultCheck, e, FailureTypeEnum.CHECK_FAIL.getCode());
                addCalOperation(calType, startDate);
                return;
            }
            // 校验完后规则人数不为0，进入计算步骤
            if (calPersonIdList.isEmpty()) {
                addCalOperation(calType, startDate);
                return;
            }

            CalParamVO calParamVO = new CalParamVO();
            FormulaParse formulaParse = null;
            FormulaParse convertFormulaCal = null;
            try {
                // The key depends only on record and calType, so parameters are built once by
                // HandleParamsBeforeCalService and reused by later batches of the same record and
                // type.
                String key = String.format("CALPARAM_%s_%s", recordId, calType);
                CalParamCacheInfo calParamInfo = appCache.get(key, CalParamCacheInfo.class);
                if (null == calParamInfo) {
                    HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
                    calParamInfo = handleParamsBeforeCalService.handleParamsBeforCal(Long.valueOf(calTaskId),
                        Long.valueOf(recordId), calType);
                    appCache.put(key, calParamInfo);
                }
                // One CalParamVO is shared by every thread task created below, so tasks see the
                // same parameter maps.
                calParamVO.setCalBatchId(calBatchId);
                calParamVO.setRecordId(recordId);
                calParamVO.setCalTaskId(calTaskId);
                calParamVO.setCalParamMap(calParamInfo);
                calParamVO.setAccMemberMap(calParamInfo.getAccMemberMap());
                calParamVO.setCalType(calType);
                calParamVO.setUniqueCodeMap(calParamInfo.getItemUniqueCodeMap());
                calParamVO.setResultCheck(resultCheck);

                // Both builders null out the formula lists and function maps on the object they
                // compile from after compiling, so calParamInfo (and its convert settings) cannot
                // be compiled again in this call.
                formulaParse = createAndGetCalClass(calParamInfo);
                convertFormulaCal = createConvertCalClass(calParamInfo);
            } catch (Exception e) {
                log.error("create cal class error,calbatchId={},msg = {}", calBatchId, e.getMessage());
                log.error(e);
                // Parameter-building or compile errors fail the whole list with ANALYSIS_FAIL, as
                // distinct from CHECK_FAIL and CAL_FAIL.
                handleException(calPersonIdList, calType, resultCheck, e, FailureTypeEnum.ANALYSIS_FAIL.getCode());
                addCalOperation(calType, startDate);
                return;
            }
            // On the success path the operation is recorded after compilation and before the
            // formula tasks run.
            addCalOperation(calType, startDate);

            // 创建计算线程，循环提交到线程池
            try {
                log.info("invoke CalculateThreadTask start");
                List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, DEFAULT_SIZE);
                List<CalculateThreadTask> taskList = new ArrayList<>(splitList.size());
                // Empty concurrent map shared by all tasks of this batch, so the threads can store
                // and read entries in it concurrently.
                Map<String, FormulaParse> threadClassMap = new ConcurrentHashMap<>(10);
                for (List<Long> list : splitList) {
                    // RequestContext.get() is read on this thread and passed into each task
                    // explicitly, along with the same compiled main and convert formula instances.
                    CalculateThreadTask task = new CalculateThreadTask(list, formulaParse, threadClassMap, calParamVO,
                        RequestContext.get(), convertFormulaCal);
                    taskList.add(task);
                }

                // The try/catch around this call marks every remaining person failed with CAL_FAIL
                // only if task creation or this invocation itself throws.
                SWCThreadPoolFactory.getFormulaCalThreadpool().invokeAll(taskList);
                log.info("invoke CalculateThreadTask end");
            } catch (Exception e) {
                // 提交任务异常，认为计算任务失败
                log.error("submit cal task error,calBatchId= {},msg = {}", calBatchId, e.getMessage());
                log.error(e);
                handleException(calPersonIdList, calType, resultCheck, e, FailureTypeEnum.CAL_FAIL.getCode());
            }
            log.info("end cal,recordId = {},calBatchId = {},calType = {}", recordId, calBatchId, calType);
        }

    }

    /**
     * Records an ANALYSIS operation for this record and batch with the current trace id and both
     * counts set to zero.
     */
    private void addCalOperation(String calType, Date startDate) {
        CalOperationVO operationVO =
            CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, 0, 0);
        CalUtils.addCalOperation(Long.parseLong(recordId), Long.parseLong(calBatchId),
            OperationTypeEnum.ANALYSIS.getCode(), startDate, operationVO);
    }

    /**
     * Writes a failure result for the whole list. It builds one failure record per person carrying
     * the exception message, serializes them into the batch-scoped cache
     * "calbatch_result_<batchId>" under "result_cache_key", and only then sends the save message
     * that names that cache key. The put must come before the send so the saved result is there
     * when it is read.
     */
    private void handleException(List<Long> calPersonIdList, String calType, boolean resultCheck, Exception ex,
        String failureType) {
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", this.calBatchId);
        ISWCAppCache resultAppCache = SWCAppCache.get(resultKey);
        String errorElement = CalReportUtils.getErrorElement(failureType, null);
        List<CalRecordVO> calRecordList =
            CalUtils.getCalRecordList(calPersonIdList, ex.getMessage(), failureType, errorElement);
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        batchResultVO.setCalRecordList(calRecordList);
        resultAppCache.put("result_cache_key", SerializationUtils.toJsonString(batchResultVO));

        CalUtils.sendSaveMessage(calBatchId, calTaskId, recordId, resultKey, calType, resultCheck, calPersonIdList);
    }

    /**
     * Does nothing when errorMap is empty. A null calPersonArray means the persons are loaded by
     * errorMap's keys and their statuses restored from "oldCalStatusMap"; a supplied array is
     * written as given, and only its person index ids are collected. isCalMutexFlag true (from the
     * mutex step) skips deleting mutex rows for these persons.
     */
    private void handleCheckErrorData(Map<Long, String> errorMap, ISWCAppCache appCache, String calType,
        DynamicObject[] calPersonArray, boolean isCalMutexFlag) {
        if (errorMap.size() == 0) {
            return;
        }
        ISWCAppCache calProgressAppCache =
            SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        // Every detail row of this task, record and batch whose person is in errorMap is set to
        // CHECK_FAIL with the person's message.
        DynamicObject[] calDetailArray = this.getUpdateCalDetails(errorMap);
        List<Long> personIndexIdList = null;
        if (calPersonArray == null) {
            @SuppressWarnings("unchecked")
            Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap", Map.class);
            personIndexIdList = new ArrayList<>(errorMap.size());
            calPersonArray = this.getUpdateCalPerson(errorMap.keySet(), oldCalStatusMap, personIndexIdList);
        } else {
            personIndexIdList = Arrays.asList(calPersonArray).stream()
                .map(obj -> obj.getLong("personhrv.personindexid"))
                .collect(Collectors.toList());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        // requiresNew gives these updates their own transaction, independent of any transaction
        // the caller is in.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.update(calDetailArray);
            helper.setEntityName("hsas_calperson");
            helper.update(calPersonArray);

            // 删除计算人员互斥信息
            if (!isCalMutexFlag) {
                CalUtils.deleteSalaryCalMutexData(personIndexIdList, Long.parseLong(calTaskId));
            }

            // errorMap.size() is passed as the count for this save step; when the call reports the
            // record finished, the record's cached calculation data is released and the payroll
            // task status is refreshed.
            boolean isFinish = CalUtils.updateSaveProcess(0, errorMap.size(), 0, calProgressAppCache, calType,
                Long.parseLong(calTaskId), Long.parseLong(recordId));
            if (isFinish) {
                CalUtils.releaseCalCacheData(Long.parseLong(recordId));
                PayrollTaskHelper.updateCalPayRollTaskStatus(Long.valueOf(this.calTaskId));
            }

            // 计算已终止时回滚
            if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            log.error("handleCheckErrorData error,msg =>", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

    }

    /**
     * Loads persons of this task only, resets each calstatus to the value stored in
     * oldCalStatusMap under the person id as a string, and appends each person index id to the
     * caller's list as a side effect.
     */
    private DynamicObject[] getUpdateCalPerson(Set<Long> calPersonIdSet, Map<String, String> oldCalStatusMap,
        List<Long> personIndexIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "=", Long.valueOf(calTaskId));
        qFilter.and("id", "in", calPersonIdSet);
        DynamicObject[] calPersonArray = helper.query(
            "id,calstatus,personhrv.personindexid", new QFilter[] { qFilter });
        // 复原状态
        for (DynamicObject calPerson : calPersonArray) {
            calPerson.set("calstatus", oldCalStatusMap.get(String.valueOf(calPerson.getLong("id"))));
            personIndexIdList.add(Long.valueOf(calPerson.getLong("personhrv.personindexid")));
        }
        return calPersonArray;
    }

    /**
     * Builds the failed detail rows. Rows are keyed by calpersonid, so two detail rows for one
     * person in this batch make Collectors.toMap throw IllegalStateException. Persons with no
     * detail row are skipped, and every queried row is returned.
     */
    private DynamicObject[] getUpdateCalDetails(Map<Long, String> errorMap) {
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=", Long.valueOf(calTaskId));
        qFilter.and("record.id", "=", Long.valueOf(recordId));
        qFilter.and("batch.id", "=", Long.valueOf(calBatchId));
        qFilter.and("calpersonid", "in", errorMap.keySet());
        DynamicObject[] calDetails = calDetailHelper.query(
            "id,failtype,calpersonid,failmsg,calstatus,modifytime",
            new QFilter[] { qFilter });
        Map<Long, DynamicObject> calDetailMap = Arrays.asList(calDetails).stream()
            .collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
        DynamicObject calDetail = null;
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            calDetail = calDetailMap.get(entry.getKey());
            if (null == calDetail) {
                continue;
            }
            calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
            calDetail.set("failmsg", entry.getValue());
            calDetail.set("modifytime", new Date());
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        }
        DynamicObject[] calDetailArray = new DynamicObject[calDetailMap.size()];
        calDetailMap.values().toArray(calDetailArray);
        return calDetailArray;
    }

    /**
     * 按计算类型执行税金推送或税金拉取
     *
     * @param calPersonIdList
     * @param calType
     * @param resultCheck
     */
    private void stepCalByCalType(List<Long> calPersonIdList, String calType, boolean resultCheck) {
        // Any calType other than these two does nothing.
        if (SWCStringUtils.equals(calType, "taxCal")) {
            TaxDataPushService pushService =
                new TaxDataPushService(Long.parseLong(calTaskId), Long.parseLong(recordId), Long.parseLong(calBatchId));
            pushService.pushTax(calPersonIdList, resultCheck);
        } else if (SWCStringUtils.equals(calType, "pullTax")) {
            TaxDataPullService pullService =
                new TaxDataPullService(Long.parseLong(calTaskId), Long.parseLong(recordId), Long.parseLong(calBatchId));
            pullService.pullTaxData(calPersonIdList, resultCheck);
        }

    }

    /**
     * Compiles the formula list with its function map. calBlock is "1" for "afterTaxCal" and "0"
     * for every other type, and the dm map is attached. The inputs are then cleared on
     * calParamInfo, so calling this twice on the same object compiles from null inputs.
     */
    public static FormulaParse createAndGetCalClass(CalParamCacheInfo calParamInfo) throws Exception {
        FormulaParse formulaParse = FormulaAnalysis.getFormulaExcuteInstance(calParamInfo.getFormulaList(), calParamInfo.getFcMap());
        formulaParse.setCalBlock(
            SWCStringUtils.equals(calParamInfo.getCalType(), "afterTaxCal") ? "1" : "0");
        formulaParse.setDmMap(calParamInfo.getDmMap());

        calParamInfo.setFcMap(null);
        calParamInfo.setFormulaList(null);
        return formulaParse;
    }

    /**
     * Builds the proration convert formula only when prorationCal is "1" and convert settings
     * exist; otherwise it returns null and the tasks receive a null convert instance. Its inputs
     * are cleared after compiling, as in createAndGetCalClass.
     */
    public static FormulaParse createConvertCalClass(CalParamCacheInfo calParamInfo) throws Exception {
        CalConvertVO calConvert = calParamInfo.getCalConvert();
        if ("1".equals(calParamInfo.getProrationCal()) && calConvert != null) {
            FormulaParse convertFormulaCal =
                FormulaAnalysis.makeConvertCalClassAndInstance(calConvert.getFormulaList(), calConvert.getFcMap());
            convertFormulaCal.setCalBlock(
                SWCStringUtils.equals(calParamInfo.getCalType(), "afterTaxCal") ? "1" : "0");
            convertFormulaCal.setDmMap(calParamInfo.getDmMap());
            calConvert.setFormulaList(null);
            calConvert.setFcMap(null);
            return convertFormulaCal;
        }
        return null;
    }

    /**
     * Fails, with one message, each person whose salary file was sent to the tax service.
     */
    private void failSentPersons(Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Long>> salaryFileRelMap,
        String msg, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // Only persons whose salary file id is a key of salaryFileRelMap were put in the request,
        // so only those are failed here; persons left out of the request are not touched.
        calPersonMap.forEach((calPersonId, calPerson) -> {
            if (salaryFileRelMap.containsKey(calPerson.getLong("salaryfile.id"))) {
                errorDataMap.put(calPersonId, msg);
                calPersonList.add(calPerson);
            }
        });
    }

    /**
     * 调用个税计算试算接口进行计算前的校验
     *
     * @param calPersonIdList
     * @param calType
     * @param appCache
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private List<Long> beforeCalCheckForTax(List<Long> calPersonIdList, String calType, ISWCAppCache appCache)
        throws Exception {

        // Every exit after the tax service lookup follows the same order: write failures through
        // handleCheckErrorData, then remove the failed ids from calPersonIdList and return it.
        log.info("beforeCalCheckForTax begin,calbatchId={}", this.calBatchId);

        // 税金后计算不需要校验试算
        if ("afterTaxCal".equals(calType)) {
            return calPersonIdList;
        }
        // 没有开启个税同步不需要校验
        if (!TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(Long.valueOf(calTaskId))) {
            return calPersonIdList;
        }

        // 查询需校验的计算人员
        DynamicObject[] calPersonArray = this.getCalPersonData(calPersonIdList);

        if (calPersonArray == null || calPersonArray.length == 0) {
            return calPersonIdList;
        }

        Map<Long, DynamicObject> calPersonMap = Arrays.asList(calPersonArray).stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));

        TaxDataPushService pushService =
            new TaxDataPushService(Long.parseLong(calTaskId), Long.parseLong(recordId), Long.parseLong(calBatchId));
        // Push parameters come from the push service's cache; "country" must be a numeric string
        // and "payDate" must be in yyyy-MM-dd form.
        Map<String, Object> pushParamMap = pushService.getMethodParamFromCache(Long.parseLong(calTaskId), Long.parseLong(recordId));
        String country = (String)pushParamMap.get("country");
        String payDateStr = (String)pushParamMap.get("payDate");
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");
        // 获取薪资档案信息
        Map<Long, String> errorDataMap = new HashMap<>(16);

        DynamicObjectCollection calPersonList = new DynamicObjectCollection();

        // Returns tax file data keyed by salary file id (read later as "taxfile" and "taxunit")
        // and may add failed persons to errorDataMap and calPersonList; an empty map means no
        // person can be sent.
        Map<Long, Map<String, Long>> salaryFileRelMap =
            pushService.getSalaryTaxFileRelMap(payDate, calPersonMap, Long.valueOf(country), errorDataMap, calPersonList);
        if (salaryFileRelMap.size() == 0) {
            // Statuses are restored on the collected person objects before they are written, and
            // with isCalMutexFlag false their mutex rows are deleted.
            this.handleCheckErrorData(errorDataMap, appCache, calType, getNoCHeckPassCalPersonArray(calPersonList, appCache), false);
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }

        // 获取推送数据
        Map<String, Object> pushTaxRequest = getPushTaxRequest(calPersonMap, salaryFileRelMap, pushParamMap, country);
        Map<String, Object> response = null;

        CalUtils.printLog("beforeCalCheckForTax request==>", pushTaxRequest);

        try {
            // The request has "validate" set to TRUE; any exception from the call fails every
            // person who was sent, with one localized message.
            response = (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "calculate",
                new Object[] { pushTaxRequest });
        } catch (Exception e) {
            log.error("beforeCalCheckForTax fail", e);
            String msg = ResManager.loadKDString("调用个税计算接口失败。", "TaxDataPushService_0", "swc-hscs-business");
            failSentPersons(calPersonMap, salaryFileRelMap, msg, errorDataMap, calPersonList);

            this.handleCheckErrorData(errorDataMap, appCache, calType, getNoCHeckPassCalPersonArray(calPersonList, appCache), false);
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }

        CalUtils.printLog("beforeCalCheckForTax response==>", response);

        // The response must carry a Boolean "success"; on false, the service's "message" becomes
        // the failure text for every person who was sent.
        if (!(Boolean)response.get("success")) {
            log.info("invokeTaxCal response fail");

            String message = (String)response.get("message");
            failSentPersons(calPersonMap, salaryFileRelMap, message, errorDataMap, calPersonList);

            this.handleCheckErrorData(errorDataMap, appCache, calType, getNoCHeckPassCalPersonArray(calPersonList, appCache), false);
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }

        // Per-person results are merged into the same errorDataMap and calPersonList, which may
        // already hold persons without a tax file relation.
        handleResponseData((List<Map<String, Object>>)response.get("data"), calPersonMap, errorDataMap, calPersonList);

        this.handleCheckErrorData(errorDataMap, appCache, calType, getNoCHeckPassCalPersonArray(calPersonList, appCache), false);
        calPersonIdList.removeAll(errorDataMap.keySet());
        log.info("beforeCalCheckForTax end,calbatchId={}", this.calBatchId);
        return calPersonIdList;
    }

    @SuppressWarnings("unchecked")
    private DynamicObject[] getNoCHeckPassCalPersonArray(DynamicObjectCollection calPersonList, ISWCAppCache appCache) {
        if (calPersonList.size() == 0) {
            return new DynamicObject[] {};
        }

        Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap", Map.class);

        for (DynamicObject calPerson : calPersonList) {
            calPerson.set("calstatus", oldCalStatusMap.get(String.valueOf(calPerson.getLong("id"))));
        }

        DynamicObject[] calPersonArray = new DynamicObject[calPersonList.size()];
        return calPersonList.toArray(calPersonArray);
    }

    /**
     * 处理返回参数中的错误信息
     *
     * @param data
     * @param calPersonMap
     * @param errorDataMap
     * @param calPersonList
     */
    public void handleResponseData(List<Map<String, Object>> data, Map<Long, DynamicObject> calPersonMap,
        Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // Each "dataKey" is the "srcDataKey" sent by getPushTaxRequest, the person id as a string,
        // and is parsed back to a Long. A status of 400 or above fails the person with its
        // "message"; for example 200 keeps the person and 422 fails them.
        DynamicObject calPerson = null;
        String calPersonId = null;
        Integer status = null;
        for (Map<String, Object> dataMap : data) {
            calPersonId = (String)dataMap.get("dataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));
            status = (Integer)dataMap.get("status");
            if (status >= 400) {
                errorDataMap.put(Long.valueOf(calPersonId), (String)dataMap.get("message"));
                calPersonList.add(calPerson);
            }
        }
    }

    /**
     * Builds the trial-check request. It adds one data entry per person whose salary file id is in
     * salaryFileRelMap and skips the rest. "srcDataKey" carries the person id so
     * handleResponseData can match results. The header fields come from the cached push parameters
     * plus the current user, language and recordId.
     */
    private Map<String, Object> getPushTaxRequest(Map<Long, DynamicObject> calPersonMap,
        Map<Long, Map<String, Long>> salaryFileRelMap, Map<String, Object> pushParamMap, String country) {
        Map<String, Object> pushTaxRequest = new HashMap<>(17);
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonMap.size());
        Map<String, Object> data = null;
        DynamicObject calPerson = null;
        Map<String, Long> taxFileInfoMap = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            data = new HashMap<>(16);
            calPerson = entry.getValue();
            taxFileInfoMap = salaryFileRelMap.get(calPerson.getLong("salaryfile.id"));

            if (taxFileInfoMap == null) {
                continue;
            }
            data.put("srcDataKey", String.valueOf(entry.getKey()));

            data.put("taxFile", String.valueOf(taxFileInfoMap.get("taxfile")));
            data.put("taxUnit", String.valueOf(taxFileInfoMap.get("taxunit")));

            data.put("salaryFileNumber", calPerson.getString("filenumber"));
            data.put("salaryPersonNumber", calPerson.getString("empnumber"));
            data.put("salaryPersonName", calPerson.getString("name"));

            dataList.add(data);
        }

        pushTaxRequest.put("srcType", "1");
        pushTaxRequest.put("calTaskNumber", pushParamMap.get("calTaskNumber"));
        pushTaxRequest.put("calTaskName", pushParamMap.get("calTaskName"));
        pushTaxRequest.put("belongStartDate", pushParamMap.get("startDate"));
        pushTaxRequest.put("belongEndDate", pushParamMap.get("endDate"));
        pushTaxRequest.put("payDate", pushParamMap.get("payDate"));
        pushTaxRequest.put("country", country);
        pushTaxRequest.put("currency", pushParamMap.get("currency"));
        pushTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        pushTaxRequest.put("langCode", Lang.get().getLangTag());
        pushTaxRequest.put("operateKey", String.valueOf(recordId));
        pushTaxRequest.put("validate", Boolean.TRUE);
        pushTaxRequest.put("data", dataList);
        return pushTaxRequest;
    }

    /**
     * Loads the fields the request needs (number, name, file number, salary file) and the ones
     * needed to write failures back (calstatus, person index id), leaving out UNPUSH persons.
     */
    private DynamicObject[] getCalPersonData(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and("taxstatus", "!=", TaxStateEnum.UNPUSH.getCode());
        return calPersonHelper.query("id,calstatus,empnumber,name,filenumber,taxstatus,salaryfile.id,personhrv.personindexid",
            new QFilter[] { filter });
    }

    /**
     * 添加计算互斥
     *
     * @param calPersonIdList
     * @return
     */
    public List<Long> checkAndAddSalaryCalMutex(List<Long> calPersonIdList, String calType, ISWCAppCache appCache) {
        log.info("addSalaryCalMutex start");
        // 查询计算人员信息
        DynamicObject[] calPersonArr = this.getCalPersonDataList(calPersonIdList);
        // 返回检查人员重复情况
        Map<Long, String> errorMap = new HashMap<>(16);
        // 数据校验
        Map<Long, DynamicObject> personIndexMap = SalaryCalMutexUtils.checkRepeatAndBuildMap(calPersonArr, errorMap, "1");
        // 判断计算人员是否正在计算中
        List<DynamicObject> existDataList = new ArrayList<>(10);
        SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap, "1", Long.parseLong(calTaskId), existDataList);
        // 没有可计算的人员
        if (personIndexMap.size() == 0 && existDataList.size() == 0) {
            this.handleCheckErrorData(errorMap, appCache, calType, null, true);
            return new ArrayList<>(0);
        }

        // 将计算人员信息添加到互斥表中
        SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, "1", Long.parseLong(calTaskId), existDataList);
        // Admitted ids are the map's values followed by the existDataList entries; both are
        // written back only through errorMap.
        List<Long> idList = personIndexMap.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        idList.addAll(existDataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()));
        this.handleCheckErrorData(errorMap, appCache, calType, null, true);
        log.info("addSalaryCalMutex end");
        return idList;
    }

    /**
     * Unlike getUpdateCalPerson, this query has no task filter, so persons are loaded by id alone
     * with the fields the mutex checks read.
     */
    private DynamicObject[] getCalPersonDataList(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        String fields = "id,salaryfile.id,personhrv.personindexid,caltask.number,caltask.name,employee.id";
        return calPersonHelper.queryOriginalArray(fields, new QFilter[] { filter });
    }
}
