/*
 * Resolves a grade lookup by line matching. It reads grade rows, condition values and policies
 * from the caller's map and groups the rows with DataGradeGroupUtil, then looks for a group whose
 * lead entry equals the condition value exactly. A match copies that group's non-condition
 * integer, amount and decimal values into the result map. Otherwise the groups are sorted and the
 * condition is checked against the first and last group as lower and upper bounds. An out-of-range
 * value goes to DataGradeMatchFailUtil and an in-range one to DataGradeCalculeUtil, all sharing
 * one result map.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.math.BigDecimal;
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

public class MatchLineHelper {

    /**
     * Returns null when gradeDatas, conditionIds, conditionMap or resultDatas is empty, or when a
     * single group's lead entry lacks a field id or value. Every other path returns the result
     * map, which the fail and calculation utilities also receive to write into. A field id's type
     * is the text between its first and last '-', so an id such as a-X-b yields X.
     */
    public static Map<String, Object> matchLineCal(Map<String, Object> map) {
        List<Map<String, Object>> gradeDatas = (List<Map<String, Object>>) map.get("gradeDatas");
        if (SWCObjectUtils.isEmpty(gradeDatas)) {
            return null;
        }
        List<String> conditionIds = (List<String>) map.get("conditionIds");
        if (SWCObjectUtils.isEmpty(conditionIds)) {
            return null;
        }
        Map<String, Object> conditionMap = (Map<String, Object>) map.get("conditionMap");
        if (SWCObjectUtils.isEmpty(conditionMap)) {
            return null;
        }
        // Read under the key failpolice and never checked here; it is only forwarded to the fail
        // actions.
        String failPolicy = (String) map.get("failpolice");//未匹配处理策略

        List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) map.get("resultDatas");
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return null;
        }

        // beyondpolicy goes to every lineMatchFailAction call and dataround only to the
        // calculation; neither is inspected in this method.
        String beyondPolicy = (String) map.get("beyondpolicy");//超范围处理策略
        String dataRoundNumber = (String) map.get("dataround");//数值取舍方式

        Map<String, Object> retMap = new HashMap<>(16);
        retMap.put("result", "success");//默认状态为成功

        //获取条件值
        String firstId = conditionIds.get(0);
        // Only the first condition id is tested for presence; a missing value is handled as a
        // failed match with no group passed, and nothing else is evaluated.
        Object valueObj = conditionMap.get(firstId);
        if (valueObj == null) {
            //根据超范围处理策略处理
            DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, null, resultDatas, retMap);
            return retMap;
        }

        //分组
        List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeDatas);
        // A single group is only compared for equality; its lead entry's field id is also the key
        // into conditionMap. If that id contains no '-', control falls through to the multi-group
        // path below.
        if (gradeList.size() == 1) {
            //只有一组排档数据,没有进行排档条件分组
            List<Map<String, Object>> datas = gradeList.get(0);
            Map<String, Object> fieldObj = datas.get(0);
            String fieldId = (String) fieldObj.get("fieldid");
            if (SWCStringUtils.isEmpty(fieldId)) {
                return null;
            }
            Object fieldValue = fieldObj.get("value");
            if (SWCObjectUtils.isEmpty(fieldValue)) {
                return null;
            }
            int idx = fieldId.indexOf('-');
            if (idx != -1) {
                String fieldValueType = fieldId.substring(idx + 1, fieldId.lastIndexOf('-'));
                boolean isMatch = false;
                //先判断排档项类型
                if (SWCStringUtils.equals(fieldValueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    Integer conditionValue = (Integer) conditionMap.get(fieldId);
                    if (!SWCObjectUtils.isEmpty(conditionValue)
                            && conditionValue.intValue() == ((Integer) fieldValue).intValue()) {
                        isMatch = true;
                    }
                } else if (SWCStringUtils.equals(fieldValueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                        || SWCStringUtils.equals(fieldValueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                    // compareTo ignores scale, so a condition of 2.0 matches a lead of 2.00.
                    BigDecimal conditionValue = (BigDecimal) conditionMap.get(fieldId);
                    if ((conditionValue).compareTo((BigDecimal) fieldValue) == 0) {
                        isMatch = true;
                    }
                }
                // On equality, each entry not prefixed condition- that has a non-empty value and
                // an integer, amount or decimal type is copied into retMap under its own field id;
                // other types are ignored.
                if (isMatch) {
                    //匹配成功
                    for (Map<String, Object> dataMap : datas) {
                        String id = (String) dataMap.get("fieldid");
                        if (SWCStringUtils.isEmpty(id)) {
                            continue;
                        }
                        if (id.startsWith("condition-")) {
                            continue;
                        }
                        Object value = dataMap.get("value");
                        if (SWCObjectUtils.isEmpty(value)) {
                            continue;
                        }
                        int idx1 = id.indexOf('-');
                        if (idx1 == -1) {
                            continue;
                        }
                        String valueType = id.substring(idx1 + 1, id.lastIndexOf('-'));
                        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                            retMap.put(id, value);
                        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                                || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                            retMap.put(id, value);
                        }
                    }
                } else {
                    //匹配失败，根据条件超范围/未匹配对应策略处理
                    DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, datas, resultDatas, retMap);
                }
                // Both outcomes of the single-group comparison end here, so the range checks and
                // calculation are never reached for one group whose lead id contains '-'.
                return retMap;
            }
        }
        //包含多组排档数据
        boolean isMatch = false;
        for (List<Map<String, Object>> datas : gradeList) {
            Map<String, Object> fieldObj = datas.get(0);
            String fieldId = (String) fieldObj.get("fieldid");
            if (SWCStringUtils.isEmpty(fieldId)) {
                continue;
            }
            Object fieldValue = fieldObj.get("value");
            if (SWCObjectUtils.isEmpty(fieldValue)) {
                continue;
            }
            int idx = fieldId.indexOf('-');
            if (idx == -1) {
                continue;
            }
            String fieldValueType = fieldId.substring(idx + 1, fieldId.lastIndexOf('-'));
            if (SWCStringUtils.equals(fieldValueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                Integer conditionVal = (Integer) conditionMap.get(fieldId);
                if (conditionVal.intValue() != ((Integer) fieldValue).intValue()) {
                    continue;
                } else {
                    for (Map<String, Object> obj : datas) {
                        String id = (String) obj.get("fieldid");
                        if (id.startsWith("condition-")) {
                            continue;
                        }
                        // Unlike the single-group copy, an empty value is not filtered out and is
                        // written into retMap as is.
                        Object value = obj.get("value");
                        int idx1 = id.indexOf('-');
                        if (idx1 == -1) {
                            continue;
                        }
                        String valueType = id.substring(idx1 + 1, id.lastIndexOf('-'));
                        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                            retMap.put(id, value);
                        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                                || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                            retMap.put(id, value);
                        }
                    }
                }
                isMatch = true;
                break;
            } else if (SWCStringUtils.equals(fieldValueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                    || SWCStringUtils.equals(fieldValueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                BigDecimal conditionVal = (BigDecimal) conditionMap.get(fieldId);
                if ((conditionVal).compareTo((BigDecimal) fieldValue) != 0) {
                    continue;
                } else {
                    for (Map<String, Object> obj : datas) {
                        String id = (String) obj.get("fieldid");
                        if (id.startsWith("condition-")) {
                            continue;
                        }
                        Object value = obj.get("value");
                        int idx2 = id.indexOf('-');
                        if (idx2 == -1) {
                            continue;
                        }
                        String valueType = id.substring(idx2 + 1, id.lastIndexOf('-'));
                        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                            retMap.put(id, value);
                        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                                || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                            retMap.put(id, value);
                        }
                    }
                }
                isMatch = true;
                break;
            }
        }

        // An exact match skips range handling entirely, since retMap already holds the matched
        // group's values.
        if (isMatch) {
            return retMap;
        }

        //根据条件范围匹配分组排档数据
        //按照排档项进行排序
        DataGradeSortUtil.sortList(gradeList, 0);
        //判断条件是否超出最小值
        List<Map<String, Object>> firstColl = gradeList.get(0);
        // After sorting, the first group serves as the lower bound, its lead id again keying the
        // condition value. Example: with leads 10, 20, 30, a condition of 5 fails this check and
        // the group of 10 goes to the fail action.
        Map<String, Object> firstObj = firstColl.get(0);
        String id = (String) firstObj.get("fieldid");
        if (SWCStringUtils.isEmpty(id)) {
            // A lead without a usable id ends processing with retMap as it stands, with no fail
            // action or calculation.
            return retMap;
        }
        int idx3 = id.indexOf('-');
        if (idx3 == -1) {
            return retMap;
        }
        String valueType = id.substring(idx3 + 1, id.lastIndexOf('-'));
        // Integer, amount and decimal leads are range-checked against both bounds before the
        // computation.
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            Object value = firstObj.get("value");
            BigDecimal conditionValue = (BigDecimal) conditionMap.get(id);
            if (((BigDecimal) conditionValue).compareTo((BigDecimal) value) < 0) {
                DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, firstColl, resultDatas, retMap);
                return retMap;
            }
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            Object value = firstObj.get("value");
            Integer conditionValue = (Integer) conditionMap.get(id);
            // The integer bound is applied only when its value is non-empty; an empty bound lets
            // the condition pass this side.
            if (!SWCObjectUtils.isEmpty(value) && conditionValue.intValue() < ((Integer) value).intValue()) {
                DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, firstColl, resultDatas, retMap);
                return retMap;
            }
        }

        //判断条件是否超出最大值
        List<Map<String, Object>> lastColl = gradeList.get(gradeList.size() - 1);
        // The last group serves as the upper bound: with leads 10, 20, 30, a condition of 35 goes
        // to the fail action with the group of 30, while 25 passes both checks.
        Map<String, Object> lastObj = lastColl.get(0);
        String lastId = (String) lastObj.get("fieldid");
        if (SWCStringUtils.isEmpty(lastId)) {
            return retMap;
        }
        int idx4 = lastId.indexOf('-');
        if (idx4 == -1) {
            return retMap;
        }
        String lastValueType = lastId.substring(idx4 + 1, lastId.lastIndexOf('-'));
        // Leads of other types, such as text or date, match neither branch here nor above, so they
        // reach the calculation unchecked.
        if (SWCStringUtils.equals(lastValueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                || SWCStringUtils.equals(lastValueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            Object lastValue = lastObj.get("value");
            BigDecimal conditionValue = (BigDecimal) conditionMap.get(lastId);
            if (((BigDecimal) conditionValue).compareTo((BigDecimal) lastValue) > 0) {
                DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, lastColl, resultDatas, retMap);
                return retMap;
            }
        } else if (SWCStringUtils.equals(lastValueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            Object lastValue = lastObj.get("value");
            Integer conditionValue = (Integer) conditionMap.get(lastId);
            if (!SWCObjectUtils.isEmpty(lastValue) && conditionValue.intValue() > ((Integer) lastValue).intValue()) {
                DataGradeMatchFailUtil.lineMatchFailAction(beyondPolicy, failPolicy, lastColl, resultDatas, retMap);
                return retMap;
            }
        }

        //计算排档值
        DataGradeCalculeUtil.calculeLineValue(gradeList, conditionMap, retMap, dataRoundNumber, resultDatas);
        // The calculation call is reached only when the condition lies between the bounds without
        // equalling any lead; it gets all sorted groups, the condition values, dataround,
        // resultDatas and retMap.
        return retMap;
    }
}
