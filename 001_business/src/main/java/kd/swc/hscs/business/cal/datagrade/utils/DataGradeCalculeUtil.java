/*
 * Fills a result map from grade rows, either by linear interpolation between two neighbouring rows
 * or by copying a row's result cells as they are. A row is a list of cell maps. Each cell holds a
 * "fieldid" and a "value", and the type of a cell is read from the id segment between its first
 * and last hyphen. calculeLineValue treats cell 0 as the condition and cells 1 onward as results,
 * takes their precision from resultDatas, and rounds through calculateDataRound.
 * getMatchConditionNumber picks the rows whose cell equals a given value, and setResultValue
 * copies one result cell into retMap unless its id begins with "condition-".
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 单项取值-数字型且计算策略-点对点线性连续的计算
 */
public class DataGradeCalculeUtil {

	/**
	 * Walks adjacent row pairs (i, i+1), which must be in ascending order of the condition value.
	 * When the condition value lies strictly between the two rows' condition values, each amount
	 * or decimal result cell is interpolated into retMap. A value equal to a row boundary writes
	 * nothing here. Example: rows x=10,y=100 and x=20,y=200 with condition 15 give rate 10,
	 * intercept 200-10*20=0, result 150.
	 */
	public static void calculeLineValue(List<List<Map<String, Object>>> dataList,
										Map<String, Object> conditionMap,
										Map<String, Object> retMap,
										String dataRoundNumber,
										List<Map<String, Object>> resultDatas) {

		// dataList and its first row must be non-empty; the first row's cell 0 supplies the
		// condition id used for every pair.
		List<Map<String, Object>> firstColl = dataList.get(0);
		Map<String, Object> firstObj = firstColl.get(0);
		String conditionId = (String) firstObj.get("fieldid");

		if (SWCStringUtils.isEmpty(conditionId)) {  //conditionid
			return;
		}

		//"number-decimal-01"
		int idx = conditionId.indexOf('-');
		if (idx == -1) {
			return;
		}
		String valueType = conditionId.substring(idx + 1, conditionId.lastIndexOf('-'));

		// conditionMap must be keyed by the same fieldid the rows carry, or the value is null.
		Object conditionValue = conditionMap.get(conditionId);

		//每组X(Y)对象计算线性关系
		for (int i = 0; i < dataList.size() - 1; i++) {

			List<Map<String, Object>> beforeDatas = dataList.get(i);
			Map<String, Object> beforeData = beforeDatas.get(0);

			List<Map<String, Object>> afterDatas = dataList.get(i + 1);
			Map<String, Object> afterData = afterDatas.get(0);

			// Only amount and decimal conditions are interpolated; any other type leaves retMap
			// untouched.
			if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

				BigDecimal beforeValue = (BigDecimal) beforeData.get("value");
				BigDecimal afterValue = (BigDecimal) afterData.get("value");
				BigDecimal value = (BigDecimal) conditionValue;

				//x>beforeValue && x<afterValue
				if (value.compareTo(beforeValue) > 0 && value.compareTo(afterValue) < 0) {

					// Cell 0 is the condition, so results start at 1; the after row must have at
					// least as many cells as the before row.
					for (int j = 1; j < beforeDatas.size(); j++) {

						Map<String, Object> beforeResultData = beforeDatas.get(j);
						Map<String, Object> afterResultData = afterDatas.get(j);

						String resultId = (String) beforeResultData.get("fieldid");
						if (SWCStringUtils.isEmpty(resultId)) {
							continue;
						}
						//"number-decimal-01"
						int index = resultId.indexOf('-');
						if (index == -1) {
							continue;
						}
						String resultType = resultId.substring(index + 1, resultId.lastIndexOf('-'));
						// resultDatas is indexed one below the cell index, so its entries must
						// follow the order of the result cells.
						Map<String, Object> resultMap = resultDatas.get(j - 1);

						if (SWCStringUtils.equals(resultType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(resultType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

							BigDecimal beforeResultVal = (BigDecimal) beforeResultData.get("value");
							BigDecimal afterResultVal = (BigDecimal) afterResultData.get("value");

							// Slope numerator and denominator; the two rows' condition values must
							// differ or the divide throws ArithmeticException.
							BigDecimal valY = afterResultVal.subtract(beforeResultVal);
							BigDecimal valX = afterValue.subtract(beforeValue);

							//计算线性关系斜率，y = kx + intercept
							BigDecimal rate = valY.divide(valX, 10, 4);//y1-y2除以x1-x2(可能除不尽，取10位小数)，四舍五入
							BigDecimal intercept = rate.multiply(afterValue);//kx2
							intercept = afterResultVal.subtract(intercept);//intercept = y2-kx2

							//将X的值带入到线性关系中，求出Y的值
							BigDecimal calculeResult = (BigDecimal) conditionMap.get(conditionId);

							// y = k*x + intercept, evaluated at the condition value; with the
							// sample numbers 10*15 + 0 = 150.
							BigDecimal calculeValue = rate.multiply(calculeResult).add(intercept);

							if (SWCStringUtils.equals(resultType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

								// The decimal scale comes from "resultaccuracy", which must be a
								// numeric string for parseInt.
								String resultAccuracyStr = (String) resultMap.get("resultaccuracy");
								int resultAccuracy = Integer.parseInt(resultAccuracyStr);
								BigDecimal retVal = calculateDataRound(calculeValue, dataRoundNumber, resultAccuracy);
								retMap.put(resultId, retVal);
							} else {

								// The amount scale comes from the Integer "amtPrecision"; a
								// missing entry fails on unboxing.
								int amtPrecision = (Integer) resultMap.get("amtPrecision");
								BigDecimal retVal = calculateDataRound(calculeValue, dataRoundNumber, amtPrecision);
								retMap.put(resultId, retVal);
							}
						}

					}

				}
			}
		}

	}

	/**
	 * Sets the scale to flag with the mode picked by the dataRound code, and returns null for any
	 * other code. For 1.235 at scale 2: HALF_UP gives 1.24, DOWN (toward zero) gives 1.23, UP
	 * (away from zero) gives 1.24; -1.235 with DOWN gives -1.23.
	 */
	private static BigDecimal calculateDataRound(BigDecimal calculeValue, String dataRound, int flag) {

		if (SWCStringUtils.equals(dataRound, "1010_S")) {   //四舍五入
			return calculeValue.setScale(flag, BigDecimal.ROUND_HALF_UP);
		} else if (SWCStringUtils.equals(dataRound, "1020_S")) {  //向下取负
			return calculeValue.setScale(flag, BigDecimal.ROUND_DOWN);
		} else if (SWCStringUtils.equals(dataRound, "1030_S")) {  //向上取正
			return calculeValue.setScale(flag, BigDecimal.ROUND_UP);
		}
		return null;
	}

	/**
	 * 获取符合条件的数据集合
	 */
	public static List<List<Map<String, Object>>> getMatchConditionNumber(List<List<Map<String, Object>>> datas,
																		  String id,
																		  int index,
																		  Object value) {
		// Returns the rows whose cell at index equals value, keeping input order. The type is
		// parsed from id, not from each cell, so the cells must match it. An id without a hyphen
		// or of an unhandled type yields an empty list.
		List<List<Map<String, Object>>> retList = new ArrayList<>(10);
		for (List<Map<String, Object>> dataList : datas) {
			Map<String, Object> dataObj = dataList.get(index);
			//"number-decimal-01"
			int idx = id.indexOf('-');
			if (idx != -1) {
				String valueType = id.substring(idx + 1, id.lastIndexOf('-'));
				if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
					BigDecimal fieldValue = (BigDecimal) dataObj.get("value");
					BigDecimal conditionVal = (BigDecimal) value;
					// compareTo ignores scale, so 1.0 matches 1.00.
					if (fieldValue.compareTo(conditionVal) == 0) {
						retList.add(dataList);
					}
				} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
					Integer fieldValue = (Integer) dataObj.get("value");
					Integer conditionVal = (Integer) value;
					if (fieldValue.intValue() == conditionVal.intValue()) {
						retList.add(dataList);
					}
				} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
					String fieldValue = (String) dataObj.get("value");
					String conditionVal = (String) value;
					if (SWCStringUtils.equals(fieldValue, conditionVal)) {
						retList.add(dataList);
					}
				} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
					Date fieldValue = (Date) dataObj.get("value");
					Date conditionVal = (Date) value;
					// Dates match only to the exact millisecond, so the same day at a different
					// time does not match.
					if (fieldValue.getTime() == conditionVal.getTime()) {
						retList.add(dataList);
					}
				}
			}
		}

		return retList;
	}

	/**
	 * 给返回集合填充结项result
	 */
	public static void setResultValue(Map<String, Object> resultObj, Map<String, Object> retMap) {
		// Copies the value unchanged, with no conversion, for the five known types; an id of any
		// other type or with no hyphen is ignored.
		String fieldId = (String) resultObj.get("fieldid");
		if (SWCStringUtils.isEmpty(fieldId)) {
			return;
		}
		/**
		 * 可能存在条件指标和结果值指标一样的情况，这样就会导致结果值被条件指标的值给覆盖掉，应该把这种情况给过滤掉
		 * 用前缀
		 */
		if(fieldId.startsWith("condition-"))
			return;
		//"number-decimal-01"
		int idx = fieldId.indexOf('-');
		if (idx != -1) {
			String resultValType = fieldId.substring(idx + 1, fieldId.lastIndexOf('-'));
			Object resultVal = resultObj.get("value");
			if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.DECIMAL.getDesc()) || SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
				retMap.put(fieldId, resultVal);
			} else if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
				retMap.put(fieldId, resultVal);
			} else if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.TEXT.getDesc())) {
				retMap.put(fieldId, resultVal);
			} else if (SWCStringUtils.equals(resultValType, DataGradeValueTypeEnum.DATE.getDesc())) {
				retMap.put(fieldId, resultVal);
			}
		}
	}


}
