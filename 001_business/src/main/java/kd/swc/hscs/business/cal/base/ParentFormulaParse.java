/*
 * Base class for salary formula evaluation. Formulas read inputs through the getField and
 * getResult methods and write results through addResultValue. They use arithmetic and comparison
 * helpers in which a null BigDecimal mostly counts as zero. Reading a "BS_" field as BigDecimal,
 * or writing a BigDecimal result, feeds that value into cumulative assessment members: a
 * percentage share is added to or subtracted from AccDetailsVO current values, once per member
 * key. The maps must be set through the setters before any formula runs, because addResultValue
 * and the accumulation code use them without null checks. clone is the shallow Object.clone, so a
 * clone shares every map with its source.
 */
package kd.swc.hscs.business.cal.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/**
 * 公式解析基类
 *
 */
public class ParentFormulaParse implements Cloneable {
	/**
	 * log
	 */
	private static final Log log = LogFactory.getLog(ParentFormulaParse.class);

	/**
	 * 公式中要用到的已经读取或计算出来的项目数据
	 */
	protected Map<String, Object> params;
	/**
	 * 公式作用项目的计算结果，执行公式后写入
	 */
	protected Map<String, Object> resultMap;

	/**
	 * 支持区间结果缓存，包含区间编号，区间的结果
	 */
	protected Map<String, Map<String, Object>> itemSectionResultMap;

	/**
	 * 公式中用到的累积考核项缓存，key:累积考核项code,value:累积考核详情
	 */
	protected Map<String, AccDetailsVO> accDetailsMap;

	/**
	 * 公式中涉及累积考核项要素的累积考核信息，用于累积计提逻辑
	 */
	protected Map<String, List<AccMemberInfo>> accMemberMap;

	/**
	 * 本次计算周期内用到的基础数据项目Map，未用到的基础数据项不用返回到Map
	 */
	protected Map<String, BigDecimal> usedBsItemMap;

	/**
	 * 公式所作用项目的唯一标识
	 */
	protected String salaryItemUniqueCode;

	/**
	 * 当前计算块Id
	 */
	protected String calBlock;

	/**
	 * When true, all accumulation bookkeeping is skipped: both sumItemValueForMemberIsUpdate and
	 * dealBsParamData return at once.
	 */
	protected boolean isCalProration = false;

	/**
	 * 公式中当前的区间
	 */
	protected String currentSectionKey;
	/**
	 * 是否获取区间结果，默认获取全局结果
	 */
	protected boolean isGetSectionResult = false;

	/**
	 * 返回公式的错误提示信息
	 * 
	 */
	protected Map<String, List<String>> messageMap;

	/**
	 * 克隆
	 */
	@Override
	public Object clone() {
		Object object = null;
		try {
			// The class implements Cloneable, so the catch branch, which leaves the result null,
			// is not expected to run.
			object = super.clone();
		} catch (CloneNotSupportedException e) {
			log.error(e);
		}
		return object;
	}

	/**
	 * 计算方法
	 */
	public void calculate() {

	}

	/**
	 * 获取公式所作用项目的唯一标识
	 * 
	 */
	public String getSalaryItemUniqueCode() {
		return salaryItemUniqueCode;
	}

	/**
	 * 设置公式所作用项目的唯一标识
	 * 
	 */
	public void setSalaryItemUniqueCode(String salaryItemUniqueCode) {
		this.salaryItemUniqueCode = salaryItemUniqueCode;
	}

	/**
	 * 所有参数数据合集，包含值域数据或基础数据
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * 设置参数数据
	 */
	public void setParams(Map<String, Object> params) {
		// A null argument becomes an empty map, so getParams never returns null after this setter
		// runs.
		if (null == params) {
			params = new HashMap<>(16);
		}
		this.params = params;
	}

	/**
	 * 返回计算结果数据
	 */
	public Map<String, Object> getResultMap() {
		return resultMap;
	}

	/**
	 * 设置计算结果数据
	 */
	public void setResultMap(Map<String, Object> resultMap) {
		if (null == resultMap) {
			resultMap = new HashMap<>(16);
		}
		this.resultMap = resultMap;
	}

