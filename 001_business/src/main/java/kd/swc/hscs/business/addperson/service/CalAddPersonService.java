/*
 * Builds payroll calculation person records (hsas_calperson) for one payroll task from a list of
 * salary file version ids. Each public entry point first runs queryFile, which loads the file
 * versions and collects person, employee, position and managing-scope ids. It then runs
 * batchGetFileData, which uses those ids and the task's start and end dates to load related
 * history rows into maps keyed by business id. The fill methods take one row from each map for
 * each file and copy its id or fields onto a new record. batchAddCalPerson saves the records, may
 * generate proration and links on-hold bills, while batchGetCalPerson and
 * createWriteInCalPersonList only return the records.
 */
package kd.swc.hscs.business.addperson.service;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService;
import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

public class CalAddPersonService {
    public final Log log = LogFactory.getLog(CalAddPersonService.class);
    // 薪资核算任务ID
    private long payrolltaskId;
    // 薪资核算薪资档案版本ids
    private List<Long> fileVids;
    // 是否异常添加中添加的核算人员，确定addfiletype
    private Boolean isExc = Boolean.FALSE;
    // 异常添加的核算人员， 用于标记addfiletype 的添加方式
    private Set<Long> exceptionFilevs = new HashSet<>(16);

    // 人员ids
    private List<Long> personhrIds = new ArrayList<>(500);
    // 薪酬档案ids
    private List<Long> salaryFileBoIds = new ArrayList<>(500);
    // 任职信息ids
    private List<Long> empolyeeIds = new ArrayList<>(500);
    // 职位经历ids
    private List<Long> empposorgrelIds = new ArrayList<>(500);
    // 管理范围组ids
    private List<Long> manascoperecordIds = new ArrayList<>(500);
    // 薪资核算任务开始日期
    private Date startDate;
    // 薪资核算任务结束日期
    private Date endDate;
    // 薪资核算任务
    private DynamicObject taskDy;
    // 薪资档案
    private List<DynamicObject> filevObjs;
    /**
     * Maps filled by batchGetFileData, each grouping query rows by the business id that the fill
     * methods look up. groupingBy keeps each group in query order, so for the queries sorted by id
     * then bsed, getLastDy returns the row with the latest bsed that overlaps the task period.
     */
    private Map<Long, List<DynamicObject>> empposorgrelMap;
    private Map<Long, List<DynamicObject>> manascoperecordMap;
    private Map<Long, List<DynamicObject>> personMap;
    /**
     * Filled from current-version rows only (addHisCurrFilter), with no task date filter;
     * fillPersonInfo copies sourcevid from it.
     */
    private Map<Long, List<DynamicObject>> pernontspropMap;
    private Map<Long, List<DynamicObject>> pertspropMap;
    private Map<Long, List<DynamicObject>> employeeMap;
    /**
     * Rows for each employee are sorted by bsed descending, so the forward scan in
     * fillEmployeeInfo meets the latest matching job record first.
     */
    private Map<Long, List<DynamicObject>> empjobrelMap;
    private Map<Long, List<DynamicObject>> empentrelMap;
    private Map<Long, List<DynamicObject>> trialperiodMap;
    /**
     * Filled from current-version rows with no date filter; fillEmployeeInfo stores the sourcevid,
     * not the row id.
     */
    private Map<Long, List<DynamicObject>> perserlenMap;
    // 薪资档案锁定状态map：薪资档案boid->锁定状态码
    private Map<Long, String> onHoldBillMap;
    /**
     * Created lazily, only when on-hold file records exist; otherwise it stays null, which
     * createAndSaveCalTableList checks before reading it. Keys are salary file boids.
     */
    private Map<Long, String> salaryFileOnHoldStatusMap;

    /**
     * Current thread id as text, set at the start of each entry point and used only as a log
     * prefix.
     */
    private String tid;

    // 只处理需要重置的薪资档案
    private List<Long> onholdFileIds = new ArrayList<>(10);

    public Boolean getExc() {
        return isExc;
    }

    public Set<Long> getExceptionFilevs() {
        return exceptionFilevs;
    }

    /**
     * The set must hold salary file boids, because the builders compare it with each file's boid
     * and not with its version id.
     */
    public void setExceptionFilevs(Set<Long> exceptionFilevs) {
        this.exceptionFilevs = exceptionFilevs;
    }

