/*
 * Passes data-grade calculation parameters straight to CalculationHelper and returns its result
 * map unchanged.
 */
package kd.swc.hscs.mservice;

import java.util.Map;

import kd.swc.hscs.business.cal.datagrade.calculation.CalculationHelper;
import kd.swc.hscs.mservice.api.IDataGradeCalService;

/**
 * 数据分级计算对外接口
 * 
 */
public class DataGradeCalService implements IDataGradeCalService {
	
	@Override
	public Map<String, Object> calculation(Map<String, Object> params){
		return CalculationHelper.calculation(params);
	}
}
