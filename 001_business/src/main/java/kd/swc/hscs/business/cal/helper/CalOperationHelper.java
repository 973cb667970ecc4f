/*
 * Static helpers run around a payroll calculation. They map a calculation type to the person state
 * written after success or failure, and mark calculation details and persons as failed. They turn
 * individual tax results into result-table entries, converting currency where needed, and reverse
 * accumulated values. They also load formulas, graded data and salary-to-tax file links. There is
 * no instance state: everything passes through arguments, the platform data services and app
 * caches, and tax results are only staged on the loaded result tables and returned for the caller
 * to save.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.service.AfterTaxCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * <p>
 * 工资核算后续操作处理帮助类
 * </p>
 *
 */
public class CalOperationHelper {

    /**
     * Shared logger: failures of the remote tax release call, unparseable date values and missing
     * exchange rates are logged here instead of being thrown.
     */
    private static final Log logger = LogFactory.getLog(CalOperationHelper.class);

    /**
     * 根据核算作业类型获取核算成功后的人员核算状态
     *
     * @param calType 核算作业类型
     * @param openTaxCal 发薪人员是否开启个税
     */
    public static String getSuccessCalStateByCalType(String calType, boolean openTaxCal) {
        // An empty calType, and any type other than the two named cases, falls back to the
        // all-calculated state. "onlyPreTaxCal" gives the partial state. For "preTaxCal"
        // openTaxCal decides: true gives the pre-calculated state, false gives the tax-calculated
        // state.
        String calState = CalStateEnum.ALL_CALED.getCode();
        if (SWCStringUtils.isEmpty(calType)) {
            return String.valueOf(calState);
        }
        switch (calType) {
            case "onlyPreTaxCal":
                calState = CalStateEnum.PARTIAL_CALED.getCode();
                break;
            case "preTaxCal":
                if (openTaxCal) {
                    calState = CalStateEnum.PRECAL_CALED.getCode();
                } else {
                    calState = CalStateEnum.TAX_CALED.getCode();
                }
                break;
            default:
                calState = CalStateEnum.ALL_CALED.getCode();
                break;
        }
        return String.valueOf(calState);
    }

    /**
     * 根据核算作业类型获取核算失败后的人员核算状态
     *
     * @param calType 核算作业类型
     */
    public static String getFailCalStateByCalType(String calType) {
        // Only "afterTaxCal" yields the after-tax error state; a null, empty or any other type
        // yields the pre-tax error state.
        String calState = CalStateEnum.PRECAL_ERROR.getCode();
        if (SWCStringUtils.isEmpty(calType)) {
            return String.valueOf(calState);
        }
        if ("afterTaxCal".equals(calType)) {
            calState = CalStateEnum.AFTERCAL_ERROR.getCode();
        } else {
            calState = CalStateEnum.PRECAL_ERROR.getCode();
        }
        return String.valueOf(calState);
    }

