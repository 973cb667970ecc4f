/*
 * Sends a grade calculation to one of five matching helpers, chosen by the "matchmethod" entry of
 * the parameter map.
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalculationHelper {
	
	/**
	 * The values "1" to "5" select MatchPreciseHelper, MatchLineHelper, MatchCloseHighHelper,
	 * MatchCloseLowHelper and MatchCloseHelper; any other value, or a missing key, returns an
	 * empty map rather than null.
	 */
	public static Map<String, Object> calculation(Map<String, Object> params) {
		String matchMethod = (String)params.get("matchmethod");
		if (SWCStringUtils.equals(matchMethod, "1")) {
			return MatchPreciseHelper.matchPreciseCal(params);
		}
		if (SWCStringUtils.equals(matchMethod, "2")) {
			return MatchLineHelper.matchLineCal(params);
		}
		if (SWCStringUtils.equals(matchMethod, "3")) {
			return MatchCloseHighHelper.matchCloseHighCal(params);
		}
		if (SWCStringUtils.equals(matchMethod, "4")) {
			return MatchCloseLowHelper.matchCloseLowCal(params);
		}
		if (SWCStringUtils.equals(matchMethod, "5")) {
			return MatchCloseHelper.matchCloseCal(params);
		}
		return new HashMap<>(16);
	}
	
}
