/*
 * Supports a cost allocation run for one payroll calculation task. It queries the task's
 * calculation persons, salary files, calculation tables and cost setup results, and packs their
 * ids and settings into maps keyed by fixed string names. It builds unsaved allocation detail
 * objects from a calculation person plus the task, and saves or updates the allocation task and
 * the cost record. Progress for a task is read and written in the "pcs" app cache under a key
 * built from the task id. Per-batch success and fail counts and error messages are kept in the
 * "SWC_PAYROLL_TASK" cache under keys built from the batch and task ids. The class holds no
 * instance state, and each method creates its own data service helper for the entity it touches.
 */
package kd.swc.hscs.business.costallot.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.enums.CostAllotFeedbackEnum;

/**
 * @description 薪酬及成本核算 ： 分配数据生成类/构建成本分配
 */
public class CostCreateAllotDetailHelper {
    /**
     * Only validateAmt writes to this logger, when it is given a null amount.
     */
    private static final Log LOGGER = LogFactory.getLog(CostCreateAllotDetailHelper.class);
    /**
     * 最大长度 整数部分最大长度13
     */
    private static final int MAX_LEN = 13;

    /**
     * 构建数据阶段设置缓存信息
     *
     * @param calTaskId
     * @param batchTotal
     * @param currentSalaryfileIdSize
     * @param  result
     */
    public static void setProgressInfo(Long calTaskId, int batchTotal, int currentSalaryfileIdSize, int result) {
        // If nothing is cached for this task yet, a new progress object is used, so the totals
        // start from that object's defaults.
        CostAllocationProgressInfo costAllocationProgressInfo = getProgressInfoFromCache(calTaskId);
        int total = costAllocationProgressInfo.getTotal();
        int finishCache = costAllocationProgressInfo.getFinish();
        int totalFinish = finishCache + currentSalaryfileIdSize;
        int failCount = costAllocationProgressInfo.getFail();
        // Rows of the batch that produced no output count as failures: with batchTotal 10 and
        // currentSalaryfileIdSize 8, batchFailCount is 2.
        int batchFailCount = batchTotal - currentSalaryfileIdSize;
        failCount += batchFailCount;
        costAllocationProgressInfo.setFinish(result == 0 ? totalFinish : finishCache);
        // When result is nonzero, the produced rows are added to fail instead of finish. With cached
        // finish 40 and fail 0, the batch above gives finish 48 and fail 2 when result is 0, but
        // finish 40 and fail 10 otherwise.
        costAllocationProgressInfo.setFail(result == 0 ? failCount : failCount + currentSalaryfileIdSize);
        int realTotalFinish = costAllocationProgressInfo.getFinish() + costAllocationProgressInfo.getFail();
        // Status becomes 2 only when finish plus fail equals the cached total exactly; any other
        // sum, including one above total, leaves status 1.
        costAllocationProgressInfo.setStatus(realTotalFinish == total ? 2 : 1);
        // The key format must match the one in getProgressInfoFromCache, or the next read would
        // not find these totals.
        String key = String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId);

