/*
 * Runs the formula function check on the given text and returns the exception message if it fails,
 * or null if it passes.
 */
package kd.swc.hscs.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.mservice.api.IFuncCheckService;

/**
 * 公式函数校验对外服务
 *
 */
public class FuncCheckService implements IFuncCheckService {

	private static final Log log = LogFactory.getLog(FuncCheckService.class);

	@Override
	public String checkFuncMethod(String params) {
		String msg = null;
		try {
			FormulaAnalysis.checkFuncMethod(params);
		} catch (Exception e) {
			log.error(e);
			// The returned message can itself be null if the exception carries none.
			msg = e.getMessage();
		}
		return msg;
	}

}