	/**
	 * 取数函数-根据累积考核项唯一标识获取BigDecimal类型数据
	 *
	 */
	public BigDecimal getAccValueAsBigDecimal(String uniqueCode) {
		// Strategy "3" first folds member values into the current value and then returns init plus
		// current; "2" returns init only; any other strategy returns init plus current. With init
		// 100 and current 30 that gives 130, or 100 for "2".
		if (accDetailsMap == null) {
            return BigDecimal.ZERO;
        }
		AccDetailsVO accDetails = accDetailsMap.get(uniqueCode);
		if (accDetails == null) {
            return BigDecimal.ZERO;
        }
		// 特殊方式
		if (accDetails.isOnlyFormulaUse()) {
			return accDetails.getInitValue().add(accDetails.getCurrentValue());
		}
		if (accDetails.getAccInfo() == null) {
			return accDetails.getInitValue().add(accDetails.getCurrentValue());
		}
		// 根据统计要素的更新方式进行累计值的统计后带入公式计算
		if (SWCStringUtils.equals("3", accDetails.getAccInfo().getUpdateStrategy())) {
			// Safe to repeat on later calls: dealItemValue skips members already recorded as used,
			// so no value is counted twice.
			sumAccMemberValue(accDetails);
		}
		// 累积基准值要素-不需要累积计提
		if (SWCStringUtils.equals("2", accDetails.getAccInfo().getUpdateStrategy())) {
			return accDetails.getInitValue();
		}
		// 累积基准更新要素-需要累积计提
		return accDetails.getInitValue().add(accDetails.getCurrentValue());
	}

	/**
	 * Member type "1" reads a result-map value; any other type reads a base-data value recorded in
	 * usedBsItemMap. A member whose value has not been produced yet is null and is skipped by
	 * dealItemValue.
	 */
	private void sumAccMemberValue(AccDetailsVO accDetails) {
		AccInfo accInfo = accDetails.getAccInfo();
		if (SWCListUtils.isEmpty(accInfo.getMemberInfoList())) {
			return;
		}
		for (AccMemberInfo info : accInfo.getMemberInfoList()) {
			if (!info.isUsed()) {
				continue;
			}
			BigDecimal itemValue;
			if (SWCStringUtils.equals(info.getMemberType(), "1")) {
				// 值域项直接从Map中取
				itemValue = (BigDecimal) resultMap.get(info.getSlUniqueCode());
			} else {
				// 基础数据从usedBsItemMap取本次计算过程使用过的item
				itemValue = usedBsItemMap.get(info.getBsUniqueCode());
			}
			dealItemValue(info, accDetails, itemValue, calBlock);
		}
	}

	/**
	 * The percent is a whole number. Item value 5000 at percent 50 with operator "1" adds 2500 to
	 * the current value; any other operator subtracts it. The member key is then marked used
	 * together with the calculation block.
	 */
	public static void dealItemValue(AccMemberInfo info, AccDetailsVO accDetails, BigDecimal itemValue, String calBlock) {
		if (itemValue == null || accDetails == null || !info.isUsed()) {
            return;
        }
		if (accDetails.isMemberUsed(info.getMemberKey())) {
			return;
		}
		itemValue = itemValue.multiply(info.getPercentFixVal()).multiply(new BigDecimal("0.01"));
		if (SWCStringUtils.equals(info.getOperator(), "1")) {
			accDetails.setCurrentValue(accDetails.getCurrentValue().add(itemValue));
		} else {
			accDetails.setCurrentValue(accDetails.getCurrentValue().subtract(itemValue));
		}
		accDetails.memberUsed(info.getMemberKey(), calBlock);
	}

	/**
	 * 用于读取本次计算块业务数据及基础数据时检查其是否累积参与计算
	 */
	protected void sumItemValueForMemberIsUpdate(String uniqueCode, BigDecimal itemValue, String itemType) {
		// Entry point for both base-data reads ("BS") and result writes ("SL"). It looks up the
		// members tied to uniqueCode and applies the value to each member's assessment detail.
		if (isCalProration) {
            return;
        }
		if (SWCStringUtils.equals(itemType, "BS")) {
			// 已经统计值使用BS项就不再计算
			if (usedBsItemMap.containsKey(uniqueCode)) {
                return;
            }
			usedBsItemMap.put(uniqueCode, itemValue);
		}
		List<AccMemberInfo> memberList = this.getAccMemberMap().get(uniqueCode);
		if (memberList == null || memberList.size() == 0) {
            return;
        }
		// A zero or null value neither changes any total nor marks the member used, so a later
		// non-zero value for the same member can still be applied.
		if (itemValue == null || BigDecimal.ZERO.compareTo(itemValue) == 0) {
            return;
        }
		// Requires accDetailsMap to have been set; an empty map ends the method here.
		if (accDetailsMap.size() == 0) {
            return;
        }
		for (AccMemberInfo info : memberList) {
			// A member whose unique code has no detail entry gets null here, and dealItemValue
			// then returns without effect.
			dealItemValue(info, accDetailsMap.get(info.getUniqueCode()), itemValue, calBlock);
		}
	}