    /**
     * Must be set before createAndSaveCalTableList or createWriteInCalPersonList runs, because
     * both read the flag while they build each record.
     */
    public void setExc(Boolean exc) {
        isExc = exc;
    }

    /**
     * When true, createAndSaveCalTableList and createWriteInCalPersonList set salarystatus 2
     * instead of 1; getCalPersonList always uses 1.
     */
    private boolean islssuepayslip;
    /**
     * Copies fileIds into a new list but keeps the onHoldBillMap reference. setOnHoldStatus calls
     * get on that map for every file, so the map must not be null.
     */
    public CalAddPersonService(DynamicObject task, List<Long> fileIds, Map<Long, String> onHoldBillMap, boolean islssuepayslip) {
        payrolltaskId = task.getLong("id");
        taskDy = task;
        fileVids = new ArrayList<>(fileIds);
        this.onHoldBillMap = onHoldBillMap;
        this.islssuepayslip = islssuepayslip;
    }

    /**
     * Full add flow: load the files, load the related history, then build, save and post-process
     * the records. The result under key addperson reports the number of requested version ids as
     * both counts, whatever number of rows queryFile actually found.
     */
    public Map<String, SWCOperationResult> batchAddCalPerson() {
        tid = String.valueOf(Thread.currentThread().getId());
        queryFile();
        log.info("{} 开始查询数据:{}", tid, System.currentTimeMillis());
        batchGetFileData();
        log.info("{} 结束查询数据:{}", tid, System.currentTimeMillis());
        createAndSaveCalTableList();
        Map<String, SWCOperationResult> resultMap = new HashMap<>(2);
        resultMap.put("addperson", new SWCOperationResult(fileVids.size(), fileVids.size(), null));
        return resultMap;
    }

    /**
     * Runs the same loading steps as batchAddCalPerson but returns the built records unsaved, with
     * no addfiletype, no on-hold override, no proration and no on-hold bill linking.
     */
    public DynamicObjectCollection batchGetCalPerson() {
        tid = String.valueOf(Thread.currentThread().getId());
        queryFile();
        log.info("{} 开始查询数据:{}", tid, System.currentTimeMillis());
        batchGetFileData();
        log.info("{} 结束查询数据:{}", tid, System.currentTimeMillis());
        return getCalPersonList();
    }

