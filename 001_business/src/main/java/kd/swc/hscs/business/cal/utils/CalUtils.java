/*
 * Static helpers for payroll calculation: they build per-person failure records, publish save and
 * batch messages, log calculation operations, and track progress. Progress goes through
 * updateSaveProcess. It first moves cached per-stage progress counters under one distributed lock,
 * then adds counts to the calculation record under a second lock, and marks the record finished
 * when the counts reach its total. isTerminationCal reads a cancel flag from the record's SWC_CAL
 * cache, and updateCalRecord stops counting once that flag is set. The class also supplies the tax
 * band table, status filters, cache release and mutex cleanup.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.mq.BatchCalPublisher;
import kd.swc.hscs.business.mq.DataSavePublisher;
import kd.swc.hscs.common.constants.TaxRateConstants;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;

public class CalUtils {

    private static final Log logger = LogFactory.getLog(CalUtils.class);

    /**
     * Builds one failure record per calculation person id, all with the same message, failure type
     * and error element. A null or empty id list yields an empty list rather than null, and
     * duplicate ids produce duplicate records.
     */
    public static List<CalRecordVO> getCalRecordList(List<Long> calPersonIdList, String msg, String failType,
        String errorElement) {
        //ids为空直接返回
        if (calPersonIdList == null || calPersonIdList.size() == 0) {
            return new ArrayList<>(0);
        }
        List<CalRecordVO> calRecordList = new ArrayList<>(calPersonIdList.size());
        CalRecordVO calRecord = null;
        for (Long calPersonId : calPersonIdList) {
            calRecord = getCalRecordObj(calPersonId, msg, failType, errorElement);
            calRecordList.add(calRecord);
        }
        return calRecordList;
    }

    /**
     * Every record built here gets the fixed calStatus "2". The id is stored as a string, so a
     * null id becomes "null".
     */
    private static CalRecordVO getCalRecordObj(Long calPersonId, String msg, String failType, String errorElement) {
        CalRecordVO calRecord = new CalRecordVO();
        calRecord.setCalPersonId(String.valueOf(calPersonId));
        calRecord.setFailMsg(msg);
        calRecord.setCalStatus("2");
        calRecord.setFailType(failType);
        calRecord.setErrorElement(errorElement);
        return calRecord;
    }

    /**
     * Packs the save request into a map under fixed keys, stamps it with the current time in
     * milliseconds as mqSendTime, and hands it to DataSavePublisher. No value is checked, so a
     * null person list is sent as is.
     */
    public static void sendSaveMessage(String calBatchId, String calTaskId, String recordId, String resultCacheKey,
        String calType, boolean resultCheck, List<Long> calPersonIdList) {
        Map<String, Object> mqMap = new HashMap<>(8);
        mqMap.put("calTaskId", calTaskId);
        mqMap.put("calRecordId", recordId);
        mqMap.put("calBatchId", calBatchId);
        mqMap.put("result_cache_key", resultCacheKey);
        mqMap.put("calType", calType);
        mqMap.put("resultcheck", resultCheck);
        mqMap.put("calPersonIdList", calPersonIdList);
        mqMap.put("mqSendTime", System.currentTimeMillis());
        DataSavePublisher.publishSaveCalResultMsg(mqMap);
    }

    public static CalOperationVO genCalOperationObj(String traceId, String calType, int successCount, int failCount) {
        CalOperationVO operationVO = new CalOperationVO();
        operationVO.setCalType(calType);
        operationVO.setTraceId(traceId);
        operationVO.setSuccessCount(successCount);
        operationVO.setFailCount(failCount);
        return operationVO;
    }

    /**
     * Inserts one hsas_caloperation row for a finished step. The start time comes from the caller,
     * while end, create and modify times are each taken when they are set, and creator and
     * modifier are the current request user. Any failure, including the save, is logged and
     * swallowed, so the caller's calculation goes on.
     */
    public static void addCalOperation(long recordId, long batchId, String opType, Date startDate,
        CalOperationVO operationVO) {
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caloperation");
            DynamicObject obj = helper.generateEmptyDynamicObject();
            obj.set("record", recordId);
            obj.set("batch", batchId);
            obj.set("optype", opType);
            obj.set("starttime", startDate);
            obj.set("endtime", new Date());
            obj.set("createtime", new Date());
            obj.set("modifytime", new Date());
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("modifier", RequestContext.get().getCurrUserId());
            // The whole operation object is stored as JSON in the description field.
            String desc = SerializationUtils.toJsonString(operationVO);
            // 最大为255个字符
            if (desc != null && desc.length() > 255) {
                // Longer text keeps only its first 254 characters; a 300-character JSON string
                // keeps characters 0 to 253.
                desc = desc.substring(0, 254);
            }
            obj.set("description", desc);
            helper.saveOne(obj);
        } catch (Exception ex) {
            logger.error("addCalOperation error.", ex);
        }

    }

    /**
     * The parameter map is forwarded to BatchCalPublisher unchanged.
     */
    public static void sendBatchCalMessage(Map<String, Object> params) {
        BatchCalPublisher.publishBatchCalMsg(params);
    }

    /**
     * Creates a new result that keeps only the display type and salary item id of the source.
     * Proration is reset to zero and every other field stays at its default; a null source throws
     * NullPointerException.
     */
    public static CalResultVO cloneCalResultProp(CalResultVO calResult) {
        CalResultVO calResultVO = new CalResultVO();
        calResultVO.setDataShowType(calResult.getDataShowType());
        calResultVO.setSalaryItemId(calResult.getSalaryItemId());
        calResultVO.setProration(BigDecimal.ZERO);
        return calResultVO;
    }

    /**
     * 创建消息发布者
     */
    public static MessagePublisher createAndGetPublisher(String region, String queueName) {
        return MQFactory.get().createSimplePublisher(region, queueName);
    }

    /**
     * List<String> 转 set<long>
     */
    public static Set<Long> listStringToSetLong(List<String> ids) {
        // Duplicate ids collapse into one entry and a null list gives an empty set. A null or
        // non-numeric element such as "12a" makes Long.valueOf throw NumberFormatException.
        Set<Long> idSet = new HashSet<>(16);
        if (ids == null) {
            return idSet;
        }
        for (String id : ids) {
            idSet.add(Long.valueOf(id));
        }
        return idSet;
    }

    /**
     * 累加计算记录的成功、失败、取消数量，全部计算完成时更新计算记录状态
     */
    public static boolean updateCalRecord(int successCount, int failCount, int cancelCount, long recordId) {
        boolean isCalFinish = false;
        // The lock is per record, so concurrent batches of one record take turns with their
        // read-add-write of the counts while other records go ahead; without it two batches could
        // overwrite each other's totals.
        String lockKey = "_updateCalRecordCount_" + recordId;
        try (DLock lock = DLock.create(lockKey)) {
            // Waits up to 120000 for the lock; if the lock is not obtained, this call's counts are
            // only logged, never added, and false is returned.
            if (lock.tryLock(120000)) {
                // 如果是中止计算状态，不再更新进度。
                if (isTerminationCal(recordId)) {
                    // The record is left untouched, so a cancelled run is never marked finished
                    // here.
                    return isCalFinish;
                }
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
                DynamicObject obj =
                        helper.queryOne("id,cancelcount,sucesscount,failcount,totalcount,calstatus,endtime,modifytime",
                                recordId);
                // Stored counts are read and raised by this batch's counts while the lock is held.
                int existCancelCount = obj.getInt("cancelcount");
                int existSuccessCount = obj.getInt("sucesscount");
                int existFailCount = obj.getInt("failcount");
                existCancelCount = existCancelCount + cancelCount;
                existSuccessCount = existSuccessCount + successCount;
                existFailCount = existFailCount + failCount;
                int totalCount = obj.getInt("totalcount");
                int caledCount = existCancelCount + existSuccessCount + existFailCount;
                obj.set("sucesscount", existSuccessCount);
                obj.set("failcount", existFailCount);
                // Completion needs the three counts to equal the total exactly. Example: total 10,
                // with 6 successes and 1 failure stored, plus 2 successes and 1 cancellation from
                // this batch, gives 8 + 1 + 1 = 10. The request is then set to FINISHED, calstatus
                // to "2" and the end time stamped.
                if (totalCount == caledCount) {
                    CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
                    obj.set("calstatus", "2");
                    obj.set("endtime", new Date());
                    isCalFinish = true;
                }
                obj.set("cancelcount", existCancelCount);
                obj.set("modifytime", new Date());
                helper.updateOne(obj);
            } else {
                logger.error("updateCalRecord tryLock fail,recordId={}", recordId);
            }
        }
        return isCalFinish;
    }

    @Deprecated
    public static void updateCalProgress(int succCount, int failCount, int onlyPreCalCount, ISWCAppCache appCache,
        String calType, long recordId) {
        // Delegates to the five-argument overload with the remaining arguments unchanged.
        updateCalProgress(succCount, failCount, appCache, calType, recordId);
    }

    /**
     * 计算进度更新:
     *
     * @param succCount
     * @param failCount
     * @param appCache
     * @param calType
     * @param recordId
     */
    public static void updateCalProgress(int succCount, int failCount, ISWCAppCache appCache, String calType,
        long recordId) {
        // Uses a different lock key from updateCalRecord, so cached progress and record counts are
        // guarded separately. Waits up to 30000 and only logs if the lock is not obtained.
        String lockKey = "_swcCalUpdateSaveProcess_" + recordId;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(30000)) {
                // 获取预核算进度，进行后续计算
                Map<String, Integer> calProgressMap =
                        (Map<String, Integer>)appCache.get(String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId), Map.class);
                // Without the cached pre-tax progress map, this call's counts are not applied;
                // FormulaCacheUtils rebuilds progress from the database and the method returns.
                if (calProgressMap == null) {
                    FormulaCacheUtils.updateCalProgressFromDB(recordId);
                    return;
                }
                // calType picks which progress keys move; afterTaxCal moves only the overall
                // calrecord progress. A null calType throws in the switch, and the catch below
                // logs it.
                switch (calType) {
                    case "afterTaxCal":
                        // 应发合计
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    case "onlyPreTaxCal":
                        // 预核算
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        // The tax and overall keys receive failCount as failures and succCount in
                        // the third count position, not as successes.
                        FormulaCacheUtils.updateProgress(appCache, 0, failCount, succCount,
                            String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                        FormulaCacheUtils.updateProgress(appCache, 0, failCount, succCount,
                            String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;

                    case "preTaxCal":
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        // 预核算服务执行失败
                        if (failCount > 0) {
                            // Pre-tax failures also count as failures in the tax and overall
                            // progress, while pre-tax successes move only the pre-tax key.
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0,
                                String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0,
                                String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        }
                        break;
                    // taxCal and pullTax share one branch: successes move only the tax progress,
                    // and failures are also added to the overall progress.
                    case "taxCal":
                    case "pullTax":
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0,
                            String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                        // 个税计算存在失败
                        if (failCount > 0) {
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0,
                                String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        }
                        break;
                    default:
                        // Unknown types leave every progress key unchanged.
                        logger.info("no match calType，recordId={},calType={}", recordId, calType);
                        break;
                }
            } else {
                logger.error("updateSaveProcess tryLock fail,recordId={},calType={}", recordId, calType);
            }
        } catch (Exception ex) {
            // Any exception, from the cache, the lock or FormulaCacheUtils, is logged and not
            // rethrown.
            logger.error("updateSaveProcess error.", ex);
        }
    }

    /**
     * 更新算薪进度
     */
    public static boolean updateSaveProcess(int succCount, int failCount, int cancelCount, ISWCAppCache appCache,
        String calType, Long taskId, Long recordId) {
        // Cached progress is updated first; that method catches its own errors, so a failure there
        // does not stop the record update below.
        updateCalProgress(succCount, failCount, appCache, calType, recordId);
        //更新计算记录报表
        boolean isCalFinish = false;
        // Only afterTaxCal and onlyPreTaxCal add successes to the record. Other types add failures
        // and cancellations only when failCount is positive, so their cancellations with zero
        // failures are not recorded.
        if (SWCStringUtils.equals(calType, "afterTaxCal")
                || SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
            isCalFinish = updateCalRecord(succCount, failCount, cancelCount, recordId);
        } else if (failCount > 0) {
            isCalFinish = updateCalRecord(0, failCount, cancelCount, recordId);
        }

        // 计算任务的计算状态 计算中
        PayrollTaskHelper.updateCalPayRollTaskStatus(taskId, CalPayrollTaskStateEnum.CALPROCESSING.getCode());

        if (isCalFinish) {
            // Only the call that completes the record calls PayrollTaskHelper.release for this
            // task, with the task id as a string and the calculation operation key.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
        return isCalFinish;
    }

    public static void printLog(String msg, Object obj) {
        try {
            // A serialisation failure is logged as an error and not thrown.
            String message = msg + SWCJSONUtils.toString(obj);
            logger.info(message);
        } catch (Exception e) {
            logger.error("printLog fail,", e);
        }
    }

    /**
     * Sends the tax service a request to update the status of source data for these calculation
     * people. It carries srcType "1", the current language tag, country, pay date, status and the
     * person ids. Errors are logged and swallowed, so callers get no signal of failure.
     */
    public static void invokeTaxUpdateSrcDataStatus(List<Long> calPersonIdList, String countryId, Date payDate,
        String status) {
        try {
            Map<String, Object> request = new HashMap<>(5);
            request.put("srcType", "1");
            request.put("langCode", Lang.get().getLangTag());
            request.put("country", countryId);
            request.put("payDate", payDate);
            request.put("status", status);
            request.put("data", calPersonIdList);
            logger.info("invokeTaxUpdateSrcDataStatus request=>{}", SWCJSONUtils.toString(request));
            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "updateSrcDataStatus",
                new Object[] {request});
        } catch (Exception e) {
            logger.error("invokeTaxUpdateSrcDataStatus error,", e);
        }
    }

    /**
     * 是否终止计算
     *
     * @param recordId
     * @return
     */
    public static boolean isTerminationCal(Long recordId) {
        // Reads the isCancel flag from the record's SWC_CAL cache region; a missing flag counts as
        // not cancelled.
        boolean calFlag = false;
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        Boolean isCancel = (Boolean)appCache.get(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.class);
        if (isCancel != null && isCancel) {
            calFlag = true;
            logger.info("recordId = {},termination cal is {}", recordId, calFlag);
        }
        return calFlag;
    }

    /**
     * Any calType other than afterTaxCal, including null, selects people in the CALING state.
     */
    public static QFilter getFilterByCalType(String calType) {
        QFilter filter;
        if ("afterTaxCal".equals(calType)) {
            // 计算任务存在计算个税+应发合计
            filter = new QFilter("calstatus", "in",
                new String[] {CalStateEnum.TAX_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode()});
        } else {
            filter = new QFilter("calstatus", "=", CalStateEnum.CALING.getCode());
        }
        return filter;
    }

    /**
     * 返回日期区间字符串，格式为 开始日期@结束日期
     * 
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 以@分隔的日期区间
     */
    public static String getDataRange(Date startDate, Date endDate) {
        // Both dates are formatted as yyyy-MM-dd, so the time of day is dropped.
        String startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
        String endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
        return startDateStr + "@" + endDateStr;
    }

    /**
     * 删除已经核算完成，不再锁定的数据
     * 
     * @param personIndexIdList 人员档案ID
     */
    public static void deleteSalaryCalMutexData(List<Long> personIndexIdList, Long calTaskId) {
        // A null or empty list returns before any delete.
        if (SWCListUtils.isEmpty(personIndexIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        QFilter filter = new QFilter("personindexid", "in", personIndexIdList);
        // Without a task id the filter matches these people in every calculation task, so all
        // their mutex rows are deleted.
        if (calTaskId != null) {
            filter.and("caltask", "=", calTaskId);
        }
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 算薪中止后释放一些缓存数据
     *
     * @param recordId
     */
    public static void releaseCalCacheData(Long recordId) {
        // 清空推送队列缓存
        ISWCAppCache pushAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        // The push cache region and the key removed inside it share one name.
        pushAppCache.remove(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        // 清空计算缓存数据
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        // Only the old status map and the cached parameters of the three calculation types are
        // removed; the isCancel flag in this region stays.
        appCache.remove("oldCalStatusMap");
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "preTaxCal"));
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "onlyPreTaxCal"));
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "afterTaxCal"));
    }

    /**
     * 默认取值精度10
     * 
     * @return
     */
    public static int getSystemDefaultScal() {
        return 10;
    }

    /**
     * 获取累计预扣预缴法薪资的税率
     */
    public static Map<Integer, Map<String, BigDecimal>> getTaxRateMap() {
        // Builds new maps on each call, mapping each TaxRateConstants band to its rate, salary and
        // bonus deductions and band bound, so callers may change the result freely.
        Map<Integer, Map<String, BigDecimal>> taxRateMap = new HashMap<>(8);
        Map<String, BigDecimal> rateInfoMap = new HashMap<>(4);

        rateInfoMap.put("taxRate", new BigDecimal("0.03"));
        rateInfoMap.put("salaryDeduct", BigDecimal.ZERO);
        rateInfoMap.put("bonusDeduct", BigDecimal.ZERO);
        rateInfoMap.put("taxBandValue", new BigDecimal("36000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_ONE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        // Each salaryDeduct carries the previous one forward: 0 + 36000 × (0.1 − 0.03) = 2520. Tax
        // therefore matches at the bound: 36000 × 0.03 = 1080 and 36000 × 0.1 − 2520 = 1080.
        rateInfoMap.put("taxRate", new BigDecimal("0.1"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("2520"));
        // Each bonusDeduct equals its salaryDeduct divided by 12, here 2520 / 12 = 210.
        rateInfoMap.put("bonusDeduct", new BigDecimal("210"));
        rateInfoMap.put("taxBandValue", new BigDecimal("144000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_TWO, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.2"));
        // Next step: 2520 + 144000 × (0.2 − 0.1) = 16920, and 16920 / 12 = 1410.
        rateInfoMap.put("salaryDeduct", new BigDecimal("16920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("1410"));
        rateInfoMap.put("taxBandValue", new BigDecimal("300000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_THREE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.25"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("31920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("2660"));
        rateInfoMap.put("taxBandValue", new BigDecimal("420000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_FOUR, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.3"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("52920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("4410"));
        rateInfoMap.put("taxBandValue", new BigDecimal("660000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_FIVE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.35"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("85920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("7160"));
        rateInfoMap.put("taxBandValue", new BigDecimal("960000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_SIX, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.45"));
        // The same pattern gives 85920 + 960000 × (0.45 − 0.35) = 181920 and 181920 / 12 = 15160.
        rateInfoMap.put("salaryDeduct", new BigDecimal("181920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("15160"));
        rateInfoMap.put("taxBandValue", new BigDecimal("100000000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_SEVEN, rateInfoMap);

        return taxRateMap;
    }

}
