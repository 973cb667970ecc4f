package kd.swc.hscs.business.cost.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.calcostsetupchain.DepartmentCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.EmpCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.PostCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryItemCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryfileCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryfileItemCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SuperpositionChain;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.runnable.CostSetUpSaveRunnable;
import kd.swc.hscs.business.cost.runnable.GenerateCostSetUpRunnable;
import kd.swc.hscs.business.cost.util.CostLogUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.CostCfgEntry;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 生成成本归集的方案
 */
public class GenerateCostSetUpService {
	/**
	 * Per-salary-file trace messages go to this "pcs_costlog" log through CostLogUtils, tagged
	 * with the cost allocation record id.
	 */
	private static final HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog", GenerateCostSetUpService.class);

	private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpService.class);

	/**
	 * Number of salary file ids handed to each calculation task by calCostSetup.
	 */
	private static final int BATCH_SIZE = 500;
	/**
	 * Number of result records handed to each save task in doSaveSetUpInfo.
	 */
	private static final int SAVE_BATCH_SIZE = 1000;
	/**
	 * Wait in milliseconds (60,000) for the distributed lock on the shared new-constant cache; if
	 * the lock is not obtained in time, lockNewConstCache throws.
	 */
	private static final long NEW_CONST_LOCK_WAIT = 60 * 1000L;

	/**
	 * Context of the whole run: cal task, cost adapter, cost structure, storage array of segment
	 * positions, salary items, basic configurations and required fields.
	 */
	private SetUpCommonInfo setUpCommonInfo;

	/**
	 * Ids of this batch; used to query the salary files, to look up file-level configurations and
	 * to bound the delete filters.
	 */
	private List<Long> salaryFileIdList;
	// <salaryfile:deptId>
	private Map<String, Long> salaryFileDeptMap;
	// <salaryfile:posId>
	private Map<String, Long> salaryFilePosMap;
	// <salaryfile:empId>
	private Map<String, Long> salaryFileEmpMap;
	// 管理部门的长编码,用于逐级向上查找部门的成本分摊配置
	private Map<String, String> adminOrgLongNumberMap;
	// 管理部门结构编码
	private Map<String, String> adminOrgStructNumberMap;
	// 成本分摊配置分录ID与成本字段存储ID的映射
	private Map<Long, Long> costCfgEntryIdRefCostSegStoreIdMap;
	// <COST_TYPE,<sourceId,costCfg>
	private Map<Long, Map<String, CostCfg>> costSalaryFileCfgInfoMap;
	// <segmentId: segmentValObj>
	private Map<Long, DynamicObject> costSegStoreIdRefObjMap;
	// <成本字段值:成本分摊方案常量ID>
	private Map<String, Long> costSetupConstMap;

	// 部门默认的成本分摊配置
	// key: 管理部门编码; value: <segmentX:xxx>
	private Map<String, Map<String, Object>> deptDefaultCostCfgMap;
	// 成本分摊方案
	private DynamicObjectCollection costSetupRstColl;
	// 记录新增了的成本分摊方案常量,只有在保存出错的时候才清除
	private List<String> newCostSetupKeyList;

	/**
	 * Leaves every field null; generateCostSetUp on such an instance returns -1, because
	 * doGenerateCostSetUp dereferences setUpCommonInfo first.
	 */
	public GenerateCostSetUpService() {
	}

	/**
	 * Supplies only what the entry builders read (cost field objects, known constant ids, the
	 * new-key list) without running initData. The passed map and list are used directly, so
	 * constants recorded here are visible to the caller. costSetupRstColl stays null.
	 */
	public GenerateCostSetUpService(SetUpCommonInfo setUpCommonInfo,
			Map<Long, DynamicObject> costSegstoreIdRefObjeMap, Map<String, Long> costSetupConstMap,
			List<String> newCostSetupKeyList) {
		this.setUpCommonInfo = setUpCommonInfo;
		this.costSegStoreIdRefObjMap = costSegstoreIdRefObjeMap;
		this.costSetupConstMap = costSetupConstMap;
		this.newCostSetupKeyList = newCostSetupKeyList;
	}

	/**
	 * Batch constructor: creates the empty result collection, entry-to-cost-field map and new-key
	 * list; every other map is filled later by initData inside doGenerateCostSetUp.
	 */
	public GenerateCostSetUpService(SetUpCommonInfo setUpCommonInfo, List<Long> salaryFileIdList) {
		this.setUpCommonInfo = setUpCommonInfo;
		this.salaryFileIdList = salaryFileIdList;
		this.costSetupRstColl = new DynamicObjectCollection();
		this.costCfgEntryIdRefCostSegStoreIdMap = new HashMap<>(16);
		this.newCostSetupKeyList = Lists.newArrayListWithCapacity(10);
	}

	/**
	 * 分批提交成本分摊方案的计算任务
	 */
	public void calCostSetup() {
		// Captured on the calling thread so each task can carry it; the tasks are submitted and
		// not awaited, so this method returns before any batch finishes.
		RequestContext requestContext = RequestContext.get();

		// 分批计算
		int batchSize = BATCH_SIZE;
		// Example: 1,234 ids give batches of 500, 500 and 234. Guava's partition returns
		// consecutive sublist views of salaryFileIdList.
		List<List<Long>> batchSubLists = Lists.partition(salaryFileIdList, batchSize);
		for (List<Long> subList : batchSubLists) {
			GenerateCostSetUpRunnable runnable = new GenerateCostSetUpRunnable(setUpCommonInfo, subList, requestContext);
			SWCThreadPoolFactory.getCostsetupCalThreadpool().execute(runnable);
		}
	}

	private void initData(DynamicObject[] salaryFileArr) {
		LOGGER.info("initialize data start...");
		long startTime = System.currentTimeMillis();
		// Order matters. setSalaryFileRelatedInfo fills salaryFileDeptMap, which
		// initAdminOrgNumberMap and setDefaultCostCfgMap read. initAdminOrgNumberMap fills
		// adminOrgStructNumberMap, which setDefaultCostCfgMap keys on. setCostCfgInfoMap must run
		// before setCostCfgEntryIdRefCostSegStoreIdMap, which must run before
		// setCostSegStoreIdRefObjMap. The message buffer is created last.
		setCostSetupConstMap();
		setSalaryFileRelatedInfo(salaryFileArr);
		setCostCfgInfoMap();
		initAdminOrgNumberMap();
		// 设置部门默认分摊
		setDefaultCostCfgMap();
		setCostCfgEntryIdRefCostSegStoreIdMap();
		setCostSegStoreIdRefObjMap();
		// 日志信息
		messageList = Lists.newArrayListWithCapacity(10);
		long endTime = System.currentTimeMillis();
		LOGGER.info("initialize data end,total time : {} ms", endTime - startTime);
	}

	/**
	 * 真正生成成本归集的方案
	 */
	public int generateCostSetUp(String generateStrategy) {
		// Any exception from the batch, including the rethrow from doSaveSetUpInfo, is logged and
		// turned into -1; 0 means the batch ran through, with saves still pending in the save
		// pool.
		try {
			long startTime = System.currentTimeMillis();
			LOGGER.info("generateCostSetUp start ....");
			doGenerateCostSetUp(generateStrategy);
			long endTime = System.currentTimeMillis();
			LOGGER.info("generateCostSetUp end ....total time : {} ms", endTime - startTime);
		} catch (Exception e) {
			LOGGER.error("GenerateCostSetUpRunnable generateCostSetUp error,errorMsg: ", e.getMessage());
			return -1;
		}
		return 0;
	}

	/**
	 * Trace lines for the current salary file; created in initData, flushed to the cost log and
	 * cleared after each file.
	 */
	private List<String> messageList;

	/**
	 * 1.重算:根据核算条件的薪资核算档案,遍历薪资项目;<br>
	 * 2.增量:根据核算条件的薪资核算档案,去掉已经核算的薪资项目;<br>
	 *
	 * @param generateStrategy 重算, 增量
	 */
	private void doGenerateCostSetUp(String generateStrategy) {
		// Only used to tag the per-file cost log entries.
		Long costAllocationRecordId = this.setUpCommonInfo.getCostAllocationRecordId();
		long startTime = System.currentTimeMillis();
		String salaryFileFiled = this.setUpCommonInfo.getSalaryFileField();
		// Field list comes from setUpCommonInfo. The loaded objects supply department, position
		// and employee ids, and the quality matching in getCostSalaryItemAndQualityCfgMap reads
		// them.
		DynamicObject[] salaryFileArr = GenerateCostSetUpHelper.querySalaryfileArr(this.salaryFileIdList, salaryFileFiled);
		LOGGER.info("this batch total salaryFile size is : {}", salaryFileArr.length);
		initData(salaryFileArr);
		// Keys are "salaryFileId_salaryItemId" and values are existing result ids. The map stays
		// empty unless strategy is "2" (incremental), so with strategy "1" no item is skipped.
		Map<String, Long> definedCostSetUpMap = new HashMap<>(16);
		Long calTaskId = this.setUpCommonInfo.getCalTaskId();
		if ("2".equals(generateStrategy)) {
			definedCostSetUpMap = GenerateCostSetUpHelper.queryDefinedCostSetUp(calTaskId, salaryFileIdList);
		}

		Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap = setUpCommonInfo
				.getCostSalaryItemAndQualityCfgMap();
		Map<Long, String> costCfgQualityFieldMap = setUpCommonInfo.getCostCfgQualityFieldMap();

		Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = setUpCommonInfo.getCostBasicCfgInfoMap();
		Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();

		// One ORM instance is passed down to every record and entry builder of this batch.
		ORM orm = ORM.create();
		// Employee, position and department configurations are resolved once per file and reused
		// for all of its salary items.
		for (DynamicObject salaryFile : salaryFileArr) {
			String salaryFileId = salaryFile.getString("id");
			messageList.add(String.format(Locale.ROOT, "########salaryfile id is : %s#############", salaryFileId));
			Long empId = salaryFileEmpMap.get(salaryFileId);
			// The employee config map is keyed by the employee id as text. costBasicCfgInfoMap
			// must hold a COST_TYPE_EMP entry whenever a file has an employee id; the position
			// lookup below has the same rule for COST_TYPE_POST.
			CostCfg empCostCfg = empId == null ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_EMP).get(String.valueOf(empId));
			messageList.add(String.format(Locale.ROOT, "empCostCfg value is: %s", JSON.toJSONString(empCostCfg)));

			Long posId = salaryFilePosMap.get(salaryFileId);
			CostCfg posCostCfg = posId == null ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_POST).get(String.valueOf(posId));
			messageList.add(String.format(Locale.ROOT, "posCostCfg value is: %s", JSON.toJSONString(posCostCfg)));

			Long deptId = salaryFileDeptMap.get(salaryFileId);

			// Walks up the department's long number to the nearest department with a configuration
			// (see getDeptCostCfg).
			CostCfg deptCostCfg = getDeptCostCfg(deptId);
			messageList.add(String.format(Locale.ROOT, "deptCostCfg value is : %s", JSON.toJSONString(deptCostCfg)));

			// Department default allocation, also found by walking up the long number; null when
			// the file has no department.
			Map<String, Object> currentDefaultCostCfgMap = deptId == null ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));

			// Bundles the file's resolved configurations for every item of this file and for the
			// superposition chain.
			SalaryfileInfo salaryfileInfo = new SalaryfileInfo(salaryFileId, empCostCfg, posCostCfg,
					deptCostCfg,currentDefaultCostCfgMap);
			// Every salary item in setUpCommonInfo is tried, so each file can get at most one
			// result record per item from this loop.
			for (Map.Entry<Long, DynamicObject> entry : salaryItemInfoMap.entrySet()) {
				Long salaryItemId = entry.getKey();
				if (salaryItemId == null) {
					continue;
				}
				// key: <salaryfileId_salaryItemId, costsetuprstId>
				String key = String.join("_", salaryFileId, salaryItemId.toString());
				// 增量的生成时跳过已生成成本分摊方案的薪资核算档案明细
				if ("2".equals(generateStrategy) && definedCostSetUpMap.containsKey(key)) {
					continue;
				}

				// Used only for the trace line.
				String salaryItemName = entry.getValue().getString("name");
				messageList.add(String.format(Locale.ROOT, "#####salaryItem is : %s#####", salaryItemName));

				// Returns the item's configuration grouped under keys such as "PRIORITY" and
				// "COST", as read below, selected for this file through the quality fields; null
				// means the item has no cost configuration.
				Map<String, List<Map<String, Object>>> salaryItemCostCfgInfo = GenerateCostSetUpHelper
						.getCostSalaryItemAndQualityCfgMap(costSalaryItemAndQualityCfgMap, costCfgQualityFieldMap,
								salaryFile, salaryItemId);

				// 如果薪资项目没有配置成本分摊
				if (salaryItemCostCfgInfo == null) {
					messageList.add("salaryItemCostCfgInfo is null");
					// With no item configuration, fixed-cost items add nothing
					// (saveSetUpUseSalaryItemCfg returns early); other items still go through the
					// chain with the file, employee, position and department configurations.
					calCostSetUp(null, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED, orm, null);
					continue;
				}

				// Only the first priority entry's proportion decides below, but all priority
				// entries go into the record.
				List<Map<String, Object>> priorityCostSets = salaryItemCostCfgInfo.get("PRIORITY");
				if (priorityCostSets == null || priorityCostSets.isEmpty()) {
					messageList.add("no priorityCostSets ...");
					calCostSetUp(salaryItemCostCfgInfo, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED, orm,
							null);
					continue;
				}

				messageList.add(String.format(Locale.ROOT, "priorityCostSets is not empty,is : %s", JSON.toJSONString(priorityCostSets)));
				Map<String, Object> priorityCostSet = priorityCostSets.get(0);
				BigDecimal costProportion = (BigDecimal) priorityCostSet.get("costProportion");
				// Built at scale 100, so each entry's percentage equals its costProportion.
				DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryfileInfo,
						priorityCostSets, CostCfgConstants.HUNDRED, orm, null);
				// Example: a priority of 60 leaves 40. The record is passed on as costSetupRst, so
				// the remaining 40 percent is appended to it rather than to a new record; at scale
				// 40 an entry of 50 becomes 20.
				if (costProportion.compareTo(CostCfgConstants.HUNDRED) < 0) {
					messageList.add(String.format(Locale.ROOT, "priorityCostSet is %s, Less than 100 ...", costProportion.toPlainString()));
					BigDecimal restPercentage = CostCfgConstants.HUNDRED.subtract(costProportion);
					calCostSetUp(salaryItemCostCfgInfo, salaryfileInfo, salaryItemId, restPercentage, orm,
							costSetupRstObj);
				} else {
					messageList.add("priorityCostSet is 100% ...");
					// A priority of 100 or more completes the record, and no lower-level
					// configuration is consulted.
					this.costSetupRstColl.add(costSetupRstObj);
				}
			}
			// The file's whole trace goes out as one log entry, and the buffer is cleared for the
			// next file.
			String messageStr = StringUtils.join(messageList.toArray(), "\n");
			CostLogUtils.info(HR_LOG, costAllocationRecordId, messageStr);
			messageList.clear();
		}

		// Must run after the loop and before supplementSalaryItemInfo. The entry-less records
		// added there are therefore never topped up with department defaults, and files with no
		// record at all get none added.
		Map<Long, Set<Long>> createdSalaryItemMap = supplementDefaultCostCfInfo();

		supplementSalaryItemInfo(orm, createdSalaryItemMap, definedCostSetUpMap);

		// 保存成本信息
		doSaveSetUpInfo(generateStrategy, definedCostSetUpMap);
		long endTime = System.currentTimeMillis();
		LOGGER.info("save success,total time: {} ms", endTime - startTime);
	}

	// 根据管理部门逐级向上获取部门默认分摊配置
	private Map<String,Object> getDefaultCostCfgMapByDeptId(String deptId){
		// Null only before initAdminOrgNumberMap has run.
		if(adminOrgLongNumberMap == null) {
			return null;
		}
		String longNumber = adminOrgLongNumberMap.get(deptId);

		// Without a long number, the department id itself is tried as the key, matching the
		// fallback key used in getDefaultCostCfgMap.
		if(SWCStringUtils.isEmpty(longNumber)) {
			return deptDefaultCostCfgMap.get(deptId);
		}else {
			Map<String,Object> currentDefaultCostCfgMap = null;
			// Parts are tried from last to first and the first non-empty default wins; for "A!B!C"
			// the order is C, B, A. The stored map itself is returned, not a copy.
			String[] split = longNumber.split("!");
			List<String> splitList = Arrays.asList(split);
			for(int i = splitList.size() - 1;i >= 0;i--) {
				// 如果有部门直接获取，没有的话则去查找上级部门，最终存在一个部门即跳出循环
				Map<String,Object> defaultCostCfgMap = deptDefaultCostCfgMap.get(splitList.get(i));
				if(defaultCostCfgMap==null || defaultCostCfgMap.isEmpty()) {
					continue;
				}else {
					currentDefaultCostCfgMap = defaultCostCfgMap;
					break;
				}
			}
		    return currentDefaultCostCfgMap;
		}
	}

	// 获取分摊类型为部门的分摊表
	private CostCfg getDeptCostCfg(Long deptId) {
		// This local map is a different map from the field of the same name: it comes from
		// setUpCommonInfo and holds CostCfg values keyed by the same '!'-separated parts of the
		// long number.
		Map<String,CostCfg> adminOrgStructNumberMap=setUpCommonInfo.getAdminOrgStructNumberMap();
		// Either map empty means no department configuration for any file.
		if(CollectionUtils.isEmpty(adminOrgStructNumberMap)||CollectionUtils.isEmpty(adminOrgLongNumberMap)) {
			
			return null;
		}
		String longNumber = adminOrgLongNumberMap.get(String.valueOf(deptId));
		if(SWCStringUtils.isEmpty(longNumber)) {
			return null;
		}else {
			String[] split = longNumber.split("!");
			List<String> splitList = Arrays.asList(split);
			CostCfg deptCostCfg = null;

			// Same walk as getDefaultCostCfgMapByDeptId: the nearest ancestor with a configuration
			// wins. For "A!B!C" with configurations only on A and B, B is returned.
			for(int i = splitList.size() - 1;i >= 0;i--) {
				CostCfg costCfg = adminOrgStructNumberMap.get(splitList.get(i));
				if(costCfg!=null) {
					deptCostCfg = costCfg;
					break;
				}
			}
			return deptCostCfg;
		}
	}

	private void initAdminOrgNumberMap() {
		// Both maps are reset to empty, not null, so after initData the null check in
		// getDefaultCostCfgMapByDeptId never fires.
		adminOrgLongNumberMap = new HashMap<>(16);
		adminOrgStructNumberMap = new HashMap<>(16);
		Collection<Long> orgIdList = salaryFileDeptMap.values();
		if(CollectionUtils.isEmpty(orgIdList)) {
			return;
		}
		// Many files share a department, so ids are deduplicated before the query.
		Set<Long> orgIdSet = new HashSet<>(orgIdList);

		LOGGER.info("GenerateCostSetUpService initAdminOrgNumberMap getAdminOrgInfo begin");
		Map<String, Map<String, Object>> adminOrgMap = GenerateCostSetUpHelper.getAdminOrgInfo(new ArrayList<>(orgIdSet));
		LOGGER.info("GenerateCostSetUpService initAdminOrgNumberMap getAdminOrgInfo end");

		Iterator<Map.Entry<String, Map<String, Object>>> iterator = adminOrgMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, Object>> next = iterator.next();
			String orgId = next.getKey();

			Map<String, Object> value = next.getValue();
			Object longNumber = value.get("longnumber");
			Object structNumber = value.get("structnumber");
			// String.valueOf stores a missing value as the text "null", not as a null entry; the
			// lookups then treat it as a single part.
			adminOrgLongNumberMap.put(orgId, String.valueOf(longNumber));
			adminOrgStructNumberMap.put(orgId, String.valueOf(structNumber));
		}
	}

	private void doSaveSetUpInfo(String generateStrategy, Map<String, Long> queryDefinedCostSetUpMap) {
		// Order matters. Old results are deleted first, and pending constants get ids before
		// setCostSetupConstId copies those ids into the entries. The constants are saved here
		// before the results are handed to the save pool; the save tasks are submitted and not
		// awaited. Any exception clears the recorded new-constant keys from the cache, marks
		// the transaction for rollback, and is rethrown.
		TXHandle txHandle = TX.requiresNew();

		try {
			// 删除之前的成本方案
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
			// Strategy "1" deletes all results of the task for these files; "2" keeps the ids in
			// queryDefinedCostSetUpMap; any other value deletes nothing.
			deleteSetUpByGenerateStrategy(generateStrategy, queryDefinedCostSetUpMap, serviceHelper);
			// 判断对应的成本分摊方案常量是否存在,如果不存在先批量生成
			Map<String, Map<String, Object>> costSetupConstMapFromCache;
			DynamicObjectCollection costSetupConstColl;
			// The cache holds keys added by every batch of the same cost structure. Inside the
			// lock this batch gives ids to, and will save, every entry that still lacks one, not
			// only its own, so no value gets two ids.
			try (DLock lock = lockNewConstCache()) {
				costSetupConstMapFromCache = getCostSetupConstMapFromCache();
				costSetupConstColl = addCostSetupConstId(costSetupConstMapFromCache);
			}

			// 没有id的给填上id
			setCostSetupConstId(costSetupConstMapFromCache);

			// The same helper is reused for the constants entity; the results are saved by the
			// pool tasks below.
			serviceHelper.setEntityName("pcs_costsetupconst");
			if (!costSetupConstColl.isEmpty()) {
				serviceHelper.save(costSetupConstColl);
				LOGGER.info("save costSetupConstColl success! costSetupConstColl size:{}", costSetupConstColl.size());
			}
			if (!SWCListUtils.isEmpty(costSetupRstColl)) {
				LOGGER.info("CostSetUpSaveRunnable begin");

				// Example: 2,500 records go out as tasks of 1,000, 1,000 and 500.
				List<List<DynamicObject>> batchSubLists = Lists.partition(costSetupRstColl, SAVE_BATCH_SIZE);
				for (List<DynamicObject> subList : batchSubLists) {
					CostSetUpSaveRunnable costSetUpSaveRunnable = new CostSetUpSaveRunnable(subList);
					SWCThreadPoolFactory.getCostsetupSaveThreadpool().execute(costSetUpSaveRunnable);
				}
			}
			LOGGER.info("save costSetupRstColl success! costSetupRstColl size:{}", costSetupRstColl.size());
		} catch (Exception e) {
			// 如果成本方案保存失败,需要清除新增的成本常量缓存,保证缓存的一致性
			clearCurrentCostSetupConstData();
			LOGGER.error("save error : ", e);
			txHandle.markRollback();
			// Checked exceptions are wrapped so the method can stay without a throws clause.
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		} finally {
			// Runs on success and on failure, after markRollback in the failure case.
			txHandle.close();
		}
	}

	private DynamicObjectCollection addCostSetupConstId(Map<String, Map<String, Object>> costSetupConstMapFromCache) {
		Collection<Map<String, Object>> costSetupConstCollCache = costSetupConstMapFromCache.values();
		DynamicObjectCollection costSetupConstColl = new DynamicObjectCollection();
		// With nothing cached, nothing is saved and the cache is left untouched.
		if (costSetupConstCollCache.isEmpty()) {
			return costSetupConstColl;
		}

		ORM orm = ORM.create();
		// 获取主表对象
		DynamicObject costSetupConstObj = BusinessDataServiceHelper.newDynamicObject("pcs_costsetupconst");
		// One id is generated for each cache entry without an id; the count must use the same test
		// as the loop below, or index runs past the array.
		long[] costSetupConstObjIds = orm.genLongIds(costSetupConstObj.getDataEntityType(),
				getCostSetupConstMapFromCacheIdIsNullSize(costSetupConstCollCache));

		int index = 0;
		for (Map<String, Object> costSetupConsInfoMap : costSetupConstCollCache) {
			// An object is built for every cached entry, but only those that had no id are
			// collected.
			DynamicObject costSetupConst = createObjAndSetDefaultVal("pcs_costsetupconst");
			Long constId = (Long) costSetupConsInfoMap.get("id");
			if (constId == null) {
				long costSetupConstId = costSetupConstObjIds[index++];
				costSetupConstObj.set("id", costSetupConstId);
				// The id is written back into the cached map, so setCostSetupConstId and later
				// builders find it.
				costSetupConsInfoMap.put("id", costSetupConstId);
				// Every key in the cached map (coststru, segmentval, segmentvalmd5, segmentN
				// values and id) becomes a property of the new constant.
				for (Map.Entry<String, Object> entry : costSetupConsInfoMap.entrySet()) {
					costSetupConst.set(entry.getKey(), entry.getValue());
				}
				costSetupConstColl.add(costSetupConst);
			}
		}
		// 刷新缓存
		ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
		// The whole map is put back, so other batches of this cost structure see the assigned ids.
		appCache.put(setUpCommonInfo.getCostStruId().toString(), costSetupConstMapFromCache);
		return costSetupConstColl;

	}

	/**
	 * Only entries still holding 0 are filled; entries that found an id in costSetupConstMap or
	 * the cache already have one.
	 */
	private void setCostSetupConstId(Map<String, Map<String, Object>> costSetupConstMapFromCache) {
		costSetupRstColl.forEach(costSetupRst->{
			DynamicObjectCollection costSetupRstEnt = costSetupRst.getDynamicObjectCollection("entryentity");
			if(costSetupRstEnt==null || costSetupRstEnt.isEmpty()) {
				return;
			}
			costSetupRstEnt.forEach(costSetupEntryObj->{
				long autoCostSetupConstId = costSetupEntryObj.getLong("aotucostsetupconst");
				if(autoCostSetupConstId != 0L) {
					return;
				}
				String costSetupConstVal = costSetupEntryObj.getString("aotucostsetupconstval");
				// Relies on createSetUpEntryDynamicObj having put every such value into the cache;
				// both the automatic and the default constant get the same id.
				Map<String, Object> costSetupConsInfoMap = costSetupConstMapFromCache.get(costSetupConstVal);
				costSetupEntryObj.set("aotucostsetupconst", costSetupConsInfoMap.get("id"));
				costSetupEntryObj.set("defcostsetupconst", costSetupConsInfoMap.get("id"));
			});
		});
	}

	/**
	 * Counts cached entries without an id, which is the number of ids addCostSetupConstId must
	 * generate.
	 */
	private int getCostSetupConstMapFromCacheIdIsNullSize(Collection<Map<String, Object>> costSetupConstCollCache) {
		int index = 0;
		for (Map<String, Object> costSetupConsInfoMap : costSetupConstCollCache) {
			Long constId = (Long) costSetupConsInfoMap.get("id");
			if (constId == null) {
				index++;
			}
		}
		return index;
	}

	/**
	 * For each file that already has at least one result, adds a record for every other salary
	 * item that was neither created in this run nor kept from an earlier run.
	 */
	private void supplementSalaryItemInfo(ORM orm, Map<Long, Set<Long>> createdSalaryItemMap,
			Map<String, Long> queryDefinedCostSetUpMap) {
		Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();
		List<String> isRequiredFieldList = setUpCommonInfo.getIsRequiredFieldList();
		Set<Long> totalSalaryItemSet = salaryItemInfoMap.keySet();
		for (Map.Entry<Long, Set<Long>> entry : createdSalaryItemMap.entrySet()) {
			Long salaryFileId = entry.getKey();
			if (salaryFileId == null) {
				continue;
			}
			Set<Long> createdSalaryItemIdSet = entry.getValue();
			for (Long salaryItemId : totalSalaryItemSet) {
				String key = String.join("_", salaryFileId.toString(), salaryItemId.toString());
				if (createdSalaryItemIdSet.contains(salaryItemId)
						|| queryDefinedCostSetUpMap.containsKey(key)) {
					continue;
				}
				SalaryfileInfo salaryfileInfo = getSalaryFileInfo(salaryFileId.toString());
				// An empty list and a zero scale give a header-only record with no entries.
				DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryfileInfo,
						new ArrayList<>(), BigDecimal.ZERO, orm, null);
				if (costSetupRstObj == null) {
					continue;
				}
				// 设置全局单据质量
				String dataStatus = SWCStringUtils.equals(costSetupRstObj.getString("enable"), "0") ? "0" : "2";
				// 如果存在必录字段,则数据质量为不完整数据
				if (isRequiredFieldList != null && !isRequiredFieldList.isEmpty()) {
					dataStatus = "0";
				}
				// The record has no entries, so it ends at "0" when the cost item or a required
				// field is missing, and at "2" otherwise; it never keeps the initial "1".
				costSetupRstObj.set("enable", dataStatus);
				this.costSetupRstColl.add(costSetupRstObj);
			}
		}

	}

	/**
	 * Same resolution as at the top of the main loop, rebuilt for each missing item.
	 */
	private SalaryfileInfo getSalaryFileInfo(String salaryFileId) {
		Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = this.setUpCommonInfo.getCostBasicCfgInfoMap();
		Long empId = salaryFileEmpMap.get(salaryFileId);
		CostCfg empCostCfg = empId==null?null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_EMP).get(empId.toString());
		Long posId = salaryFilePosMap.get(salaryFileId);
		CostCfg posCostCfg = posId==null?null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_POST).get(posId.toString());
		Long deptId = salaryFileDeptMap.get(salaryFileId);

		CostCfg deptCostCfg = getDeptCostCfg(deptId);
		Map<String, Object> currentDefaultCostCfgMap = deptId == null ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));

		SalaryfileInfo salaryfileInfo = new SalaryfileInfo(salaryFileId, empCostCfg, posCostCfg,
				deptCostCfg, currentDefaultCostCfgMap);
		return salaryfileInfo;
	}

	/**
	 * 1.没有配置成本字段 : <br>
	 * 1.1如果有部门的默认分摊,则赋值<br>
	 * 1.2如果没有部门的默认分摊,则数据质量不完整<br>
	 * 2.成本字段配置未满 : 100%<br>
	 * 2.1如果有部门的默认分摊,则赋值给成本字段未满的部分<br>
	 * 2.2如果没有部门的默认分配,则数据质量不完整<br>
	 * 3.综上,只需判断部门默认分摊的情况
	 */
	private Map<Long, Set<Long>> supplementDefaultCostCfInfo() {
		// Walks every record built so far: it notes file to item for supplementSalaryItemInfo and
		// tops up short proportions.
		ORM orm = ORM.create();
		// <salaryfileid,<salaryitemId>
		Map<Long, Set<Long>> createdSalaryItemMap = Maps.newHashMapWithExpectedSize(costSetupRstColl.size());
		for (DynamicObject costSetUpRst : costSetupRstColl) {
			long salaryFileId = costSetUpRst.getLong("salaryfile");
			Long salaryFileIdLong = salaryFileId;
			Set<Long> salaryItemIdSet = createdSalaryItemMap.get(salaryFileIdLong);
			if (salaryItemIdSet == null) {
				salaryItemIdSet = new HashSet<>(10);
				createdSalaryItemMap.put(salaryFileIdLong, salaryItemIdSet);
			}
			salaryItemIdSet.add(costSetUpRst.getLong("salaryitem"));

			Long deptId = salaryFileDeptMap.get(salaryFileIdLong.toString());
			Map<String, Object> costDefaultSegStoreMap = deptId==null?null:getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
			// Example: entries of 30 and 40 sum to 70 and leave 30.
			BigDecimal totalPercent = getTotalPercent(costSetUpRst);
			BigDecimal restPercent = CostCfgConstants.HUNDRED.subtract(totalPercent);
			// 比例是否已满100
			boolean isHundred = restPercent.compareTo(BigDecimal.ZERO) == 0;
			if (costDefaultSegStoreMap == null) {
				// Without a department default, a short record is marked incomplete ("2") unless
				// it is already "0".
				if(!isHundred && !SWCStringUtils.equals("0", costSetUpRst.getString("enable"))) {
					costSetUpRst.set("enable", "2"); // 该行数据不完整
				}
				continue;
			}

			DynamicObjectCollection costSetUpRstEntColl = costSetUpRst.getDynamicObjectCollection("entryentity");
			// The added entry continues the sequence after the existing entries, e.g. 3 after two
			// entries.
			int seq = costSetUpRstEntColl.size() + 1;
			if (!isHundred) {
				// 比例不足100时用部门默认分摊补全剩余部分
				costDefaultSegStoreMap.put("costProportion", restPercent);
				DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(costDefaultSegStoreMap,
						CostCfgConstants.HUNDRED, seq, true, orm);
				costSetUpRst.getDynamicObjectCollection("entryentity").add(costSetupEntryObj);
			}
		}
		return createdSalaryItemMap;
	}

	/**
	 * Sums the stored percentages of all entries; a null percentage would fail the addition.
	 */
	private BigDecimal getTotalPercent(DynamicObject costSetUpRst) {
		DynamicObjectCollection costSetUpRstEntColl = costSetUpRst.getDynamicObjectCollection("entryentity");
		BigDecimal bigDecimalHolder = BigDecimal.ZERO;
		for (DynamicObject costSetUpRstEnt : costSetUpRstEntColl) {
			bigDecimalHolder = bigDecimalHolder.add(costSetUpRstEnt.getBigDecimal("percentage"));
		}
		return bigDecimalHolder;
	}

	/**
	 * 初始化部门默认的成本分摊配置
	 */
	private Map<String, Map<String, Object>> getDefaultCostCfgMap() {
		// Department ids are passed as they are in salaryFileDeptMap values, with repeats when
		// files share a department.
		Collection<Long> deptIdList = salaryFileDeptMap.values();
		Long costAdapterId = setUpCommonInfo.getCostAdapterId();
		Date calTaskEndDate = setUpCommonInfo.getCalTaskEndDate();
		DynamicObject[] deptDefaultCostCfArr = GenerateCostSetUpHelper.queryDeptDefalutCostCfg(deptIdList, costAdapterId,
				calTaskEndDate);
		List<Long> costSegStoreIds = GenerateCostSetUpHelper.getCostSegstoreIds(deptDefaultCostCfArr);
		Map<Long, DynamicObject> costSagStoreIdRefObjMap = GenerateCostSetUpHelper.queryCostSegstoreIdRefObjeMap(costSegStoreIds);
		Map<String, Map<String, Object>> defaultCostCfgMap = new HashMap<>(deptDefaultCostCfArr.length);
		for (DynamicObject deptCostCfg : deptDefaultCostCfArr) {
			String deptId = deptCostCfg.getString("source.id");

			// Keyed by structure number so the long-number walk can find it; the department id is
			// the fallback key.
			String adminOrgStructNumber = adminOrgStructNumberMap.get(String.valueOf(deptId));

			if(adminOrgStructNumber == null || adminOrgStructNumber.isEmpty()) {
				adminOrgStructNumber = deptId;
			}

			DynamicObjectCollection costDefaultCfgEntryColl = deptCostCfg
					.getDynamicObjectCollection("costcfgtypeentryentity");
			// 取第一条分录作为默认分摊
			if (costDefaultCfgEntryColl.isEmpty()) {
				continue;
			}
			// When two configurations map to the same key, the later one writes into the same map
			// and overrides shared keys.
			Map<String, Object> costDefaultSegstoreMap = defaultCostCfgMap.get(adminOrgStructNumber);
			if (costDefaultSegstoreMap == null) {
				costDefaultSegstoreMap = new HashMap<>(16);
				defaultCostCfgMap.put(adminOrgStructNumber, costDefaultSegstoreMap);
			}
			// Only the first entry is used; the default always starts at 100 percent and is scaled
			// when used.
			DynamicObject costPriorityCfgEntry = costDefaultCfgEntryColl.get(0);
			Long costSegStoreId = costPriorityCfgEntry.getLong("costtypesegstore.id");
			String costStruCfgValue = costPriorityCfgEntry.getString("coststrutypecfgvalue");
			DynamicObject costSegStoreObj = costSagStoreIdRefObjMap.get(costSegStoreId);
			costDefaultSegstoreMap.put("costStruCfgValue", costStruCfgValue);
			costDefaultSegstoreMap.put("costProportion", CostCfgConstants.HUNDRED);
			// Adds the segment values of the entry's cost field object to the map, as
			// costCfgEntry2List does for other configurations.
			CostUtils.setSegmentVal(costSegStoreObj, costDefaultSegstoreMap);
		}
		return defaultCostCfgMap;
	}

	private void calCostSetUp(Map<String, List<Map<String, Object>>> costItemCfgInfo, SalaryfileInfo salaryFileInfo,
			Long salaryItemId, BigDecimal restPercentage, ORM orm, DynamicObject costSetupRst) {
		LOGGER.info("calCostSetUp: {}", costItemCfgInfo);
		Map<Long, DynamicObject> salaryItemInfoMap = this.setUpCommonInfo.getSalaryItemInfoMap();
		// The item must exist in salaryItemInfoMap; callers only pass ids taken from its keys.
		DynamicObject salaryItemObj = salaryItemInfoMap.get(salaryItemId);

		boolean isFixedCost = salaryItemObj.getBoolean("isfixedcost");
		// Fixed-cost items consult only the file-item and item configurations (dealFixedCost); the
		// others go through the full chain.
		if (isFixedCost) {
			messageList.add("isFixedCost is true...");
			dealFixedCost(costItemCfgInfo, salaryFileInfo, salaryItemId, restPercentage, orm, costSetupRst);
		} else {
			messageList.add("isFixedCost is false...");
			Map<String, CostCfg> salaryFileItemCostCfgMap = costSalaryFileCfgInfoMap
					.get(SWCCostConstants.COST_TYPE_SALARYFILEITEM);
			String salaryFileId = salaryFileInfo.getSalaryfileId();
			// Note the order: the file-item key is "itemId_fileId" (item 7, file 123 give
			// "7_123"), the reverse of the "fileId_itemId" keys used for existing results.
			String sourceIdKey = String.join("_", salaryItemId.toString(), salaryFileId);
			// 人员组合薪资项目
			CostCfg salaryFileItemCostCfgObj = salaryFileItemCostCfgMap.get(sourceIdKey);
			Map<String, CostCfg> salaryFileCostCfgMap = costSalaryFileCfgInfoMap
					.get(SWCCostConstants.COST_TYPE_SALARYFILE);
			// 人员组合
			CostCfg salaryFileCostCfg = salaryFileCostCfgMap.get(salaryFileId);

			CostCfg posCostCfg = salaryFileInfo.getPosCostCfg();
			CostCfg deptCostCfg = salaryFileInfo.getDeptCostCfg();
			CostCfg empCostCfg = salaryFileInfo.getEmpCostCfg();

			// The chain receives the result collection and the current record, so it can work with
			// them directly.
			SuperpositionChain superpositionChain = new SuperpositionChain(
					salaryFileInfo, salaryItemId, restPercentage,
					orm, costSetupRst, this.costSetupRstColl);

			// Nodes are added in this order: file-item, file, employee, position, department,
			// salary item.
			superpositionChain.add(new SalaryfileItemCostCfgNode(salaryFileItemCostCfgObj))
					.add(new SalaryfileCostCfgNode(salaryFileCostCfg))
					.add(new EmpCostCfgNode(empCostCfg))
					.add(new PostCostCfgNode(posCostCfg))
					.add(new DepartmentCostCfgNode(deptCostCfg))
					.add(new SalaryItemCostCfgNode(costItemCfgInfo));

			// The shared cost field objects, known constants and new-key list are passed through,
			// so constants the chain creates are tracked like those created here.
			Map<String, Object> doSuperposition = superpositionChain.doSuperposition(
					this.setUpCommonInfo,
					this.costSegStoreIdRefObjMap,
					this.costSetupConstMap,
					this.newCostSetupKeyList);

			StringBuilder logString = superpositionChain.getLogString();
			messageList.add(String.valueOf(logString));
			// Unboxing requires the chain to return the "isFull" key; when it is true, this method
			// adds nothing further.
			boolean isFull = (Boolean) doSuperposition.get("isFull");
			// 表示叠加完成
			if(isFull) {
				return;
			}

			List<Map<String, Object>> superpositionRstList = (List<Map<String, Object>>) doSuperposition
					.get("superpositionRstList");
			// A non-empty combination becomes one record scaled to restPercentage, appended to
			// costSetupRst when one was passed.
			if (!superpositionRstList.isEmpty()) {
				DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo,
						superpositionRstList, restPercentage, orm, costSetupRst);
				this.costSetupRstColl.add(costSetupRstObj);
			}else {

				// With nothing combined, the department default is the fallback; without one, no
				// record is added here, and supplementSalaryItemInfo may later add an entry-less
				// one.
				messageList.add("superpositionRstList value is null");
				Map<String, Object> currentDefaultCostCfgMap = salaryFileInfo.getDeptDefaultCostCfgMap();
				if(!MapUtils.isEmpty(currentDefaultCostCfgMap)) {
					messageList.add(String.format(Locale.ROOT, "deptDefaultCostCfgMap value is: %s",JSON.toJSONString(currentDefaultCostCfgMap)));
					// 准备保存数据
					DynamicObject costSetupRstObj = setCostSetUpObjBaseInfo(salaryItemId, salaryFileInfo, costSetupRst);
					if (costSetupRstObj != null) {
						DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
						// The default entry is scaled to the remaining share, e.g. its 100 at
						// scale 40 gives 40.
						DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(currentDefaultCostCfgMap, restPercentage, 1,
								true, orm);
						costSetUpRstEntryColl.add(costSetupEntryObj);
						this.costSetupRstColl.add(costSetupRstObj);
					}
				}
			}
		}
	}

	/**
	 * 叠加成本分摊
	 */
	public List<Map<String, Object>> superpositionRst(List<Map<String, Object>> superpositionCostCfgRstList,
			CostCfg costCfg) {
		// Three cases: both present means a combined list; only costCfg means its entries are
		// appended to the passed list, which is returned; no costCfg means the list comes back
		// unchanged.
		if (!superpositionCostCfgRstList.isEmpty() && costCfg != null) {
			// 把分录转成 list
			List<Map<String, Object>> posCostCfgEntryList = costCfgEntry2List(costCfg);
			List<Map<String, Object>> superpositionRstList = superpositionCostCfg(superpositionCostCfgRstList,
					posCostCfgEntryList);
			return superpositionRstList;
		} else if (costCfg != null) {
			superpositionCostCfgRstList.addAll(costCfgEntry2List(costCfg));
			return superpositionCostCfgRstList;
		} else {
			return superpositionCostCfgRstList;
		}
	}

	/*
	 * 固定成本: 优先取人员组合薪资项目的配置,字段未满时与薪资项目上的成本配置叠加;
	 * 没有人员组合薪资项目配置时取薪资项目上的成本配置
	 */
	private void dealFixedCost(Map<String, List<Map<String, Object>>> costItemCfgInfo,
			SalaryfileInfo salaryFileInfo, Long salaryItemId, BigDecimal restPercentage, ORM orm,
			DynamicObject costSetupRst) {
		// COST_TYPE_SALARYFILEITEM must be present in costSalaryFileCfgInfoMap, which
		// setCostCfgInfoMap fills.
		Map<String, CostCfg> salaryFileItemCostCfgMap = costSalaryFileCfgInfoMap
				.get(SWCCostConstants.COST_TYPE_SALARYFILEITEM);

		// 人员组合薪资项目
		String salaryFileId = salaryFileInfo.getSalaryfileId();
		String sourceIdKey = String.join("_", salaryItemId.toString(), salaryFileId);
		CostCfg salaryFileItemCostCfgObj = salaryFileItemCostCfgMap.get(sourceIdKey);
		// 如果人员组合薪资项目为空,则取薪资项目上的成本分摊配置
		if (salaryFileItemCostCfgObj == null) {
			// No file-item configuration: the item's own COST entries are used, or nothing is
			// added when there are none.
			saveSetUpUseSalaryItemCfg(costItemCfgInfo, salaryFileInfo, salaryItemId, orm, costSetupRst,
					restPercentage);
			return;
		}
		// Converted entries include a padding entry with an empty value when the proportions sum
		// to less than 100.
		List<Map<String, Object>> salaryItemCfgEntryList = costCfgEntry2List(salaryFileItemCostCfgObj);
		// 如果薪资项目没有成本配置,则直接使用人员组合的薪资项目
		if (costItemCfgInfo == null) {
			DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo,
					salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
			this.costSetupRstColl.add(costSetupRstObj);
			return;
		}

		List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo.get("COST");
		if (costItemCfgEntryList == null || costItemCfgEntryList.isEmpty()) {
			DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo,
					salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
			this.costSetupRstColl.add(costSetupRstObj);
			return;
		}

		// Full means every entry's cost field object has all storage segments set; then the
		// file-item configuration is used alone.
		boolean isFull = validateSalaryFileCostCfgIsFull(salaryFileItemCostCfgObj);
		DynamicObject costSetupRstObj;
		if (isFull) {
			costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList,
					restPercentage, orm, costSetupRst);
		} else {
			// Otherwise the file-item entries take priority and the item's COST entries fill the
			// segments they leave empty.
			List<Map<String, Object>> costItemCfgSuperpositionRstList = superpositionCostCfg(salaryItemCfgEntryList,
					costItemCfgEntryList);
			costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, costItemCfgSuperpositionRstList,
					restPercentage, orm, costSetupRst);
		}
		this.costSetupRstColl.add(costSetupRstObj);
	}

	/**
	 * 根据成本分摊配置优先级逐层计算成本分摊配置
	 */
	public List<Map<String, Object>> superpositionCostCfg(List<Map<String, Object>> priorityList,
			List<Map<String, Object>> costCfgEntryList) {
		// An empty list on either side returns the other list as it is.
		if (priorityList.isEmpty()) {
			return costCfgEntryList;
		}
		if (costCfgEntryList.isEmpty()) {
			return priorityList;
		}
		// 本次是否需要扣减
		boolean isRevealFlag = isNeedRevealFlag(costCfgEntryList);

		// 已经计算过的总比例
		BigDecimal costProportionCalSum = BigDecimal.ZERO;
		List<Map<String, Object>> superpositionCfgRstList = new ArrayList<>(10);
		// 按照优先级逐层计算
		for (int i = 0; i < costCfgEntryList.size(); i++) {
			Map<String, Object> costItemCfgEntry = costCfgEntryList.get(i);
			BigDecimal costItemProportion = (BigDecimal) costItemCfgEntry.get("costProportion");

			BigDecimal priorityTotalProportion = BigDecimal.ZERO;
			for (int j = 0; j < priorityList.size(); j++) {
				Map<String, Object> priorityCfEntry = priorityList.get(j);
				Map<String, Object> calculateRstMap = new HashMap<>(16);
				StringBuilder builder = setSegment(costItemCfgEntry, priorityCfEntry, calculateRstMap);
				BigDecimal priorityProportion = (BigDecimal) priorityCfEntry.get("costProportion");
				BigDecimal cfgProportion;
				// 末位用100减去已计算的比例(扣减)
				if (isRevealFlag && i == costCfgEntryList.size() - 1 && j == priorityList.size() - 1) {
					cfgProportion = CostCfgConstants.HUNDRED.subtract(costProportionCalSum);
					LOGGER.info("pay attention to generatecostup use subtract only once,costProportionCalSum:{}",costProportionCalSum);
				} else {
					cfgProportion = costItemProportion.multiply(priorityProportion)
							.divide(CostCfgConstants.HUNDRED);
					LOGGER.info("pay attention to generatecostup use divide");
				}
				priorityTotalProportion = priorityTotalProportion.add(cfgProportion);
				costProportionCalSum = costProportionCalSum.add(cfgProportion);

				calculateRstMap.put("costProportion", cfgProportion);
				calculateRstMap.put("costStruCfgValue",
						(builder.length() > 0 ? builder.substring(0, builder.lastIndexOf(".")) : ""));
				superpositionCfgRstList.add(calculateRstMap);
			}
		}
		return superpositionCfgRstList;
	}

	/**
	 * The flag is true only when the entries with a non-empty value sum to exactly 100 (compareTo,
	 * so 100.00 counts). The empty-valued padding entry is left out, so a list padded from 70
	 * gives false.
	 */
	private boolean isNeedRevealFlag(List<Map<String, Object>> costCfgEntryList) {
		// 本次的计算比例合计为 100 时,末位需要扣减处理小数点的问题
		BigDecimal costProportionSum = getCostProPortionSum(costCfgEntryList);
		boolean isRevealFlag = false;
		if (CostCfgConstants.HUNDRED.compareTo(costProportionSum) == 0) {
			isRevealFlag = true;
		}
		return isRevealFlag;
	}

	private BigDecimal getCostProPortionSum(List<Map<String, Object>> costCfgEntryList) {
		BigDecimal costProportionSum = BigDecimal.ZERO;
		for (Map<String, Object> costCfgEntryMap : costCfgEntryList) {
			// A missing proportion becomes the text "null", which is not empty, so new BigDecimal
			// throws NumberFormatException; a missing value likewise counts as the non-empty text
			// "null".
			Object costProportionObj = costCfgEntryMap.get("costProportion");
			String costProportionStr = String.valueOf(costProportionObj);
			if (SWCStringUtils.isNotEmpty(costProportionStr)) {
				BigDecimal costProportion = new BigDecimal(costProportionStr);
				Object costStruCfgValueObj = costCfgEntryMap.get("costStruCfgValue");
				String costStruCfgValueStr = String.valueOf(costStruCfgValueObj);
				if (SWCStringUtils.isNotEmpty(costStruCfgValueStr)) {
					costProportionSum = costProportionSum.add(costProportion);
				}
			}
		}
		return costProportionSum;
	}

	private StringBuilder setSegment(Map<String, Object> costItemCfgEntry,
			Map<String, Object> prorityCfgEntry,
			Map<String, Object> calculateRstMap) {
		// For each storage position, the priority entry's segment wins and the cost entry's is
		// used only when the priority one is empty.
		StringBuilder builder = new StringBuilder();
		int[] storageArr = setUpCommonInfo.getStorageArr();
		int costStruDimensionLen = storageArr.length;
		for (int i = 0; i < costStruDimensionLen; i++) {
			String segmentKey = "segment" + storageArr[i];
			String proritySegmentVal = (String) prorityCfgEntry.get(segmentKey);
			if (!SWCStringUtils.isEmpty(proritySegmentVal)) {
				calculateRstMap.put(segmentKey, proritySegmentVal);
				builder.append(CostUtils.getNameVal(proritySegmentVal)).append('.');
			} else {
				String costCfgSegmentVal = (String) costItemCfgEntry.get(segmentKey);
				if (!SWCStringUtils.isEmpty(costCfgSegmentVal)) {
					calculateRstMap.put(segmentKey, costCfgSegmentVal);
					builder.append(CostUtils.getNameVal(costCfgSegmentVal)).append('.');
				} else {
					builder.append(' ').append('.');
				}
			}
		}
		return builder;
	}

	/**
	 * 使用薪资项目上的成本分摊配置生成成本分摊方案
	 */
	private void saveSetUpUseSalaryItemCfg(Map<String, List<Map<String, Object>>> costItemCfgInfo,
			SalaryfileInfo salaryFileInfo,
			Long salaryItemId, ORM orm, DynamicObject costSetupRst, BigDecimal restPercentage) {
		// No configuration or no COST list adds nothing; an empty COST list still adds a record
		// with no entries.
		if (costItemCfgInfo == null) {
			return;
		}
		List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo.get("COST");
		if (costItemCfgEntryList == null) {
			return;
		}
		DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, costItemCfgEntryList,
				restPercentage, orm, costSetupRst);
		this.costSetupRstColl.add(costSetupRstObj);
	}

	/**
	 * 将成本分摊表的分录转换成Map,并将<code>costTypeSegstore</code>字段转为一个个的segmentVal
	 */
	private List<Map<String, Object>> costCfgEntry2List(CostCfg costCfg) {
		// Example: entries of 50 and 30 give two maps plus a padding map of 20 with an empty
		// value. An entry whose cost field object is missing is dropped but still counts toward
		// the total, so 50 (missing) and 30 give only 30 plus no padding.
		List<Map<String, Object>> costCfgEntryInfoList = new ArrayList<>(10);
		if (costCfg == null) {
			return costCfgEntryInfoList;
		}

		List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
		BigDecimal totalPercent = BigDecimal.ZERO;
		for (CostCfgEntry costCfgEntry : costCfgEntryList) {
			BigDecimal costProportion = costCfgEntry.getCostProportion();
			// 成本字段
			Long costSegStoreId = costCfgEntry.getCostSegstore();
			String costStruCfgValue = costCfgEntry.getCostStruCfgValue();

			Map<String, Object> costCfgValMap = new HashMap<>(16);
			costCfgValMap.put("costProportion", costProportion);
			costCfgValMap.put("costStruCfgValue", costStruCfgValue);
			DynamicObject costSegStoreObj = costSegStoreIdRefObjMap.get(costSegStoreId);

			totalPercent = totalPercent.add(costProportion);
			if (costSegStoreObj == null) {
				continue;
			}
			CostUtils.setSegmentVal(costSegStoreObj, costCfgValMap);
			costCfgEntryInfoList.add(costCfgValMap);
		}
		// 为了方便数据合并和叠加,当不是100%的时候,需要把剩下的比例组合成成本字段为空的成本配置信息
		if (totalPercent.compareTo(CostCfgConstants.HUNDRED) < 0) {
			Map<String, Object> costCfgValMap = new HashMap<>(1);
			costCfgValMap.put("costProportion", CostCfgConstants.HUNDRED.subtract(totalPercent));
			costCfgValMap.put("costStruCfgValue", "");
			costCfgEntryInfoList.add(costCfgValMap);
		}
		return costCfgEntryInfoList;
	}

	/**
	 * 校验人员组合薪资项目成本配置的所有成本字段是否都已填满
	 */
	private boolean validateSalaryFileCostCfgIsFull(CostCfg costCfgObj) {
		// Every entry's cost field id must be in costSegStoreIdRefObjMap, since its object is read
		// without a null check; an empty entry list counts as full.
		List<CostCfgEntry> costCfgEntryList = costCfgObj.getCostCfgEntryList();
		int[] storageArr = setUpCommonInfo.getStorageArr();

		for (CostCfgEntry costcfgEntry : costCfgEntryList) {
			Long segStoreId = costcfgEntry.getCostSegstore();
			DynamicObject costSegStoreObj = costSegStoreIdRefObjMap.get(segStoreId);
			for (int i = 0; i < storageArr.length; i++) {
				String segStoreKey = "segment" + storageArr[i];
				if (SWCObjectUtils.isEmpty(costSegStoreObj.get(segStoreKey))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 校验叠加的结果是否满
	 */
	public boolean validateSetUpRstIsFull(List<Map<String, Object>> costItemCfgSuperpositionRstList) {
		// Marks each entry whose segments are all set with isFull = TRUE, changing the input maps.
		// The result is true only when those entries sum to exactly 100: 60 full plus 40 partial
		// gives false.
		BigDecimal totalPercent = BigDecimal.ZERO;
		int[] storageArr = setUpCommonInfo.getStorageArr();
		for (Map<String, Object> costCfgEntry : costItemCfgSuperpositionRstList) {
			boolean isFull = true;
			for (int i = 0; i < storageArr.length; i++) {
				String segStoreKey = "segment" + storageArr[i];
				// 任意的成本字段为空,则该条配置不满
				if (SWCObjectUtils.isEmpty(costCfgEntry.get(segStoreKey))) {
					isFull = false;
					break;
				}
			}

			if (isFull) {
				BigDecimal costProportion = (BigDecimal) costCfgEntry.get("costProportion");
				totalPercent = totalPercent.add(costProportion);
				costCfgEntry.put("isFull", Boolean.TRUE);
			}
		}

		if (CostCfgConstants.HUNDRED.compareTo(totalPercent) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only null counts as missing, so an empty string is a present segment; true means no storage
	 * segment is present at all.
	 */
	private boolean validateSuperpositionRstIsEmpty(Map<String, Object> superpositionRst) {
		int[] storageArr = setUpCommonInfo.getStorageArr();
		for (int i = 0; i < storageArr.length; i++) {
			String segStoreKey = "segment" + storageArr[i];
			if (superpositionRst.get(segStoreKey) != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * @param salaryItemId 薪资项目
	 * @param salaryFileInfo 薪资核算档案
	 * @param costSetupRstObj 分摊方案的赋值对象
	 */
	public DynamicObject createCostSetUpDynamicObj(Long salaryItemId, SalaryfileInfo salaryFileInfo,
			List<Map<String, Object>> costSetList,
			BigDecimal restPercentage, ORM orm, DynamicObject costSetupRstObj) {
		// A passed record is reused as it is; otherwise a new one is created with its header
		// fields set.
		costSetupRstObj = setCostSetUpObjBaseInfo(salaryItemId, salaryFileInfo, costSetupRstObj);

		DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
		if (costSetUpRstEntryColl == null) {
			return costSetupRstObj;
		}
		// Sequence numbers continue after existing entries, so a record with two entries gets 3,
		// 4, ....
		int seq = costSetUpRstEntryColl.size() + 1;
		List<String> isRequiredFieldList = setUpCommonInfo.getIsRequiredFieldList();

		// 对于成本字段重复的合并
		Map<String, Map<String, Object>> mergedCostSetInfoMap = mergerCostSetInfo(costSetList);
		// 必录的字段没有对应的值,则将数据质量置为不完整
		// 处理多个成本分摊配置的情况
		for (Map<String, Object> costSetInfo : mergedCostSetInfoMap.values()) {
			// The list is iterated without a null check, so setUpCommonInfo must supply one,
			// possibly empty. The first merged entry missing any required field sets the record to
			// "0".
			for (String isRequiredField : isRequiredFieldList) {
				if (!SWCStringUtils.equals(costSetupRstObj.getString("enable"), "0") && costSetInfo.get(isRequiredField) == null) {
					costSetupRstObj.set("enable", "0");
					break;
				}
			}
			// Each entry's percentage is its proportion scaled by restPercentage / 100.
			DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(costSetInfo, restPercentage, seq++, orm);
			costSetUpRstEntryColl.add(costSetupEntryObj);
		}

		return costSetupRstObj;
	}

	/**
	 * Entries with the same value are merged by adding their proportions, e.g. two "A.B" entries
	 * of 20 and 30 become one of 50 with the first entry's segments. Entries without segments or
	 * with an empty value, such as the padding, are dropped. Iteration order of the result map
	 * sets the entry sequence.
	 */
	private Map<String, Map<String, Object>> mergerCostSetInfo(List<Map<String, Object>> costSetList) {
		int costSetListSize = costSetList.size();
		// 对于成本字段重复的合并
		Map<String, Map<String, Object>> mergedCostSetInfoMap = Maps.newHashMapWithExpectedSize(costSetListSize);
		for (Map<String, Object> costSetInfo : costSetList) {
			if (validateSuperpositionRstIsEmpty(costSetInfo)) {
				continue;
			}
			// 成本字段值为空的舍弃
			String costStruCfgValue = (String) costSetInfo.get("costStruCfgValue");
			if (SWCStringUtils.isEmpty(costStruCfgValue)) {
				continue;
			}
			Map<String, Object> mergedCostSetInfo = mergedCostSetInfoMap.get(costStruCfgValue);
			if (mergedCostSetInfo == null) {
				mergedCostSetInfo = Maps.newHashMapWithExpectedSize(costSetListSize);
				mergedCostSetInfo.putAll(costSetInfo);
				mergedCostSetInfoMap.put(costStruCfgValue, mergedCostSetInfo);
				continue;
			}
			// 相同的分摊方案比例合并
			BigDecimal costProportion = (BigDecimal) mergedCostSetInfo.get("costProportion");
			mergedCostSetInfo.put("costProportion",
					costProportion.add((BigDecimal) costSetInfo.get("costProportion")));
		}
		return mergedCostSetInfoMap;
	}

	private DynamicObject setCostSetUpObjBaseInfo(Long salaryItemId, SalaryfileInfo salaryFileInfo,
			DynamicObject costSetupRstObj) {
		// The file id must be numeric text; otherwise parseLong throws.
		Long salaryFileId = Long.parseLong(salaryFileInfo.getSalaryfileId());

		// Header fields are set only on new records; a passed record comes back unchanged.
		if (costSetupRstObj == null) {
			// 设置主表
			costSetupRstObj = createObjAndSetDefaultVal("pcs_costsetuprst");
			// "1" is the starting status; "0" and "2" are set later for missing data or short
			// proportions.
			costSetupRstObj.set("enable", "1");
			Long calTaskId = setUpCommonInfo.getCalTaskId();
			Long costAdapterId = setUpCommonInfo.getCostAdapterId();
			Map<Long, Long> salaryItemRefCostItemMap = setUpCommonInfo.getSalaryItemRefCostItemMap();
			costSetupRstObj.set("caltask", calTaskId);
			costSetupRstObj.set("salaryfile", salaryFileId);
			costSetupRstObj.set("costadapter", costAdapterId);
			costSetupRstObj.set("salaryitem", salaryItemId);
			costSetupRstObj.set("belongperiod", setUpCommonInfo.getPayRollDate());
			costSetupRstObj.set("hrorg", setUpCommonInfo.getCreateOrgId());

			// 成本项目 数据质量
			Long costItemId = salaryItemRefCostItemMap.get(salaryItemId);
			// A salary item without a mapped cost item (null or 0) makes the record "0", and that
			// value is still stored as the cost item.
			if (costItemId == null || costItemId == 0) {
				costSetupRstObj.set("enable", "0");
			}
			costSetupRstObj.set("costitem", costItemId);
		}
		return costSetupRstObj;
	}

	/**
	 * 默认的构建成本分摊方案的行信息
	 * @param costSetInfo <segment1,xxx>
	 */
	private DynamicObject createSetUpEntryDynamicObj(Map<String, Object> costSetInfo, BigDecimal restPercentage, int index,
			ORM orm) {
		// Regular entries, flagged isrevealdetail "0".
		return createSetUpEntryDynamicObj(costSetInfo, restPercentage, index, false, orm);
	}

	/**
	 *
	 * @param isDefault 这条分录是否是默认数据:部门默认的成本分摊
	 */
	private DynamicObject createSetUpEntryDynamicObj(Map<String, Object> costSetInfo, BigDecimal restPercentage, int index,
			boolean isDefault, ORM orm) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("pcs_costsetuprst");
		EntityType type = (EntityType) mainType.getAllEntities().get("entryentity");
		DynamicObject costSetupEntryObj = (DynamicObject) type.createInstance();
		BigDecimal costProportion = (BigDecimal) costSetInfo.get("costProportion");
		String costStruCfgValue = (String) costSetInfo.get("costStruCfgValue");
		// Example: a proportion of 50 at a scale of 40 gives 50 × 0.4 = 20.
		costSetupEntryObj.set("percentage",
				costProportion.multiply(restPercentage.divide(CostCfgConstants.HUNDRED)));
		costSetupEntryObj.set("aotucostsetupconstval",
				costStruCfgValue);
		costSetupEntryObj.set("defcostsetupconstval",
				costStruCfgValue);
		costSetupEntryObj.set("seq", index);
		costSetupEntryObj.set("isrevealdetail", isDefault ? "1" : "0");

		String costStruCfgValueMd5 = SWCStringUtils.getMD5str(costStruCfgValue);
		// A constant already saved for this cost structure supplies both ids at once.
		Long costSetupConstId = costSetupConstMap.get(costStruCfgValue);
		if (costSetupConstId != null) {
			costSetupEntryObj.set("aotucostsetupconst", costSetupConstId);
			costSetupEntryObj.set("defcostsetupconst", costSetupConstId);
		} else {
			// 查找缓存中是否已经存在对应的成本方案常量
			Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
			Map<String, Object> costSetupConstInfoCache = costSetupConstMapFromCache.get(costStruCfgValue);

			// Not yet cached: a new constant without an id is cached, and this entry keeps id 0
			// until setCostSetupConstId fills it at save time.
			if (costSetupConstInfoCache == null) {
				long startTime = System.currentTimeMillis();
				Map<String, Object> costSetupConstInfo = Maps.newHashMapWithExpectedSize(16);
				Long costStruId = setUpCommonInfo.getCostStruId();
				costSetupConstInfo.put("coststru", costStruId);
				costSetupConstInfo.put("segmentval", costStruCfgValue);
				costSetupConstInfo.put("segmentvalmd5", costStruCfgValueMd5);
				for (Map.Entry<String, Object> costSetInfoEntry : costSetInfo.entrySet()) {
					String propName = costSetInfoEntry.getKey();
					if (propName.startsWith("segment")) {
						String segStoreValue = (String) costSetInfoEntry.getValue();
						// Only the text before the first "||" is kept, so "X||Y" is stored as "X".
						if (segStoreValue != null && segStoreValue.contains("||")) {
							segStoreValue = segStoreValue.substring(0, segStoreValue.indexOf("||"));
						}
						costSetupConstInfo.put(propName, segStoreValue);
					}
				}
				long endTime = System.currentTimeMillis();
				// Another batch may have cached the same value first; putIfAbsent keeps that one.
				// The key is recorded either way so a failed save can remove it.
				addCostConstMap2Cache(costStruCfgValue, costSetupConstInfo);
				newCostSetupKeyList.add(costStruCfgValue);
				LOGGER.info("no const info in cache,put new const in cache success,total time:{} ms", endTime - startTime);
			} else {
				// A cached constant without an id leaves this entry at 0 for setCostSetupConstId.
				// One with an id is copied into costSetupConstMap, so later entries of this batch
				// skip the cache.
				Long constId = (Long) costSetupConstInfoCache.get("id");
				if (constId != null) {
					costSetupEntryObj.set("aotucostsetupconst", constId);
					costSetupEntryObj.set("defcostsetupconst", constId);
					costSetupConstMap.put(costStruCfgValue, constId);
				}
			}
		}
		return costSetupEntryObj;
	}

	/**
	 * The current user is read from this thread's RequestContext; both audit time fields get the
	 * time of creation.
	 */
	private DynamicObject createObjAndSetDefaultVal(String entityName) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
		DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifytime", new Date());
		long userId = RequestContext.get().getCurrUserId();
		dynamicObject.set("creator", userId);
		dynamicObject.set("modifier", userId);
		return dynamicObject;
	}

	private void setSalaryFileRelatedInfo(DynamicObject[] salaryFileArr) {
		// Keys are file ids as text. Zero ids are left out, so lookups for a file with no
		// department, position or employee return null.
		int len = salaryFileArr.length;
		// <salaryfile:deptId>
		this.salaryFileDeptMap = new HashMap<>(len);
		// <salaryfile:posId>
		this.salaryFilePosMap = new HashMap<>(len);
		// <salaryfile:empId>
		this.salaryFileEmpMap = new HashMap<>(len);

		for (DynamicObject salaryFileObj : salaryFileArr) {
			long deptId = salaryFileObj.getLong("empposinfo.adminorg.id");
			long posId = salaryFileObj.getLong("empposinfo.position.id");
			long empId = salaryFileObj.getLong("employee.id");
			String salaryFileId = salaryFileObj.getString("id");
			if (deptId != 0L) {
				salaryFileDeptMap.put(salaryFileId, deptId);
			}
			if (posId != 0L) {
				salaryFilePosMap.put(salaryFileId, posId);
			}
			if (empId != 0) {
				salaryFileEmpMap.put(salaryFileId, empId);
			}
		}
	}

	/**
	 * setCostCfgInfoMap must have run, since the file-level map is read here; basic configurations
	 * come from setUpCommonInfo.
	 */
	private void setCostCfgEntryIdRefCostSegStoreIdMap() {
		putCostCfgEntryIdRefCostSegStoreIdMap(costSalaryFileCfgInfoMap);
		Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = setUpCommonInfo.getCostBasicCfgInfoMap();
		putCostCfgEntryIdRefCostSegStoreIdMap(costBasicCfgInfoMap);
	}

	private void putCostCfgEntryIdRefCostSegStoreIdMap(Map<Long, Map<String, CostCfg>> costCfgInfoMap) {
		for (Map.Entry<Long, Map<String, CostCfg>> entry : costCfgInfoMap.entrySet()) {
			// <sourceId:costCfg>
			Map<String, CostCfg> value = entry.getValue();
			// Configuration types with no sources add nothing.
			if (value.isEmpty()) {
				continue;
			}
			initCostSegStoreIdMap(value);
		}
	}

	private void initCostSegStoreIdMap(Map<String, CostCfg> value) {
		for (Map.Entry<String, CostCfg> costEntry : value.entrySet()) {
			CostCfg costCfg = costEntry.getValue();
			List<CostCfgEntry> costCfgEntryEntity = costCfg.getCostCfgEntryList();
			for (CostCfgEntry costCfgDetail : costCfgEntryEntity) {
				// Entry id maps to cost field id; a repeated entry id keeps the last value.
				costCfgEntryIdRefCostSegStoreIdMap.put(costCfgDetail.getEntryId(), costCfgDetail.getCostSegstore());
			}
		}
	}

	/**
	 * 生成策略: 重算删除核算任务下这些薪资核算档案的成本方案,增量则只删除未在已生成列表中的成本方案
	 */
	private void deleteSetUpByGenerateStrategy(String generateStrategy, Map<String, Long> queryDefinedCostSetUpMap,
			SWCDataServiceHelper serviceHelper) {
        Long calTaskId = this.setUpCommonInfo.getCalTaskId();
		// Example: with strategy "2" and kept results {101, 102}, every other result of the task
		// for these files is deleted.
		if("1".equals(generateStrategy)) {
	        serviceHelper.deleteByFilter(new QFilter[] {
	        		new QFilter("caltask.id","=",calTaskId),
	        		new QFilter("salaryfile.id", "in", this.salaryFileIdList)
	        });
		}else if("2".equals(generateStrategy)){
			serviceHelper.deleteByFilter(new QFilter[] {new QFilter("id", "not in", queryDefinedCostSetUpMap.values()),
					new QFilter("caltask.id","=",calTaskId),
	        		new QFilter("salaryfile.id","in",this.salaryFileIdList)
	        });
		}
	}

	private void setCostCfgInfoMap() {
		Long costAdapterId = setUpCommonInfo.getCostAdapterId();
		Date calTaskEndDate = setUpCommonInfo.getCalTaskEndDate();
		// File and file-item configurations of the cost adapter that apply at the task end date,
		// restricted to this batch's files.
		this.costSalaryFileCfgInfoMap = GenerateCostSetUpHelper.querySalaryfileCostCfgMap(costAdapterId,
				calTaskEndDate, this.salaryFileIdList);
	}

	private void setCostSegStoreIdRefObjMap() {
		// One query loads the cost field objects for every entry collected from the file-level and
		// basic configurations.
		this.costSegStoreIdRefObjMap = GenerateCostSetUpHelper
				.queryCostSegstoreIdRefObjeMap(costCfgEntryIdRefCostSegStoreIdMap.values());
	}

	private void setDefaultCostCfgMap() {
		this.deptDefaultCostCfgMap = getDefaultCostCfgMap();
	}

	private void setCostSetupConstMap() {
		// Constants already saved for the cost structure, keyed by their value text.
		this.costSetupConstMap = GenerateCostSetUpHelper.queryCostSetupConstMap(setUpCommonInfo.getCostStruId());
	}

	private Map<String, Map<String, Object>> getCostSetupConstMapFromCache() {
		// The cache key is the cost structure id as text. When nothing is cached, a fresh empty
		// map is returned but not stored; changes reach other batches only after a put.
		Long costStruId = setUpCommonInfo.getCostStruId();
		ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
		Map<String, Map<String, Object>> costSetupConstCacheMap = (Map<String, Map<String, Object>>) appCache
				.get(costStruId.toString(), Map.class);
		if (costSetupConstCacheMap == null) {
			costSetupConstCacheMap = Maps.newHashMapWithExpectedSize(16);
		}
		return costSetupConstCacheMap;
	}

	private void addCostConstMap2Cache(String costStruCfgValue, Map<String, Object> costSetupConstInfo) {
		Long costStruId = setUpCommonInfo.getCostStruId();
		ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
		String costStruStr = costStruId.toString();
		// Read, add, put back: the whole map for the cost structure is replaced on each addition,
		// under the lock of the cost structure, and a value that another batch added first is kept.
		try (DLock lock = lockNewConstCache()) {
			Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
			// An earlier entry for the same value, with or without an id, is kept.
			costSetupConstMapFromCache.putIfAbsent(costStruCfgValue, costSetupConstInfo);
			appCache.put(costStruStr, costSetupConstMapFromCache);
		}
	}

	/**
	 * Batches of one cost structure run at the same time and share its cached new constants, so
	 * each read and write back of that cache holds this lock.
	 */
	private DLock lockNewConstCache() {
		DLock lock = DLock.create("generateCostSetUp_newConst_" + setUpCommonInfo.getCostStruId());
		// Waits up to NEW_CONST_LOCK_WAIT. On timeout the lock object is closed and a KDException
		// is thrown; callers hold the lock in try-with-resources so it is released on every path.
		if (!lock.tryLock(NEW_CONST_LOCK_WAIT)) {
			lock.close();
			throw new KDException(null, BosErrorCode.systemError, "generateCostSetUp newConst tryLock fail");
		}
		return lock;
	}

	private void clearCurrentCostSetupConstData() {
		// The map is read again under the lock, and only keys this instance recorded are removed,
		// so entries added by other batches stay.
		try (DLock lock = lockNewConstCache()) {
			Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
			// With nothing recorded, it returns without writing the cache; the lock is still
			// released by the try.
			if (this.newCostSetupKeyList == null || this.newCostSetupKeyList.isEmpty()) {
				return;
			}
			this.newCostSetupKeyList.forEach(newCostSetupKey -> {
				costSetupConstMapFromCache.remove(newCostSetupKey);
			});

			ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
			Long costStruId = setUpCommonInfo.getCostStruId();
			appCache.put(costStruId.toString(), costSetupConstMapFromCache);
		}
	}
}