    /**
     * Builds one record per loaded file version. fillFileInfo runs first because the job id it
     * returns is what fillEmployeeInfo matches against the job records. The extension hook runs
     * only when at least one record was built; otherwise a new empty collection is returned.
     */
    private DynamicObjectCollection getCalPersonList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        for (int i = 0; i < filevObjs.size(); i++) {
            DynamicObject newObj = helper.generateEmptyDynamicObject();

            DynamicObject filevObj = filevObjs.get(i);
            Long personId = filevObj.getLong("person.id");
            Long employeeId = filevObj.getLong("employee.id");
            // fillFileInfo also records on-hold file ids through setOnHoldStatus, although this
            // path never links on-hold bills.
            Long jobId = fillFileInfo(newObj, filevObj);
            fillPersonInfo(newObj, personId);
            fillEmployeeInfo(newObj, employeeId, jobId);

            newObj.set("caltask", payrolltaskId);
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            newObj.set("calstatus", CalStateEnum.UNCAL.getCode());
            newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus", "A");
            newObj.set("salarystatus", "1");
            objs.add(newObj);
        }
        if (!SWCObjectUtils.isEmpty(objs)) {
            log.info("{}开始保存数据:{}", tid, System.currentTimeMillis());
            callExtService(objs);
            return objs;
        }
        return new DynamicObjectCollection();
    }

    /**
     * Must run before batchGetFileData, because the id lists filled here are the in-filter values
     * for every later query. Rows come back sorted by boid descending, which sets the order in
     * which the records are built.
     */
    private void queryFile() {
        log.info("查询档案ids：{}", fileVids);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] filevObjArr = helper.query("id,number,org.id,adminorg.id,empgroup.id,empposinfo.id," +
                        "managingscope.id,employee.id,person.id,boid", new QFilter[]{
                                new QFilter("id", QCP.in, fileVids)
                        }, "boid desc");
        // Arrays.asList gives a fixed-size list backed by the query array.
        filevObjs = Arrays.asList(filevObjArr);
        // 收集人员，任职信息，管理范围，职位经历等
        for (DynamicObject fileObj : filevObjs) {
            personhrIds.add(fileObj.getLong("person.id"));
            empolyeeIds.add(fileObj.getLong("employee.id"));
            empposorgrelIds.add(fileObj.getLong("empposinfo.id"));
            manascoperecordIds.add(fileObj.getLong("managingscope.id"));
            salaryFileBoIds.add(fileObj.getLong("boid"));
        }
        log.info("查询档案数：{}", filevObjs.size());
    }

    // 批量获取数据
    private void batchGetFileData() {
        // The dates are read and normalized here, before any query, because the period-filtered
        // queries and getSalaryFileOnHoldStatus compare against them.
        startDate = taskDy.getDate("startdate");
        endDate = taskDy.getDate("enddate");
        startDate = SWCDateTimeUtils.getDateWithoutMinTs(startDate);
        endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);
        //查询人员信息表
        queryPerson();
        //查询任职信息
        queryEmployee();
        //查询职位经历表
        getEmpposorgrel();
        // 查询管理范围组信息
        getManagingscope();
        // 查询人员信息附属表
        getPernontsprop();
        // 查询人员附属属性表
        getPertsprop();
        // 查询任职经历表
        getEmpjobrel();
        // 查询入职信息表
        getEmpentrel();
        // 查询整个服务年限表
        getPerserlen();
        // 查询试用期调整表
        getTrialperiod();
        //获取档案锁定状态
        getSalaryFileOnHoldStatus();
    }

    /**
     * 获取档案解锁或者解锁未生效状态
     * 薪资档案状态要看最后一个操作是解锁还是解锁未生效的
     */
    public void getSalaryFileOnHoldStatus() {
        // An empty id list returns early and leaves salaryFileOnHoldStatusMap null.
        if (salaryFileBoIds == null || salaryFileBoIds.size() == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter qFilter = new QFilter("salaryfile.id", QCP.in, salaryFileBoIds);
        qFilter.and("status", QCP.in, new String[]{String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())});
        DynamicObjectCollection onHoldColl = helper.queryOriginalCollection("salaryfile.id,status,startdate", new QFilter[]{qFilter}, "modifytime asc");
        if (onHoldColl == null || onHoldColl.size() == 0) {
            return;
        }

        if (salaryFileOnHoldStatusMap == null) {
            salaryFileOnHoldStatusMap = new HashMap<>(16);
        }
        Long salaryFileId;
        String onHoldStatus;
        // 按更新时间正序遍历，后面的记录覆盖前面的记录
        for (DynamicObject onHoldObj : onHoldColl) {
            Date onHoldStartDate = onHoldObj.getDate("startdate");
            // Records without a start date are skipped and create no entry for the file.
            if (onHoldStartDate == null) {
                continue;
            }
            salaryFileId = onHoldObj.getLong("salaryfile.id");
            // 开始时间晚于任务结束日期的记录不生效
            if (onHoldStartDate.getTime() > endDate.getTime()) {
                // A record starting after the task ends stores a single-space placeholder only
                // when no earlier record left a status for that file.
                salaryFileOnHoldStatusMap.putIfAbsent(salaryFileId, " ");
                continue;
            }
            onHoldStatus = onHoldObj.getString("status");
            // 把最后一次操作的状态记录到map中
            salaryFileOnHoldStatusMap.put(salaryFileId, onHoldStatus);
            // 待发放状态按锁定处理
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                salaryFileOnHoldStatusMap.put(salaryFileId, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
            }
        }
    }

    // 查询职位经历表
    public void getEmpposorgrel() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrelhr");
        QFilter qFilter = new QFilter("boid", QCP.in, empposorgrelIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and(getDateFilter(startDate, endDate));
        qFilter.and(new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus()));
        String selectProperties = "id,boid,bsed,job.id";
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "boid,bsed");
        // An empty result becomes an empty map, so the lookups in fillFileInfo return null instead
        // of failing on a null map.
        if (CollectionUtils.isEmpty(empPosOrgRels)) {
            empposorgrelMap = new HashMap<>(0);
        } else {
            empposorgrelMap = empPosOrgRels.stream().collect(Collectors.groupingBy(empPosRogRel -> empPosRogRel.getLong("boid")));
        }
    }

    // 查询管理范围表
    public void getManagingscope() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_managingscope");
        QFilter qFilter = new QFilter("boid", QCP.in, manascoperecordIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and(getDateFilter(startDate, endDate));
        qFilter.and(new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus()));
        String selectProperties = "id,boid,bsed";
        DynamicObjectCollection manascoperecords = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "boid,bsed");
        if (CollectionUtils.isEmpty(manascoperecords)) {
            manascoperecordMap = new HashMap<>(0);
        } else {
            manascoperecordMap = manascoperecords.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("boid");
            }));
        }
    }

    // 查询人员信息附属表
    public void getPernontsprop() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_pernontsprop");
        QFilter qFilter = new QFilter("person", QCP.in, personhrIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        String selectProperties = "id,person.id,sourcevid";
        DynamicObjectCollection pernontprops = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(pernontprops)) {
            pernontspropMap = new HashMap<>(0);
        } else {
            pernontspropMap = pernontprops.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("person.id");
            }));
        }
    }

    // 查询人员附属属性表
    public void getPertsprop() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_pertsprop");
        QFilter qFilter = new QFilter("person", QCP.in, personhrIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(startDate, endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,person.id";
        DynamicObjectCollection pertsprops = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter, dateFilter, statusFilter}, "person.id,bsed");
        if (CollectionUtils.isEmpty(pertsprops)) {
            pertspropMap = new HashMap<>(0);
        } else {
            pertspropMap = pertsprops.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("person.id");
            }));
        }
    }

    // 查询任职经历
    public void getEmpjobrel() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empjobrel");
        QFilter qFilter = new QFilter("employee", QCP.in, empolyeeIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(startDate, endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,employee.id,bsed,job.id";
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter, dateFilter, statusFilter}, "employee.id,bsed desc");
        if (CollectionUtils.isEmpty(empPosOrgRels)) {
            empjobrelMap = new HashMap<>(0);
        } else {
            empjobrelMap = empPosOrgRels.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("employee.id");
            }));
        }
    }

    // 查询入职信息
    public void getEmpentrel() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empentrel");
        QFilter qFilter = new QFilter("employee", QCP.in, empolyeeIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(startDate, endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,employee.id,bsed";
        DynamicObjectCollection objvs = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter, dateFilter, statusFilter}, "employee.id,bsed");
        if (CollectionUtils.isEmpty(objvs)) {
            empentrelMap = new HashMap<>(0);
        } else {
            empentrelMap = objvs.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("employee.id");
            }));
        }
    }

    // 查询整个服务年限
    public void getPerserlen() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perserlen");
        QFilter qFilter = new QFilter("employee", QCP.in, empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        String selectProperties = "id,employee.id,sourcevid";
        DynamicObjectCollection objvs = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(objvs)) {
            perserlenMap = new HashMap<>(0);
        } else {
            perserlenMap = objvs.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("employee.id");
            }));
        }
    }

    // 查询试用期调整
    public void getTrialperiod() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_trialperiod");
        QFilter qFilter = new QFilter("employee", QCP.in, empolyeeIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        QFilter dateFilter = getDateFilter(startDate, endDate);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        String selectProperties = "id,employee.id,bsed";
        DynamicObjectCollection objvs = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter, statusFilter, dateFilter}, "employee.id,bsed");
        if (CollectionUtils.isEmpty(objvs)) {
            trialperiodMap = new HashMap<>(0);
        } else {
            trialperiodMap = objvs.stream().collect(Collectors.groupingBy((o) -> {
                return o.getLong("employee.id");
            }));
        }
    }

    /**
     * 查询人员信息列表
     */
    private void queryPerson() {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_personhr");
        String selectProperties = "id,name,boid,sourcevid";
        QFilter qFilter = new QFilter("boid", QCP.in, personhrIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection persons = personHelper.queryOriginalCollection(selectProperties,
                new QFilter[] {qFilter});
        personMap = persons.stream().collect(Collectors.groupingBy((o) -> {
            return o.getLong("boid");
        }));
    }

    /**
     * 任职信息
     */
    private void queryEmployee() {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_employee");
        String selectProperties = "id,boid,empnumber,bsed";
        QFilter qFilter = new QFilter("boid", QCP.in, empolyeeIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and(getDateFilter(startDate, endDate));
        qFilter.and(new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus()));
        DynamicObjectCollection employees = personHelper.queryOriginalCollection(selectProperties,
                new QFilter[] {qFilter}, "boid,bsed");
        employeeMap = employees.stream().collect(Collectors.groupingBy((emp) -> {
            return emp.getLong("boid");
        }));
    }

    /**
     * 获取数据日期和薪资核算任务日期的交集
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter filter = new QFilter("bsed", QCP.less_equals, endDate);
        QFilter brledFilter = new QFilter("bsled", QCP.large_equals, startDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }
    /**
     * 填充薪资核算人员表
     */
    private void createAndSaveCalTableList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        RequestContext.get().getUserId();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        String isHandleProration = taskDy.getString("ishandleproration");
        for (int i = 0; i < filevObjs.size(); i++) {
            DynamicObject newObj = helper.generateEmptyDynamicObject();
            DynamicObject filevObj = filevObjs.get(i);
            Long personId = filevObj.getLong("person.id");
            Long employeeId = filevObj.getLong("employee.id");
            Long jobId = fillFileInfo(newObj, filevObj);
            fillPersonInfo(newObj, personId);
            fillEmployeeInfo(newObj, employeeId, jobId);

            newObj.set("caltask", payrolltaskId);
            // 默认为批量增加
            newObj.set("addfiletype", "0");
            if (isExc) {
                newObj.set("addfiletype", "1");
            } else {
                // Checked only when isExc is false; the file's boid must be in exceptionFilevs for
                // the record to be marked 1.
                if (exceptionFilevs.contains(filevObj.getLong("boid"))) {
                    newObj.set("addfiletype", "1");
                }
            }
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            newObj.set("calstatus", CalStateEnum.UNCAL.getCode());
            newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus", "A");
            if (islssuepayslip) {
                newObj.set("salarystatus", "2");
            } else {
                newObj.set("salarystatus", "1");
            }
            // 如果该薪资档案存在锁定解锁记录，则标记核算人员的锁定状态
            Long salaryFileId = filevObj.getLong("boid");
            // When the on-hold file query found a status for this file, that status replaces the
            // onholdstatus that fillFileInfo set from onHoldBillMap. Entries that SWCStringUtils
            // treats as empty leave the earlier value in place.
            if (salaryFileOnHoldStatusMap != null && salaryFileOnHoldStatusMap.size() > 0
                    && salaryFileOnHoldStatusMap.containsKey(salaryFileId)) {
                String onHoldStatus = salaryFileOnHoldStatusMap.get(salaryFileId);
                if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                    newObj.set("onholdstatus", onHoldStatus);
                }
            }
            objs.add(newObj);

        }
        callExtService(objs);
        if (!SWCObjectUtils.isEmpty(objs)) {
            log.info("{}开始保存数据:{}", tid, System.currentTimeMillis());
            helper.save(objs);
            log.info("{}结束保存数据:{}", tid, System.currentTimeMillis());
            // 如果需要生成算薪折比单
            if (SWCStringUtils.equals(isHandleProration, "1")) {
                ProrationGenerateService prorationGenerateService = new ProrationGenerateService(taskDy, objs);
                prorationGenerateService.generateProration();
            }
        }
        // 回写锁定单对应的核算人员
        resetOnHoldBill(helper);
    }

    /**
     * Wraps the default AddCalPersonExtService in an HR plugin proxy for the afterPackagePerson
     * extension point. It then invokes the proxy through callReplaceIfPresent with an
     * AfterAddCalpersonEvent built from the given records, before the callers save or return those
     * records.
     */
    private void callExtService(DynamicObjectCollection objs) {
        IAddCalPersonExtService addCalPersonExtService = new kd.swc.hscs.business.addperson.service.AddCalPersonExtService();
        HRPluginProxy<IAddCalPersonExtService> hrPluginProxy = HRPlugInProxyFactory.create(addCalPersonExtService, IAddCalPersonExtService.class, "kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService#afterPackagePerson", null);
        AfterAddCalpersonEvent afterAddCalpersonEvent = new AfterAddCalpersonEvent(objs);
        hrPluginProxy.callReplaceIfPresent((given0) -> {
            ((IAddCalPersonExtService)given0).afterPackagePerson(afterAddCalpersonEvent);
            return null;
        });
    }

    /**
     * 增加临时核算人员的薪酬档案集合（用于直接进入核算阶段）
     * （1）增加核算人员
     * （2）将核算人员的各项相关信息复制过来
     * （3）归属期间为任务的薪资日期，核算期间为任务的期间
     */
    public DynamicObjectCollection createWriteInCalPersonList() {// 第一步：获取待增加临时核算人员的档案
        tid = String.valueOf(Thread.currentThread().getId());
        log.info("{}开始查询数据:{}", tid, System.currentTimeMillis());
        queryFile();
        batchGetFileData();
        log.info("{}结束查询数据:{}", tid, System.currentTimeMillis());
        // 第二步：填充核算人员数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        for (int i = 0; i < filevObjs.size(); i++) {
            DynamicObject newObj = helper.generateEmptyDynamicObject();
            DynamicObject filevObj = filevObjs.get(i);
            Long personId = filevObj.getLong("person.id");
            Long employeeId = filevObj.getLong("employee.id");
            Long jobId = fillFileInfo(newObj, filevObj);
            fillPersonInfo(newObj, personId);
            fillEmployeeInfo(newObj, employeeId, jobId);

            newObj.set("caltask", payrolltaskId);
            // 默认为批量增加
            newObj.set("addfiletype", "0");
            if (isExc) {
                newObj.set("addfiletype", "1");
            } else {
                if (exceptionFilevs.contains(filevObj.getLong("boid"))) {
                    newObj.set("addfiletype", "1");
                }
            }
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);

            String taskType = taskDy.getString("tasktype");
            // 任务类型为0时，临时核算人员的计算状态设置为已计算
            if (SWCStringUtils.equals("0", taskType)) {
                newObj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                newObj.set("calstatus", CalStateEnum.ALL_CALED.getCode());
                newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
                newObj.set("allotstatus", "A");
                if (islssuepayslip) {
                    newObj.set("salarystatus", "2");
                } else {
                    newObj.set("salarystatus", "1");
                }
            }
            objs.add(newObj);

        }
        callExtService(objs);
        return objs;
    }

    /**
     * 将锁定单关联到本任务中对应的核算人员
     */
    private void resetOnHoldBill(SWCDataServiceHelper helper) {
        if (onholdFileIds.size() > 0) {
            QFilter qFilter = new QFilter("salaryfile", QCP.in, onholdFileIds);
            qFilter.and(new QFilter("caltask", QCP.equals, payrolltaskId));
            DynamicObjectCollection calpersons = helper.queryOriginalCollection("id,salaryfile.id", qFilter.toArray());
            Map<Long, Long> onholdPersonMap = calpersons.stream().collect(Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o.getLong("id"), (v1, v2) -> v1));
            SWCDataServiceHelper onholdHelper = new SWCDataServiceHelper("hsas_onholdbill");
            DynamicObject[] onholdbills = onholdHelper.query("id,salaryfile.id,caltableid", qFilter.toArray());
            for (DynamicObject onholdbill : onholdbills) {
                long fileId = onholdbill.getLong("salaryfile.id");
                onholdbill.set("caltableid", onholdPersonMap.get(fileId));
            }
            onholdHelper.save(onholdbills);
        }
    }

    /**
     * 填充人员信息
     */
    private void fillPersonInfo(DynamicObject newObj, Long personId) {
        String name = null;
        Long personvId = 0L;
        Long pernontspropvId = 0L;
        Long pertspropvId = 0L;
        // personMap.get returns null for a person with no current version, and getLastDy turns
        // that into null.
        DynamicObject person = getLastDy(personMap.get(personId));
        if (null != person) {
            name = person.getString("name");
            personvId = person.getLong("sourcevid");
        }
        DynamicObject pernontsprop = getLastDy(pernontspropMap.get(personId));
        if (null != pernontsprop) {
            pernontspropvId = pernontsprop.getLong("sourcevid");
        }
        newObj.set("name", name);
        newObj.set("personhrv", personvId);
        newObj.set("pernontspropv", pernontspropvId);

        DynamicObject pertsprop = getLastDy(pertspropMap.get(personId));
        if (null != pertsprop) {
            pertspropvId = pertsprop.getLong("id");
        }
        newObj.set("pertspropv", pertspropvId);
    }

    /**
     * 填充员工信息
     */
    private void fillEmployeeInfo(DynamicObject newObj, Long employeeId, Long jobId) {
        String empnumber = null;
        Long employeevId = 0L;
        Long empentrelvId = 0L;
        Long trialperiodvId = 0L;
        Long empjobrelvId = 0L;
        Long perserlenvId = 0L;
        DynamicObject employee = getLastDy(employeeMap.get(employeeId));
        if (null != employee) {
            empnumber = employee.getString("empnumber");
            employeevId = employee.getLong("id");
        }
        DynamicObject empentrel = getLastDy(empentrelMap.get(employeeId));
        if (null != empentrel) {
            empentrelvId = empentrel.getLong("id");
        }
        DynamicObject trialperiod = getLastDy(trialperiodMap.get(employeeId));
        if (null != trialperiod) {
            trialperiodvId = trialperiod.getLong("id");
        }
        DynamicObject perserlenv = getLastDy(perserlenMap.get(employeeId));
        if (null != perserlenv) {
            perserlenvId = perserlenv.getLong("sourcevid");
        }
        List<DynamicObject> empjobrels = empjobrelMap.get(employeeId);
        if (empjobrels != null) {
            for(DynamicObject empjobrel : empjobrels) {
                if (jobId.equals(empjobrel.getLong("job.id"))) {
                    empjobrelvId = empjobrel.getLong("id");
                    break;
                }
            }
        }
        newObj.set("empnumber", empnumber);
        newObj.set("employeev", employeevId);
        // Stores the business id that was passed in, even when no employee version was found.
        newObj.set("employee", employeeId);
        newObj.set("empentrelv", empentrelvId);
        newObj.set("trialperiodv", trialperiodvId);
        newObj.set("empjobrelv", empjobrelvId);
        newObj.set("perserlenv", perserlenvId);
    }

    /**
     * 档案信息
     * 返回职位经历中的岗位id
     */
    private Long fillFileInfo(DynamicObject newObj, DynamicObject filevObj) {
        long fileBoid = filevObj.getLong("boid");
        Long empposinfoId = filevObj.getLong("empposinfo.id");
        Long managingscopeId = filevObj.getLong("managingscope.id");
        String fileNumber = filevObj.getString("number");
        Long orgId = filevObj.getLong("org.id");
        Long adminorgId = filevObj.getLong("adminorg.id");
        Long empgroupId = filevObj.getLong("empgroup.id");
        // 增加异常变量初始化，避免空指针
        Long empposinfovId = 0L;
        Long manascoperecordId = 0L;
        Long jobId = 0L;
        DynamicObject empposinfo = getLastDy(empposorgrelMap.get(empposinfoId));
        if (null != empposinfo) {
            empposinfovId = empposinfo.getLong("id");
            jobId = empposinfo.getLong("job.id");
        }
        DynamicObject manascoperecord = getLastDy(manascoperecordMap.get(managingscopeId));
        if (null != manascoperecord) {
            manascoperecordId = manascoperecord.getLong("id");
        }
        newObj.set("filenumber", fileNumber);
        newObj.set("salaryfilev", filevObj);
        newObj.set("salaryfile", fileBoid);
        newObj.set("org", orgId);
        newObj.set("adminorg", adminorgId);
        newObj.set("empgroup", empgroupId);
        newObj.set("empposorgrelhrv", empposinfovId);
        newObj.set("manascoperecordv", manascoperecordId);
        setOnHoldStatus(newObj, fileBoid);
        return jobId;
    }

    /**
     * Looks up the bill status by salary file boid. The onhold and to-pay codes map to
     * onholdstatus 2, release maps to 1 and stop-pay maps to 4; any other code sets nothing. Any
     * non-empty status, whether its code matches or not, adds the file to onholdFileIds for
     * resetOnHoldBill. A non-numeric status makes Integer.parseInt throw NumberFormatException.
     */
    private void setOnHoldStatus(DynamicObject newObj, long fileBoid) {
        String onHoldStatus = onHoldBillMap.get(fileBoid);
        if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
            int onHoldCode = Integer.parseInt(onHoldStatus);
            if (onHoldCode == OnHoldStatusEnum.STATUS_ONHOLD.getCode() ||
                    onHoldCode == OnHoldStatusEnum.STATUS_TOPAY.getCode()) {
                newObj.set("onholdstatus", "2");
            } else if (onHoldCode == OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                newObj.set("onholdstatus", "1");
            } else if (onHoldCode == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                newObj.set("onholdstatus", "4");
            }
            onholdFileIds.add(fileBoid);
        }
    }

    /**
     * 从集合中取最后一个dynmaicobject
     */
    public DynamicObject getLastDy(List<DynamicObject> dys) {
        if (dys == null) return null;
        return dys.size() > 0 ? dys.get(dys.size() - 1) : null;
    }
}
