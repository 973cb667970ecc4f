/*
 * Maps a value-type code from DataGradeValueTypeEnum to that type's description, which is the type
 * segment used in field ids and result keys. Codes are checked in the order decimal, amount, text,
 * integer, date. A code that matches none of the five returns null, which lineMatchFailAction
 * skips.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 指标类型工具类
 */
public class DataGradeTypeUtil {

	public static String getValueTypeDesc(String number){
		if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())){
			return DataGradeValueTypeEnum.DECIMAL.getDesc();
		} else if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())){
			return DataGradeValueTypeEnum.AMOUNT.getDesc();
		} else if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())){
			return DataGradeValueTypeEnum.TEXT.getDesc();
		} else if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())){
			return DataGradeValueTypeEnum.INTEGER.getDesc();
		} else if(SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())){
			return DataGradeValueTypeEnum.DATE.getDesc();
		}
		return null;
	}
}
