/*
 * Builds cost-allocation detail records for one batch of payroll calculation persons of a
 * calculation task, and runs as a Runnable on a worker thread. run first checks a termination flag
 * in the pcs app cache. If the task is not terminated, generateCostAllot loads the persons, their
 * cost setups and their calculation results, and validates each person. dealCalPersonEntry then
 * splits every salary-item amount across cost setup rows into per-person allot details or feedback
 * rows. updateOrSaveAllot replaces old details and feedback in one new transaction, and a
 * lock-guarded progress update closes the allocation once all batches are counted. The instance
 * fields hold one batch's working state and are filled by these steps in order.
 */
package kd.swc.hscs.business.costallot.runnable;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.util.CostLogUtils;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.costallot.service.AllotExrateService;
import kd.swc.hscs.business.costallot.vo.AllotCostDealInfo;
import kd.swc.hscs.business.costallot.vo.AllotDetailEntryInfo;
import kd.swc.hscs.business.costallot.vo.CostAllotDetailInfo;
import kd.swc.hscs.common.enums.CostAllotFeedbackEnum;

/**
 * @description:生成分摊明细
 */
public class CostAllotDetailRunnable implements Runnable { // NOSONAR

    /**
     * Business log on the pcs_costlog channel. Each person's trace messages are written here
     * through CostLogUtils, keyed by recordId.
     */
    private final static HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog", CostAllotDetailRunnable.class);
    private static final Log LOGGER = LogFactory.getLog(CostAllotDetailRunnable.class);

    /**
     * Context captured by the caller. generateCostAllot binds it to the worker thread before the
     * per-person loop.
     */
    private RequestContext requestContext;
    private Long calTaskId;
    /**
     * Cost allot header whose status is set to "1" when the last batch of the task finishes.
     */
    private Long costAllotDyId;
    /**
     * Allocation record that ends with status "1" when no person failed, or "4" together with the
     * fail count, once all batches are done.
     */
    private Long recordId;
    /**
     * These four ids and amtPrecision are read from costAdapterObj at the start of
     * generateCostAllot. They are unset before that.
     */
    private Long costStruId;
    private Long costAdapterId;
    private Long adaptionOrgId;
    private Long costAdapterCurrencyId;
    /**
     * Expected count for the whole run. The HSAS progress path compares it with the cached success
     * plus fail counts to detect the final batch.
     */
    private int total;
    /**
     * Set in updateOrSaveAllot to the number of distinct salary files that got details, plus the
     * zero-amount persons. Reset to 0 when saving fails.
     */
    private int successCount;
    /**
     * Incremented once for each person rejected by the status check or for a missing cost setup,
     * and once for each amount format error. Set to the batch size when saving fails.
     */
    private int failedCount = 0;
    /**
     * Decimal places of the adapter's currency, used when rounding allot-currency amounts.
     */
    private int amtPrecision;
    /**
     * The value "2" makes saving delete this task's existing details for salaryFileList and keep
     * only the new details of those files.
     */
    private String strategy;
    /**
     * A non-blank value sends progress to the HSAS path, keyed by batch and task. A blank value
     * sends it to the PCS path, keyed by task only.
     */
    private String batchId;
    private List<String> failList;
    private List<String> successList;
    /**
     * Salary file ids, used only by the strategy "2" filtering in updateOrSaveAllot.
     */
    private List<Long> salaryFileList;
    /**
     * Calculation person ids of this batch. Its size is the batch count reported to progress, and
     * becomes failedCount on a save error.
     */
    private List<Long> batchList;
    /**
     * Persons marked "B" in memory by dealCalPersonEntry. updateOrSaveAllot only checks whether it
     * is empty.
     */
    private List<DynamicObject> updateCalPersonList;
    /**
     * Person ids that stored at least one share or hit a remainder row. A person is added once per
     * such row, so ids can repeat.
     */
    private List<Long> correctCalPersonIdList;
    /**
     * Persons whose proration-index-0 rows are all zero. They count as successes and get a status
     * update without any detail.
     */
    private List<Long> calAmountZeroPersonList;
    /**
     * Trace lines for one person. They are joined and written to the cost log after that person is
     * fully processed, then cleared.
     */
    private List<String> messageList;
    /**
     * Distinct feedback texts of this batch, passed to the HSAS progress update.
     */
    private HashSet<String> feedBackDetailSet;

    /**
     * Salary file objects by id, loaded for the batch and attached to each detail built by
     * saveAllotDetail.
     */
    private Map<Long, DynamicObject> salaryFileIdRefOBjMap;
    /**
     * Calculation task row queried in generateCostAllot. It supplies the calculation currency and
     * its precision, the exchange-rate date and table, and the payroll date.
     */
    private DynamicObject calTask;
    private DynamicObject costAdapterObj;
    /**
     * Detail records built by saveAllotDetail. They are saved in updateOrSaveAllot and the field
     * is set to null at the end of generateCostAllot.
     */
    private DynamicObjectCollection saveAllotDetailColl;
    /**
     * Feedback rows created during validation and allocation. They are saved in the same
     * transaction as the details.
     */
    private DynamicObjectCollection saveFeedbackDetailColl;
    /**
     * Summary of counts, lists and feedback texts, filled at the end of generateCostAllot and
     * returned from it.
     */
    private CostAllotDetailInfo costAllotDetailInfo;
    private AllotExrateService allotExrateService;

    /**
     * Stores the batch parameters and starts every working collection empty. The lists passed in
     * are kept as the same references, not copied.
     */
    public CostAllotDetailRunnable(RequestContext requestContext, Long calTaskId, Long costAllotDyId, Long recordId,
            String strategy, DynamicObject costAdapterObj, List<Long> batchList, int total,
            List<Long> salaryFileList, String batchId) {
        this.requestContext = requestContext;
        this.calTaskId = calTaskId;
        this.costAllotDyId = costAllotDyId;
        this.recordId = recordId;
        this.strategy = strategy;
        this.costAdapterObj = costAdapterObj;
        this.batchList = batchList;
        this.total = total;
        this.salaryFileList = salaryFileList;
        this.batchId = batchId;
        this.saveFeedbackDetailColl = new DynamicObjectCollection();
        this.saveAllotDetailColl = new DynamicObjectCollection();
        this.correctCalPersonIdList = new ArrayList<>(10);
        this.calAmountZeroPersonList = new ArrayList<>(10);
        this.updateCalPersonList = new ArrayList<>(10);
        this.failList = new ArrayList<>(10);
        this.successList = new ArrayList<>(10);
        this.messageList = new ArrayList<>(10);
        this.feedBackDetailSet = new HashSet<>(16);
        this.allotExrateService = new AllotExrateService();
        this.costAllotDetailInfo = new CostAllotDetailInfo();
    }