    /**
     * 核算后续失败后，需要更新核算明细为失败状态并记录失败信息以及更新核算人员状态为核算状态
     *
     * @param calPersonMap 核算人员主信息
     * @param failType 失败类型
     * @param failMsg 错误消息
     * @param calState 核算人员状态
     * @param calTaskId 核算任务Id
     * @param calRecordId 核算子任务Id
     */
    public static void handleFailData(Map<Long, DynamicObject> calPersonMap, String failType, String failMsg, String calState, long calTaskId, long calRecordId) {
        // A terminated record is left untouched: no detail or person state is written and the
        // mutex rows are kept.
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // 更新核算明细状态
        Map<Long, DynamicObject> calDetailMap = getCalDetailsDataMap(calPersonMap.keySet(), calTaskId, calRecordId);
        // Details are looked up by the keys of calPersonMap. A person without a detail row for
        // this task and record still gets the new person state below, while only details that were
        // found are marked failed.
        DynamicObjectCollection updateCalDetailList = new DynamicObjectCollection();
        DynamicObject calDetail = null;
        for (Map.Entry<Long, DynamicObject> entry : calDetailMap.entrySet()) {
            calDetail = entry.getValue();
            // Every matched detail receives the same failType and failMsg, and the error element
            // is set to a fixed dash instead of an item.
            calDetail.set("failtype", failType);
            calDetail.set("errorelement", "-");
            calDetail.set("failmsg", failMsg);
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            updateCalDetailList.add(calDetail);
        }
        // 更新核算人员状态
        List<Long> personIndexIdList = new ArrayList<>(calPersonMap.size());
        DynamicObjectCollection updateCalPersonList = new DynamicObjectCollection();
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calPerson = entry.getValue();
            // The objects in calPersonMap are changed in place, so the caller's copies carry the
            // new state after this call. Each must have personhrv.personindexid loaded for the
            // mutex cleanup.
            calPerson.set("calstatus", calState);
            updateCalPersonList.add(calPerson);
            personIndexIdList.add(calPerson.getLong("personhrv.personindexid"));
        }
        // One data service instance is reused: it saves the details, then setEntityName switches
        // it to the person entity before the second update, so these calls must stay in this
        // order.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        DynamicObject[] calDetailArray = new DynamicObject[updateCalDetailList.size()];
        updateCalDetailList.toArray(calDetailArray);
        helper.update(calDetailArray);
        helper.setEntityName("hsas_calperson");
        DynamicObject[] calPersonArray = new DynamicObject[updateCalPersonList.size()];
        updateCalPersonList.toArray(calPersonArray);
        // The mutex rows are deleted only after both updates return; an exception from either
        // update skips the deletion.
        helper.update(calPersonArray);
        // 删除互斥锁
        CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
    }

    /**
     * 获取指定人员Id集合的核算明细
     *
     * @param calPersonIdSet 人员Id集合
     * @param calTaskId 核算任务Id
     * @param calRecordId 核算子任务Id
     */
    public static Map<Long, DynamicObject> getCalDetailsDataMap(final Set<Long> calPersonIdSet, long calTaskId, long calRecordId) {
        // The filter narrows to one task, one sub-task and the given persons, fetching just the
        // status and failure fields that handleFailData writes. The map key is calpersonid, so
        // when two details share a person the later one in query order replaces the earlier.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        qFilter.and("record.id", "=", calRecordId);
        qFilter.and("calpersonid", "in", calPersonIdSet);
        DynamicObject[] calDetails = helper.query("id,calpersonid,calstatus,failtype,failmsg,errorelement", new QFilter[] {qFilter});
        Map<Long, DynamicObject> calDetailMap = new HashMap<Long, DynamicObject>(16);
        for (DynamicObject obj : calDetails) {
            calDetailMap.put(obj.getLong("calpersonid"), obj);
        }
        return calDetailMap;
    }

    /**
     * 调用个税释放操作资源方法 对于个税稽核标识作为缓存的key来释放操作资源
     *
     * @param preValidateKey 个税稽核标识 唯一值
     * @param countryId 地区Id
     */
    public static void invokeTaxReleaseOpResource(String preValidateKey, String countryId) {
        Map<String, Object> request = new HashMap<>(2);
        request.put("preValidateKey", preValidateKey);
        request.put("country", countryId);
        // A failing remote release call is logged and swallowed, so the caller never sees the
        // error and the cache flag below is still set.
        try {
            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "releaseOpResource", new Object[] {request});
        } catch (Exception e) {
            logger.error("invokeTaxReleaseOpResource error", e);
        }
        // The flag goes into an app cache whose name embeds preValidateKey (key "abc" uses cache
        // "SWC_TAX_RELEASE_abc"). It records that the release was invoked, not that it succeeded.
        ISWCAppCache appCache = SWCAppCache.get("SWC_TAX_RELEASE_" + preValidateKey);
        appCache.put("invokeTaxReleaseOpResource", Boolean.TRUE);
    }

    /**
     * 将个税结果以薪酬项目数据形式入库
     *
     * @param pushParamMap 核算前获取的参数Map
     * @param calPersonItemValMap 经过个税处理完成的核算人员税项对应的税项值
     * @param calPersonMap 参与核算的核算人员信息
     * @param taxCurrencyMap 核算人员对应的币别id等信息，用于确定个税结果的币别
     * @param calTaskId 核算任务id
     * @throws ParseException
     */
    public static DynamicObject[] addCalTableEntryDataAndReturn(Map<String, Object> pushParamMap,
        Map<Long, Map<String, String>> calPersonItemValMap, Map<Long, DynamicObject> calPersonMap,
        Map<Long, Long> taxCurrencyMap, Long calTaskId) throws ParseException {
        // With no tax results, no tables are loaded and an empty array is returned.
        if (calPersonItemValMap.size() == 0) {
            return new DynamicObject[] {};
        }
        // Table ids come from each person's calresultid, but the loaded tables are keyed by
        // calpersonid, so the keys of calPersonItemValMap must be those calpersonid values.
        List<Long> calTableIdList =
            calPersonMap.values().stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
        Map<Long, DynamicObject> calTableMap = getCalTableData(calTableIdList, calTaskId);
        // 映射Map
        Map<String, String> taxItemMapperSalaryMap = (Map<String, String>)pushParamMap.get("taxItemMapperSalaryMap");
        Map<String, String> salaryDataTypeMap = (Map<String, String>)pushParamMap.get("salaryDataTypeMap");
        // 用于缓存参与核算的币别id与汇率之间的关系
        Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);
        // 参与核算的币别
        String currencyStr = (String)pushParamMap.get("currency");
        Long tarCurrencyId = Long.parseLong(currencyStr);
        // 汇率表
        String exratetableStr = (String)pushParamMap.get("exratetable");
        Long exratetable = Long.parseLong(exratetableStr);
        // 汇率日期
        String exratedateStr = (String)pushParamMap.get("exratedate");
        Date exratedate = SWCDateTimeUtils.parseDate(exratedateStr, "yyyy-MM-dd");
        // 薪资期间信息
        String startDateStr = (String)pushParamMap.get("startDate");
        String endDateStr = (String)pushParamMap.get("endDate");
        Date startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.parseDate(endDateStr, "yyyy-MM-dd");
        DynamicObject calTable = null;
        DynamicObjectCollection entryList = null;
        DynamicObject entryObj = null;
        int seq = 1;
        for (Map.Entry<Long, Map<String, String>> entry : calPersonItemValMap.entrySet()) {
            // 逐个处理核算人员ID
            calTable = calTableMap.get(entry.getKey());
            entryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
            if (entryList == null) {
                entryList = new DynamicObjectCollection();
            }
            // Numbering continues after the existing entries: a table that already holds three
            // entries gives the new ones seq 4, 5 and so on.
            seq = entryList.size() + 1;
            for (Map.Entry<String, String> itemEntry : entry.getValue().entrySet()) {
                String taxItemValue = itemEntry.getValue();
                // 个税结果为空不允许入库
                if (SWCStringUtils.isEmpty(taxItemValue)) {
                    continue;
                }
                String salaryItemId = taxItemMapperSalaryMap.get(itemEntry.getKey());
                // The row is added before the data type is checked. An item whose type id matches
                // none of the four branches still gets a row with item, proration index and period
                // dates but no value, and seq still counts it.
                entryObj = entryList.addNew();
                entryObj.set("seq", seq);
                entryObj.set("salaryitem", Long.parseLong(salaryItemId));
                entryObj.set("slprorationindex", 0);
                entryObj.set("slstartdate", startDate);
                entryObj.set("slenddate", endDate);
                // 数值、文本、日期类型直接入库，金额需要处理汇率
                Long dataTypeId = Long.valueOf(salaryDataTypeMap.get(salaryItemId));
                // The data type id routes the value: 1010 goes to numvalue, 1020 to calamountvalue
                // after conversion from the person's tax currency to the calculation currency,
                // 1050 to datevalue and 1030 to textvalue. A non-numeric value for 1010 or 1020
                // throws NumberFormatException.
                if (dataTypeId.longValue() == 1010L) {
                    entryObj.set("numvalue", new BigDecimal(taxItemValue));
                } else if (dataTypeId.longValue() == 1020L) {
                    // 金额处理汇率
                    taxItemValue =
                        dealExrateItemValue(taxCurrencyMap.get(entry.getKey()), tarCurrencyId, exratetable, exratedate,
                            taxItemValue, exrateCacheMap);
                    // exrateCacheMap is shared across all persons in this call, so a currency pair
                    // whose rate was found is looked up only once.
                    entryObj.set("calamountvalue", new BigDecimal(taxItemValue));
                } else if (dataTypeId.longValue() == 1050L) {
                    // A value that fails date parsing is logged and the row stays without a date;
                    // the row is kept and seq still advances.
                    try {
                        Date date = SWCDateTimeUtils.parseDate(taxItemValue);
                        entryObj.set("datevalue", date);
                    } catch (Exception ignore) {
                        logger.error(ignore);
                    }
                } else if (dataTypeId.longValue() == 1030L) {
                    entryObj.set("textvalue", taxItemValue);
                }
                seq++;
            }
            // Setting the collection back attaches a newly created collection when the table had
            // none.
            calTable.set("hsas_caltableentry", entryList);
        }
        // 更新核算结果表
        DynamicObject[] updateCalTableArray = new DynamicObject[calTableMap.size()];
        calTableMap.values().toArray(updateCalTableArray);
        return updateCalTableArray;
    }

    /**
     * The entry fields are loaded with the header so that new rows append after existing ones, and
     * the caltask condition keeps tables of other tasks out. Collectors.toMap throws
     * IllegalStateException if two tables share a calpersonid.
     */
    private static Map<Long, DynamicObject> getCalTableData(List<Long> calTableIdList, Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String fields =
            "id,calpersonid,hsas_caltableentry.seq,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.numvalue,hsas_caltableentry.textvalue,hsas_caltableentry.datevalue,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,hsas_caltableentry.slprorationindex";
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", calTaskId);
        DynamicObject[] calTableArray = helper.query(fields, new QFilter[] {filter});
        return Arrays.asList(calTableArray).stream()
            .collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
    }

    /**
     * 个税结果处理汇率
     *
     * @param oriCurrencyId 原币别id
     * @param tarCurrencyId 目标币别id
     * @param exratetable 查询使用的汇率表
     * @param exrateDate 汇率日期
     * @param taxItemValue 税项值
     * @param exrateCacheMap 缓存的汇率信息，汇率查询费时
     */
    private static String dealExrateItemValue(Long oriCurrencyId, Long tarCurrencyId, Long exratetable, Date exrateDate,
        String taxItemValue, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // 核算币别与原币别一致时，不需要处理汇率
        if (tarCurrencyId.equals(oriCurrencyId)) {
            return taxItemValue;
        }
        // The cache key is target@original: converting from currency 2 into currency 1 uses "1@2".
        // A rate is cached only when the lookup returns one.
        String key = tarCurrencyId + "@" + oriCurrencyId;
        ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
        if (rateInfo == null) {
            rateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurrencyId, tarCurrencyId, exratetable, exrateDate);
        }
        // Example with value "100" and rate 7. When getQuoteType() is true the value becomes 100 ÷
        // 7, rounded half-up to CalUtils.getSystemDefaultScal() places (14.29 at scale 2). When
        // false it becomes 700, and multiplication keeps the combined scale without rounding.
        BigDecimal result = new BigDecimal(taxItemValue);
        BigDecimal value = null;
        if (null != rateInfo) {
            exrateCacheMap.put(key, rateInfo);
            if (rateInfo.getQuoteType()) {
                value = result.divide(rateInfo.getExchangeRate(), CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);
            } else {
                value = result.multiply(rateInfo.getExchangeRate());
            }
        } else {
            // When no rate is found, an error is logged and the figure passes through unconverted.
            // toPlainString keeps the returned string out of exponent notation.
            logger.error("getExrate null,tarCurrencyId={},orgCurId={}", tarCurrencyId, oriCurrencyId);
            value = result;
        }
        return value.toPlainString();
    }

    /**
     * 业务核算结束后自动进行独立计税核算
     *
     * @param calPersonIdList 核算人员id集合
     * @param calTaskId 核算任务id
     * @param calRecordId 核算子任务id
     * @param calBatchId 核算批次id
     * @param resultCheck 结果检查标识
     */
    public static void autoCalAfterTax(List<Long> calPersonIdList, long calTaskId, long calRecordId, long calBatchId,
        boolean resultCheck) {
        // RequestContext is bound to the thread, so it is captured here on the caller's thread and
        // copied into the pool thread before the service runs. The method returns right after
        // submitting, so the caller sees neither results nor exceptions of autoAfterTaxCal.
        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("AUTOCALAFTERTAX_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            logger.info("autoCalAfterTax,tranceId={}", ctx.getTraceId());
            AfterTaxCalService afterTaxCalService = new AfterTaxCalService();
            afterTaxCalService.autoAfterTaxCal(calTaskId, calRecordId, calBatchId, calPersonIdList, resultCheck);
        });
    }

    /**
     * 独立计税解锁子任务
     */
    public static void updateTaxCalProgress(int successCount, int failCount, long calRecordId, long calTaskId) {

        // Nothing is reported when both counts are zero, and a terminated record is left alone as
        // well.
        if (successCount == 0 && failCount == 0) {
            return;
        }

        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }

        // 更新进度条信息
        ISWCAppCache calProgressAppCache =
            SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
        // Progress is kept in an app cache named per record (record 42 uses
        // CACHE_SWC_CAL_PROGRESS_KEY_42). Locale.ROOT keeps the formatted name independent of the
        // default locale.
        CalUtils.updateCalProgress(successCount, failCount, calProgressAppCache, "taxCal", calRecordId);

        // 存在失败人员时更新子任务记录，返回子任务是否核算结束
        boolean isCalFinish = false;
        if (failCount > 0) {
            isCalFinish = CalUtils.updateCalRecord(0, failCount, 0, calRecordId);
        }
        // On completion, the task lock is released under the calculation operation key, then the
        // task status is refreshed, then the record's cached calculation data is cleared.
        if (isCalFinish) {
            // 释放核算任务锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                CalPersonOperationEnum.OP_CAL.getOperationKey());
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            CalUtils.releaseCalCacheData(calRecordId);
        }
    }

    public static void addItemCodeToList(String dependOnItems, List<String> itemUniqueCodeList) {
        // Each comma-separated code not already in the list is appended in first-seen order:
        // "A,B,A" added to [B] gives [B, A]. Parts are not trimmed, so "A, B" adds " B", and
        // "A,,B" adds an empty string.
        if (SWCStringUtils.isEmpty(dependOnItems)) {
            return;
        }
        String[] array = dependOnItems.split(",");
        for (String uniqueCode : array) {
            if (!itemUniqueCodeList.contains(uniqueCode)) {
                itemUniqueCodeList.add(uniqueCode);
            }
        }
    }

    /**
     * 获取公式
     *
     * @return <编码,公式>
     */
    public static Map<String, String> getFuncMap(List<String> uniqueCodeList) {
        // The query filters by uniquecode but the map is keyed by number, with funcexp as the
        // value, so callers must look formulas up by number. A later row with the same number
        // overwrites an earlier one, and an empty or null result returns the empty map.
        Map<String, String> fcMap = new HashMap<>(16);
        SWCDataServiceHelper fcHelper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
        DynamicObjectCollection fcData = fcHelper
            .queryOriginalCollection("number,name,funcexp", new QFilter[] {qFilter});
        if (null == fcData || fcData.size() == 0) {
            return fcMap;
        }
        for (DynamicObject fc : fcData) {
            fcMap.put(fc.getString("number"), fc.getString("funcexp"));
        }
        return fcMap;
    }

    /**
     * 获取条件
     */
    private static void dealDataGradeConditon(Map<String, Object> dmMap, QFilter qFilter,
        SWCDataServiceHelper dmHelper) {
        // The query returns one row per condition entry, sorted by entry seq. The first row of a
        // grade code builds its header fields and first condition, and later rows append to
        // conditionList in seq order.
        String orderBy = "conditionentryidentify.seq asc";
        DynamicObjectCollection conditionData = dmHelper.queryOriginalCollection(
            "id,number,name,uniquecode,matchmethod,beyondpolicy,dataround.number,failpolice,conditionentryidentify.conditionitemname,conditionentryidentify.conditionid,conditionentryidentify.conditioncurrency,conditionentryidentify.conditioncurrency.amtprecision,conditionentryidentify.conditionvaltype.number",
            new QFilter[] {qFilter}, orderBy);
        if (conditionData == null || conditionData.size() == 0) {
            return;
        }
        for (DynamicObject obj : conditionData) {
            String uniquecode = obj.getString("uniquecode");
            // The three branches cover a missing code map, a map without conditions yet, and a map
            // that already holds conditions; each adds the same five condition fields.
            Map<String, Object> dataMap = (Map<String, Object>)dmMap.get(uniquecode);
            if (dataMap == null || dataMap.size() == 0) {
                dataMap = new HashMap<>(16);
                dataMap.put("id", obj.getLong("id"));
                dataMap.put("number", obj.getString("number"));
                dataMap.put("name", obj.getString("name"));
                dataMap.put("uniquecode", obj.getString("uniquecode"));
                dataMap.put("matchmethod", obj.getString("matchmethod"));
                dataMap.put("beyondpolicy", obj.getString("beyondpolicy"));
                dataMap.put("dataround", obj.getString("dataround.number"));
                dataMap.put("failpolice", obj.getString("failpolice"));

                List<Map<String, Object>> conditionList = new ArrayList<>(10);
                Map<String, Object> conditionMap = new HashMap<>(10);
                conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                // The condition currency is read with getString and stored as text, while
                // conditionId is a long and the precision an int.
                conditionMap.put("conditionCurrencyId", obj.getString("conditionentryidentify.conditioncurrency"));
                conditionMap.put("conditionCurrencyAmtp",
                    obj.getInt("conditionentryidentify.conditioncurrency.amtprecision"));
                conditionList.add(conditionMap);
                dataMap.put("conditionList", conditionList);

                dmMap.put(uniquecode, dataMap);
            } else {
                List<Map<String, Object>> conditionList = (List<Map<String, Object>>)dataMap.get("conditionList");
                if (conditionList == null || conditionList.size() == 0) {
                    conditionList = new ArrayList<>(10);
                    Map<String, Object> conditionMap = new HashMap<>(10);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionCurrencyId", obj.getString("conditionentryidentify.conditioncurrency"));
                    conditionMap.put("conditionCurrencyAmtp",
                        obj.getInt("conditionentryidentify.conditioncurrency.amtprecision"));
                    conditionList.add(conditionMap);
                    dataMap.put("conditionList", conditionList);
                } else {
                    Map<String, Object> conditionMap = new HashMap<>(16);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionCurrencyId", obj.getString("conditionentryidentify.conditioncurrency"));
                    conditionMap.put("conditionCurrencyAmtp",
                        obj.getInt("conditionentryidentify.conditioncurrency.amtprecision"));
                    conditionList.add(conditionMap);
                }
            }
        }
    }

    /**
     * 获取结果值
     */
    private static void dealDataGradeResult(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
        // Results attach only to codes the condition pass already created, so a grade without
        // condition rows gets no results. Rows arrive one per result entry in seq order, and the
        // first row creates resultList.
        String orderBy = "resultentryidentify.seq asc";
        DynamicObjectCollection resultData = dmHelper.queryOriginalCollection(
            "uniquecode,resultentryidentify.resultitemname,resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.id,resultentryidentify.resultaccuracy,resultentryidentify.resultlength,resultentryidentify.resultcurrency.amtprecision,resultentryidentify.resultcurrency.id,resultentryidentify.resultid,resultentryidentify.resultdefaultval",
            new QFilter[] {qFilter}, orderBy);
        for (DynamicObject obj : resultData) {
            String uniquecode = obj.getString("uniquecode");
            Map<String, Object> dataMap = (Map<String, Object>)dmMap.get(uniquecode);
            if (dataMap != null && dataMap.size() != 0) {
                List<Map<String, Object>> resultList = (List<Map<String, Object>>)dataMap.get("resultList");
                if (resultList != null && resultList.size() != 0) {
                    Map<String, Object> resultMap = new HashMap<>(16);
                    resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
                    resultMap.put("resultValTypeNumber", obj.getString("resultentryidentify.resultvaltype.number"));
                    resultMap.put("resultValTypeId", obj.getString("resultentryidentify.resultvaltype.id"));
                    resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
                    // Length and currency precision are stored as ints; accuracy, ids and the
                    // default value are stored as strings.
                    resultMap.put("resultLength", obj.getInt("resultentryidentify.resultlength"));
                    resultMap.put("resultCurrencyAmtp", obj.getInt("resultentryidentify.resultcurrency.amtprecision"));
                    resultMap.put("resultCurrencyId", obj.getString("resultentryidentify.resultcurrency.id"));
                    resultMap.put("resultId", obj.getString("resultentryidentify.resultid"));
                    resultMap.put("resultVal", obj.getString("resultentryidentify.resultdefaultval"));

                    resultList.add(resultMap);
                } else {
                    resultList = new ArrayList<>(10);
                    Map<String, Object> resultMap = new HashMap<>(10);
                    resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
                    resultMap.put("resultValTypeNumber", obj.getString("resultentryidentify.resultvaltype.number"));
                    resultMap.put("resultValTypeId", obj.getString("resultentryidentify.resultvaltype.id"));
                    resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
                    resultMap.put("resultLength", obj.getInt("resultentryidentify.resultlength"));
                    resultMap.put("resultCurrencyAmtp", obj.getInt("resultentryidentify.resultcurrency.amtprecision"));
                    resultMap.put("resultCurrencyId", obj.getString("resultentryidentify.resultcurrency.id"));
                    resultMap.put("resultId", obj.getString("resultentryidentify.resultid"));
                    resultMap.put("resultVal", obj.getString("resultentryidentify.resultdefaultval"));

                    resultList.add(resultMap);
                    dataMap.put("resultList", resultList);
                }
            }
        }
    }

    /**
     * 获取分级数据
     */
    private static void dealDataGradeData(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
        // Each row is one cell of the grading table (row number, field id and value), sorted by
        // entry seq. As in the result pass, only codes that already exist receive cells.
        String orderBy = "dataentry.seq asc";
        DynamicObjectCollection gradeData = dmHelper.queryOriginalCollection(
            "uniquecode,dataentry.rownum,dataentry.fieldid,dataentry.value", new QFilter[] {qFilter}, orderBy);
        for (DynamicObject obj : gradeData) {
            String uniquecode = obj.getString("uniquecode");
            Map<String, Object> dataMap = (Map<String, Object>)dmMap.get(uniquecode);
            if (dataMap != null && dataMap.size() != 0) {
                List<Map<String, Object>> gradeList = (List<Map<String, Object>>)dataMap.get("gradeList");
                if (gradeList != null && gradeList.size() != 0) {
                    Map<String, Object> gradeMap = new HashMap<>(10);
                    gradeMap.put("rownum", obj.getInt("dataentry.rownum"));
                    gradeMap.put("fieldid", obj.getString("dataentry.fieldid"));
                    gradeMap.put("value", obj.getString("dataentry.value"));

                    gradeList.add(gradeMap);
                } else {
                    gradeList = new ArrayList<>(10);
                    Map<String, Object> gradeMap = new HashMap<>(10);
                    gradeMap.put("rownum", obj.getInt("dataentry.rownum"));
                    gradeMap.put("fieldid", obj.getString("dataentry.fieldid"));
                    gradeMap.put("value", obj.getString("dataentry.value"));

                    gradeList.add(gradeMap);
                    dataMap.put("gradeList", gradeList);
                }
            }
        }
    }

    /**
     * 获取分级数据
     */
    public static Map<String, Object> getDataGradeMap(List<Long> dataGradeVidList) {
        // The map goes from uniquecode to a map holding the header fields, conditionList,
        // resultList and gradeList. The condition pass must run first because it alone creates
        // those per-code maps. One filter on the given ids drives all three queries.
        SWCDataServiceHelper dmHelper = new SWCDataServiceHelper("hsas_datagrade");
        Map<String, Object> dmMap = new HashMap<String, Object>(16);
        QFilter qFilter = new QFilter("id", "in", dataGradeVidList);
        // 处理条件
        dealDataGradeConditon(dmMap, qFilter, dmHelper);
        // 处理结果
        dealDataGradeResult(dmMap, qFilter, dmHelper);
        // 处理分级数据
        dealDataGradeData(dmMap, qFilter, dmHelper);

        return dmMap;
    }

    /**
     * 将累计值扣减本次核算消耗的金额，并删除对应的累计明细
     */
    public static void deleteAccData(List<Long> calPersonIdList, Date exRateDate, Long exRateTableId) {

        // A null or empty person list returns at once without reading or writing data.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }

        // 初始化累计明细Map<累计数据Id,累计明细> 。
        Map<Long, DynamicObject> accDetailMap = getAccDetailMap(calPersonIdList);

        // 累计值对应的计算金额与累计明细关联
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        // The accumulated results are loaded by the detail map's keys, so only results that some
        // detail of these persons points to are touched.
        String fields = "id,currency,resultvalue,modifier,modifytime,acc.datatype.id";
        QFilter qFilter = new QFilter("id", "in", accDetailMap.keySet());

        DynamicObject[] accResult = helper.query(fields, new QFilter[]{qFilter});

        Map<String, ExchangeRateInfo> exRateCacheMap = new HashMap<>(16);

        List<Long> delAccResultIdList = new ArrayList<>(10);
        List<DynamicObject> updateAccResultObjList = new ArrayList<>(accResult.length);
        for (DynamicObject acc : accResult) {
            // A result without a matching detail is skipped. For a detail whose updatestatus is
            // "1", the result is only deleted, and only when its value is already zero and the
            // detail's index is 1; otherwise it is neither changed nor saved.
            DynamicObject tempAccDetail = accDetailMap.get(acc.getLong("id"));
            if (tempAccDetail == null)
                continue;

            // 更新状态为1时
            if (SWCStringUtils.equals(tempAccDetail.getString("updatestatus"), "1")) {
                // 删除
                if (BigDecimal.ZERO.compareTo(acc.getBigDecimal("resultvalue")) == 0 && tempAccDetail.getInt("index") == 1) {
                    delAccResultIdList.add(acc.getLong("id"));
                }
            }
            // 修改
            else {
                // 更新累计值
                BigDecimal resultValue = null;
                // 1. 金额需要平台汇率 2. 档案数据币别与此时累计明细中币别不一致进行币别转换
                if (acc.getLong("currency.id") != tempAccDetail.getLong("currency.id")
                    && acc.getLong("acc.datatype.id") != 1010L) {
                    // Conversion applies only when the currencies differ and the data type id is
                    // not 1010. The rate converts from the detail currency into the result
                    // currency and is cached under resultCurrency@detailCurrency.
                    String key = acc.getLong("currency.id") + "@" + tempAccDetail.getLong("currency.id");
                    ExchangeRateInfo rateInfo = exRateCacheMap.get(key);
                    if (rateInfo == null) {
                        rateInfo = ExchangeRateHelper.getExchangeRateInfo(tempAccDetail.getLong("currency.id"),
                            acc.getLong("currency.id"), exRateTableId, exRateDate);
                    }
                    BigDecimal updateValue = dealExchangeRate(exRateCacheMap, tempAccDetail, key, rateInfo);
                    resultValue = acc.getBigDecimal("resultvalue").subtract(updateValue);
                }
                // 不需要转换的直接减去本次核算消耗的基数
                else {
                    // Example: a result of 500 minus a current value of 200 in the same currency
                    // gives 300, saved with the current time and user.
                    resultValue = acc.getBigDecimal("resultvalue").subtract(tempAccDetail.getBigDecimal("currentvalue"));
                }
                // 累计值减少为0时，删除累计值
                if (BigDecimal.ZERO.compareTo(resultValue) == 0 && tempAccDetail.getInt("index") == 1) {
                    // A zero result is deleted only when the index is 1. For example, 200 minus
                    // 200 with index 2 is saved as 0 instead.
                    delAccResultIdList.add(acc.getLong("id"));
                } else {
                    acc.set("resultvalue", resultValue);
                    acc.set("modifytime", new Date());
                    acc.set("modifier", RequestContext.get().getCurrUserId());
                    updateAccResultObjList.add(acc);
                }
            }
        }

        // Updates are saved first, then the zeroed results are deleted by id.
        if (!SWCListUtils.isEmpty(updateAccResultObjList)) {
            DynamicObject[] updateAccResultArr = new DynamicObject[updateAccResultObjList.size()];
            updateAccResultObjList.toArray(updateAccResultArr);
            helper.update(updateAccResultArr);
        }

        if (!SWCListUtils.isEmpty(delAccResultIdList)) {
            helper.delete(delAccResultIdList.toArray());
        }

        // Finally, every accumulated detail of these persons is deleted, including those whose
        // result was skipped or left unchanged.
        helper.setEntityName("hsas_accdetails");
        helper.deleteByFilter(new QFilter[] {new QFilter("calpersonid", "in", calPersonIdList)});
    }

    private static BigDecimal dealExchangeRate(Map<String, ExchangeRateInfo> exrateCacheMap,
        DynamicObject tempAccDetail, String key, ExchangeRateInfo rateInfo) {
        BigDecimal value;
        // This mirrors dealExrateItemValue but divides at a fixed scale of 10, so 100 ÷ 7 gives
        // 14.2857142857. A missing rate returns the current value unconverted and logs an error.
        if (null != rateInfo) {
            exrateCacheMap.put(key, rateInfo);
            if (rateInfo.getQuoteType()) {
                value = tempAccDetail.getBigDecimal("currentvalue").divide(rateInfo.getExchangeRate(), 10,
                    RoundingMode.HALF_UP);
            } else {
                value = tempAccDetail.getBigDecimal("currentvalue").multiply(rateInfo.getExchangeRate());
            }
        } else {
            logger.error("deleteAccData method,getExrate null");
            value = tempAccDetail.getBigDecimal("currentvalue");
        }
        return value;
    }

    private static Map<Long, DynamicObject> getAccDetailMap(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        String fields = "id,accresult.id,calpersonid,initvalue,currentvalue,updatestatus,currency.id,index";
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection accDetailData = helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
        // Details are keyed by accresult id. When several details point to the same result, the
        // merge keeps the first one, so duplicates do not throw.
        return accDetailData.stream().collect(Collectors.toMap(data -> data.getLong("accresult.id"), data -> data, (v1, v2) -> v1));
    }

    /**
     * 获取薪资档案与个税档案的关联数据
     */
    public static DynamicObjectCollection getSalaryTaxFileRelData(Set<Long> salaryFileIdSet) {

        // Only relation rows whose status equals "C" for the given salary files are returned, with
        // the salary file id and tax file; the two log lines bracket the query.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        qFilter.and("status", "=", "C");
        logger.info("query salarytaxfilerel begin");
        DynamicObjectCollection list = helper.queryOriginalCollection("salaryfile.id,taxfile", new QFilter[] {qFilter});
        logger.info("query salarytaxfilerel end");
        return list;
    }

}
