/*
 * Loads stored override values for the recalculated persons and merges them into two result maps
 * that the caller supplies, changing those maps in place. fetchCalResultCoverData returns early
 * for a termination calculation. Otherwise it takes the item ids from the cached calc rule and
 * fills the per-item map from hsas_calresultcoverdata. When proration is on, it then fills the
 * per-period map from hsas_proratecoverdata. Finally it passes both maps to the extension point.
 * The getters hand back the same map instances, so callers see the changes from all three steps.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.IFetchResultCoverDataExtService;
import kd.sdk.swc.hscs.common.events.FetchResultCoverEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;

/**
 * 获取当前已重算人员的计算结果覆盖值
 */
public class FetchCalResultCoverDataService {

    private static final Log logger = LogFactory.getLog(FetchCalResultCoverDataService.class);
    private List<Long> calPersonIdList; // 重算人员列表
    private CalParamVO calParam;
    /**
     * Stored as passed in, not copied; handleProrationCoverData and the extension point add to it,
     * so the caller's map changes too.
     */
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap; // 薪酬项目分段结果数据
    /**
     * Also the caller's own instance; handleCoverData and the extension point write into it
     * directly.
     */
    private Map<Long, Map<String, Object>> slItemResultMap; // 薪酬项目结果数据

    public FetchCalResultCoverDataService(List<Long> calPersonIdList, CalParamVO calParam,
            Map<Long, Map<String, Object>> slItemResultMap,
            Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap) {
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        this.slItemResultMap = slItemResultMap;
        this.slItemSectionResultMap = slItemSectionResultMap;
    }

    /**
     * Order matters: plain overrides come first, then proration overrides, then the extension, so
     * an extension sees both maps already filled and can adjust them.
     */
    public void fetchCalResultCoverData() {
        logger.info("fetchCalResultCoverData begin,calBatchId = {}", calParam.getCalBatchId());
        // For a termination calculation nothing is queried, and both maps stay exactly as they
        // were passed in.
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        // Only items of the current calc rule are fetched; the ids become Long so they fit the
        // salaryitem.id filter in both queries.
        List<Long> salaryItemIdList = calParamCacheInfo.getCalRuleItemIdList().stream().map(obj -> Long.valueOf(obj)).collect(Collectors.toList());
        // 普通覆盖值数据
        this.handleCoverData(salaryItemIdList);
        // 处理分段覆盖值数据
        this.handleProrationCoverData(salaryItemIdList);
        // 调用扩展接口处理特殊数据
        this.invokeFetchCalResultCoverData(salaryItemIdList);

        logger.info("fetchCalResultCoverData end,calBatchId = {}", calParam.getCalBatchId());
    }