    /**
     * Runs one batch. If the task's termination flag is not "true", it generates details and
     * reports progress; otherwise it hands the task to dealTermination. Any exception is logged
     * and also clears the termination flag for the task.
     */
    @Override
    public void run() { // NOSONAR
        try {
            // The key is isdetailtermination_ followed by the task id, so one flag covers every
            // batch of the task. Any value other than the exact string "true" lets the batch run.
            String isDetailTermination = (String) AppCache.get("pcs").get(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId), String.class);
            LOGGER.info("updateAllotProcess one isDetailTermination:{}", isDetailTermination);
            if (!"true".equals(isDetailTermination)) {
                this.generateCostAllot();

                LOGGER.info("updateAllotProcess one batchId:{}", batchId);
                // A non-blank batchId selects the HSAS progress method with this batch's success
                // count and feedback texts. A blank batchId selects the PCS method.
                if (StringUtils.isNotBlank(batchId)) {
                    this.updateAllotProcessWithHsas(batchId, calTaskId, costAllotDyId, this.batchList.size(), this.successCount, this.feedBackDetailSet);
                } else {
                    this.updateAllotProcessWithPcs(calTaskId, costAllotDyId, this.batchList.size());
                }
            } else {
                LOGGER.info("isDetailTermination is true.");
                CostCreateAllotDetailHelper.dealTermination(calTaskId);
            }
        } catch (Exception e) {
            AppCache.get("pcs").remove(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId));
            LOGGER.error("execute CostAllotDetailRunnable fail:{}", e.getMessage());
        }
    }

    /**
     * Reports this batch's size and success count, with fail 0, to the cached task progress. It
     * then rereads the cache and, only when finished plus failed equals the cached total, closes
     * the allocation. Example: total 100, finish 97 and fail 3 give record status "4" with 3
     * failures; fail 0 would give "1". The work runs under a distributed lock keyed by task id.
     */
    private void updateAllotProcessWithPcs(Long calTaskId, Long costAllotDyId, int batchTotal) {
        String lockKey = "_updateAllotProcessWithPcs_" + calTaskId;
        DLock lock = DLock.create(lockKey);
        try {
            // If the lock is not obtained within the tryLock timeout, nothing is updated for this
            // batch and only an error is logged.
            if (lock.tryLock(10000L)) {
                LOGGER.info("updateAllotProcessWithPcs secord go to lock ");
                CostCreateAllotDetailHelper.setProgressInfo(calTaskId, batchTotal, this.successCount, 0);

                CostAllocationProgressInfo costAllocationProgressInfo = CostCreateAllotDetailHelper.getProgressInfoFromCache(calTaskId);
                // This local total comes from the progress cache and hides the total field.
                int total = costAllocationProgressInfo.getTotal();
                int finishCache = costAllocationProgressInfo.getFinish();
                int fail = costAllocationProgressInfo.getFail();
                int costFileNumber = finishCache + fail;
                LOGGER.info("updateAllotProcessWithPcs three totalSum :{}", costFileNumber);
                LOGGER.info(MessageFormat.format("GenerateCostAllotDetailRunnable updateAllotProcessWithPcs total:{0}, costFileNumber:{1}",
                        total, costFileNumber));
                // Only the batch that brings finished plus failed up to the total closes the
                // allocation. Earlier batches only record their progress.
                if (total == costFileNumber) {
                    LOGGER.info("updateAllotProcessWithPcs four updateCostAllotStatus ");
                    CostCreateAllotDetailHelper.updateCostAllotStatus(costAllotDyId, "1");
                    CostCreateAllotDetailHelper.updateCostAllocationRecordInfo(this.recordId, fail == 0 ? "1" : "4", fail);
                }
            } else {
                LOGGER.error("updateAllotProcessWithPcs tryLock fail,calTaskId{}", calTaskId);
            }
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Pushes this batch's result into the progress kept for batchId and task, then reads the
     * cached process map. When its success and fail counts add up to the expected total, it marks
     * the allocation done and sets the record to "1" or "4" with the fail count. The lock key
     * joins batchId and task id, so different batch ids use different locks.
     */
    public void updateAllotProcessWithHsas(String batchId, Long calTaskId, Long costAllotDyId, int totalNum, int successNum, HashSet<String> errorInfos) {
        String lockKey = "_updateAllotProcessWithHsas_" + batchId + calTaskId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(10000L)) {
                LOGGER.info("updateAllotProcessWithHsas secord go to lock ");
                CostCreateAllotDetailHelper.updateProcess(batchId, calTaskId, totalNum, successNum, errorInfos);
                // 进度缓存
                ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
                // Adding the two counts unboxes the Integer values, so both successCount and
                // failCount must be present in the cached map.
                HashMap<String, Integer> process = (HashMap) appCache.get("process" + batchId + calTaskId, HashMap.class);
                int totalSum = process.get("successCount") + process.get("failCount");
                LOGGER.info(MessageFormat.format("GenerateCostAllotDetailRunnable updateAllotProcessWithHsas three totalSum:{0}, total:{1}",
                        totalSum, total));
                // Compares with the total field set in the constructor, whereas the PCS path uses
                // the cached total.
                if (totalSum == this.total) {
                    LOGGER.info("updateAllotProcessWithHsas four updateCostAllotStatus ");
                    int failCount = process.get("failCount");
                    CostCreateAllotDetailHelper.updateCostAllotStatus(costAllotDyId, "1");
                    CostCreateAllotDetailHelper.updateCostAllocationRecordInfo(this.recordId, failCount == 0 ? "1" : "4", failCount);
                }
            } else {
                LOGGER.error("updateAllotProcessWithHsas tryLock fail,batchId{},calTaskId{}", batchId, calTaskId);
            }
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Processes the batch in memory, then writes everything through updateOrSaveAllot and fills
     * the summary. The adapter, task, persons, salary files, cost setups and calculation tables
     * are each loaded in bulk before the per-person loop, so the loop itself only does map
     * lookups.
     */
    private CostAllotDetailInfo generateCostAllot() { // NOSONAR
        // Adapter fields are read once here. Its currency id and precision feed every conversion
        // and rounding below.
        this.costAdapterId = costAdapterObj.getLong("id");
        this.adaptionOrgId = costAdapterObj.getLong("createorg.id");
        this.amtPrecision = costAdapterObj.getInt("currency.amtprecision");
        this.costAdapterCurrencyId = costAdapterObj.getLong("currency.id");
        this.costStruId = costAdapterObj.getLong("coststru.id");

        String threadName = Thread.currentThread().getName();
        LOGGER.info("generateCostAllot begin threadName :{}", threadName);
        int len = this.batchList.size();
        LOGGER.info("############start create costallot,current batch size is : {}", len);
        this.calTask = CostCreateAllotDetailHelper.queryCalTaskById(calTaskId);
        // 批量获取算薪核算人员信息
        String propertity = "id,salaryfile,allotstatus,onholdstatus,calstatus,calresultid,org,adminorg,empentrelv,empgroup,empposorgrelhrv";
        // Loads only the listed columns for the batch ids. Each person carries its salary file,
        // statuses and the calresultid that links it to its calculation table.
        DynamicObject[] calPersonArr = CostCreateAllotDetailHelper.queryCalPersonIdsByCalPersonIds(propertity, batchList);
        //声明为进行批量处理做准备
        Map<String, List<Long>> packageCalInfo = CostCreateAllotDetailHelper.packgeCalInfo(calPersonArr);
        List<Long> salaryFileIdList = packageCalInfo.get("salaryfileIdList");
        this.salaryFileIdRefOBjMap = CostCreateAllotDetailHelper.getSalaryfileIdRefOBjMap(salaryFileIdList);
        //核算对象id、核算维度id、核算结果，组装调用逻辑
        //批量获取成本设置信息
        Map<String, Object> setupInfoMap = CostCreateAllotDetailHelper.packegeSetupInfo(calTaskId, salaryFileIdList);
        Map<String, Map<String, DynamicObject>> salaryFileIdRefSalaryItemMap = (Map) setupInfoMap.get("salaryfileIdRefsalaryItemMap");
        Map<Long, String> costSetupConstIdRefCostSetupConstValMap = (Map) setupInfoMap.get("costSetupConstIdRefCostSetupConstValMap");
        List<Long> calTableIdList = packageCalInfo.get("calTableIdList");
        Map<Long, DynamicObject> calTableIdRefCalTableObjMap = CostCreateAllotDetailHelper.getCalTableIdRefCalTableObjMap(calTableIdList);
        // From here on, this thread uses the caller's request context for the per-person work and
        // for saving.
        RequestContext.copyAndSet(this.requestContext);
        //数据筛选，判定数据的合法性，处理不合法数据的错误反馈信息入库
        Map<String, String> calStateMap = new HashMap<>(16);
        // A person passes three gates: the status check, a cost setup with at least one entry row,
        // and a calculation table found by calresultid. Failing either of the first two adds a
        // feedback row and a failure; a missing table only skips the person.
        for (DynamicObject calPerson : calPersonArr) {
            //算薪核算人员状态校验通过
            if (this.validateCalStatus(calPerson, calStateMap)) {
                Long salaryFileId = calPerson.getLong("salaryfile.id");
                messageList.add(String.format(Locale.ROOT, "########salaryfile.id is : %s#############", salaryFileId));

                Map<String, DynamicObject> costSetup = this.getCostSetup(salaryFileIdRefSalaryItemMap, salaryFileId, calPerson);
                if (costSetup == null) {
                    continue;
                }
                long calTableId = calPerson.getLong("calresultid");
                messageList.add(String.format(Locale.ROOT, "########calresultid is : %s#############", calTableId));

                DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);
                if (calTable == null) {
                    continue;
                }
                // These rows carry the salary item, calamountvalue and slprorationindex used by
                // the allocation.
                DynamicObjectCollection calTableEntry = calTable.getDynamicObjectCollection("hsas_caltableentry");
                this.dealCalPersonEntry(costSetup, calTableEntry, calPerson, costSetupConstIdRefCostSetupConstValMap);
                // The trace is written only for persons that reach this point.
                String messageStr = StringUtils.join(messageList.toArray(), "\n");
                CostLogUtils.info(HR_LOG, this.recordId, messageStr);
                messageList.clear();
            }
        }
        // All database writes for the batch happen here, after every person has been processed in
        // memory.
        this.updateOrSaveAllot(this.failList, this.successList, len, packageCalInfo, this.strategy, this.salaryFileList);
        // Duplicate feedback texts collapse in the set, so the HSAS progress gets each distinct
        // message once.
        if (!saveFeedbackDetailColl.isEmpty()) {
            for (DynamicObject feedbackDetailDy : saveFeedbackDetailColl) {
                String feedBackDetail = feedbackDetailDy.getString("feedbackdetail");
                feedBackDetailSet.add(feedBackDetail);
            }
        }

        costAllotDetailInfo.setFailedCount(failedCount);
        costAllotDetailInfo.setSuccessCount(successCount);
        costAllotDetailInfo.setFeedBackDetailSet(feedBackDetailSet);
        costAllotDetailInfo.setFailList(failList);
        costAllotDetailInfo.setSuccessList(successList);
        // Drops the built detail records once they have been saved or rolled back.
        this.saveAllotDetailColl = null;
        calTableIdRefCalTableObjMap.clear();
        setupInfoMap.clear();
        return costAllotDetailInfo;
    }

    /**
     * Runs in a new transaction that is rolled back as a whole on any exception. It deletes old
     * feedback and old non-preset details for these persons, saves new details, updates statuses
     * and saves feedback. It then recomputes successCount and appends the successful ids to
     * successList.
     */
    public void updateOrSaveAllot(List<String> failList, List<String> successList, int len,
            Map<String, List<Long>> packgeCalInfo, String strategy, List<Long> salaryFileList) {
        TXHandle txHandle = TX.requiresNew();
        try {
            List<Long> feedBackCalIdList = packgeCalInfo.get("feedBackCalIdList");
            // Old feedback rows are matched on caltableid against the person ids that
            // packgeCalInfo selected for feedback cleanup.
            if (!feedBackCalIdList.isEmpty()) {
                QFilter feedBackCalIdListFilter = new QFilter("caltableid", "in", feedBackCalIdList);
                DeleteServiceHelper.delete("pcs_allotfeedback", new QFilter[] { feedBackCalIdListFilter });
            }
            List<Long> calPersonIdList = packgeCalInfo.get("calPersonIdList");
            // Rows with issyspreset true are kept; every other detail of these persons is
            // replaced.
            if (!calPersonIdList.isEmpty()) {
                QFilter calPersonIdFilter = new QFilter("caltableid", "in", calPersonIdList);
                //删除手工预置数据的分摊明细
                calPersonIdFilter.and(new QFilter("issyspreset", "=", false));
                DeleteServiceHelper.delete("pcs_allotdetail", new QFilter[] { calPersonIdFilter });
            }

            // With no new details, the strategy delete, the save and the recount are all skipped,
            // and successCount stays 0 here.
            if (!this.saveAllotDetailColl.isEmpty()) {
                SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");

                QFilter qFilter = new QFilter("caltask", "=", calTaskId);
                // Strategy "2" limits the result to salaryFileList: the task's existing details
                // for those files are deleted, and new details for other files are dropped before
                // saving.
                if (SWCStringUtils.equals("2", strategy)) {
                    qFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
                    allotDetailHelper.deleteByFilter(new QFilter[] { qFilter });
                    this.saveAllotDetailColl.removeIf(dynamicObject -> !salaryFileList.contains(dynamicObject.getLong("salaryfile.id")));
                }

                allotDetailHelper.save(this.saveAllotDetailColl);

                // Success is counted per distinct salary file, so several details for one file
                // count once. Example: three details for file 7 and one for file 9 give 2.
                List<String> collect = saveAllotDetailColl.stream().map(result -> result.getString("salaryfile.id")).distinct().collect(Collectors.toList());
                this.successCount = collect.size();
                LOGGER.info("saved allotDetail success! successCount size is : {}", successCount);
                //更新算薪核算人员的分摊状态
                if (!this.updateCalPersonList.isEmpty()) {
                    DynamicObject[] calPersonArr = CostCreateAllotDetailHelper.queryCalPersonArr(correctCalPersonIdList);
                    CostCreateAllotDetailHelper.updateCalPersonAllotStatus(calPersonArr);
                    LOGGER.info("update CalPerson AllotStatus success!");
                }
            }
            // Zero-amount persons get their status updated and count as successes even when no
            // detail was saved.
            if (!calAmountZeroPersonList.isEmpty()) {
                DynamicObject[] calAmountZeroPersonArr = CostCreateAllotDetailHelper.queryCalPersonArr(this.calAmountZeroPersonList);
                CostCreateAllotDetailHelper.updateCalPersonAllotStatus(calAmountZeroPersonArr);
                successCount = successCount + calAmountZeroPersonList.size();
                LOGGER.info("update calAmountZeroPersonArr AllotStatus success!");
            }
            if (!this.saveFeedbackDetailColl.isEmpty()) {
                SWCDataServiceHelper allotFeedbackHelper = new SWCDataServiceHelper("pcs_allotfeedback");
                allotFeedbackHelper.save(this.saveFeedbackDetailColl);
            }
            this.updateCalPersonList.clear();
            // successList gets one entry per id occurrence, so an id added several times to
            // correctCalPersonIdList appears several times.
            this.correctCalPersonIdList.forEach(param -> successList.add(String.valueOf(param)));
            this.calAmountZeroPersonList.forEach(param -> successList.add(String.valueOf(param)));
            LOGGER.info("saved allotDetail getCalPerson successList.size is : {}", successList.size());
            this.correctCalPersonIdList.clear();
        } catch (Exception e) {
            LOGGER.error("create allotDetail error:{}", e.getMessage());
            failList.add(ResManager.loadKDString("生成分摊明细出错：系统异常。", "CostAllotDetailRunnable_1", "swc-pcs-business", new Object[0]));
            // On failure the whole batch counts as failed. failedCount becomes the batch size and
            // successCount 0, overriding the counts gathered earlier, and failList gets one system
            // error text.
            this.failedCount = len;
            this.successCount = 0;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Turns the code#text from getValidateCalErrorInfo into a pass or a feedback row. Any code
     * other than NORMAL adds one feedback row, counts one failure and returns false.
     */
    private boolean validateCalStatus(DynamicObject calPerson, Map<String, String> calStateMap) {
        String descMsg = getValidateCalErrorInfo(calPerson, calStateMap);
        // The code is the part before the first #, and the message is the part after it.
        String errorCode = descMsg.split("#")[0];
        String errorMsg = descMsg.split("#")[1];
        if (!CostAllotFeedbackEnum.NORMAL.getCode().equals(errorCode)) {
            // Codes other than ALLOTCREATED and NOAUDIT keep NORMAL as the feedback type.
            CostAllotFeedbackEnum feedbackEnum = CostAllotFeedbackEnum.NORMAL;
            if (CostAllotFeedbackEnum.ALLOTCREATED.getCode().equals(errorCode)) {
                feedbackEnum = CostAllotFeedbackEnum.ALLOTCREATED;
            } else if (CostAllotFeedbackEnum.NOAUDIT.getCode().equals(errorCode)) {
                feedbackEnum = CostAllotFeedbackEnum.NOAUDIT;
            }
            saveFeedbackDetailColl.add(this.createAllotFeedback(calPerson, feedbackEnum, errorMsg));
            this.failedCount++;
            return false;
        }
        return true;
    }

    /**
     * Builds an unsaved feedback row tied to the person's id as caltableid, to its salary file and
     * to the task. A null desc falls back to the enum's own description.
     */
    private DynamicObject createAllotFeedback(DynamicObject calPerson, CostAllotFeedbackEnum allotFeedbackEnum,
            String desc) {
        SWCDataServiceHelper allotFeedbackHelper = new SWCDataServiceHelper("pcs_allotfeedback");
        DynamicObject allotFeedbackObj = allotFeedbackHelper.generateEmptyDynamicObject();
        allotFeedbackObj.set("caltableid", calPerson.getLong("id"));
        allotFeedbackObj.set("salaryfile", calPerson.getDynamicObject("salaryfile"));
        allotFeedbackObj.set("caltask", calTaskId);
        allotFeedbackObj.set("feedbacktime", new Date());
        allotFeedbackObj.set("feedbacktype", allotFeedbackEnum.getCode());
        allotFeedbackObj
                .set("feedbackdetail", desc == null ? allotFeedbackEnum.getDesc().getDescription() : desc);
        return allotFeedbackObj;
    }

    /**
     * Returns "code#text". Persons in UNCAL or PARTIAL_CALED state get NOAUDIT, with the state
     * description filled into the NOAUDIT message template. Other states get ALLOTCREATED when
     * allotstatus is "B", else NORMAL.
     */
    public String getValidateCalErrorInfo(DynamicObject calPerson, Map<String, String> calStateMap) {
        String descMsg;
        String format = "%s#%s";
        String calState = calPerson.getString("calstatus");
        if (!CalStateEnum.UNCAL.getCode().equals(calState) && !CalStateEnum.PARTIAL_CALED.getCode().equals(calState)) {
            String allotStatus = calPerson.getString("allotstatus");
            if ("B".equals(allotStatus)) {
                //人员已经进行了分摊，提示人员已经分摊请手工删除
                descMsg = String.format(Locale.ROOT, format, CostAllotFeedbackEnum.ALLOTCREATED.getCode(),
                        CostAllotFeedbackEnum.ALLOTCREATED.getDesc().getDescription());
            } else {
                descMsg = String.format(Locale.ROOT, format, CostAllotFeedbackEnum.NORMAL.getCode(),
                        CostAllotFeedbackEnum.NORMAL.getDesc().getDescription());

            }
        } else {
            // calStateMap is the per-batch cache created in generateCostAllot. A state whose
            // description is empty is looked up again each time.
            String calStateDesc = calStateMap.get(calState);
            if (SWCStringUtils.isEmpty(calStateDesc)) {
                calStateDesc = CalStateEnum.getDesc(calState);
                calStateMap.put(calState, calStateDesc);
            }
            descMsg = String.format(Locale.ROOT, format, CostAllotFeedbackEnum.NOAUDIT.getCode(),
                    String.format(Locale.ROOT, CostAllotFeedbackEnum.NOAUDIT.getDesc().getDescription(), calStateDesc));
        }
        return descMsg;
    }

    /**
     * Looks up the person's per-salary-item setups by salary file id string. If none exist, or no
     * setup has entry rows, it adds NOCOSTSETUP feedback, counts a failure and returns null so the
     * caller skips the person.
     */
    private Map<String, DynamicObject> getCostSetup(Map<String, Map<String, DynamicObject>> costSetupMap,
            Long salaryFileId, DynamicObject calPerson) {
        Map<String, DynamicObject> costSetUp = costSetupMap.get(salaryFileId.toString());
        //无成本设置
        if (costSetUp != null && !validateCostSetupIsAllNull(costSetUp.values())) {
            return costSetUp;
        } else {
            saveFeedbackDetailColl.add(this.createAllotFeedback(calPerson, CostAllotFeedbackEnum.NOCOSTSETUP,
                    CostAllotFeedbackEnum.NOCOSTSETUP.getDesc().getDescription()));
            this.failedCount++;
            return null;
        }
    }

    /**
     * 校验成本设置传入的list不存在有效的entry，即所有entry都为null。
     */
    private boolean validateCostSetupIsAllNull(Collection<DynamicObject> costSetups) {
        // An empty collection also returns true, so a salary file with an empty setup map is
        // treated as having no cost setup.
        for (DynamicObject costSetup : costSetups) {
            DynamicObjectCollection entryEntity = costSetup.getDynamicObjectCollection("entryentity");
            if (!entryEntity.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allocates each proration-index-0 row of the person's calculation table over the cost setup
     * rows of its salary item. Results collect in allotCostDealInfoMap, keyed by cost setup
     * constant id, and each holds entry infos keyed costItemId_salaryItemId. After all rows, they
     * are merged per cost item and become one detail per constant. The person is then marked "B"
     * in memory and queued in updateCalPersonList, even when every row was skipped.
     */
    private void dealCalPersonEntry(Map<String, DynamicObject> salaryFileSetupMap,
            DynamicObjectCollection calTableEntry, DynamicObject calPerson,
            Map<Long, String> costSetupConstIdRefCostSetupConstValMap) {
        long calPersonId = calPerson.getLong("id");
        // The calculation currency comes from the task's payroll group. Amounts are converted
        // between it and the adapter currency.
        Long calculateCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        Map<Long, AllotCostDealInfo> allotCostDealInfoMap = new HashMap<>(calTableEntry.size());
        int calAmountZeroNum = 0;
        // Reset to 0 for every row and changed nowhere else, so each addFeedBack call counts one
        // failure.
        int entryFailCount;
        for (int ii = 0; ii < calTableEntry.size(); ii++) {
            entryFailCount = 0;
            DynamicObject calTableEnt = calTableEntry.get(ii);
            //此处只获取原始数据的值进行分摊。对于异常数据的分摊可在分摊规则中过滤，暂不支持单独针对某一分摊规则行过滤。
            if (calTableEnt.getInt("slprorationindex") == 0) {
                // Running totals of this row's rounded shares, later subtracted from the full
                // amount to give the remainder row its value. assBigDecimalSum collects
                // calculation-currency amounts and calBigDecimalSum collects allot-currency
                // amounts.
                BigDecimal assBigDecimalSum = BigDecimal.ZERO;
                BigDecimal calBigDecimalSum = BigDecimal.ZERO;
                BigDecimal calAmount = calTableEnt.getBigDecimal("calamountvalue");
                // isNotRevealAmount keeps the original amount while calAmount shrinks as shares
                // are taken.
                BigDecimal isNotRevealAmount = calTableEnt.getBigDecimal("calamountvalue");
                if (calAmount.compareTo(BigDecimal.ZERO) == 0) {
                    messageList.add("calAmount is zero....");
                    calAmountZeroNum = calAmountZeroNum + 1;
                    // The counter only counts zero rows with proration index 0 and is compared
                    // with the number of such rows. The person goes on the
                    // zero-amount list only when those two numbers meet.
                    if (calAmountZeroNum == calTableEntry.stream().filter(ent -> ent.getInt("slprorationindex") == 0).count()) {
                        calAmountZeroPersonList.add(calPersonId);
                    }
                    continue;
                }
                long calEntrySalaryItemId = calTableEnt.getLong("salaryitem.id");
                String calEntrySalaryItemIdStr = String.valueOf(calEntrySalaryItemId);
                // Each skip here (no setup for the salary item, no cost item, or no setup rows)
                // adds only a trace line, with no feedback and no failure.
                DynamicObject salaryItemCostSetup = salaryFileSetupMap.get(calEntrySalaryItemIdStr);
                if (salaryItemCostSetup == null) {
                    String calEntrySalaryItemName = calTableEnt.getString("salaryitem.name");
                    messageList.add(String.format(Locale.ROOT, "salaryitem is %s, has no costsetup.", calEntrySalaryItemName));
                    continue;
                }
                Long costItemId = salaryItemCostSetup.getLong("costitem.id");
                if (costItemId == null || costItemId == 0L) {
                    messageList.add("salaryItemCostSetup has no costItem");
                    continue;
                }
                DynamicObjectCollection salaryItemCostSetupEntry = salaryItemCostSetup.getDynamicObjectCollection("entryentity");
                if (salaryItemCostSetupEntry.isEmpty()) {
                    continue;
                }
                // Holds the constant id of this row's remainder setup row. Empty means no
                // remainder handling for the row.
                Map<String, String> receralDetailInfoMap = new HashMap<>(16);
                boolean dealAllotResultFlag = false;
                boolean isRevealDetail = false;
                BigDecimal allotrateSum = BigDecimal.ZERO;
                for (int i = 0; i < salaryItemCostSetupEntry.size(); i++) {
                    DynamicObject salaryItemCostSetupEntObj = salaryItemCostSetupEntry.get(i);
                    isRevealDetail = false;
                    Long costSetupConstId = salaryItemCostSetupEntObj.getLong("defcostsetupconst.id");
                    String costSetupConstIdStr = String.valueOf(costSetupConstId);
                    String costSetupConstVal = salaryItemCostSetupEntObj.getString("defcostsetupconstval");
                    String costItemIdStr = costItemId.toString();
                    // Each cost setup constant gets its own accumulator, shared across all salary
                    // items of the person.
                    AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMap.get(costSetupConstId);
                    if (allotCostDealInfo == null) {
                        allotCostDealInfo = new AllotCostDealInfo();
                        allotCostDealInfoMap.put(costSetupConstId, allotCostDealInfo);
                    }
                    Map<String, Map<String, Object>> salaryitemInfoMap = allotCostDealInfo.getSalaryitemInfoMap();
                    Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
                    BigDecimal allotRate = salaryItemCostSetupEntObj.getBigDecimal("percentage");
                    allotrateSum = allotrateSum.add(allotRate);
                    // When a multi-row setup reaches exactly 100 percent on its last row, that row
                    // becomes the remainder row. For example, with rows 30 and 70, the 70 row gets
                    // whatever the 30 row leaves, rounding included, unless an earlier row is flagged.
                    if (BigDecimal.valueOf(100).compareTo(allotrateSum) == 0 && salaryItemCostSetupEntry.size() > 1
                            && (i == salaryItemCostSetupEntry.size() - 1) && receralDetailInfoMap.isEmpty()) {
                        isRevealDetail = true;
                        messageList.add("pay attention to generatecostallotdetail isRevealDetail is true, because percentage is 100");
                    }

                    // The flag is worked out afresh for each row. A row marked as the remainder
                    // row is skipped here, and the last such row overwrites receralDetailInfoMap.
                    if (!isRevealDetail) {
                        isRevealDetail = salaryItemCostSetupEntObj.getBoolean("isrevealdetail");
                    }
                    if (isRevealDetail) {
                        receralDetailInfoMap.put("costSetupConstId", costSetupConstIdStr);
                        receralDetailInfoMap.put("ostSetupConstVal", costSetupConstVal);
                        correctCalPersonIdList.add(calPersonId);
                        continue;
                    }
                    // totalResidueAllotAmount is seeded with the amount still unallocated when
                    // this constant first meets this salary item. A zero seed skips the setup row.
                    Map<String, Object> salaryitemInfo = salaryitemInfoMap.get(calEntrySalaryItemIdStr);
                    if (salaryitemInfo == null) {
                        salaryitemInfo = new HashMap<>(16);
                        salaryitemInfo.put("totalResidueAllotAmount", calAmount);
                        salaryitemInfo.put("residueAmount", calAmount);
                        salaryitemInfoMap.put(calEntrySalaryItemIdStr, salaryitemInfo);
                    }
                    allotCostDealInfo.setSalaryitemInfoMap(salaryitemInfoMap);
                    BigDecimal totalResidueAllotAmount = (BigDecimal) salaryitemInfo.get("totalResidueAllotAmount");
                    if (totalResidueAllotAmount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Entry infos are keyed by cost item and salary item, so the same salary item
                    // under one constant accumulates into a single entry.
                    AllotDetailEntryInfo allotDetailEntryInfo = costSetupAllotInfoMap
                            .get(costItemIdStr + '_' + calEntrySalaryItemIdStr);
                    if (allotDetailEntryInfo == null) {
                        allotDetailEntryInfo = initAllotDetailEntryInfo(calculateCurrencyId, calEntrySalaryItemId,
                                calEntrySalaryItemIdStr, costItemIdStr, costSetupAllotInfoMap);
                    }
                    DynamicObject calSalaryItemObj = calTableEnt.getDynamicObject("salaryitem");
                    BigDecimal setupAssuAmount = allotDetailEntryInfo.getAssuamount();
                    BigDecimal setupCalCurAssuAmount = allotDetailEntryInfo.getCalamount();
                    // Division by 100 always terminates, so this is exact: 30 becomes 0.30.
                    allotRate = allotRate.divide(new BigDecimal("100"));
                    BigDecimal setupMaxAmount = salaryItemCostSetupEntObj.getBigDecimal("maxmount");
                    Date exrateDate = calTask.getDate("exratedate");
                    Long exrateTableId = calTask.getLong("payrollgroupv.exratetable.id");
                    BigDecimal rateAmount;
                    // A positive maxmount caps the share. Example at rate 1: with 1000 left at 30%
                    // the share is 300; a cap of 200 adds 200 instead, while a cap of 500 adds the
                    // full 300.
                    if (setupMaxAmount != null && setupMaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal setupMaxAmt2CalCurrencyAmt = allotExrateService.getExratedAmount(costAdapterCurrencyId,
                                calculateCurrencyId, exrateDate, exrateTableId, setupMaxAmount);
                        // In the capped case, the share is taken from the absolute value of the
                        // amount still left, not from the original amount.
                        rateAmount = calAmount.abs().multiply(allotRate);
                        BigDecimal calAmt2AllotCurrencyAmt = allotExrateService.getExratedAmount(calculateCurrencyId,
                                costAdapterCurrencyId, exrateDate, exrateTableId, rateAmount);
                        if (setupMaxAmt2CalCurrencyAmt.compareTo(rateAmount) >= 0) {
                            setupCalCurAssuAmount = setupCalCurAssuAmount.add(rateAmount);
                            setupAssuAmount = setupAssuAmount.add(calAmt2AllotCurrencyAmt);
                        } else {
                            // 成本设置的最大值需要换算
                            BigDecimal setupMaxAmount2CalCurAmount = allotExrateService.getExratedAmount(costAdapterCurrencyId,
                                    calculateCurrencyId, exrateDate, exrateTableId, setupMaxAmount);
                            setupCalCurAssuAmount = setupCalCurAssuAmount.add(setupMaxAmount2CalCurAmount);
                            setupAssuAmount = setupAssuAmount.add(setupMaxAmount);
                        }
                        //调整剩余金额
                        calAmount = calAmount.subtract(setupCalCurAssuAmount);
                    } else {
                        // Without a cap, the share uses the original amount, so 1000 at 30% adds
                        // 300. The allot-currency amount is the conversion of the whole
                        // accumulated value.
                        setupCalCurAssuAmount = setupCalCurAssuAmount.add(isNotRevealAmount.multiply(allotRate));
                        setupAssuAmount = allotExrateService.getExratedAmount(calculateCurrencyId, costAdapterCurrencyId,
                                exrateDate, exrateTableId, setupCalCurAssuAmount);
                        calAmount = calAmount.subtract(setupCalCurAssuAmount);
                    }
                    // A non-empty result means the amounts failed the format check. The row gets
                    // AMT_FORMAT_ERROR feedback and stores nothing.
                    String validateAmtResult = CostCreateAllotDetailHelper.validateAmtArr(calSalaryItemObj.getString("name"), setupCalCurAssuAmount, setupAssuAmount);
                    if (!SWCStringUtils.isEmpty(validateAmtResult)) {
                        addFeedBack(calPerson, entryFailCount, CostAllotFeedbackEnum.AMT_FORMAT_ERROR, validateAmtResult);
                        continue;
                    }
                    // The rounding mode comes from the salary item's dataround setting.
                    // Calculation amounts use the task currency precision; allot amounts use
                    // amtPrecision.
                    int round = allotExrateService.exchangeDataround(calSalaryItemObj.getString("dataround.number"));
                    int calCruPrecision = calTask.getInt("payrollgroupv.currency.amtprecision");
                    allotDetailEntryInfo.setCalamount(allotExrateService.getScaleFormatValue(setupCalCurAssuAmount, calCruPrecision, round));
                    allotDetailEntryInfo.setAssuamount(allotExrateService.getScaleFormatValue(setupAssuAmount, amtPrecision, round));
                    assBigDecimalSum = assBigDecimalSum
                            .add(allotExrateService.getScaleFormatValue(setupCalCurAssuAmount, calCruPrecision, round));
                    calBigDecimalSum = calBigDecimalSum.add(allotExrateService.getScaleFormatValue(setupAssuAmount, amtPrecision, round));
                    dealAllotResultFlag = true;
                }
                messageList.add(String.format(Locale.ROOT, "########allotrate is : %s ########.", allotrateSum));
                // Remainder handling runs only when a remainder row was flagged and the running
                // amount is still positive.
                if (!receralDetailInfoMap.isEmpty() && calAmount.compareTo(BigDecimal.ZERO) > 0) {
                    messageList.add("go into  dealRevealDetail");
                    dealRevealDetail(calTableEnt, receralDetailInfoMap, allotCostDealInfoMap, costItemId, assBigDecimalSum,
                            calBigDecimalSum);
                }
                // A person counts as correct once any setup row stored a share for this row.
                if (dealAllotResultFlag) {
                    correctCalPersonIdList.add(calPersonId);
                }
            }
        }
        //汇总相同成本项下的结果数据
        this.sumAllotCostDealResult(allotCostDealInfoMap);
        // Builds one detail record per cost setup constant, each holding one entry per cost item.
        for (Map.Entry<Long, AllotCostDealInfo> entry : allotCostDealInfoMap.entrySet()) {
            this.saveAllotDetail(calPerson, entry, costSetupConstIdRefCostSetupConstValMap);
        }
        // Setting "B" in memory matches the ALLOTCREATED check in getValidateCalErrorInfo.
        calPerson.set("allotstatus", "B");
        updateCalPersonList.add(calPerson);
    }

    /**
     * Creates a zeroed entry info for one salary item in the calculation and adapter currencies,
     * registers it under costItemId_salaryItemId, and returns it.
     */
    private AllotDetailEntryInfo initAllotDetailEntryInfo(Long calculateCurrencyId, long calEntrySalaryItemId, String calEntrySalaryItemIdStr,
            String costItemIdStr, Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap) {

        AllotDetailEntryInfo allotDetailEntryInfo = new AllotDetailEntryInfo();
        allotDetailEntryInfo.setSalaryitem(calEntrySalaryItemId);
        allotDetailEntryInfo.setCalcurrency(calculateCurrencyId);
        allotDetailEntryInfo.setAssucurrency(costAdapterCurrencyId);
        allotDetailEntryInfo.setCalamount(BigDecimal.ZERO);
        allotDetailEntryInfo.setAssuamount(BigDecimal.ZERO);
        allotDetailEntryInfo.setOriamount(BigDecimal.ZERO);
        costSetupAllotInfoMap.put(costItemIdStr + '_' + calEntrySalaryItemIdStr, allotDetailEntryInfo);

        return allotDetailEntryInfo;
    }

    /**
     * Re-keys each constant's entry infos from costItemId_salaryItemId to costItemId, adding
     * together the amounts of entries that share a cost item. Example: 5_11 with 100 and 5_12 with
     * 50 become 5 with 150. The later entry object is updated and kept, and the merged map
     * replaces the old one.
     */
    private void sumAllotCostDealResult(Map<Long, AllotCostDealInfo> allotCostDealInfoMap) {
        for (Map.Entry<Long, AllotCostDealInfo> allotCostDealInfoMapEntry : allotCostDealInfoMap.entrySet()) {
            AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMapEntry.getValue();
            Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
            Map<String, AllotDetailEntryInfo> resultMap = new HashMap<>(16);
            for (Map.Entry<String, AllotDetailEntryInfo> entry : costSetupAllotInfoMap.entrySet()) {
                String key = entry.getKey();
                // The cost item id is the text before the first underscore.
                String costItemId = key.substring(0, key.indexOf('_'));
                AllotDetailEntryInfo existAllotDetailEntryInfo = resultMap.get(costItemId);
                AllotDetailEntryInfo value = entry.getValue();
                if (existAllotDetailEntryInfo != null) {
                    BigDecimal calAmount = value.getCalamount();
                    BigDecimal assuAmount = value.getAssuamount();
                    BigDecimal calAmountExist = existAllotDetailEntryInfo.getCalamount();
                    BigDecimal assuAmountExist = existAllotDetailEntryInfo.getAssuamount();
                    value.setCalamount(calAmount.add(calAmountExist));
                    value.setAssuamount(assuAmount.add(assuAmountExist));
                }

                resultMap.put(costItemId, value);
            }
            allotCostDealInfo.setCostSetupAllotInfoMap(resultMap);
        }
    }

    /**
     * Logs the message, or the enum description when the message is empty, and queues a feedback
     * row of the given type.
     */
    private void addFeedBack(DynamicObject calPerson, int entryFailCount, CostAllotFeedbackEnum allotFeedbackEnum,
            String exrateErrorMsg) {
        LOGGER.info(SWCStringUtils.isEmpty(exrateErrorMsg) ? allotFeedbackEnum.getDesc().getDescription() : exrateErrorMsg);
        saveFeedbackDetailColl.add(this.createAllotFeedback(calPerson, allotFeedbackEnum, exrateErrorMsg));
        this.failedCount = entryFailCount == 0 ? this.failedCount + 1 : this.failedCount;
    }

    /**
     * Builds one unsaved detail for the person and one cost setup constant. Header fields come
     * from the task, the adapter and the exchange rates in both directions. There is one
     * pcs_allotdetailentry row per cost item, with amounts in both currencies. The detail goes to
     * saveAllotDetailColl for updateOrSaveAllot.
     */
    private void saveAllotDetail(DynamicObject calPerson, Map.Entry<Long, AllotCostDealInfo> allotCostDealInfoMapEntry,
            Map<Long, String> costSetupConstIdRefCostSetupConstValMap) {
        Long costSetupConstId = allotCostDealInfoMapEntry.getKey();
        Date exrateDate = calTask.getDate("exratedate");
        Date payrollDate = calTask.getDate("payrolldate");
        Long exrateTable = calTask.getLong("payrollgroupv.exratetable.id");
        Long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        long salaryFileId = calPerson.getLong("salaryfile.id");
        DynamicObject salaryFile = salaryFileIdRefOBjMap.get(salaryFileId);

        DynamicObject allotDetailObj = CostCreateAllotDetailHelper.createCostAllotDynamicObj(calPerson, calTask, salaryFile);
        ExchangeRateInfo cal2AllotExrateInfo = allotExrateService.getExrate(calCurrencyId, costAdapterCurrencyId, exrateDate,
                exrateTable);
        ExchangeRateInfo allot2calExrateInfo = allotExrateService.getExrate(costAdapterCurrencyId, calCurrencyId, exrateDate,
                exrateTable);

        allotDetailObj.set("caltask", calTaskId);
        allotDetailObj.set("coststru", costStruId);
        allotDetailObj.set("personorg", adaptionOrgId);
        allotDetailObj.set("costadapter", costAdapterId);
        allotDetailObj.set("costsetupconst", costSetupConstId);
        allotDetailObj.set("belongperiod", payrollDate);
        // The constant's value comes from the batch-level map keyed by constant id.
        allotDetailObj.set("costsetupconstval", costSetupConstIdRefCostSetupConstValMap.get(costSetupConstId));
        allotDetailObj.set("caexrate", cal2AllotExrateInfo.getExchangeRate());
        // The quote-type booleans are stored as "1" or "0".
        allotDetailObj.set("caexratequotetype", cal2AllotExrateInfo.getQuoteType() ? "1" : "0");
        allotDetailObj.set("acexrate", allot2calExrateInfo.getExchangeRate());
        allotDetailObj.set("acexratequotetype", allot2calExrateInfo.getQuoteType() ? "1" : "0");
        AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMapEntry.getValue();
        Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        for (Map.Entry<String, AllotDetailEntryInfo> entry : costSetupAllotInfoMap.entrySet()) {
            String costItemId = entry.getKey();
            AllotDetailEntryInfo allotDetailEntry = entry.getValue();
            DynamicObject allotDetailEntryObj = allotDetailHelper
                    .generateEmptyEntryDynamicObject("pcs_allotdetailentry");
            allotDetailEntryObj.set("costitem", Long.valueOf(costItemId));
            allotDetailEntryObj.set("calcurrency", allotDetailEntry.getCalcurrency());
            allotDetailEntryObj.set("calamount", allotDetailEntry.getCalamount());
            allotDetailEntryObj.set("assucurrency", allotDetailEntry.getAssucurrency());
            allotDetailEntryObj.set("assuamount", allotDetailEntry.getAssuamount());
            allotDetailObj.getDynamicObjectCollection("pcs_allotdetailentry").add(allotDetailEntryObj);
        }
        this.saveAllotDetailColl.add(allotDetailObj);
    }

    /**
     * Gives a salary item's remainder row the original amount minus the rounded shares already
     * stored. Example at rate 1 with 2 decimals: 1000 with 300 stored leaves 700 in both
     * currencies. The result is added to the entry under the remainder constant and
     * costItemId_salaryItemId. That entry is created with zero amounts and both exchange rates if
     * absent.
     */
    private void dealRevealDetail(DynamicObject calTableEnt, Map<String, String> receralDetailInfoMap,
            Map<Long, AllotCostDealInfo> allotCostDealInfoMap, Long costItemId, BigDecimal assBigDecimalSum,
            BigDecimal calBigDecimalSum) {
        BigDecimal calAmount = calTableEnt.getBigDecimal("calamountvalue");
        String costSetupConstIdStr = receralDetailInfoMap.get("costSetupConstId");
        Long costSetupConstIdLong = Long.valueOf(costSetupConstIdStr);
        Date exrateDate = calTask.getDate("exratedate");
        Long exrateTableId = calTask.getLong("payrollgroupv.exratetable.id");
        Long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        long calEntrySalaryItemId = calTableEnt.getLong("salaryitem.id");
        String calEntrySalaryItemIdStr = String.valueOf(calEntrySalaryItemId);
        AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMap.get(Long.valueOf(costSetupConstIdStr));
        if (allotCostDealInfo == null) {
            allotCostDealInfo = new AllotCostDealInfo();
            allotCostDealInfoMap.put(costSetupConstIdLong, allotCostDealInfo);
        }
        Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
        AllotDetailEntryInfo allotDetailEntryInfo = costSetupAllotInfoMap.get(costItemId.toString() + '_' + calEntrySalaryItemIdStr);
        if (allotDetailEntryInfo == null) {
            allotDetailEntryInfo = new AllotDetailEntryInfo();
            ExchangeRateInfo cal2AllotExrateInfo = allotExrateService.getExrate(calCurrencyId, costAdapterCurrencyId, exrateDate,
                    exrateTableId);
            ExchangeRateInfo allot2calExrateInfo = allotExrateService.getExrate(costAdapterCurrencyId, calCurrencyId, exrateDate,
                    exrateTableId);
            allotDetailEntryInfo.setCaexrate(cal2AllotExrateInfo);
            allotDetailEntryInfo.setAcexrate(allot2calExrateInfo);
            allotDetailEntryInfo.setCalcurrency(calCurrencyId);
            allotDetailEntryInfo.setAssucurrency(costAdapterCurrencyId);
            allotDetailEntryInfo.setSalaryitem(costItemId);
            allotDetailEntryInfo.setCalamount(BigDecimal.ZERO);
            allotDetailEntryInfo.setAssuamount(BigDecimal.ZERO);
            costSetupAllotInfoMap.put(costItemId.toString() + '_' + calEntrySalaryItemIdStr, allotDetailEntryInfo);
        }
        // The full amount is converted and rounded before the allot-currency sum is subtracted, so
        // each currency is balanced against its own rounded shares.
        BigDecimal setupAssuAmount = allotExrateService.getExratedAmount(calCurrencyId, costAdapterCurrencyId, exrateDate,
                exrateTableId, calAmount);

        DynamicObject calSalaryItemObj = calTableEnt.getDynamicObject("salaryitem");
        int round = allotExrateService.exchangeDataround(calSalaryItemObj.getString("dataround.number"));
        setupAssuAmount = allotExrateService.getScaleFormatValue(setupAssuAmount, amtPrecision, round);
        BigDecimal subtractCalAmount = calAmount.subtract(assBigDecimalSum);
        BigDecimal subtractAssuamount = setupAssuAmount.subtract(calBigDecimalSum);
        allotDetailEntryInfo.setCalamount(subtractCalAmount.add(allotDetailEntryInfo.getCalamount()));
        allotDetailEntryInfo.setAssuamount(subtractAssuamount.add(allotDetailEntryInfo.getAssuamount()));
    }
}
