/*
 * Validates a batch of imported payroll rows for one calculation task on a worker thread, checking
 * each row against employee and salary file records. call() splits rows by whether a file number
 * is filled in, bulk-loads employees and current salary files, and checks each row. Rows without a
 * file number are settled in checkDataForNoFileNumber. Rows whose file passes the first checks are
 * collected by salary file id and checked as a batch in checkFileHasHisAndRepeat, which drops
 * files already in this task or, for tasks that are not history imports, files that conflict with
 * sibling tasks, then needs a salary file version for the task. Failures add one verify detail and
 * one failed row, and the whole result is saved through DataCheckUtils.
 */
package kd.swc.hscs.business.hisdata.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;
import kd.swc.hsbp.business.addperson.rulefilte.AddPersonByRuleHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.jetbrains.annotations.NotNull;

/**
 * description：校验导入数据线程
 */
public class DataCheckServiceTask implements Callable<String> {

    private static final Log logger = LogFactory.getLog(DataCheckServiceTask.class);
    /**
     * Captured on the submitting thread and copied into the worker thread at the start of call, so
     * that later RequestContext.get() calls return that user id and trace id.
     */
    private RequestContext requestContext;
    /**
     * The import rows this task checks; they are changed in place (status, modifier, modify time,
     * empgroup, adminorg) before being saved.
     */
    private List<DynamicObject> temporaryList;
    /**
     * Calculation task record; the code reads its id, payrollgroup.id, payrollscene.id, period.id,
     * tasktype, startdate and enddate.
     */
    private DynamicObject calTask;
    private Long verifyRecordId;
    /**
     * Compared with the HISDATAIMPORT code to decide whether the sibling-task check in
     * checkCalTaskFileIdForCommon runs.
     */
    private String writeTaskType;
    /**
     * Group name to id lookup, used only for rows without a file number; rows with a file are
     * matched against the salary file version instead.
     */
    private Map<String, Long> empGroupMap;
    private Map<String, Long> adminOrgMap;

    public DataCheckServiceTask(RequestContext requestContext, List<DynamicObject> temporaryList,Long verifyRecordId,DynamicObject calTask,String writeTaskType
    ,Map<String, Long> empGroupMap,Map<String, Long> adminOrgMap) {
        this.requestContext = requestContext;
        this.temporaryList = temporaryList;
        this.verifyRecordId = verifyRecordId;
        this.calTask = calTask;
        this.writeTaskType =writeTaskType;
        this.empGroupMap  = empGroupMap;
        this.adminOrgMap  = adminOrgMap;
    }

