package kd.swc.hscs.business.cal.result;

import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtService;

/**
 *
 * SalaryCalExtService
 * 薪资项目取值扩展类
 * 
 */


public class SalaryCalExtService implements ISalaryCalExtService {
}