    /**
     * 调用扩展接口处理特殊数据
     * @param salaryItemIdList，需要只取的薪酬项目现象
     */
    private void invokeFetchCalResultCoverData(List<Long> salaryItemIdList) {
        logger.info("invokeFetchCalResultCoverData start");
        // The event carries the same map references, so anything an extension writes lands in this
        // service's maps.
        FetchResultCoverEvent event = new FetchResultCoverEvent(Long.parseLong(calParam.getCalTaskId()), calPersonIdList,
                salaryItemIdList, slItemResultMap, slItemSectionResultMap);
        IFetchResultCoverDataExtService fetchResultCoverDataExtService = new FetchResultCoverDataExtService();
        // The no-op FetchResultCoverDataExtService is the default target, and the proxy is looked
        // up by the interface name plus #fetchCalResultCoverData.
        HRPluginProxy<IFetchResultCoverDataExtService> hrPluginProxy = HRPlugInProxyFactory.create(fetchResultCoverDataExtService, IFetchResultCoverDataExtService.class, IFetchResultCoverDataExtService.class.getName() + "#fetchCalResultCoverData", null);
        // The lambda returns null only because the proxy call expects a return value; that result
        // is ignored.
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.fetchCalResultCoverData(event);
            return null;
        });
        logger.info("invokeFetchCalResultCoverData end");
    }


    /**
     * 处理分段覆盖值数据
     * slItemSectionResultMap结构：{重算人员id,{薪酬项目编码,{时间段,覆盖值}}}
     */
    private void handleProrationCoverData(List<Long> salaryItemIdList) {
        // 非分段取数，不处理
        if (!"1".equals(calParam.getCalParamMap().getProrationCal())) {
            // Proration overrides apply only when the cached proration flag is the string "1"; any
            // other value, including null, skips this step.
            return;
        }
        logger.info("handleProrationCoverData begin,calBatchId = {}", calParam.getCalBatchId());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = new QFilter("calperson", QCP.in, calPersonIdList);
        filter.and("salaryitem.id", QCP.in, salaryItemIdList);
        String fields = "calperson,salaryitem.uniquecode,salaryitem.datatype.id,covervalue,startdate,enddate";
        DynamicObjectCollection data = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // No rows means nothing to merge, and the end log line is skipped as well.
        if (data.size() == 0) {
            return;
        }
        Map<String, Map<String, Object>> itemSectionMap = null;// 薪酬项目分段结果数据<薪酬项目,<时间段,结果>>
        Map<String, Object> dataRangeMap = null;
        for (DynamicObject obj : data) {
            // A person or item not yet present gets a new map, which is then put back; existing
            // nested maps are reused, so values already held for other items and periods survive.
            itemSectionMap =
                    slItemSectionResultMap.getOrDefault(obj.getLong("calperson"), new HashMap<>(16));
            dataRangeMap = itemSectionMap.getOrDefault(obj.getString("salaryitem.uniquecode"), new HashMap<>(16));
            // The period key comes from CalUtils.getDataRange on the row's start and end dates; a
            // later row with the same person, item and period overwrites the earlier one.
            String dataRange = CalUtils.getDataRange(obj.getDate("startdate"), obj.getDate("enddate"));
            // Proration overrides are always stored as BigDecimal, whatever the item's data type.
            dataRangeMap.put(dataRange, obj.getBigDecimal("covervalue"));
            itemSectionMap.put(obj.getString("salaryitem.uniquecode"), dataRangeMap);
            slItemSectionResultMap.put(obj.getLong("calperson"), itemSectionMap);
        }
        logger.info("handleProrationCoverData end,calBatchId = {}", calParam.getCalBatchId());
    }


    /**
     * 处理普通覆盖值数据
     * slItemResultMap结构：{重算人员id,{薪酬项目编码,值}}
     */
    private void handleCoverData(List<Long> salaryItemIdList) {
        logger.info("handleCoverData begin,calBatchId = {}", calParam.getCalBatchId());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", QCP.in, calPersonIdList);
        filter.and("salaryitem.id", QCP.in, salaryItemIdList);
        String fields = "calperson,salaryitem.uniquecode,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
        DynamicObjectCollection coverDataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (coverDataList.size() == 0) {
            return;
        }
        Map<String, Object> itemResultMap = null; // 薪酬项目结果数据
        for (DynamicObject coverData : coverDataList) {
            // Same get-or-create pattern as the proration map: a person's existing map is reused,
            // and a second row for the same person and item replaces the first.
            itemResultMap = slItemResultMap.getOrDefault(coverData.getLong("calperson"), new HashMap<>(16));
            // The value column is chosen by the item's data type; an unmatched type still writes
            // null for that item.
            itemResultMap.put(coverData.getString("salaryitem.uniquecode"),
                    getItemValueByDataType(coverData));
            slItemResultMap.put(coverData.getLong("calperson"), itemResultMap);
        }
        logger.info("handleCoverData end,calBatchId = {}", calParam.getCalBatchId());
    }

    /**
     * 根据薪酬项目字段类型，获取计算结果值
     */
    private Object getItemValueByDataType(DynamicObject obj) {
        // Each data type keeps its value in its own column of the cover table, so only one column
        // is read per row; any type id outside the four listed gives null.
        long dataType = obj.getLong("salaryitem.datatype.id");
        Object value;
        if (DataTypeEnum.NUMBERIC.getDbId() == dataType) { // 数值型 BigDecimal
            value = obj.getBigDecimal("numvalue");
        } else if (DataTypeEnum.AMOUNT.getDbId() == dataType) { // 金额型 BigDecimal
            value = obj.getBigDecimal("calamountvalue");
        } else if (DataTypeEnum.STRING.getDbId() == dataType) { // 文本型 String
            value = obj.getString("textvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataType) { // 日期型 Date
            value = obj.getDate("datevalue");
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Returns the constructor's map instance, including whatever the proration step and the
     * extension added.
     */
    public Map<Long, Map<String, Map<String, Object>>> getSlItemSectionResultMap() {
        return slItemSectionResultMap;
    }

    /**
     * Returns the constructor's map instance, with the plain overrides merged in.
     */
    public Map<Long, Map<String, Object>> getSlItemResultMap() {
        return slItemResultMap;
    }

}