	/**
	 * 取数函数-根据基础数据业务字段或引用自其他公式项目的字段名称或公式配置项生成的字段名称，获取String类型数据
	 * 
	 */
	public String getFieldValueAsString(String uniqueCode) {
		if (params == null) {
            return null;
        }
		Object obj = params.get(uniqueCode);
		return obj == null ? null : obj.toString();
	}

	/**
	 * 取数函数-根据基础数据业务字段名称或引用自其他公式项目的字段名称或公式配置项生成的字段名称，获取BigDecimal类型数据
	 * 
	 */
	public BigDecimal getFieldValueAsBigDecimal(String uniqueCode) {
		if (params == null) {
			// With no params, a BS key is still recorded as zero in usedBsItemMap, so later reads
			// of that key do not apply it again.
			dealBsParamData(uniqueCode, BigDecimal.ZERO);
			return null;
		}
		Object obj = params.get(uniqueCode);
		// Converts through toString, so numbers and numeric strings both work; non-numeric text
		// throws NumberFormatException.
		BigDecimal itemValue = obj == null ? null : new BigDecimal(obj.toString());
		dealBsParamData(uniqueCode, itemValue);
		return itemValue;
	}

	private void dealBsParamData(String uniqueCode, BigDecimal itemValue) {
		if (isCalProration) {
            return;
        }
		// Only keys with the "BS_" prefix count as base-data items for accumulation.
		if (uniqueCode.startsWith("BS_")) {
			sumItemValueForMemberIsUpdate(uniqueCode, itemValue, "BS");
		}
	}

	/**
	 * 取数函数-根据基础数据业务字段名称或引用自其他公式项目的字段名称或公式配置项生成的字段名称，获取Date类型数据
	 * 
	 */
	public Date getFieldValueAsDate(String uniqueCode) {
		if (params == null) {
            return null;
        }
		Object obj = params.get(uniqueCode);
		if (obj == null) {
            return null;
        }
		// A stored value that is not a Date gives null; it is not converted.
		if (obj instanceof Date) {
			return (Date) obj;
		}
		return null;
	}

	/**
	 * 取数函数-根据值域项目名称或公式配置项生成的项目名称，获取String类型数据
	 * 
	 */
	public String getResultValueAsString(String uniqueCode) {
		if (resultMap == null) {
            return null;
        }
		Object obj = resultMap.get(uniqueCode);
		return obj == null ? null : obj.toString();
	}