    @Override
    public String call() throws Exception {

        // Must run before any RequestContext.get() below, since the pool thread does not carry the
        // caller's context otherwise.
        RequestContext.copyAndSet(this.requestContext);
        logger.info("dataCheckTask begin,importTaskId={},traceId={}", calTask.getLong("id"),RequestContext.get().getTraceId());
        try{
            // A cancelled verify record ends the task at once with nothing saved.
            if (DataCheckUtils.isCancelOperate(verifyRecordId)){
                logger.info("cancelOperate");
                return null;
            }

            // 导入数据的人员工号
            Set<String> empNumberSet = new HashSet<>(16);
            // 导入数据的任职记录编号
            Set<String> fileNumberSet = new HashSet<>(16);
            // Each row feeds exactly one set, employee number if the file number is empty and file
            // number otherwise, so each set needs just one query.
            for (DynamicObject obj : this.temporaryList){
                if (SWCStringUtils.isEmpty(obj.getString("filenumber"))){
                    empNumberSet.add(obj.getString("empnumber"));
                }else {
                    fileNumberSet.add(obj.getString("filenumber"));
                }
            }
            //校验成功的数据
            DynamicObjectCollection checkPassList = new DynamicObjectCollection();
            // <工号,员工信息>
            Map<String,List<DynamicObject>> personMap = getPersonData(empNumberSet);
            // <任职记录编号,任职记录信息>
            Map<String,DynamicObject> fileMap = getSalaryFileData(fileNumberSet);
            // Gets exactly one detail per failed row, so its size is used as the fail count below.
            DynamicObjectCollection verifyList = new DynamicObjectCollection();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");

            DynamicObjectCollection noCheckPassList = new DynamicObjectCollection();
            // Rows that passed the first file checks, keyed by salary file id, held back for the
            // batch check in checkFileHasHisAndRepeat.
            Map<Long, DynamicObject> temporaryMap = new HashMap<>(16);
            DynamicObject salaryFile = null;

            for (DynamicObject temporary : this.temporaryList){
                //判断不填写任职记录编号的数据
                if (SWCStringUtils.isEmpty(temporary.getString("filenumber"))){
                    // These rows are fully decided in the helper and never reach temporaryMap.
                    checkDataForNoFileNumber(checkPassList, personMap, verifyList, type, noCheckPassList, temporary);
                    continue;
                }else {
                    salaryFile = fileMap.get(temporary.getString("filenumber"));
                }
                // The file number matched no current salary file in the status range queried by
                // getSalaryFileData.
                if (salaryFile == null){
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0", ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST, this.verifyRecordId));
                    noCheckPassList.add(temporary);
                    continue;
                }
                // The salary file must belong to the same payroll group as the calculation task.
                if (salaryFile.getLong("payrollgroup.id") != calTask.getLong("payrollgroup.id")){
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1", ImportTaskFailMsgEnum.SALARYFILE_AND_PAYROLLGROUP_NOT_MATCH, this.verifyRecordId));
                    noCheckPassList.add(temporary);
                    continue;
                }
                // Both employee number and person name on the file must equal the row's values;
                // for example, a matching number with a different name fails as
                // SALARYFILE_AND_PERSON_NOT_EXIST.
                if (salaryFile.getString("employee.empnumber").equals(temporary.getString("empnumber")) && salaryFile.getString("employee.person.name").equals(temporary.getString("empname"))){
                    temporaryMap.put(salaryFile.getLong("id"), temporary);
                }else {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1", ImportTaskFailMsgEnum.SALARYFILE_AND_PERSON_NOT_EXIST, this.verifyRecordId));
                    noCheckPassList.add(temporary);
                }
            }
            // The batch check adds its own failures to verifyList and noCheckPassList and returns
            // only the rows that passed.
            checkPassList.addAll(checkFileHasHisAndRepeat(verifyList, type, noCheckPassList, temporaryMap));
            Integer failCount;
            Integer successCount;
            // Every failed row is stamped with status "2", the current time and the current user
            // before saving.
            for(DynamicObject obj : noCheckPassList){
                obj.set("datastatus", "2");
                obj.set("modifytime", new Date());
                obj.set("modifier", RequestContext.get().getCurrUserId());
            }
            // Worked example: 10 rows and 3 detail records give failCount 3 and successCount 7.
            failCount = verifyList.size();
            successCount = this.temporaryList.size() - failCount;
            // Failed rows are put into the same collection as passed rows, so every row is saved
            // with its new status; the collection then holds both outcomes.
            checkPassList.addAll(noCheckPassList);
            // Checked again after validation, so a cancel made during the checks throws away the
            // results instead of saving them.
            if (DataCheckUtils.isCancelOperate(verifyRecordId)){
                logger.info("cancelOperate");
                return null;
            }
            logger.info("successCount={}，failCount={}", successCount, failCount);
            DataCheckUtils.saveDataCheckResult(verifyList, checkPassList, successCount, failCount, this.verifyRecordId);
        }catch (Exception e){
            logger.error("dataCheckServiceTask error", e);
            DynamicObjectCollection tempList = new DynamicObjectCollection();
            tempList.addAll(this.temporaryList);
            DataCheckUtils.saveDataAfterException(tempList,this.verifyRecordId);
            // Progress is recorded as 0 done out of the batch size.
            DataCheckUtils.updateDataCheckProgress(0, tempList.size(), this.verifyRecordId);
        }
        logger.info("dataCheckTask end,importTaskId={},traceId={}", calTask.getLong("id"),RequestContext.get().getTraceId());
        // Always returns null; the task's result is only what it saves.
        return null;
    }

