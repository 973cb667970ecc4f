/*
 * Writes one batch of migrated staging rows into a payroll calculation task as new
 * calculation-list persons, each with a calculation result table, and always counts down the
 * shared latch when it finishes. The constructor zeroes the counters and sets aside rows with no
 * salary file number. run loads the task, collects old person ids and file numbers, resolves valid
 * salary file versions, builds persons from those versions and from matched employee versions, and
 * assigns ids before opening the transaction. handleWriteIn deletes previously linked persons,
 * checkAndCreateCalTable pairs each staging row with a person and a result table, and everything
 * is saved. Counts and verify details are then reported through
 * ImportTaskHelper.updateWriteInProgress, unless a cancel detected after the write rolls the
 * transaction back.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.MigrationFailTypeEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.hisdata.helper.ImportTaskHelper;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据迁移写入异步任务
 */

public class ImportTaskWriteInAsyncTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ImportTaskWriteInAsyncTask.class);

    private Long calPayRollTaskId;
    /**
     * Loaded by queryCalPayRolltask at the start of run; stays null when no task matches
     * calPayRollTaskId, and then every row fails with CALTASK_NOT_EXIST.
     */
    private DynamicObject calPayRollTask;
    /**
     * Read by setSalaryStatus. run replaces the default with the task's payslip setting before any
     * person is built, so every person sees the task's value.
     */
    private boolean isPublishSalSlip = true;

    /**
     * Used both in the cancel key "dataWriteIn_progress_{id}" and in the final progress update.
     */
    private Long importTaskId;

    /**
     * The staging rows of this batch; checkAndCreateCalTable sets calpersonid and datastatus on
     * them, and saveTemporaryData writes every row back.
     */
    private List<DynamicObject> temporaryDataList;

    /**
     * Passed to every verify detail row built here, so the details can be grouped under one
     * record.
     */
    private Long verifyRecordId;

    /**
     * Copied from the task's tasktype. "2" selects the stricter salary file check and lets rows
     * without a file number use persons built from employee data.
     */
    private String taskType;

    /**
     * Task start date, together with endDate bounding every version-overlap filter and stamped on
     * entries of item types "4", "2" and "3".
     */
    private Date startDate;

    private Date endDate;

    /**
     * Staging row id mapped to a failure found before this task ran; such rows are left out of
     * deletion and file lookup, and are reported as FAIL_TYPE_REPEAT.
     */
    private Map<Long, ImportTaskFailMsgEnum> failMsgEnumMap;

    /**
     * Filled in the constructor with rows whose filenumber is empty; later membership checks use
     * the same row objects taken from temporaryDataList.
     */
    private Set<DynamicObject> withoutFileTemporaryDataSet;

    /**
     * Staging row id mapped to the person built for a row without a file. Filled by
     * createCalPersonWithoutSalaryFile, given ids by setCalPersonParamAndGetCalTableIds and read
     * by checkAndCreateCalTable.
     */
    private Map<Long, DynamicObject> withoutFileCalPersonMap;

    /**
     * 迁移明细结果列表
     */
    List<DynamicObject> verifyDetailList;

    /**
     * 写入结果Map
     * successCount:成功写入数
     * failCount:失败写入数
     * changeCount:核算名单变化数
     */
    private Map<String, Integer> result;

    /**
     * 异步任务倒计时计数器
     */
    CountDownLatch countDownLatch;

    /**
     * Only stores references and prepares state; no query runs until run is called.
     */
    public ImportTaskWriteInAsyncTask(Long importTaskId, List<DynamicObject> temporaryDataList, Long calPayRollTaskId, Long verifyRecordId,
                                      Map<Long, ImportTaskFailMsgEnum> failMsgEnumMap, CountDownLatch countDownLatch) {
        this.importTaskId = importTaskId;
        this.temporaryDataList = temporaryDataList;
        this.calPayRollTaskId = calPayRollTaskId;
        this.verifyRecordId = verifyRecordId;
        this.countDownLatch = countDownLatch;
        this.failMsgEnumMap = failMsgEnumMap;
        // All three counters are seeded with zero because the progress update unboxes them through
        // result.get, even on paths that never set them.
        this.result = new HashMap<>(3);
        result.put("successCount", 0);
        result.put("failCount", 0);
        result.put("changeCount", 0);
        this.verifyDetailList = new ArrayList<>(10);

        // A row counts as without a file when SWCStringUtils.isEmpty holds for its filenumber.
        this.withoutFileTemporaryDataSet = new HashSet<>(temporaryDataList.size());
        for (DynamicObject temporaryData : temporaryDataList) {
            String salaryFileNumber = temporaryData.getString("filenumber");
            if (SWCStringUtils.isEmpty(salaryFileNumber)) {
                withoutFileTemporaryDataSet.add(temporaryData);
            }
        }
        // Sized only; entries are added later, when persons are created from employee data.
        withoutFileCalPersonMap = new HashMap<>(withoutFileTemporaryDataSet.size());
    }

    @Override
    public void run() {

        logger.info("start writeInTask");

        // The cancel check comes before any query. The early return bypasses the finally below, so
        // the latch is counted down here instead.
        if (ImportTaskHelper.checkIsCancel(MessageFormat.format("dataWriteIn_progress_{0}", this.importTaskId))) {
            //计数器减一
            countDownLatch.countDown();
            logger.info("cancel writeInTask");
            return;
        }
        try {
        // Must come first, because taskType, startDate, endDate and calPayRollTask are read by
        // every later step.
        queryCalPayRolltask();

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");

        boolean isAllFail = false;
        // Missing task: each row gets a CALTASK_NOT_EXIST detail and failCount becomes the batch
        // size. isAllFail then skips the write, so the progress update reports, for example, 0
        // successes and 5 failures for a batch of 5.
        if (calPayRollTask == null){
            isAllFail = true;
            for (DynamicObject temporaryData : temporaryDataList){
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.CALTASK_NOT_EXIST, verifyRecordId));
            }
            result.put("failCount", temporaryDataList.size());
        }

        // 获取待新增的核算名单列表的人员list
        int size = temporaryDataList.size();
        Set<Long> calPersonIdSet = new HashSet<>(size);
        // 中间表中的薪资档案编码
        Set<String> salaryFileNumberSet = new HashSet<>(temporaryDataList.size());
        if (!isAllFail) {
            for (DynamicObject temporaryData : temporaryDataList) {
                // Rows that already failed the pre-check are skipped, so their old person is not
                // deleted and their file is not resolved.
                if (failMsgEnumMap.containsKey(temporaryData.getLong("id"))) {
                    continue;
                }
                Long calPersonId = temporaryData.getLong("calpersonid");
                // A zero id is treated the same as no linked person.
                if (calPersonId != null && calPersonId != 0L) {
                    calPersonIdSet.add(calPersonId);
                }

                // Only rows that carry a file number take part in the salary file lookup.
                if(!withoutFileTemporaryDataSet.contains(temporaryData)){
                    salaryFileNumberSet.add(temporaryData.getString("filenumber"));
                }
            }
        }

        // hasRollBack marks an exception, and isCancel marks a cancel noticed after writing.
        // required stays null whenever the transaction was never opened.
        boolean hasRollBack = false;
        boolean isCancel = false;
        TXHandle required = null;

        try {
            if (!isAllFail) {
                // Numbers that already have a person in this task get no version id, so their rows
                // later fail with SALARYFILE_NOT_EXIST.
                if (CollectionUtils.isNotEmpty(salaryFileNumberSet)) {
                    //排除已在核算名单的员工
                    salaryFileNumberSet.removeAll(getExistSalaryFile());
                }

                //是否发布工资条
                this.isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(calPayRollTask);

                // Maps each remaining file number to a single salary file version id; numbers with
                // no valid version are simply absent.
                Map<String, Long> salaryFileVidMap = getSalaryFileVidList(salaryFileNumberSet);

                List<Long> salaryFileVidList = new ArrayList<>(salaryFileVidMap.values());

                //根据有效的薪资档案版本创建待写入的核算名单
                DynamicObjectCollection calPersons = new CalAddPersonService(this.calPayRollTask, salaryFileVidList,
                        new HashMap<>(0), this.isPublishSalSlip).createWriteInCalPersonList();

                //创建无档案人员
                createCalPersonWithoutSalaryFile();

                //生成核算名单id
                long[] calTableIds = setCalPersonParamAndGetCalTableIds(calPersons);
                // The transaction opens only here, so the queries and id generation above run
                // outside it. An exception before this point leaves required null and nothing to
                // roll back.
                required = TX.required();
                handleWriteIn(calPersonIdSet, salaryFileVidMap, calPersons, calTableIds);
            }
        } catch (Exception exception) {
            // Any exception marks the whole batch as failed. replenishUnKnownErrorDetail then
            // gives every row that has no detail yet an UNDEFINE_EXCEPTION detail.
            logger.error("写入失败：", exception);
            if (required != null) {
                required.markRollback();
            }
            hasRollBack = true;
            result.put("failCount", size);
            replenishUnKnownErrorDetail();
        } finally {
            if (required != null) {
                // A cancel noticed after the write rolls the transaction back, and the progress
                // update below is skipped.
                if (!hasRollBack && ImportTaskHelper.checkIsCancel(MessageFormat.format("dataWriteIn_progress_{0}", importTaskId))) {
                    // 已取消导入，则回滚事务
                    isCancel = true;
                    required.markRollback();
                }
                // The handle is closed whether it was committed or marked for rollback.
                required.close();
            }
        }
        // Three outcomes. A cancel reports nothing. Success reports the counters from
        // checkAndCreateCalTable. A rollback reports 0 successes and the whole batch as failed,
        // with the collected details.
        if (isCancel) {
            logger.info("cancel writeInTask");
        } else if (!hasRollBack) {
            ImportTaskHelper.updateWriteInProgress(result.get("successCount"), result.get("failCount"),
                    this.importTaskId, this.calPayRollTaskId, false
                    , result.get("changeCount"), this.verifyRecordId, this.verifyDetailList);
        } else {
            ImportTaskHelper.updateWriteInProgress(0, this.temporaryDataList.size(),
                    this.importTaskId, this.calPayRollTaskId, false
                    , 0, this.verifyRecordId, this.verifyDetailList);
        }
        logger.info("end writeInTask");
        } finally {
            // 计数器减一
            countDownLatch.countDown();
        }
    }

    // 万一存在未知错误，对应的中间表数据没有回写状态，写出到迁移明细
    private void replenishUnKnownErrorDetail() {
        // Collects the staging row ids that already have a detail, so the loop below adds at most
        // one detail per row.
        Set<Long> errorTemporaryDataIdSet = this.verifyDetailList.stream()
                .map(verifyDetail -> verifyDetail.getLong("temporarydata"))
                .collect(Collectors.toSet());
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject temporaryData : this.temporaryDataList) {
            Long temporaryDataId = temporaryData.getLong("id");
            // Set.add returns false for ids already present. For example, with rows 7, 8 and 9 and
            // a detail already for 7, only rows 8 and 9 get new details.
            if (errorTemporaryDataIdSet.add(temporaryDataId)) {
                this.verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData, MigrationFailTypeEnum.FAIL_TYPE_NULL.getCode(),
                        ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
            }
        }
    }

    /**
     * Reads the file number of every person already in the task; the result is used only to drop
     * those numbers before the version lookup.
     */
    private Set<String> getExistSalaryFile() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = helper.query("salaryfile.number"
                , new QFilter[] {new QFilter("caltask.id", "=", calPayRollTaskId)});
        return Arrays.stream(calPersons).map(calPerson -> calPerson.getString("salaryfile.number"))
                .collect(Collectors.toSet());
    }

    private Map<String, Long> getSalaryFileVidList(Set<String> salaryFileNumberSet) {
        // An empty input returns an empty map and skips the query; rows with file numbers then
        // fail with SALARYFILE_NOT_EXIST.
        if (CollectionUtils.isEmpty(salaryFileNumberSet)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");

        // 非薪酬核对核算任务，直接取允许发薪的人员档案
        Map<String, Long> salaryFileVidMap;
        // For task types other than "2", only file ids from CalPersonHelper.getCouldAddPersonList
        // qualify, and they must also match the numbers and have salaryfile.status "C".
        // Collectors.toMap throws if two returned rows share a number, and run's catch then fails
        // the batch.
        if (!SWCStringUtils.equals("2", this.taskType)) {
            List<Long> effectiveFileIdList = CalPersonHelper.getCouldAddPersonList(this.calPayRollTask.getLong("id"));
            QFilter filter = new QFilter("id", "in", effectiveFileIdList);
            filter.and(new QFilter("number", "in", salaryFileNumberSet));
            filter.and(new QFilter("salaryfile.status", "=", "C"));
            DynamicObjectCollection salaryFiles = salaryFileHelper.queryOriginalCollection("id,number", new QFilter[]{filter});
            salaryFileVidMap = salaryFiles.stream().collect(Collectors.toMap(salaryFile -> salaryFile.getString("number"),
                    salaryFile -> salaryFile.getLong("id")));
        } else {
            //薪酬核对写入人员档案合规性校验
            QFilter filter = new QFilter("number", "in", salaryFileNumberSet);
            filter.and(new QFilter("paystatus", "=", "1"));
            filter.and(new QFilter("bsed", "<=", this.endDate));
            filter.and(new QFilter("bsled", ">=", this.startDate));
            filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
            filter.and(new QFilter("salaryfile.status", "=", "C"));
            BaseDataHisHelper.addHisVerFilter(filter);
            // Sorted by bsed descending, so the first version seen for each number has the latest
            // effective date.
            DynamicObjectCollection salaryFiles = salaryFileHelper.queryOriginalCollection("id,number", new QFilter[]{filter}, "bsed desc");
            logger.info("salaryFiles size:{}", salaryFiles.size());
            Set<String> existNumberSet = new HashSet<>(salaryFileNumberSet.size());
            List<DynamicObject> salaryFileList = new ArrayList<>(salaryFileNumberSet.size());
            for (DynamicObject salaryFile : salaryFiles) {
                // Keeps only that first version per number. For two overlapping versions of one
                // file, the later-dated one wins, which also keeps toMap free of duplicate keys.
                if (!existNumberSet.contains(salaryFile.getString("number"))) {
                    salaryFileList.add(salaryFile);
                    existNumberSet.add(salaryFile.getString("number"));
                }
            }
            salaryFileVidMap = salaryFileList.stream().collect(Collectors.toMap(salaryFile -> salaryFile.getString("number"),
                    salaryFile -> salaryFile.getLong("id")));
        }
        logger.info("salaryFileVidMap size : {}", salaryFileVidMap.size());
        return salaryFileVidMap;
    }

    /**
     * Runs inside the transaction. Deletion, both saves and the staging write-back commit or roll
     * back together.
     */
    private void handleWriteIn(Set<Long> calPersonIdSet, Map<String, Long> salaryFileVidMap, DynamicObjectCollection calPersons, long[] calTableIds) {

        //删除中间表已关联的核算名单
        Set<Long> successCalPersonIdSet = new HashSet<>(temporaryDataList.size());
        Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap = new HashMap<>(temporaryDataList.size());
        // deleteCalPerson fills the two collections passed in: ids it deleted, and per old person
        // id, why its deletion failed.
        ImportTaskHelper.deleteCalPerson(calPersonIdSet, false, successCalPersonIdSet, failCalPersonMsgMap);

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        // Keyed by version id, so each file version maps to exactly one new person; toMap throws
        // on duplicate version ids.
        Map<Long, DynamicObject> calPersonMap = calPersons.stream().collect(Collectors.toMap(calPerson -> calPerson.getLong("salaryfilev.id"), calPerson -> calPerson));
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObjectCollection calTables = new DynamicObjectCollection();
        List<DynamicObject> calPersonList = new ArrayList<>(calPersons.size());

        // The number of deleted persons is passed on, so changeCount can net out replaced persons.
        checkAndCreateCalTable(failCalPersonMsgMap, salaryFileVidMap, calPersonMap, calPersonList, calTableIds, calTables, successCalPersonIdSet.size());

        // Persons are saved before tables; calresultid on each person already holds its table id.
        if (CollectionUtils.isNotEmpty(calPersonList)) {
            DynamicObject[] saveCalPersons = new DynamicObject[calPersonList.size()];
            saveCalPersons = calPersonList.toArray(saveCalPersons);
            calPersonHelper.save(saveCalPersons);
        }

        if (CollectionUtils.isNotEmpty(calTables)) {
            calTableHelper.save(calTables);
        }
        // 更新中间表数据状态
        saveTemporaryData();
    }

    /**
     * 核对表主表与明细表处理
     *
     * @param failCalPersonMsgMap           薪资核算名单删除失败数据集合
     * @param calPersonList                 待保存的核算名单集合
     * @param calTableIds                   已生成核算结果ID集合
     * @param calTables                     核算结果主表集合
     */
    private void checkAndCreateCalTable(Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap,
                                        Map<String, Long> salaryFileVidMap, Map<Long, DynamicObject> calPersonMap,
                                        List<DynamicObject> calPersonList, long[] calTableIds,
                                        DynamicObjectCollection calTables, int successDeleteCalPersonCount) {
        // Local counters; at the end they replace whatever run stored in result.
        int successCount = 0;
        int failCount = 0;
        int calTableIdIndex = 0;
        // One formatter is shared by all DATE items of the batch and expects the pattern
        // year-month-day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        DynamicObjectType calTableType = EntityMetadataCache.getDataEntityType("hsas_caltable");
        // The four entry types come from the result table's metadata and create the item rows for
        // each entry collection.
        DynamicObjectType calTableEntryType = ((MainEntityType) calTableType).getAllEntities().get("hsas_caltableentry");
        DynamicObjectType calTableBCEntryType = ((MainEntityType) calTableType).getAllEntities().get("hsas_calbcentry");
        DynamicObjectType calTableSPEntryType = ((MainEntityType) calTableType).getAllEntities().get("hsas_calspentry");
        DynamicObjectType calTableBSEntryType = ((MainEntityType) calTableType).getAllEntities().get("hsas_calbsentry");

        // Each row either fails with a detail or counter increment, or becomes one person plus one
        // result table.
        for (DynamicObject temporaryData : this.temporaryDataList) {
            String salaryFileNumber = temporaryData.getString("filenumber");
            Long temporaryDataId = temporaryData.getLong("id");
            DynamicObject newCalPerson;
            //是薪酬核对核算任务，且档案编码不存在，则取根据empNumber创建的核算名单
            if (SWCStringUtils.equals("2", this.taskType) && SWCStringUtils.isEmpty(salaryFileNumber)) {
                newCalPerson = withoutFileCalPersonMap.get(temporaryDataId);
                // No person means the employee checks already added a detail for this row, so only
                // the counter moves.
                if(newCalPerson == null){
                    failCount++;
                    continue;
                }
                // Organisation unit and employee group come from the staging row, not from the
                // employee version.
                newCalPerson.set("adminorg", temporaryData.getLong("adminorg.id"));
                newCalPerson.set("empgroup", temporaryData.getLong("empgroup.id"));
            } else {
                //校验失败
                ImportTaskFailMsgEnum msgEnum = failMsgEnumMap.get(temporaryDataId);
                // Pre-check failures are reported before the deletion or file checks run.
                if (msgEnum != null) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_REPEAT.getCode(), msgEnum, verifyRecordId));
                    logger.info("中间表{}预校验失败", temporaryDataId);
                    failCount += 1;
                    continue;
                }

                //删除时失败
                Long oldCalPersonId = temporaryData.getLong("calpersonid");
                // If deleting the row's old person failed, the row fails too, with the deletion's
                // own message.
                msgEnum = failCalPersonMsgMap.get(oldCalPersonId);
                if (msgEnum != null) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), msgEnum, verifyRecordId));
                    logger.info("核算名单删除{}失败", oldCalPersonId);
                    failCount += 1;
                    continue;
                }

                //不存在有效版本的薪资档案
                Long salaryFileId = salaryFileVidMap.get(salaryFileNumber);
                if (salaryFileId == null || salaryFileId == 0L) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST, verifyRecordId));
                    failCount += 1;
                    logger.error("档案编码{}不存在有效版本的档案", salaryFileNumber);
                    continue;
                }
                // The entry is nulled after use. For two rows sharing one file number, the first
                // takes the person and the second gets null, failing below with
                // UNDEFINE_EXCEPTION.
                newCalPerson = calPersonMap.get(salaryFileId);
                calPersonMap.put(salaryFileId, null);
            }

            if (newCalPerson == null) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_NULL.getCode(), ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
                failCount += 1;
                logger.info("中间表{}创建核算名单失败", temporaryDataId);
                continue;
            }
            //核算名单暂存集合
            calPersonList.add(newCalPerson);

            Long newCalPersonId = newCalPerson.getLong("id");

            //中间表关联核算名单ID
            temporaryData.set("calpersonid", newCalPersonId);

            DynamicObjectCollection itemEntry = temporaryData.getDynamicObjectCollection("itementry");
            DynamicObject newCalTable = (DynamicObject) calTableType.createInstance();
            // calTableIdIndex advances only for rows that succeed. Persons are consumed at most
            // once and there are as many ids as persons, so the index stays within calTableIds.
            newCalTable.set("id", calTableIds[calTableIdIndex]);

            // Person and table point at each other: the person through calresultid, the table
            // through calpersonid.
            newCalPerson.set("calresultid", calTableIds[calTableIdIndex]);
            calTableIdIndex++;

            newCalTable.set("calpersonid", newCalPersonId);
            // Header fields are copied from the person, so the table shares its org, period and
            // task.
            newCalTable.set("org", newCalPerson.getLong("org.id"));
            newCalTable.set("belongperiod", newCalPerson.getDate("belongperiod"));
            newCalTable.set("caltask", newCalPerson.getLong("caltask.id"));

            newCalTable.set("calperiod", newCalPerson.getLong("calperiod.id"));

            newCalTable.set("modifytime", newCalPerson.getDate("modifytime"));

            DynamicObjectCollection sLEntry = new DynamicObjectCollection();
            DynamicObjectCollection fTEntry = new DynamicObjectCollection();
            DynamicObjectCollection sPEntry = new DynamicObjectCollection();
            DynamicObjectCollection bSEntry = new DynamicObjectCollection();

            // All four collections are attached even when empty, so a table always has its entry
            // sets.
            newCalTable.set("hsas_caltableentry", sLEntry);
            newCalTable.set("hsas_calbcentry", fTEntry);
            newCalTable.set("hsas_calspentry", sPEntry);
            newCalTable.set("hsas_calbsentry", bSEntry);

            for (DynamicObject entry : itemEntry) {
                String itemType = entry.getString("itemtype");
                Long dataTypeId = entry.getLong("datatype.id");
                String itemValueStr = entry.getString("itemvalue");
                Long itemId = entry.getLong("itemid");
                DynamicObjectCollection targetEntry;
                DynamicObject newEntry;

                // Item type "1" goes to hsas_caltableentry, "4" to hsas_calbcentry, "2" to
                // hsas_calspentry and "3" to hsas_calbsentry; any other type is dropped.
                if (SWCStringUtils.equals(itemType, "1")) {
                    targetEntry = sLEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableEntryType.createInstance());
                } else if (SWCStringUtils.equals(itemType, "4")) {
                    targetEntry = fTEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableBCEntryType.createInstance());
                } else if (SWCStringUtils.equals(itemType, "2")) {
                    targetEntry = sPEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableSPEntryType.createInstance());
                } else if (SWCStringUtils.equals(itemType, "3")) {
                    targetEntry = bSEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableBSEntryType.createInstance());
                } else {
                    continue;
                }

                // createNewEntry returns null for a null value or an unsupported data type, and
                // that item is then left out.
                if (newEntry == null) {
                    continue;
                }

                // seq follows insertion order within each collection: 0, 1, 2 and so on.
                newEntry.set("seq", targetEntry.size());
                targetEntry.add(newEntry);
            }
            // The row counts as a success even if all of its items were dropped.
            successCount++;
            calTables.add(newCalTable);
            //写入成功的中间表数据状态置为5
            temporaryData.set("datastatus", "5");
        }
        result.put("successCount", successCount);
        result.put("failCount", failCount);

        //changeCount 核算名单变化数量 = 成功数量 - 成功删除核算名单数量
        result.put("changeCount", successCount - successDeleteCalPersonCount);
    }

    /**
     * Sets the same fixed statuses and fresh ids on persons of both kinds, and returns an equal
     * number of result table ids.
     */
    private long[] setCalPersonParamAndGetCalTableIds(List<DynamicObject> calPersons) {
        List<DynamicObject> calPersonList = new ArrayList<>(calPersons.size() + withoutFileCalPersonMap.size());
        calPersonList.addAll(calPersons);
        if(withoutFileCalPersonMap.size() > 0){
            calPersonList.addAll(withoutFileCalPersonMap.values());
        }
        long[] calTableIds;
        if (CollectionUtils.isNotEmpty(calPersonList)) {
            // Both id blocks are generated with the same length, one person id and one table id
            // per person; the table ids are consumed in order by checkAndCreateCalTable.
            long[] calPersonIds = ORM.create().genLongIds("hsas_calperson", calPersonList.size());
            calTableIds = ORM.create().genLongIds("hsas_caltable", calPersonList.size());
            int index = 0;
            for (DynamicObject calPerson : calPersonList) {
                String calStatus;
                //薪酬核对核算任务
                if (SWCStringUtils.equals(this.taskType, "2")) {
                    calStatus = CalStateEnum.APPROVAL.getCode();
                } else {
                    calStatus = CalStateEnum.ALL_CALED.getCode();
                }
                calPerson.set("calstatus", calStatus);
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                setSalaryStatus(calPerson);
                //迁移数据发薪状态全部置为未发薪
                calPerson.set("paystatus", "0");
                calPerson.set("allotstatus", "A");
                calPerson.set("id", calPersonIds[index]);
                //是否核算结果人员，默认为0
                calPerson.set("iscalresult", "0");
                //数据添加方式为数据迁移
                calPerson.set("addfiletype", "2");
                index++;
            }
        } else {
            // Without any person, an empty array is returned and no id is requested.
            calTableIds = new long[0];
        }
        return calTableIds;
    }

    /**
     * Builds one item row. A null value yields null. Non-numeric text for a NUMBERIC or AMOUNT
     * item makes BigDecimal throw, which reaches run's catch and fails the batch.
     */
    private DynamicObject createNewEntry(Long itemId, Long dataTypeId, String itemValueStr, String itemType, SimpleDateFormat simpleDateFormat, DynamicObject newEntry) {
        if (itemValueStr == null) {
            return null;
        }
        Object itemValue;
        if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            itemValue = new BigDecimal(itemValueStr);
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
            itemValue = new BigDecimal(itemValueStr);
        } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
            itemValue = itemValueStr;
        } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {

            // An unparsable date is logged and stored as null; the entry is still returned and
            // kept.
            try {
                itemValue = simpleDateFormat.parse(itemValueStr);
            } catch (Exception exception) {
                logger.error("日期解析失败：", exception);
                itemValue = null;
            }
        } else {
            return null;
        }
        // The field name depends on both item type and data type; see getItemValueKey.
        String itemValueKey = getItemValueKey(dataTypeId, itemType);
        newEntry.set(itemValueKey, itemValue);
        if (SWCStringUtils.equals(itemType, "1")) {
            newEntry.set("salaryitem", itemId);
        } else if (SWCStringUtils.equals(itemType, "4")) {
            newEntry.set("fetchitem", itemId);
            newEntry.set("bcstartdate", this.startDate);
            newEntry.set("bcenddate", this.endDate);
        } else if (SWCStringUtils.equals(itemType, "2")) {
            newEntry.set("supportitem", itemId);
            newEntry.set("spstartdate", this.startDate);
            newEntry.set("spenddate", this.endDate);
        } else if (SWCStringUtils.equals(itemType, "3")) {
            newEntry.set("bizitem", itemId);
            newEntry.set("bsstartdate", this.startDate);
            newEntry.set("bsenddate", this.endDate);
        } else {
            return null;
        }
        return newEntry;
    }

    /**
     * Returns null for any combination not listed. AMOUNT has a field only for item types "1" and
     * "3".
     */
    private String getItemValueKey(Long dataTypeId, String itemType) {
        String itemValueKey = null;
        if (SWCStringUtils.equals(itemType, "1")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "numvalue";
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                itemValueKey = "calamountvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "textvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "datevalue";
            }
        } else if (SWCStringUtils.equals(itemType, "4")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "bcnumvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "bctextvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "bcdatevalue";
            }
        } else if (SWCStringUtils.equals(itemType, "2")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "spnumvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "sptextvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "spdatevalue";
            }
        } else if (SWCStringUtils.equals(itemType, "3")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "bsnumvalue";
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                itemValueKey = "bscalamountvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "bstextvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "bsdatevalue";
            }
        }
        return itemValueKey;
    }

    /**
     * 查询写入核算任务数据
     */
    private void queryCalPayRolltask() {
        // queryOriginalOne yields null when no task has this id. In that case taskType, startDate
        // and endDate stay null and run marks every row as failed.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calPayrollTask = helper.queryOriginalOne("id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype", new QFilter[]{new QFilter("id", "=", calPayRollTaskId)});
        this.calPayRollTask = calPayrollTask;
        if (this.calPayRollTask != null) {
            this.taskType = this.calPayRollTask.getString("tasktype");
            this.startDate = this.calPayRollTask.getDate("startdate");
            this.endDate = this.calPayRollTask.getDate("enddate");
        }
    }


    /**
     * 回写中间表数据状态
     */
    private void saveTemporaryData() {
        // Writes all staging rows of the batch in one save call.
        SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
        DynamicObject[] temporaryDatas = new DynamicObject[temporaryDataList.size()];
        temporaryDatas = temporaryDataList.toArray(temporaryDatas);
        temporaryDataHelper.save(temporaryDatas);
    }


    /**
     * 创建无薪资档案的人员
     */
    private void createCalPersonWithoutSalaryFile(){
        // Returns at once when every row carries a file number, leaving withoutFileCalPersonMap
        // empty.
        if(CollectionUtils.isEmpty(withoutFileTemporaryDataSet)){
            return;
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calperson");

        List<String> empNumberList = withoutFileTemporaryDataSet.stream().map(temporaryData -> temporaryData.getString("empnumber"))
                .collect(Collectors.toList());

        Date payrolldate = calPayRollTask.getDate("payrolldate");
        Long calPeriodId = calPayRollTask.getLong("period.id");

        List<DynamicObject> checkPassDataList = new ArrayList<>(withoutFileTemporaryDataSet.size());

        // Fills checkPassDataList with rows whose employee passed matching, and adds a detail for
        // every other row.
        Map<String, DynamicObject> employeeMap = checkAndgetEmpoyeeVersionDataMap(empNumberList, checkPassDataList);

        List<Long> personHrIdList = new ArrayList<>(employeeMap.size());
        List<Long> employeeIdList = new ArrayList<>(employeeMap.size());
        for(DynamicObject employee : employeeMap.values()){
            personHrIdList.add(employee.getLong("person.id"));
            employeeIdList.add(employee.getLong("boid"));
        }

        // Bulk lookups keyed by person id or employee id, done once for all rows instead of per
        // row.
        Map<Long, Long> pernontspropMap = getPernontsprop(personHrIdList);
        Map<Long, Long> pertspropMap = getPertsprop(personHrIdList);
        Map<Long, Long> empentrelMap = getEmpentrel(employeeIdList);

        Map<Long, Long> perserlenMap = getPerserlen(employeeIdList);
        Map<Long, Long> trialperiodMap = getTrialperiod(employeeIdList);

        for(DynamicObject temporaryData : checkPassDataList){
            DynamicObject newCalPerson = (DynamicObject) type.createInstance();

            newCalPerson.set("org", temporaryData.getLong("payrollgroup.org.id"));
            //冻结状态置为无冻结
            newCalPerson.set("onholdstatus", " ");

            String empNumber = temporaryData.getString("empnumber");
            DynamicObject employee = employeeMap.get(empNumber);

            // A row can pass matching yet find no employee version overlapping the task period; it
            // then gets CAPPERIOD_NOT_EFFECTIVE_EMPLOYEEVERSION.
            if(employee != null){
                Long personId = employee.getLong("person.id");
                Long employeeVId = employee.getLong("id");
                Long employeeId = employee.getLong("boid");
                newCalPerson.set("empnumber", employee.getString("empnumber"));
                newCalPerson.set("employeev", employeeVId);
                newCalPerson.set("employee", employeeId);
                newCalPerson.set("name", employee.getString("person.name"));

                newCalPerson.set("personhrv", personId);
                newCalPerson.set("caltask", calPayRollTaskId);
                newCalPerson.set("belongperiod", payrolldate);
                newCalPerson.set("calperiod", calPeriodId);

                // Absent lookups set these fields to null rather than failing the row.
                newCalPerson.set("pernontspropv", pernontspropMap.get(personId));
                newCalPerson.set("pertspropv", pertspropMap.get(personId));
                newCalPerson.set("empentrelv", empentrelMap.get(employeeId));
                newCalPerson.set("perserlenv", perserlenMap.get(employeeId));
                newCalPerson.set("trialperiodv", trialperiodMap.get(employeeId));

                // paystatus is overwritten later by setCalPersonParamAndGetCalTableIds, and
                // salarystatus is overwritten right below by setSalaryStatus.
                newCalPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
                newCalPerson.set("allotstatus", "A");
                newCalPerson.set("salarystatus", "1");
                setSalaryStatus(newCalPerson);

                // Keyed by staging row id, so rows sharing an employee number still get separate
                // persons.
                withoutFileCalPersonMap.put(temporaryData.getLong("id"), newCalPerson);
            } else {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(EntityMetadataCache.getDataEntityType("hsas_verifydetail"), temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.CAPPERIOD_NOT_EFFECTIVE_EMPLOYEEVERSION, verifyRecordId));
            }
        }
    }

    /**
     * 按员工查询当前版本，返回员工ID与源版本ID的映射
     */
    public Map<Long, Long> getPerserlen(List<Long> employeeIdList) {
        // An empty list returns an empty map without querying.
        if(CollectionUtils.isEmpty(employeeIdList)){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perserlen");
        QFilter qFilter= new QFilter("employee", QCP.in, employeeIdList);
        // Uses the current-record filter with no date check; if several rows share an employee,
        // the last one read wins.
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        String selectProperties = "id,employee.id,sourcevid";
        DynamicObjectCollection perserlens = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter});
        Map<Long, Long> perserlenMap = new HashMap<>(perserlens.size());
        for(DynamicObject perserlen : perserlens){
            perserlenMap.put(perserlen.getLong("employee.id"), perserlen.getLong("sourcevid"));
        }
        return perserlenMap;
    }

    /**
     * 按员工查询核算期间内最新生效的版本，返回员工ID与版本ID的映射
     */
    public Map<Long, Long> getTrialperiod(List<Long> employeeIdList) {
        if(CollectionUtils.isEmpty(employeeIdList)){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_trialperiod");
        QFilter qFilter= new QFilter("employee", QCP.in, employeeIdList);
        // Versions must overlap the task period and have a valid status. With bsed descending, the
        // first one per employee, the latest effective, is kept.
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(this.startDate, this.endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,employee.id,bsed";
        DynamicObjectCollection trialperiods = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter, statusFilter, dateFilter}, "bsed desc");
        Map<Long, Long> trialperiodMap = new HashMap<>(trialperiods.size());
        for(DynamicObject trialperiod : trialperiods){
            Long employeeId = trialperiod.getLong("employee.id");
            if(!trialperiodMap.containsKey(employeeId)){
                trialperiodMap.put(employeeId, trialperiod.getLong("id"));
            }
        }
        return trialperiodMap;
    }

    /**
     * 按员工查询核算期间内最新生效的版本，返回员工ID与版本ID的映射
     */
    public Map<Long, Long> getEmpentrel(List<Long> employeeIdList) {
        if(CollectionUtils.isEmpty(employeeIdList)){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empentrel");
        QFilter qFilter= new QFilter("employee", QCP.in, employeeIdList);
        // Same selection as getTrialperiod: overlapping, valid, latest bsed per employee.
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(this.startDate, this.endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,employee.id,bsed";
        DynamicObjectCollection empentrels = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter, dateFilter, statusFilter}
                , "bsed desc");
        Map<Long, Long> empentrelMap = new HashMap<>(empentrels.size());
        for(DynamicObject empentrel : empentrels){
            Long employeeId = empentrel.getLong("employee.id");
            if(!empentrelMap.containsKey(employeeId)){
                empentrelMap.put(employeeId, empentrel.getLong("id"));
            }
        }
        return empentrelMap;
    }

    /**
     * 按自然人查询当前版本，返回自然人ID与源版本ID的映射
     */
    public Map<Long, Long> getPernontsprop(List<Long> personHrIds) {
        if(CollectionUtils.isEmpty(personHrIds)){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_pernontsprop");
        QFilter qFilter= new QFilter("person", QCP.in, personHrIds);
        // Current records only; the value stored is sourcevid, not the record id.
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        String selectProperties = "id,person.id,sourcevid";
        DynamicObjectCollection pernontprops = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter});
        Map<Long, Long> pernontspropMap = new HashMap<>(pernontprops.size());
        for(DynamicObject pernontprop : pernontprops){
            pernontspropMap.put(pernontprop.getLong("person.id"), pernontprop.getLong("sourcevid"));
        }
        return pernontspropMap;
    }

    /**
     * 按自然人查询核算期间内最新生效的版本，返回自然人ID与版本ID的映射
     */
    public Map<Long, Long> getPertsprop(List<Long> personHrIds) {
        if(CollectionUtils.isEmpty(personHrIds)){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_pertsprop");
        QFilter qFilter = new QFilter("person", QCP.in, personHrIds);
        // Overlapping valid versions sorted by bsed descending; the first per person is kept.
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(this.startDate, this.endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,person.id";
        DynamicObjectCollection pertsprops = helper.queryOriginalCollection(selectProperties
                , new QFilter[]{qFilter, dateFilter, statusFilter}, "bsed desc");
        Map<Long, Long> pertspropMap = new HashMap<>(pertsprops.size());
        for(DynamicObject pertsprop : pertsprops){
            Long personId = pertsprop.getLong("person.id");
            if(!pertspropMap.containsKey(personId)){
                pertspropMap.put(personId, pertsprop.getLong("id"));
            }
        }
        return pertspropMap;
    }

    /**
     * Works in two passes. The first pass matches each file-less row to a current employee record
     * by number and start date. The second pass finds, per matched employee, the latest version
     * overlapping the task period.
     */
    private Map<String, DynamicObject> checkAndgetEmpoyeeVersionDataMap(List<String> empNumberList, List<DynamicObject> checkPassDataList){
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_employee");
        String selectProperties = "id,empnumber,startdate";
        QFilter qFilter = new QFilter("empnumber", QCP.in, empNumberList);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        // Ordered by createtime descending, and groupingBy keeps that order inside each number's
        // list.
        DynamicObjectCollection employeeList = personHelper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "createtime desc");
        Map<String, List<DynamicObject>> employeeInfoMap = employeeList
                .stream()
                .collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
        List<DynamicObject> tempList = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        Date workStartDate = null;
        Set<Long> employeeIdSet = new HashSet<>(withoutFileTemporaryDataSet.size());
        Map<Long, String> boIdNumberRelMap = new HashMap<>(withoutFileTemporaryDataSet.size());
        DynamicObject matchEmployeeObj = null;
        for(DynamicObject temporaryData : withoutFileTemporaryDataSet){
            tempList = employeeInfoMap.get(temporaryData.getString("empnumber"));
            // An unknown employee number fails the row with PERSON_NOT_EXIST.
            if(tempList == null){
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.PERSON_NOT_EXIST, verifyRecordId));
                continue;
            }

            // 根据入职日期匹配，入职日期为空时直接取第一条（按创建时间降序）
            workStartDate = temporaryData.getDate("workstartdate");
            // Without a start date on the row, the most recently created record is taken.
            if (workStartDate == null) {
                matchEmployeeObj = tempList.get(0);
            } else {
                matchEmployeeObj = matchEmployee(workStartDate, tempList);
            }
            if(matchEmployeeObj == null){
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_RELATION.getCode(), ImportTaskFailMsgEnum.EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH, verifyRecordId));
            } else if (SWCDateUtils.after(workStartDate, this.endDate)) {
                // 校验【人员入职日期】要在薪资计算周期截止日期之前，不通过时给出提示
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.PERIOD_BEFORE_PERSON_STARTDATE, verifyRecordId));
            } else {
                // The matched current record's id is searched as boid in the second pass and
                // mapped back to the row's employee number.
                employeeIdSet.add(matchEmployeeObj.getLong("id"));
                boIdNumberRelMap.put(matchEmployeeObj.getLong("id"), temporaryData.getString("empnumber"));
                checkPassDataList.add(temporaryData);
            }
        }

        // Second pass: versions whose boid was matched, overlapping the task period and with a
        // valid status.
        selectProperties = "id,boid,empnumber,bsed,person.id,person.name";
        qFilter = new QFilter("boid", QCP.in, employeeIdSet);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and(getDateFilter(this.startDate, this.endDate));
        qFilter.and(new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus()));
        //按生效日期bsed降序
        DynamicObjectCollection employees = personHelper.queryOriginalCollection(selectProperties
                , new QFilter[]{qFilter}, "bsed desc");
        Map<String, DynamicObject> employeeMap = new HashMap<>(employees.size());
        Map<Long, DynamicObject> tempMap = new HashMap<>(employees.size());
        for(DynamicObject employee : employees){
            // With bsed descending, the first version per boid is the latest effective one.
            if(!tempMap.containsKey(employee.getLong("boid"))){
                tempMap.put(employee.getLong("boid"), employee);
            }
        }
        for(Map.Entry<Long, DynamicObject> entry : tempMap.entrySet()){
            // Results are re-keyed by employee number, so createCalPersonWithoutSalaryFile can
            // look them up from the staging row.
            employeeMap.put(boIdNumberRelMap.get(entry.getKey()), entry.getValue());
        }
        return employeeMap;
    }

    /**
     * Returns the first record whose startdate equals the row's start date, or null when none
     * does.
     */
    private DynamicObject matchEmployee(Date workStartDate, List<DynamicObject> tempList) {
        DynamicObject result = null;
        for(DynamicObject obj : tempList){
            if(SWCDateUtils.isEqual(workStartDate, obj.getDate("startdate"))){
                result = obj;
                break;
            }
        }
        return result;
    }

    /**
     * Overlap test: bsed <= endDate and (bsled >= startDate or bsled empty). An open-ended version
     * that starts before the end date therefore qualifies.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate){
        QFilter filter = new QFilter("bsed", QCP.less_equals, endDate);
        QFilter brledFilter = new QFilter("bsled", QCP.large_equals, startDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }

    /**
     * "2" when the task publishes payslips, otherwise "1"; every person built in this class passes
     * through here.
     */
    private void setSalaryStatus(DynamicObject calPerson){
        if(this.isPublishSalSlip){
            calPerson.set("salarystatus", "2");
        } else {
            calPerson.set("salarystatus", "1");
        }
    }
}
