/*
 * Saves a batch of cost setup result objects to the pcs_costsetuprst entity on a worker thread. It
 * first drops any result whose entryentity collection is empty, then saves the rest in one call.
 * Any exception is logged and swallowed, so the thread never fails and the caller gets no signal
 * of a failed save.
 */
package kd.swc.hscs.business.cost.runnable;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 数据批量保存线程
 *
 */
public class CostSetUpSaveRunnable implements Runnable{

	private static final Log LOGGER = LogFactory.getLog(CostSetUpSaveRunnable.class);
	
	/**
	 * 核算结果集合
	 */
	private List<DynamicObject> costSetupRstList;

	public CostSetUpSaveRunnable(List<DynamicObject> costSetupRstList){
		this.costSetupRstList = costSetupRstList;
	}

	@Override
	public void run() {
		saveCostInfo();
	}
	
	private void saveCostInfo() {
		try {
			LOGGER.info("CostSetUpSaveRunnable costSetupRstList size:{}", costSetupRstList.size());
			// An empty list ends the task without touching the database.
			if(SWCListUtils.isEmpty(costSetupRstList)){
				return;
			}
			// Filtering first keeps result headers that have no entry rows out of the save; e.g.
			// of three results where one has no entries, two are saved.
			removeEmptyCostSetUpRst(costSetupRstList);
			LOGGER.info("CostSetUpSaveRunnable costSetupRstList finally not empty size:{}", costSetupRstList.size());
			DynamicObject[] costSetupRstArray = this.costSetupRstList.toArray(new DynamicObject[0]);
			SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
			setUpRstHelper.save(costSetupRstArray);
		} catch (Exception e) {
			LOGGER.error("CostSetUpSaveRunnable save fail message:" + e.getMessage(), e);
		}
	}

	/**
	 * 移除没有核算结果的成本核算结果单据
	 * @param costSetupRstList
	 */
	private void removeEmptyCostSetUpRst(List<DynamicObject> costSetupRstList){
		if (!SWCListUtils.isEmpty(costSetupRstList)) {
			Iterator<DynamicObject> iterator = costSetupRstList.iterator();
			while (iterator.hasNext()){
				DynamicObject costSetupRstObj = iterator.next();
				DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
				if (SWCListUtils.isEmpty(costSetUpRstEntryColl)) {
					iterator.remove();
				}
			}
		}
	}
}