        // The whole object is written back, so the next call reads finish and fail as updated
        // here.
        SWCAppCache.get("pcs").put(key, costAllocationProgressInfo);
    }

    /**
     * 从缓存中获取进度条对象
     *
     * @param calTaskId
     * @return
     */
    public static CostAllocationProgressInfo getProgressInfoFromCache(Long calTaskId) {
        // Same key format that setProgressInfo writes under.
        String key = String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId);
        CostAllocationProgressInfo costAllocationProgressInfo = SWCAppCache.get("pcs")
                .get(key, CostAllocationProgressInfo.class);
        if (costAllocationProgressInfo == null) {
            costAllocationProgressInfo = new CostAllocationProgressInfo();
        }
        return costAllocationProgressInfo;
    }

    /**
     * 更新日志结果
     *
     * @param batchId   批次ID
     * @param totalNum  该批次总数
     * @param successNum 操作成功数
     * @param errorInfos 错误信息
     */
    public static void updateProcess(String batchId, Long calTaskId, int totalNum, int successNum,
                                     HashSet<String> errorInfos) {
        // Counts and error messages accumulate across calls for the same batch and task pair,
        // under the keys "process"+batchId+calTaskId and batchId_calTaskId+"opfail".
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashMap<String, Integer> process = appCache.get("process" + batchId + calTaskId,
                HashMap.class);
        HashSet<String> errorInfoSet = appCache.get(batchId + '_' + calTaskId
                + "opfail", HashSet.class);
        if (process == null) {
            // On the first call, 7 successes out of 10 store successCount 7 and failCount 3. A
            // second call with 5 out of 5 then makes them 12 and 3.
            process = new HashMap<>(2);
            process.put("successCount", successNum);
            process.put("failCount", totalNum - successNum);
        } else {
            process.put("successCount",
                    process.get("successCount") + successNum);
            process.put("failCount",
                    process.get("failCount") + totalNum - successNum);
        }
        if (errorInfoSet == null) {
            errorInfoSet = new HashSet<>(16);
        }
        // errorInfos must not be null, since addAll throws NullPointerException on a null
        // collection; an empty set adds nothing.
        errorInfoSet.addAll(errorInfos);
        // Both entries are written back on every call, even when errorInfos is empty.
        appCache.put("process" + batchId + calTaskId, process);
        appCache.put(batchId + '_' + calTaskId + "opfail", errorInfoSet);
    }


    /**
     * 将数据重置为初始状态：删除该caltaskid的分配任务与分配明细
     *
     * @param calTaskId
     */
    public static void dealTermination(Long calTaskId) {
        // Task rows go first, then the detail rows, both matched on caltask.id; no rollback is
        // shown if the second delete fails.
        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
        allotTaskHelper.deleteByFilter(new QFilter[]{
                new QFilter("caltask.id", "=", calTaskId)});
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
        serviceHelper.deleteByFilter(new QFilter[]{
                new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 更新核算时的状态
     *
     * @param recordId
     * @param costTaskStatus
     * @param failCount
     */
    public static void updateCostAllocationRecordInfo(Long recordId, String costTaskStatus, int failCount) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costrecord");

        // Looked up by primary key; when no record exists the method returns without saving
        // anything.
        DynamicObject costRecordObj = serviceHelper
                .queryOne("costtaskstatus,downloadurl,createtime,finishtime,usetime,failcount,modifier", recordId);
        if (costRecordObj == null) {
            return;
        }
        // finishtime is stamped on every call, whatever status is passed in.
        Date currentTime = new Date();
        costRecordObj.set("costtaskstatus", costTaskStatus);
        costRecordObj.set("finishtime", currentTime);
        long userId = RequestContext.get().getCurrUserId();
        costRecordObj.set("modifier", userId);
        costRecordObj.set("failcount", failCount);
        serviceHelper.saveOne(costRecordObj);

    }

    /**
     * 根据calTaskId 查询计算表ids
     *
     * @param calTaskId
     * @param salaryFileList  分区时需要的薪酬档案 为空的时候不按薪酬档案过滤
     * @return
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileList,
                                                               String strategy) {
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        // A null or empty list adds no salary-file condition, so every calculation person of the
        // task matches.
        if (!CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }
        //策略为3时，过滤分配状态为B的记录
        if (SWCStringUtils.equals("3", strategy)) {
            // Any other strategy value keeps rows whose status is B as well.
            calPersonFilter.and(new QFilter("allotstatus", "!=",
                    "B"));
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // The rule is built for the current user against the salaryfile property of the allocation
        // detail entity; a null result leaves the filter without a permission condition.
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                "pcs_allotdetail", "salaryfile", "47150e89000000ac");
        // 增加薪资档案数据权限过滤
        if (salaryFileFilter != null) {
            calPersonFilter.and(salaryFileFilter);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only ids are loaded; queryCalPersonIdsByCalPersonIds can fetch other fields for them.
        return calPersonHelper.query("id", new QFilter[]{calPersonFilter});
    }

    /**
     * 根据calPersonId 查询计算表
     *
     * @param calPersonIds
     * @return
     */
    public static DynamicObject[] queryCalPersonIdsByCalPersonIds(String selectProperties, List<Long> calPersonIds) {
        // The list goes into the in filter without an empty check.
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query(selectProperties, new QFilter[]{calPersonFilter});
    }

    /**
     * 打包相关calId，方便后续查询
     *
     * @param calPersonArr
     * @return
     */
    public static Map<String, List<Long>> packgeCalInfo(DynamicObject[] calPersonArr) {
        // Three of the lists get one entry per person in input order, so index i means the same
        // person in salaryfileIdList, feedBackCalIdList and calTableIdList. calPersonIdList holds
        // only status A rows and does not line up with them.
        int len = calPersonArr.length;
        List<Long> salaryfileIdList = new ArrayList<>(len);
        List<Long> calPersonIdList = new ArrayList<>(len);
        List<Long> feedBackCalIdList = new ArrayList<>(len);
        List<Long> calTableIdList = new ArrayList<>(len);
        for (DynamicObject calPerson : calPersonArr) {
            salaryfileIdList.add(calPerson.getLong("salaryfile.id"));
            feedBackCalIdList.add(calPerson.getLong("id"));
            calTableIdList.add(calPerson.getLong("calresultid"));
            String allotstatus = calPerson.getString("allotstatus");
            // Written as a constant-first compare, so a null status is simply left out rather than
            // throwing.
            if ("A".equals(allotstatus)) {
                calPersonIdList.add(calPerson.getLong("id"));
            }
        }
        // 汇总各个id集合，方便后续参数传递
        Map<String, List<Long>> calPkIdInfoMap = new HashMap<>(16);
        calPkIdInfoMap.put("salaryfileIdList", salaryfileIdList);
        calPkIdInfoMap.put("calPersonIdList", calPersonIdList);
        calPkIdInfoMap.put("feedBackCalIdList", feedBackCalIdList);
        calPkIdInfoMap.put("calTableIdList", calTableIdList);
        return calPkIdInfoMap;
    }

    /**
     * 根据薪资核算任务id，查询核算周期等信息
     *
     * @param calTaskId
     * @return
     */
    public static DynamicObject queryCalTaskById(Long calTaskId) {
        QFilter calTaskIdFilter = new QFilter("id", "=", calTaskId);
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProp = "payrollgroupv,exratedate,startdate,enddate,paydate,payrolldate";
        // Selects the payroll group version, period dates, pay date and exchange-rate date for one
        // task.
        DynamicObject calTask = calTaskHelper.queryOne(selectProp, new QFilter[]{calTaskIdFilter});
        return calTask;
    }

    /**
     * 根据薪资档案id，查询薪资档案中间表
     *
     * @param salaryfileIdList
     * @return
     */
    public static DynamicObject[] querySalaryfileArrByIds(List<Long> salaryfileIdList) {
        QFilter qFilter = new QFilter("id", "in", salaryfileIdList);
        SWCDataServiceHelper salaryfileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProp = "empposinfo";
        // Only empposinfo is selected; getSalaryfileIdRefOBjMap still reads id from each result to
        // key its map.
        return salaryfileHelper.query(selectProp, new QFilter[]{qFilter});
    }

    /**
     * 以薪资档案id作为key，id所对应的薪资档案作为value
     *
     * @param salaryfileIdList
     * @return
     */
    public static Map<Long, DynamicObject> getSalaryfileIdRefOBjMap(List<Long> salaryfileIdList) {
        DynamicObject[] salaryfileArr = querySalaryfileArrByIds(salaryfileIdList);
        // An id query returns each salary file once, so no entry is overwritten.
        Map<Long, DynamicObject> salaryfileIdRefOBjMap = new HashMap<>(salaryfileArr.length);
        for (DynamicObject salaryfile : salaryfileArr) {
            salaryfileIdRefOBjMap.put(salaryfile.getLong("id"), salaryfile);
        }
        return salaryfileIdRefOBjMap;
    }

    public static DynamicObject[] queryCalTableArrByIds(String selectProperties, List<Long> calTableIdList) {
        QFilter calPersonFilter = new QFilter("id", "in", calTableIdList);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties, new QFilter[]{calPersonFilter});
        return calPersonArr;
    }

    /**
     * 以计算表id作为key，id所对应的计算表作为value
     *
     * @param calTableIdList
     * @return
     */
    public static Map<Long, DynamicObject> getCalTableIdRefCalTableObjMap(List<Long> calTableIdList) {
        // The entry collection and its proration index are loaded with the table header fields.
        String selectProperties = "calamountvalue,salaryitem,hsas_caltableentry,hsas_caltableentry.slprorationindex";
        DynamicObject[] calTableArr = queryCalTableArrByIds(selectProperties, calTableIdList);
        //以calTable的ID作为KEY,DymicObject作为Value
        return Arrays.stream(calTableArr).collect(Collectors.toMap(key -> key.getLong("id"),
                value -> value));
    }


    /**
     * 保存成本记录信息
     *
     * @param costFileNumber 成本分配行数
     * @return Long
     */
    public static long saveCostRecordInfo(int costFileNumber, String calTaskId, String recordtype) {
        // 保存记录信息
        DynamicObject costAllocationRecordDy = saveCostAllocationRecordInfo(costFileNumber, calTaskId, recordtype);
        // The record has already been saved once inside saveCostAllocationRecordInfo, which gives
        // it an id and a record number before they are read here.
        long costAllocationRecordId = costAllocationRecordDy.getLong("id");
        String fileName = costAllocationRecordDy.getString("recordnumber");
        String fileNameKey = String.format(Locale.ROOT, "cache_costallocationrecord_id_key_%s",
                costAllocationRecordId);
        IAppCache appCache = AppCache.get("pcs");
        // Caches the file name by record id, so it can be found without querying pcs_costrecord.
        appCache.put(fileNameKey, fileName);
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        costAllocationRecordDy.set("filename", fileName);
        // Second save of the same record, this time to persist filename, which equals the record
        // number.
        costRecordHelper.saveOne(costAllocationRecordDy);
        return costAllocationRecordDy.getLong("id");
    }

    /**
     * 根据核算任务ID查询成本适配
     *
     * @param calTaskId
     * @return
     */
    public static DynamicObject queryCostAdapterIdByCalTaskId(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = serviceHelper.queryOne("payrollgroupv", calTaskId);
        // The task must exist, since a null calTaskObj would throw here.
        Long payrollGroupVid = calTaskObj.getLong("payrollgroupv.id");
        serviceHelper.setEntityName("pcs_costadaptionmap");
        // Among mappings with status C for this payroll group version, queryOne with "modifytime
        // desc" returns the most recently modified one.
        DynamicObject dynamicObject = serviceHelper.queryOne("costadaption",
                new QFilter[]{new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                        new QFilter("source", "=", payrollGroupVid),
                        new QFilter("status", "=", "C")}, "modifytime desc");
        // Returns null when no mapping matches; getCostSetUpPartitionFilter then adds no org
        // condition.
        return dynamicObject == null ? null : dynamicObject.getDynamicObject("costadaption");
    }

    /**
     * 保存成本分配记录信息
     *
     * @param costFileNum costFileNum
     * @param calTaskId   calTaskId
     * @param recordtype  recordtype
     * @return costAllocationRecordDy
     */
    private static DynamicObject saveCostAllocationRecordInfo(int costFileNum, String calTaskId, String recordtype) {
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costAllocationRecordDy = costRecordHelper.generateEmptyDynamicObject();
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // calTaskId arrives as text, so a non-numeric value makes Long.parseLong throw
        // NumberFormatException before anything is saved.
        QFilter filter = new QFilter("id", "=", Long.parseLong(calTaskId));
        DynamicObject calTaskDy = calTaskHelper.queryOne("id,number,period.number,periodtype.number,",
                new QFilter[]{filter});
        String calTaskNumber = calTaskDy.getString("number");
        String periodNumber = calTaskDy.getString("period.number");
        String periodTypeNumber = calTaskDy.getString("periodtype.number");
        // When the period is missing, the field gets an empty string rather than null; otherwise
        // it gets the type number, a dash and the period number.
        if (periodNumber == null) {
            costAllocationRecordDy.set("calperiodnumber", "");

        } else {
            String calPeriodAndTypeNumber = periodTypeNumber + '-' + periodNumber;
            costAllocationRecordDy.set("calperiodnumber", calPeriodAndTypeNumber);
        }
        // 核算任务
        costAllocationRecordDy.set("caltask", calTaskId);
        // 核算编码
        String recordNumber = getRecordNumber();
        // The stored number is the task number, a dash, then the code-rule number from
        // getRecordNumber.
        costAllocationRecordDy.set("recordnumber", calTaskNumber + '-' + recordNumber);
        // 核算状态
        costAllocationRecordDy.set("costtaskstatus", "2");
        costAllocationRecordDy.set("createtime", new Date());
        // 获取当前操作的userId
        long userId = RequestContext.get().getCurrUserId();
        costAllocationRecordDy.set("creator", userId);
        costAllocationRecordDy.set("modifier", userId);
        costAllocationRecordDy.set("modifytime", new Date());
        costAllocationRecordDy.set("totalcount", costFileNum);
        // Starts at zero; updateCostAllocationRecordInfo later overwrites it with the real fail
        // count.
        costAllocationRecordDy.set("failcount", 0);
        costAllocationRecordDy.set("recordtype", recordtype);
        costRecordHelper.saveOne(costAllocationRecordDy);
        return costAllocationRecordDy;
    }

    /**
     * 生成记录编码
     *
     * @return String
     */
    private static String getRecordNumber() {
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costRecordDy = costRecordHelper.generateEmptyDynamicObject();
        // The code rule is evaluated against a blank record object, with null as the second
        // argument.
        return CodeRuleHelper.getNumber(costRecordDy, null);
    }

    /**
     * 1、封装成本分配设置规则 Map【薪资档案id rel 薪资项目】
     * 2、封装常量【常量id rel 常量值】
     * @param calTaskId
     * @param salaryfileList
     * @return
     */
    public static Map<String, Object> packegeSetupInfo(Long calTaskId, List<Long> salaryfileList) {
        // The result holds two maps. One is keyed by salary file id and then salary item id, both
        // as strings, and leads to the setup row. The other maps a constant id (long) to its
        // value.
        DynamicObject[] costSetupArr = queryCostSetUpArr(calTaskId, salaryfileList);
        Map<String, Object> setupInfoMap = new HashMap<>(2);
        // 以薪资项目Id与薪资档案id 分组
        Map<String, Map<String, DynamicObject>> costSetupMap = new HashMap<>(costSetupArr.length);
        Map<Long, String> costSetupConstIdRefCostSetupConstValMap = new HashMap<>(costSetupArr.length);
        for (DynamicObject costSetup : costSetupArr) {
            String salaryfileId = costSetup.getString("salaryfile.id");
            String salaryitemId = costSetup.getString("salaryitem.id");
            //对与特定的薪资档案构成一个map薪资档案Id=>薪资项目id+薪资项目分配设置
            Map<String, DynamicObject> salaryItemCostSetupMap = costSetupMap.get(salaryfileId);
            // The first setup for a salary file creates its inner map; the put that follows stores
            // the same pair again. A later setup with the same file and item replaces the earlier
            // one, so the last row wins.
            if (salaryItemCostSetupMap == null) {
                salaryItemCostSetupMap = new HashMap<>(11);
                //薪资项目id=>薪资项目分配设置
                salaryItemCostSetupMap.put(salaryitemId, costSetup);
                costSetupMap.put(salaryfileId, salaryItemCostSetupMap);
            }
            salaryItemCostSetupMap.put(salaryitemId, costSetup);
            // 记录常量id与常量值
            DynamicObjectCollection entryentity = costSetup.getDynamicObjectCollection("entryentity");
            // Constant values share one map across every salary file and setup, so a constant id
            // seen more than once keeps the last value read.
            for (DynamicObject costSetupEnt : entryentity) {
                long defCostSetupConstId = costSetupEnt.getLong("defcostsetupconst.id");
                String defcostsetupconstval = costSetupEnt.getString("defcostsetupconstval");
                costSetupConstIdRefCostSetupConstValMap.put(defCostSetupConstId, defcostsetupconstval);
            }
        }
        setupInfoMap.put("salaryfileIdRefsalaryItemMap", costSetupMap);
        setupInfoMap.put("costSetupConstIdRefCostSetupConstValMap", costSetupConstIdRefCostSetupConstValMap);
        return setupInfoMap;
    }

    /**
     * 查询成本设置方案
     *
     * @param calTaskId      薪资核算任务
     * @param salaryfileList 人员范围
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryfileList) {
        // Restricts setups to this task's partition and payroll date, and to the adapter's
        // creating org when one is mapped.
        QFilter costSetUpPartitionFilter = getCostSetUpPartitionFilter(calTaskId);
        // 薪资成本设置
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        // Unlike queryCalPersonIdsByCalPersonIds's caller-side checks in
        // queryCalPersonIdsByCalTaskId, the list is always applied here, so an empty list goes
        // straight into the in filter.
        costSetUpPartitionFilter.and(new QFilter("salaryfile.id", "in", salaryfileList));
        String properties = "caltask,salaryfile,salaryitem,costadapter,percentage,defcostsetupconst,defcostsetupconstval,maxmount,isrevealdetail,costitem";
        return costSetupRstHelper.query(properties, new QFilter[]{costSetUpPartitionFilter});
    }

    /**
     * 获取带分区条件的薪资项目成本设置查询条件
     *
     * @param calTaskId 薪资核算任务
     * @return QFilter
     */
    private static QFilter getCostSetUpPartitionFilter(Long calTaskId) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskDy = calTaskHelper.queryOne("payrollgroup.costadaption.id,payrolldate",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        // The task must exist, since a null calTaskDy would throw on this read; the payroll date
        // becomes the belongperiod value to match.
        Date payrollDate = calTaskDy.getDate("payrolldate");
        QFilter qFilter = new QFilter("belongperiod", "=", payrollDate);
        // caltaskId即为分区键
        qFilter.and(new QFilter("caltask.id", "=", calTaskId));
        // The org comes from the latest active mapping of the task's payroll group version, not
        // from the payrollgroup field selected above.
        DynamicObject costAdapterObj = queryCostAdapterIdByCalTaskId(calTaskId);
        if(costAdapterObj != null){
            long costAdapterId = costAdapterObj.getLong("id");
            SWCDataServiceHelper adaptionHelper = new SWCDataServiceHelper("lcs_costadaption");
            DynamicObject adaptionDy = adaptionHelper.queryOne("createorg.id",
                    new QFilter[]{new QFilter("id", "=", costAdapterId)});
            // The adaption row must exist here; a null adaptionDy would throw, whereas
            // getAdaptionOrgId returns 0 in that case.
            long createOrgId = adaptionDy.getLong("createorg.id");
            qFilter.and(new QFilter("hrorg.id", "=", createOrgId));
        }
        return qFilter;
    }

    /**
     * Only allotstatus is loaded, which is the one field updateCalPersonAllotStatus changes.
     */
    public static DynamicObject[] queryCalPersonArr(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
        return calPersonHelper.query("allotstatus", new QFilter[]{calPersonFilter});
    }

    public static void updateCalPersonAllotStatus(DynamicObject[] calPersonArr) {
        // Every row is marked B in memory first. After the update, queryCalPersonIdsByCalTaskId
        // with strategy "3" skips these persons.
        for (DynamicObject calPerson : calPersonArr) {
            calPerson.set("allotstatus", "B");
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // An empty array skips the update call.
        if (calPersonArr.length > 0) {
            calPersonHelper.update(calPersonArr);
        }
    }

    /**
     * 保存成本分配信息
     *
     * @param calTaskId     薪资核算任务
     * @param costAdapterId 核算规则
     * @return Long
     */
    public static Long saveCostAllocationInfo(Long calTaskId, Long costAdapterId) {
        // Keeps one allocation task per calculation task: an existing row is reused, and otherwise
        // a blank one is created.
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        String fields = "id,hrorg,costadapter,caltask,creator,modifier,createtime,modifytime,costtaskstatus";
        DynamicObject costAllocationDy = costAllocationHelper.queryOne(fields,
                new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        if (costAllocationDy == null) {
            costAllocationDy = costAllocationHelper.generateEmptyDynamicObject();
        }
        // Gives 0 when the adaption is not found, so hrorg is then set to 0.
        long adaptionOrgId = getAdaptionOrgId(costAdapterId);
        // 成本分配核算组织
        costAllocationDy.set("hrorg", adaptionOrgId);
        costAllocationDy.set("costadapter", costAdapterId);
        costAllocationDy.set("caltask", calTaskId);
        long userId = RequestContext.get().getCurrUserId();
        // On reuse, creator and createtime are overwritten as well, not only the modifier fields.
        costAllocationDy.set("creator", userId);
        costAllocationDy.set("modifier", userId);
        costAllocationDy.set("createtime", new Date());
        costAllocationDy.set("modifytime", new Date());
        costAllocationDy.set("costtaskstatus", "2");
        costAllocationHelper.saveOne(costAllocationDy);
        return costAllocationDy.getLong("id");
    }

    public static long getAdaptionOrgId(Long adaptionId) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter qFilter = new QFilter("id", "=", adaptionId);
        DynamicObject adaptionDy = costCfgHelper.queryOne("id,createorg", new QFilter[]{qFilter});
        // A missing adaption yields 0 instead of throwing.
        return adaptionDy == null ? 0L : adaptionDy.getLong("createorg.id");
    }

    /**
     * @param salaryItem  salaryItem
     * @param amtArr      amtArr
     * @description 金额大小过校验
     */
    public static String validateAmtArr(String salaryItem, BigDecimal... amtArr) {
        // An empty string means every amount passed. The first failing amount ends the loop, and
        // its message is formatted with the salary item name.
        String validateResult = "";
        // With no amounts passed, the loop does not run and the empty string is returned.
        for (int i = 0; i < amtArr.length; i++) {
            if (!validateAmt(amtArr[i])) {
                validateResult = String.format(Locale.ROOT,
                        CostAllotFeedbackEnum.AMT_FORMAT_ERROR.getDesc().getDescription(), salaryItem);
                break;
            }
        }
        return validateResult;
    }

    /**
     * @param amt amt
     * @description 金额大小过滤 整数部分不超过13位
     */
    private static boolean validateAmt(BigDecimal amt) {
        if (amt == null) {
            LOGGER.error("【金额大小校验】传入的金额为空");
            return false;
        }
        // ROUND_DOWN truncates toward zero, so 12.99 gives 12 and -12.99 gives -12. toPlainString
        // avoids exponent notation, so the length counts real digits.
        BigDecimal integerAmt = amt.setScale(0, BigDecimal.ROUND_DOWN);
        String integerAmtStr = integerAmt.toPlainString();
        if (integerAmtStr.length() > MAX_LEN) {
            return false;
        }
        return true;
    }

    /**
     * 创建成本分配明细
     *
     * @param calPerson            calPerson
     * @param calTask              calTask
     * @param salaryfile           salaryfile
     * @return DynamicObject
     */
    public static DynamicObject createCostAllotDynamicObj(DynamicObject calPerson, DynamicObject calTask, DynamicObject salaryfile) {
        // Builds the detail in memory only; nothing is saved by this method.
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        //产生一个空白的dynamicObjecct
        DynamicObject allotDetailObj = allotDetailHelper.generateEmptyDynamicObject();
        Long userId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        allotDetailObj.set("createtime", currentTime);
        allotDetailObj.set("creator", userId);
        allotDetailObj.set("modifier", userId);
        allotDetailObj.set("modifytime", currentTime);
        // On-hold status, org, admin org and salary file come from the calculation person; period
        // dates, currency and payroll group come from the task object.
        allotDetailObj.set("onholdstatus", calPerson.getString("onholdstatus"));
        allotDetailObj.set("exratedate", calTask.getDate("exratedate"));
        allotDetailObj.set("caltableid", calPerson.getLong("id"));
        allotDetailObj.set("calcur", calTask.getLong("payrollgroupv.currency.id"));
        allotDetailObj.set("salaryfile", calPerson.getDynamicObject("salaryfile"));
        // 核算组织
        allotDetailObj.set("org", calPerson.getDynamicObject("org"));
        // Every new detail starts enabled, with status A, bill status A and allotbill 0.
        allotDetailObj.set("enable", "1");
        allotDetailObj.set("status", "A");
        allotDetailObj.set("allotbillstatus", "A");
        allotDetailObj.set("allotbill", 0L);
        //行政组织
        allotDetailObj.set("adminorg", calPerson.getDynamicObject("adminorg"));
        // Company, department, person group and labour relation fields are stored as bare ids,
        // while salaryfile, org and adminorg are set as objects.
        allotDetailObj.set("company", calPerson.getLong("empposorgrelhrv.company.id"));
        allotDetailObj.set("department", calPerson.getLong("empposorgrelhrv.adminorg.id"));
        allotDetailObj.set("persongroup", calPerson.getLong("empgroup.id"));
        allotDetailObj.set("payrollgroup", calTask.getLong("payrollgroupv.id"));
        allotDetailObj.set("startdate", calTask.getDate("startdate"));
        allotDetailObj.set("enddate", calTask.getDate("enddate"));
        allotDetailObj.set("paydate", calTask.getDate("paydate"));
        allotDetailObj.set("laborreltype", calPerson.getLong("empentrelv.laborreltype.id"));
        allotDetailObj.set("laborrelstatus", calPerson.getLong("empentrelv.laborrelstatus.id"));
        return allotDetailObj;
    }

    /**
     * Looked up by primary key; a missing task leaves nothing changed. Creator and createtime are
     * not touched.
     */
    public static void updateCostAllotStatus(Long costAllotDyId, String status) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject costAllotObj = serviceHelper
                .queryOne("modifytime,costtaskstatus,modifier", costAllotDyId);
        if (costAllotObj == null) {
            return;
        }
        costAllotObj.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllotObj.set("modifier", userId);
        costAllotObj.set("costtaskstatus", status);
        serviceHelper.saveOne(costAllotObj);
    }


}