	/**
	 * 取数函数-根据值域项目名称或公式配置项生成的项目名称，获取BigDecimal类型数据
	 * 
	 */
	public BigDecimal getResultValueAsBigDecimal(String uniqueCode) {
		Object value = null;
		// In section mode the value comes from itemSectionResultMap[uniqueCode][currentSectionKey]
		// instead of resultMap. This class sets neither the flag nor the key.
		if (isGetSectionResult) {
			if (itemSectionResultMap == null || itemSectionResultMap.get(uniqueCode) == null) {
                return null;
            }
			Map<String,Object> rangeValueMap = itemSectionResultMap.get(uniqueCode);
			value = rangeValueMap.get(currentSectionKey);
			if (value == null) {
                return null;
            }
			if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
			return new BigDecimal(value.toString());
		}
		if (resultMap == null || resultMap.get(uniqueCode) == null) {
            return null;
        }
		value = resultMap.get(uniqueCode);
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	/**
	 * 取数函数-根据值域项名称或公式配置项生成的项目名称，获取Date类型数据
	 * 
	 */
	public Date getResultValueAsDate(String uniqueCode) {
		if (resultMap == null) {
            return null;
        }
		Object obj = resultMap.get(uniqueCode);
		if (obj == null) {
            return null;
        }
		if (obj instanceof Date) {
			return (Date) obj;
		}
		return null;
	}

	/**
	 * 赋值函数-根据值域项名称或公式配置项生成的项目名称，更新BigDecimal类型数据
	 * 
	 */
	public void addResultValue(String uniqueCode, BigDecimal value) {
		// Requires resultMap to be set. When the key already exists, the passed value is ignored
		// and the stored value is fed into accumulation again; members already used are skipped.
		if (resultMap.containsKey(uniqueCode)) {
			// 本次计算块计算结果覆盖的的处理 重新计算统计值
			sumItemValueForMemberIsUpdate(uniqueCode, this.getResultValueAsBigDecimal(uniqueCode), "SL");
			return;
		}
		// On a first write, a null value is neither stored nor accumulated.
		if (value == null) {
            return;
        }
		// 值域项写入到 Map 中
		resultMap.put(uniqueCode, value);
		// 值域参与计算的累积
		sumItemValueForMemberIsUpdate(uniqueCode, value, "SL");
	}

	/**
	 * 赋值函数-根据值域项名称或公式配置项生成的项目名称，本次计算结果覆盖的处理
	 * 
	 */
	public void updateAccValueForResultCover(String uniqueCode) {
		// Same re-accumulation as addResultValue on an existing key, without writing a value;
		// absent keys do nothing.
		if (resultMap.containsKey(uniqueCode)) {
			// 本次计算块计算结果覆盖的的处理 重新计算统计值
			sumItemValueForMemberIsUpdate(uniqueCode, this.getResultValueAsBigDecimal(uniqueCode), "SL");
			return;
		}
	}

	/**
	 * 赋值函数-根据值域项名称或公式配置项生成的项目名称，更新Date类型数据
	 * 
	 */
	public void addResultValue(String uniqueCode, Date value) {
		// 本次计算不支持值域结果的覆盖
		if (resultMap.containsKey(uniqueCode)) {
            // The first write wins, and Date results never take part in accumulation.
            return;
        }
		resultMap.put(uniqueCode, value);
	}

	/**
	 * 赋值函数-根据值域项名称或公式配置项生成的项目名称，更新String类型数据
	 * 
	 */
	public void addResultValue(String uniqueCode, String value) {
		// 本次计算不支持值域结果的覆盖
		if (resultMap.containsKey(uniqueCode)) {
            return;
        }
		resultMap.put(uniqueCode, value);
	}

	/**
	 * 返回错误信息函数
	 * 
	 */
	public void outputErrorMessage(String message) {
		log.info("formula output error message,salaryItem uniquecode is {}", salaryItemUniqueCode);
		// 如果传入的错误信息超过了255，截取前面 255 个字符串抛出
		if (SWCStringUtils.isNotEmpty(message) && message.length() > 255) {
			message = message.substring(0, 255);
		}
		throw new KDBizException(message);
	}

	/**
	 * 返回提示信息函数
	 * 
	 */
	public void outputPromptMessage(String message) {
		// Messages are grouped under the current item's unique code. messageMap must have been
		// set, since its setter keeps null.
		if (SWCStringUtils.isEmpty(message)) {
            return;
        }
		List<String> tempList = messageMap.get(salaryItemUniqueCode);
		if (tempList == null) {
			tempList = new ArrayList<>(10);
			messageMap.put(salaryItemUniqueCode, tempList);
		}
		tempList.add(message);
	}

	/**
	 * 公式中的加法运算
	 * 
	 */
	public BigDecimal plus(BigDecimal first, BigDecimal second) {
		// A null operand counts as zero, so plus(null, 3) is 3.
		first = (first == null) ? BigDecimal.ZERO : first;
		second = (second == null) ? BigDecimal.ZERO : second;
		return first.add(second);
	}

	/**
	 * 公式中的减法运算
	 * 
	 */
	public BigDecimal subtract(BigDecimal first, BigDecimal second) {
		first = (first == null) ? BigDecimal.ZERO : first;
		second = (second == null) ? BigDecimal.ZERO : second;
		return first.subtract(second);
	}

	/**
	 * 公式中的乘法运算
	 * 
	 */
	public BigDecimal multiply(BigDecimal first, BigDecimal second) {
		first = (first == null) ? BigDecimal.ZERO : first;
		second = (second == null) ? BigDecimal.ZERO : second;
		return first.multiply(second);
	}

	/**
	 * 公式中的除法运算
	 * 
	 */
	public BigDecimal divide(BigDecimal first, BigDecimal second) throws Exception {
		first = (first == null) ? BigDecimal.ZERO : first;
		second = (second == null) ? BigDecimal.ZERO : second;
		// A null divisor also becomes zero and so raises this exception.
		if (second.compareTo(BigDecimal.ZERO) == 0) {
			throw new Exception(ResManager.loadKDString("公式中存在使用除法的表达式，且本次计算中除数为0，无数学意义，请检查调整数据后重新计算",
					"ParentFormulaParse_0", "swc-hscs-business"));
		}
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP. At a scale of 2, 10 / 3 would give 3.33.
		return first.divide(second, CalUtils.getSystemDefaultScal(), 4);
	}

	/**
	 * 公式中的四舍五入函数
	 *
	 */
	public BigDecimal rounding(BigDecimal value, Integer scale) {
		value = (value == null) ? BigDecimal.ZERO : value;
		// Half-up at the given scale: 2.345 at scale 2 gives 2.35. A null scale would fail on
		// unboxing.
		return value.setScale(scale, 4);
	}

	/**
	 * 公式中的等于判断
	 */
	public boolean isEqual(String first, String second) {
		// Two nulls are equal; one null against a non-null value is not.
		if (first != null) {
			return first.equals(second);
		} else if (second != null) {
			return second.equals(first);
		}
		// both are null
		return true;
	}

	/**
	 * 公式中的等于判断
	 */
	public boolean isEqual(BigDecimal first, BigDecimal second) {
		return this.isEqual(first, second, true);
	}

	/**
	 * 公式中的等于判断
	 * @param isSetDefault 设置默认值
	 */
	public boolean isEqual(BigDecimal first, BigDecimal second, boolean isSetDefault) {
		// With defaults, null equals zero, so isEqual(null, 0) is true. Without defaults, null
		// equals only null. compareTo ignores scale, so 1.0 equals 1.00.
		if (isSetDefault) {
			first = (first == null) ? new BigDecimal(0) : first;
			second = (second == null) ? new BigDecimal(0) : second;
		}
		if (first == null && second == null) {
			// both are null
			return true;
		} else if (first == null || second == null) {
			return false;
		} else {
			return first.compareTo(second) == 0;
		}
	}

	/**
	 * 公式中的等于判断
	 */
	public boolean isEqual(Date first, Date second) {
		return SWCDateUtils.isEqual(first, second);
	}

	/**
	 * A boolean compared with any other object is never equal; the unEqual counterpart below
	 * always returns true.
	 */
	public boolean isEqual(boolean first, Object second) {
		return false;
	}

	/**
	 * 公式中的等于判断
	 */
	public boolean isEqual(boolean first, boolean second) {
		return first == second;
	}

	/**
	 * 公式中的不等于判断
	 */
	public boolean unEqual(BigDecimal first, BigDecimal second) {
		return !this.isEqual(first, second);
	}

	/**
	 * 公式中的不等于判断
	 */
	public boolean unEqual(String first, String second) {
		return !this.isEqual(first, second);
	}

	/**
	 * 公式中的不等于判断
	 *
	 * @param isSetDefault 设置默认值
	 */
	public boolean unEqual(BigDecimal first, BigDecimal second, boolean isSetDefault) {
		// Fills the defaults here and then compares without them, so the result is the exact
		// negation of isEqual with the same flag.
		if (isSetDefault) {
			first = (first == null) ? new BigDecimal(0) : first;
			second = (second == null) ? new BigDecimal(0) : second;
		}
		return !this.isEqual(first, second, false);
	}

	/**
	 * 公式中的不等于判断
	 *
	 */
	public boolean unEqual(Date first, Date second) {
		return !SWCDateUtils.isEqual(first, second);
	}

	/**
	 * 公式中的包含判断
	 */
	public boolean contains(String first, String second) {
		if (first == null || second == null) {
            return false;
        }
		return first.contains(second);
	}

	/**
	 * 公式中的不等于判断
	 *
	 */
	public boolean unEqual(boolean first, boolean second) {
		return !this.isEqual(first, second);
	}

    public boolean unEqual(boolean first, Object second) {
        return true;
    }

    /**
	 * 日期的大于比较
	 */
	public boolean gt(Calendar first, Calendar second) {
		// A null Calendar on either side gives false rather than an exception.
		if (first == null || second == null) {
			return false;
		}
		return first.compareTo(second) > 0;
	}

	/**
	 * 公式中的大于判断
	 */
	public boolean gt(BigDecimal first, BigDecimal second) {
		// Both sides default to zero, so gt(null, -1) is true.
		first = (first == null) ? new BigDecimal(0) : first;
		second = (second == null) ? new BigDecimal(0) : second;
		return first.compareTo(second) > 0;
	}

	/**
	 * 公式中的大于判断
	 */
	public boolean gt(Date first, Date second) {
		return SWCDateUtils.after(first, second);
	}

	/**
	 * 公式中的小于判断
	 */
	public boolean lt(BigDecimal first, BigDecimal second) {
		first = (first == null) ? new BigDecimal(0) : first;
		second = (second == null) ? new BigDecimal(0) : second;
		return first.compareTo(second) < 0;
	}

	/**
	 * 公式中的小于判断
	 */
	public boolean lt(Date first, Date second) {
		return SWCDateUtils.before(first, second);
	}

	/**
	 * 公式中的大于等于判断
	 */
	public boolean gtOrEqual(BigDecimal first, BigDecimal second) {
		first = (first == null) ? new BigDecimal(0) : first;
		second = (second == null) ? new BigDecimal(0) : second;
		return first.compareTo(second) >= 0;
	}

	/**
	 * 日期的大于等于比较
	 */
	public boolean gtOrEqual(Date first, Date second) {
		// A null date on either side gives false; otherwise true when first is not before second.
		if (first == null || second == null) {
            return false;
        }
		return !SWCDateUtils.before(first, second);
	}

	/**
	 * 公式中的小于等于判断
	 */
	public boolean ltOrEqual(BigDecimal first, BigDecimal second) {
		first = (first == null) ? new BigDecimal(0) : first;
		second = (second == null) ? new BigDecimal(0) : second;
		return first.compareTo(second) <= 0;
	}

	/**
	 * 日期的小于等于比较
	 */
	public boolean ltOrEqual(Calendar first, Calendar second) {
		if (first == null || second == null) {
            return false;
        }
		return first.compareTo(second) <= 0;
	}

	/**
	 * 日期的小于等于比较
	 */
	public boolean ltOrEqual(Date first, Date second) {
		// A null date on either side gives false; otherwise true when first is not after second.
		if (first == null || second == null) {
            return false;
        }
		return !SWCDateUtils.after(first, second);
	}

	/**
	 * 获取累积考核缓存
	 */
	public Map<String, AccDetailsVO> getAccDetailsMap() {
		return accDetailsMap;
	}

	/**
	 * 设置累积考核缓存
	 */
	public void setAccDetailsMap(Map<String, AccDetailsVO> accDetailsMap) {
		if (accDetailsMap == null) {
			accDetailsMap = new HashMap<>(16);
		}
		this.accDetailsMap = accDetailsMap;
	}

	/**
	 * 获取公式中出现的累积考核要素缓存
	 */
	public Map<String, List<AccMemberInfo>> getAccMemberMap() {
		return accMemberMap;
	}

	/**
	 * 设置公式中出现的累积考核要素缓存
	 */
	public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
		if (accMemberMap == null) {
			accMemberMap = new HashMap<>(16);
		}
		this.accMemberMap = accMemberMap;
	}

	public void setUsedBsItemMap(Map<String, BigDecimal> usedBsItemMap) {
		// Keeps usedBsItemMap non-null, since BS reads put values into it without a check.
		if (usedBsItemMap == null) {
			usedBsItemMap = new HashMap<>(16);
		}
		this.usedBsItemMap = usedBsItemMap;
	}

	public void setCalBlock(String calBlock) {
		this.calBlock = calBlock;
	}

	public void setCalProration(boolean isCalProration) {
		this.isCalProration = isCalProration;
	}

	public void setItemSectionResultMap(Map<String,Map<String, Object>> itemSectionResultMap) {
		// A null becomes an empty map, so section lookups find no entry and return null.
		if (itemSectionResultMap == null) {
			itemSectionResultMap = new HashMap<>(16);
		}
		this.itemSectionResultMap = itemSectionResultMap;
	}

	public String getCurrentSectionKey() {
		return currentSectionKey;
	}

	public Map<String, List<String>> getMessageMap() {
		return messageMap;
	}

	/**
	 * Unlike the other map setters, this one keeps null, and outputPromptMessage needs a non-null
	 * map.
	 */
	public void setMessageMap(Map<String, List<String>> messageMap) {
		this.messageMap = messageMap;
	}

}
