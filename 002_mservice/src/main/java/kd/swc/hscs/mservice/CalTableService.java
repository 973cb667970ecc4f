/*
 * Answers other services about calculation-list records and tax-data state. validateCalState loads
 * calperson records by the string ids in params and maps each calculation status to a tax-data
 * status, wrapped in a result map. updateTaxDataState hands its params straight to
 * TaxDataStateUpdateService.
 */
package kd.swc.hscs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hscs.business.cal.tax.service.TaxDataStateUpdateService;
import kd.swc.hscs.mservice.api.ICalTableService;

/**
 * 薪酬微服务对外接口
 */
public class CalTableService implements ICalTableService {

    private static final Log log = LogFactory.getLog(CalTableService.class);

    @Deprecated
    @Override
    public Map<String, Object> validateCalState(Map<String, Object> params) {
        log.info("validateCalState start");
        Map<String, Object> result = new HashMap<>(4);
        List<Map<String, String>> dataList = null;
        String msg;
        boolean isSuccess;
        try {
            // 1、获取核算名单对象集合
            DynamicObject[] caltableArray = this.getCalTableDyObjs(params);
            dataList = new ArrayList<>();
            // 2、生成返回数据
            for (DynamicObject dynamicObject : caltableArray) {
                Map<String, String> dataMap = new HashMap<>(2);
                Long id = dynamicObject.getLong("id");
                String status = dynamicObject.getString("calstatus");
                // A calculating record becomes NEW, and an uncalculated, partly calculated or
                // fully calculated record becomes EXPORT. A record in any other status is left out
                // of the data list.
                if (CalStateEnum.CALING.getCode().equals(status)) {
                    dataMap.put("dataStatus", TaxDataBizStatusEnum.NEW.getCode());
                } else if (CalStateEnum.UNCAL.getCode().equals(status)
                        || CalStateEnum.PARTIAL_CALED.getCode().equals(status)
                        || CalStateEnum.ALL_CALED.getCode().equals(status)) {
                    dataMap.put("dataStatus", TaxDataBizStatusEnum.EXPORT.getCode());
                } else {
                    // 其他状态不返回
                    continue;
                }
                dataMap.put("srcDataKey", String.valueOf(id));
                dataList.add(dataMap);
            }
            msg = "ok";
            isSuccess = true;
        } catch (Exception e) {
            log.error("validateCalState error", e);
            msg = e.getMessage();
            isSuccess = false;
        }
        // status is always 200, while result and message carry either ok or the exception message.
        // If the query throws, data stays null; a failure inside the loop leaves the entries built
        // so far.
        result.put("result", isSuccess);
        result.put("status", 200);
        result.put("message", msg);
        result.put("data", dataList);
        log.info("validateCalState end");
        return result;
    }

    private DynamicObject[] getCalTableDyObjs(Map<String, Object> params) {
        // 1、获取调用参数
        List<String> ids = (List<String>)params.get("ids");
        // Null or empty ids give an empty array, so the caller reports ok with an empty data list.
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        // 2、根据id查询核算名单对象集合
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus";
        // Each id arrives as a string and is parsed to a long. A non-numeric value throws, and
        // validateCalState reports that as a failed result.
        QFilter filter = new QFilter("id", "in", ids.stream().map(key -> Long.parseLong(key)).toArray());
        DynamicObject[] caltableArray = caltableHelper.queryOriginalArray(fields, new QFilter[] {filter});
        return caltableArray;
    }

    @Deprecated
    @Override
    public void updateTaxDataState(Map<String, Object> params) {
        log.info("updateTaxDataState start");
        TaxDataStateUpdateService service = new TaxDataStateUpdateService();
        service.checkAndUpdateTaxState(params);
        log.info("updateTaxDataState end");

    }

}
