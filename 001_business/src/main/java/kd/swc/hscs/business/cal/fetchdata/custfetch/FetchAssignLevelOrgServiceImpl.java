/*
 * Finds, for each recalculated person, the organization at a requested level relative to a source
 * organization as of an effective date, by calling the HAOS batch admin-org query service.
 * Parameters are first grouped by level and date, so each distinct pair needs only one remote
 * call. Each group's response is keyed by source org number and written into the shared result as
 * the target org name and number per person. A failed call or a null response raises
 * KDBizException, and the task-level fetch returns null.
 */
package kd.swc.hscs.business.cal.fetchdata.custfetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.service.api.ICustFetchService;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 获取指定层级组织扩展服务（自定义取数：获取指定层级组织,使用接口批量查询）
 */
public class FetchAssignLevelOrgServiceImpl implements ICustFetchService {
    private static final Log logger = LogFactory.getLog(FetchAssignLevelOrgServiceImpl.class);

    private final static String SOURCEORGNUMBER = "sourceOrgNumber"; //来源组织编码
    private final static String BSED = "bsed"; //生效时间
    private final static String LEVEL = "level"; //取指定层级
    private final static String CALPERSONID = "calPersonId"; //重算人员id
    private final static String TARGETORGNUMBER = "targetOrgNumber"; //目标组织编码
    private final static String TARGETORGNAME = "targetOrgName"; //目标组织名称
    /**
     * Prefix of the grouping key built in getOrgInfoMap.
     */
    private final static String FIEEDCHAR = "org";


