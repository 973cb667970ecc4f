/*
 * Validates the temporary rows of one batch import before history payroll data is written.
 * checkData reads the ids and task names of the import's rows that are in status 1 or 2 and groups
 * them by task name. It looks up the non-disused payroll tasks for all of those names in one
 * query, then calls batchCheckData once per name. Each batch rejects rows whose task name has no
 * match or several matches, runs extra consistency checks for history-data import, and fails every
 * row that shares a file number. Failures are saved through DataCheckUtils, and the rows that pass
 * are sent in chunks of 500 as DataCheckServiceTask jobs to a thread pool.
 */
package kd.swc.hscs.business.hisdata.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

/**
 * 数据校验服务
 */
public class DataCheckService {

    private static final Log logger = LogFactory.getLog(DataCheckService.class);

    /**
     * Prepared
     */
    private static final String DATASTATUS_PREPARED = "1";

    /**
     * CheckFail
     */
    public static final String DATASTATUS_CHECKERROR = "2";

    /**
     * 数据校验结果主表标识
     */
    private Long verifyRecordId;

    /**
     * 批导任务标识
     */
    private Long importTaskId;

    /**
     * 写入任务类型
     */
    private String writeTaskType;

    /**
     * @param verifyRecordId 数据校验结果主表标识
     * @param importTaskId   批导任务标识
     */
    public DataCheckService(Long verifyRecordId, Long importTaskId, String writeTaskType) {
        // verifyRecordId serves both as the key for the cancellation checks and as the parent of
        // every verify detail entry built here.
        this.verifyRecordId = verifyRecordId;
        this.importTaskId = importTaskId;
        this.writeTaskType = writeTaskType;
    }

    /**
     * 数据校验：用于校验方案/期间类型是否存在,以及薪资人员薪资档案是否重复
     */
    public void checkData() {
        logger.info("checkData start,importTaskId={}", importTaskId);
        // The whole run sits in one try, so an exception in any group is logged and swallowed.
        // Jobs already submitted for earlier groups keep running, and the caller sees no error.
        try {
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_temporarydata");
            QFilter importTaskFilter = new QFilter("importtask.id", QCP.equals, importTaskId);
            importTaskFilter.and(new QFilter("datastatus", QCP.in, Arrays.asList(DATASTATUS_PREPARED, DATASTATUS_CHECKERROR)));
            // Only id and caltaskname are read here. getTemporaryList re-reads the full rows for
            // each group with the same status filter, so a row whose status changed in between is
            // skipped.
            DynamicObjectCollection tempList = dataServiceHelper.queryOriginalCollection("id,caltaskname", new QFilter[]{importTaskFilter});

            // Collectors.groupingBy throws NullPointerException on a null key. If getString
            // returns null for a row, the catch below ends the whole run.
            Map<String,  List<DynamicObject>> temporaryMap = tempList.stream().collect(Collectors.groupingBy(p ->  p.getString("caltaskname")));

            // All names are resolved in one query. For example, if name A matches two tasks and
            // name B matches none, the map holds A -> [t1, t2] and no B. batchCheckData reports
            // these as ambiguous and missing.
            Map<String,  List<DynamicObject>> calTaskMap = getCalTaskMap(temporaryMap.keySet(), writeTaskType);
            List<Long> temporaryIdList;
            for(Map.Entry<String,  List<DynamicObject>> entry : temporaryMap.entrySet()){
                // Only the ids of the group are passed on; they drive the full re-read inside
                // batchCheckData.
                temporaryIdList = entry.getValue().stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                batchCheckData(entry.getKey(), calTaskMap, temporaryIdList);
            }
        } catch (Exception ex) {
            logger.error("checkData error.", ex);
        }
        logger.info("checkData end,importTaskId={}", importTaskId);
    }

