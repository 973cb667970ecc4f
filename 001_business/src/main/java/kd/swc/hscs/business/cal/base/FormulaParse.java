/*
 * Holds the per-person state that salary formulas read and write during calculation, and provides
 * the lookups those formulas call. An item can be split into date sections: itemSectionMap lists
 * each item's section keys and checkItemIsSection decides whether the split applies. When it does,
 * inputs come from sectionParamMap for the current section and results are kept per section in
 * itemSectionResultMap. sumItemResultValue then folds those section results into a single result.
 * Proration mode (isCalProration) skips the proportion step, precision rounding and summing.
 * Data-grade lookups convert amount conditions into the grade's currency, match them through
 * CalculationHelper, and convert amount results back into the calculation currency, caching
 * exchange rates as they go.
 */
package kd.swc.hscs.business.cal.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.calculation.CalculationHelper;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.FormulaParseUtils;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

/**
 * 薪酬福利核算公开方法
 */
public class FormulaParse extends ParentFormulaParse {

    /**
     * Every shared map starts empty, so lookups made before the setters run return null entries
     * instead of failing; spItemList, slItemRelMap, uniqueCodeMap, fetchItemConfigMap and
     * calTaskDataMap are not created here and stay null until set.
     */
    public FormulaParse() {
        params = new HashMap<>();
        resultMap = new HashMap<>();
        proportionMap = new HashMap<>();
        itemSectionMap = new HashMap<>();
        itemSectionResultMap = new HashMap<>();
        sectionParamMap = new HashMap<>();
        spItemMap = new HashMap<>();
        spItemInfoMap = new HashMap<>();
        dmMap = new HashMap<>();
        // A LinkedHashMap keeps messages in the order they were added.
        messageMap = new LinkedHashMap<>(16);
    }

    private static final Log logger = LogFactory.getLog(FormulaParse.class);

    /**
     * YES and NO are the flags returned by getFirstSection and getLastSection.
     */
    private static final String YES = "Y";
    private static final String NO = "N";
    /**
     * Section key to (field uniqueCode to input value) for that date section; read by the three
     * sectioned getFieldValue methods and handed to the data fetch.
     */
    private Map<String, Map<String, Object>> sectionParamMap;
    /**
     * Item uniqueCode to (section key to multiplier) used by convertItemValue; a missing item or
     * section counts as a multiplier of 1.
     */
    private Map<String, Map<String, BigDecimal>> proportionMap;
    /**
     * Item uniqueCode to the list of section keys the item is split into.
     */
    private Map<String, List<String>> itemSectionMap;
    /**
     * Master switch: while false, checkItemIsSection returns false and every item is handled as
     * unsplit.
     */
    private boolean isSection;
    /**
     * Item definitions that supply scale and rounding to dealItemDataScal and item names to the
     * proration date error messages.
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;
    /**
     * Codes that isNotNeedHandled treats as needing handling; a null or empty set means none do
     * outside proration.
     */
    private HashSet<String> validUniqueCodeSet;
    /**
     * Fallback section list for items without sections; an item whose only key equals this entry
     * counts as unsplit, and the entry is also passed to the data fetch.
     */
    private List<String> defaultSectionList = Collections.singletonList("1@30");
    /**
     * Auxiliary item values as stored by addSPItemValue, after date formatting and
     * FormulaParseUtils processing.
     */
    private Map<String, Object> spItemMap;
    /**
     * Auxiliary item metadata passed to FormulaParseUtils.dealSpItemValue for formatting and
     * precision.
     */
    private Map<String, ItemInfo> spItemInfoMap;
    /**
     * Only codes in this list are accepted by addSPItemValue.
     */
    private List<String> spItemList;
    // 取数项
    private List<String> ftItemCodeList;
    // 取数配置表
    private Map<String, CalFetchConfigInfo> fetchItemConfigMap;
    // 数据穿透
    private Map<String, Object> dataReaderDataMap;
    // 同名项公式集合
    private Map<String, List<String>> slItemRelMap;

    /**
     * Exchange rates keyed "fromCurrencyId@toCurrencyId" for the life of this instance; a lookup
     * that returns null is not cached, so it is retried on the next call.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);

    // 计算人员ID
    Long calPersonId;

    // 计算任务ID
    Long calTaskId;
    /**
     * Task-level data read by key: calCurrencyId, exratetableId and exratedate for currency
     * conversion, and startDate and endDate for the first and last section checks.
     */
    private Map<String, Object> calTaskDataMap;
    // 计算记录ID
    Long calRecordId;

    /**
     * 数据分级配置，key：数据分级的uniqueCode
     */
    private Map<String, Object> dmMap;


