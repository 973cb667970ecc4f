/*
 * Picks the grade row for a set of condition values, falling back to the row with the nearest
 * lower value when one condition has no exact match. matchCloseLowCal groups cells into rows and
 * narrows them condition by condition. At the first condition with no survivors, it sorts the
 * remaining rows by that column and passes them to calMatchLowValue. That method tests the first
 * row as the lower bound, then either applies a fail policy or lets getMatchLowValue write the
 * chosen row into the shared retMap. If every condition matches exactly, the first surviving row's
 * output fields are copied into that map instead.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeCalculeUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeGroupUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeSortUtil;

/**
 * 临近小值匹配计算辅助类
 */
public class MatchCloseLowHelper {

    /**
     * 临近小值匹配计算
     *
     * @param params 入参
     */
    public static Map<String, Object> matchCloseLowCal(Map<String, Object> params) {
        // Missing or empty gradeDatas, conditionIds, conditionMap or resultDatas each return null
        // instead of a map, so null must be handled apart from a failed match.
        List<Map<String, Object>> gradeDatas = (List<Map<String, Object>>) params.get("gradeDatas");
        if (SWCObjectUtils.isEmpty(gradeDatas)) {
            return null;
        }
        // Each inner list is one grade row, and its cell at position i is the one compared with
        // condition i.
        List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeDatas);
        Map<String, Object> retMap = new HashMap<>(16);
        // The same map goes to every fail and result helper below and is returned on every
        // non-null path.
        retMap.put("result", "success");
        List<String> conditionIds = (List<String>) params.get("conditionIds");
        if (SWCObjectUtils.isEmpty(conditionIds)) {
            return null;
        }
        Map<String, Object> conditionMap = (Map<String, Object>) params.get("conditionMap");
        if (SWCObjectUtils.isEmpty(conditionMap)) {
            return null;
        }
        List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) params.get("resultDatas");
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return null;
        }
        // Both policies are passed through unchanged to DataGradeMatchFailUtil; the key
        // "failpolice" is read as written.
        String failPolicy = (String) params.get("failpolice");
        String beyondPolicy = (String) params.get("beyondpolicy");
        // Keeps the survivors of the latest condition; after a full pass it equals gradeList, and
        // its first row becomes the result.
        List<List<Map<String, Object>>> retList = new ArrayList<>(10);
        // Conditions are applied in list order, and index i selects column i of every row, so
        // conditionIds must follow the row layout.
        for (int i = 0; i < conditionIds.size(); i++) {
            String id = conditionIds.get(i);
            Object conditionValue = conditionMap.get(id);
            if (conditionValue != null) {
                // Each pass filters only rows that survived all earlier conditions, since
                // gradeList is replaced by the matches.
                retList = DataGradeCalculeUtil.getMatchConditionNumber(gradeList, id, i, conditionValue);
                if (retList.size() > 0) {
                    gradeList = retList;
                } else {
                    // With no exact match, the rows are sorted by column i and the nearest lower
                    // value is searched; conditions after i are not examined.
                    DataGradeSortUtil.sortList(gradeList, i);
                    calMatchLowValue(gradeList, id, i, conditionValue, retMap, resultDatas, failPolicy, beyondPolicy);
                    return retMap;
                }
            } else {
                // With no input value the condition cannot be matched and the fail policy runs,
                // but only for text, decimal, amount, integer and date types. Any other type returns the
                // map holding just the success marker.
                int idx = id.indexOf('-');
                if (idx != -1) {
                    // The type is the text between the first and last '-' of the id, so "p-q-r"
                    // gives "q"; an id without '-' skips the fail policy.
                    String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                        DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())
                            || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                            || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                        DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                        DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                    }
                }
                return retMap;
            }
        }
        // Reached only when every condition matched exactly; the first surviving row supplies the
        // output fields.
        if (retList.size() >= 1) {
            List<Map<String, Object>> datas = retList.get(0);
            for (Map<String, Object> dataObj : datas) {
                Object value = dataObj.get("value");
                String id = (String) dataObj.get("fieldid");
                // Cells with a "condition-" field id are matching columns rather than outputs, so
                // they are skipped.
                if (id.startsWith("condition-")) {
                    continue;
                }
                int idx = id.indexOf('-');
                if (idx != -1) {
                    String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
                    // Only amount, decimal, integer, text and date cells are copied, each under
                    // its own field id; other types are left out.
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                            || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                        retMap.put(id, value);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                        retMap.put(id, value);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                        retMap.put(id, value);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                        retMap.put(id, value);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * 临近小值匹配
     */
    private static void calMatchLowValue(List<List<Map<String, Object>>> datas, String id, int index, Object value,
                                         Map<String, Object> retMap, List<Map<String, Object>> resultDatas,
                                         String failPolicy, String beyondPolicy) {
        int idx = id.indexOf('-');
        if (idx != -1) {
            String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
            // Text cannot be ordered here, so a text condition without an exact match goes
            // directly to the fail policy.
            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
            } else {
                // The first row is taken as holding the smallest value in column index, relying on
                // the order DataGradeSortUtil.sortList produced; a condition below it has no lower
                // neighbour.
                List<Map<String, Object>> dataColl = datas.get(0);
                Map<String, Object> dataObj = dataColl.get(index);
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())
                        || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    BigDecimal fieldValue = (BigDecimal) dataObj.get("value");
                    BigDecimal conditionVal = (BigDecimal) value;
                    // Example: with sorted values 10, 20, 30, a condition of 5 triggers the beyond
                    // policy for the first row, while 25 goes on to the search; compareTo ignores
                    // scale, so 10.0 equals 10.00.
                    if (conditionVal.compareTo(fieldValue) < 0) {
                        DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, dataColl, resultDatas,
                                retMap);
                    } else {
                        getMatchLowValue(datas, id, index, conditionVal, retMap);
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    Object fieldValue = dataObj.get("value");
                    Integer conditionVal = (Integer) value;
                    // Both sides are unboxed Integers, so a condition equal to the first value is
                    // not beyond and proceeds to the search.
                    if (conditionVal < (Integer) fieldValue) {
                        DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, dataColl, resultDatas,
                                retMap);
                    } else {
                        getMatchLowValue(datas, id, index, conditionVal, retMap);
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    Object fieldValue = dataObj.get("value");
                    Date conditionVal = (Date) value;
                    // Dates compare by epoch milliseconds, so only a strictly earlier condition
                    // counts as below the range.
                    if (conditionVal.getTime() < ((Date) fieldValue).getTime()) {
                        DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, dataColl, resultDatas,
                                retMap);
                    } else {
                        getMatchLowValue(datas, id, index, conditionVal, retMap);
                    }
                }
            }
        }
    }

    /**
     * 查找临近小值
     */
    private static void getMatchLowValue(List<List<Map<String, Object>>> datas, String id, int index, Object value,
                                         Map<String, Object> retMap) {
        int idx = id.indexOf('-');
        if (idx != -1) {
            String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
            // Rows are scanned from last to first, and the first whose value is strictly less than
            // the condition wins: with 10, 20, 30 and a condition of 25, the row holding 20 is
            // chosen. A row equal to the condition is passed over, and if none qualifies retMap is
            // unchanged.
            for (int i = datas.size() - 1; i >= 0; i--) {
                List<Map<String, Object>> dynamicObjectCollection = datas.get(i);
                Map<String, Object> dataObj = dynamicObjectCollection.get(index);
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())
                        || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    BigDecimal fieldValue = (BigDecimal) dataObj.get("value");
                    BigDecimal conditionVal = (BigDecimal) value;
                    if (conditionVal.compareTo(fieldValue) > 0) {
                        // Every cell of the chosen row is written into retMap through
                        // setResultValue, and the return keeps an earlier row from overwriting it.
                        for (Map<String, Object> resultObj : dynamicObjectCollection) {
                            DataGradeCalculeUtil.setResultValue(resultObj, retMap);
                        }
                        return;
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    Integer fieldValue = (Integer) dataObj.get("value");
                    Integer conditionVal = (Integer) value;
                    if (conditionVal > fieldValue) {
                        for (Map<String, Object> resultObj : dynamicObjectCollection) {
                            DataGradeCalculeUtil.setResultValue(resultObj, retMap);
                        }
                        return;
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    Date fieldValue = (Date) dataObj.get("value");
                    Date conditionVal = (Date) value;
                    if (conditionVal.getTime() > fieldValue.getTime()) {
                        for (Map<String, Object> resultObj : dynamicObjectCollection) {
                            DataGradeCalculeUtil.setResultValue(resultObj, retMap);
                        }
                        return;
                    }
                }
            }
        }
    }

}