    /**
     * 查询期间类型
     * @param periodTypeNameSet
     * @return
     */
    private Map<String,Long> getPeriodTypeMap(Set<String> periodTypeNameSet){
        SWCDataServiceHelper periodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        String fields = "id,name";
        // Only period types with status "C" and enable "1" count. The map is used only to test
        // whether a name exists.
        QFilter periodTypeFilter = new QFilter("name", QCP.in, periodTypeNameSet);
        periodTypeFilter.and("status", QCP.equals, "C");
        periodTypeFilter.and("enable", QCP.equals, "1");
        DynamicObjectCollection periodTypeCollection = periodTypeHelper.queryOriginalCollection(fields, new QFilter[]{periodTypeFilter});
        // When several period types share a name, the merge function keeps the first id instead of
        // throwing on the duplicate key.
        return periodTypeCollection.stream().collect(Collectors.toMap(p-> p.getString("name"),p-> p.getLong("id"), (key1 , key2) -> key1));
    }

    /**
     * 分批执行数据校验
     * @param calTaskName
     * @param calTaskMap
     * @param temporaryIdList
     */
    private void batchCheckData(String calTaskName, Map<String,  List<DynamicObject>> calTaskMap, List<Long> temporaryIdList){
        logger.info("batchCheckData start,importTaskId={},calTaskName={}", importTaskId, calTaskName);
        // Checked before any query, so once the record is cancelled, every remaining group returns
        // here while checkData still loops over them.
        if (DataCheckUtils.isCancelOperate(verifyRecordId)) {
            logger.info("cancelOperate，importTaskId={}", importTaskId);
            return;
        }
        // 待查找的人员分组名称集合
        Set<String> empGroupNameSet = new HashSet<>(16);
        // 待查找的行政组织名称集合
        Set<String> adminOrgNameSet = new HashSet<>(16);

        DynamicObject[] dataArray = getTemporaryList(temporaryIdList, importTaskId);

        // Names are collected from every row, including rows that later fail the task lookup, so
        // one query serves the whole batch.
        Set<String> periodtypeNameSet = Arrays.asList(dataArray).stream().map(p->p.getString("periodtypename")).collect(Collectors.toSet());
        Map<String, Long> periodTypeMap = getPeriodTypeMap(periodtypeNameSet);
        // 用于存储数据校验结果
        DynamicObjectCollection verifyList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");

        DynamicObjectCollection noCheckPassList = new DynamicObjectCollection();
        // 维度工号验证、期间类型验证都通过的数据，然后再添加到列表，批量校验薪资档案
        List<DynamicObject> tempList = new ArrayList<>(10);

        // 校验通过的数据
        List<DynamicObject> passList = new ArrayList<>(10);

        List<DynamicObject> tempTaskIdList = null;
        DynamicObject calTask = null;
        // Each row ends in exactly one list: noCheckPassList, passList (no file number), or
        // tempList (has a file number and still needs the duplicate check).
        for (DynamicObject dynObj1 : dataArray) {
            tempTaskIdList = calTaskMap.get(dynObj1.getString("caltaskname"));
            // 校验方案是否存在
            if (SWCListUtils.isEmpty(tempTaskIdList)) {
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj1, "0", ImportTaskFailMsgEnum.CALTASK_NOT_EXIST, verifyRecordId));
                noCheckPassList.add(dynObj1);
            } else if (tempTaskIdList.size() > 1) {
                // 同名核算任务存在多个
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj1, DATASTATUS_CHECKERROR, ImportTaskFailMsgEnum.CALTASK_HAS_MULTIPLE_FORCHECK, verifyRecordId));
                noCheckPassList.add(dynObj1);
            } else {
                calTask = tempTaskIdList.get(0);
                // The resolved task id is written into the row object itself, and this same object
                // is later handed to DataCheckServiceTask.
                dynObj1.set("caltask",calTask.getLong("id"));
                // 历史数据导入
                if(WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)){
                    // 数据校验：是否启用薪资组 薪资方案年度与期间类型与维度信息中是否一致
                    if (checkDataForHisDataImport(verifyList, periodTypeMap, type, calTask, dynObj1)) {
                        noCheckPassList.add(dynObj1);
                        continue;
                    }else{
                        // 数据校验通过，收集需按名称查找的信息
                        // 行政组织名称有填写但未关联行政组织时，需要按名称查找行政组织
                        if (SWCStringUtils.isNotEmpty(dynObj1.getString("adminorgname")) && dynObj1.getDynamicObject("adminorg") == null) {
                            adminOrgNameSet.add(dynObj1.getString("adminorgname"));
                        }
                        // 薪资档案编号无值且人员分组名称有填写时，需要按名称查找人员分组
                        if (SWCStringUtils.isEmpty(dynObj1.getString("filenumber")) && SWCStringUtils.isNotEmpty(dynObj1.getString("empgroupname"))) {
                            empGroupNameSet.add(dynObj1.getString("empgroupname"));
                        }
                    }
                }

                // 添加校验通过的数据集合
                if (SWCStringUtils.isEmpty(dynObj1.getString("filenumber"))) {
                    passList.add(dynObj1);
                } else {
                    tempList.add(dynObj1);
                }
            }
        }

        // 按薪资档案编号分组
        Map<String, List<DynamicObject>> fileNumberMap = tempList.stream().collect(Collectors.groupingBy(p-> p.getString("filenumber")));
        // fileNumberMap中存在多个相同key的数据说明薪资档案重复
        for (Map.Entry<String, List<DynamicObject>> entry : fileNumberMap.entrySet()) {
            if(entry.getValue().size()>1){
                addSalaryFileRepeatErrorData(entry.getValue(), type, verifyList, noCheckPassList);
            }else{
                passList.addAll(entry.getValue());
            }
        }

        // 校验未通过的数据状态置为2：校验失败
        for(DynamicObject obj: noCheckPassList){
            obj.set("datastatus", DATASTATUS_CHECKERROR);
            obj.set("modifytime", new Date());
            obj.set("modifier", RequestContext.get().getCurrUserId());
        }
        if (DataCheckUtils.isCancelOperate(verifyRecordId)) {
            logger.info("cancelOperate，importTaskId={}", importTaskId);
            return;
        }
        // Every add to noCheckPassList is paired with one verify entry, so verifyList has entries
        // exactly when this list does.
        if (!SWCListUtils.isEmpty(noCheckPassList)) {
            // 将校验保存到数据校验明细，并更新原有数据主表的错误数量、数据的状态
            DataCheckUtils.saveDataCheckResult(verifyList, noCheckPassList, 0, noCheckPassList.size(), verifyRecordId);
        }
        // When nothing passed, no lookups run and no jobs are created.
        if(passList.size() == 0){
            return;
        }
        // 批量获取人员分组、行政组织，key为name，value为id
        Map<String, Long> empGroupMap = getEmpGroupMap(empGroupNameSet);
        Map<String, Long> adminOrgMap = getAdminOrgMap(adminOrgNameSet);
        // 校验通过的直接走任务插入历史薪资项目值
        List<List<DynamicObject>> batchPassList = SWCListUtils.split(passList, 500);
        DataCheckServiceTask serviceTask = null;
        for(List<DynamicObject> list: batchPassList){
            // All rows in a batch share one caltaskname, so calTask is the single task resolved
            // for this group. RequestContext is passed explicitly because the job runs on a pool
            // thread.
            serviceTask = new DataCheckServiceTask(RequestContext.get(), list, verifyRecordId, calTask, writeTaskType, empGroupMap, adminOrgMap);
            // submit returns at once and nothing waits for the jobs, so the end log marks
            // submission, not completion.
            SWCThreadPoolFactory.getHisdataIntegrateThreadpool().submit(serviceTask);
        }
        logger.info("batchCheckData end,importTaskId={},calTaskName={}", importTaskId, calTaskName);
    }

    /**
     * 数据校验
     * 数据校验：是否启用薪资组 薪资方案年度与期间类型与维度信息中是否一致
     * 1. checkdate检查项：是否启用薪资组 ->数据校验失败
     * 2. 检查项：方案与薪资组是否一致 ->数据校验重复
     * 3. 检查项：是否启用薪资方案 ->数据校验失败
     * 4. 检查项：方案与薪资方案是否一致 ->数据校验重复
     * 5. 检查项：薪资期间类型是否存在 ->数据校验失败
     * 6. 检查项：方案与薪资期间类型是否一致 ->数据校验重复
     * 7. 若数据校验失败，不继续进行后续校验
     */
    private boolean checkDataForHisDataImport(DynamicObjectCollection verifyList, Map<String, Long> periodTypeMap, DynamicObjectType type, DynamicObject calTask, DynamicObject dynObj){
        // Checks stop at the first failure, after adding exactly one verify entry. A true result
        // means the row is rejected. First, the row's payroll group must have enable "1".
        if (!"1".equals(dynObj.getString("payrollgroup.enable"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj,"0", ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST, verifyRecordId));
            return true;
        }
        // 方案与薪资组是否一致
        if (calTask.getLong("payrollgroup.id") != dynObj.getLong("payrollgroup.id")) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj, "1", ImportTaskFailMsgEnum.CALTASK_AND_PAYROLLGROUP_NOT_MATCH, verifyRecordId));
            return true;
        }
        // 判断薪资方案
        if (0 != dynObj.getLong("payrollscene.id") && !"1".equals(dynObj.getString("payrollscene.enable"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj,"0", ImportTaskFailMsgEnum.PAYROLLSCENCE_NOT_EXIST, verifyRecordId));
            return true;
        }
        // 判断方案与薪资方案是否一致
        if (0 != dynObj.getLong("payrollscene.id") && calTask.getLong("payrollscene.id") != dynObj.getLong("payrollscene.id")) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj, "1", ImportTaskFailMsgEnum.CALTASK_AND_PAYROLLSCENCE_NOT_MATCH, verifyRecordId));
            return true;
        }
        // 判断薪资期间类型
        if (!periodTypeMap.containsKey(dynObj.getString("periodtypename"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj, "0", ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST, verifyRecordId));
            return true;
        }
        // 方案的期间类型 与期间
        if (!SWCStringUtils.equals(calTask.getString("periodtype.name"), dynObj.getString("periodtypename"))
                || !SWCStringUtils.equals(calTask.getString("period.name"), dynObj.getString("periodname"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj,"1", ImportTaskFailMsgEnum.CALTASK_AND_CALPERIOD_NOT_MATCH, verifyRecordId));
            return true;
        }
        // False means the row passed every check, and the caller goes on to collect its lookup
        // names.
        return false;
    }

    /**
     * 查询人员分组
     * @param empGroupNameSet
     * @return
     */
    private Map<String, Long> getEmpGroupMap(Set<String> empGroupNameSet){
        // An empty set returns an empty map without running a query.
        if(empGroupNameSet.size() == 0){
            return new HashMap<String, Long>(0);
        }
        SWCDataServiceHelper empGroupDataServiceHelper = new SWCDataServiceHelper("hbss_empgroup");
        QFilter empGroupFilter = new QFilter("name", QCP.in, empGroupNameSet);
        empGroupFilter.and("status", QCP.equals, "C");
        empGroupFilter.and("enable", QCP.equals, "1");
        DynamicObjectCollection comEmpGroupList = empGroupDataServiceHelper.queryOriginalCollection("id,name", new QFilter[]{empGroupFilter});
        return comEmpGroupList.stream().collect(
                Collectors.toMap(p-> p.getString("name"),p-> p.getLong("id"), (key1 , key2) -> key1));
    }

    /**
     * 查询行政组织
     * @param adminOrgNameSet
     * @return
     */
    private Map<String, Long> getAdminOrgMap(Set<String> adminOrgNameSet){
        // As with groups, an empty set skips the query.
        if(adminOrgNameSet.size() == 0){
            return new HashMap<String, Long>(0);
        }
        SWCDataServiceHelper empGroupDataServiceHelper = new SWCDataServiceHelper("haos_adminorghr");
        QFilter empGroupFilter = new QFilter("name", QCP.in, adminOrgNameSet);
        empGroupFilter.and("status", QCP.equals, "C");
        // Orgs are filtered with BaseDataHisHelper.getHisCurrFilter instead of the enable flag
        // used for groups and period types. Duplicate names keep the first id found.
        empGroupFilter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObjectCollection adminOrgList = empGroupDataServiceHelper.queryOriginalCollection("id,name", new QFilter[]{empGroupFilter});
        return adminOrgList.stream().collect(
                Collectors.toMap(p-> p.getString("name"),p-> p.getLong("id"), (key1 , key2) -> key1));
    }

    /**
     * check薪资档案是否重复：添加薪资档案重复的错误数据到表
     * @param list ，重复薪资档案的数据集合
     * @param type ,数据校验结果表单对应的实体类型
     * @param verifyList， 存储数据校验结果明细数据的集合
     * @param noCheckPassList， 数据校验没通过的数据集合
     */
    private void addSalaryFileRepeatErrorData(List<DynamicObject> list, DynamicObjectType type,
                                                     DynamicObjectCollection verifyList, DynamicObjectCollection noCheckPassList) {
        // Each row of a duplicate group gets its own verify entry and is marked failed.
        for(DynamicObject dynObj : list) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, dynObj, DATASTATUS_CHECKERROR,
                    ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST, verifyRecordId));
            noCheckPassList.add(dynObj);
        }
    }

    /**
     * 获取hsas_temporarydata临时表的数据
     * @param temporaryIdList
     * @param importTaskId
     * @return
     */
    private DynamicObject[] getTemporaryList(List<Long> temporaryIdList, Long importTaskId){
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_temporarydata");
        // The reference fields payrollgroup and payrollscene are loaded whole, so nested values
        // such as payrollgroup.enable can be read in checkDataForHisDataImport.
        String fields = "id,datastatus,modifier,modifytime,caltaskname,caltask.id,"
                + "payrollgroup,payrollscene,periodtypename,periodname,empnumber,empname,"
                + "filenumber,adminorg,adminorgname,empgroup,empgroupname,workstartdate";
        // The ids are restricted again by import task and by status 1 or 2, so rows outside that
        // state are dropped.
        QFilter ineIdFilter = new QFilter("id", QCP.in, temporaryIdList);
        ineIdFilter.and(new QFilter("importtask.id", QCP.equals, importTaskId));
        ineIdFilter.and("datastatus", QCP.in, Arrays.asList(DATASTATUS_PREPARED, DATASTATUS_CHECKERROR));
        // The objects returned here are later changed with set() and read through references such
        // as adminorg.
        return dataServiceHelper.query(fields, new QFilter[]{ineIdFilter});
    }

    /**
     * 查询核算任务
     * @param nameSet
     * @param writeTaskType
     * @return
     */
    private Map<String,  List<DynamicObject>> getCalTaskMap(Set<String> nameSet, String writeTaskType){
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,periodtype.name,period.name,period.id,startdate,enddate,tasktype";
        QFilter qFilter = new QFilter("name", QCP.in, nameSet);
        // Disused tasks are never matched.
        qFilter.and("taskstatus", QCP.not_equals, CalPayrollTaskStateEnum.DISUSED.getCode());
        // The COMMON type accepts task types "0" and "1". Any other write type, not only history
        // import, falls to type "2".
        if(WriteTaskTypeEnum.COMMON.getCode().equals(writeTaskType)){
            qFilter.and("tasktype", QCP.in, new String[]{"0", "1"});
        }else{
            // 否则只查询适用于历史数据导入的核算任务
            qFilter.and("tasktype", QCP.equals, "2");
        }
        DynamicObjectCollection tempList = dataServiceHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        // Tasks are grouped by name so that batchCheckData can detect ambiguous names from the
        // size of each list.
        return tempList.stream().collect(Collectors.groupingBy(p ->  p.getString("name")));
    }

}