    /**
     * 获取薪酬项目在核算期间内的日期段集合
     *
     * @param uniqueCode key
     * @return List<String> 日期段内有效时间集合
     */
    public List<String> getItemSectionList(String uniqueCode) {
        // A null map, or an item with no sections, falls back to defaultSectionList, so callers
        // get a list to iterate instead of null.
        if (null == itemSectionMap) {
            return defaultSectionList;
        }
        List<String> sectionList = itemSectionMap.get(uniqueCode);
        if (null == sectionList || sectionList.size() == 0) {
            return defaultSectionList;
        }
        return sectionList;
    }

    /**
     * 设置isGetSectionResult值
     *
     * @param uniqueCode
     */
    private void setIsGetSectionResultFlag(String uniqueCode) {
        // 比例分算法或非分段项目不取分段结果
        if (isCalProration || !checkItemIsSection(uniqueCode)) {
            // convertItemValue reads this flag, so it must be reset for every item; proration and
            // unsplit items never reuse section results.
            isGetSectionResult = false;
            return;
        }
        // slItemRelMap must be set before this runs; an item with no same-name related items never
        // reuses section results.
        List<String> dependSLItemList = slItemRelMap.get(uniqueCode);
        if (SWCListUtils.isEmpty(dependSLItemList)) {
            isGetSectionResult = false;
            return;
        }
        // Every related item must be split, must already have section results, and must have the
        // same section keys; for example, own keys [A, B] match related keys [B, A] (same size,
        // containsAll), but [A] or [A, B, C] do not.
        List<String> oriDataRangeList = getItemSectionList(uniqueCode);
        List<String> tempList = null;
        boolean flag = true;
        for (String dependSLItem : dependSLItemList) {
            if (!checkItemIsSection(dependSLItem)) {
                flag = false;
                break;
            }
            // 同名薪酬项是否已经计算过
            if (!itemSectionResultMap.containsKey(dependSLItem)) {
                flag = false;
                break;
            }
            tempList = getItemSectionList(dependSLItem);
            if (tempList == null) {
                flag = false;
                break;
            }
            // 同一日期范围下，拆分明细数一致
            if (oriDataRangeList.size() != tempList.size() || !oriDataRangeList.containsAll(tempList)) {
                flag = false;
                break;
            }
        }
        // The flag is true only when the loop finishes without a mismatch.
        isGetSectionResult = flag;
    }