    /**
     *  校验没有填写任职记录编号的数据
     */
    private void checkDataForNoFileNumber(DynamicObjectCollection checkPassList, Map<String, List<DynamicObject>> personMap, DynamicObjectCollection verifyList, DynamicObjectType type, DynamicObjectCollection noCheckPassList, DynamicObject temporary) {
        // The row ends either in checkPassList, or in verifyList plus noCheckPassList; each
        // failing branch returns at once, so at most one reason is recorded.
        List<DynamicObject> empObjList = personMap.get(temporary.getString("empnumber"));
        Date workStartDate = temporary.getDate("workstartdate");
        //判断工号对应的员工是否存在
        if (SWCListUtils.isEmpty(empObjList)) {
            //不存在，人员错误
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0",
                    ImportTaskFailMsgEnum.PERSON_NOT_EXIST, this.verifyRecordId));
            noCheckPassList.add(temporary);
            return;
        }
        // With a start date filled in, the row passes if any one of the employee records under
        // this number has both the same person name and the same start date.
        if(workStartDate != null){
            boolean isMatch = false;
            //填写 工号+人员+入职日期 ，判断三者是否匹配
            for(DynamicObject empObj : empObjList){
                if(SWCStringUtils.equals(empObj.getString("person.name"),temporary.getString("empname"))
                        && SWCDateUtils.isEqual(workStartDate, empObj.getDate("startdate"))){
                    isMatch = true;
                    break;
                }
            }
            if(!isMatch){
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1",
                        ImportTaskFailMsgEnum.EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH, this.verifyRecordId));
                noCheckPassList.add(temporary);
                return;
            }
        }else {
            //没有填写入职日期，判断工号+人员是否匹配
            DynamicObject empObj = empObjList.get(0);
            // Without a start date, only the first record returned for the number is compared, so
            // the result depends on query order when a number has several records.
            if(!SWCStringUtils.equals(empObj.getString("person.name"),temporary.getString("empname"))){
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1",
                        ImportTaskFailMsgEnum.EMPNUMBER_AND_NAME_NOT_MATCH, this.verifyRecordId));
                noCheckPassList.add(temporary);
                return;
            }
        }

        //考勤人员组是否存在
        if (SWCStringUtils.isNotEmpty(temporary.getString("empgroupname"))){
            // An optional group name must resolve through empGroupMap; the resolved id is written
            // to the row's empgroup.
            Long empGroupId = this.empGroupMap.get(temporary.getString("empgroupname"));
            if (empGroupId == null){
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0",
                        ImportTaskFailMsgEnum.EMPGROUP_NOT_EXIT, this.verifyRecordId));
                noCheckPassList.add(temporary);
                return;
            }
            temporary.set("empgroup", empGroupId);
        }

        //未设置行政组织时，按名称匹配行政组织
        if (temporary.getDynamicObject("adminorg") == null){
            if (SWCStringUtils.isNotEmpty(temporary.getString("adminorgname"))){
                Long adminOrgId = this.adminOrgMap.get(temporary.getString("adminorgname"));
                if (adminOrgId == null){
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0",
                            ImportTaskFailMsgEnum.ADMINORG_NOT_EXIST, this.verifyRecordId));
                    noCheckPassList.add(temporary);
                    return;
                }
                temporary.set("adminorg", adminOrgId);
            }
        }
        // Status "3" marks a row that passed every check.
        temporary.set("datastatus", "3");
        temporary.set("modifytime", new Date());
        temporary.set("modifier", RequestContext.get().getCurrUserId());
        checkPassList.add(temporary);
    }

    /**
     * 获取员工数据
     * @param empNumberSet 员工工号集合
     * @return <员工工号,员工数据>
     */
    private Map<String, List<DynamicObject>> getPersonData(Set<String> empNumberSet) {
        // Empty input returns an empty map without running a query.
        if(empNumberSet == null || empNumberSet.size() == 0){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        // Adds BaseDataHisHelper's current-record condition to the number filter.
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("empnumber,person.name,startdate", new QFilter[]{filter});
        // Grouped into lists because one employee number may return several records, which
        // checkDataForNoFileNumber then compares.
        return result.stream().collect(Collectors.groupingBy(obj -> obj.getString("empnumber")));
    }

    /**
     * 该任职记录有他的任职经历，并且同一地组织内，该任职记录不能重复（比如：同一个人员被导入两条任职记录数据），提示失败
     */
    @NotNull
    private DynamicObjectCollection checkFileHasHisAndRepeat(DynamicObjectCollection verifyList, DynamicObjectType type,
                                              DynamicObjectCollection noCheckPassList, Map<Long, DynamicObject> temporaryMap) {
        logger.info("checkFileHasHisAndRepeat start,importTaskId={}", this.calTask.getLong("id"));
        // No rows reached the batch check, so no queries are made.
        if(temporaryMap.size() == 0){
            return new DynamicObjectCollection();
        }
        //导入数据有任职记录，并且未查询到任职经历
        Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap = new HashMap<>(temporaryMap.size());

        //有任职记录的数据的过滤条件（有任职记录id）
        Set<Long> tempIdList = temporaryMap.keySet().stream().collect(Collectors.toSet());

        //校验同期间管理组织内的任职经历重复性，返回有任职记录，但不能准确匹配出任职经历的任职记录的任职记录id
        List<Long> salaryFileIdList = checkCurrentCalTaskFileRepeatData(calTask, tempIdList, repeatCheckErrorMap);
        //计算任务方式不是数据导入时，删除其他计算任务中匹配的任职经历版本记录
        if (!WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(this.writeTaskType)){
            // Replaces the list with the ids that remain after the sibling-task rules for the
            // current task type.
            salaryFileIdList = checkCalTaskFileIdForCommon(calTask, salaryFileIdList,repeatCheckErrorMap);
        }
        Map<Long,DynamicObject> salaryFileMap = new HashMap<>(16);
        // 查询任职经历数据（hsas_salaryfile）
        if (calTask.getLong("payrollscene.id") != 0){
            if(salaryFileIdList.size() >0){
                // Loads the task view for this task id and the current user; its rule id and dates
                // drive the filtering below.
                CalPayRollTaskVO taskVO = CalPersonHelper.queryCalPayRollTask(Long.valueOf(calTask.getLong("id")), Long.valueOf(RequestContext.get().getCurrUserId()));
                List<Long> salaryFileVidList = FilterSalaryFileByBaseRule.createInstance().matchSalaryFileVIdList(salaryFileIdList, taskVO);
                // 引用规则筛选人员
                if(taskVO.getRuleId() != null && taskVO.getRuleId() != 0) {
                    salaryFileVidList = AddPersonByRuleHelper.filterPersonWithRule(salaryFileVidList, taskVO, taskVO.getStartdate(), taskVO.getEnddate());
                }
                //任职经历  <任职记录ovid，任职经历数据>
                salaryFileMap = getSalaryFileHisData(salaryFileVidList);
            }
        }else{
            salaryFileMap = matchSalaryFileHisData(salaryFileIdList);
        }

        DynamicObjectCollection checkPassList = new DynamicObjectCollection();
        DynamicObject salaryFile = null;
        ImportTaskFailMsgEnum tempFail = null;
        DynamicObject temporary = null;
        for(Map.Entry<Long, DynamicObject> entry : temporaryMap.entrySet()){
            salaryFile = salaryFileMap.get(entry.getKey());
            // No version was found for this file: a reason recorded by the repeat checks is used
            // if present; otherwise the file has no valid version for the task.
            if(salaryFile == null){
                tempFail = repeatCheckErrorMap.get(entry.getKey());
                if(tempFail != null){
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "2",
                            tempFail, this.verifyRecordId));
                }else{
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "0",
                            ImportTaskFailMsgEnum.CAPPERIOD_NOT_EFFECTIVE_VERSION, this.verifyRecordId));
                }
                noCheckPassList.add(entry.getValue());
            }else{
                temporary = entry.getValue();
                //行政组织是否与任职经历匹配
                DynamicObject adminOrg = temporary.getDynamicObject("adminorg");
                // A row without admin org but with a name must match the version's admin org name,
                // then takes its id; a row with an admin org must carry the same id as the
                // version.
                if(adminOrg == null){
                    if(SWCStringUtils.isNotEmpty(temporary.getString("adminorgname"))){
                        if(!SWCStringUtils.equals(temporary.getString("adminorgname"),salaryFile.getString("adminorg.name"))){
                            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "1",
                                    ImportTaskFailMsgEnum.SALARYFILE_AND_ADMINORG_NOT_MATCH, this.verifyRecordId));
                            noCheckPassList.add(entry.getValue());
                            continue;
                        }
                        temporary.set("adminorg",salaryFile.getLong("adminorg.id"));
                    }
                }else if(adminOrg.getLong("id") != salaryFile.getLong("adminorg.id")){
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "1",
                            ImportTaskFailMsgEnum.SALARYFILE_AND_ADMINORG_NOT_MATCH, this.verifyRecordId));
                    noCheckPassList.add(entry.getValue());
                    continue;
                }
                // An optional group name must equal the version's group name, and the version's
                // group id is copied to the row.
                if(SWCStringUtils.isNotEmpty(temporary.getString("empgroupname"))){
                    if(!SWCStringUtils.equals(temporary.getString("empgroupname"),salaryFile.getString("empgroup.name"))){
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(), "1",
                                ImportTaskFailMsgEnum.SALARYFILE_AND_EMPGROUP_NOT_MATCH, this.verifyRecordId));
                        noCheckPassList.add(entry.getValue());
                        continue;
                    }
                    temporary.set("empgroup",salaryFile.getLong("empgroup.id"));
                }
                // The row passed every check on the salary file version.
                entry.getValue().set("datastatus", "3");
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
                checkPassList.add(entry.getValue());
            }
        }
        logger.info("checkFileHasHisAndRepeat end,importTaskId={}", this.calTask.getLong("id"));

        return checkPassList;
    }

    /**
     * 每个任职记录取生效日期最晚的任职经历版本
     */
    private Map<Long, DynamicObject> matchSalaryFileHisData(List<Long> fileIdList) {
        // Empty input returns an empty map without a query.
        if(SWCListUtils.isEmpty(fileIdList)){
            return new HashMap<>(0);
        }
        Long currentUserId = RequestContext.get().getCurrUserId();
        // Keeps versions of the given files with paystatus "1", the helper's version condition and
        // a valid data status, whose range overlaps the task period: starting no later than the
        // task end and ending no earlier than the task start.
        QFilter filter = new QFilter("boid", "in", fileIdList);
        filter.and("paystatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        filter.and("bsed", "<=", calTask.getDate("enddate"));
        filter.and("bsled", ">=", calTask.getDate("startdate"));
        // Adds the current user's data permission filters to the same filter; a null result adds
        // none.
        List<QFilter> qFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(currentUserId.longValue(), "/UHMBBGZQ65X",
                "hsas_salaryfile", "47150e89000000ac");
        if (qFilterList != null) {
            qFilterList.stream().forEach(qFilter -> filter.and(qFilter));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Rows of one number come sorted by bsed from latest to earliest, so the first row seen
        // for each boid has the latest start date.
        DynamicObjectCollection fileHisData = helper.queryOriginalCollection("id,boid,adminorg.id,adminorg.name,empgroup.id,empgroup.name", new QFilter[]{filter}, "number asc,bsed desc");
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(fileHisData.size());
        for(DynamicObject obj : fileHisData){
            //按生效日期倒序，只保留每个任职记录的第一条
            if(salaryFileMap.containsKey(obj.getLong("boid"))){
                continue;
            }
            salaryFileMap.put(obj.getLong("boid"), obj);
        }
        return salaryFileMap;
    }


    /**
     * 获取当前生效的任职记录信息
     */
    private Map<String,DynamicObject> getSalaryFileData(Set<String> fileNumberSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,number,employee.empnumber,employee.person.name,payrollgroup.id";
        // Keeps only current records with status C, B or A.
        QFilter filter = new QFilter("number", "in", fileNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "in", new String[]{"C","B","A"});
        DynamicObjectCollection list = helper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        // Keyed by file number; Collectors.toMap throws IllegalStateException if two returned
        // records share a number.
        return list.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj-> obj));
    }

    /**
     * 获取当前任职经历数据
     */
    public Map<Long, DynamicObject> getSalaryFileHisData(List<Long> fileVIdList){
        // Empty input returns an empty map without a query.
        if(SWCListUtils.isEmpty(fileVIdList)){
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,boid,adminorg.id,adminorg.name,empgroup.id,empgroup.name";
        // Loads versions by their own id but keys them by boid, the salary file id used in
        // temporaryMap; toMap throws if two versions share a boid.
        QFilter filter = new QFilter("id", "in", fileVIdList);
        DynamicObjectCollection list = helper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        return list.stream().collect(Collectors.toMap(obj -> obj.getLong("boid"), obj-> obj));
    }

    /**
     * 当前计算任务中是否有当前导入的任职信息
     * @param calTask {@code DynamicObject}
     * @param salaryFileIdSet 当前任职记录ID集合
     * @return 需要查任职经历的任职记录ID
     */
    private List<Long> checkCurrentCalTaskFileRepeatData(DynamicObject calTask, Set<Long> salaryFileIdSet,
                                                         Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap) {
        // Empty input returns an empty list without a query.
        if(salaryFileIdSet.size() == 0){
            return new ArrayList<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,salaryfile.id";
        // Finds calculation person rows in this task that already reference any of the files.
        QFilter filter = new QFilter("caltask.id", "=", calTask.getLong("id"));
        filter.and("salaryfile.id", "in", salaryFileIdSet);
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Set<Long> repeatFileIdSet = result.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());

        //已存在的记录加入错误信息
        repeatFileIdSet.forEach(obj -> {
            // Each file already in this task is marked SALARYFILE_HAS_EXIST.
            ImportTaskFailMsgEnum itfme = repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST);
        });

        // Changes the caller's set in place; the ids left are returned as a new list.
        salaryFileIdSet.removeAll(repeatFileIdSet);
        return salaryFileIdSet.stream().collect(Collectors.toList());
    }

    /**
     * 记录当前计算任务与其他计算任务有效的任职经历ID
     *
     * @param calTask           当前计算任务
     * @param salaryFileIdList  需要校验的任职记录id
     * @param repeatCheckErrorMap 错误map
     * @return 需要继续校验的任职记录id
     */
    private List<Long> checkCalTaskFileIdForCommon(DynamicObject calTask, List<Long> salaryFileIdList, Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap) {
        // Empty input returns an empty list without a query.
        if(salaryFileIdList.size() == 0){
            return new ArrayList<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Finds other tasks with the same payroll group, scene and period, task type "0", and
        // status other than DISUSED.
        QFilter filter = new QFilter("payrollgroup.id", "=", calTask.getLong("payrollgroup.id"));
        filter.and("payrollscene.id", "=", calTask.getLong("payrollscene.id"));
        filter.and("period.id", "=", calTask.getLong("period.id"));
        filter.and("tasktype", "=", "0");
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("id", "!=", calTask.getLong("id"));
        //查询相同期间、场景、薪资核算组的计算任务ID
        DynamicObjectCollection calTaskList = helper.queryOriginalCollection("id", new QFilter[]{filter});
        Set<Long> calTaskIdSet =  calTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // With no sibling task, a type "0" task keeps every file, and any other type fails every
        // file as SALARYFILE_NOT_EXIST_IN_CALTASK.
        if(calTaskIdSet.size() == 0){
            //任务类型为0时全部有效
            if("0".equals(calTask.getString("tasktype"))){
                return salaryFileIdList;
            }
            //其他任务类型，所有数据都不在计算任务中
            salaryFileIdList.forEach(obj -> {
                ImportTaskFailMsgEnum itfme = repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK);
            });
            return new ArrayList<>(0);
        }
        // The same helper is pointed at the calculation person entity to find which files the
        // sibling tasks already contain.
        helper.setEntityName("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        qFilter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection result = helper.queryOriginalCollection("salaryfile.id", new QFilter[]{qFilter});

        List<Long> existFileIdList = result.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
        //任务类型为0时，不在其他计算任务中存在的数据才校验
        if("0".equals(calTask.getString("tasktype"))){
            salaryFileIdList.removeAll(existFileIdList);
            existFileIdList.forEach(obj -> {
                ImportTaskFailMsgEnum itfme = repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST_IN_CALTASK);
            });
            return salaryFileIdList;
        }
        // For other types the rule is reversed: with files 1, 2 and 3 and only file 2 in a sibling
        // task, the result is 2, and 1 and 3 are marked SALARYFILE_NOT_EXIST_IN_CALTASK.
        salaryFileIdList.removeAll(existFileIdList);
        salaryFileIdList.forEach(obj -> {
            ImportTaskFailMsgEnum itfme = repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK);
        });
        return existFileIdList;
    }
}
