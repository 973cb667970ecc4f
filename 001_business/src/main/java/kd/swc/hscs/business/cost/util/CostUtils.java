/*
 * Static helpers for cost accounting: creating an MQ publisher for a region and queue, stripping a
 * prefix from segment values, and copying filled segment fields into a map.
 */
package kd.swc.hscs.business.cost.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 成本核算相关工具类
 *
 */
public class CostUtils {

    /**
     *  创建并获取MQ推送实例
     * @param region region
     * @param queueName queueName
     * @return MessagePublisher
     */
    public static MessagePublisher createAndGetPublisher(String region, String queueName) {
        MessagePublisher mqServiceProvider = MQFactory.get().createSimplePublisher(region, queueName);
        return mqServiceProvider;
    }

    /**
     * 保留名称值
     * 
     * @param segmentVal 段值
     * @return 处理后的段值
     */
    public static String getNameVal(String segmentVal) {
        if (SWCStringUtils.isEmpty(segmentVal)) {
            return "";
        }
        // Only the text after the first "||" is kept: "A||B" gives "B" and "A||B||C" gives "B||C".
        // Values without the separator come back unchanged.
        if (segmentVal.contains("||")) {
            segmentVal = segmentVal.substring(segmentVal.indexOf("||") + 2);
        }
        return segmentVal;
    }
    
    /**
     * 设置段值
     *  
     * @param costSegstoreObj  SEGSTORE
     * @param salaryItemcfgMap map
     */
    public static void setSegmentVal(DynamicObject costSegstoreObj, Map<String, Object> salaryItemcfgMap) {
    	DataEntityPropertyCollection properties = costSegstoreObj.getDataEntityType().getProperties();
    	// Walks every property of the object's entity type and copies those whose names begin with
    	// "segment". Empty values are skipped, so a value already in the map under that name is
    	// kept, while a non-empty value overwrites it.
    	for (IDataEntityProperty prop : properties) {
    		String propName = prop.getName();
    		if(propName.startsWith("segment")) {
    			String segStoreValue = costSegstoreObj.getString(propName);
    			if(SWCStringUtils.isEmpty(segStoreValue)) {
        			continue;
        		}
    			salaryItemcfgMap.put(propName, segStoreValue);
    		}
		}
	}
}
