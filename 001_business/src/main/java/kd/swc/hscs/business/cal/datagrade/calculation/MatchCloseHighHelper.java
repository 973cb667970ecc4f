/*
 * Picks the grade row for a set of condition values, falling back to the row with the nearest
 * higher value when one condition has no exact match. matchCloseHighCal groups the grade cells
 * into rows and narrows them condition by condition through
 * DataGradeCalculeUtil.getMatchConditionNumber. At the first condition that leaves no rows, it
 * sorts the remaining rows by that condition's column and passes them to calMatchHighValue.
 * calMatchHighValue either applies a fail policy or calls getMatchHighValue, which writes the
 * chosen row into the shared result map. When every condition matches exactly, the first surviving
 * row's output fields are copied into that map instead.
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
 * 临近大值匹配计算辅助类
 */
public class MatchCloseHighHelper {

    /**
     * 临近大值匹配计算
     *
     * @param params 入参
     */
    public static Map<String, Object> matchCloseHighCal(Map<String, Object> params) {
        // Missing or empty gradeDatas, conditionIds, conditionMap or resultDatas each return null
        // rather than a map, so a caller must handle null apart from a failed match.
        List<Map<String, Object>> gradeDatas = (List<Map<String, Object>>) params.get("gradeDatas");
        if (SWCObjectUtils.isEmpty(gradeDatas)) {
            return null;
        }
        // From here on a row is the unit of matching: the cell at position i of each row is the
        // one compared with condition i.
        List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeDatas);
        // This one map is passed to every fail and result helper below and is returned on every
        // non-null path.
        Map<String, Object> retMap = new HashMap<>(16);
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
        // Both policies are only passed through to DataGradeMatchFailUtil; the key "failpolice" is
        // read as written.
        String failPolicy = (String) params.get("failpolice");
        String beyondPolicy = (String) params.get("beyondpolicy");
        // Holds the rows that survived the latest condition; after a full pass it equals
        // gradeList, and the tail block reads its first row.
        List<List<Map<String, Object>>> retList = new ArrayList<>(10);
        // Conditions are applied in list order, and position i ties each id to column i of every
        // row, so the order of conditionIds must follow the row layout.
        for (int i = 0; i < conditionIds.size(); i++) {
            String id = conditionIds.get(i);
            Object conditionValue = conditionMap.get(id);
            if (conditionValue != null) {
                // Only rows that matched every earlier condition are filtered, because gradeList
                // is replaced by the survivors on each pass.
                retList = DataGradeCalculeUtil.getMatchConditionNumber(gradeList, id, i, conditionValue);
                if (retList.size() > 0) {
                    gradeList = retList;
                } else {
                    // No row matches this condition exactly, so the rows are sorted by column i
                    // before the nearest higher value is searched, and any later conditions are
                    // never examined.
                    DataGradeSortUtil.sortList(gradeList, i);
                    calMatchHighValue(gradeList, id, i, conditionValue, retMap, resultDatas, failPolicy,
                            beyondPolicy);
                    return retMap;
                }
            } else {
                // A condition with no input value cannot be matched, so the fail policy runs. Only
                // text, decimal, amount, integer and date types do this; any other type returns the map
                // holding just the success marker.
                int idx = id.indexOf('-');
                if (idx != -1) {
                    // The value type is the text between the first and last '-' of the id, so
                    // "p-q-r" gives "q"; an id with no '-' skips the fail policy.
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
        // This is reached only when every condition matched exactly, and the first surviving row
        // supplies the result.
        if (retList.size() >= 1) {
            List<Map<String, Object>> datas = retList.get(0);
            for (Map<String, Object> dataObj : datas) {
                Object value = dataObj.get("value");
                String id = (String) dataObj.get("fieldid");
                // Cells whose field id starts with "condition-" are matching columns, not outputs,
                // so they are not copied.
                if (id.startsWith("condition-")) {
                    continue;
                }
                int idx = id.indexOf('-');
                if (idx != -1) {
                    String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
                    // Only amount, decimal, integer, text and date cells are copied, each under
                    // its own field id; any other type is left out.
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
     * 临近大值匹配
     */
    private static void calMatchHighValue(List<List<Map<String, Object>>> datas, String id, int index, Object value,
                                          Map<String, Object> retMap, List<Map<String, Object>> resultDatas,
                                          String failPolicy, String beyondPolicy) {
        int idx = id.indexOf('-');
        if (idx != -1) {
            String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
            // Text has no ordering here, so a text condition with no exact match goes straight to
            // the fail policy.
            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
            } else {
                int length = datas.size();
                // The last row is taken as holding the largest value in column index, which relies
                // on the order DataGradeSortUtil.sortList produced; a condition above it has no
                // higher neighbour.
                List<Map<String, Object>> dataColl = datas.get(length - 1);
                Map<String, Object> dataObj = dataColl.get(index);
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())
                        || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    BigDecimal fieldValue = (BigDecimal) dataObj.get("value");
                    BigDecimal conditionVal = (BigDecimal) value;
                    // Example: with sorted column values 10, 20, 30, a condition of 35 triggers
                    // the beyond policy for the last row, while 15 goes on to the search;
                    // BigDecimal.compareTo ignores scale, so 30.0 equals 30.00.
                    if (conditionVal.compareTo(fieldValue) > 0) {
                        DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, dataColl, resultDatas,
                                retMap);
                    } else {
                        getMatchHighValue(datas, id, index, conditionVal, retMap);
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    Integer fieldValue = (Integer) dataObj.get("value");
                    Integer conditionVal = (Integer) value;
                    if (conditionVal > fieldValue) {
                        DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, dataColl, resultDatas,
                                retMap);
                    } else {
                        getMatchHighValue(datas, id, index, conditionVal, retMap);
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    Date fieldValue = (Date) dataObj.get("value");
                    Date conditionVal = (Date) value;
                    // Dates compare by epoch milliseconds, so a condition equal to the last date
                    // is not beyond and goes on to the search.
                    if (conditionVal.getTime() > fieldValue.getTime()) {
                        DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, dataColl, resultDatas,
                                retMap);
                    } else {
                        getMatchHighValue(datas, id, index, conditionVal, retMap);
                    }
                }
            }
        }
    }

    /**
     * 查找临近大值
     */
    private static void getMatchHighValue(List<List<Map<String, Object>>> datas, String id, int index, Object value,
                                          Map<String, Object> retMap) {
        int idx = id.indexOf('-');
        if (idx != -1) {
            String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
            // Rows are scanned in sorted order, and the first whose value is strictly greater than
            // the condition wins: with 10, 20, 30 and a condition of 15, the row holding 20 is
            // chosen. If no row qualifies, retMap is left unchanged.
            for (List<Map<String, Object>> dynamicObjectCollection : datas) {
                Map<String, Object> dataObj = dynamicObjectCollection.get(index);
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())
                        || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                    BigDecimal fieldValue = (BigDecimal) dataObj.get("value");
                    BigDecimal conditionVal = (BigDecimal) value;
                    if (conditionVal.compareTo(fieldValue) < 0) {
                        // Every cell of the chosen row goes through setResultValue into retMap,
                        // and the return stops a later row from overwriting it.
                        for (Map<String, Object> resultObj : dynamicObjectCollection) {
                            DataGradeCalculeUtil.setResultValue(resultObj, retMap);
                        }
                        return;
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    Integer fieldValue = (Integer) dataObj.get("value");
                    Integer conditionVal = (Integer) value;
                    if (conditionVal < fieldValue) {
                        for (Map<String, Object> resultObj : dynamicObjectCollection) {
                            DataGradeCalculeUtil.setResultValue(resultObj, retMap);
                        }
                        return;
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    Date fieldValue = (Date) dataObj.get("value");
                    Date conditionVal = (Date) value;
                    if (conditionVal.getTime() < fieldValue.getTime()) {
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
