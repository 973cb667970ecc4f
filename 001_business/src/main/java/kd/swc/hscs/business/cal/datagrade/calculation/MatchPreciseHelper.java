/*
 * Resolves a grade lookup by exact matching. After rejecting empty inputs with null, it groups the
 * grade rows and scans them in order, comparing each group's leading condition entries with the
 * values in conditionMap. The first group whose compared entries all agree has its non-condition
 * text, integer, date, amount and decimal values copied into the result map, which is returned at
 * once. An absent condition value, or a scan that ends without a match, goes to
 * DataGradeMatchFailUtil.matchFailAction with the failpolice strategy.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeGroupUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;

public class MatchPreciseHelper {

    /**
     * conditionIds supplies only a count: the first that many entries of each group are compared,
     * each keyed into conditionMap by its own field id. Every group must therefore hold at least
     * that many entries, with condition entries first.
     */
    public static Map<String, Object> matchPreciseCal(Map<String, Object> map) {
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
        String failPolicy = (String) map.get("failpolice");//未匹配处理策略

        List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) map.get("resultDatas");
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return null;
        }

        Map<String, Object> retMap = new HashMap<>(16);
        retMap.put("result", "success");//默认状态为成功

        List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeDatas);
        // Starts true so that an empty group list skips the fail action and returns a result map
        // holding only the success marker.
        boolean isMatch = true;
        for (List<Map<String, Object>> dataList : gradeList) {
            //一组进行处理
            isMatch = true;
            int size = conditionIds.size();
            for (int i = 0; i < size; i++) {
                //比较每一项是否一样
                Map<String, Object> dataObj = dataList.get(i);
                Object value = dataObj.get("value");
                String id = (String) dataObj.get("fieldid");
                int idx = id.indexOf('-');
                if (idx != -1) {
                    // Only text, date, amount, decimal and integer are compared. Other types
                    // never cause a mismatch, and ids without '-' are skipped.
                    String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                        //文本
                        String fieldValue = (String) conditionMap.get(id);
                        // A missing condition value aborts the whole scan with the fail action,
                        // even if a later group could have matched; for text an empty string
                        // counts as missing.
                        if (SWCStringUtils.isEmpty(fieldValue)) {
                            //根据未匹配策略
                            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                            return retMap;
                        }
                        String valueStr = (String) value;
                        if (!SWCStringUtils.equals(valueStr, fieldValue)) {
                            isMatch = false;
                            break;
                        }
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                        //日期(比较时间戳)
                        Date fieldValue = (Date) conditionMap.get(id);
                        if (fieldValue == null) {
                            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                            return retMap;
                        }
                        Date valueDate = (Date) value;
                        // Dates agree only when their millisecond timestamps are identical.
                        if (fieldValue.getTime() != valueDate.getTime()) {
                            isMatch = false;
                            break;
                        }
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                            || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                        //货币和数值 均按照BigDecimal 比较
                        BigDecimal fieldValue = (BigDecimal) conditionMap.get(id);
                        if (fieldValue == null) {
                            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                            return retMap;
                        }
                        BigDecimal valueDecimal = (BigDecimal) value;
                        // compareTo ignores scale, so 1.5 and 1.50 match.
                        if (fieldValue.compareTo(valueDecimal) != 0) {
                            isMatch = false;
                            break;
                        }
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                        //整数
                        Object fieldValue = conditionMap.get(id);
                        if (fieldValue == null) {
                            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
                            return retMap;
                        }
                        // Both sides pass through their string forms into BigDecimal, so an
                        // Integer 5 and a Long 5 both become 5 and match, whatever boxed type each
                        // side holds.
                        if (new BigDecimal(String.valueOf(fieldValue))
                                .compareTo(new BigDecimal(String.valueOf(value))) != 0) {
                            isMatch = false;
                            break;
                        }
                    }
                }
            }
            // The copy covers every entry of the group, not only the compared ones, skipping ids
            // without '-' or with the condition- prefix; types outside the five listed are
            // dropped.
            if (isMatch) {
                //返回当前组所有排档项的值
                for (Map<String, Object> dataObj : dataList) {
                    Object value = dataObj.get("value");
                    String id = (String) dataObj.get("fieldid");
                    int idx = id.indexOf('-');
                    if (idx == -1) {
                        continue;
                    }
                    String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
                    if (id.startsWith("condition-")) {
                        continue;
                    }
                    if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                        //文本
                        retMap.put(id, value);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                        //整数
                        retMap.put(id, value);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                        //日期
                        retMap.put(id, value);
                    } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                            || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                        //货币和数值
                        retMap.put(id, value);
                    }
                }
                return retMap;
            }
        }
        // False here only when the last group failed; matchFailAction then decides what retMap
        // carries.
        if (!isMatch) {
            //根据未匹配策略处理
            DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
        }
        return retMap;
    }
}