    /**
     * 解析日期
     *
     * @param dateStr
     * @return
     */
    public Date parseDate(String dateStr) {
        // A parse failure is logged and gives null instead of an exception, so callers must handle
        // a null date.
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(dateStr);
        } catch (Exception e) {
            logger.error("parse date error, dateStr = {}", dateStr);
        }
        return date;
    }

    /**
     * 分段后获取字段的值
     *
     * @param uniqueCode
     * @param sectionKey
     * @param salaryItemUniqueCode
     * @return
     */
    public String getFieldValueAsString(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        // Codes beginning with "FT_" are fetch items; when fetch config exists, invokeGetFetchItem
        // runs before the read and receives params, sectionParamMap and whether the salary item is
        // split.
        if (uniqueCode.startsWith("FT_") && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }
        // Whether to read per section depends on the salary item being calculated, not on the
        // field itself.
        if (checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                // A missing section map gives null, except in proration mode, where the
                // unsectioned value is returned instead.
                return isCalProration ? getFieldValueAsString(uniqueCode) : null;
            }
            // Values are stored as objects and returned through toString, so numbers and dates
            // come back as their string form.
            Object obj = sectionParamMap.get(uniqueCode);
            return obj == null ? null : obj.toString();
        } else {
            return getFieldValueAsString(uniqueCode);
        }
    }

    /**
     * 获取辅助项的值
     *
     * @param uniqueCode
     * @return
     */
    public String getSPItemValue(String uniqueCode) {
        // Returns the stored value's string form, or null if the map is unset or has no entry.
        if (spItemMap != null) {
            Object obj = spItemMap.get(uniqueCode);
            return obj == null ? null : obj.toString();
        }
        return null;
    }

    /**
     * 存储辅助项的结果值
     *
     * @param uniqueCode
     * @param value
     */
    public void addSPItemValue(String uniqueCode, Object value) {
        // Codes missing from spItemList are ignored without notice; setSpItemList must have run,
        // as it turns null into an empty list.
        if (!spItemList.contains(uniqueCode)) {
            return;
        }
        if (value instanceof Date) {
            // A Date is stored as formatted text, so getSPItemValue returns that text rather than
            // a Date.
            value = SWCDateTimeUtils.format((Date) value);
        }
        value = FormulaParseUtils.dealSpItemValue(uniqueCode, value, spItemInfoMap);
        spItemMap.put(uniqueCode, value);
    }

    /**
     * 格式化辅助项的计算值精度
     *
     * @param uniqueCode
     * @param value
     * @return
     */
    public BigDecimal dealSpItemValuePrecision(String uniqueCode, BigDecimal value) {
        // Uses the same routine as addSPItemValue but only returns the result; the cast requires
        // that routine to return a BigDecimal for BigDecimal input.
        return (BigDecimal) FormulaParseUtils.dealSpItemValue(uniqueCode, value, spItemInfoMap);
    }

    /**
     * 分段后获取字段的值
     *
     * @param uniqueCode
     * @param sectionKey
     * @param salaryItemUniqueCode
     * @return
     */
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        // Same fetch trigger as the string variant: "FT_" codes fetch first when fetch config is
        // present.
        if (uniqueCode.startsWith("FT_") && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }

        if (checkItemIsSection(salaryItemUniqueCode)) {
            getFieldValueAsBigDecimal(uniqueCode);
            // When the salary item is split, only the current section's map is used; a missing map
            // or a missing entry gives null.
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return null;
            }
            Object obj = sectionParamMap.get(uniqueCode);
            // The value is rebuilt from its text, so a Double 1.5 becomes BigDecimal 1.5, while
            // non-numeric text throws NumberFormatException.
            return obj == null ? null : new BigDecimal(obj.toString());
        } else {
            return getFieldValueAsBigDecimal(uniqueCode);
        }
    }

    /**
     * 分段后获取字段的值
     *
     * @param uniqueCode
     * @param sectionKey
     * @param salaryItemUniqueCode
     * @return
     */
    public Date getFieldValueAsDate(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        // Same fetch trigger as the other sectioned getters.
        if (uniqueCode.startsWith("FT_") && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }
        if (checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return null;
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // 非日期类型的值返回null
            if (obj instanceof Date) {
                // Only real Date objects are returned; text that looks like a date gives null
                // here.
                return (Date) obj;
            }
            return null;

        } else {
            // Unsplit salary items read the value from the unsectioned store.
            return getFieldValueAsDate(uniqueCode);
        }
    }

    /**
     * 检查薪酬项目是否存在拆分情况
     *
     * @param uniqueCode
     * @return
     */
    private boolean checkItemIsSection(String uniqueCode) {
        // Both switches are needed: with isSection off, even items that have several section keys
        // count as unsplit.
        if (null == itemSectionMap || !isSection) {
            return false;
        }
        List<String> sectionKeyList = itemSectionMap.get(uniqueCode);
        if (sectionKeyList == null || sectionKeyList.size() == 0) {
            return false;
        }
        // Two or more keys always mean split.
        if (sectionKeyList.size() > 1) {
            return true;
        }
        // 只有一段且为默认段时视为未拆分
        if (SWCStringUtils.equals(defaultSectionList.get(0), sectionKeyList.get(0))) {
            // For example, with the default list ["1@30"], an item whose keys are exactly ["1@30"]
            // is unsplit, but any other single key makes it split.
            return false;
        }
        return true;
    }

    /**
     * 将结果集缓存下到对应的map中
     *
     * @param uniqueCode
     * @param value
     * @param sectionKey
     */
    public void addResultValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // 处理 比例分
        if (!isCalProration) {
            // Outside proration, the section's proportion is applied first; for example, a
            // proportion of 0.5 turns 1000 into 500.
            value = convertItemValue(uniqueCode, value, sectionKey);
        }
        // 非分段且非比例分算法时，直接存入resultMap
        if (!checkItemIsSection(uniqueCode) && !isCalProration) {
            // 处理精度的信息
            value = dealItemDataScal(uniqueCode, value);
            // Unsplit items are rounded to their own scale and stored as final; split items are
            // only rounded to the system default here and receive item precision when summed.
            addResultValue(uniqueCode, value);
        } else {
            // Once an item has a final result, later section values are dropped; null section
            // values are never stored.
            if (resultMap.containsKey(uniqueCode)) {
                return;
            }
            if (value == null) {
                return;
            }

            // The per-item section map is created on first use and written back, so the first
            // section for an item also registers the map.
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            // 按系统默认精度四舍五入
            value = value.setScale(CalUtils.getSystemDefaultScal(), RoundingMode.HALF_UP);
            // Outside proration, a value already stored for this section is kept, so the first
            // write for a section wins; in proration, the new value replaces it.
            value = (BigDecimal) checkAndReturn(uniqueCode, sectionKey, value);
            itemResultMap.put(sectionKey, value);
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        }
    }

    /**
     * 判断项目 来进行换算，转化值
     *
     * @param uniqueCode
     * @param value
     * @param sectionKey
     * @return
     */
    private BigDecimal convertItemValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // 取分段结果时不再乘比例
        if (null == value || isGetSectionResult) {
            // A null value passes through; when isGetSectionResult is set, the value is returned
            // without applying the proportion.
            return value;
        }
        Map<String, BigDecimal> proportionMap = this.proportionMap.get(uniqueCode);
        // A missing item map or section entry means a multiplier of 1, leaving the value
        // unchanged; otherwise, for example, 0.25 × 800 = 200.
        BigDecimal proportion = null;
        if (null != proportionMap && null != proportionMap.get(sectionKey)) {
            proportion = proportionMap.get(sectionKey);
        } else {
            proportion = BigDecimal.ONE;
        }
        return proportion.multiply(value);
    }

    /**
     * 按薪酬项目的精度和舍入方式处理结果值
     *
     * @param uniqueCode
     * @param value
     * @return
     */
    private BigDecimal dealItemDataScal(String uniqueCode, BigDecimal value) {
        // Null values and all proration values keep their full precision.
        if (value == null || isCalProration) {
            return value;
        }
        if (uniqueCodeMap != null) {
            SalaryItemVO item = uniqueCodeMap.get(uniqueCode);
            if (item == null) {
                return value;
            }
            // Rounds to the item's scale using the rounding mode derived from its dataroundId; an
            // item not found in uniqueCodeMap, or a null uniqueCodeMap, leaves the value
            // unchanged.
            return value.setScale(item.getScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
        }
        return value;
    }

    /**
     * 将结果集缓存下到对应的map中
     *
     * @param uniqueCode
     * @param value
     * @param sectionKey
     */
    public void addResultValue(String uniqueCode, Date value, String sectionKey) {
        // Dates go into the section results only for split items, and the first date stored for a
        // section is kept; the other case writes directly through the two-argument addResultValue.
        if (isSection && checkItemIsSection(uniqueCode)) {
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * 将结果集缓存下到对应的map中
     *
     * @param uniqueCode
     * @param value
     * @param sectionKey
     */
    public void addResultValue(String uniqueCode, String value, String sectionKey) {
        // Same per-section storage as the Date variant, first write per section kept, for string
        // results.
        if (checkItemIsSection(uniqueCode)) {
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    /**
     * 汇总分段计算的结果
     *
     * @param uniqueCode
     */
    public void sumItemResultValue(String uniqueCode) {
        // Proration results are never summed here.
        if (isCalProration) {
            return;
        }
        BigDecimal result = null;
        Map<String, Object> itemResultMap = itemSectionResultMap.get(uniqueCode);
        // With no section results, a split item still gets an explicit null result, while an
        // unsplit item is left untouched.
        if (itemResultMap == null || itemResultMap.size() == 0) {
            if (checkItemIsSection(uniqueCode)) {
                addResultValue(uniqueCode, result);
            }
            return;
        }
        Object otherResult = null;
        // Numeric section values are added and nulls skipped; for example, sections of 500.00 and
        // 300.00 give 800.00, and if no value is numeric the sum stays null.
        for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (entry.getValue() instanceof BigDecimal) {
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
                result = result.add((BigDecimal) entry.getValue());
            } else {
                otherResult = entry.getValue();
            }
        }
        // Any non-numeric section value (a date or string) goes directly into resultMap and
        // replaces the sum; with several such values, the one kept is the last in HashMap
        // iteration order.
        if (otherResult != null) {
            resultMap.put(uniqueCode, otherResult);
        } else {
            // The numeric total goes through the BigDecimal path of the two-argument
            // addResultValue.
            addResultValue(uniqueCode, result);
        }
    }

    /**
     * 检查当前段对应的薪酬项目的结果是否已经存在，存在返回存在的值
     *
     * @param uniqueCode
     * @param sectionKey
     * @param value
     * @return
     */
    private Object checkAndReturn(String uniqueCode, String sectionKey, Object value) {
        // 比例分算法特殊处理
        if (isCalProration) {
            // In proration, the incoming value is always used.
            return value;
        }
        Map<String, Object> itemDataMap = itemSectionResultMap.get(uniqueCode);
        if (itemDataMap == null) {
            return value;
        }
        // Otherwise an existing value for this section takes precedence over the new one, and the
        // new one is used only when the section is empty.
        Object result = itemDataMap.get(sectionKey);
        if (result == null) {
            return value;
        }
        return result;
    }

    /**
     * The key must be "start@end" with both parts in yyyy-MM-dd form to serve
     * getProrationStartDate and getProrationEndDate; it is also handed to the data fetch.
     */
    public void setCurrentSectionKey(String sectionKey) {
        this.currentSectionKey = sectionKey;
    }

    /**
     * 数据分级转换
     *
     * @param uniqueCode
     * @param params
     * @return
     * @throws KDBizException
     */
    public BigDecimal getDataGradeBigDecimalResult(String uniqueCode, String resultId, Object[] params) throws KDBizException {
        // dataGradeCalResult fills paramsMap, and it is read afterwards to map resultId to the
        // field key in the match result.
        Map<String, Object> paramsMap = new HashMap<>(16);
        // A missing grade configuration and a missing entry for this grade both raise the same "no
        // valid version" error.
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("数据分级无法获取有效版本！", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("数据分级无法获取有效版本！", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }

        // 条件类型
        exrateGradeConditionData(gradeData, params);
        Map<String, Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            // An empty match result gives null rather than an error.
            return null;
        }
        String result = (String) resultMap.get("result");
        // A "stopCal" result aborts the calculation; the grade name fills the %1$s placeholder of
        // the message.
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String) gradeData.get("name");
            // 数据分级%1$s匹配失败，停止计算。
            String msg = ResManager.loadKDString("数据分级%1$s匹配失败，停止计算。", "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        // The cast requires the matched field to hold a BigDecimal.
        BigDecimal resultVal = (BigDecimal) resultMap.get(resultFieldId);
        // Amount-type results are converted from the grade currency into the calculation currency
        // before being returned.
        return exrateGradeResultData(gradeData, resultVal, resultId);
    }

    /**
     * Returns the value unchanged unless this resultId's entry in resultList is amount-typed with
     * a currency id; only in that case is the value converted.
     */
    private BigDecimal exrateGradeResultData(Map<String, Object> gradeData, BigDecimal resultVal, String resultId) {
        if (resultVal == null) {
            return resultVal;
        }

        List<Map<String, Object>> resultList = (List<Map<String, Object>>) gradeData.get("resultList");
        if (resultList == null || resultList.size() == 0) {
            return resultVal;
        }
        Map<String, Object> resultMap = getResultValByResultId(resultList, resultId);
        if (resultMap == null || resultMap.size() == 0) {
            return resultVal;
        }
        String resultValTypeNumber = (String) resultMap.get("resultValTypeNumber");
        if (!SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            return resultVal;
        }
        String resultCurrencyIdStr = (String) resultMap.get("resultCurrencyId");
        if (SWCStringUtils.isEmpty(resultCurrencyIdStr)) {
            return resultVal;
        }
        BigDecimal exrateVal = getDataGradeResultExrateData(Long.parseLong(resultCurrencyIdStr), resultVal);
        return exrateVal;
    }

    private Map<String, Object> getResultValByResultId(List<Map<String, Object>> resultList, String resultId) {
        // Indexes results by their resultId; when ids repeat, the last entry wins.
        Map<String, Map<String, Object>> resultMap = new HashMap<>(resultList.size());
        for (Map<String, Object> map : resultList) {
            String id = (String) map.get("resultId");
            resultMap.put(id, map);
        }
        return resultMap.get(resultId);
    }

    /**
     * 数据分级转换
     *
     * @param uniqueCode
     * @param params
     * @return
     * @throws KDBizException
     */
    public String getDataGradeStringResult(String uniqueCode, String resultId, Object[] params) throws KDBizException {
        // Same lookup, checks and stop rule as the BigDecimal variant, but the string result is
        // returned without currency conversion.
        Map<String, Object> paramsMap = new HashMap<>(16);
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("数据分级无法获取有效版本！", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("数据分级无法获取有效版本！", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        // 条件类型
        exrateGradeConditionData(gradeData, params);
        Map<String, Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        String result = (String) resultMap.get("result");
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String) gradeData.get("name");
            // 数据分级%1$s匹配失败，停止计算。
            String msg = ResManager.loadKDString("数据分级%1$s匹配失败，停止计算。", "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }

        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        // The cast requires the matched field to hold a String.
        return (String) resultMap.get(resultFieldId);
    }

    /**
     * 数据分级转换
     *
     * @param uniqueCode
     * @param params
     * @return
     * @throws KDBizException
     */
    public Date getDataGradeDateResult(String uniqueCode, String resultId, Object[] params) throws KDBizException {
        // Same lookup and stop rule as the other variants; a date result is returned without
        // conversion.
        Map<String, Object> paramsMap = new HashMap<>(16);
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("数据分级无法获取有效版本！", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("数据分级无法获取有效版本！", "FormulaParse_2", "swc-hscs-business", new Object[0]);
            throw new KDBizException(msg);
        }
        exrateGradeConditionData(gradeData, params);
        Map<String, Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        String result = (String) resultMap.get("result");
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String) gradeData.get("name");
            // 数据分级%1$s匹配失败，停止计算。
            String msg = ResManager.loadKDString("数据分级%1$s匹配失败，停止计算。", "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        // The cast requires the matched field to hold a Date.
        return (Date) resultMap.get(resultFieldId);
    }


    /**
     * Converts a condition amount from the calculation currency into the grade's currency; missing
     * task data, a missing currency id or equal currencies return the value unchanged.
     */
    private BigDecimal getDataGradeConditionExrateData(Long gradeCurrencyId, Integer gradeCurrencyAmtp, BigDecimal value) {
        logger.info("start getDataGradeConditionExrateData gradeCurrencyId is {}, gradeCurrencyAmtp is {}, value is {}", gradeCurrencyId, gradeCurrencyAmtp, value);
        if (calTaskDataMap == null || calTaskDataMap.size() == 0) {
            return value;
        }
        if (gradeCurrencyId == null) {
            return value;
        }
        Long calCurrencyId = (Long) calTaskDataMap.get("calCurrencyId");
        if (calCurrencyId == null) {
            return value;
        }
        Long exratetableId = (Long) calTaskDataMap.get("exratetableId");
        Date exratedate = (Date) calTaskDataMap.get("exratedate");
        if (gradeCurrencyId.longValue() == calCurrencyId.longValue()) {
            return value;
        }
        // This key has the calculation currency first, unlike the result conversion, so each
        // direction is cached separately.
        String key = calCurrencyId + "@" + gradeCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(calCurrencyId, gradeCurrencyId, exratetableId, exratedate);
            if (null != info) {
                exrateCacheMap.put(key, info);
            } else {
                logger.error("Formulaparse getDataGradeConditionExrateData null,calCurrencyId={},gradeCurrencyId={}", calCurrencyId, gradeCurrencyId);
            }
        }
        if (null != info) {
            // Depending on the quote type, the value is divided by the rate at the system default
            // scale or multiplied by it; for example, with a rate of 7, 700 becomes 100 when
            // dividing and 4900 when multiplying.
            if (info.getQuoteType()) {
                value = value.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), BigDecimal.ROUND_HALF_UP);
            } else {
                value = value.multiply(info.getExchangeRate());
            }
            // 按币种精度四舍五入
            value = value.setScale(gradeCurrencyAmtp, BigDecimal.ROUND_HALF_UP);
            logger.info("end getDataGradeConditionExrateData gradeCurrencyId is {}, gradeCurrencyAmtp is {}, value is {}", gradeCurrencyId, gradeCurrencyAmtp, value);
        }
        return value;
    }

    /**
     * Converts a result amount from the grade's currency back into the calculation currency, with
     * the same early returns as the condition conversion.
     */
    private BigDecimal getDataGradeResultExrateData(Long gradeCurrencyId, BigDecimal value) {
        logger.info("start getDataGradeResultExrateData gradeCurrencyId is {}, value is {}", gradeCurrencyId, value);
        if (calTaskDataMap == null || calTaskDataMap.size() == 0) {
            return value;
        }
        if (gradeCurrencyId == null) {
            return value;
        }
        Long calCurrencyId = (Long) calTaskDataMap.get("calCurrencyId");
        if (calCurrencyId == null) {
            return value;
        }
        Long exratetableId = (Long) calTaskDataMap.get("exratetableId");
        Date exratedate = (Date) calTaskDataMap.get("exratedate");
        if (gradeCurrencyId.longValue() == calCurrencyId.longValue()) {
            return value;
        }
        String key = gradeCurrencyId + "@" + calCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(gradeCurrencyId, calCurrencyId, exratetableId, exratedate);
            if (null != info) {
                exrateCacheMap.put(key, info);
            } else {
                logger.error("Formulaparse getDataGradeResultExrateData null,calCurrencyId={},gradeCurrencyId={}", calCurrencyId, gradeCurrencyId);
            }
        }
        if (null != info) {
            if (info.getQuoteType()) {
                // Division keeps 10 decimal places, and unlike the condition path no rounding to
                // currency precision follows.
                value = value.divide(info.getExchangeRate(), 10, BigDecimal.ROUND_HALF_UP);
            } else {
                value = value.multiply(info.getExchangeRate());
            }
            logger.info("end getDataGradeResultExrateData gradeCurrencyId is {}, value is {}", gradeCurrencyId, value);
        }
        return value;
    }

    /**
     * Each conditionList entry describes the params element at the same index; only amount
     * conditions whose value is a BigDecimal and whose currency id is set are converted, and each
     * is replaced in place.
     */
    private void exrateGradeConditionData(Map<String, Object> gradeData, Object[] params) {
        // 条件类型
        List<Map<String, Object>> conditionData = (List<Map<String, Object>>) gradeData.get("conditionList");
        if (conditionData != null && conditionData.size() > 0) {
            for (int i = 0; i < conditionData.size(); i++) {
                Map<String, Object> conditionMap = conditionData.get(i);
                String conditionValType = (String) conditionMap.get("conditionValType");
                if (SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                    Object valueObj = params[i];
                    if (!(valueObj instanceof BigDecimal)) {
                        continue;
                    }
                    String conditionCurrencyIdStr = (String) conditionMap.get("conditionCurrencyId");
                    if (SWCStringUtils.isEmpty(conditionCurrencyIdStr)) {
                        continue;
                    }
                    Integer conditionCurrencyAmtp = (Integer) conditionMap.get("conditionCurrencyAmtp");
                    BigDecimal value = (BigDecimal) valueObj;
                    BigDecimal exrateVal = getDataGradeConditionExrateData(Long.parseLong(conditionCurrencyIdStr),
                            conditionCurrencyAmtp, value);
                    if (exrateVal != null) {
                        // A null conversion result leaves the original parameter in place.
                        params[i] = exrateVal;
                    }
                }
            }
        }
    }

    /**
     * FormulaParseUtils builds paramsMap from params and the grade data, and CalculationHelper
     * then matches those parameters and returns the result fields.
     */
    private Map<String, Object> dataGradeCalResult(String uniqueCode, Object[] params, Map<String, Object> paramsMap) {
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        FormulaParseUtils.getDataGradeParams(params, paramsMap, gradeData);
        Map<String, Object> resultMap = CalculationHelper.calculation(paramsMap);
        return resultMap;
    }

    /**
     * 自动取数（需要配置计算后取数）
     */
    public void invokeGetFetchItem(String uniqueCode, boolean isSection) {
        // Does nothing unless the code has fetch config with calculationfetch enabled.
        CalFetchConfigInfo fetchConfigInfo = fetchItemConfigMap.get(uniqueCode);
        if (fetchConfigInfo != null && fetchConfigInfo.getCalculationfetch()) {
            Set<String> fetchItemCodeSet = new HashSet<>(16);
            if (!SWCListUtils.isEmpty(ftItemCodeList)) {
                fetchItemCodeSet.addAll(ftItemCodeList);
            }
            // Data-reader values are copied first and params second, so params win on a key
            // present in both.
            Map<String, Object> dataMap = new HashMap<>(16);
            if (dataReaderDataMap != null) {
                dataMap.putAll(dataReaderDataMap);
            }
            dataMap.putAll(params);
            try {
                DataReaderCalHelper.invokeDataFetch(dataMap, fetchItemCodeSet, uniqueCode
                        , fetchItemConfigMap.get(uniqueCode), params, spItemMap, calPersonId, calTaskId, dataReaderDataMap,
                        currentSectionKey, sectionParamMap, isSection, defaultSectionList.get(0));
            } catch (ParseException e) {
                // A date parse failure inside the fetch becomes a KDBizException with a "fetch
                // failed" message.
                logger.info("ftUnquecode = {},msg={}", uniqueCode, e.getMessage());
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("取数项目取数失败。", "FormulaParse_7", "swc-hscs-business")));
            }
        }
    }

    protected boolean isNotNeedHandled(String slUniqueCode) {
        // Sets isGetSectionResult for this item first as a side effect, so it must run before the
        // item's results are added.
        setIsGetSectionResultFlag(slUniqueCode);
        if (resultMap.containsKey(slUniqueCode)) {
            return false;
        }
        // 比例分算法均需处理
        if (isCalProration) {
            return false;
        }
        // Returns true only when the item has no final result, proration is off, and its code is
        // absent from validUniqueCodeSet; a null or empty set gives true.
        return validUniqueCodeSet == null || validUniqueCodeSet.size() == 0 || !validUniqueCodeSet.contains(slUniqueCode);
    }

    public Date getProrationStartDate() {
        // The message is built before any check: proration uses a generic text, otherwise the name
        // of the salaryItemUniqueCode item is inserted into it.
        String msg = null;
        if (isCalProration) {
            msg = ResManager.loadKDString("获取分段开始日期失败。", "FormulaParse_5", "swc-hscs-business");
        } else {
            msg = ResManager.loadKDString("获取薪酬项目【{0}】的分段开始日期失败。", "FormulaParse_3", "swc-hscs-business",
                    new Object[]{uniqueCodeMap.get(salaryItemUniqueCode).getName()});
        }
        if (SWCStringUtils.isEmpty(currentSectionKey)) {
            logger.error("uniqueCode = {},currentSectionKey is empty", salaryItemUniqueCode);
            throw new KDBizException(msg);
        }
        // The start date is the part of currentSectionKey before "@", parsed as yyyy-MM-dd; an
        // empty key or a parse failure throws with the message above.
        String[] sectionArray = currentSectionKey.split("@");
        Date parseDate;
        try {
            parseDate = SWCDateTimeUtils.parseDate(sectionArray[0], "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("uniqueCode = {}", salaryItemUniqueCode);
            logger.error("parseDate error,", ex);
            throw new KDBizException(ex, new ErrorCode("", msg));
        }
        return parseDate;
    }

    public Date getProrationEndDate() {
        // Same message choice as the start-date lookup, using the end-date texts.
        String msg = null;
        if (isCalProration) {
            msg = ResManager.loadKDString("获取分段结束日期失败。", "FormulaParse_6", "swc-hscs-business");
        } else {
            msg = ResManager.loadKDString("获取薪酬项目【{0}】的分段结束日期失败。", "FormulaParse_4", "swc-hscs-business",
                    new Object[]{uniqueCodeMap.get(salaryItemUniqueCode).getName()});
        }
        if (SWCStringUtils.isEmpty(currentSectionKey)) {
            logger.error("uniqueCode = {},currentSectionKey is empty", salaryItemUniqueCode);
            throw new KDBizException(msg);
        }
        // The end date is the part after "@", parsed as yyyy-MM-dd.
        String[] sectionArray = currentSectionKey.split("@");
        Date parseDate;
        try {
            parseDate = SWCDateTimeUtils.parseDate(sectionArray[1], "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("uniqueCode = {}", salaryItemUniqueCode);
            logger.error("parseDate error,", ex);
            throw new KDBizException(ex, new ErrorCode("", msg));
        }
        return parseDate;
    }

    public String getFirstSection() {
        // Gives Y when the current section starts on the task's startDate, otherwise N;
        // calTaskDataMap must be set.
        Date prorationStartDate = getProrationStartDate();
        Date startDate = (Date) calTaskDataMap.get("startDate");
        if (isEqual(startDate, prorationStartDate)) {
            return YES;
        } else {
            return NO;
        }
    }

    public String getLastSection() {
        // Gives Y when the current section ends on the task's endDate, otherwise N.
        Date prorationEndDate = getProrationEndDate();
        Date endDate = (Date) calTaskDataMap.get("endDate");
        if (isEqual(endDate, prorationEndDate)) {
            return YES;
        } else {
            return NO;
        }
    }

    public Map<String, CalFetchConfigInfo> getFetchItemConfigMap() {
        return fetchItemConfigMap;
    }

    public void setFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap) {
        this.fetchItemConfigMap = fetchItemConfigMap;
    }

    public List<String> getFtItemCodeList() {
        return ftItemCodeList;
    }

    public void setFtItemCodeList(List<String> ftItemCodeList) {
        this.ftItemCodeList = ftItemCodeList;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public void setSection(boolean isSection) {
        this.isSection = isSection;
    }

    /**
     * Switches proration mode, which changes how values are converted, stored and summed
     * throughout this class.
     */
    @Override
    public void setCalProration(boolean isCalProration) {
        this.isCalProration = isCalProration;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }

    public void setValidUniqueCodeSet(HashSet<String> validUniqueCodeSet) {
        this.validUniqueCodeSet = validUniqueCodeSet;
    }

    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        // Null becomes an empty map, so the sectioned getters can call get on it safely.
        if (null == sectionParamMap) {
            sectionParamMap = new HashMap<>(16);
        }
        this.sectionParamMap = sectionParamMap;
    }

    public Map<String, Map<String, Object>> getSectionParamMap() {
        return sectionParamMap;
    }

    public void setSpItemList(List<String> spItemList) {
        // Null becomes an empty list, so addSPItemValue ignores every code instead of failing.
        if (null == spItemList) {
            spItemList = new ArrayList<>();
        }
        this.spItemList = spItemList;
    }

    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        this.proportionMap = proportionMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        // Null becomes an empty map, which makes every item unsplit.
        if (null == itemSectionMap) {
            itemSectionMap = new HashMap<>(16);
        }
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, Map<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    public Map<String, Object> getSpItemMap() {
        return spItemMap;
    }

    public void setSpItemMap(Map<String, Object> assItemMap) {
        // Null becomes an empty map, so addSPItemValue can store values.
        if (null == assItemMap) {
            assItemMap = new HashMap<>(16);
        }
        this.spItemMap = assItemMap;
    }

    public Map<String, Object> getDataReaderDataMap() {
        return dataReaderDataMap;
    }

    public void setDataReaderDataMap(Map<String, Object> dataReaderDataMap) {
        this.dataReaderDataMap = dataReaderDataMap;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Map<String, Object> getCalTaskDataMap() {
        return calTaskDataMap;
    }

    public void setCalTaskDataMap(Map<String, Object> calTaskDataMap) {
        this.calTaskDataMap = calTaskDataMap;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    /**
     * The new list changes the fallback sections, the unsplit test in checkItemIsSection and the
     * key passed to the data fetch.
     */
    public void setDefaultSectionList(List<String> defaultSectionList) {
        this.defaultSectionList = defaultSectionList;
    }

    /**
     * Must be set before isNotNeedHandled runs, because setIsGetSectionResultFlag reads it for
     * split items.
     */
    public void setSlItemRelMap(Map<String, List<String>> slItemRelMap) {
        this.slItemRelMap = slItemRelMap;
    }

    public void setSpItemInfoMap(Map<String, ItemInfo> spItemInfoMap) {
        this.spItemInfoMap = spItemInfoMap;
    }
}
