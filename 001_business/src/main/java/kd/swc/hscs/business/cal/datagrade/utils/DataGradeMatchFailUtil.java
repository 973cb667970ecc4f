/*
 * Fills retMap when a grade lookup finds no usable row, following a fail policy code and, for the
 * linear strategy, an out-of-range policy. Under policy "1", "result" is set to "continueCal" and
 * each result indicator gets its default value converted by type: 0 for an empty integer, amount
 * or decimal default, and null for an empty date. The stop branch (code "2" in matchFailAction,
 * any code other than "1" in lineMatchFailAction) sets "stopCal" and stores null for each result.
 * Keys are "result-" + type description + '-' + resultid, with the description taken from
 * DataGradeTypeUtil.getValueTypeDesc.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 当数据分层策略计算行数匹配失败时，依据失败策略填充结果值
 */

public class DataGradeMatchFailUtil {

	/**
	 * Records only date defaults that fail to parse.
	 */
	private static final Log logger = LogFactory.getLog(DataGradeMatchFailUtil.class);

	/**
	 * Policy codes other than "1" and "2" leave retMap unchanged. Unlike lineMatchFailAction,
	 * entries with an empty resultid or an unknown type are not skipped here.
	 */
	public static void matchFailAction(Map<String, Object> retMap,
									   String failPolicy,
									   List<Map<String, Object>> resultDatas) {

		if (SWCStringUtils.equals(failPolicy, "1")) {
			retMap.put("result", "continueCal");  //按照策略继续计算
			/**
			 * 继续计算,若匹配失败时,结果指标取策略中的默认值为结果值，
			 * 默认值为空时整数型、金额型、数字型取0为结果值
			 */
			for (Map<String, Object> resultData : resultDatas) {
				String id = (String) resultData.get("resultid");

				String number = (String) resultData.get("number");
				String valueType = DataGradeTypeUtil.getValueTypeDesc(number);
				// Example: resultid 01 with a decimal code gives "result-" + decimal description +
				// "-01", so the type sits between the first and last hyphen, where the other
				// utilities read it.
				id = "result-" + valueType + '-' + id;

				String value = (String) resultData.get("resultdefaultval");

				if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {

					// A text default is stored as given, even when empty or null.
					retMap.put(id, value);

				} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {

					if (SWCStringUtils.isEmpty(value)) {
						retMap.put(id, 0);
					} else {
						// A non-integer default such as "1.5" makes Integer.valueOf throw, and
						// that exception is not caught.
						retMap.put(id, Integer.valueOf(value));
					}

				} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {

					if (SWCStringUtils.isEmpty(value)) {
						retMap.put(id, null);
					} else {
						try {
							// Only the yyyy-MM-dd form parses; on a ParseException the put is
							// skipped, so any earlier value under the key stays.
							retMap.put(id, SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
						} catch (ParseException e) {
							logger.error(e);
						}
					}

				} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())
						|| SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

					if (SWCStringUtils.isEmpty(value)) {
						retMap.put(id, BigDecimal.valueOf(0));
					} else {
						// new BigDecimal keeps the written scale, so "1.50" stays at scale 2.
						retMap.put(id, new BigDecimal(value));
					}

				}
			}
		} else if (SWCStringUtils.equals(failPolicy, "2")) {
			/**
			 * 2:停止计算
			 * 若匹配条件0行数据，且失败策略为停止计算，对于所有结果指标都不取值
			 */
			retMap.put("result", "stopCal");  //按照策略停止计算


			// Keys are set to null rather than removed, so each result key is still present in
			// retMap.
			for (Map<String, Object> resultData : resultDatas) {
				String id = (String) resultData.get("resultid");

				String number = (String) resultData.get("number");
				String valueType = DataGradeTypeUtil.getValueTypeDesc(number);
				id = "result-" + valueType + '-' + id;

				/**
				 * 为了保证下一行计算结果成功且不影响本行错误的结果指标值显示,此处填入null
				 */
				retMap.put(id, null);
			}
		}
	}

	/**
	 * 针对线性点对点策略，策略配置确认时逻辑
	 */
	public static void lineMatchFailAction(String beyondPolicy,
										   String failPolicy,
										   List<Map<String, Object>> beyondList,
										   List<Map<String, Object>> resultDatas,
										   Map<String, Object> retMap) {

		// A non-empty beyondList means the value fell outside the grade range. With beyondPolicy
		// "1" its cells are copied and failPolicy is ignored, so no "result" entry is written;
		// otherwise failPolicy decides.
		if (beyondList != null && beyondList.size() > 0) {//有值越界的场景

			/**
			 * 值越界所选择的策略是继续计算
			 */
			if (SWCStringUtils.equals(beyondPolicy, "1")) {

				for (Map<String, Object> dataMap : beyondList) {

					// beyondList cells carry the prefix-type-suffix fieldid, and their values are
					// copied unchanged for the five known types.
					String id = (String) dataMap.get("fieldid");
					if (SWCStringUtils.isEmpty(id)) {
						continue;
					}
					/**
					 * 可能存在条件指标和结果值指标一样的情况，这样就会导致结果值被条件指标的值给覆盖掉，应该把这种情况给过滤掉
					 * 用前缀
					 */
					if(id.startsWith("condition-")){
						continue;
					}

					Object value = dataMap.get("value");
					// Empty values are skipped and leave any prior retMap entry in place.
					if (SWCObjectUtils.isEmpty(value)) {
						continue;
					}
					//"number-decimal-01"
					int idx = id.indexOf('-');
					if (idx == -1) {
						continue;
					}
					String vauleType = id.substring(idx + 1, id.lastIndexOf('-'));

					if (SWCStringUtils.equals(vauleType, DataGradeValueTypeEnum.INTEGER.getDesc())) {

						retMap.put(id, value);

					} else if (SWCStringUtils.equals(vauleType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {

						retMap.put(id, value);

					} else if (SWCStringUtils.equals(vauleType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

						retMap.put(id, value);

					} else if (SWCStringUtils.equals(vauleType, DataGradeValueTypeEnum.DATE.getDesc())) {

						retMap.put(id, value);

					} else if (SWCStringUtils.equals(vauleType, DataGradeValueTypeEnum.TEXT.getDesc())) {

						retMap.put(id, value);
					}

				}
			} else if (SWCStringUtils.equals(failPolicy, "1")) {
				//按照策略继续计算
				retMap.put("result", "continueCal");
				// Same defaults as matchFailAction, except that a blank resultid or an
				// unrecognised type code is skipped.
				for (Map<String, Object> dataMap : resultDatas) {

					String id = (String) dataMap.get("resultid");
					if (SWCStringUtils.isEmpty(id)) {
						continue;
					}
					String number = (String) dataMap.get("number");
					String valueType = DataGradeTypeUtil.getValueTypeDesc(number);
					if (SWCStringUtils.isEmpty(valueType)) {
						continue;
					}
					id = "result-" + valueType + '-' + id;
					String value = (String) dataMap.get("resultdefaultval");

					if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, 0);
						} else {
							retMap.put(id, Integer.valueOf(value));
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, BigDecimal.valueOf(0));
						} else {
							retMap.put(id, new BigDecimal(value));
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, BigDecimal.valueOf(0));
						} else {
							retMap.put(id, new BigDecimal(value));
						}
					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, null);
						} else {
							try {
								retMap.put(id, SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
							} catch (ParseException e) {
								logger.error(e);
							}
						}
					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {

						retMap.put(id, value);
					}


				}
			} else {//对于结果指标都不取值
				retMap.put("result", "stopCal");  //按照策略停止计算

				// Every policy code except "1" stops here, nulling each result key.
				for (Map<String, Object> dataMap : resultDatas) {
					String id = (String) dataMap.get("resultid");
					if (SWCStringUtils.isEmpty(id)) {
						continue;
					}
					String number = (String) dataMap.get("number");
					String valueType = DataGradeTypeUtil.getValueTypeDesc(number);
					if (SWCStringUtils.isEmpty(valueType)) {
						continue;
					}
					id = "result-" + valueType + '-' + id;

					retMap.put(id, null);
				}
			}
		} else {//策略可能有（匹配失败的场景）
			// No out-of-range rows, so this is a plain match failure; the same continue and stop
			// handling applies as above.
			if (SWCStringUtils.equals(failPolicy, "1")) {
				/**
				 * 继续计算
				 */
				retMap.put("result", "continueCal");  //按照策略继续计算

				for (Map<String, Object> dataMap : resultDatas) {

					String id = (String) dataMap.get("resultid");
					if (SWCStringUtils.isEmpty(id)) {
						continue;
					}
					String number = (String) dataMap.get("number");
					String valueType = DataGradeTypeUtil.getValueTypeDesc(number);
					if (SWCStringUtils.isEmpty(valueType)) {
						continue;
					}
					id = "result-" + valueType + '-' + id;
					String value = (String) dataMap.get("resultdefaultval");   //结果指标默认值

					if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, 0);
						} else {
							retMap.put(id, Integer.valueOf(value));
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, BigDecimal.valueOf(0));
						} else {
							retMap.put(id, new BigDecimal(value));
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, BigDecimal.valueOf(0));
						} else {
							retMap.put(id, new BigDecimal(value));
						}
					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {

						if (SWCStringUtils.isEmpty(value)) {
							retMap.put(id, null);
						} else {
							try {
								retMap.put(id, SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
							} catch (ParseException e) {
								logger.error(e);
							}
						}

					} else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {

						retMap.put(id, value);
					}


				}
			} else {
				/**
				 * 停止计算
				 */
				retMap.put("result", "stopCal");  //按照策略停止计算

				// Stop: each valid result key is set to null.
				for (Map<String, Object> dataMap : resultDatas) {
					String id = (String) dataMap.get("resultid");
					if (SWCStringUtils.isEmpty(id)) {
						continue;
					}
					String number = (String) dataMap.get("number");
					String valueType = DataGradeTypeUtil.getValueTypeDesc(number);
					if (SWCStringUtils.isEmpty(valueType)) {
						continue;
					}
					id = "result-" + valueType + '-' + id;

					retMap.put(id, null);
				}
			}
		}
	}
}
