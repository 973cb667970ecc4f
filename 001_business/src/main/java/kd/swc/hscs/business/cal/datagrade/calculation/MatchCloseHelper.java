/*
 * Picks the grade group whose value is nearest to the first condition's value and copies that
 * group's results into the returned map. Grade rows are grouped and sorted ascending. The
 * condition value is then tested, in order: below the lowest group, above the highest group, equal
 * to a group, and finally between each adjacent pair. The value type taken from the condition id
 * decides whether values are compared as BigDecimal, Integer or Date. A missing condition value is
 * handed to the fail policy instead.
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
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeCalculeUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeGroupUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeSortUtil;

public class MatchCloseHelper {
	
	/**
	 * Returns null if gradeDatas, conditionIds, conditionMap or resultDatas is empty. Otherwise
	 * retMap starts with result "success", and DataGradeCalculeUtil.setResultValue adds to it for
	 * each entry of the chosen group.
	 */
	public static Map<String, Object> matchCloseCal(Map<String, Object> params) {
		// 分档数据集合
		List<Map<String, Object>> gradeDatas = (List)params.get("gradeDatas");
		if (SWCObjectUtils.isEmpty(gradeDatas)) {
			return null;
		}
		// 查询条件Id集合
		List<String> conditionIds = (List)params.get("conditionIds");
		if (SWCObjectUtils.isEmpty(conditionIds)) {
			return null;
		}
		// 查询条件集合
		Map<String, Object> conditionMap = (Map)params.get("conditionMap");
		if (SWCObjectUtils.isEmpty(conditionMap)) {
			return null;
		}
		// 结果集合
		List<Map<String, Object>> resultDatas = (List)params.get("resultDatas");
		if (SWCObjectUtils.isEmpty(resultDatas)) {
			return null;
		}

		// 计算后返回的Map
		Map<String, Object> retMap = new HashMap<>(16);
		retMap.put("result", "success");

		// 基于条件集合，分组分档数据
		List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeDatas);
		// 根据条件生效值升序排列
		DataGradeSortUtil.sortList(gradeList, 0);

		// 匹配失败处理策略
		String failPolicy = (String)params.get("failpolice");
		// 只针对第一个条件计算，后面的条件不处理
		String fieldId = conditionIds.get(0);
		Object conditionVal = conditionMap.get(fieldId);
		// With no value for the first condition, the match-fail strategy read from "failpolice"
		// decides what goes into retMap; resultDatas is used only on this path.
		if (conditionVal == null) {
			DataGradeMatchFailUtil.matchFailAction(retMap, failPolicy, resultDatas);
			return retMap;
		}
		// Each group is represented by the "value" of its first entry; after the ascending sort,
		// the first group holds the lowest value.
		List<Map<String, Object>> minCollection = gradeList.get(0);
		Map<String, Object> minObj = minCollection.get(0);
		Object fieldVal = minObj.get("value");
		// 值类型取自字段Id中首个与末个 '-' 之间的部分
		int idx = fieldId.indexOf('-');
		int lastIdx = fieldId.lastIndexOf('-');
		// For an id like "a-b-c", idx is 1 and lastIdx is 3, which gives "b". An id with fewer
		// than two '-' gives null, no comparison below then matches, and retMap is returned
		// holding only "success".
		String valType = idx < lastIdx ? fieldId.substring(idx + 1, lastIdx) : null;
		if (idx != -1) {
			if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
				// These casts require the condition value and the grade values to really be of the
				// type that valType names; otherwise a ClassCastException is thrown.
				BigDecimal fieldDecimal = (BigDecimal)fieldVal;
				BigDecimal conditionDecimal = (BigDecimal)conditionVal;
				// Only a value strictly below the lowest one selects the lowest group; an equal
				// value falls through to the exact-match loop.
				if (conditionDecimal.compareTo(fieldDecimal) < 0) {
					for (Map<String, Object> resultObj : minCollection) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
				Integer fieldInt = (Integer)fieldVal;
				Integer conditionInt = (Integer)conditionVal;
				if (conditionInt < fieldInt) {
					for (Map<String, Object> resultObj : minCollection) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DATE.getDesc())) {
				Date fieldDate = (Date)fieldVal;
				Date conditionDate = (Date)conditionVal;
				if (conditionDate.getTime() < fieldDate.getTime()) {
					for (Map<String, Object> resultObj : minCollection) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
		}

		// Only a value strictly above the highest one selects the highest group. valType is worked
		// out again here with the same rule, so it gets the same result.
		List<Map<String, Object>> maxCollection = gradeList.get(gradeList.size() - 1);
		Map<String, Object> maxObj = maxCollection.get(0);
		fieldVal = maxObj.get("value");
		int index = fieldId.indexOf('-');
		if (index != -1 && index < fieldId.lastIndexOf('-')) {
			valType = fieldId.substring(index + 1, fieldId.lastIndexOf('-'));
			if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
				BigDecimal fieldDecimal = (BigDecimal)fieldVal;
				BigDecimal conditionDecimal = (BigDecimal)conditionVal;
				if (conditionDecimal.compareTo(fieldDecimal) > 0) {
					for (Map<String, Object> resultObj : maxCollection) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
				Integer fieldInt = (Integer)fieldVal;
				Integer conditionInt = (Integer)conditionVal;
				if (conditionInt > fieldInt) {
					for (Map<String, Object> resultObj : maxCollection) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DATE.getDesc())) {
				Date fieldDate = (Date)fieldVal;
				Date conditionDate = (Date)conditionVal;
				if (conditionDate.getTime() > fieldDate.getTime()) {
					for (Map<String, Object> resultObj : maxCollection) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
		}

		// Exact match against each group's value: decimals use compareTo, so 1.0 equals 1.00;
		// integers use their int values; dates use epoch milliseconds.
		for (List<Map<String, Object>> coll : gradeList) {
			Map<String, Object> dataObj = coll.get(0);
			fieldVal = dataObj.get("value");
			if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
				BigDecimal fieldDecimal = (BigDecimal)fieldVal;
				BigDecimal conditionDecimal = (BigDecimal)conditionVal;
				if (conditionDecimal.compareTo(fieldDecimal) == 0) {
					for (Map<String, Object> resultObj : coll) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
				Integer fieldInt = (Integer)fieldVal;
				Integer conditionInt = (Integer)conditionVal;
				if (conditionInt.intValue() == fieldInt.intValue()) {
					for (Map<String, Object> resultObj : coll) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DATE.getDesc())) {
				Date fieldDate = (Date)fieldVal;
				Date conditionDate = (Date)conditionVal;
				if (conditionDate.getTime() == fieldDate.getTime()) {
					for (Map<String, Object> resultObj : coll) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
		}

		// Once the checks above have failed, each adjacent pair is tested for a value strictly
		// between its two values. The nearer group wins and a tie goes to the upper group: with
		// neighbours 10 and 20, a value of 12 selects the 10 group, while 15 and 18 select the 20
		// group.
		for (int i = 0; i < gradeList.size() - 1; i++) {
			List<Map<String, Object>> beforeColl = gradeList.get(i);
			Map<String, Object> beforeObj = beforeColl.get(0);
			Object beforeVal = beforeObj.get("value");
			List<Map<String, Object>> afterColl = gradeList.get(i + 1);
			Map<String, Object> afterObj = afterColl.get(0);
			Object afterVal = afterObj.get("value");
			if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DECIMAL.getDesc()) || SWCStringUtils.equals(valType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
				BigDecimal beforeDecimal = (BigDecimal)beforeVal;
				BigDecimal afterDecimal = (BigDecimal)afterVal;
				BigDecimal conditionDecimal = (BigDecimal)conditionVal;
				if (conditionDecimal.compareTo(beforeDecimal) > 0 && conditionDecimal.compareTo(afterDecimal) < 0) {
					BigDecimal distToBefore = conditionDecimal.subtract(beforeDecimal);
					BigDecimal distToAfter = afterDecimal.subtract(conditionDecimal);
					if (distToBefore.compareTo(distToAfter) < 0) {
						for (Map<String, Object> resultObj : beforeColl) {
							DataGradeCalculeUtil.setResultValue(resultObj, retMap);
						}
						return retMap;
					}
					for (Map<String, Object> resultObj : afterColl) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
				Integer beforeInt = (Integer)beforeVal;
				Integer afterInt = (Integer)afterVal;
				Integer conditionInt = (Integer)conditionVal;
				if (conditionInt.intValue() > beforeInt.intValue() && conditionInt.intValue() < afterInt.intValue()) {
					int distToBefore = conditionInt.intValue() - beforeInt.intValue();
					int distToAfter = afterInt.intValue() - conditionInt.intValue();
					if (distToBefore < distToAfter) {
						for (Map<String, Object> resultObj : beforeColl) {
							DataGradeCalculeUtil.setResultValue(resultObj, retMap);
						}
						return retMap;
					}
					for (Map<String, Object> resultObj : afterColl) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
			else if (SWCStringUtils.equals(valType, DataGradeValueTypeEnum.DATE.getDesc())) {
				Date beforeDate = (Date)beforeVal;
				Date afterDate = (Date)afterVal;
				Date conditionDate = (Date)conditionVal;
				if (conditionDate.getTime() > beforeDate.getTime() && conditionDate.getTime() < afterDate.getTime()) {
					// Date distances are millisecond differences, held in long.
					long distToBefore = conditionDate.getTime() - beforeDate.getTime();
					long distToAfter = afterDate.getTime() - conditionDate.getTime();
					if (distToBefore < distToAfter) {
						for (Map<String, Object> resultObj : beforeColl) {
							DataGradeCalculeUtil.setResultValue(resultObj, retMap);
						}
						return retMap;
					}
					for (Map<String, Object> resultObj : afterColl) {
						DataGradeCalculeUtil.setResultValue(resultObj, retMap);
					}
					return retMap;
				}
			}
		}

		// Reached when no branch matched, for example when valType names none of the handled
		// types; retMap then holds only the success marker.
		return retMap;
	}
}