    @Override
    public Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList, Map<Long, Map<String, Object>> paramsMap) {
        logger.info("fetchDataCalPerson start,paramsMap = {}", paramsMap.toString());
        //paramsMap为重算人员取数参数值，map结构：{重算人员id，{来源字段标志符：组织，生效日期，取指定层级：指定层级}}
        /*
         * 二次拆分map，以指定层级和生效日期分组，减少调用组织查询接口次数
         * key为指定层级和生效日期，格式为org_level_date，日期格式为yyyy-MM-dd
         * 接口实际传参:List<orgNumber> level  bsed
         * */
        Map<String, List<Map<String, Object>>> orgInfoMap = getOrgInfoMap(paramsMap);

        //返回给引擎的结果
        Map<Long, Map<String, Object>> result = new HashMap<>(calPersonIdList.size());

        // Each group gets one remote call, and every group writes into the same result map.
        for (Map.Entry<String, List<Map<String, Object>>> entry : orgInfoMap.entrySet()) {
            handleOrgLevel(entry.getValue(), result);
        }
        logger.info("fetchDataCalPerson end");
        return result;
    }

    /**
     * 调用组织接口获取指定层级组织信息，结果写入result
     * @param result 结果
     */
    private void handleOrgLevel(List<Map<String, Object>> paramsList, Map<Long, Map<String, Object>> result) {
        // Level and date come from the first entry only. This works because all entries in a group
        // share one key, but the key keeps just the integer level and the day, so levels 2 and
        // 2.7, or two times on the same day, share the first entry's values.
        Map<String, Object> paramMap = paramsList.get(0);
        // One source org number per entry, in entry order; duplicates and nulls are passed on as
        // they are.
        List<Object> orgNumberList = paramsList.stream().map(obj -> obj.get(SOURCEORGNUMBER)).collect(Collectors.toList());
        BigDecimal level = paramMap.get(LEVEL) == null ? BigDecimal.ZERO :(BigDecimal)paramMap.get(LEVEL); //目标层级
        Date bsed = (Date)paramMap.get(BSED); //生效日期
        Map<String, Map<String, Object>> responese = null;

        logger.info("queryAssignLevelOrgInfoById start");
        try{
            // The first argument is passed as null; the response is read as a map from source org
            // number to a map holding the target org's name and number.
            responese = (Map<String, Map<String, Object>>) SWCMServiceUtils.invokeHRMPService(
                    "haos",
                    //接口名称
                    "IHAOSBatchAdminOrgInfoQueryService",
                    "queryAssignLevelOrgInfoById",
                    //接口参数
                    new Object[] { null, orgNumberList, level.intValue(), bsed }
            );
        }catch (Exception ex){
            logger.error("IHAOSBatchAdminOrgInfoQueryService.queryAssignLevelOrgInfoById error.", ex);
            // Any failure of the call stops the fetch with a localized business exception that
            // wraps the cause.
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("调用组织的查询指定层级组织接口失败。", "FetchAssignLevelOrgServiceImpl_0", "swc-hscs-business", new Object[0])), new Object[0]);
        }
        logger.info("queryAssignLevelOrgInfoById end");
        // A null response is an error, but an empty map is not; in that case every person in the
        // group ends with an empty result map.
        if(responese == null){
            logger.error("queryAssignLevelOrgInfoById result is null");
            throw new KDBizException(ResManager.loadKDString("组织的查询指定层级组织接口返回值为空。", "FetchAssignLevelOrgServiceImpl_1", "swc-hscs-business", new Object[0]));
        }
        logger.info("responese ==> {}",responese.toString());

        //处理结果
        Long calPersonId = null;
        String orgNumber = null;
        Map<String, Object> targetOrgMap = null;
        Map<String, Object> tempResultMap = null;
        for (Map<String, Object> param : paramsList) {
            //参数结构：{重算人员id，{来源字段标志符：组织，生效日期，取指定层级：指定层级}}

            calPersonId = (Long)param.get(CALPERSONID);
            // Every person gets a result entry, even one whose org is not found, so the engine
            // sees an empty map rather than a missing key.
            tempResultMap = result.get(calPersonId);
            if(tempResultMap == null){
                tempResultMap = new HashMap<>(2);
                result.put(calPersonId, tempResultMap);
            }

            orgNumber = (String)param.get(SOURCEORGNUMBER);
            targetOrgMap = responese.get(orgNumber);
            // When the source org is absent from the response, the person's map stays empty.
            if(targetOrgMap == null){
                continue;
            }
            // A null name becomes an empty string, while the number is stored as returned and may
            // be null.
            tempResultMap.put(TARGETORGNAME, targetOrgMap.get("name") == null?"":targetOrgMap.get("name").toString());
            tempResultMap.put(TARGETORGNUMBER, targetOrgMap.get("number"));
        }
    }

    /**
     * 根据指定层级和生效日期分组，减少调用组织查询接口次数
     * key为指定层级和生效日期，格式为org_level_date
     */
    private Map<String, List<Map<String, Object>>> getOrgInfoMap(Map<Long, Map<String, Object>> paramsMap) {
        Map<String, List<Map<String, Object>>> orgInfoMap = new HashMap<>(paramsMap.size());
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> tempList = null;
        for (Map.Entry<Long, Map<String, Object>> entry : paramsMap.entrySet()) {
            tempMap = entry.getValue();
            // Writes the person id into the caller's own parameter map so handleOrgLevel can
            // recover it after the entries are grouped.
            tempMap.put(CALPERSONID, entry.getKey());

            // A missing level counts as 0, both for grouping and for the remote call.
            BigDecimal level = tempMap.get(LEVEL) == null ? BigDecimal.ZERO :(BigDecimal)tempMap.get(LEVEL); //目标层级
            Date bsed = (Date)tempMap.get(BSED); //生效时间
            // Without a date the key ends with an empty part; for level 3 it is org_3_, and all
            // such entries share one call made with a null date.
            String bsedStr = "";
            if(bsed != null){
                bsedStr = SWCDateTimeUtils.format(bsed, "yyyy-MM-dd");
            }

            //key为指定层级和生效日期
            String key = FIEEDCHAR + "_" + level.intValue() + '_' + bsedStr;
            tempList = orgInfoMap.get(key);
            if(tempList == null){
                tempList = new ArrayList<>(10);
                orgInfoMap.put(key, tempList);
            }
            tempList.add(tempMap);
        }
        return orgInfoMap;
    }

    /**
     * No task-level data is fetched; this always returns null.
     */
    @Override
    public Map<String, Object> fetchDataCalTask(Long calTaskId, Map<String, Object> paramsMap) {
        return null;
    }

}
