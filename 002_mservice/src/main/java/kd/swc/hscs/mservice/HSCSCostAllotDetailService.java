/*
 * Sends cost allocation detail work as batched messages for a calculation task. It can first
 * rebuild the person ids and the record from the task itself, then resolve a cost adapter and an
 * allocation id. After that it publishes the person ids in batches of up to 10,000 through
 * CostAllotUtils.
 */
package kd.swc.hscs.mservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.costallot.util.CostAllotUtils;
import kd.swc.hscs.mservice.api.IHSCSCostAllotDetailService;

/**
 * 
 * 薪资核算成本分摊发送mq消息service
 *
 */
public class HSCSCostAllotDetailService implements IHSCSCostAllotDetailService {
    
    private static final Log LOGGER = LogFactory.getLog(HSCSCostAllotDetailService.class);
    
    private static final int BATCH_SIZE = 10000;
    
    @Override
    public void generateAllotDetail(Long calTaskId, Long recordId, List<Long> calPersonIdList, String strategy,
            List<Long> salaryFileList, String batchId) {
        
        // A non-blank batchId replaces the passed calPersonIdList and recordId. The ids come from
        // a query of the task's calculation persons, and a new cost record is saved with their
        // count.
        if (StringUtils.isNotBlank(batchId)) {
            
            DynamicObject[] calPersonArr = CostCreateAllotDetailHelper.queryCalPersonIdsByCalTaskId(calTaskId,
                Collections.EMPTY_LIST, "1");
            calPersonIdList = Arrays.stream(calPersonArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            
            recordId =
                CostCreateAllotDetailHelper.saveCostRecordInfo(calPersonArr.length, String.valueOf(calTaskId), "1");
            
        }
        
        LOGGER.info("HSCSCostAllotDetailService generateAllotDetail 1-1");
        DynamicObject costAdapterObj = CostCreateAllotDetailHelper.queryCostAdapterIdByCalTaskId(calTaskId);
        
        Long costAllotDyId = null;
        // Strategy "1" saves a new cost allocation for the task's adapter. Any other strategy
        // reuses the pcs_allottask row linked to the task, and costAllotDyId stays null when no
        // row exists.
        if (SWCStringUtils.equals("1", strategy)) {
            costAllotDyId =
                CostCreateAllotDetailHelper.saveCostAllocationInfo(calTaskId, costAdapterObj.getLong("id"));
        }
        else {
            QFilter taskFilter = new QFilter("caltask", "=", calTaskId);
            SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
            DynamicObject dynamicObject =
                allotTaskHelper.queryOne("id", new QFilter[] {taskFilter});
            if (dynamicObject != null) {
                costAllotDyId = dynamicObject.getLong("id");
            }
        }
        LOGGER.info("HSCSCostAllotDetailService generateAllotDetail 1-2");
        // Each message carries one batch plus the full list size: 25,000 ids give batches of
        // 10,000, 10,000 and 5,000, each sent with total 25,000. An empty list sends no message.
        List<List<Long>> subList = Lists.partition(calPersonIdList, BATCH_SIZE);
        for (List<Long> batchList : subList) {
            CostAllotUtils.sendBatchCostAllotMessage(calTaskId, costAllotDyId, recordId, strategy, costAdapterObj,
                batchList, calPersonIdList.size(), salaryFileList, batchId);
        }
        
        LOGGER.info("HSCSCostAllotDetailService generateAllotDetail 1-3");
    }
    
}
