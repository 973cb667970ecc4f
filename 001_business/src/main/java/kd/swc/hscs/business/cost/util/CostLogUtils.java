/*
 * Writes cost-allocation log entries through an HRLog only when the salary parameter enablerecord
 * is switched on. The parameter map is read from an app cache; on a miss it is loaded with
 * getSalaryParam(0L) and cached, so later calls skip the lookup.
 */
package kd.swc.hscs.business.cost.util;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.log.HRLog;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * @Description: 记录日志相关工具类
 *
 */
public class CostLogUtils {
    private static final String IS_OPEN_COST_RECORD = "isopencostrecord";

    /**
     * Records the cost records log
     *
     * @param hrlog hrlog
     * @param costAllocationRecordId costAllocationRecordId
     * @param logMessage logMessage
     */
    public static void info(HRLog hrlog, Long costAllocationRecordId, String logMessage) {
        // When recording is off, nothing is written and the call returns silently.
        boolean isOpenRecord = CostLogUtils.isOpenRecord();
        if (isOpenRecord) {
            DynamicObject dynamicObject = hrlog.getDynamicObject();
            // The record ID is stored as text, so a null ID becomes the string "null".
            dynamicObject.set("processid", String.valueOf(costAllocationRecordId));
            dynamicObject.set("userid", RequestContext.get().getCurrUserId());
            dynamicObject.set("opdate", new Date());
            dynamicObject.set("logmessage_tag", logMessage);
            hrlog.info(dynamicObject);
        }
    }

    private static boolean isOpenRecord() {
        ISWCAppCache appCache = SWCAppCache.get(IS_OPEN_COST_RECORD);
        Map<String, Object> paramMap = (Map<String, Object>) appCache.get(IS_OPEN_COST_RECORD, Map.class);
        if (paramMap == null) {
            paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(0L);
            appCache.put(IS_OPEN_COST_RECORD, paramMap);
        }
        Boolean isEnableRecord = (Boolean) paramMap.get("enablerecord");
        // A missing or non-true enablerecord value disables recording.
        if (isEnableRecord != null && isEnableRecord) {
            return true;
        }
        return false;
    }
}
